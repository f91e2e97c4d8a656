/*
 * Shows the server-rendered list page for one connection in a WebView and returns the riyousya the
 * user confirms to the caller. The page calls selectuser through the "android" object, which opens
 * UserConfirmationDialog. Its positive button runs AsyncCheckDiffTimeLoader, keyed by mConnId, to
 * ask whether device and server time disagree. onLoadFinished then finishes with
 * RESULT_ERR_DIFF_TO_SERVER_TIME or RESULT_OK, passing UserID, connectid and mode 0. The neutral
 * button opens UserLoadingActivity. The page can also open InstructionsActivity in mode 0 or 1,
 * and a RESULT_OFFLINE from it closes this screen.
 */
package jp.co.syrator.carewing2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.Map;

//シングル利用者選択のActivity
public class SelectUserActivity extends CommonFragmentActivity implements
        LoaderManager.LoaderCallbacks<android.os.Bundle>
{
	boolean mConnect = true;
	private UserDataBase currentRecord;
    private int mConnId = 0;
    private String mUrl;
    private WebView mWebview;
    /**
     * Set once a network error swaps in error.html; it is not cleared here, so later loads show no
     * spinner.
     */
    private boolean mErrDetect;
    private boolean mTop;
    /**
     * Request codes for child activities; onActivityResult checks only INTENT_InstructionActivity.
     */
    private final static int INTENT_UserLoadingActivity = 16;
    private final static int INTENT_InstructionActivity = 19;
    private final static int DIALOG_UserConfirmation = 1;

    protected void onCreate(Bundle savedInstanceState)
    {
        //利用者ユーザスクリーン
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectuser);

        Intent intent = getIntent();
        mConnId = intent.getIntExtra("connectid", 0);
        currentRecord = AppCommon.getCurrentRecord(mConnId);

        // Same list URL as the Anpi screen but without anpi_chk, e.g.
        // "kanri/?mode=riyousya_ichiran&noNavi=true&kid=5" after the root, then &v= with the app
        // version.
        mUrl = AppCommon.getUrlRoot(mConnId) +
                "kanri/?mode=riyousya_ichiran&noNavi=true&kid=" +
                currentRecord.kaigosya_id;
        mUrl += "&v=" + AppCommon.appVersion;

                int row = intent.getIntExtra("row", -1);
                String ch = intent.getStringExtra("char");

                // Default -1 omits choice_row; char is URI-encoded before it goes into the query.
                if(row >= 0)
                    mUrl += ("&choice_row=" + row);
                if (ch != null)
                    mUrl += ("&choice=" + Uri.encode(ch));

        mErrDetect = false;
        mWebview = (WebView) findViewById(R.id.webView1);
        mWebview.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return WebViewActivity.leavesSite(SelectUserActivity.this, view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // Skipped after an error so loading error.html shows no spinner.
                if(!mErrDetect)
                {
					MyProgressDialogFragment.show(SelectUserActivity.this, "", "読み込み中...", true);
                }
                mConnect = true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

				MyProgressDialogFragment.dismiss(SelectUserActivity.this);
                // The initial list URL contains riyousya_ichiran, so mTop is true there and false
                // on error.html or any other page.
                if(url.contains("riyousya_ichiran"))
                {
                    mTop = true;
                }
                else
                {
                    mTop = false;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl)
            {
                // Only the negative WebViewClient ERROR_ codes switch to the bundled error page;
                // other codes are ignored.
                if (errorCode < 0)
                {
                    //「サーバ接続NG」のエラーページ出力
                    mErrDetect = true;
                    mConnect = false;
                    mWebview.loadUrl("file:///android_asset/error.html");
                    return;
                }
            }
        });
        mWebview.clearCache(true);
        //webViewの初期設定
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);  //JavaScriptの有効化
        mWebview.setWebChromeClient(new WebChromeClient()
        {
            //WebView内でJavaScriptのalertを有効にする。
            @Override
            public boolean onJsAlert(WebView view,
                                     String url, String message, final JsResult result)
            {
                return super.onJsAlert(view, url, message, result);
            }
        });
        //サイトwebViewにjavascriptのインスタンスを作成する。
        mWebview.addJavascriptInterface(new JavaScriptCallback(), "android");
        //指定したWebアドレスをWebViewで表示する
        mWebview.loadUrl(mUrl);
    }

    /**
     * Logs the press and the chosen id, then starts the server time check; the screen closes only
     * when onLoadFinished receives a result.
     */
    void onPositiveButtonUserConfirmationDialog(int id)
    {
        MyLog.out(this, getString(R.string.MyLogOutSelectUserActPressStartRoomRecBtn));

        MyLog.out(this, getString(R.string.MyLogOutSelectUserActDetectUserInfo) + id);

		LoaderManager loaderManager = LoaderManager.getInstance(this);
        // mode 0 and the riyousya id go into the loader args, and the loader is registered under
        // mConnId as its id.
        Bundle cargs = AsyncCheckDiffTimeLoader.setArgs(mConnId, currentRecord.kaigosya_id, 0, id);
        // While any loader runs, repeated taps start no second check. A later tap, as on a screen
        // rebuilt after rotation, replaces the loader, so its dialog belongs to this screen.
        if (!loaderManager.hasRunningLoaders())
        {
            loaderManager.restartLoader(mConnId, cargs, this);
        }
    }
    /**
     * Opens UserLoadingActivity with a bundle from AsyncGetRiyousya.setArgs (mode 1, null third
     * argument); onActivityResult takes no action for this request code, so this screen stays up
     * afterwards.
     */
    void onNeutralButtonUserConfirmationDialog(int id)
    {
        Bundle args = HelperTopActivity.AsyncGetRiyousya.setArgs(mConnId, id, null, 1);
        Intent intent = new Intent();
        intent.putExtra("args", args);
        intent.setClass(this, UserLoadingActivity.class);
        startActivityForResult(intent, INTENT_UserLoadingActivity);
    }
    //backキー用
    @Override
    public void onBackPressed()
    {
        // Finishes without WebView back navigation or setResult, so the caller gets
        // RESULT_CANCELED.
        finish();
        return;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        // RESULT_OFFLINE from InstructionsActivity, opened by either the Sijisyo or the Rireki
        // button, closes this screen too. Other codes keep it open.
        if( requestCode == INTENT_InstructionActivity &&
                resultCode == RESULT_OFFLINE)
        {
            finish();
        }
    }

    /**
     * The userinfo flag decides whether the dialog gets its neutral button.
     */
    private void showUserConfirmationDialog(int riyousya_id, String name, boolean userinfo){
        sendMessage(DIALOG_UserConfirmation,UserConfirmationDialog.newArgs(riyousya_id, name, userinfo));
    }
    @Override
    protected DialogFragment createDialog(int id, Bundle data)
    {
        // Maps DIALOG_UserConfirmation to UserConfirmationDialog built from the Bundle made by
        // newArgs; other ids go to the base class.
        switch(id){
            case DIALOG_UserConfirmation:
                return UserConfirmationDialog.newInstance(data);
            default: return super.createDialog(id, data);
        }
    }

    /* (非 Javadoc)
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Bundle> onCreateLoader(int id, Bundle args) {
        // With null args no loader is made and null is returned; otherwise forceLoad starts the
        // background check at once.
        Loader<Bundle> loader = null;
        if(args != null)
        {
            loader = new AsyncCheckDiffTimeLoader(this, args);
            loader.forceLoad();
        }
        return loader;
    }

    /* (非 Javadoc)
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoadFinished(androidx.loader.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Bundle> loader, Bundle data) {
        // A null Bundle is ignored and the screen stays open; both branches return UserID, mode 0
        // and connectid, differing only in the flag and the result code.
        if(data != null)
        {
            Intent intent = new Intent();
            int UserID = data.getInt("UserID");
            int mConnectID = data.getInt("connectid");

            // Example: a server reply of status 0 with is_valid_time false makes this true and
            // gives RESULT_ERR_DIFF_TO_SERVER_TIME; every other outcome, errors included, gives
            // RESULT_OK.
            if(data.getBoolean("mIsDiffToServerTime"))
            {
                intent.putExtra("mIsDiffToServerTime", true);
                intent.putExtra("UserID", UserID);
                intent.putExtra("mode", 0);
                intent.putExtra("connectid", mConnectID);
                setResult(RESULT_ERR_DIFF_TO_SERVER_TIME, intent);
                finish();
            }
            else
            {
                intent.putExtra("mIsDiffToServerTime", false);
                intent.putExtra("UserID", UserID);
                intent.putExtra("mode", 0);
                intent.putExtra("connectid", mConnectID);
                setResult(RESULT_OK, intent);

                finish();
            }
        }
    }

    /**
     * Has an empty body and does not call super, so dialog clicks are not passed to the base
     * class; UserConfirmationDialog reports clicks through its own onClick.
     */
    @Override
    public void onDialogClicked(int id, int which, Bundle data) {
    }

    /* (非 Javadoc)
     * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoaderReset(androidx.loader.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Bundle> loader) {
    }

    /**
     * Background check run after confirmation: asks the current record whether device and server
     * time disagree, returns the answer as mIsDiffToServerTime in a Bundle, and shows a
     * non-cancellable spinner while it is started.
     */
    private static class AsyncCheckDiffTimeLoader extends AsyncTaskLoader<Bundle>{
        Context mContext;
        int mConnid;
        int mKaigosya_id;
        int mMode;
        int mRiyousya_id;
        /**
         * Looked up by connection id at construction; when null, the check is skipped and reported
         * as no difference.
         */
        UserDataBase mUd;
        boolean mIsValidTime;
        Map<String,String> receiveParams;
        ProgressDialog mProgressDialog;
        /**
         * Last delivered result, replayed by onStartLoading so a restarted loader reports without
         * sending a second request.
         */
        private Bundle mData;

        private int mStatusCode;

        String showDialogMsg = "通信中…";

        /**
         * The constructor reads these keys back; the result Bundle uses connectid rather than
         * connid.
         */
        public static Bundle setArgs(int connid, int kaigosya_id, int mode, int ID){
            Bundle args = new Bundle();
            args.putInt("connid", connid);
            args.putInt("kaigosya_id", kaigosya_id);
            args.putInt("mode", mode);
            args.putInt("UserID", ID);
            return args;
        }

        public AsyncCheckDiffTimeLoader(Context context, Bundle args) {
            super(context);
            mContext = context;
            mConnid = args.getInt("connid");
            mKaigosya_id = args.getInt("kaigosya_id");
            mMode = args.getInt("mode");
            mRiyousya_id = args.getInt("UserID");
            mUd = AppCommon.getCurrentRecord(mConnid);
            mData = null;
        }

        @Override
        public Bundle loadInBackground() {
            // UserID and connectid are put first so they are present whichever branch sets the
            // flag.
            Bundle data = new Bundle();
            data.putInt("UserID", mRiyousya_id);
            data.putInt("connectid", mConnid);
            try
            {
                // When AppCommon.isCareWing() is false or mUd is null, no request is made and the
                // flag is false.
                if (AppCommon.isCareWing() && null != mUd)
                {
                    data.putBoolean("mIsDiffToServerTime", receiveTimeDiffToServer(mUd, mUd.kaigosya_id, mConnid));
                }
                else
                {
                    data.putBoolean("mIsDiffToServerTime", false);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                data.putBoolean("mIsDiffToServerTime", false);
            }
            return data;
        }

        @Override
        public void deliverResult(Bundle data) {
            // Dismissed before the reset check so the spinner also closes when a reset loader
            // discards the result.
            dismissCancellableProgressDialog();
            if (isReset()) {
                return;
            }
            mData = data;
            super.deliverResult(data);
        }

        @Override
        protected void onStartLoading()
        {
            // A dialog is shown on every start, and with a cached result deliverResult closes it
            // at once. The load itself is started by forceLoad in onCreateLoader, and again here
            // when a stop cancelled it.
            showCancellableProgressDialog();
            if (mData != null) {
                deliverResult(mData);
            } else if (takeContentChanged()) {
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            // Closes the spinner and cancels the running load; onContentChanged marks the data
            // stale so takeContentChanged is true on the next start.
            dismissCancellableProgressDialog();
            cancelLoad();
            onContentChanged();
        }

        /**
         * Builds a new dialog on mContext on each call; setCancelable(false) stops back presses
         * from closing it, so only dismissCancellableProgressDialog removes it.
         */
        public void showCancellableProgressDialog() {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setTitle("");
            mProgressDialog.setMessage(showDialogMsg);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
        }

        /**
         * mProgressDialog is cleared in finally on every path; dismiss errors such as
         * IllegalArgumentException from a window no longer attached are printed and swallowed so
         * delivery continues.
         */
        public void dismissCancellableProgressDialog() {
            try {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                mProgressDialog = null;
            }
        }

        @Override
        protected void onReset() {
            super.onReset();
        }
        /**
         * Returns true only when status is 0 and is_valid_time is false. Example: {status "0",
         * is_valid_time "false"} gives true; status "1" or is_valid_time "true" gives false.
         */
        private boolean receiveTimeDiffToServer(UserDataBase currentRecord, int kaigosya_id, int connid){
            Map<String,String> receiveParams =
                    currentRecord.ReceiveToDiffServerTimeFlg(kaigosya_id, connid);
            boolean is_valid_time = false;
            int status = -1; //初期値はエラー
            // A null map leaves status at -1, so the result is false.
            if(receiveParams != null){
                if(receiveParams.get("is_valid_time") != null)
                {
                    // Boolean.valueOf is true only for the text true in any case; any other text,
                    // such as "0", reads as false and so counts as a difference when status is 0.
                    is_valid_time = Boolean.valueOf(receiveParams.get("is_valid_time"));
                }
                else
                {
                    // A missing is_valid_time counts as valid, so no difference is reported.
                    is_valid_time = true;
                }

                if(receiveParams.get("status") != null)
                {
                    status = Integer.valueOf(receiveParams.get("status"));
                }
                else
                {
                    // A missing status counts as 0, so the result then rests on is_valid_time
                    // alone.
                    status = 0;
                }
            }

            if(status == 0 && !is_valid_time)
            {
                return true;
            }
            return false;
        }
    }

    /**
     * Confirmation dialog for one riyousya; its arguments carry id, name and the userinfo flag, so
     * it can be rebuilt from them alone.
     */
    public static class UserConfirmationDialog extends DialogFragment implements android.content.DialogInterface.OnClickListener {
        public static UserConfirmationDialog newInstance(Bundle args){
            UserConfirmationDialog frag = new UserConfirmationDialog();
            frag.setArguments(args);
            return frag;
        }
        public static Bundle newArgs(int ID, String name, boolean userinfo)
        {
            Bundle args = new Bundle();
            args.putInt("id", ID);
            args.putString("name", name);
            args.putBoolean("userinfo", userinfo);
            return args;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String name = getArguments().getString("name");

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                    getActivity(),R.style.AppTheme_Dialog)).setMessage(name+" 様")
                    .setPositiveButton("記録開始", this)
                    .setNegativeButton("キャンセル", this);
            // The neutral button is added only when userinfo is true, which selectuser takes from
            // currentRecord.isSupportUserInfo().
            if(getArguments().getBoolean("userinfo"))
            {
                builder.setNeutralButton("利用者情報", this);
            }
            return builder.create();
        }

        /**
         * The id is read from the arguments; the cast requires the host activity to be
         * SelectUserActivity.
         */
        public void onClick(DialogInterface dialog, int which){
            int ID = getArguments().getInt("id");
            switch(which){
                case DialogInterface.BUTTON_POSITIVE:
                    ((SelectUserActivity)getActivity()).onPositiveButtonUserConfirmationDialog(ID);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    MyLog.out(getActivity(), getString(R.string.MyLogOutSelectUserActCancelDialog));
                    break;
                case DialogInterface.BUTTON_NEUTRAL:
                    MyLog.out(getActivity(), getString(R.string.MyLogOutSelectUserActPressUserBtn));
                    ((SelectUserActivity)getActivity()).onNeutralButtonUserConfirmationDialog(ID);
                    break;
            }
            // Dismissed after every button, including cancel, which only logs.
            dialog.dismiss();
        }
    }

    public class JavaScriptCallback
    {
        //back_btn.png戻るボタン用のメソッド
        //javascriptでandroid.exitView()が来るので
        //finishする
        @JavascriptInterface
        public void exitView()
        {
            finish();
        }

        // link用 HTMLのヘッダ<script>内で
        // android.viewLink(urlstring) を呼ぶ
        @JavascriptInterface
        public void viewLink(String url)
        {
            Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        }

        @JavascriptInterface
        public void selectuser(int ID, String name)
        {
            // The page's name goes straight into the dialog message with " 様" appended.
            showUserConfirmationDialog(ID, name, currentRecord.isSupportUserInfo());
        }

        @JavascriptInterface
        public void showInstructionsActivitySijisyo(int ID)
        {
            MyLog.out(getApplicationContext(), getString(R.string.MyLogOutSelectUserActSijisyoBtn));
            Intent intent = new Intent();
            // mode 0 here and mode 1 in the Rireki call are the only difference between the two
            // launches; both use the same request code.
            intent.putExtra("mode", 0);
            intent.putExtra("riyousya_id", ID);
            intent.putExtra("connectid", mConnId);
            intent.setClass(SelectUserActivity.this, InstructionsActivity.class);
            SelectUserActivity.this.startActivityForResult(intent, INTENT_InstructionActivity);
        }
        @JavascriptInterface
        public void showInstructionsActivityRireki(int ID)
        {
            MyLog.out(getApplicationContext(), getString(R.string.MyLogOutSelectUserActHistoryBtn));
            Intent intent = new Intent();
            intent.putExtra("mode", 1);
            intent.putExtra("riyousya_id", ID);
            intent.putExtra("connectid", mConnId);
            intent.setClass(SelectUserActivity.this, InstructionsActivity.class);
            SelectUserActivity.this.startActivityForResult(intent, INTENT_InstructionActivity);
        }
    }

    /**
     * Indeterminate spinner as a DialogFragment; the dialog reference is dropped in onDestroy.
     */
    public static class ProgressFragment extends DialogFragment {
        private ProgressDialog progressdialog;
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            progressdialog = new ProgressDialog(getActivity());
            progressdialog.setIndeterminate(true);
            progressdialog.setMessage("読み込み中...");
            return progressdialog;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            progressdialog=null;
        }

    }

}
