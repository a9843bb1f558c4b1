package com.bravoto.fingerprint.wizards.usuarios.v2;

import com.bravoto.fingerprint.persistence.projects.Usuario;
import com.bravoto.netbeans.WizardMessage;
import com.bravoto.utils.enums.TipoUsuario;

import java.awt.Component;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;

/**
 * Second step of the user wizard. It edits the fingerprints and the proximity or keypad code of
 * the "usuario" object.
 */
public class Usuario2WizardPanel2 implements WizardDescriptor.Panel {

    /**
     * The visual component that displays this panel. If you need to access the
     * component from this class, just use getComponent().
     */
    private Component component;

    /**
     * This holds the descriptor seen in the first readSettings. isValid writes its messages here,
     * so readSettings must run before isValid.
     */
    private WizardDescriptor myWd;
    // Get the visual component for the panel. In this template, the component
    // is kept separate. This can be more efficient: if the wizard is created
    // but never displayed, or not all panels are displayed, it is better to
    // create only those which really need to be visible.

    @Override
    public Component getComponent() {
        if (component == null) {
            component = new Usuario2VisualPanel2(this);
        }
        return component;
    }

    @Override
    public HelpCtx getHelp() {
        // Show no Help button for this panel:
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Besides returning validity, this updates the wizard's message properties as a side effect.
     */
    @Override
    public boolean isValid() {
        Usuario2VisualPanel2 panel = (Usuario2VisualPanel2) component;
        boolean panelIsReady = panel.isReady();
        if (!panelIsReady) {
            setErrorMessage(panel.getErrorMessage());
        } else {
            clearErrorMessage();
        }
        return panelIsReady;
    }

    /**
     * The property name depends on the message type, so errors, warnings and info each go to their
     * own wizard key.
     */
    private void setErrorMessage(WizardMessage message) {
        myWd.putProperty(message.getType().toWizardProperty(), message.getMessage());
    }

    /**
     * All three message levels are cleared, so no stale message of another type stays visible once
     * the panel is ready.
     */
    private void clearErrorMessage() {
        myWd.putProperty("WizardPanel_errorMessage", null);
        myWd.putProperty("WizardPanel_warningMessage", null);
        myWd.putProperty("WizardPanel_infoMessage", null);
    }
    private final Set<ChangeListener> listeners = new HashSet<ChangeListener>(1);

    @Override
    public final void addChangeListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    @Override
    public final void removeChangeListener(ChangeListener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * The listeners are copied under the lock and notified outside it. They can then change the
     * listener set during notification.
     */
    protected final void fireChangeEvent() {
        Iterator<ChangeListener> it;
        synchronized (listeners) {
            it = new HashSet<ChangeListener>(listeners).iterator();
        }
        ChangeEvent ev = new ChangeEvent(this);
        while (it.hasNext()) {
            it.next().stateChanged(ev);
        }
    }

    // You can use a settings object to keep track of state. Normally the
    // settings object will be the WizardDescriptor, so you can use
    // WizardDescriptor.getProperty & putProperty to store information entered
    // by the user.
    @Override
    public void readSettings(Object settings) {
        Usuario2VisualPanel2 panel = (Usuario2VisualPanel2) component;
        WizardDescriptor wd = (WizardDescriptor) settings;
        // Only the first descriptor is kept. Later reads with another descriptor do not replace
        // it.
        if (myWd == null) {
            myWd = wd;
        }

        Usuario u = (Usuario) wd.getProperty("usuario");
        panel.setUsuario(u);
        // Both fingers are cleared before loading, so a fingerprint shown earlier does not remain
        // when this user has none.
        panel.clearFinger1();
        panel.clearFinger2();
        if (u == null) {
            panel.clearFinger1();
            panel.clearFinger2();
        } else {
            panel.setTipoUsuario(TipoUsuario.fromUsuario(u));
            // The fingerprint type is set only when a fingerprint blob exists for that finger.
            if (u.getBfinger1() != null) {
                panel.setFingerBlob1(u.getBfinger1());
                panel.setTipoHuella1(u.getHuella1Tipo());
            }
            if (u.getBfinger2() != null) {
                panel.setFingerBlob2(u.getBfinger2());
                panel.setTipoHuella2(u.getHuella2Tipo());
            }

             
            // Special users and users with a non-empty proximity code open on the proximity code
            // with type 2. All other users open on the keypad code with type 1.
            if (u.soyUsuarioEspecial() || (u.getCodigoProximidad() != null && !u.getCodigoProximidad().equals(""))) {
                panel.setCodigo(u.getCodigoProximidad(), 2);
            } else {
                panel.setCodigo(u.getCodigoTeclado(), 1);
            }

            
        }
    }

    @Override
    public void storeSettings(Object settings) {
        Usuario2VisualPanel2 panel = (Usuario2VisualPanel2) component;
        WizardDescriptor wd = (WizardDescriptor) settings;
        Usuario u = (Usuario) wd.getProperty("usuario");

        // Both fingers and both codes are always written back, together with the initial and the
        // current code type, into the descriptor.
        u.setBfinger1(panel.finger1_byte);
        u.setBfinger2(panel.finger2_byte);
        u.setHuella1Tipo(panel.getTipoHuella1Sel());
        u.setHuella2Tipo(panel.getTipoHuella2Sel());
        u.setCodigoProximidad(panel.getCodigoProximidad());
        u.setCodigoTeclado(panel.getCodigoTeclado());
        wd.putProperty("tipoCodigoInicial", panel.getTipoCodigoInicial());
        wd.putProperty("tipoCodigo", panel.getTipoCodigo());
    }

}
