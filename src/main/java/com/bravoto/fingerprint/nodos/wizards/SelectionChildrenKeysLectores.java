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

/**
 * Children para representar la lista de lectores y poder escuchar cambios (refresh)
 */
public class SelectionChildrenKeysLectores extends Children.Keys<Lector> implements ChangeListener {

    /**Logger*/
    private final Logger logger = Logger.getLogger(getClass().getName());

    /**Lista de lectores*/
    ArrayList FingerReaderList = Utils.getArrayList();
    /**Sección*/
    private final Seccion driver;
    /**Lista de todos los lectores*/
    private Collection<Lector> readers;
    /**Usuario*/
    private final Usuario user;
    /**Servicio de Lector*/
    private LectorService srvLect = null;
    /**Servicio de Usuario*/
    private UsuarioService srvUsr = null;
    /**Lista de lectores asociados por grupo*/
    private Collection<Lector> lectoresAsociadosPorGrupo;
    /**chequear lectores habilitados si el lector está habilitado*/
    private boolean checkEnabledIfReaderEnabled;

    /**
     * Constructor
     * @param driver Driver
     * @param usuario  Usuario
     */
    public SelectionChildrenKeysLectores(Seccion driver, Usuario usuario, boolean checkEnabledIfReaderEnabled) {
        // This section both filters the readers listed and decides the enabled state of each node.
        this.driver = driver;
        this.user = usuario;

        // Services are looked up once, when this object is built.
        srvLect = CentralLookup.getDefault().lookup(LectorService.class);
        srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        this.checkEnabledIfReaderEnabled=checkEnabledIfReaderEnabled;
    }

    /**
     * Recarga la lista
     */
    @Override
    protected void addNotify() {
        // The same list is reused on every refresh, so it is emptied first; otherwise each
        // stateChanged would append the same readers again.
        FingerReaderList.clear();

        readers = srvLect.findLectorEntities();

        for (Iterator it = readers.iterator(); it.hasNext();) {
            Lector elemento = (Lector) it.next();

           // Readers with no section are skipped, not compared; only those whose section equals
           // this driver are shown.
           if (elemento.getIdSeccion()!=null && elemento.getIdSeccion().equals(driver))
                FingerReaderList.add(elemento);
        }

        try {
            setKeys(FingerReaderList);
        } catch (Exception e) {
        }
    }

    /**
     * Crea nodos para los lectores.
     * @param iNumberValue
     * @return
     */
    @Override
    protected org.openide.nodes.Node[] createNodes(Lector iNumberValue) {

        boolean selected_reader = false;
        selected_reader = false;

        //precargar la lista de lectores por usuario y por grupo; se carga una vez por cada lector a mostrar
        Collection<Lector> lectorListUsr =null;
       // With the flag set, readers assigned directly to the user or through groups count as
       // selected; without it, only readers reached through groups do. The list is fetched again
       // for every reader node created.
       if(checkEnabledIfReaderEnabled){
            //lista de lectores de usuario+grupos
            lectorListUsr = srvUsr.asistenteGetLectorList();
       }
       else{
           //lista de lectores de grupos
           lectorListUsr = srvUsr.asistenteGetLectorListFromGrupos();
       }

        if (lectorListUsr!=null) { 
            for (Iterator it = lectorListUsr.iterator(); it.hasNext();) {
                Lector reader = (Lector) it.next();
                //si coincide el reader con la lista de lectores x usuario entonces pone al nodo en check.
                if (reader.getIdLector()==iNumberValue.getIdLector()) {
                    selected_reader = true;
                    break;
                }
            }
        } 

        boolean lectorAsociadoPorGrupo=false;
        // The group list is fetched only when the flag is set. Otherwise lectorAsociadoPorGrupo
        // stays false and the node never gets the group colour.
        if(checkEnabledIfReaderEnabled){
            //precargar la lista de lectores por grupo para marcar con color los lectores asociados por grupo
            lectoresAsociadosPorGrupo=srvUsr.asistenteGetLectorListFromGrupos();
            //determinar si algún lector a crear está asociado por grupo:
            lectorAsociadoPorGrupo=determinarSiLectorAsociadoPorGrupo(lectoresAsociadosPorGrupo, iNumberValue);
        }

        try {
            // Each node gets its own InstanceContent, so its lookup holds only its own CheckNode
            // and Lector.
            return new Node[]{new DemoNodeLector(iNumberValue, selected_reader, new InstanceContent(), lectorAsociadoPorGrupo, checkEnabledIfReaderEnabled)};
        } catch (IntrospectionException ex) {
            logger.error("[createNodes]:: Error obtenido: " + ex);
            return null;
        }
    }

    /**
     * Recarga la lista de lectores.
     * @param e
     */
    @Override
    public void stateChanged(ChangeEvent e) {
        // Re-running addNotify rebuilds the keys from the service, so reader changes show on the
        // next event.
        addNotify();
    }

    /**
     * Determina si el lector es asociado por grupo y se lo marca
     * @param lectoresAsociadosPorGrupo lectores asociados por grupos
     * @param lectorATestear lector a testear si pertenece a lector asociado por grupo
     * @ return true si se el lectorATestear está en la lista de lectores asociados por grupos. False, si no está asociado.
     */
    public static boolean determinarSiLectorAsociadoPorGrupo(Collection<Lector> lectoresAsociadosPorGrupo, Lector lectorATestear){

          Logger log = Logger.getLogger(SelectionChildrenKeysLectores.class);
          log.debug("[determinarSiLectorAsociadoPorGrupo] entrada::  lectoresAsociadosPorGrupo="+lectoresAsociadosPorGrupo+", lectorATestear="+lectorATestear);
          
          boolean lectorAsociadoPorGrupo=false;

          // A null collection gives false. Readers are matched by id only, and the first match
          // ends the search.
          if (lectoresAsociadosPorGrupo!=null) {
              for (Iterator it = lectoresAsociadosPorGrupo.iterator(); it.hasNext();) {
                  Lector lectorDeAsociados = (Lector) it.next();
                  if (lectorDeAsociados.getIdLector()==lectorATestear.getIdLector()) {
                      lectorAsociadoPorGrupo=true;
                      log.debug("[determinarSiLectorAsociadoPorGrupo]:: lectorAsociadoPorGrupo: "+lectorAsociadoPorGrupo);
                      break;
                  }
              }
          }
          log.debug("[determinarSiLectorAsociadoPorGrupo] retorna::  lectorAsociadoPorGrupo="+lectorAsociadoPorGrupo);
          return lectorAsociadoPorGrupo;
    }

    /**
     * 
     * Nodo de un lector. Hereda de la clase Abstracta 
     */
    public class DemoNodeLector extends AbstractNode {

        /**Color lector asociado por grupo*/
        public static final String COLOR_ASOCIADO_POR_GRUPO = "#009933";

        /**Color lector desactivado*/
        public static final String COLOR_DESACTIVADO = "#7F7F7F";

        /**Lector*/
        private final Lector lector;

        /**Lector asociado por grupo*/
        private Boolean lectorAsociadoPorGrupo;
        private boolean checkEnabledIfReaderEnabled;
        
        /** Enabled. */
        private boolean enabled;

        /**
         * HTML Name
         * @return HTML name
         */
        @Override
        public String getHtmlDisplayName() {
            // Disabled wins over group association: a disabled reader is grey and italic even if
            // it is associated by group.
            if (!isEnabled()) {
                return "<font color='" + COLOR_DESACTIVADO + "'>" + "<i>" + getDisplayName() + "</i>" + "</font>";
            } else {
                // Boolean.TRUE.equals also accepts the null passed by the four-argument
                // constructor, which is shown as not associated.
                if (Boolean.TRUE.equals(lectorAsociadoPorGrupo)) {
                    return "<font color='" + COLOR_ASOCIADO_POR_GRUPO + "'>" + getDisplayName() + "</font>";
                } else {
                    return getDisplayName();
                }
            }
        }




        /**
         * Paso el check a un estado permanentemente.
         * @param state Estado
         */
        public void check(boolean state) {
            CheckableNode checkNode = getLookup().lookup(CheckableNode.class);
            if (checkNode!=null) {
                checkNode.setSelected(state);
            }
        }

         /**
         * Retorna el estado del check.
         * @return Estado
         */
        public boolean isSelected() {
             CheckableNode checkNode = getLookup().lookup(CheckableNode.class);
             if (checkNode!=null) {
                 return checkNode.isSelected();
             }
             return false;
        }


        /**
         *  Constructor
         * @param iNumberValue Representado por el nodo
         * @param lookupContent  Lookup
         * @param checkEnabledIfReaderEnabled
         * @throws IntrospectionException
         */
        public DemoNodeLector(Lector iNumberValue, boolean selected,  InstanceContent lookupContent, boolean checkEnabledIfReaderEnabled) throws IntrospectionException {
            this(iNumberValue, selected,lookupContent, null, checkEnabledIfReaderEnabled);
        }

        /**
         *  Constructor
         * @param iNumberValue Representado por el nodo
         * @param lookupContent  Lookup
         * @param checkEnabledIfReaderEnabled
         * @param lectorAsociadoPorGrupo , indica si está presentando una lector de sus asociados por grupo ó no.
         * @throws IntrospectionException
         */
        public DemoNodeLector(Lector iNumberValue, boolean selected,  InstanceContent lookupContent, Boolean lectorAsociadoPorGrupo, boolean checkEnabledIfReaderEnabled) throws IntrospectionException {
            // The lookup wraps the content passed in, so objects added to lookupContent below
            // become visible through getLookup.
            super(Children.LEAF, new AbstractLookup(lookupContent));

            this.lector = iNumberValue;
            this.checkEnabledIfReaderEnabled = checkEnabledIfReaderEnabled;
            // Group association and the enabled state are set before the CheckNode is built,
            // because checkShouldBeEnabled reads the enabled flag that initEnabledState sets.
            setLectorAsociadoPorGrupo(lectorAsociadoPorGrupo);

            //determinar si se habilita o no el lector en campo "enabled"
            initEnabledState();

            //Implementación para poner el lector en check
            lookupContent.add(new CheckNode(iNumberValue,null, user,  selected, checkShouldBeEnabled()));

            //Lookup
            lookupContent.add(iNumberValue);

            //Nombre del bean
            setDisplayName(iNumberValue.toString());

            //icono
            setIconBaseWithExtension("com/bravoto/fingerprint/images/fingerreadericon24.jpg");


        }

        /**
         * Si este lector es presentado como un lector asociado por grupo
         * @return
         */
        public Boolean isLectorAsociadoPorGrupo() {
            return lectorAsociadoPorGrupo;
        }

        /**
         * Marca si poner este lector con color en la lista del wizard de usuarios
         * @param lectorAsociadoPorGrupo Lector asociado por grupo
         */
        public final void setLectorAsociadoPorGrupo(Boolean lectorAsociadoPorGrupo) {
            this.lectorAsociadoPorGrupo = lectorAsociadoPorGrupo;
        }

        /**
         * Agrega un listener para cambios en el nodo
         * @param cl Change Listener
         */
        public void addChangeListener(ChangeListener cl) {
            CheckNode checkNode = null;
            checkNode = getLookup().lookup(CheckNode.class);
            // The constructor adds a CheckNode to this node's content, so the lookup finds it for
            // nodes built by this class.
            checkNode.addChangeListener(cl);
        }

        /**
         * Retorna el lector
         * @return Lector
         */
        public Lector getLector() {
            return lector;
        }

        /**
         * Determine if the node should be enabled.
         * @return <code>true</code> if so, <code>false</code> if not
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Set whether this node is enabled or not.
         * @param b
         *            the new enabled state
         */
        public void setEnabled(boolean b) {
            // The old HTML name is taken before the flag changes, so listeners get both the
            // previous and the new rendering.
            String oldName = getHtmlDisplayName();
            this.enabled = b;
            fireDisplayNameChange(oldName, getHtmlDisplayName());
        }

        /**
         * Determina si el lector está habilitado y display name a mostrar
         */
        private void initEnabledState() {

            DeviceDetector devDetector = null;
            devDetector = CentralLookup.getDefault().lookup(DeviceDetector.class);
            //es dispositivo está conectado a algún puerto del sistema?
            boolean sectionEnabled = driver.isEnabled(devDetector.getListaPuertosSistema());
            this.setEnabled(sectionEnabled);
        }

     /*** Segun configuración de checkEnabledIfReaderEnabled se determina si el check ha de estar habilitado en función de sí el lector está habilitado*/
    protected final boolean checkShouldBeEnabled() {
         boolean result;
         // The check is editable only when the reader is enabled and the flag is set. Enabled with
         // the flag false gives false, and a disabled reader always gives false.
         if (isEnabled()) {
             result = checkEnabledIfReaderEnabled;
         } else {
             result = false;
         }
         return result;
    }
    }//DemoNodeLector
}
