package com.bravoto.fingerprint.wizards.usuarios.v2;

import com.bravoto.finger.Installer;
import com.bravoto.fingerprint.negocio.services.CentralLookup;
import com.bravoto.fingerprint.negocio.services.UsuarioService;
import com.bravoto.fingerprint.persistence.projects.Grupo;
import com.bravoto.fingerprint.persistence.projects.Lector;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.awt.Component;
import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.event.ChangeListener;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;

/**
 * Summary step of the user wizard. Because it is a ValidatingPanel, validate runs before the
 * wizard moves on, and the user may confirm or cancel there.
 */
public class Usuario2WizardPanel4 implements WizardDescriptor.ValidatingPanel {

    private UsuarioService srvUsr = null;
    /**
     * The visual component that displays this panel. If you need to access the
     * component from this class, just use getComponent().
     */
    private Component component;
    /**
     * This flag is passed to the visual panel when it is created.
     */
    private boolean showChackeBoxes = false;
    private ResourceBundle bundle = NbBundle.getBundle(Installer.class);

    public Usuario2WizardPanel4(boolean b) {
        showChackeBoxes = b;
    }

    // Get the visual component for the panel. In this template, the component
    // is kept separate. This can be more efficient: if the wizard is created
    // but never displayed, or not all panels are displayed, it is better to
    // create only those which really need to be visible.
    @Override
    public Component getComponent() {
        // srvUsr is only assigned here, so readSettings needs getComponent to have run first.
        if (component == null) {
            component = new Usuario2VisualPanel4(showChackeBoxes);
            srvUsr = (UsuarioService)
                    CentralLookup.getDefault().lookup(UsuarioService.class);
        }
        return component;
    }

    @Override
    public HelpCtx getHelp() {
        // Show no Help button for this panel:
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public boolean isValid() {
        // If it is always OK to press Next or Finish, then:
        return true;
    }

    @Override
    public final void addChangeListener(ChangeListener l) {
    }

    @Override
    public final void removeChangeListener(ChangeListener l) {
    }

    // You can use a settings object to keep track of state. Normally the
    // settings object will be the WizardDescriptor, so you can use
    // WizardDescriptor.getProperty & putProperty to store information entered
    // by the user.
    @Override
    public void readSettings(Object settings) {
        WizardDescriptor wd = (WizardDescriptor) settings;

        // There is no null check here. An earlier step must already have put a user under
        // "usuario".
        Usuario u = (Usuario) wd.getProperty("usuario");

        Usuario2VisualPanel4 panel = (Usuario2VisualPanel4) component;
        panel.setNombre(u.getSname());

        panel.setId(u.getIdEnLector());
        panel.setIdGlobal(u.getIdentificador());
        panel.setSetHasBfinger1(u.getBfinger1() != null);
        panel.setSetHasBfinger2(u.getBfinger2() != null);

        // The summary shows the proximity code if it is non-empty, otherwise the keypad code,
        // otherwise an empty string.
        if (u.getCodigoProximidad() != null && !u.getCodigoProximidad().equals("")) {
            panel.setCodigoProx(u.getCodigoProximidad());
        } else if (u.getCodigoTeclado() != null && !u.getCodigoTeclado().equals("")) {
            panel.setCodigoProx(u.getCodigoTeclado());
        } else {
            panel.setCodigoProx("");
        }

        // A null reader list leaves the readers table unfilled. The group list is passed on
        // without a null check.
        Collection<Lector> listaLect = srvUsr.asistenteGetLectorList();
        if (listaLect != null) {
            panel.rellenarTablaLectores(listaLect);
        }

        // Rellena la tabla de grupos
        List<Grupo> gruposSeleccionados = srvUsr.asistenteGetGrupoList();
        panel.rellenarTablaGrupos(gruposSeleccionados);

        // The user is set after both tables are filled, and the consequences message is computed
        // last, from that state.
        panel.setUsuario(u);
        panel.actualizaMensajeConsecuencias();
    }

    @Override
    public void storeSettings(Object settings) {
        Usuario2VisualPanel4 panel = (Usuario2VisualPanel4) component;
        WizardDescriptor wd = (WizardDescriptor) settings;
        
        Boolean inserta=panel.getdirectinsertion();
        // The key "insecionDirecta" is stored exactly as spelled, so any code reading it must use
        // the same spelling.
        wd.putProperty("insecionDirecta",inserta);
        
        Boolean create=panel.getcreatenextuser();
        wd.putProperty("createnextuser",create);
    }

    @Override
    public void validate() throws WizardValidationException {
        NotifyDescriptor nd = null;
        Usuario2VisualPanel4 panel = (Usuario2VisualPanel4) component;

        if (panel.cambiosIncluyenDesaConConsecuenciasIndirectas()) {
            String titulo = bundle.getString("asistenteModificacionUsuario.confirmarFinalizacion.titulo");
            String mensaje = bundle.getString("asistenteModificacionUsuario.confirmarFinalizacion.contenido");
            nd = new NotifyDescriptor(mensaje, titulo,
                    NotifyDescriptor.OK_CANCEL_OPTION,
                    NotifyDescriptor.WARNING_MESSAGE, null, null);
            Object retval = DialogDisplayer.getDefault().notify(nd);
            if (retval != NotifyDescriptor.OK_OPTION) {
                throw new WizardValidationException(null, null, null);
            }
        }
    }
}
