/*
 * Copies the selected user nodes into the CAC store of the project found in CentralLookup, all
 * under one profile the user picks. The data source is started first and given a second. The
 * profile list, the port and update check and the user capacity limit must then all pass before
 * the modal SelectProfileCAC dialog is shown. Each user is checked and inserted by proximity code,
 * else keypad code, else finger-only identifier. A final message reports inserted, already-present
 * and total counts, and any exception along the way is shown as a connection error.
 */
package com.bravoto.fingerprint.actions.users;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.FingerUserNode;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.nodos.usuarios.UsuarioNode;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.ResourceBundle;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

public class AddtoCACActionCookie extends CookieAction {

    private FingerReaderProject project;
    /**
     * Set by the dialog's windowClosed listener and reset on each run, so that a close in an
     * earlier run does not cancel the next one.
     */
    boolean dialogoCerrado = false;

    /**
     * With MODE_ALL the action is enabled only when every activated node provides the cookie class
     * listed below.
     */
    protected int mode() {
        return CookieAction.MODE_ALL;
    }

    protected boolean enable(Node[] nodes) {
        return true;
    }

    @Override
    protected Class[] cookieClasses() {
        // performAction later casts each activated node to UsuarioNode.
        return new Class[]{FingerUserNode.class};
    }

    protected void performAction(Node[] activatedNodes) {
        project = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        int users_ok = 0;
        // The number of selected nodes is used both in the capacity check and in the final report.
        int users_total = activatedNodes.length;
        int users_error = 0;
        SelectProfileCAC sProfileCAC = new SelectProfileCAC(null, true);
        dialogoCerrado = false;
        sProfileCAC.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                dialogoCerrado = true;
            }
        });
        try {
            // A false return ends the action without any message.
            if (!project.setupDataSource(true)) {
                return;//si no se puede seguir aqui salimos
            }
            Thread.sleep(1000);//aunque devuelva true esperamos al menos un segundo
            List<CACProfile> profiles = project.getProfilesCAC();
            // An empty profile list is reported with the same connection-error message as an
            // exception.
            if (profiles.size() > 0) {
                String port = project.getCACPort();
                // When the port is "3307" and the project reports that an update is needed, the
                // user is told to update, the data source is shut down and nothing is inserted.
                if ("3307".equalsIgnoreCase(port) && project.needUpdateCAC()) {
                    NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ACTUALIZAR_CAC"));
                    DialogDisplayer.getDefault().notify(d);
                    project.shootDownDataSource();
                    return;
                }
                int numUsuariosCAC = project.countCACUsers();
                // Example: with 95 users already in CAC and 10 selected, 105 is compared with
                // MAX_USERS_CAC; a limit of 100 stops the run before the dialog appears.
                if ((numUsuariosCAC + users_total) > project.MAX_USERS_CAC) {
                    NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("MAX_USERS_CAC"));
                    DialogDisplayer.getDefault().notify(d);
                    return;
                }
                sProfileCAC.setLocationByPlatform(true);
                //envio perfiles al dialogo
                sProfileCAC.setProfileList(profiles);
                sProfileCAC.setVisible(true);
                // The dialog is modal, so this runs only after it is hidden or closed.
                CACProfile prof = sProfileCAC.getSelectedProfile();
                Thread.sleep(1000);//esperamos un segundo
                if (prof != null && !dialogoCerrado) {
                    for (int i = 0; i < activatedNodes.length; i++) {
                        UsuarioNode u = (UsuarioNode) activatedNodes[i];
                        Usuario usr = u.getUsuario();
                        //primero los comprobamos
                        boolean existe = false;
                        try {
                            // Proximity code wins over keypad code, and finger-only is used only
                            // when both are null or empty; the insert below uses the same
                            // priority, so each user is looked up and stored by the same key.
                            if (usr.getCodigoProximidad() != null && !usr.getCodigoProximidad().equals("")) {
                                //comprobar por prox
                                existe = project.existsUserCAC(usr.getCodigoProximidad(), true);
                            } else if (usr.getCodigoTeclado() != null && !usr.getCodigoTeclado().equals("")) {
                                //comprobar por codigo teclado
                                existe = project.existsUserCAC(usr.getCodigoTeclado(), false);
                            } else {
                                //comprobar por solo huella
                                existe = project.existsOnlyFingerUserCAC(String.valueOf(usr.getIdentificador()));
                            }
                        } catch (Exception e) {
                            // A failed check leaves existe false, so the user is still tried as a
                            // new insert.
                            e.printStackTrace();
                        }
                        if (!existe) {
                            // A result of -1 means not inserted; such a user counts as neither ok
                            // nor error, so ok plus error can be less than the total.
                            int n_usuario = -1;
                            if (usr.getCodigoProximidad() != null && !usr.getCodigoProximidad().equals("")) {
                                //insertar por tarjeta de proximidad
                                n_usuario = project.insertUserCAC(usr.getSname(), usr.getApellidos(), usr.getCodigoProximidad(), prof, true);
                            } else if (usr.getCodigoTeclado() != null && !usr.getCodigoTeclado().equals("")) {
                                //Insertar por tarjeta de teclado
                                n_usuario = project.insertUserCAC(usr.getSname(), usr.getApellidos(), usr.getCodigoTeclado(), prof, false);
                            } else {
                                //insertar solo con huella
                                n_usuario = project.insertOnlyFingerUserCAC(usr.getSname(), usr.getApellidos(), String.valueOf(usr.getIdentificador()), prof);
                            }
                            if (n_usuario > -1) {
                                users_ok++;
                            }
                        } else {
                            // Users already present in CAC are counted as errors and are not
                            // inserted again.
                            users_error++;
                        }
                    }
                    // Example: 10 selected, 7 inserted, 2 already present and 1 failed insert give
                    // the counts 7, 2 and 10.
                    NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("usuariosinsertok") + " " + users_ok + "\n" + ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("users_nook") + " " + users_error + "\n" + ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("usuariostotal") + " " + users_total);
                    DialogDisplayer.getDefault().notify(d);
                }

            } else {
                NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ERROR_CONECTAR_CAC"));
                DialogDisplayer.getDefault().notify(d);
            }
        } catch (Exception e) {
            // This also catches InterruptedException from the sleeps and any failure inside the
            // insert loop, all reported as a connection error.
            NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ERROR_CONECTAR_CAC"));
            DialogDisplayer.getDefault().notify(d);
        }
    }

    public String getName() {
        return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("enviaracac");
    }

    /**
     * Returning true makes the platform run performAction off the event dispatch thread, where the
     * sleeps and database calls are carried out.
     */
    protected boolean asynchronous() {
        return true;
    }

    public HelpCtx getHelpCtx() {
        return null;
    }
}
