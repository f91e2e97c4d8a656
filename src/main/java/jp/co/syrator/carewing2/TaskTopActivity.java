/*
 * Runs the screen for a single care service task: it loads the task record for a connection, shows
 * header info and a swipeable tab pager, and handles the start, end and back controls. onCreate
 * and onResume pick up the record and its start time from memory, from the "save.txt" file or from
 * AppCommon's stored start time, and pause and save hooks write it back. Before start, a loader
 * asks the server whether the clock differs. At end, the finished record goes to the server, which
 * closes the screen. On SOMPO, a once-a-second ticker shows the elapsed time, and the travel tab
 * must be passed before leaving.
 */
package jp.co.syrator.carewing2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class TaskTopActivity extends CommonFragmentActivity implements OnClickListener,LoaderCallbacks<Bundle> {
	private final long mResetStartTime = 0x00L;
	/**
	 * Lifecycle of the ticker: onStart builds mTicker (SOMPO only, while the service has no end
	 * time), onResume creates mHandler and posts it, onPause removes the pending post, and onStop
	 * clears both fields.
	 */
	private Runnable mTicker ; 						// サービス稼働を延々と処理したいので、
	private Handler mHandler ; 						// サービス稼働をTicker処理で実行させる。

	private final String TAG = "TaskTopActivity";

    private static final int DIALOG_AbortTask = 1;
    private static final int DIALOG_WarnEndMsg = 2;
    private static final int DIALOG_WarnStartMsg = 3;
    private static final int DIALOG_TimeDialog = 4;
    private static final int DIALOG_IdouWarning = 8;
    private String service_id = "";
    private Boolean mTaskEditMode = false;
    private int mConnId = 0;
    private UserDataBase currentRecord = null;

    /**
     * Holds the tab buttons that were visible in the layout before they were hidden; its size and
     * order set the pager's page count, titles and fragment types.
     */
    private List<Button> mButtons = null;
    private boolean mReadMode = false;

	private static final int[] buttons = {
		R.id.button1,
		R.id.button2,
		R.id.button3,
		R.id.button4,
		R.id.button5,
		R.id.button6,
		R.id.button7,
		R.id.button8,
		R.id.button9,
		R.id.button10,
		R.id.button11,
		R.id.button12,
		R.id.button13,
		R.id.button14,
		R.id.button15,
		R.id.button16,
		R.id.button17,
		R.id.button18,
		R.id.button19,
		R.id.button20
	};

	/**
	 * A mutable static array, so the SOMPO rename of the first label in onCreate persists for
	 * every later instance in the same process.
	 */
	private static String[] tabLabels = {
			"時間", "移動",
	};
	private static final String[] tabSpect = {
			"elapsed",
			"idou_smp",
	};
	private Handler handler;
	private TabIdouSmpFragment mTabIdouSmpFragment;
	ViewPager mViewPager;
    /**
     * Pager index of the "idou_smp" page; -1 means no travel tab, which checkIdouMode treats as
     * already passed.
     */
    private int idouTabPos = -1;
    private boolean mStartFlg = false;					//業務開始フラグ
	private boolean mUnplannedFlg = false;				// 予定外サービス
	Calendar mStartTime = Calendar.getInstance();
	private boolean mTickerStopped = false;
	private int mIdouTime = -1;
	/**
	 * Bundle key under which onSaveInstanceState saves mStartFlg; on recreation it is read back
	 * into mRestartFlag so an already started task is not reset.
	 */
	private String KEY_ON_CHANGE_CONFIG = "KEY_ON_CHANGE_CONFIG";
	private boolean mRestartFlag = false;
	private boolean mIsRestart = false;
	private boolean mIsRecoveryTask = false;
	public static final String ARGS_IDOU_DIALOG_TIME = "ARGS_IDOU_DIALOG_TIME";
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		android.util.Log.d("TaskTopActivity", "onCreate");
		super.onCreate(savedInstanceState);
		try{
			// mRestartFlag is true only when the activity is rebuilt from saved state and the task
			// had been started at save time.
			if(savedInstanceState != null && savedInstanceState.containsKey(KEY_ON_CHANGE_CONFIG)) {
				mRestartFlag = savedInstanceState.getBoolean(KEY_ON_CHANGE_CONFIG);
			} else {
				mRestartFlag = false;
			}
			Intent it = getIntent();
			this.service_id = it.getStringExtra("serviceId");
			this.mTaskEditMode = it.getBooleanExtra("taskEditMode", false);
			this.mConnId = it.getIntExtra("connectid", 0);
			this.mStartFlg = it.getBooleanExtra("start_flg", false);
			this.mUnplannedFlg = it.getBooleanExtra("isTaskUnplanned", false);	// タスク予定外判別フラグ
			int resultMode = it.getIntExtra("resultMode", 0);
			mIsRestart = it.getBooleanExtra("restart_flg", false);

			boolean IsStartButton = false;
			// SOMPOの場合は最初のタブ名を変更する
			if(AppCommon.isSOMPO()) {
				tabLabels[0] = "コメント";
			}
			// Uses the in-memory record for mConnId, falling back to "save.txt" outside edit mode;
			// mapDataFlg below reflects the result after that fallback.
			currentRecord = initCurrentRecord();

			boolean mapDataFlg = (currentRecord != null && currentRecord.service != null);
			if(!mTaskEditMode && mStartFlg) {
				IsStartButton = true;
			}

			if(currentRecord != null && currentRecord.service != null) {

				// A fresh start or a start after a cancel resets r_start_time to now and clears
				// the end time and all travel and expense fields; it is skipped on recreation so a
				// running task keeps its values.
				if((resultMode == RESULT_TASK_START || resultMode == RESULT_TASK_CANCELLED) && !mRestartFlag){
					resetAllParameters(currentRecord.service);

				}

				if(mStartFlg && !mTaskEditMode) {
					// A stored start time of 0 means none is saved yet, so only the first entry
					// records one; later entries keep the already stored value.
					long RealTime = AppCommon.getTaskStartRealTime();
					if(RealTime == 0L){
						currentRecord.service.r_start_time = new Date();
						AppCommon.saveTaskStartRealTime(currentRecord.service.r_start_time.getTime());
						MyLog.out(this, "開始時間セット:" + currentRecord.service.r_start_time);
					} else {
						MyLog.out(this, "開始時間セット済:" + RealTime  + "開始フラグ:" + mStartFlg + "編集フラグ:" + mTaskEditMode);
					}
				}

				//リカバリーの場合
				if(mIsRestart && !mTaskEditMode){
					// Recovery run: the record's start time is replaced with the stored one when
					// missing or different, and mStartFlg is forced on so the ticker counts and
					// Back asks to abort.
					long RealTime = AppCommon.getTaskStartRealTime();
					if(currentRecord.service.r_start_time == null || RealTime != currentRecord.service.r_start_time.getTime()){
						currentRecord.service.r_start_time = new Date(RealTime);
					}
					mStartFlg = true;
				}

				// 編集モードでなく開始時間があればコミットする
				if(!mTaskEditMode && currentRecord.service.r_start_time != null) {
					// Commit runs whenever a start time exists outside edit mode; the file write
					// is posted to this thread's looper, so it runs only after onCreate returns.
					currentRecord.Commit(this);
					if(IsStartButton && mapDataFlg){
						Handler mHandler = new Handler();
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								UserDataBase.StoreObject(AppCommon.getInstance(), currentRecord, "save.txt");
							}
						});
					}
				}
			} else {
				// No record could be found in memory or in the file: the stored start time is
				// cleared and the caller is told the restart failed.
				MyLog.out(this, getString(R.string.MyLogOutTaskRestartFailed));
				AppCommon.saveTaskStartRealTime(0x00L);
				setResult(RESULT_TASK_ERR_RESTART_DETECT);
				finish();
				return;
			}


			if(this.mTaskEditMode) {
				// The non-short-circuit & evaluates both sides, so the serviceDict lookup runs
				// even when the server flag is false; a missing entry raises NullPointerException,
				// handled by the catch below as a restart failure.
				mReadMode = currentRecord.isSupport_server_tanmatsu_readmode_flag()
						& currentRecord.serviceDict.get(service_id).syounin_flag;
			}
			setContentView(R.layout.servicetop);

			if (!mTaskEditMode && AppCommon.isSOMPO()) {
				setupHelperInfoService(currentRecord);
			}else{
				setupHelperInfo(currentRecord);
			}
			setupTaskInfo(currentRecord.service);
			// Passing null makes setupServiceInfo hide the service info block.
			setupServiceInfo(null);

			mStartTime  = Calendar.getInstance();

			// 業務開始状態の引き継ぎ
			if(AppCommon.isSOMPO() && currentRecord.service.r_start_time != null) {
				mStartTime  = Calendar.getInstance();
				mStartTime.setTime(currentRecord.service.r_start_time);
			}

        mButtons = new ArrayList<Button>();
        // stored in local current record
        // task top swipe button list
        int len = tabLabels.length;
        // Server-defined tab names, when present, replace both built-in tabs; their entries are
        // read by index 0 to len-1.
        if(currentRecord.taskTabNameDictMap.size() > 0){
            len = currentRecord.taskTabNameDictMap.size();
        }

        int orgBtnIndex = mButtons.size();
        for(int index = 0; index < len; ++index) {
            String btText, type;
            if (currentRecord.taskTabNameDictMap.size() > 0) {
                type = currentRecord.taskTabNameDictMap.get(index).task_btn_type;
                btText = currentRecord.taskTabNameDictMap.get(index).task_btn_name;
            } else {
                type = tabSpect[index];
                btText = tabLabels[index];
            }
            // orgBtnIndex is still 0 here since the list was just created, so the tab entries map
            // onto button1, button2 and so on in order.
            Button bt = (Button) findViewById(buttons[orgBtnIndex + index]);
            bt.setText(btText);
            bt.setTag(type);
            bt.setOnClickListener(this);
            // Visibility is checked before the loop below hides every button, so only buttons that
            // the layout shows become pages.
            if (bt.getVisibility() == View.VISIBLE) {
                mButtons.add(bt);
            }


        }
		 // All 20 buttons are hidden; they only carry text and a type tag, and the tab strip shows
		 // the pages instead.
		 for (int i = 0; i < buttons.length; i++) {
			 Button b = (Button) findViewById(buttons[i]);
			 b.setVisibility(View.GONE);
		 }

			// 編集モードなら「開始」ボタンを消す
			Button unplannedButton = (Button)findViewById(R.id.unplannedButton);
			if(mTaskEditMode) {
				unplannedButton.setVisibility(View.GONE);
			} else {
				unplannedButton.setText("開始");
				unplannedButton.setVisibility(View.VISIBLE);
				unplannedButton.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v){
						Button button = (Button)v;
						MyLog.out(TaskTopActivity.this,
								button.getText() + "ボタン");		// 「開始」ボタン処理

						// 既に業務状態が開始済みか判断
						if (mStartFlg){
							showWarningStartDialog("警告" , "既に業務を開始済みです。\n" +
									"業務を新規に開始するには、以下の手順を実施してください。\r\n" +
									"\r\n" +
									"①「OK」ボタンをタップし本画面を閉じた後、バックボタンをタップします。\r\n" +
									"\r\n" +
									"②表示される確認画面より「中止」ボタンをタップします。\r\n" +
			                    	"\r\n" +
			                    	"③業務開始前の画面が表示されますので「開始」ボタンをタップします。");
						}
						else if(!checkIdouMode()) {
							// These click listeners read mViewPager only at click time, after it
							// is assigned further down in onCreate.
							mViewPager.setCurrentItem(idouTabPos);
							showIdouWarningDialog();
						}
						else{
							//時刻差分ダイアログロード
							LoaderManager mLoarderManager = LoaderManager.getInstance(TaskTopActivity.this);
							Bundle args = AsyncCheckDiffTimeLoader.setArgs(mConnId,
									currentRecord.kaigosya_id,
									service_id,
									mTaskEditMode,
									true,
									mUnplannedFlg);
							// The guard skips a second load while one is running; since initLoader
							// reuses a loader with the same id, mConnId keys the check.
							if(!mLoarderManager.hasRunningLoaders()) {
								mLoarderManager.initLoader(mConnId, args,TaskTopActivity.this);
							}
						}
					}
				});
			}


			Button b = (Button)findViewById(R.id.tokki_button);
			// Outside SOMPO, edit mode is always read-only, so the end button only closes the
			// screen.
			if(!AppCommon.isSOMPO() && mTaskEditMode){
				mReadMode = true;
			}
			b.setText(mReadMode ? "閲覧終了" : (mTaskEditMode ? "編集終了" : "終了")); // "終了"
			if(mReadMode && AppCommon.isSOMPO()){
				TextView warningReadMode = (TextView)findViewById(R.id.warningReadMode);
				warningReadMode.setVisibility(View.VISIBLE);
			}
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new OnClickListener(){


				@Override
				public void onClick(View v){
					Button button = (Button)v;
					MyLog.out(TaskTopActivity.this,
							button.getText() + "ボタン");		// 「終了」ボタン処理

					// 閲覧モードの場合の処理
					if(mReadMode){
						setResult(RESULT_TASK_END_OF_CONNECTION_4_EDIT);
						finish();
						return;
					}

					//ここで編集画面の時「編集終了」と表示のため
					//編集画面の場合は警告を出さないようにする
					if( !mTaskEditMode && !mStartFlg){
						showWarningEndDialog("警告" , getString(R.string.warn_task_dialog_end_msg));
					}else if(!checkIdouMode()) {
						mViewPager.setCurrentItem(idouTabPos);
						showIdouWarningDialog();
					}else{
						EndOfTask();
					}
				}
			});

			mViewPager = (ViewPager)findViewById(R.id.pager);
			SectionsPagerAdapterTask mSectionsPagerAdapterTask = new SectionsPagerAdapterTask(getSupportFragmentManager());
			mViewPager.setAdapter(mSectionsPagerAdapterTask);
			// Found by the button tag, so idouTabPos is -1 when no page has the "idou_smp" type.
			this.idouTabPos = mSectionsPagerAdapterTask.getPosFromType("idou_smp");
			// set tab listener
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				}
				@Override
				public void onPageScrollStateChanged(int state) {
				}
				@Override
				public void onPageSelected(int position) {
					// instantiateItem returns the fragment already held by the adapter for this
					// position, so no new page is built here.
					Fragment fragment = (Fragment)((mViewPager.getAdapter()).instantiateItem(mViewPager, position));
					// Moving onto the elapsed-time page hides the keyboard and runs the travel
					// check, which may jump back to the travel tab with a warning.
					if(fragment instanceof TabElapsedTimeFragment){
						InputMethodManager inputMng = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						if(getCurrentFocus() != null) {
							inputMng.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
						}
						if(!(fragment instanceof TabIdouSmpFragment)){
							delegateIdouInputMode();
						}
					}
				}
			});

			// setup tab strip
			PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip)findViewById(R.id.pager_tab_strip);
			tabStrip.setBackgroundColor(Color.WHITE);
			tabStrip.setIndicatorColor(0xff00a0e8);
			tabStrip.setTextColor(0xff00a0e8);
			tabStrip.setShouldExpand(true);
			tabStrip.setViewPager(mViewPager);

			if(mUnplannedFlg) {
				MyLog.out(this, getString(R.string.MyLogOutUnPlannedTaskService) + service_id);
			}
			else{
				MyLog.out(this, getString(R.string.MyLogOutPlannedTaskService) + service_id);

			}
		}
		catch(NullPointerException e){
			// A null value anywhere in setup is treated like a failed restart; the other catch
			// clauses below only print, leaving the screen open with whatever setup finished.
			e.printStackTrace();
			setResult(RESULT_TASK_ERR_RESTART_DETECT);
			finish();
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Looks up the record kept in memory for mConnId; outside edit mode, a missing record or one
	 * without a service is reloaded from "save.txt", which may still give null.
	 */
	private UserDataBase initCurrentRecord() {
		boolean mapDataFlg = false;
		UserDataBase ret = AppCommon.getCurrentRecord(mConnId);
		mapDataFlg = (ret != null && ret.service != null);
		if(!mTaskEditMode && !mapDataFlg) {
			// ファイルから再設定
			ret = (UserDataBase) UserDataBase.LoadObject(this, "save.txt");
		}
		return ret;
	}

	@Override
	public void processMessage(Message msg) {
		// Only the travel warning is built here, with fixed text and without reading the message's
		// data; every other dialog code goes to the parent class.
		switch (msg.what) {
		case DIALOG_IdouWarning:
            MyDialog d = MyDialog.newInstatnce(
                    msg.what,
                    "確認",
                    "通勤に移動時間が入力されています",
                    "閉じる",
                    null,
                    null);
            d.show(getSupportFragmentManager(), "idouwarning");
			break;
		default:
			super.processMessage(msg);
		}
	}

	/**
	 * Called when the user swipes to the elapsed-time page; it switches back to the travel tab and
	 * warns when checkIdouMode fails.
	 */
	private void delegateIdouInputMode(){
		if(!checkIdouMode()) {
			mViewPager.setCurrentItem(idouTabPos);
			showIdouWarningDialog();
		}
	}
	
	/**
	 * 移動タブ表示を通過しているかチェック
	 * サンプルの場合のみ
	 */
	private boolean checkIdouMode() {
		// Returns true (passed) outside SOMPO, with no travel tab, or with no record, so the
		// caller continues.
		if(!AppCommon.isSOMPO()) return true;
		if(idouTabPos == -1) return true;
		if(currentRecord == null || currentRecord.service == null) return true;

		FragmentManager fm = getSupportFragmentManager();
		List<Fragment> fs = fm.getFragments();
		// The first attached travel fragment decides the result by itself.
		for(Fragment f : fs) {
			if(f instanceof TabIdouSmpFragment){
				TabIdouSmpFragment itb = (TabIdouSmpFragment)f;
				return itb.onIdouModePassed();
			}
		}

		// With no travel fragment attached, a commute with more than 1 unit of travel time fails:
		// tukin_flg true and idou_time 2 gives false, idou_time 1 gives true.
		if(currentRecord.service.tukin_flg && currentRecord.service.idou_time > 1){
			return false;
		}

		return true;
	}

	private void showIdouWarningDialog()
    {
    	// The text set here is not used, since processMessage builds the travel dialog with fixed
    	// text.
    	Bundle args = MyDialog.newArgs(0, "", "", "閉じる", null, null);
    	sendMessage(DIALOG_IdouWarning, args);
    }

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The record is put back into the connection info, and outside edit mode committed, before
		// the start flag is saved for the restart check in onCreate.
		AppCommon.getConnInfo(this, mConnId).currentRecord = currentRecord;
		if( !mTaskEditMode ) {
			currentRecord.Commit( this );		//タスクの情報をコネクション番号に関連づける
		}
		outState.putBoolean(KEY_ON_CHANGE_CONFIG, mStartFlg);
	}

	@Override
	public void onPause() {
		super.onPause();
		if( !mTaskEditMode ) {
			// ファイルに保存
			Handler mHandler = new Handler();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if(currentRecord != null && AppCommon.getInstance() != null) {
						AppCommon.getConnInfo(AppCommon.getInstance(), mConnId).currentRecord = currentRecord;
						currentRecord.Commit( AppCommon.getInstance());
						UserDataBase.StoreObject(AppCommon.getInstance(), currentRecord, "save.txt");
					} else {
						MyLog.out(AppCommon.getInstance(), getString(R.string.MyLogOutTaskTopCalledOnPause));
						MyLog.out(AppCommon.getInstance(), getString(R.string.MyLogOutServiceTopDetectNullValCurrentRec));
					}
				}
			});
		}
        if(AppCommon.isSOMPO()) {
			// On SOMPO onResume has created mHandler, so the pending tick can be removed and the
			// ticker stops while paused.
			mHandler.removeCallbacks(mTicker);
        }
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// コネクション番号に対応する、タスクの情報を取得
		currentRecord = AppCommon.getCurrentRecord(mConnId);		
	}

	@Override
	protected void onStart() {
		super.onStart();

		// サービス稼働中は経過時間表示用のtickerを用意する。
		if(AppCommon.isSOMPO() && currentRecord.service.r_end_time == null) {
			mTicker = new Runnable() {
	        	public void run() {
					// mTickerStopped is checked first so a stopped ticker neither updates the view
					// nor reschedules.
					if(mTickerStopped) return;
	        		Calendar tmpCal = Calendar.getInstance();
	        		long diff = tmpCal.getTimeInMillis() - mStartTime.getTimeInMillis();
					long now = SystemClock.uptimeMillis();
					// Reschedules at the next whole second of uptime: now=12345 gives
					// next=12345+(1000-345)=13000, so updates fall on even seconds.
					long next = now + (1000 - now % 1000);
					// The ticker reschedules only once the task is started; before that it shows
					// "0:00:00" once and stops.
					if(mStartFlg) {
						mHandler.postAtTime(mTicker, next);
					}

	        		String elapsed = "";
					if(mStartFlg) {
						elapsed = getElapsedTime(diff/1000);
					}
					else{
						elapsed = "0:00:00";
					}
					TextView tv;
					// The elapsed time is written into the helperName view.
					tv = (TextView) findViewById(R.id.helperName);
					tv.setText(elapsed);
	        	}
	        };
		}
	}

	/**
	 * Pads values under 10 with a leading zero: 7 gives "07", 42 gives "42".
	 */
	String twoDigit(long t) {
		String tt;
		if(t < 10) {
			tt = "0" + t;
		}
		else {
			tt = String.valueOf(t);
		}
		return tt;
	}

	/**
	 * Splits seconds into h:mm:ss; 3725 gives hh=1, mm=2, ss=5, so "1:02:05". Hours are not padded
	 * or capped, so 100 hours shows as "100:00:00".
	 */
	String getElapsedTime(long value) {
		long hh = value / 3600;
		long mm = (value / 60) % 60;
		long ss = (value % 60);
		String hhs = String.valueOf(hh);
		String mms = twoDigit(mm);
		String sss = twoDigit(ss);

		StringBuffer buf = new StringBuffer();
		buf.append(hhs).append(":").append(mms).append(":").append(sss);
		return buf.toString();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Tickerの破棄
		mTicker = null;
		mHandler = null;
    }

	@Override
	public void onResume() {
		super.onResume();
		// The record may be dropped while in the background, so it is fetched again by connection
		// number.
		if( currentRecord == null ) {
			currentRecord = AppCommon.getCurrentRecord(mConnId);
		}

		//ここでサービス情報を再設定
		if(currentRecord.service==null){
			if(service_id != null){
				currentRecord.service= currentRecord.serviceDict.get(service_id);
			}
		}
		if(AppCommon.isSOMPO()){
			// Handler生成
			mHandler = new Handler();
			mHandler.post(mTicker);
		}
    }

	private void setupTaskInfo(UserDataBase.ServiceData task){

    	// Shows the service symbol in the name field, limited to 10 characters: a 12-character
    	// symbol shows its first 10 plus "…". The other user fields are hidden; with no symbol
    	// they are cleared instead.
    	if((task != null) && (task.kigou.length() > 0)){
			String kigou;
			if(task.kigou.length() > 10)
			{
				kigou =  task.kigou.substring(0, 10)+"…";
			}
			else
			{
				kigou = task.kigou;
			}
				
			String sss = "" + kigou;
			SpannableString ss = new SpannableString(sss);
			int start = kigou.length() + 0;
			ss.setSpan(new RelativeSizeSpan(0.8f), start, start + 0, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView)findViewById(R.id.userID)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.userName)).setText(ss);
			((TextView)findViewById(R.id.userName)).setTextSize(15);
			((TextView)findViewById(R.id.userNameKana)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.userAge)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.userSex)).setVisibility(View.GONE);

    	}
    	else
    	{
			((TextView) findViewById(R.id.userID)).setText("");
			((TextView) findViewById(R.id.userName)).setText("");
			((TextView) findViewById(R.id.userNameKana)).setText("");
			((TextView) findViewById(R.id.userAge)).setText("");
			((TextView) findViewById(R.id.userSex)).setText("");
    	}
	}


	private void setupServiceInfo(UserDataBase.ServiceData service){
		// A null service or an empty symbol hides the whole service info block.
		if((service == null) || (service.kigou.length() == 0)){
			findViewById(R.id.include3).setVisibility(View.GONE);
			return;
		}
		findViewById(R.id.include3).setVisibility(View.VISIBLE);

		// タイムフォーマッタ
		TextView tv;
		String startTimeStr = (service.start_time != null) ? timeformatter.format(service.start_time) : ("");
		tv = (TextView)findViewById(R.id.startTimeTextView);
		tv.setText(startTimeStr);

		String endTimeStr = (service.end_time != null) ? timeformatter.format(service.end_time) : ("");
		tv = (TextView)findViewById(R.id.endTimeTextView);
		tv.setText(endTimeStr);
		String kigou = (service.kigou != null && service.kigou.length() > 0) ? service.kigou : "---";

		// サービス記号と緊急加算の表示
		tv = (TextView)findViewById(R.id.serviceTextView);
		// An urgent surcharge adds the "(緊急)" suffix after the symbol.
		String serv = kigou + ((service.kinkyuu_kasan) ? (" (緊急)") : (""));
    	tv.setText(serv);
    }

	private Fragment getFragment(String spect){
		Fragment fragment = null;
		// "idou_smp" builds the travel tab; "elapsed" and any unknown type build the elapsed-time
		// tab.
		switch(spect){
		case "idou_smp":
			// 移動SMPタブ
			fragment = TabIdouSmpFragment.newInstance(
					mTaskEditMode, mConnId, mReadMode);
			break;
		case "elapsed":
		default:
			// サービス経過タブ
			fragment = TabElapsedTimeFragment.newInstance(mConnId, mStartFlg);
			break;
		}
		return fragment;
	}
	private Fragment getPageFragement(int position){
		// The page type comes from the tag set on the matching button in onCreate.
		String type = (String)mButtons.get(position).getTag();
		return getFragment(type);
	}

	private String getButtonTitle(int position){
		return mButtons.get(position).getText().toString();
	}

	/**
	 * Loads the record only when none is held and registers it in the connection info; later calls
	 * return the held record.
	 */
	@Override
	UserDataBase getCurrentRecord(int ConnId) {
		if(currentRecord == null ) {
			currentRecord = AppCommon.getCurrentRecord(this, ConnId);
			AppCommon.getConnInfo(this, mConnId).currentRecord = currentRecord;
		}
		return currentRecord;
	}

	/**
	 * Pages mirror mButtons: the count, titles and fragment types all come from that list, so it
	 * must be filled before setAdapter runs.
	 */
	public class SectionsPagerAdapterTask extends FragmentPagerAdapter{
		public SectionsPagerAdapterTask(FragmentManager fm){
			super(fm);
		}
		@Override
		public Fragment getItem(int position){
			return getPageFragement(position);
		}
		@Override
		public int getCount(){
			return mButtons.size();
		}
		@Override
		public CharSequence getPageTitle(int position){
			// Every page within getCount() uses the button text as its title. Other positions
			// get the adapter default.
			if(position < getCount()){
				return getButtonTitle(position);
			}
			else{
				return super.getPageTitle(position);
			}
		}

		/**
		 * Matches the tag case-insensitively and returns the first match, or -1 if none.
		 */
		public int getPosFromType(String type){
			for(int i = 0; i < mButtons.size(); ++i){
				if(mButtons.get(i).getTag().toString().equalsIgnoreCase(type)) return i;
			}
			return -1;
		}
	}

	private void  storeData(){
        //フラグメントのストア
    	FragmentManager fm = getSupportFragmentManager();
    	List<Fragment> fs = fm.getFragments();
    	// Tab fragments are asked to write their inputs into the record before the end commit.
    	if (fs == null) {
    		return;
    	}

    	for(Fragment f : fs) {
    		if(f==null) continue;
    		try {
    			// Fragments that are not TabCommonFragment throw ClassCastException here; that and
    			// any error from storeData is only logged and the loop goes on.
    			TabCommonFragment tf = (TabCommonFragment) f;
    			tf.storeData();
			}
    		catch( Exception e ) {
    			Log.d(TAG,"no data");
    		}
    	}
	}
	
	/**
	 * 業務Endを通知する
	 */
	private void EndOfTask() {
		// 業務終了時間をここに書く
		if(!mTaskEditMode) {
			// In edit mode the existing end time is kept.
			currentRecord.service.r_end_time = new Date();	// r_end_timeの仮組み
		}
		currentRecord.service.status = UserDataBase.ServiceData.state_needsync;
		if(mUnplannedFlg) {	// 予定外サービス
			// An unplanned service has no planned times, so its real start and end become the
			// planned ones.
			currentRecord.service.start_time = currentRecord.service.r_start_time;
			currentRecord.service.end_time = currentRecord.service.r_end_time;
		}

		// 業務開始時間退避のクリア
		AppCommon.saveTaskStartRealTime(0x00L);

		// storeData runs before Commit so that tab inputs are in the committed record; the server
		// send then finishes the activity through its handlers.
		storeData();				// データストア
		currentRecord.Commit( this );
		// サービス終了通知(即時)
		(new AsyncSendTaskDataToServ(this)).execute(String.valueOf(mConnId), service_id);
	}

	/**
	 * Sets the start time to now and clears the end time, the commute flag and every travel and
	 * expense amount.
	 */
	public void resetAllParameters(UserDataBase.ServiceData service) {
		service.r_start_time = new Date();
		service.r_end_time = null;
		service.tukin_flg = false;
		service.idou_time = 0;
		service.train_rate = 0;
		service.bus_rate = 0;
		service.mycar_distance = 0.0;
		service.mybike_distance = 0.0;
		service.parking_rate = 0;
		service.highway_rate = 0;
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only Back is handled here; all other keys take the normal path.
		if(event.getKeyCode() != KeyEvent.KEYCODE_BACK) return super.dispatchKeyEvent(event);
		// Acts on key down but returns true for both down and up, so the default Back handling
		// never finishes the activity.
		if(event.getAction() == KeyEvent.ACTION_DOWN)
		{
			// A running task asks for an abort first; otherwise Back leaves after the travel
			// check.
			if((!mTaskEditMode) && mStartFlg) {
				showAbortEditDialog("確認", getString(R.string.abort_task_dialog_message));
			} else {
				if(!checkIdouMode()) {
					mViewPager.setCurrentItem(idouTabPos);
					showIdouWarningDialog();
				}
				else{
					setResult(RESULT_TASK_BACKBUTTON_FINISH);
					finish();
				}
			}
		}
		return true;
	}

	private void showWarningStartDialog(String title, String message)
    {
    	Bundle args = MyDialog.newArgs(0, title, message, "OK",null, null);
    	// The dialog id is the request code later passed to onDialogClicked; warnings for start
    	// have no case there, so OK only closes the dialog.
    	sendMessage(DIALOG_WarnStartMsg, args);
    }
	private void showWarningEndDialog(String title, String message)
    {
    	Bundle args = MyDialog.newArgs(0, title, message, "OK", null, null);
    	sendMessage(DIALOG_WarnEndMsg, args);
    }

    //
    // ダイアログの表示
    //
    private void showAbortEditDialog(String title, String message)
    {
    	// Positive is "中止" (abort), which onDialogClicked handles by returning
    	// RESULT_TASK_CANCELLED.
    	Bundle args = MyDialog.newArgs(0, title, message, "中止", "キャンセル", null);
    	sendMessage(DIALOG_AbortTask, args);
    }

    private void showTimeDialog(String title, String message)
    {
    	// Marks the dialog as a time dialog and adds the connection id and the travel dialog time
    	// from AppCommon.
    	Bundle args = MyDialog.newArgs(0, title, message, "OK", "キャンセル", null);
    	args.putBoolean("TimeFlag", true);
    	args.putInt("connId", mConnId);
    	args.putBoolean("gyoumu_yotei", true);
    	args.putInt("TimeService", AppCommon.getIdouDialogTime(getApplicationContext()));
    	sendMessage(DIALOG_TimeDialog, args);
    }
    
	@Override
	public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        if(args != null ) {
			AsyncCheckDiffTimeLoader mAsyncCheckDiffTimeLoader = new AsyncCheckDiffTimeLoader(this,args);
			// forceLoad starts the background work at once, since this loader has no source that
			// would trigger a load.
			mAsyncCheckDiffTimeLoader.forceLoad();
			return mAsyncCheckDiffTimeLoader;
        }
        // Without arguments no loader is created.
        return null;
	}

	@Override
	public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
		if (data != null) {
			Intent it = new Intent();
			int connid = data.getInt("connectid");
			String serviceID = data.getString("service_id");
			boolean taskEditMode = data.getBoolean("task_edit_mode");
			boolean isStartFlg = data.getBoolean("start_flg");
			boolean isUnplannedFlg = data.getBoolean("unplanned_flg");
			boolean isDiffTimeToServer = data.getBoolean("mIsDiffToServerTime");
			// When the server reports a clock difference, the caller gets the error result and the
			// start is dropped.
			if(isDiffTimeToServer) {
				setResult(RESULT_ERR_DIFF_TO_SERVER_TIME);
				finish();
			} else {
				// Echoes the inputs back so the caller can start the task with the same
				// connection, service and flags.
				it.putExtra("connectid", connid);
				it.putExtra("service_id",serviceID);
				it.putExtra("taskEditMode",taskEditMode);
				it.putExtra("start_flg",isStartFlg);
				it.putExtra("isTaskUnplanned",isUnplannedFlg);
                setResult(RESULT_TASK_START, it);
                finish();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Bundle> loader) {
		
	}

	@Override
	public void onClick(View arg0) {
		
	}

	/**
	 * Runs the server clock check off the main thread and shows a spinner while it runs; it
	 * returns a Bundle of the inputs plus "mIsDiffToServerTime".
	 */
	private static class AsyncCheckDiffTimeLoader extends AsyncTaskLoader<Bundle> {
		Context mContext;
		int mKaigosya_id;
		UserDataBase mUd;
		int mConnid;
		String mTaskServiceId;
		boolean mTaskEditMode;
		boolean mIsValidTime;
		boolean mStartFlg;
		boolean mUnplannedFlg;
		Map<String,String> receiveParams;
		int mStatusCode;
		Bundle mData;
		String showDialogMsg = "通信中…";
		ProgressDialog mProgressDialog;
		
		
		public AsyncCheckDiffTimeLoader(Context context,Bundle args){
			super(context);
			mContext = context;
			// The key names must match those written by setArgs.
			mConnid = args.getInt("connid");
			mKaigosya_id = args.getInt("kaigosya_id");
			mTaskServiceId = args.getString("service_id");
			mTaskEditMode = args.getBoolean("mTskEditMode");
			mStartFlg = args.getBoolean("mStartFlg");
			mUnplannedFlg = args.getBoolean("mUnplannedFlg");
			// The record is taken from memory by connection number; when none is found, the check
			// is skipped.
			mUd = AppCommon.getCurrentRecord(mConnid);
			mData = null;
		}
		
		public static Bundle setArgs(int connid,int kaigosya_id,String service_id,
				boolean mTskEditMode,boolean mStartFlg,boolean mUnplannedFlg) {
			Bundle temp = new Bundle();
            temp.putInt("connid", connid);
            temp.putInt("kaigosya_id",kaigosya_id);
            temp.putString("service_id", service_id);
            temp.putBoolean("mTskEditMode", mTskEditMode);
            temp.putBoolean("mStartFlg", mStartFlg);
            temp.putBoolean("mUnplannedFlg",mUnplannedFlg);
            return temp;
		}
		
		@Override
		public Bundle loadInBackground() {
			Bundle data = new Bundle();
			data.putInt("connectid",mConnid);
			data.putInt("kaigosya_id",mKaigosya_id);
			data.putString("service_id", mTaskServiceId);
			data.putBoolean("task_edit_mode", mTaskEditMode);
			data.putBoolean("start_flg", mStartFlg);
			data.putBoolean("unplanned_flg", mUnplannedFlg);
			try{
				// Only CareWing builds with a record do the check; others report no difference so
				// the start continues.
				if(!AppCommon.isCareWing() || mUd == null) {
					data.putBoolean("mIsDiffToServerTime", false);
					return data;
				}
				data.putBoolean("mIsDiffToServerTime",receiveTimeDiffToServer(mUd,mUd.kaigosya_id,mConnid));
			}catch(Exception e){
				e.printStackTrace();
				data.putBoolean("mIsDiffToServerTime", false);
			}
			return data;
		}
		
		@Override
		public void deliverResult(Bundle data) {
			// The spinner is dismissed before the reset check, so it also closes when the result
			// is dropped.
			dismissProgressDialog();
			if(isReset()) {
				return;
			}
			// The cached result is delivered again by onStartLoading when the loader restarts.
			mData = data;
			super.deliverResult(data);
		}
		
		@Override
		protected void onStartLoading() {
			// A spinner shows on every start of loading, including one that only redelivers the
			// cached result.
			showProgressDialog();
			if (mData != null) {
				deliverResult(mData);
			}
		}
		
		@Override
		protected void onStopLoading() {
			dismissProgressDialog();
			// Stopping cancels the work in progress and closes the spinner.
			cancelLoad();
		}
		
		public void showProgressDialog() {
			mProgressDialog = new ProgressDialog(mContext);
			mProgressDialog.setTitle("");
			mProgressDialog.setMessage(showDialogMsg);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Not cancelable, so the user can't leave the spinner while the request runs.
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
		
		public void dismissProgressDialog() {
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// The reference is cleared in every case, even when dismissing throws.
				mProgressDialog = null;
			}
		}
		
		@Override
		protected void onReset() {
			super.onReset();
		}

	    /**
		 * 時間差分アラートをダイアログ表示させるために値を取る。
		 */
		private boolean receiveTimeDiffToServer(UserDataBase ud, int kaigosya_id, int mConnid){

			// Returns true only when "status" parses to 0 and "is_valid_time" is not "true":
			// {"status":"0","is_valid_time":"false"} gives true, status "1" gives false, and a
			// null map gives false.
			Map<String,String> mParams =  ud.ReceiveToDiffServerTimeFlg(kaigosya_id, mConnid);
			boolean f = false;
			boolean isValidTime = true;
			int status = 0;
			if (null != mParams ) {
				if (mParams.get("is_valid_time") != null) {
					isValidTime = Boolean.valueOf(mParams.get("is_valid_time"));
				}
				if (mParams.get("status") != null) {
					// A non-numeric status throws NumberFormatException, which loadInBackground
					// catches and reports as no difference.
					status = Integer.valueOf(mParams.get("status"));
				}
				if(status == 0 && isValidTime == false) {
					f = true;
				}
			}
			return f;
		}
	}

	@Override
	protected void onDialogClicked(int requestCode, int resultCode, Bundle data) {
		switch (requestCode) {

       	case DIALOG_WarnEndMsg:  //業務終了時
       		// Confirming the end warning only runs the travel check; the task is not ended.
       		if(resultCode == DialogInterface.BUTTON_POSITIVE) {
       			if(!checkIdouMode()) {
        			mViewPager.setCurrentItem(idouTabPos);
        			showIdouWarningDialog();
        		}
        	}
			break;
		case DIALOG_AbortTask:	// 中止ダイアログ
            if (resultCode == DialogInterface.BUTTON_POSITIVE) {
            	if(!checkIdouMode()) {
        			mViewPager.setCurrentItem(idouTabPos);
        			showIdouWarningDialog();
        		}
            	else{
					// Aborting clears the stored start time and returns start_flg false, so the
					// caller treats the task as not started.
					AppCommon.saveTaskStartRealTime(0x00L);		// 業務開始時間退避のクリア
					Intent it = new Intent();
					it.putExtra("connectid", mConnId);
					it.putExtra("service_id",service_id);
					it.putExtra("taskEditMode",mTaskEditMode);
					it.putExtra("start_flg",false);
					it.putExtra("isTaskUnplanned",mUnplannedFlg);
					setResult(RESULT_TASK_CANCELLED, it);	// コネクション番号を含めて返す
					finish();
            	}
            }
			break;
		}
		
	}

	/**
	 * 業務データをサーバーへ送信し、結果に応じて画面を閉じる
	 */
	private class AsyncSendTaskDataToServ extends AsyncSendTaskDataToServer {
		private AlertDialog alertDialog;
		private final String mErrDiffToServerLogMsg;
		protected FragmentActivity mActivity;

		public AsyncSendTaskDataToServ(FragmentActivity activity) {
			super(activity);
			mErrDiffToServerLogMsg = "（時間差分）時間差分アラートの検知 : OKボタン";
			mActivity = activity;
		}

		@Override
		public void onCancelledHandler() {
			// A cancelled send still ends the screen with the same result as success, after a
			// toast about the cancel.
			Toast.makeText(mActivity, TaskTopActivity.this.getString(R.string.connectCancelledMsgEndService), Toast.LENGTH_LONG).show();
			if(TaskTopActivity.this.mTaskEditMode) {
				TaskTopActivity.this.setResult(RESULT_TASK_END_OF_CONNECTION_4_EDIT);
			} else {
				TaskTopActivity.this.setResult(RESULT_TASK_END_OF_CONNECTION);
			}
			TaskTopActivity.this.finish();
		}

		@Override
		public void onCompleteHandler() {
			if(TaskTopActivity.this.mTaskEditMode) {
				TaskTopActivity.this.setResult(RESULT_TASK_END_OF_CONNECTION_4_EDIT);
			} else {
				TaskTopActivity.this.setResult(RESULT_TASK_END_OF_CONNECTION);
			}
			TaskTopActivity.this.finish();
		}

		@Override
		public void onErrDiffTimeHandler() {
			if(TaskTopActivity.this.currentRecord != null) {
				// The service is marked as error data and committed before the alert is shown; the
				// screen stays open.
				TaskTopActivity.this.currentRecord.service.status = UserDataBase.ServiceData.state_err_data;
				TaskTopActivity.this.currentRecord.Commit(mActivity);
			}
			showTimeDiffToServerDialog(mActivity);
		}

		// 時間差分アラートの表示
		private void showTimeDiffToServerDialog(final FragmentActivity activity) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.CheckDiffTimeFromServerDialogTitle)
					.setMessage(R.string.CheckDiffTimeFromServerDialogMsg)
					.setPositiveButton(R.string.CheckDiffTimeFromServerDialogPositiveBtn,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The OK button only logs the event and closes the alert.
									MyLog.out(activity, mErrDiffToServerLogMsg);
									dialog.dismiss();
								}
							});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

}
