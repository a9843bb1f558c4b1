/*
 * Context action that deletes a selected FingerUser from its project, and optionally from every
 * installed reader that holds it. It first checks that the user belongs to the current main
 * project. If the project is not locked, it asks for confirmation and runs a task under a progress
 * dialog. That task asks whether to delete from the readers too, deletes the user from the
 * project, and on yes sends DeleteFinger to each reader that knows the user, waiting on each
 * worker. Finally it notifies the project's listeners.
 */
package com.bravoto.finger;

import com.bravoto.finger.api.Finger;
import com.bravoto.finger.api.FingerReader;
import com.bravoto.finger.api.FingerUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.netbeans.api.progress.ProgressUtils;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

public class DeleteUserActionCookie extends CookieAction{

/**
 * Refreshed from the main project on each performAction and read by the task's Runnable.
 */
private FingerReaderProject project;
/**
 * Reassigned to the project's installed readers each time a user is removed from readers.
 */
private Collection<FingerReader> lectores;
  
  protected int mode() {
    // The action is enabled only when exactly one node with the cookie is selected.
    return CookieAction.MODE_EXACTLY_ONE;
  }

  protected boolean enable(Node[] arg0) {
    return true;
  }

  protected Class<?>[] cookieClasses() {
    return new Class[]{FingerUserNode.class};
  }

  protected void performAction(final Node[] activatedNodes) {
      project=((FingerReaderProject) OpenProjects.getDefault().getMainProject());
      boolean mixed_user=false;
      for (int i = 0; i < activatedNodes.length; i++) {
          FingerUser u = (FingerUser) activatedNodes[i].getLookup().lookup(FingerUser.class);
          // A reference comparison: a user from any other open project blocks the deletion.
          if(u.project!=project) mixed_user=true;
      }
      if(mixed_user){
 NotifyDescriptor d0 =
            new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("errornosepuedeeliminarusuario"));
    DialogDisplayer.getDefault().notify(d0);
      }else{

    // When the project is locked, no confirmation is asked and the busy-channel message is shown
    // instead.
    if(!project.isLocked()){
    Runnable service=new Runnable() {
        // A field of the anonymous Runnable, set by the second dialog inside run().
        boolean eliminar_de_lectores=false;
        public void run(){
           FingerUser fn=null;
            // This question is asked from inside the task, while the progress dialog is showing.
            NotifyDescriptor d2 =
                    new NotifyDescriptor.Confirmation(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("deseaeliminarlosusuariostambiendeloslectores"),
                            ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("BORRAR"), NotifyDescriptor.YES_NO_OPTION);
    if (DialogDisplayer.getDefault().notify(d2) == NotifyDescriptor.YES_OPTION) {
                eliminar_de_lectores=true;
            }
        boolean afected=false;
    for (int i = 0; i < activatedNodes.length; i++) {
        fn=(FingerUser) activatedNodes[i].getLookup().lookup(FingerUser.class);
       try {
            // The project deletion happens before any reader command, so it stands even if a
            // reader step later fails.
            fn.project.deleteUser(fn, false);
            if(eliminar_de_lectores)
           {
              lectores=project.getInstallReaders();
              for(FingerReader read:lectores){
                   List<Finger> listFingerForReader=new ArrayList<Finger>();
                // Only readers that report the user get a command, each with a one-element list
                // holding that user's Finger.
                if(read.existUser(fn)){
                   afected=true;
                   Finger fi=read.getFingerforUser(fn);
                   listFingerForReader.add(fi);
                   SwingWorker w=((FingerReader)read).protocolo.DeleteFinger((FingerReader)read,listFingerForReader);
                   try {
                    w.execute();
                    // Blocks until this reader's worker finishes before the next reader is tried.
                    w.get();
                   } catch (InterruptedException ex) {
                        Exceptions.printStackTrace(ex);
                   } catch (ExecutionException ex) {
                        Exceptions.printStackTrace(ex);
                   }
                }
              }
           }
      } catch (Exception ex) {
          // A failure for one user is printed and the loop continues with the next node.
          Exceptions.printStackTrace(ex);
      }
       }
    // Uses the project of the last user looked up and notifies its listeners once, after all
    // deletions.
    fn.project.notifyListeners();
    }
   };
// Unlike the fingerprint action, this always uses the plural key. For one user the message reads
// as the count 1 followed by "_USUARIOS?".
NotifyDescriptor d =
        new NotifyDescriptor.Confirmation(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ESTÁS_SEGURO_DE_QUE_DESEAS_ELIMINAR_")+" "+  activatedNodes.length+" "+
            ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("_USUARIOS?"),
            ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("BORRAR"), NotifyDescriptor.YES_NO_OPTION);
if (DialogDisplayer.getDefault().notify(d) == NotifyDescriptor.YES_OPTION) {
    ProgressUtils.showProgressDialogAndRun(service,ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("borrando_usuario_proyecto"));
}
            }else{
    NotifyDescriptor d =  new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ERROR:_CANAL_OCUPADO"));
DialogDisplayer.getDefault().notify(d);
}
      }
  }
  
  public String getName(){
   Node[] root=getActivatedNodes();
   if(root.length>1){
    return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("BORRAR_SELECCIONADOS");
   }else
      return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("BORRAR");
  }

  @Override
  protected boolean asynchronous() {
    // true asks CookieAction to run performAction off the event thread.
    return true;
  }

  public HelpCtx getHelpCtx() {
    return null;
  }
}
