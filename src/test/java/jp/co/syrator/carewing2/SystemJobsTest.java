package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import stubserver.StubServer;

/** J40-J42: network changes, the operation log, third-party licences. */
public class SystemJobsTest extends AppTestSupport {

    private static Activity helperTop(ActivityController<StartActivity> start) {
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        return follow(start.get()).get();
    }

    /** The dialog an activity shows last. */
    private static AlertDialog dialogOf(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c instanceof ContextWrapper && c != a) c = ((ContextWrapper) c).getBaseContext();
            if (c == a && d.isShowing()) found = (AlertDialog) d;
        }
        return found;
    }

    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    private static int icon(Activity top) {
        return shadowOf(((ImageView) top.findViewById(R.id.networkStatus)).getDrawable()).getCreatedFromResId();
    }

    /** The device moves to a Wi-Fi network, or loses its network, and the system says so. */
    private static void network(boolean wifi) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(!wifi ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        if (wifi) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sompoBansWifiAndForcesExitWhenOffline() {
        server.setting("A", "CarewingProductType", "\"sompo\"");
        server.setting("A", "checkOfflineStatus", "true");
        server.setting("A", "WifiRestriction", "true");
        Robolectric.setupService(MyFcmListenerService.class).onNewToken("token-1");
        ActivityController<StartActivity> start = loginAndTouchStaffCard();
        Activity top = helperTop(start);
        waitUntil(() -> server.pushTokens("A", 7).contains("token-1"));

        network(true);
        assertEquals("Wi-Fiに接続されています。\nWi-Fiを切ってから作業を継続してください。", message(dialogOf(top)));
        waitUntil(() -> server.pushTokens("A", 7).isEmpty()); // no pushes while on Wi-Fi
        assertEquals(R.drawable.connected1, icon(top));

        network(false);
        assertEquals(R.drawable.disconnected1, icon(top));
        AlertDialog exit = dialogOf(top);
        assertEquals("通信環境の良いところで\nアプリを再起動してください", message(exit));
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CommonFragmentActivity.RESULT_OFFLINE, shadowOf(top).getResultCode());
        giveBack(start.get(), top);
        assertTrue(start.get().isFinishing());
    }

    @Test
    public void operationLogIsUploadedFromTheMenu() {
        Activity top = helperTop(loginAndTouchStaffCard());
        shadowOf(top).clickMenuItem(R.id.itemSendLog);
        AlertDialog ask = dialogOf(top);
        assertEquals("操作ログをサーバーに送信しますか？", message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "操作ログの送信に成功しました。".equals(ShadowToast.getTextOfLatestToast()));
        StubServer.Request upload = server.requests("logica_log_put.php").get(0);
        assertEquals("7", upload.query.get("kid"));
        assertEquals(today() + ".log", upload.files.get("logs[]").get(0).filename);
    }

    @Test
    public void smacareMailsTheLogFilesThroughTheFileProvider() throws Exception {
        server.setting("A", "CarewingProductType", "\"smacare\"");
        Activity top = helperTop(loginAndTouchStaffCard());
        shadowOf(top).clickMenuItem(R.id.itemSendLog);
        Intent chooser = shadowOf(top).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("jp.co.syrator.carewing3.provider", logs.get(0).getAuthority());
        try (Cursor c = top.getContentResolver().query(logs.get(0), null, null, null, null)) { // as the mail app sees it
            assertTrue(c.moveToFirst());
            assertEquals(today() + ".log", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertTrue(c.getLong(c.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }

    @Test
    public void licencesAreListedFromTheDrawer() {
        Activity top = helperTop(loginAndTouchStaffCard());
        RecyclerView drawer = top.findViewById(R.id.recycle_view);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView t = drawer.getChildAt(i).findViewById(R.id.drawerTextView);
            if (t != null && t.getText().toString().equals("ライセンス情報")) drawer.getChildAt(i).performClick();
        }
        Activity licences = follow(top).get();
        RecyclerView list = licences.findViewById(R.id.rcv_license_code);
        TextView first = list.getChildAt(0).findViewById(R.id.txt_lib_name);
        assertEquals("AndroidX AppCompat 1.2.0", first.getText().toString());
        first.performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("http://www.apache.org/licenses/LICENSE-2.0.txt", ((TextView) detail.findViewById(R.id.textLicenseLib)).getText().toString());
    }
}
