/*
 * Swing panel that summarises one user before the user is saved, and shows what the pending group
 * and reader changes will cause. The constructor looks up the project and the UsuarioService
 * through CentralLookup, builds the form, and shows or hides controls based on the hide flag and
 * the project version. Callers fill the panel through the setters and the two rellenar methods.
 * They must call setUsuario before actualizaMensajeConsecuencias, which asks the service for
 * change descriptions and renders them as HTML. The two cambiosIncluyen methods read the map
 * stored by that call, so they only work after it has run. Callers read the two checkbox choices
 * back through getcreatenextuser and getdirectinsertion.
 */
package com.bravoto.fingerprint.wizards.usuarios.v2;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.utils.enums.OperacionUsuario;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle;
import javax.swing.table.DefaultTableModel;

public final class Usuario2VisualPanel4 extends JPanel {

    /**
     * Project looked up once when the panel is built; its getVersion result decides whether the
     * proximity row is visible.
     */
    private final FingerReaderProject proj;
    /**
     * Source of every localized label, column header and message fragment used by the panel.
     */
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    private UsuarioService srvUsr = null;
    private Usuario usuario = null;
    /**
     * Map from each OperacionUsuario to a raw Map that readers cast to Map<String,String>, keyed
     * by element name with optional consequence text as value; null until
     * obtenerConsecuenciasCambios runs.
     */
    private Map<OperacionUsuario, Map> consecuenciasCambios;

    /**
     * initComponents must run before the checkboxes are touched. With hide true, both checkboxes
     * are hidden but keep fixed values: continue-inserting off and insert-HW on, so
     * getcreatenextuser returns false and getdirectinsertion returns true.
     */
    public Usuario2VisualPanel4(boolean hide) {
        proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        initComponents();

        srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);

        if (hide) {
            jCheckBoxSeguirInsertando.setSelected(false);
            jCheckBoxSeguirInsertando.setVisible(false);
            jCheckBoxInsertarHW.setSelected(true);
            jCheckBoxInsertarHW.setVisible(false);
        } else {

            jCheckBoxSeguirInsertando.setSelected(false);
            jCheckBoxSeguirInsertando.setVisible(true);
            jCheckBoxInsertarHW.setSelected(true);
            jCheckBoxInsertarHW.setVisible(true);
        }

        // Version 1 hides the proximity label and value, leaving an empty row in the five-row
        // grid; any other version shows them.
        if (this.proj.getVersion() == 1) {
            labelProx.setVisible(false);
            proximidadTxt.setVisible(false);
        } else {
            labelProx.setVisible(true);
            proximidadTxt.setVisible(true);
        }
    }

    /**
     * Overrides Component.getName to return the localized RESUMEN string, fetched from the bundle
     * again on each call, so any name set through setName is ignored.
     */
    @Override
    public String getName() {
        return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("RESUMEN");
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        jPanel1 = new JPanel();
        jLabel6 = new JLabel();
        idTxt = new JLabel();
        jLabel8 = new JLabel();
        idGlobalTxt = new JLabel();
        jLabel5 = new JLabel();
        jLabel2 = new JLabel();
        hasBfinger1 = new JRadioButton();
        hasBfinger2 = new JRadioButton();
        labelProx = new JLabel();
        proximidadTxt = new JLabel();
        jCheckBoxInsertarHW = new JCheckBox();
        jCheckBoxSeguirInsertando = new JCheckBox();
        jScrollPane2 = new JScrollPane();
        tablaGrupos = new JTable();
        jLabel3 = new JLabel();
        jPanel2 = new JPanel();
        jScrollPane3 = new JScrollPane();
        jTextPane1 = new JTextPane();
        jLabel4 = new JLabel();
        jLabel7 = new JLabel();
        jScrollPane1 = new JScrollPane();
        tablaLectores = new JTable();

        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, bundle.getString("Usuario2VisualPanel4.jLabel1.text")); // NOI18N

        // Five rows of label/value pairs. The ten components added below fill it exactly: id,
        // global id, name (jLabel5 with jLabel2), the two radio buttons, and proximity.
        jPanel1.setLayout(new GridLayout(5, 2));

        org.openide.awt.Mnemonics.setLocalizedText(jLabel6, bundle.getString("Usuario2VisualPanel4.jLabel6.text")); // NOI18N
        jPanel1.add(jLabel6);

        org.openide.awt.Mnemonics.setLocalizedText(idTxt, bundle.getString("Usuario2VisualPanel4.idTxt.text")); // NOI18N
        jPanel1.add(idTxt);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel8, bundle.getString("Usuario2VisualPanel4.jLabel8.text")); // NOI18N
        jPanel1.add(jLabel8);

        org.openide.awt.Mnemonics.setLocalizedText(idGlobalTxt, bundle.getString("Usuario2VisualPanel4.idGlobalTxt.text")); // NOI18N
        jPanel1.add(idGlobalTxt);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel5, bundle.getString("Usuario2VisualPanel4.jLabel5.text")); // NOI18N
        jPanel1.add(jLabel5);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, bundle.getString("Usuario2VisualPanel4.jLabel2.text")); // NOI18N
        jPanel1.add(jLabel2);

        org.openide.awt.Mnemonics.setLocalizedText(hasBfinger1, bundle.getString("Usuario2VisualPanel4.hasBfinger1.text")); // NOI18N
        // Both radio buttons are disabled and belong to no ButtonGroup here, so they only display
        // the state set by setSetHasBfinger1 and setSetHasBfinger2, and both can be selected at
        // once.
        hasBfinger1.setEnabled(false);
        hasBfinger1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                hasBfinger1ActionPerformed(evt);
            }
        });
        jPanel1.add(hasBfinger1);

        org.openide.awt.Mnemonics.setLocalizedText(hasBfinger2, bundle.getString("Usuario2VisualPanel4.hasBfinger2.text")); // NOI18N
        hasBfinger2.setEnabled(false);
        jPanel1.add(hasBfinger2);

        org.openide.awt.Mnemonics.setLocalizedText(labelProx, bundle.getString("Usuario2VisualPanel4.labelProx.text")); // NOI18N
        jPanel1.add(labelProx);
        jPanel1.add(proximidadTxt);

        jCheckBoxInsertarHW.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(jCheckBoxInsertarHW, bundle.getString("Usuario2VisualPanel4.jCheckBoxInsertarHW.text")); // NOI18N

        org.openide.awt.Mnemonics.setLocalizedText(jCheckBoxSeguirInsertando, bundle.getString("Usuario2VisualPanel4.jCheckBoxSeguirInsertando.text")); // NOI18N

        // The groups table starts empty with two columns (group id and name, as filled by
        // rellenarTablaGrupos); the blank column names are replaced by localized headers right
        // after.
        tablaGrupos.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "", ""
            }
        ));
        tablaGrupos.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("Usuario2VisualPanel4.tablaGrupos.col0"));
        tablaGrupos.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("Usuario2VisualPanel4.tablaGrupos.col1"));
        jScrollPane2.setViewportView(tablaGrupos);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel3, bundle.getString("Usuario2VisualPanel4.jLabel3.text")); // NOI18N

        jPanel2.setPreferredSize(new Dimension(300, 136));

        // HTML content type lets the markup from obtenerMensajeConsecuencias render as formatted
        // lists; not editable and transparent so it reads as a message, not an input.
        jTextPane1.setContentType("text/html");
        jTextPane1.setEditable(false);
        jTextPane1.setOpaque(false);
        jScrollPane3.setViewportView(jTextPane1);

        org.openide.awt.Mnemonics.setLocalizedText(jLabel4, bundle.getString("asistenteModificacionUsuario.consecuenciasCambios")); // NOI18N

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jLabel4)
                .addContainerGap(491, Short.MAX_VALUE))
            .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 557, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(jLabel4)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane3, GroupLayout.DEFAULT_SIZE, 105, Short.MAX_VALUE)
                .addContainerGap())
        );

        org.openide.awt.Mnemonics.setLocalizedText(jLabel7, bundle.getString("Usuario2VisualPanel4.jLabel7.text")); // NOI18N

        // The readers table has three columns (id, name and the class value written by
        // rellenarTablaLectores); the anonymous model overrides cell editing per column.
        tablaLectores.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "", "", ""
            }
        ) {
            // Column 0 (reader id) is read-only; name and class can be edited in place.
            boolean[] canEdit = new boolean [] {
                false, true, true
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jScrollPane1.setViewportView(tablaLectores);
        tablaLectores.getColumnModel().getColumn(0).setResizable(false);
        tablaLectores.getColumnModel().getColumn(0).setHeaderValue(bundle.getString("Usuario2VisualPanel4.tabla.col0"));
        tablaLectores.getColumnModel().getColumn(1).setResizable(false);
        tablaLectores.getColumnModel().getColumn(1).setHeaderValue(bundle.getString("Usuario2VisualPanel4.tabla.col1"));
        tablaLectores.getColumnModel().getColumn(2).setResizable(false);
        tablaLectores.getColumnModel().getColumn(2).setHeaderValue(bundle.getString("Usuario2VisualPanel4.tabla.col2"));

        // Horizontally there is a 20 px margin on each side, with the 311 px info panel next to a
        // column holding the groups table, the readers label and the readers table. Vertically,
        // only the consequences panel grows to take extra height, and the checkboxes sit on one
        // baseline at the bottom.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(20, 20, 20)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addComponent(jPanel2, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 557, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addComponent(jCheckBoxSeguirInsertando)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(jCheckBoxInsertarHW, GroupLayout.PREFERRED_SIZE, 151, GroupLayout.PREFERRED_SIZE))
                    .addGroup(GroupLayout.Alignment.LEADING, layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel1)
                            .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 311, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel7, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE)
                            .addComponent(jLabel3)
                            .addComponent(jScrollPane1, 0, 0, Short.MAX_VALUE)
                            .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 240, Short.MAX_VALUE))))
                .addGap(20, 20, 20))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 95, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jLabel7)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jCheckBoxSeguirInsertando)
                    .addComponent(jCheckBoxInsertarHW))
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents

    private void hasBfinger1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_hasBfinger1ActionPerformed
    }//GEN-LAST:event_hasBfinger1ActionPerformed
    /**
     * Fills the value cell next to jLabel5 in the info grid.
     */
    void setNombre(String sNAME) {
        jLabel2.setText(sNAME);
    }
    
    /**
     * True when the continue-inserting checkbox is ticked; always false when the panel was built
     * with hide true, since that box is then cleared and hidden.
     */
    boolean getcreatenextuser() {
        return jCheckBoxSeguirInsertando.isSelected();
    }
    
    /**
     * True when the insert-HW checkbox is ticked; it starts ticked in both constructor branches.
     */
    boolean getdirectinsertion() {
        return jCheckBoxInsertarHW.isSelected();
    }
    
    public void setSetHasBfinger1(boolean val) {
        hasBfinger1.setSelected(val);
    }
    
    public void setSetHasBfinger2(boolean val) {
        hasBfinger2.setSelected(val);
    }
    
    /**
     * Refills the readers table with one row per Lector, in the iteration order of lista, which
     * must not be null. The third cell depends on the project version: version 1 shows getClase
     * unchanged. Any other version shows 1 when getClase is 0 and 3 otherwise, so a class of 5 is
     * shown as 3.
     */
    public void rellenarTablaLectores(Collection<Lector> lista) {
        Vector v;
        DefaultTableModel def = (DefaultTableModel) tablaLectores.getModel();
        for (int i = 0; i < def.getRowCount(); i++) {
            def.removeRow(i);
        }
        // Drops whatever rows remain after the loop, so the table ends up holding only the rows
        // added below.
        def.setNumRows(0);
        Iterator<Lector> it = lista.iterator();
        while (it.hasNext()) {
            Lector lector = it.next();
            v = new Vector();
            v.add(lector.getId());
            v.add(lector.getNombre());
            // The project is looked up again on every iteration rather than read from the proj
            // field, so each row uses whatever CentralLookup returns at that moment.
            FingerReaderProject proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
            if (proj.getVersion() == 1) {
                v.add(lector.getClase());
            } else {
                if (lector.getClase() == 0) {
                    v.add(1);
                } else {
                    v.add(3);
                }
            }

            def.addRow(v);
        }
    }

    /**
     * Same refill pattern as rellenarTablaLectores: the table is emptied, then one row of group id
     * and name is added per Grupo in list order.
     */
    public void rellenarTablaGrupos(List<Grupo> grupos) {
        DefaultTableModel tableModel = (DefaultTableModel) tablaGrupos.getModel();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            tableModel.removeRow(i);
        }
        // Guarantees the model is empty before the new rows are appended.
        tableModel.setNumRows(0);
        Vector fila = null;
        for (Grupo grupo : grupos) {
            fila = new Vector();
            fila.add(grupo.getIdGrupo());
            fila.add(grupo.getNombre());
            tableModel.addRow(fila);
        }
    }

    /**
     * Java string concatenation turns a null id into the text null, unlike setIdGlobal, which
     * substitutes a localized word.
     */
    public void setId(Integer sidentifier) {
        idTxt.setText(sidentifier + "");
    }
    
    /**
     * A null global id shows the localized Desconocido text; any other value is shown as its
     * decimal string.
     */
    public void setIdGlobal(Integer idGlob) {
        if (idGlob != null) {
            idGlobalTxt.setText(idGlob + "");
        } else {
            idGlobalTxt.setText(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("Desconocido"));
        }
    }
    

    /**
     * Sets the text even when version 1 has hidden the proximity row.
     */
    public void setCodigoProx(String codigoProximidad) {
        proximidadTxt.setText(codigoProximidad);
    }

    public Usuario getUsuario() {
        return usuario;
    }

    /**
     * The user stored here is what obtenerConsecuenciasCambios passes to the service, so it must
     * be set before actualizaMensajeConsecuencias.
     */
    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    /**
     * Builds the HTML for the consequences pane from consecuenciasCambios, which must hold
     * non-null maps for all four operations or the keySet calls fail. The output has up to two
     * sections: removals, then additions. Each section is a bold heading with a list holding a
     * groups item and a readers item, each with a nested list of element names. Both items appear
     * once a section is shown, even if one is empty. For example, one removed group G with
     * consequence text T and nothing else gives a groups item with "G. <i>label T</i>" and an
     * empty readers list.
     */
    private String obtenerMensajeConsecuencias() {
        String mensaje = null;
        String lectoresEtiqueta = bundle.getString("lectores_usuario") + ":";
        String gruposEtiqueta = bundle.getString("Grupos") + ":";
        String consecuenciasDesasociarElemEtiqueta = bundle.getString("asistenteModificacionUsuario.consecuenciasDesasociarElemento");
        String seHanDesasociadoElemEtiqueta = bundle.getString("asistenteModificacionUsuario.seHanDesasociadoElementos");
        String seHanAsociadoElemEtiqueta = bundle.getString("asistenteModificacionUsuario.seHanAsociadoElementos");

        boolean seHanDesasociadoElementos = false;
        boolean seHanAsociadoElementos = false;
        boolean seHanDesasociadoLectores = false;
        boolean seHanDesasociadoGrupos = false;
        boolean seHanAsociadoLectores = false;
        boolean seHanAsociadoGrupos = false;

        // Consecuencias de desasociaciones
        Map<String, String> consecuenciasDesasocGrupos = consecuenciasCambios.get(OperacionUsuario.GRUPO_DESASOCIAR);
        Map<String, String> consecuenciasDesasocLectores = consecuenciasCambios.get(OperacionUsuario.LECTOR_DESASOCIAR);

        // Consecuencias de asociaciones
        Map<String, String> consecuenciasAsocGrupos = consecuenciasCambios.get(OperacionUsuario.GRUPO_ASOCIAR);
        Map<String, String> consecuenciasAsocLectores = consecuenciasCambios.get(OperacionUsuario.LECTOR_ASOCIAR);

        // A kind of change counts as present when its map has at least one key; the values play no
        // part here.
        seHanDesasociadoGrupos = consecuenciasDesasocGrupos.keySet() != null && consecuenciasDesasocGrupos.keySet().size() > 0;
        seHanDesasociadoLectores = consecuenciasDesasocLectores.keySet() != null && consecuenciasDesasocLectores.keySet().size() > 0;
        seHanAsociadoGrupos = consecuenciasAsocGrupos.keySet() != null && consecuenciasAsocGrupos.keySet().size() > 0;
        seHanAsociadoLectores = consecuenciasAsocLectores.keySet() != null && consecuenciasAsocLectores.keySet().size() > 0;

        seHanDesasociadoElementos = seHanDesasociadoGrupos || seHanDesasociadoLectores;
        seHanAsociadoElementos = seHanAsociadoGrupos || seHanAsociadoLectores;

        String consecuenciasDesasociarElem = null;

        // Every fragment is appended in order, so the closing tags added later must match the
        // openings here.
        mensaje = "<html>";
        if (seHanDesasociadoElementos) {
            // Construir mensaje de desasociaciones
            mensaje = mensaje + "<b>";
            mensaje = mensaje + seHanDesasociadoElemEtiqueta;
            mensaje = mensaje + "</b>";
            mensaje = mensaje + "<ul>";

            mensaje = mensaje + "<li>";
            mensaje = mensaje + gruposEtiqueta;
            mensaje = mensaje + "<br>";
            mensaje = mensaje + "<ul>";
            // Each key is the name of a removed group. The localized label and consequence text
            // are added in italics only when the value is non-null and non-empty, so a group with
            // an empty value shows as its bare name.
            for (String objeto : consecuenciasDesasocGrupos.keySet()) {
                consecuenciasDesasociarElem = consecuenciasDesasocGrupos.get(objeto);
                mensaje = mensaje + "<li>";
                mensaje = mensaje + objeto;
                if (consecuenciasDesasociarElem != null && consecuenciasDesasociarElem.length() > 0) {
                    mensaje = mensaje + ". <i>" + consecuenciasDesasociarElemEtiqueta + " " + consecuenciasDesasociarElem + "</i>";
                }
                mensaje = mensaje + "</li>";
            }
            mensaje = mensaje + "</ul>";
            mensaje = mensaje + "</li>";

            mensaje = mensaje + "<li>";
            mensaje = mensaje + lectoresEtiqueta;
            mensaje = mensaje + "<br>";
            mensaje = mensaje + "<ul>";
            // Same rendering for removed readers: name, then italic consequence text only when
            // present.
            for (String objeto : consecuenciasDesasocLectores.keySet()) {
                consecuenciasDesasociarElem = consecuenciasDesasocLectores.get(objeto);
                mensaje = mensaje + "<li>";
                mensaje = mensaje + objeto;
                if (consecuenciasDesasociarElem != null && consecuenciasDesasociarElem.length() > 0) {
                    mensaje = mensaje + ". <i>" + consecuenciasDesasociarElemEtiqueta + " " + consecuenciasDesasociarElem + "</i>";
                }
                mensaje = mensaje + "</li>";
            }
            mensaje = mensaje + "</ul>";
            mensaje = mensaje + "</li>";

            mensaje = mensaje + "</ul>";
        }

        // Additions list names only; the values of the two association maps are never read.
        if (seHanAsociadoElementos) {
            // Construir mensaje de asociaciones
            mensaje = mensaje + "<b>";
            mensaje = mensaje + seHanAsociadoElemEtiqueta;
            mensaje = mensaje + "</b>";
            mensaje = mensaje + "<ul>";

            mensaje = mensaje + "<li>";
            mensaje = mensaje + gruposEtiqueta;
            mensaje = mensaje + "<br>";
            mensaje = mensaje + "<ul>";
            // Entries come out in the key order of the map returned by the service.
            for (String objeto : consecuenciasAsocGrupos.keySet()) {
                mensaje = mensaje + "<li>";
                mensaje = mensaje + objeto;
                mensaje = mensaje + "</li>";
            }
            mensaje = mensaje + "</ul>";
            mensaje = mensaje + "</li>";

            mensaje = mensaje + "<li>";
            mensaje = mensaje + lectoresEtiqueta;
            mensaje = mensaje + "<br>";
            mensaje = mensaje + "<ul>";
            for (String objeto : consecuenciasAsocLectores.keySet()) {
                mensaje = mensaje + "<li>";
                mensaje = mensaje + objeto;
                mensaje = mensaje + "</li>";
            }
            mensaje = mensaje + "</ul>";
            mensaje = mensaje + "</li>";

            mensaje = mensaje + "</ul>";
        }

        mensaje = mensaje + "</html>";
        // With no additions or removals, the bare "<html></html>" built so far is replaced by
        // EMPTY_HTML_DOCUMENT so the pane shows an empty body.
        if (!seHanDesasociadoElementos && !seHanAsociadoElementos) {
            mensaje = EMPTY_HTML_DOCUMENT;
        }

        return mensaje;
    }

    /**
     * Replaces the whole map with the service's descriptions for the current usuario; a null
     * usuario is passed through as is.
     */
    private void obtenerConsecuenciasCambios() {
        consecuenciasCambios = srvUsr.asistenteObtenerDescripcionesCambios(getUsuario());
    }

    /**
     * True when either removal map exists and has at least one entry. Unlike the message builder
     * it tolerates missing maps, but consecuenciasCambios itself must already be set.
     */
    public boolean cambiosIncluyenDesasociaciones() {
        boolean resultado = false;
        Map<String, String> consecuenciasDesasocGrupos = consecuenciasCambios.get(OperacionUsuario.GRUPO_DESASOCIAR);
        Map<String, String> consecuenciasDesasocLectores = consecuenciasCambios.get(OperacionUsuario.LECTOR_DESASOCIAR);
        resultado = (consecuenciasDesasocGrupos != null && consecuenciasDesasocGrupos.size() > 0)
                || (consecuenciasDesasocLectores != null && consecuenciasDesasocLectores.size() > 0);

        return resultado;
    }

    /**
     * True when at least one removed group or reader has non-empty consequence text. Each loop
     * stops at the first hit. For example, groups {A:"", B:"x"} gives true at B, while groups
     * {A:null} with no removed readers gives false. Both removal maps must be non-null.
     */
    public boolean cambiosIncluyenDesaConConsecuenciasIndirectas() {
        boolean resultado = false;

        boolean gruposDesasocTienenConsIndirectas = false;
        boolean lectoresDesasocTienenConsIndirectas = false;

        // Consecuencias de desasociaciones
        Map<String, String> consecuenciasDesasocGrupos = consecuenciasCambios.get(OperacionUsuario.GRUPO_DESASOCIAR);
        Map<String, String> consecuenciasDesasocLectores = consecuenciasCambios.get(OperacionUsuario.LECTOR_DESASOCIAR);

        String consecuencias = null;

        for (String grupoDesasoc : consecuenciasDesasocGrupos.keySet()) {
            consecuencias = consecuenciasDesasocGrupos.get(grupoDesasoc);
            if (consecuencias != null && consecuencias.length() > 0) {
                gruposDesasocTienenConsIndirectas = true;
                break;
            }
        }

        for (String lectorDesasoc : consecuenciasDesasocLectores.keySet()) {
            consecuencias = consecuenciasDesasocLectores.get(lectorDesasoc);
            if (consecuencias != null && consecuencias.length() > 0) {
                lectoresDesasocTienenConsIndirectas = true;
                break;
            }
        }

        resultado = gruposDesasocTienenConsIndirectas || lectoresDesasocTienenConsIndirectas;

        return resultado;
    }

    /**
     * Fetches the descriptions first and then renders them, so the pane and the two
     * cambiosIncluyen methods always reflect the same service result.
     */
    public void actualizaMensajeConsecuencias() {
        String mensajeConsecuencias = null;

        obtenerConsecuenciasCambios();
        mensajeConsecuencias = obtenerMensajeConsecuencias();

        jTextPane1.setText(mensajeConsecuencias);
    }
// Variables declaration//GEN-BEGIN:variables
    private JRadioButton hasBfinger1;
    private JRadioButton hasBfinger2;
    /**
     * Shows the global id or the localized unknown text chosen in setIdGlobal.
     */
    private JLabel idGlobalTxt;
    private JLabel idTxt;
    private JCheckBox jCheckBoxInsertarHW;
    private JCheckBox jCheckBoxSeguirInsertando;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JScrollPane jScrollPane3;
    /**
     * Displays the HTML produced by obtenerMensajeConsecuencias inside jPanel2.
     */
    private JTextPane jTextPane1;
    /**
     * This label and proximidadTxt are hidden together when the project version is 1.
     */
    private JLabel labelProx;
    private JLabel proximidadTxt;
    private JTable tablaGrupos;
    /**
     * Readers table whose model allows edits only in columns 1 and 2.
     */
    private JTable tablaLectores;
    // End of variables declaration//GEN-END:variables
    public static final String EMPTY_HTML_DOCUMENT = "<html><body></body></html>";
}
