/*
 * Shows read-only instruction text for the current service; it adds nothing to the saved record
 * and never counts as filled. onCreateView builds the text from the record's service and user
 * data.
 */
package jp.co.syrator.carewing2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabSijiFragment extends TabCommonFragment {
	private String show_siji;

	public static TabSijiFragment newInstance(boolean begin, int connectId) {
		TabSijiFragment fragment = new TabSijiFragment();
		Bundle args = new Bundle();
		args.putBoolean("editmode", begin);
		args.putInt("connectid", connectId);
		fragment.setArguments(args);
		return fragment;
	}
	
    @Override
	void setServiceRecord(UserDataBase.ServiceData record) throws Exception {
	}

	@Override
	boolean isNotEmptyRecord(boolean isFinishServiceTime) {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
		View ret = inflater.inflate(R.layout.tab_sijisyo, container, false);
        // With a positive hold_seq, a row holding getSasekiSiji text is put first in the content
        // layout, above the views it already has.
        if (currentRecord.service.hold_seq > 0) {
            LinearLayout container_layout = (LinearLayout) ret.findViewById(R.id.sijiContentLinearLayout);
            // The container is passed only for layout parameters; the row is added by hand below.
            TextView textView = (TextView)inflater.inflate(R.layout.siji_row, container, false);
            textView.setText(currentRecord.service.getSasekiSiji());
            container_layout.addView(textView, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0F));
        }
        show_siji = "";
        // A set display time comes first, with a blank line before the instructions; with no
        // riyousya the text stays empty even when a time is set.
        if (currentRecord.service.ShowServiceTeikyouTime != null) {
            if (currentRecord.riyousya != null)
                show_siji = currentRecord.service.ShowServiceTeikyouTime + "\n\n" + currentRecord.riyousya.siji;
        } else {
            if (currentRecord.riyousya != null)
                show_siji = currentRecord.riyousya.siji;
        }
        TextView tv = (TextView)ret.findViewById(R.id.sijisyoText);
        tv.setText(show_siji);
        return ret;
	}

	@Override
	protected String getTAG() {
		return TAG;
	}

	private static final String TAG = "TabSijiFragment";
}
