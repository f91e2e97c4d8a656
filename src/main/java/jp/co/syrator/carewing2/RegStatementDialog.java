/*
 * Shows a dialog of stock phrases under collapsible group headings and reports the phrase the user
 * taps. newInstance packs an ordered map of group names to phrase lists, a tab index and a target
 * fragment into the arguments; onCreateDialog rebuilds the map in the saved group order and feeds
 * it to an expandable RecyclerView adapter. Tapping a phrase calls textSelected, which passes the
 * text and tab index to the target fragment through OnTextSelectListener and dismisses the dialog.
 * Without a map the dialog shows only a failure message.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bignerdranch.expandablerecyclerview.Adapter.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.Model.ParentListItem;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ViewHolder.ParentViewHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RegStatementDialog extends DialogFragment implements DialogInterface.OnClickListener{
    OnTextSelectListener mListener;
    /**
     * Stays -1 when the arguments carry no tab index, and is handed back unchanged with each
     * selected phrase.
     */
    int mTabIndex = -1;


    /**
     * Every key of ar must map to a non-null list, since each list is converted to an array here.
     * The "group" array follows the map's iteration order, which for a LinkedHashMap is insertion
     * order.
     */
    static RegStatementDialog newInstance(Fragment target, LinkedHashMap<String, List<String>> ar, int tabIndex) {
        RegStatementDialog dialog = new RegStatementDialog();
        Bundle arguments = new Bundle();
        Set<String> set = ar.keySet();
        String[] group = set.toArray(new String[]{});
        arguments.putStringArray("group", group);
        for (String val : set) {
            arguments.putStringArray(val, ar.get(val).toArray(new String[]{}));
        }
        // onCreateDialog reads this map, "group" for its order, and "tabIndex", not the per-group arrays.
        arguments.putSerializable("regs", ar);
        arguments.putInt("tabIndex", tabIndex);
        dialog.setArguments(arguments);
        // The target fragment is the one textSelected later casts to OnTextSelectListener and
        // notifies.
        dialog.setTargetFragment(target, 0);
        return dialog;
    }

    /**
     * One heading: the group name for the parent row and its phrases as child rows;
     * isInitiallyExpanded makes every group start collapsed.
     */
    public class RegTexts implements ParentListItem{
        private List mList;
        private String mGroupName;

        public RegTexts(List list) {
            mList = list;
        }

        @Override
        public List<String> getChildItemList() {
            return mList;
        }

        public void setGroupName(String groupName) {
            mGroupName = groupName;
        }

        public String getGroupName() {
            return mGroupName;
        }

        @Override
        public boolean isInitiallyExpanded() {
            return false;
        }
    }

    /**
     * Child items are cast to String when bound, so each group list must hold only strings.
     */
    public class RegTextExpandableAdapter extends ExpandableRecyclerAdapter<RegTextExpandableAdapter.RegGroupViewHolder, RegTextExpandableAdapter.RegTextViewHolder> {
        private LayoutInflater mInflater;

        public RegTextExpandableAdapter(Context context, @NonNull List<? extends ParentListItem> parentItemList) {
            super(parentItemList);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public RegGroupViewHolder onCreateParentViewHolder(ViewGroup parentViewGroup) {
            View regGroupView = mInflater.inflate(R.layout.tokki_reg_group_item, parentViewGroup, false);
            return new RegGroupViewHolder(regGroupView);
        }

        @Override
        public RegTextViewHolder onCreateChildViewHolder(ViewGroup childViewGroup) {
            View regTextView = mInflater.inflate(R.layout.tokki_reg_text_item, childViewGroup, false);
            return new RegTextViewHolder(regTextView);
        }

        @Override
        public void onBindParentViewHolder(RegGroupViewHolder regGroupViewHolder, int position, ParentListItem parentListItem) {
            RegTexts regTexts = (RegTexts)parentListItem ;
            regGroupViewHolder.mTextView.setText(regTexts.getGroupName());
        }

        @Override
        public void onBindChildViewHolder(RegTextViewHolder regTextViewHolder, int position, Object childListItem) {
            String text = (String)childListItem ;
            regTextViewHolder.mTextView.setText(text) ;
        }

        public class RegGroupViewHolder extends ParentViewHolder {
            public TextView mTextView;
            ImageButton mParentDropDownArrow;

            public RegGroupViewHolder(View itemView) {
                super(itemView);
                mTextView = (TextView) itemView.findViewById(R.id.parent_list_item_reg_group_text_view);
                mParentDropDownArrow = (ImageButton)  itemView.findViewById(R.id.parent_list_item_expand_arrow);
            }
        }

        public class RegTextViewHolder extends ChildViewHolder {
            public TextView mTextView;

            public RegTextViewHolder(View itemView) {
                super(itemView);
                mTextView = (TextView) itemView.findViewById(R.id.child_list_item_reg_text_text_view);
                // The phrase is read back from the text view's displayed text rather than from the
                // adapter's data.
                mTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView regTextView = (TextView)view ;
                        textSelected(regTextView.getText().toString(), mTabIndex) ;
                    }
                });
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Map regs = null ;
        if (getArguments() != null) {
            regs = (Map)getArguments().getSerializable("regs") ;
            String[] group = getArguments().getStringArray("group");
            if (regs != null && group != null) {
                // The map read back from the arguments need not keep insertion order, so it is
                // rebuilt by walking the saved "group" keys.
                Map ordered = new LinkedHashMap();
                for (String key : group) {
                    ordered.put(key, regs.get(key));
                }
                regs = ordered;
            }
            mTabIndex = getArguments().getInt("tabIndex", -1);
        }

        View mainView = LayoutInflater.from(getActivity()).inflate(R.layout.regstatement_dialog_content, null);

        List regTextsList = new ArrayList();

        // Each entry becomes one RegTexts; with no map the list stays empty and the recycler shows
        // nothing.
        if (regs != null) {
            Set<String> keys = regs.keySet() ;
            for (String key : keys) {
                RegTexts tr = new RegTexts((List)regs.get(key)) ;
                tr.setGroupName(key);
                regTextsList.add(tr);
            }
        }

        RecyclerView recyclerView = (RecyclerView) mainView.findViewById(R.id.regtext_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new RegTextExpandableAdapter(getActivity(), regTextsList));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (regs != null) {
            MyLog.out(getActivity(), this.getString(R.string.MyLogOutTabTokkiShowRegStatementDialog)) ;
            // Both branches disable cancelling, so back presses and outside touches do not close
            // the dialog. It closes on a selection or through its button, which AlertDialog
            // dismisses itself after calling the empty onClick.
            builder.setCancelable(false);
            builder.setView(mainView);
            builder.setNegativeButton("キャンセル", this);
        } else {
            MyLog.out(getActivity(), this.getString(R.string.MyLogOutTabTokkiFailedShowRegStatementDialog)) ;
            builder.setCancelable(false);
            builder.setView(mainView);
            // Reached when the arguments hold no phrase map, for instance when newInstance was not
            // used.
            builder.setMessage("定例文の取得に失敗しました");
            builder.setNegativeButton("OK", this);
        }
        return builder.create();
    }

    /**
     * Implemented by the target fragment to receive the tapped phrase and the tab index given to
     * newInstance.
     */
    public interface OnTextSelectListener {
        public void onTextSelected(String result, int tabIndex);
    }

    /**
     * If the target fragment does not implement OnTextSelectListener, the cast fails and the
     * method returns without notifying anyone and without dismissing. Otherwise the listener runs
     * first and the dialog is dismissed after it.
     */
    public void textSelected(String result, int tabIndex) {
        try {
            mListener = (OnTextSelectListener) getTargetFragment();
        } catch (ClassCastException e) {
            return;
        }
        mListener.onTextSelected(result, tabIndex);
        this.dismiss();
    }

    // ボタンクリック時
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
