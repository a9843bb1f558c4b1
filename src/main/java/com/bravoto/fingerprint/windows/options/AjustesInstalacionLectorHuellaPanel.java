/*
 * Edits the installation settings for the Options window. load fills the controls from the
 * settings row in CentralLookup and the readers of LectorService, and every edit goes through
 * Escuchador to the controller. store writes the controls back into the same row, saves it,
 * republishes it in CentralLookup and writes two preferences. The row is kept in aji between load
 * and store, so store relies on load having run first.
 */
package com.bravoto.fingerprint.windows.options;

import com.bravoto.fingerprint.negocio.services.AjustesInstalacionService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.persistence.admin.Ajustesinstalacion;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.utils.swing.validation.JTextFieldLimit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.log4j.Logger;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

/**
 * Installation settings: the auxiliary enrolment reader (chosen among the readers of the main
 * project), one or two fingerprint templates per user, the CAC and Wincom addresses, the days
 * incidences are kept and whether readers are sent notifications. It edits the installation
 * settings row 1 from CentralLookup; store saves it through AjustesInstalacionService, puts it
 * back in CentralLookup and keeps cacdatabaseip and sendnotifications in this class's
 * NbPreferences node.
 */
public class AjustesInstalacionLectorHuellaPanel extends JPanel {

    /**
     * Used by store to log a failed save.
     */
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    private final AjustesInstalacionLectorHuellaOptionsPanelController controller;
    /**
     * The row being edited; null until load, and store writes into it.
     */
    private Ajustesinstalacion aji = null;
    /**
     * Holds Lector objects, which the list shows through LectorEnabledStateAwareRenderer and store
     * casts back.
     */
    private final DefaultListModel modeloLectores = new DefaultListModel();

    public AjustesInstalacionLectorHuellaPanel(AjustesInstalacionLectorHuellaOptionsPanelController controller) {
        this.controller = controller;
        initComponents();
        // One listener serves every control; it is attached after initComponents because the
        // controls do not exist before then.
        Escuchador escuchador = new Escuchador();
        listaLectores.addListSelectionListener(escuchador);
        radioUnaHuella.addActionListener(escuchador);
        radioDosHuellas.addActionListener(escuchador);
        // The listeners go on the documents set in initComponents; a listener attached to a
        // field's first document would hear nothing after setDocument replaced it.
        cacDatabaseIpTxt.getDocument().addDocumentListener(escuchador);
        cacServerIpTxt.getDocument().addDocumentListener(escuchador);
        wincomDatabaseIpTxt.getDocument().addDocumentListener(escuchador);
        wincomPathTxt.getDocument().addDocumentListener(escuchador);
        diasCaducidadSpinner.addChangeListener(escuchador);
        checkBoxNotificaciones.addActionListener(escuchador);
    }

    /**
     * Reads a label from the Bundle of this class's package.
     */
    private static String texto(String clave) {
        return NbBundle.getMessage(AjustesInstalacionLectorHuellaPanel.class, clave);
    }

    private void initComponents() {

        labelLectorAux = new JLabel(texto("AjustesInstalacionLectorHuellaPanel.labelLectorAux.text"));
        listaLectores = new JList(modeloLectores);
        scrollLectores = new JScrollPane(listaLectores);
        labelHuellas = new JLabel(texto("AjustesInstalacionLectorHuellaPanel.labelHuellas.text"));
        radioUnaHuella = new JRadioButton(texto("AjustesInstalacionLectorHuellaPanel.radioUnaHuella.text"));
        radioDosHuellas = new JRadioButton(texto("AjustesInstalacionLectorHuellaPanel.radioDosHuellas.text"));
        grupoHuellas = new ButtonGroup();
        labelCacDatabaseIp = new JLabel(texto("AjustesInstalacionLectorHuellaPanel.labelCacDatabaseIp.text"));
        cacDatabaseIpTxt = new JTextField();
        labelCacServerIp = new JLabel(texto("AjustesInstalacionLectorHuellaPanel.labelCacServerIp.text"));
        cacServerIpTxt = new JTextField();
        labelWincomDatabaseIp = new JLabel(texto("AjustesInstalacionLectorHuellaPanel.labelWincomDatabaseIp.text"));
        wincomDatabaseIpTxt = new JTextField();
        labelWincomPath = new JLabel(texto("AjustesInstalacionLectorHuellaPanel.labelWincomPath.text"));
        wincomPathTxt = new JTextField();
        labelDiasCaducidad = new JLabel(texto("AjustesInstalacionLectorHuellaPanel.labelDiasCaducidad.text"));
        // Days run from 0 to 9999 in steps of 1; the int arguments make the model hand out Integer
        // values, which store casts.
        diasCaducidadSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 9999, 1));
        checkBoxNotificaciones = new JCheckBox(texto("AjustesInstalacionLectorHuellaPanel.checkBoxNotificaciones.text"));

        // Single selection, so at most one auxiliary reader is chosen.
        listaLectores.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listaLectores.setCellRenderer(new LectorEnabledStateAwareRenderer());
        grupoHuellas.add(radioUnaHuella);
        grupoHuellas.add(radioDosHuellas);
        // Column lengths of the settings table.
        cacDatabaseIpTxt.setDocument(new JTextFieldLimit(45));
        cacServerIpTxt.setDocument(new JTextFieldLimit(45));
        wincomDatabaseIpTxt.setDocument(new JTextFieldLimit(45));
        wincomPathTxt.setDocument(new JTextFieldLimit(145));

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        // Labels stack in one column and the fields in a second column that grows with the panel;
        // the spinner stays 80 wide.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addComponent(labelLectorAux)
                .addComponent(scrollLectores, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE)
                .addGroup(layout.createSequentialGroup()
                    .addComponent(labelHuellas)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(radioUnaHuella)
                    .addComponent(radioDosHuellas))
                .addGroup(layout.createSequentialGroup()
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(labelCacDatabaseIp)
                        .addComponent(labelCacServerIp)
                        .addComponent(labelWincomDatabaseIp)
                        .addComponent(labelWincomPath)
                        .addComponent(labelDiasCaducidad))
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(cacDatabaseIpTxt, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                        .addComponent(cacServerIpTxt, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                        .addComponent(wincomDatabaseIpTxt, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                        .addComponent(wincomPathTxt, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                        .addComponent(diasCaducidadSpinner, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)))
                .addComponent(checkBoxNotificaciones)
        );
        // Each label sits on the baseline of its field, one row per setting, with the checkbox
        // last.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
                .addComponent(labelLectorAux)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(scrollLectores, GroupLayout.DEFAULT_SIZE, 120, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelHuellas)
                    .addComponent(radioUnaHuella)
                    .addComponent(radioDosHuellas))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCacDatabaseIp)
                    .addComponent(cacDatabaseIpTxt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelCacServerIp)
                    .addComponent(cacServerIpTxt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelWincomDatabaseIp)
                    .addComponent(wincomDatabaseIpTxt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelWincomPath)
                    .addComponent(wincomPathTxt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelDiasCaducidad)
                    .addComponent(diasCaducidadSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(checkBoxNotificaciones)
        );
    }

    /**
     * Fills the page from the settings row in CentralLookup (a new row 1 when there is none) and
     * from the readers of the main project; the auxiliary reader is the one with the stored ID
     * on the section with the stored connection string.
     */
    void load() {
        // A row found in CentralLookup is the same object that store later changes; a new row 1
        // exists only in memory until store saves it.
        aji = CentralLookup.getDefault().lookup(Ajustesinstalacion.class);
        if (aji == null) {
            aji = new Ajustesinstalacion(1);
        }

        // Cleared first so that a repeated load does not list the readers twice.
        modeloLectores.clear();
        LectorService srvLect = CentralLookup.getDefault().lookup(LectorService.class);
        // Without a LectorService the list stays empty, and the current auxiliary reader cannot be
        // shown.
        if (srvLect != null) {
            List<Lector> lectores = srvLect.findLectorEntities();
            for (Lector lector : lectores) {
                modeloLectores.addElement(lector);
                // Both the id and the section's port must match: with stored id 5 and "COM3",
                // reader 5 on "COM4" stays unselected. If several readers match, each call
                // replaces the selection, so the last one wins; true scrolls the list to it.
                if (lector.getId() != null && lector.getId().equals(aji.getIdLectorAux())
                        && lector.getIdSeccion() != null
                        && lector.getIdSeccion().getConectionString() != null
                        && lector.getIdSeccion().getConectionString().equals(aji.getConnectionString())) {
                    listaLectores.setSelectedValue(lector, true);
                }
            }
        }

        // Only an explicit true selects two templates; null or false selects one.
        if (Boolean.TRUE.equals(aji.getTemplate2Selected())) {
            radioDosHuellas.setSelected(true);
        } else {
            radioUnaHuella.setSelected(true);
        }
        cacDatabaseIpTxt.setText(aji.getCacdatabaseip());
        cacServerIpTxt.setText(aji.getCacserverip());
        wincomDatabaseIpTxt.setText(aji.getWincomdatabaseip());
        wincomPathTxt.setText(aji.getWincomPath());
        // Null days show as 0, the spinner's minimum.
        diasCaducidadSpinner.setValue(aji.getNumDiasCaducidadInc() == null ? 0 : aji.getNumDiasCaducidadInc());
        // sendnotifications defaults to true when it was never stored; cacdatabaseip, by contrast,
        // is filled from the row, not from the preferences.
        checkBoxNotificaciones.setSelected(
                NbPreferences.forModule(AjustesInstalacionLectorHuellaPanel.class).getBoolean("sendnotifications", true));
    }

    /**
     * Saves the row (created when the database has none), replaces it in CentralLookup and
     * keeps cacdatabaseip and sendnotifications in the preferences.
     */
    void store() {
        // With no reader selected, the row keeps its previous auxiliary reader and connection
        // string.
        Lector lectorAux = (Lector) listaLectores.getSelectedValue();
        if (lectorAux != null) {
            aji.setIdLectorAux(lectorAux.getId());
            // A reader without a section clears the stored connection string.
            aji.setConnectionString(lectorAux.getIdSeccion() == null ? null : lectorAux.getIdSeccion().getConectionString());
        }
        // Both flags are written; the radios share one ButtonGroup, so at most one of them is
        // true.
        aji.setTemplate1Selected(radioUnaHuella.isSelected());
        aji.setTemplate2Selected(radioDosHuellas.isSelected());
        aji.setCacdatabaseip(cacDatabaseIpTxt.getText());
        aji.setCacserverip(cacServerIpTxt.getText());
        aji.setWincomdatabaseip(wincomDatabaseIpTxt.getText());
        aji.setWincomPath(wincomPathTxt.getText());
        // setValue in load and the model both give Integer, so the cast holds.
        aji.setNumDiasCaducidadInc((Integer) diasCaducidadSpinner.getValue());

        AjustesInstalacionService srvAji = CentralLookup.getDefault().lookup(AjustesInstalacionService.class);
        try {
            // Create or edit is chosen by whether row 1 is in the database, not by where aji came
            // from: a row taken from CentralLookup but missing from the database is created.
            if (srvAji.findAjustesinstalacion(1) == null) {
                srvAji.create(aji);
            } else {
                srvAji.edit(aji);
            }
        } catch (Exception e) {
            // Any failure is only logged, including a missing AjustesInstalacionService, which
            // makes srvAji.findAjustesinstalacion throw NullPointerException. The steps below
            // still run, so the running application takes the new values even if they were not
            // saved.
            logger.error("[store]:: no se han podido guardar los ajustes de instalación: ", e);
        }

        // Removing before adding keeps a single settings row in the lookup; when aji is the object
        // load found there, it is taken out and put back.
        Ajustesinstalacion anterior = CentralLookup.getDefault().lookup(Ajustesinstalacion.class);
        if (anterior != null) {
            CentralLookup.getDefault().remove(anterior);
        }
        CentralLookup.getDefault().add(aji);

        // Stored in the preferences node of this class's module, in addition to the row.
        NbPreferences.forModule(AjustesInstalacionLectorHuellaPanel.class).put("cacdatabaseip", cacDatabaseIpTxt.getText());
        NbPreferences.forModule(AjustesInstalacionLectorHuellaPanel.class).putBoolean("sendnotifications", checkBoxNotificaciones.isSelected());
    }

    /**
     * No field is checked, so the Options window always accepts the page.
     */
    boolean valid() {
        return true;
    }

    /**
     * Tells the controller of every edit.
     */
    private class Escuchador implements ActionListener, ChangeListener, DocumentListener, ListSelectionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            controller.changed();
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            controller.changed();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            controller.changed();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            controller.changed();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            controller.changed();
        }

        @Override
        public void valueChanged(ListSelectionEvent e) {
            controller.changed();
        }
    }

    private JTextField cacDatabaseIpTxt;
    private JTextField cacServerIpTxt;
    private JCheckBox checkBoxNotificaciones;
    private JSpinner diasCaducidadSpinner;
    private ButtonGroup grupoHuellas;
    private JLabel labelCacDatabaseIp;
    private JLabel labelCacServerIp;
    private JLabel labelDiasCaducidad;
    private JLabel labelHuellas;
    private JLabel labelLectorAux;
    private JLabel labelWincomDatabaseIp;
    private JLabel labelWincomPath;
    /**
     * A raw JList over modeloLectores; values come back as Object and are cast to Lector in store.
     */
    private JList listaLectores;
    private JRadioButton radioDosHuellas;
    private JRadioButton radioUnaHuella;
    private JScrollPane scrollLectores;
    private JTextField wincomDatabaseIpTxt;
    private JTextField wincomPathTxt;
}
