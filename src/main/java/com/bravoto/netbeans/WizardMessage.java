/*
 * Holds a message for a wizard step together with its severity, and maps each severity to the
 * wizard property key that the message belongs under.
 */
package com.bravoto.netbeans;

/**
 * This class defines messages to be displayed on a Wizard Step
 */
public class WizardMessage  {
    
    private String message;
    private TYPE type;
    
    public enum TYPE {
        INFO,WARNING,ERROR;
        /**
         * Picks the key by comparing this constant with each of the three values; a constant with
         * no matching branch would return null.
         */
        public String toWizardProperty(){
            String wizPropertyValue = null;
            if(this.equals(INFO)){
                wizPropertyValue = "WizardPanel_infoMessage";
            }else if(this.equals(WARNING)){
                wizPropertyValue = "WizardPanel_warningMessage";
            }
            else if(this.equals(ERROR)){
                wizPropertyValue = "WizardPanel_errorMessage";
            }
            return wizPropertyValue;
        }
    }

    /**
     * Both arguments are stored as given, with no null check.
     */
    public WizardMessage(TYPE type, String message) {
        this.type = type;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public TYPE getType() {
        return type;
    }
    
    
    
    
}
