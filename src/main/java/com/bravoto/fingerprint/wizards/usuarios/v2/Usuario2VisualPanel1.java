/*
 * Gathers the user's personal data and reader ID for the first wizard step and calls
 * Usuario2WizardPanel1.fireChangeEvent on each relevant edit. Those edits are typing in the name
 * or ID field, a date choice and a role click. Role boxes are kept exclusive by their click
 * listeners, while the public setters only tick boxes. Every role change ends in
 * actualizaEditables, which works out from editando, the current roles and the reader version
 * whether the boxes are enabled and whether the ID can be typed. The version comes from the
 * FingerReaderProject in CentralLookup and sets the role ID base and whether the security box is
 * visible.
 */
package com.bravoto.fingerprint.wizards.usuarios.v2;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.utils.swing.validation.JTextFieldLimit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdesktop.swingx.JXDatePicker;

/**
 * First step of the user wizard: name, surname, reader ID, phone, memo, expiry date and the
 * special role of the user. A role is given by a fixed reader ID (version 2: 4501 master 1, 4502
 * master 2, 4503 trade, 4504 unlock, 4505 security; version 1: 1001 to 1004, no security), so
 * choosing a role puts its ID in the ID field and clearing it puts back the ordinary ID. Only
 * version 1 lets the ID be typed, because only version 1 checks it against the stored users.
 * When editando is set, the ID and the role cannot be changed.
 */
public final class Usuario2VisualPanel1 extends JPanel implements DocumentListener {

    /**
     * Identificador of the user being edited; -1 for a new user, so the ID check looks at the
     * reader ID alone.
     */
    public int GlobalIDentifier = -1;

    /**
     * Wizard step that receives fireChangeEvent after each edit, so it can check the data again.
     */
    private final Usuario2WizardPanel1 panel;
    /**
     * Fixed at construction; while true, the role boxes stay disabled and the ID field is
     * read-only.
     */
    private final boolean editando;
    /**
     * Looked up once, so it must already be in CentralLookup; initComponents and the constructor
     * both call getVersion on it.
     */
    private final FingerReaderProject proj;
    /**
     * A field initializer, so the bundle exists before the constructor body runs initComponents,
     * which reads every label from it.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    /**
     * Reader ID given by setIdEnLector, put back when a role is cleared.
     */
    private int idNormal = 0;

    public Usuario2VisualPanel1(Usuario2WizardPanel1 pane, boolean editando) {
        this.panel = pane;
        this.editando = editando;
        proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        // Must run before the listener lines below, because the text fields are null until it
        // creates them.
        initComponents();
        if (proj.getVersion() == 1) {
            // The box still gets its listener for base + 5 in initComponents; it is only hidden.
            checkBoxSecurity.setVisible(false);
        }
        // Only the name and ID documents are watched, so typing a surname, phone or memo does not
        // notify the wizard step.
        nombreTxt.getDocument().addDocumentListener(this);
        idEnLectorTxt.getDocument().addDocumentListener(this);
        // Sets the starting state: no role is selected yet, so the ID is editable only in version
        // 1 when not editing.
        actualizaEditables();
    }

    @Override
    public String getName() {
        return bundle.getString("DATOS_DEL_USUARIO");
    }

    private void initComponents() {

        labelNombre = new JLabel();
        nombreTxt = new JTextField();
        labelApellidos = new JLabel();
        apellidosTxt = new JTextField();
        labelIdEnLector = new JLabel();
        idEnLectorTxt = new JTextField();
        labelTelefono = new JLabel();
        telefonoTxt = new JTextField();
        labelValidoHasta = new JLabel();
        validoHastaPicker = new JXDatePicker();
        labelMemo = new JLabel();
        scrollMemo = new JScrollPane();
        memoTxt = new JTextArea();
        labelRol = new JLabel();
        checkBoxMaster1 = new JCheckBox();
        checkBoxMaster2 = new JCheckBox();
        checkBoxTrade = new JCheckBox();
        checkBoxUnlock = new JCheckBox();
        checkBoxSecurity = new JCheckBox();

        // Lengths of the SNAME, APELLIDOS, STEL and SMEMO columns.
        nombreTxt.setDocument(new JTextFieldLimit(50));
        apellidosTxt.setDocument(new JTextFieldLimit(150));
        telefonoTxt.setDocument(new JTextFieldLimit(50));
        memoTxt.setDocument(new JTextFieldLimit(250));
        // Four visible rows, with word wrapping so a long memo grows downward inside the scroll
        // pane.
        memoTxt.setRows(4);
        memoTxt.setLineWrap(true);
        memoTxt.setWrapStyleWord(true);
        scrollMemo.setViewportView(memoTxt);

        org.openide.awt.Mnemonics.setLocalizedText(labelNombre, bundle.getString("Usuario2VisualPanel1.labelNombre.text")); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(labelApellidos, bundle.getString("Usuario2VisualPanel1.labelApellidos.text")); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(labelIdEnLector, bundle.getString("Usuario2VisualPanel1.labelIdEnLector.text")); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(labelTelefono, bundle.getString("Usuario2VisualPanel1.labelTelefono.text")); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(labelValidoHasta, bundle.getString("Usuario2VisualPanel1.labelValidoHasta.text")); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(labelMemo, bundle.getString("Usuario2VisualPanel1.labelMemo.text")); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(labelRol, bundle.getString("Usuario2VisualPanel1.labelRol.text")); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(checkBoxMaster1, bundle.getString("Usuario2VisualPanel1.checkBoxMaster1.text")); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(checkBoxMaster2, bundle.getString("Usuario2VisualPanel1.checkBoxMaster2.text")); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(checkBoxTrade, bundle.getString("Usuario2VisualPanel1.checkBoxTrade.text")); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(checkBoxUnlock, bundle.getString("Usuario2VisualPanel1.checkBoxUnlock.text")); // NOI18N
        org.openide.awt.Mnemonics.setLocalizedText(checkBoxSecurity, bundle.getString("Usuario2VisualPanel1.checkBoxSecurity.text")); // NOI18N

        labelNombre.setLabelFor(nombreTxt);
        labelApellidos.setLabelFor(apellidosTxt);
        labelIdEnLector.setLabelFor(idEnLectorTxt);
        labelTelefono.setLabelFor(telefonoTxt);
        labelValidoHasta.setLabelFor(validoHastaPicker);
        labelMemo.setLabelFor(memoTxt);

        // The role ID of each box: 4501 to 4505 in version 2, 1001 to 1004 in version 1.
        final int base = proj.getVersion() == 2 ? 4500 : 1000;
        addRolListener(checkBoxMaster1, base + 1);
        addRolListener(checkBoxMaster2, base + 2);
        addRolListener(checkBoxTrade, base + 3);
        addRolListener(checkBoxUnlock, base + 4);
        addRolListener(checkBoxSecurity, base + 5);

        validoHastaPicker.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The picker fires an action when a date is committed, so the wizard step can
                // check the data again.
                panel.fireChangeEvent();
            }
        });

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(
            layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(labelNombre)
                    .addComponent(labelApellidos)
                    .addComponent(labelIdEnLector)
                    .addComponent(labelTelefono)
                    .addComponent(labelValidoHasta)
                    .addComponent(labelMemo)
                    .addComponent(labelRol))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(nombreTxt, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .addComponent(apellidosTxt, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .addComponent(idEnLectorTxt, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                    .addComponent(telefonoTxt, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .addComponent(validoHastaPicker, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(scrollMemo, GroupLayout.DEFAULT_SIZE, 280, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(checkBoxMaster1)
                        .addComponent(checkBoxMaster2)
                        .addComponent(checkBoxTrade)
                        .addComponent(checkBoxUnlock)
                        .addComponent(checkBoxSecurity)))
        );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelNombre)
                    .addComponent(nombreTxt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelApellidos)
                    .addComponent(apellidosTxt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelIdEnLector)
                    .addComponent(idEnLectorTxt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelTelefono)
                    .addComponent(telefonoTxt, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                    .addComponent(labelValidoHasta)
                    .addComponent(validoHastaPicker, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(labelMemo)
                    .addComponent(scrollMemo, GroupLayout.DEFAULT_SIZE, 70, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(labelRol)
                    .addComponent(checkBoxMaster1)
                    .addComponent(checkBoxMaster2)
                    .addComponent(checkBoxTrade)
                    .addComponent(checkBoxUnlock)
                    .addComponent(checkBoxSecurity))
        );
    }

    /**
     * Roles exclude each other: choosing one clears the others and puts its ID in the ID field;
     * clearing it puts back the ordinary ID. Only user clicks get here, not the setters.
     */
    private void addRolListener(final JCheckBox rol, final int idRol) {
        // setSelected on the other boxes fires no action event, so only this listener runs and
        // only this box's ID is written.
        rol.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (rol.isSelected()) {
                    for (JCheckBox otro : roles()) {
                        if (otro != rol) {
                            otro.setSelected(false);
                        }
                    }
                    // Example: Master1 is on and the ID shows 4501; clicking Trade clears Master1
                    // and shows 4503.
                    idEnLectorTxt.setText(String.valueOf(idRol));
                } else {
                    // Shows idNormal, which is 0 if setIdEnLector has not yet been given an
                    // ordinary ID.
                    idEnLectorTxt.setText(String.valueOf(idNormal));
                }
                // While any role is selected the ID field is read-only, so editability is worked
                // out again after every click.
                actualizaEditables();
                // The setText above already notifies through the document listener; this call also
                // covers the click itself.
                panel.fireChangeEvent();
            }
        });
    }

    private JCheckBox[] roles() {
        // A new array on each call, in the same left-to-right order as the boxes in the layout.
        return new JCheckBox[]{checkBoxMaster1, checkBoxMaster2, checkBoxTrade, checkBoxUnlock, checkBoxSecurity};
    }

    private void actualizaEditables() {
        boolean conRol = false;
        for (JCheckBox rol : roles()) {
            // Enabled state depends only on editando, never on which role is selected.
            rol.setEnabled(!editando);
            conRol = conRol || rol.isSelected();
        }
        // Version 2 never allows typing; version 1 allows it only for a new entry with no role
        // selected.
        idEnLectorTxt.setEditable(!editando && !conRol && proj.getVersion() == 1);
    }

    /**
     * Empties every field for a new user.
     */
    public void reset() {
        GlobalIDentifier = -1;
        nombreTxt.setText("");
        apellidosTxt.setText("");
        // An empty ID makes getIdEnLector return 0; idNormal is not cleared, so unticking a role
        // later shows the previous ordinary ID.
        idEnLectorTxt.setText("");
        telefonoTxt.setText("");
        memoTxt.setText("");
        // A null date leaves the picker blank.
        validoHastaPicker.setDate(null);
        for (JCheckBox rol : roles()) {
            // No action events fire here, so the role listeners do not run and the ID field stays
            // empty.
            rol.setSelected(false);
        }
        actualizaEditables();
    }

    public String getNombreUsuario() {
        return nombreTxt.getText();
    }

    public void SetNombreUsuario(String nombre) {
        nombreTxt.setText(nombre);
    }

    /**
     * A name made only of blanks is not valid.
     */
    public boolean getNombreUsuarioIsValid() {
        // Trimmed first, so "   " counts as empty.
        return !nombreTxt.getText().trim().isEmpty();
    }

    public String getApellidosUsuario() {
        return apellidosTxt.getText();
    }

    public void SetApellidosUsuario(String apellidos) {
        apellidosTxt.setText(apellidos);
    }

    public void setId(Integer id) {
        // A null id is treated the same as a new user.
        GlobalIDentifier = (id == null) ? -1 : id.intValue();
    }

    /**
     * The typed ID, or 0 (never valid) when the text is not a number.
     */
    public int getIdEnLector() {
        try {
            // Trimming lets " 12 " parse as 12; empty text, letters or a value outside the int
            // range throw and give 0.
            return Integer.parseInt(idEnLectorTxt.getText().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A role ID (above 4500 in version 2, above 1000 in version 1) is shown but not kept as the
     * ordinary ID.
     */
    public void setIdEnLector(Integer id) {
        // A null id is shown as "0" and becomes the ordinary ID.
        int valor = (id == null) ? 0 : id.intValue();
        // The limit itself counts as ordinary. In version 2, 4500 and 37 are kept in idNormal, but
        // 4503 is only shown; in version 1 the limit is 1000.
        if (valor <= (proj.getVersion() == 2 ? 4500 : 1000)) {
            idNormal = valor;
        }
        // setText fires the document listener, so the wizard step is notified.
        idEnLectorTxt.setText(String.valueOf(valor));
    }

    public String getTelefono() {
        return telefonoTxt.getText();
    }

    public void setTelefono(String telefono) {
        telefonoTxt.setText(telefono);
    }

    public String getMemo() {
        return memoTxt.getText();
    }

    public void setMemo(String memo) {
        memoTxt.setText(memo);
    }

    public Date getValidoHasta() {
        // Null when no date has been chosen.
        return validoHastaPicker.getDate();
    }

    public void setValidoHasta(Date fecha) {
        validoHastaPicker.setDate(fecha);
    }

    public Boolean getTrades() {
        return Boolean.valueOf(checkBoxTrade.isSelected());
    }

    public void setTrades(Boolean trade) {
        setRol(checkBoxTrade, trade);
    }

    public Boolean getUnlock() {
        return Boolean.valueOf(checkBoxUnlock.isSelected());
    }

    public void setUnlock(Boolean unlock) {
        setRol(checkBoxUnlock, unlock);
    }

    public Boolean getSecurity() {
        return Boolean.valueOf(checkBoxSecurity.isSelected());
    }

    public void setSecurity(Boolean security) {
        setRol(checkBoxSecurity, security);
    }

    public void setMaster1(Boolean master1) {
        setRol(checkBoxMaster1, master1);
    }

    public void setMaster2(Boolean master2) {
        setRol(checkBoxMaster2, master2);
    }

    /**
     * Only the box is set; the ID field is left as it is. Null counts as false.
     */
    private void setRol(JCheckBox rol, Boolean valor) {
        // Unlike a click, this does not clear the other boxes.
        rol.setSelected(Boolean.TRUE.equals(valor));
        // Worked out again so that a role ticked by a setter makes the ID field read-only.
        actualizaEditables();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        // setText on a watched field also arrives here, as a remove followed by an insert.
        panel.fireChangeEvent();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        panel.fireChangeEvent();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        panel.fireChangeEvent();
    }

    /**
     * All created in initComponents; they stay null until the constructor has run it.
     */
    private JTextField apellidosTxt;
    private JCheckBox checkBoxMaster1;
    private JCheckBox checkBoxMaster2;
    private JCheckBox checkBoxSecurity;
    private JCheckBox checkBoxTrade;
    private JCheckBox checkBoxUnlock;
    private JTextField idEnLectorTxt;
    private JLabel labelApellidos;
    private JLabel labelIdEnLector;
    private JLabel labelMemo;
    private JLabel labelNombre;
    private JLabel labelRol;
    private JLabel labelTelefono;
    private JLabel labelValidoHasta;
    private JTextArea memoTxt;
    private JTextField nombreTxt;
    private JScrollPane scrollMemo;
    private JTextField telefonoTxt;
    private JXDatePicker validoHastaPicker;
}
