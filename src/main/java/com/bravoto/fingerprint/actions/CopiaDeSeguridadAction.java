/*
 * Zips the open project's database directory into an archive whose path the user picks in a save
 * dialog. A wait cursor is shown on the main window and on the project tab during the process.
 * actionPerformed checks for a project and calls zipFiles, which opens the output stream and hands
 * it to the recursive zipDir. Errors in zipDir are rethrown as RuntimeException, and zipFiles
 * catches them and shows them in an error dialog. The cursors and the status text are reset
 * whether the user confirms or cancels.
 */
package com.bravoto.fingerprint.actions;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.fingerprint.negocio.services.CentralLookup;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ResourceBundle;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JComponent;
import javax.swing.JFileChooser;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.WindowManager;

public final class CopiaDeSeguridadAction extends CallableSystemAction implements ActionListener {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/fingerprint/actions/Bundle");

    @Override
    public void actionPerformed(ActionEvent e) {

        FingerReaderProject proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        if (proj == null) {
            // Creación de un cuadro de diálogo de notificación
            NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("noProjectsOpened"));
            DialogDisplayer.getDefault().notify(question);
            return;
        }

        java.awt.Frame mainWindow = WindowManager.getDefault().getMainWindow();
        Cursor cursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
        // The project tab is looked up by its window id and cast to JComponent so that its cursor
        // can be set.
        JComponent component1 = (JComponent) WindowManager.getDefault().findTopComponent("projectTabLogical_tc");
        mainWindow.setCursor(cursor);
        component1.setCursor(cursor);

        String d = bundle.getString("projectBackupProcess");
        StatusDisplayer.getDefault().setStatusText(d, 1000);
        JFileChooser fileChooser = new JFileChooser();
        int returnVal = fileChooser.showSaveDialog(null);
        // On cancel nothing is written, but the cursor reset below still runs.
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = fileChooser.getSelectedFile();
            String filePath = proj.getDatabasePath();
            String name = proj.getName();
            zipFiles(filePath, name, file.getPath());
        }
        mainWindow.setCursor(null);
        component1.setCursor(null);
        d = bundle.getString("endProjectBackupProcess");
        StatusDisplayer.getDefault().setStatusText(d, 1000);
    }

    private void zipFiles(String input, String name, String output) {

        ZipOutputStream zos;
        try {
            // ".zip" is always appended, so choosing "copia" writes "copia.zip" and choosing
            // "copia.zip" writes "copia.zip.zip".
            zos = new ZipOutputStream(new FileOutputStream(output + ".zip"));
            zipDir(input, zos, name);
            zos.close();

        } catch (Exception ex) {
            DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(ex.toString(), NotifyDescriptor.ERROR_MESSAGE));
        }
    }

    /**
     * Walks dir2zip depth first and writes every file into the shared stream. Subdirectories get
     * no entry of their own, so an empty directory does not appear in the archive.
     */
    public void zipDir(String dir2zip, ZipOutputStream zos, String replace) {

        try {
            File zipDir = new File(dir2zip);
            // get a listing of the directory content
            String[] dirList = zipDir.list();
            byte[] readBuffer = new byte[2156];
            int bytesIn = 0;
            // loop through dirList, and zip the files
            for (int i = 0; i < dirList.length; i++) {
                File f = new File(zipDir, dirList[i]);
                if (f.isDirectory()) {
                    String filePath = f.getPath();
                    zipDir(filePath, zos, replace);
                } else {

                    FileInputStream fis = new FileInputStream(f);
                    ZipEntry anEntry = null;
                    // The entry name is the file's full absolute path, so the archive keeps the
                    // whole directory chain.
                    anEntry = new ZipEntry(f.getAbsolutePath());

                    zos.putNextEntry(anEntry);
                    // Copies the file in chunks of at most readBuffer.length bytes until read
                    // returns -1 at end of file.
                    while ((bytesIn = fis.read(readBuffer)) != -1) {
                        zos.write(readBuffer, 0, bytesIn);
                    }
                    fis.close();
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void performAction() {
    }

    @Override
    public String getName() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
        return bundle.getString("CTL_CopiaDeSeguridadAction");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }
}
