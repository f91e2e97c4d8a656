package jp.co.syrator.carewing2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jp.co.syrator.carewing2.UserDataBase.KasanItem;
import jp.co.syrator.carewing2.UserDataBase.ServiceData;
import jp.co.syrator.carewing2.UserDataBase.ServiceItem;
import jp.co.syrator.carewing2.utility.TokkiImageUtility;

public class ServiceTopActivity extends CommonFragmentActivity implements View.OnClickListener, Toolbar.OnMenuItemClickListener
{
	private final String TAG = "ServiceTopActivity";
	/**
	 * The record being worked on for connection mConnId; its service field is the ServiceData
	 * shown on this screen, and the nested dialog fragments read and change it through
	 * getActivity().
	 */
	private UserDataBase currentRecord;
	
	/**
	 * Created on the UI thread in SendDataToServer so the sending thread can post the
	 * dismiss-and-finish step back to it.
	 */
	private Handler handler;

	/**
	 * Copied from the record's server support flags in onCreate; mUseFileBrowserForMobile decides
	 * whether the delete-files menu item stays visible, and mContinuFlag enables the next/previous
	 * buttons and the linked-service lookups.
	 */
	private boolean mUseFileBrowserForMobile;
	private boolean mContinuFlag;
	private static final String CANCELLED_UNPLANNED_SERVICE = "CANCELLED_UNPLANNED_SERVICE";
	/**
	 * Intent extra read in onCreate into mIdouTime and copied into the arguments of each
	 * TabIdouSmpFragment that getFragment creates.
	 */
	public static final String ARGS_IDOU_DIALOG_TIME = "ARGS_IDOU_DIALOG_TIME";

	/**
	 * Pager whose positions follow the order of mButtons, shifted by one when
	 * SectionsPagerAdapterSmaCARE adds its leading page outside edit mode.
	 */
	ViewPager mViewPager;
	ViewPager mViewPager_tab;
	/**
	 * Set only when getFragment builds the idou_smp page; StoreAchievement uses it being null to
	 * prefer the movement time passed in the intent.
	 */
	private TabIdouSmpFragment mTabIdouSmpFragment;

	/**
	 * Message ids passed to sendMessage; processMessage shows the matching dialog and
	 * onDialogClicked receives the pressed button keyed by the same id.
	 */
	private static final int DIALOG_AbortEdit = 1;
	private static final int DIALOG_SignetureDialog = 2;
	private static final int DIALOG_Reread = 3;
	private static final int DIALOG_Correct = 4;
	private static final int DIALOG_InputName = 5;
	private static final int DIALOG_ShowAbortAlertContinuServ = 6;
	private static final int DIALOG_AbortEditService = 7;
	private static final int DIALOG_IdouWarning = 8;
	private static final int DIALOG_TimeDiffToServerErr = 11;

	/**
	 * Request codes for startActivityForResult, told apart again in onActivityResult;
	 * INTENT_PrintActivity leads on to the confirm screen, while INTENT_PrintActivityForEdit
	 * returns without further steps.
	 */
	private static final int INTENT_InstructionsActivity = 1;
	private static final int INTENT_ConfirmActivity = 2;
	private static final int INTENT_PrintActivity = 3;
	private static final int INTENT_PrintActivityForEdit = 4;
	private static final int INTENT_RFIDActivity = 5;
	private static final int INTENT_SignatureActivity = 6;
	private static final int INTENT_WebViewActivity = 7;
	private static final int INTENT_ChangeServiceActivity = 8;
	/**
	 * Values of AppCommon.SettingPrinterNumber for which PrintOutForMobilePrinter may first ask
	 * for a format file.
	 */
	private static final int USE_PRINTER_PT200_ACTIVITY = 2;
	private static final int USE_PRINTER_VP208_ACTIVITY = 6;

	/**
	 * Default button labels, used with tabSpecs when the record carries no uiButtons; btn_count
	 * then equals this array's length, so only the first twelve entries of tabSpecs are read.
	 */
	private static final String[] tabLabels =       { "指示", "1身", "2身", "3生", "6他", "バイ", "様子", "特記", "差実", "加算", "リハ", "移動" };
	/**
	 * Default page tags, matched index by index with tabLabels and turned into fragments by
	 * getFragment.
	 */
	private static final String[] tabSpecs  =       { "siji", "p1",  "p2",  "p3",  "p6",  "vital","yousu","tokki","sajitu","iryou","riha", "idou", "room" };
	
    /**
     * Only its length is used, as the upper bound on positions for which
     * SectionsPagerAdapter.getPageTitle returns a button's text.
     */
    final String [] titles = new String[]    { "指示", "特記", "様子", "バイタル", "差額実費", "医療", "リハ", "移動", "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9", "p10", "elapsed", "項目"};

    // 最大20個まで
	private static final int[] buttons = { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
		R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.button10,
		R.id.button11, R.id.button12, R.id.button13, R.id.button14, R.id.button15,
		R.id.button16, R.id.button17, R.id.button18, R.id.button19, R.id.button20 };

	private EditText tokkiText = null;
	/**
	 * Ids checked through setCheck, seeded from service.sintai in onCreate; setCheck keeps each id
	 * at most once and StoreAchievement turns the list back into ServiceItem entries.
	 */
	List<Integer> mCheckIds;
	/**
	 * Seeded from service.kasan; modifyKasanCheckList adds or removes ids, and StoreAchievement
	 * writes them back as KasanItem entries.
	 */
	List<Integer> mCheckIds_kasan;  //加算の部分の変数として
	/**
	 * True when the intent names an existing service through editId; it hides several pages,
	 * changes the end button and skips autosaving in onPause.
	 */
	private boolean mEditMode = false;
	/**
	 * Id from the editId extra; after onCreate it holds currentRecord.service_id and names the
	 * service that is sent, removed from pendingList and passed to the tokki page.
	 */
	private String edit_service_id = "";
	/**
	 * Number of note sections: the length of currentRecord.tokkiTitles when it has more than one
	 * entry, else 1.
	 */
	private int multiTokki = 1;

	/**
	 * Per-section note texts split from service.bikou; stays null unless multiTokki is above 1 and
	 * bikou is not null.
	 */
	private String[] tokkiContents = null;
	private ListView tokkiListView = null;


	/**
	 * Visible page buttons in page order; their tags pick the fragment and their texts the title
	 * for each pager position, so the page count and every position lookup depend on this list.
	 */
	private List<Button> mButtons = null;
	private TableLayout mBtnsTable = null;


	/**
	 * Set from isSupportPrintChangeTime() by ChangeServiceTimefirst_func, which runs earlier in
	 * onCreate than the check that shows itemChangePrintTime.
	 */
	private boolean Print_time_edit_switch = false;


	/**
	 * Last values accepted in ChangeTimeDialog; static so the static dialog class can write them
	 * and a new activity instance still sees them, and cleared by ChangeServiceTimefirst_func when
	 * the service id changes.
	 */
	public static Editable change_time_start_Hour = null;
	public static Editable change_time_start_minute = null;
	public static Editable change_time_end_Hour = null;
	public static Editable change_time_end_minute = null;
	/**
	 * True when the last accepted ChangeTimeDialog entry differed from the planned times; PrintOut
	 * passes it to ChangePrint to decide whether the edited times go to the printer.
	 */
	public static Boolean change_time_flg = false;
	/**
	 * Service id the static print-time edits belong to.
	 */
	private static String this_id;

	/**
	 * Pager position of the idou_smp page, or -1 when no button carries that tag; the movement
	 * warning jumps here.
	 */
	private int idouTabPos = -1;

	/**
	 * Index of the server connection whose record and settings this screen uses; passed on to
	 * every launched activity and fragment.
	 */
	private int mConnId = 0;
	/**
	 * Co-worker names used for printing, joined from service.co_person in onCreate and replaced by
	 * InputNameDialog.
	 */
	String mCoPerson="";
	/**
	 * Base of the elapsed-time display: the real start time, or the continuation start when the
	 * service has none.
	 */
	Calendar mStartTime = Calendar.getInstance();

    /**
     * Saves mConnId only in the persistable variant; onCreate reads it back, and the connectid
     * extra assigned afterwards takes its place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        outState.putInt("mConnId", mConnId);
    }

	/**
	 * Reads the intent, loads the record, decides edit, continuation and read-only modes, prepares
	 * the ServiceData and then builds the toolbar, page buttons, pager and end button; any
	 * exception is logged with its stack trace and closes the screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
		    mConnId = savedInstanceState.getInt("mConnId");
        }

		try {
			Intent i = getIntent();

			// A null or empty editId means a new service is being worked on rather than an
			// existing one edited.
			edit_service_id = (String)i.getCharSequenceExtra("editId");
			mIdouTime = i.getIntExtra(ARGS_IDOU_DIALOG_TIME, -1);

			mEditMode = (edit_service_id != null && !edit_service_id.equals(""));
			mConnId = i.getIntExtra("connectid", 0);
			mContinuMode = i.getBooleanExtra("SetContinuMode", false);
			mShowKeikaTime = i.getBooleanExtra("setShowKeikaTime", true);
			// With no extra the default -1 becomes Date(-1), whose getTime() of -1 is later taken
			// as "no continuation time given".
			mContinueDateTime = new Date(i.getLongExtra("continu_start_r_time_ht", -1));

			boolean isRecoveryFlg = i.getBooleanExtra("recovery_flg", false);
			boolean isRestartServiceFlg = i.getBooleanExtra("restart_service_flg", false);


			// Edit mode always takes the record held by AppCommon; otherwise initCurrentRecord may
			// load the saved copy first.
			this.currentRecord = initCurrentRecord(isRecoveryFlg);

			boolean isExistCurrentRecord = (currentRecord != null && currentRecord.service != null);
			// A fresh start (not editing, not restarting) writes the record to save.txt, the file
			// initCurrentRecord reads on recovery; posting defers the write until onCreate has
			// returned.
			if (!mEditMode && !isRestartServiceFlg && isExistCurrentRecord) {
				new Handler().post(new Runnable() {
					public void run() {
						UserDataBase.StoreObject(AppCommon.getInstance(), currentRecord, "save.txt");
						AppCommon.saveCurrentRecordSingle(AppCommon.getInstance(), mConnId);
					}
				});
			}

			if (!mContinuMode && !mEditMode) {
				// 連続サービス中かを判定
				if (!AppCommon.isSmaCARE() && !AppCommon.isOrix()) {
					try {
						String pre_continu_start_sid = currentRecord.service_id;
						// A service belongs to a chain when its continu_start_sid names another
						// service; equal ids mark the first service. A missing dictionary entry
						// throws and leaves continuation mode off.
						mContinuMode = !pre_continu_start_sid.equals(currentRecord.serviceDict.get(pre_continu_start_sid).continu_start_sid);
					} catch (NullPointerException e) {
						e.printStackTrace();
						mContinuMode = false;
					} catch (Exception e) {
                    	mContinuMode = false;
						e.printStackTrace();
					}
				}
			}
			if (mContinuMode && currentRecord != null) {
				// In continuation mode the no-tag count is carried over from the previous service
				// through the intent.
				currentRecord.service.startNoTag = i.getIntExtra("continu_start_noTag", 0);
			}

			mUseFileBrowserForMobile = currentRecord.isSupport_use_file_browser_for_mobile();
			mContinuFlag = currentRecord.isSupport_server_continue_service_flag();




			// 承認済みの場合は閲覧専用モード
			if (!AppCommon.isOrix()) {
				if (mEditMode) {
					// Both operands are always evaluated (non-short-circuit &); read-only needs
					// the server flag and the service's syounin_flag together.
					mReadMode = currentRecord.isSupport_server_tanmatsu_readmode_flag() & currentRecord.serviceDict.get(edit_service_id).syounin_flag;
				}
			}



			// Editing drops any earlier signature file and switches the record's current service
			// to the edited id.
			if (mEditMode) {
				// 署名ファイルを削除
				SignatureActivity.deleteSingnatureFile(this);

				MyLog.out(this, "編集ID：" + edit_service_id);
				currentRecord.setService(edit_service_id);

			} else {
				// A new service is selected by service_id only if no service is loaded yet, so a
				// recovered record keeps the one it had.
				if (currentRecord.service == null) {
					currentRecord.setService(currentRecord.service_id);
				}

				// When the setting is on, an empty bikou starts from the user's riyousya.siji
				// text.
				if (AppCommon.SettingCopyShijisyo) {
					if (currentRecord.service.bikou.length() == 0) {
						currentRecord.service.bikou = currentRecord.riyousya.siji;
					}
				}

				MyLog.out(this, "サービスID：" + currentRecord.service_id);

				if (AppCommon.getPrefOthersService()) {
					MyLog.out(this, getString(R.string.MyLogOutIDReadShowAllServiceCheckTrue));
				} else {
					MyLog.out(this, getString(R.string.MyLogOutIDReadShowAllServiceCheckFalse));
				}
			}

			// Elapsed time counts from the real start when one exists and the display is wanted.
			// Otherwise a continuation time from the intent is stored on the service, or, when
			// none came (getTime() == -1), the stored one is used, falling back to now.
			if (currentRecord.service.r_start_time != null && mShowKeikaTime) {
				mStartTime.setTime(currentRecord.service.r_start_time);
				mContinueDateTime = currentRecord.service.r_start_time;
				currentRecord.service.continu_show_keika_time = mContinueDateTime;
			} else {
				if (mContinueDateTime.getTime() == -1) {
					mContinueDateTime = currentRecord.service.continu_show_keika_time;
				} else {
					currentRecord.service.continu_show_keika_time = mContinueDateTime;
				}
				if (mContinueDateTime == null) {
					mContinueDateTime = new Date(System.currentTimeMillis());
				}
				mStartTime.setTime(mContinueDateTime);
			}

			edit_service_id = currentRecord.service_id;


			if (currentRecord.service == null) {
				MyLog.out(this, getString(R.string.MyLogOutServiceTopOccurUnknowError));
				this.finish();
			}

			// 健康チェックの選択値を初期化し、項目数に合わせて拡張する
			if (currentRecord.service.healthSelected == null) {
				currentRecord.service.healthSelected = new int[currentRecord.healthCheckLists.size()];
				for (int ii = 0; ii < currentRecord.healthCheckLists.size(); ii++) {
					currentRecord.service.healthSelected[ii] = currentRecord.healthCheckLists.get(ii).defval;
				}
			}
			// Example: 3 stored values and 5 check items give [v0, v1, v2, 0, 0]; an array already
			// as long or longer is kept as it is.
			if (currentRecord.service.healthSelected.length < currentRecord.healthCheckLists.size()) {
				int[] a = new int[currentRecord.healthCheckLists.size()];
				for (int ii = 0; ii < currentRecord.service.healthSelected.length; ii++) {
					a[ii] = currentRecord.service.healthSelected[ii];
				}
				for (int ii = currentRecord.service.healthSelected.length; ii < a.length; ii++) {
					a[ii] = 0;
				}
				currentRecord.service.healthSelected = a;
			}

			// The prepared service, with its health values, is committed before any page is built.
			currentRecord.Commit(this);


			// Seeded from service.sintai so pages open with the saved checks.
			mCheckIds = new LinkedList<>();

			if (currentRecord.service.sintai != null) {
				for (int qq = 0; qq < currentRecord.service.sintai.length; qq++) {
					mCheckIds.add(currentRecord.service.sintai[qq].service_id);
				}
			}


			// Same seeding for add-on ids from service.kasan.
			mCheckIds_kasan = new LinkedList<>();

			if (currentRecord.service.kasan != null) {
				for( int uu=0 ; uu < currentRecord.service.kasan.length ; uu++ ){
					mCheckIds_kasan.add( currentRecord.service.kasan[uu].Kasan_id );
				}
			}



			setContentView(R.layout.servicetop);

			// multiTokki is the number of note titles when there are two or more, else 1.
			multiTokki = (currentRecord.tokkiTitles != null && currentRecord.tokkiTitles.length > 1) ? currentRecord.tokkiTitles.length : 1;
			// サービスの備考欄からデータを取得して配列tokkiContentsにセット
			if (multiTokki > 1 && currentRecord.service.bikou != null) {
				// \bで分割して配列に格納
				String data[] = currentRecord.service.bikou.split("\b", multiTokki);
				// 配列tokkiContentsを空文字で初期化
				tokkiContents = new String[multiTokki];
				for (int ii = 0; ii < multiTokki; ii++) {
					tokkiContents[ii] = "";
				}
				// 取得したデータを格納
				for (int ii = 0; ii < data.length; ii++) {
					// split with a limit of multiTokki keeps further separators inside the last
					// part; e.g. with 3 sections, bikou "a\bb" fills ["a", "b", ""].
					tokkiContents[ii] = data[ii];
				}
			}

			// Names are joined with the Japanese comma, and a name starting with + is shown
			// without it in parentheses: ["A", "+B"] gives "A、(B)".
			if (currentRecord.service.co_person != null && currentRecord.service.co_person.size() > 0) {
				mCoPerson = "";
				for (int ii = 0; ii < currentRecord.service.co_person.size(); ii++) {
					String co_person = currentRecord.service.co_person.get(ii);

					if (mCoPerson.length() > 0) {
						mCoPerson += "、";
					}
					if (co_person.startsWith("+")) {
						mCoPerson += "(" + co_person.substring(1) + ")";
					} else {
						mCoPerson += co_person;
					}
				}
			}

			// The helper panel with elapsed time (setupHelperInfoService) is used only for a new
			// service outside the isSmaCARE() mode; the ticker from onStart writes into the same
			// helperName view under that condition.
			if (!mEditMode && !AppCommon.isSmaCARE()) {
				setupHelperInfoService(currentRecord);
			} else {
				setupHelperInfo(currentRecord);
			}
			setupUserInfo(currentRecord);

			// An unplanned service with no kigou hides the service panel by passing null.
			if (currentRecord.service.unplanned && currentRecord.service.kigou.length() == 0) {
				setupServiceInfo(null);
			} else {
				setupServiceInfo(currentRecord.service);
			}

			Toolbar toolbar = (Toolbar) findViewById(R.id.include1);

			// The menu resource depends on edit mode and on isOrix() or the facility setting; in
			// edit mode without either, a menu is inflated only when a printer is configured.
			if (mEditMode) {

				if (AppCommon.isOrix()) {
					toolbar.inflateMenu(R.menu.serviceedit_orix);
					ChangeServiceTimefirst_func();
				} else if (AppCommon.SettinShisetsu_mode) {
					toolbar.inflateMenu(R.menu.serviceedit_shisetsu);
				} else {
					if (AppCommon.SettingPrinterNumber != 0) {
						toolbar.inflateMenu(R.menu.serviceedit_print);
					}
				}
			} else {

				if (AppCommon.isOrix()) {
					toolbar.inflateMenu(R.menu.servicetop_orix);
					ChangeServiceTimefirst_func();
				} else if (AppCommon.SettinShisetsu_mode) {
					toolbar.inflateMenu(R.menu.servicetop_shisetsu);
				} else {
					toolbar.inflateMenu(R.menu.servicetop);
				}
			}


			toolbar.setOnMenuItemClickListener(this);

			// The print item follows the printer setting; in the isOrix() mode the print-time edit
			// item also needs printer number 4 and the switch set by ChangeServiceTimefirst_func
			// above.
			MenuItem item = toolbar.getMenu().findItem(R.id.itemPrint);
			if (item != null) {
				item.setVisible(AppCommon.SettingPrinterNumber != 0);
				if (AppCommon.isOrix()) {
					if(AppCommon.SettingPrinterNumber == 4 && Print_time_edit_switch ){
						toolbar.getMenu().findItem(R.id.itemChangePrintTime).setVisible(true);
					}else{
						toolbar.getMenu().findItem(R.id.itemChangePrintTime).setVisible(false);
					}

				}
			}

			// The delete-files item is hidden in the isSmaCARE() mode or when the server does not
			// allow the file browser.
			MenuItem item2 = toolbar.getMenu().findItem(R.id.itemDelItems);
			if (item2 != null) {
				if (AppCommon.isSmaCARE() || !mUseFileBrowserForMobile) {
					item2.setVisible(false);
				}
			}

			MenuItem item3 = toolbar.getMenu().findItem(R.id.itemEmergencyService);
			if (item3 != null){
				item3.setVisible(AppCommon.isOrix());
			}

			mBtnsTable = (TableLayout)findViewById(R.id.tableLayout1);
			mButtons = new ArrayList<Button>();

			// The record's uiButtons, when present, replace the default labels and tags and set
			// how many page buttons are filled.
			int btn_count = tabLabels.length;
			if (currentRecord.uiButtons != null) {
				btn_count = currentRecord.uiButtons.length;
			}

			// The light variant puts an elapsed-time button first, in buttons[0], so the record's
			// buttons start one slot later.
			if (AppCommon.isLight() && !mEditMode) {
				// 時間表示ボタン初期設定
				Button button_time = (Button)findViewById(buttons[0]); // 先頭に追加
				button_time.setText("時間");
				button_time.setTag("elapsed");
				button_time.setOnClickListener(this);
				button_time.setVisibility(View.VISIBLE);
				mButtons.add(button_time);
			}

			// With 2 to 10 buttons the table's child at index 2 is hidden.
			if(btn_count <= 10 && btn_count > 1){
				TableLayout a = (TableLayout)findViewById(R.id.tableLayout1);
				a.getChildAt(2).setVisibility(View.GONE);
			}
			// base_pos is 1 when the time button was added, else 0; base_pos + btn_count must not
			// exceed the 20 ids in buttons.
			int base_pos = mButtons.size();

			for (int ii = 0; ii < btn_count; ii++)
			{
				String tag;
				String title;
				if (currentRecord.uiButtons != null) {
					tag = currentRecord.uiButtons[ii].type;
					title = currentRecord.uiButtons[ii].b_name;
				} else {
					tag = tabSpecs[ii];
					title = tabLabels[ii];
				}

				// サービスコードが1315xx or 6315xxの場合は医療タブをリハタブに置き換える
				if (currentRecord.service.serviceCode != null && (currentRecord.service.serviceCode.startsWith("1315") || currentRecord.service.serviceCode.startsWith("6315"))) {
					if (tag.equals("iryou")) {
						tag = "riha";
						title = "リハ";
					}
				}

				Button button = (Button)findViewById(buttons[base_pos+ii]);
				button.setText(title);
				button.setTag(tag);
				button.setOnClickListener(this);

				// Buttons are hidden for empty titles and, in edit mode, for the idou, sajitu,
				// riha, iryou and elapsed tags; sajitu is also hidden for unplanned services, and
				// iryou stays only outside edit mode when the service code is null or 961001.
				if (title.equals("")) button.setVisibility(View.GONE);
				if (tag.equals("idou") && mEditMode){
					button.setVisibility(View.GONE);
				}
				if (tag.equals("sajitu") && (mEditMode || currentRecord.service.unplanned)){
					button.setVisibility(View.GONE);
				}
				if (tag.equals("riha") && mEditMode){
					button.setVisibility(View.GONE);
				}
				if (tag.equals("iryou") && (mEditMode || (currentRecord.service.serviceCode != null && !currentRecord.service.serviceCode.equals("961001")) )){
					button.setVisibility(View.GONE);
				}
				if (tag.equals("elapsed") && mEditMode){
					button.setVisibility(View.GONE);
				}

				// Only visible buttons enter mButtons, so a hidden button has no page and later
				// buttons move up one position.
				if(button.getVisibility() == View.VISIBLE){
					mButtons.add(button);
				}

			}
			// Button ids after the filled range are hidden.
			for (int ii = base_pos+btn_count; ii < buttons.length; ii++)
			{
				Button button = (Button)findViewById(buttons[ii]);
				button.setVisibility(View.GONE);
			}

			// Light variant: buttons[4] is overwritten as a finish button with its own listener
			// and an Integer tag -1; editing confirms and sends, otherwise the service ends and
			// the tag reader starts. Other variants hide the whole button table.
			if (AppCommon.isLight()) {

				if (mEditMode) {
					Button button = (Button)findViewById(buttons[4]);
					button.setText("編集内容を確定し終了する");
					button.setTag(-1);
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MyLog.out(ServiceTopActivity.this, "編集内容を確定し終了する");

							EndOfEdit();
							SendDataToServer();
						}
					});
				} else {
					Button button = (Button)findViewById(buttons[4]);
					button.setText("作業終了");
					button.setTag(-1);
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MyLog.out(ServiceTopActivity.this, "作業終了ボタン");

							EndOfService();
							ReaderStart();
						}
					});
				}
			} else {
				findViewById(R.id.tableLayout1).setVisibility(View.GONE);
			}



			// The SmaCARE adapter, with its extra leading page outside edit mode, is used in that
			// mode or when isSupport_show_honjitu_no_yotei() is true.
			mViewPager = (ViewPager)findViewById(R.id.pager);
			if (AppCommon.isSmaCARE() || currentRecord.isSupport_show_honjitu_no_yotei()) {
				SectionsPagerAdapterSmaCARE  tmpAdapter = new SectionsPagerAdapterSmaCARE(getSupportFragmentManager());

				mViewPager.setAdapter(tmpAdapter);

				// getPosFromType on this adapter already adds the leading-page offset, so
				// idouTabPos is a pager position.
				idouTabPos = tmpAdapter.getPosFromType("idou_smp");
				// 移動タブの指定によって分岐
				delegateIdouInputMode();

				mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					}

					@Override
					public void onPageSelected(int position) {

						// instantiateItem returns the fragment already held for the position, so
						// the selected check page runs modifyChecks on each selection; leaving for
						// any page but the movement page re-runs the movement check, which jumps
						// back with a warning while it fails.
						Fragment fragment = (Fragment) mViewPager.getAdapter().instantiateItem(mViewPager, position);

						if (fragment instanceof TabCheckPageFragment) {
							TabCheckPageFragment checkFragment = (TabCheckPageFragment) fragment;
							checkFragment.modifyChecks();
						}
						if (fragment instanceof TabKasanCheckPageFragment) {
							TabKasanCheckPageFragment checkFragment = (TabKasanCheckPageFragment) fragment;
							checkFragment.modifyChecks();
						}
						if (fragment instanceof TabCheckListFragment) {
							TabCheckListFragment checkFragment = (TabCheckListFragment) fragment;
							checkFragment.modifyChecks();
						}
						//移動タブの指定によって分岐
						if (!(fragment instanceof TabIdouSmpFragment)) {
							delegateIdouInputMode();
						}
					}
				});

			} else {
				// The plain adapter maps positions one-to-one onto mButtons; idouTabPos is taken
				// from a separate instance with the same mapping.
				SectionsPagerAdapter  tmpAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
				mViewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager()));

				idouTabPos = tmpAdapter.getPosFromType("idou_smp");
				// 移動タブの指定によって分岐
				delegateIdouInputMode();

				mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int state) {}
					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
					@Override
					public void onPageSelected(int position) {
						Fragment fragment = (Fragment) mViewPager.getAdapter().instantiateItem(mViewPager, position);

						if (!(fragment instanceof TabIdouSmpFragment)) {
							delegateIdouInputMode();
						}
					}
				});
			}


			// Tab colours are set before the strip is bound to the pager.
			PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.pager_tab_strip);
			tabs.setBackgroundColor(Color.WHITE);
			tabs.setIndicatorColor(0xff00a0e8);
			tabs.setTextColor(0xff00a0e8);
			tabs.setViewPager(mViewPager);



            // In light edit mode the first listed button is hidden and the pager starts at
            // position 1.
            if (AppCommon.isLight() && mEditMode) {
            	mButtons.get(0).setVisibility(View.GONE);
            	mViewPager.setCurrentItem(1);
            }




			Button button = (Button)findViewById(R.id.unplannedButton);

			// The bottom button's text follows the mode: read-only, edit or new service.
			String btnText = mReadMode ? "閲覧終了" : mEditMode ? "編集終了" : "作業終了";
			button.setText(btnText);
			if (mReadMode) {
				TextView warningTextView = (TextView)findViewById(R.id.warningReadMode);
				warningTextView.setVisibility(View.VISIBLE);
			}
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new OnSingleClickListener() {
				@Override
				public void onSingleClick(View v) {
					Button b = (Button)v;

					MyLog.out(ServiceTopActivity.this, b.getText() + "ボタン");

					// 閲覧専用モードの場合は何もせずに戻るだけ
					if (mReadMode) {
						MyLog.out(ServiceTopActivity.this, getString(R.string.MyLogOutServiceTopFinishedOnlyReadMode));
						ServiceTopActivity.this.finish();
						return;
					}

					// Every non-read path first passes the movement check, jumping to the movement
					// page with a warning when it fails. Outside isOrix(), editing asks for
					// confirmation first; in isOrix(), editing shows the mail dialog when the
					// record supports mail sending, and a new service ends through serviceEndEvent
					// in both branches.
					if (!AppCommon.isOrix()) {

						if (mEditMode) {
							if (!checkIdouMode()) {
								mViewPager.setCurrentItem(idouTabPos);
								showIdouWarningDialog("");
								return;
							}

							showAlertServiceEditDialog("注意");
						} else {
							if (!checkIdouMode()) {
								mViewPager.setCurrentItem(idouTabPos);
								showIdouWarningDialog("");
								return;
							}

							serviceEndEvent();
						}

					} else {

						if (currentRecord.isSupportMail_Send() && mEditMode) {
							if (!checkIdouMode()) {
								mViewPager.setCurrentItem(idouTabPos);
								showIdouWarningDialog("");
								return;
							}

							MailSendDialog_func();

						} else if (mEditMode) {
							if (!checkIdouMode()) {
								mViewPager.setCurrentItem(idouTabPos);
								showIdouWarningDialog("");
								return;
							}

							editEndEvent();

						} else {
							if (!checkIdouMode()) {
								mViewPager.setCurrentItem(idouTabPos);
								showIdouWarningDialog("");
								return;
							}

							serviceEndEvent();
						}
					}

				}
			});


			if (AppCommon.isSmaCARE()) {
				Button tokki = (Button)findViewById(R.id.tokki_button);
				tokki.setVisibility(View.VISIBLE);
				tokki.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						for (int ii = 0; ii < mButtons.size(); ii++) {
							Button button = mButtons.get(ii);
							if ("tokki".equals(button.getTag())) {
								// ii + 1 skips the leading page that SectionsPagerAdapterSmaCARE
								// adds outside edit mode.
								mViewPager.setCurrentItem(ii+(mEditMode ? 0 : 1));
							}
						}
					}
				});
			}

			// Next/previous buttons need the server's continue-service flag and are not built in
			// the isSmaCARE() or isOrix() modes.
			if(!AppCommon.isSmaCARE() && !AppCommon.isOrix() && mContinuFlag){
				makeContinueServiceLayout();
			}

			// The plan, history and record menu buttons appear only for a new service with a real
			// user id (not 0).
			if(!AppCommon.isSmaCARE() && !AppCommon.isOrix() && !mEditMode && currentRecord.riyousya_id != 0){
				makeServiceTopBtnMenuLayout();
			}


		} catch(Exception e) {
			MyLog.out(this, getString(R.string.MyLogOutServiceTopOccurException));
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
    		String stacktrace = sw.toString();
			MyLog.out(this, stacktrace);
			this.finish();
			return;
		}
	}

	/**
	 * Outside edit mode, a recovery request or a missing record or service loads save.txt, and
	 * falls back to AppCommon's record when that copy also lacks a service.
	 */
	private UserDataBase initCurrentRecord(boolean isRecoveryFlg) {
		UserDataBase temp = AppCommon.getCurrentRecord(mConnId);
		boolean isCreateCurrentRecord = (temp == null || temp.service == null);
		if (!mEditMode && (isRecoveryFlg || isCreateCurrentRecord)) {
			temp = (UserDataBase) UserDataBase.LoadObject(this, "save.txt");
			if ( temp == null || temp.service == null) {
				temp = AppCommon.getCurrentRecord(this, mConnId);
			}
		}

		return temp;
	}

	// 移動入力が済んでいるかを判定する
	private boolean checkIdouMode() {
		// Only the isSOMPO() mode with a movement page checks anything; every other case passes.
		boolean ret = true;

		// 対象外の場合や、移動タブが無い場合は特に処理しない
		if (!AppCommon.isSOMPO() || idouTabPos == -1 || currentRecord == null || currentRecord.service == null) {
			return ret;
		}

		// The live fragment decides when it exists; otherwise the stored values decide: commuting
		// (tukin_flg) with idou_time above 1 fails, so 2 fails and 1 passes.
		Fragment fragment = null;
		// フラグメントに処理を移譲する
		for (Fragment f : getSupportFragmentManager().getFragments()) {
			if (f instanceof TabIdouSmpFragment) {
				fragment = f;
				break;
			}
		}

		if (fragment != null) {
			// 移動タブがある場合
			ret = ((TabIdouSmpFragment) fragment).onIdouModePassed();
		} else {
			// 通勤で移動時間が2以上の場合はNG
			if (currentRecord.service.tukin_flg && currentRecord.service.idou_time > 1) {
				ret = false;
			}
		}

		return ret;
	}

	// 移動入力が必要な場合は移動タブに移して警告を出す
	private void delegateIdouInputMode() {
		// Called after building the pager and on leaving pages, so a failing movement entry keeps
		// pulling the user back to that page.
		if (!checkIdouMode()) {
			// 移動タブに移して
			mViewPager.setCurrentItem(idouTabPos);
			// ダイアログを表示
			showIdouWarningDialog("");
		}
	}

	// 連続サービスの「次へ」「前へ」ボタンを設定する
	private void makeContinueServiceLayout() {
		// Next is shown only when getNextService finds a linked service; the listener is set in
		// edit mode too, where visibility is left as the layout has it.
		LinearLayout layoutCont = (LinearLayout)findViewById(R.id.include4);
		Button button = (Button)findViewById(R.id.nextButton);
		if(!mEditMode) {
			String serviceNextId = getNextService();
			if (serviceNextId != null) {
				layoutCont.setVisibility(View.VISIBLE);
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.INVISIBLE);
			}
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkIdouMode()) {
					mViewPager.setCurrentItem(idouTabPos);
					showIdouWarningDialog("");
					return;
				}

				MyLog.out(ServiceTopActivity.this, "「次へ」ボタン押下");

				// The current service is finished with its planned end time, then the result
				// carries the next id, the chain's first id, the continuation start time and the
				// no-tag count; with no next id only connectid is sent.
				ContinuOfService();
				Intent i = new Intent();
				i.putExtra("connectid", mConnId);
				String next = getNextService();
				if (next != null) {
					i.putExtra("service_id_renzoku", next);
					i.putExtra("continu_start_sid", currentRecord.service.continu_start_sid);
					i.putExtra("continu_start_r_time_st", mContinueDateTime.getTime());
					i.putExtra("continu_start_noTag", currentRecord.service.startNoTag);
				}
				// RESULT_CONTINUE lets the caller open the linked service.
				setResult(RESULT_CONTINUE, i);
				finish();
			}
		});
		// 前へボタン
		Button prevButton = (Button)findViewById(R.id.prevButton);
		String servicePrevId = getPrevService();
		boolean hasPrevService = servicePrevId != null ? true : false;
		if(!mEditMode) {
			// Previous is hidden when a start time was chosen (select_start_time); otherwise it
			// appears when getPrevService finds a service.
			if( currentRecord.service.select_start_time != null ){
				prevButton.setVisibility(View.INVISIBLE);
			}else{
				layoutCont.setVisibility(View.VISIBLE);
				if (hasPrevService) {
					prevButton.setVisibility(View.VISIBLE);
				} else {
					prevButton.setVisibility(View.INVISIBLE);
				}
			}
		}
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!checkIdouMode()) {
					mViewPager.setCurrentItem(idouTabPos);
					showIdouWarningDialog("");
					return;
				}

				MyLog.out(ServiceTopActivity.this, "「前へ」ボタン押下");

				ContinuOfService();
				Intent i = new Intent();
				i.putExtra("connectid", mConnId);
				String prev = getPrevService();
				if (prev != null) {
					i.putExtra("service_id_renzoku", prev );
					i.putExtra("continu_start_sid", currentRecord.service.continu_start_sid);
					i.putExtra("continu_start_r_time_st", mContinueDateTime.getTime());
					i.putExtra("continu_start_noTag", currentRecord.service.startNoTag);
				}
				setResult(RESULT_CONTINUE, i);
				finish();
			}
		});
	}


	/**
	 * Each button opens InstructionsActivity in mode 0, 1 or 3; setting mInstMode first keeps
	 * onPause from autosaving while that screen is in front.
	 */
	private void makeServiceTopBtnMenuLayout() {
	    ConstraintLayout layoutMenuBtn = findViewById(R.id.include_menu_button);
		layoutMenuBtn.setVisibility(View.VISIBLE);

		// 計画メニュー表示
        Button planViewButton = findViewById(R.id.planViewButton);
        planViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.out(ServiceTopActivity.this, "計画書メニュー");
                mInstMode = true;

                Intent i = new Intent();
                i.putExtra("mode", 0);	//計画書を選択状態で表示
                i.putExtra("riyousya_id", currentRecord.riyousya_id);
                i.putExtra("service_id", currentRecord.service_id);
                i.putExtra("service_top_flg", true);
                i.putExtra("connectid", currentRecord.getConnId());
                i.setClass(ServiceTopActivity.this, InstructionsActivity.class);
                startActivityForResult(i, INTENT_InstructionsActivity);
            }
        });

		// 履歴メニュー表示
		Button historyViewButton = findViewById(R.id.historyViewButton);
		historyViewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.out(ServiceTopActivity.this, "履歴メニュー");
				mInstMode = true;

				Intent i = new Intent();
				i.putExtra("mode", 1);
				i.putExtra("riyousya_id", currentRecord.riyousya_id);
				i.putExtra("service_id", currentRecord.service_id);
				i.putExtra("service_top_flg", true);
				i.putExtra("connectid", currentRecord.getConnId());
				i.setClass(ServiceTopActivity.this, InstructionsActivity.class);
				startActivityForResult(i, INTENT_InstructionsActivity);
			}
		});

		// 実施記録メニュー表示
		if (currentRecord.isSupportUserInfo()) {
			Button planShokiViewButton = findViewById(R.id.planHistoryViewButton);
			planShokiViewButton.setVisibility(View.VISIBLE);
			planShokiViewButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MyLog.out(ServiceTopActivity.this, "実施記録");
					mInstMode = true;

					Intent i = new Intent();
					i.putExtra("mode", 3);
					i.putExtra("riyousya_id", currentRecord.riyousya_id);
					i.putExtra("service_id", currentRecord.service_id);
					i.putExtra("service_top_flg", true);
					i.putExtra("connectid", currentRecord.getConnId());
					i.setClass(ServiceTopActivity.this, InstructionsActivity.class);
					startActivityForResult(i, INTENT_InstructionsActivity);
				}
			});
		}



    }

	/**
	 * True only when the record has an id list and id is not in it; a null idListForMe never
	 * counts as another service.
	 */
	private boolean detectOtherServiceId(UserDataBase currentRecord, String id) {
		return currentRecord.idListForMe != null && currentRecord.idListForMe.indexOf(id) == -1;
	}
	
	// その日のserviceDictの中に、次のタグにあたるサービスがあるかないか
	private String getNextService() {
		// Returns the id of an unfinished service for the same user whose planned start lies
		// within two minutes of this service's planned end, or null; with several matches the last
		// one visited in the dictionary wins.
		Date pre_stop_time = currentRecord.service.end_time;
		if (pre_stop_time == null) return null;

        // 別のサービスを編集しているかも
        if (detectOtherServiceId(currentRecord, currentRecord.service_id)) return null;

		if (!mContinuFlag) return null;

		if (currentRecord.service.unplanned) return null;	// 予定外サービスからの遷移NG


        SparseArray<String> continuIds = new SparseArray<>();
        continuIds.put(0, currentRecord.service_id);

        int idx = 0;
		for(Map.Entry<String, ServiceData> entry: currentRecord.serviceDict.entrySet()) {

			String entry_key = entry.getKey();
			ServiceData entry_value = entry.getValue();

			if (entry_value.start_time == null) continue;
			if (entry_value.riyousya_id != currentRecord.riyousya_id) continue;

			// 作業終了済みのものは対象外
			if (entry_value.IsComplete()) continue;
			// Skipped: completed services, those waiting to sync, and cancel-waiting services with
			// a reason unless the backup still shows them cancelled without one.
			if (entry_value.status == UserDataBase.ServiceData.state_needsync) continue;

			// 中止されたものは、理由なしで中止されたものだけ対象
			if (entry_value.status == UserDataBase.ServiceData.state_cancelsync && !entry_value.bikou.isEmpty() && !checkIfServiceCancelWithFirstReason(entry_key)) continue;

            // 自身の終了時間と開始時間の差が2分未満で、自身ともidが違う場合に処理を行う
    		long new_delta_time = Math.abs((pre_stop_time.getTime() - entry_value.start_time.getTime()) / 60000);

    		// Minutes are truncated before abs, so any gap under 120 seconds either way counts: 90
    		// s gives 1 and matches, 120 s gives 2 and fails.
    		if (new_delta_time < 2 && !detectOtherServiceId(currentRecord, entry_key) && !currentRecord.service_id.equals(entry_key)) {
				idx++;
    			continuIds.put(idx, entry_key);

			}
		}

		// Slot 0 holds the current id, so a size above 1 means at least one match was added.
		if (continuIds.size() > 1) {
		    return continuIds.get(idx);
        } else {
		    return null;
        }
	}

	// その日のserviceDictの中に、前のタグにあたるサービスがあるかないか
	private String getPrevService() {

		// Mirror of getNextService, comparing this service's start with each candidate's end time.
		Date pre_start_time = currentRecord.service.start_time;
		if (pre_start_time == null) return null;

		// 別のサービスを編集しているかも
		if (detectOtherServiceId(currentRecord, currentRecord.service_id)) return null;

		if (!mContinuFlag) return null;

		if (currentRecord.service.unplanned) return null;	// 予定外サービスからの遷移NG

		SparseArray<String> continuIds = new SparseArray<>();
		continuIds.put(0, currentRecord.service_id);

		int idx = 0;

		String currentRecordContinueSid = currentRecord.service.continu_start_sid;
		for(Map.Entry<String, ServiceData> entry: currentRecord.serviceDict.entrySet()) {

			String entry_key = entry.getKey();
			ServiceData entry_value = entry.getValue();

			if (entry_value.start_time == null) continue;
			if (entry_value.riyousya_id != currentRecord.riyousya_id) continue;

			// 未完了のもの（中止されたものは、理由なしで中止されたものだけ対象）
			if (!entry_value.IsComplete() && entry_value.status != UserDataBase.ServiceData.state_canceled
					&& (entry_value.status != UserDataBase.ServiceData.state_cancelsync || entry_value.bikou.isEmpty() || checkIfServiceCancelWithFirstReason(entry_key))) {

				// 終了時間と自身の開始時間の差が2分未満で、自身ともidが違う場合に処理を行う
				long cur_stop_time = entry_value.end_time.getTime();
				// Example: a candidate ending at 10:00:30 and this service starting at 10:01:00
				// give a gap of 30 s, truncated to 0, which matches.
				long new_delta_time = Math.abs((cur_stop_time - pre_start_time.getTime()) / 60000);

				if (new_delta_time < 2 && !detectOtherServiceId(currentRecord, entry_key) && !currentRecord.service_id.equals(entry_key)) {
					idx++;
					continuIds.put(idx, entry_key);

					// When this service starts its own chain (continu_start_sid equals its id),
					// the first match is returned at once instead of the last.
					if (currentRecordContinueSid != null && currentRecordContinueSid.equals(currentRecord.service_id)) {
						return continuIds.get(idx);
					}
				}
			}


		}

		if (continuIds.size() > 1) {
			return continuIds.get(idx);
		} else {
			return null;
		}

	}


	/**
	 * Loads the temporary backup for this connection and reports whether it holds service_id as
	 * cancel-waiting with an empty bikou; a missing file or entry gives false.
	 */
	private boolean checkIfServiceCancelWithFirstReason(String service_id) {
		String fileName = AppCommon.getTempBackUpFileName(mConnId);
		UserDataBase dataBase = (UserDataBase)UserDataBase.LoadObject(this, fileName);

		if (dataBase == null) return false;
		ServiceData serviceData = dataBase.serviceDict.get(service_id);
		return serviceData!= null && serviceData.status == UserDataBase.ServiceData.state_cancelsync && serviceData.bikou.isEmpty();
	}
	
	/**
	 * null or an empty kigou hides the panel; otherwise start and end go through timeformatter
	 * (empty when unset) and the name gets a suffix when kinkyuu_kasan is set.
	 */
	private void setupServiceInfo(ServiceData s) {

		if(s == null || s.kigou.length() == 0){
			findViewById(R.id.include3).setVisibility(View.GONE);
		}else{

		findViewById(R.id.include3).setVisibility(View.VISIBLE);

		String startTime = "";
		if (s.start_time != null) startTime = timeformatter.format(s.start_time);
		TextView textView = (TextView)findViewById(R.id.startTimeTextView);
		textView.setText(startTime);

		String endTime = "";
		if (s.end_time != null) endTime = timeformatter.format(s.end_time);
		textView = (TextView)findViewById(R.id.endTimeTextView);
		textView.setText(endTime);

		String serviceName = "---";
		if (s.kigou != null && s.kigou.length() > 0) serviceName = s.kigou;

			if(s.kinkyuu_kasan){
				textView = (TextView)findViewById(R.id.serviceTextView);
				textView.setText(serviceName+" (緊急)");
			}else{
				textView = (TextView)findViewById(R.id.serviceTextView);
				textView.setText(serviceName);
			}
		}
	}
	




	
	/**
	 * Loads the record for id only when none is held, and registers it on the connection info so
	 * both point at the same instance.
	 */
	@Override
	protected UserDataBase getCurrentRecord(int id) {
		if (currentRecord == null) {
			this.currentRecord = AppCommon.getCurrentRecord(this, id);
			AppCommon.getConnInfo(this, mConnId).currentRecord = currentRecord;
		}
		return currentRecord;
	}

	/**
	 * Options-menu counterpart of the toolbar setup: the print item follows the printer setting,
	 * and the print-time item is shown for printer 4 when the record supports print-time changes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item1 = menu.findItem(R.id.itemPrint);
		if(item1 != null){
			item1.setVisible(AppCommon.SettingPrinterNumber != 0);
			if(currentRecord.isSupportPrintChangeTime()){
				menu.findItem(R.id.itemChangePrintTime).setVisible(AppCommon.SettingPrinterNumber == 4 ? true:false );
			}
		}
		return true;
	}


	/**
	 * Toolbar menu handler; the end-of-service and edit-end items run the movement check first, as
	 * the bottom button does.
	 */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.itemHistry)
        {
            MyLog.out(this, "履歴メニュー");

            Intent i = new Intent();
            i.putExtra("mode", 1);
            i.putExtra("riyousya_id", currentRecord.riyousya_id);
            i.putExtra("service_id", currentRecord.service_id);
            i.putExtra("connectid", currentRecord.getConnId());
            if ( !AppCommon.isSmaCARE() && !AppCommon.isOrix()) {
            	i.putExtra("service_top_flg", true);
            	mInstMode = true;
            }
            i.setClass(ServiceTopActivity.this, InstructionsActivity.class);
            startActivityForResult(i, INTENT_InstructionsActivity);
            return true;
		}else if(itemId == R.id.itemConfirm){
            MyLog.out(this, "作業終了メニュー");

            if (!checkIdouMode()) {
				mViewPager.setCurrentItem(idouTabPos);
				showIdouWarningDialog("");
				return true;
			}

			serviceEndEvent();
			return true;
		}else if(itemId ==R.id.itemEditEnd){
            MyLog.out(this, "編集内容を確定メニュー");

            if (!checkIdouMode()) {
				mViewPager.setCurrentItem(idouTabPos);
				showIdouWarningDialog("");
				return true;
			}

			editEndEvent();
			return true;
		}else if(itemId == R.id.itemPrint)
		{
			// In edit mode the pages' data are stored before printing. isOrix() asks for co-worker
			// names first when some exist, then for a signature; other modes store again and
			// print, using the mobile-printer path in isSmaCARE().
			if (AppCommon.SettingPrinterNumber != 0) {
				if (mEditMode) EndOfEdit();

				AppCommon.getConnInfo(this, mConnId).currentRecord = currentRecord;

                MyLog.out(this, "印刷メニュー");
                if (AppCommon.isOrix()) {

					if (mCoPerson != null && mCoPerson.length() > 0) {
						showInputNameDialog();
					} else {
						showSignetureDialog();
					}

                } else {
                    EndOfEdit();
                    AppCommon.getConnInfo(this, mConnId).currentRecord = currentRecord;

                    if (AppCommon.isSmaCARE()) {
                        PrintOutForMobilePrinter();
                    } else {
                        PrintOut(INTENT_PrintActivityForEdit);
                    }
                }
			}
			return true;
		}
		else if(itemId == R.id.itemKadou)
		{
			// Outside facility mode the first connection reporting isOrix() is used, and -1 (none)
			// ends handling; the URL is that connection's root plus a relative login path.
			int selectConnId  = 0;
			if ( ! AppCommon.SettinShisetsu_mode) {
				selectConnId = selectOrixConnect();
			} else {
				selectConnId = mConnId;
			}
			if (selectConnId == -1) return false;

			Intent i = new Intent();
			String sso_login_path = (!AppCommon.SettinShisetsu_mode) ? "../orixFL/web/sso_login.php" : "../kanri/sso_login.php?shisetu=shisetu";
			String url = AppCommon.getUrlRoot(selectConnId) + sso_login_path;
			WebViewActivity.setArgs(i, 0,
					url, 2,
					currentRecord.kaigosya_card, currentRecord.kaigosya_id,
					(AppCommon.getOrixAuthFlag() & 1) != 0, true );
			i.setClass(this, WebViewActivity.class);

			startActivityForResult(i, INTENT_WebViewActivity);
			return true;
		} else if (itemId == R.id.itemChangeService){	//サービス時間訂正ボタンの処理

			startChangeServiceActivity();

			return true;
		}else if(itemId == R.id.itemChangePrintTime){	//印刷メニューの時間編集タブ表示
			ChangeTimeDialog_func(change_time_start_Hour,
									change_time_start_minute,
									change_time_end_Hour,
									change_time_end_minute);
			return true;
		}else if(itemId == R.id.itemEmergencyService){
			if (currentRecord.service.kinkyuu_kasan) {
				kinkyuDialog_func();
			} else {
				kinkyuDialog_func();
			}

			return true;
		} else if (itemId == R.id.itemDelItems){

			// After confirmation deletes the downloaded files for this user; this branch then
			// falls through to return false.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Add the buttons.
			builder.setTitle("確認");
			builder.setMessage("ファイル閲覧画面より取得したファイルを全て削除します。\n"+"よろしいでしょうか？");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					existFileDelete(mConnId);
					Toast.makeText(ServiceTopActivity.this, "取得したファイルを全て削除しました。", Toast.LENGTH_SHORT).show();
				}
			});
			builder.setNegativeButton("キャンセル", null);
			builder.setCancelable(true);
			AlertDialog dialog = builder.create();
			dialog.show();
		}
		return false;
	}


	/**
	 * On API 30 and above, a missing format file (checkSmaPriFormatFileExist false) with printer
	 * number 2 or 6 opens a document picker instead of printing.
	 */
	private void PrintOutForMobilePrinter() {

		int printerNumber = AppCommon.SettingPrinterNumber;

		boolean isOpenDocumentFile = false;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			isOpenDocumentFile = !checkSmaPriFormatFileExist(false);
		}
		boolean isUsePT300b = (printerNumber == USE_PRINTER_PT200_ACTIVITY || printerNumber == USE_PRINTER_VP208_ACTIVITY);
		if (isOpenDocumentFile && isUsePT300b) {
			// 対象プリンタを使用かつ書式ファイルが無い場合
			openableDocumentFile(mConnId);
		} else {
			PrintOut(INTENT_PrintActivityForEdit);
		}
	}

	/**
	 * Walks the file dictionary keys in ascending order and deletes each existing app-private file
	 * whose entry belongs to the current user.
	 */
	private void existFileDelete(int connInfoIndex) {

		List<Integer> riyousyaFileDict_BOX = new ArrayList<>(AppCommon.getCurrentRecord(connInfoIndex).riyousyaFileDict.keySet());
		Collections.sort(riyousyaFileDict_BOX);

		if (riyousyaFileDict_BOX.size() > 0) {

			for (int idx : riyousyaFileDict_BOX) {
				if (currentRecord.riyousya_id == currentRecord.riyousyaFileDict.get(idx).subject_id) {
					String file_name = AppCommon.getCurrentRecord(connInfoIndex).riyousyaFileDict.get(idx).original_filename;
					String file_name_path = getFilesDir().getPath() + "/" + file_name;
					File file = new File(file_name_path);

					if(file.exists()){
						deleteFile(file_name);
					}
				}
			}
		}


	}

	/* サービス時間訂正画面を開く */
	private void startChangeServiceActivity() {
		// Passes planned and real times plus kigou; the result is applied in onActivityResult.
		Intent i = new Intent();

		ChangeServiceActivity.setArgs(i, mConnId,
									currentRecord.service.start_time,
									currentRecord.service.end_time,
									currentRecord.service.kigou);
		ChangeServiceActivity.setRealTime(i, currentRecord.service.r_start_time,
										currentRecord.service.r_end_time);
		i.setClass(ServiceTopActivity.this, ChangeServiceActivity.class);
		startActivityForResult(i, INTENT_ChangeServiceActivity);
	}

	/* 訪問完了イベント */
	private void serviceEndEvent() {

		// EndOfService runs first, so every branch below sees the stored result and the end flag
		// set. With a printer, a real user and neither isOrix() nor isSmaCARE(), printing comes
		// first and its result leads on to ConfirmActivity.
		EndOfService();
		if (AppCommon.SettingPrinterNumber !=0 && currentRecord.riyousya_id !=0	&& !AppCommon.isOrix() && !AppCommon.isSmaCARE()) {
			PrintOut(INTENT_PrintActivity);
		} else {
			if (AppCommon.isLight()) {
				if (mEditMode) {
					EndOfEdit();
					SendDataToServer();
				} else {
					ReaderStart();
				}
			}else {
				// Other variants drop the signature file and open ConfirmActivity, passing
				// continuation mode.
				SignatureActivity.deleteSingnatureFile(this);
				Intent i = new Intent();
				i.putExtra("connectid", mConnId);
				i.putExtra("SetContinuMode", mContinuMode);
				i.setClass(ServiceTopActivity.this, ConfirmActivity.class);
				startActivityForResult(i, INTENT_ConfirmActivity);
			}
		}
	}

	/* 編集完了イベント */
	private void editEndEvent() {

		// Stores page data, marks the service as waiting to sync with edited_seq taken from
		// hold_seq, commits, then sends it asynchronously; the third argument is "false" here and
		// "true" for a cancellation.
		EndOfEdit();
		AppCommon.getConnInfo(this, mConnId).currentRecord = currentRecord;
		if (currentRecord.service.Mail_Send_Flg) {
			MyLog.out(this, getString(R.string.MyLogOutServiceTopEdiEndEventCheckedMail));
		} else {
			MyLog.out(this, getString(R.string.MyLogOutServiceTopEdiEndEventNotCheckMail));
		}
		currentRecord.service.status = UserDataBase.ServiceData.state_needsync;
		currentRecord.service.edited_seq = currentRecord.service.hold_seq;
		currentRecord.Commit(this);

		String tempConnId = String.valueOf(mConnId);
		String tempServiceId = mEditMode ? edit_service_id : currentRecord.service_id;
		String tempTag = Boolean.toString(false);

		new AsyncSendDataToServer(this).execute(tempConnId, tempServiceId, tempTag);
	}
	
	/**
	 * Adds nothing beyond the base state; it only logs when the record is missing.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (currentRecord == null){
			MyLog.out(this, getString(R.string.MyLogOutServiceTopCalledOnSaveInstance));
			MyLog.out(this, getString(R.string.MyLogOutServiceTopDetectNullValCurrentRec));
		}
	}
	
	/**
	 * The record is fetched again from AppCommon by mConnId after a restore.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		this.currentRecord = AppCommon.getCurrentRecord(mConnId);
	}
	
	// 経過時間表示用
	private Handler mHandler;
	/**
	 * Per-second runnable built in onStart and posted from onResume; onPause removes it and onStop
	 * drops it together with mHandler.
	 */
	private Runnable mTicker;
	private boolean mTickerStopped = false;
	/**
	 * Set from SetContinuMode or detected in onCreate; in this mode back shows a message instead
	 * of cancelling.
	 */
	private boolean mContinuMode=false;
	/**
	 * Intent flag (default true) choosing the real start time as the elapsed-time base.
	 */
	private boolean mShowKeikaTime = true;
	/**
	 * Continuation start time; sent with next/previous results so the next screen keeps counting
	 * from the same moment.
	 */
	Date mContinueDateTime;
	/**
	 * Read-only mode: the end button just closes, and back closes without a dialog.
	 */
	private boolean mReadMode = false;
	private boolean mEndOfTagKind = false;
	
	@Override
	public void onStart() {
		super.onStart();
		mTicker = new Runnable() {
            public void run() {
               	//訪問経過時間表示  
                if (mTickerStopped) return;
                //画面の表示
                long nowSystemTime = System.currentTimeMillis();
                long startSystemTime = mStartTime.getTimeInMillis();
                
                String elapsedTime = getElapsedTime((nowSystemTime-startSystemTime)/1000);

                // Writes into helperName only under the same condition that chose
                // setupHelperInfoService in onCreate.
                if(!mEditMode && !AppCommon.isSmaCARE()){
                    TextView textView = (TextView)findViewById(R.id.helperName);
                    textView.setText(elapsedTime);
                }

                // The next run is aligned to the next whole second of uptime: at 12345 ms it is
                // posted for 13000.
                long nowTime = SystemClock.uptimeMillis();
                long next = nowTime + (1000 - nowTime % 1000);
                mHandler.postAtTime(mTicker, next);

            }
        };
	}
	
	/**
	 * Pads 0 to 9 with a leading zero: 7 gives "07", 12 gives "12".
	 */
	String twoDigit(long d) {
		if (d < 10) { 
			return "0" + d;
		} else { 
			return String.valueOf(d);
		}
	}

    /**
     * Hours are not wrapped: 3725 s gives "1:02:05" and 90000 s gives "25:00:00".
     */
    String getElapsedTime(long totalSecond)
    {
        long hour, minute, second;

		hour = totalSecond / 3600L;
		minute = totalSecond / 60L % 60L;
		second = totalSecond % 60L;
		StringBuffer s = new StringBuffer();
		s.append(String.valueOf(hour));
		s.append(":");
		s.append(twoDigit(minute));
		s.append(":");
		s.append(twoDigit(second));
		return s.toString();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mTicker = null;
		mHandler = null;
	}
	
	/**
	 * Autosave is skipped while editing, showing instructions, cancelling or after the end button;
	 * mInstMode is cleared here so the next pause after returning saves again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mEditMode || mInstMode || mIsServiceCancel || PRESS_END_OF_SERVICE_BTN ) {
			if(mInstMode) {
				mInstMode = false;
			}
		} else {
			// Deferred write that puts the record on the connection info, commits it and stores
			// save.txt for recovery.
			new Handler().post(new Runnable() {
				public void run() {
					if (currentRecord != null) {
						AppCommon.getConnInfo(AppCommon.getInstance(), mConnId).currentRecord = currentRecord;
						currentRecord.Commit(AppCommon.getInstance());
                        AppCommon.saveCurrentRecordSingle(AppCommon.getInstance(), mConnId);

					UserDataBase.StoreObject(AppCommon.getInstance(), currentRecord, "save.txt");
					} else{
						MyLog.out(AppCommon.getInstance(), getString(R.string.MyLogOutServiceTopCalledOnPause));
						MyLog.out(AppCommon.getInstance(), getString(R.string.MyLogOutServiceTopDetectNullValCurrentRec));
					}
				}
			});
		}
		// Stops the ticker; mHandler was created in onResume, which always precedes onPause.
		mHandler.removeCallbacks(mTicker);
	}
	
	// 複数の特記を\b区切りで連結する
	private String consMultiTokki() {
	    // Example: ["a", "b", "c"] gives "a\bb\bc", the inverse of the split in onCreate.
	    StringBuffer buf = new StringBuffer();
	    for (int ii = 0; ii < multiTokki; ii++) {
	        if (buf.length() > 0) {
	            buf.append("\b");
            }
	        buf.append(tokkiContents[ii]);
        }
	    return buf.toString();
    }
	
	/**
	 * The service is selected again if it was lost, then a new handler starts the ticker; onStart
	 * has already built mTicker.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (currentRecord == null) {
			currentRecord = AppCommon.getCurrentRecord(mConnId);
			MyLog.out(this, getString(R.string.MyLogOutServiceTopCalledOnResume));
			MyLog.out(this, getString(R.string.MyLogOutServiceTopDetectNullValCurrentRec));
		}

		if (currentRecord.service == null) {
			if (edit_service_id != null) {
				currentRecord.setService(edit_service_id);
			}
		}

		mHandler = new Handler();
		mHandler.post(mTicker);
	}

	/**
	 * Back is consumed on both press and release without reaching the default handler, so it
	 * closes the screen by itself only in read-only mode. Continuation mode only explains; other
	 * modes ask whether to drop the edit or cancel the service, mentioning unsent photos when the
	 * record supports note photos.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (mContinuMode) {
					showAbortAlertContinuServ("確認");
				} else {
					if (mReadMode) {
						finish();
						return false;
					}

					String msg = mEditMode ? (currentRecord.isSupportTokkiCamera() ? "編集を破棄しますか?（未送信の写真は削除されます）" : "編集を破棄しますか?"): (currentRecord.isSupportTokkiCamera() ? "サービスを中止しますか?（未送信の写真は削除されます）" : "サービスを中止しますか?");
					showAbortEditDialog(msg);
				}
				return false;
			} else {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Options-menu counterpart of onMenuItemClick for the same item ids.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        int itemId = item.getItemId();
        if (itemId == R.id.itemHistry)
        {
            MyLog.out(this, "履歴メニュー");
            Intent i = new Intent();
            i.putExtra("mode", 1);
            i.putExtra("riyousya_id", currentRecord.riyousya_id);
            i.putExtra("service_id", currentRecord.service_id);
            i.putExtra("connectid", currentRecord.getConnId());
            i.setClass(ServiceTopActivity.this, InstructionsActivity.class);
            startActivityForResult(i, INTENT_InstructionsActivity);
            return true;

        }
        else if(itemId == R.id.itemConfirm)
        {
            MyLog.out(this, "作業終了メニュー");

            EndOfService();
            if (AppCommon.SettingPrinterNumber !=0 && currentRecord.riyousya_id !=0	&& !AppCommon.isOrix()) {
            	PrintOut(INTENT_PrintActivity);
            } else {
            	if (AppCommon.isLight()) {
                	if (mEditMode) {
                		EndOfEdit();
                		SendDataToServer();
                	} else {
                		ReaderStart();
                	}
            	} else {
	                SignatureActivity.deleteSingnatureFile(this);
	            	Intent i = new Intent();
	                i.putExtra("connectid", mConnId);
	                i.putExtra("SetContinuMode", mContinuMode);
	                i.setClass(ServiceTopActivity.this, ConfirmActivity.class);
	                startActivityForResult(i, INTENT_ConfirmActivity);
            	}
            }
            return true;
        }
        else if(itemId == R.id.itemEditEnd) {
            MyLog.out(this, "編集内容を確定メニュー");

            EndOfEdit();
            AppCommon.getConnInfo(this, mConnId).currentRecord = currentRecord;
            SendDataToServer();

            return true;
        }
        else if(itemId == R.id.itemPrint)
        {
        	if (AppCommon.SettingPrinterNumber != 0) {
	        	if (mEditMode) EndOfEdit();

	        	AppCommon.getConnInfo(this, mConnId).currentRecord = currentRecord;

	        	if (AppCommon.isOrix()) {
	        		showSignetureDialog();
	        	} else {
                    MyLog.out(this, "印刷メニュー");
	        		PrintOut(INTENT_PrintActivityForEdit);
	        	}
        	}
    		return true;
        }
        else if(itemId == R.id.itemKadou)
        {
			int selectConnId  = 0;
			if ( ! AppCommon.SettinShisetsu_mode) {
				selectConnId = selectOrixConnect();
			} else {
				selectConnId = mConnId;
			}
			if (selectConnId == -1) return false;

			Intent i = new Intent();
			String sso_login_path = (!AppCommon.SettinShisetsu_mode) ? "../orixFL/web/sso_login.php" : "../kanri/sso_login.php?shisetu=shisetu";
			String url = AppCommon.getUrlRoot(selectConnId) + sso_login_path;
			WebViewActivity.setArgs(i, 0,
					url, 2,
					currentRecord.kaigosya_card, currentRecord.kaigosya_id,
					(AppCommon.getOrixAuthFlag() & 1) != 0, true );
			i.setClass(this, WebViewActivity.class);

			startActivityForResult(i, INTENT_WebViewActivity);
			return true;
        }
		else {
        	return super.onOptionsItemSelected(item);
        }
	}

	/**
	 * Returns the index of the first connection whose isOrix() is true, or -1.
	 */
	private int selectOrixConnect() {
		for (int ii = 0; ii < AppCommon.getConnInfoCount(this); ii++) {
			if (AppCommon.getConnInfo(this, ii).isOrix()) {
				return ii;
			}
		}
		return -1;
	}

	/**
	 * which follows the order of SignetureDialogFragment's items: 0 opens SignatureActivity, 1
	 * prints without a signature; the previous signature file is always deleted first.
	 */
	private void signetureSelect(CharSequence s, int which) {

		SignatureActivity.deleteSingnatureFile(this);

		switch(which){
		case (0)	:
			MyLog.out(this, s.toString());
			Intent i = new Intent();
			i.putExtra( "connectid", mConnId );
			i.putExtra( "service_id", currentRecord.service_id );
			i.setClass(ServiceTopActivity.this, SignatureActivity.class);
			startActivityForResult(i, INTENT_SignatureActivity);
			break;
		case (1)	:
			 MyLog.out(this, s.toString());
			 PrintOut(INTENT_PrintActivityForEdit);
			 break;
		case (2)	: MyLog.out(this, s.toString());break;
		}
	}

	private void setCoPerson(String coPerson) {
		mCoPerson = coPerson;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent i)
	{
		super.onActivityResult(requestCode, resultCode, i);

		switch (requestCode){
		case INTENT_InstructionsActivity:
			// RESULT_SERVICETOP_INSTRUCTION asks for the instruction screen to be reopened with the extras it
			// returned. mInstMode keeps onPause from autosaving meanwhile.
			if(resultCode == RESULT_SERVICETOP_INSTRUCTION)
			{
				// 指示画面を開き直す
				int connId = i.getIntExtra("connectid", 0);
				int mode = i.getIntExtra("mode", 0);
				int riyousya_id = i.getIntExtra("riyousya_id", 0);
				String service_id = i.getStringExtra("service_id");
				Boolean service_top_flg = i.getBooleanExtra("service_top_flg", false);

                mInstMode = true;

                Intent serviceTop = new Intent();
                serviceTop.putExtra("mode", mode);
                serviceTop.putExtra("riyousya_id", riyousya_id);
                serviceTop.putExtra("service_id", service_id);
                serviceTop.putExtra("service_top_flg", service_top_flg);
                serviceTop.putExtra("connectid", connId);
                serviceTop.setClass(ServiceTopActivity.this, InstructionsActivity.class);
                startActivityForResult(serviceTop, INTENT_InstructionsActivity);
			}
			break;
		case INTENT_ConfirmActivity:
			// OK from the confirm screen closes this one with OK; RESULT_CONTINUE_SERVICE_MODE
			// forwards its three extras to the caller; anything else only logs, leaving the
			// service open.
			if(resultCode == Activity.RESULT_OK){
				setResult(RESULT_OK);
				finish();
			} else if (resultCode == RESULT_CONTINUE_SERVICE_MODE){
				boolean continueServiceMode = i.getBooleanExtra("continue_service_mode", false);
				int connectId = i.getIntExtra("connectid", 0);
				String csm_riyousya_card_id = i.getStringExtra("csm_riyousya_card_id");
				Intent intent = new Intent();
				intent.putExtra("continue_service_mode", continueServiceMode);
				intent.putExtra("connectid", connectId);
				intent.putExtra("csm_riyousya_card_id", csm_riyousya_card_id);
				setResult(RESULT_CONTINUE_SERVICE_MODE, intent);
				finish();
			}
			else
			{
				MyLog.out(this, "ConfirmActivity:CANCEL");
			}

			break;
		// Whatever the printer screen returned, the confirm screen follows.
		case INTENT_PrintActivity:
			Intent confirm = new Intent();
			confirm.putExtra("connectid", mConnId);
			confirm.putExtra("SetContinuMode", mContinuMode);   //現状の連続サービスかの処理に必要
			confirm.setClass(ServiceTopActivity.this, ConfirmActivity.class);
			startActivityForResult(confirm, INTENT_ConfirmActivity);
			break;
		case INTENT_RFIDActivity:
			if(resultCode == Activity.RESULT_OK)
			{	// ここでICタグから読み取ったIDを拾う
				String cardId = i.getStringExtra("CardID");
				MyLog.out(this, "TAG：" + cardId);
				// When isExistCard matches the read card against kaigosya.card_id, the end counts
				// as a missing user tag: the dialog offers to finish with noTag + 1, and the
				// message differs only when the user has a card and no tag was missed yet.
				if (UserDataBase.isExistCard(cardId,currentRecord.kaigosya.card_id)) {
					int NoTagCount = currentRecord.service.noTag;
					String msg;
					if (currentRecord.riyousya.card_id != null && currentRecord.service.noTag == 0) {
						msg = "利用者タグなしで終了しますか？";
					} else {
						msg = getString(R.string.confirm_This_record_may_be_discarded_if_you_not_use_the_end_user_tag);
					}
					showCorrectDialog(msg,NoTagCount+1);
				}else {
					// Otherwise the card is looked up among users: 0 means no user and asks to
					// read again; a match sets the service's user and sends.
					int f_id =  currentRecord.getRiyousyaIDfromCardID(cardId);
					if(f_id == 0){
						// 利用者以外のカード
			            showRereadDialog("このタグは利用できません");
					}else {
						currentRecord.service.riyousya_id = f_id;
						SendDataToServer();
					}
				}
			}
			break;
		case INTENT_SignatureActivity:
			if(resultCode == Activity.RESULT_OK)
			{
				PrintOut(INTENT_PrintActivityForEdit);
			}
			break;
		case INTENT_ChangeServiceActivity:
			if(resultCode == Activity.RESULT_OK)
			{
				// Original times and kigou are backed up only once, so after several corrections
				// the _back fields still hold the first values.
				if(currentRecord.service.start_back==null){
					currentRecord.service.start_back = currentRecord.service.start_time;
				}
				if(currentRecord.service.end_back==null){
					currentRecord.service.end_back = currentRecord.service.end_time;
				}
				if(currentRecord.service.kigou_back==null){
					currentRecord.service.kigou_back = currentRecord.service.kigou;
				}


				currentRecord.service.start_time = ChangeServiceActivity.getStartTime(i);
				currentRecord.service.end_time = ChangeServiceActivity.getEndTime(i);

				currentRecord.service.service_print = ChangeServiceActivity.getServiceName(i);

				// The part after the first slash of the old kigou is kept when the new name has no
				// slash: "X/Y" with new name "Z" becomes "Z/Y"; a new name "Z/W" or an old kigou
				// without slash takes the new name whole.
				String[] kigouParts = currentRecord.service.kigou.split("/", 2 );

				if(kigouParts.length > 1 && !ChangeServiceActivity.getServiceName(i).contains("/")){
					currentRecord.service.kigou = ChangeServiceActivity.getServiceName(i)+"/"+kigouParts[1];	//サービス名の後の時間をつなぎ直す
				}else{
					currentRecord.service.kigou = ChangeServiceActivity.getServiceName(i);
				}

				if (currentRecord.service.kigou.length() >0) {
					setupServiceInfo(currentRecord.service);
				}
				currentRecord.Commit(this);
			}
			break;

		default:
			break;
		}

	}

	/**
	 * Shows a yes/no dialog; noTagCount travels in the args to onDialogClicked.
	 */
	private void showCorrectDialog(String msg, int count){

        Bundle args = MyDialog.newArgs(0, "確認", msg, "はい", "いいえ", null);
        args.putInt("noTagCount", count);
		sendMessage(DIALOG_Correct, args);
	
	}


	private void setNoTagCount(int val) {
		currentRecord.service.noTag = val;
	}

	/**
	 * The real end is now, and a missing real start takes the planned start;
	 * PRESS_END_OF_SERVICE_BTN stops later autosaves in onPause.
	 */
	private void EndOfService() {

		currentRecord.service.r_end_time = new Date();
		if (currentRecord.service.r_start_time == null ) {
			currentRecord.service.r_start_time = currentRecord.service.start_time;
		}

		StoreAchievement(currentRecord.service);
		currentRecord.Commit(this);
		
		PRESS_END_OF_SERVICE_BTN = true;

		MyLog.out(this, getString(R.string.MyLogOutServiceTopSaveEndOfService));
	}
	
	/**
	 * Stores page data first so StoreAchievement sees the fragments' values, then removes the
	 * edited service from pendingList before committing.
	 */
	private void EndOfEdit() {
		storeData();

		StoreAchievement(currentRecord.service);
		removePending(edit_service_id);
		currentRecord.service.mService = null;
		currentRecord.Commit(this);
		
		MyLog.out(this, getString(R.string.MyLogOutServiceTopSaveEndOfEditService));
	}

	/**
	 * Unlike EndOfService, the real end is set to the planned end rather than now.
	 */
	private void ContinuOfService(){
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		if (currentRecord.service.r_start_time == null ) {
			currentRecord.service.r_start_time = currentRecord.service.start_time;
		}

		String continu_start_sid = currentRecord.service.continu_start_sid;

		currentRecord.service.r_end_time = currentRecord.service.end_time;

		StoreAchievement(currentRecord.service);
		currentRecord.Commit(this);

	}

	// 実績データをフラグメントからServiceDataへ転記
	private void storeData() {
		// Every fragment is cast to TabCommonFragment; one that is not throws and is skipped with
		// a log line.
		List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
		if (fragmentList == null) {
			return;
		}

		for (Fragment fragment : fragmentList) {
			if (fragment != null) {
				try {
					((TabCommonFragment) fragment).storeData();
				} catch (Exception e) {
					Log.d(TAG, "no data");
				}
			}
		}
	}

	// 移動の実績データをフラグメントからServiceDataへ転記
	private void storeIdouData() {
		// Only the movement page's data are stored; setCancelService calls this so the movement
		// time is kept on a cancellation.
		List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
		if (fragmentList == null) {
			return;
		}

		for (Fragment fragment : fragmentList) {
			try {
				if (fragment instanceof TabIdouSmpFragment) {
					((TabCommonFragment)fragment).storeData();
				}
			} catch (Exception e) {
				Log.d(TAG, "no data");
			}
		}
	}

	/**
	 * Removes only the first pending entry with this service id.
	 */
	private void removePending(String service_id) {
		for (int ii = 0; ii < currentRecord.pendingList.size(); ii++) {
			if (currentRecord.pendingList.get(ii).service_id.equals(service_id)) {
				currentRecord.pendingList.remove(ii);
				break;
			}
		}
	}
	
	// チェック状態と入力値をServiceDataへ保存し、初期状態から変更があったかを返す
	private boolean StoreAchievement(ServiceData s) {
		
		// Rebuilds sintai and kasan from the id lists as active items.
		s.sintai = new ServiceItem[mCheckIds.size()];  //チェックを入れた項目を入れる
		for(int i=0; i<mCheckIds.size(); i++) {
			s.sintai[i] = currentRecord.new ServiceItem();
			s.sintai[i].service_id = mCheckIds.get(i);
			s.sintai[i].active = true;
		}


		s.kasan = new KasanItem[mCheckIds_kasan.size()];  //チェックを入れた項目を入れる

		for( int kk=0;kk < mCheckIds_kasan.size() ; kk++){
			s.kasan[kk] = currentRecord.new KasanItem();
			s.kasan[kk].Kasan_id = mCheckIds_kasan.get(kk);
			s.kasan[kk].active = true;
		}
		
		// modified compares sintai with sintai_init as sets: init {3,5} and now {5,3} give false,
		// {3,6} or a different length give true; kasan and the values below are not compared.
		boolean modified = true;
		if (s.sintai_init == null || s.sintai.length != s.sintai_init.length) {
			modified = true;
		} else {
			modified = false;
			for ( int ii = 0; ii < s.sintai.length; ii++) {
				boolean hit = false;
				int sintai_service_id = s.sintai[ii].service_id;
				
				for ( int jj = 0; jj < s.sintai_init.length; jj++) {
					int sintai_init_service_id = s.sintai_init[jj].service_id;
					
					if ( sintai_service_id == sintai_init_service_id ) {
						hit = true;
						break;
					}
				}
				
				if ( ! hit ) {
					modified = true;
					break;
				}
			}
		}

		s.bloodPressureH = currentRecord.service.bloodPressureH;
		s.bloodPressureL = currentRecord.service.bloodPressureL;

		s.bloodPressureH2 = currentRecord.service.bloodPressureH2;
		s.bloodPressureL2 = currentRecord.service.bloodPressureL2;

		s.temperature = currentRecord.service.temperature;
		s.temperature2 = currentRecord.service.temperature2;

		s.pulse = currentRecord.service.pulse;
		s.pulse2 = currentRecord.service.pulse2;

		s.weight = currentRecord.service.weight;
		s.SpO2 = currentRecord.service.SpO2;
		s.respiratoryRate = currentRecord.service.respiratoryRate;

		s.tukin_flg = currentRecord.service.tukin_flg;

		if (mReadMode) {
			// 閲覧モードの場合は現在の移動時間をそのまま使う
			s.idou_time = currentRecord.service.idou_time;
		} else {
			// 移動時間が入っていて、移動タブが無い場合は、ダイアログで入力した時間を優先する
			if (mIdouTime > 0 && mTabIdouSmpFragment == null) {
				s.idou_time = mIdouTime;
			} else {
				s.idou_time = currentRecord.service.idou_time;
			}
		}

		s.bikou = currentRecord.service.bikou;
		
		return modified;
	}

	/**
	 * Writes only the checked items to the service; setCheck calls it outside edit mode so the
	 * stored record follows each tap.
	 */
	private void savedCheckedStatus(ServiceData s)
	{
		s.sintai = new ServiceItem[mCheckIds.size()];
		for(int i=0; i<mCheckIds.size(); i++)
		{
			s.sintai[i] = currentRecord.new ServiceItem();
			s.sintai[i].service_id = mCheckIds.get(i);
			s.sintai[i].active = true;
		}
	}

	/**
	 * modifyCheckMark and modifyCheckList both go through setCheck.
	 */
	public void modifyCheckMark(int id, boolean value) {
		setCheck(id, value);
	}

	public void modifyKasanMark(int id, boolean value) {
		modifyKasanCheckList(id, value);
	}

	public void modifyCheckList(int id, boolean value) {
		setCheck(id, value);
	}
	
	/**
	 * Adds an absent id on true and removes a present one on false, so the list never holds an id
	 * twice: adding 4 twice keeps one 4.
	 */
	public void modifyKasanCheckList(int id, boolean value) {
		int i = mCheckIds_kasan.indexOf(id);
		if (value == true) {
			if (i == -1) {
				mCheckIds_kasan.add(id);
			}
		} else if (i != -1){
			mCheckIds_kasan.remove(i);
		}
	}

	public boolean isKasanChecked(int id){
		return mCheckIds_kasan.indexOf(id) != -1;
	}

	public boolean isChecked(int id) {
		return mCheckIds.indexOf(id) != -1;
	}
	
	/**
	 * Same add/remove rule as for add-ons; outside edit mode the service's sintai is rewritten at
	 * once.
	 */
	public void setCheck(int id, boolean value) {
		int i = mCheckIds.indexOf(id);
		if (value == true) {
			if (i == -1) {
				mCheckIds.add(id);
			}
		} else if (i != -1){
			mCheckIds.remove(i);
		}
		
		if (!mEditMode) {
			savedCheckedStatus(currentRecord.service);
		}
	}
	
	private void PrintOut(int requestCode){
		Intent i = new Intent();
		i.putExtra("connectid", mConnId);
		i.putExtra("service_id", currentRecord.service_id);
		// Newlines in the co-worker names are sent as the two characters backslash and n.
		i.putExtra("co_person",mCoPerson.replace("\n","\\n"));

		// Without a printer activity class a toast reports it; otherwise ChangePrint may add the
		// edited times before launch.
		if(AppCommon.getPrinterActivity() != null) {
			i.setClass(ServiceTopActivity.this, AppCommon.getPrinterActivity());
			ChangePrint(change_time_flg, i);
			startActivityForResult(i, requestCode);
		}else{
			Toast.makeText(this, getString(R.string.cannotDetectPrinterClass),Toast.LENGTH_SHORT).show();
		}
	}

	private void SendDataToServer() {
		SendDataToServer(2);
	}
	
	/**
	 * Status 2 is the default used by the no-argument overload.
	 */
	private void SendDataToServer(int newStatus) {
		currentRecord.service.status = newStatus;
		currentRecord.service.edited_seq = currentRecord.service.hold_seq;
		currentRecord.Commit(this);
		
		handler = new Handler();
		MyProgressDialogFragment.show(ServiceTopActivity.this, "", "通信中…", true);
		
		new Thread(new Runnable() {
	        public void run() {
				try {
                    // Runs off the UI thread over every record, not just this one: records needing
                    // sync are sent and marked successful when the reply starts with "000", and
                    // picture data are sent for each record. A reply shorter than three characters
                    // throws into the catch, which, like success, dismisses the progress dialog
                    // and finishes with RESULT_OK.
                    List<UserDataBase> records = AppCommon.getRecords(null);
					for (UserDataBase record : records) {
						if (record.IsNeedSync()) {
							String result = record.Send2Data(ServiceTopActivity.this);
							String code = result.substring(0, 3);
							if (code.equals("000"))
							{
								record.SendCuccess();
								record.Commit(ServiceTopActivity.this);
							}
						}

						record.Send2PictData(ServiceTopActivity.this);
					}

					handler.post(new Runnable() {
						public void run() {

							MyProgressDialogFragment.dismiss(ServiceTopActivity.this);
							setResult(RESULT_OK);
							finish();
						}
					});
				} catch(Exception e) {
					handler.post(new Runnable() {
		                public void run() {
		                	MyProgressDialogFragment.dismiss(ServiceTopActivity.this);
		        		    setResult(RESULT_OK);
		        			finish();
		                }
		            });
				}
	        }   
		}).start();
	}

	@Override
	public void onClick(View v)
	{
        // Only the page buttons and the time button use this listener; a button tagged "end" is
        // ignored.
        if (v.getTag().equals("end"))
        {	//さぎょうおわるを指してる
			return;
		}
		
		// The index in mButtons is the pager position, one lower where the SmaCARE adapter puts
		// its checks page first. A button not in the list gives -1.
		int pos = mButtons.indexOf(v);
		if (mViewPager.getAdapter() instanceof SectionsPagerAdapterSmaCARE && !mEditMode) {
			pos++;
		}
		mViewPager.setCurrentItem(pos);


	}

	/**
	 * Opens the tag reader for a user tag; the card id returns in onActivityResult under
	 * INTENT_RFIDActivity.
	 */
	private void ReaderStart() {
		Intent i = new Intent();
		i.putExtra("layout", R.layout.user_tag_read);
		i.putExtra("type", NFCActivity.MyTag.TYPE_RIYOUSYA);
		i.setClass(this, AppCommon.getRFIDActivity(this));
		startActivityForResult(i, INTENT_RFIDActivity);
	}
	
	/**
	 * Pager adapter mapping position n straight to mButtons[n]: its tag chooses the fragment and
	 * its text the title.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter
	{
	
		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);

		}
		
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = getPageFragement(position);
			return fragment;
		}


		@Override
		public int getCount() {

			return mButtons.size();
		}

		@Override
	    public CharSequence getPageTitle(int position) {

			if (position < titles.length) {
				
				return getButtonTitle(position);
			} else {
				return super.getPageTitle(position);
			}
	    }

		/**
		 * Case-insensitive match on the tag's string form; -1 when no button has the type.
		 */
		public int getPosFromType(String type) {
			for(int ii = 0; ii < ServiceTopActivity.this.mButtons.size(); ii++){
				if(ServiceTopActivity.this.mButtons.get(ii).getTag().toString().equalsIgnoreCase(type)){
					return ii;
				}
			}
			return -1;
		}
	}

	// 編集モード以外は先頭に「本日」タブを追加するアダプタ
	public class SectionsPagerAdapterSmaCARE extends SectionsPagerAdapter {
		public SectionsPagerAdapterSmaCARE (FragmentManager fm) {
			super(fm);

		}

		/**
		 * Outside edit mode position 0 is the checks page and position n shows mButtons[n-1]; e.g.
		 * position 3 uses the third button's tag.
		 */
		private String getTabs(int postision) {
			if (mEditMode) {
				return (String) mButtons.get(postision).getTag();
			} else {
				String tabs = "";
				if (postision != 0) {
					tabs = (String) mButtons.get(postision - 1).getTag();
				} else {
					tabs = "checks";
				}
				return tabs;
			}
		}

		private String getTitle(int postision) {
			if (mEditMode) {
				return mButtons.get(postision).getText().toString();
			} else {
				String tabs = "";
				if (postision != 0) {
					tabs = mButtons.get(postision - 1).getText().toString();
				} else {
					tabs = "本日";
				}
				return tabs;
			}
		}

		/**
		 * Adds the leading-page offset outside edit mode, but keeps -1 for a missing type.
		 */
		@Override
		public int getPosFromType(String type) {
			if (mEditMode) {
				return super.getPosFromType(type);
			} else {
				int pos = super.getPosFromType(type);
				return pos == -1 ? -1 : pos + 1;
			}
		}

		/**
		 * One more page than buttons outside edit mode.
		 */
		@Override
		public int getCount() {

			if (mEditMode) {
				return mButtons.size();
			} else {
				return mButtons.size() + 1;
			}
		}

		@Override
		public Fragment getItem(int postion) {
			String tabs = getTabs(postion);
			return getFragment(tabs);
		}

		@Override
		public CharSequence getPageTitle(int postion) {
			return getTitle(postion);
		}
	}

	/**
	 * Maps a tag to a new fragment; p1 to p10 open the check page with indexes 0 to 9, and an
	 * unknown tag gets the elapsed-time page.
	 */
	private Fragment getFragment(String tabs) {
		Fragment frag = null;
		switch (tabs) {
		case "checks":
			frag = TabCheckListFragment.newInstance(mEditMode, mConnId);
			break;
		case "siji":
			frag = TabSijiFragment.newInstance(mEditMode,mConnId);
			break;
		case "tokki":
			frag = TabTokkiFragment.newInstance(mEditMode, edit_service_id,1, mConnId, mReadMode);
			break;
		case "file":
			frag = TabFileFragment.newInstance(mEditMode,mConnId);
			break;
		case "sajitu":
			frag = TabSagakuJippiFragment.newInstance(mConnId);
			break;
		case "riha":
			frag = TabRehabilitationFragment.newInstance(mConnId);
			break;
		case "yousu":
			frag = TabYousuFragment.newInstance(mEditMode,mConnId, mReadMode);
			break;
		case "elapsed":
			frag = TabElapsedTimeFragment.newInstance(mConnId, mCounterFlg);
			break;
		case "vital":
			frag = TabVitalFragment.newInstance(mEditMode, mConnId, mReadMode);
			break;
		case "p1":
			frag = TabCheckPageFragment.newInstance(mEditMode, 0, mConnId, mReadMode);
			break;
		case "p2":
			frag = TabCheckPageFragment.newInstance(mEditMode, 1, mConnId, mReadMode);
			break;
		case "p3":
			frag = TabCheckPageFragment.newInstance(mEditMode, 2, mConnId, mReadMode);
			break;
		case "p4":
			frag = TabCheckPageFragment.newInstance(mEditMode, 3, mConnId, mReadMode);
			break;
		case "p5":
			frag = TabCheckPageFragment.newInstance(mEditMode, 4, mConnId, mReadMode);
			break;
		case "p6":
			frag = TabCheckPageFragment.newInstance(mEditMode, 5, mConnId, mReadMode);
			break;
		case "p7":
			frag = TabCheckPageFragment.newInstance(mEditMode, 6, mConnId, mReadMode);
			break;
		case "p8":
			frag = TabCheckPageFragment.newInstance(mEditMode, 7, mConnId, mReadMode);
			break;
		case "p9":
			frag = TabCheckPageFragment.newInstance(mEditMode, 8, mConnId, mReadMode);
			break;
		case "p10":
			frag = TabCheckPageFragment.newInstance(mEditMode, 9, mConnId, mReadMode);
			break;
		case "iryou":
			frag = TabIryouFragment.newInstance(mConnId);
			break;
		case "idou":
			frag = TabIdouFragment.newInstance(mConnId);
			break;
		case "idou_smp":
			// The movement page is kept in mTabIdouSmpFragment and receives the movement time from
			// the intent in its arguments.
			mTabIdouSmpFragment = TabIdouSmpFragment.newInstance(mEditMode, mConnId, mReadMode);
			Bundle args = mTabIdouSmpFragment.getArguments();
			args.putInt(ARGS_IDOU_DIALOG_TIME, mIdouTime);
			frag = mTabIdouSmpFragment;
			break;
		case "houkan_iryou_kasan":
			frag =  TabKasanCheckPageFragment.newInstance(mEditMode, mConnId, mReadMode);
		   	break;
		default:
			frag = TabElapsedTimeFragment.newInstance(mConnId, mCounterFlg);
			break;
		}

		return frag;
	}

	private Fragment getPageFragement(int position) {

		return getFragment((String) mButtons.get(position).getTag());
	}

	private String getButtonTitle(int position) {
		return mButtons.get(position).getText().toString();
	}
	
	/**
	 * Set before opening InstructionsActivity so the pause it causes skips autosave; onPause
	 * clears it.
	 */
	private boolean mInstMode = false;

	/**
	 * Passed to every TabElapsedTimeFragment.
	 */
	private boolean mCounterFlg = true;

	/**
	 * Movement time from the intent, -1 when absent; StoreAchievement uses it only when above 0
	 * and no movement page exists.
	 */
	private int mIdouTime = -1;
	
	/**
	 * Set by EndOfService; keeps onPause from autosaving afterwards.
	 */
	private boolean PRESS_END_OF_SERVICE_BTN = false;
	/**
	 * Stores the movement page first, marks the screen as cancelling so onPause does not save,
	 * records the reason in bikou with cancel-sync status and sends asynchronously; an empty
	 * reason is what getNextService and getPrevService treat as cancelled without reason.
	 */
	private void setCancelService(String bikou) {
		storeIdouData();

		setIsServiceCancel(true);

		currentRecord.service.bikou = bikou;
		currentRecord.service.status = UserDataBase.ServiceData.state_cancelsync;
		currentRecord.service.edited_seq = currentRecord.service.hold_seq;
		currentRecord.Commit(this);

		String tempConnId = String.valueOf(mConnId);
		String tempServiceId = mEditMode ? edit_service_id : currentRecord.service_id;
		String tempTag = Boolean.toString(true);

		new AsyncSendDataToServer(this).execute(tempConnId, tempServiceId, tempTag);
	}

	
	/**
	 * Shows this screen's own dialogs: signature choice, name input, movement warning, and the
	 * reason dialog for DIALOG_AbortEdit when the server supports cancel reservation for a planned
	 * new service; every other id, and DIALOG_AbortEdit otherwise, goes to the base class.
	 */
	@Override
	public void processMessage(Message msg) {
		if (msg.what == DIALOG_SignetureDialog) {
			DialogFragment newFragment = SignetureDialogFragment.newInstance();
			newFragment.show(getSupportFragmentManager(), "selectSign");
		} else if (msg.what == DIALOG_InputName) {
			DialogFragment newFragment = InputNameDialog.newInstance(msg.getData());
			newFragment.show(getSupportFragmentManager(), "inputName");

		} else if (msg.what == DIALOG_AbortEdit && (currentRecord.serverSupportFlags & UserDataBase.server_cancel_reserve) != 0 && !mEditMode && !currentRecord.service.unplanned) {
			// 中止理由を入力するダイアログ
			DialogFragment newFragment = AbortDialog.newInstatnce();
			newFragment.show(getSupportFragmentManager(), "abort");
		} else if(msg.what == DIALOG_IdouWarning) {
			// 移動の警告ダイアログ表示処理
			CommonFragmentActivity.MyDialog d = MyDialog.newInstatnce(DIALOG_IdouWarning, "確認", "通勤に移動時間が入力されています", "閉じる", null, null);
			d.show(getSupportFragmentManager(), "idouwarning");
		} else {
			super.processMessage(msg);
		}
	}

	private void showAbortEditDialog(String msg) {
		sendMessage(DIALOG_AbortEdit, CommonFragmentActivity.MyDialog.newArgs(0 , "", msg, "はい", "いいえ", null));
	}

	/* 移動の警告を出す */
	private void showIdouWarningDialog(String msg) {
		sendMessage(DIALOG_IdouWarning, CommonFragmentActivity.MyDialog.newArgs(0 , "", msg, "閉じる", null, null));
	}

	private void showSignetureDialog()
	{
		sendMessage(DIALOG_SignetureDialog, null);
	}

	private void showRereadDialog(String msg)
	{
		sendMessage(DIALOG_Reread, CommonFragmentActivity.MyDialog.newArgs(0 , msg, "もう一度読み取ってください。", "OK", null, null));
	}

	private void showAbortAlertContinuServ(String title) {
		String msg = "連続したサービスを途中で中止することはできません。\n中止する際は、最初のサービスに戻り再度バックボタンをタップしてください。";
		sendMessage(DIALOG_ShowAbortAlertContinuServ, CommonFragmentActivity.MyDialog.newArgs(0, title, msg, "OK", null, null));
	}

	private void showAlertServiceEditDialog(String title) {
		String msg = "既にサービスが承認済の場合、実績が反映されない場合があります。\n";
        sendMessage(DIALOG_AbortEditService, CommonFragmentActivity.MyDialog.newArgs(0, title, msg, "はい", null, null));
	}

	/**
	 * Prefills the name dialog with the current co-worker names.
	 */
	private void showInputNameDialog() {
		Bundle args = new Bundle();
		args.putString("name", mCoPerson);
		sendMessage(DIALOG_InputName, args);
	}

	private void showTimeDiffToServerErrDialog() {
		sendMessage(DIALOG_TimeDiffToServerErr, CommonFragmentActivity.MyDialog.newArgs(0, getString(R.string.CheckDiffTimeFromServerDialogTitle), getString(R.string.CheckDiffTimeFromServerDialogMsg), getString(R.string.CheckDiffTimeFromServerDialogPositiveBtn), null, null));
	}
	
	/**
	 * DIALOG_AbortEdit: after the movement check, a new service is cancelled with an empty reason
	 * when the server supports it, and isSmaCARE() closes with its own result; editing closes with
	 * result 14 after deleting the note photos. DIALOG_Reread reopens the reader whatever is
	 * pressed; for DIALOG_Correct yes sends with the counted missing tags and no reads again.
	 */
	@Override
	public void onDialogClicked(int n, int which, Bundle args) {
		switch(n) {
			case DIALOG_AbortEdit:
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (!checkIdouMode()) {
						mViewPager.setCurrentItem(idouTabPos);
						showIdouWarningDialog("");
						return;
					}

					if (!mEditMode) {
						if ((currentRecord.serverSupportFlags & UserDataBase.server_cancel_reserve) != 0) {
							setCancelService("");
						}

						if (AppCommon.isSmaCARE()) {
							setResult(RESULT_SUCCESS_CANCELLED_SERVICE_FOR_SC);
							this.finish();
						}
					} else {
						setResult(14);
						Pict_Delete(currentRecord.service_id,currentRecord.tokkiTitles.length,this,currentRecord.service.connIndex);
						this.finish();
						return;
					}
				}
				break;
			case DIALOG_AbortEditService:
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if(currentRecord.isSupportMail_Send()){
						MailSendDialog_func();
					}else {
						editEndEvent();
					}
				}
				break;
			case DIALOG_Reread:
				ReaderStart();
				break;
			case DIALOG_Correct:
				switch(which){
				case DialogInterface.BUTTON_POSITIVE:
					setNoTagCount(args.getInt("noTagCount"));
					SendDataToServer();
					break;
				case DialogInterface.BUTTON_NEGATIVE:

					ReaderStart();
					break;
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Sends one service through AsyncSendToServer and turns its outcome into this screen's result
	 * code before finishing.
	 */
	private class AsyncSendDataToServer extends AsyncSendToServer {

		protected FragmentActivity mActivity = null;

		public AsyncSendDataToServer(FragmentActivity activity) {
			super(activity);

			mActivity = activity;
		}

		/**
		 * A cancelled send still closes with RESULT_OK after a toast saying whether a
		 * cancellation, an end or an edit was interrupted.
		 */
		@Override
		public void onCancelledHandler() {
			Boolean completeFlg = super.retServiceCancelledFlg();

			String msg = "";
			if(!mEditMode){
				msg = completeFlg ? getString(R.string.connectCancelledMsgCancelledService) : getString(R.string.connectCancelledMsgEndService);
			}else{
				msg = getString(R.string.connectCancelledMsgEditService);
			}
			Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
			ServiceTopActivity.this.setResult(RESULT_OK);
			ServiceTopActivity.this.finish();
		}

		/**
		 * The server time-difference error keeps the screen open with a dialog.
		 */
		@Override
		public void onCompleteHandler(String str) {
			// サーバーとの時間差エラー
			if (str != null && str.equals("err_diff_to_server")) {
				showTimeDiffToServerErrDialog();
				return;
			}

			// 予定外サービスを中止した場合は写真を削除して終了
			if (mServiceCancelledFlag && currentRecord.service.unplanned) {
				// An unplanned service that was cancelled also loses its note photos.
				ServiceTopActivity.this.setResult(RESULT_SUCCESS_CANCELLED_UNPLANNED_SERVICE);
				Pict_Delete(currentRecord.service_id,currentRecord.tokkiTitles.length,this.mActivity,currentRecord.service.connIndex);
				ServiceTopActivity.this.finish();
				return;
			}

			// A completed send closes with RESULT_OK when editing and 13 for a new service;
			// anything else closes with -2.
			Boolean completeFlg = super.retServiceCompleteStateFlg();

			if(completeFlg == true && mEditMode) {
				ServiceTopActivity.this.setResult(Activity.RESULT_OK);
			}else if(completeFlg == true && !mEditMode) {
				// 作業完了は13を渡して区別する
				ServiceTopActivity.this.setResult(13);
			} else {
				ServiceTopActivity.this.setResult(-2);
			}
			ServiceTopActivity.this.finish();
		}
	}

	// 印刷時間編集ダイアログを表示
	public void ChangeTimeDialog_func (Editable lastStartHour, Editable lastStartMinute, Editable lastEndHour, Editable lastEndMinute){
		// Each field has a planned value (argN-1, from start_time or end_time) and a shown value
		// (argN): the last dialog entry if any, else the stored Change_* string, else the real
		// time. Example: start_time 09:00 and r_start_time 09:05 with nothing stored give arg2-1
		// "09", arg2 "09", arg3-1 "00", arg3 "05".
		FragmentManager fm = getSupportFragmentManager();
		DialogFragment newFragment = new ChangeTimeDialog();
		Bundle args = new Bundle();
		String start_Hour = "";
		String start_minute = "";
		String end_Hour = "";
		String end_minute = "";

		// An empty kigou is titled as an unplanned service.
		if(!"".equals(currentRecord.service.kigou))
			args.putString("arg1",currentRecord.service.kigou);
		else
			args.putString("arg1","予定外のサービス");

		//予定確認用の時間
		SimpleDateFormat kakuninjifmt = new SimpleDateFormat("HH");
		start_Hour = kakuninjifmt.format(currentRecord.service.start_time);
		if(currentRecord.service.Change_Start_Hour == null)
			start_minute = kakuninjifmt.format(currentRecord.service.r_start_time);
		else
			start_minute = currentRecord.service.Change_Start_Hour;

		args.putString("arg2-1",start_Hour);
		if(lastStartHour == null)
			args.putString("arg2",start_minute);
		else
			args.putString("arg2",String.valueOf(lastStartHour));

		kakuninjifmt = new SimpleDateFormat("mm");
		start_Hour = kakuninjifmt.format(currentRecord.service.start_time);
		if(currentRecord.service.Change_Start_Minute == null)
			start_minute = kakuninjifmt.format(currentRecord.service.r_start_time);
		else
			start_minute = currentRecord.service.Change_Start_Minute;

		args.putString("arg3-1",start_Hour);
		if(lastStartMinute == null)
			args.putString("arg3",start_minute);
		else {
			start_minute = String.valueOf(lastStartMinute);
			args.putString("arg3", start_minute);
		}


		kakuninjifmt = new SimpleDateFormat("HH");
		end_Hour = kakuninjifmt.format(currentRecord.service.end_time);
		if(currentRecord.service.Change_End_Hour == null)
			end_minute = kakuninjifmt.format(currentRecord.service.r_end_time);
		else
			end_minute = currentRecord.service.Change_End_Hour;

		args.putString("arg4-1",end_Hour);

		if(lastEndHour == null)
			args.putString("arg4",end_minute);
		else
			args.putString("arg4",String.valueOf(lastEndHour));


		kakuninjifmt = new SimpleDateFormat("mm");
		end_Hour = kakuninjifmt.format(currentRecord.service.end_time);
		if(currentRecord.service.Change_End_Minute == null)
			end_minute = kakuninjifmt.format(currentRecord.service.r_end_time);
		else
			end_minute = currentRecord.service.Change_End_Minute;
		args.putString("arg5-1",end_Hour);

		if(lastEndMinute == null)
			args.putString("arg5",end_minute);
		else
			args.putString("arg5",String.valueOf(lastEndMinute));


		newFragment.setArguments(args);
		newFragment.show(fm,"test");

	}


	/**
	 * Called in onCreate for the isOrix() mode; static edits from an earlier screen are kept for
	 * the same service id and cleared for another.
	 */
	public void ChangeServiceTimefirst_func (){

		Print_time_edit_switch = currentRecord.isSupportPrintChangeTime();
		if (this_id == null || !this_id.equals(currentRecord.service_id)) {
			this_id = currentRecord.service_id;
			change_time_start_Hour = null;
			change_time_start_minute = null;
			change_time_end_Hour = null;
			change_time_end_minute = null;
			change_time_flg = false;
		}
	}

	/**
	 * Edits the printed start and end times; a valid OK stores the entries in the activity's
	 * static fields and on the service through service_data_func.
	 */
	public static class ChangeTimeDialog extends DialogFragment {
		private String title;
		private String start_Hour;
		private String end_Hour;
		private String start_minute;
		private String end_minute;

		/**
		 * Planned times shown for reference and compared against to decide change_time_flg.
		 */
		private String startHour_base;
		private String startMinute_base;
		private String endHour_base;
		private String endMinute_base;

		/**
		 * Running result of the four checks; reset to true after a failed press so the next press
		 * starts clean.
		 */
		private Boolean check_flg = true;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.time_edit_dialog_orix);


			title = getArguments().getString("arg1");
			start_Hour = getArguments().getString("arg2");
			start_minute = getArguments().getString("arg3");
			end_Hour = getArguments().getString("arg4");
			end_minute = getArguments().getString("arg5");

			startHour_base = getArguments().getString("arg2-1");
			startMinute_base = getArguments().getString("arg3-1");
			endHour_base = getArguments().getString("arg4-1");
			endMinute_base = getArguments().getString("arg5-1");

			// ダイアログにタイトルをセット
			dialog.setTitle(title);

			//表示 例 12:00　～　14：00
			TextView mTextView_kakunin = (TextView) dialog.findViewById(R.id.textView0);
			mTextView_kakunin.setText(startHour_base + ":" + startMinute_base + "　～　" + endHour_base + ":" + endMinute_base);

			final EditText mEdit_Start_Hour = (EditText) dialog.findViewById(R.id.startHourEditText);
			mEdit_Start_Hour.setText(start_Hour);
			final EditText mEdit_Start_minute = (EditText) dialog.findViewById(R.id.startMintEditText);
			mEdit_Start_minute.setText(start_minute);
			final EditText mEdit_End_Hour = (EditText) dialog.findViewById(R.id.endHourEditText);
			mEdit_End_Hour.setText(end_Hour);
			final EditText mEdit_End_minute = (EditText) dialog.findViewById(R.id.endMintEditText);
			mEdit_End_minute.setText(end_minute);



			// Tapping a field clears the red error colour left by a failed check.
			dialog.findViewById(R.id.startHourEditText).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mEdit_Start_Hour.setTextColor(Color.BLACK);
				}
			});
			dialog.findViewById(R.id.startMintEditText).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mEdit_Start_minute.setTextColor(Color.BLACK);
				}
			});
			dialog.findViewById(R.id.endHourEditText).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mEdit_End_Hour.setTextColor(Color.BLACK);
				}
			});
			dialog.findViewById(R.id.endMintEditText).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mEdit_End_minute.setTextColor(Color.BLACK);
				}
			});


			dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each check keeps false once a field fails, yet still colours its own field,
					// so all four fields are marked in one press.
					check_flg = check1(mEdit_Start_Hour,check_flg);
					check_flg = check2(mEdit_Start_minute,check_flg);
					check_flg = check1(mEdit_End_Hour,check_flg);
					check_flg = check2(mEdit_End_minute,check_flg);
					if(check_flg){
						change_time_start_Hour = mEdit_Start_Hour.getText();
						change_time_start_minute = mEdit_Start_minute.getText();
						change_time_end_Hour = mEdit_End_Hour.getText();
						change_time_end_minute = mEdit_End_minute.getText();

						// All four compared with non-short-circuit &; only an exact match of the
						// planned strings gives false, so "9" against "09" counts as changed.
						if( change_time_start_Hour.toString().equals(startHour_base) &
								change_time_start_minute.toString().equals(startMinute_base) &
								change_time_end_Hour.toString().equals(endHour_base) &
								change_time_end_minute.toString().equals(endMinute_base)){

							change_time_flg = false;
						}else{
							change_time_flg = true;
						}

						((ServiceTopActivity) getActivity()).service_data_func(change_time_flg , change_time_start_Hour.toString(),
								change_time_start_minute.toString(), change_time_end_Hour.toString(), change_time_end_minute.toString());
						dismiss();
					}else{
						check_flg = true;
					}
				}
			});

			dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			return dialog;
		}
		// 時の入力チェック
		private Boolean check1(EditText editText, Boolean check_flg) {
			// Hour check: "7", "09" and "23" pass, "24" fails.
			if (editText.getText().toString().matches("^([0-1]*[0-9]|[2][0-3])$")) {
				editText.setTextColor(Color.BLACK);
			} else {
				editText.setTextColor(Color.RED);
				check_flg = false;
			}
			return check_flg;
		}
		// 分の入力チェック（2桁以上）
		private Boolean check2(EditText editText, Boolean check_flg) {
			String str = editText.getText().toString();
			// Minute check needs at least two characters: "05" and "59" pass, "5" and "60" fail.
			if (str.matches("^[0-5]*[0-9]$") && str.length() > 1) {
				editText.setTextColor(Color.BLACK);
			} else {
				editText.setTextColor(Color.RED);
				check_flg = false;
			}
			return check_flg;
		}
	}

	/**
	 * Copies the accepted print times and change flag onto the service.
	 */
	public void service_data_func(Boolean change_time_flag,String start_hour,String start_minute,String end_Hour,String end_minute){
		currentRecord.service.Change_Time_flg = change_time_flag;
		currentRecord.service.Change_Start_Hour = start_hour;
		currentRecord.service.Change_Start_Minute = start_minute;
		currentRecord.service.Change_End_Hour = end_Hour;
		currentRecord.service.Change_End_Minute = end_minute;
	}

	/**
	 * Adds the static edits as hour:minute strings only when the flag is true, e.g. "10" and "05"
	 * give "10:05".
	 */
	public void ChangePrint (Boolean change_time_flag,Intent i){
		if(change_time_flag){
			i.putExtra("ChangeServiceTime_s", change_time_start_Hour+":"+change_time_start_minute);
			i.putExtra("ChangeServiceTime_e", change_time_end_Hour+":"+change_time_end_minute);
		}
	}

	public void MailSendDialog_func (){

		FragmentManager fm = getSupportFragmentManager();
		DialogFragment newFragment = new MailSendDialog();

		Bundle args = new Bundle();
		// The title is put after setArguments; the dialog still sees it because the same Bundle is
		// attached.
		newFragment.setArguments(args);
		args.putString("arg1","編集終了確認");
		newFragment.show(fm,"test");

	}

	public static class MailSendDialog extends DialogFragment{

		private String title;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			Dialog dialog = new Dialog(getActivity());
			// Opening the dialog sets Mail_Send_Flg to true to match the checkbox's initial
			// checked state; the checkbox then writes each change back.
			dialog.setContentView(R.layout.mail_send_dialog);
			((ServiceTopActivity) getActivity()).currentRecord.service.Mail_Send_Flg = true;



			title = getArguments().getString("arg1");
			//ダイアログタイトルをセット
			dialog.setTitle(title);
			final CheckBox check = (CheckBox)dialog.findViewById(R.id.checkBox16);
			check.setChecked(true);
			check.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					boolean flag = cb.isChecked();

					((ServiceTopActivity) MailSendDialog.this.getActivity()).currentRecord.service.Mail_Send_Flg = flag;

				}
			});

			// OK runs editEndEvent, which logs the mail choice and sends the edit.
			dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					((ServiceTopActivity) MailSendDialog.this.getActivity()).editEndEvent();

					dismiss();
				}
			});
			dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			return dialog;
		}

	}
	/**
	 * The dialog words its question by the current kinkyuu_kasan state, so one call serves both
	 * setting and clearing it.
	 */
	public void kinkyuDialog_func (){
		FragmentManager fm = getSupportFragmentManager();
		DialogFragment newFragment = new kinkyuDialog();
		Bundle args = new Bundle();
		newFragment.setArguments(args);
		args.putString("arg1","緊急加算サービス");
		newFragment.show(fm,"test");

	}

	public static class kinkyuDialog extends DialogFragment{
		private String title;
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.kinkyu_dialog);

			TextView a = (TextView)dialog.findViewById(R.id.message);

			if(((ServiceTopActivity) this.getActivity()).currentRecord.service.kinkyuu_kasan){
				a.setText("緊急加算サービスを解除し、通常のサービスに変更しますか？");
			}else{
				a.setText("現在のサービスを緊急加算サービスに変更しますか？");
			}

			title = getArguments().getString("arg1");
			dialog.setTitle(title);

			dialog.findViewById(R.id.positive_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ServiceTopActivity a = (ServiceTopActivity)kinkyuDialog.this.getActivity();

					// Flips kinkyuu_kasan and redraws the service panel so the suffix appears or
					// goes.
					a.currentRecord.service.kinkyuu_kasan = !a.currentRecord.service.kinkyuu_kasan;

					String message = a.currentRecord.service.kinkyuu_kasan ? "に変更しました。" : "を解除しました。";

					Toast.makeText(a.getApplicationContext(), "緊急加算サービス" + message, Toast.LENGTH_LONG).show();
					a.setupServiceInfo(a.currentRecord.service);

					dismiss();
				}
			});
			dialog.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			return dialog;
			}

	}



	/**
	 * Deletes note photos named "【index】id#n.jpg" for n from 0 to pict_count - 1, e.g. index 0, id
	 * "12", count 2 gives "【0】12#0.jpg" and "【0】12#1.jpg", plus every image TokkiImageUtility
	 * lists for that connection, id and section.
	 */
	public static void Pict_Delete(String service_id, int pict_count, Activity activity,int currentConnect_index){
		for(int i=0;i<pict_count;i++){
			String Pict_name = "【"+ currentConnect_index + "】"+service_id+"#"+Integer.toString(i)+".jpg";
			String file_name_path = activity.getFilesDir().getPath() + "/" + Pict_name;
			File file = new File(file_name_path);
			if(file.exists()){
				activity.deleteFile(Pict_name);
			}
			for(String file_path_temp : TokkiImageUtility.getAllImageFromStorage(activity ,currentConnect_index+"",service_id,i+"")){
				activity.deleteFile(file_path_temp);
			}

		}

	}

	/**
	 * Cancellation reason dialog; OK stays disabled until a choice is valid, then deletes the
	 * service's photos and cancels it with the chosen reason.
	 */
	public static class AbortDialog extends DialogFragment implements DialogInterface.OnClickListener {
		static final String TITLE = "サービスの中止";
		static final String POS_BUTTON = "中止する";
		static final String NEG_BUTTON = "中止しない";

		EditText mEditText = null;
		AlertDialog mDialog = null;
		RadioGroup mRadioGroup = null;

		public static AbortDialog newInstatnce() {
			AbortDialog f = new AbortDialog();
			f.setArguments(new Bundle());
			return f;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreateDialog(savedInstanceState);
			View view = getActivity().getLayoutInflater().inflate(R.layout.cancel_dialog_content, null);

			mEditText = (EditText) view.findViewById(R.id.editText);
			mEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// 理由が入力されている場合のみ中止ボタンを有効にする
					boolean enabled = mEditText.getText().length() > 0;
					mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
			});

			// その他を選択した場合のみ理由を入力できる
			RadioButton otherButton = (RadioButton) view.findViewById(R.id.radioButton5);
			otherButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					mEditText.setEnabled(isChecked);
				}
			});

			mRadioGroup = (RadioGroup) view.findViewById(R.id.RadioGroup);
			mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					// OK is enabled when some button is checked and, for the "other" button, text
					// has been entered.
					boolean enabled = group.getCheckedRadioButtonId() != -1
							& (checkedId != R.id.radioButton5 || mEditText.getText().length() > 0);
					mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
				}
			});

			// Losing focus hands it to the radio group.
			mEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						mRadioGroup.requestFocus();
					}
				}
			});

			mDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AppBaseTheme))
					.setTitle(TITLE)
					.setView(view)
					.setPositiveButton(POS_BUTTON, this)
					.setNegativeButton(NEG_BUTTON, this)
					.create();
			// OK starts disabled, since no reason is chosen when the dialog opens.
			mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			});
			return mDialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Activity activity = getActivity();
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE: {
				MyLog.out(activity, "サービスの中止:中止する");

				String reason;
				// radioButton6 gives an empty reason, radioButton and radioButton4 fixed texts,
				// anything else the typed text.
				int checkedId = mRadioGroup.getCheckedRadioButtonId();
				if (checkedId == R.id.radioButton6) {
					reason = "";
				} else if (checkedId == R.id.radioButton) {
					reason = "不在";
				} else if (checkedId == R.id.radioButton4) {
					reason = "体調不良";
				} else {
					reason = mEditText.getText().toString();
				}

				ServiceTopActivity serviceTop = (ServiceTopActivity) activity;
				// A failing movement check jumps to the movement page and leaves the service open.
				if (!serviceTop.checkIdouMode()) {
					serviceTop.delegateIdouInputMode();
					break;
				}

				if (reason != null) {
					Pict_Delete(serviceTop.currentRecord.service_id, serviceTop.currentRecord.tokkiTitles.length,
							activity, serviceTop.currentRecord.service.connIndex);
					serviceTop.setCancelService(reason);
					return;
				}

				activity.setResult(Activity.RESULT_CANCELED);
				Pict_Delete(serviceTop.currentRecord.service_id, serviceTop.currentRecord.tokkiTitles.length,
						activity, serviceTop.currentRecord.service.connIndex);
				activity.finish();
				break;
			}
			case DialogInterface.BUTTON_NEGATIVE:
				MyLog.out(activity, "サービスの中止:中止しない");
				break;
			}
		}
	}

	/**
	 * Non-cancelable choice between signing and printing without a signature; the chosen index
	 * goes to signetureSelect.
	 */
	public static class SignetureDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
		public static SignetureDialogFragment newInstance() {
			SignetureDialogFragment f = new SignetureDialogFragment();
			f.setCancelable(false);
			return f;
		}
			
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final CharSequence[] items = {
				"手書きパッドでサイン", "サインなしで印刷"
			};

			final ServiceTopActivity activity = (ServiceTopActivity)getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setItems(
				items,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.signetureSelect(items[which], which);
					}
				});
			builder.setCancelable(false);
			builder.setNegativeButton("キャンセル", this);
			return builder.create();
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			MyLog.out(getActivity(), "キャンセル");
		}
	}
	
	public static class InputNameDialog extends DialogFragment implements DialogInterface.OnClickListener {
		
		EditText mEditText;
		
		public static InputNameDialog newInstance(Bundle args) {
            InputNameDialog f = new InputNameDialog();
            f.setArguments(args);
            f.setCancelable(false);
            return f;
        }
		
		@Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Single-line editor prefilled with the names from showInputNameDialog.
			mEditText = new EditText(getActivity());
            mEditText.setText(getArguments().getString("name"));
            mEditText.setLines(1);
            mEditText.setInputType(InputType.TYPE_CLASS_TEXT);

            EditText edit = mEditText;
            AlertDialog dlg = new AlertDialog.Builder(getActivity())
                    .setTitle("副担当者")
                    .setView(edit)
                    .setPositiveButton("印刷", this)
                    .setNegativeButton("キャンセル", this)
                    .create();
            return dlg;
        }
		
		@Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // OK stores the edited names for PrintOut, then asks for the signature choice;
                // cancel does nothing.
                ServiceTopActivity activity = (ServiceTopActivity)getActivity();
                activity.setCoPerson(mEditText.getText().toString());
            	activity.showSignetureDialog();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
        }
		
	}
}
