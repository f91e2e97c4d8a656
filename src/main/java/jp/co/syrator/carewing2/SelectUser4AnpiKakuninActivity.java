/*
 * Shows a server-rendered list page in a WebView for one connection, and lets the page pick a
 * riyousya for an Anpi check. The URL comes from the connection's root, currentRecord.kaigosya_id,
 * the anpi_chk flag and the optional row and char extras. The page calls back through the
 * "android" JavaScript object: selectuser stores the id in mRiyousyaId and runs
 * AsyncGetAnpiUserData. That task's handlers open a start dialog, a failure dialog or a toast.
 * Confirming the start dialog returns RESULT_OK with riyousya_id and finishes. Negative load
 * errors swap in a bundled error page and stop further progress spinners.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

//シングル安否リスト画面セクション
public class SelectUser4AnpiKakuninActivity extends CommonFragmentActivity
{
	boolean mConnect = true;
	private UserDataBase currentRecord;
    private int mConnId = 0;
    private String mUrl;
    private WebView mWebview;
    /**
     * Set when a network error swaps in the bundled error page; nothing shown here clears it, so
     * later loads in this screen show no progress dialog.
     */
    private boolean mErrDetect;
    private boolean mTop;
    /**
     * Holds the id from the latest selectuser call; onDialogClicked returns it when the start
     * dialog is confirmed, so a second selection overwrites the first.
     */
    private int mRiyousyaId = 0;

    private static final int DIALOG_isStartAnpiKakunin = 1;
    private static final int DIALOG_failedStartAnpiKakunin = 2;

    /**
     * Routes each outcome of the AsyncGetAnpiData request into this screen: success opens the
     * start dialog, a locked result or any other status opens the failure dialog, and cancellation
     * shows the message as a short toast.
     */
    private class AsyncGetAnpiUserData extends AsyncGetAnpiData {
        int riyousya_id;
        int mConnId;
        int mKaigosyaId;
        String card_id;
        Context context;

        public AsyncGetAnpiUserData(
                Context context, int mKaigosyaId, int connid, String card_id, int riyousya_id){
            super(context, mKaigosyaId, connid, card_id, riyousya_id);
            this.context = context;
            this.mKaigosyaId = mKaigosyaId;
            this.mConnId = connid;
            this.card_id = card_id;
            this.riyousya_id = riyousya_id;
        }


        @Override
        public void onCancelledHandler(String msg){
            Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
        }
        @Override
        public void onSuccessHandler(String rec_resultStr){
            // rec_resultStr becomes the dialog message, with " 様" appended by
            // showStartAnpiKakuninDialog.
            showStartAnpiKakuninDialog(rec_resultStr);
        }
        @Override
        public void onErrorAnpiLockedHandler(String rec_resultStr)
        {
            try {
                // The name is looked up in riyousyaDict by riyousya_id rather than taken from the
                // page; if that throws, for example on a missing entry, the trace is printed and
                // no dialog appears.
                String name = currentRecord.riyousyaDict.get(riyousya_id).name + " 様";
                // Here rec_resultStr is the title and the looked-up name the message, whereas
                // onErrorOtherStatHandler uses a string resource as title and rec_resultStr as
                // message.
                showFailedAnpiKakuninDialog(
                        rec_resultStr, name);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onErrorOtherStatHandler(String rec_resultStr){
            String title = getString(R.string.anpi_kakunin_failed_err_other_problem_title);
            showFailedAnpiKakuninDialog(title , rec_resultStr);
        }
    }

    private void showStartAnpiKakuninDialog(String name){
        String message = name + " 様";
        // Positive and negative labels are set and the third label is null; only the positive
        // click is acted on, in onDialogClicked.
        sendMessage(DIALOG_isStartAnpiKakunin,
                CommonFragmentActivity.MyDialog.newArgs(0,"",message,"記録開始", "キャンセル", null));
    }
    private void showFailedAnpiKakuninDialog(String title, String message)
    {
        // onDialogClicked has no case for this id, so closing this dialog leaves the list open for
        // another choice.
        sendMessage(DIALOG_failedStartAnpiKakunin,
                CommonFragmentActivity.MyDialog.newArgs(0, title, message, null, "閉じる" , null));
    }

    @Override
    public void onDialogClicked(int id, int which, Bundle data)
    {
        super.onDialogClicked(id, which, data);
        switch (id)
        {
            case DIALOG_isStartAnpiKakunin:
                // Any other button leaves the screen open so another entry can be chosen.
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent();
                    intent.putExtra("riyousya_id", mRiyousyaId);
                    this.setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        //利用者ユーザスクリーン
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectuser);

        Intent intent = getIntent();
        mConnId = intent.getIntExtra("connectid", 0);
        currentRecord = AppCommon.getCurrentRecord(mConnId);

        // Example: kaigosya_id 5 gives root +
        // "kanri/?mode=riyousya_ichiran&noNavi=true&kid=5&anpi_chk=true", then the app version is
        // appended as &v=.
        mUrl = AppCommon.getUrlRoot(mConnId) +
                "kanri/?mode=riyousya_ichiran&noNavi=true&kid=" +
                currentRecord.kaigosya_id + "&anpi_chk=true";
        mUrl += "&v=" + AppCommon.appVersion;

        int row = intent.getIntExtra("row", -1);
        String ch = intent.getStringExtra("char");

        // row defaults to -1, so choice_row is added only for a row of 0 or more; the char extra
        // is URI-encoded because it may hold characters not valid in a query.
        if(row >= 0)
            mUrl += ("&choice_row=" + row);
        if (ch != null)
            mUrl += ("&choice=" + Uri.encode(ch));

        mErrDetect = false;
        mWebview = (WebView) findViewById(R.id.webView1);
        MyLog.out(getApplicationContext(), getString(R.string.AnpiKakuninShowRiyousyaList4Users));
        mWebview.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // WebViewActivity.leavesSite decides each navigation; its return value tells the
                // WebView whether to cancel loading the URL itself.
                return WebViewActivity.leavesSite(SelectUser4AnpiKakuninActivity.this, view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // After an error the spinner is skipped, so loading error.html raises no dialog.
                if(!mErrDetect)
                {
                    MyProgressDialogFragment.show(SelectUser4AnpiKakuninActivity.this, "", "読み込み中...", true);
                }
                mConnect = true;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                MyProgressDialogFragment.dismiss(SelectUser4AnpiKakuninActivity.this);
                // Example: the initial list URL contains riyousya_ichiran and gives mTop true;
                // error.html or any other page gives false.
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
                // WebViewClient's ERROR_ constants are negative, so those failures swap in the
                // bundled page; other codes are ignored.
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

    @Override
    public void onBackPressed()
    {
        // Finishes without stepping back through WebView history and without setResult, so the
        // caller receives RESULT_CANCELED.
        finish();
        return;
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
            // Clearing component and selector leaves resolution to the action, data and BROWSABLE
            // category, so the link opens in another app rather than this WebView.
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        }

        @JavascriptInterface
        public void selectuser(int riyousya_id, String name)
        {
            int kaigosya_id = AppCommon.getKaigosyaId();
            mRiyousyaId = riyousya_id;
            AsyncGetAnpiUserData task = new AsyncGetAnpiUserData(
                    SelectUser4AnpiKakuninActivity.this, kaigosya_id, mConnId, "dummy", riyousya_id);
            task.execute();
        }
    }
}
