/* Stand-in for the board's HID library (com.codeminders:hidapi): no native library is needed. */
package com.codeminders.hidapi;

public class ClassPathLibraryLoader {

    public static boolean loadNativeHIDLibrary() {
        return true;
    }
}
