package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** J17: ending a visit by touching the user's card again and sending the record. */
public class VisitEndTest extends AppTestSupport {
    @Test
    public void touchingTheUsersCardAgainSendsTheRecordAndTheNextScheduleShowsItEnded() {
        Visit v = startVisit();
        String sid = p1ServiceId();
        endVisit(v);
        String[] r = server.storedResult("A", sid);
        assertEquals(server.storedStart("A", sid)[1], r[1]);
        assertFalse(r[2].isEmpty());
        assertEquals("1 3", r[4]);  // the planned body care items, ticked by default
        assertEquals("3", r[19]);
        assertEquals("7", r[21]);
        assertEquals("d", r[27]);
        UserDataBase.ServiceData s = AppCommon.getCurrentRecord(0).serviceDict.get(sid);
        assertTrue(s.IsComplete());
        assertEquals(r[2], new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(s.r_end_time));
    }

    @Test
    public void anotherUsersCardDoesNotEndTheVisit() {
        Visit v = startVisit();
        ActivityController<? extends Activity> confirm = touchToEnd(v, "2233BBCC");
        waitUntil(() -> shownDialog() != null);
        assertEquals("もう一度読み取ってください。", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(NFCActivity.class.getName(), shadowOf(confirm.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertFalse(confirm.get().isFinishing());
        assertNull(server.storedResult("A", p1ServiceId()));
    }

    @Test
    public void aVisitCancelledWithAReasonIsSentAsCancelled() {
        Visit v = startVisit();
        v.service.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        shownDialog().findViewById(R.id.radioButton4).performClick();  // 体調不良
        press(DialogInterface.BUTTON_POSITIVE);  // 中止する
        waitUntil(v.service.get()::isFinishing);
        String[] r = server.storedResult("A", p1ServiceId());
        assertEquals("c", r[27]);
        assertEquals("体調不良", r[9]);
    }

    @Test
    public void aRecordThatCouldNotBeSentIsSentOnLeavingTheApp() throws Exception {
        Visit v = startVisit();
        server.stop();  // the server cannot be reached when the visit ends
        try {
            ActivityController<? extends Activity> confirm = touchToEnd(v, "1122AABB");
            waitUntil(confirm.get()::isFinishing);
            giveBack(v.service.get(), confirm.get());
            giveBack(v.top.get(), v.service.get());
            waitUntil(() -> shownDialog() == null);  // the home screen's reload fails too
        } finally {
            server = StubServer.start(8080, 443);
        }
        v.top.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("データを送信する必要があります。今すぐ送信しますか。", dialogMessage());
        press(DialogInterface.BUTTON_POSITIVE);  // 送信
        ActivityController<? extends Activity> send = follow(v.top.get());
        waitUntil(send.get()::isFinishing);
        assertEquals("d", server.storedResult("A", p1ServiceId())[27]);
    }
}
