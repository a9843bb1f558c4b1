/*
 * Builds one tree node per section from a collection of sections, for a wizard that assigns
 * readers to a user. Each section node finds its enabled state from the system ports reported by
 * DeviceDetector and grays its name when disabled. It creates reader children only when enabled or
 * when showChildrenIfDisabled allows. The node starts checked only if every project reader of that
 * section appears in the user's reader list. Its lookup holds a section CheckNode and a
 * LectorUsuarioSelectable; a property change on the selectable checks or unchecks every child
 * reader node.
 */
package com.bravoto.fingerprint.nodos.wizards;

import com.bravoto.devicesdetector.DeviceDetector;
import com.bravoto.finger.Utils;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.openide.explorer.view.CheckableNode;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

public class SelectionChildrenKeys extends Children.Keys<Seccion> implements ChangeListener {

    private final Logger logger = Logger.getLogger(this.getClass().getName());
    private LectorService  srvLect = null;
    private UsuarioService  srvUsr = null;
    ArrayList sectionArray= new ArrayList();
    /**
     * The list returned by Utils.getFilteredArrayList() is cleared and refilled with every reader
     * from LectorService each time an instance is built.
     */
    ArrayList filteredList = Utils.getFilteredArrayList();
    /**
     * Held by reference and passed directly to setKeys, so it is read when addNotify runs.
     */
    private final Collection<Seccion> connectors;
    private final Usuario user;
    private boolean checkEnabledIfSectionEnabled;
    private boolean showChildrenIfDisabled;
    

    /**
     * Shorthand that still shows reader children for disabled sections.
     */
    public SelectionChildrenKeys(Collection<Seccion> connectors, Usuario usuario, boolean checkEnabledIfSectionEnabled) {
        this(connectors, usuario, checkEnabledIfSectionEnabled, true);
    }
    
    public SelectionChildrenKeys(Collection<Seccion> connectors, Usuario usuario, boolean checkEnabledIfSectionEnabled, boolean showChildrenIfDisabled) {
        this.connectors = connectors;
        this.user = usuario;
        

        
        
        filteredList.clear();
        srvLect = CentralLookup.getDefault().lookup(LectorService.class);
        // Both services are also used by the inner section nodes when they compute their initial
        // selection.
        srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);

        for (Lector lector : srvLect.findLectorEntities()) {
            filteredList.add(lector);
        }
        
        this.checkEnabledIfSectionEnabled = checkEnabledIfSectionEnabled;
        this.showChildrenIfDisabled = showChildrenIfDisabled;

    }

    /**
     * Runs when the children are first needed; setKeys then calls createNodes once for each
     * section in connectors.
     */
    @Override
    protected void addNotify() {
        sectionArray.clear();
        for (Seccion sec : connectors){
            sectionArray.add(sec.getNombre());
        }        
        setKeys(connectors);
    }

    @Override
    protected Node[] createNodes(Seccion seccion) {

        LectorUsuarioSelectable sectionObject = new LectorUsuarioSelectable();

        sectionObject.setName(seccion.getNombre());

        Node[] nodes = null;
        try {
            nodes = new Node[1];
            // A fresh InstanceContent backs each node's lookup; the node constructor adds the
            // CheckNode and the selectable to it.
            nodes[0] = new UserForm_NodoSecciones(user, seccion, sectionObject, new InstanceContent(), checkEnabledIfSectionEnabled, showChildrenIfDisabled);

        } catch (IntrospectionException ex) {
            logger.error("[createNodes]:: Error obtenido:", ex);
            return null;
        }

        return nodes;

    }

    @Override
    public void stateChanged(ChangeEvent e) {
        
    }

    /**
     * Non-static so it can use the outer srvLect and srvUsr services.
     */
    public class UserForm_NodoSecciones extends AbstractNode {

        private final Usuario user;
        private final Seccion seccion;
        
        private boolean showChildrenIfDisabled;
        private boolean checkEnabledIfSectionEnabled;

        // Indica si el nodo está deshabilitado o no. 
        protected boolean enabled;
        /**
         * Gray used to wrap the display name of a disabled section.
         */
        static public final String COLOR_DESACTIVADA = "#7F7F7F";

        
        @SuppressWarnings("LeakingThisInConstructor")
        public UserForm_NodoSecciones(Usuario usuario, Seccion section, LectorUsuarioSelectable objeto, InstanceContent ic, boolean checkEnabledIfSectionEnabled, boolean showChildrenIfDisabled) throws IntrospectionException {
            // Starts as a leaf; initChildren replaces the children once the enabled state is
            // known.
            super(Children.LEAF, new AbstractLookup(ic));
            user = usuario;
            seccion = section;            
            
            this.showChildrenIfDisabled = showChildrenIfDisabled;
            this.checkEnabledIfSectionEnabled = checkEnabledIfSectionEnabled;
            // Calculamos si la sección debe estar deshabilitada (color gris)
            initEnabledState();
            // Creamos los hijos en consecuencia
            initChildren();

            // Stays true unless some project reader of this section is missing from the user's
            // list; a section with no project readers stays selected.
            boolean isSelectedSection = true;

            boolean encontrado;
            Collection<Lector> proyReadersList;
            Lector r1Proy, r2User;
            proyReadersList = srvLect.findLectorEntities();
            Collection<Lector> userReaderList;
            // The flag also selects the source of the user's readers: the wizard's own list or the
            // list from asistenteGetLectorListFromGrupos.
            if (checkEnabledIfSectionEnabled){
                userReaderList = srvUsr.asistenteGetLectorList();
            }
            else{
                userReaderList = srvUsr.asistenteGetLectorListFromGrupos();
            }

            //Iteramos por todos los lectores del proyecto y/o por los permitidos
            if (seccion != null)
                for (Iterator it = proyReadersList.iterator(); it.hasNext();) {
                    encontrado = true;
                    r1Proy = (Lector) it.next();
                    if (r1Proy.getIdSeccion() != null && (r1Proy.getIdSeccion().getIdSeccion() == section.getIdSeccion())) {
                        encontrado = false; //Por diseño del panel debemos comprobar si los lectores del usuario a crear ya
                        //son hijos del connect al que corresponde cada lector del proyecto
                        //también se ha de comprobar que los lectores del proyecto estén permitidos para el usuario
                        if (userReaderList != null) {
                            for (Iterator userIterator = userReaderList.iterator(); userIterator.hasNext();) {
                                r2User = (Lector) userIterator.next();
                                if (r2User.getIdSeccion() != null && r2User.getIdSeccion().getIdSeccion() == section.getIdSeccion()) //de la misma RA y mismo número de lector 
                                {
                                    // A match needs both the same section id and the same reader
                                    // id; e.g. project reader 2 of section 5 is found only if the
                                    // user list holds reader 2 of section 5.
                                    if (r2User.getIdLector() == r1Proy.getIdLector()) {
                                        encontrado = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!encontrado) {
                            isSelectedSection = false;
                            break;
                        }

                    }
                }

            logger.debug("[createNodes]:: Seccion " + seccion.getNombre() + " seleccionada: " + isSelectedSection);
            
            // The CheckNode carries no reader, so its veto check takes the section path; its box
            // is enabled only for an enabled section with the flag set.
            ic.add(new CheckNode(null, seccion, user, isSelectedSection, checkShouldBeEnabled()));
            ic.add(objeto);

            // Set before the listener below is attached, so this initial value does not cascade to
            // the child reader nodes.
            objeto.setChosen(isSelectedSection);
            setDisplayName(objeto.getName());
            setIconBaseWithExtension("com/bravoto/fingerprint/images/drive_network.png");

            // Any property change on the selectable makes every child reader node match isChosen;
            // a leaf node has zero children, so nothing happens.
            objeto.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {

                    if (objeto.isChosen()) {  
                        
                        for (int n = 0; n < getChildren().getNodesCount(); n++) {
                            ((SelectionChildrenKeysLectores.DemoNodeLector) getChildren().getNodeAt(n)).check(true);
                        }
                    } else {
                        for (int n = 0; n < getChildren().getNodesCount(); n++) {
                            ((SelectionChildrenKeysLectores.DemoNodeLector) getChildren().getNodeAt(n)).check(false);
                        }
                    }
                }
            });
        }

        /**
        * Checks (or unchecks) this node.
        * @param state 
        */
        public void check(boolean state) {
            
            // The lookup's CheckableNode is the CheckNode added in the constructor, so this runs
            // its veto, service calls and listener notifications.
            CheckableNode checkable = getLookup().lookup(CheckableNode.class);
            if (checkable != null) {
                    
                    checkable.setSelected(state);
            }
        }
        
        /**
        * Checks (or unchecks) this node.
        * @param state 
        */
        public void checkonly(boolean state) {
            
            // Follows exactly the same path as check.
            CheckableNode checkable = getLookup().lookup(CheckableNode.class);
            if (checkable != null) {
                    
                    checkable.setSelected(state);
            }
        }

        /**
         * Only children existing now receive the listener; reader nodes created later do not.
         */
        public void addChangeListenerToChildren(ChangeListener cl){
            for (int n = 0; n < getChildren().getNodesCount(); n++) {
                ((SelectionChildrenKeysLectores.DemoNodeLector) getChildren().getNodeAt(n)).addChangeListener(cl);
            }                            
        }
        
        public void addChangeListener(ChangeListener cl){
            CheckNode cn = null;
             // The CheckNode added in the constructor is assumed present; CheckNode ignores a
             // listener it already holds.
             cn = getLookup().lookup(CheckNode.class);
             cn.addChangeListener(cl);
        }
        public boolean isEnabled() { return enabled;  } // acceso al atributo

        /**Iniciamos el estado del nodo *(enabled, etc.) */
        private void initEnabledState() {
            DeviceDetector devDetector = null;

            devDetector = CentralLookup.getDefault().lookup(DeviceDetector.class);
            
            // A section counts as enabled according to its own test against the system port list
            // that DeviceDetector returns.
            boolean sectionEnabled = seccion.isEnabled(devDetector.getListaPuertosSistema());
            
            setEnabled(sectionEnabled);
        }




        public void setEnabled(boolean enabled) {    // modificador del campo enabled que, además, actualiza la presentación del nodo
            // The old name is captured before the flag changes, because getHtmlDisplayName depends
            // on it; firing the change lets views repaint.
            String oldName = getHtmlDisplayName();
            this.enabled = enabled;
            fireDisplayNameChange(oldName, getHtmlDisplayName());
        }

        public String getHtmlDisplayName()  // retorna el nombre que debe ser pintado
                                            // cuando se realiza el repaint del propio nodo
        {
            String htmlDisplayName = null;
            if (isEnabled()) {
                htmlDisplayName = getDisplayName();
            }
            else {
                // A disabled section named Norte renders as <font
                // color='#7F7F7F'><i>Norte</i></font>.
                htmlDisplayName = "<font color='" + COLOR_DESACTIVADA + "'><i>" + getDisplayName() + "</i>" + "</font>";
            }
            return htmlDisplayName;
        }

        private void initChildren()
        {
            // si el nodo no está habilitado, 
            // sólo se muestran los hijos si showChildrenIfDisabled lo indica
            boolean showChildren;
            if (isEnabled()) {
                showChildren = true;
            } 
            else {
                // A disabled section shows its readers only when showChildrenIfDisabled is true.
                showChildren = showChildrenIfDisabled;
            }
            // si debe tener hijos, le creamos las componentes (hijos)
            if (showChildren) {
                // The reader children receive the same section, user and check flag as this node.
                setChildren(new SelectionChildrenKeysLectores(seccion, user, checkEnabledIfSectionEnabled));
            }
            // si no, se queda sin hijos
            else {
                setChildren(Children.LEAF);
            }
        }

        
        protected final boolean checkShouldBeEnabled() {
            // A disabled section always gets a disabled check box, whatever the flag says.
            return isEnabled() ? checkEnabledIfSectionEnabled : false;
        }
    }    
}
