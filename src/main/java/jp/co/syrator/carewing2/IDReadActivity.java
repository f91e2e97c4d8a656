/*
 * Reads a person's ID tag and turns it into the start of a care service record. It starts by
 * launching the tag reader activity, and onActivityResult then branches on the card read. The
 * helper's own card leads to the limit-info dialog. When a service id was passed in,
 * AsyncSpecServiceStart runs. Otherwise AsyncGetRiyousya loads users and schedules, and then
 * either the schedule list is built (grouped under yesterday, today and tomorrow headers) or an
 * office is chosen for an unplanned service. Dialogs are requested with sendMessage and a DIALOG_
 * id, and their answers come back through onDialogClicked, which usually leads to ServiceStartTask
 * and then setResult plus finish. The static service_id and connect_Id carry the chosen service
 * and connection between the list, the dialogs, the nested dialog fragment and the background
 * tasks.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements View.OnClickListener only for the unplanned-service button; row start buttons are
 * handled by ListAdapter.
 */
public class IDReadActivity
		extends CommonFragmentActivity
		implements View.OnClickListener {

	static final int C_TODAY = 0;
	static final int C_PREVDAY = 1;
	static final int C_NEXTDAY = 2;

	private final String TAG = "IDReadActivity";

    /**
     * Bundle keys that showSelectServiceOffice writes and SelectServiceOffice.newInstance reads.
     */
    private final static String KEY_CARD_ID = "key_card_id";
    private final static String KEY_CHECK_RIYOUSYA = "key_check_riyousya";

	/**
	 * These ids go to sendMessage and return as dialogId in onDialogClicked, so each must be
	 * distinct.
	 */
	private static final int DIALOG_LimitInfo = 1;
	private static final int DIALOG_NoReceiveUserInfo = 2;
	private static final int DIALOG_Cancel = 3;
	private static final int DIALOG_Continue = 4;
	private static final int DIALOG_ServiceStart = 5;
	private static final int DIALOG_ServiceOffice = 6;
	private static final int DIALOG_CancelledUserInfo = 7;
	private static final int DIALOG_CancelConnect = 8;
	private static final int DIALOG_NoAuthenticationICTag = 9;
	private static final int DIALOG_ServiceUnplanedStart = 10;
	private static final int DIALOG_TimeDiffToServerErr = 11;

    // リクエストコード
	private final int INTENT_RFIDActivity = 1;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private final int INTENT_ServiceConfirmActivity = 2;

	// 施設モードでサービスID指定のサービス開始を行う場合はtrue
	private boolean FLAG_PushedKeaServiceExecButtonOnShiftDialog
	            = false;

	/**
	 * Falls back to an empty string so the equals check against the read card in onActivityResult
	 * always has a non-null receiver.
	 */
	private String helper_card = null;
	private int helper_id = 0;
	/**
	 * Static so the static SelectServiceOffice dialog can clear it. Null or empty means no
	 * particular service (see isServiceId), and ServiceStartTask then creates a new one.
	 */
	private static String service_id = "";
	/**
	 * Connection index used with AppCommon.getCurrentRecord. serviceStart(int) treats -1 as a
	 * request to allocate a new connection id.
	 */
	private static int connect_Id = 0;
	private String card_id = null;		// 読み込んだタグのカードID
	private List<ListIDReadItem> list = null;
	private Handler mHandler;
	/**
	 * Set when the start dialog is shown and cleared at the top of onDialogClicked, so a second
	 * tap cannot stack another start dialog before the first is answered.
	 */
	private boolean double_touch_control = false;

	/**
	 * Only reset to -1 in serviceCancel.
	 */
	private int selIndex = -1;

    // 利用者が登録されている事業所のコネクション番号（未確定時は-1）
    private int mUserConnIndex = -1;
    /**
     * When true the list also shows services not in the current record's idListForMe; its value
     * comes from and is saved to a preference by the checkbox.
     */
    private boolean mOthers;
    /**
     * Card filter last passed to makeList; setListFlter reuses it when the checkbox changes.
     */
    private String mCardId = null;

	// 継続記録モードで起動された場合はtrue(サンマケアのみ使用)
	private boolean mContinueServiceRecMode = false;

	// サービスID指定の状態で制限事項ダイアログから開始した場合のフラグ
	private boolean mIsStartKaiyousaFromWebView = false;
	// サービスID指定の状態で利用者タグを読み込んだ場合のフラグ
	private boolean mIsStartRiyousaFromWebView = false;

    /**
     * Picks the layout first. Only schedule mode with no service id gets the list layout, together
     * with the checkbox and the unplanned button; every other case uses idread_noplan.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Null when the caller supplied no extra, which the checks below treat the same as empty.
		service_id = intent.getStringExtra("service_id");
		connect_Id = intent.getIntExtra("connectid", 0);
		helper_card = AppCommon.getKaigosyaCard();
		if (helper_card == null)
			helper_card = "";
		helper_id = AppCommon.getKaigosyaId();

		if (service_id == null || service_id.equals(""))
			if (AppCommon.SettingUseSchedule) {
				setContentView(R.layout.idread);
				UserDataBase kaigo = AppCommon.getKaigosya();
				setupHelperInfo(kaigo);
				// Clears the user chosen on the current connection before makeList and userInfo
				// set it again from the card.
				if (service_id == null || service_id.length() == 0)
					AppCommon.getCurrentRecord(connect_Id).riyousya = null;
				Button usf = findViewById(R.id.unplannedButton);
				usf.setVisibility(View.VISIBLE);

                    if (AppCommon.isSOMPO() || AppCommon.isCareWing()) {
                        TypedValue value = new TypedValue();
                        getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
                        int backgroundColor = value.data;
                        // MULTIPLY tints the button's background drawable with the theme's primary
                        // colour, resolved through the attribute.
                        usf.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
                    }

                    usf.setOnClickListener(this);

				// In continue mode a SmaCARE caller passes the user's card directly, which skips
				// the reader launch below and goes straight to AsyncGetRiyousya.
				mContinueServiceRecMode = intent.getBooleanExtra("continue_service_mode", false);
				if (AppCommon.isSmaCARE() && mContinueServiceRecMode)
					card_id = intent.getStringExtra("csm_riyousya_card_id");

				// First list build has no card filter. The result defaults to CANCELED so leaving
				// by back reports cancellation.
				makeList(null);
				setResult(Activity.RESULT_CANCELED);
				// 自分以外の利用者のサービス情報を取得するかどうかのチェックボックス部分
				mOthers = AppCommon.getPrefOthersService();
				CheckBox cb = findViewById(R.id.otherCheckBox);
				cb.setVisibility(View.VISIBLE);
				cb.setChecked(mOthers);
				// Saves the choice and rebuilds the list through setListFlter with the card filter
				// kept in mCardId.
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						AppCommon.setPrefOthersService(isChecked);
						setListFlter(isChecked);

                            // 「全利用者のサービスを表示する」
                            // のチェックボックスが変更された
                            if (isChecked) {
                                MyLog.out(IDReadActivity.this.getApplicationContext(),
                                        getString(R.string.MyLogOutIDReadShowAllServiceCheckTrue));
                            } else {
                                MyLog.out(IDReadActivity.this.getApplicationContext(),
                                        getString(R.string.MyLogOutIDReadShowAllServiceCheckFalse));
                            }
                    }
                });
            } else
				setContentView(R.layout.idread_noplan);
		else
			setContentView(R.layout.idread_noplan);

		// The reader starts only on a fresh launch without a supplied card. After recreation,
		// onRestoreInstanceState brings back card_id instead of reading again.
		if ((savedInstanceState == null) && (card_id == null))
			ReaderStart();

		// 継続記録モードで利用者のカードIDが渡された場合(サンマケア)
		if (AppCommon.isSmaCARE() && mContinueServiceRecMode && card_id != null) {
			if (AppCommon.SettingUseSchedule) {
				// Dates are passed as yesterday, tomorrow, now. The task fetches each date in turn
				// and flags the one on the same day as now as today.
				Calendar cl = Calendar.getInstance();
				cl.add(Calendar.DATE, -1);
				Calendar cl2 = Calendar.getInstance();
				Calendar cl3 = Calendar.getInstance();
				cl3.add(Calendar.DATE, +1);
				new AsyncGetRiyousya(this, card_id, helper_card, helper_id)
						.execute(cl.getTime(), cl3.getTime(), cl2.getTime());
			} else
				ReaderStart();
		}
	}

	/**
	 * Stores the checkbox state and rebuilds the list for the last card, so filter and card stay
	 * consistent.
	 */
	private void setListFlter(boolean flag) {
		mOthers = flag;
		makeList(mCardId);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("card_id", card_id);
		outState.putString("service_id", service_id);
		outState.putInt("connid", connect_Id);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		card_id = savedInstanceState.getString("card_id");
		service_id = savedInstanceState.getString("service_id");
		connect_Id = savedInstanceState.getInt("connid");
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// IDタグ読み取りActivityからの通知
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == INTENT_RFIDActivity) {
			// IDタグ読み取りActivityからのリザルト
			if (resultCode == RESULT_OK) {
				card_id = intent.getStringExtra("CardID");
				// Reading the helper's own card means starting without a user tag, so the
				// limit-info dialog asks for confirmation first.
				if (helper_card.equals(card_id)) {
                    MyLog.out(this, getString(R.string.MyLogOutIDReadGetTagIdKaigosya) + card_id);
					showLimitInfoDialog();
				} else {
                    MyLog.out(this, getString(R.string.MyLogOutIDReadGetTagIdRiyousya) + card_id);

					// A service id from the caller means this specific service is started for the
					// read card. In facility mode the flag makes AsyncSpecServiceStart return a
					// summary for a confirmation dialog instead of sending the start.
					if ((service_id != null) && !service_id.equals("")) {
						// 施設モードの場合は開始確認ダイアログを経由する
						if (AppCommon.SettinShisetsu_mode)
							FLAG_PushedKeaServiceExecButtonOnShiftDialog = true;
						mIsStartRiyousaFromWebView = true;
						// 指定されたサービスの開始
						serviceStart(service_id, card_id, connect_Id);
					} else {
						// Schedule mode fetches users and schedules for yesterday, today and
						// tomorrow; onPostExecute then rebuilds the list filtered by this card.
						if (AppCommon.SettingUseSchedule) {
							Calendar cl = Calendar.getInstance();
							cl.add(Calendar.DATE, -1);
							Calendar nw = Calendar.getInstance();
							Calendar cl3 = Calendar.getInstance();
							cl3.add(Calendar.DATE, +1);
							new AsyncGetRiyousya(IDReadActivity.this, card_id, helper_card, helper_id)
									.execute(cl.getTime(), cl3.getTime(), nw.getTime());
						} else {
							// Without schedules, a server that reports several offices gets the
							// office chooser first, with no per-user filter.
							if (isMultiOffice()) {
								showSelectServiceOffice(false);
							} else {
								Calendar cl = Calendar.getInstance();
								cl.add(Calendar.DATE, -1);
								Calendar nw = Calendar.getInstance();
								Calendar cl3 = Calendar.getInstance();
								cl3.add(Calendar.DATE, +1);
								new AsyncGetRiyousya(IDReadActivity.this, card_id, helper_card, helper_id)
										.execute(cl.getTime(), cl3.getTime(), nw.getTime());
							}
						}
					}
				}
			} else {
				// Any non-OK reader result, such as backing out of the reader, ends this activity
				// as cancelled.
				setResult(RESULT_CANCELED);
				finish();
			}
		} else if (requestCode == INTENT_ServiceConfirmActivity) {
			// The confirmation activity's OK starts an unplanned service with no office prefix;
			// anything else cancels.
			if (resultCode == RESULT_OK)
				serviceStart(-1);
			else
				serviceCancel();
		}
	}

	/**
	 * True only when a current record exists, it has an office list and the server flag bit for
	 * multiple offices is set.
	 */
	private boolean isMultiOffice() {
		UserDataBase ud = AppCommon.getCurrentRecord(connect_Id);
		return (ud != null) && (ud.jigyousyaList != null) && ((ud.serverSupportFlags & UserDataBase.server_hukusuu_jigyousyo) != 0);
	}

	/**
	 * prefix is an index into jigyousyaList, with -1 meaning none. An empty string also comes back
	 * when the record or list is missing.
	 */
	private String getJigyousyaName(int prefix) {
		if (prefix == -1)
			return "";

		String ret = "";

		UserDataBase ud = AppCommon.getCurrentRecord(connect_Id);
		if ((ud != null) && (ud.jigyousyaList != null))
			ret = ud.jigyousyaList.get(prefix).name;

		return ret;
	}

	/**
	 * Wraps the current time in a one-element array as the task argument. The task itself reads
	 * the service from the service_id field and the connection from connid.
	 */
	private void serviceStart(String serviceid, String cardid, int connid) {
	    Date[] st = new Date[1];
	    Calendar sttime = Calendar.getInstance();
	    st[0] = sttime.getTime();
		new AsyncSpecServiceStart(this, cardid, connid).execute(st);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.unplannedButton) {    // 予定外サービス開始ボタンチェック
            if ((mUserConnIndex == -1 && AppCommon.getConnInfoCountRecorded() > 1) || isMultiOffice()) {
                showSelectServiceOffice(false);
            } else {
                if (mUserConnIndex == -1)
                    mUserConnIndex = AppCommon.getRecordedIndex();
                connect_Id = mUserConnIndex;
                service_id = "";
                // 利用者の所属する事業所のチェック
                if (countRiyousyaRecorded() > 1) {
                    showSelectServiceOffice(true);
                } else {
                    showServiceStartDialog("予定外のサービス", null, -1, -1);
                }
            }
        }
	}

	// タグ読み取りActivityコール
	private void ReaderStart() {
		Intent intent = new Intent();
		intent.putExtra("layout", R.layout.user_tag_read);
		intent.putExtra("type", NFCActivity.MyTag.TYPE_RIYOUSYA);
        intent.setClass(this, AppCommon.getRFIDActivity(this));
		startActivityForResult(intent, INTENT_RFIDActivity);
	}

	// 選択された事業所でサービスを開始する
	public void serviceStart(int index) {
        if (connect_Id == -1) {
            connect_Id = AppCommon.getNewConnId();
            AppCommon.getConnInfo(this, connect_Id).currentRecord
                    = AppCommon.getCurrentRecord(this, 0);
            AppCommon.getConnInfo(this, connect_Id).currentRecord.setConnId(connect_Id);
            AppCommon.getConnInfo(this, connect_Id).currentRecord.Commit(this);
        }
		ServiceStartTask task = new ServiceStartTask(this, AppCommon.getCurrentRecord(connect_Id), index);
		task.execute();
	}

	// サービス開始のキャンセル処理
	public void serviceCancel() {
        service_id = null;
        selIndex = -1;
	}

	/**
	 * Static because it reads the static service_id.
	 */
	private static boolean isServiceId() {
		return (service_id != null) && !service_id.equals("");
	}

	// 利用者情報確認のチェック
    private void userInfo(String mCardId) {
	    List<UserDataBase> uds = AppCommon.getRecords(null);
        for (UserDataBase ud : uds) {
            int rid = ud.getRiyousyaIDfromCardID(mCardId);
            if (rid != 0) {
                ud.riyousya_id = rid;
                ud.riyousya = ud.riyousyaDict.get(ud.riyousya_id);
                // 利用者が所属する施設（事業所）のチェック
                mUserConnIndex = ud.getConnId();
                setupUserInfo(ud);
                ud.Commit(this);
                return;
            }
        }
        setupUserInfo(null);
    }

	// サービスの妥当性チェック
	public boolean isValidServiceTime(UserDataBase.ServiceData s) {
		int listtime = RemoteSttings.getListTime();
		Calendar cs = Calendar.getInstance();
		cs.add(Calendar.HOUR, -listtime);
		Date st = cs.getTime();
		Calendar et = Calendar.getInstance();
		et.add(Calendar.HOUR, listtime);
		Date et_d = et.getTime();
        return ((s != null) &&
                ((s.start_time != null) && (s.end_time != null))
                && (s.start_time.compareTo(st) >= 0)
                && (s.start_time.compareTo(et_d) <= 0));
	}

	// サービス一覧の作成
	public void makeList(String mCardId) {
		this.mCardId = mCardId;

		userInfo(mCardId);
		if (AppCommon.SettingUseSchedule)
			if (!isServiceId()) {   // サービスIDが指定されているかのチェック
				int listtime = RemoteSttings.getListTime();
				Calendar cs = Calendar.getInstance();
				cs.add(Calendar.HOUR, -listtime);
				Date st = cs.getTime();
				Calendar et = Calendar.getInstance();
				et.add(Calendar.HOUR, listtime);
				Date et_d = et.getTime();

				// 本日の開始・終了時刻
				Calendar cp = Calendar.getInstance();
				// d1 and d2 bound today from 00:00:00.000 to 23:59:59.999 and decide which day
				// header each row falls under.
				cp.set(Calendar.HOUR_OF_DAY, 0);
				cp.set(Calendar.MINUTE, 0);
				cp.set(Calendar.SECOND, 0);
				cp.set(Calendar.MILLISECOND, 0);
				Date d1 = cp.getTime();
				Calendar cd = Calendar.getInstance();
				cd.set(Calendar.HOUR_OF_DAY, 23);
				cd.set(Calendar.MINUTE, 59);
				cd.set(Calendar.SECOND, 59);
				cd.set(Calendar.MILLISECOND, 999);
				Date d2 = cd.getTime();

				list = new ArrayList<>();
				// The list is for choosing, so any selected service is dropped; tapping a row's
				// start button sets service_id again.
				service_id = null;
				List<UserDataBase> uds = AppCommon.getRecords(null);
				for (UserDataBase ud : uds) {
					for (Map.Entry<String, UserDataBase.ServiceData> ss : ud.serviceDict.entrySet()) {
						String key = ss.getKey();
                        UserDataBase.ServiceData dt = ss.getValue();
                        UserDataBase.UserData kw = ud.riyousyaDict.get(dt.riyousya_id);
                        // Shadows the card_id field. A service whose user is not in riyousyaDict
                        // gets the placeholder array {"0"}.
                        String[] card_id = kw != null ? kw.card_id : new String[]{"0"};
                        // A service is kept only if it starts inside the window, is mine or
                        // mOthers is on, is planned, is not complete, not a work plan, not
                        // cancelled and not waiting to sync, and is cancel-synced only with empty
                        // remarks. It must also be mine with no card filter, or match the card and
                        // be mine, or match the card without being cancel-synced.
                        if ((dt.start_time != null) && (dt.start_time.compareTo(st) >= 0) && (dt.start_time.compareTo(et_d) <= 0))
                            if ((mOthers || (ud.idListForMe == null) || (ud.idListForMe.indexOf(key) != -1))
                                    && !dt.unplanned
									&& (!dt.IsComplete() && !dt.gyoumu_yotei && (dt.status != UserDataBase.ServiceData.state_canceled) && (dt.status != UserDataBase.ServiceData.state_needsync))
                                    && ((dt.status != UserDataBase.ServiceData.state_cancelsync) || (dt.bikou == null) || dt.bikou.isEmpty())
									&& ((((mCardId == null) && ((ud.idListForMe == null) || (ud.idListForMe.indexOf(key) != -1))
											|| UserDataBase.isExistCard(mCardId, card_id) && ((ud.idListForMe == null) || (ud.idListForMe.indexOf(key) != -1))
											|| UserDataBase.isExistCard(mCardId, card_id) && (dt.status != UserDataBase.ServiceData.state_cancelsync))))) {
								// 昨日・本日・翌日の区分
								int type = getItemType(ud, key, dt, d1, d2);

                                ListIDReadItem item = new ListIDReadItem();
								if ((mCardId == null) && (ud.riyousyaDict.get(dt.riyousya_id) != null)) {
									item.r_name = ud.riyousyaDict.get(dt.riyousya_id).name;
									// Example: a ten-character name keeps its first seven
									// characters plus an ellipsis, and the honorific is appended
									// after that.
									if ((item.r_name != null) && (item.r_name.length() > 7)) {
										item.r_name = item.r_name.substring(0, 7) + "…";
									}
									item.r_name += " 様";
								}

                                item.stime = dt.start_time;
                                item.etime = dt.end_time;
                                String s = timeformatter.format(dt.start_time) + "～"
                                        + timeformatter.format(dt.end_time);

                                item.caption = dt.kigou;
                                item.textTime = s;
                                item.serviceId = key;
								item.card_id = card_id;
								item.color = getItemColor(type, ud, key);
								// 担当サービスの開始ボタンを強調表示する
								item.isButtonHighlighted = (AppCommon.isSOMPO() || AppCommon.isCareWing())
										&& ((ud.idListForMe == null) || ud.idListForMe.contains(key));

								Calendar c = Calendar.getInstance();
								c.setTime(dt.start_time);
								item.day = Integer.toString(c.get(Calendar.DAY_OF_MONTH)) + "日";

                                item.connid = dt.connIndex;

                                list.add(item);
                            }
                        // Runs for every service of the record, whether or not it passed the
                        // filter, so a card match still records the user's connection.
                        if (UserDataBase.isExistCard(mCardId, card_id)) {
							// 利用者が所属する施設（事業所）のチェック
							mUserConnIndex = ud.getConnId();
							setupUserInfo(ud);
						}
					}
					// Enables the unplanned button once per record scanned; with no records it
					// stays as the layout left it.
					Button b = findViewById(R.id.unplannedButton);
					b.setEnabled(true);
				}

                // Sorts before headers are added, so the comparator never meets a header with a
                // null stime.
                Collections.sort(list, new dateComparator());

                // Inserts headers. Example: sorted rows [Y,T,T,N]: the d1 pass stops at index 1,
                // inserts the yesterday header at 0 and sets p to 2. The d2 pass stops at N at
                // index 4, inserts the today header at 2 and sets p to 5. Row 6 remains, so the
                // tomorrow header goes at 5.
                Date[] day = {d1, d2};
                String[] dname = {"昨日", "本日", "翌日"};
                int p = 0;
                for (int i = 0; i < day.length; i++) {
                    int row;
                    for (row = p; row < list.size(); row++) {
                        ListIDReadItem ir = list.get(row);
                        if (ir.stime.compareTo(day[i]) < 0)
                            continue;
                        break;
                    }

                    if (row > p) {
                        ListIDReadItem ir = new ListIDReadItem();
                        ir.caption = dname[i];
                        ir.type = 1;
                        list.add(p, ir);
                        // The header inserted at p shifts later rows by one, so row moves along to
                        // keep pointing at the first row of the next day.
                        row++;
                    }
                    p = row;
                }

                // Rows left after today's end are tomorrow's, and they get their own header here.
                if (list.size() > p) {
                    ListIDReadItem ir = new ListIDReadItem();
                    ir.caption = "翌日";
                    ir.type = 1;
                    list.add(p, ir);
                }

                String[] lst = new String[list.size()];
                for (int i = 0; i < list.size(); i++)
                    lst[i] = list.get(i).caption;

				// スケジュールを一覧表示する
                RecyclerView listView = findViewById(R.id.idreadrecyclerview);
                // ListAdapter chooses between row and header views from each item's type.
                listView.setLayoutManager(new LinearLayoutManager(this));
                listView.setHasFixedSize(true);
                ListAdapter adapter = new ListAdapter(this, list);
				listView.setAdapter(adapter);

                UserDataBase ud = AppCommon.getCurrentRecord(connect_Id);
			    // The message is shown once and then cleared in memory; SmaCARE builds skip it.
			    if (!AppCommon.isSmaCARE() && (ud.serviceExecutedMsg != null) && !ud.serviceExecutedMsg.isEmpty()) {
                    TextView dm = findViewById(R.id.warningDuplicateService);
                    dm.setVisibility(View.VISIBLE);
                    dm.setText(ud.serviceExecutedMsg);
                    ud.serviceExecutedMsg = "";
                }
                // 入力されたカードIDに紐づかないサービスデータが存在していれば履歴を残す
                if (AppCommon.isSmaCARE() && (mCardId != null) && (list.size() > 0))
                    recordUnmatchServicesForOpLog(list, mCardId);
			}
	}

	/**
	 * 0 for today, 1 for a start before today, 2 for a start after today. The same value indexes
	 * the colour array in getItemColor.
	 */
	private int getItemType(UserDataBase ud, String key, UserDataBase.ServiceData dt, Date d1, Date d2) {
		int type = 0;
		if (dt.start_time.compareTo(d1) < 0)
			type = 1;
		else if (dt.start_time.compareTo(d2) > 0)
			type = 2;
		return type;
	}

	/**
	 * Example: a tomorrow service (type 2) assigned to me is blue; any service not assigned to me
	 * is red whatever its day.
	 */
	private int getItemColor(int type, UserDataBase ud, String key) {
		// 自分の担当でないサービスは別の色を指定する
		int[] colors = {Color.BLACK, Color.rgb(0, 170, 0), Color.BLUE, Color.rgb(255, 0, 0)};
		return ((ud.idListForMe == null) || (ud.idListForMe.indexOf(key) != -1)) ? colors[Math.abs(type)] : colors[3];
	}

	private String getItemPrefix(int type) {
		String[] prefix = {"(本)", "(昨)", "(明)"};
		return prefix[Math.abs(type)];
	}

	/**
	 * Counts rows whose card array does not contain card_id; header rows have a null card_id and
	 * are skipped. The map keeps one card per service id, the last in its array. For each entry it
	 * searches all recorded connections for that card's user id and logs it. Null or index errors
	 * are logged with a stack trace instead of being thrown.
	 */
	private void recordUnmatchServicesForOpLog(List<ListIDReadItem> list_items, String card_id) {
		try {
			Map<String, String> serviceWhichHasUnmatchRyousyaId = new HashMap<>();
			int unmatchServiceIds = 0;
			for (ListIDReadItem lst : list_items) {
				if (lst.card_id != null && !UserDataBase.isExistCard(card_id, lst.card_id)) {
					unmatchServiceIds++;
					for (String cid : lst.card_id) {
						serviceWhichHasUnmatchRyousyaId.put(lst.serviceId, cid);
					}
				}
			}
			int connInfoCount = AppCommon.getConnInfoCountRecorded();
			if (unmatchServiceIds > 0) {
                MyLog.out(this, getString(R.string.MyLogOutUnmatchServicesDataForMakeList) + serviceWhichHasUnmatchRyousyaId.size() + "件あり");
                MyLog.out(this, getString(R.string.MyLogOutUnmatchServicesDataForMakeListDetail));
				for (Map.Entry<String, String> s : serviceWhichHasUnmatchRyousyaId.entrySet()) {
                    MyLog.out(this, getString(R.string.MyLogOutUnmatchServicesYoteiIDForMakeList) + s.getKey());
                    MyLog.out(this, getString(R.string.MyLogOutUnmatchServicesRiyousyaCidForMakeList) + s.getValue());
					int riyousyaId = 0;
					for (int connIndex = 0; connIndex < connInfoCount; connIndex++) {
						UserDataBase userData = AppCommon.getCurrentRecord(connIndex);
						riyousyaId = (userData != null ? userData.getRiyousyaIDfromCardID(s.getValue()) : 0);
						if (riyousyaId > 0) {
							break;
						}
					}
                    MyLog.out(this, getString(R.string.MyLogOutUnmatchServicesRiyousyaIdForMakeList) + riyousyaId);
				}
                MyLog.out(this, getString(R.string.MyLogOutUnmatchServicesDataForMakeListDetail));
			} else {
                MyLog.out(this, getString(R.string.MyLogOutUnmatchServicesDataForMakeList) + "なし");
			}
		} catch (NullPointerException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
            MyLog.out(this, getString(R.string.MyLogOutFailedDetectUnmatchServices));
            MyLog.out(this, sw.toString());
		} catch (IndexOutOfBoundsException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
            MyLog.out(this, getString(R.string.MyLogOutFailedDetectUnmatchServices));
            MyLog.out(this, sw.toString());
		}
	}

	// 設定された開始時間のずれに応じて開始確認ダイアログの種類を決める
	private void detectShowServiceAlertDialogKind(UserDataBase.ServiceData s) {
		Calendar cComp = Calendar.getInstance();
		Calendar cNow = Calendar.getInstance();
		try {
			String[] szBFF = AppCommon.getPrefData("ServiceStartZure",
					"default_time:2;check_hour_zen_set:f;check_hour_zen:1;check_hour_ato_set:f;check_hour_ato:1;")
					.split(";");
			String szZenSet = szBFF[1].split(":")[1];
			String szZenHour = szBFF[2].split(":")[1];
			String szAtoSet = szBFF[3].split(":")[1];
			String szAtoHour = szBFF[4].split(":")[1];
			int hZen = Integer.parseInt(szZenHour);
			int hAto = Integer.parseInt(szAtoHour);
			int i_show_service_alert_dialog_flag; // 負:予定開始前 正:予定終了後 0:範囲内
			int i_set_summary_hour;
			// Before only: compare now with start minus hZen. Example: start 10:00, hZen 1, now
			// 08:30 gives a negative flag, meaning more than an hour early.
			if ("t".equals(szZenSet) && "f".equals(szAtoSet)) {
				cComp.setTime(s.start_time);
				cComp.add(Calendar.HOUR, -hZen);
				i_show_service_alert_dialog_flag = cNow.compareTo(cComp);
				i_set_summary_hour = hZen;
			} else if ("f".equals(szZenSet) && "t".equals(szAtoSet)) {
				cComp.setTime(s.end_time);
				cComp.add(Calendar.HOUR, hAto);
				i_show_service_alert_dialog_flag = cNow.compareTo(cComp);
				i_set_summary_hour = hAto;
			} else {
				i_set_summary_hour = 0;
				// With both limits set, being too early is checked first, then being too late; the
				// flag is forced to -1 or 1, and the summary hour follows the limit that was
				// crossed.
				if ("t".equals(szZenSet) && "t".equals(szAtoSet)) {
					cComp.setTime(s.start_time);
					cComp.add(Calendar.HOUR, -hZen);
					int fZen = cNow.compareTo(cComp);
					i_show_service_alert_dialog_flag = fZen;
					cComp.setTime(s.end_time);
					cComp.add(Calendar.HOUR, hAto);
					int fAto = cNow.compareTo(cComp);
					if (fZen < 0) {
						i_set_summary_hour = hZen;
						i_show_service_alert_dialog_flag = -1;
					} else if (fAto > 0) {
						i_set_summary_hour = hAto;
						i_show_service_alert_dialog_flag = 1;
					} else if ((fZen > 0 && fAto < 0) || (fZen == 0) || (fAto == 0)) {
						i_show_service_alert_dialog_flag = 0;
					}
				} else {
					i_show_service_alert_dialog_flag = 0;
				}
			}

			// サマリ作成
			String s_time = timeformatter.format(s.start_time) + " ～ " + timeformatter.format(s.end_time);
			// The dialog text is the time range plus the user's name; instructions are appended
			// when the service has them. The log text uses the user id instead of the name.
			String s_summary = s_time + "    "
					+ AppCommon.getCurrentRecord(connect_Id).riyousyaDict.get(s.riyousya_id).name + " 様";
			String s_logmsg_items = s_time + "    " + s.riyousya_id;
			if (s.isExistSiji()) {
				s_summary += "\n\n" + s.getSasekiSiji();
			}

			// An alert dialog appears only when the enabled limit is crossed. Otherwise, or when
			// neither limit is enabled, the normal start dialog appears.
			if ("t".equals(szZenSet) && "f".equals(szAtoSet) && i_show_service_alert_dialog_flag < 0) {
				showServiceAlertDialog(s_summary, s_logmsg_items, s.riyousya_id, -1,
						i_show_service_alert_dialog_flag, i_set_summary_hour);
			} else if ("f".equals(szZenSet) && "t".equals(szAtoSet) && i_show_service_alert_dialog_flag > 0) {
				showServiceAlertDialog(s_summary, s_logmsg_items, s.riyousya_id, -1,
						i_show_service_alert_dialog_flag, i_set_summary_hour);
			} else if ("t".equals(szZenSet) && "t".equals(szAtoSet)) {
				if (i_show_service_alert_dialog_flag == 0) {
					showServiceStartDialog(s_summary, s_logmsg_items, s.riyousya_id, -1);
				} else {
					showServiceAlertDialog(s_summary, s_logmsg_items, s.riyousya_id, -1,
							i_show_service_alert_dialog_flag, i_set_summary_hour);
				}
			} else {
				showServiceStartDialog(s_summary, s_logmsg_items, s.riyousya_id, -1);
			}
		} catch (NumberFormatException nfe) {
			String s_time = timeformatter.format(s.start_time) + " ～ " + timeformatter.format(s.end_time);
			String s_summary = s_time + "    "
					+ AppCommon.getCurrentRecord(connect_Id).riyousyaDict.get(s.riyousya_id).name + " 様";
			showServiceStartDialog(s.isExistSiji() ? s_summary + "\n\n" + s.getSasekiSiji() : s_summary,
					null, s.riyousya_id, -1);
		}
	}

	// 制限事項ダイアログ表示
	private void showLimitInfoDialog() {
		Bundle args = MyDialog.newArgs(0, "制限事項",
				"利用者タグなしで開始しますか？\r\n\r\nタグなしで開始したときは、利用者タグなしでの終了は出来ません。", "はい",
				"いいえ", null);
		sendMessage(DIALOG_LimitInfo, args);
	}

	// 利用者の予定を取得できなかった場合に表示するダイアログ
	// スケジュールモード
	private void showNoReceiveUserInfoDialog() {
		Bundle args = MyDialog.newArgs(0,
				"サーバーに接続出来ません", "通信ができなかったため、利用者の予定を取得できませんでした。", "OK", null, null);
		sendMessage(DIALOG_NoReceiveUserInfo, args);
	}

	// 利用者情報の取得がキャンセルされたことを知らせるダイアログを表示する
	private void showWhenCancelledReceiveUserInfoDialog() {
		Bundle args = MyDialog.newArgs(0,
                getString(R.string.connectCancelledDialogTitle),
                getString(R.string.connectCancelledMsgUserServiceGetFailed), "OK", null,
				null);
		sendMessage(DIALOG_CancelledUserInfo, args);
	}

	// 認証されていないカードを読み込んだ時に表示するダイアログ
	// スケジュールモード
	private void showWhenNotAuthenticationICTagDialog() {
		Bundle args = MyDialog.newArgs(0,
				getString(R.string.cardTagidUnauthenicationDialogTitle),
				getString(R.string.cardTagidUnauthenicationDialogMsg), "OK", null,
				null);
		sendMessage(DIALOG_NoAuthenticationICTag, args);
	}

	// サービスを開始できなかったことを表示するダイアログ
	private void showCancelDialog(String msg, String new_id) {
		Bundle args = MyDialog.newArgs(0, "", msg, "OK", null, null);
		args.putString("newId", new_id);
		sendMessage(DIALOG_Cancel, args);
	}

	/**
	 * The negative answer removes newId like the cancel dialog; the positive one returns RESULT_OK
	 * with the connection.
	 */
	private void showContinueDialog(String msg, String new_id) {
		Bundle args = MyDialog.newArgs(0, "", msg, "OK", null, null);
		args.putString("newId", new_id);
		sendMessage(DIALOG_Continue, args);
	}

	/**
	 * Does nothing while double_touch_control is set. The title names the connection when more
	 * than one exists, and a prefix of 0 or more puts the office name before the summary. With
	 * easy travel-time input on, the dialog also gets the connection, the suggested minutes, the
	 * maximum and whether the picker is editable.
	 */
	private void showServiceStartDialog(String summary, String logmsg, int riyousyaid, int _prefix) {
        MyLog.out(this, getString(R.string.MyLogOutIDReadStartServiceConnName) + AppCommon.getConnName(connect_Id));
		if (double_touch_control != true) {
			double_touch_control = true;
			String s = "サービスの開始"
					+ ((AppCommon.getConnInfoCount(IDReadActivity.this) > 1) ? " "
							+ AppCommon.getConnName(connect_Id) : "");
			int prefix = _prefix;
			int timeservice = 0;
			boolean isedittime = false;
			int maxTime = 0;

			if (prefix != -1) {
				summary = "[" + getJigyousyaName(prefix) + "]\n" + summary;
				logmsg = "[" + getJigyousyaName(prefix) + "]\n" + logmsg;
			}
			Bundle args;
            args = MyDialog.newArgs(0, s, summary, "OK", "キャンセル", null);

            // 移動時間の簡易入力がオンの場合
			// 移動時間を入力するダイアログを表示する
			if (AppCommon.getSettingEasyInputIdouTimeModeFlg(connect_Id)) {
				args.putBoolean("TimeFlag", true);
				// コネクション番号の取得
				args.putInt("connId", connect_Id);
				// 移動時間の計算
				timeservice = getCurrentTravelTime(connect_Id);
				// 時間ピッカーの編集可否判定
				isedittime = isTimeDialogEditable(connect_Id);
				// 編集可能な時間の計算
				maxTime = getMaxInputTime(connect_Id);

				args.putBoolean("isEditable", isedittime);
				args.putInt("TimeService", timeservice);
				args.putInt("maxTime", maxTime);
			}

			args.putInt("prefix", prefix);
			args.putString("logmessage", logmsg);
			sendMessage(DIALOG_ServiceStart, args);
		}
	}

	// 移動時間取得
	private int getCurrentTravelTime(int connId) {
		int timeService = AppCommon.getCurrentTravelTime(getApplicationContext(), connId);
		String settingTime = AppCommon.getSettingEasyInputIdouTime(connId);
		if (timeService > AppCommon.MAXIMUM_IDOU_TIME) {
			return 0;
		}
		if (settingTime.isEmpty()) {
			return Math.max(timeService, 0);
		} else {
			try {
				int setTi = Integer.parseInt(settingTime);
				if (setTi > AppCommon.MAXIMUM_IDOU_TIME || setTi < 0) {
					return 0;
				} else if (setTi == 0) {
					if (timeService <= AppCommon.MAXIMUM_IDOU_TIME) {
						return Math.max(timeService, 0);
					}
				} else if (timeService < setTi && timeService > 0) {
					return timeService;
				} else if (timeService == 0 || timeService == -1) {
					return AppCommon.MINIMUM_IDOU_TIME;
				} else {
					return setTi;
				}
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	// 編集可能な最大時間
	private int getMaxInputTime(int connId) {
		int timeService = Math.max(AppCommon.getCurrentTravelTime(getApplicationContext(), connId), 0);
		String settingTime = AppCommon.getSettingEasyInputIdouTime(connId);
		if (timeService > AppCommon.MAXIMUM_IDOU_TIME) {
			return AppCommon.MAXIMUM_IDOU_TIME;
		} else if (settingTime.isEmpty()) {
			if (timeService != 0) {
				return Math.min(timeService, AppCommon.MAXIMUM_IDOU_TIME);
			} else {
				return AppCommon.MAXIMUM_IDOU_TIME;
			}
		} else {
			try {
				int setTi = Integer.parseInt(settingTime);
				if (setTi == 0 && timeService != 0) {
					if (timeService <= AppCommon.MAXIMUM_IDOU_TIME) {
						return Math.min(timeService, AppCommon.MAXIMUM_IDOU_TIME);
					}
				} else if (setTi > 0 && timeService > 0) {
					if (setTi <= AppCommon.MAXIMUM_IDOU_TIME &&
							timeService <= AppCommon.MAXIMUM_IDOU_TIME) {
						return timeService;
					} else {
						return AppCommon.MAXIMUM_IDOU_TIME;
					}
				} else {
					if (setTi > 0 && timeService == 0) {
						return AppCommon.MAXIMUM_IDOU_TIME;
					} else {
						return AppCommon.MAXIMUM_IDOU_TIME;
					}
				}
			} catch (Exception e) {
				return AppCommon.MAXIMUM_IDOU_TIME;
			}
		}
		return AppCommon.MAXIMUM_IDOU_TIME;
	}

	// 時間ピッカーの編集可能判定
	private boolean isTimeDialogEditable(int connId) {
		int timeService = AppCommon.getCurrentTravelTime(getApplicationContext(), connId);
		String settingTime = AppCommon.getSettingEasyInputIdouTime(connId);
		if (timeService > AppCommon.MAXIMUM_IDOU_TIME) {
			return true;
		}
		if (settingTime.isEmpty()) {
			return timeService != 0;
		} else {
			try {
				int setTi = Integer.parseInt(settingTime);
				if (setTi < 0) {
					return true;
				} else {
					if (setTi <= AppCommon.MAXIMUM_IDOU_TIME && timeService == 0) {
						return false;
					} else {
						return true;
					}
				}
			} catch (Exception e) {
				return true;
			}
		}
	}

	/**
	 * Same contents as the start dialog plus AlertFlag and ZureJikan. A positive answer goes on to
	 * the second confirmation dialog. There is no double-touch guard here.
	 */
	private void showServiceAlertDialog(String summary, String logmsg, int riyousyaid, int _prefix, int f_to_b, int hour) {
        MyLog.out(this, getString(R.string.MyLogOutIDReadStartServiceConnName) + AppCommon.getConnName(connect_Id));
		String s = "サービスの開始" + ((AppCommon.getConnInfoCount(IDReadActivity.this) > 1) ? " " + AppCommon.getConnName(connect_Id) : "");
		int prefix = _prefix;
		int timeservice = 0;
		boolean isedittime = false;
		int maxTime = 0;

		if (prefix != -1) {
			summary = "[" + getJigyousyaName(prefix) + "]\n" + summary;
			logmsg = "[" + getJigyousyaName(prefix) + "]\n" + logmsg;
		}
		Bundle args;
		args = MyDialog.newArgs(0, s, summary, "OK", "キャンセル", null);
		args.putInt("prefix", prefix);
		args.putInt("AlertFlag", f_to_b);
		args.putInt("ZureJikan", hour);
		args.putString("logmessage", logmsg);

		if (AppCommon.getSettingEasyInputIdouTimeModeFlg(connect_Id)) {
			args.putBoolean("TimeFlag", true);
			args.putInt("connId", connect_Id);

			timeservice = getCurrentTravelTime(connect_Id);
			maxTime = getMaxInputTime(connect_Id);
			isedittime = isTimeDialogEditable(connect_Id);
			args.putBoolean("isEditable", isedittime);
			args.putInt("TimeService", timeservice);
			args.putInt("maxTime", maxTime);
		}
		sendMessage(DIALOG_ServiceStart, args);
	}

	/**
	 * Second confirmation. A positive flag reports hours past the scheduled end, a negative one
	 * hours before the start. AlertFlag is not set, so OK here goes on to the actual start.
	 */
	private void showServiceKakuninDialog(String summary, int _prefix, int f_to_b, int limitjikan) {
		int prefix = _prefix;
		Bundle args;

		args = MyDialog.newArgs(0, summary, f_to_b > 0 ?
				"該当のサービスは予定終了時刻から\n" + limitjikan + "時間以上経過しています。\n" +
						"開始しますか？" : f_to_b < 0 ?
				"該当のサービスは予定開始時刻より\n" + limitjikan + "時間以上前です。\n" +
						"開始しますか？" : ""
				, "OK", "キャンセル", null);
		args.putInt("prefix", prefix);
		sendMessage(DIALOG_ServiceStart, args);
	}

	/**
	 * Non-SmaCARE builds recheck the timing limits; SmaCARE shows the summary that
	 * AsyncSpecServiceStart prepared.
	 */
	private void showServiceStartDialogFromShiftDialog(String summary) {
		UserDataBase.ServiceData s = AppCommon.getCurrentRecord(connect_Id).serviceDict
				.get(service_id);
		Bundle args;

		if (!AppCommon.isSmaCARE()) {
			detectShowServiceAlertDialogKind(s);
		} else {
			MyLog.out(this, getString(R.string.MyLogOutIDReadStartServiceConnName) + AppCommon.getConnName(connect_Id));
			String s2 = "サービスの開始" + ((AppCommon.getConnInfoCount(IDReadActivity.this) > 1) ? " "
					+ AppCommon.getConnName(connect_Id) : "");

			args = MyDialog.newArgs(0, s2, summary, "OK", "キャンセル", null);

			sendMessage(DIALOG_ServiceStart, args);
		}
	}

	/**
	 * Lists either the server's offices, when it supports several, or the recorded connections
	 * with status 5, optionally only those where the read card is registered. isRiyousya and
	 * cardId are static, so newInstance sets them for the whole class.
	 */
	public static class SelectServiceOffice
			extends DialogFragment
			implements DialogInterface.OnClickListener {	// サービス記録先事業所の選択ダイアログ

		static boolean isRiyousya;
		static String cardId;
        ArrayList<Integer> connectIds;
        boolean isRiyousyFukusuu = false;   // 事業所一覧から選択する場合はtrue
        UserDataBase ud = null;

		public static SelectServiceOffice newInstance(Bundle args) {
			SelectServiceOffice f = new SelectServiceOffice();
			isRiyousya = args.getBoolean(KEY_CHECK_RIYOUSYA);
			cardId = args.getString(KEY_CARD_ID);
			f.setArguments(args);
			return f;
		}

		/**
		 * Without schedules, closing the chooser always ends the activity as cancelled, because
		 * there is no list to return to.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (!AppCommon.SettingUseSchedule) {
				Activity a = getActivity();
				if (a != null) {
					a.setResult(RESULT_CANCELED);
					a.finish();
				}
			}
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder =
					new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dialog));

            ud = AppCommon.getCurrentRecord(connect_Id);
            // In office mode the chosen position is an office index; in connection mode it is
            // mapped through connectIds.
            isRiyousyFukusuu = ((ud.serverSupportFlags & UserDataBase.server_hukusuu_jigyousyo) != 0) && (ud.jigyousyaList != null);
            // 選択対象の事業所を表示する
			String[] items;
            if (isRiyousyFukusuu) {
                items = new String[ud.jigyousyaList.size()];
                for (int i = 0; i < ud.jigyousyaList.size(); i++)
                    items[i] = ud.jigyousyaList.get(i).name;
            } else {
                ArrayList<String> conns = new ArrayList<>();
                connectIds = new ArrayList<>();
                for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
                    if (isRiyousya) {
                        // 読み込んだ利用者が登録されている事業所のみ表示する
                        UserDataBase ud = AppCommon.getCurrentRecord(i);
                        AppCommon.ConnectInfo ci = AppCommon.getConnInfo(getContext(), i);
                        // Keeps a connection only if the read card maps to a user there and its
                        // status is 5, the value AsyncGetDaySchedule sets after fetching.
                        if (ud.getRiyousyaIDfromCardID(cardId) != 0
                                && (ci.status == 5)) {
                            conns.add(AppCommon.getConnName(i));
                            connectIds.add(ud.getConnId());
                        }
                    } else {
                        AppCommon.ConnectInfo ci = AppCommon.getConnInfo(getContext(), i);
                        if ((ci.currentRecord != null) && (ci.status == 5)) {
                            UserDataBase ud = AppCommon.getCurrentRecord(i);
                            connectIds.add(ud.getConnId());
                            conns.add(AppCommon.getConnName(i));
                        }
                    }
                }

                int size = conns.size();
                items = new String[size];
                for (int i = 0; i < size; i++)
                    items[i] = conns.get(i);
            }

            return builder
					.setCancelable(false)
                    .setTitle("サービス記録先事業所を選択")
                    .setSingleChoiceItems(items, -1, this).create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			service_id = "";
            if (!isRiyousyFukusuu) {
                // With no mapped ids the raw position is used as the connection id.
                if ((connectIds != null) && (connectIds.size() > 0))
                    connect_Id = connectIds.get(which);
                else
                    connect_Id = which;
                which = -1;
            }

			IDReadActivity host = ((IDReadActivity) getActivity());
			boolean isedite = AppCommon.getSettingEasyInputIdouTimeModeFlg(connect_Id);
			// Schedule mode always asks through the start dialog. Otherwise a facility-mode
			// pending start runs AsyncSpecServiceStart, travel-time input shows the dialog, and in
			// every remaining case the start happens immediately.
			if (AppCommon.SettingUseSchedule) {
				host.showServiceStartDialog("予定外のサービス", null, -1, which);
			} else {
                        if (host.FLAG_PushedKeaServiceExecButtonOnShiftDialog) {
                            host.FLAG_PushedKeaServiceExecButtonOnShiftDialog = false;
                            host.serviceStart(service_id, cardId, connect_Id);
                        } else {
                            if (isedite) {
                                host.showServiceStartDialog("予定外のサービス", null, -1, which);
                            } else {
                                host.serviceStart(which);
                            }
                        }
                    }
				}

	}

	/**
	 * Counts recorded connections that have a current record and status 5.
	 */
	private int countRecorded() {
		int count = 0;
		for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
			AppCommon.ConnectInfo ci = AppCommon.getConnInfo(getApplicationContext(), i);
			if ((ci.currentRecord != null) && (ci.status == 5)) {
				count++;
			}
		}
		return count;
	}

	// 読み込んだ利用者が登録されている事業所の数
	private int countRiyousyaRecorded() {
		int count = 0;
		for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
			UserDataBase ud = AppCommon.getCurrentRecord(i);
			if (ud.getRiyousyaIDfromCardID(card_id) != 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The answer is handled inside SelectServiceOffice.onClick, so the DIALOG_ServiceOffice case
	 * in onDialogClicked does nothing.
	 */
	private void showSelectServiceOffice(Boolean isRiyousya) {
		Bundle args = new Bundle();
		args.putBoolean(KEY_CHECK_RIYOUSYA, isRiyousya);
		args.putString(KEY_CARD_ID, card_id);
		sendMessage(DIALOG_ServiceOffice, args);
	}

	@Override
	protected DialogFragment createDialog(int dialogId, Bundle args) {
		if (dialogId == DIALOG_ServiceOffice)
			return SelectServiceOffice.newInstance(args);
		return super.createDialog(dialogId, args);
	}

	@Override
	public void onDialogClicked(int dialogId, int which, Bundle args) {

        Intent intent;
		boolean isEditTime = AppCommon.getSettingEasyInputIdouTimeModeFlg(connect_Id);

		double_touch_control = false;
		switch (dialogId) {
			// "No" ends the activity; answers other than yes or no are ignored. "Yes" starts
			// without a user tag.
			case DIALOG_LimitInfo: // 制限事項
				if (DialogInterface.BUTTON_NEGATIVE == which) {
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
				if (DialogInterface.BUTTON_POSITIVE != which)
					break;
				// 利用者タグなしでの開始
				AppCommon.getCurrentRecord(connect_Id).riyousya_id = 0;

				// 全利用者表示のチェックボックスを隠す
				CheckBox cb =  findViewById(R.id.otherCheckBox);
				if (cb != null)
					cb.setVisibility(View.GONE);

				// In schedule mode the helper's schedule is fetched and listed. Without schedules,
				// several connections lead to the chooser, otherwise the service starts directly
				// or after the travel-time dialog.
				if (AppCommon.SettingUseSchedule == true && !isServiceId())
					getDayScheduleByKaigosyaTag(); // 介護者タグで予定を取得する
				else if (AppCommon.SettingUseSchedule == false && !isServiceId()) {
					if (countRecorded() > 1)
						showSelectServiceOffice(false);
					else
						if (isEditTime) {
							showServiceStartDialog("予定外のサービス", null, -1, -1);
						} else {
							serviceStart(-1);
						}
				}
				else { // サービスIDが指定されている場合
					// With a service id given, the start is checked against the display window and
					// the timing limits; a service outside the window ends the activity cancelled.
					mIsStartKaiyousaFromWebView = true;
					UserDataBase.ServiceData s = AppCommon.getCurrentRecord(connect_Id).serviceDict
							.get(service_id);
					if (isValidServiceTime(s)) {
						int riyousyaid = AppCommon.getCurrentRecord(connect_Id).serviceDict.get(service_id).riyousya_id;
						if (!AppCommon.isSmaCARE()) {
							detectShowServiceAlertDialogKind(s);
						} else {
							String str;
							str = timeformatter.format(s.start_time) + " ～ ";
							str += timeformatter.format(s.end_time);
							str += "    ";
							UserDataBase.UserData ur = AppCommon.getCurrentRecord(connect_Id).riyousyaDict.get(s.riyousya_id);
							str += ur.name + " 様";
							if (s.isExistSiji()) {
								String s2 = "\n\n";
								s2 += s.getSasekiSiji();
								str += s2;
							}
							showServiceStartDialog(str, null, riyousyaid, -1);
						}
					} else {
						setResult(RESULT_CANCELED);
						finish();
					}
				}
				break;
			case DIALOG_NoAuthenticationICTag:	// 未認証のカードを読み込んだ時のダイアログ
				setResult(RESULT_CANCELED);
				finish();
				break;

			// Removes the service created for the failed attempt and commits before finishing.
			case DIALOG_Cancel: // サービスを開始できなかった時のダイアログ
				String id = args.getString("newId");
				if (id != null) {
					AppCommon.getCurrentRecord(connect_Id).serviceDict.remove(id);
					AppCommon.getCurrentRecord(connect_Id).Commit(this);
				}
				setResult(RESULT_CANCELED);
				finish();
				break;
			case DIALOG_CancelConnect:
				String id3 = args.getString("newId");
				if (id3 != null) {
					AppCommon.getCurrentRecord(connect_Id).serviceDict.remove(id3);
					AppCommon.getCurrentRecord(connect_Id).Commit(this);
				}
				setResult(RESULT_CANCELED);
				finish();
				break;
			case DIALOG_Continue:
				if (DialogInterface.BUTTON_NEGATIVE == which) {
					String id2 = args.getString("newId");
					if (id2 != null) {
						AppCommon.getCurrentRecord(connect_Id).serviceDict.remove(id2);
						AppCommon.getCurrentRecord(connect_Id).Commit(this);
					}
					setResult(RESULT_CANCELED);
					finish();
				} else if (DialogInterface.BUTTON_POSITIVE == which) {
					intent = new Intent();
					intent.putExtra("connectid", connect_Id);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			// "Cancel" clears the selection. The activity ends only when the start came from the
			// shift dialog, from a web-view service id, or from travel-time input without
			// schedules; otherwise the list stays open.
			case DIALOG_ServiceStart:
				if (DialogInterface.BUTTON_NEGATIVE == which) {
					serviceCancel();

                    if (FLAG_PushedKeaServiceExecButtonOnShiftDialog || mIsStartKaiyousaFromWebView
                            || (isEditTime && !AppCommon.SettingUseSchedule)) {
						FLAG_PushedKeaServiceExecButtonOnShiftDialog = false;
						mIsStartKaiyousaFromWebView = false;
						setResult(RESULT_CANCELED);
						finish();
					}
                } else if (DialogInterface.BUTTON_POSITIVE == which) {
					// An alert dialog (AlertFlag present) needs the second confirmation. A
					// facility-mode pending start uses AsyncSpecServiceStart; anything else
					// creates or starts with the office prefix from args (-1 when none).
					if (args.containsKey("AlertFlag")) {
						int f_to_b = args.getInt("AlertFlag");
						int hour = args.getInt("ZureJikan");
						showServiceKakuninDialog("確認", -1, f_to_b, hour);
					} else {
                                    if (FLAG_PushedKeaServiceExecButtonOnShiftDialog) {
                            // 施設モードでサービスID指定の開始をする場合
                            FLAG_PushedKeaServiceExecButtonOnShiftDialog = false;
                            serviceStart(service_id, card_id, connect_Id);
                        } else {
                            serviceStart(args.getInt("prefix"));
                        }
                    }
					break;
				}
				break;

            case DIALOG_ServiceOffice:
                break;

			case DIALOG_TimeDiffToServerErr:
				break;
		} // end of switch case
	}

    /**
     * A missing current record throws a NullPointerException here; it is reported with a toast and
     * a log line instead of crashing.
     */
    private void getDayScheduleByKaigosyaTag() {
        try {
            int kaigosya_id = AppCommon.getCurrentRecord(connect_Id).kaigosya_id;
            Calendar cl = Calendar.getInstance();
            cl.add(Calendar.DATE, -1);
            Calendar nw = Calendar.getInstance();
            Calendar cl3 = Calendar.getInstance();
            cl3.add(Calendar.DATE, +1);
            new AsyncGetDaySchedule(this, helper_card, kaigosya_id)
                    .execute(cl.getTime(), cl3.getTime(), nw.getTime());
        } catch (NullPointerException ne) {
            Toast.makeText(this, getString(R.string.failedGetScheduleWithServicedPlansMsg), Toast.LENGTH_LONG).show();
            MyLog.out(this, getString(R.string.MyLogOutGetScheduleScanKaigosyaFailed));
        }
    }

	/**
	 * For each connection index it builds a fresh UserDataBase and fetches the schedule for each
	 * date, by card when a card is set and otherwise by helper id, marking the connection's status
	 * as 5. Any exception ends the task with a failure message.
	 */
	private class AsyncGetDaySchedule extends AsyncGetSchedule {
		Context context;
		public AsyncGetDaySchedule(Context cx, String card, int kid) {
			super(cx, card, kid);
			context = cx;
			this.card = card;
			this.kid = kid;
		}
		@Override
		protected String doInBackground(Date... date) {
			try {
                Date now = new Date();
                MyLog.out(context, getString(R.string.MyLogOutGetScheduleScanKaigosyaExec));
                for (int i = 0; i < ud.length; i++) {
				ud[i] = new UserDataBase(i);
					for (int j = 0; j < date.length; j++) {
						boolean todayflag = AppCommon.isSameDay(now, date[j]);
						if (card != null) {
							ud[i].getSchedule(card, date[j], todayflag) ;
						} else {
							ud[i].getSchedule(kid, date[j], todayflag) ;
						}
						AppCommon.setConnStatus(i, 5);
						if (isCancelled()) {
									break ;
								}
                            }
				} // endfor
			} catch (Exception e) {
                return getString(R.string.failedGetScheduleWithServicedPlansMsg);
			}
			return "";
		}

		@Override
    	public void onSuccess(String err) { // 通信エラーなどがない場合
			if ((err != null) && (err.length() > 0)) {
				Toast.makeText(context, err, Toast.LENGTH_LONG).show() ;
			}
			for(int i=0; i<ud.length; i++) {
				if((ud[i] != null) && ud[i].syncFlag) {
				AppCommon.getConnInfo(context, i).currentRecord = ud[i];
				AppCommon.getConnInfo(context, i).currentRecord.Commit(context);
				}
			} // endfor
            AppCommon.setLastSyncTime();

            // 一覧を作り直す
                        makeList(null);

            MyLog.out(context, getString(R.string.MyLogOutGetScheduleScanKaigosyaSuccessed));
        }

		@Override
		public void onBadCondition(String err) {
            MyLog.out(context, getString(R.string.MyLogOutGetScheduleScanKaigosyaFailed));
            Toast.makeText(context, getString(R.string.failedGetScheduleWithServicedPlansMsg), Toast.LENGTH_LONG).show();
        }
		@Override
		public void onSiteNotContainRyousya(List<Integer> siteids) {
		}
	}	//class AsyncGetDaySchedule

	/**
	 * Shows two view types chosen by ListIDReadItem.type: 0 for a service row and 1 for a day
	 * header.
	 */
	class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
		LayoutInflater mLayoutInflater;
		List<ListIDReadItem> mList;

		public ListAdapter(Context context, List<ListIDReadItem> items) {
			mLayoutInflater = LayoutInflater.from(context);
			mList = items;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view;
			RecyclerView.ViewHolder holder;
			if (viewType == 0) {
				view = mLayoutInflater.inflate(R.layout.idread_row, parent, false);
				holder = new ViewContentHolder(view);
			} else {
				view = mLayoutInflater.inflate(R.layout.idread_title, parent, false);
				holder = new ViewTitleHolder(view);
			}

			return holder;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			ListIDReadItem d = mList.get(position);
            // Highlighted rows get the accent-colour tint and white text. Other rows clear the
            // tint and restore the saved colours, because recycled holders would otherwise keep a
            // previous row's highlight.
            if (holder.getItemViewType() == 0) {
				ViewContentHolder viewHolder = (ViewContentHolder) holder;
				viewHolder.serviceName.setText(d.caption);
				viewHolder.serviceName.setTextColor(d.color);
				viewHolder.serviceTime.setText(d.textTime);
				viewHolder.serviceDay.setText(d.day);
				viewHolder.serviceUserName.setText(d.r_name);
				viewHolder.startButton.setOnClickListener(this);
				// 担当サービスの開始ボタンを強調表示する
				if (d.isButtonHighlighted) {
					TypedValue value = new TypedValue();
					getTheme().resolveAttribute(R.attr.colorAccent, value, true);
					int backgroundColor = ContextCompat.getColor(getApplicationContext(), value.resourceId);
                    viewHolder.startButton.getBackground().setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
					viewHolder.startButton.setTextColor(Color.WHITE);
				} else {
					viewHolder.startButton.getBackground().clearColorFilter();
					viewHolder.startButton.setTextColor(viewHolder.startButtonTextColors);
				}
				// The item is stored on the button so onClick can recover which service was
				// tapped.
				viewHolder.startButton.setTag(d);
			} else {
				ViewTitleHolder viewHolder = (ViewTitleHolder) holder;
				viewHolder.dateTitle.setText(d.caption);
			}
		} // onBindViewHolder

		@Override
		public int getItemCount() {
			return mList.size();
		}

		@Override
		public int getItemViewType(int position) {
			return mList.get(position).type;
		}

		// 開始ボタン押下時の処理
			@Override
			public void onClick(View v) {
				ListIDReadItem d = (ListIDReadItem) v.getTag();
				service_id = d.serviceId;
				connect_Id = d.connid;
				UserDataBase.ServiceData s = AppCommon.getCurrentRecord(connect_Id).serviceDict
						.get(service_id);
				if (!AppCommon.isSmaCARE()) {
					detectShowServiceAlertDialogKind(s);
				} else {
					String str;
					str = timeformatter.format(s.start_time) + " ～ ";
					str += timeformatter.format(s.end_time);
					str += "    ";
					UserDataBase.UserData ur = AppCommon.getCurrentRecord(connect_Id).riyousyaDict.get(s.riyousya_id);
					str += ur.name + " 様";
					if (s.isExistSiji()) {
						String s2 = "\n\n";
						s2 += s.getSasekiSiji();
						str += s2;
					}
					showServiceStartDialog(str, null, s.riyousya_id, -1);
				}
			}
			class ViewTitleHolder extends RecyclerView.ViewHolder {
				public TextView dateTitle;
				public ViewTitleHolder(View v) {
					super(v);
					dateTitle = v.findViewById(R.id.dateTitle);
				}
			}
			class ViewContentHolder extends RecyclerView.ViewHolder {
				public TextView serviceDay;
				public TextView serviceName;
				public TextView serviceTime;
        public TextView serviceUserName;
        public Button startButton;
        public ColorStateList startButtonTextColors;

        public ViewContentHolder(View v) {
          super(v);
          serviceDay = v.findViewById(R.id.serviceDay);
          serviceName = v.findViewById(R.id.serviceName);
          serviceTime = v.findViewById(R.id.serviceTime);
          serviceUserName = v.findViewById(R.id.planUserNameForIdRead);
          startButton = v.findViewById(R.id.startButton);
          // Keeps the layout's default text colours so unhighlighted rows can be restored after a
          // highlight.
          startButtonTextColors = startButton.getTextColors();
        }
      }
    } // class Adapter

	/**
	 * Header items have only caption and type 1 set; stime, etime and card_id stay null.
	 */
	public class ListIDReadItem {
		public String day;
		public Date stime;
		public Date etime;
        public String caption = "";
        public String textTime = "";
		public String r_name = "";
        public String serviceId = "";
		public String[] card_id = null;
		public int color = Color.BLACK;
        public int type = 0;
        public int connid;
		public boolean isButtonHighlighted = false;
	}

	/**
	 * Orders by start time and then end time; both must be non-null, which holds because it runs
	 * before headers are added.
	 */
	public class dateComparator
            implements Comparator<ListIDReadItem> {

		@Override
		public int compare(ListIDReadItem s, ListIDReadItem t)
		{
			int cp = s.stime.compareTo(t.stime);
			if (cp != 0)
				return cp;
			return s.etime.compareTo(t.etime);
		}
	}

	/**
	 * Starts a new or existing service on the current connection, shows progress while it runs and
	 * ends the activity or shows a dialog according to the status code it returns.
	 */
	class ServiceStartTask extends AsyncTask<Void, Void, Integer> {

		Context context;
		static final String showDialogMsg = "通信中...";
		private ProgressDialog mProgressDialog;

		/**
		 * Status codes returned by doInBackground and mapped to a result or a dialog in
		 * onPostExecute.
		 */
		static final int ST_OK = 0, ST_ERROR_CONNECT = 1, ST_UNKNOWN_CARD = 2,
				ST_DONT_START = 3, ST_CONFIRM = 4, ST_ERR_DIFF_TO_SERVER = 5;

		String msg, newServiceId;
        UserDataBase ud;
        int jigyousya;

		public ServiceStartTask(Context _cx, UserDataBase _ud, int _jigysousya) {
			context = _cx;
			newServiceId = null;
			msg = "";
			ud = _ud;
			jigyousya = _jigysousya;
		}

		public void showCancellableProgressDialog() {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setTitle("");
			mProgressDialog.setMessage(showDialogMsg);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			// The interrupt button cancels the task, which ends in onCancelled instead of
			// onPostExecute.
			mProgressDialog.setButton("中断", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface di, int arg1) {
					cancel(true);
				}
			});
			mProgressDialog.show();
		}

		/**
		 * The finally block clears the reference even when dismissing throws.
		 */
		public void dismissCancellableProgressDialog() {
			try {
				if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			} catch (IllegalArgumentException le) {
				le.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mProgressDialog = null;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// SmaCARE uses a fragment-based progress dialog; other builds use the cancellable
			// ProgressDialog.
			if (AppCommon.isSmaCARE())
				MyProgressDialogFragment.show((FragmentActivity) context, "", showDialogMsg, false);
			else
				showCancellableProgressDialog();
		}

		@Override
		protected Integer doInBackground(Void... unused) {
			// 事業所とサーバーの時間を比較しその差に基づいて処理を止めるかフラグをサーバーから取得する
			if (AppCommon.isCareWing()) {
				if ((ud != null) && receiveTimeDiffToServer(ud, ud.kaigosya_id, connect_Id))
					return ST_ERR_DIFF_TO_SERVER;
			}
			// True when the read card is the helper's own, meaning the service starts without a
			// user tag.
			boolean isKaigosyaCard = UserDataBase.isExistCard(card_id, ud.kaigosya.card_id);

			//利用者リストをサーバーから取得しない設定の場合は処理をスキップする
			if((!ud.zuiji) && (!isKaigosyaCard)){
				try{
					ud.getRiyousya(card_id) ;
					if(isCancelled())
						throw new Exception() ;
				}
				catch (Exception e) {
                    msg = "サーバが応答しないため処理を進めることが出来ません。";
					return ST_ERROR_CONNECT;
				}
			}

            boolean new_sid = false;
            // With no service id a new service is made: the user id is looked up locally, then on
            // the server. A card unknown to both is rejected unless it is a hospital card or the
            // helper's card.
            if ((service_id == null) || service_id.equals("")) {
				new_sid = true;

				int rid = ud.getRiyousyaIDfromCardID(card_id);
                if ((rid == 0)) {
					try {
						rid = ud.getRiyousyaIdFromServer(card_id);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
                if ((rid == 0) && !AppCommon.getCurrentRecord(connect_Id).IsHospitalCard(card_id)
                            && !isKaigosyaCard) {
                    msg = "利用者として登録されていないタグです。\n(CARD=" + card_id + ")";
                    return ST_UNKNOWN_CARD;
                }

                String jigyousyaPrefix = "";
                if (jigyousya != -1)
                    jigyousyaPrefix = ud.jigyousyaList.get(jigyousya).prefix;

				// 新しいサービスデータを作成する
				service_id = ud.MakeServiceData(rid, card_id, new_sid, jigyousyaPrefix, ud.lastCheckItemsKey, ud.lastCheckId);
				newServiceId = service_id;
            }
            ud.setService(service_id);

			// Records now as the actual start; a new service also gets now for its scheduled start
			// and end, since it had none.
			ud.service.r_start_time = new Date();
			ud.service.select_start_time = ud.service.r_start_time;
			ud.service.continu_start_sid = service_id;
            if (new_sid) {
				ud.service.start_time = ud.service.r_start_time;
				ud.service.end_time = ud.service.r_start_time;
			}
			ud.last_location = AppCommon.getLastLocation();
			// noTag 1 marks a start made with the helper's card instead of a user tag.
			ud.service.noTag = isKaigosyaCard ? 1 : 0 ;
			ud.service.startNoTag = ud.service.noTag;
			ud.Commit(context);

			try {
				String rstr = ud.Send2Start(IDReadActivity.this, card_id);
				if (isCancelled())
					throw new Exception();
				// The reply is tab-separated. Code "999" with field 1 equal to 1 refuses the start
				// and 2 asks for confirmation, with field 2 as the message. Other replies, and
				// exceptions, which are printed here, still return ST_OK.
				if ((rstr != null) && (rstr.length() > 0)) {
					String[] d = rstr.split("\t", -1);
					String rescode = d[0];
					if (rescode.equals("999")) {
						int s = Integer.parseInt(d[1]);
						if (s == 1) {
							msg = d[2];
							return ST_DONT_START;
						}
						if (s == 2) {
							msg = d[2];
							return ST_CONFIRM;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return ST_OK;
		}

		@Override
		protected void onPostExecute(Integer Result) {
			super.onPostExecute(Result);
			if (AppCommon.isSmaCARE())
				MyProgressDialogFragment.dismiss((FragmentActivity) context);
			else
				dismissCancellableProgressDialog();

			switch (Result) {
				case ST_OK:
					Intent intent = new Intent();
					intent.putExtra("connectid", connect_Id);
					setResult(RESULT_OK, intent);
					finish();
					break;

				case ST_DONT_START:
                case ST_UNKNOWN_CARD:
				case ST_ERROR_CONNECT:
					showCancelDialog(msg, newServiceId);
					break;
				case ST_CONFIRM:
					showContinueDialog(msg, newServiceId);
					break;
				case ST_ERR_DIFF_TO_SERVER:
					setResult(RESULT_ERR_DIFF_TO_SERVER_TIME);
					finish();
					break;
				default:
					setResult(RESULT_CANCELED);
					finish();
					break;
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			dismissCancellableProgressDialog();
			Intent intent = new Intent();
			intent.putExtra("connectid", connect_Id);
			setResult(RESULT_OK, intent);
            Toast.makeText(context, getString(R.string.connectCancelledMsgStartService),
                    Toast.LENGTH_LONG).show();
			finish();
		}

		// 事業所とサーバーの時間を比較しその差に基づいて処理を止めるかフラグをサーバーから取得する
		private boolean receiveTimeDiffToServer(UserDataBase ud, int kaigosyaId, int connId) {
			boolean is_diff_to_server = false;
			Map<String, String> results = ud.ReceiveToDiffServerTimeFlg(kaigosyaId, connId);
			if (results != null) {
				boolean is_valid_time = (results.get("is_valid_time") != null) ? Boolean.valueOf(results.get("is_valid_time")) : true;
				int status = (results.get("status") != null) ? Integer.valueOf(results.get("status")) : 0;
				if ((status == 0) && !is_valid_time)
					is_diff_to_server = true;
			}
			return is_diff_to_server;
		}
	}

	// 指定されたサービスの開始
	class AsyncSpecServiceStart extends AsyncTask<Date, Void, Integer> {

		Context context;
		static final String showDialogMsg = "通信中…";
		private ProgressDialog mProgressDialog;

		/**
		 * Status codes for doInBackground; ST_PUSHED_KEASERVICE_EXECUTE means a summary is waiting
		 * for facility-mode confirmation.
		 */
		static final int ST_OK = 0, ST_ERROR_CONNECT = 1, ST_UNKNOWN_CARD = 2,
				ST_DONT_START = 3, ST_CONFIRM = 4,
				ST_PUSHED_KEASERVICE_EXECUTE = 5;

		String msg, newServiceId;
		UserDataBase ud;
		String user_card_id;

		public void showCancellableProgressDialog() {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setTitle("");
			mProgressDialog.setMessage(showDialogMsg);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton("中断", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface di, int arg1) {
					cancel(true);
				}
			});
			mProgressDialog.show();
		}

		public void dismissCancellableProgressDialog() {
			try {
				if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			} catch (IllegalArgumentException le) {
				le.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mProgressDialog = null;
			}
		}

		/**
		 * The record is taken from connid when the task is built, not when it runs.
		 */
		public AsyncSpecServiceStart(Context _cx, String user_card, int connid) {
			context = _cx;
			newServiceId = null;
			msg = "";
			user_card_id = user_card;
			ud = AppCommon.getCurrentRecord(connid);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (AppCommon.isSmaCARE())
				MyProgressDialogFragment.show((FragmentActivity) context, "", showDialogMsg, false);
			else
				showCancellableProgressDialog();
		}

		@Override
		protected Integer doInBackground(Date... date) {
			try {
				// A MyException, an IOException or a cancellation while sending pending data stops
				// with ST_DONT_START; other exceptions are ignored and the start goes on.
				AppCommon.SendIfNeedDataCancellble(context);
				if (isCancelled())
					throw new IOException();
			} catch (MyException e) {
				return ST_DONT_START;
			} catch (IOException ie) {
				return ST_DONT_START;
			} catch (Exception e) {
			}

			boolean isKaigosyaCard = UserDataBase.isExistCard(card_id, ud.kaigosya.card_id);
			//利用者リストをサーバーから取得しない設定の場合は処理をスキップする
			if (!ud.zuiji) {
				try {
					ud.getRiyousya(card_id) ;
					if(isCancelled())
						throw new Exception() ;
				} catch (Exception e) {
                    msg = "サーバが応答しないため処理を進めることが出来ません。";
					return ST_ERROR_CONNECT;
				}
			}

			// The service must be loaded on this record, and the read card must belong to that
			// service's user.
			if (!ud.setService(service_id)) {
				msg = "サービスが読み込まれていません。";
				return ST_UNKNOWN_CARD;
			}
            if (!UserDataBase.isExistCard(user_card_id, ud.riyousya.card_id)) {
				msg = "サービス対象の利用者のタグではありません。";
				return ST_UNKNOWN_CARD;
			}

			// 施設モードの場合は開始確認ダイアログ用のメッセージを作成して返す
            if (AppCommon.SettinShisetsu_mode && FLAG_PushedKeaServiceExecButtonOnShiftDialog) {
                UserDataBase.ServiceData s = AppCommon.getCurrentRecord(connect_Id).serviceDict
                        .get(service_id);
                String str = "";
                str += timeformatter.format(s.start_time) + " ～ ";
                str += timeformatter.format(s.end_time);
                str += "    ";
                UserDataBase.UserData ur = AppCommon.getCurrentRecord(connect_Id).riyousyaDict.get(s.riyousya_id);
                str += ur.name + " 様";
                if (s.isExistSiji()) {
                    String s2 = "\n\n";
                    s2 += s.getSasekiSiji();
                    str += s2;
                }
                msg = str;
                return ST_PUSHED_KEASERVICE_EXECUTE;
            }

			// Records now as the actual start; the scheduled times of the existing service are
			// kept.
			ud.service.r_start_time = new Date();
			ud.service.select_start_time = ud.service.r_start_time;
			ud.service.continu_start_sid = service_id;
			ud.last_location = AppCommon.getLastLocation();
			ud.service.noTag = isKaigosyaCard ? 1 : 0 ;
			ud.service.startNoTag = ud.service.noTag;
			ud.Commit(context);

			try {
				String rstr = ud.Send2Start(IDReadActivity.this, card_id);
				if (isCancelled())
					throw new Exception();
				if ((rstr != null) && (rstr.length() > 0)) {
					String[] d = rstr.split("\t", -1);
					String rescode = d[0];
					if (rescode.equals("999")) {
						int s = Integer.parseInt(d[1]);
						if (s == 1) {
							msg = d[2];
							return ST_DONT_START;
						}
						if (s == 2) {
							msg = d[2];
							return ST_CONFIRM;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return ST_OK;
		}

		@Override
		protected void onPostExecute(Integer Result) {
			super.onPostExecute(Result);
			if (AppCommon.isSmaCARE())
				MyProgressDialogFragment.dismiss((FragmentActivity) context);
			else
				dismissCancellableProgressDialog();

			switch (Result) {
				case ST_OK:
				if (mIsStartRiyousaFromWebView) {
					mIsStartRiyousaFromWebView = false;
					UserDataBase.ServiceData s = AppCommon.getCurrentRecord(connect_Id).serviceDict
							.get(service_id);
					// 開始しようとするサービスが表示範囲外の場合は終了する
					if (isValidServiceTime(s)) {
						int riyousyaid = AppCommon.getCurrentRecord(connect_Id).serviceDict.get(service_id).riyousya_id;
						if (!AppCommon.isSmaCARE()) {
							detectShowServiceAlertDialogKind(s);
						} else {
							String str;
							str = timeformatter.format(s.start_time) + " ～ ";
							str += timeformatter.format(s.end_time);
							str += "    ";
							UserDataBase.UserData ur = AppCommon.getCurrentRecord(connect_Id).riyousyaDict.get(s.riyousya_id);
							str += ur.name + " 様";
							if (s.isExistSiji()) {
								String s2 = "\n\n";
								s2 += s.getSasekiSiji();
								str += s2;
							}
							showServiceStartDialog(str, null, riyousyaid, -1);
						}
					} else {
						setResult(RESULT_CANCELED);
						finish();
					}
				} else {
					Intent intent = new Intent();
					intent.putExtra("connectid", connect_Id);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
                case ST_UNKNOWN_CARD:
				case ST_ERROR_CONNECT:
				case ST_DONT_START:
					showCancelDialog(msg, newServiceId);
					break;
				case ST_CONFIRM:
					showContinueDialog(msg, newServiceId);
					break;

				// 施設モードの場合は開始確認ダイアログを表示する
				case ST_PUSHED_KEASERVICE_EXECUTE:
					if (mIsStartRiyousaFromWebView) {
						UserDataBase.ServiceData s = AppCommon.getCurrentRecord(connect_Id).serviceDict
								.get(service_id);
						if (isValidServiceTime(s))
							showServiceStartDialogFromShiftDialog(msg);
						else {
							setResult(RESULT_CANCELED);
							finish();
						}
					} else {
						showServiceStartDialogFromShiftDialog(msg);
					}
					mIsStartRiyousaFromWebView = false;
					break;

				default:
					setResult(RESULT_CANCELED);
					finish();
					break;
			} // switch
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			dismissCancellableProgressDialog();
			Intent intent = new Intent();

			intent.putExtra("connectid", connect_Id);
			setResult(RESULT_OK, intent);
            Toast.makeText(context, getString(R.string.connectCancelledMsgStartService),
                    Toast.LENGTH_LONG).show();
			finish();
		}

	}// end of class AsyncSpecServiceStart

	/**
	 * For every connection whose stored record is zuiji, it fetches users and schedules for the
	 * read card into a fresh UserDataBase per date. onPostExecute merges them into the stored
	 * records and moves on to the list or to the start. Returns "ok", null on failure, or
	 * ERR_DIFF_TO_SERVER_MSG.
	 */
	class AsyncGetRiyousya extends AsyncTask<Date, Void, String> {

		Context context;
		String card_id;
		int helper_id;
		String helper_card;
        UserDataBase[] ud;
		final static String showDialogMsg = "通信中...";
		private ProgressDialog mProgressDialog;
		public void showCancellableProgressDialog() {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setTitle("");
			mProgressDialog.setMessage(showDialogMsg);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton("中断", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface di, int arg1) {
					cancel(true);
				}
			});
			mProgressDialog.show();
		}

		public void dismissCancellableProgressDialog() {
			try {
				if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
			} catch (IllegalArgumentException le) {
				le.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mProgressDialog = null;
			}
		}
		// 事業所とサーバーの時間差が大きい場合の戻り値
		public static final String ERR_DIFF_TO_SERVER_MSG = "err_diff_to_server";

		public AsyncGetRiyousya(Context cx, String card, String h_card, int h_i) {
			context = cx;
			card_id = card;
			helper_card = h_card;
			helper_id = h_i;

			// One slot per connection; slots for skipped connections stay null and count as
			// unmatched later.
			ud = new UserDataBase[AppCommon.getConnInfoCount(context)];
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (AppCommon.isSmaCARE())
				MyProgressDialogFragment.show((FragmentActivity) context, "", showDialogMsg, false);
			else
				showCancellableProgressDialog();
		}

		@Override
		protected String doInBackground(Date... date) {
			String str;
			try {
				Date now = new Date();
				AppCommon.SendIfNeedDataCancellble(context);
				if (isCancelled())
					throw new Exception();
				for (int i = 0; (i < ud.length) && !isCancelled(); i++) {
					if (AppCommon.getCurrentRecord(i).zuiji) {
						ud[i] = new UserDataBase(i);
						// 事業所とサーバーの時間を比較しその差に
						// 基づいて処理を止めるかフラグをサーバーから取得する
						if (AppCommon.isCareWing()) {
							if (receiveTimeDiffToServer(ud[i], ud[i].kaigosya_id, ud[i].getConnId()))
								return ERR_DIFF_TO_SERVER_MSG;
						}
						for (int j = 0; (j < date.length) && !isCancelled(); j++) {
							boolean todayflag = AppCommon.isSameDay(now, date[j]);
							ud[i].getRiyousyaZuiji(card_id, helper_card, helper_id,
									date[j], todayflag);
							// A failed sync for one date skips that connection's remaining dates.
							if (!ud[i].syncFlag || isCancelled())
								break;
						}
					}
					if (isCancelled())
						break;
				}
				if (isCancelled())
					throw new Exception();
				str = "ok";
			} catch (IOException ie) {
				ie.printStackTrace();
				str = null;
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "getRiyousyaZuiji", e);
				str = null;
			}

			return str;
		}

	    @Override
		protected void onPostExecute(String str) {
			if (AppCommon.isSmaCARE())
				MyProgressDialogFragment.dismiss((FragmentActivity) context);
			else
				dismissCancellableProgressDialog();

			// A null result means failure and goes to the else branch. A clock-difference result
			// ends the activity with that result code.
			if ((str != null) && (str.length() > 0) && (ud != null)) {
				if (str.equals(ERR_DIFF_TO_SERVER_MSG)) {
					setResult(RESULT_ERR_DIFF_TO_SERVER_TIME);
					finish();
					return;
				}

				int cnt = 0;
				for (int i = 0; i < ud.length; i++) {
					UserDataBase storedRecord = AppCommon.getCurrentRecord(i);
					if ((ud[i] != null) && ud[i].syncFlag) {
						// Users are added when new or when they carry instructions, while services
						// and the helper's id list are replaced outright. cnt counts connections
						// that did not sync or where the card is unknown.
						for (Map.Entry<Integer, UserDataBase.UserData> u : ud[i].riyousyaDict.entrySet()) {
							int key = u.getKey();
							UserDataBase.UserData rd = u.getValue();
							if ((storedRecord.riyousyaDict.get(key) == null) || (rd.siji != null))
								storedRecord.riyousyaDict.put(key, rd);
						}
						storedRecord.serviceDict = ud[i].serviceDict;
						storedRecord.idListForMe = ud[i].idListForMe;
						storedRecord.riyousya_id = storedRecord.getRiyousyaIDfromCardID(card_id);
						if (storedRecord.riyousya_id != 0) {
							storedRecord.riyousya = storedRecord.riyousyaDict.get(storedRecord.riyousya_id);
						} else
							cnt++;
						storedRecord.serviceExecutedMsg = ud[i].serviceExecutedMsg;
						storedRecord.Commit(context);
					} else
						cnt++;
				} // endfor

                // When no connection knows the card, schedule mode reports an unauthenticated tag;
                // otherwise the list is rebuilt filtered by the card.
                if (cnt == ud.length) {
                    // スケジュールモードで登録されていないカードの場合
					if (AppCommon.SettingUseSchedule)
						showWhenNotAuthenticationICTagDialog();
				} else {
					if (AppCommon.SettingUseSchedule)
						makeList(card_id);
				}

				// スケジュールを使用しない場合はサービス開始へ進む
				if (AppCommon.SettingUseSchedule == false && str.equals("ok")) {
					int rc = countRiyousyaRecorded();
					if (rc > 1) {
							((IDReadActivity) context).showSelectServiceOffice(true);
					} else {
						for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
							UserDataBase ud = AppCommon.getCurrentRecord(i);
							if (ud.getRiyousyaIDfromCardID(card_id) != 0) {
								connect_Id = ud.getConnId();
							}
						}
							if (countRiyousyaRecorded() > 1)
							showSelectServiceOffice(false);
							else {
							Boolean isedite = AppCommon.getSettingEasyInputIdouTimeModeFlg(connect_Id);
								if (isedite) {
									showServiceStartDialog("予定外のサービス", null, -1, -1);
								} else {
								serviceStart(-1);
								}
							}
						}
					}
			} else {
				// On failure, schedule mode rebuilds the list from local data and reports the
				// failure; without schedules the start goes on with local data.
				if (AppCommon.SettingUseSchedule) {
					makeList(card_id);
					showNoReceiveUserInfoDialog();
				} else {
					int rc = countRiyousyaRecorded();
					if (rc > 1) {
						((IDReadActivity) context).showSelectServiceOffice(true);
					} else {
						for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
							UserDataBase ud = AppCommon.getCurrentRecord(i);
							if (ud.getRiyousyaIDfromCardID(card_id) != 0) {
								connect_Id = ud.getConnId();
							}
						}
						Boolean isedite = AppCommon.getSettingEasyInputIdouTimeModeFlg(connect_Id);
						if (isedite){
							showServiceStartDialog("予定外のサービス", null, -1, -1);
                        } else
                            serviceStart(-1);
                    }
                }
            }
        } // onPostExecute

		@Override
		protected void onCancelled() {
			super.onCancelled();
			dismissCancellableProgressDialog();
			if (AppCommon.SettingUseSchedule)
                makeList(card_id);

			showWhenCancelledReceiveUserInfoDialog();
		}

	}

}
