/*
 * Covers the app's answer to connectivity broadcasts and to the operation-log menu item, after a
 * login through loginAndTouchStaffCard to the top screen. network() sets the active network in the
 * shadow ConnectivityManager, sends the connectivity broadcast and drains the main looper, so the
 * top screen's dialog and status icon have changed by the time it returns. Settings for site A
 * choose the product type, which decides whether the log is uploaded to logica_log_put.php or
 * handed out through a share chooser as file-provider URIs.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.ImageView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import stubserver.StubServer;

/** Network changes and the operation log (licences: ResourcesTest). */
public class SystemJobsTest extends AppTestSupport {

    private static Activity helperTop(ActivityController<StartActivity> start) {
        // Polls until StartActivity has started its next screen, then follows it to the top
        // screen.
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        return follow(start.get()).get();
    }

    private static String today() {
        // Log files are named after the day as yyyyMMdd, so today's file is this string plus
        // ".log".
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    private static int icon(Activity top) {
        // getCreatedFromResId gives the drawable resource the icon was loaded from, which the
        // tests compare with R.drawable ids.
        return shadowOf(((ImageView) top.findViewById(R.id.networkStatus)).getDrawable()).getCreatedFromResId();
    }

    /** The device moves to a Wi-Fi network, or loses its network, and the system says so. */
    private static void network(boolean wifi) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how the test makes the device offline.
        shadowOf(cm).setActiveNetworkInfo(!wifi ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        if (wifi) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            // The capabilities are attached to the active network, so code that checks the
            // transport type sees Wi-Fi.
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Draining the main looper runs the receivers and their UI changes before the method
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sompoBansWifiAndForcesExitWhenOffline() {
        // These three settings for site A set the product type and turn on the offline check and
        // the Wi-Fi restriction.
        server.setting("A", "CarewingProductType", "\"sompo\"");
        server.setting("A", "checkOfflineStatus", "true");
        server.setting("A", "WifiRestriction", "true");
        // The token comes before the login, so the device signs in to push.
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("token-1");
        ActivityController<StartActivity> start = loginAndTouchStaffCard();
        Activity top = helperTop(start);
        // The test waits for the sign-in first, so the empty list later can only come from the
        // Wi-Fi sign-out.
        waitUntil(() -> server.pushTokens("A", 7).contains("token-1"));

        network(true);
        // dialogText gives the title, each message line and the button, each one ending in a
        // newline.
        assertEquals("Wi-Fi接続の警告\nWi-Fiに接続されています。\nWi-Fiを切ってから作業を継続してください。\n継続\n", dialogText());
        waitUntil(() -> server.pushTokens("A", 7).isEmpty()); // signed out of push while on Wi-Fi
        // The icon still shows the device as connected while it is on Wi-Fi.
        assertEquals(R.drawable.connected1, icon(top));

        network(false);
        assertEquals(R.drawable.disconnected1, icon(top));
        assertTrue(dialogText().contains("現在オフライン状態です\n通信環境の良いところで\nアプリを再起動してください\n"));
        tapDialog("終了");
        // The exit button finishes the top screen with RESULT_OFFLINE; once that result is handed
        // back, StartActivity finishes too.
        assertEquals(CommonFragmentActivity.RESULT_OFFLINE, shadowOf(top).getResultCode());
        giveBack(start.get(), top);
        assertTrue(start.get().isFinishing());
    }

    @Test
    public void operationLogIsUploadedFromTheMenu() {
        Activity top = helperTop(loginAndTouchStaffCard());
        shadowOf(top).clickMenuItem(R.id.itemSendLog);
        waitUntil(() -> dialogText().contains("操作ログをサーバーに送信しますか？"));
        tapDialog("送信");
        waitUntil(() -> "操作ログの送信に成功しました。".equals(ShadowToast.getTextOfLatestToast()));
        StubServer.Request upload = server.requests("logica_log_put.php").get(0);
        // kid is the logged-in carer's id.
        assertEquals("7", upload.query.get("kid"));
        // The log goes up as a file part named logs[], whose first file is today's log.
        assertEquals(today() + ".log", upload.files.get("logs[]").get(0).filename);
    }

    @Test
    public void smacareMailsTheLogFilesThroughTheFileProvider() throws Exception {
        server.setting("A", "CarewingProductType", "\"smacare\"");
        Activity top = helperTop(loginAndTouchStaffCard());
        shadowOf(top).clickMenuItem(R.id.itemSendLog);
        // With this product type the menu opens a chooser instead of uploading.
        Intent chooser = shadowOf(top).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The logs are shared through the app's file provider, not as plain file paths.
        assertEquals("jp.co.syrator.carewing3.provider", logs.get(0).getAuthority());
        try (Cursor c = top.getContentResolver().query(logs.get(0), null, null, null, null)) { // as the mail app sees it
            assertTrue(c.moveToFirst());
            assertEquals(today() + ".log", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // A size above zero shows that the shared file holds today's log and is not empty.
            assertTrue(c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }
}
