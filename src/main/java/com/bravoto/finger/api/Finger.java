/*
 * Holds one finger record for a FingerReader: the owning reader, its IDs, number and start value.
 * Readers find records by comparing nGlobalID with a user's NID. updateName notifies this record's
 * own listeners with a "NAME" event whose source is the record.
 */
package com.bravoto.finger.api;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Finger {

    public final FingerReader fr;

    /**
     * @return the fr
     */
    public FingerReader getFr() {
        return fr;
    }

    int nFingerID;
    int nGlobalID;
    int nFingerNum;
    int nStart;

    /**
     * Synchronized so that registration does not race with the snapshot taken in updateName.
     */
    private List listeners = Collections.synchronizedList(new LinkedList());

    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        listeners.add(pcl);
    }

    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        listeners.remove(pcl);
    }

    public int getnFingerID() {
        return nFingerID;
    }

    public void updateName() {
        // Copying to an array first lets a listener register or unregister while being notified.
        // The event's old and new values carry no name data, only the property name.
        PropertyChangeListener[] pcls = (PropertyChangeListener[]) (PropertyChangeListener[]) listeners.toArray(new PropertyChangeListener[0]);
        for (int i = 0; i < pcls.length; i++) {
            pcls[i].propertyChange(new PropertyChangeEvent(this, "NAME", "", " "));
        }
    }

    public void setnFingerID(int nFingerID) {
        this.nFingerID = nFingerID;
    }

    public int getnFingerNum() {
        return nFingerNum;
    }

    public void setnFingerNum(int nFingerNum) {
        this.nFingerNum = nFingerNum;
    }

    public int getnGlobalID() {
        return nGlobalID;
    }

    public void setnGlobalID(int nGlobalID) {
        this.nGlobalID = nGlobalID;
    }

    public int getnStart() {
        return nStart;
    }

    public void setnStart(int nStart) {
        this.nStart = nStart;
    }

    public Finger(FingerReader fr, int nFingerID, int nGlobalID, int nFingerNum, int nStart) {
        this.fr = fr;
        this.nFingerID = nFingerID;
        this.nGlobalID = nGlobalID;
        this.nFingerNum = nFingerNum;
        this.nStart = nStart;

    }
}
