/*
 * Reads a contactless card's ID and returns it to the calling activity as an uppercase hex string
 * in the "CardID" extra. onCreate chooses the layout, presets a cancelled result and builds the
 * tag manager through setup. onResume and onPause start and stop detection, with mStartDetect
 * keeping both calls idempotent. Listener callbacks are turned into messages on mUiHandler, which
 * beeps, sets RESULT_OK and finishes on a tag, and takes no action on an error.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sony.nfc.MfcNfcTagManager;
import com.sony.nfc.NdefType3TagDetector;
import com.sony.nfc.NfcTag;
import com.sony.nfc.NfcTagDetector;
import com.sony.nfc.NfcTagDetectorUtil;
import com.sony.nfc.NfcTagListener;
import com.sony.nfc.NfcTagManager;
import com.sony.nfc.err.NfcTagException;
import com.sony.nfc.err.NfcTagIllegalModeException;

public class FeliCaActivity extends Activity {
	static final String TAG = "FeliCaActivity";

	private NfcTagManager mNfcTagManager;

	private NfcTagDetector [] mTagDetectors;

	/**
	 * Passed to setType3SelectTimeout in setup.
	 */
	private int TYPE3_SELECT_TIMEOUT = 30;

	/**
	 * Passed to setType3Timeout in setup.
	 */
	private int TYPE3_TIMEOUT        = 200;

	/**
	 * True only between a successful startDetect and the next stopDetect, so repeated resume or
	 * pause calls neither start twice nor stop a manager that is not running.
	 */
	private boolean mStartDetect = false;

	ToneGenerator toneGenerator;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		// A caller may supply its own layout resource through the "layout" extra; -1 means none
		// was given, and R.layout.rfid is used.
		int layout_id = getIntent().getIntExtra("layout", -1);
		if ( layout_id == -1){
			setContentView(R.layout.rfid);
		}else{
			setContentView(layout_id);
		}

		// Preset so that leaving without a detected tag, for example with the back button, reports
		// a cancel to the caller.
		setResult(Activity.RESULT_CANCELED);

		toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
		setup();
	}

	public void setup(){
		mTagDetectors = NfcTagDetectorUtil.append(new NfcTagDetector[][] {
				{
						new NdefType3TagDetector(0),
				}
			});
		try {
			// If construction throws, mNfcTagManager stays null and startDetect and stopDetect
			// skip all manager calls, so the screen opens but never detects.
			mNfcTagManager = new MfcNfcTagManager(this, FeliCaPermits.PERMITS, 3);
			mNfcTagManager.setType3SelectTimeout(TYPE3_SELECT_TIMEOUT);
			mNfcTagManager.setType3Timeout(TYPE3_TIMEOUT);
		} catch (NfcTagException e) {
			Log.e(TAG, "Error: new mfcNfcTagManager()");
		}

	}

	private final NfcTagListener mListener = new NfcTagListener() {
		@Override
		public void started() {
		}

		@Override
		public void stopped() {
		}

		@Override
		public void dataRead(NfcTag tag) {
		}

		@Override
		public void errorOccurred(NfcTagException e) {
			detectError(e.getClass().getSimpleName());

		}

		@Override
		public void tagDetected(NfcTag tag) {
			// Each ID byte becomes two uppercase hex digits, with a negative byte formatted as its
			// unsigned value; bytes {0x01, 0xAB} give "01AB".
			byte[] id = tag.getId();
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<id.length; i++ ) {
				sb.append(String.format("%02X", id[i]));
			}
			detectTag(sb.toString());

		}
	};

	private static final int DETECT_TAG = 1;

	private static final int DETECT_ERR = 2;

	/**
	 * Built with the no-argument Handler constructor while the activity is constructed, so
	 * handleMessage runs on that thread's looper rather than the listener's thread.
	 */
	private final Handler mUiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case DETECT_TAG:
					toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);

					Intent intent = new Intent();
					// The hex ID built in tagDetected is returned to the caller under "CardID".
					intent.putExtra("CardID", (String)msg.obj);
					setResult(Activity.RESULT_OK, intent);
					finish();

					break;

				case DETECT_ERR:{

					break;}

				default:
					super.handleMessage(msg);
			}
		}
	};

	private void detectTag(String data) {
		Message msg = mUiHandler.obtainMessage(DETECT_TAG, data);
		mUiHandler.sendMessage(msg);
	}

	private void detectError(String errmsg) {
		Message msg = mUiHandler.obtainMessage(DETECT_ERR, errmsg);
		mUiHandler.sendMessage(msg);
	}

	private void startDetect() {
		Log.d(TAG, "startDetect");
		if(mStartDetect){
			return;
		}

		if (mNfcTagManager != null) {
			try {
				mNfcTagManager.startDetect(mTagDetectors, mListener);
				mStartDetect = true;
			} catch (NfcTagIllegalModeException e) {
				Log.e(TAG, "Error:" + e);
			} catch (NfcTagException e) {
				Log.e(TAG, "Error:" + e);
			}
		}
	}
	private void stopDetect() {
		Log.d(TAG, "stopDetect");

		if(!mStartDetect){
			return;
		}

		if (mNfcTagManager != null) {
			try {
				mNfcTagManager.stopDetect();

			} catch (NfcTagException e) {
				Log.e(TAG, "Error:" + e);
			}
			// Reset even when stopDetect threw, so the next resume tries a fresh start.
			mStartDetect = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		startDetect();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopDetect();
	}

	@Override
	protected void onDestroy() {
		// Drops any queued DETECT_TAG first, so a pending message cannot call startTone on the
		// generator released on the next line.
		mUiHandler.removeCallbacksAndMessages(null);
		toneGenerator.release();
		super.onDestroy();
	}
}
