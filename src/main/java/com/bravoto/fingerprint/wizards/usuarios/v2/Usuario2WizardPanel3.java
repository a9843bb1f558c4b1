package com.bravoto.fingerprint.wizards.usuarios.v2;

import com.bravoto.finger.Utils;
import com.bravoto.fingerprint.persistence.projects.Usuario;

import java.awt.Component;

import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;
import org.openide.WizardDescriptor;
import org.openide.util.HelpCtx;

/**
 * Third step of the user wizard. It is always valid, and it hands the "usuario" object to the
 * visual panel and takes it back.
 */
public class Usuario2WizardPanel3 implements WizardDescriptor.Panel {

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
            component = new Usuario2VisualPanel3();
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
     * isValid never changes, so no change events are needed and listeners are not kept.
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
        // The shared filtered list from Utils is emptied before the panel context is set, so
        // entries from an earlier pass do not carry over.
        Utils.getFilteredArrayList().clear();
        Utils.getFilteredArrayList();
        WizardDescriptor wd = (WizardDescriptor) settings;
        Usuario2VisualPanel3 panel = (Usuario2VisualPanel3) component;
        panel.setUsuario(((Usuario) wd.getProperty("usuario")));
        panel.setContexto();
    }

    @Override
    public void storeSettings(Object settings) {
        logger.debug("storeSettings");
        Usuario2VisualPanel3 panel = (Usuario2VisualPanel3) component;
        WizardDescriptor wd = (WizardDescriptor) settings;
        // The panel's user replaces the "usuario" property, which is the object the following
        // panels read.
        wd.putProperty("usuario", panel.getUsuario());
    }
}
