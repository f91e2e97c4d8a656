/*
 * Registers a connection slot by logging in with an id and password, typed in or read from a QR
 * code, and stores the server URLs the login endpoint returns. Every path ends in ConnectStart: it
 * rejects an id that is already registered, stores the credentials (and a QR auth code if one was
 * read), and runs AsyncGet. AsyncGet retries the request, parses the tab-separated reply, writes
 * the root, data, put and inst URLs, the subdomain and a name for slot connIndex, and finishes
 * with RESULT_OK. QR codes arrive through onActivityResult: request 1 comes from eight rapid taps
 * on the layout, request 2 from the QR login button. Failures show an OK-only dialog and leave the
 * screen open.
 */
package jp.co.syrator.carewing2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import java.net.MalformedURLException;
import java.net.URL;

public class LoginActivity extends CommonFragmentActivity implements View.OnClickListener
{

	/**
	 * Slot index from the "connectid" extra, 0 when absent; every AppCommon setter in this
	 * activity writes to this slot.
	 */
	private int connIndex = 0;
	private static final int DIALOG_OkOnly = 1;
	// InputFilterの作成(半角数字とアルファベット)
	private InputFilter[] filters = new InputFilter[] { new MyFilter() };
	private EditText userid, passwd;
	/**
	 * Password field's input type with both password variation bits cleared, so a toggle can OR in
	 * exactly one of them.
	 */
	private int defaultIType;
	private CheckBox cb;
	/**
	 * Tap count and time of the last tap for the hidden QR gesture on the layout.
	 */
	private int mCount = 0;

	private String userId = "";
	private String userPw = "";
	/**
	 * Stays empty unless a request-2 QR code has a third field.
	 */
	private String userAuthCode = "";

	private long mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		noTimeOut();

		setContentView(R.layout.login);
		AppCommon.PrefInit(this);

		Intent data = getIntent();
		connIndex = data.getIntExtra("connectid", 0);

		// ログインボタン
		Button loginButton = (Button) findViewById(R.id.loginButton);
		loginButton.setOnClickListener(this);

		// キャンセルボタン
		Button cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);

		// idの入力フィールド
		userid = (EditText) findViewById(R.id.userEditText);
		userid.setFilters(filters);
		userid.setText(AppCommon.getLoginUserID(connIndex));

		// パスワードの入力フィールド
		passwd = (EditText) findViewById(R.id.passwordEditText);
		// パスワードを非表示にする.
		passwd.setText("");
		defaultIType = passwd.getInputType() & ~(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwd.setInputType(defaultIType |InputType.TYPE_TEXT_VARIATION_PASSWORD);

		// チェックでパスワードの表示非表示
		cb = (CheckBox) findViewById(R.id.checkBox1);
		cb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the input type resets the cursor, so the selection is saved here and
				// restored at the end of the handler.
				int start = passwd.getSelectionStart();
				int end = passwd.getSelectionEnd();
				if (cb.isChecked()) {
					passwd.setInputType(defaultIType | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					passwd.setInputType(defaultIType | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				passwd.setSelection(start, end);
			}
		});

		// リニアレイアウト
		LinearLayout layout = (LinearLayout)findViewById(R.id.loginLayout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap within 1000 ms of the previous one counts on; a longer gap restarts the
				// count at 1. Since mCount++ compares before it increments, the first tap sets 1,
				// taps two to seven raise it to 7, and the eighth quick tap sees 7 > 6, resets the
				// count and opens the scanner.
				long nowTime = System.currentTimeMillis();
				if ((nowTime - mTimer) < 1000) {
					mTimer = nowTime;
					if(mCount++ > 6){
						mCount = 0;
						Intent data = new Intent();
						data.putExtra("type", 99);
						data.putExtra("message", "接続コードを読み取ってください");
						data.setClass(LoginActivity.this, QRReaderActivity.class);
						startActivityForResult(data, 1);
					}
				}else {
					mCount = 1;
					mTimer = nowTime;
				}
			}
		});
		Button qrLoginButton = (Button)findViewById(R.id.QRLoginButton);
		// Only the button is hidden on these variants; its listener is still attached.
		if(AppCommon.isSmaCARE() || AppCommon.isOrix()) {
			qrLoginButton.setVisibility(View.GONE);
		}
		qrLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("type", 99);
				data.putExtra("message", "端末認証用QRコードを読み取ってください");
				data.setClass(LoginActivity.this, QRReaderActivity.class);
				startActivityForResult(data, 2);
			}
		});

		// プライバシーポリシーリンク
		TextView privacy_text = (TextView) findViewById(R.id.privacy_textView);
		privacy_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// SmaCAREの場合は専用のURLを表示する
				Uri privacyPolicytUrl = Uri.parse(getString(R.string.privacy_url));
				if (AppCommon.isSmaCARE()) { privacyPolicytUrl = Uri.parse(getString(R.string.privacy_url_smacare)); }
				Intent url_intent = new Intent(Intent.ACTION_VIEW, privacyPolicytUrl);
				startActivity(url_intent);
			}
		});
		MyLog.out(this, getString(R.string.MyLogOutLoginActStartUp));


		// Notification permission must be requested at runtime from API 33 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			checkForPermissionRequest(PERMISSION_POST_NOTIFICATIONS, POST_NOTIFICATIONS_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1 expects "id,password"; "abc,xyz" becomes ConnectStart("abc", "xyz"), extra
		// fields are ignored, and a code without a comma gives a toast.
		if(requestCode == 1){
			if(resultCode == RESULT_OK){
				String value = data.getStringExtra("CardID");
				String[] values = value.split(",");
				if(values.length > 1 ){
					ConnectStart(values[0], values[1]);
				}else{
					Toast.makeText(LoginActivity.this, "このQRコードは使用できません", Toast.LENGTH_SHORT).show();
				}
			}
		}else if(requestCode == 2){
			if(resultCode == RESULT_OK){
				String value = data.getStringExtra("CardID");
				// Request 2 expects "id;pw" with an optional auth code; "u1;p1;X" sets userId u1,
				// userPw p1 and userAuthCode QRAUTH_X, and any fields after the third are ignored.
				String[] values = value.split(";");
				if(values.length >= 2) {
					for(int i = 0; i < values.length; i++){
						switch (i){
							case 0:
								userId = values[0];
								break;
							case 1:
								userPw = values[1];
								break;
							case 2:
								// 3番目の要素は認証コード
								userAuthCode = "QRAUTH_" + values[2];
								break;
							default:
								break;
						}
					}
					ConnectStart(userId, userPw);
				}else{
					showFailureReadQRCodeDialog();
				}
			}
		}
	}


	/**
	 * The duplicate check runs before anything is stored: a slot already holding this user id with
	 * a non-empty url_root stops the login.
	 */
	private void ConnectStart(String userId, String userPw){
		AppCommon.ConnectInfo conn = AppCommon.findConnectByUserId(userId);
		if (conn != null && conn.url_root != null && conn.url_root.length() != 0) {
			showAlreadyExistDialog();
			return;
		}

		// The auth code is stored only when a request-2 QR code supplied one.
		if(userAuthCode != "") AppCommon.setClientAuthCode(connIndex, userAuthCode);	// 必要なら認証コードを設定
		AppCommon.setLoginUserID(connIndex, userId);
		AppCommon.setLoginPassword(connIndex, userPw);

		// The id and password are read back from AppCommon and URL-encoded, so what was just
		// stored is what gets sent.
		String url = "https://login.app-server.example/userninsyou/syslogin.php?id="
				+ Uri.encode(AppCommon.getLoginUserID(connIndex));
		url = url + "&pw=" + Uri.encode(AppCommon.getLoginPassword(connIndex));

		new AsyncGet(this, url).execute();
	}



	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.loginButton:		//ログイン
			MyLog.out(this, getString(R.string.MyLogOutLoginPressBtn));

			ConnectStart(userid.getText().toString(), passwd.getText().toString());

			break;

		case R.id.cancelButton:		//キャンセル
			MyLog.out(this, getString(R.string.MyLogOutLoginCancelPressBtn));

			// Cancel returns RESULT_CANCELED with an empty intent.
			setResult(RESULT_CANCELED, new Intent());
			finish();
			break;
		}
	}

	/////////////////////////////////////////////////

	public void onDialogClicked(int requestCode, int button, Bundle args)
	{
	}

	// ダイアログ作成

	private void showOkOnlyDialog()
	{
		// Each dialog helper sends its arguments to sendMessage under DIALOG_OkOnly.
		Bundle a = MyDialog.newArgs(0, "Can't login", "サーバに接続できないため続行できません", "OK", null, null);
		sendMessage(DIALOG_OkOnly, a);
	}

	private void showAlreadyExistDialog()
	{
		Bundle a = MyDialog.newArgs(0, "", "すでに登録済みです", "OK", null, null);
		sendMessage(DIALOG_OkOnly, a);
	}

	private void showWrongInputDialog()
	{
		Bundle a = MyDialog.newArgs(0, "", "入力が間違っています", "OK", null, null);
		sendMessage(DIALOG_OkOnly, a);
	}

	private void showFailureReadQRCodeDialog()
	{
		Bundle a = MyDialog.newArgs(0, "", "QRコードの読み込みに失敗しました", "OK", null, null);
		sendMessage(DIALOG_OkOnly, a);
	}

	///////////////////////////////////
	class MyFilter implements InputFilter
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
								   Spanned dest, int dstart, int dend) {
			// The whole inserted chunk is kept or dropped: typing "ab-1" passes, but pasting "ab
			// c" inserts nothing, because one bad character rejects the entire chunk.
			if (source.toString().matches("^[a-zA-Z0-9\\-]+$")) {
				return source;
			} else {
				return "";
			}
		}
	}

	//ログイン
	private class AsyncGet extends AsyncTask<Void, Void, String> {
		private Context context;
		private String url;

		//送り先のurlを受け取る
		public AsyncGet(Context context, String _url) {
			this.context = context;
			url = _url;
		}

		// ダイアログを表示する
		@Override
		protected void onPreExecute() {
			MyProgressDialogFragment.show((FragmentActivity)context, "","通信中...", false);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// Up to four attempts with 500 ms between them: wait goes 3→2→1→0 after the first
			// three failures, and after the fourth it falls to -1 and the loop stops. An exception
			// counts as an empty reply, and "" is returned if every attempt fails.
			String response = "";
			int wait = 3;

			while ( response.length() == 0) {
				try {
					response = UserDataBase.getServerData(url);
					if (response.length() != 0)
						return response;
				} catch (Exception e) {
					response = "";
				}
				wait -= 1;
				if (wait < 0)
					break;

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return response;
		}

		// ダイアログを消す
		@Override
		protected void onPostExecute(String message) {
			MyProgressDialogFragment.dismiss((FragmentActivity)context);
			String[] results;
			// A usable reply has "ok" on its first line and a second line whose first tab field is
			// "1", with at least four fields. A first line starting with "OK" means wrong
			// credentials; anything else, including an empty reply, counts as a server failure.
			if (!message.equals("")) {
				results = message.split("\n");
				if ( results[0].equals("ok") && ( results.length >= 2)) {
					// The -1 limit keeps trailing empty fields, so the field count includes every
					// tab.
					results = results[1].split("\t", -1);
					if ( ! results[0].equals("1") ||  (results.length < 4 )) {
						showOkOnlyDialog();
						return;
					}
				} else  if (results[0].startsWith("OK")) {
					showWrongInputDialog();
					return;
				}else {
					showOkOnlyDialog();
					return;
				}
			} else {
				showOkOnlyDialog();
				return;
			}

			AppCommon.setUrlRoot(connIndex, results[1]);
			AppCommon.setUrlDataGet(connIndex, results[1] + results[2]);
			AppCommon.setUrlDataPut(connIndex, results[1] + results[3]);
			if (results.length >= 7){
				AppCommon.setUrlInstGet(connIndex, results[1] + results[6]);
			}else {
				AppCommon.setUrlInstGet(connIndex, results[1]);
			}

			// The subdomain is the first label of the root's host, so "x.example.jp" stores "x"; a
			// malformed root stores "".
			try {
				// URLからスキーマやホスト名などの情報を得る
				URL u = new URL(AppCommon.getUrlRoot(connIndex));
				// ホスト名を取得する
				String host = u.getHost();
				// ドメイン毎に保存
				String[] hosts = host.split("\\.", -1);
				AppCommon.setSubdomain(connIndex, hosts[0]);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				AppCommon.setSubdomain(connIndex, "");
			}
			// 会社名は未取得
			AppCommon.setConnName(connIndex, AppCommon.getLoginUserID(connIndex));

			Intent data = new Intent();
			// Only this success path returns RESULT_OK to the caller.
			setResult(RESULT_OK, data);
			finish();
		}
	}
}
