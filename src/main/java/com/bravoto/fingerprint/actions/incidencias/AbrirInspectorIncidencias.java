/*
 * Opens the incidence inspector window. Each time the action fires, it fetches the administrator
 * and the project from the central lookup. If no project is registered, it shows the "noProject"
 * message and stops. Without incidence permission, nothing happens.
 */
package com.bravoto.fingerprint.actions.incidencias;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.persistence.admin.Administrador;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.windows.WindowManager;

public final class AbrirInspectorIncidencias implements ActionListener {

    private Administrador adm;
    private FingerReaderProject proj;

    public AbrirInspectorIncidencias() {
        super();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        adm = CentralLookup.getDefault().lookup(Administrador.class);
        proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        if (proj == null) {
            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("noProject"));
            DialogDisplayer.getDefault().notify(msg);
            return;
        }

        if (adm.getPermisoIncidencias()) {
            // The window is found by its id, "IncidenciasTopComponent", and cast to the concrete
            // class so that open() can be called on it.
            IncidenciasTopComponent iTC = (IncidenciasTopComponent) WindowManager.getDefault().findTopComponent("IncidenciasTopComponent");
            iTC.open();
        }

    }

}
