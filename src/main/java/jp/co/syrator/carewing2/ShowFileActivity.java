/*
 * Displays one file inside the app's private files directory, either a PDF or a BMP, JPEG, PNG or
 * GIF image, and downloads it first when no matching local copy exists. onCreate reads the intent
 * extras and builds a download URL in one of two shapes, chosen by the is_file_tokki flag. It then
 * either shows the cached file at once or starts DownloadFileFromURL. That task shows a progress
 * dialog with a cancel button, streams the response into the file on a worker thread, and hands
 * the path to onPostExecute, which displays it the same way onCreate does. The task and dialogs
 * are kept in fields so onDestroy can cancel and dismiss them.
 */
package jp.co.syrator.carewing2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.shockwave.pdfium.PdfDocument;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import uk.co.senab.photoview.PhotoView;

public class ShowFileActivity extends AppCompatActivity implements OnPageChangeListener, OnLoadCompleteListener {

    /**
     * Zero-based page passed to defaultPage when a PDF loads; onPageChanged keeps it current.
     */
    Integer pageNumber = 0;
    String pdfFileName;
    PDFView mPDFView;
    /**
     * Created in onPreExecute and set to null by dismissCancellableProgressDialog;
     * onProgressUpdate, onPostExecute and onDestroy all read it.
     */
    ProgressDialog mProgressDialog;
    /**
     * Taken from the is_file_tokki extra; it picks which extras and URL form onCreate uses, which
     * extra holds the MIME type in onPostExecute, and the read timeout.
     */
    Boolean isFileTokki = false; //特記事項添付ファイルかどうかを判断するフラグ
    /**
     * Holds the notice built when a download is cancelled, so onDestroy can dismiss it if it is
     * still showing.
     */
    AlertDialog cancelFirstDialog; //ダウンロードキャンセルボタン押下時に表示するAlert（完了前）
    /**
     * Holds the error dialog built when a download fails with an exception, kept for the same
     * reason.
     */
    AlertDialog cancelInProgressDialog; //ダウンロードキャンセルボタン押下時に表示するAlert（完了後）
    /**
     * Expected byte count from the file_size extra. A cached file is reused only when its length
     * equals this value, and it is the progress denominator when the server sends no length.
     */
    long fileSize = 0; //ファイルサイズを格納しておく変数
    DownloadFileFromURL downloadTask;
    /**
     * Text toasted once a file is displayed.
     */
    String fileDesc = ""; //ファイル説明を格納しておく変数

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // スクリーンショット回避対応
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_show_file);
        String REMOTE_DATA_URL;
        File mFile;
        String fileYoteiId;
        String fileJissekiId;
        String fileTokkiNum;
        String fileSuffixNum;
        String filesType;

        // A missing extra falls back to connection id 0; in both branches below the root URL gets
        // its /smart/ segment swapped for /kanri/.
        int connId = getIntent().getIntExtra("file_connect_id", 0);
        REMOTE_DATA_URL = AppCommon.getUrlRoot(connId);

        String fileType;
        isFileTokki = getIntent().getBooleanExtra("is_file_tokki", false);
        if (isFileTokki) {
            fileYoteiId = getIntent().getStringExtra("file_yotei_id");
            fileJissekiId = getIntent().getStringExtra("file_jisseki_id");
            fileTokkiNum = getIntent().getStringExtra("file_tokki_num");
            fileSuffixNum = getIntent().getStringExtra("file_suffix_num");
            filesType = getIntent().getStringExtra("file_type");
            fileSize = getIntent().getLongExtra("file_size", 0);
            fileType = getIntent().getStringExtra("file_type_mime");
            String fileName = getIntent().getStringExtra("file_name");
            fileDesc = getIntent().getStringExtra("file_descript");
            // The local path is the files directory plus the raw file_name extra; isInFilesDir
            // later rejects names that resolve outside it, for example ones containing ../.
            String filePath = getFilesDir().getPath() + "/" + fileName;
            mFile = new File(filePath);
            REMOTE_DATA_URL = REMOTE_DATA_URL
                    .replace("/smart/", "/kanri/");
            // In this branch the file_type extra becomes the files_type query value, while the
            // MIME type comes from file_type_mime; onPostExecute reads the same two keys.
            REMOTE_DATA_URL = REMOTE_DATA_URL + "file_put.php?use=tokkijikou" + "&operation=" + "download" + "&files_type=" + filesType
                    + "&yotei_id=" + fileYoteiId + "&jisseki_id=" + fileJissekiId + "&tokki_no=" + fileTokkiNum + "&suffix=" + fileSuffixNum;
        } else {

            // A missing file_id falls back to 99, which still ends up in the id query parameter.
            int fileId = getIntent().getIntExtra("file_id", 99);
            String fileName = getIntent().getStringExtra("file_name");
            fileType = getIntent().getStringExtra("file_type");
            fileDesc = getIntent().getStringExtra("file_descript");
            fileSize = getIntent().getLongExtra("file_size", 0);
            String filePath = getFilesDir().getPath() + "/" + fileName;
            // Overwrites the description read just above, so this branch toasts the file name
            // rather than file_descript.
            fileDesc = fileName;
            mFile = new File(filePath);
            REMOTE_DATA_URL = REMOTE_DATA_URL
                    .replace("/smart/", "/kanri/");
            REMOTE_DATA_URL = REMOTE_DATA_URL + "file_put.php?operation=download" + "&use=mobile_file_browsing" + "&id="
                    + fileId;
        }
        // Only PDF and the four image types are handled; any other MIME type falls through both
        // branches, so nothing is shown and no download starts.
        if (fileType.equals("application/pdf")) {
            try {
                // A local copy counts as already downloaded only if it lies inside the files
                // directory, is a regular file and has a length equal to fileSize. A partly
                // written file left by a failed or cancelled download normally differs in length
                // and so triggers a fresh download.
                if(isInFilesDir(mFile) && mFile.exists() && mFile.isFile() && fileSize == mFile.length()){
                    //pdfダウンロード済み
                    mPDFView = findViewById(R.id.mPDFView);
                    showPDFFile(mFile);
                    Toast.makeText(this, fileDesc, Toast.LENGTH_SHORT).show();
                }
                else {
                    // The task's onPostExecute does the display for this case once the bytes are
                    // on disk.
                    downloadTask = new DownloadFileFromURL();
                    downloadTask.execute(REMOTE_DATA_URL);
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        } else if (fileType.equals("image/bmp") || fileType.equals("image/jpeg") || fileType.equals("image/png")
                || fileType.equals("image/gif")) {
            //imgファイルダウンロード済み
            if (isInFilesDir(mFile) && mFile.exists() && mFile.isFile() && fileSize == mFile.length()) {
            PhotoView photoView = (PhotoView) findViewById(R.id.photo_view);
                try {
                    // Returns null when the file can't be decoded as an image, which leads to the
                    // log, toast and finish in the else branch.
                    Bitmap resizeImg = ResizeImageFactory(mFile);
                    if (resizeImg != null) {
                        photoView.setImageBitmap(resizeImg);
                        Toast.makeText(this, fileDesc, Toast.LENGTH_SHORT).show();
                    } else {
                    MyLog.out(this, getString(R.string.MyLogOutShowFileActError));
                    Toast.makeText(ShowFileActivity.this, "画像の読み込みに失敗しました。", Toast.LENGTH_SHORT).show();
                    finish();
                }
                        }catch (OutOfMemoryError e) {
                    //画像のメモリーが大き過ぎ
                    MyLog.out(this, getString(R.string.MyLogOutShowFileActError));
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    Toast.makeText(ShowFileActivity.this, "画像の読み込みに失敗しました。", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                downloadTask = new DownloadFileFromURL();
                downloadTask.execute(REMOTE_DATA_URL);
            }
        }
    }

    /**
     * Compares canonical paths, so ../ segments and symbolic links are resolved before the check.
     * With files directory /data/x/files, the name a.pdf passes, while ../a.pdf resolves to
     * /data/x/a.pdf and fails. The separator appended to the base stops a sibling such as
     * /data/x/files2/a.pdf from matching the prefix. The directory itself also fails, and any
     * IOException gives false.
     */
    private boolean isInFilesDir(File file) {
        try {
            String base = getFilesDir().getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Two-pass decode. The first pass reads only the image dimensions; the second decodes pixels
     * with an inSampleSize chosen so the picture is roughly within 600 wide by 800 high. Returns
     * whatever the second decodeFile returns, which is null if the file can't be decoded.
     */
    private static Bitmap ResizeImageFactory(File mFile) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // In this mode decodeFile allocates no pixels and only fills outWidth and outHeight.
        options.inJustDecodeBounds = true; //画像を表示せずサイズ情報だけを取得する
        BitmapFactory.decodeFile(String.valueOf(mFile), options);
        final int REQUIRED_HEIGHT = 800;
        final int REQUIRED_WIDTH = 600;
        //以下が元指定情報をもとにreduseするpixの量を指定する計算式となります
        int heightRate = options.outHeight;
        int widthRate = options.outWidth;

        // Worked example: a photo 3000 wide by 4000 high exceeds the limit and is not wider than
        // tall, so the rate is round(3000 / 600) = 5. A 4000 by 3000 photo is wider, giving
        // round(3000 / 800) = 4. A 500 by 700 image stays within both limits and gets 1.
        if (heightRate > REQUIRED_HEIGHT || widthRate > REQUIRED_WIDTH) {
            if (widthRate > heightRate) {
                // 横長の画像は高さを基準に縮小率を求める
                heightRate = Math.round((float) heightRate / (float) REQUIRED_HEIGHT);
            } else {
                // 縦長の画像は幅を基準に縮小率を求める
                heightRate = Math.round((float) widthRate / (float) REQUIRED_WIDTH);
            }
        } else {
            heightRate = 1;
        }

        //計算されたpixの量を指定
        options.inSampleSize = heightRate;
        // Switched back so the second decode returns an actual bitmap.
        options.inJustDecodeBounds = false;

        return BitmapFactory.decodeFile(String.valueOf(mFile), options);
    }

        /**
         * Loads the file into mPDFView starting at pageNumber with vertical swiping, and registers
         * this activity for page-change and load-complete callbacks. mPDFView must already be
         * assigned by findViewById, which both callers do first.
         */
        private void showPDFFile(File mFile) throws URISyntaxException {
            pdfFileName = mFile.getName();
            mPDFView.fromFile(mFile)
                    .defaultPage(pageNumber)
                    .enableSwipe(true)
                    .swipeHorizontal(false)
                    .onPageChange(this)
                    .enableAnnotationRendering(true)
                    .onLoad(this)
                    .scrollHandle(new DefaultScrollHandle(this))
            .load();
        }

        @Override
        public void onPageChanged(int page, int pageCount) {
            // page is zero-based, so page 0 of 5 titles the screen as, for example, manual.pdf 1 /
            // 5.
            pageNumber = page;
            setTitle(String.format("%s %s / %s", pdfFileName, page + 1, pageCount));
        }

        @Override
        public void loadComplete(int nbPages) {
            mPDFView.getDocumentMeta();

            // Walks the table of contents starting with a single dash as the level marker.
            printBookmarksTree(mPDFView.getTableOfContents(), "-");
        }

        /**
         * Goes depth-first over the bookmark tree, adding one dash to sep per level; only entries
         * with children lead to further calls.
         */
        public void printBookmarksTree(List<PdfDocument.Bookmark> tree, String sep) {
            for (PdfDocument.Bookmark b : tree) {
                if (b.hasChildren()) {
                    printBookmarksTree(b.getChildren(), sep + "-");
                }
            }
        }

        //戻るボタン
        @Override
        public void onBackPressed() {
            // Back simply closes the screen, whether or not a download is running; onDestroy then
            // cancels the task.
            finish();
        }

        /**
         * 画面が閉じられる際に呼び出される
         */
        @Override
        protected void onDestroy() {
            // Dialogs still showing when the activity dies would leak their windows, so they are
            // dismissed here, and a running download is cancelled.
            super.onDestroy();
            if (downloadTask != null) {
                // cancel(true) also interrupts the worker thread; the copy loop's isCancelled
                // check stops the transfer at the next chunk.
                downloadTask.cancel(true);
                if (downloadTask.currentActivity != null) {
                    // Clearing the weak reference makes currentActivity.get() return null, so
                    // dialogs queued by doInBackground for a destroyed activity are not shown.
                    downloadTask.currentActivity.clear();
                }
            }
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            if (cancelFirstDialog != null && cancelFirstDialog.isShowing()) {
                cancelFirstDialog.dismiss();
            }
            if (cancelInProgressDialog != null && cancelInProgressDialog.isShowing()) {
                cancelInProgressDialog.dismiss();
            }
        }

        /**
         * ファイルのダウンロード処理
         */
        private class DownloadFileFromURL extends AsyncTask<String, String, String> {
            /**
             * These field initializers run when the task is constructed in onCreate, recomputing
             * the same target path from the file_name extra.
             */
            String fileName = getIntent().getStringExtra("file_name");
            /**
             * Set in onPreExecute; both error dialogs check it so they appear only while the
             * activity is alive and not finishing.
             */
            private WeakReference<ShowFileActivity> currentActivity;
            String filePath = getFilesDir().getPath() + "/" + fileName;
            File mFile = new File(filePath);

            /**
             * フイルのダウンロード開始
             */
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the UI thread before doInBackground, so the progress dialog is visible
                // for the whole transfer.
                MyLog.out(ShowFileActivity.this, getString(R.string.MyLogOutShowFileActStart));
                currentActivity = new WeakReference<>(ShowFileActivity.this);
                mProgressDialog = new ProgressDialog(ShowFileActivity.this);
                mProgressDialog.setTitle("ファイルの取得");
                mProgressDialog.setMessage("ファイルを取得中です。しばらくお待ちください...");
                mProgressDialog.setIndeterminate(false);
                // Progress is shown as a 0 to 100 percentage, matching the values doInBackground
                // publishes.
                mProgressDialog.setMax(100);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                //ダウンロードキャンセルボタン表示
                mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "中断",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // cancel(true) makes AsyncTask call onCancelled instead of
                                // onPostExecute, and onCancelled dismisses this dialog. Meanwhile
                                // the copy loop notices isCancelled and queues the cancel notice,
                                // whose OK button finishes the screen.
                                MyLog.out(ShowFileActivity.this, getString(R.string.MyLogOutShowFileActPressCancelBtn));
                                // 非同期処理キャンセル
                                DownloadFileFromURL.this.cancel(true);
                                //画面遷移はキャンセル完了後に行う
                            }
                        });
                // Back and outside taps can't close the dialog, so the 中断 button is the only way
                // to stop a running download from here.
                mProgressDialog.setCancelable(false); //キャンセルできないように変更
                mProgressDialog.show();
            }

            /**
             * Always leaves mProgressDialog null through the finally block, even when dismissing
             * throws, for example because its window is already gone.
             */
            public void dismissCancellableProgressDialog() {
                try {
                    if (mProgressDialog != null) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // In case the mProgressDialog is already closed.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    mProgressDialog = null;
                }
            }

            /**
             * ダウンロードファイル指定
             */
                @Override
                protected String doInBackground(String... f_url) {
                // Runs on the worker thread and returns filePath after a complete copy; every
                // failure or cancellation ends at the null return after the finally block.
                int count;
                byte data[] = new byte[1024];
                InputStream input = null;
                OutputStream output = null;
                try {
                    // Checked before any network access; the IOException falls into the general
                    // catch and shows the failure dialog.
                    if (!isInFilesDir(mFile)) {
                        throw new IOException("ファイルの保存先が不正です。");
                    }
                    URL url = new URL(f_url[0]);
                    URLConnection conection = url.openConnection();
                    //set up some things on the connection
                    conection.setConnectTimeout(5000);
                    // The connect timeout is 5 seconds in both cases; the read timeout is 20
                    // seconds for tokki attachments and 30 seconds otherwise.
                    if(isFileTokki) {
                        conection.setReadTimeout(20000);
                    }else {
                        conection.setReadTimeout(30000);
                    }
                    conection.connect();
                    // this will be useful so that you can show a tipical 0-100% progress bar
                    int lenghtOfFile = conection.getContentLength();
                    // Without a length from the server, the size the caller passed is used.
                    long expected = lenghtOfFile > 0 ? lenghtOfFile : fileSize;

                    // download the file
                    input = new BufferedInputStream(conection.getInputStream(),8192);
                    // FileOutputStream truncates any existing file at this path, so an older
                    // partial copy is replaced.
                    output = new FileOutputStream(filePath);

                    long total = 0;

                    // Reads up to 1024 bytes per pass until the end of the stream.
                    while ((count = input.read(data)) != -1) {
                        // Checked once per chunk. Closing both streams and throwing
                        // InterruptedException sends a cancel to its own catch branch rather than
                        // to the generic error branch.
                        if (isCancelled()) {
                            output.close();
                            input.close();
                            throw new InterruptedException();
                        }
                        total += count;
                        // publishing the progress....
                        if (expected > 0) {
                            // Progress is sent as a decimal string that onProgressUpdate parses
                            // back. Example: an expected size of 2,000,000 with a total of 500,000
                            // gives 500,000 × 100 / 2,000,000 = 25. When neither the server nor
                            // the intent supplies a length, nothing is published.
                            publishProgress(""+(int)((total*100)/expected));
                        }
                        // writing data to file
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();

                    // closing streams
                    output.close();
                    input.close();
                    // Reached only after the whole body is written and flushed.
                    return filePath;

                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Dialogs must be built on the UI thread, so they are posted with
                    // runOnUiThread from this worker thread.
                    if (isCancelled()) {
                        //MyLogファイルに記載
                        MyLog.out(ShowFileActivity.this, getString(R.string.MyLogOutShowFileActCancel));
                        Log.d("ShowFileActivity", "Cancel Detected....");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(ShowFileActivity.this);
                                builder.setTitle("エラー");
                                builder.setMessage(getString(R.string.connectCancelledMsgDownloadFile));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // 画面遷移
                                        finish();
                                    }
                                });
                                builder.setCancelable(false);
                                AlertDialog dialog = builder.create();
                                // Stored so onDestroy can dismiss it if the activity dies while it
                                // is showing.
                                cancelFirstDialog = dialog;
                                // Skips showing when the activity has been destroyed (reference
                                // cleared) or is finishing, so no dialog is attached to a dead
                                // window.
                                if (currentActivity.get() != null && !currentActivity.get().isFinishing()) {
                                    dialog.show();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any other failure, including network, path-check and write errors, writes
                    // its stack trace to MyLog before the failure dialog is shown.
                    MyLog.out(ShowFileActivity.this, getString(R.string.MyLogOutShowFileActError));
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    MyLog.out(ShowFileActivity.this, errors.toString());
                    Log.e("Error: ", e.getMessage());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ShowFileActivity.this);
                            builder.setTitle("エラー");
                            builder.setMessage("ファイルの取得に失敗しました\n通信環境を見直し再度実施してください。");
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 画面遷移
                                    finish();
                                }
                            });
                            builder.setCancelable(false); // ダイアログ以外の部分を押下して閉じないようにする
                            AlertDialog dialog = builder.create();
                                // Stored so onDestroy can dismiss it; its OK button finishes the
                                // screen.
                                cancelInProgressDialog = dialog;
                                if (currentActivity.get() != null && !currentActivity.get().isFinishing()) {
                                        dialog.show();
                                    }
                                }
                            });
                    } finally {
                        // Runs on every path and closes the streams again, which matters when an
                        // exception skips the explicit closes; close errors are ignored.
                        try {
                            if (output != null) output.close();
                        } catch (IOException ignored) {
                        }
                        try {
                            if (input != null) input.close();
                        } catch (IOException ignored) {
                        }
                    }

                // The path is returned only after a complete download, and null marks a failure.
                return null;
            }

            /**
             * ダウンロードの進捗を表示
             */
            @Override
            protected void onProgressUpdate(String... progress) {
                //setting the current progress to the progress dialog
                mProgressDialog.setProgress(Integer.parseInt(progress[0]));
            }


            /**
             * Runs on the UI thread with doInBackground's result, and only when the task wasn't
             * cancelled; a null result means the error dialog already owns the next step.
             */
            @Override
            protected void onPostExecute(String file_url) {
                // dismiss the mProgressDialog after the file was downloaded
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                // After a failed download the error dialog's OK closes the screen.
                if (file_url == null) return;
                // The MIME type is read again from the same extra key that onCreate used for the
                // current isFileTokki mode.
                String fileType;
                if (isFileTokki) {
                    fileType = getIntent().getStringExtra("file_type_mime");
                } else {
                    fileType = getIntent().getStringExtra("file_type");
                }
                if (fileType.equals("application/pdf")) {
                    mPDFView = findViewById(R.id.mPDFView);
                    try {
                        // Unlike the cached-file check in onCreate, the length isn't compared with
                        // fileSize here; the file only has to exist inside the files directory.
                        if(isInFilesDir(mFile) && mFile.exists() && mFile.isFile()) {
                            showPDFFile(mFile);
                            Toast.makeText(ShowFileActivity.this, fileDesc, Toast.LENGTH_SHORT).show();
                        } else {
                            //ファイル作成できなかった場合
                            Toast.makeText(ShowFileActivity.this, "ファイルを取得できませんでした。", Toast.LENGTH_SHORT).show();
                            finish(); //前の画面に遷移
                        }
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                } else if (fileType.equals("image/bmp") || fileType.equals("image/jpeg") || fileType.equals("image/png")
                        || fileType.equals("image/gif")) {
                    PhotoView photoView = (PhotoView) findViewById(R.id.photo_view);
                    try {
                        // The path check guards the decode; a failed check and an undecodable file
                        // both give null, which closes the screen with a toast.
                        Bitmap resizeImg = isInFilesDir(mFile) ? ResizeImageFactory(mFile) : null; //写真のサイズ圧縮のメソットを呼ぶ
                        if (resizeImg != null) { //サイズ圧縮された写真があった場合、表示させる
                            photoView.setImageBitmap(resizeImg);
                            Toast.makeText(ShowFileActivity.this, fileDesc, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(ShowFileActivity.this, "ファイルを取得できませんでした。", Toast.LENGTH_SHORT).show();
                            finish(); //前の画面に遷移
                        }
                    } catch (OutOfMemoryError e) {
                        //画像のメモリーが大き過ぎ
                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ShowFileActivity.this, "画像の読み込みに失敗しました。", Toast.LENGTH_SHORT).show();
                                finish(); //前の画面に遷移
                            }
                        });
                    }
                }
            }

                @Override
                protected void onCancelled() {
                // Called instead of onPostExecute after a cancel; only the progress dialog is
                // dismissed here, since the cancel notice comes from doInBackground.
                super.onCancelled();
                dismissCancellableProgressDialog();
            }

        }
}
