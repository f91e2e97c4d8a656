// Stand-in for com.epson.eposprint.EposException of the Epson ePOS-Print SDK: a failed printer call,
// with the error and printer status codes the caller switches on.
package com.epson.eposprint;

public class EposException extends Exception {
    private final int errorStatus;
    private final int printerStatus;

    public EposException(int errorStatus, int printerStatus) {
        super("error " + errorStatus + ", printer status " + printerStatus);
        this.errorStatus = errorStatus;
        this.printerStatus = printerStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }

    public int getPrinterStatus() {
        return printerStatus;
    }
}
