/*
 * Hooks into the NetBeans module lifecycle: restored() sets up logging, the embedded Derby driver
 * and preference flags at startup, schedules a nightly old-user cleanup and opens the login, while
 * closing() asks the user to confirm exit and copies preferences when they agree. Static helpers
 * run when the main project changes: one keeps a single DeviceDetector registered in
 * CentralLookup, and one replaces the daily database backup schedule using the hour stored in the
 * project. The detector and the backup executor live in static fields, so repeated calls reuse or
 * replace them.
 */
package com.bravoto.finger;

import com.bravoto.devicesdetector.DeviceDetector;
import com.bravoto.finger.workers.BackupBBDDWorkers;
import com.bravoto.finger.workers.RefreshWorkers;
import com.bravoto.fingerprint.actions.RestoreBackupBBDDAction;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.windows.options.AjustesInstalacionLectorHuellaPanel;
import com.bravoto.utils.BaseUtils;
import com.galileo.netbeans.module.Login;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.modules.ModuleInstall;
import org.openide.util.NbPreferences;

public class Installer extends ModuleInstall {

    /**
     * Computed in int arithmetic before widening; 86,400,000 fits in an int, so there is no
     * overflow. Used as the period of both daily schedules.
     */
    public static final long MILLISECS_IN_A_DAY = 24 * 60 * 60 * 1000;
    public static final long MILLISECS_IN_AN_HOUR = 60 * 60 * 1000;
    public static final long MILLISECS_IN_A_MINUTE = 60 * 1000;
    private static DeviceDetector deviceDet = null;
    /**
     * Holds the executor from the latest backup schedule, so the next initBackupBBDDWorkers call
     * can shut it down.
     */
    private static ScheduledExecutorService backupScheduler = null;

    private final Logger logger = Logger.getLogger(getClass().getName());

    public boolean closing() {

        FingerReaderProject project = (FingerReaderProject) OpenProjects.getDefault().getMainProject();

        boolean locked = false;
        if (project != null) {
            locked = project.isLocked();
        }
        // A false flag skips the exit confirmation for this one close only, because it is reset to
        // true before returning; it is read from the preferences node of the
        // RestoreBackupBBDDAction module.
        boolean bConfirmRestartMesg = org.openide.util.NbPreferences.forModule(RestoreBackupBBDDAction.class).getBoolean("confirmRestart", true);

        if (!bConfirmRestartMesg) {
            org.openide.util.NbPreferences.forModule(RestoreBackupBBDDAction.class).putBoolean("confirmRestart", true);
            return true;
        }

        String dialogTitle = ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("exitDialog_title");

        // Show exit dialog
        NotifyDescriptor d = new NotifyDescriptor.Confirmation(
                ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("Doyoureallywanttoexittheapplication"),
                dialogTitle,
                NotifyDescriptor.YES_NO_OPTION);
        // YES copies the preferences and lets the platform close; any other answer returns false,
        // which vetoes the shutdown.
        if (DialogDisplayer.getDefault().notify(d) == NotifyDescriptor.YES_OPTION) {
            // Copy the user preferences before the application is closed
            importaAdministradores();
            return true;
        }
        return false;
    }

    public void close() {
    }

    @Override
    public void restored() {
        //cargamos el fichero de configuración del arranque
        PropertyConfigurator.configure("log4j.properties");

        logger.info("***********************************************************************************");
        logger.info("*                                                                                 *");
        logger.info("*                                Inicio APLICACIÓN                                *");
        logger.info("*                                                                                 *");
        logger.info("***********************************************************************************");

        try {
            // Loading the class registers the embedded Derby driver with DriverManager; a failure
            // is only logged and startup continues.
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
        } catch (Exception ex) {
            logger.error("Error obtenido", ex);
        }
        boolean firstrun = NbPreferences.forModule(Installer.class).getBoolean("firstrun", true);

        // The flag is only flipped to false and stored; nothing else here depends on it.
        if (firstrun) {
            firstrun = false;

            NbPreferences.forModule(Installer.class).putBoolean("firstrun", firstrun);
        }

        NbPreferences.forModule(AjustesInstalacionLectorHuellaPanel.class).putBoolean("sendnotifications", false);

        logger.debug("[Installer.restored]:: antes de initBackground...");
        initBackgroundWorkers();
        logger.debug("[Installer.restored]:: despues de init background workers...");

        // Before the window system and the open projects are restored, which need the administrator
        Login.iniciarSesion();
    }

    public void initBackgroundWorkers() {
        logger.debug("[Installer.initBackgroundWorkers]:: init background workers...");

        // The scheduler is kept only in this local variable, so nothing here shuts it down and its
        // thread stays for the whole session.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

        logger.debug("[Installer.initBackgroundWorkers]:: ScheduledExecutorService OK");
        RefreshWorkers refreshWorkers = new RefreshWorkers();
        logger.debug("[Installer.initBackgroundWorkers]:: refreshWorkers OK");
        RefreshWorkers.DeleteOldUsersWorker users = refreshWorkers.getDeleteOldUsersWorker(2);
        logger.debug("[Installer.initBackgroundWorkers]:: DeleteOldUsersWorker OK");

        logger.debug("[Installer.initBackgroundWorkers]:: ScheduledExecutorService alamacenado: " + scheduler);
        logger.debug("[Installer.initBackgroundWorkers]:: DeleteOldUsersWorker alamacenado: " + users);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 0);

        Calendar ahora = Calendar.getInstance();

        // Delay until 23:59:00 today. Example: started at 22:00, it is 7,140,000 ms, logged as 1
        // hour and 119 minutes. After 23:59 it is negative, which the executor treats as run
        // immediately.
        long tiempoEspera = cal.getTimeInMillis() - ahora.getTimeInMillis();

        logger.debug("[Installer.initBackgroundWorkers]:: iProxima dentro de =" + tiempoEspera / MILLISECS_IN_AN_HOUR + " horas");
        logger.debug("[Installer.initBackgroundWorkers]:: iProxima dentro de =" + tiempoEspera / MILLISECS_IN_A_MINUTE + " minutos");
        // The rate is fixed at 24 hours from the first run, so later runs drift from wall-clock
        // 23:59 across daylight-saving changes.
        scheduler.scheduleAtFixedRate(users, tiempoEspera, MILLISECS_IN_A_DAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Método que icializaría los workers para tomar copias de seguridad
     */
    public static void initBackupBBDDWorkers() {

        System.out.println("[Installer.initBackupBBDDWorkers]:: entrada");
        // A new call replaces the earlier schedule (other hour or other main project)
        if (backupScheduler != null) {
            // By default shutdown() cancels the pending periodic task, and it runs before the
            // checks below, so the old backup stops even when the new project is missing or has no
            // automatic backup.
            backupScheduler.shutdown();
        }
        FingerReaderProject proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        if (proj == null) {
            return;
        }

        // Zero or less means automatic backups are off for this project.
        if (proj.getBackupBBDD() <= 0) {
            System.out.println("[Installer.initBackupBBDDWorkers]:: el proyecto no tiene configuración de copias de seguridad automáticas. No hacemos nada");
            return;
        }

        System.out.println("[Installer.initBackupBBDDWorkers]:: init background workers...");

        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        backupScheduler = scheduler;

        System.out.println("[Installer.initBackupBBDDWorkers]:: ScheduledExecutorService OK");
        BackupBBDDWorkers backupBBDDWorker = new BackupBBDDWorkers();

        BackupBBDDWorkers.BackupBBDDWorker bckWrk = backupBBDDWorker.getBackupBBDDWorker(proj);

        //obtenemos la hora
        String horaBackup = proj.getHoraBackup();
        // The time is read at fixed positions, hours from characters 0-1 and minutes from 3-4:
        // "03:30" gives 3 and 30. A shorter or non-numeric string throws out of this method.
        int horas = Integer.parseInt(horaBackup.substring(0, 2));
        int minutos = Integer.parseInt(horaBackup.substring(3, 5));

        long tiempoEspera = getTimeToBackupBBDD(horas, minutos);

        System.out.println("[Installer.initBackupBBDDWorkers]:: iProxima dentro de =" + tiempoEspera / MILLISECS_IN_AN_HOUR + " horas");
        System.out.println("[Installer.initBackupBBDDWorkers]:: iProxima dentro de =" + tiempoEspera / MILLISECS_IN_A_MINUTE + " minutos");

        scheduler.scheduleAtFixedRate(bckWrk, tiempoEspera, MILLISECS_IN_A_DAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns milliseconds until the next HH:MM:00, today if that moment has not passed, otherwise
     * tomorrow. Example: at 14:00 with 03:30, today's target is already past, so tomorrow's gives
     * 13.5 hours; at 02:00 it gives 1.5 hours.
     */
    private static long getTimeToBackupBBDD(int horas, int minutos) {

        Calendar ahora = Calendar.getInstance();

        //obtenemos el mañana
        Calendar manyana = new GregorianCalendar();
        manyana.add(Calendar.DATE, 1);

        Calendar calManyana = new GregorianCalendar(
                manyana.get(Calendar.YEAR),
                manyana.get(Calendar.MONTH),
                manyana.get(Calendar.DATE),
                horas,
                minutos);

        //obtenemos el hoy
        Calendar hoy = new GregorianCalendar();
        Calendar calHoy = new GregorianCalendar(
                hoy.get(Calendar.YEAR),
                hoy.get(Calendar.MONTH),
                hoy.get(Calendar.DATE),
                horas,
                minutos);

        long timeHoy = calHoy.getTimeInMillis() - ahora.getTimeInMillis();
        long timeManyana = calManyana.getTimeInMillis() - ahora.getTimeInMillis();

        //si el ajuste es positivo, significa que la hora del backup se realizará hoy
        //si el ajuste es negativo, significa que la hora del backup se realizará mañana
        long tespera = 0;
        // A difference of exactly zero counts as today, so a backup set for this very minute
        // starts at once.
        if (Long.signum(timeHoy) > -1) {
            tespera = timeHoy;
        } else {
            tespera = timeManyana;
        }

        return tespera;
    }

    public static void ensureDeviceDetectorIsInitialized() {

        //vamos a registrar el servicio de administración de huellas...
        if (deviceDet == null) {
            // Only the first call creates and registers the detector; later calls find the field
            // set and do nothing, so Windows messages are hooked once and CentralLookup holds one
            // instance.
            deviceDet = new DeviceDetector();
            deviceDet.registrarEscuchadorMensajesWindows();
            CentralLookup.getDefault().add(deviceDet);
        }
    }

    private void importaAdministradores() {

        logger.info("[importaAdministradores]:: entrada");

        // Both paths are under the NetBeans user directory.
        String preferencesFilePath = System.getProperty("netbeans.user") + "/config/Preferences/com/bravoto/finger.properties";
        String configFilePath = System.getProperty("netbeans.user") + "/config/Preferences.properties";

        try {
            // An exception from the copy is caught and logged at debug, so closing() still returns
            // true and the exit goes ahead.
            BaseUtils.FileCopy(preferencesFilePath, configFilePath);
        } catch (Exception e) {
            logger.debug("[importaAdministradores] no se ha realizado la copia de preferencias del usuario");
        }

    }
}
