/*
 * Reads an identifier from an NFC tag, a USB PaSoRi reader, a BLE beacon or a QR reader screen. It
 * hands the identifier back to the calling screen as the "CardID" extra with RESULT_OK, then
 * finishes. onCreate reads the layout, type and expected-tag extras and prepares foreground
 * dispatch (or reader mode on one device), the BLE scan callback and the PaSoRi permission intent.
 * onResume and onPause, or enabledNFCAdapter and disableNFCAdapter, switch those inputs on and
 * off. Tags reach acceptTag through onNewIntent or CustomReaderCallback; beacon adverts go through
 * onLeScan into mBeacon, and checkBeacon matches them against mTags before returning or asking the
 * user to pick.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

//
//	NFC読み取り画面のベース
//
public class NFCActivity extends CommonFragmentActivity
                implements View.OnClickListener {
/**
 * Sixteen-byte UUID passed to mBeacon.getArray in checkBeacon, so only beacons advertising this
 * UUID are considered.
 */
static final byte[] BeaconUUID = 
	{ (byte)0xbf, 0x71, 0x74, (byte)0xbe, 0x00, 0x00, 0x4b, (byte)0xcf,
	  (byte)0x96, 0x4b, (byte)0x9e, 0x5d, 0x49, 0x00, 0x7f, 0x5d };

@Override
public void onCreate(Bundle bundle) {
	super.onCreate(bundle);
    noTimeOut();
		
	// API level 26 gets SCREEN_ORIENTATION_BEHIND; every other level is locked to portrait.
	if(Build.VERSION.SDK_INT==26)
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
	else
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT); // 縦画面で固定する
	
	//
	//  NFCを受けるためのIntent-Filterの作成.
	//  ほかのアプリよりも先にタグの発見をハンドルするため (FLAG_ACTIVITY_SINGLE_TOP)
	//
	Log.d(TAG, "onCreate()" );
	
	//
	//	どのReaderを使うのか実行する
	//
	
	Intent intent = getIntent();
	// -1 means the caller gave no layout, which falls back to R.layout.rfid below.
	int layout =intent.getIntExtra("layout", -1 );
	// mType selects which MyTag type checkBeacon accepts, and it is forwarded to the QR screen; it
	// is 0 when absent.
	mType = intent.getIntExtra("type",0);
	// Ids the caller expects; when several beacon tags match, one of these is returned without
	// asking. It may be null, which MyTag.isSame(String[]) treats as no match.
	mExpectTag = intent.getStringArrayExtra("expect");
	
	if( layout==-1 )
		setContentView(R.layout.rfid);
	else
		setContentView(layout);
	mAdapter = NfcAdapter.getDefaultAdapter(this);
    if (mAdapter != null) {
        // Re-launching this same class with SINGLE_TOP makes dispatched tags arrive in onNewIntent
        // of the running instance instead of starting a new one.
        Intent launchIntent = new Intent(this, getClass());
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// From Android S on, a fixed nonzero flag value is passed when creating the
			// PendingIntent; earlier levels pass 0.
			mPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 0x0a000000);
		}else{
			mPendingIntent = PendingIntent.getActivity(this, 0, launchIntent, 0);		
		}
	    IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);	
        // ぜんぶ拾う
		try {
        	tech.addDataType("*/*");
	    } catch (IntentFilter.MalformedMimeTypeException e) {
    	    throw new RuntimeException("fail", e);
	    }
	    this.mFilters = new IntentFilter[] { tech, };

	    // Each inner array is a separate tech list, so a tag offering any one of NfcA, NfcB, NfcF
	    // or NfcV matches, not only a tag offering all four.
	    this.mTechLists = new String[][] { new String[] { NfcA.class.getName() },
		        						   new String[] { NfcB.class.getName() },
			        					   new String[] { NfcF.class.getName() },
				        				   new String[] { NfcV.class.getName() } };
	} else {	
		// Without an NFC adapter, the settings dialog is offered only when neither beacon mode nor
		// QR input can replace NFC.
		if( (AppCommon.isBeaconMode()==false
	      && AppCommon.useQRCode(this)==false) ) {
	     	if (mAdapter == null || !mAdapter.isEnabled()) {
    			NFCSettingDialog.show(this);	
    		}
		}
	}
	// BLE is set up only when the device has BLE and beacon mode is on; otherwise
	// mBluetoothAdapter stays null and every beaconCall site is skipped.
	if( this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) // 前提条件
	  && AppCommon.isBeaconMode() ) {

		setupBLE();
	}
	
	mTags = new ArrayList<NFCActivity.MyTag>();
	// Only some layouts contain this button, so a null lookup just leaves it unused.
	mNoUserButton = (Button)findViewById(R.id.noUserButton);
	if( mNoUserButton!=null )
		mNoUserButton.setOnClickListener(this);

	if( AppCommon.isOrix() 
	 || AppCommon.useQRCode(this)) {
		
		// QRボタンを有効にしておく
		Button button = (Button)findViewById(R.id.button);
		if( button!=null ) {
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					Intent it = new Intent();
					it.putExtra("type", mType );
					it.setClass(NFCActivity.this, QRReaderActivity.class);
					// Request code 1 is the one onActivityResult checks before forwarding the QR
					// result.
					startActivityForResult(it,1);
				}
			});
		}
	 }

	 // Only on a device whose Build.DEVICE is "idol3" are tags read through reader mode and
	 // CustomReaderCallback; all others use foreground dispatch.
	 mNFCUseCallBack = Build.DEVICE.equals("idol3");

	 // A PaSoRi on USB is asked for its permission; the answer comes back through onNewIntent.
	 mPendingPasoriIntent = PendingIntent.getActivity(this, 1, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
	 mPasori.init(mPendingPasoriIntent);
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
		
	// Only an OK result from the QR screen is forwarded, data included, as this screen's own
	// result; a cancel leaves this screen open for another read.
	if( requestCode==1 ) {
		if( resultCode==RESULT_OK ) {
			setResult( RESULT_OK, data );
			finish();
		}
	}
}
	
	
/**
 * Keeps the adapter and a callback that forwards each scan result to onLeScan; any exception is
 * swallowed, leaving scanning off if the adapter was not obtained.
 */
private void setupBLE() {
	try {

    	BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
    	mBluetoothAdapter = bluetoothManager.getAdapter();

		mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		    @Override
		    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		        NFCActivity.this.onLeScan(device, rssi, scanRecord);
		    }
		};
	} catch( Exception e ) { }
}

@Override
public void onClick(View view) {
	// Returns mFoundHelperTag, which checkBeacon sets only while exactly one TYPE_TANTOUSYA tag is
	// in range, the only time the button is visible.
	returnToCaller( mFoundHelperTag );
}

	
/**
 * Calls the named BluetoothAdapter method by reflection with mLeScanCallback as its one argument,
 * so starting and stopping share one path. A missing or blocked method is skipped silently, and a
 * failure inside it only prints a trace.
 */
private void beaconCall(String name)
{
	Method m = null;

	try {
		m = mBluetoothAdapter.getClass().getMethod( name, BluetoothAdapter.LeScanCallback.class);

	} catch( SecurityException e) {	
	} catch( NoSuchMethodException e) 
	{ } 

	if( m!=null ) {
		try {
			m.invoke(mBluetoothAdapter,mLeScanCallback );
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch( InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}



@Override
public void onResume() {
	Log.d(TAG,  "onResume()" );
	super.onResume();
	if( mAdapter!=null ) {
		// SKIP_NDEF_CHECK keeps the system from probing for NDEF content, and the technology flags
		// list every kind accepted, so any such tag reaches CustomReaderCallback.
		if( mNFCUseCallBack ){
			mAdapter.enableReaderMode(this,new CustomReaderCallback(),
					NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
					|NfcAdapter.FLAG_READER_NFC_A
					|NfcAdapter.FLAG_READER_NFC_B
					|NfcAdapter.FLAG_READER_NFC_F
					|NfcAdapter.FLAG_READER_NFC_V
					|NfcAdapter.FLAG_READER_NFC_BARCODE
					,null );
		}else{
			// Foreground dispatch gives this activity first claim on tags matching mFilters or
			// mTechLists while it is in front.
			mAdapter.enableForegroundDispatch(this, this.mPendingIntent, this.mFilters, this.mTechLists);
		}
	}
	
	if( mBluetoothAdapter!=null ) {
		beaconCall("startLeScan");
	}
}

@Override
public void onPause() {
	Log.d(TAG,  "onPause()" );
	super.onPause();
	
	if( mAdapter!=null ) {
		// NFC delivery is turned off only when the activity is finishing, while LE scanning below
		// is stopped on every pause and restarted in onResume.
		if( this.isFinishing() ) {
			if( mNFCUseCallBack ){
				this.mAdapter.disableReaderMode(this);
			}else{
				this.mAdapter.disableForegroundDispatch(this);
			}
		}
	}
	
	if( mBluetoothAdapter!=null ) {
		beaconCall("stopLeScan");
	}
}

/**
 * Same shutdown as onPause but unconditional, so tag and beacon input can be paused while the
 * screen stays open; enabledNFCAdapter undoes it.
 */
public void disableNFCAdapter() {
    if( mAdapter!=null ) {
    	if( mNFCUseCallBack ){
    		this.mAdapter.disableReaderMode(this);
    	}else{
    		this.mAdapter.disableForegroundDispatch(this);
    	}
    }

	if( mBluetoothAdapter!=null ) {
		beaconCall("stopLeScan");
	}
}

/**
 * Repeats onResume's setup so input can resume after disableNFCAdapter, choosing reader mode or
 * dispatch by the same mNFCUseCallBack flag.
 */
public void enabledNFCAdapter(){
	if( mAdapter!=null ) {
		if( mNFCUseCallBack ){
			mAdapter.enableReaderMode(this,new CustomReaderCallback(),
					NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
					|NfcAdapter.FLAG_READER_NFC_A
					|NfcAdapter.FLAG_READER_NFC_B
					|NfcAdapter.FLAG_READER_NFC_F
					|NfcAdapter.FLAG_READER_NFC_V
					|NfcAdapter.FLAG_READER_NFC_BARCODE
					,null );
		}else{
			mAdapter.enableForegroundDispatch(this, this.mPendingIntent, this.mFilters, this.mTechLists);
		}
	}

	if( mBluetoothAdapter!=null ) {
		beaconCall("startLeScan");
	}

}

@Override
protected void onNewIntent(Intent intent) {
	Log.d(TAG,  "onNewIntent()" );
	super.onNewIntent(intent);
	// A USB permission answer arrives through the same single-top intent as NFC tags, so it is
	// recognised by its extra and never reaches acceptTag; an empty id from the reader leaves the
	// screen open.
	if (intent.hasExtra(UsbManager.EXTRA_PERMISSION_GRANTED)) {
		// PaSoRi: once allowed, it polls on its own thread until a card answers or the screen closes.
		if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
			new Thread(() -> { String id = mPasori.getTagId(); if (!id.equals("")) runOnUiThread(() -> returnToCaller(zerosuppress(id))); }).start();
		// A denied permission ends here too, without a result.
		return;
	}

	///////////////////////////////////////////////////////////////////
	//		NFCカード情報取得
	/////////////////////////////////////////////////////////////////
	
	acceptTag( (Tag)intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) );
}

/**
 * Turns the tag UID into upper-case hex, two digits per byte, strips leading zeros and finishes
 * with it as "CardID"; for example UID bytes 01 2A FF give "012AFF", returned as "12AFF".
 */
private void acceptTag( Tag tag ) {
	
	//////////////////////////////////////////////////////////////////
	//	電波でカード取得
	/////////////////////////////////////////////////////////////////
	byte[] tagid = tag.getId();
	StringBuffer sb = new StringBuffer();

	for (int i = 0; i<tagid.length; i++) {
	    sb.append(String.format("%02X", tagid[i]));
	}
	
	Intent it = new Intent();
	it.putExtra("CardID", zerosuppress(sb.toString()) );
	setResult(RESULT_OK, it );
	
	this.finish();
}

/*
 * 先行した '0'の除去
 */
private String zerosuppress( String tagid ) {
	
	int i;
	// Stops at the first character that is not '0'; an empty or all-zero id leaves i at the length
	// and yields an empty string, and "00A1" yields "A1".
	for( i=0; i!=tagid.length(); i++ ) {
		if( tagid.charAt(i)!='0' )
			break;
	}
	
	tagid = tagid.substring(i);
	return tagid;
}

/**
 * Runs for each scan result; only records longer than 30 bytes whose bytes 5 to 8 equal the fixed
 * prefix checked below are parsed, and all others are dropped.
 */
public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
	if( scanRecord.length>30 ) {
		// iBeacon
		if ((scanRecord[5] == (byte) 0x4c) && (scanRecord[6] == (byte) 0x00) && (scanRecord[7] == (byte) 0x02)
			&& (scanRecord[8] == (byte) 0x15)) {
			// Bytes 9 to 24 are formatted as a dashed hex UUID, and bytes 25 to 26 and 27 to 28 as
			// major and minor, high byte first; these strings are used only for the log line.
			String uuid = IntToHex2(scanRecord[9] & 0xff) + IntToHex2(scanRecord[10] & 0xff) + IntToHex2(scanRecord[11] & 0xff) + IntToHex2(scanRecord[12] & 0xff) + "-"
					+ IntToHex2(scanRecord[13] & 0xff) + IntToHex2(scanRecord[14] & 0xff) + "-" + IntToHex2(scanRecord[15] & 0xff) + IntToHex2(scanRecord[16] & 0xff) + "-"
					+ IntToHex2(scanRecord[17] & 0xff) + IntToHex2(scanRecord[18] & 0xff) + "-" + IntToHex2(scanRecord[19] & 0xff) + IntToHex2(scanRecord[20] & 0xff)
					+ IntToHex2(scanRecord[21] & 0xff) + IntToHex2(scanRecord[22] & 0xff) + IntToHex2(scanRecord[23] & 0xff) + IntToHex2(scanRecord[24] & 0xff);
			String major = IntToHex2(scanRecord[25] & 0xff) + IntToHex2(scanRecord[26] & 0xff);
			String minor = IntToHex2(scanRecord[27] & 0xff) + IntToHex2(scanRecord[28] & 0xff);
			Log.d("NFCActivity","uuid: " + uuid + " major/minor: " + major + minor+" rssi:"+String.format( "%d", rssi ));

			// Beacons.Beacon is built from the raw record and handed to mBeacon, which checkBeacon
			// later filters by BeaconUUID.
			Beacons.Beacon b = new Beacons.Beacon(scanRecord,rssi);
			mBeacon.add( b );
		}
	}
}

/**
 * Formats 0 to 255 as exactly two upper-case hex digits, e.g. 10 becomes "0A".
 */
private String IntToHex2(int i) {
	return String.format("%02X", i);
}

/**
 *    保存しているタグの中から指定されたタグを見つける
 *
 * @param tagid タグ
 * @return　null表示でなし
 */
private MyTag findTag( String tagid ) {

	// Linear search that returns the first stored tag whose isSame accepts the id, or null.
	for ( MyTag tag : mTags )
		if( tag.isSame(tagid) )
			return tag;	
	
	return null;
}

private void selectTag() {
	waitABit();
}

/**
 * Polls checkBeacon once a second on mCehckHandler, rescheduling the same Runnable until
 * checkBeacon reports it has returned or shown the choice dialog, or the activity is finishing.
 * SelectBeaconDialog.onCancel calls this again so polling resumes after a dismissed choice.
 */
private void waitABit() {
	if( this.isFinishing() )
		return;
	
	mCehckHandler.postDelayed( new Runnable() {

		@Override
		public void run() {

			if( checkBeacon() ) 
				return; // 終了
			if( NFCActivity.this.isFinishing())
				return;
			
			mCehckHandler.postDelayed(this,1000);			
		}
	}, 1000 );
}

/*
 * 電波をチェックしてあったらidを通知する
 */
private boolean checkBeacon() {
	ArrayList<Beacons.Beacon> beacons = mBeacon.getArray( this.BeaconUUID );
	int beaconcount = beacons.size();
	
	if( beaconcount>0 ) {

		boolean doNotCare = false;
		ArrayList<MyTag> finded = new ArrayList<NFCActivity.MyTag>();
		String onlyHelperTagId = null;
		int onlyCount = 0;
		for( Beacons.Beacon b : beacons ) {
			
			// Beacons are looked up in the "*3" form, with major then minor as four hex digits
			// each: major 0x0001 and minor 0x00A0 give "*3000100A0", which isSame matches against
			// a stored id "100A0" after zero suppression.
			MyTag tag = findTag( String.format( "*3%04X%04X", b.major,b.minor) ); 
			if( tag!=null ) {
				// Only tags of the requested type become candidates for returning.
				if( tag.type==mType )
					finded.add(tag);
			}
			// Helper tags are counted whatever mType is, because the count drives the no-user
			// button.
			if( tag!=null && tag.type==MyTag.TYPE_TANTOUSYA ) {		
				onlyHelperTagId = tag.tagId;	
				onlyCount++;
			}
		}
		
		// 担当者のタグが1つだけ見つかった場合はボタンを表示する
		if( mType==MyTag.TYPE_RIYOUSYA && mNoUserButton!=null ) {
			// Exactly one helper tag lets the no-user button return it; zero or several hide the
			// button and clear the tag.
			if( onlyCount==1 ) {
				mFoundHelperTag = onlyHelperTagId;
				mNoUserButton.setVisibility(View.VISIBLE);
			} else {
				mFoundHelperTag = null;
				mNoUserButton.setVisibility(View.GONE);
			}
		}
	
		// No candidate of the requested type: false keeps waitABit polling.
		if( finded.size()==0 )
			return doNotCare;

		// A single candidate is returned at once.
		if( finded.size()==1 ) {
			MyTag mytag = finded.get(0);
			returnToCaller( mytag.tagId );
			return true;
		} 
		else {
		
			// For several candidates, the label and id arrays are built in the same order so a
			// dialog row maps to its id; TYPE_RIYOUSYA names get the " 様" suffix.
			int count = finded.size();
			String[] name = new String[count];
			String [] tagid = new String[count];
			for( int j=0; j!=count; j++ ) {
				MyTag tag = finded.get(j);
				name[j] = tag.name + ((tag.type==MyTag.TYPE_RIYOUSYA) ? " 様" : "" );
				tagid[j] = tag.tagId;
			
				// 複数があったとしても期待するタグがあれば、それを返す	
				if( tag.isSame(this.mExpectTag) ) {
					returnToCaller(tag.tagId);
					return true;
				}
			}
			// Returning true stops polling while the dialog is up; cancelling it restarts the
			// poll.
			SelectBeaconDialog.show(this,name,tagid);
			return true;
		}
	}
	// No beacon with the UUID in range also keeps polling.
	return false;
}

/**
 * Common exit for beacon, PaSoRi, button and dialog results; the id is passed as given, with no
 * zero suppression here.
 */
private void returnToCaller( String tagid ) {

	Intent it = new Intent();
	it.putExtra("CardID",tagid);
	setResult(RESULT_OK, it );	
	this.finish();
	return;
}

// ダイアログ各定義
private static final int DIALOG_SelectBeacon = 1;
private static final int DIALOG_NFCSetting = 2;

/**
 * Maps the dialog ids sent through sendMessage in the two show methods to their fragments; any
 * other id falls through to the base implementation.
 */
@Override
protected DialogFragment createDialog( int id, Bundle args ) {
	switch(id) {
	case DIALOG_SelectBeacon:
		return SelectBeaconDialog.newInstance(args);
	case DIALOG_NFCSetting:
		return NFCSettingDialog.newInstance(args);
	}
	return super.createDialog(id,args);
}

private void callNFCSetting() {
    Intent intent = new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
    startActivity(intent);
}

/**
 * Asks whether to open settings; either button finishes this screen without setting a result, so
 * the caller receives RESULT_CANCELED.
 */
public static class NFCSettingDialog extends DialogFragment implements DialogInterface.OnClickListener {
    
	/**
	 * Goes through the activity's message path instead of showing the dialog directly, so
	 * createDialog builds the fragment.
	 */
	public static void show( CommonFragmentActivity activity ) {
		activity.sendMessage(DIALOG_NFCSetting, null);
	}
	
	public static NFCSettingDialog newInstance( Bundle args ) {
    	NFCSettingDialog dialog = new NFCSettingDialog();
    	if( args!=null )
    		dialog.setArguments(args);

    	return dialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
        	.setTitle("NFCを有効にしますか?")
        	.setMessage("[設定]でNFCの設定を変更する画面が表示されます。")
        	.setPositiveButton("設定", this)
        	.setNegativeButton("キャンセル",this)
        	.create();
        return dialog;
    }   
    
    @Override
	public void onClick(DialogInterface dialog, int which) {

        // The cast has no null check, so the dialog must still be attached to an NFCActivity when
        // a button is pressed.
        NFCActivity activity = (NFCActivity)getActivity();

        switch (which ) {
        case DialogInterface.BUTTON_POSITIVE:
        	activity.callNFCSetting();
        	activity.finish();
        	break;
        case DialogInterface.BUTTON_NEGATIVE:
    		activity.finish();	// ドロップする
	        break;
		}
    }
}

/**
 * Lists the candidate names as single choices; tapping row i returns tags[i], which relies on
 * checkBeacon building both arrays in the same order.
 */
public static class SelectBeaconDialog extends DialogFragment implements DialogInterface.OnClickListener {

	public static void show( 
			CommonFragmentActivity activity, final String[] names, final String[] tagids ) {
		
		Bundle bundle = new Bundle();
		bundle.putStringArray("names",names);
		bundle.putStringArray("tags",tagids);
		activity.sendMessage(DIALOG_SelectBeacon, bundle);
	}
	
	public static SelectBeaconDialog newInstance( Bundle args ) {
    	SelectBeaconDialog dialog = new SelectBeaconDialog();
    	dialog.setArguments(args);
    	return dialog;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialogbuilder = new AlertDialog.Builder(getActivity());
        dialogbuilder.setTitle("選択してください");
        // -1 means no row is preselected.
        dialogbuilder.setSingleChoiceItems(getArguments().getStringArray("names"),-1,this);
        
		return dialogbuilder.create();
    }
    
    @Override
	public void onClick(DialogInterface dialog, int which) {

		NFCActivity activity = (NFCActivity)this.getActivity();
		String tags[] = getArguments().getStringArray("tags");
		// If the dialog is no longer attached, the pick is dropped and only the dialog is
		// dismissed.
		if( activity!=null ) {
			activity.returnToCaller( tags[which] );	
		}
        dialog.dismiss();
        
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling restarts the once-a-second beacon poll that stopped when the dialog was
		// shown.
		NFCActivity activity = (NFCActivity)this.getActivity();
		if( activity!=null )
			activity.waitABit();
		
		super.onCancel(dialog);
	}
}

@Override
protected void onDestroy() {
	
	super.onDestroy();
	// This is the point where the screen closes, which ends the PaSoRi polling started in
	// onNewIntent.
	mPasori.cancel();
}

//////////////////////////////////////////////////////////////////
//		クラス定義
/////////////////////////////////////////////////////////////////
class MyTag {

	/**
	 * Type codes compared with mType: 0 matches the default mType, and 1 marks a helper tag
	 * counted for the no-user button.
	 */
	static final int TYPE_RIYOUSYA = 0;
	static final int TYPE_TANTOUSYA = 1;
	
	String name;
	int type;
	int id;
	String tagId;
		
	public MyTag( String name, int type, int id, String tagId ) {
		
		this.name = name;
		this.type = type;
		this.id = id;
		// Leading zeros are stripped once here so isSame can compare against zero-suppressed
		// beacon ids; an id made only of zeros becomes empty.
		this.tagId = tagId.replaceFirst("^0+","");
	}
			
	/**
	 * Matches case-insensitively either the plain id or the beacon form "*3" + id, ignoring
	 * leading zeros of the beacon id; null never matches.
	 */
	public boolean isSame( String cmptag ) {
		
		if( cmptag==null )
			return false;

		if(    this.tagId.compareToIgnoreCase(cmptag)==0
			|| ( cmptag.startsWith("*3")
			  && zerosuppress(cmptag.substring(2)).compareToIgnoreCase(this.tagId)==0 ) )
			return true;
		
		return false;
	}

	/**
	 * True when any entry matches; a null array or null entries never match.
	 */
	public boolean isSame( String[] cmptag ) {
		
		if( cmptag==null )
			return false;
		
		for( String tag : cmptag )
			if( isSame(tag) )
				return true;
		
		return false;
	}
}

/**
 *  リーダーモード（コールバックでタグの処理をする）
 */
private class CustomReaderCallback 
			implements NfcAdapter.ReaderCallback{

	@Override
	public void onTagDiscovered(Tag tag) {
		// Reader mode delivers tags here instead of through onNewIntent, so both paths end in
		// acceptTag.
		acceptTag(tag);
	}	
}

private static final String TAG = "NFCActivity";	
private ArrayList<MyTag> mTags = null;	// 読み込んだタグ情報
/**
 * Created during construction on the main thread, so waitABit's polls and checkBeacon's view
 * changes run there.
 */
private Handler mCehckHandler = new Handler();
private NfcAdapter mAdapter;
private PendingIntent mPendingIntent;
private PendingIntent mPendingPasoriIntent;
private Pasori mPasori = new Pasori(this);
private IntentFilter[] mFilters;
private String[][] mTechLists;
private BluetoothAdapter  mBluetoothAdapter;
BluetoothAdapter.LeScanCallback mLeScanCallback;
/**
 * Filled by onLeScan and read by checkBeacon.
 */
private Beacons mBeacon = new Beacons();
private Button mNoUserButton;
private int mType = 0;				// 0 : 利用者 1:担当者
/**
 * Non-null only while exactly one helper tag is in range; onClick returns it as is.
 */
private String mFoundHelperTag = null;
private String[] mExpectTag = null;

/**
 * Chosen once in onCreate; each enable and disable path branches on it, so reader mode and
 * foreground dispatch are switched consistently.
 */
private boolean mNFCUseCallBack = false;
}
