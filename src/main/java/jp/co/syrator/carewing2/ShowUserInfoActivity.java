/*
 * Shows the care-user list web page in a WebView and turns the page's JavaScript calls into native
 * screens. onCreate reads the connection id, loads that connection's current record and builds the
 * list URL from it, then loads the URL. It shows a progress dialog while pages load and swaps in a
 * local error page on load failure. The page calls the object registered as "android" to open a
 * user's record page in WebViewActivity or the instruction screens. When either child returns
 * RESULT_OFFLINE, this screen closes as well.
 */
package jp.co.syrator.carewing2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 利用者一覧
 */
public class ShowUserInfoActivity extends CommonFragmentActivity {
	/**
	 * Request codes for the child screens; onActivityResult treats both the same way.
	 */
	private static final int INTENT_InstructionActivity = 19;
    private static final int INTENT_StartUserInfoWebView = 20;
    private WebView mWebview;
    private String mUrl;
    private boolean mTop;
    /**
     * 接続先データベースのid
     */
    private int mConnId = 0;
    /**
     * 読み込み状態
     */
    boolean mConnect = true;
    /**
     * Record for the connection in mConnId; its kaigosya_id becomes the kid parameter of the list
     * URL.
     */
    private UserDataBase currentRecord;
    /**
     * エラーが発生したか否か。<br>
     * エラーが発生した場合にtrue
     */
    private boolean mErrDetect;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.selectuser);

        Intent intent = getIntent();
        mConnId = intent.getIntExtra("connectid", 0);
        currentRecord = AppCommon.getCurrentRecord(mConnId);
        mUrl = makeUserListInfoURL(intent);

        mErrDetect = false;
        mWebview = (WebView) findViewById(R.id.webView1);
        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // WebViewActivity.leavesSite decides the result; returning true stops this WebView
                // from loading the URL itself.
                return WebViewActivity.leavesSite(ShowUserInfoActivity.this, view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (!mErrDetect) {
                    MyProgressDialogFragment.show(ShowUserInfoActivity.this, "", "読み込み中...", true);
                }
                mConnect = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 読み込み終わったらダイアログを閉じる
                MyProgressDialogFragment.dismiss(ShowUserInfoActivity.this);
                // mTop is true only while the loaded URL is the user list page.
                mTop = url.contains("riyousya_ichiran");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The WebViewClient ERROR_* codes are negative, so every load failure reported
                // here switches to the bundled error page. Setting mErrDetect first keeps
                // onPageStarted from showing the dialog for that page.
                if (errorCode < 0) {
                    mErrDetect = true;
                    mConnect = false;
                    mWebview.loadUrl("file:///android_asset/error.html");
                }
            }
        });
        //キャッシュを削除
        mWebview.clearCache(true);
        WebSettings settings = mWebview.getSettings();
        //画像URLのJPEG等を自動的に読み込む
        settings.setLoadsImagesAutomatically(true);
        //ズームコントロールの表示を有効
        settings.setBuiltInZoomControls(true);
        //ズームの有効化
        settings.setSupportZoom(true);
        //ViewにあわせてWebView縮小
        settings.setUseWideViewPort(true);
        //概要モードの許可(読み込んだページがWebView内に収まるように調整)
        settings.setLoadWithOverviewMode(true);
        // JavaScript must be on, or the page cannot reach the "android" interface registered
        // below.
        settings.setJavaScriptEnabled(true);

        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        //javascriptの呼び出し元となるandroid端末側のクラス、及びjavascriptからの呼び出し時のメソッドのエイリアスを指定
        mWebview.addJavascriptInterface(new JavaScriptCallback(), "android");

        mWebview.loadUrl(mUrl);
        MyLog.out(this, getString(R.string.MyLogOutShowUserSel));
    }

    private String makeUserListInfoURL(Intent intent) {
        // Also overwrites the mUrl field. The result is root +
        // "kanri/?mode=riyousya_ichiran&noNavi=true&kid=<id>&v=<version>", then the optional
        // selection parameters, then "&riyousya_info=true".
        mUrl = AppCommon.getUrlRoot(mConnId) + "kanri/?mode=riyousya_ichiran&noNavi=true&kid=" + currentRecord.kaigosya_id;
        // バージョン
        mUrl = mUrl + "&v=" + AppCommon.appVersion;

        // 一覧上の各エントリーの行
        int nRow = intent.getIntExtra("row", -1);
        // リストの選択インデックス
        String strChar = intent.getStringExtra("char");
        // 一覧画面でパラメータを解析して選択中リストと行が分かるように.
        if(nRow >= 0) {
            // With row 3 and char "A" the URL gains "&choice_row=3&choice=A"; a row of -1 (the
            // default) or a missing char adds nothing.
            mUrl = mUrl + "&choice_row=" + nRow;
        }
        if(strChar != null) {
            mUrl = mUrl + "&choice=" + strChar;
        }
        // 利用者情報であるよと伝えるフラグ
        mUrl = mUrl + "&riyousya_info=true";
        return mUrl;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Closes the screen directly instead of stepping back through the WebView's page history.
        finish();
    }

   /**
     * HTMLから呼び出されるjavascriptインターフェース
     */
    public class JavaScriptCallback {

        /**
         * 実績管理
         */
        @JavascriptInterface
        public void showRiyousyaInfo(final int riyousiId) {
            MyLog.out(ShowUserInfoActivity.this, getString(R.string.MyLogOutShowUserNameBtnUserSel) + riyousiId);
            // Builds the user's record URL from the connection and the id passed by the page, and
            // opens it in WebViewActivity.
            String strUrl = detectJissekiKanriPage(mConnId, riyousiId);

            Intent intent = new Intent();
            // アクティビティに値を渡したいときはIntentにExtraという機能を使って
            // キーと値のペアを設定
            WebViewActivity.setArgs(intent, mConnId, strUrl, 0, "", 0, false, true);
            intent.setClass(ShowUserInfoActivity.this, WebViewActivity.class);
            startActivityForResult(intent, INTENT_StartUserInfoWebView);
        }

        /**
         * 指示書
         */
        @JavascriptInterface
        public void showInstructionsActivitySijisyo(final int riyousiId) {
            MyLog.out(ShowUserInfoActivity.this, getString(R.string.MyLogOutShowPlanBtnUserSel) + riyousiId);
            Intent intent = new Intent();
            // Mode 0 opens instructions; the history method below uses mode 1 with the same extras
            // and request code.
            intent.putExtra("mode", 0);
            intent.putExtra("riyousya_id", riyousiId);
            intent.putExtra("connectid", mConnId);

            intent.setClass(ShowUserInfoActivity.this, InstructionsActivity.class);
            startActivityForResult(intent, INTENT_InstructionActivity);
        }

        /**
         * 指示書実施履歴
         */
        @JavascriptInterface
        public void showInstructionsActivityRireki(final int riyousiId) {
            MyLog.out(ShowUserInfoActivity.this, getString(R.string.MyLogOutShowHistoryBtnUserSel) + riyousiId);
            Intent intent = new Intent();
            intent.putExtra("mode", 1);
            intent.putExtra("riyousya_id", riyousiId);
            intent.putExtra("connectid", mConnId);

            intent.setClass(ShowUserInfoActivity.this, InstructionsActivity.class);
            startActivityForResult(intent, INTENT_InstructionActivity);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case INTENT_InstructionActivity:
            case INTENT_StartUserInfoWebView:
			// An offline result from either child also closes this list. Any other result leaves
			// the list in place.
			if (resultCode == RESULT_OFFLINE ) {
				finish();
			}
			break;
        }
    }
}
