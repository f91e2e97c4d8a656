/*
 * Receives Firebase push messages, saves per-notification state in AppCommon, reports receipt to
 * the server, and shows a notification whose action sends a broadcast to NotificationReceiver.
 * onMessageReceived picks the API URL and matches it against the stored roots to find the
 * connection slot. It builds a unique id from the notification id and a random number and saves
 * the confirm action and URL under keys that contain that id. Unless offline, it then sends the
 * receipt report and shows the notification through a channel on API 26+ or the older builder.
 * onNewToken stores each new registration token.
 */
package jp.co.syrator.carewing2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class MyFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = MyFcmListenerService.class.getSimpleName();
	/**
	 * Group key shared by both notification builders.
	 */
	private static final String GROUP_KEY = "SHOW_NOTIFICATION";
	
    @Override
    public void onNewToken(String token) {
    	super.onNewToken(token);
    	String mRegistrationToken = token;
    	AppCommon.PrefInit(this);
    	AppCommon.setRegistrationToken(mRegistrationToken);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        try {
            String from = message.getFrom();
            Map<String, String> data = message.getData();

            String urlRoot = "";
            int connId = 0;

            // A recorded index of -1 means no record exists, so slot 0's root is used; url_api in
            // the message replaces this value when present.
            if (AppCommon.getRecordedIndex() == -1) {
                // レコードが1つも無い場合
                urlRoot = AppCommon.getUrlRoot(0) + "logica_push_put.php";
            } else {
                urlRoot = AppCommon.getUrlRoot(AppCommon.getRecordedIndex())+ "logica_push_put.php";
            }

            boolean isOffline = false;
			// Offline is counted only in SOMPO builds; when offline the state below is still
			// saved, but no receipt is sent and nothing is shown.
			if (AppCommon.isSOMPO() && AppCommon.isOffline(this)) {
				isOffline = true;
			}
            Log.d(TAG, "from:"+from);
            Log.d(TAG, "data:"+data.toString());

            String title  ="";
            String body ="";
            String id ="";
            String notifyActionReceive ="";
            String notifyActionConfirm ="";

                // These keys are required: Map.get returns null for a missing one, toString then
                // throws NullPointerException, and the catch at the end drops the message before
                // anything is saved.
                title = data.get("title").toString();
                body = data.get("body").toString();
                id = data.get("notification_id").toString();
                notifyActionReceive = data.get("api_action_receive").toString();

            if (data.get("url_api") != null) { urlRoot = data.get("url_api").toString(); }
                notifyActionConfirm = data.get("api_action_confirm").toString();

            int recordOfCount = AppCommon.getConnInfoCountRecordedToAll();
            // With one record or none, connId stays 0 and no URL matching is done.
            if (recordOfCount > 1) {
				connId = getConnectionId(urlRoot, recordOfCount);
            }

            // notificationIdにかけて重複しない通知IDにする
            int randId = new Random().nextInt(1147483647);
            String notifyUniqId = String.valueOf(connId + 1 + randId + Integer.parseInt(id));

            AppCommon.PrefInit(this);
            // Both values are stored under keys that contain notifyUniqId, the same id that goes
            // into the broadcast extras.
            AppCommon.setNotifyStatusConfirm("KEY_CONF_ST_" + notifyUniqId, notifyActionConfirm);
            // urlも通知ユニークIDをつけて保存
            AppCommon.setReceiveFromNotifyURL("KEY_NOTIFY_" + notifyUniqId, urlRoot);
            AppCommon.setNotifyUniqId(notifyUniqId);

            // オフライン時は、受信報告を送信しない
            if (!isOffline) sendToReceivedNotifyReport(notifyActionReceive, id, connId);

            if (AppCommon.getShowNotifyBoolean()) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    showNotificationDataByChannel(title, body, id, connId, notifyUniqId, isOffline);
                } else {
                    showNotificationData(title, body, id, connId, notifyUniqId, isOffline);
                }
            }
        } catch (java.lang.NullPointerException e) {
            e.printStackTrace();
            Log.d(TAG, "onMessageReceived / Null point exeception..." + e);
        }
    }

    // 受信報告を送信する
    private void sendToReceivedNotifyReport(String notifyActionReceive, String notifyId, int connId) {
        // The status, id and push flag are stored first, because Send2PushData(connId) sends what
        // is saved for that slot.
        AppCommon.setNotifyStatusReceive(notifyActionReceive);
        AppCommon.setNotifyId(notifyId);
        AppCommon.setPushDataFlag(String.valueOf(connId), UserDataBase.PUSH_RECEIVE_NOTIFY);
        UserDataBase.Send2PushData(connId);
    }

	/**
	 * Scans slots 0 to recordOfCount-1, skipping those whose kaigosya_id is 0, and returns the
	 * first whose root plus "logica_push_put.php" equals urlRoot; with no match it returns 0.
	 */
	private int getConnectionId(String urlRoot, int recordOfCount) {

		int connId = 0;
		// connInfoListでループしてurlRootを見比べて判断
		for (int i = 0; i < recordOfCount; i++) {
			if (AppCommon.getCurrentRecord(i).kaigosya_id != 0) {
				String urlCompare = (AppCommon.getUrlRoot(i)+ "logica_push_put.php");
				if ( urlCompare.equals( urlRoot ) ) {
					connId = i;
					break;
				}
			}
		}

		return connId;

	}

	/**
	 * The request code is notifyUniqId, so each notification gets a separate PendingIntent; from
	 * API 31 a mutability flag is required, so IMMUTABLE is set there.
	 */
	private PendingIntent getPendingIntentWithBroadcast(String aciton, Integer notifyId, int connId, String notifyUniqId, String title){

        Intent intent = new Intent( aciton );
        intent.setClass(getApplicationContext(), NotificationReceiver.class);
        intent.putExtra( "notifyId", notifyId);
        intent.putExtra("conn_id", connId);
        intent.putExtra("notify_uniq_id", notifyUniqId);
        intent.putExtra("notify_title", title);

        // Android12以降はIMMUTABLEを指定する
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return PendingIntent.getBroadcast( getApplicationContext(), Integer.parseInt(notifyUniqId), intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        } else {
            return PendingIntent.getBroadcast( getApplicationContext(), Integer.parseInt(notifyUniqId), intent, 0);
        }

    }

    /**
     * 通知チャネルを指定して、受信したメッセージの通知を表示する
     */
    private void showNotificationDataByChannel(String title, String body, String notificationId, int connId, String notifyUniqId, boolean isOffline) {

        PendingIntent pendingIntent = getPendingIntentWithBroadcast(NotificationReceiver.CLICK_NOTIFICATION, Integer.parseInt(notificationId), connId, notifyUniqId, title);

        String notifyChannelId;

		// The channel id comes from string resources, chosen by whether a service is in progress;
		// on API 26+ the channel, not the builder, decides sound and importance.
		if (AppCommon.isService(this)) {
			notifyChannelId = getString(R.string.notifyChannelIdService);
		} else {
			notifyChannelId = getString(R.string.notifyChannelIdNormal);
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, notifyChannelId)
        .setContentTitle(title)
        .setContentText(body)
        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE);

        // 既読ボタン
        builder.addAction(0, getString(R.string.notifyUserKidokuBtnName), pendingIntent);

        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.carewing));

        builder.setSmallIcon(R.drawable.carewing_notify);

        builder.setColor(ContextCompat.getColor(this, R.color.primary)); // ContextCompatをgetColorの前につければApi23未満で出来る
        builder.setGroup(GROUP_KEY); //グループサマリー機能用

        Date mDate = new Date();
        String mStrDate = new SimpleDateFormat("M月d日 HH:mm:ss", java.util.Locale.JAPAN).format(mDate);
        // Building the style with the builder attaches it; the summary shows the receive time in
        // Japanese format, such as "3月5日 09:07:02".
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(builder);
        bigStyle.setBigContentTitle(title);
        bigStyle.bigText(body);
        bigStyle.setSummaryText("通知受信日：" + mStrDate);

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // オフライン時は通知を表示しない
        if (!isOffline) {
            try{
                // The unique id is the notification id, so later pushes add new notifications
                // instead of replacing earlier ones.
                notificationManager.notify(Integer.parseInt(notifyUniqId), builder.build());
            } catch (NullPointerException e){
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 受信したメッセージの通知を表示する
     */
    private void showNotificationData(String title, String body, String notificationId, int connId, String notifyUniqId, boolean isOffline) {

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        // Before Lollipop the app icon is the small icon and no large icon is set.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBuilder.setSmallIcon(R.drawable.carewing);
            mBuilder.setColor(ContextCompat.getColor(this, R.color.primary));
        } else {
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.carewing));
            mBuilder.setSmallIcon(R.drawable.carewing_notify);
            mBuilder.setColor(ContextCompat.getColor(this, R.color.primary));
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            mBuilder.setGroup(GROUP_KEY); //グループサマリー機能用
        }

        // The two branches differ only in PRIORITY_HIGH outside a service; both fire the broadcast
        // when the notification is tapped and dismiss it then.
        if (AppCommon.isService(this) ) {
            mBuilder.setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE)
                    .setContentIntent(getPendingIntentWithBroadcast(NotificationReceiver.CLICK_NOTIFICATION, Integer.parseInt(notificationId), connId, notifyUniqId, title));
        } else {
            // サービス中以外は優先度を上げる
            mBuilder.setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS | NotificationCompat.DEFAULT_VIBRATE)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(getPendingIntentWithBroadcast(NotificationReceiver.CLICK_NOTIFICATION, Integer.parseInt(notificationId), connId, notifyUniqId, title));
        }

        Date mDate = new Date();
        String mStrDate = new SimpleDateFormat("M月d日 HH:mm:ss", java.util.Locale.JAPAN).format(mDate);
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle(mBuilder);
        bigStyle.setBigContentTitle(title);
        bigStyle.bigText(body);
        bigStyle.setSummaryText("通知受信日：" + mStrDate);

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // オフライン時は通知を表示しない
        if (!isOffline) {
            try{
                notificationManager.notify(Integer.parseInt(notifyUniqId), mBuilder.build());
            } catch (NullPointerException e){
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
