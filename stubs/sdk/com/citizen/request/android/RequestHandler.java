// Stand-in for com.citizen.request.android.RequestHandler of the Citizen printer SDK: the thread that serves the
// connected BluetoothPort until it is disconnected. The stand-in printer sends no requests to answer.
package com.citizen.request.android;

import com.citizen.port.android.BluetoothPort;

public class RequestHandler implements Runnable {
    public RequestHandler() {
    }

    @Override
    public void run() {
        try {
            BluetoothPort.getInstance().serve();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
