/*
 * Declares the extra user32 functions and constants that the device detector uses to register a
 * window class, create a hidden top-most window and hand unhandled messages to the default window
 * procedure. MYINSTANCE loads user32 with Unicode options, so String and WString arguments go to
 * the wide-character entry points.
 */
package com.bravoto.devicesdetector;

import com.sun.jna.Callback;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.User32;
import com.sun.jna.win32.W32APIOptions;

/**
 * The interface <code>MyUser32</code> extends User32 with additional native functions and constants.<br>
 */
public interface MyUser32 extends User32 {

    /**
     * Loaded when the interface is first used; off Windows the load fails with a LinkageError,
     * which the listener thread catches.
     */
    public MyUser32 MYINSTANCE = (MyUser32) Native.loadLibrary("user32", MyUser32.class, W32APIOptions.UNICODE_OPTIONS);
    int WS_EX_TOPMOST = 0x00000008;
    HWND HWND_MESSAGE = new HWND(Pointer.createConstant(-3));

    int SetWindowLong(HWND hWnd, int nIndex, Callback dwNewLong);

    HWND CreateWindowEx(
            int dwExStyle,
            WString lpClassName,
            String lpWindowName,
            int dwStyle,
            int x, int y, int nWidth, int nHeight,
            HWND hWndParent, HMENU hMenu, HINSTANCE hInstance,
            Pointer lpParam
    );

    NativeLong RegisterDeviceNotification(
            HANDLE hRecipient,
            Pointer NotificationFilter,
            DWORD Flags
    );

    boolean UnregisterDeviceNotification(HANDLE Handle);

    LRESULT CallWindowProc(
            int lpPrevWndFunc,
            HWND hWnd,
            int Msg,
            WPARAM wParam, LPARAM lParam);

    LRESULT DefWindowProc(
            HWND hWnd,
            int Msg,
            WPARAM wParam, LPARAM lParam);

    WORD RegisterClass(Pointer lpWndClass);

    /**
     * The lpfnWndProc callback in the structure receives the window's messages, and the registered
     * class name must match the one later passed to CreateWindowEx.
     */
    WORD RegisterClassEx(MyWinUser.WNDCLASSEX WndClassEx);
}
