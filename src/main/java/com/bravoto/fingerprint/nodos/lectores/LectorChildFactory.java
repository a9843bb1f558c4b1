package com.bravoto.fingerprint.nodos.lectores;

import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;

import java.beans.PropertyChangeEvent;
import java.util.List;

import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.nodes.NodeEvent;
import org.openide.nodes.NodeListener;
import org.openide.nodes.NodeMemberEvent;
import org.openide.nodes.NodeReorderEvent;

/**
 * Factoría de los nodos de los lectores de una sección de nuestro proyecto.
 */
public class LectorChildFactory extends Children.Keys implements NodeListener {

    /**
     * This list contains the Lectors
     */
    protected List<Lector> lista = null;
    protected Seccion seccion;

    /**
     * Constructor
     * @param sec La sección que vamos a modelar
     */
    public LectorChildFactory(Seccion sec) {
        // This keeps the section's own reader list rather than a copy. Keys are read from it only
        // when children are first needed.
        this.lista = sec.getLectorList();
        this.seccion = sec;

    }

    /**
     * Crea el nodo del lector
     * @return El nodo para el lector
     */
    @Override
    protected Node[] createNodes(Object key) {
        // Every key must be a Lector, and each one yields exactly one LectorNode.
        Lector obj = (Lector) key;
        LectorNode nodo = new LectorNode(seccion, obj);
        nodo.addNodeListener(this);
        nodo.addPropertyChangeListener(this);
        return new Node[]{nodo};
    }

    /**
     * Método propio del API de Netbeans
     */
    @Override
    protected void addNotify() {
        super.addNotify();
        try {
            // If setKeys throws, the exception is discarded and the section shows no readers.
            this.setKeys(lista);
        } catch (Exception e) {
        }

    }

    /**
     * Métodos necesarios para completar la implementación del NodeListener.
     */
    public void childrenAdded(NodeMemberEvent nme) {
    }

    public void childrenRemoved(NodeMemberEvent nme) {
    }

    public void childrenReordered(NodeReorderEvent nre) {
    }

    public void nodeDestroyed(NodeEvent ne) {
    }

    public void propertyChange(PropertyChangeEvent evt) {
    }
}
