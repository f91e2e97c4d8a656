/*
 * Robolectric test that opens both attachments on the file tab of a service screen. Each row click
 * queues a ShowFileActivity intent, which the test launches itself. It waits for the PDF or image
 * to load, then checks that the stored file's length equals the size sent in the intent.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.github.barteksc.pdfviewer.PDFView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

/** The file tab's attachments, fetched from the server, open in the PDF and image viewers. */
public class FileViewerTest extends AppTestSupport {
    @Test
    public void attachedPdfAndImageOpen() {
        ServiceTopActivity top = serviceTop(); // user 3 has careplan.pdf and room.png
        ViewPager pager = top.findViewById(R.id.pager);
        // Turns to the tab titled ファイル, wherever it sits among the pages.
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
            if ("ファイル".contentEquals(pager.getAdapter().getPageTitle(i))) pager.setCurrentItem(i);
        // fileList is null until the file tab's fragment has a view, so this polls until the list
        // exists.
        waitUntil(() -> fileList(top) != null);
        ListView list = fileList(top);
        assertEquals(2, list.getAdapter().getCount());
        for (int row = 0; row < 2; row++) {
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            ShadowActivity.IntentForResult open = shadowOf(top).getNextStartedActivityForResult();
            // Nothing launches the activity started for result, so the test builds the viewer from
            // the same intent.
            ShowFileActivity viewer = launch(ShowFileActivity.class, open.intent).get();
            String name = open.intent.getStringExtra("file_name");
            if (name.equals("careplan.pdf")) {
                PDFView pdf = viewer.findViewById(R.id.mPDFView);
                // The PDF loads asynchronously; the document metadata is null until loading ends.
                waitUntil(() -> pdf.getDocumentMeta() != null);
                assertEquals(1, pdf.getDocumentMeta().pageCount);
                assertEquals("careplan.pdf 1 / 1", viewer.getTitle().toString());
            } else {
                PhotoView photo = viewer.findViewById(R.id.photo_view);
                waitUntil(() -> photo.getDrawable() != null);
            }
            // The viewer stores the file in its files directory, and its length must match the
            // file_size extra.
            assertEquals(open.intent.getLongExtra("file_size", 0), new File(viewer.getFilesDir(), name).length());
        }
        // Two files were opened, and two file_put.php requests were made.
        assertEquals(2, server.requests("file_put.php").size());
    }

    private static ListView fileList(ServiceTopActivity top) {
        for (Fragment f : top.getSupportFragmentManager().getFragments())
            if (f instanceof TabFileFragment && f.getView() != null) return f.getView().findViewById(R.id.listView2);
        return null;
    }
}
