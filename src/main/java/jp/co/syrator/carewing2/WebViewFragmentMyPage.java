/*
 * Shows the server page opened with mode=my_page and a kaigosya_id in a WebView, for one
 * connection whose MyPageFlgSw_ preference is on, whose status is 5 and whose current record has a
 * kaigosya. onCreateView picks the connection, builds the URL from that connection's current
 * record, and chooses a plain layout or one with a connection selector. It also wires WebView
 * callbacks and a JavaScript bridge whose three methods act only when the current page's host and
 * scheme match the connection root. onStop snapshots counts that onReloadFragment compares before
 * re-creating the view by detach/attach. mConnId and mUrlStr are static and shared by all
 * instances.
 */
package jp.co.syrator.carewing2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WebViewFragmentMyPage extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, BackEvent, RefreshEvent, HelperTopActivity.IReloadFragment {
    /**
     * Shared by every instance; onCreateView and reloadUrlForMultiConnection set it, while
     * isServerPage and the time sync in onRefresh read it.
     */
    private static int mConnId;
    /**
     * Built in onCreateView, and loaded by onRefresh to leave the error page.
     */
    private static String mUrlStr = "";
    private WebView mWebView;
    private boolean mErrDetect;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeRefresh;
    private View mView;
    /**
     * Snapshots from onStop that onReloadFragment compares with current values.
     */
    private int countSite;
    private int countSiteAdded;
    /**
     * Volatile because the bridge methods read it through isServerPage on a WebView background
     * thread.
     */
    private volatile String mPageUrl;

    /**
     * Sets no arguments; onRefresh loads the computed my_page url after an error.
     */
    public static WebViewFragmentMyPage newInstance(){
        return new WebViewFragmentMyPage();
    }

    public static WebViewFragmentMyPage newInstance(final String url, final int connId, final int pageIndex) {
        final WebViewFragmentMyPage fragment = new WebViewFragmentMyPage();
        final Bundle arguments = new Bundle();
        arguments.putString("url", url);
        arguments.putInt("connId", connId);
        arguments.putInt("pageIndex", pageIndex);
        fragment.setArguments(arguments);
        return fragment;
    }
    @Override
    public void onStop() {
        super.onStop();
        countSite = AppCommon.getConnInfoCount(this.getContext());
        countSiteAdded = countRecordedForMyPage();
    }

    /**
     * Returns the first index whose MyPageFlgSw_ preference is true, whose status is 5 and whose
     * current record has a kaigosya. Otherwise it returns the last index examined: with three
     * connections and no match it returns 2, and with no connections it returns 0.
     */
    private int detectRecordedForMyPage(){
        // 該当なしの場合は最後に調べた接続先を返す
        int lastConnId = 0;
        for (int countSiteLoop = 0; countSiteLoop < AppCommon.getConnInfoCountRecordedToAll(); countSiteLoop++) {
            AppCommon.ConnectInfo conn = AppCommon.getConnInfo(this.getContext(), countSiteLoop);
            // ログイン済みの接続先のみ
            boolean showMyPage = AppCommon.getPrefData("MyPageFlgSw_" + String.valueOf(countSiteLoop), false);
            if (showMyPage) {
                if (conn.status == 5) {
                    if (conn.currentRecord.kaigosya != null) {
                        return countSiteLoop;
                    }
                }
            }
            lastConnId = countSiteLoop;
        }
        return lastConnId;
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        mConnId = detectRecordedForMyPage();
        // kaigosya_id is taken from the current record of the chosen connection, so that record
        // must exist.
        mUrlStr = AppCommon.getUrlRoot(mConnId) + "?mode=my_page&kaigosya_id=" + AppCommon.getCurrentRecord(mConnId).kaigosya_id;

        /* 接続先選択用 */
        if(countRecordedForMyPage() > 1) {
            mView = inflater.inflate(R.layout.webview_multi, container, false);

            Button button = (Button) mView.findViewById(R.id.select_show_cw_site);
            button.setText("現在の接続先："+AppCommon.getConnName(mConnId));
            button.setOnClickListener(this);
        }else{
            mView = inflater.inflate(R.layout.webview, container, false);
        }

        mErrDetect = false;
        mWebView = (WebView)mView.findViewById(R.id.webView1);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.progressBar);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                // Recorded first so bridge calls are judged against the page now loading.
                mPageUrl = url;
                super.onPageStarted(view, url, favicon);
                // No progress for the error page, since mErrDetect is already true when it starts.
                if (!mErrDetect) {
                    showProgress();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // Only a failing main-frame request replaces the page; the flag also
                // tells onRefresh to load the my_page url instead of reloading the error page.
                if (!request.isForMainFrame()) {
                    return;
                }
                mErrDetect = true;
                view.loadUrl("file:///android_asset/error.html");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // errorCode < 0:エラー errorCode >= 0:正常
                if (errorCode < 0) {
                    mErrDetect = true;
                    mWebView.loadUrl("file:///android_asset/error.html");
                }
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                closeProgress();
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (mProgressBar != null) {
                    // Progress runs from 0 to 100, the ProgressBar's default maximum.
                    mProgressBar.setProgress(newProgress);
                }
            }
        });
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {
                // Hands the download URL to another app through ACTION_VIEW.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setType(mimeType);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        mSwipeRefresh = (SwipeRefreshLayout)mView.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefresh.setOnRefreshListener(this);

        // With true, disk cache files are removed as well, so each view creation fetches afresh.
        mWebView.clearCache(true);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);

        // Exposed to page scripts as window.android.
        mWebView.addJavascriptInterface(new JavaScriptCallback(), "android");
        mWebView.loadUrl(mUrlStr);

        return mView;
    }

    /**
     * Offers callPhone, showMap and viewLink to page JavaScript; each returns without effect
     * unless isServerPage is true.
     */
    public class JavaScriptCallback {
        public JavaScriptCallback() {
        }

        @JavascriptInterface
        public void callPhone(String str) {
            if (!isServerPage()) {
                return;
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            // The string is used as the dial URI unchanged, so a tel: URI is expected.
            intent.setData(Uri.parse(str));
            startActivity(intent);

        }

        @JavascriptInterface
        public void showMap(String str){
            if (!isServerPage()) {
                return;
            }
            // The text becomes the query of a geo URI, so a map app searches for it.
            Uri uri = Uri.parse("geo:0,0?q=" + str);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        @JavascriptInterface
        public void viewLink(String url){
            if (!isServerPage()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity( intent );
        }

    }

    /**
     * Compares, ignoring case, the host and scheme of the last started page with mConnId's root
     * URL. A page on the same host over the same scheme passes; the file: error page fails.
     */
    private boolean isServerPage() {
        final String pageUrl = mPageUrl;
        final String rootUrl = AppCommon.getUrlRoot(mConnId);
        if (pageUrl == null || rootUrl == null) {
            return false;
        }
        final Uri page = Uri.parse(pageUrl);
        final Uri root = Uri.parse(rootUrl);
        return root.getHost() != null && root.getHost().equalsIgnoreCase(page.getHost())
                && root.getScheme() != null && root.getScheme().equalsIgnoreCase(page.getScheme());
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.select_show_cw_site) {
            MyLog.out(this.getActivity(), "接続先選択リスト");
            // Opens the selection dialog with this fragment, the current mConnId, the value 8 and
            // the current count.
            SelectShowServiceOfficeFragment dialogFragment = SelectShowServiceOfficeFragment.newInstance(this, mConnId, 8, countRecordedForMyPage());
            dialogFragment.show(getFragmentManager(), "SelectShowServiceOfficeFragment");
        }
    }

    @Override
    public void onRefresh() {
        if(mWebView != null) {
            // Reloading would only reload the error page, so the my_page url is loaded instead.
            if (mErrDetect) {
                mErrDetect = false;
                mWebView.loadUrl(mUrlStr);
            } else {
                mWebView.reload();
            }
        }

        if (AppCommon.isCareWing()) {
            // 時間同期
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new AsyncCheckDiffTimeFromServer(getActivity(), 0, mConnId));
            executor.shutdown();
        }
    }

    public void reloadUrlForMultiConnection(final String url, final int connId){
        // Updates the selector label and mConnId before loading, so isServerPage checks against
        // the chosen connection.
        Button button = (Button) mView.findViewById(R.id.select_show_cw_site);
        button.setText("現在の接続先："+AppCommon.getConnName(connId));

        mConnId = connId;

        mWebView.loadUrl(url);
    }

    /**
     * Counts indexes below getConnInfoCountRecordedToAll that pass the same three checks as
     * detectRecordedForMyPage; with three connections of which two pass it returns 2.
     */
    private int countRecordedForMyPage(){
        int countSite = AppCommon.getConnInfoCountRecordedToAll();
        int count=0;
        for(int countSiteLoop = 0; countSiteLoop < countSite; countSiteLoop++){

            AppCommon.ConnectInfo conn = AppCommon.getConnInfo(this.getContext(), countSiteLoop);
            // ログイン済みの接続先のみ
            boolean showMyPage = AppCommon.getPrefData("MyPageFlgSw_"+String.valueOf(countSiteLoop), false);
            if (showMyPage){
                if(conn.status == 5){
                    if(conn.currentRecord.kaigosya != null){
                        count++;
                    }
                }
            }
        }

        return count;
    }

    // プログレスバー表示
    private void showProgress() {
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(true);
        }
        if (mProgressBar != null) {
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    // プログレスバー非表示
    private void closeProgress() {
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onBackClick() {
        // Back is consumed only with exactly one recorded connection, WebView history and an
        // available network; otherwise the caller handles it.
        if(AppCommon.getConnInfoCountRecorded() == 1) {

            if (mWebView.canGoBack() && AppCommon.isNetworkAvailable(getActivity())) {
                mWebView.goBack();
                return true;
            }
        }
        return false;

    }

    @Override
    public void onReloadFragment(boolean afterLogin) {
        // The detach/attach runs at once, without checking whether the fragment is paused, and
        // re-creates the view through onCreateView.
        if (countSite != AppCommon.getConnInfoCount(this.getContext())
                || countSiteAdded != countRecordedForMyPage()
                || afterLogin)
        {
            // FragmentTransactionを利用して、Fragmentの再描画を行う
            getFragmentManager().beginTransaction()
                    .detach(this)
                    .attach(this)
                    .commit();
        }
    }
}
