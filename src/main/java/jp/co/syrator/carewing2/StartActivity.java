/*
 * Runs the app's launch flow: it either resumes an interrupted service or task session, or runs
 * login, device authorization, staff tag read, schedule download and the helper top screen in
 * turn. onCreate picks a startIntent code from the stored service, task and login state. onResume
 * acts on that code once, and each child screen reports back through onActivityResult, whose
 * request code picks the next step. Device authorization walks the stored connections one index at
 * a time through mAuthConnId. AsyncGetDaySchedule then syncs every connection before opening the
 * helper top or ID-read screen. Dialogs are raised with sendMessage and a DIALOG_ id and are
 * answered in onDialogClicked.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.multidex.MultiDex;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.syrator.carewing2.utility.TokkiImageUtility;

public class StartActivity extends CommonFragmentActivity {
	private static final String TAG = "StartActivity";
	
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult. onCreate also stores
	 * them in startIntent for onResume to act on, so they must stay distinct from each other and
	 * from INTENT_COM_TAG_READ.
	 */
	private static final int INTENT_RFIDActivity       = 1;
	private static final int INTENT_LoginActivity      = 2;
	private static final int INTENT_HelperTopActivity  = 3;
	private static final int INTENT_SendDataActivity   = 4;
	private static final int INTENT_ServiceActivity    = 5;
	private static final int INTENT_ClientAuthActivity = 6;
	private static final int INTENT_WebViewActivity    = 7;
	private static final int INTENT_IDReadActivity     = 8;
	private static final int INTENT_ServiceTopActivity = 9;
	private static final int INTENT_TagLockActivity = 10;
	private static final int INTENT_TaskServiceTopActivity = 11;
	private static final int INTENT_TagLockActivity4Task = 12;
	private static final int INTENT_OpenPlayStoreActivity = 13;
	
	/**
	 * Dialog ids passed to sendMessage and matched again in onDialogClicked.
	 * DIALOG_InputKaigosyaId is the only one built by this class's createDialog; the others fall
	 * through to the superclass.
	 */
	private static final int DIALOG_SendOrFinish = 1; 
	private static final int DIALOG_CheckTime = 2; 
	private static final int DIALOG_CheckOnline = 3; 
	private static final int DIALOG_ErrorGetDaySchedule = 4; 
	private static final int DIALOG_InputKaigosyaId = 5;
	private static final int DIALOG_CheckNetworkCancelled = 6;
	private static final int DIALOG_FailedAuthCareWingSite = 7;
	
	/**
	 * Only written in the continuous-service branch of onActivityResult, where the next service of
	 * the chain is set on it.
	 */
	private UserDataBase currentRecord;
	/**
	 * Chosen in onCreate only when there is no saved state, consumed by onResume and reset to 0
	 * there, so later resumes or a recreated activity run no start step.
	 */
	private int startIntent;
	private TextView textview = null;
	/**
	 * Staff card ID read from a tag or taken from a resumed record. It is kept across recreation
	 * under "HELPER_CARD" and sent as an empty string to the approvals call when null.
	 */
	private String cardId = null;
	/**
	 * Staff ID used for the schedule download and web-view logins. In beacon mode it comes from
	 * AppCommon and can be entered in InputKaigosyaIdDialog.
	 */
	private int kaigosya_id = 0;
	private String service_id = null;
	/**
	 * Index of the connection being authorized. It is reset to 0 before a new round, and NextAuth
	 * increments it until it reaches the connection count.
	 */
	private int mAuthConnId = 0;
	NotificationReceiver notificationReceiver = new NotificationReceiver();
	/**
	 * Set when the task screen reports the end of a connection and forwarded to the helper top as
	 * detect_reload_for_task.
	 */
	private boolean mReloadSchedule4Task = false;
	/**
	 * Picks the negative button of the auth-failure dialog: true gives a return to login, false
	 * (set by NextAuth) lets the user carry on to the tag reader.
	 */
	private boolean isAuthAlertDialog = true;
	/**
	 * Connection id of the last service-top session; its temporary backup data is cleared when the
	 * service screen returns.
	 */
	private int mServiceTopActivityId = 0;
	/**
	 * Set by restoreCurrentRecord and passed to ServiceTopActivity as recovery_flg.
	 */
	private boolean mRecoverFlg = false;
	/**
	 * Written by SendAuthToServer after the first remote-settings fetch, so later connections skip
	 * that fetch.
	 */
	private boolean isGotRemoteSettingDataFlg = false;
	/**
	 * Written from the schedule task's background thread by OR-ing each connection's
	 * time-difference result. Once true, HelperStart shows the time dialog instead of the helper
	 * top.
	 */
	private boolean chkDiffTimeFromServerFlg = false;
	
	/**
	 * Result code the service screen returns after a planned service was cancelled. It triggers a
	 * restore from the temporary backup and a schedule refresh.
	 */
	public static final int RESULT_SUCCESS_CANCELLED_PLANNED_SERVICE = 13;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//アイドル状態タイマー 無制限にする。
		noTimeOut();

		//前面への切り替えで起動された場合は終了する。
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			// A launch that only brings the existing task to the front ends here, before any
			// receiver is registered, so no second start flow begins.
			finish();
			return;
		}

		setContentView(R.layout.start);
		textview = (TextView) findViewById(R.id.textView1);
		textview.setText("");
		/* デバイス情報出力 */
		MyLog.outDeviceInfoForStartUp(this);
		//アプリ起動出力
		MyLog.out ( this, getString(R.string.MyLogOutStartActAppStartUp) );
		//バージョン表示
		PackageManager pm = this.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
			String versionName = packageInfo.versionName;
			textview = (TextView) findViewById(R.id.versionTextView);
			textview.setText(versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		//Service起動中か？
		startIntent = 0;
		// After recreation startIntent stays 0, and the restored fields are kept instead of
		// starting a new flow.
		if (savedInstanceState == null) {
			if (AppCommon.isService(this)) {
				MyLog.out ( this, "StartActivity():サービスの再開" );
				// A running service is resumed directly only while no tag lock time is set and the
				// app is online; otherwise the staff tag has to be read again first.
				if (AppCommon.getTagLockTime() <= 0 && AppCommon.isOffline(this)==false) {
					startIntent = INTENT_ServiceActivity;
				} else {
					startIntent = INTENT_TagLockActivity;
				}
			} else if(AppCommon.isTaskService(this)) {	
				MyLog.out ( this, "StartActivity():業務サービスの再開" );
				if (AppCommon.getTagLockTime() <= 0 && AppCommon.isOffline(this) == false) {
					startIntent = INTENT_TaskServiceTopActivity;
				} else {
					// ICタグ読み取り
					startIntent = INTENT_TagLockActivity4Task;
				}
			} else if (AppCommon.getUrlRoot(0).equals("")) {
				startIntent = INTENT_LoginActivity;
			} else {
				startIntent = INTENT_RFIDActivity;
			}
		}
		
		//起動時にオフライン状態を解除する
		if ( AppCommon.isOffline(this) ) {
			AppCommon.setOfflineStatusOut(this);
		}
		
		//前回落ちした時の特記写真削除
		searchAndDeletedTokkiImage();
		
		//サービス中でなければプッシュ通知を停止する
		boolean isServiceOnline = false;
		if ( AppCommon.isService(this) || AppCommon.isTaskService(this) ) {
			isServiceOnline = true;
		}
		// Logged in with no service or task running: every connection is signed out of push
		// notifications until HelperStart signs them back in.
		if ( AppCommon.getUrlRoot(0).equals("") == false && isServiceOnline == false ){
			forceSignOutForPushNotification();
		}

		// notificationReceiver setup
		IntentFilter filter = new IntentFilter("click_notification");
		// From API level 34, a receiver registered at run time must state whether it is exported,
		// hence the extra flag.
		if (android.os.Build.VERSION.SDK_INT >= 34) {
			registerReceiver(notificationReceiver, filter, RECEIVER_EXPORTED);
		} else {
			registerReceiver(notificationReceiver, filter);
		}
		// 8.0(API LEVEL 26)以上ではpush通知を受信するために通知チャンネルの設定が必須
		// 通知チャンネルの設定 ⇒ 通知を受け取るチャンネルを設定
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			NotificationChannel channel =new NotificationChannel(getString(R.string.notifyChannelIdNormal), getString(R.string.notifyChannelNormal),NotificationManager.IMPORTANCE_HIGH);
			// LEDカラーの設定
			channel.setLightColor(Color.GREEN);
			// ロック画面での表示
			channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			// 通知チャンネルの説明
			channel.setDescription(getString(R.string.notifyChannelNormalDescription));
			NotificationChannel channelService =new NotificationChannel(getString(R.string.notifyChannelIdService), getString(R.string.notifyChannelService),NotificationManager.IMPORTANCE_DEFAULT);
			// LEDカラーの設定
			channelService.setLightColor(Color.YELLOW);
			// ロック画面での表示
			channelService.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			// 通知チャンネルの説明
			channelService.setDescription(getString(R.string.notifyChannelServiceDescription));
			if (nm != null) {
				nm.createNotificationChannel(channel);
				nm.createNotificationChannel(channelService);
			}
		}
		
		// 画面別フラグ設定
		switch (startIntent){
			case INTENT_ServiceActivity:
			case INTENT_TagLockActivity:
			case INTENT_TaskServiceTopActivity:
			case INTENT_TagLockActivity4Task:
				AppCommon.setShowWiFiRestrictionActivity(1);
				break;
			default:
				AppCommon.setShowWiFiRestrictionActivity(0);
				break;
		}
	}
	
	/**
	 * For each connection index from 0 to the recorded count, any connection not already flagged
	 * as signed out is flagged and its push data is sent, so connections already signed out send
	 * nothing again. An exception stops the loop and is only logged with its stack trace.
	 */
	private void forceSignOutForPushNotification(){
		try {
			int connInfoNum = AppCommon.getConnInfoCountRecordedToAll();
			for ( int i=0; i < connInfoNum; i++) {
				String connId = String.valueOf(i);
				if ( AppCommon.getPushDataFlag(connId) != UserDataBase.PUSH_TANMATSU_SIGN_OUT ) {
					AppCommon.setPushDataFlag(connId, UserDataBase.PUSH_TANMATSU_SIGN_OUT);
					UserDataBase.Send2PushData(i);
				}
			}
		} catch ( ClassCastException e ) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			MyLog.out(this, sw.toString());
		} catch ( NullPointerException e ) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			MyLog.out(this, sw.toString());
		} catch ( Exception e )	{
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			MyLog.out(this, sw.toString());
		}
	}
	
	/**
	 * Only delegates; the new intent is not stored, so getIntent keeps returning the one that
	 * created the activity.
	 */
	@Override 
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);	
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Acts once on the code chosen in onCreate. The beacon-mode preference skips the tag read
		// on both tag-lock paths.
		switch ( startIntent ) {
			case INTENT_RFIDActivity:
				// Authorization always starts again from the first connection.
				mAuthConnId = 0;
				ClientAuthAfterRead();
				break;
			case INTENT_LoginActivity:
				LoginStart();
				break;
			case INTENT_ServiceActivity:
				ServiceStart();
				break;
			case INTENT_TagLockActivity:
				if(AppCommon.getPrefData("BeaconMode", false)){
					ServiceStart();
				} else {
					//ICタグ読み取り
					tagRead(INTENT_TagLockActivity);
				}
				break;
			case INTENT_TaskServiceTopActivity:
				TaskServiceStart();
				break;
			case INTENT_TagLockActivity4Task:
				if(AppCommon.getPrefData("BeaconMode", false)){
					TaskServiceStart();
				} else {
					//ICタグ読み取り
					tagRead(INTENT_TagLockActivity4Task);
				}
				break;
		}
		// Cleared so a return from any child screen does not start the same step again.
		startIntent = 0;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver is not registered when onCreate finished early for a brought-to-front
		// launch, and unregistering it then throws IllegalArgumentException.
		try {
			unregisterReceiver(notificationReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the three fields saved in onSaveInstanceState, using 0 for missing ids.
		cardId = savedInstanceState.getString("HELPER_CARD");
		mAuthConnId = savedInstanceState.getInt("mAuthConnId", 0);
		kaigosya_id = savedInstanceState.getInt("kaigosya_id", 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("HELPER_CARD", cardId);
		outState.putInt("mAuthConnId", mAuthConnId);
		outState.putInt("kaigosya_id", kaigosya_id);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode ) {
			// Common tag-read result, handled by tagCheck.
			case INTENT_COM_TAG_READ:
				tagCheck(resultCode, data);
				break;
			case INTENT_RFIDActivity:
				// A good tag read stores the staff card, resets the connection index and downloads
				// the schedule; any other result ends the activity.
				if (resultCode == RESULT_OK) {
					cardId = data.getStringExtra("CardID");
					AppCommon.setKaigosyaCard(cardId);
					MyLog.out(this, "TAG:"+data.getStringExtra("CardID"));
					mAuthConnId = 0;
					startWork();
				} else {
					finish();
				}
				break;
			case INTENT_LoginActivity:
				if (resultCode == RESULT_OK) {
					MyLog.out(this, "LoginActivity:OK");

					//flashに書き込み
					AppCommon.PrefCommit(StartActivity.this);
					ClientAuthAfterRead();
				} else {
					finish();
				}
				break;
			case INTENT_HelperTopActivity:
				finish();
				break;
			case INTENT_SendDataActivity:
				// Back from the send screen: with data still pending the send-or-finish dialog is
				// shown, otherwise the activity ends.
				if(AppCommon.IsNeedSync()) {
					showSendOrFinishDialog();
				} else {
					finish();
				}
				break;
			case INTENT_ClientAuthActivity:
				if (resultCode == RESULT_OK) {
					ReaderStart();
				} else {
					finish();
				}
				break;
			case INTENT_ServiceActivity:
			{
				//サービス途中のバックアップファイルを削除
				UserDataBase.deleteObjectFile(this, "save.txt");
				String tFileName = null;
				UserDataBase backRecord = null;
				Intent intent = new Intent();
				int connid = 0;
				
				// Switches to the next service of a continuous chain. SetContinuMode is false when
				// the next id equals the chain's start id; for example, start "A" and next "A"
				// gives false, while start "A" and next "B" gives true. The data intent must carry
				// continu_start_sid here.
				if (resultCode == RESULT_CONTINUE) { //連続サービスへの切り替え
					String next_serviceid = data.getStringExtra("service_id_renzoku");
					connid = data.getIntExtra("connectid", 0);
					String now_serviceid = data.getStringExtra("continu_start_sid");

					intent.putExtra("connectid",connid);
					if (now_serviceid.equals(next_serviceid)) {
						intent.putExtra("SetContinuMode", false);
					} else {
						intent.putExtra("SetContinuMode", true);
					}
					intent.putExtra("setShowKeikaTime", false);

					currentRecord = AppCommon.getCurrentRecord(connid);
					currentRecord.setServiceContinu(next_serviceid,now_serviceid); 
					intent.setClass(StartActivity.this, ServiceTopActivity.class);
					startActivityForResult(intent, INTENT_ServiceActivity);
				} else if (resultCode == RESULT_OFFLINE) {
					finish();
				} else {
					// Planned service cancelled: each executed service in the temp list is rolled
					// back to its copy in the temporary backup file.
					if (resultCode == RESULT_SUCCESS_CANCELLED_PLANNED_SERVICE) {
						List<String> list = AppCommon.getTempExecutedService();
						if (list != null && list.isEmpty() == false) {
							connid = AppCommon.getServiceInfo(StartActivity.this);
							UserDataBase record = AppCommon.getCurrentRecord(connid);
							// 復旧できていない場合
							if (record == null || record.service == null) {
								record = restoreCurrentRecord(connid);
							}
							tFileName = AppCommon.getTempBackUpFileName(connid);
							backRecord = (UserDataBase) UserDataBase.LoadObject(this, tFileName);
							// Without both the backup and a usable record nothing can be rolled
							// back, so the user is told and the activity ends.
							if (backRecord == null || record == null || record.service == null) {
								//予定外サービス取消時に必要なデータがなかった場合
								MyLog.out(this, getString(R.string.MyLogOutPlannedServiceCancelledFailed));
								Toast.makeText(this, getString(R.string.failedSendCancelledServiceWithCancelReason), Toast.LENGTH_LONG).show();
								finish();
								return;
							}
							// A running service with a non-empty bikou keeps its current data;
							// every other listed service is restored from the backup with its
							// start, end and selected times cleared.
							boolean isAutoRec = false;
							if (record.service.bikou != null && !record.service.bikou.isEmpty()) {
								isAutoRec = true;
							}
							for (String record_id : list) {
								if (record.serviceDict.containsKey(record_id)) {
									UserDataBase.ServiceData data1 = record.serviceDict.get(record_id);
									UserDataBase.ServiceData data2 = backRecord.serviceDict.get(record_id);
									if (record_id.equals(record.service_id)) {
										if (isAutoRec) {
											// 備考がある実施中サービスは戻さない。
										} else {
											if (data1 != null && data2 != null) {
												data1.copy(data2);
												data1.r_start_time = null;
												data1.r_end_time = null;
												data1.select_start_time = null;
											}		
										}
									} else {
										// 以前に実施した予定外サービスをバックアップデータに戻す
										if (data1 != null && data2 != null) {
											data1.copy(data2);
											data1.r_start_time = null;
											data1.r_end_time = null;
											data1.select_start_time = null;
										}
									}
								}
								// Tokki images of each listed service are deleted whether or not
								// it was restored, and single delete failures are ignored.
								List<String> filenames = TokkiImageUtility.getImagesFromServiceId(getApplicationContext(), record_id, connid);
								for (String file : filenames) {
									try {
										deleteFile(file);
									} catch (Exception e) {
										
									}
								}					
							}
							// The rolled-back record is committed before the temp list and backup
							// file are cleared.
							record.Commit(getApplicationContext());
							clearTempServiceData(connid);			
						}	
					} else if (resultCode == -2) {
						List<String> list = AppCommon.getTempExecutedService();
						connid = AppCommon.getServiceInfo(StartActivity.this);
						UserDataBase record = AppCommon.getCurrentRecord(connid);
						if (list.isEmpty() == false && record != null && record.service != null) {
							if (record.service.status == UserDataBase.ServiceData.state_cancelsync) {
								tFileName = AppCommon.getTempBackUpFileName(connid);
								backRecord = (UserDataBase) UserDataBase.LoadObject(this, tFileName);
								boolean isAutoRec = false;
								if (record.service.bikou != null && !record.service.bikou.isEmpty()) {
									isAutoRec = true;
								}
								// リスト分回す。
								for (String record_id : list) {
									UserDataBase.ServiceData data1 = null;
									if (record.serviceDict.containsKey(record_id)) {
										data1 = record.serviceDict.get(record_id);
										if (data1 != null) {
											UserDataBase.ServiceData data2 = null;	
											if (backRecord != null) {
												data2 = backRecord.serviceDict.get(record_id);
											}
											if (data2 != null) {
												if (isAutoRec && record_id.equals(record.service_id)) {
													// 備考がある実施中サービスは移動タブの情報を引き継ぐ。
													data2.copyIdouTabInfor(data1);
												} else {
													data2.r_start_time = null;
													data2.r_end_time = null;
													data2.select_start_time = null;
												}
												// The backup copy takes bikou, status and edited_seq
												// from the current data and is then copied back, so
												// the record ends with backup values except those
												// three fields, plus either cleared times or, for
												// the running service with a bikou, its carried-over
												// idou tab info.
												data2.bikou = data1.bikou;
												data2.status = data1.status;
												data2.edited_seq = data1.edited_seq;
												data1.copy(data2);
											}
										}
										List<String> filenames = TokkiImageUtility.getImagesFromServiceId(getApplicationContext(),  record_id, connid);
										for (String file : filenames) {
											try {
												deleteFile(file);
											} catch (Exception e) {
												
											}
										}
									}
								}
								record.Commit(getApplicationContext());
							}
						}
						// The temp data is cleared even when no rollback ran.
						clearTempServiceData(connid);
					}
					// Both cancel results, unplanned or planned, raise the service-cancelled flag.
					if(resultCode == RESULT_SUCCESS_CANCELLED_UNPLANNED_SERVICE || resultCode == RESULT_SUCCESS_CANCELLED_PLANNED_SERVICE){
						AppCommon.setServiceCancelledFlg(true);						
					}
					// Clears the backup of the connection that last opened the service top, which
					// can differ from connid above.
					clearTempServiceData(mServiceTopActivityId);
					
					AppCommon.setServiceOut(this);
					
					// After a normal end or a planned cancel the schedule is downloaded again;
					// because that task uses GO_HELPER_FROM_SERVICE_TOP, it reaches the helper top
					// even when the download fails.
					if (resultCode == RESULT_OK || resultCode == RESULT_SUCCESS_CANCELLED_PLANNED_SERVICE) {
						startRefreshDataFromServiceTop();
					} else {
						HelperStart();
					}
				}
			}
				break;
			case INTENT_WebViewActivity:
				// which values 0 to 3 go to nextProc and 4 starts a service with the returned id;
				// for example 5 gives mode - 4 = 1, which matches no case and does nothing.
				if (resultCode == RESULT_OK && data != null) {
					int mode = data.getIntExtra("which", 0);
					if (mode < 4) {
						nextProc(mode);
					} else {
						switch (mode - 4) {
						case 0:
							service_id = data.getStringExtra("service_id");
							startService();
							break;
						}
					}
					
				} else {
					finish();
				}
				break;
			case INTENT_IDReadActivity:
				// Enters the service for the returned connection and opens the service top under
				// INTENT_ServiceTopActivity, whose result only logs, leaves the service and
				// returns to the helper top.
				if (resultCode == RESULT_OK) {
					MyLog.out(this, "IDReadActivity:OK");
					AppCommon.setServiceIn(this, data.getIntExtra("connectid", 0));
					Intent intent = new Intent();
					intent.putExtra("editId", "");
					mServiceTopActivityId = data.getIntExtra("connectid", 0);
					intent.putExtra("connectid", data.getIntExtra("connectid", 0));
					intent.setClass(StartActivity.this, ServiceTopActivity.class);
					startActivityForResult(intent, INTENT_ServiceTopActivity);
				} else {
					MyLog.out(this, "IDReadActivity:CANCEL");
					// A cancelled ID read drops services that were added but never used.
					AppCommon.removeUnusedService();
					HelperStart();
				}
				break;
			case INTENT_ServiceTopActivity:
				MyLog.deleteOldFils ( this );
				AppCommon.removeUnusedService();
				if (resultCode == RESULT_OK) {
					MyLog.out(this, "ServiceTopActivity:OK");
				} else {
					MyLog.out(this, "ServiceTopActivity:CANCEL");
				}
				// Status出力
				AppCommon.setServiceOut(this);
				HelperStart();
				break;
			case INTENT_TagLockActivity:
				tagCheck4Start(resultCode, INTENT_TagLockActivity, data);
				break;
			case INTENT_TagLockActivity4Task:
				tagCheck4Start(resultCode, INTENT_TagLockActivity4Task, data);
				break;
			case INTENT_TaskServiceTopActivity:
			{
				// The task screen has returned, so the in-progress backup file is deleted.
				UserDataBase.deleteObjectFile(this, "save.txt");
				Intent intent = new Intent();
				Boolean isTaskEditMode = false;
				Boolean isTaskUnplannedMode = false;
				int connectid = 0;
				String service_id = "";
				Boolean start_flg = false;
				
				// 業務の再開に失敗した場合
				if (resultCode == RESULT_TASK_ERR_RESTART_DETECT) {
					AlertDialog.Builder dialogtimeover = new AlertDialog.Builder(this);
					String title = getString(R.string.TaskRestartFailedForTitle);
					String msg = getString(R.string.TaskRestartFailedForStartActMsg);
					dialogtimeover.setTitle(title)
					.setMessage(msg)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								failedRestartTask(RESULT_TASK_ERR_RESTART_DETECT);
							}
						});
					dialogtimeover.show();
				} else {
					switch (resultCode) {
						// Marks the task as running and opens the task screen again under the same
						// request code, so each start or cancel returns here. resultMode tells the
						// task screen which action happened.
						case RESULT_TASK_START: // 開始時刻設定
							connectid =  data.getIntExtra("conn_id",0);
							service_id = data.getStringExtra("service_id");
							start_flg =data.getBooleanExtra("start_flg", false);
							isTaskEditMode =data.getBooleanExtra("taskEditMode", false);
							isTaskUnplannedMode =data.getBooleanExtra("isTaskUnplanned", false);
							AppCommon.setTaskServiceIn(StartActivity.this, connectid, service_id);
							intent.putExtra("connectid", connectid);
							intent.putExtra("serviceId", service_id);
							intent.putExtra("start_flg", start_flg);
							intent.putExtra("taskEditMode", isTaskEditMode);
							intent.putExtra("isTaskUnplanned", isTaskUnplannedMode);
							//resultCodeを示す。
							intent.putExtra("resultMode",RESULT_TASK_START);
							intent.setClass(this, TaskTopActivity.class);
							startActivityForResult(intent, INTENT_TaskServiceTopActivity);
							break;
						// Leaves the task state before reopening the task screen with the cancel
						// mode.
						case RESULT_TASK_CANCELLED: // 開始時刻解除
							connectid =  data.getIntExtra("conn_id",0);
							service_id = data.getStringExtra("service_id");
							start_flg =data.getBooleanExtra("start_flg", false);
							isTaskEditMode =data.getBooleanExtra("taskEditMode", false);
							isTaskUnplannedMode =data.getBooleanExtra("isTaskUnplanned", false);
							if(AppCommon.isTaskService(this)) {
								AppCommon.setTaskServiceOut(this);
							}
							intent.putExtra("connectid", connectid);
							intent.putExtra("serviceId", service_id);
							intent.putExtra("start_flg", start_flg);
							intent.putExtra("taskEditMode", isTaskEditMode);
							intent.putExtra("isTaskUnplanned", isTaskUnplannedMode);
							//resultCodeを示す。
							intent.putExtra("resultMode",RESULT_TASK_CANCELLED);
							intent.setClass(StartActivity.this, TaskTopActivity.class);
							startActivityForResult(intent, INTENT_TaskServiceTopActivity);
							break;
						case RESULT_TASK_BACKBUTTON_FINISH:
							if(AppCommon.isTaskService(this)) {
								AppCommon.setTaskServiceOut(this);
							}
							HelperStart();
							break;
						// The helper top is told through mReloadSchedule4Task to reload the
						// schedule.
						case RESULT_TASK_END_OF_CONNECTION: // 予定を再読み込みする
							if(AppCommon.isTaskService(this)) {
								AppCommon.setTaskServiceOut(this);
							}
							mReloadSchedule4Task = true;
							HelperStart();
							break;
						case RESULT_OFFLINE:
							finish();
							break;
						default:
							if(AppCommon.isTaskService(this)) {
								AppCommon.setTaskServiceOut(this);
							}
							HelperStart();
							MyLog.out(this, "StartActivity:INTENT_TaskServiceTopActivity:defaultCase");
							break;
					}
				}
			}
				break;
			case INTENT_OpenPlayStoreActivity:
				finish();
				break;
		}
	}
	
	/**
	 * Modes 0 to 3 come from the web view's which value; other values do nothing.
	 */
	public void nextProc(int mode) {
		switch (mode) {
		case 0:
			//業務実施
			startWork();
			break;
		case 1:
			startKanri();
			break;
		case 2:
			startKadou();
			break;
		case 3:
			finish();
			break;
		}		
	}
	
	/* 担当者ID */
	private void setKaigosyaId(int kaigosya_id) {
		this.kaigosya_id = kaigosya_id;
	}
	
	/* 管理者サイト */
	public void startKanri() {
		Intent intent = new Intent();
		String role = "../kanri/sso_login.php";
		
		WebViewActivity.setArgs(intent, 
				0,
				AppCommon.getUrlRoot(0) + role,
				1,
				cardId,
				kaigosya_id,
				true,
				false
				);
		intent.setClass(StartActivity.this, WebViewActivity.class);
		startActivityForResult(intent, INTENT_WebViewActivity);
	}
	
	/* 稼働サイト */
	public void startKadou() {
		// The path depends on AppCommon.SettinShisetsu_mode; use_shisetu is bit 0 of the AppCommon
		// auth flag, so 3 gives 3 & 1 = 1 (true) and 2 gives false.
		Intent intent = new Intent();
		String role;
		boolean use_shisetu;
		
		if(AppCommon.SettinShisetsu_mode == true) {
			role = "../kanri/sso_login.php?shisetu=shisetu";
		} else {
			role = "../orixFL/web/sso_login.php";
		}
		if(((AppCommon.getOrixAuthFlag()) & 1) != 0) {
			use_shisetu = true;
		} else {
			use_shisetu = false;
		}
		WebViewActivity.setArgs(intent,
				0,
				AppCommon.getUrlRoot(0) + role,
				2,
				cardId,
				kaigosya_id,
				use_shisetu,
				false
				);
		intent.setClass(StartActivity.this, WebViewActivity.class);
		startActivityForResult(intent, INTENT_WebViewActivity);
	}
	
	/**
	 * Asks for the schedule from twelve hours ago up to tomorrow, then opens the ID-read screen.
	 * At 08:00 on the 10th, twelve hours ago is 20:00 on the 9th, a different day, so the 9th,
	 * 11th and 10th are passed; at 15:00 the earlier time is still the 10th, so only the 11th and
	 * 10th are passed. Only the day of month is compared, so the 31st against the 1st also counts
	 * as different.
	 */
	public void startService() {
		Calendar twelveHoursAgo = Calendar.getInstance();
		// addするのは12時間前までが許容範囲
		twelveHoursAgo.add(Calendar.HOUR_OF_DAY, -12);
		// サーバーから取得する時点の日付
		Calendar today  = Calendar.getInstance();
		// 実際にサーバーへ渡す日付の引数 12時間前の日付から次の日まで
		Calendar tomorrow   = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		AsyncGetSchedule task = new AsyncGetDaySchedule(this, cardId, kaigosya_id, AsyncGetDaySchedule.GO_IDREAD);
		if(twelveHoursAgo.get(Calendar.DAY_OF_MONTH) != today.get(Calendar.DAY_OF_MONTH)) {
			task.execute(twelveHoursAgo.getTime(), tomorrow.getTime(), today.getTime());
		} else {
			task.execute(tomorrow.getTime(), today.getTime());
		}
	}
	
	/* 業務実施 */
	public void startWork() {
		Calendar twelveHoursAgo = Calendar.getInstance();
		// addするのは12時間前までが許容範囲
		twelveHoursAgo.add(Calendar.HOUR_OF_DAY, -12);
		// サーバーから取得する時点の日付
		Calendar today  = Calendar.getInstance();
		// 実際にサーバーへ渡す日付の引数 12時間前の日付から次の日まで
		Calendar tomorrow   = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		AsyncGetSchedule task = new AsyncGetDaySchedule(this, cardId, kaigosya_id, AsyncGetDaySchedule.GO_HELPER);
		if(twelveHoursAgo.get(Calendar.DAY_OF_MONTH) != today.get(Calendar.DAY_OF_MONTH)) {
			task.execute(twelveHoursAgo.getTime(), tomorrow.getTime(), today.getTime());
		} else {
			task.execute(tomorrow.getTime(), today.getTime());
		}
	}
	
	/**
	 * Same date range again; with GO_HELPER_FROM_SERVICE_TOP a failed download still goes to the
	 * helper top instead of an error dialog.
	 */
	public void startRefreshDataFromServiceTop() {
		Calendar twelveHoursAgo = Calendar.getInstance();
		// addするのは12時間前までが許容範囲
		twelveHoursAgo.add(Calendar.HOUR_OF_DAY, -12);
		// サーバーから取得する時点の日付
		Calendar today  = Calendar.getInstance();
		// 実際にサーバーへ渡す日付の引数 12時間前の日付から次の日まで
		Calendar tomorrow   = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		AsyncGetSchedule task = new AsyncGetDaySchedule(this, cardId, kaigosya_id, AsyncGetDaySchedule.GO_HELPER_FROM_SERVICE_TOP);
		if(twelveHoursAgo.get(Calendar.DAY_OF_MONTH) != today.get(Calendar.DAY_OF_MONTH)) {
			task.execute(twelveHoursAgo.getTime(), tomorrow.getTime(), today.getTime());
		} else {
			task.execute(tomorrow.getTime(), today.getTime());
		}
	}
	
	/* 日時設定画面へ遷移  */
	public void SettingDateTime() {
		// The system date settings open as a new task; the dialog handler then ends this activity,
		// so the app starts again after the clock is fixed.
		Intent settingIntent = new Intent(Settings.ACTION_DATE_SETTINGS);
		settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(settingIntent);
	}

	//ログインの開始
	private void LoginStart() {
		Intent intent = new Intent();
		intent.setClass(StartActivity.this, LoginActivity.class);
		startActivityForResult(intent, INTENT_LoginActivity);
	}
	
	//ICタグ読み取りの開始
	public void ReaderStart() {

		if(AppCommon.getPrefData("BeaconMode", false)){
			//保存している担当者IDを取得
			kaigosya_id = AppCommon.getKaigosyaId();
			//担当者IDが未設定ならID選択ダイアログを表示する。
			if (kaigosya_id == 0) {
				showInputKaigosyaId();
			} else {
				startWork();
			}
		} else {
			Intent intent = new Intent();
			intent.putExtra("layout", R.layout.staff_tag_read);
			intent.putExtra("type", NFCActivity.MyTag.TYPE_TANTOUSYA);
			intent.setClass(StartActivity.this, AppCommon.getRFIDActivity(StartActivity.this));
			startActivityForResult(intent, INTENT_RFIDActivity);
		}
	}

	/* サービス終了時と、サービス再開時　タグリード処理、同じで良い */
	private void tagCheck4Start(int resultCode, int mode, Intent data) {
		if (resultCode == RESULT_OK) {
			String cardId = data.getStringExtra("CardID");
			if (cardId.equals(AppCommon.getKaigosyaCard())) {
				startTimer();
				switch (mode) {
				case INTENT_TagLockActivity:
					// 同じ利用者が読み取った場合
					ServiceStart();
					break;
				case INTENT_TagLockActivity4Task:
					TaskServiceStart();
					break;
				}
			} else {
				/* 別のタグが読まれた場合の処理 */
				Toast.makeText(this, "ICタグが違います。", Toast.LENGTH_SHORT).show();
				tagRead(mode);
			}
		} else {
			Intent intent = new Intent(getApplicationContext(), StartActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	//ヘルパーTOPへの遷移
	private void HelperStart() {
		if(UserDataBase.needTimeSetting || chkDiffTimeFromServerFlg) {
			showCheckTimeDialog();
		} else {
			int connInfoNum = AppCommon.getConnInfoCountRecordedToAll();
			for ( int i=0; i < connInfoNum; i++) {
				if ( AppCommon.getCurrentRecord(i).kaigosya_id != 0 ) {
					AppCommon.setPushDataFlag(String.valueOf(i), UserDataBase.PUSH_TANMATSU_SIGN_IN);
					UserDataBase.Send2PushData(i);
				}
			}
			Intent intent = new Intent();
			intent.putExtra("helper_card_id", cardId);
			intent.putExtra("detect_reload_for_task", mReloadSchedule4Task);
			intent.putExtra("detect_show_unread_notify_msg", AppCommon.isSmaCARE());
			intent.setClass(StartActivity.this, HelperTopActivity.class);
			startActivityForResult(intent, INTENT_HelperTopActivity);
		}
	}
	
	//ID読み取りへの遷移
	private void IDReadStart() {
		Intent intent = new Intent();
		intent.setClass(StartActivity.this, IDReadActivity.class);
		intent.putExtra("service_id", service_id);
		startActivityForResult(intent, INTENT_IDReadActivity);
	}
	
	//送信画面への遷移
	private void SendData() {
		Intent intent = new Intent();
		intent.setClass(StartActivity.this, SendDataActivity.class);
		startActivityForResult(intent, INTENT_SendDataActivity);		
	}
	
	// サービス不可である接続先情報をtoastで表示
	private void showDeleteConnectInfo(int size) {
		String connNames = "";
		for ( int i=0; i < size; i++ ) {
			if ( AppCommon.getConnStatus(i) == 6 ) {
				connNames += AppCommon.getConnName(i) + " ";
			}
		}
		if (connNames.equals("") == false) {
			//toastで表示
			Toast.makeText(this,connNames + getString(R.string.deleteConnIdByUnserviceableSite), Toast.LENGTH_LONG).show();
			//ログ出力
			MyLog.out ( this, connNames + getString(R.string.MyLogOutDeleteUnserviceableSite) );
		}
	}

	// Activityの起動
	private void launchActivity(int activityCode) {
		switch ( activityCode ) {
		case 1:
			ReaderStart();
			break;
		case 2:
			mAuthConnId = 0;
			// すべての接続情報をクリア
			AppCommon.connInfoInit();
			//toastで表示
			Toast.makeText(this,getString(R.string.deleteAllConnIdByUnserviceableSite), Toast.LENGTH_LONG).show();
			LoginStart();
			break;
		}
	}
	
	// タグ読み込み成功時の次処理
	private void ClientAuthAfterRead() {
		if (AppCommon.isSmaCARE()) {
			new ReceiveSettingFromServer(this, mAuthConnId).execute();
		} else {
			// 任意の接続先へ認証通信
			String auth_code = AppCommon.getClientAuthCode(mAuthConnId);
			// 認証端末の登録 (登録用api='approvals.php')
			SendAuthToServer task = new SendAuthToServer(StartActivity.this, auth_code, mAuthConnId);
			String approvals_url = AppCommon.getUrlRoot(mAuthConnId) + "approvals.php";
			String cardId = this.cardId;
			if (cardId == null)cardId = "";
			task.execute(	
					approvals_url,
					auth_code,
					cardId,
					AppCommon.getPrefClientId(mAuthConnId),
					String.valueOf(mAuthConnId));
		}
	}
	
	// 端末認証に連続チェック
	private void NextAuth() {
		// ビーコンモード利用なら、ビーコン利用させる。
		if(AppCommon.getPrefData("BeaconMode", false)){
			ReaderStart();
		} else {
			mAuthConnId++;
			if (mAuthConnId < AppCommon.getConnInfoCount(this)) {
				ClientAuthAfterRead();	
			} else {
				String productType = AppCommon.getPrefString("CarewingProductType","none");
				boolean tBool = AppCommon.checkAuthProductType(productType);
				if (tBool) {
					// 接続先の認証に失敗したDialogを出す。
					MyLog.out ( this, "接続先の認証に失敗しました。製品プロダクトタイプ：" + productType );
					// False gives the dialog a negative button that carries on to the reader
					// instead of going back to login.
					isAuthAlertDialog = false;
					showFailureAuthAlertDialog(productType);	
				} else {
					int size = AppCommon.getConnInfoCountRecordedToAll();
					// With more than one recorded connection, those marked status 6 are reported
					// and deleted, and AppCommon picks the next screen; a single connection goes
					// straight to the reader.
					if ( size > 1 ) {
						showDeleteConnectInfo(size);
						//接続先情報に不備がある場合は削除する
						AppCommon.deleteConnInfoForKaiyaku();
						int nextActivityCode = AppCommon.returnLaunchActivityCode();
						launchActivity(nextActivityCode);
					} else {
						//接続先情報が一件の場合は担当勤務表の取得へ
						ReaderStart();
					}
				}
			}
		}
	}
	
	// 業務テーブルのバックアップからの復旧
	private void restoreDataIfNeed() {
		int connid = -1;
		UserDataBase record;
		UserDataBase backup = null;
		String backupFileName;
		try {
			if (AppCommon.isService(this)) {
				connid = AppCommon.getServiceInfo(this);
			} else if (AppCommon.isTaskService(this)) {
				connid = AppCommon.getTaskServiceConnIdInfo(this);
			} else {
				connid = -1;
			}
			if (connid == -1) {
				return;
			}
		} catch (Exception e) {
			return;
		}
		if (AppCommon.isSmaCARE() || AppCommon.isOrix()) {
			return;
		}
		try {
			record = AppCommon.getCurrentRecord(connid);
			if (record == null || record.service_id == null) {
				backupFileName = AppCommon.getTempBackUpFileName(connid);
				backup = (UserDataBase) UserDataBase.LoadObject(this, backupFileName);
				if (backup != null) {
					backup.Commit(this);
					AppCommon.getConnInfo(this, connid).currentRecord = backup;
				} 
			} 
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// サービスの再開
	private void ServiceStart() {
		int connid = 0;
		UserDataBase record;
		//復帰のため、最終ログイン時のcardIdを使う。
		String cardId = null;
		String service_id = "";
		// service_id_continu
		String continu_start_sid = "";
		
		try {
			connid = AppCommon.getServiceInfo(this);
		} catch(Exception e){
			//サービスに居ないとき
			ReaderStart();
			return;
		}
		//エラーチェック
		if(connid == -1){
			//connidが取得できない場合は復旧しない。
			ReaderStart();
			return;
		}
		// サービスID取り出し
		mServiceTopActivityId = connid;
		
		// Any exception here leaves the local cardId null, so the check below ends the resume.
		try {
			record = AppCommon.getCurrentRecord(connid);
			if (record == null || record.service == null) {
				record = restoreCurrentRecord(connid);
			}
			String kaigosyaCard = (record.kaigosya_card!=null?record.kaigosya_card:AppCommon.getKaigosyaCard());
			service_id = record.service_id;
			if (AppCommon.isSmaCARE() || AppCommon.isOrix()) {
				// do nothing
			} else {
				// Start id of the continuous chain the current service belongs to.
				continu_start_sid = record.serviceDict.get(service_id).continu_start_sid;
			}
			cardId = kaigosyaCard;
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// cardIdがnullの場合は、復帰させないようにする
		if (cardId == null) {
			AppCommon.setServiceOut(this);
			ReaderStart();
			return;
		} else {
			this.cardId = cardId;
		}
		
		try {
			Intent intent;
			AppCommon.setServiceIn(this, connid);
			intent = new Intent();
			intent.putExtra("connectid", connid);

			if (AppCommon.isSmaCARE() || AppCommon.isOrix()) {
			} else {
				// SetContinuMode is true when the chain started at another service; for example, a
				// chain started at "A" resumed at "B" gives true and also hides the elapsed time.
				if (continu_start_sid.equals(service_id)) {
					intent.putExtra("SetContinuMode", false);
				} else {
					intent.putExtra("SetContinuMode", true);
					intent.putExtra("setShowKeikaTime", false);
				}
			}
			intent.putExtra("recovery_flg", mRecoverFlg);
			intent.putExtra("restart_service_flg", true);
			intent.setClass(StartActivity.this, ServiceTopActivity.class);
			startActivityForResult(intent, INTENT_ServiceActivity);
		} catch (Exception e) {
			AppCommon.setServiceOut(this);
			//サービスを再開できなかった場合は、ICタグの読み取りへ
			ReaderStart();
		}
	}
	
	// 業務サービス開始
	private void TaskServiceStart() {
		int connid = 0;
		String new_cardId = "";
		String service_id = "";
		try {
			
			connid = AppCommon.getTaskServiceConnIdInfo(this);
			service_id = AppCommon.getTaskServiceIdInfo(this);

			new_cardId = AppCommon.getCurrentRecord(connid).kaigosya_card;
		} catch (NullPointerException e){
			e.printStackTrace();
			failedRestartTask(-1);
			return;
		} catch (Exception e){
			e.printStackTrace();
			failedRestartTask(-1);
			return;
		}
		if (connid == -1 || service_id == null) {
			failedRestartTask(-1);
			return;
		} else {
			if (new_cardId == null) {
				new_cardId = AppCommon.getKaigosyaCard();
				if (new_cardId == null) {
					failedRestartTask(-1);
					return;
				}	
			}		
		}
		this.cardId = new_cardId;
		try{
			Intent intent;
			AppCommon.setTaskServiceIn(this, connid, service_id);
			intent = new Intent();
			intent.putExtra("connectid", connid);
			intent.putExtra("start_flg", false);
			intent.putExtra("restart_flg", true);
			intent.putExtra("serviceId", service_id);
			intent.setClass(StartActivity.this, TaskTopActivity.class);
			startActivityForResult(intent, INTENT_TaskServiceTopActivity);
		} catch (Exception e) {
			e.printStackTrace();
			failedRestartTask(-1);
		}		
	}
	
	/**
	 * Prefers the save.txt object and uses the stored record for the connection when that file is
	 * missing or has no service. mRecoverFlg is set on both paths, and a failed recovery is only
	 * logged, so the caller still gets the record.
	 */
	private UserDataBase restoreCurrentRecord(int connid) {
		// ObjectFile復旧を優先。無ければgetCurrentRecordを使う。
		UserDataBase record = (UserDataBase) UserDataBase
				.LoadObject(this, "save.txt");
		if (record == null || record.service == null) {
			record = AppCommon.getCurrentRecord(this, connid);
			if (record.service_id == null) {
				// 復旧に失敗
				MyLog.out(this, this.getString(R.string.MyLogOutRecoveryCurrentRecordFailed));
			}
			mRecoverFlg = true;
		} else {
			mRecoverFlg = true;
			MyLog.out(this, this.getString(R.string.MyLogOutRecoveryCurrentRecordSuccess));
		}
		return record;
	}

	/**
	 * Leaves the task state, signs every connection out of push when logged in, and ends the
	 * activity. The toast is skipped only for the restart-detect code, whose dialog has already
	 * told the user.
	 */
	private void failedRestartTask(int result_code) {
		// 失敗時は業務サービスを抜けて終了する
		MyLog.out(this, getString(R.string.MyLogOutTaskRestartFailed));
		if (AppCommon.isTaskService(this)) {
			AppCommon.setTaskServiceOut(this);
		}
		boolean isLogined = !AppCommon.getUrlRoot(0).equals("");
		if (isLogined) {
			forceSignOutForPushNotification();
		}
		// 結果コードが90の場合はtoastを表示しない。
		if (result_code != RESULT_TASK_ERR_RESTART_DETECT) {
			Toast.makeText(this, getString(R.string.TaskRestartFailedForStartActToastMsg), Toast.LENGTH_SHORT).show();
		}
		finish();
	}
	
//////////////////////////////////////////////////////
// Dialog処理

	//ダイアログ(送信 or 終了)
	private void showSendOrFinishDialog() {
		// Send-or-finish dialog; its positive button opens the send screen again.
		String msg;
		String positive;

		msg = "送信が完了していません";
		positive = "もう一度送信しますか？";
		sendMessage(DIALOG_SendOrFinish, MyDialog.newArgs(
				0, msg, positive, "送信" ,"送信せず終了", null));
	}
	
	//時間設定ダイアログ
	private void showCheckTimeDialog() {
		String msg = "端末の時間が正しくありません";
		String pos = "お使いの端末の時刻が正しくありません。時刻合わせを行なってからアプリを起動してください。";
		String pLbl = "時刻設定";
		String  nLbl = "終了";
		sendMessage(DIALOG_CheckTime, MyDialog.newArgs(0, msg, pos, pLbl, nLbl, null));
	}

	//Onlineチェックダイアログ
	private void showCheckOnLineDialog(String checkStr) {			
		// The string "cancelled" switches to the interrupted-connection dialog, which only has OK
		// and ends the activity. Any other text is shown as the connection name in the retry
		// dialog, and null or empty text gives a general server message.
		String tMsg = "";

		String tTitle = getString(R.string.connectCancelledDialogTitle);
		String tPosi = "接続";
		String tNega = "終了";
		if (   checkStr != null && checkStr.length() > 0) {
			tMsg = "接続先(" + checkStr + ")に接続出来ません。\n通信環境を確認し、もう一度実行してください";
		} else {
			tMsg = "サーバーに接続出来ません。\n通信環境を確認し、もう一度実行してください";
		}

		//status_cancelledの場合はダイアログの内容を変える
		String tInt = "";
		if ( checkStr != null && checkStr.equals("cancelled") ) {
			tInt = String.valueOf(DIALOG_CheckNetworkCancelled);
			tMsg = getString(R.string.connectCancelledMsgStart);
			tPosi = "OK";
			tNega = null;
		} else {
			tInt = String.valueOf(DIALOG_CheckOnline);
		}
		sendMessage(Integer.parseInt(tInt), MyDialog.newArgs(
				0, tTitle, tMsg, tPosi, tNega, null));
	}

	//予定取得エラーダイアログ
	private void showErrorGetDayScheduleDialog(String msg) {
		// Both schedule error dialogs share one id, and onDialogClicked answers any button there
		// with login or the tag reader.
		sendMessage(DIALOG_ErrorGetDaySchedule, MyDialog.newArgs(
				0, "通信", msg, "OK", null, null));
	}
	
	//通信中断ダイアログ
	private void showErrorCancelledGetDayScheduleDialog(String msg) {
		String title = getString(R.string.connectCancelledDialogTitle);
		sendMessage(DIALOG_ErrorGetDaySchedule, MyDialog.newArgs(	
				0, title, msg, "OK", null, null));
	}
	
	//認証端末の解約による認証エラーダイアログ
	private void showFailureAuthAlertDialog(String productType) {
		// Only product types other than "cloudcare" get a positive button, which opens the store
		// page. The negative label follows isAuthAlertDialog.
		String title = getString(R.string.failedAuthAlertDialogTitle);
		String posi = null,nega = null;
		String msg = "";
		if (productType.equals("cloudcare")) {
			msg += getString(R.string.failedAuthAlertDialogMsgForCloudCareExplain);
			msg += "\n\n";
			msg += getString(R.string.failedAuthAlertDialogMsgForCloudCareExplainHowTo);
		} else {
			posi = "Playストアを開く";		
			msg += getString(R.string.failedAuthAlertDialogMsgWarnExplain);
			msg += "\n\n";
			msg += getString(R.string.failedAuthAlertDialogMsgWarnExplainHowTo);
		}
		if (isAuthAlertDialog) {
			nega = "ログイン画面へ戻る";
		} else {
			nega = "後で確認する";
		}
		sendMessage(DIALOG_FailedAuthCareWingSite, MyDialog.newArgs(
				0, title,msg, posi, nega, null));
	}

	/**
	 * ダイアログのコールバック.
	 *
	 * ダイアログのボタンをタップしたら呼び出されます.
	 *
	 * @param which ダイアログ識別子
	 * @param button 押したボタン (POSITIVE or NEGATIVE or NEUTRAL)
	 * @param args ダイアログの引数
	 */
	@Override
	public void onDialogClicked(int which, int button, Bundle args) {
		// Routes each button by dialog id. A button without a case does nothing.
		switch (which) {
		case DIALOG_SendOrFinish:
			switch (button) {
			case DialogInterface.BUTTON_POSITIVE: {
				SendData();
			}
				break;
			case DialogInterface.BUTTON_NEGATIVE: {
				finish();
			}
				break;
			}
			break;
			
		case DIALOG_CheckTime:
			switch (button) {
			case DialogInterface.BUTTON_POSITIVE: {
				// Finishing after opening settings makes the user start the app again with the
				// corrected clock.
				SettingDateTime();
				finish();
			}
				break;
			case DialogInterface.BUTTON_NEGATIVE: {
				finish();
			}
				break;
			}
			break;

		case DIALOG_CheckOnline:
			switch (button) {
			case DialogInterface.BUTTON_POSITIVE: {
				// Retries authorization of the same connection index that failed.
				ClientAuthAfterRead();
			}
				break;
			case DialogInterface.BUTTON_NEGATIVE: {
				finish();
			}
				break;
			}
			break;

		case DIALOG_ErrorGetDaySchedule:
			// The button is ignored here: with no root URL the flow goes back to login, otherwise
			// to the tag reader.
			if (AppCommon.getUrlRoot(0).equals("")) {
				LoginStart();
			} else {
				ReaderStart();
			}
			break;
			
		case DIALOG_CheckNetworkCancelled:
			switch (button) {
			case DialogInterface.BUTTON_POSITIVE: {
				finish();
			}
				break;
			}
			break;
			
		case DIALOG_FailedAuthCareWingSite:
			switch (button) {
			case DialogInterface.BUTTON_POSITIVE: {
				String packageName = AppCommon.getPackageNameFromProductType(AppCommon.getPrefString("CarewingProductType", "none"));
				MyLog.out(this, "PlayストアのページID：" + packageName);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
				intent.setPackage("com.android.vending");
				startActivityForResult(intent, INTENT_OpenPlayStoreActivity);
			}
				break;
			case DialogInterface.BUTTON_NEGATIVE: {
				// True returns to login; false means NextAuth showed this dialog after all
				// connections, so the flow carries on to the reader.
				if (isAuthAlertDialog) {
					LoginStart();
				} else {
					ReaderStart();
				}
			}
				break;
			}
			break;
		}
	}
	
	/**
	 * ダイアログを作成します.
	 *
	 * 親クラスでは MyDialog を生成します.
	 * 個別の実装を派生先で行っている場合はここで生成します.
	 *
	 * @param id Dialog ID
	 * @param args 引数
	 * @return Dialog
	 */
	@Override
	protected DialogFragment createDialog(int id, Bundle args) {
		// Only the staff ID dialog is built here; every other id gets the superclass's dialog.
		if (id == DIALOG_InputKaigosyaId) {
			return InputKaigosyaIdDialog.newInstatnce(args);
		}
		return super.createDialog(id, args);
	}

	//担当者IDを選択するダイアログ
	private void showInputKaigosyaId() {
		// No arguments are passed, so the dialog starts with an empty field.
		sendMessage(DIALOG_InputKaigosyaId, null);
	}

	/**
	 * Schedule download for every connection. go picks what a successful download opens: the
	 * helper top for GO_HELPER and GO_HELPER_FROM_SERVICE_TOP, the ID-read screen for GO_IDREAD.
	 */
	private class AsyncGetDaySchedule extends AsyncGetSchedule {
		public static final int GO_HELPER = 0;
		public static final int GO_IDREAD = 1;
		public static final int GO_HELPER_FROM_SERVICE_TOP = 2;
		Context context;
		int go = 0;
		boolean notLogin = false;
		
		public AsyncGetDaySchedule(Context context, String card, int kaigosya_id, int go) {
			super(context, card, kaigosya_id);
			this.context = context;
			this.go = go;
		}
		
		@Override
		public void onSiteNotContainRyousya(List<Integer> deleteConnlist) {
			
		}

		/**
		 * Processes each connection in turn: send pending data, refresh the connection URLs, fetch
		 * the schedule for each date, then collect per-connection flags and status. An error on
		 * one connection only sets result and the loop moves on, so the last error wins; for
		 * example, an IOException on connection 0 and success on connection 1 still return the
		 * connection-error message. Cancellation stops the loop.
		 */
		@Override
		protected String doInBackground(Date... params) {
			// 最初にログファイルの削除をする
			MyLog.deleteOldFils(context);
			String result = "";
			boolean showCorrect = false;
			boolean checkOfflineStatus = false;
			boolean isRestrictedWiFi = false;
			boolean isShisetuMode = false;
			boolean isShowPushNotification = false;
			boolean isShowMoushiokuriButton = false;
			int unReadMsgNum = 0;

			for (int i = 0; i < ud.length; i++) {
				
				if (this.isCancelled()) {
					result = "通信エラーが発生したため続行できません";
					break;
				}
				try {
					Date now = new Date();
					// 送信待ちデータがあれば送信する
					AppCommon.getCurrentRecord(i).SendIfNeedDataCancellble(context);
					if ( this.isCancelled() ) {
						throw new Exception();
					}

					// A false answer means the login details could not be read, and the whole run
					// stops with notLogin set.
					if ( updateConnect(i , 29) == false ) {
						this.notLogin = true;
						return "サーバーへの接続情報が失われました";
					}
					
					ud[i] = new UserDataBase(i);
					if(AppCommon.isCareWing()) {
						//サーバーとの時刻差を確認する
						showCorrect |= StartActivity.this.receiveTimeDiffToServer(ud[i] , kid , ud[i].getConnId());
						chkDiffTimeFromServerFlg |= showCorrect;
					}
					if (this.isCancelled() ) {
						throw new Exception();
					}
					for(int dateInfo = 0 , infoLen  = params.length ; 
							dateInfo < infoLen; dateInfo++) {
						if (this.isCancelled() ) {
							break;
						}
						boolean isToday = AppCommon.isSameDay(now,params[dateInfo]);
						// Without a card the schedule is fetched by the staff ID kid.
						if (card == null) {
							ud[i].getSchedule(kid, params[dateInfo], isToday);
						} else {
							ud[i].getSchedule(card, params[dateInfo], isToday);
						}					
						// A protocol version above 1 sets connection status 4 and is reported
						// through MyException, which skips the rest of this connection.
						if(ud[i].protocolVersion != 0 && ud[i].protocolVersion > 1) {
							AppCommon.setConnStatus(i, 4);
							throw new MyException("アプリの更新が必要です");
						}
						if (this.isCancelled() ) {
							break;
						}
					}
					//オフライン発生状態を調べる
					if ( AppCommon.isSOMPO() && ud[i] !=null && ud[i].kaigosya != null ){
						checkOfflineStatus |= AppCommon.getPrefData("MultiCheckOfflineStatusSW_"+String.valueOf(i), false);	
						if (this.isCancelled() ) {
							throw new Exception();
						}						
					}
					if ( AppCommon.isSOMPO() && ud[i] !=null && ud[i].kaigosya != null ){
						isRestrictedWiFi |= AppCommon.getPrefData("MultiWifiRestrictionSW_"+String.valueOf(i), false);
						if (this.isCancelled() ) {
							throw new Exception();
						}						
					}
					if ( ud[i] !=null && ud[i].kaigosya != null ){
						isShisetuMode |= AppCommon.getPrefData("ShisetuSW_"+String.valueOf(i), false);
						if (this.isCancelled() ) {
							throw new Exception();
						}						
					}
					if ( ud[i] !=null && ud[i].kaigosya != null ){
						isShowPushNotification |= ud[i].isSupport_show_push_notification();
						if (this.isCancelled() ) {
							throw new Exception();
						}						
					}
					if ( ud[i] !=null && ud[i].kaigosya != null ){
						isShowMoushiokuriButton |= ud[i].isSupportHandover();
						if (this.isCancelled() ) {
							throw new Exception();
						}						
					}										
					
					// Unread notice counts are summed over connections; any total above zero is
					// saved as true after the loop.
					if (AppCommon.isSmaCARE() && ud[i] != null && ud[i].kaigosya != null &&
							ud[i].unreadNotifiesNumsMap.get(i) != null) {
						unReadMsgNum +=
								ud[i].unreadNotifiesNumsMap.get(i).unread_notifies;
						if (this.isCancelled() ) {
							throw new Exception();
						}
					}
					
					// Status 5 when the connection reports syncFlag, otherwise 3.
					if (ud[i].syncFlag) {
						AppCommon.setConnStatus(i, 5);
					} else {
						AppCommon.setConnStatus(i, 3);
					}
					// The first print text names the connection when it is not empty; otherwise
					// the login user ID is used.
					if (null != ud[i].printTexts && ud[i].printTexts.length > 0 && ud[i].printTexts[0].length() > 0) {
						//接続先名が登録されている場合は、その値を使う
						AppCommon.setConnName(ud[i].getConnId(), ud[i].printTexts[0]);
					} else {
						//ログインユーザーIDを接続先名として使う
						AppCommon.setConnName(ud[i].getConnId(), AppCommon.getLoginUserID(i));
					}
					
					//メッセージをクリアする。
					ud[i].lastMessage = "";
					if (this.isCancelled() ) {
						throw new Exception();
					}
					//特記画像削除するかの再チェック
					if (AppCommon.hasMultipleTokkiImageFeatures()) {
						ud[i].deleteTokkiImageIfComplete(context);
					}
				}catch (MyException e) {
					result = e.getMessage();
				} catch (IOException e) {
					e.printStackTrace();
					String errstr = e.getMessage();
					if(errstr!=null){
						MyLog.out ( context,errstr );
					}
					result = "サーバに接続できないため続行できません";
				} catch (Exception e) {
					e.printStackTrace();
					String errstr = e.getMessage();
					if(errstr!=null){
						MyLog.out ( context , errstr );
					}
					result = "通信エラーが発生したため続行できません";
				}
				if (this.isCancelled() ) {
					result = StartActivity.this.getString(R.string.connectCancelledMsgLoginKaigosya);
					break;
				}
			}
			// The combined flags are written once after all connections. Which ones depends on the
			// product checks, and the push status is always written.
			if ( AppCommon.isSmaCARE() ) {
				boolean containNotify = (unReadMsgNum > 0) ? true : false;
				AppCommon.setPrefData("UnreadNotifiesEngageStatus", containNotify);
			} else {
				if (AppCommon.isSOMPO()) {
					AppCommon.setPrefData("WifiRestriction", isRestrictedWiFi);
					AppCommon.setPrefData("checkOfflineStatus", checkOfflineStatus);
				}
				AppCommon.setPrefData("ShisetuMode", isShisetuMode);
				AppCommon.setPrefData("showMoushiokuriStatus", isShowMoushiokuriButton);
			}
			AppCommon.setPrefData("pushNotificationStatus", isShowPushNotification);

			return result;
		}

		@Override
		public void onBadCondition(String result) {
			boolean cancelledCon = super.getCancelledStatus();
			if( cancelledCon == true){
				result = StartActivity.this.getString(R.string.connectCancelledMsgLoginKaigosya);
			}
			if (this.go == GO_HELPER_FROM_SERVICE_TOP) {
				HelperStart();
			} else {
				if (cancelledCon) {
					showErrorCancelledGetDayScheduleDialog(result);
				} else {
					showErrorGetDayScheduleDialog(result);
				}
			}
		}

		@Override
		public void onSuccess(String delLog) {
			if (delLog.length() > 0) {
				Toast.makeText(context, delLog, Toast.LENGTH_LONG).show();
			}
			//ログイン成功したConnectInfoをセットする
			for ( int i=0; i < ud.length; i++ ) {
				if ( ud[i] != null ) {
					AppCommon.getConnInfo(context, i).currentRecord = ud[i];
					//データ保存
					AppCommon.getConnInfo(context, i).currentRecord.Commit(StartActivity.this);
				}
			}
			// 同期時間を保存
			AppCommon.setLastSyncTime();
			switch (go) {
			case GO_HELPER:
			case GO_HELPER_FROM_SERVICE_TOP:
				HelperStart();
				break;
			case GO_IDREAD:
				IDReadStart();
				break;
			}
		}
		
		/**
		 * CheckCountが0以下のとき、ログイン情報から接続先URLを取得し直す。
		 * @param i 接続先ID
		 * @param maxcount CheckCountの再設定値
		 * @return ログイン情報が読めなかった場合はfalse
		 */
		private boolean updateConnect(int i, int maxcount) {

			boolean hasInfo = true;
			int check = AppCommon.getPrefData("CheckCount", 0);

			if(check <= 0) {
				// アクセスポイントの用意
				StringBuilder conn_str_builder;
				String conn_str;

				try {
					conn_str_builder = new StringBuilder("https://auth.example/userninsyou/syslogin.php");
					conn_str_builder.append("?id=").append(Uri.encode(AppCommon.getLoginUserID(i)));
					conn_str_builder.append("&pw=").append(Uri.encode(AppCommon.getLoginPassword(i)));
					conn_str = conn_str_builder.toString();
				} catch(RuntimeException e) {
					AppCommon.clearAllConnect();
					return !hasInfo;
				}
				try {
					String result = UserDataBase.getServerData(conn_str);
					if(result != null && !result.equals("")) {
						String[] result_line = result.split("\n");
						// The reply must start with an "ok" line followed by a tab-separated line
						// whose first field is "1" and which has at least 4 fields. Field 1 is the
						// root, and fields 2 and 3 are appended to it for the data-get and
						// data-put URLs; for example, root R, get G and put P give R+G and R+P.
						// Field 6 is used for the partial-screen URL only when there are at least
						// 7 fields.
						if(result_line[0].equals("ok") && result_line.length >= 2) {
							//ログイン成功時
							String[] result_url = result_line[1].split("\t",-1);
							
							if (result_url[0].equals("1") && result_url.length >= 4) {
								// 接続先URL
								AppCommon.setUrlRoot(i, result_url[1]);
								// データ取得用URL
								AppCommon.setUrlDataGet(i, result_url[1] + result_url[2]);
								// データ更新用URL
								AppCommon.setUrlDataPut(i, result_url[1] + result_url[3]);
								// 一部画面取得用URL
								if (result_url.length >= 7) {
									AppCommon.setUrlInstGet(i, result_url[1] + result_url[6]);
								} else {
									AppCommon.setUrlInstGet(i, result_url[1]);
								}
								AppCommon.PrefCommit(context);
							}
						}
					}
					// 下限に達したらmaxcountから数え直す
					if (check <= -(AppCommon.getConnInfoCount(context) - 1)) {
						check = maxcount;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
			// CHECK_COUNTを更新
			AppCommon.setPrefData("CheckCount", check - 1);
			return hasInfo;
		}
	}
	
	/**
	 * Device authorization for one connection. The outcome arrives in okHandler, ngHandler or
	 * errorHandler.
	 */
	class SendAuthToServer extends SendAuthTask {
		String mAuthCode;
		int connid;
		
		public SendAuthToServer(FragmentActivity activity, String authCode, int connid) {
			super(activity);
			mAuthCode = authCode;
			this.connid = connid;
		}

		@Override
		protected String callInBackground(String... arg0){
			// オブジェクトが復旧されているか確認し、無ければリカバーする。
			if (AppCommon.getCurrentRecord(connid) == null) {
				AppCommon.restoreRecords(mActivity);
			}
			// 最初の接続先で、状態6でない場合
			boolean isFirstConnection = (connid == 0 && AppCommon.getConnStatus(0) != 6);
			// 設定値未取得で、状態6でない場合
			boolean settingsNotYetFetched = (!isGotRemoteSettingDataFlg&& AppCommon.getConnStatus(connid) != 6);
			if (isFirstConnection || settingsNotYetFetched) {
				// 設定値を取得する
					RemoteSttings.getSettings(connid); 
					isGotRemoteSettingDataFlg = true; 
			} 
			return "";
		}

		@Override
		public void okHandler() {
			/** 端末認証に成功した */
			MyLog.out ( StartActivity.this, StartActivity.this.getString(R.string.MyLogOutClientAuthSuccess) );
			NextAuth();
		}

		@Override
		public void ngHandler() {
			MyLog.out ( StartActivity.this, "端末認証に失敗しました:OK" );
			String productType = AppCommon.getPrefString("CarewingProductType","none");
			boolean tBool = AppCommon.checkAuthProductType(productType);
			if (tBool) {
				//認証に失敗したらエラーウインドウを表示する
				MyLog.out ( StartActivity.this, "接続先の認証に失敗しました。製品プロダクトタイプ：" + productType );
				AppCommon.initConnectInfo();
				isAuthAlertDialog = true;
				showFailureAuthAlertDialog(productType);
			} else {
				Intent intent = new Intent();
				intent.putExtra("cardId", cardId);
				intent.putExtra("connectid", connid);
				intent.setClass(StartActivity.this, ClientAuthActivity.class);
				StartActivity.this.startActivityForResult(intent, INTENT_ClientAuthActivity);
			}
		}

		@Override
		public void errorHandler() {
			String error = super.getLastError();
			boolean cancelledCon = super.getCancelledStatus();
			if ( cancelledCon == true ) {
				StartActivity.this.showCheckOnLineDialog("cancelled");
			} else {
				if ( error != null ) {
					MyLog.out(mActivity, error);
				}
				String connName = AppCommon.getConnName(connid);
				StartActivity.this.showCheckOnLineDialog(connName);
			}
		}
	}

	/**
	 * 担当者IDを入力するダイアログ.
	 *
	 * AlertDialog を改造して作成します.
	 */
	public static class InputKaigosyaIdDialog
			extends DialogFragment
			implements DialogInterface.OnClickListener {
		/**
		 * A null Bundle leaves the dialog without arguments.
		 */
		static InputKaigosyaIdDialog newInstatnce(Bundle args) {
			InputKaigosyaIdDialog dialog = new InputKaigosyaIdDialog();
			if (args != null) {
				dialog.setArguments(args);
			}
			return dialog;
		}

		EditText mEditText;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// At most two characters, all of them digits.
			mEditText = new EditText(getActivity());
			mEditText.setFilters(
					new InputFilter[] {
							new InputFilter.LengthFilter(2), //制限する文字数
							DigitsKeyListener.getInstance()	 //半角数値のみ入力許可
					}
			);
			mEditText.setKeyListener(DigitsKeyListener.getInstance());

			return new AlertDialog.Builder(getActivity())
					.setView(mEditText)
					.setTitle("担当者IDを入力してください")
					.setPositiveButton("OK", this)
					.setNegativeButton("キャンセル", this)
					.create()
					;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The entered number is saved and ReaderStart runs again. Empty or unreadable input
			// becomes 0, so ReaderStart shows this dialog once more. Cancel ends the activity.
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
				{
					int kaigosyaId = 0;
					try {
						kaigosyaId = Integer.parseInt(mEditText.getText().toString());
					} catch (Exception e) {
						kaigosyaId = 0;
					}
					AppCommon.setKaigosyaID(kaigosyaId);
					((StartActivity)getActivity()).setKaigosyaId(kaigosyaId);
					((StartActivity)getActivity()).ReaderStart();
				}
				break;

				case DialogInterface.BUTTON_NEGATIVE:
					getActivity().finish();
					break;
			}
		}

	}

	/**
	 * attachBaseContext.
	 * @param base Context
	 */
	@Override
	protected void attachBaseContext(Context base) {
		// MultiDex is installed right after the base context is attached, before other code of the
		// activity runs.
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
	
	/**
	 *  ファイル保存先の直下にある特記画像ファイルを全削除する。
	 */
	private void searchAndDeletedTokkiImage(){
		// Deletes every file in the app's files directory whose name starts with "tokki-". The
		// list holds only that root, and deleteFile takes names relative to it. An unreadable
		// directory makes list() return null, which ends in the NullPointerException catch.
		List<String> arImagePath = new ArrayList<>();
		try{
			arImagePath.add(getFilesDir().getPath()+"/"); //ルート
			for(int i=0; arImagePath.size()>i; i++){
				File imagePath = new File(arImagePath.get(i));
				String[] asImageName = imagePath.list();
				for(int j =0; asImageName.length > j; j++){
					File file = new File(imagePath.getPath()+"/"+asImageName[j]);
					if(file.getName().startsWith("tokki-") && file.exists()){
						deleteFile(asImageName[j]);
					}
				}
			}
		}catch (NullPointerException e){
			e.printStackTrace();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Clears the executed-service list and deletes the connection's temporary backup file.
	 */
	public void clearTempServiceData(int connid) {
		AppCommon.clearTempExecutedService();
		String filename = AppCommon.getTempBackUpFileName(connid);
		UserDataBase.deleteObjectFile(this, filename);
	}
	
	//SmaCAREの場合に、サーバーの設定値を同期する
	class ReceiveSettingFromServer extends AsyncTask<String, Void, Boolean> {
		private String showDialogMsg = "通信中…";
		protected FragmentActivity mActivity;
		int connid; 
		
		public ReceiveSettingFromServer(FragmentActivity activity,int connid) {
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
				//ContinuServiceRecMode
				boolean mode = RemoteSttings.getSettingsForContinueServiceRecMode(this.connid);
				AppCommon.setPrefData("continuServiceRecSW_"+String.valueOf(this.connid) , mode);
				
				//契約商品情報の取得
				RemoteSttings.setSettingsForCareWingProductType(this.connid);

			} catch (NullPointerException e) {
				e.printStackTrace();
				return false;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
				return false;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				return false;
			} catch (Exception e){
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			super.onPostExecute(isSuccess);
			MyProgressDialogFragment.dismiss(mActivity);
			
			String productType = AppCommon.getPrefString("CarewingProductType","none");
			boolean tBool = AppCommon.checkAuthProductType(productType);
			if (tBool) {
				//接続先の認証に失敗したDialogを出す。
				MyLog.out ( StartActivity.this, "接続先の認証に失敗しました。製品プロダクトタイプ：" + productType );
				//すでに保持している接続先情報をクリアする。
				AppCommon.initConnectInfo();
				isAuthAlertDialog = true;
				showFailureAuthAlertDialog(productType);
			} else {
				ReaderStart();
			}
		}
	}
}
