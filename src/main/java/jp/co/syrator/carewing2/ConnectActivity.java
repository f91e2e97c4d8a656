/*
 * Shows the connection-destination settings screen, listing every stored connection with its title
 * and status, and handles adding and deleting connections. Adding a connection reserves an id in
 * mCurrentIndex and then starts LoginActivity; onActivityResult passes the result to ClientAuth.
 * ClientAuth either receives settings from the server (smaCARE) or runs a device-authentication
 * task, which may open ClientAuthActivity. Each successful path ends in getDataByDate, whose
 * schedule task sets status codes and reports back through onUpdateStatusSuccess or
 * onUpdateStatusFailure. Deleting goes through a confirmation dialog routed by onDialogClicked to
 * deleteConnect, and every list refresh replaces the adapter with a new ListAdapter built from
 * makeList.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * The DialogInterface.OnClickListener method is empty; dialog buttons arrive through
 * onDialogClicked. The OnRefreshSiteStatusUpdate callbacks are driven by AsyncGetDaySchedule.
 */
public class ConnectActivity extends CommonFragmentActivity implements 	DialogInterface.OnClickListener, 
																		OnRefreshSiteStatusUpdate
{	
	/**
	 * Request codes that let onActivityResult tell a login result from a client-authentication
	 * result.
	 */
	private final int INTENT_LoginActivity = 1;
	private final int INTENT_ClientAuthActivity = 2;
	/**
	 * Dialog ids passed to sendMessage and matched again in onDialogClicked; DIALOG_CheckOnline
	 * has no click handling there.
	 */
	private static final int DIALOG_CheckOnline = 1;
	private static final int DIALOG_RemoveConnectSiteInfo = 2;
	private static final int DIALOG_FailedAuthCareWingSite = 3;
	/**
	 * Id of the connection being added. It is set from AppCommon.getNewConnId when the add item is
	 * chosen, and is read back after LoginActivity and ClientAuthActivity return. It stays -1
	 * until then.
	 */
	int mCurrentIndex = -1;
	RecyclerView mRecyclerView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.connect);
		Toolbar toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("接続先設定");
		
		mRecyclerView = findViewById(R.id.connectRecyclerView);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(linearLayoutManager);
		mRecyclerView.setHasFixedSize(true);
		// 接続一覧を設定
		mRecyclerView.setAdapter(new ListAdapter(this, makeList()));
		
		MyLog.out(ConnectActivity.this, getString(R.string.MyLogOutShowConnectOption));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// The add menu is inflated only when the BeaconMode preference is false, so no connection
		// can be added from this screen in beacon mode.
		if ( ! AppCommon.getPrefData("BeaconMode", false) ) {
			getMenuInflater().inflate(R.menu.connect, menu);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.itemAdd) {
			MyLog.out(ConnectActivity.this, getString(R.string.MyLogOutAddConnect));
			// The new id is reserved before login; each failure or cancel path later releases it
			// with removeNewConnId, and success commits it with saveNewId.
			mCurrentIndex = AppCommon.getNewConnId();
			loginStart();
		} else if (itemId == R.id.itemDel) {
		} else if (itemId == android.R.id.home) {
			finish();
			return true;
		} 
		return super.onOptionsItemSelected(item);
	}

	/**
	 * <pre>
	 * リストを作成する。
	 * 接続鍵を持つ接続先一覧の作成を行う。
	 * </pre>
	 * @return
	 */
	List<ListItem> makeList() {
		
		// Builds one item per stored index 0..count-1, so item.connid always equals its list
		// position, which ListAdapter relies on.
		List<ListItem> c = new ArrayList<ListItem>();
		String title;
		int connInfoCount = AppCommon.getConnInfoCount(this);
		
		for( int i=0; i<connInfoCount; i++) {
			
			ListItem si;
			String connName = "";
			
			si = new ListItem();
			connName = AppCommon.getConnName(i);

			// A missing name is replaced by the login user ID and written back, so later calls
			// read the saved name.
			if(connName == null || connName.length() == 0) {
				// 接続名が設定されていない場合はユーザIDを代入
				connName = AppCommon.getLoginUserID(i);
				AppCommon.setConnName(i, connName, this);
			}


			// For index 0 named "abc" the title is "接続先 (1): abc"; the shown number is the index
			// plus one.
			title = "接続先 (" + String.valueOf(i+1) + "): " + connName;
			
			si.title = title;
			si.connid = i;
			// The stored status text is overridden below whenever the connection still has
			// unsynced data.
			si.status = AppCommon.getConnInfo(this, i).getStatusString();

			// 同期データが未送信の場合は「接続待ち」を表示する。
			if(isNeedSync(i)){
				si.status = "接続待ち";
			}
			
			c.add(si);
		}
		
		return c;
	
	}
	
	/**
	 * <pre>
	 * 対象接続先を削除し、接続先設定画面表示更新を行う。
	 * 接続先削除ボタンがクリックされた際の処理。
	 * </pre>
	 */
	private void deleteConnect( int connId ){
		
		// 接続先を削除
		AppCommon.deleteConnInfo(connId);
		
		// Files in the app files directory are named 【connID】xxxxxx.jpg or .dummy. The prefix
		// includes the closing bracket, so deleting id 1 matches "【1】…" but not "【10】…".
		try {
			final List<String> WORK = new ArrayList<String>();
			final String DIR_PATH = getApplicationContext().getFilesDir().getPath();
			final File DIR = new File(DIR_PATH);
			File records[] = DIR.listFiles();			// 全ファイルをrecords[]に格納
			
			// チェック画像の削除
			for (int i = 0; i < records.length; i++) {
				if(records[i].isFile() && records[i].getName().endsWith(".jpg")){	// ファイルが「.jpg」で終わる場合
					if(records[i].getName().startsWith("【" + connId + "】")){	// 「【」に続く数字が引数のconnIdと同じである場合
						WORK.add(records[i].getName());		// 作業用リストに追加
						getApplicationContext().deleteFile(records[i].getName());	// 対象画像ファイルの削除
					}
				}
				if(records[i].isFile() && records[i].getName().endsWith(".dummy")){	// ファイルが「.dummy」で終わる場合
					if(records[i].getName().startsWith("【" + connId + "】")){	// 「【」に続く数字が引数のconnIdと同じである場合
						WORK.add(records[i].getName());		// 作業用リストに追加
						getApplicationContext().deleteFile(records[i].getName());	// 削除する接続先用のdummyデータファイルの削除
					}
				}
			}
			
			// 接続情報最大件数以内による画像ファイルのidの繰り上げ
			for (int i = 0; i < records.length; i++) {
				// ファイル名のルール
				// 「【connID】xxxxxx.dummy」または「【connID】xxxxxx.jpg」
				
				if(records[i].isFile() && records[i].getName().endsWith(".dummy")
				|| records[i].isFile() && records[i].getName().endsWith(".jpg")){
					//「【」に続く数字をconnectIDToCheckに変換
					int connectIDToCheck = Integer.parseInt(
							records[i].getName()	// 【0】2017-03-24-12-01-08_0.jpg
							.split("】")[0]			// 【0】		
							.split("【")[1]			// 0
							);						// int connectIDToCheck = 0
					
					// 画像ファイルの持つconnectIDToCheckが削除対象site.connIDより大きい場合、IDを繰り上げる
					if(connectIDToCheck > connId ){
						
						// For connId 1 and file "【3】a.jpg", replaceFirst turns the first "3" into
						// "2", giving "【2】a.jpg"; every higher id moves down by one to follow the
						// removed slot.
						String newFileNamePart = String.valueOf(connectIDToCheck);
						String oldFileNamePart = String.valueOf(connectIDToCheck - 1);
						String newFileName = records[i].getName().replaceFirst(newFileNamePart, oldFileNamePart);
						File file = new File(DIR_PATH + "/" + newFileName);
						File sourceFile = new File(String.valueOf(records[i]));
						
						// リネーム
						sourceFile.renameTo(file); 
					}
				}
			}
			
		} catch ( IndexOutOfBoundsException e){
			// A name without brackets, a non-numeric id, or a null listFiles result ends the loop
			// here. The list is still rebuilt below.
			e.printStackTrace();
		} catch (IllegalArgumentException e){
			e.printStackTrace();
		} catch (NullPointerException e){
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		// 接続一覧を設定
		mRecyclerView.setAdapter(new ListAdapter(this, makeList()));
	}
	
	/**
	 *<pre>
	 * 対象接続先を変更し、接続先設定画面表示更新を行う。
	 * 接続先変更ボタンがクリックされた際の処理。 
	 * (未使用状態)
	 *</pre>
	 *@param connId 対象接続先ID 
	 */
	private void changeConnect( int connId ){
		
		//未使用
	}
	
	/**
	 *<pre>
	 *担当者が設定され、稼働状態となっている接続先の件数を返す。
	 *</pre>
	 *@return 稼働状態の接続先の件数
	 */
	private int countRecordedForLogout(){
		
		// Counts connections that have a caregiver set on their current record and status 5.
		// Status 5 is the status AsyncGetDaySchedule sets after a schedule fetch.
		int iOk = 0;

		int connInfoCount = AppCommon.getConnInfoCount(getApplicationContext());

		for( int i=0; i<connInfoCount; i++) {

			AppCommon.ConnectInfo info = AppCommon.getConnInfo(getApplicationContext(), i);
			
			if (info.currentRecord.kaigosya != null)
			{
				if ( info.status == 5 )
				{
					iOk += 1;
				}
			}
		}

		return iOk;		
	}
	
	/**
	 * <pre>
	 * ログイン画面のインテントを起動する。
	 * </pre>
	 */
	private void loginStart()
	{
		// The reserved id travels to LoginActivity as "connectid"; the result returns under
		// INTENT_LoginActivity.
		Intent i = new Intent();
		i.putExtra("connectid", mCurrentIndex);
		i.setClass(this, LoginActivity.class);
		startActivityForResult(i, INTENT_LoginActivity);
	}

	/**
	 * インテント時の処理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	
		// After a successful login the caregiver card goes to ClientAuth, and a cancelled login
		// releases the reserved id. A successful client authentication commits the id, marks push
		// data as sign-out and fetches the schedule. A cancel restarts login, so the add flow
		// repeats until login itself is cancelled.
		switch ( requestCode )
			{
			case INTENT_LoginActivity:
				if (Activity.RESULT_OK == resultCode)
					{
					ClientAuth(mCurrentIndex, AppCommon.getKaigosyaCard());
					}
				else
					{
					AppCommon.removeNewConnId();
					}
				break;
			case INTENT_ClientAuthActivity:
				if (Activity.RESULT_OK == resultCode)
					{
					AppCommon.saveNewId();
					AppCommon.setPushDataFlag(String.valueOf(mCurrentIndex), UserDataBase.PUSH_TANMATSU_SIGN_OUT);
					getDataByDate(Calendar.getInstance(), mCurrentIndex);
					}
				else
					{
					// キャンセルされた場合、ログインからやり直し
					loginStart();
					}
				break;
			}
	}
	
	/**
	 * The smaCARE path of ClientAuth: it fetches per-connection settings in the background while a
	 * progress dialog is shown.
	 */
	class ReceiveSettingFromServer extends AsyncTask<String,Void,Boolean> {
		protected FragmentActivity mActivity;
		private String showDialogMsg = "通信中…";
		int connid;

		public ReceiveSettingFromServer(FragmentActivity activity, int connid) {
			mActivity = activity;
			this.connid = connid;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			MyProgressDialogFragment.show(mActivity, "", showDialogMsg, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The continue-service-record setting is stored under a key suffixed with the
				// connection id, for example "continuServiceRecSW_2".
				AppCommon.setPrefData("continuServiceRecSW_" + String.valueOf(this.connid),
									  RemoteSttings.getSettingsForContinueServiceRecMode(this.connid));
				RemoteSttings.setSettingsForCareWingProductType(this.connid);

				getDataByDate(Calendar.getInstance(), this.connid);
				return true;
			} catch ( NullPointerException e ) {
				e.printStackTrace();
			} catch ( IndexOutOfBoundsException e ) {
				e.printStackTrace();
			} catch (IllegalArgumentException e){
				e.printStackTrace();
			}
			catch ( Exception e ) {
				e.printStackTrace();
			}
			// Any exception gives false, which onPostExecute treats as a server connection
			// failure.
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			MyProgressDialogFragment.dismiss(mActivity);
			/* smaCARE以外の製品が紐付けが完了する場合のチェック */
			String tp = AppCommon.getPrefString("CarewingProductType", "none");
			// The product-type check runs before the result is looked at, so even a successful
			// fetch ends with the failure dialog and no saveNewId when the check is true.
			if ( AppCommon.checkAuthProductType(tp) ) {
				MyLog.out(ConnectActivity.this, "接続先追加：接続先の認証に失敗しました。製品タイプ："+tp);
				showFailureAuthAlertDialog();
				return;
			}
			/*-------------------------*/
			if ( ! Boolean.TRUE.equals(result) ) {
				AppCommon.removeNewConnId();
				showCheckOnLineDialog("サーバーに接続出来ません。\n通信環境を確認し、もう一度実行してください");
				return;
			}
			AppCommon.saveNewId();
			mRecyclerView.setAdapter(new ListAdapter(ConnectActivity.this, makeList()));
		}

	}

	/**
	 * <pre>
	 * 端末認証用のタスクになります。
	 * 認証コード、接続先IDを保持します。
	 * </pre>
	 * */
	class SendAuthToServer extends SendAuthTask
	{
		/**
		 * Holds the auth code and connection id so the handlers below work on the connection whose
		 * authentication was started.
		 */
		String mAuthCode;
		int connid;

		public SendAuthToServer( ConnectActivity activity, String authCode, int connid )
		{
			super(activity);
			mAuthCode = authCode;
			this.connid = connid;
		}

		@Override
		protected String callInBackground( String... params )
		{
			RemoteSttings.setSettingsForCareWingProductType( this.connid );
			RemoteSttings.setSettingsForAnpiKakuninMode( this.connid );	/*- 安否確認グループ機能設定をサーバから取得 -*/
			// A non-empty return carries a message: a connection with BeaconMode enabled on the
			// server is accepted only as a single connection.
			if ( RemoteSttings.checkBooleanSetting( this.connid, "BeaconMode" ) ) {
				return "この接続先は単独の接続のみ有効です。";
			}
			return "";
		}

		@Override
		public void okHandler()
		{
			// Status 3 is set here after authentication succeeds; ClientAuth set status 2 before
			// the task started.
			AppCommon.setConnStatus( this.connid, 3);

			// 接続一覧を更新する
			AppCommon.saveNewId();
			mRecyclerView.setAdapter(new ListAdapter(ConnectActivity.this, makeList()));
		}

		@Override
		public void ngHandler()
		{
			MyLog.out(ConnectActivity.this, "接続先追加：端末認証に失敗しました:OK");
			String tp = AppCommon.getPrefString("CarewingProductType", "none");
			// For rejected product types the reserved id is released and the failure dialog is
			// shown. Otherwise the user is sent to ClientAuthActivity with the card and connection
			// id, and its result returns under INTENT_ClientAuthActivity.
			if ( AppCommon.checkAuthProductType(tp) ) {
				MyLog.out(ConnectActivity.this, "接続先追加：接続先の認証に失敗しました。製品タイプ："+tp);
				AppCommon.removeNewConnId();
				showFailureAuthAlertDialog();
				return;
			}
			Intent i = new Intent();
			i.putExtra("cardId", AppCommon.getKaigosyaCard());
			i.putExtra("connectid", this.connid );
			i.setClass( ConnectActivity.this, ClientAuthActivity.class);
			startActivityForResult(i, INTENT_ClientAuthActivity);
		}

		@Override
		public void errorHandler()
		{
			// The task's last error is logged when there is one; otherwise a default network
			// message is shown. In both cases the reserved id is released.
			String errmess = super.getLastError();
			if ( errmess != null ) {
				MyLog.out( mActivity, errmess );
			} else {
				errmess = "サーバーに接続出来ません。\n通信環境を確認し、もう一度実行してください";
			}
			showCheckOnLineDialog(errmess);
			AppCommon.removeNewConnId();
		}
	}

	/**
	 * <pre>
	 * 端末認証開始メソッドです。
	 * smaCAREの場合はサーバから設定を受信し、
	 * それ以外の場合は端末認証タスクを実行します。
	 * </pre>
	 * 
	 * @param connid
	 *            接続先ID
	 * @param kaigosyaCard
	 *            介護者カード
	 * */
	private void ClientAuth( int connid, String kaigosyaCard )
	{
		// smaCARE skips device authentication and status 2 entirely.
		if(AppCommon.isSmaCARE()){
			(new ReceiveSettingFromServer(this, connid)).execute();
			return;
		}
		
		AppCommon.setConnStatus(connid, 2);

		String authCode = AppCommon.getClientAuthCode(connid);
		SendAuthToServer authTask = new SendAuthToServer(this, authCode, connid);
		String clientId = AppCommon.getPrefClientId( connid );
		// The task receives the approvals.php URL for this connection, the auth code, the card (or
		// "" when it is null) and the client id, in that order.
		authTask.execute(AppCommon.getUrlRoot(connid) + "approvals.php", authCode, (kaigosyaCard==null) ? "" : kaigosyaCard, clientId);
	}

	
	/**
	 * Shows one row per connection with a change button and a delete button whose enabled state
	 * depends on sync and status rules.
	 */
	static class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {
		private List<ListItem> mList = null;
		private ConnectActivity activity;	
		private LayoutInflater mLayoutInflater;
		private boolean hasMoreOkStatusSite =  false;
		
		ListAdapter(ConnectActivity activity, List<ListItem>list){
			mLayoutInflater = LayoutInflater.from(activity);
			this.mList = list;
			this.activity = activity;
			// hasMoreOkStatusSite becomes true once two status-5 connections are found. For
			// statuses [5, 3, 5] the count reaches 2 at index 2, the flag is set and the loop
			// stops.
			int iOk = 0;
			for( int i=0; i<mList.size(); i++) {
				AppCommon.ConnectInfo info = AppCommon.getConnInfo(activity.getApplicationContext(), i);
				if ( info.status == 5 ){
					iOk += 1;			
				}
				if(iOk > 1){
					hasMoreOkStatusSite =  true;
					break;
				}
			}
		}
		
		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = mLayoutInflater.inflate(R.layout.connect_item, parent, false);
			return new ViewHolder(view);
		}

		@Override
		public int getItemCount() {
			return mList.size();
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, final int position) {
			final ListItem item = mList.get(position);
			holder.title.setText(item.title);
			holder.status.setText(item.status);
			// The position is stored as a tag so that the click listeners read the row they belong
			// to at click time.
			holder.changeButton.setTag(Integer.valueOf(position));
			holder.changeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer)v.getTag();
					final ListItem item = mList.get(position);
					activity.changeConnect(item.connid);
				}
			});
			// 削除
			// 削除ボタンに位置データを設定
			holder.deleteButton.setTag(Integer.valueOf(position));
			
			// 接続先が稼働状態かどうか
			boolean isOkStatus = (AppCommon.getConnInfo(activity.getApplicationContext(), position).status == 5)
									? true : false;
			
			// 表示されている接続先が一件のみでなく、かつ
			// 未送信データのある接続先でない場合に削除可能
			if(mList.size() > 1 
					&& ! activity.isNeedSync(item.connid)){
				
				if(isOkStatus == false){
					// 稼働していない接続先は削除できる
					holder.deleteButton.setEnabled(true);
				}else{
					// 稼働中の接続先は、他にも稼働中の接続先がある場合のみ削除できる
					holder.deleteButton.setEnabled(hasMoreOkStatusSite);
				}
				
			} else {
				holder.deleteButton.setEnabled(false);
			}

			holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {

					// タグからデータ要素を取得
					int position = (Integer) v.getTag();
					final ListItem item = mList.get(position);
					
					String title = "接続先「" + AppCommon.getConnName(item.connid) + "」を削除します。"
							+ "\nよろしいでしょうか。";


					// The dialog is shown first; the actual deletion happens only in
					// onDialogClicked when OK is pressed.
					activity.showRemoveConnectDialog(title, item.connid);
					
				}
				});
		
		}
		
		
		static class ViewHolder extends RecyclerView.ViewHolder{
			TextView title;
			TextView status;
			Button changeButton;
			Button deleteButton;
			
			ViewHolder(View itemView){
				super(itemView);
				title = itemView.findViewById(R.id.titleTextView);
				status = itemView.findViewById(R.id.statusTextView);
				changeButton = itemView.findViewById(R.id.changeButton);
				deleteButton = itemView.findViewById(R.id.deleteButton);
			}
		}

	}
	

	private class ListItem {

		int connid;
		String title;
		String status;
	}
	
	/**
	 * Delegates to the current record's sync check; makeList and the delete-button rule both use
	 * it.
	 */
	private boolean isNeedSync(int connId){
		
		boolean isNeedSync = false;
		AppCommon.ConnectInfo info = AppCommon.getConnInfo(this, connId);
		
		if(info.currentRecord.IsNeedSync()){
			isNeedSync = true;
			
		}
		
		return isNeedSync;
		
	}

	/**
	 * When the date is today, the task receives yesterday, tomorrow and today in that order; for
	 * any other day it receives only that date. The activity is passed as the status callback.
	 */
	public void getDataByDate(Calendar date, int connectid)
	{
		// 現在の日付と取得日付が同じ場合、前日・翌日のデータも取得する
		if (AppCommon.isSameDay(date.getTime(), Calendar.getInstance().getTime()) )
			{
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DAY_OF_MONTH, -1);

			Calendar today = Calendar.getInstance();
			
			Calendar tomorrow = Calendar.getInstance();
			tomorrow.add(Calendar.DAY_OF_MONTH, 1);

			new AsyncGetDaySchedule(this,
					AppCommon.getKaigosyaCard(),
					AppCommon.getKaigosyaId(), connectid, this).execute(yesterday.getTime(), tomorrow.getTime(), today.getTime());
			}
		else
			{
			new AsyncGetDaySchedule(this,
					AppCommon.getKaigosyaCard(),
					AppCommon.getKaigosyaId(), connectid, this).execute(date.getTime());
			}
	}

	/**
	 * Fetches schedules for one connection into the shared ud array and sets its status code after
	 * each date.
	 */
	private class AsyncGetDaySchedule extends AsyncGetSchedule {
		Context context;
		int mConnId;
		OnRefreshSiteStatusUpdate onUpdate = null;
		
		public AsyncGetDaySchedule(Context context, String card, int kaigosyaId, int connId) {
			super(context, card, kaigosyaId);
			this.context = context;
			this.mConnId = connId;
		}

		public AsyncGetDaySchedule(Context context, String card, int kaigosyaId, int connId, OnRefreshSiteStatusUpdate update) {
			super(context, card, kaigosyaId);
			this.context = context;
			this.mConnId = connId;
			this.onUpdate = update;
		}
		
		@Override
		protected String doInBackground(Date... dates) {
			try {

				Date today = new Date();
				
				
				// A task cancelled before it starts throws here and takes the catch path. That
				// path reports a failure, which deletes the connection.
				if(isCancelled() == true){
					throw new Exception();
				}
				
				// An id outside the ud array returns "" without fetching and without calling
				// either callback.
				if(mConnId >= ud.length || mConnId < 0) {
					return "";
				}
				// データ更新処理
				ud[mConnId] = new UserDataBase(mConnId);

				for (int ii = 0; ii < dates.length; ii++)
				{
					if(isCancelled() == true){
						break;
					}
					boolean isToday = AppCommon.isSameDay(today, dates[ii]);
					// DB接続
					if (card != null) {
						ud[mConnId].getSchedule(card, dates[ii], isToday);
					} else {
						ud[mConnId].getSchedule(kid, dates[ii], isToday);
					}

					if(isCancelled()==true){
						return "";
					}
					
					// スケジュール取得後の接続先ステータス設定
					AppCommon.setConnStatus(mConnId, 5);
					
					if (ud[mConnId].protocolVersion != 0 && ud[mConnId].protocolVersion > 1)
						{
						AppCommon.setConnStatus(mConnId, 4);
						break;
						}
					
					// 同期エラー
					if (ud[mConnId].syncFlag == false)
					{
						AppCommon.setConnStatus(mConnId, 3);
						break;
						}
					if (isCancelled() == true)
						{
						break;
						}
				}
			} catch(Exception e) {
				// Any exception calls onUpdateStatusFailure, which deletes this connection and its
				// files. The exception message is returned.
				String ret =  e.getMessage();
				if(this.onUpdate != null){
					this.onUpdate.onUpdateStatusFailure(mConnId);
				}
				return ret ;
			}
			return "";
		}

		@Override
		public void onBadCondition(String error) {
			// A bad condition is still reported as success, which only refreshes the list.
			if(this.onUpdate != null){
				this.onUpdate.onUpdateStatusSuccess(mConnId);
			}
		}

		@Override
		public void onSuccess(String error) {
			// 同期に成功した接続先データを保存し、UI更新を行う
			
			for(int i = 0 ; i < ud.length; i++)
			{
				// Copies every slot of ud whose sync succeeded, not only mConnId, into the
				// connection info and commits it. onUpdate is not null-checked here; both calls in
				// getDataByDate pass the activity.
				if(ud[i] != null && ud[i].syncFlag == true ){
					AppCommon.getConnInfo(context,i).currentRecord = ud[i];
					AppCommon.getConnInfo(context,i).currentRecord.Commit(context);
				}
			}
			this.onUpdate.onUpdateStatusSuccess(mConnId);
		}

		@Override
		public void onSiteNotContainRyousya(List<Integer> connIds) {
		}
	}

	/**
	 * @param mConnid 接続先ID
	 * 接続先の更新成功時に接続一覧を更新します。
	 */
	@Override
	public void onUpdateStatusSuccess(final int mConnid) {
		// The adapter is replaced on the UI thread because these callbacks can arrive from the
		// task's background thread.
		runOnUiThread(new Runnable() {
	            public void run() {
	    				mRecyclerView.setAdapter(new ListAdapter(ConnectActivity.this, makeList()));
	            }
		        });
	}

	/**
	 * @param mConnid 接続先ID
	 * 接続先の更新失敗時に対象接続先を削除し、接続一覧を更新します。
	 * 
	 */
	@Override
	public void onUpdateStatusFailure(final int mConnid) {
		runOnUiThread(new Runnable() {
	            public void run() {
	            	// deleteConnect already rebuilds the list, so the list is set a second time
	            	// here.
	            	deleteConnect(mConnid);
    				mRecyclerView.setAdapter(new ListAdapter(ConnectActivity.this, makeList()));
	            }
		        });
	}

	private void showCheckOnLineDialog(String msg)
	{
		sendMessage( DIALOG_CheckOnline,
				MyDialog.newArgs(0,
						"通信",
						msg,
						"OK",
						null,
						null) );
	}
	
	/** 接続先情報が存在する場合の削除ダイアログ */
	private void showRemoveConnectDialog(String msg, int connId)
	{
		// 再度送信用にStatusをPushDataにセットする
		AppCommon.setPushDataFlag(String.valueOf(connId), UserDataBase.PUSH_TANMATSU_SIGN_OUT);
		// 未転送データを送る。（オフライン時はこの処理は失敗する）
		UserDataBase.Send2PushData(connId);
		
		Bundle bundle = MyDialog.newArgs(0,
				"確認",
				msg,
				"OK",
				"キャンセル",
				null);
		
		// ボタン押下後の処理で接続先IDが必要なので引数を追加
		bundle.putInt("conn_id", connId);
		sendMessage( DIALOG_RemoveConnectSiteInfo, bundle);
	}

	private void showFailureAuthAlertDialog()
	{
		Bundle args;
		String title = getString(R.string.failedAuthAlertDialogTitleAdd);
		String msg = getString(R.string.failedAuthAddConnInfoAlertDialogMsgWarnExplain);
		msg +=  "\n\n" + getString(R.string.failedAuthAddConnInfoAlertDialogMsgWarnExplainHowTo);

		// A single OK button; onDialogClicked decides what happens after it is pressed.
		args = MyDialog.newArgs(0,
				title,
				msg,
				/*  okBtnText */ "接続先設定画面に戻る",
				null,
				null);

		sendMessage( DIALOG_FailedAuthCareWingSite, args);
	}
	
	/**
	 * 各Dialogフラグメントのボタンクリックイベントを受け取って処理します。
	 */
	@Override
	protected void onDialogClicked( int dialogId, int button, Bundle dialogArgs )
	{
		// Bundle.getInt returns 0 when "conn_id" is absent, but the value is used only in the
		// remove case, whose Bundle always sets it.
		int connId = dialogArgs.getInt("conn_id");
		switch ( dialogId )
			{
				case DIALOG_RemoveConnectSiteInfo:
					
					if (button == DialogInterface.BUTTON_NEGATIVE)
						{
						// 送信対象としていたので未送信の接続先データを送らないようにする
						AppCommon.setPushDataFlag(String.valueOf(connId), UserDataBase.PUSH_TANMATSU_SIGN_IN);
						
						// 未転送データを送る。
						UserDataBase.Send2PushData(connId);
						
						}
					else if (button  == DialogInterface.BUTTON_POSITIVE)
						{
						// 接続先削除処理
						MyLog.out(ConnectActivity.this, getString(R.string.MyLogOutDelConnect));
						deleteConnect(connId);
						
						}
					break;
				case DIALOG_FailedAuthCareWingSite:
					// For smaCARE the reserved id is released and the schedule is fetched again
					// for mCurrentIndex.
					if ( AppCommon.isSmaCARE() ) {
						AppCommon.removeNewConnId();
						getDataByDate(Calendar.getInstance(), mCurrentIndex);
					}
					break;
			}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	

}
