/*
 * Fixes the generic picker's type to CACProfile and takes its title and label from the bundle keys
 * prefixed SelectProfileCAC.
 */
package com.bravoto.fingerprint.actions.users;

/**
 * Modal picker of the CAC profile given to the users being added.
 */
public class SelectProfileCAC extends SelectProfileDialog<CACProfile> {

    public SelectProfileCAC(java.awt.Frame parent, boolean modal) {
        super(parent, modal, "SelectProfileCAC");
    }
}
