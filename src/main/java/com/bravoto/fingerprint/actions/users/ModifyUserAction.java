package com.bravoto.fingerprint.actions.users;

import com.bravoto.finger.FingerReaderProject;
import com.bravoto.finger.incidencias.IncidenciasTopComponent;
import com.bravoto.fingerprint.actions.Sincronizar;
import com.bravoto.fingerprint.negocio.services.AccionesadministradorService;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.GrupoService;
import com.bravoto.fingerprint.negocio.services.LectorService;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.negocio.services.VistaUsuarioLectorService;
import com.bravoto.fingerprint.persistence.admin.Administrador;
import com.bravoto.fingerprint.persistence.admin.Tipoaccionadministrador;
import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.fingerprint.windows.grupos.GruposTopComponent;
import com.bravoto.fingerprint.windows.red.RedLectoresTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosGrupoTopComponent;
import com.bravoto.fingerprint.windows.usuarios.UsuariosTopComponent;
import com.bravoto.utils.enums.TiposCodigo;

import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;

import org.apache.log4j.Logger;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;

/**
 * Edits one user through the user wizard in edit mode. It decides whether the readers need the
 * change, saves it, runs a synchronisation and reloads the user, group and reader views.
 */
public class ModifyUserAction extends AbstractAction {

	private final Logger logger = Logger.getLogger(this.getClass().getName()); // log4j
	private FingerReaderProject proj;
	private WizardDescriptor.Panel[] panels;

	private AccionesadministradorService srvAccAdm = null;
	private Usuario usr;
	private Administrador adm;
	private UsuarioService srvUsr = null;
	private GrupoService srvGrp = null;
	private LectorService srvLect = null;
	private VistaUsuarioLectorService srvVista = null;

	public ModifyUserAction(Usuario u) {
		putValue(NAME, ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("MODIFICAR.."));
		usr = u;
		proj = CentralLookup.getDefault().lookup(FingerReaderProject.class);
		srvAccAdm = CentralLookup.getDefault().lookup(AccionesadministradorService.class);
		adm = CentralLookup.getDefault().lookup(Administrador.class);
		srvUsr = CentralLookup.getDefault().lookup(UsuarioService.class);
		srvGrp = CentralLookup.getDefault().lookup(GrupoService.class);
		srvLect = CentralLookup.getDefault().lookup(LectorService.class);
		srvVista = CentralLookup.getDefault().lookup(VistaUsuarioLectorService.class);
	}

	private static String vacioSiNulo(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Indica si los códigos usuario han cambiado o no
	 *
	 */
	private boolean codigosCambiados(TiposCodigo tipoCodigoAnterior, TiposCodigo tipoCodigoActual,
		String codTecladoAnterior, String codTecladoActual,
		String codProxAnterior, String codProxActual) {
		boolean cambiados = false;
		// Same code type: only the code of that type is compared, and a null counts as an empty
		// code. Type switched: the new code is set against the old code of the other type,
		// and it counts as changed unless both are empty; a null counts as empty. Example:
		// keypad "1234" to proximity "" is changed, and "" to "" is not. tipoCodigoAnterior must
		// not be null.
		if (tipoCodigoAnterior.equals(tipoCodigoActual)) {
			if (tipoCodigoActual.equals(TiposCodigo.PROXIMIDAD)) {
				cambiados = !vacioSiNulo(codProxAnterior).equals(vacioSiNulo(codProxActual));
			} else {
				cambiados = !vacioSiNulo(codTecladoAnterior).equals(vacioSiNulo(codTecladoActual));
			}
		} else {
			String valorActual;
			String valorAnterior;
			if (tipoCodigoActual.equals(TiposCodigo.PROXIMIDAD)) {
				valorActual = codProxActual;
				valorAnterior = codTecladoAnterior;
			} else {
				valorActual = codTecladoActual;
				valorAnterior = codProxAnterior;
			}
			cambiados = (!vacioSiNulo(valorActual).isEmpty() || !vacioSiNulo(valorAnterior).isEmpty());
		}
		return cambiados;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		logger.debug("[ModifyUserAction.actionPerformed]  entrada:: usuario=" + usr);

		// Values taken before the wizard runs, so they can be compared with the user it hands
		// back.
		byte[] finger1Old = usr.getBfinger1();
		byte[] finger2Old = usr.getBfinger2();
		String codigoOld = usr.getCodigoProximidad();
		String tecladoOld = usr.getCodigoTeclado();
		Integer tipoHuella1Old = usr.getHuella1Tipo();
		Integer tipoHuella2Old = usr.getHuella2Tipo();

		// Inicializamos el asistente con el usuario a modificar.
		srvUsr.asistenteInicializa(usr);

		WizardIteratorUsuario iterator = new WizardIteratorUsuario();
		// Edit mode. The new-user action leaves this flag unset.
		iterator.setEditando(true);

		WizardDescriptor wizardDescriptor = new WizardDescriptor(iterator);
		iterator.initialize(wizardDescriptor);
		// {0} will be replaced by WizardDescriptor.Panel.getComponent().getName()
		wizardDescriptor.setTitleFormat(new MessageFormat("{0}"));
		wizardDescriptor.setTitle(ResourceBundle.getBundle("com/bravoto/finger/Bundle").getString("MODIFICAR_USUARIO_LECTOR_DE_HUELLA"));
		wizardDescriptor.putProperty("usuario", usr);

		Dialog dialog = DialogDisplayer.getDefault().createDialog(wizardDescriptor);
		// getValue is read right after setVisible, which relies on the wizard dialog being modal.
		dialog.setVisible(true);
		dialog.toFront();
		// Any outcome other than Finish, including closing the window, counts as a cancel.
		boolean cancelled = wizardDescriptor.getValue() != WizardDescriptor.FINISH_OPTION;

		if (!cancelled) {
			usr = (Usuario) wizardDescriptor.getProperty("usuario");
			logger.debug("[ModifyUserAction.actionPerformed]:: Inicio decisión para ver si usuario ha de modificarse en lectores.");
			byte[] bytesblob1 = usr.getBfinger1();
			byte[] bytesblob2 = usr.getBfinger2();
			// Arrays.equals compares contents. Two nulls count as equal, and null against an array
			// counts as different.
			boolean huellas_son_distintas = ((!java.util.Arrays.equals(bytesblob1, finger1Old)) ||
                                                    (!java.util.Arrays.equals(bytesblob2, finger2Old)));
			boolean codigosSonDistintos = false;
			TiposCodigo tipoCodigoInicial = null;
			TiposCodigo tipoCodigoActual = null;
			//Comprobar si modifica codigo proximidad o codigo teclado
			//Si cambias el tipo de código del usuario, no se tiene en cuenta si ponemos el mismo código de usuario o no, habrá que sincronizarlo, porque hemos cambiado tipo de código, y el valor que tenemos guardado en el usuario no tiene porque estar en la tabla salidas.
			tipoCodigoInicial = (TiposCodigo) wizardDescriptor.getProperty("tipoCodigoInicial");
			tipoCodigoActual = (TiposCodigo) wizardDescriptor.getProperty("tipoCodigo");
			codigosSonDistintos = codigosCambiados(tipoCodigoInicial, tipoCodigoActual,
				tecladoOld, usr.getCodigoTeclado(),
				codigoOld, usr.getCodigoProximidad());
			boolean tipoHuellaSonDistintos = ((tipoHuella1Old != usr.getHuella1Tipo()) ||
				(tipoHuella2Old != usr.getHuella2Tipo()));
			// 1 marks the user as needing nothing on the readers. 0 leaves it for Sincronizar to
			// send.
			if (!huellas_son_distintas && !codigosSonDistintos && !tipoHuellaSonDistintos) {
				usr.setSincronizado(1);
				logger.debug("[ModifyUserAction.actionPerformed]:: El usuario no ha de modificarse en los lectores.");
			} else {
				logger.debug("[ModifyUserAction.actionPerformed]:: huellas_son_distintas=" + huellas_son_distintas);
				logger.debug("[ModifyUserAction.actionPerformed]:: codigosSonDistintos=" + codigosSonDistintos);
				logger.debug("[ModifyUserAction.actionPerformed]:: tipoHuellaSonDistintos=" + tipoHuellaSonDistintos);
				usr.setSincronizado(0);
				logger.debug("[ModifyUserAction.actionPerformed]:: El usuario ha de modificarse en los lectores.");
			}

			// Wizard changes are applied to the entity before edit persists it.
			srvUsr.asistenteAplicarCambios(usr);

			try {

				srvUsr.edit(usr);
				// Logged with action code 5; the create path logs 4.
				srvAccAdm.generarAccionAdmin(adm, usr.getSnapShot(), Tipoaccionadministrador.ACCION_EDITA_USR, null);
				// Runs whether sincronizado was set to 0 or 1.
				new Sincronizar().actionPerformed(null);
			} catch (Exception ex) {
				// A save failure is logged and shown to the operator. Synchronisation is skipped and
				// the view reloads below still run.
				logger.error("[ModifyUserAction.actionPerformed]:: Error obtenido:", ex);
				DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(ex.toString(), NotifyDescriptor.ERROR_MESSAGE));
			}

			RedLectoresTopComponent.getDefault().refreshSecciones();
			UsuariosTopComponent.getDefault().cargarCombos();
			UsuariosTopComponent.getDefault().cargarUsuarios();
			UsuariosGrupoTopComponent.getDefault().cargarCombos();
			UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
			GruposTopComponent.getDefault().refreshGrupos();
			IncidenciasTopComponent.getDefault().cambioDeProyecto();

		} else {

			// On cancel the views are reloaded too, but nothing is saved or synchronised, and the
			// incidents view is not touched.
			RedLectoresTopComponent.getDefault().refreshSecciones();
			UsuariosTopComponent.getDefault().cargarCombos();
			UsuariosTopComponent.getDefault().cargarUsuarios();
			UsuariosGrupoTopComponent.getDefault().cargarCombos();
			UsuariosGrupoTopComponent.getDefault().cargarUsuarios();
			GruposTopComponent.getDefault().refreshGrupos();
		}
		logger.debug("[ModifyUserAction.actionPerformed]  retorna::");
	}
}
