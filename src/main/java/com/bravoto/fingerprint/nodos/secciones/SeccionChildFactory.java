/*
 * Supplies one key and one SeccionNode per section under the network root. The factory listens to
 * each node it creates, so that when a node is destroyed it reloads the sections from
 * SeccionService and rebuilds the children.
 */
package com.bravoto.fingerprint.nodos.secciones;

import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.persistence.projects.Seccion;

import java.beans.PropertyChangeEvent;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;
import org.openide.nodes.NodeEvent;
import org.openide.nodes.NodeListener;
import org.openide.nodes.NodeMemberEvent;
import org.openide.nodes.NodeReorderEvent;

/**
 *
 * Hijos del nodo raíz de la red: un nodo por sección.
 */
public class SeccionChildFactory extends ChildFactory<Seccion> implements NodeListener {

    private SeccionService srvSec = null;
    // Lista de secciones
    protected List<Seccion> lista = null;

    public SeccionChildFactory(List<Seccion> listaSecciones)
    {
        // obtener servicio de secciones.
        srvSec = CentralLookup.getDefault().lookup(SeccionService.class);
        lista = listaSecciones;
    }

    @Override
    protected boolean createKeys(List<Seccion> list)
    {
        // Returning true marks the key list as complete, so the keys are computed again only on
        // refresh.
        list.addAll(lista);
        return true;
    }

    @Override
    protected Node createNodeForKey(Seccion key) {
        SeccionNode result = new SeccionNode(key);
        // A destroyed section reaches nodeDestroyed, which reloads the list.
        result.addNodeListener(this);
        // Property changes reach propertyChange, which does nothing with them.
        result.addPropertyChangeListener(this);
        return result;
    }

    @Override
    public void childrenAdded(NodeMemberEvent nme) {
    }

    @Override
    public void childrenRemoved(NodeMemberEvent nme) {
    }

    @Override
    public void childrenReordered(NodeReorderEvent nre) {
    }

    @Override
    public void nodeDestroyed(NodeEvent ne)
    {
        //actualizar lista de secciones
        lista = srvSec.findSeccionEntities();
        // Passing true makes the refresh immediate, so the keys are rebuilt at once from the list
        // just loaded.
        refresh(true);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }
}
