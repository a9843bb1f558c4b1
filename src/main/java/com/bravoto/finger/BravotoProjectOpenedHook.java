/*
 * Project lifecycle hook that registers a ProjecSetAsMainListener on the global open-projects list
 * when the first hooked project opens. A static counter shared by every instance tracks how many
 * hooked projects are open.
 */
package com.bravoto.finger;

import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.ProjectOpenedHook;

public  class BravotoProjectOpenedHook extends ProjectOpenedHook {
   private static int numProjs=OpenProjects.getDefault().getOpenProjects().length;
   private static int cargado=0;
   public BravotoProjectOpenedHook(FingerReaderProject proj) {
    }

protected void projectOpened() {
  synchronized (this) {
        // cargado is static, so the listener is added only while the count is zero. Once every
        // counted project has closed, the next open registers another listener.
        if (cargado == 0) {  OpenProjects.getDefault().addPropertyChangeListener(new ProjecSetAsMainListener());
        }
    }
    cargado++;
  }

protected void projectClosed() {
    System.out.println("cerrado...");
  cargado--;
  numProjs=OpenProjects.getDefault().getOpenProjects().length;
  }

}
