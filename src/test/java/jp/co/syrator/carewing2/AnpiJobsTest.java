/*
 * Runs a safety-check round end to end against the stub server. openRound signs in, taps the
 * drawer, loads the round page and opens the letter screen. choose picks a letter and calls the
 * list page's selectuser callback. startRecord confirms the dialog and follows into the record
 * screen. The three tests cover three cases: a status and memo stored, with result 17 and one page
 * reload; a failed upload resent by the next schedule fetch while a discarded record is not; and
 * users already checked on another device. openRound fills the shared fields, so it must run
 * first.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

/** A safety-check round from the drawer, through the site's pages, to logica_anpi_put.php. */
@Config(shadows = AppTestSupport.PostingWebView.class)
public class AnpiJobsTest extends AppTestSupport {
    /**
     * Formatted once, when the class loads, in the default time zone; the stored checks are looked
     * up under this date.
     */
    private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    private HelperTopActivity top;
    private WebViewActivity round;
    private Activity letters;

    /** Drawer 安否確認: the round page of site A, signed in with the staff card; then 確認開始. */
    private void openRound() throws Exception {
        top = helperTopOf(loginAndTouchStaffCard());
        tapDrawer(top, "安否確認");
        round = (WebViewActivity) follow(top).get();
        WebView web = round.findViewById(R.id.webView1);
        // The round page first loads the SSO URL. The simulated page load then makes the screen
        // post the staff card, which is captured by PostingWebView.
        assertEquals(server.rootUrl() + "../kanri/sso_login.php?anpi=mobile", shadowOf(web).getLastLoadedUrl());
        pageLoads(web, shadowOf(web).getLastLoadedUrl());
        PostingWebView posted = Shadow.extract(web);
        assertEquals("kaigosya_card_id=" + STAFF_CARD, new String(posted.postedData));
        // The posted URL contains "/smart/../", which is collapsed by hand before the page is
        // fetched directly.
        assertTrue(fetch(posted.postedUrl.replace("/smart/../", "/"), posted.postedData).contains("田中 ハナ 未確認"));
        round.findViewById(R.id.trans_button).performClick();
        letters = follow(round).get();
    }

    /** The letter (in kana row), then the user's 安否確認 link on the list page: the question dialog or an error dialog. */
    private Activity choose(String letter, int row, int riyousyaId, String name) throws Exception {
        tap(letters.getWindow().getDecorView(), letter);
        Activity users = follow(letters).get();
        WebView list = users.findViewById(R.id.webView1);
        String url = shadowOf(list).getLastLoadedUrl();
        // The list URL carries the kana row index and the URL-encoded letter. タ, from row タチツテト,
        // gives choice_row=3, and イ gives 0.
        assertTrue(url, url.endsWith("kanri/?mode=riyousya_ichiran&noNavi=true&kid=7&anpi_chk=true&v=18004164&choice_row=" + row + "&choice=" + Uri.encode(letter)));
        // The page must contain this user's selectuser call. Calling the JavaScript interface
        // directly then stands in for tapping it, since the WebView here runs no script.
        assertTrue(fetch(url, null).contains("window.android.selectuser(" + riyousyaId + ",'" + name + "')"));
        ((SelectUser4AnpiKakuninActivity.JavaScriptCallback) shadowOf(list).getJavascriptInterface("android")).selectuser(riyousyaId, name);
        return users;
    }

    /** 記録開始 on the question: the record screen for the user. */
    private Activity startRecord(Activity users, String name) {
        waitUntil(() -> dialogText().contains(name + " 様"));
        tapDialog("記録開始");
        waitUntil(users::isFinishing);
        // Handing the list's result to the letter screen makes that screen start the record
        // screen, which follow then builds.
        giveBack(letters, users);
        return follow(letters).get();
    }

    @Test
    public void roundRecordsStatusAndMemoOfAUser() throws Exception {
        openRound();
        Activity record = startRecord(choose("タ", 3, 3, "田中 ハナ"), "田中 ハナ");
        record.findViewById(R.id.StatusButtonOk).performClick();
        record.findViewById(R.id.editMemoButton).performClick();
        Activity memo = follow(record).get();
        ((EditText) memo.findViewById(R.id.editText1)).setText("声かけに返事あり");
        memo.onBackPressed();
        giveBack(record, memo);
        assertEquals("声かけに返事あり", ((Button) record.findViewById(R.id.editMemoButton)).getText().toString());
        record.findViewById(R.id.button15).performClick(); // 安否確認を終了する
        waitUntil(record::isFinishing);
        // The check is on the server before the round ends: status button Ok is stored as "1".
        Map<String, String> stored = server.storedAnpi("A", 3, TODAY);
        assertEquals("1", stored.get("anpi_stat"));
        assertEquals("声かけに返事あり", stored.get("anpi_memo"));
        giveBack(letters, record);
        assertEquals(17, shadowOf(letters).getResultCode());
        // Result 17 reaching the round page makes it reload once.
        giveBack(round, letters);
        assertEquals(1, shadowOf((WebView) round.findViewById(R.id.webView1)).getReloadInvocations());
    }

    @Test
    public void checkTheServerMissedGoesWithTheNextScheduleFetch() throws Exception {
        openRound();
        // The record upload endpoint now fails, so the first user's check is not stored at this
        // point.
        server.down("logica_anpi_put.php");
        Activity record = startRecord(choose("タ", 3, 3, "田中 ハナ"), "田中 ハナ");
        record.findViewById(R.id.StatusButtonUnknown).performClick();
        record.findViewById(R.id.button14).performClick(); // 続けて安否確認をする
        waitUntil(record::isFinishing);
        assertNull(server.storedAnpi("A", 3, TODAY));
        giveBack(letters, record);
        assertFalse(letters.isFinishing()); // 16: the next user
        Activity next = startRecord(choose("イ", 0, 4, "伊藤 ケン"), "伊藤 ケン");
        next.onBackPressed();
        waitUntil(() -> dialogText().contains("記録を破棄して終了しますか？"));
        tapDialog("はい");
        waitUntil(next::isFinishing);
        // The second user's record is discarded with 15 and is never sent, as the final null check
        // shows.
        assertEquals(15, shadowOf(next).getResultCode());
        server.down(null);
        // With the server back up, the reload on the home screen fetches the schedule and sends
        // the held check: Unknown is stored as "3".
        shadowOf(top).clickMenuItem(R.id.itemReload);
        waitUntil(() -> server.storedAnpi("A", 3, TODAY) != null);
        assertEquals("3", server.storedAnpi("A", 3, TODAY).get("anpi_stat"));
        assertNull(server.storedAnpi("A", 4, TODAY));
    }

    @Test
    public void aUserCheckedTodayOnAnotherDeviceIsNotCheckedAgain() throws Exception {
        openRound();
        // An upload made as carer 8 marks user 3 as checked today before the list is opened.
        anotherDeviceChecks(3);
        Activity users = choose("タ", 3, 3, "田中 ハナ");
        waitUntil(() -> dialogText().startsWith("本日の安否確認は完了済みです\n田中 ハナ 様\n"));
        // Instead of opening a record screen, the list shows the already-checked dialog and stays
        // open.
        assertFalse(users.isFinishing());
        // checked elsewhere while the record screen was open: the server's 100 keeps the screen with a notice
        Activity record = startRecord(choose("イ", 0, 4, "伊藤 ケン"), "伊藤 ケン");
        record.findViewById(R.id.StatusButtonOk).performClick();
        anotherDeviceChecks(4);
        record.findViewById(R.id.button15).performClick();
        // The check made elsewhere after the record screen opened is caught only when the record
        // is sent. The screen then shows a notice and stays open.
        waitUntil(() -> dialogText().contains(record.getString(R.string.anpi_kakunin_already_checked_today_anpi_check_msg)));
        assertFalse(record.isFinishing());
    }

    private static void anotherDeviceChecks(int riyousyaId) throws Exception {
        // The same JSON fields that the server reads from a device's check, sent with status 1 and
        // an empty memo.
        String check = "{\"kaigosya_id\":8,\"riyousya_id\":" + riyousyaId + ",\"anpi_date\":\"" + TODAY
                + "\",\"device_time\":\"" + TODAY + " 08:00:00\",\"anpi_stat\":1,\"anpi_memo\":\"\"}";
        upload(server.rootUrl() + "logica_anpi_put.php?kid=8", "data", check, Collections.singletonMap("code", AppCommon.getClientAuthCode(0)));
    }
}
