/*
 * Prints a service record on a paired Bluetooth receipt printer and finishes once the printout
 * succeeds. Control runs from onCreate through the permission and adapter checks to
 * printBluetoothDevice. That method picks the printer address itself or through
 * SelectPrinterDialog, then printOut runs printOutTask on an AsyncTask background thread. The task
 * returns 0 on success, -1 for a connect or encoding failure, or a nonzero printer status word.
 * onPostExecute turns that code into a finish or an error dialog, and the dialog's positive button
 * starts printOut again. mAddress and currentRecord are the shared state: both are set on the main
 * thread before the background task reads them.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.citizen.jpos.printer.ESCPOSPrinter;
import com.citizen.port.android.BluetoothPort;
import com.citizen.request.android.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.BreakIterator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class PrintCMP30Activity extends CommonFragmentActivity {
    private static final String TAG = "PrintCMP30Activity";

    private static final int DIALOG_PRINTERROR = 2;
    private static final int DIALOG_FINISH = 1;

    // Bluetooth関連
    private final int REQUEST_ENABLE_BT = 1;
    /**
     * Read once when the activity is constructed; it is null on a device without Bluetooth, which
     * connectBluetooth checks before anything else.
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // 　Bluetoothアダップタの取得
    /**
     * Written by printBluetoothDevice or selectPrinter before printOut, then read by printOutTask
     * on the background thread.
     */
    String mAddress; // Bluetoothデバイスのアドレス

    /**
     * Loaded from AppCommon by the "connectid" extra in onCreate, with the "service_id" extra
     * applied to it; every printed field is read from it.
     */
    UserDataBase currentRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        noTimeOut();

        if (Build.VERSION.SDK_INT == 26) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.print);

        Intent intent = getIntent();
        int id = intent.getIntExtra("connectid", 0);
        String serviceId = intent.getStringExtra("service_id");
        currentRecord = AppCommon.getCurrentRecord(id);
        currentRecord.setService(serviceId);

        setResult(Activity.RESULT_OK);

        // Android 12対応
        if (Build.VERSION.SDK_INT >= 31) {
            checkForPermissionRequest(PERMISSION_BLUETOOTH, BLUETOOTH_REQUEST_CODE_FOR_CMP30);
        }
        // On API 31 and later, connection starts here only if the permission is already held;
        // otherwise it waits on the request started just above.
        if (Build.VERSION.SDK_INT < 31 || RuntimePermissionUtils.hasSelfPermission(this, PERMISSION_BLUETOOTH)) connectBluetooth();
    }

    public void connectBluetooth() {
        final BluetoothAdapter mBluetoothAdapter = this.mBluetoothAdapter;
        // Android 12対応
        boolean requirePermission = (Build.VERSION.SDK_INT >= 31); // 12以上で true
        if (mBluetoothAdapter == null) {
            showFinishDialog("Bluetoothを利用できません", "");
            return;
        } else if (requirePermission == true || InitBluetooth()) {
            printBluetoothDevice(mBluetoothAdapter);
        }
    }

    // --------------------------------
    // Bluetooth許可確認
    // --------------------------------
    private boolean InitBluetooth() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (mBluetoothAdapter == null) {
            // デバイスが Bluetoothに対応していない場合の処理
        } else {
            // Bluetoothがオフの場合、有効にする
            if (!mBluetoothAdapter.isEnabled()) {
                // Bluetoothを有効化するアプリ選択ダイアログを表示
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // The result comes back through onActivityResult under REQUEST_ENABLE_BT, which
                // resumes at printBluetoothDevice.
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                return false;
            }
        }
        // Also returns true when the adapter is null; connectBluetooth has already rejected that
        // case before calling.
        return true;
    }


    // ---------------------------------------------------
    // Bluetoothデバイス取得
    // ---------------------------------------------------
    private void printBluetoothDevice(BluetoothAdapter mBluetoothAdapter) {
        // ペアリング済みのBluetoothデバイスを取得
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        ArrayList<BluetoothDevice> blist = new ArrayList<>();
        if (pairedDevices.size() > 0) {
            // ペアリング済みのデバイスがある場合、デバイス情報を表示
            for (BluetoothDevice device : pairedDevices) {
                String name = device.getName();
                try {
                    // Only bonded devices whose name starts with "Mobile" count as candidate
                    // printers; devices with a null name are skipped.
                    if (name != null && name.startsWith("Mobile")) {
                        blist.add(device);
                    }
                } catch (IndexOutOfBoundsException e) {

                }
            }
        }
        // With no candidates the finish dialog closes the activity. One candidate is used
        // directly, and several go to the chooser dialog, which continues through selectPrinter.
        if (blist.size() == 0) {
            try {
                // If the string resource lookup throws, the same message falls back to a literal.
                showFinishDialog(getResources().getString(R.string.msgNeedPairPinter), "needPairing");
            } catch (NullPointerException e) {
                showFinishDialog("プリンター をペアリングしてください", "needPairing");
            }
            return;
        } else if (blist.size() == 1) {
            mAddress = blist.get(0).getAddress();
        } else {
            SelectPrinterDialog dialog =
                    SelectPrinterDialog.newInstance(blist);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(dialog, "selectPrinter");
            // Allows the commit even after the activity state has been saved, so showing the
            // chooser cannot throw at that point.
            ft.commitAllowingStateLoss();
            return;
        }
        printOut();
    }

    /**
     * Callback from SelectPrinterDialog when a list row is tapped; it stores the chosen device's
     * address and starts printing.
     */
    public void selectPrinter(String address) {
        mAddress = address;
        printOut();
    }

    // --------------------------------
    // Bluetooth許可結果
    // --------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_ENABLE_BT:    // Bluetooth有効化要求
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

                // The adapter state is checked again rather than trusting resultCode, so a refused
                // or failed enable request ends in the finish dialog.
                if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                    // Bluetooth無効の場合、終了ダイアログを表示する
                    showFinishDialog("Bluetoothを利用できません", "");
                } else {
                    printBluetoothDevice(mBluetoothAdapter);
                }
                break;
            default:
                break;
        }
    }

    private void printOut() {
        // A new task is created on each call because an AsyncTask instance can execute only once;
        // retries from the error dialog depend on this.
        new AsyncPrintTask().execute();
    }

    private int printOutTask() {
        BluetoothPort port = BluetoothPort.getInstance();
        // try to connect 10 sec.
        long startTime = System.currentTimeMillis();
        boolean ret = false;
        while (true) {
            try {
                port.connect(mAddress);
                ret = true;
                break;
            } catch (IOException e) {

                try {
                    port.disconnect();
                } catch (IOException | InterruptedException e1) {
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
                if (10000 > System.currentTimeMillis() - startTime) {
                } else {
                    ret = false;
                    break;
                }
            }
        }
        // Failures are shown by onPostExecute, once.
        if (ret == false) {
            // -1 is the generic failure code that onPostExecute maps to the plain error message.
            return -1;
        }

        // Receiving command request（must for)
        new Thread(new RequestHandler()).start();

        // If printerCheck does not return 0, the status is not read and printing goes ahead
        // anyway.
        ESCPOSPrinter posPtr = new ESCPOSPrinter("");
        if (posPtr.printerCheck() == 0) {
            int status = posPtr.status();
            if (status != 0) {
                try {
                    port.disconnect();
                } catch (IOException | InterruptedException e) {
                }
                // A nonzero status word is returned as the result, and checkStatus decodes its
                // bits on the main thread.
                return status;
            }
        }


        try {
            posPtr.printNormal("");

            posPtr.printNormal("サービス実施記録\n\n");
            posPtr.printNormal("");

            String s;
            s = "お客様名　　　" + currentRecord.riyousya.name + "";
            // The customer line is capped at 24 characters without padding; for example a
            // 7-character label plus a 20-character name is 27 characters and gets cut to 24.
            s = s.substring(0, Math.min(24, s.length()));
            posPtr.printNormal(s);
            posPtr.printNormal("\n");

            posPtr.printNormal("");
            String m;
            m = "担当者名　　　" + currentRecord.kaigosya.name + "　　　　　　　　　　　　　　　　　　　　　　　　";
            // The staff line is padded with full-width spaces before being cut to 24, so a short
            // name still fills the fixed line width.
            m = m.substring(0, 24);
            posPtr.printNormal(m);
            posPtr.printNormal("\n");

            posPtr.printNormal("");
            Date r_start_time = currentRecord.service.r_start_time;
            SimpleDateFormat sdf = new SimpleDateFormat("");
            String t = "サービス　　　" + sdf.format(r_start_time);
            posPtr.printNormal(t + "\n");

            String rt = "実施日時　　　" + String.format("", currentRecord.service.r_start_time.getHours(), currentRecord.service.r_start_time.getMinutes());
            rt += "";
            rt += String.format("", currentRecord.service.r_end_time.getHours(), currentRecord.service.r_end_time.getMinutes());
            rt += "　　　　　　　　　　　　　　　　　　　　　　　　";
            // The time line is padded and cut to 24 characters in the same way as the staff line.
            rt = rt.substring(0, 24);
            posPtr.printNormal(rt);
            posPtr.printNormal("\n");

            if (currentRecord.service.kigou != null && currentRecord.service.kigou.length() > 0) {
                posPtr.printNormal("");

                String tokki = "サービス内容　　　　　" + currentRecord.service.kigou;
                posPtr.printNormal(tokki + "\n");
            }
            posPtr.printNormal("");

            posPtr.printNormal("");
            // One indented line is printed per sintai entry, each named through getCheckName with
            // that entry's service_id.
            for (int i = 0; i < currentRecord.service.sintai.length; i++) {
                int service_id = currentRecord.service.sintai[i].service_id;
                String n = "　　" + currentRecord.getCheckName(currentRecord.service.checkItemsKey, service_id);
                posPtr.printNormal(n + "\n");
            }

            List<String> linesf = new ArrayList<>();
            List<String> lines = linesf;

            List<String> healths = new ArrayList<>();

            // A zero vital is treated as not recorded and left out, and a blood pressure reading
            // is printed only when both its high and low values are nonzero.
            if (currentRecord.service.bloodPressureL != 0 && currentRecord.service.bloodPressureH != 0) {
                lines.add("" + currentRecord.service.bloodPressureH + " / " + currentRecord.service.bloodPressureL + "");
            }
            if (currentRecord.service.temperature != 0) {
                lines.add("" + currentRecord.service.temperature + "");
            }
            if (currentRecord.service.pulse != 0) {
                lines.add("" + currentRecord.service.pulse + "");
            }
            if (currentRecord.service.bloodPressureL2 != 0 && currentRecord.service.bloodPressureH2 != 0) {
                lines.add(""
                        + currentRecord.service.bloodPressureH2 + " / "
                        + currentRecord.service.bloodPressureL2 + "");
            }
            if (currentRecord.service.temperature2 != 0) {
                lines.add("" + currentRecord.service.temperature2 + "");
            }
            if (currentRecord.service.pulse2 != 0) {
                lines.add("" + currentRecord.service.pulse2 + "");
            }

            if (currentRecord.service.weight != 0) {
                lines.add("" + currentRecord.service.weight + "");
            }
            if (currentRecord.service.SpO2 != 0) {
                lines.add("SpO2 " + currentRecord.service.SpO2 + " % ");
            }
            if (currentRecord.service.respiratoryRate != 0) {
                lines.add("" + currentRecord.service.respiratoryRate + "");
            }
            if (lines.size() > 0) {
                posPtr.printNormal("");
                posPtr.printNormal("");
                for (int i = 0; i < lines.size(); i++) {
                    m = "　　" + lines.get(i);
                    posPtr.printNormal(m + "\n");
                }
            }

            // 健康チェックデータ
            if (currentRecord.service.healthSelected != null && currentRecord.service.healthSelected.length > 0) {
                for (int i = 0; i < currentRecord.service.healthSelected.length; i++) {
                    // A value of 0 means nothing was selected. A value v selects entry v-1 of the
                    // selections of the health check at the same index i, so a value of 2 prints
                    // that check's name followed by its second option.
                    if (currentRecord.service.healthSelected[i] != 0) {
                        UserDataBase.HealthCheck hc = currentRecord.healthCheckLists.get(i);
                        String s2 = hc.name + " " +
                                hc.selections.get(currentRecord.service.healthSelected[i] - 1);
                        healths.add(s2);
                    }
                }
            }

            if (healths.size() > 0) {
                posPtr.printNormal("");
                posPtr.printNormal("");
                for (int i = 0; i < healths.size(); i++) {
                    m = "　　" + healths.get(i);
                    posPtr.printNormal(m + "\n");
                }
            }

            // 特記事項
            List<String> lines2 = new ArrayList<>();
            String tokki = AppCommon.getPrintTokki(currentRecord);
            if (tokki.length() > 0) {
                if (!AppCommon.isSmaCARE()) {
                    // Outside SmaCARE the notes are first split into sentences with the Japanese
                    // sentence iterator, and each sentence is then wrapped separately.
                    BreakIterator itr = BreakIterator.getSentenceInstance(Locale.JAPAN);
                    itr.setText(tokki);

                    int start = itr.first();
                    for (int end = itr.next(); end != BreakIterator.DONE; start = end, end = itr.next()) {
                        String str = tokki.substring(start, end);
                        // Pieces are cut into 22-character chunks, so a 50-character sentence
                        // prints as 22, 22 and 6 characters. A 44-character one prints as exactly
                        // two chunks because an empty remainder is dropped.
                        if (str.length() > 22) {
                            do {
                                lines2.add(str.substring(0, 22));
                                str = str.substring(22);
                            } while (str.length() > 22);
                            if (str.length() > 0) {
                                lines2.add(str);
                            }
                        } else {
                            lines2.add(str);
                        }
                    }
                } else {
                    // In SmaCARE mode the notes are split on newlines instead, and each line is
                    // wrapped to 22 characters the same way.
                    String[] tokkiLins = tokki.split("\n");
                    for (int j = 0; j < tokkiLins.length; j++) {
                        String t2 = tokkiLins[j];
                        if (t2.length() > 22) {
                            do {
                                lines2.add(t2.substring(0, 22));
                                t2 = t2.substring(22);
                            } while (t2.length() > 22);
                            if (t2.length() > 0) {
                                lines2.add(t2);
                            }
                        } else {
                            lines2.add(t2);
                        }
                    }
                }
                posPtr.printNormal("");
                posPtr.printNormal("");
                for (int i = 0; i < lines2.size(); i++) {
                    m = "　　" + lines2.get(i);
                    // A newline is added only if the piece lacks one, since sentence pieces can
                    // keep a trailing newline from the source text. With the two-character indent,
                    // each printed line is at most 24 characters.
                    posPtr.printNormal(m + (m.endsWith("\n") ? "" : "\n"));
                }
            }

            posPtr.printNormal("");
            try {
                // A missing or unreadable inkan.png asset is skipped, and printing continues
                // without the image.
                InputStream is = getResources().getAssets().open("inkan.png");
                Bitmap image = BitmapFactory.decodeStream(is);
                posPtr.printBitmap(image, 2);
            } catch (IOException e) {

            }
            posPtr.printNormal("");

            // When the "footer-n" preference is 0 or less, the built-in footer lines below are
            // printed instead.
            int footerN = AppCommon.getPrefData("footer-n", 0);       // メッセージ行数
            if (footerN > 0) {
                for (int k = 1; k < footerN; k++) {
                    String f = AppCommon.getPrefString("footer-" + k, "").substring(1);
                    posPtr.printNormal(f + "\n");
                }
            } else {
                posPtr.printNormal("サンプル事業所\n");
                posPtr.printNormal("");
                posPtr.printNormal("");
            }
            posPtr.printNormal("");
            // The status is checked again after the print data is sent, so a problem raised during
            // printing is reported as well.
            if (posPtr.printerCheck() == 0) {
                int status = posPtr.status();
                if (status != 0) {
                    try {
                        port.disconnect();
                    } catch (IOException | InterruptedException e) {
                    }
                    return status;
                }
            }
        } catch (UnsupportedEncodingException e) {
            try {
                port.disconnect();
            } catch (IOException | InterruptedException e1) {
            }
            // An encoding failure is reported with the same generic -1 code as a connect failure.
            return -1;
        } finally {

            // This runs on every exit from the print body, including the status and encoding
            // returns above.
            try {
                port.disconnect();
            } catch (IOException | InterruptedException e) {
            }

        }

        return 0;
    }

    private void checkStatus(int status) {
        // The bits are tested in a fixed order and only the first match is shown; for example
        // status 0x60 reports the power-cycle message, not the out-of-paper one. A status with
        // none of 0x40, 0x20, 0x10 or 0x08 set gets the unknown-error message.
        if ((status & 0x40) > 0) {
            printError("プリンターの電源を入れなおしてください。");
        } else if ((status & 0x20) > 0) {
            printError("用紙がなくなりました。");
        } else if ((status & 0x10) > 0) {
            printError("カーバーを閉めてください。");
        } else if ((status & 0x08) > 0) {
            printError("バッテリーの充電が必要です。");
        } else {
            printError("原因不明のエラーです。");
        }
    }

    private void printError(String msg) {
        showPrintErrorDialog(msg, "printError");
    }


    private void showFinishDialog(String msg, String tag) {
        Bundle args = MyDialog.newArgs(0, "", msg, ""
                , null, null);
        // DIALOG_FINISH is matched in onDialogClicked, where any button closes the activity.
        sendMessage(DIALOG_FINISH, args);
    }

    private void showPrintErrorDialog(String msg, String tag) {
        Bundle args = MyDialog.newArgs(0, "", msg, ""
                , "", null);
        // DIALOG_PRINTERROR is matched in onDialogClicked, where positive retries the whole print
        // and negative finishes with RESULT_CANCELED.
        sendMessage(DIALOG_PRINTERROR, args);
    }

    @Override
    public void onDialogClicked(int id, int which, Bundle args) {

        switch (id) {

            case DIALOG_FINISH:
                finish();
                break;

            case DIALOG_PRINTERROR:
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        // A retry reconnects from scratch with the same mAddress; the device is
                        // not looked up again.
                        printOut();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                }
                break;
        }
    }

    class AsyncPrintTask extends AsyncTask<Void, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return printOutTask();
        }

        @Override
        protected void onPostExecute(Integer s) {
            super.onPostExecute(s);
            // Runs on the main thread, so finish and the dialogs are called safely after the
            // background print. 0 finishes the activity, -1 shows the generic error, and any other
            // value is decoded as a status word.
            if (s == 0) {
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
            } else if (s == -1) {
                printError("エラーが発生しました");
            } else {
                checkStatus(s);
            }

        }
    }

    /**
     * A self-contained retry/cancel dialog that holds its message in its fragment arguments. Its
     * buttons call printOut or finish on the hosting PrintCMP30Activity, so it must be attached to
     * that activity.
     */
    public static class PrintErrorDialog extends DialogFragment
            implements DialogInterface.OnClickListener {
        public static PrintErrorDialog newInstance(String message) {
            PrintErrorDialog frag = new PrintErrorDialog();
            Bundle args = new Bundle();
            args.putString("message", message);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle("")
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton("", this)
                    .setNegativeButton("", this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            PrintCMP30Activity a = (PrintCMP30Activity) getActivity();
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    a.printOut();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Click on [Cancel]
                    a.setResult(RESULT_CANCELED);
                    a.finish();
                    break;
            }
        }
    }

    public static class SelectPrinterDialog extends DialogFragment
            implements DialogInterface.OnClickListener {

        public static SelectPrinterDialog newInstance(ArrayList<BluetoothDevice> list) {
            SelectPrinterDialog frag = new SelectPrinterDialog();
            Bundle args = new Bundle();
            // The devices go into the fragment arguments as parcelables, so the list is restored
            // with the fragment when it is recreated.
            args.putParcelableArrayList("list", list);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ArrayList<BluetoothDevice> list = getArguments().getParcelableArrayList("list");
            String[] names = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                // Row i of the names array is device i of the argument list; onClick relies on
                // this to map the tapped index back to an address.
                names[i] = list.get(i).getName();
            }
            return new AlertDialog.Builder(getActivity())
                    .setTitle("印刷するプリンタは？")
                    .setItems(names, this)
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // キャンセル時はアクティビティを終了
            getActivity().finish();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ArrayList<BluetoothDevice> list = getArguments().getParcelableArrayList("list");
            PrintCMP30Activity a = (PrintCMP30Activity) getActivity();
            a.selectPrinter(list.get(which).getAddress());
            dialog.dismiss();
        }
    }

}
