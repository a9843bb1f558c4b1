/*
 * Calls two private checks of the restore action on a chosen zip file: checkZipFileName on its
 * name and checkContenidoBackupBBDDZipFile on its contents. The action is the shared SystemAction
 * instance, and the content check needs its private proj field set to a loaded project first. A
 * real Derby database is created, zipped and accepted. The same folder with one extra file is then
 * zipped again and must be rejected.
 */
package com.bravoto.fingerprint.actions;

import com.bravoto.bbddbackup.utils.ZipUtility;
import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.FingerReaderProjectSupport;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.LocalFileSystem;
import org.openide.util.actions.SystemAction;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Comprobaciones del zip elegido antes de restaurar: nombre con fecha y solo ficheros de Derby.
 */
public class RestoreBackupBBDDActionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final RestoreBackupBBDDAction accion = SystemAction.get(RestoreBackupBBDDAction.class);

    /**
     * Invokes a private one-argument method by name; any exception it throws arrives wrapped in
     * InvocationTargetException.
     */
    private Object comprueba(String metodo, Class<?> tipo, Object valor) throws Exception {
        Method m = RestoreBackupBBDDAction.class.getDeclaredMethod(metodo, tipo);
        m.setAccessible(true);
        return m.invoke(accion, valor);
    }

    @Test
    public void elNombreDebeSerUnaFechaConExtensionZip() throws Exception {
        assertTrue((Boolean) comprueba("checkZipFileName", String.class, "2024-01-31.zip"));
        // A name with a time part after two underscores is also accepted.
        assertTrue((Boolean) comprueba("checkZipFileName", String.class, "2024-01-31__10-00-00.zip"));
        assertFalse((Boolean) comprueba("checkZipFileName", String.class, "2024-01-31.rar"));
        try {
            // A name that is not a date makes the check throw rather than return false, so fail()
            // is reached only if it returns.
            comprueba("checkZipFileName", String.class, "copia.zip");
            fail();
        } catch (InvocationTargetException e) {
            // nombre no válido
        }
    }

    @Test
    public void seAceptaUnaBaseDerbyYSeRechazaOtroFichero() throws Exception {
        tmp.newFolder("obra", FingerReaderProjectSupport.PROJECT_DIR);
        LocalFileSystem lfs = new LocalFileSystem();
        lfs.setRootDirectory(tmp.getRoot());
        // proj is set by reflection so that the content check works on this project's folder.
        Field proj = RestoreBackupBBDDAction.class.getDeclaredField("proj");
        proj.setAccessible(true);
        proj.set(accion, new FingerReaderProjectSupport().loadProject(lfs.getRoot().getFileObject("obra"), new ProjectState() {
            @Override
            public void markModified() {
            }

            @Override
            public void notifyDeleted() {
            }
        }));

        File bd = new File(tmp.getRoot(), "bd");
        // Opening with create=true builds the database files on disk in bd.
        DriverManager.getConnection("jdbc:derby:" + bd.getPath() + ";create=true").close();
        try {
            // A Derby shutdown always ends in an SQLException, so catching it is the normal path;
            // shutting down first leaves the files consistent before zipping.
            DriverManager.getConnection("jdbc:derby:" + bd.getPath() + ";shutdown=true");
        } catch (SQLException e) {
            // apagado correcto
        }
        File zip = new File(tmp.getRoot(), "2024-01-31.zip");
        ZipUtility.zipDirectory(bd, zip);
        assertTrue((Boolean) comprueba("checkContenidoBackupBBDDZipFile", File.class, zip));

        // One extra file inside seg0 that Derby did not create is enough to make the archive fail.
        assertTrue(new File(bd, "seg0/notas.txt").createNewFile());
        ZipUtility.zipDirectory(bd, zip);
        assertFalse((Boolean) comprueba("checkContenidoBackupBBDDZipFile", File.class, zip));
        // A rejected archive leaves no checkFile behind in the project's BackUpBBDD folder.
        assertFalse(new File(tmp.getRoot(), "obra/BackUpBBDD/checkFile").exists());
    }
}
