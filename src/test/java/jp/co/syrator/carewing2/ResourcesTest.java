/*
 * Checks screens against the app's resources. The licence test reads third_party_license.json from
 * the assets and compares the list screen's row count, its first row's name and the dialog's
 * licence text with the asset's entries. The start-up test launches each screen with an empty
 * intent on an empty store and collects the failures instead of stopping at the first, so one run
 * reports every screen that throws.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ResourcesTest extends AppTestSupport {
    /** ライセンス情報 lists every library of the asset; a tap shows its licence. */
    @Test
    public void licenceScreenListsTheAsset() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets().open("third_party_license.json");
        // The bytes are decoded as UTF-8, so the library names compare equal to what the screen
        // shows.
        JSONArray libs = new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("third_party");
        ShowLicenseActivity screen = launch(ShowLicenseActivity.class, new Intent()).get();
        RecyclerView list = screen.findViewById(R.id.rcv_license_code);
        // One row for each entry of the third_party array.
        assertEquals(libs.length(), list.getAdapter().getItemCount());
        TextView first = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_lib_name);
        assertEquals(libs.getJSONObject(0).getString("nameLib"), first.getText().toString());
        first.performClick();
        Dialog licence = ShadowDialog.getLatestDialog();
        // The dialog shows the urlLicense field of the tapped entry.
        assertEquals(libs.getJSONObject(0).getString("urlLicense"), ((TextView) licence.findViewById(R.id.textLicenseLib)).getText().toString());
    }

    /** Every screen (JOBS.md §2.1, and the first-letter screens) that needs no stored record sets up with its layout. */
    @Test
    public void screensStartOnAnEmptyStore() {
        // the two connection-list screens first: ClientAuthActivity makes a connection 0 (its client id)
        List<Class<? extends Activity>> screens = Arrays.asList(ConnectActivity.class, SendDataActivity.class,
                StartActivity.class, LoginActivity.class, QRReaderActivity.class, CaptureActivityPortrait.class, ClientAuthActivity.class, NFCActivity.class, FeliCaActivity.class,
                ServiceConfirmActivity.class, SignatureActivity.class, InstructionsActivity.class, Tokki_Camera_Activity.class,
                PreviewImageActivity.class, WebViewActivity.class, OptionActivity.class, ShowLicenseActivity.class,
                TerumoActivity.class, NotifyDialogActivity.class, PushReceiveActivity.class, HelperSelectActivity.class,
                SelectFirstLetterActivity.class, SelectUsersInfoActivity.class, SelectFirstLetter4AnpiKakuninActivity.class);
        List<String> failed = new ArrayList<>();
        // Each screen is launched in list order with a fresh, empty intent.
        for (Class<? extends Activity> screen : screens) setUp(screen, new Intent(), failed);
        // ShowFileActivity is launched with the extras it reads, so it gets its own call.
        setUp(ShowFileActivity.class, new Intent().putExtra("file_id", 1).putExtra("file_name", "careplan.pdf")
                .putExtra("file_type", "application/pdf").putExtra("file_descript", "居宅サービス計画書"), failed);
        // Comparing the list's text with "[]" puts every failing screen and its exception in the
        // failure message.
        assertEquals("[]", failed.toString());
    }

    /**
     * Only a RuntimeException is caught and recorded; an Error, such as a failed assertion, still
     * stops the test.
     */
    private static void setUp(Class<? extends Activity> screen, Intent intent, List<String> failed) {
        try {
            launch(screen, intent);
        } catch (RuntimeException e) {
            failed.add(screen.getSimpleName() + ": " + e);
        }
    }
}
