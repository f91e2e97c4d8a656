/*
 * Authenticates the device for one saved server connection. The code typed into the edit box, or a
 * stored code carrying a "QRAUTH_" prefix, is wrapped as "c" + code + "w", hashed to hex MD5 and
 * posted to approvals.php with the card id and a per-connection client id. On success the hash is
 * stored, the connection status set to 5 and saved, and the activity finishes with RESULT_OK.
 * Failures only show a dialog, so the form stays usable for another attempt.
 */
package jp.co.syrator.carewing2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class ClientAuthActivity extends CommonFragmentActivity {
	private final String TAG = ClientAuthActivity.class.getSimpleName();

	private EditText mEditText;
	private TextView mTextView;
	private String mAuthCode = "";
	private String mCardId = null;
	private String mClientId = "";
	private int mConnIndex = 0;

	private static final int DIALOG_FailAuth    = 1;

	private String mQRAuthCode = "";
	private String qrAuthCode = "";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		noTimeOut();

		setContentView(R.layout.client_auth);

		AppCommon.PrefInit(this);

		Intent intent = getIntent();
		mCardId = intent.getStringExtra("cardId");
		// The index defaults to 0 when the extra is missing, and it selects which connection's
		// preferences every later read and write uses.
		mConnIndex = intent.getIntExtra("connectid", 0);

		mQRAuthCode = AppCommon.getClientAuthCode(mConnIndex, "");
			
		Button btnChange = (Button)this.findViewById(R.id.button1);
		btnChange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// mEditText is read at click time, so assigning it further down is fine, because
				// no click can arrive before onCreate returns.
				mAuthCode = makeMD5("c" + mEditText.getText().toString() + "w");

				SendAuthCode(mAuthCode, mCardId, mClientId);
			}
		});
		mEditText = (EditText) this.findViewById(R.id.editText1);
		mTextView = (TextView) this.findViewById(R.id.textView1);
		
		String b = AppCommon.getLoginUserID(mConnIndex) + "の" + getResources().getString(R.string.loginCidLabel);
		mTextView.setText(b);		
		
		// On the QR path the code is sent at once without a click, e.g. "QRAUTH_1234" gives
		// "1234", then MD5 of "c1234w".
		if (!mQRAuthCode.startsWith("QRAUTH_")) {
			// On the manual path this holds the stored code until a click replaces it with a fresh
			// hash.
			mAuthCode = AppCommon.getClientAuthCode(mConnIndex, "");
			//認証IDの取得
			mClientId = AppCommon.getPrefClientId(mConnIndex);
			// The client id is generated once per connection and persisted, so later runs send the
			// same id.
			if (mClientId.length() == 0) {
				mClientId = UUID.randomUUID().toString();
				AppCommon.setPrefClientId(mConnIndex, mClientId);
			}
		} else {
			mClientId = AppCommon.getPrefClientId(mConnIndex);
			if (mClientId.length() == 0) {
				mClientId = UUID.randomUUID().toString();
				AppCommon.setPrefClientId(mConnIndex, mClientId);
			}
			qrAuthCode = mQRAuthCode.substring("QRAUTH_".length());
			mAuthCode = makeMD5("c" + qrAuthCode + "w");
			SendAuthCode(mAuthCode,mCardId,mClientId);
		}	
	}

	private void SendAuthCode(String authCode, String cardId, String clientId) {

		new SendServer(this).execute(
				AppCommon.getUrlRoot(mConnIndex) + "approvals.php",
				authCode,
				cardId==null?"":cardId,
				clientId);
	}

	private String makeMD5(String inputString) {
		String retCode = "";
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(inputString.getBytes());
			byte[] result = md.digest();
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < result.length; i++) {
				// Masking keeps negative bytes in 0..255 so each byte formats as exactly two hex
				// digits, 32 characters in all.
				int digest0 = result[i] & 0xff;
				sb.append(String.format("%02x", digest0));
			}
			retCode = sb.toString();
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		}
		return (retCode);
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle state){
        super.onRestoreInstanceState(state);
        // This runs after onCreate, so restored values override the ones onCreate derived, while
        // mConnIndex comes from the intent again.
        mAuthCode = state.getString("mAuthCode");
        mCardId = state.getString("mCardId");
        mClientId = state.getString("mClientId");
    }

    @Override
    protected void onSaveInstanceState(Bundle state){
        super.onSaveInstanceState(state);
    	state.putString("mAuthCode",mAuthCode);
    	state.putString("mCardId",mCardId);
    	state.putString("mClientId",mClientId);
    }


	class SendServer extends SendAuthTask {

		public SendServer(
				FragmentActivity activity
				) {
			super(activity);
		}

		public void okHandler() {
	    	// The value stored is the hash that was sent, not the raw code.
	    	AppCommon.setClientAuthCode(mConnIndex, mAuthCode);
	    	AppCommon.setConnStatus(mConnIndex, 5);
	    	AppCommon.saveConnInfo(mConnIndex);
	        Intent intent = new Intent();
	        ClientAuthActivity.this.setResult(RESULT_OK, intent);
	        finish();
		}
		public void ngHandler() {
			showFailAuthDialog("端末認証に失敗しました");
		}
		public void errorHandler() {
			showFailAuthDialog("サーバーに接続出来ません。\n通信環境を確認し、もう一度実行してください");
		}
	}

    private void showFailAuthDialog(String message){
    	// The dialog has only an OK button, and onDialogClicked does nothing, so closing it just
    	// returns to the form.
    	sendMessage(DIALOG_FailAuth, MyDialog.newArgs(0, "", message, "OK", null, null));
    }
	@Override
	public void onDialogClicked(int dialogKey, int which, Bundle args) {
	}
}
