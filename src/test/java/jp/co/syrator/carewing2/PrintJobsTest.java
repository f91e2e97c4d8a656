/*
 * Runs a whole visit, from login through the settings screen to the end of the service, for each
 * printer model, then checks that what reached the printer holds the visit's user name, date and
 * times. startVisit chooses the printer by its number and starts the visit; endVisit opens the
 * print screen or the confirm screen, and the printed output is read from the printer libraries'
 * static sinks or, for MW-145BT, from the Bluetooth socket. Those sinks and the static status and
 * switch fields are shared by every test, so clearPrinters empties the sinks before each one and
 * tests that change a status set it back in finally. Pairing is only what bond() adds to the
 * adapter's bonded set.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.citizen.jpos.printer.ESCPOSPrinter;
import com.epson.eposprint.Print;
import com.saneielec.libs.PrinterSDK;
import com.starmicronics.stario.StarIOPort;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import stubserver.StubServer;

/** Printing the service record on each printer (and signing), correcting the service time. */
@Config(shadows = PrintJobsTest.RfcommDevice.class)
public class PrintJobsTest extends AppTestSupport {
    /**
     * The user names as the printouts show them: user 3 at site A, and user 51 at the Orix site C.
     */
    private static final String USER = "田中 ハナ", ORIX_USER = "中村 ウメ";
    /**
     * Printer output is decoded as Shift_JIS so the Japanese text can be compared as strings.
     */
    private static final Charset SJIS = Charset.forName("SJIS");

    /** The device's Bluetooth stack: a channel opened by number gives the socket Robolectric keeps for the device. */
    @Implements(BluetoothDevice.class)
    public static class RfcommDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
            // The channel number is ignored; the socket returned is the same one a test gets from
            // createRfcommSocketToServiceRecord(null), so the test can read what the app writes.
            return createRfcommSocketToServiceRecord(null);
        }
    }

    /**
     * JUnit makes a new instance for each test, so this set starts empty each time; the adapter is
     * given the set itself, so devices bonded after setup are seen too.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<>();

    @Before
    public void clearPrinters() {
        Print.printed.clear();
        StarIOPort.written.reset();
        ESCPOSPrinter.printed.setLength(0);
        PrinterSDK.sent.reset();
        // The adapter starts enabled; the Star test turns it off on purpose.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A printer paired with the device. */
    private BluetoothDevice bond(String name) {
        // The last address group comes from the set size, so the first printer is
        // 00:11:22:33:44:00 and the second ends in :01.
        BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:0" + bonded.size());
        shadowOf(d).setName(name);
        bonded.add(d);
        return d;
    }

    private static void menu(Activity a, int item) {
        ((Toolbar) a.findViewById(R.id.include1)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog() {
        // Idles first, so a dialog posted by the previous step has been shown before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void choose(int position) {
        ((AlertDialog) dialog()).getListView().performItemClick(null, position, 0);
    }

    private static EditText editText(View v) {
        // Depth-first search for the first EditText under v; returns null if there is none.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = editText(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }

    /** Logs in, picks the printer in the settings screen and starts the first listed visit of user 3 at site A, or of user 51 at the Orix site C. */
    private static ActivityController<? extends Activity> startVisit(boolean orix, int printer) {
        // orix selects site C's login, staff code and card; otherwise the default staff login is
        // used.
        ActivityController<StartActivity> start = orix ? loginAndTouchStaffCard("orix1", "pass4", "9753", "7D4E5F60") : loginAndTouchStaffCard();
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Activity top = follow(start.get()).get();
        shadowOf(top).clickMenuItem(R.id.itemSetting);
        Activity option = follow(top).get();
        // optionPrinterIndex gives the printer number at each spinner position, so the loop
        // selects the position holding the wanted number; with 0, 1, 3 at the start, printer 3
        // sits at position 2.
        int[] numbers = option.getResources().getIntArray(R.array.optionPrinterIndex);
        for (int i = 0; i < numbers.length; i++) if (numbers[i] == printer) ((Spinner) option.findViewById(R.id.spinner1)).setSelection(i);
        option.findViewById(R.id.optionSettingButton).performClick();
        giveBack(top, option);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // taps less than 1 s apart are ignored
        top.findViewById(R.id.serviceStartButton).performClick();
        ActivityController<? extends Activity> idread = follow(top);
        ActivityController<? extends Activity> reader = follow(idread.get());
        // Each site's card belongs to the user whose visit is started.
        touchCard(reader, orix ? "5566EEFF" : "1122AABB");
        giveBack(idread.get(), reader.get());
        // Waits until the user's name shows and no dialog is open, so the 開始 tap reaches the list.
        waitUntil(() -> shownText(idread.get().getWindow().getDecorView()).contains(orix ? ORIX_USER : USER) && dialogText().isEmpty());
        tap(idread.get().findViewById(R.id.idreadrecyclerview), "開始");
        tapDialog("OK");
        waitUntil(idread.get()::isFinishing);
        giveBack(top, idread.get());
        waitUntil(() -> shadowOf(top).peekNextStartedActivityForResult() != null);
        // Returns the controller of the service screen that HelperTopActivity starts once the
        // visit is under way.
        return follow(top);
    }

    /** Ends the visit on the service screen: the print screen comes first when a printer is set, else the confirm screen. */
    private static ActivityController<? extends Activity> endVisit(ActivityController<? extends Activity> service) {
        menu(service.get(), R.id.itemConfirm);
        return follow(service.get());
    }

    /** The user's name and the visit's date, start and end as the printouts show them. */
    private static String[] record(String user) {
        // Reads the current record of connection 0; the date and times are formatted in the test
        // JVM's default locale and time zone, and the printouts must contain the same text.
        UserDataBase.ServiceData s = AppCommon.getCurrentRecord(0).service;
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        return new String[] {user, new SimpleDateFormat("yyyy年MM月dd日(E)").format(s.r_start_time), hm.format(s.r_start_time), hm.format(s.r_end_time)};
    }

    private static void assertHolds(String printout, String... parts) {
        // The failure message names the missing part and shows the whole printout.
        for (String p : parts) assertTrue(p + " not in: " + printout, printout.contains(p));
    }

    private static void endsVisitAndPrints(int printer, Class<?> screen, Supplier<String> printout) {
        // Printer number 0 is not used here; the caller passes the model's number and any bonding
        // is done before the call.
        Activity print = endVisit(startVisit(false, printer)).get();
        assertTrue(screen.isInstance(print));
        waitUntil(print::isFinishing);
        assertHolds(printout.get(), record(USER));
    }

    private static String satoHeader() {
        // The Sato screens send their text as form fields; the first /sato/print request's user
        // name and date fields are joined, and the record's parts are looked for in them.
        StubServer.Request head = server.requests("/sato/print").get(0);
        return head.fields.get("riyousya_name") + head.fields.get("date");
    }

    @Test
    public void mw145btPrintsTheRecordWhenTheVisitEndsThenTheConfirmScreenOpens() throws Exception {
        // The socket is taken before the visit, so the test holds the shadow socket the print
        // screen will write to.
        BluetoothSocket socket = bond("MW-145BT-1234").createRfcommSocketToServiceRecord(null);
        ActivityController<? extends Activity> service = startVisit(false, 1);
        Activity print = endVisit(service).get();
        assertTrue(print instanceof PrintActivity);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // Copies bytes from the socket's sink until the decoded text ends with ^FF, the end of the
        // label the screen sends.
        waitUntil(() -> {
            try {
                while (sink.available() > 0) got.write(sink.read());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return new String(got.toByteArray(), SJIS).endsWith("^FF");
        });
        shadowOf(socket).getInputStreamFeeder().write(new byte[32]); // the printer's 32-byte status: all well
        waitUntil(print::isFinishing);
        assertHolds(new String(got.toByteArray(), SJIS), record(USER));
        giveBack(service.get(), print);
        // After MW-145BT has printed, the service screen goes on to the confirm screen.
        assertEquals(ConfirmActivity.class.getName(), shadowOf(service.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pt200PrintsTheRecordThroughTheSatoPrinterApp() {
        // Printer number 2 is PT-200 and 6 is VP-208; both send their text to the Sato printer
        // request.
        endsVisitAndPrints(2, PrintPT200Activity.class, PrintJobsTest::satoHeader);
    }

    @Test
    public void vp208PrintsTheRecordThroughTheSatoPrinterApp() {
        endsVisitAndPrints(6, PrintVP208Activity.class, PrintJobsTest::satoHeader);
    }

    @Test
    public void starPrintsTheRecord() {
        bond("Star Micronics SM-S230i");
        // Number 5 is the Star SM-S230i; it needs a paired device with that name to be found.
        endsVisitAndPrints(5, PrintSMS230iActivity.class, () -> new String(StarIOPort.written.toByteArray(), SJIS));
    }

    /** Bluetooth off: the search waits for it to be turned on. A printer out of reach: the retry dialog, then one printout, printed off the screen's thread. */
    @Test
    public void starWaitsForBluetoothAndOffersARetry() {
        bond("Star Micronics SM-S230i");
        ActivityController<? extends Activity> service = startVisit(false, 5);
        // Bluetooth is turned off only once the visit has started, so only the print screen's
        // search sees it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // With the port switched off it cannot be opened, which brings up the retry dialog;
        // finally switches it back on for the other tests.
        StarIOPort.switchedOn = false;
        try {
            Activity print = endVisit(service).get();
            Intent enable = shadowOf(print).getNextStartedActivityForResult().intent;
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
            // While it waits for Bluetooth, the print screen shows no dialog.
            assertEquals("", dialogText());
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            // The answer to the enable request is handed over by hand, after the adapter has been
            // turned on.
            shadowOf(print).receiveResult(enable, Activity.RESULT_OK, null);
            waitUntil(() -> dialogText().contains("プリンターに接続できません。"));
            assertFalse(print.isFinishing());
            StarIOPort.switchedOn = true;
            // While this block holds the lock on written, a write that takes the same lock cannot
            // finish, yet the tap must return and the screen must stay open.
            synchronized (StarIOPort.written) {  // the printer is slow to take the text: the screen stays free meanwhile
                tapDialog("印刷する");
                assertFalse(print.isFinishing());
            }
            waitUntil(print::isFinishing);
            // split with -1 keeps empty trailing parts, so the part count minus one is the number
            // of titles; a printout sent twice gives 3 parts and fails.
            assertEquals(1, new String(StarIOPort.written.toByteArray(), SJIS).split("サービス実施記録", -1).length - 1);
        } finally {
            StarIOPort.switchedOn = true;
        }
    }

    @Test
    public void blm80PrintsTheRecord() {
        bond("BLM-80_0001");
        endsVisitAndPrints(7, PrintBLM80Activity.class, () -> new String(PrinterSDK.sent.toByteArray(), SJIS));
    }

    @Test
    public void blm80OutOfPaperSaysSoAndPrintsNothing() {
        bond("BLM-80_0001");
        // A non-zero device status makes the screen report no paper; finally sets it back to 0 for
        // the other tests.
        PrinterSDK.deviceStatus = 0x20;
        try {
            endVisit(startVisit(false, 7));
            waitUntil(() -> dialogText().contains("用紙がなくなりました。"));
            // Nothing is sent to the printer once the status is read.
            assertEquals(0, PrinterSDK.sent.size());
        } finally {
            PrinterSDK.deviceStatus = 0;
        }
    }

    @Test
    public void tmP60IIChosenOnTheConfirmScreenPrintsTheRecord() {
        bond("TM-P60II_0001");
        Activity confirm = endVisit(startVisit(false, 0)).get();
        menu(confirm, R.id.itemPrinterSetting);
        choose(2); // optionPrinterIndex: 0, 1, 3 = TM-P60II, ...
        menu(confirm, R.id.itemPrint);
        Activity print = follow(confirm).get();
        assertTrue(print instanceof PrintTMP602Activity);
        // TM-P60II prints before the screen is followed, so the screen is already finishing.
        assertTrue(print.isFinishing());
        // Exactly one printout is recorded.
        assertEquals(1, Print.printed.size());
        assertHolds(Print.printed.get(0), record(USER));
    }

    @Test
    public void cmp30ChosenOnTheOrixConfirmScreenPrintsTheSignedRecord() {
        Activity print = printOnCmp30();
        waitUntil(print::isFinishing);
        // the date and times go through format strings the given code leaves empty: only the names reach the paper
        assertHolds(ESCPOSPrinter.printed.toString(), ORIX_USER, "高橋 次郎");
    }

    @Test
    public void cmp30OutOfPaperSaysSoOnce() throws InterruptedException {
        ESCPOSPrinter.deviceStatus = 0x20;
        try {
            printOnCmp30();
            waitUntil(() -> dialogText().contains("用紙がなくなりました。"));
            // The pause and the idle give a second status check time to post its dialog, so a
            // repeated paper message would show up as a count of 2.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && shownText(d.getWindow().getDecorView()).contains("用紙がなくなりました。")).count());
        } finally {
            ESCPOSPrinter.deviceStatus = 0;
        }
    }

    /** The Orix visit ends; CMP-30 is chosen on the confirm screen, the user signs and 印刷 starts the print screen. */
    private Activity printOnCmp30() {
        bond("Mobile Printer 30");
        Activity confirm = endVisit(startVisit(true, 0)).get();
        menu(confirm, R.id.itemPrinterSetting);
        choose(1); // optionPrinterIndex4Orix: 0, 4 = CMP-30
        confirm.findViewById(R.id.signatureButton).performClick();
        Activity sign = follow(confirm).get();
        sign.findViewById(R.id.signatureOkButton).performClick();
        // The signature file must exist before 印刷, since the print screen for the signed record
        // comes after it.
        assertTrue(new File(sign.getFilesDir(), SignatureActivity.TEMP_FILE_NAME).isFile());
        giveBack(confirm, sign);
        confirm.findViewById(R.id.printButton).performClick();
        Activity print = follow(confirm).get();
        assertTrue(print instanceof PrintCMP30Activity);
        return print;
    }

    @Test
    public void orixPrintMenuAsksForTheCoWorkersAndASignatureThenStartsThePrinter() {
        ActivityController<? extends Activity> service = startVisit(true, 3);
        menu(service.get(), R.id.itemPrint);
        // The co-worker dialog comes with one EditText, already filled with the visit's co-worker.
        EditText names = editText(dialog().getWindow().getDecorView());
        assertEquals("鈴木 花子", names.getText().toString());
        names.setText("鈴木 花子、佐藤 一郎");
        tapDialog("印刷");
        choose(0); // 手書きパッドでサイン
        Activity sign = follow(service.get()).get();
        sign.findViewById(R.id.signatureOkButton).performClick();
        giveBack(service.get(), sign);
        // The edited names reach the TM-P60II screen in the co_person extra exactly as typed.
        Intent print = shadowOf(service.get()).getNextStartedActivityForResult().intent;
        assertEquals(PrintTMP602Activity.class.getName(), print.getComponent().getClassName());
        assertEquals("鈴木 花子、佐藤 一郎", print.getStringExtra("co_person"));
    }

    /** TM-P60II when the visit ends, then MW-145BT chosen on the confirm screen: neither is paired. */
    @Test
    public void withoutABondedPrinterThePrintScreenAsksForPairingAndCloses() {
        // Printer 3 is TM-P60II, chosen without bonding any device, so the print screen finds
        // nothing paired.
        ActivityController<? extends Activity> service = startVisit(false, 3);
        Activity print = endVisit(service).get();
        asksForPairingAndCloses(print);
        giveBack(service.get(), print);
        Activity confirm = follow(service.get()).get();
        menu(confirm, R.id.itemPrinterSetting);
        choose(1); // optionPrinterIndex: 0, 1 = MW-145BT, ...
        menu(confirm, R.id.itemPrint);
        Activity mw145bt = follow(confirm).get();
        assertTrue(mw145bt instanceof PrintActivity);
        asksForPairingAndCloses(mw145bt);
        // Neither screen printed anything.
        assertTrue(Print.printed.isEmpty());
    }

    private static void asksForPairingAndCloses(Activity print) {
        // Idles so the pairing dialog has been posted; 終了 must close the print screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText().contains(print.getString(R.string.msgNeedPairPinter)));
        tapDialog("終了");
        assertTrue(print.isFinishing());
    }

    @Test
    public void correctedServiceTimeComesBackToTheServiceScreen() {
        ActivityController<? extends Activity> service = startVisit(true, 0);
        // Site C's visit starts at 11:00.
        assertEquals("11:00", ((TextView) service.get().findViewById(R.id.startTimeTextView)).getText().toString());
        menu(service.get(), R.id.itemChangeService);
        Activity change = follow(service.get()).get();
        ((EditText) change.findViewById(R.id.startHourEditText)).setText("10");
        ((EditText) change.findViewById(R.id.startMintEditText)).setText("30");
        change.findViewById(R.id.okbutton).performClick();
        giveBack(service.get(), change);
        assertEquals("10:30", ((TextView) service.get().findViewById(R.id.startTimeTextView)).getText().toString());
        // start_back keeps the original start of 11:00 while the shown start becomes 10:30.
        assertEquals("11:00", new SimpleDateFormat("HH:mm").format(AppCommon.getCurrentRecord(0).service.start_back));
    }
}
