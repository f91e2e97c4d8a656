/*
 * Prints the current care record on a paired Bluetooth label printer from a portrait screen that
 * finishes itself when printing ends or fails. After the Bluetooth permission is granted, onResume
 * finds a bonded printer and starts a ConnectThread, which opens an RFCOMM socket and hands it to
 * a PrintThread. PrintThread builds the text lines with makePrintData and printList, sends them
 * one page at a time, and reads a status block after each page. Both threads report back only
 * through mHandler: errors open a finish or retry dialog, and completion closes the socket and
 * finishes. onPause cancels the connection, and the next onResume starts it again.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.BreakIterator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class PrintActivity extends CommonFragmentActivity {
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_STATE_CHANGE_BT = 2;
    private static final int MESSAGE_ERROR = 1;
    private static final int MESSAGE_DEBUG = 2;
    private static final int MESSAGE_COMPELET = 3;
    private static final int DIALOG_FINISH = 1;
    private static final int DIALOG_PRINTERROR = 2;

    private UUID MY_UUID = UUID.fromString("0001101-0000-1000-8000-00805F9B34FB");
    private BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothDevice printerDevice = null;
    /**
     * The connection attempt currently running; it is cancelled and replaced on each resume or
     * retry, so only one attempt is active at a time.
     */
    private ConnectThread th = null;
    private Handler mHandler;
    private int mPage;
    private int mPageMax;
    /**
     * The record being printed, looked up from the "connectid" extra; makePrintData and
     * PrintThread read it from the worker thread.
     */
    private UserDataBase currentRecord;
    /**
     * Set by the print thread while it decodes printer status; run() reads it to choose the retry
     * dialog (arg1 1) over the finish dialog (arg1 0).
     */
    private boolean doRetry;

    /**
     * Character width used to cut special-note sentences; a 50-character sentence becomes lines of
     * 22, 22 and 6.
     */
    final int col_size = 22;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        noTimeOut();
        
        // On API level 26 the orientation follows the activity behind; every other level is locked
        // to portrait.
        if( Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
        }else{
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // 適当にレイアウトを指定
        setContentView(R.layout.print);

        Intent intent = getIntent();
        int connectid = intent.getIntExtra("connectid", 0);
        String print_service_id = intent.getStringExtra("service_id");
        currentRecord = AppCommon.getCurrentRecord( connectid );
        currentRecord.setService( print_service_id );
        // The result is OK by default; only the abort button in the print-error dialog changes it
        // to CANCELED.
        this.setResult(Activity.RESULT_OK);
        
        // Runs on the main thread and turns worker-thread messages into dialogs or finish();
        // messages that arrive after the activity has begun finishing are dropped.
        mHandler = new Handler(){
        	public void handleMessage(Message msg){
        		if( isFinishing() )
        			return;
        		switch(msg.what){
        		case MESSAGE_ERROR:
        			if( msg.arg1 == 1)
        				showPrintErrorDialog((String) msg.obj, "retryPrint");
        			else
        				showFinishDialog((String) msg.obj, "finishPrint");
        			break;
        		case MESSAGE_COMPELET:
        			// This closes the socket that PrintThread printed on, since
        			// that thread is passed as the message object.
        			((PrintThread) msg.obj).cancel();
        			setResult(Activity.RESULT_OK);
        	        finish();
        			break;
        		}
        	}
        };

        // From API level 31 on, Bluetooth needs a runtime permission, so connecting waits until
        // the permission is already held; below that level it starts at once.
        if( Build.VERSION.SDK_INT >= 31 ) {
        	checkForPermissionRequest( PERMISSION_BLUETOOTH, BLUETOOTH_REQUEST_CODE_FOR_MV145BT);
        }
        if( Build.VERSION.SDK_INT < 31 || RuntimePermissionUtils.hasSelfPermission(this, PERMISSION_BLUETOOTH)) connectBluetooth();
        
    }

    /**
     * Finds the printer but does not connect, because onResume starts the ConnectThread. From API
     * 31 on, the step that asks the user to enable Bluetooth is skipped.
     */
    public void connectBluetooth() {
        boolean  android12_ble = false;
        if( Build.VERSION.SDK_INT >= 31 )
        	android12_ble = true;
        if( mAdapter == null ) {
        	showFinishDialog("Bluetoothを利用できません", "noBT");
		} else if( android12_ble || InitBluetooth() ) {
	        SelectBluetoothDevice();
	        if( printerDevice == null ) {
	        	try{
	        		showFinishDialog(this.getResources().getString(R.string.msgNeedPairPinter), "needPairing");
	        	}catch( NullPointerException e){
	        		showFinishDialog("プリンター をペアリングしてください", "needPairing");
	        	}
	        }
		}
    }
    /**
     * Called from the retry button; it cancels any earlier attempt so that two sockets never
     * compete for the printer.
     */
    public void retryPrint() {
        if( printerDevice != null ) {
	       	if( th != null )
	       		th.cancel();
	        th = new ConnectThread(printerDevice);
	        th.start();
        }
    }
    @Override
    public void onPause() {
    	super.onPause();
    	if( th != null )
    		th.cancel();
    	th = null;
    }
    /**
     * Each resume tries to connect again, so coming back from the enable-Bluetooth screen or from
     * pairing restarts printing without any further step.
     */
    @Override
    public void onResume() {
    	super.onResume();
        if(printerDevice == null)
            SelectBluetoothDevice();
    	if( th != null )
    		th.cancel();
    	th = null;
        if( printerDevice != null ) {
	        th = new ConnectThread(printerDevice);
	        th.start();
        }
    }
    /**
     * 他のアクティビティの結果を受け取ります
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
        case REQUEST_ENABLE_BT:
            if (resultCode == Activity.RESULT_OK) {
                SelectBluetoothDevice();
            } else {
                finish();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Bluetoothの有効化をします
     *
     * @return 有効な場合:true / 有効化を要求した場合: false
     */
	private boolean InitBluetooth() {
       // If Bluetooth is off, the request is started and false is returned; onActivityResult picks
       // up the selection step when the user agrees.
       if (!mAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

            return false;

        }
        return true;
    }

    /**
     * ペアリング済みのプリンターを選択
     */
    private void SelectBluetoothDevice() {
        // Keeps the first bonded device found; later calls do nothing once a printer is set.
        if (printerDevice == null && mAdapter != null) {
            Set<BluetoothDevice> deviceList = mAdapter.getBondedDevices();
            if (deviceList.size() <= 0)
                return;

            for (BluetoothDevice device : deviceList) {
            	String devnm = device.getName();
            	if( devnm != null ) {
	            	try {
		            	// Names shorter than eight characters throw IndexOutOfBoundsException,
		            	// which is caught so that such a device is skipped.
		            	if( devnm.subSequence( 0, 8 ).equals("MW-145BT")) {
	            			printerDevice = device;
	            			break;
	                    }
	            	} catch(IndexOutOfBoundsException e ) {

	            	}
            	}
            }
        }
    }

    /**
     * Socketの接続を管理します
     *
     * @param mmSocket
     */
    public void manageConnectedSocket(BluetoothSocket mmSocket) {
        // Runs on the ConnectThread; printing goes on in a new thread that takes over the socket.
        PrintThread ct = new PrintThread(mmSocket);
        ct.start();
    }

	/**
	 * Builds four titled sections (care items, vitals, condition, special notes), each added by
	 * printList only if it has entries.
	 */
	private List<String> makePrintData( ) {
		List<String> printdata = new ArrayList<String>();
		List<String> print_pattern_names = new ArrayList<String>();
		for( int ii=0; ii<currentRecord.service.sintai.length; ii++ ) {
	    	int pattern_id = currentRecord.service.sintai[ii].service_id;
	    	String patnm = currentRecord.getCheckName( currentRecord.service.checkItemsKey, pattern_id );
	    	print_pattern_names.add( patnm );
		}
		printList( "介護内容", print_pattern_names, printdata );

        List<String> vitals = new ArrayList<String>();
        // A zero value means not measured, so blood pressure is printed only when both readings
        // are non-zero; the second set of vitals follows the same rule.
        if ( currentRecord.service.bloodPressureL != 0 && currentRecord.service.bloodPressureH != 0){
        	vitals.add( "血圧 " + currentRecord.service.bloodPressureH + " / "+ currentRecord.service.bloodPressureL + " mmHg ");
        }
        if ( currentRecord.service.temperature != 0f ){
        	vitals.add( "体温 " + currentRecord.service.temperature + " ℃ ");
        }
        if ( currentRecord.service.pulse != 0 ){
        	vitals.add( "脈拍 " + currentRecord.service.pulse + " 回 ");
        }
        if ( currentRecord.service.bloodPressureL2 != 0 && currentRecord.service.bloodPressureH2 != 0){
        	vitals.add( "血圧 " + currentRecord.service.bloodPressureH2 + " / "+ currentRecord.service.bloodPressureL2 + " mmHg ");
        }
        if ( currentRecord.service.temperature2 != 0f ){
        	vitals.add( "体温 " + currentRecord.service.temperature2 + " ℃ ");
        }
        if ( currentRecord.service.pulse2 != 0 ){
        	vitals.add( "脈拍 " + currentRecord.service.pulse2 + " 回/分 ");
        }
        if ( currentRecord.service.weight != 0f){
        	vitals.add( "体重 " + currentRecord.service.weight + " kg ");
        }
        if ( currentRecord.service.SpO2 != 0 ){
        	vitals.add( "SpO2 " + currentRecord.service.SpO2 + " % ");
        }

        if ( currentRecord.service.respiratoryRate != 0 ){
        	vitals.add( "呼吸 " + currentRecord.service.respiratoryRate + " 回/分 ");
        }
		printList( "バイタル", vitals, printdata );

		List<String> health = new ArrayList<String>();
		if( currentRecord.service.healthSelected != null &&
				currentRecord.service.healthSelected.length > 0 ) {
			for( int ii=0; ii<currentRecord.service.healthSelected.length; ii++ ) {
				if( currentRecord.service.healthSelected[ii] != 0 ) {
					UserDataBase.HealthCheck lst = currentRecord.healthCheckLists.get(ii);
					// healthSelected holds a 1-based index into that check's choices, with 0
					// meaning none; a value of 2 prints the name and selections.get(1).
					String qntn = currentRecord.healthCheckLists.get(ii).name + " " + lst.selections.get( currentRecord.service.healthSelected[ii] - 1);
					health.add( qntn );
				}
			}
		}
		printList( "様　子", health, printdata );

		List<String> tokkis = new ArrayList<String>();
		String printtokki = null;
		printtokki = AppCommon.getPrintTokki(currentRecord);
        if (!AppCommon.isSmaCARE()) {
		    // The special note is split into Japanese sentences, and each sentence is trimmed and
		    // cut into chunks of col_size characters.
		    BreakIterator bi = BreakIterator.getSentenceInstance(Locale.JAPAN);
		    bi.setText(printtokki);
		    int start = bi.first();
		    int end = bi.next();
		    while( end != BreakIterator.DONE ) {
			    String sentence = printtokki.substring(start, end).trim();
			    if( sentence.length() > col_size ) {
			    	while( sentence.length() > col_size ) {
			    		tokkis.add(sentence.substring(0, col_size));
			    		sentence = sentence.substring(col_size);
			    	}
			    	if( sentence.length() > 0 )
			    		tokkis.add(sentence);
			    } else {
				    tokkis.add( sentence );
			    }
			    start = end;
			    end = bi.next();
		    }
        }else{
            // In the smaCARE variant the note is split only at line breaks, untrimmed, and an
            // empty line is kept as an empty entry.
            String[] splitTexts = printtokki.split("\n");
            for(int i=0; i< splitTexts.length;i++){
                String sentence = splitTexts[i];
                if(sentence.length() > col_size){
                    while (sentence.length() > col_size){
                        tokkis.add(sentence.substring(0,col_size));
                        sentence = sentence.substring(col_size);
                    }
                    if( sentence.length() > 0 )
                        tokkis.add(sentence);
                }else{
                    tokkis.add(sentence);
                }
            }
	    }
		printList( "特　記", tokkis, printdata );

    	return printdata;
    }
    /**
     * Adds a 【header】 line, then packs the items into space-joined lines whose display width stays
     * below 44 half-width units.
     */
    private void printList( String hdstr, List<String> memo, List<String> printdata ) {
    	if( memo.size() == 0 )
    		return;
    	
    	printdata.add( "【" + hdstr + "】" );
		String prlnm = "";
		int linesz = 0;
    	for( int ii=0; ii<memo.size(); ii++ ) {
    		linesz += lengthOfString( memo.get(ii)) + 1;
    		// Each item adds its width plus one. Items of width 20 give running totals 21, 42 and
    		// 63, so the third item starts a new line and the total restarts at 21. The check on
    		// prlnm stops an empty line from being written.
    		if( !prlnm.equals("") && linesz >= 22 * 2) {
    			printdata.add( prlnm.trim() );
    			linesz = lengthOfString( memo.get(ii)) + 1;
        		prlnm = memo.get(ii);
    		} else {
    			prlnm += " " + memo.get(ii);
    		}
    	}
    	// The last partly filled line is always written, because linesz is positive once any item
    	// has been counted.
    	if( linesz > 0 )
			printdata.add( prlnm.trim() );
    }
    /**
     * Counts display width: ASCII up to '~', the yen sign, overline and half-width katakana count
     * 1, and all other characters count 2, so "血圧 120" counts 8.
     */
    private int lengthOfString(String s) {
    	int length = 0;
    	for( int ii=0; ii<s.length(); ii++ ) {
    		char c = s.charAt(ii);
    		if( c <= '~' || c == '\u00A5' || c == '\u203E' || (c >= '\uFF61' && c <= '\uFF9f') )
    			length++;
    		else
    			length += 2;
    	}
    	return length;
    }

    /**
     * The tag is not used; the dialog is chosen only by the id, which onDialogClicked receives.
     */
    private void showFinishDialog(String msg, String tag) {
    	sendMessage(DIALOG_FINISH, CommonFragmentActivity.MyDialog.newArgs(0, "確認", msg, "終了", null, null));
    }
    private void showPrintErrorDialog(String msg, String tag) {
    	sendMessage(DIALOG_PRINTERROR, CommonFragmentActivity.MyDialog.newArgs(0, "プリンター", msg, "再試行", "中止", null));
    }

    @Override
    public void onDialogClicked(int dialogId, int which, Bundle args) {
    	switch( dialogId ) {
    	case DIALOG_FINISH:
    		finish();
    		break;
    	case DIALOG_PRINTERROR:
    		// Abort returns CANCELED to the caller, and retry reconnects through retryPrint.
    		if( which == DialogInterface.BUTTON_NEGATIVE ) {
    			setResult(Activity.RESULT_CANCELED);
    			finish();
    		} else if( which == DialogInterface.BUTTON_POSITIVE ) {
    			retryPrint();
    		}
    		break;
    	}
    }

    /**
     * Owns the connected socket from the moment it is created; cancel() closes it, and that also
     * makes any blocked read or write fail.
     */
    class PrintThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private String title, kigou, riyousya, tantousya, jikan;
        private String footer[];
    	/**
    	 * Not used in the paging below; run() tracks the page number in a local variable.
    	 */
    	private int mPage;

        /**
         * If the streams cannot be obtained, an error is posted and the streams stay null, so the
         * later run() fails and reports the error through its catch blocks.
         */
        public PrintThread(BluetoothSocket socket) {
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            mmSocket = socket;

            try {
                // Get the input and output streams, using temp objects
                // because member streams are final
            	tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { mHandler.obtainMessage(PrintActivity.MESSAGE_ERROR,0,0,e.getMessage()).sendToTarget();}

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            mPage = 0;
       }
        /**
         * Fills the header fields. A zero user or caregiver id prints a single space instead of a
         * name.
         */
        private void initPrintData() {
        	title = currentRecord.service.serviceTitle;
        	riyousya = currentRecord.riyousya_id==0?" ":currentRecord.riyousya.name;
        	tantousya = currentRecord.kaigosya_id==0?" ":currentRecord.kaigosya.name;
        	kigou = currentRecord.service.kigou;
        	
        	Date date = currentRecord.service.r_start_time;
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日(E)");
        	jikan = sdf.format( date );
        	// Appends the start and end times as zero-padded hours and minutes, for example
        	// 09:05～10:30.
        	jikan += String.format("%02d:%02d",currentRecord.service.r_start_time.getHours(),currentRecord.service.r_start_time.getMinutes() );
        	jikan += "～";
        	jikan += String.format("%02d:%02d",currentRecord.service.r_end_time.getHours(),currentRecord.service.r_end_time.getMinutes() );


        	// Reads the preference strings footer-1 up to footer-(n-1); the first character of
        	// each chooses a bucket (L, M or S) and the rest is added to it.
        	int footer_n = AppCommon.getPrefData( "footer-n", 0 );
        	footer = new String[]{"","","",};
        	for( int ii=1; ii<footer_n; ii++ ) {
        		String key = "footer-" + ii;
        		String txt = AppCommon.getPrefString( key, "" );
        		String pdata = txt.substring( 1 );
        		switch( txt.charAt(0)) {
        		case 'L':
        			footer[0] += pdata;
        			break;
        		case 'M':
        			footer[1] += pdata;
        			break;
        		case 'S':
        			footer[2] += pdata;
        			break;
        		}
        	}

        }
        /**
         * Sends one page and returns the number of data lines it covers (9 for type 1, 15 for type
         * 2). It throws RuntimeException with a user message when the printer's status reports a
         * problem.
         */
        private int printOnePage(int pagenum, int pagemax, List<String> printdata, int type, int printdataAccIndex) throws IOException {

        	byte[] readBuf;
        	
        	byte[] startfeed = {0x1b,0x69,0x61,0x03,0x5e, 'T','S', '0', '0', '1' };
        	readBuf = new byte[1024];
            int count = 0;

        	String msg = "";
        	// Discards any input already waiting, so that the status read after the page is the
        	// reply to this page.
        	while( mmInStream.available() > 0 )
        		mmInStream.read( readBuf, 0, mmInStream.available() );

        	// The last byte of the start sequence is the ASCII digit of the page type, '1' or '2'.
        	startfeed[9] = (byte)(0x30 + type);
        	mmOutStream.write(startfeed,0,10);
        	mmOutStream.flush();

        	// Text fields are encoded as Shift_JIS and separated by tabs; empty or missing lines
        	// are sent as a single space.
        	OutputStreamWriter pwrt = new OutputStreamWriter(mmOutStream, "SJIS" );

    		String line_header = null;
    		line_header = title + "\t";
    		line_header += pagemax != 0 ? (Integer.valueOf(pagenum+1).toString() + "/" + Integer.valueOf(pagemax).toString() + "ページ" ) : " ";
    		line_header += "\t";
    		line_header += kigou + "\t";
    		line_header += jikan + "\t";

    		int ii = printdataAccIndex;
        	switch( type ) {
        	case 1: {
        		pwrt.write(line_header);
	        	pwrt.write(riyousya+"\t");
	        	pwrt.write(tantousya+"\t");
	        	// The first page holds 9 data lines after the user and caregiver fields.
	        	for( ii=0; ii<9; ii++ ) {
	        		if( (ii + printdataAccIndex) < printdata.size() ) {
		        		String msg1 = printdata.get(ii + printdataAccIndex);
	        			if( msg1.length() == 0 )
	        				pwrt.write(" \t");
	        			else
	        				pwrt.write(msg1+"\t");
	        		} else {
		        		pwrt.write(" \t");
	        		}
	        	}
	        	break;
        	}
        	case 2: {
        		pwrt.write(line_header);
	        	pwrt.write(riyousya+"様(担当："+tantousya+")\t");
		        // Later pages hold 15 data lines, and the user and caregiver are joined into one
		        // field.
		        for( ii=0; ii<15; ii++ ) {
		        	if( printdataAccIndex+ii < printdata.size() ) {
			        	msg = printdata.get(printdataAccIndex+ii);
			        	if( msg.length() == 0)
			        		pwrt.write(" \t");
				        else
				        	pwrt.write( msg + "\t" );
		        	} else {
		        		pwrt.write(" \t");
		        	}
		        }
	        	break;
        	}
        	}
            while( mmInStream.available() > 0 )
            	mmInStream.read( readBuf, 0, mmInStream.available() );

        	// After the page text, "^FF" is written; the flush makes sure the page is sent before
        	// the status is read.
        	pwrt.write("^FF");
            pwrt.flush();

            // プリンターからの32バイトのステータスを待つ
            while( count < 32 )
            	count += mmInStream.read( readBuf, count, 32 - count );
            
            // Bytes 8 and 9 of the 32-byte reply hold the status flags. Only the first matching
            // flag is reported, and some flags mark the problem as retryable.
            int statbit = readBuf[8] & 0xff;
			int errbit = readBuf[9] & 0xff;
            String errmsg = "";
            if( (statbit & 1) != 0) {
            	doRetry = true;
            	errmsg = "ペーパーカセットがセットされていません。ペーパーカセットをセットした後、印刷してください。";
            } else if( (statbit & 4) != 0) {
            	doRetry = true;
            	errmsg = "用紙が詰まりました。詰まった用紙を取り除いた後に、印刷をやり直してください。";
            } else if( (statbit & 8) != 0) {
            	errmsg = "パッテリが無くなりました。充電してください。";
            } else if( (statbit & 64) != 0) {
            	errmsg = "ACアダプタが違います。正しいACアダプタを使用してください。";
            } else if( (errbit & 1) != 0) {
            	errmsg = "ペーパーカセットの種類が違うか、またはテンプレートが存在しません。";
            } else if( (errbit & 2) != 0) {
            	errmsg = "予期しないエラーが発生しました。（展開バッファフル）";
            } else if( (errbit & 4) != 0) {
            	doRetry = true;
            	errmsg = "通信エラーが発生しました。";
            } else if( (errbit & 8) != 0) {
            	errmsg = "予期しないエラーが発生しました。（通信バッファフル）";
            } else if( (errbit & 32) != 0) {
            	doRetry = true;
            	errmsg = "本体が高温になっていて印刷できません。しばらく待ってから印刷してください。";
            } else if( (errbit & 64) != 0) {
            	doRetry = true;
            	errmsg = "用紙が無くなりました。新しいペーパーカセットをセットしてください。";
            } else if( (errbit & 128) != 0) {
            	errmsg = "予期しないエラーが発生しました。（BTモジュールの異常）";
            }
            if( !errmsg.equals("") ) {
            	throw new RuntimeException( errmsg );
            }

            // Starts at printdataAccIndex, but both loops reset ii, so the value returned is the
            // count of lines on the page.
            return ii;
        }

		public void run() {
        	doRetry = false;
        	initPrintData();
        	List<String> pdata = makePrintData( );
        	int size = pdata.size();
        	// 1ページ目は9行、2ページ目以降は15行
        	if( size != 0 ) {
        		try{
        			if( size <= 9 ) {
        				printOnePage(0,1,pdata,1,0);
        			} else {
        				// For 25 lines, (25-10)/15+2 = 3 pages: 9 + 15 + 15 covers them all. For
        				// 10 lines, 0+2 = 2 pages.
        				int pagemax = ((size - 10) / 15) + 2;
        				int printdataAccIndex = printOnePage(0,pagemax,pdata,1,0);
        				int page = 0;
        				// Adds the page's 15 lines to the index until every line has been sent, so
        				// the last page may be padded with blanks.
        				while( printdataAccIndex < size )
        					printdataAccIndex += printOnePage( ++page, pagemax, pdata, 2, printdataAccIndex );
        			}
        		} catch( RuntimeException e ) {
		            // The message the status check built is shown as is, and doRetry decides
		            // whether the dialog offers retry.
		            mHandler.obtainMessage(MESSAGE_ERROR,doRetry?1:0,0,e.getMessage()).sendToTarget();
		            return;
        		} catch( IOException e ) {
		            mHandler.obtainMessage(MESSAGE_ERROR,doRetry?1:0,0,"プリンターとの接続が切れたので印刷を中止します。").sendToTarget();
		            return;
        		} catch( Exception e ) {
		            mHandler.obtainMessage(MESSAGE_ERROR,doRetry?1:0,0,"次のエラーにより印刷を中止します\n" + e.getMessage()).sendToTarget();
		            return;
        		}
        	}
        	// Passes this thread so that the handler can close its socket before finishing.
        	mHandler.obtainMessage(MESSAGE_COMPELET,0,0,PrintThread.this).sendToTarget();
        }
 
        public void flush() {
            try {
                mmOutStream.flush();
            } catch (IOException e) { }
        }

        /* Call this from the main Activity to shutdown the connection */
        public void cancel() {
            // Closing the socket from the main thread also stops a pending read in run().
            try {
                mmSocket.close();
            } catch (IOException e) { }
        }
    }
    /**
     * Opens the socket to the printer off the main thread; on success it passes the socket to
     * manageConnectedSocket, and on failure it posts a retryable error.
     */
    private class ConnectThread extends Thread {
        private final BluetoothSocket mmSocket;

        public ConnectThread(BluetoothDevice device) {
            // ソケットの番号を１に設定する
            BluetoothSocket tmp = null;
            Method m;
			try {
				// Gets the socket through reflection on createRfcommSocket with channel 1 instead
				// of a service-record lookup.
				m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
			} catch (SecurityException e1) {
				e1.printStackTrace();
				m = null;
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
				m = null;
			}
            try {
				tmp = (BluetoothSocket) m.invoke(device, 1);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
            
            mmSocket = tmp;
        }
 
        public void run() {
            // 接続前にデバイスの検出を停止する
            mAdapter.cancelDiscovery();
 
            // connect() blocks; if it fails, the retry dialog asks the user to switch the printer
            // on, and the socket is closed.
            try {
                // 接続を確立しようとする
                mmSocket.connect();
            } catch (IOException connectException) {
                // 接続不可だったらソケットを閉じて戻る
                mHandler.obtainMessage(PrintActivity.MESSAGE_ERROR,1,0,
                		"プリンターの電源スイッチを入れてから[再試行]を押してください。").sendToTarget();
                try {
                    mmSocket.close();
                } catch (IOException closeException) { }
                return;
            }
            // 接続成功なら管理クラスを呼び出す
            manageConnectedSocket(mmSocket);
        }
 
        /** Call this from the main activity to shutdown the connection */
        public void cancel() {
            // Called from onPause and before a retry, so that only one attempt holds the printer
            // at a time.
            try {
                mmSocket.close();
            } catch (IOException e) { }
        }
    }
     
}
