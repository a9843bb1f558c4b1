/*
 * Adds a section to the main open project after asking the user for a name and then for a free
 * reader connector. The checks run in order: a main project must exist, the trimmed name must be
 * non-empty, SeccionService must find no section with that name, and RedLectoresTopComponent must
 * report at least one free connector. A modal SerialSectionSelector picks the connector. The
 * section is stored only when a driver was chosen and the window was not closed; an administrator
 * action is then recorded, a protocol is obtained for the project version and the section and
 * incident views are refreshed.
 */
package com.bravoto.fingerprint.actions.secciones;

import com.bravoto.core.FrmxDriver;
import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.auxiliar.protocolo.ProtocolFactory;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.nodos.red.SerialSectionSelector;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;

import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

import org.apache.log4j.Logger;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.windows.WindowManager;

public class NuevaSeccionAction extends AbstractAction {

    private final Logger logger = Logger.getLogger(getClass().getName());
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    /**
     * Looked up in actionPerformed just before the name check, unlike the administrator-action
     * service, which is resolved once in the constructor.
     */
    private SeccionService srvSec = null;
    private AccionesadministradorService srvAccAdm = null;
    /**
     * Set by the selector's window listener when the user closes the dialog from its frame; reset
     * before each showing so that a closure in an earlier run does not cancel the next one.
     */
    private boolean dialogoCerrado = false;
    /**
     * Administrator resolved once at construction and passed as the actor of every recorded
     * section creation.
     */
    private Administrador adm;

    public NuevaSeccionAction() {
        putValue(NAME, bundle.getString("anyadirSeccion1"));
        adm = CentralLookup.getDefault().lookup(Administrador.class);
        srvAccAdm = CentralLookup.getDefault().lookup(AccionesadministradorService.class);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        logger.debug("[NuevaSeccionAction.actionPerformed] entrada::");
        // The cast assumes the main project is a FingerReaderProject; a null main project gets a
        // message and an early return just below.
        FingerReaderProject project = (FingerReaderProject) OpenProjects.getDefault().getMainProject();
        if (project == null) {
            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(bundle.getString("noProject"));
            DialogDisplayer.getDefault().notify(msg);
            return;
        }
        Seccion nueva = new Seccion();
        // Starts unsynchronized and is switched to synchronized only just before it is stored.
        nueva.setSincronizado(false);

        NotifyDescriptor.InputLine question = new NotifyDescriptor.InputLine(bundle.getString("nombre"),
                bundle.getString("anyadirSeccion1"),
                NotifyDescriptor.OK_CANCEL_OPTION,
                NotifyDescriptor.QUESTION_MESSAGE);
        if (DialogDisplayer.getDefault().notify(question) == NotifyDescriptor.OK_OPTION) {
            // Trimmed, so a name made only of spaces counts as empty and is ignored without a
            // message, the same as Cancel.
            String msg = question.getInputText().trim();
            if (!msg.isEmpty()) {
                boolean existenombre = false;
                srvSec = CentralLookup.getDefault().lookup(SeccionService.class);
                Collection<Seccion> secciones = srvSec.getSeccionesByName(msg);
                // A single section returned for the name makes it a duplicate; a null result
                // counts as no match.
                if (null != secciones && secciones.size() > 0) {
                    existenombre = true;
                }
                if (!existenombre) {
                    // Only connectors not already tied to a section are offered; if none are left
                    // the user is told and nothing is created.
                    Collection<FrmxDriver> conectores = ((RedLectoresTopComponent) WindowManager.getDefault().findTopComponent("RedLectoresTopComponent")).getFreeConnectors();
                    if (conectores == null || conectores.isEmpty()) {
                        /*No quedan conectores libres*/
                        logger.debug("[NuevaSeccionAction.actionPerformed]:: No hay conectores disponibles, las secciones del proyecto están asociadas a todos los conectores encontrados");
                        NotifyDescriptor.Message msg2 = new NotifyDescriptor.Message(bundle.getString("COM_nolibres"));
                        DialogDisplayer.getDefault().notify(msg2);
                        return;
                    }
                    SerialSectionSelector sss1 = new SerialSectionSelector(null, true, conectores);
                    dialogoCerrado = false;
                    sss1.addWindowListener(new WindowAdapter() {
                        public void windowClosing(WindowEvent e) {
                            dialogoCerrado = true;
                        }
                    });
                    // The selector is built modal, so setVisible blocks until it is hidden or
                    // closed, and the next line reads the user's final choice.
                    sss1.setVisible(true);
                    FrmxDriver drvSelected = sss1.getSeleccionado();
                    // Closing from the frame can still leave a driver selected, so both checks are
                    // needed to accept only an explicit choice.
                    if (drvSelected != null && !dialogoCerrado) {
                        nueva.setNombre(msg);
                        // The section is bound to its connector through the driver's unique
                        // identifier.
                        nueva.setConectionString(drvSelected.getUniqueIdentifier());
                        try {
                            nueva.setSincronizado(true);
                            // Any exception from here on is only logged; a failure after create
                            // leaves the section stored while the later steps have not run.
                            srvSec.create(nueva);
                            srvAccAdm.generarAccionAdmin(adm, nueva.getSnapShot(), Tipoaccionadministrador.ACCION_NUEVA_SECCION, null);
                            ProtocolFactory.getProtocoloSegunVersion(nueva, project.getVersion());
                            RedLectoresTopComponent.getDefault().refreshSecciones();
                            IncidenciasTopComponent.getDefault().cambioDeProyecto();
                        } catch (Exception e2) {
                            logger.error("[NuevaSeccionAction.actionPerformed]:: Error obtenido:", e2);
                        }
                    }
                } else {
                    // The name already exists, so an error message is shown and nothing is
                    // created.
                    NotifyDescriptor d = new NotifyDescriptor.Message(bundle.getString("seccionExistente"), NotifyDescriptor.ERROR_MESSAGE);
                    DialogDisplayer.getDefault().notify(d);
                }
            }
        }
        logger.debug("[NuevaSeccionAction.actionPerformed] retorna::");

    }
}
