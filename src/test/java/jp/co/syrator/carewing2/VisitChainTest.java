package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** J21: one visit leads into the next without touching the cards in between. */
public class VisitChainTest extends AppTestSupport {
    @Test
    public void consecutiveVisitsEndTogetherWithOneTouch() {
        ActivityController<StartActivity> start = loginAndTouchStaffCard("tsubasa1", "pass7", "2580", "9A8B7C6D");
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Visit v = startVisit(start, "8899AABB", "松本 キヨ 様", "身1");
        String first = AppCommon.getCurrentRecord(0).service_id;
        tap(v.service.get().getWindow().getDecorView(), "次へ");
        giveBack(v.top.get(), v.service.get());
        v.service = follow(v.top.get());
        String second = AppCommon.getCurrentRecord(0).service_id;
        assertEquals("S2", second.substring(0, 2));
        assertTrue(shownText(v.service.get().getWindow().getDecorView()).contains("生1"));
        v.service.get().findViewById(R.id.unplannedButton).performClick();
        v.service.pause();
        ActivityController<? extends Activity> confirm = follow(v.service.get());
        confirm.get().findViewById(R.id.signButton).performClick();
        if (dialogText().contains("予定開始時刻になっていません")) tapDialog("完了");  // ended before 10:00
        ActivityController<? extends Activity> reader = follow(confirm.get());
        touchCard(reader, "8899AABB");
        giveBack(confirm.get(), reader.get());
        waitUntil(confirm.get()::isFinishing);
        String[] one = server.storedResult("F", first), two = server.storedResult("F", second);
        assertEquals("d", one[27]);
        assertEquals("d", two[27]);
        assertEquals(one[2], two[1]);  // the first ends where the second begins
    }
}
