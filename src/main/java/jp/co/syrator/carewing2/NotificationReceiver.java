/*
 * Handles the broadcast sent when a push notification is tapped. It records the read status and
 * asks UserDataBase to send it, then replaces the notification with a short "already read" message
 * that is removed three seconds later. Only the CLICK_NOTIFICATION action does anything.
 */
package jp.co.syrator.carewing2;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

public class NotificationReceiver extends BroadcastReceiver {

	private static final int DELAY_NOTIFICATION_CANCEL_TIME = 3000;
	public static final String CLICK_NOTIFICATION = "click_notification";
	public static final String DELETE_NOTIFICATION = "delete_notification";

@Override
public void onReceive(@NonNull Context context, @NonNull Intent intent) {

	final String action = intent.getAction();

	// -1 marks a missing notifyId, in which case no status is sent and a failure line is logged
	// instead.
	int notifyId = intent.getIntExtra("notifyId", -1);
	int conn_id = intent.getIntExtra("conn_id", 0);
	String notify_uniq_id = intent.getStringExtra("notify_uniq_id");
	String notify_uniq_title = intent.getStringExtra("notify_title");
	// PrefInit runs before any AppCommon setter below is used.
	AppCommon.PrefInit(context);

	AppCommon.getShowNotifyActivity();

	switch (action) {
	case CLICK_NOTIFICATION:
		if(notifyId != -1) {
			send2PushStatusData(notifyId, conn_id,notify_uniq_id);
		}else{
			MyLog.out(context, context.getString(R.string.MyLogOutPushNotificationFailedSendKidokuFlg));
		}
		if(notify_uniq_id != null) {
			// The unique id arrives as a string and is parsed here; a non-numeric value throws
			// NumberFormatException.
			notificationUpdateWhenClicked(context, Integer.parseInt(notify_uniq_id), notify_uniq_title);
		}else{
			MyLog.out(context, context.getString(R.string.MyLogOutPushNotificationFailedSendKidokuFlg));
		}
		break;
	}
}

private void notificationUpdateWhenClicked(Context context,
										   int mNotifyUniqueId, @Nullable String title) {

	final NotificationManager mNotificationManager = (NotificationManager) context
			.getSystemService(Context.NOTIFICATION_SERVICE);
	NotificationCompat.Builder mNotifiBuilder = new NotificationCompat.Builder(context,
			context.getString(R.string.notifyChannelIdNormal));
	mNotifiBuilder.setContentTitle(title);
	mNotifiBuilder.setContentText(context.
			getString(R.string.notifyUserAlreadyReadBtnPushedSuccess));
	mNotifiBuilder.setLargeIcon(
			BitmapFactory.decodeResource(context.getResources(), R.drawable.carewing));
	mNotifiBuilder.setSmallIcon(R.drawable.carewing_notify);
	mNotifiBuilder.setColor(
			ContextCompat.getColor(context, R.color.primary));
	// Reusing mNotifyUniqueId replaces the tapped notification instead of adding a new one.
	mNotificationManager.notify(mNotifyUniqueId, mNotifiBuilder.build());

	// A dedicated HandlerThread runs the delayed cancel, since onReceive returns at once; the
	// thread quits itself after cancelling.
	HandlerThread handlerThread = new HandlerThread("notify_cancel_action");
	handlerThread.start();
	Handler handler = new Handler(handlerThread.getLooper());
	handler.postDelayed(new Runnable() {
		@Override
		public void run() {
			mNotificationManager.cancel(mNotifyUniqueId);
			handlerThread.quit();
		}
	}, DELAY_NOTIFICATION_CANCEL_TIME);
}

/**
 * Opens HelperTopActivity for type 1 and StartActivity for any other value, as a launcher entry in
 * a new task.
 */
private void openNotificationActivity(Context context,int type) {
	Intent i;
	if(type == 1){
		i = new Intent(context,HelperTopActivity.class);
	}else{
		i= new Intent(context,StartActivity.class);
	}
	i.addCategory(Intent.CATEGORY_LAUNCHER);
	i.setAction(Intent.ACTION_MAIN);
	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	context.startActivity(i);
}

/**
 * Stores the notification id, a PUSH_KIDOKU_INFO flag keyed by the connection id and the unique id
 * in AppCommon, then calls Send2PushData with the same connection id.
 */
private void send2PushStatusData(int notifyId, int conn_id,String notify_uniq_id){
	AppCommon.setNotifyId(String.valueOf(notifyId));
	AppCommon.setPushDataFlag(String.valueOf(conn_id), UserDataBase.PUSH_KIDOKU_INFO);
	AppCommon.setNotifyUniqId(notify_uniq_id);
	UserDataBase.Send2PushData(conn_id);
}

}
