/*
 * Fetches a JSON settings document from "android.php" under a connection's URL root and copies
 * entries of its "values" object into app preferences through AppCommon.setPrefData.
 * requestSettings does the HTTP GET and returns the body or null, and every other method builds
 * the URI, calls it, parses the result and reads one or more keys. getSettings is the bulk path:
 * it stores global values from the connNo response, then loops over every recorded connection,
 * calling a single-flag method that makes its own request. Each loop writes a per-connection key
 * suffixed with the index and, for most flags, an OR-ed aggregate key. Network or parse failures
 * mostly give false, or leave the stored preferences as they were.
 */
package jp.co.syrator.carewing2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSttings {

    /**
     * Appends "android.php" to the root from AppCommon.getUrlRoot, so the root must already end
     * with a path separator; returns null when the combined string is not a valid URI.
     */
    public static URI defaultUri(int connNo) {
        URI uri = null;
        try {
            uri = new URI(AppCommon.getUrlRoot(connNo) + "android.php");
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return uri;
    } //defaultUri()

    /**
     * Connects with a 5 s connect timeout and a 10 s read timeout. Any IOException, including
     * timeouts and HTTP error statuses (for which HttpURLConnection.getInputStream throws), gives
     * null, and callers treat null as "no settings". An empty body gives "" rather than null,
     * which later fails in the JSONObject parse.
     */
    public static String requestSettings(URI uri) {
        try {
            HttpURLConnection con = (HttpURLConnection)uri.toURL().openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(10000);
            con.setRequestMethod("GET");
            try {
                StringBuffer sb = new StringBuffer();
                BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line, including the last, gets a "\n", so line endings are normalised
                    // and a non-empty result always ends with one.
                    sb.append(line + "\n");
                }
                return sb.toString();
            } finally {
                // Runs on both the return and the exception path, so the connection is released
                // even when reading fails.
                con.disconnect();
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * With n recorded connections and isSOMPO true, one call makes 1 + 7n requests (one for connNo
     * plus seven per-connection loops), e.g. 15 requests for two connections, so it should not run
     * on the UI thread.
     */
    public static void getSettings(int connNo) {
        String rtn = RemoteSttings.requestSettings(RemoteSttings.defaultUri(connNo));
        if (rtn == null) {
            return;
        }

        // Steps run in order inside one try, so the first JSONException or NullPointerException
        // skips every later step. Only the inner try blocks around YousuVaitalSW, TagLockTime and
        // EasyInputIdouTime keep a bad value from aborting the rest.
        try {
            JSONObject json = new JSONObject(rtn);
            // A response without a "values" object throws here and nothing at all is stored.
            json = json.getJSONObject("values");

            // 製品種別
            if (json.has("CarewingProductType")) {
                RemoteSttings.setStringValue(json, "CarewingProductType");
            }

            // Written only when present; otherwise the old value stays, and getListTime falls back
            // to 12 if it was never stored.
            RemoteSttings.setIntValue(json, "list_time");

            // Unlike setIntValue, a missing key stores the default false, so a flag the server
            // stops sending is reset rather than kept.
            RemoteSttings.setBooleanValue(json, "BeaconMode", false);
            RemoteSttings.setBooleanValue(json, "SETUseGPS", false);
            RemoteSttings.setBooleanValue(json, "ShisetuMode", false);
            // When the key is absent, the previously stored value (or 12 if none) is returned.
            // Example: a response with 24 stores and returns 24, and a later response without the
            // key still yields 24 from preferences.
            AppCommon.SettingKannaiLimmit = RemoteSttings.setAndInputIntValue(json, "KannaiEditTimeLimited", 12);

            try {
                // A non-integer value throws JSONException, which is caught here so 0 is stored
                // and the rest of the method still runs.
                RemoteSttings.setAndInputIntValue(json, "YousuVaitalSW", 0);
            } catch (JSONException e) {
                AppCommon.setPrefData("YousuVaitalSW", 0);
            }

            //二次元コード連携フラグ
            int value = 0;
            // org.json getBoolean accepts a Boolean or the strings "true"/"false"; anything else
            // throws and aborts the remaining steps.
            if (json.has("UseQRcode") && json.getBoolean("UseQRcode")) {
                value = UserDataBase.server_qr_support;
            }
            // If this returns null, the dereference below throws NullPointerException, caught at
            // the end of the method, and every later setting is skipped.
            UserDataBase userDataBase = AppCommon.getCurrentRecord(connNo);  //ログインしている前提
            // Bits are only ever OR'ed in, never cleared, so a flag the server drops stays set in
            // this record until something else resets it. UseQRcode adds server_qr_support.
            userDataBase.serverSupportFlags = value | userDataBase.serverSupportFlags;

            //連携SW
            if (json.has("riyousya_jigyousyas")) {
                boolean bln = json.getBoolean("riyousya_jigyousyas");
                userDataBase = AppCommon.getCurrentRecord(connNo);  //ログインしている前提
                // riyousya_jigyousyas adds server_hukusuu_jigyousyo on top of whatever bits are already set.
                userDataBase.serverSupportFlags = (bln?UserDataBase.server_hukusuu_jigyousyo:0) | userDataBase.serverSupportFlags;
            }

            //サービス開始ズレ
            if (json.has("ServiceStartZure")) {
                // Stored under the JSON key name itself, with no connection suffix, so the last
                // connection fetched wins.
                RemoteSttings.setStringValue(json, "ServiceStartZure");
            }

            //タグロック時間
            try {
                // Same fallback as YousuVaitalSW: a non-integer value stores 0 instead of
                // aborting.
                RemoteSttings.setAndInputIntValue(json, "TagLockTime", 0);
            } catch (JSONException e) {
                AppCommon.setPrefData("TagLockTime", 0);
            }

            //チャットボットURL
            if (AppCommon.isSOMPO()) {
                // Read only when isSOMPO is true; otherwise any stored URL is left untouched.
                if (json.has("ChatbotAccessUrl")) {
                    RemoteSttings.setStringValue(json, "ChatbotAccessUrl");
                }
            }

            // With a count of 0 every loop is skipped and each aggregate key is written false.
            int connectionCount = AppCommon.getConnInfoCountRecordedToAll();
            boolean checkOfflineStatus = false;
            // オフラインフラグ
            if (AppCommon.isSOMPO()) {
                // Each iteration requests that connection's own android.php. Example: connection 0
                // reports false and connection 1 reports true, giving
                // MultiCheckOfflineStatusSW_0=false, MultiCheckOfflineStatusSW_1=true and
                // checkOfflineStatus=true.
                for (int connNoTmp = 0; connNoTmp < connectionCount; connNoTmp++) {
                    String key = "MultiCheckOfflineStatusSW_" + String.valueOf(connNoTmp);
                    boolean on = RemoteSttings.setCheckOfflineStatusMode(connNoTmp);
                    AppCommon.setPrefData(key, on);
                    checkOfflineStatus |= on;
                }
                AppCommon.setPrefData("checkOfflineStatus", checkOfflineStatus);
            }

            // Wi-Fi制限フラグ
            boolean wifiRestride = false;
            if (AppCommon.isSOMPO()) {
                // Same per-connection and aggregate pattern as the offline loop, using the
                // WifiRestriction key.
                for (int connNoTmp = 0; connNoTmp < connectionCount; connNoTmp++) {
                    String key1 = "MultiWifiRestrictionSW_" + String.valueOf(connNoTmp);
                    boolean onWifiModeFlg = RemoteSttings.setWifiRestrictionModeSetting(connNoTmp);
                    AppCommon.setPrefData(key1, onWifiModeFlg);
                    wifiRestride |= onWifiModeFlg;
                }
                AppCommon.setPrefData("WifiRestriction", wifiRestride);
            }

            // 施設モード
            for (int connNoTmp = 0; connNoTmp < connectionCount; connNoTmp++) {
                String key = "ShisetuSW_" + String.valueOf(connNoTmp);
                // setShisetuModeSetting already stores this key when it succeeds. On a failed
                // request it returns false without storing, and the next line then writes that
                // false.
                boolean on = RemoteSttings.setShisetuModeSetting(connNoTmp);
                AppCommon.setPrefData(key, on);
            }

            // 業務モード対応フラグ
            boolean businessBln = false;
            // Business-mode flags are stored for every connection regardless of isSOMPO.
            for (int connNoTmp = 0; connNoTmp < connectionCount; connNoTmp++) {
                String keySetKin = "BusinessModeSupportFlgSW_" + String.valueOf(connNoTmp);
                boolean multiValue = RemoteSttings.getSettingsForBusinessServiceMode(connNoTmp);
                AppCommon.setPrefData(keySetKin, multiValue);
                businessBln |= multiValue;
            }
            AppCommon.setPrefData("BusinessModeSupportFlg", businessBln);


            // 安否確認フラグ
            boolean anpiBln = false;
            for (int connNoTmp = 0; connNoTmp < connectionCount; connNoTmp++) {
                String keySetKin = "MultiAnpiKakuninSW_" + String.valueOf(connNoTmp);
                boolean multiValue = RemoteSttings.getSettingsForAnpiKakuninMode(connNoTmp);
                AppCommon.setPrefData(keySetKin, multiValue);
                anpiBln |= multiValue;
            }
            AppCommon.setPrefData("AnpiKakunin", anpiBln);


            // 移動時間入力設定
            if (json.has("EasyInputIdouTimeModeFlg")) {
                // The connection number is appended with no separator, e.g.
                // "EasyInputIdouTimeModeFlg0", unlike the "_" keys written by the loops.
                AppCommon.setPrefData("EasyInputIdouTimeModeFlg" + connNo, json.getBoolean("EasyInputIdouTimeModeFlg"));
            }
            if (json.has("EasyInputIdouTime")) {
                String idouTime = "";
                try {
                    // If reading the value fails, the empty string is stored instead of aborting
                    // the method.
                    idouTime = json.getString("EasyInputIdouTime");
                } catch(Exception e) {
                }
                AppCommon.setPrefData("EasyInputIdouTime" + connNo, idouTime);
            }


            // マルチ 館内 今日表示ボタン制御
            boolean kannaibln = false;
            // The per-connection key uses "Sw_", the same spelling setKannaiTodayDispBtn writes.
            for (int connNoTmp = 0; connNoTmp < connectionCount; connNoTmp++) {
                String key = "KannaiTodayDispBtnSw_" + String.valueOf(connNoTmp);
                boolean on = RemoteSttings.getKannaiTodayDispBtn(connNoTmp);
                AppCommon.setPrefData(key, on);
                kannaibln |= on;
            }
            AppCommon.setPrefData("KannaiTodayDispBtn", kannaibln);


            // 特記写真枚数
            if (json.has(AppCommon.SETTING_TokkiImagesMaxCount)) {
                // Values of zero or less are clamped to 1, e.g. 0 and -3 both store 1 and 5 stores
                // 5. A non-numeric value throws and skips the MyPage loop. When the key is absent,
                // nothing is written.
                int count = json.getInt(AppCommon.SETTING_TokkiImagesMaxCount);
                AppCommon.setPrefData(AppCommon.SETTING_TokkiImagesMaxCount + connNo, count>0?count:1);
            }


            // マイページ
            boolean mypageBln = false;
            for (int connNoTmp = 0; connNoTmp < connectionCount; connNoTmp++) {
                String key = "MyPageFlgSw_" + String.valueOf(connNoTmp);
                boolean on = RemoteSttings.getMyPageFlg(connNoTmp);
                AppCommon.setPrefData(key, on);
                mypageBln |= on;
            }
            AppCommon.setPrefData("MyPageFlg", mypageBln);

        } catch (JSONException e) {
            // The full stack trace is captured as text so MyLog.out can record it with the
            // "RemoteSetting" prefix.
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            MyLog.out(AppCommon.getInstance(), "RemoteSetting : " + errors.toString());
        } catch (NullPointerException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            MyLog.out(AppCommon.getInstance(), "RemoteSetting : " + errors.toString());
        }
    }

    /**
     * Makes its own request. A null response, a missing "values" object or a bad value all give
     * false, and a missing key also gives false.
     */
    public static boolean getSettingsForBusinessServiceMode(int connNo) {
        String rtn = RemoteSttings.requestSettings(RemoteSttings.defaultUri(connNo));
        if (rtn == null) {
            return false;
        }
        try {
            boolean bln = false;
            JSONObject json = new JSONObject(rtn);
            json = json.getJSONObject("values");
            if (json.has("BusinessModeSupportFlg")) {
                bln = json.getBoolean("BusinessModeSupportFlg");
            }
            return bln;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // android.phpから業務モード対応フラグを取得して保存
    // マルチ対応
    public static void setSettingsForBusinessServiceMode(int connNo) {
        String rtn = RemoteSttings.requestSettings(RemoteSttings.defaultUri(connNo));
        if (rtn == null) {
            return;
        }
        try {
            String key = "BusinessModeSupportFlgSW_" + String.valueOf(connNo);
            JSONObject json = new JSONObject(rtn);
            json = json.getJSONObject("values");

            boolean bln = false;
            if (json.has("BusinessModeSupportFlg")) {
                bln = json.getBoolean("BusinessModeSupportFlg");
            }
            AppCommon.setPrefData(key, bln);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // マルチ対応
    public static boolean getKannaiTodayDispBtn(int connNo) {
        String rtn = RemoteSttings.requestSettings(RemoteSttings.defaultUri(connNo));
        if (rtn == null) {
            return false;
        }
        try {
            boolean bln = false;
            JSONObject json = new JSONObject(rtn);
            json = json.getJSONObject("values");
            if (json.has("KannaiTodayDispBtn")) {
                bln = json.getBoolean("KannaiTodayDispBtn");
            }
            return bln;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // マルチ対応
    // 館内 今日ボタン
    public static void setKannaiTodayDispBtn(int connNo) {
        String rtn = RemoteSttings.requestSettings(RemoteSttings.defaultUri(connNo));
        if (rtn == null) {
            return;
        }
        try {
            String key = "KannaiTodayDispBtnSw_" + String.valueOf(connNo);
            JSONObject json = new JSONObject(rtn);
            json = json.getJSONObject("values");

            boolean bln = false;
            if (json.has("KannaiTodayDispBtn")) {
                bln = json.getBoolean("KannaiTodayDispBtn");
            }
            AppCommon.setPrefData(key, bln);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // マルチ対応
    // マイページフラグ
    public static void setMyPageFlg(int connNo) {
        String rtn = RemoteSttings.requestSettings(RemoteSttings.defaultUri(connNo));
        if (rtn == null) {
            return;
        }
        try {
            String key = "MyPageFlgSw_" + String.valueOf(connNo);
            JSONObject json = new JSONObject(rtn);
            json = json.getJSONObject("values");
            boolean bln = false;
            if (json.has("MyPageFlg")) {
                bln = json.getBoolean("MyPageFlg");
            }
            AppCommon.setPrefData(key, bln);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read-only counterpart of setMyPageFlg, used by getSettings to build the MyPageFlg aggregate.
     */
    public static boolean getMyPageFlg(int connNo) {
        String rtn = RemoteSttings.requestSettings(RemoteSttings.defaultUri(connNo));
        if (rtn == null) {
            return false;
        }
        try {
            boolean bln = false;
            JSONObject json = new JSONObject(rtn);
            json = json.getJSONObject("values");
            if (json.has("MyPageFlg")) {
                bln = json.getBoolean("MyPageFlg");
            }
            return bln;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // マルチ対応
    // 安否確認フラグ取得
    public static boolean getSettingsForAnpiKakuninMode(int connNo) {
        String rtn = RemoteSttings.requestSettings(RemoteSttings.defaultUri(connNo));
        if (rtn == null) {
            return false;
        }
        try {
            boolean bln = false;
            JSONObject json = new JSONObject(rtn);
            json = json.getJSONObject("values");
            if (json.has("AnpiKakunin")) {
                bln = json.getBoolean("AnpiKakunin");
            }
            return bln;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // android.phpから安否確認フラグを取得して保存
    // マルチ対応
    public static void setSettingsForAnpiKakuninMode(int connNo) {
        String rtn = RemoteSttings.requestSettings(RemoteSttings.defaultUri(connNo));
        if (rtn == null) {
            return;
        }
        try {
            String key = "MultiAnpiKakuninSW_" + String.valueOf(connNo);
            JSONObject json = new JSONObject(rtn);
            json = json.getJSONObject("values");

            boolean bln = false;
            if (json.has("AnpiKakunin")) {
                bln = json.getBoolean("AnpiKakunin");
            }
            AppCommon.setPrefData(key, bln);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // android.phpからサービス記録 記録継続モード取得
    public static boolean getSettingsForContinueServiceRecMode(int connNo) {
        String rtn = RemoteSttings.requestSettings(RemoteSttings.defaultUri(connNo));
        if (rtn == null) {
            return false;
        }
        try {
            boolean bln = false;
            JSONObject json = new JSONObject(rtn);
            json = json.getJSONObject("values");
            if (json.has("ContinueServiceRecordMode")) {
                bln = json.getBoolean("ContinueServiceRecordMode");
            }
            return bln;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // マルチ対応
    // 製品種別を取得して保存
    public static void setSettingsForCareWingProductType(int connNo) {
        String rtn = RemoteSttings.requestSettings(RemoteSttings.defaultUri(connNo));
        if (rtn == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(rtn);
            json = json.getJSONObject("values");
            if (json.has("CarewingProductType")) {
                RemoteSttings.setStringValue(json, "CarewingProductType");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the flag without storing it; the getSettings loop does the storing. The URI is built
     * inline, so a bad URL is caught here as URISyntaxException, and the final Throwable catch
     * turns even Errors into false.
     */
    public static boolean setCheckOfflineStatusMode(int connNo) {
        boolean on = false;
        try {
            String result = RemoteSttings.requestSettings(new URI(AppCommon.getUrlRoot(connNo) + "android.php"));
            if (result == null) {
                return false;
            }
            JSONObject json = new JSONObject(result);
            json = json.getJSONObject("values");
            if (json.has("checkOfflineStatus")) {
                on = json.getBoolean("checkOfflineStatus");
            }
            return on;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Same request and fallback structure as setCheckOfflineStatusMode, reading WifiRestriction.
     */
    public static boolean setWifiRestrictionModeSetting(int connNo) {
        boolean on = false;
        try {
            String result = RemoteSttings.requestSettings(new URI(AppCommon.getUrlRoot(connNo) + "android.php"));
            if (result == null) {
                return false;
            }
            JSONObject json = new JSONObject(result);
            json = json.getJSONObject("values");
            if (json.has("WifiRestriction")) {
                on = json.getBoolean("WifiRestriction");
            }
            return on;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Stores and returns the flag. On any exception after the read, it returns the value read so
     * far rather than always false.
     */
    public static boolean setShisetuModeSetting(int connNo) {
        boolean on = false;
        String result = null;
        JSONObject json = null;
        try {
            String key = "ShisetuSW_" + String.valueOf(connNo);
            result = RemoteSttings.requestSettings(new URI(AppCommon.getUrlRoot(connNo) + "android.php"));
            if (result == null) {
                return false;
            }
            json = new JSONObject(result);
            json = json.getJSONObject("values");
            if (json.has("ShisetuMode")) {
                on = json.getBoolean("ShisetuMode");
            }
            AppCommon.setPrefData(key, on);
            return on;
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return on;
        } catch (JSONException e) {
            e.printStackTrace();
            return on;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return on;
        } catch (Exception e) {
            e.printStackTrace();
            return on;
        } catch (Throwable e) {
            return on;
        }
    }

    // 特記写真枚数の値を、android.phpから取得して保存
    public static void getSettingForTokkiImagesMaxCount(int connNo) {
        try {
            String key = AppCommon.SETTING_TokkiImagesMaxCount + String.valueOf(connNo);
            String setting_name = AppCommon.SETTING_TokkiImagesMaxCount;
            String result = RemoteSttings.requestSettings(new URI(AppCommon.getUrlRoot(connNo) + "android.php"));
            JSONObject json = new JSONObject(result);
            json = json.getJSONObject("values");
            int count = 1;
            if (json.has(setting_name)) {
                count = json.getInt(setting_name);
                // Same clamp as getSettings: -1 becomes 1 and 3 stays 3.
                count = (count>0)?count:1;
            }
            AppCommon.setPrefData(key, count);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The preference name is the JSON key itself; a missing key leaves the stored value unchanged.
     */
    private static void setStringValue(JSONObject json, String prefname) throws JSONException {
        if (json.has(prefname)) {
            String value = json.getString(prefname);
            if (value != null) AppCommon.setPrefData(prefname, value);
        }
    }
    private static void setIntValue(JSONObject json, String prefname) throws JSONException {
        if (json.has(prefname)) AppCommon.setPrefData(prefname, json.getInt(prefname));
    }
    /**
     * Returns the effective value, either fresh from the response or the stored one, with defValue
     * used only when nothing was ever stored. A present but non-integer value throws to the
     * caller.
     */
    private static int setAndInputIntValue(JSONObject json, String prefname, Integer defValue) throws JSONException {
        int value;
        if (json.has(prefname)) {
            value = json.getInt(prefname);
            AppCommon.setPrefData(prefname, value);
        } else {
            value = AppCommon.getPrefData(prefname, defValue.intValue());
        }
        return value;
    }
    /**
     * Unlike the two-argument overload, a missing key overwrites the stored value with defValue.
     */
    private static void setIntValue(JSONObject json, String prefname, int defValue) throws JSONException {
        AppCommon.setPrefData(prefname, json.has(prefname)?json.getInt(prefname):defValue);
    }
    private static void setBooleanValue(JSONObject json, String prefname, boolean defValue) throws JSONException {
        AppCommon.setPrefData(prefname, json.has(prefname)?json.getBoolean(prefname):defValue);
    }

    /**
     * getBoolean throws when the key is missing or not boolean, and that is caught so the result
     * stays false. A null response also gives false, so false cannot tell "off" from "unknown".
     */
    public static boolean checkBooleanSetting(int connNo, String setting_name) {
        String rtn = RemoteSttings.requestSettings(RemoteSttings.defaultUri(connNo));
        if (rtn == null) {
            return false;
        }
        boolean bln = false;
        try {
            JSONObject json = new JSONObject(rtn);
            json = json.getJSONObject("values");
            bln = json.getBoolean(setting_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bln;
    }

    /**
     * 12 is returned only when list_time has never been stored, since getSettings writes it only
     * when the server sends it.
     */
    public static int getListTime() {
        return AppCommon.getPrefData("list_time", 12);
    }

    // android.phpの移動時間入力設定を取得
    public static void setSettingForIdouTime(int connNo) {
        String rtn = null;
        try {
            rtn = RemoteSttings.requestSettings(new URI(AppCommon.getUrlRoot(connNo) + "android.php"));
            if (rtn == null) {
                return;
            }
            JSONObject json = new JSONObject(rtn);
            json = json.getJSONObject("values");
            if (json != null) {
                if (json.has("EasyInputIdouTimeModeFlg")) {
                    AppCommon.setPrefData("EasyInputIdouTimeModeFlg" + connNo, json.getBoolean("EasyInputIdouTimeModeFlg"));
                }
                if (json.has("EasyInputIdouTime")) {
                    String idouTime = "";
                    try {
                        idouTime = json.getString("EasyInputIdouTime");
                    } catch(Exception e) {
                    }
                    AppCommon.setPrefData("EasyInputIdouTime" + connNo, idouTime);
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
