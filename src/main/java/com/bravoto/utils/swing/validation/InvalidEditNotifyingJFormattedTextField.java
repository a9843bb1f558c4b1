package com.bravoto.utils.swing.validation;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JFormattedTextField;

/**
 * Passes each rejected edit to registered listeners, together with the formatter's last
 * ParseException when the formatter keeps one.
 */
public class InvalidEditNotifyingJFormattedTextField extends JFormattedTextField {
    
	protected Collection<InvalidEditListener> invalidEditListeners =  new ArrayList<InvalidEditListener>();
    

    public InvalidEditNotifyingJFormattedTextField(){
        super();
        
    }

    
    public InvalidEditNotifyingJFormattedTextField(AbstractFormatter formatter) {
        super(formatter);
        
    }


    /**
     * Listeners are called in the order they were added. A listener added twice is called twice.
     */
    public void addInvalidEditListener(InvalidEditListener listener) {
        invalidEditListeners.add(listener);
    }
    

    /**
     * Does not call super, so the default error feedback (a beep) is replaced by the listeners.
     */
    @Override
    protected void invalidEdit() {
        ParseException theParseException = null;
        AbstractFormatter formatter = this.getFormatter();
        if ((formatter!=null) && (formatter instanceof ParseExceptionKeeper)) {
            // This is the last failure recorded, never cleared on success, so it may come from an
            // earlier edit.
            theParseException = ((ParseExceptionKeeper)formatter).getLastPE();
        }
        for(InvalidEditListener listener:invalidEditListeners){
            listener.invalidEdit(theParseException);
        }
    }


    /** A listener for invalid text edits in JFormattedTextField widgets */
    public interface InvalidEditListener {

        /** 
         * Called when the editing in a @code{JFormattedTextField} fails because of 
         * the use of an invalid field format.
         * @param lastPE The ParseException kept by the formatter, or null if it keeps none.
         */
        public void invalidEdit(ParseException lastPE);

    }

}
