package jp.co.syrator.carewing2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The stand-in server for every test (http 8080 as the SATO settings name it, https 443 for the login hosts). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestSupport {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) server = StubServer.start(8080, 443);
    }

    @Before
    public void clearServer() {
        server.clear();
    }

    /** Runs the main looper until the condition holds; the app's AsyncTasks run on real threads meanwhile. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Starts the activity an earlier screen asked for, as the system would. */
    protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Waits for the next screen the activity asks for. */
    protected static ShadowActivity.IntentForResult started(Activity activity) {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    /** Gives the result a finished screen set back to the screen that asked for it. */
    protected static void answer(Activity caller, ShadowActivity.IntentForResult request, Activity finished) {
        shadowOf(caller).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** A tag intent as NFC dispatch delivers it; tech 1 NfcA, 2 NfcB, 4 NfcF, 5 NfcV. */
    protected static Intent tag(int tech, int... id) {
        byte[] b = new byte[id.length];
        for (int i = 0; i < id.length; i++) b[i] = (byte) id[i];
        Tag t = Tag.createMockTag(b, new int[] { tech }, new Bundle[] { new Bundle() }, 0);
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, t);
    }

    /** The device has NFC (Robolectric's adapter wants the feature too). */
    protected static void nfcOn() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /** J1 and J3 from a fresh store; StartActivity then asks for the staff-card reader. */
    protected static StartActivity loggedIn(String user, String password, String authCode) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.BLUETOOTH_CONNECT);
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity.IntentForResult request = started(start);
        LoginActivity login = launch(LoginActivity.class, request.intent).get();
        ((EditText) login.findViewById(R.id.userEditText)).setText(user);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        waitUntil(login::isFinishing);
        answer(start, request, login);
        request = started(start);
        ClientAuthActivity auth = launch(ClientAuthActivity.class, request.intent).get();
        ((EditText) auth.findViewById(R.id.editText1)).setText(authCode);
        auth.findViewById(R.id.button1).performClick();
        waitUntil(auth::isFinishing);
        answer(start, request, auth);
        return start;
    }

    /** helper1 touches the staff card on the device's NFC (J4); the day's schedule is loaded (J6) and home is asked for. */
    protected static StartActivity scheduleLoaded() {
        nfcOn();
        StartActivity start = loggedIn("helper1", "pass1", "2468");
        ShadowActivity.IntentForResult reader = started(start);
        ActivityController<NFCActivity> nfc = launch(NFCActivity.class, reader.intent);
        nfc.newIntent(tag(1, 0x4A, 0x1B, 0x2C, 0x3D));
        answer(start, reader, nfc.get());
        started(start);
        return start;
    }

    /** Today's service of the plan started as IDReadActivity starts it, and ServiceTopActivity as home opens it. */
    protected static ServiceTopActivity serviceStarted(String plan) {
        StartActivity start = scheduleLoaded();
        UserDataBase record = AppCommon.getCurrentRecord(0);
        record.setService(plan + "-" + new SimpleDateFormat("yyyyMMdd").format(new Date()));
        record.service.r_start_time = record.service.select_start_time = new Date();
        record.service.continu_start_sid = record.service_id;
        record.Commit(start);
        AppCommon.setServiceIn(start, 0);
        Intent intent = new Intent(start, ServiceTopActivity.class).putExtra("editId", "").putExtra("connectid", 0);
        return launch(ServiceTopActivity.class, intent).get();
    }
}
