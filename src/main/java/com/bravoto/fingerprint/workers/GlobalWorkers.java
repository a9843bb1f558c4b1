package com.bravoto.fingerprint.workers;

import com.bravoto.fingerprint.auxiliar.protocolo.ProtocolFactory;
import com.bravoto.fingerprint.auxiliar.protocolo.Protocolo;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.NidsUsuarioService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.utils.BaseUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.openide.awt.StatusDisplayer;
import org.openide.util.Cancellable;

/**
 * Clase de generación de workers que no están relacionados con ningún lector específico
 * 
 */
public class GlobalWorkers {

        /**
         * Shared by both inner worker classes for status text and logging.
         */
        private final ResourceBundle bundle = java.util.ResourceBundle.getBundle("com/bravoto/fingerprint/auxiliar/Bundle");
        private final Logger logger = Logger.getLogger(getClass().getName());

    /**
     * obtiene el TimeTask que borra los usuarios caducados
     * @param version versión del protocolo
     * @return the DeleteOldUsersWorker
     */
    public DeleteOldUsersWorker getDeleteOldUsersWorker(int version){
        // Returns a new task on each call, because a TimerTask can be scheduled only once.
        return new DeleteOldUsersWorker(version);
    }
    /**
     * obtiene el worker que mantiene los lectores "vivos"
     * @param version versión del protocolo
     * @return the AliveReaderWorker
     */
    public AliveReaderWorker getAliveReaderWorker(int version){
        return new AliveReaderWorker(version);
    }

    /**
     * Clase que borra los usuarios caducados del sistema
     */
    public class DeleteOldUsersWorker extends TimerTask{
        private int version=2;
        /**
         * Crea un nuevo DeleteOldUsersWorker
         */
        public DeleteOldUsersWorker(int version){
            this.version = version;            
        }

        /**
         * Runs on the Timer thread and blocks it until every delete worker finishes. For each
         * expired user, the delete workers are built with the nid resolved, then the user is
         * removed locally. The reader deletions run only after all users are processed, and
         * readers are marked last.
         */
        @Override
        public void run() {
        try{
            
        StatusDisplayer.getDefault().setStatusText(bundle.getString("EjecutandoUnProceso"));
        logger.debug("Iniciando borrado usuarios antiguos");
        UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
        LectorService srvLect = CentralLookup.getDefault().lookup(LectorService.class);
        VistaUsuarioLectorService srvVis = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
        // Selects users whose expiry falls before now shifted by -1 day. An empty list still runs
        // the later steps, with nothing to do.
        List<Usuario> viejos = srvUsr.findUsuariosCaducados(BaseUtils.sumarDiasFecha(new Date(),-1));
        logger.debug("Se borraran "+viejos.size()+" usuarios antiguos.");
        // workers que se ejecutaran de forma global, independientemente de ser ordenes sobre un lector especifico
        ArrayList<SwingWorker> workers = new ArrayList<SwingWorker>();
        // lectores a los que hay que marcar como pendientes de sincronizacion porque se ha cambiado el usuario
        List<Lector> sincronizar = new ArrayList<Lector>();
        for(Usuario usuario : viejos){
            // buscamos todos los lectores a los que afecta para borrar en ellos el usuario
            List<Lector> avisar = srvVis.obtenerLectoresUsuario(usuario.getIdentificador());
            for(Lector lector : avisar){
                // Added for every affected reader, even when no protocol or nid is found. It is
                // added once per user, so a reader shared by several users is marked several
                // times.
                sincronizar.add(lector);                
                Protocolo prt = ProtocolFactory.getProtocoloSegunVersion(lector.getIdSeccion(), version);
                if(prt!=null){                    
                    // buscamos el nid de ese usuario relacionado con este lector
                    int nidABorrar = getNidParaUsuarioyLector(usuario, lector);
                    // -1 means no local nid: nothing is sent to this reader, but it is still
                    // marked below.
                    if(nidABorrar==-1){
                        logger.debug("nos saltamos el borrado en "+lector.getNombre());
                        logger.debug("no se encuentra el nid local");                        
                    }else{
                        ProtocolWorkers.DeleteFingerWorker work1 = new ProtocolWorkers(prt,null).getDeleteFingerWorker(lector, nidABorrar,
                        usuario.getIdentificador());
                        workers.add(work1);
                    }
                }
            }
            // despues de encolar todos los trabajos de borrado de ese usuario, podemos borrarlo
            try{
                // A failure here is only logged. The delete workers already queued for this user
                // still run.
                srvUsr.eliminarUsuario(usuario);
            }catch(Exception e){
                logger.error("Error obtenido:",e);
            }
        }
            // ejecutamos los trabajos uno por uno
            for(SwingWorker workerN : workers){
                // Calling execute then get runs the workers one at a time. A worker that throws
                // surfaces as ExecutionException, which is logged, and the next worker proceeds.
                workerN.execute();
                try {
                    workerN.get();
                } catch (ExecutionException ex) {
                    logger.error("Error obtenido:",ex);
                }
            }
            // ahora que se han ejecutado todos los envios podemos marcar esos lectores como desincronizados
            // para forzar la sincronizacion en el siguiente acceso
            for(Lector lector : sincronizar){
                srvLect.marcaLectorSincronizado(lector.getIdLector());
            }
        }catch(Exception e){
            logger.error("Error obtenido:",e);
        }                  
         logger.debug("fin del borrado de usuarios antiguos");       
        }

        @Override
        public boolean cancel() {
            return true;
        }
    }

   /**
    * Obtiene el nid local para un usuario y un lector
    * @param usr el usuario que queremos identificar su nid para el lector
    * @param lector el lector del cual queremos obtener el nid del usuario
    * @return el nid a utilizar, -1 si no se encuentra.
    */
   private int getNidParaUsuarioyLector(Usuario usr, Lector lector){
       // Looks the service up again on every call.
       NidsUsuarioService srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);
       return srvNids.getNid(usr, lector);
   }
   /**
    *  Worker que ejecuta la comprobación de los lectores en la red.
    */
   public class AliveReaderWorker extends SwingWorker implements Cancellable{
       private int version = 1;
       /**
        * crea un nuevo AliveReaderWorker
        */
       public AliveReaderWorker(int version){
           this.version = version;
       }

       /**
        * Runs off the event thread. A reader whose protocol or worker cannot be built is logged
        * and skipped, and the others still get an alive request.
        */
       @Override
       protected Object doInBackground() {
        logger.debug("Comprobando estado de lectores");
           LectorService srvLect = CentralLookup.getDefault().lookup(LectorService.class);
           List<Lector> listaLectores = srvLect.findLectorEntities();
           ArrayList<SwingWorker> workers = new ArrayList<SwingWorker>();
           for(Lector lector : listaLectores){
               try{
                    Protocolo prt = ProtocolFactory.getProtocoloSegunVersion(lector.getIdSeccion(), version);
                   if(prt!=null){
                       // enviamos una peticion alive al lector para mantener verificado su estado                    
                       ProtocolWorkers.AliveWorker work1 = new ProtocolWorkers(prt,null).getAliveWorker(lector.getId(),
                               lector.getIdSeccion());
                       workers.add(work1);
                   }
                   
               }catch(Exception ee){                    
                    logger.error("error durante la comprobacion estado alive");
                    logger.error("Error obtenido:",ee);
               }
           }
        for(SwingWorker workerN : workers){
            // Runs one reader at a time. An interrupted or failed wait is logged and the next
            // reader proceeds. The result is always null.
            workerN.execute();
            try {
                workerN.get();
            } catch (InterruptedException ex) {
                logger.error("Error obtenido:",ex);
            } catch (ExecutionException ex) {
                logger.error("Error obtenido:",ex);
            }
        }
        return null;
        }
       
           @Override
           public boolean cancel() {
               return true;
           }
   }
}
