/*
 * Edits the travel time of a service record as separate hour and minute buttons, each opening a
 * pick list dialog. The total in minutes is kept as a string in the static field time.
 * onCreateView splits it for display, the dialog callbacks rebuild it through setTime, and
 * setServiceRecord and isNotEmptyRecord read it back. Because time is static, it is shared by
 * every instance of this class.
 */
package jp.co.syrator.carewing2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.Locale;

public class TabIdouFragment extends TabCommonFragment implements
		View.OnClickListener {

	Button bt1;
	Button bt2;

	/**
	 * Total travel minutes as a decimal string, e.g. "135" for 2 h 15 min.
	 */
	static String time = "";

	public static TabIdouFragment newInstance(int connectid) {
		TabIdouFragment fragment = new TabIdouFragment();

		Bundle args = new Bundle();
		args.putInt("connectid", connectid);

		fragment.setArguments(args);

		return fragment;
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

    	View v = inflater.inflate(R.layout.tab_idou, container, false);

		restoreRecord();

		// The record stores whole minutes; 135 is shown below as hour "2" and minutes "15".
		time = Integer.valueOf(currentRecord.service.mService.idouTime).toString();
		bt1 = (Button) (v.findViewById(R.id.idouHButton));
		bt2 = (Button) (v.findViewById(R.id.idouMButton));
		int itime = 0;
		if(!time.equals("")){
			itime = Integer.parseInt(time);
			String h = String.format(Locale.US, "%d", itime/60);
			String m = String.format(Locale.US, "%02d", itime%60);

			bt1.setText(h);
			bt2.setText(m);
		}else{
			bt1.setText("");
			bt2.setText("");
		}
		bt1.setOnClickListener(this);
		bt2.setOnClickListener(this);

        return v;
    }

	/**
	 * 移動時間を設定
	 * @param hour
	 * @param min
	 */
	private static void setTime(String hour,String min){
		int itime = 0;
		try {
			itime += (60 * Integer.parseInt(hour));
		} catch (Exception e) {
		}
		try {
			itime += Integer.parseInt(min);
		} catch (Exception e) {
		}
		time = String.format("%d", itime);
	}

	@Override
	void setServiceRecord(UserDataBase.ServiceData json) throws Exception {
		// A cancelled service keeps whatever travel time json already holds.
		if (!isServiceCanceled()) {
			try {
				json.mService.idouTime = Integer.parseInt(time);
			}
			catch (Exception e){
				// An unparsable time string is saved as 0 minutes.
				json.mService.idouTime = 0;
			}
		}
	}

	@Override
	boolean isNotEmptyRecord(boolean replace) {
		boolean hasTravelTime = false;

		int itime = 0;
		try {
			itime = Integer.parseInt(time);
		} catch (Exception e) {
		}
		// Zero or an unparsable value counts as no travel time.
		if(itime > 0){
			hasTravelTime = true;
		}
		return hasTravelTime;
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.idouHButton){
			// Hours offered are 0 to 23; the minute list below offers 00 to 59, zero-padded.
			String selectList[] = new String[24];
			for(int c=0;c<selectList.length;c++){
				selectList[c]=String.format("%d",c);
			}
			SelectHourDialog dialog = SelectHourDialog.newInstance("",selectList,-1);
			// The dialog finds this fragment through its target to deliver the picked value.
			dialog.setTargetFragment(TabIdouFragment.this, 0);
			dialog.show(getFragmentManager(), "selectHour");
		}
		if(v.getId()==R.id.idouMButton){
			String selectList[] = new String[60];
			for(int c=0;c<selectList.length;c++){
				selectList[c]=String.format("%02d",c);
			}
			SelectMinuteDialog dialog = SelectMinuteDialog.newInstance("",selectList,-1);
			dialog.setTargetFragment(TabIdouFragment.this, 0);
			dialog.show(getFragmentManager(), "selectMinute");
		}
	}

	public static class SelectHourDialog extends MySelectDialogFragment {
		public static SelectHourDialog newInstance(String title,
				String[] items, int num) {
			SelectHourDialog dialog = new SelectHourDialog();

			dialog.setArgs(title, items, num);

			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Reads the same item array back from its arguments under "items" and passes the
			// clicked index, so the list shown and the value applied match.
			TabIdouFragment fragment = (TabIdouFragment) getTargetFragment();
			Bundle args = getArguments();
			fragment.setHour(args.getStringArray("items"), which);
			dialog.dismiss();
		}
	}
	private void setHour(String[] srcArray, int arrayIdx) {
		bt1.setText(srcArray[arrayIdx]);
		// Picking only an hour fills the minutes with "00" so the button pair always shows a
		// complete time.
		if(bt2.getText().toString().equals("")){
			bt2.setText("00");
		}
		setTime(bt1.getText().toString(), bt2.getText().toString());
	}

	public static class SelectMinuteDialog extends MySelectDialogFragment {
		public static SelectMinuteDialog newInstance(String title,
				String[] items, int num) {
			SelectMinuteDialog dialog = new SelectMinuteDialog();

			dialog.setArgs(title, items, num);

			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			TabIdouFragment fragment = (TabIdouFragment) getTargetFragment();
			Bundle args = getArguments();
			fragment.setMinute(args.getStringArray("items"), which);
			dialog.dismiss();
		}
	}
	/**
	 * Unlike setHour, this does not fill an empty hour button; setTime then counts the empty hour
	 * as 0.
	 */
	private void setMinute(String[] srcArray, int arrayIdx) {
		bt2.setText(srcArray[arrayIdx]);
		setTime(bt1.getText().toString(), bt2.getText().toString());
	}

	@Override
	protected String getTAG() {
		return "TabIdouFragment";
	}
}
