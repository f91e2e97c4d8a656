/*
 * Barcode capture screen that inherits all behaviour from the scanner library's CaptureActivity.
 */
package jp.co.syrator.carewing2;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {
}
