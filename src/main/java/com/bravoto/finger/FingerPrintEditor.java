/*
 * Property editor that renders a fingerprint blob as text through UtilData and keeps typed text as
 * a plain string value.
 */
package com.bravoto.finger;

import com.bravoto.data.UtilData;

import java.beans.PropertyEditorSupport;

import javax.sql.rowset.serial.SerialBlob;
import javax.sql.rowset.serial.SerialException;

import org.openide.util.Exceptions;

/**
 * Shows a SerialBlob value as hex text. setAsText stores the raw string, which getAsText then
 * shows as it is.
 */
public class FingerPrintEditor extends PropertyEditorSupport{
    
    
    @Override
    public void setAsText(String s) {
        setValue(s);
    }
    
    @Override
    public String getAsText() {
    	// A String set through setAsText is shown unchanged; otherwise the value must be a
    	// SerialBlob or null.
    	if (getValue() instanceof String)
    		return (String) getValue();
    	SerialBlob d = (SerialBlob)getValue(); 
      
        if (d == null)
            return "No Data Set";
        
        try {
        
	        if (d.length() <= 0) 
	        	return ""; 
	        else
	        	try {
	        		// Blob positions start at 1, so this reads the whole blob. A null value gives
	        		// "No Data Set", while an empty blob or a SerialException gives an empty
	        		// string.
	        		return UtilData.byteArrayToHexString(d.getBytes(1, (int)d.length()));
	        	} catch (SerialException ex) {
	        		Exceptions.printStackTrace(ex);
	        		return "";
	        	}
        } catch (SerialException ex1) {
        	Exceptions.printStackTrace(ex1);
        	return "";
		}
      
    }
    
    


    
    

}
