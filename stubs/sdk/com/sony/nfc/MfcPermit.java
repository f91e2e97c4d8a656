// Stand-in for com.sony.nfc.MfcPermit of the Sony FeliCa reader SDK: the permit strings given for one detector class.
// The stand-in does not verify the strings; it only knows which detector classes have a permit.
package com.sony.nfc;

public class MfcPermit {
    final Class<?> detectorClass;
    final String[] permitStrings;

    public MfcPermit(Class<?> detectorClass, String[] permitStrings) {
        this.detectorClass = detectorClass;
        this.permitStrings = permitStrings;
    }
}
