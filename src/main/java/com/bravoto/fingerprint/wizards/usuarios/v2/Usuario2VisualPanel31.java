package com.bravoto.fingerprint.wizards.usuarios.v2;

import com.bravoto.finger.Installer;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.nodos.wizards.CheckNode;
import com.bravoto.fingerprint.nodos.wizards.NodosRootNode;
import com.bravoto.fingerprint.nodos.wizards.SelectionChildrenKeys;
import com.bravoto.fingerprint.nodos.wizards.SelectionChildrenKeysLectores;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.view.OutlineView;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public final class Usuario2VisualPanel31 extends JPanel implements ExplorerManager.Provider {

    // Obtiene el nombre del panel.
    @Override
    public String getName() {
        // Wizard step title, taken from the shared bundle.
        return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("GESTION_LECTORES");
        
    }

    // Crea la instancia del panel
    public Usuario2VisualPanel31() {
        // Components must exist before the corner listener is attached to outlineView1.
        initComponents();
        removeColumnSelectorFromReaderTable();
        srvSec = CentralLookup.getDefault().lookup(SeccionService.class);

    }

    private void initComponents() {
        jPanel2 = new JPanel();
        jLabel1 = new JLabel();
        outlineView1 = new OutlineView();
        jPanel3 = new JPanel();
        jLabel2 = new JLabel();
        jScrollPane1 = new JScrollPane();
        jTextPane1 = new JTextPane();

        setPreferredSize(new Dimension(452, 232));
        // Two rows of equal height, with the tree on top and the warning below.
        setLayout(new GridLayout(2, 0));

        // Panel superior: arbol de secciones y lectores
        jPanel2.setLayout(new BorderLayout());
        Mnemonics.setLocalizedText(jLabel1, bundle.getString("Usuario2VisualPanel31.jLabel1.text"));
        jPanel2.add(jLabel1, BorderLayout.NORTH);
        outlineView1.setAutoscrolls(true);
        jPanel2.add(outlineView1, BorderLayout.CENTER);
        add(jPanel2);

        // Panel inferior: aviso de lectores desmarcados
        jPanel3.setLayout(new BorderLayout());
        Mnemonics.setLocalizedText(jLabel2, bundle.getString("Usuario2VisualPanel31.jLabel2.text"));
        jPanel3.add(jLabel2, BorderLayout.PAGE_START);
        jTextPane1.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        jTextPane1.setContentType("text/html");
        jTextPane1.setEditable(false);
        // At construction nothing has been unchecked yet, so the pane starts without a warning.
        jTextPane1.setText(obtenerMensajeAdvertenciaDesv());
        jTextPane1.setOpaque(false);
        jScrollPane1.setViewportView(jTextPane1);
        jPanel3.add(jScrollPane1, BorderLayout.CENTER);
        add(jPanel3);
    }

    /**
     * Rebuilds the tree on every call, so the change listener is attached again to the new section
     * and reader nodes. srvSec is set in the constructor, so this must run after construction.
     */
    public void setContexto() {
        logger.debug("setContexto");
        List<Seccion> connectors = null;
        connectors = srvSec.findSeccionEntities();
        // Every root child is cast to a section node below, so SelectionChildrenKeys must yield
        // only UserForm_NodoSecciones at the top level.
        this.em.setRootContext(new NodosRootNode(new SelectionChildrenKeys(connectors, this.user, true)));
        SelectionChildrenKeys.UserForm_NodoSecciones seccion = null;
        Node[] nodes = em.getRootContext().getChildren().getNodes();
        for (int i = 0; i < nodes.length; i++) {
            seccion = (SelectionChildrenKeys.UserForm_NodoSecciones) nodes[i];
            seccion.addChangeListener(changeListener);
            seccion.addChangeListenerToChildren(changeListener);
            // The initial reader list is captured only on the first call. Later calls rebuild the
            // tree but keep the first snapshot, so "unchecked" is always measured against what was
            // selected when the panel first loaded.
            if (!listaLectoresInicialInicializada) {
                agregarLectoresSeleccionadosDeSeccionAListaLectoresInicial(seccion);
            }

            outlineView1.expandNode(nodes[i]);
        }

        listaLectoresInicialInicializada = true;
    }

    public void cargaDatosTablaGrupos() {
        logger.debug("cargaDatosTablaGrupos");
    }

    public void vaciarTableModel() {
        logger.debug("vaciarTableModel");
    }

    /**
     * Replaces any previously registered instance in CentralLookup, so a lookup of this class
     * finds the panel for the current user.
     */
    public void setUsuario(Usuario usuario) {
        this.user = usuario;
        // Borramos la instancia del panel del contexto global y volvemos a indicarla.
        Usuario2VisualPanel31 oldPanel = (Usuario2VisualPanel31) CentralLookup.getDefault()
                .lookup(Usuario2VisualPanel31.class);
        if (oldPanel != null) {
            CentralLookup.getDefault().remove(oldPanel);
        }
        CentralLookup.getDefault().add(this);
    }

    public Usuario getUsuario() {
        return this.user;
    }

    private void agregarLectoresSeleccionadosDeSeccionAListaLectoresInicial(
            SelectionChildrenKeys.UserForm_NodoSecciones seccion) {
        logger.debug("agregarLectoresSeleccionadosDeSeccionAListaLectoresInicial");

        SelectionChildrenKeysLectores.DemoNodeLector dnl = null;
        for (int n = 0; n < seccion.getChildren().getNodesCount(); n++) {
            dnl = ((SelectionChildrenKeysLectores.DemoNodeLector) seccion.getChildren().getNodeAt(n));
            if (dnl.isSelected()) {
                listaLectoresInicial.add(dnl.getLector());
            }
        }
    }

    /**
     * Applies only to trade/unblock users. It unchecks every selected reader whose clase is 1 (the
     * centralized readers, by the log and bundle keys), collects their names and shows one notice.
     */
    public void uncheckLectoresCentralizadosConUsusariosTradeUnblock() {
        logger.debug("checkLectoresCentralizadosConUsusariosTradeUnblock");
        if (!user.isTradeorUnBlock()) {
            return;
        }
        boolean bEncontrado = false;
        StringBuffer sb = new StringBuffer("");

        SelectionChildrenKeys.UserForm_NodoSecciones seccion = null;
        Node[] nodes = em.getRootContext().getChildren().getNodes();

        // Recorremos todas las secciones

        for (int i = 0; i < nodes.length; i++) {
            seccion = (SelectionChildrenKeys.UserForm_NodoSecciones) nodes[i];
            // Recorremos los lectores de cada seccion
            SelectionChildrenKeysLectores.DemoNodeLector dnl = null;
            int nUnchecked = 0;
            int nLectoresSeccion = seccion.getChildren().getNodesCount();
            for (int n = 0; n < nLectoresSeccion; n++) {
                dnl = ((SelectionChildrenKeysLectores.DemoNodeLector) seccion.getChildren().getNodeAt(n));
                if (dnl.isSelected()) {
                    if (dnl.getLector().getClase().intValue() == 1) {
                        logger.debug(
                                "[checkLectoresCentralizadosConUsusariosTradeUnblock]:: encontrado:: " +
                                        dnl.getLector().getNombre());
                        bEncontrado = true;
                        if (sb.length() > 0) {
                            sb.append(", ");
                        }
                        sb.append(dnl.getLector().getNombre());
                        dnl.check(false);
                        nUnchecked++;
                        // Records the reader as unchecked for the warning text only if it was in
                        // the initial selection.
                        actualizarListaDesmarcados((CheckNode) dnl.getLookup().lookup(CheckNode.class));
                    }
                }
            }
            // check de la seccion, si tiene todos los lectores sin chequear
            if (nUnchecked == nLectoresSeccion) {
                seccion.check(false);
            }
        }

        if (!bEncontrado) {
            return;
        }

        String msg = "";
        // Singular or plural message is chosen by whether the joined names contain a comma. For
        // example, "L1" gives the single-reader text and "L1, L2" the plural one.
        if (sb.indexOf(",") == -1) {
            // Un unico lector centralizado
            msg = MessageFormat.format(bundle.getString("no_usuario_especial_lector_centralizado"),
                    getUsuario().getSname(), sb.toString());
        }
        else {
            if (sb.length() > 0) {
                // Varios lectores centralizados
                msg = MessageFormat.format(bundle.getString("no_usuario_especial_lectores_centralizados"),
                        getUsuario().getSname(), sb.toString());
            }
        }
        NotifyDescriptor.Message question = new NotifyDescriptor.Message(msg);
        DialogDisplayer.getDefault().notify(question);
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return this.em;
    }

    /**
     * Returns null when no initially selected reader has been unchecked. Otherwise it returns HTML
     * with the bold list followed by the consequence text.
     */
    public String obtenerMensajeAdvertenciaDesv() {
        String text = null;
        final ResourceBundle myBundle = NbBundle.getBundle(Installer.class);
        String listaLectoresDesmarcados = null;

        listaLectoresDesmarcados = obtenerComaListLectoresDesmarcados();
        if (listaLectoresDesmarcados != null && listaLectoresDesmarcados.length() > 0) {
            text = "<html><b>";
            String lectoresDesmarcados = myBundle.getString("asistenteModificacionUsuario.lectoresDesmarcados");
            text += lectoresDesmarcados + ": <br>" + listaLectoresDesmarcados + "</b><br>";
            String implicaQue = myBundle.getString("asistenteModificacionUsuario.implicaQue");
            text += implicaQue;
            text += "</html>";
        }

        return text;
    }

    /**
     * Keeps listaDesmarcados in step with one node change. A checked reader or section is removed
     * from it. An unchecked reader is added only if it was selected in the initial snapshot, so a
     * reader checked and unchecked again within this wizard is never reported.
     */
    private void actualizarListaDesmarcados(CheckNode checkNode) {

        logger.debug("actualizarListaDesmarcados");
        // Comprobamos si se ha seleccionado el lector o seccion
        if (checkNode.isSelected()) {
            if (checkNode.getLector() != null) {
                // Borramos el lector seleccionado de la lista de desmarcados si estaba
                listaDesmarcados.remove(checkNode.getLector());
            }
            else {
                if (checkNode.getSeccion() != null) {
                    // Borramos los lectores seleccionados de la lista de desmarcados si estaban
                    listaDesmarcados.removeAll(checkNode.getSeccion().getLectorList());
                }
            }
        }
        else {
            if (checkNode.getLector() != null) {
                if (listaLectoresInicial.contains(checkNode.getLector())) {
                    listaDesmarcados.add(checkNode.getLector());
                }
            }
            else {
                // A section being unchecked adds each of its initially selected readers that is
                // not still checked in the tree.
                if (checkNode.getSeccion() != null) {
                    for (Lector lec : checkNode.getSeccion().getLectorList()) {
                        if (listaLectoresInicial.contains(lec) && !obtenerLectorCheckeadoEnInterfaz(lec)) {
                            listaDesmarcados.add(lec);
                        }
                    }
                }
            }
        }
    }

    /**
     * Joins reader names with a bare comma and trims the trailing one. For example, readers A and
     * B give "A,B", and an empty list gives "".
     */
    public String obtenerComaListLectoresDesmarcados() {
        logger.debug("obtenerComaListLectoresDesmarcados");
        String comaLista = null;

        comaLista = "";
        for (Lector lector : this.listaDesmarcados) {
            comaLista += lector.getNombre() + ",";
        }
        if (comaLista.length() > 0) {
            comaLista = comaLista.substring(0, comaLista.length() - 1);
        }

        return comaLista;
    }

    // #####################################################################3
    // PRIVATE METHODS
    // #####################################################################3
    // Declare variables
    private ExplorerManager em = new ExplorerManager();
    private Usuario user = null;
    private SeccionService srvSec = null;
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    private Usuario2VisualPanel31.MyChangeListener changeListener = new Usuario2VisualPanel31.MyChangeListener();
    private List<Lector> listaLectoresInicial = new ArrayList<Lector>();
    private boolean listaLectoresInicialInicializada = false;
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JScrollPane jScrollPane1;
    private JTextPane jTextPane1;
    private OutlineView outlineView1;
    // End of variables declaration

    private class MyChangeListener implements ChangeListener {

        @Override
        public void stateChanged(ChangeEvent e) {

            logger.debug("MyChangeListener - stateChanged");

            checkCambiadoDeEstado(e.getSource());
        }
    }

    /**
     * The event source is assumed to be a CheckNode. Centralized readers are rejected first, so
     * the unchecked list and the warning text reflect the corrected state.
     */
    private void checkCambiadoDeEstado(Object checkNode) {
        logger.debug("MyChangeListener - checkCambiadoDeEstado");

        // verificar si eel lector tradeOUnblock para mostrar un mensaje
        verificaNodoSeleccionable((CheckNode) checkNode);

        actualizarListaDesmarcados((CheckNode) checkNode);
        jTextPane1.setText(obtenerMensajeAdvertenciaDesv());

    }

    /*
     * Remove column selector from reader table.
     */
    private void removeColumnSelectorFromReaderTable() {
        // OutlineView puts its column selector in the upper right corner, and this listener clears
        // it whenever it is set. The non-null check stops the loop: clearing the corner fires this
        // event again with a null value.
        outlineView1.addPropertyChangeListener(OutlineView.UPPER_RIGHT_CORNER, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if (evt.getNewValue() != null) {
                    outlineView1.setCorner(OutlineView.UPPER_RIGHT_CORNER, null);
                }
            }
        });
    }

    private List<Lector> listaDesmarcados = new ArrayList<Lector>();

    /**
     * Looks only among the readers of the first section node. A reader that is not found there
     * counts as unchecked.
     */
    private boolean obtenerLectorCheckeadoEnInterfaz(Lector lector) {
        boolean checkeado = false;
        Node[] nodosLector = null;
        SelectionChildrenKeysLectores.DemoNodeLector demoNodeLectorRef = null;

        // Obtenemos los lectores de la primera seccion
        nodosLector = em.getRootContext().getChildren().getNodeAt(0).getChildren().getNodes();

        // Recorremos los lectores de la primera seccion
        for (Node nodo : nodosLector) {
            // Obtemos la referencia al nodo
            demoNodeLectorRef = (SelectionChildrenKeysLectores.DemoNodeLector) nodo;
            // Buscamos la referencia al lector proporcionado
            if (demoNodeLectorRef.getLector().equals(lector)) {
                checkeado = demoNodeLectorRef.isSelected();
                break;
            }
        }

        return checkeado;
    }

    /**
     * Finds the section by display name, then the reader by equals(). Returns null if either is
     * missing.
     */
    private SelectionChildrenKeysLectores.DemoNodeLector getDemoNodeLector(String nombreSeccion, Lector lector) {
        boolean checkeado = false;
        Node[] nodosLector = null;
        SelectionChildrenKeysLectores.DemoNodeLector demoNodeLectorRef = null;
        Node[] nodes = em.getRootContext().getChildren().getNodes();
        String seccionName;
        Node seccionNode = null;

        // Obtenemos el nodo de la seccion
        for (int i = 0; i < nodes.length; i++) {
            seccionName = ((SelectionChildrenKeys.UserForm_NodoSecciones) nodes[i]).getDisplayName();
            if (seccionName.equals(nombreSeccion)) {
                seccionNode = (SelectionChildrenKeys.UserForm_NodoSecciones) nodes[i];
                break;
            }
        }

        if (seccionNode != null) {

            // Obtenemos los lectores de la seccion
            nodosLector = seccionNode.getChildren().getNodes();
            // Recorremos los lectores de la seccion
            for (Node nodo : nodosLector) {
                demoNodeLectorRef = (SelectionChildrenKeysLectores.DemoNodeLector) nodo;
                if (demoNodeLectorRef.getLector().equals(lector)) {
                    return demoNodeLectorRef;
                }
            }
        }
        return null;
    }

    /**
     * Acts only when a trade/unblock user's node becomes selected. Unselecting is never blocked.
     */
    private void verificaNodoSeleccionable(CheckNode checkNode) {
        logger.debug("[verificaNodoSeleccionable]:: entrada: " + checkNode);
        if (!getUsuario().isTradeorUnBlock()) {
            return;
        }
        if (!checkNode.isSelected()) {
            return;
        }

        Seccion sec = checkNode.getSeccion();
        Lector lec = checkNode.getLector();

        // Comprobamos si se ha seleccionado el lector o seccion
        if (sec != null) {
            logger.debug("[verificaNodoSeleccionable]:: es una secci\u00f3n, comprobamos sus lectores ... ");
            // El nodo chequeado es una seccion

            // Desmarcamos los lectores centralizados de la seccion

            int nLectores = 0;
            String lectNames = "";
            for (Lector lect : checkNode.getSeccion().getLectorList()) {
                if (lect.getClase().intValue() == 1) {
                    logger.debug("[verificaNodoSeleccionable]:: " + lect.getNombre()
                            +
                            " es un lector centralizado. No se permite asociar el usuario al lector");
                    // Relies on the section node's display name matching Seccion.getNombre().
                    // getDemoNodeLector returns null when no node matches.
                    getDemoNodeLector(checkNode.getSeccion().getNombre(), lect).check(false);
                    if (lectNames.length() > 0) {
                        lectNames += ", ";
                    }
                    lectNames += lect.getNombre();
                    nLectores++;
                }
            }
            // Zero centralized readers shows nothing. One or several pick different bundle
            // messages. Both get the user's short name and the comma-separated reader names.
            if (nLectores > 1) {
                String msg = MessageFormat.format(
                        bundle.getString("no_usuario_especial_lectores_centralizados"),
                        getUsuario().getSname(), lectNames);
                NotifyDescriptor.Message question = new NotifyDescriptor.Message(msg);
                DialogDisplayer.getDefault().notify(question);
            }
            if (nLectores == 1) {
                String msg = MessageFormat.format(
                        bundle.getString("no_usuario_especial_lector_centralizado"),
                        getUsuario().getSname(), lectNames);
                NotifyDescriptor.Message question = new NotifyDescriptor.Message(msg);
                DialogDisplayer.getDefault().notify(question);
            }
        }
        else {
            // El nodo que se selecciona es un lector
            if (lec != null && lec.getClase().intValue() == 1) {
                logger.debug("[verificaNodoSeleccionable]:: es un lector centralizado. No se permite asociar el usuario al lector");
                checkNode.setSelected(false);

                String msg = MessageFormat.format(
                        bundle.getString("no_usuario_especial_lector_centralizado"),
                        getUsuario().getSname(), lec.getNombre());
                NotifyDescriptor.Message question = new NotifyDescriptor.Message(msg);
                DialogDisplayer.getDefault().notify(question);
            }
        }
        logger.debug("[verificaNodoSeleccionable]:: retorna");
    }

   
}
