/*
 * Tests for the site's web pages inside the helper's top screen and other web screens, all against
 * the stub server. A typical test logs in with a staff card to reach HelperTopActivity, finds a
 * tab fragment's WebView, checks the URL it loaded, and fetches that URL from the server to check
 * the page. It then reports a page as loaded through pageLoads and calls the window.android bridge
 * object directly, checking which intent the activity started. The bridge acts on the page last
 * reported as loaded: the same call dials or maps for the site's own page and does nothing for
 * OTHER_HOST. The class's PostingWebView shadow keeps the data of posted loads. startedSoFar
 * empties the shared list of started activities so that a later assertNull sees only later calls.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/** The site's pages in the app's screens, the links and bridge calls on them, another day's schedule. */
@Config(shadows = AppTestSupport.PostingWebView.class)
public class WebPagesTest extends AppTestSupport {
    /**
     * A host other than the stub server's, used to show how the bridges and the WebViewClient
     * treat foreign pages.
     */
    private static final String OTHER_HOST = "http://other.example/smart/";

    @Test
    public void handoverNotesCallAndOpenHistory() throws Exception {
        HelperTopActivity top = helperTopOf(loginAndTouchStaffCard());
        // Yesterday's record carries the note, so the handover tab has something to list.
        leaveHandover("入浴は午後に変更になりました");
        ViewPager pager = top.findViewById(R.id.pager);
        // For this login the third page of the pager is the handover tab.
        assertEquals("申し送り", pager.getAdapter().getPageTitle(2));
        WebView web = webView(top, WebViewFragmentMoushi.class);
        // fetch with a null body fetches the page by GET.
        String url = shadowOf(web).getLastLoadedUrl(), page = fetch(url, null);
        assertEquals(server.rootUrl() + "?mode=moushiokuri", url);
        assertTrue(page, page.contains("特記1: 入浴は午後に変更になりました") && page.contains("window.android.callPhone('tel:0312345678')"));
        // The bridge call below must follow a reported load of the site's own page, or the bridge
        // refuses it.
        pageLoads(web, url);
        ((WebViewFragmentMoushi.JavaScriptCallback) bridge(web)).callPhone("tel:0312345678");
        Intent dial = shadowOf(top).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:0312345678", dial.getAction() + " " + dial.getDataString());
        // the note's history link opens in a screen of its own
        assertTrue(page.contains("href=\"/smart/?mode=riyousya_rireki&amp;id=3\""));
        String history = server.rootUrl() + "?mode=riyousya_rireki&id=3";
        // true means the app handles the link itself, starting a screen that carries the URL in
        // its url extra.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, history));
        assertEquals(history, shadowOf(top).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void notificationHistoryAndTheUnreadMarker() throws Exception {
        // This account has an unread notification, so the marker starts out visible.
        HelperTopActivity top = helperTopOf(loginAndTouchStaffCard("midori1", "pass7", "3579", "9B0C1D2E"));
        View marker = top.findViewById(R.id.unreadNotifiyStatus);
        assertEquals(View.VISIBLE, marker.getVisibility());
        ViewPager pager = top.findViewById(R.id.pager);
        assertEquals("通知履歴", pager.getAdapter().getPageTitle(2));
        WebView web = webView(top, WebViewFragmentNotifyHist.class);
        String url = shadowOf(web).getLastLoadedUrl();
        // The tests run without a push token, so device_token is the text null.
        assertEquals(server.rootUrl("M") + "push_notification/push_history.php?kaigosya_id=71&device_token=null", url);
        assertTrue(fetch(url, null).contains("未読<br><b>お知らせ</b><br>松本様の訪問時間が変更になりました。"));
        // read (as the notification's 既読 reports it): the tab reloads when shown, 再読込 drops the marker
        fetch(server.rootUrl("M") + "logica_push_put.php", "action=confirm&kaigosya_id=71&device_token=t&notification_id=1".getBytes());
        pager.setCurrentItem(2);
        // Selecting the tab reloads its page once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        assertTrue(fetch(url, null).contains("既読"));
        shadowOf(top).clickMenuItem(R.id.itemReload);
        // The menu reload fetches the unread state again, which hides the marker.
        waitUntil(() -> marker.getVisibility() == View.GONE);
    }

    @Test
    public void myPageShowsTheCarersDay() throws Exception {
        HelperTopActivity top = helperTopOf(loginAndTouchStaffCard("hidamari1", "pass6", "8642", "8A9B0C1D"));
        assertEquals("マイページ", ((ViewPager) top.findViewById(R.id.pager)).getAdapter().getPageTitle(2));
        WebView web = webView(top, WebViewFragmentMyPage.class);
        String url = shadowOf(web).getLastLoadedUrl(), page = fetch(url, null);
        // My page comes from site S, with the carer's id 61.
        assertEquals(server.rootUrl("S") + "?mode=my_page&kaigosya_id=61", url);
        assertTrue(page, page.contains("中村 美咲") && page.contains("11:00～12:00 高木 シズ 様 予定") && page.contains("showMap('神奈川県横浜市西区1-1')"));
        pageLoads(web, url);
        ((WebViewFragmentMyPage.JavaScriptCallback) bridge(web)).showMap("神奈川県横浜市西区1-1");
        // showMap opens a geo URI with 0,0 and the address as the query.
        assertEquals("geo:0,0?q=神奈川県横浜市西区1-1", shadowOf(top).getNextStartedActivity().getDataString());
    }

    @Test
    public void scheduleOfAnotherDay() throws Exception {
        HelperTopActivity top = helperTopOf(loginAndTouchStaffCard());
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 1);
        // The grid starts on Sunday, so the 1st sits in cell DAY_OF_WEEK-1. For example, a month
        // starting on Wednesday (DAY_OF_WEEK 4) puts the 1st in cell 3 and the 15th in cell 17.
        int cell = day.get(Calendar.DAY_OF_WEEK) - 1 + 14; // the 15th
        day.set(Calendar.DAY_OF_MONTH, 15);
        // The schedule requests carry the date in yyyyMMdd form.
        String ymd = new SimpleDateFormat("yyyyMMdd").format(day.getTime());
        ((GridView) fragment(top, CalendarFragment.class).getView().findViewById(R.id.calendarGridView)).performItemClick(null, cell, cell);
        Activity working = follow(top).get();
        // The calendar tap starts a day screen, which is ready once it lists the planned user.
        waitUntil(() -> shows(working, "田中 ハナ"));
        // The screen shows the 15th in M月d日 form, and the server received a schedule request for
        // that date.
        assertTrue(shows(working, new SimpleDateFormat("M月d日").format(day.getTime())) && fetchedDates().contains(ymd));
        tapDrawer(top, "明日");
        assertTrue(shows(follow(top).get(), "の予定"));
        // the service tab's カレンダー: the month picker; the day picked there is fetched for the list
        fragment(top, HelperTopServiceFragment.class).getView().findViewById(R.id.calenderButton).performClick();
        Activity picker = follow(top).get();
        // Splitting with limit -1 keeps the trailing empty part, so the length is the number of
        // requests for ymd plus one. For example, one earlier request gives 2.
        int before = fetchedDates().split(ymd, -1).length;
        ((GridView) picker.findViewById(R.id.calendarGridView)).performItemClick(null, cell, cell);
        giveBack(top, picker);
        // Passing the picker's result back to the top screen makes it fetch the schedule for the
        // picked day again.
        waitUntil(() -> fetchedDates().split(ymd, -1).length > before);
    }

    @Test
    public void shiftTableAndManagementSiteStartAService() throws Exception {
        HelperTopActivity top = helperTopOf(loginAndTouchStaffCard("momiji1", "pass8", "9135", "1C2D3E4F"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the service tab ignores taps in its first second
        tap(fragment(top, HelperTopServiceFragment.class).getView(), "シフト表");
        WebViewActivity shift = (WebViewActivity) follow(top).get();
        WebView web = shift.findViewById(R.id.webView1);
        String url = shadowOf(web).getLastLoadedUrl();
        // The shift table's address lies beside /smart/, reached through ../ from the site root.
        assertEquals(server.rootUrl("K") + "../kanri/sso_login.php?shisetu=shisetu", url);
        pageLoads(web, url);
        PostingWebView posted = Shadow.extract(web);
        // After the load, the page posts the carer's id and card id, as PostingWebView recorded.
        assertEquals("kaigosya_id=81&kaigosya_card_id=1C2D3E4F", new String(posted.postedData));
        // The ../ is collapsed by hand before the posted URL is fetched from the stub server.
        assertTrue(fetch(posted.postedUrl.replace("/smart/../", "/"), posted.postedData).contains("14:00～15:00 森 直子 → 石井 トミ 様"));
        tap(shift.findViewById(R.id.trans_button), "管理");
        // The toggle loads the single sign-on page with no query.
        assertEquals(server.rootUrl("K") + "../kanri/sso_login.php", shadowOf(web).getLastLoadedUrl());
        // the toggle loads sso_login.php again by GET: the site remembers the sign-in
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl().replace("/smart/../", "/"), null).contains("管理メニュー"));
        tap(shift.findViewById(R.id.trans_button), "シフト表");
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl().replace("/smart/../", "/"), null).contains("14:00～15:00 森 直子 → 石井 トミ 様"));
        // only the site's own pages stay with the bridge; another site opens in the browser
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.rootUrl("K") + "kanri/?mode=riyousya_ichiran&kid=81"));
        // For another host, the override returns true and hands the URL to an activity started for
        // a result.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, OTHER_HOST));
        assertEquals(OTHER_HOST, shadowOf(shift).getNextStartedActivityForResult().intent.getDataString());
        // the user list offers today's service; its button starts the service in the app
        String sid = "K1-" + new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(fetch(server.rootUrl("K") + "kanri/?mode=riyousya_ichiran&kid=81", null).contains("serviceStart('" + sid + "')"));
        // serviceStart returns true when it accepts the id.
        assertTrue(((WebViewActivity.JavaScriptCallback) bridge(web)).serviceStart(sid));
        giveBack(top, shift);
        waitUntil(() -> shadowOf(top).peekNextStartedActivityForResult() != null);
        Intent idRead = shadowOf(top).getNextStartedActivityForResult().intent;
        // After the web screen closes, the top screen starts card reading for the service id it
        // received from the page.
        assertEquals(IDReadActivity.class.getName() + " " + sid, idRead.getComponent().getClassName() + " " + idRead.getStringExtra("service_id"));
    }

    @Test
    public void userRecordsUserListAndPlan() throws Exception {
        HelperTopActivity top = helperTopOf(loginAndTouchStaffCard("hidamari1", "pass6", "8642", "8A9B0C1D"));
        // the underlined name in the list: the user's care records
        tap(fragment(top, HelperTopServiceFragment.class).getView(), "高木 シズ 様");
        String url = shadowOf(top).getNextStartedActivityForResult().intent.getStringExtra("url");
        // The care-records page of user 62 on site S.
        assertEquals(server.rootUrl("S") + "?mode=riyousya_jissekikanri_care&id=62", url);
        assertTrue(fetch(url, null).contains("<title>実施記録</title>"));
        // drawer 利用者情報, letter タ: the user list; its 計画書 opens the plan, whose 電話する dials
        tapDrawer(top, "利用者情報");
        Activity letters = follow(top).get();
        tap(letters.getWindow().getDecorView(), "タ");
        // The letter screen's intent is launched explicitly as ShowUserInfoActivity to reach the
        // list.
        Activity list = launch(ShowUserInfoActivity.class, shadowOf(letters).getNextStartedActivity()).get();
        WebView listWeb = list.findViewById(R.id.webView1);
        url = shadowOf(listWeb).getLastLoadedUrl();
        // The loaded URL holds the letter unencoded, with row 3 for タ.
        assertEquals(server.rootUrl("S") + "kanri/?mode=riyousya_ichiran&noNavi=true&kid=61&v=18004164&choice_row=3&choice=タ&riyousya_info=true", url);
        // The letter is percent-encoded before the URL is fetched from the stub server.
        assertTrue(fetch(url.replace("タ", Uri.encode("タ")), null).contains("showInstructionsActivitySijisyo(62)"));
        ((ShowUserInfoActivity.JavaScriptCallback) bridge(listWeb)).showInstructionsActivitySijisyo(62);
        Activity plan = follow(list).get();
        WebView planWeb = plan.findViewById(R.id.InstructionsWebView);
        url = shadowOf(planWeb).getLastLoadedUrl();
        // Only the prefix is checked, since more parameters may follow.
        assertTrue(url, url.startsWith(server.rootUrl("S") + "inst.php?mode=riyousya_sijisyo&id=62"));
        assertTrue(fetch(url, null).contains("callPhone('tel:0451112222')"));
        pageLoads(planWeb, url);
        ((InstructionsActivity.JavaScriptCallback) bridge(planWeb)).callPhone("tel:0451112222");
        assertEquals("tel:0451112222", shadowOf(plan).getNextStartedActivity().getDataString());
    }

    @Test
    public void tapsThatOpenNothingOnSiteA() throws Exception {
        HelperTopActivity top = helperTopOf(loginAndTouchStaffCard());
        ((ViewPager) top.findViewById(R.id.pager)).setCurrentItem(3);
        WebView notes = webView(top, WebViewFragmentMoushi.class), history = webView(top, WebViewFragmentNotifyHist.class);
        // Empties the started list so that the assertNull below sees only the taps that follow.
        startedSoFar(top);
        // handover and notification tabs showing a page of another host: their bridges refuse it
        pageLoads(notes, OTHER_HOST + "?mode=moushiokuri");
        ((WebViewFragmentMoushi.JavaScriptCallback) bridge(notes)).callPhone("tel:0312345678");
        pageLoads(history, OTHER_HOST + "push_notification/push_history.php");
        ((WebViewFragmentNotifyHist.JavaScriptCallback) bridge(history)).callPhone("tel:0312345678");
        // a grey day of the next month (the grid's last cell always is one)
        ((GridView) fragment(top, CalendarFragment.class).getView().findViewById(R.id.calendarGridView)).performItemClick(null, 41, 41);
        // 管理 and 稼働: site A has no management site for the app (neither facility mode nor Orix)
        shadowOf(top).clickMenuItem(R.id.kanriItem);
        shadowOf(top).clickMenuItem(R.id.kadouItem);
        // None of the five actions above started a screen.
        assertNull(shadowOf(top).getNextStartedActivity());
        // Once the tab's own page is reported loaded again, the same call dials. So the earlier
        // refusal came from the other host, not from the tab.
        pageLoads(history, shadowOf(history).getLastLoadedUrl());
        ((WebViewFragmentNotifyHist.JavaScriptCallback) bridge(history)).callPhone("tel:0312345678");
        assertEquals(Intent.ACTION_DIAL, shadowOf(top).getNextStartedActivity().getAction());
    }

    @Test
    public void pagesOfAnotherHostCannotUseTheBridgeOnSiteS() throws Exception {
        HelperTopActivity top = helperTopOf(loginAndTouchStaffCard("hidamari1", "pass6", "8642", "8A9B0C1D"));
        WebView myPage = webView(top, WebViewFragmentMyPage.class);
        // Empties the started list so that the assertNull below counts only the showMap call.
        startedSoFar(top);
        pageLoads(myPage, OTHER_HOST + "?mode=my_page&kaigosya_id=61");
        ((WebViewFragmentMyPage.JavaScriptCallback) bridge(myPage)).showMap("神奈川県横浜市西区1-1");
        assertNull(shadowOf(top).getNextStartedActivity());
        // the user's plan (計画書 in the list) after a link led elsewhere
        tap(fragment(top, HelperTopServiceFragment.class).getView(), "計画書");
        Activity plan = follow(top).get();
        WebView planWeb = plan.findViewById(R.id.InstructionsWebView);
        // Empties the started list again before the plan screen's call.
        startedSoFar(plan);
        pageLoads(planWeb, OTHER_HOST + "inst.php?mode=riyousya_sijisyo&id=62");
        ((InstructionsActivity.JavaScriptCallback) bridge(planWeb)).callPhone("tel:0451112222");
        assertNull(shadowOf(plan).getNextStartedActivity());
    }

    /** Another carer's record of yesterday's visit to 田中 ハナ, with a handover note. */
    private static void leaveHandover(String note) throws Exception {
        // This is the moment 24 hours before now.
        Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        String day = new SimpleDateFormat("yyyy-MM-dd").format(yesterday);
        // Yesterday's service id is P1- followed by the date, for a 9:00 to 10:00 visit.
        String[] f = record("P1-" + new SimpleDateFormat("yyyyMMdd").format(yesterday), day + " 09:00:00", day + " 10:00:00", "8");
        // Field 9 of the record holds the handover note.
        f[9] = note;
        f[43] = "1";
        sendRecord(f);
    }

    /** Forgets the screens started so far (the host keeps one list for the whole app). */
    private static void startedSoFar(Activity a) {
        // Each call removes one started activity, so the loop ends when the list is empty.
        while (shadowOf(a).getNextStartedActivity() != null) { }
    }

    /**
     * Returns the date parameter of every schedule request, in request order and separated by
     * spaces. A request without a date adds null.
     */
    private static String fetchedDates() {
        StringBuilder b = new StringBuilder();
        for (stubserver.StubServer.Request r : server.requests("logica_data_get.php")) b.append(r.query.get("date")).append(' ');
        return b.toString();
    }

    private static <T extends Fragment> T fragment(HelperTopActivity top, Class<T> type) {
        waitUntil(() -> true);
        // Returns the first fragment of the type; if there is none, the test fails with
        // AssertionError.
        for (Fragment f : top.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return type.cast(f);
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static WebView webView(HelperTopActivity top, Class<? extends Fragment> type) {
        // Each web tab's fragment holds its WebView under the id webView1.
        return fragment(top, type).getView().findViewById(R.id.webView1);
    }

    /** The object a page reaches as window.android. */
    private static Object bridge(WebView web) {
        return shadowOf(web).getJavascriptInterface("android");
    }

    private static boolean shows(Activity a, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches any view whose text contains the given text, ignoring case.
        a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }
}
