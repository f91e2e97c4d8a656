package jp.co.syrator.carewing2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

    /**
     * Connection 0 as carer helper1 (site A) leaves it: logged in, device authenticated with the site's code,
     * staff card read and today's schedule loaded and stored (as StartActivity's schedule load does).
     */
    protected static UserDataBase signIn() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent()).get();
        ((EditText) login.findViewById(R.id.userEditText)).setText("helper1");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("pass1");
        login.findViewById(R.id.loginButton).performClick();
        waitUntil(login::isFinishing);
        AppCommon.PrefCommit(login);
        ClientAuthActivity auth = launch(ClientAuthActivity.class, new Intent().putExtra("cardId", "4A1B2C3D")).get();
        ((EditText) auth.findViewById(R.id.editText1)).setText("2468");
        auth.findViewById(R.id.button1).performClick();
        waitUntil(auth::isFinishing);
        AppCommon.setKaigosyaCard("4A1B2C3D");
        UserDataBase ud = new UserDataBase(0);
        ud.getSchedule("4A1B2C3D", new Date(), true);
        AppCommon.getConnInfo(RuntimeEnvironment.getApplication(), 0).currentRecord = ud;
        ud.Commit(RuntimeEnvironment.getApplication());
        return ud;
    }
}
