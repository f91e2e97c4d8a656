package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** Setting up the device from StartActivity: log in, QR login, device authentication, staff identification. */
public class LoginJobsTest extends AppTestSupport {
    private static ActivityController<StartActivity> start() {
        return Robolectric.buildActivity(StartActivity.class).setup();
    }

    /** A fresh store starts at the login screen, whose link opens the privacy policy; the right password stores the site's URLs. */
    @Test
    public void loginWithIdAndPasswordStoresTheSiteUrls() throws Exception {
        ActivityController<StartActivity> start = start();
        Activity login = follow(start.get()).get();
        assertTrue(login instanceof LoginActivity);
        login.findViewById(R.id.privacy_textView).performClick();
        assertTrue(fetch(shadowOf(login).getNextStartedActivityForResult().intent.getDataString(), null).contains("プライバシーポリシー"));
        logIn(login, "helper1", "pass1");
        waitUntil(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(server.rootUrl(), AppCommon.getUrlRoot(0));
        assertEquals(server.rootUrl() + "logica_data_get.php", AppCommon.getUrlDataGet(0));
        assertEquals(server.rootUrl() + "logica_data_put.php", AppCommon.getUrlDataPut(0));
        giveBack(start.get(), login);
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        assertEquals(ClientAuthActivity.class.getName(), shadowOf(start.get()).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Each start reads the site's URLs again with the stored id and password; helper2's password, with & and +, goes out whole. */
    @Test
    public void theStartReadsTheSiteUrlsAgainWithThePasswordWhole() {
        ActivityController<StartActivity> start = loginAndTouchStaffCard("helper2", "pass2&+", "2468", "5B2C3D4E");
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        assertEquals(2, server.requests("syslogin.php").size());  // the login, then the start's refresh
        for (StubServer.Request r : server.requests("syslogin.php")) assertEquals("pass2&+", r.query.get("pw"));
    }

    /** Harmless mistakes on the login screen: an empty ID and a wrong password are refused and nothing is stored. */
    @Test
    public void loginRefusesAnEmptyIdAndAWrongPassword() {
        Activity login = follow(start().get()).get();
        logIn(login, "", "pass1");
        waitUntil(() -> dialogText().contains("入力が間違っています"));
        tapDialog("OK");
        logIn(login, "helper1", "pass2");
        waitUntil(() -> dialogText().contains("入力が間違っています"));
        assertFalse(login.isFinishing());
        assertEquals("", AppCommon.getUrlRoot(0));
    }

    /** A scanned "id;password;code" logs in, and the device then authenticates itself with the code it carried. */
    @Test
    public void qrCodeLogsInAndAuthenticatesTheDevice() {
        ActivityController<StartActivity> start = start();
        Activity login = follow(start.get()).get();
        login.findViewById(R.id.QRLoginButton).performClick();
        Activity qr = follow(login).get();
        ShadowActivity.IntentForResult scan = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals(CaptureActivityPortrait.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(qr).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "helper1;pass1;2468"));
        giveBack(login, qr);
        waitUntil(login::isFinishing);
        assertEquals(server.rootUrl(), AppCommon.getUrlRoot(0));
        giveBack(start.get(), login);
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Activity auth = follow(start.get()).get();
        waitUntil(auth::isFinishing); // nobody typed the code
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertEquals(5, AppCommon.getConnStatus(0));
    }

    /** The server refuses the device until the site's code is typed; then android.php's settings are stored and the staff card is asked for. */
    @Test
    public void clientAuthCodeAuthenticatesTheDeviceAndStoresTheSiteSettings() {
        ActivityController<StartActivity> start = start();
        Activity login = follow(start.get()).get();
        logIn(login, "helper1", "pass1");
        waitUntil(login::isFinishing);
        giveBack(start.get(), login);
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Activity auth = follow(start.get()).get();
        assertTrue(shownText(auth.getWindow().getDecorView()).contains("helper1の"));
        enterAuthCode(auth, "1111");
        waitUntil(() -> dialogText().contains("端末認証に失敗しました"));
        tapDialog("OK");
        enterAuthCode(auth, "2468");
        waitUntil(auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        assertTrue(AppCommon.getPrefData("AnpiKakunin", false));
        assertEquals("15", AppCommon.getSettingEasyInputIdouTime(0));
        giveBack(start.get(), auth);
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        assertEquals(1, shadowOf(start.get()).peekNextStartedActivityForResult().intent.getIntExtra("type", 0));
    }

    /** The product check: a site whose android.php names another product ends in its dialog, the connection wiped; a plain site logs in after it. */
    @Test
    public void aSiteOfAnotherProductEndsInItsDialog() {
        ActivityController<StartActivity> start = start();
        Activity login = follow(start.get()).get();
        logIn(login, "cloud1", "pass6");
        waitUntil(login::isFinishing);
        giveBack(start.get(), login);
        String refused = start.get().getString(R.string.failedAuthAlertDialogMsgForCloudCareExplain);
        waitUntil(() -> dialogText().contains(refused));
        assertNull(shadowOf(start.get()).getNextStartedActivityForResult());
        assertEquals("", AppCommon.getUrlRoot(0));
        tapDialog("ログイン画面へ戻る");
        Activity again = follow(start.get()).get();
        assertTrue(again instanceof LoginActivity);
        logIn(again, "helper1", "pass1");
        waitUntil(again::isFinishing);
        giveBack(start.get(), again);
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        assertEquals(ClientAuthActivity.class.getName(), shadowOf(start.get()).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** Staff identification where the device has no NFC: site A takes QR codes, so the reader screen scans the staff code; its schedule follows. */
    @Test
    public void staffCodeIsScannedWhereTheDeviceHasNoNfc() {
        ActivityController<StartActivity> start = loginAndAuthenticate("helper1", "pass1", "2468");
        Activity reader = follow(start.get()).get();
        assertTrue(reader instanceof NFCActivity);
        reader.findViewById(R.id.button).performClick();
        Activity qr = follow(reader).get();
        ShadowActivity.IntentForResult scan = shadowOf(qr).getNextStartedActivityForResult();
        shadowOf(qr).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", STAFF_CARD));
        giveBack(reader, qr);
        giveBack(start.get(), reader);
        assertEquals(STAFF_CARD, AppCommon.getKaigosyaCard());
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        assertEquals(HelperTopActivity.class.getName(), shadowOf(start.get()).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        assertEquals(STAFF_CARD, server.requests("logica_data_get.php").get(0).query.get("ktag"));
    }
}
