/*
 * Runs two background jobs over the loaded project's users and fingerprint readers, fetching
 * services from CentralLookup and a Protocolo chosen by each reader's section and the protocol
 * version. DeleteOldUsersWorker, a TimerTask, finds users expired as of now. For each of their
 * readers with a known local nid it builds a fingerprint-deletion worker, and it deletes each user
 * record. Only after all users are handled does it run the queued deletions one at a time, mark
 * every affected reader unsynchronized, reload the users, groups and reader-network windows, and
 * show a sync reminder. AliveReaderWorker, a SwingWorker, builds an alive query for every reader
 * and runs them one after another, waiting for each.
 */
package com.bravoto.finger.workers;

import com.bravoto.fingerprint.auxiliar.protocolo.ProtocolFactory;
import com.bravoto.fingerprint.auxiliar.protocolo.Protocolo;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.NidsUsuarioService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;
import com.bravoto.fingerprint.workers.ProtocolWorkers;
import com.bravoto.uiutils.UIExclusiveAccessMutex;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.Cancellable;

public class RefreshWorkers {
    private final ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    
    private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * The version is later passed to ProtocolFactory to pick the protocol for each reader.
     */
    public DeleteOldUsersWorker getDeleteOldUsersWorker(int version){
        return new DeleteOldUsersWorker(version);
    }
    
    public AliveReaderWorker getAliveReaderWorker(int version){
        return new AliveReaderWorker(version);
    }
    
    // Borra los usuarios caducados y lanza el borrado de sus huellas en los lectores.
    public class DeleteOldUsersWorker extends TimerTask {
    	/**
    	 * The initial value is always replaced by the constructor argument.
    	 */
    	private int version = 2;
        public DeleteOldUsersWorker(int version) {
			this.version = version;
        }
        
        @Override
        public void run( ) {
            try {
                StatusDisplayer.getDefault().setStatusText(bundle.getString("EjecutandoUnProceso"));
                logger.debug("[RefreshWorkers.run]:: Iniciando borrado usuarios antiguos ...");

                UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
                LectorService srvLect = CentralLookup.getDefault().lookup(LectorService.class);
                VistaUsuarioLectorService srvVis = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
                // Treats any missing service as "no project loaded" and stops before anything is
                // read or deleted.
                if (srvUsr == null || srvLect == null || srvVis == null) {
                    logger.debug("[RefreshWorkers.run]:: No hay proyecto cargado. Se aborta el proceso de borrado de usuarios antiguos");
                    return;
                }
                // Primero buscar lista de usuarios antiguos
                List<Usuario> viejos = srvUsr.findUsuariosCaducados(new Date());
                // A null list would throw here, and the outer catch would end the run.
                logger.debug("[RefreshWorkers.run]:: Se borraran "+viejos.size()+" usuarios antiguos.");
                // Recorrer cada usuario y sacar su(s) lector(es)
                // Preparar el borrado de huella en su(s) lector(es) y borrar el usuario.
                ArrayList<SwingWorker> workers = new ArrayList<SwingWorker>();
                // A reader is added before the protocol and nid checks, so it is marked
                // unsynchronized even when no deletion is queued for it. A reader shared by
                // several expired users appears once per user.
                List<Lector> sincronizar = new ArrayList<Lector>();
                for (Usuario usuario : viejos) {
                    List<Lector> avisar = srvVis.obtenerLectoresUsuario(usuario.getIdentificador());
                    for (Lector lector : avisar) {
                        // Programar borrado de huella sobre este lector
                        // Primero obtener protocolo adecuado
                        sincronizar.add(lector);
                        // A null protocol skips the deletion for this reader but keeps it in
                        // sincronizar.
                        Protocolo prt = ProtocolFactory.getProtocoloSegunVersion(lector.getIdSeccion(),version);
                        if (prt != null) {
                            // Traducir el Usuario al nid local del Lector
                            int nidABorrar = getNidParaUsuarioyLector(usuario,lector);
                            if (nidABorrar == -1) {
                                logger.debug("[RefreshWorkers.run]:: nos saltamos el borrado en "+lector.getNombre());
                                logger.debug("[RefreshWorkers.run]:: no se encuentra el nid local");
                                continue;
                            }
                            // The worker is only built here. It is executed after the loop, by
                            // which time the user record has already been deleted, so it carries
                            // the identifier captured now.
                            ProtocolWorkers.DeleteFingerWorker work = new ProtocolWorkers(prt, null).getDeleteFingerWorker(lector, nidABorrar, usuario.getIdentificador());
                            workers.add(work);
                        }
                    }
                    // Borrar usuario
                    try {
                        // A failed delete is logged and the loop continues. Fingerprint deletions
                        // already queued for this user still run.
                        srvUsr.eliminarUsuario(usuario);
                    } catch (Exception e) {
                        logger.error("[RefreshWorkers.run]:: Error obtenido:",e);
                    }
                }
                // Ejecutar cada borrado y esperar a que termine.
                for (SwingWorker worker : workers) {
                    // Calling get right after execute blocks this thread until each deletion
                    // finishes, so the deletions run strictly in sequence. An ExecutionException
                    // is logged and the next deletion proceeds; an InterruptedException reaches
                    // the outer catch and abandons the remaining steps.
                    worker.execute();
                    try {
                        worker.get();
                    } catch (ExecutionException ex) {
                        logger.error("Error obtenido:",ex);
                    }
                }
                // Marcar todos los lectores afectados con sincronizado = false
                for (Lector lector : sincronizar) {
                    // Each entry is marked in turn, so a reader listed twice is marked twice.
                    srvLect.marcaLectorDesincronizado(lector.getIdLector());
                }
                // Refrescar ventana de usuarios
                refreshUsersWindow();
                // Recordar al usuario que debe sincronizar los lectores.
                if ((viejos != null) && (!viejos.isEmpty())) {
                    // Shown only when at least one expired user was found, since deleting
                    // fingerprints leaves the readers needing synchronization.
                    NotifyDescriptor.Message msg = new NotifyDescriptor.Message(bundle.getString("recordatorioSincronizacion"));
                    DialogDisplayer.getDefault().notify(msg);
                }
            }
            catch (Exception e) {
                logger.error("Error obtenido:",e);
            }
            logger.debug("[RefreshWorkers.run]:: fin del borrado de usuarios antiguos");
        }
        
        @Override
        public boolean cancel() {
           // Returns true without calling TimerTask.cancel, so the task's schedule is unaffected.
           return true;
        }
    }
    
    // Actualizar la ventana de usuarios
    private void refreshUsersWindow() {
        try {
            logger.debug("[RefreshWorkers.refreshUsersWindow]:: preparados para recargar ventana usuarios");
            // Holds the lock on the UIExclusiveAccessMutex class object, so any other code that
            // synchronizes on it waits until all three windows are reloaded. Each window is
            // reloaded only if its default instance exists.
            synchronized(UIExclusiveAccessMutex.class){
                if (UsuariosTopComponent.getDefault() != null) {
                    UsuariosTopComponent.getDefault().cambioDeProyecto();
                    logger.debug("[RefreshWorkers.refreshUsersWindow:: ventana usuarios recargada");
                }
                if (UsuariosGrupoTopComponent.getDefault() != null) {
                    UsuariosGrupoTopComponent.getDefault().cambioDeProyecto();
                    logger.debug("[RefreshWorkers.refreshUsersWindow:: ventana usuarios recargada");
                }
                if (RedLectoresTopComponent.getDefault() != null) {
                    RedLectoresTopComponent.getDefault().cambioDeProyecto();
                    logger.debug("[RefreshWorkers.refreshUsersWindow:: ventana usuarios recargada");
                }
            }
        }
        catch (Exception e) {
            logger.error("[RefreshWorkers.refreshUsersWindow:: no se ha podido recargar ventana usuarios");
            // Any exception from one window's reload skips the windows after it.
            e.printStackTrace();
        }
        logger.debug("[RefreshWorkers.refreshUsersWindow:: ventana usuarios recargada");
    }
    
    // Obtener el nid de un usuario para ese lector
    // Devuelve -1 si no se encuentra
    private int getNidParaUsuarioyLector(Usuario usr, Lector lector) {
        NidsUsuarioService srvNids = 
            	(NidsUsuarioService)CentralLookup.getDefault().
            		lookup(NidsUsuarioService.class);
        // Per the comment above, -1 means no local nid. If the service is absent, this call
        // throws, and the outer catch in DeleteOldUsersWorker.run ends that run.
        return srvNids.getNid(usr, lector);
    }
    
    // Consulta alive de todos los lectores del proyecto.
    public class AliveReaderWorker extends SwingWorker implements Cancellable 
    {
    	/**
    	 * The initial value is always replaced by the constructor argument.
    	 */
    	private int version = 1;
    	
    	public AliveReaderWorker(int version)
    	{
    		this.version = version; 
    	}
    	
        @Override
        protected Object doInBackground() 
        {
            logger.debug("Comprobando estado de lectores");
            // Unlike DeleteOldUsersWorker.run, this does not check that the service is present. A
            // throw here ends doInBackground, and this worker's get reports it as an
            // ExecutionException.
            LectorService srvLect = 
                	(LectorService)CentralLookup.getDefault().
                		lookup(LectorService.class);
            List<Lector> listaLectores = srvLect.findLectorEntities();

            // Programar consulta alive en cada uno de los lectores
            ArrayList<SwingWorker> workers = 
                	new ArrayList<SwingWorker>();
            for (Lector lector : listaLectores) 
            {
            	// The try wraps each reader on its own, so one reader's protocol or
            	// worker-creation error is logged and the remaining readers are still queued.
            	try
            	{
                Protocolo prt = ProtocolFactory.getProtocoloSegunVersion(lector.getIdSeccion(),version);
                if (prt != null) 
                {
            		ProtocolWorkers.AliveWorker work = new ProtocolWorkers(prt, null).getAliveWorker(lector.getId(), lector.getIdSeccion());
            		workers.add(work);
                }
            	}
            	catch(Exception ee)
            	{
            	logger.error("error durante la comprobacion estado alive");
            	logger.error("Error obtenido:",ee);
            	}
            }
            // Ejecutar cada consulta y esperar a que termine.
            for (SwingWorker worker : workers) {
                // Each alive query is started and awaited before the next one, so readers are
                // polled one at a time inside this worker's background thread.
                worker.execute();
                try {
                    worker.get();
                } catch (InterruptedException ex) {
                    logger.error("Error obtenido:",ex);
                } catch (ExecutionException ex) {
                    logger.error("Error obtenido:",ex);
                }
            }
            // The result carries no data; callers learn reader state only through what the alive
            // workers themselves do.
            return null;
        }
        
        @Override
        public boolean cancel() {
           // Returns true without stopping this SwingWorker; queries already running continue.
           return true;
        }
    }
}
