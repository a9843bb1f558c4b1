/*
 * Typed accessors for the localized display names of the four incidence actions. Each accessor
 * reads its key from this package's NbBundle resource, which is resolved relative to this class.
 */
package com.bravoto.fingerprint.actions.incidencias;

import org.openide.util.NbBundle;

class Bundle {

    static String CTL_AbrirInspectorIncidencias() {
        return NbBundle.getMessage(Bundle.class, "CTL_AbrirInspectorIncidencias");
    }

    static String CTL_ActivarIncidencias() {
        return NbBundle.getMessage(Bundle.class, "CTL_ActivarIncidencias");
    }

    static String CTL_DesactivarIncidencias() {
        return NbBundle.getMessage(Bundle.class, "CTL_DesactivarIncidencias");
    }

    static String CTL_Incidencias() {
        return NbBundle.getMessage(Bundle.class, "CTL_Incidencias");
    }

    private void Bundle() {
    }
}
