/*
 * Runs the reader commands of a version 1 project against a LectorEnPty started with "-v1" on
 * address 1, through ProtocolFactory and the pty port. Setup writes version=1 into the project
 * properties with Protocolo2ImplTest.abrirProyecto, creates a section on LectorEnPty.PUERTO and
 * requires the factory to return a Protocolo1Impl. All tests share one static protocol, project
 * database and reader, and cerrar closes them in reverse order of creation. Templates come from
 * Protocolo2ImplTest.plantilla. Unlike the version 2 test, setup stores no reader row, so the user
 * test works on a freshly detected Lector.
 */
package com.bravoto.fingerprint.auxiliar.protocolo;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.io.File;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static com.bravoto.fingerprint.auxiliar.protocolo.Protocolo2ImplTest.abrirProyecto;
import static com.bravoto.fingerprint.auxiliar.protocolo.Protocolo2ImplTest.plantilla;
import static org.junit.Assert.*;

/**
 * The main reader jobs of a version 1 project, through ProtocolFactory, FrmxDriverSerial and a
 * pty, against the stand-in reader (-v1) at address 1.
 */
public class Protocolo1ImplTest {

    private static final String PUERTO = LectorEnPty.PUERTO;   // before gnu.io loads

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static LectorEnPty lector;
    private static FingerReaderProject proyecto;
    private static Protocolo prt;

    @BeforeClass
    public static void abrirProyectoYSeccion() throws Exception {
        lector = new LectorEnPty("-v1", "1");
        // Derby's log is sent into the temporary folder, so the property has to be set before
        // initDataBase starts Derby.
        System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
        proyecto = abrirProyecto(tmp, "1");
        proyecto.initDataBase();

        Seccion sec = new Seccion();
        sec.setNombre("Planta");
        sec.setConectionString(PUERTO);
        sec.setSincronizado(true);
        CentralLookup.getDefault().lookup(SeccionService.class).create(sec);
        // The protocol class is chosen from the version read back from the project, so this
        // depends on the "1" written by abrirProyecto; the assertion fails if the factory picks
        // another protocol.
        prt = ProtocolFactory.getProtocoloSegunVersion(sec, proyecto.getVersion());
        assertTrue(prt instanceof Protocolo1Impl);
    }

    @AfterClass
    public static void cerrar() throws Exception {
        ProtocolFactory.removeAllProtocols();
        if (proyecto != null) {
            proyecto.shutdownDatabase();
        }
        if (lector != null) {
            lector.parar();
        }
    }

    @Test
    public void detectaElLectorYGuardaSusParametros() {
        Lector l = prt.detectaLector(1, false);
        assertEquals(Integer.valueOf(1), l.getId());
        assertEquals(Integer.valueOf(2), l.getNumHuellasUser());
        assertEquals("1.0", l.getFirmServVersion());
        // Nothing answers at address 3, so detection gives null instead of a Lector.
        assertNull(prt.detectaLector(3, false));

        l.setTaperturaPuerta(8);
        l.setTsensorPuerta(15);
        l.setTsalidaAux(4);
        // Detecting reader 1 again after guardarLector shows the three timing values reached the
        // reader itself, not only this Lector object.
        assertTrue(prt.guardarLector(l));
        Lector leido = prt.detectaLector(1, false);
        assertEquals(Integer.valueOf(8), leido.getTaperturaPuerta());
        assertEquals(Integer.valueOf(15), leido.getTsensorPuerta());
        assertEquals(Integer.valueOf(4), leido.getTsalidaAux());
    }

    @Test
    public void usuarioSeAnadeSeLeeYSeBorra() throws Exception {
        UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        Lector l = prt.detectaLector(1, false);
        // The first finger holds two copies of the 388-byte capture of finger 3 (776 bytes in
        // all); the second finger is a single capture of finger 4.
        byte[] primera = new byte[776];
        System.arraycopy(plantilla(3), 0, primera, 0, 388);
        System.arraycopy(plantilla(3), 0, primera, 388, 388);
        Usuario usr = new Usuario(41);
        usr.setIdEnLector(6);
        usr.setSname("Luis");
        usr.setSincronizado(0);
        usr.setBfinger1(primera);
        usr.setBfinger2(plantilla(4));
        srvUsr.create(usr);

        assertTrue(prt.anaydirUsuarioALector(l, usr, true));

        // read back as a user found on the reader is imported: both templates, linked to Luis
        Usuario leido = new Usuario();
        leido.setIdEnLector(6);
        prt.obtenerDatosDeUsuarios(l, Collections.singletonList(leido));
        assertArrayEquals(primera, leido.getBfinger1());
        assertArrayEquals(plantilla(4), leido.getBfinger2());
        // Still one user after the read-back, so the user found on the reader was matched to the
        // existing row, not created again.
        assertEquals(1, srvUsr.getUsuarioCount());
        // The detected l now lists that user, so the read-back also linked the user to this Lector
        // object.
        assertEquals(1, l.getUsuarioList().size());

        assertTrue(prt.borrarUsuarioDeLector(1, 6, 41));
        // The arguments repeat address 1, reader id 6 and identifier 41; once the user is gone the
        // same delete returns false.
        assertFalse("ya no está en el lector", prt.borrarUsuarioDeLector(1, 6, 41));
    }

    @Test
    public void bloqueoAccesoLibreYAperturaLosContestaElLector() throws Exception {
        // Only the replies are checked here; the resulting reader state is not read back as in the
        // version 2 test.
        assertTrue(prt.bloquearLector(1, true));
        assertTrue(prt.bloquearLector(1, false));
        assertTrue(prt.tradeLector(1, true));
        assertTrue(prt.desbloquearLector(1, true));
    }
}
