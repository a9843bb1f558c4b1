/*
 * NetBeans window that shows the configured sections as a tree and offers a button to create a new
 * section. The tree is a BeanTreeView driven by the ExplorerManager, whose root is a RedRootNode
 * over a SeccionChildFactory built from the section list. vaciar installs an empty root, while
 * refreshSecciones reloads the list from SeccionService and expands the first two levels. A static
 * instance, set by every constructor call and by setDefault, backs getDefault. getFreeConnectors
 * compares the serial connectors with the sections to find those that no section uses yet.
 */
package com.bravoto.fingerprint.windows.red;

import com.bravoto.comm.serial.SerialPortSelectorTopComponent;
import com.bravoto.core.FrmxDriver;
import com.bravoto.fingerprint.actions.secciones.NuevaSeccionAction;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.nodos.red.RedRootNode;
import com.bravoto.fingerprint.nodos.secciones.SeccionChildFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.apache.log4j.Logger;
import org.openide.awt.Mnemonics;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.windows.TopComponent;

/**
 * TopComponent.
 */
@TopComponent.Description(preferredID = "RedLectoresTopComponent",
				  persistenceType = TopComponent.PERSISTENCE_ONLY_OPENED)
public final class RedLectoresTopComponent extends TopComponent implements ExplorerManager.Provider {
    private final Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Fija la instancia por defecto del TopComponente.
     * @param redLectoresTopComponent instancia
     */
    public static void setDefault(RedLectoresTopComponent redLectoresTopComponent) {
        instance = redLectoresTopComponent;
    }

    /**
     * Holds the tree root and selection; transient, so Java serialization skips it.
     */
    private transient ExplorerManager explorerManager = new ExplorerManager();
    
    /**
     * Looked up in the constructor and again in cambioDeProyecto; if the lookup returns null,
     * refreshSecciones fails and only logs the error.
     */
    private SeccionService srvSec=null;
    
    private List listaSecciones;

    private static RedLectoresTopComponent instance;    
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");

    
    /**
     * Constructor de la clase.
     */
    public RedLectoresTopComponent() {
        initComponents();
        srvSec=CentralLookup.getDefault().lookup(SeccionService.class);
        setName(bundle.getString("CTL_RedLectoresTopComponent"));
        setDisplayName(bundle.getString("CTL_RedLectoresTopComponent"));
        setToolTipText(bundle.getString("HINT_RedLectoresTopComponent"));

        // Publishes the explorer manager's selected nodes and this action map through the
        // component lookup, so global actions see the selected node.
        associateLookup(ExplorerUtils.createLookup(explorerManager, getActionMap()));
        // Starts with an empty root so the tree is valid before any sections have been loaded.
        vaciar();
        // Assigned last; every construction replaces the shared instance, including constructions
        // not made through getDefault.
        instance = this;

    }
        
    /**
     * Obtiene la instancia por defecto del TopComponente.
     * @return RedLectoresTopComponent
     */
    public static synchronized RedLectoresTopComponent getDefault() {
        // Lazy creation under the class lock; setDefault is not synchronized and may replace the
        // instance at any time.
        if (instance == null) {
            instance = new RedLectoresTopComponent();
        }
        return instance;
    }



    private void initComponents() {//GEN-BEGIN:initComponents
        beanTreeView1 = new BeanTreeView();
        jPanel1 = new JPanel();
        jButton1 = new JButton();

        setLayout(new BorderLayout());
        add(beanTreeView1, BorderLayout.CENTER);

        jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT));

        Mnemonics.setLocalizedText(jButton1, bundle.getString("redLectoresTopComponent.botonAdd")); // NOI18N
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1);

        jButton1.getAccessibleContext().setAccessibleName("");

        add(jPanel1, BorderLayout.PAGE_END);
    }//GEN-END:initComponents

    private void crearSeccion() {
		
        NuevaSeccionAction nuevaSeccionAction = new NuevaSeccionAction();

        ActionEvent event = null;
        // Synthetic event with this component as source, id 1 and command crearSeccion, so the
        // button runs NuevaSeccionAction directly.
        event = new ActionEvent(this, 1, "crearSeccion");

        nuevaSeccionAction.actionPerformed(event);
        
    }
    
private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
    
    crearSeccion();
    
}//GEN-LAST:event_jButton1ActionPerformed


    public void componentOpened() {
    }

    public void componentClosed() {
    }

    void writeProperties(java.util.Properties p) {
        // Only a version key is persisted; no tree content is stored.
        p.setProperty("version", "1.0");
    }

    void readProperties(java.util.Properties p) {
        p.getProperty("version");
    }

    public ExplorerManager getExplorerManager() {
        return explorerManager;
    }
    

    /**
     * Se pide al back-end que cargue las secciones existentes.
     * 
     */
    public void refreshSecciones(){

        try{
            listaSecciones = srvSec.findSeccionEntities();
            // Children are built synchronously (false), so getNodes below already returns the
            // section nodes that need expanding.
            RedRootNode rer = new RedRootNode(Children.create(new SeccionChildFactory(listaSecciones), false));
            
            explorerManager.setRootContext(rer);
            beanTreeView1.expandNode(rer);
            // Expands each section one level below the root; deeper nodes stay collapsed.
            Node[] nodes =rer.getChildren().getNodes();
            for (int i = 0; i < nodes.length; i++) {
                beanTreeView1.expandNode(nodes[i]);
            }
            beanTreeView1.repaint();
            
        }catch(Exception e){
            // On failure the previous root stays in place and the error is only logged.
            logger.error("Error obtenido:", e);
        }
       
    }
    

    /**
     * Vacía la lista.
     */
    public void vaciar(){
        this.listaSecciones = new ArrayList();
        // Children are created asynchronously here (true); with an empty list there is nothing to
        // expand.
        explorerManager.setRootContext(new RedRootNode(Children.create(new SeccionChildFactory(listaSecciones), true)));
        firePropertyChange("listaSecciones", this.listaSecciones,this.listaSecciones);     
    }
    
    /**
     * Cambio de proyecto.
     */
    public void cambioDeProyecto(){
        // Looks the service up again before reloading, so a SeccionService registered for the new
        // project is used.
        srvSec=CentralLookup.getDefault().lookup(SeccionService.class);
        refreshSecciones();
    }
    

    /**
     * Obtiene la lista de conectores libres para añadir una nueva sección.
     * @return conectores sin sección asignada, o null si no hay conectores
     */
    public Collection<FrmxDriver> getFreeConnectors(){
        Collection<FrmxDriver> freeConectors = new ArrayList<FrmxDriver>();

        Collection<FrmxDriver> conectores = SerialPortSelectorTopComponent.getDefault().getConnectors();
        // Null means there are no connectors at all; an empty collection means every connector
        // already has a section, so callers must check for both.
        if (conectores==null || conectores.isEmpty()){
            return null;
        } else {
            Iterator itConectores = conectores.iterator();
            while (itConectores.hasNext()){
                FrmxDriver drvSelected = (FrmxDriver) itConectores.next();
                // A connector is free when no section uses its unique identifier as connection
                // string; connectors A and B with one section on A yield only B.
                Collection<FrmxDriver> seccionesConector = srvSec.getSeccionesByConStr(drvSelected.getUniqueIdentifier());
                
                if (seccionesConector==null || seccionesConector.isEmpty()) {
                    //El config string está libre, se añade al modelo
                    freeConectors.add(drvSelected);
                }
            }
            return freeConectors;
        }
    }
    


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private BeanTreeView beanTreeView1;
    private JButton jButton1;
    private JPanel jPanel1;
    // End of variables declaration//GEN-END:variables
	


}
