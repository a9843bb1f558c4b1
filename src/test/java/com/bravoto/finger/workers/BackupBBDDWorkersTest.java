/*
 * Checks the private candoBackupBBDD decision of the backup worker against the current date for
 * the daily, weekly and monthly periods. preparar loads a real project from a temporary folder and
 * computes today's weekday, day of month and month length. Each test sets the project's backup
 * settings and asks a newly built worker whether the backup is due today. Expected results are
 * derived from today, so the tests hold on whatever day they run.
 */
package com.bravoto.finger.workers;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.FingerReaderProjectSupport;

import java.lang.reflect.Method;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.LocalFileSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Reglas del día de la copia programada, comparadas con la fecha de hoy.
 */
public class BackupBBDDWorkersTest {

    /**
     * Weekday letters indexed from Monday at 0, the same indexing as diaSemana.
     */
    private static final String[] LETRAS = {"L", "M", "X", "J", "V", "S", "D"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FingerReaderProject proyecto;
    private int diaSemana;   // 0 lunes .. 6 domingo
    private int diaMes;
    private int ultimoDiaMes;

    @Before
    public void preparar() throws Exception {
        // The project directory inside obra lets loadProject open it, and the LocalFileSystem
        // rooted at the temp folder turns obra into a FileObject.
        tmp.newFolder("obra", FingerReaderProjectSupport.PROJECT_DIR);
        LocalFileSystem lfs = new LocalFileSystem();
        lfs.setRootDirectory(tmp.getRoot());
        proyecto = (FingerReaderProject) new FingerReaderProjectSupport().loadProject(lfs.getRoot().getFileObject("obra"), new ProjectState() {
            @Override
            public void markModified() {
            }

            @Override
            public void notifyDeleted() {
            }
        });
        Calendar hoy = Calendar.getInstance();
        // Calendar counts Sunday as 1 and Monday as 2, so Monday gives (2 + 5) % 7 = 0 and Sunday
        // gives (1 + 5) % 7 = 6.
        diaSemana = (hoy.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        diaMes = hoy.get(Calendar.DAY_OF_MONTH);
        // Length of the current month, for example 28 or 29 in February, used to tell whether
        // today is its last day.
        ultimoDiaMes = hoy.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private boolean tocaHoy() throws Exception {
        // A new worker is built on every call, after the test has changed the project's settings.
        Object worker = new BackupBBDDWorkers().getBackupBBDDWorker(proyecto);
        Method m = worker.getClass().getDeclaredMethod("candoBackupBBDD");
        m.setAccessible(true);
        return (Boolean) m.invoke(worker);
    }

    @Test
    public void diariaSiempreYSinPeriodoNunca() throws Exception {
        // A new project with no backup period set is never due.
        assertFalse(tocaHoy());
        proyecto.setPeriodoBackup("D");
        assertTrue(tocaHoy());
    }

    @Test
    public void semanalSoloElDiaElegido() throws Exception {
        proyecto.setPeriodoBackup("S");
        proyecto.setDiaSemanaBackup(LETRAS[diaSemana]);
        assertTrue(tocaHoy());
        // The next weekday wraps from Sunday (6) to Monday (0).
        proyecto.setDiaSemanaBackup(LETRAS[(diaSemana + 1) % 7]);
        assertFalse(tocaHoy());
    }

    @Test
    public void mensualPorNumeroDeDia() throws Exception {
        proyecto.setPeriodoBackup("M");
        proyecto.setNumDiaMesBackup(diaMes);
        assertTrue(tocaHoy());
        // un día 31 que el mes no tiene se hace el último día del mes
        proyecto.setNumDiaMesBackup(31);
        // With 31 set, the backup is due only when today is the last day: true on the 30th of a
        // 30-day month, false on the 30th of a 31-day month.
        assertEquals(diaMes == ultimoDiaMes, tocaHoy());
        // On the 1st there is no earlier day in the month to test.
        if (diaMes > 1) {
            proyecto.setNumDiaMesBackup(diaMes - 1);
            assertFalse(tocaHoy());
        }
    }

    @Test
    public void mensualPorOrdenDeDiaDeLaSemana() throws Exception {
        // Days 1 to 7 give 0, 8 to 14 give 1, 15 to 21 give 2, and 22 onwards give 3; for example,
        // day 29 gives min(4, 3) = 3.
        int orden = Math.min((diaMes - 1) / 7, 3); // 0 primer .. 3 último (cuarto o quinto)
        proyecto.setPeriodoBackup("M");
        proyecto.setDiaMesBackup(diaSemana);
        proyecto.setOrdenDiaMesBackup(orden);
        assertTrue(tocaHoy());
        // Any other order must fail; from 3 this wraps to 0.
        proyecto.setOrdenDiaMesBackup((orden + 1) % 4);
        assertFalse(tocaHoy());
        proyecto.setOrdenDiaMesBackup(orden);
        proyecto.setDiaMesBackup((diaSemana + 1) % 7);
        assertFalse(tocaHoy());
    }
}
