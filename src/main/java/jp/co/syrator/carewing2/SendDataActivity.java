/*
 * Uploads every stored record that needs syncing on a worker thread while a progress dialog shows,
 * then finishes with RESULT_OK. For each such record it sends the data, requires a reply starting
 * with "000", then sends pictures and marks the record done. Only if no such record failed does
 * the UI thread wipe local data. The wipe removes saved files, the per-record files and files
 * named "tokki-..." in internal storage, resets two display flags, and sends a sign-out push for
 * each connection. An exception anywhere in the loop skips the wipe but still finishes with
 * RESULT_OK.
 */
package jp.co.syrator.carewing2;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SendDataActivity extends FragmentActivity {

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// API 26 takes the orientation of the activity behind; every other version is fixed to
		// portrait.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

    	setContentView(R.layout.senddata);
    	AppCommon.init(this);
    	SendDataToServer();
    }
    @Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
    Handler handler;
    private void SendDataToServer(){
    	// Created on the main thread, so the runnables posted from the worker run on the UI
    	// thread, where the dialog can be dismissed and the activity finished.
    	handler= new Handler();
    	
    	MyProgressDialogFragment.show(this, "", "通信中…", false);
    	Thread thread = new Thread(new Runnable() {
    		public void run() {
    			try {
    				ArrayList<UserDataBase> arraylist = AppCommon.getRecords(null);
    				UserDataBase db;
    				boolean allSent = true;
    				for (Iterator<UserDataBase> iterator = arraylist.iterator(); iterator
    						.hasNext();) {
    					db = iterator.next();
    					if (db.IsNeedSync()) {
    						String res = db.Send2Data(SendDataActivity.this);

    						// A reply shorter than three characters throws here and ends the loop
    						// through the outer catch, skipping the wipe.
    						if (res.substring(0, 3).equals("000") == false) { allSent = false; continue; }
    						// Pictures are sent only after the data succeeded; a failure at either
    						// step marks the run incomplete but the loop still moves on to the
    						// next record.
    						if (db.Send2PictIfNeedSync(SendDataActivity.this)) {
    							db.SendCuccess();
    						} else {
    							allSent = false;
    						}
    					}   					
    				}
    				// A final copy is needed so the anonymous Runnable can capture the flag.
    				final boolean sentAll = allSent;
    				handler.post(new Runnable(){
    					@Override
    					public void run() {
    						// Records that did not need syncing never block the wipe.
    						if (sentAll) deleteAllData();
    						
    						MyProgressDialogFragment.dismiss(SendDataActivity.this);
							setResult(RESULT_OK);
							finish();
    					}


    					private void deleteAllData() {

    						AppCommon.cleanAllSaveedFiles(getApplicationContext());
    	                    existFileDelete();
    	                    
    	        			AppCommon.setShowNotifyActivity(0);
    	        			AppCommon.setShowWiFiRestrictionActivity(0);
    	        			
    	        			int pushConnectCount = AppCommon.getConnInfoCountRecordedToAll();
    	        			
    	        			// For each connection index from 0 to count-1, the sign-out flag is
    	        			// set before that connection's push data is sent.
    	        			for(int pushConnectIndex = 0; pushConnectIndex < pushConnectCount; pushConnectIndex++){
    	        			
        						AppCommon.setPushDataFlag(String.valueOf(pushConnectIndex), UserDataBase.PUSH_TANMATSU_SIGN_OUT);
        						UserDataBase.Send2PushData(pushConnectIndex);
    	        			}
    					}


    					private void existFileDelete() {
    						int connids = AppCommon.getConnInfoCountRecordedToAll();
    						UserDataBase udb;
    						List<Integer> totalFiles;

    						String original_filename = "";

    						for (int i = 0; connids > i; i++) {

    							totalFiles = new ArrayList<Integer>(
    									AppCommon.getCurrentRecord(i).riyousyaFileDict.keySet());

    							if(totalFiles.size() > 0){
    								// Keys are deleted in ascending order; a record with no files
    								// only logs a message.
    								Collections.sort(totalFiles);

    								for (int key : totalFiles) {
    									udb = AppCommon.getCurrentRecord(i);

    									// The record is fetched again for each key, and a null
    									// record skips the key.
    									if (udb == null) continue;
    									original_filename = udb.riyousyaFileDict.get(key).original_filename;


    									// Existence is checked against the full internal-storage
    									// path, but deleteFile takes the bare file name.
    									String fname = SendDataActivity.this.getFilesDir().getPath() +  "/" + original_filename;
    									File file = new File(fname);
    									if (file.exists()) {
    										deleteFile(original_filename);
    									}
    								}
    							}else{
    								Log.d("SendDataActivity", "CW_DEBUG_LOG:ファイルの削除に失敗 totalFiles == null");
    							}
    						}
    						searchAndDeletedTokkiImage();
    					}

    					private void searchAndDeletedTokkiImage() {
    						List<String> sdCardFileArr = new ArrayList<String>();
    						try {

    							sdCardFileArr.add(SendDataActivity.this.getFilesDir().getPath() + "/");


    							for (int ii = 0; sdCardFileArr.size() > ii; ii++) {
    								File f = new File(sdCardFileArr.get(ii));
    								// f.list() returns null if the directory cannot be listed; the
    								// catch below then logs the NullPointerException and the wipe
    								// stops deleting images.
    								String[] files = f.list();
    								for(int i = 0;files.length > i;i++){
    									File file = new File(f.getPath() + "/" + files[i]);

    									if(file.getName().startsWith("tokki-")){
    										if (file.exists()) {
    											deleteFile(files[i]);
    										}
    									}
    								}
    							}

    						} catch (NullPointerException e) {
    							e.printStackTrace();
    							Log.d("SendDataActivity", "[OccuredNullPointException]Failed to delete tokki image...");
    						} catch (Exception e) {
    							e.printStackTrace();
    							Log.d("SendDataActivity", "[OccuredException]Failed to delete tokki image...");
    						}
    					}
    				});
    			} catch (Exception e) {
    				// The failure path skips the wipe but still reports RESULT_OK to the caller.
    				handler.post(new Runnable(){
    					@Override
    					public void run() {
    						MyProgressDialogFragment.dismiss(SendDataActivity.this);
							setResult(RESULT_OK);
							finish();
    					}
    				});
    			}
    		};
    	});
    	thread.start();
    	
    	
    }
}
