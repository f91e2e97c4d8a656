/*
 * Checks Android runtime permissions and, when one is missing, shows a dialog that tells the user
 * how to switch it on in this app's system settings page. hasSelfPermission is the check made
 * before a request, and checkGrantResults reads the results delivered after one. showAlertDialog
 * builds the dialog fragment from a permission name and a display name, which are carried in its
 * arguments Bundle. When the display name is 「QRコード読み取り」, the buttons and the dismissal also
 * finish the hosting activity; for any other name only the dialog closes.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

public class RuntimePermissionUtils {
    /**
     * Returns true only when every listed permission is granted; an empty array returns true
     * because the loop never runs.
     */
    public static boolean hasSelfPermission(Context context, String[] permissions){
        // Below API 23 permissions are granted at install time and Context.checkSelfPermission is
        // not available, so the check is skipped.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        for (String permission : permissions){
            // Stops at the first permission that is not granted, e.g. {CAMERA, RECORD_AUDIO} with
            // only CAMERA granted returns false on the second item.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }

        return true;
    }

    /**
     * True only if every result is granted. An empty array returns false, so a callback with
     * no results is treated as denial.
     */
    public static boolean checkGrantResults(int[] grantResults){
        if (grantResults.length > 0) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * The two names live in the arguments Bundle rather than in constructor parameters, so a
     * fragment re-created by the framework still has them.
     */
    public static class RuntimePermissionAlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
        private static final String ARG_PERMISSION_NAME = "permissionName";
        private static final String ARG_PERMISSION_NAME_DISP = "permissionNameDisp";
        public static final String TAG = "RuntimePermissionAlertDialogFragment";

        private String permission;
        private String permissionDisp;

        public static RuntimePermissionAlertDialogFragment newInstance(String permissionName, String permissionNameDisp) {
            RuntimePermissionAlertDialogFragment fragment = new RuntimePermissionAlertDialogFragment();
            Bundle args = new Bundle();
            args.putString(ARG_PERMISSION_NAME, permissionName);
            args.putString(ARG_PERMISSION_NAME_DISP, permissionNameDisp);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The fields are filled only here, so onDismiss and onClick depend on onCreateDialog
            // having run first.
            permission = getArguments().getString(ARG_PERMISSION_NAME);
            permissionDisp = getArguments().getString(ARG_PERMISSION_NAME_DISP);

            // The display name comes first and the raw permission name goes in the last step, so
            // the user knows which entry to enable in the permission list.
            String msg = permissionDisp +
                    "の使用権限を確認できませんでした。\n"+
                    "引き続き本機能を使用する際は、以下の操作をお願いします。\n"+
                    "①「設定画面を開く」をタップします。\n\n" +
                    "②「権限」の項目をタップします。\n\n"+
                    "③表示される権限一覧から「"+permission+"」を有効にして下さい。";
            return new AlertDialog.Builder(getActivity())
                    .setMessage(msg)
                    .setPositiveButton("設定画面を開く", this)
                    .setNegativeButton("キャンセル", this)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            //activityを閉じる
            if("QRコード読み取り".equals(permissionDisp)){
                // Only the 「QRコード読み取り」 dialog closes its activity on dismissal; the isFinishing
                // check avoids finishing an activity that a button handler has already finished.
                Activity mActivity = getActivity();
                if(!mActivity.isFinishing()) mActivity.finish();
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Both buttons follow the same rule: the 「QRコード読み取り」 dialog finishes its activity and
            // any other just dismisses; the positive button then also opens the settings page.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // A switch on a String throws NullPointerException when permissionDisp is
                    // null, so callers must pass a display name.
                    switch (permissionDisp){
                        case "QRコード読み取り":
                            getActivity().finish();//明示的にactivityを閉じる
                            break;
                        default:
                            //ダイアログを単に閉じる
                            dismiss();
                            break;
                    }

                    //settingアプリへ遷移する
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package: URI names this app, so the system settings open on its own
                    // details page; NEW_TASK starts that screen as a separate task.
                    Uri uri = Uri.fromParts( "package", getActivity().getPackageName(), null );
                    intent.setData( uri );
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivity().startActivity( intent );
                    // The toast repeats the steps while the settings screen is in front, because
                    // the dialog is already gone by then.
                    Toast.makeText(getActivity(),"[権限]をタップしてから["+permission+"]を有効にして下さい",Toast.LENGTH_LONG).show();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    switch (permissionDisp){
                        case "QRコード読み取り":
                            getActivity().finish();//明示的にactivityを閉じる
                            break;
                        default:
                            //ダイアログを単に閉じる
                            dismiss();
                            break;
                    }
                    break;
            }
        }

        /**
         * Each call creates a fresh instance and shows it under TAG.
         */
        public static void showAlertDialog(FragmentManager manager, String permissionName, String permissionNameDisp) {
            newInstance(permissionName, permissionNameDisp).show(manager, TAG);
        }
    }
}
