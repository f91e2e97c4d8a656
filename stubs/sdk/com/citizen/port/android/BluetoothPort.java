// Stand-in for com.citizen.port.android.BluetoothPort of the Citizen printer SDK: the one Bluetooth link to the
// printer. A RequestHandler thread serves the link while it is connected; disconnect() waits for it to end.
package com.citizen.port.android;

import java.io.IOException;

public class BluetoothPort {
    private static final BluetoothPort instance = new BluetoothPort();

    private String address;
    private Thread handler;

    private BluetoothPort() {
    }

    public static BluetoothPort getInstance() {
        return instance;
    }

    public synchronized void connect(String address) throws IOException {
        if (address == null || address.isEmpty()) {
            throw new IOException("cannot connect to " + address);
        }
        this.address = address;
    }

    public void disconnect() throws IOException, InterruptedException {
        Thread t;
        synchronized (this) {
            address = null;
            t = handler;
            handler = null;
            notifyAll();
        }
        if (t != null && t != Thread.currentThread()) {
            t.join();
        }
    }

    /** For the other stand-ins: whether the link is up. */
    public synchronized boolean isConnected() {
        return address != null;
    }

    /** For RequestHandler: blocks the calling thread until the link is disconnected. */
    public synchronized void serve() throws InterruptedException {
        if (address == null) {
            return;
        }
        handler = Thread.currentThread();
        while (address != null) {
            wait();
        }
    }
}
