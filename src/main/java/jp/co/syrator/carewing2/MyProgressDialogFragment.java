/*
 * Shows and hides a single spinner dialog per activity, found again through a fixed fragment tag.
 * show adds the fragment only when none with that tag is present and the activity is not
 * finishing, and dismiss removes it; both work even after the activity's state has been saved.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class MyProgressDialogFragment extends DialogFragment {
    private static final String TAG = "MyProgressDialogFragment";

    public static MyProgressDialogFragment newInstance(String title, String message, boolean cancelable) {
        MyProgressDialogFragment frag = new MyProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putBoolean("cancelable", cancelable);

        frag.setArguments(args);
        return frag;
    }

    /**
     * The bundle must hold "title", "message" and "cancelable"; a missing boolean reads as false.
     */
    public static MyProgressDialogFragment newInstance(Bundle args) {
        MyProgressDialogFragment frag = new MyProgressDialogFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setTitle(getArguments().getString("title"));
        dialog.setMessage(getArguments().getString("message"));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Cancelability is set on the fragment, which passes it to the dialog it wraps.
        setCancelable(getArguments().getBoolean("cancelable"));
        return dialog;
    }

    public static void show(FragmentActivity activity, String title, String message, boolean cancelable) {
        FragmentManager fm = activity.getSupportFragmentManager();
        MyProgressDialogFragment frag = (MyProgressDialogFragment)fm.findFragmentByTag(TAG);

        if (frag == null) {  //未表示の場合のみ表示する
            if (activity.isFinishing() == false) {
                frag = MyProgressDialogFragment.newInstance(title, message, cancelable);
                FragmentTransaction tran = fm.beginTransaction();
                tran.add(frag, TAG);
                // Committing now makes the fragment findable by tag at once, so a second show call
                // right after does not add a duplicate.
                tran.commitNowAllowingStateLoss();
            }
        }
    }

    public static void dismiss(FragmentActivity activity) {
        MyProgressDialogFragment frag = (MyProgressDialogFragment)activity.getSupportFragmentManager().findFragmentByTag(TAG);
        if (frag != null) {
            frag.dismissAllowingStateLoss();
        }
    }
}
