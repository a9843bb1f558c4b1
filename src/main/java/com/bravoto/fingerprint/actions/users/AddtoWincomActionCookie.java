/*
 * Sends the selected user nodes to the Wincom store of the project found in CentralLookup, under
 * one profile chosen in the modal SelectProfileWincom dialog. Profiles are fetched first; if there
 * are none, the action ends without any message. Each user not already present is inserted with
 * name, phone and reader id. Successes and already-present users are counted separately, and a
 * summary follows whenever profiles existed, even if the dialog returned no profile.
 */
package com.bravoto.fingerprint.actions.users;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.FingerUserNode;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.nodos.usuarios.UsuarioNode;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

public class AddtoWincomActionCookie extends CookieAction {

    private final Logger logger = Logger.getLogger(this.getClass().getName());
    private FingerReaderProject project;

    protected int mode() {
        return CookieAction.MODE_ALL;
    }

    protected boolean enable(Node[] nodes) {
        return true;
    }

    @Override
    protected Class[] cookieClasses() {
        return new Class[]{FingerUserNode.class};
    }

    protected void performAction(Node[] activatedNodes) {
        logger.debug("[AddtoWincomActionCookie.performAction] entrada:: "
                + " activatedNodes=" + activatedNodes);

        project = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        int users_ok = 0;
        // The node count is reported as the total whatever the outcome for each user.
        int users_total = activatedNodes.length;
        int users_error = 0;
        SelectProfileWincom sProfileWincom = new SelectProfileWincom(null, true);

        // Get profiles

        logger.debug("[AddtoWincomActionCookie.performAction]:: "
                + "obtener perfiles wincom");
        List<WincomProfile> profiles = project.getProfilesWincom();
        logger.debug("[AddtoWincomActionCookie.performAction]:: "
                + "profiles size=" + profiles.size());
        if (profiles.size() > 0) {
            sProfileWincom.setLocationByPlatform(true);
            //envio perfiles al dialogo
            sProfileWincom.setProfileList(profiles);
            // Blocks while the modal dialog is open, so the selected profile is read after the
            // user has finished.
            sProfileWincom.setVisible(true);
            WincomProfile prof = sProfileWincom.getSelectedProfile();
            if (prof != null) {
                for (int i = 0; i < activatedNodes.length; i++) {
                    logger.debug("[AddtoWincomActionCookie.performAction]:: "
                            + "activatedNodes.length=" + activatedNodes.length);
                    UsuarioNode u = (UsuarioNode) activatedNodes[i];
                    Usuario usr = u.getUsuario();
                    // The existence check takes the whole Usuario, while the insert takes only its
                    // name, phone and reader id.
                    if (!project.existsUserWincom(u.getUsuario())) {
                        int n_usuario = project.insertUserWincom(usr.getSname(), usr.getStel(), usr.getIdEnLector(), prof);
                        // A result of -1 counts as neither success nor error.
                        if (n_usuario > -1) {
                            users_ok++;
                        }
                    } else {
                        users_error++;
                    }
                }

            }
            // Also shown when no profile was chosen, in which case it reads 0 inserted, 0 errors
            // and the node count as total.
            NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("usuariosinsertok") + " " + users_ok + "\n" + ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("users_nook") + " " + users_error + "\n" + ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("usuariostotal") + " " + users_total);
            DialogDisplayer.getDefault().notify(d);
        }
        logger.debug("[AddtoWincomActionCookie.performAction] retorna::");
    }

    public String getName() {
        return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("enviaraWincom");
    }

    /**
     * Returning true makes the platform run performAction off the event dispatch thread.
     */
    protected boolean asynchronous() {
        return true;
    }

    public HelpCtx getHelpCtx() {
        return null;
    }
}
