/*
 * Loads one resource bundle when the class initialises and maps Boolean values to its translated
 * "yes" and "no" strings. Subclasses can reuse the protected bundle.
 */
package com.bravoto.utils.l10n;

import java.util.ResourceBundle;

public class BaseL10nUtils {
    protected static ResourceBundle bundle = ResourceBundle.getBundle("com/fermax/utils/l10n/Bundle");



    /**
     * Devuelve los strings traducidos si o no para un booleano.
     */
    public static String booleanToL10nYesNo(Boolean booleanValue) {
        String result = null;
        
        // Both keys are looked up even for null input, so a missing key throws
        // MissingResourceException in every case.
        String yes = bundle.getString("yes");
        String no = bundle.getString("no");
        
        if (booleanValue == null) {
            result = null;
        } else {
            result = booleanValue?yes:no;
        }
        
        return result;
    }    
}
