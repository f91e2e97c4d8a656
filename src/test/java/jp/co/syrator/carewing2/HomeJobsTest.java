package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** After login and card touch: connections (and cancelled sites), schedule, clock, settings, resume, lock, quit. */
public class HomeJobsTest extends AppTestSupport {
    private ActivityController<StartActivity> start;

    /** HelperTopActivity as StartActivity opens it after login, authentication and the staff card. */
    private Activity helperTop(String id, String password, String authCode, String card) {
        start = loginAndTouchStaffCard(id, password, authCode, card);
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Activity top = follow(start.get()).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // taps less than 1 s apart are ignored
        return top;
    }

    private Activity helperTop() {
        return helperTop("helper1", "pass1", "2468", STAFF_CARD);
    }

    private static String shown(Activity a) {
        return shownText(a.getWindow().getDecorView());
    }

    /** 接続先 → add: a login already there is refused, then helper1's second site (B) is logged in and authenticated. */
    private Activity addSecondSite(Activity top) {
        shadowOf(top).clickMenuItem(R.id.itemConnect);
        Activity connect = follow(top).get();
        assertTrue(shown(connect).contains("接続先 (1): さくら訪問介護ステーション\n接続中"));
        shadowOf(connect).clickMenuItem(R.id.itemAdd);
        Activity login = follow(connect).get();
        logIn(login, "helper1", "pass1");
        waitUntil(() -> dialogText().contains("すでに登録済みです"));
        tapDialog("OK");
        logIn(login, "helper1-b", "pass4");
        waitUntil(login::isFinishing);
        giveBack(connect, login);
        waitUntil(() -> shadowOf(connect).peekNextStartedActivityForResult() != null);
        Activity auth = follow(connect).get();
        enterAuthCode(auth, "1357");
        waitUntil(auth::isFinishing);
        giveBack(connect, auth);
        waitUntil(() -> shown(connect).contains("接続先 (2): helper1-b\n接続中"));
        return connect;
    }

    /** Connections are listed and added (a duplicate refused); deleting the first renumbers the other to (1). */
    @Test
    public void connectionsAreAddedAndDeletedWithRenumbering() {
        Activity connect = addSecondSite(helperTop());
        RecyclerView list = connect.findViewById(R.id.connectRecyclerView);
        list.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        waitUntil(() -> dialogText().contains("さくら訪問介護ステーション"));
        tapDialog("OK");
        assertEquals("helper1-b", AppCommon.getLoginUserID(0));
        assertEquals(1, AppCommon.getConnInfoCount(connect));
        waitUntil(() -> shown(connect).contains("接続先 (1): helper1-b"));
    }

    /** Device authentication with two connections: a site whose contract ended is removed at the next start, and the staff card is asked for. */
    @Test
    public void aCancelledSiteIsRemovedAtTheNextStart() {
        addSecondSite(helperTop());
        server.cancelSite("B");
        RuntimeEnvironment.getApplication().onCreate(); // the app is started again
        ActivityController<StartActivity> again = Robolectric.buildActivity(StartActivity.class).setup();
        waitUntil(() -> shadowOf(again.get()).peekNextStartedActivityForResult() != null);
        assertEquals(1, AppCommon.getConnInfoCount(again.get()));
        assertEquals("helper1", AppCommon.getLoginUserID(0));
        assertTrue(ShadowToast.getTextOfLatestToast().contains(again.get().getString(R.string.deleteConnIdByUnserviceableSite)));
        assertEquals(1, shadowOf(again.get()).peekNextStartedActivityForResult().intent.getIntExtra("type", 0));
    }

    /** The schedule for the staff card lists the carer's services of the day on the service tab; 再読込 fetches it again. */
    @Test
    public void scheduleOfTheCardIsListedOnTheServiceTabAndReloaded() {
        Activity top = helperTop();
        String list = shownText(top.findViewById(R.id.helperrecyclerview));
        assertTrue(list, list.contains("09:00～10:00\n101 田中 ハナ 様"));
        assertFalse(list, list.contains("渡辺 ミツ")); // helper2's visit
        int loads = server.requests("logica_data_get.php").size();
        shadowOf(top).clickMenuItem(R.id.itemReload);
        waitUntil(() -> server.requests("logica_data_get.php").size() == loads + 3 && dialogText().isEmpty());
        assertTrue(shownText(top.findViewById(R.id.helperrecyclerview)).contains("09:00～10:00\n101 田中 ハナ 様"));
    }

    /** With the server's clock 10 minutes off, StartActivity asks to set the clock and opens the date settings. */
    @Test
    public void clockOffByMoreThanFiveMinutesOpensTheDateSettings() {
        server.setClockOffset(10 * 60_000);
        start = loginAndTouchStaffCard();
        waitUntil(() -> dialogText().contains("端末の時間が正しくありません"));
        tapDialog("時刻設定");
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(start.get()).getNextStartedActivity().getAction());
        assertTrue(start.get().isFinishing());
    }

    /** Settings applied on OptionActivity are stored; after a new process they are shown again and choose the printer. */
    @Test
    public void settingsAreStoredAndReadBack() {
        Activity top = helperTop();
        shadowOf(top).clickMenuItem(R.id.itemSetting);
        Activity option = follow(top).get();
        ((CheckBox) option.findViewById(R.id.checkBoxUsePrinter)).setChecked(true);
        ((Spinner) option.findViewById(R.id.spinner1)).setSelection(5); // PT200 (SATO)
        option.findViewById(R.id.optionSettingButton).performClick();
        assertTrue(option.isFinishing());
        RuntimeEnvironment.getApplication().onCreate(); // a new process reads what was stored
        shadowOf(top).clickMenuItem(R.id.itemSetting);
        Activity again = follow(top).get();
        assertTrue(((CheckBox) again.findViewById(R.id.checkBoxUsePrinter)).isChecked());
        assertEquals("PT200 (SATO)", ((Spinner) again.findViewById(R.id.spinner1)).getSelectedItem());
        assertEquals(PrintPT200Activity.class, AppCommon.getPrinterActivity());
    }

    /** A visit under way survives the process: the next StartActivity resumes it on ServiceTopActivity. */
    @Test
    public void aVisitUnderWayIsResumedAfterTheProcessDied() {
        Activity top = helperTop();
        top.findViewById(R.id.serviceStartButton).performClick();
        ActivityController<? extends Activity> idread = follow(top);
        ActivityController<? extends Activity> reader = follow(idread.get());
        touchCard(reader, "1122AABB");
        giveBack(idread.get(), reader.get());
        waitUntil(() -> shown(idread.get()).contains("田中 ハナ 様") && dialogText().isEmpty());
        tap(idread.get().findViewById(R.id.idreadrecyclerview), "開始");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(idread.get()::isFinishing);
        giveBack(top, idread.get());
        assertEquals(ServiceTopActivity.class.getName(), shadowOf(top).getNextStartedActivityForResult().intent.getComponent().getClassName());

        RuntimeEnvironment.getApplication().onCreate(); // the process died; a new one starts the app
        ActivityController<StartActivity> again = Robolectric.buildActivity(StartActivity.class).setup();
        assertTrue(shadowOf(again.get()).peekNextStartedActivityForResult().intent.getBooleanExtra("restart_service_flg", false));
        Activity service = follow(again.get()).get();
        assertTrue(service instanceof ServiceTopActivity);
        assertTrue(shown(service).contains("田中 ハナ"));
    }

    /** After the site's idle minute the app asks for the staff card; another carer's card is refused, one's own unlocks. */
    @Test
    public void idleLockOpensOnlyWithOnesOwnCard() {
        Activity top = helperTop("aoba1", "pass3", "1357", "6C3D4E5F");
        assertNull(shadowOf(top).peekNextStartedActivityForResult());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        ActivityController<? extends Activity> reader = follow(top);
        assertEquals(R.layout.staff_tag_read_white, reader.getIntent().getIntExtra("layout", 0));
        touchCard(reader, STAFF_CARD);
        giveBack(top, reader.get());
        assertEquals("ICタグが違います。", ShadowToast.getTextOfLatestToast());
        reader = follow(top);
        touchCard(reader, "6C3D4E5F");
        giveBack(top, reader.get());
        assertNull(shadowOf(top).peekNextStartedActivityForResult());
        assertFalse(top.isFinishing());
    }

    /** Back, then 終了 signs the device out of push, wipes the stored records and closes the app. */
    @Test
    public void quitSignsOutAndWipesLocalData() {
        Robolectric.buildService(MyFcmListenerService.class).create().get().onNewToken("token-1");
        Activity top = helperTop();
        waitUntil(() -> server.pushTokens("A", 7).contains("token-1"));
        assertTrue(Arrays.asList(top.fileList()).contains(AppCommon.getPersistentName(0)));
        top.onBackPressed();
        waitUntil(() -> dialogText().contains("終了しますか？"));
        tapDialog("終了");
        assertTrue(top.isFinishing());
        waitUntil(() -> server.pushTokens("A", 7).isEmpty());
        assertFalse(Arrays.asList(top.fileList()).contains(AppCommon.getPersistentName(0)));
        giveBack(start.get(), top);
        assertTrue(start.get().isFinishing());
    }
}
