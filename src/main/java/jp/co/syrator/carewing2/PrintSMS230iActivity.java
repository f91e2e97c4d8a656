/*
 * Prints a service record on a paired Star Micronics Bluetooth printer and then closes the screen.
 * onCreate loads the record named by the intent extras and makes sure Bluetooth is on.
 * printBluetoothDevice then picks the printer, printing at once when there is a single match or
 * after a choice in SelectPrinterDialog. printOut runs on a worker thread, writes Shift_JIS text
 * to the StarIOPort held in port, and either finishes the activity or raises the retry dialog.
 * Dialog answers come back through onDialogClicked, keyed by the DIALOG_ request codes.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

public class PrintSMS230iActivity extends CommonFragmentActivity {
    private static final String TAG = "PrintSMS230iActivity";
    /**
     * Record being printed; it is set in onCreate and read by printOut on the worker thread, so it
     * must be loaded before any print thread starts.
     */
    UserDataBase currentRecord;
    // Bluetooth有効化要求のリクエストコード
    private final int REQUEST_ENABLE_BT = 1;
    // Bluetoothプリンター Address
    String mAddress = "";
    // Printer Port
    StarIOPort port = null;

    /**
     * Request codes given to sendMessage and matched again in processMessage and onDialogClicked
     * to tell the three dialogs apart.
     */
    private static final int DIALOG_Finish = 1;
    private static final int DIALOG_SelectPrinter = 2;
    private static final int DIALOG_PrintError = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        noTimeOut(); // 自動タイムアウトにさせない

        // 画面の向きを設定する
        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // Taken only when the device runs API level 26 exactly; every other level gets the
            // fixed portrait orientation below.
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        } else {
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.print);

        // 印刷対象データ(record)を受け取る
        Intent intent = this.getIntent();
        // A missing connectid extra falls back to 0, which is still passed to
        // AppCommon.getCurrentRecord.
        int id = intent.getIntExtra("connectid", 0);
        String targetId = intent.getStringExtra("service_id");
        // UserDataBaseでデータの編集
        currentRecord = AppCommon.getCurrentRecord(id);
        // Narrows the record to the service named by the service_id extra; printOut reads
        // currentRecord.service afterwards.
        currentRecord.setService(targetId);

        // RESULT_OK is the default result; only a negative answer to a print-error dialog replaces
        // it with RESULT_CANCELED.
        this.setResult(RESULT_OK);

        // Bluetoothオブジェクトを取得
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // When Bluetooth is off, the system enable prompt is started. Its answer arrives in
        // onActivityResult, which searches for printers.
        if (mBluetoothAdapter != null) {
            // Bluetoothの利用が許可されていなければ許可ダイアログを表示
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                return;
            }
        }

        // Reached only when the adapter is missing or already enabled, so a null here means the
        // device has no Bluetooth at all.
        if (mBluetoothAdapter == null) {
            showFinishDialog("Bluetoothを利用できません");
            return;
        }
        // ペアリング済みのプリンタの中から"Star Micronics"で始まるものだけリストにする
        printBluetoothDevice(mBluetoothAdapter);
    }

    private void printBluetoothDevice(BluetoothAdapter mBluetoothAdapter) {
        // ペアリング済みBTデバイスが一つの場合は印刷を実行
        ArrayList<BluetoothDevice> listPrinters = new ArrayList<BluetoothDevice>();
        Set<BluetoothDevice> Devices = mBluetoothAdapter.getBondedDevices();
        if (Devices.size() > 0) {
            for (BluetoothDevice device : Devices) {
                String deviceName = device.getName();
                if (deviceName != null) {
                    try {
                        if (deviceName.startsWith("Star Micronics")) {
                            listPrinters.add(device);
                        }
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
            }
        }
        // Zero matches end with the pairing message, one match prints straight away, and two or
        // more open the selection dialog. For example, bonded devices "Star Micronics A",
        // "Headset" and one unnamed device give a single match, so that device's address goes into
        // mAddress.
        if (listPrinters.size() == 0) {
            // 対応プリンタ未登録
            showFinishDialog(getResources().getString(R.string.msgNeedPairPinter));
        } else if (listPrinters.size() == 1) {
            mAddress = listPrinters.get(0).getAddress();
            // mAddress must be assigned before the thread starts, because printOut reads it to
            // build the "BT:" port name.
            new Thread(this::printOut).start();
        } else {
            // とりあえずlistに入っている全部を表示
            showSelectPrinterDialog(listPrinters);
        }
    }

    /**
     * プリンターに接続して印刷実行
     * Callers start it on its own thread, since opening the port can take up to ten seconds.
     */
    private void printOut() {

        // フッタ取得
        int footerN = AppCommon.getPrefData("footer-n", 0);

        // Three footer lines filled from preferences footer-1 up to footer-(footerN - 1). 'L', 'M'
        // or 'S' selects footer[0], [1] or [2], and any other first character drops the entry.
        // With footer-n = 3, footer-1 = "LTel 01" and footer-2 = "SThanks", footer becomes {"Tel
        // 01", "", "Thanks"}.
        String[] footer = {"", "", ""};
        for(int i = 1; i < footerN; i++) {
            String record = AppCommon.getPrefString("footer-" + i, "");
            String text = record.substring(1);    // 先頭1文字は配置種別
            char place = record.charAt(0);
            switch (place) {
                case 'L':
                    footer[0] += text;
                    break;
                case 'M':
                    footer[1] += text;
                    break;
                case 'S':
                    footer[2] += text;
                    break;
                default:
                    break;
            }
        }

        // Printer Open
        try {

            // Opens the Bluetooth port named by mAddress with a 10000 ms timeout; a failure here
            // throws StarIOPortException and takes the retry path below.
            port = StarIOPort.getPort("BT:" + mAddress, "portable;escpos;l",
                    10000);

            printText("サービス実施記録\n");

            // The user ID is zero-padded to four digits, so riyousya_id 7 prints as "ID 0007",
            // followed by the name and the honorific.
            String str = "ID "+String.format("%04d",currentRecord.riyousya_id);
            str += " "+currentRecord.riyousya.name+" 様";
            printText(str + "\n");

            // 開始時刻・終了時刻
            Date startDate = currentRecord.service.r_start_time;
            SimpleDateFormat dateformat = new SimpleDateFormat("yyyy年MM月dd日(E)");

            // Separate Calendar instances give the start and end hour and minute in 24-hour form,
            // after a date taken from the start time only. For example, a visit from 9:05 to 13:30
            // ends in "09:05～13:30".
            Calendar c_start = Calendar.getInstance();
            c_start.setTime(currentRecord.service.r_start_time);
            Calendar c_end = Calendar.getInstance();
            c_end.setTime(currentRecord.service.r_end_time);
            str = dateformat.format(startDate) + String.format("%02d:%02d", c_start.get(Calendar.HOUR_OF_DAY),c_start.get(Calendar.MINUTE)) + "～";
            str = str + String.format("%02d:%02d", c_end.get(Calendar.HOUR_OF_DAY),c_end.get(Calendar.MINUTE));
            printText(str+"\n");
            printText("______________________________\n");

            // body
            for(int i=0; i < currentRecord.service.sintai.length ; i++) {
                // Each sintai entry adds one line, its service_id turned into a name by
                // getCheckName with the record's checkItemsKey, followed by a rule line.
                int serviceId = currentRecord.service.sintai[i].service_id;
                str = currentRecord.getCheckName(currentRecord.service.checkItemsKey, serviceId);
                printText(str+"\n");
                printText("______________________________\n");
            }

            // footer
            printText(footer[0] + "\n");
            printText(footer[1] + "\n");
            printText(footer[2] + "\n");

            printText("\n");
            printText("\n");

        } catch (StarIOPortException e) {
            // The screen stays open with the retry dialog.
            e.printStackTrace();
            // Returning here skips the finish call below, and the finally block still runs first
            // and releases the port.
            printError("プリンターに接続できません。プリンターの状態を確認してください。");
            return;
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is only logged, and control falls through to finish, so the
            // activity closes without a retry prompt.
            e.printStackTrace();
        } finally {
            // Printer Close
            try {
                // Runs on success and on both failures, so the port is released before the
                // activity finishes or a retry thread opens it again.
                StarIOPort.releasePort(port);
            } catch (StarIOPortException e) {
            }
        }

        // アクティビティ終了
        PrintSMS230iActivity.this.finish();
    }

    /**
     * Encodes the string as Shift_JIS and writes the whole byte array to port, which printOut must
     * already have opened.
     */
    private void printText(String str) throws StarIOPortException, UnsupportedEncodingException {
        byte[] b = str.getBytes("SJIS");
        port.writePort(b, 0, b.length);
    }

    /**
     * プリンターエラーの場合
     *
     * @param msg
     */
    private void printError(String msg) {
        showPrintErrorDialog(msg);

    }

    // プリンターが選択されたときの処理
    private void selectPrinter(String address) {
        // Callback from SelectPrinterDialog; like the single-printer case, it stores the address
        // before printing on a new thread.
        mAddress = address;
        new Thread(this::printOut).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // The adapter is fetched again and its state rechecked because the user may have
                // declined the prompt; a refusal ends with the finish dialog.
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if(mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    printBluetoothDevice(mBluetoothAdapter);
                }else{
                    showFinishDialog("Bluetoothを利用できません");
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void processMessage(Message msg) {
        // Only the printer chooser is built here, as a SelectPrinterDialog fragment from the
        // message data; the finish and error messages go to the superclass.
        switch (msg.what) {
            case DIALOG_SelectPrinter:
                SelectPrinterDialog.newInstance(msg.getData()).show(getSupportFragmentManager(), "selectDialog");
                break;
            default:
                super.processMessage(msg);
                break;
        }
    }

    private void showFinishDialog(String msg) {
        // The finish dialog has a single button, and onDialogClicked closes the activity for any
        // answer to it.
        sendMessage(DIALOG_Finish, MyDialog.newArgs(0, "確認", msg, "終了", null, null));
    }

    private void showSelectPrinterDialog(ArrayList<BluetoothDevice> listPrinters) {
        sendMessage(DIALOG_SelectPrinter, SelectPrinterDialog.newArgs(listPrinters));
    }

    private void showPrintErrorDialog(String msg) {
        sendMessage(DIALOG_PrintError, MyDialog.newArgs(0, "プリンター", msg, "印刷する", "やめる", null));
    }

    @Override
    public void onDialogClicked(int reqestCode, int btnCode, Bundle data) {
        switch (reqestCode) {
            case DIALOG_Finish: // 終了確認
                PrintSMS230iActivity.this.finish();
                break;
            case DIALOG_PrintError: // プリンターエラー
                switch (btnCode) {
                    case Dialog.BUTTON_POSITIVE: // リトライ
                        // Retry goes through a new thread like the first attempt, because printOut
                        // blocks while the port opens.
                        new Thread(this::printOut).start();
                        break;
                    case Dialog.BUTTON_NEGATIVE: // 終了
                        this.setResult(RESULT_CANCELED);
                        PrintSMS230iActivity.this.finish();
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * SelectPrinterDialog
     */
    public static class SelectPrinterDialog extends DialogFragment implements DialogInterface.OnClickListener {

        public static Bundle newArgs(ArrayList<BluetoothDevice> list) {
            Bundle args = new Bundle();
            args.putParcelableArrayList("list", list);
            return args;
        }

        public static SelectPrinterDialog newInstance(Bundle args) {
            SelectPrinterDialog frag = new SelectPrinterDialog();
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ArrayList<BluetoothDevice> list = getArguments().getParcelableArrayList("list");
            // Items keep the list order, so the index passed to onClick points back at the same
            // device.
            String[] items = new String[list.size()];
            for (int i = 0; i < list.size(); i++) {
                items[i] = list.get(i).getName();
            }
            AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
            adb.setTitle("印刷するプリンタは？");
            adb.setItems(items, this);
            return adb.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Dismissing the chooser without picking a printer closes the whole print screen.
            getActivity().finish();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The cast requires the dialog to be hosted by PrintSMS230iActivity; the picked index
            // selects the device whose address is printed to.
            ArrayList<BluetoothDevice> list = getArguments().getParcelableArrayList("list");
            ((PrintSMS230iActivity) getActivity()).selectPrinter(list.get(which).getAddress());
            dialog.dismiss();
        }

    }

    /**
     * Class PrintErrorDialog
     */
    public static class PrintErrorDialog extends DialogFragment implements DialogInterface.OnClickListener {

        /**
         * Error dialog that carries its text in the "message" argument and handles its own
         * buttons: print again retries printOut on a new thread, and stop sets RESULT_CANCELED and
         * finishes the host.
         */
        public static PrintErrorDialog newInstance(String errMessage) {
            PrintErrorDialog frag = new PrintErrorDialog();
            Bundle args = new Bundle();
            args.putString("message", errMessage);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle("プリンター")
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton("印刷する", this)
                    .setNegativeButton("やめる", this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            PrintSMS230iActivity printActivity = (PrintSMS230iActivity) getActivity();
            switch (which) {
                case Dialog.BUTTON_POSITIVE: // リトライ
                    new Thread(printActivity::printOut).start();
                    break;
                case Dialog.BUTTON_NEGATIVE: // 終了
                    printActivity.setResult(RESULT_CANCELED);
                    printActivity.finish();
                    break;
            }
        }

    }


}
