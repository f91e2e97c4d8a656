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
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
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

    /** A test's schedule fetches end before the next test's application starts: they write its preferences when they end. */
    @After
    public void awaitBackgroundTasks() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (long end = System.currentTimeMillis() + 5000; pool.getActiveCount() > 0 && System.currentTimeMillis() < end; ) Thread.sleep(20);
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

    /** The texts a screen or dialog shows, one a line, in layout order. */
    protected static String shownText(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(shownText(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /** The texts of the dialog shown last. */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : shownText(d.getWindow().getDecorView());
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

    /** Types an ID and a password on LoginActivity and taps ログイン. */
    protected static void logIn(Activity login, String id, String password) {
        ((EditText) login.findViewById(R.id.userEditText)).setText(id);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Types a client auth code on ClientAuthActivity and taps its button. */
    protected static void enterAuthCode(Activity auth, String code) {
        ((EditText) auth.findViewById(R.id.editText1)).setText(code);
        auth.findViewById(R.id.button1).performClick();
    }

    /** Taps the view showing the text (or the clickable view holding it), e.g. a button or a list row. */
    protected static void tap(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("nothing shows " + text);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a button of the dialog shown last. */
    protected static void tapDialog(String text) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Logs in as helper1 from a fresh store, authenticates the device with site A's code and touches the staff card. */
    protected static ActivityController<StartActivity> loginAndTouchStaffCard() {
        return loginAndTouchStaffCard("helper1", "pass1", "2468", STAFF_CARD);
    }

    /** The same for another carer: login id, password, the site's auth code and the carer's staff card. */
    protected static ActivityController<StartActivity> loginAndTouchStaffCard(String id, String password, String authCode, String card) {
        deviceHasNfc();
        ActivityController<StartActivity> start = loginAndAuthenticate(id, password, authCode);
        ActivityController<? extends Activity> reader = follow(start.get());
        touchCard(reader, card);
        giveBack(start.get(), reader.get());
        return start;
    }

    /** From a fresh store up to the staff card: StartActivity has just asked for the reader screen. */
    protected static ActivityController<StartActivity> loginAndAuthenticate(String id, String password, String authCode) {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        Activity login = follow(start.get()).get();
        logIn(login, id, password);
        waitUntil(login::isFinishing);
        giveBack(start.get(), login);
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Activity auth = follow(start.get()).get();
        enterAuthCode(auth, authCode);
        waitUntil(auth::isFinishing);
        giveBack(start.get(), auth);
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        return start;
    }

    /** loginAndTouchStaffCard, then until StartActivity has loaded and stored the schedule and asks for HelperTopActivity. */
    protected static ActivityController<StartActivity> signIn() {
        ActivityController<StartActivity> start = loginAndTouchStaffCard();
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        return start;
    }

    /** signIn, then on home the first service of the day (helper1's 09:00 visit to user 3) is started by touching her card. */
    protected static ServiceTopActivity serviceTop() {
        return (ServiceTopActivity) startVisit(true).service.get();
    }

    /** A visit under way: the home screen and the service screen it started. */
    protected static final class Visit {
        ActivityController<? extends Activity> top, service;
    }

    /** signIn, then on home user 3's card is touched and her 09:00 visit (planned) or 予定外, an unplanned one, is started. */
    protected static Visit startVisit(boolean planned) {
        return startVisit(follow(signIn().get()), "1122AABB", "田中 ハナ 様", planned ? "身1" : null);
    }

    /** On the home screen a user's card is touched and the listed service shown with its mark or, for null, 予定外 is started. */
    protected static Visit startVisit(ActivityController<? extends Activity> top, String card, String name, String mark) {
        Visit v = new Visit();
        v.top = top;
        Activity home = v.top.get();
        ActivityController<? extends Activity> idread = touchUserCard(home, card, name);
        if (mark != null) tapStart(idread.get(), mark);
        else idread.get().findViewById(R.id.unplannedButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(idread.get()::isFinishing);
        giveBack(home, idread.get());
        v.service = follow(home);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return v;
    }

    /** On the home screen サービス開始 is tapped and a user's card touched; returns the reading screen once it shows the user's services. */
    protected static ActivityController<? extends Activity> touchUserCard(Activity home, String card, String name) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // taps less than 1 s apart are ignored
        home.findViewById(R.id.serviceStartButton).performClick();
        ActivityController<? extends Activity> idread = follow(home);
        ActivityController<? extends Activity> reader = follow(idread.get());
        touchCard(reader, card);
        giveBack(idread.get(), reader.get());
        waitUntil(() -> shownText(idread.get().getWindow().getDecorView()).contains(name) && dialogText().isEmpty());
        return idread;
    }

    /** Taps 開始 on the reading screen's row of the service shown with that mark (e.g. 身1). */
    protected static void tapStart(Activity idread, String mark) {
        ViewGroup list = idread.findViewById(R.id.idreadrecyclerview);
        for (int i = 0; i < list.getChildCount(); i++) if (shownText(list.getChildAt(i)).contains(mark)) tap(list.getChildAt(i), "開始");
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
        waitUntil(() -> dialogText().isEmpty());
    }

    /** The schedule screen StartActivity opens after the login and the staff card. */
    protected static HelperTopActivity helperTopOf(ActivityController<StartActivity> start) {
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        return (HelperTopActivity) follow(start.get()).get();
    }

    /** Taps the drawer row with the label. */
    protected static void tapDrawer(Activity top, String label) {
        RecyclerView rows = top.findViewById(R.id.recycle_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView t = rows.getChildAt(i).findViewById(R.id.drawerTextView);
            if (t != null && label.contentEquals(t.getText())) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no drawer row " + label);
    }

    /** What a WebView does once the page it was asked for has loaded: the client hears of its start and end. */
    protected static void pageLoads(WebView web, String url) {
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    /** A page as the server stand-in serves it: GET, or POST of a urlencoded body when form is given. */
    protected static String fetch(String url, byte[] form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(form);
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Another device's upload to the server stand-in: one file part and the fields, sent as the app sends them. */
    protected static String upload(String url, String part, String content, Map<String, String> fields) throws IOException {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        HttpMultipartSender.sendMultipart(c, part, file, fields);
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Another phone's record (61 fields) of a visit to user 3 at site A: service id, start, end and carer; the caller may fill in more. */
    protected static String[] record(String sid, String start, String end, String kaigosyaId) {
        String[] f = new String[61];
        Arrays.fill(f, "");
        f[0] = sid;
        f[1] = start;
        f[2] = end;
        f[19] = "3";
        f[21] = kaigosyaId;
        return f;
    }

    /** Sends a record to site A's server as another phone does. */
    protected static void sendRecord(String[] f) throws IOException {
        upload(server.rootUrl() + "logica_data_put.php?code=" + AppCommon.getClientAuthCode(0), "data",
                String.join("\t", f) + "\r\neof\r\n", Collections.<String, String>emptyMap());
    }

    /** WebView as the host has it, also keeping the POST a screen sends with postUrl. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        public String postedUrl;
        public byte[] postedData;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }
}
