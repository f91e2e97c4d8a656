/*
 * Edits a list of priced add-on items for the current service: an item is picked from the master
 * dictionary, given a quantity, and shown in a row whose column depends on its calculation class.
 * The rows live in the static mList and mAdapter so the static dialogs can reach them through
 * getData, addData and update; onCreateView rebuilds both from the stored record each time. Adding
 * runs SelectDialog, AddRecord, AddRecordDialog and newValue in that order, and tapping a row's
 * radio button opens EditvalueDialog for that position. setServiceRecord turns the rows back into
 * MedicalAddInfo entries.
 */
package jp.co.syrator.carewing2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TabSagakuJippiFragment extends TabCommonFragment implements
		View.OnClickListener {
	@Override
	void setServiceRecord(UserDataBase.ServiceData record) throws Exception {
		if (!isServiceCanceled()) {
			// The stored list is replaced, not merged, so rows no longer shown drop out of the
			// record.
			record.mService.sagakujippi = new ArrayList<UserDataBase.MedicalAddInfo>();
			if (TabSagakuJippiFragment.mList != null) {
				for (SagituListData data : mList) {
					UserDataBase.MedicalAddInfo item = currentRecord.new MedicalAddInfo();
					item.code = data.code;
					// parseInt throws NumberFormatException for a value that is not a whole
					// number, and it leaves through the declared throws.
					item.suuryou = Integer.parseInt(data.value);
					item.kubunn = data.pos;
					record.mService.sagakujippi.add(item);
				}
			}
		}
	}

	@Override
	boolean isNotEmptyRecord(boolean isFinishServiceTime) {
		// mList is null until a view has been created, which counts as empty.
		return mList != null && mList.size() > 0;
	}

	/**
	 * Static so the static dialog classes can reach the rows; shared by every instance and
	 * replaced on each onCreateView.
	 */
	static ArrayList<SagituListData> mList;
	static ArrayAdapter<SagituListData> mAdapter;

	public static TabSagakuJippiFragment newInstance(int connectId) {
		TabSagakuJippiFragment fragment = new TabSagakuJippiFragment();
		Bundle args = new Bundle();
		args.putInt("connectid", connectId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Dropped first so the update calls made by setInitDate do not notify the adapter of the
		// old list; the rows show once the new adapter is set.
		mAdapter = null;
		restoreRecord();
		View ret = inflater.inflate(R.layout.tab_jippi, container, false);

		Button b = (Button) ret.findViewById(R.id.jippiAddButton);
		b.setOnClickListener(this);
		ListView listView = (ListView) ret.findViewById(R.id.listView1);
		// A fresh list each time the view is built, so rows come only from the stored record.
		mList = new ArrayList<SagituListData>();

		if (currentRecord.service.mService.sagakujippi != null) {
			// Every stored code must be in mRiyouryouDict, because setInitDate reads its
			// keisan_kubunn.
			setInitDate();
		}
		mAdapter = new ListViewAdapter(getActivity(), R.layout.jippi_row, mList,
				this);
		listView.setAdapter(mAdapter);
		return ret;
	}

	public void onClick(View view) {
		if (view.getId() == R.id.jippiAddButton) {
			// With no master loaded, four fixed entries are put in, codes "0001" to "0004": the
			// first two with class 201, the last two with 211, all flags on.
			if (currentRecord.mRiyouryouDict == null) {
				currentRecord.mRiyouryouDict = new HashMap<String,UserDataBase.MedicalRiyouryouMaster>();
				UserDataBase.MedicalRiyouryouMaster r = currentRecord.new MedicalRiyouryouMaster();
				r.code = "0001";
				r.keisan_kubunn = 201;
				r.name = "注射Ａ";
				r.flags = new boolean[] {true, true, true, true};
				currentRecord.mRiyouryouDict.put(r.code, r);
				r = currentRecord.new MedicalRiyouryouMaster();
				r.code = "0002";
				r.keisan_kubunn = 201;
				r.name = "注射Ｂ";
				r.flags = new boolean[] {true, true, true, true};
				currentRecord.mRiyouryouDict.put(r.code, r);
				r = currentRecord.new MedicalRiyouryouMaster();
				r.code = "0003";
				r.keisan_kubunn = 211;
				r.name = "送迎交通費";
				r.flags = new boolean[] {true, true, true, true};
				currentRecord.mRiyouryouDict.put(r.code, r);
				r = currentRecord.new MedicalRiyouryouMaster();
				r.code = "0004";
				r.keisan_kubunn = 211;
				r.name = "超過料金";
				r.flags = new boolean[] {true, true, true, true};
				currentRecord.mRiyouryouDict.put(r.code, r);
			}
			List<String> list = new ArrayList<String>();
			// An entry is offered only if its flag for the service type is on and today lies
			// inside its validity dates.
			for (Map.Entry<String,UserDataBase.MedicalRiyouryouMaster> entry: currentRecord.mRiyouryouDict.entrySet()) {
				UserDataBase.MedicalRiyouryouMaster value  = entry.getValue();
				boolean active;
				String serviceCode = currentRecord.service.serviceCode;
				// The flag index follows the service code: exactly 961001 uses 1, codes starting
				// with 13 use 2, codes starting with 63 use 3, all others use 0.
				if (serviceCode.equals("961001")) {
			    	active = value.flags[1];
				} else if (serviceCode.startsWith("13")) {
			    	active = value.flags[2];
			    } else if (serviceCode.startsWith("63")) {
			    	active = value.flags[3];
			    } else {
			    	active = value.flags[0];
				}
			    // The start must be strictly before now while the end may equal now; a missing
			    // bound is not checked.
			    Date today = new Date();
			    if (value.yukou_start != null && value.yukou_end != null) {
			    	active &= (value.yukou_start.before(today) && !today.after(value.yukou_end));
			    } else {
			        if (value.yukou_start != null) {
				    	active &= value.yukou_start.before(today);
			        } else if (value.yukou_end != null) {
				    	active &= !today.after(value.yukou_end);
			        }
			    }
			    if (active) {
			    	// Shown as "code name"; SelectDialog takes back the text before the first
			    	// space as the code, so codes must not contain spaces.
			    	list.add(value.code + " " + value.name);
			    }
			}
			// Plain string order, so equal-length codes sort by code: "0002 ..." comes before
			// "0010 ...".
			Collections.sort(list, new listComparator());
			
			SelectDialog dlg = SelectDialog.newInstance("", list.toArray(new String[0]), -1);
			dlg.setTargetFragment(this, 0);
			dlg.show(getFragmentManager(), "addSelect");
		} else if (view instanceof RadioButton) {
			// The position comes from the tag set in getView; the button is unchecked at once, so
			// it acts as a tap target and never stays selected.
			int pos = (Integer) view.getTag();
			((RadioButton) view).setChecked(false);
			SagituListData item = TabSagakuJippiFragment.getData(pos);
			UserDataBase.MedicalRiyouryouMaster r = currentRecord.mRiyouryouDict.get(item.code);
			String currval = item.value;
			EditvalueDialog dlg = EditvalueDialog.newInstance(r.name,
					r.keisan_kubunn, currval, pos);
			dlg.setTargetFragment(this, 0);
			dlg.show(getFragmentManager(), "editDialog");
		}
	}

	private void AddRecord(String code) {
		UserDataBase.MedicalRiyouryouMaster r = currentRecord.mRiyouryouDict.get(code);
		// Starts with an empty value; onInputValue reads the code back from the arguments under
		// "code".
		AddRecordDialog dlg = AddRecordDialog.newInstance(r.name, r.keisan_kubunn, "", r.code);
		dlg.setTargetFragment(this, 0);
		dlg.show(getFragmentManager(), "addInput");
	}

	public static class SelectDialog extends MySelectDialogFragment {
		public static SelectDialog newInstance(String initv, String[] listd,
				int callerpos) {
			SelectDialog dlg = new SelectDialog();
			dlg.setArgs(initv, listd, callerpos);
			return dlg;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String [] list = getArguments().getStringArray("items");
			// Cuts off the name after the first space, leaving the dictionary key.
			String code = list[which].split(" ")[0];
			dialog.dismiss();
			((TabSagakuJippiFragment) getTargetFragment()).AddRecord(code);
		}
	}

	public static class AddRecordDialog extends InputValueDialogFragment {

		public static AddRecordDialog newInstance(String prompt, int keisan_kubunn, String val, String code) {
			AddRecordDialog dlg = new AddRecordDialog();
			dlg.setArgs(prompt, keisan_kubunn, val, code);
			return dlg;
		}

		@Override
		void onInputValue(final String input, final int keisankubunn) {
			((TabSagakuJippiFragment) getTargetFragment()).newValue(input, keisankubunn, getArguments().getString("code"), getArguments().getString("name"));
		}
		
	}

	public static class EditvalueDialog extends InputValueDialogFragment {
		/**
		 * Builds arguments under the keys "name", "kubun", "initv" and "pos", for use with
		 * newInstance(Bundle).
		 */
		public static Bundle newArgs(String prompt, int keisan_kubunn,
				String initv, int pos) {
			Bundle args = new Bundle();
			args.putString("name", prompt);
			args.putInt("kubun", keisan_kubunn);
			args.putString("initv", initv);
			args.putInt("pos", pos);
			return args;
		}

		public static EditvalueDialog newInstance(String prompt,
				int keisan_kubunn, String initv, int pos) {
			EditvalueDialog dlg = new EditvalueDialog();
			dlg.setArgs(prompt, keisan_kubunn, initv);
			// The row position is added after setArgs so setValue can find the row.
			dlg.getArguments().putInt("pos", pos);
			return dlg;
		}

		public static EditvalueDialog newInstance(Bundle args) {
			EditvalueDialog dlg = new EditvalueDialog();
			dlg.setArguments(args);
			return dlg;
		}

		/**
		 * Writes the new text into the shared row and notifies the adapter; pos must still index
		 * mList.
		 */
		private void setValue(String value) {
			SagituListData item = TabSagakuJippiFragment.getData(getArguments()
					.getInt("pos"));
			item.value = value;
			TabSagakuJippiFragment.update();
		}

		@Override
		void onInputValue(final String input, final int keisankubunn) {
			setValue(input);
		}
	}

	/**
	 * One row: value is the quantity as text, pos picks the column it shows in and is saved as
	 * kubunn.
	 */
	public class SagituListData {
		String code;
		String value;
		String itemName;
		int pos;
	}

	/**
	 * The int argument becomes the row's pos, which picks the display column in getView and is
	 * saved as kubunn.
	 */
	public void newValue(String value, int pos, String code, String itemName) {
		SagituListData data = new SagituListData();
		data.code = code;
		data.itemName = itemName;
		data.value = value;
		data.pos = pos;
		addData(data);
	}

	public static class ListViewAdapter extends ArrayAdapter<SagituListData> {
		private final LayoutInflater mInflater;
		View.OnClickListener listener;

		public ListViewAdapter(Context context, int res,
				List<SagituListData> objects, View.OnClickListener listener) {
			super(context, 0, objects);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.listener = listener;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			ViewHolder holder;

			// A recycled row reuses the holder stored in its tag, so findViewById runs only for
			// new rows.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.jippi_row, null);

				// Creates a ViewHolder and stores references to the child
				// views we want to bind data to.
				holder = new ViewHolder();
				holder.textView1 = (TextView) view
						.findViewById(R.id.textView1);
				holder.textView2 = (TextView) view
						.findViewById(R.id.textView2);
				holder.textView3 = (TextView) view
						.findViewById(R.id.textView3);
				holder.textView4 = (TextView) view
						.findViewById(R.id.textView4);
				holder.radioButton1 = (RadioButton) view
						.findViewById(R.id.radioButton1);

				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			SagituListData item = getItem(position);
			holder.textView1.setText(item.itemName);
			// The value appears in one column only: pos 0 in textView2, pos 1 in textView3, pos 2
			// in textView4 as a time; any other pos shows in none.
			holder.textView2
					.setText(item.pos == 0 ? item.value
							: "");
			holder.textView3
					.setText(item.pos == 1 ? item.value
							: "");
			String s = item.pos == 2 ? MakeTimeStr(item.value) : "";
			holder.textView4.setText(s);
			// Set on every bind, because a recycled row can stand at a new position.
			holder.radioButton1.setTag(Integer.valueOf(position));
			holder.radioButton1.setOnClickListener(this.listener);

			return view;
		}

		/**
		 * Turns minutes as text into a display string: 45 gives "45", 5 gives "05", 125 gives
		 * "2:05" (125 / 60 = 2, 125 % 60 = 5).
		 */
		private String MakeTimeStr(String minutes) {
			int min = Integer.parseInt(minutes);
			if (min < 60) {
				return String.format(Locale.US, "%02d", min);
			}
			return String.format(Locale.US, "%d:%02d", min / 60, min % 60);
		}

		static class ViewHolder {
			TextView textView1;
			TextView textView2;
			TextView textView3;
			TextView textView4;
			RadioButton radioButton1;
		}
	}

	public static void setAllData(ArrayList<SagituListData> list) {
		mList = list;
	}

	public static List<SagituListData> getAllData() {
		return mList;
	}

	public static SagituListData getData(int pos) {
		return mList.get(pos);
	}

	public void setInitDate() {
		for(UserDataBase.MedicalAddInfo info : currentRecord.service.mService.sagakujippi) {
			UserDataBase.MedicalRiyouryouMaster r = currentRecord.mRiyouryouDict.get(info.code);
			// Class 201 goes to column 0, 211 to column 1, any other to column 2 as a time; e.g.
			// stored suuryou 3 with class 211 becomes value "3" at pos 1.
			newValue(Integer.toString(info.suuryou), r.keisan_kubunn == 201 ? 0 : (r.keisan_kubunn == 211 ? 1 : 2), r.code, r.name);
		}
	}

	public static void addData(SagituListData data) {
		// mList must exist, so onCreateView must have run.
		mList.add(data);
		update();
	}

	// データが変更されたときは、呼び出さなきゃダメみたい
	public static void update() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	protected String getTAG() {
		return TAG;
	}

	private static final String TAG = "TabSagakuJippiFragment";

	/**
	 * Natural String order, the same as sorting with no comparator.
	 */
	private class listComparator implements Comparator<String> {

		@Override
		public int compare(String s, String t) {
			return s.compareTo(t);
		}
		
	}
}
