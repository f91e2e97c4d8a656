package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.text.SimpleDateFormat;

import stubserver.StubServer;

/** Ending or cancelling a visit and sending its record. */
public class VisitEndTest extends AppTestSupport {
    @Test
    public void touchingTheUsersCardAgainSendsTheRecordAndTheNextScheduleShowsItEnded() {
        Visit v = startVisit(true);
        String sid = p1ServiceId();
        endVisit(v);
        String[] r = server.storedResult("A", sid);
        assertEquals(server.storedStart("A", sid)[1], r[1]);
        assertFalse(r[2].isEmpty());
        assertEquals("1 3", r[4]);  // the planned body care items, ticked by default
        assertEquals("3", r[19]);
        assertEquals("7", r[21]);
        assertEquals("d", r[27]);
        UserDataBase.ServiceData s = AppCommon.getCurrentRecord(0).serviceDict.get(sid);  // from the schedule loaded after the end
        assertTrue(s.IsComplete());
        assertEquals(r[2], new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(s.r_end_time));
    }

    @Test
    public void aVisitCancelledWithAReasonIsSentAsCancelled() {
        Visit v = startVisit(true);
        v.service.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.radioButton4).performClick();  // 体調不良
        tapDialog("中止する");
        waitUntil(v.service.get()::isFinishing);
        String[] r = server.storedResult("A", p1ServiceId());
        assertEquals("c", r[27]);
        assertEquals("体調不良", r[9]);
        assertEquals(server.storedStart("A", p1ServiceId())[1], r[1]);  // started, never ended
    }

    @Test
    public void aRecordThatCouldNotBeSentIsSentOnLeavingTheApp() throws Exception {
        Visit v = startVisit(true);
        server.stop();  // the server cannot be reached when the visit ends
        try {
            ActivityController<? extends Activity> confirm = touchToEnd(v, "1122AABB");
            waitUntil(confirm.get()::isFinishing);
            giveBack(v.service.get(), confirm.get());
            giveBack(v.top.get(), v.service.get());
            waitUntil(() -> dialogText().isEmpty());  // the home screen's reload fails too
        } finally {
            server = StubServer.start(8080, 443);
        }
        server.down("logica_data_put.php");  // the next start cannot send it either: the carer is asked to try again
        try {
            ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
            waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
            ActivityController<? extends Activity> reader = follow(start.get());
            touchCard(reader, STAFF_CARD);
            giveBack(start.get(), reader.get());
            waitUntil(() -> dialogText().contains("担当者のログインに失敗しました。"));
        } finally {
            server.down(null);
        }
        String code = AppCommon.getClientAuthCode(0);
        AppCommon.setClientAuthCode(0, "");  // the server refuses a first try: the saved record stays
        ActivityController<? extends Activity> send = sendOnLeaving(v);
        assertTrue(new File(send.get().getFilesDir(), AppCommon.getPersistentName(0)).exists());
        AppCommon.setClientAuthCode(0, code);
        giveBack(v.top.get(), send.get());
        sendOnLeaving(v);
        assertEquals("d", server.storedResult("A", p1ServiceId())[27]);
    }

    /** Back on the home screen, answered 送信: the send screen once it is done. */
    private static ActivityController<? extends Activity> sendOnLeaving(Visit v) {
        v.top.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText().contains("データを送信する必要があります。今すぐ送信しますか。"));
        tapDialog("送信");
        ActivityController<? extends Activity> send = follow(v.top.get());
        waitUntil(send.get()::isFinishing);
        return send;
    }
}
