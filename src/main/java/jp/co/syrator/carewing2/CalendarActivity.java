/*
 * Full-screen month calendar that lets the user pick a date and returns it to the caller as a
 * result. onCreate reads a per-month bitmask array from the launching intent and wires the month
 * buttons, the grid and the today button. It then fixes today at midnight and calls makeCalendar.
 * Each month click shifts mDispMonthOffset and calls makeCalendar again, which rebuilds the
 * 42-cell DayItem list and a fresh CalendarAdapter. Tapping a cell of the shown month, or the
 * today button, puts year, zero-based month and day into the result intent and finishes.
 */
package jp.co.syrator.carewing2;

import android.content.Context;
import android.content.Intent;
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

import androidx.fragment.app.FragmentActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarActivity extends FragmentActivity {
	
	/**
	 * Indexed by one-based month: bit (d-1) of monthDays[m] set means day d of month m has a
	 * record, e.g. March 5 tests bit 4 of monthDays[3]. December reads index 12, so the array
	 * needs at least 13 entries.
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

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calender);
		
		// すでにデータのあるカレンダーの場合、そのデータを取得
		Intent intent = getIntent();
		monthDays = intent.getIntArrayExtra("monthDays");
		
		prevButton = (Button)findViewById(R.id.prevMonthbutton);
		nextButton = (Button)findViewById(R.id.nextMonthbutton);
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
		GridView gridView = (GridView)findViewById(R.id.calendarGridView);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DayItem item = litem.get(position);
				// Only out-of-month cells carry -1; in-month days without a record keep the
				// default 0 and can still be picked.
				if (item.style != -1) {
					// タップした日付を呼び出し側に返す
					Intent intent = new Intent();
					intent.putExtra("year",mDispYear);
					// mDispMonth is zero-based as in Calendar.MONTH, so January is sent as 0.
					intent.putExtra("month",mDispMonth);
					intent.putExtra("day", item.date);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		// 当日日付を初期化
		Calendar cal = Calendar.getInstance();
		mYear = cal.get(Calendar.YEAR);
		mMonth = cal.get(Calendar.MONTH);
		mDay = cal.get(Calendar.DAY_OF_MONTH);
		// Truncating to midnight lets compareTo in makeCalendar return 0 for today's cell, since
		// grid cells are also at midnight.
		cal.set(mYear, mMonth, mDay, 0, 0, 0);
		cal.set(Calendar.MILLISECOND, 0);
		mToday = cal;
		
		// 当月カレンダーの初期化
		mThisMonth = Calendar.getInstance();
		// First of the current month at midnight; makeCalendar works on a clone, so this base
		// keeps its value while the user browses.
		mThisMonth.set(mYear, mMonth, 1, 0, 0, 0);
		mThisMonth.set(Calendar.MILLISECOND, 0);
		
		// 当日日付をボタンの表示とする
		SimpleDateFormat simpleFormat = new SimpleDateFormat("今日: y年 M月d日（E）");
		 Button b = (Button)findViewById(R.id.todayButton);
		 b.setText(simpleFormat.format(mToday.getTime()));	// 今日をボタンにする
		 b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("year",mToday.get(Calendar.YEAR));
				intent.putExtra("month", mToday.get(Calendar.MONTH));
				intent.putExtra("day", mToday.get(Calendar.DAY_OF_MONTH));
				setResult(RESULT_OK, intent);
				finish();
			}
		 });
		
		makeCalendar();
	}

	private void makeCalendar() {
		// Adding the offset to a clone of a fixed base means repeated clicks never drift; offset
		// -1 from March gives February.
		Calendar calendar = (Calendar)mThisMonth.clone();
		// 現在表示している月のカレンダーを作成
		calendar.add(Calendar.MONTH, mDispMonthOffset);
		mDispYear = calendar.get(Calendar.YEAR);
		mDispMonth = calendar.get(Calendar.MONTH);

		litem = new ArrayList<DayItem>();
		// カレンダーにデータをリフレッシュ
		// タイトルに年月を表示
		String strMonth = Integer.toString(mDispYear) + "年" + Integer.toString(mDispMonth + 1) + "月";
		((TextView)findViewById(R.id.calendarTitleTextView)).setText(strMonth);
		// 前月・次月ボタンに月を表示
		String sMonth;
		// Labels are one-based, so the previous month's number equals the zero-based mDispMonth:
		// shown March (2) gives " 2月", and January wraps to 12. The space flag in "% 2d" pads one
		// digit to width 2.
		if (mDispMonth == 0) sMonth = "12";
		else sMonth = String.format("% 2d", mDispMonth);
		prevButton.setText(sMonth + "月");
		// The buttons disable at offsets -2 and +2, so browsing stays within two months either
		// side of the current one.
		prevButton.setEnabled(mDispMonthOffset > -2);
		// The next month is mDispMonth + 2 in one-based terms; December (11) wraps to " 1".
		if (mDispMonth == 11) sMonth = " 1";
		else sMonth = String.format("% 2d", mDispMonth + 2);
		nextButton.setText(sMonth + "月");
		nextButton.setEnabled(mDispMonthOffset < 2);
		

		// 前月のマス目を作成
		calendar.add(Calendar.DATE, -(calendar.get(Calendar.DAY_OF_WEEK)-1));
		// 42 cells always hold the whole month, since at most 6 leading days plus 31 days is 37.
		for (int i = 0; i < 7*6; i++) { // 6週分
			DayItem item = new DayItem();
			item.date = calendar.get(Calendar.DAY_OF_MONTH);
			item.caption = Integer.toString(item.date);
			if (calendar.get(Calendar.MONTH) == mDispMonth) { // 表示月の場合
				item.color = Color.BLACK;
				// 記録があるか判定
				if (((monthDays[mDispMonth + 1] >> (calendar.get(Calendar.DATE) - 1)) & 1) != 0) {
					// 記録あり
					// 過去（見守りの時間）か未来（予定）か判定
					int t = calendar.compareTo(mToday);
					if (t < 0) item.style = R.drawable.history_selector;
					else if (t > 0) item.style = R.drawable.plan_selector;
					else item.style = R.drawable.today_selector;					
				}
			} else {
				item.color = Color.LTGRAY;
				// -1 marks a cell that cannot be picked and whose background getView leaves
				// untouched.
				item.style = -1;
			}
			calendar.add(Calendar.DATE, 1);
			litem.add(item);
		}
		
		adapter = new CalendarAdapter(this, R.layout.calendar_day, litem);			
		GridView gridView = (GridView)findViewById(R.id.calendarGridView);
		gridView.setAdapter(adapter);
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
	            // The TextView is stored as the tag so recycled views skip findViewById.
	            view = inflater.inflate(R.layout.calendar_day, null );
	            dateView = (TextView)view.findViewById(R.id.textViewDate);
	            view.setTag(dateView);
	        } else {
	            dateView = (TextView)view.getTag();
	        }
	        
	        // Reads the outer litem, the same list that makeCalendar handed to this adapter.
	        dateView.setText(litem.get(position).caption);
	        dateView.setTextColor(litem.get(position).color);
	        if (litem.get(position).style != -1) {
	        	// In-month days without a record have style 0, which clears the background.
	        	dateView.setBackgroundResource(litem.get(position).style);
	        }
	 
	        return view;
	    }
	}
	 
	/**
	 * One grid cell: day of month, its label, text colour, and a background drawable id, or -1 for
	 * days outside the shown month.
	 */
	private class DayItem {
	    public int date;
	    public String caption;
	    public int color;
	    public int style;
	}
}
