/*
 * Thread that idles in 500 ms sleeps until it is stopped, with two ways to stop it. cancel(), used
 * by the platform's Cancellable callers, notifies the listener and then interrupts. cancel2()
 * clears the loop flag and interrupts without notifying.
 */
package com.bravoto.finger;

import org.openide.util.Cancellable;

public class GenericWorker extends Thread implements Cancellable{
    
    public interface ThreadListener { void ThreadCancelled(); }
  
    private ThreadListener listener;
    private boolean seguir=true;
    
    
    @Override
    public boolean cancel() {
        
        
        // The listener is called directly, so setThreadListener must be called before cancel.
        listener.ThreadCancelled();
        this.interrupt();
        
        return true;
    }
    
    public boolean cancel2() {
         
        seguir=false;
        this.interrupt();
        
        return true;
    }

    
    @Override
    public void run() {
                
        
        while (seguir) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                // Restores the interrupt status that the exception cleared, then leaves the loop.
                Thread.currentThread().interrupt();
                break;
            }
        }
        
        
    }

    public void setThreadListener(ThreadListener threadListener) {
        listener = threadListener;
    }
    
    
    
}
