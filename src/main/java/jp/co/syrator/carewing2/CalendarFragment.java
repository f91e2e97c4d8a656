/*
 * Embedded month calendar that shows which days have records and opens the working screen for a
 * tapped day through the host HelperTopActivity. onCreateView inflates the layout, loads the
 * per-month bitmask from AppCommon, wires the buttons and grid, fixes today via initCurrentTime
 * and calls makeCalendar. Later rebuilds come from the month buttons, the today button, onResume
 * and onListUpdate, all sharing mDispMonthOffset, mThisMonth and mToday. makeCalendar needs
 * initCurrentTime to have run, and it builds an adapter only while attached, since mContext is set
 * in onAttach and cleared in onDetach.
 */
package jp.co.syrator.carewing2;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarFragment extends Fragment implements View.OnClickListener, HelperTopActivity.ReloadEvent {
	
	/**
	 * Indexed by one-based month, and bit (d-1) marks a record on day d; onListUpdate reloads it.
	 */
	private int[] monthDays;
	private Button prevButton;
	private Button nextButton;
	// ArrayAdapter
	private ArrayAdapter<DayItem> adapter = null;
	// カレンダーの項目
	private List<DayItem> litem;
	// カレンダーの表示月と現在の月との差（月単位）
	private int mDispMonthOffset = 0;
	// カレンダーの表示（年月）
	private int mDispYear;
	private int mDispMonth;
	// 現在の（システム）年月日
	private int mYear, mMonth, mDay;
	// 現在の日付
	private Calendar mToday;
	// 表示される月の初期の日付
	private Calendar mThisMonth;

	/**
	 * Root view, kept so makeCalendar can find the title, buttons and grid after onCreateView
	 * returns.
	 */
	private View mView;
	
	private Context mContext;
	
	Button bt;
	
	/**
	 * Used by both onCreateView and onResume so the today label is formatted the same way; "E"
	 * gives the weekday name in the default locale.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("今日: y年 M月d日（E）");

	public static CalendarFragment newInstance(int[] monthdays) {
		CalendarFragment f = new CalendarFragment();
		Bundle args = new Bundle();
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		mContext = null;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.calender, container, false);
		
		// すでにデータのあるカレンダーの場合、そのデータを取得
		monthDays = AppCommon.getMonthdays();
		
		prevButton = (Button)mView.findViewById(R.id.prevMonthbutton);
		nextButton = (Button)mView.findViewById(R.id.nextMonthbutton);
		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				mDispMonthOffset--;
				makeCalendar();
			}
		});
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				mDispMonthOffset++;
				makeCalendar();
			}
		});
		
		// カレンダーグリッドをタップしたとき
		GridView gridView = (GridView)mView.findViewById(R.id.calendarGridView);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DayItem item = litem.get(position);
				// Out-of-month cells are -1; in-month days without a record have style 0 and still
				// open the working screen.
				if (item.style != -1) {
					// タップした日付の見守り画面へ遷移
					showWorkingActivity(item.date);
				}
			}
		});

		initCurrentTime();
		
		// 当日日付をボタンの表示とする
		bt = (Button)mView.findViewById(R.id.todayButton);
		 bt.setText(sdf.format(mToday.getTime()));	// 今日をボタンにする
		 bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps the grid back to the current month instead of returning a date.
				mDispMonthOffset = 0;
				makeCalendar();
			}
		 });
		
		makeCalendar();
		
		return mView;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// adapter is non-null only once makeCalendar has built the grid with a context. Re-reading
		// the date here lets a day change while paused move the today marker and the button label.
		if (adapter != null)
		{
			initCurrentTime();
			makeCalendar();
			bt.setText(sdf.format(mToday.getTime()));	// 今日をボタンにする
		}
	}
	
	@Override
	public void onClick(View v)
	{
		
	}
	
	/**
	 * Midnight values are needed so compareTo in makeCalendar returns 0 for today's cell and
	 * mThisMonth is a clean base for month offsets.
	 */
	private void initCurrentTime()
	{
		// 当日日付を初期化
		Calendar cal = Calendar.getInstance();
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		cal.set(mYear, mMonth, mDay, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		mToday = cal;
		
		// 当月カレンダーの初期化
		mThisMonth = Calendar.getInstance();
		mThisMonth.set(mYear, mMonth, 1, 0, 0, 0);
		mThisMonth.set(Calendar.MILLISECOND, 0);
	}
	
	private void showWorkingActivity(int day) {
		// 選択日の見守り画面を開く
		Calendar calendar = (Calendar)mThisMonth.clone();
		calendar.add(Calendar.MONTH, mDispMonthOffset);
		// Recomputed from the same base and offset that makeCalendar used, so it equals
		// mDispMonth; the month passed on is zero-based.
		int month = calendar.get(Calendar.MONTH);
		((HelperTopActivity)getActivity()).startWorkingActivity(mDispYear, month, day);
	}
	
	@Override
	public void onListUpdate()
	{
		// Keeps the current month offset, so the user stays on the month being viewed.
		this.monthDays = AppCommon.getMonthdays();	// 見守り状況の更新
		makeCalendar();
	}

	private void makeCalendar() {
		// Returns early when initCurrentTime has not yet run, since the whole grid is derived from
		// mThisMonth.
		if (mThisMonth == null) return;
		
		Calendar calendar = (Calendar)mThisMonth.clone();
		// 現在表示している月のカレンダーを作成
		calendar.add(Calendar.MONTH, mDispMonthOffset);
		mDispYear = calendar.get(Calendar.YEAR);
		mDispMonth = calendar.get(Calendar.MONTH);

		litem = new ArrayList<DayItem>();
		// カレンダーにデータをリフレッシュ
		// タイトルに年月を表示
		String strMonth = Integer.toString(mDispYear) + "年" + Integer.toString(mDispMonth + 1) + "月";
		((TextView)mView.findViewById(R.id.calendarTitleTextView)).setText(strMonth);
		// 前月・次月ボタンに月を表示
		String sMonth;
		// Labels are one-based: the previous month's number is the zero-based mDispMonth, e.g.
		// shown May (4) gives " 4月", and January wraps to 12.
		if (mDispMonth == 0) sMonth = "12";
		else sMonth = String.format("% 2d", mDispMonth);
		prevButton.setText(sMonth + "月");
		// Offsets stay within -2..+2 because each button disables at its end.
		prevButton.setEnabled(mDispMonthOffset > -2);
		if (mDispMonth == 11) sMonth = " 1";
		else sMonth = String.format("% 2d", mDispMonth + 2);
		nextButton.setText(sMonth + "月");
		nextButton.setEnabled(mDispMonthOffset < 2);
		

		// 前月のマス目を作成
		calendar.add(Calendar.DATE, -(calendar.get(Calendar.DAY_OF_WEEK)-1));
		for (int i = 0; i < 7*6; i++) { // 6週分
			DayItem item = new DayItem();
			item.date = calendar.get(Calendar.DAY_OF_MONTH);
			item.caption = Integer.toString(item.date);
			if (calendar.get(Calendar.MONTH) == mDispMonth) { // 表示月の場合
				item.color = Color.BLACK;
				// 記録があるか判定
				boolean hasRecord = ((monthDays[mDispMonth + 1] >> (calendar.get(Calendar.DATE) - 1)) & 1) != 0;
				// 過去（見守りの時間）か未来（予定）か判定
				int t = calendar.compareTo(mToday);
				// Today gets today_selector even without a record; other in-month days without a
				// record keep style 0 and show no background.
				if (t < 0 && hasRecord) {
					item.style = R.drawable.history_selector;
				} else if (t > 0 && hasRecord) {
					item.style = R.drawable.plan_selector;
				} else if (t == 0){
					item.style = R.drawable.today_selector;					
				}
			} else {
				item.color = Color.LTGRAY;
				item.style = -1;
			}
			calendar.add(Calendar.DATE, 1);
			litem.add(item);
		}
		
		// While detached mContext is null, so no adapter is built and the grid keeps its previous
		// one.
		if (mContext != null) {
			adapter = new CalendarAdapter(mContext, R.layout.calendar_day, litem);			
			GridView gridView = (GridView)mView.findViewById(R.id.calendarGridView);
			gridView.setAdapter(adapter);
		}
	}

	private class CalendarAdapter extends ArrayAdapter<DayItem> {

	    private LayoutInflater inflater;
	    private List<DayItem> items;
	 
	    public CalendarAdapter(Context context, int textViewResourceId, List<DayItem> objects) {
	        super(context, textViewResourceId, objects);
	        this.items = objects;
	        this.inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	    }
	 
	    @Override
	    public int getCount() {
	        return items.size();
	    }
	 
	    @Override
	    public DayItem getItem(int position) {
	        return items.get(position);
	    }
	 
	    @Override
	    public long getItemId(int position) {
	        return position;
	    }
	 
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        TextView dateView;
	        View view = convertView;
	        if (view == null) {
	            view = inflater.inflate(R.layout.calendar_day, null );
	            dateView = (TextView)view.findViewById(R.id.textViewDate);
	            view.setTag(dateView);
	        } else {
	            dateView = (TextView)view.getTag();
	        }
	        
	        // Reads the outer litem, the same list this adapter was built on.
	        dateView.setText(litem.get(position).caption);
	        dateView.setTextColor(litem.get(position).color);
	        // A recycled view may come from either kind of cell, so both branches set the
	        // background and clickable state. A clickable out-of-month cell takes the touch
	        // itself, so the grid's item listener does not run for it.
	        if (litem.get(position).style != -1) {
	        	dateView.setBackgroundResource(litem.get(position).style);
	        	dateView.setClickable(false);
	        }
	        else
	        {
	            dateView.setBackgroundResource(0);
	            dateView.setClickable(true);
	        }
	        
	        return view;
	    }
	}
	 
	/**
	 * One grid cell: day of month, label, text colour, and a background drawable id, or -1 for
	 * days outside the shown month.
	 */
	private class DayItem {
	    public int date;
	    public String caption;
	    public int color;
	    public int style;
	}

}
