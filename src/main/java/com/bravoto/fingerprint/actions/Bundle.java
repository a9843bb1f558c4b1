/*
 * Static accessors for localized action names: each method returns the NbBundle message for the
 * key of the same name, from the Bundle resolved for this package.
 */
package com.bravoto.fingerprint.actions;

import org.openide.util.NbBundle;

class Bundle {

    static String CTL_ConfigBackupBBDDAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_ConfigBackupBBDDAction");
    }

    static String CTL_CopiaDeSeguridadAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_CopiaDeSeguridadAction");
    }

    static String CTL_DoBackupBBDDAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_DoBackupBBDDAction");
    }

    static String CTL_RestaurarCopiaSeguridad() {
        return NbBundle.getMessage(Bundle.class, "CTL_RestaurarCopiaSeguridad");
    }

    static String CTL_RestoreBackupBBDDAction() {
        return NbBundle.getMessage(Bundle.class, "CTL_RestoreBackupBBDDAction");
    }

    private void Bundle() {
    }
}
