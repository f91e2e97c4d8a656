/*
 * Resends every record that still needs syncing, not just the current one, on a worker thread
 * behind a progress dialog. For each such record it resends start data, sends the service data
 * and, when that reply starts with "000", sends pictures, then commits the record when the picture
 * reply parses as true. The dialog is a fragment in SmaCARE mode and a cancellable ProgressDialog
 * otherwise. Callers read the public cancel flag and the completion flag after onCompleteHandler
 * or onCancelledHandler runs.
 */
package jp.co.syrator.carewing2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/** サーバーへ送信用(スレッド) */
public abstract class AsyncSendToServer extends AsyncTask<String, Void, String> {
	private UserDataBase currentRecord;	// DB用のレコード
	private ProgressDialog mProgressDialog;
	private int mConnId = 0;
	private String mServiceId ="";
	private String result = "";
	private Boolean mContinueMode = false;
	/**
	 * Written from params[2] on the worker thread and read back through retServiceCancelledFlg.
	 */
	public Boolean mServiceCancelledFlag = false;	// サービスが中止の場合に中止データを送信する。中断押下・キャンセルボタン押下時
	private String showDialogMsg = "通信中…";

	/**
	 * Becomes false only when an exception reaches the catch in doInBackground; breaking out on
	 * cancellation leaves it true.
	 */
	private Boolean mServiceCompStateFlg = true;	// 送信処理の完了状態。例外発生時はfalse

	private String jisseki_data = null;
	private String jisseki_pic_data = null;

    /** サービス開始・終了要求送信時にサーバーの時刻がずれていた時のエラー */
    public static final String ERR_DIFF_TO_SERVER_MSG = "err_diff_to_server";

	/** 呼び出し元　*/
	protected FragmentActivity mActivity = null;

	// キャンセル可能のプログレスダイアログを表示
	public void showCancellableProgressDialog(){
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setTitle("");
		mProgressDialog.setMessage(showDialogMsg);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Only the 中断 button can end the dialog; it calls cancel(true), which leads to onCancelled
		// rather than onPostExecute.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton("中断", new DialogInterface.OnClickListener(){
	        /** ProgressDialogの「中断」ボタンを押した時の処理. */
	      	@Override
	      	public void onClick(DialogInterface dialog, int which){
	      		AsyncSendToServer.this.cancel(true);	// asyncTaskの終了要求
	      	}
	    });
		mProgressDialog.show();
	}

	public void dismissCancellableProgressDialog(){
		try {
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

	/** コンストラクタ.  */
	public AsyncSendToServer(FragmentActivity activity){
		mActivity = activity;

	}

  // 以降オーバーライド -----------------------------------------------------------
    /**
     * AsyncTask 実行前処理
     */
    @Override
	protected void onPreExecute() {
        super.onPreExecute();
        if(AppCommon.isSmaCARE()){
	        // ダイアログ表示 プログレスダイアログ表示の代わり
	        MyProgressDialogFragment.show(mActivity, "", showDialogMsg, false);
        }else{
        	showCancellableProgressDialog();
        }
    }

    /**
     * 処理する
     * @param String... params 0: 接続ID。 1: サービスID文字列 2: サービス中止フラグ
     * @return String        処理結果の文字列
     */
    @Override
	protected String doInBackground(String... params) {
    	// All three params are read outside the try block; Boolean.valueOf gives true only for
    	// "true" in any case, so "1" or null gives false.
    	mConnId 	= Integer.valueOf(params[0]);
    	mServiceId 	= params[1];
    	mServiceCancelledFlag 	= Boolean.valueOf(params[2]);
    	// DB用のレコードを取得
    	currentRecord = AppCommon.getCurrentRecord(mConnId);

    	try {
			// Unlike a normal send, the clock check here runs only when the service-cancelled flag
			// is set, in CareWing mode, and with an existing record.
			if(AppCommon.isCareWing() && currentRecord != null && mServiceCancelledFlag ){
				// 端末とサーバとの時刻ズレの確認
				int kaigosya_id = currentRecord.kaigosya_id;
				if(receiveTimeDiffToServer(currentRecord, kaigosya_id, mConnId)){
					return ERR_DIFF_TO_SERVER_MSG;
				}
			}

			// 未送信の情報を送信する。
			for (UserDataBase data : AppCommon.getRecords(null)) {
				// Cancellation is checked before and after each blocking send; breaking leaves the
				// remaining records unsent for a later run.
				if (isCancelled()) break;  //ループ自体をぬける
				if (data.IsNeedSync()) {
					// キャンセルサービス用の開始データ再送
					data.resendStartDataForCancelService(mActivity, data.kaigosya_card);

					// サービス情報送信
					jisseki_data = data.Send2Data(mActivity);
					if (isCancelled()) break; //ループ自体をぬける
					// A reply shorter than three characters throws and goes to the catch, which
					// sets the completion flag to false and stops the whole loop.
					if (jisseki_data.substring(0, 3).equals("000")) {	// 送信成功時
						// 画像の送信
						jisseki_pic_data = data.Send2PictData(mActivity);
						if (isCancelled()) break; //ループ自体をぬける
						// The picture reply must parse as true for the record to be marked sent
						// and committed; otherwise the failure is only logged and the loop moves
						// on to the next record.
						if(Boolean.valueOf(jisseki_pic_data)){
							data.SendCuccess();	// 送信成功
							//DBに実績情報を保存する。
							data.Commit(mActivity);
							MyLog.out(AppCommon.getInstance().getApplicationContext(),"（サービス編集／キャンセル）送信に成功");
						}else{
							MyLog.out(AppCommon.getInstance().getApplicationContext(),"（サービス編集／キャンセル）送信に失敗");
						}
					}
				}//if (data.IsNeedSync)
				if (isCancelled()) break; //ループ自体をぬける
			}//for

		} catch (Exception e) {
			e.printStackTrace();
			MyLog.out(AppCommon.getInstance().getApplicationContext(),"（サービス編集／キャンセル）送信に失敗");
			// Turns the stack trace into a string so that MyLog can write it to the app log.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter( sw );
			e.printStackTrace(pw);	// スタックトレースを文字列出力
			String stackTrace = sw.toString();
			MyLog.out(AppCommon.getInstance().getApplicationContext(),stackTrace);
			mServiceCompStateFlg = false;
		}

    	// Returns ERR_DIFF_TO_SERVER_MSG early only on a clock error; here it returns the result
    	// field, which this class leaves as an empty string.
    	return result;
    }

    /**
     * AsyncTask 完了時処理
     * @param String result  実行結果。
     */
    @Override
	protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(AppCommon.isSmaCARE()){
			// ダイアログ非表示 プログレスダイアログ非表示の代わり
			MyProgressDialogFragment.dismiss(mActivity);
		}else{
			dismissCancellableProgressDialog();
		}

        // mActivity is already null when onCompleteHandler runs.
        mActivity = null; // 強制的にガベージコレクション対象にする

        // 完了時の処理をする
        onCompleteHandler(result);
    }

    /**
     * AsyncTask キャンセル時処理
     */
    @Override
	protected void onCancelled() {
        super.onCancelled();
   	 	// In SmaCARE mode no ProgressDialog was created, so mProgressDialog is null and this call
   	 	// does nothing.
   	 	dismissCancellableProgressDialog();
   	 	// 未送信データをDBに保存する
   	 	if (currentRecord != null) currentRecord.Commit(mActivity);

   	 	mActivity = null; // 強制的にガベージコレクション対象にする
	   	 // キャンセル時の処理をする
        onCancelledHandler();
    }

	// 終了 -----------------------------------------------------------------------

    /**
     * AsyncTask 実行完了時処理
     */
    abstract public void onCompleteHandler(String result);

    /**
     * AsyncTask キャンセル時処理
     */
    abstract public void onCancelledHandler();

    // その他メソッド

    /**
     * サービス中止フラグ取得メソッド
     *
     */
    public Boolean retServiceCancelledFlg(){
    	return mServiceCancelledFlag;
    }

    /**
     * 送信処理の完了状態取得メソッド
     *
     */
    public Boolean retServiceCompleteStateFlg(){
    	// onPostExecute runs after doInBackground ends, so the value read inside the handlers is
    	// final.
    	return mServiceCompStateFlg;
    }

    /** サービス開始・終了要求を送信直前に、端末時刻とサーバ時刻のズレを確認するメソッド */
    public boolean receiveTimeDiffToServer(UserDataBase userData, int kaigosya_id, int connId){
    	// Same rule as the check in AsyncSendTaskDataToServer: true only for status 0 (or none)
    	// with an is_valid_time value that is not "true"; a non-numeric status throws.
    	boolean ret = false;
		Map<String, String> serverTimeCheckResultMap = userData.ReceiveToDiffServerTimeFlg(kaigosya_id, connId);
		if (serverTimeCheckResultMap != null) {
			boolean isValidTime = true;
			if (serverTimeCheckResultMap.get("is_valid_time") != null)
				isValidTime = Boolean.valueOf(serverTimeCheckResultMap.get("is_valid_time"));

			int status = 0;
			if (serverTimeCheckResultMap.get("status") != null)
				status = Integer.valueOf(serverTimeCheckResultMap.get("status"));

			if (status == 0 && !isValidTime) {
				ret = true;
			}
		}
		return ret;
	}


}
