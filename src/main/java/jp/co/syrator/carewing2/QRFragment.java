/*
 * Starts a ZXing QR scan as soon as the fragment is created, using the support-fragment integrator
 * so that the scan result is routed back through this fragment.
 */
package jp.co.syrator.carewing2;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

public class QRFragment extends Fragment {
    public static QRFragment newInstance() {
        return new QRFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // QRコードの読み取りを開始する
        IntentIntegrator.forSupportFragment(this).initiateScan();
    }

}
