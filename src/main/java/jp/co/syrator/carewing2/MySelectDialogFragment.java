/*
 * Base for single-choice list dialogs: a subclass calls setArgs before the dialog is shown and
 * implements onClick, which receives the tapped item's index. The title is shown only when
 * non-empty, and sel_index marks the item checked at opening, with -1 leaving none checked.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public abstract class MySelectDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Replaces any earlier arguments; keeping them in the bundle lets the list be rebuilt when the
     * fragment is recreated.
     */
    void setArgs(String title, String[] items, int sel_index) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putStringArray("items", items);
        args.putInt("selIndex", sel_index);

        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dialog));

        String title = getArguments().getString("title");
        if (title != null && title.length() > 0) {
            builder.setTitle(title);
        }
        builder.setSingleChoiceItems(getArguments().getStringArray("items"), getArguments().getInt("selIndex"), this);
        return builder.create();
    }

    @Override
    public abstract void onClick(DialogInterface dialog, int which);
}
