package com.bravoto.finger;

import com.bravoto.fingerprint.actions.incidencias.Incidencias;
import com.bravoto.fingerprint.negocio.services.CentralLookup;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.netbeans.api.project.ui.OpenProjects;

/**
 * Acts on open-project changes only while a main project is set.
 */
public class ProjecSetAsMainListener implements PropertyChangeListener {

    @Override
    public void propertyChange(PropertyChangeEvent evt) {

        FingerReaderProject project = (FingerReaderProject) OpenProjects.getDefault().getMainProject();

        if (project != null) {
            // For MainProject these steps run in order: database, device detector, windows,
            // drivers, backup scheduling, then a first backup if none exists.
            if (evt.getPropertyName().equalsIgnoreCase("MainProject")) {
                
                project.initDataBase();
                
                //vamos a registrar el servicio de administración de huellas...
                Installer.ensureDeviceDetectorIsInitialized();
                
                //siempre que cambiamos de proyecto, reconstruimos las ventanas
                project.refreshWindows2();

                //para que los drivers se inicien
                project.startDrivers();

                //Inicializamos los workers para tomar copias de seguridad automáticas
                System.out.println("[ProjecSetAsMainListener.propertyChange]:: initBackupBBDDWorkers...");
                Installer.initBackupBBDDWorkers();

                //si el proyecto no tiene copia de seguridad de la BBDD, la realizamos
                if (project.getBckBBDD() == null) {
                    project.backupProjectBBDD();
                }

            }
            // Runs for every property change while a main project is set, not only MainProject.
            // The lookup must hold an Incidencias, or the next line throws.
            System.out.println("Cambio de proyecto a \"" + project.getName() + "\" " + evt.getPropertyName() + " " + evt.getOldValue() + " " + evt.getNewValue() + " " + evt.getPropagationId());

            CentralLookup.getDefault().lookup(Incidencias.class).actionPerformed(null);

        }
    }

}
