/*
 * Runs a synchronization pass for the main open project. Each section that has a connection
 * string, is enabled on the system's ports and gets a protocol for the project version has its
 * driver connected, and one SincronizarWorker is built over that section's readers. A background
 * RunnableProcess starts every worker, waits on each in turn and gathers their errors and
 * per-section result text. It then shows the results, marks failed readers as not synchronized,
 * re-saves readers and users, and refreshes the reader and user windows. Worker property events
 * advance a determinate progress handle, and a worker reporting USERCANCELLED cancels the rest
 * without asking.
 */
package com.bravoto.fingerprint.actions;

import com.bravoto.core.FrmxDriver;
import com.bravoto.devicesdetector.DeviceDetector;
import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.JDialogProgressSync;
import com.bravoto.fingerprint.auxiliar.protocolo.NotifyUtil;
import com.bravoto.fingerprint.auxiliar.protocolo.ProtocolFactory;
import com.bravoto.fingerprint.auxiliar.protocolo.Protocolo;
import com.bravoto.fingerprint.negocio.exceptions.NonexistentEntityException;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.SeccionService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Seccion;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;
import com.bravoto.fingerprint.workers.ProtocolWorkers;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.Cancellable;
import org.openide.util.Exceptions;

/**
 * Action (botón) que acomete el proceso de Sincronizado.
 * Se encarga de instanciar a los SwingWorker (workers).
 */
public final class Sincronizar extends AbstractAction implements ActionListener, PropertyChangeListener {

	/**
	 * Built anew on every action; each worker gets a reference to it, and run() reports the final
	 * results to it.
	 */
	private JDialogProgressSync jdContainer;
	/**
	 * The same collection object is handed to RunnableProcess as its workers, so clearing it here
	 * also empties the runner's list.
	 */
	private Collection<SwingWorker> workers1 = new ArrayList<>();
	/**
	 * Null until the first action runs; propertyChange and cancel_dialog dereference it.
	 */
	private RunnableProcess runProcess = null;
	private final Logger logger = Logger.getLogger(this.getClass().getName());
	FingerReaderProject project = null;
        private boolean sincronizando = false;
	ProgressHandle pr1;
	private Dimension dimension = new Dimension(600, 10);
	private SeccionService srvSec;
	private LectorService srvLec;
	/**
	 * Starts at 1 so the first finished worker reports progress 1. Each DONE or USERCANCELLED
	 * event adds one.
	 */
	private int numSeccionesSincronizadas = 1;
	private ResourceBundle bundle = ResourceBundle.getBundle("com/bravoto/finger/Bundle");
	private UsuarioService srvUsu;
	private DeviceDetector devDetector = null;

	public Sincronizar() {
		
            this.putValue(Action.NAME, bundle.getString("SINCRONIZAR"));
            devDetector = CentralLookup.getDefault().lookup(DeviceDetector.class);
	}

	public static Collection<com.bravoto.fingerprint.persistence.projects.Lector> getReadersFromConnector(
		Collection<Lector> fingerReaders, FrmxDriver driver) {
		return null;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		logger.debug("Acción Sincronizado");
		// Reset on every run so progress restarts from the first unit.
		numSeccionesSincronizadas = 1;
		// Without a main project the user is told and nothing else runs, not even the service
		// lookups.
		if (OpenProjects.getDefault().getMainProject() == null) {
			NotifyDescriptor.Message msg = new NotifyDescriptor.Message(bundle.getString("noProject"));
			DialogDisplayer.getDefault().notify(msg);
			return;
		}
		// The cast throws ClassCastException if the main project is of another type.
		project = (FingerReaderProject) OpenProjects.getDefault().getMainProject();
		srvSec = CentralLookup.getDefault().lookup(SeccionService.class);
		srvLec = CentralLookup.getDefault().lookup(LectorService.class);
		srvUsu = CentralLookup.getDefault().lookup(UsuarioService.class);

		// Drops workers left from a previous run so only this run's sections execute.
		workers1.clear();

		if (project != null) {
			List<Seccion> listaSec = srvSec.findSeccionEntities();
			// Created non-modal and switched to modal only after the worker thread starts, because
			// showing a modal dialog blocks this call.
			jdContainer = new JDialogProgressSync(null, false);
			jdContainer.addEventListener(this);
			jdContainer.setLocationRelativeTo(null);
			jdContainer.setSize(600, 400);

			// Creamos los componentes para nuestro cuadro de diálogo...
			pr1 = ProgressHandleFactory.createHandle("");
			JComponent progress = ProgressHandleFactory.createProgressComponent(pr1);
			JLabel mainLabel = ProgressHandleFactory.createMainLabelComponent(pr1);
			JLabel detailLabel = ProgressHandleFactory.createDetailLabelComponent(pr1);
			JLabel voidLabel = new JLabel("");
			JSeparator jSeparator1 = new JSeparator();
			jSeparator1.setForeground(new Color(102, 102, 102));

			progress.setSize(dimension);
			mainLabel.setSize(dimension);
			detailLabel.setSize(dimension);
			voidLabel.setSize(dimension);

			progress.setMaximumSize(dimension);
			mainLabel.setMaximumSize(dimension);
			detailLabel.setMaximumSize(dimension);
			voidLabel.setMaximumSize(dimension);

			jdContainer.add(mainLabel);
			jdContainer.add(progress);
			jdContainer.add(detailLabel);

			jdContainer.add(jSeparator1);

			pr1.start();
			// The total is the count of all sections, including any skipped below; each worker
			// event advances one unit.
			pr1.switchToDeterminate(listaSec.size());
			pr1.progress("");

			for (Seccion seccion : listaSec) {
				// Sections without a connection string get no worker and no entry in the results.
				if (seccion.getConectionString() == null) {
					continue;
				}
				if (!seccion.isEnabled(devDetector.getListaPuertosSistema())) {
					logger.info("[actionPerformed]:: Se excluye la sección " + seccion.getNombre()
							+ " de la sincronización ya que está desactivada");
					continue;
				}
				// The protocol depends on both the section and the project version; when none is
				// found, the user is told and the section is skipped.
				Protocolo prt = ProtocolFactory.getProtocoloSegunVersion(seccion, project.getVersion());
				if (prt == null) {
					NotifyDescriptor.Message d = new NotifyDescriptor.Message(bundle.getString("nodriverseccion"));
					DialogDisplayer.getDefault().notify(d);
					continue;
				}

				// Conectamos el driver si aún no lo está
				if (!prt.getDriver().isConnected()) {
					prt.getDriver().connect();
				}

				// Creamos la lista de Lectores de la sección
				List lista = new ArrayList<>();
				// The worker receives a fixed-size list backed by a copied array, so adding or
				// removing readers through it throws UnsupportedOperationException.
				Object[] le1 = Arrays.copyOf(seccion.getLectorList().toArray(), seccion.getLectorList().size());
				lista = Arrays.asList(le1);

				ProtocolWorkers.SincronizarWorker work0 = new ProtocolWorkers(prt, seccion).getSincronizarWorker(lista);
				// This action hears the worker's state and USERCANCELLED events on the Swing event
				// thread.
				work0.addPropertyChangeListener(this);
				work0.setContainerDialog(jdContainer);
				workers1.add(work0);
			}

			// Built after the loop so its constructor can seed an empty result for every worker's
			// section.
			runProcess = new RunnableProcess(workers1);
			// Runs on its own thread because run() blocks on each worker's get().
			Thread thr1 = new Thread(runProcess);
			thr1.start();

			jdContainer.setModal(true);
			// The modal dialog blocks here until it is closed, while the runner keeps working in
			// the background.
			jdContainer.setVisible(true);

			pr1.finish();

			if (project.getIsWincom() == 1) {
				// Example: with 2001 users a warning is shown; with 2000 none is.
				if (srvUsu.getUsuarioCount() > 2000) {
					NotifyDescriptor.Message msg = new NotifyDescriptor.Message(
							ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("limite_usuarios_wincom"));
					DialogDisplayer.getDefault().notify(msg);
				}
			}
		}
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// SwingWorker reports its state as a "state" property whose DONE value prints as "DONE".
		// Example: with two workers, the first DONE sets progress 1 and the second sets 2.
		if (evt.getPropertyName().equalsIgnoreCase("state") && evt.getNewValue().toString().equalsIgnoreCase("DONE")) {
			logger.debug("Terminó Worker, comprobamos estado");
			pr1.progress(numSeccionesSincronizadas);
			numSeccionesSincronizadas++;
		} else if (evt.getPropertyName().equalsIgnoreCase("USERCANCELLED")) {
			if (evt.getNewValue().toString().equalsIgnoreCase("true")) {
				logger.error("Un Worker solicitó cancelar todo el proceso, ocurrió un error grave");
				// This sets no_confirm for good on this runner, so any later cancel() on it also
				// skips the confirmation question.
				runProcess.cancelNoConfirm();// Cancelamos el resto de workers en ejecución
				pr1.progress(numSeccionesSincronizadas);
				numSeccionesSincronizadas++;
			}
		}
	}

	public void cancel_dialog() {
		cancel_dialog(true);
	}

	/**
	 * True asks the user through cancel(); false cancels straight away. Both need an action to
	 * have run first, so that runProcess is set.
	 */
	public void cancel_dialog(boolean showConfirmationDialog) {
		if (showConfirmationDialog) {
			runProcess.cancel();
		} else {
			runProcess.cancelNoConfirm();
		}

	}

	/**
	 * Drives the workers in the background: it starts all of them, waits for each, and then
	 * applies the combined outcome to readers, users and windows.
	 */
	public class RunnableProcess implements Runnable, Cancellable {

		// Variables utilizadas para almacenar el resultado del proceso
		Collection<SwingWorker> workers;
		private boolean no_confirm = false;
		private List<Usuario> secImportados = new ArrayList<>();
		private List<Usuario> secBorrados = new ArrayList<>();
		private List<Usuario> secEnviados = new ArrayList<>();
		private List<Lector> secErrores = new ArrayList<>();
		/**
		 * Keyed by section name, so two workers with the same name share one entry and the last
		 * one written wins. Being a HashMap, its report order is not the order in which the
		 * sections were added.
		 */
		private Map<String, String> resultadosSync = new HashMap<>();
		/**
		 * Stays null until cancel() sets it true or run() sets it false, so unboxing it later
		 * never throws.
		 */
		private Boolean cancelled;

		public RunnableProcess(Collection<SwingWorker> work) {
			workers = work;
			resultadosSync.clear();
			for (SwingWorker sw : work) {
				// Every element is cast to SincronizarWorker; any other SwingWorker here throws
				// ClassCastException.
				resultadosSync.put(((ProtocolWorkers.SincronizarWorker) sw).getNombreSeccion(), "");
			}
		}

		public void setErrores(List<Lector> lectores) {
			this.secErrores = lectores;
		}

		/**
		 * Each list is merged without duplicates by equals. Example: existing [A] plus incoming
		 * [A, B] gives [A, B].
		 */
		public void setResultados(List<Usuario> numImportados, List<Usuario> numBorrados, List<Usuario> numEnviados) {
			for (Usuario u : numImportados) {
				if (!secImportados.contains(u)) {
					secImportados.add(u);
				}
			}

			for (Usuario u : numBorrados) {
				if (!secBorrados.contains(u)) {
					secBorrados.add(u);
				}
			}

			for (Usuario u : numEnviados) {
				if (!secEnviados.contains(u)) {
					secEnviados.add(u);
				}
			}
		}

		/**
		 * For section "S1" with result text "t", this appends an H4 heading holding the bundled
		 * section label and "S1", followed by "t" inside an unstyled UL.
		 */
		public String getResultados() {
			String resultados = "";
			for (String resultadoaux : resultadosSync.keySet()) {
				resultados += "<H4>" + bundle.getString("seccion") + ": " + resultadoaux + "</H4>";
				resultados += "<UL style='list-style-type:none'>";
				resultados += resultadosSync.get(resultadoaux);
				resultados += "</UL>";
			}
			return resultados;
		}

		@Override
		public void run() {

			// Ejecutamos los workers...
			for (SwingWorker workerN : workers) {
				try {
					// All workers are started before any is awaited, so they can run concurrently
					// on the SwingWorker executor.
					workerN.execute();
				} catch (Exception e) {
					logger.error("Error obtenido:", e);
				}
			}

			// Esperamos la finalización de los workers...
			List<Usuario> usuariosNoSincCorr = new ArrayList<>();
			// Set when any get() throws, for example on cancellation, interruption or an exception
			// raised inside the worker.
			boolean falloWorker = false;
			for (SwingWorker workerN : workers) {
				ProtocolWorkers.SincronizarWorker sincWorker = (ProtocolWorkers.SincronizarWorker) workerN;
				try {
					workerN.get();
					// Only workers whose get() returned add to the list of users not synchronized
					// correctly.
					usuariosNoSincCorr.addAll(sincWorker.getUsuariosNoSincCorrect());
				} catch (Exception e) {
					logger.error("Error obtenido:", e);
					logger.debug("TERMINO RUNNABLEPROCESS CON " + e.toString());
					falloWorker = true;
				} finally {
					logger.debug(
							"Valor obtenido al finalizar de reallyDone=" + ((ProtocolWorkers.SincronizarWorker) workerN).reallyDone);
					// Each worker's errors are added to secErrores, so after this loop it holds the
					// errors of all workers. The finally block records errors and the result text even
					// when get() threw.
					secErrores.addAll((((ProtocolWorkers.SincronizarWorker) workerN).getErrores()));
					resultadosSync.put(((ProtocolWorkers.SincronizarWorker) workerN).getNombreSeccion(),
							((ProtocolWorkers.SincronizarWorker) workerN).getResultadoSyncString());
				}
			}

			// Keeps the later check from unboxing null when no cancel happened.
			if (cancelled == null) {
				cancelled = false;
			}

			// Mostramos el resultado de la operación de sincronización
			jdContainer.ShowResults(getResultados());
			// Every reader that reported an error is listed in one notice, flagged as not
			// synchronized and saved. A failed save is logged and the loop goes on to the next
			// reader.
			if (secErrores.size() > 0) {
				StringBuilder sb = new StringBuilder(bundle.getString("LectoresOffline")).append("\n ");
				LectorService srvLect = CentralLookup.getDefault().lookup(LectorService.class);
				for (Iterator<Lector> it = secErrores.iterator(); it.hasNext();) {
					Lector lect = it.next();
					sb.append(lect.getNombre()).append("\n ");
					lect.setSincronizado(false);
					logger.trace(
							"[ProtocolWorkers.setEstadoRealSincronizacionLectores]:: lector " + lect.getNombre() + " offline");
					// actualizamos el último estado de conexión del lector en este Proyecto
					try {
						srvLect.edit(lect);
					} catch (Exception ex) {
						logger.error(
								"[ProtocolWorkers.setEstadoRealSincronizacionLectores]:: no se ha podido actualizar el estado de conexión del lector "
										+ lect.getNombre() + ": " + ex);
					}
				}
				try {
					// The pattern gives day/month/year with a 12-hour hour and the minutes. A
					// failure in the notification is only logged.
					SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy hh:mm");
					NotifyUtil.info(bundle.getString("atencion") + " " + sd.format(new Date()), sb.toString(), false);
					StatusDisplayer.getDefault().setStatusText(bundle.getString("atencion") + " " + sb);
				} catch (Exception e1) {
					logger.error("Error obtenido:", e1);
				}
			}

			// Actualizamos la información de los usuarios para cada lector
			List<Lector> listaL = srvLec.findLectorEntities();
			for (Lector lector : listaL) {
				try {
					srvLec.edit(lector);
					srvLec.actualizaEstadosUsuariosLector(lector);
				} catch (NonexistentEntityException ex) {
					logger.error("Error obtenido:", ex);
				} catch (Exception ex) {
					logger.error("Error obtenido:", ex);
				}
			}

			// Si no hubo cancelación ni errores, marcamos los usuarios como sincronizados
			if (!cancelled && !falloWorker && (secErrores == null || secErrores.isEmpty())) {
				List<Usuario> listaU = srvUsu.findUsuarioEntities();
				for (Usuario usu : listaU) {
					if (!usuariosNoSincCorr.contains(usu) && usu.getSincronizado() == 0) {
						usu.setSincronizado(1);
					}
					try {
						srvUsu.edit(usu);
					} catch (NonexistentEntityException ex) {
						Exceptions.printStackTrace(ex);
					} catch (Exception ex) {
						Exceptions.printStackTrace(ex);
					}
				}
			}

			// Actualizamos las ventanas
            RedLectoresTopComponent.getDefault().refreshSecciones();
            UsuariosTopComponent.getDefault().cambioDeProyecto();
            UsuariosGrupoTopComponent.getDefault().cambioDeProyecto();
            
			// Vaciamos la lista de workers
			workers1.clear();
			StatusDisplayer.getDefault()
					.setStatusText(ResourceBundle.getBundle("com/bravoto/fingerprint/auxiliar/Bundle").getString("operacionfinalizada"));

		}

		public void cancelNoConfirm() {
			no_confirm = true;
			cancel();
		}

		/**
		 * Always returns true, even when the user answers no and nothing is cancelled. On yes,
		 * cancelled becomes true, which keeps run() from marking users as synchronized, and each
		 * worker is asked to stop.
		 */
		public boolean cancel() {
			boolean adelante = true;
			if (no_confirm) {
				adelante = true;
			} else {
				NotifyDescriptor.Confirmation question = new NotifyDescriptor.Confirmation(
						bundle.getString("desea_cancelar_sincro_pregunta"), bundle.getString("atencion"),
						NotifyDescriptor.YES_NO_OPTION);
				if (DialogDisplayer.getDefault().notify(question) == NotifyDescriptor.YES_OPTION) {
					adelante = true;
				} else {
					adelante = false;
				}
			}

			if (adelante) {
				cancelled = true;
				logger.debug("Solicitan cancelar TODO el proceso de Sincronizado");
				for (SwingWorker workerN : workers) {
					((ProtocolWorkers.SincronizarWorker) workerN).cancelaHilo();
				}

				logger.debug("Esperar cancelación Workers");
				logger.debug("Terminó la espera de TODOS los Workers");
			}
			return true;
		}

	}

    /**
     * @return the sincronizando
     */
    public boolean isSincronizando() {
        return sincronizando;
    }

    /**
     * @param sincronizando the sincronizando to set
     */
    public void setSincronizando(boolean sincronizando) {
        this.sincronizando = sincronizando;
    }
}
