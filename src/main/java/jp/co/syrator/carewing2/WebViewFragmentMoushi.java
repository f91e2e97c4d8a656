/*
 * Shows the server page opened with mode=moushiokuri in a WebView, for one connection chosen from
 * those whose current record has a kaigosya, supports handover and has status 5. onCreateView
 * picks that connection and builds the URL, then chooses a plain layout or one with a connection
 * selector. It wires the WebView callbacks and a JavaScript bridge whose methods open the dialer,
 * a map, a link or ShowFileActivity, but only when the current page's host and scheme match the
 * connection root. onStop snapshots connection counts, and onReloadFragment compares them to
 * decide whether to re-create the view by detach/attach. That re-creation waits for onResume while
 * paused. mConnId and mUrlStr are static, so all instances share them.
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

public class WebViewFragmentMoushi extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, BackEvent, RefreshEvent, HelperTopActivity.IReloadFragment {
    /**
     * Static, so every instance shares the selected connection; onCreateView and
     * reloadUrlForMultiConnection set it, while isServerPage, viewImageTokki,
     * navigateToCareHistoryPage and the time sync in onRefresh read it.
     */
    private static int mConnId;
    private static String mUrlStr = "";
    private WebView mWebview;
    private ProgressBar mProgressBar;
    private boolean mErrDetect;
    private SwipeRefreshLayout mSwipeRefresh;
    private View mView;
    /**
     * Together with mIsNeedRefreshUI, lets onReloadFragment postpone a detach/attach while paused;
     * onResume then runs it with afterLogin true.
     */
    private boolean mIsPause = false;
    private boolean mIsNeedRefreshUI = false;
    /**
     * Snapshots taken in onStop; onReloadFragment re-creates the view when either differs from the
     * current value, e.g. a stored 2 against a current 3.
     */
    private int countSite;
    private int countSiteAdded;
    /**
     * URL of the page most recently started; volatile because the bridge methods run on a WebView
     * background thread and read it through isServerPage, while onPageStarted writes it on the UI
     * thread.
     */
    private volatile String mPageUrl;



    /**
     * Of the three values, only url is read back here, by onRefresh when leaving the error page.
     */
    public static WebViewFragmentMoushi newInstance(final String url, final int connId, final int pageIndex) {
        final WebViewFragmentMoushi fragment = new WebViewFragmentMoushi();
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
        countSite = AppCommon.getConnInfoCount(getContext());
        // Taken when the fragment stops, so a later onReloadFragment can tell whether connections
        // changed in the meantime.
        countSiteAdded = countRecordedForMoushiOkuri();
    }
    @Override
    public void onPause() {
        super.onPause();
        mIsPause = true;
    }
    @Override
    public void onResume() {
        super.onResume();
        mIsPause = false;
        // Runs the re-creation that onReloadFragment postponed, forcing it with afterLogin true so
        // the count comparison cannot skip it.
        if(mIsNeedRefreshUI) {
            mIsNeedRefreshUI = false;
            onReloadFragment(true);
        }
    }

    /**
     * Returns the first index below getConnInfoCountRecordedToAll whose current record exists, has
     * a kaigosya and supports handover, and whose connection status is 5. If only index 2 passes,
     * 2 is returned; if none passes, 0 is returned even though index 0 failed.
     */
    private int detectRecordedForMoushiOkuri(){
        for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
            UserDataBase db = AppCommon.getCurrentRecord(i);
            AppCommon.ConnectInfo conn = AppCommon.getConnInfo(this.getContext(), i);
            if(db == null || db.kaigosya == null) {
                continue;
            }
            if (!db.isSupportHandover()) {
                continue;
            }
            if (conn.status == 5) {
                return i;
            }
        }
        return 0;
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Recomputed on every view creation, so the detach/attach in onReloadFragment picks up a
        // changed connection.
        mConnId = detectRecordedForMoushiOkuri();
        mUrlStr = AppCommon.getUrlRoot(mConnId) + "?mode=moushiokuri";

        // isSmaCARE always gets the single layout; otherwise the selector button appears only when
        // more than one connection passes countRecordedForMoushiOkuri.
        if(AppCommon.isSmaCARE()) {
            mView = inflater.inflate(R.layout.webview, container, false);
        }else{

            if(countRecordedForMoushiOkuri() > 1) {
                mView = inflater.inflate(R.layout.webview_multi, container, false);

                Button button = mView.findViewById(R.id.select_show_cw_site);
                button.setText("現在の接続先：" + AppCommon.getConnName(mConnId));
                button.setOnClickListener(this);
            }else{
                mView = inflater.inflate(R.layout.webview, container, false);


            }
        }

        // The new view starts outside the error state, so onPageStarted shows progress again.
        mErrDetect = false;
        mWebview = (WebView)mView.findViewById(R.id.webView1);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.progressBar);

        mWebview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url)
                {
                    // Links carrying mode=riyousya_rireki go to navigateToCareHistoryPage; the
                    // default false result lets the WebView load every other link in place.
                    if (url.contains("mode=riyousya_rireki")) {
                        return navigateToCareHistoryPage(url);
                    }

                    return super.shouldOverrideUrlLoading(view, url);
                }

                @Override
                public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                    // Recorded first so the bridge checks the page now loading; the bundled error
                    // page has a file scheme and no host, so it fails isServerPage.
                    mPageUrl = url;
                    super.onPageStarted(view, url, favicon);
                    // When the error page starts, mErrDetect is already true, so no progress is
                    // shown for it.
                    if(!mErrDetect) {
                        showProgress();
                    }
                }
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request,
                                            WebResourceError error) {
                    // Fires for any failing request, subresources included; only a main frame
                    // failure replaces the whole page with the bundled error page. The flag also
                    // tells onRefresh to load the url argument instead of reloading the error page.
                    if (!request.isForMainFrame()) {
                        return;
                    }
                    mErrDetect = true;
                    view.loadUrl("file:///android_asset/error.html");
                }
                // Deprecated variant that older WebView versions call; the ERROR_ constants of
                // WebViewClient are negative.
                @Override
                public void onReceivedError(WebView view, int errorCode, String description,
                                            String failingUrl) {
                    // errorCode < 0:エラー errorCode >= 0:正常
                    if( errorCode < 0){
                        mErrDetect = true;
                        view.loadUrl("file:///android_asset/error.html");
                    }
                }
                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);
                    // Also runs after the error page finishes, which stops the swipe spinner and
                    // hides the bar.
                    closeProgress();
                }
            });
            mWebview.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newpro){
                    // WebView reports 0 to 100, which matches the ProgressBar's default maximum.
                    if (mProgressBar != null) {
                        mProgressBar.setProgress(newpro);
                    }
                }
            });
            mWebview.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimeType,
                                            long contentLength) {
                    // Hands the download URL to another app through ACTION_VIEW instead of
                    // downloading it inside the WebView.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setType(mimeType);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            });

        mSwipeRefresh = (SwipeRefreshLayout)mView.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefresh.setOnRefreshListener(this);

        this.getArguments().getString("url");

        // With true, the disk cache files are also removed, so each created view fetches the page
        // afresh.
        mWebview.clearCache(true);
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);

        // Page scripts reach the bridge as window.android.
        mWebview.addJavascriptInterface(new JavaScriptCallback(), "android");

        mWebview.loadUrl(mUrlStr);
        return mView;
    }

    /**
     * Methods marked JavascriptInterface can be called from page JavaScript; each returns without
     * effect unless isServerPage is true.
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
            // The string is used as the dial URI unchanged, so the page is expected to pass a tel:
            // URI; ACTION_DIAL only fills in the dialer.
            intent.setData(Uri.parse(str));
            startActivity(intent);

        }

        @JavascriptInterface
        public void showMap(String str){
            if (!isServerPage()) {
                return;
            }
            // The text becomes the query of a geo URI, so a map app searches for it as a place.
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

        /**
         * Turns one tab-separated string of up to nine positional fields into extras for
         * ShowFileActivity, adding mConnId.
         */
        @JavascriptInterface
        public void viewImageTokki(String url){
            if (!isServerPage()) {
                return;
            }

            Intent intent = new Intent();

            Boolean is_file_tokki = true;
            String file_yotei_id = "";
            String file_jisseki_id = "";
            String file_tokki_num = "";
            String file_suffix_num = "";
            String file_type = "";
            String file_type_mime = "";
            String file_size = "";
            String file_descript = "";
            String file_name = "";

            // タブ区切りの各項目を取り出す
            String[] array = url.split("\t");
            for(int i = 0; i < array.length; i++){
                switch(i){
                    case 0: // ファイルタイプ
                        file_type = array[i];
                        break;
                    case 1: // MIMEタイプ
                        file_type_mime = array[i];
                        break;
                    case 2: // ファイルサイズ
                        file_size = array[i];
                        break;
                    case 3: // 予定ID
                        file_yotei_id = array[i];
                        break;
                    case 4: // 実績ID
                        file_jisseki_id = array[i];
                        break;
                    case 5: // 個別特記非連絡記録 L2ストレージ管理No
                        file_tokki_num = array[i];
                        break;
                    case 6: // 個別特記非連絡記録 L3ストレージ管理No
                        file_suffix_num = array[i];
                        break;
                    case 7: // ファイルの説明
                        file_descript = array[i];
                        break;
                    case 8: // ファイル名
                        file_name = array[i];
                        break;
                    default:
                        break;
                }
            }


            intent.putExtra("is_file_tokki", is_file_tokki);                                // 個別特記非連絡記録か否か
            intent.putExtra("file_yotei_id", file_yotei_id);                                // スケジュールID
            intent.putExtra("file_jisseki_id", file_jisseki_id);                            // 実績ID
            intent.putExtra("file_tokki_num", file_tokki_num);                              // 個別特記非連絡記録:L2ストレージ管理No.
            intent.putExtra("file_suffix_num", file_suffix_num);                            // 個別特記非連絡記録:L3ストレージ管理No.
            intent.putExtra("file_type", file_type);                                        // ファイルタイプ
            intent.putExtra("file_type_mime", file_type_mime);                              // MIMEタイプ
            // The third field must be a decimal integer; Long.parseLong throws
            // NumberFormatException when it is empty or not numeric.
            intent.putExtra("file_size", Long.parseLong(file_size));                        // ファイルサイズ
            intent.putExtra("file_descript", file_descript);                                // ファイルの説明
            intent.putExtra("file_name", file_name);                                        // ファイル名
            intent.putExtra("file_connect_id", mConnId);                                   // 接続先ID

            intent.setClass(getActivity(), ShowFileActivity.class);
            startActivity(intent);

        }
    }

    /**
     * Compares, ignoring case, the host and scheme of the last started page with those of
     * mConnId's root URL; path, port and query are not checked. The same host over https on both
     * sides gives true, while that host over http, or the file: error page, gives false.
     */
    private boolean isServerPage() {
        // Read once into a local so both checks see one value even if onPageStarted replaces the
        // field meanwhile.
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

    /**
     * After starting WebViewActivity for mConnId it returns true, which stops this WebView loading
     * the link; outside HelperTopActivity it returns false and the link loads here.
     */
    private boolean navigateToCareHistoryPage(final String url) {
        if(getActivity() instanceof HelperTopActivity) {
            final Intent intent = new Intent();
            WebViewActivity.setArgs(intent, mConnId,
                    url, 0, "", 0,
                    false, true);
            intent.setClass(getActivity(), WebViewActivity.class);
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    public void onRefresh() {

        if(mWebview != null) {
            // After an error, reload() would only reload error.html, so the url argument is loaded
            // instead, and clearing the flag lets progress show again.
            if (mErrDetect) {
                mErrDetect = false;
                final String url = this.getArguments().getString("url");
                mWebview.loadUrl(url);
            } else {
                mWebview.reload();
            }
        }

        if (AppCommon.isCareWing()) {
            // 時間同期
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(new AsyncCheckDiffTimeFromServer(getActivity(), 0, mConnId));
            executor.shutdown();
        }
    }

    @Override
    public boolean onBackClick() {
        // Back is consumed only with exactly one recorded connection, WebView history and an
        // available network; false leaves the press to the caller.
        if(AppCommon.getConnInfoCountRecorded() == 1) {
            if (mWebview.canGoBack() && AppCommon.isNetworkAvailable(getActivity())) {
                mWebview.goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onReloadFragment(boolean afterLogin) {
        // Detach and attach destroy and re-create the view, running onCreateView again so the
        // connection is chosen anew. It runs when the onStop snapshot no longer matches or
        // afterLogin is true.
        if (countSite != AppCommon.getConnInfoCount(this.getContext())
                || countSiteAdded != countRecordedForMoushiOkuri()
                || afterLogin)
        {
            if (!mIsPause) {
                // FragmentTransactionを利用して、Fragmentの再描画を行う
                getFragmentManager().beginTransaction()
                        .detach(this)
                        .attach(this)
                        .commit();
            } else {
                mIsNeedRefreshUI = true;
            }
        }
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


    /**
     * Updates the selector label and mConnId before loading, so isServerPage and viewImageTokki
     * work against the newly chosen connection.
     */
    public void reloadUrlForMultiConnection(final String url, final int connId){
        /*リロード*/
        Button button = mView.findViewById(R.id.select_show_cw_site);
        button.setText("現在の接続先："+AppCommon.getConnName(connId));

        mConnId = connId;
        mWebview.loadUrl(url);
    }

    /**
     * Counts connections below getConnInfoCount whose current record supports handover and has a
     * kaigosya, and whose status is 5; with four connections of which two pass it returns 2. A
     * result above 1 brings up the selector.
     */
    private int countRecordedForMoushiOkuri(){
        int countSite = AppCommon.getConnInfoCount(this.getContext());
        int count=0;
        for(int countSiteLoop=0; countSiteLoop < countSite; countSiteLoop++){

            AppCommon.ConnectInfo conn = AppCommon.getConnInfo(this.getContext(), countSiteLoop);
            if (conn.currentRecord.isSupportHandover()) {
                if(conn.currentRecord.kaigosya != null){
                    if (conn.status == 5)
                    {
                        count++;
                    }
                }
            }
        }

        return count;
    }


    @Override
    public void onClick(View v) {

        // Opens the connection selection dialog with this fragment, the current mConnId, the value
        // 4 and the current count.
        if (v.getId() == R.id.select_show_cw_site) {
            MyLog.out(this.getActivity(), "接続先選択リスト");
            SelectShowServiceOfficeFragment dialogFragment = SelectShowServiceOfficeFragment.newInstance(this, mConnId, 4, countRecordedForMoushiOkuri());
            dialogFragment.show(getFragmentManager(), "SelectShowServiceOfficeFragment");

        }
    }
}
