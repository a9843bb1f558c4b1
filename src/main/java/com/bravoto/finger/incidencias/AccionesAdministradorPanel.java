/*
 * Lists administrator actions in a Swing panel that can be filtered, and exports them. A date
 * picker, a time field and three combos (action type, reader, administrator) form the filter.
 * Every change in them calls obtenerCamposYFiltrar, which asks AccionesadministradorService for
 * matching records and rebuilds the table model. The four buttons export that model: a plain CSV,
 * a PDF, an XLS, or a print job. The last three first write a temporary CSV, which JasperReports
 * reads back as its data source. Services come from CentralLookup in the constructor and again in
 * cambioDeProyecto. The combos must be loaded before the first filter, because the filter reads
 * their selected items.
 */
package com.bravoto.finger.incidencias;

import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.AdministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.TipoaccionadministradorService;
import com.bravoto.fingerprint.persistence.admin.Accionesadministrador;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.persistence.projects.Lector;

import java.awt.BorderLayout;
import java.awt.Color;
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
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.Beans;
import java.io.BufferedWriter;
import java.io.File;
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

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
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
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.Exceptions;
import org.openide.util.NbBundle;

/**
 * Panel con las acciones de administrador
 * @see AccionesadministradorService
 * @see IncidenciasPanel
 * @see javax.swing.JPanel
 */
public class AccionesAdministradorPanel extends javax.swing.JPanel {

    /**
     * Service for the action records themselves. It is looked up in the constructor and again in
     * cambioDeProyecto, and stays null at design time or when the lookup fails.
     */
    private AccionesadministradorService srvAccAdm;
    private AdministradorService srvAdm;
    private TipoaccionadministradorService srvTAccAdm;
    private LectorService srvLect;
    /**
     * The table's model, cached once so that the click handler and the exports can read column 5,
     * which is hidden from the view but still held in the model.
     */
    private DefaultTableModel def = null;

    /**
     * Builds the components first, then loads data. The Beans.isDesignTime guard keeps a GUI
     * builder from querying services. Any exception from the lookups or the loading is swallowed,
     * and the panel keeps its placeholder "-" combos and an empty table.
     */
    public AccionesAdministradorPanel() {
        initComponents();
        if (!Beans.isDesignTime()) {
            def = (DefaultTableModel) tablaAuditoria.getModel();
            // Removes the observations column from the view only. Its data stays at model index 5,
            // which the click handler, both CSV writers and the label below the table all rely on.
            tablaAuditoria.removeColumn(tablaAuditoria.getColumnModel().getColumn(5));
            try {
                srvAccAdm = CentralLookup.getDefault().lookup(AccionesadministradorService.class);
                srvAdm = CentralLookup.getDefault().lookup(AdministradorService.class);
                srvTAccAdm = CentralLookup.getDefault().lookup(TipoaccionadministradorService.class);
                srvLect = CentralLookup.getDefault().lookup(LectorService.class);
                // Combos first, filter second. The filter casts each combo's selected item to an
                // entity, so it only works once all three combos hold entities.
                cargarCombos();
                cargarEventosAuditoria();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a grid of five labels over five inputs (date, time, event, reader, administrator) at
     * the top, the audit table with its observations label in the centre, and a right-aligned
     * button bar at the bottom. The handlers below are wired here.
     */
    @SuppressWarnings(value = "unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">  
    private void initComponents()
    {
        jPanel2 = new JPanel();
        jLabel6 = new JLabel();
        jLabel11 = new JLabel();
        jLabel8 = new JLabel();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        jXDatePicker1 = new JXDatePicker();
        jFormattedTextField1 = new JFormattedTextField();
        comboEventos = new JComboBox<>();
        comboLectores = new JComboBox<>();
        comboAdministradores = new JComboBox<>();
        jPanel4 = new JPanel();
        jScrollPane1 = new JScrollPane();
        tablaAuditoria = new JTable();
        jPanel3 = new JPanel();
        objetoTexto = new JLabel();
        jPanel1 = new JPanel();
        jButton1 = new JButton();
        jButton4 = new JButton();
        jButton2 = new JButton();
        jButton3 = new JButton();

        setLayout(new BorderLayout());

        // Two rows of five cells are filled in add order, so each label in row one sits above the
        // input added at the same position in row two.
        jPanel2.setLayout(new GridLayout(2, 5));

        jLabel6.setText(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.jLabel6.text")); // NOI18N
        jPanel2.add(jLabel6);

        jLabel11.setText(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.jLabel11.text")); // NOI18N
        jPanel2.add(jLabel11);

        jLabel8.setText(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.jLabel8.text")); // NOI18N
        jPanel2.add(jLabel8);

        jLabel9.setText(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.jLabel9.text")); // NOI18N
        jPanel2.add(jLabel9);

        jLabel10.setText(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.jLabel10.text")); // NOI18N
        jPanel2.add(jLabel10);

        jXDatePicker1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                jXDatePicker1ActionPerformed(evt);
            }
        });
        jPanel2.add(jXDatePicker1);

        jFormattedTextField1.setText(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.jFormattedTextField1.text")); // NOI18N
        jFormattedTextField1.setToolTipText(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.jFormattedTextField1.toolTipText")); // NOI18N
        jFormattedTextField1.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt)
            {
                jFormattedTextField1KeyReleased(evt);
            }
        });
        jPanel2.add(jFormattedTextField1);

        // Each combo starts with a bare String "-". While any combo still holds it, the casts in
        // obtenerCamposYFiltrar throw ClassCastException and the refresh does nothing.
        comboEventos.setModel(new DefaultComboBoxModel(new String[] { "-" }));
        comboEventos.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt)
            {
                comboEventosItemStateChanged(evt);
            }
        });
        jPanel2.add(comboEventos);

        comboLectores.setModel(new DefaultComboBoxModel(new String[] { "-" }));
        comboLectores.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt)
            {
                comboLectoresItemStateChanged(evt);
            }
        });
        jPanel2.add(comboLectores);

        comboAdministradores.setModel(new DefaultComboBoxModel(new String[] { "-" }));
        comboAdministradores.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt)
            {
                comboAdministradoresItemStateChanged(evt);
            }
        });
        jPanel2.add(comboAdministradores);

        add(jPanel2, BorderLayout.NORTH);

        jPanel4.setLayout(new BorderLayout());

        // Six read-only columns. The row arrays built in obtenerCamposYFiltrar must keep this
        // order: date, time, event, reader, administrator login, observations.
        tablaAuditoria.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Fecha y Hora", "Hora", "Evento", "Lector", "Administrador", "Objeto"
            }
        ) {
            // One flag per column, all false, so isCellEditable blocks editing. A new column needs
            // a matching entry here, or the index would run past the array.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                return canEdit[columnIndex];
            }
        });
        // A click copies the hidden observations text of the clicked row into the label below the
        // table.
        tablaAuditoria.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt)
            {
                tablaAuditoriaMouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(tablaAuditoria);
        // The header titles come from the bundle and replace the literal names given in the model
        // constructor.
        tablaAuditoria.getColumnModel().getColumn(0).setHeaderValue(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.tablaAuditoria.columnModel.title0")); // NOI18N
        tablaAuditoria.getColumnModel().getColumn(1).setHeaderValue(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.tablaAuditoria.columnModel.title1")); // NOI18N
        tablaAuditoria.getColumnModel().getColumn(2).setHeaderValue(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.tablaAuditoria.columnModel.title2")); // NOI18N
        tablaAuditoria.getColumnModel().getColumn(3).setHeaderValue(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.tablaAuditoria.columnModel.title3")); // NOI18N
        tablaAuditoria.getColumnModel().getColumn(4).setHeaderValue(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.tablaAuditoria.columnModel.title4")); // NOI18N
        tablaAuditoria.getColumnModel().getColumn(5).setHeaderValue(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.tablaAuditoria.columnModel.title5")); // NOI18N

        jPanel4.add(jScrollPane1, BorderLayout.CENTER);

        objetoTexto.setText(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.objetoTexto.text")); // NOI18N
        jPanel3.add(objetoTexto);

        jPanel4.add(jPanel3, BorderLayout.PAGE_END);

        add(jPanel4, BorderLayout.CENTER);

        // White, right-aligned bar for the four action buttons: print, PDF, CSV and XLS, in the
        // order they are added.
        jPanel1.setBackground(new Color(255, 255, 255));
        jPanel1.setLayout(new FlowLayout(FlowLayout.RIGHT));

        jButton1.setText(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.jButton1.text")); // NOI18N
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1);

        jButton4.setText(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.jButton4.text")); // NOI18N
        jButton4.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                jButton4ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton4);

        jButton2.setText(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.jButton2.text")); // NOI18N
        jButton2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                jButton2ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton2);

        jButton3.setText(NbBundle.getMessage(AccionesAdministradorPanel.class, "AccionesAdministradorPanel.jButton3.text")); // NOI18N
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt)
            {
                jButton3ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton3);

        add(jPanel1, BorderLayout.SOUTH);
    }

    /**
     * Any filter control change re-runs the whole query. The same applies to the date, time and
     * other two combo handlers.
     */
    private void comboEventosItemStateChanged(ItemEvent evt)
    {
        obtenerCamposYFiltrar();
    }

    private void jXDatePicker1ActionPerformed(ActionEvent evt)
    {
        obtenerCamposYFiltrar();
    }

    private void jFormattedTextField1KeyReleased(KeyEvent evt)
    {
        obtenerCamposYFiltrar();
    }

    /**
     * Shows the full observations text, also as a tooltip, because that column is not visible in
     * the table.
     */
    private void tablaAuditoriaMouseClicked(MouseEvent evt)
    {
        // Returns -1 when nothing is selected, and then nothing is shown.
        int fila = getSelectedRow();
        if (fila >= 0) {
            String text = (String) def.getValueAt(fila, 5);
            objetoTexto.setText(text);
            objetoTexto.setToolTipText(text);
        }
    }

    /**
     * Writes the table as CSV to the bravoto folder under APPDATA and opens it in the desktop's
     * default application. The millisecond timestamp in the name keeps each export from
     * overwriting an earlier one. FileWriter does not create missing folders, so an absent folder
     * ends in the Error dialog below.
     */
    private void jButton2ActionPerformed(ActionEvent evt)
    {
        try {
            String dataFolder = System.getenv("APPDATA");
            exportarListadoCSV(dataFolder + "/bravoto/" + System.currentTimeMillis() + "_AccionesAdministrador.csv", true);
        } catch (Exception e) {
            e.printStackTrace();
            NotifyDescriptor.Message question = new NotifyDescriptor.Message(
                    NbBundle.getMessage(
                            IncidenciasTopComponent.class,
                            "Error"));
            DialogDisplayer.getDefault().notify(question);
        }
    }

    /**
     * XLS export. The table goes to a temporary CSV, the XLS template is filled from that CSV, the
     * result is written to accAdm.xls, the file is opened, and then the temporary CSV is deleted.
     * The inner catches only log IO and Jasper errors; any other exception reaches the outer catch
     * and shows the Error dialog.
     */
    private void jButton3ActionPerformed(ActionEvent evt)
    {
        try {
            try {
                String dataFolder = System.getenv("APPDATA");
                String name = dataFolder + "/bravoto/" + System.currentTimeMillis() + ".csv";
                exportarListadoCSVHeaders(name, false);
                // Localized captions the report template reads as parameters. The keys must match
                // the parameter names declared in the jrxml.
                HashMap parameters = new HashMap();
                parameters.put("txtAccAdm", NbBundle.getMessage(IncidenciasTopComponent.class, "txtAccAdm"));
                parameters.put("txtFecha", NbBundle.getMessage(IncidenciasTopComponent.class, "txtFecha"));
                parameters.put("txtHora", NbBundle.getMessage(IncidenciasTopComponent.class, "txtHora"));
                parameters.put("txtEvt", NbBundle.getMessage(IncidenciasTopComponent.class, "txtEvt"));
                parameters.put("txtLect", NbBundle.getMessage(IncidenciasTopComponent.class, "txtLect"));
                parameters.put("txtAdm", NbBundle.getMessage(IncidenciasTopComponent.class, "txtAdm"));
                parameters.put("txtPage", NbBundle.getMessage(IncidenciasTopComponent.class, "txtPage"));
                JasperReport report;
                // The template is compiled from the classpath on every click, so a change to the
                // jrxml takes effect without other changes here.
                report = JasperCompileManager.compileReport(getClass().getResourceAsStream("/com/bravoto/finger/reports/accionesAdministradorReportXLS.jrxml"));

                JRCsvDataSource ds = getDataSourceHeaders(name);
                JasperPrint print = JasperFillManager.fillReport(report, parameters, ds);
                // The data source is closed once filling has read every record, before the output
                // file is written.
                ds.close();
                // Fixed file name, so each XLS export overwrites the previous one.
                File f = new File(dataFolder + "/bravoto/accAdm.xls");
                OutputStream output = new FileOutputStream(f);
                JRXlsExporter exporterXLS = new JRXlsExporter();
                exporterXLS.setParameter(JRXlsExporterParameter.JASPER_PRINT, print);
                exporterXLS.setParameter(JRXlsExporterParameter.OUTPUT_STREAM, output);
                // One sheet per report page, with cell types detected from values so that numbers
                // stay numeric in the spreadsheet.
                exporterXLS.setParameter(JRXlsExporterParameter.IS_ONE_PAGE_PER_SHEET, Boolean.TRUE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_DETECT_CELL_TYPE, Boolean.TRUE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_WHITE_PAGE_BACKGROUND, Boolean.FALSE);
                exporterXLS.setParameter(JRXlsExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
                exporterXLS.exportReport();
                output.close();
                (Desktop.getDesktop()).open(f);
                (new File(name)).delete();
            } catch (IOException ex) {
                Exceptions.printStackTrace(ex);
            } catch (JRException ex) {
                Exceptions.printStackTrace(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            NotifyDescriptor.Message question = new NotifyDescriptor.Message(
                    NbBundle.getMessage(
                            IncidenciasTopComponent.class,
                            "Error"));
            DialogDisplayer.getDefault().notify(question);
        }
    }

    /**
     * PDF export, with the same CSV-then-fill steps as the XLS export. The PDF goes to a fixed
     * accAdm.pdf, which is overwritten each time and then opened. The temporary CSV is deleted
     * only after the open succeeds; an IOException or JRException before that is only logged.
     */
    private void jButton4ActionPerformed(ActionEvent evt)
    {
        try {
            String dataFolder = System.getenv("APPDATA");
            String name = dataFolder + "/bravoto/" + System.currentTimeMillis() + ".csv";
            exportarListadoCSVHeaders(name, false);
            HashMap parameters = new HashMap();
            parameters.put("txtAccAdm", NbBundle.getMessage(IncidenciasTopComponent.class, "txtAccAdm"));
            parameters.put("txtFecha", NbBundle.getMessage(IncidenciasTopComponent.class, "txtFecha"));
            parameters.put("txtHora", NbBundle.getMessage(IncidenciasTopComponent.class, "txtHora"));
            parameters.put("txtEvt", NbBundle.getMessage(IncidenciasTopComponent.class, "txtEvt"));
            parameters.put("txtLect", NbBundle.getMessage(IncidenciasTopComponent.class, "txtLect"));
            parameters.put("txtAdm", NbBundle.getMessage(IncidenciasTopComponent.class, "txtAdm"));
            parameters.put("txtPage", NbBundle.getMessage(IncidenciasTopComponent.class, "txtPage"));
            JasperReport report;
            report = JasperCompileManager.compileReport(getClass().getResourceAsStream("/com/bravoto/finger/reports/accionesAdministradorReport.jrxml"));

            JRCsvDataSource ds = getDataSourceHeaders(name);
            JasperPrint print = JasperFillManager.fillReport(report, parameters, ds);
            ds.close();
            JasperExportManager.exportReportToPdfFile(print, dataFolder + "/bravoto/accAdm.pdf");
            (Desktop.getDesktop()).open(new File(dataFolder + "/bravoto/accAdm.pdf"));
            (new File(name)).delete();

        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        } catch (JRException ex) {
            Exceptions.printStackTrace(ex);
        }

    }

    /**
     * Prints the report. It fills the same PDF template from a temporary CSV, then sends it to the
     * print service. If no print service exists it shows the ProblemaExportando message and
     * returns. The temporary CSV is not deleted in this handler.
     */
    private void jButton1ActionPerformed(ActionEvent evt)
    {
        try {
            String dataFolder = System.getenv("APPDATA");
            String name = dataFolder + "/bravoto/" + System.currentTimeMillis() + ".csv";
            exportarListadoCSVHeaders(name, false);
            HashMap parameters = new HashMap();
            parameters.put("txtAccAdm", NbBundle.getMessage(IncidenciasTopComponent.class, "txtAccAdm"));
            parameters.put("txtFecha", NbBundle.getMessage(IncidenciasTopComponent.class, "txtFecha"));
            parameters.put("txtHora", NbBundle.getMessage(IncidenciasTopComponent.class, "txtHora"));
            parameters.put("txtEvt", NbBundle.getMessage(IncidenciasTopComponent.class, "txtEvt"));
            parameters.put("txtLect", NbBundle.getMessage(IncidenciasTopComponent.class, "txtLect"));
            parameters.put("txtAdm", NbBundle.getMessage(IncidenciasTopComponent.class, "txtAdm"));
            parameters.put("txtPage", NbBundle.getMessage(IncidenciasTopComponent.class, "txtPage"));
            JasperReport report;
            report = JasperCompileManager.compileReport(getClass().getResourceAsStream("/com/bravoto/finger/reports/accionesAdministradorReport.jrxml"));

            JRCsvDataSource ds = getDataSourceHeaders(name);
            JasperPrint print = JasperFillManager.fillReport(report, parameters, ds);
            ds.close();
            PrinterJob job = PrinterJob.getPrinterJob();

            // Null flavor and attributes match every installed print service.
            PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
            if (services.length == 0) {
                NotifyDescriptor.Message aviso;
                aviso = new NotifyDescriptor.Message(NbBundle.getMessage(IncidenciasTopComponent.class, "ProblemaExportando"));
                DialogDisplayer.getDefault().notify(aviso);
                return;
            }
            int selectedService = 0;
            // Index 0 is the first installed print service; the print dialog shown later lets the
            // user choose another printer.
            job.setPrintService(services[selectedService]);
            PrintRequestAttributeSet printRequestAttributeSet = new HashPrintRequestAttributeSet();
            // Asks for the standard media size closest to 4 by 4 inches. Together with one copy,
            // this forms the request attributes passed to the exporter.
            MediaSizeName mediaSizeName = MediaSize.findMedia(4, 4, MediaSize.INCH);
            printRequestAttributeSet.add(mediaSizeName);
            printRequestAttributeSet.add(new Copies(1));

            JRPrintServiceExporter exporter = new JRPrintServiceExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, print);
            exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE, services[selectedService]);
            exporter.setParameter(JRPrintServiceExporterParameter.PRINT_SERVICE_ATTRIBUTE_SET, services[selectedService].getAttributes());
            exporter.setParameter(JRPrintServiceExporterParameter.PRINT_REQUEST_ATTRIBUTE_SET, printRequestAttributeSet);
            // Only the print dialog is shown, not the page setup dialog.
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
    }

    private void comboLectoresItemStateChanged(ItemEvent evt)
    {
        obtenerCamposYFiltrar();
    }

    private void comboAdministradoresItemStateChanged(ItemEvent evt)
    {
        obtenerCamposYFiltrar();
    }
    // Variables declaration - do not modify
    private JComboBox comboAdministradores;
    private JComboBox comboEventos;
    private JComboBox comboLectores;
    private JButton jButton1;
    private JButton jButton2;
    private JButton jButton3;
    private JButton jButton4;
    private JFormattedTextField jFormattedTextField1;
    private JLabel jLabel10;
    private JLabel jLabel11;
    private JLabel jLabel6;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JScrollPane jScrollPane1;
    private JXDatePicker jXDatePicker1;
    private JLabel objetoTexto;
    private JTable tablaAuditoria;
    // End of variables declaration                   

    //Cargar los combos que filtran los eventos:
    private void cargarCombos() {
        cargarComboTipoaccionadministrador();
        cargarComboLectores();
        cargarComboAdministradores();
    }

    /**
     * Appends a sentinel with id -1, named "-", after the real action types, and selects it, so
     * "no filter" is the default. With 3 types the combo holds 4 items and index 3 is selected.
     * The service list is copied first, so the sentinel does not change it.
     */
    private void cargarComboTipoaccionadministrador() {
        List<Tipoaccionadministrador> r = srvTAccAdm.findTipoaccionadministradorEntities();
        ArrayList<Tipoaccionadministrador> aux = new ArrayList<Tipoaccionadministrador>(r);
        Tipoaccionadministrador vacio = new Tipoaccionadministrador(-1);
        vacio.setNombre("-");
        aux.add(vacio);
        comboEventos.setModel(new
                DefaultComboBoxModel(aux.toArray()));
        comboEventos.setSelectedIndex(comboEventos.getItemCount() - 1);
    }

    /**
     * Same sentinel pattern for readers. An empty result still gives a combo holding only "-",
     * selected at index 0.
     */
    private void cargarComboLectores() {
        List<Lector> r = srvLect.findLectorEntities();
        ArrayList<Lector> aux = null;
        if (!r.isEmpty()) {
            aux = new ArrayList<Lector>(r);
        } else {
            aux = new ArrayList<Lector>();
        }
        Lector vacio = new Lector(-1);
        vacio.setNombre("-");
        aux.add(vacio);
        comboLectores.setModel(new
                DefaultComboBoxModel(aux.toArray()));
        comboLectores.setSelectedIndex(comboLectores.getItemCount() - 1);
    }

    /**
     * Same sentinel pattern for administrators, with id -1 meaning no administrator filter.
     */
    private void cargarComboAdministradores() {
        List<Administrador> r = srvAdm.findAdministradorEntities();
        ArrayList<Administrador> aux = null;
        if (!r.isEmpty()) {
            aux = new ArrayList<Administrador>(r);
        } else {
            aux = new ArrayList<Administrador>();
        }
        Administrador vacio = new Administrador(-1);
        vacio.setNombre("-");
        aux.add(vacio);
        comboAdministradores.setModel(new
                DefaultComboBoxModel(aux.toArray()));
        comboAdministradores.setSelectedIndex(comboAdministradores.getItemCount() - 1);
    }

    private void cargarEventosAuditoria() {
        obtenerCamposYFiltrar();
    }

    /**
     * Removes row 0 once per row counted at the start. The local def is the same model object as
     * the field.
     */
    private void vaciarTableModel() {
        DefaultTableModel def = (DefaultTableModel) tablaAuditoria.getModel();
        int tam = tablaAuditoria.getRowCount();
        for (int i = 0; i < tam; i++) {
            def.removeRow(0);
        }
    }

    /**
     * Reads the four filters, turns each id -1 sentinel into null, and passes date, type, reader
     * and administrator to filtrarAccionAdmin. It rebuilds the table from the result and clears
     * the observations label. A null result only empties the table. A ClassCastException, raised
     * while a combo still holds its initial String, aborts silently.
     */
    private void obtenerCamposYFiltrar() {
        try {
            objetoTexto.setText("");
            Tipoaccionadministrador tac = (Tipoaccionadministrador) comboEventos.getSelectedItem();
            Lector read = (Lector) comboLectores.getSelectedItem();
            Administrador adm2 = (Administrador) comboAdministradores.getSelectedItem();
            if (read != null && read.getIdLector().intValue() == -1) {
                read = null;
            }
            // Unlike the reader, the type and administrator selections are not null-checked before
            // reading their ids.
            if (tac.getIdTipoAccionAdministrador().intValue() == -1) {
                tac = null;
            }
            if (adm2.getIdAdministrador().intValue() == -1) {
                adm2 = null;
            }
            Date fecha = obtenerTimestamp();
            List resultado = srvAccAdm.filtrarAccionAdmin(fecha, tac, read, adm2);
            if (resultado != null) {
                vaciarTableModel();
                Iterator it = resultado.iterator();
                // The date and time columns are both formatted from the same getFecha value. For a
                // record at 14:30, column 0 gets the day as dd/MM/yyyy and column 1 gets "14:30".
                SimpleDateFormat sd1 = new SimpleDateFormat("dd/MM/yyyy");
                SimpleDateFormat sd2 = new SimpleDateFormat("HH:mm");
                while (it.hasNext()) {
                    Accionesadministrador inci = (Accionesadministrador) it.next();
                    ArrayList v = new ArrayList();
                    v.add(sd1.format(inci.getFecha()));
                    v.add(sd2.format(inci.getFecha()));
                    v.add(inci.getIdTipoAccionAdministrador().getNombre());
                    // The reader name is looked up by id for each row. If findLector gives null,
                    // getNombre throws, and the catch writes "-" instead.
                    if (inci.getIdLector() != null) {
                        Lector lect = srvLect.findLector(inci.getIdLector());
                        try {
                            v.add(lect.getNombre());
                        } catch (Exception e) {
                            v.add("-");
                        }
                    } else {
                        v.add("-");
                    }
                    // A login that throws is shown as "-". The observations at index 5 end up in
                    // the hidden column.
                    try {
                        v.add(inci.getLogin());
                    } catch (Exception e) {
                        v.add("-");
                    }
                    v.add(inci.getObservaciones());
                    def.addRow(v.toArray());
                }
            } else {
                vaciarTableModel();
            }
        } catch (ClassCastException ex) {
        }
    }

    /**
     * Builds the date filter. It returns null when no date is picked, or if any unexpected
     * exception occurs. Otherwise it takes the picked day and sets the clock from the time field:
     * characters 0–1 are the hour and 3–4 the minute. For "14:30", the result is 14:30:01.000 on
     * that day.
     */
    private Date obtenerTimestamp() {
        Date res = jXDatePicker1.getDate();
        if (res != null) {
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTime(res);
                try {
                    String hor = jFormattedTextField1.getText(0, 2);
                    String min = jFormattedTextField1.getText(3, 2);
                    cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hor));
                    cal.set(Calendar.MINUTE, Integer.parseInt(min));
                    cal.set(Calendar.SECOND, 1);
                    cal.set(Calendar.MILLISECOND, 0);
                } catch (Exception e) {
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                }
                return cal.getTime();
            } catch (Exception e) {
                return null;
            }
        }
        return res;
    }

    /**
     * Maps the selected view row to a model row. Without a row sorter, JTable returns the index
     * unchanged, so "no selection" stays -1.
     */
    private int getSelectedRow() {
        int row = tablaAuditoria.getSelectedRow();
        int filaFin = tablaAuditoria.convertRowIndexToModel(row);
        return filaFin;
    }

    /**
     * Writes the localized header line, then one line per table row: the six model columns joined
     * by commas. Commas inside the observations become ";" so they cannot add fields. A null
     * observation skips the replace and is appended as the word null.
     */
    private void exportarListadoCSV(String name, boolean open) throws IOException {
        String coma = ",";
        File f = new File(name);
        BufferedWriter bf = new BufferedWriter(new FileWriter(f));
        String cad = NbBundle.getMessage(IncidenciasPanel.class, "AccionesAdminPanel.cvsHeader");
        bf.write(cad, 0, cad.length());
        bf.newLine();
        int tam = tablaAuditoria.getRowCount();
        for (int i = 0; i < tam; i++) {
            String fecha = (String) def.getValueAt(i, 0);
            String hora = (String) def.getValueAt(i, 1);
            String evento = (String) def.getValueAt(i, 2);
            String lector = (String) def.getValueAt(i, 3);
            String administrador = (String) def.getValueAt(i, 4);
            String texto = (String) def.getValueAt(i, 5);
            try {
                texto = texto.replaceAll(",", ";");
            } catch (Exception e) {
            }
            StringBuilder sb = new StringBuilder();
            sb.append(fecha).append(coma).append(hora).append(coma).append(evento).append(coma)
                    .append(lector).append(coma).append(administrador).append(coma).append(texto);
            String linea = sb.toString();
            bf.write(linea, 0, linea.length());
            bf.newLine();
        }
        bf.close();
        // Only the plain CSV export opens the file; the report handlers pass false and use the
        // file as an intermediate.
        if (open) {
            Desktop.getDesktop().open(f);
        }
    }

    /**
     * Writes the same layout as exportarListadoCSV and is the one the report handlers call. Its
     * header line is read back and discarded by getDataSourceHeaders, so the column count and
     * order here must match the names set there.
     */
    private void exportarListadoCSVHeaders(String name, boolean open) throws IOException {
        String coma = ",";
        File f = new File(name);
        BufferedWriter bf = new BufferedWriter(new FileWriter(f));
        String cad = NbBundle.getMessage(IncidenciasPanel.class, "AccionesAdminPanel.cvsHeader");
        bf.write(cad, 0, cad.length());
        bf.newLine();
        int tam = tablaAuditoria.getRowCount();
        for (int i = 0; i < tam; i++) {
            String fecha = (String) def.getValueAt(i, 0);
            String hora = (String) def.getValueAt(i, 1);
            String evento = (String) def.getValueAt(i, 2);
            String lector = (String) def.getValueAt(i, 3);
            String administrador = (String) def.getValueAt(i, 4);
            String texto = (String) def.getValueAt(i, 5);
            try {
                texto = texto.replaceAll(",", ";");
            } catch (Exception e) {
            }
            StringBuilder sb = new StringBuilder();
            sb.append(fecha).append(coma).append(hora).append(coma).append(evento).append(coma)
                    .append(lector).append(coma).append(administrador).append(coma).append(texto);
            String linea = sb.toString();
            bf.write(linea, 0, linea.length());
            bf.newLine();
        }
        bf.close();
        if (open) {
            Desktop.getDesktop().open(f);
        }
    }

    /**
     * Data source over the temporary CSV. The record delimiter is what BufferedWriter.newLine
     * writes, the platform line separator. Columns get fixed names, so the localized header text is irrelevant, but the report
     * templates must declare fields with these names.
     */
    private static JRCsvDataSource getDataSourceHeaders(String name) throws JRException {
        // Positional names for the six CSV columns, in the same order as the writer emits them.
        String[] columnNames = {"Fecha", "Hora", "Acción", "Lector", "Administrador",
            "Observaciones"};
        JRCsvDataSource ds = new JRCsvDataSource(JRLoader.getLocationInputStream(name));
        ds.setRecordDelimiter(System.lineSeparator());
        ds.setColumnNames(columnNames);
        // Consumes the header record, so filling starts at the first data row.
        ds.next();
        return ds;
    }

    /**
     * Recarga el panel al cambiar de proyecto
     */
    public void cambioDeProyecto() {
        srvAccAdm = CentralLookup.getDefault().lookup(AccionesadministradorService.class);
        srvAdm = CentralLookup.getDefault().lookup(AdministradorService.class);
        srvTAccAdm = CentralLookup.getDefault().lookup(TipoaccionadministradorService.class);
        srvLect = CentralLookup.getDefault().lookup(LectorService.class);
        cargarCombos();
        cargarEventosAuditoria();
    }
}
