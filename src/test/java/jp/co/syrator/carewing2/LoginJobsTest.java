package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LoginJobsTest extends AppTestSupport {
    @Test
    public void loginAuthenticateAndIdentifyLeadToTheSchedule() {
        ActivityController<StartActivity> start = loginAndTouchStaffCard();
        assertEquals(server.rootUrl(), AppCommon.getUrlRoot(0));
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        assertEquals(HelperTopActivity.class.getName(), shadowOf(start.get()).peekNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
