/*
 * Decides whether a project's database should be backed up today and, if so, runs the backup as a
 * TimerTask. On each run, BackupBBDDWorker reads the project's period ("D", "S" or "M") and its
 * day settings, and compares them with today's date. If the schedule matches, it calls the
 * project's partial backup; any exception from the check or from that backup leads to a complete
 * backup instead. The inner workers share the outer object's bundle, logger, dd/MM/yyyy formatter
 * and weekday letter table. All workers created from one BackupBBDDWorkers instance therefore use
 * the same formatter.
 */
package com.bravoto.finger.workers;

import com.bravoto.finger.FingerReaderProject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.openide.awt.StatusDisplayer;

public class BackupBBDDWorkers {
    /**
     * Supplies the "EjecutandoUnProceso" text that each run shows in the status bar before
     * deciding anything.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    
    private final Logger logger = Logger.getLogger(getClass().getName());
    
    /**
     * Used to read today's day of month from the first two characters, and to strip the time of
     * day in getEquivalenciaDiaSemana.
     */
    private final SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
    
    /**
     * Indexed by getEquivalenciaDiaSemana, where 0 is Monday (Calendar.MONDAY minus 2) and 6 is
     * Sunday. canDoSemanal compares the project's configured letter with today's entry,
     * case-sensitively.
     */
    private final String [] aDiasSemana = {"L","M","X","J","V","S","D"};
    
    /**
     * Returns a new task on every call, because a java.util.TimerTask instance can be scheduled
     * only once.
     */
    public BackupBBDDWorker getBackupBBDDWorker(FingerReaderProject proj){
        return new BackupBBDDWorker(proj);
    }
    
    /**
     * Non-static inner class, so each task reads the enclosing instance's shared fields.
     */
    public class BackupBBDDWorker extends TimerTask {
        private FingerReaderProject project;

        public BackupBBDDWorker(FingerReaderProject proj) {
            this.project = proj;
        }
        
        /**
         * The early return when the schedule does not match skips the final "OK" log. A non-null
         * project gets a partial backup, and a null project gets nothing in the try block.
         */
        @Override
        public void run( ) {
            try {
                StatusDisplayer.getDefault().setStatusText(bundle.getString("EjecutandoUnProceso"));	
                logger.debug("[BackupBBDDWorker.run]:: evaluando si se debe realizar la copia de seguridad de la base de datos");
                if (! candoBackupBBDD()){
                    logger.debug("[BackupBBDDWorker.candoBackupBBDD]:: no se cumplen las condiciones para realizar la copia de seguridad.");
                    return;
                }
                
                logger.debug("[BackupBBDDWorker.run]:: Iniciando copia de seguridad de la base de datos del proyecto");
                if(project != null){
                    logger.debug("[BackupBBDDWorker.run]:: proyecto" + project.getName());
                    project.partialBackupProjectBBDD();
                } 
            } catch (Exception e) {
                logger.debug("[BackupBBDDWorker.run]:: hay problemas con la copia incremental, realizamos una copia completa de la base de datos: " + e.getMessage());
                // Reached for any exception in the try, including one thrown by the schedule check
                // itself. An exception from this complete backup is not caught here and leaves
                // run.
                project.completBackupProjectBBDD();
                logger.error("[BackupBBDDWorker.run]:: copia completa de la base de datos OK");

            }
            logger.debug("[BackupBBDDWorker.run]:: copia de seguridad de la base de datos OK");
        }
        
        /**
         * Returns true without calling TimerTask.cancel, so the task's scheduled state is left
         * unchanged.
         */
        @Override
        public boolean cancel() {
           return true;
        }
        
        /**
         * Compares the period case-insensitively against the literals, so "d" and "D" both mean
         * daily. A null or unknown period falls through to false and no backup is made.
         */
        private boolean candoBackupBBDD(){
            String periodo = project.getPeriodoBackup();
            logger.debug("[BackupBBDDWorker.candoBackupBBDD]:: periodo de la copia=" + periodo);
            if ("D".equalsIgnoreCase(periodo)){
                return canDoDiaria();
            }
            else if ("S".equalsIgnoreCase(periodo)){
                return canDoSemanal();
            }
            else if ("M".equalsIgnoreCase(periodo)){
                return canDoMensual();
            }
            return false;
        }
        
        /**
         * Daily mode has no date condition, so every run that reaches here backs up.
         */
        private boolean canDoDiaria(){
            logger.debug("[BackupBBDDWorker.canDoDiaria]:: realizamos la copia diaria");
            return true;
        }
        
        private boolean canDoSemanal(){
            String diaSemana = project.getDiaSemanaBackup();
            logger.debug("[BackupBBDDWorker.canDoDiaria]:: diaSemana=" + diaSemana);
            // Example: on a Wednesday the index is 2 and aDiasSemana[2] is "X", so the backup runs
            // only if the project stores exactly "X". A null stored day throws here, and run
            // answers that with a complete backup.
            if(diaSemana.equals(aDiasSemana[getEquivalenciaDiaSemana()])){
                logger.debug("[BackupBBDDWorker.canDoDiaria]:: el dia de la semana es correcto, realizamos la copia de seguridad");
                return true;
            }
            else{
                logger.debug("[BackupBBDDWorker.canDoDiaria]:: el dia de la semana no es correcto, no realizamos la copia de seguridad");
                return false;
            }
        }
        
        /**
         * A positive numDiaMes selects a fixed day of the month. Zero or less selects the "nth
         * weekday of the month" mode, which uses getDiaMesBackup and getOrdenDiaMesBackup.
         */
        private boolean canDoMensual(){
            int numDiaMes = project.getNumDiaMesBackup();
            logger.debug("[BackupBBDDWorker.canDoMensual]:: numDiaMes=" + numDiaMes);
            if (numDiaMes > 0) {
                logger.debug("[BackupBBDDWorker.canDoMensual]:: backup mensual por número de dia de mes fijo ");
                
                // Example, configured day 31 in a 30-day month: on day 29 the first test returns
                // false; on day 30 the first test is skipped and the second returns true. Example,
                // configured day 15: day 15 matches the third branch, and days 16 to 30 reach the
                // final false.
                int numDiaMesActual = getNumDiaMesActual();
                int numUltimoDiaMes = getUltimoDiaDelMes();
                
                logger.debug("[BackupBBDDWorker.canDoMensual]:: numDiaMesActual=" + numDiaMesActual);
                logger.debug("[BackupBBDDWorker.canDoMensual]:: numUltimoDiaMes=" + numUltimoDiaMes);
                
                // El ultimo dia del mes se evalua abajo aunque el dia configurado sea mayor
                if(numDiaMesActual < numDiaMes && numDiaMesActual != numUltimoDiaMes){
                    logger.debug("[BackupBBDDWorker.canDoMensual]:: todavia no ha llegado el día del backup mensual");
                    return false;
                }
                    
                else if ((numDiaMesActual == numUltimoDiaMes) && (numDiaMes > numUltimoDiaMes)){
                    logger.debug("[BackupBBDDWorker.canDoMensual]:: estamos en el ultimo dia del mes y el mes tiene menos días que el configurado. Hacemos la copia de seguridad ");
                    return true;
                }
                else if (numDiaMes == numDiaMesActual){
                    logger.debug("[BackupBBDDWorker.canDoMensual]:: Hoy es el día de la copia!!!!");
                    return true;
                }
                else
                    return false;
            }
            else{
                logger.debug("[BackupBBDDWorker.canDoMensual]:: backup mensual por orden de dia de mes");
                
                // Compared with getEquivalenciaDiaSemana, so it must use the same scale, from 0
                // for Monday to 6 for Sunday.
                int equivalenteDiaSemanaMes = project.getDiaMesBackup();
                logger.debug("[BackupBBDDWorker.canDoMensual]:: equivalenteDiaSemanaMes: " + equivalenteDiaSemanaMes);
                
                // Compared with getNumeroSemanaDiaMesActual, whose range is 0 to 3.
                int orden = project.getOrdenDiaMesBackup();
                logger.debug("[BackupBBDDWorker.canDoMensual]:: orden: " + orden);
                
                if (equivalenteDiaSemanaMes != getEquivalenciaDiaSemana()){
                    logger.debug("[BackupBBDDWorker.canDoMensual]:: no es el dia de la semana correcto, no hacemos el backup");
                    return false;
                }
                else{
                    logger.debug("[BackupBBDDWorker.canDoMensual]:: es el dia de la semana correcto, comprobamos si es el orden correcto");
                    int numeroSemanaDiaMesActual = getNumeroSemanaDiaMesActual();
                    logger.debug("[BackupBBDDWorker.canDoMensual]:: getNumeroSemanaDiaMesActual: " + numeroSemanaDiaMesActual);
                    
                    // Example, orden 1 (the second occurrence): on the third such weekday the
                    // current value is 2, giving false; on the second it is 1, giving true. Orden
                    // 3 matches both a fourth and a fifth occurrence in the same month.
                    if(orden < numeroSemanaDiaMesActual){
                        logger.debug("[BackupBBDDWorker.canDoMensual]:: no ha llegado la semana correcta");
                        return false;
                    }
                    else if(orden == numeroSemanaDiaMesActual){
                        logger.debug("[BackupBBDDWorker.canDoMensual]:: es la semana correcta, hacemos la copia");
                        return true;
                    }
                    else{
                        logger.debug("[BackupBBDDWorker.canDoMensual]:: no hacemos el backup");
                        return false;
                    }
                }
            }  
        }
        
        /**
         * The length of the current month in the default calendar, for example 28 or 29 for
         * February.
         */
        private int getUltimoDiaDelMes(){
            GregorianCalendar cal = new GregorianCalendar();
            return cal.getActualMaximum(Calendar.DAY_OF_MONTH);
        }
        
        /**
         * The "dd" pattern always gives two digits, so "07/03/…" yields the substring "07", which
         * parses to 7.
         */
        private int getNumDiaMesActual(){
            String fechaHoy = df.format(new java.util.Date());
            return Integer.parseInt(fechaHoy.substring(0,2));
        }
        
        /**
         * Which occurrence of today's weekday this is in the month, from 0 (days 1-7) to 3; every
         * occurrence from the fourth on gives 3 (Ultimo). DAY_OF_WEEK_IN_MONTH, unlike
         * WEEK_OF_MONTH, does not depend on the locale's first day of the week.
         */
        private int getNumeroSemanaDiaMesActual(){
            int orden=1;
            df.format(new java.util.Date());
            GregorianCalendar fechaCalendario = new GregorianCalendar();
            fechaCalendario.setTime(new java.util.Date());
            orden = fechaCalendario.get(Calendar.DAY_OF_WEEK_IN_MONTH)-1;
            if (orden > 3) orden = 3;
            return orden;
        }
        
        /**
         * Formatting today and parsing it back yields midnight of the current date. If parsing
         * fails, it logs to standard error and returns 6, the Sunday index.
         */
        private int getEquivalenciaDiaSemana(){   
            String fecha = df.format(new java.util.Date()); 
            Date fechaActual = null;

            try {
                fechaActual = df.parse(fecha);
            } catch (ParseException ex) {
                System.err.println("No se ha podido parsear la fecha.");
                return 6; 
            }

            GregorianCalendar fechaCalendario = new GregorianCalendar();
            fechaCalendario.setTime(fechaActual);

            // Calendar numbers Sunday as 1 through Saturday as 7. Example: Wednesday is 4, which
            // becomes index 2.
            int diaSemana = fechaCalendario.get(Calendar.DAY_OF_WEEK);

            if(diaSemana==1){
                return 6; //domingo
            }

            return (diaSemana-2); //restamos dos: uno por el indice 0 del array y otro porque la semana del calendario empieza en domingo (1)
        }
    }
}
