package jp.co.syrator.carewing2;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds the data built from server responses. Most maps are only added to, so entries from earlier
 * responses stay until a 102 line removes services or a record type rebuilds its own map.
 */
public class UserDataBase implements Serializable, Cloneable {
    public static boolean needTimeSetting;
    public int serviceMode;
    public boolean zuiji = false;
    public UIButton[] uiButtons = null;
    public List<String> idListForMe = null;
    public TokkiTitle[] tokkiTitles = null;
    public Map<String, MedicalRiyouryouMaster> mRiyouryouDict = null;
    public int serverSupportFlags = 0;
    public UIButton[] uiRoomButtons = null;
    public Map<Integer, RoomService> RoomServiceLists = null;
    public String lastMessage;
    public boolean syncFlag;
    // check items.
    public List<HealthCheck> healthCheckLists = null;
    public int[] colorPalette = null;
    public Date recordDay;
    int lastCheckId;
    String lastCheckItemsKey;
    private int connIndex = 0;
    public List<Jigyousya> jigyousyaList = null;
    public HashMap<String, List<ServiceCode[]>> checkItemMaps = null;
    public HashMap<String, List<KasanCode[]>> checkKasanMaps = null;
    public String serviceExecutedMsg = "";
    public int protocolVersion;

    /**
     * Non-static inner class: each instance holds a reference to its UserDataBase, so serializing
     * one also writes the outer object. The same holds for every nested class here.
     */
    public class HealthCheck implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String name;
        List<String> selections;
        int defval; // 先頭に "_" が付いた選択肢のインデックス番号

        public HealthCheck() {
            name = "";
            selections = null;
            defval = 0;
        }

        public HealthCheck(String n, List<String> s) {
            name = n;
            selections = s;
        }

        public HealthCheck clone() throws CloneNotSupportedException {
            HealthCheck obj = (HealthCheck) super.clone();

            if (selections != null) {
                // The list is copied so the clone's selections can change on their own. The
                // strings themselves are shared.
                obj.selections = new ArrayList<String>(selections);
            }

            return obj;
        }
    }

    public class UIButton implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public String b_name;
        public String type;

        public HealthCheck clone() throws CloneNotSupportedException {
            HealthCheck obj = (HealthCheck) super.clone();
            return obj;
        }
    }

    public String[][] serviceNameList;

    public class Jigyousya implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String name;
        String prefix;
    }

    // 保留サービス
    public class PendingService implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        int sequence;
        Date start;
        Date end;
        String service_id;
        int connid;
        String name;
        String message;
    }

    public List<PendingService> pendingList;

    public int[] monthDays = new int[13];

    public class FileInfo implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public int id;
        public int subject_id;
        public String original_filename;
        public String description;
        public String mime_type;
        public String file_size;
        public String regist_file_data;

        public FileInfo clone() throws CloneNotSupportedException {
            return (FileInfo) super.clone();
        }
    }

    public Map<Integer, FileInfo> riyousyaFileDict = new HashMap<Integer, FileInfo>();

    public class KasanCode implements Serializable, Cloneable {
        public int id;
        public String name;
        public String shortName;
        public int type;

        public KasanCode clone() throws CloneNotSupportedException {
            return (KasanCode) super.clone();
        }
    }

    public Map<Integer, KasanCode> kasanDict = new HashMap<Integer, KasanCode>();

    public class TokkiTitle implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public String title;
        public boolean prntable;
        public boolean handover;


        public HealthCheck clone() throws CloneNotSupportedException {
            return (HealthCheck) super.clone();
        }
    }

    public LinkedHashMap<String, List<String>> tokkiRegStatement;

    public class UnreadNotifiesNums implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        int unread_notifies;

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

    public ServiceData service;
    public int kaigosya_id;
    public UserData kaigosya;

    public Map<Integer, UserData> kaigosyaDict = new HashMap<Integer, UserData>();

    public Map<Integer, UserData> riyousyaDict = new HashMap<Integer, UserData>();
    public Map<Integer, ServiceCode> sintaiDict = new HashMap<Integer, ServiceCode>();
    public List<ServiceCode[]> serviceCodeDict = new ArrayList<ServiceCode[]>();
    public List<KasanCode[]> KasanCodeDict = new ArrayList<KasanCode[]>();
    public Map<String, ServiceData> serviceDict = new HashMap<String, ServiceData>();
    public Map<Integer, TaskServiceDict> taskServiceDictMap = new HashMap<Integer, TaskServiceDict>();
    public Map<Integer, TaskServiceTabName> taskTabNameDictMap = new HashMap<Integer, TaskServiceTabName>();
    public Map<Integer, UnreadNotifiesNums> unreadNotifiesNumsMap = new HashMap<Integer, UnreadNotifiesNums>();

    public String[] hospitalCards = new String[0];

    public String[] printTexts;

    // データベースを構築する
    public boolean makeUserDataBase(String response) throws Exception {
        // Parses a server response. Lines are split on CRLF, fields on tab, and the first field
        // picks the record type. Records change this object as they are read, so a malformed
        // number that throws leaves the method with the earlier records already applied. Lines
        // with an unknown or unparseable type are skipped, and lines after a 999 are still read.
        // Order matters: 501, 507, 600 and 901 lines must come before 999, and 612 and 613 lines
        // must come after the 2 or 4 line of the same service.
        UIButton[] uiButtons = null;
        Date tmpDate = new Date();
        String result = response;
        // needTimeSetting is static, so every instance shares it. Each call resets it to false
        // until a 600 line sets it.
        needTimeSetting = false;
        // Pending services from earlier responses are dropped. Only the 10 lines of this response
        // fill the new list.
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
                // The negative split limit above keeps trailing empty fields, so column positions
                // stay fixed when the last columns are blank: "4\ta\t\t" gives four fields, not
                // two. An empty line gives one empty field, which fails to parse as a type and is
                // ignored.
                int typeInt = 0;

                if (s.length > 0) {
                    try {
                        typeInt = Integer.parseInt(s[0]);
                    } catch (Exception e) {
                    }
                    switch (typeInt) {
                        case 1: {
                            // 伝文オブジェクト生成
                            UserData user = new UserData();
                            int id = Integer.parseInt(s[1]);
                            user.name = s[2];
                            user.kana = s[3];
                            user.card_id = s[4].split(",");

                            int authFlag = 0;
                            if (s.length >= 8) {
                                // Only the lowest bit of field 7 is kept: "3" gives 1 and "2"
                                // gives 0. Without field 7 the flag is 0.
                                authFlag = 1 & Integer.parseInt(s[7]);
                            }
                            user.auth_flag = authFlag;

                            kaigosyaDict.put(id, user);
                            kaigosya = user;
                            kaigosya_id = id;
                            // zuiji is true only for exactly "t". serviceMode falls back to 0 when
                            // field 6 is missing.
                            zuiji = s.length >= 6 && s[5].equals("t");
                            serviceMode = s.length >= 7 ? Integer.parseInt(s[6]) : 0;
                            break;
                        }
                        case 2: {
                            // 伝文オブジェクト生成
                            addList.add(s[2]);

                            ServiceData s2 = serviceDict.get(s[2]);
                            if (s2 == null) {
                                s2 = new ServiceData(connIndex);
                                s2.status = 0;
                                serviceDict.put(s[2], s2);
                            }
                            s2.co_person = new ArrayList<String>();
                            s2.connIndex = connIndex;

                            // An empty user id becomes 0.
                            s2.riyousya_id = s[1].equals("") ? 0 : Integer.parseInt(s[1]);

                            if (s[3].length() > 0) {
                                s2.start_time = AppCommon.parseDateString(s[3]);
                            }

                            if (s[4].length() > 0) {
                                s2.end_time = AppCommon.parseDateString(s[4]);
                            }

                            // Planned items and the medical block are filled only while status is
                            // 0. A new entry starts at 0, but an existing entry keeps its status.
                            // A service already set to 1 or 3 by an earlier line or response
                            // therefore keeps its items.
                            if (s.length > 5 && !s[5].equals("") && s2.status == 0) {
                                String[] codeList = s[5].split(";");
                                s2.sintai = new ServiceItem[codeList.length];

                                for (int cdx = 0; cdx < codeList.length; cdx++) {
                                    s2.sintai[cdx] = new ServiceItem();
                                    s2.sintai[cdx].service_id = Integer.parseInt(codeList[cdx]);
                                    s2.sintai[cdx].active = true;
                                }

                                // sintai_init is a shallow copy of the array. Both arrays hold the
                                // same ServiceItem objects, so changing active on an item shows in
                                // both; only replacing an array slot is independent.
                                s2.sintai_init = s2.sintai.clone();
                            }

                            if (s.length > 6 && !s[6].equals("") && s2.status == 0) {
                                String[] codeList = s[6].split(";");
                                s2.seikatu = new ServiceItem[codeList.length];

                                for (int cdx = 0; cdx < codeList.length; cdx++) {
                                    s2.seikatu[cdx] = new ServiceItem();
                                    s2.seikatu[cdx].service_id = Integer.parseInt(codeList[cdx]);
                                    s2.seikatu[cdx].active = true;
                                }
                            }

                            // Field 7 is "kigou;title;print". Without a print part, the print text
                            // falls back to kigou. Example: "A;Bath" gives kigou A, title Bath and
                            // print A.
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
                            if (s.length > 9 && s2.status == 0) {
                                // A new MedicalService replaces the old one even when field 9 is
                                // empty. In that case extraTime and items keep the defaults of a
                                // fresh object.
                                MedicalService ms = new MedicalService();

                                if (!s[9].equals("")) {
                                    String[] item = s[9].split(" ");
                                    ms.extraTime = Integer.parseInt(item[0]);
                                    ms.items = new boolean[item.length - 1];

                                    // The first space-separated number is extraTime and each later
                                    // one is a flag. Example: "30 1 0 1" gives extraTime 30 and
                                    // items {true, false, true}.
                                    for (int idx = 0, iii = 0; idx < ms.items.length; ++idx, ++iii) {
                                        ms.items[idx] = item[iii + 1].equals("1");
                                    }
                                }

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
                                String[] item = s[12].split(";");
                                s2.kasan = new KasanItem[item.length];

                                for (int idx = 0; idx < item.length; ++idx) {
                                    s2.kasan[idx] = new KasanItem();
                                    s2.kasan[idx].Kasan_id = Integer.parseInt(item[idx]);
                                    s2.kasan[idx].active = true;
                                }

                                // Same shallow copy as sintai_init: kasan and kasan_init share
                                // their KasanItem objects.
                                s2.kasan_init = s2.kasan.clone();
                            }

                            break;
                        }
                        case 4: {
                            // 伝文オブジェクト生成
                            addList.add(s[1]);

                            ServiceData s2 = serviceDict.get(s[1]);
                            if (s2 == null) {
                                s2 = new ServiceData(connIndex);
                                s2.status = 1;
                                serviceDict.put(s[1], s2);
                            }
                            s2.co_person = new ArrayList<String>();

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
                                String[] op = s[5].split(" ");
                                int[] li = new int[op.length];
                                int iii = 0;

                                // A received id that matches a planned sintai item marks that item
                                // active; the other ids go to r_sintai. Example: planned {3, 5}
                                // and received "5 7" give item 5 active and r_sintai {7}. Planned
                                // items that were not received are left as they were. r_sintai is
                                // replaced only when at least one id has no match.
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
                                String[] op = s[8].split(" ");
                                int[] li = new int[op.length];
                                int iii = 0;

                                // Same matching as for sintai: matched ids activate seikatu items,
                                // and the rest go to r_seikatu.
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
                            // A malformed temperature keeps the previous value. The integer fields
                            // around it have no such guard, and their parse errors leave the
                            // method.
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

                            // Any status other than 2 becomes 1 here. This method never assigns 2
                            // itself, so an existing 2 is kept.
                            if (s2.status != 2) {
                                s2.status = 1;
                            }

                            // When field 20 exists it overrides the status: "1" keeps 1 and any
                            // other value sets 0. Under the AppCommon check on this line, -1 and 6
                            // also keep 1.
                            if (s.length > 20 && s2.status != 2) {
                                if (AppCommon.isOrix() && (s[20].equals("-1") || s[20].equals("6"))) {
                                    s2.status = 1;
                                } else if (!s[20].equals("1")) {
                                    s2.status = 0;
                                }
                            }

                            // Fields 21 to 27 are read as one block once field 21 exists.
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
                                if (!s[26].equals("")) {
                                    // SpO2 is parsed as a decimal and truncated toward zero:
                                    // "97.6" becomes 97.
                                    s2.SpO2 = (int) Float.parseFloat(s[26]);
                                }
                                if (!s[27].equals("")) {
                                    s2.respiratoryRate = Integer.parseInt(s[27]);
                                }
                            }

                            // 引き継ぎ対象
                            if (s.length > 28) {
                                // Only exactly "t" counts as true, for this flag and the next one.
                                s2.handover = "t".equals(s[28]);
                            }

                            // 緊急加算
                            if (s.length > 29) {
                                s2.kinkyuu_kasan = "t".equals(s[29]);
                                // kinkyuu_kasan_back keeps the value as it was received.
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
                        case 5: {
                            String id = s[1];
                            ServiceData ed2 = serviceDict.get(id);
                            if (ed2 == null) {
                                ed2 = new ServiceData(connIndex);
                                ed2.status = 1;
                                serviceDict.put(id, ed2);
                            }
                            // Field 2 is either "record&code;kigou" or a record alone. Example:
                            // "abc&12;X" gives roomServiceRecord "abc", serviceCode "12" and kigou
                            // "X". Without "&" the whole field is the record, and code and kigou
                            // stay unchanged.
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
                            // A 6 line sets status 3 whatever status the service had before.
                            ed.status = 3;
                            break;
                        }
                        case 8: {
                            for (int idx = 1; idx < s.length; ++idx) {

                                // Only services already known are marked and unknown ids are
                                // ignored, so an 8 line must follow the lines that create those
                                // services.
                                ServiceData ss = serviceDict.get(s[idx]);
                                if (ss != null) {
                                    ss.unplanned = true;

                                }
                            }
                            break;
                        }

                        case 9: {
                            String id = s[1];
                            ServiceData ed = serviceDict.get(id);
                            if (ed == null) {
                                ed = new ServiceData(connIndex);
                                ed.status = 0;
                                serviceDict.put(id, ed);
                            }
                            ed.sa_name = s[2];
                            ed.sa_text = s[3].replace("\\n", "\n");
                            if (s.length > 4) {
                                try {
                                    // A malformed number keeps the previous hold_seq.
                                    ed.hold_seq = Integer.parseInt(s[4]);
                                } catch (NumberFormatException e) {
                                    // do nothing.
                                }
                            }
                            break;
                        }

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

                        case 20: {
                            String id = s[1];
                            ServiceData ed = serviceDict.get(id);
                            // The service must already be in serviceDict from an earlier line or
                            // an earlier response.
                            ed.syounin_flag = true;
                            break;
                        }
                        case 102: {
                            for (int idx = 1; idx < s.length; ++idx) {
                                delList.add(s[idx]);
                            }
                            break;
                        }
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
                        case 500: {
                            int id;
                            if (s[1].equals("")) {
                                id = 0;
                            } else {
                                id = Integer.parseInt(s[1]);
                            }
                            // An existing user is updated in place, and birth is always cleared.
                            // The line needs at least 13 fields.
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
                            // sintaiDict and serviceCodeDict are rebuilt from this line alone, so
                            // only the last 501 line of a response counts.
                            sintaiDict = new HashMap<Integer, ServiceCode>();
                            List<ServiceCode[]> svcList = new ArrayList<ServiceCode[]>();
                            for (int idx = 1; idx < s.length; ++idx) {
                                String[] d2 = s[idx].split(";");
                                // Each item holds groups of four fields: id, type, name and short
                                // name. Fields left over that do not make a full group are
                                // ignored. Example: "1;2;A;a;3;4;B;b" gives two codes.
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
                            checkItemsKey = getCheckItemKey(svcList);
                            // checkItemMaps must be non-null before a 501 line arrives. An
                            // existing key keeps the list stored first; a later list with the same
                            // key replaces only serviceCodeDict.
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
                                // Same four-field groups as 501, but the second field is not read,
                                // so KasanCode.type keeps its default. checkKasanMaps must be
                                // non-null before a 508 line arrives.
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
                                String[] elems = s[kdx].split(";");
                                HealthCheck hc = new HealthCheck();
                                hc.name = elems[0];
                                hc.selections = new ArrayList<String>();

                                for (int idx = 1; idx < elems.length; ++idx) {
                                    if (elems[idx].startsWith("_")) {
                                        // defval is the position in elems, which counts the name,
                                        // so it is one more than the index in selections. Example:
                                        // "Fever;no;_yes" gives selections [no, yes] and defval 2.
                                        // With several marked options the last one wins; with
                                        // none, defval stays 0.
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
                                // The value is parsed as a long and then narrowed, so eight-digit
                                // values with the top bit set fit; Integer.parseInt with radix 16
                                // rejects them. Example: "FF0000FF" is 4278190335 as a long and
                                // becomes -16776961.
                                colorPalette[ idx - 1 ] = (int) Long.parseLong(s[idx], 16);
                            }
                            break;
                        }
                        case 602: {
                            UIButton[] buttons = new UIButton[s.length - 1];

                            for (int jdx = 1; jdx < s.length; ++jdx) {
                                String[] elems = s[jdx].split(";");
                                // The first element is a 1-based slot, not the order of arrival. A
                                // slot outside 1 to the item count throws, and a slot that no item
                                // names stays null.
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
                            // Keys start at 0 here, while 609 keys start at 1. The map is not
                            // cleared, so keys beyond the new count left by an earlier response
                            // remain.
                            for (int idx = 1; idx < s.length; ++idx, ++k) {
                                String[] elems = s[idx].split(";");
                                TaskServiceTabName name = new TaskServiceTabName();
                                name.task_btn_name = elems[0];
                                name.task_btn_type = elems[1];
                                taskTabNameDictMap.put(k, name);
                            }
                            break;
                        case 621: {
                            String id = s[1];
                            ServiceData ed2 = serviceDict.get(id);
                            if (ed2 == null) {
                                ed2 = new ServiceData(connIndex);
                                ed2.status = 1;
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

                            try {
                                if (ed2.status != 2) {
                                    // Unless status is 2, field 4 equal to "1" gives status 1 and
                                    // any other value gives 0. A missing field 4 gives 1.
                                    if (s[4].equals("1")) {
                                        ed2.status = 1;
                                    } else {
                                        ed2.status = 0;
                                    }
                                }
                            } catch (IndexOutOfBoundsException ex) {
                                ex.printStackTrace();
                                if (ed2.status != 2) {
                                    ed2.status = 1;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                if (ed2.status != 2) {
                                    ed2.status = 1;
                                }
                            }

                            // Fields are set one at a time, so a bad value stops the step at that
                            // field: earlier fields keep their new values and later ones stay
                            // unchanged. The order differs from 516: here the distances come
                            // before parking and highway.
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
                           try {
                               // An empty id skips the whole record through the catch below.
                               if ((id.equals("")) || (id == null)) {
                                   throw new Exception();
                               }
                               ServiceData ed2 = serviceDict.get(id);
                               if (ed2 == null) {
                                   ed2 = new ServiceData(connIndex);
                                   ed2.status = 0;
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
                                    // An item without ";" is skipped without a message. Keys
                                    // follow the field position starting at 1, and old keys are
                                    // not cleared.
                                    taskServiceDictMap.put(idx, dicttask);
                                }catch (IndexOutOfBoundsException ex){

                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                            break;
                        }
                        case 610: {
                            // footer-n stores the field count including the type field: three
                            // footers store 4, with keys footer-1 to footer-3.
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

                            // 2 and 4 lines replace co_person with a new list. Co-workers added by
                            // 612 and 613 lines therefore survive only when they follow the 2 or 4
                            // line of that service.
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

                            String[] coSategos = s[2].split(";");

                            for (int idx = 0; idx < coSategos.length; ++idx) {
                                // The "+" prefix marks entries that came from 613 lines, so they
                                // can be told apart from the plain names added by 612.
                                ed2.co_person.add("+" + coSategos[idx]);
                            }

                            break;
                        }
                        case 513: {
                            //unreadnotifiesnums
                            String id = s[1];
                            UnreadNotifiesNums unred = new UnreadNotifiesNums();
                            unred.unread_notifies = Integer.valueOf(id);
                            // The map is keyed by connIndex, so each response replaces the count.
                            // A non-numeric value leaves the method as an exception.
                            unreadNotifiesNumsMap.put(connIndex,unred);
                            break;
                        }
                        case 514: {
                            // 添付ファイル情報 (最後の項目はBase64の添付ファイル)
                            FileInfo unred = new FileInfo();
                            // Empty ids become 0. A file with the same id replaces the earlier
                            // one, and all files without an id share key 0.
                            unred.subject_id = s[1].equals("") ? 0 : Integer.parseInt(s[1]);
                            unred.id = s[2].equals("") ? 0 : Integer.parseInt(s[2]);
                            unred.original_filename = s[3];
                            unred.description = s[4];
                            unred.mime_type = s[5];
                            unred.file_size = s[6];
                            unred.regist_file_data = s[7];
                            riyousyaFileDict.put(unred.id, unred);

                            break;
                        }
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
                        case 515:
                            serviceExecutedMsg = s[1];
                            break;
                        case 506: {
                            String id = s[1];
                            ServiceData ed2 = serviceDict.get(id);
                            if (ed2 == null) {
                                ed2 = new ServiceData(connIndex);
                                ed2.status = 1;
                                serviceDict.put(id, ed2);
                            }

                            if (s.length > 1) {
                                ed2.ShowServiceTeikyouTime = s[2].replace("\\n", "\n");
                            }
                            break;
                        }
                        case 605: {
                            if (s.length > 1) {
                                uiRoomButtons = new UIButton[s.length - 1];

                                for (int idx = 1; idx < s.length; ++idx) {
                                    String[] elems = s[idx].split(";");
                                    // Same 1-based slots as 602: the order within the line does
                                    // not matter, and slots that no item names stay null.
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
                                    svc.selections.put(Integer.valueOf(0), "");

                                    // Key 0 always maps to an empty choice. "$" marks a time entry
                                    // and uses one field; anything else uses a key and value pair.
                                    // Example: "5;Bath;1;yes;$;2;no" gives key 5, name Bath,
                                    // selections {0:"", 1:yes, 2:no} and isTime true.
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
                                    // An unparseable or missing date becomes null instead of
                                    // failing the record. The other fields have no such guard, and
                                    // the line needs at least nine elements.
                                    m505.yukou_start = df.parse(elems[2]);
                                } catch (Exception e) {
                                    m505.yukou_start = null;
                                }

                                try {
                                    m505.yukou_end = df.parse(elems[3]);
                                } catch (Exception e) {
                                    m505.yukou_end = null;
                                }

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

                            // 511 lines with the same id add to one list in arrival order. The map
                            // keeps ids in the order they were first seen.
                            if (tokkiRegMap.containsKey(id)) {
                                arr = tokkiRegMap.get(id);
                            } else {
                                arr = new ArrayList<String>();
                            }

                            for (int idx = 2; idx < s.length; ++idx) {
                                // A literal "\n" becomes a newline and a literal "\t" becomes a
                                // space.
                                String statement = s[idx].replace("\\n", "\n").replace("\\t", " ");
                                arr.add(statement);
                            }

                            tokkiRegMap.put(id, arr);
                            break;
                        }
                        case 510: {
                            //指示
                            int id;

                            if (s[1].equals("")) {
                                id = 0;
                            } else {
                                id = Integer.parseInt(s[1]);
                            }

                            // Needs a 500 line for the same id earlier. An empty id maps to 0.
                            UserData ud = riyousyaDict.get(id);
                            ud.siji = s[2].replace("\\n", "\n");
                            break;
                        }
                        case 512: {
                            String ed = s[1];
                            String picSiteri = s[2];
                            ServiceData ed2 = serviceDict.get(ed);
                            if (ed2 == null) {
                                ed2 = new ServiceData(connIndex);
                                ed2.status = 1;
                                serviceDict.put(ed, ed2);
                            }

                            if (s.length > 1) {
                                ed2.Tokki_Pict_Exist = picSiteri.split(",");
                            }

                            if (s.length > 3) {
                                String[] orix_add_info = s[3].split(",");
                                if ((orix_add_info != null) && (orix_add_info.length > 0)) {
                                    ed2.tokki_count = new int[orix_add_info.length];

                                    for (int idx = 0; idx < orix_add_info.length; ++idx) {
                                        try {
                                            // Counts that do not parse become 0.
                                            ed2.tokki_count[idx] = Integer.parseInt(orix_add_info[idx]);
                                        } catch (Exception e) {
                                            ed2.tokki_count[idx] = 0;
                                        }
                                    }
                                }
                            }
                            break;
                        }

                        case 516: {
                            String serviceId = s[1];
                            ServiceData serviceData = serviceDict.get(serviceId);
                            if (serviceData == null) {
                                serviceData = new ServiceData(connIndex);
                                serviceData.status = 1;
                                serviceDict.put(serviceId, serviceData);
                            }

                            // Unlike 621, a malformed value here leaves the method as an
                            // exception.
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

                        case 601: {
                            for (int idx = 1; idx < s.length; ++idx) {
                                final String[] v = s[idx].split(";");

                                // Only the time_b key is stored. Other keys are ignored, and a
                                // value that is not a number is skipped.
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
                            // before and after compare instants, so the Tokyo zone here does not
                            // change the result. The window is five minutes on either side of the
                            // device clock. tmpDate also feeds the same-day check at 999.
                            final Calendar 受信時刻 = Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
                            受信時刻.setTime(tmpDate);
                            final Calendar 最大 = Calendar.getInstance();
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
                            // Each row gets as many entries as its item has parts, so the rows can
                            // differ in length.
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
                                int index = Integer.parseInt(s[idx]);
                                int value = Integer.parseInt(s[idx + 1], 16);
                                // Fields come in pairs of index and hex value. monthDays has 13
                                // slots, so the index must be 0 to 12, and every index needs a
                                // value after it. Example: "1" followed by "1F" sets monthDays[1]
                                // to 31.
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

                            // Sorted as strings, so "10" comes before "9".
                            Arrays.sort(hospitalCards);
                            break;

                        case 901:
                            // プロトコルバージョン
                            if (s.length >= 2) {
                                try {
                                    protocolVersion = Integer.parseInt(s[1]);
                                } catch (NumberFormatException e) {
                                    // A missing field leaves the previous version in place.
                                    protocolVersion = 0;
                                }
                            }
                            break;

                        case 800:
                            // 機能の可否
                            try {
                                serverSupportFlags = Integer.parseInt(s[1]);
                            } catch (NumberFormatException e) {
                                serverSupportFlags = 0;
                            }
                            break;
                        case 507:
                            // チェック項目リストのID
                            try {
                                // Without a 507 line checkId stays 0. With several, the last one
                                // read before 999 counts.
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
                            // A non-empty second field is a server message, and syncFlag becomes
                            // false. The key assignment and deletions below still run.
                            if (s.length > 1 && !s[1].equals("")) {
                                lastMessage = s[1];
                                syncFlag = false;
                            } else {
                                // tokkiRegStatement is replaced only on a 999 without a message
                                // that follows at least one 511 line. Otherwise the earlier
                                // statements stay.
                                if (tokkiRegMap.size() > 0) {
                                    tokkiRegStatement = tokkiRegMap;
                                }

                                syncFlag = true;
                            }

                            // With more than ten buttons and protocolVersion at most 1, slots 7, 8
                            // and 9 rotate: old 8 moves to 7, old 9 to 8 and old 7 to 9.
                            // protocolVersion is a field, so the 901 line must come before this
                            // 999, or the value from an earlier call decides. An unparseable 901
                            // sets 0, which also triggers the rotation.
                            if (uiButtons != null && uiButtons.length > 9 && protocolVersion <= 1) {
                                UIButton wk = uiButtons[7];
                                uiButtons[7] = uiButtons[8];
                                uiButtons[8] = uiButtons[9];
                                uiButtons[9] = wk;
                            }

                            if (uiButtons != null) {
                                // The local uiButtons hides the field and is set only by a 602
                                // line in this response. Without one, the buttons from an earlier
                                // call stay in place.
                                this.uiButtons = uiButtons;
                            }

                            // 受信したサービスにチェック項目のキーとIDを割り当てる
                            for (String sid : addList) {
                                // Only services named by 2 and 4 lines get the check-item key and
                                // id, taken from the last 501 and 507 lines read before this 999.
                                // With no 501 line the key is null, and with no 507 line the id is
                                // 0.
                                ServiceData ed2 = serviceDict.get(sid);
                                if (ed2 != null) {
                                    ed2.checkItemsKey = checkItemsKey;
                                    ed2.checkItemPrintId = checkId;
                                }
                            }

                            // Deletion runs after the key assignment, so an id named both in a 2
                            // or 4 line and in a 102 list is still removed. Without a 999 line the
                            // collected 102 ids are dropped and nothing is removed.
                            for (String s2 : delList) {
                                try {
                                    serviceDict.remove(s2);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }


                            // tmpDate is the server time from a 600 line when one was read,
                            // otherwise the time this call started. lastCheckItemsKey and
                            // lastCheckId follow this response only when recordDay is on the same
                            // day as that time; otherwise they keep their earlier values.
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

                            result = "ok";
                            break;
                        }

                        default:
                            break;
                    }
                }

            }
        }

        // result starts as the raw response and only a 999 line sets it to "ok", so true means a
        // 999 line was processed, or the whole response is the bare text ok, which parses as no
        // record. A 999 line carrying a server message still returns true, so check syncFlag to
        // tell success from a reported error.
        return "ok".equals(result);
    }
}
