/*
 * Shows the current project's users in a NetBeans explorer tree that is filtered by typed name,
 * reader and sort order, and exports the listed users to CSV or PDF. Any change to the name field
 * or either combo calls obtenerCamposYFiltrar, which asks UsuarioService for matching users and
 * swaps in a new root node. Both exports read the children of whatever root is shown at that
 * moment. The PDF path writes a temporary CSV, loads it into a JasperReports template and opens
 * the PDF. The services come from CentralLookup and are fetched again by cambioDeProyecto, which
 * then reloads the reader combo and then the list.
 */
package com.bravoto.fingerprint.windows.usuarios;

import com.bravoto.fingerprint.actions.users.ImportUsersFromExcell;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.nodos.usuarios.UsuarioChildFactory;
import com.bravoto.fingerprint.nodos.usuarios.UsuarioNode;
import com.bravoto.fingerprint.nodos.usuarios.UsuariosRootNode;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRCsvDataSource;
import net.sf.jasperreports.engine.util.JRLoader;

import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.windows.TopComponent;

    /**
     * PERSISTENCE_ALWAYS asks the NetBeans window system to keep this component across sessions,
     * whether or not it is open.
     */
    @TopComponent.Description(preferredID = "UsuariosTopComponent", persistenceType = TopComponent.PERSISTENCE_ALWAYS )
    public final class UsuariosTopComponent extends TopComponent  implements ExplorerManager.Provider{

        /**
         * @param aDefault the instance to set
         */
        public static void setDefault(UsuariosTopComponent aDefault) {
                // Replaces the shared instance that getDefault hands out. The constructor also
                // overwrites it, so the last window built or set wins.
                instance = aDefault;
        }
        
        /**
         * Every key read below must exist in this bundle, or getString throws
         * MissingResourceException at that point.
         */
        private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
        /**
         * Both service references are set in the constructor and replaced by cambioDeProyecto.
         * Every filter and reader-combo load goes through them.
         */
        private UsuarioService srvUsr;
        private LectorService srvLect;

        /**
         * Its root context is swapped each time the list is filtered. Only the manager object
         * itself stays the same for the life of the window.
         */
        private transient ExplorerManager explorerManager = new ExplorerManager();
        private static UsuariosTopComponent instance;
        /**
         * Feeds only the first, empty root built in the constructor. Later roots are built from
         * the service's results, not from this list.
         */
        private List<Usuario> listaUsuarios = new ArrayList<Usuario>();
        private BeanTreeView beanTreeView1;
        private JComboBox comboLectores;
        private JComboBox comboOrden;
        private JButton jButton1;
        private JButton jButton2;
        private JButton jButton3;
        private JLabel jLabel1;
        private JLabel jLabel2;
        private JLabel jLabel3;
        private JPanel jPanel1;
        private JPanel jPanel4;
        private JTextField nombreTxt;
        
        public UsuariosTopComponent() {
            initComponents();
            setName(bundle.getString("CTL_UsuariosTopComponent_Label"));
            setToolTipText(bundle.getString("HINT_UsuariosTopComponent"));
            this.srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            this.srvLect = CentralLookup.getDefault().lookup(LectorService.class); 
            // Puts the explorer selection and the action map into this component's lookup, so
            // actions can see the selected user nodes.
            associateLookup(ExplorerUtils.createLookup(explorerManager, getActionMap()));
            // The first root has synchronous children over the empty list. The tree stays blank
            // until a filter runs.
            explorerManager.setRootContext(new UsuariosRootNode(Children.create(new UsuarioChildFactory(this.listaUsuarios), false),explorerManager));
            beanTreeView1.expandAll();
            // The newly built window becomes the shared default, even if getDefault had already
            // created one.
            instance = this;
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        beanTreeView1 = new BeanTreeView();
        jPanel1 = new JPanel();
        jButton3 = new JButton();
        jButton1 = new JButton();
        jButton2 = new JButton();
        jPanel4 = new JPanel();
        jLabel1 = new JLabel();
        nombreTxt = new JTextField();
        jLabel2 = new JLabel();
        comboLectores = new JComboBox<>();
        jLabel3 = new JLabel();
        comboOrden = new JComboBox<>();

        setLayout(new BorderLayout());

        beanTreeView1.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                beanTreeView1MouseClicked(evt);
            }
        });
        add(beanTreeView1, BorderLayout.CENTER);

        jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT));

        Mnemonics.setLocalizedText(jButton3,bundle.getString("importButton")); // NOI18N
        jButton3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton3);

        Mnemonics.setLocalizedText(jButton1, "CSV");
        jButton1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1);

        Mnemonics.setLocalizedText(jButton2, "PDF");
        jButton2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton2);

        add(jPanel1, BorderLayout.PAGE_END);

        // Three rows of label and control pairs: name, reader and order.
        jPanel4.setLayout(new GridLayout(3, 2));

        Mnemonics.setLocalizedText(jLabel1, bundle.getString("UsuariosTopComponent.nombre")); // NOI18N
        jPanel4.add(jLabel1);

        nombreTxt.setColumns(10);
        nombreTxt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                nombreTxtKeyReleased(evt);
            }
        });
        jPanel4.add(nombreTxt);

        Mnemonics.setLocalizedText(jLabel2, bundle.getString("UsuariosTopComponent.lector")); // NOI18N
        jPanel4.add(jLabel2);

        // Until cargarComboLectores runs, this combo holds a plain String, not a Lector.
        // obtenerCamposYFiltrar copes with that through its cast fallback.
        comboLectores.setModel(new DefaultComboBoxModel<>(new String[] { "-" }));
        comboLectores.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                comboLectoresItemStateChanged(evt);
            }
        });
        jPanel4.add(comboLectores);

        Mnemonics.setLocalizedText(jLabel3, bundle.getString("UsuariosTopComponent.orden")); // NOI18N
        jPanel4.add(jLabel3);

        // The order is passed on by index: 0 for the first (ascending) entry and 1 for the second
        // (descending).
        comboOrden.setModel(getOrdenUsuariosValues());
        comboOrden.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                comboOrdenItemStateChanged(evt);
            }
        });
        jPanel4.add(comboOrden);

        add(jPanel4, BorderLayout.PAGE_START);
    }

    /**
     * Re-queries on each released key, so the list follows the text as it is typed.
     */
    private void nombreTxtKeyReleased(KeyEvent evt) {                                      
        obtenerCamposYFiltrar();
    }                                     

    /**
     * Swing sends an item event both for the deselected and the selected entry, so one change of
     * selection runs the filter twice.
     */
    private void comboLectoresItemStateChanged(ItemEvent evt) {                                               
        obtenerCamposYFiltrar();
    }                                              

    private void comboOrdenItemStateChanged(ItemEvent evt) {                                            
        obtenerCamposYFiltrar();
    }                                           

    /**
     * The CSV export needs a main project. Without one it only shows the noProject message.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {                                         
        if(OpenProjects.getDefault().getMainProject()==null) {
            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(bundle.getString("noProject"));
            DialogDisplayer.getDefault().notify(msg);
        }else {
            try {
                // FileWriter does not create folders, so APPDATA/bravoto must already exist or the
                // write fails with an IOException.
                String dataFolder = System.getenv("APPDATA");
                // The file is named with the current time in milliseconds, for example
                // 1700000000000.csv, so repeated exports don't overwrite each other. It is opened
                // with the system's default application.
                exportarListadoCSV( dataFolder + "/bravoto/" + System.currentTimeMillis() + ".csv", true);
            } catch (Exception e) {
                // Any failure, whether writing, a cast or opening the file, ends here and is
                // reported with the ProblemaExportando dialog.
                e.printStackTrace();
                NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("ProblemaExportando"));
                DialogDisplayer.getDefault().notify(question);
            }
        }
    }                                        

    private void jButton2ActionPerformed(ActionEvent evt) {                                         
        if(OpenProjects.getDefault().getMainProject()==null) {
            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(bundle.getString("noProject"));
            DialogDisplayer.getDefault().notify(msg);
        }else {
            try {
            String dataFolder = System.getenv("APPDATA");
            // A temporary CSV that exists only to feed the report. It is deleted once the PDF has
            // been opened.
            String name =dataFolder + "/bravoto/"+System.currentTimeMillis() + ".csv";
            // Uses the fixed English header and does not open the file, because the report reads
            // it by the column names set in getDataSourceHeaders.
            exportarListadoCSVHeader(name, false);
            // These parameters carry the localized column and page labels from the bundle into the
            // report template.
            HashMap parameters = new HashMap();
            parameters.put("txtListado", bundle.getString("txtListado"));
            parameters.put("txtId", bundle.getString("txtId"));
            parameters.put("txtIdLect", bundle.getString("txtIdLect"));
            parameters.put("txtNombre", bundle.getString("txtNombre"));
            parameters.put("txtApellidos", bundle.getString("txtApellidos"));
            parameters.put("txtTlf", bundle.getString("txtTlf"));        
            parameters.put("txtTrade", bundle.getString("txtTrade"));
            parameters.put("txtUnl", bundle.getString("txtUnl"));
            parameters.put("txtPagina", bundle.getString("txtPagina"));
                // The template is compiled from the classpath on every click, so edits to the
                // jrxml take effect without any separate build step.
                JasperReport report = JasperCompileManager.compileReport(this.getClass().getResourceAsStream("/com/bravoto/fingerprint/reports/usuariosReport.jrxml"));

            // This data source has already skipped the header record, so the fill starts at the
            // first user.
            JRCsvDataSource ds = getDataSourceHeaders(name);
            JasperPrint print;
            try {
                print = JasperFillManager.fillReport(report, parameters, ds);
            } finally {
                // Closing in finally releases the CSV stream even when the fill fails, which
                // matters before the file is deleted.
                ds.close();
            }
            // Always the same file name, so each PDF export replaces the previous usr.pdf.
            JasperExportManager.exportReportToPdfFile(print, dataFolder+"/bravoto/usr.pdf");
            Desktop.getDesktop().open(new File(dataFolder + "/bravoto/usr.pdf"));
            // Runs only if the export and open succeed. On an IOException or JRException the
            // temporary CSV stays in the folder.
            new File(name).delete();
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            } catch (JRException ex) {
                Exceptions.printStackTrace(ex);
            }

        }
    }                                        

    private void beanTreeView1MouseClicked(MouseEvent evt) {                                           
    }                                          

    private void jButton3ActionPerformed(ActionEvent evt) {                                         
        
        // The import has the same main-project check as the exports. Any exception raised while
        // building the importer is reported with ProblemaImportando.
        if(OpenProjects.getDefault().getMainProject()==null) {
            NotifyDescriptor.Message msg = new NotifyDescriptor.Message(bundle.getString("noProject"));
            DialogDisplayer.getDefault().notify(msg);
        }else {
            try {
                new ImportUsersFromExcell();
            } catch (Exception e) {
                e.printStackTrace();
                NotifyDescriptor.Message question = new NotifyDescriptor.Message(bundle.getString("ProblemaImportando"));
                DialogDisplayer.getDefault().notify(question);
            }
        }
    }                                        

    @Override
    public void componentOpened() {}

    @Override
    public void componentClosed() {}

    @Override
    protected void componentShowing() {
        super.componentShowing(); 
    }

    @Override
    protected void componentActivated() {
    }

    /**
     * Only a version marker is stored. No filter, selection or reader state is written.
     */
    void writeProperties(Properties p) {
        p.setProperty("version", "1.0");
    }

    void readProperties(Properties p) {
        String version = p.getProperty("version");
    }
 
    /**
     * Reloads using whatever name, reader and order the controls hold now.
     */
    public void cargarUsuarios() {
        obtenerCamposYFiltrar();
    }    
        
    /**
     * On success the previous root is replaced, so the tree selection is lost. If the service
     * throws, the exception is dropped and the old tree stays shown.
     */
    private void filtrarUsuarios(String nombre, Lector lector, int orden) {
        try {
            List resultado = srvUsr.filtrarUsuarios(nombre, lector, orden);
            // Unlike the constructor's root, these children are created asynchronously, so nodes
            // may appear after this call returns.
            explorerManager.setRootContext(new UsuariosRootNode(Children.create(new UsuarioChildFactory(resultado), true),explorerManager));
        } catch (Exception ex) {
        }
    
    }
    
    public void cargarCombos() {
        cargarComboLectores();
    }    
    
    /**
     * Shows an empty tree without querying the service. This root node is built without the
     * explorer manager, unlike the other roots.
     */
    public void vaciar() {
        List resultado = new ArrayList();
        this.explorerManager.setRootContext(new UsuariosRootNode(Children.create(new UsuarioChildFactory(resultado), true)));
    }
    
    /**
     * Both branches put a sentinel Lector with id -1 and name "-" at index 0, meaning any reader.
     * With no readers stored, the sentinel is the only entry.
     */
    private void cargarComboLectores() {
        List r = this.srvLect.findLectorEntities();
        if (!r.isEmpty()) {
            ArrayList aux = new ArrayList(r);
            Lector l = new Lector(-1);
            l.setNombre("-");
            aux.add(0, l);
            this.comboLectores.setModel(new DefaultComboBoxModel(aux.toArray()));
        } else {
            ArrayList aux = new ArrayList();
            Lector l = new Lector(-1);
            l.setNombre("-");
            aux.add(l);
            this.comboLectores.setModel(new DefaultComboBoxModel(aux.toArray()));
        }
    }         
    
    /**
     * Reads all three filter controls and runs one query with them. It is shared by every listener
     * and by cargarUsuarios.
     */
    private void obtenerCamposYFiltrar() {
        String nom = nombreTxt.getText();
        Lector read;
        try{
            // Fails with a ClassCastException while the combo still holds the initial "-" String.
            // The catch then uses the any-reader sentinel.
            read = (Lector)comboLectores.getSelectedItem();
        }catch(Exception e) {
            read = new Lector(-1);
        }
        int orden = this.comboOrden.getSelectedIndex();
        // The -1 sentinel is turned into a null reader, so the service gets no reader restriction.
        // For example, "-" with name "an" and order 1 becomes filtrarUsuarios("an", null, 1).
        if (read.getIdLector() ==-1) {
            filtrarUsuarios(nom, null, orden);
        } else {
            filtrarUsuarios(nom, read, orden);
        }

    }
    
    @Override
    public ExplorerManager getExplorerManager() {
        return this.explorerManager;
    }      

    /**
     * Creates the window lazily on first use. Later calls return whatever instance the constructor
     * or setDefault stored last.
     */
    public static synchronized UsuariosTopComponent getDefault() {
        if (instance == null) {
            instance = new UsuariosTopComponent();
        }
        return instance;
    }  
    
    public void cambioDeProyecto() {
        // The services are fetched again so that later queries use whatever is registered in
        // CentralLookup now.
        this.srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        this.srvLect = CentralLookup.getDefault().lookup(LectorService.class);
        // The combos are reloaded before the users, so the reader filter reads a Lector from the
        // new model.
        cargarCombos();
        cargarUsuarios();
    }
            
    /**
     * Writes the bundle's csvHeader line and then one line per node under the current root. Fields
     * are comma-joined in the order identifier, reader id, name, surname, phone, trade, unlock.
     */
    private void exportarListadoCSV(String name,boolean open) throws IOException {
        String coma = ",";
        File f = new File(name);
        BufferedWriter bf = new BufferedWriter(new FileWriter(f));
        String cad = bundle.getString("csvHeader");
        bf.write(cad, 0, cad.length());
        bf.newLine();
        Node [] arr = this.explorerManager.getRootContext().getChildren().getNodes();
        for (int i = 0; i < arr.length; i++) {
            // Every child of the root must be a UsuarioNode, or this cast throws and the export
            // stops.
            UsuarioNode usrN = (UsuarioNode) arr[i];
            StringBuilder sb = new StringBuilder();
            sb.append(usrN.getUsuario().getIdentificador()).append(coma)
                    .append(usrN.getUsuario().getIdEnLector()).append(coma)
                    .append(usrN.getUsuario().getSname()).append(coma)
                    .append(usrN.getUsuario().getApellidos()).append(coma)
                    .append(usrN.getUsuario().getStel()).append(coma)
                    .append(usrN.getUsuario().getTrade()).append(coma)
                    .append(usrN.getUsuario().getUnlock());
                String linea = sb.toString();
                bf.write(linea, 0, linea.length());
                bf.newLine();
        }
        // The writer is closed before the file is opened, so the viewer sees the complete content.
        bf.close();
        if(open)
           Desktop.getDesktop().open(f);
    }     
        /**
         * Same output as exportarListadoCSV except for a fixed header line. It is used for the PDF
         * path, where the header record is skipped anyway.
         */
        private void exportarListadoCSVHeader(String name,boolean open) throws IOException {
            String coma = ",";
            
            File f = new File(name);
            BufferedWriter bf = new BufferedWriter(new FileWriter(f));
            // The data source skips this line, so its text never reaches the report. Columns are
            // named by getDataSourceHeaders instead.
            String cad =  "Id,IdEnLectores,Nombre, Apellidos,Telefono,Trades,Unlock";
            bf.write(cad, 0, cad.length());
            bf.newLine();
            Node [] arr = this.explorerManager.getRootContext().getChildren().getNodes();
            for (int i = 0; i < arr.length; i++) {
                UsuarioNode usrN = (UsuarioNode) arr[i];
                StringBuilder sb = new StringBuilder();
            sb.append(usrN.getUsuario().getIdentificador()).append(coma)
                    .append(usrN.getUsuario().getIdEnLector()).append(coma)
                    .append(usrN.getUsuario().getSname()).append(coma)
                    .append(usrN.getUsuario().getApellidos()).append(coma)
                    .append(usrN.getUsuario().getStel()).append(coma)
                    .append(usrN.getUsuario().getTrade()).append(coma)
                    .append(usrN.getUsuario().getUnlock());
                String linea = sb.toString();
                bf.write(linea, 0, linea.length());
                bf.newLine();
            }
            bf.close();
            if(open)
               Desktop.getDesktop().open(f);
        }
        
    /**
     * Builds a CSV data source whose column names are the localized bundle values, so report
     * fields would have to use those translated names.
     */
    private JRCsvDataSource getDataSource(String name) throws JRException {
        String id = bundle.getString("Id");
        String idEnLect = bundle.getString("IdEnLectores");
        String nombre = bundle.getString("Nombre");
        String apellidos = bundle.getString("apellidos");
        String tlf = bundle.getString("Telefono");
        String trad = bundle.getString("Trades");
        String unlo = bundle.getString("Unlock");
    	String[] columnNames = {id,idEnLect,nombre, apellidos,tlf,trad,unlo};
	// Opens the CSV by path through JasperReports' location loader, which resolves the plain file
	// name.
	JRCsvDataSource ds = new JRCsvDataSource(JRLoader.getLocationInputStream(name));
	ds.setRecordDelimiter(System.lineSeparator());
	ds.setColumnNames(columnNames);
	// The first record is the header line written by the export, so it is consumed here and the
	// report fills from the first user. The delimiter is the one newLine() writes.
	ds.next();// skip the header row
	return ds;
	}
    
    private JRCsvDataSource getDataSourceHeaders(String name) throws JRException {

    	// These names must match the field names the report template declares. Their order must
    	// follow the order in which the export writes the fields.
    	String[] columnNames = {"Id","IdEnLectores","Nombre", "Apellidos","Telefono","Trades","Unlock"};
	JRCsvDataSource ds = new JRCsvDataSource(JRLoader.getLocationInputStream(name));
	// Records are split on the platform line separator, which is what BufferedWriter.newLine
	// writes when the CSV is exported.
	ds.setRecordDelimiter(System.lineSeparator());
	ds.setColumnNames(columnNames);
	ds.next();// skip the header row
	return ds;
	}
    
    /**
     * Returns the nodes currently selected in the explorer tree, without copying or filtering them
     * by type.
     */
    public Node [] getSelectedUsers() {
        return this.explorerManager.getSelectedNodes();
    }
    
  /**
   * The entry order sets the index passed to the service, so reordering these two entries flips
   * how sorting is read.
   */
  private ComboBoxModel getOrdenUsuariosValues() {
        return new DefaultComboBoxModel(new String []{
            ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ASCENDENTE"),
            ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("DESCENDENTE")
        });
    }
}
