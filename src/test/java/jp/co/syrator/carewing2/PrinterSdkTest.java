/*
 * Drives one end-of-visit print from the service top screen to the print screen and checks what
 * the printer SDK recorded. A bonded Bluetooth device and a stored printer number make the
 * unplanned-visit button start the print screen for result. The test then launches that screen
 * with the same intent and reads the job from Print.printed. A second launch with the
 * nearby-devices permission denied must not print until onRequestPermissionsResult reports it
 * granted, so the job count goes from 1 to 2.
 */
package jp.co.syrator.carewing2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager;

import com.epson.eposprint.Print;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Pattern;

/** A print screen built on a printer SDK, started where the app starts it, sends the record to its printer. */
public class PrinterSdkTest extends AppTestSupport {
    @Test
    public void endOfServicePrintsOnTheBondedEpsonPrinter() {
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("TM-P60II_0001");
        // The bonded set holds only this device, so the address at the head of the job shows the
        // screen took its printer from the bonded devices.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        ServiceTopActivity top = serviceTop();
        AppCommon.SettingPrinterNumber = 3; // TM-P60II, as the printer chooser stores it
        // The number is saved through the top screen's context before the click, so the print
        // screen it starts can read it back.
        AppCommon.savePrinterNumber(top);
        top.findViewById(R.id.unplannedButton).performClick();
        ShadowActivity.IntentForResult print = shadowOf(top).getNextStartedActivityForResult();
        assertEquals(PrintTMP602Activity.class.getName(), print.intent.getComponent().getClassName());
        // Clearing here makes index 0 this screen's job and lets the later counts start from zero.
        Print.printed.clear();
        PrintTMP602Activity screen = launch(PrintTMP602Activity.class, print.intent).get();
        // isFinishing right after launch means the screen sent its job and closed during its own
        // setup.
        assertTrue(screen.isFinishing());
        String job = Print.printed.get(0);
        assertTrue(job, job.startsWith("00:11:22:33:44:55\n"));
        assertTrue(job, job.contains("ID 0003 田中 ハナ 様\n"));
        String day = new SimpleDateFormat("yyyy年MM月dd日(E)").format(new Date());
        // Pattern.quote keeps the date's parentheses literal and (?s) lets .* cross the job's
        // newlines, so some line must be today's date followed directly by two HH:mm times joined
        // by ～.
        assertTrue(job, job.matches("(?s).*\n" + Pattern.quote(day) + "\\d\\d:\\d\\d～\\d\\d:\\d\\d\n.*"));

        // Without the nearby-devices permission the screen asks first and prints once it is granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        PrintTMP602Activity asking = launch(PrintTMP602Activity.class, print.intent).get();
        // Still one job: with the permission denied, the screen asks for it instead of printing.
        assertEquals(1, Print.printed.size());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        asking.onRequestPermissionsResult(CommonFragmentActivity.BLUETOOTH_REQUEST_CODE_FOR_TMP602,
                new String[] { Manifest.permission.BLUETOOTH_CONNECT }, new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(asking.isFinishing());
        assertEquals(2, Print.printed.size());
    }
}
