/*
 * Builds a two-field form filled from the given Usuario and edits that same object in place when
 * accepted. The caller's instance therefore holds the new name as soon as Aceptar is pressed. The
 * save, the administrator log entry and the window reloads all go through CentralLookup and the
 * top components' getDefault, in that order.
 */
package com.bravoto.fingerprint.nodos.usuarios;

import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;
import com.bravoto.utils.swing.validation.JTextFieldLimit;

import java.util.ResourceBundle;

import org.apache.log4j.Logger;

/**
 * Modal dialog that changes a user's name and surname. Accepting saves the user, logs the change
 * as a user modification (action 5) and reloads the user, network and incidence windows. A blank
 * name is not accepted. Cancelling or closing the window changes nothing.
 */
public class RenameUserPanel extends javax.swing.JDialog {

    private final Logger logger = Logger.getLogger(this.getClass().getName());
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    /**
     * The caller's instance, which the accept handler changes directly rather than through a copy.
     */
    private final Usuario usuario;

    public RenameUserPanel(java.awt.Frame parent, Usuario usr) {
        // Passing true makes the dialog modal, so showing it blocks the caller until dispose.
        super(parent, true);
        usuario = usr;
        initComponents();
        // The fields are filled after initComponents has installed the length-limited documents.
        // Text set before setDocument would be lost with the old document.
        nombreTxt.setText(usr.getSname());
        apellidosTxt.setText(usr.getApellidos());
        setLocationRelativeTo(parent);
    }

    private void initComponents() {

        jLabelNombre = new javax.swing.JLabel();
        nombreTxt = new javax.swing.JTextField();
        jLabelApellidos = new javax.swing.JLabel();
        apellidosTxt = new javax.swing.JTextField();
        jButtonAceptar = new javax.swing.JButton();
        jButtonCancelar = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(bundle.getString("renombrarUsuario1")); // NOI18N

        // Lengths of the SNAME and APELLIDOS columns.
        nombreTxt.setDocument(new JTextFieldLimit(50));
        apellidosTxt.setDocument(new JTextFieldLimit(150));

        jLabelNombre.setText(bundle.getString("RenameUserPanel.jLabelNombre.text")); // NOI18N
        jLabelApellidos.setText(bundle.getString("RenameUserPanel.jLabelApellidos.text")); // NOI18N

        jButtonAceptar.setText(bundle.getString("RenameUserPanel.jButtonAceptar.text")); // NOI18N
        jButtonAceptar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonAceptarActionPerformed(evt);
            }
        });

        jButtonCancelar.setText(bundle.getString("RenameUserPanel.jButtonCancelar.text")); // NOI18N
        jButtonCancelar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dispose();
            }
        });

        // Pressing Enter in either field triggers Aceptar.
        getRootPane().setDefaultButton(jButtonAceptar);

        // Labels sit in one column and the fields stretch in the next, starting at 260 pixels
        // wide, with the buttons right-aligned below.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabelNombre)
                    .addComponent(jLabelApellidos))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(nombreTxt, javax.swing.GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)
                    .addComponent(apellidosTxt, javax.swing.GroupLayout.DEFAULT_SIZE, 260, Short.MAX_VALUE)))
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addComponent(jButtonAceptar)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jButtonCancelar))
        );
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(jLabelNombre)
                .addComponent(nombreTxt, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(jLabelApellidos)
                .addComponent(apellidosTxt, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
            .addGap(18, 18, 18)
            .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(jButtonAceptar)
                .addComponent(jButtonCancelar))
        );

        pack();
    }

    private void jButtonAceptarActionPerformed(java.awt.event.ActionEvent evt) {
        // Trimmed before the check, so a name of only spaces counts as blank and the dialog stays
        // open with nothing changed.
        String nombre = nombreTxt.getText().trim();
        if (nombre.isEmpty()) {
            return;
        }
        // The object is changed before the save. If edit throws, the caller's Usuario keeps the
        // new name in memory while the stored row does not.
        usuario.setSname(nombre);
        usuario.setApellidos(apellidosTxt.getText().trim());
        try {
            UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            srvUsr.edit(usuario);
            // The log entry uses the administrator registered in CentralLookup. The snapshot is
            // requested after the new name is set.
            Administrador adm = CentralLookup.getDefault().lookup(Administrador.class);
            CentralLookup.getDefault().lookup(AccionesadministradorService.class)
                    .generarAccionAdmin(adm, usuario.getSnapShot(), Tipoaccionadministrador.ACCION_EDITA_USR, null);
        } catch (Exception ex) {
            // A failure in either the save or the log entry is only logged; the dialog still
            // closes and the windows still reload.
            logger.error("[RenameUserPanel]:: Error obtenido:", ex);
        }
        // Disposed before the reloads, so the windows refresh once the dialog is gone.
        dispose();

        // All four windows, each reached through getDefault, reload whether or not the save
        // succeeded.
        UsuariosTopComponent.getDefault().cargarUsuarios();
        UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
        RedLectoresTopComponent.getDefault().refreshSecciones();
        IncidenciasTopComponent.getDefault().cambioDeProyecto();
    }

    private javax.swing.JTextField apellidosTxt;
    private javax.swing.JButton jButtonAceptar;
    private javax.swing.JButton jButtonCancelar;
    private javax.swing.JLabel jLabelApellidos;
    private javax.swing.JLabel jLabelNombre;
    private javax.swing.JTextField nombreTxt;
}
