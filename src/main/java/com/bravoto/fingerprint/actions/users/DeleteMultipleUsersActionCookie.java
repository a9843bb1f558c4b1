/*
 * Deletes the selected user nodes, both from the reader network and from the database, after the
 * user confirms in a dialog. performAction fetches the project, the services and the current
 * administrator from CentralLookup. Each user is checked, removed from the reader when one holds
 * it, deleted through UsuarioService, and logged as an administrator action. The open user, group,
 * reader and incident windows reload once at the end. The menu name tracks how many UsuarioNode
 * instances are in the context, through the LookupListener set up in createContextAwareInstance.
 */
package com.bravoto.fingerprint.actions.users;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.FingerUserNode;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;
import com.bravoto.fingerprint.nodos.usuarios.UsuarioNode;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.windows.grupos.GruposTopComponent;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;
import com.bravoto.utils.BaseUtils;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Action;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.util.actions.CookieAction;

public class DeleteMultipleUsersActionCookie extends CookieAction implements LookupListener {

    private final Logger logger = Logger.getLogger(this.getClass().getName());
    //BUNDLE
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    /**
     * Reassigned from CentralLookup at the start of every performAction, so it always reflects the
     * project current at that moment.
     */
    private FingerReaderProject project;

    private Lookup context = null;         //contains the active nodes
    private Lookup.Result<UsuarioNode> lookupInfo;  //the result of the lookup
    private MessageFormat nameFormatter = null;      //formats name strings

    private String nameValue = null;                //stores the value of the name
    private String namePattern = null;              //to store the name's pattern

    @Override
    protected int mode() {
        // MODE_ALL asks that every activated node carry the cookie, but the enable override below
        // returns true without checking it.
        return CookieAction.MODE_ALL;
    }

    @Override
    protected boolean enable(Node[] nodes) {
        // Returning true unconditionally means the action is enabled for any selection, including
        // one with no nodes.
        return true;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        // Cookie type is FingerUserNode, while performAction casts each node to UsuarioNode, so
        // the activated nodes must actually be UsuarioNode instances.
        return new Class<?>[]{FingerUserNode.class};
    }

    @Override
    protected void performAction(Node[] activatedNodes) {
        logger.debug("[DeleteMultipleUsersActionCookie.performAction] entrada::");
        boolean existe;
        // All collaborators are looked up on every call rather than cached, so each run uses
        // whatever instances CentralLookup holds at that time.
        project = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        AccionesadministradorService srvAccAdm = CentralLookup.getDefault().lookup(AccionesadministradorService.class);
        Administrador adm = CentralLookup.getDefault().lookup(Administrador.class);
        VistaUsuarioLectorService srvVista = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
        NotifyDescriptor.Confirmation question = null;
        // A single node gets the singular question and title, any other count (including zero) the
        // plural ones.
        if (activatedNodes.length == 1) {
            //Hay que preguntar si se quiere borrar
            question = new NotifyDescriptor.Confirmation(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("borrarUsuario2"), ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("borrarUsuario1"), NotifyDescriptor.YES_NO_OPTION);
        } else {
            question = new NotifyDescriptor.Confirmation(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("BorrarUsuarios2"), ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("BorrarUsuarios"), NotifyDescriptor.YES_NO_OPTION);
        }
        // Answering anything but YES returns without deleting or refreshing any window.
        if (DialogDisplayer.getDefault().notify(question) == NotifyDescriptor.YES_OPTION) {
            for (int i = 0; i < activatedNodes.length; i++) {
                UsuarioNode usuarioNode = (UsuarioNode) activatedNodes[i];
                Usuario usuario = usuarioNode.getUsuario();
                logger.debug("[DeleteMultipleUsersActionCookie.performAction]:: Usuario a borrar: " + usuario.getSname());
                /*Un usuario master 1 que aun esta asignado a lectores no se borra; se avisa con la lista de lectores */
                if (usuario.soyMaster1()
                        && (!srvVista.obtenerLectoresUsuario(usuario.getIdentificador()).isEmpty())) {
                    // The reader list is queried a second time here to build the warning; that
                    // user is skipped and the loop continues with the next node.
                    String mensaje = bundle.getString("AvisoBorradoMaster1") + ":\n";
                    mensaje += BaseUtils.listToString(srvVista.obtenerLectoresUsuario(usuario.getIdentificador()), ", ");
                    NotifyDescriptor.Message msg = new NotifyDescriptor.Message(mensaje);
                    DialogDisplayer.getDefault().notify(msg);
                    logger.debug("[DeleteMultipleUsersActionCookie.performAction]:: Usuario no borrable. memnsaje=" + mensaje);
                } else {
                    logger.debug("[DeleteMultipleUsersActionCookie.performAction]:: Inicio borrado usuario.");
                    try {
                        existe = false;
                        // Precedence is proximity code, then keypad code, then the numeric
                        // identifier for fingerprint-only users; for example, a user with both
                        // codes set is looked up only by proximity code, with true as the second
                        // argument.
                        if (usuario.getCodigoProximidad() != null && (!usuario.getCodigoProximidad().equals(""))) {
                            existe = project.existsUserCAC_light(usuario.getCodigoProximidad(), true);
                        } else if (usuario.getCodigoTeclado() != null && (!usuario.getCodigoTeclado().equals(""))) {
                            existe = project.existsUserCAC_light(usuario.getCodigoTeclado(), false);
                        } else {
                            //Usuario sin proximidad ni teclado: solo huella
                            existe = project.existsOnlyFingerUserCAC_light(String.valueOf(usuario.getIdentificador()));
                        }
                        // Only users the reader reports as present are sent a delete; absent ones
                        // go straight to the database deletion.
                        if (existe) {
                            try {
                                project.deleteUserCAC(usuario);
                            } catch (IOException ex) {
                                //Se registra, se avisa y se continua con el borrado en la base de datos.
                                logger.error("[DeleteMultipleUsersActionCookie.performAction]:: Error al borrar del lector el usuario " + usuario.getSname(), ex);
                                DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(usuario.getSname() + ": " + ex.getLocalizedMessage(), NotifyDescriptor.ERROR_MESSAGE));
                            }
                        }
                        // Database deletion and the audit record happen together; the audit entry
                        // stores the user's snapshot under ACCION_BORRA_USR with a null last
                        // argument.
                        srvUsr.eliminarUsuario(usuario);
                        srvAccAdm.generarAccionAdmin(adm, usuario.getSnapShot(), Tipoaccionadministrador.ACCION_BORRA_USR, null);
                    } catch (Exception e1) {
                        // A failure for one user is only logged, so the remaining selected users
                        // are still processed and the windows still refresh.
                        logger.error("[DeleteMultipleUsersActionCookie.performAction]:: Error obtenido:", e1);
                    }
                }
            }
            //Refrescar las ventanas afectadas
            UsuariosTopComponent.getDefault().cargarUsuarios();
            // These reloads run once after the whole batch, whether or not individual deletions
            // failed.
            UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
            RedLectoresTopComponent.getDefault().refreshSecciones();
            IncidenciasTopComponent.getDefault().cambioDeProyecto();
            GruposTopComponent.getDefault().refreshGrupos();
            logger.debug("[DeleteMultipleUsersActionCookie.performAction] retorna::");
        }
    }

    @Override
    public String getName() {
        return nameValue;
    }

    @Override
    protected boolean asynchronous() {
        return true;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    /**
     * Requires context to have been set first; createContextAwareInstance assigns it immediately
     * before calling this.
     */
    private void init() {

        //create the name formatter
        namePattern = bundle.getString("borrarUsuariosActionName");
        // The pattern is formatted later with the selected-user count as argument 0.
        nameFormatter = new MessageFormat(namePattern);

        //create the result from the lookup
        lookupInfo = context.lookupResult(UsuarioNode.class);

        //add this action as listener
        lookupInfo.addLookupListener((LookupListener) this);
        // Called directly once so the name is set before any selection change fires an event.
        resultChanged(null);
    }

    @Override
    public Action createContextAwareInstance(Lookup actionContext) {
        Action theAction = null;
        // The instance built by the superclass is returned, but context and the listener are
        // stored on this object, so getName reflects the most recent context passed in.
        theAction = super.createContextAwareInstance(actionContext);
        //initialize
        context = actionContext;
        init();

        return theAction;
    }

    //method which fires when selection changes
    @Override
    public void resultChanged(LookupEvent ev) {

        //format the name with the number of selected users
        Integer[] params = new Integer[1];
        // Counts UsuarioNode instances in the context; with three users selected, argument 0 is 3.
        params[0] = lookupInfo.allInstances().size();
        nameValue = nameFormatter.format(params);
    }
}
