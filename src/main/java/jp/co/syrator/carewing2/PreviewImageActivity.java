/*
 * Shows one image, named by intent extras, in an ImageView. onCreate reads the path and a remote
 * flag; a remote path is fetched by ImageDownloadTask behind a progress dialog with a failure
 * alert, while a local one is opened from the app's private files. Both routes decode through
 * decodeStream, which buffers the bytes, and resizeByteArray, which downsamples using
 * caculateSize, before setBitMap displays the result.
 */
package jp.co.syrator.carewing2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import jp.co.syrator.carewing2.utility.ImageDownloadTask;
import jp.co.syrator.carewing2.utility.ResultHandlerWithBackGroundProcess;

public class PreviewImageActivity extends CommonFragmentActivity {

    public static final String PARAM_IMAGE_PATH = "PARAM_IMAGE_PATH";
    public static final String PARAM_REMOTE_FLAG = "PARAM_REMOTE_FLAG";

    /**
     * Bounds used to pick the sample size, so large images are not decoded at full size.
     */
    public static final int REQ_WIDTH = 800;
    public static final int REQ_HEIGHT = 600;

    private static final int DIALOG_ORIGINAL_LOAD_FAILURE = 202;

    String path = "";
    ImageView previewImage;
    boolean isRemote;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_preview_image);

        path = getIntent().getStringExtra(PARAM_IMAGE_PATH);
        previewImage = (ImageView) findViewById(R.id.preview_image);
        isRemote = getIntent().getBooleanExtra(PARAM_REMOTE_FLAG, false);
        setLocalImage();

    }

    private void setLocalImage() {
        // 画像パスが無い場合は何もしない
        if (path == null || path.isEmpty()) {
            return;
        }
        if (isRemote) {
            ImageDownloadTask task = new ImageDownloadTask(path, new ResultHandlerWithBackGroundProcess() {
                @Override
                public void onResultComplete(boolean result, List<Bitmap> items) {
                    dismissProgressDialog();
                    if (result) {
                        // A successful result with no bitmaps leaves the view unchanged; only a
                        // false result shows the alert.
                        if (!items.isEmpty()) {
                            setBitMap(items.get(0));
                        }
                    } else {
                        showAlertOriginalImageLoadFailure();
                    }
                }

                @Override
                public void beforeExecute() {
                    showProgressDialog("画像", "ローディング中", false);
                }

                @Override
                public Bitmap onStreamDelegate(InputStream is) {
                    return decodeStream(is, REQ_WIDTH, REQ_HEIGHT);
                }
            });
            task.execute();
        }
        else {
            // ローカルファイルから読み込む
            InputStream is = null;
            try {
                is = openFileInput(path);
                Bitmap bitmap = decodeStream(is, REQ_WIDTH, REQ_HEIGHT);
                setBitMap(bitmap);
            } catch (FileNotFoundException e) {
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    /** 画像読み込みエラーの表示 */
    private void showAlertOriginalImageLoadFailure() {
        sendMessage(DIALOG_ORIGINAL_LOAD_FAILURE,
        MyDialog.newArgs(
                0,
                getApplicationContext().getString(
                        R.string.image_failure_title),
                getApplicationContext().getString(
                        R.string.image_remote_original_failure),
                "OK", null, null));
    }

    void setBitMap(Bitmap bitmap) {
        if (bitmap != null && previewImage != null) {
            previewImage.setImageBitmap(bitmap);
        }
    }

    public Bitmap decodeStream(InputStream is, int reqWidth, int reqHeight) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            byte[] data = new byte[1024];
            int len = 0;
            // The whole stream is buffered in 1 KB chunks so it can be decoded twice; this method
            // does not close is, the caller does.
            while ((len = is.read(data)) > 0) {
                os.write(data, 0 , len);
            }
            return resizeByteArray(os.toByteArray(), reqWidth, reqHeight);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Bitmap resizeByteArray(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options opt = new BitmapFactory.Options();

        opt.inJustDecodeBounds = true;
        // First pass reads only the dimensions into outWidth and outHeight without allocating
        // pixels; undecodable data leaves them at -1, giving size 1 and a null result.
        BitmapFactory.decodeByteArray(data, 0, data.length, opt);
        opt.inSampleSize = caculateSize(opt, reqWidth, reqHeight);
        opt.inJustDecodeBounds = false;

        return BitmapFactory.decodeByteArray(data, 0, data.length, opt);
    }

    public int caculateSize(BitmapFactory.Options opt, int reqWidth, int reqHeight) {
        int width = opt.outWidth;
        int height = opt.outHeight;
        int size = 1;;
        // Divides the shorter side by its bound: 3200x2400 gives round(2400/600) = 4, decoding
        // about 800x600, and 1200x1600 gives round(1200/800) = 2. A very wide image such as
        // 1000x200 gives 0, which BitmapFactory treats as 1, and sizes that are not powers of two
        // are rounded down by the decoder.
        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                size = Math.round((float)height/(float)reqHeight);
            } else {
                size = Math.round((float)width/(float)reqWidth);
            }
        }
        opt.inSampleSize = size;
        opt.inJustDecodeBounds = false;
        return size;
    }
}
