/*
 * Robolectric tests that drive the facility room-record (館内記録) flow from the schedule screen
 * against the test server. They pick a resident either by first letter and a web list or by a tag,
 * fill in the room tabs and send. They then check what the server stored, the server-rendered list
 * of the day's records, and a record that opens read-only. The static helpers at the end build the
 * shared path: top logs in and turns the pager to position 2, and tapOnPage waits out the tap
 * debounce before tapping. recordByTag runs one full record and waits for the schedule reload, so
 * the later tests start with a stored record.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.webkit.WebView;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Room records (館内記録) of facility C: residents 51 加藤 ウメ (tag 5566EEFF) and 52 佐々木 ハル (tag 778899AA). */
public class FacilityJobsTest extends AppTestSupport {
    @Test
    public void roomRecordChosenByFirstLetterIsSentAndContinuesForTheSameResident() throws Exception {
        HelperTopActivity top = top();
        tapOnPage(top, "館内記録開始");
        ActivityController<? extends Activity> letters = follow(top);
        GridLayout grid = letters.get().findViewById(R.id.select_first_letter_grid);
        // Only the cell whose text equals カ is clicked; other cells are skipped, and no click
        // happens if no cell matches.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i)).getText().toString().equals("カ")) grid.getChildAt(i).performClick();
        }
        ActivityController<? extends Activity> list = follow(letters.get());
        WebView web = list.get().findViewById(R.id.webView1);
        String url = shadowOf(web).getLastLoadedUrl();
        // The list is a web page from the server; the choice parameter carries the letter picked
        // in the grid.
        assertEquals(server.rootUrl("E") + "kanri/?mode=riyousya_ichiran&noNavi=true&kid=41&v=18004164&choice_row=1&choice=%E3%82%AB", url);
        String page = get(url);
        // The page lists only residents under that letter, so 加藤 is offered and 佐々木 is not.
        assertTrue(page.contains("selectuser(51,'加藤 ウメ')") && !page.contains("佐々木"));
        ((SelectUserActivity.JavaScriptCallback) shadowOf(web).getJavascriptInterface("android")).selectuser(51, "加藤 ウメ");
        // Idling the main looper runs the posted callback, so the confirmation dialog exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText().contains("加藤 ウメ 様"));
        tapDialog("記録開始");
        // Each finished screen is handed back in the order the screens were opened, innermost
        // first, before following top to the loading screen.
        waitUntil(list.get()::isFinishing);
        giveBack(letters.get(), list.get());
        giveBack(top, letters.get());
        ActivityController<? extends Activity> loading = follow(top);
        // The loading screen starts the room screen only after its own work, so this waits until
        // that start is queued.
        waitUntil(() -> shadowOf(loading.get()).peekNextStartedActivityForResult() != null);
        ActivityController<? extends Activity> room = follow(loading.get());
        assertEquals("加藤 ウメ 様", text(room.get(), R.id.userName));
        ViewPager tabs = room.get().findViewById(R.id.pager);
        StringBuilder titles = new StringBuilder();
        // Each title is followed by a space, which gives the expected string its trailing space.
        for (int i = 0; i < tabs.getAdapter().getCount(); i++) titles.append(tabs.getAdapter().getPageTitle(i)).append(' ');
        assertEquals("館内 バイタル 様子 特記 有料サービス ", titles.toString());
        choose(room.get(), 0, 1); // 巡視: 異常なし
        // Position 4 is the fifth tab, 有料サービス by the titles above; idling lets its fragment build
        // its view before it is looked up.
        tabs.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        WebView paid = fragment(room.get(), TabPaidServiceFragment.class).getView().findViewById(R.id.webView);
        String paidUrl = shadowOf(paid).getLastLoadedUrl();
        assertEquals(server.rootUrl("E") + "kanri/?mode=yuuryou_ichiran&noNavi=&choice_id=1", paidUrl);
        assertTrue(get(paidUrl).contains("selectyuuryou('01','理美容')"));
        shadowOf(paid).getWebViewClient().onPageStarted(paid, paidUrl, null); // as the engine reports the page
        ((TabPaidServiceFragment.JavaScriptCallback) shadowOf(paid).getJavascriptInterface("android")).selectyuuryou("01", "理美容");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("理美容", text(room.get(), R.id.serviceNametextView));

        room.get().findViewById(R.id.button14).performClick(); // 続けて記録をする
        waitUntil(room.get()::isFinishing);
        // The first upload's data file is split on tabs with limit -1, so trailing empty fields
        // are kept and field 25 stays at a fixed index.
        String sid = server.requests("logica_data_put.php").get(0).file("data").text().split("\t", -1)[25];
        String[] stored = server.storedResult("E", sid);
        assertEquals("51", stored[19]);
        assertEquals("1/1&01;理美容", stored[40]);
        giveBack(loading.get(), room.get());
        // Continuing reopens the room screen from the loading screen for the same resident.
        ActivityController<? extends Activity> next = follow(loading.get());
        assertEquals("加藤 ウメ 様", text(next.get(), R.id.userName));
        next.get().findViewById(R.id.button15).performClick(); // 記録を終了する with nothing entered: nothing sent
        giveBack(loading.get(), next.get());
        assertTrue(loading.get().isFinishing());
        // Still one upload: ending the second, empty record sends nothing.
        assertEquals(1, server.requests("logica_data_put.php").size());
    }

    @Test
    public void todaysRoomRecordListIsServedFromTheStoredRecords() throws Exception {
        HelperTopActivity top = top();
        recordByTag(top, "778899AA");
        tapOnPage(top, "館内記録一覧");
        ActivityController<? extends Activity> list = follow(top);
        WebView web = list.get().findViewById(R.id.webView1);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(server.rootUrl("E") + "?mode=jisseki_kanri_kannai", url);
        String page = get(url);
        assertTrue(page.contains("佐々木 ハル 巡視 異常なし") && page.contains("showRireki('52')"));
        ((WebViewActivity.JavaScriptCallback) shadowOf(web).getJavascriptInterface("android")).showRireki("52");
        Intent history = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(52, history.getIntExtra("riyousya_id", 0));
    }

    @Test
    public void aRoomRecordPastTheEditWindowOpensLocked() {
        HelperTopActivity top = top();
        recordByTag(top, "5566EEFF"); // site E's edit window is 0 hours (KannaiEditTimeLimited)
        RecyclerView rows = roomPage(top).findViewById(R.id.helperrecyclerview);
        // Nothing lays out the RecyclerView on its own here, and without a measure and layout pass
        // findViewHolderForAdapterPosition finds no holder.
        rows.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        View row = rows.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("301 加藤 ウメ 様", ((TextView) row.findViewById(R.id.planUserName)).getText().toString());
        row.findViewById(R.id.editButton).performClick();
        ActivityController<? extends Activity> room = follow(top);
        // With a zero-hour edit window, the record opened from its row is shown locked: this
        // button is disabled and button15 only ends the review.
        assertFalse(room.get().findViewById(R.id.sh_button).isEnabled());
        assertEquals("実績内容の確認を終了する", text(room.get(), R.id.button15));
        room.get().findViewById(R.id.button15).performClick();
        assertEquals(12, shadowOf(room.get()).getResultCode());
        // The only upload is the one from recordByTag; closing the locked record sends nothing
        // more.
        assertEquals(1, server.requests("logica_data_put.php").size());
    }

    /** Logs in as the carer of facility C: the schedule screen on its 館内記録 tab. */
    static HelperTopActivity top() {
        ActivityController<StartActivity> start = loginAndTouchStaffCard("himawari1", "pass5", "8531", "7E5F6071");
        // follow needs a started activity, so this waits until StartActivity has queued
        // HelperTopActivity.
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        HelperTopActivity top = (HelperTopActivity) follow(start.get()).get();
        ViewPager pager = top.findViewById(R.id.pager);
        assertEquals("館内記録", pager.getAdapter().getPageTitle(2));
        pager.setCurrentItem(2);
        return top;
    }

    /** The schedule screen's 館内記録 page. */
    static View roomPage(HelperTopActivity top) {
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this
        // finds the page at position 2.
        return top.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2").getView();
    }

    /** Taps a button of the 館内記録 page (taps less than 1 s apart are ignored). */
    static void tapOnPage(HelperTopActivity top, String text) {
        // Advancing the main looper clock by 2 s keeps this tap from falling within a second of
        // the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        tap(roomPage(top), text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** 館内記録開始, the resident's tag, 巡視: 異常なし, 記録を終了する; back on the schedule screen once it has reloaded. */
    static void recordByTag(HelperTopActivity top, String card) {
        tapOnPage(top, "館内記録開始");
        ActivityController<? extends Activity> letters = follow(top);
        touchCard(letters, card);
        giveBack(top, letters.get());
        ActivityController<? extends Activity> loading = follow(top);
        waitUntil(() -> shadowOf(loading.get()).peekNextStartedActivityForResult() != null);
        ActivityController<? extends Activity> room = follow(loading.get());
        choose(room.get(), 0, 1);
        room.get().findViewById(R.id.button15).performClick();
        waitUntil(room.get()::isFinishing);
        giveBack(loading.get(), room.get());
        giveBack(top, loading.get());
        // The field is cast through Object to reach AsyncTask, and the wait lasts until the
        // schedule reload has finished.
        waitUntil(() -> ((AsyncTask<?, ?, ?>) (Object) top.server).getStatus() == AsyncTask.Status.FINISHED);
    }

    /** On the 館内 tab: taps the item's row and picks a choice (1 = the first). */
    static void choose(Activity room, int row, int choice) {
        ListView items = fragment(room, TabInRoomFragment.class).getView().findViewById(R.id.listView1);
        // The row view comes from the adapter, because performItemClick needs a view and the list
        // may have none attached.
        items.performItemClick(items.getAdapter().getView(row, null, items), row, row);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Fragment> T fragment(Activity a, Class<T> type) {
        // The first fragment of the given type wins; none at all fails the test with an
        // AssertionError naming the type.
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    static String get(String url) throws Exception {
        // Reads the whole response body from the test server as UTF-8 and closes the stream
        // through try-with-resources.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
