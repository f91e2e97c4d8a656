package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

public class LoginJobsTest extends AppTestSupport {
    @Test
    public void freshStoreLogsIn() {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        ShadowActivity.IntentForResult login = shadowOf(start.get()).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        LoginActivity screen = launch(LoginActivity.class, login.intent).get();
        ((EditText) screen.findViewById(R.id.userEditText)).setText("helper1");
        ((EditText) screen.findViewById(R.id.passwordEditText)).setText("pass1");
        screen.findViewById(R.id.loginButton).performClick();
        waitUntil(screen::isFinishing);
        assertEquals(server.rootUrl(), AppCommon.getUrlRoot(0));
    }
}
