package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;

/** Ended and pending records are edited and sent again. */
public class VisitEditTest extends AppTestSupport {
    @Test
    @Config(qualifiers = "h2000dp")  // a late-evening visit is the list's last row: all rows on screen
    public void anEndedVisitIsEditedFromTheHomeListAndSentAgain() {
        Visit v = startVisit(false);  // unplanned, so it is on today's list whatever the hour
        String sid = AppCommon.getCurrentRecord(0).service_id;
        endVisit(v);
        Button edit = editButton(v.top.get());
        assertEquals("編集", edit.getText().toString());
        edit.performClick();
        ActivityController<? extends Activity> service = follow(v.top.get());
        Button end = service.get().findViewById(R.id.unplannedButton);
        assertEquals("編集終了", end.getText().toString());
        service.get().getWindow().getDecorView().findViewWithTag("vital").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) service.get().findViewById(R.id.editText4)).setText("68");
        end.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tapDialog("はい");
        waitUntil(service.get()::isFinishing);
        String[] r = server.storedResult("A", sid);
        assertEquals("d", r[27]);
        assertEquals("68", r[10]);  // the first upload had no pulse
    }

    /** The home list's edit button, enabled on ended visits only (the last one), or null. */
    private static Button editButton(Activity top) {
        RecyclerView home = top.findViewById(R.id.helperrecyclerview);
        Button edit = null;
        for (int i = 0; i < home.getChildCount(); i++) {
            Button b = home.getChildAt(i).findViewById(R.id.editButton);
            if (b != null && b.isEnabled()) edit = b;
        }
        return edit;
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void anApprovedRecordOpensReadOnly() throws Exception {
        Activity home = follow(signIn().get()).get();
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // today's P1 as helper1's other phone sent it; the office approves P1's records
        String[] r = record("P1-" + day.replace("-", ""), day + " 09:00:00", day + " 10:00:00", "7");
        r[27] = "d";
        sendRecord(r);
        shadowOf(home).clickMenuItem(R.id.itemReload);
        waitUntil(() -> editButton(home) != null);
        assertEquals("閲覧", editButton(home).getText().toString());
        editButton(home).performClick();
        ActivityController<? extends Activity> service = follow(home);
        assertEquals("閲覧終了", ((Button) service.get().findViewById(R.id.unplannedButton)).getText().toString());
    }

    @Test
    public void aVisitLeftOpenDaysAgoIsCompletedFromThePendingList() throws Exception {
        Activity home = follow(signIn().get()).get();
        Date day = new Date(System.currentTimeMillis() - 3 * 24 * 3600000L);
        String sid = "P1-" + new SimpleDateFormat("yyyyMMdd").format(day);
        String startTime = new SimpleDateFormat("yyyy-MM-dd").format(day) + " 09:05:00";
        String start = String.join("\t", sid, startTime, "3", "1122AABB", "7", STAFF_CARD, "null", "");
        upload(server.rootUrl() + "logica_data_put.php?code=" + AppCommon.getClientAuthCode(0), "start",
                start + "\r\neof\r\n", Collections.<String, String>emptyMap());  // helper1's old phone started it and was lost
        shadowOf(home).clickMenuItem(R.id.itemReload);
        waitUntil(() -> dialogText().contains("サービス記録を修正してください"));
        assertTrue(dialogText().contains("田中 ハナ様"));
        ListView pending = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        pending.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<? extends Activity> loading = follow(home);  // that day's schedule is fetched first
        waitUntil(() -> shadowOf(loading.get()).peekNextStartedActivityForResult() != null);
        ActivityController<? extends Activity> service = follow(loading.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));  // taps less than 1 s apart are ignored
        service.get().findViewById(R.id.unplannedButton).performClick();  // 編集終了
        shadowOf(Looper.getMainLooper()).idle();
        tapDialog("はい");
        waitUntil(service.get()::isFinishing);
        String[] r = server.storedResult("A", sid);
        assertEquals("d", r[27]);
        assertEquals(startTime, r[1]);  // the schedule answer carried the start the server had
    }
}
