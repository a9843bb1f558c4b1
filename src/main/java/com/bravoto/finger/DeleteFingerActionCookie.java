/*
 * Context action that removes the fingerprints behind the selected nodes from the readers holding
 * them. After a yes/no confirmation it runs a task under a modal progress dialog. When the main
 * project is not locked, the task takes each node's Finger from its lookup and groups the fingers
 * by FingerReader. It then runs each reader's protocol DeleteFinger worker in turn, waiting for
 * one to finish before starting the next. A locked project shows a busy-channel message instead.
 */
package com.bravoto.finger;

import com.bravoto.finger.api.Finger;
import com.bravoto.finger.api.FingerReader;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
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

public final class DeleteFingerActionCookie extends CookieAction implements PropertyChangeListener{
/**
 * Counts the readers whose delete worker has been run. It is reset at the start of each
 * performAction.
 */
private int waitingworkers=0;
@Override
  protected int mode() {
    // MODE_SOME enables the action when one or more selected nodes offer the cookie.
    return CookieAction.MODE_SOME;
  }

  @Override
  protected boolean enable(Node[] arg0) {           
      return true;
  }

  @Override
  protected Class<?>[] cookieClasses() {
    return new Class[]{FingerNodeInterface.class};
  }

    public DeleteFingerActionCookie() {
    }

    @Override
  protected void performAction(final Node[] activatedNodes) {
 // The task's Runnable captures these lists, so they must stay effectively final.
 List<Finger> listFinger=new ArrayList<Finger>();
 List<FingerReader> listFingerReader=new ArrayList<FingerReader>();
 waitingworkers=0;
// The count is spliced into the question, with the singular key for fewer than two nodes. For
// example, 1 node uses "usuario" and 3 nodes use "_USUARIOS?".
NotifyDescriptor d =
        new NotifyDescriptor.Confirmation(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ESTÁS_SEGURO_DE_QUE_DESEAS_ELIMINAR_")+" "+  activatedNodes.length+" "+(activatedNodes.length<2?ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("usuario"):ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("_USUARIOS?")),
            ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("BORRAR"), NotifyDescriptor.YES_NO_OPTION);
   Runnable service1=new Runnable() {
        @Override
        public void run(){
            FingerReaderProject project=((FingerReaderProject) OpenProjects.getDefault().getMainProject());
            // The lock check happens inside the task, after confirmation, so the busy message
            // appears under the progress dialog.
            if(!project.isLocked()){
 try{
    // An exception while reading a node stops the scan, but the fingers gathered so far are still
    // deleted.
    for (int i = 0; i < activatedNodes.length; i++) {
        Finger fn=(Finger) activatedNodes[i].getLookup().lookup(Finger.class);
       if(fn!=null){
         // Each reader is listed once, using equals, so that each gets a single batched command.
         if(!listFingerReader.contains(fn.getFr()))
          listFingerReader.add(fn.getFr());
         listFinger.add(fn);
      }
     }
     }catch(Exception e){
     }
//recorremos la lista de lectores para borrar el/los usuarios
    for(FingerReader read:listFingerReader){
      List<Finger> listFingerForReader=new ArrayList<Finger>();
          //aqui montamos la lista de fingers de este lector concreto para mandar el comando al protocolo.
           for(Finger fin:listFinger){
              // Builds this reader's subset. For example, fingers on readers A, B, A give A a
              // two-element list.
              if(fin.getFr().equals(read)){
              listFingerForReader.add(fin);
      }
    }
           if(listFingerForReader.size()>0){
            // get() blocks the task thread until the worker is done, so readers are handled
            // strictly one after another.
            SwingWorker w=((FingerReader)read).protocolo.DeleteFinger((FingerReader)read,listFingerForReader);
            w.execute();
            try {
                //esperamos el resultado
                Object result=w.get();
            } catch (InterruptedException ex) {
                Exceptions.printStackTrace(ex);
            } catch (ExecutionException ex) {
                Exceptions.printStackTrace(ex);
                }
                // Incremented after the wait whether or not get() threw.
                waitingworkers++;
          }
     }
            }else{
            NotifyDescriptor d =  new NotifyDescriptor.Message(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("ERROR:_CANAL_OCUPADO"));
DialogDisplayer.getDefault().notify(d);

    }
}
   };
   if (DialogDisplayer.getDefault().notify(d) == NotifyDescriptor.YES_OPTION) {
       // The progress dialog stays up until the Runnable returns, which includes every blocking
       // get().
       ProgressUtils.showProgressDialogAndRun(service1,ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("BORRANDO_USUARIO_DEL_LECTOR_")+"...");
   }
  }

  @Override
  protected boolean asynchronous() {
    // false makes performAction run on the calling thread, which here is the event thread.
    return false;
  }
  
  public String getName(){
   Node[] root=getActivatedNodes();
   // The label switches to the plural form when more than one node is selected.
   if(root.length>1){
    return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("BORRAR_SELECCIONADOS");
   }else
      return ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("BORRAR");
  }

  @Override
  public HelpCtx getHelpCtx() {
    return null;
  }

    public void propertyChange(PropertyChangeEvent evt) {
    }
}
