package com.bravoto.devicesdetector;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.GDI32;
import com.sun.jna.win32.W32APIOptions;

/**
 * The interface <code>MyGDI32</code> extends GDI32 with additional native functions.
 */
public interface MyGDI32 extends GDI32 {

    /**
     * Loaded with Unicode options. GetStockObject takes a stock object index and returns the
     * handle as a raw Pointer.
     */
    public MyGDI32 MYINSTANCE = (MyGDI32) Native.loadLibrary("gdi32", MyGDI32.class, W32APIOptions.UNICODE_OPTIONS);

    public Pointer GetStockObject(int oEntry);
}
