/*
 * Exercises backup and restore of a project's Derby database from start to finish. Before each
 * test a fresh project folder is made in a temporary directory and loaded through
 * FingerReaderProjectSupport. The database is then started and one user, "Ana", is stored, and it
 * is shut down after each test. Tests make a full backup named after the current day and a partial
 * backup with a time suffix. Restores are done with the database shut down, and it is started
 * again before users are counted. Small ZipFile helpers inspect the zips.
 */
package com.bravoto.finger;

import com.bravoto.bbddbackup.utils.BackUpUtils;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.LocalFileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Copias de seguridad sobre la base de datos Derby real de un proyecto (rsync con el
 * stubs/rsync/rsync.exe del repositorio: el directorio de trabajo es la raíz).
 */
public class FingerReaderProjectBackupTest {

    /**
     * Each test gets its own root, so databases and backup folders from one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Project under test, loaded fresh before each test.
     */
    private FingerReaderProject proyecto;
    /**
     * Expected backup folder, "BackUpBBDD" inside the project folder; it is only assigned here,
     * not created.
     */
    private File copias;

    @Before
    public void abrirProyecto() throws Exception {
        File carpeta = tmp.newFolder("obra");
        // The project marker subfolder is created before loading, and the setup fails if mkdir
        // returns false.
        assertTrue(new File(carpeta, FingerReaderProjectSupport.PROJECT_DIR).mkdir());
        LocalFileSystem lfs = new LocalFileSystem();
        // Rooting the file system at the temporary folder lets "obra" be looked up below as a
        // FileObject.
        lfs.setRootDirectory(tmp.getRoot());
        // Both ProjectState callbacks are empty, so modification and deletion notices are ignored.
        proyecto = (FingerReaderProject) new FingerReaderProjectSupport().loadProject(lfs.getRoot().getFileObject("obra"), new ProjectState() {
            @Override
            public void markModified() {
            }

            @Override
            public void notifyDeleted() {
            }
        });
        // Every test therefore starts with exactly one user, Ana with id 1.
        proyecto.initDataBase();
        nuevoUsuario(1, "Ana");
        copias = new File(carpeta, "BackUpBBDD");
    }

    @After
    public void cerrar() {
        // Tests that restore shut down and restart the database themselves, so this closes
        // whichever instance is open at the end.
        proyecto.shutdownDatabase();
    }

    /**
     * Identifier and reader id are both id, the user is marked unsynchronised (0), and it is
     * stored through the UsuarioService registered in CentralLookup.
     */
    private void nuevoUsuario(int id, String nombre) {
        Usuario usr = new Usuario(id);
        usr.setIdEnLector(id);
        usr.setSname(nombre);
        usr.setSincronizado(0);
        CentralLookup.getDefault().lookup(UsuarioService.class).create(usr);
    }

    /**
     * Sorting puts the day's full backup "date.zip" before any "date__NN-NN-NN.zip" partial,
     * because '.' sorts before '_'; if the folder is missing, list() returns null and the loop
     * throws NullPointerException.
     */
    private List<String> zips() {
        List<String> nombres = new ArrayList<String>();
        for (String n : copias.list()) {
            nombres.add(n);
        }
        Collections.sort(nombres);
        return nombres;
    }

    /**
     * Entry names must match exactly, and directory entries need the trailing slash, as in
     * "seg0/".
     */
    private static boolean contiene(File zip, String nombre) throws Exception {
        ZipFile z = new ZipFile(zip);
        try {
            return z.getEntry(nombre) != null;
        } finally {
            z.close();
        }
    }

    /**
     * Counts only file entries, so partial and full backups can be compared by how many files they
     * hold.
     */
    private static int ficheros(File zip) throws Exception {
        ZipFile z = new ZipFile(zip);
        try {
            return (int) z.stream().filter(e -> !e.isDirectory()).count();
        } finally {
            z.close();
        }
    }

    @Test
    public void copiaCompletaEscribeElZipDelDiaConLaBaseDeDatos() throws Exception {
        assertTrue(proyecto.completBackupProjectBBDD());
        // Exactly one zip, named after today's date, must exist; it must contain the Derby folder
        // layout: service.properties, seg0/ and the log control file.
        File zip = new File(copias, BackUpUtils.formatDate() + ".zip");
        assertEquals(Collections.singletonList(zip.getName()), zips());
        assertTrue(contiene(zip, "service.properties"));
        assertTrue(contiene(zip, "seg0/"));
        assertTrue(contiene(zip, "log/log.ctrl"));
    }

    @Test
    public void laCopiaParcialGuardaSoloLoCambiadoYSeRestauraSobreLaCompleta() throws Exception {
        assertTrue(proyecto.completBackupProjectBBDD());
        // Un segundo después, como en uso real: la copia parcial compara contenido y fecha.
        Thread.sleep(1100);
        nuevoUsuario(2, "Luis");
        proyecto.partialBackupProjectBBDD();
        List<String> nombres = zips();
        // The list is the assertion message, so a failure shows which zips were written.
        assertEquals(nombres.toString(), 2, nombres.size());
        assertEquals(BackUpUtils.formatDate() + ".zip", nombres.get(0));
        assertTrue(nombres.get(1), nombres.get(1).matches(BackUpUtils.formatDate() + "__\\d\\d-\\d\\d-\\d\\d\\.zip"));
        File parcial = new File(copias, nombres.get(1));
        assertTrue(contiene(parcial, "log/log1.dat"));
        // A partial holding log/log1.dat but fewer files than the full backup shows that unchanged
        // files were left out.
        assertTrue(ficheros(parcial) < ficheros(new File(copias, nombres.get(0))));

        // Eva is added after the partial, so she must be lost by the restore.
        nuevoUsuario(3, "Eva");
        // Restaurar copia antes el estado actual en otra parcial, con el nombre del segundo siguiente.
        Thread.sleep(1100);
        proyecto.shutdownDatabase();
        assertTrue(proyecto.restoreBackupProjectBBDD(parcial));
        proyecto.initDataBase();
        // 2 = Ana from the full backup plus Luis from the partial; Eva is gone.
        assertEquals(2, proyecto.getUsersNum());
    }

    @Test
    public void restaurarDevuelveLosDatosDeLaCopia() throws Exception {
        // Luis is added after the full backup, so the count goes from 2 to 1 after restoring it,
        // and the only remaining user must be Ana.
        assertTrue(proyecto.completBackupProjectBBDD());
        nuevoUsuario(2, "Luis");
        assertEquals(2, proyecto.getUsersNum());

        proyecto.shutdownDatabase();
        assertTrue(proyecto.restoreBackupProjectBBDD(new File(copias, BackUpUtils.formatDate() + ".zip")));
        proyecto.initDataBase();

        assertEquals(1, proyecto.getUsersNum());
        assertEquals("Ana", CentralLookup.getDefault().lookup(UsuarioService.class).findUsuarioEntities().get(0).getSname());
    }

    @Test
    public void unaRestauracionFallidaDejaLosDatosDeAntes() throws Exception {
        assertTrue(proyecto.completBackupProjectBBDD());
        Thread.sleep(1100);
        nuevoUsuario(2, "Luis");
        proyecto.shutdownDatabase();
        // El zip no existe: la restauración falla y se vuelve al estado previo, no al de la mañana.
        proyecto.restoreBackupProjectBBDD(new File(copias, "2000-01-01.zip"));
        proyecto.initDataBase();
        // Both users remain, not the single user the full backup would give.
        assertEquals(2, proyecto.getUsersNum());
    }
}
