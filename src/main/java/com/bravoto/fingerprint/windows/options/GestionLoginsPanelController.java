/*
 * Hands the options dialog one GestionLoginsPanel, created on first use, and passes load, store,
 * cancel and the validity check straight to it. The changed flag belongs to this controller:
 * update and applyChanges clear it, and the panel sets it through setChanged. Each setChanged call
 * fires events so that dialog listeners ask isChanged and isValid again.
 */
package com.bravoto.fingerprint.windows.options;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
 * Options page of the administrator logins. The page keeps a single GestionLoginsPanel, which
 * reports its edits through setChanged.
 */
@OptionsPanelController.TopLevelRegistration(
        id = "GestionLogins",
        categoryName = "#OptionsCategory_Name_GestionLogins",
        iconBase = "com/bravoto/fingerprint/images/user.png",
        keywords = "#OptionsCategory_Keywords_GestionLogins",
        keywordsCategory = "GestionLogins")
public final class GestionLoginsPanelController extends OptionsPanelController {

    private GestionLoginsPanel panel;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Starts false and only shows edits made since the last update or applyChanges.
     */
    private boolean changed;

    @Override
    public void update() {
        getPanel().load();
        // Cleared after loading, so values that were just read do not count as unsaved edits.
        changed = false;
    }

    @Override
    public void applyChanges() {
        getPanel().store();
        // Once the panel has stored its values there is nothing left to apply.
        changed = false;
    }

    @Override
    public void cancel() {
        getPanel().cancel();
    }

    @Override
    public boolean isValid() {
        return getPanel().valid();
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    /**
     * Called by the panel when its list of administrators changes or is saved.
     */
    public void setChanged(boolean changed) {
        boolean old = this.changed;
        this.changed = changed;
        // PropertyChangeSupport skips the event when the old and new values are equal, so calling
        // setChanged(true) twice in a row fires only once.
        pcs.firePropertyChange(OptionsPanelController.PROP_CHANGED, old, changed);
        // Null old and new values always fire, so listeners check isValid again after every call.
        pcs.firePropertyChange(OptionsPanelController.PROP_VALID, null, null);
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    @Override
    public JComponent getComponent(Lookup masterLookup) {
        return getPanel();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    /**
     * Lazy and reused, so getComponent, load, store and cancel all act on the same panel instance.
     */
    private GestionLoginsPanel getPanel() {
        if (panel == null) {
            panel = new GestionLoginsPanel(this);
        }
        return panel;
    }
}
