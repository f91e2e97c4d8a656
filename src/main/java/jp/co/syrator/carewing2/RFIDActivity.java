/*
 * Connects over Bluetooth RFCOMM to a paired card reader, polls it until a card ID is read, and
 * returns that ID to the caller in the CardID extra with RESULT_OK; a result from the optional QR
 * reader is passed back the same way. onCreate installs mHandler and makes sure Bluetooth is on,
 * SelectBluetoothDevice picks the reader (automatically or through SelectReaderDialog), and
 * connectReader starts a worker thread for it. ConnectThread4DragonBT polls with its own framed
 * protocol, while ConnectThread hands off to manageConnectedSocket, which drives a ConnectedThread
 * pump through SendCmd frames built by MakeCmdBytes. Worker threads reach the UI only by posting
 * MESSAGE_* codes to mHandler, which turns them into a reconnect, a reconnect dialog or the final
 * result. onPause stops the worker and sets pauseStart, and onResume clears it and reconnects.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class RFIDActivity extends CommonFragmentActivity {
	
	public static final int READER_BHR300S=0;
	public static final int READER_DRAGON_BT=1;

    // Intent request code
    private static final int REQUEST_QR = 2;
	
    /**
     * Dialog ids passed to sendMessage and matched again in createDialog and onDialogClicked.
     */
    private static final int DIALOG_OkEnd = 1;
	private static final int DIALOG_Reconnect = 2;
	private static final int DIALOG_SelectReader = 3;
	
	UUID MY_UUID = UUID.fromString("");
	BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Request code for the system enable-Bluetooth prompt; it must differ from REQUEST_QR because
     * onActivityResult dispatches on the request code.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private final byte [] sof = {};
    BluetoothDevice readerDevice = null;
    List<BluetoothDevice> deviceList = null;
	/**
	 * Current connection worker: replaced by connectReader and cleared by stopReader; its running
	 * flag is also read inside the ConnectThread4DragonBT loop.
	 */
	ConnectThread th = null;

	private int mType;
	private int readerType = 0;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		noTimeOut();
		
        // Intentの受け取り
        Intent intent = getIntent();
        // -1 means the caller passed no layout, so the default rfid layout is used.
        int layout = intent.getIntExtra("layout", -1);
        mType = intent.getIntExtra("type", 0);
        if(layout==-1){
			setContentView(R.layout.rfid);
        }
        else{
        	setContentView(layout);
        }
        // Default result, so any finish before a card is read (back press, errors, dialogs)
        // reports cancellation.
        setResult(RESULT_CANCELED);

        // Created in onCreate, so it runs on the main thread; worker threads post MESSAGE_* codes
        // here with a String in obj.
        mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(isFinishing()){
					return;
				}
            	// Messages that arrive between onPause and onResume are dropped, so a stopped
            	// worker's error cannot trigger a reconnect in the background.
            	if(pauseStart){
            		return;
            	}
            	switch (msg.what){
            	case MESSAGE_ERROR:
 					// Recoverable error: stop the worker (waiting up to 10 s) and start a fresh
 					// connection to the same device.
 					stopReader();
					connectReader();
					break;
            	case MESSAGE_FAITAL:
 					// Connect failure: stop the worker and ask the user; the dialog's positive
 					// button calls connectReader again.
 					stopReader();
            		showReconnectDialog("リーダー接続エラー",R.string.msgPowerOffOn);
            		break;
            	case MESSAGE_DEBUG:
            		// デバッグメッセージ
            		Log.d("Carewing", "RFID: " + (String)msg.obj);
            		break;
            	case MESSAGE_CARDID:
            		// カードID読み取り
            		ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
            		toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
            		toneGenerator.stopTone();

            		Intent data = new Intent();
            		data.putExtra("CardID", (String)msg.obj);
	         	    setResult(RESULT_OK, data);
	         	    finish();
            		break;
            	}
            }
		};
        
	    // Check if savedInstanceState is not null
	    if (savedInstanceState != null) {
			// On recreation only the device is selected again; the enable check and the QR button
			// setup below are skipped.
			SelectBluetoothDevice();
			return;
	    }
	    else{
		    // BlueToothの初期化
	    	BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
	    	if(bluetooth==null){
	    		showOkEndDialog("","Bluetoothを利用できません");
	    		return;
	    	}
    		// While Bluetooth is off, selection waits for onActivityResult after the user enables
    		// it.
    		if (!bluetooth.isEnabled()) {
    			Intent i2 = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(i2, REQUEST_ENABLE_BT);
            }
    		else{
    			SelectBluetoothDevice();
    			
    			// deviceList was just filled by SelectBluetoothDevice; empty means no bonded
    			// device passed its name checks.
    			if(deviceList.isEmpty()){
    	    		showOkEndDialog("",this.getResources().getString(R.string.msgNeedPairing));
    	    		return;
    			}
    		
    		}
	    }
        
        // The optional QR button opens QRReaderActivity with the same type; its RESULT_OK is
        // forwarded unchanged in onActivityResult.
        if(AppCommon.isOrix() || AppCommon.useQRCode(this)){
			Button btn = (Button)findViewById(R.id.button);
			if(btn!=null){
				btn.setVisibility(View.VISIBLE);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("type", mType);
						intent.setClass(RFIDActivity.this, QRReaderActivity.class);
						startActivityForResult(intent, REQUEST_QR);
					}
				});
			}
	    }
	}
    
    /**
     * Makes sure a device is chosen, then starts a worker for it. With several candidates
     * SelectBluetoothDevice only shows the chooser and leaves readerDevice null, so nothing starts
     * here until returnToCaller calls back. Devices whose names carry the prefix checked below get
     * ConnectThread4DragonBT.
     */
    private void connectReader(){
		if(readerDevice==null){
	        SelectBluetoothDevice();
	    }
		if(readerDevice!=null){
			if (readerDevice.getName().startsWith("DRAGON-BT")) {
				// Socket作成
				th = new ConnectThread4DragonBT(readerDevice);
				th.start();
			}
			else{
				// Socketを作成する
		        th = new ConnectThread(readerDevice);
		        th.start();
			}
		}
    }
    
    /**
     * cancel closes the socket so a blocked connect or read fails and the thread can exit; join
     * then waits up to 10 seconds on the calling thread, which is the main thread when called from
     * onPause or mHandler.
     */
    private void stopReader(){
		if(th!=null){
			th.cancel();
			try{
				th.join(10000);		// threadの終了を待つ
			}
			catch(InterruptedException e){
				e.printStackTrace();
			}
		}
		th=null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case REQUEST_ENABLE_BT:
            // Only a successful enable goes on to selection; refusing Bluetooth closes the
            // activity with RESULT_CANCELED.
            if (resultCode == RESULT_OK) {
                // リーダーの選択
            	SelectBluetoothDevice();
            } else {
            	finish();
            }
            break;
        case REQUEST_QR:
        	// A cancelled QR scan leaves this activity open and still polling the reader.
        	if(resultCode == RESULT_OK){
				setResult(RESULT_OK, data);
				finish();
        	}
        	break;
        }
    }


	/**
	 * True between onPause and onResume; mHandler reads it to ignore stale worker messages.
	 */
	private boolean pauseStart=false;
	
	@Override
	public void onPause(){
		super.onPause();
		
    	pauseStart = true;

    	stopReader();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
    	pauseStart = false;

    	// onCreate only selects the device, so the first connection normally starts here; if
    	// readerDevice is still null, selection runs again first.
    	connectReader();
	}



    /**
     * Builds deviceList from bonded devices whose names pass the prefix checks, then picks: no
     * match leaves readerDevice null, one match is taken directly, and more show
     * SelectReaderDialog with the names in list order, so the clicked index maps back into
     * deviceList. It returns at once when a device is already chosen or there is no adapter.
     */
    private void SelectBluetoothDevice() {
    	if(readerDevice!=null || mAdapter==null){
    		return;
    	}
    	
        // BlueToothデバイスの取得
		deviceList = new ArrayList<BluetoothDevice>();
		Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
		if (devices.size() > 0) {
			for (BluetoothDevice device : devices) {
				String name;
				try {
	                name = device.getName();
		            if (name!= null && name.startsWith("")) {
		                deviceList.add(device);
		            }
		            if (name!= null && name.startsWith("DRAGON-BT")) {
		                deviceList.add(device);
		            }
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
		}

		if(deviceList.size()==0){
			readerDevice = null;
		}
		else if(deviceList.size()==1){
			readerDevice = deviceList.get(0);
		}
		else{
			String[] deviceString = new String[deviceList.size()];
			for(int i=0;i<deviceList.size();i++){
				BluetoothDevice device = deviceList.get(i);
				deviceString[i] = device.getName();
			}
			SelectReaderDialog(deviceString);
		}
    }
	
	
	// ダイアログの作成
	@Override
    protected DialogFragment createDialog(int id,Bundle bundle)
    {
        switch (id)
        {
	        case DIALOG_SelectReader:
	        	return SelectReaderDialog.newInstance(bundle);
	        default:
	        	return super.createDialog(id, bundle);
        }
    }
	
	public void SelectReaderDialog(String[] names){
		sendMessage(DIALOG_SelectReader, SelectReaderDialog.newArgs(names));
	}
	
	/**
	 * Called by SelectReaderDialog with the clicked row; which indexes deviceList, which must
	 * still be the list the names were built from.
	 */
	public void returnToCaller(int which){
		readerDevice = deviceList.get(which);
		connectReader();
	}
	
	
	/**
	 * Returns false only when there is no adapter; when Bluetooth is off it starts the enable
	 * prompt and still returns true.
	 */
	private boolean InitBluetooth(){
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
	    if(bluetooth==null){
	    	return false;
	    }
		if (!bluetooth.isEnabled()) {
			Intent i2 = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(i2, REQUEST_ENABLE_BT);
        }
		return true;
	}
	
	/**
	 * what codes posted by worker threads to mHandler; obj always carries a String.
	 */
	public static final int MESSAGE_ERROR=1; 
	public static final int MESSAGE_FAITAL=2; 
	public static final int MESSAGE_DEBUG=3; 
	public static final int MESSAGE_CARDID=4; 
	Handler mHandler;
	
	
	
	
	/**
	 * Runs on the ConnectThread after connect succeeds. Each round starts a ConnectedThread pump,
	 * initializes the reader, logs its version, then alternates the two card queries until one
	 * returns a non-zero ID, a write fails or the worker is cancelled. The round's pump is then
	 * stopped and joined for up to 1 s, and a round with no card is retried on the same streams.
	 * The parameter th is the calling worker and hides the field of the same name.
	 */
	public void manageConnectedSocket(ConnectThread th,BluetoothSocket socket) {
		InputStream mmInStream;
		OutputStream mmOutStream;
		boolean retry;

		// BluetoothSocketの取得
		try {
			mmInStream = socket.getInputStream();
			mmOutStream = socket.getOutputStream();
			retry = true;
		} catch (IOException e) {
			// Failing to get the streams counts as recoverable, so the handler reconnects.
			mHandler.obtainMessage(MESSAGE_ERROR, 0, 0, "- error:"+e.getMessage() ).sendToTarget();
			return;
		}

		// カードIDを読み込むまで繰り返す
		while(retry && th.running){
			ConnectedThread mConnectedThread = new ConnectedThread(mmInStream, mmOutStream);
			mConnectedThread.start();
			
			// ドライバ初期化
			if(SendRWinit(mConnectedThread)){
				// バージョン取得
				int version[] = new int[2];
				if(SendRWVersion(mConnectedThread,version)){
					mHandler.obtainMessage(MESSAGE_DEBUG, 0, 0, String.format(" version=%d revision=%d",version[0],version[1])).sendToTarget();
				}
				
				while(!mConnectedThread.IsWriteError() && th.running){
					// Mifareのカードシリアル番号読み込み
					long cardid = SendMifareGetSNo(mConnectedThread);
					// 0 means the first query found no card; the second query is tried, and if it
					// also returns 0, polling goes on.
					if(cardid==0){
						// Feliaのカード読み込み
						cardid = SendFericaGetUID(mConnectedThread);
						if(cardid==0){
							continue;
						}
					}
					mHandler.obtainMessage(MESSAGE_CARDID, 0, 0, String.format("",cardid)).sendToTarget();
					// Ends both loops; the activity finishes when the handler receives
					// MESSAGE_CARDID.
					retry = false;
					break;
				}
			}
		
			mConnectedThread.cancel();
			try{
				mConnectedThread.join(1000);
			}
			catch(InterruptedException e){
				e.printStackTrace();
			}
		}

		//接続が切れたときはSocketをcloseする。
		try {
			// Reached on every exit once the streams were obtained, whether or not a card was
			// read.
			socket.close();
		} catch (IOException e) { }
	}
	
	/**
	 * Receive stages of the SendCmd frame parser.
	 */
	enum	State{
		WAIT_ACK,			// ACK受信待ち
		WAIT_RES,			// Length,Response受信待ち
		WAIT_DATA,			// Data受信待ち
		WAIT_EOF,			// EOF受信待ち
	};
	/**
	 * Worker that connects one device and then runs manageConnectedSocket on the same thread;
	 * running is the cancel flag that the polling loops check.
	 */
	private class ConnectThread extends Thread {
		protected final BluetoothSocket mmSocket;
		protected boolean running=true;

		public ConnectThread(BluetoothDevice device) {
			// Use a temporary object that is later assigned to mmSocket,
			// because mmSocket is final
			BluetoothSocket tmp = null;
			Method m = null;

			// Get a BluetoothSocket to connect with the given BluetoothDevice
			try {
				// The socket comes from createInsecureRfcommSocket(int), called by reflection with
				// channel 1, so the connection goes straight to that RFCOMM channel instead of
				// looking up a service UUID.
				m = device.getClass().getMethod("createInsecureRfcommSocket", new Class[] {
					int.class
				});
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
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
			// Cancel discovery because it will slow down the connection
			mAdapter.cancelDiscovery();

			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				mmSocket.connect();
			} catch (IOException connectException) {
				// Unable to connect; close the socket and get out
				mHandler.obtainMessage(MESSAGE_FAITAL, 0, 0, "Socket connect error:"+connectException.getMessage() ).sendToTarget();
				// The fatal report is posted first; the handler answers it by stopping this worker
				// and showing the reconnect dialog.
				try {
					mmSocket.close();
				} catch (IOException closeException) { }
				return;
			}

			// Do work to manage the connection (in a separate thread)
			manageConnectedSocket(this, mmSocket);
		}

		/**
		 * Will cancel an in-progress connection, and close the socket
		 */
		public void cancel() {
			// Closing the socket makes a blocked connect or read throw, so the thread leaves
			// quickly.
			running=false;
			try {
				mmSocket.close();
			} catch (IOException e) { }
		}
	}
	
	/**
	 * Worker for the second reader kind: same connect, then it polls on this thread with its own
	 * frame format instead of calling manageConnectedSocket.
	 */
	private class ConnectThread4DragonBT extends ConnectThread {

		public ConnectThread4DragonBT(BluetoothDevice device) {
			super(device);
		}

		public void run() {
			// Cancel discovery because it will slow down the connection
			mAdapter.cancelDiscovery();

			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				mmSocket.connect();
			} catch (IOException connectException) {
				connectException.printStackTrace();
				// Unable to connect; close the socket and get out
				mHandler.obtainMessage(MESSAGE_FAITAL, 0, 0, "Socket connect error:"+connectException.getMessage() ).sendToTarget();
				try {
					mmSocket.close();
				} catch (IOException closeException) { }
				return;
			}
			InputStream mmInStream;
			OutputStream mmOutStream;
			try {
				mmInStream = mmSocket.getInputStream();
				mmOutStream = mmSocket.getOutputStream();
			} catch (IOException e) {
				// Failing to get the streams counts as recoverable, so the handler reconnects.
				mHandler.obtainMessage(MESSAGE_ERROR, 0, 0, "- error:"+e.getMessage() ).sendToTarget();
				try {
					mmSocket.close();
				} catch (IOException closeException) { }
				return;
			}

			int offset=0;
			int n;
			int len = 0;
			byte[] buffer = new byte[100];
			byte[] sendDataBuf = new byte[]{};
			// Loops until a card is posted, this worker is cancelled, or the activity's current
			// worker in the field th is cancelled.
			while(running && th.running){
				try{
					if(running && th.running){
						// Each pass writes sendDataBuf as the poll request before reading a reply.
						mmOutStream.write(sendDataBuf);
					}
					else{
						break;
					}
					offset = 0;
					// Frame header is 0x02 followed by two length bytes. A read may return fewer
					// bytes than asked; such a pass is dropped and the request is sent again.
					n = mmInStream.read(buffer,offset,3);
					if(n!=3){
						continue;
					}
					if(buffer[0]!=0x02){
						continue;
					}
					len = buffer[1]*255+buffer[2];
					offset = offset+n;
					// The rest of the frame, len bytes plus one checksum byte, must fit the
					// 100-byte buffer after the 3 header bytes, so len can be at most 96; anything
					// larger drops the pass.
					if(len<0 || offset+len+1>buffer.length){
						continue;
					}
					n = mmInStream.read(buffer,offset,len+1);
					if(n!=len+1){
						continue;
					}
					offset = offset+n;
					// チェックサム計算
					int cs = 0;
					// XOR of every byte after the 0x02 start byte, checksum included, must be 0.
					// Example: len=2 with bytes 00 02 00 07 needs checksum byte 05, since
					// 00^02^00^07=05.
					for(int i=1;i<=len+3;i++){
						cs = cs ^ (buffer[i] & 0xff);
					}
					if(cs != 0){
						continue;
					}
					// 返事あり
					// エラーかどうかチェック
					if(buffer[3]!=0){
						continue;
					}
					// カードIDの取得
					String str = "";
					// ID bytes run from index 9 up to index len, each formatted onto str.
					for(int i=9;i<len+9-8;i++){
						str += String.format("",buffer[i]);
					}
					// 先頭の0を削除
					str = zerosuppress(str);
					// カードIDを親に返す
					mHandler.obtainMessage(MESSAGE_CARDID, 0, 0, str).sendToTarget();
					// カードIDを読み込んだのでスレッドを終了する
					running=false;
				}
				catch(IOException e){
					mHandler.obtainMessage(MESSAGE_ERROR, 0, 0, "- error:"+e.getMessage() ).sendToTarget();
					break;
				}
			}
		}
		
		/**
		 * 先頭の"0"を削除する
		 * @param str
		 * @return
		 */
		private String zerosuppress(String str){
			// Skips leading '0' characters; for example "0012AB" becomes "12AB".
			int i=0;
			while(str.charAt(i)=='0'){
				i++;
			}
			return str.substring(i);
		}
		
		/**
		 * Same as the base cancel: clears running and closes the socket.
		 */
		public void cancel() {
			running=false;
			try {
				mmSocket.close();
			} catch (IOException e) { }
		}
	}
	
	/**
	 * Pump between the socket and SendCmd. run copies incoming bytes into buffer0 only while it is
	 * empty, and read drains it; both lock this thread object, so buffer0 holds at most one read's
	 * worth of data (up to 1024 bytes) at a time.
	 */
	private class ConnectedThread extends Thread {
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		private byte [] buffer0 = new byte[1024];
		private boolean writeErr=false;	// Write Error
		private boolean running=true;
		private int bytes0=0;

		public ConnectedThread(InputStream mmInStream, OutputStream mmOutStream){
			this.mmInStream = mmInStream;
			this.mmOutStream = mmOutStream;
		}

		public void run() {
			int n;

			// Busy-polls available() without sleeping until cancel clears running.
			while(running) {
				// リーダのコマンド受信
				try {
					if(mmInStream.available()>0) {
						synchronized (this) {
							if(bytes0==0){	// channel0 buffer empty
								// 読み込み
								n = mmInStream.read(buffer0);
								bytes0 = n;
							}
						}
					}
				} catch (IOException e) {
					// A read failure is reported as recoverable and ends the pump; SendCmd then
					// gets no more bytes and times out.
					mHandler.obtainMessage(MESSAGE_ERROR, 0, 0, "ConnectedThread - error:"+e.getMessage() ).sendToTarget();
					break;
				}
			}
		}
		
		/**
		 * Copies as many buffered bytes as fit after start and shifts the rest to the front.
		 * Example: 10 bytes buffered, a 1024-byte buffer and start 1020: 4 bytes are copied, the
		 * other 6 move to buffer0[0..5] and bytes0 becomes 6. It never blocks and returns 0 when
		 * nothing is buffered.
		 */
		public int read(byte [] buffer,int start){
			int n;
			synchronized (this){
				// 読み込み
				n = Math.max(0, Math.min(bytes0, buffer.length - start));
				System.arraycopy(buffer0, 0, buffer, start, n);
				if(n<bytes0){
					System.arraycopy(buffer0, n, buffer0, 0, bytes0-n);
				}
				bytes0 = bytes0 - n;
			}
			return n;
		}

		/* Call this from the main activity to send data to the remote device */
		public void write(byte[] bytes) {
			try {
				// The flag reflects only the latest write, because each call resets it first.
				writeErr=false;
				mmOutStream.write(bytes);
			} catch (IOException e) {
				writeErr=true;
				mHandler.obtainMessage(MESSAGE_ERROR, 0, 0, "- write error:"+e.getMessage() ).sendToTarget();
			}
		}
		
		public void flush() {
			try {
				mmOutStream.flush();
			} catch (IOException e) { }
		}

		/* Call this from the main activity to shutdown the connection */
		public void cancel() {
			// Only ends the run loop; the streams stay open because the next round in
			// manageConnectedSocket reuses them.
			running = false;
		}
		public boolean IsWriteError(){
			return writeErr;
		}
	}
	
	/**
	 * 終了ボタン押下
	 */
	class ClickStopButtonListener implements View.OnClickListener {
		/**
		 * Does nothing until a reader is chosen; then it cancels the worker without waiting and
		 * finishes.
		 */
		public void onClick(View arg0) {
			if(readerDevice==null){
			    return;
			}

		  	if(th!=null){
		  		th.cancel();
			}
		  	finish();
		}
	}
	
	/**
	 * Frames cmd as sof, LEN, LCS, 0xD4, the cmd bytes, DCS, 0x00, giving sof.length+cmd.length+5
	 * bytes. LEN counts 0xD4 plus the data, LCS makes LEN+LCS 0 mod 256, and DCS makes 0xD4 plus
	 * data plus DCS 0 mod 256. Example: cmd {0x4A,0x01} yields 03 FD D4 4A 01 E1 00 after sof.
	 */
	public byte[] MakeCmdBytes(byte[] sof,byte[] cmd){
		byte cs;
		byte cmdbytes[] = new byte[sof.length+cmd.length+5];
		int j;
		
		j=0;
		
		// SOFコピー
		System.arraycopy(sof, 0, cmdbytes, j, sof.length);
		j=j+sof.length;
		// LEN
		cmdbytes[j] = (byte) (cmd.length+1);
		cs=cmdbytes[j];
		j++;
		// LCS
		cmdbytes[j] = (byte) (-cs);
		j++;
		// TFI
		cmdbytes[j] = (byte) 0xD4;
		cs=cmdbytes[j];
		j++;
		// Data
		for(int i=0;i<cmd.length;i++){
			cmdbytes[j+i] = cmd[i];
			cs += cmd[i];
		}
		j=j+cmd.length;
		// DCS
		cmdbytes[j] = (byte) (-cs);
		j++;
		// 終端
		cmdbytes[j] = 0x00;
		j++;
		return cmdbytes;
	}
	
	private boolean checkBadId(byte [] cardid){
		byte[] badid= new byte[]{};
		return Arrays.equals(cardid, badid);
	}
	
	
	/**
	 * コマンド送信
	 * @param cmd	送信コマンド
	 * @param res	受信コマンド
	 * @return	正常:true 異常:false
	 */
	private boolean SendCmd(ConnectedThread th,byte[] cmd,byte[] res){
		// Writes cmd once, then loops reading from the pump and parsing from sbufp: WAIT_ACK looks
		// for the six-byte ack, WAIT_RES checks the response header, and WAIT_DATA copies the data
		// bytes into res and checks DCS. It returns true only for a complete frame with valid
		// checksums; a header error, a too-small res, a write error or a gap with no new bytes
		// ends with false.
		long pTime = System.currentTimeMillis();		// 最後にパケットを受信した時刻

		// The timeout counts from the last received bytes, not from the send, so a slow but steady
		// reply keeps the call alive.
		final int timeoutVal = 400;
		byte [] buffer = new byte[1024];
		byte cs=0;
		int bufferlen=0;
		int sbufp=0;	// buffer先頭
		int len=0,no,data;
		
		State state = State.WAIT_ACK;
		
		// 送信
		bufferlen=0;
		mHandler.obtainMessage(MESSAGE_DEBUG, 0, 0, ""+MakeHexString(cmd, cmd.length)).sendToTarget();
		th.write(cmd);

		do{
			if(th.IsWriteError()){
				break;
			}
			
			// 受信
			int readlen = th.read(buffer, bufferlen);
			if(readlen<0){
				break;
			}
			if(readlen>0){
				pTime = System.currentTimeMillis();
			}
			bufferlen = bufferlen + readlen;
			if(bufferlen>=4 && readlen>0){
				mHandler.obtainMessage(MESSAGE_DEBUG, 0, 0, MakeHexString(buffer, bufferlen)).sendToTarget();
			}
			// 00 00 FF 応答
			// 00 00 FF LEN LCS TFI DATA[] DCS 00
			// LEN:1(TFI)+DATALEN+1(DCS)
			// LCS:LEN+LCS=0mod256
			// TFI: アプリ->リーダは0xd4
			// 応答コード: リーダ->アプリは0xD5
			// DCS:(TFI)+DATA[]+DCS=0mod256
    		switch(state){
    		case WAIT_ACK:
    			// ACK(0000FF00FF00)待ち
    	        if(bufferlen-sbufp>=6){
	    	        if(buffer[sbufp]==0 && buffer[sbufp+1]==0 && buffer[sbufp+2]==(byte)0xff){
	    	        	// ack&nack 0000ff00ff00
	    	        	if(buffer[sbufp+3]==0 && buffer[sbufp+4]==(byte)0xff && buffer[sbufp+5]==0){
	    	        		sbufp+=6;
	    	        		// Length,Response受信待ち
	    	        		state = State.WAIT_RES;
	    	        	}
	    	        	else{
	    	        		// A frame start that is not the ack changes the state but leaves sbufp
	    	        		// in place, so WAIT_RES rereads the same bytes as a response header.
	    	        		mHandler.obtainMessage(MESSAGE_DEBUG, 0, 0, "").sendToTarget();
	    	        		// Length,Response受信待ち
	    	        		state = State.WAIT_RES;
	    	        	}
	    	        }
	    	        else{
           	        	// 最初から削除(位置をずらす)
	    	        	sbufp++;
	    	        }
    	        }
    	        break;
    		case WAIT_RES:
    	        if(bufferlen-sbufp>=8){
					if(buffer[sbufp]==0 && buffer[sbufp+1]==0 && buffer[sbufp+2]==(byte)0xff){
						sbufp+=3;
						// Length,Response受信待ち
						len = buffer[sbufp]-1;
						cs=buffer[sbufp+2];
						if(((len+1+buffer[sbufp+1])&0xff)!=0 || len==0){
		        	        mHandler.obtainMessage(MESSAGE_DEBUG, 0, 0, "LEN Check sum error").sendToTarget();
							return false;
						}
						// res must hold every data byte; len equal to res.length is accepted.
						if(len>res.length){
		        	        mHandler.obtainMessage(MESSAGE_DEBUG, 0, 0, "res buffer too small").sendToTarget();
							return false;
						}
						if(cs!=(byte)0xd5){
		        	        mHandler.obtainMessage(MESSAGE_DEBUG, 0, 0, "No response code").sendToTarget();
							return false;
						}
						// Skips LEN, LCS and the 0xD5 code, so sbufp points at the first data
						// byte.
						sbufp+=3;
						// Data[]						
						state = State.WAIT_DATA;
					}
					else{
						sbufp++;
					}
    	        }
    	        break;
    		case WAIT_DATA:
    	        // Waits for the data bytes plus DCS and the trailing 00, although only DCS is
    	        // checked.
    	        if(bufferlen-sbufp>=len+2){
					cs=(byte) 0xd5;
					for(no=0;no<len;no++){
						data=buffer[sbufp++];
						cs+=data;
						res[no]=(byte)data;
					}
					// The sum starts at 0xD5, adds each data byte and DCS, and must come to 0 mod
					// 256.
					cs+=buffer[sbufp++];
					if(checkBadId(res)){
						state = State.WAIT_ACK;
					}
					return ((cs&0xff)==0)?true:false;
    	        }
				break;
			default:
		        break;
			}
			
			if(timeoutVal < System.currentTimeMillis() - pTime){
				return false;
			}
		}while(true);
		return false;
	}
	

	/**
	 * Emits two entries of h per byte, high nibble first, for the first len bytes; the only
	 * callers put the result into debug messages.
	 */
	public String MakeHexString(byte[] buf,int len){
		String hexstr=new String();
		String [] h = new String[] {
				"0","1","2","3","4","5","6","7","8","9","","","","","","",
		};
		for(int i=0;i<len;i++){
			hexstr = hexstr + h[(buf[i]>>4) & 0x0f];
			hexstr = hexstr + h[buf[i] & 0x0f];
		}
		return hexstr;
	}
	
	/**
	 * Expects one data byte back; the result only says whether SendCmd accepted a valid frame.
	 */
	private boolean SendRWinit(ConnectedThread th){
		byte [] initsof = {};
		byte [] res = new byte[1];
		
		byte reqbuf[] = MakeCmdBytes(initsof,new byte[]{});
		// リーダードライバ初期化
		return SendCmd(th,reqbuf,res);
	}
	
	private boolean SendRWVersion(ConnectedThread th,int version[]){
		byte [] requestchar = {};
		byte [] res = new byte[5];
		
		byte buf[] = MakeCmdBytes(sof, requestchar);
		// リーダードライババージョン
		if(SendCmd(th,buf,res)){
			// Both values are read low byte first. Example: res[1..4] = 05 01 02 00 gives version
			// 0x0105 = 261 and revision 2.
			version[0] = ((res[2]&0xff)<<8)+res[1];
			version[1] = ((res[4]&0xff)<<8)+res[3];
			return true;
		}
		return false;
	}
	
	// Mifareシリアル番号を取得
	private long SendMifareGetSNo(ConnectedThread th){
		// When the query succeeds and res[0..3] match the expected header, the ID is built
		// big-endian from res[7] on: res[6]==4 selects 4 bytes, anything else 7. Example: res[6]=4
		// and res[7..10] = 12 34 56 78 give 0x12345678. Any failure returns 0, which
		// manageConnectedSocket treats as no card.
		byte [] requestchar = {};
		byte [] res = new byte[14];
		
		byte buf[] = MakeCmdBytes(sof,requestchar);
		// S50カードのシリアル番号取得
		if(	SendCmd(th,buf,res) &&
			res[0]==0x4b &&
			res[1]==0x01 &&
			res[2]==0x01 &&
			res[3]==0x00 &&
			true){
			long cardid=0;
			if(res[6]==4){
				// Type A 4byte identification number
				cardid =(res[7]&0xff)*0x1000000L;
				cardid+=(res[8]&0xff)*0x10000;
				cardid+=(res[9]&0xff)*0x100;
				cardid+=(res[10]&0xff);
			}
			else{
				// TYPE A long sequence numbers
				cardid =(res[7]&0xff)*0x1000000000000L;
				cardid+=(res[8]&0xff)*0x10000000000L;
				cardid+=(res[9]&0xff)*0x100000000L;
				cardid+=(res[10]&0xff)*0x1000000L;
				cardid+=(res[11]&0xff)*0x10000;
				cardid+=(res[12]&0xff)*0x100;
				cardid+=(res[13]&0xff);
			}
			return cardid;
		}
		return 0;
	}
	
	// Feliaの識別番号を取得する
	public long SendFericaGetUID(ConnectedThread th){
		// Same pattern with another expected header; the ID is res[5..12] as one big-endian 64-bit
		// value, so a first byte of 0x80 or more gives a negative long. Any failure returns 0.
		byte [] requestchar = {};
		byte [] res = new byte[40];

		byte buf[] = MakeCmdBytes(sof,requestchar);
		// Feliaのシリアル番号取得
		if(	SendCmd(th,buf,res) &&
			res[0]==0x4b &&
			res[1]==0x01 &&
			res[2]==0x01 &&
			res[3]==0x12 &&
			true){
			long cardid=0;
			// IDm 12~19(+5)
			cardid =(res[5]&0xffL)*0x100000000000000L;
			cardid+=(res[6]&0xffL)*0x1000000000000L;
			cardid+=(res[7]&0xffL)*0x10000000000L;
			cardid+=(res[8]&0xffL)*0x100000000L;
			cardid+=(res[9]&0xffL)*0x1000000L;
			cardid+=(res[10]&0xffL)*0x10000L;
			cardid+=(res[11]&0xffL)*0x100L;
			cardid+=(res[12]&0xffL);
			return cardid;
		}
		return 0;
	}
	
	/**
	 * Feliaコマンド発行
	 * @param cmd	送信felia コマンド
	 * @param res
	 * @return	正常:true 異常:false
	 */
	private boolean SendFericaCommand(ConnectedThread th,byte[] cmd,byte[] res){
		// Prefixes cmd with 0x40, 0x01 and cmd.length+1, then frames it with MakeCmdBytes.
		// Example: a 3-byte cmd becomes 40 01 04 followed by those 3 bytes.
		byte [] rbuf = new byte[cmd.length+3];
		rbuf[0] = 0x40;
		rbuf[1] = 0x01;
		rbuf[2] = (byte)(cmd.length+1);
		System.arraycopy(cmd, 0, rbuf, 3, cmd.length);
		byte [] buf = MakeCmdBytes(sof,rbuf);
		// Felia通信 
		return SendCmd(th,buf,res);
	}

	/**
	 * Felia ワンパックコマンド発行
	 * @param idm
	 * @param wcmd
	 * @param cmd
	 * @param res
	 * @return	正常:true 異常:false
	 */
	private boolean SendFericaOnePack(ConnectedThread th,long idm,byte wcmd,byte [] cmd,byte [] res){
		// Packet: 0xB0, the 8 bytes of idm, cmd.length+6, 0x01, wcmd, cmd length low then high,
		// cmd, then a 16-bit checksum high byte first. The checksum is the negated sum of the
		// signed bytes from index 10 (the 0x01) to the end of cmd. If this command succeeds, a
		// second one of 0xA4, idm and 0x00 follows, and true needs both.
		byte [] packet = new byte [cmd.length+18];
		int i,j;
		// ワンパック通信
		j=0;
		// コマンドコード
		packet[j++]=(byte)0xb0;
		// idm
		for(i=0;i<8;i++){
			// High byte first: idm 0x0102030405060708 writes 01 02 03 04 05 06 07 08.
			packet[j++]=(byte)(idm>>(8*(7-i)));
		}
		// 書き込みデータ長の設定
		packet[j++] = (byte) (cmd.length+6);
		packet[j++] = (byte) 0x01;
		packet[j++] = (byte) wcmd;
		packet[j++] = (byte) (cmd.length%256);
		packet[j++] = (byte) (cmd.length/256);
		// データコピー
		System.arraycopy(cmd, 0, packet, j, cmd.length);
		j+=cmd.length;
		int cs=0;
		for (i=10;i<j;i++){
			cs+=packet[i];
		}
		cs=-cs;
		packet[j++] = (byte)(cs>>8);
		packet[j++] = (byte)(cs&0xff);
		if(SendFericaCommand(th,packet,res)){
			byte buf[] = new byte[10];
			j=0;
			buf[j++]=(byte)0xa4;
			for(i=0;i<8;i++){
				buf[j++]=(byte)(idm>>(8*(7-i)));
			}
			buf[j++]=0;
			if(SendFericaCommand(th,buf,res)){
				return true;
			}
		}
		return false;
	}
	
	// 商品マスタwebの書き込み
	public boolean SendFericaWeb(ConnectedThread th,long idm,byte[] res,String n){
		byte[] nbuf;
		byte[] data;
		
		try {
			// Payload is a 2-byte length, low byte first, then the ISO-8859-1 bytes of n; for
			// example "abc" gives 03 00 61 62 63, sent with wcmd 0x02.
			data = n.getBytes("iso-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}

		// データ長を先頭につける
		// 本文
		nbuf = new byte [data.length+2];
		nbuf[0] = (byte)(data.length%256);
		nbuf[1] = (byte)(data.length/256);
		System.arraycopy(data, 0, nbuf, 2, data.length);

		return	SendFericaOnePack(th,idm,(byte) 0x02,nbuf,res);
	}

	public boolean SendFelicaMail(ConnectedThread th,long idm,byte[] res,String to,String sub,String body){
		byte[] tobuf;		// to buffer
		byte[] subbuf;		// sub buffer
		byte[] bodybuf;		// body buffer
		byte[] data;
		
		// Payload: to length (2 bytes, low first) and to in ISO-8859-1, two zero bytes, subject
		// length and Shift_JIS subject, body length and Shift_JIS body, then one zero byte; the
		// array size below matches these parts exactly. Sent with wcmd 0x03; an unavailable
		// encoding returns false.
		try {
			tobuf = to.getBytes("iso-8859-1");
			subbuf = sub.getBytes("shift_jis");
			bodybuf = body.getBytes("shift_jis");
		} catch (UnsupportedEncodingException e) {
			return false;
		}

		// データ長を先頭につける
		data = new byte [2+tobuf.length+2+
		                 2+subbuf.length+
		                 2+bodybuf.length+
		                 1];

		int j=0;
		int len=0;
		// tolen + to
		len = tobuf.length;
		data[j++]=(byte)(len%256);
		data[j++]=(byte)(len/256);
		System.arraycopy(tobuf, 0, data, j, tobuf.length);
		j+=tobuf.length;
		data[j++]=0;
		data[j++]=0;
		// sublen + sub
		len = subbuf.length;
		data[j++]=(byte)(len%256);
		data[j++]=(byte)(len/256);
		System.arraycopy(subbuf, 0, data, j, subbuf.length);
		j+=subbuf.length;
		// bodylen + body
		len = bodybuf.length;
		data[j++]=(byte)(len%256);
		data[j++]=(byte)(len/256);
		System.arraycopy(bodybuf, 0, data, j, bodybuf.length);
		j+=bodybuf.length;
		data[j++]=0;
		
		return	SendFericaOnePack(th,idm,(byte) 0x03,data,res);
	}
	
	/**
	 * Reads cardid as hex, four bits per character, in either case. A character outside 0-9 and
	 * A-F still shifts but adds nothing, and beyond 16 digits the high bits fall off. Example:
	 * "1A" gives 26, and null gives 0.
	 */
	public static long parseCardId(String cardid)throws ParseException  {
		if(cardid==null){
			return 0;
		}
	    char [] cardidc = cardid.toCharArray();
	    long id=0;
	    for(int i=0;i<cardidc.length;i++){
	    	// 左に4bitずらす
	    	id <<= 4L;
	    	switch(cardidc[i]){
	    	case '0':
		    	id |= 0L;
		    	break;
	    	case '1':
		    	id |= 1L;
		    	break;
	    	case '2':
		    	id |= 2L;
		    	break;
	    	case '3':
		    	id |= 3L;
		    	break;
	    	case '4':
		    	id |= 4L;
		    	break;
	    	case '5':
		    	id |= 5L;
		    	break;
	    	case '6':
		    	id |= 6L;
		    	break;
	    	case '7':
		    	id |= 7L;
		    	break;
	    	case '8':
		    	id |= 8L;
		    	break;
	    	case '9':
		    	id |= 9L;
		    	break;
	    	case 'A':case 'a':
		    	id |= 10L;
		    	break;
	    	case 'B':case 'b':
		    	id |= 11L;
		    	break;
	    	case 'C':case 'c':
		    	id |= 12L;
		    	break;
	    	case 'D':case 'd':
		    	id |= 13L;
		    	break;
	    	case 'E':case 'e':
		    	id |= 14L;
		    	break;
	    	case 'F':case 'f':
	    		id |= 15L;
	    		break;
	    	}
	    }
	    return id;
	}
	
	/**
	 * OKダイアログの表示
	 * @param title
	 * @param msg
	 */
	private void showOkEndDialog(String title,String msg){
        // Any button on this dialog finishes the activity (see onDialogClicked).
        sendMessage(DIALOG_OkEnd, MyDialog.newArgs(0,title,msg,"",null,null));
	}
	
	/**
	 * Positive button reconnects, negative finishes.
	 */
	private void showReconnectDialog(String title,int resid){
        sendMessage(DIALOG_Reconnect, MyDialog.newArgs(0,title,getResources().getString(resid),"",
        		"",null));
	}

	/**
	 * Routes button clicks by dialog id; any other button on the reconnect dialog leaves the
	 * activity open with no worker running.
	 */
	@Override
	public void onDialogClicked(int id, int button,Bundle bundle) {
		switch(id){
        case DIALOG_OkEnd:
        	finish();
        	break;
		case DIALOG_Reconnect:
			if	(button == DialogInterface.BUTTON_NEGATIVE){
				finish();
			}
			else if(button == DialogInterface.BUTTON_POSITIVE){
	        	connectReader();
        	}
		}
	}
	
	
	/**
	 * Single-choice list of reader names: tapping a row reports its index to returnToCaller at
	 * once and dismisses. Cancelling only closes the list, so no reader is chosen.
	 */
	public static class SelectReaderDialog extends DialogFragment implements DialogInterface.OnClickListener{
		public static Bundle newArgs(String[] names){
			Bundle args = new Bundle();
			args.putStringArray("names", names);
			return args;
		}
		public static SelectReaderDialog newInstance(Bundle args){
			SelectReaderDialog f = new SelectReaderDialog();
			f.setArguments(args);
			return f;
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        	builder.setTitle("選択してください");
			Bundle args = getArguments();
			String[] names = args.getStringArray("names");
			// -1 means no row is preselected.
			builder.setSingleChoiceItems(names, -1, this);
			return builder.create();
		}
		
		@Override
		public void onClick(DialogInterface arg0, int which) {
			RFIDActivity activity = (RFIDActivity) getActivity();
			// 選択したリーダーへのコネクションを作成
    	    if(activity!=null){
    	    	activity.returnToCaller(which);
    	    }
			arg0.dismiss();
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
		}
	}
      
}
