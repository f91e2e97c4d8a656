/*
 * Exercises the app's FCM service against the stub server. A token given to onNewToken, followed
 * by a staff-card login, registers the device for push under site A and carer 7; data messages
 * built by push() then go through onMessageReceived. A push with a notification_id makes the app
 * post a receipt to logica_push_put.php and show a notification whose first action sends a
 * confirm. A url_api field sends a sign-out to another site. In each test the sign-in is request
 * 0, so the receipts start at index 1. Shown notifications are read back from the shadow
 * NotificationManager.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/** Push messages, the read action on a notification, push sign-in and sign-out. */
public class PushJobsTest extends AppTestSupport {
    /**
     * The service is created with the test object, so each push in a test reaches the same service
     * instance.
     */
    private final MyFcmListenerService fcm = Robolectric.setupService(MyFcmListenerService.class);

    /** FCM gives the app its token, then the carer logs in; the device signs in to push (status 0). */
    private ActivityController<StartActivity> loginWithToken() {
        // The token comes before the login, so the sign-in that follows the login can carry it.
        fcm.onNewToken("token-1");
        ActivityController<StartActivity> start = loginAndTouchStaffCard();
        // the sign-in's answer lets the app show notifications
        waitUntil(() -> server.pushTokens("A", 7).contains("token-1") && AppCommon.getShowNotifyBoolean());
        return start;
    }

    /** A data message as FCM hands it to the app's service. */
    private void push(String notificationId, String urlApi) {
        // The two api_action fields come back as the action of the receipt and of the confirm
        // requests, as the tests below assert.
        RemoteMessage.Builder m = new RemoteMessage.Builder("123456789012@fcm.googleapis.com")
                .addData("title", "申し送り").addData("body", "田中様の入浴は午後に変更になりました。")
                .addData("api_action_receive", "receive:notification").addData("api_action_confirm", "confirm:notification");
        // A null leaves the key out entirely; pushWithoutNotificationIdIsDropped relies on this.
        if (notificationId != null) m.addData("notification_id", notificationId);
        if (urlApi != null) m.addData("url_api", urlApi);
        fcm.onMessageReceived(m.build());
    }

    private static List<Notification> shown() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    private static List<StubServer.Request> pushRequests() {
        return server.requests("logica_push_put.php");
    }

    @Test
    public void pushIsReportedAndShownWithItsReadAction() {
        loginWithToken();
        push("2", null);
        // Two requests: the sign-in, then this push's receipt.
        waitUntil(() -> pushRequests().size() == 2 && !shown().isEmpty());
        StubServer.Request receipt = pushRequests().get(1);
        assertEquals("receive:notification", receipt.fields.get("action"));
        assertEquals("2", receipt.fields.get("notification_id"));
        // kaigosya_id 7 and the token come from the logged-in carer's sign-in, not from the
        // message.
        assertEquals("7", receipt.fields.get("kaigosya_id"));
        assertEquals("token-1", receipt.fields.get("device_token"));
        Notification n = shown().get(0);
        assertEquals("channel_normal", n.getChannelId());
        assertEquals("申し送り", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("既読", n.actions[0].title);
    }

    @Test
    public void readActionSendsConfirmAndClearsTheNotification() throws Exception {
        ActivityController<StartActivity> start = loginWithToken();
        // Destroying the start screen shows that the read action works with no screen of the app
        // alive.
        start.pause().stop().destroy(); // the app's screens are gone; the notification still works
        push("2", null);
        waitUntil(() -> pushRequests().size() == 2 && !shown().isEmpty());
        // Sending the action's PendingIntent does what a tap on the read action does.
        shown().get(0).actions[0].actionIntent.send();
        waitUntil(() -> pushRequests().size() == 3);
        StubServer.Request confirm = pushRequests().get(2);
        assertEquals("confirm:notification", confirm.fields.get("action"));
        assertEquals("2", confirm.fields.get("notification_id"));
        // Before it goes away, the notification is updated in place with the read text.
        assertEquals("既読にしました", shown().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification goes only after the main looper has been advanced; waitUntil then
        // checks that it is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil(() -> shown().isEmpty());
    }

    @Test
    public void pushWithoutNotificationIdIsDropped() {
        loginWithToken();
        push(null, null);
        push("2", null);
        // Waiting for at least 2 lets the next line fail, instead of time out, if the push without
        // an id was also reported.
        waitUntil(() -> pushRequests().size() >= 2);
        assertEquals(2, pushRequests().size()); // the sign-in and the second push's receipt only
        assertEquals("2", pushRequests().get(1).fields.get("notification_id"));
        assertEquals(1, shown().size());
    }

    /** A push naming another server signs the device out there (5); asking to delete the connection signs the carer out (1), cancelling signs back in (0). */
    @Test
    public void deviceSignsOutAtAnotherServerAndWhileAConnectionIsBeingDeleted() {
        ActivityController<StartActivity> start = loginWithToken();
        // StartActivity starts the top screen for result only after the sign-in, so the test polls
        // before following it.
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Activity top = follow(start.get()).get();
        // url_api points at site B's push endpoint, so the sign-out goes there and not to site A.
        push("1", server.rootUrl("B") + "logica_push_put.php");
        waitUntil(() -> pushRequests().stream().anyMatch(r -> r.site.equals("B")));
        StubServer.Request signOut = pushRequests().stream().filter(r -> r.site.equals("B")).findFirst().get();
        assertEquals("sign_out:device", signOut.fields.get("action"));
        assertEquals("0", signOut.fields.get("kaigosya_id"));
        assertEquals("token-1", signOut.fields.get("device_token"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // taps less than 1 s apart are ignored
        shadowOf(top).clickMenuItem(R.id.itemConnect);
        Activity connect = follow(top).get();
        ((RecyclerView) connect.findViewById(R.id.connectRecyclerView)).getChildAt(0).findViewById(R.id.deleteButton).performClick();
        waitUntil(() -> server.pushTokens("A", 7).isEmpty());
        waitUntil(() -> dialogText().contains("さくら訪問介護ステーション"));
        // Cancelling signs the device back in, so the token reappears at A.
        tapDialog("キャンセル");
        waitUntil(() -> server.pushTokens("A", 7).contains("token-1"));
    }
}
