/*
 * Shows the "title" and "body" extras in an alert that can't be cancelled, whose only button
 * finishes the activity.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class NotifyDialogActivity extends Activity {
AlertDialog alertDialog;
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// 受け取ったIntentからタイトルと本文を取得
	String title = getIntent().getStringExtra("title");
	String body = getIntent().getStringExtra("body");

	// Dialogに渡す値をセット
	final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(title).setMessage(body).
			setCancelable(false).setPositiveButton("確認", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
	alertDialog = builder.create();
	alertDialog.show();
}

@Override
public void onDestroy() {
	super.onDestroy();
	// Dismissing here keeps the dialog from outliving its window when the activity is destroyed by
	// any other route.
	alertDialog.dismiss();
}

}
