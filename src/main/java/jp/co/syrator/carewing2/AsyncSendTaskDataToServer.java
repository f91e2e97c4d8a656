/*
 * Sends the stored service record for one connection to the server on a worker thread while a
 * spinner dialog is shown. onPreExecute shows the dialog, whose 中断 button cancels the task.
 * doInBackground can first check the device clock against the server, then sends the record and
 * commits it when the reply starts with "000". onPostExecute or onCancelled then closes the dialog
 * and calls one of the three abstract handlers that a subclass supplies.
 */
package jp.co.syrator.carewing2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import java.util.Map;

/** サーバーへ送信用(スレッド) */
public abstract class AsyncSendTaskDataToServer extends AsyncTask<String, Void, String> {
	/** DB用のレコード */
	private UserDataBase currentRecord;
	/**
	 * Set by showCancellableProgressDialog and set back to null on dismiss, so null means no
	 * dialog is open.
	 */
	private ProgressDialog mProgressDialog;
	private int mConnId = 0;
	private String mServiceId = "";
	private String result = "";
	private String showDialogMsg = "通信中…";
	/**
	 * Server reply to Send2Data; doInBackground treats a reply beginning with "000" as success.
	 */
	private String jisseki_data = null;

	/** サービス開始・終了要求送信時にサーバーの時刻がずれていた時のエラー */
	final String ERR_DIFF_TO_SERVER_MSG = "error_diff_to_server";

	// 呼び出し元
	protected FragmentActivity mActivity = null;

	/** コンストラクタ. */
	public AsyncSendTaskDataToServer(FragmentActivity activity){
		mActivity = activity;
	}

	public void showCancellableProgressDialog(){
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setTitle("");
		mProgressDialog.setMessage(showDialogMsg);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The back key cannot close the dialog, so the 中断 button is the only way out; cancel(true)
		// makes AsyncTask call onCancelled instead of onPostExecute.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton("中断", new DialogInterface.OnClickListener(){
	        /** ProgressDialogの「中断」ボタンを押した時の処理. */
	      	@Override
	      	public void onClick(DialogInterface dialog, int which){
	      		AsyncSendTaskDataToServer.this.cancel(true);	// asyncTaskの終了要求
	      	}
	    });
		mProgressDialog.show();
	}

	public void dismissCancellableProgressDialog(){
		try {
			// The null and isShowing guard makes a second call, or a call before show, do nothing;
			// finally clears the field even when dismiss throws.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (final IllegalArgumentException e) {
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		} finally {
			mProgressDialog = null;
		}
	}


	// 以降オーバーライド -----------------------------------------------------------
    /**
     * AsyncTask 実行前処理
     */
    @Override
	protected void onPreExecute() {
        super.onPreExecute();
        showCancellableProgressDialog();
    }

    /**
     * 処理する
     * @param String... params 0: 接続ID。 1: サービスID文字列
     * @return String        処理結果の文字列
     */
    @Override
	protected String doInBackground(String... params) {
    	String resultStr = "OccurredException";
    	// These parses are outside the try block, so a non-numeric params[0] or a missing
    	// params[1] throws out of doInBackground instead of giving "OccurredException".
    	mConnId 	= Integer.valueOf(params[0]);
    	mServiceId 	= params[1];
    	// DB用のレコードを取得
    	currentRecord = AppCommon.getCurrentRecord(mConnId);

		try {
			// The clock check runs only in CareWing mode and only for an existing record; a true
			// result returns at once and nothing is sent.
			if(AppCommon.isCareWing()){
				// 端末とサーバとの時刻ズレの確認
				if(currentRecord != null && receiveTimeDiffToServer(currentRecord, currentRecord.kaigosya_id, currentRecord.getConnId())){
					return ERR_DIFF_TO_SERVER_MSG;
				}
			}

			// サービス情報送信
			jisseki_data = currentRecord.Send2Data(mActivity);
			// Thrown only to reach the catch below, which leaves resultStr as "OccurredException".
			if (isCancelled()) throw new Exception();

			// A reply shorter than three characters throws here and ends as "OccurredException"; a
			// reply that does not start with "000" is not committed but still reaches "OK".
			if (jisseki_data.substring(0, 3).equals("000")) {
				currentRecord.SendCuccess();	// 送信成功
				//DBに実績情報を保存する。
				currentRecord.Commit(mActivity);
			}
			if (isCancelled()) throw new Exception(); // キャンセルしてればエクセプション


			resultStr = "OK";

		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
    	return resultStr;
    }

    /**
     * AsyncTask 完了時処理
     * @param String result  実行結果。
     */
    @Override
	protected void onPostExecute(String result) {
        super.onPostExecute(result);
        dismissCancellableProgressDialog();

        // Only the clock error keeps mActivity for its handler; "OK" and "OccurredException" both
        // go to onCompleteHandler, which is not given the result.
        if(result.equals(ERR_DIFF_TO_SERVER_MSG)){
        	// サーバとの時刻ズレエラーの処理
        	onErrDiffTimeHandler();
        }else{
        	mActivity = null; // 強制的にガベージコレクション対象にする

	        // 完了時の処理をする
	        onCompleteHandler();
        }
    }

    /**
     * AsyncTask キャンセル時処理
     */
    @Override
	protected void onCancelled() {
        super.onCancelled();
	   	 	dismissCancellableProgressDialog();
	   	 	// キャンセル時の処理をする
	   	 	mActivity = null; // 強制的にガベージコレクション対象にする
	        onCancelledHandler();
    }

	// 終了 -----------------------------------------------------------------------

    /**
     * AsyncTask 実行完了時処理
     */
    abstract public void onCompleteHandler();

    /**
     * サーバとの時刻ズレエラー時処理
     */
    abstract public void onErrDiffTimeHandler();

    /**
     * AsyncTask キャンセル時処理
     */
    abstract public void onCancelledHandler();



	// このクラス特有の処理

	/** サービス開始・終了要求を送信直前に、端末時刻とサーバ時刻のズレを確認するメソッド */
	private boolean receiveTimeDiffToServer(UserDataBase userData, int kaigosya_id, int connId){
		boolean ret = false;
		Map<String, String> serverTimeCheckResultMap = userData.ReceiveToDiffServerTimeFlg(kaigosya_id, connId);
		if (serverTimeCheckResultMap != null) {
			boolean isValidTime = true;
			if (serverTimeCheckResultMap.get("is_valid_time") != null)
				isValidTime = Boolean.valueOf(serverTimeCheckResultMap.get("is_valid_time"));

			int status = 0;
			if (serverTimeCheckResultMap.get("status") != null)
				status = Integer.valueOf(serverTimeCheckResultMap.get("status"));

			// The map defaults to status 0 and valid time; for example status "0" with
			// is_valid_time "false" returns true, while status "1", or no map, returns false.
			if (status == 0 && !isValidTime) {
				ret = true;
			}

		}
		return ret;
	}
}
