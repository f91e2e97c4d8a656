/*
 * Base activity for the app's screens that provides shared behaviour: a tag-lock timer that, after
 * a configured number of idle minutes, opens the tag-reading screen and checks the card it
 * returns; a connectivity receiver that shows an exit dialog when offline and a restriction dialog
 * on Wi-Fi; staff and user header fields; and dialogs routed through a pausable handler. onCreate
 * and onResume arm the timer and register the receiver, onPause stops and unregisters them, and
 * each touch pushes the lock deadline back. Subclasses hook in through onDialogClicked,
 * createDialog and getCurrentRecord, and child screens pass a forceExit extra that unwinds the
 * chain through onActivityResult.
 */
package jp.co.syrator.carewing2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public  abstract class CommonFragmentActivity extends AppCompatActivity {

	/**
	 * Static, so every screen shares one formatter; setTitleDate uses it to render the current
	 * date as month, day and weekday in Japanese form.
	 */
	public static SimpleDateFormat dateformatter = new SimpleDateFormat("M月d日 (E)", java.util.Locale.JAPAN);
	/**
	 * 24-hour clock with the US locale so the digits are always ASCII, e.g. 09:05.
	 */
	public static SimpleDateFormat timeformatter = new SimpleDateFormat("HH:mm", Locale.US);
	/**
	 * Carries both progress-dialog and ordinary dialog requests; onPause pauses it and onResume
	 * rebinds it to this activity, because storeMessage answers true for every message.
	 */
	public ConcreteTestHandler handler = new ConcreteTestHandler();
	/**
	 * Filled from kaigosya.name by both setupHelperInfo variants.
	 */
	private String kname = "";
	/**
	 * Non-null only while processMessage holds a shown progress dialog; showProgressDialog queues
	 * nothing while it is set.
	 */
	private MyProgressDialogFragment mProgressDialog = null;
	/**
	 * Set when a dismiss arrives before the queued show has run, so processMessage can drop that
	 * show.
	 */
	private boolean mDismissDialog = false;

	//OFFLINE機能
	private boolean offline_check_flg = false;
	private boolean offline_dialog_flg = false;

	/**
	 * At most one restriction dialog at a time; null means none is held, and each show path checks
	 * it before creating another.
	 */
	private AlertDialog wifiRestrictionDialog = null;
	/**
	 * Each activity gets its own manager, but the manager's receiver list is static and so shared
	 * by every activity.
	 */
	ReceiverManager receiverManager = new ReceiverManager(this);

	/**
	 * Holds the result of the most recent isReceiverRegistered check made in onCreate, onPause or
	 * onResume.
	 */
	private boolean isRegisteredReceiver4NetworkStatus = false;
	/**
	 * The receiver only builds a new exit dialog while this is null, so one disconnect burst shows
	 * a single dialog.
	 */
	private AlertDialog offlineAlertDialog = null;

	/**
	 * mTimerHandler must exist before startTimer runs at the end of this method; resetting the
	 * static pauseTime makes the idle clock count from creation for every screen.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		mTimerHandler = new Handler();
		pauseTime = SystemClock.elapsedRealtime();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); // スクリーンショット等で画面情報の漏えいが無いようにする
		super.onCreate(savedInstanceState);
		AppCommon.init(this);

		// The receiver is used only for one app variant: the first two AppCommon checks false and
		// the third true; onPause and onResume apply the same test.
		if (!AppCommon.isSmaCARE() && !AppCommon.isOrix() && AppCommon.isSOMPO()) {
			// The assignment inside the test records the lookup; registering only when absent from
			// the shared list keeps one registration per receiver object.
			if (!(isRegisteredReceiver4NetworkStatus = receiverManager.isReceiverRegistered(networkStatusReceiver))) {
				IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				receiverManager.registerReceiver(networkStatusReceiver, filter);
			}
		}

		// Arms the tag-lock timer; with a lock time of 0 nothing is posted.
		startTimer();
	}

	/**
	 * Result codes given to setResult for parent screens; 0 has the same value as
	 * Activity.RESULT_CANCELED, so the two cannot be told apart by code alone.
	 */
	public static final int RESULT_ANPI_BACK=0;					// 家族にケア計画を直接コールした時
	public static final int RESULT_CONTINUE=2;
	public static final int RESULT_SERVICE_SEND_FAILED=-2;
	public static final int RESULT_CONNECT_CANCELLED=3;
	public static final int RESULT_SERVICETOP_INSTRUCTION = 4;
	public static final int RESULT_TASK_START = 5;            // タスクとして開始
	public static final int RESULT_TASK_CANCELLED = 6;        // タスクとして中断
	public static final int RESULT_TASK_BACKBUTTON_FINISH = 7;   // タスクを戻すで終了
	public static final int RESULT_TASK_END_OF_CONNECTION = 8;// タスクを保存して終了
	public static final int RESULT_TASK_END_OF_CONNECTION_4_EDIT = 11;// 実績編集で、タスクを保存して終了
	public static final int RESULT_OFFLINE = 9;
	public static final int RESULT_CONTINUE_SERVICE_MODE = 10;
	public static final int RESULT_EDIT_ROOMRECORD_LIMIT_MODE = 12;//記録編集を期限付きで開始した場合のコード
	public static final int RESULT_SUCCESS_CANCELLED_PLANNED_SERVICE = 13;
	public static final int RESULT_SUCCESS_CANCELLED_UNPLANNED_SERVICE = 14;
	public static final int RESULT_SUCCESS_CANCELLED_SERVICE_FOR_SC = 20;
	public static final int RESULT_ANPI_CANCELLED_SEND_RECORD = 15; //家族への送信がキャンセルになったシグナル（家族のみ）
	public static final int RESULT_ANPI_CONTINUE_RECORD = 16; //家族への送信が続行になったシグナル（家族のみ）
	public static final int RESULT_ANPI_END_RECORD = 17; // 家族への送信を終了/取り消しした時のシグナル
	public static final int RESULT_ERR_DIFF_TO_SERVER_TIME = 18;
	public static final int RESULT_TASK_ERR_RESTART_DETECT = 90;

	/**
	 * Intent extra keys; EXTRA_CONN_ID is also read back from this activity's own launch intent in
	 * onActivityResult.
	 */
	public static final String EXTRA_SERVICE_ID     = "service_id";
	public static final String EXTRA_EDIT_ID        = "editId";
	public static final String EXTRA_CONN_ID        = "connectid";
	public static final String EXTRA_CONTINUE_SERVICE_MODE_FLG= "continue_service_mode";
	public static final String EXTRA_CONTINUE_SERVICE_CARD_ID= "csm_riyousya_card_id";

	/**
	 * Cleared by tagCheck after a wrong card, which has already relaunched the tag reader itself,
	 * so onResume does not launch a second one; set again after the right card.
	 */
	private boolean resumeTagLockFlg = true;

	/** 拡張モード ケア計画 */
	public final static int WEBVIEW_MODE_PLAN = 0;
	/** 拡張モード 計画履歴 */
	public final static int WEBVIEW_MODE_PLAN_HISTORY = 1;
	/** 拡張モード ユーザからの情報 */
	public final static int WEBVIEW_MODE_USER_INFOMATION = 2;
	/** 拡張モード 実績 */
	public final static int WEBVIEW_MODE_SERVICE_HISTORY = 3;

	/**
	 * Request code whose result onActivityResult hands to tagCheck.
	 */
	public static final int INTENT_COM_TAG_READ = 100;
	/**
	 * Result of the document picker that receives the printer format file.
	 */
	private static final int INTENT_COM_USE_SATO_PRINTER = 300;
	/**
	 * Request code used when starting the printer activity after the format file was saved.
	 */
	private static final int INTENT_PrintActivity = 200;
	
	/**
	 * Used both as the suggested document name and as the file looked for in the public Downloads
	 * folder.
	 */
	private final static String FILENAME = "format.spfmtz";

	// タグの自動ロック機能のための変数
	private static long pauseTime;
	/**
	 * Posts mStatusChecker; noTimeOut sets it to null, which disables every timer path in this
	 * instance.
	 */
	private Handler mTimerHandler;

	//Android SDK Version 23以上でのパーミッションリクエストコード定義
	public static final  int BIG_CAMERA_REQUEST_CODE = 3;
	/**
	 * Each Bluetooth code is handled in onRequestPermissionsResult by casting this activity to one
	 * specific print activity, so a code must only be requested from that activity class.
	 */
	public static final  int BLUETOOTH_REQUEST_CODE_FOR_MV145BT = 4;
	public static final  int BLUETOOTH_REQUEST_CODE_FOR_CMP30 = 5;
	public static final int BLUETOOTH_REQUEST_CODE_FOR_TMP602 = 6;
	public static final int BLUETOOTH_REQUEST_CODE_FOR_BLM80 = 7;
	public static final int POST_NOTIFICATIONS_CODE = 8;
	//Android SDK Version 32以下でのカメラアクセスのための権限リクエスト要素
	public static final String[] PERMISSION_BIG_CAMERA_MAX_SDK_VERSION_32 = {
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CAMERA
	};
	//Android SDK Version 33（TIRAMISU）以上でのカメラアクセスのための権限リクエスト要素
	public static final String[] PERMISSION_BIG_CAMERA_MIN_SDK_VERSION_33 = {
			Manifest.permission.READ_MEDIA_IMAGES,
			Manifest.permission.CAMERA
	};
	// Android SDK Version34（UPSIDE_DOWN_CAKE）以上でのカメラアクセスのための権限リクエスト要素
	public static final String[] PERMISSION_BIG_CAMERA_MIN_SDK_VERSION_34 = {
			Manifest.permission.CAMERA
	};

	//Android SDK Version 31（S）以上でのBluetoothアクセスのための権限リクエスト要素
	public  static final  String[] PERMISSION_BLUETOOTH = {
			Manifest.permission.BLUETOOTH_CONNECT,
	};
	/**
	 * Only requested on platform versions that define POST_NOTIFICATIONS.
	 */
	public static final String[] PERMISSION_POST_NOTIFICATIONS = {
			Manifest.permission.POST_NOTIFICATIONS
	};

	/**
	 * Bundle keys read by MyDialog; when ARGS_LOG_MSG is present it replaces the message text in
	 * the button-press log.
	 */
	public static final String ARGS_LOG_MSG = "logmessage";
	public static final String ARGS_TITLE = "ttl";
	public static final String ARGS_MESSAGE = "msg";
	public static final String ARGS_BUTTON_POS = "pbn";
	public static final String ARGS_BUTTON_NEG  = "nbn";
	public static final String ARGS_BUTTON_NET = "mbn";
	public static final String ARGS_ID = "id";
	public static final String ARGS_ICON_ID = "iconId";

	/**
	 * Removes any pending lock callback so the runnable cannot fire for a destroyed activity.
	 */
	protected void onDestroy() {
		super.onDestroy();
		stopTimer();
	}

	//オフライン検知時に終了ダイアログを表示
	private void showExitDialog(){
		// A new builder each call; the dialog cannot be cancelled by touch or back, so the only
		// way out is the exit button.
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle("現在オフライン状態です");
		alertDialog.setMessage("通信環境の良いところで\nアプリを再起動してください");
		Log.d("オフライン検知","ダイアログ");
		// 終了ボタンを表示
		alertDialog.setPositiveButton("終了", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The exit button marks the app offline and returns RESULT_OFFLINE with
				// forceExit=1; each parent's onActivityResult sees forceExit and finishes too, so
				// the whole stack unwinds.
				Log.d("オフライン検知","ボタンの押下");
				if (offlineAlertDialog != null && offlineAlertDialog.isShowing()) {
					offlineAlertDialog.dismiss();
					offlineAlertDialog = null;
				}
				AppCommon.setOfflineStatusIn(getApplicationContext());
				Intent intent = new Intent();
				intent.putExtra("forceExit", 1);
				setResult(RESULT_OFFLINE, intent);
				finish();
			}
		});
		// 他の領域のタッチを無効化
		alertDialog.setCancelable(false);
		//スタート画面の場合、ダイアログを表示しない
		if(!(this instanceof StartActivity)){
			Log.d("オフライン検知",this.getClass().getName());
			// On StartActivity nothing is shown and offlineAlertDialog stays null, so each later
			// disconnect broadcast there runs this method again.
			offlineAlertDialog = alertDialog.create();
			offlineAlertDialog.show();
		}
	}

	/**
	 * Keeps registered receivers in a static list shared by all instances; the lookup is by
	 * receiver object, so registration by one activity is not mistaken for another's, since each
	 * activity owns its own receiver.
	 */
	public static class ReceiverManager {
		private Context context;

		private static ReceiverManager ref;
		private static List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();

		/**
		 * Singleton bound to the first context passed; later calls ignore their argument and
		 * return the same manager.
		 */
		public static synchronized ReceiverManager init(Context context) {
			if (ref == null) {
				ref = new ReceiverManager(context);
			}
			return ref;
		}

		public ReceiverManager(Context context) {
			this.context = context;
		}

		/**
		 * 指定したfilterをもつレシーバーを登録する
		 *
		 * @param receiver
		 * @param filter
		 */
		public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
			// From API 34 a runtime receiver needs an export flag; RECEIVER_NOT_EXPORTED still
			// receives system broadcasts such as the connectivity action but not those from other
			// apps. The return is the current sticky intent, or null.
			receivers.add(receiver);
			Intent receiverIntent = null;
			if (Build.VERSION.SDK_INT >= 34) {
				receiverIntent = context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				receiverIntent = context.registerReceiver(receiver, filter);
			}
			Log.i(this.getClass().getSimpleName(), "registered receiver: " + receiver + "  with filter: " + filter);
			Log.i(this.getClass().getSimpleName(), "receiver Intent: " + receiverIntent);
			return receiverIntent;
		}

		/**
		 * 指定したレシーバーが登録されているか確認する
		 *
		 * @param receiver
		 */
		public boolean isReceiverRegistered(BroadcastReceiver receiver) {
			// Uses equals, which for these anonymous receivers means the same object.
			boolean isRegistered = receivers.contains(receiver);
			Log.i(this.getClass().getSimpleName(), "is receiver " + receiver + " registered? " + isRegistered);
			return isRegistered;
		}

		/**
		 * 指定したレシーバーを解除する
		 *
		 * @param receiver
		 */
		public void unregisterReceiver(BroadcastReceiver receiver) {
			// A receiver absent from the list is a no-op; otherwise it leaves the list before the
			// platform call, and any IllegalArgumentException from that call reaches the caller,
			// which onPause catches.
			if (isReceiverRegistered(receiver)) {
				receivers.remove(receiver);
				context.unregisterReceiver(receiver);
				Log.i(this.getClass().getSimpleName(), "unregistered receiver: " + receiver);
			}
		}
	}
	/**
	 * On each connectivity change: connected clears offline state and, when the restriction
	 * preference is on, runs the Wi-Fi check; disconnected drops the Wi-Fi dialog and, if enabled,
	 * disables NFC and shows the exit dialog.
	 */
	private BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, Intent intent) {
			//wifi接続状態の確認
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Null when there is no default network, which this receiver treats as offline.
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();

			// Both preferences default to false, so with neither set the receiver only clears the
			// offline status and closes dialogs.
			boolean checkOfflineStatus = AppCommon.getPrefData("checkOfflineStatus", false);
			boolean wifiRestriction = AppCommon.getPrefData("WifiRestriction", false);

			if(networkInfo != null && networkInfo.isConnected()) {
				if (AppCommon.isOffline(getApplicationContext())) {
					AppCommon.setOfflineStatusOut(getApplicationContext());
				}
				// NFC is re-enabled only when an exit dialog was actually showing, matching the
				// disable done just before showExitDialog.
				if (offlineAlertDialog != null && offlineAlertDialog.isShowing()){
					offlineAlertDialog.dismiss();
					offlineAlertDialog = null;
					//NFCActivityを継承した画面に遷移していたらNFC有効化
					if(context instanceof NFCActivity){
						((NFCActivity)context).enabledNFCAdapter();
					}
					if (context instanceof SelectFirstLetterActivity){
						((SelectFirstLetterActivity)context).enabledNFCAdapter4Kannai();
					}
				}
				//ClientAuthActivity・StartActivity呼び出し時のみフラグをeffectiveFlagに反映する

				boolean effectiveFlag = ((AppCommon.getShowWiFiRestrictionActivity() == 0) && (context instanceof ClientAuthActivity)) ? true : false;
				// effectiveFlag is true only when the Wi-Fi restriction screen flag is 0 and the
				// context is ClientAuthActivity or StartActivity; then the Wi-Fi check is skipped.
				// Example: restriction on, flag 0, StartActivity skips; flag 1 on the same screen
				// runs the check.
				effectiveFlag = effectiveFlag || (((AppCommon.getShowWiFiRestrictionActivity() == 0) && (context instanceof StartActivity)) ? true : false);

				if (wifiRestriction && !effectiveFlag) {
					checkWifiStatusReceiver(networkInfo,context, cm);
				}
			} else {
				// With no network there is no Wi-Fi to restrict, so the restriction dialog is
				// closed.
				if (wifiRestrictionDialog != null && wifiRestrictionDialog.isShowing()) {
					wifiRestrictionDialog.dismiss();
					wifiRestrictionDialog = null;
				}
				//スタートアクティビティ以外の遷移先からオフライン時に端末認証をさせないようにする
				if (checkOfflineStatus	&& offlineAlertDialog ==null){
					// Needs checkOfflineStatus on and no exit dialog already held; NFC is turned
					// off first so no tag can be read while offline.
					if (context instanceof NFCActivity){
						((NFCActivity) context).disableNFCAdapter();
					}
					if (context instanceof SelectFirstLetterActivity){
						((SelectFirstLetterActivity)context).disabledNFCAdapter4Kannai();
					}
					showExitDialog();
				}
			}
		}
	};

	/**
	 * The restriction mode is read once and passed on, so both platform paths act on the same
	 * value.
	 */
	private void checkWifiStatusReceiver(NetworkInfo networkInfo,Context context, ConnectivityManager cm) {

		final int showRestriction = AppCommon.getShowWiFiRestrictionActivity();

		// getActiveNetwork and NetworkCapabilities need API 23; older devices use the NetworkInfo
		// type instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			checkWifiStatusReceiverUpperThanVersionCode23(context, cm, showRestriction);
		} else {
			checkWifiStatusReceiverLessThanVersionCode23(networkInfo, context, showRestriction);
		}
	}

	/**
	 * VersionCode23未満のWIFI接続確認の内部処理
	 *
	 * @param networkInfo
	 * @param context
	 * @param showRestriction
	 */
	private void checkWifiStatusReceiverLessThanVersionCode23(NetworkInfo networkInfo, Context context, int showRestriction) {
		try {
			// Maps the network type to the detected flag: TYPE_WIFI gives 1, anything else 0. A
			// null networkInfo ends in the NullPointerException handler.
			if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
				routineForDetectedWifiStatus(context, showRestriction, 0);
			} else {
				routineForDetectedWifiStatus(context, showRestriction, 1);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.i("OccuredException", "Occured Null Pointer Exception on CommonFragmentActivity[checkWifiStatusReceiverLessThanVersionCode23]...");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * VersionCode23以上のWIFI接続確認の内部処理
	 *
	 * @param context
	 * @param cm
	 * @param showRestriction
	 */
	private void checkWifiStatusReceiverUpperThanVersionCode23(Context context, ConnectivityManager cm, int showRestriction) {
		try {
			// A null active network does nothing; getNetworkCapabilities can return null, which
			// ends in the NullPointerException handler below.
			Network activeNetwork = cm.getActiveNetwork();
			if (activeNetwork != null) {
				NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(activeNetwork);

				if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
					routineForDetectedWifiStatus(context, showRestriction, 1);
				} else {
					routineForDetectedWifiStatus(context, showRestriction, 0);
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.i("OccuredException", "Occured Null Pointer Exception on CommonFragmentActivity[checkWifiStatusReceiverUpperThanVersionCode23]...");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * For each connection index 0 to connCount-1 whose current record has a kaigosya, updates the
	 * stored push flag and calls Send2PushData only when the flag changes, then toggles NFC and
	 * the dialog. Example: index 2 at flag 0 on Wi-Fi is set to 1 and sent; the next Wi-Fi
	 * broadcast sees 1 and sends nothing.
	 */
	private void routineForDetectedWifiStatus(Context context, int showRestriction, int detected) {
		final int USE_WIFI = 1;
		UserDataBase cur;
		String conn_id;
		int flag;

		int connCount = AppCommon.getConnInfoCountRecordedToAll();
		if (detected == USE_WIFI) {
			for (int i = 0; i < connCount; i++) {
				cur = null;
				conn_id = String.valueOf(i);
				cur = AppCommon.getCurrentRecord(i);

				if (cur != null) {
					if (cur.kaigosya != null) {
						flag = AppCommon.getPushDataFlag(conn_id).intValue();
						// Comparing before writing keeps repeated broadcasts on the same network
						// from sending the same push again.
						if (flag != USE_WIFI) {
							AppCommon.setPushDataFlag(conn_id, USE_WIFI);
							UserDataBase.Send2PushData(i);
						}
					}
				}
			}
			// NFC reading is disabled while the device is on Wi-Fi.
			if (context instanceof NFCActivity) {
				((NFCActivity) context).disableNFCAdapter();
			}

			if (context instanceof SelectFirstLetterActivity) {
				((SelectFirstLetterActivity) context).disabledNFCAdapter4Kannai();
			}

			// Mode 0 shows the start-screen message with an OK button, any other mode the
			// work-screen message with a continue button; an existing dialog blocks a second one.
			if (wifiRestrictionDialog == null) {
				if (showRestriction == 0) {
					//スタート画面のダイアログ
					showWifiRestrictionDialog(getString(R.string.warn_connected_wifi_dialog_title),
							getString(R.string.warn_connected_wifi_dialog_msg_start),
							true
					);
				} else {
					//作業画面のダイアログ
					showWifiRestrictionDialog(getString(R.string.warn_connected_wifi_dialog_title),
							getString(R.string.warn_connected_wifi_dialog_msg_work),
							false
					);
				}
			}
		} else {
			// Off Wi-Fi, any connection whose flag is non-zero is set to PUSH_TANMATSU_SIGN_IN and
			// sent.
			for (int i = 0; i < connCount; i++) {
				cur = null;
				conn_id = String.valueOf(i);
				cur = AppCommon.getCurrentRecord(i);

				if (cur != null) {
					if (cur.kaigosya != null) {
						flag = AppCommon.getPushDataFlag(conn_id).intValue();
						if (flag != 0) {
							AppCommon.setPushDataFlag(conn_id, UserDataBase.PUSH_TANMATSU_SIGN_IN);
							UserDataBase.Send2PushData(i);
						}
					}
				}
			}

			// NFC reading is restored once Wi-Fi is gone.
			if (context instanceof NFCActivity) {
				((NFCActivity) context).enabledNFCAdapter();
			}

			if (context instanceof SelectFirstLetterActivity) {
				((SelectFirstLetterActivity) context).enabledNFCAdapter4Kannai();
			}

			// The dialog closes by itself only in mode 0 or on an NFCActivity; otherwise it stays
			// until its button confirms Wi-Fi is gone.
			if (showRestriction == 0) {
				if (wifiRestrictionDialog != null && wifiRestrictionDialog.isShowing()) {
					wifiRestrictionDialog.dismiss();
					wifiRestrictionDialog = null;
				}
			} else if (context instanceof NFCActivity) {
				if (wifiRestrictionDialog != null && wifiRestrictionDialog.isShowing()) {
					wifiRestrictionDialog.dismiss();
					wifiRestrictionDialog = null;
				}
			}
		}
	}

	/**
	 * The button is given a null listener in the builder and replaced after show, because
	 * getButton returns a button only once shown and a view listener set this way does not close
	 * the dialog; it stays open until the check passes. forceExit only picks the label.
	 */
	private void showWifiRestrictionDialog(String title, String message, boolean forceExit){
		// The application context is kept for the system-service lookup inside the click listener.
		Context context = getApplicationContext();
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setCancelable(false);

		alertDialog.setPositiveButton((forceExit)?"OK":"継続",null);
		try {
			wifiRestrictionDialog = alertDialog.create();

			wifiRestrictionDialog.show();

			wifiRestrictionDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo networkInfo = cm.getActiveNetworkInfo();

					NetworkCapabilities networkCapabilities;
					Network activeNetwork;

					// With no connected network the click does nothing and the dialog stays.
					if(networkInfo != null && networkInfo.isConnected()) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							activeNetwork = cm.getActiveNetwork();
							if (activeNetwork != null){
								networkCapabilities = cm.getNetworkCapabilities(activeNetwork);
								// Still on Wi-Fi: a toast and the dialog stays; any other
								// transport closes it.
								if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ) {
									Toast.makeText(wifiRestrictionDialog.getContext(), getString(R.string.warn_wifi_network_connected), Toast.LENGTH_SHORT).show();
								} else {
									if (wifiRestrictionDialog != null && wifiRestrictionDialog.isShowing()){
										wifiRestrictionDialog.dismiss();
										wifiRestrictionDialog = null;
									}
								}
							}
						} else {
							if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
								Toast.makeText(wifiRestrictionDialog.getContext(), getString(R.string.warn_wifi_network_connected), Toast.LENGTH_SHORT).show();
							} else {
								if (wifiRestrictionDialog != null && wifiRestrictionDialog.isShowing()){
									wifiRestrictionDialog.dismiss();
									wifiRestrictionDialog = null;
								}
							}
						}
					}
				}
			});
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.d(CommonFragmentActivity.class.getSimpleName(), "[Occured Exception] NullPointerException....");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when there is no active network info; a present but disconnected network counts as
	 * online here.
	 */
	@SuppressLint("MissingPermission")
	protected boolean checkNetworkStatusIsOffline(){
		//wifi接続状態の確認
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return (networkInfo == null ? true : false);
	}

	/**
	 * 介護者情報をViewに設定する.
	 *
	 * @param ud 利用者情報
	 */
	protected void setupHelperInfo(UserDataBase ud) {
		// Null ud or kaigosya leaves the views untouched; %04d pads the id, e.g. 7 becomes 0007
		// while 12345 stays 12345.
		if (ud != null && ud.kaigosya != null) {
			kname = ud.kaigosya.name;
			((TextView)findViewById(R.id.helperID)).setText(String.format("%04d", ud.kaigosya_id));
			((TextView)findViewById(R.id.helperName)).setText(ud.kaigosya.name);
			((TextView)findViewById(R.id.helperNameKana)).setText(ud.kaigosya.kana);
		}
	}

	/**
	 * 介護者情報をサービス画面用のViewに設定する.
	 * カナ表示欄に介護者名を表示する.
	 *
	 * @param ud 利用者情報
	 */
	protected void setupHelperInfoService(UserDataBase ud) {
		// Same as setupHelperInfo, but the name goes into the kana field and the name field is not
		// touched.
		if (ud != null && ud.kaigosya != null) {
			kname = ud.kaigosya.name;
			((TextView)findViewById(R.id.helperID)).setText(String.format("%04d", ud.kaigosya_id));
			((TextView)findViewById(R.id.helperNameKana)).setText(ud.kaigosya.name);
		}
	}

	/**
	 * 利用者情報から利用者情報を生成しViewに設定する.
	 *
	 * 利用者情報は以下の形式
	 * <利用者ID> <利用者名(長い場合は省略)> <様>
	 *
	 * @param ud 利用者情報
	 */
	protected void setupUserInfo(final UserDataBase ud) {
		// All five fields are cleared before returning so values from an earlier user do not
		// remain.
		if (ud == null || ud.riyousya == null)
		{
			((TextView)findViewById(R.id.userID)).setText("");
			((TextView)findViewById(R.id.userName)).setText("");
			((TextView)findViewById(R.id.userNameKana)).setText("");
			((TextView)findViewById(R.id.userAge)).setText("");
			((TextView)findViewById(R.id.userSex)).setText("");
			return;
		}

		// Names over 7 characters keep the first 7 plus an ellipsis, e.g. a 9-character name shows
		// as 8 characters; kana is cut the same way at 13.
		final String username = (ud.riyousya.name.length() > 7)
						? ud.riyousya.name.substring(0, 7) + "…"
						: ud.riyousya.name;

		final String userkana = (ud.riyousya.kana.length() > 13)
						? ud.riyousya.kana.substring(0, 13) + "…"
						: ud.riyousya.kana;

		// 利用者氏名の後に「様」を設定
		SpannableString span = new SpannableString(username + " 様");
		int nameLength = username.length();
		// The 0.8 scale covers the last two characters, the space and the honorific; for a
		// 5-character name the span is 5 to 7 of the 7-character text.
		span.setSpan(new RelativeSizeSpan(0.8f), nameLength, nameLength + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The underline marks the name as a link only when the same condition that attaches the
		// click listener below holds; getSpanFlags on a span not yet attached returns 0.
		if(AppCommon.isSmaCARE() || ud.isSupportUserInfo()) {
			if (ud.riyousya_id > 0) {
				// 利用者情報詳細へのリンク追加
				UnderlineSpan underlineSpan = new UnderlineSpan();
				span.setSpan(underlineSpan, 0, span.length(), span.getSpanFlags(underlineSpan));
			}
		}


		((TextView)findViewById(R.id.userID)).setText(String.format("%04d", ud.riyousya_id));
		((TextView)findViewById(R.id.userName)).setText(span);
		((TextView)findViewById(R.id.userName)).setTag(ud.riyousya_id);

		// The click reads the id back from the view's tag, unboxed to int, and opens the detail
		// screen for this record's connection.
		if(AppCommon.isSmaCARE() || ud.isSupportUserInfo()) {
			if (ud.riyousya_id > 0) {
				((TextView) findViewById(R.id.userName)).setTextColor(fetchAccentColor());

				findViewById(R.id.userName).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int tag = (int) v.getTag();
						callRiyousyaIntent(ud.getConnId(), tag);
					}
				});
			}
		}

		((TextView)findViewById(R.id.userNameKana)).setText(userkana);
		((TextView)findViewById(R.id.userAge)).setText(ud.riyousya.age+"歳");
		((TextView)findViewById(R.id.userSex)).setText(ud.riyousya.sex+"性");

		// Room numbers are shown only when the variant check is false.
		if (!AppCommon.isSmaCARE()) {
			showingRoomNumber(ud);
		}
	}

	/**
	 * The room is shown only when the concrete class's simple name is IDReadActivity and heya is
	 * non-empty; any exception is logged instead of thrown.
	 */
	protected void showingRoomNumber(final UserDataBase ud) {
		boolean containsHeya;
		try {
			String ivClassName = this.getClass().getSimpleName();

			containsHeya = (ud.riyousya.heya == null || ud.riyousya.heya.equals(""))
					? false
					: true;

			if(ivClassName.equals("IDReadActivity")){
				if (containsHeya) {
					TextView tv = (TextView)findViewById(R.id.user_room_number);
					tv.setText(ud.riyousya.heya);
					tv.setVisibility(View.VISIBLE);
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			MyLog.out(this, getString(R.string.MyLogOutRiyousyaRoomNumberShowFailed));
		}
	}

	/**
	 * ContextThemeWrapper に設定された テーマの accentColor を取得.
	 *
	 * @return accentColor
	 */
	protected int fetchAccentColor() {
		// A new TypedValue has data 0, so no extra style is applied and colorAccent is resolved
		// from the activity theme; if it is undefined getColor returns the default 0.
		TypedValue typedValue = new TypedValue();

		TypedArray a = obtainStyledAttributes(typedValue.data, new int[] { R.attr.colorAccent });
		int color = a.getColor(0, 0);

		// The TypedArray must be recycled after use.
		a.recycle();

		return color;
	}

	/**
	 * 実績詳細へのリクエストを生成.
	 *
	 * @return リクエストが実行される URL
	 */
	protected String detectJissekiKanriPage(int conn_id, int riyousya_id) {
		// Example: riyousya_id 42 gives ?mode=riyousya_jissekikanri&id=42, or the _care mode when
		// the variant check holds, appended to the connection's URL root.
		String mode = "?mode=riyousya_jissekikanri&id=" + riyousya_id;

		if(AppCommon.isSOMPO()) mode = "?mode=riyousya_jissekikanri_care&id=" + riyousya_id;

		return AppCommon.getUrlRoot(conn_id) + mode;
	}

	/**
	 * 実績詳細へのアクセス.
	 *
	 */
	protected void callRiyousyaIntent(int conn_id, int riyousya_id) {
		// One branch opens InstructionsActivity in mode 2 with the ids as extras; the other opens
		// WebViewActivity on the detail URL.
		Intent intent = new Intent();

		if(AppCommon.isSmaCARE()){
			intent.putExtra("mode",2);//プロフィール
			intent.putExtra("riyousya_id",riyousya_id);
			intent.putExtra(EXTRA_CONN_ID,conn_id);
			intent.setClass(this, InstructionsActivity.class);
		}else {
			String jissekiKanri = detectJissekiKanriPage(conn_id, riyousya_id);
			// Adds &kid= with the current record's kaigosya_id; that record must exist for
			// conn_id.
			if (AppCommon.isOrix()){
				UserDataBase cur = AppCommon.getCurrentRecord(conn_id);
				jissekiKanri += "&kid=" + cur.kaigosya_id;
			}
			WebViewActivity.setArgs(intent,conn_id, jissekiKanri, 0, "", 0, false, true);
			intent.setClass(this, WebViewActivity.class);
		}
		MyLog.out(this, getString(R.string.MyLogOutShowUserInfoFromSetUpUserInfo));
		
		startActivity(intent);
	}
	
	/**
	 * OKボタン付きのダイアログを表示.
	 * @param title
	 * @param message
	 * @param dialogId
	 */
	protected void showOkDialog(String title, String message, int dialogId) {
		// Shown directly through the fragment manager, not through the handler, so it is not held
		// back while paused.
		MyDialog dlg = MyDialog.newInstatnce(dialogId,title,message,"OK", null,null);
		dlg.show(getSupportFragmentManager(), "dialog");
	}

	/* プログレスダイアログへのアクセス */

	public void showProgressDialog(String title, String str, boolean cancelable) {
		// The show goes through the handler as message -1 so it is deferred while paused; the null
		// test covers only a dialog already shown, not one still queued.
		if (mProgressDialog == null) {
			Bundle msg = new Bundle();
			msg.putString("title", title);
			msg.putString("message", str);
			msg.putBoolean("cancelable", cancelable);
			sendMessage(-1, msg);
		}
	}

	/**
	 * dismissAllowingStateLoss works even after state is saved, e.g. from onPause; with no dialog
	 * yet, the flag tells processMessage to skip the pending show.
	 */
	public void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismissAllowingStateLoss();
			mProgressDialog = null;
		}
		else {
			mDismissDialog = true;
		}
	}

	/* ダイアログを表示させるHandler */
	static class ConcreteTestHandler extends PauseHandler {
		/**
		 * Null until onResume calls setFragment; messages processed before then are dropped.
		 */
		protected CommonFragmentActivity fragment;

		final void setFragment(CommonFragmentActivity f) {
			fragment = f;
		}

		@Override
		protected final boolean storeMessage(Message message) {
			return true;
		}

		@Override
		protected final void processMessage(Message msg) {
			if (fragment != null)
				fragment.processMessage(msg);
		}
	}

	public void sendMessage(int id) {
		sendMessage(id, null);
	}

	/**
	 * The id becomes msg.what: -1 means a progress dialog, any other value goes to createDialog;
	 * without a bundle getData returns an empty one.
	 */
	public void sendMessage(int id, Bundle b) {
		Message msg = handler.obtainMessage(id);
		if (b != null) {
			msg.setData(b);
		}
		handler.sendMessage(msg);
	}

	public void processMessage(Message msg) {
		if (msg.what == -1) {
			// A dismiss request arrived before this queued show was processed. Consume that flag
			// and skip the show, so the progress dialog never appears. The flag stays set until
			// the next what == -1 message reaches this point. A show queued while another was
			// still waiting is dropped too, so only one dialog is held and dismissed.
			if (mDismissDialog) {
				mDismissDialog = false;
			}
			else if (mProgressDialog == null) {
					mProgressDialog =  MyProgressDialogFragment.newInstance(msg.getData());
					mProgressDialog.show(getSupportFragmentManager(),
						"progressDialog");
			}
		} else {
			// Every id other than -1 is built by createDialog, which subclasses may override, and
			// shown under the tag myDialog.
			DialogFragment dlg  = createDialog(msg.what, msg.getData());
			dlg.show(getSupportFragmentManager(), "myDialog");

		}
	}

	/**
	 * Default: a MyDialog built from the bundle, which must carry its title, message and button
	 * labels.
	 */
	protected  DialogFragment createDialog(int id, Bundle args) {
		return MyDialog.newInstatnce(id,args);
	}

	/**
	 * The handler is paused first so later dialog requests are held; then the progress dialog, the
	 * lock timer and the network receiver are released, an IllegalArgumentException from
	 * unregistering being caught.
	 */
	public void onPause() {
		super.onPause();
		handler.pause();
		
		// プログレスダイアログが表示されていたら非表示にする
		if (mProgressDialog != null) {
			dismissProgressDialog();
		}

		// タグロックのタイマーをストップ
		stopTimer();

		try {
			if (!AppCommon.isSmaCARE() && !AppCommon.isOrix() && AppCommon.isSOMPO()) {
				if ((isRegisteredReceiver4NetworkStatus = receiverManager.isReceiverRegistered(networkStatusReceiver))) {
					receiverManager.unregisterReceiver(networkStatusReceiver);
					Log.d("オフライン検知", "検知終了");
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

	}

	public void onResume() {
		super.onResume();
		
		// 年月日表示のアップデート
		setTitleDate();

		// The handler is bound to this activity before it resumes so held messages are delivered
		// here.
		handler.setFragment(this);
		handler.resume();
		// 自動ロック機能の有効判定,有効時間を過ぎたらタグ読み取り画面へ遷移
		int eltime = AppCommon.getTagLockTime() *60000;
		if( SystemClock.elapsedRealtime() - pauseTime > eltime &&  eltime > 0&& mTimerHandler != null && resumeTagLockFlg){
			tagRead(INTENT_COM_TAG_READ);

		}
		else {
			// タグロックのタイマー再開
			startTimer();
		}

		// Same variant test and lookup as onCreate, so returning to this screen re-registers the
		// receiver removed in onPause.
		if (!AppCommon.isSmaCARE() && !AppCommon.isOrix() && AppCommon.isSOMPO()) {
			if (!(isRegisteredReceiver4NetworkStatus = receiverManager.isReceiverRegistered(networkStatusReceiver))) {
				IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				receiverManager.registerReceiver(networkStatusReceiver, filter);
				Log.d("オフライン検知", "(onResume)検知開始");
			}
		}
	}
	
	// タッチイベントごとにタイマーを再始動させる
	public boolean	dispatchTouchEvent(MotionEvent e) {
		// Every touch pushes the lock deadline back and moves the shared idle start used by
		// onResume.
		restartTimer();
		pauseTime = SystemClock.elapsedRealtime();
		
		return super.dispatchTouchEvent(e);
	}
	
	/**
	 * 年月日表示を更新.
	 */
	public void setTitleDate() {
		// Screens without a dateText view are skipped.
		TextView dateview = (TextView)findViewById(R.id.dateText);
		if (dateview != null) {
			dateview.setText(dateformatter.format(new Date()));
		}
	}

	public interface OnDialogTimeClick {
		void onAcceptDialogTime(int time);
	}

	/**
	 * Built from an arguments bundle; buttons exist only for non-null labels, and any press logs
	 * the choice and forwards the id, button and bundle to the host's onDialogClicked. TimeFlag
	 * adds a minutes field.
	 */
	public static class MyDialog extends DialogFragment implements android.content.DialogInterface.OnClickListener {
		EditText editTimeDialog;

		/**
		 * Icon 0 means no icon; the five-label version also sets the neutral label.
		 */
		public static MyDialog newInstatnce(int id, String title,
				String message, String pbn, String nbn, String net) {
			MyDialog f = new MyDialog();
			
			Bundle args = newArgs(0, title,message, pbn,nbn,net);
			args.putInt(ARGS_ID, id);
			f.setArguments(args);
			return f;
		}
		public static MyDialog newInstatnce(int id, String title,
				String message, String pbn, String nbn) {
			MyDialog f = new MyDialog();
			
			Bundle args = newArgs(0, title,message, pbn,nbn,null);
			args.putInt(ARGS_ID, id);
			f.setArguments(args);
			return f;
		}

		/**
		 * Writes the id into the caller's bundle and uses it as the arguments.
		 */
		public static MyDialog newInstatnce(int id,Bundle arg) {
			MyDialog f = new MyDialog();
			
			arg.putInt(ARGS_ID, id);
			f.setArguments(arg);
			return f;
		}

		/**
		 * All six values are stored even when null, since onCreateDialog tests each label for
		 * null.
		 */
		public static Bundle newArgs(int icon,String title,String message, String pbn,String nbn,String net) {
			Bundle args = new Bundle();
			args.putString(ARGS_TITLE,title);
			args.putString(ARGS_MESSAGE,message);
			args.putString(ARGS_BUTTON_POS,pbn);
			args.putString(ARGS_BUTTON_NEG,nbn);
			args.putString(ARGS_BUTTON_NET,net);
			args.putInt(ARGS_ICON_ID,icon);
			return args;
		}
		
		/**
		 * Cancelling is turned off on the fragment and the dialog, so only a button closes it.
		 */
		public Dialog onCreateDialog(Bundle instance) {
			// ボタン以外の操作でダイアログを閉じないようにする
			setCancelable(false);

			Bundle args = getArguments();
			String pbn = args.getString(ARGS_BUTTON_POS);
			String nbn = args.getString(ARGS_BUTTON_NEG);
			String mbn = args.getString(ARGS_BUTTON_NET);
			// The time keys TimeFlag, TimeService, isEditable and maxTime are read only here;
			// maxTime defaults to AppCommon.MAXIMUM_IDOU_TIME.
			boolean timeFlag = args.getBoolean("TimeFlag",false);
			int iconId = args.getInt(ARGS_ICON_ID, 0);

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					new android.view.ContextThemeWrapper(getActivity(),R.style.AppTheme_Dialog));

			View timeView = null;
			if (timeFlag) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				timeView = inflater.inflate(R.layout.dialog_time_service_confirm, null);
				alertDialogBuilder.setView(timeView);
			}
			if (iconId != 0) {
				alertDialogBuilder.setIcon(iconId);
			}
			if (pbn != null)
				alertDialogBuilder.setPositiveButton(pbn, this);
			if (nbn != null)
				alertDialogBuilder.setNegativeButton(nbn, this);
			if (mbn != null)
				alertDialogBuilder.setNeutralButton(mbn, this);

			AlertDialog dialog = alertDialogBuilder.setCancelable(false).create();
			// With the time layout, title and message go into its own text views instead of the
			// dialog's.
			if (timeFlag) {
				// dialog時間表示処理
				int timeService = args.getInt("TimeService", 0);
				boolean isEditable = args.getBoolean("isEditable");
				int maxTime = args.getInt("maxTime", AppCommon.MAXIMUM_IDOU_TIME);
				intTimeLayout(timeView, dialog, timeService, maxTime,  isEditable, args.getString(ARGS_TITLE), args.getString(ARGS_MESSAGE));
			} else {
				// timeViewが無い場合のダイアログ表示処理
				dialog.setTitle(args.getString(ARGS_TITLE));
				dialog.setMessage(args.getString(ARGS_MESSAGE));
			}
			return dialog;
		}

		/**
		 * Moves the cursor to the end of the text when there is any.
		 */
		private void setFocusEditText(EditText editText) {
			if (editText != null){
				int size = editText.getText().length();
				if (size > 0) {
					editText.setSelection(size);
				}
			}
		}

		/**
		 * Wires the minutes field: onShow sets the start value, the arrows step it and a watcher
		 * keeps the OK button in step with the text.
		 */
		private void intTimeLayout(final View timeView , final AlertDialog dialog, final int initTime,final int maxInput, final boolean isEditable, final String title, final String message ){

			editTimeDialog = (EditText)timeView.findViewById(R.id.editTime);
			final ImageButton up = (ImageButton)timeView.findViewById(R.id.btUp);
			final ImageButton down = (ImageButton)timeView.findViewById(R.id.btDown);
			TextView titleView = (TextView)timeView.findViewById(R.id.txtTitle);
			TextView messageView = (TextView)timeView.findViewById(R.id.txtMessage);
			titleView.setText(title);
			messageView.setText(message);

			dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface d) {
						// The text starts at 0 and takes initTime only when it is 1 to maxInput,
						// e.g. 30 with a maximum of 20 stays 0; initTime 0 on a read-only dialog
						// disables all controls.
						editTimeDialog.setText("0");
						if (initTime > 0){
							if( initTime <= maxInput){
								editTimeDialog.setText(String.format("%d", initTime));
							}
						} else if (!isEditable){
							down.setEnabled(false);
							up.setEnabled(false);
							editTimeDialog.setEnabled(false);
							up.setImageResource(R.drawable.ic_arrow_up_disable);
							down.setImageResource(R.drawable.ic_arrow_down_disable);
						}
						setFocusEditText(editTimeDialog);
					}
			});

			/**
			 * クリックされたViewを判定し、上下ボタンのときのみ値を増減する
			 */
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Up stops at maxInput, down at 0; text that is not a number leaves newTime 0,
					// so the field becomes 0. Example: 7 with a maximum of 10 goes to 8, and 10
					// stays 10.
					int id = v.getId();
					int newTime = 0;
					int oldTime = 0;
					String sText = editTimeDialog.getText().toString();
					try{
						if (id == R.id.btUp) {
							oldTime = Integer.parseInt(sText);
							newTime = (oldTime < maxInput) ? (oldTime + 1) : oldTime;
						} else if (id ==R.id.btDown) {
							oldTime = Integer.parseInt(sText);
							newTime = (oldTime > 0) ? (oldTime - 1) : oldTime;
						}
					} catch (Exception e){
						// 数値として読めない場合は0とする
					}

					editTimeDialog.setText(String.format("%d", newTime));
					setFocusEditText(editTimeDialog);
				}
			};
			
			TextWatcher textWatcher;
			textWatcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Empty text disables OK; a value above the maximum when initTime is positive
					// has its last character removed, e.g. 65 with a maximum of 60 becomes 6, and
					// setText runs this watcher again.
					final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
					if (s.length() == 0) {
						button.setEnabled(false);
						down.setEnabled(true);
						down.setImageResource(R.drawable.ic_arrow_down_black);
					} else if (Integer.parseInt(s.toString()) > maxInput && initTime > 0) {
							button.setEnabled(false);
						    //　最大時間超えたら入力文字列をロールバック
							editTimeDialog.setText(((SpannableStringBuilder) s).replace(s.length()-1, s.length(), ""));
							setFocusEditText(editTimeDialog);
					} else
						button.setEnabled(true);
				}
				
				@Override
				public void afterTextChanged(Editable s) {
				}
			};

			TextWatcher watcher = new TextWatcher() {
				int count=0;
				@Override
				public void beforeTextChanged(CharSequence s, int start, int end, int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					int len = s.length();
					if (len > 1 && s.toString().equals("00")) {
						editTimeDialog.setText(((SpannableStringBuilder) s).replace(s.length()-1, s.length(), ""));
					} else if (len == 1 && s.toString().equals("0")) {
						// 最初の一文字が０の場合は何もしない
					} else {
						if (this.count > 0 ) {
							editTimeDialog.removeTextChangedListener(this);
							editTimeDialog.addTextChangedListener(textWatcher);
							editTimeDialog.setText(s);
						}
					}
					this.count++;
				}
			};
			
			editTimeDialog.addTextChangedListener(textWatcher);

			// Arrow listeners are attached only when editable, so on a read-only dialog the arrows
			// do nothing.
			if(isEditable){
				up.setOnClickListener(clickListener);
				down.setOnClickListener(clickListener);
			}
		}
		
		// ダイアログのボタン押下時の処理
		public void onClick(DialogInterface dialog, int which) {
			// Nothing is logged or forwarded unless the host is a CommonFragmentActivity.
			FragmentActivity activity = getActivity();
			if (activity instanceof CommonFragmentActivity  ) {
				Bundle arg = getArguments();
				// The logged text is the first CRLF line of ARGS_LOG_MSG or else the message, e.g.
				// a message 保存しますか followed by CRLF and details, with positive label OK, logs
				// 保存しますか:OK.
				String msg = arg.getString(ARGS_LOG_MSG);
				if ( msg == null ) {
					msg = arg.getString(ARGS_MESSAGE) ;
				}
				if ( msg != null ) {
					msg = msg.split("\r\n")[0] ;
				} else {
					msg = "-- no message --" ;
				}
				switch (which) {
				case DialogInterface.BUTTON_NEUTRAL:
					MyLog.out(activity,msg + ":"+ arg.getString(ARGS_BUTTON_NET));
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					MyLog.out(activity,msg + ":"+ arg.getString(ARGS_BUTTON_NEG));
					break;
				case DialogInterface.BUTTON_POSITIVE:
					MyLog.out(activity,msg + ":"+ arg.getString(ARGS_BUTTON_POS));
					// With the time layout, the entered minutes are parsed and stored via
					// setIdouDialogTime before the field reference is dropped.
					if( editTimeDialog != null){
						AppCommon.setIdouDialogTime(Integer.parseInt(editTimeDialog.getText().toString()), this.getContext());
						editTimeDialog = null;
					}
					break;
				default:
					break;
				}
				
				// The dialog is closed before the host's callback runs, so the callback sees it
				// gone.
				dialog.dismiss();
				((CommonFragmentActivity)activity).onDialogClicked(arg.getInt(ARGS_ID),which,arg);
				}
			}
	}

	/**
	 * ダイアログ用のリスナー.
	 * @param id
	 * @param which
	 * @param arg
	 */
	protected void onDialogClicked(int id, int which, Bundle arg) {
	}

	/**
	 * Autocomplete entry over the vals array; OK is enabled only for text that is empty or exactly
	 * one of the entries, and callers read the result through getSelectItem or getSelectItemName.
	 */
	public static class AmountInputDialog extends DialogFragment implements
			DialogInterface.OnClickListener {

		/**
		 * 以下の設定が可能
		 * 		ダイアログのタイトル
		 *      プルダウン表示の各項目
		 *      プルダウン表示のデフォルトセレクト値
		 */
		static final String ARGS_TITLE = "title";
		static final String POS_BUTTON = "OK";
		static final String NEG_BUTTON = "キャンセル";
		AlertDialog mDialog = null;
		AutoCompleteTextView mTextview = null;
		Button mClearButton = null;
		List<String> mList = null ;

		public static Bundle setArgs(String title, String[] vals,
				int selectedVal) {
			Bundle args = new Bundle();
			args.putString(ARGS_TITLE, title);
			args.putStringArray("vals", vals);
			args.putInt("sel", selectedVal);
			return args;

		}

		/**
		 * Exact, case-sensitive match against the list; empty text also counts as valid.
		 */
		private boolean isValid(String text) {

			return mList.contains(text.toString()) || (text.length() ==0) ;
		}
		public Dialog onCreateDialog(Bundle instate) {
			super.onCreateDialog(instate);
			LayoutInflater inflater = getActivity()
					.getLayoutInflater();
			View view = inflater.inflate(R.layout.comp_text_dialog_content,
					null);

			Bundle arg = getArguments();

			final String[] vals = arg.getStringArray("vals");
			final int selval = arg.getInt("sel", 0);

			// Arrays.asList gives a fixed-size list view over vals, used only for lookups.
			mList = Arrays.asList(vals);

			mTextview = (AutoCompleteTextView) view
					.findViewById(R.id.autoCompleteTextView);

			// The platform treats a threshold of 0 as 1, so suggestions appear after the first
			// character.
			mTextview.setThreshold(0);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
					R.layout.list_item, vals);

			mTextview.setAdapter(adapter);


			mTextview.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

				}

				@Override
				public void afterTextChanged(Editable editable) {
					Log.d("text = " , editable.toString());
					// Runs after every edit, keeping OK enabled only for valid text and the clear
					// button visible only when there is text.
					mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isValid(editable.toString()));
					mClearButton.setVisibility((editable.length() >0)? View.VISIBLE: View.INVISIBLE );
				}
			});


			// フォーカス取得時に、ソフトキーボードを表示
			mTextview.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean b) {
					// Keyboard is forced visible whenever the field gains focus.
					if (b ==true )
						mDialog.getWindow().setSoftInputMode(WindowManager.
							LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			});

			// クリア用ボタン
			mClearButton = (Button) view.findViewById(R.id.clearButton);
			mClearButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					mTextview.setText("");

				}
			});

			mDialog = (new AlertDialog.Builder(new ContextThemeWrapper(getActivity(),R.style.AppBaseTheme)))
					.setTitle(getArguments().getString(ARGS_TITLE, ""))
					.setView(view)
					.setPositiveButton(POS_BUTTON, this)
					.setNegativeButton(NEG_BUTTON, this).create();

			// OK starts enabled even before any text is typed.
			mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				}
			});

			return mDialog;
		}

		/**
		 * Presses do nothing here; the dialog closes by default and callers query the getters.
		 */
		public void onClick(DialogInterface dialog, int which) {
		}

		/**
		 * Index of the exact text in vals, or -1 when it is empty or not in the list.
		 */
		public int getSelectItem() {
			String text = mTextview.getText().toString();
			return mList.indexOf(text);
		}

		public String getSelectItemName() {
			return mTextview.getText().toString();
		}

		public void clearItem() {
			mTextview.setText("");
		}

	}
	/* サーバー時刻との差異の判定 true:ステータス正常かつ時刻が有効でない */
	public boolean receiveTimeDiffToServer(UserDataBase userDataBase, int kaigosyaId, int connId){
		// A missing is_valid_time counts as true and a missing status as 0; the result is true
		// only for status 0 with an invalid time. Example: status 0 and is_valid_time false gives
		// true; a null map gives false.
		Map<String, String> result = userDataBase.ReceiveToDiffServerTimeFlg(kaigosyaId, connId);
		boolean restart = false;
		if(result != null){
			boolean isValidTime = result.get("is_valid_time")!=null ? Boolean.valueOf(result.get("is_valid_time")) : true ;
			 int status = result.get("status") !=null ? Integer.parseInt(result.get("status").toString()): 0;
			 if( (status == 0) && (!isValidTime)){
				 restart = true;
			 }else{
				 restart = false;
			 }
		}
		return restart;
	}
	/**
	 *
	 * 特記の入力状況を出力するログ
	 *
	 */

	public void LogOutTokkiInputCount(UserDataBase curService, Context context) {
		// Splits bikou on backspace characters into at most as many parts as there are titles (at
		// least 1) and logs each non-empty part's title and length. Example: 3 titles and a\b\bccc
		// log title 0 with 1 and title 2 with 3.
		try{
			//分割数の設定(特記タイトル数)
			int i = 1 ;
			if (curService.tokkiTitles != null && curService.tokkiTitles.length > 1)
				i = curService.tokkiTitles.length ;

			if ( curService.service.bikou!= null) {
				String[] tokkiList = curService.service.bikou.split("\b",i);
				for (int idx = 0; idx < tokkiList.length; idx++) {
					if ( tokkiList[idx] == null || tokkiList[idx].length() == 0 )
						continue;
					String str = curService.tokkiTitles[idx].title + " ";
					MyLog.out(context, getString(R.string.MyLogOutTokkiPrefix)+str
							+ tokkiList[idx].length() + getString(R.string.MyLogOutTokkiInputUnit));
				}
			}
		} catch(IndexOutOfBoundsException ex){
			ex.printStackTrace();
		}
	}

	/* Android SDK version 23以上でのPermissionチェックで利用 */
	public void checkForPermissionRequest(final String[] checkPermission, final int requestCode) {
		// Android SDK version 23以上の場合のみパーミッションのチェック
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// Before API 23 permissions are granted at install time, so there is nothing to
			// request.
			return;
		}

		// 対象パーミッションが許可されている場合は何も処理しない
		if (RuntimePermissionUtils.hasSelfPermission(this, checkPermission)) {
			return;
		}

		// 許可されていない場合はパーミッション要求処理をする
		requestPermissions(checkPermission, requestCode);
	}


	/* Android SDK version 23以上での許可ダイアログ表示 */
	private void showPermissionDialog(final String[] checkPermission, String name) {
		// Android SDK version 23以上の場合のみ表示
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}
		// Uses the platform fragment manager; the name is given as both title and message.
		RuntimePermissionUtils.RuntimePermissionAlertDialogFragment.showAlertDialog(
				getFragmentManager(),name,name);
	}

	/**
	 * A non-null title at the end shows one explanation dialog. The camera case instead shows a
	 * dialog for each denied permission, and each Bluetooth case, when granted, connects through
	 * the matching print activity.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// パーミッションの確認(複数のパーミッションがあることもあるため、grantResults配列の要素数次第でcheckGrantResultsを呼ぶ)
	     super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		 String title=null;
		switch (requestCode)
		{
			case CommonFragmentActivity.BIG_CAMERA_REQUEST_CODE:
				if (grantResults.length > 0 && !RuntimePermissionUtils.checkGrantResults(grantResults)) {
					// パーミッションが許可されなかった場合
					String name = null;
					for (int i=0; i < permissions.length; i++ ){
						if(grantResults[i] ==  PackageManager.PERMISSION_DENIED){
							// The third dot-separated part is the short name, e.g.
							// android.permission.CAMERA gives CAMERA; an unlisted name leaves name
							// null.
							String aw =permissions[i].split("\\.")[2] ;
							switch (aw) {
					                case "READ_MEDIA_IMAGES" :
						                name = "写真と動画";
						                break;
					                case "WRITE_EXTERNAL_STORAGE" :
						                name = "ストレージ" ;
						                break;
					                case "CAMERA":
						                name = "カメラ" ;
						                break;
					            }
							showPermissionDialog(permissions, name);
						}
					}
				}
				title = null;
				break;
			case CommonFragmentActivity.BLUETOOTH_REQUEST_CODE_FOR_CMP30:
				if (!RuntimePermissionUtils.checkGrantResults(grantResults)) {
					title = "付近のデバイス";
				} else {
					//プリンタの初期化
					PrintCMP30Activity mpa30 = (PrintCMP30Activity) this;
					mpa30.connectBluetooth();
				}
				break;
			case CommonFragmentActivity.BLUETOOTH_REQUEST_CODE_FOR_MV145BT:
				if (!RuntimePermissionUtils.checkGrantResults(grantResults)) {
					title = "付近のデバイス";
				} else {
					//プリンタ初期化
					PrintActivity mpa = (PrintActivity) this;
					mpa.connectBluetooth();
				}
				break;
			case CommonFragmentActivity.BLUETOOTH_REQUEST_CODE_FOR_TMP602:
				if (!RuntimePermissionUtils.checkGrantResults(grantResults)) {
					title = "付近のデバイス";
				} else {
					//プリンタ初期化
					PrintTMP602Activity mpa602 = (PrintTMP602Activity) this;
					mpa602.connectBluetooth();
				}
				break;
			case CommonFragmentActivity.BLUETOOTH_REQUEST_CODE_FOR_BLM80:
				if (!RuntimePermissionUtils.checkGrantResults(grantResults)) {
					title = "付近のデバイス";
				} else {
					//プリンタ初期化
					PrintBLM80Activity mpa80 = (PrintBLM80Activity) this;
					mpa80.connectBluetooth();
				}
				break;
			case CommonFragmentActivity.POST_NOTIFICATIONS_CODE:
				title = null;
				if (grantResults.length >0 && !RuntimePermissionUtils.checkGrantResults(grantResults)) {
					title = "通知";
				}
				break;
		}
		if (title != null)
			showPermissionDialog(permissions, title);

	}

	/*
	* タグロック、アンロック用のメソッド
	* 共通化させるため、ここで作成
	* */
	//タグの自動ロック機能のためのハンドラ
	final Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
			// Runs on the main thread after the idle timeout; restartTimer in finally posts again
			// even after tagRead stopped the timer, and the onPause that follows the launch
			// removes it.
			try {
				tagRead(INTENT_COM_TAG_READ);
			} finally {
				// 例外が発生してもタイマーを必ず再始動する
				restartTimer();
			}
		}
	};
	//読み取り画面へ遷移
	public boolean tagRead(int requestCode){
		// A Wi-Fi dialog would sit over the reader's result, so it is closed first.
		if (wifiRestrictionDialog != null && wifiRestrictionDialog.isShowing()) {
			wifiRestrictionDialog.dismiss();
			wifiRestrictionDialog = null;
		}
		// ビーコンモードの設定がされていたら、タグロックは無効
		if (AppCommon.getPrefData("BeaconMode", false)) {
			return false;
		}

		MyLog.out(this,getString(R.string.MyLogOutLockedTag));
		stopTimer();

		// The reader activity class comes from AppCommon; its result reaches tagCheck via
		// onActivityResult.
		Intent intent =  new Intent();
		intent.putExtra("layout",R.layout.staff_tag_read_white);
		intent.putExtra("type", NFCActivity.MyTag.TYPE_TANTOUSYA);
		intent.setClass(this, AppCommon.getRFIDActivity(this));
		startActivityForResult(intent, requestCode);
		return true ;
	}

	/**
	 * RESULT_OK with the stored kaigosya card unlocks and restarts the timer; a different card
	 * shows a toast and reopens the reader; any other result returns to StartActivity with the
	 * stack above it cleared.
	 */
	public void tagCheck(int resultCode, Intent data){
		if (resultCode ==  RESULT_OK) {

			String cardid = data.getStringExtra("CardID");
				if (cardid.equals(AppCommon.getKaigosyaCard())) {
					resumeTagLockFlg = true;
					startTimer();

					MyLog.out(this,getString(R.string.MyLogOutSuccessUnlockTag));
				} else {
					Toast.makeText(this, "ICタグが違います。", Toast.LENGTH_SHORT).show();

					resumeTagLockFlg = false;
					MyLog.out(this,getString(R.string.MyLogOutFailedUnlockTag));
					tagRead(INTENT_COM_TAG_READ);
				}
		} else {
			Intent intent = new Intent(getApplicationContext(), StartActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(intent);

		}
	}

	/**
	 * With the handler null, startTimer, restartTimer and the onResume check stay inactive for the
	 * rest of this instance.
	 */
	public void noTimeOut(){
		// タグロックのタイマーストップ
		stopTimer();
		mTimerHandler = null;
	}

	/**
	 * Resets the shared idle start and posts the check after the lock time, e.g. 10 minutes is
	 * 600000 ms.
	 */
	public void startTimer(){
		// タグロックのタイマーのスタート
		if (mTimerHandler != null && AppCommon.getTagLockTime() != 0) {
			pauseTime = SystemClock.elapsedRealtime();
			int eltime = AppCommon.getTagLockTime() * 60000;
			mTimerHandler.postDelayed(mStatusChecker, eltime);
		}
	}
	private void stopTimer(){
		// タグロックのタイマーのストップ
		if (mTimerHandler != null) {
			mTimerHandler.removeCallbacks(mStatusChecker);
		}
	}

	/**
	 * Plain flag kept for subclasses through the two accessors below.
	 */
	public boolean  mIsServiceCancel = false;

	public void setIsServiceCancel(boolean flg){
		mIsServiceCancel = flg;
	}
	public boolean isServiceCancel(){
		return  mIsServiceCancel;
	}

	/**
	 * UserDataBase用のオーバーライド用メソッド
	 * @param connID
	 * @return
	 */
	UserDataBase getCurrentRecord(int connID){
		// Default for subclasses that do not override it.
		return null;
	}

	/**
	 * Removes the pending check first so only one is queued; pauseTime is updated by
	 * dispatchTouchEvent, not here.
	 */
	private void restartTimer() {
		if (mTimerHandler != null && AppCommon.getTagLockTime() != 0) {
			mTimerHandler.removeCallbacks(mStatusChecker);
			int eltime = AppCommon.getTagLockTime() * 60000;
			mTimerHandler.postDelayed(mStatusChecker, eltime);
		}
	}

	/**********************************************************************
	 ***************************** 佐藤関係 *******************************
	 ***********************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// A child that returned forceExit makes this screen also return RESULT_OFFLINE and finish;
		// the flags are reset unless both service checks hold, and the checks below still run.
		super.onActivityResult(requestCode, resultCode, data);
		if( data !=null &&  data.getIntExtra("forceExit", 0) != 0) {
			if (!AppCommon.isService(this) || !AppCommon.isTaskService(this)) {
				AppCommon.setShowNotifyActivity(0);
				AppCommon.setShowWiFiRestrictionActivity(0);
			}
			setResult(RESULT_OFFLINE,data);
			finish();
		}
		if (requestCode == INTENT_COM_TAG_READ) {
			tagCheck(resultCode,data);
		}
		//フォーマット保存
		if (requestCode == INTENT_COM_USE_SATO_PRINTER) {
			// The connection id is read from this activity's own launch intent, default 0, rather
			// than from the picker result.
			int conn_id = getIntent().getIntExtra(EXTRA_CONN_ID,0);

			UserDataBase cur = AppCommon.getCurrentRecord(conn_id);
			initializeSatoMobilePrinter(resultCode,data,conn_id,cur.service_id);
		}
	}

	/**
	 * Opens the document picker so the user chooses where the format file is saved; the result
	 * arrives as INTENT_COM_USE_SATO_PRINTER.
	 */
	public void openableDocumentFile(int conget_id){
		Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(EXTRA_CONN_ID,conget_id);
		intent.putExtra(Intent.EXTRA_TITLE, FILENAME);
		startActivityForResult(intent,INTENT_COM_USE_SATO_PRINTER);
	}

	/**
	 * Starts the configured printer activity for a result, or shows a toast when AppCommon has
	 * none.
	 */
	private void PrintStartForSmaPri(int conn_id, String service_id,int INTENT_COM){
		Intent i = new Intent();
		i.putExtra(EXTRA_CONN_ID,conn_id);
		i.putExtra(EXTRA_SERVICE_ID,service_id);
		if(AppCommon.getPrinterActivity() != null){
			i.setClass(this, AppCommon.getPrinterActivity());
			startActivityForResult(i, INTENT_COM);
		}

		else{
			Toast.makeText(this,getString(R.string.cannotDetectPrinterClass),Toast.LENGTH_SHORT).show();
		}
	}
	/* 佐藤：フォーマットファイル保存 */
	private void initializeSatoMobilePrinter(int resultCode,Intent data, int conn_id, String service_id){
		// Only a confirmed pick with a Uri copies the file; a failed copy shows a toast and the
		// printer is not started.
		if (resultCode == Activity.RESULT_OK && data.getData() != null) {
			if(checkTransferFormatFile(data.getData())) {
				PrintStartForSmaPri(conn_id,service_id, INTENT_PrintActivity);
			}else{
				Toast.makeText(this,getString(R.string.MyLogOutErrMoveToSATOMobapriFormat),Toast.LENGTH_SHORT).show();
			}
		}
	}
	/* 佐藤：フォーマットファイル保存 */
	private boolean checkTransferFormatFile(Uri resultUri){

		// Opens the chosen Uri in write mode and copies the bundled format into it; any
		// IOException, including a missing target, is logged with its stack trace and gives false.
		try {
			ParcelFileDescriptor pfd = null;

			pfd = getContentResolver().openFileDescriptor(resultUri, "w");
			FileDescriptor fd = pfd.getFileDescriptor();
			FileOutputStream fos = new FileOutputStream(fd);

			copyFormatFileToPublicDir(this, fos);
		} catch (IOException e) {
			MyLog.out(this,getString(R.string.MyLogOutErrMoveToSATOMobapriFormat));
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			MyLog.out(this,sw.toString());
			return false;
		}
		return true;
	}
	/* フォルダ構造にフォーマットファイル保存 */
	private void copyFormatFileToPublicDir(Context context, FileOutputStream fos) throws IOException {
		// Copies in chunks of up to 1 MiB until read returns -1, e.g. 2.5 MiB takes three writes,
		// then flushes and closes both streams.
		byte[] buf = new byte[1024*1024];
		InputStream fis = context.getResources().openRawResource(R.raw.format);
		while ( true ){
			int len = fis.read(buf);
			if ( len < 0 ) {
				break;
			}
			fos.write(buf,0,len);
		}
		fos.flush();
		fis.close();
		fos.close();
	}
	/* 佐藤：フォーマットファイルの存在チェック */
	public boolean checkSmaPriFormatFileExist(boolean isFileSize){
		Path filePath;
		boolean exist_file = false, file_size = false;
		try {
			// The file is Downloads/format.spfmtz; Files.size throws for a missing file, so a
			// missing file returns false in both modes.
			filePath = Paths.get(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()).getPath() + File.separator + FILENAME);
			file_size = (Files.size(filePath) > 0) ? true : false;
			exist_file = Files.exists(filePath);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// A 0-byte file yields false when isFileSize is true and true when it is false.
		if (isFileSize) {
			return ((file_size && exist_file) ? true : false);
		} else return exist_file;
	}

	/**
	 * 一定間隔内の連続クリックを無視するクリックリスナー.
	 */
	public abstract class OnSingleClickListener implements View.OnClickListener {
		/**
		 * Clicks within 1000 ms of the previous one are ignored, and ignored clicks still move the
		 * reference time. Example: clicks at 0, 1.5 s, 2.0 s and 2.6 s fire only at 0 and 1.5 s.
		 */
		private static final long CLICK_DELAY_INTERVAL = 1000L;
		private long mLastClickTime;

		@Override
		public void onClick(View v) {
			long now = SystemClock.elapsedRealtime();
			long elapsed = now - mLastClickTime;
			mLastClickTime = now;
			if (elapsed <= CLICK_DELAY_INTERVAL) {
				return;
			}
			onSingleClick(v);
		}

		public abstract void onSingleClick(View v);
	}

}
