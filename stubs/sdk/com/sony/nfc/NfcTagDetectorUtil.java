// Stand-in for com.sony.nfc.NfcTagDetectorUtil of the Sony FeliCa reader SDK: joins rows of detectors into one array.
package com.sony.nfc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NfcTagDetectorUtil {
    public static NfcTagDetector[] append(NfcTagDetector[][] rows) {
        List<NfcTagDetector> all = new ArrayList<NfcTagDetector>();
        for (NfcTagDetector[] row : rows) {
            all.addAll(Arrays.asList(row));
        }
        return all.toArray(new NfcTagDetector[0]);
    }
}
