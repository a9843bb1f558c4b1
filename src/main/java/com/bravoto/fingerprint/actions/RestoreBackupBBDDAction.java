/*
 * Restores the open project's database from a user-chosen .zip backup, then restarts the
 * application. actionPerformed drives the whole flow: it reads the project from the central
 * lookup, asks for confirmation and opens a file chooser. It then checks the file name with
 * checkZipFileName and the contents with checkContenidoBackupBBDDZipFile, which unzips into a
 * scratch folder that checkFileType walks recursively. After that it shuts down the database,
 * restores it and exits with a restart. The proj field is set by actionPerformed and read by the
 * content check, so the check only works after that assignment.
 */
package com.bravoto.fingerprint.actions;

import com.bravoto.bbddbackup.utils.BackUpUtils;
import com.bravoto.bbddbackup.utils.ZipUtility;
import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.negocio.services.IncidenciaService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.NidsUsuarioService;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.negocio.services.TipoincidenciaService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.windows.grupos.GruposTopComponent;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.LifecycleManager;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbPreferences;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.WindowManager;

/**
 * Acción que restaura la base de datos a partir de un backup .zip
 */
public final class RestoreBackupBBDDAction extends CallableSystemAction implements ActionListener {

    /**
     * Short pattern. SimpleDateFormat.parse(String) reads from the start and ignores trailing
     * text, so a long-format name also passes at this pattern.
     */
    private final SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Long pattern with a double underscore between date and time; it is tried only when the short
     * pattern fails.
     */
    private final SimpleDateFormat sdl = new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss");
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    private final ResourceBundle bundlePrint = ResourceBundle.getBundle("com/bravoto/fingerprint/actions/Bundle");
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    /**
     * Set on every actionPerformed call and used later by checkContenidoBackupBBDDZipFile to build
     * the scratch folder path.
     */
    private FingerReaderProject proj;

    @Override
    public void actionPerformed(ActionEvent e) {
        // A null result means no project is open, so the user is told and nothing else happens.
        proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        if (proj == null) {
            NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundlePrint.getString("noProjectsOpened"));
            DialogDisplayer.getDefault().notify(question);
            return;
        }

        NotifyDescriptor.Confirmation confirm = new NotifyDescriptor.Confirmation(bundle.getString("restoreBackupWarning"), bundle.getString("CTL_RestoreBackupBBDDAction"), NotifyDescriptor.YES_NO_OPTION, NotifyDescriptor.WARNING_MESSAGE);
        // Only an explicit No returns here; every other result goes on to the file chooser.
        if (DialogDisplayer.getDefault().notify(confirm) == NotifyDescriptor.NO_OPTION) {
            return;
        }

        JFileChooser fileChooser = new JFileChooser();

        fileChooser.setFileFilter(new FileNameExtensionFilter("ZIP File (.zip)", "zip"));

        fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);

        // Backups are expected under a BackUpBBDD folder inside the project database path.
        String bbddPath = proj.getDatabasePath() + "/BackUpBBDD/";
        // The path always contains "/" because of the appended suffix, so getRelativePath cuts it
        // at the first forward slash; for "db/proj" the result is "/proj/BackUpBBDD/".
        String relativePath = getRelativePath(bbddPath);
        fileChooser.setCurrentDirectory(new File(relativePath));

        // Cancelling the chooser skips everything below, leaving the database untouched and the
        // application running.
        if (fileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {

            File recoverFile = fileChooser.getSelectedFile();
            String recoverFilePath = recoverFile.getAbsolutePath();

            logger.debug("[doRecoverBackupAction]:: copia a recuperar: " + recoverFilePath);

            // Comprueba la validez del backup
            try {
                // A false result means the name does not end in ".zip", while a thrown exception
                // means the stem is not a date, so each case shows its own message.
                if (!checkZipFileName(recoverFile.getName())) {
                    logger.debug("[doRecoverBackupAction]:: fichero incorrecto: " + recoverFilePath + ". No es un fichero .zip");
                    NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("ficheroIncorrecto"), NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(question);
                    return;
                }
            } catch (Exception ex) {
                logger.debug("[doRecoverBackupAction]:: fichero incorrecto: " + recoverFilePath + ". El nombre del fichero no cumple el formato de fechas aceptado");
                NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("nombreficherozipinvalido"), NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(question);
                return;
            }

            // The contents are checked before the database is shut down, so a bad archive never
            // affects the running project.
            if (!checkContenidoBackupBBDDZipFile(recoverFile)) {
                logger.debug("[doRecoverBackupAction]:: fichero incorrecto: " + recoverFilePath);
                NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("contenidozipIncorrecto"), NotifyDescriptor.ERROR_MESSAGE);
                DialogDisplayer.getDefault().notify(question);
                return;
            }

            // Wait cursors are set on the project tab, the main window and three tool windows, and
            // the same five are reset to null once the restore ends.
            WindowManager.getDefault().findTopComponent("projectTabLogical_tc").setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            WindowManager.getDefault().getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            UsuariosTopComponent.getDefault().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            RedLectoresTopComponent.getDefault().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            GruposTopComponent.getDefault().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            try {
                // A shutdown failure is only logged, and the restore is still attempted.
                proj.shutdownDatabase();
            } catch (Exception ex) {
                logger.warn("[doRecoverBackupAction]:: problemas desconectando la base de datos: " + ex.getMessage());
            }

            // A failed restore shows a message, but the flow still continues to the restart below.
            if (!proj.restoreBackupProjectBBDD(recoverFile)) {
                NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("errorRecuperandoBBDD"));
                DialogDisplayer.getDefault().notify(question);
            }

            // pausa tras la restauración
            try {
                // Fixed two-second pause on the calling thread; an interrupt just ends the pause
                // early.
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
            }

            WindowManager.getDefault().findTopComponent("projectTabLogical_tc").setCursor(null);
            WindowManager.getDefault().getMainWindow().setCursor(null);
            UsuariosTopComponent.getDefault().setCursor(null);
            RedLectoresTopComponent.getDefault().setCursor(null);
            GruposTopComponent.getDefault().setCursor(null);

            // Tras la restauración se reinicia la aplicación
            // Se pone a false el confirm
            NbPreferences.forModule(RestoreBackupBBDDAction.class).putBoolean("confirmRestart", false);
            // Se marca la aplicación para reiniciarse
            LifecycleManager.getDefault().markForRestart();
            // Se sale de netBeans
            LifecycleManager.getDefault().exit();
        }
    }

    /**
     * Empty; the action's work is done in actionPerformed.
     */
    @Override
    public void performAction() {
    }

    @Override
    public String getName() {
        // Loads the same bundle key used as the confirmation dialog title.
        return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("CTL_RestoreBackupBBDDAction");
    }

    @Override
    public HelpCtx getHelpCtx() {
        // No help context is provided.
        return null;
    }

    /**
     * Elimina los servicios del lookup central y vacía las ventanas
     */
    public static void vaciaWindows2() {
        // Each service is removed only if present, so calling this on a partly empty lookup is
        // harmless.
        LectorService old1 = CentralLookup.getDefault().lookup(LectorService.class);
        if (old1 != null) {
            CentralLookup.getDefault().remove(old1);
        }
        UsuarioService old2 = CentralLookup.getDefault().lookup(UsuarioService.class);
        if (old2 != null) {
            CentralLookup.getDefault().remove(old2);
        }
        GrupoService old3 = CentralLookup.getDefault().lookup(GrupoService.class);
        if (old3 != null) {
            CentralLookup.getDefault().remove(old3);
        }
        IncidenciaService old4 = CentralLookup.getDefault().lookup(IncidenciaService.class);
        if (old4 != null) {
            CentralLookup.getDefault().remove(old4);
        }
        SeccionService old5 = CentralLookup.getDefault().lookup(SeccionService.class);
        if (old5 != null) {
            CentralLookup.getDefault().remove(old5);
        }
        TipoincidenciaService old6 = CentralLookup.getDefault().lookup(TipoincidenciaService.class);
        if (old6 != null) {
            CentralLookup.getDefault().remove(old6);
        }
        // Removing the project means a later actionPerformed finds no project and stops at its
        // first check.
        FingerReaderProject old7 = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        if (old7 != null) {
            CentralLookup.getDefault().remove(old7);
        }
        NidsUsuarioService old8 = CentralLookup.getDefault().lookup(NidsUsuarioService.class);
        if (old8 != null) {
            CentralLookup.getDefault().remove(old8);
        }

        // Each window is emptied in its own try block, so one failure is printed and the remaining
        // windows are still emptied.
        try {
            GruposTopComponent.getDefault().vaciar();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            UsuariosTopComponent.getDefault().vaciar();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            RedLectoresTopComponent.getDefault().vaciar();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            IncidenciasTopComponent.getDefault().vaciar();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns the text from the first "/" onward if there is one, otherwise from the first "\\",
     * and otherwise the input unchanged; a null input falls to the catch and returns null.
     */
    private String getRelativePath(String f) {
        try {
            if (f.indexOf("/") > -1) {
                return f.substring(f.indexOf("/"), f.length());
            } else if (f.indexOf("\\") > -1) {
                return f.substring(f.indexOf("\\"), f.length());
            } else {
                return f;
            }
        } catch (Exception e) {
            logger.debug("[getRelativePath]:: " + e.getMessage());
            return f;
        }
    }

    /**
     * Comprueba la validez del nombre del fichero .zip
     */
    private boolean checkZipFileName(String fName) throws Exception {
        logger.debug("[checkZipFileName]:: entrada:" + fName);
        // The check is case-sensitive, so a name ending in ".ZIP" is rejected here.
        if (!fName.endsWith(".zip")) {
            logger.debug("[checkZipFileName]:: fichero no válido: no es un fichero .zip");
            return false;
        } else {
            // Cuts at the first ".zip", so a name such as "a.zip.zip" yields the stem "a".
            String noZipName = fName.substring(0, fName.indexOf(".zip"));
            logger.debug("[checkZipFileName]:: noZipName: " + noZipName);
            try {
                // Parsing is lenient by default, and text after the date is ignored, so any stem
                // starting with a yyyy-MM-dd date is accepted.
                sd.parse(noZipName);
                logger.debug("[checkZipFileName]:: fichero correcto: Formato de fecha corto");
                return true;
            } catch (Exception e) {
                logger.debug("[checkZipFileName]:: no cumple el formato de fecha corta, comprobamos formato largo");
                try {
                    sdl.parse(noZipName);
                    logger.debug("[checkZipFileName]:: fichero correcto: Formato de fecha largo");
                    return true;
                } catch (Exception ex) {
                    logger.debug("[checkZipFileName]:: el nombre del fichero no tiene el formato yyyy-MM-dd o yyyy-MM-dd_HH-mm-sses el esperado");
                    // A plain Exception without a message is thrown; actionPerformed catches it
                    // and reports an invalid name format.
                    throw new Exception();
                }
            }
        }
    }

    /**
     * Comprueba el contenido del .zip antes de restaurarlo
     */
    private boolean checkContenidoBackupBBDDZipFile(File recoverFile) {
        // Starts false, but every path assigns it before returning.
        boolean bOk = false;

        // Scratch folder inside the backup directory; it is deleted on both the failure and
        // success paths.
        File testFile = new File(proj.getDatabasePath() + "/BackUpBBDD/checkFile");

        try {
            // Any unzip failure deletes the partial scratch folder and rejects the archive.
            ZipUtility.unzip(recoverFile, testFile);
        } catch (Exception e) {
            logger.error("[checkContenidoBackupBBDDZipFile]:: problemas descomprimiendo el fichero para su testeo: " + e.getMessage());
            BackUpUtils.borraDir(testFile);
            return false;
        }

        // The result is kept so the scratch folder can be deleted before returning.
        bOk = checkFileType(testFile);
        BackUpUtils.borraDir(testFile);

        logger.debug("[checkContenidoBackupBBDDZipFile]::  retorna:" + bOk);
        return bOk;
    }

    /**
     * Comprueba los tipos de fichero contenidos en el .zip
     */
    private boolean checkFileType(File f) {
        // Suffixes accepted for files inside the backup; any other suffix anywhere in the tree
        // rejects it.
        String[] acceptedFileTypes = {".lck", ".properties", ".ctrl", ".dat", ".log"};
        ArrayList alAcceptedFileTypes = new ArrayList(Arrays.asList(acceptedFileTypes));

        File[] fileList = f.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, which also
        // covers an archive that produced no folder.
        if (fileList == null) {
            logger.error("[checkFileType]::  directorio inválido: " + f.getName());
            return false;
        }
        for (int i = 0; i < fileList.length; i++) {
            File tmpFile = fileList[i];
            String fileName = tmpFile.getName();
            // Recurses into subfolders, and the first invalid entry found at any depth stops the
            // whole walk with false.
            if (tmpFile.isDirectory()) {
                if (!checkFileType(tmpFile)) {
                    return false;
                }
            } else if (tmpFile.isFile()) {
                // Files with no dot at all are rejected.
                if (fileName.indexOf(".") < 0) {
                    logger.error("[checkFileType]::  fichero inválido: " + fileName);
                    return false;
                }
                // The suffix starts at the first dot, so "seg0.dat" gives ".dat" and passes, while
                // "log.1.dat" gives ".1.dat" and fails.
                String fileType = fileName.substring(fileName.indexOf("."), fileName.length());
                if (!alAcceptedFileTypes.contains(fileType)) {
                    logger.error("[checkFileType]::  fichero inválido: " + fileName);
                    return false;
                }
            }
        }
        logger.debug("[checkFileType]:: tipo de datos correcto");
        // Reached when no file failed, which includes an empty folder and entries that are neither
        // files nor folders.
        return true;
    }
}
