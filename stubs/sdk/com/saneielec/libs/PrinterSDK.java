// Stand-in for com.saneielec.libs.PrinterSDK, the printer SDK PrintBLM80Activity uses, with the printer device
// folded in. While connected the device keeps every byte it is sent in PrinterSDK.sent (raw, as sent: setup
// commands and Shift_JIS text). PrinterSDK.deviceStatus is the status it reports (0 = ready).
package com.saneielec.libs;

import java.io.ByteArrayOutputStream;

public class PrinterSDK {
    public static final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    public static volatile int deviceStatus = 0;

    private static String address;

    public static synchronized boolean btConnect(String btAddress) {
        if (btAddress == null || btAddress.isEmpty()) {
            return false;
        }
        address = btAddress;
        return true;
    }

    /** The stand-in printer keeps no settings, so there is nothing to reset. */
    public static void initPrint() {
    }

    public static int getStatus() {
        return deviceStatus;
    }

    public static synchronized void sendData(byte[] data, int length) {
        if (address != null) {
            sent.write(data, 0, length);
        }
    }

    public static synchronized void btClose() {
        address = null;
    }
}
