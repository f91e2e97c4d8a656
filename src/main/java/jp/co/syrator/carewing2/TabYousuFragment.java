/*
 * Shows each health-check entry of the shared currentRecord as a grid row of name and chosen
 * value, and lets the user change it through a dialog. onCreateView first makes
 * currentRecord.service.healthSelected match healthCheckLists, then builds mList and the adapter.
 * onItemClick opens a choice dialog whose callback calls selectItem, which writes the choice back
 * into healthSelected and refreshes the grid. mList, mAdapter and currentRecord are shared by
 * these steps, so onCreateView must have run before any click or dialog callback. onPause marks
 * the record as holding data when any row has a value.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

public class TabYousuFragment extends TabCommonFragment
									implements AdapterView.OnItemClickListener {

	private static final String	TAG = "TabVitalFragment";

	private ArrayList<ListData>	mList			= null;
	private GridAdapter			mAdapter		= null;

	/**
	 * Of the three arguments, only "readMode" is read in this class, by onItemClick.
	 */
	public static TabYousuFragment newInstance(boolean editMode, int connectId, boolean readMode) {
		TabYousuFragment frag = new TabYousuFragment();
		Bundle args = new Bundle();
		args.putBoolean("editmode", editMode);
		args.putInt("connectid", connectId);
		args.putBoolean("readMode", readMode);
		frag.setArguments(args);

		return frag;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		restoreRecord();
		mList = new ArrayList<ListData>();

		ListData d;
		
		// With no service the grid is left empty, since every step that fills mList sits inside
		// this check.
		UserDataBase.ServiceData service = currentRecord.service;

		if ( service != null) {
			// A missing check list is replaced by an empty one, so the loops below run zero times
			// and healthSelected becomes a zero-length array.
			if ( currentRecord.healthCheckLists == null) {
				currentRecord.healthCheckLists = new ArrayList<UserDataBase.HealthCheck>();
			}
			// Each stored value is seeded from defval, which uses the same encoding as below; a
			// non-zero defval of 2, for example, later shows the second choice.
			if ( currentRecord.service.healthSelected == null) {
				currentRecord.service.healthSelected = new int[currentRecord.healthCheckLists.size()];
				for ( int i = 0; i < currentRecord.healthCheckLists.size(); i++) {
					UserDataBase.HealthCheck h = currentRecord.healthCheckLists.get(i);
					currentRecord.service.healthSelected[i] = h.defval;
				}
			}
			
			// When more checks exist than stored values, the array is grown and the kept values
			// copied. New slots get 0, not defval, so a check with a non-zero defval then gets
			// selected -1 and its row shows an empty value.
			if ( service.healthSelected.length < currentRecord.healthCheckLists.size()) {
				int[] selected = new int[currentRecord.healthCheckLists.size()];
				int i = 0;
				for ( ; i < service.healthSelected.length; i++) {
					selected[i] = service.healthSelected[i];
				}
				for ( int j = i; j < currentRecord.healthCheckLists.size(); j++) {
					selected[j] = 0;
				}
				service.healthSelected = selected;
			}
			
			
			// Checks whose name begins with "#" get no row, so mList positions can differ from
			// healthCheckLists indexes; pos keeps the latter. With checks [#a, b], mList[0].pos is
			// 1.
			for ( int i = 0; i < currentRecord.healthCheckLists.size(); i++) {
				UserDataBase.HealthCheck h = currentRecord.healthCheckLists.get(i);
				if ( h.name.startsWith("#") == false) {
					d = new ListData();
					d.name = h.name;
					// With a non-zero defval the list has no blank entry and the stored value is
					// 1-based (stored 2 gives index 1). With defval 0 an empty first entry is
					// added and the stored value is the index itself, 0 meaning blank. selectItem
					// reverses this.
					if ( h.defval != 0) {
						d.items = new String[h.selections.size()];
						for ( int j = 0; j < h.selections.size(); j++) {
							d.items[j] = h.selections.get(j);
						}
						d.selected = service.healthSelected[i] - 1;
					}
					else {
						d.items = new String[h.selections.size() + 1];
						d.items[0] = "";
						int j = 0;
						for ( ; j < h.selections.size(); j++) {
							d.items[j + 1] = h.selections.get(j);
						}
						d.selected = service.healthSelected[i];
					}
					d.pos = i;
					mList.add(d);
				}
			}

		}

		View view = inflater.inflate(R.layout.tab_yousu, container, false);

		GridView listView = (GridView) view.findViewById(R.id.gridView1);
		mAdapter = new GridAdapter(getActivity(), R.layout.select_row, mList);
		listView.setAdapter(mAdapter);
		listView.requestFocus();
		listView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onPause() {
		super.onPause();

		// ORed in so that once the record is flagged as holding data, a later visit with nothing
		// selected does not clear it.
		currentRecord.service.isExistDataRoomRec |= isNotEmptyRecord(false);
		try {
			setServiceRecord(currentRecord.service);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Editing is allowed when not in read mode or when AppCommon.isOrix() is true, and is then
		// still blocked when kannnaiLimitCheck reports a limit.
		boolean readMode = getArguments().getBoolean("readMode");
		boolean supportKannaiLimit = currentRecord.isSupportKannaiLimit();
		boolean isLimited = AppCommon.kannnaiLimitCheck(getContext(), currentRecord.service.sd_num, currentRecord.service.recordFlag, supportKannaiLimit);
		ListData data = mList.get(position);
		if ( readMode == false || AppCommon.isOrix()) {	
			if ( isLimited == true) {
				return;
			}
			// Under that flag the row named 水分補給 gets the amount dialog; every other row gets a
			// single-choice list.
			if ( AppCommon.isOrix() && data.name.equals("水分補給")) {
				String[] array = new String[100];
				for (int i = 0; i < array.length; i++) {
					array[i] = i + "0cc";
				}
				YousuAmountOfWaterDialog dialog = YousuAmountOfWaterDialog.newInstance(data.items, data.selected, position);
				// Both dialogs cast their target back to TabYousuFragment and call selectItem on
				// it with the mList position passed here.
				dialog.setTargetFragment(getRootParentFragment(this), 0);
				dialog.show(getHostFragmentManager(), "selectItem");
				
			}
			else {
				SelectItemDialog dialog = SelectItemDialog.newInstance(data.name, data.items, data.selected, position);
				dialog.setTargetFragment(getRootParentFragment(this), 0);
				dialog.show(getHostFragmentManager(), "selectItem");
			}
		}
	}

	/**
	 * Climbs getParentFragment recursively and returns the topmost fragment, or target itself when
	 * it has no parent.
	 */
	private Fragment getRootParentFragment(Fragment target) {
		Fragment parent = target.getParentFragment();
		if ( parent == null) {
			return target;
		}
		else {
			return getRootParentFragment(parent);
		}
	}

	/**
	 * Falls back to the activity's support manager only while the fragment is added and the
	 * activity is not finishing; otherwise the result may be null.
	 */
	public FragmentManager getHostFragmentManager() {
	    FragmentManager fm = getFragmentManager();
	    if (fm == null && isAdded() && getActivity().isFinishing() == false) {
	        fm = getActivity().getSupportFragmentManager();
	    }
	    return fm;
	}
	
	/**
	 * which is the index into the row's items array; pos is the mList position, and data.pos maps
	 * it to the healthSelected slot. For a check with a non-zero defval, picking index 0 stores 1;
	 * for defval 0, picking index 0 (the blank) stores 0.
	 */
	private void selectItem(int which, int pos) {
		ListData data = mList.get(pos);
		data.selected = which;
		UserDataBase.HealthCheck healthCheck = currentRecord.healthCheckLists.get(data.pos);
		if ( healthCheck.defval != 0) {
			which++;
		}
		
		currentRecord.service.healthSelected[data.pos] = which;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	void setServiceRecord(UserDataBase.ServiceData service) throws Exception {
	}

	@Override
	boolean isNotEmptyRecord(boolean chk) {
		boolean ret = false;
		// Only selected > 0 counts, so index 0 counts as empty whether it is the blank entry or
		// the first choice of a list without one.
		for ( ListData d: mList) {
			if ( d.selected > 0) {
				ret = true;
				break;
			}
		}
		return ret;
	}

	@Override
	protected String getTAG() {
		return TAG;
	}


	private class ListData {
		String[]	items;
		String		name;
		int			selected = 0;
		int			pos;
	}
	
	private class GridAdapter extends ArrayAdapter<ListData> {
		private LayoutInflater inflater;
		
		public GridAdapter(Context context, int resourceId, List<ListData> objects) {
			super(context, resourceId, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String selectName;
			ListData item = getItem(position);
			// A selected of -1 (from a padded slot) or one past the end of items yields an empty
			// value instead of an exception.
			if ( item != null && item.selected >= 0 && item.items.length - 1 >= item.selected) {
				selectName = item.items[item.selected];
			}
			else {
				selectName = "";
			}
			ViewHolder holder;
			// Rows are reused by the GridView; the holder stored as the view's tag avoids
			// repeating the findViewById lookups.
			if (convertView == null) {
				// Inflate the view
				convertView = inflater.inflate(R.layout.select_row, null);

				// Setup view holder pattern
				holder = new ViewHolder();
				holder.button	= (Button)convertView.findViewById(R.id.button1);
				holder.text	= (TextView)convertView.findViewById(R.id.textView1);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.button.setText(item.name);
			holder.text.setText(selectName);

			return convertView;
		}
	}
	
	private class ViewHolder {
		public Button button;
		public TextView text;
	}

	static public class SelectItemDialog extends DialogFragment implements DialogInterface.OnClickListener {
		private static final String	ARGS_TITLE		= "title";
		private static final String ARGS_POSITION	= "position";
		private static final String	ARGS_ITEMS		= "items";
		private static final String	ARGS_SELINDEX	= "selIndex";

		public static SelectItemDialog newInstance(String title, String[] items, int selIndex, int position) {
			SelectItemDialog dialog = new SelectItemDialog();
			Bundle args = new Bundle();
			args.putString(ARGS_TITLE, title);
			args.putStringArray(ARGS_ITEMS, items);
			args.putInt(ARGS_SELINDEX,selIndex);
			args.putInt(ARGS_POSITION, position);
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getArguments().getString(ARGS_TITLE));
			builder.setSingleChoiceItems(getArguments().getStringArray(ARGS_ITEMS),
							getArguments().getInt(ARGS_SELINDEX), this);
			Dialog dialog = builder.create();

			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the tapped list index, matching the items array passed to newInstance.
			TabYousuFragment frag = (TabYousuFragment)getTargetFragment();
			frag.selectItem(which, getArguments().getInt(ARGS_POSITION));
			dialog.dismiss();
		}
		
		@Override
		public void show(FragmentManager manager, String tag) {
			// Committing after the state is saved or the manager is destroyed would throw, so in
			// those cases the dialog is quietly not shown.
			if ( manager.isDestroyed() != true && manager.isStateSaved() != true) {
				super.show(manager, tag);
			}
		}
	}

	static public class YousuAmountOfWaterDialog extends CommonFragmentActivity.AmountInputDialog {

		public static YousuAmountOfWaterDialog newInstance(String[] items, int selIndex, int pos) {
			YousuAmountOfWaterDialog dialog = new YousuAmountOfWaterDialog();
			String title = "水分補給";
			Bundle args = setArgs(title, items,selIndex);
			args.putInt("pos", pos);
			dialog.setArguments(args);
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button records a value, using the parent dialog's getSelectItem;
			// the negative button just closes.
			switch (which) {
			case Dialog.BUTTON_POSITIVE:
				{
					int pos = getArguments().getInt("pos");
					TabYousuFragment frag = (TabYousuFragment)getTargetFragment();
					frag.selectItem(getSelectItem(), pos);
					dialog.dismiss();
				}
				break;
			case Dialog.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}
	}
}
