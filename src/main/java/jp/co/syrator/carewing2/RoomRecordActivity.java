/*
 * Builds the in-house record screen for one connection's current record: up to fifteen buttons and
 * a tab strip sit over a ViewPager of record fragments, and both use the same mButtons list, so
 * button order is page order. Ending a record first pulls each fragment's data into
 * currentRecord.service. If anything was entered, the record is committed and sent through
 * SendDataToServer, which reports back through setResult and finish. A lock mode read at start,
 * together with the "isTsuikiData" preference, decides whether the end button saves or only
 * closes. Back presses and cancel flows go through nested dialog fragments that call back into the
 * activity's record and methods.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import jp.co.syrator.carewing2.utility.TokkiImageUtility;

/**
 * スワイプ機能、データ保存機能を持つ館内記録画面です。
 */
public class RoomRecordActivity extends CommonFragmentActivity implements
		View.OnClickListener {
	private static final String TAG = "RoomRecordActivity";
	/**
	 * Message code that processMessage turns into the discard-confirmation dialog; showAbortEdit
	 * posts it with the dialog text in the message data.
	 */
	private static final int DIALOG_AbortEdit = 1;
	
	/** メインのViewPager */
	ViewPager mViewPager;

	/** タブの文字 */
	private static final String[] tabLabels = { "館内", "バイ", "様子", "特記" };
	/** タブの識別用 */
	private static final String[] tabSpecs = { "room", "vital", "yousu",
			"tokki" };
	/** ボタンのコンポーネント ID */
	private static final int[] buttons = { R.id.button1, R.id.button2,
			R.id.button3, R.id.button4, R.id.button5, R.id.button6,
			R.id.button7, R.id.button8, R.id.button9, R.id.button10,
			R.id.button11, R.id.button12, R.id.button13, R.id.button14,
			R.id.button15 };

	/** カレントレコード */
	UserDataBase currentRecord;

	
	// 編集の時に使う記録のID（編集モードの時のみ）
	private String mEditRecordId = "";
	/**
	 * True when the launching intent carried a non-empty "editId". It is set once in onCreate and
	 * read by the pager adapter, the end buttons and onBackPressed.
	 */
	boolean mEditMode;

	private TableLayout mBtnsTable = null;
	/**
	 * Buttons that were given a tab, in the order they were added. An index in this list is the
	 * ViewPager page index used by onClick, getItem, getPageTitle and getCount.
	 */
	List<Button> mButtons = null;
	// Activityのデータ
	int mConnId = 0;

	/**
	 * Read from the "serviceMode" extra. It hides the continue button, drops "paid" tabs, and
	 * makes a confirmed back press send a cancellation.
	 */
	boolean mServiceMode = false; // サービス記録モード
	// 記録ロック制御
	boolean mRoomRecLimitMode = false; //記録ロックモード
	/**
	 * Cached copy of the "isTsuikiData" preference, re-read in finishUpdate and onBackPressed.
	 * While it is false in a locked edit, the end button only closes the screen.
	 */
	boolean isTsuikiDataFlg = false; //追記データチェック flg
	
	private MyProgressDialogFragment progressDialog;
	private Handler handler;

	/**
	 * Preference key read and cleared by the keyboard listener below. The button table stays
	 * visible when the keyboard opens only if this was true at that moment.
	 */
	private final String KEY_PRESSED_NAV_BTN = "pressedNavBtn";
	
	@Override
	public void onSaveInstanceState(Bundle outState,
			PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
		outState.putInt("mConnId", mConnId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.roomrecord);

		if (savedInstanceState != null) {
			mConnId = savedInstanceState.getInt("mConnId");
		}
		
		Intent intent = getIntent();
		mEditRecordId = (String) intent
				.getCharSequenceExtra("editId");
		// A null or empty "editId" both mean a new record.
		mEditMode = mEditRecordId != null && !mEditRecordId.equals("");
		mConnId = intent.getIntExtra("connectid", 0);
		mServiceMode = intent.getBooleanExtra("serviceMode", false);

		// currentRecord is dereferenced right after this, so the lookup must return a record for
		// mConnId.
		currentRecord = AppCommon.getCurrentRecord(mConnId);
		
		//　サービスID表示ログ
		if (currentRecord.service_id != null) {
			String ReportLog = getString(R.string.MyLogOutRoomRecShowServiceId)
					+ currentRecord.service_id;
			MyLog.out(this, ReportLog);
		}
		
		// 画面表示
		setupHelperInfo(currentRecord);
		setupUserInfo(currentRecord);
   
		//記録ロック区分
		boolean isSupportKannaiLimit = currentRecord.isSupportKannaiLimit();
		String scheduledServiceId = currentRecord.service.sd_num;  //スケジュールID
		// Lock mode is derived from the scheduled service id and from whether the record supports
		// the in-house limit. It changes the end button, back handling and allowEditImages.
		mRoomRecLimitMode = AppCommon.kannnaiLimitCheck(this.getApplicationContext(), scheduledServiceId, true, isSupportKannaiLimit);

		mBtnsTable = (TableLayout) findViewById(R.id.tableLayout1);

		// Clear the flag at start so that a stored true does not keep the button table up the
		// first time the keyboard opens.
		AppCommon.setPrefData(KEY_PRESSED_NAV_BTN, false);
		final DetectableKeyboardEventLayout layout = (DetectableKeyboardEventLayout) findViewById(R.id.roomrecordLayout);
		layout.setKeyboardListener(new DetectableKeyboardEventLayout.KeyboardListener() {

			@Override
			public void onKeyboardShown() {
				// Each keyboard show consumes the flag: it is reset to false right after being
				// read, so the next show hides the table unless the flag is set again.
				if (AppCommon.getPrefData(KEY_PRESSED_NAV_BTN, false)) {
					mBtnsTable.setVisibility(View.VISIBLE);
				} else {
					mBtnsTable.setVisibility(View.GONE);
				}
				AppCommon.setPrefData(KEY_PRESSED_NAV_BTN, false);
				
			}

			@Override
			public void onKeyboardHidden() {
				mBtnsTable.setVisibility(View.VISIBLE);
			}
		});

		mButtons = new ArrayList<Button>();
		// ボタン設定
		int max = tabLabels.length;
		// i is declared outside the loop because the hide loop below continues from where the tab
		// loop stopped.
		int i;
		// Server-supplied button definitions replace the four default tabs. Without them, max is 4
		// and names and types come from tabLabels and tabSpecs.
		if (currentRecord.uiRoomButtons != null) {
			max = currentRecord.uiRoomButtons.length;
		}

		// The table's second row (child at index 1) holds further button slots. With five or fewer
		// entries that whole row is hidden.
		if (max <= 5) {
			TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout1);
			View ChildView = tableLayout.getChildAt(1);
			ChildView.setVisibility(View.GONE);
		}

		for (i = 0; i < max; i++) {
			String type;
			String b_name;
			if (currentRecord.uiRoomButtons != null) {
				type = currentRecord.uiRoomButtons[i].type;
				b_name = currentRecord.uiRoomButtons[i].b_name;
			} else {
				type = tabSpecs[i];
				b_name = tabLabels[i];
			}
			// A "paid" entry is kept only for a new record outside service mode. A skipped entry
			// is not added to mButtons and its slot gets no text or listener, so later pages shift
			// down by one. Example: entries room, paid, vital in edit mode give pages room and
			// vital at indices 0 and 1.
			if ((!mServiceMode && !mEditMode) || !type.equals("paid")) {
				Button btn = (Button) findViewById(buttons[i]);
				btn.setText(b_name);
				btn.setTag(type);
				btn.setOnClickListener(this);
				// An entry with an empty name still becomes a page reachable by swiping, but its
				// button is hidden.
				if (b_name.equals("")) {
					btn.setVisibility(View.GONE);
				}
				mButtons.add(btn);
			}
		}
		// Hides every unused slot up to the fifteenth. buttons[13] and buttons[14] are then
		// re-shown below as action buttons, and their own listeners replace onClick.
		while (i < buttons.length) {
			Button btn = (Button) findViewById(buttons[i]);
			btn.setVisibility(View.GONE);
			i++;
		}

		// Three end-button setups follow. A locked edit closes without saving, a plain edit saves
		// (optionally through the mail dialog), and a new record offers both continue and finish.
		// finishUpdate may later swap the locked variant.
		if(mEditMode && mRoomRecLimitMode){
		
			// Start with no appended data so that the close-only button applies until the
			// preference turns true.
			AppCommon.setPrefData("isTsuikiData", false); //追記データチェック flagを初期化 
		
			Button btn = (Button) findViewById(buttons[14]);
			btn.setText("実績内容の確認を終了する");
			// Tag -1 is an Integer, unlike the String tags of tab buttons, so these buttons never
			// map to a page.
			btn.setTag(-1);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 実績確認ロック時の終了 return code = 12
					setResult(RESULT_EDIT_ROOMRECORD_LIMIT_MODE);
					finish();
				}
			});
						
		}else if(mEditMode){
			
			Button btn = (Button) findViewById(buttons[14]);
			btn.setText("編集内容を確定し終了する");
			btn.setTag(-1);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					MyLog.out(RoomRecordActivity.this, "館内記録開始ボタン");
					
					// The mail dialog appears only when the record supports mail sending and
					// AppCommon.isOrix() is false. Its confirm button then calls
					// endOfRecord(false) itself.
					if (currentRecord.isSupportMail_Send() && !AppCommon.isOrix()) {
						RoomRecord_MailSendDialog_func();
					}else {
						endOfRecord(false);
					}	
				}
			});
			
		 }else{
		
			Button btn = (Button) findViewById(buttons[13]);
			btn.setText("続けて記録をする");
			btn.setTag(-1);
			// In service mode only the finish button is offered.
			btn.setVisibility(mServiceMode ? View.GONE : View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					MyLog.out(RoomRecordActivity.this, "続けて記録をする");
					
					// true is passed on as "status" 1 in the result intent or to SendDataToServer;
					// false becomes 0.
					endOfRecord(true);
				}
			});
						
			btn = (Button) findViewById(buttons[14]);
			btn.setText("記録を終了する");
			btn.setTag(-1);
			btn.setVisibility(View.VISIBLE);
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					MyLog.out(RoomRecordActivity.this, "記録を終了する");
					
					endOfRecord(false);
				}
			});
		}

		mViewPager = (ViewPager) findViewById(R.id.pager);
		// Pages are built from mButtons, so it must be filled before the adapter is set.
		mViewPager.setAdapter(new SectionsPagerAdapter(
				getSupportFragmentManager()));

		PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.pager_tab_strip);
		tabs.setBackgroundColor(Color.WHITE);
		tabs.setIndicatorColor(0xFF689F38);
		tabs.setTextColor(0xFF689F38);
		tabs.setShouldExpand(true);
		tabs.setViewPager(mViewPager);
	}
	
	/**
	 * Photos may be changed unless an existing record is being edited under lock mode.
	 */
	public boolean allowEditImages(){
		if(!mEditMode){
			return true;
		}else if(!mRoomRecLimitMode){
			return true;
		}else {
			return false;
		}
	}
	
	
	/**
	 * Maps each entry of mButtons to a tab fragment by the String tag that onCreate set on the
	 * button.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		boolean mReadMode = false;

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// The tag is the type string from uiRoomButtons or tabSpecs. "room" and "paid"
			// fragments get only edit mode and connection; the others also get mReadMode, and the
			// note tab is opened with "kannai" and 1.
			String tabType = (String) mButtons.get(position).getTag();
			Fragment fr = null;
			if (tabType.equals("room")) {
				fr = TabInRoomFragment.newInstance(mEditMode, mConnId);
			} else if (tabType.equals("yousu")) {
				fr = TabYousuFragment.newInstance(mEditMode, mConnId,
						mReadMode);
			} else if (tabType.equals("tokki")) {
				fr = TabTokkiFragment.newInstance(mEditMode,
						"kannai", 1,
						mConnId, mReadMode);
			} else if (tabType.equals("vital")) {
				fr = TabVitalFragment.newInstance(mEditMode, mConnId,
						mReadMode);
			} else if (tabType.equals("paid")) {
				fr = TabPaidServiceFragment.newInstance(mEditMode, mConnId);
			}

			return fr;
		}

		@Override
		public int getCount() {
			return mButtons.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			String tabType = (String) mButtons.get(position).getTag();
			String s = null;
			if (tabType.equals("room")) {
				s = "館内";
			} else if (tabType.equals("yousu")) {
				s = "様子";
			} else if (tabType.equals("tokki")) {
				s = "特記";
			} else if (tabType.equals("vital")) {
				s = "バイタル";
			} else if (tabType.equals("paid")) {
				s = "有料サービス";
			}
			if (s != null) {
				return s;
			}
			// Types not listed above fall back to the base class title.
			return super.getPageTitle(position);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// Runs after every pager transaction, so a change to the "isTsuikiData" preference
			// made while the screen is open shows on the end button at the next pager update.
			super.finishUpdate(container);
				//記録ロック区分
				if (!mRoomRecLimitMode) return;
				//編集の追記データ確認の処理
				isTsuikiDataFlg = AppCommon.getPrefData("isTsuikiData", false);
				// With appended data the button saves like the plain edit mode. Without it, the
				// button keeps closing with the lock result code.
				if (isTsuikiDataFlg){//追記データありの場合
					Button btn = (Button) findViewById(buttons[14]);
					btn.setText("編集内容を確定し終了する");
					btn.setTag(-1);
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							
							MyLog.out(RoomRecordActivity.this, "館内記録開始ボタン");
							
							if (currentRecord.isSupportMail_Send() && !AppCommon.isOrix()) {
								RoomRecord_MailSendDialog_func();
							}else {
								endOfRecord(false);
							}	
						}
					});
				}else{ //追記データなしの場合
					Button btn = (Button) findViewById(buttons[14]);
					btn.setText("実績内容の確認を終了する");
					btn.setTag(-1);
					btn.setVisibility(View.VISIBLE);
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// 実績確認ロック時の終了 return code = 12
							setResult(RESULT_EDIT_ROOMRECORD_LIMIT_MODE);
							finish();
						}
					});
				}
				
			
		}

	}

	@Override
	UserDataBase getCurrentRecord(int connId) {
		// The record is loaded only once per activity and also stored on the connection info for
		// mConnId.
		if (currentRecord == null) {
			currentRecord = AppCommon.getCurrentRecord(this, connId);
			AppCommon.getConnInfo(this, mConnId).currentRecord = currentRecord;
		}
		return currentRecord;
	}

	/**
	 * Fragment data is merged first so that isExistDataRoomRec reflects all pages. The record is
	 * then either sent or the screen closes with RESULT_CANCELED, and goNext becomes "status" 1 or
	 * 0 either way.
	 */
	private void endOfRecord(boolean goNext) {
		// レコードの保存
		storeFragmentData();
		
		// Android 13以降かどうかのフラグを保存
		boolean isThirteenLater = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? true
				: false;
		// Whether the device runs Android 13 (API 33) or later is saved in a preference each time
		// a record ends here.
		AppCommon.setPrefData("isRoomRecEndOfAndroid13Later", isThirteenLater);
		
		if (currentRecord.service.isExistDataRoomRec) {
			currentRecord.service.status = UserDataBase.ServiceData.state_needsync;
			if (currentRecord.service.roomServiceRecord == null
					|| currentRecord.service.roomServiceRecord.length() == 0) {
				// A missing or empty room service record is replaced with the literal "0/0" before
				// committing.
				currentRecord.service.roomServiceRecord = "0/0";
			}

			// An end time earlier than the start is read as crossing midnight. Example: start
			// 23:30 and end 00:30 on the same date become an end of 00:30 on the next day.
			if (currentRecord.service.r_end_time
					.before(currentRecord.service.r_start_time)) {
				Calendar cal = Calendar.getInstance();
				cal.setTime(currentRecord.service.r_end_time);
				cal.add(Calendar.DAY_OF_MONTH, 1);
				currentRecord.service.r_end_time = cal.getTime();
			}

			// The record is committed before the network task starts, and the task commits it
			// again in both onPostExecute and onCancelled.
			currentRecord.Commit(this);

			new SendDataToServer(this, currentRecord, goNext ? 1 : 0)
					.execute();
		} else {
			// No page reported data, so nothing is sent; the caller gets RESULT_CANCELED with the
			// status extra.
			Intent intent = new Intent();
			intent.putExtra("status", goNext ? 1 : 0);
			setResult(RESULT_CANCELED, intent);

			finish();
		}

	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// A record with data is committed every time the system saves this activity's instance
		// state.
		if (currentRecord.service.isExistDataRoomRec) {
			currentRecord.Commit(this);
		}
	}

	private void storeFragmentData() {
		// Every fragment the manager holds is visited, including pages the pager keeps but does
		// not show.
		List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
		if (fragmentList == null) {
			return;
		}
		for (Fragment fg : fragmentList) {
			if (fg == null) {
				continue;
			}
			try {
				// The single | makes both checks run; either one returning true marks data as
				// existing. The fragment then writes its values into the shared service object.
				boolean isExist = ((TabCommonFragment) fg)
						.isNotEmptyRecord(false) | ((TabCommonFragment) fg)
						.isNotEditRecord(currentRecord.service);
				((TabCommonFragment) fg).setServiceRecord(currentRecord.service);
				// OR-assignment: once any fragment reports data, later fragments cannot clear the
				// flag.
				currentRecord.service.isExistDataRoomRec |= isExist;
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	@Override
	public void onClick(View v) {
		int vid = v.getId();

		// Tab buttons all share this listener; the loop only confirms that the id belongs to one
		// of the fifteen slots.
		for (int i = 0; i < buttons.length; i++) {
			if (vid == buttons[i]) {
				// The button's position in mButtons is used as the page index.
				mViewPager.setCurrentItem(mButtons.indexOf(v));
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Re-read here because the preference may have changed while the screen was open.
		isTsuikiDataFlg = AppCommon.getPrefData("isTsuikiData", false); //追記データチェック flg取得     
		// A locked edit without appended data closes at once with the lock result code. Every
		// other case asks before discarding, and warns about unsent photos when the record
		// supports note photos.
		if(mEditMode && mRoomRecLimitMode && !isTsuikiDataFlg){
			// 実績確認ロック時の終了 return code = 12
        	setResult(RESULT_EDIT_ROOMRECORD_LIMIT_MODE);
        	finish();
		}else if (mEditMode) {
			if (currentRecord.isSupportTokkiCamera()) {
				showAbortEdit("編集を破棄して終了しますか？\n（未送信の写真は破棄されます）");
			} else {
				showAbortEdit("編集を破棄して終了しますか？");
			}
		}else if (mServiceMode) {
			if (currentRecord.isSupportTokkiCamera()) {
				showAbortEdit("記録を破棄して終了しますか？\n（未送信の写真は破棄されます）");
			} else {
				showAbortEdit("記録を破棄して終了しますか？");
			}
		} else {
			// Android 13以降かどうかのフラグを保存
			boolean isThirteenLater = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? true
					: false;
			AppCommon.setPrefData("isRoomRecEndOfAndroid13Later", isThirteenLater);
			if (currentRecord.isSupportTokkiCamera()) {
				showAbortEdit("記録を破棄して終了しますか？\n（未送信の写真は破棄されます）");
			} else {
				showAbortEdit("記録を破棄して終了しますか？");
			}
		}
	}
	/**
	 * A confirmed discard reaches the server only in service mode: the note is cleared, the state
	 * is set to cancel-sync, and the record is committed and sent with status 0.
	 */
	private void sendIfNeedCancel(){
		if(mServiceMode){
			currentRecord.service.bikou = "";
			currentRecord.service.status = UserDataBase.ServiceData.state_cancelsync;
			currentRecord.Commit(this);
			new SendDataToServer(this, currentRecord, 0).execute();
		}
	}
	private void showAbortEdit(String msg){
		// The dialog is shown by processMessage, not here; the text travels in the message data
		// under "message".
		Bundle args = AbortEditDialog.newArgs(msg);
		sendMessage(DIALOG_AbortEdit, args);
	}
	@Override
	public void processMessage(Message msg) {
		switch(msg.what){
		case DIALOG_AbortEdit:
			// The dialog's arguments come straight from the message data built by newArgs. Other
			// message codes are left to CommonFragmentActivity.
			DialogFragment newFragment = AbortEditDialog.newInstatnce(msg.getData());
			newFragment.show(getSupportFragmentManager(), "abortEditDialog");
			break;
		default:
			super.processMessage(msg);
		}
	}
	
	
	/**
	 * Deletes the photos of each note slot 0..count-1 from app-private storage: the fixed file
	 * name plus every file TokkiImageUtility lists for that slot. Example: connId 2, service_id
	 * "S1" and count 2 check "【2】S1#0.jpg" and "【2】S1#1.jpg".
	 */
	public static void Pict_Delete(String service_id,int count,Activity context, int connId) {
		for (int i = 0; i < count; i++) {
			String attached_filename = "【"+ connId +"】" + service_id + "#" + Integer.toString(i) + ".jpg" ;
			// The existence check needs the full path, while deleteFile takes only the name inside
			// the files directory.
			String filePath = context.getFilesDir().getPath() + "/" + attached_filename;

			File f = new File(filePath);
			if (f.exists()) {
				// 写真ファイルの削除
				context.deleteFile(attached_filename);
			}
			for(String fn: TokkiImageUtility.getAllImageFromStorage(context, connId + "", service_id, i + "")) {
				// 写真ファイルの削除
				context.deleteFile(fn);
			}

		}
	}

	/**
	 * サービスの記録のコンテキスト情報として指定した情報を保存します。
	 * 
	 * @param memo
	 *            　データ
	 */
	private void setCancelService(String memo) {
		// Called from AbortDialog's confirm button with the chosen reason. Only the note is set
		// here; nothing is committed.
		currentRecord.service.bikou = memo;
	}
	
	// -------- ここからメール送信ダイアログのプログラム --------
		// 編集終了ボタンが押されたとき呼ばれるダイアログをだすメソッド
		public void RoomRecord_MailSendDialog_func() {
			FragmentManager fm = getSupportFragmentManager();
			MailSendDialog mailsenddialog = new MailSendDialog();

			// 渡すデータはバンドルに保管して
			Bundle bundle = new Bundle();
			// The bundle is filled after setArguments, but the fragment holds this same object, so
			// the title is present when the dialog reads it.
			mailsenddialog.setArguments(bundle);
			bundle.putString("arg1", "編集終了確認");
			mailsenddialog.show(fm, "test");
		}
		
		// publicなstaticクラスを作ります
				public static class MailSendDialog extends DialogFragment {
					private String title;
					
					@Override
					public Dialog onCreateDialog(Bundle savedInstanceState) {
						// A plain Dialog with a custom layout; the confirm button, close button
						// and checkbox are wired below.
						Dialog dialog = new Dialog(getActivity());

						dialog.setContentView(R.layout.mail_send_dialog);
						RoomRecordActivity callingActivity = (RoomRecordActivity) getActivity();
						
						// Mail sending starts switched on to match the checkbox, which is checked
						// below. The checkbox listener then keeps the flag in step.
						callingActivity.currentRecord.service.Mail_Send_Flg =true;
						if(callingActivity != null) {
							
							String editRoomRecordLog = getString(R.string.MyLogOutRoomRecEditEndEventShowMailSendDialog);
							MyLog.out(callingActivity, editRoomRecordLog);
						}
						
						// タイトル（このメソッドを呼んだ画面の情報がくる）
						title = getArguments().getString("arg1");
						dialog.setTitle(title);

						dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								RoomRecordActivity callingActivity = (RoomRecordActivity) getActivity();
								
								// The log only records which choice was made; the flag itself
								// travels with the record into endOfRecord.
								if (callingActivity != null && callingActivity.currentRecord.service.Mail_Send_Flg) {
									String editRoomRecordLog = getString(R.string.MyLogOutRoomRecEdiEndEventCheckedMail);
									MyLog.out(callingActivity, editRoomRecordLog);
								} else {
									String editRoomRecordLog = getString(R.string.MyLogOutRoomRecEdiEndEventNotCheckMail);
									MyLog.out(callingActivity, editRoomRecordLog);
								}

								// Confirming ends the record without continuing, just like the
								// plain edit end button.
								callingActivity.endOfRecord(false);
								MailSendDialog.this.dismiss();
							}
						});

						dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View view) {
								RoomRecordActivity callingActivity = (RoomRecordActivity) getActivity();
								
								
								String editRoomRecordLog = getString(R.string.MyLogOutRoomRecEdiEndEventPressCancelBtn);
								MyLog.out(callingActivity, editRoomRecordLog);
								// Closing leaves the screen open and the record unsaved.
								MailSendDialog.this.dismiss();
							}
						});

						CheckBox cb = (CheckBox) dialog.findViewById(R.id.checkBox16);//チェックボックス表示
						cb.setChecked(true);

						cb.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								boolean send_flg = ((CheckBox) v).isChecked();
								RoomRecordActivity callingActivity = (RoomRecordActivity) getActivity();
								
								callingActivity.currentRecord.service.Mail_Send_Flg = send_flg;
							}
						});

						return dialog;
					}
				}
				// -------- ここまでメール送信ダイアログのプログラム --------
				
		// -------- ここからサービスの中止処理のプログラム --------
		public static class AbortDialog extends DialogFragment implements
				DialogInterface.OnClickListener {

			static final String TITLE = "サービスの中止";
			static final String POS_BUTTON = "中止する";
			static final String NEG_BUTTON = "中止しない";
			EditText mEditText = null;
			/**
			 * Assigned at the end of onCreateDialog; the listeners read it only once the dialog is
			 * in use.
			 */
			AlertDialog mDialog = null;
			RadioGroup mRadioGroup = null;

			public static AbortDialog newInstatnce() {
				AbortDialog dialog = new AbortDialog();
				Bundle args = new Bundle();
				dialog.setArguments(args);
				return dialog;
			}

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				super.onCreateDialog(savedInstanceState);

				LayoutInflater inflater = getActivity().getLayoutInflater();
				View v = inflater.inflate(R.layout.cancel_dialog_content, null);

				mEditText = ((EditText) v.findViewById(R.id.editText));
				mEditText.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						// Enables the confirm button based only on whether the text is non-empty.
						boolean enabled = (mEditText.getText().length() > 0);
						mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
								.setEnabled(enabled);
					}
				});

				RadioButton rb = (RadioButton) v.findViewById(R.id.radioButton5);
				rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The free-text field is editable only while radioButton5 is checked.
						mEditText.setEnabled(isChecked);
					}
				});

				mRadioGroup = (RadioGroup) v.findViewById(R.id.RadioGroup);
				mRadioGroup
						.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(RadioGroup group,
									int checkedId) {
								// Confirm is enabled when a choice is made and, for radioButton5,
								// text is present. Example: radioButton5 with empty text gives
								// false, while radioButton gives true.
								boolean enabled = (group
										.getCheckedRadioButtonId() != -1);
								enabled = enabled
										& ((checkedId != R.id.radioButton5) | (mEditText
												.getText().length() > 0));
								mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
										.setEnabled(enabled);
						
							}

						});

				mEditText
						.setOnFocusChangeListener(new View.OnFocusChangeListener() {

							@Override
							public void onFocusChange(View v, boolean hasFocus) {
								// When the text field loses focus, focus moves to the radio group.
								if (!hasFocus) {
									mRadioGroup.requestFocus();
								}
							}
						});

				mDialog = new AlertDialog.Builder(new ContextThemeWrapper(
						getActivity(), R.style.AppBaseTheme)).setTitle(TITLE)
						.setView(v).setPositiveButton(POS_BUTTON, this)
						.setNegativeButton(NEG_BUTTON, this).create();
				
				// The dialog opens with confirm disabled; the listeners above enable it once the
				// input is valid.
				mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
					
					@Override
					public void onShow(DialogInterface dialog) {
						mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
						.setEnabled(false);
					}
				});

				return mDialog;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Activity callingActivity = getActivity();
				switch (which) {

				case DialogInterface.BUTTON_NEGATIVE:
					MyLog.out(callingActivity, "サービスの中止:中止しない");
					break;
				case DialogInterface.BUTTON_POSITIVE:
					MyLog.out(callingActivity, "サービスの中止:中止する");
					// The checked radio maps to the note: radioButton6 gives an empty note,
					// radioButton "不在", radioButton4 "体調不良", and any other choice the typed text.
					int cid = mRadioGroup.getCheckedRadioButtonId();
					String memo = null;
					if (cid == R.id.radioButton6) {
						memo = "";
					} else if (cid == R.id.radioButton) {
						memo = "不在";
					} else if (cid == R.id.radioButton4) {
						memo = "体調不良";
					} else {
						memo = mEditText.getText().toString();
					}
					if (memo != null) {
						RoomRecordActivity activity = (RoomRecordActivity) callingActivity;
						activity.setCancelService(memo);
					} else {
						callingActivity.setResult(Activity.RESULT_CANCELED);
						callingActivity.finish();
					}
					break;
				default:
					break;
				}
			}

		}

		//記録を破棄して終了しますか？を表示するダイアログ
		public static class AbortEditDialog extends DialogFragment implements
		DialogInterface.OnClickListener{
		
			/**
			 * Stores the prompt under "message", which onCreateDialog shows and onClick logs.
			 */
			public static Bundle newArgs(String msg){
				Bundle bundle = new Bundle();
				bundle.putString("message", msg);
				return bundle;
			}
		
			public static AbortEditDialog newInstatnce(Bundle args) {
				AbortEditDialog dialog = new AbortEditDialog();
				dialog.setArguments(args);
				return dialog;
			}
			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// Only the buttons close the dialog; "いいえ" has no listener and just dismisses.
				setCancelable(false);
				String msg = getArguments().getString("message");
				return new AlertDialog.Builder(getActivity())
				.setMessage(msg)
				.setPositiveButton("はい", this)
				.setNegativeButton("いいえ", null)
				.create();
			}
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String message = getArguments().getString("message");
				MyLog.out(getActivity(), message + ":はい");
				RoomRecordActivity activity = (RoomRecordActivity)getActivity();
				// This listener is registered only for "はい". It deletes all note photos of the
				// record and sends a service-mode record as cancelled before the screen closes.
				if(which == DialogInterface.BUTTON_POSITIVE){
					Pict_Delete(activity.currentRecord.service_id, activity.currentRecord.tokkiTitles.length, activity, activity.currentRecord.service.connIndex);
					activity.sendIfNeedCancel();
				}
				activity.setResult(Activity.RESULT_CANCELED);
				activity.finish();
			}
		}

		// -------- ここまでサービスの中止処理のプログラム --------
		
	private final static String showDialogMsg = "通信中…";
	/**
	 * Sends the record on a background thread behind a progress dialog, then closes the activity
	 * with a result. The result is RESULT_OK after an attempt and RESULT_CONNECT_CANCELLED after
	 * "中断"; a server time-difference alert keeps the activity open instead.
	 */
	private static class SendDataToServer extends AsyncTask<Void, Void, String> {
		private android.app.AlertDialog alertDialog;
		/**
		 * Sentinel returned from doInBackground that tells onPostExecute to show the time alert
		 * instead of finishing.
		 */
		private final String ERR_DIFF_TO_SERVER_MSG = "error_diff_to_server"; 
		private final String mErrDiffToServerLogMsg = "（時間差分）時間差分アラートの検知 : OKボタン"; 

		private ProgressDialog mProgressDialog;
		private String jisseki_data = null;
		private String jisseki_pic_data = null;

		FragmentActivity activity;
		UserDataBase ud;
		/**
		 * Forwarded as the "status" extra: 1 when endOfRecord was called with goNext, otherwise 0.
		 */
		int status;

		public SendDataToServer(FragmentActivity activity, UserDataBase ud,
				final int status) {
			this.activity = activity;
			this.status = status;
			this.ud = ud;
		}

		// 送信用のダイアログを表示
		public void showCancellableProgressDialog() {
			mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setTitle("");
			mProgressDialog.setMessage(showDialogMsg);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			// "中断" cancels the task with interruption. AsyncTask then calls onCancelled instead of
			// onPostExecute.
			mProgressDialog.setButton("中断", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					cancel(true);
				}
			});
			mProgressDialog.show();
		}

		// 送信用のダイアログを非表示に
		public void dismissCancellableProgressDialog() {
			try {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// The reference is cleared even if dismiss throws, so a second call does nothing.
				mProgressDialog = null;
			}

		}

		@Override
		protected void onPreExecute() {
			showCancellableProgressDialog();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String ret = null;
			try {
				// 判定用フラグ
				boolean judgeFlg = false;
				// The time check runs only when AppCommon.isCareWing() is true; a true result
				// stops the send before any data goes out.
				if (AppCommon.isCareWing() && ud != null) {
					// kaigosya_id,接続Indexを取得する
					int kaigosyaId = ud.kaigosya_id;
					int connId = ud.getConnId();
					// サーバーとの時刻差分を問い合わせる
					judgeFlg = receiveTimeDiffToServer(ud, kaigosyaId, connId);
				}
				
				if (judgeFlg) {
					return ERR_DIFF_TO_SERVER_MSG;
				} else {
					jisseki_data = ud.Send2Data(activity);
					// Cancellation is checked after each network step. Throwing lands in the catch
					// below, which leaves ret null.
					if (isCancelled()) {
						throw new Exception();
					}
	
					// Photos are sent only when the data response begins with "000".
					if (jisseki_data.startsWith("000")) {
						jisseki_pic_data = ud
								.Send2PictData(activity);
						if (isCancelled()) {
							throw new Exception();
						}
						// 写真の送信が成功した場合
						if (Boolean.valueOf(jisseki_pic_data)) {
							ud.SendCuccess();
						}
					}
	
					if (isCancelled()) {
						throw new Exception();
					}
					// The result is the data response; a failure anywhere above leaves it null.
					ret = jisseki_data;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			dismissCancellableProgressDialog();
			// 差分アラートの場合
			if(result != null && result.equals(ERR_DIFF_TO_SERVER_MSG)) {
				// アラート表示
				showTimeDiffToServerDialog(activity);
			} else {
				// 各実績データ等を保存する
				ud.Commit(activity);
	
				// Any other outcome, including a null result from a failed send, commits the
				// record and finishes with RESULT_OK and the status.
				Intent intent = new Intent();
				intent.putExtra("status", status);
				activity.setResult(Activity.RESULT_OK, intent);
				activity.finish();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			dismissCancellableProgressDialog();
			// The record is committed on cancellation as well, before the cancel result is set.
			ud.Commit(activity);

			// 中断時の結果コード = 3
			Intent intent = new Intent();
			intent.putExtra("status", status);
			activity.setResult(CommonFragmentActivity.RESULT_CONNECT_CANCELLED, intent);
			activity.finish();
		}
		
		/**
		 * サーバー内の時刻を判定し、差分アラートを表示するかを返す
		 * @param ud UserDataBase
		 * @param kaigosyaId kaigosya_id
		 * @param connId 接続Index
		 * @return 時刻差分アラート表示有無
		 */
		private boolean receiveTimeDiffToServer(UserDataBase ud, int kaigosyaId, int connId) {
			// A null response means no alert is shown.
			Map<String, String> ret = ud.ReceiveToDiffServerTimeFlg(kaigosyaId, connId);
			boolean judgeFlg = false;
			// 応答がない場合は判定しない
			if (ret == null) {
				return judgeFlg;
			}
			// 応答よりis_valid_timeを取得
			boolean isValidTimeFlg = ret.get("is_valid_time") != null 
					? Boolean.valueOf(ret.get("is_valid_time"))
					: true;
			// 応答よりstatusを取得
			int statusFlg = ret.get("status") != null
					? Integer.valueOf(ret.get("status"))
					: 0;
			// The alert is shown only when status is 0 and is_valid_time is false; a missing
			// is_valid_time counts as true and a missing status as 0. Example: status "0" with
			// is_valid_time "false" gives true, status "1" gives false. A non-numeric status
			// throws, and doInBackground's catch turns that into a null result.
			if (statusFlg == 0 && !isValidTimeFlg) {
				judgeFlg = true;
			}
			return judgeFlg;
		}
		
		/**
		 * 時刻差分アラート表示処理
		 */
		private void showTimeDiffToServerDialog(FragmentActivity activity) {
			android.app.AlertDialog.Builder alertBuilder = new android.app.AlertDialog.Builder(activity);
			alertBuilder.setTitle(R.string.CheckDiffTimeFromServerDialogTitle)
					.setMessage(R.string.CheckDiffTimeFromServerDialogMsg)
					.setPositiveButton(R.string.CheckDiffTimeFromServerDialogPositiveBtn,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// ロギング
									MyLog.out(activity, mErrDiffToServerLogMsg);
									// After OK the alert closes, but no result is set and the
									// activity stays open; endOfRecord had already committed the
									// record.
									dialog.dismiss();
								}
							});
			alertDialog = alertBuilder.create();
			alertDialog.show();
		}
	}
}
