// Stand-in for com.epson.eposprint.Print of the Epson ePOS-Print SDK, with the printer device folded in.
// The device keeps each job it is sent in Print.printed ("<address>\n" followed by the Builder's job) for a
// run or test to read.
package com.epson.eposprint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Print {
    /** Every job printed, oldest first. */
    public static final List<String> printed = Collections.synchronizedList(new ArrayList<String>());

    private String address;

    public Print() {
    }

    public void openPrinter(int deviceType, String address) throws EposException {
        if (address == null || address.isEmpty()) {
            throw new EposException(2, 0);
        }
        this.address = address;
    }

    public void sendData(Builder builder, int timeoutMs, int[] status) throws EposException {
        if (address == null) {
            throw new EposException(4, 0);
        }
        printed.add(address + "\n" + builder.job);
        status[0] = 0;
    }

    public void closePrinter() throws EposException {
        if (address == null) {
            throw new EposException(4, 0);
        }
        address = null;
    }
}
