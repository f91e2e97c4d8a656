/*
 * Reads a measuring device over NFC and returns its first stored reading to the caller. onResume
 * turns on foreground dispatch so tags reach this activity through onNewIntent, onPause turns it
 * off, and onNewIntent posts the intent to nfcTransVi. nfcTransVi identifies the device from the
 * tag's UID bytes and runs a connect, register, read-all, clock-write and release exchange through
 * the matching device class. It then parses the collected pages and, if a first record exists,
 * puts its values on the intent, sets it as the result and finishes. Failures are reported as
 * toasts chosen by how far the read got.
 */
package jp.co.syrator.carewing2;

import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.List;

public class TerumoActivity extends AppCompatActivity {

    /**
     * The next three values are compared with the device value taken from the UID's eighth byte;
     * MANUFACTURECODE is compared with the first two UID bytes.
     */
    private static final int BLOODGLUCOSEMETER = 0;
    private static final int THERMOMETER = 4;
    private static final int BLOODPRESSUREMETER =5;
    private static final int MANUFACTURECODE = 0x03fe;

    Button button;
    NfcAdapter mNfcAdatpter;
    EditText editText;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terumo);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // アダプター取得
        mNfcAdatpter = NfcAdapter.getDefaultAdapter(this);

        if (mNfcAdatpter != null) {
            if (mNfcAdatpter.isEnabled()) {
                // NFC機能ON
                Intent i = new Intent(this, getClass());
                // The intent reopens this same class with SINGLE_TOP, so a scanned tag is
                // delivered to onNewIntent of the running instance instead of starting a new one.
                i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent pi;
                // Android 12(S)以上
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android 12 a PendingIntent must state its mutability; it is made
                    // mutable so the system can add the tag extras to it.
                    pi = PendingIntent.getActivity(this.getApplicationContext(), 0, i, PendingIntent.FLAG_MUTABLE);
                } else {
                    pi = PendingIntent.getActivity(this.getApplicationContext(), 0, i, 0);
                }
                // With null filters and tech lists, every discovered tag is sent to this activity
                // while it is in the foreground.
                mNfcAdatpter.enableForegroundDispatch(this, pi, null, null);
            } else {
                // NFC機能OFF
                Toast.makeText(this, "NFC機能をONにしてください", Toast.LENGTH_SHORT).show();
            }
        } else {
            // NFC未搭載
            Toast.makeText(this, "この端末はNFC未搭載です", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPause() {
        // Foreground dispatch may only be active while the activity is resumed, so it is switched
        // off here, before super.onPause, mirroring onResume.
        if (mNfcAdatpter != null) {
            mNfcAdatpter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // The read runs in a later main-thread message, after onNewIntent has returned, rather
        // than inside it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                nfcTransVi(intent);
                Log.d("読み込みました", "aaa");
            }
        });
    }

    private void nfcTransVi(Intent intent) {
        // viLeg records how far the read got and picks the catch message. It is 0 while reading
        // the tag and UID (for example a missing tag or a UID shorter than eight bytes), 1 once
        // the maker code matched and through the glucose meter path, and 2 inside the thermometer
        // and pressure meter paths.
        Integer viLeg = null;

        try {
            Toast.makeText(this, "読み取りました", Toast.LENGTH_SHORT).show();
            viLeg = 0;
            Tag tagNotConnect = (Tag) (intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
            byte[] uid = tagNotConnect.getId();

            // The first two UID bytes form a big-endian code; bytes 0x12 and 0x34 give 0x1234.
            int iMagucod = ((int) (uid[0] & 0xff) << 8) + ((int) (uid[1] & 0xff));
            // only the low byte of the summed value is kept
            int iCheckId = (((int) (uid[4] & 0xff) << 24) + ((int) (uid[5] & 0xff) << 16) +
                    ((int) (uid[6] & 0xff) << 8) + uid[7]) & 0xff;

            // iCheckId reduces to uid[7] & 0xff, because the shifted terms only touch higher bits;
            // a last byte of 5 selects the pressure meter. A non-matching code or an unlisted
            // value falls through with no further message.
            if (iMagucod == MANUFACTURECODE) {
                Toast.makeText(this, "テルモの機器です。", Toast.LENGTH_SHORT).show();
                viLeg = 1;

                switch (iCheckId) {
                    case BLOODGLUCOSEMETER:
                        viLeg = 1;
                        BloodGlucoseMeter bloodGlucoseMeter = new BloodGlucoseMeter();

                        BloodGlucoseMeterData bloodGlucoseMeterData = new BloodGlucoseMeterData();

                        // Each device path keeps the same order: connect, register exchange, read
                        // all pages with acknowledgements, write the clock, release and close. The
                        // thermometer and pressure meter also clear the history before the clock
                        // write. Parsing happens only after close.
                        bloodGlucoseMeter.connect(tagNotConnect, uid);

                        bloodGlucoseMeter.parseRegisterRes(bloodGlucoseMeterData,bloodGlucoseMeter.transViRegisterComm(bloodGlucoseMeter.getRegisterCmd()));
                        List readall2 = bloodGlucoseMeter.transViComm(
                                bloodGlucoseMeter.getReadAllDataCmd(),
                                bloodGlucoseMeter.getAckRequestCmd()
                        );
                        bloodGlucoseMeter.transViComm(bloodGlucoseMeter.getWriteClockCmd());

                        byte[] cmd=  bloodGlucoseMeter.getReleaseCmd();

                        bloodGlucoseMeter.transViReleaseComm(cmd);

                        bloodGlucoseMeter.close();
                        // Each response page is given 192 bytes in the buffer; countAndConcatenate
                        // fills the buffer and returns the record count used to size the array.
                        byte[] reads = new byte[readall2.size() * 192];
                        BloodGlucoseMeterData[] bgmd = new BloodGlucoseMeterData[bloodGlucoseMeter.countAndConcatenate(readall2, reads)];
                        bloodGlucoseMeter.initializer(bgmd);
                        bloodGlucoseMeter.parseReadAllDataRes(bgmd,reads);

                        viLeg = 1;
                        // The loop runs once and looks only at record 0. If the count is zero,
                        // indexing it throws and the catch shows the message for the current
                        // viLeg.
                        for (int a = 0; a <= 0; a++) {
                            if (bgmd[a] != null) {
                                Integer bgmVal;
                                bgmVal = bgmd[a].getmGlucoValue();
                                Log.d("血糖値：",String.valueOf(bgmVal));
                                // The received NFC intent is reused as the result intent; the
                                // glucose value goes under "blood".
                                intent.putExtra("blood",bgmVal);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                        break;
                    case THERMOMETER:
                        Toast.makeText(this, "体温計です。", Toast.LENGTH_SHORT).show();
                        viLeg = 2;
                        Thermometer thermometer = new Thermometer();
                        ThermometerData thermometerData = new ThermometerData();
                        thermometer.connect(tagNotConnect, uid);

                        thermometer.parseRegisterRes(thermometerData,thermometer.transViRegisterComm(thermometer.getRegisterCmd()));
                        List readall4 = thermometer.transViComm(
                                thermometer.getReadAllDataCmd(),
                                thermometer.getAckRequestCmd()
                        );
                        thermometer.transViComm(thermometer.getClearHistoryCmd());
                        thermometer.transViComm(thermometer.getWriteClockCmd());

                        byte[] cmd1 = thermometer.getReleaseCmd();
                        thermometer.transViReleaseComm(cmd1);

                        thermometer.close();
                        byte[] reads1 = new byte[readall4.size() * 192];
                        ThermometerData[] trmd = new ThermometerData[thermometer.countAndConcatenate(readall4, reads1)];
                        thermometer.initializer(trmd);
                        thermometer.parseReadAllDataRes(trmd,reads1);
                        viLeg = 2;

                        for (int a = 0; a <= 0; a++) {
                            if (trmd[a] != null) {
                                Integer taion = trmd[a].getmBodyTemp();
                                // The stored temperature is in hundredths: 3652 becomes 36.52 and
                                // is formatted as "36.5" under "taionkei".
                                Double taionPlus = ((double) taion) / 100.0;
                                Log.d("体温：", String.format("%.1f",taionPlus));
                                taion = trmd[0].getmBodyTemp();
                                Double taionAry = ((double) taion) / 100.0;
                                intent.putExtra("taionkei",String.format("%.1f",taionAry));
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                        break;
                    case BLOODPRESSUREMETER:
                        viLeg = 2;
                        Toast.makeText(this, "血圧計です。", Toast.LENGTH_SHORT).show();
                        BloodPressureMeter bloodPressureMeter = new BloodPressureMeter();
                        BloodPressureMeterData bloodPressureMeterData = new BloodPressureMeterData();
                        bloodPressureMeter.connect(tagNotConnect, uid);

                        bloodPressureMeter.parseRegisterRes(bloodPressureMeterData,bloodPressureMeter.transViRegisterComm(bloodPressureMeter.getRegisterCmd()));
                        List readall3 = bloodPressureMeter.transViComm(
                                bloodPressureMeter.getReadAllDataCmd(),
                                bloodPressureMeter.getAckRequestCmd()
                        );
                        bloodPressureMeter.transViComm(bloodPressureMeter.getClearHistoryCmd());
                        bloodPressureMeter.transViComm(bloodPressureMeter.getWriteClockCmd());

                        byte[] cmd2 = bloodPressureMeter.getReleaseCmd();

                        bloodPressureMeter.transViReleaseComm(cmd2);

                        bloodPressureMeter.close();
                        byte[] reads2 = new byte[readall3.size() * 192];
                        BloodPressureMeterData[] bpmd = new BloodPressureMeterData[bloodPressureMeter.countAndConcatenate(readall3, reads2)];
                        bloodPressureMeter.initializer(bpmd);
                        bloodPressureMeter.parseReadAllDataRes(bpmd,reads2);

                        for (int a = 0; a <= 0; a++) {
                            if (bpmd[a] != null) {
                                Integer bpSystolic;
                                Integer bpDiastolic;
                                Integer bpPulse;
                                bpSystolic = bpmd[0].getmSystolicBp();
                                bpDiastolic = bpmd[0].getmDiastolicBp();
                                bpPulse = bpmd[0].getmPulse();
                                Log.d("血圧上：",String.valueOf(bpSystolic));
                                Log.d("血圧下：",String.valueOf(bpDiastolic));
                                Log.d("脈拍：",String.valueOf(bpPulse));
                                // Systolic, diastolic and pulse go under "blood1", "blood2" and
                                // "blood3" as Integer extras.
                                intent.putExtra("blood1",bpSystolic);
                                intent.putExtra("blood2",bpDiastolic);
                                intent.putExtra("blood3",bpPulse);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                        break;
                }
            }
        } catch (Exception e) {
            switch (viLeg) {
                case 0:
                    Toast.makeText(this, "規格外のNFCです", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(this, "通信に失敗しました", Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(this, "読取りに失敗しました", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(this, "エラーが発生しました", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }


    /**
     * Decodes a response: a command id from bytes 2 and 3, a type value that reduces to
     * response[9] & 0xff, and a status from byte 17. It reports 成功 only when the id and type equal
     * req1 and req2 and the status is 0. A response shorter than 18 bytes throws.
     */
    private String checkResult(byte[] response, int req1, int req2) {
        int cmdId = ((int) (response[2] & 0xff) << 8) + (response[3] & 0xff);
        int memtype = (((int) (response[6] & 0xff) << 24) + ((int) (response[7] & 0xff) << 16) +
                ((int) (response[8] & 0xff) << 8) + response[9]) & 0xff;
        int statusCod = (response[17] & 0xff);

        return (cmdId == req1 && memtype == req2 && statusCod == 0) ? "成功" : "失敗";
    }

    /**
     * Calendar.MONTH counts from 0, so 1 is added; each field is zero-padded, so hour 9 and minute
     * 5 print as 09:05.
     */
    private String appendYYYYMMDDhhmmss(Calendar cal) {
        String ret = "";
        ret += String.format("%04d %02d/%02d %02d:%02d:%02d",
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
        return ret;
    }
}
