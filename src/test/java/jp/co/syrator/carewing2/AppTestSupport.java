package jp.co.syrator.carewing2;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** The stand-in server for every test (http 8080 as the SATO settings name it, https 443 for the login hosts). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestSupport {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) server = StubServer.start(8080, 443);
    }

    @Before
    public void clearServer() {
        server.clear();
        // the user allows what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_MEDIA_IMAGES);
    }

    /** Runs the main looper until the condition holds; the app's AsyncTasks run on real threads meanwhile. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Starts the activity an earlier screen asked for, as the system would. */
    protected static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The carer of site A (stubs/server/data.txt). */
    protected static final String STAFF_CARD = "4A1B2C3D";

    /** What the system does when a screen asks for another one: the started screen, set up. */
    protected static ActivityController<? extends Activity> follow(Activity from) {
        ShadowActivity.IntentForResult next = shadowOf(from).getNextStartedActivityForResult();
        if (next == null) throw new AssertionError(from.getClass().getSimpleName() + " started nothing");
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, next.intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands a finished screen's result back to the screen that asked for it. */
    protected static void giveBack(Activity caller, Activity finished) {
        ShadowActivity s = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), s.getResultCode(), s.getResultIntent());
    }

    /** The device has NFC, so the app reads cards with NFCActivity. */
    protected static void deviceHasNfc() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /** A card touched on a reading screen, as NFC foreground dispatch delivers it. */
    protected static void touchCard(ActivityController<? extends Activity> reader, String hexId) {
        byte[] id = new byte[hexId.length() / 2];
        for (int i = 0; i < id.length; i++) id[i] = (byte) Integer.parseInt(hexId.substring(2 * i, 2 * i + 2), 16);
        Tag tag = Tag.createMockTag(id, new int[] {1}, new Bundle[] {new Bundle()}, 0L);
        reader.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id));
    }

    /** Logs in as helper1 from a fresh store, authenticates the device with site A's code and touches the staff card. */
    protected static ActivityController<StartActivity> loginAndTouchStaffCard() {
        deviceHasNfc();
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        Activity login = follow(start.get()).get();
        ((EditText) login.findViewById(R.id.userEditText)).setText("helper1");
        ((EditText) login.findViewById(R.id.passwordEditText)).setText("pass1");
        login.findViewById(R.id.loginButton).performClick();
        waitUntil(login::isFinishing);
        giveBack(start.get(), login);
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Activity auth = follow(start.get()).get();
        ((EditText) auth.findViewById(R.id.editText1)).setText("2468");
        auth.findViewById(R.id.button1).performClick();
        waitUntil(auth::isFinishing);
        giveBack(start.get(), auth);
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        ActivityController<? extends Activity> reader = follow(start.get());
        touchCard(reader, STAFF_CARD);
        giveBack(start.get(), reader.get());
        return start;
    }

    /** The dialog on screen, or null. */
    protected static Dialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** The message of the dialog on screen. */
    protected static String dialogMessage() {
        return String.valueOf(((TextView) shownDialog().findViewById(android.R.id.message)).getText());
    }

    /** Taps a button (DialogInterface.BUTTON_*) of the dialog on screen. */
    protected static void press(int which) {
        Dialog d = shownDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((android.app.AlertDialog) d).getButton(which)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One row of a list, laid out as on a phone screen. */
    protected static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The service id of plan P1 (user 3, daily 09:00) on the day whose 09:00 lies within the ±12 h start window. */
    protected static String p1ServiceId() {
        Calendar c = Calendar.getInstance();
        long now = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        if (c.getTimeInMillis() - now > 12 * 3600000L) c.add(Calendar.DATE, -1);
        if (now - c.getTimeInMillis() > 12 * 3600000L) c.add(Calendar.DATE, 1);
        return "P1-" + new SimpleDateFormat("yyyyMMdd").format(c.getTime());
    }

    /** A visit under way: the home screen and the service screen it started. */
    protected static final class Visit {
        ActivityController<? extends Activity> top, service;
    }

    /** helper1 starts user 3's planned visit from the service tab by touching the user's card. */
    protected static Visit startVisit() {
        return startVisit(true);
    }

    /** As startVisit(), the planned service from the list or else 予定外 (an unplanned one). */
    protected static Visit startVisit(boolean planned) {
        ActivityController<StartActivity> start = loginAndTouchStaffCard();
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Visit v = new Visit();
        v.top = follow(start.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // taps closer than 1 s apart are ignored
        v.top.get().findViewById(R.id.serviceStartButton).performClick();
        ActivityController<? extends Activity> idread = follow(v.top.get());
        ActivityController<? extends Activity> reader = follow(idread.get());
        touchCard(reader, "1122AABB");
        giveBack(idread.get(), reader.get());
        RecyclerView list = idread.get().findViewById(R.id.idreadrecyclerview);
        waitUntil(() -> shownDialog() == null && list.getAdapter().getItemCount() == 2);
        (planned ? row(list, 1).findViewById(R.id.startButton) : idread.get().findViewById(R.id.unplannedButton)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil(idread.get()::isFinishing);
        giveBack(v.top.get(), idread.get());
        v.service = follow(v.top.get());
        return v;
    }

    /** Taps 作業終了, then 終了 on the confirm screen and touches a card there; returns the confirm screen. */
    protected static ActivityController<? extends Activity> touchToEnd(Visit v, String card) {
        v.service.get().findViewById(R.id.unplannedButton).performClick();
        v.service.pause(); // the confirm screen comes on top
        ActivityController<? extends Activity> confirm = follow(v.service.get());
        confirm.get().findViewById(R.id.signButton).performClick();
        ActivityController<? extends Activity> reader = follow(confirm.get());
        touchCard(reader, card);
        giveBack(confirm.get(), reader.get());
        return confirm;
    }

    /** Ends the visit with the user's card and waits until the record is sent and the home screen has the next schedule. */
    protected static void endVisit(Visit v) {
        ActivityController<? extends Activity> confirm = touchToEnd(v, "1122AABB");
        waitUntil(confirm.get()::isFinishing);
        giveBack(v.service.get(), confirm.get());
        giveBack(v.top.get(), v.service.get());
        waitUntil(() -> shownDialog() == null);
    }
}
