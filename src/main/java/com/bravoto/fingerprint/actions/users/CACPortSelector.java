/*
 * Dialog that lets the user pick one of two labels read from the actions Bundle, each mapped in
 * the static hmCacPorts table to a port string. The constructor fills the label list and the
 * shared map, builds the layout, then replaces the placeholder combo model with one backed by the
 * label list and the seleccionado field, and selects the first label. The button only hides the
 * dialog; callers then read getSeleccionado and can look the label up in hmCacPorts.
 */
package com.bravoto.fingerprint.actions.users;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.event.ListDataListener;

public class CACPortSelector extends javax.swing.JDialog {
    
    /**
     * Labels in insertion order: index 0 is the antes_v1_8 text and index 1 is the despues_v1_8
     * text.
     */
    private Collection<String> puertos = null;
    /**
     * Current combo choice; the constructor replaces the empty start value with the first label.
     */
    private String seleccionado = "";
    /**
     * Static and shared by every instance. Each construction puts the same two keys again, so the
     * map keeps two entries rather than growing, unless both labels are equal.
     */
    public static HashMap hmCacPorts = new HashMap();
    /**
     * Creates new form CACPortSelector
     */
    public CACPortSelector(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        puertos = new ArrayList<String>();
        // Must run before the model is installed, because the model reads puertos and
        // setSelectedIndex(0) needs at least one element.
        setPorts();
        initComponents();
        // The custom model keeps the selection in seleccionado, and its listener methods are
        // empty, so the combo is not told about later changes to puertos.
        jComboBox1.setModel(new javax.swing.ComboBoxModel() {
            
            public void setSelectedItem(Object anItem) {
                seleccionado = (String)anItem;
            }
            
            public Object getSelectedItem() {
                return seleccionado;
            }
            
            public int getSize() {
                return puertos.size();
            }
            
            public Object getElementAt(int index) {
                // Copies the list to an array on each call; valid indexes run from 0 to size minus
                // 1.
                return (String) puertos.toArray()[index];
            }
            
            public void addListDataListener(ListDataListener l) {
            }
            
            public void removeListDataListener(ListDataListener l) {
            }
        });
        // Goes through the model's setSelectedItem, so seleccionado starts as the antes_v1_8
        // label.
        jComboBox1.setSelectedIndex(0);
    }
    
    private void setPorts() {
        String antes_v1_8 = ResourceBundle.getBundle("com/bravoto/fingerprint/actions/users/Bundle").getString("antes_v1_8");
        String despues_1_8 = ResourceBundle.getBundle("com/bravoto/fingerprint/actions/users/Bundle").getString("despues_v1_8");
        // Example: choosing the antes_v1_8 label maps to "3306", and choosing the despues_v1_8
        // label maps to "3307".
        hmCacPorts.put(antes_v1_8, "3306");
        hmCacPorts.put(despues_1_8, "3307");
        puertos.add(antes_v1_8);
        puertos.add(despues_1_8);
    }
    
    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {

        jComboBox1 = new javax.swing.JComboBox();
        jLabel1 = new javax.swing.JLabel();
        jButton1 = new javax.swing.JButton();

        // Closing from the frame disposes the dialog, while the button only hides it; seleccionado
        // keeps its last value in both cases.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setLocationByPlatform(true);
        setType(java.awt.Window.Type.POPUP);

        // Placeholder items, replaced by the list-backed model right after initComponents returns.
        jComboBox1.setModel(new javax.swing.DefaultComboBoxModel(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));

        jLabel1.setText(ResourceBundle.getBundle("com/bravoto/fingerprint/actions/users/Bundle").getString("CACPortSelector.jLabel1.text"));

        jButton1.setText(ResourceBundle.getBundle("com/bravoto/fingerprint/actions/users/Bundle").getString("Aceptar"));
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
        // Hiding a modal dialog returns control to the code that called setVisible(true).
        setVisible(false);
    }

    /**
     * @return the seleccionado
     */
    public Object getSeleccionado() {
        // Returns the chosen label string, not the port; look it up in hmCacPorts to get the port.
        return seleccionado;
    }

    private javax.swing.JButton jButton1;
    private javax.swing.JComboBox jComboBox1;
    private javax.swing.JLabel jLabel1;
}
