/*
 * Round-trips users through an .xls file. ExportMultipleUsersActionCookie writes two users given
 * as UsuarioNodes, the header is compared with CABECERA, and ImportUsersFromExcell reads the users
 * back into an empty project database. Each test gets its own project and Derby database under a
 * temporary folder, with the project and a new UsuarioService registered in CentralLookup, and
 * cerrar removes both again. importacion builds the importer without its constructor, sets the
 * fields that constructor would set and drives it row by row. A second import of the same file
 * checks that a repeated fingerprint or proximity code is rejected and nothing is added.
 */
package com.bravoto.fingerprint.actions.users;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.FingerReaderProjectSupport;
import com.bravoto.fingerprint.negocio.factory.PersistenceFactory;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.nodos.usuarios.UsuarioNode;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.utils.BaseUtils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.persistence.EntityManagerFactory;

import jxl.Cell;
import jxl.Workbook;

import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.LocalFileSystem;
import org.openide.nodes.Node;
import org.openide.util.actions.SystemAction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * Ida y vuelta por .xls: ExportMultipleUsersActionCookie escribe los usuarios seleccionados e
 * ImportUsersFromExcell los da de alta en un proyecto nuevo, con las reglas de rechazo de la
 * importación. Los diálogos de ambas acciones (selector de fichero, resultado) quedan fuera.
 */
public class ExcelUsuariosTest {

    /** Formato del fichero: la cabecera que la importación espera y la exportación escribe. */
    private static final String[] CABECERA = {"Nombre", "Apellidos", "Huella1", "Huella2", "Cod. Proximidad",
        "Cod. Teclado", "Salida 1", "Salida 2", "Master1", "Master2", "Security", "Trade", "Unlock", "Caducidad",
        "Telefono", "Memo"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private EntityManagerFactory emf;
    private UsuarioService srvUsr;
    private FingerReaderProject proyecto;

    @Before
    public void proyectoNuevo() throws Exception {
        tmp.newFolder("obra", FingerReaderProjectSupport.PROJECT_DIR);
        LocalFileSystem lfs = new LocalFileSystem();
        lfs.setRootDirectory(tmp.getRoot());
        proyecto = new FingerReaderProject(lfs.getRoot().getFileObject("obra"), new ProjectState() {
            @Override
            public void markModified() {
            }

            @Override
            public void notifyDeleted() {
            }
        });
        // Registered so that code looking the project up in CentralLookup finds this one.
        CentralLookup.getDefault().add(proyecto);
        // Sends Derby's log into the temp folder instead of the working directory.
        System.setProperty("derby.stream.error.file", new File(tmp.getRoot(), "derby.log").getPath());
        emf = PersistenceFactory.getEntitManagerFactory(new File(tmp.getRoot(), "Database").getAbsolutePath());
        // CentralLookup.getDefault() is shared by the whole JVM, so services left by earlier tests
        // are removed; the loop runs over a copy because removing changes the lookup.
        for (UsuarioService viejo : new ArrayList<UsuarioService>(CentralLookup.getDefault().lookupAll(UsuarioService.class))) {
            CentralLookup.getDefault().remove(viejo);
        }
        // The new service is bound to this test's database, so user lookups go to it.
        srvUsr = new UsuarioService(emf);
        CentralLookup.getDefault().add(srvUsr);
    }

    @After
    public void cerrar() {
        // Unregistered before the factory is closed, so no later lookup reaches a closed database.
        CentralLookup.getDefault().remove(srvUsr);
        CentralLookup.getDefault().remove(proyecto);
        emf.close();
    }

    /**
     * Builds a 388-byte template whose first 8 bytes are the ASCII text DEDO followed by the
     * finger number in four digits, for example DEDO0001 for finger 1, so different fingers give
     * different arrays. All other bytes are zero except index 100.
     */
    private static byte[] huella(int dedo) {
        byte[] h = new byte[388];
        byte[] id = String.format("DEDO%04d", dedo).getBytes();
        System.arraycopy(id, 0, h, 0, id.length);
        h[100] = (byte) 0xF0;
        return h;
    }

    /**
     * Sets a private field of ImportUsersFromExcell on o, whatever the field's declared type.
     */
    private static void campo(Object o, String nombre, Object valor) throws Exception {
        Field f = ImportUsersFromExcell.class.getDeclaredField(nombre);
        f.setAccessible(true);
        f.set(o, valor);
    }

    /**
     * La importación sin su constructor, que abre el selector de fichero y el diálogo de
     * resultados: los campos que inicializa la clase, y después checkFile y una llamada a
     * importExcellUser por fila.
     */
    private static ImportUsersFromExcell importacion(File xls, UsuarioService srvUsr) throws Exception {
        // ReflectionFactory supplies a constructor that allocates the object but runs only
        // Object's constructor. None of ImportUsersFromExcell's constructors or field initializers
        // run, so every field starts null or zero until set below.
        Class<?> rf = Class.forName("sun.reflect.ReflectionFactory");
        Object factoria = rf.getMethod("getReflectionFactory").invoke(null);
        Constructor<?> c = (Constructor<?>) rf.getMethod("newConstructorForSerialization", Class.class, Constructor.class)
                .invoke(factoria, ImportUsersFromExcell.class, Object.class.getDeclaredConstructor());
        ImportUsersFromExcell imp = (ImportUsersFromExcell) c.newInstance();
        campo(imp, "bundle", ResourceBundle.getBundle("com/bravoto/finger/Bundle"));
        campo(imp, "logger", Logger.getLogger(ImportUsersFromExcell.class.getName()));
        campo(imp, "sdf", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss"));
        campo(imp, "hmImportados", new HashMap());
        campo(imp, "hmNoImportados", new HashMap());
        campo(imp, "columnNames", CABECERA);
        campo(imp, "srvUsr", srvUsr);
        // ncolums and excellFile can be set without reflection from this package.
        imp.ncolums = CABECERA.length;
        imp.excellFile = xls;
        Method iniciar = ImportUsersFromExcell.class.getDeclaredMethod("initResultados");
        iniciar.setAccessible(true);
        iniciar.invoke(imp);
        Method comprobar = ImportUsersFromExcell.class.getDeclaredMethod("checkFile");
        comprobar.setAccessible(true);
        // checkFile must accept the header before any row is read.
        assertEquals(Boolean.TRUE, comprobar.invoke(imp));
        // el recorrido de importUsers, sin el refresco final de las ventanas de usuarios
        Method fila = ImportUsersFromExcell.class.getDeclaredMethod("importExcellUser", Cell[].class);
        fila.setAccessible(true);
        Workbook w = Workbook.getWorkbook(xls);
        // Row 0 is the header, so rows start at 1.
        for (int i = 1; i < w.getSheet(0).getRows(); i++) {
            // The cast to Object passes the Cell[] as the single argument instead of spreading it
            // as the varargs array.
            fila.invoke(imp, (Object) w.getSheet(0).getRow(i));
        }
        w.close();
        return imp;
    }

    private static Object valor(ImportUsersFromExcell imp, String nombre) throws Exception {
        Field f = ImportUsersFromExcell.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return f.get(imp);
    }

    @Test
    public void losUsuariosExportadosSeImportanIgualesYNoSeDuplican() throws Exception {
        Usuario juan = new Usuario(1);
        juan.setIdEnLector(1);
        juan.setSname("Juanito");
        juan.setApellidos("Perez Gomez");
        juan.setCodigoTeclado("1234");
        juan.setStel("699999999");
        juan.setSmemo("modificado");
        juan.setHuella1Tipo(0);
        juan.setHuella2Tipo(1);
        juan.setBfinger1(huella(1));
        // An expiry 30 days from now; only its day survives the round trip, as the check on
        // getValidoHastaString shows.
        Date caduca = BaseUtils.sumarDiasFecha(new Date(), 30);
        juan.setValidoHasta(caduca);
        Usuario ana = new Usuario(2);
        // A four-digit reader id checks that idEnLector is carried through unchanged.
        ana.setIdEnLector(4503);
        ana.setSname("Ana");
        ana.setCodigoProximidad("778899");
        ana.setTrade(true);
        ana.setHuella1Tipo(0);
        ana.setHuella2Tipo(0);

        File xls = new File(tmp.getRoot(), "usuarios.xls");
        Method escribir = ExportMultipleUsersActionCookie.class.getDeclaredMethod("exportarListadoExcel", Node[].class, File.class);
        escribir.setAccessible(true);
        escribir.invoke(SystemAction.get(ExportMultipleUsersActionCookie.class),
                new Node[]{new UsuarioNode(juan, null), new UsuarioNode(ana, null)}, xls);

        Workbook w = Workbook.getWorkbook(xls);
        List<String> cabecera = new ArrayList<String>();
        for (Cell celda : w.getSheet(0).getRow(0)) {
            cabecera.add(celda.getContents());
        }
        assertEquals(Arrays.asList(CABECERA), cabecera);
        w.close();

        ImportUsersFromExcell imp = importacion(xls, srvUsr);
        // Both rows are imported and none rejected; the counters are private fields read by
        // reflection.
        assertEquals(2, valor(imp, "usuImportados"));
        assertEquals(0, valor(imp, "usuNoImportados"));

        Usuario j = srvUsr.getUsersByName("Juanito").get(0);
        assertEquals("Perez Gomez", j.getApellidos());
        assertEquals("1234", j.getCodigoTeclado());
        assertEquals("699999999", j.getStel());
        assertEquals("modificado", j.getSmemo());
        assertEquals(Integer.valueOf(1), j.getHuella2Tipo());
        assertArrayEquals(huella(1), j.getBfinger1());
        // Juan had only a first fingerprint, so the second stays null after import.
        assertNull(j.getBfinger2());
        // The expiry keeps its day but comes back at 23:59:00, whatever the time of day it was set
        // with.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(caduca) + " 23:59:00", j.getValidoHastaString());
        Usuario a = srvUsr.getUsersByName("Ana").get(0);
        assertEquals("778899", a.getCodigoProximidad());
        // Ana had no surname set, and it comes back as an empty string, not null.
        assertEquals("", a.getApellidos());
        assertEquals(Integer.valueOf(4503), a.getIdEnLector());
        assertEquals(Boolean.TRUE, a.getTrade());

        // la misma huella y el mismo código de proximidad ya están en el proyecto
        imp = importacion(xls, srvUsr);
        // Nothing is imported the second time: Juan matches on fingerprint and Ana on proximity
        // code.
        assertEquals(0, valor(imp, "usuImportados"));
        assertEquals(2, valor(imp, "usuNoImportados"));
        HashMap rechazados = (HashMap) valor(imp, "hmNoImportados");
        // hmNoImportados groups rejected rows by reason, and each reason here holds one row.
        assertEquals(1, ((List) rechazados.get("huella")).size());
        assertEquals(1, ((List) rechazados.get("proximidad")).size());
        // The database still holds only the two users from the first import.
        assertEquals(2, srvUsr.getUsuarioCount());
    }
}
