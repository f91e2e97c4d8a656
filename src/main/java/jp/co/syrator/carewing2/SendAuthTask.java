/*
 * Runs an authorization POST on a background thread behind a progress dialog and passes the
 * outcome to handlers that subclasses implement. doInBackground may first check the connection's
 * site, then posts code, kaigosya_id and an optional client_id, reads the whole body, and lets the
 * callInBackground hook replace the outcome. onPostExecute sends a body starting with '0' to
 * okHandler and any other non-empty body to ngHandler. An empty result goes to okHandler when the
 * connection status is 6, otherwise to errorHandler. Cancelling from the dialog button ends in
 * onCancelled, which calls errorHandler; both endings drop mActivity.
 */
package jp.co.syrator.carewing2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public abstract class SendAuthTask extends AsyncTask<String, Void, String> {
    protected FragmentActivity mActivity;
	private final String TAG = "SendAuthTask";
	public int httpStatus = -1;
	private String result = "";
	private ProgressDialog mProgressDialog;
	private Boolean mCancelledStatus = false;
	private String showDialogMsg = "通信中…";
	private String errMessage;
	private int connid = 0;
	/**
	 * Read once at construction; the site check in doInBackground runs only when more than one
	 * connection is recorded.
	 */
	private int maxConnIds = AppCommon.getConnInfoCountRecordedToAll();
	
	public SendAuthTask(FragmentActivity a) {
		mActivity=a;
		errMessage = null;
	}
	
	public void showCancellableProgressDialog() {
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setTitle("");
		mProgressDialog.setMessage(showDialogMsg);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Back cannot dismiss the dialog; only the button cancels, and cancel(true) routes the end
		// to onCancelled instead of onPostExecute.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton("中断", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel(true);
			}
		});
		mProgressDialog.show();
	}
	
	/**
	 * The finally block clears the field even if dismiss throws, so a second call does nothing.
	 */
	public void dismissCancellableProgressDialog() {
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			mProgressDialog = null;
		}
	}

	
	@Override
	protected void onPreExecute() {
		// onPostExecute repeats the same isSmaCARE test to dismiss the matching dialog kind, while
		// onCancelled only dismisses the ProgressDialog.
		if (AppCommon.isSmaCARE())
			MyProgressDialogFragment.show(mActivity, "", showDialogMsg, false);
		else
			showCancellableProgressDialog();
	}



	@Override
	protected String doInBackground(String... args) {
		try {
			// Argument layout is [0] URL, [1] code, [2] kaigosya_id, [3] optional client_id, [4]
			// optional connection index; a non-numeric args[4] leaves connid at 0.
			if (maxConnIds > 1 && args.length > 4) {
				try {
					connid = Integer.parseInt(args[4]);
					checkUnserviceableSite(connid);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			final Map<String, String> params = new HashMap<String, String>();
			params.put("code", args[1]);
			params.put("kaigosya_id",args[2]);
			if (args.length > 3) {
				params.put("client_id", args[3]);
			}
			URL url = new URL(args[0]);
			HttpURLConnection req = (HttpURLConnection) url.openConnection();
			try {
				req.setConnectTimeout(5 * 1000);
				req.setReadTimeout(10 * 1000);
				req.setRequestMethod("POST");
				req.setDoInput(true);
				req.setDoOutput(true);
				req.setUseCaches(false);

				HttpMultipartSender.sendMultipart(req, null, null, params);
				
				// Each cancellation check throws into the inner catch, and the finally block then
				// clears result, so a cancelled run always returns "".
				if (isCancelled() == true) {
					throw new Exception();
				}
				
				StringBuffer response = new StringBuffer();
				BufferedReader reader = new BufferedReader(new InputStreamReader(req.getInputStream()));
				if (isCancelled() == true) {
					throw new Exception();
				}

				String line;
				while ((line = reader.readLine()) != null) {
					// Lines are re-terminated, so a body of "0" and "ok" on two lines becomes
					// "0\nok\n"; only its first character decides ok or ng.
					response.append(line + "\n");
					if (isCancelled() == true) {
						break;
					}
				}
				
				if (isCancelled() == true) {
					throw new Exception();
				}
				result = response.toString();

			} catch (Exception e) {
				errMessage = e.getMessage();
				e.printStackTrace();

			} finally {
				req.disconnect();
				// Runs after success or failure; a non-empty message from callInBackground becomes
				// the error and empties result, which sends onPostExecute to the empty branch.
				if (isCancelled() == false) {
					String bgMessage = callInBackground(args);
					if (!"".equals(bgMessage)) {
						errMessage = bgMessage;
						result = "";
					}
				} else {
					result = "";
				}
			}

		} catch (MalformedURLException e) {
			errMessage = e.getMessage();
			e.printStackTrace();
		} catch (ProtocolException e) {
			errMessage = e.getMessage();
			e.printStackTrace();
		} catch (IOException e) {
			errMessage = e.getMessage();
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Asks the login endpoint with kaiyakucheck set; a first response line of "ng" sets this
	 * connection's status to 6, and any failure is only printed.
	 */
	private void checkUnserviceableSite(int connid) {
		try {
			String _url = "https://www.service-host.example/userninsyou/syslogin.php?id=";
			_url += AppCommon.getLoginUserID(connid);
			_url += "&pw=" + AppCommon.getLoginPassword(connid);
			_url += "&kaiyakucheck=true";
			String res = UserDataBase.getServerData(_url);
			if (res != null && res.equals("") != true) {
				String[] datas = res.split("\n");
				if (datas[0].equals("ng")) {
					AppCommon.setConnStatus(connid, 6);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public abstract void okHandler();
    public abstract void ngHandler();
    public abstract void errorHandler();
    
    /**
     * The default returns "", which leaves the outcome of the request unchanged.
     */
    protected String callInBackground(String... args){
    	return "";
    }

    
    public String getLastError() {
    	return (errMessage == null ? "" : errMessage);
    }
    
    protected String getResult() {
    	return result;
    }
    
    public Boolean getCancelledStatus() {
    	return mCancelledStatus;
    }

	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		dismissCancellableProgressDialog();
		mCancelledStatus = true;
		errorHandler();
		mActivity = null;
	}

	@Override
    protected void onPostExecute(String result) { 
		this.result = result;
		if (AppCommon.isSmaCARE())
			MyProgressDialogFragment.dismiss(mActivity);
			else
		dismissCancellableProgressDialog();
		// For example, "0..." calls okHandler, "1..." calls ngHandler, and "" calls okHandler only
		// if connid's status is 6.
		if (result.equals("") == false) {
			Log.d("Client_Auth", result);
			if(result.charAt(0) == '0') okHandler();
			else ngHandler();
		} else {
			if (AppCommon.getConnStatus(connid) == 6) {
				okHandler();
			} else {
				errorHandler();
			}
		}
        super.onPostExecute(result);
		mActivity = null;
    }
}
