/*
 * Runs a QR code scan for a caller and returns the decoded text. onCreate picks the prompt from
 * the "type" extra, then either starts the scan at once or asks for the camera permission, in
 * which case onRequestPermissionsResult starts it after a grant. The scan runs through a zxing
 * IntentIntegrator, and its answer arrives in onActivityResult, which strips leading zeros for
 * types 0 and 1 and returns the text as the "CardID" extra before finishing.
 */
package jp.co.syrator.carewing2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.zxing.integration.android.IntentIntegrator;

public class QRReaderActivity extends FragmentActivity {

    private static final String[] PERMISSION_CAMERA = { Manifest.permission.CAMERA };
    private static final int CAMERA_REQUEST_CODE = 9;

    /**
     * onActivityResult handles only results that come back under this code.
     */
    public static final int REQUEST_CODE = 0xc0de;
    /**
     * Prompt chosen in onCreate, reused when a later permission grant starts the scan and in the
     * success log.
     */
    private String msg = "";
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCommon.init(this);

        super.onCreate(savedInstanceState);

        // インテントからパラメータの取得
        Intent intent = getIntent();
        mType = intent.getIntExtra("type", 0);
        // Any other type, negative ones included, takes the prompt from the "message" extra, which
        // is null when that extra is absent.
        switch (mType) {
            case 0:
                msg = "利用者コードを読み取ってください";
                break;
            case 1:
                msg = "担当者コードを読み取ってください";
                break;
            default:
                msg = intent.getStringExtra("message");
                break;
        }

        if (RuntimePermissionUtils.hasSelfPermission(this, PERMISSION_CAMERA)) {
            // 許可されている時の処理
            if (savedInstanceState == null) {
                launchQRCodeReader(msg);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 許可を求める
                this.requestPermissions(PERMISSION_CAMERA, CAMERA_REQUEST_CODE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CAMERA_REQUEST_CODE) {
            // An empty result array means the request was interrupted; nothing happens and the
            // activity stays open.
            if (grantResults.length > 0) {
                if (!RuntimePermissionUtils.checkGrantResults(grantResults)) {
                    // それでも拒否された時の対応
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        // A false rationale after a denial means the user chose not to be asked
                        // again, so a dialog naming the camera and QR reading is shown instead of
                        // finishing.
                        if (!this.shouldShowRequestPermissionRationale(permissions[0])) {
                            // チェックボックス付きで拒否された場合
                            RuntimePermissionUtils.RuntimePermissionAlertDialogFragment.showAlertDialog(getFragmentManager(), "カメラ", "QRコード読み取り");
                        } else {
                            finish();
                            Toast.makeText(getApplicationContext(),"本機能を使用する場合は端末の「カメラ」の権限を許可する必要があります",Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    launchQRCodeReader(msg);
                }
            }
        }
    }

    // カメラの有無を確認
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // カメラの存在が確認できた
            return Camera.getNumberOfCameras() > 0;
        } else {
            // カメラが見つからない場合
            return false;
        }
    }

    // QRコード読み取り
    private void launchQRCodeReader(String msg) {
        MyLog.out(this, this.getString(R.string.MyLogOutQRReaderAuthCamera));

        // 読み取り開始
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.setCaptureActivity(CaptureActivityPortrait.class);
        integrator.setOrientationLocked(false);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        integrator.setPrompt(msg);
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                MyLog.out(this, this.getString(R.string.MyLogOutQRReaderAuthSuccess) + msg);

                String result = intent.getStringExtra("SCAN_RESULT");
                String bar_code = result;
                Intent data = new Intent();
                if (mType == 0 || mType == 1) {
                    // For example "000123" becomes "123"; other types return the text exactly as
                    // scanned.
                    bar_code = zerosuppress(bar_code) ;
                }
                data.putExtra("CardID", bar_code) ;
                setResult(RESULT_OK, data);
                finish();
            } else {
                // Without setResult the caller receives RESULT_CANCELED and no data.
                finish();
            }
        }
    }

    // ゼロサプレス
    private String zerosuppress(String bar_code) {
        int i;
        // The loop stops at the first character that is not '0', so "00A0" gives "A0" and "000"
        // gives an empty string.
        for (i = 0; i != bar_code.length(); i++) {
            if (bar_code.charAt(i) != '0')
                break;
        }
        return bar_code.substring(i) ;
    }
}
