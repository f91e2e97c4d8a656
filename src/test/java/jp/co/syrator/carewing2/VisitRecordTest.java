/*
 * Fills the service screen's tabs during a started visit, ends the visit and checks the fields of
 * the record the stub server stored, from check items, condition and vitals to notes with photos,
 * travel and the nursing site's costs, additions, medical and rehab tabs. The helpers open a tab
 * by tag and return its fragment's view, pick an entry of the latest list dialog, confirm a
 * quantity dialog, simulate a camera capture through the content resolver, and write photo files
 * named as the photo screen stores them. Most clicks are followed by idling the main looper so
 * that the dialogs and fragments they create exist before the next lookup.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** What the carer records during the visit goes out with the record at the end. */
public class VisitRecordTest extends AppTestSupport {
    /** Opens the service screen's tab with that tag and returns its page. */
    private static View tab(Visit v, String tag, Class<? extends Fragment> type) {
        // Clicking the tab by tag swaps in its fragment; idling the main looper commits that so
        // the fragment list below contains it.
        v.service.get().getWindow().getDecorView().findViewWithTag(tag).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first fragment of the requested class is returned; if none is found the test fails
        // with the class name.
        for (Fragment f : ((FragmentActivity) v.service.get()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Picks an entry of the choice list on screen. */
    private static void choose(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A null view is passed and the position doubles as the row id.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void checkItemsInstructionsAndConditionGoOutWithTheRecord() {
        Visit v = startVisit(true);
        TextView siji = tab(v, "siji", TabSijiFragment.class).findViewById(R.id.sijisyoText);
        assertTrue(siji.getText().toString().startsWith("入浴時は転倒に注意してください。"));
        tap(tab(v, "checks", TabCheckListFragment.class), "入浴");  // 入浴介助 was not given
        GridView conditions = tab(v, "yousu", TabYousuFragment.class).findViewById(R.id.gridView1);
        conditions.performItemClick(null, 0, 0);  // 顔色
        shadowOf(Looper.getMainLooper()).idle();
        choose(0);  // 良好
        endVisit(v);
        String[] r = server.storedResult("A", p1ServiceId());
        // Only item 1 is left once 入浴 is turned off, against the default "1 3" sent when the
        // checklist is not touched.
        assertEquals("1", r[4]);
        assertEquals("1;2;2", r[15]);
    }

    @Test
    public void vitalSignsGoOutWithTheRecord() {
        Visit v = startVisit(true);
        View vital = tab(v, "vital", TabVitalFragment.class);
        ((EditText) vital.findViewById(R.id.editText1)).setText("140");  // typed the wrong way round
        ((EditText) vital.findViewById(R.id.editText2)).setText("80");
        ((EditText) vital.findViewById(R.id.editText4)).setText("72");
        vital.findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose(5);  // a decimal alone is no temperature
        assertEquals(0f, AppCommon.getCurrentRecord(0).service.temperature, 0f);
        // Whole degrees and decimal are separate pickers: entry 3 of button1's list gives "36.",
        // and the decimal picked again afterwards completes the 36.5 sent.
        vital.findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose(3);  // 36.
        vital.findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose(5);
        // After the decimal is picked, button1 still shows only the whole part.
        assertEquals("36.", ((TextView) vital.findViewById(R.id.button1)).getText().toString());
        endVisit(v);
        String[] r = server.storedResult("A", p1ServiceId());
        // The order typed is kept: editText1's 140 goes to field 12 and editText2's 80 to field
        // 11, with no swap.
        assertEquals("72", r[10]);
        assertEquals("80", r[11]);
        assertEquals("140", r[12]);
        assertEquals("36.5", r[13]);
    }

    @Test
    public void aFixedPhraseAndAPhotoGoOutWithTheRecord() {
        Visit v = startVisit(true);
        View notes = tab(v, "tokki", TabTokkiFragment.class);
        tap(notes, "定例文");  // of the first note, 特記事項
        tapDialog("排泄");
        tapDialog("排便あり");
        assertEquals("排便あり", ((TextView) notes.findViewById(R.id.textView2)).getText().toString());
        notes.findViewById(R.id.PictureButton).performClick();
        ActivityController<? extends Activity> photos = follow(v.service.get());
        capture(photos, 64, 48);
        photos.get().findViewById(R.id.button2).performClick();  // 閉じる
        giveBack(v.service.get(), photos.get());
        endVisit(v);
        assertTrue(server.storedResult("A", p1ServiceId())[9].startsWith("排便あり"));
        // The photo taken for the first note is stored under note 0, index 0.
        assertNotNull(server.storedPhoto("A", p1ServiceId(), 0, 0));
    }

    /** On a dense screen: a capture the camera left empty saves no photo, and a photo smaller than the screen's target size is kept. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void anEmptyCaptureSavesNoPhotoAndASmallOneIsKept() {
        ShadowBitmapFactory.setAllowInvalidImageData(false);  // as on a device: no bytes, no picture
        Visit v = startVisit(true);
        tab(v, "tokki", TabTokkiFragment.class).findViewById(R.id.PictureButton).performClick();
        ActivityController<? extends Activity> photos = follow(v.service.get());
        File saved = new File(photos.get().getFilesDir(), "【0】" + p1ServiceId() + "#0.jpg");
        // Width 0 makes capture supply an empty stream, which must save nothing; width 1000 then
        // writes a 1000x600 JPEG that must be kept.
        for (int width : new int[] {0, 1000}) {
            capture(photos, width, 600);
            assertEquals(width > 0, saved.exists());
        }
    }

    /** 撮影 on the photo screen: the camera app writes a JPEG of that size (nothing for width 0) and returns. */
    private static void capture(ActivityController<? extends Activity> photos, int width, int height) {
        photos.get().findViewById(R.id.button1).performClick();  // 撮影
        // getNextStartedActivityForResult consumes the camera intent, so each capture in a loop
        // sees its own intent.
        Intent capture = shadowOf(photos.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // For width 0 nothing is compressed, so the stream handed to the app is empty.
        if (width > 0) Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // The resolver answers the output URI the app put in the intent with these bytes, as a
        // camera app writing to that URI would.
        shadowOf(photos.get().getContentResolver()).registerInputStreamSupplier((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                () -> new ByteArrayInputStream(jpeg.toByteArray()));
        photos.pause();  // the camera app is on top
        // The result is delivered while paused and followed by resume, the order in which a screen
        // returning from the camera runs.
        shadowOf(photos.get()).receiveResult(capture, Activity.RESULT_OK, null);
        photos.resume();
    }

    /** A photo of note 10 (a site with more notes) is neither note 1's on its photo screen nor sent as note 1's. */
    @Test
    public void anotherNotesPhotoStaysWithThatNote() throws IOException {
        Visit v = startVisit(true);
        File note10 = jpeg(v, "10.jpg");
        // The extras give site index 0 as a string, this visit's service ID and note number 1 as
        // an int.
        Intent note1 = new Intent().putExtra("put_jigyousho_id", "0").putExtra("put_service_id", p1ServiceId()).putExtra("put_tokki_no", 1);
        launch(Tokki_Camera_Activity.class, note1).get().findViewById(R.id.button2).performClick();  // 閉じる
        endVisit(v);
        assertNull(server.storedPhoto("A", p1ServiceId(), 1, 0));
        assertTrue(note10.exists());
    }

    /** The server refuses the note's first photo (an empty capture): the others are kept for a later send. */
    @Test
    public void aRefusedPhotoKeepsTheNotesOtherPhotos() throws IOException {
        Visit v = startVisit(true);
        // An empty file under the first capture's name is the photo the server refuses.
        assertTrue(new File(v.service.get().getFilesDir(), "【0】" + p1ServiceId() + "#0.jpg").createNewFile());
        File second = jpeg(v, "0_1.jpg");
        endVisit(v);
        // The second photo is still on disk after the end because the note's photos were not all
        // accepted.
        assertTrue(second.exists());
    }

    /** A photo file of this visit's record, named after the "#", as the photo screen stores it. */
    private static File jpeg(Visit v, String name) throws IOException {
        // The 【0】 prefix and the service ID before "#" tie the file to this visit's record; the
        // part after "#" is the name given.
        File f = new File(v.service.get().getFilesDir(), "【0】" + p1ServiceId() + "#" + name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    @Test
    public void travelGoesOutWithTheRecord() {
        Visit v = startVisit(true);
        View travel = tab(v, "idou_smp", TabIdouSmpFragment.class);
        travel.findViewById(R.id.tukin_chk).performClick();  // came from home
        ((EditText) travel.findViewById(R.id.idou_input_area)).setText("15");
        ((EditText) travel.findViewById(R.id.train_input)).setText("220");
        endVisit(v);
        String[] r = server.storedResult("A", p1ServiceId());
        // Field 51 is "t" for the ticked box, and fields 52 and 53 carry 15 and 220 as typed.
        assertEquals("t", r[51]);
        assertEquals("15", r[52]);
        assertEquals("220", r[53]);
    }

    /** Confirms the input dialog shown last with its quantity. */
    private static void enter(String quantity) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.quantityEditText)).setText(quantity);
        // The positive button commits the quantity; idling lets the list of rows update before the
        // test reads it.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nursingTabsGoOutWithTheRecord() {  // site H: a home-nursing visit, service code 961001
        // Site H's carer signs in; that site's visit shows the nursing tabs used below.
        ActivityController<StartActivity> start = loginAndTouchStaffCard("hoshi1", "pass9", "7531", "B2C3D4E5");
        waitUntil(() -> shadowOf(start.get()).peekNextStartedActivityForResult() != null);
        Visit v = startVisit(follow(start.get()), "99AABBCC", "山口 サダ 様", "看1");
        View costs = tab(v, "sajitu", TabSagakuJippiFragment.class);
        costs.findViewById(R.id.jippiAddButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose(0);  // 0001 おむつ代
        enter("3");
        ListView rows = costs.findViewById(R.id.listView1);
        // populateItems lays out the adapter's rows so getChildAt can find the first one.
        shadowOf(rows).populateItems();
        rows.getChildAt(0).findViewById(R.id.radioButton1).performClick();  // edit the row
        shadowOf(Looper.getMainLooper()).idle();
        // Editing goes through the same quantity dialog, so 4 replaces the earlier 3 instead of
        // adding a second row.
        enter("4");
        shadowOf(rows).populateItems();
        assertTrue(shownText(rows).startsWith("おむつ代\n4\n"));
        tab(v, "houkan_iryou_kasan", TabKasanCheckPageFragment.class).findViewById(R.id.kasanCheckBox2).performClick();  // 長時間
        View medical = tab(v, "iryou", TabIryouFragment.class);
        medical.findViewById(R.id.idouHButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose(1);  // 1 hour extra
        ((ViewGroup) ((ViewGroup) medical.findViewById(R.id.tableLayout1)).getChildAt(0)).getChildAt(0).performClick();  // 緊急訪問看護加算
        tab(v, "riha", TabRehabilitationFragment.class).findViewById(R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose(2);
        assertTrue(shownText(tab(v, "elapsed", TabElapsedTimeFragment.class)).contains("開始時刻"));
        ActivityController<? extends Activity> confirm = touchToEnd(v, "99AABBCC");
        waitUntil(confirm.get()::isFinishing);
        // The nursing record's ID replaces the first two characters of the ID p1ServiceId returns
        // with N1 and keeps the rest.
        String[] r = server.storedResult("H", "N1" + p1ServiceId().substring(2));
        // A single cost row, code 0001 with quantity 4, ending in a semicolon, shows the edit
        // replaced the row.
        assertEquals("1 0001 4 0 0;", r[38]);
        assertEquals("202", r[60]);
        // Field 35 holds twenty space-separated values: 60 and 1, then eighteen zeros, after the
        // extra hour and the first addition in the table were picked.
        assertEquals("60 1" + " 0".repeat(18), r[35]);
        assertEquals("2", r[37]);
    }
}
