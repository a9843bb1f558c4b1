package com.bravoto.netbeans;

import org.openide.nodes.PropertySupport;
import org.openide.util.Lookup;
import org.openide.util.LookupEvent;
import org.openide.util.LookupListener;
import org.openide.windows.TopComponent;

/**
 * Generic Read Write Property where the property represents a value of an
 * Instance of the NB API and can be edited only when the selected explorer
 * manager has a single selection
 */
public abstract class OnlySingleSelectionEditableRWProperty<T> extends PropertySupport.ReadWrite<T> implements LookupListener {

    private Class selectionClass;
    private Lookup.Result lookupInfo;
    private boolean canWrite = false;
    private TopComponent tComponent;

    public OnlySingleSelectionEditableRWProperty(String name,
            Class<T> type, String displayName,
            String shortDescription,
            Class selectionClass,
            TopComponent tComponent) {
        super(name, type, displayName, shortDescription);
        this.selectionClass = selectionClass;
        this.tComponent = tComponent;
        init();
    }

    private void init() {
        // This must run before resultChanged, which reads lookupInfo.
        lookupInfo = tComponent.getLookup().lookupResult(selectionClass);
        lookupInfo.addLookupListener(this);
        // The listener only fires on later changes, so calling it once here sets the initial flag.
        // The event argument is never read, so null is accepted.
        resultChanged(null);
    }

    @Override
    public boolean canWrite() {
        return canWrite;
    }

    /**
     * @param ev Whenever selection changes, this evaluates the nodes to be
     * edited and change the writable flag in accordingly.
     */
    @Override
    public void resultChanged(LookupEvent ev) {
        //if there's more than 1 element on selection, the property is not writable
        int selectedElements = lookupInfo.allInstances().size();
        // An empty selection still counts as writable; only two or more selected instances block
        // editing.
        if (selectedElements > 1) {
            canWrite = false;
        } else {
            canWrite = true;
        }

    }
}
