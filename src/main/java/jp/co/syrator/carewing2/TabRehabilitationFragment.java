/*
 * Lets the user pick a count from 0 to 9 in a selection dialog and writes it to the record's
 * riha_count on save. The count starts from the stored record, is shown on the button, and comes
 * back from SelectDialog through the target fragment into setCount.
 */
package jp.co.syrator.carewing2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class TabRehabilitationFragment extends TabCommonFragment implements View.OnClickListener {

	Button btn;
	/**
	 * Both the count and the index into items; it stays 0 when the record has no mService.
	 */
	int riha_v = 0;
	final String[] items = new String [] {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };

	public static TabRehabilitationFragment newInstance(int connectId) {
		TabRehabilitationFragment fragment = new TabRehabilitationFragment();
		Bundle args = new Bundle();
		args.putInt("connectid", connectId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        restoreRecord();

        if (currentRecord.service.mService != null)
            riha_v = currentRecord.service.mService.riha_count;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View ret = inflater.inflate(R.layout.tab_riha, container, false);

		btn = (Button)ret.findViewById(R.id.button1);
		// A negative count shows an empty label.
		btn.setText(riha_v < 0 ? "" : items[riha_v]);
		btn.setOnClickListener(this);

		return ret;
	}

	public void onClick(View v) {
		SelectDialog dlg = SelectDialog.newInstance("", items, riha_v);
		dlg.setTargetFragment(this, 0);
		dlg.show(getFragmentManager(), "select");
	}

	private static final String TAG = "TabRehabilitationFragment";

	public static class SelectDialog extends MySelectDialogFragment {
		public static SelectDialog newInstance(String initv, String[] listd, int callerpos) {
			SelectDialog dlg = new SelectDialog();
			dlg.setArgs(initv, listd, callerpos);
			return dlg;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			((TabRehabilitationFragment)getTargetFragment()).setCount(which);
			dialog.dismiss();
		}
	}

	@Override
	void setServiceRecord(UserDataBase.ServiceData record) throws Exception {
		// A canceled service keeps whatever count the record already had.
		if (!isServiceCanceled())
			record.mService.riha_count = riha_v;
	}

	@Override
	boolean isNotEmptyRecord(boolean isFinishServiceTime) {
		// Zero counts as empty.
		return riha_v > 0;
	}

	protected String getTAG() {
		return TAG;
	}

	private void setCount(int which) {
		btn.setText(items[which]);
		riha_v = which;
	}
}
