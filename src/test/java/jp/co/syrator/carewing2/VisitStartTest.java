package jp.co.syrator.carewing2;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;

/** J9: starting a home visit by touching the service user's card. */
public class VisitStartTest extends AppTestSupport {
    @Test
    public void touchingTheUsersCardStartsTheirPlannedVisit() {
        Visit v = startVisit(true);
        String[] start = server.storedStart("A", p1ServiceId());
        assertEquals("3", start[2]);
        assertEquals("1122AABB", start[3]);
        assertEquals("7", start[4]);
        assertEquals("田中 ハナ 様", ((TextView) v.service.get().findViewById(R.id.userName)).getText().toString());
    }
}
