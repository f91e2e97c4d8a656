/*
 * Tests AppCommon's saved and derived state. restart builds a fresh AppCommon over the same base
 * context and runs onCreate, so the assertions that follow it can only read what was written to
 * files and preferences. The tests cover four things: login, device auth, schedule and printer
 * choice surviving a restart; renumbering after connection 0 is deleted, including its record,
 * photos and backups; product-type flags; and how the reader screen and printer screen are chosen.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class AppCommonTest extends AppTestSupport {
    /** A process restart: a new Application instance over the same files and preferences. */
    private static void restart() {
        AppCommon app = new AppCommon();
        // attachBaseContext is protected and is normally called by the framework, so reflection
        // supplies the running application's base context.
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, app, "attachBaseContext",
                ClassParameter.from(Context.class, RuntimeEnvironment.getApplication().getBaseContext()));
        app.onCreate();
    }

    /** Login, device auth, the stored schedule and the printer chosen on the settings screen outlive the process. */
    @Test
    public void storedStateSurvivesRestart() throws Exception {
        signIn();
        OptionActivity option = launch(OptionActivity.class, new Intent()).get();
        Spinner printers = option.findViewById(R.id.spinner1);
        // Selects the printer entry whose label starts with VP208; the settings button then saves
        // it.
        for (int i = 0; i < printers.getCount(); i++) if (printers.getItemAtPosition(i).toString().startsWith("VP208")) printers.setSelection(i);
        option.findViewById(R.id.optionSettingButton).performClick();

        restart();
        // Confirms that getInstance now returns the restarted instance, not the one the test
        // started with.
        assertNotSame(RuntimeEnvironment.getApplication(), AppCommon.getInstance());
        assertEquals(server.rootUrl(), AppCommon.getUrlRoot(0));
        assertEquals("helper1", AppCommon.getLoginUserID(0));
        assertEquals(5, AppCommon.getConnStatus(0));
        assertFalse(AppCommon.getClientAuthCode(0).isEmpty());
        assertEquals("4A1B2C3D", AppCommon.getKaigosyaCard());
        assertEquals("田中 ハナ", AppCommon.getCurrentRecord(0).riyousyaDict.get(3).name);
        assertEquals(PrintVP208Activity.class, AppCommon.getPrinterActivity());
    }

    /** Deleting the first of two connections moves the second, its record and its photos to number 0. */
    @Test
    public void deletedConnectionRenumbersTheRest() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        signIn();
        // With one connection signed in, the first new id is 1.
        int added = AppCommon.getNewConnId();              // ConnectActivity's add, until device auth succeeds
        assertEquals(1, added);
        AppCommon.setLoginUserID(added, "aoba1");
        AppCommon.setUrlRoot(added, server.rootUrl("B"));
        AppCommon.setConnStatus(added, 5);
        AppCommon.getConnInfo(app, added).currentRecord = new UserDataBase(added);
        // Still 1: the connection being added is not counted before saveNewId.
        assertEquals(1, AppCommon.getConnInfoCountRecordedToAll());
        AppCommon.saveNewId();
        AppCommon.getCurrentRecord(added).Commit(app);
        AppCommon.getNewConnId();                          // a second add, cancelled at login
        // The cancelled second add is removed, so the connection screen lists exactly two rows.
        AppCommon.removeNewConnId();
        // A photo file whose name carries connection 1's prefix; after the deletion it must carry
        // connection 0's.
        new File(app.getFilesDir(), "【1】P9#0.jpg").createNewFile();
        AppCommon.getCurrentRecord(0).commitTemporaryFile(app);      // each has a started visit's backup
        AppCommon.getCurrentRecord(added).commitTemporaryFile(app);

        ConnectActivity screen = launch(ConnectActivity.class, new Intent()).get();
        RecyclerView list = screen.findViewById(R.id.connectRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // Deletes the first row. Idling the looper shows the confirmation dialog, whose positive
        // button is pressed next, and the looper is idled again to finish the deletion.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.deleteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        restart();
        assertEquals(1, AppCommon.getConnInfoCount(app));
        assertEquals("aoba1", AppCommon.getLoginUserID(0));
        assertEquals(server.rootUrl("B"), AppCommon.getUrlRoot(0));
        assertEquals(0, AppCommon.getCurrentRecord(0).getConnId());
        assertTrue(new File(app.getFilesDir(), "【0】P9#0.jpg").exists());
        // Nothing remains under index 1: neither the persistent file nor the backup checked below.
        assertFalse(new File(app.getFilesDir(), AppCommon.getPersistentName(1)).exists());
        UserDataBase backup = (UserDataBase) UserDataBase.LoadObject(app, AppCommon.getTempBackUpFileName(0));
        // User 3 belongs to site A, so her absence shows that the renumbered backup came from site
        // B.
        assertNull(backup.riyousyaDict.get(3));                      // site B's, not the deleted site's
        assertEquals(0, backup.getConnId());
        assertFalse(new File(app.getFilesDir(), AppCommon.getTempBackUpFileName(1)).exists());
    }

    /** Flavour from the stored product type; reader screen from the device's NFC/Bluetooth; printer screen from its number. */
    @Test
    public void flavourReaderAndPrinterFollowSettings() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(AppCommon.isCareWing());
        AppCommon.setPrefData("CarewingProductType", "orix");     // as RemoteSttings stores android.php's value
        assertTrue(AppCommon.isOrix());
        assertFalse(AppCommon.isCareWing() || AppCommon.isSmaCARE() || AppCommon.isSOMPO());
        // An "orix" product type fails checkAuthProductType("orix") but passes it for "cloudcare".
        assertFalse(AppCommon.checkAuthProductType("orix"));
        assertTrue(AppCommon.checkAuthProductType("cloudcare"));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // With NFC hardware the reader is NFCActivity. Without it, Bluetooth support leads to
        // RFIDActivity, and no Bluetooth leads to FeliCaActivity. With BeaconMode set, NFCActivity
        // is chosen even with neither.
        assertEquals(NFCActivity.class, AppCommon.getRFIDActivity(app));
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals(RFIDActivity.class, AppCommon.getRFIDActivity(app));
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(FeliCaActivity.class, AppCommon.getRFIDActivity(app));
        AppCommon.setPrefData("BeaconMode", true);
        assertEquals(NFCActivity.class, AppCommon.getRFIDActivity(app));

        // Printer number n maps to the class at index n here; number 0 gives null. Each failure
        // message is the printer's label from optionPrinterList.
        Class<?>[] expected = {null, PrintActivity.class, PrintPT200Activity.class, PrintTMP602Activity.class,
                PrintCMP30Activity.class, PrintSMS230iActivity.class, PrintVP208Activity.class, PrintBLM80Activity.class};
        String[] names = app.getResources().getStringArray(R.array.optionPrinterList);
        for (int n = 0; n < expected.length; n++) {
            AppCommon.SettingPrinterNumber = n;
            assertEquals(names[n], expected[n], AppCommon.getPrinterActivity());
        }
    }
}
