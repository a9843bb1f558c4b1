/*
 * Supplies Grupo keys for a node's children from the list passed to the constructor and creates a
 * GrupoNode for each key. Every created node gets this factory as its node listener. Adding or
 * removing children triggers a refresh from the same list. Destroying a node first reloads the
 * list from GrupoService and then refreshes.
 */
package com.bravoto.fingerprint.nodos.grupos;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.persistence.projects.Grupo;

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
 * Hijo Nodo Grupo
 */
public class GrupoChildFactory extends ChildFactory<Grupo> implements NodeListener {
   
    private GrupoService srvGrp = null;
    // Lista de grupos 
    protected List<Grupo> lista = null;

    @SuppressWarnings("LeakingThisInConstructor")
    public GrupoChildFactory( List<Grupo> listaGrupos)
    {
        //buscar proyecto
        FingerReaderProject project = CentralLookup.getDefault().lookup(
                FingerReaderProject.class);
        // obtener servicio de grupos.
        srvGrp = CentralLookup.getDefault().lookup(GrupoService.class);
        // The caller's list is kept and read by createKeys on every refresh until nodeDestroyed
        // replaces it.
        lista = listaGrupos;
    }

    /**
     * Returning true tells ChildFactory that the key list is complete, so this pass needs no
     * further createKeys calls.
     */
    @Override
    protected boolean createKeys(List<Grupo> list) 
    {
        // iterar los grupos existentes.
        for (Grupo gr : lista)
            // añadir el grupo al nodo padre.
            list.add(gr);
        // mostrar.
        return true;
    }

    @Override
    protected Node createNodeForKey(Grupo key) {
        GrupoNode result = new GrupoNode(key);
        // Registers this factory so its NodeListener callbacks fire for the new node. Property
        // changes go to propertyChange, which does nothing.
        result.addNodeListener(this);
        result.addPropertyChangeListener(this);
        return result;
    }
    
    @Override
    public void childrenAdded(NodeMemberEvent nme) {
        refresh(true);
    }

    @Override
    public void childrenRemoved(NodeMemberEvent nme) {
        refresh(true);
    }

    @Override
    public void childrenReordered(NodeReorderEvent nre) {
    }

    @Override
    public void nodeDestroyed(NodeEvent ne) 
    {
        //actualizar lista grupos del padre
        lista =  srvGrp.findGrupoEntities();
        // Reloading before the refresh means the rebuilt keys reflect the groups GrupoService
        // currently returns, not the list given at construction.
        refresh(true);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }  
}
