/*
 * Builds the medical tab: a qualification radio group with a reset button, two hour/minute buttons
 * for extra time, and one checkbox per service item in a table. Values are read from the restored
 * record in onCreateView. Edits stay in the views and in extime until setServiceRecord copies them
 * back to the record. The hour and minute dialogs call back through their target fragment into
 * setHour/setMinute, which recompute extime. The views, lists and extime are static, so the most
 * recently created view is the one every instance reads and writes.
 */
package jp.co.syrator.carewing2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TabIryouFragment extends TabCommonFragment implements View.OnClickListener{
	private final static String TAG="TabIryouFragment";

	Button bt1, bt2;

	/**
	 * Group number for each item index: 0 is free, 1 to 3 are mutually exclusive within the group,
	 * and 4 excludes every other group. The number also picks the text colour from colors, where
	 * slot 0 keeps the default colour.
	 */
	static final int groups[] = {0, 0, 0, 0, 0, 1, 1, 2, 2, 2, 2, 2, 3, 3, 0, 0, 4, 4, 4};
	static final int colors[] = {0, 0xffaa55aa, 0xff00aaaa, 0xffaa0055, 0xff0055aa};

	/**
	 * Extra time in total minutes as a decimal string, e.g. "95" for 1:35.
	 */
	static String extime = "";
	static List<CheckBox> cblist;
	
	final static String skname[] = {"資格なし", "看護師", "准看護師", "PT/OT/ST"};
	/**
	 * Maps a qualification index to its radio id; index 0 has no button, so it means nothing
	 * checked.
	 */
	final static int skradio[] = {0, 
			R.id.radioButton1,
			R.id.radioButton2,
			R.id.radioButton3
			};
	
	static List<RadioButton> rblist;
	
	// サービスに登録された資格
	static int sikaku = 0;
	static RadioGroup rbgroup = null;
	
	public static TabIryouFragment newInstance(int id) {
		TabIryouFragment fragment = new TabIryouFragment();
		Bundle args = new Bundle();
        args.putInt("connectid", id);
        fragment.setArguments(args);
        return fragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.tab_iryou, container, false);

		restoreRecord();
		rblist = new ArrayList<RadioButton>();
		// rblist is filled in skradio order so a qualification index can be used directly as a
		// list index; slot 0 holds null.
		for(int i = 0; i < skradio.length; i++){
			if(skradio[i] == 0){
				rblist.add(null);
			}
			else{
				rblist.add((RadioButton)v.findViewById(skradio[i]));
			}
		}
		UserDataBase.ServiceData sd = currentRecord.service;
		sikaku = sd.mService.sikaku;		
		Button btr = (Button)v.findViewById(R.id.resetButton);
		btr.setText("リセット(" + skname[sd.mService.sikaku] + ")");
		// Reset re-selects the registered qualification, or clears the group when index 0 has no
		// button. rbgroup is assigned below, which is before any click can arrive.
		btr.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				RadioButton b = rblist.get(sikaku);
				if(b != null){
					b.setChecked(true);
				}
				else{
					rbgroup.clearCheck();
				}
			}
		});
		rbgroup = (RadioGroup)v.findViewById(R.id.RadioGroup1);
		rbgroup.check(skradio[sd.mService.sikaku_r]);
						
        // Splits total minutes into hour and zero-padded minute text, e.g. 95 gives "1" and "35".
        extime = Integer.valueOf(sd.mService.extraTime).toString();
        bt1 = (Button)v.findViewById(R.id.idouHButton);
        bt2 = (Button)v.findViewById(R.id.Button2);
        if(!extime.equals("")){
            int t = Integer.parseInt(extime);
            String ts1 = String.format("%d", t/60);
            String ts2 = String.format("%02d", t%60);
            bt1.setText(ts1);
            bt2.setText(ts2);
        } else{
        	bt1.setText("");
        	bt2.setText("");
        }
        bt1.setOnClickListener(this);
        bt2.setOnClickListener(this);
        
		cblist = new ArrayList<CheckBox>();
		String[] kasanNames = getActivity().getResources().getStringArray(R.array.iryou_kasan_names);
        TableLayout tl = (TableLayout)v.findViewById(R.id.tableLayout1);
        // Each item index also indexes groups, colors and kasanNames, so the item count must not
        // exceed the length of groups or of the name array.
        for(int i=0; i<sd.mService.items.length; i++){
        	TableRow tr = new TableRow(getActivity());
            TableRow.LayoutParams trparm = new TableRow.LayoutParams(
                    TableRow.LayoutParams.WRAP_CONTENT);
            tr.setLayoutParams(trparm);
            CheckBox cb = new CheckBox(getActivity());
            final int color = colors[groups[i]];
            if(color != 0){
            	cb.setTextColor(color);
            }
            cb.setText(kasanNames[i]);
            cb.setTag(i);
            cb.setChecked(sd.mService.items[i]);
            // Only a check enforces exclusivity; unchecking does nothing. The setChecked(false)
            // calls below therefore re-enter this listener without cascading.
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton b, boolean isChecked) {
					int p = (Integer)b.getTag();
					if(isChecked){
						// A free item clears every group-4 item but leaves other free items alone.
						if(groups[p] == 0){
							for(int i = 0; i < groups.length; i++){
								if(p != i && groups[i] == 4){
									cblist.get(i).setChecked(false);
								}
							}
						}
						else if(groups[p] != 0 && groups[p] != 4){
							for(int i = 0; i < groups.length; i++){
								if(p != i &&
										(groups[i] == groups[p] || groups[i] == 4)
								){
									cblist.get(i).setChecked(false);
								}
							}
						}
						else if(groups[p] == 4){
							for(int i = 0; i < groups.length; i++){
								if(p != i &&
										groups[i] != 4
								){
									cblist.get(i).setChecked(false);
								}
							}
						}
					}
				}
			});
            cblist.add(cb);
            tr.addView(cb);
            tl.addView(tr, i);
        }

        return v;
	}
	
	/**
	 * Recomputes extime as hours*60 + minutes, e.g. "2" and "05" give 125. A part that does not
	 * parse counts as 0. Locale.US keeps the digits ASCII so parseInt can read them back.
	 */
	private static void setTime(String sh, String sm) {
		int h = 0;
		int m = 0;
    	try{
    		h = Integer.parseInt(sh) * 60;
    	}
    	catch(Exception e){
        }
    	try{
    		m += Integer.parseInt(sm);
    	}
    	catch(Exception e){
        }
        extime = String.format(Locale.US, "%d", h + m);
	}

	@Override
	void setServiceRecord(UserDataBase.ServiceData s) throws Exception {
		if(isServiceCanceled()){
			return;
		}
    	try{
    		// Unparsable or empty extime is stored as 0.
    		s.mService.extraTime = Integer.parseInt(extime);
    	}
    	catch(Exception e){
    		s.mService.extraTime = 0;
        }
		for(int i=0; i<s.mService.items.length; i++){
			s.mService.items[i] = cblist.get(i).isChecked();
		}
		// Maps the checked radio id back to its skradio index. No selection gives -1, which
		// matches nothing, so sikaku_r stays 0.
		if(rbgroup != null){
			s.mService.sikaku_r = 0;
			int c = rbgroup.getCheckedRadioButtonId();
			for(int si = 0; si < skradio.length; si++){
				if(c == skradio[si]){
					s.mService.sikaku_r = si;
					break;
				}
			}
		}
	}

	@Override
	boolean isNotEmptyRecord(boolean empty) {
		// The record counts as non-empty when there is positive extra time, any checked item, or a
		// radio state that differs from the registered qualification (its button unchecked, or no
		// button checked at all).
		int i=0;
    	try{
    		i = Integer.parseInt(extime);
    		if(i > 0){
    			return true;
    		}
    	}
    	catch(Exception e){
        }
		for(i=0; i<cblist.size(); i++){
			if(cblist.get(i).isChecked()){
				return true;
			}
		}
		if(rbgroup != null){
			RadioButton b = rblist.get(sikaku);
			if(b != null && b.isChecked() == false){
				return true;
			}
			if(rbgroup.getCheckedRadioButtonId() == -1){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.idouHButton) {
			// 移動時間 時
			String[] in_items = new String[24];
			for(int i = 0; i < 24; i++){
				in_items[i] = String.format("%d", i);
			}
			// Hour choices run 0 to 23 and minute choices 00 to 59. The target fragment is how the
			// dialog finds this fragment to deliver the pick.
			SelectHourDialog d = SelectHourDialog.newInstance("", in_items, -1);
			d.setTargetFragment(this, 0);
			d.show(getFragmentManager(), "selectHour");
		}
		if(v.getId() == R.id.Button2) {
			// 移動時間 分
			String[] in_items = new String[60];
			for(int i = 0; i < 60; i++){
				in_items[i] = String.format("%02d", i);
			}
			SelectMinuteDialog d = SelectMinuteDialog.newInstance("", in_items, -1);
			d.setTargetFragment(this, 0);
			d.show(getFragmentManager(), "selectMinute");
		}
	}

	public static class SelectHourDialog extends MySelectDialogFragment {
		public static SelectHourDialog newInstance(String title, String[] items, int i) {
			SelectHourDialog dialog = new SelectHourDialog();
			dialog.setArgs(title, items, i);
			return dialog;
		}

		public void onClick(DialogInterface dialog, int which) {
			TabIryouFragment f = (TabIryouFragment)getTargetFragment();
			f.setHour(getArguments().getStringArray("items"), which);
            dialog.dismiss();
		}
	}
	private void setHour(String[] items, int which){
		bt1.setText(items[which]);
        // Fills in "00" when no minute has been chosen yet, so the minute button shows a value
        // along with the hour.
        if(bt2.getText().toString().equals("")){
    		bt2.setText("00");
    	}
        setTime(bt1.getText().toString(), bt2.getText().toString());
	}
	
	public static class SelectMinuteDialog extends MySelectDialogFragment {
		public static SelectMinuteDialog newInstance(String title, String[] items, int i) {
			SelectMinuteDialog dialog = new SelectMinuteDialog();
			dialog.setArgs(title, items, i);
			return dialog;
		}

		public void onClick(DialogInterface dialog, int which) {
			TabIryouFragment f = (TabIryouFragment)getTargetFragment();
			f.setMinute(getArguments().getStringArray("items"), which);
            dialog.dismiss();
		}
	}
	private void setMinute(String[] items, int which){
		bt2.setText(items[which]);
        setTime(bt1.getText().toString(), bt2.getText().toString());
	}

	@Override
	protected String getTAG() {
		return TAG;
	}
}
