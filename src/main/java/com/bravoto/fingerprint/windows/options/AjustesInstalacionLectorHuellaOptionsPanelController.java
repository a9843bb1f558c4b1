/*
 * Connects the installation settings panel to the Options window. update reloads the panel and
 * applyChanges makes it store. The panel reports each edit through changed, which raises the
 * changed flag and sends the events the window listens to. The panel is built lazily on first use
 * and handed this controller.
 */
package com.bravoto.fingerprint.windows.options;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
 * Options page of the installation settings, holding a single AjustesInstalacionLectorHuellaPanel.
 */
@OptionsPanelController.TopLevelRegistration(
        id = "AjustesInstalacion",
        categoryName = "#OptionsCategory_Name_AjustesInstalacion",
        iconBase = "com/bravoto/fingerprint/images/fingerreadericon24.jpg",
        keywords = "#OptionsCategory_Keywords_AjustesInstalacion",
        keywordsCategory = "AjustesInstalacion")
public final class AjustesInstalacionLectorHuellaOptionsPanelController extends OptionsPanelController {

    private AjustesInstalacionLectorHuellaPanel panel;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * True from the first edit after update or applyChanges until the next call to either of them.
     */
    private boolean changed;

    @Override
    public void update() {
        getPanel().load();
        // Reset after load, because the setText and setSelected calls in load fire the panel's
        // listeners and so mark the page as changed.
        changed = false;
    }

    @Override
    public void applyChanges() {
        getPanel().store();
        changed = false;
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean isValid() {
        return getPanel().valid();
    }

    @Override
    public boolean isChanged() {
        return changed;
    }

    @Override
    public HelpCtx getHelpCtx() {
        // No help page.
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

    private AjustesInstalacionLectorHuellaPanel getPanel() {
        if (panel == null) {
            panel = new AjustesInstalacionLectorHuellaPanel(this);
        }
        return panel;
    }

    /**
     * Called by the panel on every edit.
     */
    void changed() {
        if (!changed) {
            changed = true;
            // Sent only on the false-to-true step, so a run of edits gives one PROP_CHANGED event.
            pcs.firePropertyChange(OptionsPanelController.PROP_CHANGED, false, true);
        }
        // Fired on every edit; with null as both values, PropertyChangeSupport always delivers it,
        // so the window rechecks isValid each time.
        pcs.firePropertyChange(OptionsPanelController.PROP_VALID, null, null);
    }
}
