/* Stand-in for the board's HID library (com.codeminders:hidapi): the board, 0x16C0:0x05DF. */
package com.codeminders.hidapi;

import java.io.IOException;

public class HIDDeviceInfo {
    // One board for the whole run, so its memory outlasts Disconnect and Connect.
    final HIDDevice board = new HIDDevice();

    public int getVendor_id() {
        return 0x16C0;
    }

    public int getProduct_id() {
        return 0x05DF;
    }

    public HIDDevice open() throws IOException {
        return board;
    }
}
