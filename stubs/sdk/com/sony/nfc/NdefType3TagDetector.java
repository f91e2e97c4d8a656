// Stand-in for com.sony.nfc.NdefType3TagDetector of the Sony FeliCa reader SDK: detects NFC Type 3 (FeliCa) tags.
package com.sony.nfc;

public class NdefType3TagDetector extends NfcTagDetector {
    private final int option;

    public NdefType3TagDetector(int option) {
        this.option = option;
    }
}
