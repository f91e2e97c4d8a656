/*
 * Uploads the app's operation log in an AsyncTask and reports success, server error, other failure
 * or cancellation through abstract handlers. doInBackground gets the reply map from MyLog.Send2Log
 * under the array name "logs[]" and returns its "status" value. It keeps the reply's "message"
 * value in response_message for onPostExecute. After closing the progress UI, onPostExecute writes
 * a prefixed log line and dispatches on the status: "success" and "error" have their own handlers,
 * and anything else counts as a connection failure. The progress UI is a dialog fragment under
 * AppCommon.isSmaCARE(), otherwise a ProgressDialog whose button cancels the task.
 */
package jp.co.syrator.carewing2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

/**
 * ログデータ送信処理
 *
 */
public abstract class AsyncSendLogData extends AsyncTask<String, Void, String> {
	protected FragmentActivity context;
	private int kaigosya_id;
	//通信方法ID
	private int mConnId;

	//--------------------
	private ProgressDialog mProgressDialog;
	//showCancellableProgressDialog時のメッセージ
	private String showDialogMsg = "通信中…";
	//Cancel状態を判断するフラグ
	private Boolean mCancelledStatus = false;
	/**
	 * Set in doInBackground and read in onPostExecute, where it is appended to the server-error
	 * text. It stays empty when the reply has no "message".
	 */
	private String response_message = "";

	//------------------------------------------
	private static final String PREFIX_OPERATION_LOG = "(操作ログ送信) ";
	// エラーメッセージ
	private static final String ERR_CANCELLED_CONNECT = "通信を中断しました。\n操作ログが送信されていない可能性があります。";
	private static final String ERR_FAILED_CONNECT = "通信に失敗しました。\n通信環境の良いところで送信してください。";
	private static final String FAILED_SEND_APP_LOGS = "操作ログの送信に失敗しました：";
	private static final String SUCCESS_SEND_APP_LOGS = "操作ログの送信に成功しました。";
	//ステータス
	private static final String STATUS_NG = "error";
	private static final String STATUS_OK = "success";

	/**
	 * コンストラクタ
	 *
	 * @param fa
	 *            親Activity
	 * @param kaigosya_id
	 *            ID
	 * @param connId
	 *            通信方法ID
	 */
	public AsyncSendLogData(FragmentActivity fa, int kaigosya_id, int connId) {
		this.context = fa;
		this.kaigosya_id = kaigosya_id;
		this.mConnId = connId;
	}
	/**
	 * 成功時の処理を記述
	 * @param msg 成功メッセージ
	 */
	abstract public void onSuccessHandler(String msg);
	/**
	 * 処理中断時の処理
	 * @param msg メッセージ
	 */
	abstract public void onCancelledHandler(String msg);
	/**
	 * サーバーエラー時の処理
	 * @param errorMsg サーバからのエラーメッセージを渡します
	 */
	abstract public void onErrorServerStatHandler(String errorMsg);
	/**
	 * サーバーエラー以外の場合に呼び出されます
	 * @param errorMsg メッセージ
	 */
	abstract public void onErrorOtherStatHandler(String errorMsg);

	/** 中断するためのダイアログ表示ルーチン */
	public void showCancellableProgressDialog() {
		// キャンセルボタン付きProgressDialogの表示
		this.mProgressDialog = new ProgressDialog(this.context);
		this.mProgressDialog.setTitle("");
		this.mProgressDialog.setMessage(showDialogMsg);
		this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.mProgressDialog.setCancelable(false);
		// The button is the only way to cancel, since setCancelable(false) blocks the back key.
		this.mProgressDialog.setButton("中断", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface,
					int paramInt) {
				AsyncSendLogData.this.cancel(true);
			}
		});
		this.mProgressDialog.show();
	}
	/** ProgressDialogを閉じる */
	public void dismissCancellableProgressDialog() {
		try {
			if (this.mProgressDialog != null && mProgressDialog.isShowing()) {
				this.mProgressDialog.dismiss();
				this.mProgressDialog = null;
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			this.mProgressDialog = null;
		}
	}
	/** 処理開始ハンドラ */
	@Override
	protected void onPreExecute() {
		if (AppCommon.isSmaCARE()) {
			MyProgressDialogFragment.show(this.context, "", showDialogMsg, false);
		} else {
			this.showCancellableProgressDialog();
		}
	}
	/** 非同期処理(バックグラウンド) */
	@Override
	protected String doInBackground(String... params) {
		// Passed to Send2Log as the array name for the log entries.
		String aryNm = "logs[]";
		// This default matches neither case in onPostExecute, so an empty reply or an exception
		// ends in the connection-failure branch.
		String status = "detect_internal_err";
		try {
			Map<String, String> receiveParams = MyLog.Send2Log(
					this.context, aryNm, this.mConnId, this.kaigosya_id);

			// An empty map returns the default. A null map throws NullPointerException here, which
			// is caught and also returns the default.
			if (receiveParams.size() == 0) {
				return status;
			}
			// A reply without "status" keeps the default, so it is treated as a connection failure
			// rather than a server error.
			status = (receiveParams.get("status") != null) ? receiveParams
					.get("status") : status;
			response_message = (receiveParams.get("message") != null) ? receiveParams
					.get("message") : response_message;

		} catch (NullPointerException e) {
			//エラーログ書き込み
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			MyLog.out(this.context,sw.toString());
		} catch (Exception e) {
			//エラーログ書き込み
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			MyLog.out(this.context,sw.toString());
		}
		return status;
	}

	/** 非同期処理(バックグラウンド終了) */
	@Override
	protected void onPostExecute(String persentedResult) {

		super.onPostExecute(persentedResult);
		if (AppCommon.isSmaCARE()) {
			MyProgressDialogFragment.dismiss(this.context);
		} else {
			this.dismissCancellableProgressDialog();
		}

		// For example, status "error" with message "X" calls onErrorServerStatHandler with
		// "操作ログの送信に失敗しました：X", while "timeout" or the default status calls onErrorOtherStatHandler.
		switch (persentedResult) {
			case STATUS_OK:
				MyLog.out(this.context, PREFIX_OPERATION_LOG + SUCCESS_SEND_APP_LOGS);
				onSuccessHandler(SUCCESS_SEND_APP_LOGS);
				break;
			case STATUS_NG:
				String errorMessage = FAILED_SEND_APP_LOGS + response_message;
				MyLog.out(this.context, PREFIX_OPERATION_LOG
						+ errorMessage);
				onErrorServerStatHandler(errorMessage);
				break;
			default:
				MyLog.out(this.context, PREFIX_OPERATION_LOG + ERR_FAILED_CONNECT);
				onErrorOtherStatHandler(ERR_FAILED_CONNECT);
				break;
		}
	}
	/**
	 * 処理結果を取得するためのGetメソッド
	 * @return：処理のステータス変数（結果）
	 */
	public Boolean getCancelledStatus(){
		// True only after onCancelled has run.
		return mCancelledStatus;
	}
	/** 処理中断ハンドラ */
	@Override
	protected void onCancelled(String persentedResult) {
		// Runs instead of onPostExecute once the task is cancelled, so no status-based handler is
		// called. The cancel is logged before the subclass is told.
		super.onCancelled(persentedResult);
		//処理を終了
		this.dismissCancellableProgressDialog();
		//処理状態フラグ
		mCancelledStatus = true;
		//呼び出し側に失敗を通知
		MyLog.out(this.context, PREFIX_OPERATION_LOG + ERR_CANCELLED_CONNECT);
		onCancelledHandler(ERR_CANCELLED_CONNECT);
	}
}
