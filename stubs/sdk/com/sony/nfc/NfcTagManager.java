// Stand-in for com.sony.nfc.NfcTagManager of the Sony FeliCa reader SDK: starts and stops polling for tags.
package com.sony.nfc;

import com.sony.nfc.err.NfcTagException;

public interface NfcTagManager {
    void setType3SelectTimeout(int timeoutMs);

    void setType3Timeout(int timeoutMs);

    void startDetect(NfcTagDetector[] detectors, NfcTagListener listener) throws NfcTagException;

    void stopDetect() throws NfcTagException;
}
