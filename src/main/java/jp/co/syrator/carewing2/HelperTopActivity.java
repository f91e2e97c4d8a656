/*
 * Hosts the main screen after sign-in: a drawer menu, a tab pager whose pages are picked from
 * feature flags, and the hub that launches the card-read, service, task, room-record, web and
 * settings screens and reacts to their results. AsyncGetDaySchedule fetches schedules for the
 * registered connections and OR-combines their feature switches into preferences and fields. On
 * success it stores synced records, refreshes fragments, and recreates the activity when the tab
 * set must change. Before a service screen opens, the chosen service is cloned into
 * serviceBeforeState so abort or send-failure results can roll it back. Dialogs are raised by
 * posting ids through sendMessage and answered in processMessage and onDialogClicked.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.syrator.carewing2.AppCommon.ConnectInfo;
import jp.co.syrator.carewing2.UserDataBase.PendingService;
import jp.co.syrator.carewing2.UserDataBase.ServiceData;
import jp.co.syrator.carewing2.utility.TokkiImageUtility;

/**
 * Acts as the click listener for the calendar button and as the LoaderCallbacks for
 * AsyncGetRiyousya. Its screen state is spread over the fields below, which the child-screen
 * results in onActivityResult and the background fetch both read and write.
 */
public class HelperTopActivity extends CommonFragmentActivity
						implements View.OnClickListener,
									LoaderManager.LoaderCallbacks<Bundle>{
	private final static String TAG = "HelperTopActivity";
	/**
	 * Ids passed to sendMessage and handed back to processMessage and onDialogClicked. They must
	 * stay distinct because both methods branch on the value.
	 */
	private final static int
		DIALOG_SendIfNeed = 1, DIALOG_ReadToday = 2, DIALOG_ReSend = 3,
		DIALOG_OKOnly = 4, DIALOG_ErrorGetDaySchedule = 5, DIALOG_Exit = 6,
		DIALOG_SelectPending = 7, DIALOG_UnplannedTaskSelect = 8, DIALOG_SelectShowServiceOffice = 9,
		DIALOG_SendOperationLog = 10,
		DIALOG_TimeDiffToServerErr = 11
		;

	/**
	 * Request codes for startActivityForResult. onActivityResult switches on them, so they must be
	 * unique. Codes that have no case there, such as INTENT_RiyousyaInfo or INTENT_OptionActivity,
	 * get no handling when their screen returns.
	 */
	private final static int
		INTENT_IDReadActivity = 1,
		INTENT_ServiceTopActivity = 2, INTENT_OptionActivity = 3,
		INTENT_CalendarActivity = 4,
		INTENT_ServiceTopActivity_Edit = 5,
		INTENT_SendLog = 6, INTENT_SendDataActivity = 7,
		INTENT_SelectUserActivity = 8,
		INTENT_RoomRecordActivity = 9,
		INTENT_RoomRecordActivity_Edit = 10,
		INTENT_WebViewActivity = 11,
		INTENT_ConnectActivity = 12, // "接続設定"
		INTENT_HelperWorkingActivity = 13,
		INTENT_RiyousyaInfo = 14,
		INTENT_LoadingActivity = 15,
		INTENT_UserLoadingActivity = 16,
		INTENT_ServiceConfirmActivity = 17,
		INTENT_TaskTopActivity = 18,
		INTENT_InstructionActivity = 19,
		INTENT_WebViewActivity4KannaiIchiran = 20, // 館内一覧
		INTENT_WebViewActivityAnpiKakunin = 21, // 安否確認
		INTENT_ShowLicenseActivity = 22, // ライセンス画面
		INTENT_StartSelectUserInfoActivity = 23; // 利用者情報検索画面
	/**
	 * Intent extra holding a page kind (a value from mTabs, not a pager position) that a recreated
	 * instance should reopen. It is absent or -1 on a normal start, which opens the service tab.
	 */
	private static final String ARG_CURRENT_PAGE_NUM = "CURRENT_PAGE_NUM";

	/**
	 * Worker card id. It is passed to AsyncGetDaySchedule and survives recreation through the
	 * saved instance state.
	 */
	private String mKaigosya_card;
	private int mKaigosya_id;
	private UserDataBase currentRecord;
	/**
	 * User picked in SelectFirstLetterActivity. It is kept so that RoomRecordActivity returning
	 * status 1 can start another room record for the same person.
	 */
	private int mRiyousyaId = 0;
	/**
	 * Index into currentRecords of the connection being worked on. Card reads, room records and
	 * the start-up recorded index update it.
	 */
	private int mConnId = 0;
	/**
	 * Each mCheck field is the baseline value the current tabs and drawer were built from. The
	 * paired field is overwritten by the schedule fetch, and onSuccess compares the two to decide
	 * whether to rebuild.
	 */
	private boolean mCheckHandover;
	private boolean mHandover;
	private boolean mCheckPushNotification;
	private boolean mPushNotification;
	private boolean mCheckKannai;
	private boolean mCheckKannaiTodayDispBtn, mKannaiTodayDispBtn;
	private boolean mCheckIsBusiness, mIsBusiness;
	private boolean mCheckMyPageFlg, myPageFlg;
	private boolean mCheckAnpiKakuniMode;
	private boolean mUseFileBrowserForMobile;
	/**
	 * Becomes true once the pending-service dialog has been raised, so later showlist calls do not
	 * raise it again. editPending clears it.
	 */
	private boolean mShowPending = false;
	/**
	 * mChangeDate marks a day change found in onResume. mChangeTimeFlg marks that a server
	 * time-difference check already ran. askReload reads and then clears both.
	 */
	private boolean mChangeDate, mChangeAsk,mChangeTimeFlg = false;
	/**
	 * Forwarded to IReloadFragment on the next successful fetch. The reload menu item or a changed
	 * menu flag sets it, and onSuccess resets it after notifying the fragments.
	 */
	private boolean isUpdate;
	private boolean isReloadActivity;
	/**
	 * Connection count captured when the connection settings screen is opened.
	 */
	private int countSite;

	/**
	 * Pager position of the handover tab (page kind 3), or -1 when the layout has no such tab. A
	 * value of -1 never equals a position, so the refresh and back handling are skipped.
	 */
	int mMousiokuri = -1;
	/**
	 * Asks for the handover page to refresh the next time it is selected. It is set after a
	 * service is saved or a room record is closed.
	 */
	boolean mRefView = false;
	/**
	 * Pager position of the notification history tab that refreshes on every selection. -1 turns
	 * this off.
	 */
	int mTabNotification = -1;
	/**
	 * Page kinds in pager order, the same array given to SectionsPagerAdapter. It maps a saved
	 * page kind back to a position.
	 */
	int[] mTabs;
	String[] mTitls;
	RecyclerView mRecyclerView;

	DrawerLayout mDrawerLayout;
	ActionBarDrawerToggle mDrawerToggle;
	GestureDetector mGestureDetector;
	/**
	 * Snapshot of each service touched in this session, keyed by service id and taken before the
	 * service screen changes it. Real and selected start/end times are cleared in the copy. Result
	 * 13 and -2 from ServiceTopActivity copy these back into serviceDict, and clearTempServiceData
	 * empties the map.
	 */
	private HashMap<String, ServiceData> serviceBeforeState = new HashMap<String, ServiceData>();
	/**
	 * One UserDataBase per registered connection, indexed by connection id. It is reloaded from
	 * AppCommon after syncs and after child screens return.
	 */
	private UserDataBase[] currentRecords;
	/**
	 * Pending services from all records, sorted by start time. Its order matches the rows of the
	 * pending dialog.
	 */
	List<PendingService> mPendingList;
	ViewPager mPager;

	/**
	 * Reads the worker identity and the connection records, snapshots the feature flags, then
	 * builds the drawer and the tab pager, and may start a fetch. The flags must be read before
	 * the adapter is chosen, because the tab set is fixed when the adapter is built. A later
	 * change is applied by recreating the activity from onSuccess.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d("HelperTopActivity", "onCreate()");
		super.onCreate(savedInstanceState);

		Intent intent;
		mKaigosya_card = AppCommon.getKaigosyaCard();
		mKaigosya_id = AppCommon.getKaigosyaId();
		currentRecords = AppCommon.getRecords(this);

		intent = getIntent();
		// Present only when onSuccess recreated this activity. It holds the page kind that was
		// showing then.
		int savedPageNum = intent.getIntExtra(ARG_CURRENT_PAGE_NUM, -1);

		// getRecordedIndex gives -1 when nothing is recorded. Falling back to 0 keeps the
		// currentRecords lookups below in range.
		mConnId =  AppCommon.getRecordedIndex() == -1 ? 0 : AppCommon.getRecordedIndex();
		// Each flag is stored twice: once as the live value, and once as the mCheck baseline used
		// later to detect whether a sync changed the tab layout.
		mCheckHandover = mHandover = AppCommon.getPrefData("showMoushiokuriStatus", false);
		mCheckPushNotification = mPushNotification = AppCommon.getPrefData("pushNotificationStatus", false);
		mCheckKannai = isKannai();
		mCheckKannaiTodayDispBtn = mKannaiTodayDispBtn = AppCommon.getPrefData("KannaiTodayDispBtn", false);
		mCheckIsBusiness = mIsBusiness = AppCommon.getPrefData("BusinessModeSupportFlg", false);
		mCheckAnpiKakuniMode = AppCommon.getPrefData("AnpiKakunin", false);
		// Needs currentRecords to have an entry at mConnId. The value also decides whether the
		// delete-files menu item is shown.
		mUseFileBrowserForMobile = currentRecords[mConnId].isSupport_use_file_browser_for_mobile();
		AppCommon.setShowNotifyActivity(1);
		// WiFi接続確認ダイアログ表示フラグの初期化
		AppCommon.setShowWiFiRestrictionActivity(1);

		// Restores the facility-mode flag that doInBackground saved on the last fetch. startKanri,
		// startKadou and the web view result read it.
		AppCommon.SettinShisetsu_mode = AppCommon.getPrefData("ShisetuMode", false);

		// On this variant, every connection whose push flag is not signed in is switched to signed
		// in and sent at start-up.
		if (AppCommon.isSOMPO())
			initPushNotificationFlag4WiFiRestriction();

		// クラウドシステムでない場合はネットワークの検知をする。
		if( !AppCommon.isSmaCARE() && !AppCommon.isOrix() ){
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			if(Build.VERSION.SDK_INT >= 34 ){
				// Android14以上はExportフラグをセットしないと登録の段階で落ちる
				registerReceiver(networkStatusReceiver, filter, RECEIVER_NOT_EXPORTED);
			}else
				registerReceiver(networkStatusReceiver, filter);
		}

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.drawer_layout);
		setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));

		// Drawerを遣うようにする
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
												R.string.app_name, R.string.app_name);
		mDrawerToggle.setDrawerIndicatorEnabled(true);
		mDrawerToggle.syncState();
		mDrawerLayout.addDrawerListener(mDrawerToggle);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Titles indexed by page kind 0 to 5. Each branch below picks a subset and passes the same
		// kinds to SectionsPagerAdapter and to mTabs, which must stay identical.
		String[] titls = {
				"カレンダー",
				"サービス",
				"館内記録",
				"申し送り",
				"通知履歴",
				"マイページ"};

		mPager = (ViewPager) findViewById(R.id.pager);

		// サービスサイト用マイページ機能フラグの復元
		if(AppCommon.isSOMPO())
			mCheckMyPageFlg = myPageFlg = AppCommon.getPrefData("MyPageFlg", false);

		// Light builds show only the calendar and service tabs, plus the MyPage tab when the
		// variant check and myPageFlg allow it.
		if(AppCommon.isLight()){
			if( AppCommon.isSOMPO() && myPageFlg ){
				mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
						new int[] { 0, 1, 5 },
						new String[] { titls[0], titls[1], titls[5] }));
				mTabs = new int[] { 0, 1, 5 };
			} else {
				mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
						new int[] { 0, 1 },
						new String[] { titls[0], titls[1] }));
				mTabs = new int[] { 0, 1 };
			}

			// Maps the saved page kind to a position. For example, with mTabs {0, 1, 5} and a
			// saved kind 5, the loop stops at i = 2. A kind missing from the new set leaves
			// position 1, the service tab.
			if (savedPageNum != -1) {
				int pageNum = 1;
				for (int i = 0; i<mTabs.length; i++){
					if (savedPageNum == mTabs[i]) {
						pageNum = i;
						break;
					}
				}
				mPager.setCurrentItem(pageNum);
			} else{
				// サービスタブから開始する
				mPager.setCurrentItem(1);
			}
		} else {
			// In full builds the tab set is the product of four switches: push notifications (kind
			// 4), MyPage (kind 5), in-house records (kind 2, when any record reports isKannai) and
			// handover (kind 3). mMousiokuri gets the handover tab's position, 3 when the in-house
			// tab precedes it and 2 otherwise.
			if(mPushNotification){
				if( AppCommon.isSOMPO() && myPageFlg ){
					// サービスサイトでプッシュ通知・マイページが利用可の場合
					if(isKannai() && mHandover){
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1, 2, 3, 4,5 },
								new String[] { titls[0], titls[1], titls[2], titls[3], titls[4],titls[5] }));
						mTabs = new int[] { 0, 1, 2, 3, 4,5 };
						mMousiokuri = 3;
					} else if(isKannai()){
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1, 2, 4,5 },
								new String[] { titls[0], titls[1], titls[2], titls[4],titls[5] }));
						mTabs = new int[] { 0, 1, 2, 4,5 };
					} else if(mHandover){
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1, 3, 4,5 },
								new String[] { titls[0], titls[1], titls[3], titls[4],titls[5] }));
						mTabs = new int[] { 0, 1, 3, 4,5 };
						mMousiokuri = 2;
					}else{
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1, 4,5 },
								new String[] { titls[0], titls[1], titls[4],titls[5] }));
						mTabs = new int[] { 0, 1 , 4,5};
						mTabNotification = -1;
					}
				} else {
					if(isKannai() && mHandover){
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1, 2, 3, 4 },
								new String[] { titls[0], titls[1], titls[2], titls[3], titls[4] }));
						mTabs = new int[] { 0, 1, 2, 3, 4 };
						mMousiokuri = 3;
					} else if(isKannai()){
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1, 2, 4 },
								new String[] { titls[0], titls[1], titls[2], titls[4] }));
						mTabs = new int[] { 0, 1, 2, 4};
					} else if(mHandover){
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1, 3, 4 },
								new String[] { titls[0], titls[1], titls[3], titls[4] }));
						mTabs = new int[] { 0, 1, 3, 4 };
						mMousiokuri = 2;
					}else{
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1, 4 },
								new String[] { titls[0], titls[1], titls[4] }));
						mTabs = new int[] { 0, 1 , 4};
						// Only the {0, 1, 4} layout registers the notification tab for refresh on
						// selection. Page kind 4 sits at position 2 there, and the value is kept
						// only when the cloud variant check passes.
						mTabNotification = AppCommon.isSmaCARE() ? 2 : -1;
					}
				}

				// Same kind-to-position mapping as in the light branch, applied to the layout
				// chosen above.
				if (savedPageNum != -1) {
					int pageNum = 1;
					for (int i = 0; i<mTabs.length; i++){
						if (savedPageNum == mTabs[i]) {
							pageNum = i;
							break;
						}
					}
					mPager.setCurrentItem(pageNum);
				} else{
					// カレンダーではなくサービスからスタートさせる
					mPager.setCurrentItem(1);
				}
			} else {
				// サービスサイトでマイページが利用可の場合はこちらのtab設定
				if( AppCommon.isSOMPO() && myPageFlg ){
					if(isKannai() && mHandover){
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1, 2, 3,5 },
								new String[] { titls[0], titls[1], titls[2], titls[3],titls[5] }));
						mTabs = new int[] { 0, 1, 2, 3,5 };
						mMousiokuri = 3;
					} else if(isKannai()){
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1, 2,5 },
								new String[] { titls[0], titls[1], titls[2],titls[5] }));
						mTabs = new int[] { 0, 1, 2 ,5};
					} else if(mHandover){
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1, 3 ,5},
								new String[] { titls[0], titls[1], titls[3],titls[5] }));
						mTabs = new int[] { 0, 1 ,3 ,5 };
						mMousiokuri = 2;
					}else{
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1,5  },
								new String[] { titls[0], titls[1],titls[5] }));
						mTabs = new int[] { 0, 1 ,5 };
					}
				} else {
					// 通常パターン
					if(isKannai() && mHandover){
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1, 2, 3 },
								new String[] { titls[0], titls[1], titls[2], titls[3] }));
						mTabs = new int[] { 0, 1, 2, 3 };
						mMousiokuri = 3;
					} else if(isKannai()){
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1, 2 },
								new String[] { titls[0], titls[1], titls[2] }));
						mTabs = new int[] { 0, 1, 2 };
					} else if(mHandover){
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1, 3 },
								new String[] { titls[0], titls[1], titls[3] }));
						mTabs = new int[] { 0, 1, 3 };
						mMousiokuri = 2;
					}else{
						mPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
								new int[] { 0, 1 },
								new String[] { titls[0], titls[1] }));
						mTabs = new int[] { 0, 1 };
					}
				}

				if (savedPageNum != -1) {
					int pageNum = 1;
					for (int i = 0; i<mTabs.length; i++){
						if (savedPageNum == mTabs[i]) {
							pageNum = i;
							break;
						}
					}
					mPager.setCurrentItem(pageNum);
				} else{
					// カレンダーではなくサービスからスタートさせる
					mPager.setCurrentItem(1);
				}
			}
		}

		// Page fragments are found by the tag FragmentPagerAdapter gives them, made of the pager
		// id and the item id, which defaults to the position. So mMousiokuri and mTabNotification
		// must hold positions, not page kinds.
		mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				// 申し送りの画面が表示された場合に再描画を行う
				if(arg0 == mMousiokuri && mRefView){
					// "android:switcher:"のprefix + ViewPagerのID
					Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + mMousiokuri);
					if (fragment != null && fragment instanceof RefreshEvent )
						((RefreshEvent) fragment).onRefresh();
					mRefView = false;
				}
				// 通知履歴の画面が表示された場合
				if(AppCommon.isSmaCARE()&& arg0 == mTabNotification){
					Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + mTabNotification);
					if (fragment != null && fragment instanceof RefreshEvent )
						((RefreshEvent) fragment).onRefresh();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

			@Override
			public void onPageScrollStateChanged(int state) {}
		});
		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.pager_tab_strip);
		tabs.setBackgroundColor(ContextCompat.getColor(this, R.color.toolbar_background));
		tabs.setIndicatorColor(Color.WHITE);
		tabs.setTextColor(Color.WHITE); // setIndicatorColor だけ変更しても、setTextColor しないと、title は黒くなる。
		tabs.setShouldExpand(true); // ラベルのサイズを画面幅に合わせる。
		tabs.setViewPager(mPager);
		// The drawer is built after the pager. onSuccess rebuilds it when the safety-check flag
		// changes, and on every success for one variant.
		makeDrawer();

		Intent optIntent = getIntent();
		// 未読の通知・チャットがあるか
		if (AppCommon.isSmaCARE()) {
		boolean detectShowUnreadNotifyMsg = optIntent.getBooleanExtra("detect_show_unread_notify_msg", false);
			ImageView imageViewUnreadNotifies = (ImageView) findViewById(R.id.unreadNotifiyStatus);
			imageViewUnreadNotifies.setVisibility(View.GONE);
			if (AppCommon.getPrefData("UnreadNotifiesEngageStatus", false)
					&& mPushNotification) {
				imageViewUnreadNotifies.setVisibility(View.VISIBLE);
				imageViewUnreadNotifies.setImageResource(R.drawable.available_unread_notify);

				if (detectShowUnreadNotifyMsg)
					Toast.makeText(this, getString(R.string.unread_notification_message_annouce), Toast.LENGTH_LONG).show();
			}
		}

		// Today's schedule is fetched again when the launcher asked for it after a task, or when a
		// cancelled service left data still waiting to sync. In the second case the cancelled flag
		// is lowered so the next start does not repeat the fetch.
		boolean detectReloadForTask = optIntent.getBooleanExtra("detect_reload_for_task", false);
		boolean serviceCancelledReSend = (AppCommon.getServiceCancelledFlg() && AppCommon.IsNeedSync()) ? true : false;
		if (detectReloadForTask || serviceCancelledReSend){
			// 一覧を再取得する
			getDataByDate(Calendar.getInstance());
			if (serviceCancelledReSend){
				MyLog.out(this, getString(R.string.MyLogOutHelperTopCancelledServiceReSend));
				AppCommon.setServiceCancelledFlg(false);
			}
		}

		// android13(API33)以上はPOST_NOTIFICATIONSのパーミッションがあるか確認
		if(Build.VERSION.SDK_INT >= 33){
			checkForPermissionRequest(CommonFragmentActivity.PERMISSION_POST_NOTIFICATIONS, POST_NOTIFICATIONS_CODE);
		}
	}

	/**
	 * True as soon as any connection's record reports in-house support, and false for an empty
	 * array. onSuccess calls it again and compares the result with mCheckKannai.
	 */
	private boolean isKannai(){
		for (UserDataBase ud : currentRecords) {
			if(ud.isKannai())
				return true;
		}
		return false;
	}

	/**
	 * Loads the records lazily when the array is still null. connid must be a valid index, since
	 * the array is indexed directly.
	 */
	@Override
	protected UserDataBase getCurrentRecord(int connid){
		if( currentRecords == null )
			currentRecords = AppCommon.getRecords(this);
		return currentRecords[connid];
	}


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The calendar button opens CalendarActivity with AppCommon's month-day data. The date picked
	 * there comes back under INTENT_CalendarActivity.
	 */
	@Override
	public void onClick(View v) {
		MyLog.out(this, "カレンダーボタン");

		startCalendarActivity(AppCommon.getMonthdays());
	}

	/**
	 * Restores the two values saved below. Everything else is rebuilt by onCreate.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mRiyousyaId = savedInstanceState.getInt("mRiyousyaId");
		mKaigosya_card = savedInstanceState.getString("mKaigosya_card");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 画面破棄からの復帰に必要な変数
		outState.putInt("mRiyousyaId", mRiyousyaId);
		outState.putString("mKaigosya_card", mKaigosya_card);
	};

	/**
	 * Resolves a user id on a loader thread, either from a card tag or from a known id. It commits
	 * the record and returns a Bundle with connid and riyousya (plus mode in the id path), or null
	 * when nothing was found. setArgs builds the Bundle that the constructor reads back.
	 */
	public static class AsyncGetRiyousya extends AsyncTaskLoader<Bundle> {
		String mTag;
		Context mContext;
		UserDataBase mUd;
		int mRiyousya_id;
		int mConnid;
		int mMode;
		Bundle mData;

		public static Bundle setArgs(int connid, int riyousyaid, String tag, int mode){
			Bundle args = new Bundle();
			args.putInt("connid", connid);
			args.putInt("riyousya_id", riyousyaid);
			// Leaving the tag out makes the loader take the id path in loadInBackground.
			if( tag != null )
				args.putString("tag", tag);
			args.putInt("mode", mode);

			return args;
		}

		public AsyncGetRiyousya(Context context, Bundle args) {
			super(context);
			mContext = context;
			mConnid = args.getInt("connid");
			mRiyousya_id = args.getInt("riyousya_id");
			mTag = args.getString("tag");
			mMode = args.getInt("mode");
			// The record is fetched once at construction, so loadInBackground updates and commits
			// that same object.
			mUd = AppCommon.getCurrentRecord(mConnid);
			mData = null;
		}

		@Override
		public Bundle loadInBackground() {
			Bundle data = null;
			try {
				// Card path: the card id is looked up first, and 0 means not found, so a second
				// lookup by tag follows. A result that is still 0 is kept only when the tag is a
				// hospital card; otherwise null is returned. This path does not put mode in the
				// result, so onLoadFinished reads 0.
				if( mTag != null ){
					mRiyousya_id = mUd.getRiyousyaIDfromCardID(mTag);
					if( mRiyousya_id == 0 ){
						try {
							mRiyousya_id = mUd.getRiyousya(mTag);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if( mRiyousya_id == 0 && mUd.IsHospitalCard(mTag) == false )
						return null;
					mUd.Commit( mContext );

					data = new Bundle();
					data.putInt("connid", mConnid);
					data.putInt("riyousya", mRiyousya_id);
				} else {
					// Id path: after the fetch, the id must appear in riyousyaDict for a result to
					// be built. Otherwise data stays null and only a log line is written.
					mUd.getRiyousyaById(mRiyousya_id);
					if( mUd.riyousyaDict.containsKey(mRiyousya_id) != true ){
						Log.d(TAG, "why");
					} else {
						mUd.Commit( mContext );

						data = new Bundle();
						data.putInt("connid", mConnid);
						data.putInt("riyousya", mRiyousya_id);
						data.putInt("mode", mMode);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		}

		@Override
		public void deliverResult(Bundle data) {
			// Results arriving after a reset are dropped. Otherwise the result is cached so that
			// onStartLoading can deliver it again without another load.
			if (isReset()) {
				return ;
			}

			mData = data;

			super.deliverResult(data);
		}

		@Override
		protected void onStartLoading() {
			// A cached result is delivered again, and a load is forced only when nothing is cached
			// yet.
			if (mData != null){
				deliverResult(mData);
			}

			// データのセットが行われているか
			if (mData == null){
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			cancelLoad();
		}

		@Override
		protected void onReset() {
			super.onReset();
		}
	}

	/**
	 * month uses Calendar's zero-based numbering, because the drawer passes Calendar.MONTH
	 * unchanged.
	 */
	public void startWorkingActivity(int year, int month, int day){
		Intent intent = new Intent();
		intent.putExtra("year", year);
		intent.putExtra("month", month);
		intent.putExtra("day", day);
		intent.setClass(this, HelperWorkingActivity.class);
		startActivityForResult(intent, INTENT_HelperWorkingActivity);
	}

	// 指定したテキストの項目を1件取り除く
	private JumpItem[] deleteJumpItem(String text, JumpItem[] items){
		List<JumpItem> list = new ArrayList<JumpItem>(Arrays.asList(items));
		// index stops at the first entry whose text matches. Callers must pass a text that is
		// present: with no match index equals items.length, which List.remove rejects.
		int index = 0;
		for( int i = 0; i < items.length && !items[i].text.equals(text); i++ )
			index++;
		list.remove(index);
		return list.toArray(new JumpItem[0]);
	}

	/**
	 * Builds the drawer from a fixed menu in which each real entry is followed by an icon-0
	 * separator. Entries (and their separators) that the current flags disallow are removed, then
	 * the list is bound with a click handler that switches on the entry text. The handler resolves
	 * positions through the same filtered array given to the adapter, so both must stay in step.
	 */
	private void makeDrawer(){
		mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
		// Separators have icon 0 and a unique text so that deleteJumpItem can remove them by name.
		JumpItem[] items = {
				new JumpItem(R.drawable.ic_schedule_black_24dp, "今日"),
				new JumpItem(R.drawable.ic_schedule_black_24dp, "明日"),
				new JumpItem(0, "ic_schedule_block"),
				new JumpItem(R.drawable.ic_action_anpi_kakunin, "安否確認"),
				new JumpItem(0, "ic_action_anpi_kakunin_block"),
				new JumpItem(R.drawable.ic_action_users_page, "利用者情報"),
				new JumpItem(0, "ic_action_users_page_block"),
				new JumpItem(R.drawable.ic_settings_black_24dp, "設定"),
				new JumpItem(0, "ic_setting_block"),
				new JumpItem(R.drawable.ic_license_24, "ライセンス情報"),
				new JumpItem(0, "ic_license_block"),
				new JumpItem(R.drawable.ic_exit_to_app_black_24dp, "アプリを終了")};
		// 安否確認が無効の場合はメニューから外す
		if( !AppCommon.getPrefData("AnpiKakunin", false) )
			items = deleteJumpItem("ic_action_anpi_kakunin_block", deleteJumpItem("安否確認", items));
		// 利用者情報はサービスサイトで利用可能な場合のみ表示する
		if( !AppCommon.isSOMPO() || (AppCommon.isSOMPO() && !checkViewUserInfoActivity()) )
			items = deleteJumpItem("ic_action_users_page_block", deleteJumpItem("利用者情報", items));

		mGestureDetector = new GestureDetector(getApplicationContext(), new GestureDetector.SimpleOnGestureListener(){
			@Override
			public boolean onSingleTapUp(MotionEvent e){
				return true;
			}
		});

		// The worker header is filled only when AppCommon has a worker record. The id is
		// zero-padded to four digits, so 42 is shown as 0042.
		UserDataBase kaigosya = AppCommon.getKaigosya();
		if( kaigosya != null ){
			((TextView) findViewById(R.id.drawer_current_person_code)).setText(String.format("%04d", kaigosya.kaigosya_id));
			((TextView) findViewById(R.id.adrwer_current_person_kana)).setText(kaigosya.kaigosya.kana);
			((TextView) findViewById(R.id.adrwer_current_person_name)).setText(kaigosya.kaigosya.name);
		}

		DrawerAdapter adapter = new DrawerAdapter(this, items);
		final JumpItem[] jumps = items;
		adapter.setOnItemClickListener(new DrawerAdapter.OnItemClickListener(){
			@Override
			public void onItemClick(DrawerAdapter drawerAdapter, int position){
				// Matching is by display text, so renaming a menu entry means changing its case
				// label too.
				switch(jumps[position].text){
				case "利用者情報":
					startSelectUserInfoActivity();
					break;
				case "アプリを終了":
					// Exit first checks for unsent data. If there is any, the send dialog is shown
					// instead of the exit dialog, and the handler returns before closing the
					// drawer.
					if( SendDataIfNeed("") )
						return;
					showExitDialog();
					break;
				case "今日":
					{
						Calendar c = Calendar.getInstance();
						startWorkingActivity(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
						break;
					}
				case "明日":
					{
						Calendar c = Calendar.getInstance();
						// Calendar.add rolls the month and year, so on the last day of a month,
						// tomorrow falls in the next month.
						c.add(Calendar.DAY_OF_MONTH, 1);
						startWorkingActivity(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
						break;
					}
				case "設定":
					// Light builds open the connection settings screen directly, through
					// connectEdit, which also takes the flag baselines.
					if( AppCommon.isLight() )
						connectEdit();
					else
						showSettingActivity();
					break;
				case "ライセンス情報":
					startShowLicenseActivity();
					break;
				case "安否確認":
					{
						MyLog.out(getApplicationContext(), getString(R.string.AnpiKakuninPressBtn4DashBoard));
						// The connection is the first one with the safety-check switch on and
						// status 5, otherwise the last one checked. The same id is used for the
						// URL root and for the web view.
						String url = AppCommon.getUrlRoot(detectedRecordedAnpiKakuninMode()) + "../kanri/sso_login.php?anpi=mobile";
						startWebViewActivityAnpiKakunin(url, detectedRecordedAnpiKakuninMode());
						break;
					}
				case "問い合わせボット":
					{
						String chatbotUrl = AppCommon.getPrefData("ChatbotAccessUrl", "none");
						if( !chatbotUrl.equals("none") && !chatbotUrl.equals("") ){
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(chatbotUrl));
							startActivity(intent);
						}else
							showChatbotUnableToOpenDialog();
						break;
					}
				default:
					break;
				}
				// Runs after every entry except the exit path that raised the send dialog.
				mDrawerLayout.closeDrawers();
			}
		});
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setAdapter(adapter);
	}

	/**
	 * Opens the card reader for the current connection. The result arrives under
	 * INTENT_IDReadActivity and may start the service screen.
	 */
	public void startIDReadActivity(){
		Intent intent = new Intent();
		intent.putExtra("connectid", mConnId);
		intent.setClass(this, IDReadActivity.class);
		startActivityForResult(intent, INTENT_IDReadActivity);
	}

	/**
	 * Reopens the card reader in continue-service mode with the card id handed back by
	 * ServiceTopActivity. It uses the same request code, so the normal card-read result handling
	 * follows.
	 */
	public void startIDReadActivity4ContinueServiceMode(String csm_riyousya_card_id, boolean csm, int connId){
		MyLog.out(this, getString(R.string.MyLogOutStartIDReadForContinueServiceMode));
		Intent intent = new Intent();
		intent.putExtra("connectid", connId);
		intent.putExtra("csm_riyousya_card_id", csm_riyousya_card_id);
		intent.putExtra("continue_service_mode", csm);
		intent.setClass(this, IDReadActivity.class);
		startActivityForResult(intent, INTENT_IDReadActivity);
	}

	public void startCalendarActivity(int[] monthDays){
		Intent intent = new Intent();
		intent.putExtra("monthDays", monthDays);
		intent.setClass(this, CalendarActivity.class);
		startActivityForResult(intent, INTENT_CalendarActivity);
	}

	public void startSelectUnplannedTaskService(){
		showUnplannedTaskSelectDialog();
	}

	public void startSelectShowServiceOffice(){
		showSelectServiceOfficeDialog();
	}

	/**
	 * Throws when the service stored under editId belongs to a connection other than connId. The
	 * edit result is handled under its own request code.
	 */
	public void startServiceTopActivity4Edit(int connId, String editId) {
		ServiceData service = AppCommon.getCurrentRecord(connId).serviceDict.get(editId);
		if( service.connIndex != connId ){
			throw new RuntimeException("bad service id");
		}

		Intent intent = new Intent();
		intent.putExtra("editId", editId);
		intent.putExtra("connectid", connId);
		intent.setClass(this, ServiceTopActivity.class);
		startActivityForResult(intent, INTENT_ServiceTopActivity_Edit);
	}

	public void startInstructionsActivity(int connId, int mode, int r_id, String cdid) {

		Intent intent = new Intent();
		intent.putExtra("mode", mode);
		intent.putExtra("riyousya_id", r_id);
		intent.putExtra("service_id", cdid);
		intent.putExtra("connectid", connId);
		intent.setClass(this, InstructionsActivity.class);
		startActivityForResult(intent, INTENT_InstructionActivity);
	}

	public void startSelectUserActivity(){
		Intent intent = new Intent();
		intent.setClass(this, SelectFirstLetterActivity.class);
		startActivityForResult(intent, INTENT_SelectUserActivity);
	}

	/**
	 * The service is written to backup.txt and the record committed before launch. An unsuccessful
	 * edit result can then put the copy back into serviceDict.
	 */
	public void startInRoomActivity(int connId, String serviceId){
		// 通信失敗時に直前のserviceの状態を読み込めるようにバックアップする
		AppCommon.getCurrentRecord(connId).setService(serviceId);
		UserDataBase.StoreObject(this, AppCommon.getCurrentRecord(connId).serviceDict.get(serviceId), "backup.txt");

		AppCommon.getCurrentRecord(connId).Commit( this );
		Intent intent = new Intent();
		intent.putExtra("editId", serviceId);
		intent.putExtra("connectid",connId);
		intent.setClass(this, RoomRecordActivity.class);
		startActivityForResult(intent, INTENT_RoomRecordActivity_Edit);
	}

	/**
	 * Throws when the service's connection index differs from connId. The service is made current
	 * and committed before the task screen reads it.
	 */
	public void startTaskTopActivity(int connId, String serviceId, Boolean taskEditMode, Boolean isTaskUnplanned) {
		ServiceData service = AppCommon.getCurrentRecord(connId).serviceDict.get(serviceId);
		if( service.connIndex != connId ){
			throw new RuntimeException("bad service id");
		}

		AppCommon.getCurrentRecord(connId).setService(serviceId);
		AppCommon.getCurrentRecord(connId).Commit( this );

		Intent intent = new Intent();
		intent.putExtra("serviceId", serviceId);
		intent.putExtra("connectid",connId);
		intent.putExtra("taskEditMode", taskEditMode);
		intent.putExtra("isTaskUnplanned", isTaskUnplanned);
		intent.setClass(this, TaskTopActivity.class);
		startActivityForResult(intent, INTENT_TaskTopActivity);
	}

	/**
	 * The service id comes from UnplannedTaskSelectDialog. setUnplannedTask creates the service
	 * under that id before the task screen opens.
	 */
	public void startUnplannedTaskTopActivity(int connId, String serviceId, Boolean taskEditMode, String unplannedTaskName) {
		AppCommon.getCurrentRecord(connId).setUnplannedTask(serviceId, connId, unplannedTaskName);
		AppCommon.getCurrentRecord(connId).Commit( this );

		Intent intent = new Intent();
		intent.putExtra("serviceId", serviceId);
		intent.putExtra("connectid",connId);
		intent.putExtra("taskEditMode", taskEditMode);
		intent.putExtra("isTaskUnplanned", true);
		intent.setClass(this, TaskTopActivity.class);
		startActivityForResult(intent, INTENT_TaskTopActivity);
	}

	public void startWebViewActivity(String url) {
		Intent intent = new Intent();
		intent.setClass(this, WebViewActivity.class);
		WebViewActivity.setArg(intent, url);

		startActivity(intent);
	}

	public void startWebViewActivityIsKannaiIchiran(String linkUrl, int connid) {
		Intent intent = new Intent();
		WebViewActivity.setArg(intent, linkUrl);
		// isKannaiKiroku is true only when more than one connection is recorded.
		intent.putExtra("isKannaiKiroku",(AppCommon.getConnInfoCountRecorded() > 1 ? true:false));

		intent.putExtra("connectid", connid);
		intent.setClass(this, WebViewActivity.class);
		startActivityForResult(intent, INTENT_WebViewActivity4KannaiIchiran);
	}

	public void startWebViewActivityAnpiKakunin(String linkUrl, int connid) {
		Intent intent = new Intent();
		WebViewActivity.setArg(intent, linkUrl);
		intent.putExtra("mode", 7);
		intent.putExtra("connectid", connid);
		intent.setClass(this, WebViewActivity.class);
		startActivityForResult(intent, INTENT_WebViewActivityAnpiKakunin);
	}

	/**
	 * Takes the handover and push baselines before opening connection settings, so a later fetch
	 * can tell whether settings changed them. The result either wipes all data or, after a delay,
	 * refreshes push sign-in and facility switches.
	 */
	private void connectEdit(){
		 countSite = AppCommon.getConnInfoCount(this.getApplicationContext());
		// 申し送り表示切り替えの為、Flagを保持する
		mCheckHandover = AppCommon.getPrefData("showMoushiokuriStatus", false);
		mCheckPushNotification = AppCommon.getPrefData("pushNotificationStatus", false);

		Intent intent = new Intent();
		intent.setClass(this, ConnectActivity.class);
		startActivityForResult(intent, INTENT_ConnectActivity);
	}

	private void showSettingActivity(){
		Intent intent = new Intent();
		intent.setClass(this, OptionActivity.class);
		startActivityForResult(intent,INTENT_OptionActivity);
	}

	private void startShowLicenseActivity() {
		Intent intent = new Intent();
		intent.setClass(this, ShowLicenseActivity.class);
		startActivityForResult(intent,INTENT_ShowLicenseActivity);
	}

	private void startSelectUserInfoActivity(){
		MyLog.out(this, getString(R.string.MyLogOutPushUserSelBtn));
		Intent intent = new Intent();
		intent.setClass(this, SelectUsersInfoActivity.class);
		startActivityForResult(intent,INTENT_StartSelectUserInfoActivity);
	}

	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
	 * caught and printed here.
	 */
	@Override
	public void onPause() {
		Log.d("HelperTopActivity", "onPause()");
		super.onPause();
		try {
			// クラウドモード以外はBroadCastReceiverを解除
			if( !AppCommon.isSmaCARE() && !AppCommon.isOrix() )
				unregisterReceiver(networkStatusReceiver);

		} catch(IllegalArgumentException ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Compares the last sync time with now by year, month and date. On a change, the sync time is
	 * moved to now and mChangeDate is set for askReload. The list is then redrawn from the stored
	 * records without a fetch.
	 */
	@Override
	public void onResume() {
		Log.d("HelperTopActivity", "onResume()");
		super.onResume();
		if( !isSameDay(AppCommon.getLastSyncTime(), Calendar.getInstance())){
			AppCommon.setLastSyncTime();
			// 日付が変わったかどうか
			mChangeDate = true;
		}
		if( !AppCommon.isSmaCARE() && !AppCommon.isOrix() ){
			// ネットワーク検知用のBroadCastReceiver登録
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			if(Build.VERSION.SDK_INT >= 34)
				registerReceiver(networkStatusReceiver, filter, RECEIVER_NOT_EXPORTED);
			else registerReceiver(networkStatusReceiver, filter);
		}
		showlist(); // リストを更新するだけ。確認の必要なし
	}

	/**
	 * Returns true after a day change, but only when no time-difference check ran in between. The
	 * finally block clears both flags on every call, so an immediate second call returns false.
	 */
	public boolean askReload(){
		try {
			Log.d(TAG, "mChangeDate = " + mChangeDate);
			if( mChangeDate && !mChangeTimeFlg ){
				return true;
			}
			return false;
		}finally{
			mChangeDate = false;
			mChangeTimeFlg = false;
		}
	}

	/**
	 * Compares field by field and ignores the time of day. 31 January and 1 February differ in
	 * MONTH and DATE, so the result is false.
	 */
	private boolean isSameDay(Calendar a, Calendar b){
		for(int i : new int[]{Calendar.YEAR, Calendar.MONTH, Calendar.DATE}){
			if( a.get(i) != b.get(i) )
				return false;
		}
		return true;
	}

	/**
	 * Central handler for the child screens. Several branches launch the next screen of a chain
	 * (card read, then confirm or service, then continue), so state writes before each launch must
	 * stay in order.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d(TAG, "onActivityResult()");

		switch (requestCode) {
		case INTENT_InstructionActivity:
			// RESULT_OFFLINE from several child screens closes this screen as well.
			if(resultCode == RESULT_OFFLINE){
				finish();
			}

			break;
		case INTENT_WebViewActivity4KannaiIchiran:
			if(resultCode == RESULT_OFFLINE)
				finish();

			break;
		case INTENT_IDReadActivity:
			// After a successful card read, the connection id comes from the reader. The real
			// start time is recorded if it is already set. Then one of three screens opens,
			// depending on the variant and the service code.
			if (resultCode == Activity.RESULT_OK) {
				MyLog.out(this, "IDReadActivity:OK");
				mConnId = data.getIntExtra("connectid", 0);
				ServiceData avgSD = AppCommon.getCurrentRecord(mConnId).service;
				if( avgSD !=null && avgSD.r_start_time != null){
					// サービス開始されたかどうか分かるように記録しておく
					AppCommon.setRealStartTimeOfNormalService(getApplicationContext(),
							mConnId, avgSD.r_start_time);
				}
				// オリックスの場合、サービスコードが0の場合のみ館内記録機能へ遷移する
				if(AppCommon.isOrix() && avgSD != null && avgSD.serviceCode != null && avgSD.serviceCode.startsWith("0")){
					Intent roomIntent = new Intent();
					roomIntent.putExtra("connectid", mConnId);
					roomIntent.putExtra("serviceMode", true);
					roomIntent.setClass(this, RoomRecordActivity.class);
					startActivityForResult(roomIntent, INTENT_RoomRecordActivity);
					break;
				}else if( AppCommon.isSmaCARE()){
					// The confirm URL carries the user id and the app version. avgSD must be
					// non-null on this path.
					String strUrl = AppCommon.getUrlInstGet(mConnId);
					String nextUrl = strUrl +
							"?mode=riyousya_rireki&id=" +
							Integer.toString(avgSD.riyousya_id) + "&v=" + AppCommon.appVersion;

					Intent newintent = new Intent();
					newintent.putExtra("url", nextUrl);
					newintent.putExtra("connectid", mConnId);
					newintent.setClass(this, ServiceConfirmActivity.class);
					startActivityForResult(newintent, INTENT_ServiceConfirmActivity);
				} else {
					// サービスのカードタッチと共にConnIdの記録を行う
					AppCommon.setServiceIn(this, mConnId);

					Intent newintent = new Intent();
					newintent.putExtra("editId", "");
					newintent.putExtra("connectid", mConnId);
					newintent.setClass(this, ServiceTopActivity.class);

					// The stored move-dialog time is read and then cleared, so a later launch does
					// not reuse it.
					int mDoudouTime = AppCommon.getIdouDialogTime(getApplicationContext());
					AppCommon.cleardouDialogTime(getApplicationContext());
					newintent.putExtra("ARGS_IDOU_DIALOG_TIME", mDoudouTime);

					startActivityForResult(newintent, INTENT_ServiceTopActivity);
				}
				// Old backups are cleared before the new snapshot, so serviceBeforeState holds the
				// state from before this service started.
				clearTempServiceData(mConnId);

				// 操作不可能な状態に陥った場合のためにサービスの状態のバックアップを取る
				UserDataBase currentRecord = AppCommon.getCurrentRecord(mConnId);
				// cloneCopy creates an object of the same type and copy fills it. The times are
				// cleared, so a restore drops any start or end recorded during the session. The
				// persisted key list lets a restart after a crash find the services that were
				// touched.
				if( currentRecord != null && currentRecord.service != null ){
					ServiceData cloneData = null; // バックアップするサービスデータ
					try {
						// 型だけ同じデータ生成
						cloneData = currentRecord.service.cloneCopy();
						// 各値コピー
						cloneData.copy(currentRecord.service);
						cloneData.r_start_time = null;
						cloneData.r_end_time = null;
						cloneData.select_start_time = null;
					} catch (CloneNotSupportedException e) {
						e.printStackTrace();
					}
					if( cloneData != null ){
						serviceBeforeState.put( currentRecord.service_id, cloneData);
						// アプリ落ちに対応するため選択されているサービスを保存
						ArrayList<String> tempList = new ArrayList<String>(serviceBeforeState.keySet());
						AppCommon.saveTempExecutedService(tempList);
					}
					currentRecord.commitTemporaryFile(this);
				}
			} else if( resultCode == RESULT_ERR_DIFF_TO_SERVER_TIME ){
				MyLog.out(this, "IDReadActivity:時刻差分検知");
				AppCommon.removeUnusedService();
				AppCommon.removeNewConnId();
				AppCommon.saveCurrentRecord(this);
				mChangeTimeFlg = true;
				showTimeDiffToServerErrDialog();
			} else {
				MyLog.out(this, "IDReadActivity:CANCEL");
				AppCommon.removeUnusedService();
				AppCommon.removeNewConnId();
				AppCommon.saveCurrentRecord(this);
				listUpdate();
			}
			break;

		case INTENT_HelperWorkingActivity:
			if(resultCode != RESULT_OFFLINE)
				listUpdate();
			else
				finish();
			break;

		case INTENT_ServiceTopActivity_Edit:
			// OK refreshes from the server and flags the handover page, while -2 shows a toast
			// only. On every path the list is redrawn and the in-service flag is cleared.
			if(resultCode == Activity.RESULT_OK){
				mRefView = true;
				reload(); // リスト取得
			}else if(resultCode == -2){
				Toast.makeText(this, R.string.serviceSendFailed, Toast.LENGTH_LONG).show();
			}
			listUpdate();
			AppCommon.setServiceOut(this);
			break;

		// Ends a service session. Continue, offline and continue-service-mode results chain to
		// another screen and break early. The other results fall through to the end-of-service
		// handling at the bottom.
		case INTENT_ServiceTopActivity:
			MyLog.deleteOldFils(this);
			UserDataBase.deleteObjectFile(this, "save.txt");
			boolean success = true;

			// Continuous service: SetContinuMode is false when the next service is the one that
			// started the chain. The new service is snapshotted only when no backup exists for its
			// id, so the earliest state is kept.
			if( resultCode == RESULT_CONTINUE){
				String code = data.getStringExtra("service_id_renzoku");
				int connid = data.getIntExtra("connectid", 0);
				String continuStartSid = data.getStringExtra("continu_start_sid");
				int continuStartNoTag = data.getIntExtra("continu_start_noTag", 0);
				Intent intent = new Intent();
				intent.putExtra("connectid", connid);
				intent.putExtra("SetContinuMode", continuStartSid.equals(code) ? false : true);
				intent.putExtra("setShowKeikaTime", false);
				long start_time = data.getLongExtra("continu_start_r_time_st",-1);
				intent.putExtra("continu_start_r_time_ht", start_time);
				intent.putExtra("continu_start_noTag", continuStartNoTag);
				currentRecord  = AppCommon.getCurrentRecord(connid);
				currentRecord.setServiceContinu(code,continuStartSid);
				intent.setClass(this, ServiceTopActivity.class);
				startActivityForResult(intent, INTENT_ServiceTopActivity);

				if (!serviceBeforeState.containsKey(currentRecord.service_id)){
					ServiceData cloneData = null; // バックアップするサービスデータ
					try {
						// 型だけ同じデータ生成
						cloneData = currentRecord.service.cloneCopy();

					} catch (CloneNotSupportedException e) {
					}

					if( cloneData != null ){
						// 各状態をコピー
						cloneData.copy(currentRecord.service);
						cloneData.r_start_time = null;
						cloneData.r_end_time = null;
						cloneData.select_start_time = null;
						serviceBeforeState.put(currentRecord.service_id, cloneData);
					}
					ArrayList<String> tempList = new ArrayList<String>(serviceBeforeState.keySet());
					AppCommon.saveTempExecutedService(tempList); // アプリ落ちに対応するため選択されているサービスを保存
				}
				break;
			}

			if( resultCode == RESULT_OFFLINE ){
				finish();
				break;
			}

			if( resultCode == RESULT_CONTINUE_SERVICE_MODE ){
				boolean mode = data.getBooleanExtra("continue_service_mode", false);
				int connid = data.getIntExtra("connectid", 0);
				String code = data.getStringExtra("csm_riyousya_card_id");

				// サービスが終了したのでフラグを降ろす
				AppCommon.setServiceOut(this);
				startIDReadActivity4ContinueServiceMode(code, mode, connid);
				break;
			}

			if (resultCode == Activity.RESULT_OK){
				MyLog.out(this, "ServiceTopActivity:OK");
				mRefView = true;
				clearTempServiceData(mConnId);
				reload(); // リスト更新
			} else if( resultCode == 13 ){
				if( serviceBeforeState.isEmpty() != true ){
					UserDataBase currentRecord = AppCommon.getCurrentRecord(mConnId);
					// The id of the service current in the record, whose notes are checked below.
					String selectedServiceId = (currentRecord != null) ? currentRecord.service_id : null;
					boolean isBikouInjected = false;
					if(currentRecord != null){
						HashSet<String> serviceIds = new HashSet<String>(serviceBeforeState.keySet());
						isBikouInjected = ( null != currentRecord.service.bikou && !currentRecord.service.bikou.isEmpty());
						for(String changedServiceId : serviceIds){
							if( currentRecord.serviceDict.containsKey(changedServiceId) == true ){
								// 申し送りが入力されている選択中のサービスは元に戻さない
								ServiceData afterChanged = currentRecord.serviceDict.get(changedServiceId);
								if(afterChanged != null && (!changedServiceId.equals(selectedServiceId) || !isBikouInjected)){
									afterChanged.copy(serviceBeforeState.get(changedServiceId));
									afterChanged.r_start_time = null;
									afterChanged.r_end_time = null;
									afterChanged.select_start_time = null;
								}

								// サービスの特記画像を削除する
								List<String> selectImages = TokkiImageUtility.getImagesFromServiceId(getApplicationContext(),
										changedServiceId, mConnId);
								for (String selectedImage : selectImages){
									try{
										deleteFile(selectedImage);
									} catch(Exception ex) { }
								}
							}
						}
					}
					clearTempServiceData(mConnId);
				}
				MyLog.out(this, getString(R.string.MyLogOutHelperTopAbortPlannedService));
			}else if( resultCode == RESULT_SUCCESS_CANCELLED_UNPLANNED_SERVICE ){ // 予定外サービスボタン
				MyLog.out(this, getString(R.string.MyLogOutHelperTopAbortUnPlannedService));
			} else if( resultCode == RESULT_SUCCESS_CANCELLED_SERVICE_FOR_SC ){
				MyLog.out(this, getString(R.string.MyLogOutHelperTopAbortUnPlannedServiceForSC));
			} else if( resultCode == -2){
				/*
				 * サーバーと通信ができなかった時に返される
				 * この時は前の状態に戻す為の処理をかける
				 */
				MyLog.out(this, getString(R.string.MyLogOutHelperTopFailedConncetion));
				Toast.makeText(this, R.string.serviceSendFailed, Toast.LENGTH_LONG).show();
				if( serviceBeforeState.isEmpty() != true){
					UserDataBase currentRecord = AppCommon.getCurrentRecord(mConnId);
					boolean isBikouInjected = false;
					if( !AppCommon.isSmaCARE() && currentRecord != null ){
						String finishedService = currentRecord.service_id;
						isBikouInjected = ( null != currentRecord.service.bikou && !currentRecord.service.bikou.isEmpty());
						// 申し送りと状態は更新後のものを残す
						ServiceData reloaded = serviceBeforeState.get(finishedService);
						if( reloaded != null ){
							reloaded.bikou = currentRecord.service.bikou;
							reloaded.status = currentRecord.service.status;
							reloaded.edited_seq = currentRecord.service.edited_seq;
						}

						HashSet<String> serviceIds = new HashSet<String>(serviceBeforeState.keySet());
						for(String changedServiceId :  serviceIds){
							if( currentRecord.serviceDict.containsKey(changedServiceId) == true ){
								ServiceData beforeChanged = serviceBeforeState.get(changedServiceId);
								ServiceData afterChanged = currentRecord.serviceDict.get(changedServiceId);
								if(afterChanged != null && beforeChanged != null){
									if( isBikouInjected && finishedService.equals(changedServiceId) ){
										// 申し送りが入力されている場合は移動タブの値を引き継ぐ
										beforeChanged.copyIdouTabInfor(afterChanged);
									}else{
										beforeChanged.r_start_time = null;
										beforeChanged.r_end_time = null;
										beforeChanged.select_start_time = null;
									}
									afterChanged.copy(beforeChanged);
								}

								// サービスの特記画像を削除する
								List<String> selectImages = AppCommon.getImagesFromServiceId(getApplicationContext(),
										changedServiceId, mConnId);
								for (String selectedImage : selectImages){
									try{
										deleteFile(selectedImage);
									} catch(Exception ex) { }
								}
							}
						}
					}
					clearTempServiceData(mConnId);
				}
			} else{
				MyLog.out(this, getString(R.string.MyLogOutHelperTopOccurUnknownError));
				success = false;
			}
			// Every path that reaches this point clears the real start time.
			AppCommon.clearRealStartTimeOfNormalService(getApplicationContext(), mConnId);

			showActivityAfterEndOfService(success, resultCode);
			break;

		case INTENT_RoomRecordActivity:
			// A non-OK result removes the service created by startRoomRecord. Status 1 in the
			// result starts another room record for the same user.
			if(resultCode != Activity.RESULT_OK){
				AppCommon.getCurrentRecord(mConnId).serviceDict.remove(AppCommon.getCurrentRecord(mConnId).service_id);
				AppCommon.getCurrentRecord(mConnId).Commit(this);
			}else
				reload();
			int applicationSt = (data != null) ? data.getIntExtra("status", 0) : 0;
			if(applicationSt == 1)
				startRoomRecord(mConnId, mRiyousyaId);
			else{
				currentRecords = AppCommon.getRecords(this);
				listUpdate();
				mRefView = true;
			}
			break;
		case INTENT_RoomRecordActivity_Edit:
			if (resultCode == RESULT_CONNECT_CANCELLED){
				Toast.makeText(this, getString(R.string.connectCancelledMsgEditService), Toast.LENGTH_LONG).show();
			}
			// These three results keep the edit and refresh. Any other result puts backup.txt back
			// in the current service id's slot, provided the stored connection index still
			// matches.
			if(resultCode == RESULT_EDIT_ROOMRECORD_LIMIT_MODE || resultCode == RESULT_CONNECT_CANCELLED || resultCode == Activity.RESULT_OK){
				listUpdate();
				mRefView = true;
				reload();
			}else{
				// レコードデータを復元する
				ServiceData cloneSaved  = (ServiceData) UserDataBase.LoadObject(this, "backup.txt");
				if(cloneSaved != null){
					UserDataBase db = AppCommon.getCurrentRecord(cloneSaved.connIndex);
					if( db.getConnId() == cloneSaved.connIndex){
						// connIndex の場所にこのサービスを復元させる
						db.serviceDict.put(db.service_id, cloneSaved);
						db.Commit(HelperTopActivity.this);
					}
				}
			}
			break;
		case INTENT_SendLog:
			break;
		case INTENT_CalendarActivity:
			// カレンダー表示
			if (resultCode == Activity.RESULT_OK && data != null) {
				Calendar date = Calendar.getInstance();
				date.set(data.getIntExtra("year", date.get(Calendar.YEAR)),
						 data.getIntExtra("month", date.get(Calendar.MONTH)),
						 data.getIntExtra("day", date.get(Calendar.DAY_OF_MONTH)),
						 0,0,0);
				date.set(Calendar.MILLISECOND, 0);
				getDataByDate(date);
				MyLog.out(this, "カレンダー選択：" + date.getTime().toLocaleString());
			}
			break;
		case INTENT_SendDataActivity:
			// If data still needs syncing after the send screen, the resend dialog appears.
			// Otherwise downloaded files are removed and the screen closes.
			if(AppCommon.IsNeedSync())
				showReSendDialog();
			else{
				existFileDelete( mConnId );
				finish();
			}
			break;
		case INTENT_SelectUserActivity:

			if (resultCode == Activity.RESULT_OK) {
				String code = data.getStringExtra("CardID");
				int mode = data.getIntExtra("mode", 0);
				int connId = data.getIntExtra("connectid", 0);
				mRiyousyaId = data.getIntExtra("UserID", 0);
				// Marks the time-difference check as done, so askReload does not ask again right
				// after this user is chosen.
				mChangeTimeFlg = true; // 時刻差分チェックを行ったと判断させる
				startKannaiKiroku(connId, mRiyousyaId, code, mode);
			} else if( resultCode == RESULT_ERR_DIFF_TO_SERVER_TIME ){
				mChangeTimeFlg = true; // 時刻差分チェックを行ったと判断させる
				showTimeDiffToServerErrDialog();
			}
			break;
		case INTENT_ConnectActivity:
			Log.d(TAG, "INTENT_ConnectActivity");
			// OK wipes all data and closes. Otherwise the records reload and, 5000 ms later on a
			// short-lived HandlerThread, resetupCurrentFlag runs and the thread quits. That work
			// runs off the main thread.
			if (resultCode == Activity.RESULT_OK) {
				// 登録済み情報を削除して終了する
				deleteAllData();
				finish();
			}
			else {
				currentRecords = AppCommon.getRecords(this);
				reload(); // ユーザーリスト取得
				// 一定時間待ってからフラグを設定し直す
				final HandlerThread trd = new HandlerThread("test");
				trd.start();
				Handler handler = new Handler(trd.getLooper());
				handler.postDelayed(new Runnable(){
					@Override
					public void run() {
						resetupCurrentFlag();
						trd.quit();
					}
				}, 5000);
			}
			break;

		// The list is redrawn first, then a time-difference error or an update request from the
		// loading screen is handled.
		case INTENT_UserLoadingActivity:
			listUpdate();
			if( resultCode == RESULT_ERR_DIFF_TO_SERVER_TIME ){ // 時刻差分失敗
				mChangeTimeFlg = true; // 時刻差分チェックを行ったと判断させる
				showTimeDiffToServerErrDialog();
			}
			if( resultCode == UserLoadingActivity.RESULT_UPDATE_LIST)
				reload();
			break;
		case INTENT_ServiceConfirmActivity:
			// A confirmed service marks the connection as in service and opens the service screen.
			// A cancel discards the unused service as the card-read cancel does.
			if (resultCode == Activity.RESULT_OK) {
				int connid = data.getIntExtra("connectid", mConnId);
				AppCommon.setServiceIn(this, connid);
				Intent newintent = new Intent();
				newintent.putExtra("editId", "");
				newintent.putExtra("connectid", connid);
				newintent.setClass(this, ServiceTopActivity.class);
				startActivityForResult(newintent, INTENT_ServiceTopActivity);
			} else {
				MyLog.out(this, "ServiceComfirm:CANCEL");
				AppCommon.removeUnusedService();
				AppCommon.removeNewConnId();
				AppCommon.saveCurrentRecord(this);
				listUpdate();
			}
			break;
		// Every task result first deletes the saved snapshot file. Start and cancel results reopen
		// TaskTopActivity with resultMode set, so the task chain goes on until a finishing result
		// arrives.
		case INTENT_TaskTopActivity:
			UserDataBase.deleteObjectFile(this, "save.txt");
			Intent taskIntent = new Intent();
			switch(resultCode){
			case RESULT_TASK_END_OF_CONNECTION_4_EDIT:
				if( AppCommon.isTaskService(this) )
					AppCommon.setTaskServiceOut(this);
				break;
			// Shows its own dialog and then falls into the next case, so the time-difference
			// dialog appears as well.
			case RESULT_TASK_ERR_RESTART_DETECT:
				{
					if( AppCommon.isTaskService(this) )
						AppCommon.setTaskServiceOut(this);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getString(R.string.TaskRestartFailedForTitle))
							.setMessage(getString(R.string.TaskRestartFailedForHelperTopMsg))
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									reload();
									dialog.dismiss();
								}
							});
					builder.show();
				}
				// 続けて時刻差分ダイアログも表示する
			case RESULT_ERR_DIFF_TO_SERVER_TIME:
				mChangeTimeFlg = true;
				showTimeDiffToServerErrDialog();
				break;
			case RESULT_TASK_START:
				{
					int connid = data.getIntExtra("connectid", 0);
					String serviceId = data.getStringExtra("service_id");
					boolean startFlg = data.getBooleanExtra("start_flg", false);
					boolean taskEditMode = data.getBooleanExtra("taskEditMode", false);
					boolean isTaskUnplanned = data.getBooleanExtra("isTaskUnplanned", false);
					AppCommon.setTaskServiceIn(this, connid, serviceId);
					taskIntent.putExtra("connectid", connid);
					taskIntent.putExtra("serviceId", serviceId);
					taskIntent.putExtra("start_flg", startFlg);
					taskIntent.putExtra("taskEditMode", taskEditMode);
					taskIntent.putExtra("resultMode", RESULT_TASK_START);
					taskIntent.putExtra("isTaskUnplanned", isTaskUnplanned);
					taskIntent.setClass(this, TaskTopActivity.class);
					startActivityForResult(taskIntent, INTENT_TaskTopActivity);
					break;
				}
			case RESULT_TASK_CANCELLED:
				{
					int connid = data.getIntExtra("connectid", 0);
					String serviceId = data.getStringExtra("service_id");
					boolean startFlg = data.getBooleanExtra("start_flg", false);
					boolean taskEditMode = data.getBooleanExtra("taskEditMode", false);
					boolean isTaskUnplanned = data.getBooleanExtra("isTaskUnplanned", false);
					if( AppCommon.isTaskService(this) )
						AppCommon.setTaskServiceOut(this);
					taskIntent.putExtra("connectid", connid);
					taskIntent.putExtra("serviceId", serviceId);
					taskIntent.putExtra("start_flg", startFlg);
					taskIntent.putExtra("taskEditMode", taskEditMode);
					taskIntent.putExtra("resultMode", RESULT_TASK_CANCELLED);
					taskIntent.putExtra("isTaskUnplanned", isTaskUnplanned);
					taskIntent.setClass(this, TaskTopActivity.class);
					startActivityForResult(taskIntent, INTENT_TaskTopActivity);
					break;
				}
			case RESULT_TASK_BACKBUTTON_FINISH:
				listUpdate();
				if( AppCommon.isTaskService(this) )
					AppCommon.setTaskServiceOut(this);
				break;
			case RESULT_TASK_END_OF_CONNECTION:
				getDataByDate(Calendar.getInstance());
				if( AppCommon.isTaskService(this) )
					AppCommon.setTaskServiceOut(this);
				break;
			case RESULT_OFFLINE:
				finish();
				break;
			default:
				if( AppCommon.isTaskService(this) )
					AppCommon.setTaskServiceOut(this);
				MyLog.out(this, "HelperTopActivity:INTENT_TaskTopActivity:defaultCase");
				break;
			}
			break;
		case INTENT_WebViewActivity:
			// which is chosen by the web view. 1 and 2 open the management and operations pages. 4
			// starts a service by card read, after a reload first when facility mode is on. Any
			// non-OK return leads to the send-or-exit flow, like the back key.
			if( resultCode == RESULT_OK && data != null ){
				int which = data.getIntExtra("which",0);
				switch(which){
				case 0:
					if(AppCommon.SettinShisetsu_mode)
						reload();
					break;
				case 1:
					startKanri();
					break;
				case 2:
					startKadou();
					break;
				case 3:
					break;
				case 4:
					{
						final int connId = data.getIntExtra("connectid", 0);
						final String serId = data.getStringExtra("service_id");
						if(AppCommon.SettinShisetsu_mode){
							reloadWithCallBack(new OnReloadComplete() {
								@Override
								public void onComplete() {
									startService(serId, connId);
								}
							});
						}else startService(serId, connId);
						break;
					}
				default:
					if(AppCommon.SettinShisetsu_mode)
						reload();
					break;
				}
			}else{
				if( SendDataIfNeed("") )
					return;
				showExitDialog();
			}
			break;
		}
	}

	/**
	 * getServiceInfo gives the connection still marked as in service, or -1. A failure with a
	 * registered service reopens that service screen. Otherwise unused services are dropped,
	 * records are reloaded and the in-service flag is cleared. On the cloud variant no fetch runs,
	 * and an offline warning may appear.
	 */
	private void showActivityAfterEndOfService(boolean success, int mode){
		int serviceConnId = AppCommon.getServiceInfo(this);
		if( (success != true) && serviceConnId != -1 ){
			MyLog.out(this, getString(R.string.MyLogOutHelperTopOccurUnknownError4RestartServiceTopAct));
			Intent newintent = new Intent();
			newintent.putExtra("editId", "");
			newintent.putExtra("connectid", serviceConnId);
			newintent.setClass(this, ServiceTopActivity.class);
			startActivityForResult(newintent, INTENT_ServiceTopActivity);
		}else{
			AppCommon.removeUnusedService();
			AppCommon.removeNewConnId();
			AppCommon.saveCurrentRecord(HelperTopActivity.this);
			if( success != true ){
				MyLog.out(this, getString(R.string.MyLogOutHelperTopOccurUnknownError4FaildGetConnId));
			}
			if( AppCommon.isSmaCARE() && checkNetworkStatusIsOffline() ){
				Toast.makeText(this, getString(R.string.DetectNetworkStatusIsOffline), Toast.LENGTH_SHORT).show();
				MyLog.out(this, getString(R.string.MyLogOutAsyncServerForPlanListFailed));
			}
			currentRecords = AppCommon.getRecords(HelperTopActivity.this);
			if( !AppCommon.isSmaCARE())
				reload();
			listUpdate();

			// サービスが終了したのでフラグを降ろす
			AppCommon.setServiceOut(this);
		}
	}

	/**
	 * Packs the loader arguments and hands them to UserLoadingActivity, which returns under
	 * INTENT_UserLoadingActivity.
	 */
	private void startKannaiKiroku(int connid, int riyousyaId, String tag, int mode){
		Bundle args = AsyncGetRiyousya.setArgs(connid, riyousyaId, tag, mode);
		Intent intent = new Intent();
		intent.putExtra("args", args);
		intent.setClass(this, UserLoadingActivity.class);
		startActivityForResult(intent, INTENT_UserLoadingActivity);
	}

	/**
	 * Starts loading at once with forceLoad. Without args no loader is created.
	 */
	@Override
	public Loader<Bundle> onCreateLoader(int loaderId, Bundle args) {
		if (args != null) {
			AsyncGetRiyousya loader = new AsyncGetRiyousya(this, args);
			loader.forceLoad();
			return loader;
		}
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
		// mode 0 opens a room record for the user, and any other mode opens the user's record page
		// in a web view. A null result means the user could not be resolved.
		if (data != null) {
			int connid = data.getInt("connid");
			int riyousyaId = data.getInt("riyousya");
			int mode = data.getInt("mode");
			if( mode == 0 )
				startRoomRecord(connid, riyousyaId);
			else startRiyousyaRecord(connid, riyousyaId);
		} else {
			Toast.makeText(this, "利用者情報が得られません", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onLoaderReset(Loader<Bundle> loader) {
		Log.d(TAG, "onLoaderReset()");
	}

	private void startService(String sid, int conid){
		Intent intent = new Intent();
		intent.putExtra("service_id", sid);
		intent.putExtra("connectid", conid);
		intent.setClass(this, IDReadActivity.class);
		startActivityForResult(intent, INTENT_IDReadActivity);
	}

	/**
	 * Creates a blank service for the user, stamps now as the real start, records the last
	 * location and commits, then opens the room record screen. Its result removes the service
	 * again unless it is OK.
	 */
	private void startRoomRecord(int connid, int riyousyaId){
        UserDataBase currentRecord = AppCommon.getCurrentRecord(connid);
        currentRecord.setService(currentRecord.MakeServiceData(riyousyaId, null,
                true, "", currentRecord.lastCheckItemsKey, currentRecord.lastCheckId));
        currentRecord.service.r_start_time = new Date();
        currentRecord.last_location = AppCommon.getLastLocation();
        currentRecord.service.noTag = 0;
        currentRecord.service.recordFlag = true;
        currentRecord.Commit(this);

        mConnId = connid;
        Intent intent = new Intent();
        intent.putExtra("connectid", connid);
        intent.setClass(this, RoomRecordActivity.class);
        startActivityForResult(intent, INTENT_RoomRecordActivity);
    }

	public void startRiyousyaRecord(int connid, int riyousyaId) {

		String url = detectJissekiKanriPage(connid, riyousyaId);

		Intent intent = new Intent();
		WebViewActivity.setArgs(intent, connid, url, 0, "", 0, false, true);
		intent.setClass(this, WebViewActivity.class);
		startActivityForResult(intent, INTENT_RiyousyaInfo);
	}

	/*
	 * 指定日の予定一覧を取得する
	 * */
	public void getDataByDate(Calendar date){
		// The worker id is refreshed from the current connection's record before fetching.
		if( currentRecords != null )	mKaigosya_id = currentRecords[mConnId].kaigosya_id;
		// For today, the task gets yesterday, tomorrow and today in that order, so today is the
		// last date fetched for each connection. Other dates get a single entry. The task is kept
		// in server so that onDestroy can close its progress dialog.
		if(AppCommon.isSameDay(date.getTime(), Calendar.getInstance().getTime())){
			Calendar daypast = Calendar.getInstance();
			daypast.add(Calendar.DAY_OF_MONTH, -1);
			final Calendar today = Calendar.getInstance();
			final Calendar dayafter = Calendar.getInstance();
			dayafter.add(Calendar.DAY_OF_MONTH, 1);
			server = new AsyncGetDaySchedule(this, mKaigosya_card, mKaigosya_id);
			// 今日の場合は前日と翌日も含めて取得する
			server.execute(daypast.getTime(), dayafter.getTime(), today.getTime());
		}else{
			server = new AsyncGetDaySchedule(this, mKaigosya_card, mKaigosya_id);
			// 1日分だけ取得する
			server.execute(date.getTime());
		}
	}

	// 破棄時に進捗ダイアログを閉じる
	AsyncGetDaySchedule server;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if( server != null )
			server.dismissCancellableProgressDialog();
	}

	/**
	 * Same date logic as getDataByDate, with a callback run after super.onPostExecute. It neither
	 * refreshes mKaigosya_id nor stores the task in server.
	 */
	public void getDataByDateWithCallBack(Calendar date, OnReloadComplete onComplete){
		if(AppCommon.isSameDay(date.getTime(), Calendar.getInstance().getTime())){
			Calendar daypast = Calendar.getInstance();
			daypast.add(Calendar.DAY_OF_MONTH, -1);
			final Calendar today = Calendar.getInstance();
			final Calendar dayafter = Calendar.getInstance();
			dayafter.add(Calendar.DAY_OF_MONTH, 1);
			AsyncGetDaySchedule asyncServer = new AsyncGetDaySchedule(this, mKaigosya_card, mKaigosya_id);
			asyncServer.onReloadComplete = onComplete;
			asyncServer.execute(daypast.getTime(), dayafter.getTime(), today.getTime());
		}else{
			// １日分だけ取得する
			AsyncGetDaySchedule asyncServer = new AsyncGetDaySchedule(this, mKaigosya_card, mKaigosya_id);
			asyncServer.onReloadComplete = onComplete;
			asyncServer.execute(date.getTime());
		}
	}

	/**
	 * Fetches schedules for the connections in the background into the ud array it inherits. It
	 * OR-combines per-connection feature switches into global preferences and activity fields, and
	 * reports through onSuccess, onBadCondition or onSiteNotContainRyousya. doInBackground returns
	 * an empty string when nothing failed, or an error text.
	 */
	private class AsyncGetDaySchedule extends AsyncGetSchedule {
		OnReloadComplete onReloadComplete;
		Context context;
		int mKaigosyaId = 0;
		/**
		 * Set when safety-check data was resent during the fetch. onSuccess shows a toast for it.
		 */
		boolean anpi_checked_flg = false; // 一斉安否確認データの再送を行ったかどうか

		public AsyncGetDaySchedule(Context context, String card, int kaigosyaId, OnReloadComplete onReloadComplete) {
			super(context, card, kaigosyaId);
			this.context = context;
			this.onReloadComplete = onReloadComplete;
		}

		public AsyncGetDaySchedule(Context context, String card, int kaigosyaId) {
			super(context, card, kaigosyaId);
			this.context = context;
			this.mKaigosyaId = kaigosyaId;
		}

		@Override
		protected String doInBackground(Date... date) {
			String result = "";
			Date today = new Date();
			// 連続サービス記録設定を取得済みかどうか
			SparseBooleanArray flagsContinuousServiseSw = new SparseBooleanArray();
			// 未読の通知メッセージ数を集計済みかどうか
			SparseBooleanArray flagsForUnreadMessages = new SparseBooleanArray();
			try {
				// Pending data is sent first. A cancel at this point ends the fetch with the
				// generic error text.
				AppCommon.SendIfNeedDataCancellble(context);
				if( isCancelled() )
					throw new Exception();

				// Remote settings for each recorded connection are refreshed before any schedule
				// is read.
				for(int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++){
					RemoteSttings.setSettingsForAnpiKakuninMode(i);
					RemoteSttings.setSettingsForBusinessServiceMode(i);
					RemoteSttings.setKannaiTodayDispBtn(i);
					if(AppCommon.isSOMPO())
						RemoteSttings.setMyPageFlg(i);
				}

				// The flags start false and are OR-ed over every connection and date, so one
				// connection with a feature turns it on globally. For example, handover on for
				// connection 1 only still saves showMoushiokuriStatus as true.
				boolean isShisetu = false;		// 施設モード
				boolean isPushNofity = false;	// プッシュ通知
				boolean isHandOver = false;		// 申し送り
				int unreadNotifiesEngage = 0; // 未読の通知数
				boolean isAnpiKakuninMode = false; // 安否確認ボタン表示
				boolean isKannaiKirokuMode = false; // 館内記録ボタン表示
				boolean isBusinessMode = false;	// 業務機能サポート
				boolean isMyPageFlg = false; // マイページ機能サポートフラグ

				for( int i = 0; i < ud.length && isCancelled() != true; i++ ){
					RemoteSttings.getSettingForTokkiImagesMaxCount(i);

					// ud[i] is replaced with a fresh record before fetching. onSuccess later
					// copies only the records with syncFlag into ConnectInfo.
					ud[i] = new UserDataBase(i);

					// サーバーとの時刻差分チェック
					if( AppCommon.isCareWing() && receiveTimeDiffToServer(ud[i], this.kid, ud[i].getConnId()) ){
						return ERR_DIFF_TO_SERVER_MSG;
					}
					RemoteSttings.setSettingForIdouTime(i);

					for( int j = 0; j < date.length && isCancelled() != true; j++ ){

						boolean today_flag = AppCommon.isSameDay(today, date[j]);

						if( card != null )
							ud[i].getSchedule(card, date[j], today_flag);
						else ud[i].getSchedule(kid, date[j], today_flag);
						if( isCancelled() )
							break;

						AppCommon.setConnStatus(i, 5);
						// ステータスが取れた時点ですぐに施設モードの更新をかける
						RemoteSttings.setShisetuModeSetting(i);

						// A protocol version above 1 stops this connection's dates with an
						// update-needed message, which becomes the result.
						if(ud[i].protocolVersion != 0 && ud[i].protocolVersion > 1){
							AppCommon.setConnStatus(i, 4);
							result = "アプリの更新が必要です";
							break;
						}

						if( !ud[i].syncFlag ){
							AppCommon.setConnStatus(i, 3);
							break;
						}

						// The connection name is the first print text when there is one, otherwise
						// the login user id.
						if( ud[i].printTexts != null && ud[i].printTexts.length > 0 )
							AppCommon.setConnName(ud[i].getConnId(), ud[i].printTexts[0]);
						else AppCommon.setConnName(ud[i].getConnId(), AppCommon.getLoginUserID(i));

						if( ud[i] != null && ud[i].kaigosya != null ){
							isShisetu |= AppCommon.getPrefData("ShisetuSW_" + String.valueOf(i), false);
							if(isCancelled())
								throw new Exception();
						}

						if( ud[i] != null && ud[i].kaigosya != null ){
							isPushNofity |= ud[i].isSupport_show_push_notification();
							if(isCancelled())
								throw new Exception();
						}

						if( ud[i] != null && ud[i].kaigosya != null ){
							isHandOver |= ud[i].isSupportHandover();
							if(isCancelled())
								throw new Exception();
						}

						// スマートケアワーク用の連続サービス記録設定取得
						if( AppCommon.isSmaCARE() && ud[i] != null && ud[i].kaigosya != null && !flagsContinuousServiseSw.get(i)) {
							boolean service_show_continue_servise = RemoteSttings.getSettingsForContinueServiceRecMode(i);
							AppCommon.setPrefData("continuServiceRecSW_" + String.valueOf(i), service_show_continue_servise);
							// 2度読み取らないようにフラグの管理を行う
							flagsContinuousServiseSw.put(i, true);

							if( isCancelled() )
								throw new Exception();
						}

						if (AppCommon.isSmaCARE() && ud[i] != null && ud[i].kaigosya != null
								&& !flagsForUnreadMessages.get(i) && ud[i].unreadNotifiesNumsMap.get(i) != null){
							unreadNotifiesEngage += ud[i].unreadNotifiesNumsMap.get(i).unread_notifies;
							flagsForUnreadMessages.put(i, true);

							if( isCancelled() )
								throw new Exception();
						}

						if( isCancelled() )
							break;

						if( ud[i] != null && ud[i].kaigosya != null ){
							isAnpiKakuninMode |= AppCommon.getPrefData("MultiAnpiKakuninSW_" + String.valueOf(i), false);
							if(isCancelled())
								throw new Exception();
						}

						if( ud[i] != null && ud[i].kaigosya != null ){
							isKannaiKirokuMode |= AppCommon.getPrefData("KannaiTodayDispBtnSw_" + String.valueOf(i), false);
							if(isCancelled())
								throw new Exception();
						}

						if( ud[i] != null && ud[i].kaigosya != null ){
							isBusinessMode |= AppCommon.getPrefData("BusinessModeSupportFlgSW_" + String.valueOf(i), false);
							if(isCancelled())
								throw new Exception();
						}

						// サービスサイトはマイページの動作を接続先ごとに設定させる
						if(AppCommon.isSOMPO() && ud[i] != null && ud[i].kaigosya != null ){
							isMyPageFlg |= AppCommon.getPrefData("MyPageFlgSw_" + String.valueOf(i), false);
							if(isCancelled())
								throw new Exception();
						}

					}
					if(isCancelled())
						break;
				}

				// On the cloud variant only the unread flag is saved here. Otherwise facility mode
				// and handover are saved and mirrored into fields. These fields are compared with
				// their baselines in onSuccess.
				if(AppCommon.isSmaCARE()){
					AppCommon.setPrefData("UnreadNotifiesEngageStatus", unreadNotifiesEngage > 0);
				}else{
					AppCommon.setPrefData("ShisetuMode", isShisetu);
					AppCommon.SettinShisetsu_mode = isShisetu;

					AppCommon.setPrefData("showMoushiokuriStatus", isHandOver);
					mHandover = isHandOver;
				}

				AppCommon.setPrefData("pushNotificationStatus", isPushNofity);
				mPushNotification = isPushNofity;

				AppCommon.setPrefData("AnpiKakunin", isAnpiKakuninMode);

				// 館内機能のフラグ更新
				AppCommon.setPrefData("KannaiTodayDispBtn", isKannaiKirokuMode);
				mKannaiTodayDispBtn = isKannaiKirokuMode;

				AppCommon.setPrefData("BusinessModeSupportFlg", isBusinessMode);
				mIsBusiness = isBusinessMode;

				// サービスサイト用マイページ機能フラグ更新
				if(AppCommon.isSOMPO()){
					AppCommon.setPrefData("MyPageFlg", isMyPageFlg);
					myPageFlg = isMyPageFlg;
				}

				if( isCancelled() )
					throw new Exception();

				// Safety-check data is resent only when some connection has the feature on.
				if( isAnpiKakuninMode ){
					anpi_checked_flg = AppCommon.SendIfNeedAnpiDataCancellble(context);
				}

				if( isCancelled() )
					throw new Exception();

			} catch (IOException e) {
				String err_msg =  e.getMessage();
				if( err_msg != null )
					MyLog.out(context, err_msg);

				result = "サーバに接続できないため続行できません";
			} catch (Exception e) {
				String err_msg =  e.getMessage();
				if( err_msg != null )
					MyLog.out(context, err_msg);

				result = "通信エラーが発生したため続行できません";
			}
			return result;
		}

		@Override
		public void onBadCondition(String error_msg) {
			// A cancel replaces the message. With more than one connection, records that did sync
			// are kept and the sync time moves to now. With a single connection, only a cancel
			// shows a toast.
			Boolean cancelled = super.getCancelledStatus();

			if(cancelled)
				error_msg = getString(R.string.connectCancelledMsgUpdate);

			listUpdate();

			// 時刻差分の警告検知を行う
			if( error_msg.equals(ERR_DIFF_TO_SERVER_MSG)){
				Toast.makeText(context, getString(R.string.CheckDiffTimeFromServerDialogTitle), Toast.LENGTH_SHORT).show();
				return ;
			}

			if( AppCommon.getConnInfoCount(context) > 1) {
				// 他の接続先で成功した場合のデータは保存しておく
				Toast.makeText(context, error_msg, Toast.LENGTH_LONG).show();
				int countUseSuccess = 0;
				for( int i = 0; i < ud.length; i++ ){
					if( ud[i] != null && ud[i].syncFlag ){
						AppCommon.getConnInfo(context, i).currentRecord = ud[i];
						countUseSuccess++;
					}
				}
				if(countUseSuccess > 0){
					AppCommon.setLastSyncTime();
					listUpdate();
				}
			}else if(cancelled)
				Toast.makeText(context, error_msg, Toast.LENGTH_LONG).show();
		}

		@Override
		protected void onPostExecute(String msg){
			// The callback runs once super.onPostExecute has returned, and the time-difference
			// dialog follows.
			super.onPostExecute(msg);
			if(onReloadComplete != null)
				onReloadComplete.onComplete();
			if(msg != null && msg.equals(ERR_DIFF_TO_SERVER_MSG)){
				// 時刻のずれダイアログを表示する
				showTimeDiffToServerErrDialog();
			}
		}

		@Override
		public void onSuccess(String message){
			if( message != null && message.length() > 0 )
				Toast.makeText(context, message, Toast.LENGTH_LONG).show();
			// Only connections with syncFlag replace and commit their stored record. Failed
			// connections keep their old record.
			for( int i = 0; i < ud.length; i++ ){
				if( ud[i] != null && ud[i].syncFlag ){
					AppCommon.getConnInfo(context, i).currentRecord = ud[i];
					AppCommon.getConnInfo(context, i).currentRecord.Commit(context);
				}
			}
			AppCommon.setLastSyncTime();
			listUpdate();
			if( AppCommon.isSmaCARE() ){
				ImageView imageViewUnreadNotifies = (ImageView) findViewById(R.id.unreadNotifiyStatus);
				imageViewUnreadNotifies.setVisibility(View.GONE);
				if( AppCommon.getPrefData("UnreadNotifiesEngageStatus", false)
						&& mPushNotification ){
					imageViewUnreadNotifies.setVisibility(View.VISIBLE);
					imageViewUnreadNotifies.setImageResource(R.drawable.available_unread_notify);
					Toast.makeText(context, getString(R.string.unread_notification_message_annouce), Toast.LENGTH_LONG).show();
				}
			}
			// 一斉安否確認データの再送を行った場合の通知
			if (anpi_checked_flg)
				Toast.makeText(context, getString(R.string.anpi_kakunin_already_checked_when_resend), Toast.LENGTH_SHORT).show();
			mPager.getAdapter().notifyDataSetChanged();

			// タブ構成が変わった場合は現在のページを引き継いでActivityを作り直す
			if( (mHandover != mCheckHandover || mPushNotification != mCheckPushNotification || mCheckKannai != isKannai() ||
				(AppCommon.isSOMPO() && myPageFlg != mCheckMyPageFlg ))){
				Intent intent = new Intent(HelperTopActivity.this, HelperTopActivity.class);
				PagerAdapter pad = mPager.getAdapter();
				int pageNo = (pad instanceof SectionsPagerAdapter ) ? ((SectionsPagerAdapter) pad).getPageNo(mPager.getCurrentItem()) : -1;
				intent.putExtra(ARG_CURRENT_PAGE_NUM, pageNo);
				startActivity(intent);
				finish();
			}

			// The drawer is rebuilt when the safety-check flag changed, and on every success on
			// the variant whose user-info entry depends on fetched records.
			if( mCheckAnpiKakuniMode != AppCommon.getPrefData("AnpiKakunin", false) || AppCommon.isSOMPO() ){
				mCheckAnpiKakuniMode = AppCommon.getPrefData("AnpiKakunin", false);
				makeDrawer();
			}

			// Changes to the menu-related flags set isUpdate and move the baselines forward, so
			// the next success does not report them again.
			if( mKannaiTodayDispBtn != mCheckKannaiTodayDispBtn
					|| mIsBusiness != mCheckIsBusiness
					|| (AppCommon.isSOMPO() && myPageFlg != mCheckMyPageFlg )){
				isUpdate = true;
				mCheckKannaiTodayDispBtn = mKannaiTodayDispBtn;
				mCheckIsBusiness = mIsBusiness;
				mCheckMyPageFlg = myPageFlg;
			}

			// Every attached fragment, visible or not, is told to reload and to reset its flags.
			// isUpdate is then cleared.
			List<Fragment> fragments = getSupportFragmentManager().getFragments();
			if( fragments == null )
				return;

			for(Fragment f : fragments) {
				if( f instanceof IReloadFragment )
					((IReloadFragment) f).onReloadFragment(isUpdate);
				if( f instanceof OnFlagResetEvent )
					((OnFlagResetEvent) f).onFlagReSetUp();
			}
			// フラグのリセット
			isUpdate = false;
		}

		@Override
		public void onSiteNotContainRyousya(List<Integer> errs){
			// With a single connection that did not sync, all data is deleted and the screen
			// closes. Otherwise each listed index within range is saved and committed, and the
			// list is redrawn.
			if( (ud.length == 1) && (ud[0].syncFlag != true)){
				deleteAllData();
				finish();
			}else{
				for( Integer i : errs ){
					if( i < ud.length && ud[i] != null ){
						// 取得できたところは保存する
						AppCommon.getConnInfo(context, i).currentRecord = ud[i];
						AppCommon.getConnInfo(context, i).currentRecord.Commit(context);

					}
				}
				listUpdate();
			}
		}
	}

	/**
	 * Rereads the records from AppCommon before redrawing, so the list matches the last commit.
	 */
	private void listUpdate(){
		currentRecords = AppCommon.getRecords(this);
		showlist();
	}

	/**
	 * Called from SelectPendingDialog with the chosen row. The cancel button passes
	 * DialogInterface.BUTTON_NEGATIVE, which is negative, so it returns here after clearing
	 * mShowPending. A service still in the record is edited in place; otherwise LoadingActivity
	 * fetches it by id and start time.
	 */
	private void editPending(int which){
		mShowPending = false; // 編集のタイミングでfalseにする
		if( which < 0 || mPendingList == null )
			return;
		PendingService ps = mPendingList.get(which);
		if( ps == null )
			return;

		for(Map.Entry<String, ServiceData> set : getCurrentRecord(ps.connid).serviceDict.entrySet()){
			String key = set.getKey();
			ServiceData service = set.getValue();
			if( key.equals(ps.service_id) ){
				startServiceTopActivity4Edit(ps.connid, key);
				return;
			}
		}

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN); ;
		Intent intent = new Intent();
		intent.putExtra("editId", ps.service_id);
		intent.putExtra("connectid", ps.connid);
		intent.putExtra("date",format.format(ps.start));
		intent.setClass(this, LoadingActivity.class);
		startActivityForResult(intent, INTENT_LoadingActivity);
	}

	/**
	 * Redraws the worker header, may raise the pending dialog, then asks only the visible
	 * ReloadEvent fragments to update.
	 */
	private void showlist(){
		setupHelperInfo(AppCommon.getKaigosya());
		showPendingDialogIfNeedEdit();

		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if( fragments == null ){
			return;
		}
		for(Fragment f : fragments) {
			if( f instanceof ReloadEvent && f.isVisible() )
				((ReloadEvent) f).onListUpdate();
		}
	}

	/**
	 * Gathers pending services from every record, sorts them by start time and lists them. A
	 * service from 9:00 to 10:30 on 5 March reads 3月5日 09:00～10:30, with the user's name and 様 on
	 * a second line.
	 */
	private void showPendingDialogIfNeedEdit() {
		if( mShowPending == true )
			return;
		mPendingList = new ArrayList<PendingService>();
		for( int i = 0; i < currentRecords.length; i++ ){
			UserDataBase u = currentRecords[i];
			if( u.pendingList.size() > 0 )
				mPendingList.addAll(u.pendingList);
		}
		// The dialog rows and mPendingList share the same order, because editPending indexes
		// mPendingList with the row chosen.
		if( mPendingList.size() > 0 ){
			Collections.sort(mPendingList, new Comparator<PendingService>(){

				@Override
				public int compare(PendingService a, PendingService b) {

					return a.start.compareTo(b.start);
				}
			});

			SimpleDateFormat  format = new SimpleDateFormat("M月d日 HH:mm", Locale.JAPAN);

			SimpleDateFormat  format2 = new SimpleDateFormat("HH:mm", Locale.JAPAN);

			String items[] = new String[mPendingList.size()];
			for( int i = 0; i < mPendingList.size(); i++){
				PendingService ps = mPendingList.get(i);

				items[i] = format.format(ps.start) + "～" + format2.format(ps.end) + "\n" + ps.name + "様";
			}

			mShowPending = true;
			showSelectPendingDialog(items);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.start, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// ファイル削除は、スマートケアワーク以外でファイル閲覧フラグが立っている場合しか表示しない。
		MenuItem delItem = menu.findItem(R.id.itemDelItemsStart);
		if( delItem != null ){
			// The delete-files item is hidden on the cloud variant, or when the current connection
			// does not support the file browser.
			if( AppCommon.isSmaCARE() || mUseFileBrowserForMobile ==  false ){
				delItem.setVisible(false);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if( itemId == R.id.itemSetting ){
			MyLog.out(this, "設定メニュー");
			if( AppCommon.isLight() )
				connectEdit();
			else
				showSettingActivity();
			return true;
		}
		// Outside the cloud variant the log is uploaded after confirmation; on the cloud variant
		// MyLog prepares a mail instead.
		if( itemId == R.id.itemSendLog ){
			// 操作ログを送信させる
			if( !AppCommon.isSmaCARE() )
				showSendOperationLog();
			else MyLog.sendMail(this, INTENT_SendLog);
			return true;
		}
		if( itemId == R.id.itemReload ){
			// Reload first resets the baselines to the current flags, so only changes made by this
			// fetch cause a rebuild. It also forces isUpdate so fragments reload fully.
			mCheckHandover =  AppCommon.getPrefData("showMoushiokuriStatus",false);
			mCheckPushNotification =  AppCommon.getPrefData("pushNotificationStatus", false);
			mCheckKannai = isKannai();
			mCheckKannaiTodayDispBtn = AppCommon.getPrefData("KannaiTodayDispBtn", false);
			if(AppCommon.isSOMPO())
				mCheckMyPageFlg = AppCommon.getPrefData("MyPageFlg", false);
			isUpdate = true;
			reload();
			return true;
		}
		if( itemId == R.id.kanriItem ){
			startKanri();
			return true;
		}
		if( itemId == R.id.kadouItem ){
			startKadou();
			return true;
		}
		if( itemId == R.id.itemConnect ){
			connectEdit();
			return true;
		}
		// This branch shows a dialog but does not return, so the item is then offered to the
		// drawer toggle and to the superclass.
		if( itemId == R.id.itemDelItemsStart ){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("確認");
			builder.setMessage("ファイル閲覧画面より取得したファイルを全て削除します。\nよろしいでしょうか？");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which){
					existFileDelete( mConnId );
					Toast.makeText(HelperTopActivity.this, "取得したファイルを全て削除しました。", Toast.LENGTH_SHORT).show();
					MyLog.out(HelperTopActivity.this, getString(R.string.MyLogOutHelperTopAllDeleteFile));
				}
			});
			builder.setNegativeButton("キャンセル", null);
			builder.setCancelable(true);
			AlertDialog alert = builder.create();
			alert.show();
		}

		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Callback run when a callback-based fetch has finished.
	 */
	interface OnReloadComplete{
		public void onComplete();
	}

	public void reload(){
		MyLog.out(this, getString(R.string.MyLogOutHelperTopGetService));
		getDataByDate(Calendar.getInstance());
	}

	public void reloadWithCallBack(OnReloadComplete onComplete){
		MyLog.out(this, getString(R.string.MyLogOutHelperTopGetService));
		getDataByDateWithCallBack(Calendar.getInstance(), onComplete);
	}

	/**
	 * Returns the first connection whose info check passes. With facility mode on, that is index 0
	 * whenever any connection exists. Returns -1 when none qualifies.
	 */
	private int selectOrixConnect(){
		int count = AppCommon.getConnInfoCount(this);
		for( int i = 0; i < count; ++i ){
			ConnectInfo info = AppCommon.getConnInfo(this, i);
			if( info.isOrix() || AppCommon.SettinShisetsu_mode ){
				return i;
			}
		}
		return -1;
	}

	/**
	 * The connection is chosen per variant, then replaced by the first recorded connection with
	 * the facility switch on when more than one is recorded. -1 means nothing opens. The lowest
	 * bit of the auth flag is passed as a boolean.
	 */
	public void startKanri() {
		int id;
		if( AppCommon.isOrix() ){
			id = selectOrixConnect();
		}else
			id = AppCommon.getRecordedIndexHasShisetuMode();

		int recorced = AppCommon.getConnInfoCountRecorded();
		if(recorced > 1) {
			for (int i = 0; i < recorced; i++) {
				boolean shisetuSw = AppCommon.getPrefData( "ShisetuSW_" + String.valueOf(i), false);
				if (shisetuSw) {
					id = i;
					break;
				}
			}
		}

		if( id == -1 )
			return ;

		String url = AppCommon.getUrlRoot(id);
		url += "../kanri/sso_login.php";
		Intent intent = new Intent();
		WebViewActivity.setArgs(intent, id, url, 1, AppCommon.getKaigosyaCard(), AppCommon.getCurrentRecord(id).kaigosya_id,
				(AppCommon.getOrixAuthFlag() & 1) != 0,
				false);
		intent.setClass(HelperTopActivity.this, WebViewActivity.class);
		startActivityForResult(intent, INTENT_WebViewActivity);
	}

	/**
	 * Chooses the connection the same way as startKanri. Facility mode decides which login path is
	 * appended to the root URL.
	 */
	public void startKadou(){
		int id;
		if( AppCommon.isOrix() )
			id = selectOrixConnect();
		else
			id = AppCommon.getRecordedIndexHasShisetuMode();

		int recorced = AppCommon.getConnInfoCountRecorded();
		if(recorced > 1) {
			for (int i = 0; i < recorced; i++) {
				boolean shisetuSw = AppCommon.getPrefData("ShisetuSW_" + String.valueOf(i), false);
				if (shisetuSw) {
					id = i;
					break;
				}
			}
		}

		if( id == -1 )
			return ;

		String url = AppCommon.getUrlRoot(id);

		if (AppCommon.SettinShisetsu_mode) {
			url += "../kanri/sso_login.php?shisetu=shisetu";
		} else {
			url += "../orixFL/web/sso_login.php";
		}
		Intent intent = new Intent();
		WebViewActivity.setArgs(intent, id, url, 2, AppCommon.getKaigosyaCard(), AppCommon .getCurrentRecord(id).kaigosya_id,
				(AppCommon.getOrixAuthFlag() & 1) != 0, false);
		intent.setClass(HelperTopActivity.this, WebViewActivity.class);
		startActivityForResult(intent, INTENT_WebViewActivity);
	}

	private void clearnDatas(){
		AppCommon.cleanAllSaveedFiles(this);
	}

	/**
	 * Walks every recorded connection and deletes each file listed in riyousyaFileDict that exists
	 * in internal storage. The special-note images are removed afterwards.
	 */
	private void existFileDelete(int connId){
		// 接続数分ループして取得したファイルをすべて削除
		int countAll = AppCommon.getConnInfoCountRecordedToAll();
		for(int i = 0; i < countAll; i++){
			List<Integer> totalFiles = new ArrayList<Integer>(AppCommon.getCurrentRecord(i).riyousyaFileDict.keySet());

			if( totalFiles.size() > 0 ){
				Collections.sort(totalFiles);
				for(int fileNo : totalFiles){
					UserDataBase r = AppCommon.getCurrentRecord(i);
					if(r != null){
						String originalFilename = r.riyousyaFileDict.get(fileNo).original_filename;
						String fullPath = getFilesDir().getPath() + "/" + originalFilename;
						File file = new File(fullPath);
						if( file.exists() )
							deleteFile(originalFilename);
					}
				}
				MyLog.out(this, getString(R.string.MyLogOutHelperTopAllDeleteFile));
			}else{
				Log.d(TAG, "CW_DEBUG_LOG:ファイルの削除に失敗 totalFiles == null");
			}
		}
		searchAndDeletedTokkiImage();
	}

	/**
	 * On the handover tab the web fragment may use the back key first. After that, unsent data
	 * leads to the send dialog, otherwise to the exit dialog.
	 */
	@Override
	public void onBackPressed(){
		if (mPager.getCurrentItem() == mMousiokuri) {
			// タグ名は、"android:switcher:" + R.id.pager + ":" + 項目番号で構成される
			Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + mMousiokuri);
			if (fragment != null && fragment instanceof BackEvent && ((BackEvent) fragment).onBackClick())
				return;
		}
		if( SendDataIfNeed("") )
			return;
		showExitDialog();
	}

	/**
	 * Returns true when it raised the send dialog, so the caller stops its own flow.
	 */
	private boolean SendDataIfNeed(String msg){
		if( AppCommon.IsNeedSync() ){
			showSendIfNeedDilaog(msg);
			return true;
		}else return false;
	}


	public void SendData(){
		Intent intent = new Intent();
		intent.setClass(this, SendDataActivity.class);
		startActivityForResult(intent, INTENT_SendDataActivity);
	}

	private void showSendOperationLog(){
		Bundle args =
			MyDialog.newArgs(0, "確認",
					getString(R.string.showOperationLogMessage),
				"送信", "キャンセル", null);
		sendMessage(DIALOG_SendOperationLog, args);
	}

	/**
	 * msg is put in front of the fixed question. The callers shown here pass an empty string.
	 */
	private void showSendIfNeedDilaog(String msg){
		Bundle args =
			MyDialog.newArgs(0, "確認",
			msg + "データを送信する必要があります。今すぐ送信しますか。",
				"送信", "キャンセル", null);
		sendMessage(DIALOG_SendIfNeed, args);
	}

	/**
	 * In onDialogClicked the negative button deletes files and closes, and the positive button
	 * resends. The third button has no action there.
	 */
	private void showReSendDialog(){
		Bundle arg = MyDialog.newArgs(0,
							  "送信が完了していません", "もう一度送信しますか？",
							  "送信", "送信せず終了", "キャンセル");
		sendMessage(DIALOG_ReSend, arg);
	}

	private void showOKOnlyDialog(String title, String msg){
		Bundle arg = MyDialog.newArgs(0, title, msg, "OK", null, null);
		sendMessage(DIALOG_OKOnly, arg);
	}

	private void showErrorGetDayScheduleDialog(String msg){
		Bundle arg = MyDialog.newArgs(0, "通信", msg, "OK", null, null);
		sendMessage(DIALOG_ErrorGetDaySchedule, arg);
	}

	private void showExitDialog(){
		Bundle arg = MyDialog.newArgs(0, "確認", "終了しますか？", "終了", "キャンセル", null);
		sendMessage(DIALOG_Exit, arg);
	}

 	private void showChatbotUnableToOpenDialog(){
	Bundle arg = MyDialog.newArgs(0, "確認", getString(R.string.url_unavailble_set), "OK", null, null);
		sendMessage(DIALOG_OKOnly, arg);
	}

	private void showSelectPendingDialog(String items[]){
		Bundle args = new Bundle();
		args.putCharSequenceArray("items", items);
		sendMessage(DIALOG_SelectPending, args);
	}

	// 予定外業務選択ダイアログ
	private void showUnplannedTaskSelectDialog(){
		Bundle args =
				MyDialog.newArgs(0, "業務選択", getString(R.string.unplanned_dialog_message), "選択", "キャンセル", null);
		sendMessage(DIALOG_UnplannedTaskSelect, args);
	}

	// 複数拠点アクセス時に記録対象の拠点を選択するダイアログ
	private void showSelectServiceOfficeDialog() {sendMessage(DIALOG_SelectShowServiceOffice, null);};

	private void showTimeDiffToServerErrDialog(){
		Bundle args = MyDialog.newArgs(0, getString(R.string.CheckDiffTimeFromServerDialogTitle),
				getString(R.string.CheckDiffTimeFromServerDialogMsg),
				getString(R.string.CheckDiffTimeFromServerDialogPositiveBtn), null, null);
		sendMessage(DIALOG_TimeDiffToServerErr, args);
	}

	/**
	 * Three dialog ids build their fragments here from the posted Bundle. The rest go to the
	 * superclass.
	 */
	@Override
	public void processMessage(Message msg) {
		if(msg.what == DIALOG_SelectPending){
			SelectPendingDialog dialog = SelectPendingDialog.newInstance("サービス記録を修正してください", msg.getData().getStringArray("items"), -1);
			dialog.show(getSupportFragmentManager(), "myDialog");
		}else if(msg.what == DIALOG_UnplannedTaskSelect){
			UnplannedTaskSelectDialog dialog = UnplannedTaskSelectDialog.newInstatnce(mConnId);
			dialog.show(getSupportFragmentManager(), "unplanned_task");
		}else if(msg.what == DIALOG_SelectShowServiceOffice){
			// The office picker gets the number of connections that have business mode on and
			// status 5.
			int recordedSum = countRecordedEnabledBusinessMode();
			SelectShowServiceOfficeFragment dialog = SelectShowServiceOfficeFragment.newInstance(mConnId, 6, recordedSum);
			dialog.show(getSupportFragmentManager(), "select_multi_office");
		}
		else
			super.processMessage(msg);
	}

	private int countRecordedEnabledBusinessMode(){
		int result = 0;
		for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++){
			ConnectInfo ci = AppCommon.getConnInfo(getApplicationContext(), i);
			boolean businessModeOn = AppCommon.getPrefData("BusinessModeSupportFlgSW_" + String.valueOf(i), false);
			if (businessModeOn && ci.status == 5)
				result++;
		}
		return result;
	}

	/**
	 * Button results for the MyDialog-based dialogs, keyed by the id they were posted with. Ids
	 * with no case here are ignored.
	 */
	@Override
	public void onDialogClicked(int id, int which, Bundle args){
		switch(id){
		case DIALOG_SendIfNeed:
			if( which == DialogInterface.BUTTON_POSITIVE )
				SendData();
			break;
		case DIALOG_ReadToday:
			if( which == DialogInterface.BUTTON_NEGATIVE )
				startIDReadActivity();
			else if( which == DialogInterface.BUTTON_POSITIVE )
				getDataByDate(Calendar.getInstance());
			break;
		case DIALOG_ReSend:
			if( which == DialogInterface.BUTTON_NEGATIVE ){
				existFileDelete( mConnId );
				finish();
			}else if( which == DialogInterface.BUTTON_POSITIVE )
				SendData();
			break;
		case DIALOG_Exit:
			if( which == DialogInterface.BUTTON_POSITIVE ){
				deleteAllData();
				finish();
			}
			break;
		case DIALOG_SendOperationLog:
			if( which == DialogInterface.BUTTON_POSITIVE ){
				// The log upload uses the current connection's worker id.
				int kaigosya_id = getCurrentRecord(mConnId).kaigosya_id;
				new AsyncSendToLogData(this, kaigosya_id, mConnId).execute();
			}
			break;
		}
	}

	/**
	 * Single-choice list where selIndex -1 means no row is preselected. A row tap or the cancel
	 * button calls editPending and dismisses, so a chosen row takes effect at once with no OK
	 * button.
	 */
	public static class SelectPendingDialog extends DialogFragment implements
			android.content.DialogInterface.OnClickListener {

		public static SelectPendingDialog newInstance(String title, String[] items,
				int selected) {
			SelectPendingDialog frag = new SelectPendingDialog();
			Bundle args = new Bundle();
			args.putString("title", title);
			args.putStringArray("items", items);
			args.putInt("selIndex", selected);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dialog));
			String title = getArguments().getString("title");
			if (title != null && title.length() > 0)
				builder.setTitle(title);

			builder.setSingleChoiceItems(getArguments().getStringArray("items"),
					getArguments().getInt("selIndex"), this);

			builder.setNegativeButton("キャンセル",this);
			return builder.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			((HelperTopActivity) getActivity()).editPending(which);
			dialog.dismiss();
		}
	}

	/**
	 * Used on exit and after sign-out from settings. Removes saved and downloaded files, clears
	 * the notify and Wi-Fi dialog flags, marks every recorded connection signed out for push and
	 * sends it, then cancels all notifications.
	 */
	public void deleteAllData(){
		clearnDatas();
		existFileDelete( mConnId );
		AppCommon.setShowNotifyActivity(0);
		AppCommon.setShowWiFiRestrictionActivity(0);
		int max = AppCommon.getConnInfoCountRecordedToAll();
		for( int i = 0; i < max; i++ ){
			AppCommon.setPushDataFlag(String.valueOf(i), UserDataBase.PUSH_TANMATSU_SIGN_OUT);
			UserDataBase.Send2PushData(i);
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
	}

	// 内部ストレージの特記画像(tokki-で始まるファイル)を削除する
	private void searchAndDeletedTokkiImage(){
		// Scans the app's files directory and deletes entries whose name starts with tokki-. A
		// missing listing throws NullPointerException, which is logged.
		List<String> dirs = new ArrayList<String>();
		try {
			dirs.add(getFilesDir().getPath() + "/");
			for( int i = 0; dirs.size() > i; i++ ){
				File dir = new File(dirs.get(i));
				String[] names = dir.list();
				for( int j = 0; names.length > j; j++ ){
					File f = new File(dir.getPath() + "/" + names[j]);
					if( f.getName().startsWith("tokki-") && f.exists() )
						deleteFile(names[j]);
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			Log.d(TAG, "[OccuredNullPointException]Failed to delete tokki image...");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "[OccuredException]Failed to delete tokki image...");
		}
	}

	/**
	 * Runs on the delayed HandlerThread after settings return. For each connection with status 5,
	 * push sign-in is sent when the stored flag is -1 or signed out and a worker id is known. The
	 * facility switch is also refreshed from remote settings. Exceptions are only printed.
	 */
	private void resetupCurrentFlag(){
		try {
			String connNo;
			int countSite =  AppCommon.getConnInfoCountRecordedToAll();
			for (int i = 0; i < countSite; i++) {
				connNo = String.valueOf(i);
				final ConnectInfo connInfo = AppCommon.getConnInfo(getApplicationContext(), i);
				if (connInfo.status == 5) {
					if ( (AppCommon.getPushDataFlag(connNo).intValue() == -1
							|| AppCommon.getPushDataFlag(connNo).intValue() == UserDataBase.PUSH_TANMATSU_SIGN_OUT ) && AppCommon.getCurrentRecord(i).kaigosya_id != 0) {
						AppCommon.setPushDataFlag(connNo, UserDataBase.PUSH_TANMATSU_SIGN_IN);
						UserDataBase.Send2PushData(i);
					}
					AppCommon.setPrefData("ShisetuSW_" + connNo, RemoteSttings.setShisetuModeSetting(i));
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception  e) {
			e.printStackTrace();
		}
		return ;
	}

	/**
	 * Marks every recorded connection that is not yet signed in to push as signed in, and sends
	 * each change.
	 */
	private void initPushNotificationFlag4WiFiRestriction(){
		int size = AppCommon.getConnInfoCountRecordedToAll();
		String connNo;
		for(int i = 0; i < size ; i++){
			connNo = String.valueOf(i);
			if(AppCommon.getPushDataFlag(connNo).intValue() != UserDataBase.PUSH_TANMATSU_SIGN_IN){
				AppCommon.setPushDataFlag(connNo, UserDataBase.PUSH_TANMATSU_SIGN_IN);
				UserDataBase.Send2PushData(i);
			}
		}
	}

	/*
	 * 実行中サービスの一時データを破棄する
	 */
	public void clearTempServiceData(int serviceConnId){
		AppCommon.clearTempExecutedService();
		UserDataBase.deleteObjectFile(this, AppCommon.getTempBackUpFileName(serviceConnId));
		serviceBeforeState.clear();
	}

	/**
	 * Shows a connected or disconnected icon depending on whether an active network exists;
	 * getActiveNetworkInfo returns null when there is none. A missing icon view only skips the
	 * icon update.
	 */
	private BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	   		ConnectivityManager cm =
	        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	NetworkInfo info = cm.getActiveNetworkInfo();
	    	ImageView imageViewNetworkStatus = (ImageView) findViewById(R.id.networkStatus);

	    	if( info == null ){
	    		// ネットワーク：非接続
	    		MyLog.out(context.getApplicationContext(), getString(R.string.MyLogOutHelperTopDetectOffline));
	    		if (imageViewNetworkStatus != null){
	    			imageViewNetworkStatus.setVisibility(View.VISIBLE);
	    			imageViewNetworkStatus.setImageResource(R.drawable.disconnected1);
	    		}
	    	}else{
	    		// ネットワーク：接続
	    		MyLog.out(context.getApplicationContext(), getString(R.string.MyLogOutHelperTopDetectOnline));
	    		if (imageViewNetworkStatus != null){
	    			imageViewNetworkStatus.setVisibility(View.VISIBLE);
	    			imageViewNetworkStatus.setImageResource(R.drawable.connected1);
	    		}
	    	}
		}
	};

	/**
	 * 安否確認リンクを叩く際に連動させる接続IDの選択を行う
	 */
	private int detectedRecordedAnpiKakuninMode(){
		int result = 0;
		String connNo;
		for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++){
			connNo = String.valueOf(i);
			final ConnectInfo connInfo = AppCommon.getConnInfo(getApplicationContext(), i);
			boolean isAnpiKakuninMode = AppCommon.getPrefData("MultiAnpiKakuninSW_" + connNo, false);
			if(isAnpiKakuninMode && connInfo.status == 5){
				return i;
			}
			result = i;
		}
		return result;
	}

	/**
	 * True as soon as any connection with a worker record supports user info.
	 */
	private boolean checkViewUserInfoActivity() {
		boolean result = false;
		for( int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++){
			UserDataBase ud = AppCommon.getCurrentRecord(i);
			if (ud != null && ud.kaigosya != null) {
				if(ud.isSupportUserInfo()){
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Offers up to ten task types from taskServiceDictMap as radio buttons, and the OK button
	 * stays disabled until one is checked. OK builds a service id and starts the unplanned task
	 * screen on the activity.
	 */
	public static class UnplannedTaskSelectDialog extends DialogFragment implements DialogInterface.OnClickListener{
		static final String TITLE = "業務を選択",POS_BUTTON = "選択",NEG_BUTTON = "キャンセル";
		/**
		 * Ten fixed slots, so task types beyond the tenth are not shown.
		 */
		private static final int[] radioButtons = new int[]{
				R.id.radioButton1, R.id.radioButton2, R.id.radioButton3, R.id.radioButton4, R.id.radioButton5,
				R.id.radioButton6, R.id.radioButton7, R.id.radioButton8, R.id.radioButton9, R.id.radioButton10
		};

		AlertDialog mDialog = null;
		RadioGroup mRadioGroup = null;
		int mConnId = 0;
		int totalTaskServiceListSize = 0;

		public static UnplannedTaskSelectDialog newInstatnce(int connid){
			UnplannedTaskSelectDialog f = new UnplannedTaskSelectDialog();
			Bundle args = new Bundle();
			args.putInt("conn_id", connid);
			f.setArguments(args);
			return f;
		}

		private void setRadioButtonTitle(View v){
			RadioButton radioButton;
			UserDataBase ud = AppCommon.getCurrentRecord(mConnId);
			// taskServiceDictMap keys start at 1 while the button slots start at 0, hence i = j +
			// 1. The third button shows key 3.
			for(int i = 1,j = 0; j < totalTaskServiceListSize && j < radioButtons.length; i++,j++){
				radioButton = (RadioButton) v.findViewById(radioButtons[j]);
				radioButton.setVisibility(View.VISIBLE);
				if( ud != null )
					radioButton.setText(ud.taskServiceDictMap.get(i).task_kigou_name);
			}
		}

		/**
		 * Returns the id and name of the checked task, or two nulls when no slot matches.
		 */
		private String[] getSelectedCheckedRadioBtn(){
			final int selectedIndex = mRadioGroup.getCheckedRadioButtonId();
			String[] taskInfo = new String[2];
			UserDataBase ud = AppCommon.getCurrentRecord(mConnId);

			for(int i = 1,j = 0; j < totalTaskServiceListSize; i++,j++){
				if( selectedIndex == radioButtons[j] ){
					taskInfo[0] = ud.taskServiceDictMap.get(i).task_service_id;
					taskInfo[1] = ud.taskServiceDictMap.get(i).task_kigou_name;
					break;
				}
			}
			return taskInfo;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreateDialog(savedInstanceState);
			View v = getActivity().getLayoutInflater().inflate(R.layout.unplannedtask_dialog_content, null);
			mConnId = getArguments().getInt("conn_id");
			totalTaskServiceListSize = AppCommon.getCurrentRecord(mConnId).taskServiceDictMap.size();
			mRadioGroup = (RadioGroup) v.findViewById(R.id.RadioGroup);
			setRadioButtonTitle(v);

			mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
			        boolean checked = (group.getCheckedRadioButtonId() != -1) ? true: false;
			        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(checked);
				}
			});

			AlertDialog.Builder builder = new AlertDialog.Builder( new ContextThemeWrapper(getActivity(), R.style.AppBaseTheme));
			mDialog = builder.setTitle(TITLE).setView(v).setPositiveButton(POS_BUTTON, this).setNegativeButton(NEG_BUTTON, this).create();

			mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					// ラジオボタンが選択されるまで選択ボタンを無効にする
					mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			});

			return mDialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			FragmentActivity ac = getActivity();
			switch(which){
				case DialogInterface.BUTTON_POSITIVE:
					MyLog.out(ac, "業務を選択:選択");
					String[] infoString = getSelectedCheckedRadioBtn();

					// The id is the lowercase hex MD5 of the yyyyMMddHHmmss time, plus an
					// underscore and the task id. %x drops leading zeros, so the hex part can be
					// shorter than 32 characters. If MD5 is unavailable, the plain timestamp is
					// used.
					SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.JAPAN);
					final String yyyyMMddHHmmss = format.format(new Date());

					// 現在時刻のMD5 + "_" + 業務サービスIDを予定外業務のサービスIDとする
					String my_codeForUnplanned = yyyyMMddHHmmss;
					try{
						my_codeForUnplanned = format.format(new Date());
						MessageDigest m = MessageDigest.getInstance("md5");
						m.update( my_codeForUnplanned.getBytes() );
						byte s[] = m.digest();
						my_codeForUnplanned = String.format("%x", new BigInteger(1, s));

					}catch(NoSuchAlgorithmException e){
						e.printStackTrace();
					}
					StringBuilder sb = new StringBuilder(my_codeForUnplanned);
					my_codeForUnplanned = sb.append("_" + infoString[0]).toString();

					String taskKigouName = infoString[1];
					((HelperTopActivity)ac).startUnplannedTaskTopActivity(mConnId, my_codeForUnplanned, false, taskKigouName);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					MyLog.out(ac, "業務を選択:キャンセル");
					break;
			}
		}
	}

	/**
	 * Sends the operation log and shows each outcome's message as a short toast.
	 */
	private class AsyncSendToLogData extends AsyncSendLogData {
		protected UserDataBase ud;
		int mConnId = 0;
		protected FragmentActivity context;

		public AsyncSendToLogData(FragmentActivity context, int kaigosyaId, int connId) {
			super(context, kaigosyaId, connId);
			this.context = context;
		}

		@Override
		public void onCancelledHandler(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onSuccessHandler(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onErrorServerStatHandler(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onErrorOtherStatHandler(String msg) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The view type is the entry's icon resource id. 0 inflates a separator that has no click
	 * handling and null holder views.
	 */
	public static class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder>
			implements View.OnClickListener {
		private OnItemClickListener mListener;
		private RecyclerView mRecycler;
		JumpItem[] mJumpList;
		Context context;

		public DrawerAdapter(Context context, JumpItem[] jumpList) {
			this.mJumpList = jumpList;
			this.context = context;
		}

		@Override
		public void onAttachedToRecyclerView(RecyclerView recyclerView) {
			super.onAttachedToRecyclerView(recyclerView);
			mRecycler = recyclerView;
		}

		@Override
		public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
			super.onDetachedFromRecyclerView(recyclerView);
			mRecycler = null;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View v;
			// アイコン0の項目は区切り線
			if( viewType != 0 ){
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_menu, parent, false);
				v.setOnClickListener(this);
				v.setClickable(true);
			}else{
				v = LayoutInflater.from(parent.getContext()).inflate(R.layout.drawer_divide, parent, false);
			}
			return new ViewHolder(v, viewType);
		}

		@Override
		public void onBindViewHolder(ViewHolder holder, int position) {
			if( mJumpList[position].icon != 0 ){
				holder.mTextView.setText(mJumpList[position].text);
				holder.mIconImageView.setImageDrawable(ContextCompat.getDrawable(context, mJumpList[position].icon));
			}
		}

		@Override
		public int getItemCount() {
			return mJumpList.length;
		}

		@Override
		public int getItemViewType(int position) {
			return mJumpList[position].icon;
		}

		@Override
		public void onClick(View v) {
			// The position is found from the clicked view, so the listener gets an index into the
			// same array the adapter holds.
			if( mRecycler == null )
				return;
			if( mListener != null ){
				int position = mRecycler.getChildAdapterPosition(v);
				mListener.onItemClick(this, position);
			}
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			mListener = listener;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			TextView mTextView;
			ImageView mIconImageView;

			public ViewHolder(View v, int viewType) {
				super(v);
				if( viewType != 0 ){
					mTextView = (TextView) v.findViewById(R.id.drawerTextView);
					mIconImageView = (ImageView) v.findViewById(R.id.drawerImageView);
				}else{
					mTextView = null;
					mIconImageView = null;
				}
			}
		}

		public interface OnItemClickListener {
			void onItemClick(DrawerAdapter adapter, int position);
		}
	}

	/**
	 * One drawer row. Icon 0 marks a separator, and text is both the label and the key the click
	 * handler switches on.
	 */
	class JumpItem {
		int icon;
		String text;

		public JumpItem(int icon, String text) {
			this.icon = icon;
			this.text = text;
		}
	}

	/**
	 * mPages maps pager position to page kind, from 0 (calendar) to 5 (my page), and getItem
	 * builds the fragment for that kind. getPageNo gives the kind for a position, or -1 out of
	 * range.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {
		int[] mPages;
		String[] mTitles;

		public SectionsPagerAdapter(FragmentManager fm, int[] pages, String[] titles) {
			super(fm);
			mPages = pages;
			mTitles = titles;
		}

		public int getPageNo(int position) {
			return position >= mPages.length ? -1 : mPages[position];
		}

		/**
		 * Kinds 3 to 5 open web pages on a connection chosen by the detect methods below, built
		 * from that connection's root URL. An unknown kind gives null.
		 */
		private Fragment pageFragement(int page) {
			switch(page){
			case 0:
				return CalendarFragment.newInstance(AppCommon.getMonthdays());
			case 1:
				return HelperTopServiceFragment.newInstance(HelperTopServiceFragment.ARG_SERVICE, mConnId);
			case 2:
				return HelperTopServiceFragment.newInstance(HelperTopServiceFragment.ARG_RECORD, mConnId);
			case 3:
				{
					int connid = detectRecordedForMoushiOkuri();
					return WebViewFragmentMoushi.newInstance(AppCommon.getUrlRoot(connid)
							+ "?mode=moushiokuri", connid, page);
				}
			case 4:
				{
					int connid = detectRecordedForPushNotify();
					return WebViewFragmentNotifyHist.newInstance(AppCommon.getUrlRoot(connid)
							+ "push_notification/push_history.php?kaigosya_id="
							+ AppCommon.getCurrentRecord(connid).kaigosya_id
							+ "&device_token=" + AppCommon.getRegistrationToken(), connid, page);
				}
			case 5:
				{
					int connid = detectRecordedForMyPage();
					return WebViewFragmentMyPage.newInstance(AppCommon.getUrlRoot(connid)
							+ "?mode=my_page&kaigosya_id="
							+ AppCommon.getCurrentRecord(connid).kaigosya_id, connid, page);
				}
			}
			return null;
		}

		@Override
		public Fragment getItem(int position) {
			return pageFragement(mPages[position]);
		}

		@Override
		public int getCount() {
			return mPages.length;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles[position];
		}

		/**
		 * Returns the first connection supporting push notifications, or 0 when none does.
		 */
		private int detectRecordedForPushNotify() {
			for( int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++ ){
				UserDataBase ud = AppCommon.getCurrentRecord(i);
				if( ud != null && ud.kaigosya != null && ud.isSupport_show_push_notification() )
					return i;
			}
			return 0;
		}

		private int detectRecordedForMoushiOkuri() {
			for( int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++ ){
				UserDataBase ud = AppCommon.getCurrentRecord(i);
				if( ud != null && ud.kaigosya != null && ud.isSupportHandover() )
					return i;
			}
			return 0;
		}

		/**
		 * Same pattern as detectedRecordedAnpiKakuninMode, using the MyPage switch and requiring a
		 * worker record.
		 */
		private int detectRecordedForMyPage() {
			int result = 0;
			for( int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++ ){
				ConnectInfo connInfo = AppCommon.getConnInfo(getApplicationContext(), i);
				if( AppCommon.getPrefData("MyPageFlgSw_" + String.valueOf(i), false) && connInfo.status == 5
						&& connInfo.currentRecord.kaigosya != null )
					return i;
				result = i;
			}
			return result;
		}
	}

	/**
	 * Implemented by fragments that reset their flags after each successful fetch.
	 */
	public interface OnFlagResetEvent {
		void onFlagReSetUp();
	}

	/**
	 * Implemented by fragments told to reload after each successful fetch. isUpdate is true when
	 * flags changed or a reload was forced.
	 */
	public interface IReloadFragment {
		void onReloadFragment(boolean isUpdate);
	}

	/**
	 * Implemented by fragments that redraw their list from stored records; showlist calls it only
	 * while the fragment is visible.
	 */
	public interface ReloadEvent {
		void onListUpdate();
	}
}
