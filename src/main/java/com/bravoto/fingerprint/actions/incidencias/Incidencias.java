/*
 * A toolbar toggle that displays and flips the project's incidence-recording flag and sends it to
 * every section's readers. The constructor registers the instance in CentralLookup so the two menu
 * actions can find it. getToolbarPresenter returns one shared JToggleButton, and its click handler
 * runs accion(true) on a new thread. actionPerformed, which the menu actions call, re-syncs the
 * button from the project flag and calls accion(false). accion reads the flag, inverts it when
 * asked, stores it, and then waits on one worker per connected section, in order. activadas is
 * written from these background threads and read by the button handler.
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

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;
import org.openide.util.actions.Presenter;

public final class Incidencias extends AbstractAction implements ActionListener, Presenter.Toolbar {

    private SeccionService srvSec = null;
    private Administrador adm;
    private FingerReaderProject proj;
    /**
     * Mirrors the project flag as last read, where a value of 1 means true. It decides the
     * selection, tooltip and status text of the button.
     */
    private boolean activadas = false;
    private ImageIcon ICON = new ImageIcon(ImageUtilities.loadImage("com/bravoto/fingerprint/actions/incidencias/tape16.png"));
    private ImageIcon ICONSTOP = new ImageIcon(ImageUtilities.loadImage("com/bravoto/fingerprint/actions/incidencias/tape16_stop.png"));
    /**
     * A single button instance is returned by every getToolbarPresenter call.
     */
    private JToggleButton aki = new JToggleButton(ICON);
    /**
     * Set once the click listener is attached, so later presenter requests do not add a second
     * listener.
     */
    private boolean escuchando = false;

    public Incidencias() {
        // While selected, meaning recording is on, the button shows the stop icon.
        aki.setSelectedIcon(ICONSTOP);
        aki.setIcon(ICON);
        aki.setToolTipText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ActivarIncidencias"));
        CentralLookup.getDefault().add(this);
    }

    public void activarBoton(boolean act) {
        aki.setEnabled(act);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (OpenProjects.getDefault().getMainProject() == null) {
            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("noProject"));
            DialogDisplayer.getDefault().notify(msg);
            return;
        }

        proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);

        // With no project in the lookup, the button is shown as off and no command is sent.
        if (proj == null) {
            //si no es un proyecto conocido me salgo.
            aki.setSelected(false);
            return;
        }

        // For example, a flag of 1 gives true, so the button is selected and the tooltip offers
        // deactivation.
        activadas = proj.getIncidencias() == 1;
        aki.setSelected(activadas);
        if (proj != null) {
            // With false, the state is re-sent without toggling, and this call blocks on the
            // caller's thread until every section has finished.
            accion(false);

            if (activadas) {
                aki.setToolTipText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("DesctivarIncidencias"));
            } else {
                aki.setToolTipText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ActivarIncidencias"));
            }
        }

    }

    public Component getToolbarPresenter() {
        // Re-syncs the selection on every presenter request, even when the listener is already
        // attached.
        aki.setSelected(activadas);
        if (escuchando) {
            return aki;
        }
        escuchando = true;
        aki.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // activadas still holds the state from before the click. If it was on, the status
                // says deactivating, and the tooltip now offers activation.
                if (activadas) {
                    StatusDisplayer.getDefault().setStatusText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("desactivando_incidencias"));
                    aki.setToolTipText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ActivarIncidencias"));
                } else {
                    StatusDisplayer.getDefault().setStatusText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("activando_incidencias"));
                    aki.setToolTipText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("DesctivarIncidencias"));
                }
                // Off the event thread: accion waits on each section's worker.
                new Thread() {
                    @Override
                    public void run() {
                        accion(true);
                    }
                }.start();
            }
        });
        return aki;
    }

    public void accion(boolean conmuta) {

        adm = CentralLookup.getDefault().lookup(Administrador.class);
        proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        if (proj == null) {
            return;
        }
        // Version 1 projects return here silently, while the menu actions disable themselves in
        // that case.
        if (proj.getVersion() == 1) { //si proyecto es la 1 desactivamos funcionalidad
            return;
        }
        if (adm.getPermisoIncidencias()) {
            // Worked example: with a stored flag of 0 and conmuta true, activadas becomes true and
            // 1 is stored. With a flag of 1 and conmuta false, it stays true and the activation is
            // sent again.
            activadas = proj.getIncidencias() == 1;
            if (conmuta) {
                activadas = !activadas;
            }
            if (activadas) {
                proj.setIncidencias(1);
            } else {
                proj.setIncidencias(0);
            }
            //enviamos el comando a todos los lectores del proyecto
            srvSec = CentralLookup.getDefault().lookup(SeccionService.class);
            List<Seccion> lista = srvSec.findSeccionEntities();
            for (Seccion seccion : lista) {
                // Sections without a connection string are skipped.
                if (seccion.getConectionString() != null) {
                    System.out.println("enviando activar =" + activadas);
                    Protocolo prt = ProtocolFactory.getProtocoloSegunVersion(seccion.getConectionString(), 2);
                    //creamos un worker para cada seccion del proyecto y esperamos a que termine
                    IncidenciasWorker work1 = new ProtocolWorkers(prt).getIncidenciasWorker(seccion.getLectorList(), activadas);
                    work1.execute();
                    try {
                        // get() blocks until this section's worker finishes, so sections are
                        // processed one at a time. A failure is printed, and the loop moves on to
                        // the next section.
                        work1.get();
                    } catch (InterruptedException ex) {
                        Exceptions.printStackTrace(ex);
                    } catch (ExecutionException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }
            }
        } else {
            // Without permission, the project flag is left unchanged, and only the message is
            // shown.
            NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("NoPermisoIncidencias"));
            DialogDisplayer.getDefault().notify(d);
        }
    }
}
