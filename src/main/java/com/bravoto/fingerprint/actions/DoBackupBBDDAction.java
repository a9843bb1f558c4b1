/*
 * Runs a complete backup of the current project's database and reports the result in a message
 * dialog. With no project in CentralLookup, only the no-project notice is shown. The success and
 * failure texts come from com/bravoto/finger/Bundle.
 */
package com.bravoto.fingerprint.actions;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.fingerprint.negocio.services.CentralLookup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;

public final class DoBackupBBDDAction extends CallableSystemAction implements ActionListener {

    /**
     * The "no project" message comes from this package's bundle. The result messages and the
     * action name come from com/bravoto/finger/Bundle.
     */
    private final ResourceBundle bundlePrint = ResourceBundle.getBundle("com/bravoto/fingerprint/actions/Bundle");
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    private boolean dialogoCerrado = false;

    @Override
    public void actionPerformed(ActionEvent e) {

        FingerReaderProject proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        if (proj == null) {
            // Creación de un cuadro de diálogo de notificación
            NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundlePrint.getString("noProjectsOpened"));
            DialogDisplayer.getDefault().notify(question);
            return;
        }

        // The backup runs synchronously inside actionPerformed, so the result dialog appears only
        // after it returns.
        boolean realizado = proj.completBackupProjectBBDD();

        // A false result shows the errorBackingupBBDD message, and a true result shows
        // okBackingupBBDD.
        if (!realizado) {
            // Creación de un cuadro de diálogo de notificación
            NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("errorBackingupBBDD"));
            DialogDisplayer.getDefault().notify(question);
        } else {
            NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("okBackingupBBDD"));
            DialogDisplayer.getDefault().notify(question);
        }
    }

    @Override
    public void performAction() {
    }

    @Override
    public String getName() {
        ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
        return bundle.getString("CTL_DoBackupBBDDAction");
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }
}
