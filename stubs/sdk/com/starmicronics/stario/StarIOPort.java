// Stand-in for com.starmicronics.stario.StarIOPort of the Star Micronics StarIO SDK, with the printer device
// folded in. The device keeps every byte written to any port in StarIOPort.written (raw, as sent; the app
// sends Shift_JIS text) for a run or test to read. StarIOPort.switchedOn false is a printer that is off or out
// of reach: no port opens.
package com.starmicronics.stario;

import java.io.ByteArrayOutputStream;

public class StarIOPort {
    /** Every byte the printer has received, oldest first. */
    public static final ByteArrayOutputStream written = new ByteArrayOutputStream();

    public static volatile boolean switchedOn = true;

    private boolean open = true;

    private StarIOPort() {
    }

    public static StarIOPort getPort(String portName, String settings, int timeoutMs) throws StarIOPortException {
        if (!switchedOn || portName == null || !portName.startsWith("BT:") || portName.length() == 3) {
            throw new StarIOPortException("cannot open port " + portName);
        }
        return new StarIOPort();
    }

    public void writePort(byte[] data, int offset, int length) throws StarIOPortException {
        if (!open) {
            throw new StarIOPortException("port released");
        }
        written.write(data, offset, length);
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        if (port != null) {
            port.open = false;
        }
    }
}
