/*
 * Turns incidence recording off for the current project. It mirrors ActivarIncidencias and reuses
 * its desactivarHastaCambioDeProyecto helper for version 1 projects. With permission, a background
 * thread sets the project flag to 0 and refreshes the Incidencias toolbar toggle through
 * CentralLookup. It then starts, without waiting, a deactivation worker for each section that has
 * a connection string. The administrator and project are looked up again on each invocation, and
 * getName registers the instance in CentralLookup.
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
import java.util.List;
import java.util.ResourceBundle;

import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;

public final class DesactivarIncidencias extends CallableSystemAction implements ActionListener {

    private SeccionService srvSec = null;
    private Administrador adm;
    private FingerReaderProject proj;

    @Override
    public void actionPerformed(ActionEvent e) {
        adm = CentralLookup.getDefault().lookup(Administrador.class);
        proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        if (OpenProjects.getDefault().getMainProject() == null) {
            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("noProject"));
            DialogDisplayer.getDefault().notify(msg);
            return;
        }
        // Version 1 projects disable this action. It turns itself back on when the main project
        // changes.
        if (proj.getVersion() == 1) { //si proyecto es la 1 desactivamos funcionalidad
            ActivarIncidencias.desactivarHastaCambioDeProyecto(this);
            return;
        }
        // Re-enables the action for projects other than version 1.
        setEnabled(true);

        if (adm.getPermisoIncidencias()) {
            // Runs off the caller's thread, because the toolbar refresh blocks until every
            // section's worker completes.
            new Thread() {
                @Override
                public void run() {
                    // Storing 0 first makes Incidencias read the flag as off, so its toggle is
                    // deselected and its tooltip offers activation.
                    proj.setIncidencias(0);
                    // Incidencias registers itself in CentralLookup from its constructor, which is
                    // how this lookup finds the toolbar instance.
                    Incidencias iTC = CentralLookup.getDefault().lookup(Incidencias.class);
                    // It returns only after Incidencias.accion has waited on every section's worker.
                    iTC.actionPerformed(e);
                    //enviamos el comando a todos los lectores del proyecto
                    srvSec = CentralLookup.getDefault().lookup(SeccionService.class);
                    List<Seccion> lista = srvSec.findSeccionEntities();
                    for (Seccion seccion : lista) {
                        // Sections with no connection string are skipped.
                        if (seccion.getConectionString() != null) {
                            Protocolo prt = ProtocolFactory.getProtocoloSegunVersion(seccion.getConectionString(), 2);
                            //creamos un worker para cada seccion del proyecto
                            IncidenciasWorker work1 = new ProtocolWorkers(prt).getIncidenciasWorker(seccion.getLectorList(), false);
                            work1.execute();
                        }
                    }
                }
            }.start();
        } else {
            // Without permission, only the message is shown.
            NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("NoPermisoIncidencias"));
            DialogDisplayer.getDefault().notify(d);
        }

    }

    /**
     * Left empty, because actionPerformed is overridden and does the work.
     */
    public void performAction() {
    }

    @Override
    public String getName() {
        CentralLookup.getDefault().add(this);
        // This is the same bundle key that Incidencias uses for its tooltip while recording is on.
        return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("DesctivarIncidencias");
    }

    @Override
    public HelpCtx getHelpCtx() {
        // No help context is offered.
        return null;
    }
}
