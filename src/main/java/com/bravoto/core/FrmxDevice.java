/*
 * Base class holding a device name, set by subclasses through the protected field and read through
 * getName.
 */
package com.bravoto.core;

public class FrmxDevice {
    //Nombre del dispositivo. 
    protected String name;

    public String getName() {            
        return name;
    }

}
