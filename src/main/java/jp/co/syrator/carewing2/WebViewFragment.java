/*
 * Hosts a WebView that loads the URL from the fragment arguments, with pull-to-refresh, a progress
 * bar and a local error page. The client shows progress when a page starts and hides it when the
 * page finishes. On a main-frame error it sets mErrDetect and loads error.html. While mErrDetect
 * is set, starting pages show no progress, and onRefresh reloads the original URL instead of the
 * current page. Page scripts can use the "android" bridge to open the dialer, a map search or an
 * external link, and downloads are handed to another app.
 */
package jp.co.syrator.carewing2;

import android.content.ActivityNotFoundException;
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
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * WEBViewのフラグメントクラスです。
 */
public class WebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, BackEvent, RefreshEvent {
    private View mView;
    private SwipeRefreshLayout mSwipeRefresh;
    private ProgressBar mProgressBar;
    WebView mWebview = null;
    /**
     * True from a main-frame load error until the next pull-to-refresh clears it.
     */
    private boolean mErrDetect;

    /**
     *
     * @param url WEBURL
     * @return WebViewFragment インスタンス
     */
    public static WebViewFragment newInstance(String url) {
        // onCreateView and onRefresh both read the URL back under the "url" key.
        WebViewFragment mFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.webview, container, false);
        mErrDetect = false;
        mWebview = (WebView) mView.findViewById(R.id.webView1);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.progressBar);
        mWebview.setWebViewClient(
			new WebViewClient(){ 
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// WebViewActivity.leavesSite decides whether the WebView keeps a link or hands
					// it off.
					return WebViewActivity.leavesSite(getActivity(), view, url);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					// After an error the error page itself starts loading, and no spinner is shown
					// for it. onPageFinished still hides any spinner.
					if(!mErrDetect){
						showProgress();
					} 
				}
				// WEBページの読み込みを完了したタイミングで呼ぶ.
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					closeProgress();
				};

        		@Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
					// Errors on subresources such as images or scripts are ignored; only a failed
					// main document replaces the page.
					if(!request.isForMainFrame()){
						return;
					}
					mErrDetect = true;
					view.loadUrl("file:///android_asset/error.html");
                }

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// The older callback only switches to the error page for negative codes, which
					// are WebViewClient's ERROR_ constants.
					if(0 > errorCode){
						mErrDetect = true;
						mWebview.loadUrl("file:///android_asset/error.html");
					}
				}
			}
		);
		
        mWebview.setWebChromeClient(
			new WebChromeClient(){ 
				@Override
				public void onProgressChanged(WebView view, int newProgress) {
					if ( mProgressBar != null ) {
						mProgressBar.setProgress(newProgress);
					}
				}
			}
        );
        mWebview.setDownloadListener(new DownloadListener() {
				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {	
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setType(mimetype);
					i.setData(Uri.parse(url));
					try {
						// Hands the download URL to whichever app can view it.
						startActivity(i);
					} catch (ActivityNotFoundException e) {
						// 対応するアプリがない場合は何もしない
					}
				}
			});
		mSwipeRefresh = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefresh.setOnRefreshListener(this);

        String url = this.getArguments().getString("url");

        // clearCache(true) also deletes disk-cached files, so the first load is fetched again.
        mWebview.clearCache(true);
        final WebSettings webSettings = mWebview.getSettings();
        webSettings.setSupportMultipleWindows(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportMultipleWindows(true);
        // Page scripts reach the public @JavascriptInterface methods of JavaScriptCallback as
        // window.android.
        mWebview.addJavascriptInterface(new JavaScriptCallback(), "android");

        mWebview.loadUrl(url);

        return mView;
    }

    @Override
    public void onRefresh() {
        if (mWebview != null) {
			// After an error the WebView shows error.html, so a reload would only repeat that
			// page. The original URL is loaded instead.
			if(mErrDetect){
				mErrDetect = false;
				final String url = this.getArguments().getString("url");
				mWebview.loadUrl(url);
			} else{
				mWebview.reload();
			}
        }
    }

    @Override
    public boolean onBackClick() {
        // Returns true only when it went back in history, which needs both history and a network
        // connection.
        if (mWebview.canGoBack() && AppCommon.isNetworkAvailable(getActivity())){
            mWebview.goBack();
            return true;
        }
        return false;
    }

    private void showProgress() {
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(true);
        }
        if (mProgressBar != null) {
            mProgressBar.setProgress(0);
            mProgressBar.setVisibility(View.VISIBLE);
        }
    }

    private void closeProgress() {
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
        }
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    // JavaScriptCallback
    public class JavaScriptCallback {
        @JavascriptInterface
        public void callPhone(String telNumber) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            // The string is parsed as given, so the page must pass a full URI such as "tel:123"
            // for the dialer to open prefilled.
            intent.setData(Uri.parse(telNumber));
            startActivity(intent);
        }

        @JavascriptInterface
        public void showMap(String url) {
            // The argument is appended without encoding to a geo URI at position 0,0, so the map
            // app runs it as a search query.
            Uri shortUrl = Uri.parse("geo:0,0?q=" + url);

            Intent intent = new Intent(Intent.ACTION_VIEW, shortUrl);
            startActivity(intent);
        }

        @JavascriptInterface
        public void viewLink(String url) {
            // Opens the URL in whichever app handles it, outside the WebView.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }
}
