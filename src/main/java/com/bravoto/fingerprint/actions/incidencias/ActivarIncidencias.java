/*
 * Turns incidence recording on for the current project and pushes that state to the fingerprint
 * readers. After the open-project check, a version 1 project makes the action disable itself
 * through desactivarHastaCambioDeProyecto, a helper that DesactivarIncidencias also uses. With
 * permission, a background thread sets the project flag to 1, then refreshes the Incidencias
 * toolbar toggle, which reads that flag. It then starts one worker per section that has a
 * connection string. The administrator and project are read again from CentralLookup on every
 * call.
 */
package com.bravoto.fingerprint.actions.incidencias;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.fingerprint.auxiliar.protocolo.ProtocolFactory;
import com.bravoto.fingerprint.auxiliar.protocolo.Protocolo;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.workers.ProtocolWorkers;
import com.bravoto.fingerprint.workers.ProtocolWorkers.IncidenciasWorker;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;

public final class ActivarIncidencias extends CallableSystemAction implements ActionListener {

    private SeccionService srvSec = null;
    private Administrador adm;
    private FingerReaderProject proj;

    @Override
    public void actionPerformed(ActionEvent e) {
        adm = CentralLookup.getDefault().lookup(Administrador.class);
        proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        // The main project is checked through OpenProjects, while proj comes from CentralLookup.
        if (OpenProjects.getDefault().getMainProject() == null) {
            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("noProject"));
            DialogDisplayer.getDefault().notify(msg);
            return;
        }
        // Version 1 projects disable this action. It turns itself back on when the main project
        // changes.
        if (proj.getVersion() == 1) { //si proyecto es la 1 desactivamos funcionalidad
            desactivarHastaCambioDeProyecto(this);
            return;
        }
        // Re-enables the action when it is invoked on a project that is not version 1.
        setEnabled(true);

        if (adm.getPermisoIncidencias()) {
            // Sending to the readers runs off the caller's thread, because Incidencias.accion,
            // reached through iTC, blocks on each section's worker.
            Thread tt = new Thread() {
                @Override
                public void run() {
                    // The flag must be stored before iTC.actionPerformed runs, because that method
                    // reads getIncidencias() to set the toggle's selection and tooltip. With 1
                    // stored, the toggle shows as selected.
                    proj.setIncidencias(1);
                    Incidencias iTC = CentralLookup.getDefault().lookup(Incidencias.class);
                    // Incidencias.actionPerformed ignores its event argument, so null is accepted.
                    // It ends in accion(false), which sends the current state to every section and
                    // waits for each send.
                    iTC.actionPerformed(null);
                    //enviamos el comando a todos los lectores del proyecto
                    srvSec = CentralLookup.getDefault().lookup(SeccionService.class);
                    List<Seccion> lista = srvSec.findSeccionEntities();
                    List<IncidenciasWorker> listaWorkers = new ArrayList<IncidenciasWorker>();
                    for (Seccion seccion : lista) {
                        // Sections without a connection string have no reachable readers and are
                        // skipped.
                        if (seccion.getConectionString() != null) {
                            Protocolo prt = ProtocolFactory.getProtocoloSegunVersion(seccion.getConectionString(), 2);
                            //creamos un worker para cada seccion del proyecto
                            IncidenciasWorker work1 = new ProtocolWorkers(prt).getIncidenciasWorker(seccion.getLectorList(), true);
                            work1.execute();
                        }
                    }
                    for (IncidenciasWorker incidenciasWorker : listaWorkers) {
                        incidenciasWorker.execute();
                        try {
                            incidenciasWorker.get();
                        } catch (InterruptedException ex) {
                            Exceptions.printStackTrace(ex);
                        } catch (ExecutionException ex) {
                            Exceptions.printStackTrace(ex);
                        }
                    }
                }
            };
            tt.start();
        } else {
            // Without permission, only the message is shown, and the project flag is left
            // unchanged.
            NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("NoPermisoIncidencias"));
            DialogDisplayer.getDefault().notify(d);
        }

    }

    /**
     * Left empty, because the work is done in the overridden actionPerformed.
     */
    public void performAction() {
    }

    @Override
    public String getName() {
        // Each call to getName adds this instance to CentralLookup as a side effect of supplying
        // the display name.
        CentralLookup.getDefault().add(this);
        return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ActivarIncidencias");
    }

    @Override
    public HelpCtx getHelpCtx() {
        // No help context is offered.
        return null;
    }

    /**
     * Disables the action until the main project changes; used by both incidence actions on
     * version 1 projects.
     */
    static void desactivarHastaCambioDeProyecto(final CallableSystemAction accion) {
        // The action stays disabled until a main-project change event arrives.
        accion.setEnabled(false);
        // The listener removes itself on the first main-project change, so it re-enables the
        // action only once per registration.
        OpenProjects.getDefault().addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                // Other OpenProjects properties fire on this same listener and are ignored.
                if (OpenProjects.PROPERTY_MAIN_PROJECT.equals(evt.getPropertyName())) {
                    OpenProjects.getDefault().removePropertyChangeListener(this);
                    accion.setEnabled(true);
                }
            }
        });
    }

}
