package com.bravoto.bbddbackup;

import com.bravoto.bbddbackup.utils.BackUpUtils;
import com.bravoto.bbddbackup.utils.ZipUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Backs up a Derby database folder with rsync into zips in a backup folder. Full copies are named
 * by formatDate. Names containing "__" are partial copies.
 */
public class BackupBBDD {

    private final Logger logger = Logger.getLogger(getClass().getName());
    private String prjBbddPath, prjBbddAbsolutePath;
    private String prjBbddBackUpPath, prjBbddBackUpAbsolutePath;
    private String rsynFolder;
    private String connectionString;
    /** Zip written by the last doPartialBackupAction, or null. */
    private File ultimaParcial;

    /**
     * Relative paths drive rsync and the file checks. The absolute paths are the restore target
     * and are used for deletion during consolidation.
     */
    public BackupBBDD(String rsyncPath, String bbddFullPath, String bbddPath, String connection) {
        this.connectionString = BackUpUtils.formatConnectionString(connection);
        this.rsynFolder = rsyncPath;

        prjBbddPath = BackUpUtils.getRelativePath(bbddFullPath);
        prjBbddAbsolutePath = bbddFullPath;
        prjBbddBackUpPath = BackUpUtils.getRelativePath(bbddPath);
        prjBbddBackUpAbsolutePath = bbddPath;

        //crear directorio si no existe
        File backupFolder = new File(prjBbddBackUpPath);
        if (!backupFolder.exists()) {
            backupFolder.mkdirs();
        }
    }

    /**
     * Makes at most one full backup per day. If today's zip already exists, it returns true
     * without copying. Steps: rsync into a dated directory, zip it, then delete the directory. The
     * directory is deleted only after zipping succeeds.
     */
    public boolean doInitBackupAction() {

        //Si existe un fichero con la fecha de hoy, no repetimos la operacion
        if (new File(prjBbddBackUpPath + BackUpUtils.formatDate() + ".zip").exists()) {
            logger.debug("[doInitBackupAction]:: ya existe la copia para el dia " + BackUpUtils.formatDate());
            return true;
        }
        // -W copies whole files without delta transfer. The trailing "/" on the source copies its
        // contents rather than the folder itself.
        final String[] params = {rsynFolder + "/rsync.exe", "-a", "-v", "-z", "-W", prjBbddPath + "/", prjBbddBackUpPath + BackUpUtils.formatDate() + "/"};
        logger.debug("[doInitBackupAction]:: llamada a rsync" + Arrays.toString(params));
        //Lanzar Rsync
        try {
            execProcess(params);
            logger.debug("[doInitBackupAction]:: copia realizada OK");
            ZipUtility.zipDirectory(new File(prjBbddBackUpPath + BackUpUtils.formatDate()), new File(prjBbddBackUpPath + BackUpUtils.formatDate() + ".zip"));
            logger.debug("[doInitBackupAction]:: copia comprimida OK");
            BackUpUtils.borraDir(new File(prjBbddBackUpPath + BackUpUtils.formatDate()));
            logger.debug("[doInitBackupAction]:: directorio temporal eliminado OK");
        } catch (Exception e) {
            logger.debug("[doInitBackupAction]:: error durante el proceso de copia: " + e.getMessage());
            return false;
        }
        logger.debug("[doInitBackupAction]:: retorna OK");
        return true;
    }

    /**
     * Same as doInitBackupAction, except that a second call on the same day makes a partial backup
     * instead of returning early.
     */
    public boolean doCompletBackupAction() {

        //Si existe un fichero con la fecha de hoy, no repetimos la operacion
        if (new File(prjBbddBackUpPath + BackUpUtils.formatDate() + ".zip").exists()) {
            logger.debug("[doCompletBackupAction]:: ya existe la copia para el dia " + BackUpUtils.formatDate() + ", realizamos una copia parcial");
            return doPartialBackupAction();
        }

        //No existe una copia completa para la fecha de hoy

        final String[] params = {rsynFolder + "/rsync.exe", "-a", "-v", "-z", "-W", prjBbddPath + "/", prjBbddBackUpPath + BackUpUtils.formatDate() + "/"};
        logger.debug("[doCompletBackupAction]:: llamada a rsync" + Arrays.toString(params));
        try {
            execProcess(params);
            logger.debug("[doCompletBackupAction]:: copia realizada OK");
            ZipUtility.zipDirectory(new File(prjBbddBackUpPath + BackUpUtils.formatDate()), new File(prjBbddBackUpPath + BackUpUtils.formatDate() + ".zip"));
            logger.debug("[doCompletBackupAction]:: copia comprimida OK");
            BackUpUtils.borraDir(new File(prjBbddBackUpPath + BackUpUtils.formatDate()));
            logger.debug("[doCompletBackupAction]:: directorio temporal eliminado OK");
        } catch (Exception e) {
            logger.debug("[doCompletBackupAction]:: error durante el proceso de copia: " + e.getMessage());
            return false;
        }
        logger.debug("[doCompletBackupAction]:: retorna OK");
        return true;
    }

    /**
     * Partial backup: only files changed since the last backup, zipped under the name from
     * formatLongDate.
     */
    public boolean doPartialBackupAction() {

        //Realizamos copia partial: 
        //   - las copias partial tienen de nombre  fechaAnterior__fechaActual.zip
        String partialBackupFileName = prjBbddBackUpPath + BackUpUtils.formatLongDate();
        logger.debug("[doPartialBackupAction]:: directorio de la copia: " + partialBackupFileName);
        //Datos para la comparacion en rsync <--compare-dest auxDirName
        String pathBaseBBDD = BackUpUtils.getLastBackupCopyPath(prjBbddBackUpPath);
        logger.debug("[doPartialBackupAction]:: copia de la bbdd con la que realizar la comparación: " + pathBaseBBDD);

        //Comprobar si hay backup
        if ("".equals(pathBaseBBDD)) {
            logger.debug("[doPartialBackupAction]:: no hay copias anteriores, realizamos una copia completa");
            doInitBackupAction();
            return true;
        }
        //Preparamos el arbol donde vamos a realizar la comparación de directorios
        File unzipRecoverFile = new File(prjBbddBackUpPath + BackUpUtils.formatDate() + "_tmp");
        String unzipRecoverFilePath = BackUpUtils.formatPath(unzipRecoverFile.getPath()) + "/";
        logger.debug("[doPartialBackupAction]:: directorio de la copia descomprimida: " + unzipRecoverFilePath);
        try {
            // pathBaseBBDD comes without the ".zip" suffix, which is added here.
            ZipUtility.unzip(new File(pathBaseBBDD + ".zip"), unzipRecoverFile);
            logger.debug("[doPartialBackupAction]:: descompresión correcta");
        } catch (Exception e) {
            e.printStackTrace();
            logger.debug("[doPartialBackupAction]:: no se ha podido descomprimir el fichero " + pathBaseBBDD + ".zip" + e.getMessage());
            return false;
        }

        // With --compare-dest, rsync copies only files that differ from the unzipped base. -c
        // compares by checksum rather than size and time, and -m drops directories left empty, so
        // the partial tree holds only changed files.
        String[] params = {rsynFolder + "/rsync.exe", "-a", "-v", "-c", "-z", "-m", "--no-W", "-i", "--compare-dest=" + unzipRecoverFilePath, prjBbddPath + "/", partialBackupFileName + "/"};
        logger.debug("[doPartialBackupAction]:: llamada a rsync" + Arrays.toString(params));
        try {
            execProcess(params);
            logger.debug("[doPartialBackupAction]:: copia realizada OK");
            ZipUtility.zipDirectory(new File(partialBackupFileName), new File(partialBackupFileName + ".zip"));
            ultimaParcial = new File(partialBackupFileName + ".zip");
            logger.debug("[doPartialBackupAction]:: copia comprimida OK");
        } catch (Exception e) {
            logger.debug("[doPartialBackupAction]:: error durante el proceso de copia: " + e.getMessage());
            return false;
        } finally {
            BackUpUtils.borraDir(new File(partialBackupFileName));
            logger.debug("[doPartialBackupAction]:: directorio de la copia final eliminado OK");
            BackUpUtils.borraDir(unzipRecoverFile);
            logger.debug("[doPartialBackupAction]:: directorio temporal eliminado OK");
        }
        logger.debug("[doPartialBackupAction]:: retorna OK");
        return true;
    }

    /**
     * Restaura la copia seleccionada. Antes copia el estado actual (completa, o parcial si ya hay completa de hoy); si falla la restauración,
     * se recupera ese estado y se avisa al usuario.
     *
     * @param recoverFile zip con el contenido de la base de datos
     * @return true
     * @throws Exception
     */
    public boolean doRecoverBackupAction(File recoverFile) throws Exception {
        logger.debug("[doRecoverBackupAction]:: entrada: " + recoverFile.getName());

        //Realizamos una copia del estado actual antes de restaurar
        logger.debug("[doRecoverBackupAction]:: realizamos una copia completa del estado actual de la BBDD por si hay problemas durante la restauración");
        // Copies the current state before anything is touched: today's full zip or, when that
        // already exists, a partial with what changed since. The rollbacks below restore that
        // copy, and it is taken even when the file name is then rejected.
        ultimaParcial = null;
        doCompletBackupAction();
        final File previa = ultimaParcial;
        logger.debug("[doRecoverBackupAction]:: copia completa OK");

        String recoverFilePath = recoverFile.getAbsolutePath();
        logger.debug("[doRecoverBackupAction]:: copia a recuperar: " + recoverFilePath);

        //A partir de ahora vamos a recuperar el estado una copia de la base de datos
        //Pueden ser copias completas o parciales
        if (!recoverFile.getName().endsWith(".zip")) {
            logger.debug("[doRecoverBackupAction]:: fichero incorrecto: " + recoverFilePath);
            throw new Exception("Formato de fichero incorrecto");
        }

        //Buscar si es copia Completa o Parcial
        String recoveryFileName = recoverFile.getName();
        // A partial holds only changed files. The full copy named by the text before "__" is
        // restored first, and the partial is then laid over it at the restore below, so this order
        // must be kept.
        if (recoveryFileName.indexOf("__") > -1) {
            //Copia Partial
            logger.debug("[doRecoverBackupAction]:: el fichero seleccionado es una copia partial, restauraremos desde la copia completa anterior en el tiempo hasta la selección del usuario");

            String pathBaseBBDD = BackUpUtils.getCompleteBackupCopyPath(prjBbddBackUpPath, recoveryFileName.substring(0, recoveryFileName.indexOf("__")));
            logger.debug("[doRecoverBackupAction]:: copia completa: " + pathBaseBBDD);
            try {
                //Restauramos la copia completa
                recover(new File(pathBaseBBDD));
            } catch (Exception e) {
                logger.debug("[doRecoverBackupAction]:: error durante la restauración de la copia seleccionada: " + e.getMessage());
                logger.debug("[doRecoverBackupAction]:: recuperamos la copia del estado previo a la restauración");
                recover(new File(prjBbddBackUpPath + BackUpUtils.formatDate() + ".zip"));
                if (previa != null) recover(previa);
                logger.debug("[doRecoverBackupAction]:: recuperación de la copia OK");
                NotifyDescriptor.Message question = new NotifyDescriptor.Message("No se ha podido recuperar la base de datos seleccionada");
                DialogDisplayer.getDefault().notify(question);
                // Returns true even after rolling back. The failure reaches the user only through
                // the dialog, not through the return value.
                return true;
            }
        }

        //Restauramos la copia seleccionada por el usuario
        try {
            recover(recoverFile);
        } catch (Exception e) {
            logger.debug("[doRecoverBackupAction]:: error durante la restauración de la copia seleccionada: " + e.getMessage());
            logger.debug("[doRecoverBackupAction]:: recuperamos la copia del estado previo a la restauración");
            recover(new File(prjBbddBackUpPath + BackUpUtils.formatDate() + ".zip"));
            if (previa != null) recover(previa);
            logger.debug("[doRecoverBackupAction]:: recuperación de la copia OK");
            NotifyDescriptor.Message question = new NotifyDescriptor.Message("No se ha podido recuperar la base de datos seleccionada");
            DialogDisplayer.getDefault().notify(question);
            return true;
        }

        logger.debug("[doRecoverBackupAction]:: retorna OK");
        return true;
    }

    /**
     * Copies an already unpacked directory over the live database path. Failures are rethrown with
     * that path in the message.
     */
    public void doRecoverBackupAction(final String filePath) throws Exception {
        try {
            BackUpUtils.copyDirectory(new File(filePath), new File(prjBbddAbsolutePath));
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception("No se ha podido restaurar la base de datos desde " + filePath);
        }
    }

    /**
     * Freezes the Derby database so its files stay consistent while they are copied, then
     * unfreezes it. methodName must name a public no-argument method of this class that returns
     * boolean, because the result is unboxed as Boolean. Any exception gives false.
     */
    public boolean executeBackupMethod(String methodName) {
        Object ret = true;
        Connection c = null;
        try {
            Statement s = BackUpUtils.getConnection(connectionString).createStatement();
            c = s.getConnection();
            //congelar la BBDD
            s.executeUpdate("CALL SYSCS_UTIL.SYSCS_FREEZE_DATABASE()");
            try {
                //llamar al metodo que corresponda
                Method m = this.getClass().getMethod(methodName);
                ret = m.invoke(this);
            } finally {
                //descongelar la BBDD
                s.executeUpdate("CALL SYSCS_UTIL.SYSCS_UNFREEZE_DATABASE()");
            }
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return (Boolean) ret;
    }

    /**
     *
     * @param recoverZipFile zip to recover
     * @throws Exception
     */
    private void recover(File recoverZipFile) throws Exception {
        // The "_back" suffix keeps this work directory apart from the "_tmp" comparison tree and
        // from today's dated copy directory.
        File unzipRecoverFile = new File(prjBbddBackUpPath + BackUpUtils.formatDate() + "_back");
        String unzipRecoverFilePath = BackUpUtils.formatPath(unzipRecoverFile.getPath()) + "/";
        logger.debug("[recover]:: entrada:: recoverFilePath:" + unzipRecoverFilePath);
        try {
            ZipUtility.unzip(recoverZipFile, unzipRecoverFile);
            logger.debug("[recover]:: entrada:: fichero descomprimido OK");
        } catch (Exception e) {
            // Any unzip failure is reported as a corrupt zip, and nothing has been copied to the
            // database yet.
            throw new Exception("fichero zip corrupto: " + e);
        }

        try {
            //Estamos listos para recuperar la copia
            logger.debug("[recover]:: restaurando la copia de seguridad ....");
            BackUpUtils.copyDirectory(unzipRecoverFile, new File(prjBbddAbsolutePath));
            logger.debug("[recover]:: restauración de la copia OK");
        } catch (Exception e) {
            throw new Exception("error recuperando la copia: " + e);
        } finally {
            // Errors while deleting the work directory are only logged, so an exception from the
            // restore is not replaced.
            try {
                logger.debug("[recover]:: borramos el directorio tmp");
                BackUpUtils.borraDir(unzipRecoverFile);
                logger.debug("[recover]:: borrado del directorio tmp OK");
            } catch (Exception e) {
                logger.debug("[recover]:: borrado del directorio tmp ERROR");
            }
        }
    }

    /**
     * Reads rsync's standard output to the end before waitFor, so a full output pipe cannot stall
     * the process. A nonzero exit code becomes an exception.
     */
    private void execProcess(final String[] params) throws Exception {
        logger.debug("[execProcess]:: entrada: " + Arrays.toString(params));
        String resultLine = null;
        ProcessBuilder pb = new ProcessBuilder(params);
        Process p = pb.start();
        PrintWriter out = new PrintWriter(new OutputStreamWriter(p.getOutputStream()));

        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (resultLine = in.readLine(); (resultLine != null); resultLine = in.readLine()) {
            logger.debug(resultLine);
        }

        int val = p.waitFor();
        if (val != 0) {
            throw new Exception("Rsync return code=" + val);
        }
        p.destroy();
        logger.debug("[execProcess]:: retorna");
    }

    /**
     * Permite consolidar los backup según su tipo: completa/parcial.
     *
     * El tratamiento se realiza cuando hay copias parciales. Hay que llegar a dejar el estado de las copias completa/parcial ordenados.
     *
     * @return true/false
     */
    public boolean consolidaBackupFiles() {
        logger.debug("[consolidaBackupFiles]:: entrada");

        boolean hasPartialBackupFile = false;

        File file = new File(prjBbddBackUpPath);
        File[] files = file.listFiles();
        logger.debug("[consolidaBackupFiles]:: número de ficheros a analizar: " + files.length);

        //backups (.zip con '-' en el nombre) ordenados por nombre
        TreeMap tmFiles = new TreeMap();
        for (int i = 0; i < files.length; i++) {
            File tmp = files[i];
            String nombre = tmp.getName();
            if ((nombre.indexOf("-") > -1) && (nombre.indexOf(".zip") > -1)) {
                if (nombre.indexOf("__") > -1) {
                    hasPartialBackupFile = true;
                }
                tmFiles.put(nombre, tmp);
            }
        }

        //si no hay tamaño o es 0 salimos 
        if ((tmFiles.isEmpty() || tmFiles.size() == 0)) {
            logger.debug("[consolidaBackupFiles]:: no hay copias válidas en el directorio. Salimos sin hacer nada");
            return true;
        }

        Iterator itBackupFiles = tmFiles.keySet().iterator();
        //backup más antiguo
        File oldestCompletBackup = (File) tmFiles.get((String) itBackupFiles.next());
        logger.debug("[consolidaBackupFiles]:: backup mas antiguo: " + oldestCompletBackup.getName());

        //segundo backup más antiguo
        if (!itBackupFiles.hasNext()) {
            logger.debug("[consolidaBackupFiles]:: solo hay una copia. Salimos sin hacer nada");
            return true;
        }
        File secondOldestFile = (File) tmFiles.get((String) itBackupFiles.next());
        String secondOldestFileName = secondOldestFile.getName();
        logger.debug("[consolidaBackupFiles]:: segundo backup mas antiguo: " + secondOldestFileName);

        //Averigüamos si el segundo más antiguo (tras el completo) es parcial
        if (secondOldestFileName.indexOf("__") != -1) {
            hasPartialBackupFile = true;
        } else {
            hasPartialBackupFile = false;
        }
        logger.debug("[consolidaBackupFiles]:: hay backups parciales? " + hasPartialBackupFile);

        // The copy after the oldest is a full one, so only the oldest full zip is dropped.
        if (!hasPartialBackupFile) {
            //CASO 1: la más antigua YA es completa: Hay que borrar la copia anterior.
            logger.debug("[consolidaBackupFiles]:: eliminamos la copia completa más antigua");
            oldestCompletBackup.delete();
            logger.debug("[consolidaBackupFiles]:: retorna OK");
            return true;
        }

        //CASO 2: Hay parciales
        File tmpPartialFile = null;
        File fAux = null;
        // Number of sorted entries deleted later, counted from the oldest: the oldest full copy
        // and the second entry, plus one for each further consecutive partial. For full, p1, p2,
        // p3, full2 the loop counts p2 and p3, giving 4, and p3 becomes the partial to apply.
        int puntoBorrado = 2;
        while (itBackupFiles.hasNext()) {
            fAux = (File) tmFiles.get((String) itBackupFiles.next());
            String fNombre = fAux.getName();
            if (fNombre.indexOf("__") > -1) {
                puntoBorrado++;
                tmpPartialFile = fAux;
            } else {
                break;
            }
        }

        // When no partial follows the second entry, the second entry itself is the partial to
        // apply.
        if (tmpPartialFile != null) {
            //Caso: se han tratado copias parciales, por tanto es posible que tmpPartialFile contenga el valor más cercano al nombre del completo actual
            logger.debug("[consolidaBackupFiles]:: backup parcial a recuperar " + tmpPartialFile.getName());
        } else {
            tmpPartialFile = secondOldestFile;
            logger.debug("[consolidaBackupFiles]:: backup parcial a recuperar " + tmpPartialFile.getName());
        }

        //paso1. Generar el directorio temporal necesario para recuperar
        String tmpDirName = tmpPartialFile.getName().substring(0, tmpPartialFile.getName().indexOf("__"));
        logger.debug("[consolidaBackupFiles]:: directorio de trabajo temporal: " + tmpDirName);
        File tmpFile = new File(prjBbddBackUpPath + "/" + tmpDirName);
        //paso2. Copiar el backup completo a copiacompleta.zip y descomprimirlo en el directorio temporal
        File fCompleto = new File("copiacompleta.zip");
        try {
            BackUpUtils.copy(oldestCompletBackup, fCompleto);
            ZipUtility.unzip(fCompleto, tmpFile);
            logger.debug("[consolidaBackupFiles]:: descompresión correcta");
        } catch (Exception e) {
            logger.debug("[consolidaBackupFiles]:: no se ha podido descomprimir el fichero " + oldestCompletBackup.getName() + ".zip" + e.getMessage());
            //borrado
            BackUpUtils.borraDir(tmpFile);
            BackUpUtils.borraDir(fCompleto);
            return false;
        }
        //paso3. Eliminar la copia comprimida del completo para liberar espacio
        BackUpUtils.borraDir(fCompleto);
        //paso4. Descomprimir el último backup parcial
        File fUnzipPartial = new File(tmpPartialFile.getPath() + "_back");
        File fParcial = new File("copiaParcial.zip");
        try {
            BackUpUtils.copyFile(tmpPartialFile, fParcial);
            ZipUtility.unzip(fParcial, fUnzipPartial);
            logger.debug("[consolidaBackupFiles]:: descompresión de la copia parcial correcta");
            // The partial is copied over the unzipped full copy so its changed files replace the
            // older ones. The full copy must be unzipped first.
            BackUpUtils.copyDirectory(fUnzipPartial, tmpFile);
            logger.debug("[consolidaBackupFiles]:: consolidación de la copia parcial OK");
        } catch (Exception e) {
            logger.debug("[consolidaBackupFiles]:: no se ha podido descomprimir el fichero " + tmpPartialFile.getName() + ".zip" + e.getMessage());
            BackUpUtils.borraDir(fUnzipPartial);
            BackUpUtils.borraDir(tmpFile);
            BackUpUtils.borraDir(fParcial);
            return false;
        }
        //paso 4. Eliminamos la copia de trabajo del parcial
        BackUpUtils.borraDir(fParcial);

        //paso 5. Borramos todas los ficheros de backup desde el completo hasta el parcial recuperado
        tmpPartialFile = null;
        logger.debug("[consolidaBackupFiles]:: eliminamos todas los ficheros de backup desde la copia completa hasta la parcial recuperada");
        Iterator itDeleteBackupFiles = tmFiles.keySet().iterator();
        String deleteBackupFileName;
        // Deletes the first puntoBorrado names in sorted order, both through the absolute backup
        // path and through the listed File.
        for (int i = 0; i < puntoBorrado; i++) {
            deleteBackupFileName = (String) (itDeleteBackupFiles.next());
            logger.debug("[consolidaBackupFiles]:: borrando backup " + deleteBackupFileName);
            new File(prjBbddBackUpAbsolutePath + deleteBackupFileName).delete();
            ((File) (tmFiles.get(deleteBackupFileName))).delete();
            logger.debug("[consolidaBackupFiles]:: backup borrado OK");
        }

        //paso 6. Volver a comprimir el directorio tmpFile en [prjBbddBackUpPath + tmpDirName]
        try {
            ZipUtility.zipDirectory(tmpFile, new File(prjBbddBackUpPath + tmpDirName + ".zip"));
            logger.debug("[consolidaBackupFiles]:: creado zip consolidado " + prjBbddBackUpPath + tmpDirName + ".zip");
            BackUpUtils.borraDir(tmpFile);
        } catch (Exception e) {
            e.printStackTrace();
            logger.debug("[consolidaBackupFiles]:: no se ha podido crear el zip " + prjBbddBackUpPath + tmpDirName + ".zip: " + e.getMessage());
            return false;
        } finally {
            BackUpUtils.borraDir(fUnzipPartial);
        }

        logger.debug("[consolidaBackupFiles]:: retorna");
        return true;
    }

}
