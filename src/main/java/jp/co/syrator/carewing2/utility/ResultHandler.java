/*
 * Callbacks that ImageDownloadTask invokes before downloading and with the results.
 */
package jp.co.syrator.carewing2.utility;

import android.graphics.Bitmap;

import java.util.List;

public interface ResultHandler {
    void beforeExecute();
    void onResultComplete(boolean success, List<Bitmap> bitmapList);
}
