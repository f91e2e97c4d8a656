// Stand-in for com.sony.nfc.NfcTagDetector of the Sony FeliCa reader SDK: one kind of tag a manager polls for.
package com.sony.nfc;

public abstract class NfcTagDetector {
}
