/*
 * Maps Win32 structures into Java through JNA, for use when registering a window class and when
 * reading device-change broadcasts. Each broadcast type is built on a native pointer and reads its
 * fields at once, and each declares its field order to match the native layout.
 */
package com.bravoto.devicesdetector;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Guid;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The interface <code>MyWinUser</code> holds the Win32 structures used by MyUser32 and DeviceDetector.<br>
 * Its WNDCLASSEX is its own type (class name as WString), so MyUser32.RegisterClassEx overloads
 * the one in User32 instead of clashing with it.
 */
public interface MyWinUser {

    /**
     * JNA view of the native window class description, passed by reference when a window class is
     * registered.
     */
    public static class WNDCLASSEX extends Structure {

        public int cbSize;
        public int style;
        public Callback lpfnWndProc;
        public int cbClsExtra;
        public int cbWndExtra;
        public WinDef.HINSTANCE hInstance;
        public WinDef.HICON hIcon;
        public WinDef.HCURSOR hCursor;
        public WinDef.HBRUSH hbrBackground;
        public WString lpszMenuName;
        public WString lpszClassName;
        public WinDef.HICON hIconSm;

        public WNDCLASSEX() {
            // size() computes the native byte size from the declared fields, and Windows checks
            // cbSize to know which structure version it has been given.
            cbSize = size();
        }

        @Override
        protected List<String> getFieldOrder() {
            // JNA lays the fields out in memory in exactly this order, so it must match the native
            // declaration; reordering or renaming a field here silently corrupts the data passed
            // to Windows.
            return Arrays.asList("cbSize", "style", "lpfnWndProc", "cbClsExtra", "cbWndExtra", "hInstance",
                    "hIcon", "hCursor", "hbrBackground", "lpszMenuName", "lpszClassName", "hIconSm");
        }
    }

    /**
     * Header common to every DEV_BROADCAST_* structure.
     */
    public static class DEV_BROADCAST_HDR extends Structure {

        public WinDef.DWORD dbch_size;
        public WinDef.DWORD dbch_devicetype;
        public WinDef.DWORD dbch_reserved;

        public DEV_BROADCAST_HDR(Pointer p) {
            // super(p) overlays the structure on existing native memory instead of allocating new
            // memory.
            super(p);
            // read() copies the native bytes into the Java fields once, so the fields are valid
            // right after construction but do not follow later changes to that memory unless
            // read() is called again.
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dbch_size", "dbch_devicetype", "dbch_reserved");
        }
    }

    /**
     * Volume variant of a device broadcast; its first three fields repeat the common header
     * layout.
     */
    public static class DEV_BROADCAST_VOLUME extends Structure {

        public WinDef.DWORD dbcv_size;
        public WinDef.DWORD dbcv_devicetype;
        public WinDef.DWORD dbcv_reserved;
        public WinDef.DWORD dbcv_unitmask;
        public WinDef.WORD dbcv_flags;

        public DEV_BROADCAST_VOLUME(Pointer p) {
            super(p);
            read();
        }

        /**
         * @return drive letters set in dbcv_unitmask (bit 0 = A).
         */
        public String[] getVolumes() {
            List<String> volumes = new ArrayList<>();
            int mask = dbcv_unitmask.intValue();
            // Only the 26 low bits are examined; for a mask of 0x14 (bits 2 and 4) the result is
            // {"C", "E"}, and a zero mask gives an empty array.
            for (int i = 0; i < 26; i++) {
                if ((mask & (1 << i)) != 0) {
                    volumes.add(String.valueOf((char) ('A' + i)));
                }
            }
            return volumes.toArray(new String[0]);
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dbcv_size", "dbcv_devicetype", "dbcv_reserved", "dbcv_unitmask", "dbcv_flags");
        }
    }

    /**
     * Handle variant of a device broadcast; its fields follow the same three-field header.
     */
    public static class DEV_BROADCAST_HANDLE extends Structure {

        public WinDef.DWORD dbch_size;
        public WinDef.DWORD dbch_devicetype;
        public WinDef.DWORD dbch_reserved;
        public WinNT.HANDLE dbch_handle;
        public WinNT.HANDLE dbch_hdevnotify;
        public Guid.GUID dbch_eventguid;
        public WinDef.LONG dbch_nameoffset;
        /**
         * The one-element array reserves a single byte for the variable-length trailing data, so
         * read() fills only that first byte.
         */
        public byte[] dbch_data = new byte[1];

        public DEV_BROADCAST_HANDLE(Pointer p) {
            super(p);
            read();
        }

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("dbch_size", "dbch_devicetype", "dbch_reserved", "dbch_handle", "dbch_hdevnotify",
                    "dbch_eventguid", "dbch_nameoffset", "dbch_data");
        }
    }
}
