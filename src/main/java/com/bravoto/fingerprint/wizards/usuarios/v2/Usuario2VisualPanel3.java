/*
 * Wizard page for editing a user's group memberships and showing the sections that result. Its
 * upper half is a table listing every group with a check flag. Its lower half is an OutlineView
 * tree of sections built from SeccionService and the current user. Membership state is held in
 * UsuarioService's wizard list (asistenteGetGrupoList), not in this panel. A click in the table
 * runs the master1 rule, toggles the flag, tells the service, and then rebuilds the tree.
 * setUsuario must run before any click, because the rule check reads the stored user.
 */
package com.bravoto.fingerprint.wizards.usuarios.v2;

import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.nodos.wizards.NodosRootNode;
import com.bravoto.fingerprint.nodos.wizards.SelectionChildrenKeys;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JPanel;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.explorer.ExplorerManager;
import org.openide.nodes.Node;

public final class Usuario2VisualPanel3 extends JPanel implements ExplorerManager.Provider {
    /**
     * Provides the root for outlineView1. setContexto replaces the root context on each rebuild.
     */
    private ExplorerManager em = new ExplorerManager();
    private Usuario user = null;
    private SeccionService srvSec = null;
    private GrupoService srvGrp = null;
    private UsuarioService srvUsr = null;
    /**
     * Model columns are 0 id, 1 name, 2 Boolean member flag and 3 the Grupo object itself. Column
     * 3 is hidden from the view but is still read by index from the model.
     */
    private DefaultTableModel def;
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    private final Logger logger = Logger.getLogger(this.getClass().getName());

    public Usuario2VisualPanel3() {
        initComponents();
        removeColumnSelectorFromReaderTable();
        def = (DefaultTableModel) tablaGrupos.getModel();
        srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        srvGrp = CentralLookup.getDefault().lookup(GrupoService.class);
        srvSec = CentralLookup.getDefault().lookup(SeccionService.class);
        // Removes only the view column, so the Grupo objects stay in the model for
        // tablaGruposMouseClicked to read at model index 3.
        tablaGrupos.removeColumn(tablaGrupos.getColumnModel().getColumn(3));
    }

    @Override
    public String getName() {
        return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("GESTION_GRUPOS_LECTORES");
    }

    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel3 = new javax.swing.JPanel();
        scroll1 = new javax.swing.JScrollPane();
        tablaGrupos = new javax.swing.JTable();
        jLabel2 = new javax.swing.JLabel();
        jPanel2 = new javax.swing.JPanel();
        outlineView1 = new org.openide.explorer.view.OutlineView();

        setPreferredSize(new java.awt.Dimension(452, 232));
        setLayout(new java.awt.GridLayout(2, 0));

        jPanel3.setLayout(new java.awt.BorderLayout());

        // Starts with one placeholder row, which is cleared when cargaDatosTablaGrupos first runs.
        // No cell is editable, so the Boolean checkbox column changes only through the mouse
        // handler.
        tablaGrupos.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {
                {null, null, null, null}
            },
            new String [] {
                "", "", "", ""
            }
        ) {
            Class[] types = new Class [] {
                java.lang.Object.class, java.lang.Object.class, java.lang.Boolean.class, java.lang.Object.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        tablaGrupos.getTableHeader().setReorderingAllowed(false);
        tablaGrupos.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                tablaGruposMouseClicked(evt);
            }
        });
        scroll1.setViewportView(tablaGrupos);
        tablaGrupos.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("Usuario2VisualPanel3.tabla.col0"));
        tablaGrupos.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("Usuario2VisualPanel3.tabla.col1"));
        tablaGrupos.getColumnModel().getColumn(2).setHeaderValue(bundle.getString("Usuario2VisualPanel3.tabla.col2"));
        tablaGrupos.getColumnModel().getColumn(3).setHeaderValue(bundle.getString("Usuario2VisualPanel3.tabla.col3"));

        jPanel3.add(scroll1, java.awt.BorderLayout.CENTER);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, bundle.getString("Usuario2VisualPanel3.jLabel2.text")); // NOI18N
        jPanel3.add(jLabel2, java.awt.BorderLayout.PAGE_START);

        add(jPanel3);

        jPanel2.setEnabled(false);
        jPanel2.setLayout(new java.awt.BorderLayout());

        outlineView1.setAutoscrolls(true);
        outlineView1.setEnabled(false);
        outlineView1.setName(""); // NOI18N
        jPanel2.add(outlineView1, java.awt.BorderLayout.CENTER);

        add(jPanel2);
    }
    // </editor-fold>//GEN-END:initComponents

    private void tablaGruposMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_tablaGruposMouseClicked
        logger.debug("tablaGruposMouseClicked");
        int sele = this.tablaGrupos.getSelectedRow();
        // Runs before the sele >= 0 check. With no row sorter set, JTable returns the index
        // unchanged, so -1 stays -1 and the guard below skips it.
        int seleccion = this.tablaGrupos.convertRowIndexToModel(sele);
        if (sele >= 0) {
            boolean selected = ((Boolean) def.getValueAt(seleccion, 2)).booleanValue();
            Grupo gr = (Grupo) def.getValueAt(seleccion, 3);
            // Passes the intended new state, the inverse of the current flag. If the rule refuses,
            // neither the table nor the service changes.
            if(!checkEventCanProceed(!selected, gr)){
                return;
            }
            // The table flag and the service's wizard list are updated together so they stay in
            // step. setContexto then rebuilds the section tree for the new memberships.
            if (selected) {
                this.def.setValueAt(Boolean.valueOf(false), seleccion, 2);
                srvUsr.asistenteEliminarDeGrupo(gr);
            } else {
                this.def.setValueAt(Boolean.valueOf(true), seleccion, 2);
                srvUsr.asistenteAsociaraGrupo(gr);
            }
            setContexto();
        }
    }//GEN-LAST:event_tablaGruposMouseClicked

    public void setContexto() {
        logger.debug("setContexto");
        List<Seccion> connectors = null;
        connectors = srvSec.findSeccionEntities();
        // The tree is rebuilt from all sections plus the current user, which may still be null if
        // setUsuario has not run.
        this.em.setRootContext(new NodosRootNode(new SelectionChildrenKeys(connectors, this.user, false)));
        Node[] nodes = this.em.getRootContext().getChildren().getNodes();
        // Only the top-level nodes are expanded. Deeper nodes stay collapsed.
        for (int i = 0; i < nodes.length; i++) {
            this.outlineView1.expandNode(nodes[i]);
        }
    }

    public void cargaDatosTablaGrupos() {
        logger.debug("cargaDatosTablaGrupos");
        List listagrupos = this.srvGrp.findGrupoEntities();
        vaciarTableModel();
        Iterator it = listagrupos.iterator();
        while (it.hasNext()) {
            Grupo grupo = (Grupo) it.next();
            ArrayList v = new ArrayList();
            v.add(grupo.getIdGrupo());
            v.add(grupo.getNombre());
            // A group is flagged when the wizard list contains it, using Grupo equality. A null
            // list leaves every flag false.
            if (srvUsr.asistenteGetGrupoList() != null && srvUsr.asistenteGetGrupoList().contains(grupo)) {
                v.add(Boolean.valueOf(true));
            } else {
                v.add(Boolean.valueOf(false));
            }
            v.add(grupo);
            def.addRow(v.toArray());
        }
    }

    public void vaciarTableModel() {
        logger.debug("vaciarTableModel");
        try {
            // getRowCount() shrinks as rows go, so the loop can stop with rows left. Example: 4
            // rows → 3 removed, 1 left. setNumRows(0) clears the remainder. On an empty model,
            // removeRow(0) throws and the catch ends the method with the model already empty.
            for (int i = 0; i <= this.tablaGrupos.getRowCount(); i++) {
                def.removeRow(0);
            }
            def.setNumRows(0);
        } catch (Exception ex) {
        }
    }

    public void setUsuario(Usuario usuario) {
        logger.debug("setUsuario");
        // The user is stored before anything else because master1ConditionOK reads it later, on
        // clicks.
        this.user = usuario;
        cargaDatosTablaGrupos();
        // Keeps at most one instance of this panel registered in CentralLookup by removing the
        // previously registered one before adding this one.
        Usuario2VisualPanel3 old1 = CentralLookup.getDefault().lookup(Usuario2VisualPanel3.class);
        if (old1 != null) {
            CentralLookup.getDefault().remove(old1);
        }
        CentralLookup.getDefault().add(this);
    }

    public Usuario getUsuario() {
        return this.user;
    }

    public ExplorerManager getExplorerManager() {
        return this.em;
    }

    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private org.openide.explorer.view.OutlineView outlineView1;
    private javax.swing.JScrollPane scroll1;
    private javax.swing.JTable tablaGrupos;
    // End of variables declaration//GEN-END:variables

    private void removeColumnSelectorFromReaderTable() {
        this.outlineView1.addPropertyChangeListener("UPPER_RIGHT_CORNER", new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Any non-null corner set by the OutlineView is replaced with null. That
                // replacement fires again with a null value, which this guard ignores, so the
                // listener does not loop.
                if (evt.getNewValue() != null) {
                    Usuario2VisualPanel3.this.outlineView1.setCorner("UPPER_RIGHT_CORNER", null);
                }
            }
        });
    }
    
    /* check event can proceed*/
    protected boolean checkEventCanProceed(boolean intendedCheckState, Grupo group){
        boolean canProceed = false;
        // The master1 rule is currently the only condition checked.
        canProceed = master1ConditionOK(this.getUsuario(), group, intendedCheckState);
        return canProceed;
    }
    
    /* if the unchecking of a checkbox is intended, check the master1 rule*/
    protected boolean master1ConditionOK(Usuario user, Grupo group, boolean intendedCheckState){
        boolean conditionOK = false;
        List<Grupo> userGroupsAsBeforeWizard = null;
        
        // Blocks only when a master1 user is being removed from a group that the user belonged to
        // and that has readers, and shows a dialog when it does. Every other case, including
        // adding to a group, returns true. user must not be null.
        if(user.soyMaster1()){
            if(!intendedCheckState){//remove from group
                // Uses the user's own group list, which is the membership as it was before the
                // wizard, not the service's wizard list. So removing a group added during this
                // wizard is always allowed.
                userGroupsAsBeforeWizard = user.getGrupoList();
                if(userGroupsAsBeforeWizard != null && userGroupsAsBeforeWizard.contains(group) && group.tieneLectores()){//group should now be removed
                    conditionOK = false;
                    NotifyDescriptor nd = new NotifyDescriptor.Message(
                    bundle.getString("noSePuedeDesasociarMaster1DeGrupoConLectores"));
                    DialogDisplayer.getDefault().notify(nd);
                }else{
                    conditionOK = true;
                }
            }else{//include in group
                conditionOK = true;
            }
        
        }else{
            conditionOK = true;
        }
        return conditionOK;
    }


}
