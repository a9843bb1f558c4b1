/*
 * Runs the nightly purge worker from RefreshWorkers against a real project database and a
 * simulated reader at address 1 on the pty from LectorEnPty. The test registers a section on that
 * port and detects and saves the reader. It then creates a user whose validity ended a day ago,
 * records its reader slot and writes it to the reader. After the worker runs, the user must be
 * gone from the database and from the reader, and the reader must be marked as needing
 * synchronisation. The finally block releases the protocols, the database and the processes
 * whatever the outcome.
 */
package com.bravoto.fingerprint.auxiliar.protocolo;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.workers.RefreshWorkers;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.NidsUsuarioService;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Nidsusuario;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.io.File;
import java.util.Collections;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * The nightly purge (RefreshWorkers.DeleteOldUsersWorker, scheduled by Installer at 23:59) run
 * against a project database and the stand-in reader at address 1.
 */
public class BorradoNocturnoTest {

    /**
     * Reading LectorEnPty.PUERTO runs LectorEnPty's static block, because the value is computed at
     * run time; as a static field here, that happens when this class is initialised, before any
     * test code.
     */
    private static final String PUERTO = LectorEnPty.PUERTO;   // before gnu.io loads

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void elUsuarioCaducadoSeBorraDelProyectoYDelLector() throws Exception {
        // Starts socat and the simulated reader answering at address 1; parar in the finally block
        // stops them.
        LectorEnPty lector = new LectorEnPty("1");
        FingerReaderProject proyecto = null;
        try {
            System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
            proyecto = Protocolo2ImplTest.abrirProyecto(tmp, null);
            proyecto.initDataBase();
            Seccion sec = new Seccion();
            sec.setNombre("Planta");
            // The section's connection string is the pty path, the only port gnu.io will list.
            sec.setConectionString(PUERTO);
            sec.setSincronizado(true);
            CentralLookup.getDefault().lookup(SeccionService.class).create(sec);
            Protocolo2Impl prt = (Protocolo2Impl) ProtocolFactory.getProtocoloSegunVersion(sec, proyecto.getVersion());
            // Queries address 1 on the section's port and returns the reader found as a Lector,
            // which is then completed and saved.
            Lector l = prt.detectaLector(1, false);
            l.setIdSeccion(sec);
            l.setNombre("Planta - Lector 1");
            l.setSincronizado(true);
            LectorService srvLect = CentralLookup.getDefault().lookup(LectorService.class);
            srvLect.create(l);

            // Two copies of the same 388-byte template fill the 776-byte fingerprint field.
            byte[] huella = new byte[776];
            System.arraycopy(Protocolo2ImplTest.plantilla(1), 0, huella, 0, 388);
            System.arraycopy(Protocolo2ImplTest.plantilla(1), 0, huella, 388, 388);
            Usuario usr = new Usuario(40);
            usr.setIdEnLector(5);
            usr.setSname("Caducado");
            usr.setSincronizado(1);
            usr.setBfinger1(huella);
            // Valid until 24 hours ago (86400000 ms), so the user has already expired.
            usr.setValidoHasta(new Date(System.currentTimeMillis() - 86400000L));
            usr.setLectorList(Collections.singletonList(l));
            UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            srvUsr.create(usr);
            // Links the user to slot 5 of this reader, the same number as idEnLector.
            CentralLookup.getDefault().lookup(NidsUsuarioService.class).crearOActualizar(new Nidsusuario(usr, l.getIdLector(), 5));
            // The user must really be on the reader before the purge; otherwise the later check
            // that it is gone would prove nothing.
            assertTrue(prt.anaydirUsuarioALector(l, usr, true));

            try {
                // run() executes the worker on this thread, so its effects are visible once it
                // returns.
                new RefreshWorkers().getDeleteOldUsersWorker(proyecto.getVersion()).run();
            } catch (LinkageError sinSistemaDeProyectos) {
                // its last step, reloading the users windows, needs the NetBeans project system,
                // which a plain JUnit run lacks; the purge itself is done by then
            }

            assertEquals(0, srvUsr.getUsuarioCount());
            // Deleting user 40 at slot 5 again returns false once the purge has removed it.
            assertFalse("ya no está en el lector", prt.borrarUsuarioDeLector(1, 5, 40));
            // The reader is reloaded from the database to see the flag the purge left.
            assertFalse("queda por sincronizar", srvLect.findLector(l.getIdLector()).getSincronizado());
        } finally {
            ProtocolFactory.removeAllProtocols();
            // proyecto stays null if opening the project failed, and then there is no database to
            // shut down.
            if (proyecto != null) {
                proyecto.shutdownDatabase();
            }
            // Stopped last, after the protocols that use its port have been released.
            lector.parar();
        }
    }
}
