/*
 * Lets the handler decode each downloaded stream itself, on the background thread.
 */
package jp.co.syrator.carewing2.utility;

import android.graphics.Bitmap;

import java.io.InputStream;

public interface ResultHandlerWithBackGroundProcess extends ResultHandler{
    Bitmap onStreamDelegate(InputStream inputStream);
}
