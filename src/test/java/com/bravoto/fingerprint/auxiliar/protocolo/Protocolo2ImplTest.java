/*
 * Runs the reader commands of a version 2 project against a LectorEnPty serving addresses 1 and 2
 * on a pty, through ProtocolFactory. Setup opens a project with no version property, creates a
 * section on the pty port, casts the factory's protocol to Protocolo2Impl and stores detected
 * reader 1 in the database as lectorBd. Every test shares that static protocol, project database,
 * reader and lectorBd, so tests that change reader 1 can affect each other, and the detection test
 * reads reader 2 for that reason. abrirProyecto and plantilla are package-level helpers also used
 * by Protocolo1ImplTest.
 */
package com.bravoto.fingerprint.auxiliar.protocolo;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.FingerReaderProjectSupport;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.IncidenciaService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.NidsUsuarioService;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.projects.Incidencia;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Nidsusuario;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.protocol.firm.v1_1.SystemParameterTable;
import com.bravoto.protocol.firm.v1_1.UserData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.LocalFileSystem;

import static org.junit.Assert.*;

/**
 * The reader jobs of a version 2 project, through ProtocolFactory, FrmxDriverSerial and a pty,
 * against the stand-in readers at addresses 1 and 2.
 */
public class Protocolo2ImplTest {

    private static final String PUERTO = LectorEnPty.PUERTO;   // before gnu.io loads

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Serves addresses "1" and "2" on LectorEnPty.PUERTO; its text output and orden commands are
     * used by the incident test, and it is stopped last in cerrar.
     */
    private static LectorEnPty lector;
    private static FingerReaderProject proyecto;
    private static Protocolo2Impl prt;
    /**
     * Reader 1 as stored in the database, with its generated id; the user, state and incident
     * tests all work on this one shared object.
     */
    private static Lector lectorBd;

    @BeforeClass
    public static void abrirProyectoYSeccion() throws Exception {
        lector = new LectorEnPty("1", "2");
        // The Derby log goes into the temporary folder, so the property is set before initDataBase
        // starts Derby.
        System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
        // A null version writes no properties file, so the project takes its default version,
        // which this test expects to give a Protocolo2Impl.
        proyecto = abrirProyecto(tmp, null);
        proyecto.initDataBase();

        Seccion sec = new Seccion();
        sec.setNombre("Planta");
        sec.setConectionString(PUERTO);
        sec.setSincronizado(true);
        CentralLookup.getDefault().lookup(SeccionService.class).create(sec);
        // The cast fails with ClassCastException if the factory returns another protocol class for
        // the default version.
        prt = (Protocolo2Impl) ProtocolFactory.getProtocoloSegunVersion(sec, proyecto.getVersion());
        assertNotNull(prt);

        // the reader as DetectReaderWorker stores it
        lectorBd = prt.detectaLector(1, false);
        lectorBd.setIdSeccion(sec);
        lectorBd.setNombre("Planta - Lector 1");
        // create gives lectorBd the database id that the NID and incident assertions later compare
        // against.
        CentralLookup.getDefault().lookup(LectorService.class).create(lectorBd);
    }

    @AfterClass
    public static void cerrar() throws Exception {
        // Protocols are removed before the database and the reader are shut down; the null checks
        // let cleanup run even if setup failed part way.
        ProtocolFactory.removeAllProtocols();
        if (proyecto != null) {
            proyecto.shutdownDatabase();
        }
        if (lector != null) {
            lector.parar();
        }
    }

    /** The project folder "obra" in dir, of the given version (null: the default). */
    static FingerReaderProject abrirProyecto(TemporaryFolder dir, String version) throws Exception {
        // newFolder throws if "obra" already exists, so this can be called once per
        // TemporaryFolder; each test class has its own.
        File carpeta = dir.newFolder("obra");
        File meta = new File(carpeta, FingerReaderProjectSupport.PROJECT_DIR);
        // The project metadata folder is created empty; the assertion stops setup if it cannot be
        // made.
        assertTrue(meta.mkdir());
        if (version != null) {
            // Written as a single "version=..." line in ISO-8859-1, for example "version=1\n" for
            // Protocolo1ImplTest.
            java.nio.file.Files.write(new File(meta, FingerReaderProjectSupport.PROJECT_PROPFILE).toPath(),
                    ("version=" + version + "\n").getBytes(StandardCharsets.ISO_8859_1));
        }
        // Rooting a LocalFileSystem at the temporary folder turns "obra" into the FileObject that
        // loadProject needs.
        LocalFileSystem lfs = new LocalFileSystem();
        lfs.setRootDirectory(dir.getRoot());
        return (FingerReaderProject) new FingerReaderProjectSupport().loadProject(lfs.getRoot().getFileObject("obra"),
                new ProjectState() {
            public void markModified() {
            }

            public void notifyDeleted() {
            }
        });
    }

    /** The 388-byte capture of finger n as the stand-in reader makes it ("DEDO000n"...). */
    static byte[] plantilla(int n) {
        // For n = 3 the first 8 bytes are the ASCII text "DEDO0003"; byte 8 is (byte) (93 + 56) =
        // 149, stored as -107, and each later byte adds 7, so each n gives a different capture.
        byte[] t = new byte[388];
        byte[] cabecera = String.format("DEDO%04d", n).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(cabecera, 0, t, 0, cabecera.length);
        for (int i = cabecera.length; i < t.length; i++) {
            t[i] = (byte) (n * 31 + i * 7);
        }
        return t;
    }

    @Test
    public void detectaElLectorYNoLaDireccionVacia() {
        Lector l = prt.detectaLector(2, false);   // reader 2: no other test changes it
        assertEquals(Integer.valueOf(2), l.getId());
        assertEquals(Integer.valueOf(5), l.getTaperturaPuerta());
        assertEquals(Integer.valueOf(10), l.getTsensorPuerta());
        assertEquals(Integer.valueOf(6), l.getLongCodigoTeclado());
        assertEquals("1.1", l.getFirmServVersion());
        // The detected reader's section is compared by id with the one stored in setup, since they
        // are different objects.
        assertEquals(lectorBd.getIdSeccion().getIdSeccion(), l.getIdSeccion().getIdSeccion());
        // No reader answers at address 3, so detection returns null.
        assertNull(prt.detectaLector(3, false));
    }

    @Test
    public void losParametrosEnviadosSeLeenDelLector() {
        Lector l = prt.detectaLector(1, false);
        l.setTaperturaPuerta(7);
        l.setTsensorPuerta(20);
        l.setTsalidaAux(3);
        l.setLongCodigoTeclado(4);
        l.setIdTipoSalidaAuxiliar(SystemParameterTable.AlarmType.LEFTOPEN.getCode());
        // All five values are read back from reader 1 below, which checks that guardarLector sent
        // each of them to the reader.
        assertTrue(prt.guardarLector(l));

        Lector leido = prt.detectaLector(1, false);
        assertEquals(Integer.valueOf(7), leido.getTaperturaPuerta());
        assertEquals(Integer.valueOf(20), leido.getTsensorPuerta());
        assertEquals(Integer.valueOf(3), leido.getTsalidaAux());
        assertEquals(Integer.valueOf(4), leido.getLongCodigoTeclado());
        assertEquals(Integer.valueOf(SystemParameterTable.AlarmType.LEFTOPEN.getCode()), leido.getIdTipoSalidaAuxiliar());
    }

    @Test
    public void usuarioSeAnadeSeLeeYSeBorra() throws Exception {
        UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        // The first finger is 776 bytes, two copies of the 388-byte capture of finger 1; the
        // second finger is one capture of finger 2.
        byte[] primera = new byte[776];
        System.arraycopy(plantilla(1), 0, primera, 0, 388);
        System.arraycopy(plantilla(1), 0, primera, 388, 388);
        Usuario usr = new Usuario(40);
        usr.setIdEnLector(5);
        usr.setSname("Ana");
        usr.setSincronizado(0);
        usr.setBfinger1(primera);
        usr.setBfinger2(plantilla(2));
        usr.setHuella1Tipo(UserData.OutputFing.RELAY.getCode());
        usr.setHuella2Tipo(UserData.OutputFing.AUX_OUTPUT.getCode());
        srvUsr.create(usr);
        // Stores NID 5 for Ana on reader lectorBd before she is added to the reader.
        CentralLookup.getDefault().lookup(NidsUsuarioService.class).crearOActualizar(new Nidsusuario(usr, lectorBd.getIdLector(), 5));

        assertTrue(prt.anaydirUsuarioALector(lectorBd, usr, true));

        // read back as a user found on the reader is imported: data, both templates, matched to Ana
        Usuario leido = new Usuario();
        leido.setIdEnLector(5);
        prt.obtenerDatosDeUsuarios(lectorBd, Collections.singletonList(leido));
        assertArrayEquals(primera, leido.getBfinger1());
        assertArrayEquals(plantilla(2), leido.getBfinger2());
        assertEquals(Integer.valueOf(UserData.OutputFing.RELAY.getCode()), leido.getHuella1Tipo());
        assertEquals(Integer.valueOf(UserData.OutputFing.AUX_OUTPUT.getCode()), leido.getHuella2Tipo());
        // The read-back left a single user in the database, so the imported data was matched to
        // Ana and not stored as a new user.
        assertEquals(1, srvUsr.getUsuarioCount());

        // Address 1, reader id 5 and identifier 40 match the values set above; deleting again
        // returns false once the user is gone.
        assertTrue(prt.borrarUsuarioDeLector(1, 5, 40));
        assertFalse("ya no está en el lector", prt.borrarUsuarioDeLector(1, 5, 40));
    }

    @Test
    public void bloqueoAccesoLibreYAperturaCambianElEstadoDelLector() throws Exception {
        // Each command is followed by a state read: lock gives LOCKED, unlocking the lock gives
        // IDLE, trade gives TRADES, unlock gives UNLOCK and ending it gives IDLE again.
        assertTrue(prt.bloquearLector(1, true));
        assertEquals(SystemParameterTable.State.STATE_LOCKED.getCode(), estado());
        assertTrue(prt.bloquearLector(1, false));
        assertEquals(SystemParameterTable.State.STATE_IDLE.getCode(), estado());
        assertTrue(prt.tradeLector(1, true));
        assertEquals(SystemParameterTable.State.STATE_TRADES.getCode(), estado());
        assertTrue(prt.desbloquearLector(1, true));
        assertEquals(SystemParameterTable.State.STATE_UNLOCK.getCode(), estado());
        assertTrue(prt.desbloquearLector(1, false));
        assertEquals(SystemParameterTable.State.STATE_IDLE.getCode(), estado());
    }

    /** The state as the alive check reads it. */
    private int estado() {
        prt.refrescarEstadoLector(lectorBd);
        return lectorBd.getIdEstadoLector();
    }

    @Test
    public void conIncidenciasActivadasUnEventoDelLectorQuedaComoIncidencia() throws Exception {
        IncidenciaService srvInc = CentralLookup.getDefault().lookup(IncidenciaService.class);
        List<Lector> lectores = Arrays.asList(lectorBd);

        // With incidents off, the "abrir 1 9" event is only seen in the reader's output as not
        // sent, and no incident is stored.
        prt.activarIncidencias(lectores, false);
        lector.orden("abrir 1 9");
        LectorEnPty.esperar(() -> lector.texto().contains("evento no enviado"), "el evento descartado");

        prt.activarIncidencias(lectores, true);
        lector.orden("abrir 1 9");
        // The short sleep after the first incident appears lets a second, duplicate one arrive
        // before the count is checked to be exactly 1.
        LectorEnPty.esperar(() -> srvInc.filtrarIncidencias(null, null, null, null).size() > 0, "la incidencia");
        Thread.sleep(300);
        List<?> incidencias = srvInc.filtrarIncidencias(null, null, null, null);
        assertEquals(1, incidencias.size());
        Incidencia inc = (Incidencia) incidencias.get(0);
        assertEquals(Integer.valueOf(1), inc.getIdTipoIncidencia().getIdTipoIncidencia());
        assertEquals(lectorBd.getIdLector(), inc.getIdReader().getIdLector());
        // The code 9 given in the "abrir 1 9" order is the code stored in the incident.
        assertEquals("9", inc.getCodigo());
    }
}
