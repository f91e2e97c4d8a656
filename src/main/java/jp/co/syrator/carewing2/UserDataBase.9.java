package jp.co.syrator.carewing2;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every nested class here is an inner (non-static) class, so each instance is created from, and
 * keeps a reference to, an enclosing UserDataBase. Serializing any of them also serializes that
 * enclosing object.
 */
public class UserDataBase implements Serializable, Cloneable
{
    public ServiceData service;
    /* サービスID */
    public String service_id;
    private int connIndex = 0;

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

        @Override
        public UserData clone() throws CloneNotSupportedException {
            // Shallow copy: the card_id array is shared with the original.
            return (UserData) super.clone();
        }
    }

    public class ServiceCode implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public int id;
        public String name;
        public String shortName;
        public int type;
        public int tab;

        @Override
        public ServiceCode clone() throws CloneNotSupportedException {
            return (ServiceCode) super.clone();
        }
    }

    public class KasanCode implements Serializable, Cloneable {
    	public int id;
        public String name;
        public String shortName;
        public int type;

        @Override
        public KasanCode clone() throws CloneNotSupportedException {
            return (KasanCode) super.clone();
        }
    }

    public class KasanItem implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public int Kasan_id;
        public boolean active;

        @Override
        public KasanItem clone() throws CloneNotSupportedException {
            return (KasanItem) super.clone();
        }

        public void copy(KasanItem item) {
            Kasan_id = item.Kasan_id;
            active = item.active;
        }
    }

    public class ServiceItem implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public boolean active;
        public int service_id;

        @Override
        public ServiceItem clone() throws CloneNotSupportedException {
            return (ServiceItem) super.clone();
        }

        public void copy(ServiceItem item) {
            service_id = item.service_id;
            active = item.active;
        }
    }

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
            // Shallow copy: the flags array and both Date objects are shared with the original.
            return (MedicalRiyouryouMaster) super.clone();
        }
    }

    public class MedicalAddInfo implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
		public String code;
		public int kubunn;
		public int suuryou;

        @Override
        public MedicalAddInfo clone() throws CloneNotSupportedException {
            return (MedicalAddInfo) super.clone();
        }

        public void copy(MedicalAddInfo info) {
        	kubunn = info.kubunn;
        	code = info.code;
        	suuryou = info.suuryou;
        }
    }

    public class MedicalService implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        public boolean[] items = new boolean[19];
        public int riha_count;
        public int extraTime;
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

        @Override
        public MedicalService clone() throws CloneNotSupportedException {
            // The list is copied so adding or removing entries does not affect the original, but
            // its MedicalAddInfo entries and the items array are still shared.
            MedicalService c = (MedicalService) super.clone();
            c.sagakujippi = new ArrayList<MedicalAddInfo>(sagakujippi);
            return c;
        }

        public void copy(MedicalService service) {
            // The items array is assigned by reference, so both objects then see the same 19
            // flags.
            items = service.items;
            riha_count = service.riha_count;
            extraTime = service.extraTime;
            idouTime = service.idouTime;
            // If the source list is null, this assignment leaves this list null, because the loop
            // below is skipped.
            sagakujippi = service.sagakujippi;
            if (service.sagakujippi != null) {
                // A non-null source list is copied entry by entry, so later edits to either side's
                // entries stay separate.
                sagakujippi = new ArrayList<UserDataBase.MedicalAddInfo>();
                for (UserDataBase.MedicalAddInfo item : service.sagakujippi) {
                    // This works without a qualifier because the enclosing UserDataBase of this
                    // MedicalService is used implicitly.
                    UserDataBase.MedicalAddInfo ti = new UserDataBase.MedicalAddInfo();
                    ti.copy(item);
                    sagakujippi.add(ti);
                }
            }
            sikaku = service.sikaku;
            sikaku_r = service.sikaku_r;
        }
    }

    public class RoomService implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String name;
        Map<Integer, String> selections;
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
            // A null map stays null in the clone. Otherwise a new map holds the same keys and
            // String values.
            if (selections != null) {
                c.selections = new HashMap<Integer, String>(selections);
            }
            return c;
        }
    }

    /* 添付ファイル情報 */
    public class FileInfo implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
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

    public class PendingService implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        String service_id;
        int connid;
        String name;
        String message;
        Date start;
        Date end;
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

    public class AnpiKakuninData implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;
        /**
         * These constants share values. For example, state_ok and state_completed are both 1, and
         * state_incomplete and state_uncheck are both 0, so status cannot tell such pairs apart.
         */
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

        public AnpiKakuninData(int id) {
            // connIndex and service_id belong to the enclosing UserDataBase. Creating this object
            // sets that object's connIndex to id and its service_id to null.
            connIndex = id;
            riyousya_id = 0;
            service_id = null;
            status = state_incomplete;
        }

        public void Complete() {
            // Only state_needsync (2) becomes state_completed (1). Every other status is left
            // unchanged.
            if (status == state_needsync) {
                status = state_completed;
            }
        }

        public boolean IsComplete() {
            // This is true for any status of 1, including a value set through state_ok.
            return status == state_completed;
        }
    }

}
