/*
 * Keeps a display name and a chosen flag, and reports changes of the flag to registered listeners
 * through a PropertyChangeSupport.
 */
package com.bravoto.fingerprint.nodos.wizards;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Item behind a checkable node of the wizard trees: the name shown and whether it is chosen.
 * Changing the chosen state fires a "chosen" property change; setting the same value again fires
 * nothing.
 */
public class LectorUsuarioSelectable {

    /**
     * Events carry this item as their source.
     */
    private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
    private String name;
    private boolean chosen = false;

    public String getName() {
        return name;
    }

    /**
     * Setting the name fires no event.
     */
    public void setName(String name) {
        this.name = name;
    }

    public boolean isChosen() {
        return chosen;
    }

    public void setChosen(boolean chosen) {
        boolean oldValue = this.chosen;
        this.chosen = chosen;
        propertyChangeSupport.firePropertyChange("chosen", oldValue, chosen);
    }

    /**
     * Listeners added here stay registered as long as the item lives, since no remove method is
     * offered.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        propertyChangeSupport.addPropertyChangeListener(listener);
    }
}
