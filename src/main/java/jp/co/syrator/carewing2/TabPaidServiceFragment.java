/*
 * Shows a server-hosted paid-service list in a WebView and lets the page pick a service, whose
 * code and name are then written into the service record on save. onCreate seeds mServiceName from
 * the current record. onCreateView wires the WebView clients and loads the list under the
 * connection's URL root. Page script calls back through the object exposed as "android", and each
 * callback acts only while the last page that started loading has the root's scheme, host and
 * port. The load callbacks drive the swipe-refresh spinner, and mErrDetect carries the error state
 * from onReceivedError to onPageStarted and onRefresh.
 */
package jp.co.syrator.carewing2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class TabPaidServiceFragment extends TabCommonFragment implements SwipeRefreshLayout.OnRefreshListener {

    WebView mWebview = null;
    Handler mHandler;
    TextView mTextView = null;
    /**
     * Shown in the label and copied into record.kigou; it starts as the record's kigou and is
     * replaced when the page calls selectyuuryou.
     */
    private String mServiceName;
    /**
     * Stays null until the page calls selectyuuryou, so a save before any pick writes null into
     * record.serviceCode.
     */
    private String mServiceCode;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Set by a negative error code; it keeps the spinner off while the error page loads and makes
     * onRefresh load the list instead of reloading.
     */
    private boolean mErrDetect;
    /**
     * Written in onPageStarted on the UI thread and read by the JavaScript callbacks, which the
     * WebView runs on another thread, hence volatile.
     */
    private volatile String mPageUrl;

	@Override
	void setServiceRecord(UserDataBase.ServiceData record) throws Exception {
		// kigou is backed up only once: a later save finds kigou_back already set and leaves it,
		// so it keeps the value from before the first overwrite. Nothing is backed up while
		// mServiceName is empty.
		if (record.kigou_back == null && mServiceName.length() > 0) {
			record.kigou_back = record.kigou;
		}
		record.kigou = mServiceName;
		record.serviceCode = mServiceCode;
	}

	@Override
	boolean isNotEmptyRecord(boolean isFinishServiceTime) {
		// A name equal to service.bikou counts as empty; any other name counts as filled.
		return !mServiceName.equals(currentRecord.service.bikou);
	}

	public static TabPaidServiceFragment newInstance(boolean begin, int connectId) {
		TabPaidServiceFragment fragment = new TabPaidServiceFragment();
		Bundle args = new Bundle();
		args.putBoolean("editmode", begin);
		args.putInt("connectid", connectId);
		fragment.setArguments(args);
		return fragment;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// currentRecord is read after super.onCreate; the label starts with the record's current
		// kigou.
		mServiceName = currentRecord.service.kigou;

        // Bound to the thread running onCreate, the main thread, so label updates from JavaScript
        // callbacks can be posted to it.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View ret = inflater.inflate(R.layout.tab_paid_service, container, false);
        mTextView = (TextView)ret.findViewById(R.id.serviceNametextView);
        mTextView.setText(mServiceName);

        mWebview = (WebView)ret.findViewById(R.id.webView);
        mWebview.setWebViewClient(new WebViewClient(){
        	@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
                // Recorded before the new page's script can run, so isServerPage judges the page
                // now loading; for the local error page it sees a file: URL and returns false.
                mPageUrl = url;
                // While mErrDetect is set, the error-page load does not start the spinner.
                if (!mErrDetect) {
                    showProgress();
                }
			}
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Clears the spinner after every finished load, including the error page and loads
                // started by a pull.
                closeProgress();
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Negative codes are the WebViewClient ERROR_* constants for failures such as host
                // lookup or timeout; for these the page is replaced by the bundled error page.
                if (errorCode < 0 ) {
                    mErrDetect = true;
                    mWebview.loadUrl("file:///android_asset/error.html");
                }
            }
        });
        // Progress is ignored; the spinner is driven only by the WebViewClient callbacks above.
        mWebview.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            }
        });
        // Downloads are not handled in the app; the URL is handed to another app through
        // ACTION_VIEW.
        mWebview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setType(mimetype);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });
        mSwipeRefresh = (SwipeRefreshLayout)ret.findViewById(R.id.swipe_refresh_widget);
        mSwipeRefresh.setOnRefreshListener(this);

        // The same URL is rebuilt by onRefresh when it recovers from an error.
        String url = AppCommon.getUrlRoot(mConnId) + LIST_PATH;
        // Clearing the cache, disk files included, makes the list come from the server instead of
        // a cached copy.
        mWebview.clearCache(true);
        WebSettings s = mWebview.getSettings();
        s.setSupportMultipleWindows(true);
        s.setLoadsImagesAutomatically(true);
        s.setSupportZoom(true);
        s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        s.setJavaScriptEnabled(true);
        s.setSupportMultipleWindows(true);
        // JavaScript must be enabled above for the page to reach these callbacks as
        // window.android.
        mWebview.addJavascriptInterface(new JavaScriptCallback(), "android");
        mWebview.loadUrl(url);
    	return ret;
	}

	@Override
	protected String getTAG() {
		return TAG;
	}

    private static final String TAG = "TabPaidServiceFragment";
    // The paid-service list, loaded first and again by a refresh after an error.
    private static final String LIST_PATH = "kanri/?mode=yuuryou_ichiran&noNavi=&choice_id=1";

    private boolean isServerPage() {
        String page = mPageUrl;
        if (page == null) {
            return false;
        }
        Uri p = Uri.parse(page);
        Uri root = Uri.parse(AppCommon.getUrlRoot(mConnId));
        return p.getScheme() != null && p.getScheme().equalsIgnoreCase(root.getScheme())
                && p.getHost() != null && p.getHost().equalsIgnoreCase(root.getHost())
                && p.getPort() == root.getPort();
    }

    /**
     * Methods are called from page script as android.callPhone(...) and so on, off the UI thread;
     * each returns at once unless isServerPage holds.
     */
    public class JavaScriptCallback {
        @JavascriptInterface
        public void callPhone(String arg) {
            if (!isServerPage()) {
                return;
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_DIAL);
            // arg is taken as a whole URI, such as a tel: URI; ACTION_DIAL only opens the dialer
            // with the number filled in.
            intent.setData(Uri.parse(arg));
            startActivity(intent);
        }

        @JavascriptInterface
        public void showMap(String arg) {
            if (!isServerPage()) {
                return;
            }
            // arg goes into the query as given, so any URL encoding must already be done by the
            // page.
            String uriStr = "geo:0,0?q=" + arg;
            Uri uri = Uri.parse(uriStr);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        @JavascriptInterface
        public void viewLink(String arg) {
            if (!isServerPage()) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(arg));
            startActivity(intent);
        }

        @JavascriptInterface
        public void selectyuuryou(String code, String name) {
            if (!isServerPage()) {
                return;
            }
            // Code and name are kept for the next setServiceRecord; only the label update is
            // posted, since views may be touched only on the main thread.
            mServiceCode = code;
            mServiceName = name;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mTextView.setText(mServiceName);
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        if (mWebview != null) {
            // Reloading would only reload the error page, so the list is loaded instead. The flag
            // is cleared first so the load shows the spinner again.
            if (mErrDetect) {
                mErrDetect = false;
                mWebview.loadUrl(AppCommon.getUrlRoot(mConnId) + LIST_PATH);
            } else {
                // Without an error the page now showing is reloaded, which may be a page reached
                // from the list rather than the list itself.
                mWebview.reload();
            }
        }
    }

    private void showProgress() {
        // The null check covers calls before onCreateView has found the layout.
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(true);
        }
    }

    private void closeProgress() {
        if (mSwipeRefresh != null) {
            mSwipeRefresh.setRefreshing(false);
        }
    }
}
