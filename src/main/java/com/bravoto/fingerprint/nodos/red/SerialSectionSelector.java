/*
 * Shows a dialog where the user picks one FrmxDriver from a given collection and reads the choice
 * back afterwards. The constructor builds the widgets through initComponents, then swaps the combo
 * box model for one that reads the collection directly and stores the selection in the
 * seleccionado field. The button only hides the dialog, so a caller of a modal dialog gets control
 * back from setVisible(true) at that point and can then read the chosen driver through
 * getSeleccionado.
 */
package com.bravoto.fingerprint.nodos.red;

import com.bravoto.core.FrmxDriver;

import java.awt.Frame;
import java.util.Collection;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.event.ListDataListener;

/**
 * Diálogo para seleccionar el conector de una sección serie
 */
public class SerialSectionSelector extends javax.swing.JDialog {

    private JLabel jLabel1;
    private JComboBox jComboBox1;
    private JButton jButton1;
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    /**
     * Backing data for the combo box; items appear in this collection's iteration order.
     */
    private Collection<FrmxDriver> conectores = null;    
    /**
     * Shared by the combo box model and getSeleccionado; stays null until the user selects an
     * item.
     */
    private FrmxDriver seleccionado = null;

    /** Crea el diálogo con los conectores disponibles */
    public SerialSectionSelector(Frame parent, boolean modal, Collection<FrmxDriver> conectores) {
        super(parent,modal);
        this.conectores = conectores;
        initComponents();
        jLabel1.setText(     this.bundle.getString("SerialSectionSelector.jLabel1.text"));
        jButton1.setText(     this.bundle.getString("SerialSectionSelector.jButton1.text"));

        // Replaces the model that initComponents installs, so this must run after initComponents
        // or the driver list would be lost.
        jComboBox1.setModel( new javax.swing.ComboBoxModel()
        {
           
            // The cast means only FrmxDriver items can be selected; any other object throws
            // ClassCastException here.
            public void setSelectedItem(Object anItem) {

                seleccionado =(FrmxDriver) anItem;                
                
            }
            public Object getSelectedItem() {
                
                return seleccionado;
            }

            public int getSize() {
                return conectores.size();
            }

            public Object getElementAt(int index) {

                // Copies the collection to an array on every call and takes the element at index,
                // so index 0 is the first element the collection's iterator yields.
                return (FrmxDriver)conectores.toArray()[index];

            }

            // Listeners are never registered, so the combo box is not told when the collection
            // changes after construction.
            public void addListDataListener(ListDataListener l) {

            }

            public void removeListDataListener(ListDataListener l) {

            }
        });
        

    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        jComboBox1 = new javax.swing.JComboBox<>();
        jLabel1 = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();

        // Closing through the window frame disposes the dialog without clearing seleccionado, so
        // the last selected driver is still returned afterwards.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setLocationByPlatform(true);
        setType(java.awt.Window.Type.POPUP);

        jComboBox1.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        jLabel1.setText(this.bundle.getString("SerialSectionSelector.jLabel1.text"));

        jButton1.setText(this.bundle.getString("SerialSectionSelector.jButton1.text"));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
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
                    .addComponent(jComboBox1, javax.swing.GroupLayout.PREFERRED_SIZE, 170, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(147, Short.MAX_VALUE))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(246, Short.MAX_VALUE)
                .addComponent(jButton1)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addGap(18, 18, 18)
                .addComponent(jComboBox1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap(36, Short.MAX_VALUE))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap(65, Short.MAX_VALUE)
                .addComponent(jButton1)
                .addContainerGap())
        );

        pack();
    }

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {

        // Hides rather than disposes, so the dialog and its selection stay available to
        // getSeleccionado.
        this.setVisible(false);
        
    }

    /**
     * Null when the user selected nothing before the dialog was hidden or closed.
     */
    public FrmxDriver getSeleccionado() {
        return seleccionado;
    }

}
