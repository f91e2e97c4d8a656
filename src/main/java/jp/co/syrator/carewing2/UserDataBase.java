/*
 * Downloads a CRLF-separated, tab-delimited schedule response for one connection index and turns
 * each record type into entries of the dictionaries and ServiceData objects. It also writes edited
 * services back out for upload. getSchedule and its variants build the query and pass it through
 * getScheduleURL and getServerData into makeUserDataBase, which holds back buttons, deletions,
 * tokki statements and check-item keys until a type-999 line commits them. setService,
 * setServiceContinu or setAnpiService choose the current entry, which Send2Start and Send2PictData
 * then read, so one of them has to run first. Uploads write app-private files (start.txt,
 * data.txt, data.json) and post them through HttpMultipartSender, and a reply starting with "000"
 * lets SendCuccess move pending services out of their sync states.
 */
package jp.co.syrator.carewing2;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jp.co.syrator.carewing2.utility.TokkiImageUtility;

import org.json.JSONException;
import org.json.JSONObject;

///*********************************************************************************/
///**								For UserData			　　　								    **/
///*********************************************************************************/
/**
 * Holds the schedule data fetched for one connection index and the lookup tables built from the
 * server's responses: one carer's (kaigosya_id) user and safety-check dictionaries, and the
 * selected service with the per-service data used to build start logs, treatment data and photo
 * uploads, which it also sends. Most maps are only added to, so entries from earlier responses
 * stay until a 102 line removes services or a record type rebuilds its own map.
 *
 * Only instance fields take part in serialization; the static fields below are shared by all
 * instances and are not saved with them. Every nested class here is an inner (non-static) class,
 * so each instance keeps a reference to its enclosing UserDataBase, and serializing any of them
 * also serializes that enclosing object.
 */
public class UserDataBase implements Serializable, Cloneable//ユーザーのイベントデータ
{

    static final String TAG = "UserDataBase";
    /**
     * Action codes that AppCommon.getPushDataFlag returns and Send2PushData switches on, together
     * with PUSH_TANMATSU_SIGN_IN (0) and PUSH_TANMATSU_SIGN_OUT (1). Send2PushData also forces
     * PUSH_ERASE_DEVICE_TOKEN when the URL saved with the last notification differs from the
     * current connection's push URL.
     */
    public static final int PUSH_KIDOKU_INFO = 2;
    public static final int PUSH_RECEIVE_NOTIFY = 4;
    public static final int PUSH_ERASE_DEVICE_TOKEN = 5;
    public static final int WIFI_SHOW_ACTIVITY_FLAG_START = 0;
    public static final int WIFI_SHOW_ACTIVITY_FLAG_HELPER_TOP = 1;
    /**
     * Bit masks tested against serverSupportFlags, which a type-800 line sets. Each isSupport*
     * accessor masks one of them: a flag word of 0x82 (130) makes isSupportHandover and
     * isSupportTokkiCamera true and all other checks false. makeSendData reads
     * server_cancel_reserve directly to decide whether state_cancelsync services are uploaded.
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

    /**
     * Replaced whole by each type-800 line. A value that does not parse resets it to 0, which
     * turns every feature check off, including the upload of cancelled records in makeSendData.
     */
    public int serverSupportFlags = 0;
    /**
     * Set by a type-901 line and reset to 0 if that value does not parse. While it is 1 or less,
     * including the constructor's 0, the 999 handler rotates uiButtons[7..9] before storing them.
     */
    public int protocolVersion;

    public String FLAG_NOTIFY;
    public String notifyMessage;
    public String notifyYoteiId;
    /**
     * Set by getSchedule(String, Date, boolean) and later handed by SendIfNeedDataCancellble to
     * resendStartDataForCancelService as the card serial. The kid-based getSchedule overload
     * leaves it unchanged.
     */
    public String kaigosya_card;
    public String last_location;

    /**
     * Holds the text of a 999 line whose second field is non-empty; that same case clears
     * syncFlag.
     */
    public String lastMessage;

    /** 特記事項番号 */
    public int tokki_no = 1;
    /**
     * Taken from the seventh field (s[6]) of a type-1 line, or 0 when that line has fewer than
     * seven fields. A non-numeric value throws and aborts the parse.
     */
    public int serviceMode;
    /**
     * The constructor seeds two entries; a type-611 line replaces the array with every field that
     * follows the record type.
     */
    public String[] printTexts;

    public static final String SAVEFILE = "save.txt";
    public static final String BACKUPFILE = "backup.txt";
    public static final String PERSISTENT = "persistent.dat";
    public static double lastLatitude;
    public static double lastLongitude;
    public static int kasan_number;
    /**
     * Static, so every instance shares it. makeUserDataBase clears it at the start of each parse
     * and a type-600 line sets it, so it reflects only the most recent response of whichever
     * connection parsed last.
     */
    public static boolean needTimeSetting = false;
    /** 送信ファイルパス */
    String Filepath = null;
    public static final String TEMPORARY_FILE = "TempStartService.dat";

    /** 写真送信完チェック */
    public Boolean Pict_Sent_Check = null;
    public Boolean Pict_Resend_flg = false;

    public static LocationManager locationManager;
    private static final long serialVersionUID = 1L;
    /**
     * The entry chosen by setAnpiService, or null when that key is absent from
     * anpiKakuninServiceDict.
     */
    public AnpiKakuninData anpiKakuninData;	// 安否確認データ
    /**
     * Replaced by the second field of a type-515 line.
     */
    public String serviceExecutedMsg = "";
    /** 利用者ID */
    public int riyousya_id;
    /** 介護者ID */
    public int kaigosya_id;
    /**
     * The day last requested through the getSchedule overloads that take a Date. The 999 handler
     * compares it with the server time from a type-600 line to decide whether this response's
     * check-item key and id become lastCheckItemsKey and lastCheckId.
     */
    public Date recordDay;

    // サービスデータ
    /** サービス予定 */
    public ServiceData service;
    // サービス 
    /** サービスID */
    public String service_id;
    // 施設・利用者情報
    public UserData riyousya;
    /** 介護者情報 */
    public UserData kaigosya;
    /**
     * True after a 999 line with an empty or missing message, false when the 999 line carries a
     * message.
     */
    public boolean syncFlag;
    /**
     * Rebuilt by a type-620 line: one row per field after the record type, each row being that
     * field split on ';'.
     */
    public String[][] serviceNameList;
    /**
     * Replaced with an empty list at the start of every makeUserDataBase call and then filled from
     * type-10 lines, so it holds only the pending services of the last response.
     */
    public List<PendingService> pendingList;
    // check items.
    public List<HealthCheck> healthCheckLists = null;
    /**
     * Filled by a type-504 line with one colour per field, parsed from hexadecimal.
     */
    public int[] colorPalette = null;

    /**
     * Keyed by the id in a type-1 line. Entries are added or replaced but never removed here, so
     * kaigosya records from earlier responses stay.
     */
    public Map<Integer, UserData> kaigosyaDict = new HashMap<Integer, UserData>();
    // 利用者辞書
    public Map<Integer, UserData> riyousyaDict = new HashMap<Integer, UserData>();
    /**
     * Replaced by each type-501 line and maps every check-item id to its ServiceCode across all
     * groups; when an id repeats, the last occurrence wins.
     */
    public Map<Integer, ServiceCode> sintaiDict = new HashMap<Integer, ServiceCode>();
    /**
     * The groups of the most recent type-501 line. getCheckItem falls back to this list when the
     * key is null or not in checkItemMaps.
     */
    public List<ServiceCode[]> serviceCodeDict = new ArrayList<ServiceCode[]>();
    /**
     * The kasan groups of the most recent type-508 line; getKasanCheckItem uses it as its fallback
     * list.
     */
    public List<KasanCode[]> KasanCodeDict = new ArrayList<KasanCode[]>();
    /**
     * Replaced by each type-508 line and maps each kasan id to its code; a repeated id keeps the
     * last one.
     */
    public Map<Integer, KasanCode> kasanDict = new HashMap<Integer, KasanCode>();
    /**
     * Filled by type-514 lines and keyed by file id. An empty id field becomes 0, so several files
     * without ids overwrite each other under key 0.
     */
    public Map<Integer, FileInfo> riyousyaFileDict = new HashMap<Integer, FileInfo>();
    public Map<Integer, FileInfo> showRiyousyaFileDict = new HashMap<Integer, FileInfo>();

    /**
     * Filled by type-609 lines and keyed by field position starting at 1; entries from earlier
     * responses remain unless a later line reuses the key.
     */
    public Map<Integer, TaskServiceDict> taskServiceDictMap = new HashMap<Integer, TaskServiceDict>();
    /**
     * Filled by type-631 lines and keyed by position starting at 0.
     */
    public Map<Integer, TaskServiceTabName> taskTabNameDictMap = new HashMap<Integer, TaskServiceTabName>();
    /**
     * Keyed by connIndex, so each type-513 line replaces this connection's single unread count.
     */
    public Map<Integer, UnreadNotifiesNums> unreadNotifiesNumsMap = new HashMap<Integer, UnreadNotifiesNums>();

    // 安否確認サービス辞書
    public Map<String, AnpiKakuninData> anpiKakuninServiceDict = new HashMap<String, AnpiKakuninData>();

    /**
     * Must stay sorted because IsHospitalCard searches it with Arrays.binarySearch; the type-900
     * handler sorts it after filling it.
     */
    public String[] hospitalCards = new String[]{}; // ソートされている事
    /**
     * Thirteen slots written by a type-700 line as index/value pairs, so valid indices are 0 to
     * 12.
     */
    public int[] monthDays = new int[13];

    /** サービスデータ */
    public Map<String, ServiceData> serviceDict = new HashMap<String, ServiceData>();

    /** 継続SVCごとのサービスID */
    public Map<Integer, String> continuServiceIds = new HashMap<Integer, String>();

    /**
     * True only when a type-1 line has a sixth field equal to "t"; any other type-1 line resets it
     * to false.
     */
    public boolean zuiji = false;
    /**
     * Updated only by the 999 handler, and only when a type-602 line appeared in the same
     * response; otherwise the previous buttons stay.
     */
    public UIButton[] uiButtons = null;
    /**
     * Created on demand by type-103, 621 and 608 lines, which add ids without duplicates.
     * setUnplannedTask calls contains on it without a null check, so one of those lines has to
     * have been parsed first.
     */
    public List<String> idListForMe = null;

    /** 特記事項タイトル */
    public TokkiTitle[] tokkiTitles = null;
    /**
     * Replaced by the statements collected from type-511 lines only when the 999 line carries no
     * message and at least one 511 line was seen; otherwise the earlier statements stay.
     */
    public LinkedHashMap<String, List<String>> tokkiRegStatement;
    /**
     * Rebuilt by each type-505 line and keyed by the master's code; null until such a line
     * arrives.
     */
    public Map<String, MedicalRiyouryouMaster> mRiyouryouDict = null;
    public String registrationToken;
    /**
     * Built from a type-605 line. isKannai reports true as soon as this is non-null.
     */
    public UIButton[] uiRoomButtons = null;
    /**
     * Built from a type-606 line as a LinkedHashMap, so iteration follows the order of the line's
     * fields.
     */
    public Map<Integer, RoomService> RoomServiceLists = null;

    // 接続している施設（システム）のインデックス
    /** 現在の接続先Index */
    private int connIndex = 0;

    /**
     * Rebuilt from a type-630 line in field order.
     */
    public List<Jigyousya> jigyousyaList = null;

    /**
     * Every check-item list seen so far, keyed by the MD5 hex that getCheckItemKey derives from
     * its item names. The first list stored under a key is kept, and each
     * ServiceData.checkItemsKey points into this map, so a service keeps resolving its items with
     * the set that was current when it was received.
     */
    public HashMap<String, List<ServiceCode[]>> checkItemMaps = null;
    public HashMap<String, List<KasanCode[]>> checkKasanMaps = null;

    /**
     * Package-private copies of the check-item id and key from the last response whose server day
     * matched recordDay; the 999 handler sets them.
     */
    int lastCheckId;
    String lastCheckItemsKey;

    /**
     * Shallow copy except for service, which gets its own ServiceData.clone. The dictionaries,
     * including serviceDict, are still shared, so the clone's service is a different object from
     * the one its serviceDict holds under service_id.
     */
    public UserDataBase clone() throws CloneNotSupportedException {
        UserDataBase _object = (UserDataBase) super.clone();
        if (service != null) _object.service = service.clone();

        return _object;
    }

	/**
	 * One tokki heading from a type-603 line: its title, whether it may be printed and whether it
	 * is used for handover. The length of tokkiTitles sets how many tokki slots the picture
	 * senders and File_Pict_Check walk.
	 */
	public class TokkiTitle implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		public String title;
		public boolean prntable;	//参照印刷可
		public boolean handover;		//引継に使う
		
		@Override
		public HealthCheck clone() throws CloneNotSupportedException {			
			return (HealthCheck)super.clone();
		}
		
	}

	/**
	 * One button from a type-602 or type-605 line, stored at the index given by the line's 1-based
	 * number minus one.
	 */
	public class UIButton implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		public String b_name;//ボタン名 
		public String type;
		
		@Override
		public HealthCheck clone() throws CloneNotSupportedException {			
			return (HealthCheck)super.clone();
		}
		
	}

    /**
     * Used both for kaigosyaDict entries (type-1 lines) and for riyousyaDict entries (type-500
     * lines). card_id holds the comma-split card list that getRiyousyaIDfromCardID searches.
     */
    public class UserData implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public String name;
        public String age;
        public String birth;
        public String sex;
        public String heya;
        public String kana;
        public int auth_flag;
        public String siji;
        public String[] card_id;

        /**
         * Field-by-field copy; the card_id array is shared between the copy and the original.
         */
        @Override
        public UserData clone() throws CloneNotSupportedException {
            return (UserData) super.clone();
        }
    }

// サービスコード（チェック項目）
	/**
	 * サービスアイテム
	 */
	public class ServiceCode implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		
		public ServiceCode(){
		}

		/**
		 * Filled from one id;type;name;shortName quadruple of a type-501 line. name is what
		 * getCheckItemKey hashes and IsCheckItemsSame compares; ids and short names affect
		 * neither.
		 */
		public String name;
		public String shortName;
		public int tab;
		public int type;
		public int id;
		
		@Override
		public ServiceCode clone() throws CloneNotSupportedException {			
			return (ServiceCode)super.clone();
		}

	}

	// 加算コード
	public class KasanCode implements Serializable, Cloneable {
		
		public KasanCode() {
		}

		/**
		 * Filled from one quadruple of a type-508 line. The handler skips the second element, so
		 * type keeps its default of 0 after parsing.
		 */
		public String name;
		public String shortName;
		public int type;
		public int id;
		
		@Override
		public KasanCode clone() throws CloneNotSupportedException {			
			return (KasanCode)super.clone();
		}
	}

    /**
     * One row of a type-505 line. flags holds four "t"/"f" values, and the validity dates are null
     * when their field is empty or unparsable.
     */
    public class MedicalRiyouryouMaster implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public String code;
        public String name;
        public boolean[] flags;
        public int keisan_kubunn;
        public Date yukou_start;
        public Date yukou_end;

        @Override
        public MedicalRiyouryouMaster clone() throws CloneNotSupportedException {
            return (MedicalRiyouryouMaster) super.clone();
        }
    }

    /**
     * One room-record option from a type-606 line: a display name, the selectable codes and
     * labels, and whether it is entered as a time.
     */
    public class RoomService implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String name;
        /**
         * Ordered map from option code to label; the parser always puts code 0 with an empty label
         * first so there is a blank choice.
         */
        Map<Integer, String> selections;
        /**
         * Set by a lone "$" token in the option list.
         */
        boolean isTime;

        public RoomService() {
            name = "";
            selections = null;
            isTime = false;
        }

        public RoomService(String name, Map<Integer, String> list, boolean isTime) {
            this.name = name;
            this.selections = list;
            this.isTime = isTime;
        }

        @Override
        public RoomService clone() throws CloneNotSupportedException {
            RoomService c = (RoomService) super.clone();
            // A null map stays null in the clone. Otherwise the map is copied so that changes to
            // the clone's selections do not reach the original; the String values are shared.
            if (selections != null) {
                c.selections = new HashMap<Integer, String>(selections);
            }
            return c;
        }
    }

    /* 添付ファイル情報 */
    public class FileInfo implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        /**
         * Filled from a type-514 line; the string fields keep the received text unchanged, and
         * file_size stays a string.
         */
        public int id;
        public int subject_id;
        public String mime_type;
        public String original_filename;
        public String file_size;
        public String description;
        public String regist_file_data;

        @Override
        public FileInfo clone() throws CloneNotSupportedException {
            return (FileInfo) super.clone();

        }
    }

    // 保留サービス
    public class PendingService implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        /**
         * Built from a type-10 line: start, end, name, message, service id and sequence, with
         * connid set to the parsing object's connIndex.
         */
        int sequence;
        Date start;
        Date end;
        String service_id;
        int connid;
        String name;
        String message;
    }

    public class Jigyousya implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        /**
         * name and prefix are the two ';' parts of one field of a type-630 line.
         */
        String name;
        String prefix;
    }

    /**
     * One field of a type-609 line split on ';': task_service_id first, then task_kigou_name.
     */
    public class TaskServiceDict implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String task_service_id;
        String task_kigou_name;
    }

    /**
     * One field of a type-631 line split on ';': the button name, then its type.
     */
    public class TaskServiceTabName implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String task_btn_name;
        String task_btn_type;
    }

    /**
     * The unread notification count from a type-513 line, stored per connection in
     * unreadNotifiesNumsMap.
     */
    public class UnreadNotifiesNums implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        int unread_notifies;
    }

    /**
     * One health-check question from a type-503 line: a name, its options, and the index of the
     * option marked with a leading "_". Parsing "Q;_a;b" gives selections [a, b] and defval 1,
     * because options start at element 1 of the split field, so defval counts from 1 while
     * selections counts from 0. With no marked option defval stays 0.
     */
    public class HealthCheck implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String name;
        List<String> selections;
        int defval; // 先頭に "_" が付いた選択肢のインデックス番号

        public HealthCheck() {
            this.name = "";
            this.selections = null;
            this.defval = 0;
        }

        /**
         * Leaves defval at its default of 0 and keeps a reference to the given list rather than
         * copying it.
         */
        public HealthCheck(String name, List<String> selections) {
            this.name = name;
            this.selections = selections;
        }

        /**
         * Gives the clone its own options list so adding or removing options does not affect the
         * original; the String elements are shared.
         */
        @Override
        public HealthCheck clone() throws CloneNotSupportedException
        {
            HealthCheck _object = (HealthCheck) super.clone();
            if(selections != null) {
                _object.selections = new ArrayList<String>(selections);
            }
            return _object;
        }
    }

    /**
     * Field initializers run before this body, so riyousyaDict is always empty here and the block
     * always runs. It seeds key 0 with a placeholder user that setService and setAnpiService fall
     * back to when a service's riyousya_id has no entry, and it creates checkItemMaps and
     * checkKasanMaps, which makeUserDataBase reads without null checks. connIndex is assigned only
     * inside this block.
     */
    public UserDataBase(int connIndex) {
        if (riyousyaDict.size() == 0) {
            UserData riyousya = new UserData();
            riyousya.name = "名称不明";
            riyousya.kana = "";
            riyousya.sex = "--";
            riyousya.age = "--";
            riyousya.birth = "-----";
            riyousya.card_id = new String[]{};
            riyousya.heya = "";
            riyousyaDict.put(0, riyousya);

            serviceMode = 0;
            protocolVersion = 0;
            // Two default print texts remain until a type-611 line replaces them.
            printTexts = new String[]{"", "OCS-DSN-1"};
            this.connIndex = connIndex;
            serviceNameList = new String[][]{new String[]{}};
            pendingList = new ArrayList<PendingService>();

            // One default title, so the picture senders scan a single tokki slot until a type-603
            // line supplies the real list.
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
     * Scans every riyousya and each of its cards and returns the key of the first match, or 0 when
     * none matches. 0 is also the placeholder's key, so callers treat it as "not found"; if a card
     * appears under two users, HashMap iteration order decides which key is returned.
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
     * Performs a GET with a 5 s connect timeout and a 10 s read timeout and decodes the body as
     * UTF-8. An IOException while reading, such as a timeout or an HTTP error status raised by
     * getInputStream, yields "" instead of an exception, and callers read "" as "no reply". An
     * exception from new URL or openConnection happens before the try and reaches the caller.
     */
    public static String getServerData(String url) throws Exception {
         StringBuffer sb = new StringBuffer();
         URL murl = new URL(url);
         HttpURLConnection con = (HttpURLConnection) murl.openConnection();
         con.setConnectTimeout(5000);
         con.setReadTimeout(10000);
         con.setRequestMethod("GET");
         try {
             BufferedReader reader;
             reader = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));

             char[] b = new char[1024];
             int charsRead;

             // read returns -1 at end of stream; the 0 < test ends the loop on that value and also
             // on a 0 count.
             while (0 < (charsRead = reader.read(b))) {
                 sb.append(b, 0, charsRead);
             }
         } catch (IOException e) {
             e.printStackTrace();
             return "";
         } catch (Exception e) {
             throw e;
         } finally {
             con.disconnect();
         }
         return sb.toString();
    }

    /**
     * Builds the same query as getSchedule(String): base URL for this connection, ktag, the day as
     * yyyyMMdd, gps, the auth code and the app version, but returns it instead of fetching it.
     */
    public String makeScheduleURL(String KaigosyaCard, Date targetDay) {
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
        // The day and card are stored before the request so that the 999 handler can compare
        // recordDay with the server date. syncResult false adds "&no_calendar=1" through
        // passCalenderDataParam.
        recordDay = targetDay;
        kaigosya_card = KaigosyaCard;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String params = "ktag=" + kaigosya_card + "&date=" + sdf.format(targetDay)+ this.passCalenderDataParam(syncResult);
        this.getSchedule(params);
    }

    /**
     * Same request as the card overload but identifies the kaigosya by kid, and it leaves
     * kaigosya_card unchanged.
     */
    public void getSchedule(int kaigosyaID, Date targetDay, boolean syncResult) throws Exception {
        recordDay = targetDay;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
        String params = "kid=" + kaigosyaID + "&date=" + sdf.format(targetDay)+ this.passCalenderDataParam(syncResult);
        this.getSchedule(params);
    }

    /**
     * Appends gps, the auth code and the app version to whatever parameters the caller built.
     * getRiyousya and getRiyousyaById reuse it with rtag or rid and mode=r, so those lookups also
     * run the full parser and merge into the same dictionaries.
     */
    public void getSchedule(String params) throws Exception {
        String url = AppCommon.getUrlDataGet(this.connIndex) + "?" + params + "&gps=" + AppCommon.getLastLocation() + getAuthCode("&") + "&v=" + AppCommon.appVersion;
        this.getScheduleURL(url);
    }

    /**
     * The prefix is "&" when the code follows other query parameters and "?" when it starts the
     * query, as in SendToServer.
     */
    private String getAuthCode(String prefix) {
        StringBuffer sbuf = new StringBuffer();
        String auth = AppCommon.getClientAuthCode(this.connIndex, "");
        sbuf.append(prefix).append("code=").append(auth);
        return sbuf.toString();
    }

    /**
     * retry starts at 1, so exactly one request is made. Tracing the outcomes: an empty reply
     * leaves result "" and retry 0, so MyException is thrown; a successful parse sets retry to 0
     * and the decrement takes it to -1; a non-empty reply without a 999 line leaves result
     * non-empty and the method returns without an error.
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
        if (result.equals("") && retry == 0) throw new MyException("サーバの応答がありません");
    }

    // データベースを構築する
    public boolean makeUserDataBase(String response) throws Exception {
        // This local shadows the uiButtons field, so a type-602 line takes effect only when a 999
        // line follows it. The same holding back applies to tokkiRegMap, delList, addList,
        // checkItemsKey and checkId. tmpDate starts at the device clock and is replaced by the
        // server time of a type-600 line, which the 999 handler then uses as "today".
        UIButton[] uiButtons = null;
        Date tmpDate = new Date();
        String result = response;
        // Both are reset before any line is read, so a response without type-600 or type-10 lines
        // leaves needTimeSetting false and pendingList empty.
        needTimeSetting = false;
        pendingList = new ArrayList<PendingService>();
        List<String> delList = new ArrayList<String>();

        LinkedHashMap<String, List<String>> tokkiRegMap = new LinkedHashMap<String, List<String>>();
        int checkId = 0;
        String checkItemsKey = null;
        List<String> addList = new ArrayList<String>();

        if (response != "") {
            // \r\n で切って配列化する
            String d[] = response.split("\r\n");

            // 配列の数だけループする
            for (int i = 0; i < d.length; i++) {
                // \t で切った各項目を配列化する
                String s[] = d[i].split("\t", -2);
                // The negative limit keeps trailing empty fields, so a line ending in tabs still
                // has its full field count. A first field that is not an integer leaves typeInt at
                // 0, which falls to default, and the line is skipped.
                int typeInt = 0;

                if (s.length > 0) {
                    try {
                        typeInt = Integer.parseInt(s[0]);
                    } catch (Exception e) {
                    }
                    switch (typeInt) {
                        // Record: id, name, kana and comma-separated cards are required, followed
                        // by an optional zuiji flag (s[5]), serviceMode (s[6]) and a flag word
                        // (s[7]). The record also becomes the current kaigosya and kaigosya_id, so
                        // when a response has several type-1 lines the last one wins.
                        case 1: {
                            // 伝文オブジェクト生成
                            UserData user = new UserData();
                            int id = Integer.parseInt(s[1]);
                            user.name = s[2];
                            user.kana = s[3];
                            user.card_id = s[4].split(",");

                            int authFlag = 0;
                            if (s.length >= 8) {
                                // Only bit 0 of the flag word is kept: "5" (binary 101) gives 1
                                // and "6" (binary 110) gives 0.
                                authFlag = 1 & Integer.parseInt(s[7]);
                            }
                            user.auth_flag = authFlag;

                            kaigosyaDict.put(id, user);
                            kaigosya = user;
                            kaigosya_id = id;
                            zuiji = s.length >= 6 && s[5].equals("t");
                            serviceMode = s.length >= 7 ? Integer.parseInt(s[6]) : 0;
                            break;
                        }
                        // Planned-service record keyed by s[2]. An existing entry is reused, so
                        // sintai, seikatu and mService are rebuilt only while its status is still
                        // state_incomplete; a service that is already completed or waiting for
                        // sync keeps its local check state while its times, kigou and kasan are
                        // refreshed. The id goes into addList so the 999 handler can stamp it with
                        // this response's check-item key.
                        case 2: {
                            // 伝文オブジェクト生成
                            addList.add(s[2]);

                            ServiceData s2 = serviceDict.get(s[2]);
                            if (s2 == null) {
                                s2 = new ServiceData(connIndex);
                                s2.status = ServiceData.state_incomplete;
                                serviceDict.put(s[2], s2);
                            }
                            // The co-person list is reset on every type-2 line so that the
                            // type-612 and 613 lines that follow rebuild it instead of appending
                            // duplicates to the previous response's list.
                            s2.co_person = new ArrayList<String>();
                            s2.connIndex = connIndex;

                            // An empty user field maps to 0, which is the placeholder entry in
                            // riyousyaDict.
                            s2.riyousya_id = s[1].equals("") ? 0 : Integer.parseInt(s[1]);

                            // Empty time fields leave any earlier start_time and end_time in place
                            // instead of clearing them.
                            if (s[3].length() > 0) {
                                s2.start_time = AppCommon.parseDateString(s[3]);
                            }

                            if (s[4].length() > 0) {
                                s2.end_time = AppCommon.parseDateString(s[4]);
                            }

                            // s[5] is a ';' list of sintai item ids, and every item starts active.
                            // sintai_init copies the array, but an array clone is shallow, so
                            // sintai_init shares the ServiceItem objects and later changes to
                            // their active flags show up in both.
                            if (s.length > 5 && !s[5].equals("") && s2.status == ServiceData.state_incomplete) {
                                String[] codeList = s[5].split(";");
                                s2.sintai = new ServiceItem[codeList.length];

                                for (int cdx = 0; cdx < codeList.length; cdx++) {
                                    s2.sintai[cdx] = new ServiceItem();
                                    s2.sintai[cdx].service_id = Integer.parseInt(codeList[cdx]);
                                    s2.sintai[cdx].active = true;
                                }

                                s2.sintai_init = s2.sintai.clone();
                            }

                            // Same parsing as sintai, but for seikatu, and no initial copy is
                            // kept.
                            if (s.length > 6 && !s[6].equals("") && s2.status == ServiceData.state_incomplete) {
                                String[] codeList = s[6].split(";");
                                s2.seikatu = new ServiceItem[codeList.length];

                                for (int cdx = 0; cdx < codeList.length; cdx++) {
                                    s2.seikatu[cdx] = new ServiceItem();
                                    s2.seikatu[cdx].service_id = Integer.parseInt(codeList[cdx]);
                                    s2.seikatu[cdx].active = true;
                                }
                            }

                            // s[7] holds kigou;serviceTitle;service_print, and a lone ";" is
                            // ignored. With only two parts, service_print falls back to kigou:
                            // "K1;T" gives kigou K1, serviceTitle T and service_print K1.
                            if (s.length > 7 && !s[7].equals("") && !s[7].equals(";")) {
                                String[] data = s[7].split(";");
                                s2.kigou = data[0];
                                if (data.length > 1) {
                                    s2.serviceTitle = data[1];
                                }
                                if (data.length > 2) {
                                    s2.service_print = data[2];
                                } else {
                                    s2.service_print = s2.kigou;
                                }
                            }

                            if (s.length > 8 && !s[8].equals("")) {
                                s2.serviceCode = s[8];
                            }

                            // 医療サービス
                            if (s.length > 9 && s2.status == ServiceData.state_incomplete) {
                                // A fresh MedicalService replaces the one the ServiceData
                                // constructor created whenever the line has a tenth field, even an
                                // empty one, and the service is still incomplete.
                                MedicalService ms = new MedicalService();

                                // s[9] is space-separated: first extraTime, then one 0/1 token per
                                // item. "30 1 0 1" gives extraTime 30 and items [true, false,
                                // true]; the array is sized by the token count rather than keeping
                                // the default 19 entries.
                                if (!s[9].equals("")) {
                                    String[] item = s[9].split(" ");
                                    ms.extraTime = Integer.parseInt(item[0]);
                                    ms.items = new boolean[item.length - 1];

                                    for (int idx = 0, iii = 0; idx < ms.items.length; ++idx, ++iii) {
                                        ms.items[idx] = item[iii + 1].equals("1");
                                    }
                                }

                                // sikaku_r starts equal to sikaku; makeSendData writes sikaku_r,
                                // so it is the value that is edited and sent back.
                                if (s.length > 10 && !s[10].equals("")) {
                                    ms.sikaku = Integer.parseInt(s[10]);
                                    ms.sikaku_r = ms.sikaku;
                                }

                                if (s.length > 11 && !s[11].equals("")) {
                                    ms.riha_count = Integer.parseInt(s[11]);
                                }

                                s2.mService = ms;
                            }

                            // 加算項目
                            if (s.length > 12 && !s[12].equals("")) {
                                // Unlike sintai, kasan is rebuilt on every type-2 line whatever
                                // the status. Every item starts active, and kasan_init shares the
                                // KasanItem objects with kasan because the array clone is shallow.
                                String[] item = s[12].split(";");
                                s2.kasan = new KasanItem[item.length];

                                for (int idx = 0; idx < item.length; ++idx) {
                                    s2.kasan[idx] = new KasanItem();
                                    s2.kasan[idx].Kasan_id = Integer.parseInt(item[idx]);
                                    s2.kasan[idx].active = true;
                                }

                                s2.kasan_init = s2.kasan.clone();
                            }

                            break;
                        }
                        // Result record keyed by s[1]. It fills the r_* times, minutes, check
                        // codes, notes, vitals, health selections and money fields from fixed
                        // positions, so fields s[1] through s[18] must be present. Notes have
                        // escaped "\n" turned back into newlines, which makeSendData reverses. An
                        // unknown id creates a state_completed entry.
                        case 4: {
                            // 伝文オブジェクト生成
                            addList.add(s[1]);

                            ServiceData s2 = serviceDict.get(s[1]);
                            if (s2 == null) {
                                s2 = new ServiceData(connIndex);
                                s2.status = ServiceData.state_completed;
                                serviceDict.put(s[1], s2);
                            }
                            s2.co_person = new ArrayList<String>();

                            // Empty time fields leave the earlier r_start_time or r_end_time
                            // untouched.
                            if (!s[2].equals("")) {
                                s2.r_start_time = AppCommon.parseDateString(s[2]);
                            }

                            // End
                            if (!s[3].equals("")) {
                                s2.r_end_time = AppCommon.parseDateString(s[3]);
                            }

                            // 身体時間
                            if (!s[4].equals("")) {
                                s2.sintai_min = Integer.parseInt(s[4]);
                            }

                            // 身体サービス
                            if (!s[5].equals("")) {
                                // Each reported sintai id that matches a planned ServiceItem
                                // reactivates it, and ids that are not in the plan are collected
                                // into r_sintai. With a plan of {10, 11} and a report of "11 12",
                                // item 11 becomes active and r_sintai becomes [12]. Planned items
                                // that are not reported keep their current active flag, and
                                // r_sintai is left as it was when every id is planned.
                                String[] op = s[5].split(" ");
                                int[] li = new int[op.length];
                                int iii = 0;

                                for (int idx = 0; idx < op.length; ++idx) {
                                    Boolean add = false;

                                    if (s2.sintai != null) {
                                        for (int idx2 = 0; idx2 < s2.sintai.length; ++idx2) {
                                            if (s2.sintai[idx2].service_id == Integer.parseInt(op[idx])) {
                                                add = true;
                                                s2.sintai[idx2].active = true;
                                            }
                                        }
                                    }

                                    if (!add) {
                                        li[iii++] = Integer.parseInt(op[idx]);
                                    }
                                }

                                if (iii > 0) {
                                    s2.r_sintai = new int[iii];
                                    System.arraycopy(li, 0, s2.r_sintai, 0, iii);
                                }
                            }

                            // 身体メモ
                            s2.sintaiBikou = s[6].replace("\\n", "\n");

                            // 生活時間
                            if (!s[7].equals("")) {
                                s2.seikatu_min = Integer.parseInt(s[7]);
                            }

                            // 生活サービス
                            if (!s[8].equals("")) {
                                // Same matching as for sintai: reported ids reactivate planned
                                // seikatu items, and the rest go into r_seikatu.
                                String[] op = s[8].split(" ");
                                int[] li = new int[op.length];
                                int iii = 0;

                                for (int idx = 0; idx < op.length; ++idx) {
                                    Boolean add = false;

                                    if (s2.seikatu != null) {
                                        for (int idx2 = 0; idx2 < s2.seikatu.length; ++idx2) {
                                            if (s2.seikatu[idx2].service_id == Integer.parseInt(op[idx])) {
                                                add = true;
                                                s2.seikatu[idx2].active = true;
                                            }
                                        }
                                    }

                                    if (!add) {
                                        li[iii++] = Integer.parseInt(op[idx]);
                                    }
                                }

                                if (iii > 0) {
                                    s2.r_seikatu = new int[iii];
                                    System.arraycopy(li, 0, s2.r_seikatu, 0, iii);
                                }
                            }

                            // 生活メモ
                            s2.seikatuBikou = s[9].replace("\\n", "\n");

                            // バイタル
                            s2.bikou = s[10].replace("\\n", "\n");
                            // An empty field leaves the earlier value in place. A non-numeric
                            // integer here throws NumberFormatException out of makeUserDataBase
                            // and abandons the rest of the response, while a bad temperature is
                            // caught just below and ignored.
                            if (!s[11].equals("")) {
                                s2.bloodPressureL = Integer.parseInt(s[11]);
                            }
                            if (!s[12].equals("")) {
                                s2.bloodPressureH = Integer.parseInt(s[12]);
                            }
                            if (!s[13].equals("")) {
                                s2.pulse = Integer.parseInt(s[13]);
                            }
                            if (!s[14].equals("")) {
                                s2.fluidIntake = Integer.parseInt(s[14]);
                            }
                            try {
                                if (!s[15].equals("")) {
                                    s2.temperature = Float.parseFloat(s[15]);
                                }
                            } catch (NumberFormatException e) {
                                // do nothing.
                            }


                            // チェック
                            if (!s[16].equals("")) {
                                String[] item = s[16].split(";");
                                s2.healthSelected = new int[item.length];

                                for (int idx = 0; idx < item.length; ++idx) {
                                    s2.healthSelected[idx] = Integer.parseInt(item[idx]);
                                }
                            }
                            if (!s[17].equals("")) {
                                s2.adukari = Integer.parseInt(s[17]);
                            }
                            if (!s[18].equals("")) {
                                s2.kaimono = Integer.parseInt(s[18]);
                            }

                            // A record awaiting upload (state_needsync) keeps that status so that
                            // local edits are not marked as done by the server's copy; any other
                            // status becomes completed here.
                            if (s2.status != ServiceData.state_needsync) {
                                s2.status = ServiceData.state_completed;
                            }

                            // A 21st field other than "1" downgrades the service to incomplete;
                            // "1" keeps it completed. When the AppCommon check in this condition
                            // passes, "-1" and "6" also count as completed. A state_needsync
                            // service is not affected.
                            if (s.length > 20 && s2.status != ServiceData.state_needsync) {
                                if (AppCommon.isOrix() && (s[20].equals("-1") || s[20].equals("6"))) {
                                    s2.status = ServiceData.state_completed;
                                } else if (!s[20].equals("1")) {
                                    s2.status = ServiceData.state_incomplete;
                                }
                            }

                            // Once a line has more than 21 fields, s[21] through s[27] must all be
                            // present.
                            if (s.length > 21) {
                                if (!s[21].equals("")) {
                                    s2.bloodPressureL2 = Integer.parseInt(s[21]);
                                }
                                if (!s[22].equals("")) {
                                    s2.bloodPressureH2 = Integer.parseInt(s[22]);
                                }
                                try {
                                    if (!s[23].equals("")) {
                                        s2.temperature2 = Float.parseFloat(s[23]);
                                    }
                                } catch (NumberFormatException e) {
                                    // do nothing.
                                }
                                if (!s[24].equals("")) {
                                    s2.pulse2 = Integer.parseInt(s[24]);
                                }
                                if (!s[25].equals("")) {
                                    s2.weight = Float.parseFloat(s[25]);
                                }
                                // SpO2 is parsed as a float and truncated toward zero, so "98.6"
                                // is stored as 98.
                                if (!s[26].equals("")) {
                                    s2.SpO2 = (int) Float.parseFloat(s[26]);
                                }
                                if (!s[27].equals("")) {
                                    s2.respiratoryRate = Integer.parseInt(s[27]);
                                }
                            }

                            // 引き継ぎ対象
                            if (s.length > 28) {
                                // Only the exact value "t" sets handover; an empty or any other
                                // value clears it.
                                s2.handover = "t".equals(s[28]);
                            }

                            // 緊急加算
                            if (s.length > 29) {
                                // The backup is set equal to the received value, so makeSendData
                                // sees no change in the emergency kasan until it is edited
                                // locally.
                                s2.kinkyuu_kasan = "t".equals(s[29]);
                                s2.kinkyuu_kasan_back = s2.kinkyuu_kasan;
                            }

                            if (s.length > 30 && !s[30].equals("")) {
                                s2.BGL = Integer.parseInt(s[30]);
                            }

                            if (s.length > 31 && !s[31].equals("")) {
                                s2.AOW = Integer.parseInt(s[31]);
                            }

                            // 心拍数
                            if (s.length > 32 && !s[32].equals("")) {
                                s2.HR = Integer.parseInt(s[32]);
                            }

                            if (s.length > 33 && !s[33].equals("")) {
                                s2.SPO2_2 = Integer.parseInt(s[33]);
                            }
                            break;
                        }
                        // Room-service record for s[1]. An unknown id creates a state_completed
                        // entry, and recordFlag marks it as a room record, which makes IsService
                        // return false.
                        case 5: {
                            String id = s[1];
                            ServiceData ed2 = serviceDict.get(id);
                            if (ed2 == null) {
                                ed2 = new ServiceData(connIndex);
                                ed2.status = ServiceData.state_completed;
                                serviceDict.put(id, ed2);
                            }
                            // s[2] is either a plain record or record&code;kigou. "R1&0123;K"
                            // gives roomServiceRecord R1, serviceCode 0123 and kigou K, which is
                            // the same form that makeSendData writes back in its field 41.
                            String[] datas = s[2].split("&");
                            if (s.length > 3) {
                                ed2.sd_num = s[3];
                            }
                            if (datas.length > 1) {
                                String[] subdatas = datas[1].split(";");
                                ed2.roomServiceRecord = datas[0];
                                ed2.serviceCode = subdatas[0];
                                if (subdatas.length > 1) {
                                    ed2.kigou = subdatas[1];
                                }
                            } else {
                                ed2.roomServiceRecord = s[2];
                            }
                            ed2.roomServiceRecord.length();
                            ed2.recordFlag = true;
                            break;
                        }
                        case 6: {
                            String id = s[1];
                            ServiceData ed = serviceDict.get(id);
                            if (ed == null) {
                                ed = new ServiceData(connIndex);
                                serviceDict.put(id, ed);
                            }
                            // Cancellation overrides any status, including state_needsync, so
                            // pending local edits to that service are no longer picked up by
                            // makeSendData.
                            ed.status = ServiceData.state_canceled;
                            break;
                        }
                        // Marks the listed services as unplanned; ids not in serviceDict are
                        // ignored rather than created.
                        case 8: {
                            for (int idx = 1; idx < s.length; ++idx) {

                                ServiceData ss = serviceDict.get(s[idx]);
                                if (ss != null) {
                                    ss.unplanned = true;

                                }
                            }
                            break;
                        }

                        // Instruction record: sa_name and sa_text with escaped newlines restored,
                        // plus an optional hold_seq that is left unchanged if it does not parse.
                        case 9: {
                            String id = s[1];
                            ServiceData ed = serviceDict.get(id);
                            if (ed == null) {
                                ed = new ServiceData(connIndex);
                                ed.status = ServiceData.state_incomplete;
                                serviceDict.put(id, ed);
                            }
                            ed.sa_name = s[2];
                            ed.sa_text = s[3].replace("\\n", "\n");
                            if (s.length > 4) {
                                try {
                                    ed.hold_seq = Integer.parseInt(s[4]);
                                } catch (NumberFormatException e) {
                                    // do nothing.
                                }
                            }
                            break;
                        }

                        // Pending-service record; all seven fields are required, and the entry is
                        // tagged with this object's connIndex.
                        case 10: {
                            PendingService pending = new PendingService();
                            pending.start = AppCommon.parseDateString(s[1]);
                            pending.end = AppCommon.parseDateString(s[2]);
                            pending.name = s[3];
                            pending.message = s[4];
                            pending.service_id = s[5];
                            pending.sequence = Integer.parseInt(s[6]);
                            pending.connid = connIndex;
                            pendingList.add(pending);
                            break;
                        }

                        // Sets the approval flag on a service that must already be in serviceDict,
                        // for example from a type-2 or type-4 line earlier in this or a previous
                        // response.
                        case 20: {
                            String id = s[1];
                            ServiceData ed = serviceDict.get(id);
                            ed.syounin_flag = true;
                            break;
                        }
                        // Deletions are only collected here. The 999 handler applies them after
                        // stamping addList, so a service that is both sent and deleted in one
                        // response ends up removed.
                        case 102: {
                            for (int idx = 1; idx < s.length; ++idx) {
                                delList.add(s[idx]);
                            }
                            break;
                        }
                        // Adds every listed id to idListForMe, creating the list if needed and
                        // skipping ids already present.
                        case 103: {
                            if (idListForMe == null) {
                                idListForMe = new ArrayList<String>();
                            }
                            for (int idx = 1; idx < s.length; ++idx) {
                                if (!idListForMe.contains(s[idx])) {
                                    idListForMe.add(s[idx]);
                                }
                            }
                            break;
                        }
                        // User record: id, name, kana, sex and age, the comma-separated cards in
                        // s[12] (required), and an optional room in s[13]. An existing UserData is
                        // updated in place, so references already held, such as the riyousya
                        // field, see the new values. An empty id overwrites the placeholder at key
                        // 0.
                        case 500: {
                            int id;
                            if (s[1].equals("")) {
                                id = 0;
                            } else {
                                id = Integer.parseInt(s[1]);
                            }
                            UserData ud = riyousyaDict.get(id);
                            if (ud == null) {
                                ud = new UserData();
                            }

                            ud.name = s[2];
                            ud.kana = s[3];
                            ud.sex = s[4];
                            ud.age = s[5];
                            ud.birth = "";
                            ud.card_id = s[12].split(",");
                            if (s.length > 13) {
                                ud.heya = s[13];
                            } else {
                                ud.heya = "";
                            }
                            riyousyaDict.put(id, ud);
                            break;
                        }
                        case 501: {
                            // Each field after the type is one group of id;type;name;shortName
                            // quadruples, and a trailing partial quadruple is dropped.
                            // "1;0;A;a;2;0;B;b" builds a group of two codes; with six elements the
                            // array has one slot and the loop stops after the first quadruple.
                            sintaiDict = new HashMap<Integer, ServiceCode>();
                            List<ServiceCode[]> svcList = new ArrayList<ServiceCode[]>();
                            for (int idx = 1; idx < s.length; ++idx) {
                                String[] d2 = s[idx].split(";");
                                ServiceCode[] codeArr = new ServiceCode[d2.length / 4];
                                int kdx = 0;

                                for (int jdx = 0; jdx + 3 < d2.length; jdx += 4, ++kdx) {
                                    ServiceCode sc = new ServiceCode();
                                    sc.id = Integer.parseInt(d2[jdx + 0]);
                                    sc.type = Integer.parseInt(d2[jdx + 1]);
                                    sc.name = d2[jdx + 2];
                                    sc.shortName = d2[jdx + 3];
                                    codeArr[kdx] = sc;
                                    sintaiDict.put(sc.id, sc);
                                }
                                svcList.add(codeArr);
                            }
                            // The whole list is hashed, and it is stored in checkItemMaps only the
                            // first time its key appears. An unchanged set therefore does not
                            // replace the list that earlier services already point to.
                            checkItemsKey = getCheckItemKey(svcList);
                            if (!checkItemMaps.containsKey(checkItemsKey)) {
                                checkItemMaps.put(checkItemsKey, svcList);
                            }
                            serviceCodeDict = svcList;
                            break;
                        }
                        case 508: {
                            kasanDict = new HashMap<Integer, KasanCode>();
                            List<KasanCode[]> svcList = new ArrayList<KasanCode[]>();
                            String checkItemId = null;
                            for (int idx = 1; idx < s.length; ++idx) {
                                String[] d2 = s[idx].split(";");
                                KasanCode[] codeArr = new KasanCode[d2.length / 4];
                                int kdx = 0;

                                for (int jdx = 0; jdx + 3 < d2.length; jdx += 4, ++kdx) {
                                    KasanCode sc = new KasanCode();
                                    sc.id = Integer.parseInt(d2[jdx + 0]);
                                    sc.name = d2[jdx + 2];
                                    sc.shortName = d2[jdx + 3];
                                    codeArr[kdx] = sc;
                                    kasanDict.put(sc.id, sc);
                                }

                                svcList.add(codeArr);
                            }

                            // Same caching as for check items, but this key is not copied to any
                            // ServiceData by the 999 handler in this method.
                            checkItemId = getKasanItemKey(svcList);
                            if (!checkKasanMaps.containsKey(checkItemId)) {
                                checkKasanMaps.put(checkItemId, svcList);
                            }
                            KasanCodeDict = svcList;
                            break;
                        }
                        case 503: {
                            healthCheckLists = new ArrayList<HealthCheck>();

                            for (int kdx = 1; kdx < s.length; ++kdx) {
                                // Each field after the type is one question: its name, then its
                                // options separated by ';'. The whole list is replaced by each
                                // type-503 line.
                                String[] elems = s[kdx].split(";");
                                HealthCheck hc = new HealthCheck();
                                hc.name = elems[0];
                                hc.selections = new ArrayList<String>();

                                for (int idx = 1; idx < elems.length; ++idx) {
                                    if (elems[idx].startsWith("_")) {
                                        hc.defval = idx;
                                        hc.selections.add(elems[idx].substring(1));
                                    } else {
                                        hc.selections.add(elems[idx]);
                                    }
                                }

                                healthCheckLists.add(hc);
                            }

                            break;
                        }
                        case 504: {
                            colorPalette = new int[s.length - 1];

                            for (int idx = 1; idx < s.length; ++idx) {
                                // Parsed as a long so that eight-digit values above 0x7FFFFFFF,
                                // such as "FF336699", do not overflow; the int cast keeps the low
                                // 32 bits, including the top byte.
                                colorPalette[ idx - 1 ] = (int) Long.parseLong(s[idx], 16);
                            }
                            break;
                        }
                        case 602: {
                            UIButton[] buttons = new UIButton[s.length - 1];

                            for (int jdx = 1; jdx < s.length; ++jdx) {
                                String[] elems = s[jdx].split(";");
                                // Each field is number;name;type with a 1-based number, so "1;X;t"
                                // lands in buttons[0]. Numbers must lie between 1 and the number
                                // of fields, and slots that no field names stay null.
                                int idx = Integer.parseInt(elems[0]) - 1;
                                buttons[idx] = new UIButton();
                                buttons[idx].b_name = elems[1];
                                buttons[idx].type = elems[2];
                            }
                            uiButtons = buttons;
                            break;
                        }
                        case 630: {
                            jigyousyaList = new ArrayList<Jigyousya>();

                            for (int jdx = 1; jdx < s.length; ++jdx) {
                                String[] elems = s[jdx].split(";");
                                Jigyousya jigyou = new Jigyousya();
                                jigyou.name = elems[0];
                                jigyou.prefix = elems[1];
                                jigyousyaList.add(jigyou);
                            }
                            break;
                        }
                        case 631:
                            int k = 0;
                            for (int idx = 1; idx < s.length; ++idx, ++k) {
                                String[] elems = s[idx].split(";");
                                TaskServiceTabName name = new TaskServiceTabName();
                                name.task_btn_name = elems[0];
                                name.task_btn_type = elems[1];
                                // Keys count from 0 in field order and are put into the existing
                                // map, so keys beyond the current line's count, left by an earlier
                                // and longer 631 line, remain.
                                taskTabNameDictMap.put(k, name);
                            }
                            break;
                        // Task result record for s[1]: r_* times, a completion flag in s[4] and
                        // travel fields from s[5] on. The id is added to idListForMe, and an
                        // unknown id creates a completed entry tagged with this connIndex.
                        case 621: {
                            String id = s[1];
                            ServiceData ed2 = serviceDict.get(id);
                            if (ed2 == null) {
                                ed2 = new ServiceData(connIndex);
                                ed2.status = ServiceData.state_completed;
                                ed2.connIndex = connIndex;
                                serviceDict.put(id, ed2);
                            }

                            if (idListForMe == null) {
                                idListForMe = new ArrayList<String>();
                            }

                            if (!idListForMe.contains(id)) {
                                idListForMe.add(id);
                            }

                            if (!s[2].equals("")) {
                                ed2.r_start_time = AppCommon.parseDateString(s[2]);
                            }

                            if (!s[3].equals("")) {
                                ed2.r_end_time = AppCommon.parseDateString(s[3]);
                            }

                            // A state_needsync service keeps its status. Otherwise "1" means
                            // completed and any other value means incomplete, while a missing s[4]
                            // counts as completed.
                            try {
                                if (ed2.status != ServiceData.state_needsync) {
                                    if (s[4].equals("1")) {
                                        ed2.status = ServiceData.state_completed;
                                    } else {
                                        ed2.status = ServiceData.state_incomplete;
                                    }
                                }
                            } catch (IndexOutOfBoundsException ex) {
                                ex.printStackTrace();
                                if (ed2.status != ServiceData.state_needsync) {
                                    ed2.status = ServiceData.state_completed;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (ed2.status != ServiceData.state_needsync) {
                                    ed2.status = ServiceData.state_completed;
                                }
                            }

                            // The travel fields are read in order until the first missing or
                            // malformed one. Values assigned before that point stay, and later
                            // fields keep their previous values.
                            try {
                                ed2.tukin_flg = s[5].equals("t");
                                ed2.idou_time = Integer.parseInt(s[6]);
                                ed2.train_rate = Integer.parseInt(s[7]);
                                ed2.bus_rate = Integer.parseInt(s[8]);
                                ed2.mycar_distance = Double.parseDouble(s[9]);
                                ed2.mybike_distance = Double.parseDouble(s[10]);
                                ed2.parking_rate = Integer.parseInt(s[11]);
                                ed2.highway_rate = Integer.parseInt(s[12]);
                            } catch (IndexOutOfBoundsException ex) {
                                ex.printStackTrace();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            break;
                        }
                        case 608: {
                            String id = s[1];
                           // The whole record is inside one try, so an empty id or any parse
                           // failure abandons only this line and the remaining lines are still
                           // parsed. On success the service is flagged gyoumu_yotei, which makes
                           // IsService false.
                           try {
                               if ((id.equals("")) || (id == null)) {
                                   throw new Exception();
                               }
                               ServiceData ed2 = serviceDict.get(id);
                               if (ed2 == null) {
                                   ed2 = new ServiceData(connIndex);
                                   ed2.status = ServiceData.state_incomplete;
                                   serviceDict.put(id, ed2);
                               }
                               if (idListForMe == null) {
                                   idListForMe = new ArrayList<String>();
                               }
                               if (!idListForMe.contains(id)) {
                                   idListForMe.add(id);
                               }

                               ed2.connIndex = connIndex;
                               if (s[2].length() > 0) {
                                   ed2.start_time = AppCommon.parseDateString(s[2]);
                               }
                               if (s[3].length() > 0) {
                                   ed2.end_time = AppCommon.parseDateString(s[3]);
                               }
                               if (s[2] != null) {
                                   if (s[4].length() > 0) {
                                       ed2.kigou = s[4];
                                   }
                               }
                               String task_record_Nasi_Ari = s[5];
                               if (task_record_Nasi_Ari != null) {
                                   if (task_record_Nasi_Ari.length() > 0) {
                                       ed2.taskServiceComment = s[5];
                                   }
                               }
                               ed2.gyoumu_yotei = true;
                           }
                           catch (Exception ex) {
                               ex.printStackTrace();
                           }


                            break;
                        }
                        case 609: {
                            for (int idx = 1; idx < s.length; ++idx) {
                                String[] elemsTaskServiceDict = s[idx].split(";");
                                TaskServiceDict dicttask = new TaskServiceDict();
                                try {
                                    dicttask.task_service_id = elemsTaskServiceDict[0];
                                    dicttask.task_kigou_name = elemsTaskServiceDict[1];
                                    // Keys are the field positions, starting at 1. A field without
                                    // a ';' part throws IndexOutOfBoundsException before the put,
                                    // so it is skipped silently.
                                    taskServiceDictMap.put(idx, dicttask);
                                }catch (IndexOutOfBoundsException ex){

                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                            break;
                        }
                        case 610: {
                            // Stores s.length, which is one more than the number of footer
                            // strings, under footer-n and each string under footer-1, footer-2 and
                            // so on. A line with two footer fields stores 3 under footer-n.
                            AppCommon.setPrefData("footer-n", s.length);
                            for (int idx = 1; idx < s.length; ++idx) {
                                AppCommon.setPrefString("footer-" + idx, s[idx]);
                            }
                            break;
                        }
                        case 611: {
                            printTexts = new String[s.length - 1];
                            for (int jdx = 1; jdx < s.length; ++jdx) {
                                printTexts[jdx - 1] = s[jdx];
                            }
                            break;
                        }
                        case 612: {
                            String id = s[1];
                            ServiceData ed2 = serviceDict.get(id);
                            if (ed2 == null) {
                                ed2 = new ServiceData(connIndex);
                                serviceDict.put(id, ed2);
                            }

                            // Appends to the list that the type-2 or type-4 handler reset for this
                            // service in the same response; a new ServiceData already has an empty
                            // list.
                            ed2.co_person.add(s[2]);
                            break;
                        }
                        case 613: {
                            String id = s[1];
                            ServiceData ed2 = serviceDict.get(id);
                            if (ed2 == null) {
                                ed2 = new ServiceData(connIndex);
                                serviceDict.put(id, ed2);
                            }

                            String[] coPersons = s[2].split(";");

                            for (int idx = 0; idx < coPersons.length; ++idx) {
                                // Each ';'-separated name is stored with a "+" prefix, which keeps
                                // these entries apart from the plain names that type-612 lines
                                // add.
                                ed2.co_person.add("+" + coPersons[idx]);
                            }

                            break;
                        }
                        // s[1] must be an integer; anything else throws and aborts the parse.
                        case 513: {
                            //unreadnotifiesnums
                            String unreadCount = s[1];
                            UnreadNotifiesNums unred = new UnreadNotifiesNums();
                            unred.unread_notifies = Integer.valueOf(unreadCount);
                            unreadNotifiesNumsMap.put(connIndex,unred);
                            break;
                        }
                        // All seven data fields are required; empty subject and file ids become 0.
                        case 514: {
                            // 添付ファイル情報 (最後の項目はBase64の添付ファイル)
                            FileInfo fileInfo = new FileInfo();
                            fileInfo.subject_id = s[1].equals("") ? 0 : Integer.parseInt(s[1]);
                            fileInfo.id = s[2].equals("") ? 0 : Integer.parseInt(s[2]);
                            fileInfo.original_filename = s[3];
                            fileInfo.description = s[4];
                            fileInfo.mime_type = s[5];
                            fileInfo.file_size = s[6];
                            fileInfo.regist_file_data = s[7];
                            riyousyaFileDict.put(fileInfo.id, fileInfo);

                            break;
                        }
                        // A 603 line with no fields after the type keeps the current titles.
                        // Otherwise the number of titles, and with it the number of tokki slots
                        // the picture senders walk, equals the number of fields; the handover flag
                        // stays false when the third part is missing.
                        case 603: {
                            if (s.length > 1) {
                                tokkiTitles = new TokkiTitle[s.length - 1];
                                for (int k3 = 1; k3 < s.length; ++k3) {
                                    final String[] elems = s[k3].split(";");
                                    TokkiTitle title = new TokkiTitle();
                                    tokkiTitles[k3 - 1] = title;
                                    title.title = elems[0];
                                    title.prntable = "1".equals(elems[1]);
                                    if (elems.length > 2) {
                                        title.handover = "1".equals(elems[2]);
                                    }
                                }
                            }
                            break;
                        }
                        // Replaced by each type-515 line.
                        case 515:
                            serviceExecutedMsg = s[1];
                            break;
                        // Sets the displayed provision time, with escaped newlines restored; an
                        // unknown id creates a completed entry.
                        case 506: {
                            String id = s[1];
                            ServiceData ed2 = serviceDict.get(id);
                            if (ed2 == null) {
                                ed2 = new ServiceData(connIndex);
                                ed2.status = ServiceData.state_completed;
                                serviceDict.put(id, ed2);
                            }

                            if (s.length > 1) {
                                ed2.ShowServiceTeikyouTime = s[2].replace("\\n", "\n");
                            }
                            break;
                        }
                        // Like the type-602 buttons, each field is number;name;type with a 1-based
                        // number, but the array is stored directly in uiRoomButtons without
                        // waiting for the 999 line.
                        case 605: {
                            if (s.length > 1) {
                                uiRoomButtons = new UIButton[s.length - 1];

                                for (int idx = 1; idx < s.length; ++idx) {
                                    String[] elems = s[idx].split(";");
                                    int j2 = Integer.parseInt(elems[0]) - 1;
                                    uiRoomButtons[j2] = new UIButton();
                                    uiRoomButtons[j2].b_name = elems[1];
                                    uiRoomButtons[j2].type = elems[2];
                                }
                            }
                            break;
                        }
                        case 606: {
                            if (s.length > 1) {
                                RoomServiceLists = new LinkedHashMap<Integer, RoomService>();

                                for (int idx = 1; idx < s.length; ++idx) {
                                    String[] elems = s[idx].split(";");
                                    RoomService svc = new RoomService();
                                    svc.name = elems[1];
                                    svc.selections = new LinkedHashMap<Integer, String>();
                                    // Each field is key;name followed by code;label pairs, and a
                                    // lone "$" marks a time entry. "3;M;1;Y;$;2;N" stores key 3
                                    // with selections {0:"", 1:Y, 2:N} and isTime true.
                                    svc.selections.put(Integer.valueOf(0), "");

                                    // jdx moves by one past "$" and by two past a code/label pair;
                                    // a code without a following label throws
                                    // IndexOutOfBoundsException.
                                    for (int jdx = 2; jdx < elems.length; ) {
                                        if (elems[jdx].equals("$")) {
                                            svc.isTime = true;
                                            jdx += 1;
                                        } else {
                                            svc.selections.put(
                                                    Integer.parseInt(elems[jdx]),
                                                    elems[jdx + 1]);
                                            jdx += 2;
                                        }
                                    }

                                    RoomServiceLists.put(Integer.parseInt(elems[0]), svc);
                                }
                            }
                            break;
                        }
                        case 505: {
                            mRiyouryouDict = new HashMap<String, MedicalRiyouryouMaster>();
                            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");

                            for (int idx = 1; idx < s.length; ++idx) {
                                final String[] elems = s[idx].split(";");
                                final MedicalRiyouryouMaster m505 = new MedicalRiyouryouMaster();
                                m505.code = elems[0];
                                m505.name = elems[1];

                                try {
                                    m505.yukou_start = df.parse(elems[2]);
                                } catch (Exception e) {
                                    m505.yukou_start = null;
                                }

                                try {
                                    m505.yukou_end = df.parse(elems[3]);
                                } catch (Exception e) {
                                    m505.yukou_end = null;
                                }

                                // Each field needs at least nine ';' parts: code, name, two
                                // yyyy-MM-dd dates, keisan_kubunn and four "t"/"f" flags.
                                m505.keisan_kubunn = Integer.parseInt(elems[4]);
                                m505.flags = new boolean[4];

                                for (int k2 = 0; k2 < 4; ++k2) {
                                    m505.flags[k2] = elems[k2 + 5].equals("t");
                                }

                                mRiyouryouDict.put(m505.code, m505);
                            }
                            break;
                        }
                        case 511: {
                            String id = s[1];
                            List<String> arr = null;

                            // Statements for one id accumulate across all type-511 lines of this
                            // response, in order. They reach tokkiRegStatement only through the
                            // 999 handler.
                            if (tokkiRegMap.containsKey(id)) {
                                arr = tokkiRegMap.get(id);
                            } else {
                                arr = new ArrayList<String>();
                            }

                            for (int idx = 2; idx < s.length; ++idx) {
                                // Escaped "\n" becomes a newline and escaped "\t" becomes a space,
                                // so a statement never contains a tab.
                                String statement = s[idx].replace("\\n", "\n").replace("\\t", " ");
                                arr.add(statement);
                            }

                            tokkiRegMap.put(id, arr);
                            break;
                        }
                        // The user must already be in riyousyaDict, for example from a type-500
                        // line earlier in the response; an empty id writes to the placeholder at
                        // key 0.
                        case 510: {
                            //指示
                            int id;

                            if (s[1].equals("")) {
                                id = 0;
                            } else {
                                id = Integer.parseInt(s[1]);
                            }

                            UserData ud = riyousyaDict.get(id);
                            ud.siji = s[2].replace("\\n", "\n");
                            break;
                        }
                        // Tokki picture markers for a service: s[2] is split on ',' into
                        // Tokki_Pict_Exist, and an optional s[3] gives per-tokki counts.
                        case 512: {
                            String serviceId = s[1];
                            String picSiteri = s[2];
                            ServiceData ed2 = serviceDict.get(serviceId);
                            if (ed2 == null) {
                                ed2 = new ServiceData(connIndex);
                                ed2.status = ServiceData.state_completed;
                                serviceDict.put(serviceId, ed2);
                            }

                            if (s.length > 1) {
                                ed2.Tokki_Pict_Exist = picSiteri.split(",");
                            }

                            if (s.length > 3) {
                                String[] orix_add_info = s[3].split(",");
                                // A count that does not parse becomes 0, so one bad entry does not
                                // discard the other counts.
                                if ((orix_add_info != null) && (orix_add_info.length > 0)) {
                                    ed2.tokki_count = new int[orix_add_info.length];

                                    for (int idx = 0; idx < orix_add_info.length; ++idx) {
                                        try {
                                            ed2.tokki_count[idx] = Integer.parseInt(orix_add_info[idx]);
                                        } catch (Exception e) {
                                            ed2.tokki_count[idx] = 0;
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        // Travel record for a service. Its field order differs from the type-621
                        // line: parking and highway rates come before the two distances. All eight
                        // fields are required.
                        case 516: {
                            String serviceId = s[1];
                            ServiceData serviceData = serviceDict.get(serviceId);
                            if (serviceData == null) {
                                serviceData = new ServiceData(connIndex);
                                serviceData.status = ServiceData.state_completed;
                                serviceDict.put(serviceId, serviceData);
                            }

                            serviceData.tukin_flg = s[2].equals("t");
                            serviceData.idou_time = Integer.parseInt(s[3]);
                            serviceData.train_rate = Integer.parseInt(s[4]);
                            serviceData.bus_rate = Integer.parseInt(s[5]);
                            serviceData.parking_rate = Integer.parseInt(s[6]);
                            serviceData.highway_rate = Integer.parseInt(s[7]);
                            serviceData.mycar_distance = Double.parseDouble(s[8]);
                            serviceData.mybike_distance = Double.parseDouble(s[9]);
                            break;
                        }

                        // Of the key;value fields, only "time_b" is stored, and only when its
                        // value is an integer.
                        case 601: {
                            for (int idx = 1; idx < s.length; ++idx) {
                                final String[] v = s[idx].split(";");

                                if (v[0].equals("time_b")) {
                                    try {
                                        int t = Integer.parseInt(v[1]);
                                        AppCommon.setPrefData(v[0], t);
                                    } catch (NumberFormatException e) {
                                        // do nothing
                                    }
                                }
                            }
                            break;
                        }

                        case 600: {
                            tmpDate = AppCommon.parseDateString(s[1]);
                            final Calendar 受信時刻 = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
                            受信時刻.setTime(tmpDate);
                            final Calendar 最大 = Calendar.getInstance();
                            // The server time is compared with a window of five minutes either
                            // side of the device clock. A server time six minutes ahead lies after
                            // 最大, so needTimeSetting becomes true, while four minutes ahead leaves
                            // it false. Calendar time zones do not affect before and after, which
                            // compare instants.
                            最大.add(Calendar.MINUTE, 5);
                            final Calendar 最小 = Calendar.getInstance();
                            最小.add(Calendar.MINUTE, -5);

                            if (受信時刻.before(最小) || 受信時刻.after(最大)) {
                                // 端末の時刻がサーバー時刻から5分を超えてずれている
                                needTimeSetting = true;
                            } else {
                                needTimeSetting = false;
                            }
                            break;
                        }

                        case 620: {
                            serviceNameList = new String[s.length - 1][];

                            for (int jdx = 1; jdx < s.length; ++jdx) {
                                String[] elems = s[jdx].split(";");
                                serviceNameList[jdx - 1] = new String[elems.length];
                                for (int kdx = 0; kdx < elems.length; ++kdx) {
                                    serviceNameList[jdx - 1][kdx] = elems[kdx];
                                }
                            }
                            break;
                        }

                        case 700: {
                            // 値は16進数
                            for (int idx = 1; idx < s.length; idx += 2) {
                                // Fields come as pairs of a decimal index and a hexadecimal value:
                                // "3", "1F" sets monthDays[3] to 31. Indexes must lie within 0 to
                                // 12, and each index needs a value after it.
                                int index = Integer.parseInt(s[idx]);
                                int value = Integer.parseInt(s[idx + 1], 16);
                                monthDays[index] = value;
                            }
                            break;
                        }

                        case 900:
                            // 病院カード
                            hospitalCards = new String[s.length - 1];

                            for (int idx = 1; idx < s.length; ++idx) {
                                // 登録されている病院カードIDを取得
                                hospitalCards[idx - 1] = s[idx];
                            }

                            // Sorted because IsHospitalCard uses a binary search.
                            Arrays.sort(hospitalCards);
                            break;

                        case 901:
                            // プロトコルバージョン
                            if (s.length >= 2) {
                                try {
                                    protocolVersion = Integer.parseInt(s[1]);
                                } catch (NumberFormatException e) {
                                    protocolVersion = 0;
                                }
                            }
                            break;

                        // A value that does not parse turns every feature flag off; see the mask
                        // constants above.
                        case 800:
                            // 機能の可否
                            try {
                                serverSupportFlags = Integer.parseInt(s[1]);
                            } catch (NumberFormatException e) {
                                serverSupportFlags = 0;
                            }
                            break;
                        // The check-item list id is remembered and stamped onto this response's
                        // services by the 999 handler, together with checkItemsKey.
                        case 507:
                            // チェック項目リストのID
                            try {
                                checkId = Integer.parseInt(s[1]);
                            } catch (NumberFormatException e) {
                                // do nothing;
                            }
                            break;
                        case 604: {
                            if (s.length > 1) {
                                AppCommon.setCheckEditable(s[1].equals("1"));
                            }
                            break;
                        }
                        case 999: {
                            // The 999 line ends a response. A non-empty message means the data are
                            // not synced, and the held-back statements are then discarded. Lines
                            // after it are still parsed, and the method returns true if any 999
                            // line was seen.
                            if (s.length > 1 && !s[1].equals("")) {
                                lastMessage = s[1];
                                syncFlag = false;
                            } else {
                                if (tokkiRegMap.size() > 0) {
                                    tokkiRegStatement = tokkiRegMap;
                                }

                                syncFlag = true;
                            }

                            // With protocolVersion 1 or less and at least ten buttons, positions
                            // 7, 8 and 9 rotate left: [.., A, B, C] becomes [.., B, C, A]. A
                            // type-901 line has to come before the 999 line in the same response
                            // to affect this.
                            if (uiButtons != null && uiButtons.length > 9 && protocolVersion <= 1) {
                                UIButton wk = uiButtons[7];
                                uiButtons[7] = uiButtons[8];
                                uiButtons[8] = uiButtons[9];
                                uiButtons[9] = wk;
                            }

                            // The field is replaced only when a type-602 line arrived in this
                            // response, so earlier buttons survive responses without one.
                            if (uiButtons != null) {
                                this.uiButtons = uiButtons;
                            }

                            // 受信したサービスにチェック項目のキーとIDを割り当てる
                            for (String sid : addList) {
                                // Every service id sent by a type-2 or type-4 line gets this
                                // response's check-item key and list id. Both are null or 0 when
                                // the response had no type-501 or 507 line, which makes
                                // getCheckItem fall back to serviceCodeDict.
                                ServiceData ed2 = serviceDict.get(sid);
                                if (ed2 != null) {
                                    ed2.checkItemsKey = checkItemsKey;
                                    ed2.checkItemPrintId = checkId;
                                }
                            }

                            // Deletions run after the stamping, so type-102 ids win over records
                            // in the same response.
                            for (String s2 : delList) {
                                try {
                                    serviceDict.remove(s2);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }


                            // The key and id become the "last" ones only when the requested day
                            // matches the server's date from the type-600 line, or the device
                            // clock when that line is missing.
                            if (recordDay != null) {
                                Calendar todayCalendar = Calendar.getInstance();
                                Calendar researchCalendar = Calendar.getInstance();
                                todayCalendar.setTime(tmpDate);
                                researchCalendar.setTime(recordDay);

                                if (isSameDay(todayCalendar, researchCalendar)) {
                                    lastCheckItemsKey = checkItemsKey;
                                    lastCheckId = checkId;
                                }
                            }

                            // Only this branch sets result to "ok", which is what the return
                            // checks.
                            result = "ok";
                            break;
                        }

                        default:
                            break;
                    }
                }

            }
        }

        // Returns false when no 999 line was reached, even though every dictionary change made
        // before that point stays in place.
        return "ok".equals(result);
    }

   /**
	 * 年月日が同一の日付か否かを確認する。
	 * @param date1
	 * @param date2
	 * @return
	 */
	private boolean isSameDay(Calendar date1, Calendar date2) {
		// Compares year, month and day in each Calendar's own time zone; here both come from
		// Calendar.getInstance, so the device zone applies to both.
		int[] fields = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH};
		for (int idx : fields) {
			if (date1.get(idx) != date2.get(idx)) return false;
		}
		return true;
	}
	
	/**
	 * CheckItemリストよりIDのCheckItemを見つける
	 * @param id
	 * @return
	 */
	public ServiceCode getCheckItem(String checkKey, long id) {
		// Searches the list stored under checkKey, or serviceCodeDict when the key is null or
		// unknown, and returns the first item with a matching id across all groups, or null.
		List<ServiceCode[]> items = (checkKey == null) ? null : checkItemMaps.get(checkKey);
		for (ServiceCode[] masterItems : ((checkKey == null) || (items == null)) ? serviceCodeDict : items) {
			for (int idx=0; idx<masterItems.length; idx++) {
				if (masterItems[idx].id == id) return masterItems[idx];
			}
		}
		return null;
	}

	/**
	 * CheckItemリストよりIDのCheckItemを見つける
	 * @param id
	 * @return
	 */
	public KasanCode getKasanCheckItem(String checkKey, long id) {
		// Same lookup for kasan codes: the list under checkKey or else KasanCodeDict, returning
		// the first id match or null.
		List<KasanCode[]> items = (checkKey == null) ? null : checkKasanMaps.get(checkKey);
		for (KasanCode[] masterItems : ((checkKey == null) || (items == null)) ? KasanCodeDict : items) {
			for (int idx=0; idx<masterItems.length; idx++) {
				if (masterItems[idx].id == id) return masterItems[idx];
			}
		}
		return null;
	}


	/**
	 * checkItem.idよりnameを見つける
	 * @param id
	 * @return
	 */
	public String getCheckName(String checkKey, long id) {
		// Returns "" rather than null when the item is not found.
		ServiceCode checkItem = getCheckItem(checkKey, id);
		return (checkItem == null) ? "" : checkItem.name;
	}

	// Load
	
	/**
	 * 利用者コードからIDを得る
	 * @param tag
	 * @return
	 * @throws Exception
	 */
	public int getRiyousya(String tag) throws Exception {
		// Tries the local dictionary first, then asks the server with rtag and mode=r, which
		// merges the reply through makeUserDataBase, and looks again. It returns 0 when the card
		// is still unknown.
		int result = getRiyousyaIDfromCardID(tag);
		if (result == 0) {
			getSchedule("rtag=" + tag + "&mode=r");
			
			result = getRiyousyaIDfromCardID(tag);
		}
		return result;
	}
	
	/**
	 * Always asks the server, even when the card is already known locally, then looks it up.
	 */
	public int getRiyousyaIdFromServer(String tag) throws Exception {
		getSchedule("rtag=" + tag + "&mode=r");
		return getRiyousyaIDfromCardID(tag);
	}

	/**
	 * サーバーより利用者情報をロードします。
	 * @param id
	 * @throws Exception
	 */
	public void getRiyousyaById(int id) throws Exception {
		// Returns without a request when the user is already cached; otherwise the reply is merged
		// through the full parser.
		if (riyousyaDict.containsKey(id)) return;
		
		getSchedule("rid=" + Integer.toString(id) + "&mode=r");
	}
	
	/**
	 * 対象日の所定を読み込む
	 * @param riyousya_card
	 * @param kaigosya_card
	 * @param date
	 * @throws Exception
	 */
	public void getRiyousyaZuiji(String riyousya_card, String kaigosya_card, int kaigosya_id,  Date date, boolean calendarFlag) throws Exception {
		// Builds the request by hand on the connection root: rtag, then kid when the card is null
		// or empty or else ktag, then the day, the auth code and the calendar flag. Unlike
		// getSchedule, it sends no gps or app version.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		String url = AppCommon.getUrlRoot(connIndex);
		url += "logica_data_get.php?rtag=" + riyousya_card;
		if ((kaigosya_card == null) || (kaigosya_card.length() == 0)) {
			url += "&kid=" + Integer.toString(kaigosya_id);
		} else {
			url += "&ktag=" + kaigosya_card;
		}
		url += "&date=" + sdf.format(date);
		url += getAuthCode("&");
		url += passCalenderDataParam(calendarFlag);

		
		getScheduleURL(url);
	}
	
	public boolean IsHospitalCard(String card) {
		// Returns false for null; otherwise relies on hospitalCards being sorted.
		return card != null && Arrays.binarySearch(hospitalCards, card) >= 0;
	}

	public boolean IsHospitalCards(String cards) {
		// True when any comma-separated entry is a hospital card; null gives false.
		if (cards == null) return false;
		String[] items = cards.split(",");
		for (String item : items) {
			if (IsHospitalCard(item)) return true;
		}
		return false;
	}

	/**
	 * service_id is assigned even when the lookup fails, leaving service null and returning false.
	 * An unknown user falls back to the placeholder at key 0, and riyousya_id 0 reaches that
	 * placeholder directly.
	 */
	public boolean setService(String serviceId) {
		service_id = serviceId;
		service  = serviceDict.get(service_id);
		if (service == null) return false;
		
		riyousya_id = service.riyousya_id;
		
		riyousya = riyousyaDict.get(riyousya_id);
		if ((riyousya == null) && (riyousya_id != 0)) riyousya = riyousyaDict.get(0);
		
		return true;
	}
	
	/**
	 * 
	 * @param serviceId
	 * @param connIndex
	 * @param kigou
	 * @return
	 */
	public boolean setUnplannedTask(String serviceId, int connIndex, String kigou) {
		// Creates the entry when it is missing, using the connIndex argument rather than this
		// object's. It flags the entry as both a gyoumu_yotei and an unplanned task, so IsService
		// is false for it.
		service_id = serviceId;
		service  = serviceDict.get(service_id);
		
		if (service == null) {
			service = new ServiceData(connIndex);
			service.status = ServiceData.state_incomplete;
			serviceDict.put(serviceId, service);
		}
		
		if (!idListForMe.contains(serviceId)) {
			idListForMe.add(serviceId);
		}
		
		service.kigou = kigou;
		service.connIndex = connIndex;
		service.gyoumu_yotei = true;
		service.unplanned_task = true;
		return true;
	}

	/**
	 * Same selection as setService, and it also records continu_sid on the chosen service; the
	 * user falls back to key 0 when unknown.
	 */
	public boolean setServiceContinu(String serviceId, String continu_sid) {
		service_id = serviceId;
		service  = serviceDict.get(service_id);
		
		if (service == null) return false;
		service.continu_start_sid = continu_sid;
		riyousya_id = service.riyousya_id;
		
		riyousya = riyousyaDict.get(riyousya_id);
		if ((riyousya == null) && (riyousya_id != 0)) riyousya = riyousyaDict.get(0);
		
		return true;
	}
	
	/**
	 * サービスをDictonaryに追加する。
	 * @param serviceID
	 * @param service
	 */
	public void AddService(String serviceID, ServiceData service) {
		// An existing entry under the same id is replaced.
		serviceDict.put(serviceID, service);
	}

	/**
	 * The new id is unplanned_taskChar + riyousyaID + kaigosya_id + the current time as
	 * yyyyMMddHHmmss: prefix "U", user 12 and kaigosya 7 give "U127" followed by 14 digits. A
	 * second call for the same pair within the same second yields the same id, and AddService
	 * replaces the first entry.
	 */
	public String MakeServiceData(int riyousyaID, String riyousya_card, boolean withTime, String unplanned_taskChar, String checkItemsKey, int checkItemPrintId) {

			ServiceData wService = new ServiceData(connIndex); //新規作成

			wService.riyousya_id = riyousyaID;
			wService.riyousya_card = riyousya_card;
			wService.kigou = "";
			wService.status = ServiceData.state_incomplete;
			wService.checkItemsKey = checkItemsKey;
			wService.checkItemPrintId = checkItemPrintId;
			wService.unplanned = true;
			
			SimpleDateFormat sdo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US); // 一意のサービスIDとするために日付時刻を利用
			String serviceID =  unplanned_taskChar + Integer.toString(wService.riyousya_id) +  Integer.toString(kaigosya_id) + sdo.format(new Date());

			AddService(serviceID, wService);
			
			return serviceID;
		}
	

	/**
	 * Uses the normal selection, without idouSeikatsuOnly.
	 */
	public void makeSendData(OutputStreamWriter sr) throws IOException {
		makeSendData(sr, false);
	}
		
	public void makeSendData(OutputStreamWriter sr, boolean idouSeikatsuOnly) throws IOException {
        // Writes one CRLF-terminated, tab-separated row per selected service and then an "eof"
        // line; the // N comments count the fields. Rows come out in HashMap order.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Cancelled services are uploaded only when the server advertised server_cancel_reserve in
        // its type-800 flags.
        boolean sendCancelledRecords = ((serverSupportFlags & server_cancel_reserve) != 0);
		for (Map.Entry<String, ServiceData> info : serviceDict.entrySet()) {
			ServiceData service = info.getValue();
			
			// A service is written when it is state_needsync, or state_cancelsync while cancel
			// support is on, or state_incomplete in idouSeikatsuOnly mode. A state_cancelsync
			// service is skipped when bit 0x1 of serverSupportFlags is clear.
			if ((service.status != ServiceData.state_needsync) &&
				(!sendCancelledRecords || (service.status != ServiceData.state_cancelsync)) &&
				(!idouSeikatsuOnly || (service.status != ServiceData.state_incomplete))
				) continue;
			
			// A planned service's id goes into the first field; an unplanned one's goes into field
			// 26 instead, and the other slot stays empty.
			if (service.unplanned == false) { // 所定に紐づかない非所定サービス
				sr.write(info.getKey());
			}
			sr.write("\t"); // 2
			if (service.r_start_time != null) {
				sr.write(sdf.format(service.r_start_time));
			}
			// changeTime_Func1 appends ",hour:minute" right after the start time when an adjusted
			// time applies, so the field may read "yyyy-MM-dd HH:mm:ss,10:30".
			if (service.Change_Time_flg != null){
					changeTime_Func1(sr, service.Change_Time_flg, service.Change_Start_Hour, service.Change_Start_Minute);
			}
			sr.write("\t"); // 3
			if (service.r_end_time != null) {
				sr.write(sdf.format(service.r_end_time));
			}
			if (service.Change_Time_flg != null){
				changeTime_Func2(sr, service.Change_Time_flg, service.Change_End_Hour, service.Change_End_Minute);
			}
			sr.write("\t"); // 4
			sr.write(Integer.toString(service.sintai_min));
			sr.write("\t"); // 5
			// Active planned sintai ids come first, then the unplanned r_sintai ids, separated by
			// spaces: a plan of [10 active, 11 inactive] plus r_sintai [12] writes "10 12".
			List<Integer> codes = new ArrayList<Integer>();
			if (service.sintai != null) {
				for (int idx=0; idx<service.sintai.length; idx++) {
					if (service.sintai[idx].active) codes.add(service.sintai[idx].service_id);
				}
			}
			if (service.r_sintai != null) {
				for (int idx=0; idx<service.r_sintai.length; idx++) {
					codes.add(service.r_sintai[idx]);
				}
			}
			while (codes.size() > 0) {
				sr.write(codes.get(0).toString());
				codes.remove(0);
				if (codes.size() > 0) sr.write(" ");
			}
			sr.write("\t"); // 6
			// A null note is replaced by "" on the service itself, and newlines are escaped back
			// to "\n" so they cannot break the tab and CRLF layout.
			if (service.sintaiBikou == null) {
				service.sintaiBikou = "";
			}
			sr.write(service.sintaiBikou.replace("\n", "\\n"));
			sr.write("\t"); // 7
			// 生活援助時間
			sr.write(Integer.valueOf(service.seikatu_min).toString());
			sr.write("\t"); // 8
			codes.clear();
			if (service.seikatu != null) {
				for (int idx=0; idx<service.seikatu.length; idx++) {
					if (service.seikatu[idx].active) codes.add(service.seikatu[idx].service_id);
				}
			}
			if (service.r_seikatu != null) {
				for (int idx=0; idx<service.r_seikatu.length; idx++) {
					codes.add(service.r_seikatu[idx]);
				}
			}
			while (codes.size() > 0) {
				sr.write(codes.get(0).toString());
				codes.remove(0);
				if (codes.size() > 0) sr.write(" ");
			}
			sr.write("\t"); // 9
			if (service.seikatuBikou == null) {
				service.seikatuBikou = "";
			}
			sr.write(service.seikatuBikou.replace("\n", "\\n"));
			sr.write("\t"); // 10
			if (service.bikou == null) {
				service.bikou = "";
			}
			sr.write(service.bikou.replace("\n", "\\n"));
			sr.write("\t"); // 11

			// Vital values of 0 are written as empty fields, so 0 itself cannot be sent.
			if (service.pulse != 0) {
				sr.write(Integer.valueOf(service.pulse).toString());
			}
			sr.write("\t"); // 12
			if (service.bloodPressureL != 0) {
				sr.write(Integer.valueOf(service.bloodPressureL).toString());
			}
			sr.write("\t"); // 13
			if (service.bloodPressureH != 0) {
				sr.write(Integer.valueOf(service.bloodPressureH).toString());
			}
			sr.write("\t"); // 14
			if (service.temperature != 0) {
				sr.write(Float.valueOf(service.temperature).toString());
			}
			sr.write("\t"); // 15

			if (service.fluidIntake != 0) {
				sr.write(Integer.valueOf(service.fluidIntake).toString());
			}
			sr.write("\t"); // 16
			// Health selections are joined with ';', with no separator before the first value.
			List<Integer> healthSelected = new ArrayList<Integer>();
			if ((service.healthSelected != null) && (service.healthSelected.length > 0)) {
				sr.write(Integer.valueOf(service.healthSelected[0]).toString());
				for (int idx=1; idx<service.healthSelected.length; idx++) {
					sr.write(";");
					sr.write(Integer.valueOf(service.healthSelected[idx]).toString());
				}
			}
			sr.write("\t"); // 17
			sr.write(Integer.valueOf(service.adukari).toString());
			sr.write("\t"); // 18
			sr.write(Integer.valueOf(service.kaimono).toString());
			sr.write("\t"); // 19
			// Field 19 is the balance adukari minus kaimono: 5000 and 3200 write 1800.
			sr.write(Integer.valueOf(service.adukari - service.kaimono).toString());
			sr.write("\t"); // 20
			sr.write(Integer.valueOf(service.riyousya_id).toString());
			sr.write("\t"); // 21
			if (service.riyousya_card == null) {
				sr.write("");
			} else {
				sr.write(service.riyousya_card);
			}
			sr.write("\t"); // 22
			sr.write(Integer.valueOf(kaigosya_id).toString());
			sr.write("\t"); // 23
			// kaigosya has to be set, normally by a type-1 line, before anything is sent.
			sr.write(AppCommon.joinStrings(kaigosya.card_id, ","));
			sr.write("\t"); // 24
			// A missing location is sent as "0,0".
			if (service.start_location != null) {
				sr.write(service.start_location);
			} else {
				sr.write("0,0");
			}
			sr.write("\t"); // 25
			if (service.end_location != null) {
				sr.write(service.end_location);
			} else {
				sr.write("0,0");
			}
			sr.write("\t"); // 26
			if (service.unplanned == true) { // 所定に紐づかない非所定サービス
				sr.write(info.getKey());
			}
			sr.write("\t"); // 27
			sr.write(Integer.toString(service.noTag));
			sr.write("\t"); // 28
			// Field 28 is the action: the numeric status in idouSeikatsuOnly mode, otherwise "c"
			// for a cancellation, "e" when a start, end or kigou backup exists or the emergency
			// kasan differs from its backup, and "d" in any other case.
			if (idouSeikatsuOnly) {
				sr.write(Integer.toString(service.status));
			} else if (service.status == ServiceData.state_cancelsync) {
				sr.write("c");
			} else if (
				(service.start_back != null) || (service.end_back != null) || (service.kigou_back != null) ||
				(service.kinkyuu_kasan_back != service.kinkyuu_kasan) 
				) {
				sr.write("e");
			} else {
				sr.write("d");
			}
			sr.write("\t"); // 29
			if (service.bloodPressureL2 != 0) {
				sr.write(Integer.valueOf(service.bloodPressureL2).toString());
			}
			sr.write("\t"); // 30
			if (service.bloodPressureH2 != 0) {
				sr.write(Integer.valueOf(service.bloodPressureH2).toString());
			}
			sr.write("\t"); // 31
			if (service.temperature2 != 0) {
				sr.write(Float.valueOf(service.temperature2).toString());
			}
			sr.write("\t"); // 32
			if (service.pulse2 != 0) {
				sr.write(Integer.valueOf(service.pulse2).toString());
			}
			sr.write("\t"); // 33
			if (service.weight != 0) {
				sr.write(Float.valueOf(service.weight).toString());
			}
			sr.write("\t"); // 34
			if (service.SpO2 != 0) {
				sr.write(Integer.valueOf(service.SpO2).toString());
			}
			sr.write("\t"); // 35
			if (service.respiratoryRate != 0) {
				sr.write(Integer.valueOf(service.respiratoryRate).toString());
			}
			sr.write("\t"); // 36
			// A ServiceData from the constructor always has an mService, so these medical fields
			// are empty only when it was set to null elsewhere.
			if (service.mService != null) {
				sr.write(MakeIryoukasan(service));
			}
			sr.write("\t"); // 37
			if (service.mService != null) {
				sr.write(Integer.valueOf(service.mService.idouTime).toString());
			}
			sr.write("\t"); // 38
			if (service.mService != null) {
				sr.write(Integer.valueOf(service.mService.riha_count).toString());
			}
			sr.write("\t"); // 39
			if (service.mService != null) {
				sr.write(MakeSagakijippi(service));
			}
			sr.write("\t"); // 40
			if (service.mService != null) {
				sr.write(Integer.valueOf(service.mService.sikaku_r).toString());
			}
			sr.write("\t"); // 41
			// Field 41 is the room record, written as record&code;kigou when a serviceCode exists
			// and kigou is non-empty, which is the form the type-5 parser reads.
			if (service.roomServiceRecord != null) {
				if ((service.serviceCode == null) || (service.kigou.length() == 0)) {
					sr.write(service.roomServiceRecord);
				} else {
					sr.write(service.roomServiceRecord + "&" + service.serviceCode + ";" +  service.kigou);
				}
			}
			sr.write("\t"); // 42
			// Field 42 reports "start;end;kigou;flag" when the kigou was backed up or the
			// emergency kasan changed, and only for services that are not room records; the flag
			// is "1" when kinkyuu_kasan is set.
			if (((service.kigou_back != null) || (service.kinkyuu_kasan != service.kinkyuu_kasan_back)) && (service.roomServiceRecord == null)) {
				sr.write(((service.start_time != null) ? sdf.format(service.start_time) : "") + ";" + ((service.end_time != null) ? sdf.format(service.end_time) : "") + ";" + service.kigou + ";" + (service.kinkyuu_kasan ? "1" : "0"));
			}
			sr.write("\t"); // 43
			// 0, the constructor default, is sent as an empty field.
			if (service.edited_seq > 0) {
				sr.write(Integer.valueOf(service.edited_seq).toString());
			}
			sr.write("\t"); // 44
			// Bit 0 of the attention flags carries handover; no other bit is set here.
			int attention_flag = 0;
			if (service.handover == true) {
				attention_flag |= 1;
			}
			sr.write(Integer.valueOf(attention_flag).toString());
			sr.write("\t"); // 45
			if (service.BGL != 0) {
				sr.write(Integer.valueOf(service.BGL).toString());
			}
			sr.write("\t"); // 46
			if (service.AOW != 0) {
				sr.write(Integer.valueOf(service.AOW).toString());
			}
			sr.write("\t"); // 47
			if (service.HR != 0) {
				sr.write(Integer.valueOf(service.HR).toString());
			}
			sr.write("\t"); // 48
			// 送信済みの場合は空欄
			if (service.Mail_Send_Flg == false) {
			    // An empty field means the mail was already sent; the constructor default of true
			    // therefore writes nothing.
			    sr.write("f");
			}
			sr.write("\t"); // 49
			if (service.SPO2_2 != 0) {
				sr.write(Integer.valueOf(service.SPO2_2).toString());
			}
			sr.write("\t"); // 50
			// Start and end no-tag flags as two digits, start first: startNoTag 1 with endNoTag 0
			// writes "10". Any value other than 0 or 1 leaves the field empty.
			String noTagRecord = "";
			if (service.startNoTag == 0 && service.endNoTag == 1) noTagRecord = "01";
			else if (service.startNoTag == 1 && service.endNoTag == 0) noTagRecord = "10"; 
			else if (service.startNoTag == 1 && service.endNoTag == 1) noTagRecord = "11";
			else if (service.startNoTag == 0 && service.endNoTag == 0) noTagRecord = "00";
			sr.write(noTagRecord);
			// Field 51 is always left empty.
			sr.write("\t"); // 51
			sr.write("\t"); // 52
			sr.write(service.tukin_flg ? "t" : "f");
			sr.write("\t"); // 53
			sr.write(Integer.valueOf(service.idou_time).toString());
			sr.write("\t"); // 54
			sr.write(Integer.valueOf(service.train_rate).toString());
			sr.write("\t"); // 55
			sr.write(Integer.valueOf(service.bus_rate).toString());
			sr.write("\t"); // 56
			sr.write(Integer.valueOf(service.parking_rate).toString());
			sr.write("\t"); // 57
			sr.write(Integer.valueOf(service.highway_rate).toString());
			sr.write("\t"); // 58
			sr.write(Double.valueOf(service.mycar_distance).toString());
			sr.write("\t"); // 59
			sr.write(Double.valueOf(service.mybike_distance).toString());
			sr.write("\t"); // 60
			sr.write(service.gyoumu_yotei ? "t" : "f");
			sr.write("\t"); // 61
			
			// Only kasan items that are still active are sent, space-separated; unlike sintai
			// there is no unplanned kasan list.
			codes = new ArrayList<Integer>();
			if (service.kasan != null) {
				for (int idx=0; idx<service.kasan.length; idx++) {
					if (service.kasan[idx].active) codes.add(service.kasan[idx].Kasan_id);
				}
			}
			while (codes.size() > 0) {
				sr.write(codes.get(0).toString());
				codes.remove(0);
				if (codes.size() > 0) sr.write(" ");
			}
			// Each row ends with a tab before the CRLF.
			sr.write("\t");
			sr.write("\r\n");
		}
		// The "eof" line is written even when no service was selected, so an empty upload is just
		// "eof\r\n".
		sr.write("eof");
		sr.write("\r\n");
		sr.flush();
	}
		
	
	/**
	 * Copies one anpi record, looked up by key, into a JSON request tagged with this object's
	 * kaigosya_id. A missing key raises NullPointerException inside the try, so the method returns
	 * null, which Send2AnpiData reports as a failed send.
	 */
	public JSONObject makeSendAnpiData(String key) throws IOException {
		
		try {
			
			JSONObject jsonData = new JSONObject();
			
			int mRiyousya_id		= anpiKakuninServiceDict.get(key).riyousya_id;
			String mAnpi_date		= anpiKakuninServiceDict.get(key).anpi_date;
			String mAnpi_device_time= anpiKakuninServiceDict.get(key).anpi_device_time;
			int mAnpi_stat			= anpiKakuninServiceDict.get(key).anpi_stat;
			String mAnpi_memo		= anpiKakuninServiceDict.get(key).anpi_memo;
			
			jsonData.put("kaigosya_id", 		kaigosya_id);
			jsonData.put("riyousya_id",			mRiyousya_id);
			jsonData.put("anpi_date",			mAnpi_date);
			jsonData.put("device_time",			mAnpi_device_time);
			jsonData.put("anpi_stat",			mAnpi_stat);
			jsonData.put("anpi_memo",			mAnpi_memo);
			jsonData.put("api_action",			"put:anpi_kakunin_kiroku");
			
			return jsonData;
			
		} catch (JSONException e) {
			e.printStackTrace();
			Log.d("dev_test", "failed json file...JSONExc");
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("dev_test", "failed json file...GenericExc");
		}
		return null;
	}

	/**
	 * Writes extraTime followed by one 0/1 per item, space-separated; this is the same format the
	 * type-2 parser reads from s[9], for example "30 1 0 1".
	 */
	private String MakeIryoukasan(ServiceData service_data) {
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(Integer.valueOf(service_data.mService.extraTime).toString());
		for(int i = 0; i < service_data.mService.items.length; i++) {
			sbuf.append(" ");
			sbuf.append(service_data.mService.items[i] ? "1" : "0");
		}
		return sbuf.toString();
	}
	
	/**
	 * Each entry becomes "1 code q0 q2 q1;" with the quantity placed in the slot for kubunn 0, 2
	 * or 1 and zeros elsewhere. kubunn 2, code X and suuryou 4 give "1 X 0 4 0;". A kubunn outside
	 * 0 to 2 writes three zeros.
	 */
	private String MakeSagakijippi(ServiceData service_data)
	{
		int kubun;
		int tanka2;
		int tanka3;
		StringBuffer sbuf = new StringBuffer();
		
		if(service_data.mService != null){
			if(service_data.mService.sagakujippi.size() > 0){
				for(MedicalAddInfo medical : service_data.mService.sagakujippi){
					sbuf.append("1").append(" ");		// 常時レコード固定値1
					sbuf.append(medical.code).append(" ");
					if(medical.kubunn == 0){
						kubun = medical.suuryou;	// 区分==0の品目_数量
					}else{
						kubun = 0;
					}
					sbuf.append(kubun).append(" ");
					if(medical.kubunn == 2){
						tanka2 = medical.suuryou;	// 区分==2の品目_数量
					}else{
						tanka2 = 0;
					}
					sbuf.append(tanka2).append(" ");
					if(medical.kubunn == 1){
						tanka3 = medical.suuryou;	// 区分==1の品目_数量
					}else{
						tanka3 = 0;
					}
					sbuf.append(tanka3).append(";");
				}
			}
		}
		return sbuf.toString();
	}
	
	
	// サーバーへ実績データをアップロードする
	public String SendToServer(String url, File zipfile) {
		// Posts the file as multipart to this connection's data-put URL with the auth code as the
		// query and kaigosya_id as a form value. The url argument ("start" or "data" in this
		// class) goes to HttpMultipartSender with the file and is not the address. It returns the
		// reply with each line ending in "\n", or null on an I/O failure, which callers count as a
		// failed send.
		try {
			Map<String, String> data = new HashMap<String, String>();
			data.put("kaigosya_id", String.valueOf(kaigosya_id));
			long filesize = zipfile.length();
			String urlDataPut = AppCommon.getUrlDataPut(connIndex) + getAuthCode("?");
			URL httpUrl = new URL(urlDataPut);
			HttpURLConnection conn = (HttpURLConnection)httpUrl.openConnection();
			try {
				// 添付データが 150 KB 以上の場合には，接続タイムアウト時間を 10 秒に変更する
				if (filesize >= 150 * 1024) {
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
				} else {
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
				}
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				HttpMultipartSender.sendMultipart(conn, url, zipfile, data);
				StringBuffer buf = new StringBuffer();
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					buf.append(line + "\n");
				}
				return buf.toString();
			} finally {
				conn.disconnect();
			}
		} catch (MalformedURLException e) {
			 e.printStackTrace();
		} catch (ProtocolException e) {
			 e.printStackTrace();
		} catch (IOException e) {
			 e.printStackTrace();
		}
		return null;
	}
	
	// anpiサーバーから本日の安否確認記録を取得する
	public Map<String, String> ReceiveToAnpiServer(int riyousyaID, int userDataSeq) {
		// Asks logica_anpi_get.php for today's record, using the device date as yyyy-MM-dd, for
		// this kaigosya_id and the given riyousya. The URL and auth code come from the userDataSeq
		// connection rather than connIndex.
		try {
			Map<String, String> data = new HashMap<String, String>();
			Map<String, String> status = new HashMap<String, String>();
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPAN);
			// anpi_date として本日の日付を使用
			String sdf_calendar = sdf.format(calendar.getTime());

			String urlAnpiServer = AppCommon.getUrlRoot(userDataSeq) + "logica_anpi_get.php?kid=" + kaigosya_id;
			URL httpUrlAnpiServer = new URL(urlAnpiServer);
			HttpURLConnection connAnpi = (HttpURLConnection)httpUrlAnpiServer.openConnection();
			try{
				data.put("code", AppCommon.getClientAuthCode(userDataSeq));
				data.put("riyousya_id", String.valueOf(riyousyaID));
				data.put("anpi_date", sdf_calendar);
				data.put("api_action", "get:anpi_kakunin_kiroku");
				connAnpi.setRequestMethod("POST");
				connAnpi.setDoInput(true);
				connAnpi.setDoOutput(true);
				connAnpi.setUseCaches(false);
				HttpMultipartSender.sendMultipart(connAnpi, null, null, data);
				StringBuffer buffAnpi = new StringBuffer();
				BufferedReader readerAnpi = new BufferedReader(new InputStreamReader(connAnpi.getInputStream()));
				String lineAnpi;
				while ((lineAnpi = readerAnpi.readLine()) != null) {
					buffAnpi.append(lineAnpi + "\n");
				}
				// 取得 JSON データへの解析
				try {
					JSONObject json_data = new JSONObject(buffAnpi.toString());
					// A missing status key throws JSONException and the method returns null.
					// Status 0 returns either the lock message or every record field with defaults
					// of "" and 0; any other status returns only status_message.
					int status_code = json_data.getInt("status");
					if (status_code == 0) {
						boolean anpi_lock = json_data.getBoolean("anpi_lock");
						if(anpi_lock) {
							status.put("anpi_lock", String.valueOf(anpi_lock));
							status.put("status_message", "本日の安否確認は完了しています");
						}
						else{
							String key_value_anpi_time = "";
							int 	key_value_anpi_stat = 0;
							String key_value_anpi_memo = "";
							String key_value_anpi_date = "";
							String key_value_riyousya_name = "";

							if (json_data.has("anpi_time")) {
								key_value_anpi_time = json_data.getString("anpi_time");
							}
							if (json_data.has("anpi_stat")) {
								key_value_anpi_stat = json_data.getInt("anpi_stat");
							}
							if (json_data.has("anpi_memo")) {
								key_value_anpi_memo = json_data.getString("anpi_memo");
							}
							if (json_data.has("anpi_date")) {
								key_value_anpi_date = json_data.getString("anpi_date");
							}
							if (json_data.has("riyousya_name")) {
								key_value_riyousya_name = json_data.getString("riyousya_name");
							}

							status.put("anpi_lock", String.valueOf(anpi_lock));
							status.put("anpi_time", key_value_anpi_time);
							status.put("anpi_stat", String.valueOf(key_value_anpi_stat));
							status.put("anpi_memo", key_value_anpi_memo);
							status.put("anpi_date", key_value_anpi_date);
							status.put("riyousya_name", key_value_riyousya_name);
							status.put("status_message", "OK");
						}
					} else {
						String status_message;
						if (json_data.has("status_message")) {
							status_message = json_data.getString("status_message");
						} else {
							status_message = "内部エラーの発生";
						}
						status.put("status_message", status_message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					return null;
				}
			} finally {
				connAnpi.disconnect();
			}
			return status;
		} catch (MalformedURLException e) {
			 e.printStackTrace();
			 return null;
		} catch (ProtocolException e) {
			 e.printStackTrace();
			 return null;
		} catch (IOException e) {
			 e.printStackTrace();
			 return null;
		}
	}
	
	/**
	 * Posts the file to logica_anpi_put.php on the userDataSeq connection and returns status and
	 * status_message. A reply without status yields "-1", and an I/O or JSON failure returns an
	 * empty map, which callers also treat as status -1.
	 */
	public Map<String, String> SendToAnpiServer(String url, File zipfile, final int userDataSeq) {
		Map<String, String> data = new HashMap<String, String>();
		Map<String, String> response = new HashMap<String, String>();
		try {
			String urlRootAnpi = AppCommon.getUrlRoot(userDataSeq) + "logica_anpi_put.php?kid=" + kaigosya_id;
			URL httpUrl = new URL(urlRootAnpi);
			HttpURLConnection conn = (HttpURLConnection)httpUrl.openConnection();

			try{
				data.put("code", AppCommon.getClientAuthCode(userDataSeq));

				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				HttpMultipartSender.sendMultipart(conn, url, zipfile, data);
				StringBuffer buf = new StringBuffer();
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					buf.append(line + "\n");
				}

				try {
					JSONObject jsonData = new JSONObject(buf.toString());

					int status = -1;
					if (jsonData.has("status")) {
						status = jsonData.getInt("status");
					}

					String status_message = "サーバー側からのメッセージ取得に失敗";
					if (jsonData.has("status_message")) {
						status_message = jsonData.getString("status_message");
					}

					// The 0, 100 and default branches store the same two entries; callers such as
					// SendIfNeedAnpiDataCancellble tell the cases apart by the status value.
					switch (status) {
						// 正常処理
						case 0:
							response.put("status", String.valueOf(0));
							response.put("status_message", status_message);
							break;
						case 100:
							response.put("status", String.valueOf(100));
							response.put("status_message", status_message);
							break;
						// サーバーからのエラーメッセージ
						default:
							response.put("status", String.valueOf(status));
							response.put("status_message", status_message);
							break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} finally {
				conn.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Same selection pattern as setService but for anpi records: service_id is set even on
	 * failure, and an unknown user falls back to key 0.
	 */
	public boolean setAnpiService(String serviceID) {
		service_id = serviceID;
		anpiKakuninData = anpiKakuninServiceDict.get(serviceID);
		if (anpiKakuninData == null) return false;
		riyousya_id = anpiKakuninData.riyousya_id;
		riyousya = riyousyaDict.get(riyousya_id);
		if ((riyousya == null) && (riyousya_id != 0))
			// 利用者が未定ならデフォルトを検索する
			riyousya = riyousyaDict.get(0);
		return true;
	}
	
	/**
	 * Replaces any record already stored under the same id.
	 */
	public void AddAnpiService(String anpiService_id, AnpiKakuninData anpi_data) {
		anpiKakuninServiceDict.put(anpiService_id, anpi_data);
	}
	
	/**
	 * Builds an unplanned, incomplete anpi record from the map that ReceiveToAnpiServer returns. A
	 * missing anpi_lock means false and a missing anpi_stat means 0, but a present, non-numeric
	 * anpi_stat throws. Creating the AnpiKakuninData also writes this object's connIndex and
	 * clears its service_id (see that constructor).
	 */
	public String MakeAnpiServiceData(int riyousyaID, String sdf_calendar_kaishi_bunn, Map<String, String> anpi_kakunin_kiroku) {
		AnpiKakuninData anpi_data = new AnpiKakuninData(connIndex);
		anpi_data.riyousya_id = riyousyaID;
		anpi_data.riyousya_name = anpi_kakunin_kiroku.get("riyousya_name");
		anpi_data.status = AnpiKakuninData.state_incomplete;
		anpi_data.unplanned = true;
		anpi_data.anpi_lock = (anpi_kakunin_kiroku.containsKey("anpi_lock"))?Boolean.valueOf(anpi_kakunin_kiroku.get("anpi_lock")):false;
		anpi_data.anpi_stat = (anpi_kakunin_kiroku.containsKey("anpi_stat"))?Integer.valueOf(anpi_kakunin_kiroku.get("anpi_stat")):0;
		anpi_data.anpi_time = anpi_kakunin_kiroku.get("anpi_time");
		anpi_data.anpi_memo = anpi_kakunin_kiroku.get("anpi_memo");
		anpi_data.anpi_date = anpi_kakunin_kiroku.get("anpi_date");
		anpi_data.status_msg = anpi_kakunin_kiroku.get("status_message");
		// 利用者IDの連結
		String	afterMstr = Integer.toString(riyousyaID);
		// The id is the caller's prefix followed by the user id, so prefix "P" and user 12 give
		// "P12"; a second call with the same pair replaces the earlier record.
		String	newServiceID = sdf_calendar_kaishi_bunn + afterMstr;
		// 計画外サービス
		this.AddAnpiService(newServiceID, anpi_data);
		return newServiceID;
	}

	// ----------------------------------
	// サーバーから、端末の時刻とサーバー時刻のずれが許容範囲内であるか否かのフラグを取得する
	public Map<String, String> ReceiveToDiffServerTimeFlg(int kaigosya_id, final int userDataSeq) {
		// Sends the device time as yyyy-MM-dd HH:mm:ss to check_server_time.php and returns
		// status, is_valid_time and server_time as strings. It returns null when any of the three
		// keys is missing or on any exception. The kaigosya_id parameter shadows the field of the
		// same name.
		try {
			Map<String, String> data = new HashMap<String, String>();
			Map<String, String> response = new HashMap<String, String>();
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.JAPAN);
			String sdf_calendar = sdf.format(calendar.getTime());

			String urlCGIroot = AppCommon.getUrlRoot(userDataSeq);
			String urlCheckServerTime = urlCGIroot + "check_server_time.php";
			URL httpUrl = new URL(urlCheckServerTime);
			HttpURLConnection conn = (HttpURLConnection)httpUrl.openConnection();

			try{
				data.put("code", AppCommon.getClientAuthCode(userDataSeq));
				data.put("kaigosya_id", String.valueOf(kaigosya_id));
				data.put("device_time", sdf_calendar);

				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				HttpMultipartSender.sendMultipart(conn, null, null, data);
				StringBuffer buf = new StringBuffer();
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					buf.append(line + "\n");
				}

				try {
					JSONObject jsonData = new JSONObject(buf.toString());
					int status = jsonData.getInt("status");
					boolean is_valid_time = jsonData.getBoolean("is_valid_time");
					String server_time_from_php = jsonData.getString("server_time");

					response.put("status", String.valueOf(status));
					response.put("is_valid_time", String.valueOf(is_valid_time));
					response.put("server_time", server_time_from_php);
					return response;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} finally {
				conn.disconnect();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (ProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// -------- 　特記事項写真送信 ------
	protected String SendPict(String... strings) {

		// The arguments are the URL, yotei id, tokki number, kaigosya id, file path, a "date:
		// <value>" string and an image number. The picture counts as accepted when status or file
		// is "ok": Pict_Sent_Check becomes true and the echoed yotei_id is returned. Otherwise the
		// status text, or "NoData", is returned with the flag false, and I/O failures return
		// "catchException".
		try {
			String url = strings[0];
			Calendar calendar = Calendar.getInstance();
			SimpleDateFormat jp = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat jt = new SimpleDateFormat("HH:mm:ss");
			jp.format(calendar.getTime());
			jt.format(calendar.getTime());

			String Pict_jvdate 		= strings[5];
			// 画像の撮影時間に　＋09:00を付加する
			Pict_jvdate += "+09:00";
			// "+09:00" is appended and the text is split on "date: ", taking the second piece, so
			// "date: X" becomes "X+09:00". strings[5] therefore has to contain "date: ", or
			// indexing the split fails.
			String[] strDate = Pict_jvdate.split("date: ",0);
			Map<String, String> data = new HashMap<String, String>();

				data.put("files_youto",		"tokkijikou");
				data.put("files_type",		"jpg");
				data.put("yotei_id",		strings[1]);
				data.put("tokki_no",		strings[2]);
				data.put("kaigosya_id",		strings[3]);
				data.put("date",strDate[1]);
				// image_no is sent only when AppCommon enables multiple images per tokki;
				// otherwise strings[6] is ignored.
				if(AppCommon.hasMultipleTokkiImageFeatures()) {
					data.put("image_no",strings[6]);
				}

			String filename = strings[4];
			File file = new File(filename);
			long filesize = file.length();
			URL httpUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)httpUrl.openConnection();
			try {
				conn.setConnectTimeout(5000);
				// 添付データ送信時に 800 KB 以上の場合には，タイムアウト時間を 15 秒に変更する
				if (800 * 1024 > filesize) {
					conn.setReadTimeout(10000);
				} else {
					conn.setReadTimeout(15000);
				}
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				HttpMultipartSender.sendMultipart(conn, "files1", file, data);
				StringBuffer buf = new StringBuffer();
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while ((line = reader.readLine()) != null) {
					buf.append(line + "\n");
				}
				// 解析に失敗した項目は "NoData" のまま判定する
				String status_pict = "NoData";
				String back_file = "NoData";
				String back_yotei_id = "NoData";
				try {
					JSONObject jsonObject = new JSONObject(buf.toString());
					status_pict = jsonObject.getString("status");
					jsonObject.getString("parameters");
					back_file = jsonObject.getString("file");
					// データベースへの書き込みはうまくいったか
					String back_db = jsonObject.getString("db");
					// 流しているファイルが予定の上限の大きさより大きくなっていないか
					String back_size_limit = jsonObject.getString("size_limit");
					// ファイルを保存できる容量が存在していたか
					String back_storage = jsonObject.getString("storage");
					back_yotei_id = jsonObject.getString("yotei_id");
					String back_jisseki_id = jsonObject.getString("jisseki_id");
				} catch (JSONException e) {
					e.printStackTrace();
					Pict_Sent_Check = false;
				}
				// status is checked first and file second. A reply whose later keys were missing
				// still counts as accepted when status or file had been read as "ok" before the
				// parse failed.
				if(status_pict.equals("ok")){
					Pict_Sent_Check = true;
					return back_yotei_id;
				}else if(back_file.equals("ok")){
					Pict_Sent_Check = true;
					return back_yotei_id;
				}else{
					Pict_Sent_Check = false;
					return status_pict;
				}
			} catch (IOException e) {
				 e.printStackTrace();
				Pict_Sent_Check = false;
			} finally {
				conn.disconnect();
			}
		} catch (MalformedURLException e) {
			 e.printStackTrace();
			Pict_Sent_Check = false;
		} catch (ProtocolException e) {
			 e.printStackTrace();
			Pict_Sent_Check = false;
		} catch (IOException e) {
			 e.printStackTrace();
			Pict_Sent_Check = false;
		}
		return "catchException";
   }

    /**
     * サービス開始情報生成
     *
     * @throws FileNotFoundException
     */
    public String Send2Start(final Context context, final String card_serial)
            throws FileNotFoundException {
        // Writes start.txt with one row: the service id (empty for an unplanned service, whose id
        // goes last instead), r_start_time, riyousya_id, the card serial, kaigosya_id, its cards
        // and start_location, then "eof". setService must have selected a service that exists in
        // serviceDict.
        String service_id_a = service_id;
        final SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");

        // 予定外サービスの場合、サービスIDは最終項目に設定する
        String unplanedServiceId= "";
        if (serviceDict.get(service_id).unplanned == true){
            unplanedServiceId= service_id_a;
            service_id_a = "";
        }
        // サービス開始ログ作成
        FileOutputStream fos = context.openFileOutput("start.txt",
                Context.MODE_PRIVATE);
        OutputStreamWriter out = new OutputStreamWriter(fos);
        try {
            // A null r_start_time makes format throw inside this try, so "" is returned and
            // nothing is posted.
            out.write(service_id_a
                    + "\t"
                    + sdf.format(service.r_start_time)
                    + "\t"
                    + Integer.valueOf(riyousya_id).toString()
                    + "\t" + card_serial
                    + "\t"
                    + Integer.valueOf(kaigosya_id).toString()
                    + "\t" + AppCommon.joinStrings(kaigosya.card_id, ",") + "\t"
                    + service.start_location + "\t" + unplanedServiceId +
                    "\r\n");
            out.write("eof\r\n");
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // サービス開始ログ送信
        String result = "";
        final File start = new File(context.getFilesDir() + "/start.txt");
        if (start.isFile() == true) {
            result = SendToServer("start", start);
            // sendStartData records whether the upload got any reply at all, not whether the reply
            // reported success.
            serviceDict.get(service_id).sendStartData =
                    ((result != null) ? true :
                            false);
        }
        return result;
    }

    /**
     * サービス開始情報生成（未実施用）
     *
     * @throws FileNotFoundException
     */
    public String Send2SyncStart(final Context context,
                                 final String card_serial, String sync_service_id)
            throws FileNotFoundException {
        // Sends the start row for sync_service_id, or for the current service when it is null, and
        // returns "" when that id is unknown. The user id falls back to this object's riyousya_id
        // when the service has none. Unlike Send2Start it does not set sendStartData.
        if(sync_service_id == null){
            sync_service_id = this.service_id;
        }
        final SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss");
        ServiceData sync_svc = serviceDict.get(sync_service_id);
        if (sync_svc == null) {
            return "";
        }
        int userId = (sync_svc.riyousya_id != 0 ? sync_svc.riyousya_id : riyousya_id);
        String unplanedServiceId= "";
        if (serviceDict.get(sync_service_id).unplanned == true){
            unplanedServiceId= sync_service_id;
            sync_service_id = "";
        }
        // サービス開始ログ作成
        FileOutputStream fos = context.openFileOutput("start.txt",
                Context.MODE_PRIVATE);
        OutputStreamWriter out = new OutputStreamWriter(fos);
        try {
            out.write(sync_service_id
                    + "\t"
                    + sdf.format(sync_svc.r_start_time)
                    + "\t"
                    + Integer.valueOf(userId).toString()
                    + "\t" + card_serial
                    + "\t"
                    + Integer.valueOf(kaigosya_id).toString()
                    + "\t" + AppCommon.joinStrings(kaigosya.card_id, ",") + "\t"
                    + sync_svc.start_location + "\t" + unplanedServiceId +
                    "\r\n");
            out.write("eof\r\n");
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }

        // サービス開始ログ送信
        String result = "";
        final File start = new File(context.getFilesDir() + "/start.txt");
        if (start.isFile() == true) {
            result = SendToServer("start", start);
        }
        return result;
    }

    /**
     * キャンセルされたサービスの開始情報を未実施として再送信
     * @param context
     * @param card_serial
     */
    public void resendStartDataForCancelService(final Context context,
                                                final String card_serial)  {
        // Resends the start row of every cancelled service awaiting sync whose start was never
        // reported. Because Send2SyncStart leaves sendStartData false, each call sends them again;
        // a FileNotFoundException from writing start.txt skips only that service.
        if (serviceDict == null || serviceDict.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<String, ServiceData>> iterator = serviceDict.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ServiceData> entry = iterator.next();
            ServiceData svc = entry.getValue();
            String service_id = entry.getKey();
            if (!svc.sendStartData && svc.status == ServiceData.state_cancelsync) {
                try {
                    Send2SyncStart(context, card_serial, service_id);
                } catch (FileNotFoundException e) {}
            }
        }
    }

    /**
     * 施術内容生成
     *
     * @param context
     * @throws IOException
     */
    public String Send2Data(final Context context) throws IOException {
        // 施術内容ファイル作成
        FileOutputStream fos = context.openFileOutput("data.txt",
                Context.MODE_PRIVATE);
        // Writes data.txt as UTF-8 through makeSendData and closes it before posting, so the file
        // is complete when it is uploaded. It returns the raw reply, or null on failure.
        OutputStreamWriter out = new OutputStreamWriter(fos, "utf-8");
        try {
            makeSendData(out);
        } finally {
            out.close();
        }

        // 施術内容送信
        final File data = new File(context.getFilesDir() + "/data.txt");

        return SendToServer("data", data);
    }

    /**
     * 写真付きの特記事項送信.
     *
     * @param context Context.
     * @return 送信結果（true or false）
     * @throws IOException
     */
    public String Send2PictData(final Context context) throws IOException {
        // 現在選択されているサービスのIDが取得できなかった場合。
        if (null == service_id)
            return "true";
        // For each tokki slot j, lists the stored images for (connIndex, service_id, j) and sends
        // them only if at least one opens. After a fully accepted slot, its files are deleted and
        // a marker file "【connIndex】service_id#j.dummy" is written. A refused slot stops the
        // remaining slots, and the result is Pict_Sent_Check as "true" or "false". When service_id
        // is null it returns "true" without sending anything.
        final int tokkiCount = tokkiTitles.length;

        for (int j = 0; j < tokkiCount; j++) {
            final List<String> fileList = TokkiImageUtility.getAllImageFromStorage(context,
                "" + connIndex, service_id,j + "");
            // 送信可能かチェック,開けるファイルが一つもない場合は送信処理は走らない
            Boolean isValid = false;
            InputStream fis = null;
            for (int i = 0; i < fileList.size(); i++) {
                try {
                    fis = context.openFileInput(fileList.get(i));
                    isValid = true;
                } catch (final FileNotFoundException e) {
                    isValid = false;
                    // A listed file that cannot be opened counts as nothing left to send for it.
                    Pict_Sent_Check = true;
                } finally {
                    if (null != fis) {
                        try {
                            fis.close();
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (isValid) {
                    break;
                }
            }
            if (isValid) {
                for (int i = 0; i < fileList.size(); i++) {
                    final String uploadUrl = AppCommon
                            .getUrlRoot(connIndex)
                            + "logica_file_put.php";
                    final int pictureIndex = TokkiImageUtility
                            .getIndexFromFileName(fileList.get(i));
                    Filepath = context.getFilesDir().getPath()
                            + "/" + fileList.get(i);
                    // The EXIF DateTime becomes "date: <value>", which is the form SendPict splits
                    // on.
                    String create_date = null;
                    try {
                        final ExifInterface exif = new ExifInterface(
                                Filepath);

                        create_date = String.format("date: %s",
                                exif.getAttribute(ExifInterface.TAG_DATETIME));
                    } catch (final IOException e) {
                        e.printStackTrace();
                        create_date = null;
                    }
                    // 送信
                    Pict_Sent_Check = false;
                    final String sent = SendPict(uploadUrl, service_id,
                            Integer.toString(j), Integer.toString(kaigosya_id),
                            Filepath, create_date, "" + pictureIndex);
                    // A "catchException" result or a refused file stops the remaining files of
                    // this tokki, so the deletion step below keeps them all for a later send.
                    if (sent.equals("catchException") || !Pict_Sent_Check)
                        break;
                }
                if (Pict_Sent_Check) {
                    for (int i = 0; i < fileList.size(); i++) {
                        // ファイル削除
                        context.deleteFile(fileList.get(i));
                    }
                    FileOutputStream fos = null;
                    try {
                        // ダミーファイル作成
                        fos = context.openFileOutput("【"
                                + String.valueOf(connIndex) + "】"
                                + service_id + "#"
                                + Integer.toString(j) + ".dummy", Context.MODE_PRIVATE);
                        fos.write("dummy".getBytes());
                    } catch (final FileNotFoundException e) {
                        // ダミーファイルが作成できない場合は何もしない
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (final IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    // 送信に失敗した場合は以降の特記事項を送信しない
                    break;
                }
            } else {
                // A slot with no openable image counts as successful, so later slots still run.
                Pict_Sent_Check = true;
            }
        }
        // When tokkiTitles is empty no slot runs and Pict_Sent_Check keeps its previous value;
        // "false" is returned only while it is still null.
        if(Pict_Sent_Check != null){
            return String.valueOf(Pict_Sent_Check);
        }
        return "false";
    }

    /**
     * 写真付きの特記事項送信(連続サービス).
     *
     * @param context Context.
     * @return String
     * @throws IOException
     */
    public String ContinuSend2PictData(final Context context) throws IOException {
        // Same upload as Send2PictData, but for every id in continuServiceIds, read with keys 0 to
        // size-1, so the ids must be stored under consecutive keys from 0. Each file is deleted
        // and the marker written right after it is accepted, and a "catchException" result stops
        // all further services. continuServiceIds is cleared at the end even after a failure, and
        // a null check result is returned as "true".
        String sent = "_OK_";
        for(int svc_cnt = 0; svc_cnt < continuServiceIds.size(); svc_cnt++){
            if(sent.equals("catchException")) break;
            final int tokkiCount = tokkiTitles.length;

            for (int j = 0; j < tokkiCount; j++) {
                if(sent.equals("catchException")) break;
                final List<String> fileList = TokkiImageUtility.getAllImageFromStorage(context,
                        "" + connIndex, continuServiceIds.get(svc_cnt),j + "");
                // 送信可能かチェック,開けるファイルが一つもない場合は送信処理は走らない
                Boolean isValid = false;
                InputStream fis = null;
                for (int i = 0; i < fileList.size(); i++) {
                    try {
                        fis = context.openFileInput(fileList.get(i));
                        isValid = true;
                    } catch (final FileNotFoundException e) {
                        isValid = false;
                    } finally {
                        if (null != fis) {
                            try {
                                fis.close();
                            } catch (final IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (isValid) {
                        break;
                    }
                }
                if (isValid) {
                    for (int i = 0; i < fileList.size(); i++) {
                        final String uploadUrl = AppCommon
                                .getUrlRoot(connIndex)
                                + "logica_file_put.php";
                        final int pictureIndex = TokkiImageUtility
                                .getIndexFromFileName(fileList.get(i));
                        Filepath = context.getFilesDir().getPath()
                                + "/" + fileList.get(i);
                        String create_date = null;
                        try {
                            final ExifInterface exif = new ExifInterface(
                                    Filepath);

                            create_date = String.format("date: %s",
                                    exif.getAttribute(ExifInterface.TAG_DATETIME));
                        } catch (final IOException e) {
                            e.printStackTrace();
                            create_date = null;
                        }
                        // 送信
                        Pict_Sent_Check = false;
                        sent = SendPict(uploadUrl, continuServiceIds.get(svc_cnt),
                                Integer.toString(j), Integer.toString(kaigosya_id),
                                Filepath, create_date, "" + pictureIndex);
                        if (sent.equals("catchException") || !Pict_Sent_Check)
                            break;
                        // 送信済みファイル削除
                        context.deleteFile(fileList.get(i));
                        FileOutputStream fos = null;
                        try {
                            // ダミーファイル作成
                            fos = context.openFileOutput("【"
                                    + String.valueOf(connIndex) + "】"
                                    + continuServiceIds.get(svc_cnt) + "#"
                                    + Integer.toString(j) + ".dummy", Context.MODE_PRIVATE);
                            fos.write("dummy".getBytes());
                        } catch (final FileNotFoundException e) {
                            // ダミーファイルが作成できない場合は何もしない
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (final IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } else {
                    Pict_Sent_Check = true;
                }
            }
        }
        if(continuServiceIds.size() > 0) continuServiceIds.clear();
        if(Pict_Sent_Check != null){
            return String.valueOf(Pict_Sent_Check);
        }
        return "true";
    }

    /**
     * anpi用
     *
     * @param context
     * @param connindex
     * @param cardId
     * @return 送信結果
     * @throws IOException
     */
    public Map<String, String> Send2AnpiData(final Context context, final int connindex,
                                             final String cardId) throws IOException {
        // cardId is used as the anpiKakuninServiceDict key, and connindex selects the connection
        // SendToAnpiServer posts to. When makeSendAnpiData returns null, only status_message is
        // returned, so callers see status -1.
        final JSONObject esultString = new JSONObject();

        // 送信データファイル作成
        final FileOutputStream fos = context.openFileOutput("data.json",
                Context.MODE_PRIVATE);
        final OutputStreamWriter out = new OutputStreamWriter(fos, "utf-8");
        final File start = new File(context.getFilesDir() + "/data.json");

        final Map<String, String> mapResult = new HashMap<String, String>();
        JSONObject jsonobject;
        try {

            jsonobject = makeSendAnpiData(cardId);

        } catch (final Throwable e) {
            // 生成に失敗した場合は空のJSONを書き込む
            out.write(esultString.toString());
            out.close();
            throw e;
        }
        if (jsonobject != null) {
            out.write(jsonobject.toString());
            out.close();
            // 送信データ送信
            return SendToAnpiServer("data", start, connindex);
        }
        mapResult.put("status_message", "データの送信に失敗しました");
        return mapResult;
    }

    /**
     * 同期で画像を送信するメソッド.
     *
     * @param context アプリケーションコンテキスト
     *
     * @return 画像送信に成功したか.
     */
    public Boolean Send2PictIfNeedSync(final Context context) {

        // Collects every state_needsync service into a SparseArray keyed 0, 1, 2 and uploads each
        // one's tokki images slot by slot. After a slot is accepted, its marker file is written
        // first and then its images are deleted. With no pending services the method returns true
        // without any request.
        final SparseArray<String> target_service = new SparseArray<String>();
        final int tokkiCount = tokkiTitles.length;
        final String uploadUrl = AppCommon.getUrlRoot(connIndex)
                + "logica_file_put.php";
        Pict_Sent_Check = true;
        String sent = "_OK_";

        Iterator<Map.Entry<String, ServiceData>> it = serviceDict.entrySet().iterator();
        int cnt = 0;
        while (it.hasNext()) {
            Map.Entry<String, ServiceData> entry = it.next();
            if (entry.getValue().status == ServiceData.state_needsync) {
                target_service.put(cnt, entry.getKey());
                cnt++;
            }
        }

        for (int svc_id = 0; svc_id < target_service.size(); svc_id++) {
            if(sent.equals("catchException")) break;

            for (int j = 0; j < tokkiCount; j++) {
                if(sent.equals("catchException")) break;
                try {
                    if (target_service.valueAt(svc_id) == null) {
                        throw new FileNotFoundException();
                    }
                    final String serviceId = target_service.valueAt(svc_id);
                    final List<String> fileList = TokkiImageUtility.getAllImageFromStorage
                        (context, "" + connIndex, serviceId, j + "");

                    for (int i = 0; i < fileList.size(); i++) {
                        final String fileName = fileList.get(i);
                        // A listed file that no longer exists throws FileNotFoundException, which
                        // the catch below treats as already sent, with no marker and no deletion.
                        final InputStream is = context.openFileInput(fileName);
                        String pictureIndex = TokkiImageUtility.getIndexFromFileName(fileName)+"";
                        final String filePath = context.getFilesDir().getPath() + "/" + fileName;

                        // 画像撮影日時を取得
                        final ExifInterface exif = new ExifInterface(filePath);
                        final String create_date = String.format("date: %s", exif.getAttribute(ExifInterface.TAG_DATETIME));

                        sent = SendPict(uploadUrl, serviceId, "" + j, "" + kaigosya_id, filePath, create_date, pictureIndex);
                        // 送信完了 切断
                        is.close();
                        // A refused file stops the tokki, so its files are all kept for a later send.
                        if (!Pict_Sent_Check) break;
                    }

                    // 送信に失敗した場合は以降の特記事項を送信しない
                    if (!Pict_Sent_Check) {
                        // This break leaves only the current service's slots; the outer loop goes
                        // on to the next pending service unless SendPict returned
                        // "catchException".
                        break;
                    }

                    // ダミーファイル作成
                    FileOutputStream fos = context.openFileOutput("【"
                            + String.valueOf(connIndex) + "】"
                            + serviceId + "#"
                            + Integer.toString(j) + ".dummy", Context.MODE_PRIVATE);
                    fos.write("dummy".getBytes());
                    fos.close();

                    // 画像データを削除
                    for (int i = 0; i < fileList.size(); i++) {
                        // 写真ファイル削除
                        context.deleteFile(fileList.get(i));
                    }
                } catch (final FileNotFoundException e) {
                    e.printStackTrace();
                    // A missing file leaves this slot counted as sent; other exceptions leave
                    // Pict_Sent_Check as SendPict last set it.
                    Pict_Sent_Check = true;
                } catch (final IOException e) {
                    e.printStackTrace();
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return Pict_Sent_Check;
    }

    //FCMの処理
    //送信タイプ
    /*
     0: ログイン時
     1: ユーザログアウト時
     2: 受信確定時
     4: ＰＵＳＨ通知を受けとった時
     5: 送信先URLが変わった時のデバイスのサインアウト
     */
    public static void Send2PushData(final int conId) {
        // Runs on a new thread so that network I/O stays off the caller's thread; nothing is
        // returned, and the outcome shows only in logs and AppCommon.setShowNotifyBoolean. When
        // the stored flag is PUSH_RECEIVE_NOTIFY and the URL saved with the last notification
        // differs from this connection's logica_push_put.php, the request goes to the saved URL as
        // PUSH_ERASE_DEVICE_TOKEN, which signs the device out there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String pushResult = "HTTP_SEND_NG";
                try {
                    boolean is_url_replaced = false;
                    String push_url = AppCommon.getUrlRoot(conId) + "logica_push_put.php";
                    String androidId = AppCommon.getNotifyUniqId();
                    String key = "KEY_CONF_ST_" + androidId;
                    String sendid = "KEY_NOTIFY_" + androidId;
                    String connIdKey = String.valueOf(conId);
                    int iStatusCode = AppCommon.getPushDataFlag(connIdKey);

                    //もし前回取得したURLがあれば、取得したURLにPUSH を送信
                    if (iStatusCode == PUSH_RECEIVE_NOTIFY) {
                        //前回PUSH URLの取得
                        String s_pushUrl = AppCommon.getReceiveFromNotifyURL(sendid);
                        // 送信先が異なる場合は前回取得したURLにPUSH送信
                        if (!push_url.equals(s_pushUrl)) {
                            push_url = s_pushUrl;
                            is_url_replaced = true;
                        }
                    }
                    else {
                        is_url_replaced = false;
                    }
                    //最新ステータスコードの取得
                    if (is_url_replaced) {
                        iStatusCode = PUSH_ERASE_DEVICE_TOKEN;
                    }
                    else {
                        // Without a URL switch the flag is read again, so the action reflects the
                        // latest stored value.
                        iStatusCode = AppCommon.getPushDataFlag(connIdKey);
                    }

                    Map<String, String> pushDataMap = new HashMap<>();
                    String notifyStatusReceive = AppCommon.getNotifyStatusReceive();
                    URL pUrl = new URL(push_url);

                    HttpURLConnection connection = (HttpURLConnection) pUrl.openConnection();

                    // The token request completes asynchronously, so this call still sends the
                    // current, possibly null, token; the new token is used only by later calls.
                    if (AppCommon.getRegistrationToken() == null) {
                        //新規のToken取得
                        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (!task.isSuccessful()) {
                                    if(AppCommon.getInstance() != null){
                                        MyLog.out(AppCommon.getInstance(),
                                                AppCommon.getInstance().getString(R.string.MyLogOutPushNotificationFailedRegTokenReGet));
                                    }
                                    return;
                                }
                                String registrationToken = task.getResult();
                                AppCommon.setRegistrationToken(registrationToken);
                            }
                        });
                    }

                    try {
                        // An unknown flag matches no case, so an empty form is posted.
                        switch (iStatusCode) {
                            case PUSH_TANMATSU_SIGN_IN:
                                pushDataMap.put("action", "sign_in:kaigosya");
                                pushDataMap.put("kaigosya_id", String.valueOf(AppCommon.getCurrentRecord(conId).kaigosya_id));
                                pushDataMap.put("device_token_type", "firebase");
                                pushDataMap.put("device_token", AppCommon.getRegistrationToken());
                                break;
                            case PUSH_TANMATSU_SIGN_OUT:
                                pushDataMap.put("action", "sign_out:kaigosya");
                                pushDataMap.put("kaigosya_id", String.valueOf(AppCommon.getCurrentRecord(conId).kaigosya_id));
                                pushDataMap.put("device_token_type", "firebase");
                                pushDataMap.put("device_token", AppCommon.getRegistrationToken());
                                break;
                            case PUSH_KIDOKU_INFO:
                                pushDataMap.put("action", AppCommon.getNotifyStatusConfirm(key));
                                pushDataMap.put("kaigosya_id", String.valueOf(AppCommon.getCurrentRecord(conId).kaigosya_id));
                                pushDataMap.put("device_token_type", "firebase");
                                pushDataMap.put("device_token", AppCommon.getRegistrationToken());
                                pushDataMap.put("notification_id", AppCommon.getNotifyId());
                                break;
                            case PUSH_RECEIVE_NOTIFY:
                                pushDataMap.put("action", notifyStatusReceive);
                                pushDataMap.put("kaigosya_id", String.valueOf(AppCommon.getCurrentRecord(conId).kaigosya_id));
                                pushDataMap.put("device_token_type", "firebase");
                                pushDataMap.put("device_token", AppCommon.getRegistrationToken());
                                pushDataMap.put("notification_id", AppCommon.getNotifyId());
                                break;
                            case PUSH_ERASE_DEVICE_TOKEN:
                                pushDataMap.put("action", "sign_out:device");
                                pushDataMap.put("kaigosya_id", "0");
                                pushDataMap.put("device_token_type", "firebase");
                                pushDataMap.put("device_token", AppCommon.getRegistrationToken());
                                break;
                            default:
                                break;
                        }
                        HttpMultipartSender.sendMultipart(connection, null, null, pushDataMap);

                        // Only HTTP 200 is parsed. The notification display flag is cleared first
                        // and then set to the server's success value only when the URL was not
                        // switched, so an erase request sent to an old server never enables
                        // notifications.
                        int iRet = connection.getResponseCode();
                        if (iRet == HttpURLConnection.HTTP_OK){
                            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                            StringBuffer res = new StringBuffer();
                            String line = null;
                            while((line = br.readLine()) != null) {
                                res.append(line + "\n");
                            }
                            try {
                                JSONObject json = new JSONObject(res.toString());
                                Boolean success = json.getBoolean("success");
                                AppCommon.setShowNotifyBoolean(false);
                                if (!is_url_replaced) {
                                    AppCommon.setShowNotifyBoolean(success);
                                }
                                if (success.booleanValue()) {
                                    // API接続完了
                                    pushResult = "HTTP_SEND_OK";
                                } else {
                                    Log.d("UserDataBase", "PUSH / ERROR_MESSAGE -- "+ json.getString("message"));
                                    pushResult = "HTTP_SEND_NG";
                                }
                                // 受信確定フラグの送信に失敗した場合はLoggerに出力
                                Context instance = AppCommon.getInstance();
                                if (!success.booleanValue() && iStatusCode == PUSH_KIDOKU_INFO && instance != null) {
                                    MyLog.out(instance,
                                            instance.getString(R.string.MyLogOutPushNotificationFailedSendKidokuFlg));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else{
                            // 408 (client timeout) also clears the display flag; other error codes
                            // leave it as it was.
                            if(iRet == HttpURLConnection.HTTP_CLIENT_TIMEOUT){
                                AppCommon.setShowNotifyBoolean(false);
                            }
                            pushResult = "HTTP_SEND_NG";
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        Log.d("ERROR", "NullPointException...");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("ERROR", "FAILED TO CONNECT/ 通信に失敗 / DETAIL:" + e);
                    } finally {
                        connection.disconnect();
                        Log.d("CONNECTION_RESULT = ", pushResult);
                    }
                } catch (MalformedURLException e) {
                    Log.d("ERROR", "FAILED TO CONNECT/ URLの形式が不正です / DETAIL:" + e);
                    StringWriter ttErr = new StringWriter();
                    e.printStackTrace(new PrintWriter(ttErr));
                    MyLog.out(AppCommon.getInstance(), "SendToPush : " + ttErr.toString());
                } catch (IOException e) {
                    Log.d("ERROR", "FAILED TO CONNECT/ openConnectionに失敗 / DETAIL:" + e);
                    StringWriter ttErr = new StringWriter();
                    e.printStackTrace(new PrintWriter(ttErr));
                    MyLog.out(AppCommon.getInstance(), "SendToPush : " + ttErr.toString());
                } catch (NullPointerException e) {
                    Log.d("ERROR", "FAILED TO CONNECT / NullPointException / DETAIL:" + e);
                    StringWriter ttErr = new StringWriter();
                    e.printStackTrace(new PrintWriter(ttErr));
                    MyLog.out(AppCommon.getInstance(), "SendToPush : " + ttErr.toString());
                } catch (Exception e) {
                    StringWriter ttErr = new StringWriter();
                    e.printStackTrace(new PrintWriter(ttErr));
                    MyLog.out(AppCommon.getInstance(), "SendToPush : " + ttErr.toString());

                }
            }
        }).start();
    }

    //同期が必要なデータがあるか
    public boolean IsNeedSync() {
        // True as soon as any service is waiting to upload either a result or a cancellation.
        for (Map.Entry<String, ServiceData> sData : serviceDict.entrySet()) {
            ServiceData data = sData.getValue();
            if (data.status == ServiceData.state_needsync) {
                return true;
            }
            if (data.status == ServiceData.state_cancelsync) {
                return true;
            }
        }
        return false;
    }

    //画像削除
    public static void Pict_Delete(String key, int nMax, Activity activity) {

        // Deletes key#0.jpg through key#(nMax-1).jpg; names that do not exist are skipped.
        for (int n=0 ; n<nMax ; n++ )
        {
            String sPict = key + "#" + Integer.toString(n) + ".jpg";
            String tmpFile = activity.getFilesDir().getPath() + "/" + sPict;
            File file = new File(tmpFile);
            if (file.exists()) {
                activity.deleteFile(sPict);
            }
        }

    }

    //トッキを画像を消す
    public void deleteTokkiImageIfComplete(Context context) {
        // Removes the stored tokki images of every service whose status is 1 (state_completed) in
        // every tokki slot; other statuses keep their images for upload.
        if (serviceDict == null || context == null) {
            return;
        }
        for (Map.Entry<String, ServiceData> sData : serviceDict.entrySet()) {
            String key = sData.getKey();
            ServiceData value = sData.getValue();

            if (key == null || value == null || 1 != value.status) {
                //NO Sync　or NULL
                continue;
            }
            int titleCnt = tokkiTitles.length;
            for (int index=0 ; index<titleCnt ; index++) {
                for (String fileName : TokkiImageUtility.getAllImageFromStorage(context, connIndex + "", key, index + "")) {
                    String tmpFile = context.getFilesDir().getPath() + "/" + fileName;
                    File file = new File(tmpFile);
                    if (file.exists()) {
                        context.deleteFile(fileName);
                    }
                }
            }
        }
    }

    //同期が必要な場合はデータを送信し、その後画像を送信する
    public void SendIfNeed(Context context) throws IOException, MyException {
        // When anything needs sync, data.txt is uploaded and the reply has to start with "000",
        // otherwise MyException is thrown; then SendCuccess completes every service. Pictures are
        // attempted afterwards whether or not sync was needed, and their result is ignored.
        if (this.IsNeedSync())
        {
            String strRet = this.Send2Data(context);
            // Success requires the reply to start with "000". No reply (a failed send) is a
            // failure, and a reply shorter than three characters throws
            // StringIndexOutOfBoundsException.
            String str = strRet == null ? "" : strRet.substring(0, 3);
            if (!str.equals("000"))
            {
                throw new MyException("同期失敗");
            }
            SendCuccess();
        }
		//画像同期が必要な場合
		Send2PictData(context);
	}

	public void SendIfNeedDataCancellble( Context ctx ) throws IOException, MyException {

		if (IsNeedSync()) {

			// Start rows of cancelled services go out before data.txt, so the server knows about
			// those starts before their cancellation rows arrive.
			resendStartDataForCancelService( ctx, kaigosya_card );
			
			String ret = Send2Data( ctx );

			// The reply must be at least three characters long or substring throws. No reply, or
			// anything not starting with "000", aborts before pictures are sent and before services
			// are marked complete.
			if ( ret == null || !ret.substring(0, 3).equals( "000" ) ) {
				throw new MyException( "担当者のログインに失敗しました。通信環境を確認し、担当者ICタグを再度かざしてください。" ) ;
			}
			// Services are completed only after both the data upload and the picture upload
			// succeed; either failure leaves them in their sync states for the next attempt.
			if (!Send2PictIfNeedSync(ctx)) {
				throw new MyException( "担当者のログインに失敗しました。通信環境を確認し、担当者ICタグを再度かざしてください。" ) ;
			}
		
			SendCuccess();
		}
	}
	
	// If send anpi data , it may be failed.
	public boolean SendIfNeedAnpiDataCancellble( Context ctx, int auto_saisoku_flag ) throws IOException, MyException {

		// Sends every anpi record awaiting sync. The second argument is handed to Send2AnpiData as
		// its connection index. Status 0 and status 100 both complete the record, but only 100
		// (already confirmed) makes the method return true; other statuses leave the record for a
		// later try.
		Map<String, String> ret = new HashMap<String, String>();
		boolean bRet = false;

		for ( Map.Entry<String, AnpiKakuninData> entry : anpiKakuninServiceDict.entrySet() ) {
			AnpiKakuninData anpi = entry.getValue();

			if( anpi.status == AnpiKakuninData.state_needsync ) {
				ret =  Send2AnpiData( ctx, auto_saisoku_flag, entry.getKey() );
				
				int status = (ret.get( "status" ) != null) ? Integer.valueOf(ret.get("status")) : -1 ;

				switch( status ) {
					case  0: // 送信成功
						MyLog.out(ctx, "（安否確認）実績データの送信／サービスID：" + entry.getKey());
						anpi.Complete();
						break;
					
					case 100: // すでに確認済みのデータ
						MyLog.out(ctx, "（安否確認）実績データの確認済み検知／サービスID：" + entry.getKey());
						anpi.Complete();
						bRet = true;
						break;
					
					default:
						MyLog.out( ctx, "（安否確認）実績データ送信時に問題発生／サービスID：" + entry.getKey() );
						break;
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Completes the record only when it exists and is waiting for sync; any other state is left
	 * alone.
	 */
	public void SendAnpiDataSuccess(String anpiServiceId) {
		AnpiKakuninData anpi = anpiKakuninServiceDict.get(anpiServiceId);
		if ( anpi != null &&
		     anpi.status == AnpiKakuninData.state_needsync) {
			anpi.Complete();
		}
	}

	/**
	 * Calls Complete on every service, not only those waiting for sync, and logs each id that was
	 * waiting. Complete leaves incomplete services unchanged and refreshes kinkyuu_kasan_back on
	 * completed ones.
	 */
	public void SendCuccess() {
		for ( Map.Entry<String, ServiceData> entry : serviceDict.entrySet() ) {
			ServiceData service = entry.getValue();
			
			if( service.status == ServiceData.state_needsync ) {
				MyLog.out( AppCommon.getInstance().getApplicationContext(), "（未送信データの送信）サービスID：" + entry.getKey() );
			}
			service.Complete();
		}
	}

	/**
	 * Puts services back into state_needsync so the next sync resends them. In continuous mode
	 * every id in continuServiceIds, read with keys 0 to size-1, is reset; otherwise only
	 * serviceId is. Each id must exist in serviceDict.
	 */
	public void SendFailed( String serviceId, Boolean continuous ) {
		
		if ( continuous && continuServiceIds.size() > 0 ) {
			for ( int i = 0; i < continuServiceIds.size(); i++ ) {
				String cserviceId = continuServiceIds.get( i );
				serviceDict.get( cserviceId ).status = ServiceData.state_needsync;
			}
			
		}
		else {
			serviceDict.get( serviceId ).status = ServiceData.state_needsync;
		}
	}

	/**
	 * Returns null on any failure, such as a missing file or a stream written by an incompatible
	 * class; callers treat null as "nothing stored".
	 */
	public static synchronized Object LoadObject( Context ctx, String fname )
	{
		Log.d("UserDataBase", "<<< LoadObject: " + fname);

		Object obj = null;

		try {
			FileInputStream fi = ctx.openFileInput( fname);
			ObjectInputStream os = new ObjectInputStream( fi );
			obj = os.readObject();
			os.close();
			fi.close();

		} catch( Exception e ) {
			// no personal data
			Log.d("UserDataBase", "no personal data");
		}

		return obj;
	}

	/**
	 * On a write failure the file is deleted so that a half-written stream is not left behind;
	 * LoadObject then returns null for it.
	 */
	public static synchronized void StoreObject( Context ctx, Object obj, String fname )
	{
		Log.d("UserDataBase", ">>> StoreObject: " + fname);
		try {
			FileOutputStream fo = ctx.openFileOutput( fname, Context.MODE_PRIVATE );
			ObjectOutputStream os = new ObjectOutputStream( fo );
			os.writeObject( obj );
			os.close();

		} catch( Exception e ) {
			// 書き込み失敗
			try {
				ctx.deleteFile( fname );
			}
			catch(Exception e2){
				// do nothing
			}
		}
	}
	
   	/**
   	 * Checks existence by trying to open the file; any failure counts as absent.
   	 */
   	public static boolean isExistFile( Context ctx, String fname ) {
		try {
			FileInputStream fi = ctx.openFileInput( fname );
			fi.close();
		} catch (Exception e) {
			// ファイルはない
			return	false;
		}

		return	true;
	}
    
	public static void deleteObjectFile( Context ctx, String fname )
	{
		try {
			ctx.deleteFile( fname );
		} catch( Exception e ) {
		}
	}
    
    /**
     * Upper-cases each listed card in the English locale and compares it with kaigosyaCard as
     * given, so kaigosyaCard has to be upper case already: list entry "ab12" matches "AB12", but
     * an argument of "ab12" never matches.
     */
    public static boolean isExistCard( String kaigosyaCard, String []emp_cards ) {
    	for( String emp: emp_cards ) {
    		if( emp.toUpperCase(java.util.Locale.ENGLISH).equals( kaigosyaCard ) ) {
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Saves the whole object under this connection's persistent name.
     */
    public void Commit( Context ctx ) {
    	
		StoreObject( ctx, this, AppCommon.getPersistentName(connIndex) );
		
		if ( service != null && service.status == ServiceData.state_needsync ) {
			Date stime = service.r_end_time;
		}
    }
    
    /**
     * Same serialization as Commit, but to this connection's temporary backup file.
     */
    public void commitTemporaryFile(Context ctx) {
		StoreObject( ctx, this, AppCommon.getTempBackUpFileName(connIndex) );
    }

	public int getConnId(){ return connIndex; }
	/**
	 * Every stored service is moved to the new index as well, so later uploads and picture paths
	 * use the same connection as this object.
	 */
	public void setConnId(int connId) {
		if (serviceDict != null) {
			for(Map.Entry<String,UserDataBase.ServiceData> service: serviceDict.entrySet()) {
				service.getValue().connIndex = connId;
			}
		}
		connIndex = connId;
	}

	/**
	 * MD5 over the item names in list order, rendered as 32 lower-case hex digits. Only names and
	 * their order affect the key; ids, types and short names do not. It returns "" when MD5 is
	 * unavailable.
	 */
	public String getCheckItemKey( List< UserDataBase.ServiceCode[] > check_items ) {
		String key = "";
		
		try {
			MessageDigest md5 = MessageDigest.getInstance( "MD5" );
			
			for( UserDataBase.ServiceCode[] items: check_items ) {
				for( UserDataBase.ServiceCode item: items ) {
					md5.update( item.name.getBytes() );
				}			
			}

	        byte[] hash = md5.digest();

	        StringBuilder hexString = new StringBuilder();
	        
	        for (byte b: hash ) {
	        	// toHexString gives one or two digits for a masked byte; the padding keeps two per
	        	// byte, so 0x0a becomes "0a".
	        	String hexStr = Integer.toHexString(0xff & b );
	        	while( hexStr.length() < 2 ) {
	        		hexStr = "0" + hexStr;
	        	}
	        	hexString.append(hexStr);
	        }

	        key = hexString.toString(); 
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return key;
	}

	/**
	 * Same hashing as getCheckItemKey, applied to kasan code names.
	 */
	public String getKasanItemKey( List< UserDataBase.KasanCode[] > kasan_items ) {
		String key = "";
		
		try {
			MessageDigest md5 = MessageDigest.getInstance( "MD5" );
			
			for( UserDataBase.KasanCode[] items: kasan_items ) {
				for( UserDataBase.KasanCode item: items ) {
					md5.update( item.name.getBytes() );
				}			
			}

	        byte[] hash = md5.digest();

	        StringBuilder hexString = new StringBuilder();
	        
	        for (byte b: hash ) {
	        	String hexStr = Integer.toHexString(0xff & b );
	        	while( hexStr.length() < 2 ) {
	        		hexStr = "0" + hexStr;
	        	}
	        	hexString.append(hexStr);
	        }

	        key = hexString.toString(); 
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		
		return key;
	}
	
	/**
	 * True when both lists have the same shape and the same name at each position; ids and types
	 * are not compared.
	 */
	public boolean IsCheckItemsSame( List< UserDataBase.ServiceCode[] > from, List< UserDataBase.ServiceCode[] > to ) {

		if( from.size() != to.size() ) {
			return false;
		}

		for( int i = 0; i < from.size(); ++i ) {

			if( from.get( i ).length != to.get( i ).length ) {
				return false;
			}
			
			{
				int sz = from.get( i ).length;
				for( int j = 0; j < sz; ++j ) {
					UserDataBase.ServiceCode from_code = from.get( i )[ j ];
					UserDataBase.ServiceCode to_code = to.get( i )[ j ];
					
					if( !from_code.name.equals( to_code.name ) ) {
						return false;
					}
				}
			}

		}

		return true;
	}	
	
	/**
	 * Returns "" when calendar data is wanted and "&no_calendar=1" when it is not.
	 */
	private String passCalenderDataParam(boolean passCalendarData) {
		// カレンダデータを渡さない場合のパラメータ
		return	( passCalendarData==true ) ? "" :  "&no_calendar=1";
	}

	// 検査例外をそのまま投げ直す
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The unchecked cast to T is erased at runtime, so the original Throwable is thrown
		// unchanged and callers need not declare it as a checked exception.
		throw (T) thrown;
	}
	
	
	/**
	 * Each isSupport* accessor tests one bit of serverSupportFlags from the type-800 line, so all
	 * of them read false until that line arrives.
	 */
	public boolean isSupportHandover() {
		return (serverSupportFlags & server_handover) != 0;
	}
	
	public boolean isSupportUserInfo() {
		return (serverSupportFlags & server_user_info) != 0;
	}
	
	public boolean isNewTokkiInput() {
		return (serverSupportFlags & server_new_tokki) != 0;
	}
	
	public boolean isSupportKannaiLimit() {
		return (serverSupportFlags & server_kannai_limit_time) != 0;
	}
	
	/**
	 * Depends on a type-605 line having arrived, not on a server flag.
	 */
	public boolean isKannai() {
		return ( uiRoomButtons != null );
	}	
	
	public boolean isSupportPrintChangeTime() {
		return (serverSupportFlags & server_Print_Change_Time) != 0;
	}	
	
	public boolean isSupportTokkiCamera() {
		return (serverSupportFlags & server_use_picture_upload) != 0;
	}
	
	public boolean isSupportMail_Send() {
		return (serverSupportFlags & server_Mail_Send) != 0;
	}
	

	public boolean isSupport_show_honjitu_no_yotei() {
		return (serverSupportFlags & server_show_honjitu_no_yotei) != 0;
	}
	
	public boolean isSupport_show_push_notification(){
		return (serverSupportFlags & server_show_push_notification) != 0;
	}
	
	public boolean isSupport_use_file_browser_for_mobile(){
		return (serverSupportFlags & server_use_file_browser_for_mobile) != 0;
	}
	
	public boolean isSupport_server_continue_service_flag(){
		return (serverSupportFlags & server_continue_service_flag) != 0;
	}
	
	public boolean isSupport_server_tanmatsu_readmode_flag() {// タブレットが「リーダモード」に入るように要求する
		return (serverSupportFlags & server_tanmatsu_readmode_flag) != 0;
	}
	
	public boolean isSupport_server_tanmatsu_offline_check_flag() {
		return (serverSupportFlags & server_tanmatsu_offline_check_flag) != 0;
	}
	
	// 変更時刻の出力
	public void changeTime_Func1(OutputStreamWriter writer, Boolean change_time, String changestart_time_str, String changeEnd_time_str) {
		// Appends ",a:b" only when the flag is true, the AppCommon check passes and both strings
		// are non-null. makeSendData passes the start hour and minute here, so "10" and "30"
		// append ",10:30" to the start time field.
		if (change_time){
			if (AppCommon.isOrix()){
				if (changestart_time_str != null && changeEnd_time_str != null){
					try {
						writer.write(",");
						writer.write(changestart_time_str + ":" + changeEnd_time_str);	
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	// 変更時刻の出力
		public void changeTime_Func2(OutputStreamWriter writer, Boolean change_time, String changestart_time_str, String changeEnd_time_str) {
			// Same output as changeTime_Func1; makeSendData calls it with the end hour and minute
			// for the end time field.
			if (change_time){
				if (AppCommon.isOrix()){
					if (changestart_time_str != null && changeEnd_time_str != null){
						try {
							writer.write(",");
							writer.write(changestart_time_str + ":" + changeEnd_time_str);	
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}

	/**
	 * One additional medical item: kubunn chooses which of the three quantity slots
	 * MakeSagakijippi fills with suuryou.
	 */
	public class MedicalAddInfo implements Serializable, Cloneable
	{
		private static final long serialVersionUID = 1L;

		public MedicalAddInfo() {}
		
		@Override
		public MedicalAddInfo clone() throws CloneNotSupportedException
		{
			MedicalAddInfo obj = (MedicalAddInfo)super.clone();
			return obj;
		}
		
		public void copy(MedicalAddInfo medicaladdinfo)
		{
			kubunn = medicaladdinfo.kubunn;
			code = medicaladdinfo.code;
			suuryou = medicaladdinfo.suuryou;
		}
		
		public int kubunn;
		public String code;
		public int suuryou;
	}

    /**
     * One kasan checkbox: its id and whether it is ticked; copy takes both values from another
     * item.
     */
    public class KasanItem implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public int Kasan_id;
        public boolean active;

        @Override
        public KasanItem clone() throws CloneNotSupportedException {
            return (KasanItem) super.clone();
        }

        public void copy(KasanItem from) {
            Kasan_id = from.Kasan_id;
            active = from.active;
        }
    }

    /**
     * One sintai or seikatu checkbox: its service id and whether it is ticked.
     */
    public class ServiceItem implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public boolean active;
        public int service_id;

        @Override
        public ServiceItem clone() throws CloneNotSupportedException {
            return (ServiceItem) super.clone();
        }

        public void copy(ServiceItem from) {
            service_id = from.service_id;
            active = from.active;
        }
    }

    public class ServiceData implements Serializable, Cloneable {
		/**
		 * A service's plan, recorded results, travel data and sync status. The status cycle is
		 * state_incomplete, then state_completed or state_needsync; cancellations go to
		 * state_canceled or state_cancelsync; Complete moves needsync to completed and cancelsync
		 * back to incomplete.
		 */
		private static final long serialVersionUID = 1L;
    	
    	//サービス状態 
        public static final int state_incomplete = 0; // 未サービス
        public static final int state_completed = 1; // サービス完了
        public static final int state_needsync = 2; // サービス完了(同期が必要)
        public static final int state_canceled = 3; // サービス取消
        public static final int state_cancelsync = 4; //サービス取消(同期が必要)
        public static final int state_err_data = 99; // データ不正
        
        // 身体の部位／選択済みを保持する
        public static final int pain_atama		= (1 << 0x00);
        public static final int pain_hara		= (1 << 0x01);
        public static final int pain_kosi		= (1 << 0x02);
        public static final int pain_asi		= (1 << 0x05);
        public static final int pain_hiza		= (1 << 0x03);
        public static final int pain_kata		= (1 << 0x04);
        public static final int pain_te			= (1 << 0x06);
        public static final int pain_se			= (1 << 0x07);
        
        // 本人の病状／選択済みを保持する
        public static final int health_syuso	= (1 << 0x00);
        public static final int health_kayumi	= (1 << 0x01);
        public static final int health_shibire	= (1 << 0x02);
        public static final int health_hushin	= (1 << 0x03);
        public static final int health_memai	= (1 << 0x04);
        public static final int health_humin	= (1 << 0x05);
        public static final int health_geri		= (1 << 0x06);
        public static final int health_benpi	= (1 << 0x07);
        public static final int health_okan		= (1 << 0x08);
        public static final int health_jyokuso	= (1 << 0x09);


        
        public String riyousya_card;        // バーコード
        public String start_location;       // サービス開始位置
        public String end_location;         // サービス終了位置
        
        public Date select_start_time;		//選択サービス開始時間
        public Date start_time;				//実サービス開始時間
        public Date end_time;				//実サービス終了時間
        public Date r_start_time;			//手動サービス開始時間
        public Date r_end_time;				//手動サービス終了時間
        
        public boolean unplanned;           // サービス予定外Flag
        
        /**
         * noTag is written as a number in field 27 of makeSendData; startNoTag and endNoTag form
         * the two-digit field 50.
         */
        public int noTag;              // サービス状態が未サービスの　サービス情報送信フラグ
        public int startNoTag;         // サービス状態がサービスｽﾀｰﾄのNoTagかどうか判断するためのフラグ
        public int endNoTag;           // サービス状態がサービス終了NoTagかどうか判断するためのフラグ
        public Boolean isContinuService;//連続サービス対象かどうかフラグ
        public String taskServiceComment; // 作業指示コメント
        public String continu_start_sid;  // 連続に登録済みか判定するための変数:登録済みのSid
        public Date continu_show_keika_time; // 連続開始した時間の表示用

        /**
         * Holds one of the state_* values above; makeSendData, IsNeedSync and Complete all switch
         * on it.
         */
        public int status;                  // 実績フラグ
        
        public String kigou; // 提供者記号
        public String sd_num; // sd_num

        public String sintaiBikou;  // 身体備考保持用
        public String seikatuBikou; // 生活備考保持用
        
        //「サービスの選択」画面にてサービスコードが変更された場合、その名称を保持する
        public String serviceCode;
        public String serviceTitle;
        
        // 選択された部位などを保持する
        public int[] healthSelected;
        
        public String bikou; // サービス備考
        
        public ServiceItem sintai[]; // 身体 のcb状態（ﾁｪｯｸﾎﾞｯｸｽ）
        public ServiceItem seikatu[]; // 生活
        public int adukari; // あずかり用
        public int kaimono; // 買い物用
        public int fluidIntake; 				// 水分摂取
        public int bloodPressureH; 				// 血圧上
        public int bloodPressureL; 				// 血圧下
        public int pulse; 						// 脈拍
        public float temperature; 				// 体温
        public int bloodPressureH2; 				// 血圧上2
        public int bloodPressureL2; 				// 血圧下2
        public int pulse2; 						// 脈拍2
        public float temperature2; 				// 体温2
        public float weight;					// 体重
        public int SpO2;						// SpO2
		public int respiratoryRate;				// 呼吸数
		public int BGL;						    // 血糖値
		public int AOW;						    // 咀嚼
		public int HR;							// HR
		public int SPO2_2;						// SPO2_2
		public int checkItemPrintId;			// 帳票設定ID
        
        // 延長時間（時分）
        public String Change_Start_Hour; // 開始:時
        public String Change_Start_Minute; // 開始:分
        public String Change_End_Hour; // 終了:時
        public String Change_End_Minute; // 終了:分
        // 管理者からの調整結果か否かを示すFlg
        public Boolean Change_Time_flg;
        public Boolean Mail_Send_Flg; // メール送信済か否かを示すFlg
        public boolean syounin_flag; //提供実績の承認情報
        public int sintai_min; // 身体
        public int seikatu_min; // 生活

        //チーム連絡機能
        public String sa_name;					//指示記録者
        public String sa_text;					//指示記録
        public String service_print;			//サービス状況カレンダー用

        public ArrayList<String> co_person;     // 退勤時同居人

        public Date start_back; // 開始終了時刻を分単位で丸めるとき用のバックアップ
        public Date end_back;   // 開始終了時刻を分単位で丸めるとき用のバックアップ

        public String kigou_back; // 開始終了時刻を分単位で丸めるとき用のバックアップ 提供者記号
        public int hold_seq;
        public int edited_seq;//情報編集者Seq
        public boolean handover;

        public boolean iryou_kasan_flg; // 医療連携
        public boolean kinkyuu_kasan; // 緊急時加算
        public boolean kinkyuu_kasan_back; // 緊急時加算 開始終了時刻を分単位で丸めるとき用のバックアップ
        public KasanItem kasan[]; // 加算 のcb状態（ﾁｪｯｸﾎﾞｯｸｽ）

        public String[] Tokki_Pict_Exist;
        public int[] tokki_count;
        public int[] r_sintai;
        public int[] r_seikatu;
        public boolean isExistDataRoomRec;

        // 移動情報
        public boolean tukin_flg;
        public int idou_time;
        public int train_rate;
        public int bus_rate;
        public int parking_rate;
        public int highway_rate;
        public double mycar_distance;
        public double mybike_distance;

        public boolean gyoumu_yotei;
        public boolean unplanned_task;
        public boolean sendStartData;
        public String ShowServiceTeikyouTime;
        public int riyousya_id;
        public MedicalService mService;
        public String roomServiceRecord;
        public boolean recordFlag;
        // コネクション番号
        public int connIndex;

        //-----変更対象の項目のバックアップ
        ServiceItem sintai_init[];
        KasanItem kasan_init[];

        public String checkItemsKey;
        public String checkKasanItemsKey;

        /**
         * Mail_Send_Flg starts true, so makeSendData writes nothing in field 48, and
         * Change_Time_flg starts false, so no adjusted times are appended. mService is created
         * here, which is why the medical fields are normally written; kigou and bikou start as ""
         * so they can be written without null checks.
         */
        public ServiceData(int connIndex) {

        	isContinuService = false;
        	taskServiceComment = "";
        	isExistDataRoomRec = false;

            Change_Start_Hour = null;
            Change_Start_Minute = null;
            Change_End_Hour = null;
            Change_End_Minute = null;
            Change_Time_flg = false;
            Mail_Send_Flg = true;
            syounin_flag = false;

            tukin_flg = false;
            idou_time = 0;
            train_rate = 0;
            bus_rate = 0;
            parking_rate = 0;
            highway_rate = 0;
            mycar_distance = 0.0;
            mybike_distance = 0.0;
            gyoumu_yotei = false;
            unplanned_task = false;
            sendStartData = false;
            ShowServiceTeikyouTime = null;
        	
            start_time = end_time = r_start_time = r_end_time = null;
            riyousya_id = 0;

            // 追加前に選択した項目を保持するための配列
            sintai = seikatu = null;
            bikou = "";
            healthSelected = null;
            mService = new MedicalService();
            serviceTitle = "\u5b9a\u671f\u5de1\u56de\u30fb\u968f\u6642\u5bfe\u5fdc\u578b\u8a2a\u554f\u4ecb\u8b77\u770b\u8b77";

            status = state_incomplete;

            roomServiceRecord = null;
            recordFlag = false;
            // コネクション番号
            this.connIndex = connIndex;
            sa_name = sa_text = null; // 指示記録:本文(ﾃﾞｰﾀは一つだけ)
            co_person = new ArrayList<String>();

            start_back = null;
            end_back = null;

            kigou_back = null;
            kigou = "";
            sd_num = null;

            hold_seq = 0;
            edited_seq = 0;
            handover = false;

            kinkyuu_kasan_back = false;

            service_print = "";

            //-----変更対象の項目のバックアップ
            sintai_init = null;
            kasan_init = null;

            checkItemsKey = null;
            checkKasanItemsKey = null;
        }

        /**
         * Shallow copy except for mService; the arrays, dates and lists are shared with the
         * original. cloneCopy gives independent copies.
         */
        @Override
        public ServiceData clone() throws CloneNotSupportedException {
            ServiceData ret = (ServiceData) super.clone();
            if (mService != null)
                ret.mService = mService.clone();
            return ret;
        }

        /**
         * Copies only the eight travel fields, leaving every other field unchanged.
         */
        public void copyIdouTabInfor(ServiceData from)
        {
            tukin_flg = from.tukin_flg;
            idou_time = from.idou_time;
            bus_rate = from.bus_rate;
            train_rate = from.train_rate;
            parking_rate = from.parking_rate;
            highway_rate = from.highway_rate;
            mycar_distance = from.mycar_distance;
            mybike_distance = from.mybike_distance;
        }

        /**
         * オブジェクトのコピーを行う。
         *
         * @param from コピー元
         */
        public void copy(ServiceData from) {
            // Copies from `from` into this object and builds new dates, arrays, lists and a new
            // MedicalService so that the two share no mutable state. When from.start_time or
            // from.end_time is null, this object's values are kept, whereas null r_start_time,
            // r_end_time and select_start_time clear the corresponding fields here. sendStartData
            // is not copied.
            if (from == null) {
                return;
            }
            ShowServiceTeikyouTime = from.ShowServiceTeikyouTime;

            if (from.start_time != null) {
                this.start_time = new Date(from.start_time.getTime());
            }
            if (from.end_time != null) {
                this.end_time = new Date(from.end_time.getTime());
            }
            if (from.r_start_time != null) {
                this.r_start_time = new Date(from.r_start_time.getTime());
            } else {
                this.r_start_time = null;
            }
            if (from.r_end_time != null) {
                this.r_end_time = new Date(from.r_end_time.getTime());
            } else {
                this.r_end_time = null;
            }
            if (from.select_start_time != null) {
                this.select_start_time = new Date(from.select_start_time.getTime());
            } else {
                this.select_start_time = null;
            }
            this.riyousya_id = from.riyousya_id;

            this.sintai = from.sintai;
            if (from.sintai != null) {
                this.sintai = new ServiceItem[from.sintai.length];
                for (int i = 0; i < from.sintai.length; i++) {
                    this.sintai[i] = new ServiceItem();
                    this.sintai[i].copy(from.sintai[i]);
                }
            }
            this.seikatu = from.seikatu;
            if (from.seikatu != null) {
                this.seikatu = new ServiceItem[from.seikatu.length];
                for (int i = 0; i < from.seikatu.length; i++) {
                    this.seikatu[i] = new ServiceItem();
                    this.seikatu[i].copy(from.seikatu[i]);
                }
            }


            this.bikou = from.bikou;
            // 配列状態保持用
            this.healthSelected = from.healthSelected;
            if (from.healthSelected != null) {
                this.healthSelected = new int[from.healthSelected.length];
                for (int i = 0; i < from.healthSelected.length; i++) {
                    this.healthSelected[i] = from.healthSelected[i];
                }
            }
            this.status = from.status;
            this.riyousya_card = from.riyousya_card;

            //-----ログイン時の調整用変数ｺﾋﾟｰ
            this.unplanned = from.unplanned;
            this.noTag = from.noTag;
            this.startNoTag = from.startNoTag;
            this.endNoTag = from.endNoTag;

            this.isContinuService = from.isContinuService;

            this.kigou = from.kigou;
            this.sd_num = from.sd_num;
            this.taskServiceComment = from.taskServiceComment;
            this.continu_start_sid = from.continu_start_sid;

            this.start_location = from.start_location;
            this.end_location = from.end_location;
            this.end_location = from.end_location;

            sintai_min = from.sintai_min;
            seikatu_min = from.seikatu_min;

            this.sintaiBikou = from.sintaiBikou;
            this.seikatuBikou = from.seikatuBikou;
            this.seikatuBikou = from.seikatuBikou;
            this.bikou = from.bikou;
            this.bloodPressureH = from.bloodPressureH;
            this.bloodPressureL = from.bloodPressureL;
            this.pulse = from.pulse;
            this.fluidIntake = from.fluidIntake;
            this.temperature = from.temperature;
            this.bloodPressureH2 = from.bloodPressureH2;
            this.bloodPressureL2 = from.bloodPressureL2;
            this.pulse2 = from.pulse2;
            this.temperature2 = from.temperature2;
            this.weight = from.weight;
            this.SpO2 = from.SpO2;
			this.respiratoryRate = from.respiratoryRate;
			this.BGL = from.BGL;
			this.AOW = from.AOW;
			this.HR = from.HR;
			this.SPO2_2 = from.SPO2_2;
			this.checkItemPrintId = from.checkItemPrintId;
            this.adukari = from.adukari;
            this.kaimono = from.kaimono;
            this.serviceCode = from.serviceCode;
            this.serviceTitle = from.serviceTitle;
            this.roomServiceRecord = from.roomServiceRecord;
            this.recordFlag = from.recordFlag;
            this.isExistDataRoomRec = from.isExistDataRoomRec;
            this.isExistDataRoomRec = from.isExistDataRoomRec;

            this.connIndex = from.connIndex;
            this.sa_name = from.sa_name;
            this.sa_text = from.sa_text;
            // 提供者記号
            this.kigou_back = from.kigou_back;

            this.kinkyuu_kasan = from.kinkyuu_kasan;
            this.hold_seq = from.hold_seq;
            this.edited_seq = from.edited_seq;
            this.handover = from.handover;

            this.kinkyuu_kasan_back = from.kinkyuu_kasan_back;

            this.service_print = from.service_print;

            this.BGL = from.BGL;
            this.AOW = from.AOW;
            this.HR = from.HR;
            this.Change_Start_Hour = from.Change_Start_Hour;
            this.Change_Start_Minute = from.Change_Start_Minute;
            this.Change_End_Hour = from.Change_End_Hour;
            this.Change_End_Minute = from.Change_End_Minute;
            this.Change_Time_flg = from.Change_Time_flg;
            this.Mail_Send_Flg = from.Mail_Send_Flg;
            this.syounin_flag = from.syounin_flag;
            this.SPO2_2 = from.SPO2_2;

            this.checkItemsKey = from.checkItemsKey;
            this.checkKasanItemsKey = from.checkKasanItemsKey;
            this.checkItemPrintId = from.checkItemPrintId;

            this.tukin_flg = from.tukin_flg;
            this.idou_time = from.idou_time;
            this.train_rate = from.train_rate;
            this.bus_rate = from.bus_rate;
            this.parking_rate = from.parking_rate;
            this.highway_rate = from.highway_rate;
            this.mycar_distance = from.mycar_distance;
            this.mybike_distance = from.mybike_distance;

            this.gyoumu_yotei = from.gyoumu_yotei;
            this.unplanned_task = from.unplanned_task;
            this.iryou_kasan_flg = from.iryou_kasan_flg;

            this.kasan = from.kasan;
            if (from.kasan != null) {
                this.kasan = new KasanItem[from.kasan.length];
                for (int i = 0; i < this.kasan.length; i++) {
                    this.kasan[i] = new KasanItem();
                    this.kasan[i].copy(from.kasan[i]);
                }
            }

            this.continu_show_keika_time = from.continu_show_keika_time;
            if (from.continu_show_keika_time != null) {
                this.continu_show_keika_time = new Date(from.continu_show_keika_time.getTime());
            }

            this.r_sintai = from.r_sintai;
            if (from.r_sintai != null) {
                this.r_sintai = new int[from.r_sintai.length];
                for (int i = 0; i < this.r_sintai.length; i++) {
                    this.r_sintai[i] = from.r_sintai[i];
                }
            }

            this.r_seikatu = from.r_seikatu;
            if (from.r_seikatu != null) {
                this.r_seikatu = new int[from.r_seikatu.length];
                for (int i = 0; i < this.r_seikatu.length; i++) {
                    this.r_seikatu[i] = from.r_seikatu[i];
                }
            }

            this.mService = from.mService;
            if (from.mService != null) {
                this.mService = new MedicalService();
                this.mService.copy(from.mService);
            }


            this.co_person = from.co_person;
            if (from.co_person != null) {
                this.co_person = new ArrayList<String>();
                for (String co : from.co_person) {
                    this.co_person.add(co);
                }
            }


            this.start_back = from.start_back;
            if (from.start_back != null) {
                this.start_back = new Date(from.start_back.getTime());
            }

            this.end_back = from.end_back;
            if (from.end_back != null) {
                this.end_back = new Date(from.end_back.getTime());
            }

            this.sintai_init = from.sintai_init;
            if (from.sintai_init != null) {
                this.sintai_init = new ServiceItem[from.sintai_init.length];
                for (int i = 0; i < from.sintai_init.length; i++) {
                    this.sintai_init[i] = new ServiceItem();
                    this.sintai_init[i].copy(from.sintai_init[i]);
                }
            }

            this.kasan_init = from.kasan_init;
            if (from.kasan_init != null) {
                this.kasan_init = new KasanItem[from.kasan_init.length];
                for (int i = 0; i < from.kasan_init.length; i++) {
                    this.kasan_init[i] = new KasanItem();
                    this.kasan_init[i].copy(from.kasan_init[i]);
                }
            }

            this.Tokki_Pict_Exist = from.Tokki_Pict_Exist;
            if (from.Tokki_Pict_Exist != null) {
                this.Tokki_Pict_Exist = new String[from.Tokki_Pict_Exist.length];
                for (int i = 0; i < from.Tokki_Pict_Exist.length; i++) {
                    this.Tokki_Pict_Exist[i] = from.Tokki_Pict_Exist[i];
                }
            }
            
            this.tokki_count = from.tokki_count;
            if (from.tokki_count != null) {
                this.tokki_count = new int[from.tokki_count.length];
                for (int i = 0; i < from.tokki_count.length; i++) {
                    this.tokki_count[i] = from.tokki_count[i];
                }
            }

        }

        /**
         * Clones first and then runs copy(this) on the clone, so the date fields and the sintai,
         * seikatu, kasan, r_sintai, r_seikatu, co_person, *_init, mService, Tokki_Pict_Exist and
         * tokki_count containers get fresh instances instead of being shared with this object.
         */
        public ServiceData cloneCopy() throws CloneNotSupportedException {
            ServiceData ret = (ServiceData) super.clone();
            if (mService != null)
                ret.mService = mService.clone();
            ret.copy(this);
            return ret;
        }

        /**
         * needsync becomes completed and cancelsync becomes incomplete. A service that ends up
         * completed has its emergency kasan backup refreshed, so makeSendData stops reporting a
         * change. When the AppCommon check passes it also gets recordFlag for a paid service,
         * which makes IsService false.
         */
        public void Complete() {
            if (status == state_needsync)
                status = state_completed;
            if (status == state_cancelsync)
                status = state_incomplete;
            if (status == state_completed) {

                if (AppCommon.isOrix()
                        && IsPaidService()) {
                    recordFlag = true;
                }

                // 緊急時加算
                kinkyuu_kasan_back = kinkyuu_kasan;
            }
        }

        /**
         * Requires both the completed status and a recorded end time.
         */
        public boolean IsComplete() {
            return status == state_completed && r_end_time != null;
        }

        public boolean IsRoomRecord() {
            return recordFlag;
        }

        /**
         * False for room records, for task services and for unplanned services that are still
         * incomplete; true otherwise.
         */
        public boolean IsService() {
            return recordFlag || gyoumu_yotei || (unplanned && (status == state_incomplete)) ? false : true;
        }

        /**
         * True for a gyoumu_yotei service whose id contains no "_".
         */
        public boolean IsTaskService(String task_sid) {
            boolean is_task_service = false;
            if (gyoumu_yotei && !task_sid.contains("_")) {
                is_task_service = true;
            }
            return is_task_service;
        }

        /**
         * A serviceCode starting with "0" marks a paid service; a null code gives false.
         */
        public boolean IsPaidService() {
            if (serviceCode != null && serviceCode.startsWith("0")) {
                return true;
            }
            return false;
        }

        /**
         * Only sa_text counts; a name without text gives false.
         */
        public boolean isExistSiji() {
            boolean ret = false;
            if (sa_text != null) {
                ret = true;
            }
            return ret;
        }

        /**
         * With both a name and text it returns "[name]\ntext", with text only the text alone, and
         * otherwise "".
         */
        public String getSasekiSiji() {
            String sijiText = "";
            if (sa_name != null && sa_name.length() > 0 && sa_text != null) {
                sijiText = "[" + sa_name + "]" + "\n" + sa_text;
            } else if (sa_text != null) {
                sijiText = sa_text;
            }
            return sijiText;
        }

        // 添付画像チェック: 特記項目ごとに画像を探し、見つかった時点で true を返す
        public Boolean File_Pict_Check(Context mContext, String sid) {
            // Walks the tokki slots and returns true as soon as the first listed image of any slot
            // opens. Slots whose first file is missing are skipped, and false is returned when
            // none opens.
            Boolean ret = false;
            InputStream fis = null;
            for (int i = 0; i < tokkiTitles.length; i++) {
                try {
                    List<String> fileStrings = TokkiImageUtility.getAllImageFromStorage(mContext, connIndex + "", sid, i + "");
                    if (fileStrings.size() > 0) {
                        fis = mContext.openFileInput(fileStrings.get(0));
                        ret = true;
                    }
                } catch (FileNotFoundException e) {
                    // 開けない場合は次の項目へ
                } finally {
                    if (fis != null) {
                        try {
                            fis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (ret) {
                                return ret;
                            }
                        }
                    }
                    if (ret) {
                        return ret;
                    }
                }
            }
            return ret;
        }
    }

    /**
     * The medical part of a service, filled from the type-2 line's medical fields and written back
     * by makeSendData in fields 36 to 40.
     */
    public class MedicalService implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        /**
         * Nineteen flags by default; the type-2 parser replaces the array with one sized by its
         * item count.
         */
        public boolean[] items = new boolean[19];
        public int riha_count;
        public int extraTime;
        /**
         * The extra medical items that MakeSagakijippi turns into field 39.
         */
        public List<MedicalAddInfo> sagakujippi = new ArrayList<UserDataBase.MedicalAddInfo>();
        public int sikaku;
        public int sikaku_r;
        public int idouTime;

        public MedicalService() {
            riha_count = 0;
            extraTime = 0;
            sikaku = 0;
            idouTime = 0;
        }

        /**
         * The clone gets its own sagakujippi list but shares the MedicalAddInfo objects and the
         * items array with the original; copy duplicates those as well.
         */
        @Override
        public MedicalService clone() throws CloneNotSupportedException {
            MedicalService c = (MedicalService) super.clone();
            c.sagakujippi = new ArrayList<MedicalAddInfo>(sagakujippi);
            return c;
        }

        /**
         * sagakujippi is rebuilt with a copy of every MedicalAddInfo, so edits to the entries do
         * not reach the source; a null source list is kept as null.
         */
        public void copy(MedicalService service) {
            // The items array is copied, so each object keeps its own 19 flags.
            items = service.items.clone();
            riha_count = service.riha_count;
            extraTime = service.extraTime;
            idouTime = service.idouTime;
            sagakujippi = service.sagakujippi;
            if (service.sagakujippi != null) {
                sagakujippi = new ArrayList<UserDataBase.MedicalAddInfo>();
                for (UserDataBase.MedicalAddInfo item : service.sagakujippi) {
                    UserDataBase.MedicalAddInfo ti = new UserDataBase.MedicalAddInfo();
                    ti.copy(item);
                    sagakujippi.add(ti);
                }
            }
            sikaku = service.sikaku;
            sikaku_r = service.sikaku_r;
        }
    }

    /**
     * Some state constants share values: state_ok and state_completed are both 1, state_uncheck
     * and state_incomplete are both 0, state_check_huyou and state_needsync are both 2, and
     * state_check_unknown and state_canceled are both 3, so status values cannot tell these pairs
     * apart.
     */
    public class AnpiKakuninData implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public static final int state_canceled = 3;
        public static final int state_ok = 1;
        /* なにもなし */
        public static final int state_incomplete = 0;
        public static final int state_completed = 1;
        public static final int state_needsync = 2;
        public static final int state_cancelsync = 4;
        public static final int state_uncheck = 0;
        public static final int state_check_huyou = 2;
        public static final int state_check_unknown = 3;
        public String anpi_date;
        public String anpi_time;
        public String anpi_memo;
        public int anpi_stat = 0;
        public boolean unplanned;
        public boolean anpi_lock = false;
        public String riyousya_name = "";
        public boolean is_record_anpi_data = false;
        public String anpi_device_time; //実デバイス時間
        public int riyousya_id;
        public String status_msg;
        public int status;

        /**
         * This class has no connIndex or service_id field, so these two assignments write the
         * enclosing UserDataBase's fields: creating a record, as MakeAnpiServiceData does, sets
         * the outer connIndex to id and clears the outer service_id.
         */
        public AnpiKakuninData(int id) {
            connIndex = id;
            riyousya_id = 0;
            service_id = null;
            status = state_incomplete;
        }

        /**
         * Only state_needsync moves, to state_completed; every other status is left unchanged.
         */
        public void Complete() {
            if (status == state_needsync) {
                status = state_completed;
            }
        }

        /**
         * Also true for state_ok, which has the same value as state_completed.
         */
        public boolean IsComplete() {
            return status == state_completed;
        }
    }
}
