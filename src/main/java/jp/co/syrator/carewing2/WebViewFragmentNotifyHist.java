/*
 * Shows the push-notification history page for one recorded connection inside a WebView and keeps
 * it in step with the connection list. onCreateView picks the first connection that supports push
 * notifications, has a kaigosya and has status 5. It builds the history URL from that connection's
 * root, the record's kaigosya_id and the registration token, configures the WebView and loads the
 * URL. Page callbacks keep mPageUrl and the progress UI current, and a failing main frame swaps in
 * error.html and sets mErrDetect. onStop snapshots the connection counts, and onReloadFragment
 * compares against them to rebuild the fragment, deferring to onResume while paused.
 */
package jp.co.syrator.carewing2;

import android.annotation.SuppressLint;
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

public class WebViewFragmentNotifyHist extends Fragment implements
        View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        BackEvent,RefreshEvent,HelperTopActivity.IReloadFragment {


    /**
     * Static, so every instance shares it; each onCreateView rebuilds it for the connection chosen
     * there.
     */
    private static String mUrlStr = "";
    private WebView mWebview;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeRefresh;

    private boolean mErrDetect;

    /**
     * Written on the UI thread in onPageStarted and read by the JavaScriptCallback methods, which
     * WebView calls on its own background thread.
     */
    private volatile String mPageUrl;//表示中のページのURL

    private View mView;//カーウィングピックの接続選択ボタンを変更する為
    /**
     * Static and overwritten by each onCreateView; onRefresh's time check and the selector dialog
     * read it.
     */
    private static int mConnId;//接続先の通番

    /**
     * Lets onReloadFragment avoid committing a fragment transaction between onPause and onResume.
     */
    private boolean mIsPause = false;

    /**
     * Set when a reload is requested while paused, then consumed by onResume.
     */
    private boolean mIsNeedRefreshUI = false;

    /**
     * Snapshot taken in onStop and compared in onReloadFragment to notice sites being added or
     * removed.
     */
    private int countSite;

    private int countSiteAdded;//プッシュ通知対応で接続済みのサイト数

    /**
     * The "url" argument is read back by onRefresh when recovering from an error page.
     */
    public static WebViewFragmentNotifyHist newInstance(String urlStr,int connId,int pageIndex) {
        WebViewFragmentNotifyHist fragment = new WebViewFragmentNotifyHist();
        Bundle bundle = new Bundle();
        bundle.putString("url", urlStr);
        bundle.putInt("connId", connId);
        bundle.putInt("pageIndex", pageIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * 一時停止
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsPause = true;
    }
    /**
     * 再開
     */
    @Override
    public void onResume() {
        super.onResume();
        mIsPause = false;
        // Runs the deferred reload with forceToReload true, so the detach/attach happens even if
        // the counts now match.
        if (mIsNeedRefreshUI) {
            mIsNeedRefreshUI = false;
            onReloadFragment(true);//新しい画面で開けるようにする
        }
    }
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        mConnId = detectRecordedForPushNotify();//該当が無い場合は先頭の接続先を表示
        // Example: with root R for the chosen connection, the page is R +
        // "push_notification/push_history.php?kaigosya_id=…&device_token=…".
        mUrlStr = AppCommon.getUrlRoot(mConnId)+"push_notification/push_history.php?kaigosya_id="+AppCommon.getCurrentRecord(mConnId).kaigosya_id
                +"&device_token="+AppCommon.getRegistrationToken();
        int countRecordedForSiteSelect = countRecordedForPushNotify();
        // The connection selector button exists only when more than one connection qualifies;
        // otherwise the plain layout is used.
        if (countRecordedForSiteSelect>1){
            mView = inflater.inflate(R.layout.webview_multi, container, false);
            Button button = (Button) mView.findViewById(R.id.select_show_cw_site);
            button.setText("現在の接続先："+ AppCommon.getConnName(mConnId));
            button.setOnClickListener(this);
        }else{
            mView = inflater.inflate(R.layout.webview, container, false);
        }

        // Cleared for each new view so the first load shows progress again.
        mErrDetect = false;
        mWebview = (WebView)mView.findViewById(R.id.webView1);
        mProgressBar = (ProgressBar)mView.findViewById(R.id.progressBar);
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records the URL before anything on it can run, so the JavaScript bridge checks
                // the page actually being shown.
                mPageUrl = url;
                // While the error flag is set, loading error.html does not start the spinner.
                if(!mErrDetect){
                    showProgress();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                closeProgress();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // On newer API levels this overload also fires for failed subresources, so only a
                // failing main frame replaces the page with error.html.
                if (request.isForMainFrame()) {
                    mErrDetect = true;
                    view.loadUrl("file:///android_asset/error.html");
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older overload gets only negative WebViewClient ERROR_* codes, so any value
                // below zero means the load failed.
                if(errorCode<0){
                    mErrDetect = true;
                    mWebview.loadUrl("file:///android_asset/error.html");
                }
            }

        });
        // The bar follows WebView's 0 to 100 load progress.
        mWebview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if(mProgressBar!=null){
                    mProgressBar.setProgress(newProgress);
                }
            }
        });
        // Downloads are not handled in the WebView; the URL is handed to another app with
        // ACTION_VIEW.
        mWebview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setType(mimetype);
                intent.setData(Uri.parse(url));
                startActivity(intent);

            }
        });

        // リフレッシュレイアウトのリスナ設定
        mSwipeRefresh = (SwipeRefreshLayout)mView.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefresh.setOnRefreshListener(this);
        Bundle bundle = getArguments();
        String urlStr = bundle.getString("url");

        // Passing true also deletes disk-cached files, so the history page is fetched fresh.
        mWebview.clearCache(true);//キャッシュクリア
        WebSettings settings = mWebview.getSettings();
        settings.setSupportMultipleWindows(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(true);
        settings.setSupportZoom(true);

        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        settings.setJavaScriptEnabled(true);//javascript許可
        settings.setSupportMultipleWindows(true);

        // Exposed to page script as window.android; each bridge method does nothing unless
        // isPageFromConnection passes.
        mWebview.addJavascriptInterface(new JavaScriptCallback(), "android");
        mWebview.loadUrl(mUrlStr);
        return mView;
    }

    //swipe用
    @Override
    public void onRefresh() {
        if(mWebview!=null){
            // After an error the current page is error.html, so reload() would only reload that;
            // the URL from the arguments is loaded instead.
            if(mErrDetect){
                mErrDetect = false;
                Bundle bundle = getArguments();
                String url = bundle.getString("url");
                mWebview.loadUrl(url);
            }else{
                 mWebview.reload();//RELOAD_NORMAL
            }
        }
        //カーウィングなら時刻ズレチェック
        if(AppCommon.isCareWing()){
            // The single-thread executor runs the time check off the UI thread, and shutdown lets
            // that task finish before the thread ends.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new AsyncCheckDiffTimeFromServer(getActivity(),0,mConnId));
            executor.shutdown();
        }
    }

    @Override
    public boolean onBackClick() {
        // Back navigation stays inside the WebView only with exactly one recorded connection and a
        // network; returning false leaves the back press to the caller.
        if(AppCommon.getConnInfoCountRecorded()==1){
            if (mWebview.canGoBack() && AppCommon.isNetworkAvailable(getActivity())) {
                mWebview.goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Snapshot compared by onReloadFragment on the next return to this fragment.
        countSite = AppCommon.getConnInfoCount(getContext());
        countSiteAdded = countRecordedForPushNotify();
    }

    @Override
    public void onReloadFragment(boolean forceToReload) {
        if (countSite != AppCommon.getConnInfoCount(getContext()) || countSiteAdded != countRecordedForPushNotify() ||  forceToReload) {//ユーザーが削除or追加した分ページも再読み込み
            if (!mIsPause) {
                // Detaching and re-attaching re-runs onCreateView, which reselects the connection
                // and rebuilds the URL and layout.
                getFragmentManager().beginTransaction().detach(this).attach(this).commit();
            } else {
                // A transaction is not committed while paused; onResume performs it later.
                mIsNeedRefreshUI = true;
            }
        }
    }


    /**
     * プログレスバーの表示
     */
    private void showProgress() {
        if(mSwipeRefresh!=null){
            // Shows both the swipe spinner and the bar, reset to 0, since either view may be
            // present.
            mSwipeRefresh.setRefreshing(true);
        }
        if(mProgressBar!=null){
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }


    /**
     * プログレスバーの非表示
     */
    private void closeProgress() {
        if(mSwipeRefresh!=null){
            mSwipeRefresh.setRefreshing(false);
        }
        if(mProgressBar!=null){
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Each method first checks the page origin, then starts an external activity with the given
     * string.
     */
    public class JavaScriptCallback{
        @JavascriptInterface//★★これ忘れるな
        public void callPhone(String url){
            if (!isPageFromConnection()) {
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            startActivity(intent);
        }

        @JavascriptInterface//★★これ忘れるな
        public void showMap(String url){
            if (!isPageFromConnection()) {
                return;
            }
            // 住所や地名、その他連絡先で場所を指定する場合
            Uri uri = Uri.parse("geo:0,0?q="+url);

            // インテントを作る
            Intent i = new Intent(Intent.ACTION_VIEW, uri);

            // アプリを起動する
            startActivity(i);
        }

        @JavascriptInterface//★★これ忘れるな
        public void viewLink(String url){
            if (!isPageFromConnection()) {
                return;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        }//viewLink()
    }

    //表示中のページが接続先のサイトまたはアプリ内のページかを調べる
    private boolean isPageFromConnection() {
        // A local copy of the volatile field keeps every check below on the same value.
        String pageUrl = mPageUrl;
        if (pageUrl == null) {
            return false;
        }
        // Bundled asset pages, such as error.html, count as connection pages.
        if (pageUrl.startsWith("file:///android_asset/")) {
            return true;
        }
        Uri page = Uri.parse(pageUrl);
        // A URL without a scheme or host cannot match any connection root, so it is rejected.
        if (page.getScheme() == null || page.getHost() == null) {
            return false;
        }
        int count = AppCommon.getConnInfoCountRecordedToAll();
        for (int i = 0; i < count; i++) {
            String root = AppCommon.getUrlRoot(i);
            if (root == null) {
                continue;
            }
            Uri base = Uri.parse(root);
            if (page.getScheme().equalsIgnoreCase(base.getScheme())
                    && page.getHost().equalsIgnoreCase(base.getHost())
                    && page.getPort() == base.getPort()) {
                return true;
            }
        }
        return false;
    }

    public void reloadUrlForMultiConnection (String url,int connId) {
        // Updates the selector label and loads the given URL.
        Button button = (Button) mView.findViewById(R.id.select_show_cw_site);
        button.setText("現在の接続先："+ AppCommon.getConnName(connId));
        mWebview.loadUrl(url);

    }

    //プッシュ通知に対応して接続しているwebサイトの数を調べる
    private int countRecordedForPushNotify() {
        int count = 0;
        // Counts entries with push support, a non-null kaigosya and status 5;
        // detectRecordedForPushNotify applies the same test when choosing a connection.
        int countSite = AppCommon.getConnInfoCount(getContext());
        for (int i = 0; i < countSite; i++) {
            AppCommon.ConnectInfo info = AppCommon.getConnInfo(getContext(), i);
            if(info.currentRecord.isSupport_show_push_notification()
                    && info.currentRecord.kaigosya!=null
                    && info.status==5) {//接続結果OKの場合のみ
                count++;
            }
        }
        return count;
    }

    private int detectRecordedForPushNotify() {
        // Returns the first qualifying index; when none qualifies it falls back to 0.
        int index = 0;
        int countSite = AppCommon.getConnInfoCountRecordedToAll();
        for (int i = 0; i < countSite; i++) {
            UserDataBase userDataBase = AppCommon.getCurrentRecord(i);
            AppCommon.ConnectInfo info = AppCommon.getConnInfo(getContext(), i);
            if(userDataBase!=null && userDataBase.kaigosya!=null
                    &&userDataBase.isSupport_show_push_notification()
                    && info.status==5) {//接続結果OKの場合のみ
                return i;
            }
        }
        return index;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.select_show_cw_site://表示する接続先を選択
                MyLog.out(getActivity(), "接続先選択リスト");
                // Opens the selector dialog with this fragment, the current connection, the
                // constant 5 and the qualifying count.
                SelectShowServiceOfficeFragment.newInstance(this,mConnId,5,countRecordedForPushNotify()).show(getFragmentManager(), "SelectShowServiceOfficeFragment");
                break;
        }
    }
}
