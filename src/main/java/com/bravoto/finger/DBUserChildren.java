/*
 * Node child factory that shows the Usuario entities returned by the UsuarioService found through
 * CentralLookup. Each entity is wrapped in a UsuarioNode tied to the given project. The entity
 * collection is fetched once, in the constructor, and createKeys replays that same snapshot each
 * time it runs.
 */
package com.bravoto.finger;

import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.nodos.usuarios.UsuarioNode;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.util.Collection;
import java.util.List;

import org.openide.nodes.ChildFactory;
import org.openide.nodes.Node;

public class DBUserChildren extends ChildFactory<Usuario> {
  private final FingerReaderProject project;
  private Collection<Usuario> Usuarios=null;
  private UsuarioService srvUsr=null;

  public DBUserChildren(FingerReaderProject pr) {
    this.project = pr;
    srvUsr=CentralLookup.getDefault().lookup(UsuarioService.class);
    // The query runs eagerly and only once, so users added later appear only in a new factory.
    Usuarios=srvUsr.findUsuarioEntities();
  }
   
  @Override
  protected boolean createKeys(List<Usuario> list) {
      for(Usuario u:Usuarios){
          list.add(u);
      }
    // Returning true tells ChildFactory the key list is complete and no further batches follow.
    return true;
  }

  @Override
  protected Node createNodeForKey(Usuario s) {
    return new UsuarioNode(s,this.project);
  }
}
