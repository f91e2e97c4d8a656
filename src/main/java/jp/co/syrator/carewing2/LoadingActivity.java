/*
 * Shows a loading screen while it downloads schedule data for one connection and date, then opens
 * the service editor. onCreate reads the service id, connection index and date from the launching
 * intent, builds a URL from that connection's current record, and starts loader 0 with it.
 * onLoadFinished parses the downloaded text into that record and commits it. It then launches
 * ServiceTopActivity for the chosen service after writing a backup copy of that service. When the
 * editor comes back without RESULT_OK, the backup is put back before this activity finishes.
 */
package jp.co.syrator.carewing2;

import android.content.Intent;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.Date;

public class LoadingActivity extends CommonFragmentActivity implements
		LoaderManager.LoaderCallbacks<String> {

	/**
	 * Request code used to launch ServiceTopActivity and matched again in onActivityResult.
	 */
	static private final int INTENT_ServiceTopActivity = 1;

	private String edit_service_id = "";
	private int mConnId = 0;
	UserDataBase currentRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		noTimeOut();
		setContentView(R.layout.loading);

		Intent data = getIntent();
		edit_service_id = (String) data.getCharSequenceExtra("editId");
		mConnId = data.getIntExtra("connectid", 0);
		String date = data.getStringExtra("date");

		Date targetDate = AppCommon.parseDateString(date);

		String cardID = AppCommon.getKaigosyaCard();
		currentRecord = AppCommon.getCurrentRecord(mConnId);
		// currentRecord is set here and read later by onLoadFinished and
		// startServiceTopActivity4Edit, so it must be assigned before the loader is started below.
		final String url = currentRecord.makeScheduleURL(cardID, targetDate);

		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		// initLoader with id 0 calls onCreateLoader with this bundle only when no loader 0 exists
		// yet; otherwise the existing loader and its result are reused.
		getSupportLoaderManager().initLoader(0, bundle, this);
	}


	/**
	 * Refuses a service whose connIndex differs from connId by throwing, then saves the untouched
	 * service to backup.txt before the editor can change it, so that a cancel can restore it.
	 */
	public void startServiceTopActivity4Edit(int connId, String serviceId) {
		if (currentRecord.serviceDict.get(serviceId).connIndex != connId) {
			throw new RuntimeException("bad service id");
		}

		// 参照サービスのオリジナルを保存しておく
		UserDataBase.StoreObject(this, currentRecord.serviceDict.get(serviceId), "backup.txt");

		Intent data = new Intent();
		data.putExtra("editId", serviceId);
		data.putExtra("connectid", connId);
		data.setClass(this, ServiceTopActivity.class);
		this.startActivityForResult(data, INTENT_ServiceTopActivity);
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case INTENT_ServiceTopActivity: {
			// Only a non-OK result rolls back; on RESULT_OK the edited data already in the record
			// is kept.
			if (resultCode != RESULT_OK) {
				// キャンセルの場合は、編集前に戻す

				UserDataBase.ServiceData service = (UserDataBase.ServiceData) UserDataBase.LoadObject(this, "backup.txt");
				if (service != null) {
					// The backup carries its own connIndex, so the record is looked up from it
					// rather than from mConnId; the restored service is committed to storage.
					UserDataBase u = AppCommon.getCurrentRecord(service.connIndex);
					u.serviceDict.put(u.service_id, service);
					u.Commit(this);
				}
			}
			// Both the OK and the cancel path end here and close the loading screen.
			AppCommon.setServiceOut(this);
			finish();
			break;
		}
		}
	}


    /////////////////////////////////////////////////////////
    //  Loader 関連
    /////////////////////////////////////////////////////////

    public Loader<String> onCreateLoader(int id, Bundle bundle) {
        String url = bundle.getString("url");
        return new AsyncDataLoader(this, url);
    }

    public void onLoadFinished(Loader<String> loader, String data) {
        // A null result does nothing, so the loading screen stays open.
        if (data != null) {
            try {
        		currentRecord.makeUserDataBase(data);
            	AppCommon.getConnInfo(this, mConnId).currentRecord = currentRecord;
            	AppCommon.getConnInfo(this, mConnId).currentRecord.Commit(this);          //データベースに保存
            } catch (Exception e) {
            	finish();
            	return;
            }
    		startServiceTopActivity4Edit(mConnId, edit_service_id);
        }
    }

    public void onLoaderReset(Loader<String> loader) {
    }

}
