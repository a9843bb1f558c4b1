/*
 * Runs reader-protocol operations on Swing background threads, one SwingWorker subclass per
 * operation, each created through a factory method of an outer object that holds the shared
 * Protocolo, section, message bundle and logger. Most workers send commands to a reader through
 * the protocol and then store the resulting reader state through a LectorService fetched from
 * CentralLookup. The mode workers switch the block, trade, unlock and security flags off and then
 * switch one on, or leave all four off. SincronizarWorker walks a list of readers, shows a
 * progress block per reader in a dialog, and hands each reader to protocolo.sincronizaLector,
 * which reports counts back through the worker's setter methods. After each reader it recomputes
 * every listed reader's synchronized flag from database counts, using the srvVista and srvNids
 * fields of the outer object.
 */
package com.bravoto.fingerprint.workers;

import com.bravoto.fingerprint.auxiliar.protocolo.Protocolo;
import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.NidsUsuarioService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.protocol.firm.v1_1.SystemParameterTable;
import com.bravoto.utils.CancellableJDialog;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.Cancellable;

/**
 * Every worker is an inner class, so it reads protocolo, seccion, bundle and logger from the
 * ProtocolWorkers instance that built it; workers from one instance all talk through the same
 * Protocolo.
 */
public class ProtocolWorkers {

    /**
     * Named after the runtime class, so log lines from every inner worker appear under the outer
     * class name.
     */
    private final Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * Only IncidenciasWorker checks this for null; every other worker calls it directly, so a null
     * protocol makes their doInBackground throw.
     */
    private Protocolo protocolo = null;
    /**
     * Loaded once per instance; every getString key used below must exist, or getString throws
     * MissingResourceException inside the worker.
     */
    private ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/fingerprint/auxiliar/Bundle");
    /**
     * Stays null when the one-argument constructor is used; SincronizarWorker reads it for its
     * progress labels and getNombreSeccion, so that worker needs an instance built with the
     * two-argument constructor.
     */
    private Seccion seccion = null;
    /**
     * Set on each call of SincronizarWorker.setEstadoRealSincronizacionLectores, together with
     * srvNids, and then used within that call.
     */
    private VistaUsuarioLectorService srvVista = null;
    private NidsUsuarioService srvNids = null;

    public ProtocolWorkers(Protocolo prot) {
        this.protocolo = prot;
    }

    public ProtocolWorkers(Protocolo prot, Seccion sec) {
        this.protocolo = prot;
        this.seccion = sec;
    }

    /**
     * Each factory method returns a new worker that has not started; the caller runs it with
     * execute() and reads the outcome through the worker's own getters or get().
     */
    public AddMultipleFingerandReaderWorker getAddMultipleFingerandReaderWorker(ArrayList<Lector> fr, ArrayList<Usuario> users, int clase) {
        return new AddMultipleFingerandReaderWorker(fr, users, clase);
    }

    public DeleteAllUsersWorker getDeleteAllUsersWorker(Lector l) {
        return new DeleteAllUsersWorker(l);
    }

    public BlockWorker getBlockWorker(Lector lector, boolean enable) {
        return new BlockWorker(lector, enable);
    }

    public AccesoLibreWorker getAccesoLibreWorker(Lector lector) {
        return new AccesoLibreWorker(lector);
    }

    public ActivaAbrePuertasWorker getActivaAbrePuertasWorker(Lector lector) {
        return new ActivaAbrePuertasWorker(lector);
    }

    public ModoSeguridadWorker getModoSeguridadWorker(Lector lector) {
        return new ModoSeguridadWorker(lector);
    }

    public ModoReposoWorker getModoReposoWorker(Lector lector) {
        return new ModoReposoWorker(lector);
    }

    public AperturaPuertaWorker getAperturaPuertaWorker(Lector lector) {
        return new AperturaPuertaWorker(lector);
    }

    /**
     * f is handed unchanged to protocolo.collectFinger as its second argument.
     */
    public LectorHuellaWorker getLectorHuellaWorker(int idLector, int f) {
        return new LectorHuellaWorker(idLector, f);
    }

    public DeleteFingerWorker getDeleteFingerWorker(Lector lector, int nid, int globalId) {
        return new DeleteFingerWorker(lector, nid, globalId);
    }

    /**
     * The whole list and the flag go to the protocol in one call, not one call per reader.
     */
    public IncidenciasWorker getIncidenciasWorker(List<Lector> lectorList, boolean b) {
        return new IncidenciasWorker(lectorList, b);
    }

    /**
     * The worker keeps this section in its own field, used to attach detected readers, separate
     * from the outer seccion field.
     */
    public DetectReaderWorker getDetectReaderWorker(Seccion seccion) {
        return new DetectReaderWorker(seccion);
    }

    /**
     * Only idLector is kept; the section argument is not stored by the worker.
     */
    public AliveWorker getAliveWorker(int idLector, Seccion seccion) {
        return new AliveWorker(idLector, seccion);
    }

    public WriteSystemParameterWorker getWriteSytemTableWorker(Lector lector) {
        return new WriteSystemParameterWorker(lector);
    }

    public SincronizarWorker getSincronizarWorker(List<Lector> lista) {
        return new SincronizarWorker(lista);
    }

    /**
     * Unlike the other workers, it tolerates a null protocol and logs any exception instead of
     * letting get() rethrow it, so get() always yields null.
     */
    public class IncidenciasWorker extends SwingWorker {

        private List<Lector> listaLec;
        private boolean activar;

        public IncidenciasWorker(List<Lector> lista, boolean activ) {
            this.listaLec = lista;
            this.activar = activ;
        }

        @Override
        protected Object doInBackground() throws Exception {
            try {

                if (protocolo != null) {
                    protocolo.activarIncidencias(listaLec, activar);
                }

            } catch (Exception e) {
                logger.error(e);
            }
            return null;
        }

    }

    public class AccesoLibreWorker extends SwingWorker {

        private Lector fr;

        public AccesoLibreWorker(Lector l) {
            fr = l;
        }

        /**
         * Clears block, unlock and security and then turns trade on; the stored state becomes
         * STATE_TRADES unless one of the protocol calls throws, in which case the exception
         * reaches get() as an ExecutionException and the database is not touched.
         */
        protected Object doInBackground() throws Exception {
            protocolo.bloquearLector(fr.getId(), false);
            protocolo.desbloquearLector(fr.getId(), false);
            protocolo.securityLector(fr.getId(), false);
            protocolo.tradeLector(fr.getId(), true);
            LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);
            // The state code is stored whatever the protocol calls returned; only an exception
            // stops this update.
            srvLec.cambiaEstadoLector(fr, SystemParameterTable.State.STATE_TRADES.getCode());
            return null;
        }

    }

    public class AperturaPuertaWorker extends SwingWorker {

        private Lector fr;

        public AperturaPuertaWorker(Lector l) {
            fr = l;
        }

        /**
         * Same command order and stored state as ActivaAbrePuertasWorker: block, security and
         * trade off, then unlock on, then STATE_UNLOCK is saved.
         */
        protected Object doInBackground() throws Exception {
            protocolo.bloquearLector(fr.getId(), false);
            protocolo.securityLector(fr.getId(), false);
            protocolo.tradeLector(fr.getId(), false);
            protocolo.desbloquearLector(fr.getId(), true);
            LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);
            srvLec.cambiaEstadoLector(fr, SystemParameterTable.State.STATE_UNLOCK.getCode());
            return null;
        }
    }

    public class ModoReposoWorker extends SwingWorker {

        private Lector fr;

        public ModoReposoWorker(Lector l) {
            fr = l;
        }

        /**
         * Turns all four modes off and stores STATE_IDLE; unlike the other mode workers, none of
         * the four is switched back on.
         */
        protected Object doInBackground() throws Exception {
            protocolo.bloquearLector(fr.getId(), false);
            protocolo.tradeLector(fr.getId(), false);
            protocolo.desbloquearLector(fr.getId(), false);
            protocolo.securityLector(fr.getId(), false);
            LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);
            srvLec.cambiaEstadoLector(fr, SystemParameterTable.State.STATE_IDLE.getCode());
            return null;
        }
    }

    public class ModoSeguridadWorker extends SwingWorker {

        private Lector fr;

        public ModoSeguridadWorker(Lector l) {
            fr = l;
        }

        /**
         * Security is switched on last, after block, trade and unlock are off, and STATE_SECURITY
         * is stored.
         */
        protected Object doInBackground() throws Exception {
            protocolo.bloquearLector(fr.getId(), false);
            protocolo.tradeLector(fr.getId(), false);
            protocolo.desbloquearLector(fr.getId(), false);
            protocolo.securityLector(fr.getId(), true);
            LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);
            srvLec.cambiaEstadoLector(fr, SystemParameterTable.State.STATE_SECURITY.getCode());
            return null;
        }
    }

    public class ActivaAbrePuertasWorker extends SwingWorker {

        private Lector fr;

        public ActivaAbrePuertasWorker(Lector l) {
            fr = l;
        }

        /**
         * Unlock is the last command, so block, security and trade are already off when the reader
         * receives it.
         */
        protected Object doInBackground() throws Exception {
            protocolo.bloquearLector(fr.getId(), false);
            protocolo.securityLector(fr.getId(), false);
            protocolo.tradeLector(fr.getId(), false);
            protocolo.desbloquearLector(fr.getId(), true);
            LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);
            srvLec.cambiaEstadoLector(fr, SystemParameterTable.State.STATE_UNLOCK.getCode());
            return null;
        }
    }

    public class BlockWorker extends SwingWorker {

        private final Lector fri;
        private final boolean enable;

        public BlockWorker(Lector fri, boolean enable) {
            this.fri = fri;
            this.enable = enable;
        }

        /**
         * First turns all four modes off, then sends block on and checks only that final result,
         * so the earlier calls' results do not affect the outcome.
         */
        protected Object doInBackground() throws Exception {
            protocolo.bloquearLector(fri.getId(), false);
            protocolo.tradeLector(fri.getId(), false);
            protocolo.desbloquearLector(fri.getId(), false);
            protocolo.securityLector(fri.getId(), false);
            boolean r = protocolo.bloquearLector(fri.getId(), true);
            logger.debug("res=" + r);
            // On failure the user sees the bundle message and the stored state is left as it was;
            // STATE_LOCKED is saved only when the reader confirms the block.
            if (!r) {
                NotifyDescriptor d = new NotifyDescriptor.Message(bundle.getString("Problemabloqueandoallector"));
                DialogDisplayer.getDefault().notify(d);
            } else {
                LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);
                srvLec.cambiaEstadoLector(fri, SystemParameterTable.State.STATE_LOCKED.getCode());
            }
            return null;

        }
    }

    /**
     * The constructor is private, so only code inside ProtocolWorkers can create it; it sends one
     * user to one reader with the given error-display flag.
     */
    @Deprecated
    public class AddFingerWorker extends SwingWorker {

        private final Usuario user;
        private final Lector fr;
        private final boolean showerrors;

        private AddFingerWorker(Lector fr, Usuario user, boolean showerrors) {
            this.user = user;
            this.fr = fr;
            this.showerrors = showerrors;
        }

        protected Object doInBackground() throws Exception {
            protocolo.anaydirUsuarioALector(fr, user, showerrors);
            return null;
        }
    }

    /**
     * Sends every user in the list to every reader in the list, reader by reader, and keeps
     * per-user and per-reader synchronization markers up to date as it goes.
     */
    public class AddMultipleFingerandReaderWorker extends SwingWorker implements Cancellable {

        /**
         * Read only by cancel(); it is never assigned in this class, so it stays null unless set
         * from outside.
         */
        ProgressHandle p;
        private final List<Lector> fr;
        private final List<Usuario> users;
        public int users_ok = 0;
        public int users_ko = 0;
        public int cnt_duplicados = 0;
        public int cnt_deleted = 0;
        int repetidos = 0;
        private final int clase;

        public AddMultipleFingerandReaderWorker(List<Lector> fr, List<Usuario> users, int clase) {
            this.fr = fr;
            this.users = users;
            this.clase = clase;
        }

        /**
         * For R readers and U users it makes R times U protocol calls, each wrapped so that one
         * failing pair does not stop the loops; nothing is returned.
         */
        protected Object doInBackground() {

            UsuarioService srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
            LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);

            Iterator<Lector> it = fr.iterator();
            while (it.hasNext()) {
                Lector lector = it.next();
                Iterator<Usuario> it1 = users.iterator();
                while (it1.hasNext()) {
                    Usuario usuario = it1.next();

                    // Kept so the counter can be put back to this value if the add throws.
                    int sincro = usuario.getSincronizado();
                    try {
                        // The third argument true is the show-errors flag of the protocol call, so
                        // failures may be reported to the user by the protocol itself.
                        if (protocolo.anaydirUsuarioALector(lector, usuario, true)) {
                            // On success the user's counter drops by one, for example from 3 to 2;
                            // the user entity is not saved here, only the reader is.
                            usuario.setSincronizado(sincro - 1);
                            // The reader's flag ends up reflecting only the last user sent: if
                            // user A succeeds and user B then fails, the reader is stored
                            // unsynchronized; in the reverse order it is stored synchronized.
                            lector.setSincronizado(true);
                        } else {
                            lector.setSincronizado(false);

                        }

                        try {
                            // Saved after every user, not once per reader, so a partial run still
                            // leaves the last known flag in the database.
                            srvLec.edit(lector);
                        } catch (NonexistentEntityException ex1) {
                            logger.error("Error obtenido:", ex1);
                        } catch (Exception ex1) {
                            logger.error("Error obtenido:", ex1);
                        }

                    } catch (Exception ex) {
                        logger.error("Error obtenido:", ex);
                        // restore the previous synchronization counter
                        usuario.setSincronizado(sincro);
                        // Only on this failure path is the user entity written back, carrying the
                        // counter value it had before the attempt.
                        try {
                            srvUsr.edit(usuario);
                        } catch (NonexistentEntityException ex1) {
                            logger.error("Error obtenido:", ex1);

                        } catch (Exception ex1) {
                            logger.error("Error obtenido:", ex1);
                        }

                    }

                }
            }

            return null;
        }

        /**
         * Only finishes the progress handle when one was set and reports true; it does not
         * interrupt the loops in doInBackground.
         */
        public boolean cancel() {
            if (p != null) {
                this.p.finish();
            }
            return true;
        }

        public void done() {
        }

    }

    /**
     * No factory method builds it; it sends the reader configuration with an indeterminate
     * progress bar and reports the outcome in the status bar.
     */
    public class SaveReaderWorker extends SwingWorker {

        private final Lector fri;
        private ProgressHandle p;
        /**
         * Written in doInBackground and read in done(), which SwingWorker runs on the event thread
         * after doInBackground returns.
         */
        boolean resultok = false;

        public SaveReaderWorker(Lector fri) {
            this.fri = fri;
        }

        protected Object doInBackground() {
            // The handle is created and started in the background thread before the send, and
            // finished in done().
            p = ProgressHandleFactory.createHandle(bundle.getString("ENVIANDO_CONFIGURACIÓN_AL_LECTOR..."));
            p.start();
            p.switchToIndeterminate();
            resultok = protocolo.guardarLector(fri);
            return null;
        }

        public void done() {
            if (resultok) {
                StatusDisplayer.getDefault().setStatusText(bundle.getString("parametrosgrabadoscorrectamente"));
            } else {
                // The failure text is shown with an explicit importance value of 700 as the second
                // argument of setStatusText.
                StatusDisplayer.getDefault().setStatusText(bundle.getString("errornosepudoenviarconfiguracion"), 700);
            }
            p.finish();

        }
    }

    public class DeleteFingerWorker extends SwingWorker {

        private final int nid;
        private final int globalId;
        private final Lector lector;

        public DeleteFingerWorker(Lector fr, int nid, int globalId) {
            this.nid = nid;
            this.globalId = globalId;
            lector = fr;
        }

        protected Object doInBackground() {
            // Only the reader id is sent, together with the user's nid and global id; the reader
            // entity itself is not changed or saved.
            protocolo.borrarUsuarioDeLector(lector.getId(), nid, globalId);
            return null;
        }

    }

    public class DeleteAllUsersWorker extends SwingWorker {

        private final Lector lector;

        public DeleteAllUsersWorker(Lector fr) {
            lector = fr;
        }

        /**
         * Clears the four reader flags on the entity before talking to the reader, so they are
         * saved as false whether or not the delete succeeds.
         */
        protected Object doInBackground() {
            try {
                lector.setMaster1(false);
                lector.setMaster2(false);
                lector.setBlocked(false);
                lector.setSecurity(false);
                // When the reader reports failure the entity is also marked unsynchronized before
                // saving; any exception here or in edit is logged and not passed on.
                if (protocolo.borrarTodosUsuariosDeLector(lector)) {
                    LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);
                    srvLec.edit(lector);
                } else {
                    LectorService srvLec = CentralLookup.getDefault().lookup(LectorService.class);
                    lector.setSincronizado(false);
                    srvLec.edit(lector);
                }

            } catch (Exception e) {
                logger.error("Error obtenido:", e);
            }
            return null;
        }

    }

    /**
     * Probes addresses 0 to 127, creating or refreshing a database reader for every answer and
     * marking every silent address as unsynchronized in the section.
     */
    public class DetectReaderWorker extends SwingWorker<String, Void> implements Cancellable {

        private Seccion seccion;
        private LectorService srvLect;
        /**
         * A field rather than a local, so it holds the last probed address after the loop ends.
         */
        private int indice = 0;
        /**
         * Holds the silent addresses as boxed Integers, in ascending order, for the caller to read
         * after the scan.
         */
        public ArrayList alLectoresDesconectados;
        /**
         * Set by the caller before execute if a progress bar is wanted; every use is guarded for
         * null.
         */
        public ProgressHandle p2;
        /**
         * Set by the Cancellable cancel() below; this is separate from SwingWorker cancellation,
         * which isCancelled() reports.
         */
        private boolean cancelado = false;

        public DetectReaderWorker(Seccion sec) {
            this.seccion = sec;
            srvLect = CentralLookup.getDefault().lookup(LectorService.class);
            alLectoresDesconectados = new ArrayList();
        }

        public ArrayList getListaDesconectados() {
            return alLectoresDesconectados;
        }

        // corre el worker en background.
        protected String doInBackground() throws Exception {
            logger.debug("[DetectReaderWorker.doInBackground] entrada::  ");

            Lector real = null;
            if (p2 != null) {
                // The range is 128 steps and progress receives the index, so the last value
                // reported is 127, for example progress(2) after the third address.
                p2.switchToDeterminate(128);
            }

            // After cancel() sets cancelado the loop still runs to 128 but skips every body; a
            // SwingWorker cancellation instead returns at the check after the current address.
            for (indice = 0; indice < 128; indice++) {
                if (!cancelado) {
                    try {
                        real = null;
                        // detecta el lector.
                        real = protocolo.detectaLector(indice, false);
                        if (real != null) {
                            logger.debug("[DetectReaderWorker.doInBackground]:: Lector detectado en: " + indice);

                            real.setIdSeccion(seccion);
                            // verificamos que no existe el lector.
                            if (srvLect.getLectorById(real.getId(), seccion) == null) {
                                real.setNombre(seccion.getNombre() + " - " + bundle.getString("Lector_") + " " + real.getId());
                                srvLect.create(real);
                            }
                            // Sets the section again before the merge so the merged object carries
                            // it for both new and existing readers.
                            real.setIdSeccion(seccion);
                            // Runs for both new and existing readers, so the data read from the
                            // device is merged into the stored reader each time it answers.
                            srvLect.mezclarLectorRealABd(real);
                            // notifica que el lector está conectado en la posición (indice).
                            StatusDisplayer.getDefault().setStatusText(bundle.getString("detectedfingerreader") + " " + indice);
                        } // no hay lector, establecemos que está desincronizado.
                        else {
                            try {
                                // The mark and the list entry are skipped once the worker is
                                // cancelled, so a cancelled scan does not mark the address it was
                                // probing.
                                if (!isCancelled()) {
                                    srvLect.marcaLectorDesincronizado(indice, seccion);
                                    alLectoresDesconectados.add(indice);
                                }
                            } catch (Exception e) {
                                logger.error("[DetectReaderWorker.doInBackground]:: Error obtenido:", e);
                            }
                        }
                        if (isCancelled()) {
                            return null;
                        }
                        if (p2 != null) {
                            p2.progress(indice);
                        }
                    } catch (Exception ee) {
                        // An error at one address is logged and the scan goes on to the next
                        // address.
                        logger.error("[DetectReaderWorker.doInBackground]:: Error obtenido:", ee);
                    }
                }
            }
            return null;
        }

        public void done() {
        }

        /**
         * Only sets the flag read by the loop; the worker keeps running until the remaining
         * addresses are skipped.
         */
        public boolean cancel() {
            cancelado = true;
            return true;
        }
    }

    /**
     * Synchronizes readers one after another in the caller's dialog and gathers per-reader result
     * counts, which protocolo.sincronizaLector reports back through the setter methods below.
     */
    public class SincronizarWorker extends SwingWorker<String, Void> implements Cancellable {

        private List<Lector> listaOrig;
        private LectorService srvLect;
        /**
         * Set by cancelaHilo and checked only between readers, so the reader in progress finishes
         * before the loop stops.
         */
        public boolean solicitaCancelar = false;
        /**
         * Becomes true when the loop ends, whether normally or after a cancel request, and also
         * stops the loop.
         */
        public boolean reallyDone = false;
        /**
         * Must be set through setContainerDialog before execute, because doInBackground adds
         * progress components to it for every reader.
         */
        public CancellableJDialog jdContainer;
        public ProgressHandle handleGlobal;
        /**
         * Hold the label, bar and detail components of the reader in progress so they can be
         * removed from the dialog later.
         */
        private Component c1, c2, c3;
        /**
         * Applied as both the size and the maximum size of every component added to the dialog.
         */
        private Dimension dimension = new Dimension(600, 10);
        private List<Usuario> secImportados = new ArrayList<Usuario>();
        private List<Usuario> secBorrados = new ArrayList<Usuario>();
        private List<Usuario> secEnviados = new ArrayList<Usuario>();
        /**
         * A reader listed here is never marked synchronized by
         * setEstadoRealSincronizacionLectores, whatever its counts.
         */
        private List<Lector> secErrores = new ArrayList<Lector>();
        private List<Usuario> usuariosNoSincCorrect = new ArrayList<Usuario>();

        /**
         * Keyed by reader name, so two readers with the same name share one entry: the
         * constructor's second put replaces the first.
         */
        public Map<String, SyncronizationResult> resultadoSync = new HashMap<String, SyncronizationResult>();

        public SincronizarWorker(List<Lector> secReaders) {
            listaOrig = secReaders;
            srvLect = CentralLookup.getDefault().lookup(LectorService.class);

            for (Lector lec : secReaders) {
                resultadoSync.put(lec.getNombre(), new SyncronizationResult(lec.getNombre()));
            }
        }

        /**
         * Concatenates every reader's summary in HashMap iteration order, which has no fixed
         * relation to the reader list order.
         */
        public String getResultadoSyncString() {

            String resultado = "";
            for (String keys : resultadoSync.keySet()) {
                resultado += resultadoSync.get(keys).getResumen();
            }
            return resultado;

        }

        /**
         * Adds users to the worker-wide lists without duplicates, using contains, while the
         * reader's counts come from the sizes of the lists passed in; if 3 users are passed and 1
         * is already known, the shared list grows by 2 but the count stored is 3.
         */
        public void old_setResultados(Lector lect1, List<Usuario> numImportados, List<Usuario> numBorrados, List<Usuario> numEnviados) {

            for (Usuario u1 : numImportados) {
                if (!this.secImportados.contains(u1)) {
                    this.secImportados.add(u1);
                }
            }

            for (Usuario u1 : numBorrados) {
                if (!this.secBorrados.contains(u1)) {
                    this.secBorrados.add(u1);
                }
            }

            for (Usuario u1 : numEnviados) {
                if (!this.secEnviados.contains(u1)) {
                    this.secEnviados.add(u1);
                }
            }

            SyncronizationResult res = this.resultadoSync.get(lect1.getNombre());
            if (res == null) {
                res = new SyncronizationResult(lect1.getNombre());
            }
            res.setNumBorrados(numBorrados.size());
            res.setNumEnviados(numEnviados.size());
            res.setNumImportados(numImportados.size());
            this.resultadoSync.put(lect1.getNombre(), res);
        }

        /**
         * Replaces all six counts of the reader's entry, creating one if the name was not
         * registered in the constructor.
         */
        public void setResultados(Lector lect1, int numImportados, int numReencontrados, int numBorrados, int numEnviados, int numBorradosLocal, int numUsrActualizados) {

            SyncronizationResult res = this.resultadoSync.get(lect1.getNombre());
            if (res == null) {
                res = new SyncronizationResult(lect1.getNombre());
            }
            res.setNumBorrados(numBorrados);
            res.setNumEnviados(numEnviados);
            res.setNumImportados(numImportados);
            res.setNumReencontrados(numReencontrados);
            res.setNumBorradosLocal(numBorradosLocal);
            res.setNumUsrActualizados(numUsrActualizados);

            this.resultadoSync.put(lect1.getNombre(), res);
        }

        /**
         * Besides flagging the result as erroneous, it lists the reader in secErrores, which keeps
         * it unsynchronized when states are recomputed.
         */
        public void setErrorComunicacion(Lector lect1) {
            this.secErrores.add(lect1);

            SyncronizationResult res = this.resultadoSync.get(lect1.getNombre());
            if (res == null) {
                res = new SyncronizationResult(lect1.getNombre());
            }
            res.setErrores(true);
            this.resultadoSync.put(lect1.getNombre(), res);
        }

        /**
         * Only flags the result entry; the reader is not added to secErrores, so this alone does
         * not stop it from being marked synchronized.
         */
        public void setErrorInsercion(Lector lect1) {

            SyncronizationResult res = this.resultadoSync.get(lect1.getNombre());
            if (res == null) {
                res = new SyncronizationResult(lect1.getNombre());
            }
            res.setErrores(true);
            this.resultadoSync.put(lect1.getNombre(), res);
        }

        /**
         * These getters return the live lists, so a caller that changes them changes what this
         * worker holds.
         */
        public List<Usuario> getImportados() {
            return this.secImportados;
        }

        public List<Lector> getErrores() {
            return this.secErrores;
        }

        public List<Usuario> getBorrados() {
            return this.secBorrados;
        }

        public List<Usuario> getEnviados() {
            return this.secEnviados;
        }

        // corre el worker en background.
        @Override
        protected String doInBackground() {
            logger.debug("[SincronizarWorker.doInBackground] entrada::  ");

            String etiquetaLector = null;
            String etiquetaSeccion = null;

            etiquetaLector = bundle.getString("lector");
            etiquetaSeccion = bundle.getString("Seccion");

            // Counts finished readers only to show the position in labels, for example 1/3 for the
            // first of three.
            int cnt = 0;
            Iterator it = listaOrig.iterator();
            while (!solicitaCancelar && !reallyDone && it.hasNext()) {
                Lector currentLector = (Lector) it.next();

                handleGlobal = ProgressHandleFactory.createHandle(
                        bundle.getString("Sincronizando")
                        + " " + etiquetaLector + ": "
                        + currentLector.getNombre()
                        + " (" + etiquetaSeccion + " " + seccion.getNombre() + " - " + (cnt + 1) + "/" + listaOrig.size() + ")");

                // The lock is on the ProtocolWorkers class, so the dialog changes made by all
                // SincronizarWorker instances run one at a time.
                synchronized (ProtocolWorkers.class) {
                    JComponent progress = ProgressHandleFactory.createProgressComponent(handleGlobal);
                    JLabel mainLabel = ProgressHandleFactory.createMainLabelComponent(handleGlobal);
                    JLabel detailLabel = ProgressHandleFactory.createDetailLabelComponent(handleGlobal);
                    JLabel voidLabel = new JLabel("");

                    progress.setSize(dimension);
                    mainLabel.setSize(dimension);
                    detailLabel.setSize(dimension);
                    voidLabel.setSize(dimension);

                    progress.setMaximumSize(dimension);
                    mainLabel.setMaximumSize(dimension);
                    detailLabel.setMaximumSize(dimension);
                    voidLabel.setMaximumSize(dimension);

                    // The three handle components are kept for later removal; the empty label is
                    // added without a reference and is not removed later.
                    c1 = jdContainer.add(mainLabel);
                    c2 = jdContainer.add(progress);
                    c3 = jdContainer.add(detailLabel);
                    jdContainer.add(voidLabel);
                }
                logger.debug("[SincronizarWorker.doInBackground]:: Iniciamos sincronización de lector " + currentLector.getNombre());

                // The reader's users in the project: version 1 sends those the reader lacks.
                ArrayList listaUsuariosPrevioSincro = new ArrayList(currentLector.getUsuarioList());

                try {
                    protocolo.sincronizaLector(currentLector, listaUsuariosPrevioSincro, this);
                    // On success only the detail line is removed, and the label and bar stay in
                    // the dialog under the finished title.
                    jdContainer.remove(c3);
                    handleGlobal.setDisplayName(
                            bundle.getString("FinSincronizando")
                            + " " + etiquetaLector + ": "
                            + currentLector.getNombre()
                            + " (" + etiquetaSeccion + " " + seccion.getNombre() + " - " + (cnt + 1) + "/" + listaOrig.size() + ")");
                } catch (Exception e) {
                    // A failing reader is logged and the loop moves on to the next reader.
                    handleGlobal.finish();
                    logger.error("[SincronizarWorker.doInBackground]:: Error obtenido:", e);
                } finally {
                    // Runs after every reader, successful or not, and recomputes every reader in
                    // the list, not just the current one; with 3 readers that is 9 reader updates
                    // over a full run.
                    setEstadoRealSincronizacionLectores(listaOrig);
                }

                // A cancel request is honoured only here, after the current reader has finished,
                // and the states are recomputed once more before returning.
                if (solicitaCancelar) {
                    logger.info("[SincronizarWorker.doInBackground]:: ISCANCELLED ENTRE LECTORES " + getNombre());
                    reallyDone = true;
                    handleGlobal.finish();

                    // quitamos el progress del diálogo
                    jdContainer.remove(c1);
                    jdContainer.remove(c2);
                    jdContainer.remove(c3);

                    setEstadoRealSincronizacionLectores(listaOrig);
                    return "";
                }
                cnt++;
                logger.debug("[SincronizarWorker.doInBackground]:: fin de la sincronizaci\u00f3n de lector " + currentLector.getNombre());
            }

            reallyDone = true;

            logger.debug("[SincronizarWorker.doInBackground] retorna::");
            return "";
        }

        /**
         * For every reader, compares the number of users the view reports on the reader with the
         * number of nids stored for it, then stores the resulting synchronized flag and the
         * reader's users and user states.
         */
        private void setEstadoRealSincronizacionLectores(List<Lector> listaLectores) {
            logger.debug("[SincronizarWorker.setEstadoRealSincronizacionLectores] entrada:: "
                    + " listaLectores=" + listaLectores
                    );

            srvVista = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
            srvNids = CentralLookup.getDefault().lookup(NidsUsuarioService.class);

            for (Lector lector : listaLectores) {
                logger.info("[SincronizarWorker.setEstadoRealSincronizacionLectores] tratando Lector=" + lector.getNombre());
                int usuariosLector = srvVista.obtenerUsuariosLector(lector.getIdLector()).size();
                int usuariosBD = srvNids.countNidsDeLector(lector);
                int claseLector = lector.getClase();
                // class 1 readers also hold an entry for trades and blocked modes
                if (claseLector == 1) {
                    if (lector.getTrades()) {
                        usuariosBD++;
                    }
                    if (lector.getBlocked()) {
                        usuariosBD++;
                    }
                }

                logger.trace("[SincronizarWorker.setEstadoRealSincronizacionLectores] "
                        + ":: lector " + lector.getNombre()
                        + ", nidSize=" + srvNids.countNidsDeLector(lector)
                        + ",  nidNumUsuLec=" + srvVista.obtenerUsuariosLector(lector.getIdLector().intValue()).size()
                );

                // Equal counts alone are not enough: a reader with a recorded communication error
                // stays unsynchronized.
                if (usuariosBD == usuariosLector && !secErrores.contains(lector)) {
                    logger.trace("[SincronizarWorker.setEstadoRealSincronizacionLectores]"
                            + " :: lector " + lector.getNombre() + " sincronizado");
                    lector.setSincronizado(true);
                } else {
                    logger.trace("[SincronizarWorker.setEstadoRealSincronizacionLectores]"
                            + " ]:: lector " + lector.getNombre() + " no sincronizado");
                    lector.setSincronizado(false);
                }

                // The three saves run in this order; a failure in any of them is logged and the
                // later ones for that reader are skipped.
                try {
                    srvLect.guardarUsuarios(lector);
                    srvLect.actualizaEstadosUsuariosLector(lector);
                    srvLect.edit(lector);
                } catch (Exception ex) {
                    logger.error("[SincronizarWorker.setEstadoRealSincronizacionLectores]"
                            + " :: no se ha podido actualizar el estado de sincronización del lector " + lector.getNombre() + ": " + ex);
                }
                logger.info("[SincronizarWorker.setEstadoRealSincronizacionLectores] Lector=" + lector.getNombre() + " tratado");
            }

        }

        public void done() {
        }

        /**
         * Reports true without touching the loop; stopping a run goes through cancelaHilo.
         */
        public boolean cancel() {
            return true;
        }

        public void cancelaHilo() {
            solicitaCancelar = true;
        }

        /**
         * Delegates to the dialog's cancel with false; it does not set solicitaCancelar itself.
         */
        public void cancelarProcesoSincronizacion() {
            jdContainer.cancel(false);
        }

        /**
         * Returns the protocol driver's unique identifier, not a reader name; it appears in the
         * cancel log line.
         */
        public String getNombre() {
            return protocolo.getDriver().getUniqueIdentifier();
        }

        public String getNombreSeccion() {
            return seccion.getNombre();
        }

        public void setContainerDialog(CancellableJDialog jdContainer) {
            this.jdContainer = jdContainer;
        }

        /**
         * Appends without a duplicate check, so a user reported twice appears twice.
         */
        public void addUsuarioNoSincCorrectamente(Usuario user) {
            this.usuariosNoSincCorrect.add(user);
        }

        public List<Usuario> getUsuariosNoSincCorrect() {
            return this.usuariosNoSincCorrect;
        }

    }

    /**
     * Reads one finger from the reader and keeps the first element of the protocol's result as the
     * image bytes.
     */
    public class LectorHuellaWorker extends SwingWorker implements Cancellable {

        private int fi;
        private int idLector;
        private byte[] finger1_byte;

        public LectorHuellaWorker(int idLector, int f) {
            fi = f;
            this.idLector = idLector;
        }

        // corre el worker en background.
        protected Object doInBackground() throws Exception {

            try {
                // Any failure, including an empty result or an element that is not a byte array,
                // is logged and leaves finger1_byte null.
                finger1_byte = (byte[]) protocolo.collectFinger(idLector, fi).get(0);
            } catch (Exception e) {
                logger.error("Error obtenido:", e);
            }
            return null;
        }

        /**
         * Returns null until doInBackground has finished successfully, so callers read it after
         * done() or get().
         */
        public byte[] getFinger1_byte() {
            return finger1_byte;
        }

        public boolean cancel() {
            return true;
        }

    }

    public class AliveWorker extends SwingWorker implements Cancellable {

        private int idLector;

        public AliveWorker(int idLector, Seccion sec) {
            this.idLector = idLector;

        }

        // corre el worker en background.
        protected Object doInBackground() throws Exception {
            // Only sends the status query; whatever it returns is dropped, and exceptions reach
            // the caller through get().
            protocolo.statusQuery(idLector);
            return null;
        }

        public boolean cancel() {
            return true;
        }

    }

    public class WriteSystemParameterWorker extends SwingWorker implements Cancellable {

        private Lector lector;
        private boolean resultado = false;

        public WriteSystemParameterWorker(Lector lec) {
            this.lector = lec;

        }

        // corre el worker en background.
        protected Object doInBackground() throws Exception {
            // On success only a debug line is written; on failure the reader entity is saved
            // through LectorService.
            resultado = protocolo.guardarLector(lector);
            if (resultado) {
                logger.debug("guarda bien");
            } else {
                LectorService srvLect = CentralLookup.getDefault().lookup(LectorService.class);
                srvLect.edit(lector);
            }
            return null;
        }

        public boolean cancel() {
            return true;
        }

        /**
         * False until doInBackground finishes, and false after a failed send.
         */
        public boolean getResultado() {
            return resultado;
        }
    }

}
