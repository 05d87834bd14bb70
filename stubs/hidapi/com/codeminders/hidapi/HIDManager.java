/* Stand-in for the board's HID library (com.codeminders:hidapi): it lists the one board stand-in. */
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDManager {
    static final HIDManager INSTANCE = new HIDManager();
    final HIDDeviceInfo[] devices = {new HIDDeviceInfo()};

    public static HIDManager getInstance() throws IOException {
        return INSTANCE;
    }

    public HIDDeviceInfo[] listDevices() throws IOException {
        return devices;
    }
}
