package com.bravoto.devicesdetector;

import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.win32.StdCallLibrary;

/**
 * The class <code>MyListener</code>  This the callback listener where you can take some actions if anything happens.<br>
 */
public interface MyListener extends StdCallLibrary.StdCallCallback {

    /**
     * Same parameters as a Win32 window procedure. Stdcall lets it serve as the WNDCLASSEX
     * lpfnWndProc.
     */
    WinDef.LRESULT callback(WinDef.HWND hwnd, int uMsg, WinDef.WPARAM uParam, WinDef.LPARAM lParam);
}
