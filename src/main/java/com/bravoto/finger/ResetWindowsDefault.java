/*
 * Resets the window layout: after a confirmation dialog, it recursively deletes the Windows2Local
 * folder in the NetBeans user directory, then creates a var/restart marker and exits so the
 * application starts again with its default windows.
 */
package com.bravoto.finger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import org.openide.DialogDisplayer;
import org.openide.LifecycleManager;
import org.openide.NotifyDescriptor;
import org.openide.util.Exceptions;

public final class ResetWindowsDefault implements ActionListener {

    /**
     * Borra un directorio y todo su cotenido
     *
     * @param path
     * @return
     */
    public static boolean deleteDirectory(File path) {
        // Files are removed and subdirectories recursed into before the directory itself, because
        // delete() only removes empty directories. The result reflects only the final delete of
        // path, so a leftover child or a missing path gives false.
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    @Override
    public void actionPerformed(ActionEvent e) {

        // Mensaje de aviso
        NotifyDescriptor d = new NotifyDescriptor.Confirmation(
                ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("desearestaurarventanasasuposicionpordefecto"),
                ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("restaurarventanastitle"),
                NotifyDescriptor.YES_NO_OPTION);
        if (DialogDisplayer.getDefault().notify(d) == NotifyDescriptor.YES_OPTION) {

            //vamos a eliminar las ventanas configuradas2 y reiniciar la aplicación
            //borramos el directorio de ventanas del usuario para quue NB lea las configuraciones defecto por defecto
            try {
                File targetUserdir = new File(System.getProperty("netbeans.user"), "config/Windows2Local");
                // Any exception is swallowed, so the restart below still happens even if deletion
                // fails.
                deleteDirectory(targetUserdir);
            } catch (Exception e1) {

            }

            //reiniciamos la aplicación
            restartNetBeansIDE();
        }
    }

    private static void restartNetBeansIDE() {

        File targetUserdir = new File(System.getProperty("netbeans.user"));
        File restartFile = new File(targetUserdir, "var/restart");

        // The marker is created only if absent; a creation error is printed and the exit still
        // proceeds.
        if (!restartFile.exists()) {
            try {
                restartFile.createNewFile();
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            }
        }

        LifecycleManager.getDefault().exit();
    }
}
