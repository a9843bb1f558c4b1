/*
 * Wraps one Usuario as a leaf node in the NetBeans node tree and puts it in the node's lookup so
 * context actions on selected nodes can find it. The constructor pulls the services, the project
 * and the Administrador from CentralLookup. It then picks an icon from the project version and the
 * user's reader id, and in version 2 projects it marks users whose validity date has passed.
 * createSheet builds a read-only property sheet by reflection over the Usuario's getters.
 * getActions builds the context menu, and RenameAction opens a RenameUserPanel dialog for this
 * node's user.
 */
package com.bravoto.fingerprint.nodos.usuarios;

import com.bravoto.finger.ExportToExcel;
import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.Installer;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.actions.users.AddtoCACActionCookie;
import com.bravoto.fingerprint.actions.users.DeleteMultipleUsersActionCookie;
import com.bravoto.fingerprint.actions.users.ExportMultipleUsersActionCookie;
import com.bravoto.fingerprint.actions.users.ModifyUserAction;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;
import com.bravoto.utils.BaseUtils;

import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.Lookups;

public class UsuarioNode extends AbstractNode implements PropertyChangeListener {

    private final Logger logger = Logger.getLogger(getClass().getName());

    private VistaUsuarioLectorService srvVista = null;
    private FingerReaderProject proj;
    private UsuarioService srvUsr = null;
    private AccionesadministradorService srvAccAdm = null;
    private Usuario usuario = null;
    private Administrador adm;
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    /**
     * Set only in version 2 projects by the second expiry test in the constructor;
     * getHtmlDisplayName then shows the name in red.
     */
    private boolean usuarioBorrable = false;

    public UsuarioNode(Usuario usr, FingerReaderProject pro) {
        // Children.LEAF means the node never has children; the singleton lookup holds the Usuario
        // so actions bound to the selected nodes can reach it.
        super(Children.LEAF, Lookups.singleton(usr));

        srvVista = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
        adm = CentralLookup.getDefault().lookup(Administrador.class);

        usuario = usr;
        // The pro argument is not stored; proj is whatever FingerReaderProject is registered in
        // CentralLookup when the node is built.
        proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        srvAccAdm = CentralLookup.getDefault().lookup(AccionesadministradorService.class);

        // The short name is set here, but getDisplayName below is overridden to return the full
        // name, so callers of getDisplayName get the full name.
        setDisplayName(usuario.getSname());
        this.usuarioBorrable = false;

        // Since && binds tighter than ||, each test reads as (version 1 and id A) or (version 2
        // and id B), so the same five icons map to one id set per version. Any other id gets the
        // plain icon. For example, version 2 with id 4503 gets the orange icon, while version 1
        // with 4503 falls through to user.png.
        if(proj.getVersion() == 1 && usuario.getIdEnLector() == 1001 || proj.getVersion() == 2 && usuario.getIdEnLector() == 4501)
        setIconBaseWithExtension("com/bravoto/fingerprint/images/user_gray.png");
        else if(proj.getVersion() ==1 && usuario.getIdEnLector() == 1002 || proj.getVersion() ==2 &&  usuario.getIdEnLector() == 4502)
        setIconBaseWithExtension("com/bravoto/fingerprint/images/user_red.png");
        else if(proj.getVersion() == 1 && usuario.getIdEnLector() == 1003 || proj.getVersion() == 2 && usuario.getIdEnLector() == 4503)
        setIconBaseWithExtension("com/bravoto/fingerprint/images/user_orange.png");
        else if(proj.getVersion() ==1 && usuario.getIdEnLector() == 1004 || proj.getVersion() ==2 && usuario.getIdEnLector() == 4504)
        setIconBaseWithExtension("com/bravoto/fingerprint/images/user_green.png");
        else if(proj.getVersion() ==1 && usuario.getIdEnLector() == 1005 || proj.getVersion() ==2 && usuario.getIdEnLector() == 4505)
        setIconBaseWithExtension("com/bravoto/fingerprint/images/user_black.png");
        else
        setIconBaseWithExtension("com/bravoto/fingerprint/images/user.png");
        
        // The expiry checks run after the colored icon is chosen and override it, so an expired
        // user with one of those ids also gets the old-user icon.
        if(proj.getVersion() == 2)
        {
            // Any validity date strictly before now changes only the icon; it does not set
            // usuarioBorrable.
            if(usuario.getValidoHasta() != null && usuario.getValidoHasta().before(new Date()))
            {
            setIconBaseWithExtension("com/bravoto/fingerprint/images/user_old.png");
            }
            
            // A second test runs on the date returned by BaseUtils.sumarDiasFecha(validoHasta, 1),
            // and only this one marks the user borrable. A user can therefore pass the first test
            // and get the old icon without the red name.
            if(usuario.getValidoHasta() != null && BaseUtils.sumarDiasFecha(usuario.getValidoHasta(),1).before(new Date()))
            {
            setIconBaseWithExtension("com/bravoto/fingerprint/images/user_old.png");
            usuarioBorrable = true;
            }
        }
        
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    /**
     * Reads the current usuario field, so after setUsuario the new object's full name is what this
     * method returns.
     */
    public String getDisplayName() {
        return usuario.getFullName();
    }

    /**
     * Explorer views that support HTML names use this in place of the plain name: red for users
     * flagged borrable in the constructor, black otherwise.
     */
    public String getHtmlDisplayName() {
        
        if(this.usuarioBorrable)
            return "<font color='FF0000'>" + usuario.getFullName() + "</font>";
        
        
        return "<font color='000000'>" + usuario.getFullName() + "</font>";
        
    }

    /**
     * A paste is only considered when the transfer carries nodes for a copy drag, and the choice
     * is delegated to getDropType. The paste types AbstractNode provides are always added
     * afterwards.
     */
    protected void createPasteTypes(Transferable t, List<PasteType> s) {
        Node[] nodes = NodeTransfer.nodes(t, NodeTransfer.DND_COPY);
        if (nodes != null) {
            PasteType paste = getDropType(t, 0, 0);
            if (paste != null) {
                s.add(paste);
            }
        }
        super.createPasteTypes(t, s);
    }

    public PasteType getDropType(Transferable t, int action, int index) {
        NodeTransfer.nodes(t, NodeTransfer.DND_COPY);

        return null;
    }


    /**
     * Each property is a PropertySupport.Reflection with a null setter, so it is read-only. Its
     * getter is resolved by name when the property is built, and a missing method throws
     * NoSuchMethodException.
     */
    protected Sheet createSheet() {
        Sheet sheet = Sheet.createDefault();
        Sheet.Set set = Sheet.createPropertiesSet();
        Usuario bean = usuario;
        try {
            Node.Property nameprop = new PropertySupport.Reflection(bean, String.class, "getSname", null);
            Node.Property apellidosprop = new PropertySupport.Reflection(bean, String.class, "getApellidos", null);
            Node.Property nidprop = new PropertySupport.Reflection(bean, Integer.class, "getIdentificador", null);
            Node.Property telprop = new PropertySupport.Reflection(bean, String.class, "getStel", null);
            Node.Property identprop = new PropertySupport.Reflection(bean, String.class, "getRolEnLector", null);
            Node.Property memoprop = new PropertySupport.Reflection(bean, String.class, "getSmemo", null);
            Node.Property validohasta = new PropertySupport.Reflection(bean, String.class, "getValidoHastaString", null);
            Node.Property hasfinger1prop = new PropertySupport.Reflection(bean, boolean.class, "hasBFINGER1", null);
            Node.Property hasfinger2prop = new PropertySupport.Reflection(bean, boolean.class, "hasBFINGER2", null);
            Node.Property hasproxprop = new PropertySupport.Reflection(bean, boolean.class, "hasProximity", null);
            Node.Property hastecladoprop = new PropertySupport.Reflection(bean, boolean.class, "hasTeclado", null);
            // Unlike the others, this property reflects over the node itself and calls isCAC
            // below, so the project is queried whenever the sheet reads the value.
            Node.Property isCAC = new PropertySupport.Reflection(this, boolean.class, "isCAC", null);
            Node.Property listaNids = new PropertySupport.Reflection(bean,String.class, "getListaNids", null);


            // setName gives the key that identifies each property in the set. Display names mostly
            // come from the shared Bundle; NID and ListaNids get fixed labels.
            nameprop.setName("SNAME");
            nameprop.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("SNAME"));
            apellidosprop.setName("apellidos");
            apellidosprop.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("apellidos"));
            validohasta.setName("validohasta");
            validohasta.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("validohasta"));
            isCAC.setName("ISCAC");
            nidprop.setName("NID");
            nidprop.setDisplayName("GLOBAL ID");
            telprop.setName("Telef.");
            telprop.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("TELEFONO"));
            identprop.setName("SIDENTIFIER");
            identprop.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("user_type"));
            memoprop.setName("Memo");
            // This is the one label read through NbBundle relative to Installer rather than from
            // the shared Bundle.
            memoprop.setDisplayName(NbBundle.getMessage(Installer.class, "usuarioMemoProperty_displayName"));
            hasfinger1prop.setName("¿Finger 1?");
            hasfinger1prop.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("have_finger_1"));
            hasfinger2prop.setName("¿Finger 2?");
            hasfinger2prop.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("have_finger_2"));
            hasproxprop.setName("HASPROX");
            hasproxprop.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("hasproximity"));
            hastecladoprop.setName("HASTECLADO");
            hastecladoprop.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("hasteclado"));
            listaNids.setName("ListaNids");
            listaNids.setDisplayName("ListaNids");
            isCAC.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("IS_CAC"));


            // The order of put calls is the order in which the properties appear in the set.
            set.put(nidprop);
            set.put(identprop);
            set.put(nameprop);
            set.put(apellidosprop);
            set.put(telprop);
            set.put(hasfinger1prop);
            set.put(hasfinger2prop);
            set.put(hasproxprop);
            set.put(hastecladoprop);

            // Counts the users selected in the main users window. If that window is hidden and the
            // group users window is showing, the group window's selection count is used instead.
            int NumSeleccionados = UsuariosTopComponent.getDefault().getSelectedUsers().length;
            
            if((!UsuariosTopComponent.getDefault().isShowing()) && UsuariosGrupoTopComponent.getDefault().isShowing())
                NumSeleccionados=UsuariosGrupoTopComponent.getDefault().getSelectedUsers().length;
            
            logger.debug("[createSheet]:: Numero seleccionados: " + Integer.toString(NumSeleccionados));

            // The per-user readers property is added only when zero or one user is selected; for
            // example, selecting three users leaves SLECTORES out of this sheet.
            if (NumSeleccionados<=1) {
                Node.Property lectores = new PropertySupport.Reflection(bean, int.class, "getsAllLectores", null);
                lectores.setName("SLECTORES");
                lectores.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("lectores_usuario"));
                set.put(lectores);
            }
            
            set.put(isCAC);
            set.put(memoprop);


            // The validity date is shown only in version 2 projects, which matches the expiry
            // checks in the constructor.
            if(proj.getVersion() == 2)
            set.put(validohasta);

        } catch (NoSuchMethodException ex) {
            logger.error("[createSheet]:: Error obtenido:", ex);
        } catch (Exception ex) {
            logger.error("[createSheet]:: Error obtenido:", ex);
        }
        // Reached even after an exception, so a failure yields a set holding the properties put
        // before the error rather than no sheet.
        sheet.put(set);
        return sheet;
    }

    /**
     * Looks the user up in the project's CAC by the first credential present. The proximity code
     * is tried first, then the keypad code; only when both are null or empty is the numeric
     * identifier, as a string, used. The boolean passed to existsUserCAC_light tells which code is
     * being checked. For example, a user with an empty proximity code and a keypad code set is
     * checked by keypad code with false.
     */
    public boolean isCAC() {
        boolean existe = false;

        if(this.usuario.getCodigoProximidad()!=null && !this.usuario.getCodigoProximidad().equals(""))
        {
            existe = proj.existsUserCAC_light(this.usuario.getCodigoProximidad(),true);
        }
        else if(this.usuario.getCodigoTeclado()!= null && !this.usuario.getCodigoTeclado().equals(""))
        {
            existe = proj.existsUserCAC_light(this.usuario.getCodigoTeclado(), false);
        }
        else
            existe = proj.existsOnlyFingerUserCAC_light(String.valueOf(this.usuario.getIdentificador()));


        return existe;
    }

    /**
     * The SystemAction singletons act on whatever nodes are selected. RenameAction and
     * ModifyUserAction are built fresh for this node's user on each call.
     */
    public Action[] getActions(boolean context) {
        Action[] result = null;

        // Reads as (special and security) or not special. Ordinary users, and special users whose
        // security flag is true, get the add-to-CAC action; other special users get the same list
        // without AddtoCACActionCookie.
        if(this.usuario.soyUsuarioEspecial() && this.usuario.getSecurity() || !this.usuario.soyUsuarioEspecial())
        result = new Action[]{
                    SystemAction.get(ExportMultipleUsersActionCookie.class),
                    SystemAction.get(DeleteMultipleUsersActionCookie.class),
                    new RenameAction(),
                    new ModifyUserAction(usuario),
                    SystemAction.get(AddtoCACActionCookie.class),
                    SystemAction.get(ExportToExcel.class)
                };
        else
        result = new Action[]{
                    SystemAction.get(ExportMultipleUsersActionCookie.class),
                    SystemAction.get(DeleteMultipleUsersActionCookie.class),
                    new RenameAction(),
                    new ModifyUserAction(usuario),
                    SystemAction.get(ExportToExcel.class)
                };
        return result;
    }

    public void propertyChange(PropertyChangeEvent evt) {

        if (evt.getPropertyName().equalsIgnoreCase("state")) {
            if (evt.getNewValue().toString().equalsIgnoreCase("DONE")) {
            }
        }
    }


    /**
     * Always true, so the node allows destroy whatever the user.
     */
    public boolean canDestroy() {
        return true;
    }

    /**
     * Opens the rename dialog for the user captured when the action was created.
     */
    private final class RenameAction extends AbstractAction {
        private final Logger logger = Logger.getLogger(getClass().getName());

        private FingerReaderProject proj;
        private WizardDescriptor.Panel[] panels;
        private AccionesadministradorService srvAccAdm = null;
        private Usuario usr;

        private Administrador adm;
        private UsuarioService srvUsr = null;
        private GrupoService srvGrp = null;
        private LectorService srvLect = null;
        private VistaUsuarioLectorService srvVista = null;

        /**
         * Set by the window listener when the dialog's window is closed, and reset to false before
         * each show.
         */
        private boolean dialogoCerrado = false;

        public RenameAction() {
            putValue(Action.NAME, bundle.getString("renombrarUsuario1"));
            // Captures usuario at creation. Because getActions builds a new instance on each call,
            // a later setUsuario is picked up the next time the actions are requested.
            usr = usuario;
            proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
            srvAccAdm = CentralLookup.getDefault().lookup(AccionesadministradorService.class);
            adm = CentralLookup.getDefault().lookup(Administrador.class);
            srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            srvGrp = CentralLookup.getDefault().lookup(GrupoService.class);
            srvLect = CentralLookup.getDefault().lookup(LectorService.class);
            srvVista = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
        }

        public void actionPerformed(ActionEvent ev) {
            this.logger.debug("[ModifyUserAction.actionPerformed]  entrada:: usuario=" + usr);

                RenameUserPanel renamePanel = new RenameUserPanel(null,usr);
                dialogoCerrado = false;
                renamePanel.addWindowListener(new WindowAdapter() {

                    @Override
                    public void windowClosing(WindowEvent e) {
                        dialogoCerrado = true;
                    }

                });
                renamePanel.setVisible(true);

            this.logger.debug("[ModifyUserAction.actionPerformed]  retorna::");
        }
    }

    /**
     * Deletes this node's user after confirmation, but refuses when the user is master 1 and is
     * still assigned to any reader.
     */
    private final class DeleteAction extends AbstractAction {

        public DeleteAction() {
            putValue(Action.NAME, bundle.getString("borrarUsuario1"));
        }

        public void actionPerformed(ActionEvent e) {

            // The readers are queried twice, once for this test and once to build the list of
            // readers shown in the warning.
            if (usuario.soyMaster1() && !srvVista.obtenerLectoresUsuario(usuario.getIdentificador()).isEmpty()) {

                String mensaje = bundle.getString("AvisoBorradoMaster1") + ":\n";
                mensaje += BaseUtils.listToString(srvVista.obtenerLectoresUsuario(usuario.getIdentificador().intValue()), ", ");

                NotifyDescriptor.Message msg = new NotifyDescriptor.Message(mensaje);
                DialogDisplayer.getDefault().notify(msg);

                logger.debug("Usuario no borrable.");
                logger.debug(mensaje);

            } else {

                NotifyDescriptor.Confirmation question = new NotifyDescriptor.Confirmation(bundle.getString("borrarUsuario2"), bundle.getString("borrarUsuario1"), NotifyDescriptor.YES_NO_OPTION);
                // Only an explicit Yes deletes; No or closing the dialog leaves everything
                // unchanged.
                if (DialogDisplayer.getDefault().notify(question) == NotifyDescriptor.YES_OPTION) {
                    try {
                        // The order matters. The user is removed through the service, then the
                        // node is destroyed and its removal announced, then the admin action is
                        // logged from the user's snapshot, and finally the users, group,
                        // reader-network and incident windows reload. If any step throws, the
                        // steps after it are skipped and the error is only logged.
                        srvUsr.eliminarUsuario(usuario);
                        destroy();
                        fireNodeDestroyed();
                        //Generamos Acciones de Log del Administrador
                        srvAccAdm.generarAccionAdmin(adm, usuario.getSnapShot(), Tipoaccionadministrador.ACCION_BORRA_USR, null); //6: DELETE USER

                        UsuariosTopComponent.getDefault().cargarUsuarios();
                        UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
                        RedLectoresTopComponent.getDefault().refreshSecciones();
                        IncidenciasTopComponent.getDefault().cambioDeProyecto();
                    } catch (Exception e1) {
                        logger.error("Error obtenido:", e1);
                    }
                }
            }
            
        }


    }

}
