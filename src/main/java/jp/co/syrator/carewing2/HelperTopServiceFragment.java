/*
 * Builds a helper's day screen: a row of action buttons whose visibility depends on AppCommon
 * feature checks and the mode argument, and a RecyclerView of service and in-building record cards
 * drawn from every connection's UserDataBase. makeList filters each record's serviceDict by record
 * day, mode and sync status, turns the entries into ListItemBean rows and sorts them by time. When
 * isSmaCARE() is true it also inserts day header rows, then hands the list to ListAdapter1. The
 * hosting HelperTopActivity drives refreshes: onListUpdate rebuilds the list, onFlagReSetUp
 * reapplies button state, and onReloadFragment recreates the whole view, deferring this to
 * onResume while paused. Button and card clicks go to activity start methods, and two dialogs
 * offer to load today's schedule when the last sync was not today.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The host must be a HelperTopActivity, because nearly every handler casts getActivity() to it.
 * The implemented interfaces let that activity push list updates, flag resets and full reloads
 * into this fragment.
 */
public class HelperTopServiceFragment extends Fragment
implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener,HelperTopActivity.ReloadEvent,HelperTopActivity.IReloadFragment,HelperTopActivity.OnFlagResetEvent{
	final static Boolean KANNAI = true;
	/**
	 * -1 is kept when no arguments are given, as with the no-argument newInstance. In that case
	 * makeList's mode filter accepts both service and in-building entries, and the start,
	 * all-records and in-building buttons all pass their mode checks.
	 */
	int mMode = -1;
	/**
	 * Connection index taken from the arguments. It picks the record whose zuiji flag decides the
	 * search button on isSmaCARE(), and it is passed to checkIfServiceEndedToday.
	 */
	int mConnId = 0;
	/**
	 * ARG_SERVICE shows only non-room entries and hides the in-building buttons. Any other mode,
	 * including ARG_RECORD, shows only room records, and ARG_RECORD also hides the service start
	 * button.
	 */
	public final static int ARG_SERVICE = 0;
	public final static int ARG_RECORD = 1;

	/**
	 * Leaves the arguments unset, so onCreate keeps mMode at -1 and mConnId at 0.
	 */
	public static HelperTopServiceFragment newInstance(){
		return new HelperTopServiceFragment();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Read by onReloadFragment: while the fragment is paused, a view rebuild is postponed
		// instead of committing a fragment transaction.
		mIsPause = true;
	}

	/**
	 * The keys "mode" and "conId" written here must match those read back in onCreate.
	 */
	public static HelperTopServiceFragment newInstance(int mode,int connid) {
		HelperTopServiceFragment fragment = new HelperTopServiceFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		args.putInt("conId", connid);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mMode = args.getInt("mode");
			mConnId = args.getInt("conId");
		}
		// Runs before onCreateView, so the AppCommon lookups used while building the view happen
		// after this init.
		AppCommon.init(getActivity());
	}

	static boolean mAskReload=false;
	private boolean mIsPause = false;
	/**
	 * Set when a reload is requested while paused; onResume clears it and performs the rebuild
	 * once.
	 */
	private boolean mIsNeedRefreshUI = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflates the layout, applies per-button visibility and labels, wires every button to
		// this fragment's onClick, fills the list and hooks up pull-to-refresh. onRefreshView
		// repeats the visibility and label part on the existing view.
		View v = inflater.inflate(R.layout.helper_service_fragment, container, false);

		Button btn2 = (Button) v.findViewById(R.id.serviceStartButton);
		btn2.setOnClickListener(this);
		// Hidden only in ARG_RECORD mode; with mode -1 or ARG_SERVICE the start button shows.
		btn2.setVisibility(mMode != HelperTopServiceFragment.ARG_RECORD ? View.VISIBLE : View.GONE);
		if(AppCommon.isSmaCARE()) {
			//ボタンの名称を変更する
			btn2.setText("サービス開始");
		}
		// Cached together with mCheckSupportUserInfo so that onReloadFragment can skip a rebuild
		// when neither value has changed since the view was built.
		mCheckKannai = isKannai() && checkShowKannaiAllButton();
		Button btnr = (Button) v.findViewById(R.id.serviceRefreshbutton);
		btnr.setVisibility(AppCommon.isOrix() || AppCommon.SettinShisetsu_mode ? View.VISIBLE : View.GONE);
		btnr.setOnClickListener(this);
		Button btn5 = (Button) v.findViewById(R.id.serviceKadouButton);
		btn5.setVisibility(AppCommon.isOrix() || AppCommon.SettinShisetsu_mode ? View.VISIBLE : View.GONE);
		if(AppCommon.SettinShisetsu_mode)btn5.setText("シフト表");
		btn5.setOnClickListener(this);

		Button btn6 = (Button) v.findViewById(R.id.serviceKanriButton);
		// With isOrix() the management button follows only bit 0 of getOrixAuthFlag(). Otherwise
		// it needs both the auth flag and SettinShisetsu_mode.
		if ( AppCommon.isOrix() ) {
			// 権限管理
			btn6.setVisibility( ( ( AppCommon.getOrixAuthFlag() & 0x01 ) != 0 ) ? View.VISIBLE : View.GONE );
		} else {
			boolean flag1 = AppCommon.getShowKanriBtnAuthFlag();
			btn6.setVisibility( flag1 && AppCommon.SettinShisetsu_mode ? View.VISIBLE : View.GONE);
		}
		btn6.setOnClickListener(this);

		//業務モード対応端末の場合に表示する
		if(AppCommon.getPrefData("BusinessModeSupportFlg", false) && mMode == ARG_SERVICE) {
			// Only looked up and made visible when the device pref allows it and the mode is
			// ARG_SERVICE; otherwise the button is left as the layout defines it.
			Button btn7 = (Button) v.findViewById(R.id.unplannedTaskServiceStart);
			btn7.setVisibility(View.VISIBLE);
			btn7.setOnClickListener(this);
		}

		// Each setVisibility call below replaces the one before, so once this branch is taken the
		// last call, the mode check, sets the final state.
		if(isKannai() && checkShowKannaiAllButton()){

			Button btn4 = (Button) v.findViewById(R.id.serviceKannaiAllButton);
			btn4.setVisibility(AppCommon.isSmaCARE() ? View.GONE : View.VISIBLE);
			btn4.setVisibility(!AppCommon.isLight() && checkShowKannaiAllButton() ? View.VISIBLE:View.GONE);
			btn4.setVisibility(mMode != ARG_SERVICE ? View.VISIBLE : View.GONE);
			btn4.setOnClickListener(this);
		}else{
			Button btn4 = (Button) v.findViewById(R.id.serviceKannaiAllButton);
			btn4.setVisibility(View.GONE);
		}

		Button btn3 = (Button) v.findViewById(R.id.serviceKannaiButton);
		// The label and the cached flag both come from connection 0's record, not from mConnId's.
		mCheckSupportUserInfo=AppCommon.getCurrentRecord(0).isSupportUserInfo();
		if(AppCommon.getCurrentRecord(0).isSupportUserInfo()) btn3.setText("館内記録開始・閲覧");
		else btn3.setText("館内記録開始");
		btn3.setVisibility(!AppCommon.isLight() && isKannai()? View.VISIBLE : View.GONE);
		// This call replaces the light/in-building result on the line above, so outside
		// isSmaCARE() only the mode decides visibility.
		btn3.setVisibility(mMode != ARG_SERVICE ? View.VISIBLE : View.GONE);
		if(AppCommon.isSmaCARE()) {
			// On isSmaCARE() the button becomes a search button shown only when the record for
			// mConnId has zuiji set.
			btn3.setVisibility(AppCommon.getCurrentRecord(mConnId).zuiji ? View.VISIBLE : View.GONE);
			//ボタンの名称を変更する
			btn3.setText("検索");
		}
		btn3.setOnClickListener(this);
		// The list is built before the swipe widget is assigned, so mSwipeRefresh is still null at
		// this point.
		makeList(v);
		mSwipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_widget);
		mSwipeRefresh.setOnRefreshListener(this);
		return v;
	}

	/**
	 * Reapplies the onCreateView visibility and label rules to the existing view without
	 * rebuilding it. Listeners attached in onCreateView stay in place. Returns at once if the view
	 * is gone, so it can run after onDestroyView.
	 */
	void onRefreshView() {
		View v=this.getView();
		if(v==null)return;


		Button btn2 = (Button) v.findViewById(R.id.serviceStartButton);
		btn2.setVisibility(mMode != HelperTopServiceFragment.ARG_RECORD ? View.VISIBLE : View.GONE);
		if(AppCommon.isSmaCARE()) {
			//ボタンの名称を変更する
			btn2.setText("サービス開始");
		}
		mCheckKannai = isKannai() && checkShowKannaiAllButton();
		Button btnr = (Button) v.findViewById(R.id.serviceRefreshbutton);
		btnr.setVisibility(AppCommon.isOrix() || AppCommon.SettinShisetsu_mode ? View.VISIBLE : View.GONE);
		Button btn5 = (Button) v.findViewById(R.id.serviceKadouButton);
		btn5.setVisibility(AppCommon.isOrix() || AppCommon.SettinShisetsu_mode ? View.VISIBLE : View.GONE);
		if(AppCommon.SettinShisetsu_mode)btn5.setText("シフト表");

		Button btn6 = (Button) v.findViewById(R.id.serviceKanriButton);
		if ( AppCommon.isOrix() ) {
			// 権限管理
			btn6.setVisibility( ( ( AppCommon.getOrixAuthFlag() & 0x01 ) != 0 ) ? View.VISIBLE : View.GONE );
		} else {
			boolean flag1 = AppCommon.getShowKanriBtnAuthFlag();
			btn6.setVisibility( flag1 && AppCommon.SettinShisetsu_mode ? View.VISIBLE : View.GONE);
		}

		//業務モード対応端末の場合に表示する
		if(AppCommon.getPrefData("BusinessModeSupportFlg", false) && mMode == ARG_SERVICE) {
			Button btn7 = (Button) v.findViewById(R.id.unplannedTaskServiceStart);
			btn7.setVisibility(View.VISIBLE);
		}

		if(isKannai() && checkShowKannaiAllButton()){

			Button btn4 = (Button) v.findViewById(R.id.serviceKannaiAllButton);
			btn4.setVisibility(AppCommon.isSmaCARE() ? View.GONE : View.VISIBLE);
			btn4.setVisibility(!AppCommon.isLight() && checkShowKannaiAllButton() ? View.VISIBLE:View.GONE);
			btn4.setVisibility(mMode != ARG_SERVICE ? View.VISIBLE : View.GONE);
		}else{
			Button btn4 = (Button) v.findViewById(R.id.serviceKannaiAllButton);
			btn4.setVisibility(View.GONE);
		}

		Button btn3 = (Button) v.findViewById(R.id.serviceKannaiButton);
		mCheckSupportUserInfo=AppCommon.getCurrentRecord(0).isSupportUserInfo();
		if(AppCommon.getCurrentRecord(0).isSupportUserInfo()) btn3.setText("館内記録開始・閲覧");
		else btn3.setText("館内記録開始");
		btn3.setVisibility(!AppCommon.isLight() && isKannai()? View.VISIBLE : View.GONE);
		btn3.setVisibility(mMode != ARG_SERVICE ? View.VISIBLE : View.GONE);
		if(AppCommon.isSmaCARE()) {
			// Unlike onCreateView, this uses the recorded index, and falls back to connection 0
			// when getRecordedIndex() is -1.
			btn3.setVisibility(AppCommon.getCurrentRecord(AppCommon.getRecordedIndex()==-1?0:AppCommon.getRecordedIndex()).zuiji ? View.VISIBLE : View.GONE);
			//ボタンの名称を変更する
			btn3.setText("検索");
		}
	}
	
	/**
	 * True as soon as any connection index below getConnInfoCountRecordedToAll() meets three
	 * conditions: its record is in-building, its pref "KannaiTodayDispBtnSw_<index>" is true, and
	 * its ConnectInfo status equals 5. False when there are no connections.
	 */
	private boolean checkShowKannaiAllButton() {
		for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
			boolean kannai=AppCommon.getCurrentRecord(i).isKannai();
			if(kannai){
				AppCommon.ConnectInfo cInfo = AppCommon.getConnInfo(getContext(), i);
				boolean kannaiShow=AppCommon.getPrefData("KannaiTodayDispBtnSw_"+String.valueOf(i), false);
				if(kannaiShow && cInfo.status==5){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Applies the same test as checkShowKannaiAllButton but reads records through
	 * CommonFragmentActivity. It returns 1 on the first match and 0 otherwise, so it never counts
	 * past 1.
	 */
	private int countRecordedKannai() {
		for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
			boolean kannai=((CommonFragmentActivity)getActivity()).getCurrentRecord(i).isKannai();
			if(kannai){
				AppCommon.ConnectInfo cInfo = AppCommon.getConnInfo(getContext(), i);
				boolean kannaiShow=AppCommon.getPrefData("KannaiTodayDispBtnSw_"+String.valueOf(i), false);
				if(kannaiShow && cInfo.status==5){
					return 1;
				}
			}
		}
		return 0;
	}

	/**
	 * Returns one entry per connection from getConnInfoCount, in index order. makeList skips null
	 * entries; isKannai does not.
	 */
	private UserDataBase[] getRecords(){
		UserDataBase[] bases=new UserDataBase[AppCommon.getConnInfoCount(getActivity())];
		for (int i = 0; i < AppCommon.getConnInfoCount(getActivity()); i++) {
			bases[i]=AppCommon.getCurrentRecord(i);
		}
		return bases;
	}
	/**
	 * True if any connection's record is in-building; false when there are no connections.
	 */
	private boolean isKannai() {
		UserDataBase[] records=getRecords();
		for (UserDataBase base : records) {
			if(base.isKannai())return true;
		}
		return false;
	}
	private boolean mCheckKannai;
	private boolean mCheckSupportUserInfo;

	private SwipeRefreshLayout mSwipeRefresh;

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Pull-to-refresh only asks the activity to reload. The spinner keeps turning until
	 * onListUpdate switches it off.
	 */
	@Override
	public void onRefresh() {
		((HelperTopActivity)getActivity()).reload();
	}

	/**
	 * Rebuilds the list and adapter from the current records, then stops the swipe spinner if a
	 * pull started this update.
	 */
	@Override
	public void onListUpdate() {
		View v=getView();
		makeList(v);
		if(mSwipeRefresh!=null && mSwipeRefresh.isRefreshing()){
			mSwipeRefresh.setRefreshing(false);
		}
	}

	@Override
	public void onFlagReSetUp() {
		onRefreshView();
	}

	/**
	 * Clears the pause flag before onReloadFragment runs; otherwise the deferred reload would only
	 * set the flag again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mIsPause = false;
		if(mIsNeedRefreshUI){
			mIsNeedRefreshUI = false;
			onReloadFragment(true);
		}
		// When the activity asks for it, checkReload shows the non-cancelable "load today's
		// schedule" dialog on every resume.
		if(((HelperTopActivity)getActivity()).askReload())
			checkReload(true);
	}

	/**
	 * A new adapter over a new list replaces the old one on each call, so no list state carries
	 * over. Returns quietly when there is no view.
	 */
	private void makeList(View view){
		if(view==null)return;
		List<ListItemBean> list = new ArrayList<ListItemBean>();

		for(UserDataBase base:getRecords()){
			// Records not yet synced or without a record day add no rows.
			if(base==null || !base.syncFlag)continue;
			if(base.recordDay==null)continue;
			Date recordDay=base.recordDay;
			Calendar cal1=Calendar.getInstance();
			cal1.setTime(recordDay);
			cal1.set(Calendar.HOUR_OF_DAY, 0);
			cal1.set(Calendar.MINUTE, 0);
			cal1.set(Calendar.SECOND, 0);
			cal1.set(Calendar.MILLISECOND, 0);
			Calendar cal2=Calendar.getInstance();
			cal2.set(Calendar.HOUR_OF_DAY, 0);
			cal2.set(Calendar.MINUTE, 0);
			cal2.set(Calendar.SECOND, 0);
			cal2.set(Calendar.MILLISECOND, 0);

			// True when the record day, with the time cleared, falls on or before today's
			// midnight. For example, a record day of yesterday 15:00 gives true and tomorrow gives
			// false. It later decides whether the edit button is enabled.
			boolean kako=cal1.compareTo(cal2)<=0;

			// Times are shown as 24-hour "HH:mm", so a service from 9:05 to 10:30 reads
			// "09:05～10:30".
			SimpleDateFormat smf = new SimpleDateFormat("HH:mm", Locale.JAPAN);
			for (Map.Entry<String, UserDataBase.ServiceData> servicedata : base.serviceDict.entrySet()) {
				UserDataBase.ServiceData data = servicedata.getValue();
				String sid = servicedata.getKey();
				try {
					boolean checked = false;
					if (AppCommon.isSmaCARE()) {
						//全件取得表示
						checked = (data.IsService() && AppCommon.isSameDayANDNextday(recordDay, data.start_time) == 0)
								|| (data.IsRoomRecord() && AppCommon.isSameDay(recordDay, data.r_start_time));
					} else {
						// Outside isSmaCARE() an entry qualifies when its service, room record or
						// task service starts on the record day. Only the room record's actual
						// start time is checked for room records.
						checked = (data.IsService() && AppCommon.isSameDay(recordDay, data.start_time))
								|| (data.IsRoomRecord() && AppCommon.isSameDay(recordDay, data.r_start_time))
								|| (data.IsTaskService(sid) && AppCommon.isSameDay(recordDay, data.start_time));
					}
					// mMode -1 keeps every qualifying entry, ARG_SERVICE keeps only non-room
					// entries, and any other mode keeps only room records.
					if (checked && ( mMode==-1 || (mMode==ARG_SERVICE&&!data.IsRoomRecord())||(mMode!=ARG_SERVICE&&data.IsRoomRecord())
							)){
						ListItemBean bean=new ListItemBean();

						bean.isKannai=data.IsRoomRecord();
						bean.title_flg = false;
						// Sorting uses the planned start for services and the actual start for
						// room records. Room records have no planned range, so their planTime
						// stays empty and is hidden later.
						if (!data.IsRoomRecord()) {
							bean.time = data.start_time;
							bean.planTime = smf.format(data.start_time) + "～" + smf.format(data.end_time);
						} else {
							bean.time = data.r_start_time;
							bean.planTime = "";
						}
						String realTime = "";
						// The actual time range is shown only once the entry is complete or is
						// waiting to sync. Otherwise it stays empty and its view is made
						// invisible.
						if (data.IsComplete() || data.status == UserDataBase.ServiceData.state_needsync) {
							realTime = smf.format(data.r_start_time) + "～" + smf.format(data.r_end_time);
							//オリックス対応対象のみ、変更時間が存在する場合には変更時間で上書きする。
							realTime = Service_Time_Change_func(data, realTime);
						}
						// A canceled entry shows "キャンセル" in place of any time range.
						if (data.status == UserDataBase.ServiceData.state_canceled) {
							realTime = "キャンセル";
						}
						bean.realTime = realTime;
						bean.name = base.riyousyaDict.get(data.riyousya_id).name;
						bean.heya = base.riyousyaDict.get(data.riyousya_id).heya;
						bean.id = data.riyousya_id;
						bean.service_id = sid;
						bean.completed = data.IsComplete();
						// Marked as unplanned, which gives the cyan background, only when it has
						// no kigou.
						bean.unplanned = data.unplanned && (data.kigou.equals(""));
						// Edit or view is enabled only for completed entries on a record day of
						// today or earlier.
						bean.editButton = data.IsComplete() && kako;
						// Either pending sync state, or a pending picture check, turns the actual
						// time red in the adapter.
						bean.needsync = data.status == UserDataBase.ServiceData.state_needsync || data.status == UserDataBase.ServiceData.state_cancelsync;
						bean.needsync_Pict = data.File_Pict_Check(getActivity(), sid);
						bean.planButton = true;
						bean.histButton = true;
						bean.stime = data.start_time;
						if (data.IsRoomRecord())
							bean.serviceName = data.kigou.equals("") ? "館内記録" : data.kigou;
						else
							bean.serviceName = data.kigou.equals("") ? (data.unplanned ? getString(R.string.unplaned) : "") : data.kigou;
						bean.connIndex = data.connIndex;
						// On isSmaCARE() the name link is always offered. Elsewhere it needs
						// server support and a nonzero user id.
						bean.riyousyaInfoButton = AppCommon.isSmaCARE() || (base.isSupportUserInfo() && (bean.id != 0));
						bean.syounin_flg = data.syounin_flag;
						bean.useReadModeFlg = base.isSupport_server_tanmatsu_readmode_flag();
						bean.gyoumu_yotei = data.gyoumu_yotei;
						// Task entries show no user name; the adapter also hides the plan and
						// history buttons for them and shows the comment line instead.
						if (data.gyoumu_yotei) {
							bean.name = "";
							bean.unplanned_task = data.unplanned_task;
							//暫定的に「タスクサービス備考欄」に入力された値をセットする
							bean.taskServiceComment = data.taskServiceComment;
						}

						// On isSmaCARE() every entry that passed the day and mode filters is
						// listed, including canceled ones.
						if (AppCommon.isSmaCARE()) list.add(bean);
						else {
							// Elsewhere canceled entries are dropped. Entries waiting for cancel
							// sync stay only when they are planned, have no bikou and are in
							// idListForMe (or that list is null). In ARG_SERVICE mode, entries
							// missing from a non-null idListForMe are dropped.
							if (data.status != UserDataBase.ServiceData.state_canceled
								&& (data.status != UserDataBase.ServiceData.state_cancelsync
									|| (!data.unplanned
										&& (data.bikou==null || data.bikou.isEmpty())
										&& (base.idListForMe==null || base.idListForMe.indexOf(sid) != -1)
									)
								)
								&& !( mMode==ARG_SERVICE
										&& base.idListForMe != null
										&& base.idListForMe.indexOf(sid) == -1
									)
								)
								list.add(bean);
						}
					}
				}catch (Exception e) {
					// Any exception while building a row skips only that entry, and the loop moves
					// on to the next one.
					continue;
				}
			}
		}

		// Sorts ascending by time. Header rows are added only after this, so the comparator never
		// sees their null time.
		Collections.sort(list,new dateComparator());

		//全取得対応
		Calendar cal2 = Calendar.getInstance();
		// sdate is today 00:00:00.000 and edate is today 23:59:59.999. The header pass uses them
		// to split rows into earlier days, today and later.
		cal2.set(Calendar.HOUR_OF_DAY, 0);
		cal2.set(Calendar.MINUTE, 0);
		cal2.set(Calendar.SECOND, 0);
		cal2.set(Calendar.MILLISECOND, 0);
		Date sdate = cal2.getTime();

		cal2 = Calendar.getInstance();
		cal2.set(Calendar.HOUR_OF_DAY, 23);
		cal2.set(Calendar.MINUTE, 59);
		cal2.set(Calendar.SECOND, 59);
		cal2.set(Calendar.MILLISECOND, 999);
		Date edate = cal2.getTime();

		// For example, sorted rows [y1, t1, t2, n1] become [昨日, y1, 本日, t1, t2, 翌日, n1]. A header
		// is added only for a group that has at least one row.
		if (AppCommon.isSmaCARE()) {
			Date[] date = new Date[2];
			int i = 0;
			int start = 0;
			date[0] = sdate;
			date[1] = edate;
			String[] str = new String[3];
			str[0] = "昨日";
			str[1] = "本日";
			str[2] = "翌日";

			// Pass 0 advances over rows whose stime is before today's start, and pass 1 over rows
			// before today's end. start marks the first row not yet grouped.
			for (i = 0; i < 2; i++) {
				int n = start;
				while (n < list.size()) {
					//比較しタイトルを設置する
					int cnt = list.get(n).stime.compareTo(date[i]);
					if (cnt < 0) {
						n++;
					} else {
						break;
					}
				}
				if (n > start) {
					ListItemBean bean = new ListItemBean();
					bean.caption = str[i];
					bean.type = 1;
					bean.planTime = "";
					bean.realTime = "";
					bean.title_flg = true;
					list.add(start, bean);
					// The inserted header moves the scanned rows down one place, so n is bumped to
					// stay at the first row of the next group.
					n++;
				}
				start = n;
			}
			// Any rows left after both passes start after today and get the 翌日 header.
			if (list.size() > start) {
				ListItemBean bean = new ListItemBean();
				bean.caption = "翌日";
				bean.type = 1;
				bean.planTime = "";
				bean.realTime = "";
				bean.title_flg = true;
				list.add(start, bean);
			}
			String[] strs;
			strs = new String[list.size()];

			for (i = 0; i < list.size(); i++) {
				strs[i] = list.get(i).caption;
			}
		}

		RecyclerView rv = (RecyclerView) view.findViewById(R.id.helperrecyclerview);
		rv.setLayoutManager(new LinearLayoutManager(getActivity()));
		rv.setHasFixedSize(true);
		// The adapter keeps this list itself, so later changes to it would show on the next bind.
		ListAdapter1 adapter = new ListAdapter1((HelperTopActivity)getActivity(),list);
		rv.setAdapter(adapter);
	}

	/**
	 * Recreates the view by detaching and attaching this fragment, which runs onCreateView again.
	 * Without ask, nothing happens unless the cached user-info or in-building flags differ from
	 * the current values. While paused, the rebuild waits for onResume.
	 */
	@Override
	public void onReloadFragment(boolean ask) {
		if(!ask&&mCheckSupportUserInfo==AppCommon.getCurrentRecord(0).isSupportUserInfo()&&mCheckKannai==(isKannai() && checkShowKannaiAllButton()))return;
		if(!mIsPause)
			getFragmentManager().beginTransaction().detach(this).attach(this).commit();
		else
			mIsNeedRefreshUI = true;
	}

	/**
	 * Compares only the year, month and day fields, so any two times on the same calendar date
	 * match.
	 */
	private boolean isSameDay(Calendar cal1,Calendar cal2) {
		int[] calendartype={Calendar.YEAR,Calendar.MONTH,Calendar.DATE};
		for (int type : calendartype) {
			if(cal1.get(type)!=cal2.get(type)) return false;
		}
		return true;
	}

	/**
	 * The id comes from the record held by CommonFragmentActivity at that connection index.
	 */
	private int getKaigosyaId(int index) {
		return ((CommonFragmentActivity)getActivity()).getCurrentRecord(index).kaigosya_id;
	}

	/**
	 * Always shows ReadTodayDialog2 and returns true; the ask argument does not change anything
	 * here.
	 */
	private boolean checkReload(boolean ask) {
		Calendar sync = AppCommon.getLastSyncTime();
		// Calendar.MONTH counts from 0, so 1 is added: a January sync reads "1月".
		String message=Integer.toString(sync.get(Calendar.MONTH) + 1) + "月";
		ReadTodayDialog2 dialog = ReadTodayDialog2.newInstatnce(message + Integer.toString(sync.get(Calendar.DAY_OF_MONTH)) + "日");
		dialog.show(getFragmentManager(), "readToday2");
		return true;
	}

	/**
	 * Binds either service cards or header rows from the ListItemBean list. Click handlers read
	 * the row position from each view's tag and look the bean up again in mList.
	 */
	static class ListAdapter1 extends RecyclerView.Adapter<ListAdapter1.ViewHolder>{

		private LayoutInflater mLayoutInflater;
		private List<ListItemBean> mList;
		private HelperTopActivity activity;
		/**
		 * Fixed when the adapter is created; used only as a log prefix when the user name is
		 * tapped.
		 */
		private String mInfoName=AppCommon.isSmaCARE() ?"会員情報：":"利用者情報：";



		public ListAdapter1(HelperTopActivity activity,List<ListItemBean> items) {
			mLayoutInflater = LayoutInflater.from(activity);
			mList = items;
			this.activity=activity;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			// isSmaCARE() picks a different card layout, which may lack some views; bind therefore
			// null-checks several holder fields.
			View view = mLayoutInflater.inflate(AppCommon.isSmaCARE() ? R.layout.helpertoplistitem_smacare : R.layout.helpertoplistitem, viewGroup, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, int i) {
			// Header rows (title_flg true) get a transparent, flat card that shows only the
			// caption. Every other row gets a white card with its times and buttons.
			ListItemBean bean=mList.get(i);


			((CardView) viewHolder.itemView).setCardElevation(8f);
			if (bean.title_flg==false) {
				String tb = "";
				// Room text is prefixed only when heya is non-empty; task entries always get an
				// empty name line.
				if (!"".equals(bean.heya)) {
					if (!bean.gyoumu_yotei)
						tb = bean.heya + " " + bean.name + " " + "様";
				} else {
					if (!bean.gyoumu_yotei)
						tb = bean.name + " " + "様";
				}
				viewHolder.planUserName.setVisibility(View.VISIBLE);
				viewHolder.planUserName.setText(tb);
				// Holders are recycled, so clicking is turned off first and turned back on only
				// for rows that offer user info.
				viewHolder.planUserName.setClickable(false);
				if(bean.riyousyaInfoButton && !bean.gyoumu_yotei){
					// Storing the position in the tag lets one listener type serve any row; the
					// bean is looked up again when the view is clicked.
					viewHolder.planUserName.setTag(i);
					viewHolder.planUserName.setClickable(true);
					viewHolder.planUserName.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int position = (int) v.getTag();
							ListItemBean bean=mList.get(position);
							int id =bean.id;
							MyLog.out(activity, mInfoName + String.valueOf(id));
							if(AppCommon.isSmaCARE()) {
								// The second argument is 2 for a name tap on isSmaCARE(), 1 for
								// the history button and 0 for the plan button.
								activity.startInstructionsActivity(bean.connIndex,2, id,bean.service_id);
							}else{
								activity.startRiyousyaRecord(bean.connIndex,id);
							}
						}
					});
				}
				if( AppCommon.SettingUseSchedule ) {
					viewHolder.planTime.setVisibility(View.VISIBLE);
					viewHolder.planTime.setText(bean.planTime);
					viewHolder.planTime.setBackgroundColor(Color.WHITE);
					if (bean.unplanned)
						viewHolder.planTime.setBackgroundColor(Color.CYAN);
					// INVISIBLE rather than GONE keeps the layout space when a row has no planned
					// range, as with room records.
					viewHolder.planTime.setVisibility(bean.planTime.equals("") ? View.INVISIBLE : View.VISIBLE);
				}
				else
				{
					viewHolder.planTime.setVisibility(View.GONE);
				}
				// Task entries are reset to white, which overrides the cyan unplanned color set
				// above.
				if (bean.gyoumu_yotei) {
					viewHolder.planTime.setBackgroundColor(Color.WHITE);
				}

				viewHolder.realTime.setVisibility(View.VISIBLE);
				viewHolder.realTime.setText(bean.realTime);
				// Red marks data that still has to be sent: the entry status or its picture files.
				if (bean.needsync || bean.needsync_Pict)
					viewHolder.realTime.setTextColor(Color.RED);
				else
					viewHolder.realTime.setTextColor(Color.WHITE);
				// An empty actual time keeps its space but is hidden.
				viewHolder.realTime.setVisibility(bean.realTime.length() != 0 ? View.VISIBLE : View.INVISIBLE);

				if (viewHolder.editButton != null) {
					viewHolder.editButton.setVisibility(View.VISIBLE);
					// Enabled only for completed entries on a record day of today or earlier, as
					// set in makeList.
					viewHolder.editButton.setEnabled(bean.editButton);
					viewHolder.editButton.setTag(i);
					// In-building rows always open the in-room screen. Other rows get a "閲覧" or
					// "編集" label and open either the task screen or the service edit screen.
					if (bean.isKannai) {
						viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int position = (int) v.getTag();
								ListItemBean bean=mList.get(position);
								String sid = bean.service_id;
								MyLog.out(activity, "編集：" + sid);
								activity.startInRoomActivity(bean.connIndex,sid);
							}
						});
					} else {
						String strBtn="";
						// "閲覧" is shown when the entry is approved and the server supports read
						// mode. A task entry also shows "閲覧" unless isSOMPO() is true.
						if(bean.syounin_flg && bean.useReadModeFlg ){
							strBtn="閲覧";
						}else{
							strBtn="編集";
						}
						if(!AppCommon.isSOMPO() && bean.gyoumu_yotei)strBtn="閲覧";
						viewHolder.editButton.setText(strBtn);
						viewHolder.editButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int position = (int) v.getTag();
								ListItemBean bean=mList.get(position);
								String sid = bean.service_id;
								String strBtn="";

								if(bean.syounin_flg && bean.useReadModeFlg){
									strBtn="閲覧";
								}else{
									strBtn="編集";
								}
								if (!AppCommon.isSOMPO() && bean.gyoumu_yotei) strBtn = "閲覧";

								MyLog.out(activity, strBtn+"：" + sid);
								// Task entries open the task screen with true and their
								// unplanned_task flag; all others open service editing.
								if(bean.gyoumu_yotei) {
									activity.startTaskTopActivity(bean.connIndex,bean.service_id,true,bean.unplanned_task);
								}else {
									activity.startServiceTopActivity4Edit(bean.connIndex, sid);
								}
							}
						});
					}
				}

				if (viewHolder.histButton != null) {

					// Task entries and isLight() hide history; the listener is still attached in
					// the light case.
					if (bean.gyoumu_yotei) {
						viewHolder.histButton.setVisibility(View.GONE);
					} else {
						viewHolder.histButton.setVisibility(View.VISIBLE);
						if (AppCommon.isLight())
							viewHolder.histButton.setVisibility(View.GONE);

						viewHolder.histButton.setEnabled(bean.histButton);
						viewHolder.histButton.setTag(i);
						viewHolder.histButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int position = (int) v.getTag();
								ListItemBean bean = mList.get(position);
								int id = bean.id;
								MyLog.out(activity, "履歴：" + String.valueOf(id));
								activity.startInstructionsActivity(bean.connIndex, 1, id, bean.service_id);
							}
						});
					}
				}

				if (viewHolder.planButton != null) {

					if (bean.gyoumu_yotei) {
						viewHolder.planButton.setVisibility(View.GONE);
					} else {

						viewHolder.planButton.setVisibility(View.VISIBLE);
						// The plan button only works when neither isLight() nor isSms() holds; in
						// those cases it is hidden.
						if (!AppCommon.isLight() && !AppCommon.isSms()) {
							viewHolder.planButton.setEnabled(bean.planButton);
							viewHolder.planButton.setTag(i);
							viewHolder.planButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									int position = (int) v.getTag();
									ListItemBean bean = mList.get(position);
									int id = bean.id;
									MyLog.out(activity, "計画書：" + String.valueOf(id));
									activity.startInstructionsActivity(bean.connIndex, 0, id, bean.service_id);
								}
							});
						} else {
							viewHolder.planButton.setVisibility(View.GONE);
						}
					}
				}


				if (viewHolder.taskServiceCommentRelativeLayout != null) {

					if (bean.gyoumu_yotei) {

						viewHolder.taskServiceCommentRelativeLayout.setVisibility(View.VISIBLE);
						viewHolder.taskServiceCommentText.setVisibility(View.VISIBLE);

						String str = bean.taskServiceComment;
						// Comments are cut to their first 24 characters, so a 30-character comment
						// shows characters 1 to 24.
						if (str.length() > 24) str = str.substring(0, 24);

						viewHolder.taskServiceCommentText.setText(str);
					} else {
						viewHolder.taskServiceCommentRelativeLayout.setVisibility(View.GONE);
						viewHolder.taskServiceCommentText.setVisibility(View.GONE);
					}
				}

				// Undoes the grey caption color a header row may have left on this recycled
				// holder.
				viewHolder.serviceText.setTextColor(0xFF000000);
				((CardView) viewHolder.itemView).setCardBackgroundColor(Color.parseColor("#FFFFFFFF"));

				if (viewHolder.serviceText != null) {
					viewHolder.serviceText.setVisibility(View.VISIBLE);
					viewHolder.serviceText.setText(bean.serviceName);
				}


				//業務予定の場合は押下すると「タスク入力画面」に遷移する処理を追加。
				//但し計画書と服薬のみ参照可能である。
				if (viewHolder.innnerCard != null) {
					// A task entry whose edit button is disabled opens the task screen read-only
					// when the inner card is tapped. Every other row turns card clicking off, so a
					// listener from an earlier bind cannot fire.
					if(bean.gyoumu_yotei && bean.editButton == false) {
						viewHolder.innnerCard.setTag(i);
						viewHolder.innnerCard.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								int position = (int) v.getTag();
								ListItemBean bean = mList.get(position);
								activity.startTaskTopActivity(bean.connIndex, bean.service_id, false, false);
							}
						});
					}else {
						viewHolder.innnerCard.setClickable(false);
					}
				}
			}else{
				((CardView) viewHolder.itemView).setCardBackgroundColor(Color.parseColor("#00000000"));
				((CardView) viewHolder.itemView).setCardElevation(0f);
				// Header rows hide every action view. These lines do not null-check the views,
				// unlike the item branch.
				viewHolder.planTime.setVisibility(View.GONE);
				viewHolder.realTime.setVisibility(View.GONE);
				viewHolder.editButton.setVisibility(View.GONE);
				viewHolder.histButton.setVisibility(View.GONE);
				viewHolder.planButton.setVisibility(View.GONE);
				viewHolder.planUserName.setVisibility(View.GONE);
				viewHolder.serviceText.setText(bean.caption);
				viewHolder.serviceText.setTextColor(Color.rgb(115, 115, 115));
				if (viewHolder.innnerCard != null) {
					viewHolder.innnerCard.setClickable(false);
				}
			}
		}

		@Override
		public int getItemCount() {
			return mList.size();
		}
		/**
		 * findViewById returns null for ids missing from the inflated layout, so fields absent
		 * from one of the two item layouts stay null.
		 */
		static class ViewHolder extends RecyclerView.ViewHolder{
			TextView planTime;
			TextView realTime;
			TextView planUserName;
			TextView serviceText;
			Button editButton;
			Button histButton;
			Button planButton;
			LinearLayout innnerCard;
			RelativeLayout taskServiceCommentRelativeLayout;
			TextView taskServiceCommentText;
			public ViewHolder(View itemView) {
				super(itemView);
				planTime = (TextView) itemView.findViewById(R.id.planTime);
				realTime = (TextView) itemView.findViewById(R.id.realTime);
				planUserName = (TextView) itemView.findViewById(R.id.planUserName);
				editButton = (Button) itemView.findViewById(R.id.editButton);
				histButton = (Button) itemView.findViewById(R.id.histButton);
				planButton = (Button) itemView.findViewById(R.id.planButton);
				serviceText = (TextView) itemView.findViewById(R.id.serviceTextView);
				innnerCard = itemView.findViewById(R.id.inner_card);
				//タスクサービス画面のサービス備考対応 表示されるテキスト部分のIDを取得
				taskServiceCommentRelativeLayout = itemView.findViewById(R.id.linearLayout4TaskComment);
				taskServiceCommentText = itemView.findViewById(R.id.taskServiceTextView1);
			}
		}
	}
	/**
	 * Shown from the start button when the last sync was on another day. "読み込み" loads today's
	 * data. "しない" goes on to ID reading with the data already loaded.
	 */
	public static class ReadTodayDialog extends DialogFragment implements DialogInterface.OnClickListener {
		public static ReadTodayDialog newInstatnce(String date){
			ReadTodayDialog dialog=new ReadTodayDialog();
			Bundle args=new Bundle();
			args.putString("message", date+"の予定を開始しようとしています。\n本日の予定を読み込みますか?");
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The dialog cannot be cancelled, so the user has to pick one of the two buttons.
			setCancelable(false);
			return new AlertDialog.Builder(getActivity())
					.setTitle("本日の予定の再読み込み")
					.setMessage(getArguments().getString("message"))
					.setPositiveButton("読み込み", this)
					.setNegativeButton("しない", this)
					.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case AlertDialog.BUTTON_POSITIVE:
					MyLog.out(getActivity(), "本日の予定の再読み込み: 読み込み");
					Calendar today = Calendar.getInstance();
					((HelperTopActivity)getActivity()).getDataByDate(today);
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					MyLog.out(getActivity(), "本日の予定の再読み込み: しない");
					((HelperTopActivity)getActivity()).startIDReadActivity();
					break;
			}
		}
	}
	/**
	 * Shown by checkReload on resume. Loading works as in ReadTodayDialog, but "しない" only logs and
	 * leaves the screen as it is.
	 */
	public static class ReadTodayDialog2 extends DialogFragment implements DialogInterface.OnClickListener {
		public static ReadTodayDialog2 newInstatnce(String date){
			ReadTodayDialog2 dialog=new ReadTodayDialog2();
			Bundle args=new Bundle();
			args.putString("message", date+"の予定を表示しています。\n本日の予定を読み込みますか?");
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			setCancelable(false);
			return new AlertDialog.Builder(getActivity())
					.setTitle("本日の予定の再読み込み")
					.setMessage(getArguments().getString("message"))
					.setPositiveButton("読み込み", this)
					.setNegativeButton("しない", this)
					.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
				case AlertDialog.BUTTON_POSITIVE:
					MyLog.out(getActivity(), "本日の予定の再読み込み: 読み込み");
					Calendar today = Calendar.getInstance();
					((HelperTopActivity)getActivity()).getDataByDate(today);
					break;
				case AlertDialog.BUTTON_NEGATIVE:
					MyLog.out(getActivity(), "本日の予定の再読み込み: しない");
					break;
			}
		}
	}

	/**
	 * Holds only a date title view; the adapter in this class creates ViewHolder and never this
	 * type.
	 */
	class ViewTitleHolder extends RecyclerView.ViewHolder {
		public TextView dateTitle;
		public ViewTitleHolder(View v) {
			super(v);
			dateTitle = (TextView) v.findViewById(R.id.dateTitle);
		}
	}


	/**
	 * One card or header row. For header rows, title_flg is true and caption holds the text, while
	 * time and stime stay null.
	 */
	public class ListItemBean{
		public String name="";
		public String heya="";
		public String planTime;
		public String realTime;
		public int id=0;
		public String service_id="";
		public boolean completed;
		public boolean unplanned;
		public boolean needsync;
		public boolean needsync_Pict;
		public boolean editButton=true;
		public boolean histButton=true;
		public boolean planButton=true;
		/**
		 * Sort key: the planned start for services and the actual start for room records.
		 */
		public Date time;
		public boolean isKannai=false;
		public int connIndex=0;
		public int connid;
		public String caption="";
		/**
		 * Boxed Boolean; makeList sets it to false on every data row, and the adapter compares it
		 * to false.
		 */
		public Boolean title_flg;
		public int color=Color.BLACK;
		public int type=0;
		public String serviceName="";
		public Boolean syounin_flg=false;
		public boolean useReadModeFlg=false;
		public boolean gyoumu_yotei=false;
		public boolean unplanned_task=false;
		public String taskServiceComment="";
		public boolean riyousyaInfoButton=false;
		/**
		 * Always the planned start_time, even for room records. Day headers are placed by this
		 * value, not by time.
		 */
		public Date stime;

	}

	/**
	 * Orders rows by time, earliest first. A row with a null time would throw.
	 */
	public class dateComparator implements Comparator<ListItemBean>{

		@Override
		public int compare(ListItemBean lhs, ListItemBean rhs) {
			return lhs.time.compareTo(rhs.time);
		}
	}


	/**
	 * Taps closer together than this many milliseconds are ignored.
	 */
	private static final long CLICK_DELAY_INTERVAL = 1000;
	private long mLastClickTime;

	/**
	 * One handler serves every screen button and dispatches on the view id after debouncing.
	 */
	@Override
	public void onClick(View v) {
		long clickTime = SystemClock.elapsedRealtime();
		long elapsed = clickTime - mLastClickTime;

		// The time is recorded before the check, so a run of quick taps stays blocked. For taps at
		// 0, 800 and 1600 ms, only the first goes through, because each gap is 800 ms from the
		// previous tap.
		mLastClickTime = clickTime;
		if (elapsed <= CLICK_DELAY_INTERVAL) {
			return;
		}
		if(v.getId() == R.id.serviceStartButton) {
			MyLog.out(getActivity(),"サービス選択ボタン");
			Calendar sync = AppCommon.getLastSyncTime();
			// If the last sync was on an earlier day, ReadTodayDialog asks first. Otherwise
			// isSOMPO() with a false checkIfServiceEndedToday triggers a reload, and ID reading
			// then starts.
			if( !isSameDay( sync, Calendar.getInstance() ) ) {
				String message=Integer.toString(sync.get(Calendar.MONTH) + 1) + "月";
				message=message+(Integer.toString(sync.get(Calendar.DAY_OF_MONTH))+ "日");
				ReadTodayDialog dialog = ReadTodayDialog.newInstatnce(message);
				dialog.show(getFragmentManager(), "readToday");
			} else {
				//サービス開始が終業後に入った時のみ、終業状態の取得を行う。
				if(AppCommon.checkIfServiceEndedToday(getContext(),mConnId, false) == false
						&& AppCommon.isSOMPO()){
					((HelperTopActivity)getActivity()).reload();
				}

				((HelperTopActivity)getActivity()).startIDReadActivity();
			}
		}
		else if(v.getId() == R.id.serviceKannaiButton) {
			if(AppCommon.isSmaCARE()){
				MyLog.out(getActivity(), "検索ボタン");
				// The search page URL uses connection 0's root and care-worker id plus the app
				// version.
				String webUrl =AppCommon.getUrlRoot(0)+"kanri/?mode=riyousya_ichiran&kid="+Integer.toString(getKaigosyaId(0))+"&v=" + AppCommon.appVersion;
				((HelperTopActivity)getActivity()).startWebViewActivity(webUrl);
			}else {
				MyLog.out(getActivity(), "館内記録開始ボタン");
				((HelperTopActivity)getActivity()).startSelectUserActivity();
			}
		}
		else if(v.getId() == R.id.serviceKannaiAllButton) {
			MyLog.out(getActivity(), "館内記録一覧ボタン");
			// Opens the in-building list page for the first connection that qualifies, or for
			// connection 0 when none does.
			int index=detectRecordedForKannaiKiroku();
			String webUrl = AppCommon.getUrlRoot(index)+"?mode=jisseki_kanri_kannai";
			((HelperTopActivity)getActivity()).startWebViewActivityIsKannaiIchiran(webUrl,index);
		}
		else if(v.getId() == R.id.serviceKadouButton) {
			MyLog.out(getActivity(), "稼働表ボタン");
			((HelperTopActivity)getActivity()).startKadou();
		}
		else if(v.getId() == R.id.serviceKanriButton) {
			MyLog.out(getActivity(), "管理ボタン");
			((HelperTopActivity)getActivity()).startKanri();
		}
		else if(v.getId() == R.id.serviceRefreshbutton) {
			MyLog.out(getActivity(), "更新ボタン");
			((HelperTopActivity) getActivity()).reload();
		}
		else if(v.getId() == R.id.calenderButton) {
			MyLog.out(getActivity(), "カレンダーボタン");
			((HelperTopActivity)getActivity()).startCalendarActivity(AppCommon.getMonthdays());
		}
		//業務外訪問サービス
		else if(v.getId() == R.id.unplannedTaskServiceStart) {
			MyLog.out(getActivity(), "業務外ボタン");
			// With more than one recorded office the user picks an office first; otherwise the
			// unplanned service screen opens directly.
			if(AppCommon.getConnInfoCountRecorded() > 1) {
				//2事業所以上の場合はダイアログを表示して選択させる
				((HelperTopActivity) getActivity()).startSelectShowServiceOffice();
			}else{
				//1事業所の場合は直接サービス入力画面に遷移する
				((HelperTopActivity) getActivity()).startSelectUnplannedTaskService();
			}
		}
	}

	/**
	 * Returns the first index that passes the same checks as checkShowKannaiAllButton and also has
	 * a non-null record with a non-null kaigosya. Returns 0 when none matches, so 0 covers both
	 * "index 0" and "no match".
	 */
	private int detectRecordedForKannaiKiroku() {
		for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
			UserDataBase base=AppCommon.getCurrentRecord(i);
			AppCommon.ConnectInfo cInfo = AppCommon.getConnInfo(getContext(), i);
			UserDataBase base2=((CommonFragmentActivity)getActivity()).getCurrentRecord(i);
			String key="KannaiTodayDispBtnSw_"+String.valueOf(i);
			// base2 from CommonFragmentActivity is dereferenced before base is checked for null.
			if(base2.isKannai() && base != null && base.kaigosya!=null && AppCommon.getPrefData(key, false) && cInfo.status==5) {
				return i;
			}
		}

		return 0;
	}

	/**
	 * With isOrix() and Change_Time_flg set, the actual time text becomes the changed start and
	 * end joined as "hour:minute～hour:minute". In every other case the given text is returned as
	 * is.
	 */
	private String Service_Time_Change_func(UserDataBase.ServiceData data, String realTime) {

		//ORIXの場合、予実変更のフラグチェック
		if (AppCommon.isOrix() && data.Change_Time_flg) {

			try {
				// makeList calls this only for completed or needsync entries, so the else branch
				// empties the text only when the function is called with another status.
				if (data.IsComplete() || data.status == UserDataBase.ServiceData.state_needsync) {
					realTime = data.Change_Start_Hour + ":" + data.Change_Start_Minute + "～" + data.Change_End_Hour +
							":" +data.Change_End_Minute;
				}
				else{
					realTime = "";
				}
			}catch (Exception ex){
				// Any failure while reading the changed fields blanks the time text instead of
				// showing the unchanged range.
				realTime = "";
			}
		}
		return realTime;
	}
}
