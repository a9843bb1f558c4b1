/*
 * Shows stored incidents in a read-only table, filtered by a start date and time, an event type, a
 * reader and a user, and exports that table as CSV, XLS, PDF or a printed report. Services and the
 * permission-bearing administrator come from CentralLookup. Every filter control and a repeating
 * timer funnel into obtenerCamposYFiltrar: it reads the combos, turns the "-" entries into null,
 * builds the start timestamp, asks the incident service for matches and rebuilds the rows through
 * the shared model def. Each export first writes the visible rows to a CSV under the APPDATA
 * bravoto folder. It then either opens that file or feeds it to a JasperReports template compiled
 * from the classpath.
 */
package com.bravoto.finger.incidencias;

import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.IncidenciaService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.TipoincidenciaService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.projects.Incidencia;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Tipoincidencia;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.Beans;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.prefs.BackingStoreException;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRCsvDataSource;
import net.sf.jasperreports.engine.export.JRPrintServiceExporter;
import net.sf.jasperreports.engine.export.JRPrintServiceExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXlsExporterParameter;
import net.sf.jasperreports.engine.util.JRLoader;

import org.jdesktop.swingx.JXDatePicker;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

public class IncidenciasPanel extends javax.swing.JPanel {

    /**
     * Background timer that drives the periodic refresh; it is only created when the administrator
     * has incident permission at construction time.
     */
    private Timer temporizadorCuentaatras = null;
    /**
     * Each of the four service fields is looked up in the constructor and looked up again in
     * cambioDeProyecto, so they always point at the services of the current project.
     */
    private TipoincidenciaService srvTipoInc;
    private UsuarioService srvUsr;
    private IncidenciaService srvInc;
    private LectorService srvLect;
    /**
     * Permission gate: obtenerCamposYFiltrar and cargarEventosAuditoria read it, and
     * obtenerCamposYFiltrar dereferences it before its try block, so it must be set before any
     * filter control fires.
     */
    private Administrador adm;
    /**
     * Same object as the table's model, cached after initComponents; rows are appended through it
     * and removed through a freshly cast reference to the same model in vaciarTableModel.
     */
    private DefaultTableModel def = null;

    /* Inicalización panel */
    public IncidenciasPanel() {
        // Must run before anything else, because def is read from the table model that this call
        // creates.
        initComponents();

        // Inside the GUI builder no services exist, so only the empty layout is built and no
        // lookups or queries run.
        if (!Beans.isDesignTime()) {

            def = (DefaultTableModel) (tablaIncidencias.getModel());

            //Servicios
            try {
                // A failed lookup is swallowed and leaves the field null; the later combo loaders
                // then throw inside their own try blocks and leave their combos on the "-"
                // placeholder.
                srvLect = CentralLookup.getDefault().lookup(LectorService.class);
                srvTipoInc = CentralLookup.getDefault().lookup(TipoincidenciaService.class);
                srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
                srvInc = CentralLookup.getDefault().lookup(IncidenciaService.class);
            } catch (Exception w) {
            }

            //Obtenemos el administrador, que es el que nos da el permiso para leer de la base de datos
            try {
                // The combos are loaded before the first filter on purpose. obtenerCamposYFiltrar
                // casts the selected items to entity types, and while a combo still holds the
                // String placeholder that cast fails and the table stays empty.
                adm = CentralLookup.getDefault().lookup(Administrador.class);
                //Si tenemos permiso
                if (adm.getPermisoIncidencias()) {
                    initTimerCount();
                    cargarCombos();
                    cargarEventosAuditoria();
                }

            } catch (Exception w) {
            }
        }

    }

    /**
     * Flushing writes pending preference changes of this module to the backing store, and the
     * following sync reloads them from it; a store failure is only logged.
     */
    void store() { //no lleva anotación en el diseñador gráfico

        //guardar las preferencias de este módulo
        System.out.println("Llamada a store");
        try {
            NbPreferences.forModule(IncidenciasPanel.class
            ).flush();

            NbPreferences.forModule(IncidenciasPanel.class
            ).sync();
        } catch (BackingStoreException ex) {
            Exceptions.printStackTrace(ex);
        }
    }

    /**
     * Returning null gives callers no help context for this panel.
     */
    public HelpCtx getHelpCtx() //no lleva anotación en el diseñador gráfico
    {
        return null;
    }

    /**
     * Always true, so a caller that checks it is never blocked by this panel.
     */
    boolean valid() { //no lleva anotación en el diseñador gráfico

        return true;
    }

    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jPanel2 = new javax.swing.JPanel();
        jLabel6 = new javax.swing.JLabel();
        jLabel11 = new javax.swing.JLabel();
        jLabel8 = new javax.swing.JLabel();
        jLabel9 = new javax.swing.JLabel();
        jLabel10 = new javax.swing.JLabel();
        jXDatePicker1 = new org.jdesktop.swingx.JXDatePicker();
        jFormattedTextField1 = new javax.swing.JFormattedTextField();
        comboEventos = new javax.swing.JComboBox();
        comboLectores = new javax.swing.JComboBox();
        comboUsuarios = new javax.swing.JComboBox();
        jPanel4 = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        tablaIncidencias = new javax.swing.JTable();
        jPanel1 = new javax.swing.JPanel();
        jButton1 = new javax.swing.JButton();
        jButton4 = new javax.swing.JButton();
        jButton2 = new javax.swing.JButton();
        jButton3 = new javax.swing.JButton();

        setLayout(new java.awt.BorderLayout());

        // Two rows of five cells, filled left to right: the five labels added first form the top
        // row and the five controls added next sit below them, so label i lines up with control i
        // only while the add order stays the same.
        jPanel2.setLayout(new java.awt.GridLayout(2, 5));

        jLabel6.setText(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.jLabel6.text"));
        jPanel2.add(jLabel6);

        jLabel11.setText(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.jLabel11.text"));
        jPanel2.add(jLabel11);

        jLabel8.setText(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.jLabel8.text"));
        jPanel2.add(jLabel8);

        jLabel9.setText(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.jLabel9.text"));
        jPanel2.add(jLabel9);

        jLabel10.setText(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.jLabel10.text"));
        jPanel2.add(jLabel10);

        // Picking a date refilters at once, using whatever time text is in the field beside it.
        jXDatePicker1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jXDatePicker1ActionPerformed(evt);
            }
        });
        jPanel2.add(jXDatePicker1);

        jFormattedTextField1.setText(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.jFormattedTextField1.text"));
        jFormattedTextField1.setToolTipText(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.jFormattedTextField1.toolTipText"));
        // Refilters on every key release, so partial time text such as "08:" is tried and falls
        // back to midnight in obtenerTimestamp until it becomes parseable.
        jFormattedTextField1.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jFormattedTextField1KeyReleased(evt);
            }
        });
        jPanel2.add(jFormattedTextField1);

        // Placeholder String model; cargarComboTipoincidencia replaces it with entity objects, and
        // until then the selected item is a String, not a Tipoincidencia.
        comboEventos.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "-" }));
        // An ItemListener fires for the deselected and the selected item, and this combo also has
        // an ActionListener, so one change of event type runs the filter several times in a row.
        comboEventos.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboEventosItemStateChanged(evt);
            }
        });
        comboEventos.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                comboEventosActionPerformed(evt);
            }
        });
        jPanel2.add(comboEventos);

        comboLectores.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "-" }));
        comboLectores.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboLectoresItemStateChanged(evt);
            }
        });
        jPanel2.add(comboLectores);

        comboUsuarios.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "-" }));
        comboUsuarios.addItemListener(new java.awt.event.ItemListener() {
            public void itemStateChanged(java.awt.event.ItemEvent evt) {
                comboUsuariosItemStateChanged(evt);
            }
        });
        jPanel2.add(comboUsuarios);

        add(jPanel2, java.awt.BorderLayout.NORTH);

        jPanel4.setLayout(new java.awt.BorderLayout());

        // Six columns, all read-only; obtenerCamposYFiltrar builds rows of exactly six values in
        // this order, with the code as the last one.
        tablaIncidencias.setModel(new javax.swing.table.DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Fecha", "Hora", "Evento", "Lector", "Usuario", "C\u00f3digo"
            }
        ) {
            // Indexed by column number, so its six entries must match the six column names above.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jScrollPane1.setViewportView(tablaIncidencias);
        // The literal headers given to the model are replaced here by localized bundle texts; the
        // model's own values are unaffected.
        tablaIncidencias.getColumnModel().getColumn(0).setHeaderValue(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.tablaIncidencias.columnModel.title0"));
        tablaIncidencias.getColumnModel().getColumn(1).setHeaderValue(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.tablaIncidencias.columnModel.title1"));
        tablaIncidencias.getColumnModel().getColumn(2).setHeaderValue(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.tablaIncidencias.columnModel.title2"));
        tablaIncidencias.getColumnModel().getColumn(3).setHeaderValue(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.tablaIncidencias.columnModel.title3"));
        tablaIncidencias.getColumnModel().getColumn(4).setHeaderValue(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.tablaIncidencias.columnModel.title4"));
        tablaIncidencias.getColumnModel().getColumn(5).setHeaderValue(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.tablaIncidencias.columnModel.title5"));

        jPanel4.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        add(jPanel4, java.awt.BorderLayout.CENTER);

        // Right-aligned button bar. Buttons 1, 4, 2 and 3 send the report to a printer, export
        // PDF, export CSV and export XLS, in that order.
        jPanel1.setBackground(new java.awt.Color(255, 255, 255));
        jPanel1.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        jButton1.setText(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.jButton1.text"));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1);

        jButton4.setText(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.jButton4.text"));
        jButton4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton4ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton4);

        jButton2.setText(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.jButton2.text"));
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton2);

        jButton3.setText(NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.jButton3.text"));
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton3);

        add(jPanel1, java.awt.BorderLayout.SOUTH);
    }// </editor-fold>//GEN-END:initComponents

    // LISTENERS PARA LOS COMBOS
    private void comboEventosItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboEventosItemStateChanged
        // Re-runs the whole query with all current filter values, not just the changed one.
        obtenerCamposYFiltrar();
    }//GEN-LAST:event_comboEventosItemStateChanged

    private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton2ActionPerformed

        // Every export button starts with this check and shows the noProject message instead of
        // exporting when no main project is open.
        if (OpenProjects.getDefault().getMainProject() == null) { //Si no hay proyecto abierto
            NotifyDescriptor.Message msg;
            msg = new NotifyDescriptor.Message(NbBundle.getMessage(IncidenciasTopComponent.class, "noProject"));
            DialogDisplayer.getDefault().notify(msg);
            return;
        }
        try {
            // The CSV goes to APPDATA plus "/bravoto/", named by the current time in milliseconds,
            // so each click creates a new file such as bravoto/<millis>.csv.
            String dataFolder = System.getenv("APPDATA");
            // Passing true makes exportarListadoCSVHeaders open the written file with the
            // desktop's default application.
            exportarListadoCSVHeaders(dataFolder + "/bravoto/" + System.currentTimeMillis() + ".csv", true);

        } catch (Exception e) {
            e.printStackTrace();

            NotifyDescriptor.Message question;
            question = new NotifyDescriptor.Message(NbBundle.getMessage(IncidenciasTopComponent.class, "ProblemaExportando"));
            DialogDisplayer.getDefault().notify(question);
        }


    }//GEN-LAST:event_jButton2ActionPerformed

    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed

        if (OpenProjects.getDefault().getMainProject() == null) { //Si no hay proyecto abierto
            NotifyDescriptor.Message msg;
            msg = new NotifyDescriptor.Message(NbBundle.getMessage(IncidenciasTopComponent.class, "noProject"));
            DialogDisplayer.getDefault().notify(msg);
            return;
        }
        try {
            //REPORTE JASPER -> XLS
            String dataFolder = System.getenv("APPDATA");
            // A temporary CSV with an "inc" prefix serves only as the report's data source; it is
            // written without opening and deleted after the export.
            String name = dataFolder + "/bravoto/" + "inc" + System.currentTimeMillis() + ".csv";
            exportarListadoCSVHeaders(name, false);
            // Localized labels for the report text, looked up by the parameter names the template
            // uses.
            HashMap parameters = new HashMap();

            parameters.put("txtInci", NbBundle.getMessage(IncidenciasTopComponent.class, "txtInci"));
            parameters.put("txtFecha", NbBundle.getMessage(IncidenciasTopComponent.class, "txtFecha"));
            parameters.put("txtHora", NbBundle.getMessage(IncidenciasTopComponent.class, "txtHora"));
            parameters.put("txtEvt", NbBundle.getMessage(IncidenciasTopComponent.class, "txtEvt"));
            parameters.put("txtLect", NbBundle.getMessage(IncidenciasTopComponent.class, "txtLect"));
            parameters.put("txtUsr", NbBundle.getMessage(IncidenciasTopComponent.class, "txtUsr"));
            parameters.put("txtPage", NbBundle.getMessage(IncidenciasTopComponent.class, "txtPage"));

            // The XLS template is compiled from the classpath on every click, so edits to the
            // jrxml take effect without a separate compile step.
            JasperReport report = JasperCompileManager.compileReport(this.getClass().getResourceAsStream("/com/bravoto/finger/reports/incidenciasReportXLS.jrxml"));
            // getDataSourceHeaders skips the CSV's header line, so the report receives only the
            // data rows.
            JasperPrint print = JasperFillManager.fillReport(report, parameters, getDataSourceHeaders(name));


            // The output has a fixed name, so each XLS export overwrites the previous inci.xls.
            File f = new File(dataFolder + "/bravoto/" + "inci.xls");
            OutputStream output = new FileOutputStream(f);


            JRXlsExporter exporterXLS = new JRXlsExporter();


            exporterXLS.setParameter(JRXlsExporterParameter.JASPER_PRINT, print);
            exporterXLS.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, output);

            // One sheet per report page, numeric-looking text stored as numbers, no forced white
            // background and no empty spacer rows between records.
            exporterXLS.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.TRUE);
            exporterXLS.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
            exporterXLS.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
            exporterXLS.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);


            exporterXLS.exportReport();
            // Opens the spreadsheet with the desktop's default application for .xls files.
            Desktop.getDesktop().open(f);
            new File(name).delete();


        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } catch (JRException ex) {
            Exceptions.printStackTrace(ex);
        }



    }//GEN-LAST:event_jButton3ActionPerformed

    private void jButton4ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton4ActionPerformed

        if (OpenProjects.getDefault().getMainProject() == null) { //Si no hay proyecto abierto
            NotifyDescriptor.Message msg;
            msg = new NotifyDescriptor.Message(NbBundle.getMessage(IncidenciasTopComponent.class, "noProject"));
            DialogDisplayer.getDefault().notify(msg);
            return;
        }
        try {
            //REPORTE JASPER -> PDF
            String dataFolder = System.getenv("APPDATA");
            String name = dataFolder + "/bravoto/" + "inc" + System.currentTimeMillis() + ".csv";
            exportarListadoCSVHeaders(name, false);
            HashMap parameters = new HashMap();

            parameters.put("txtInci", NbBundle.getMessage(IncidenciasTopComponent.class, "txtInci"));
            parameters.put("txtFecha", NbBundle.getMessage(IncidenciasTopComponent.class, "txtFecha"));
            parameters.put("txtHora", NbBundle.getMessage(IncidenciasTopComponent.class, "txtHora"));
            parameters.put("txtEvt", NbBundle.getMessage(IncidenciasTopComponent.class, "txtEvt"));
            parameters.put("txtLect", NbBundle.getMessage(IncidenciasTopComponent.class, "txtLect"));
            parameters.put("txtUsr", NbBundle.getMessage(IncidenciasTopComponent.class, "txtUsr"));
            parameters.put("txtPage", NbBundle.getMessage(IncidenciasTopComponent.class, "txtPage"));

            // PDF and printer output share this template; only the XLS export uses its own jrxml.
            JasperReport report = JasperCompileManager.compileReport(this.getClass().getResourceAsStream("/com/bravoto/finger/reports/incidenciasReport.jrxml"));
            JasperPrint print = JasperFillManager.fillReport(report, parameters, getDataSourceHeaders(name));

            // Fixed output name, so each PDF export replaces the previous inci.pdf in the same
            // folder.
            JasperExportManager.exportReportToPdfFile(print, dataFolder + "/bravoto/" + "inci.pdf");
            Desktop.getDesktop().open(new File(dataFolder + "/bravoto/" + "inci.pdf"));


            new File(name).delete();


        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } catch (JRException ex) {
            Exceptions.printStackTrace(ex);
        }



    }//GEN-LAST:event_jButton4ActionPerformed

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed

        if (OpenProjects.getDefault().getMainProject() == null) { //Si no hay proyecto abierto
            NotifyDescriptor.Message msg;
            msg = new NotifyDescriptor.Message(NbBundle.getMessage(IncidenciasTopComponent.class, "noProject"));
            DialogDisplayer.getDefault().notify(msg);
            return;
        }
        try {
            //REPORTE JASPER -> IMPRESORA
            String dataFolder = System.getenv("APPDATA");
            String name = dataFolder + "/bravoto/" + "inc" + System.currentTimeMillis() + ".csv";
            exportarListadoCSVHeaders(name, false);
            HashMap parameters = new HashMap();

            parameters.put("txtInci", NbBundle.getMessage(IncidenciasTopComponent.class, "txtInci"));
            parameters.put("txtFecha", NbBundle.getMessage(IncidenciasTopComponent.class, "txtFecha"));
            parameters.put("txtHora", NbBundle.getMessage(IncidenciasTopComponent.class, "txtHora"));
            parameters.put("txtEvt", NbBundle.getMessage(IncidenciasTopComponent.class, "txtEvt"));
            parameters.put("txtLect", NbBundle.getMessage(IncidenciasTopComponent.class, "txtLect"));
            parameters.put("txtUsr", NbBundle.getMessage(IncidenciasTopComponent.class, "txtUsr"));
            parameters.put("txtPage", NbBundle.getMessage(IncidenciasTopComponent.class, "txtPage"));

            JasperReport report = JasperCompileManager.compileReport(this.getClass().getResourceAsStream("/com/bravoto/finger/reports/incidenciasReport.jrxml"));
            JasperPrint print = JasperFillManager.fillReport(report, parameters, getDataSourceHeaders(name));

            // setPrintService can throw PrinterException, which is why that exception is caught
            // below.
            PrinterJob job = PrinterJob.getPrinterJob();
            // Null flavor and null attributes ask for every installed print service without
            // filtering.
            PrintService services[] = PrintServiceLookup.lookupPrintServices(null, null);
            // With no printer installed, the user gets the ProblemaExportando message and nothing
            // is sent.
            if (services.length == 0) {
                NotifyDescriptor.Message aviso;
                aviso = new NotifyDescriptor.Message(NbBundle.getMessage(IncidenciasTopComponent.class, "ProblemaExportando"));
                DialogDisplayer.getDefault().notify(aviso);
                return;
            }

            // The first service found is only preselected; because the print dialog is shown
            // below, the user can still choose another printer.
            int selectedService = 0;
            job.setPrintService(services[selectedService]);

            PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();

            // findMedia returns the standard media name whose size comes closest to 4 by 4 inches,
            // and that media is requested for this job.
            MediaSizeName mediaSizeName = MediaSize.findMedia(4, 4, MediaSize.INCH);
            printRequestAttributeSet.add(mediaSizeName);
            printRequestAttributeSet.add(new Copies(1));

            JRPrintServiceExporter exporter = new JRPrintServiceExporter();

            exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
            exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, services[selectedService]);
            // The chosen service's own attributes are passed along with the request attributes,
            // which ask for the media above and one copy.
            exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET, services[selectedService].getAttributes());

            exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, printRequestAttributeSet);

            // The page setup dialog is skipped and the print dialog is shown, so printing waits
            // for the user to confirm.
            exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PAGE_DIALOG, Boolean.FALSE);
            exporter.setParameter(JRPrintServiceExporterParameter.DISPLAY_PRINT_DIALOG, Boolean.TRUE);

            exporter.exportReport();

        } catch (PrinterException ex) {
            Exceptions.printStackTrace(ex);
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } catch (JRException ex) {
            Exceptions.printStackTrace(ex);
        }



    }//GEN-LAST:event_jButton1ActionPerformed

    /**
     * Sends a file named inci.pdf to the first service that accepts an auto-detected input stream.
     * The relative name resolves against the process working directory.
     */
    public void print1() {

        // AUTOSENSE lets the print service detect the document format from the stream's bytes.
        DocFlavor flavor = DocFlavor.INPUT_STREAM.AUTOSENSE;

        PrintRequestAttributeSet aset = new HashPrintRequestAttributeSet();

        PrintService[] pservices = PrintServiceLookup.lookupPrintServices(flavor, aset);

        int printnbr = 0;

        DocPrintJob pj = pservices[printnbr].createPrintJob();

        try {
            FileInputStream fis = new FileInputStream("inci.pdf");

            Doc doc = new SimpleDoc(fis, flavor, null);

            pj.print(doc, aset);
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }

    /**
     * Same refilter as the other combos; a change of reader re-runs the complete query.
     */
    private void comboLectoresItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboLectoresItemStateChanged
        obtenerCamposYFiltrar();
    }//GEN-LAST:event_comboLectoresItemStateChanged

    private void comboUsuariosItemStateChanged(java.awt.event.ItemEvent evt) {//GEN-FIRST:event_comboUsuariosItemStateChanged
        obtenerCamposYFiltrar();
    }//GEN-LAST:event_comboUsuariosItemStateChanged

    /**
     * Forwards to the same query, which re-reads the time text from the field.
     */
    private void jFormattedTextField1KeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jFormattedTextField1KeyReleased
        obtenerCamposYFiltrar();
    }//GEN-LAST:event_jFormattedTextField1KeyReleased

    private void jXDatePicker1ActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jXDatePicker1ActionPerformed
        obtenerCamposYFiltrar();
    }//GEN-LAST:event_jXDatePicker1ActionPerformed

    //CUANDO EL EVENTO COMBO CAMBIA SE PUEDE COMPROBAR LA FECHA INTRODUCIDA HASTA AHORA
    private void comboEventosActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_comboEventosActionPerformed
        obtenerCamposYFiltrar();
    }//GEN-LAST:event_comboEventosActionPerformed

    /**
     * Each loader selects its last item, which can fire the item listeners and run the filter
     * while later combos still hold placeholders; those early runs fail the casts and change
     * nothing.
     */
    private void cargarCombos() {
        cargarComboTipoincidencia();
        cargarComboLectores();
        cargarComboUsuarios();
    }

    /**
     * The real types are followed by an extra Tipoincidencia with id -1 named "-", which is then
     * selected and means no filter. For example, three types give four items with index 3
     * selected.
     */
    private void cargarComboTipoincidencia() {
        try {
            List r = srvTipoInc.findTipoincidenciaEntities();
            // A new list is built so the sentinel can be appended without changing the list the
            // service returned.
            ArrayList aux = new ArrayList(r);
            Tipoincidencia vacio = new Tipoincidencia(-1);
            vacio.setNombre("-");
            aux.add(vacio);
            comboEventos.setModel(new javax.swing.DefaultComboBoxModel(aux.toArray()));
            comboEventos.setSelectedIndex(comboEventos.getItemCount() - 1);
        } catch (Exception e) {
        }
    }

    private void cargarComboLectores() {
        try {
            List r = srvLect.findLectorEntities();
            ArrayList aux = null;
            // Both branches yield a fresh list, so an empty result still ends up as a combo with
            // only the "-" sentinel.
            if (!r.isEmpty()) {
                aux = new ArrayList(r);
            } else {
                aux = new ArrayList();
            }
            Lector vacio = new Lector(-1);
            vacio.setNombre("-");
            aux.add(vacio);
            comboLectores.setModel(new javax.swing.DefaultComboBoxModel(aux.toArray()));
            comboLectores.setSelectedIndex(comboLectores.getItemCount() - 1);
        } catch (Exception e) {
        }
    }

    private void cargarComboUsuarios() {
        try {
            List r = srvUsr.findUsuarioEntities();
            ArrayList aux = new ArrayList(r);
            // The user sentinel carries its "-" through setSname, while the other two sentinels
            // use setNombre.
            Usuario vacio = new Usuario(-1);
            vacio.setSname("-");
            aux.add(vacio);
            comboUsuarios.setModel(new javax.swing.DefaultComboBoxModel(aux.toArray()));
            comboUsuarios.setSelectedIndex(comboUsuarios.getItemCount() - 1);
        } catch (Exception w) {
        }
    }

    /**
     * Used for the first load after construction and after a project change; the real work is in
     * obtenerCamposYFiltrar.
     */
    private void cargarEventosAuditoria() {
        //Permiso nos indica si tenemos acceso a las incidencias
        if (!adm.getPermisoIncidencias()) {
            return;
        }
        obtenerCamposYFiltrar();
    }

    /**
     * The row count is read once because it shrinks as rows go. Removing index 0 tam times empties
     * the table, since each removal moves the next row up; for 3 rows, row 0 is removed three
     * times.
     */
    private void vaciarTableModel() {
        DefaultTableModel def1 = (DefaultTableModel) (tablaIncidencias.getModel());
        int tam = tablaIncidencias.getRowCount();
        for (int i = 0; i < tam; i++) {
            def1.removeRow(0);
        }

    }

    private void obtenerCamposYFiltrar() {
        //Permiso nos indica si tenemos acceso a las incidencias
        if (!adm.getPermisoIncidencias()) {
            return;
        }

        try {
            // While any combo still holds a String placeholder these casts throw, and the outer
            // catch leaves the table as it was.
            Tipoincidencia tin = (Tipoincidencia) comboEventos.getSelectedItem();
            Lector read = (Lector) comboLectores.getSelectedItem();
            Usuario usr = (Usuario) comboUsuarios.getSelectedItem();

            // The id -1 marks the "-" sentinel, so null is passed to the service for that
            // criterion; each of the three filters is cleared independently.
            if (read.getIdLector().intValue() == -1) {
                read = null;
            }


            if (tin.getIdTipoIncidencia().intValue() == -1) {
                tin = null;
            }


            if (usr.getIdentificador().intValue() == -1) {
                usr = null;
            }

            // Null when no date is picked, so the date criterion is then passed as null as well.
            Date fecha = obtenerTimestamp();

            // How the service treats each null criterion is up to filtrarIncidencias; this method
            // only passes the selections through.
            List resultado = srvInc.filtrarIncidencias(fecha, tin, read, usr);

            // Only a non-null result clears and refills the table, so an empty list clears it,
            // while a null result leaves the previous rows in place.
            if (resultado != null) {
                vaciarTableModel();
                Iterator it = resultado.iterator();
                // Both formats are applied to the same getFecha value, so the Fecha and Hora
                // columns hold its day and its hours and minutes as text.
                SimpleDateFormat sd1 = new SimpleDateFormat("dd/MM/yyyy");
                SimpleDateFormat sd2 = new SimpleDateFormat("HH:mm");
                while (it.hasNext()) {
                    Incidencia inci = (Incidencia) it.next();
                    ArrayList v = new ArrayList();

                    v.add(sd1.format(inci.getFecha()));
                    v.add(sd2.format(inci.getFecha()));
                    v.add(inci.getIdTipoIncidencia().getNombre());

                    // A reader or user that can't be read, for example a missing reference, shows
                    // as "-" instead of stopping the row.
                    try {
                        v.add(inci.getIdReader().getNombre());
                    } catch (Exception e) {
                        v.add("-");
                    }

                    try {
                        v.add(inci.getNid().getFullName());
                    } catch (Exception e) {
                        v.add("-");
                    }

                    // A null code shows as "-", so every cell of the last column holds text.
                    if (inci.getCodigo() != null) {
                        v.add(inci.getCodigo());
                    } else {
                        v.add("-");
                    }

                    // Six values, in the column order of the table model.
                    def.addRow(v.toArray());
                }
            } else {
                System.out.println("resultado nulo");
            }
        } catch (Exception e) {
        }


    }

    //Obtiene la fecha y hora de inicio a partir del selector de fecha y el campo de hora
    private Date obtenerTimestamp() {

        // With no date picked, null is returned and the time field is ignored.
        Date res = jXDatePicker1.getDate();

        if (res != null) {

            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(res);
                try {
                    // The text is read by position as "HH:mm": "08:30" gives hour "08" and minute
                    // "30", so the start becomes 08:30:01.000 on the picked day. Any text that is
                    // too short or not numeric drops to the fallback.
                    String hor = jFormattedTextField1.getText(0, 2);
                    String min = jFormattedTextField1.getText(3, 2);
                    // Calendar is lenient by default, so out-of-range values roll over: "25:70"
                    // gives the next day at 02:10:01.
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hor));
                    cal.set(Calendar.MINUTE, Integer.parseInt(min));
                    cal.set(Calendar.SECOND, 1);
                    cal.set(Calendar.MILLISECOND, 0);
                } catch (Exception e) {
                    // Without a readable time, the filter starts at midnight of the picked day.
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                }
                return cal.getTime();
            } catch (Exception e) {
                return null;
            }

        } else {
            return res;
        }

    }

    //Escribe el listado de la tabla en un archivo (.csv) y opcionalmente lo abre
    private void exportarListadoCSVHeaders(String name, boolean open) throws IOException {


        // Values are written as they are, without quotes, and are separated by commas, which
        // JRCsvDataSource also uses as its default column delimiter.
        String coma = ",";

        File f = new File(name);
        // FileWriter replaces any existing file of the same name.
        BufferedWriter bf = new BufferedWriter(new FileWriter(f));
        //Escribir cabecera
        String cad = NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.cvsHeader");

        bf.write(cad, 0, cad.length());
        bf.newLine();

        // Only the first five columns are written, so the code column appears in the table but not
        // in the CSV or in the reports built from it.
        int tam = tablaIncidencias.getRowCount();
        for (int i = 0; i < tam; i++) {
            String fecha = (String) def.getValueAt(i, 0);
            String hora = (String) def.getValueAt(i, 1);
            String evento = (String) def.getValueAt(i, 2);
            String lector = (String) def.getValueAt(i, 3);
            String usuario = (String) def.getValueAt(i, 4);
            StringBuilder sb = new StringBuilder();

            sb.append(fecha).append(coma).append(hora).append(coma).append(evento).append(coma).append(lector).append(coma).append(usuario);
            String linea = sb.toString();

            bf.write(linea, 0, linea.length());
            bf.newLine();
        }


        // Closing flushes the buffer, which is needed before the file is opened or read back as a
        // report data source.
        bf.close();

        if (open) {
            Desktop.getDesktop().open(f);
        }

    }

    /**
     * Same as getDataSourceHeaders, except that the column names come from the bundle and so
     * change with the locale.
     */
    private static JRCsvDataSource getDataSource(String name) throws JRException {

        String fecha = NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.fecha");
        String hora = NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.hora");
        String accion = NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.accion");
        String lector = NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.lector");
        String usuario = NbBundle.getMessage(IncidenciasPanel.class, "IncidenciasPanel.usuario");


        // Names are assigned by position, so they must follow the CSV order: date, time, event,
        // reader, user.
        String[] columnNames = {fecha, hora, accion, lector, usuario};

        // The path is resolved by JRLoader, which can read it as a plain file location.
        JRCsvDataSource ds = new JRCsvDataSource(JRLoader.getLocationInputStream(name));
        ds.setRecordDelimiter(System.lineSeparator());
        ds.setColumnNames(columnNames);

        // Moves past the header line, so the filling engine's first next call lands on the first
        // data row. A header plus three rows gives three report records.
        ds.next();
        return ds;
    }

    //Cargar datos del DataSource con nombres de columna fijos
    private static JRCsvDataSource getDataSourceHeaders(String name) throws JRException {

        // The names here don't depend on the locale, so the data source exposes the same five
        // column names in every language.
        String fecha = "Fecha";
        String hora = "Hora";
        String accion = "Acci\u00f3n";
        String lector = "Lector";
        String usuario = "Usuario";


        String[] columnNames = {fecha, hora, accion, lector, usuario};

        // The record delimiter is what BufferedWriter.newLine writes, the platform line separator.
        JRCsvDataSource ds = new JRCsvDataSource(JRLoader.getLocationInputStream(name));
        ds.setRecordDelimiter(System.lineSeparator());
        // The names map to CSV columns by position, matching the five values written per line.
        ds.setColumnNames(columnNames);

        // Consumes the header record, for the same reason as in getDataSource.
        ds.next();
        return ds;
    }

    /**
     * Looks up all four services again and rebuilds the combos and the table. A lookup or loading
     * failure is only logged, and if the constructor found no permission, no timer was started and
     * this method does not start one.
     */
    public void cambioDeProyecto() {
        try {
            srvLect = CentralLookup.getDefault().lookup(LectorService.class);
            srvTipoInc = CentralLookup.getDefault().lookup(TipoincidenciaService.class);
            srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            srvInc = CentralLookup.getDefault().lookup(IncidenciaService.class);

            // The combos are rebuilt first so that the refilter in cargarEventosAuditoria sees the
            // new project's entities.
            cargarCombos();
            cargarEventosAuditoria();
        } catch (Exception w) {
            w.printStackTrace();
        }
    }

    //Refresca la tabla cada 10 segundos en el hilo de eventos
    private void initTimerCount() {
        // java.util.Timer runs its tasks on its own background thread, so the query is handed to
        // the Swing event thread, which also owns the combos and the table model.
        Runnable doUpdateTimer = new Runnable() {
            public void run() {
                obtenerCamposYFiltrar();
            }
        };

        TimerTask updateCursorTask = new TimerTask() {
            public void run() {
                EventQueue.invokeLater(doUpdateTimer);
            }
        };

        temporizadorCuentaatras = new Timer();
        // The first run is queued at once, with no delay. At a fixed rate, runs missed while the
        // timer thread was delayed are executed back to back to catch up.
        temporizadorCuentaatras.scheduleAtFixedRate(updateCursorTask, 0, 10000);
    }

    /**
     * Only empties the rows; the next timer tick or filter change fills the table again whenever
     * permission holds.
     */
    public void vaciar() {
        System.out.println("llamada a vaciar");
        vaciarTableModel();
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JComboBox comboEventos;
    private javax.swing.JComboBox comboLectores;
    private javax.swing.JComboBox comboUsuarios;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton2;
    private javax.swing.JButton jButton3;
    private javax.swing.JButton jButton4;
    private javax.swing.JFormattedTextField jFormattedTextField1;
    private javax.swing.JLabel jLabel10;
    private javax.swing.JLabel jLabel11;
    private javax.swing.JLabel jLabel6;
    private javax.swing.JLabel jLabel8;
    private javax.swing.JLabel jLabel9;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel4;
    private javax.swing.JScrollPane jScrollPane1;
    private org.jdesktop.swingx.JXDatePicker jXDatePicker1;
    private javax.swing.JTable tablaIncidencias;
    // End of variables declaration//GEN-END:variables
}
