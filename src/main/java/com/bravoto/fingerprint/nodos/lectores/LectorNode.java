/*
 * Shows one fingerprint reader (Lector) as a leaf node in a NetBeans explorer tree, with an icon
 * and tooltip that reflect its sync state and a greyed name when its section is not enabled on the
 * ports found on the system. The context menu and property sheet change with the project version,
 * the reader's class and the administrator's operations permission. Editable properties write
 * straight to the Lector, persist it through LectorService and flag its parameters as pending.
 * Dropping user nodes on it associates those users with the reader in a background worker. Reader
 * commands each record an administrator action, obtain a Protocolo from the section and project
 * version, run a ProtocolWorkers worker under a progress dialog and then refresh the other
 * windows.
 */
package com.bravoto.fingerprint.nodos.lectores;

import com.bravoto.devicesdetector.DeviceDetector;
import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.auxiliar.protocolo.ProtocolFactory;
import com.bravoto.fingerprint.auxiliar.protocolo.Protocolo;
import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.NidsUsuarioService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;
import com.bravoto.fingerprint.nodos.usuarios.UsuarioNode;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.windows.grupos.GruposTopComponent;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;
import com.bravoto.fingerprint.workers.ProtocolWorkers;
import com.bravoto.netbeans.OnlySingleSelectionEditableRWProperty;

import java.awt.Cursor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.netbeans.api.progress.ProgressUtils;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.actions.CopyAction;
import org.openide.actions.PropertiesAction;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;
import org.openide.util.actions.SystemAction;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.Lookups;

/**
 * Leaf node whose lookup holds the Lector passed to the constructor; the lector field can later be
 * replaced through setLector, but the lookup set up in the constructor is not changed by it.
 */
public class LectorNode extends AbstractNode implements PropertyChangeListener {

    /**
     * Services and context stay null until the constructor fills them from CentralLookup; the
     * methods below call them without null checks, so every one must be registered before a node
     * is built.
     */
    private LectorService srvLec=null;
    private UsuarioService srvUsr=null;
    private NidsUsuarioService srvNids=null;
    private AccionesadministradorService srvAccAdm=null;
    private Lector lector=null; 
    private Administrador adm=null;
    private FingerReaderProject proj=null;
    /**
     * Bundle loaded once per node for labels, messages and property names; calcShortDescription
     * loads the same bundle by name again.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    //Almacena los listeners
    
    private List listeners=Collections.synchronizedList(new LinkedList());    
    private GrupoService srvGrp=null;
    private VistaUsuarioLectorService srvVista = null;
   
    private final Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Mirrors whether the reader's section is enabled; written by initEnabledState through
     * setEnabled and read by getHtmlDisplayName, getDropType and the isEnabled of most command
     * actions.
     */
    protected boolean enabled;
    
    /**
     * HTML colour that getHtmlDisplayName uses when the reader's parameters have not yet been sent
     * to it.
     */
    public static final String COLOR_PARAMETROS_NO_SINCRONIZADOS="#FF0000";
    /**
     * HTML colour, shown in italics, that getHtmlDisplayName uses when the node is disabled.
     */
    public static final String COLOR_DESACTIVADO="#7F7F7F";
    
    /**
     * The order matters: the services must be looked up before calcShortDescription, which calls
     * srvNids and srvVista, and before initEnabledState, which needs the DeviceDetector.
     */
    public LectorNode(Seccion sec, Lector lec){
        // Children.LEAF gives the node no children, and Lookups.singleton puts the Lector in the
        // node's lookup so selection-based code can find it.
        super(Children.LEAF,Lookups.singleton(lec));
        this.lector=lec;
        //Servicios
        srvLec=CentralLookup.getDefault().lookup(LectorService.class);
        srvUsr=CentralLookup.getDefault().lookup(UsuarioService.class);
        srvAccAdm=CentralLookup.getDefault().lookup(AccionesadministradorService.class);
        srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);
        proj=CentralLookup.getDefault().lookup(FingerReaderProject.class);
        adm=CentralLookup.getDefault().lookup(Administrador.class);
        srvGrp=CentralLookup.getDefault().lookup(GrupoService.class);
        srvVista = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);        
       
        //Obtenemos el nombre del lector
        setDisplayName(lector.getNombre());
        //Icono segun el estado de sincronizacion
        if(lector.getSincronizado()){
            // The icon is picked only here, from the sincronizado flag as it stands when the node
            // is built.
            setIconBaseWithExtension("com/bravoto/fingerprint/images/fingerreadericon24_on.png");
        }else{
            setIconBaseWithExtension("com/bravoto/fingerprint/images/fingerreadericon24_off.png");
        }
        //Mostramos una descripcion si el lector no está sincronizado
        setShortDescription(calcShortDescription(lec));
        //Activar o desactivar si la sección lo está
        
        initEnabledState();
    }

    /**
     * Builds the tooltip from two checks. If the reader is not synchronized, it compares the NID
     * count with the number of users the view assigns to the reader: with 3 NIDs and 5 users the
     * pattern is formatted with {0}=3 and {1}=5, and with equal counts the offline message is
     * used. If the parameters are pending, their text is appended after a comma when a first part
     * exists. A reader that is synchronized with synchronized parameters gets an empty string.
     */
    private String calcShortDescription(Lector lec){
        String description = "";
        // Both counts are queried every time, even for synchronized readers, because the trace
        // line below logs them.
        int nidSize = srvNids.countNidsDeLector(lec);
        int nidNumUsuLec=srvVista.obtenerUsuariosLector(lec.getIdLector()).size();
        if(lec.getSincronizado() == false){
            logger.trace("[LectorNode]:: lector "+lec.getNombre()+", nidSize="+nidSize+", "
                +" nidNumUsuLec="+nidNumUsuLec);
            // Unequal counts mean not every user has a NID stored for this reader, so the message
            // reports how many are in place out of the total.
            if(nidSize !=nidNumUsuLec){
                String pattern = ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("n_usuarios_insertardos_de_x");                
                String msgNusuariosRep = MessageFormat.format(pattern,nidSize,nidNumUsuLec);
                description=msgNusuariosRep;
            }
            else{            
                description=ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("lector_offline_error");
            }
        }
        // Checked apart from the sync flag, so a reader can show both messages joined by a comma.
        if(lec.isParametrosSincronizados() == false){
            if(!description.isEmpty())
                description+=",";            
            description+=bundle.getString("ParamsPendingBeingSentToReader");
        }
        return description;
    }
    
    /**
     * The section decides whether it is enabled from the list of system ports reported by
     * DeviceDetector; devDetector is used without a null check, so a DeviceDetector must be
     * registered in CentralLookup.
     */
    private void initEnabledState(){
        DeviceDetector devDetector=null;
        devDetector = CentralLookup.getDefault().lookup(DeviceDetector.class);
        boolean sectionEnabled = lector.getIdSeccion().isEnabled(devDetector.getListaPuertosSistema());
        setEnabled(sectionEnabled);
    }
    
    public boolean isEnabled(){
        return enabled;
    }
    
    /**
     * Captures the HTML name before and after changing the flag and fires the change so the tree
     * repaints the node in or out of the grey style.
     */
    public void setEnabled(boolean enabled){        
        String oldName = getHtmlDisplayName();
        this.enabled = enabled;
        fireDisplayNameChange(oldName, getHtmlDisplayName());
    }
    public Lector getLector() {
        return lector;
    }
    
    /**
     * Replaces only the field; the display name, icon, tooltip and lookup are not recomputed here.
     */
    public void setLector(Lector lector) {
        this.lector = lector;
    }

    /**
     * Read live from the entity, so a rename shows as soon as a display-name change is fired.
     */
    @Override
    public String getDisplayName(){
        return lector.getNombre();
    }
    
    /** Needed to render nodes in disabled look when their owner section is not enabled */
    @Override
    public String getHtmlDisplayName() {
        // Disabled wins over pending parameters: a disabled reader with unsent parameters is grey
        // italic, not red. An enabled reader with pending parameters is red, and any other reader
        // shows its plain name.
        if (!isEnabled())
            return "<font color='" + COLOR_DESACTIVADO + "'><i>" + getDisplayName() + "</i>" + "</font>";
        else if (!lector.isParametrosSincronizados())
            return "<font color='" + COLOR_PARAMETROS_NO_SINCRONIZADOS + "'>" + getDisplayName() + "</font>";
        else
            return getDisplayName();
    }
    
    @Override
    protected void createPasteTypes(Transferable t, List<PasteType> ls) {
        // A paste type is offered only when the transferable carries nodes for DND_COPY; the
        // action and index passed as 0 are not read by the paste body of getDropType.
        Node[] ns = NodeTransfer.nodes(t, NodeTransfer.DND_COPY);
        
        //Si los nodos soltados son arrays es una operación multiselección
        if (ns != null){
            PasteType drop = getDropType(t, 0, 0);
            ls.add(drop);        

        }
        super.createPasteTypes(t, ls);
            
    }  
    
    @Override
    public Action[] getActions(boolean arg0) {
        Action[] result=null;
        if(proj.getVersion()==2){
            if(lector.getClase()==0){
                if(adm.getPermisoOperaciones()){
                    result = new Action[] {
                            new RenameAction(),
                            new DeleteAction(), 
                            SystemAction.get(CopyAction.class), 
                            SystemAction.get(PropertiesAction.class),
                            new EnviarCambiosALectorAction(),null,
                            new BloquearLector(),new AccesoLibre(),new ActivacionAbrePuertas(),new ModoSeguridad(),new Reposo(),null,
                            new InicializarUsuarios()  
                        };
                }else{
                    result = new Action[] {
                            new RenameAction(),
                            new DeleteAction(), 
                            SystemAction.get(CopyAction.class), 
                            SystemAction.get(PropertiesAction.class)
                        };
                }
            }else{
                if(adm.getPermisoOperaciones()){
                    result = new Action[] {
                            new RenameAction(),
                            new DeleteAction(), 
                            SystemAction.get(CopyAction.class), 
                            SystemAction.get(PropertiesAction.class),
                            new EnviarCambiosALectorAction(),null,                            
                            new ModoSeguridad(),new Reposo(),null,
                            new InicializarUsuarios()  
                        };
                }else{
                    result = new Action[] {
                            new RenameAction(),
                            new DeleteAction(),
                            SystemAction.get(CopyAction.class), 
                            SystemAction.get(PropertiesAction.class)
                        };
                }
            }
        }else{
            if(adm.getPermisoOperaciones()){
                result = new Action[] {                            
                        new InicializarUsuarios(),null,                            
                        new RenameAction(),                        
                        new DeleteAction(),
                        SystemAction.get(CopyAction.class), 
                        SystemAction.get(PropertiesAction.class),
                        new EnviarCambiosALectorAction(),
                        null,
                        new BloquearLector(),
                        new AccesoLibre(),
                        new ActivacionAbrePuertas(),
                        null,
                        new Reposo()                            
                    };
            }else{
                result = new Action[] {
                        new RenameAction(),
                        new DeleteAction(), 
                        SystemAction.get(CopyAction.class), 
                        SystemAction.get(PropertiesAction.class)
                    };
            }
        }

        return result;                
    }
 
    
    public void propertyChange(PropertyChangeEvent evt) {
    }
            

    /**
     * Returning true lets the platform offer destroy for this node.
     */
    @Override
    public boolean canDestroy() {
        return true;
    }

    /**
     * Lets the node be copied, which is what CopyAction in the menu relies on.
     */
    @Override
    public boolean canCopy() {
        return true;
    }
    
    //Método para asociar un drop a un lector.Este drop solo será posible con usuarios
    @Override
    public PasteType getDropType(final Transferable t, final int action, int index) {
        //Comprobamos si la sección está activada, si no lo está NO permitimos operaciones
        if(!isEnabled())
            return null;
        
        // No drop is offered while the section is disabled. Otherwise the paste asks the user to
        // confirm, then associates every dropped UsuarioNode with this reader inside a SwingWorker
        // shown under a modal progress dialog.
        return new PasteType() {
            
            @Override
            public Transferable paste() throws IOException {
                // Nodes are read again from the same Transferable at paste time; null means it is
                // not a node transfer and the paste does nothing.
                Node[] dropNodes = NodeTransfer.nodes(t, NodeTransfer.DND_COPY);
                if(null!=dropNodes){
                    try{
                        // A drop whose first node is not a UsuarioNode fails this cast; the outer
                        // catch logs it and paste returns null without a dialog.
                        Node node= NodeTransfer.node(t, NodeTransfer.DND_COPY);
                        UsuarioNode unodo=(UsuarioNode)node;
                        //Confirmación de usuario
                        String pattern = "";
                        // The singular or plural confirmation text and title are chosen from the
                        // number of dropped nodes; the reader's display name fills {0}.
                        if (dropNodes.length > 1){
                            pattern =bundle.getString("usuariosALector2");
                        }
                        else{
                            pattern =bundle.getString("usuarioALector2");
                        }                        
                        String msgAsociaraLectorN = MessageFormat.format(pattern,getDisplayName());
                        NotifyDescriptor d=null;
                        if (dropNodes.length > 1){
                            d= new NotifyDescriptor.Confirmation(msgAsociaraLectorN,bundle.getString("usuariosALector1"), NotifyDescriptor.YES_NO_OPTION);
                        }
                        else{
                            d= new NotifyDescriptor.Confirmation(msgAsociaraLectorN,bundle.getString("usuarioALector1"), NotifyDescriptor.YES_NO_OPTION);
                        }
                        
                        // Only YES goes on; NO or closing the dialog leaves the associations
                        // unchanged.
                        if( DialogDisplayer.getDefault().notify(d)==NotifyDescriptor.YES_OPTION){
                            // This handle drives the modal dialog, while the handle created inside
                            // the worker counts users.
                            ProgressHandle handleglobal=ProgressHandleFactory.createHandle(bundle.getString("ProgressDialog.title"));
                            SwingWorker run= new SwingWorker()
                            {
                                @Override
                                protected Object doInBackground() throws Exception {
                                    ProgressHandle handle=null;
                                    RedLectoresTopComponent.getDefault().setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
                                    try {
                                    
                                        handle=ProgressHandleFactory.createHandle(bundle.getString("ProgressDialog.title"));
                                        // The handle is started with one unit per dropped node and
                                        // advanced before each user, so 3 users report 0, 1 and 2.
                                        handle.start(dropNodes.length);
                                        for (int i=0;i<dropNodes.length;i++ ){
                                            handle.progress(i);
                                            Usuario usr=((UsuarioNode)dropNodes[i]).getUsuario();                                            
                                            // For class 1 readers, users whose idEnLector is 4503
                                            // or 4504 are refused with a message naming the user
                                            // and reader and are skipped; every other user is
                                            // associated and an ACCION_EDITA_USR entry is recorded
                                            // with the user's text as detail.
                                            if (lector.getClase()==1 && (usr.getIdEnLector()==4503 || usr.getIdEnLector()==4504)){
                                                String msg = MessageFormat.format(bundle.getString("no_usuario_especial_lector_centralizado"),usr.getSname(),lector.getNombre());
                                                NotifyDescriptor d = new NotifyDescriptor.Message(msg);
                                                DialogDisplayer.getDefault().notify(d);
                                            }
                                            else{
                                                srvUsr.asociarUsuarioALector(lector, usr);
                                                srvAccAdm.generarAccionAdmin(adm,usr.toString(),Tipoaccionadministrador.ACCION_EDITA_USR,null);
                                            }                                           
                                                
                                        }                                          
                                        
                                    } 
                                    catch(Exception e){
                                        // An exception ends the loop: users already handled stay
                                        // associated and the rest are not processed.
                                        logger.error("[LectorNode.getDropType]:: Error obtenido:",e);
                                    }
                                    finally{
                                        RedLectoresTopComponent.getDefault().setCursor( null );              
                                        // handle is still null if creating it failed, so finish is
                                        // wrapped to keep the finally from throwing.
                                        try{handle.finish();}catch(Exception w){}
                                    }
                                    // These refreshes come after the finally, so they run after a
                                    // logged error too.
                                    RedLectoresTopComponent.getDefault().refreshSecciones();
                                    UsuariosTopComponent.getDefault().cambioDeProyecto();
                                    UsuariosGrupoTopComponent.getDefault().cambioDeProyecto();
                                    IncidenciasTopComponent.getDefault().cambioDeProyecto();
                                    
                                    return "";
                                }
                                
                            };
                            // SwingWorker is a Runnable, so the utility runs doInBackground while
                            // the modal dialog shows handleglobal; true asks for the detail label.
                            ProgressUtils.showProgressDialogAndRun(run,handleglobal,true);
                        }
                    }catch(Exception e){
                        logger.error("[LectorNode.getDropType]:: Error obtenido:",e);
                    }
                }
                // Always null: the drop hands no transferable back.
                return null;
            }
            
        };
        

        
    }

    
    @Override
    protected Sheet createSheet(){
        // The sheet mixes reflection properties read from a LectorWrapper built from the entity
        // and the project version with anonymous properties that read and write the Lector
        // directly.
        Sheet sheet=Sheet.createDefault();
        Sheet.Set generalset = Sheet.createPropertiesSet();
        Sheet.Set timesset = Sheet.createPropertiesSet();
        Sheet.Set teclado = Sheet.createExpertSet();
        Sheet.Set firmware = Sheet.createExpertSet();
        //importamos datos del lector en nuestro objeto LectorWrapper
        LectorWrapper obj=new LectorWrapper(lector,proj.getVersion());
        
        // Version 1 projects set the entity's maximum user count from its fingerprints per user
        // here: 953 when that is 1 and 633 otherwise.
        if(proj.getVersion()==1){
            if(lector.getNumHuellasUser()==1)
                lector.setMaxUsuarios(953);
            else
                lector.setMaxUsuarios(633);
        }


        //Asignamos un nombre a los Sets
        generalset.setDisplayName(bundle.getString("GENERAL"));
        // Set display names come from the bundle, while the internal names of the general and
        // times sets are set further down.
        timesset.setDisplayName(bundle.getString("TIEMPOS"));
        teclado.setDisplayName(bundle.getString("TECLADO"));
        firmware.setDisplayName(bundle.getString("FIRMWARE"));
         
        try {            
            //Recogemos las propiedades user_number como int
            logger.trace("[LectorNode.createSheet]:: lector "+lector.getNombre()
                +", nidSize="+srvNids.countNidsDeLector(lector)
                +",  nidNumUsuLec="+srvVista.obtenerUsuariosLector(lector.getIdLector()).size());
            // A null setter name makes this Reflection property read-only and uses the given
            // getter on the wrapper.
            Node.Property User_number = new PropertySupport.Reflection(obj,int.class, "getNumUsrProp", null);
            //Recogemos las propiedades user_number_MAX
            Node.Property User_number_MAX = new PropertySupport.Reflection(obj,String.class, "getMaxUsuarios", null);
            //Recogemos las opciones booleanas
            Node.Property M1_global = new PropertySupport.Reflection(obj,Boolean.class , "getMaster1", null);
            Node.Property M2_global = new PropertySupport.Reflection(obj,Boolean.class , "getMaster2", null);
            Node.Property TR_global = new PropertySupport.Reflection(obj,Boolean.class , "getTrades", null);
            Node.Property UN_global = new PropertySupport.Reflection(obj,Boolean.class , "getBlocked", null);
            //Recogemos los tiempos
            Node.Property Open_time = new PropertySupport.Reflection(obj,Integer.class, "TaperturaPuerta");
            Node.Property Sensor_time = new PropertySupport.Reflection(obj,Integer.class, "TsensorPuerta");
            Node.Property Aux_time = new PropertySupport.Reflection(obj,Integer.class, "TsalidaAux");
            //Recogemos las huellas por usuario
            Node.Property Finger_per_user = new PropertySupport.Reflection(obj,Integer.class, "NumHuellasUser");
            //Propiedad editable del tipo de salida auxiliar
            PropertySupport.ReadWrite Aux_type = new OnlySingleSelectionEditableRWProperty<Integer>("idTipoSalidaAuxiliar",Integer.class, "idTipoSalidaAuxiliar", "idTipoSalidaAuxiliar",LectorNode.class,RedLectoresTopComponent.getDefault()) {
                @Override
                public Integer getValue() throws IllegalAccessException, InvocationTargetException {
                    // Read straight from the entity rather than from the wrapper, so the value
                    // reflects earlier edits without rebuilding the sheet.
                    int valor =lector.getIdTipoSalidaAuxiliar();
                    return valor;
                }

                @Override
                public void setValue(Integer t) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {          
			// The value is set on the entity first, then edit persists it, then the parameters are
			// flagged as pending, which saves a second time, and the tree is refreshed to show the
			// red name. If edit throws, the flag and refresh are skipped, but the in-memory entity
			// keeps the new value.
			lector.setIdTipoSalidaAuxiliar(t);
                        try{
                            srvLec.edit(lector);
                            marcarLectorComoParametrosNoSincronizados();
                            RedLectoresTopComponent.getDefault().refreshSecciones();
                        }catch(NonexistentEntityException ex){
                            Exceptions.printStackTrace(ex);
                            logger.error("Error obtenido:",ex);
                        }catch(Exception ex){
                            Exceptions.printStackTrace(ex);
                            logger.error("Error obtenido:",ex);
                        }
                }
            };
            
            // intValues and stringKeys make the NetBeans property editor offer a fixed list of
            // integers, each shown with its label from AUX_TYPE.
            Aux_type.setValue("intValues", LectorWrapper.AUX_TYPE.getIndices());
            Aux_type.setValue("stringKeys", LectorWrapper.AUX_TYPE.getValores());
                    
            // Read-only identifier taken from the wrapper's getId.
            Node.Property indexProp=new PropertySupport.Reflection(obj,Integer.class,"getId",null);
            //Creamos la propiedad clase
            PropertySupport.ReadOnly classtype=new PropertySupport.ReadOnly<Integer>("idTipoSalidaAuxiliar",Integer.class, "idTipoSalidaAuxiliar", "idTipoSalidaAuxiliar") {

            @Override
                public Integer getValue() throws IllegalAccessException, InvocationTargetException {
                    if (proj.getVersion()==1){
                        if(lector.getClase()==1){                            
                            return LectorWrapper.ClassType.get(0).getCode();
                        }else{                            
                            return LectorWrapper.ClassType.get(1).getCode();
                        }
                    }else{
                        return lector.getClase();
                    }
                    
                }
            };
            
            // The same integer-to-label hints as the output type, here drawn from ClassType.
            classtype.setValue("intValues", LectorWrapper.ClassType.getIndices());
            classtype.setValue("stringKeys", LectorWrapper.ClassType.getValores());
            Node.Property servversion = new PropertySupport.Reflection(obj,String.class, "getFirmServVersion", null);
            Node.Property security = new PropertySupport.Reflection(obj,Boolean.class , "getSecurity", null);
            // Keypad code length editor following the same read-from-entity, save, flag-as-pending
            // and refresh order as the auxiliary output type.
            PropertySupport.ReadWrite longTeclado =new OnlySingleSelectionEditableRWProperty<Integer>("longCodigoTeclado",Integer.class, "longCodigoTeclado", "longCodigoTeclado",LectorNode.class,RedLectoresTopComponent.getDefault()) {
                @Override
                public Integer getValue() throws IllegalAccessException, InvocationTargetException {
                    int valor =lector.getLongCodigoTeclado();
                    return valor;
                }

                @Override
                                public void setValue(Integer t) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException   {                             
			// Set before the save so the entity passed to edit carries the new length; a failed
			// save is only logged.
			lector.setLongCodigoTeclado(t);
                        try{
                            srvLec.edit(lector);
                            marcarLectorComoParametrosNoSincronizados();
                            RedLectoresTopComponent.getDefault().refreshSecciones();
                        }catch(NonexistentEntityException ex){
                                logger.error("[LectorNode.createSheet]:: Error obtenido:",ex);
                        }catch(Exception ex){
                                logger.error("[LectorNode.createSheet]:: Error obtenido:",ex);
                        }
                }
            };
            // Choices and labels for the keypad length come from LONG_TECLADO.
            longTeclado.setValue("intValues", LectorWrapper.LONG_TECLADO.getIndices());
            longTeclado.setValue("stringKeys", LectorWrapper.LONG_TECLADO.getValores());

            Node.Property estado=null;
            Node.Property protocolo=null;   
            
            // Only version 2 projects get the state property and the labels for state, protocol
            // and security.
            if(proj.getVersion()==2){
                estado = new PropertySupport.Reflection(obj,LectorWrapper.State.class  , "getIdEstadoLector", null);
                // State is shown from the entity's idEstadoLector with its choices and labels
                // taken from LectorWrapper.State.
                estado = new PropertySupport.ReadOnly<Integer>("estado",Integer.class, "estado", "estado") {
                    @Override
                    public Integer getValue() throws IllegalAccessException, InvocationTargetException {
                        return lector.getIdEstadoLector();
                    }

                    @Override
                    public void setValue(Integer t) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
                        lector.setIdEstadoLector(t);
                        try{
                            srvLec.edit(lector);
                        }catch(NonexistentEntityException ex){
                            logger.error("[LectorNode.createSheet]:: Error obtenido:",ex);
                            logger.error("Error obtenido:",ex);
                        }catch(Exception ex){
                            Exceptions.printStackTrace(ex);
                            logger.error("[LectorNode.createSheet]:: Error obtenido:",ex);
                        }
                    }
                };
                estado.setValue("intValues", LectorWrapper.State.getIndices());
                estado.setValue("stringKeys", LectorWrapper.State.getValores());
                // The protocol property uses a different wrapper type and property name per
                // version: PROTOCOLO_TYPE_2 here, PROTOCOLO_TYPE_1 in the else branch.
                protocolo = new PropertySupport.Reflection(obj,LectorWrapper.PROTOCOLO_TYPE_2.class,"idTipoProtocoloAuxiliar2");
                
                estado.setDisplayName(bundle.getString("ESTADO"));
                estado.setShortDescription(bundle.getString("ESTADO"));
                protocolo.setDisplayName(bundle.getString("Protocolo"));
                protocolo.setShortDescription(bundle.getString("Protocolo"));   
                security.setDisplayName(bundle.getString("Security"));
                security.setShortDescription(bundle.getString("Security"));
            }else                
                protocolo = new PropertySupport.Reflection(obj,LectorWrapper.PROTOCOLO_TYPE_1.class,"idTipoProtocoloAuxiliar1");
             
                                    
            // setName gives each property its key in the sheet, and the bundle strings give the
            // text the user sees.
            servversion.setName("serversion");
            User_number_MAX.setName("maxusernumber");
            User_number_MAX.setDisplayName(bundle.getString("Nº_MAX_USUARIOS"));
            User_number_MAX.setShortDescription(bundle.getString("Nº_MAX_USUARIOS"));
            servversion.setDisplayName(bundle.getString("Version"));
            servversion.setShortDescription(bundle.getString("Version"));
            Aux_type.setDisplayName(bundle.getString("TIPO_SALIDA"));
            Aux_type.setName("idTipoSalidaAuxiliar");
            Aux_type.setShortDescription(bundle.getString("TIPO_SALIDA"));
            indexProp.setName("Id");
            classtype.setName("Clase");            
            classtype.setDisplayName(bundle.getString("clasedesc"));
            classtype.setShortDescription(bundle.getString("clasedesc"));
            longTeclado.setDisplayName(bundle.getString("longitudTeclado"));
            longTeclado.setName("longTeclado");
            longTeclado.setShortDescription(bundle.getString("longitudTeclado"));
            Finger_per_user.setName("Finger_per_user");
            Finger_per_user.setDisplayName(bundle.getString("Nº_DE_HUELLAS_POR_USUARIO(1-2)"));
            Finger_per_user.setShortDescription(bundle.getString("Nº_DE_HUELLAS_POR_USUARIO(1-2)"));
            Aux_time.setDisplayName(bundle.getString("TIEMPO_DE_SALIDA_AUXILIAR(0-995)"));
            Aux_time.setShortDescription(bundle.getString("TIEMPO_DE_SALIDA_AUXILIAR(0-995)"));
            Aux_time.setName("Aux_time");
            Sensor_time.setDisplayName(bundle.getString("TIEMPO_DE_SENSOR_DE_PUERTA(0-995)"));
            Sensor_time.setShortDescription(bundle.getString("TIEMPO_DE_SENSOR_DE_PUERTA(0-995)"));
            Sensor_time.setName("Sensor_time");
            Open_time.setName("Open_time");
            Open_time.setDisplayName(bundle.getString("TIEMPO_DE_APERTURA_DE_PUERTA(1-995)"));
            Open_time.setShortDescription(bundle.getString("TIEMPO_DE_APERTURA_DE_PUERTA(1-995)"));
            UN_global.setName("UN Global");
            TR_global.setName("TR Global");
            M2_global.setName("M2 Global");
            M1_global.setName("M1 Global");
            User_number.setName("num_users_reader");
            User_number.setDisplayName(bundle.getString("Nº_USERS"));
            User_number.setShortDescription(bundle.getString("Nº_USERS"));

            generalset.setName("General");
            timesset.setName("Tiempos");
            
            // Id, class, users and both master flags are always in the general set; the rest
            // depend on version and class as below.
            generalset.put(indexProp);            
            generalset.put(classtype);
            if(proj.getVersion()==2)
                generalset.put(estado);
            generalset.put(User_number);
            generalset.put(User_number_MAX);
            generalset.put(M1_global);
            generalset.put(M2_global);
            // The TR and UN flags appear for version 1 readers of class 1 or, in any other
            // version, for readers of class 0.
            if(proj.getVersion()==1){
                if(lector.getClase()==1){
                    generalset.put(TR_global);
                    generalset.put(UN_global);
                }
            }else{
                if(lector.getClase()==0){
                    generalset.put(TR_global);
                    generalset.put(UN_global);
                }
            }           
            // Version 2 shows the security flag in place of the fingerprints-per-user count.
            if(proj.getVersion()==2)
                generalset.put(security);
            else
                generalset.put(Finger_per_user);
            
            // Output type and the three times appear for version 1 class 1 or for class 0 in any
            // other version; in other versions a reader of another class gets the protocol
            // property, and every reader of those versions gets the keypad length in the general
            // set.
            if(proj.getVersion()==1){
                if(lector.getClase()==1){
                    generalset.put(Aux_type);
                    timesset.put(Open_time);
                    timesset.put(Sensor_time);
                    timesset.put(Aux_time);
                }    
            }else{                            
                generalset.put(longTeclado);
                if(lector.getClase()==0){
                    generalset.put(Aux_type);
                    timesset.put(Open_time);
                    timesset.put(Sensor_time);
                    timesset.put(Aux_time);
                }else
                    generalset.put(protocolo);
            }
                
            if(proj.getVersion()!=2){
                teclado.put(longTeclado);
                teclado.setExpert(true);
            }
                
            // The firmware version sits in an expert set, shown only when the user asks for expert
            // properties.
            firmware.put(servversion);
            firmware.setExpert(true);
            sheet.put(generalset);
            sheet.put(timesset);
            if(proj.getVersion()==2)
                sheet.put(teclado);
            sheet.put(firmware);
        } catch (NoSuchMethodException ex) {
            logger.error("[LectorNode.createSheet]:: Error obtenido:",ex);
        }catch(Exception ex){
            logger.error("[LectorNode.createSheet]:: Error obtenido:",ex);
        }
        
        return sheet;
    }

    /**
     * Order of steps: delete the reader's NIDs, reset its users through LectorService, take the
     * reader out of every group that lists it, then for each group holding its section swap the
     * section for its other readers. After that the reader is flagged synchronized and saved, the
     * action is logged, DeleteAllUsersWorker runs under a progress dialog tied to the given
     * action, and Reposo is sent. Any exception stops the sequence and is only logged, with no
     * undo of the steps already done.
     */
    public void initUsuarios(Lector lector,AbstractAction action) {
            logger.debug("[initUsuarios] entrada::  lector="+lector+", action="+action);
            try {
                logger.debug("[initUsuarios]:: borramos nids de lector ...");
                srvNids.deleteNidsDeLector(lector);
                logger.debug("[initUsuarios]:: inicializamos usuarios del lector ...");
                srvLec.inicializarUsuarios(lector);
                List<Grupo> listaGrupos=srvGrp.findGrupoEntities();
                for(Grupo gr1:listaGrupos){                        
                    // Readers listed one by one in a group are removed directly, so the group no
                    // longer reaches this reader that way.
                    if (gr1.getLectorList().contains(lector)){
                        logger.debug("[initUsuarios]:: eliminamos lector del grupo "+gr1.getNombre());
                        srvGrp.eliminarLectorDeGrupo(lector, gr1);
                    }
                }

                //Obtenemos la seccion de la que cuelga el lector
                Seccion sec=lector.getIdSeccion();
                List<Lector> ListaLectoresSec=sec.getLectorList();
                // The reader is taken out of the list used below, so only its sibling readers are
                // added back to groups.
                ListaLectoresSec.remove(lector);

                for(Grupo gr2:listaGrupos){
                    if (gr2.getSeccionList().contains(sec)){
                        logger.debug("[initUsuarios]:: eliminamos seccion "+sec.getNombre()+" del grupo "+gr2.getNombre());
                        srvGrp.eliminarSeccionDeGrupo(sec, gr2);
                        // Example: group G holds section S, whose readers are A (this one), B and
                        // C. The first loop removed A, this one removes S from G and adds B and C
                        // unless already present, so G keeps B and C but not A. Each added reader
                        // is flagged synchronized and saved.
                        for(Lector lecSec:ListaLectoresSec){
                            if (!gr2.getLectorList().contains(lecSec)){                                
                                logger.debug("[initUsuarios]:: asociamos lector "+lecSec.getNombre()+" del grupo "+gr2.getNombre());
                                srvGrp.asociarLectorAGrupo(gr2, lecSec);
                                lecSec.setSincronizado(true);
                                logger.debug("[initUsuarios]:: editamos lector "+lecSec.getNombre());
                                srvLec.edit(lecSec);
                            }
                        }
                    }
                }
                // Flagged and saved before the device is wiped, so the database state does not
                // depend on the worker's result.
                lector.setSincronizado(true);
                srvLec.edit(lector);
                srvAccAdm.generarAccionAdmin(adm,"",Tipoaccionadministrador.ACCION_BORRAR_USUARIOS_LECTOR,lector);
                //Inicializamos el protocolo para el lector correspondiente
                Protocolo prt=ProtocolFactory.getProtocoloSegunVersion(lector.getIdSeccion(),proj.getVersion());
                ProtocolWorkers.DeleteAllUsersWorker work1 = new ProtocolWorkers(prt).getDeleteAllUsersWorker(lector);
                ProgressHandle p1=ProgressHandleFactory.createHandle(bundle.getString("BorrandoUsuarios"),action);
                // false shows the dialog without a detail label; the handle is tied to the action
                // passed in.
                ProgressUtils.showProgressDialogAndRun(work1,p1,false);
                //Ponemos el lector en reposo                        
                Reposo rep=new Reposo();
                // Reposo ignores the event, so null is passed; it logs its own administrator
                // action and sends its own worker.
                rep.actionPerformed(null);
                logger.debug("[initUsuarios] retorna::");
            }
            catch(Exception ex){
                logger.error("[initUsuarios]:: Error obtenido:",ex);
            }
    }

    private final class ActivarIncidencias extends AbstractAction{
        public ActivarIncidencias() {
            putValue(NAME,bundle.getString("editarLector"));
        }
        @Override
        public void actionPerformed(ActionEvent e){
            
        }
    }
    
    private final class DeleteAction extends AbstractAction {
        public DeleteAction() {
            putValue(NAME, bundle.getString("borrarLector1"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            logger.debug("[DeleteAction] entrada::  lector="+lector.getNombre());
            // Nothing happens unless the user confirms with YES.
            NotifyDescriptor d= new NotifyDescriptor.Confirmation(bundle.getString("borrarLector2"),bundle.getString("borrarLector1"), NotifyDescriptor.YES_NO_OPTION);
            if( DialogDisplayer.getDefault().notify(d)==NotifyDescriptor.YES_OPTION){   
                try{
                    RedLectoresTopComponent.getDefault().setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
                    // The snapshot is taken before deletion so the administrator log still records
                    // the reader's data.
                    String oldSnap =lector.getSnapShot();
                    // The entity is removed through the service first; if that throws, the node
                    // stays in the tree and only the error is logged.
                    srvLec.eliminarLector(lector);
                    destroy();
                    fireNodeDestroyed();
                    getChildren().remove(getChildren().getNodes());
                    // The log and the window refreshes run only after both the entity and the node
                    // are gone, so combos and user lists no longer show this reader.
                    srvAccAdm.generarAccionAdmin(adm, oldSnap,Tipoaccionadministrador.ACCION_BORRA_LECTOR, null);
                    RedLectoresTopComponent.getDefault().refreshSecciones();
                    UsuariosTopComponent.getDefault().cargarCombos();
                    UsuariosTopComponent.getDefault().cargarUsuarios();
                    UsuariosGrupoTopComponent.getDefault().cargarCombos();
                    UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
                    IncidenciasTopComponent.getDefault().cambioDeProyecto();
                    GruposTopComponent.getDefault().cambioDeProyecto();                    
                }catch(Exception e1){
                    logger.error("[DeleteAction]:: Error obtenido:",e1);
                }finally{
                    // The wait cursor is reset in finally so it clears after both success and
                    // failure.
                    RedLectoresTopComponent.getDefault().setCursor( null );
                }               
            }
            logger.debug("[DeleteAction] retorna::");
        }
    }   

    private final class InicializarUsuarios extends AbstractAction {
        public InicializarUsuarios() {
            putValue(NAME, bundle.getString("inicUserLector1"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            logger.debug("[InicializarUsuarios] entrada:: lector ="+lector.getNombre());
            // The action goes on only after YES; initUsuarios does the database and device work.
            NotifyDescriptor d= new NotifyDescriptor.Confirmation(bundle.getString("inicUserLector2"),bundle.getString("inicUserLector1"), NotifyDescriptor.YES_NO_OPTION);
            
            if( DialogDisplayer.getDefault().notify(d)==NotifyDescriptor.YES_OPTION){                
                try {
                    // initUsuarios logs its own errors, so this catch only covers anything it lets
                    // through.
                    initUsuarios(lector,this);                    
                } 
                catch(Exception ex){
                    logger.error("[InicializarUsuarios]:: Error obtenido:",ex);
                }
                // The windows are refreshed after a confirmed run whether or not initUsuarios
                // completed.
                UsuariosTopComponent.getDefault().cargarUsuarios();
                UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
                RedLectoresTopComponent.getDefault().refreshSecciones();
                GruposTopComponent.getDefault().refreshGrupos();
                IncidenciasTopComponent.getDefault().cambioDeProyecto();
            }
            logger.debug("[InicializarUsuarios] retorna::");
                
        }

        /**
         * Tied to the node's enabled flag, so the menu item is greyed when the section is
         * disabled; RenameAction and DeleteAction do not override this and stay available.
         */
        @Override
        public boolean isEnabled() {
            return LectorNode.this.isEnabled();
        }
        
                
    }
    
    private final class BloquearLector extends AbstractAction{
        public BloquearLector() {
            putValue(NAME,bundle.getString("bloquearLector1"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e){
            // The administrator action is recorded before the command is sent, so it is logged
            // even if the reader does not respond.
            ProgressHandle p1 = null;
            boolean enable = false;
            //log trazabilidad.
            srvAccAdm.generarAccionAdmin(adm,"",Tipoaccionadministrador.ACCION_BLOQUEAR_LECTOR,lector);
            //Inicializamos el protocolo para el lector correspondiente
            Protocolo prt=ProtocolFactory.getProtocoloSegunVersion(lector.getIdSeccion(),proj.getVersion());
            // enable is always false here and is handed to getBlockWorker with the reader.
            ProtocolWorkers.BlockWorker work1 = new ProtocolWorkers(prt).getBlockWorker(lector,enable);
            p1=ProgressHandleFactory.createHandle(bundle.getString("bloquearLector2"),this);
            // false omits the detail label; the incidences window is refreshed once the dialog has
            // returned.
            ProgressUtils.showProgressDialogAndRun(work1,p1,false);
            IncidenciasTopComponent.getDefault().cambioDeProyecto();
        }

        @Override
        public boolean isEnabled() {
            // Follows the node's enabled flag like the other reader commands.
            return LectorNode.this.isEnabled();
        }
        
        
    }
    
    private final class AccesoLibre extends AbstractAction{
        public AccesoLibre() {
            putValue(NAME,bundle.getString("AccesoLibreLector1"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e){
            ProgressHandle p1 = null;
            boolean enable=false;
            //log trazabilidad.
            srvAccAdm.generarAccionAdmin(adm,"",Tipoaccionadministrador.ACCION_ACCESO_LIBRE_LECTOR,lector);
            //Inicializamos el protocolo para el lector correspondiente
            Protocolo prt=ProtocolFactory.getProtocoloSegunVersion(lector.getIdSeccion(),proj.getVersion());
            // This worker is built from the reader alone; the enable local above is not passed on.
            ProtocolWorkers.AccesoLibreWorker work1 = new ProtocolWorkers(prt).getAccesoLibreWorker(lector);
            p1=ProgressHandleFactory.createHandle(bundle.getString("AccesoLibreLector2"),this);
            ProgressUtils.showProgressDialogAndRun(work1,p1,false);  
            IncidenciasTopComponent.getDefault().cambioDeProyecto();
        }

        @Override
        public boolean isEnabled() {
            return LectorNode.this.isEnabled();
        }
        
        
    }
    
    private final class ActivacionAbrePuertas extends AbstractAction{
        public ActivacionAbrePuertas() {
            putValue(NAME,bundle.getString("activaAbrePuertas1"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e){
            ProgressHandle p1 = null;            
            //log trazabilidad.
            srvAccAdm.generarAccionAdmin(adm,"",Tipoaccionadministrador.ACCION_ABRE_PUERTAS_LECTOR,lector);
            //Inicializamos el protocolo para el lector correspondiente
            Protocolo prt=ProtocolFactory.getProtocoloSegunVersion(lector.getIdSeccion(),proj.getVersion());
            // Protocolo is chosen from the reader's section and the project version, the same way
            // as every other command in this file.
            ProtocolWorkers.ActivaAbrePuertasWorker work1 = new ProtocolWorkers(prt).getActivaAbrePuertasWorker(lector);
            
            p1=ProgressHandleFactory.createHandle(bundle.getString("activaAbrePuertas2"),this);
            // Runs under a modal progress dialog; afterwards the incidences window is reloaded.
            ProgressUtils.showProgressDialogAndRun(work1,p1,false);
            IncidenciasTopComponent.getDefault().cambioDeProyecto();
        }

        @Override
        public boolean isEnabled() {
            return LectorNode.this.isEnabled();
        }
    
    
    }
    
    private final class ModoSeguridad extends AbstractAction{
        public ModoSeguridad() {
            putValue(NAME,bundle.getString("seguridadLector1"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e){
            ProgressHandle p1 = null;            
            //log trazabilidad.
            srvAccAdm.generarAccionAdmin(adm,"",Tipoaccionadministrador.ACCION_SEGURIDAD_LECTOR,lector);
            //Inicializamos el protocolo para el lector correspondiente
            Protocolo prt=ProtocolFactory.getProtocoloSegunVersion(lector.getIdSeccion(),proj.getVersion());
            // Only offered for version 2 projects by getActions; built like the other commands
            // from the section's protocol.
            ProtocolWorkers.ModoSeguridadWorker work1 = new ProtocolWorkers(prt).getModoSeguridadWorker(lector);
            
            p1=ProgressHandleFactory.createHandle(bundle.getString("seguridadLector2"),this);
            // Progress text comes from the seguridadLector2 key; false leaves out the detail
            // label.
            ProgressUtils.showProgressDialogAndRun(work1,p1,false);
            IncidenciasTopComponent.getDefault().cambioDeProyecto();
        }

        @Override
        public boolean isEnabled() {
            return LectorNode.this.isEnabled();
        }    
    
    
    }
    
    private final class Reposo extends AbstractAction{
        public Reposo() {
            putValue(NAME,bundle.getString("reposoLector1"));
        }
        
        @Override
        public void actionPerformed(ActionEvent e){
            ProgressHandle p1 = null;            
            //log trazabilidad.
            srvAccAdm.generarAccionAdmin(adm,"",Tipoaccionadministrador.ACCION_REPOSO_LECTOR,lector);
            //Inicializamos el protocolo para el lector correspondiente
            Protocolo prt=ProtocolFactory.getProtocoloSegunVersion(lector.getIdSeccion(),proj.getVersion());
            // The standby worker uses the same protocol as the other commands: section plus
            // project version.
            ProtocolWorkers.ModoReposoWorker work1 = new ProtocolWorkers(prt).getModoReposoWorker(lector);
            
            p1=ProgressHandleFactory.createHandle(bundle.getString("reposoLector2"),this);
            // The modal dialog returns once the worker is done, and only then are incidences
            // refreshed.
            ProgressUtils.showProgressDialogAndRun(work1,p1,false);
            IncidenciasTopComponent.getDefault().cambioDeProyecto();
        }   

        @Override
        public boolean isEnabled() {
            return LectorNode.this.isEnabled();
        }    
    
    
    }

    private final class AperturaPuerta extends AbstractAction{
            public AperturaPuerta() {
               putValue(NAME,bundle.getString("aperturaPuerta1"));
            }

            @Override
            public void actionPerformed(ActionEvent e){
               ProgressHandle p1 = null;            
               //log trazabilidad.
               srvAccAdm.generarAccionAdmin(adm,"",Tipoaccionadministrador.ACCION_APERTURA_PUERTA_LECTOR,lector);
               //Inicializamos el protocolo para el lector correspondiente
               Protocolo prt=ProtocolFactory.getProtocoloSegunVersion(lector.getIdSeccion(),proj.getVersion());
               ProtocolWorkers.AperturaPuertaWorker work1 = new ProtocolWorkers(prt).getAperturaPuertaWorker(lector);

               p1=ProgressHandleFactory.createHandle(bundle.getString("reposoLector2"),this);
               ProgressUtils.showProgressDialogAndRun(work1,p1,false);
               IncidenciasTopComponent.getDefault().cambioDeProyecto();
            }   
       }
    private final class EnviarCambiosALectorAction extends AbstractAction {
        public EnviarCambiosALectorAction() {
            putValue(NAME, bundle.getString("enviarCambiosALector"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Errors from building the protocol or the worker are caught below; the windows are
            // refreshed in every case.
            try {
                logger.debug("[EnviarCambiosALectorAction] entrada::  lector="+lector.getNombre());
                //Se le envian los cambios al lector
                    //Inicializamos el protocolo para el lector correspondiente
                    Protocolo prt=ProtocolFactory.getProtocoloSegunVersion(lector.getIdSeccion(),proj.getVersion());
                    // Writes the reader's system parameters through the section's protocol;
                    // getResultado is read after the modal dialog has returned.
                    ProtocolWorkers.WriteSystemParameterWorker work1 = new ProtocolWorkers(prt).getWriteSytemTableWorker(lector);
                    ProgressHandle p1=ProgressHandleFactory.createHandle(bundle.getString("enviandoCambiosALector"),this);
                    ProgressUtils.showProgressDialogAndRun(work1,p1,false);
                    // A false result shows the offline message and leaves the parameters flagged
                    // as pending; only a true result flags them as sent and saves the entity.
                    if (work1.getResultado()==false){
                        NotifyDescriptor d = new NotifyDescriptor.Message(bundle.getString("error_lector_fuera_delinea"));
                        DialogDisplayer.getDefault().notify(d);
                    }
                    else marcarLectorComoParametrosSincronizados();
                    try {
                        // Logged with the current snapshot whether or not the write succeeded; a
                        // logging failure is swallowed.
                        srvAccAdm.generarAccionAdmin(adm,lector.getSnapShot(), Tipoaccionadministrador.ACCION_EDITA_LECTOR,lector);
                    } catch (Exception ex) {
                        //TODO mensaje error
                    }
                    // Set on the entity whether or not the write succeeded, once the worker has
                    // finished.
                    lector.setSincronizado(true);
            } catch(Exception ex){
                logger.error("[EnviarCambiosALectorAction]Error obtenido:",ex);
            }
            
            RedLectoresTopComponent.getDefault().refreshSecciones();
            UsuariosTopComponent.getDefault().cargarUsuarios();
            UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
            IncidenciasTopComponent.getDefault().cambioDeProyecto();
            logger.debug("[EnviarCambiosALectorAction] retorna::");            
        }

        @Override
        public boolean isEnabled() {
            return LectorNode.this.isEnabled();
        }
        
        
    }
    
    /**
     * Sets the flag and persists it; a failed save is only logged, so the in-memory flag can then
     * differ from the stored one.
     */
    private void marcarLectorComoParametrosSincronizados(){
        lector.setParametrosSincronizados(true);
        try {
           srvLec.edit(lector);
        } catch (NonexistentEntityException ex) {
            logger.error("[marcarLectorComoParrametrosSincronizados]:: Error obtenido:",ex);
        } catch (Exception ex) {
            logger.error("[marcarLectorComoParrametrosSincronizados]:: Error obtenido:",ex);
        }
    }
        
    /**
     * Counterpart used by the property setters; the red name in getHtmlDisplayName follows this
     * flag.
     */
    private void marcarLectorComoParametrosNoSincronizados(){
        lector.setParametrosSincronizados(false);
        try {
           srvLec.edit(lector);
        } catch (NonexistentEntityException ex) {
            logger.error("[marcarLectorComoParrametrosNoSincronizados]:: Error obtenido:",ex);
        } catch (Exception ex) {
            logger.error("[marcarLectorComoParrametrosNoSincronizados]:: Error obtenido:",ex);
        }
    }
    
    private final class RenameAction extends AbstractAction {
        public RenameAction() {
            putValue(NAME, bundle.getString("renombrarLector1"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The input is prefilled with the current name and confirmed with OK or cancelled.
            NotifyDescriptor.InputLine d= new NotifyDescriptor.InputLine(bundle.getString("renombrarLector2"),bundle.getString("renombrarLector1"),NotifyDescriptor.OK_CANCEL_OPTION,NotifyDescriptor.QUESTION_MESSAGE);
            d.setInputText(lector.getNombre());
            if( DialogDisplayer.getDefault().notify(d)==NotifyDescriptor.OK_OPTION){                
                //Hay que comprobar que se ha introducido un nombre
                String msg = d.getInputText().trim();
                
                // The text is trimmed first, so a name made only of spaces is ignored without a
                // message.
                if(!msg.isEmpty()){
                   // The service returns false when the name is refused, which shows the
                   // existing-name error; the entity's name is changed in memory only after a true
                   // result.
                   if (srvLec.cambiarNombre(msg,lector)){
                      lector.setNombre(msg);                    
                      // The values passed differ so listeners are notified; the tree then calls
                      // getDisplayName, which reads the new name from the entity.
                      LectorNode.this.fireDisplayNameChange("old","");                    
                      GruposTopComponent.getDefault().refreshGrupos();
                      UsuariosTopComponent.getDefault().cargarCombos();
                      UsuariosGrupoTopComponent.getDefault().cargarCombos();
                      IncidenciasTopComponent.getDefault().cambioDeProyecto();
                      try {
                           // The snapshot taken after the rename is logged as an edit; a failure
                           // here is swallowed without a message.
                           srvAccAdm.generarAccionAdmin(adm,lector.getSnapShot(),Tipoaccionadministrador.ACCION_EDITA_LECTOR, lector);
                           IncidenciasTopComponent.getDefault().cambioDeProyecto();
                      } 
                      catch (Exception ex){
                      //TODO mensaje error
                       }
                   }
                   else{
                      // Shown as an error dialog; the entity and node keep the old name.
                      NotifyDescriptor d2 = new NotifyDescriptor.Message(bundle.getString("lectorExistente"),NotifyDescriptor.ERROR_MESSAGE);
                      DialogDisplayer.getDefault().notify(d2);
                   }    
                }
            }
        }   
        
    }    
    
}
