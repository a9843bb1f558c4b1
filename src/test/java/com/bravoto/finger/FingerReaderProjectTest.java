/*
 * Tests loading a project from a folder: its settings survive a save and reload, and initDataBase
 * registers the data services and the project itself in CentralLookup. Each test creates obra with
 * PROJECT_DIR inside, then loads it through FingerReaderProjectSupport with one shared inert
 * ProjectState; loading again from the same folder gives a fresh object that reads back what was
 * saved.
 */
package com.bravoto.finger;

import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.negocio.services.IncidenciaService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.NidsUsuarioService;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.negocio.services.TipoincidenciaService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.LocalFileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class FingerReaderProjectTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Both callbacks do nothing, so one shared instance serves every load.
     */
    private static final ProjectState ESTADO = new ProjectState() {
        @Override
        public void markModified() {
        }

        @Override
        public void notifyDeleted() {
        }
    };

    /** Carga el proyecto de la carpeta "obra" del directorio temporal. */
    private FingerReaderProject cargar() throws Exception {
        LocalFileSystem lfs = new LocalFileSystem();
        lfs.setRootDirectory(tmp.getRoot());
        // getFileObject returns null when obra does not exist, so nuevaCarpetaDeProyecto must run
        // first.
        FileObject dir = lfs.getRoot().getFileObject("obra");
        return (FingerReaderProject) new FingerReaderProjectSupport().loadProject(dir, ESTADO);
    }

    private File nuevaCarpetaDeProyecto() throws IOException {
        File carpeta = tmp.newFolder("obra");
        // mkdir returns false on failure, which the assertion turns into a test failure.
        assertTrue(new File(carpeta, FingerReaderProjectSupport.PROJECT_DIR).mkdir());
        return carpeta;
    }

    @Test
    public void losAjustesSeGuardanYSeVuelvenACargar() throws Exception {
        nuevaCarpetaDeProyecto();
        FingerReaderProject p = cargar();
        // The name is the folder name; a fresh project reports version 2 and backups off.
        assertEquals("obra", p.getName());
        assertEquals(2, p.getVersion());
        assertEquals(0, p.getBackupBBDD());

        // setIncidencias goes last: the comment on it marks it as the call that saves, so the
        // values set before it are in what is written.
        p.setIsWincom(1);
        p.setBackupBBDD(1);
        p.setPeriodoBackup("M");
        p.setHoraBackup("07:45");
        p.setDiaSemanaBackup("X");
        p.setNumDiaMesBackup(15);
        p.setOrdenDiaMesBackup(2);
        p.setDiaMesBackup(3);
        p.setIncidencias(1); // guarda el proyecto

        // A second load builds a new object from the saved folder, so every getter below checks
        // what was written.
        FingerReaderProject q = cargar();
        assertEquals("obra", q.getName());
        assertEquals(2, q.getVersion());
        assertEquals(1, q.getIncidencias());
        assertEquals(1, q.getIsWincom());
        assertEquals(1, q.getBackupBBDD());
        assertEquals("M", q.getPeriodoBackup());
        assertEquals("07:45", q.getHoraBackup());
        assertEquals("X", q.getDiaSemanaBackup());
        assertEquals(15, q.getNumDiaMesBackup());
        assertEquals(2, q.getOrdenDiaMesBackup());
        assertEquals(3, q.getDiaMesBackup());
        // MaxCopiasBackup was never set; only equality with the first object is checked.
        assertEquals(p.getMaxCopiasBackup(), q.getMaxCopiasBackup());
        // The project's lookup exposes the saved Properties, where isWincom is stored as the text
        // 1.
        assertEquals("1", q.getLookup().lookup(Properties.class).getProperty("isWincom"));
    }

    @Test
    public void initDataBasePoneLosServiciosEnElCentralLookup() throws Exception {
        nuevaCarpetaDeProyecto();
        FingerReaderProject p = cargar();
        try {
            // initDataBase sits inside try so shutdownDatabase in finally runs even when an
            // assertion fails.
            p.initDataBase();
            assertNotNull(CentralLookup.getDefault().lookup(UsuarioService.class));
            assertNotNull(CentralLookup.getDefault().lookup(LectorService.class));
            assertNotNull(CentralLookup.getDefault().lookup(GrupoService.class));
            assertNotNull(CentralLookup.getDefault().lookup(SeccionService.class));
            assertNotNull(CentralLookup.getDefault().lookup(IncidenciaService.class));
            assertNotNull(CentralLookup.getDefault().lookup(TipoincidenciaService.class));
            assertNotNull(CentralLookup.getDefault().lookup(NidsUsuarioService.class));
            assertNotNull(CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class));
            // assertSame: the very instance loaded, not an equal copy.
            assertSame(p, CentralLookup.getDefault().lookup(FingerReaderProject.class));
            // los servicios trabajan sobre la base de datos del proyecto
            assertEquals(0, CentralLookup.getDefault().lookup(UsuarioService.class).findUsuarioEntities().size());
        } finally {
            p.shutdownDatabase();
        }
    }
}
