/*
 * Signs in, fetches today's schedule text for one staff card from the stub server, and parses it
 * into the carer, the users with their card IDs, today's services keyed by service ID, and the
 * check-item dictionaries.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

public class UserDataBaseTest extends AppTestSupport {
    /** A carer's schedule text from the server (SERVER.md §4) becomes the carer, users, services and check items. */
    @Test
    public void scheduleTextBecomesUsersServicesAndCodes() throws Exception {
        signIn();
        Date today = new Date();
        // The URL is built for today's date, so the service key looked up below must be formatted
        // from the same Date.
        String text = UserDataBase.getServerData(new UserDataBase(0).makeScheduleURL("4A1B2C3D", today));
        UserDataBase ud = new UserDataBase(0);
        assertTrue(ud.makeUserDataBase(text));

        assertEquals(7, ud.kaigosya_id);
        assertEquals("山田 太郎", ud.kaigosya.name);
        assertEquals("田中 ハナ", ud.riyousyaDict.get(3).name);
        assertEquals("101", ud.riyousyaDict.get(3).heya);
        assertEquals(5, ud.getRiyousyaIDfromCardID("E004010012345678"));

        // Service keys are "P1-" plus the day as yyyyMMdd, formatted with Locale.US so the digits
        // do not depend on the default locale.
        UserDataBase.ServiceData s = ud.serviceDict.get("P1-" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(today));
        assertEquals(3, s.riyousya_id);
        assertEquals("09:00", new SimpleDateFormat("HH:mm", Locale.US).format(s.start_time));
        assertEquals("身1", s.kigou);
        assertEquals("身体介護1", s.serviceTitle);
        assertEquals("11", s.serviceCode);
        assertEquals(3, s.sintai[1].service_id);

        assertEquals(2, ud.serviceCodeDict.size());
        assertEquals("排泄介助", ud.sintaiDict.get(1).name);
        assertEquals("掃除", ud.serviceCodeDict.get(1)[0].name);
        assertTrue(ud.syncFlag);
    }
}
