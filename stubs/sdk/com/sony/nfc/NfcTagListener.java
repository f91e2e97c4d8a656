// Stand-in for com.sony.nfc.NfcTagListener of the Sony FeliCa reader SDK: callbacks of a detecting manager.
package com.sony.nfc;

import com.sony.nfc.err.NfcTagException;

public interface NfcTagListener {
    void started();

    void stopped();

    void dataRead(NfcTag tag);

    void errorOccurred(NfcTagException e);

    void tagDetected(NfcTag tag);
}
