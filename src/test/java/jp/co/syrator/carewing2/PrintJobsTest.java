package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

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
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import stubserver.StubServer;

/** J18/J19: the service record printed on each printer, signed, its time corrected. */
@Config(shadows = PrintJobsTest.RfcommDevice.class)
public class PrintJobsTest extends AppTestSupport {
    private static final String USER = "田中 ハナ";

    /** The device's Bluetooth stack: a channel opened by number gives the socket Robolectric keeps for the device. */
    @Implements(BluetoothDevice.class)
    public static class RfcommDevice extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
            return createRfcommSocketToServiceRecord(null);
        }
    }

    private final Set<BluetoothDevice> bonded = new HashSet<>();

    @Before
    public void clearPrinters() {
        Print.printed.clear();
        StarIOPort.written.reset();
        ESCPOSPrinter.printed.setLength(0);
        PrinterSDK.sent.reset();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
    }

    /** A printer paired with the device. */
    private BluetoothDevice bond(String name, String address) {
        BluetoothDevice d = ShadowBluetoothDevice.newInstance(address);
        shadowOf(d).setName(name);
        bonded.add(d);
        return d;
    }

    private static void tap(Activity a, int item) {
        ((Toolbar) a.findViewById(R.id.include1)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Dialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void click(int which) {
        Dialog d = dialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(RecyclerView list, java.util.function.Predicate<View> match) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) if (match.test(list.getChildAt(i))) return list.getChildAt(i);
        throw new AssertionError("no such row");
    }

    /** Logs in, picks the printer in the settings screen and starts today's visit of user 3 (card 1122AABB). */
    private static ActivityController<? extends Activity> startVisit(int printer) {
        ActivityController<StartActivity> start = loginAndTouchStaffCard();
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Activity top = follow(start.get()).get();
        row(top.findViewById(R.id.recycle_view), v -> v.findViewById(R.id.drawerTextView) != null
                && ((TextView) v.findViewById(R.id.drawerTextView)).getText().toString().equals("設定")).performClick();
        Activity option = follow(top).get();
        int[] numbers = option.getResources().getIntArray(R.array.optionPrinterIndex);
        for (int i = 0; i < numbers.length; i++) if (numbers[i] == printer) ((Spinner) option.findViewById(R.id.spinner1)).setSelection(i);
        option.findViewById(R.id.optionSettingButton).performClick();
        giveBack(top, option);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        top.findViewById(R.id.serviceStartButton).performClick();
        ActivityController<? extends Activity> idread = follow(top);
        ActivityController<? extends Activity> reader = follow(idread.get());
        touchCard(reader, "1122AABB");
        giveBack(idread.get(), reader.get());
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
        String today = "P1-" + new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        row(idread.get().findViewById(R.id.idreadrecyclerview), v -> v.findViewById(R.id.startButton) != null
                && ((IDReadActivity.ListIDReadItem) v.findViewById(R.id.startButton).getTag()).serviceId.equals(today))
                .findViewById(R.id.startButton).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        waitUntil(idread.get()::isFinishing);
        giveBack(top, idread.get());
        waitUntil(() -> shadowOf(top).peekNextStartedActivityForResult() != null);
        return follow(top);
    }

    /** The user's name and the visit's date and times as the printouts show them. */
    private static String[] record() {
        UserDataBase.ServiceData s = AppCommon.getCurrentRecord(0).service;
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        return new String[] {USER, new SimpleDateFormat("yyyy年MM月dd日(E)").format(s.r_start_time), hm.format(s.r_start_time), hm.format(s.r_end_time)};
    }

    private static void assertHolds(String printout, String... parts) {
        for (String p : parts) assertTrue(p + " not in: " + printout, printout.contains(p));
    }

    /** Ends the visit on the service screen; with a printer set, the print screen comes first. */
    private static ActivityController<? extends Activity> endVisit(ActivityController<? extends Activity> service) {
        tap(service.get(), R.id.itemConfirm);
        return follow(service.get());
    }

    @Test
    public void mw145btPrintsTheRecordWhenTheVisitEndsThenTheConfirmScreenOpens() throws Exception {
        BluetoothDevice printer = bond("MW-145BT-1234", "00:11:22:33:44:01");
        ActivityController<? extends Activity> service = startVisit(1);
        Activity print = endVisit(service).get();
        assertTrue(print instanceof PrintActivity);
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(null);
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        waitUntil(() -> {
            try {
                while (sink.available() > 0) got.write(sink.read());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return got.toString(Charset.forName("SJIS")).endsWith("^FF");
        });
        shadowOf(socket).getInputStreamFeeder().write(new byte[32]); // the printer's status: all well
        waitUntil(print::isFinishing);
        assertHolds(got.toString(Charset.forName("SJIS")), record());
        giveBack(service.get(), print);
        assertEquals(ConfirmActivity.class.getName(), shadowOf(service.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void pt200PrintsTheRecordThroughTheSatoPrinterApp() {
        Activity print = endVisit(startVisit(2)).get();
        assertTrue(print instanceof PrintPT200Activity);
        waitUntil(print::isFinishing);
        StubServer.Request head = server.requests("/sato/print").get(0);
        assertHolds(head.fields.get("riyousya_name") + head.fields.get("date"), record());
    }

    @Test
    public void tmP60IIChosenOnTheConfirmScreenPrintsTheRecord() {
        bond("TM-P60II_0001", "00:11:22:33:44:03");
        Activity confirm = endVisit(startVisit(0)).get();
        tap(confirm, R.id.itemPrinterSetting);
        android.widget.ListView choices = ((androidx.appcompat.app.AlertDialog) dialog()).getListView();
        choices.performItemClick(null, 2, 0); // optionPrinterIndex: 0, 1, 3 = TM-P60II, ...
        tap(confirm, R.id.itemPrint);
        Activity print = follow(confirm).get();
        assertTrue(print instanceof PrintTMP602Activity);
        assertTrue(print.isFinishing());
        assertEquals(1, Print.printed.size());
        assertHolds(Print.printed.get(0), record());
    }

    @Test
    public void starPrintsTheRecord() {
        bond("Star Micronics SM-S230i", "00:11:22:33:44:05");
        Activity print = endVisit(startVisit(5)).get();
        assertTrue(print instanceof PrintSMS230iActivity);
        assertTrue(print.isFinishing());
        assertHolds(new String(StarIOPort.written.toByteArray(), Charset.forName("SJIS")), record());
    }

    @Test
    public void vp208PrintsTheRecordThroughTheSatoPrinterApp() {
        Activity print = endVisit(startVisit(6)).get();
        assertTrue(print instanceof PrintVP208Activity);
        waitUntil(print::isFinishing);
        StubServer.Request head = server.requests("/sato/print").get(0);
        assertHolds(head.fields.get("riyousya_name") + head.fields.get("date"), record());
    }

    @Test
    public void blm80PrintsTheRecord() {
        bond("BLM-80_0001", "00:11:22:33:44:07");
        Activity print = endVisit(startVisit(7)).get();
        assertTrue(print instanceof PrintBLM80Activity);
        waitUntil(print::isFinishing);
        assertHolds(new String(PrinterSDK.sent.toByteArray(), Charset.forName("SJIS")), record());
    }

    @Test
    public void withoutABondedPrinterThePrintScreenAsksForPairingAndCloses() {
        ActivityController<? extends Activity> service = startVisit(3);
        Activity print = endVisit(service).get();
        Dialog d = dialog();
        assertEquals(print.getString(R.string.msgNeedPairPinter), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(print.isFinishing());
        assertTrue(Print.printed.isEmpty());
    }
}
