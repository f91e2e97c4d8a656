// Stand-in for com.sony.nfc.err.NfcTagException of the Sony FeliCa reader SDK: a reader failure.
package com.sony.nfc.err;

public class NfcTagException extends Exception {
    public NfcTagException(String message) {
        super(message);
    }
}
