/*
 * Shows the in-room service records of one day for one connection and offers start, refresh,
 * roster and management buttons. onCreate reads the "connectid" argument and loads the current
 * record; onCreateView sets which buttons are visible or enabled and calls makeList. makeList
 * filters that record's services to the record day, wraps each in a ListItemBean, sorts them by
 * start time and hands them to ListAdapter, whose edit buttons open the record in the host. The
 * host must be a HelperTopActivity, which the click handlers cast to and which calls onListUpdate
 * to rebuild the list.
 */
package jp.co.syrator.carewing2;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HelperTopRecordFragment extends Fragment implements View.OnClickListener, HelperTopActivity.ReloadEvent {

	/**
	 * One row of the list: time is used for sorting and scrolling, realTime is the text shown, and
	 * editButton and needsync control the edit button state and the text colour.
	 */
	public class ListItemBean {
		public Date time;
		public String planTime;
		public String realTime;
		public String name = "";
		public int id = 0;
		public String service_id = "";
		public boolean completed;
		public String serviceName = "";
		public boolean editButton = true;
		public boolean unplanned;
		public boolean needsync;
		public int connId = 0;
	}
	  
	protected UserDataBase currentRecord; 
	
	public static HelperTopRecordFragment newInstance() {
		HelperTopRecordFragment inRoomFragment = new HelperTopRecordFragment();
		
		
		return inRoomFragment;
	}
	
	private int mConnId = 0;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Arguments must be set before the fragment is created; getArguments returns null
        // otherwise and this line throws.
        mConnId = bundle.getInt("connectid");
        AppCommon.init(this.getActivity());
    	currentRecord = AppCommon.getCurrentRecord(mConnId);        
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.helper_record_fragment, container, false);
        boolean todaycal;
		Button Attendbt = (Button) rootView.findViewById(R.id.recordStartButton);
		Attendbt.setOnClickListener(this);
		//トップに戻ってきた時は当日しかできない
        todaycal = AppCommon.isSameDay(this.currentRecord.recordDay, Calendar.getInstance().getTime());
		// Starting a record is allowed only when the loaded record day is today.
		Attendbt.setEnabled(todaycal);
		
		
		Button refreshButton = (Button) rootView.findViewById(R.id.recordRefreshbutton);
		// Refresh is hidden unless AppCommon.isOrix() or SettinShisetsu_mode is true; the roster
		// button on the next lines follows the same rule.
		refreshButton.setVisibility((!AppCommon.isOrix()) && (!AppCommon.SettinShisetsu_mode)  ? View.GONE : View.VISIBLE);
		refreshButton.setOnClickListener(this);

		Button kadouButton = (Button) rootView.findViewById(R.id.recordKadouButton);
		kadouButton.setVisibility(( (!AppCommon.isOrix())&& (!AppCommon.SettinShisetsu_mode) ) ? View.GONE : View.VISIBLE);
		if(AppCommon.SettinShisetsu_mode){
			kadouButton.setText("シフト表");
		}
		kadouButton.setOnClickListener(this);
		
		Button kanriButton = (Button) rootView.findViewById(R.id.recordKanriButton);
		// Shown only when bit 0 of the auth flag is set: a flag of 3 shows it, a flag of 2 hides
		// it.
		kanriButton.setVisibility(
				(AppCommon.getOrixAuthFlag() & 1 ) == 0 ?
					View.GONE : View.VISIBLE);
		kanriButton.setOnClickListener(this);

		makeList(rootView,AppCommon.getCurrentRecord(mConnId));

		return rootView;
	}	
	
	@Override
	public void onListUpdate(){
    	currentRecord = AppCommon.getCurrentRecord(mConnId);
		makeList(this.getView(),AppCommon.getCurrentRecord(mConnId));
	}
	// 日付比較
	public class dateComparator implements Comparator<ListItemBean> {
		@Override
		public int compare(ListItemBean item1, ListItemBean item2) {
			return item1.time.compareTo(item2.time);
		}
	}

	/**
	 * Both the record day and today are truncated to midnight before comparison, so the time of
	 * day does not matter: a record day of yesterday at 23:00 gives passedOrToday true and
	 * currentDay false.
	 */
	private void makeList(View parentView, UserDataBase currentRecord){

		Date recordDate = currentRecord.recordDay;

		Calendar cal = Calendar.getInstance();
		cal.setTime(recordDate);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		Log.d("carewing", "cal=" + cal.getTime().toLocaleString());
		Log.d("carewing", "today=" + today.getTime().toLocaleString());

		boolean passedOrToday = (cal.compareTo(today) <= 0);
		boolean currentDay = (cal.compareTo(today) == 0); // 当日

		Button StartButton = (Button) parentView.findViewById(R.id.recordStartButton);
		StartButton.setEnabled(currentDay);

        // ListViewに表示するリスト
		SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm", Locale.JAPAN);

		List<ListItemBean> dataList = new ArrayList<>();



		for (Map.Entry<String, UserDataBase.ServiceData> serviceDate : currentRecord.serviceDict.entrySet()) {
			UserDataBase.ServiceData serviceData = serviceDate.getValue();
			String service_id = serviceDate.getKey();
			try{
				// Only room records whose actual start falls on the record day are listed.
				if((AppCommon.isSameDay(recordDate, serviceData.r_start_time))&&
						(serviceData.IsRoomRecord())){
                    ListItemBean item = new ListItemBean();
					item.time = serviceData.r_start_time;
					String realTime = "";
					if(serviceData.IsComplete()){
					   // Times appear only for completed services, for example "09:00 ～09:30";
					   // incomplete rows show an empty time.
					   realTime = formatTime.format(serviceData.r_start_time) + " ～" + formatTime.format(serviceData.r_end_time);
					}
					item.realTime = realTime; 
					String name = "";
					UserDataBase.UserData usr = (currentRecord.riyousyaDict.get(serviceData.riyousya_id));
					if(usr != null){
						name = usr.name + " 様";
					}else{
						// Used when the riyousya_id has no entry in riyousyaDict.
						name = "名称不明";
					}
					item.name = name;
					item.id = serviceData.riyousya_id;
					item.service_id = service_id;      
                    item.completed = serviceData.IsComplete();      
                    item.unplanned = serviceData.unplanned;
                    // Editing is allowed only for completed services on a day that is today or
                    // earlier.
                    item.editButton = (serviceData.IsComplete() && (passedOrToday == true));
                    // Rows still waiting to sync, whether pending or cancelled, are drawn in red
                    // by ListAdapter.
                    item.needsync = ((serviceData.status == UserDataBase.ServiceData.state_needsync)||(serviceData.status == UserDataBase.ServiceData.state_cancelsync));
                    item.serviceName = serviceData.kigou;
                    item.connId = serviceData.connIndex;

					dataList.add(item);
				}
			}catch(Exception e){
				// Any exception while building an entry drops only that entry, and the loop goes
				// on with the rest.
				continue;
			}
		}		
		// Ascending by actual start time, so the list reads in time order.
		Collections.sort(dataList, new dateComparator());

		// アダプター
		ListAdapter listAdapter = new ListAdapter(getActivity(), dataList);

		ListView listView = (ListView) parentView.findViewById(R.id.recordListView);
		listView.setAdapter(listAdapter);
		//現在時刻以降で未完了の最初のアイテムへ持っていく
		if(currentDay == true){
			// The last row is selected first as a fallback; the loop below replaces it with the
			// first incomplete row starting now or later. With rows at 09:00 done, 10:00 open and
			// 11:00 open at 09:30, index 1 is selected.
			listView.setSelection(dataList.size()-1);
			Date now = new Date();
			for(int i = 0 ;i<dataList.size();i++ ){
				ListItemBean item = dataList.get(i);
				if((!item.completed)&&(now.compareTo(item.time) <= 0)){
					listView.setSelection(i);
					break;
				}
			}
		}
	}
  
	@Override
	public void onClick(View v) {		    
		if(v.getId() == R.id.recordStartButton){
			MyLog.out(this.getActivity(), "館内記録開始ボタン");
			((HelperTopActivity)getActivity()).startSelectUserActivity();
		}else if(v.getId() == R.id.recordKadouButton) {
			MyLog.out(this.getActivity(), "稼働表ボタン");
			((HelperTopActivity)getActivity()).startKadou();
		}else if(v.getId() == R.id.recordKanriButton){
			MyLog.out(this.getActivity(), "管理ボタン");
			((HelperTopActivity)getActivity()).startKanri();
		}else if(v.getId() == R.id.recordRefreshbutton){
			MyLog.out(this.getActivity(), "更新ボタン");
			((HelperTopActivity)getActivity()).reload();
		}
	}

	class ListAdapter extends ArrayAdapter<ListItemBean> {

		private LayoutInflater mInflater;
		private Context context;

		public ListAdapter(Context context, List<ListItemBean> dataList) {
			super(context, 0, dataList);
			this.context = context;
			mInflater = (LayoutInflater)context.getSystemService(
		            Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Inflated only when no recycled view is offered; a reused view has all its fields
				// set again below, so nothing from its previous row stays.
				view = mInflater.inflate(R.layout.helper_record_list_item, null);
			}
			final ListItemBean item = getItem(position);
			if (item != null) {
				TextView userName = (TextView)view.findViewById(R.id.recordUserName);
				userName.setText(item.name);

				TextView time = (TextView)view.findViewById(R.id.recordTime);
				time.setText(item.realTime);

				time.setTextColor(item.needsync ? Color.RED : Color.BLACK);

				Button editButton = (Button) view.findViewById(R.id.recordEditButton);
				// The item layout may have no edit button, so the null check lets the adapter work
				// without one.
				if(editButton != null) {
	                editButton.setEnabled(item.editButton);
	                editButton.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                            // The click handler captures the final item of this position, so
	                            // the host opens the connection and service of the tapped row.
	                            MyLog.out(context, "編集：" + item.service_id);
	                            ((HelperTopActivity)getActivity()).startInRoomActivity(item.connId,item.service_id);
	                    }
	                });	                
				}
			}

			return view;
			
		}
	}

}
