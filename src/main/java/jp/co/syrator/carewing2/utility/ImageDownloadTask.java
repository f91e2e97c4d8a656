/*
 * Downloads each URL in the list on an AsyncTask background thread and turns each response stream
 * into a Bitmap. A handler that implements ResultHandlerWithBackGroundProcess decodes the stream
 * itself; otherwise BitmapFactory does. The handler hears beforeExecute first and then
 * onResultComplete with the success flag and the list, both on the UI thread.
 */
package jp.co.syrator.carewing2.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageDownloadTask extends AsyncTask<Void, Void, List<Bitmap>> {

    private ResultHandler mHandler;
    private List<String> mUrls;
    /**
     * Set in doInBackground and read in onPostExecute; it becomes false as soon as any URL throws.
     */
    private boolean isSuccess;

    public ImageDownloadTask(List<String> urls, ResultHandler handler) {
        mHandler = handler;
        mUrls = urls;
    }

    public ImageDownloadTask(String url, ResultHandler handler) {
        mUrls = new ArrayList<>();
        mUrls.add(url);
        mHandler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mHandler != null)
            mHandler.beforeExecute();
    }

    @Override
    protected void onPostExecute(List<Bitmap> images) {
        super.onPostExecute(images);
        if (mHandler != null)
            mHandler.onResultComplete(isSuccess, images);

    }

    @Override
    protected List<Bitmap> doInBackground(Void... params) {
        return downloadImages();
    }

    public List<Bitmap> downloadImages() {
        List<Bitmap> result = null;
        // A null or empty URL list yields null and leaves isSuccess false.
        if (mUrls == null || mUrls.isEmpty()) {
            return null;
        }else{
            isSuccess = true;
            result = new ArrayList<>();
        }
        InputStream inputStream = null;
        HttpURLConnection connection = null;
        for (int i = 0; i < mUrls.size(); i++) {
            String api = mUrls.get(i);
            // A null or empty URL ends the whole batch with null, discarding images already
            // fetched.
            if (api == null || api.isEmpty()) {
                return null;
            }

            try {
                URL url = new URL(api);
                connection = (HttpURLConnection)  url.openConnection();
                inputStream = connection.getInputStream();
                Bitmap bitImage;
                if (mHandler != null && mHandler instanceof ResultHandlerWithBackGroundProcess) {
                    bitImage = ((ResultHandlerWithBackGroundProcess) mHandler).onStreamDelegate(inputStream);
                } else{
                    bitImage =  BitmapFactory.decodeStream(inputStream);
                }
                // decodeStream can return null, and that null is still added; a URL that throws
                // adds nothing, so after a failure the list is shorter than mUrls.
                result.add(bitImage);
            } catch (Exception e) {
               isSuccess = false;
            } finally {
                // The stream and connection are released after every URL, whether it succeeded or
                // not.
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (connection != null) {
                        connection.disconnect();
                    }
                } catch (IOException ignored) {

                }
            }
        }
        return result;
    }
}
