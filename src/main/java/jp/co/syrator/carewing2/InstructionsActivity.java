/*
 * Shows a care recipient's server page in a WebView. When the screen is opened from the service
 * top, it also adds buttons that hand the caller a different page mode. onCreate reads the intent
 * extras into fields, fills the header, builds the URL for "mode" from AppCommon's base addresses
 * for connectid and loads it; an unknown mode leaves the layout empty. The WebViewClient tracks
 * the current URL in mPageUrl, and each method of the "android" JavaScript bridge checks that URL
 * against the server's origin before starting an intent. mPageUrl is volatile because client
 * callbacks write it on the UI thread while bridge methods run on a WebView background thread.
 */
package jp.co.syrator.carewing2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

//--------------------------------------------------------------------------------
// 利用者指示画面Activity class
//--------------------------------------------------------------------------------
public class InstructionsActivity extends CommonFragmentActivity {

    private static final String TAG = "InstructionsActivity";

    /**
     * Page kind from the "mode" extra: 0 plan documents, 1 history, 2 recipient details, 3
     * implementation record; any other value loads nothing.
     */
    private int mode;
    private int mRiyousyaId;                // 利用者ID
    private String  mServiceId;             // サービスID
    /**
     * Connection index passed to every AppCommon lookup for records and base URLs.
     */
    private int		connectid;
    /**
     * Together with a non-zero recipient ID, this flag enables the menu buttons in
     * addVariousPlanMenuButton.
     */
    private Boolean mServiceTopFlg;         // サービストップ画面からの遷移判断フラグ
    private int mKaigosyaId;
    /**
     * Read from the current record in onCreate; when true, the third (implementation-record)
     * button is shown.
     */
    private Boolean mPlanHistryFlg;         // 実施記録表示判断フラグ
    /**
     * Set once a load error redirects to the local error page, so that page's onPageStarted does
     * not open another progress dialog.
     */
    private boolean mErrDetect;          // エラー発生フラグ
    private volatile String mPageUrl;       // 表示中ページURL

    WebView mWebview;                       // webビュー

    // Define constructor.
    public InstructionsActivity() {
        // These are defaults only and onCreate replaces them from the intent. mKaigosyaId and
        // mPlanHistryFlg keep the defaults when there is no current record for the connection.
        connectid = 0;
        mode = 0;
        mRiyousyaId = 0;
        mKaigosyaId = 0;
        mServiceTopFlg = false;
        mPlanHistryFlg = false;

    }

    //--------------------------------------------------------------------------------
    // Activity初期時処理
    //--------------------------------------------------------------------------------
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.instructions);

        // 渡された値を受け取る
        Intent      intent = getIntent();

        // 指定時（コンテンツ画面種別）
        mode = intent.getIntExtra( "mode", 0 );
        mRiyousyaId = intent.getIntExtra( "riyousya_id",0 );

        // サービスId取得
        // （指定が無い場合 nullが返ってくる="ブランク"）
        mServiceId = intent.getStringExtra( "service_id" );
        // Guarded so the URL building below never appends the text "null"; a missing ID yields
        // "teikyou_id=" with an empty value.
        if ( mServiceId == null ) mServiceId = "";

        connectid = intent.getIntExtra( "connectid", 0 );
        mServiceTopFlg = intent.getBooleanExtra( "service_top_flg", false );

        // 実施記録の表示判断情報を取得
        if(AppCommon.getCurrentRecord( connectid ) != null) {
        	mPlanHistryFlg = AppCommon.getCurrentRecord(connectid).isSupportUserInfo();
            // mKaigosyaId is used only by the history URL, as its kid parameter.
            mKaigosyaId = AppCommon.getCurrentRecord( connectid ).kaigosya_id;
        }

        // ユーザ情報の設定
        setupUserInfo( connectid, mRiyousyaId );


        // WebViewのコンテンツを作成
        String urlAddr = getShowContentUrlAddress();
        // Returning here skips both the menu buttons and the WebView setup, so the screen keeps an
        // empty WebView.
        if ( urlAddr == null ) return;

        // The buttons appear only when neither AppCommon mode check holds, the screen was reached
        // from the service top, and a recipient is chosen.
        if ( !(AppCommon.isSmaCARE() || AppCommon.isOrix()) && mServiceTopFlg && mRiyousyaId != 0) {
            addVariousPlanMenuButton();
        }

        // Reset before the first load so that the initial page shows its progress dialog.
        mErrDetect = false;
        makeWebViewContent( urlAddr );
    }

    //--------------------------------------------------------------------------------
    // 利用者情報表示
    //--------------------------------------------------------------------------------
    private void setupUserInfo( int connectid, int riyousyaId ) {
    	// In SmaCARE mode this reads the current record for connectid; with no record only the ID
    	// is shown. In other modes the header views keep their layout contents.
    	if( AppCommon.isSmaCARE() ) {
    		UserDataBase record = AppCommon.getCurrentRecord( connectid );
    		// A missing record and an ID absent from riyousyaDict both fall through to the ID-only
    		// branch.
    		UserDataBase.UserData userd = record != null ? record.riyousyaDict.get( riyousyaId ) : null;
	    	// Both branches show the ID padded to four digits, so 12 appears as "0012". Here the
	    	// age and sex views are cleared because those values are folded into the name line.
	    	if ( userd != null ){
                String wk_sex = " 様" + " (" + userd.sex + "・" + userd.age +"歳)" ;

                SpannableString ss = new SpannableString( userd.name + wk_sex );
                // The span covers only the suffix. With a 4-character name it runs from 4 to 4
                // plus the suffix length, so the honorific, sex and age appear at 80% size after
                // the full-size name.
                int sta = userd.name.length();
                int end = sta + wk_sex.length();

	    		// 利用者データが確認できた場合
                ss.setSpan(new RelativeSizeSpan(0.8f), sta, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    		((TextView)findViewById( R.id.userID )).setText( String.format( "%04d", riyousyaId ) );
	    		((TextView)findViewById( R.id.userName )).setText( ss );
	    		// Kana may be null; in that case the view is cleared instead of keeping its layout
	    		// text.
	    		if ( userd.kana != null ) {
	    			((TextView)findViewById( R.id.userNameKana )).setText( userd.kana );
	    		}else{
	    			((TextView)findViewById( R.id.userNameKana )).setText( "" );
	    		}

	    		((TextView)findViewById( R.id.userAge )).setText( "" );
	    		((TextView)findViewById( R.id.userSex )).setText( "" );
	    	}else{
	    		// 利用者データが確認できない場合は、IDのみ表示し他は空欄にする。
	    		((TextView)findViewById( R.id.userID )).setText( String.format( "%04d", riyousyaId ) );
	    		((TextView)findViewById( R.id.userName )).setText( "" );
	    		((TextView)findViewById( R.id.userNameKana )).setText( "" );
	    		((TextView)findViewById( R.id.userAge )).setText( "" );
	    		((TextView)findViewById( R.id.userSex )).setText( "" );

	    	}
    	}

    }

    //--------------------------------------------------------------------------------
    // 各利用者の各種利用者指示表示を開くボタンを表示/設定
    //--------------------------------------------------------------------------------
    private void addVariousPlanMenuButton() {

        ((ConstraintLayout)findViewById( R.id.include_menu_button_webview )).setVisibility( View.VISIBLE );
        // The WebView is resized so that it fits beside the menu bar made visible above.
        final WebView myWebView = ((WebView)findViewById( R.id.InstructionsWebView ));
        ViewGroup.LayoutParams lp = myWebView.getLayoutParams(); //LayoutParamsの取得
        Display         disp = getWindowManager().getDefaultDisplay();  // ディスプレイ情報を取得
        Point           size = new Point();                             // サイズを取得
        disp.getSize( size );
        // The display height is converted with AppCommon's px-to-dp helper, reduced by 70 on that
        // scale and converted back. The WebView therefore ends 70 of those units short of the full
        // display height.
        lp.height = AppCommon.convertDp2Px( AppCommon.convertPx2Dp( size.y, this ) - 70, this );
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        myWebView.setLayoutParams( lp );

        // 計画書画面を開くボタン Listener
        ((Button)findViewById( R.id.planViewButton )).setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                MyLog.out( InstructionsActivity.this, "計画書メニュー" );
                // Each button returns to the caller with RESULT_SERVICETOP_INSTRUCTION and the
                // same IDs, and then the activity finishes. Only "mode" differs (0 here, 1 for
                // history, 3 for the implementation record), matching the cases in
                // getShowContentUrlAddress.
                Intent resultIntent = new Intent();
                resultIntent.putExtra( "connectid", connectid );
                resultIntent.putExtra( "mode", 0 );
                resultIntent.putExtra( "riyousya_id", mRiyousyaId);
                resultIntent.putExtra( "service_id", mServiceId);
                resultIntent.putExtra( "service_top_flg", mServiceTopFlg);
                setResult( RESULT_SERVICETOP_INSTRUCTION, resultIntent );
                finish();
            }
        });

        // 記録履歴を開くボタン Listener
        ((Button)findViewById( R.id.historyViewButton )).setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                MyLog.out( InstructionsActivity.this, "履歴" );
                Intent resultIntent = new Intent();
                resultIntent.putExtra( "connectid", connectid );
                resultIntent.putExtra( "mode", 1 );
                resultIntent.putExtra( "riyousya_id", mRiyousyaId);
                resultIntent.putExtra( "service_id", mServiceId);
                resultIntent.putExtra( "service_top_flg", mServiceTopFlg);
                setResult( RESULT_SERVICETOP_INSTRUCTION, resultIntent );
                finish();
            }
        });

        // Without the record flag, the third button keeps its layout visibility and gets no
        // listener.
        if(mPlanHistryFlg) {
        	// 実施記録画面を開くボタン Listener
        	final Button planHistoryBtn = (Button)findViewById( R.id.planHistoryViewButton );
        	planHistoryBtn.setVisibility(View.VISIBLE);
        	planHistoryBtn.setOnClickListener( new View.OnClickListener() {
        		public void onClick( View view ) {
        			MyLog.out( InstructionsActivity.this, "実施記録" );
        			Intent resultIntent = new Intent();
        			resultIntent.putExtra( "connectid", connectid );
        			resultIntent.putExtra( "mode", 3 );
        			resultIntent.putExtra( "riyousya_id", mRiyousyaId);
        			resultIntent.putExtra( "service_id", mServiceId);
        			resultIntent.putExtra( "service_top_flg", mServiceTopFlg);
        			setResult( RESULT_SERVICETOP_INSTRUCTION, resultIntent );
        			finish();
        		}
        	});
        }

    }

    //--------------------------------------------------------------------------------
    // WebViewでのコンテンツ表示準備
    //--------------------------------------------------------------------------------
    private void makeWebViewContent(String urlAddr) {

        // This is the same view that addVariousPlanMenuButton resized.
        mWebview = (WebView)findViewById( R.id.InstructionsWebView );

        // リソース読み込み
        mWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Recorded before the page's scripts can run, so bridge calls are checked against
                // the page now loading rather than the previous one.
                mPageUrl = url;

                if( !mErrDetect ) {
	                showProgressDialog("" ,"読み込み中...", true );
                }

            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                // Also updated for each URL the WebView enters in its history, which keeps the
                // bridge check current.
                mPageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "onPageFinished:" + url);
                // Closes the dialog opened in onPageStarted, including after the error page loads.
                dismissProgressDialog();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError:" + failingUrl );
                // The errorCode values of this WebViewClient overload are the negative ERROR_
                // constants. The flag is set before loading so error.html starts without a
                // progress dialog. Because its file URL matches no server origin, the bridge
                // ignores any calls made from it.
                if( errorCode < 0 ) {
                    mErrDetect = true;
                    mWebview.loadUrl("file:///android_asset/error.html");
                }
            }
        });

        // ファイルダウンロード読み込み
        mWebview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are not fetched here; the URL is handed to whichever app handles a
                // VIEW intent.
                Intent    intent = new Intent( "android.intent.action.VIEW" );
                intent.setType(mimetype);
                intent.setData(Uri.parse(url));
                startActivity(intent);

            }
        });

        WebSettings webSet = mWebview.getSettings();
        webSet.setBuiltInZoomControls(true);                // ピンチイン／アウトを有効
        webSet.setSupportZoom(true);                        // ピンチ操作（ズーム機能）を有効
        webSet.setJavaScriptEnabled( true );                // Javascriptを有効
        // With a wide viewport and overview mode, the page is laid out at its own width and zoomed
        // out to fit the screen.
        webSet.setLoadWithOverviewMode(true);
        webSet.setUseWideViewPort(true);

        // JavascriptとAndroidの橋渡しをするインターフェース（名前は「android」となる）を作成
        mWebview.addJavascriptInterface( new JavaScriptCallback(), "android" );

        // HTML表示
        mWebview.loadUrl( urlAddr );
    }

    //--------------------------------------------------------------------------------
    // 表示ページURL取得
    //--------------------------------------------------------------------------------
    private String getShowContentUrlAddress() {
        String			urlAddr;
        String          serviceId;

        // サービスID設定
        serviceId = mServiceId;

        // Example for mode 1 with recipient 12, service "S1" and caregiver 5: the instruction base
        // plus "?mode=riyousya_rireki&id=12&teikyou_id=S1&kid=5&v=" and the app version.
        switch ( mode ) {

			case 0: // 各種計画書画面
                urlAddr = AppCommon.getUrlInstGet(connectid) + "?mode=riyousya_sijisyo&id=" + Integer.toString(mRiyousyaId) + "&teikyou_id=" + serviceId + "&v=" + AppCommon.appVersion;
                break;

			case 1: // 履歴画面
                urlAddr = AppCommon.getUrlInstGet(connectid) + "?mode=riyousya_rireki&id=" + Integer.toString(mRiyousyaId) + "&teikyou_id=" + serviceId + "&kid=" + Integer.toString(mKaigosyaId) + "&v=" + AppCommon.appVersion;
                break;

            case 2: // 利用者詳細(情報カードと同一)
                // Uses the root base with "kanri/" appended, instead of the instruction base.
                urlAddr = AppCommon.getUrlRoot(connectid) + "kanri/?mode=riyousya_joho&id=" + Integer.toString(mRiyousyaId) + "&teikyou_id=" + serviceId + "&v=" + AppCommon.appVersion;
                break;

            case 3: // 実施記録画面
            	// Carries only the recipient ID, with no service ID or version.
            	urlAddr = AppCommon.getUrlRoot(connectid) + "?mode=riyousya_jissekikanri&id=" + Integer.toString( mRiyousyaId );
            	break;

			default:
				// A null result tells onCreate to stop before any WebView setup.
				return null;
		}

		return urlAddr;
    }

    //--------------------------------------------------------------------------------
    // 表示中ページがサーバーのページか判定
    //--------------------------------------------------------------------------------
    private boolean isServerPage() {
        // Read once into a local so the null check and the parse see the same value, even if a
        // callback changes the field in between.
        String page = mPageUrl;
        if ( page == null ) return false;
        Uri pageUri = Uri.parse( page );
        // A page counts as the server's when it matches the origin of either base address for this
        // connection.
        return isSameOrigin( pageUri, AppCommon.getUrlInstGet(connectid) )
                || isSameOrigin( pageUri, AppCommon.getUrlRoot(connectid) );
    }

    private static boolean isSameOrigin( Uri page, String base ) {
        if ( base == null ) return false;
        Uri baseUri = Uri.parse( base );
        return baseUri.getHost() != null && baseUri.getHost().equalsIgnoreCase( page.getHost() )
                && baseUri.getScheme() != null && baseUri.getScheme().equalsIgnoreCase( page.getScheme() )
                && baseUri.getPort() == page.getPort();
    }

    //--------------------------------------------------------------------------------
    // ＪａｖａＳｃｒｉｐｔからのコールバック
    //--------------------------------------------------------------------------------
    public class JavaScriptCallback {

        //--------------------------------------------------------------------------------
        // 電話をかけるＩＮＴＥＮＴを実行
        //--------------------------------------------------------------------------------
        @JavascriptInterface
        public void callPhone( String telno ) {
            // Each bridge method starts with this check, so calls from the error page or from
            // other sites do nothing. telno is parsed as given, so the page supplies the full URI;
            // ACTION_DIAL opens the dial screen without placing the call.
            if ( !isServerPage() ) return;
            Intent    intent = new Intent( "android.intent.action.DIAL", Uri.parse( telno ) );
            startActivity(intent);
        }

        @JavascriptInterface
        public void showMap(String lat) {
            if ( !isServerPage() ) return;
            // The argument is appended after "q=" as a search query in a geo URI, which is handed
            // to a map app.
            Uri           uri = Uri.parse("geo:0,0?q=" + lat );
            Intent    intent = new Intent( "android.intent.action.VIEW", uri );
            startActivity( intent );
        }

       // 外部ＵＲＬリンク表示

        @JavascriptInterface
        public void viewLink( String urlp ) {
            if ( !isServerPage() ) return;
            // Any URI the server page passes is opened by whichever app handles VIEW.
            Intent    intent = new Intent( "android.intent.action.VIEW", Uri.parse(urlp) );
            startActivity(intent);
        }

        //               ファイル表示
        @JavascriptInterface
        public void viewFile( String data ) {
            if ( !isServerPage() ) return;
            Intent              intent = new Intent();
            // Fields are tab-separated, in the order id, type, size, name, description. Fields
            // missing at the end stay empty, and any after the fifth are ignored.
            String[]          dataname = data.split( "\t");

            String        file_id = "";
            String      file_type = "";
            String      file_size = "";
            String      file_name = "";
            String  file_descript = "";

            for( int i = 0; i< dataname.length; i++ ) {

                switch( i ) {

                    case 0: file_id = dataname[0];              break;
                    case 1: file_type = dataname[1];            break;
                    case 2: file_size = dataname[2];            break;
                    case 3: file_name = dataname[3];            break;
                    case 4: file_descript = dataname[4];        break;
                }
            }
            // Id and size are parsed as numbers, so those two fields must be numeric;
            // "12\tpdf\t2048\ta.pdf\tmemo" passes 12 and 2048L.
            intent.putExtra("file_id", Integer.parseInt( file_id ));
            intent.putExtra("file_type", file_type);
            intent.putExtra("file_size", Long.parseLong( file_size ) );
            intent.putExtra("file_name", file_name );
            intent.putExtra("file_descript", file_descript );
            // connectid is added so the file screen gets the same connection index as this page.
            intent.putExtra("file_connect_id", connectid );
            intent.setClass(InstructionsActivity.this, ShowFileActivity.class);
            startActivity(intent);
        }
          // 特記添付ファイル表示
        @JavascriptInterface
        public void viewImageTokki( String data ) {
            if ( !isServerPage() ) return;
            Intent				intent = new Intent();
            Boolean 	is_file_tokki = true;
            String        	dataExt = "";		// 添付ファイルType
            String       	sizeFile = "";		// 添付ファイルサイズ

            String			n_yotei_id = "";
            String			n_jisseki_id = "";
            String			n_tokki_no = "";
            String			k_tokki_no = "";
            String			fileType = "";            // file種別
            String			fileDescript = "";
            String			fileName = "";

            // Expects nine tab-separated fields in the order of the cases below; missing trailing
            // fields stay empty.
            String[]          dataname = data.split( "\t");
            for( int i = 0; i< dataname.length; i++ ) {

                switch( i ) {

                    case 0: fileType = dataname[0];                 break;      // 種別
                    case 1: dataExt = dataname[1];                  break;      // 添付ファイルType
                    case 2: sizeFile = dataname[2];                 break;      // ファイルサイズ
                    case 3: n_yotei_id = dataname[3];               break;      // 予定ID
                    case 4: n_jisseki_id = dataname[4];             break;      // 実績ID
                    case 5: n_tokki_no = dataname[5];               break;
                    case 6: k_tokki_no = dataname[6];               break;
                    case 7: fileDescript = dataname[7];             break;
                    case 8: fileName = dataname[8];                 break;
                }
            }

            // IDs and numbers stay strings; only the size (third field) is parsed, as a long, so
            // it must be numeric. The first field goes to "file_type" and the second, the
            // attachment type, goes to "file_type_mime".
            intent.putExtra("is_file_tokki", is_file_tokki );
            intent.putExtra("file_yotei_id", n_yotei_id );
            intent.putExtra("file_jisseki_id", n_jisseki_id );
            intent.putExtra("file_tokki_num", n_tokki_no );
            intent.putExtra("file_suffix_num", k_tokki_no );
            intent.putExtra("file_type", fileType );
            intent.putExtra("file_type_mime", dataExt );
            intent.putExtra("file_size", Long.parseLong( sizeFile ) );
            intent.putExtra("file_descript", fileDescript );
            intent.putExtra("file_name", fileName );
            intent.putExtra("file_connect_id", connectid );

            // Both file views open ShowFileActivity; is_file_tokki marks this one as a
            // special-note attachment.
            intent.setClass(InstructionsActivity.this, ShowFileActivity.class );
            startActivity( intent );
        }

    }

}
