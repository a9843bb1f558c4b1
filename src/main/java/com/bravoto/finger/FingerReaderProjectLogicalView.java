/*
 * Supplies the project tree view for a fingerprint-reader project: the provider builds one root
 * node per project, and that node shows project properties, offers load and close actions, and
 * accepts dropped user or fingerprint nodes. On construction the root node registers itself with
 * the project as data listener and root node, then checks and upgrades the database format; later,
 * dataChanged rebuilds its children from the project database. Dropping user nodes copies their
 * records into this project's database on a background worker. Dropping reader fingerprint nodes
 * asks each reader for both templates, which come back through newFingerPrintEvent and are stored
 * as users. The static helpers clear or refresh the shared service lookup and the editing windows
 * when the active project changes, and three small enums supply code/label pairs for property
 * editors.
 */
package com.bravoto.finger;

import com.bravoto.finger.api.DataListener;
import com.bravoto.finger.api.Finger;
import com.bravoto.finger.api.FingerUser;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.finger.project.checkupdate.NoTradesUnlockRelatedToCentralizedReaders_DBRequisite;
import com.bravoto.finger.protocol.FingerReaderFrame;
import com.bravoto.fingerprint.negocio.factory.PersistenceFactory;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.negocio.services.IncidenciaService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.NidsUsuarioService;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.negocio.services.TipoincidenciaService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.nodos.usuarios.UsuarioNode;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.windows.grupos.GruposTopComponent;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.persistence.EntityManagerFactory;
import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialException;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.netbeans.api.progress.ProgressUtils;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.netbeans.spi.project.ui.support.CommonProjectActions;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.NodeTransfer;
import org.openide.nodes.PropertySupport;
import org.openide.nodes.Sheet;
import org.openide.util.Exceptions;
import org.openide.util.ImageUtilities;
import org.openide.util.datatransfer.PasteType;
import org.openide.util.lookup.Lookups;
import org.openide.windows.WindowManager;

/**
 * Logical view provider that holds the project it was built for and hands the platform a fresh
 * root node for it on each createLogicalView call.
 */
public class FingerReaderProjectLogicalView implements LogicalViewProvider {
    /**
     * Shared bundle used for the backup property labels; other lookups in this file fetch the same
     * bundle path again by name.
     */
    private static final java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle");   // NOI18N

    
    /**
     * Only keeps the project so createLogicalView can build its root node later; nothing else is
     * set up here.
     */
    public FingerReaderProjectLogicalView(FingerReaderProject project){
        this.project = project;
    }

    /**
     * Public and mutable, so the root node built by createLogicalView uses whatever project is
     * stored at that moment.
     */
    public FingerReaderProject project;
    

    @Override
    public Node createLogicalView() {
        // Passes null for children: the root node ignores that argument and starts as a leaf until
        // dataChanged installs real children.
        return new FingerProjectRootNode(null, project);
    }

    /**
     * Returning null tells the platform that no node in this view matches the object, so lookups
     * of files or objects in this view never find a node.
     */
    @Override
    public Node findPath(Node node, Object object) {
        return null;
    }

    /**
     * Root node of the project tree; it is both the project's data listener, rebuilding itself
     * when data changes, and the collect listener that receives fingerprint templates read from
     * readers during a drop.
     */
    public static final class FingerProjectRootNode extends AbstractNode implements DataListener, collectListener {

        private final Logger logger = Logger.getLogger(this.getClass().getName());
        /**
         * Used both as the icon base in the constructor and directly by getIcon.
         */
        public static final String DEMO_PROJECT_ICON_PATH = "com/bravoto/finger/fingerreadericon24.jpg"; // NOI18N
        public static final String REGISTERED_NODE_LOCATION = "Projects/org-netbeans-demo-project-DemoProject/Nodes"; // NOI18N
        /**
         * The project whose database, properties and users this node shows; fixed for the life of
         * the node.
         */
        final FingerReaderProject project;

        /**
         * The kids argument is ignored: the node starts as a leaf, and its lookup holds only the
         * project, which is how the platform finds the project from this node.
         */
        public FingerProjectRootNode(Children kids, final FingerReaderProject project) {
            super(Children.LEAF, Lookups.singleton(project));
            Lookups.singleton(this);

            this.project = project;

            setIconBaseWithExtension(DEMO_PROJECT_ICON_PATH);

            
            //Añadimos al proyecto un listener
            project.addListener(this); //Es el encargado de repintar los nodos.
            //salvamos el Nodo original
            project.setRootNode(this);
            
            // Listener and root node are registered before this step, so even if the format check
            // or the requisite check throws, the node stays connected to the project and the error
            // is only logged.
            try {
                ensureProjectFormatOK(true);
                // The requisite check runs only after a successful format check; here both flags
                // are true, whereas the load action passes true and false.
                NoTradesUnlockRelatedToCentralizedReaders_DBRequisite ntu = new NoTradesUnlockRelatedToCentralizedReaders_DBRequisite();
                ntu.check(project, true, true);
                } catch (Exception ex){
                //Si falla, seguimos con el proyecto pero sin cargar los datos
                 logger.error("[FingerReaderProjectLogicalView.CargarDatos.actionPerformed]:: Error al actualizar formato del proyecto:" + project.getName() + ". No se cargará", ex);
            }
            
            
        }
        
       
        /**
         * Get the conexion to the DB of the project
         * @return DataBase conexion
         * @throws SQLException 
         */
        public Connection getConnection() throws SQLException {
            
           
            
           Connection con = null;

            // Builds an embedded Derby URL by prefixing the project's full database path; for
            // example, /data/proj/db becomes jdbc:derby:/data/proj/db. Each call opens a new
            // connection that the caller must close.
            String connectionString = project.getDatabaseFullPath(); //la ruta de acceso


                connectionString = "jdbc:derby:" + connectionString;
                con = DriverManager.getConnection(connectionString);
            return con;
        }
        
        /**
         * Check if the format of the DB of the project is correct. If not tries to update the DB format.
         * @param showMessages
         * @throws Exception 
         */
        private void ensureProjectFormatOK(boolean showMessages) throws Exception {
            // Exceptions from the check or the upgrade propagate to the caller, which logs them;
            // showMessages is passed straight to checkFormatOK.
            logger.info("[FingerReaderProjectLogicalView.CargarDatos.ensureProjectFormatOK]:: Comprobando si el proyecto tiene el formato correcto...");
            // The upgrade runs only when checkFormatOK reports a bad format; a project already in
            // the right format is left untouched.
            if( ! project.checkFormatOK(showMessages)) {
                logger.info("[FingerReaderProjectLogicalView.CargarDatos.ensureProjectFormatOK]:: El formato del proyecto no es correcto. Intentando actualizar...");
                project.updateProjectFormat();
            }
        }

        /**
         * Builds one property set with five entries: database name, user count, project version,
         * the Wincom flag and the backup setting. Every put into the set comes after all
         * properties are built, so a missing reflective getter skips all puts and the sheet shows
         * an empty set.
         */
        @Override
        protected Sheet createSheet() {
            Sheet sheet = Sheet.createDefault();
            Sheet.Set set = Sheet.createPropertiesSet ();

            try {
                // A Reflection property with a null setter name is read-only; it calls getDatabase
                // on the project each time the sheet asks for the value.
                Node.Property databaseProp = new PropertySupport.Reflection(project, String.class, "getDatabase", null);
                Node.Property usuarios = new PropertySupport.Reflection(project, int.class, "getUsersNum", null);

               // The intValues and stringKeys hints set below make the editor show the integer
               // from getValue as one of the VersionProj labels instead of a bare number.
               Node.Property versionProj = new PropertySupport.ReadOnly<Integer>("versionProj", int.class, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("Version"), "Version") {
                    @Override
                    public Integer getValue() throws IllegalAccessException, InvocationTargetException {
                        // Project version 1 yields 1 and any other version yields 2, matching
                        // the editor indices of VersionProj.
                        if (project.getVersion() == 1)  return 1;
                        return 2;
                    }
                };
                // The indices {1,2} pair position by position with the two VersionProj labels, so
                // value 2 shows the second label.
                versionProj.setValue("intValues", VersionProj.getIndices());
                versionProj.setValue("stringKeys", VersionProj.getValores());
               
               
                // Read-write property for the Wincom flag; each edit is written to the project and
                // saved at once.
                PropertySupport.ReadWrite iswincomProj =  new PropertySupport.ReadWrite<Integer>("isWincom", int.class, "Wincom", "Wincom") {

                @Override
                public Integer getValue() throws IllegalAccessException, InvocationTargetException {
                    // Any failure while reading is logged and reported as 0, which the editor
                    // shows as the label paired with code 0 in WinComProj.
                    try {
                        return project.getIsWincom();
                    } catch (Exception e) {
                            logger.error("iswincomProj.getValue: " + e);
                    }
                    return 0;
                }
                @Override
                public void setValue(Integer val) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
                    try {
                        // The flag is set on the project before saving so the saved file carries
                        // the new value; failures in either step are logged and not passed back to
                        // the property sheet, so the sheet shows no error.
                        project.setIsWincom(val);
                        FingerReaderProjectSupport proysupp = new FingerReaderProjectSupport();
                        proysupp.saveProject(project);
                    } catch (Exception e) {
                        logger.error("iswincomProj.setValue: " + e);
                    }
                }
            };
            // WinComProj supplies indices {0,1} with labels in the same order, so 0 maps to the
            // first label and 1 to the second.
            iswincomProj.setValue("intValues", WinComProj.getIndices());
            iswincomProj.setValue("stringKeys", WinComProj.getValores());
            iswincomProj.setDisplayName("Wincom");
                iswincomProj.setName("Wincom");
                iswincomProj.setShortDescription("Wincom");

                // Read-only String property read from getBackupBBDDTxt; the BackupBBDDProj
                // code/label hints and the bundle texts are attached to it below.
                Node.Property backupBBDDProj = new PropertySupport.Reflection(project, String.class, "getBackupBBDDTxt", null);
                backupBBDDProj.setValue("intValues", BackupBBDDProj.getIndices());
                backupBBDDProj.setValue("stringKeys", BackupBBDDProj.getValores());
                backupBBDDProj.setDisplayName(bundle.getString("BackUpBBDD.text"));
                backupBBDDProj.setName(bundle.getString("BackUpBBDD.text"));
                backupBBDDProj.setShortDescription(bundle.getString("BackUpBBDD.descripcion"));

                databaseProp.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("DATABASE"));
                databaseProp.setName("tmpprop1");

                usuarios.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("Nº_DE_USUARIOS"));
                versionProj.setDisplayName(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("version"));
                
                set.put(databaseProp);   
                set.put(usuarios);
                set.put(versionProj);
                set.put(iswincomProj);
                set.put(backupBBDDProj);
            } catch (NoSuchMethodException ex) {
                // Only a missing getter can land here; the set is still put into the sheet, but
                // empty.
                ex.printStackTrace();
            }

            sheet.put (set);

            return sheet;
        }


        public Action[] getActions(boolean arg0) {
            
            // The main project offers rename, load and close, while any other project offers load,
            // delete and close, so only a project that is not main can be deleted from this menu.
            if(project.equals(OpenProjects.getDefault().getMainProject())) {
                return new Action[] {
                    CommonProjectActions.renameProjectAction(),
                    new CargarDatos(),
                    new CerrarProyecto()

                };
                            }else {
                return new Action[] {
                   new CargarDatos(),
                   CommonProjectActions.deleteProjectAction(),
                   new CerrarProyecto()
                };
            }
                            }

        @Override
        public Image getIcon(int type) {
            // Loads the same image for every icon type, and getOpenedIcon reuses it, so the node
            // looks the same whether expanded or collapsed.
            return ImageUtilities.loadImage(DEMO_PROJECT_ICON_PATH);
    }

        @Override
        public Image getOpenedIcon(int type) {
            return getIcon(type);
        }

        @Override
        public String getDisplayName() {
            // The node label is the project name, read again on every call.
            return project.getName();
        }

    @Override
        public void dataChanged() {
            
            // Replaces all children with a new factory over the project's database users, created
            // asynchronously so the tree stays responsive while rows are read.
            setChildren(Children.create(new DBUserChildren(project), true));
            // Firing a display-name change with two different dummy values makes the tree repaint
            // the label; the values themselves are not shown.
            fireDisplayNameChange("", "1");


            expandNodes();
        }

        @Override
        protected void createPasteTypes(Transferable t, List<PasteType> pt) {
            super.createPasteTypes(t, pt);

            // The same drop logic serves clipboard paste: it is asked for a copy at index -1, and
            // a non-null result is offered alongside the default paste types.
            PasteType paste = getDropType(t, DnDConstants.ACTION_COPY, -1);
            if (null != paste) {
                pt.add(paste);
            }
        }
    /**
     * Remembers whether the mismatched-version dialog was shown on the last call; getDropType
     * flips it on each mismatch, so the dialog appears on alternate calls.
     */
    boolean mostrado=false;
    @Override
    public PasteType getDropType(Transferable t, int action, int index) {
        final Node[] dropNodes = NodeTransfer.nodes(t, NodeTransfer.DND_COPY_OR_MOVE);

        if( null != dropNodes){
            if (UsuarioNode.class == dropNodes[0].getClass()) {
                //se comprueba si la versión de ambos proyectos es la misma, en caso de ser diferentes no se copia el usuario
                FingerReaderProject pro=CentralLookup.getDefault().lookup(FingerReaderProject.class);
                if (pro == null) {
                    return null;
                }
                // Copies happen only between projects of the same version: with version 1 here and
                // 2 in the lookup, null is returned and no paste is offered.
                if (project.getVersion() != pro.getVersion()){
                    if (!mostrado){
                        NotifyDescriptor.Message question = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ProyectosDistintos"));
                        DialogDisplayer.getDefault().notify(question);
                        mostrado=true;
                    }
                    else {
                        mostrado=false;
                    }
                    return null;
                }
                // The factory and service point at this node's database, not at the lookup
                // project's, so created users land in the drop target.
                EntityManagerFactory emfAux = PersistenceFactory.getEntitManagerFactory(project.getDatabaseFullPath());
                final UsuarioService srvAux = new UsuarioService(emfAux);
                return new PasteType() {

                    @Override
                    public Transferable paste() throws IOException {
                        // A worker does the copying off the event thread, so paste returns at
                        // once, before any user is created.
                        SwingWorker run = new SwingWorker(){

                            @Override
                            protected Object doInBackground() throws Exception {
                                ProgressHandle p = null;
                                try {
                                    //-- Comenzamos con ventana de progreso
                                    p = ProgressHandleFactory.createHandle(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ProgressDialog.title"));
                                    // Determinate progress with one unit per dragged node;
                                    // progress(i) reports the index before each node is handled.
                                    p.start(dropNodes.length);
                                    
                                    for (int i = 0; i < dropNodes.length; i++) {
                                        UsuarioNode user = null;
                                            p.progress(i);
                                            user=((UsuarioNode) dropNodes[i]);
                                            if (user != null) {
                                                Usuario usrDb = user.getUsuario();
                                                try{
                                                //Ahora compruebo si el usuario ya existe
                                                    if (srvAux.findUserbyId(usrDb.getIdentificador()) == null) {          
                                                        // Reader, incident, group and NID links are cleared
                                                        // before create, so the user is written without any
                                                        // of those links.
                                                        usrDb.setLectorList(null);
                                                        usrDb.setIncidenciaList(null);
                                                        usrDb.setGrupoList(null);
                                                        usrDb.setNidsusuarioList(null);
                                                        srvAux.create(usrDb);
                                                        StatusDisplayer.getDefault().setStatusText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("USUARIO_OK_") + " " + user.getUsuario().getSname(), 100);
                                                    } else {
                                                        StatusDisplayer.getDefault().setStatusText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("Usuario_repetido") + " " + user.getUsuario().getSname(), 100);
                                                    
                                                    }
                                                 } catch (Exception e){
                                                     e.printStackTrace();
                                                 }
                                            }
                                        }
                                        
                                    // Clears the last per-user message once all nodes are handled.
                                    StatusDisplayer.getDefault().setStatusText("");
                                } finally {
                                    // Runs even after a failure: it resets the cursor of the
                                    // reader network window and ends the progress handle, ignoring
                                    // any error while finishing.
                                    RedLectoresTopComponent.getDefault().setCursor(null);
                                    //-- Fin de ventana de progreso
                                    try {
                                        p.finish();
                                    }catch (Exception w){

                                    }
                                }
                                
                                return "";
                            }
                        };
                        run.execute();
                        
                        return null; //paste null, the users are created by the worker
                    }
                };
            }else if (FingerNode.class == dropNodes[0].getClass()) {
                return new PasteType() {

                    @Override
                    public Transferable paste() throws IOException {
                        // The runnable is run by ProgressUtils with a progress dialog shown until
                        // it ends.
                        Runnable service = new Runnable(){
            public void run() {
                            // Fingerprints can be pulled only into the main project; otherwise a
                            // message is shown and nothing is read.
                            if (!project.equals(OpenProjects.getDefault().getMainProject())) {
                                NotifyDescriptor d = new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("nosepuedetransferirproyectonoactivo")); //No puede transferir usuarios de un proyecto no activo.
                                DialogDisplayer.getDefault().notify(d);

                            } else {
                                ProgressHandle p = ProgressHandleFactory.createHandle(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("LEYENDO_USUARIOS..")); //Leyendo Usuarios...

                                p.start();
                                // Starts indeterminate, then switches to one unit per dropped
                                // node.
                                p.switchToDeterminate(dropNodes.length);


                                for (int i = 0; i < dropNodes.length; i++) {
                                    // Each dropped node carries a Finger in its lookup, holding
                                    // the reader frame and the global and finger IDs.
                                    Finger f = dropNodes[i].getLookup().lookup(Finger.class);

                                    // Any exception for one finger is swallowed and the loop moves
                                    // on, so a failing reader does not stop the others.
                                    try {
                                        // A reader entry that already matches a user by global ID
                                        // and finger ID is skipped with a status message; only new
                                        // ones are read.
                                        FingerUser u = project.findUser(f.getnGlobalID(), f.getnFingerID());
                                        if (u == null) {
                                            // This node becomes the collect listener before the
                                            // read, so templates the reader sends back arrive in
                                            // newFingerPrintEvent and are stored in this project.
                                            f.getFr().protocolo.setCollectListener(FingerProjectRootNode.this);
                                            f.getFr().protocolo.ReadBothFingers(f.getFr(), f);
                                            p.progress(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("USUARIOS_") + " " + f.getnGlobalID(), i);
                                        } else {
                                            StatusDisplayer.getDefault().setStatusText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("Usuario_repetido") + " " + u);

                                        }

                                    } catch (Exception ex) {
                                    }

                                }
                                // Listeners are notified here and again after the if, so they are
                                // notified twice when this project is main and once when it is
                                // not.
                                project.notifyListeners();
                                p.finish();
                       }
                            project.notifyListeners();
		}};
                                    
                        ProgressUtils.showProgressDialogAndRun(service,ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("transfiriendo_usuarios"));

                        return null; //paste null, the fingerprints are read inside the loop
                    }
                };
            }
        }
        // Reached when the transfer holds no nodes or the first node is of another class, so the
        // drop is refused.
        return null;
    }

        /**
         * Stores one fingerprint template received from a reader. A null buffer is ignored;
         * otherwise the user with the finger's global and finger IDs is found or a new one is
         * made, filled with defaults, given the template by its length, and inserted or updated.
         */
        @Override
        public void newFingerPrintEvent(byte[] data, Finger f) {

            //Añadimos huella

            //Buscamos el usuario
            FingerUser u = null;
            boolean is_new = false;
            if (data != null) {

                try {
                    // A lookup failure is printed and treated as no match, so a new user is
                    // created.
                    u = project.findUser(f.getnGlobalID(), f.getnFingerID());
                } catch (SQLException ex) {
                    Exceptions.printStackTrace(ex);
                }
                if (u == null) {
                    //Añadimos nuevo usuario
                    is_new = true;

                    u = new FingerUser(project);
                }

                u.setBBDDUpdate(false);

                //Nombre por defecto
                u.setSNAME("User " + f.getnFingerID());//TODO: dejar de forma autonumérica el número.
                u.setAPELLIDOS("");
                u.setNID(f.getnGlobalID());
                u.setSIDENTIFIER(f.getnFingerID());
                // The memo records the reader's network address and the local time of the read,
                // joined with bundle texts.
                u.setSMEMO(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("OBTENIDO_DEL_LECTOR_") + " " + f.getFr().getNet_address() + " " + ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("_A_LAS_") + " " + new Date().toString());
                // The user is linked to all installed readers of the project.
                u.lectores = project.getInstallReaders();

                //TODO: comprobar el modelo
                if (data.length == FingerReaderFrame.FIRST_TEMPLATE_FINGER_LENGTH) {
                    try {
                        u.setBFINGER1(new SerialBlob(data));

                    } catch (SerialException ex) {
                        Exceptions.printStackTrace(ex);
                    } catch (SQLException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                } else if (data.length == FingerReaderFrame.SECOND_TEMPLATE_FINGER_LENGTH) {
                    try {
                        u.setBFINGER2(new SerialBlob(data));
                    } catch (SerialException ex) {
                        Exceptions.printStackTrace(ex);
                    } catch (SQLException ex) {
                        Exceptions.printStackTrace(ex);
                    }
                }

                //Y lo añadimos a la BBDD:
                try {
                    // A new user is inserted first; if the reader's finger had no global ID (-1),
                    // the returned code is sent to the reader through MakeGlobal and kept on the
                    // Finger, so later reads match this user.
                    if (is_new) {
                        int new_code=project.insertUser(u, false);//TODO:no escribirlo en la BBDD, es una lectura.
                        if (f.getnGlobalID()==-1){
                            f.getFr().protocolo.MakeGlobal(f, new_code);
                            f.setnGlobalID(new_code);
                        }
                    } else {
                        // An existing user is updated with the second argument true, while the
                        // insert above passes false.
                        project.updateUser(u, true);
                    }
                } catch (SQLException ex) {
                    Exceptions.printStackTrace(ex);
                }

                // Only refreshes the node label; children are not rebuilt here.
                fireDisplayNameChange("", "1");
            }
        }

        /**
         * Action that loads the project: it checks and upgrades the database format, runs the
         * requisite check, makes the project main and backs up the database.
         */
        private final class CargarDatos extends AbstractAction {


            private final Logger logger = Logger.getLogger(this.getClass().getName());
            public CargarDatos() {
            //TODO: dependiendo del tipo de lector habilitaremos unas opciones u otras: Para CargarDatos, cambiar el nombre, y el resto para la conexion via NODE.

                putValue(Action.NAME, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("CargardatosDeProyecto"));

            

            }

            @Override
            public void actionPerformed(ActionEvent e) {
                
                // The wait cursor goes on the projects tab; it is reset below whether or not the
                // steps succeed, because every exception is caught in between.
                WindowManager.getDefault().findTopComponent("projectTabLogical_tc").setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                try {
                    ensureProjectFormatOK(true);
                    NoTradesUnlockRelatedToCentralizedReaders_DBRequisite ntu = new NoTradesUnlockRelatedToCentralizedReaders_DBRequisite();
                    // If the format step throws, both this check and the switch of main project
                    // are skipped.
                    ntu.check(project, true, false);
                    // The platform set-as-main action runs only when the main project is not this
                    // very object.
                    if ((FingerReaderProject)OpenProjects.getDefault().getMainProject() != project) {
                        CommonProjectActions.setAsMainProjectAction().actionPerformed( e);
                    }
                } catch (Exception ex){
                     logger.error("[FingerReaderProjectLogicalView.CargarDatos.actionPerformed]:: Error al actualizar formato del proyecto:" + project.getName() + ". No se cargará", ex);
                }

                WindowManager.getDefault().findTopComponent("projectTabLogical_tc").setCursor(null);

                //Antes de salir del comando nos aseguramos de que se ha realizado el backup de la bbdd.
                project.backupProjectBBDD();
                logger.debug("[FingerReaderProjectLogicalView.CargarDatos]:: antes de initBackupBBDDWorkers...");
                logger.debug("[FingerReaderProjectLogicalView.CargarDatos]:: despues de initBackupBBDDWorkers...");
        
                
            }
           
        }
        
        /**
         * Public pass-through so code outside the node can replace its children, which the
         * protected setChildren alone would not allow.
         */
        public void setChildren2(Children c) {            
            
            setChildren(c);
        
        }


        private void expandNodes() {
      }
        
        /**
         * Action that closes the project after shutting down its database.
         */
        private final class CerrarProyecto extends AbstractAction {

            public CerrarProyecto() {
                putValue(Action.NAME,ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("Cerrar"));
            }

            @Override
            public void actionPerformed(ActionEvent e) {              

                 //Tengo que vaciar las ventanas
               if ((FingerReaderProject)OpenProjects.getDefault().getMainProject() == project){
                 // Windows and shared services are cleared only when the closed project is the
                 // main one; closing another project leaves them showing the main project.
                 vaciaWindows2();
               }
               //Cuando cerramos un proyecto cerramos su conexión con la BBDD
               project.shutdownDatabase();
               
               
               // The project database is shut down first; the platform close
               // action follows.
               CommonProjectActions.closeProjectAction().actionPerformed(e);
                             
                
            }
        }
    }

    /**
     * Tells each editing window that the project changed, with one try per window so a failing
     * window does not stop the rest. The group, user and user-group windows are also opened, while
     * the reader network and incident windows are only notified.
     */
    public static void refreshWindows2() {
        
            try{
                GruposTopComponent.getDefault().cambioDeProyecto();
                GruposTopComponent.getDefault().open();
                 } catch (Exception e){e.printStackTrace();}
            try {
                UsuariosTopComponent.getDefault().cambioDeProyecto();
                UsuariosTopComponent.getDefault().open();

                 } catch (Exception e){e.printStackTrace();}
             try{
             UsuariosGrupoTopComponent.getDefault().cambioDeProyecto();
              UsuariosGrupoTopComponent.getDefault().open();
                 } catch (Exception e){e.printStackTrace();}
             try{
                 RedLectoresTopComponent.getDefault().cambioDeProyecto();
                  } catch (Exception e){e.printStackTrace();}
             try{
              IncidenciasTopComponent.getDefault().cambioDeProyecto();
                } catch (Exception e){e.printStackTrace();}
  }


    /**
     * Undoes a project switch: it removes each project service and the project itself from
     * CentralLookup, then empties every window. Each lookup is null-checked, so with nothing
     * registered the lookup is left unchanged.
     */
    public static void vaciaWindows2() {
         
                //Quitamos los servicios del proyecto actual
                LectorService oldLectorService = CentralLookup.getDefault().lookup(LectorService.class);
                if (oldLectorService != null) {
                    CentralLookup.getDefault().remove(oldLectorService);
                }

                UsuarioService oldUsuarioService = CentralLookup.getDefault().lookup(UsuarioService.class);
                if (oldUsuarioService != null) {
                    CentralLookup.getDefault().remove(oldUsuarioService);
                }

                GrupoService oldGrupoService = CentralLookup.getDefault().lookup(GrupoService.class);
                if (oldGrupoService != null) {
                    CentralLookup.getDefault().remove(oldGrupoService);
                }
                
                IncidenciaService oldIncidenciaService = CentralLookup.getDefault().lookup(IncidenciaService.class);
                if (oldIncidenciaService != null) {
                    CentralLookup.getDefault().remove(oldIncidenciaService);
                }
                SeccionService oldSeccionService = CentralLookup.getDefault().lookup(SeccionService.class);
                if (oldSeccionService != null) {
                    CentralLookup.getDefault().remove(oldSeccionService);
                }
                TipoincidenciaService oldTipoincidenciaService = CentralLookup.getDefault().lookup(TipoincidenciaService.class);
                if (oldTipoincidenciaService != null) {
                    CentralLookup.getDefault().remove(oldTipoincidenciaService);
                }
                // With the project removed, getDropType finds no project and refuses user drops
                // until one is registered again.
                FingerReaderProject oldProject = CentralLookup.getDefault().lookup(FingerReaderProject.class);
                if (oldProject != null) {
                    CentralLookup.getDefault().remove(oldProject);
                }
                NidsUsuarioService oldNidsUsuarioService = CentralLookup.getDefault().lookup(NidsUsuarioService.class);
                if (oldNidsUsuarioService != null) {
                    CentralLookup.getDefault().remove(oldNidsUsuarioService);
                }

                // As in refreshWindows2, each window is emptied in its own try.
                try{
                GruposTopComponent.getDefault().vaciar();
                 } catch (Exception e){e.printStackTrace();}
                try {
                UsuariosTopComponent.getDefault().vaciar();
                 } catch (Exception e){e.printStackTrace();}
                try{
                UsuariosGrupoTopComponent.getDefault().vaciar();
                 } catch (Exception e){e.printStackTrace();}
                try{
                RedLectoresTopComponent.getDefault().vaciar();
                  } catch (Exception e){e.printStackTrace();}
                try{
                IncidenciasTopComponent.getDefault().vaciar();
                } catch (Exception e){e.printStackTrace();}

  }
    
    
     
    /**
     * Project kinds by version code, 1 and 2, with localized labels; get maps a code back to its
     * constant and returns null for any other code, such as 3.
     */
    public enum VersionProj {

        LECTOR_HUELLA(1,ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("LECTOR_HUELLA")),
        LECTOR_HUELLA_MAS_PROX(2,ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("LECTOR_HUELLA_MAS_PROX"));

       
        
        private final int code;
        private final String displayName;
        /**
         * Filled once by the static block from every constant's code.
         */
        private static final Map<Integer, VersionProj> lookup = new HashMap<Integer, VersionProj>();
        /**
         * The indices and valores arrays are parallel arrays for the int property editor: position
         * 0 pairs code 1 with the first label.
         */
        private static final int[] indices = new int[]{1,2};
        private static final String[] valores = new String[]{LECTOR_HUELLA.displayName, LECTOR_HUELLA_MAS_PROX.displayName};
        static {
            for (VersionProj s : EnumSet.allOf(VersionProj.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        public static VersionProj get(int code) {
            return lookup.get(code);
        }

        VersionProj(int code, String disp) {
            this.code = code;
            this.displayName = disp;
        }

        public final int getCode() {
            return code;
        }

        public final String getDisplayName() {
            return displayName;
        }

        public static int[] getIndices() {
            return indices;
        }

        public static String[] getValores() {
            return valores;
        }


    }
   
    
    /**
     * Yes/no flag with code 1 for yes and 0 for no. The editor arrays are ordered by code rather
     * than by declaration, so position 0 is code 0 with the no label.
     */
    public enum WinComProj {
        
        ES_WINCOM(1, ResourceBundle.getBundle("com/fermax/utils/l10n/Bundle").getString("yes")),
        NO_ES_WINCOM(0, ResourceBundle.getBundle("com/fermax/utils/l10n/Bundle").getString("no"));

        private int code;
        private String displayName;
        private static final Map<Integer, WinComProj> lookup = new HashMap<Integer, WinComProj>();
        private static final int[] indices = new int[]{NO_ES_WINCOM.code, ES_WINCOM.code}; //inverse order...
        private static final String[] valores = new String[]{NO_ES_WINCOM.displayName, ES_WINCOM.displayName};

        static {
            for (WinComProj s : EnumSet.allOf(WinComProj.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        /**
         * Returns null for any code other than 0 or 1.
         */
        public static WinComProj get(int code) {
            return lookup.get(code);
        }

        WinComProj(int code, String disp) {
            this.code = code;
            this.displayName = disp;
        }

        public final int getCode() {
            return code;
        }

        public final String getDisplayName() {
            return displayName;
        }

        public static int[] getIndices() {
            return indices;
        }

        public static String[] getValores() {
            return valores;
        }

    }
    
    /**
     * Same yes/no scheme as WinComProj, used for the database backup setting: code 1 is yes, 0 is
     * no, and the editor arrays are ordered 0 then 1.
     */
    public enum BackupBBDDProj {
        
        BACKUP_SI(1, ResourceBundle.getBundle("com/fermax/utils/l10n/Bundle").getString("yes")),
        BACKUP_NO(0, ResourceBundle.getBundle("com/fermax/utils/l10n/Bundle").getString("no"));

        private int code;
        private String displayName;
        private static final Map<Integer, BackupBBDDProj> lookup = new HashMap<Integer, BackupBBDDProj>();
        private static final int[] indices = new int[]{BACKUP_NO.code, BACKUP_SI.code}; //inverse order...
        private static final String[] valores = new String[]{BACKUP_NO.displayName, BACKUP_SI.displayName};

        static {
            for (BackupBBDDProj s : EnumSet.allOf(BackupBBDDProj.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        /**
         * Returns null for any code other than 0 or 1.
         */
        public static BackupBBDDProj get(int code) {
            return lookup.get(code);
        }

        BackupBBDDProj(int code, String disp) {
            this.code = code;
            this.displayName = disp;
        }

        public final int getCode() {
            return code;
        }

        public final String getDisplayName() {
            return displayName;
        }

        public static int[] getIndices() {
            return indices;
        }

        public static String[] getValores() {
            return valores;
        }

    }
}
