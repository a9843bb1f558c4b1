/*
 * Shows the groups of the current project as a tree in a window, and adds new groups through a
 * button. cambioDeProyecto fetches the services from CentralLookup and then calls refreshGrupos,
 * which loads every group and rebuilds the root node of the ExplorerManager that backs the
 * BeanTreeView. The button checks that there is a main project, asks for a name and rejects
 * duplicates. It then saves the group, records an admin action, appends the group to the in-memory
 * list and rebuilds the tree. srvGrp and listaGrupos are only set by cambioDeProyecto,
 * refreshGrupos or vaciar, so one of these must run before a group is created.
 */
package com.bravoto.fingerprint.windows.grupos;

import com.bravoto.core.ChangeNodesListener;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.nodos.grupos.GrupoChildFactory;
import com.bravoto.fingerprint.nodos.grupos.GruposRootNode;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.windows.TopComponent;

@TopComponent.Description(preferredID = "GruposTopComponent", persistenceType = TopComponent.PERSISTENCE_NEVER)
public final class GruposTopComponent extends TopComponent implements ExplorerManager.Provider, PropertyChangeListener, LookupListener, ChangeNodesListener {



   
    /**
     * Replaces the shared instance that getDefault returns.
     */
    public static void setDefault(GruposTopComponent aDefault) {
        instance = aDefault;
    }

    private transient ExplorerManager explorerManager = new ExplorerManager();
    /**
     * Stays null until cambioDeProyecto runs; both the button handler and refreshGrupos call it.
     */
    private GrupoService srvGrp = null;
    private AccionesadministradorService srvAccAdm = null;
    private Administrador adm;
    /**
     * The button handler appends new groups here, so the tree is rebuilt from memory rather than
     * queried again.
     */
    private List<Grupo> listaGrupos;
    /**
     * Every constructor call overwrites this, so getDefault returns the most recently built
     * window.
     */
    private static GruposTopComponent instance;
    // Usado para internacionalización.
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");

    /**
     * initComponents must run first because it creates the tree view and the button.
     */
    public GruposTopComponent() {
        initComponents();
        instance = this;
        setName(bundle.getString("CTL_GruposTopComponent"));
        setToolTipText(bundle.getString("HINT_GruposTopComponent"));


      
        adm  = CentralLookup.getDefault().lookup(Administrador.class);
        srvAccAdm = CentralLookup.getDefault().lookup(AccionesadministradorService.class);
        explorerManager.setRootContext(new GruposRootNode());
        // Exposes the nodes selected in the tree through this window's lookup, together with the
        // action map.
        associateLookup(ExplorerUtils.createLookup(explorerManager, getActionMap()));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        beanTreeView1 = new BeanTreeView();
        jPanel1 = new JPanel();
        jButton1 = new JButton();

        setLayout(new BorderLayout());
        add(beanTreeView1, BorderLayout.CENTER);

        Mnemonics.setLocalizedText(jButton1, bundle.getString("Grupos.Boton.nuevo")); // NOI18N
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1);

        add(jPanel1, BorderLayout.EAST);
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
        // Without a main project the handler only shows a message and stops.
        if (OpenProjects.getDefault().getMainProject() == null) {
            // Notificar al administrador de que no hay un proyecto principal seleccionado
            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(
                    bundle.getString("noProject"));

            DialogDisplayer.getDefault().notify(msg);
            return;
        }




        // Preguntar por el nombre del grupo
        NotifyDescriptor.InputLine question = new NotifyDescriptor.InputLine(
                bundle.getString("crearGrupo1"),
                bundle.getString("crearGrupo2"),
                NotifyDescriptor.OK_CANCEL_OPTION,
                NotifyDescriptor.QUESTION_MESSAGE);

        String msg = "Grp_"+ System.currentTimeMillis();
        if (DialogDisplayer.getDefault().notify(question) != NotifyDescriptor.OK_OPTION)
            return;

        // Leading and trailing spaces are removed before the duplicate check, so " Ventas " is
        // looked up as "Ventas".
        msg = question.getInputText().trim();
        // Crear el grupo con este nombre
        Grupo gr = new Grupo();
        gr.setNombre(msg);

        try {
            List listaGrs = srvGrp.getGruposByName(msg);
            // Any match at all aborts creation with a message.
            if (listaGrs != null && listaGrs.size() > 0) {
                // Notificar al administrador de que el grupo ya existe
                NotifyDescriptor.Message msg2 = new NotifyDescriptor.Message(
                        bundle.getString("grupoExistente"));

                DialogDisplayer.getDefault().notify(msg2);
                return;
            }

            // The group is created before the action is logged, so its snapshot describes the
            // saved group. If either call throws, the stack trace is printed and the tree is left
            // as it was.
            srvGrp.create(gr);
              srvAccAdm.generarAccionAdmin(adm, gr.getSnapShot(), Tipoaccionadministrador.ACCION_NUEVO_GRUPO, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        // Recargar los grupos.
        listaGrupos.add(gr);
        // Rebuilds the root from listaGrupos with children created asynchronously (true).
        explorerManager.setRootContext(new GruposRootNode(Children.create(new GrupoChildFactory(listaGrupos), true)));


        //recarga combo en pestaña usuarios->grupos
        UsuariosGrupoTopComponent.getDefault().cargarCombos();

        // Refreshes the incidents window so it reflects the new group.
        IncidenciasTopComponent.getDefault().cambioDeProyecto();

    }//GEN-LAST:event_jButton1ActionPerformed

    @Override
    public void componentOpened() {
    }

    @Override
    public void componentClosed() {
    }

    void writeProperties(java.util.Properties p) {
        // Writes a fixed version tag.
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        // Reads the version tag but does not use its value.
        p.getProperty("version");
    }

    public void refreshGrupos() {
        //Recargar grupos dentro del arbol
        try {
            // Reloads every group from the service, replacing the list.
            listaGrupos = srvGrp.findGrupoEntities();
            // Children are created synchronously (false), so getNodes below already returns the
            // built group nodes to expand.
            GruposRootNode grn1= new GruposRootNode(Children.create(new GrupoChildFactory(listaGrupos), false));
            explorerManager.setRootContext(grn1);
            // The display name is set on the new root only after it has been installed.
            explorerManager.getRootContext().setDisplayName(bundle.getString("Grupos"));
            beanTreeView1.expandNode(grn1);
            Node[] nodes = grn1.getChildren().getNodes();
            // Expands one level, meaning each group node, but not their descendants.
            for(int i=0; i < nodes.length; i++) {
                beanTreeView1.expandNode(nodes[i]);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void vaciar() {

        // Installs an empty list, which a later group creation appends to.
        listaGrupos = new ArrayList<Grupo>();

        //Recargar Grupos dentro del arbol
        explorerManager.setRootContext(new GruposRootNode(
                Children.create(new GrupoChildFactory(listaGrupos), false)));
    }

    /**
     * Synchronized so that concurrent callers create at most one window lazily.
     */
    public static synchronized GruposTopComponent getDefault() {
        if (instance == null) {
            instance = new GruposTopComponent();
        }
        return instance;
    }

    public ExplorerManager getExplorerManager() {
        return explorerManager;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }

    @Override
    public void resultChanged(LookupEvent le) {
    }

    /**
     * Recupera los servicios del proyecto actual y recarga los grupos.
     */
    public void cambioDeProyecto(){
        // Services are fetched again for the new project before the groups are reloaded with them.
        srvGrp = CentralLookup.getDefault().lookup(GrupoService.class);
        srvAccAdm = CentralLookup.getDefault().lookup(AccionesadministradorService.class);
        refreshGrupos();
    }

    /**
     * Reloads the tree from the service whenever new nodes are signalled.
     */
    @Override
    public void newNodesEvent() {
        //sincronizo hijos GrupoChildFactory
        refreshGrupos();
        
    }

    



    // Variables declaration - do not modify//GEN-BEGIN:variables
    private BeanTreeView beanTreeView1;
    private JButton jButton1;
    private JPanel jPanel1;
    // End of variables declaration//GEN-END:variables
}
