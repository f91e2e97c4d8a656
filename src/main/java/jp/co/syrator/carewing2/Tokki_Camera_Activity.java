/*
 * Captures, stores, shows, rotates and deletes the photos attached to one record, identified by
 * jigyousho_id, service_id and tokki_no, and can also show images the server holds for that
 * record. onCreate reads the intent extras and builds list_img_uri: server entries come first,
 * then local files. onResume calls initUi, which either downloads the current entry's thumbnail or
 * decodes its private file into imageView2. A capture starts at button1 or btAdd and goes through
 * addImages, the permission check and big_camera. The result reaches onActivityResult, where
 * setDataFromCaptureScreen fills img with compressed JPEG bytes, which are then written under a
 * file name derived from the record prefix. imageIndex, list_img_uri, img, local_img and the
 * capture flags are the state these steps share.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.syrator.carewing2.utility.ImageDownloadTask;
import jp.co.syrator.carewing2.utility.ResultHandler;
import jp.co.syrator.carewing2.utility.TokkiImageUtility;

/**
 * Calls such as showProgressDialog, dismissProgressDialog and sendMessage, and the
 * PERMISSION_BIG_CAMERA_* arrays, are inherited rather than declared here.
 */
public class Tokki_Camera_Activity extends CommonFragmentActivity {

    /**
     * Request code for the camera intent; onActivityResult acts only on results that carry this
     * code.
     */
    static final int REQUEST_CAPTURE_IMAGE = 161;
    /**
     * Request code for PreviewImageActivity; onActivityResult has no branch for it, so returning
     * from the preview only goes through onResume.
     */
    private static final int REQUEST_VIEW_ORIGINAL_IMAGE = 1048;


    private Bitmap picture;
    private Uri mImageUri; // 撮影した画像のUri
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button btAdd;

    private ImageView imageView1;
    private ImageView imageView2;
    private TextView text_view;
    String jigyousho_id = "0";
    String service_id = "20170203";
    int tokki_no = 0;
    int kaigosya_id = 0;
    Bitmap local_img = null;

    private ImageView btNextImage;
    private ImageView btPrevImage;
    private TextView pageNumber;
    private View imgNav;

    /**
     * Order matters: entry i of the server images corresponds to file suffix i (none for 0), and
     * imageIndex points into this list.
     */
    private List<TokkiImage> list_img_uri = new ArrayList<>();
    /**
     * Position of the image being shown. It is saved and restored across recreation so that initUi
     * reloads the same entry.
     */
    private int imageIndex = 0;
    /**
     * Set by btAdd so that the next capture is appended as a new file. It is cleared after the
     * append, on a cancelled capture, or when the photo cannot be read.
     */
    private boolean captureFromAddButtonFlg = false;
    /**
     * Set when button1 is pressed while the add flag is still set, so that the capture overwrites
     * the current image instead of appending. onActivityResult clears it after choosing the path.
     */
    private boolean replaceAddedImageFlg = false;

    /**
     * Compressed JPEG bytes of the latest capture or rotation; onActivityResult and
     * rotateCurrentImage write them to the chosen file.
     */
    byte[] img=null;

    private boolean camera_switch = true; // カメラを使うか

    /**
     * The inverted sense matters: rotation runs only while this is false. initLocal, captures and
     * setBitmapFitScreen set it to false.
     */
    private boolean button4_flg = true;  // rotate ボタンが実行できるか

    private String mDefaultSeriveImageName = "";
    private String mDefaultPattern = "";
    /**
     * Number of server images; createTokkiImageData creates one leading list entry per image, with
     * indexes 0 to count-1.
     */
    private int mRemoteImageTokkiCount = 0; // サーバー上の画像数
    /**
     * When true, initUi disables both capture buttons.
     */
    private boolean mReadMode = false;
    /**
     * Gates both registering and unregistering the network receiver, so that unregister runs only
     * when a receiver was registered.
     */
    private boolean hasRemoteImage = false;
    /**
     * Keeps a second original-image download from starting while one is running; it is reset in
     * the completion callback.
     */
    private boolean isFetchingImage = false;
    /**
     * Set only by the network callback, so a failed retry after reconnection shows an error dialog
     * once; fetchThumbNail clears it after showing the dialog.
     */
    private boolean mShowDialogErrorThumbnail = false;
    /**
     * True from the moment the camera is launched until onResume. Meanwhile it blocks another
     * launch and stops button2 and button3 from finishing the screen.
     */
    private boolean isCaptureImage = false;

    NetworkStatusReceiver mNetworkStatusReceiver;

    private static final String EXTRA_CONN_ID = null;
    private static final int DIALOG_ORIGINAL_LOAD_FAILURE = 202;
    private static final int DIALOG_THUMBNAIL_LOAD_FAILURE = 203;
    /**
     * Set by button2 and button3; once set, big_camera no longer launches the camera.
     */
    private boolean isFinish = false;

    /**
     * Builds the state the other methods rely on: the intent extras, the name prefix, the image
     * list and the views. Listeners are attached before any image is loaded, which waits for
     * onResume. kaigosya_id defaults to 1 when the extra is missing, and tokki_no defaults to 0.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        jigyousho_id = intent.getStringExtra("put_jigyousho_id");
        service_id = intent.getStringExtra("put_service_id");
        tokki_no = intent.getIntExtra("put_tokki_no", 0);
        kaigosya_id = intent.getIntExtra("put_kaigosya_id", 1);

        mRemoteImageTokkiCount = intent.getIntExtra("put_extra_images_count", 0);
        mReadMode = intent.getBooleanExtra("put_read_mode_flag", false);

        // Prefix shared by every file of this record; the base image's name is built from it.
        mDefaultPattern = "【"+jigyousho_id+"】"+service_id+"#"+tokki_no;
        // Example: jigyousho_id "12", service_id "20170203" and tokki_no 3 give
        // "【12】20170203#3.jpg". Later images add "_1", "_2" and so on before ".jpg".
        mDefaultSeriveImageName = mDefaultPattern+".jpg";
        hasRemoteImage = mRemoteImageTokkiCount > 0;

        setContentView(R.layout.tokki_camera_activity);

        // Built before the views and listeners because initUi, the click handlers and the network
        // callback all index into this list.
        list_img_uri = createTokkiImageData();

        findViews();

        setListeners();
        
        initCamera();

        // The receiver exists only in multi-image mode with server images, which is the only case
        // where a download can need retrying.
        if( hasMultipleImageUi() && hasRemoteImage) {
            mNetworkStatusReceiver = new NetworkStatusReceiver(new OnNetworkStatusChange() {
                @Override
                public void onConnectionChange(boolean hasNetworkConnection) {
                    // Retries only when the shown entry is a server image with no local copy and
                    // nothing is displayed (local_img is null). It arms the error dialog so that a
                    // second failure is reported.
                    TokkiImage currentImage = list_img_uri.get(imageIndex);
                    if (hasNetworkConnection && currentImage.fromServer && currentImage.localPath.isEmpty()
                            && local_img==null ) {
                        mShowDialogErrorThumbnail = true;
                        fetchThumbNail();
                    }
                }
            });
            registerNetWorkChange();
        }
    }

    /**
     * From API 34, a receiver registered at run time must declare whether it is exported, so the
     * NOT_EXPORTED flag is passed there.
     */
    public void registerNetWorkChange() {
        if (android.os.Build.VERSION.SDK_INT >= 34) {
            this.registerReceiver(mNetworkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(mNetworkStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Uses the same condition as the registration in onCreate; an exception from
     * unregisterReceiver, for example when the receiver is not registered, is swallowed.
     */
    public void unRegisterNetWorkChange() {
        if( hasMultipleImageUi() && hasRemoteImage) {
            try {
                this.unregisterReceiver(mNetworkStatusReceiver);
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterNetWorkChange();
    }

    private void initCamera(){
        final Runtime runtime = Runtime.getRuntime();
        final int numberOfCameras = Camera.getNumberOfCameras();
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();

        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);

            cameraInfo.orientation = 0;

            int rot = cameraInfo.orientation;
        }
    }

    /**
     * Returns true while more images may be added. Example: a maximum of 3 with 2 entries gives
     * true and the add button stays enabled; 3 entries gives false.
     */
    private boolean checkImageReachLimit() {
        return list_img_uri.size() < AppCommon.getSETTINGTokkiImagesMaxCount(jigyousho_id);
    }

    /**
     * Multi-image mode needs both the feature switch and a per-jigyousho_id maximum above 1; with
     * a maximum of 1 the screen acts as a single-image screen.
     */
    private boolean hasMultipleImageUi() {
        return AppCommon.hasMultipleTokkiImageFeatures()
                && AppCommon.getSETTINGTokkiImagesMaxCount(jigyousho_id) > 1;
    }

    /**
     * Runs on every onResume, on each arrow navigation and after the first capture. It redraws the
     * current entry and sets up the add, capture and navigation controls for it.
     */
    private void initUi() {
        button1.setEnabled(true);

        if( hasMultipleImageUi()) {
            btAdd.setVisibility(View.VISIBLE);

            if (list_img_uri.isEmpty()) {
                imgNav.setVisibility(View.INVISIBLE);
            } else {
                imgNav.setVisibility(View.VISIBLE);
            }
        }

        // A server entry with no local file is downloaded. Everything else, including an empty
        // list, is read from private storage.
        if(!list_img_uri.isEmpty()
                && list_img_uri.get(imageIndex).localPath.isEmpty()
                && list_img_uri.get(imageIndex).fromServer) {
            fetchThumbNail();
        } else {
            initLocal();
        }

        // Read mode overrides the add-limit check below, so capture stays disabled even when the
        // limit is not reached.
        if(mReadMode) {
            btAdd.setEnabled(false);
            button1.setEnabled(false);
        } else if(hasMultipleImageUi()) {
            btAdd.setEnabled(checkImageReachLimit()); //Enable the add button when the limit is not yet reached
        }

        refreshImgNavBar();
    }

    /**
     * Shows the current file through setMainImage, then opens it only to learn whether it exists.
     * If it exists, rotation is offered. If not, the rotate button is hidden and, in multi-image
     * mode, so is the add button, so nothing can be added before a base image exists.
     */
    private void initLocal() {
        String fileName = "";
        if(list_img_uri.isEmpty()) {
            fileName = mDefaultSeriveImageName;
        } else {
            fileName = list_img_uri.get(imageIndex).localPath;
        }

        setMainImage();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = openFileInput(fileName);
            button4.setVisibility(View.VISIBLE);
            button4_flg = false;
        } catch (java.io.FileNotFoundException e) {
            button4.setVisibility(View.GONE);
            if (hasMultipleImageUi()) {
                btAdd.setEnabled(false);
                btAdd.setVisibility(View.GONE);
            }
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    button4.setVisibility((View.GONE));
                    if (hasMultipleImageUi()) {
                        btAdd.setEnabled(false);
                        btAdd.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Get all files/images created by the screen
     * @return List of filenames sorted in ascending order
     */
    private List<String> getAllImageFromStorage() {
        // createTokkiImageData compares these entries with names from getImageNameLocalPath, so a
        // server image matches a local file only when the entry is that exact file name.
        return TokkiImageUtility.getAllImageFromStorage(this, jigyousho_id, service_id, "" + tokki_no);
    }


    protected void findViews() {
        button1   = (Button)    findViewById(R.id.button1);
        button2   = (Button)    findViewById(R.id.button2);
        button3   = (Button)    findViewById(R.id.button3);
        button4   = (Button)    findViewById(R.id.button4);
        imageView1= (ImageView) findViewById(R.id.imageView1);
        imageView2= (ImageView) findViewById(R.id.imageView2);
        btAdd = findViewById(R.id.btadd);

        btNextImage = findViewById(R.id.btNextImage);
        btPrevImage = findViewById(R.id.btPrevImage);
        imgNav = findViewById(R.id.imgNav);
        pageNumber = findViewById(R.id.pageNumber);
    }

    /**
     * Chooses the inherited permission set by platform level: one array for API 34 and above, one
     * for exactly 33, and one for 32 and below.
     */
    private String[] getBigCameraPermissions() {
        if (android.os.Build.VERSION.SDK_INT >= 34)
        {
            return PERMISSION_BIG_CAMERA_MIN_SDK_VERSION_34;
        } else if (android.os.Build.VERSION.SDK_INT == 33)
        {
            return PERMISSION_BIG_CAMERA_MIN_SDK_VERSION_33;
        } else
        {
            return PERMISSION_BIG_CAMERA_MAX_SDK_VERSION_32;
        }

    }

    /**
     * Launches the camera at once when the permissions are held. Otherwise, on API 23 and above,
     * it requests them with code 3, and onRequestPermissionsResult launches the camera if they are
     * granted.
     */
    private void addImages() {
        final String[] bigCameraPermissions= getBigCameraPermissions();
        if (camera_switch) {
            if (RuntimePermissionUtils.hasSelfPermission(Tokki_Camera_Activity.this, bigCameraPermissions)) {
                // すでに権限付与されている
                big_camera();  // buttonを押させて直接カメラを呼び出す
            } else {
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(bigCameraPermissions, 3);
                }
            }
        }
    }

    protected void setListeners() {
        button1.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                addImages();

                // The flag is set after the launch because the result arrives later in
                // onActivityResult. If an earlier add flag is still set, this press means "replace
                // the current image", not "append".
                if(captureFromAddButtonFlg) {
                    replaceAddedImageFlg = true;
                }
            }
        });
        
        btAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before addImages so that the flag is already in place when onActivityResult
                // decides between a new file and the current one.
                captureFromAddButtonFlg = true;
                addImages();
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns tokki_no as a String under "key" with RESULT_OK. It is ignored while a
                // capture is still in progress.
                if (!isCaptureImage) {
                    isFinish = true;
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("key", String.valueOf(tokki_no));
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            }
        });

        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteImage always ends with finish, so isFinish is set first to stop any later
                // camera launch.
                if (!isCaptureImage) {
                    isFinish = true;
                    deleteImage();
                }
            }
        });

        button4.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {

                // rotate ボタンの重複を避ける
                if (!button4_flg) {

                    button4_flg = true;

                    button4.setEnabled(false);

                    button4.setFocusable(false);

                    rotateCurrentImage();

                    button4.setEnabled(true);

                    button4.setFocusable(true);

                    button4_flg = false;
                }
            }
        });

        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only in multi-image mode. A server entry without a local copy opens the server
                // original; any other entry opens its local file name.
                if (imageIndex < list_img_uri.size() && hasMultipleImageUi()) {
                    TokkiImage currentImage = list_img_uri.get(imageIndex);

                    boolean isRemote = currentImage.fromServer && (currentImage.localPath == null || currentImage.localPath.isEmpty());
                    String url = isRemote ?
                            currentImage.urlPath :
                            currentImage.localPath;

                    processToViewImageScreen(url, isRemote);
                }
            }
        });
    }

    /**
     * Does nothing for a null or empty path. Otherwise it opens PreviewImageActivity with the path
     * and a flag saying whether it is a URL.
     */
    private void transitToViewImageScreen(String imagePath, boolean isRemote) {
        if( imagePath != null && !imagePath.isEmpty()) {
            final Intent intent = new Intent();
            intent.putExtra("PARAM_IMAGE_PATH", imagePath);
            intent.putExtra("PARAM_REMOTE_FLAG", isRemote);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setClass(this, PreviewImageActivity.class);
            startActivityForResult(intent, REQUEST_VIEW_ORIGINAL_IMAGE);
        }
    }

    /**
     * For a server image, the URL built here only checks that the index is within both the list
     * and the server count; fetchOriginalImage builds the same URL again by imageIndex. When the
     * check fails, the failure dialog appears instead.
     */
    private void processToViewImageScreen(String path, boolean isRemote) {
        if( path != null && !path.isEmpty()) {
            if (isRemote) {
                String url = TokkiImageUtility.getOriginalUrlPath(getConnId(), service_id, tokki_no, imageIndex);

                if (imageIndex < list_img_uri.size() && imageIndex < mRemoteImageTokkiCount && !url.isEmpty()) {
                    fetchOriginalImage();
                } else {
                    showAlertOriginalImageLoadFailure();
                }
            } else {
                transitToViewImageScreen(path, false);
            }
        }
    }

    /**
     * Black arrow icons mark active arrows and pair with a listener; the other icons pair with a
     * null listener. Example with 3 entries: index 0 enables only next, index 1 enables both,
     * index 2 enables only previous. With a single entry, the first block enables previous and the
     * size-1 branch then clears both.
     */
    private void refreshImgNavBar() {
        final View.OnClickListener rightArrowTransitImage = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextImageClick();
            }
        };

        final View.OnClickListener leftArrowTransitImage = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPrevImageClick();
            }
        };

        // With an empty list, -1 makes this true and attaches the previous listener, but
        // onPrevImageClick's bounds check turns a press into a no-op.
        if (imageIndex >= list_img_uri.size() - 1) {
            btNextImage.setOnClickListener(null);
            btNextImage.setImageResource(R.drawable.ic_arrow_right);

            btPrevImage.setImageResource(R.drawable.ic_arrow_left_black);
            btPrevImage.setOnClickListener(leftArrowTransitImage);
        }

        if (imageIndex == 0 && list_img_uri.size() > 1) {
            btPrevImage.setOnClickListener(null);
            btPrevImage.setImageResource(R.drawable.ic_arrow_left);

            btNextImage.setImageResource(R.drawable.ic_arrow_right_black);
            btNextImage.setOnClickListener(rightArrowTransitImage);
        } else if (imageIndex == 0 && list_img_uri.size() == 1) {
            btPrevImage.setImageResource(R.drawable.ic_arrow_left);
            btNextImage.setImageResource(R.drawable.ic_arrow_right);
            btNextImage.setOnClickListener(null);
            btPrevImage.setOnClickListener(null);
        }

        if (imageIndex > 0 && imageIndex < list_img_uri.size() - 1) {
            btNextImage.setImageResource(R.drawable.ic_arrow_right_black);
            btPrevImage.setImageResource(R.drawable.ic_arrow_left_black);

            btNextImage.setOnClickListener(rightArrowTransitImage);
            btPrevImage.setOnClickListener(leftArrowTransitImage);
        }

        // Delete and rotate are disabled only for a server entry that has no local file, since
        // neither has a file to act on.
        if(list_img_uri.size() > 0 && imageIndex < list_img_uri.size()) {
            button3.setEnabled(!list_img_uri.get(imageIndex).localPath.isEmpty() || !list_img_uri.get(imageIndex).fromServer);
            button4.setEnabled(!list_img_uri.get(imageIndex).localPath.isEmpty() || !list_img_uri.get(imageIndex).fromServer);
        }

        // Hide the page number by default
        pageNumber.setVisibility(View.INVISIBLE);

        if( hasMultipleImageUi()) {
            // Display page number when multiple images are supported
            pageNumber.setVisibility(View.VISIBLE);
            // Example: the second of three images shows "2 / 3".
            pageNumber.setText(String.format("%d / %d", imageIndex + 1, list_img_uri.size()));
        }
    }

    /**
     * Moves only when a next entry exists, then reloads the whole screen for the new index through
     * initUi.
     */
    private void onNextImageClick() {
        if (!(imageIndex + 1 > list_img_uri.size() - 1)) {
            imageIndex++;
            initUi();
        }
    }

    /**
     * Moves back only from index 1 or above, then reloads through initUi.
     */
    private void onPrevImageClick() {
        if (!(imageIndex - 1 < 0)) {
            imageIndex--;
            initUi();
        }
    }
    
    /**
     * Rotates the bitmap currently shown in imageView2, not the file, by 90 degrees. It
     * recompresses the result under 1,000,000 bytes and overwrites the current file. The file's
     * EXIF date is kept by reading it before the write and setting it again after. An
     * OutOfMemoryError retries the loop. A NullPointerException returns a result and finishes the
     * screen.
     */
    private void rotateCurrentImage(){

        // メモリーエラー対策
        System.gc();

        Boolean ret = false;
        Boolean imageSize = false;
        Bitmap bitmap=null, bmp=null;

        // OutOfMemoryErrorが発生した際、50%にする,50%でもQuality値を下げる
        while(!ret) {

            try {
                String fn = "";
                
                // With an empty list, the base name from onCreate's pattern is used, so
                // single-image mode always rotates the base file.
                if (list_img_uri.isEmpty()) {
                    fn = "【" + jigyousho_id + "】" + service_id + "#" + Integer.toString(tokki_no) + ".jpg";
                }else{
                    fn = list_img_uri.get(imageIndex).localPath;
                }

                String filePath = getFilesDir().getPath() + "/" + fn;
                File orgimgFile = new File(getFilesDir().getPath() + "/" + fn);


                Boolean orgImgMissing = orgimgFile.exists() == false;

                // Kept as the value written back if reading the EXIF data throws IOException.
                String strDateTime = "2000-00-00T00:00:00";

                try {
                    final ExifInterface exif = new ExifInterface(filePath);
                    strDateTime = String.format(exif.getAttribute(ExifInterface.TAG_DATETIME));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Requires imageView2 to hold a BitmapDrawable. With no drawable, getBitmap throws
                // NullPointerException, which the outer handler turns into finishing the screen.
                bitmap = ((BitmapDrawable) imageView2.getDrawable()).getBitmap();
                imageView2.setImageBitmap(null);
                // 回転角度を設定
                Matrix matrix = new Matrix();
                // Rotation about the centre with filtering; createBitmap swaps the sides, so a
                // 4000x3000 bitmap becomes 3000x4000.
                matrix.setRotate(90, ((float) bitmap.getWidth()) / 2, ((float) bitmap.getHeight()) / 2);

                // 90度回転 //
                bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

                // 50%で再度実行 //
                if (imageSize) {
                    bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth()/2, bitmap.getHeight()/2, matrix, true);
                } else {
                    bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                Float fbmpW = bmp.getWidth() / 2.0f;
                imageView2.setImageBitmap(bmp);

                int _quality = 0;

                // デバイスごとに byte[] が1000,000以下になるように
                byte[] org_bitmap = bitmap2byteArray(bmp, Bitmap.CompressFormat.JPEG, 100);

                while( org_bitmap.length > 1000000 ) {

                    _quality += 10;

                    org_bitmap = bitmap2byteArray(bmp, Bitmap.CompressFormat.JPEG, (100 - _quality));

                    if ( org_bitmap.length <= 1000000 ) {
                        break;
                    }
                }

                System.gc();

                img = org_bitmap ;

                try {

                    // 画像回転ボタンを押された場合はImage Compressionを実行する
                    FileOutputStream outputStream = openFileOutput(fn, Context.MODE_PRIVATE);
                    outputStream.write(img);
                    outputStream.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }

                // 画像を更新した際に時間設定をリセットしてしまう為　リセット前の時刻をセット
                try {

                    final ExifInterface exif = new ExifInterface(filePath);
                    exif.setAttribute(ExifInterface.TAG_DATETIME, strDateTime);
                    exif.saveAttributes();

                } catch (IOException e) {
                    e.printStackTrace();
                }

                ret = true;

            } catch (OutOfMemoryError e) {

                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (bmp != null) {
                    bmp.recycle();
                }
                imageSize = true;
                ret = false;

            } catch (NullPointerException e) {

                // Null Pointer exception 発生時 この画面は終了する

                ret= false;

                if (bitmap != null) {
                    bitmap.recycle();
                }

                if (bmp != null) {
                    bmp.recycle();
                }

                // Unlike button2, this puts tokki_no under "key" as an int, not a String.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("key", tokki_no);
                setResult(Activity.RESULT_OK, resultIntent);

                ret = true;

                finish();

                break;
            }

        }

        System.gc();
    }

    /**
     * Deletes the current file, shows a toast and logs. In list mode it also removes the entry and
     * renames later local files so that each suffix again equals its position. The screen always
     * finishes afterwards, so the list is not reused with stale names. A missing file only shows a
     * toast.
     */
    private void deleteImage() {
        String image_filename = "";
        if( list_img_uri.isEmpty() ) {
            image_filename = "【"+jigyousho_id+"】"+service_id+"#"+String.valueOf(tokki_no)+".jpg";
        } else {
            image_filename = list_img_uri.get(imageIndex).localPath;
        }

        FileInputStream fileInputStream = null;
        try {
            // Opening the file first works as an existence check: a missing file goes straight to
            // the FileNotFoundException toast and nothing is deleted.
            fileInputStream = openFileInput( image_filename );
            // 画像を削除
            deleteFile( image_filename );
            Toast.makeText(getApplicationContext(), "画像を削除しました", Toast.LENGTH_LONG).show();
            MyLog.out(this, getString(R.string.MyLogOutTabTokkiDeletePic));

            if( !list_img_uri.isEmpty() ) {
                // 画像を削除した場合、後の画像を詰める作業をします。
                list_img_uri.remove(imageIndex);
                String filePath = getFilesDir().getPath() + "/";
                for( int ix = imageIndex; ix < list_img_uri.size(); ix++ ) {
                    TokkiImage currentImg = list_img_uri.get( ix );
                    if( currentImg.localPath == null ) {
                        continue;
                    }

                    // Server entries keep their positions because their URLs are built from the
                    // index, and entries without a local file have nothing to rename.
                    if(currentImg.localPath.isEmpty() || currentImg.fromServer) {
                        continue;
                    }

                    // Example: files #3, #3_1 and #3_2, all local. Deleting index 1 leaves [#3,
                    // #3_2]. At ix 1, the suffix 2 differs from 1, so #3_2 is renamed to #3_1.
                    int index = getIndexFromFileName(currentImg.localPath);
                    // no fix required, proceed to next iteration
                    if( index == ix ) {
                        continue;
                    }

                    File oldfile = new File(filePath + currentImg.localPath);
                    // Position 0 takes the base name with no suffix, matching
                    // getImageNameLocalPath.
                    String newPath = filePath + ((ix == 0) ?
                            "【"+jigyousho_id+"】"+service_id+"#"+tokki_no : "【"+jigyousho_id+"】"+service_id+"#"+tokki_no + "_" +ix)+".jpg";
                    if (oldfile.exists()) {
                        oldfile.renameTo(new File(newPath));
                    }
                }
            }
        } catch (FileNotFoundException e) {
            Toast.makeText(getApplicationContext(), "画像がありません", Toast.LENGTH_LONG).show();
        } finally {
            // 開いていたファイルを閉じる
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "画像がありません", Toast.LENGTH_LONG).show();
                }
            }
        }
        // Runs whether or not a file was deleted.
        finish();
    }
    

    /**
     * Runs after onCreate and before onResume, so initUi uses the restored index. mImageUri is
     * restored because the camera result can reach a recreated activity that must still read the
     * captured image from it.
     */
    @Override protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        
        mImageUri = (Uri)savedInstanceState.get( "saveURI" );

        captureFromAddButtonFlg = savedInstanceState.getBoolean("addButtonFlag", false);
        replaceAddedImageFlg = savedInstanceState.getBoolean("replaceButtonFlag", false);
        imageIndex = savedInstanceState.getInt("imageIndex", 0);
    }

    @Override protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        outState.putParcelable( "saveURI", mImageUri );

        outState.putBoolean("addButtonFlag",captureFromAddButtonFlg);
        outState.putBoolean("replaceButtonFlag",replaceAddedImageFlg);
        outState.putInt("imageIndex", imageIndex);
    }

    /**
     * Code 3 comes from addImages. An empty result array means the request was cancelled, and then
     * the camera is not launched.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 3: {
                // 要求が取り消された場合、結果の配列は空になります
                if (grantResults.length > 0
                        && RuntimePermissionUtils.checkGrantResults(grantResults)) {
                    // パーミッションが許可された場合に処理
                    big_camera();
                }
                break;
            }
        }
    }
    
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Handles a successful capture: it gets the bytes, picks the target file, writes them,
        // updates the list, then stamps the current time into EXIF.
        if( REQUEST_CAPTURE_IMAGE==requestCode && RESULT_OK==resultCode ){

            // camera_switch keeps its initial true in this class, so the full-size path through
            // setDataFromCaptureScreen is the one taken.
            if(!camera_switch){

                Bitmap bmp = (Bitmap) data.getExtras().get("data");
              
                imageView1.setImageBitmap(bmp);
            
                img=bitmap2byteArray(bmp, Bitmap.CompressFormat.JPEG, 100);

            }else{
                // Cleared first so that bytes left over from an earlier capture or rotation cannot
                // be written if decoding fails.
                img = null;
                setDataFromCaptureScreen(data);
                // A photo that cannot be read is dropped, as a cancelled capture is.
                if (img == null) {
                    captureFromAddButtonFlg = false;
                    replaceAddedImageFlg = false;
                    return;
                }
            }

            button4.setVisibility(View.VISIBLE);
            button4_flg = false;

            String newImg;
            // A new name is used for an empty list or a plain add. Otherwise the current entry is
            // overwritten. A server entry without a local copy gets its indexed name: for index 1
            // that is "…#3_1.jpg", which createTokkiImageData later pairs with server image 1.
            if(list_img_uri.isEmpty() || (captureFromAddButtonFlg && !replaceAddedImageFlg)) {
                newImg = getNewImageFileName();
            } else {
                TokkiImage currentImage = list_img_uri.get(imageIndex);

                if( currentImage.localPath == null || currentImage.localPath.isEmpty()) {
                    currentImage.localPath = getImageNameLocalPath(imageIndex);
                }

                newImg = currentImage.localPath;
                replaceAddedImageFlg=false;
            }

            try {

                FileOutputStream outputStream = openFileOutput(newImg, Context.MODE_PRIVATE);
                outputStream.write(img);
                outputStream.close();

                // Only multi-image mode tracks the list. An append adds a local entry unless one
                // with the same name exists, then selects it so it shows next.
                if(hasMultipleImageUi()) {
                    if ((captureFromAddButtonFlg) || list_img_uri.isEmpty()) {
                        boolean isExisting = false;
                        for (TokkiImage item : list_img_uri) {

                            if (item.localPath.equals(newImg)) {
                                isExisting = true;
                                break;
                            }
                        }

                        if (!isExisting) {
                            list_img_uri.add(new TokkiImage(newImg, "", false));
                            imageIndex = list_img_uri.size() - 1;
                        }

                        refreshImgNavBar();

                        captureFromAddButtonFlg = false;
                    }
                }
            } catch (java.io.IOException e) {
                e.printStackTrace();
            }

            // 撮影時刻をEXIFにセット
            final String filePath = getFilesDir().getPath() + "/" + newImg;
            final File orgimgFile = new File(getFilesDir().getPath() + "/" + newImg);

            Boolean orgImgMissing = orgimgFile.exists() == false;

            Calendar cal = Calendar.getInstance();
            final SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
            final SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm:ss");
            String strDateTime = sdf1.format(cal.getTime()) + "T" + sdf2.format(cal.getTime());

            try {

                final ExifInterface exif = new ExifInterface(filePath);
                exif.setAttribute(ExifInterface.TAG_DATETIME, strDateTime);
                exif.saveAttributes();

            } catch (IOException e) {
                e.printStackTrace();
            }

            // onResume, which follows this callback, calls initUi again; this call refreshes the
            // controls as soon as the first entry exists.
            if( list_img_uri.size() == 1 ) {
                initUi();
            }
        }

        //画像が取得されなかった、ないしはエラーになった場合
        if( REQUEST_CAPTURE_IMAGE==requestCode && RESULT_OK!=resultCode ){
            captureFromAddButtonFlg = false;
            replaceAddedImageFlg= false;
        }
    }

    /**
     * Reads the captured photo from mImageUri, or from the intent's data Uri when the file at
     * mImageUri's path is empty and one is given. It shows a decoded copy, rotates it for the
     * display orientation, and stores the compressed bytes in img. Finally it deletes the media
     * entry.
     */
    private void setDataFromCaptureScreen(Intent data)
    {
        Bitmap org_bitmap = null;
        Bitmap bmp = null;
        Boolean ret = false;
        Boolean imageSize = false;
        Boolean isData = false;
        File file = new File(mImageUri.getPath());
        if( data != null ) {
            if( file.length() == 0 ){
                if( data.getData() != null ) {
                    isData = true;
                    mImageUri = data.getData();
                }
            }
        }

        Display display = this.getWindowManager().getDefaultDisplay();
        DisplayMetrics metric = new DisplayMetrics();
        display.getMetrics(metric);
        // scaledDensity sets the decode target in getDecodeBitmapData; the half-size retry divides
        // it by 2.
        float density = metric.scaledDensity;

        // Decodes, rotates and compresses the capture, retrying once at half the size after
        // OutOfMemoryError with a logged warning and a toast. A NullPointerException ends the
        // loop without setting img.
        while(!ret) {

            try {

                // メモリーエラー 画像のサイズを設定してセット
                if (!imageSize) {
                    if( isData ){
                        imageView1.setImageBitmap( getDecodeBitmapData( density, this, data.getData() ) );
                    }
                    else {
                        imageView1.setImageBitmap(getDecodeBitmapData(density, this, mImageUri));
                    }

                } else {

                    imageView1.setImageURI(null);
                    System.gc();

                    // OutOfMemoryErrorログを出します。
                    MyLog.out(this, getString(R.string.MyLogOutDetectStatusMemoryFull));
                    Toast.makeText(getApplicationContext(), "画像が大きすぎた為、サイズを変更しました。", Toast.LENGTH_LONG).show();


                    if( isData ){
                        imageView1.setImageBitmap( getDecodeBitmapData( density / 2, this, data.getData() ) );
                    }
                    else{
                        imageView1.setImageBitmap( getDecodeBitmapData( density / 2, this, mImageUri ) );
                    }
                }

                // Reads the bitmap back from imageView1, which therefore needs a BitmapDrawable.
                // With no decoded image this throws NullPointerException, which ends the loop.
                org_bitmap = ((BitmapDrawable) imageView1.getDrawable()).getBitmap();

                //カメラにより角度修正
                int resultRotate = getCameraDisplayOrientation(this);

                bmp = getRotatedImageFile(org_bitmap, resultRotate);

                imageView2.setImageBitmap(bmp);
                imageView1.setVisibility(View.GONE);

                // デバイスごとに byte[] が1MB以下になるように
                img = compressImageFile(bmp);

                ret = true;

            } catch (OutOfMemoryError e) {
                StringWriter error = new StringWriter();
                e.printStackTrace(new PrintWriter(error));
                MyLog.out(this, error.toString());
                if (org_bitmap != null) {
                    org_bitmap.recycle();
                }
                if (bmp != null) {
                    bmp.recycle();
                }
                // One retry at half the size; a second failure ends the loop without setting img.
                ret = imageSize;
                imageSize = true;

            } catch (NullPointerException e) {
                StringWriter error = new StringWriter();
                e.printStackTrace(new PrintWriter(error));
                MyLog.out(this, error.toString());
                if (org_bitmap != null) {
                    org_bitmap.recycle();
                }
                if (bmp != null) {
                    bmp.recycle();
                }
                ret = true;
            }
        }

        // Removes the entry at mImageUri through the content resolver after its pixels are read.
        // mImageUri points to the data Uri when that one replaced it above.
        getContentResolver().delete(mImageUri, null, null);

        button4.setVisibility(View.VISIBLE);

        button4_flg=false;
    }

    /**
     * Examples with prefix "…#3": an empty list gives "#3.jpg". A server entry last, with 2
     * entries, gives "#3_2.jpg". A single local "#3.jpg" gives "#3_1.jpg". A last local "#3_4.jpg"
     * gives "#3_5.jpg", from its suffix plus 1.
     */
    private String getNewImageFileName() {
        String newImg ="【"+jigyousho_id+"】"+service_id+"#"+tokki_no + ".jpg";

        if(!list_img_uri.isEmpty()) {
            if (list_img_uri.get(list_img_uri.size()-1).fromServer) // last item is the fetched image from server
            {
                newImg = "【" + jigyousho_id + "】" + service_id + "#" + tokki_no + "_" + list_img_uri.size() +".jpg";
            } else {
                String latestLocalFileName = list_img_uri.get(list_img_uri.size() - 1).localPath;
                if (list_img_uri.size() == 1 && list_img_uri.get(0).localPath.equalsIgnoreCase(newImg)) {
                    newImg = "【" + jigyousho_id + "】" + service_id + "#" + tokki_no + "_" + "1" + ".jpg";
                } else {
                    String[] arrayFil = latestLocalFileName.split(".jpg")[0].split("_");
                    int ix = Integer.parseInt(arrayFil[arrayFil.length - 1]) + 1;
                    newImg = "【" + jigyousho_id + "】" + service_id + "#" + tokki_no + "_" + ix + ".jpg";
                }
            }
        }
        return newImg;
    }

    /**
     * The base name maps to 0; any other name yields its number after the last underscore, so
     * "#3_2.jpg" gives 2.
     */
    private int getIndexFromFileName(String fileName) {
        if( fileName.equalsIgnoreCase("【"+jigyousho_id+"】"+service_id+"#"+tokki_no + ".jpg") ) {
            return 0;
        }

        String[] arrayFil = fileName.split(".jpg")[0].split("_");

        return Integer.parseInt(arrayFil[arrayFil.length-1]);
    }

    /**
     * Inserts an empty row into external MediaStore images to get an output Uri, and asks the
     * camera app to write the full-size photo there. isCaptureImage stays true until onResume,
     * which blocks a second launch and the finishing buttons meanwhile.
     */
    public void big_camera(){

        if(!isFinish) {
            if (!isCaptureImage) {
                isCaptureImage = true;
                local_img = null;
                //take a big picture
                ContentValues values = new ContentValues();
                mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Intent intent = new Intent();
                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                startActivityForResult(intent, REQUEST_CAPTURE_IMAGE);
            }
        }

    }
    
    /**
     * Compresses the whole bitmap into memory; quality is passed through unchanged, 0 to 100 for
     * JPEG.
     */
    public static byte[] bitmap2byteArray(Bitmap bm, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(format, quality, baos);
        byte[] byteArray = baos.toByteArray();
        return byteArray;
    }

    @Override public void onResume() {
        super.onResume();  // Always call the superclass method first
        // Coming back from the camera or preview means no capture is pending anymore, so the
        // finishing buttons work again.
        isCaptureImage = false;

        initUi();
    }

    /**
     * Decodes the current entry's private file at full size into local_img and shows it; a missing
     * file shows nothing. If full decoding runs out of memory, the file is decoded again from its
     * path and scaled to a square.
     */
    private void setMainImage(){
        String fileName;
        if (list_img_uri.isEmpty()) {
            fileName = "【"+jigyousho_id+"】"+service_id+"#"+tokki_no+".jpg";
        } else {
            if (imageIndex > list_img_uri.size()) {
                return;
            }

            fileName = list_img_uri.get(imageIndex).localPath;
        }

        InputStream fileInputStream = null;

        try {

            fileInputStream = openFileInput(fileName);

            try {

                local_img = BitmapFactory.decodeStream(fileInputStream);

            } catch (OutOfMemoryError e) {

                local_img = null;

                DisplayMetrics metric =new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metric);
                float density = metric.scaledDensity;

                // The stream is used up by the failed decode, so the file is read again.
                Bitmap bitmap = BitmapFactory.decodeFile(getFileStreamPath(fileName).getPath());

                // Example: a density of 3.0 gives 100 * 2.8 * 3.0 = 840, so the fallback is
                // 840x840 regardless of the photo's aspect ratio.
                int length = (int) (100 * 2.8f * density);

                local_img = Bitmap.createScaledBitmap(bitmap, length, length, true);
            }

        }
        catch (java.io.FileNotFoundException e) {

            local_img = null;

        }
        finally {

            imageView1.setVisibility(View.GONE);
            imageView2.setImageBitmap(local_img);

            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                    button4.setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Shows a downloaded bitmap, or clears the view for null, and counts it as the shown image so
     * the network callback stops retrying.
     */
    private void setBitmapFitScreen( Bitmap bm ) {
        button4_flg=false;
        local_img = bm;
        imageView1.setVisibility(View.GONE);
        imageView2.setImageBitmap(local_img);
    }

    public static int getCameraDisplayOrientation( Activity activity ) {

        int degrees = 0;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

        switch( rotation ){

            case Surface.ROTATION_0   : degrees = 0;   break;
            case Surface.ROTATION_90  : degrees = 90;  break;
            case Surface.ROTATION_180 : degrees = 180; break;
            case Surface.ROTATION_270 : degrees = 270; break;

        }

        // Maps display rotation to degrees: ROTATION_0 gives 90, ROTATION_90 gives 0, ROTATION_180
        // gives 270 and ROTATION_270 gives 180.
        int cameraDisplayOrientation = (450 - degrees) % 360;

        return cameraDisplayOrientation;
    }

    /**
     * Decodes in two passes, first the size only and then the pixels, with the sample factor that
     * fits divW by divH. Any exception returns null. Example: 4000 wide with divW 999 gives
     * 4000/1000 = 4. With isSmaCARE, if the shorter side after sampling is under 500, the smaller
     * factor is used.
     */
    public static Bitmap uri2bmp( Context context, Uri uri, int divW, int divH ){

        InputStream in = null;
        try {

            final BitmapFactory.Options info = new BitmapFactory.Options();
            info.inJustDecodeBounds = true;
            in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, info);
            in.close();
            int sampleSizeW = (info.outWidth / (divW + 1));
            int sampleSizeH = (info.outHeight / (divH + 1));
            int sampleSize = Math.max(1, Math.max(sampleSizeW, sampleSizeH));
            if( AppCommon.isSmaCARE() ){ 
                if( Math.min((info.outWidth / sampleSize),(info.outHeight / sampleSize)) < 500 ) {
                    sampleSize = Math.min(sampleSizeW, sampleSizeH);
                }
            }
            
            info.inSampleSize = sampleSize;
            info.inJustDecodeBounds = false;
            info.inPurgeable = true;

            in = context.getContentResolver().openInputStream(uri);
            final Bitmap out = BitmapFactory.decodeStream(in, null, info);
            in.close();

            return out;

        } catch( Exception e ){
            try{ in.close(); }catch(Exception e2){}
            return null;
        }
    }
    
    /**
     * Reads the size first, then decodes with the factor from calculateInSampleSize. A missing Uri
     * or NullPointerException is logged and returns null.
     */
    private  static Bitmap decodeResizeBitmap( Context context, Uri uri, int w, int h ){

        Bitmap bmp = null;
        InputStream inputStream = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        try {
            options.inJustDecodeBounds = true;
            inputStream = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(inputStream, null, options);
            int sampleSize = calculateInSampleSize( options, w, h );
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            inputStream = context.getContentResolver().openInputStream(uri);
            bmp = BitmapFactory.decodeStream(inputStream, null, options);
        } catch (FileNotFoundException e) {
            StringWriter error = new StringWriter();
            e.printStackTrace(new PrintWriter(error));
            MyLog.out(context, error.toString());
        } catch (NullPointerException e) {
            StringWriter error = new StringWriter();
            e.printStackTrace(new PrintWriter(error));
            MyLog.out(context, error.toString());
        } finally{
            if( inputStream != null ) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bmp;
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int w, int h) {

        // Adding 1 to the divisor keeps it non-zero. Example: a 4000x3000 image with w = h = 560
        // gives 4000/561 = 7 and 3000/561 = 5, so the larger factor is 7, giving 571x428. An
        // image within w and h on both sides keeps its size (factor 1).
        int inSampleSizeW = options.outWidth / ( w + 1 );
        int inSampleSizeH = options.outHeight / ( h + 1 );

        int inSampleSize = Math.max( 1, Math.max( inSampleSizeW, inSampleSizeH ) );

        // 縮小後のサイズ
        int _h = options.outHeight / inSampleSize;
        int _w = options.outWidth / inSampleSize;

        // Example with w = h = 1280: 4000x3000 gives 3 and 2, so factor 3 and 1333x1000. The
        // shorter side 1000 is not under 500, so 3 is kept.
        if( AppCommon.isSmaCARE() ){ 
            // 縮小後の小さい方のサイズが500未満の場合は小さい方の縮小率を使う
            int small_size = (_h < _w)? _h : _w;
     
            inSampleSize = (small_size < 500)?  Math.min(inSampleSizeW, inSampleSizeH) : inSampleSize;
            
        }else{
            
            // Example from the comment above: 571x428 fits inside 960x540, so the landscape test
            // holds and the factor drops to min(7, 5) = 5, giving 800x600. BitmapFactory may round
            // a factor that is not a power of two down to one.
            boolean isPortraitMode = (_h < 960 && _w < 540) ? true : false;
            boolean isLandscapeMode = (_h < 540 && _w < 960) ? true : false;

            if ( isPortraitMode || isLandscapeMode ) {

                inSampleSize = Math.min(inSampleSizeW, inSampleSizeH);

            }
        }
        
        return inSampleSize;
    }
    
    /**
     * Decodes at full resolution with no sampling; it is used only when checkImageSize reports an
     * image no larger than 960x540 either way.
     */
    @SuppressWarnings("resource")
    private static Bitmap decodeNormallyBitmap(Context context, Uri uri){

        Bitmap bmp = null;
        InputStream inputStream = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        try {

            options.inJustDecodeBounds = false;
            inputStream = context.getContentResolver().openInputStream(uri);
            bmp = BitmapFactory.decodeStream(inputStream, null, options);

        } catch (FileNotFoundException e) {
            StringWriter error = new StringWriter();
            e.printStackTrace(new PrintWriter(error));
            MyLog.out(context, error.toString());
        } catch (NullPointerException e) {
            StringWriter error = new StringWriter();
            e.printStackTrace(new PrintWriter(error));
            MyLog.out(context, error.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bmp;
    }
    
    /**
     * The target side is 560 * density. Example: density 2.0 gives 1120, and since isSmaCARE
     * raises anything under 1280 to 1280, a 1280 box is used. Otherwise, on API 21 and above,
     * large images are sampled to the target and small ones decode in full. Below 21, the 280 *
     * density thumbnail size is used.
     */
    private static Bitmap getDecodeBitmapData( float density, Context context, Uri uri )
    {

        Bitmap bmp = null;

        int length  = (int) ( 100 * 5.6f * density );  // 560 px  resize image
        int thumbnailLength = (int) ( 100 * 2.8f * density ); // 280px picture thumbnail.



        if (AppCommon.isSmaCARE()) {
            if( length < 1280 ){
                bmp = decodeResizeBitmap(context, uri, 1280, 1280);
            } else {
                bmp = decodeResizeBitmap(context, uri, length, length);
            }
        } else {

            if ( android.os.Build.VERSION.SDK_INT >= 21) {
                final Boolean bigImageFlg = checkImageSize(context, uri);

                if (bigImageFlg == true) {
                    bmp = decodeResizeBitmap(context, uri, length, length);
                } else {
                    bmp = decodeNormallyBitmap(context, uri);
                }
            } else {
                bmp = decodeResizeBitmap(context, uri, thumbnailLength, thumbnailLength);
            }
        }

        return  bmp;
    }

    /**
     * True when both sides exceed 960x540 in either orientation: 1920x1080 gives true and 800x600
     * gives false. It also returns true when the Uri cannot be opened, leaving the resize path to
     * try and log the error.
     */
    private static Boolean checkImageSize(Context context, Uri uri ) {

        InputStream inputStream = null;
        BitmapFactory.Options options = new BitmapFactory.Options();

        boolean portraitFlg =false;
        boolean landScapeFlg = false;

        try {

            options.inJustDecodeBounds = true;

            inputStream = context.getContentResolver().openInputStream(uri);

            BitmapFactory.decodeStream(inputStream, null, options);

            int outHeight = options.outHeight;
            int outWidth = options.outWidth;

            portraitFlg = outHeight > 960 && outWidth > 540 ? true : false;
            landScapeFlg = outHeight > 540 && outWidth > 960 ? true : false;

        }
        catch (FileNotFoundException e) {

            e.printStackTrace();

            return true;

        } catch (NullPointerException e) {

            e.printStackTrace();

            return true;

        } finally{

            if( inputStream != null ) {

                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
        }

        return ( portraitFlg || landScapeFlg ) ? true : false;
    }

    private static Bitmap getRotatedImageFile( Bitmap org_bitmap, int resultRotate ){
        Matrix matrix2 = new Matrix();
        // The rotation is the orientation minus 90. Example: 90 gives 0 degrees and 0 gives -90,
        // which turns the image a quarter counter-clockwise.
        matrix2.setRotate((resultRotate - 90), ( (float)org_bitmap.getWidth() / 2f ), ( (float)org_bitmap.getHeight() / 2f ));
        final Bitmap bitmap = Bitmap.createBitmap(org_bitmap, 0, 0, org_bitmap.getWidth(), org_bitmap.getHeight(), matrix2, true);
        return bitmap;
    }

    /**
     * Same stepping as rotateCurrentImage, but the limit here is 1,048,576 bytes instead of
     * 1,000,000. Example: 100 then 90 then 80, stopping at the first size that fits.
     */
    private static byte[] compressImageFile( Bitmap bitmap ) {

        int quality = 0;
        byte[] bytes = bitmap2byteArray( bitmap, Bitmap.CompressFormat.JPEG, 100 );
        final int MAX_BYTE_SIZE = 1024 * 1024;

        while( bytes.length > MAX_BYTE_SIZE /* 1MB */ ) {

            quality += 10;

            bytes = bitmap2byteArray( bitmap, Bitmap.CompressFormat.JPEG, (100 - quality) );

            if ( bytes.length <= MAX_BYTE_SIZE /* 1MB */ ) {
                break;
            }
        }
        return bytes;
    }

    /**
     * Index 0 gives the base name and index 2 gives "…#3_2.jpg". deleteImage and
     * getIndexFromFileName follow the same scheme.
     */
    public String getImageNameLocalPath( int index ) {

        String localPath = "【"+jigyousho_id+"】"+service_id+"#"+tokki_no;

        if( index != 0 ) {
            localPath += "_" +index;
        }

        return localPath+".jpg";
    }

    /**
     * Example with 2 server images and local files "#3.jpg" and "#3_2.jpg": entry 0 is server with
     * local "#3.jpg", entry 1 is server with local "", and entry 2 is local "#3_2.jpg". Unmatched
     * local files follow in storage order.
     */
    private List<TokkiImage> createTokkiImageData() {
        // Create the image list from the remote images and the local files
        final List<String> localImages = getAllImageFromStorage(); // Check if there are any local image files stored to our device
        List<TokkiImage> uris = new ArrayList<>(); // Create a new list to store the image list

        List<String> matched = new ArrayList<>(); // Store images that has been tagged to a server images

        // We add the remote images first/on top of the list
        for (int ix =0; ix < mRemoteImageTokkiCount; ix++) {
            String strUri = getImageNameLocalPath(ix);

            if (localImages.contains(strUri)) {
                matched.add(strUri);
            } else {
                // No local image, reset
                strUri = "";
            }
            uris.add(new TokkiImage(strUri,
                            TokkiImageUtility.getThumbNailUrlPath(getConnId(), service_id, tokki_no, ix), true));
        }

        // Add the  rest of the images/Files
        for (String item : localImages) {
            if ( !matched.contains( item) ) {
                uris.add(new TokkiImage(item, "", false));
            }
        }

        return uris;
    }

    /**
     * Falls back to 0 when jigyousho_id is null or not a number; the server URLs are built with
     * this value.
     */
    private int getConnId() {
        int intId = 0;

        try {
            intId = Integer.parseInt(jigyousho_id);
        } catch (Exception ex) {}

        return intId;
    }

    /**
     * Downloads the current entry's urlPath behind a progress dialog. An error dialog appears only
     * when the network callback armed it. Then the first bitmap is shown, or the view is cleared.
     */
    public void fetchThumbNail() {
        ImageDownloadTask dlTask = new ImageDownloadTask(list_img_uri.get(imageIndex).urlPath, new ResultHandler() {
            @Override
            public void onResultComplete(boolean isSuccessful, List<Bitmap> bitmaps) {
                dismissProgressDialog();

                if( !isSuccessful && mShowDialogErrorThumbnail ) {
                    showErrorThumbNailFailure();
                    mShowDialogErrorThumbnail = false;
                }

                if( bitmaps != null && !bitmaps.isEmpty()) {
                    setBitmapFitScreen(bitmaps.get(0));
                } else {
                    setBitmapFitScreen(null);
                }
            }

            @Override
            public void beforeExecute() {
                showProgressDialog("画像","ローディング中", false);
            }
        });

        dlTask.execute();
    }

    /**
     * Checks that the original can be downloaded before opening the preview with the same URL; a
     * failure shows the dialog. The flag blocks overlapping requests until the callback runs.
     */
    public void fetchOriginalImage () {
        if(!isFetchingImage) {
            isFetchingImage = true;
            String url = TokkiImageUtility.getOriginalUrlPath(getConnId(), service_id, tokki_no, imageIndex);
            ImageDownloadTask dlTask = new ImageDownloadTask(url, new ResultHandler() {
                @Override
                public void onResultComplete(boolean isSuccessful, List<Bitmap> bitmaps) {
                    dismissProgressDialog();
                    if (isSuccessful) {
                        transitToViewImageScreen(url, true);
                    } else {
                        showAlertOriginalImageLoadFailure();
                    }

                    isFetchingImage = false;
                }

                @Override
                public void beforeExecute() {
                    showProgressDialog("画像","ローディング中", false);
                }
            });

            dlTask.execute();
        }
    }

    /**
     * Passes the dialog id and arguments to the inherited sendMessage, with one "OK" button.
     */
    private void showAlertOriginalImageLoadFailure() {
        sendMessage(DIALOG_ORIGINAL_LOAD_FAILURE, MyDialog.newArgs(0,
                getApplicationContext().getString(R.string.image_failure_title),
                getApplicationContext().getString(R.string.image_remote_original_failure),
                "OK", null, null));
    }

    private void showErrorThumbNailFailure() {
        sendMessage(DIALOG_THUMBNAIL_LOAD_FAILURE, MyDialog.newArgs(0,
                getApplicationContext().getString(R.string.image_failure_title),
                getApplicationContext().getString(R.string.image_thumbnail_failure),
                "OK", null, null));
    }

    /**
     * Deletes every listed local file; entries with an empty or null path are skipped by
     * deleteLocalImages.
     */
    void clearAllImages() {
        String localImgPath = "";
        for(TokkiImage item: list_img_uri) {
            localImgPath = item.localPath;
            deleteLocalImages(localImgPath);
        }
    }

    void deleteLocalImages(String localImgPath) {
        if( localImgPath != null && !localImgPath.isEmpty()) {
            getApplicationContext().deleteFile(localImgPath);
        }
    }

    /**
     * localPath is "" for a server image with no local copy, and urlPath is "" for an image that
     * exists only locally.
     */
    class TokkiImage {
        String localPath;
        boolean fromServer = false;
        String urlPath = "";

        public TokkiImage(String localFile, String serverUrl, boolean fromServer) {
            this.localPath = localFile;
            this.fromServer = fromServer;
            this.urlPath = serverUrl;
        }
    }

    public interface OnNetworkStatusChange {
        void onConnectionChange(boolean hasNetworkConnection);
    }

    public class NetworkStatusReceiver extends BroadcastReceiver {
        OnNetworkStatusChange callback ;
        public NetworkStatusReceiver(OnNetworkStatusChange callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips the sticky broadcast delivered at registration, so only real connectivity
            // changes after registration can start a thumbnail retry.
            if (!isInitialStickyBroadcast()) {
                setResult(AppCommon.hasConnection(context));
            }
        }

        void setResult(boolean hasNetworkConnection) {
            if( callback != null ) {
                callback.onConnectionChange(hasNetworkConnection);
            }
        }
    }
}
