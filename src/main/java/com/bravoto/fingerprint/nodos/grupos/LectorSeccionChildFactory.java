/*
 * Supplies the children of a group node: one LectorSeccionNode for each section and each reader of
 * the Grupo. addNotify turns the two lists into keys, createNodes builds one node per key, and the
 * factory listens to each node it creates, calling refresh on any child or property change.
 */
package com.bravoto.fingerprint.nodos.grupos;

import com.bravoto.fingerprint.persistence.projects.Grupo;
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

public class LectorSeccionChildFactory extends Children.Keys implements NodeListener {

    private List secciones = null;
    private List lectores = null;
    protected Grupo grp;

    /**
     * secciones takes getLectorList and lectores takes getSeccionList, so readers come first among
     * the keys.
     */
    public LectorSeccionChildFactory(Grupo gr) {
        grp=gr;
        secciones = grp.getLectorList();
        lectores = grp.getSeccionList();
    }

    @Override
    protected Node[] createNodes(Object key) {
        try{
            Seccion obj = (Seccion) key;
            LectorSeccionNode nodo=new LectorSeccionNode(grp,obj);
            nodo.addNodeListener(this);
            nodo.addPropertyChangeListener(this);
            return new Node[]{nodo};
        }catch(Exception e){
            Lector obj = (Lector) key;
            LectorSeccionNode nodo=new LectorSeccionNode(grp,obj);
            nodo.addNodeListener(this);
            nodo.addPropertyChangeListener(this);
            return new Node[]{nodo};
        }
    }

    @Override
    protected void addNotify() {
        super.addNotify();
    	try{
            // With 2 readers and 3 sections, the 5-slot array holds readers at slots 0–1 and
            // sections at 2–4. A null list is caught and printed, and no keys are set.
            Object [] res=new Object[secciones.size()+lectores.size()];
            System.arraycopy(secciones.toArray(), 0, res, 0, secciones.size());
            System.arraycopy(lectores.toArray(), 0, res, secciones.size(), lectores.size());
	    	setKeys(res);
            refresh();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    // NodeListener implementation
    @SuppressWarnings("static-access")
    public void childrenAdded(NodeMemberEvent nme) {
        this.refresh();
    }

    @SuppressWarnings("static-access")
    public void childrenRemoved(NodeMemberEvent nme) {
        this.refresh();
    }

    @SuppressWarnings("static-access")
    public void childrenReordered(NodeReorderEvent nre) {
        this.refresh();
    }

    @SuppressWarnings("static-access")
    public void nodeDestroyed(NodeEvent ne) {
        this.refresh();
    }
        
       
    @SuppressWarnings("static-access")
	public void propertyChange(PropertyChangeEvent evt) {
        // setKeys runs only in addNotify, so these re-read lists become keys on the next
        // addNotify.
        secciones = grp.getSeccionList();
        lectores = grp.getLectorList();
        this.refresh();
    }
}
