// Stand-in for com.sony.nfc.err.NfcTagIllegalModeException of the Sony FeliCa reader SDK: a call made
// in the wrong state (detection started twice, or stopped when not started).
package com.sony.nfc.err;

public class NfcTagIllegalModeException extends NfcTagException {
    public NfcTagIllegalModeException(String message) {
        super(message);
    }
}
