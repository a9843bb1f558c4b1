/*
 * Fixes the generic picker's type to WincomProfile and takes its title and label from the bundle
 * keys prefixed SelectProfileWincom.
 */
package com.bravoto.fingerprint.actions.users;

/**
 * Modal picker of the Wincom profile given to the users being exported.
 */
public class SelectProfileWincom extends SelectProfileDialog<WincomProfile> {

    public SelectProfileWincom(java.awt.Frame parent, boolean modal) {
        super(parent, modal, "SelectProfileWincom");
    }
}
