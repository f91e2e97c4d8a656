package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** J15, J16: the user's pages and documents during a visit. */
public class VisitPagesTest extends AppTestSupport {
    @Test
    public void carePlanAndHistoryPagesOpenAndThePageCanDial() {
        Visit v = startVisit();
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

    /** Taps a row of the file tab and returns the screen that shows the file. */
    private static ActivityController<? extends Activity> open(Visit v, ListView files, int position) {
        View row = files.getAdapter().getView(position, null, files);
        files.performItemClick(row, position, position);
        return follow(v.service.get());
    }

    @Test
    public void theUsersDocumentsAreFetchedShownAndDeleted() {
        Visit v = startVisit();
        v.service.get().getWindow().getDecorView().findViewWithTag("file").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView files = v.service.get().findViewById(R.id.listView2);
        assertEquals(2, files.getAdapter().getCount());
        ActivityController<? extends Activity> pdf = open(v, files, 0);  // careplan.pdf
        waitUntil(() -> String.valueOf(pdf.get().getTitle()).endsWith("1 / 1"));
        ActivityController<? extends Activity> image = open(v, files, 1);  // room.png
        File png = new File(image.get().getFilesDir(), "room.png");
        waitUntil(png::exists);
        assertEquals("2", server.requests("file_put.php").get(1).query.get("id"));
        ((Toolbar) v.service.get().findViewById(R.id.include1)).getMenu().performIdentifierAction(R.id.itemDelItems, 0);
        shadowOf(Looper.getMainLooper()).idle();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(png.exists());
        assertFalse(new File(image.get().getFilesDir(), "careplan.pdf").exists());
    }
}
