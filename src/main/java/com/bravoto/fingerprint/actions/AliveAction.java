/*
 * Checks which fingerprint readers in the main project answer a status query, marks the silent
 * ones as not synchronised, and then recomputes the sync state of the rest by comparing user
 * counts. The constructor registers a listener on Protocolo2Impl status events that removes each
 * replying reader from the static pending list. actionPerformed starts one AliveReaderWorker at a
 * time, guarded by the static started flag that done() clears. The worker fills the pending list,
 * sends an alive query per reader in sequence, waits, reports whoever is still pending and then
 * refreshes the others. With no main project, a version 1 project or a locked project, the run
 * ends without touching any reader.
 */
package com.bravoto.fingerprint.actions;

import com.bravoto.core.StatusEvent;
import com.bravoto.core.StatusListener;
import com.bravoto.devicesdetector.DeviceDetector;
import com.bravoto.finger.FingerReaderProject;
import com.bravoto.fingerprint.auxiliar.protocolo.NotifyUtil;
import com.bravoto.fingerprint.auxiliar.protocolo.ProtocolFactory;
import com.bravoto.fingerprint.auxiliar.protocolo.Protocolo;
import com.bravoto.fingerprint.auxiliar.protocolo.Protocolo2Impl;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.NidsUsuarioService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.workers.ProtocolWorkers;

import java.awt.event.ActionEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.awt.StatusDisplayer;

public class AliveAction extends AbstractAction {

    /**
     * Lectores que aún no han respondido al status query; se quita cada lector
     * que responde.
     */
    private static volatile List<Lector> listaLectoresNoRespondido;
    private final static ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
    /**
     * Static, so it is shared by every AliveAction instance: a second trigger while a check is
     * running does nothing.
     */
    private static boolean started = false;
    private final Logger logger = org.apache.log4j.Logger.getLogger(this.getClass().getName());
    /**
     * These service fields stay null until setEstadoRealConexionLectores assigns them during a
     * run.
     */
    private VistaUsuarioLectorService srvVista = null;
    private NidsUsuarioService srvNids = null;
    private LectorService srvLect;
    /**
     * Set in the constructor and used by the worker to get the system port list that decides
     * whether a reader's section is enabled.
     */
    private DeviceDetector devDetector = null;

    public AliveAction() {

        // The listener is registered statically, so each new AliveAction adds one more listener. A
        // reply that arrives before any run, while the pending list is still null, is ignored.
        Protocolo2Impl.addStatusEventListener(new StatusListener() {

            @Override
            public void statusRec(StatusEvent se) {
                FingerReaderProject proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
                // Replies are only tracked for protocol version 2 projects; the project is taken
                // from CentralLookup, not from OpenProjects as in the worker.
                if (proj.getVersion() == 2) {
                    LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);
                    // Buscamos el lector que ha respondido en el proyecto activo.
                    Lector found = srvLec.getLectorByIdYConStr(se.getId(), se.getCom());
                    // remove(Object) takes the reader out of the pending list by equality with the
                    // Lector found by id and connection string.
                    if (found != null) {
                        if (listaLectoresNoRespondido != null) {
                            // Ha respondido: ya no está pendiente.
                            listaLectoresNoRespondido.remove(found);
                        }
                    } else {
                        System.out.println("Error. No se encuentra al lector que ha respondido al status query.");
                    }
                }
            }
        });
        devDetector = CentralLookup.getDefault().lookup(DeviceDetector.class);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only one worker runs at a time; done() resets the flag so that the next trigger starts a
        // new run.
        if (!started) {
            started = true;
            new AliveReaderWorker().execute();
        }
    }

    public class AliveReaderWorker extends SwingWorker {

        @Override
        protected Object doInBackground() throws Exception {
            try {
                // The project checked here is the IDE main project, cast to FingerReaderProject.
                FingerReaderProject proj = (FingerReaderProject) OpenProjects.getDefault().getMainProject();
                if (proj == null) {
                    return null;
                }
                if (proj.getVersion() == 1) {
                    return null;
                }

                if (proj.isLocked()) {
                    // Con el proyecto bloqueado no se hace nada con los lectores.
                    return null;
                }

                StatusDisplayer.getDefault().setStatusText(java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("IniciandoTestLectores"));
                LectorService srvLect = CentralLookup.getDefault().lookup(LectorService.class);
                // These are all readers of the project; the pending list below starts with the
                // same readers and loses each one as its status reply arrives.
                List<Lector> listaLectores = srvLect.findLectorEntities();

                // inicializamos la lista de lectores no respondido como si
                // todos hubieran sido no respondido y se van limpiando.
                listaLectoresNoRespondido = Collections.synchronizedList(srvLect.findLectorEntities());

                ArrayList<SwingWorker> workers = new ArrayList<SwingWorker>();
                for (Lector lector : listaLectores) {
                    // Si la seccion esta en estado Disabled no hacemos el test de lector.
                    if (!lector.getIdSeccion().isEnabled(devDetector.getListaPuertosSistema())) {
                        logger.info("[AliveReaderWorker.doInBackground]:: Se excluye el lector " + lector.getNombre() + " del proceso de comprobación de estado de lectores ya que pertenece a una sección desactivada");
                        listaLectoresNoRespondido.remove(lector);
                        continue;
                    }
                    try {
                        // No query is sent when the factory returns no protocol or throws, so that
                        // reader stays pending and is reported offline.
                        if (proj.getVersion() == 2) {
                            Protocolo prt = ProtocolFactory.getProtocoloSegunVersion(lector.getIdSeccion(), proj.getVersion());
                            if (prt != null) {
                                ProtocolWorkers.AliveWorker work1 = new ProtocolWorkers(prt).getAliveWorker(lector.getId(), lector.getIdSeccion());
                                workers.add(work1);
                            }

                        }
                    } catch (Exception ee) {
                    }
                }
                // execute followed by get() runs the alive workers one after another. An
                // ExecutionException from get() jumps to the outer catch, which skips the report
                // and the sync step.
                for (SwingWorker workerN : workers) {
                    workerN.execute();
                    // Esperar a que termine...
                    workerN.get();
                }
                try {
                    System.out.println("[AliveReaderWorker.doInBackground]:: Esperando StatusQueryAck durante 15 segundos...");
                    // A fixed 4000 ms pause gives the listener time to remove late replies before
                    // the pending list is read.
                    Thread.sleep(4000);
                    System.out.println("Fin espera...");
                } catch (InterruptedException ex) {
                    logger.error("[AliveReaderWorker.doInBackground]:: " + ex);
                }

                if (listaLectoresNoRespondido != null && listaLectoresNoRespondido.size() > 0) {
                    // Muestra los lectores que no han respondido al status query
                    List<Lector> pendientes;
                    // A synchronizedList must be locked by hand to copy it, because the listener
                    // can still remove entries during the copy.
                    synchronized (listaLectoresNoRespondido) {
                        pendientes = new ArrayList<Lector>(listaLectoresNoRespondido);
                    }
                    // Offline readers are removed here, so only the responders and the
                    // disabled-section readers get their sync state recomputed.
                    listaLectores.removeAll(pendientes);
                    StringBuilder sb = new StringBuilder(bundle.getString("LectoresOffline")).append("\n ");
                    Lector lect;
                    for (Iterator<Lector> it = pendientes.iterator(); it.hasNext();) {
                        lect = it.next();
                        // Each offline reader is saved as not synchronised. A failed save is only
                        // logged, and the loop goes on with the next reader.
                        lect.setSincronizado(false);

                        logger.trace("[AliveReaderWorker.doInBackground]::  lector " + lect.getNombre() + " offline");

                        try {
                            srvLect.edit(lect);
                        } catch (Exception ex) {
                            logger.error("[AliveReaderWorker.doInBackground]::  no se ha podido actualizar el estado de conexión del lector " + lect.getNombre() + ": " + ex);
                        }
                        sb.append(lect.getNombre()).append("\n ");
                    }
                    try {
                        SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy hh:mm");
                        // The title is the "atencion" text plus the current date and time, and the
                        // body lists one offline reader name per line.
                        NotifyUtil.info(bundle.getString("atencion") + " " + sd.format(new Date()), sb.toString(), false);
                        StatusDisplayer.getDefault().setStatusText(bundle.getString("atencion") + " " + sb);
                    } catch (java.lang.Exception e) {
                        logger.error("[AliveReaderWorker.doInBackground]::  " + e);
                    }
                } else {
                    StatusDisplayer.getDefault().setStatusText(java.util.ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("todosLectoresOk"));
                }
                setEstadoRealConexionLectores(listaLectores);
            } catch (Exception er) {
                logger.error("[AliveReaderWorker.doInBackground]::  " + er);
            }

            return null;
        }

        /**
         * Refreshes each reader through the version 2 protocol and counts its users in two ways:
         * the user view of the reader and the stored NIDs. A count mismatch marks the reader not
         * synchronised. The users, the user states and the reader are then saved, with failures
         * logged per reader. At the end, the reader network window is reloaded if it is open.
         */
        private void setEstadoRealConexionLectores(List<Lector> listaLectores) {
            srvVista = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
            srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);
            srvLect = CentralLookup.getDefault().lookup(LectorService.class);
            for (Lector lector : listaLectores) {
                // The version is passed as 2 whatever the project says, and the result is cast to
                // Protocolo2Impl.
                Protocolo2Impl prt = (Protocolo2Impl) ProtocolFactory.getProtocoloSegunVersion(lector.getIdSeccion(), 2);
                prt.refrescarEstadoLector(lector);
                int usuariosLector = srvVista.obtenerUsuariosLector(lector.getIdLector()).size();
                int usuariosBD = srvNids.countNidsDeLector(lector);
                int claseLector = lector.getClase();
                // For class 1 readers, a true trades flag and a true blocked flag each add one to
                // the expected count. For example, 10 NIDs with trades true and blocked false
                // expect 11 users, so a reader reporting 11 is synchronised and one reporting 10
                // is not.
                if (claseLector == 1) {
                    if (lector.getTrades()) {
                        usuariosBD++;
                    }

                    if (lector.getBlocked()) {
                        usuariosBD++;
                    }
                }

                // This trace queries both services again and logs the raw NID count, without the
                // class 1 additions.
                logger.trace("[ProtocolWorkers.setEstadoRealSincronizacionLectores]:: lector " + lector.getNombre() + ", nidSize=" + srvNids.countNidsDeLector(lector) + ",  nidNumUsuLec=" + srvVista.obtenerUsuariosLector(lector.getIdLector().intValue()).size());

                if (usuariosBD != usuariosLector) {
                    logger.trace("[ProtocolWorkers.setEstadoRealSincronizacionLectores]:: lector " + lector.getNombre() + " no sincronizado");
                    lector.setSincronizado(false);
                } else {
                    logger.trace("[ProtocolWorkers.setEstadoRealSincronizacionLectores]:: lector " + lector.getNombre() + " sincronizado");
                    lector.setSincronizado(true);
                }

                try {
                    srvLect.guardarUsuarios(lector);
                    srvLect.actualizaEstadosUsuariosLector(lector);
                    srvLect.edit(lector);
                } catch (Exception ex) {
                    logger.error("[ProtocolWorkers.setEstadoRealSincronizacionLectores]:: no se ha podido actualizar el estado de sincronización del lector " + lector.getNombre() + ": " + ex);
                }

            }
            logger.debug("[AliveReaderWorker.setEstadoRealConexionLectores] entrada::  listaLectores=" + listaLectores);
            // Si está abierta la ventana de la red de lectores la recargamos para que se actualicen los valores
            if (RedLectoresTopComponent.getDefault() != null) {
                RedLectoresTopComponent.getDefault().cambioDeProyecto();
                logger.debug("[AliveReaderWorker.setEstadoRealConexionLectores:: ventana usuarios recargada");
            }

        }

        @Override
        protected void done() {
            // done() runs after doInBackground finishes, and doInBackground catches its own
            // exceptions, so the started flag is cleared after every run.
            super.done();
            started = false;
        }
    }
}
