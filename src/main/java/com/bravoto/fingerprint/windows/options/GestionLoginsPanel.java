package com.bravoto.fingerprint.windows.options;

import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.AdministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.suprema.jna.ComparadorHuellas;
import com.bravoto.utils.BaseUtils;

import java.beans.Beans;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.ResourceBundle;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Exceptions;
import org.openide.util.NbPreferences;

public class GestionLoginsPanel extends javax.swing.JPanel {

    private AdministradorService srvAdm=null;
    private AccionesadministradorService srvAccAdm = null;
    //bundle con los literales del proyecto
    private ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    //modelo para el jtable de administradores
    private DefaultTableModel def = null;
    //administrador bbdd : administrador con el que se accede a Fingerprint
    private Administrador adm = null;
    
     /**
     * controlador que permite tratar los datos mostrados en los diferentes componentes.
     */
    private GestionLoginsPanelController controller;
    
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    
    /**
     * Holds one HashMap per administrator with the keys idAdministrador, nombre, login, password,
     * permisoIncidencias, permisoLogins, permisoOperaciones and huella.
     */
    private ArrayList alAdministradoresAplica  = new ArrayList();
    /**
     * Snapshot taken in cargaAdminData that revertAdministradores restores.
     */
    private ArrayList alAdministradoresAplicaOriginal  = new ArrayList();
    
    /**
     * Gates revertAdministradores. Save and delete set it; loading and consolidation clear it.
     */
    private boolean bModificaciones = false; 
    
    //clases que componen la lista de administradores guardada en NbPreferences
    private static final Set<String> CLASES_ADMINISTRADORES = new HashSet<String>(Arrays.asList(
            "java.util.ArrayList", "java.util.HashMap", "java.lang.Integer", "java.lang.Number",
            "java.lang.String", "java.lang.Boolean", "[B"));
    
    //recupera la lista de administradores a partir de los datos de NbPreferences
    private Object deserializarAdministradores(byte[] datos) throws IOException, ClassNotFoundException {
        // The stream only resolves class names listed in CLASES_ADMINISTRADORES. Any other class
        // in the stored bytes raises InvalidClassException before an instance is built, and
        // callers treat that the same as an empty store.
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(datos)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                // Superclass descriptors also pass through here, which is why java.lang.Number
                // sits next to java.lang.Integer. A new value type stored in the administrator
                // maps needs its class and its serializable superclasses added to the set, or
                // every load falls back to the database.
                if (!CLASES_ADMINISTRADORES.contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "clase no permitida");
                }
                return super.resolveClass(desc);
            }
        };
        // The stream is closed even when reading fails or a class is refused.
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }
    
    /**
     * initComponents must run first, because the rest reads the table model and hides
     * panelEditaAdmin. At design time nothing is loaded. Without permisoLogins the content is
     * replaced with a message, but the data, services and listeners are still set up.
     */
    public GestionLoginsPanel(GestionLoginsPanelController control) {
        controller = control;

        initComponents();
        
        //indicamos que no se han producido cambios
        this.bModificaciones = false; 
        
        logger.info("Comprobación si estamos en entorno de desarrollo");
        if (!Beans.isDesignTime()) {
            logger.info("No estamos en entorno de desarrollo");
            //recuperamos el administrador del sistema
            this.adm = CentralLookup.getDefault().lookup(Administrador.class);

            //comprobamos si el administrador tiene permisos
            //si no tiene no puede ver la información de los administradores
            if (!this.adm.getPermisoLogins())
            {
                // removeAll only detaches the components. The fields still reference them, so
                // reading the table model and hiding panelEditaAdmin below keep working.
                this.removeAll();
                this.add(new javax.swing.JLabel(this.bundle.getString("GestionLoginsPanel.SinPrivilegios")));
                                
            }
            
            //recuperamos el modelo del jtable
            this.def = (DefaultTableModel)this.tablaAdministradores.getModel();
            //servicios para el control del administrador y su historico de acciones
            this.srvAdm = CentralLookup.getDefault().lookup(AdministradorService.class);
            this.srvAccAdm = CentralLookup.getDefault().lookup(AccionesadministradorService.class);
            
            //ocultamos el panel de edición de administradores
            this.panelEditaAdmin.setVisible(false);   
            
            //cargamos los datos de los administradores
            this.cargaAdminData(); 
            
            //registramos los listeners para detectar cambios en los administradores
            this.registerChangeListener();
        } else {
            logger.info("Sí estamos en entorno de desarrollo");
        }

    }
    
    
     /**
      * Rebuilds the table from alAdministradoresAplica. The column order must match the header set
      * up in initComponents. Column 0 must hold the Integer id, because the click, save and
      * preference handlers cast it back. An exception is logged and leaves the rows added so far.
      */
     private void cargarAdministradores(){
         this.logger.debug("[cargarAdministradores] entrada:: " + this.alAdministradoresAplica);
        try {
            //vaciamos el modelo de la información
            vaciarTableModel(def);
            //recorremos los administradores cargados
            for (int i = 0; i < this.alAdministradoresAplica.size() ; i++) {
                //recuperamos los datos del administrador
                HashMap hmAdministrador = (HashMap)this.alAdministradoresAplica.get(i);
                //formamos la fila con los datos del administrador
                ArrayList v = new ArrayList();
                v.add(hmAdministrador.get("idAdministrador"));
                v.add(hmAdministrador.get("nombre"));
                v.add(hmAdministrador.get("login"));
                v.add(hmAdministrador.get("password"));
                v.add(hmAdministrador.get("permisoIncidencias"));
                v.add(hmAdministrador.get("permisoOperaciones"));
                v.add(hmAdministrador.get("permisoLogins"));
                // Column 7 is declared Boolean, so it shows only whether a huella exists, never
                // its bytes.
                v.add(hmAdministrador.get("huella") != null);
                
                
                //añadimos la fila de datos
                def.addRow(v.toArray());
            }
        } catch (Exception ex) {
                this.logger.error("[cargarAdministradores] error en la carga de administradores para su visualización: " + ex);
        }
        this.logger.debug("[cargarAdministradores] retorna");
    }
    

    /**
     * Null after Cancelar; the delete handler checks for it.
     */
    private Administrador administradorSelected = null;

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        // Gives the huella and save handlers an object before any row is clicked or Nuevo is
        // pressed.
        administradorSelected = new Administrador();

        jPanel1 = new javax.swing.JPanel();
        eliminarAdminButton = new javax.swing.JButton();
        nuevoAdminButton = new javax.swing.JButton();
        panelAdmin = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        tablaAdministradores = new javax.swing.JTable();
        panelEditaAdmin = new javax.swing.JPanel();
        jPanel4 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        nombreTxt = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        loginTxt = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        passwordTxt = new javax.swing.JPasswordField();
        jPanel5 = new javax.swing.JPanel();
        accInciRadio = new javax.swing.JRadioButton();
        opLectRadio = new javax.swing.JRadioButton();
        accLogRadio = new javax.swing.JRadioButton();
        jPanel6 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        huellaButton = new javax.swing.JButton();
        filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 5), new java.awt.Dimension(0, 5), new java.awt.Dimension(0, 5));
        huellaButton1 = new javax.swing.JButton();
        jPanel3 = new javax.swing.JPanel();
        guardarAdminButton = new javax.swing.JButton();
        filler2 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 5), new java.awt.Dimension(0, 5), new java.awt.Dimension(0, 5));
        cancelSaveButton = new javax.swing.JButton();

        setPreferredSize(new java.awt.Dimension(600, 250));
        setLayout(new java.awt.BorderLayout());

        jPanel1.setBackground(new java.awt.Color(255, 255, 255));
        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle"); // NOI18N
        eliminarAdminButton.setText(bundle.getString("ELIMINAR")); // NOI18N
        eliminarAdminButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                eliminarAdminButtonActionPerformed(evt);
            }
        });
        jPanel1.add(eliminarAdminButton);

        nuevoAdminButton.setText(bundle.getString("NUEVO")); // NOI18N
        nuevoAdminButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                nuevoAdminButtonActionPerformed(evt);
            }
        });
        jPanel1.add(nuevoAdminButton);

        add(jPanel1, java.awt.BorderLayout.SOUTH);

        panelAdmin.setLayout(new java.awt.BorderLayout());

        // Columns 4 to 7 are Boolean so they render as check boxes. No cell is editable, so
        // changes only go through panelEditaAdmin.
        tablaAdministradores.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "", "", "", "", "", "", "", ""
            }
        ) {
            Class[] types = new Class [] {
                java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Object.class, java.lang.Boolean.class, java.lang.Boolean.class, java.lang.Boolean.class, java.lang.Boolean.class
            };
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false, false, false
            };

            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        tablaAdministradores.setColumnSelectionAllowed(true);
        tablaAdministradores.getTableHeader().setReorderingAllowed(false);
        tablaAdministradores.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                tablaAdministradoresMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(tablaAdministradores);
        tablaAdministradores.getColumnModel().getSelectionModel().setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        // Header keys are not in column order: column 0 uses title6, and columns 1 to 6 use title0
        // to title5.
        tablaAdministradores.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("GestionLoginsPanel.tablaAdministradores.columnModel.title6")); // NOI18N
        tablaAdministradores.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("GestionLoginsPanel.tablaAdministradores.columnModel.title0")); // NOI18N
        tablaAdministradores.getColumnModel().getColumn(2).setHeaderValue(bundle.getString("GestionLoginsPanel.tablaAdministradores.columnModel.title1")); // NOI18N
        tablaAdministradores.getColumnModel().getColumn(3).setHeaderValue(bundle.getString("GestionLoginsPanel.tablaAdministradores.columnModel.title2")); // NOI18N
        tablaAdministradores.getColumnModel().getColumn(4).setHeaderValue(bundle.getString("GestionLoginsPanel.tablaAdministradores.columnModel.title3")); // NOI18N
        tablaAdministradores.getColumnModel().getColumn(5).setHeaderValue(bundle.getString("GestionLoginsPanel.tablaAdministradores.columnModel.title4")); // NOI18N
        tablaAdministradores.getColumnModel().getColumn(6).setHeaderValue(bundle.getString("GestionLoginsPanel.tablaAdministradores.columnModel.title5")); // NOI18N
        tablaAdministradores.getColumnModel().getColumn(7).setHeaderValue(bundle.getString("GestionLoginsPanel.tablaAdministradores.columnModel.title7")); // NOI18N

        panelAdmin.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        panelEditaAdmin.setLayout(new java.awt.GridLayout(1, 3));

        jPanel4.setLayout(new java.awt.GridLayout(3, 2));

        jLabel1.setText(bundle.getString("NOMBRE")); // NOI18N
        jPanel4.add(jLabel1);

        jPanel4.add(nombreTxt);

        jLabel2.setText(bundle.getString("LOGIN")); // NOI18N
        jPanel4.add(jLabel2);

        loginTxt.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                loginTxtActionPerformed(evt);
            }
        });
        jPanel4.add(loginTxt);

        jLabel3.setText(bundle.getString("PASSWORD")); // NOI18N
        jPanel4.add(jLabel3);

        passwordTxt.setText(bundle.getString("JPASSWORDFIELD1")); // NOI18N
        passwordTxt.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                passwordTxtMouseClicked(evt);
            }
        });
        jPanel4.add(passwordTxt);

        panelEditaAdmin.add(jPanel4);

        jPanel5.setLayout(new java.awt.GridLayout(3, 1));

        accInciRadio.setText(bundle.getString("ACCESO INCIDENCIAS")); // NOI18N
        jPanel5.add(accInciRadio);

        opLectRadio.setText(bundle.getString("OPERACIONES CON LECTORES")); // NOI18N
        opLectRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                opLectRadioActionPerformed(evt);
            }
        });
        jPanel5.add(opLectRadio);

        accLogRadio.setText(bundle.getString("ACCESO LOGS")); // NOI18N
        jPanel5.add(accLogRadio);

        panelEditaAdmin.add(jPanel5);

        jPanel6.setLayout(new javax.swing.BoxLayout(jPanel6, javax.swing.BoxLayout.LINE_AXIS));

        jPanel2.setPreferredSize(new java.awt.Dimension(210, 33));
        jPanel2.setLayout(new javax.swing.BoxLayout(jPanel2, javax.swing.BoxLayout.PAGE_AXIS));

        huellaButton.setText(bundle.getString("LEER HUELLA")); // NOI18N
        huellaButton.setAlignmentX(0.5F);
        huellaButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                huellaButtonActionPerformed(evt);
            }
        });
        jPanel2.add(huellaButton);
        jPanel2.add(filler1);

        huellaButton1.setText(bundle.getString("QUITAR HUELLA")); // NOI18N
        huellaButton1.setAlignmentX(0.5F);
        huellaButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                huellaButton1ActionPerformed(evt);
            }
        });
        jPanel2.add(huellaButton1);

        jPanel6.add(jPanel2);

        jPanel3.setLayout(new javax.swing.BoxLayout(jPanel3, javax.swing.BoxLayout.PAGE_AXIS));

        guardarAdminButton.setText(bundle.getString("GUARDAR")); // NOI18N
        guardarAdminButton.setAlignmentX(0.5F);
        guardarAdminButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                guardarAdminButtonActionPerformed(evt);
            }
        });
        jPanel3.add(guardarAdminButton);
        jPanel3.add(filler2);

        cancelSaveButton.setText(bundle.getString("CANCELAR")); // NOI18N
        cancelSaveButton.setAlignmentX(0.5F);
        cancelSaveButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelSaveButtonActionPerformed(evt);
            }
        });
        jPanel3.add(cancelSaveButton);

        jPanel6.add(jPanel3);

        panelEditaAdmin.add(jPanel6);

        panelAdmin.add(panelEditaAdmin, java.awt.BorderLayout.PAGE_END);

        add(panelAdmin, java.awt.BorderLayout.CENTER);
    }// </editor-fold>//GEN-END:initComponents

    private void loginTxtActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_loginTxtActionPerformed
        // TODO add your handling code here:
    }//GEN-LAST:event_loginTxtActionPerformed

    /**
     * Requires a selection, since Cancelar sets administradorSelected to null. The logged-in
     * administrator, compared by id, cannot be deleted. The database delete runs first, and
     * preferences and the action log (code 3) follow only when it succeeds. The table is reloaded
     * either way.
     */
    private void eliminarAdminButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_eliminarAdminButtonActionPerformed
       
        //nos aseguramos de tener un administrador seleccionado
        if (this.administradorSelected == null || this.administradorSelected.getIdAdministrador() == null) {
            return;
        }
        
        //no se puede eliminar al administrador con login activo en la aplicación
        if (this.adm.getIdAdministrador().intValue() == this.administradorSelected.getIdAdministrador().intValue())
        {
            NotifyDescriptor nd = new NotifyDescriptor.Message(this.bundle.getString("GestionLoginsPanel.noeliminarusuariologado"));
            DialogDisplayer.getDefault().notify(nd);
            return;
        }
 
        boolean res = this.srvAdm.eliminarAdministrador(this.administradorSelected);
        //controlamos que la eliminación se realize correctamente sin errores
        if (res)
        {
            //borramos el administrador de NbPreferences
            this.deleteAdministrador(this.administradorSelected.getIdAdministrador());
            //guardamos el cambio en el log de administradores
            this.srvAccAdm.generarAccionAdmin(this.adm, this.administradorSelected.getSnapShot(), Tipoaccionadministrador.ACCION_BORRA_ADMIN, null);

            //notificamos el cambio a la pestaña de incidencias
            try {
                // A failure refreshing the incidencias tab is ignored, so it does not stop the
                // panel update and table reload.
                IncidenciasTopComponent.getDefault().cambioDeProyecto();
            } catch (Exception ex) {}
            
            
                panelEditaAdmin.setVisible(false);
                
            //indicamos que se han producido cambios
            this.bModificaciones = true; 
        }

        //cargamos el panel de los administradores
        this.cargarAdministradores();
        
    }//GEN-LAST:event_eliminarAdminButtonActionPerformed

    private void cancelSaveButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cancelSaveButtonActionPerformed
        //ocultamos el panel de datos administrador
        this.panelEditaAdmin.setVisible(false);
        //puesto a null el administrador activo para que no pueda efectuar operaciones
        this.administradorSelected = null;
    }//GEN-LAST:event_cancelSaveButtonActionPerformed

    /**
     * Checks run in this order: required fields, unique login, unique password. Each failure shows
     * a message and returns before administradorSelected is touched.
     */
    private void guardarAdminButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_guardarAdminButtonActionPerformed
        this.logger.debug("[guardarAdminButtonActionPerformed] entrada");
        //nos aseguramos de tener datos en los campos obligatorios
        if (this.loginTxt.getText() == null || this.nombreTxt.getText() == null || this.passwordTxt.getPassword() == null ||
            this.loginTxt.getText().equals("") || this.nombreTxt.getText().equals("") || this.passwordTxt.getPassword().length <= 0) {
            NotifyDescriptor nd = new NotifyDescriptor.Message(this.bundle.getString("GestionLoginsPanel.FaltanDatosObligatorios"));
            DialogDisplayer.getDefault().notify(nd);    
            this.logger.debug("[guardarAdminButtonActionPerformed] faltan datos obligatorios, salimos");
            return;            
        }
        
        
        //validamos que el login y el password no se encuentren duplicados
        int idAdm = -1;
        // When the administrator being saved has no id the lookup throws and is caught, so idAdm
        // stays -1 for the duplicate checks.
        try
        {
            //recuperamos el idAdministrador
            idAdm = this.administradorSelected.getIdAdministrador();
        }
        catch(Exception e)
        {
            this.logger.debug("[guardarAdminButtonActionPerformed] estamos dando de alta un administrador");
        }
        
        // The login must be unused both in the database and in the working list. The list check
        // ignores case and skips the entry whose id equals idAdm.
        if ((this.srvAdm.duplicadoLoginUser(idAdm, this.loginTxt.getText()) ) || (this.isAdminDuplicadoFromNbPreferencesByLogin(idAdm, this.loginTxt.getText())))
        {
            //informamos al usuario que el login se encuentra repetido
            NotifyDescriptor nd = new NotifyDescriptor.Message(this.bundle.getString("GestionLoginsPanel.UsuarioRepetido"));
            DialogDisplayer.getDefault().notify(nd);        

            this.logger.debug("[guardarAdminButtonActionPerformed] el login ya existe para otro usuariofaltan datos obligatorios, salimos");
            return;              
        }

        
        // The same rule applies to the password. The list check lowercases and encrypts the typed
        // value before comparing it with the stored form.
        if ((this.srvAdm.duplicadoPswUser(idAdm, new String (this.passwordTxt.getPassword()))) || (this.isAdminDuplicadoFromNbPreferencesByPsw(idAdm, new String (this.passwordTxt.getPassword()))))
        {
            //informamos al usuario que el password se encuentra repetido
            NotifyDescriptor nd = new NotifyDescriptor.Message(this.bundle.getString("GestionLoginsPanel.PasswordRepetido"));
            DialogDisplayer.getDefault().notify(nd);        

            this.logger.debug("[guardarAdminButtonActionPerformed] el password ya existe para otro usuariofaltan datos obligatorios, salimos");
            return;              
        }
        
        this.administradorSelected.setLogin(this.loginTxt.getText());
        this.administradorSelected.setNombre(this.nombreTxt.getText());
        this.administradorSelected.setPassword(new String (this.passwordTxt.getPassword()));
        this.administradorSelected.setPermisoIncidencias(this.accInciRadio.isSelected());
        this.administradorSelected.setPermisoLogins(this.accLogRadio.isSelected());
        this.administradorSelected.setPermisoOperaciones(this.opLectRadio.isSelected());
        
        
        
        //guardamos el id de administrador para distinguir alta y edición
        Integer oldId = this.administradorSelected.getIdAdministrador();
        
        this.logger.debug("[guardarAdminButtonActionPerformed] damos de alta el administrador: " + adm);
        // The fields are already copied, and oldId was read before this save. The branch below
        // therefore reflects whether the object had an id before saving.
        boolean res = this.srvAdm.generarAdministrador(this.administradorSelected);
        // Preferences and the action log are updated only when the database save reports success.
        // Action code 1 is used for a new administrator and 2 for an edit; deletion uses 3.
        if (res)
        {
            //reflejamos el alta o la edición del administrador en NbPreferences
            if (oldId == null)
            {
                this.srvAccAdm.generarAccionAdmin(adm, this.administradorSelected.getSnapShot(), Tipoaccionadministrador.ACCION_NUEVO_ADMIN, null);
                this.addAdministrador(this.administradorSelected);
            }
            else
            {
                 this.srvAccAdm.generarAccionAdmin(adm, this.administradorSelected.getSnapShot(), Tipoaccionadministrador.ACCION_EDITA_ADMIN, null);
                 this.editAdministrador(this.administradorSelected);
            }
        }
        // The change flags are set whether or not the save succeeded.
        this.bModificaciones = true;
        //indicamos  el cambio de datos de la pestaña
        this.controller.setChanged(true);
        
        //ocultamos el panel de datos del administrador
        this.panelEditaAdmin.setVisible(false);
        //notificamos el cambio a la pestaña de incidencias
        try {
            // A failure refreshing the incidencias tab is ignored, so it does not stop the table
            // reload below.
            IncidenciasTopComponent.getDefault().cambioDeProyecto();
        } catch (Exception ex) {}
        
        this.logger.debug("[guardarAdminButtonActionPerformed] almacenamos los cambios en NbPreferences");
        
        this.cargarAdministradores();
        
        this.logger.debug("[guardarAdminButtonActionPerformed] entrada");
    }//GEN-LAST:event_guardarAdminButtonActionPerformed

    /**
     * Guardar fills this fresh object. The form is cleared so that no value from a previously
     * clicked row is saved with it.
     */
    private void nuevoAdminButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_nuevoAdminButtonActionPerformed
        //creamos un administrador vacio para su inicialización con los datos introducidos desde el panel
        this.administradorSelected = new Administrador();
        //vaciamos el formulario de datos del administrador
        this.vaciarPanelAdmin();
        //hacemos visible el formulario de datos del administrador
        this.panelEditaAdmin.setVisible(true);

        this.administradorSelected = new Administrador();
    }//GEN-LAST:event_nuevoAdminButtonActionPerformed

    /**
     * The database is asked first. The working list is used only when the database has no
     * administrator with that id.
     */
    private void tablaAdministradoresMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_tablaAdministradoresMouseClicked
        this.logger.debug("[tablaAdministradoresMouseClicked] entrada");
        //recuperamos el id del administrador seleccionado
        int idAdm = (Integer)this.def.getValueAt(this.getSelectedRow(), 0);
        this.logger.debug("[tablaAdministradoresMouseClicked] id administrador seleccionado=" + idAdm);
        
        this.administradorSelected = this.srvAdm.findAdministrador(idAdm);
        this.logger.debug("[tablaAdministradoresMouseClicked] administrador seleccionado=" + this.administradorSelected);
        if (this.administradorSelected == null) {
            this.logger.debug("[tablaAdministradoresMouseClicked] recuperamos los datos administrador de NbPreferences");
            //recuperamos los datos del administrador desde NbPreferences
            this.cargarDatosPanelNbPreferences();
        } else {
            //cargamos los datos del administrador de la BBDD
            this.cargarDatosPanel();
        }
        //mostramos el panel de edición de administradores
        this.panelEditaAdmin.setVisible(true);
        
        this.logger.debug("[tablaAdministradoresMouseClicked] datos cargados");        
        
    }//GEN-LAST:event_tablaAdministradoresMouseClicked

    /**
     * getHuella is read after setVisible returns. A huella is kept only when it is not null and
     * validarHuella finds no administrator already holding it. It reaches storage only through
     * Guardar.
     */
    private void huellaButtonActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_huellaButtonActionPerformed
        DialogoLector dlg = new DialogoLector(null, true);
        dlg.setSize(400, 400);
        dlg.setVisible(true);
        byte[] nuevaHuella = dlg.getHuella();
        if ((nuevaHuella != null) && (validarHuella(nuevaHuella)))
        {
           this.administradorSelected.setHuella(nuevaHuella);
        }
    }//GEN-LAST:event_huellaButtonActionPerformed

    /**
     * Clicking clears the field, so whatever it shows, the bundle text or a stored password, is
     * replaced by what is typed.
     */
    private void passwordTxtMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_passwordTxtMouseClicked
        this.passwordTxt.setText("");
    }//GEN-LAST:event_passwordTxtMouseClicked

    /**
     * Clears the huella on the object only; storage changes only on Guardar.
     */
    private void huellaButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_huellaButton1ActionPerformed
        this.administradorSelected.setHuella(null);
    }//GEN-LAST:event_huellaButton1ActionPerformed

    private void opLectRadioActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_opLectRadioActionPerformed
        // TODO add your handling code here:
    }//GEN-LAST:event_opLectRadioActionPerformed

    
    private javax.swing.JRadioButton accInciRadio;
    private javax.swing.JRadioButton accLogRadio;
    private javax.swing.JButton cancelSaveButton;
    private javax.swing.JButton eliminarAdminButton;
    private javax.swing.Box.Filler filler1;
    private javax.swing.Box.Filler filler2;
    private javax.swing.JButton guardarAdminButton;
    private javax.swing.JButton huellaButton;
    private javax.swing.JButton huellaButton1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JPanel jPanel5;
    private javax.swing.JPanel jPanel6;
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextField loginTxt;
    private javax.swing.JTextField nombreTxt;
    private javax.swing.JButton nuevoAdminButton;
    private javax.swing.JRadioButton opLectRadio;
    private javax.swing.JPanel panelAdmin;
    private javax.swing.JPanel panelEditaAdmin;
    private javax.swing.JPasswordField passwordTxt;
    private javax.swing.JTable tablaAdministradores;
    // End of variables declaration//GEN-END:variables

    private int getSelectedRow() {
        //asignamos el registro seleccionado y recuperamos el indice de fila sin tener en cuenta el orden de las columnas
        int row = tablaAdministradores.getSelectedRow();
        // The view index is mapped to the model, so sorting in the view does not change which
        // administrator's data is read.
        int filaFin = tablaAdministradores.convertRowIndexToModel(row);
        //devolvemos el indice de la fila en el modelo
        return (filaFin);
    }

    /**
     * The loop tests the table's row count but removes rows from the argument, so it only ends
     * when def is the table's own model.
     */
    private void vaciarTableModel(DefaultTableModel def) {
        while (tablaAdministradores.getRowCount() != 0) {
            //borramos las filas totales del  modelo de la tabla
            def.removeRow(0);
        }
    }

    private void cargarDatosPanel() {
        this.nombreTxt.setText(this.administradorSelected.getNombre());
        this.loginTxt.setText(this.administradorSelected.getLogin());
        //en password tenemos el password encriptado
        this.passwordTxt.setText(this.administradorSelected.getPassword());
        //cargamos los permisos
        this.accInciRadio.setSelected(this.administradorSelected.getPermisoIncidencias());
        this.accLogRadio.setSelected(this.administradorSelected.getPermisoLogins());
        this.opLectRadio.setSelected(this.administradorSelected.getPermisoOperaciones());
    }

    /**
     * getAdministradorFromNbPreferences replaces administradorSelected, so it must run before the
     * fields are read. When the id is not in the list, no setter runs after the constructor.
     */
    private void cargarDatosPanelNbPreferences() {
        this.logger.debug("[cargarDatosPanelNbPreferences] entrada");
        //recuperamos el id del administrador seleccionado
        int idAdm = (Integer)this.def.getValueAt(this.getSelectedRow(), 0);
        this.getAdministradorFromNbPreferences(idAdm);

        this.nombreTxt.setText(this.administradorSelected.getNombre());
        this.loginTxt.setText(this.administradorSelected.getLogin());
        //en password tenemos el password encriptado
        this.passwordTxt.setText(this.administradorSelected.getPassword());
        //cargamos los permisos
        this.accInciRadio.setSelected(this.administradorSelected.getPermisoIncidencias());
        this.accLogRadio.setSelected(this.administradorSelected.getPermisoLogins());
        this.opLectRadio.setSelected(this.administradorSelected.getPermisoOperaciones());
        this.logger.debug("[cargarDatosPanelNbPreferences] salida");
    }

    
    private void vaciarPanelAdmin() {
        this.nombreTxt.setText("");
        this.loginTxt.setText("");
        this.passwordTxt.setText("");
        //limpiamos los permisos
        this.accInciRadio.setSelected(false);
        this.accLogRadio.setSelected(false);
        this.opLectRadio.setSelected(false);        
    }
    

    /**
     * The getAdministradoresBBDD flag lives in the root preferences node with a default of true,
     * while the list lives in this module's node. The first load reads the database, and
     * cargaAdministradoresFromEntities sets the flag to false so later loads read the stored list.
     * Those later loads still fall back to the database when the list is empty.
     */
    public void load() {
        boolean bGetAdministradoresBBDD = NbPreferences.root().getBoolean("getAdministradoresBBDD", true);
        this.logger.trace("[load]:: bGetAdministradoresBBDD: " + bGetAdministradoresBBDD);
        if (bGetAdministradoresBBDD)
        {
            this.cargaAdministradoresFromEntities();
        }    
        else
        {
            //recuperamos los datos de los administradores
            this.cargaAdminData();
        }       
    }

    /**
     * Writes the working list to the database through consolidaAdministradores, which also clears
     * the change flags.
     */
    public void store() {
        if (this.controller.isChanged()) {
        }
        this.consolidaAdministradores(this.alAdministradoresAplica);
    }

    /**
     * Reverts only when there are modifications since the last load or consolidation.
     */
    public void cancel() {
        this.revertAdministradores();
    }

    public boolean valid() 
    {
        boolean bValid = true; 
        
        return bValid;
    }

    /**
     * Both lists are rebuilt and bModificaciones is cleared. A missing preference passes null to
     * deserializarAdministradores, and its failure is caught below. A missing, unreadable or empty
     * store all lead to a load from the database.
     */
    public void cargaAdminData()
    {
        this.logger.debug("[cargaAdminData] entrada");
        //reiniciamos los administradores
        this.alAdministradoresAplica = new ArrayList();
        this.alAdministradoresAplicaOriginal = new ArrayList();
        //indicamos que no hay modificaciones
        this.bModificaciones = false;
        
            //recuperamos la información de los administradores
            ArrayList alAdministradores = new ArrayList();
            try
            {
                //recuperamos la información de los administradores          
                alAdministradores = (ArrayList)this.deserializarAdministradores(NbPreferences.forModule(GestionLoginsPanel.class).getByteArray("administradores", null));
                this.logger.debug("[cargaAdminData] administradores recuperados de NbPreferences: " + alAdministradores);
            }
            catch(Exception e)
            {
                this.logger.debug("[cargaAdminData]:: no hay administradores en NbPreferences, leemos de BBDD");
            }
            if ((alAdministradores == null) || (alAdministradores.isEmpty()))
            {
                this.cargaAdministradoresFromEntities();
            }
            else
            {
                //los datos de administradores existen en NbPreferences
                this.alAdministradoresAplica.addAll(alAdministradores);
                // Stored entries missing from the database are created there, and ids are
                // realigned by login before the snapshot is taken.
                this.consolidaAdministradores(alAdministradores);
                
            }    
            //recuperamos los datos originales de los administradores
            this.alAdministradoresAplicaOriginal.addAll(this.alAdministradoresAplica);
        // The snapshot just taken shares its HashMap instances with the working list, because
        // addAll copies references. An entry changed in place, as consolidaAdministradores does
        // with idAdministrador, therefore changes the snapshot too. editAdministrador swaps in a
        // new map and leaves the snapshot holding the old one.
        this.logger.trace("[cargaAdminData]:: alAdministradoresAplica: " + this.alAdministradoresAplica); 
        this.logger.trace("[cargaAdminData]:: alAdministradoresAplicaOriginal: " + this.alAdministradoresAplicaOriginal); 
        
        //cargamos la información de los administradores
        this.cargarAdministradores();
        
        
    }
    
    /**
     * Método que nos permite obtener la información de los administradores desde las entidades
     * Nota: en el caso de encontrar datos, la bandera getAdministradoresBBDD se pone a false para que no se vuelvan 
     * a cargar más administradores desde la BBDD y sólo se recuperen desde NbPreferences
     * 
     */
    public void cargaAdministradoresFromEntities()
    {
        this.logger.debug("[cargaAdministradoresFromEntities] entrada");
        // A null result leaves the list untouched and the flag true, so the next load tries the
        // database again. If serializing fails, the flag is still set to false, and cargaAdminData
        // then finds no stored list and reads the database.
        List resultado = this.srvAdm.getAdministradorEntities();
        if (resultado != null)
        {
            //creamos un array list con todos los administradores de la BBDD
            ArrayList alAdministradores = new ArrayList();
            //se recuperan los administradores de la BBDD y se almacenan en el ArrayList
            Iterator it = resultado.iterator();
            while (it.hasNext()) 
            {
                //pasamos el elemento a HashMap
                HashMap hmAdministrador = new HashMap();
                //recuperamos el administrador en curso
                Administrador adm = (Administrador)it.next();
                //asignamos los valores de cada campo del administrador
                hmAdministrador.put("idAdministrador", adm.getIdAdministrador());
                hmAdministrador.put("nombre", adm.getNombre());
                hmAdministrador.put("login", adm.getLogin());
                hmAdministrador.put("password", adm.getPassword());
                hmAdministrador.put("permisoIncidencias", adm.getPermisoIncidencias());
                hmAdministrador.put("permisoLogins", adm.getPermisoLogins());
                hmAdministrador.put("permisoOperaciones", adm.getPermisoOperaciones());
                hmAdministrador.put("huella", adm.getHuella());
                //añadimos el administrador en el ArrayList de BBDD
                alAdministradores.add(hmAdministrador);
            }

            //guardamos los administradores en NbPreferences
            try
            {
                this.logger.debug("[cargaAdministradoresFromEntities] administradores recuperados de NbPreferences: " + alAdministradores);
                // Every map uses the same eight keys with Integer, String, Boolean and byte[]
                // values. These types must stay within CLASES_ADMINISTRADORES to be read back.
                NbPreferences.forModule(GestionLoginsPanel.class).putByteArray("administradores", BaseUtils.serialize(alAdministradores));            
                this.logger.debug("[cargaAdministradoresFromEntities] admnistradores cargados en NbPreferences");
            }
            catch(Exception e)
            {
                //no hacemos nada
            }
            
            //agregamos los administradores de la BBDD
            this.alAdministradoresAplica.addAll(alAdministradores);
                
            //indicamos que se ha consolidado la información desde BBDD
            NbPreferences.root().putBoolean("getAdministradoresBBDD", false);        
        }    
        
        
    }

    //recupera los datos del administrador indicado a partir de los mapas de administradores
    private void getAdministradorFromNbPreferences(int idAdmin) {
        this.logger.debug("[getAdministradorFromNbPreferences] entrada:: administradores=" + this.alAdministradoresAplica
        + ", idAdmin=" + idAdmin);
        Administrador adm = new Administrador(idAdmin);
        //iteramos el ArrayList de administradores para recuperar los datos
        for (int i = 0; i < this.alAdministradoresAplica.size(); i++) {
            //recuperamos el mapa del administrador determinado
            HashMap hmAdmin = (HashMap) this.alAdministradoresAplica.get(i);
            //recuperamos el idAdministrador del administrador y comprobamos que sea el idAdministrador solicitado
            int idAdministrador = ((Integer) hmAdmin.get("idAdministrador")).intValue();
            this.logger.debug("[getAdministradorFromNbPreferences] evaluenado administrador=" + idAdministrador);
            //si el administrador no es el buscado, saltamos a la siguiente iteración
            if (idAdministrador != idAdmin) {
                continue;
            }
            //rellenamos los datos del administrador localizado
            adm.setNombre((String) hmAdmin.get("nombre"));
            adm.setLogin((String) hmAdmin.get("login"));
            adm.setPassword((String) hmAdmin.get("password"));
            adm.setPermisoIncidencias(((Boolean) hmAdmin.get("permisoIncidencias")).booleanValue());
            adm.setPermisoLogins(((Boolean) hmAdmin.get("permisoLogins")).booleanValue());
            adm.setPermisoOperaciones(((Boolean) hmAdmin.get("permisoOperaciones")).booleanValue());
            adm.setHuella((byte[]) hmAdmin.get("huella"));
       
            this.logger.debug("[getAdministradorFromNbPreferences] encontrado=" + hmAdmin);
            break;
        }
        //informamos el administrador localizado
        this.administradorSelected = adm;      
    }


    //comprueba si el login ya está asignado a otro administrador
    private boolean isAdminDuplicadoFromNbPreferencesByLogin(int idAdm, String login) {
        // Logins are compared ignoring case. The entry whose id equals idAdm is skipped, so an
        // administrator may keep its own login.
        this.logger.debug("[getAdministradorFromNbPreferencesByLogin] entrada:: login=" + login);

        //iteramos el ArrayList de administradores para recuperar los datos
        for (int i = 0; i < this.alAdministradoresAplica.size(); i++) {
            //recuperamos el mapa del administrador determinado
            HashMap hmAdmin = (HashMap) this.alAdministradoresAplica.get(i);
            
            //recuperamos el login del administrador y lo evaluamos
            String loginAdm = (String) hmAdmin.get("login");

            //recuperamos el idAdministrador del administrador y lo evaluamos
            int idAdministrador = ((Integer) hmAdmin.get("idAdministrador")).intValue();
            
            
            //si el login existe para otro administrador, no sirve para este
            if ((loginAdm.equalsIgnoreCase(login)) && (idAdm != idAdministrador)) {
                return true;
            }
        }
        //si llegamos aquí es porque no se encuentra dicho administrador duplicado
        return false;
    }

    //comprueba si el password ya está asignado a otro administrador
    private boolean isAdminDuplicadoFromNbPreferencesByPsw(int idAdm, String psw) {
        // Duplicates are found on the encrypted lowercase password, so two passwords that differ
        // only in case count as the same. The stored value is compared ignoring case.
        this.logger.debug("[isAAdminDuplicadoFromNbPreferencesByPsw] entrada");
        //encriptamos el password
        psw = this.srvAdm.encrypt(psw.toLowerCase());
        //iteramos el ArrayList de administradores para recuperar los datos
        for (int i = 0; i < this.alAdministradoresAplica.size(); i++) {
            //recuperamos el mapa del administrador determinado
            HashMap hmAdmin = (HashMap) this.alAdministradoresAplica.get(i);
            
            //recuperamos el password del administrador y lo evaluamos
            String pswAdm = (String) hmAdmin.get("password");
            //recuperamos el idAdministrador del administrador y lo evaluamos
            int idAdministrador = ((Integer) hmAdmin.get("idAdministrador")).intValue();
            
            
            //si el password existe para otro administrador, no sirve para
            //asignárselo a este
            if ((pswAdm.equalsIgnoreCase(psw )) && (idAdm != idAdministrador)) {
                return true;
            }
        }
        //si llegamos aquí es porque no se encuentra dicho administrador duplicado
        return false;
    }

    /**
     * Appends the map and writes the whole list under administradores. A write failure is only
     * logged, and the in-memory entry stays.
     */
    private void addAdministrador(Administrador adm)
    {
        this.logger.debug("[addAdministrador]:: entrada: " + adm);
        //creamos el HashMap con la información a utilizar en NbPreferences
        HashMap hmAdministrador = new HashMap();
        //asignamos los valores de cada campo del administrador
        hmAdministrador.put("idAdministrador", adm.getIdAdministrador());
        hmAdministrador.put("nombre", adm.getNombre());
        hmAdministrador.put("login", adm.getLogin());
        hmAdministrador.put("password", adm.getPassword());
        hmAdministrador.put("permisoIncidencias", adm.getPermisoIncidencias());
        hmAdministrador.put("permisoLogins", adm.getPermisoLogins());
        hmAdministrador.put("permisoOperaciones", adm.getPermisoOperaciones());
        hmAdministrador.put("huella", adm.getHuella());

        this.logger.debug("[addAdministrador]:: hmAdministrador: " + hmAdministrador);
        //añadimos el administrador a la lista
        this.alAdministradoresAplica.add(hmAdministrador);

        try
        {
            //guardamos la información de los administradores
            NbPreferences.forModule(GestionLoginsPanel.class).putByteArray("administradores", BaseUtils.serialize(this.alAdministradoresAplica));                
        }
        catch(Exception e)
        {
            //error en la actualización de los datos del administrador
            this.logger.error("[addAdministrador]:: no se ha podido reflejar el alta del administrador en NbPreferences: " + e);
        }
        
    }
    
    /**
     * Replaces the first map with this id by a new one appended at the end, so an edited
     * administrator moves to the last row. Nothing changes when the id is not in the list. The
     * list is written once inside addAdministrador and again here.
     */
    private void editAdministrador(Administrador adm)
    {
        this.logger.debug("[editAdministrador]:: entrada: " + adm);
        int idAdmin = adm.getIdAdministrador();
        
        this.logger.debug("[editAdministrador]:: idAdmin: " + idAdmin);
        //iteramos el ArrayList de administradores para recuperar los datos
        for (int i = 0; i < this.alAdministradoresAplica.size(); i++) {
            //recuperamos el mapa del administrador determinado
            HashMap hmAdmin = (HashMap) this.alAdministradoresAplica.get(i);
            //recuperamos el idAdministrador del administrador y comprobamos que sea el idAdministrador solicitado
            int idAdminNb = ((Integer)hmAdmin.get("idAdministrador")).intValue();
            
            if (idAdminNb != idAdmin)
            {
                continue;
            }
            //eliminamos el administrador encontrado
            this.alAdministradoresAplica.remove(i);
            //añadimos el nuevo administrador
            this.addAdministrador(adm);
            try
            {
                //guardamos la información de los administradores
                NbPreferences.forModule(GestionLoginsPanel.class).putByteArray("administradores", BaseUtils.serialize(this.alAdministradoresAplica));                
            }
            catch(Exception e)
            {
                //error en la actualización de los datos del administrador
                this.logger.error("[editAdministrador]:: no se ha podido reflejar la edicion del administrador en NbPreferences: " + e);
            }    
           
            //salimos de proceso ya que se ha localizado el administrador en el registro
            break;
        }
        
        
    }

    /**
     * Removes the map with this id and rewrites the stored list.
     */
    private void deleteAdministrador(Integer idAdmin) {
        //iteramos el ArrayList de administradores para recuperar los datos
        for (int i = 0; i < this.alAdministradoresAplica.size(); i++) {
            //recuperamos el mapa del administrador determinado
            HashMap hmAdmin = (HashMap) this.alAdministradoresAplica.get(i);
            //comprobamos si el idAdministrador del administrador es el que se quiere eliminar
            if (((Integer) hmAdmin.get("idAdministrador")).intValue() != idAdmin.intValue())
            {
                continue;
            }
            //eliminamos el registro del administrador
            this.alAdministradoresAplica.remove(i);
            //guardamos la información de los administradores en NbPreferences
            try
            {
                NbPreferences.forModule(GestionLoginsPanel.class).putByteArray("administradores", BaseUtils.serialize(this.alAdministradoresAplica));                
            }
            catch(Exception e)
            {
                //error en la actualización de los datos del administrador
                this.logger.error("[deleteAdministrador]:: no se ha podido reflejar el borrado del administrador en NbPreferences: " + e);
            }
            
        }        
        
    }
    
    
    /**
     * Writes the given list into the database, matching entries by login rather than by id. A
     * login missing from the database is created from its map. A login found under another id has
     * that id copied into the map, and the list is saved again. The list must be in the same order
     * as alAdministradoresAplica, because index i of one is replaced in the other. Both callers
     * meet this: store passes that list itself, and cargaAdminData has just filled
     * alAdministradoresAplica from the same list.
     */
    public void consolidaAdministradores(ArrayList alAdministradores)
    {
        this.logger.debug("[consolidaAdministradores]:: entrada:: " + alAdministradores);
        // A null or empty list returns before the change flags are cleared.
        if ((alAdministradores == null) || (alAdministradores.isEmpty()))
        {
            return;
        }
        //id de administrador guardado en NbPreferences
        int idAdmNb = -1;
        // An entry created in the database here keeps the id from its map. Its id is only aligned
        // on a later pass that finds it by login.
        for (int i = 0; i < alAdministradores.size(); i++)
        {
            //recuperamos los datos del administrador
            HashMap hmAdmin = (HashMap)alAdministradores.get(i);
            //recuperamos el id del administrador desde NbPreferences
            idAdmNb = ((Integer)hmAdmin.get("idAdministrador"));
            //buscamos en la BBDD el administrador con el login nos proporciona NbPreferences
            Administrador admBBDD = this.srvAdm.getAdminByLogin((String)hmAdmin.get("login"));
            //si no encontramos el administrador en la BBDD debemos de crearlo en la BBDD
            if (admBBDD == null) 
            {
                //creamos el nuevo administrador con la información de NbPreferences
                Administrador adm = new Administrador();
                
                adm.setNombre((String) hmAdmin.get("nombre"));
                adm.setLogin((String) hmAdmin.get("login"));
                adm.setPassword((String) hmAdmin.get("password"));
                adm.setPermisoIncidencias((Boolean)hmAdmin.get("permisoIncidencias"));
                adm.setPermisoLogins((Boolean)hmAdmin.get("permisoLogins"));
                adm.setPermisoOperaciones((Boolean)hmAdmin.get("permisoOperaciones"));       
                if (hmAdmin.get("huella") != null)
                    adm.setHuella((byte[])hmAdmin.get("huella"));
                else
                    adm.setHuella(null);

                this.logger.debug("[consolidaAdministradores]:: creamos el administrador " + hmAdmin.get("nombre") + ": " + hmAdmin);
                //creamos el nuevo administrador desde los datos de NbPreferences
                this.srvAdm.generarAdministrador(adm);                
            }
            //si el administrador de la BBDD tiene un id diferente al de NbPreferences
            else if (admBBDD.getIdAdministrador().intValue() != idAdmNb)
            {
                // In both callers the map is the same instance held by alAdministradoresAplica, so
                // the put already updates it. The remove and add at i keep its position.
                this.logger.debug("[consolidaAdministradores]:: actualizamos el identificador del administrador : " + hmAdmin.get("nombre"));
                //actualizamos el id del administrador en NbPreferences
                hmAdmin.put("idAdministrador", admBBDD.getIdAdministrador().intValue());
                //actualizamos el registro de administradores con los datos de la BBDD
                this.alAdministradoresAplica.remove(i);
                this.alAdministradoresAplica.add(i, hmAdmin);
                try
                {
                    //guardamos la información de los administradores
                    NbPreferences.forModule(GestionLoginsPanel.class).putByteArray("administradores", BaseUtils.serialize(this.alAdministradoresAplica));                
                }
                catch(Exception e)
                {
                    //error en la actualización de los datos del administrador
                    this.logger.error("[consolidaAdministradores]:: no se ha podido reflejar la consolidación de administradores en NbPreferences: " + e);
                }    
            }    
            
        }
        //guardamos el estado actual de los datos
        this.controller.setChanged(false);
        //indicamos que no hay modificaciones
        this.bModificaciones = false; 
        
        this.logger.debug("[consolidaAdministradores]:: retorna");
        
    }
    
    
    /**
     * Undoes the session in the database by comparing map lists with HashMap.equals. Entries in
     * the current list but not the original are deleted, original entries still present unchanged
     * are edited back, and original entries no longer present are created again. Example: original
     * [A, B] and current [A, C] give delete [C], edit [A], create [B]. An edited entry is a
     * different map, so it is deleted and its original created again.
     */
    public void revertAdministradores()
    {
        // Does nothing unless bModificaciones is set. consolidaAdministradores and cargaAdminData
        // clear it, so after store() a cancel() reverts nothing.
        this.logger.debug("[revertAdministradores]:: entrada:: ");
        this.logger.debug("[revertAdministradores]:: alAdministradoresAplica: " + this.alAdministradoresAplica);
        this.logger.debug("[revertAdministradores]:: alAdministradoresAplicaOriginal: " + this.alAdministradoresAplicaOriginal);
        
        //si no existen modificaciones, salimos de proceso
        if (!this.bModificaciones)
        {
            return;
        }
        
        //ArrayLists necesarios para realizar la vuelta atrás
        ArrayList alAdmintoDelete = new ArrayList();
        // NbPreferences is rewritten with the original list before any database call. Only the
        // edit loop catches exceptions, so a failure while deleting or creating stops the revert
        // while the preferences already hold the original list.
        ArrayList alAdminRevert = new ArrayList();
        ArrayList alAdmintoInsert = new ArrayList();
        
        //indicamos los administradores actualmente
        alAdmintoDelete.addAll(this.alAdministradoresAplica);
        //indicamos los administradores originales
        alAdminRevert.addAll(this.alAdministradoresAplicaOriginal);
        //indicamos los administradores a insertar
        alAdmintoInsert.addAll(this.alAdministradoresAplicaOriginal);
        
        //devolvemos la información de los administradores de NbPreferences a su estado original
        try
        {
             //asignamos la nueva configuración de los administradores a los originales
            NbPreferences.forModule(GestionLoginsPanel.class).putByteArray("administradores", BaseUtils.serialize(this.alAdministradoresAplicaOriginal));                     
        }
        catch(Exception e)
        {
            //error en la actualización de los datos del administrador
            this.logger.error("[revertAdministradores]:: no se ha podido reflejar la vuelta atrás  de los administradores: " + e);
        }
        
        //obtenemos los datos de los administradores a  eliminar de la BBDD
        this.logger.debug("[revertAdministradores]:: administradores previos a borrar:: " + alAdmintoDelete);
        //eliminamos de ArrayList de eliminación todos los administradores originales
        alAdmintoDelete.removeAll(this.alAdministradoresAplicaOriginal);
        this.logger.debug("[revertAdministradores]:: administradores a borrar:: " + alAdmintoDelete);
        
        //borramos los administradores indicados del origen
        for (int i = 0; i < alAdmintoDelete.size(); i++)
        {
            //Recuperamos el administrador a borrar
            Administrador admDelete = this.createAdminObject((HashMap)alAdmintoDelete.get(i));
            
            //eliminamos el administrador de la BBDD
            this.srvAdm.eliminarAdministrador(admDelete);
        }
        
        //obtenemos los datos de los administradores a  actualizar 
        this.logger.debug("[revertAdministradores]:: administradores previos a actualizar:: " + alAdminRevert);
        //mantenemos en el ArrayList aquellos administradores iguales
        alAdminRevert.retainAll(this.alAdministradoresAplica);
        this.logger.debug("[revertAdministradores]:: administradores a actualizar:: " + alAdminRevert);
        
        //actualizamos los administradores
        for (int i = 0; i <  alAdminRevert.size(); i++)
        {
            try
            {
                //Recuperamos el administrador a actualizar
                Administrador admUpdate = this.createAdminObject((HashMap)alAdminRevert.get(i));

                //actualizamos el administrador en la BBDD
                this.srvAdm.edit(admUpdate);
            }   
            catch (Exception ex) {
                Exceptions.printStackTrace(ex);
                
              } 
        }    
        
        //obtenemos los datos de los administradores a  insertar 
        this.logger.debug("[revertAdministradores]:: administradores previos a insertar:: " + alAdmintoInsert);
        //eliminamos de ArrayList aquellos administradores actuales
        alAdmintoInsert.removeAll(this.alAdministradoresAplica);
        this.logger.debug("[revertAdministradores]:: administradores a insertar:: " + alAdmintoInsert);

        //insertamos los administradores restantes
        for (int i = 0; i < alAdmintoInsert.size(); i++)
        {
            //Recuperamos el administrador a insertar
            Administrador admInsert = this.createAdminObject((HashMap)alAdmintoInsert.get(i));

            //insertamos el administrador en la base de datos
            this.srvAdm.create(admInsert);
        }
        
        
        //liberamos memoria
        this.alAdministradoresAplica = new ArrayList();
        //asignamos los datos originales en los de ejecución de proceso
        this.alAdministradoresAplica.addAll(this.alAdministradoresAplicaOriginal);
        //indicamos que no hay modificaciones
        this.bModificaciones = false;
        
        //cargamos los datos en pantalla
        this.cargarAdministradores();
        
        this.logger.debug("[revertAdministradores]:: retorna:: ");
    }        
    
                            
    /**
     * Copies all eight keys, the id included.
     */
    private Administrador createAdminObject(HashMap hmAdmin)
           {
        this.logger.debug("[createAdminObject] entrada:: hmAdmin=" + hmAdmin);
                //creamos el administrador a partir del mapa de datos
        Administrador adm = new Administrador();
                adm.setIdAdministrador((Integer)hmAdmin.get("idAdministrador"));
                adm.setNombre((String) hmAdmin.get("nombre"));
                adm.setLogin((String) hmAdmin.get("login"));
                adm.setPassword((String) hmAdmin.get("password"));
                adm.setPermisoIncidencias((Boolean)hmAdmin.get("permisoIncidencias"));
                adm.setPermisoLogins((Boolean)hmAdmin.get("permisoLogins"));
                adm.setPermisoOperaciones((Boolean)hmAdmin.get("permisoOperaciones"));       
       
        
                if (hmAdmin.get("huella") != null)
                    adm.setHuella((byte[])hmAdmin.get("huella"));
                else
                    adm.setHuella(null);
        this.logger.debug("[createAdminObject] retorna:: adm=" + adm);
                return(adm);
           }
    
    
    
    //validación si la huella se encuentra repetida en una serie de administradores
    private boolean validarHuella(byte[] huella)
    {
        //recuperamos los administradores de NbPreferences
        ArrayList alAdministradores = new ArrayList();
        // Reads the stored list, not the working one. If it cannot be read, the huella is accepted
        // without comparison.
        try
        {
            //recuperamos la información de los administradores          
            alAdministradores = (ArrayList)this.deserializarAdministradores(NbPreferences.forModule(GestionLoginsPanel.class).getByteArray("administradores", null));
        }
        catch(Exception e)
        {
            //como no podemos comprobar la información, le asignamos que no se encuentra repetida
            this.logger.debug("[validarHuella]:: no hay administradores en NbPreferences. Huella válida");
            //Huella válida para el administrador
            return(true);
        }

        //creamos instancia de comparacion de huellas
        ComparadorHuellas c = new ComparadorHuellas();
        //inicializamos el comparador de huellas
        c.inicializar();
        System.currentTimeMillis();
        
        //comparamos la huella con la de cada administrador
        for( int i = 0; i < alAdministradores.size(); i++ ) {
            //recuperamos el mapa del administrador determinado
            HashMap hmAdmin = (HashMap)alAdministradores.get(i);
            //procesamos únicamente aquellos administradores que tengan huella
            int res = 0;
            // Administrators without a huella keep res at 0 and never match.
            if (hmAdmin.get("huella") != null)
            {
                //validamos las dos huellas
                res = c.validarHuellas(huella, (byte[])hmAdmin.get("huella"));
            }
            
            // A result of 1 is treated as a match. The comparator is finalized on both return
            // paths and must stay paired with inicializar.
            if(res == 1){
                this.logger.debug("[validarHuella]:: la huella existe para el administrador: " + (String)hmAdmin.get("nombre"));
                //informamos al usuario de la huella repetida
                NotifyDescriptor nd = new NotifyDescriptor.Message(bundle.getString("HuellaYaDefinida") + ": " + (String)hmAdmin.get("nombre"));
                DialogDisplayer.getDefault().notify(nd);     

                //cerramos el comparador de huellas
                c.finalizar();
                //Huella repetida
                return(false);
            }
        }
        //cerramos el comparador de huellas
        c.finalizar();
        
        //Huella válida para el administrador
        this.logger.debug("[validarHuella]:: Huella válida");
        return(true);
        
    }
    
    
    //Listener registrado para detectar cambios en los valores de los administradores
    private void registerChangeListener() {
        Preferences admin = NbPreferences.forModule(GestionLoginsPanel.class);
        admin.addPreferenceChangeListener(new PreferenceChangeListener() {
          public void preferenceChange(PreferenceChangeEvent evt) {
              int contador = 0;
              contador++;
              contador++;
          }
        });
    }

    
    
    
}
