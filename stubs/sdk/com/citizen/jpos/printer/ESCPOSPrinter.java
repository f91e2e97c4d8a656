// Stand-in for com.citizen.jpos.printer.ESCPOSPrinter of the Citizen printer SDK, with the printer device folded in.
// While the BluetoothPort is connected the device keeps what it prints: ESCPOSPrinter.printed holds the text
// (as it reads back from the encoded bytes) with "[bitmap WxH]" where an image went, ESCPOSPrinter.bitmaps the
// images. ESCPOSPrinter.deviceStatus is the status the device reports (0x40 power, 0x20 paper out, 0x10 cover,
// 0x08 battery; 0 = ready).
package com.citizen.jpos.printer;

import android.graphics.Bitmap;

import com.citizen.port.android.BluetoothPort;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ESCPOSPrinter {
    public static final StringBuffer printed = new StringBuffer();
    public static final List<Bitmap> bitmaps = Collections.synchronizedList(new ArrayList<Bitmap>());
    public static volatile int deviceStatus = 0;

    private final String charset;

    /** charset: the text encoding; empty selects Shift_JIS. */
    public ESCPOSPrinter(String charset) {
        this.charset = charset.isEmpty() ? "Shift_JIS" : charset;
    }

    public int printerCheck() {
        return BluetoothPort.getInstance().isConnected() ? 0 : -1;
    }

    public int status() {
        return deviceStatus;
    }

    public void printNormal(String data) throws UnsupportedEncodingException {
        byte[] bytes = data.getBytes(charset);
        if (BluetoothPort.getInstance().isConnected()) {
            printed.append(new String(bytes, charset));
        }
    }

    public void printBitmap(Bitmap bitmap, int alignment) {
        if (bitmap != null && BluetoothPort.getInstance().isConnected()) {
            bitmaps.add(bitmap);
            printed.append("[bitmap ").append(bitmap.getWidth()).append('x').append(bitmap.getHeight()).append(']');
        }
    }
}
