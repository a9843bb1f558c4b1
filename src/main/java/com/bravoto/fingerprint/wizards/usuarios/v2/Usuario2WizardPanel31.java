package com.bravoto.fingerprint.wizards.usuarios.v2;

import com.bravoto.finger.Utils;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.awt.Component;

import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;

/**
 * Step of the user wizard that works like panel 3. After setting its context, it also unchecks
 * centralised readers for trade or unlock users.
 */
public class Usuario2WizardPanel31 implements WizardDescriptor.Panel {

    /**
     * The visual component that displays this panel. If you need to access the
     * component from this class, just use getComponent().
     */
    private Component component;
    private final Logger logger = Logger.getLogger(this.getClass().getName());

    // Get the visual component for the panel. In this template, the component
    // is kept separate. This can be more efficient: if the wizard is created
    // but never displayed, or not all panels are displayed, it is better to
    // create only those which really need to be visible.
    @Override
    public Component getComponent() {
        logger.debug("getComponent");

        if (component == null) {
            component = new Usuario2VisualPanel31();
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

    /**
     * isValid is constant, so change listeners are neither stored nor notified.
     */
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
        logger.debug("readSettings");
        // The shared filtered list from Utils is emptied before the panel context is built, so
        // earlier results do not leak into this pass.
        Utils.getFilteredArrayList().clear();
        Utils.getFilteredArrayList();
        WizardDescriptor wd = (WizardDescriptor) settings;
        Usuario2VisualPanel31 panel = (Usuario2VisualPanel31) component;
        panel.setUsuario(((Usuario) wd.getProperty("usuario")));
        panel.setContexto();
        // This runs after setContexto, so it acts on the context just built from the current user.
        panel.uncheckLectoresCentralizadosConUsusariosTradeUnblock();
    }

    @Override
    public void storeSettings(Object settings) {
        logger.debug("storeSettings");
        Usuario2VisualPanel31 panel = (Usuario2VisualPanel31) component;
        WizardDescriptor wd = (WizardDescriptor) settings;
        // Whatever user the panel now holds becomes the "usuario" property for later steps.
        wd.putProperty("usuario", panel.getUsuario());
    }
}
