/*
 * Tests Installer's backup timing and scheduling through reflection. espera calls the private
 * getTimeToBackupBBDD with an hour and minute and returns the wait in milliseconds; programacion
 * reads the private static backupScheduler field. The scheduling test swaps every project in
 * CentralLookup for its own, reschedules with initBackupBBDDWorkers several times, and puts the
 * other projects back afterwards.
 */
package com.bravoto.finger;

import com.bravoto.fingerprint.negocio.services.CentralLookup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.LocalFileSystem;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Espera hasta la próxima copia programada: hoy si la hora aún no ha pasado, si no mañana.
 */
public class InstallerBackupTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static long espera(Calendar hora) throws Exception {
        Method m = Installer.class.getDeclaredMethod("getTimeToBackupBBDD", int.class, int.class);
        m.setAccessible(true);
        // Only hour and minute are passed, so the seconds already past in the current minute
        // shorten the wait.
        return (Long) m.invoke(null, hora.get(Calendar.HOUR_OF_DAY), hora.get(Calendar.MINUTE));
    }

    @Test
    public void laHoraQueAunNoHaPasadoEsHoyYLaPasadaManyana() throws Exception {
        Calendar hora = Calendar.getInstance();
        // Two hours ahead: the wait must fall between 2 h minus 2 minutes and 2 h, the slack
        // covering the seconds already past and the time spent in the call.
        hora.add(Calendar.HOUR_OF_DAY, 2);
        long t = espera(hora);
        assertTrue(String.valueOf(t), t > 2 * Installer.MILLISECS_IN_AN_HOUR - 2 * Installer.MILLISECS_IN_A_MINUTE
                && t <= 2 * Installer.MILLISECS_IN_AN_HOUR);

        // +2 then -4 leaves two hours ago, so the next run is tomorrow: 24 - 2 = 22 h.
        hora.add(Calendar.HOUR_OF_DAY, -4);
        t = espera(hora);
        // 22 h (una hora más o menos en un cambio de horario)
        assertTrue(String.valueOf(t), t > 21 * Installer.MILLISECS_IN_AN_HOUR - 2 * Installer.MILLISECS_IN_A_MINUTE
                && t <= 23 * Installer.MILLISECS_IN_AN_HOUR);
    }

    private static ScheduledExecutorService programacion() throws Exception {
        Field f = Installer.class.getDeclaredField("backupScheduler");
        f.setAccessible(true);
        return (ScheduledExecutorService) f.get(null);
    }

    /** Cada programación sustituye a la anterior: otra hora, u otro proyecto principal sin copias. */
    @Test
    public void unaSolaProgramacionDeCopias() throws Exception {
        // The project folder with PROJECT_DIR is created before loading.
        tmp.newFolder("obra", FingerReaderProjectSupport.PROJECT_DIR);
        LocalFileSystem lfs = new LocalFileSystem();
        lfs.setRootDirectory(tmp.getRoot());
        FingerReaderProject proyecto = (FingerReaderProject) new FingerReaderProjectSupport().loadProject(lfs.getRoot().getFileObject("obra"), new ProjectState() {
            @Override
            public void markModified() {
            }

            @Override
            public void notifyDeleted() {
            }
        });
        // Backups turned on with a time, so the first call has something to schedule.
        proyecto.setBackupBBDD(1);
        proyecto.setHoraBackup("01:10");
        // Copied into a list before removal, so removing does not alter the collection being
        // walked, and kept for the finally block.
        List<FingerReaderProject> otros = new ArrayList<FingerReaderProject>(CentralLookup.getDefault().lookupAll(FingerReaderProject.class));
        for (FingerReaderProject otro : otros) {
            CentralLookup.getDefault().remove(otro);
        }
        CentralLookup.getDefault().add(proyecto);
        try {
            Installer.initBackupBBDDWorkers();
            // The field is read right after each call, since each call replaces it.
            ScheduledExecutorService primera = programacion();
            proyecto.setHoraBackup("02:20");
            Installer.initBackupBBDDWorkers();
            ScheduledExecutorService segunda = programacion();
            // Changing the time shuts the earlier scheduler and leaves the new one live.
            assertTrue(primera.isShutdown());
            assertFalse(segunda.isShutdown());

            // Turning backups off must shut the live scheduler as well.
            proyecto.setBackupBBDD(0);
            Installer.initBackupBBDDWorkers();
            assertTrue(segunda.isShutdown());
        } finally {
            CentralLookup.getDefault().remove(proyecto);
            // The other projects go back so later tests see CentralLookup as before.
            for (FingerReaderProject otro : otros) {
                CentralLookup.getDefault().add(otro);
            }
        }
    }
}
