// Stand-in for com.sony.nfc.MfcNfcTagManager of the Sony FeliCa reader SDK, with the reader device folded in.
// There is no reader: whoever plays the device (a test, or the host) calls present(id), and the manager
// that is detecting hands the listener tagDetected(new NfcTag(id)), as a reader seeing that card would.
package com.sony.nfc;

import android.app.Activity;

import com.sony.nfc.err.NfcTagException;
import com.sony.nfc.err.NfcTagIllegalModeException;

public class MfcNfcTagManager implements NfcTagManager {
    private static MfcNfcTagManager detecting;

    private final Activity activity;
    private final MfcPermit[] permits;
    private final int mode;
    private int type3SelectTimeout;
    private int type3Timeout;
    private NfcTagListener listener;

    public MfcNfcTagManager(Activity activity, MfcPermit[] permits, int mode) throws NfcTagException {
        if (permits == null || permits.length == 0) {
            throw new NfcTagException("no permit");
        }
        this.activity = activity;
        this.permits = permits;
        this.mode = mode;
    }

    @Override
    public void setType3SelectTimeout(int timeoutMs) {
        type3SelectTimeout = timeoutMs;
    }

    @Override
    public void setType3Timeout(int timeoutMs) {
        type3Timeout = timeoutMs;
    }

    @Override
    public void startDetect(NfcTagDetector[] detectors, NfcTagListener listener) throws NfcTagException {
        synchronized (MfcNfcTagManager.class) {
            if (this.listener != null) {
                throw new NfcTagIllegalModeException("already detecting");
            }
            for (NfcTagDetector d : detectors) {
                if (!permitted(d.getClass())) {
                    throw new NfcTagException("no permit for " + d.getClass().getSimpleName());
                }
            }
            this.listener = listener;
            detecting = this;
        }
        listener.started();
    }

    @Override
    public void stopDetect() throws NfcTagException {
        NfcTagListener l;
        synchronized (MfcNfcTagManager.class) {
            if (listener == null) {
                throw new NfcTagIllegalModeException("not detecting");
            }
            l = listener;
            listener = null;
            if (detecting == this) {
                detecting = null;
            }
        }
        l.stopped();
    }

    private boolean permitted(Class<?> detectorClass) {
        for (MfcPermit p : permits) {
            if (p.detectorClass == detectorClass && p.permitStrings != null && p.permitStrings.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The device side: a card with this ID is held to the reader. Returns false when no manager is
     * detecting (the card goes unseen).
     */
    public static boolean present(byte[] id) {
        NfcTagListener l;
        synchronized (MfcNfcTagManager.class) {
            if (detecting == null) {
                return false;
            }
            l = detecting.listener;
        }
        l.tagDetected(new NfcTag(id));
        return true;
    }
}
