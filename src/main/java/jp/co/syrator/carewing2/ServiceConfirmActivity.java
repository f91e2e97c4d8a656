/*
 * Shows the page from the "url" extra in a WebViewFragment and asks the user to confirm starting
 * the service. The OK button returns RESULT_OK with the "connectid" index it was given. The home
 * button returns RESULT_CANCELED at once, while back asks first and cancels only on the positive
 * answer.
 */
package jp.co.syrator.carewing2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

public class ServiceConfirmActivity extends CommonFragmentActivity implements
		View.OnClickListener {
	private static final int DIALOG_AbortEdit = 1;
	int mConnid = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_confirm);
		setSupportActionBar((Toolbar) findViewById(R.id.tool_bar));
		getSupportActionBar().setTitle("サービス開始");
		final Intent intent = getIntent();
		final String url = intent.getStringExtra("url");
		mConnid = intent.getIntExtra("connectid", 0);
		


        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so adding again would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.container, WebViewFragment.newInstance(url));
            transaction.commit();
        }
        
        Button button = (Button) findViewById(R.id.okButton);
		button.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent();
		// The connection index is echoed back so the caller knows which connection was confirmed.
		intent.putExtra("connectid", mConnid);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			 setResult(RESULT_CANCELED, new Intent());
			 finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		showAbortEditDialog("サービスを中止しますか?");
	}

	private void showAbortEditDialog(final String msg) {
		// onDialogClicked matches the reply against DIALOG_AbortEdit.
		sendMessage(DIALOG_AbortEdit,
				MyDialog.newArgs(0, "", msg, "はい", "いいえ", null));
	}
	
	@Override
	protected void onDialogClicked(int msgId, int buttonResult, Bundle args) {
		switch (msgId) {
		case DIALOG_AbortEdit:
			// Only the positive button cancels and finishes; any other button leaves the activity
			// open.
			switch (buttonResult) {
			case DialogInterface.BUTTON_POSITIVE:
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
			break;
	
		}
	}
}
