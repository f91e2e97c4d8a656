/*
 * Tests the web pages reached from a started visit and a document fetched during it. switchPage
 * presses a menu button on the open page, hands that page's result back to the service screen and
 * follows the page the service screen opens next, while loaded reads the URL that page's WebView
 * last loaded. The second test fetches a file through the service screen's file tab and removes it
 * with the toolbar menu.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** The user's pages and documents during a visit (WebPagesTest has the pages' bridge, FileViewerTest the viewers). */
public class VisitPagesTest extends AppTestSupport {
    /** The page a menu button of the open page asks for: the service screen opens it anew. */
    private static ActivityController<? extends Activity> switchPage(Visit v, ActivityController<? extends Activity> page, int button) {
        page.get().findViewById(button).performClick();
        // Giving the finished page's result back to the service screen is what makes that screen
        // open the requested page.
        giveBack(v.service.get(), page.get());
        return follow(v.service.get());
    }

    private static String loaded(ActivityController<? extends Activity> page) {
        return shadowOf((WebView) page.get().findViewById(R.id.InstructionsWebView)).getLastLoadedUrl();
    }

    @Test
    public void carePlanHistoryAndRecordPagesOpenFromTheVisit() {
        Visit v = startVisit(true);
        v.service.get().findViewById(R.id.planViewButton).performClick();  // 計画書
        ActivityController<? extends Activity> page = follow(v.service.get());
        String inst = AppCommon.getUrlInstGet(0), sid = p1ServiceId();
        // The expected URL combines the site's instruction endpoint, user 3, this visit's service
        // ID and a fixed v parameter.
        assertEquals(inst + "?mode=riyousya_sijisyo&id=3&teikyou_id=" + sid + "&v=18004164", loaded(page));
        page = switchPage(v, page, R.id.historyViewButton);
        assertEquals(inst + "?mode=riyousya_rireki&id=3&teikyou_id=" + sid + "&kid=7&v=18004164", loaded(page));
        page = switchPage(v, page, R.id.planHistoryViewButton);  // 実施記録, as the site offers user info
        assertEquals(AppCommon.getUrlRoot(0) + "?mode=riyousya_jissekikanri&id=3", loaded(page));
    }

    @Test
    public void aFetchedDocumentIsDeletedWithTheMenu() {
        Visit v = startVisit(true);
        v.service.get().getWindow().getDecorView().findViewWithTag("file").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView files = v.service.get().findViewById(R.id.listView2);
        // Row 1 is clicked with its own adapter view, which opens an image screen that downloads
        // the file into the app's files directory.
        files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);  // room.png
        ActivityController<? extends Activity> image = follow(v.service.get());
        File png = new File(image.get().getFilesDir(), "room.png");
        waitUntil(png::exists);
        assertEquals("2", server.requests("file_put.php").get(0).query.get("id"));
        ((Toolbar) v.service.get().findViewById(R.id.include1)).getMenu().performIdentifierAction(R.id.itemDelItems, 0);  // 取得ファイル削除
        shadowOf(Looper.getMainLooper()).idle();
        tapDialog("OK");
        // The file is gone once the confirmation dialog's OK has run.
        assertFalse(png.exists());
    }
}
