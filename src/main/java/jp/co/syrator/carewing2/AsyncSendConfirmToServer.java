/*
 * Sends the current user's service record and then its photos in an AsyncTask, and marks the
 * record sent and commits it only when both steps succeed. The params carry the connection id, a
 * continue-mode flag and a service id as strings. doInBackground loads the record for that id and
 * sends the data. Only when the reply starts with "000" does it send the photos, resuming the
 * earlier upload in continue mode. onCompleteHandler is called without the result string, and a
 * cancel calls onCancelledHandler instead. The progress UI is a dialog fragment when
 * AppCommon.isSmaCARE() is true, otherwise this class's own ProgressDialog with a cancel button.
 */
package jp.co.syrator.carewing2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 実績データ送信処理
 *
 */
public abstract class AsyncSendConfirmToServer extends AsyncTask<String, Void, String>{
	private static final String TAG = "AsyncSendConfirmToServ";
	protected FragmentActivity mActivity;

	private int mConnId = 0;//通信ID
	/**
	 * When true, photos go through ContinuSend2PictData instead of Send2PictData.
	 */
	private boolean mContinueMode = false;//前回送信失敗時、続きからの送信を行うかフラグ
	private String mServiceId = "";//サービスID
	private String result = "";//実行結果
	private UserDataBase currentRecord;//現在の利用者
	private String showDialogMsg = "通信中…";//showCancellableProgressDialog時のメッセージ
	private String jisseki_data = null;//実績送信でサーバ応答を格納
	private String jisseki_pic_data = null;//写真送信でサーバ応答を格納
	private ProgressDialog mProgressDialog;//プログレスダイアログ

	/**
	 * 実績処理完了時の処理
	 */
	public abstract void onCompleteHandler();
	/**
	 * 実績処理中断時の処理
	 */
	public abstract void onCancelledHandler();

	/**
	 * コンストラクタ
	 * @param fa 親画面表示に利用
	 */
	public AsyncSendConfirmToServer(FragmentActivity fa){
		this.mActivity = fa;
	}
	/** 中断するためのダイアログ表示ルーチン */
	public void showCancellableProgressDialog() {
		// キャンセルボタン付きProgressDialogの表示
		this.mProgressDialog = new ProgressDialog(this.mActivity);
		mProgressDialog.setTitle("");
		mProgressDialog.setMessage(showDialogMsg);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton("中断", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AsyncSendConfirmToServer.this.cancel(true);
			}
		});
		mProgressDialog.show();
	}
	/** ProgressDialogを閉じる */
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
		}finally{
			mProgressDialog = null;
		}
	}
	/** 処理開始ハンドラ */
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (AppCommon.isSmaCARE()) {
			// In this branch the task's own ProgressDialog and its "中断" button are not created.
			MyProgressDialogFragment.show(this.mActivity, "", showDialogMsg, false);
			
		} else {
			this.showCancellableProgressDialog();
		}
	}
	/** 非同期処理(バックグラウンド) */
	@Override
	protected String doInBackground(String... params) {
		String result = "OK";
		// Outside the try, so params[0] must be a decimal integer string. Boolean.valueOf gives
		// true only for "true" in any letter case; anything else gives false.
		mConnId = Integer.valueOf(params[0]);
		mContinueMode = Boolean.valueOf(params[1]);
		mServiceId = params[2];
		
		currentRecord = AppCommon.getCurrentRecord(mConnId);
		
		try {
			//データ送信
			jisseki_data = currentRecord.Send2Data(mActivity);

			if(isCancelled()){
				throw new Exception();
			}
			// substring(0, 3) on a reply shorter than three characters throws, which is caught
			// below and gives "OccurredException". A reply such as "000…" goes on to the photo
			// step.
			if (jisseki_data != null 
					&& jisseki_data.substring(0, 3).equals("000")) {
				//写真送信
				if (mContinueMode) {
					jisseki_pic_data
							= currentRecord.ContinuSend2PictData(mActivity);
				} else {
					jisseki_pic_data = currentRecord.Send2PictData(mActivity);
				}

				if(isCancelled()){
					throw new Exception();
				}
				//データ送信成功として記録
				if (Boolean.valueOf(jisseki_pic_data)) {
					// Marks the record as sent before Commit writes it to the database, so the
					// flag is part of what gets stored.
					currentRecord.SendCuccess();
					//データベース更新
					currentRecord.Commit(mActivity);
					//ログ更新
					String msg = "（サービス実施）実績の送信に成功";
					MyLog.out(AppCommon.getInstance()
							.getApplicationContext(), msg);
				} else {
					//失敗
					String msg = "（サービス実施）実績の送信に失敗";
					MyLog.out(AppCommon.getInstance()
							.getApplicationContext(), msg);
				}
			}

			// Checked again after the commit, so a cancel that arrives during it is still treated
			// as an exception.
			if(isCancelled()){
				throw new Exception();
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppCommon appCommon;
			appCommon = AppCommon.getInstance();
			// AppCommon.getInstance() may return null, and logging needs its application context.
			if (appCommon != null
					&& appCommon.getApplicationContext() != null) {
				String msg = "（サービス実施）実績の送信に失敗";
				MyLog.out(appCommon.getApplicationContext(), msg);
				//エラーログ書き込み
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				MyLog.out(appCommon.getApplicationContext(),sw.toString());
			}	
			result = "OccurredException";
		}
		return result;
	}
	/** 非同期処理(バックグラウンド終了) */
	@Override
	protected void onPostExecute(String persentedResult) {
		
		super.onPostExecute(persentedResult);
		
		if (AppCommon.isSmaCARE()) {
			MyProgressDialogFragment.dismiss(this.mActivity);
		} else {
			this.dismissCancellableProgressDialog();
		}
		// mActivity is cleared before the handler runs, so onCompleteHandler must not use it.
		this.mActivity = null;
		onCompleteHandler();
	}
	/** 処理中断ハンドラ */
	@Override
	protected void onCancelled() {
		// Only the task's own ProgressDialog is closed here.
		super.onCancelled();
		//処理を終了
		this.dismissCancellableProgressDialog();
		this.mActivity = null;
		onCancelledHandler();
	}
}
