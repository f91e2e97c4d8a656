/*
 * Follows each reader screen from the activity that starts it for result, hands the reader's
 * result back with giveBack, and checks what the caller then does. Login readers return the card
 * id in the CardID extra to StartActivity, which queries logica_data_get.php with it as ktag and
 * starts HelperTopActivity; signsInWith checks that chain for the NFC and FeliCa readers. The
 * device decides which reader starts: with NFC it is NFCActivity, with neither NFC nor Bluetooth
 * it is FeliCaActivity. The end-of-visit reader gets its allowed tags from ConfirmActivity, and
 * the temperature meter returns its reading in the taionkei extra.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.sony.nfc.MfcNfcTagManager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;

/**
 * Card and meter readers, started where the app starts them; what they read comes back to the caller
 * (staff QR codes: LoginJobsTest.staffCodeIsScannedWhereTheDeviceHasNoNfc).
 */
public class ReaderPathsTest extends AppTestSupport {
    /** The staff card's id reaches StartActivity, which asks the server for that carer's day and goes home. */
    private static void signsInWith(String card, StartActivity start, Activity reader) {
        // The id is read from the reader's own result intent before that result is passed back.
        assertEquals(card, shadowOf(reader).getResultIntent().getStringExtra("CardID"));
        giveBack(start, reader);
        // StartActivity asks the server before it starts the next screen, so the test polls.
        waitUntil(() -> shadowOf(start).peekNextStartedActivityForResult() != null);
        assertEquals(HelperTopActivity.class.getName(), shadowOf(start).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        // The first day request carries the card id as ktag.
        assertEquals(card, server.requests("logica_data_get.php").get(0).query.get("ktag"));
    }

    @Test
    public void nfcTagIdComesBackAsCardId() {
        deviceHasNfc();
        StartActivity start = loginAndAuthenticate("helper1", "pass1", "2468").get();
        ActivityController<? extends Activity> nfc = follow(start);
        assertTrue(nfc.get() instanceof NFCActivity);
        // These four tech lists show that NFCActivity turned on foreground dispatch for NfcA,
        // NfcB, NfcF and NfcV tags.
        assertEquals("[[android.nfc.tech.NfcA], [android.nfc.tech.NfcB], [android.nfc.tech.NfcF], [android.nfc.tech.NfcV]]",
                Arrays.deepToString(shadowOf(NfcAdapter.getDefaultAdapter(start)).getTechLists())); // foreground dispatch
        touchCard(nfc, "004A1B2C3D"); // leading zeros are dropped
        signsInWith(STAFF_CARD, start, nfc.get());
    }

    @Test
    public void feliCaReaderIdComesBackAsCardId() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false); // no NFC, no Bluetooth, site B asks for no QR
        StartActivity start = loginAndAuthenticate("aoba1", "pass3", "1357").get();
        Activity felica = follow(start).get();
        assertTrue(felica instanceof FeliCaActivity);
        // present returns true when the reader takes the tag; its four bytes come back as the
        // uppercase hex string 6C3D4E5F, with no separators.
        assertTrue(MfcNfcTagManager.present(new byte[] { 0x6C, 0x3D, 0x4E, 0x5F }));
        // This reader closes itself once a tag is read, so the test waits for that before passing
        // the result on.
        waitUntil(felica::isFinishing);
        signsInWith("6C3D4E5F", start, felica);
    }

    /** ConfirmActivity expects user 3's card at the end of her visit; user 4's card is refused. */
    @Test
    public void endTagOfAnotherUserIsRefused() {
        ServiceTopActivity top = serviceTop();
        top.findViewById(R.id.unplannedButton).performClick();
        Activity confirm = follow(top).get();
        confirm.findViewById(R.id.signButton).performClick();
        ShadowActivity.IntentForResult request = shadowOf(confirm).peekNextStartedActivityForResult();
        // The signing reader is given exactly one allowed tag in the expect extra: user 3's.
        assertArrayEquals(new String[] { "1122AABB" }, request.intent.getStringArrayExtra("expect"));
        ActivityController<? extends Activity> reader = follow(confirm);
        // A tag that is not in the expect list.
        touchCard(reader, "2233BBCC");
        giveBack(confirm, reader.get());
        waitUntil(() -> dialogText().contains("このタグは利用できません\nもう一度読み取ってください。"));
        // No logica_data_put.php request carries a data file, so the refused tag saved nothing.
        assertTrue(server.requests("logica_data_put.php").stream().noneMatch(r -> r.files.containsKey("data")));
    }

    /** Five taps on the temperature heading open the Terumo reader; the reading it returns fills the temperature. */
    @Test
    public void terumoReadingLandsInVitalTab() {
        ServiceTopActivity top = serviceTop();
        ViewPager pager = top.findViewById(R.id.pager);
        // The vital tab is found by its title and not by a fixed index, so a change in tab order
        // does not break the test.
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if ("バイタル".contentEquals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i);
        // The fragment's view exists only some time after the page is selected, so the test polls.
        waitUntil(() -> vitalTab(top) != null);
        TextView heading = vitalTab(top).findViewById(R.id.textViewTemperature);
        for (int i = 0; i < 5; i++) heading.performClick();
        ShadowActivity.IntentForResult meter = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(TerumoActivity.class.getName(), meter.intent.getComponent().getClassName());
        // receiveResult delivers the meter's answer to the top screen as if the meter had finished
        // with RESULT_OK.
        shadowOf(top).receiveResult(meter.intent, Activity.RESULT_OK, new Intent().putExtra("taionkei", "36.5"));
        TextView whole = vitalTab(top).findViewById(R.id.button1), tenth = vitalTab(top).findViewById(R.id.button2);
        // The reading is split across two buttons, and their texts joined together must spell it.
        assertEquals("36.5", whole.getText().toString() + tenth.getText());
    }

    /**
     * Returns the view of the first TabVitalFragment whose view exists, or null until one does,
     * which is why callers poll it.
     */
    private static android.view.View vitalTab(ServiceTopActivity top) {
        for (Fragment f : top.getSupportFragmentManager().getFragments())
            if (f instanceof TabVitalFragment && f.getView() != null) return f.getView();
        return null;
    }
}
