/*
 * Opens the database backup configuration dialog for the current project, or shows a notice when
 * CentralLookup holds no project. A window listener sets dialogoCerrado when the user closes the
 * dialog, and the flag is reset before each opening so that an earlier close does not carry over.
 * The action's name comes from com/bravoto/finger/Bundle, while the notice text comes from this
 * package's bundle.
 */
package com.bravoto.fingerprint.actions;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.fingerprint.backupbbdd.config.ConfigBackupBBDD;
import com.bravoto.fingerprint.negocio.services.CentralLookup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;

public final class ConfigBackupBBDDAction extends CallableSystemAction implements ActionListener {

    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/fingerprint/actions/Bundle");
    private boolean dialogoCerrado = false;

    @Override
    public void actionPerformed(ActionEvent e) {

        FingerReaderProject proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        if (proj == null) {
            // Creación de un cuadro de diálogo de notificación
            NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("noProjectsOpened"));
            DialogDisplayer.getDefault().notify(question);
            return;
        }

        ConfigBackupBBDD confBackup = new ConfigBackupBBDD(null, true);

        dialogoCerrado = false;
        // Marcamos el diálogo como cerrado al cerrar la ventana
        confBackup.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent e) {
                dialogoCerrado = true;
            }
        });

        confBackup.setVisible(true);
    }

    @Override
    public void performAction() {
    }

    @Override
    public String getName() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
        return bundle.getString("CTL_ConfigBackupBBDDAction");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }
}
