/*
 * Shows a loading screen while a background loader finds a user, either from a tag string or from
 * a given user id, then sends the user to the room-record screen or to a web page for their own
 * record. onCreate reads the "args" bundle and starts loader 0. onLoadFinished reads the result
 * bundle and picks the next screen by its "mode" value. Screens it starts report back through
 * onActivityResult, which either starts the room record again or sets RESULT_UPDATE_LIST and
 * closes. mConnId, mRiyousyaId and flgKannaiKirokuBtn carry state between these callbacks.
 */
package jp.co.syrator.carewing2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.Date;
import java.util.Map;

public class UserLoadingActivity extends CommonFragmentActivity implements LoaderManager.LoaderCallbacks<Bundle> {

	private static String TAG = "UserLoadingActivity";
	/**
	 * Set only in onActivityResult, when a room record returns with any status other than 1.
	 */
	public static final int RESULT_UPDATE_LIST = 99;	// 一覧の再描画要求

	/**
	 * Request codes that tell onActivityResult which started screen has returned.
	 */
	private static final int INTENT_RoomRecordActivity = 1;
	private static final int INTENT_RiyousyaInfo = 2;

	// arg
	private int mConnId = 0;
	private int mRiyousyaId = 0;
	Bundle mArgs;
	UserDataBase currentRecord;

	/**
	 * Set before the room record is started again from onActivityResult. While it is true,
	 * onLoadFinished skips startRoomRecord, so a result the loader delivers again (see
	 * onStartLoading) does not open a second room record.
	 */
	boolean flgKannaiKirokuBtn = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		noTimeOut();

        setContentView(R.layout.loading);

		// 元画面より引き渡されたパラメータを取得.
		mArgs = getIntent().getBundleExtra("args");
		// The caller must pass an "args" bundle; without it mArgs is null and this line throws.
		mConnId = mArgs.getInt("connid");
		mRiyousyaId = mArgs.getInt("riyousya_id");
		currentRecord = AppCommon.getCurrentRecord(mConnId);

		LoaderManager mLoaderMgr = LoaderManager.getInstance(this);
		Loader<Bundle> loader = mLoaderMgr.getLoader(0);
		// The load starts on a fresh launch with no running loader, or when loader 0 exists but
		// has never stored a result (mData still null). Otherwise the existing loader is left to
		// deliver its cached bundle.
		if ((!mLoaderMgr.hasRunningLoaders() && savedInstanceState == null)
				|| (loader instanceof AsyncGetRiyousya && ((AsyncGetRiyousya) loader).mData == null)) {
			// ローダー初期化
			mLoaderMgr.initLoader(0, mArgs, this);
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Reads the value that onSaveInstanceState stored under the same key.
		mRiyousyaId = savedInstanceState.getInt("mRiyousyaId");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mRiyousyaId", mRiyousyaId);
	}

	private void startRoomRecord(int connid, int riyousya_id) {
		// 利用者開始時間を設定(AndroidFW）
		UserDataBase ud = AppCommon.getCurrentRecord(connid);
		// Creates a new service for the user in the connection's shared record, then stamps its
		// start time and location. onActivityResult removes this service again if the room record
		// ends with any result other than RESULT_OK or RESULT_CONNECT_CANCELLED.
		ud.setService(ud.MakeServiceData(riyousya_id, null, true, "", ud.lastCheckItemsKey, ud.lastCheckId));
		ud.service.r_start_time = new Date();
		ud.last_location = AppCommon.getLastLocation(); // ロケーション設定
		ud.service.noTag = 0;
		ud.service.recordFlag = true;

		ud.Commit(this);

		// onActivityResult looks up the record through mConnId, so it must name this connection.
		mConnId = connid;
		//利用者更新
		Intent i = new Intent();
		i.putExtra("connectid", connid);
		i.setClass(this, RoomRecordActivity.class);
		startActivityForResult(i, INTENT_RoomRecordActivity);
	}

	private void startRiyousyaRecord(int connectId, int riyousya) {
		CommonFragmentActivity cui = this;

		// When AppCommon.isOrix() holds, the kaigosya id is added as a "kid" parameter with "&".
		// This assumes the page URL already has a query string, so "...?a=1" becomes
		// "...?a=1&kid=12". The page opens in WebViewActivity and returns under
		// INTENT_RiyousyaInfo.
		String url = cui.detectJissekiKanriPage(connectId, riyousya);
		if(AppCommon.isOrix()){
			UserDataBase ud = AppCommon.getCurrentRecord(connectId);
			int kaigosyaId = ud.kaigosya_id;
			url = url + "&kid=" + kaigosyaId;
		}

		Intent i = new Intent();
		WebViewActivity.setArgs(i, connectId, url, 0, "", 0, false, true);
		i.setClass(this, WebViewActivity.class);
		startActivityForResult(i, INTENT_RiyousyaInfo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case INTENT_RoomRecordActivity:
				// Any other result code counts as an interrupted record. The service created in
				// startRoomRecord is removed from serviceDict by the record's service_id, and the
				// change is committed.
				if( resultCode!=RESULT_CONNECT_CANCELLED && resultCode!=RESULT_OK){
					//処理中断なので、サービスは削除
					AppCommon.getCurrentRecord(mConnId).serviceDict.remove(AppCommon.getCurrentRecord(mConnId).service_id);
					AppCommon.getCurrentRecord(mConnId).Commit(this);
				}
				// Defaults to 0 when no data intent comes back. Only status 1 starts recording
				// again. With a connection cancel, it also picks the toast: the start-service
				// message for 1, the end-service message otherwise.
				int status = 0;
				if (data != null) {
					status = data.getIntExtra("status", 0);
				}

				if (resultCode == RESULT_CONNECT_CANCELLED) {
					if (status == 1) {
						Toast.makeText(this, getString(R.string.connectCancelledMsgStartService), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, getString(R.string.connectCancelledMsgEndService), Toast.LENGTH_LONG).show();
					}
				}
				// 実績記録ボタンで遷移した場合感知する
				if (status == 1) {
					// 帰る際にAppCommon.getCurrentRecord(connid).riyousya_id=0を行うため
					mRiyousyaId = AppCommon.getCurrentRecord(mConnId).riyousya_id;
					// Set before startRoomRecord so that onLoadFinished will not start a record of
					// its own for the same load.
					flgKannaiKirokuBtn = true;
					startRoomRecord(mConnId, mRiyousyaId);
				} else {
					setResult(RESULT_UPDATE_LIST);
					finish();
				}
				break;
			// The web record page closes this screen whatever result it returns.
			case INTENT_RiyousyaInfo:
				// button connectinfo
				finish();
				break;
		}
	}

	/** Loader */
	@Override
	public Loader<Bundle> onCreateLoader(int id, Bundle args) {
		// Null args give no loader. forceLoad starts the background work at once, without waiting
		// for onStartLoading.
		if (args != null) {
			AsyncGetRiyousya loader = new AsyncGetRiyousya(this, args);
			loader.forceLoad(); // startAsyncLoad
			return loader;
		}
		return null;
	}
	@Override
	public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
		// A null bundle means the loader found no user or hit an exception. Tag-based result
		// bundles carry no "mode" key, so getInt returns 0 and they always go to the room record.
		if (data != null) {
			int connid = data.getInt("connid");
			int riyousya = data.getInt("riyousya");
			int mode = data.getInt("mode");
			if(data.getBoolean("mIsDiffToServerTime")){
				setResult(RESULT_ERR_DIFF_TO_SERVER_TIME);
				finish();
				return ;
			}

			String RiyousyaTag = data.getString("mRiyousyaTag");
			String conn = AppCommon.getConnName(connid);
			if (RiyousyaTag != null) {
				MyLog.out(this, getString(R.string.MyLogOutUserLoadingSuccessUserInfo) + RiyousyaTag);
			}
			MyLog.out(this, getString(R.string.MyLogOutUserLoadingConnNameInfo) + conn);

			if (mode == 0) {
				// 部屋の記録
				if (!flgKannaiKirokuBtn) {
					startRoomRecord(connid, riyousya);
				}
			} else {
				// 個人の実績記録
				startRiyousyaRecord(connid, riyousya);
			}
		} else {
			MyLog.out(this, getString(R.string.MyLogOutUserLoadingFailedUserInfo));
			Toast.makeText(this, "利用者情報が得られません", Toast.LENGTH_LONG).show();
			finish();
		}
	}
	/**
	 * 該当データをクリアするために使われます。
	 */
	@Override
	public void onLoaderReset(Loader<Bundle> loader) {
	}

	/**
	 * Resolves the user on a worker thread. It keeps the last bundle it delivered in mData, so
	 * onStartLoading can hand that bundle over again instead of loading again.
	 */
	private static class AsyncGetRiyousya extends AsyncTaskLoader<Bundle> {
		Context mContext;
		int mConnid;
		int mRiyousya_id;
		String mTag;
		Bundle mData;
		int mMode;
		int mStatusCode;
		UserDataBase mUd;
		boolean mIsValidTime;
		Map<String, String> receiveParams;

		/**
		 * Builds a bundle with the keys the constructor reads. A null tag is left out, and that
		 * selects the by-id branch in loadInBackground.
		 */
		public static Bundle setArgs(int connid, int riyousya_id, String tag, int mode){
				Bundle bundle = new Bundle();
				bundle.putInt("connid", connid);
				bundle.putInt("riyousya_id", riyousya_id);
				if (tag != null) {
					bundle.putString("tag", tag);
				}
				bundle.putInt("mode", mode);
				return bundle;
		}

		public AsyncGetRiyousya(Context c, Bundle args) {
			super(c);
			mContext = c;
			mConnid 			= args.getInt("connid");
			mRiyousya_id 	= args.getInt("riyousya_id");
			mTag 					= args.getString("tag");
			mMode 				= args.getInt("mode");
			// The connection's shared record, fetched once here. Every lookup and commit in
			// loadInBackground acts on it.
			mUd 					= AppCommon.getCurrentRecord(mConnid);
			mData = null;
		}

		@Override
		public Bundle loadInBackground() {
			try {
				// With a tag, the order is: the server time check (CareWing only), then lookup by
				// card id, then lookup by tag. A user id of 0 means not found.
				if (mTag != null) {
					if (AppCommon.isCareWing()) {
						if(receiveTimeDiffToServer(mUd, mUd.kaigosya_id, mConnid)) { // 時間のチェック
							Bundle b = new Bundle();
							b.putBoolean("mIsDiffToServerTime", true);
							return b;
						}
					}

					// カードIDから利用者を取得
					mRiyousya_id = mUd.getRiyousyaIDfromCardID(mTag);
					// 見つからなければタグから取得
					if(mRiyousya_id == 0){
						try{
							mRiyousya_id = mUd.getRiyousya(mTag);
						}catch(Exception ex){
							ex.printStackTrace();
						}
					}
					// A tag that matches no user passes only if it is a hospital card. The result
					// then carries riyousya 0.
					if (mRiyousya_id == 0 && !mUd.IsHospitalCard(mTag)) {
						return null;
					}

					mUd.Commit(mContext);

					Bundle b = new Bundle();
					b.putInt("connid", mConnid);
					b.putInt("riyousya", mRiyousya_id);
					b.putString("mRiyousyaTag", mTag);
					b.putBoolean("mIsDiffToServerTime", false);
					return b;
				}

				// Without a tag, getRiyousyaById is expected to fill riyousyaDict. Success is
				// judged only by whether the id ends up as a key there; otherwise null is
				// returned.
				mUd.getRiyousyaById(mRiyousya_id);
				if(mUd.riyousyaDict.containsKey(mRiyousya_id)) {
					mUd.Commit(mContext);
					Bundle b = new Bundle();
					b.putInt("connid", mConnid);
					b.putInt("riyousya", mRiyousya_id);
					b.putInt("mode", mMode);
					b.putBoolean("mIsDiffToServerTime", false);
					return b;
				} else{
					Log.d(TAG, "why");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		public void deliverResult(Bundle data) {

			// Results are dropped after a reset.
			if (isReset()) {
				return;
			}
			// When the "isRoomRecEndOfAndroid13Later" preference is set, it is cleared and this
			// one delivery is dropped, leaving mData as it was.
			boolean output = AppCommon.getPrefData("isRoomRecEndOfAndroid13Later", false);
			if(output){
				AppCommon.setPrefData("isRoomRecEndOfAndroid13Later", false);
				return ;
			}
			mData = data;
			super.deliverResult(data);
		}

		@Override
		protected void onStartLoading() {
			// A cached bundle is delivered again; with no cache, a fresh load starts.
			if (mData != null) {
				deliverResult(mData);
			}
			if (mData == null) {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			// Attempt to cancel the current load task if possible.
			cancelLoad();
		}

		@Override
		protected void onReset() {
			super.onReset();
		}

		// 時間のチェック
		private boolean receiveTimeDiffToServer(UserDataBase ud, int kaigosyaID, int connid){
			// Returns true only when a reply came back, its "status" is 0 or absent, and
			// "is_valid_time" is present but not "true" (case ignored). For example,
			// {"status":"0","is_valid_time":"false"} gives true, while a null reply or a missing
			// is_valid_time gives false.
			Map<String, String> receiveParams = ud.ReceiveToDiffServerTimeFlg(kaigosyaID, connid);
			boolean isValidValue = false;

			if(receiveParams != null){
				// 時刻認証
				boolean is_valid_time = receiveParams.get("is_valid_time") != null ? Boolean.valueOf(receiveParams.get("is_valid_time")) : true;

				// サーバの応答正常
				int status = receiveParams.get("status") != null ? Integer.valueOf(receiveParams.get("status")) : 0;
				if(status == 0)
					if(!is_valid_time) isValidValue = true ;
			}

			return isValidValue;
		}
	}
}
