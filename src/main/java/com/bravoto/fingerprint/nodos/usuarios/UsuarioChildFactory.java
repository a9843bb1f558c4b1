/*
 * Supplies the child nodes of the users root. createKeys hands over a private copy of the given
 * users, and createNodeForKey wraps each one in a UsuarioNode and registers the factory as its
 * listener. nodeDestroyed then drops the destroyed user from the copy and calls refresh, so the
 * keys are rebuilt without that user.
 */
package com.bravoto.fingerprint.nodos.usuarios;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.negocio.services.CentralLookup;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;
import org.openide.nodes.NodeEvent;
import org.openide.nodes.NodeListener;
import org.openide.nodes.NodeMemberEvent;
import org.openide.nodes.NodeReorderEvent;

/**
 *
 * Hijos del nodo raíz de usuarios: un nodo por usuario de la lista dada.
 */
public class UsuarioChildFactory extends ChildFactory<Usuario> implements NodeListener {

    // Lista de usuarios (copia, para poder quitar los borrados)
    protected List<Usuario> lista = null;

    public UsuarioChildFactory(List<Usuario> listaUsuarios)
    {
        // A null argument makes the ArrayList constructor throw NullPointerException.
        lista = new ArrayList<Usuario>(listaUsuarios);
    }

    @Override
    protected boolean createKeys(List<Usuario> list)
    {
        list.addAll(lista);
        // Returning true tells ChildFactory that the key list is complete in one pass.
        return true;
    }

    @Override
    protected Node createNodeForKey(Usuario key) {
        // The project is looked up again for every node; Lookup returns null when none is
        // registered, and that null goes to UsuarioNode as is.
        FingerReaderProject project = CentralLookup.getDefault().lookup(FingerReaderProject.class);
        UsuarioNode result = new UsuarioNode(key, project);
        // A destroyed user is taken out of the list in nodeDestroyed.
        result.addNodeListener(this);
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
        // The cast holds because the factory listens only to the UsuarioNodes it creates;
        // refresh(true) then reruns createKeys on the shortened list.
        lista.remove(((UsuarioNode) ne.getNode()).getUsuario());
        refresh(true);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }
}
