/*
 * Sends one safety-check record to the server in an AsyncTask and reports the outcome through four
 * abstract handlers that a subclass implements. onPreExecute shows a spinner dialog whose "中断"
 * button cancels the task. doInBackground sends params[0] through the record and returns a result
 * string. After a normal finish, onPostExecute closes the dialog and picks a handler from that
 * string: "OK" calls the success handler, "ANPI_LOCKED" calls the locked handler, and any other
 * string is passed on as the error message. After a cancel, AsyncTask calls onCancelled instead,
 * which closes the dialog, sets the cancelled flag and reports the cancel message.
 */
package jp.co.syrator.carewing2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * 安否情報送信処理
 * 
 */
public abstract class AsyncSendAnpiData extends
		AsyncTask<String, Void, String> {
	/**
	 * Used as the dialog's owner and as the context for every MyLog entry, so it must stay a live
	 * activity while the task runs.
	 */
	protected FragmentActivity context;
	//安否データ送信対象レコード
	protected UserDataBase currentRecord = null;
	protected int mKaigosyaId = 0;
	/**
	 * Passed unchanged to Send2AnpiData as the communication method.
	 */
	protected int mConnId = 0;

	//--------------------
	private ProgressDialog mProgressDialog;
	//showCancellableProgressDialog時のメッセージ
	private String showDialogMsg = "通信中…";
	//Cancel状態を判断するフラグ
	private Boolean mCancelledStatus = false;
	//送信で取得する応答を格納
	Map<String, String> receiveParams = new HashMap<String, String>();
	//サーバ応答のステータス（安否用独自ステータス）
	int mStatusResponseCode = -1;
	/**
	 * Compared with the integer parsed from the reply's "status" entry.
	 */
	private final int STATUS_OK = 0;
	private final int STATUS_CHECKED_ANPI_REC = 100;

	//-------------------------------------------
	//結果ステータス
	private final String successMessage = "OK";
	/**
	 * This and successMessage are used as switch case labels, so they must stay final with literal
	 * initializers to remain constant expressions.
	 */
	private final String errorAnpiLocked = "ANPI_LOCKED";
	/**
	 * Also the initial value of result in doInBackground, so it is what the IOException and
	 * generic Exception paths return unless result was already reassigned.
	 */
	private static final String ERR_FAILED_TO_SERV_CONNECT = "サーバーとの通信に失敗したため、安否記録を送信できません。";
	private static final String ERR_ALREADY_LOCKED_ANPI_REC = "本日の安否確認は完了済みです";
	private static final String ERR_INTERNAL_PROBLEM = "内部的エラーにより、情報の送信に失敗しました";
	private static final String ERR_INTERNAL_PROBLEM_SERVER = "サーバー側のエラーにより、情報の登録に失敗しました";
	private static final String ERR_CANCELLED_CONNECT = "通信を中断したため、安否記録を送信できませんでした。";	
	//ログメッセージ
	private static final String    LOGMSG_SUCCESS_SEND_ANPI_DATA            ="（安否確認）実績データの送信に成功";
	private static final String    LOGMSG_FAILED_SEND_ANPI_DATA             ="（安否確認）実績データの送信に失敗";


	/**
	 * コンストラクター
	 * 
	 * @param fa
	 *            親Activity
	 * @param currentId
	 *            ID
	 * @param anpiTgRecord
	 *            現在処理対象の安否確認用レコード
	 * @param connId
	 *            通信方法
	 */
	public AsyncSendAnpiData(FragmentActivity fa, int currentId,
			UserDataBase anpiTgRecord, int connId) {
		this.context = fa;
		this.mKaigosyaId = currentId;
		this.currentRecord = anpiTgRecord;
		this.mConnId = connId;
	}
	/** 中断ボタン付きのProgressDialogを表示 */
	public void showCancellableProgressDialog() {
		// キャンセルボタン付きProgressDialogの表示
		this.mProgressDialog = new ProgressDialog(this.context);
		this.mProgressDialog.setTitle("");
		this.mProgressDialog.setMessage(showDialogMsg);
		this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The back key cannot close the dialog, so the button is the only way to cancel from it.
		this.mProgressDialog.setCancelable(false);
		this.mProgressDialog.setButton("中断", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface paramDialogInterface,
					int paramInt) {
				// cancel(true) interrupts the background thread if it is running, and AsyncTask
				// then calls onCancelled instead of onPostExecute.
				AsyncSendAnpiData.this.cancel(true);
			}
		});
		this.mProgressDialog.show();
	}
	/** ProgressDialogを閉じる */
	public void dismissCancellableProgressDialog() {
		try {
			// The finally block clears the reference even if dismiss throws, so a second call does
			// nothing.
			if (this.mProgressDialog != null && mProgressDialog.isShowing()) {
				this.mProgressDialog.dismiss();
				this.mProgressDialog = null;
			}
		} catch (IllegalArgumentException e) {
			// dismiss can throw this when the dialog's window is no longer attached, for example
			// after the activity has gone.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			this.mProgressDialog = null;
		}
	}

	/**
	* 実施データ、サーバ送信に失敗した場合のハンドラ
	* @param errorMsg エラーメッセージ
	*/
	abstract public void onErrorOtherStatHandler(String errorMsg);

	/**
	* 本日の安否確認が完了済みの場合のハンドラ
	*/
	abstract public void onErrorAnpiLockedHandler(String errorMsg);

	/**
	* 実施データ、サーバ送信と保存に成功した場合のハンドラ
	* @param msg 成功メッセージ
	*/
	abstract public void onSuccessHandler(String msg);
	/**
	* Cancelがあった場合のハンドラ
	* @param msg 中断メッセージ
	*/
	abstract public void onCancelledHandler(String msg);

	/** 処理開始ハンドラ */
	@Override
	protected void onPreExecute() {
		showCancellableProgressDialog();
	}
	/** 非同期処理(バックグラウンド) */
	@Override
	protected String doInBackground(String... params) {
		String result = ERR_FAILED_TO_SERV_CONNECT;
	
		try {
			// With no argument this throws ArrayIndexOutOfBoundsException, which the generic catch
			// turns into the connection-failure message.
			String sendData = params[0];
			receiveParams = currentRecord.Send2AnpiData(this.context, this.mConnId, sendData);

			// A null map means the send itself failed, so no status can be read.
			if(	receiveParams == null) {
				MyLog.out(this.context, LOGMSG_FAILED_SEND_ANPI_DATA);
				return ERR_FAILED_TO_SERV_CONNECT;
			}

			// Cancellation is only checked after the network call returns. The thrown exception
			// leads to the generic catch, and AsyncTask still routes the result to onCancelled.
			if(this.isCancelled()){
				throw new Exception();
			}

			// A missing or non-numeric "status" makes Integer.valueOf throw NumberFormatException.
			// For example, a null value ends in the generic catch and yields the
			// connection-failure message.
			int statCode = Integer.valueOf(receiveParams.get("status"));
			mStatusResponseCode = statCode;

			if (statCode == STATUS_OK) {
				MyLog.out(this.context, LOGMSG_SUCCESS_SEND_ANPI_DATA);

				//データ送信が成功したら送信済みとして記録する
				currentRecord.SendAnpiDataSuccess(sendData);
				return successMessage;
			//サーバ応答が100(本日は安否確認済み)の場合
			} else if (statCode == STATUS_CHECKED_ANPI_REC) {
				// Code 100 means today's check is already on the server, so the record is still
				// marked as sent to keep it from being sent again.
				result = errorAnpiLocked;
				//同一の安否記録がすでにある場合の処理も送信済みとして実行
				currentRecord.SendAnpiDataSuccess(sendData);
			} else {
				// Any other code, e.g. 500, gives the server's "status_message" when present,
				// otherwise the generic server-error text.
				result = ERR_INTERNAL_PROBLEM_SERVER;
				if( receiveParams.get("status_message") != null ) {
					result = receiveParams.get("status_message");
				}
			}
		} catch (NullPointerException e) {
			// For example, a null currentRecord lands here and yields the internal-error message
			// instead of the connection message.
			MyLog.out(this.context, LOGMSG_FAILED_SEND_ANPI_DATA);
			//エラーログ書き込み
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			MyLog.out(this.context,sw.toString());
			result = ERR_INTERNAL_PROBLEM;
		} catch (IOException e) {
			// result keeps its default connection-failure text here.
			MyLog.out(this.context, LOGMSG_FAILED_SEND_ANPI_DATA);
			//エラーログ書き込み
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			MyLog.out(this.context,sw.toString());
		} catch (Exception e) {
			MyLog.out(this.context, LOGMSG_FAILED_SEND_ANPI_DATA);
			//エラーログ書き込み
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			MyLog.out(this.context,sw.toString());
		}

		return result;
	}
	/** 非同期処理(バックグラウンド終了) */
	@Override
	protected void onPostExecute(String persentedResult) {

		this.dismissCancellableProgressDialog();

		// Every path in doInBackground returns a non-null string, which switching on a String
		// requires.
		switch(persentedResult) {
		case successMessage:
			onSuccessHandler(successMessage);
			break;
		case errorAnpiLocked:
			onErrorAnpiLockedHandler(errorAnpiLocked);
			break;
		default:
			onErrorOtherStatHandler(persentedResult);
			break;
		}
	}
	/**
	* 処理結果を取得するためのGetメソッド
	* @return 処理のステータス変数（結果）
	*/
	public Boolean getCancelledStatus(){
		// Becomes true only in onCancelled.
		return mCancelledStatus;
	}

	/** 処理中断ハンドラ */
	@Override
	protected void onCancelled(String persentedResult) {
		// AsyncTask calls this on the UI thread in place of onPostExecute once cancel has been
		// requested, so the result-based handlers are not called.
		super.onCancelled(persentedResult);
		//処理を終了
		this.dismissCancellableProgressDialog();
		//処理状態フラグ
		mCancelledStatus = true;
		//呼び出し側に失敗を通知
		onCancelledHandler(ERR_CANCELLED_CONNECT);
		
	}
}
