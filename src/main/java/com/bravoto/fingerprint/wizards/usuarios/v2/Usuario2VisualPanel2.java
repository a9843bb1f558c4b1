/*
 * Runs one wizard step that captures a user's primary fingerprint, an optional secondary
 * fingerprint and one card code, which is either a proximity code or a keypad code. The capture
 * buttons start a LectorWorker, which reads a template from the reader named in the installation
 * settings. The primary finger is read twice, the two reads are compared and joined, and the
 * result is checked against every stored user; the secondary finger is read once. In project
 * version 2 the code can also arrive from reader incidences. Changes call panel.fireChangeEvent(),
 * and isReady() applies the Usuario2VisualPanel2Validator rules and stores its outcome in
 * errorMessage.
 */
package com.bravoto.fingerprint.wizards.usuarios.v2;

import com.bravoto.core.IncidenciaEvent;
import com.bravoto.core.IncidenciaListener;
import com.bravoto.data.UtilData;
import com.bravoto.finger.FingerReaderProject;
import com.bravoto.fingerprint.auxiliar.protocolo.ProtocolFactory;
import com.bravoto.fingerprint.auxiliar.protocolo.Protocolo;
import com.bravoto.fingerprint.auxiliar.protocolo.Protocolo2Impl;
import com.bravoto.fingerprint.negocio.services.AjustesInstalacionService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.admin.Ajustesinstalacion;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.suprema.jna.ComparadorHuellas;
import com.bravoto.fingerprint.wizards.usuarios.v2.Usuario2VisualPanel2Validator.ResultadoCodigoDuplicado;
import com.bravoto.netbeans.WizardMessage;
import com.bravoto.utils.MaxLengthDocumentFilter;
import com.bravoto.utils.enums.TipoUsuario;
import com.bravoto.utils.enums.TiposCodigo;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AbstractDocument;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;

/**
 * The panel is also a DocumentListener whose three callbacks only forward a change event to the
 * owning wizard panel. The primary and secondary capture state lives in shared fields that the
 * background worker, its done() callback and isReady() all read and write.
 */
public final class Usuario2VisualPanel2 extends JPanel implements DocumentListener {
    
    /**
     * Full proximity code length. A code typed one character shorter is padded to this length with
     * a trailing "0" when the field loses focus.
     */
    public static final int LONGITUD_CODIGO_PROXIMIDAD = 10;
    /**
     * A proximity code of 9 characters is accepted as a short form: focus loss appends "0" to it,
     * and the duplicate check also tests the padded value. For example, "123456789" is checked
     * both as is and as "1234567890".
     */
    public static final int LONGITUD_CODIGO_PROXIMIDAD_BRAVOTO = LONGITUD_CODIGO_PROXIMIDAD - 1;
    /**
     * Upper bound passed to the keypad length filter that is installed on codigoTxt while the
     * keypad option is selected.
     */
    public static final int MAX_LONG_CODIGO_TECLADO = 6;

    private final Usuario2WizardPanel2 panel;
    /**
     * Countdown timer for a capture. Every start cancels and replaces it. It stays null until the
     * first capture, which is why each cancel() call is wrapped in a try.
     */
    Timer temporizadorCuentaatras = null;
    /**
     * Captured templates. After a successful two-pass read, finger1_byte holds both reads joined
     * by UtilData.concat; finger2_byte holds a single read. Null means nothing has been captured.
     */
    byte[] finger1_byte, finger2_byte;
    private final FingerReaderProject proj;
    private Ajustesinstalacion aji;
    /**
     * True while a capture for the primary finger is in progress. While it is set, the tab-hidden
     * handler keeps the primary tab selected. After the first of the two reads it is not cleared
     * until the second read finishes.
     */
    public boolean modoLectura = false;
    public boolean modoLectura2 = false;
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * Two length filters built once in the constructor. setCodigoTxtDocumentFilter swaps between
     * them whenever the code type changes.
     */
    private MaxLengthDocumentFilter codigoProximidadDocFilter = null;
    private MaxLengthDocumentFilter codigoTecladoDocFilter = null;
    private UsuarioService srvUsr = null;
    private Usuario usr = null;
    /**
     * Copy of the edited user as loaded from the database by setUsuario. isReady passes it to the
     * fingerprint validation. It stays null for a user without an identifier.
     */
    private Usuario usuarioComoEstaEnBD = null;

   
    
    /**
     * initComponents must run first, because every later step touches its widgets. The text area
     * note from initComponents is replaced here by the bundle's "nota_prox_teclado" text. The two
     * fingerprint images start hidden until a template is set or read.
     */
    public Usuario2VisualPanel2(Usuario2WizardPanel2 pane) {
        initComponents();
        srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        codigoProximidadDocFilter = new MaxLengthDocumentFilter(Usuario2VisualPanel2.LONGITUD_CODIGO_PROXIMIDAD);
        codigoTecladoDocFilter = new MaxLengthDocumentFilter(Usuario2VisualPanel2.MAX_LONG_CODIGO_TECLADO);
        this.jTextArea1.setText(this.bundle.getString("nota_prox_teclado"));
        panel = pane;
        aji = CentralLookup.getDefault().lookup(Ajustesinstalacion.class);
        proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        imagen1.setVisible(false);
        imagen1.setEnabled(false);
        imagen2.setVisible(false);
        checkBoxTeclado.setVisible(true);
        comboTipoHuellaP1.setVisible(true);
        
        
        // Version 1 projects have no fingerprint type choice and no code tab, so both combos are
        // hidden and the code tab is removed.
        if (proj.getVersion() == 1) {
            comboTipoHuellaP1.setVisible(false);
            comboTipoHuellaS.setVisible(false);
            jTabbedPane1.remove(tecladoPanel);
        } else {
            // Version 2 registers a listener through a static method of Protocolo2Impl. The
            // listener treats the incidence source as a code string and uses it to fill the code
            // field.
            Protocolo2Impl.addMyEventListener(new IncidenciaListener() {
                @Override
                public void incidenciaGenerada(IncidenciaEvent ie) {
                    try {
                        String incidenceSource = null;
                        // Incidences change the field only while the code field is actually on
                        // screen. Otherwise the handler just fires the change event.
                        if (codigoTxt.isShowing() && codigoTxt.isVisible()) {
                            String codigoTxtBackUp = codigoTxt.getText();
                            incidenceSource = (String) ie.getSource();
                            // The source "badFinger" leaves the field text as it is, but the
                            // duplicate check below still runs on the current text.
                            if ( ! "badFinger".equals(incidenceSource)) {
                                codigoTxt.setText(incidenceSource);
                            }
                                
                            
                            ResultadoCodigoDuplicado resCodDupl = null;
                            // Checks the new text with padding enabled and writes the resulting
                            // message into errorMessage. A non-duplicate result clears that
                            // message.
                            resCodDupl = codigoEsDuplicado(true, true);
                            
                            if (resCodDupl.getDuplicado()) {
                                NotifyDescriptor nd = new NotifyDescriptor.Message(resCodDupl.getMensajeError());
                                DialogDisplayer.getDefault().notify(nd);
                                
                                // A duplicate code is shown in a dialog and the field goes back to
                                // its previous text. The method then returns without firing a
                                // change event.
                                codigoTxt.setText(codigoTxtBackUp);
                                return;
                            }
                        }

                        // Any exception thrown inside this handler is caught and discarded, and in
                        // that case this change event is not fired.
                        panel.fireChangeEvent();
                    } catch (Exception e) {
                    }
                }
            });
        }
        // The installation settings from the lookup are replaced by the record with id 1 from the
        // service. LectorWorker and isReady use this record later. If the record lacks a second
        // template, the secondary tab is removed; if no record is found, the tab stays.
        AjustesInstalacionService srvAji = CentralLookup.getDefault().lookup(AjustesInstalacionService.class);
        aji = srvAji.findAjustesinstalacion(1);
        if (aji != null && !aji.getTemplate2Selected()) {
            jTabbedPane1.remove(huellaSecundariaPanel);
        }
    }

    /**
     * Step title shown by the wizard, read from the bundle key LECTURA_DE_HUELLA.
     */
    @Override
    public String getName() {
        return java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("LECTURA_DE_HUELLA");
    }

    /**
     * Decides whether the step can be completed and leaves the reason in errorMessage. In version
     * 2 it checks code duplication, then the code format for the selected type, then the
     * special-user rule. For every version it then checks the fingerprints and the overall
     * combination of fingerprints and code.
     */
    boolean isReady() {
        
        boolean codigoTecladoCorrecto = false;
        boolean codigoProximidadCorrecto = false;
        boolean huellaOHuellasCorrectas = false;
        
        String codigoTeclado = codigoTxt.getText();
        // Version 1 sets no message of its own: the panel starts with none.
        setErrorMessage(new WizardMessage(WizardMessage.TYPE.ERROR, null));
        
        // In version 1 both code flags stay false, so the outcome rests on the fingerprint check
        // and on checkConfHuellasCodigos.
        if (proj.getVersion() == 2) {
            // This call replaces the message set just above. A duplicate leaves its error text;
            // otherwise the message text becomes null.
            ResultadoCodigoDuplicado resCodDupl = codigoEsDuplicado(true, true);

            if (resCodDupl.getDuplicado()) {
                return false;
            } 

                // Only one of the two radio buttons can be selected, because they share
                // buttonGroup1. So at most one of the code flags can become true. With neither
                // selected, both stay false.
                if (checkBoxProximidad.isSelected()) {
                    codigoProximidadCorrecto = Usuario2VisualPanel2Validator.codigoProximidadCorrecto(codigoTeclado);
                }
                
                if (checkBoxTeclado.isSelected()) {
                    codigoTecladoCorrecto = Usuario2VisualPanel2Validator.codigoTecladoCorrecto(codigoTeclado);
                }
               
                // For special user types the validator rejects a configuration that has both a
                // fingerprint and a code. In that case the bundle message is stored and the step
                // is not ready.
                if (!Usuario2VisualPanel2Validator.esConfigUsuarioEspecialValida(tipoUsuario, codigoTeclado, finger1_byte)) {
                    logger.info("si es usuarios especial, NO PUEDE tener huella y proximidad al mismo tiempo");
                    
                    setErrorMessage(new WizardMessage(WizardMessage.TYPE.ERROR, this.bundle.getString("usuarioDeEsteTipoSoloPuedeTenerHuellaOCodigo")));
                    return false;
                }

        }
        // The validator also receives the installation settings, the user type and the database
        // copy of the user, so its result can depend on whether a second template is enabled and
        // on what is already stored.
        huellaOHuellasCorrectas = Usuario2VisualPanel2Validator.sonHuellasCorrectas(this.aji, tipoUsuario, usuarioComoEstaEnBD, finger1_byte, finger2_byte);
        
        // Combines the results. The code text is passed so the validator can tell an empty code
        // from a wrong one.
        if (!Usuario2VisualPanel2Validator.checkConfHuellasCodigos(
                codigoTeclado, huellaOHuellasCorrectas, codigoTecladoCorrecto, codigoProximidadCorrecto,
                checkBoxProximidad.isSelected())) {
            return false;
        }
        
        return true;
    }

    /**
     * Valid when the code of the selected type is correct, or when the fingerprints are correct
     * and the code is either empty or correct. For example, correct fingerprints with an empty
     * field pass, while correct fingerprints with a badly formed code fail.
     */
    private boolean checkConfUnaHuella(String codigoTxt, boolean huellaOHuellasCorrectas, boolean codigoTecladoCorrecto, boolean codigoProximidadCorrecto) {
        boolean bValido = false;
        boolean codigoRelleno = false;
        
        if ((codigoTxt != null) && ! "".equals(codigoTxt)) {
            codigoRelleno = true;
        }
        
        // For proximity, a correct proximity code is enough by itself. The keypad branch applies
        // the same rule with the keypad flag.
        if (checkBoxProximidad.isSelected()) {
            bValido = (huellaOHuellasCorrectas && (! codigoRelleno || codigoProximidadCorrecto))
                    || codigoProximidadCorrecto;
        } else {
            bValido = (huellaOHuellasCorrectas && (! codigoRelleno || codigoTecladoCorrecto))
                    || codigoTecladoCorrecto;
        }       
        return bValido;
    }

    /**
     * Applies the same rule as checkConfUnaHuella: a correct code of the selected type, or correct
     * fingerprints together with an empty or correct code.
     */
    private boolean checkConfDosHuellas(String codigoTxt, boolean huellaOHuellasCorrectas, boolean codigoTecladoCorrecto, boolean codigoProximidadCorrecto) {
        boolean bValido = false;
        boolean codigoRelleno = false;
        
        if ((codigoTxt != null) && ! "".equals(codigoTxt)) {
            codigoRelleno = true;
        }
        
        if (checkBoxProximidad.isSelected()) {
            bValido = (huellaOHuellasCorrectas && (! codigoRelleno || codigoProximidadCorrecto))
                    || codigoProximidadCorrecto;
        } else {
            bValido = (huellaOHuellasCorrectas && (! codigoRelleno || codigoTecladoCorrecto))
                    || codigoTecladoCorrecto;
        }
        
        return bValido;
    }
    

    /**
     * Builds three tabs in this order: primary fingerprint at index 0, code at index 1 and
     * secondary fingerprint at index 2. The tab-hidden handlers select tabs by these indexes, and
     * the constructor and configurarParaTipoDeUsuario remove tabs from this set.
     */
    private void initComponents() {
        this.buttonGroup1 = new ButtonGroup();
        this.jTabbedPane1 = new JTabbedPane();
        this.hullaPrincipal1Panel = new JPanel();
        this.jLabel2 = new JLabel();
        this.jPanel8 = new JPanel();
        this.imagen1 = new JLabel();
        this.jPanel1 = new JPanel();
        this.botonLeeFP1 = new JButton();
        this.comboTipoHuellaP1 = new JComboBox<>();
        this.tecladoPanel = new JPanel();
        this.checkBoxProximidad = new JRadioButton();
        this.checkBoxTeclado = new JRadioButton();
        this.codigoTxt = new JTextField();
        this.jScrollPane1 = new JScrollPane();
        this.jTextArea1 = new JTextArea();
        this.huellaSecundariaPanel = new JPanel();
        this.jLabel5 = new JLabel();
        this.jPanel5 = new JPanel();
        this.imagen2 = new JLabel();
        this.jPanel2 = new JPanel();
        this.botonLeeFP2 = new JButton();
        this.comboTipoHuellaS = new JComboBox<>();
        this.jPanel6 = new JPanel();
        this.jLabelEstadoLecturaHuella = new JLabel();
        this.jProgressBar1 = new JProgressBar();
        this.jLabel6 = new JLabel();

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                Usuario2VisualPanel2.this.formComponentShown(evt);
            }
        });
        setLayout(new BorderLayout());

        // Every tab and the status row below the tabs are built in the same way, with labels and
        // button texts taken from the com/bravoto/finger/Bundle resource.
        this.jTabbedPane1.setPreferredSize(new Dimension(200, 400));

        this.hullaPrincipal1Panel.setMaximumSize(new Dimension(372, 264));
        this.hullaPrincipal1Panel.setPreferredSize(new Dimension(372, 264));
        this.hullaPrincipal1Panel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent evt) {
                Usuario2VisualPanel2.this.hullaPrincipal1PanelComponentHidden(evt);
            }
        });
        this.hullaPrincipal1Panel.setLayout(new BorderLayout());

        Mnemonics.setLocalizedText(this.jLabel2, this.bundle.getString("Usuario2VisualPanel2.jLabel2.text"));
        this.hullaPrincipal1Panel.add(this.jLabel2, BorderLayout.NORTH);

        this.jPanel8.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        this.jPanel8.setMaximumSize(new Dimension(183, 264));
        this.jPanel8.setPreferredSize(new Dimension(183, 264));

        this.imagen1.setFont(new Font("Tahoma", 1, 24));
        this.imagen1.setIcon(new ImageIcon(this.getClass().getResource("/com/bravoto/fingerprint/wizards/usuarios/images/3558118429_15ffceff4e.jpg")));
        this.imagen1.setVerticalAlignment(SwingConstants.BOTTOM);
        this.imagen1.setVerticalTextPosition(SwingConstants.BOTTOM);
        jPanel8.add(this.imagen1);

        this.hullaPrincipal1Panel.add(this.jPanel8, BorderLayout.CENTER);

        this.jPanel1.setLayout(new GridLayout(2, 1));

        Mnemonics.setLocalizedText(this.botonLeeFP1, this.bundle.getString("Usuario2VisualPanel2.botonLeeFP1.text"));
        this.botonLeeFP1.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Usuario2VisualPanel2.this.botonLeeFP1ActionPerformed(evt);
            }
        });
        this.jPanel1.add(this.botonLeeFP1);

        // Each combo gets its own new model with the same three labels. Index 0, 1 and 2
        // correspond to fingerprint types 1, 2 and 3 in setTipoHuella1 and getTipoHuella1Sel.
        this.comboTipoHuellaP1.setModel(getComboTipoHuellaModel());
        this.jPanel1.add(this.comboTipoHuellaP1);

        this.hullaPrincipal1Panel.add(this.jPanel1, BorderLayout.SOUTH);

        this.jTabbedPane1.addTab(this.bundle.getString("Usuario2VisualPanel2.TabConstraints.tabTitle1"), this.hullaPrincipal1Panel);

        // Both radio buttons join one ButtonGroup, so selecting one clears the other. Their item
        // listeners react only to the SELECTED event.
        this.buttonGroup1.add(this.checkBoxProximidad);
        Mnemonics.setLocalizedText(this.checkBoxProximidad, this.bundle.getString("Usuario2VisualPanel2.checkBoxProximidad.text"));
        this.checkBoxProximidad.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                Usuario2VisualPanel2.this.checkBoxProximidadItemStateChanged(evt);
            }
        });

        this.buttonGroup1.add(this.checkBoxTeclado);
        Mnemonics.setLocalizedText(this.checkBoxTeclado, this.bundle.getString("Usuario2VisualPanel2.checkBoxTeclado.text"));
        this.checkBoxTeclado.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
                Usuario2VisualPanel2.this.checkBoxTecladoItemStateChanged(evt);
            }
        });

        this.codigoTxt.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent evt) {
                Usuario2VisualPanel2.this.codigoTxtFocusLost(evt);
            }
        });
        this.codigoTxt.addKeyListener(new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent evt) {
                Usuario2VisualPanel2.this.codigoTxtKeyReleased(evt);
            }
        });

        this.jTextArea1.setBackground(new Color(240, 240, 240));
        this.jTextArea1.setColumns(20);
        this.jTextArea1.setEditable(false);
        this.jTextArea1.setFont(new Font("Tahoma", 0, 12));
        this.jTextArea1.setLineWrap(true);
        this.jTextArea1.setRows(5);
        // This text is a placeholder: the constructor overwrites it with the bundle's
        // nota_prox_teclado string.
        this.jTextArea1.setText("Aviso: para la lectura automatizada del c\u00f3digo de tarjeta es necesario que las incidencias se encuentren activadas. Verique que la longitud de teclado configurada en los lectores es la correcta.");
        this.jTextArea1.setWrapStyleWord(true);
        this.jScrollPane1.setViewportView(this.jTextArea1);

        GroupLayout tecladoPanelLayout = new GroupLayout(this.tecladoPanel);
        this.tecladoPanel.setLayout(tecladoPanelLayout);
        // In GroupLayout, -1 means DEFAULT_SIZE, -2 means PREFERRED_SIZE and 32767 means
        // Short.MAX_VALUE. This lets the note area stretch horizontally while the code field keeps
        // a preferred width of 91.
        tecladoPanelLayout.setHorizontalGroup(tecladoPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(tecladoPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(tecladoPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(this.jScrollPane1, -1, 536, 32767)
                    .addGroup(tecladoPanelLayout.createSequentialGroup()
                        .addGroup(tecladoPanelLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(this.checkBoxProximidad)
                            .addComponent(this.checkBoxTeclado))
                        .addGap(18, 18, 18)
                        .addComponent(this.codigoTxt, -2, 91, -2)))
                .addContainerGap())
        );
        tecladoPanelLayout.setVerticalGroup(tecladoPanelLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(tecladoPanelLayout.createSequentialGroup()
                .addGroup(tecladoPanelLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(tecladoPanelLayout.createSequentialGroup()
                        .addGap(23, 23, 23)
                        .addComponent(this.checkBoxProximidad)
                        .addPreferredGap(ComponentPlacement.UNRELATED)
                        .addComponent(this.checkBoxTeclado))
                    .addGroup(tecladoPanelLayout.createSequentialGroup()
                        .addGap(36, 36, 36)
                        .addComponent(this.codigoTxt, -2, -1, -2)))
                .addPreferredGap(ComponentPlacement.RELATED, 196, 32767)
                .addComponent(this.jScrollPane1, -2, 96, -2)
                .addContainerGap())
        );

        this.jTabbedPane1.addTab(this.bundle.getString("Usuario2VisualPanel2.TabConstraints.tabTitle2"), this.tecladoPanel);

        this.huellaSecundariaPanel.setName(""); // NOI18N
        this.huellaSecundariaPanel.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentHidden(ComponentEvent evt) {
                Usuario2VisualPanel2.this.huellaSecundariaPanelComponentHidden(evt);
            }
        });
        this.huellaSecundariaPanel.setLayout(new BorderLayout());

        Mnemonics.setLocalizedText(this.jLabel5, this.bundle.getString("Usuario2VisualPanel2.jLabel5.text")); // NOI18N
        this.huellaSecundariaPanel.add(this.jLabel5, BorderLayout.PAGE_START);

        this.jPanel5.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

        this.imagen2.setFont(new Font("Tahoma", 1, 24)); // NOI18N
        this.imagen2.setIcon(new ImageIcon(this.getClass().getResource("/com/bravoto/fingerprint/wizards/usuarios/images/3558118429_15ffceff4e.jpg")));
        this.imagen2.setVerticalAlignment(SwingConstants.BOTTOM);
        this.imagen2.setVerticalTextPosition(SwingConstants.BOTTOM);
        jPanel5.add(this.imagen2);

        this.huellaSecundariaPanel.add(this.jPanel5, BorderLayout.CENTER);

        this.jPanel2.setLayout(new GridLayout(2, 1));

        Mnemonics.setLocalizedText(this.botonLeeFP2, this.bundle.getString("Usuario2VisualPanel2.botonLeeFP2.text")); // NOI18N
        this.botonLeeFP2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Usuario2VisualPanel2.this.botonLeeFP2ActionPerformed(evt);
            }
        });
        this.jPanel2.add(this.botonLeeFP2);

        this.comboTipoHuellaS.setModel(getComboTipoHuellaModel());
        this.jPanel2.add(this.comboTipoHuellaS);

        this.huellaSecundariaPanel.add(this.jPanel2, BorderLayout.PAGE_END);

        // The secondary tab is always added here. The constructor or the user-type configuration
        // may remove it later.
        this.jTabbedPane1.addTab(this.bundle.getString("Usuario2VisualPanel2.TabConstraints.tabTitle3"), this.huellaSecundariaPanel);
        this.huellaSecundariaPanel.getAccessibleContext().setAccessibleName("");

        // The tabs sit at the top of the panel and the status row at the bottom. The status row
        // holds the capture state label, the progress bar and the countdown label.
        add(this.jTabbedPane1, BorderLayout.PAGE_START);

        this.jLabelEstadoLecturaHuella.setFont(new Font("Tahoma", 1, 11));
        this.jPanel6.add(this.jLabelEstadoLecturaHuella);
        this.jPanel6.add(this.jProgressBar1);
        this.jPanel6.add(this.jLabel6);

        add(this.jPanel6, BorderLayout.SOUTH);
    
}

    /**
     * Starts the two-pass capture of the primary finger. The old template is cleared and the
     * button disabled before the worker runs, so a second click cannot start a parallel read.
     */
    private void botonLeeFP1ActionPerformed(ActionEvent evt) {
        modoLectura = true;
        jLabelEstadoLecturaHuella.setVisible(true);
        jLabel6.setVisible(true);
        jProgressBar1.setVisible(true);
        jProgressBar1.setIndeterminate(true);
        initTimerCount();
        finger1_byte = null;
        botonLeeFP1.setEnabled(false);
        imagen1.setEnabled(false);
        this.jLabelEstadoLecturaHuella.setText(java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("PASE_EL_DEDO_POR_EL_LECTOR"));
        
        // Fired after finger1_byte is cleared, so the wizard sees the step without a primary
        // template while the reader is busy.
        panel.fireChangeEvent();
        // Worker (1, 1) means primary slot, first read. Its done() stores the read and chains a
        // worker (1, 2) for the confirming second read.
        LectorWorker l = new LectorWorker(1, 1);
        l.execute();

    }

    /**
     * Starts a single read for the secondary finger. The worker created here is the only source of
     * finger2_byte other than setFingerBlob2.
     */
    private void botonLeeFP2ActionPerformed(ActionEvent evt) {
        modoLectura2 = true;
        initTimerCount();
        jLabelEstadoLecturaHuella.setVisible(true);
        jLabel6.setVisible(true);
        jProgressBar1.setVisible(true);
        jProgressBar1.setIndeterminate(true);
        panel.fireChangeEvent();
        finger2_byte = null;
        botonLeeFP2.setEnabled(false);
        imagen2.setEnabled(false);
        
         this.jLabelEstadoLecturaHuella.setText(java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("PASE_EL_DEDO_POR_EL_LECTOR"));
        
        panel.fireChangeEvent();

        // Concat value 1 does not matter for slot 2: done() treats any secondary read the same
        // way.
        new LectorWorker(2, 1).execute();
    }

    /**
     * Each time the panel is shown, the settings are fetched again from the central lookup,
     * replacing the record loaded in the constructor.
     */
    private void formComponentShown(ComponentEvent evt) {
        aji = CentralLookup.getDefault().lookup(Ajustesinstalacion.class);

    }

    /**
     * If the user switches away from the primary tab during a capture, the selection is forced
     * back to index 0 until modoLectura is cleared.
     */
    private void hullaPrincipal1PanelComponentHidden(ComponentEvent evt) {
        if (modoLectura) {
            System.out.println("leyendo huella");
            this.jTabbedPane1.setSelectedIndex(0);
            return;
        }
    }

    /**
     * Keeps index 2 selected while a secondary capture runs, so the user cannot leave that tab
     * mid-read.
     */
    private void huellaSecundariaPanelComponentHidden(ComponentEvent evt) {
        if (modoLectura2) {
            System.out.println("leyendo huella");
            this.jTabbedPane1.setSelectedIndex(2);
            return;
        }
    }

    private void codigoTxtFocusLost(FocusEvent evt) {

        // Pads a 9-character proximity code to 10 characters by appending "0". For example,
        // "123456789" becomes "1234567890". Keypad codes and codes of any other length are left
        // unchanged.
        if (this.checkBoxProximidad.isSelected() && codigoTxt.getText().length() == Usuario2VisualPanel2.LONGITUD_CODIGO_PROXIMIDAD_BRAVOTO) {
            String newValue = this.codigoTxt.getText() + "0";
            codigoTxt.setText(newValue);
            panel.fireChangeEvent();
        }
    }

    /**
     * Each key release notifies the wizard, so isReady is evaluated again while the user types.
     */
    private void codigoTxtKeyReleased(KeyEvent evt) {
        panel.fireChangeEvent();
    }

    /**
     * Installs the proximity length filter only when this option becomes selected. The deselect
     * event that the group sends to the other button is ignored.
     */
    private void checkBoxProximidadItemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            setCodigoTxtDocumentFilter();
            panel.fireChangeEvent();
        }
    }

    private void checkBoxTecladoItemStateChanged(ItemEvent evt) {
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            setCodigoTxtDocumentFilter();
            panel.fireChangeEvent();
        }
    }

    /**
     * The three DocumentListener callbacks all just forward a change event to the wizard panel.
     */
    @Override
    public void insertUpdate(DocumentEvent e) {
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
     * Stores a template and shows the primary image. done() calls this with null when it rejects a
     * read, then hides the image itself.
     */
    void setFingerBlob1(byte[] bFINGER1) {
        
        finger1_byte = bFINGER1;
        imagen1.setVisible(true);
        imagen1.setEnabled(true);
        
        panel.fireChangeEvent();
    }
    
    /**
     * Clears the primary template and the status text without firing a change event. The caller
     * must notify the wizard if readiness should be checked again.
     */
    void clearFinger1() {
        
        imagen1.setEnabled(false);
        jLabelEstadoLecturaHuella.setText("");
        finger1_byte = null;
    }
    
    void clearFinger2() {
        
        imagen2.setEnabled(false);
        jLabelEstadoLecturaHuella.setText("");
        finger2_byte = null;
    }

    /**
     * Unlike setFingerBlob1, this shows the secondary image but does not enable it.
     */
    void setFingerBlob2(byte[] bFINGER2) {
        finger2_byte = bFINGER2;
        imagen2.setVisible(true);
        panel.fireChangeEvent();
    }
    /**
     * Seconds left in the capture countdown, shared by the timer task, resetTimerCount (8) and
     * endTimerCount (0).
     */
    private int cnt = 8;

    /**
     * Starts a countdown that ticks once per second on the Swing event thread. Starting from 8,
     * the label shows 8, 7, ... 0 over the first nine ticks. On the tenth tick cnt is -1 and the
     * timer cancels itself. A count already set to 0 is kept as 0 rather than restored to 8.
     */
    private void initTimerCount() {
        if (cnt != 0) {
            cnt = 8;
        }
        // The first call finds no timer, and the NullPointerException from the null field is
        // absorbed here.
        try {
            temporizadorCuentaatras.cancel();
        } catch (Exception e) {
        }
        // define what needs to be done - display the count
        Runnable doUpdateTimer = new Runnable() {
            @Override
            public void run() {
                // The label text is built from the bundle keys RESTAN_ and _SEG. around the
                // current count.
                if (cnt >= 0) {
                    jLabel6.setText(java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("RESTAN_") + " " + cnt + " " + java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("_SEG."));
                    cnt--;
                } else {

                    try {
                        temporizadorCuentaatras.cancel();
                    } catch (Exception e) {
                    }

                }
            }
        };
        // assign the handler to be called in swing thread form another thread
        TimerTask updateCursorTask = new TimerTask() {
            @Override
            public void run() {
                // Tell awt to execute our "doUpdateTimer" as soon as convenient
                EventQueue.invokeLater(doUpdateTimer);
            }
        };
        
        temporizadorCuentaatras = new Timer();
        
        // The first tick runs immediately, so the label shows the full count right away. The
        // TimerTask only posts work to the event queue, so the labels are changed on the Swing
        // thread.
        temporizadorCuentaatras.scheduleAtFixedRate(updateCursorTask, 0, 1000L);
    }

    /**
     * Proximity and keypad codes share one text field. This returns the text only when proximity
     * is selected, and "" otherwise. getCodigoTeclado does the same for the keypad.
     */
    public String getCodigoProximidad() {
        if (this.checkBoxProximidad.isSelected()) {
            return this.codigoTxt.getText();
        }
        return "";
    }

    public String getCodigoTeclado() {
        if (this.checkBoxTeclado.isSelected()) {
            return this.codigoTxt.getText();
        }
        return "";
    }

    /**
     * Types are 1-based while the combo is 0-based. Type 1 selects index 0 and type 3 selects
     * index 2. A null type leaves the current selection unchanged.
     */
    public void setTipoHuella1(Integer huella1Tipo) {
        if (huella1Tipo != null) {
            this.comboTipoHuellaP1.setSelectedIndex(huella1Tipo - 1);
        }
    }

    public void setTipoHuella2(Integer huella2Tipo) {
        if (huella2Tipo != null) {
            this.comboTipoHuellaS.setSelectedIndex(huella2Tipo - 1);
        }
    }

    /**
     * Returns the primary combo index plus one, or null in version 1, where the combo is hidden.
     * getTipoHuella2Sel does the same for the secondary combo.
     */
    public Integer getTipoHuella1Sel() {
        if (proj.getVersion() == 2) {
            return this.comboTipoHuellaP1.getSelectedIndex() + 1;
        } else {
            return null;
        }

    }

    public Integer getTipoHuella2Sel() {
        if (proj.getVersion() == 2) {
            return this.comboTipoHuellaS.getSelectedIndex() + 1;
        } else {
            return null;
        }

    }

    /**
     * Code type recorded by setCodigo when an existing code is loaded. It stays null if setCodigo
     * was never called, so callers can compare it with getTipoCodigo() to see whether the type
     * changed.
     */
    private TiposCodigo tipoCodigoSeleccionadoInicialmente = null;
    
    /**
     * Type 1 selects keypad and any other value selects proximity. The button is selected before
     * the text is set so that, when the selection changes, the matching length filter is installed
     * first and then applied to the incoming text.
     */
    public void setCodigo(String codigo, int tipoCodigo) {
        if (tipoCodigo == 1) {
            this.checkBoxTeclado.setSelected(true);           
        } else {
            this.checkBoxProximidad.setSelected(true);
        }
        
        this.tipoCodigoSeleccionadoInicialmente = this.getTipoCodigoFromCheckboxes();
        
        this.codigoTxt.setText(codigo);
    }

    /**
     * Returns TECLADO or PROXIMIDAD from the selected radio button, or null when neither is
     * selected.
     */
    protected TiposCodigo getTipoCodigoFromCheckboxes() {
        TiposCodigo tipoCodigoSeleccionado = null;
        
        if (this.checkBoxTeclado.isSelected()) {
            tipoCodigoSeleccionado = TiposCodigo.TECLADO;
        } else if (this.checkBoxProximidad.isSelected()) {
            tipoCodigoSeleccionado = TiposCodigo.PROXIMIDAD;
        }
        return tipoCodigoSeleccionado;
    }
    
    public TiposCodigo getTipoCodigo() {
        return this.getTipoCodigoFromCheckboxes();
    }
    
    public TiposCodigo getTipoCodigoInicial() {
        return this.tipoCodigoSeleccionadoInicialmente;
    }

    private TipoUsuario tipoUsuario = null;

    /**
     * The user type must be set before isReady runs in version 2, because the special-user check
     * and the fingerprint check both receive it.
     */
    public void setTipoUsuario(TipoUsuario tipoUsuario) {
        this.tipoUsuario = tipoUsuario;
        this.configurarParaTipoDeUsuario();
    }

    /**
     * Trade, unlock, security and other special user types are limited to one fingerprint and a
     * proximity code. For them the secondary tab, the keypad option and the type combo are removed
     * or hidden. Other types get the keypad option and the combo back, and get the secondary tab
     * again when the settings enable a second template.
     */
    private void configurarParaTipoDeUsuario() {
        if ((this.tipoUsuario.tradeOrUnlock()
                || this.tipoUsuario.isSecurity())) {
            try{
            this.jTabbedPane1.remove(huellaSecundariaPanel);
            this.checkBoxProximidad.setSelected(true);
            // setSelected fires the item listener only if the selection actually changes, which
            // installs the proximity filter. doClick then also sends an action event to the
            // button.
            this.checkBoxProximidad.doClick();
            this.checkBoxTeclado.setVisible(false);
            this.comboTipoHuellaP1.setVisible(false);
            }catch(Exception e){
                logger.error("Error obtenido:",e);
            }
        } else if (tipoUsuario.specialExceptTradeOrUnlock()) {
            this.jTabbedPane1.remove(huellaSecundariaPanel);
            this.checkBoxProximidad.setSelected(true);
            this.checkBoxProximidad.doClick();
            this.checkBoxTeclado.setVisible(false);
            this.comboTipoHuellaP1.setVisible(false);
        } else {
            // If the secondary tab is already present, JTabbedPane removes it before inserting it,
            // so repeated calls move it to the end instead of adding a duplicate.
            if (aji.getTemplate2Selected()) {
                this.jTabbedPane1.add(java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("Usuario2VisualPanel2.TabConstraints.tabTitle3"), this.huellaSecundariaPanel);
            }
            this.checkBoxTeclado.setVisible(true);
            this.comboTipoHuellaP1.setVisible(true);
        }
        
        panel.fireChangeEvent();
    }

    private Usuario2WizardPanel2 getPanel() {
        return this.panel;
    }
    
    protected JRadioButton getCheckBoxProximidad() {
        return this.checkBoxProximidad;
    }
    
    protected JRadioButton getCheckBoxTeclado() {
        return this.checkBoxTeclado;
    }
    
    /**
     * Reads one template in the background. fi is the slot (1 for primary, 2 for secondary).
     * concat is the pass number for the primary slot: 1 for the first read, which chains a second
     * worker, and 2 for the confirming read. The template is handed to done() through arr.
     */
    private class LectorWorker extends SwingWorker {

        private int fi,  concat;
        byte[] arr = null;

        public LectorWorker(int numeroLector, int concatenar) {
            this.fi = numeroLector;
            this.concat = concatenar;
        }

        /**
         * Builds the protocol for the connection string and project version. It then looks up the
         * reader by the auxiliary reader id and connection string in the settings, and takes the
         * first element of collectFinger as the template. On success it returns at once and leaves
         * all further handling to done().
         */
        @Override
        protected Object doInBackground() throws Exception {
            boolean found = false;

            Protocolo prt = ProtocolFactory.getProtocoloSegunVersion(aji.getConnectionString(), proj.getVersion());

            jProgressBar1.setIndeterminate(true);

            int tipoPlantilla = 1;
            try {
                LectorService svrLect = CentralLookup.getDefault().lookup(LectorService.class);
                // If no reader matches, l is null. The call to l.getId() below then throws, which
                // sends the worker down the failure path.
                Lector l = svrLect.getLectorByIdYConStr(aji.getIdLectorAux(), aji.getConnectionString());
                System.out.println("aji.getIdLectorAux()=" + aji.getIdLectorAux());
                System.out.println("aji.getConnectionString()=" + aji.getConnectionString());
                if (l == null) {
                    System.out.println("no se encontro lector....");
                } else {
                    System.out.println("l.getID=" + l.getId());
                }
                System.out.println("driver=" + prt.getDriver().getUniqueIdentifier());
                // Template kind 1 is always requested. The first element of the returned list is
                // cast to byte[].
                arr = (byte[]) prt.collectFinger(l.getId(), tipoPlantilla).get(0);
                return null;

            } catch (Exception e) {
                found = false;
            }
                // found is never set to true, so every exception reaches this branch. It shows the
                // NoHayHuella message only if the panel is on screen. It then resets the widgets
                // and template of the slot being read, stops the countdown and notifies the
                // wizard.
                if (!found) {
                    if (Usuario2VisualPanel2.this.isShowing()) {
                        NotifyDescriptor nd = new NotifyDescriptor.Message(java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("NoHayHuella"));
                        DialogDisplayer.getDefault().notify(nd);
                    }
                    if (fi == 1) {
                        imagen1.setEnabled(false);
                        imagen1.setVisible(false);
                        finger1_byte = null;
                        botonLeeFP1.setEnabled(true);
                        jProgressBar1.setIndeterminate(false);
                        jProgressBar1.setVisible(true);
                        jLabel6.setVisible(false);
                        jLabelEstadoLecturaHuella.setVisible(false);
                    } else if (fi == 2) {
                        imagen2.setEnabled(false);
                        imagen2.setVisible(false);
                        finger2_byte = null;
                        botonLeeFP2.setEnabled(true);
                        jProgressBar1.setIndeterminate(false);
                        jProgressBar1.setVisible(true);
                        jLabel6.setVisible(false);
                        jLabelEstadoLecturaHuella.setVisible(false);
                    }
                    temporizadorCuentaatras.cancel();
                    resetTimerCount();
                    panel.fireChangeEvent();
                }

            // Both capture flags are cleared only on the failure path. On success, done() clears
            // them.
            modoLectura = false;
            modoLectura2 = false;
            return null;
        }

        /**
         * Runs on the Swing thread once doInBackground has finished. A null arr means the read
         * failed and the failure was already handled. Otherwise the template is stored according
         * to the slot and pass.
         */
        @Override
        protected void done() {
            if (arr == null) {
                return;
            }
            if (fi == 1) {
                if (concat == 0) {
                    finger1_byte = arr;
                    jProgressBar1.setIndeterminate(false);
                    jLabelEstadoLecturaHuella.setText("");
                    endTimerCount();
                }
                // Second pass for the primary finger. The two reads must match each other. The
                // joined template must then differ from every stored user's templates and from the
                // current secondary template; otherwise it is discarded and the button is enabled
                // again.
                if (concat == 2) {
                    modoLectura = false;
                    if (arr == null) {
                        NotifyDescriptor nd = new NotifyDescriptor.Message(java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("Noseleyolasegundahuella"));
                        DialogDisplayer.getDefault().notify(nd);
                        setFingerBlob1(null);
                        finger1_byte = null;
                        return;
                    }
                    
                    // comparaHuellasUsuario returns true for different fingers, so its negation is
                    // true when the first and second reads match.
                    boolean bPrincipal1Principal2OK = ! this.comparaHuellasUsuario(finger1_byte, arr);
                    
                    if (! bPrincipal1Principal2OK) {
                        NotifyDescriptor nd = new NotifyDescriptor.Message(java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ErorConfirmacionHuella1"));
                        DialogDisplayer.getDefault().notify(nd);
                        setFingerBlob1(null);
                        imagen1.setEnabled(false);
                        imagen1.setVisible(false);
                        finger1_byte = null;
                        botonLeeFP1.setEnabled(true);
                        jProgressBar1.setIndeterminate(false);
                        jProgressBar1.setVisible(true);
                        jLabel6.setVisible(false);
                        jLabelEstadoLecturaHuella.setVisible(false);
                        finger1_byte = null;
                        temporizadorCuentaatras.cancel();
                        resetTimerCount();
                    } else {
                    
                        // Both reads are kept as one template by joining them. The duplicate
                        // search below compares this joined template.
                        finger1_byte = UtilData.concat(finger1_byte, arr);
                        jProgressBar1.setIndeterminate(false);
                        jLabelEstadoLecturaHuella.setText("");
                        imagen1.setEnabled(true);
                        endTimerCount();
                        jLabel6.setVisible(false);
                        jProgressBar1.setVisible(false);
                        // A match with a stored user is reported by that user's toString(). A
                        // clash with the current secondary finger is reported using the user being
                        // edited.
                        Usuario repetido = validarHuella(finger1_byte);
                        boolean bHuellasOK = comparaHuellasUsuario(finger1_byte, finger2_byte);
                        if (repetido != null || !bHuellasOK) {
                            if (repetido == null) {
                                repetido = usr;
                            }
                            NotifyDescriptor nd = new NotifyDescriptor.Message(java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("HuellaYaDefinida") + ": " + repetido.toString());
                            DialogDisplayer.getDefault().notify(nd);
                            setFingerBlob1(null);
                            imagen1.setEnabled(false);
                            imagen1.setVisible(false);
                            finger1_byte = null;
                            botonLeeFP1.setEnabled(true);
                            jProgressBar1.setIndeterminate(false);
                            jProgressBar1.setVisible(true);
                            jLabel6.setVisible(false);
                            jLabelEstadoLecturaHuella.setVisible(false);
                            finger1_byte = null;
                            temporizadorCuentaatras.cancel();
                            resetTimerCount();
                        }
                    }
                    panel.fireChangeEvent();

                } else {
                    if (arr == null) {
                        finger1_byte = null;
                        return;
                    }
                    
                    // First pass: a copy of the read is kept in finger1_byte. A second worker then
                    // repeats the read for confirmation.
                    finger1_byte = Arrays.copyOf(arr, arr.length);
                    
                    try {
                        // This one-second pause runs on the Swing thread, so the interface does
                        // not respond during it.
                        Thread.sleep(1000);

                    } catch (InterruptedException ex) {
                        logger.error("Error obtenido:", ex);
                    }
                    // RunnableProcess.run() is called directly, not on a new thread. It updates
                    // the prompt, restarts the countdown at 8 and executes the second worker.
                    LectorWorker l = new LectorWorker(1, 2);
                    RunnableProcess prcRunnable = new RunnableProcess(l);
                    prcRunnable.run();
                }
            } else if (fi == 2) {

                // Secondary read. The template is stored first, then checked against every stored
                // user and against the primary template. On a clash it is discarded and the
                // secondary button is enabled again.
                modoLectura2 = false;
                finger2_byte = arr;
                jProgressBar1.setIndeterminate(false);
                jLabel6.setVisible(false);
                jLabelEstadoLecturaHuella.setText("");
                imagen2.setVisible(true);
                imagen2.setEnabled(false);
                endTimerCount();
                 Usuario repetido = validarHuella(finger2_byte);
                boolean bHuellasOK = comparaHuellasUsuario(finger1_byte, finger2_byte);
                if (repetido != null || !bHuellasOK) {
                    if (repetido == null) {
                        repetido = usr;
                    }
                    NotifyDescriptor nd = new NotifyDescriptor.Message(java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("HuellaYaDefinida") + ": " + repetido.toString());
                    DialogDisplayer.getDefault().notify(nd);
                    setFingerBlob2(null);
                    imagen2.setEnabled(false);
                    imagen2.setVisible(false);
                    finger2_byte = null;
                    botonLeeFP2.setEnabled(true);
                    jProgressBar1.setIndeterminate(false);
                    jProgressBar1.setVisible(true);
                    jLabel6.setVisible(false);
                    jLabelEstadoLecturaHuella.setVisible(false);
                    finger2_byte = null;
                    temporizadorCuentaatras.cancel();
                    resetTimerCount();
                }
                getPanel().fireChangeEvent();
            }
        }

        /**
         * Prepares the second primary read: it shows the "pass the finger again" prompt, resets
         * the countdown and executes the given worker.
         */
        public class RunnableProcess implements Runnable {

            LectorWorker l;

            public RunnableProcess(LectorWorker work) {
                l = work;
            }

            @Override
            @SuppressWarnings("static-access")
            public void run() {
                jLabelEstadoLecturaHuella.setText(java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("OK_1ER_DEDO_LEIDO_PASE_EL_DEDO_DE_NUEVO"));
                imagen1.setVisible(true);
                imagen1.setEnabled(false);
                resetTimerCount();
                l.execute();
            }
        }
        
        /**
         * Returns true when the templates belong to different fingers, and also when either one is
         * null. For example, with no secondary capture yet, finger2_byte is null and the primary
         * passes this check. A validarHuellas result of 1 is treated as a match.
         */
        private boolean comparaHuellasUsuario(byte[] huella1, byte[] huella2) {
            boolean huellasDistintas = true;
            
            if ((huella1 != null) && (huella2 != null)) {
                ComparadorHuellas c = new ComparadorHuellas();
                c.inicializar();
            
                int res = c.validarHuellas(huella1, huella2);

                if (res == 1) {
                    huellasDistintas = false;
                }
                
                return huellasDistintas;
            } else {
                return huellasDistintas;
            }
        }

        /**
         * Compares the template with the first and then the second stored template of every user
         * from findUsuarioEntities. It returns the first user with a result of 1, or null after
         * checking them all. The cost grows with the number of stored users.
         */
        private Usuario validarHuella(byte[] huella) {
            UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            List<Usuario> usr = srvUsr.findUsuarioEntities();

            ComparadorHuellas c = new ComparadorHuellas();
            c.inicializar();

            long t_ini = System.currentTimeMillis();
            System.out.println(t_ini);
            // The second template is compared only if the first did not match, so each user needs
            // at most two comparisons.
            for (Usuario usuario : usr) {
                int res = 0;

                if (usuario.getBfinger1() != null) {
                    res = c.validarHuellas(huella, usuario.getBfinger1());
                }

                if (res == 0 && usuario.getBfinger2() != null) {
                    res = c.validarHuellas(huella, usuario.getBfinger2());
                }


                if (res == 1) {
                    return usuario;
                }
            }
            System.out.println("T. (ms) Procesado " + usr.size() + " usuarios: " + (System.currentTimeMillis() - t_ini));
            c.finalizar();
            return null;
        }
    }

    /**
     * Puts the countdown back to 8 seconds. The running timer keeps its schedule and just shows
     * the new value on its next tick.
     */
    private void resetTimerCount() {
        cnt = 8;
    }

    /**
     * Setting the count to 0 makes the next tick show 0 and the tick after that cancel the timer.
     */
    private void endTimerCount() {
        cnt = 0;
    }
    
    /**
     * Installs the length filter for the selected code type. With neither type selected, the
     * current filter is kept.
     */
    private void setCodigoTxtDocumentFilter() {
        AbstractDocument abstractDoc = (AbstractDocument)this.codigoTxt.getDocument();
        
        if (this.checkBoxProximidad.isSelected()) {
            abstractDoc.setDocumentFilter(this.codigoProximidadDocFilter);
            // Setting the same text again replaces the document content, so the existing text
            // passes through the filter just installed.
            this.codigoTxt.setText(this.codigoTxt.getText());
        }
        else if (this.checkBoxTeclado.isSelected()) {
            abstractDoc.setDocumentFilter(this.codigoTecladoDocFilter);
            this.codigoTxt.setText(this.codigoTxt.getText());
        }
    }
    
    /**
     * Builds a new three-entry model on each call, in the order rele, auxiliar, rele plus
     * auxiliar. These map to types 1, 2 and 3.
     */
    private ComboBoxModel<String> getComboTipoHuellaModel() {
        DefaultComboBoxModel<String> model = null;
        String elem1Label = this.bundle.getString("asistenteModificacionUsuario.comboTipoHuella.rele");
        String elem2Label = this.bundle.getString("asistenteModificacionUsuario.comboTipoHuella.auxiliar");
        String elem3Label = this.bundle.getString("asistenteModificacionUsuario.comboTipoHuella.releMasAuxiliar");

        model = new DefaultComboBoxModel<>();
        model.addElement(elem1Label);
        model.addElement(elem2Label);
        model.addElement(elem3Label);

        return model;
    }

    /**
     * Keeps the user being edited, whose identifier codigoEsDuplicado uses. It loads the stored
     * copy only when an identifier exists; a new user keeps usuarioComoEstaEnBD null.
     */
    public void setUsuario(Usuario usr1) {
        this.usr = usr1;
        
        if (usr1.getIdentificador() != null) {
            this.usuarioComoEstaEnBD = cargarUsuarioDeBD(usr1.getIdentificador());
        }
    }
    
    private Usuario cargarUsuarioDeBD(int identificador) {
       return this.srvUsr.findUserbyId(identificador); 
    }
    
    /**
     * Checks the current field text. checkConcat also tests the padded 10-character form of a
     * 9-character proximity code, and mostrarMensajeError stores the result's message in
     * errorMessage.
     */
    private ResultadoCodigoDuplicado codigoEsDuplicado(boolean checkConcat, boolean mostrarMensajeError) {
        return this.codigoEsDuplicado(this.codigoTxt.getText(), checkConcat, mostrarMensajeError);
    }
    
    /**
     * Starts from a non-duplicate result with no message and replaces it with the validator's
     * result for the selected code type. With neither type selected, the code counts as not
     * duplicated. The edited user's identifier, or null, is passed to each validator call.
     */
    private ResultadoCodigoDuplicado codigoEsDuplicado(String codigo, boolean checkConcatenation, boolean mostrarMensajeError) {
        ResultadoCodigoDuplicado resCodDupl = null;
        Integer idUsr = null;
            
        resCodDupl = new ResultadoCodigoDuplicado(false, null);
        
        if (this.usr != null) {
            idUsr = this.usr.getIdentificador();
        }
        
        if (this.checkBoxProximidad.isSelected()) {
            resCodDupl = Usuario2VisualPanel2Validator.esCodProximidadDuplicado(codigo, idUsr, false);
            
            // A 9-character code that is free as typed is checked again with "0" appended, because
            // focus loss stores that padded form. If the padded code is taken, the message names
            // it through the alExpandirElCodigoResultaSerDuplicado pattern.
            if (! resCodDupl.getDuplicado() && checkConcatenation && (codigo.length() == LONGITUD_CODIGO_PROXIMIDAD_BRAVOTO)) {
                String codigoConcat = codigo + "0";
                
                resCodDupl = Usuario2VisualPanel2Validator.esCodProximidadDuplicado(codigoConcat, idUsr, false);
                
                if (resCodDupl.getDuplicado()) {
                    String message = this.bundle.getString("alExpandirElCodigoResultaSerDuplicado");
                    
                    message = MessageFormat.format(message, codigoConcat);
                    resCodDupl.setMensajeError(message);
                }
            }
        }
        
        if (this.checkBoxTeclado.isSelected()) {
            resCodDupl = Usuario2VisualPanel2Validator.esCodTecladoDuplicado(codigo, idUsr, false);
        }
        
        // When asked, the message is stored even if it is null, so a successful check clears an
        // earlier duplicate error.
        if (mostrarMensajeError) {
            setErrorMessage(new WizardMessage(WizardMessage.TYPE.ERROR, resCodDupl.getMensajeError()));
        }
        
        return resCodDupl;
    }
    
    /**
     * Last message set by isReady or codigoEsDuplicado; its text is null when there is none.
     */
    WizardMessage getErrorMessage() {
        return this.errorMessage;
    }
    
    private void setErrorMessage(WizardMessage message) {
        this.errorMessage = message;
    }
    
    /**
     * Set by isReady and codigoEsDuplicado and read by the wizard through getErrorMessage(). It is
     * null until one of them first runs.
     */
    private WizardMessage errorMessage;
    // Variables declaration - do not modify
    private JButton botonLeeFP1;
    private JButton botonLeeFP2;
    private ButtonGroup buttonGroup1;
    private JRadioButton checkBoxProximidad;
    private JRadioButton checkBoxTeclado;
    private JTextField codigoTxt;
    /**
     * Raw combo types. Both hold the String labels from getComboTipoHuellaModel, and only their
     * selected indexes are read.
     */
    private JComboBox comboTipoHuellaP1;
    private JComboBox comboTipoHuellaS;
    private JPanel huellaSecundariaPanel;
    private JPanel hullaPrincipal1Panel;
    private JLabel imagen1;
    private JLabel imagen2;
    private JLabel jLabel2;
    private JLabel jLabel5;
    private JLabel jLabel6;
    private JLabel jLabelEstadoLecturaHuella;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel8;
    private JProgressBar jProgressBar1;
    private JScrollPane jScrollPane1;
    private JTabbedPane jTabbedPane1;
    private JTextArea jTextArea1;
    private JPanel tecladoPanel;

}
