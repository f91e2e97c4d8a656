/*
 * Prints a service record on a paired Epson TM-P60II Bluetooth printer through the ePOS-Print
 * builder and then closes the screen. onCreate loads the record from the intent extras and
 * requests Bluetooth permission on API 31 and later. It calls connectBluetooth itself only below
 * API 31 or when that permission is already granted. printBluetoothDevice chooses the printer,
 * either directly or through SelectPrinterDialog. printOut builds the whole receipt in memory,
 * sends it in one call and turns any EposException into a retry dialog, whose answers return
 * through onDialogClicked.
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

import com.epson.eposprint.Builder;
import com.epson.eposprint.EposException;
import com.epson.eposprint.Print;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

public class PrintTMP602Activity extends CommonFragmentActivity {
	private static final String TAG = "PrintTMP602Activity";
	UserDataBase currentRecord;
	// Bluetooth有効/無効要求時のインテントに付加する定数
	private final int REQUEST_ENABLE_BT = 1;
	/**
	 * Default adapter captured once by the constructor; it is null on devices without Bluetooth,
	 * which connectBluetooth checks first.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	// Bluetoothプリンター Address
	String mAddress;

	private static final int DIALOG_Finish = 1;
	private static final int DIALOG_SelectPrinter = 2;
	private static final int DIALOG_PrintError = 3;

	public PrintTMP602Activity() {
		// Bluetoothオブジェクトを取得
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		noTimeOut(); // 自動タイムアウトにさせない

		// 画面の向きを設定する
		if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_BEHIND);
		} else {
			setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.print);

		// 印刷対象データ(record)を受け取る
		Intent intent = this.getIntent();
		int id = intent.getIntExtra("connectid", 0);
		String targetId = intent.getStringExtra("service_id");
		// UserDataBaseでデータの編集
		currentRecord = AppCommon.getCurrentRecord(id);
		currentRecord.setService(targetId);

		this.setResult(RESULT_OK);

		// On API 31 and later the permission request is raised before any Bluetooth work.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Bluetoothのpermission取得
			checkForPermissionRequest(PERMISSION_BLUETOOTH, BLUETOOTH_REQUEST_CODE_FOR_TMP602);
		}
		// Below API 31 this connects immediately; at 31 and above it connects only when the
		// permission is already granted, and otherwise onCreate does nothing further.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || RuntimePermissionUtils.hasSelfPermission(this, PERMISSION_BLUETOOTH)) connectBluetooth();
	}

	// Bluetooth接続してプリンター選択へ進む
	public void connectBluetooth() {
		// On API 31 and later the enable prompt in InitBluetooth is skipped and the bonded list is
		// read directly.
		boolean android12_ble = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) android12_ble = true;

		if (mBluetoothAdapter == null) {
			showFinishDialog("Bluetoothを利用できません");
			return;
		}
		if(android12_ble) {
			printBluetoothDevice(mBluetoothAdapter);
		} else {
			// Bluetoothの利用が許可されていなければ許可ダイアログを表示
			if (InitBluetooth()) {
				printBluetoothDevice(mBluetoothAdapter);
			}
		}
	}
	/**
	 * Bluetooth初期化
	 *
	 */
	private boolean InitBluetooth() {
		// Returns false only when an adapter exists but is disabled, after launching the enable
		// request whose answer onActivityResult handles; a missing or enabled adapter returns
		// true.
		boolean initret;

		// Bluetoothオブジェクトを取得
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null) {
			// Bluetoothの利用が許可されていなければ許可ダイアログを表示
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				initret = false;
			} else {
				initret = true;
			}
		} else {
			initret = true;
		}
		return initret;
	}

	/**
	 * プリンター選択
	 *
	 */
	private void printBluetoothDevice(BluetoothAdapter mBluetoothAdapter) {
		// ペアリング済みBTデバイスが一つの場合は印刷を実行
		ArrayList<BluetoothDevice> listPrinters = new ArrayList<BluetoothDevice>();
		Set<BluetoothDevice> Devices = mBluetoothAdapter.getBondedDevices();
		if (Devices.size() > 0) {
			for (BluetoothDevice device : Devices) {
				String deviceName = device.getName();
				if (deviceName != null) {
					try {
						// subSequence(0, 8) compares just the first eight characters, so
						// "TM-P60II_0012" matches, while "TM-P60" throws and is skipped by the
						// catch.
						if (deviceName.subSequence(0, 8).equals("TM-P60II")) {
							listPrinters.add(device);
						}
					} catch (IndexOutOfBoundsException e) {
						// 8文字未満は除外
					}
				}
			}
		}
		// No match shows the pairing message from resources, and falls back to a literal message
		// if that lookup throws NullPointerException.
		if (listPrinters.size() == 0) {
			try {
				// 対応プリンタ未登録
				showFinishDialog(getResources().getString(R.string.msgNeedPairPinter));
				return;
			}catch(NullPointerException e){
				showFinishDialog("プリンター をペアリングしてください");
				return;
			}
		} else if (listPrinters.size() == 1) {
			mAddress = listPrinters.get(0).getAddress();
			// printOut runs on the calling thread here, so the caller waits until the connect and
			// send finish.
			printOut();
		} else {
			// とりあえずlistに入っている全部を表示
			showSelectPrinterDialog(listPrinters);
		}
	}

	// プリンターが選択されたときの処理
	private void selectPrinter(String address) {
		mAddress = address;
		printOut();
	}

	@Override
	/**
	 * アクティビティ間のやり取り
	 *
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_ENABLE_BT:
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			// The adapter is fetched again because the user may have declined the enable prompt; a
			// refusal ends with the finish dialog.
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
				// Bluetoothプリンター
				printBluetoothDevice(mBluetoothAdapter);
			} else {
				showFinishDialog("Bluetoothを利用できません");
			}
			break;

		default:
			break;
		}
	}

	/**
	 * プリンターに接続して印刷実行
	 *
	 */
	private void printOut() {
		// Printingオブジェクト生成
		Print print = new Print();

		// ステータス返却用
		int[] status = new int[1];

		// フッタ取得
		int footerN = AppCommon.getPrefData("footer-n", 0);
		// Footer rule: preferences footer-1 to footer-(footerN - 1), with the first character 'L',
		// 'M' or 'S' choosing footer[0], [1] or [2]. A footerN of 0 or 1 leaves all three empty,
		// which still prints three blank lines.
		String[] footer = { "", "", "" };
		for (int i = 1; i < footerN; i++) {
			String record = AppCommon.getPrefString("footer-" + i, "");
			String text = record.substring(1); // 先頭1文字は配置種別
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

		// Everything in this try shares one failure path: an EposException from building, opening
		// or sending closes the printer and raises the error dialog instead of finishing.
		try {
			// プリンターデータ設定
			Builder builder = new Builder("TM-P60II", 1);
			builder.addTextLang(1);
			builder.addTextSmooth(1);
			builder.addTextFont(0);
			builder.addTextSize(1, 1);
			builder.addTextStyle(0, 0, 0, -1);

			// 文字列の追加
			builder.addText("サービス実施記録\n");

			// The ID is zero-padded to four digits, e.g. riyousya_id 42 becomes "ID 0042".
			String str = "ID "+String.format("%04d",currentRecord.riyousya_id);
			str += " "+currentRecord.riyousya.name+" 様";
			builder.addText(str + "\n");

			// 開始時刻・終了時刻
			Date startDate = currentRecord.service.r_start_time;
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy年MM月dd日(E)");
			// The date comes from the start time only, and the hours and minutes of start and end
			// are read from the Date objects, e.g. "09:00～10:15".
			str = dateformat.format(startDate)
					+ String.format("%02d:%02d", currentRecord.service.r_start_time.getHours(),
					currentRecord.service.r_start_time.getMinutes()) + "～";
			str = str + String.format("%02d:%02d", currentRecord.service.r_end_time.getHours(),
					currentRecord.service.r_end_time.getMinutes());
			builder.addText(str + "\n");
			builder.addText("______________________________\n");

			// body
			for (int i = 0; i < currentRecord.service.sintai.length; i++) {
				// One name line plus a rule line for each sintai entry, looked up through
				// getCheckName with checkItemsKey.
				int serviceId = currentRecord.service.sintai[i].service_id;
				str = currentRecord.getCheckName(currentRecord.service.checkItemsKey, serviceId);
				builder.addText(str + "\n");
				builder.addText("______________________________\n");
			}

			// footer
			builder.addText(footer[0] + "\n");
			builder.addText(footer[1] + "\n");
			builder.addText(footer[2] + "\n");

			// 終了
			builder.addCut(1);

			// 印刷するデータの生成完了
			// プリンター接続
			print.openPrinter(1, mAddress);

			// タイムアウト
			int timeout = 10000;

			// 印刷される
			print.sendData(builder, timeout, status);

			// プリンターとの接続を解除
			print.closePrinter();

			// アクティビティ終了
			Intent it = new Intent();
			setResult(RESULT_CANCELED, it);

			PrintTMP602Activity.this.finish();

		} catch (EposException e) {
			// 接続エラー
			try {
				// プリンターとの接続を解除
				print.closePrinter();
			} catch (EposException ce) {
				// 未接続
			}
			// The error status and printer status carried by the exception choose the message
			// shown.
			printError(e.getErrorStatus(), e.getPrinterStatus());
		}

	}

	/**
	 * プリンターエラーの場合
	 *
	 * @param errStatus
	 * @param pStatus
	 */
	private void printError(int errStatus, int pStatus) {
		// Starts from the error status (2 or 4 connection failure, 9 offline, anything else
		// generic); a printer status equal to one of the listed values then overwrites it. For
		// example, errStatus 9 with pStatus 32 shows the close-cover message. pStatus 0, or any
		// value not listed, keeps the offline message.
		String msg = "";
		switch (errStatus) {
		case 2:
		case 4:
			msg = "プリンターに接続出来ません";
			break;
		case 9:
			msg = "プリンターがオフラインです";
			break;
		default:
			msg = "エラーが発生しました";
			break;
		}

		// プリンターステータスがあればそちらのメッセージを優先
		switch (pStatus) {
		case 1:
			msg = "応答がありません";
			break;
		case 4:
			msg = "プリンターの充電が必要です";
			break;
		case 32:
			msg = "プリンターのカバーを閉じてください";
			break;
		case 64:
			msg = "紙送り中です";
			break;
		case 256:
			msg = "オンライン復帰待ち";
			break;
		case 1024:
			msg = "メカニカルエラーが発生しました";
			break;
		case 2048:
			msg = "オートカッターのエラーです";
			break;
		case 8192:
			msg = "復帰不可能なエラーが発生しました";
			break;
		case 16384:
			msg = "自動復帰エラーが発生しました";
			break;
		case 131072:
			msg = "用紙が少なくなっています";
			break;
		case 524288:
			msg = "用紙がなくなりました";
			break;
		default:
			break;
		}

		showPrintErrorDialog(msg);
	}

	@Override
	public void processMessage(Message msg) {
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
				PrintTMP602Activity.this.finish();
				break;
			case DIALOG_PrintError: // プリンターエラー
				switch (btnCode) {
					case Dialog.BUTTON_POSITIVE: // リトライ
						// Retry calls printOut directly on the thread that delivers the click.
						printOut();
						break;
					case Dialog.BUTTON_NEGATIVE: // 終了
						this.setResult(RESULT_CANCELED);
						PrintTMP602Activity.this.finish();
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
			// Items keep the list order, so onClick's index maps back to the same device.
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
			// Cancelling the chooser finishes the whole print screen.
			getActivity().finish();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The cast requires a PrintTMP602Activity host; the chosen device's address is passed
			// to selectPrinter.
			ArrayList<BluetoothDevice> list = getArguments().getParcelableArrayList("list");
			((PrintTMP602Activity) getActivity()).selectPrinter(list.get(which).getAddress());
			dialog.dismiss();
		}

	}

}
