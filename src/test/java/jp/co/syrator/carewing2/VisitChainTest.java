/*
 * Runs two end-to-end visit chains through Robolectric against the stub server. In the first, 次へ
 * moves from one planned visit to the next and a single card touch ends both. In the second, a
 * site whose reload turns on continued recording ends one visit when the next user's card is
 * touched. Each test signs in with a staff card, uses follow to reach each newly started screen
 * and giveBack to return its result, then checks what the server stored.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** One visit leads into the next without touching the cards in between. */
public class VisitChainTest extends AppTestSupport {
    @Test
    public void consecutiveVisitsEndTogetherWithOneTouch() {
        ActivityController<StartActivity> start = loginAndTouchStaffCard("tsubasa1", "pass7", "2580", "9A8B7C6D");
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Visit v = startVisit(follow(start.get()), "8899AABB", "松本 キヨ 様", "身1");
        // The first visit's service ID must be read before 次へ, because the current record switches
        // to the second visit afterwards.
        String first = AppCommon.getCurrentRecord(0).service_id;
        tap(v.service.get().getWindow().getDecorView(), "次へ");
        // The home screen only opens the next service screen once the finished service screen's
        // result has been handed back to it.
        giveBack(v.top.get(), v.service.get());
        v.service = follow(v.top.get());
        String second = AppCommon.getCurrentRecord(0).service_id;
        assertEquals("S2", second.substring(0, 2));
        assertTrue(shownText(v.service.get().getWindow().getDecorView()).contains("生1"));
        v.service.get().findViewById(R.id.unplannedButton).performClick();
        // The service screen is paused so that the confirmation screen it started can be followed
        // as the screen on top.
        v.service.pause();
        ActivityController<? extends Activity> confirm = follow(v.service.get());
        confirm.get().findViewById(R.id.signButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        if (dialogText().contains("予定開始時刻になっていません")) tapDialog("完了");  // ended before 10:00
        ActivityController<? extends Activity> reader = follow(confirm.get());
        touchCard(reader, "8899AABB");
        giveBack(confirm.get(), reader.get());
        waitUntil(confirm.get()::isFinishing);
        // Both records are stored under site F, and field 27 of each is expected to hold "d", as
        // for the other ended records in these tests.
        String[] one = server.storedResult("F", first), two = server.storedResult("F", second);
        assertEquals("d", one[27]);
        assertEquals("d", two[27]);
        assertEquals(one[2], two[1]);  // the first ends where the second begins
    }

    @Test
    public void smaCareCarriesOnWithTheNextUsersCard() {
        ActivityController<StartActivity> start = loginAndTouchStaffCard("hanamizuki1", "pass8", "3691", "A1B2C3D4");
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        ActivityController<? extends Activity> home = follow(start.get());
        shadowOf(home.get()).clickMenuItem(R.id.itemReload);  // 再読込 also brings the site's continue-recording setting
        // The wait covers both the saved preference and the reload dialog closing, so startVisit
        // does not meet a leftover dialog.
        waitUntil(() -> AppCommon.getPrefData("continuServiceRecSW_0", false) && dialogText().isEmpty());
        Visit v = startVisit(home, "11223344", "石井 フミ", "身1");
        String first = AppCommon.getCurrentRecord(0).service_id;
        v.service.get().findViewById(R.id.okButton).performClick();  // the history was read
        giveBack(v.top.get(), v.service.get());
        v.service = follow(v.top.get());
        ActivityController<? extends Activity> confirm = touchToEnd(v, "55667788");  // the next user's card
        waitUntil(() -> dialogText().contains("開始"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();  // 開始
        // the result goes back as the screen finishes; the record is still being sent then
        while (!confirm.get().isFinishing()) shadowOf(Looper.getMainLooper()).runOneTask();
        giveBack(v.service.get(), confirm.get());
        giveBack(v.top.get(), v.service.get());
        // After the chained end, the home screen opens an ID-read screen for the next user instead
        // of the card reader, and that screen should already show his name.
        ActivityController<? extends Activity> idread = follow(v.top.get());
        waitUntil(() -> shownText(idread.get().getWindow().getDecorView()).contains("森 タケシ") && dialogText().isEmpty());
        assertTrue(shownText(idread.get().getWindow().getDecorView()).contains("生1"));  // his 10:00 visit, ready to start
        assertNull(shadowOf(idread.get()).peekNextStartedActivityForResult());  // no second touch needed
        // The first visit's record is sent after the screens have moved on, so the test waits
        // until site G holds it.
        waitUntil(() -> server.storedResult("G", first) != null);
        assertEquals("d", server.storedResult("G", first)[27]);
    }
}
