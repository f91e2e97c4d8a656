package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** J15, J16: the user's pages and documents during a visit (FileViewerTest opens the documents). */
public class VisitPagesTest extends AppTestSupport {
    @Test
    public void carePlanAndHistoryPagesOpenAndThePageCanDial() {
        Visit v = startVisit(true);
        v.service.get().findViewById(R.id.planViewButton).performClick();
        ActivityController<? extends Activity> plan = follow(v.service.get());
        WebView page = plan.get().findViewById(R.id.InstructionsWebView);
        String inst = AppCommon.getUrlInstGet(0);
        assertEquals(inst + "?mode=riyousya_sijisyo&id=3&teikyou_id=" + p1ServiceId() + "&v=18004164", shadowOf(page).getLastLoadedUrl());
        plan.get().findViewById(R.id.historyViewButton).performClick();
        giveBack(v.service.get(), plan.get());
        ActivityController<? extends Activity> history = follow(v.service.get());
        page = history.get().findViewById(R.id.InstructionsWebView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals(inst + "?mode=riyousya_rireki&id=3&teikyou_id=" + p1ServiceId() + "&kid=7&v=18004164", url);
        shadowOf(page).getWebViewClient().onPageStarted(page, url, null);  // the server's page shows
        ((InstructionsActivity.JavaScriptCallback) shadowOf(page).getJavascriptInterface("android")).callPhone("tel:0312345678");
        Intent dial = shadowOf(history.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0312345678", dial.getDataString());
    }

    @Test
    public void aFetchedDocumentIsDeletedWithTheMenu() {
        Visit v = startVisit(true);
        v.service.get().getWindow().getDecorView().findViewWithTag("file").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView files = v.service.get().findViewById(R.id.listView2);
        files.performItemClick(files.getAdapter().getView(1, null, files), 1, 1);  // room.png
        ActivityController<? extends Activity> image = follow(v.service.get());
        File png = new File(image.get().getFilesDir(), "room.png");
        waitUntil(png::exists);
        assertEquals("2", server.requests("file_put.php").get(0).query.get("id"));
        ((Toolbar) v.service.get().findViewById(R.id.include1)).getMenu().performIdentifierAction(R.id.itemDelItems, 0);  // 取得ファイル削除
        shadowOf(Looper.getMainLooper()).idle();
        tapDialog("OK");
        assertFalse(png.exists());
    }
}
