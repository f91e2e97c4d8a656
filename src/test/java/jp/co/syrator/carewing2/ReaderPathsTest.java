package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.sony.nfc.MfcNfcTagManager;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;

/** Each card or meter reader, started where the app starts it; what it reads comes back to the caller. */
public class ReaderPathsTest extends AppTestSupport {
    private static void assertStarted(Class<?> screen, ShadowActivity.IntentForResult request) {
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
    }

    /** The staff card's id reaches StartActivity, which asks the server for that carer's day and goes home. */
    private static void signsInWith(String card, StartActivity start, ShadowActivity.IntentForResult reader, Activity done) {
        assertEquals(card, shadowOf(done).getResultIntent().getStringExtra("CardID"));
        answer(start, reader, done);
        assertStarted(HelperTopActivity.class, started(start));
        assertEquals(card, server.requests("logica_data_get.php").get(0).query.get("ktag"));
    }

    @Test
    public void nfcTagIdComesBackAsCardId() {
        nfcOn();
        StartActivity start = loggedIn("helper1", "pass1", "2468");
        ShadowActivity.IntentForResult reader = started(start);
        assertStarted(NFCActivity.class, reader);
        ActivityController<NFCActivity> nfc = launch(NFCActivity.class, reader.intent);
        String[][] techs = shadowOf(NfcAdapter.getDefaultAdapter(nfc.get())).getTechLists(); // foreground dispatch
        assertEquals("[[android.nfc.tech.NfcA], [android.nfc.tech.NfcB], [android.nfc.tech.NfcF], [android.nfc.tech.NfcV]]",
                Arrays.deepToString(techs));
        nfc.newIntent(tag(1, 0x00, 0x4A, 0x1B, 0x2C, 0x3D)); // NfcA; leading zeros are dropped
        signsInWith("4A1B2C3D", start, reader, nfc.get());
    }

    @Test
    public void feliCaReaderIdComesBackAsCardId() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false); // no NFC, no Bluetooth, site B asks for no QR
        StartActivity start = loggedIn("aoba1", "pass3", "1357");
        ShadowActivity.IntentForResult reader = started(start);
        assertStarted(FeliCaActivity.class, reader);
        FeliCaActivity felica = launch(FeliCaActivity.class, reader.intent).get();
        assertTrue(MfcNfcTagManager.present(new byte[] { 0x6C, 0x3D, 0x4E, 0x5F }));
        waitUntil(felica::isFinishing);
        signsInWith("6C3D4E5F", start, reader, felica);
    }

    @Test
    public void qrStaffCodeComesBackAsCardId() {
        StartActivity start = loggedIn("helper1", "pass1", "2468"); // site A's settings ask for QR
        ShadowActivity.IntentForResult reader = started(start);
        NFCActivity nfc = launch(NFCActivity.class, reader.intent).get();
        nfc.findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult qr = started(nfc);
        assertStarted(QRReaderActivity.class, qr);
        QRReaderActivity scanner = launch(QRReaderActivity.class, qr.intent).get();
        ShadowActivity.IntentForResult scan = started(scanner);
        assertStarted(CaptureActivityPortrait.class, scan);
        shadowOf(scanner).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "004A1B2C3D"));
        answer(nfc, qr, scanner);
        signsInWith("4A1B2C3D", start, reader, nfc);
    }

    @Test
    public void endTagOfAnotherUserIsRefused() {
        nfcOn();
        ServiceTopActivity top = serviceStarted("P1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the end button ignores taps within 1 s of start
        top.findViewById(R.id.unplannedButton).performClick();
        ConfirmActivity confirm = launch(ConfirmActivity.class, started(top).intent).get();
        confirm.findViewById(R.id.signButton).performClick();
        ShadowActivity.IntentForResult reader = started(confirm);
        assertArrayEquals(new String[] { "1122AABB" }, reader.intent.getStringArrayExtra("expect"));
        ActivityController<NFCActivity> nfc = launch(NFCActivity.class, reader.intent);
        nfc.newIntent(tag(5, 0x22, 0x33, 0xBB, 0xCC)); // NfcV; user 4's card
        answer(confirm, reader, nfc.get());
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("このタグは利用できません", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(server.requests("logica_data_put.php").isEmpty());
    }

    @Test
    public void terumoReadingLandsInVitalTab() {
        ServiceTopActivity top = serviceStarted("P1");
        ViewPager pager = top.findViewById(R.id.pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if ("バイタル".contentEquals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i);
        waitUntil(() -> vitalTab(top) != null);
        TextView title = vitalTab(top).getView().findViewById(R.id.textViewTemperature);
        for (int i = 0; i < 5; i++) title.performClick();
        ShadowActivity.IntentForResult meter = started(top);
        assertStarted(TerumoActivity.class, meter);
        shadowOf(top).receiveResult(meter.intent, Activity.RESULT_OK, new Intent().putExtra("taionkei", "36.5"));
        TextView whole = vitalTab(top).getView().findViewById(R.id.button1);
        TextView tenth = vitalTab(top).getView().findViewById(R.id.button2);
        assertEquals("36.5", whole.getText().toString() + tenth.getText());
    }

    private static Fragment vitalTab(ServiceTopActivity top) {
        for (Fragment f : top.getSupportFragmentManager().getFragments())
            if (f instanceof TabVitalFragment && f.getView() != null) return f;
        return null;
    }
}
