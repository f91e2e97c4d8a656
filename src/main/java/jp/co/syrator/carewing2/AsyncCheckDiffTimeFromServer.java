/*
 * Checks on a worker thread whether the server reports that the device clock differs from server
 * time beyond the allowed range, then shows an alert on the main thread when it does. run calls
 * doInBackground first, stores its answer in result, and posts onPostExecute to the main looper.
 * The dialog is built with the constructor's Context, so that context must be able to show a
 * dialog.
 */
package jp.co.syrator.carewing2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/** タブレット内部時刻とサーバ時刻との比較をするためのクラス
 * 
 */
public class AsyncCheckDiffTimeFromServer implements Runnable
{

	protected Context context = null;
	
	protected UserDataBase currentRecord = null;
    private final String mErrDiffToServerLogMsg = "（時間差分）時間差分アラートの検知 : OKボタン";
	private boolean cancelled = false;
	private boolean mIsValidTime = true;	// タブレット内部時刻とサーバ時刻の差分が許可されている範囲内にある場合に true とする。
	private int mStatusCode = 1;	// サーバから返されたステータス
	Map<String, String> receiveParams = new HashMap<String, String>();
	protected int mKaigosyaId = 0;
	protected int mConnId = 0;
	
	/**
	 * @param mContext コンテキスト
	 * @param kaigosyaId 介護者ID
	 * @param connId 接続先ID
	 */
	public AsyncCheckDiffTimeFromServer(Context mContext, int kaigosyaId, int connId) {
		context = mContext;
		mKaigosyaId = kaigosyaId;
		mConnId = connId;
	}
	
	private AlertDialog alertDialog;

	@Override
	public void run() {
		// The answer is kept in a field so that the posted Runnable can read it after this thread
		// moves on.
		result = doInBackground();
		handler.post(new Runnable() {
			@Override
			public void run() {
				onPostExecute(result);
			}
		});
	}
	
	private boolean result = false;
	/**
	 * Bound to the main looper, so onPostExecute runs on the UI thread whichever thread calls run.
	 */
	Handler handler = new Handler(Looper.getMainLooper());
	
	private Boolean doInBackground () {
		Boolean needsAlert = false;
		this.currentRecord = AppCommon.getCurrentRecord(this.mConnId);
		try {
			// A kaigosya id of 0 falls back to the one stored in the connection's current record.
			if(0 == this.mKaigosyaId){
				if (null != this.currentRecord) {
					this.mKaigosyaId = this.currentRecord.kaigosya_id;
				}
			}
		
			// Without a positive id and a record, no request is made and the method returns false.
			if (this.mKaigosyaId > 0 && null != this.currentRecord) {
				receiveParams = this.currentRecord.ReceiveToDiffServerTimeFlg(this.mKaigosyaId, this.mConnId);
				if (this.receiveParams.containsKey("status")) {
					// A missing is_valid_time counts as valid. Boolean.valueOf is true only for
					// "true", ignoring case, so any other text counts as invalid.
					mIsValidTime = (null == this.receiveParams.get("is_valid_time")) ? true :
						Boolean.valueOf(this.receiveParams.get("is_valid_time")).booleanValue();
					// Example: status "0" with is_valid_time "false" gives true; status "1", or a
					// missing is_valid_time, gives false. A status that is not a number throws and
					// is caught below, so the answer stays false.
					mStatusCode = (null == this.receiveParams.get("status")) ? 0 :
						Integer.valueOf(this.receiveParams.get("status"));
					// ステータス0かつ時刻差分が許容範囲外の場合のみ true とする
					needsAlert = (0 == mStatusCode && false == mIsValidTime) ? true : false;
				}
			}
			
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return needsAlert;
	}
	
	private void onPostExecute(Boolean needsAlert) {
		// A false answer shows nothing; the dialog's only button logs the event and dismisses it.
		if (needsAlert) {	// 検出データが異常だった場合
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.CheckDiffTimeFromServerDialogTitle)
				   .setMessage(R.string.CheckDiffTimeFromServerDialogMsg)
				   .setPositiveButton(R.string.CheckDiffTimeFromServerDialogPositiveBtn,
						   new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							MyLog.out(AppCommon.getInstance(), mErrDiffToServerLogMsg); 
							dialog.dismiss();
						}
					});

			 alertDialog = builder.create();
			 alertDialog.show();  
		}
    }

}
