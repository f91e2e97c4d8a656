/*
 * Fetches one user's anpi data off the UI thread while a spinner dialog with an abort button is
 * shown. The constructor fixes the card ID, staff ID, connection ID and user ID. doInBackground
 * finds the user from the card, or from the passed user ID when the card is "dummy", asks the
 * server, and, when the record is not locked, stores and commits the service data. The string it
 * returns, together with two flags set during that work, decides in onPostExecute which abstract
 * handler runs. A cancel goes to onCancelledHandler instead.
 */
package jp.co.syrator.carewing2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * バーコードリーダー読み取りデータからの安否情報取得で使用
 * 途中でキャンセルされるやもなので、AsyncTaskを使ってみるか
 */

public abstract class AsyncGetAnpiData extends AsyncTask<String, Void, String> {

	private static final String ERR_CANCELLED_CONNECT = "通信を中断したため、続行できません";
	private static final String ERR_FAILED_USER_INFO = "利用者情報が得られないため、安否確認が開始できません";
	private static final String ERR_INTERNAL_PROBLEM = "内部的エラーにより、情報の取得に失敗しました";
	private static final String ERR_ALREADY_LOCKED_ANPI_REC = "本日の安否確認は完了済みです";
	private static final String ERR_PREFIX_OTHER_PROBLEM_MSG = "安否情報の記録を開始できませんでした。\n\nエラー内容：\n";
	private static final String ERR_FAILED_TO_SERV_CONNECT = "サーバーとの通信に失敗しました。";

	private static final String PREFIX_LOGMSG_DETECT_KAIGOSYA_TAG = "（安否確認）担当者コード検知：";
	private static final String PREFIX_LOGMSG_TAG_INFO = "（安否確認）タグID：";
	private static final String PREFIX_LOGMSG_DETECT_RIYOUSYA_ID = "（安否確認）利用者ID：";

	/**
	 * Created in showCancellableProgressDialog and set to null by every dismiss call, so calling
	 * dismiss again does nothing.
	 */
	private ProgressDialog mProgressDialog;

	// 内部でプロパティにハンドルするメンバ

	protected UserDataBase currentRecord = null;
	protected String mCardId = null;
	protected int mKaigosyaId = 0;
	protected int mRiyousyaId = 0;
	protected int mConnId = 0;

	private String showDialogMsg = "通信中…";

	private Boolean mCancelledStatus = false;

	Map <String, String> receiveParams = new HashMap<>(); // 復帰データ取得
	/**
	 * Written in doInBackground and read in onPostExecute; it separates the locked outcome from
	 * the success outcome once anpi_info_reslt_flg is true.
	 */
	boolean mAnpiLockFlg = false;
	/**
	 * True only for the locked case or for a committed record that came with a user name; every
	 * other path leaves it false.
	 */
	boolean anpi_info_reslt_flg = false;
	protected Context context;

	public AsyncGetAnpiData(Context context, int kaigosyaId, int connId, String cardId, int riyousyaId) {
		super();
		this.context = context;
		this.mKaigosyaId = kaigosyaId;
		this.mConnId = connId;
		this.mCardId = cardId;
		this.mRiyousyaId = riyousyaId;
	}

	public void showCancellableProgressDialog() {
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setTitle("");
		mProgressDialog.setMessage(showDialogMsg);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// With setCancelable(false) the back key cannot close the dialog, so the abort button is
		// the only way out; its cancel(true) makes AsyncTask call onCancelled instead of
		// onPostExecute.
		mProgressDialog.setCancelable(false);

		mProgressDialog.setButton("中断", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel(true);
			}
		});
		mProgressDialog.show();
	}

	public void dismissCancellableProgressDialog() {
		// セカンダリスレッドでダイアログを開いているので、Dismissに失敗する場合があるためそのケア
		try {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			// Clears the reference even when dismiss threw, so a later show starts from a fresh
			// dialog.
			mProgressDialog = null;
		}
	}

	/*
	* ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
	*
	* AsyncTask通信用オーバーライド
	*
	* ===================================================================================================
	*/
	@Override
	protected void onPreExecute() {
		// 通信中ダイアログ表示
		showCancellableProgressDialog();
	}

	// バックグラウンドで非同期通信を行う
	@Override
	protected String doInBackground(String... params) {
		// Kept as the result when an IOException or other generic exception is caught, because
		// those catch blocks do not reassign it.
		String returnVal = "安否情報の記録を開始できませんでした。\n\n"
						+ "エラー内容：\n"
						+ ERR_FAILED_TO_SERV_CONNECT;

		// If this record is null, or mCardId is null, the first dereference below throws a
		// NullPointerException, which ends in the internal-error message.
		currentRecord = AppCommon.getCurrentRecord(mConnId);

		try {
			// 担当者コードの場合は処理できない
			if (AppCommon.getKaigosyaCard().equals(mCardId)) {
				// ログメッセージ埋め込みしてエラー復帰
				MyLog.out(context, PREFIX_LOGMSG_DETECT_KAIGOSYA_TAG + "" + mCardId);
				return ERR_FAILED_USER_INFO;
			}

			// 利用者IDがわかるなら作業を簡便にさせるが、利用者ID情報の必要性もあるから省略不可。安否IDテーブルでの最終記録は読み込んでおかないと、
			if ( ! mCardId.equals("dummy")) {
				MyLog.out(context, PREFIX_LOGMSG_TAG_INFO + "" + mCardId);
				mRiyousyaId = currentRecord.getRiyousya(mCardId);
				if (mRiyousyaId == 0) {
					// 利用者が見つからない。端末にキャッシュされてないとなるとタグ登録まで済んでないわけだから
					return ERR_FAILED_USER_INFO;
				}
			} else {
				// 引数が不正なため対処できない（利用者IDモード用ダミータグ指定でIDがないのはありえないシステム異常
				if (mRiyousyaId <= 0) {
					return ERR_FAILED_USER_INFO;
				}

				MyLog.out(context, PREFIX_LOGMSG_DETECT_RIYOUSYA_ID + "" + mRiyousyaId);

				currentRecord.getRiyousyaById(mRiyousyaId);
			}

			// Checked before the server call, so an abort skips the network round trip.
			if (isCancelled()) {
				return ERR_CANCELLED_CONNECT;
			}

			// サーバーから安否情報詳細を取得できればデータ保持をする
			receiveParams = currentRecord.ReceiveToAnpiServer(mRiyousyaId, mConnId);

			if (receiveParams == null) {
				// 受信に失敗で終わる
				return ("安否情報の記録を開始できませんでした。\n\n"
						+ "エラー内容：\n"
						+ ERR_FAILED_TO_SERV_CONNECT);
			}

			// A reply without anpi_lock counts as an error, and status_message is appended to it;
			// if that key is also absent, "null" is appended.
			if ( ! receiveParams.containsKey("anpi_lock")) {
				// サーバーからのステータスメッセージを付けてエラー復帰
				returnVal = ERR_PREFIX_OTHER_PROBLEM_MSG
						+ receiveParams.get("status_message");
			} else {
				// ロックされているか
				mAnpiLockFlg = Boolean.valueOf(receiveParams.get("anpi_lock"));

				if (mAnpiLockFlg) {
					// ロックされてたら、サービスデータが動かないようにして終わるのみ！
					returnVal = ERR_ALREADY_LOCKED_ANPI_REC;
					anpi_info_reslt_flg = true;
				} else {
					currentRecord.setAnpiService(currentRecord.MakeAnpiServiceData(mRiyousyaId, "ANPI_", receiveParams));

					// Checked after the service data is built but before Commit, so an abort here
					// saves nothing to the device.
					if (isCancelled()) {
						return ERR_CANCELLED_CONNECT;
					}

					// 端末へ保存
					currentRecord.Commit(context);

					receiveParams.get("riyousya_name");

					String riyousyaName = receiveParams.get("riyousya_name");
					if (riyousyaName != null) {
						returnVal = riyousyaName;
						anpi_info_reslt_flg = true;
					} else {
						// The flag stays false, so onErrorOtherStatHandler runs even though the
						// data is already committed.
						returnVal = ERR_FAILED_USER_INFO;
					}
				}
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
			returnVal = ERR_PREFIX_OTHER_PROBLEM_MSG
					+ ERR_INTERNAL_PROBLEM;

		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return returnVal;
	}

	@Override
	protected void onPostExecute(String result) {
		dismissCancellableProgressDialog();

		// Example: a locked reply gives result ERR_ALREADY_LOCKED_ANPI_REC with both flags true,
		// which goes to onErrorAnpiLockedHandler. An unlocked reply with a name gives that name to
		// onSuccessHandler. Anything else passes the error text to onErrorOtherStatHandler.
		if( anpi_info_reslt_flg )
		{
			if (mAnpiLockFlg) {
				onErrorAnpiLockedHandler( result );
			} else {
				onSuccessHandler( result );
			}
		}
		else
		{
			onErrorOtherStatHandler( result );
		}

		MyLog.out(context, result);
	}

	/*
	* ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^%^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
	*
	* 中断処理
	*
	* ===================================================================================================
	* - `onCancelledHandler`が実処理先
	*/
	public Boolean getCancelledStatus() {
		return mCancelledStatus;
	}

	/**
	 * AsyncTask calls this instead of onPostExecute after cancel(); the background result is
	 * ignored and the handler always gets ERR_CANCELLED_CONNECT.
	 */
	@Override
	protected void onCancelled(String result) {
		super.onCancelled(result);
		dismissCancellableProgressDialog();
		mCancelledStatus = true;

		onCancelledHandler(ERR_CANCELLED_CONNECT);
	}

	public abstract void onSuccessHandler(String result);
	public abstract void onErrorAnpiLockedHandler(String result);
	public abstract void onErrorOtherStatHandler(String result);
	public abstract void onCancelledHandler(String result);
}
