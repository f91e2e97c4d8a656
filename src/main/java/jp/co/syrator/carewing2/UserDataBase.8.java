package jp.co.syrator.carewing2;

import android.content.Context;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.syrator.carewing2.utility.TokkiImageUtility;

/**
 * KasanItem, ServiceItem and ServiceData are non-static inner classes. Every instance holds a
 * reference to its enclosing UserDataBase, and serializing one also serializes that enclosing
 * object.
 */
public class UserDataBase implements Serializable, Cloneable {
	public int riyousya_id;
    public TokkiTitle[] tokkiTitles = null;
    // サービスデータ
    public ServiceData service;
    public String service_id;

    // コネクション番号
    private int connIndex = 0;

    public class KasanItem implements Serializable, Cloneable {
        /**
         * Keep this fixed so previously serialized data stays readable.
         */
        private static final long serialVersionUID = 1L;
        public int Kasan_id;
        public boolean active;

        @Override
        public KasanItem clone() throws CloneNotSupportedException {
            return (KasanItem) super.clone();
        }

        /**
         * Copies field values only; the object keeps its own identity and its enclosing reference.
         */
        public void copy(KasanItem from) {
            Kasan_id = from.Kasan_id;
            active = from.active;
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

        public void copy(ServiceItem from) {
            service_id = from.service_id;
            active = from.active;
        }
    }

    public class ServiceData implements Serializable, Cloneable {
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
        
        public int noTag;              // サービス状態が未サービスの　サービス情報送信フラグ
        public int startNoTag;         // サービス状態がサービスｽﾀｰﾄのNoTagかどうか判断するためのフラグ
        public int endNoTag;           // サービス状態がサービス終了NoTagかどうか判断するためのフラグ
        public Boolean isContinuService;//連続サービス対象かどうかフラグ
        public String taskServiceComment; // 作業指示コメント
        public String continu_start_sid;  // 連続に登録済みか判定するための変数:登録済みのSid
        public Date continu_show_keika_time; // 連続開始した時間の表示用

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

        /**
         * Pre-rounding value of the start time, kept so it can be restored after rounding to the
         * minute; copy() gives it a fresh Date.
         */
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
         * Leaves status at state_incomplete, co_person as an empty non-null list, and
         * Mail_Send_Flg true; all other flags start false. The Boolean fields are set here so that
         * unboxing them does not throw.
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

            // Clears service_id on the enclosing UserDataBase each time a ServiceData is built.
            UserDataBase.this.service_id = null;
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

        @Override
        public ServiceData clone() throws CloneNotSupportedException {
            ServiceData ret = (ServiceData) super.clone();
            if (mService != null)
                ret.mService = mService.clone();
            return ret;
        }

        /**
         * Copies only the movement fields (commute flag, travel time, fares, distances);
         * everything else stays as it is.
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
                // Each element is rebuilt through ServiceItem.copy, so a null element in the
                // source array throws NullPointerException.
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
                // The same element-wise rebuild is used here; a null KasanItem in the source
                // throws NullPointerException.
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
                this.mService.copy(from.mService);
            }


            this.co_person = from.co_person;
            if (from.co_person != null) {
                // A new list keeps later adds and removes apart from the source; the String
                // elements themselves are shared, which is harmless because they are immutable.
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
                for (int i = 0; i < from.Tokki_Pict_Exist.length; i++) {
                    this.Tokki_Pict_Exist[i] = from.Tokki_Pict_Exist[i];
                }
            }
            
            this.tokki_count = from.tokki_count;
            if (from.tokki_count != null) {
                for (int i = 0; i < from.tokki_count.length; i++) {
                    this.tokki_count[i] = from.tokki_count[i];
                }
            }

        }

        /**
         * Clones first and then runs copy(this) on the clone, so the date fields and the sintai,
         * seikatu, kasan, r_sintai, r_seikatu, co_person and *_init containers get fresh instances
         * instead of being shared with this object.
         */
        public ServiceData cloneCopy() throws CloneNotSupportedException {
            ServiceData ret = (ServiceData) super.clone();
            if (mService != null)
                ret.mService = mService.clone();
            ret.copy(this);
            return ret;
        }

        /**
         * Order matters here: a record in state_needsync becomes state_completed first, so the
         * completed branch below also runs for it in the same call. For example, status 2 becomes
         * 1 and then the emergency flag backup is taken. state_cancelsync drops back to
         * state_incomplete and skips that branch.
         */
        public void Complete() {
            if (status == state_needsync)
                status = state_completed;
            if (status == state_cancelsync)
                status = state_incomplete;
            if (status == state_completed) {

                // recordFlag is set only when the AppCommon check and IsPaidService() both hold.
                if (AppCommon.isOrix()
                        && IsPaidService()) {
                    recordFlag = true;
                }

                // 緊急時加算
                kinkyuu_kasan_back = kinkyuu_kasan;
            }
        }

        public boolean IsComplete() {
            // Requires both the completed state and a set r_end_time; state_needsync alone does
            // not count.
            return status == state_completed && r_end_time != null;
        }

        public boolean IsRoomRecord() {
            return recordFlag;
        }

        /**
         * Returns false for room records, task schedules, and unplanned entries that are still
         * incomplete; in every other case it returns true.
         */
        public boolean IsService() {
            return recordFlag || gyoumu_yotei || (unplanned && (status == state_incomplete)) ? false : true;
        }

        public boolean IsTaskService(String task_sid) {
            boolean is_task_service = false;
            // task_sid is only dereferenced when gyoumu_yotei is set, so a null sid throws only in
            // that case. An sid that contains "_" is never treated as a task service.
            if (gyoumu_yotei && !task_sid.contains("_")) {
                is_task_service = true;
            }
            return is_task_service;
        }

        public boolean IsPaidService() {
            // A null or empty serviceCode is never counted as paid.
            if (serviceCode != null && serviceCode.startsWith("0")) {
                return true;
            }
            return false;
        }

        public boolean isExistSiji() {
            boolean ret = false;
            // An empty sa_text still counts as an existing instruction; only null means none.
            if (sa_text != null) {
                ret = true;
            }
            return ret;
        }

        public String getSasekiSiji() {
            String RequestID = "";
            // With name "A" and text "B" the result is "[A]\nB". An empty name gives the text
            // alone, and a null text gives "".
            if (sa_name != null && sa_name.length() > 0 && sa_text != null) {
                RequestID = "[" + sa_name + "]" + "\n" + sa_text;
            } else if (sa_text != null) {
                RequestID = sa_text;
            }
            return RequestID;
        }

        // 添付画像チェック: 特記項目ごとに画像を探し、見つかった時点で true を返す
        public Boolean File_Pict_Check(Context mContext, String sid) {
            Boolean ret = false;
            InputStream fis = null;
            for (int i = 0; i < tokkiTitles.length; i++) {
                try {
                    // Inside ServiceData, connIndex refers to ServiceData's own field, not the
                    // private one of UserDataBase.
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
                            // ret is already true here, so a failing close still reports that an
                            // image exists.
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
}
