// Stand-in for com.sony.nfc.NfcTag of the Sony FeliCa reader SDK: a detected card and its ID (IDm).
package com.sony.nfc;

public class NfcTag {
    private final byte[] id;

    public NfcTag(byte[] id) {
        this.id = id;
    }

    public byte[] getId() {
        return id;
    }
}
