/*
 * Shows pages of a remote site in a WebView and connects them to the rest of the app. onCreate
 * reads the extras written by setArgs, picks a layout and toolbar by mode, configures the WebView
 * and loads the given address. The WebViewClient holds the shared load state: it drives the
 * refresh spinner, swaps in a local error page while remembering the failed address, and on a page
 * whose address contains sso_login.php posts the user's ids once, guarded by mLogin. Page script
 * reaches JavaScriptCallback as android to dial, open maps, links or other screens, or end this
 * screen with a result. A connection switch, chosen in a dialog or reported back by the mode 7
 * screen, reaches reloadUrlForMultiConnection with the address built by getUrlFromMultiConnection.
 */
package jp.co.syrator.carewing2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class WebViewActivity  extends CommonFragmentActivity implements SwipeRefreshLayout.OnRefreshListener {
	
	static final String TAG = "WebViewActivity";
	
	// ダイアログＩＤ
	private static final int DIALOG_CanNotService = 1;
	/**
	 * Together with DIALOG_CanNotService, these ids go through sendMessage and come back to
	 * createDialog; only DIALOG_ShowInfoFromServiceOffice is built here, and the other id is
	 * passed to the superclass.
	 */
	private static final int DIALOG_ShowInfoFromServiceOffice = 2;
	/**
	 * Request code for the screen started by the mode 7 main button; onActivityResult acts only on
	 * this code.
	 */
	private static final int INTENT_AnpiKakuninWebViewActivity = 1;

	/**
	 * Extra key under which the started screen reports a newly chosen connection; when it is
	 * missing the value read is -1, meaning no switch.
	 */
	private static final String KEY_NEW_CONN_ID = "KEY_NEW_CONN_ID";
	
	WebView mWebview = null;
	ImageButton mBacwardkButton = null;
	ImageButton mForwardButton = null;
	ImageButton mRefreshButton = null;
	Button mTransButton = null;
	Button mAppButton = null;
	Button mMultiConnSelButton = null;
	/**
	 * True only between onResume and onPause.
	 */
	boolean mInFront = false;
	
	String mCard_id = null;
	int mKaigosya_id = 0;
	/**
	 * mMode, mConnId and mIsKannaiKiroku are static, so they belong to the class, not to one
	 * screen: every onCreate overwrites them, and a second instance of this activity changes what
	 * the first reads. mConnId starts at -1, but onCreate sets it to 0 when the extra is missing.
	 */
	private static int mMode;
	private static int mConnId = -1;
	private static boolean mIsKannaiKiroku;
	boolean mIsKanri = false;
	/**
	 * onReceivedError clears this and every onPageStarted sets it again, so only a finish event
	 * arriving before the next page starts sees false; the local error page starts a new load and
	 * sees true, which the mode 7 offline branch relies on.
	 */
	boolean mConnect = true;
	/**
	 * In mode 7, false while the local error page is shown, so the refresh button loads mAnpiUrl
	 * instead of reloading the error page; the next finished page sets it back to true.
	 */
	boolean mReload = true;
	/**
	 * Launch address of mode 7, kept so the offline page can be left; stays empty in every other
	 * mode.
	 */
	String mAnpiUrl = "";
	
	/**
	 * Set once the ids have been posted to a sso_login.php page and cleared on any other page, so
	 * each visit to the login page posts at most once; if the answer finishes at the same address,
	 * the flag stops a second post.
	 */
	boolean mLogin = false;
	/**
	 * Set from the launch extra; while true, serviceStart refuses and shows a dialog instead of
	 * ending the screen.
	 */
	private boolean mServiceOff = false;
	Button jigyousho_btn = null;
	/**
	 * When true, the login posting in onPageFinished runs even if neither
	 * AppCommon.isOrix(mConnId) nor SettinShisetsu_mode holds.
	 */
	private boolean mIsFromMoushiFragment = false;

	// ARGUMENT
	static final String ARGS_MODE = "mode";
	static final String ARGS_URL = "url";
	static final String ARGS_CARDID = "cardid";
	static final String ARGS_SERVICEOFF = "soff";
	static final String ARGS_KAIGOSYAID = "kaigosyaid";
	static final String ARGS_ISKANRI = "kanri";
	static final String ARGS_ISKANNAI_KIROKU = "isKannaiKiroku";
	public static final String ARGS_FROM_MOUSHI_FRAGMENT = "fromMoushiFragment";

	private ProgressBar mProgressBar;
	private SwipeRefreshLayout mSwipeRefresh;
	/**
	 * True from a network error until the next page finishes, so onPageStarted of the local error
	 * page does not start the spinner; every navigation button and onRefresh clear it before
	 * loading.
	 */
	private boolean mErrDetect;
	/**
	 * Address of the last failed load; onRefresh loads it once and then clears it.
	 */
	private String mFailedUrl;
	
	/**
	 * Writes every extra onCreate reads except the kannai and moushi flags, which then default to
	 * false. The connection id goes under the literal key connectid, the same key
	 * JavaScriptCallback uses when it opens other screens.
	 */
	public static void setArgs(Intent intent, int connId, String url, int mode, String cardId, int kaigosyaId, boolean isKanri, boolean serviceOff) {
		intent.putExtra(ARGS_MODE, mode);
		intent.putExtra(ARGS_URL, url);
		intent.putExtra(ARGS_CARDID, cardId);
		intent.putExtra(ARGS_KAIGOSYAID, kaigosyaId);
		intent.putExtra(ARGS_ISKANRI, isKanri);
		intent.putExtra("connectid", connId);
		intent.putExtra(ARGS_SERVICEOFF, serviceOff);
	}
	
	/**
	 * Only the address is set, so onCreate sees mode 0 and takes the default layout without
	 * navigation buttons, with connection index 0 and no ids for the login post.
	 */
	public static void setArg(Intent intent, String url) {
		intent.putExtra(ARGS_URL, url);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Cleared on each create so the first sso_login.php page of this screen posts the ids.
		mLogin = false;
		
		Intent intent = getIntent();
        mMode = intent.getIntExtra(ARGS_MODE, 0);
        mCard_id = intent.getStringExtra(ARGS_CARDID);
        mKaigosya_id = intent.getIntExtra(ARGS_KAIGOSYAID, 0);
        mIsKanri = intent.getBooleanExtra(ARGS_ISKANRI, false);
        // A missing extra gives index 0, not -1.
        mConnId = intent.getIntExtra("connectid", 0);
        mServiceOff = intent.getBooleanExtra(ARGS_SERVICEOFF, false);
        mIsKannaiKiroku = intent.getBooleanExtra(ARGS_ISKANNAI_KIROKU, false);

        // A one-element array, because the picker listener created below is an anonymous class
        // that may only capture effectively final locals, yet it must replace the address it
        // loads.
        String[] url = {null};
        url[0] = intent.getStringExtra(ARGS_URL);
		mIsFromMoushiFragment = intent.getBooleanExtra(ARGS_FROM_MOUSHI_FRAGMENT, false);

		// 安否確認のURLを覚えておく
		if (mMode == 7) {
			mAnpiUrl = url[0];
		}

		// Only modes 1, 2 and 7 use the layout with navigation buttons; in every other mode
		// mBacwardkButton, mForwardButton and mTransButton stay null, which is why the page
		// callbacks test them before use.
		switch (mMode) {
			case 1: case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				setContentView(R.layout.webview_ls);
				setWebControlButtons();
				break;
			case 7:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				setContentView(R.layout.webview_ls);
				setWebControlButtonsAnpiKakunin();
				MyLog.out(getApplicationContext(), getString(R.string.AnpiKakuninShowList));
				break;
			default:
				// AppCommon.isSmaCARE() wins first; otherwise a kannai launch with more than one
				// recorded connection gets a layout whose button names the current connection and
				// opens the same connection dialog as the toolbar selector.
				if (AppCommon.isSmaCARE()) {
					setContentView(R.layout.webview_smacare);
				}
				else if (mIsKannaiKiroku && AppCommon.getConnInfoCountRecorded() > 1) {
					setContentView(R.layout.webview_multi);
					Button button = (Button)findViewById(R.id.select_show_cw_site);
					button.setText("現在の接続先：" + AppCommon.getConnName(mConnId));
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showSelectServiceOffice();
						}
					});
				}
				else {
					setContentView(R.layout.webview);
				}
				break;
		}

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mErrDetect = false;

		mWebview = (WebView) findViewById(R.id.webView1);
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				return leavesSite(WebViewActivity.this, view, link);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// エラー検出時は呼び出す必要はない。
				if (!mErrDetect) showProgress();
				mConnect = true;
			}

			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				super.onPageFinished(view, pageUrl);
				closeProgress();
				// The history buttons are only clickable when the history allows, so their state
				// is refreshed after every finished load.
				if (mBacwardkButton != null) {
                    mBacwardkButton.setClickable(view.canGoBack() == true);
                }
				if (mForwardButton != null) {
                    mForwardButton.setClickable(view.canGoForward() == true);
                }

				// The automatic login runs for these three cases, and only when there is a nonzero
				// kaigosya id or a nonempty card id to send.
				if (AppCommon.isOrix(mConnId) || AppCommon.SettinShisetsu_mode || mIsFromMoushiFragment) {
					if (mKaigosya_id != 0 || (mCard_id != null && mCard_id.length() > 0)) {
						if (mConnect) {
							String url = view.getUrl();
							if(url != null && url.contains("sso_login.php") && url.lastIndexOf("sso_login.php") != -1) {
								if(! mLogin) {
									// Both ids form the body; for example id 12 and card id A1
									// give kaigosya_id=12&kaigosya_card_id=A1.
									String postBody = "kaigosya_id=" + String.format("%d", mKaigosya_id) + "&kaigosya_card_id=" + mCard_id;
									byte[] post  = postBody.getBytes();
									view.postUrl(url, post);
									mLogin = true;
								}
							}
							else {
								mLogin = false;
								//	ここで事務所用会員システムのモードを把握する
								if (AppCommon.isOrix()) {
									// On any other page the mode follows the address: one
									// containing orixFL/ means mode 2, anything else or a null
									// address means mode 1, and the toggle label is updated to
									// match.
									mMode = (url != null) ? (url.contains("orixFL/") ? 2 : 1) : 1;
								}

								if (AppCommon.isOrix()) {
									if (mTransButton != null) mTransButton.setText((mMode == 1) ? "稼働表" : "管理");
								}
								else {
									if (mTransButton != null) mTransButton.setText((mMode == 1) ? "シフト表" : "管理");
								}
							}
						}
					}
				}
				// 安否確認状況のリスト表示
				if (mMode == 7 && mConnect) {
					// 施設用の安否確認の場合
					mReload = true;
					String url = view.getUrl();
					if(url != null && url.contains("sso_login.php") && url.lastIndexOf("sso_login.php") != -1) {
						if (mTransButton != null) mTransButton.setEnabled(true);
						if(! mLogin) {
							String postBody = "kaigosya_card_id=" + AppCommon.getKaigosyaCard();
							byte[] post  = postBody.getBytes();
							view.postUrl(url, post);
							mLogin = true;
						}
					} else if (url != null && url.equals("file:///android_asset/error.html")) {
						// オフライン用のhtmlの場合
						MyLog.out(getApplicationContext(), getString(R.string.AnpiKakuninDetectOfflineMode));
						// リロードしないように
						mReload = false;
						// 安否確認開始ボタンを押せないように
						mTransButton.setEnabled(false);
						Toast.makeText(getApplicationContext(), getString(R.string.anpi_kakunin_failed_network_connection), Toast.LENGTH_SHORT).show();
					} else {
						mLogin = false;
					}
				}
				// Cleared here so the spinner shows again for the next load after an error.
				mErrDetect = false;
				return;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Negative codes are the WebViewClient ERROR_ constants for failures such as host
				// lookup or timeout; HTTP error statuses do not arrive here, so only these
				// failures swap in the local error page.
				if (errorCode < 0) {
					mConnect = false;
					mErrDetect = true;
					mFailedUrl = failingUrl;
					mWebview.loadUrl("file:///android_asset/error.html");
				}
				return;
			}

		});
		mWebview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				if (mProgressBar != null)  mProgressBar.setProgress(progress);
			}
		});
		mWebview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(
					String url,
					String userAgent,
					String contentDisposition,
					String mimetype,
					long contentLength) {
				// Downloads are not handled in this view: an ACTION_VIEW intent with the file's
				// address and MIME type lets another app fetch or open it.
				Intent in = new Intent(Intent.ACTION_VIEW);
				in.setType(mimetype);
				in.setData(Uri.parse(url));
				startActivity(in);
			}
		});

		// Drops cached resources, disk files included, so the first page and its scripts are
		// fetched anew.
		mWebview.clearCache(true);

		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);				//	zoom使いたいんじゃ、覚えとけ！
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportMultipleWindows(true);

		JavaScriptCallback kaigosyaclb = new JavaScriptCallback();
		// Page script calls the methods of JavaScriptCallback as android.name(...); only methods
		// marked @JavascriptInterface are reachable. It is added before loadUrl so the first page
		// already sees it.
		mWebview.addJavascriptInterface(kaigosyaclb, "android");
		mWebview.loadUrl(url[0]);

		// Layouts without the swipe widget leave mSwipeRefresh null, which showProgress and
		// closeProgress allow for.
		mSwipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		if (mSwipeRefresh != null) {
			mSwipeRefresh.setOnRefreshListener(this);
		}

		// Lists every connection name; with more than one, the button opens a picker that loads
		// the chosen connection's riyousya_ichiran page with that record's kaigosya id and the app
		// version, and shows the chosen name. With one or none the button is hidden.
		if (AppCommon.isSmaCARE()) {
			int max = AppCommon.getConnInfoCount(this);
			String[] list_menber = new String[max];

			for (int i=0; i<max; i++) {
				list_menber[i] = AppCommon.getConnName(i);
			}

			jigyousho_btn =  (Button)findViewById(R.id.btn_jigyousho);
			if(max > 1) {
				final AlertDialog.Builder listDlg = new AlertDialog.Builder(this);
				listDlg.setTitle("事業所選択");
				listDlg.setItems(list_menber,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the list position, used as both the record index and the
						// connection index, so names, records and address roots must share one
						// order.
						int kaigosya_id = AppCommon.getRecords(getApplicationContext())[which].kaigosya_id;
						url[0] = AppCommon.getUrlRoot(which) + "kanri/?mode=riyousya_ichiran&kid="+Integer.toString(kaigosya_id)+"&v=" + AppCommon.appVersion;
						mWebview.loadUrl(url[0]);
						jigyousho_btn.setText("事業所選択　（"+list_menber[which]+"）");
					}
				});
				jigyousho_btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						listDlg.create().show();
					}
				});
			}
			else {
				jigyousho_btn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Wires the toolbar of modes 1 and 2: history navigation, reload, a login toggle shown only to
	 * kanri users, a button returning which 0 to the caller, and a connection selector shown when
	 * more than one connection is recorded. Each navigation click clears mErrDetect so the spinner
	 * follows the new load.
	 */
	private void setWebControlButtons() {

		mBacwardkButton = (ImageButton)findViewById(R.id.backward_imageButton);
		mBacwardkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebview != null) {
					mErrDetect = false;
					mWebview.goBack();
				}
			}
		});

		mForwardButton = (ImageButton)findViewById(R.id.forward_imageButton);
		mForwardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebview != null) {
					mErrDetect = false;
					mWebview.goForward();
				}
			}
		});

		mRefreshButton = (ImageButton)findViewById(R.id.refresh_imageButton);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mWebview != null) {
					mErrDetect = false;
					mWebview.reload();
				}
			}
		});

		mTransButton = (Button)findViewById(R.id.trans_button);
		if(mIsKanri) {
			mTransButton.setVisibility( View.VISIBLE );
			if (AppCommon.isOrix()) {
				mTransButton.setText((mMode == 1) ? "稼働表" : "管理");
			}
			else {
				mTransButton.setText((mMode == 1) ? "シフト表" : "管理");
			}
			mTransButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mErrDetect = false;
					String shiftLoginPath = (AppCommon.SettinShisetsu_mode) ?
							"../kanri/sso_login.php?shisetu=shisetu" : "../orixFL/web/sso_login.php";

					String[] urls = {
							AppCommon.getUrlRoot(mConnId) + "../kanri/sso_login.php",
							AppCommon.getUrlRoot(mConnId) + shiftLoginPath
					};
					// Flips between the two login pages: from mode 1 it becomes 2 and loads
					// urls[1], the shift login whose path depends on SettinShisetsu_mode; from
					// mode 2 it becomes 1 and loads urls[0]. The label then names the page the
					// next press would open.
					mMode = (mMode == 1) ? 2 : 1;
					mWebview.loadUrl(urls[mMode-1]);
					if (AppCommon.isOrix()) {
						mTransButton.setText((mMode == 1) ? "稼働表" : "管理");
					}
					else {
						mTransButton.setText((mMode == 1) ? "シフト表" : "管理");
					}
				}
			});
		}
		else {
			mTransButton.setVisibility( View.INVISIBLE );
		}

		mAppButton = (Button)findViewById(R.id.carewing_button);
		mAppButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The caller reads which 0 from the result; finish returns to it.
				Intent intent=new Intent();
				intent.putExtra("which", 0);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		mMultiConnSelButton = (Button) findViewById(R.id.select_show_cw_site_shisetu);
		if(AppCommon.getConnInfoCountRecorded() > 1){
			Toolbar multiConnectionTollBar = (Toolbar) findViewById(R.id.tool_bar_multi);
			multiConnectionTollBar.setVisibility(View.VISIBLE);
			mMultiConnSelButton.setVisibility(View.VISIBLE);
			String dispSiteName = "現在の接続先：" + AppCommon.getConnName(mConnId);
			mMultiConnSelButton.setText(dispSiteName);
			mMultiConnSelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showSelectServiceOffice();
				}
			});
		}
	}

	/**
	 *	安否確認画面用のボタン設定
	 *	多接続先処理を含む
	 */
	private void setWebControlButtonsAnpiKakunin() {

		// Same buttons as modes 1 and 2, each logging its press; here refresh loads mAnpiUrl while
		// the offline page is shown, and the main button opens
		// SelectFirstLetter4AnpiKakuninActivity for a result instead of toggling logins.
		mBacwardkButton = (ImageButton)findViewById(R.id.backward_imageButton);
		mBacwardkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyLog.out(getApplicationContext(), getString(R.string.AnpiKakuninPressBackBtn4Nav));
				if (mWebview != null) {
					mErrDetect = false;
					mWebview.goBack();
				}
			}
		});

		mForwardButton = (ImageButton)findViewById(R.id.forward_imageButton);
		mForwardButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyLog.out(getApplicationContext(), getString(R.string.AnpiKakuninPressFowdBtn4Nav));
				if (mWebview != null) {
					mErrDetect = false;
					mWebview.goForward();
				}
			}
		});

		mRefreshButton = (ImageButton)findViewById(R.id.refresh_imageButton);
		mRefreshButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyLog.out(getApplicationContext(), getString(R.string.AnpiKakuninPressReloadBtn4Nav));
				if (mWebview != null) {
					// オフライン判定の場合は安否確認のURLをload
					if (mReload) {
						mErrDetect = false;
						mWebview.reload();
					} else {
						mErrDetect = false;
						mWebview.loadUrl(mAnpiUrl);
					}
				}
			}
		});

		mTransButton = (Button)findViewById(R.id.trans_button);
		mTransButton.setVisibility( View.VISIBLE );
		mTransButton.setText(getString(R.string.anpi_kakunin_webview_start_kakunin));
		mTransButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyLog.out(getApplicationContext(), getString(R.string.AnpiKakuninPressAnpiKakuninStart));
				mErrDetect = false;
				Intent intent = new Intent();
				intent.setClass(WebViewActivity.this, SelectFirstLetter4AnpiKakuninActivity.class);
				// The connection id is passed only when several connections are recorded; the
				// answer comes back to onActivityResult under INTENT_AnpiKakuninWebViewActivity.
				if (AppCommon.getConnInfoCountRecorded() > 1) {
					intent.putExtra("ARG_MULTICONECTION_CONN_ID", mConnId);
				}
				startActivityForResult(intent, INTENT_AnpiKakuninWebViewActivity);
			}
		});

		mAppButton = (Button)findViewById(R.id.carewing_button);
		mAppButton.setText(getString(R.string.anpi_kakunin_webview_back_service_tab));
		mAppButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyLog.out(getApplicationContext(), getString(R.string.AnpiKakuninPressServiceBtn));
				Intent intent=new Intent();
				intent.putExtra("which", 0);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		/**
		 * 多接続先処理
		 */
		mMultiConnSelButton = (Button) findViewById(R.id.select_show_cw_site_shisetu);
		// Counts connections whose MultiAnpiKakuninSW_ setting is on and whose status is 5; the
		// selector appears only when there are more than one.
		int countRecordedReal = countRecordedAnpiKakuninMode();
		if(countRecordedReal > 1){
			Toolbar multiConnectionTollBar = (Toolbar) findViewById(R.id.tool_bar_multi);
			multiConnectionTollBar.setVisibility(View.VISIBLE);
			mMultiConnSelButton.setVisibility(View.VISIBLE);
			// Labels the button with the first connection at or after mConnId that is kannai,
			// switched on and has status 5; indexes before mConnId are not checked, and without a
			// match the button keeps its layout text.
			for (int i = mConnId; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
				String settingMultiAnpiKakuninSwKey = "MultiAnpiKakuninSW_" + String.valueOf(i);
				AppCommon.ConnectInfo connectInfo = AppCommon.getConnInfo(getApplicationContext(), i);
				boolean isKannai = AppCommon.getCurrentRecord(i).isKannai();
				if (isKannai && AppCommon.getPrefData(settingMultiAnpiKakuninSwKey, false)
						&& connectInfo.status == 5) {
					String dispSiteName = "現在の接続先：" + AppCommon.getConnName(i);
					mMultiConnSelButton.setText(dispSiteName);
					break;
				}
			}
			mMultiConnSelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showSelectServiceOffice();
				}
			});
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 means no new connection was reported, which is also the case when no data comes back.
        int newConnId = -1;
        if(data != null) {
            newConnId = data.getIntExtra(KEY_NEW_CONN_ID, -1);
        }
        switch(requestCode) {
            case INTENT_AnpiKakuninWebViewActivity:
                // After one of these results, a different reported connection, when more than one
                // is recorded, loads that connection's page for the current mode; an empty address
                // from an unlisted mode changes nothing. Otherwise the page is reloaded unless the
                // result was a plain cancel.
                if (resultCode == RESULT_ANPI_END_RECORD
                        || resultCode == RESULT_ANPI_CANCELLED_SEND_RECORD
                        || resultCode == RESULT_CANCELED
                ) {
                    // 接続切替判定
                    if(mConnId != newConnId && newConnId != -1 && AppCommon.getConnInfoCountRecorded() > 1) {
                        String url = getUrlFromMultiConnection(mMode, newConnId);
                        if(!url.isEmpty()){
                            reloadUrlForMultiConnection(url, mMode, newConnId);
                        }
                    } else {
                        if (mWebview != null && resultCode != RESULT_CANCELED) {
                            mWebview.reload();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Maps a mode to the page of connection connId; modes 1, 2 and 7 go to a sso_login.php page,
     * so the login posting in onPageFinished can run. Modes not listed give an empty string, which
     * onActivityResult treats as no page.
     */
    String getUrlFromMultiConnection(int mode, int connId){
        String url = "";
        switch (mode){
            case 1 :
                url = AppCommon.getUrlRoot(connId) + "../kanri/sso_login.php";
                break;
            case 2 :
                final String sURL = (AppCommon.SettinShisetsu_mode)?
                        "../kanri/sso_login.php?shisetu=shisetu":"../orixFL/web/sso_login.php";
                url = AppCommon.getUrlRoot(connId) + sURL;
                break;
            case 3 :
                url = AppCommon.getUrlRoot(connId) + "?mode=jisseki_kanri_kannai";
                break;
            case 4 :
                url = AppCommon.getUrlRoot(connId) + "?mode=moushiokuri";
                break;
            case 5 :
                // Mode 5 adds the kaigosya id of that connection's current record and the
                // registration token as query parameters.
                url = AppCommon.getUrlRoot(connId) + "push_notification/push_history.php?kaigosya_id=" + AppCommon.getCurrentRecord(connId).kaigosya_id + "&device_token=" + AppCommon.getRegistrationToken();
                break;
            case 7 :
                // 安否確認
                url = AppCommon.getUrlRoot(connId) + "../kanri/sso_login.php?anpi=mobile";
                break;
            default:
                break;
        }
        return url;
    }

	@Override
	public void onRefresh() {
		// Pull-to-refresh clears mErrDetect so the spinner follows the new load.
		if (mWebview != null) {
			mErrDetect = false;
			if (mFailedUrl != null) {
				// Reloading would only reload the error page, so the page that failed is loaded.
				mWebview.loadUrl(mFailedUrl);
				// Cleared after one use, so the next pull reloads whatever is shown.
				mFailedUrl = null;
			} else {
				mWebview.reload();
			}
		}
	}

	/**
	 * Touches only the swipe spinner; the bar's value comes from onProgressChanged.
	 */
	private void showProgress() {
		if (mSwipeRefresh != null) mSwipeRefresh.setRefreshing(true);
	}

	/**
	 * Called at each page finish; the bar is hidden, not reset.
	 */
	private void closeProgress() {
		if (mSwipeRefresh != null) mSwipeRefresh.setRefreshing(false);
		if (mProgressBar != null) mProgressBar.setVisibility(View.GONE);
	}
	
	/**
	 * Back closes the screen at once, with no result set, instead of stepping back through web
	 * history; the toolbar button does that.
	 */
	@Override //戻るキー
	public void onBackPressed() {
        finish();
    }

	@Override
	public void onPause() {
		super.onPause();
		mInFront = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		mInFront = true;
	}
	
	@Override
	protected void onDestroy() {
		// ﾊﾞｯｸｸﾞﾗｳﾝﾄ状態になるように
		setVisible( false );
		super.onDestroy(); 
	}

	/**
	 * Only pages of the site shown stay in a web view, where their script can reach its "android"
	 * bridge. A link to another origin opens in the browser, and true is returned.
	 */
	static boolean leavesSite(Context context, WebView view, String link) {
		// String.valueOf turns a null current address into the text null, which parses with no
		// scheme, and the same text stands in for a link's missing scheme or authority. A text
		// never equals null, so a link without scheme or authority, or any link while no page is
		// loaded, opens outside; a link to another path under the same scheme and host stays.
		Uri page = Uri.parse(String.valueOf(view.getUrl()));
		Uri target = Uri.parse(link);
		if (String.valueOf(target.getScheme()).equals(page.getScheme()) && String.valueOf(target.getAuthority()).equals(page.getAuthority())) {
			return false;
		}
		context.startActivity(new Intent(Intent.ACTION_VIEW, target));
		return true;
	}

	/**
	 * Every method is called from page script with string arguments, and the WebView calls them on
	 * its own background thread, not the main thread. Ids are parsed with Integer.parseInt, which
	 * throws on anything but a decimal integer.
	 */
	public class JavaScriptCallback {
		@JavascriptInterface
		public void callPhone(String number) {
			// The argument goes into ACTION_DIAL as given, so the page must pass a full tel: URI;
			// the dialer opens with the number but does not call.
			Intent intent=new Intent();
			intent.setAction(Intent.ACTION_DIAL);
			intent.setData(Uri.parse(number));
			startActivity(intent);
		}
		
		@JavascriptInterface
		public void showMap(String query) {
			// The query is appended without encoding after geo:0,0?q=, where 0,0 leaves the
			// position to the search.
			Uri uri = Uri.parse("geo:0,0?q=" + query);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}

		@JavascriptInterface
		public void showRireki(String riyousya_id) {
			MyLog.out(WebViewActivity.this, "履歴：" + riyousya_id);
			Intent intent=new Intent();
			intent.putExtra("mode", 1);
			intent.putExtra("riyousya_id", Integer.parseInt(riyousya_id));
			intent.putExtra("connectid", mConnId);
			intent.setClass(WebViewActivity.this, InstructionsActivity.class);
			startActivity(intent);
		}

		@JavascriptInterface
		public void showKeikakusyo(String riyousya_id) {
			MyLog.out(WebViewActivity.this, "指示書：" + riyousya_id);
			Intent intent=new Intent();
			intent.putExtra("mode", 0);
			intent.putExtra("riyousya_id", Integer.parseInt(riyousya_id));
			intent.putExtra("connectid", mConnId);
			intent.setClass(WebViewActivity.this, InstructionsActivity.class);
			startActivity(intent);
		}

		@JavascriptInterface
		public void showJoho(String riyousya_id) {
			MyLog.out(WebViewActivity.this, "会員情報：" + riyousya_id);
			Intent intent=new Intent();
			intent.putExtra("mode", 2);
			intent.putExtra("riyousya_id", Integer.parseInt(riyousya_id));
			intent.putExtra("connectid", mConnId);
			intent.setClass(WebViewActivity.this, InstructionsActivity.class);
			startActivity(intent);
		}

		@JavascriptInterface
		public void exitView() {
			finish();
		}
		
		@JavascriptInterface
		public void viewLink(String link) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			startActivity(intent);
		}

		@JavascriptInterface
		public boolean serviceStart(String service_id) {
			if (mServiceOff) { //　サービス実行中は新しいサービスを開始できない
				showCanNotServiceDialog();
				return false;
			}
			MyLog.out(WebViewActivity.this, "サービス開始：" + service_id);
			Intent intent=new Intent();
			intent.putExtra("service_id", service_id);
			intent.putExtra("connectid", mConnId);
			intent.putExtra("which", 4);
			setResult(RESULT_OK, intent);
			finish();
			return true;
		}

		@JavascriptInterface
		public void viewImageTokki(String strData) {
			Intent intent = new Intent();
			String[] strArray = strData.split("\t");
			Boolean isFileTokki = true;
			String strFileYoteiId = "";
			String strFileJissekiId = "";
			String strFileTokkiNum = "";
			String strFileSuffixNum = "";
			String strFileType = "";
			String strFileTypeMime = "";
			String strFileSize = "";
			String strFileDescript = "";
			String strFileName = "";

			for (int i = 0; i < strArray.length; i++) {

				switch (i) {
					case 0:
						strFileType = strArray[i];
						break;
					case 1:
						strFileTypeMime = strArray[i];
						break;
					case 2:
						strFileSize = strArray[i];
						break;
					case 3:
						strFileYoteiId = strArray[i];
						break;
					case 4:
						strFileJissekiId = strArray[i];
						break;
					case 5:
						strFileTokkiNum = strArray[i];
						break;
					case 6:
						strFileSuffixNum = strArray[i];
						break;
					case 7:
						strFileDescript = strArray[i];
						break;
					case 8:
						strFileName = strArray[i];
						break;
					default:
						break;
				}
			}
			intent.putExtra("is_file_tokki", isFileTokki);
			intent.putExtra("file_yotei_id", strFileYoteiId);
			intent.putExtra("file_jisseki_id", strFileJissekiId);
			intent.putExtra("file_tokki_num", strFileTokkiNum);
			intent.putExtra("file_suffix_num", strFileSuffixNum);
			intent.putExtra("file_type", strFileType);
			intent.putExtra("file_type_mime", strFileTypeMime);
			intent.putExtra("file_size", Long.parseLong(strFileSize));
			intent.putExtra("file_descript", strFileDescript);
			intent.putExtra("file_name", strFileName);
			intent.putExtra("file_connect_id", mConnId);

			intent.setClass(getApplicationContext(), ShowFileActivity.class);
			WebViewActivity.this.startActivity(intent);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////
	//	ダイアログ
	//////////////////////////////////////////////////////////////////////////////////
	private void showCanNotServiceDialog() {
		// Sent with its own arguments; createDialog matches only the office-selection id, so this
		// one is built by the superclass.
		sendMessage(DIALOG_CanNotService, MyDialog.newArgs(0, "", "サービス実行中は新しいサービスを開始できません。", "OK", null, null));
	}

	private void showSelectServiceOffice(){
		// Sent without arguments; createDialog chooses what to show from mMode and the connection
		// counts.
		sendMessage(DIALOG_ShowInfoFromServiceOffice, null);
	}

	@Override
	protected DialogFragment createDialog(int id, Bundle args) {
		// Modes 1 and 2 pass the ShisetuSW_ count, mode 7 the anpi count, and other modes the
		// kannai count only when launched as kannai; every other case falls to the superclass. All
		// three counts are computed on each call, whatever the id.
		int countReal = countRecordedShisetsuMode();
		int countRealKannaiKiroku = countRecordedKannai();
		int countRealAnpi = countRecordedAnpiKakuninMode();
		switch(id) {
			case DIALOG_ShowInfoFromServiceOffice:
				if (mMode == 1) {
					return SelectShowServiceOfficeFragment.newInstance(mConnId, 1, countReal);
				} else if (mMode == 2) {
					return SelectShowServiceOfficeFragment.newInstance(mConnId, 2, countReal);
				} else if (mMode == 7) { //施設用　安否確認
					return SelectShowServiceOfficeFragment.newInstance(mConnId, 7, countRealAnpi);
				} else if(mIsKannaiKiroku) { //　管内記録での複数の接続情報の表示
					return SelectShowServiceOfficeFragment.newInstance(mConnId, 3, countRealKannaiKiroku);
				}
		}
		return super.createDialog(id, args);
	}

	// 多接続先選択後のurlリロード処理
	public void reloadUrlForMultiConnection(String url, int mode, int connectId) {
		// mConnId is switched first so labels and later intents use the new connection.
		// mMultiConnSelButton is only looked up in modes 1, 2 and 7, which is why only those
		// relabel it and log the switch.
		mConnId = connectId;
		if(mode == 1 || mode == 2) {
			String dispSiteName = "現在の接続先：" + AppCommon.getConnName(mConnId);
			mMultiConnSelButton.setText(dispSiteName);
			MyLog.out(getApplicationContext(), getString(R.string.CommonSwitchConnect) + dispSiteName);
			mWebview.loadUrl(url);
		} else if (mode == 7)  { // 施設用安否確認

			String dispSiteName = "現在の接続先：" + AppCommon.getConnName(mConnId);
			mMultiConnSelButton.setText(dispSiteName);
			MyLog.out(getApplicationContext(), getString(R.string.CommonSwitchConnect) + dispSiteName);
			mWebview.loadUrl(url);
		} else {
			mWebview.loadUrl(url);
		}
	}

	// 施設モードの選択されている件数を取得
	private int countRecordedShisetsuMode() {
		// Counts indexes below getConnInfoCountRecordedToAll whose ShisetuSW_ setting is on and
		// whose status is 5.
		int countReal = 0;

		for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
			AppCommon.ConnectInfo connectInfo = AppCommon.getConnInfo(getApplicationContext(), i);
			if (AppCommon.getPrefData("ShisetuSW_" + String.valueOf(i), false)
					&& connectInfo.status == 5) {
				countReal++;
			}
		}

		return countReal;
	}

	// 管内記録 本日の予定が選択されている件数を取得
	private int countRecordedKannai() {
		// Like the shisetsu count, but keyed by KannaiTodayDispBtnSw_ and also requiring a kannai
		// current record.
		int countReal = 0;

		for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
			AppCommon.ConnectInfo connectInfo = AppCommon.getConnInfo(getApplicationContext(), i);
			UserDataBase userDataBase = AppCommon.getCurrentRecord(i);
			String settingMultiTodayWebSwKey = "KannaiTodayDispBtnSw_" + String.valueOf(i);
			if (userDataBase.isKannai() && AppCommon.getPrefData(settingMultiTodayWebSwKey, false)
				&& connectInfo.status == 5) {
				countReal++;
			}
		}
		return countReal;
	}

	// 安否確認モードで選択されてる接続先の件数を取得
	private int countRecordedAnpiKakuninMode() {
		// Like the shisetsu count, keyed by MultiAnpiKakuninSW_; the mode 7 toolbar and dialog
		// both use it.
		int countReal = 0;

		for (int i = 0; i < AppCommon.getConnInfoCountRecordedToAll(); i++) {
			AppCommon.ConnectInfo connectInfo = AppCommon.getConnInfo(getApplicationContext(), i);
			if (AppCommon.getPrefData("MultiAnpiKakuninSW_" + String.valueOf(i), false) && connectInfo.status == 5) {
				countReal++;
			}
		}

		return countReal;
	}
}
