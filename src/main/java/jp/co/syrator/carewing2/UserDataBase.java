package jp.co.syrator.carewing2;
import android.location.LocationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the schedule data fetched for one connection index and the lookup tables built from it.
 * Only instance fields take part in serialization; the static fields below are shared by all
 * instances and are not saved with them.
 */
public class UserDataBase implements Serializable, Cloneable {

    static final String TAG = "UserDataBase";
    public static final int PUSH_KIDOKU_INFO = 2;
    public static final int PUSH_RECEIVE_NOTIFY = 4;
    public static final int PUSH_ERASE_DEVICE_TOKEN = 5;
    public static final int WIFI_SHOW_ACTIVITY_FLAG_START = 0;
    public static final int WIFI_SHOW_ACTIVITY_FLAG_HELPER_TOP = 1;
    /**
     * Bit masks for serverSupportFlags. Each constant uses its own bit, so a feature is on when
     * (serverSupportFlags & mask) != 0, and several can be combined with |.
     */
    public static final int server_cancel_reserve = 0x00000001;
    public static final int server_handover = 0x00000002;
    public static final int server_user_info = 0x00000004;
    public static final int server_qr_support = 0x00000008;
    public static final int server_new_tokki = 0x00000010;
    public static final int server_hukusuu_jigyousyo = 0x00000020;
    public static final int server_kannai_limit_time = 0x00000040;
    public static final int server_use_picture_upload = 0x00000080;
    public static final int server_Print_Change_Time = 0x00000100;
    public static final int server_Mail_Send = 0x00000200;
    public static final int server_show_honjitu_no_yotei = 0x00000400;
    public static final int server_show_push_notification = 0x00000800;
    public static final int server_use_file_browser_for_mobile = 0x00001000;
    public static final int server_continue_service_flag = 0x00002000;
    public static final int server_tanmatsu_readmode_flag = 0x00004000;
    public static final int server_tanmatsu_offline_check_flag = 0x00008000;

    public static final int PUSH_SHOW_ACTIVITY_FLAG_START = 0;
    public static final int PUSH_SHOW_ACTIVITY_FLAG_HELPER_TOP = 1;
    public static final int PUSH_TANMATSU_SIGN_IN = 0;
    public static final int PUSH_TANMATSU_SIGN_OUT = 1;

    public int serverSupportFlags = 0;
    public int protocolVersion;

    public String FLAG_NOTIFY;
    public String notifyMessage;
    public String notifyYoteiId;
    public String kaigosya_card;
    public String last_location;

    public String lastMessage;

    public int tokki_no = 1;
    public int serviceMode;
    public String[] printTexts;

    public static final String SAVEFILE = "save.txt";
    public static final String BACKUPFILE = "backup.txt";
    public static final String PERSISTENT = "persistent.dat";
    /**
     * Static, so these values are shared across every UserDataBase and are not written when an
     * instance is serialized.
     */
    public static double lastLatitude;
    public static double lastLongitude;
    public static int kasan_number;
    public static boolean needTimeSetting = false;
    String Filepath = null;
    public static final String TEMPORARY_FILE = "TempStartService.dat";

    public Boolean Pict_Sent_Check = null;
    public Boolean Pict_Resend_flg = false;

    public static LocationManager locationManager;
    private static final long serialVersionUID = 1L;
    public AnpiKakuninData anpiKakuninData;
    public String serviceExecutedMsg = "";
    public int riyousya_id;
    public int kaigosya_id;
    public Date recordDay;

    public ServiceData service;
    public String service_id;
    public UserData riyousya;
    public UserData kaigosya;
    public boolean syncFlag;
    public String[][] serviceNameList;
    public List<PendingService> pendingList;
    public List<HealthCheck> healthCheckLists = null;
    public int[] colorPalette = null;

    public Map<Integer, UserData> kaigosyaDict = new HashMap<Integer, UserData>();
    public Map<Integer, UserData> riyousyaDict = new HashMap<Integer, UserData>();
    public Map<Integer, ServiceCode> sintaiDict = new HashMap<Integer, ServiceCode>();
    public List<ServiceCode[]> serviceCodeDict = new ArrayList<ServiceCode[]>();
    public List<KasanCode[]> KasanCodeDict = new ArrayList<KasanCode[]>();
    public Map<Integer, KasanCode> kasanDict = new HashMap<Integer, KasanCode>();
    public Map<Integer, FileInfo> riyousyaFileDict = new HashMap<Integer, FileInfo>();
    public Map<Integer, FileInfo> showRiyousyaFileDict = new HashMap<Integer, FileInfo>();

    public Map<Integer, TaskServiceDict> taskServiceDictMap = new HashMap<Integer, TaskServiceDict>();
    public Map<Integer, TaskServiceTabName> taskTabNameDictMap = new HashMap<Integer, TaskServiceTabName>();
    public Map<Integer, UnreadNotifiesNums> unreadNotifiesNumsMap = new HashMap<Integer, UnreadNotifiesNums>();

    public Map<String, AnpiKakuninData> anpiKakuninServiceDict = new HashMap<String, AnpiKakuninData>();

    public String[] hospitalCards = new String[0];
    public int[] monthDays = new int[13];

    public Map<String, ServiceData> serviceDict = new HashMap<String, ServiceData>();

    public Map<Integer, String> continuServiceIds = new HashMap<Integer, String>();

    public boolean zuiji = false;
    public UIButton[] uiButtons = null;
    public List<String> idListForMe = null;

    public TokkiTitle[] tokkiTitles = null;
    public LinkedHashMap<String, List<String>> tokkiRegStatement;
    public Map<String, MedicalRiyouryouMaster> mRiyouryouDict = null;
    public String registrationToken;
    public UIButton[] uiRoomButtons = null;
    public Map<Integer, RoomService> RoomServiceLists = null;

    private int connIndex = 0;

    public List<Jigyousya> jigyousyaList = null;

    public HashMap<String, List<ServiceCode[]>> checkItemMaps = null;
    public HashMap<String, List<KasanCode[]>> checkKasanMaps = null;

    int lastCheckId;
    String lastCheckItemsKey;

    /**
     * Shallow copy: only service is cloned, while the maps, lists and arrays stay shared with the
     * original, so changing them through either object affects both.
     */
    public UserDataBase clone() throws CloneNotSupportedException {
        UserDataBase _object = (UserDataBase) super.clone();
        if (service != null) _object.service = service.clone();

        return _object;
    }

    /**
     * Non-static inner classes keep a reference to their enclosing UserDataBase. Serializing one
     * therefore also writes that enclosing object, and creating one needs an existing instance.
     */
    public class TokkiTitle implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public boolean handover;
        public boolean prntable;
        public String title;

        public HealthCheck clone() throws CloneNotSupportedException
        {
            return (HealthCheck) super.clone();
        }
    }

    public class UIButton implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public String b_name;
        public String type;

        public HealthCheck clone() throws CloneNotSupportedException
        {
            return (HealthCheck) super.clone();
        }
    }

    public class UserData implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String siji;
        public String kana;
        public String sex;
        public String age;
        public String birth;
        public String[] card_id;
        public int auth_flag;
        public String heya;

        public UserData clone() throws CloneNotSupportedException {
            return (UserData) super.clone();
        }
    }

    public class ServiceCode implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String shortName;
        public int id;
        public int type;
        public int tab;

        public ServiceCode clone() throws CloneNotSupportedException
        {
            return (ServiceCode) super.clone();
        }
    }

    public class KasanCode implements Serializable, Cloneable {
        public String name;
        public String shortName;
        public int id;
        public int type;

        public KasanCode clone() throws CloneNotSupportedException
        {
            return (KasanCode) super.clone();
        }
    }

    public class MedicalRiyouryouMaster implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public String code;
        public boolean[] flags;
        public int keisan_kubunn;
        public String name;
        public Date yukou_end;
        public Date yukou_start;

        public MedicalRiyouryouMaster clone() throws CloneNotSupportedException
        {
            return (MedicalRiyouryouMaster) super.clone();
        }
    }

    public class RoomService implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String name;
        Map<Integer, String> selections;
        boolean isTime;

        public RoomService() {
            this.name = "";
            this.selections = null;
            this.isTime = false;
        }

        public RoomService(String name, Map<Integer, String> selections, boolean isTime) {
            this.name = name;
            this.selections = selections;
            this.isTime = isTime;
        }

        public RoomService clone() throws CloneNotSupportedException
        {
            RoomService _object = (RoomService) super.clone();
            // The map is copied so that changes to the clone's selections do not reach the
            // original. The String values are immutable and can be shared.
            if(selections != null) {
                _object.selections = new HashMap<Integer, String>(selections);
            }
            return _object;
        }
    }

    public class FileInfo implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public String regist_file_data;
        public String original_filename;
        public String mime_type;
        public String file_size;
        public String description;
        public int id;
        public int subject_id;

        public FileInfo clone() throws CloneNotSupportedException
        {
            return (FileInfo) super.clone();
        }
    }

    public class PendingService implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String name;
        String service_id;
        int connid;
        Date start;
        Date end;
        String message;
        int sequence;
    }

    public class Jigyousya implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String name;
        String prefix;
    }

    public class TaskServiceDict implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String task_service_id;
        String task_kigou_name;
    }

    public class TaskServiceTabName implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String task_btn_name;
        String task_btn_type;
    }

    public class UnreadNotifiesNums implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        int unread_notifies;
    }

    public class HealthCheck implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String name;
        List<String> selections;
        int defval;

        public HealthCheck() {
            this.name = "";
            this.selections = null;
            this.defval = 0;
        }

        /**
         * defval keeps its default of 0 here. The list is stored as passed, so later changes the
         * caller makes to it show through.
         */
        public HealthCheck(String name, List<String> selections) {
            this.name = name;
            this.selections = selections;
        }

        public HealthCheck clone() throws CloneNotSupportedException
        {
            HealthCheck _object = (HealthCheck) super.clone();
            // The list is copied so the clone and the original can change their selections
            // independently.
            if(selections != null) {
                _object.selections = new ArrayList<String>(selections);
            }
            return _object;
        }
    }

    /**
     * Builds an empty database with a placeholder user under key 0 and default print texts, tokki
     * title and check maps. Server data is filled in later by makeUserDataBase.
     */
    public UserDataBase(int connIndex) {
        // Field initializers have already run, so riyousyaDict is always empty at this point and
        // the whole block always runs.
        if (riyousyaDict.size() == 0) {
            UserData riyousya = new UserData();
            riyousya.name = "名称不明";
            riyousya.kana = "";
            riyousya.sex = "--";
            riyousya.age = "--";
            riyousya.birth = "-----";
            // The empty card list means a card lookup never matches this placeholder. Key 0 is
            // still what getRiyousyaIDfromCardID returns when nothing matches.
            riyousya.card_id = new String[]{};
            riyousya.heya = "";
            riyousyaDict.put(0, riyousya);

            serviceMode = 0;
            protocolVersion = 0;
            printTexts = new String[]{"", "OCS-DSN-1"};
            // connIndex selects both the data URL and the auth code used for every request this
            // instance makes.
            this.connIndex = connIndex;
            serviceNameList = new String[][]{new String[]{}};
            pendingList = new ArrayList<PendingService>();

            tokkiTitles = new TokkiTitle[1];
            tokkiTitles[0] = new TokkiTitle();
            tokkiTitles[0].title = "特記事項";
            tokkiTitles[0].prntable = true;
            tokkiTitles[0].handover = false;
            tokkiRegStatement = new LinkedHashMap<String, List<String>>();

            checkItemMaps = new HashMap<String, List<ServiceCode[]>>();
            checkKasanMaps = new HashMap<String, List<KasanCode[]>>();
        }
    }

    /**
     * Returns the key of the first user whose card list contains card_id, or 0 (the placeholder)
     * when none does or card_id is null. HashMap order is unspecified, so if two users share a
     * card, either key may be returned. Every entry must have a non-null card_id array with
     * non-null elements.
     */
    public int getRiyousyaIDfromCardID(String card_id) {
        for (Map.Entry<Integer, UserData> entry : riyousyaDict.entrySet()) {
            // 利用者辞書の中から値を取り出し
            final Integer key = entry.getKey();
            final UserData value = entry.getValue();
            for(String card : value.card_id) {
                if (card.equals(card_id)) {
                    return key;
                }
            }
        }
        return 0;
    }

    /**
     * Performs a GET request and returns the body decoded as UTF-8. Any IOException, including
     * timeouts and error statuses raised by getInputStream, gives an empty string. Other
     * exceptions are thrown to the caller.
     */
    public static String getServerData(String url) throws Exception {
         StringBuffer sb = new StringBuffer();
         URL murl = new URL(url);
         HttpURLConnection con = (HttpURLConnection) murl.openConnection();
         // Allows 5 s to connect and 10 s between reads.
         con.setConnectTimeout(5000);
         con.setReadTimeout(10000);
         con.setRequestMethod("GET");
         try {
             BufferedReader reader;
             reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));

             char[] b = new char[1024];
             int line;

             // read returns -1 at end of stream, which ends the loop. Only the count actually read
             // is appended.
             while (0 < (line = reader.read(b))) {
                 sb.append(b, 0, line);
             }
         } catch (IOException e) {
             e.printStackTrace();
             return "";
         } catch (Exception e) {
             throw e;
         } finally {
             // Runs on every path, including the early empty-string return.
             con.disconnect();
         }
         return sb.toString();
    }

    /**
     * Parameter values are appended as they are, with no URL encoding, so the card string and
     * location must already be valid in a query string.
     */
    public String makeScheduleURL(String KaigosyaCard, Date targetDay) {
        // Gives an eight-digit year-month-day string. Locale.US keeps the digits ASCII whatever
        // the device locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        StringBuffer sbuf = new StringBuffer();
        sbuf.append(AppCommon.getUrlDataGet(this.connIndex));
        sbuf.append("?ktag=").append(KaigosyaCard);
        sbuf.append("&date=").append(sdf.format(targetDay));
        sbuf.append("&gps=").append(AppCommon.getLastLocation());
        sbuf.append(getAuthCode("&"));
        sbuf.append("&v=").append(AppCommon.appVersion);

        return sbuf.toString();
    }

    // スケジュール取得
    public void getSchedule(String KaigosyaCard, Date targetDay, boolean syncResult) throws Exception {
        // Set before the request, so recordDay and kaigosya_card keep the new values even if the
        // fetch throws.
        recordDay = targetDay;
        kaigosya_card = KaigosyaCard;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String params = "ktag=" + kaigosya_card + "&date=" + sdf.format(targetDay)+ this.passCalenderDataParam(syncResult);
        this.getSchedule(params);
    }

    /**
     * Unlike the card-based overload, this leaves kaigosya_card unchanged.
     */
    public void getSchedule(int kaigosyaID, Date targetDay, boolean syncResult) throws Exception {
        recordDay = targetDay;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String params = "kid=" + kaigosyaID + "&date=" + sdf.format(targetDay)+ this.passCalenderDataParam(syncResult);
        this.getSchedule(params);
    }

    public void getSchedule(String params) throws Exception {
        String url = AppCommon.getUrlDataGet(this.connIndex) + "?" + params + "&gps=" + AppCommon.getLastLocation() + getAuthCode("&") + "&v=" + AppCommon.appVersion;
        this.getScheduleURL(url);
    }

    /**
     * Returns prefix followed by "code=" and the client auth code for this connection. For
     * example, "&" gives "&code=...".
     */
    private String getAuthCode(String prefix) {
        StringBuffer sbuf = new StringBuffer();
        String auth = AppCommon.getClientAuthCode(this.connIndex, "");
        sbuf.append(prefix).append("code=").append(auth);
        return sbuf.toString();
    }

    /**
     * With retry = 1 the loop body runs once. An empty response leaves retry at 0 and result
     * empty, which leads to the exception below. A successful parse sets retry to 0 and then
     * decrements it to -1. A non-empty response that makeUserDataBase rejects also ends the loop,
     * and no exception is thrown.
     */
    public void getScheduleURL(String url) throws Exception {
        int retry = 1;
        String result = "";
        while (result.equals("") && retry > 0) {
            result = getServerData(url);
            if (!result.equals("")) {
                if (makeUserDataBase(result)) {
                    retry = 0;
                    result = "ok";
                }
            }
            retry--;
        }
        // Thrown only when the server returned nothing, either an empty body or a caught
        // IOException.
        if (result.equals("") && retry == 0) throw new MyException("サーバの応答がありません");
    }
}
