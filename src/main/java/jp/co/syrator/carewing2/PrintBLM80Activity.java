/*
 * Prints a care-service record as a receipt on a paired Bluetooth printer and then closes.
 * onCreate loads the record for the given connect ID and starts connectBluetooth, which picks a
 * bonded printer by name prefix: none shows a finish dialog, one prints at once, several open
 * SelectPrinterDialog, which calls selectPrinter. mAddress must be set before printOut, whose
 * AsyncPrintTask runs printOutTask off the UI thread and maps its result to finishing or to an
 * error dialog. That dialog's retry button calls printOut again, so each retry reconnects and
 * prints the whole receipt from the start.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import com.saneielec.libs.PrinterSDK;

import java.io.UnsupportedEncodingException;
import java.text.BreakIterator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Carewing プリントＢＬＭ８０用メイン画面
 */
public class PrintBLM80Activity extends CommonFragmentActivity {

    /**
     * Null when the device has no Bluetooth; connectBluetooth checks this before anything else
     * uses it.
     */
    private BluetoothAdapter mBluetoothAdapter =
            BluetoothAdapter.getDefaultAdapter();

    /** Bluetoothの有効化要求 */
    private final int REQUEST_ENABLE_BT = 1;

    /**
     * Bluetooth address of the chosen printer, read by printOutTask when it connects.
     */
    private String mAddress;

    /**
     * Record whose customer, staff, times and vitals fill the receipt; assigned in onCreate before
     * any printing starts.
     */
    private UserDataBase currentRecord;

    /** ダイアログ[DIALOG_FINISH]の引数：ダイアログのID */
    private static final int DIALOG_FINISH = 1;
    
    /** ダイアログ[DIALOG_PRINTERROR]の引数：ダイアログのID */
    private static final int DIALOG_PRINTERROR = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        noTimeOut();

        // Only on API 26 does the orientation follow the activity behind; every other level is
        // locked to portrait.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        } else {
            //画面回転しないように変更
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.print);

        //サービスIDを取得する
        Intent intent = getIntent();
        // Falls back to connect ID 0 when the extra is missing.
        int connectID = intent.getIntExtra("connectid", 0);
        String service_id = intent.getStringExtra("service_id");

        AppCommon.init(this);
        currentRecord = AppCommon.getCurrentRecord(connectID);

        currentRecord.setService(service_id);

        // RESULT_OK stays the result unless a finished print or the abort button replaces it with
        // RESULT_CANCELED.
        setResult(RESULT_OK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            checkForPermissionRequest(PERMISSION_BLUETOOTH, BLUETOOTH_REQUEST_CODE_FOR_BLM80);
        }
        // On Android 12 and later, connectBluetooth runs here only if the permission is already
        // granted; otherwise this method does not connect.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || RuntimePermissionUtils.hasSelfPermission(this, PERMISSION_BLUETOOTH)) connectBluetooth();
    }

    public void connectBluetooth() {
        boolean android12_ble = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        if (mBluetoothAdapter == null) {
            //Device doesn't support Bluetooth
            showFinishDialog("Bluetoothを利用できません", "noBT");
        } else {
            // On Android 12 and later InitBluetooth is skipped, so a switched-off adapter is not
            // asked to turn on and the bonded list is read directly.
            if (android12_ble || InitBluetooth()) {
                printBluetoothDevice(mBluetoothAdapter);
            }
        }
    }

    /** 
     * Bluetoothの初期化
     * @return : ture用意できた false : 用意できていない
     **/
    private boolean InitBluetooth() {
        // A disabled adapter triggers the system enable request and returns false; printing then
        // resumes in onActivityResult. A null adapter returns true.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                return false;
            }
        }
        return true;
    }

    /**
     * ペアリング済みのプリンターを探して印刷する
     */
    private void printBluetoothDevice(BluetoothAdapter mBluetoothAdapter) {
        List<BluetoothDevice> listDevice = new ArrayList<BluetoothDevice>();
        Set<BluetoothDevice> pairDevice =  mBluetoothAdapter.getBondedDevices();
        // Keeps only bonded devices whose name starts with one of the three printer prefixes;
        // devices with no name are skipped.
        if (pairDevice.size() > 0) {
            //既にペアリングされているデバイスがあったら
            for (BluetoothDevice device : pairDevice) {
                String name = device.getName();
                if (name != null) {
                    try {
                        if (name.startsWith("BLM-80") || name.startsWith("SM1-21") || name.startsWith("SM2-41")) {
                            listDevice.add(device);
                        }
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
            }
        }

        if (listDevice.size() == 0) {
            try{
                // If the string resource lookup throws, the same message is shown from a literal
                // instead.
                showFinishDialog(getResources().getString(R.string.msgNeedPairPinter), "needPairing");
            } catch (NullPointerException e) {
                showFinishDialog("プリンター をペアリングしてください", "needPairing");
            }

        } else if (listDevice.size() == 1) {
            // With exactly one match no choice is offered and printing starts straight away.
            mAddress = listDevice.get(0).getAddress();
            printOut();
        } else {
            // With two or more matches the user picks one; commitAllowingStateLoss lets the dialog
            // be added even after the activity state is saved.
            SelectPrinterDialog dialog = SelectPrinterDialog
                    .newInstance((ArrayList<BluetoothDevice>)listDevice);
            
            FragmentTransaction fragmentTransaction
                    = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.add(dialog, "selectPrinter");
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /** プリンター選択実施 */
    public void selectPrinter(String address) {
        // Called by SelectPrinterDialog with the address at the index the user tapped.
        mAddress = address;
        printOut();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
        case REQUEST_ENABLE_BT:
            // The adapter is read again because the user may have declined the enable request.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                printBluetoothDevice(bluetoothAdapter);
            } else {
                showFinishDialog("Bluetoothを利用できません", "noBT");
            }
            break;
        }
    }

    private void printOut() {
        // A new task is built on every call because an AsyncTask instance can be executed only
        // once.
        new AsyncPrintTask().execute();
    }

    class AsyncPrintTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... unused) {
            return printOutTask();
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            // 0 means printed and the activity closes with RESULT_CANCELED; -1 means the
            // connection failed; anything else is a printer status word decoded by checkStatus.
            if (status == 0) {
                Intent data = new Intent();
                setResult(RESULT_CANCELED, data);
                finish();
            } else if (status == -1) {
                printError("エラーが発生しました");
            } else {
                checkStatus(status);
            }
        }
    }

    private void printData(String text) {
        byte[] cmd = null;
        try {
            // Text is sent as Shift_JIS bytes; if that charset were unsupported the text would be
            // skipped without sending anything.
            cmd = text.getBytes("SJIS");
            PrinterSDK.sendData(cmd, cmd.length);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 after printing, -1 if the connection fails, or the nonzero status from the
     * printer; once connected, every path closes the connection.
     */
    private int printOutTask() {
        // Bluetooth経由でプリンタと接続する
        if (!PrinterSDK.btConnect(mAddress)) {
            return -1;
        }

        // プリンタ初期化
        PrinterSDK.initPrint();

        // ステータス取得
        int status = PrinterSDK.getStatus();
        // A nonzero status stops before any data is sent and is passed back for decoding.
        if (status != 0) {
            PrinterSDK.btClose();
            return status;
        }

        try {
            // プリンタの初期設定コマンド
            byte[] cmd = new byte[]{0x1c, 0x43, 0x01, 0x1c, 0x26, 0x1b, 0x21, 0x00};
            PrinterSDK.sendData(cmd, cmd.length);

            printData("サービス実施記録\n\n");

            // Padding with full-width spaces and cutting to 24 characters gives a fixed-width
            // line; for example a two-character name gives an 11-character prefix, padded and cut
            // back to 24, while a long name is cut off.
            printData(("お客様名　　　" + currentRecord.riyousya.name +" 様　　　　　　　　　　　　　　　　　　　　　　　　").substring(0, 24));
            printData("\n");
            printData("――――――――――――――――――――――――\n");
            printData(("担当者名　　　" + currentRecord.kaigosya.name + "　　　　　　　　　　　　　　　　　　　　　　　　").substring(0, 24));
            printData("\n");
            printData("――――――――――――――――――――――――\n");
            Date rDate = currentRecord.service.r_start_time;
            // The weekday pattern E is formatted in the default locale.
            SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy年MM月dd日(E)");
            printData("サービス　　　" + simpleDate.format(rDate) + "\n");
            // Start and end times come from Date hour and minute getters in the default time zone,
            // zero-padded, so 9:05 to 10:30 prints as "09:05～10:30".
            String dateTime = "実施日時　　　"
                    + String.format("%02d:%02d",
                    currentRecord.service.r_start_time.getHours(),
                    currentRecord.service.r_start_time.getMinutes());
            dateTime += "～";
            dateTime
                    += String.format("%02d:%02d",
                    currentRecord.service.r_end_time.getHours(),
                    currentRecord.service.r_end_time.getMinutes());
            printData(
                    (dateTime + "　　　　　　　　　　　　　　　　　　　　　　　　").substring(0, 24));
            printData("\n");

            // The service content line and its separator appear only when kigou is non-empty.
            if (currentRecord.service.kigou != null && currentRecord.service.kigou.length() > 0) {
                printData("――――――――――――――――――――――――\n");
                dateTime = "サービス内容　　　　　" + currentRecord.service.kigou;
                printData(dateTime + "\n");
            }

            printData("――――――――――――――――――――――――\n");
            printData("介護内容\n");

            // Each physical-care entry's service_id is turned into a display name through
            // getCheckName.
            for (int i = 0; i < currentRecord.service.sintai.length; i++) {
                int id = currentRecord.service.sintai[i].service_id;
                printData(
                        "　　" + currentRecord.getCheckName(currentRecord.service.checkItemsKey, id) + "\n");
            }

            List<String> vitals = new ArrayList<>();
            // A reading of 0 counts as not recorded; a blood pressure needs both values nonzero.
            // The second set of readings uses the same labels.
            if (currentRecord.service.bloodPressureL != 0
                    && currentRecord.service.bloodPressureH != 0) {
                vitals.add(
                        "血圧 " + currentRecord.service.bloodPressureH
                                + " / " + currentRecord.service.bloodPressureL + " mmHg ");
            }
            if (currentRecord.service.temperature != 0.0f) {
                vitals.add(
                        "体温 " + currentRecord.service.temperature + " ℃ ");
            }
            if (currentRecord.service.pulse != 0) {
                vitals.add(
                        "脈拍 " + currentRecord.service.pulse + " 回 ");
            }

            if (currentRecord.service.bloodPressureL2 != 0
                    && currentRecord.service.bloodPressureH2 != 0) {
                vitals.add(
                        "血圧 " + currentRecord.service.bloodPressureH2
                                + " / " + currentRecord.service.bloodPressureL2 + " mmHg ");
            }
            if (currentRecord.service.temperature2 != 0.0f) {
                vitals.add(
                        "体温 " + currentRecord.service.temperature2 + " ℃ ");
            }
            if (currentRecord.service.pulse2 != 0) {
                vitals.add(
                        "脈拍 " + currentRecord.service.pulse2 + " 回/分 ");
            }
            if (currentRecord.service.weight != 0) {
                vitals.add(
                        "体重 " + currentRecord.service.weight + " kg ");
            }
            if (currentRecord.service.SpO2 != 0) {
                vitals.add(
                        "SpO2 " + currentRecord.service.SpO2 + " % ");
            }
            if (currentRecord.service.respiratoryRate != 0) {
                vitals.add(
                        "呼吸 " + currentRecord.service.respiratoryRate + " 回/分 ");
            }

            // The vitals heading is printed only when at least one reading was added.
            if (vitals.size() > 0) {
                printData("――――――――――――――――――――――――\n");
                printData("バイタル\n");
                for (int i = 0; i < vitals.size(); i++) {
                    printData("　　" + vitals.get(i) + "\n");
                }
            }

            List<String> healthChecks = new ArrayList<>();
            if (currentRecord.service.healthSelected != null
                    && currentRecord.service.healthSelected.length > 0) {
                for (int j = 0; j < currentRecord.service.healthSelected.length; j++) {
                    // A nonzero entry is a 1-based index into the matching health check's
                    // selections, so a value of 2 prints selections.get(1); 0 means nothing was
                    // chosen.
                    if (currentRecord.service.healthSelected[j] != 0) {
                        UserDataBase.HealthCheck hc = currentRecord.healthCheckLists.get(j);
                        healthChecks.add(hc.name + " "
                                + hc.selections.get(currentRecord.service.healthSelected[j] - 1));
                    }
                }
            }
            if (healthChecks.size() > 0) {
                printData("――――――――――――――――――――――――\n");
                printData("様　子\n");
                for (int i = 0; i < healthChecks.size(); i++) {
                    printData("　　" + healthChecks.get(i) + "\n");
                }
            }

            // Special notes are wrapped to at most 22 characters per printed line.
            List<String> tokki = new ArrayList<>();
            String q = AppCommon.getPrintTokki(currentRecord);
            if (q.length() > 0) {
                if (!AppCommon.isSmaCARE()) {
                    // Outside SmaCARE the notes are split at Japanese sentence boundaries, and
                    // each sentence is then cut into 22-character pieces, so a 50-character
                    // sentence becomes lines of 22, 22 and 6.
                    BreakIterator iterator = BreakIterator.getSentenceInstance(Locale.JAPAN);
                    iterator.setText(q);
                    int start = iterator.first();
                    int end = iterator.next();
                    while (end != BreakIterator.DONE) {
                        String text = q.substring(start, end);
                        if (text.length() > 22) {
                            while (text.length() > 22) {
                                tokki.add(text.substring(0, 22));
                                text = text.substring(22);
                            }
                            if (text.length() > 0) {
                                tokki.add(text);
                            }
                        } else {
                            tokki.add(text);
                        }
                        start = end;
                        end = iterator.next();
                    }
                } else {
                    // In SmaCARE the notes are split at newlines instead; an empty line is kept as
                    // an empty entry and prints as a blank indented line.
                    String[] items = q.split("\n");
                    for (int n = 0; n < items.length; n++) {
                        String text = items[n];
                        if (text.length() > 22) {
                            while (text.length() > 22) {
                                tokki.add(text.substring(0, 22));
                                text = text.substring(22);
                            }
                            if (text.length() > 0) {
                                tokki.add(text);
                            }
                        } else {
                            tokki.add(text);
                        }
                    }
                }

                printData("――――――――――――――――――――――――\n");
                printData("特　記\n");
                for (int i = 0; i < tokki.size(); i++) {
                    // Each entry is printed on its own line.
                    String line = tokki.get(i);
                    // A piece that already ends in a newline, as a sentence piece can, gets no
                    // extra one, so no blank line is added after it.
                    printData("　　" + line + (line.endsWith("\n") ? "" : "\n"));
                }
            }

            printData("――――――――――――――――――――――――\n");
            // Keys footer-1 up to footer-(n-1) are read, so a footer-n of 3 prints footer-1 and
            // footer-2, each with its first character dropped.
            int footerN = AppCommon.getPrefData("footer-n", 0);
            if (footerN > 0) {
                // フッターの印刷
                for (int i = 1; i < footerN; i++) {
                    String footer = AppCommon.getPrefString("footer-" + i, "");
                    footer = footer.substring(1);
                    printData(footer + "\n");
                }
            } else {
                // With no stored footer count, fixed sample address lines are printed.
                printData("サンプル介護事業所\n");
                printData("サンプル市本町1丁目1番\n");
                printData("TEL 000-0000-0000\n");
            }
            // Trailing blank lines feed the paper past the last text.
            printData("\n\n\n");
            
        } finally {
            // プリンタと切断する
            PrinterSDK.btClose();
        }
        // Reached only if nothing above threw; the finally block has already closed the
        // connection.
        return 0;
    }

    private void checkStatus(int status) {
        // Bits are tested in this order and only the first match is shown, so a status of 0x60
        // reports only the power message.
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

    private void printError(String errorMsg) {
        showPrintErrorDialog(errorMsg, "printError");
    }

    // メッセージを送付する
    private void showFinishDialog(String msg, String id) {
        // Single-button dialog tagged DIALOG_FINISH, which onDialogClicked answers by closing the
        // activity.
        sendMessage(DIALOG_FINISH, MyDialog.newArgs(0, "確認", msg, "終了", null, null));
    }
    
    // 印刷エラーダイアログを表示する
    private void showPrintErrorDialog(String msg, String id) {
        // Tagged DIALOG_PRINTERROR so onDialogClicked can map retry and abort.
        sendMessage(DIALOG_PRINTERROR,
                MyDialog.newArgs(0, "プリンター", msg, "再試行", "中止", null));
    }

    // ダイアログのボタンクリックコールバック
    @Override
    public void onDialogClicked(int id, int button, Bundle args) {
        switch (id) {
        case DIALOG_FINISH:
            finish();
            break;
        case DIALOG_PRINTERROR:
            // Abort replaces the result with RESULT_CANCELED before closing.
            if (button == DialogInterface.BUTTON_NEGATIVE) {
                //中止
                setResult(RESULT_CANCELED);
                finish();
            }else if(button == DialogInterface.BUTTON_POSITIVE){
                // Retry reruns the whole task, including reconnecting and reading the status.
                printOut();
            }
            break;
        }
    }

    /**
     * プリンター選択ダイアログ
     */
    public static class SelectPrinterDialog
            extends DialogFragment
            implements DialogInterface.OnClickListener {

        /**
         * The device list is kept in the fragment arguments, so onCreateDialog and onClick can
         * read it from there.
         */
        public static SelectPrinterDialog newInstance(ArrayList<BluetoothDevice> list) {
            SelectPrinterDialog dialog =new SelectPrinterDialog();
            Bundle args = new Bundle();
            args.putParcelableArrayList("list", list);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            ArrayList<BluetoothDevice> list = args.getParcelableArrayList("list");

            // Names are listed in list order, so the tapped index in onClick points at the same
            // device.
            String[] nameList = new String[list.size()];
            for (int n = 0; n < list.size(); n++) {
                nameList[n] = list.get(n).getName();
            }

            return new AlertDialog.Builder(getActivity())
                    .setTitle("印刷するプリンタは？")
                    .setItems(nameList, this)
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Dismissing without a choice closes the activity with nothing printed.
            getActivity().finish();
        }

        @Override
        public void onClick(DialogInterface dialog, int i) {
            Bundle args = getArguments();
            // The list is read from the arguments again, and index i is the tapped row.
            ArrayList<BluetoothDevice> list = args.getParcelableArrayList("list");
            ((PrintBLM80Activity)getActivity()).selectPrinter(list.get(i).getAddress());
            dialog.dismiss();
        }
    }
}
