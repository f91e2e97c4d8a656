/*
 * Shows when the current service visit started and a clock of the time elapsed since then, or, in
 * edit mode once an actual end time exists, the planned and actual start and end times. onCreate
 * picks the start time and the 12/24-hour label patterns, onCreateView fills the labels, onStart
 * builds the one-second ticker, and onResume/onPause start and stop it on a Handler. The ticker
 * reads fields set by earlier lifecycle steps, so it depends on Android calling onCreate,
 * onCreateView, onStart and onResume in that order. Which layout branch runs depends on the
 * business-mode preference, the counterMode argument and AppCommon.isSOMPO().
 */
package jp.co.syrator.carewing2;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

public class TabElapsedTimeFragment extends TabCommonFragment {

	/**
	 * Assigned only in the non-SOMPO branch without an actual end time; that is the same case in
	 * which onStart builds the ticker that writes to it.
	 */
	TextView mElapsedTextView;
	private Handler mHandler;
	private Runnable mTicker;
	/**
	 * Never set to true in this class, so the ticker stops only when its callbacks are removed or
	 * it is not reposted.
	 */
	private boolean mTickerStopped = false;
	String mStartFormat;
	String mEndFormat;
	private static final String m24 = "開始時刻  k:mm";
	private static final String m12 = "開始時刻  aa h:mm";
	private static final String m24_e = "終了時刻  k:mm";
	private static final String m12_e = "終了時刻  aa h:mm";
	private static final String task_not_start = "開始時刻  --:--";

	Calendar mStartTime;
	Calendar mEndTime;

	private boolean mStartFlg = false;
	private boolean mBusinessFlg = false;

	public static TabElapsedTimeFragment newInstance(int connectId,
			Boolean counterMode) {
		TabElapsedTimeFragment fragment = new TabElapsedTimeFragment();
		Bundle args = new Bundle();
		args.putInt("connectid", connectId);
		args.putBoolean("counterMode", counterMode);
		fragment.setArguments(args);
		return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		restoreRecord();

		// counterMode true means the counter is running; in business mode it decides whether the
		// start time or the placeholder is shown.
		mStartFlg = getArguments().getBoolean("counterMode");

		mBusinessFlg = AppCommon.getPrefData("BusinessModeSupportFlg", false);

		// In business mode, before the visit ends and while the counter is off, the stored actual
		// start is cleared on the shared record, so mStartTime below falls back to the current
		// time.
		if (mBusinessFlg && currentRecord.service.r_end_time == null
				&& (!mStartFlg && currentRecord.service.r_start_time != null)) {
			// 業務モードなら開始ボタンを押すまでカウンターを動作させない。
			currentRecord.service.r_start_time = null;
		}

		// Defaults to now; it is replaced only when the record holds an actual start time.
		this.mStartTime = Calendar.getInstance();
		if (currentRecord.service.r_start_time != null) {
			this.mStartTime = Calendar.getInstance();
			this.mStartTime.setTime(currentRecord.service.r_start_time);
		}

		setFormat();

	}

	/**
	 * Follows the device's system 12/24-hour setting for this activity.
	 */
	private boolean get24HourMode() {
		boolean flug = false;

		flug = android.text.format.DateFormat.is24HourFormat(this.getActivity());

		return flug;
	}

	/**
	 * Must run before onCreateView, because both the start label and the edit-mode times are
	 * formatted with these patterns.
	 */
	private void setFormat() {
		if (get24HourMode()) {
			this.mStartFormat = m24;
			this.mEndFormat = m24_e;
		} else {
			this.mStartFormat = m12;
			this.mEndFormat = m12_e;
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

    	View v = inflater.inflate(R.layout.tab_elapsed, container, false);

		restoreRecord();

		//開始（予定）時間スライド処理
		String startTimeStr = android.text.format.DateFormat.format(mStartFormat, mStartTime).toString();

		if(mBusinessFlg){

			if(AppCommon.isSOMPO()){
				((TextView) v.findViewById(R.id.textViewTop)).setText(R.string.task_service_comment_tab_title);
			}else{
				if(mStartFlg){
					((TextView)v.findViewById(R.id.elapsedStartTextView)).setText(startTimeStr);
				}else{
					//開始前なので、開始（予定）時間を表示しない。
					((TextView)v.findViewById(R.id.elapsedStartTextView)).setText(task_not_start);
				}
			}
		}else{
			((TextView)v.findViewById(R.id.elapsedStartTextView)).setText(startTimeStr);
		}

		//関連した表示のコントロールを始める。

		if(AppCommon.isSOMPO()){
			if(mBusinessFlg)	this.showTaskServiceComment(v);
		}else{
			// An actual end time in business mode means the visit is finished, so the
			// planned-versus-actual panel replaces the running clock.
			if(mBusinessFlg && currentRecord.service.r_end_time != null){
				this.showYoteiAndJissekiTimeForTaskTopActEditMode(v);//実績データ編集モード
			}else{//それ以外
		    	this.mElapsedTextView = ((TextView)v.findViewById(R.id.elapsedTextView));
			}
		}

        return v;
    }


	@Override
	public void onStart() {
		super.onStart();
		// SOMPO screens show the service comment instead of a clock, so no ticker is built and
		// mTicker stays null.
		if(AppCommon.isSOMPO()){
			return;
		}

		/*
		 * 経過時間表示用タイマー構築
		 */
		if(!mBusinessFlg || currentRecord.service.r_end_time == null){
			mTicker = new Runnable() {
				public void run() {
					if (mTickerStopped) {
						return;
					}
					long now = System.currentTimeMillis();
					// Wall-clock difference from the start; for example a start 3725 s ago gives
					// 3725000 ms.
					long mElapsedMilliSec = now - mStartTime.getTimeInMillis();
					long next = SystemClock.uptimeMillis();
					// Aligns the next run to the next whole second of uptime: 12345 becomes 12345
					// + 1000 - 345 = 13000.
					next += 1000 - (next % 1000); // 1秒の倍数になるようにする

					// Reposting only while counting means a stopped counter draws "0:00:00" once
					// and then stops ticking.
					if(mStartFlg){
						mHandler.postAtTime(mTicker, next);
					}

					/*
					 * 経過時間の表示
					 */
					String elapsedTime = "0:00:00";
					if(mStartFlg){
						elapsedTime = getElapsedTime(mElapsedMilliSec / 1000);
					}

					mElapsedTextView.setText(elapsedTime);
				}
			};
		}

	}

	/**
	 * 値が10未満だと0を追加する
	 *
	 * @param number
	 * @return
	 */
	String twoDigit(long number) {

		// Pads single digits, e.g. 7 becomes "07", so minutes and seconds always take two
		// characters.
		if (number < 10L)
			return "0" + number;
		else
			return String.valueOf(number);
	}

	/**
	 * 経過秒数を「時:分:秒」形式の文字列にする
	 *
	 * @param elapsed 経過秒数
	 * @return
	 */
	String getElapsedTime(long elapsed) {
		// 経過時間の表示
		StringBuffer sb = new StringBuffer();
		// Hours are not wrapped at 24; 3725 s gives "1:02:05" and 90000 s gives "25:00:00".
		sb.append(String.valueOf(elapsed / 3600)).append(":")
				.append(twoDigit((elapsed / 60) % 60)).append(":")
				.append(twoDigit(elapsed % 60));
		return sb.toString();
	}

	/**
	 * 「SOMPOタスク」画面の場合、サービスコメントを表示する。
	 */
	private void showTaskServiceComment(View v) {
		// Any exception is only printed, and any view updates after the failing line are skipped.
		try {
			((TextView) v.findViewById(R.id.taskServiceCommentView))
					.setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.taskServiceCommentView))
					.setText(currentRecord.service.taskServiceComment);
					((TextView) v.findViewById(R.id.elapsedStartTextView))
					.setVisibility(View.GONE);
			((TextView) v.findViewById(R.id.textView3)).setText("");
			((TextView) v.findViewById(R.id.elapsedTextView)).setText("");
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 実績時間対応共通メソッド 編集モード（実績有） 予定(request):開始時間/終了時間 実績(result):開始時間/終了時間 ⇒ もう1つのフレームを表示
	 * 例：「開始時間と終了時間」という文字列に対して予定と実績の値を付ける
	 */
	private void showYoteiAndJissekiTimeForTaskTopActEditMode(View v) {
		String yotei_start_time = "";
		String yotei_end_time = "";
		String r_start_time = "";
		String r_end_time = "";

		try {

			// All four times are formatted before any view changes, so a failure here leaves the
			// panel hidden and the views as onCreateView set them.
			yotei_start_time = android.text.format.DateFormat.format(mStartFormat, currentRecord.service.start_time).toString();
			yotei_end_time = android.text.format.DateFormat.format(mEndFormat, currentRecord.service.end_time).toString();
			r_start_time = android.text.format.DateFormat.format(mStartFormat, currentRecord.service.r_start_time).toString();
			r_end_time = android.text.format.DateFormat.format(mEndFormat, currentRecord.service.r_end_time).toString();

			((TextView) v.findViewById(R.id.elapsedYoteiHeaderView))
					.setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.elapsedYoteiStartTextView))
					.setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.elapsedYoteiStartTextView))
					.setText(yotei_start_time);
			((TextView) v.findViewById(R.id.elapsedYoteiEndTextView))
					.setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.elapsedYoteiEndTextView))
					.setText(yotei_end_time);

			((TextView) v.findViewById(R.id.elapsedJissekiHeaderView))
					.setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.elapsedStartJissekiTextView))
					.setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.elapsedStartJissekiTextView))
					.setText(r_start_time);
			((TextView) v.findViewById(R.id.elapsedEndJissekiTextView))
					.setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.elapsedEndJissekiTextView))
					.setText(r_end_time);

			((TextView) v.findViewById(R.id.textViewTop)).setText("開始時間と終了時間");
			((TextView) v.findViewById(R.id.elapsedStartTextView))
					.setVisibility(View.GONE);
			((TextView) v.findViewById(R.id.textView3)).setText("");
			((TextView) v.findViewById(R.id.elapsedTextView)).setText("");

		} catch (NullPointerException e) {
			// Each catch turns the stack trace into text and writes it through MyLog, prefixed
			// with the class name.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			MyLog.out(AppCommon.getInstance(), this.getClass().getSimpleName() + ":" + sw.toString());
		} catch (IllegalArgumentException e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			MyLog.out(AppCommon.getInstance(), this.getClass().getSimpleName() + ":" + sw.toString());
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			MyLog.out(AppCommon.getInstance(), this.getClass().getSimpleName() + ":" + sw.toString());
		}
	}

    @Override
	public void onStop() {
		super.onStop();
		// Dropping the ticker means it is rebuilt by the next onStart before onResume posts it
		// again.
		mTicker = null;
		mHandler = null;
	}

    @Override
	public void onPause() {
		super.onPause();
		// Uses the Handler made in onResume, so this relies on onResume having run first.
		mHandler.removeCallbacks(mTicker);
	}

    @Override
	public void onResume() {
		super.onResume();
		// A fresh Handler on each resume; posting runs the ticker immediately, and the ticker then
		// schedules itself on the next whole second.
		mHandler = new Handler();
		mHandler.post(mTicker);
	}

	/**
	 * This tab only displays times, so it writes nothing into the service record.
	 */
	@Override
	void setServiceRecord(UserDataBase.ServiceData json) throws Exception{
	}

	@Override
	boolean isNotEmptyRecord(boolean replace) {
		// Always reports no entered data, since nothing on this tab is editable.
		boolean allEmpty = false;

		return allEmpty;
	}

	@Override
	protected String getTAG() {
		return "TabElapsedTimeFragment";
	}

}
