/*
 * Shows a list of the logged-in connections that support a given function kind and, when one is
 * tapped, opens that connection's page for the kind. onCreateDialog walks every recorded
 * connection and keeps those whose status is 5 and whose per-connection preference or record flag
 * allows the kind. It stores the connection index for each list row in multiConnMap. onClick reads
 * that map back and, by kind, reloads the WebViewActivity or a target fragment, starts a new
 * WebViewActivity, or shows an unplanned-task dialog. Kinds 4, 5 and 8 call getTargetFragment, so
 * they need the newInstance overload that sets one.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ダイアログ ... 複数の事業所があるユーザで事業所の選択
 */
public class SelectShowServiceOfficeFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Maps a row of the shown list to the index of its connection; it is filled in onCreateDialog
     * and read in onClick.
     */
    SparseArray<Integer> multiConnMap = new SparseArray<>();


    //必要な引数（connect_id、function_kind、リスト全体数）
    public static SelectShowServiceOfficeFragment newInstance(Fragment targetFragment, int connect_id, int function_kind, int listCount) {
        SelectShowServiceOfficeFragment fragment = new SelectShowServiceOfficeFragment();
        Bundle args = new Bundle();

        args.putInt("conn_id", connect_id);
        args.putInt("kindType", function_kind);
        // The key coutRec holds listCount, which becomes the size of the items array, so it must
        // be at least the number of connections that match.
        args.putInt("coutRec", listCount);

        fragment.setArguments(args);
        // onClick casts this target fragment for kinds 4, 5 and 8; the overload below leaves it
        // unset.
        fragment.setTargetFragment(targetFragment, 0);
        return fragment;
    }

    /**
     * Takes the same arguments without a target fragment, for kinds whose onClick branch uses the
     * activity, starts a new one, or shows another dialog.
     */
    public static SelectShowServiceOfficeFragment newInstance(int connect_id, int function_kind, int listCount) {
        SelectShowServiceOfficeFragment fragment = new SelectShowServiceOfficeFragment();
        Bundle args = new Bundle();

        args.putInt("conn_id", connect_id);
        args.putInt("kindType", function_kind);
        args.putInt("coutRec", listCount);

        fragment.setArguments(args);
        return fragment;
    }


    /*　ダイアログを作る */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(getActivity(), R.style.AppTheme_Dialog));

        String title = null;

        //必要個数保持
        int listLength = getArguments().getInt("coutRec");

        int kindType = getArguments().getInt("kindType");

        // The size comes from the caller's count; slots past the last match stay null and are
        // removed after the loop.
        String[] items = new String[listLength];


        // This default title is used for every kind except 6, which replaces it inside the loop.
        title = getString(R.string.select_multi_dialog_webview);


        try {

            AppCommon.getConnInfoCount(getContext());

            int j = 0;

            // i is the connection index and j is the next free list row, so j only grows on a
            // match; a kind with no case matches nothing and leaves the list empty.
            for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {


                UserDataBase record = AppCommon.getCurrentRecord(i);

                AppCommon.ConnectInfo connInfo = AppCommon.getConnInfo(getContext(), i);
                // Preference keys carry the connection index as a suffix, e.g. connection 2 reads
                // ShisetuSW_2.
                String shisetuFlg = "ShisetuSW_" + String.valueOf(i);
                String modeFlg = "BusinessModeSupportFlgSW_" + String.valueOf(i);
                String anpiFlg = "MultiAnpiKakuninSW_" + String.valueOf(i);
                String kannaiFlg = "KannaiTodayDispBtnSw_" + String.valueOf(i);
                String myPageFlg = "MyPageFlgSw_" + String.valueOf(i);


                // status 5 = ログイン中
                switch (kindType) {

                    // Kinds 1 and 2 use the same ShisetuSW_ check; they differ only in the URL
                    // that onClick builds.
                    case 1:
                        if (AppCommon.getPrefData(shisetuFlg, false) && connInfo.status == 5) {
                            items[j] = AppCommon.getConnName(i);/*表示・ログイン中の事業所*/
                            multiConnMap.put(j, i);
                            j++;
                        }
                        break;

                    case 2:
                        if (AppCommon.getPrefData(shisetuFlg, false) && connInfo.status == 5) {
                            items[j] = AppCommon.getConnName(i);/*表示・ログイン中の事業所*/
                            multiConnMap.put(j, i);
                            j++;
                        }
                        break;

                    case 6:
                        if (AppCommon.getPrefData(modeFlg, false) && connInfo.status == 5) {
                            items[j] = AppCommon.getConnName(i);/*表示・ログイン中の事業所*/
                            multiConnMap.put(j, i);
                            j++;
                        }
                        title = getString(R.string.select_multi_dialog_gyoumu);
                        break;

                    case 7:
                        if (AppCommon.getPrefData(anpiFlg, false) && connInfo.status == 5) {
                            items[j] = AppCommon.getConnName(i);/*表示・ログイン中の事業所*/
                            multiConnMap.put(j, i);
                            j++;
                        }
                        break;
                    case 3:
                        // Kind 3 also requires record.isKannai() besides its preference flag.
                        if (record.isKannai() && AppCommon.getPrefData(kannaiFlg, false) && connInfo.status == 5) {
                            items[j] = AppCommon.getConnName(i);/*表示・ログイン中の事業所*/
                            multiConnMap.put(j, i);
                            j++;
                        }
                        break;
                    case 8:
                        if (AppCommon.getPrefData(myPageFlg, false) && connInfo.status == 5) {
                            items[j] = AppCommon.getConnName(i);/*表示・ログイン中の事業所*/
                            multiConnMap.put(j, i);
                            j++;
                        }
                        break;
                    case 4:
                        // Kinds 4 and 5 read flags on the record instead of preferences; kind 4
                        // also needs a non-null kaigosya.
                        if (record.isSupportHandover() && record.kaigosya != null && connInfo.status == 5) {
                            items[j] = AppCommon.getConnName(i);/*表示・ログイン中の事業所*/
                            multiConnMap.put(j, i);
                            j++;
                        }
                        break;

                    case 5:
                        if (record.isSupport_show_push_notification() && connInfo.status == 5) {
                            items[j] = AppCommon.getConnName(i);/*表示・ログイン中の事業所*/
                            multiConnMap.put(j, i);
                            j++;
                        }
                        break;
                }
            }

            // Dropping the null slots shrinks the list to the matches, e.g. listLength 4 with 2
            // matches gives 2 items; remove(null) returns false once no null is left, which ends
            // the loop.
            List<String> stringList = new ArrayList<>(Arrays.asList(items));
            while (stringList.remove(null)) ;
            items = stringList.toArray(new String[0]);
        } catch (IndexOutOfBoundsException e) {
            // Every exception in the loop is logged with its stack trace, and the dialog is still
            // built from items as it stands. For example, more matches than listLength raise
            // ArrayIndexOutOfBoundsException, and the null-removal step is then skipped.
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            MyLog.out(AppCommon.getInstance(), this.getClass().getSimpleName() + ":" + sw.toString());
        } catch (NullPointerException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            MyLog.out(AppCommon.getInstance(), this.getClass().getSimpleName() + ":" + sw.toString());
        } catch (IllegalArgumentException e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            MyLog.out(AppCommon.getInstance(), this.getClass().getSimpleName() + ":" + sw.toString());
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            MyLog.out(AppCommon.getInstance(), this.getClass().getSimpleName() + ":" + sw.toString());
        }

        // -1 means no row is checked at first; each tap goes to onClick.
        return builder.setCancelable(false).setTitle(title).setSingleChoiceItems(items, -1, this).create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {


        // which is the tapped row position, turned back into the connection index stored for it in
        // onCreateDialog.
        int connId = multiConnMap.get(which);
        int kindType = getArguments().getInt("kindType");
        dialog.dismiss();
        String urlTap = "";


        switch (kindType) {

            case 1:
                // URLs are built from the connection's root URL plus a relative path, e.g. kind 1
                // appends ../kanri/sso_login.php.
                urlTap = AppCommon.getUrlRoot(connId) + "../kanri/sso_login.php";
                ((WebViewActivity) getActivity()).reloadUrlForMultiConnection(urlTap, 1, connId);
                break;

            case 2:
                String tmpFlg;
                // Kind 2 chooses its path from the global SettinShisetsu_mode flag at the moment
                // of the tap.
                if (AppCommon.SettinShisetsu_mode)
                    tmpFlg = "../kanri/sso_login.php?shisetu=shisetu";
                else
                    tmpFlg = "../orixFL/web/sso_login.php";
                urlTap = AppCommon.getUrlRoot(connId) + tmpFlg;

                ((WebViewActivity) getActivity()).reloadUrlForMultiConnection(urlTap, 2, connId);
                break;

            case 7:
                urlTap = AppCommon.getUrlRoot(connId) + "../kanri/sso_login.php?anpi=mobile";
                ((WebViewActivity) getActivity()).reloadUrlForMultiConnection(urlTap, 7, connId);
                break;

            case 4:
                urlTap = AppCommon.getUrlRoot(connId) + "?mode=moushiokuri";
                ((WebViewFragmentMoushi) getTargetFragment()).reloadUrlForMultiConnection(urlTap, connId);
                break;

            case 5:
                // Kind 5 adds the chosen connection's kaigosya_id and the device registration
                // token as query parameters.
                urlTap = AppCommon.getUrlRoot(connId) + "push_notification/push_history.php" +
                        "?kaigosya_id=" + AppCommon.getCurrentRecord(connId).kaigosya_id + "&" +
                        "device_token=" + AppCommon.getRegistrationToken();
                ((WebViewFragmentNotifyHist) getTargetFragment()).reloadUrlForMultiConnection(urlTap, connId);
                break;

            case 6:
                // Kind 6 opens no URL; it shows another dialog for the chosen connection through
                // this fragment's manager.
                HelperTopActivity.UnplannedTaskSelectDialog.newInstatnce(connId).show(getFragmentManager(), "unplanned_task");
                break;

            case 3:
                urlTap = AppCommon.getUrlRoot(connId) + "?mode=jisseki_kanri_kannai";
                // Kind 3 starts a new WebViewActivity instead of reloading the current one.
                startWebViewActivityIsKannaiIchiran(urlTap, connId);

                break;

            case 8:
                // Kind 8 appends the chosen connection's kaigosya_id to the my_page URL.
                urlTap = AppCommon.getUrlRoot(connId) + "?mode=my_page" + "&kaigosya_id=" + AppCommon.getCurrentRecord(connId).kaigosya_id;
                ((WebViewFragmentMyPage) getTargetFragment()).reloadUrlForMultiConnection(urlTap, connId);
                break;

        }
    }

    /**
     * Passes the URL, the connection id and isKannaiKiroku = true as extras; with CLEAR_TOP, if a
     * WebViewActivity is already in the task, the activities above it are closed.
     */
    public void startWebViewActivityIsKannaiIchiran(String url, int connect_id) {
        Intent intent = new Intent();
        intent.putExtra("url", url);
        intent.putExtra("connectid", connect_id);
        intent.putExtra("isKannaiKiroku", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(getActivity(), WebViewActivity.class);
        startActivity(intent);
    }

}
