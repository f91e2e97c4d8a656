/*
 * Loads schedules for every configured connection in the background, then reports which
 * connections do not know the given staff card. doInBackground goes through connection indices,
 * reuses or creates each UserDataBase, calls getSchedule for each date passed to execute, and sets
 * each connection's display name. onPostExecute counts records whose syncFlag is false to choose
 * between onSuccess and onBadCondition, and passes their connection IDs to
 * onSiteNotContainRyousya. Progress is shown through MyProgressDialogFragment or through a
 * cancellable ProgressDialog, depending on AppCommon.isSmaCARE().
 */
package jp.co.syrator.carewing2;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * スケジュール取得処理の非同期タスク です。
 */
public abstract class AsyncGetSchedule extends AsyncTask<Date, Void, String> {
	public static final String ERR_DIFF_TO_SERVER_MSG = "err_diff_to_server";

	private ProgressDialog mProgressDialog;


	// 内部でプロパティにハンドルするメンバ
	protected UserDataBase[] ud = null;
	protected String card = null;
	protected int kid = 0;
	protected Context context;
	
	private String showDialogMsg = "通信中…";

	private Boolean mCancelledStatus = false;

	public AsyncGetSchedule(Context context, String card, int kid) {
		super();
		this.context = context;
		this.card = card;
		this.kid = kid;
		// Sized once from the connection count; a slot stays null only if the loop breaks before
		// reaching it.
		ud = new UserDataBase[AppCommon.getConnInfoCount(context)];
	}

	public void showCancellableProgressDialog() {
		mProgressDialog = new ProgressDialog(context);
		mProgressDialog.setTitle("");
		mProgressDialog.setMessage(showDialogMsg);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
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
		if(AppCommon.isSmaCARE()) {
			MyProgressDialogFragment.show((FragmentActivity) context, "", showDialogMsg, false);
		} else {
			showCancellableProgressDialog();
		}
	}
	
	// バックグラウンドで非同期通信を行う
	@Override	
	protected String doInBackground(Date... params) {
		try {
			Date now = new Date();
			// n is both the array index and the connection number passed to getCurrentRecord and
			// to the UserDataBase constructor.
			for(int n = 0;n < ud.length;n++){
				// 接続先ごとの報告データを取得
				ud[n] = AppCommon.getCurrentRecord(n);
				if(isCancelled()){
					break;
				}

				if(ud[n] == null) {
					// 報告データが未取得の場合は新規作成
					ud[n] = new UserDataBase(n);
				}else if(!ud[n].kaigosya_card.equals(card)){
					// 担当者カードが異なる接続先はスキップ
					continue; 
				}

				for(int i = 0;i < params.length;i++){
					if(isCancelled()){
						break;
					}
					boolean isToday = false;
					// now is taken once before the loop, so every date is compared against the
					// same moment.
					if(AppCommon.isSameDay(now, params[i])){
						isToday = true;
					}

					// Without a card, the schedule is looked up by the staff ID kid.
					if (card == null) {
						// 担当者コードがないとき
						ud[n].getSchedule(kid, params[i], isToday);
					} else {
						// 担当者コードがあるとき
						ud[n].getSchedule(card, params[i], isToday);
					}
				}

				// 拠点名の設定
				if (ud[n].printTexts != null && ud[n].printTexts.length > 0) {
					AppCommon.setConnName(ud[n].getConnId(), ud[n].printTexts[0]);
				} else {
					// 拠点未登録の場合、とりあえずログインユーザ名で
					AppCommon.setConnName(ud[n].getConnId(), AppCommon.getLoginUserID(n));
				}
				
				if(isCancelled()){
					break;
				}
			}
			
			if(isCancelled()){
				// The throw lands in the generic catch, so onCancelled receives the
				// communication-error text and passes it to onBadCondition.
				throw new Exception();
			}
			
			return "";
		} catch (MyException ex) {
			// The exception's message becomes the result and is handled by the non-empty branch of
			// onPostExecute.
			return ex.getMessage();
		} catch (IOException e) {
			// スケジュール取得に失敗をした
			e.printStackTrace();
			return "サーバに接続できないため続行できません";
		} catch (Exception e) {
			// スケジュール取得に失敗をした
			e.printStackTrace();
			return "通信エラーが発生したため続行できません";
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if(AppCommon.isSmaCARE()) {
			MyProgressDialogFragment.dismiss((FragmentActivity) context);
		} else {
			dismissCancellableProgressDialog();
		}
		// An empty result means the loop finished without an exception or a cancel.
		if (result.length() == 0) {
			// 担当者コードが登録されていれば、どのサーバに登録されているかを特定する
			List<String> uName = new ArrayList<String>();
			List<Integer> sNonContainRyousyaIds = new ArrayList<Integer>();

			for (UserDataBase u : ud) {
				if(u == null) {
					continue;
				}
				
				// A record whose syncFlag is false counts as a connection where the card is not
				// registered.
				if (!u.syncFlag) {
					uName.add(AppCommon.getConnName(u.getConnId()));
					// idの一覧も取得。使用するかな
					sNonContainRyousyaIds.add(u.getConnId());
				}
			}

			String errMsg = "";
			// The list message is built only when a card was given and some, but not all, records
			// are unsynced. Example: with 3 connections and 1 unsynced named A, the text is "このタグは
			// A に登録されていません。" followed by the card, and it goes to onSuccess.
			if (uName.size() > 0 && card != null && uName.size() != ud.length) {
				StringBuffer names = new StringBuffer();
				names.append("このタグは ");
				for(String cn : uName) {
					names.append(cn).append(" ");
				}
				names.append("に登録されていません。");
				names.append("\n (").append(card).append(")");
				errMsg = names.toString();
			}

			// 所属するサイトに利用者がいない場合はエラー
			if (uName.size() != AppCommon.getConnInfoCount(context)) {
				onSuccess(errMsg);
			} else {
				onBadCondition("このタグは登録されていません。\n（" + card + "）");
			}

			// Called after onSuccess or onBadCondition whenever at least one connection is
			// unsynced.
			if (!sNonContainRyousyaIds.isEmpty()) {
				onSiteNotContainRyousya(sNonContainRyousyaIds);
			}

		} else {
			onBadCondition(result);
		}
	}

	/*
	* ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^%^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^
	*
	* 中断処理
	*
	* ===================================================================================================
	* - `onBadCondition`が実処理先
	*/
	public Boolean getCancelledStatus() {
		return mCancelledStatus;
	}

	/**
	 * Receives the string doInBackground returned and forwards it unchanged to onBadCondition.
	 */
	@Override
	protected void onCancelled(String result) {
		super.onCancelled(result);
		dismissCancellableProgressDialog();
		mCancelledStatus = true;

		onBadCondition(result);
	}

	public abstract void onBadCondition(String result);
	public abstract void onSuccess(String str);
	public abstract void onSiteNotContainRyousya(List<Integer> sNonContainRyousyaIds);
}
