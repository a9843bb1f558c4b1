/*
 * Builds a label, a combo and two buttons whose texts come from the resource bundle. The caller
 * then fills the combo with setProfileList and shows the dialog. The only state read back is
 * selectedProfile, which the two button handlers write. An accepted dialog is only hidden, so it
 * can be shown again.
 */
package com.bravoto.fingerprint.actions.users;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

import org.openide.util.NbBundle;

/**
 * Modal picker of the profile (CAC or Wincom) given to the users being added or exported, with
 * the texts under the bundle keys that start with the subclass's name. After setVisible returns,
 * getSelectedProfile gives the chosen profile, or null when the dialog was cancelled or closed.
 * Accepting only hides the dialog; cancelling or closing disposes it.
 */
public class SelectProfileDialog<P> extends javax.swing.JDialog {

    /**
     * Written only by the button handlers. It stays null until an accept, and a cancel resets it
     * to null.
     */
    private P selectedProfile = null;

    protected SelectProfileDialog(java.awt.Frame parent, boolean modal, String clave) {
        super(parent, modal);
        initComponents(clave);
    }

    private void initComponents(String clave) {

        jLabel1 = new javax.swing.JLabel();
        jComboBox1 = new javax.swing.JComboBox();
        jButtonAceptar = new javax.swing.JButton();
        jButtonCancelar = new javax.swing.JButton();

        // The window's close button disposes the dialog without touching selectedProfile, so it
        // keeps its last value, which is null on a dialog never accepted.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Keys are built from clave, so "SelectProfileCAC" gives "SelectProfileCAC.title". They
        // are looked up in the bundle of this class's package, not the subclass's.
        setTitle(NbBundle.getMessage(SelectProfileDialog.class, clave + ".title")); // NOI18N

        jLabel1.setText(NbBundle.getMessage(SelectProfileDialog.class, clave + ".jLabel1.text")); // NOI18N

        // The button texts use fixed keys, so every subclass shares them.
        jButtonAceptar.setText(NbBundle.getMessage(SelectProfileDialog.class, "Aceptar")); // NOI18N
        jButtonAceptar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // The cast is unchecked. It holds because the combo only contains items passed to
                // setProfileList. With an empty list nothing is selected, so the result is null.
                selectedProfile = (P) jComboBox1.getSelectedItem();
                // Hiding ends the caller's modal setVisible(true) call, and the caller then reads
                // getSelectedProfile. The dialog is not disposed here.
                setVisible(false);
            }
        });

        jButtonCancelar.setText(NbBundle.getMessage(SelectProfileDialog.class, "Cancelar")); // NOI18N
        jButtonCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Cleared so that a dialog accepted once and shown again reports the cancel.
                selectedProfile = null;
                dispose();
            }
        });

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jComboBox1, javax.swing.GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(jButtonAceptar)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jButtonCancelar)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jComboBox1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jButtonAceptar)
                    .addComponent(jButtonCancelar))
                .addContainerGap())
        );

        // Sizes the window to the layout, where the combo prefers 300 pixels of width and
        // stretches with the window.
        pack();
    }

    /**
     * Fills the combo with the profiles; the first one is preselected.
     */
    public void setProfileList(List<P> profiles) {
        // The model is built from an array copy, so later changes to the list don't reach the
        // combo. A null list throws.
        jComboBox1.setModel(new DefaultComboBoxModel(profiles.toArray()));
        // Packs again because the new items can change the combo's preferred size.
        pack();
    }

    public P getSelectedProfile() {
        return selectedProfile;
    }

    private javax.swing.JButton jButtonAceptar;
    private javax.swing.JButton jButtonCancelar;
    private javax.swing.JComboBox jComboBox1;
    private javax.swing.JLabel jLabel1;
}
