/*
 * Tests for starting a home visit through the service user's card. Each test drives the screens
 * from sign-in or from a staff-card login, then checks one of three things: what the stub server
 * stored, which screen comes next, or how the card-reading screen ends. The three cases are a
 * planned visit that starts directly, an account whose visit first shows the user's history page
 * and needs confirmation, and a visit already ended by a record sent from another device, which is
 * refused.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Starting a home visit by touching the service user's card. */
public class VisitStartTest extends AppTestSupport {
    @Test
    public void touchingTheUsersCardStartsTheirPlannedVisit() {
        Visit v = startVisit(true);
        // This is the start record the stub server kept for the visit on site A. The asserted
        // fields pin the values the app sent, among them the card id 1122AABB.
        String[] start = server.storedStart("A", p1ServiceId());
        assertEquals("3", start[2]);
        assertEquals("1122AABB", start[3]);
        assertEquals("7", start[4]);
        // The user-name label on the service screen shows the name with 様 appended.
        assertEquals("田中 ハナ 様", ((TextView) v.service.get().findViewById(R.id.userName)).getText().toString());
    }

    @Test
    public void smaCareShowsTheUsersHistoryBeforeTheVisitStarts() {
        ActivityController<StartActivity> start = loginAndTouchStaffCard("hanamizuki1", "pass8", "3691", "A1B2C3D4");
        // Waits until the start screen has launched its next screen for a result.
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Visit v = startVisit(follow(start.get()), "11223344", "石井 フミ", "身1");
        // For this account the visit opens the confirmation screen rather than the service screen.
        assertTrue(v.service.get() instanceof ServiceConfirmActivity);
        waitUntil(() -> v.service.get().findViewById(R.id.webView1) != null);
        // The history page's URL is built on AppCommon.getUrlInstGet(0) with the user's id and the
        // v parameter.
        assertEquals(AppCommon.getUrlInstGet(0) + "?mode=riyousya_rireki&id=101&v=18004164",
                shadowOf((WebView) v.service.get().findViewById(R.id.webView1)).getLastLoadedUrl());
        v.service.get().findViewById(R.id.okButton).performClick();
        // Passing the confirmation screen's result back makes the top screen start the service
        // screen for a result.
        giveBack(v.top.get(), v.service.get());
        assertEquals(ServiceTopActivity.class.getName(), shadowOf(v.top.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aVisitEndedMeanwhileOnAnotherDeviceIsRefused() throws Exception {
        // Signs in and touches the user's card, leaving the card-reading screen open before the
        // conflicting record arrives.
        ActivityController<? extends Activity> idread = touchUserCard(follow(signIn().get()).get(), "1122AABB", "田中 ハナ 様");
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  // meanwhile helper2's device sends the record of this visit
        // The record covers the last hour up to now, so the server holds this visit as ended
        // before the app tries to start it.
        sendRecord(record(p1ServiceId(), time.format(new Date(System.currentTimeMillis() - 3600000L)), time.format(new Date()), "8"));
        tapStart(idread.get(), "身1");
        tapDialog("OK");
        // The refusal text says that the service has already ended.
        waitUntil(() -> dialogText().contains("このサービスは既に終了しています"));
        tapDialog("OK");
        // Dismissing the refusal closes the card-reading screen with RESULT_CANCELED, so the
        // caller starts no visit.
        assertTrue(idread.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(idread.get()).getResultCode());
    }
}
