package jp.co.syrator.carewing2;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.syrator.carewing2.utility.TokkiImageUtility;

/**
 * アプリ全体の共通情報（マニフェストの android:name）.
 *
 * 設定値・接続先・サービス中の状態などは SharedPreferences に保存するので、プロセスが
 * 再起動しても同じ値が読める。接続先ごとの業務データ（UserDataBase）は
 * UserDataBase.StoreObject / LoadObject でファイルに保存する。
 */
public class AppCommon extends Application {

	private static final String PREF_NAME = "AppCommon";

	private static AppCommon sInstance;
	private static Context sContext;
	private static List<ConnectInfo> sConns;	// 接続先一覧（null なら未読込）
	private static int sNewConnId = -1;		// 追加中でまだ保存していない接続先

	// ---- 設定画面などの設定値（PrefInit で読込み、PrefCommit で保存） ----
	public static boolean SettinShisetsu_mode;	// 施設モード（"ShisetuMode"）
	public static int SettingPrinterNumber;		// プリンター番号（getPrinterActivity 参照）
	public static boolean SettingUseSchedule;
	public static boolean SettingUsePrinter;
	public static boolean SettingCopyShijisyo;
	public static int SettingVitalList;			// 様子バイタル表示（android.php "YousuVaitalSW"）
	public static int SettingKannaiLimmit;		// 館内記録の編集可能時間（android.php "KannaiEditTimeLimited"）

	public static final String SETTING_TokkiImagesMaxCount = "TokkiImagesMaxCount";
	public static final String FORMAT_URL_ORIGINAL = "files_youto=tokkijikou&yotei_id=%s&tokki_no=%d&image_no=%d";
	public static final String FORMAT_URL_THUMBNAIL = FORMAT_URL_ORIGINAL + "&thumbnail=1";
	public static final String appVersion = String.valueOf(BuildConfig.VERSION_CODE);
	public static final int MAXIMUM_IDOU_TIME = 60;	// 移動時間（分）の上限
	public static final int MINIMUM_IDOU_TIME = 1;

	// 本アプリで使える製品種別（android.php の "CarewingProductType"）。未取得は "none"（CareWing）
	private static final List<String> PRODUCT_TYPES = Arrays.asList("none", "carewing", "smacare", "orix", "sompo", "light", "sms");

	/**
	 * 接続先1件分の情報.
	 */
	public static class ConnectInfo {
		public UserDataBase currentRecord;
		public int status;	// 2:端末認証前 3:未同期 4:要アプリ更新 5:利用可 6:サービス不可
		public String url_root = "";
		String urlDataGet = "", urlDataPut = "", urlInstGet = "";
		String loginUserId = "", loginPassword = "", clientAuthCode = "", clientId = "", name = "", subdomain = "";

		public String getStatusString() {
			switch (status) {
			case 2: return "端末認証前";
			case 3: return "未同期";
			case 4: return "アプリの更新が必要です";
			case 5: return "接続中";
			case 6: return "サービス不可";
			default: return "未接続";
			}
		}

		public boolean isOrix() {
			return AppCommon.isOrix() && status == 5;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		sContext = getApplicationContext();
		sConns = null;
		sNewConnId = -1;
		PrefInit(this);
	}

	public static AppCommon getInstance() {
		return sInstance;
	}

	// ================= 保存値 =================

	private static SharedPreferences prefs() {
		return sContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	public static void init(Context ctx) {
		PrefInit(ctx);
		conns();
	}

	public static void PrefInit(Context ctx) {
		if (sContext == null && ctx != null)
			sContext = ctx.getApplicationContext();
		SharedPreferences p = prefs();
		SettingCopyShijisyo = p.getBoolean("SettingCopyShijisyo", false);
		SettingUseSchedule = p.getBoolean("SettingUseSchedule", true);
		SettingUsePrinter = p.getBoolean("SettingUsePrinter", false);
		SettingPrinterNumber = p.getInt("SettingPrinterNumber", 0);
		SettinShisetsu_mode = p.getBoolean("ShisetuMode", false);
		SettingVitalList = p.getInt("YousuVaitalSW", 0);
		SettingKannaiLimmit = p.getInt("KannaiEditTimeLimited", 12);
	}

	public static void PrefCommit(Context ctx) {
		prefs().edit().putBoolean("SettingCopyShijisyo", SettingCopyShijisyo)
				.putBoolean("SettingUseSchedule", SettingUseSchedule)
				.putBoolean("SettingUsePrinter", SettingUsePrinter)
				.putInt("SettingPrinterNumber", SettingPrinterNumber).apply();
		storeConns();
	}

	public static void savePrinterNumber(Context ctx) {
		prefs().edit().putInt("SettingPrinterNumber", SettingPrinterNumber).apply();
	}

	public static boolean getPrefData(String key, boolean defValue) { return prefs().getBoolean(key, defValue); }
	public static int getPrefData(String key, int defValue) { return prefs().getInt(key, defValue); }
	public static String getPrefData(String key, String defValue) { return prefs().getString(key, defValue); }
	public static String getPrefString(String key, String defValue) { return prefs().getString(key, defValue); }
	public static void setPrefData(String key, boolean value) { prefs().edit().putBoolean(key, value).apply(); }
	public static void setPrefData(String key, int value) { prefs().edit().putInt(key, value).apply(); }
	public static void setPrefData(String key, String value) { prefs().edit().putString(key, value).apply(); }
	public static void setPrefString(String key, String value) { setPrefData(key, value); }

	private static long getLong(String key, long defValue) { return prefs().getLong(key, defValue); }
	private static void setLong(String key, long value) { prefs().edit().putLong(key, value).apply(); }
	private static void remove(String key) { prefs().edit().remove(key).apply(); }

	public static boolean getPrefOthersService() { return getPrefData("OthersService", false); }
	public static void setPrefOthersService(boolean on) { setPrefData("OthersService", on); }

	// ================= 製品種別・機能フラグ =================

	private static String productType() {
		return getPrefString("CarewingProductType", "none");
	}

	public static boolean isCareWing() { String t = productType(); return t.equals("none") || t.equals("carewing"); }
	public static boolean isSmaCARE() { return productType().equals("smacare"); }
	public static boolean isOrix() { return productType().equals("orix"); }
	public static boolean isOrix(int connId) { return peek(connId).isOrix(); }
	public static boolean isSOMPO() { return productType().equals("sompo"); }
	public static boolean isLight() { return BuildConfig.LITE || productType().equals("light"); }
	public static boolean isSms() { return productType().equals("sms"); }

	/** 本アプリで使えない製品種別なら true（呼び出し側が認証失敗ダイアログを出す）. */
	public static boolean checkAuthProductType(String productType) {
		return !PRODUCT_TYPES.contains(productType);
	}

	/** その製品種別のアプリのパッケージ名（本アプリと同じ接頭辞＋製品種別）. */
	public static String getPackageNameFromProductType(String productType) {
		return BuildConfig.APPLICATION_ID.substring(0, BuildConfig.APPLICATION_ID.lastIndexOf('.') + 1) + productType;
	}

	public static boolean isBeaconMode() {
		return getPrefData("BeaconMode", false);
	}

	/** いずれかの接続先のサーバーが二次元コード連携（UseQRcode）に対応していれば true. */
	public static boolean useQRCode(Context ctx) {
		for (UserDataBase r : records())
			if ((r.serverSupportFlags & UserDataBase.server_qr_support) != 0)
				return true;
		return false;
	}

	/** いずれかの接続先で特記の写真を複数枚登録できれば true. */
	public static boolean hasMultipleTokkiImageFeatures() {
		for (int i = 0; i < getConnInfoCountRecordedToAll(); i++)
			if (getSETTINGTokkiImagesMaxCount(String.valueOf(i)) > 1)
				return true;
		return false;
	}

	public static int getTagLockTime() { return getPrefData("TagLockTime", 0); }
	public static int getSETTINGTokkiImagesMaxCount(String connNo) { return getPrefData(SETTING_TokkiImagesMaxCount + connNo, 1); }
	public static boolean getSettingEasyInputIdouTimeModeFlg(int connId) { return getPrefData("EasyInputIdouTimeModeFlg" + connId, false); }
	public static String getSettingEasyInputIdouTime(int connId) { return getPrefData("EasyInputIdouTime" + connId, ""); }
	public static boolean getCheckEditable() { return getPrefData("CheckEditable", true); }
	public static void setCheckEditable(boolean editable) { setPrefData("CheckEditable", editable); }

	/** ログイン中の担当者の権限（担当者レコードの auth_flag）. */
	public static int getOrixAuthFlag() {
		UserDataBase k = getKaigosya();
		return k != null ? k.kaigosya.auth_flag : 0;
	}

	/** 担当者に管理権限（auth_flag の bit0）がある接続先があれば true. */
	public static boolean getShowKanriBtnAuthFlag() {
		for (UserDataBase r : records())
			if (r.kaigosya != null && (r.kaigosya.auth_flag & 1) != 0)
				return true;
		return false;
	}

	/**
	 * 館内記録が編集できない（記録時刻から SettingKannaiLimmit 時間を過ぎた）とき true.
	 * 対象はサーバーにある館内記録（sd_num があるもの）で、サーバーが制限に対応している場合のみ。
	 */
	public static boolean kannnaiLimitCheck(Context ctx, String sdNum, boolean isRoomRecord, boolean isSupportKannaiLimit) {
		if (!isRoomRecord || !isSupportKannaiLimit || sdNum == null || sdNum.length() == 0)
			return false;
		for (UserDataBase r : records())
			for (UserDataBase.ServiceData s : r.serviceDict.values()) {
				Date t = s.r_start_time != null ? s.r_start_time : s.start_time;
				if (sdNum.equals(s.sd_num) && t != null)
					return System.currentTimeMillis() - t.getTime() > SettingKannaiLimmit * 3600000L;
			}
		return false;
	}

	// ================= 接続先 =================

	private static List<ConnectInfo> conns() {
		if (sConns == null) {
			sConns = new ArrayList<ConnectInfo>();
			SharedPreferences p = prefs();
			for (int i = 0, n = p.getInt("ConnCount", 0); i < n; i++) {
				ConnectInfo c = new ConnectInfo();
				c.loginUserId = p.getString(ck(i, "LoginUserID"), "");
				c.loginPassword = p.getString(ck(i, "LoginPassword"), "");
				c.clientAuthCode = p.getString(ck(i, "ClientAuthCode"), "");
				c.clientId = p.getString(ck(i, "ClientId"), "");
				c.name = p.getString(ck(i, "ConnName"), "");
				c.subdomain = p.getString(ck(i, "Subdomain"), "");
				c.url_root = p.getString(ck(i, "UrlRoot"), "");
				c.urlDataGet = p.getString(ck(i, "UrlDataGet"), "");
				c.urlDataPut = p.getString(ck(i, "UrlDataPut"), "");
				c.urlInstGet = p.getString(ck(i, "UrlInstGet"), "");
				c.status = p.getInt(ck(i, "Status"), 0);
				c.currentRecord = (UserDataBase) UserDataBase.LoadObject(sContext, getPersistentName(i));
				sConns.add(c);
			}
		}
		return sConns;
	}

	private static String ck(int connId, String field) {
		return "Conn" + connId + "_" + field;
	}

	/** 書込み用：無ければ作る. */
	private static ConnectInfo conn(int connId) {
		List<ConnectInfo> l = conns();
		while (l.size() <= connId)
			l.add(new ConnectInfo());
		return l.get(connId);
	}

	/** 読出し用：無ければ空の情報を返す（一覧には加えない）. */
	private static ConnectInfo peek(int connId) {
		List<ConnectInfo> l = conns();
		return (connId >= 0 && connId < l.size()) ? l.get(connId) : new ConnectInfo();
	}

	private static void storeConn(SharedPreferences.Editor e, int i) {
		ConnectInfo c = conns().get(i);
		e.putString(ck(i, "LoginUserID"), c.loginUserId).putString(ck(i, "LoginPassword"), c.loginPassword)
				.putString(ck(i, "ClientAuthCode"), c.clientAuthCode).putString(ck(i, "ClientId"), c.clientId)
				.putString(ck(i, "ConnName"), c.name).putString(ck(i, "Subdomain"), c.subdomain)
				.putString(ck(i, "UrlRoot"), c.url_root).putString(ck(i, "UrlDataGet"), c.urlDataGet)
				.putString(ck(i, "UrlDataPut"), c.urlDataPut).putString(ck(i, "UrlInstGet"), c.urlInstGet)
				.putInt(ck(i, "Status"), c.status);
	}

	/** 全接続先と件数（追加中の接続先は件数に含めない）を保存する. */
	private static void storeConns() {
		SharedPreferences.Editor e = prefs().edit();
		for (int i = 0; i < conns().size(); i++)
			storeConn(e, i);
		e.putInt("ConnCount", getConnInfoCountRecordedToAll()).apply();
	}

	public static void saveConnInfo(int connId) {
		SharedPreferences.Editor e = prefs().edit();
		storeConn(e, connId);
		e.apply();
	}

	public static ConnectInfo getConnInfo(Context ctx, int connId) {
		if (sContext == null && ctx != null)
			sContext = ctx.getApplicationContext();
		return conn(connId);
	}

	public static int getConnInfoCount(Context ctx) {
		if (sContext == null && ctx != null)
			sContext = ctx.getApplicationContext();
		return conns().size();
	}

	/** 保存済みの接続先の件数. */
	public static int getConnInfoCountRecordedToAll() {
		return conns().size() - (sNewConnId >= 0 ? 1 : 0);
	}

	private static boolean isRecorded(int i) {
		ConnectInfo c = conns().get(i);
		return c.currentRecord != null && c.status == 5;
	}

	/** 記録があり利用可能（状態5）な接続先の件数. */
	public static int getConnInfoCountRecorded() {
		int n = 0;
		for (int i = 0; i < getConnInfoCountRecordedToAll(); i++)
			if (isRecorded(i))
				n++;
		return n;
	}

	public static int getRecordedIndex() {
		for (int i = 0; i < getConnInfoCountRecordedToAll(); i++)
			if (isRecorded(i))
				return i;
		return -1;
	}

	public static int getRecordedIndexHasShisetuMode() {
		for (int i = 0; i < getConnInfoCountRecordedToAll(); i++)
			if (isRecorded(i) && getPrefData("ShisetuSW_" + i, false))
				return i;
		return -1;
	}

	/** 追加する接続先の番号を確保する（saveNewId で保存、removeNewConnId で破棄）. */
	public static int getNewConnId() {
		if (sNewConnId < 0) {
			conns().add(new ConnectInfo());
			sNewConnId = conns().size() - 1;
		}
		return sNewConnId;
	}

	public static void saveNewId() {
		sNewConnId = -1;
		storeConns();
	}

	public static void removeNewConnId() {
		if (sNewConnId >= 0) {
			conns().remove(sNewConnId);
			UserDataBase.deleteObjectFile(sContext, getPersistentName(sNewConnId));
			sNewConnId = -1;
		}
	}

	/**
	 * 接続先を削除し、後ろの接続先の番号を1つずつ繰り上げる（記録も新しい番号で保存し直す）.
	 * 画像ファイル名の繰り上げは呼び出し側（ConnectActivity）が行う。
	 */
	public static void deleteConnInfo(int connId) {
		List<ConnectInfo> l = conns();
		if (connId < 0 || connId >= l.size())
			return;
		int last = l.size() - 1;
		l.remove(connId);
		if (sNewConnId == connId)
			sNewConnId = -1;
		else if (sNewConnId > connId)
			sNewConnId--;
		for (int i = connId; i < l.size(); i++) {
			UserDataBase.deleteObjectFile(sContext, getTempBackUpFileName(i));
			UserDataBase b = (UserDataBase) UserDataBase.LoadObject(sContext, getTempBackUpFileName(i + 1));
			if (b != null) {
				b.setConnId(i);
				b.commitTemporaryFile(sContext);
			}
			UserDataBase r = l.get(i).currentRecord;
			if (r != null) {
				r.setConnId(i);
				r.Commit(sContext);
			} else {
				UserDataBase.deleteObjectFile(sContext, getPersistentName(i));
			}
		}
		UserDataBase.deleteObjectFile(sContext, getPersistentName(last));
		UserDataBase.deleteObjectFile(sContext, getTempBackUpFileName(last));
		storeConns();
	}

	/** 解約（状態6）の接続先をすべて削除する. */
	public static void deleteConnInfoForKaiyaku() {
		for (int i = conns().size() - 1; i >= 0; i--)
			if (conns().get(i).status == 6)
				deleteConnInfo(i);
	}

	/** deleteConnInfoForKaiyaku の後の遷移先：1 タグ読取へ、2 接続先が無いのでログインへ. */
	public static int returnLaunchActivityCode() {
		return getConnInfoCountRecordedToAll() > 0 ? 1 : 2;
	}

	/** すべての接続先と、その保存した記録を消す. */
	public static void clearAllConnect() {
		for (int i = 0; i < conns().size(); i++) {
			UserDataBase.deleteObjectFile(sContext, getPersistentName(i));
			UserDataBase.deleteObjectFile(sContext, getTempBackUpFileName(i));
		}
		conns().clear();
		sNewConnId = -1;
		storeConns();
	}

	public static void connInfoInit() { clearAllConnect(); }
	public static void initConnectInfo() { clearAllConnect(); }

	/** そのログインIDで登録済みの接続先（追加中のものは除く）. */
	public static ConnectInfo findConnectByUserId(String loginUserId) {
		for (int i = 0; i < conns().size(); i++)
			if (i != sNewConnId && conns().get(i).loginUserId.equals(loginUserId))
				return conns().get(i);
		return null;
	}

	public static String getConnName(int connId) { return peek(connId).name; }
	public static void setConnName(int connId, String name) { conn(connId).name = name; }
	public static void setConnName(int connId, String name, Context ctx) { setConnName(connId, name); saveConnInfo(connId); }
	public static int getConnStatus(int connId) { return peek(connId).status; }
	public static void setConnStatus(int connId, int status) { conn(connId).status = status; }
	public static String getLoginUserID(int connId) { return peek(connId).loginUserId; }
	public static void setLoginUserID(int connId, String id) { conn(connId).loginUserId = id; }
	public static String getLoginPassword(int connId) { return peek(connId).loginPassword; }
	public static void setLoginPassword(int connId, String pw) { conn(connId).loginPassword = pw; }
	public static String getClientAuthCode(int connId) { return peek(connId).clientAuthCode; }
	public static void setClientAuthCode(int connId, String code) { conn(connId).clientAuthCode = code; }
	public static void setSubdomain(int connId, String subdomain) { conn(connId).subdomain = subdomain; }
	public static String getPrefClientId(int connId) { return peek(connId).clientId; }

	public static String getClientAuthCode(int connId, String defValue) {
		String code = getClientAuthCode(connId);
		return code.length() != 0 ? code : defValue;
	}

	public static String getPrefClientId(int connId, String defValue) {
		String id = getPrefClientId(connId);
		return id.length() != 0 ? id : defValue;
	}

	public static void setPrefClientId(int connId, String clientId) {
		conn(connId).clientId = clientId;
		saveConnInfo(connId);
	}

	// ---- 接続先ごとのURL ----
	public static String getUrlRoot(int connId) { return peek(connId).url_root; }
	public static void setUrlRoot(int connId, String url) { conn(connId).url_root = url; }
	public static String getUrlDataGet(int connId) { return peek(connId).urlDataGet; }
	public static void setUrlDataGet(int connId, String url) { conn(connId).urlDataGet = url; }
	public static String getUrlDataPut(int connId) { return peek(connId).urlDataPut; }
	public static void setUrlDataPut(int connId, String url) { conn(connId).urlDataPut = url; }
	public static String getUrlInstGet(int connId) { return peek(connId).urlInstGet; }
	public static void setUrlInstGet(int connId, String url) { conn(connId).urlInstGet = url; }

	// ================= 記録（UserDataBase） =================

	public static UserDataBase getCurrentRecord(int connId) {
		return peek(connId).currentRecord;
	}

	/** 保存した記録を読む（無ければ空の記録）. */
	public static UserDataBase getCurrentRecord(Context ctx, int connId) {
		UserDataBase r = (UserDataBase) UserDataBase.LoadObject(ctx, getPersistentName(connId));
		return r != null ? r : new UserDataBase(connId);
	}

	/** 接続先番号順の記録（記録の無い接続先は null）. */
	public static UserDataBase[] getRecords(Context ctx) {
		UserDataBase[] records = new UserDataBase[getConnInfoCount(ctx)];
		for (int i = 0; i < records.length; i++)
			records[i] = getCurrentRecord(i);
		return records;
	}

	/** 保存済みの接続先のうち記録のあるものだけ（getRecords(null) はこちらになる）. */
	public static ArrayList<UserDataBase> getRecords(AppCommon app) {
		return records();
	}

	private static ArrayList<UserDataBase> records() {
		ArrayList<UserDataBase> list = new ArrayList<UserDataBase>();
		for (int i = 0; i < getConnInfoCountRecordedToAll(); i++)
			if (getCurrentRecord(i) != null)
				list.add(getCurrentRecord(i));
		return list;
	}

	public static void saveCurrentRecord(Context ctx) {
		for (ConnectInfo c : conns())
			if (c.currentRecord != null)
				c.currentRecord.Commit(ctx);
	}

	public static void saveCurrentRecordSingle(Context ctx, int connId) {
		UserDataBase r = getCurrentRecord(connId);
		if (r != null)
			r.Commit(ctx);
	}

	/** 記録の無い接続先に保存した記録を読み込む. */
	public static void restoreRecords(Context ctx) {
		for (int i = 0; i < conns().size(); i++)
			if (conns().get(i).currentRecord == null)
				conns().get(i).currentRecord = getCurrentRecord(ctx, i);
	}

	public static String getPersistentName(int connId) {
		return connId + "_" + UserDataBase.PERSISTENT;
	}

	public static String getTempBackUpFileName(int connId) {
		return connId + "_" + UserDataBase.TEMPORARY_FILE;
	}

	/** 保存した記録のファイルをすべて消す（メモリ上の記録は残す）. */
	public static void cleanAllSaveedFiles(Context ctx) {
		for (int i = 0; i < conns().size(); i++) {
			UserDataBase.deleteObjectFile(ctx, getPersistentName(i));
			UserDataBase.deleteObjectFile(ctx, getTempBackUpFileName(i));
		}
	}

	/** 端末で作ったが開始しなかった予定外サービスを記録から除く. */
	public static void removeUnusedService() {
		for (ConnectInfo c : conns()) {
			UserDataBase r = c.currentRecord;
			if (r == null)
				continue;
			for (Iterator<Map.Entry<String, UserDataBase.ServiceData>> it = r.serviceDict.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry<String, UserDataBase.ServiceData> e = it.next();
				UserDataBase.ServiceData s = e.getValue();
				if ((s.unplanned || s.unplanned_task) && s.status == UserDataBase.ServiceData.state_incomplete && s.r_start_time == null) {
					it.remove();
					if (e.getKey().equals(r.service_id)) {
						r.service_id = null;
						r.service = null;
					}
				}
			}
		}
	}

	public static List<String> getTempExecutedService() {
		String s = getPrefData("TempExecutedService", "");
		return s.length() == 0 ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(s.split("\n")));
	}

	public static void saveTempExecutedService(List<String> serviceIds) {
		StringBuilder b = new StringBuilder();
		for (String id : serviceIds)
			b.append(b.length() > 0 ? "\n" : "").append(id);
		setPrefData("TempExecutedService", b.toString());
	}

	public static void clearTempExecutedService() {
		remove("TempExecutedService");
	}

	public static List<String> getImagesFromServiceId(Context ctx, String serviceId, int connId) {
		return TokkiImageUtility.getImagesFromServiceId(ctx, serviceId, connId);
	}

	public static String getPrintTokki(UserDataBase record) {
		return getPrintTokki(record, isSmaCARE());
	}

	public static String getPrintTokki(UserDataBase record, boolean isSmaCARE) {
		return printTokki(record, isSmaCARE, record.service);
	}

	public static String getPrintTokki(UserDataBase record, boolean isSmaCARE, String serviceId) {
		return printTokki(record, isSmaCARE, record.serviceDict.get(serviceId));
	}

	/**
	 * 印刷する特記：印刷可の項目（tokkiTitles[].prntable）だけを、項目名を付けて改行区切りで並べる.
	 * 特記は項目ごとに "\b"、追記は "\u0007" で区切られている。SmaCARE は項目名を1行に置く。
	 */
	private static String printTokki(UserDataBase record, boolean isSmaCARE, UserDataBase.ServiceData s) {
		if (s == null || s.bikou == null)
			return "";
		int n = (record.tokkiTitles != null && record.tokkiTitles.length > 1) ? record.tokkiTitles.length : 1;
		String[] parts = s.bikou.split("\b", n);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			String text = parts[i].replace('\u0007', '\n').trim();
			if (text.length() == 0 || (record.tokkiTitles != null && i < record.tokkiTitles.length && !record.tokkiTitles[i].prntable))
				continue;
			if (b.length() > 0)
				b.append("\n");
			if (n > 1)
				b.append("[").append(record.tokkiTitles[i].title).append("]").append(isSmaCARE ? "\n" : " ");
			b.append(text);
		}
		return b.toString();
	}

	// ---- 未送信データの送信（全接続先） ----

	public static boolean IsNeedSync() {
		for (UserDataBase r : records())
			if (r.IsNeedSync())
				return true;
		return false;
	}

	public static void SendIfNeed(Context ctx) throws java.io.IOException, MyException {
		for (UserDataBase r : records())
			r.SendIfNeed(ctx);
	}

	public static void SendIfNeedDataCancellble(Context ctx) throws java.io.IOException, MyException {
		for (UserDataBase r : records())
			r.SendIfNeedDataCancellble(ctx);
	}

	/** 未送信の安否確認を送る。確認済みのデータがあれば true. */
	public static boolean SendIfNeedAnpiDataCancellble(Context ctx) throws java.io.IOException, MyException {
		boolean checked = false;
		for (UserDataBase r : records())
			checked |= r.SendIfNeedAnpiDataCancellble(ctx, r.getConnId());
		return checked;
	}

	// ================= 担当者 =================

	/** ログイン中の担当者の記録（担当者のいる最初の接続先）. */
	public static UserDataBase getKaigosya() {
		for (UserDataBase r : records())
			if (r.kaigosya != null)
				return r;
		return null;
	}

	public static String getKaigosyaCard() { return getPrefData("KaigosyaCard", (String) null); }
	public static void setKaigosyaCard(String cardId) { setPrefData("KaigosyaCard", cardId); }
	public static int getKaigosyaId() { return getPrefData("KaigosyaId", 0); }
	public static void setKaigosyaID(int kaigosyaId) { setPrefData("KaigosyaId", kaigosyaId); }

	/** 最後に分かった位置 "緯度,経度"（GPS利用の設定が無い・位置が取れないときは ""）. */
	public static String getLastLocation() {
		if (!getPrefData("SETUseGPS", false))
			return "";
		try {
			LocationManager lm = (LocationManager) sContext.getSystemService(Context.LOCATION_SERVICE);
			Location l = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (l == null)
				l = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (l != null)
				return l.getLatitude() + "," + l.getLongitude();
		} catch (RuntimeException e) {
			// 位置情報の権限が無い・プロバイダが無い
		}
		return "";
	}

	// ================= サービス中・業務中・オフライン（再起動後も残る） =================

	public static boolean isService(Context ctx) { return getServiceInfo(ctx) != -1; }
	public static void setServiceIn(Context ctx, int connId) { setPrefData("ServiceConnId", connId); }
	public static void setServiceOut(Context ctx) { setPrefData("ServiceConnId", -1); }
	public static int getServiceInfo(Context ctx) { return getPrefData("ServiceConnId", -1); }

	public static boolean isTaskService(Context ctx) { return getTaskServiceConnIdInfo(ctx) != -1; }
	public static int getTaskServiceConnIdInfo(Context ctx) { return getPrefData("TaskServiceConnId", -1); }
	public static String getTaskServiceIdInfo(Context ctx) { return getPrefData("TaskServiceId", ""); }

	public static void setTaskServiceIn(Context ctx, int connId, String serviceId) {
		prefs().edit().putInt("TaskServiceConnId", connId).putString("TaskServiceId", serviceId).apply();
	}

	public static void setTaskServiceOut(Context ctx) {
		prefs().edit().putInt("TaskServiceConnId", -1).remove("TaskServiceId").apply();
	}

	public static boolean isOffline(Context ctx) { return getPrefData("OfflineStatus", false); }
	public static void setOfflineStatusIn(Context ctx) { setPrefData("OfflineStatus", true); }
	public static void setOfflineStatusOut(Context ctx) { setPrefData("OfflineStatus", false); }

	public static boolean getServiceCancelledFlg() { return getPrefData("ServiceCancelled", false); }
	public static void setServiceCancelledFlg(boolean b) { setPrefData("ServiceCancelled", b); }

	/**
	 * 当日の訪問がすべて終わった（終業）後にまだ同期していなければ false（呼び出し側が再読込する）.
	 * 終わっていない訪問があるか、終業後に同期済みなら true。withTask なら業務予定も当日の仕事に含める。
	 */
	public static boolean checkIfServiceEndedToday(Context ctx, int connId, boolean withTask) {
		UserDataBase r = getCurrentRecord(connId);
		Date now = new Date();
		long end = 0;
		if (r != null)
			for (UserDataBase.ServiceData s : r.serviceDict.values()) {
				if (!(s.IsService() || (withTask && s.gyoumu_yotei)) || !isSameDay(s.start_time, now))
					continue;
				if (s.status == UserDataBase.ServiceData.state_canceled || s.status == UserDataBase.ServiceData.state_cancelsync)
					continue;
				if (s.r_end_time == null)
					return true;
				end = Math.max(end, s.r_end_time.getTime());
			}
		return end == 0 || getLastSyncTime().getTimeInMillis() > end;
	}

	// ================= 日時 =================

	public static boolean isSameDay(Date a, Date b) {
		if (a == null || b == null)
			return false;
		Calendar ca = Calendar.getInstance(), cb = Calendar.getInstance();
		ca.setTime(a);
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	/** t が記録日かその翌日なら 0、それより前（または不明）なら -1、後なら 1. */
	public static int isSameDayANDNextday(Date recordDay, Date t) {
		if (recordDay == null || t == null)
			return -1;
		Calendar c = Calendar.getInstance();
		c.setTime(recordDay);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		if (t.before(c.getTime()))
			return -1;
		c.add(Calendar.DATE, 2);
		return t.before(c.getTime()) ? 0 : 1;
	}

	/** サーバーの日時とアプリが書く日時（yyyy-MM-dd HH:mm:ss、分まで、日付のみ）を読む。読めなければ null. */
	public static Date parseDateString(String s) {
		if (s == null)
			return null;
		for (String f : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			try {
				return new SimpleDateFormat(f, Locale.JAPAN).parse(s.trim());
			} catch (ParseException e) {
			}
		}
		return null;
	}

	public static Calendar getLastSyncTime() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(getLong("LastSyncTime", 0));
		return c;
	}

	public static void setLastSyncTime() {
		setLong("LastSyncTime", System.currentTimeMillis());
	}

	/** 全接続先の記録のある日（月ごとのビット）. */
	public static int[] getMonthdays() {
		int[] days = new int[13];
		for (ConnectInfo c : conns())
			if (c.currentRecord != null && c.currentRecord.monthDays != null)
				for (int m = 0; m < days.length && m < c.currentRecord.monthDays.length; m++)
					days[m] |= c.currentRecord.monthDays[m];
		return days;
	}

	public static long getTaskStartRealTime() { return getLong("TaskStartRealTime", 0); }
	public static void saveTaskStartRealTime(long millis) { setLong("TaskStartRealTime", millis); }

	public static long getRealStartTimeOfNormalService(Context ctx, int connId) { return getLong("RealStartTime_" + connId, 0); }
	public static void setRealStartTimeOfNormalService(Context ctx, int connId, Date start) { setLong("RealStartTime_" + connId, start.getTime()); }
	public static void clearRealStartTimeOfNormalService(Context ctx, int connId) { remove("RealStartTime_" + connId); }

	public static int getIdouDialogTime(Context ctx) { return getPrefData("IdouDialogTime", -1); }
	public static void setIdouDialogTime(int minutes, Context ctx) { setPrefData("IdouDialogTime", minutes); }
	public static void cleardouDialogTime(Context ctx) { remove("IdouDialogTime"); }

	/** 当日最後に終わった訪問からの経過分（当日に終わった訪問が無ければ -1）. */
	public static int getCurrentTravelTime(Context ctx, int connId) {
		UserDataBase r = getCurrentRecord(connId);
		long now = System.currentTimeMillis(), last = 0;
		if (r != null)
			for (UserDataBase.ServiceData s : r.serviceDict.values())
				if (s.IsService() && s.r_end_time != null && s.r_end_time.getTime() <= now && isSameDay(s.r_end_time, new Date(now)))
					last = Math.max(last, s.r_end_time.getTime());
		return last == 0 ? -1 : (int) ((now - last) / 60000);
	}

	// ================= プッシュ通知 =================

	public static String getRegistrationToken() { return getPrefData("RegistrationToken", (String) null); }
	public static void setRegistrationToken(String token) { setPrefData("RegistrationToken", token); }
	/** 接続先ごとのプッシュ送信種別（未設定は -1）. */
	public static Integer getPushDataFlag(String connId) { return getPrefData("PushDataFlag_" + connId, -1); }
	public static void setPushDataFlag(String connId, int code) { setPrefData("PushDataFlag_" + connId, code); }
	public static String getNotifyId() { return getPrefData("NotifyId", ""); }
	public static void setNotifyId(String id) { setPrefData("NotifyId", id); }
	public static String getNotifyUniqId() { return getPrefData("NotifyUniqId", ""); }
	public static void setNotifyUniqId(String uniqId) { setPrefData("NotifyUniqId", uniqId); }
	public static String getNotifyStatusReceive() { return getPrefData("NotifyStatusReceive", ""); }
	public static void setNotifyStatusReceive(String action) { setPrefData("NotifyStatusReceive", action); }
	public static String getNotifyStatusConfirm(String key) { return getPrefData(key, ""); }
	public static void setNotifyStatusConfirm(String key, String action) { setPrefData(key, action); }
	public static String getReceiveFromNotifyURL(String key) { return getPrefData(key, ""); }
	public static void setReceiveFromNotifyURL(String key, String url) { setPrefData(key, url); }
	public static boolean getShowNotifyBoolean() { return getPrefData("ShowNotify", false); }
	public static void setShowNotifyBoolean(boolean show) { setPrefData("ShowNotify", show); }
	public static int getShowNotifyActivity() { return getPrefData("ShowNotifyActivity", 0); }
	public static void setShowNotifyActivity(int flag) { setPrefData("ShowNotifyActivity", flag); }
	public static int getShowWiFiRestrictionActivity() { return getPrefData("ShowWiFiRestrictionActivity", 0); }
	public static void setShowWiFiRestrictionActivity(int flag) { setPrefData("ShowWiFiRestrictionActivity", flag); }

	// ================= 画面・端末 =================

	/**
	 * SettingPrinterNumber → 印刷画面（番号は R.array.optionPrinterList の並び）.
	 *  0: なし             → null
	 *  1: MW-145BT         → PrintActivity
	 *  2: PT200 (SATO)     → PrintPT200Activity
	 *  3: TM-P60II (EPSON) → PrintTMP602Activity
	 *  4: CMP-30 (CITIZEN) → PrintCMP30Activity（Orix 用 optionPrinterIndex4Orix）
	 *  5: SM-S230i (Star)  → PrintSMS230iActivity
	 *  6: VP208 (SATO)     → PrintVP208Activity
	 *  7: BLM-80           → PrintBLM80Activity
	 */
	public static Class<?> getPrinterActivity() {
		Class<?>[] printers = { null, PrintActivity.class, PrintPT200Activity.class, PrintTMP602Activity.class,
				PrintCMP30Activity.class, PrintSMS230iActivity.class, PrintVP208Activity.class, PrintBLM80Activity.class };
		return (SettingPrinterNumber > 0 && SettingPrinterNumber < printers.length) ? printers[SettingPrinterNumber] : null;
	}

	/**
	 * タグ読取画面：端末のNFC（ビーコン・二次元コードもここ）→ NFCActivity、
	 * NFCが無くBluetoothがあれば外付けリーダー → RFIDActivity、どちらも無ければ FeliCaActivity.
	 */
	public static Class<?> getRFIDActivity(Context ctx) {
		if (NfcAdapter.getDefaultAdapter(ctx) != null || isBeaconMode() || useQRCode(ctx))
			return NFCActivity.class;
		if (BluetoothAdapter.getDefaultAdapter() != null)
			return RFIDActivity.class;
		return FeliCaActivity.class;
	}

	public static int convertDp2Px(int dp, Context ctx) {
		return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
	}

	public static int convertPx2Dp(int px, Context ctx) {
		return Math.round(px / ctx.getResources().getDisplayMetrics().density);
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return ni != null && ni.isConnected();
	}

	public static boolean hasConnection(Context ctx) {
		return isNetworkAvailable(ctx);
	}

	public static String joinStrings(String[] parts, String separator) {
		StringBuilder b = new StringBuilder();
		if (parts != null)
			for (String s : parts)
				b.append(b.length() > 0 ? separator : "").append(s);
		return b.toString();
	}
}
