package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** J23: a completed record is edited from the home list and sent again. */
public class VisitEditTest extends AppTestSupport {
    @Test
    public void anEndedVisitIsEditedFromTheHomeListAndSentAgain() {
        Visit v = startVisit(false);  // unplanned, so it is on today's list whatever the hour
        String sid = AppCommon.getCurrentRecord(0).service_id;
        endVisit(v);
        RecyclerView home = v.top.get().findViewById(R.id.helperrecyclerview);
        Button edit = null;  // enabled on ended visits only
        for (int i = 0; i < home.getChildCount(); i++) {
            Button b = home.getChildAt(i).findViewById(R.id.editButton);
            if (b != null && b.isEnabled()) edit = b;
        }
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
}
