package jp.co.syrator.carewing2;
import android.util.Log;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataBase implements Serializable, Cloneable {
    public int riyousya_id;
    public int kaigosya_id;
    public UserData riyousya;
    public UserData kaigosya;
    public Map<Integer, UserData> riyousyaDict = new HashMap<Integer, UserData>();
    
    public List<ServiceCode[]> serviceCodeDict = new ArrayList<ServiceCode[]>();
    public List<KasanCode[]> KasanCodeDict = new ArrayList<KasanCode[]>();
    public Map<String, AnpiKakuninData> anpiKakuninServiceDict = new HashMap<String, AnpiKakuninData>();
    

	public String[] hospitalCards = new String[]{}; // ソートされている事
	
	public Map<String, ServiceData> serviceDict = new HashMap<String, ServiceData>();
    public String service_id;
    public ServiceData service;

    public List<String> idListForMe = null;
    private int connIndex = 0;
    
	public HashMap<String, List<ServiceCode[]>> checkItemMaps = null;
	public HashMap<String, List<KasanCode[]>> checkKasanMaps = null;
		
	public int serverSupportFlags = 0;
    
    
   /**
	 * 年月日が同一の日付か否かを確認する。
	 * @param date1
	 * @param date2
	 * @return
	 */
	private boolean isSameDay(Calendar date1, Calendar date2) {
		// Only year, month and day are compared, each in its own Calendar's time zone. The time of
		// day is ignored.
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
		// A null key, or a key absent from checkItemMaps, falls back to serviceCodeDict.
		// checkItemMaps must be non-null whenever a key is given. The first item with a matching
		// id wins, and null means no match.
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
		// Same lookup rule as getCheckItem, using checkKasanMaps and KasanCodeDict.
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
		ServiceCode checkItem = getCheckItem(checkKey, id);
		// An unknown id yields "" rather than null.
		return (checkItem == null) ? "" : checkItem.name;
	}

	
	// サービス
	
	public class KasanCode implements Serializable, Cloneable {
		public int id;
		public int type;
		public String name;
		public String shortName;
		
		@Override
		public KasanCode clone() throws CloneNotSupportedException {
			return (KasanCode) super.clone();
		}
	}


	/**
	 * サービスアイテム
	 */
	public class ServiceCode implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;

		public int id;
		public int type;
		public String name;
		public String shortName;
		public int tab;
		
		@Override
		public ServiceCode clone() throws CloneNotSupportedException {
			return (ServiceCode) super.clone();
		}
	}
	
	// Load
	
	/**
	 * 利用者コードからIDを得る
	 * @param tag
	 * @return
	 * @throws Exception
	 */
	public int getRiyousya(String tag) throws Exception {
		// 0 means the card is not loaded locally. The server is then asked once and the lookup
		// repeated, so 0 can still be returned.
		int result = getRiyousyaIDfromCardID(tag);
		if (result == 0) {
			getSchedule("rtag=" + tag + "&mode=r");
			
			result = getRiyousyaIDfromCardID(tag);
		}
		return result;
	}
	
	public int getRiyousyaIdFromServer(String tag) throws Exception {
		// Always fetches from the server, even when the card is already known.
		getSchedule("rtag=" + tag + "&mode=r");
		return getRiyousyaIDfromCardID(tag);
	}

	/**
	 * サーバーより利用者情報をロードします。
	 * @param id
	 * @throws Exception
	 */
	public void getRiyousyaById(int id) throws Exception {
		// A cached user is not reloaded.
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
		// Locale.US keeps the 8-digit date in ASCII digits.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		String url = AppCommon.getUrlRoot(connIndex);
		url += "logica_data_get.php?rtag=" + riyousya_card;
		// The numeric kaigosya_id is sent only when no kaigosya card is given.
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
		// binarySearch requires hospitalCards to be sorted. With an unsorted array, present cards
		// may not be found.
		return Arrays.binarySearch(hospitalCards, card) >= 0;
	}

	public boolean IsHospitalCards(String cards) {
		if (cards == null) return false;
		// Items are not trimmed, so " A" does not match "A". Any one match is enough.
		String[] items = cards.split(",");
		for (String item : items) {
			if (IsHospitalCard(item)) return true;
		}
		return false;
	}

	public boolean setService(String serviceId) {
		service_id = serviceId;
		// service_id and service are overwritten even when false is returned. In that case service
		// becomes null.
		service  = serviceDict.get(service_id);
		if (service == null) return false;
		
		riyousya_id = service.riyousya_id;
		
		riyousya = riyousyaDict.get(riyousya_id);
		// An unknown nonzero user falls back to the entry with key 0. For riyousya_id 0 the lookup
		// result stands, even null.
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
		service_id = serviceId;
		service  = serviceDict.get(service_id);
		
		// A missing entry is created with status 0, so the call always succeeds.
		if (service == null) {
			service = new ServiceData(connIndex);
			service.status = 0;
			serviceDict.put(serviceId, service);
		}
		
		// idListForMe must be non-null here, because it starts as null.
		if (!idListForMe.contains(serviceId)) {
			idListForMe.add(serviceId);
		}
		
		service.kigou = kigou;
		service.connIndex = connIndex;
		service.gyoumu_yotei = true;
		service.unplanned_task = true;
		return true;
	}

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
		serviceDict.put(serviceID, service);
	}

	public String MakeServiceData(int riyousyaID, String riyousya_card, boolean withTime, String unplanned_taskChar, String checkItemsKey, int checkItemPrintId) {

			ServiceData wService = new ServiceData(connIndex); //新規作成

			wService.riyousya_id = riyousyaID;
			wService.riyousya_card = riyousya_card;
			wService.kigou = "";
			wService.status = 0;
			wService.checkItemsKey = checkItemsKey;
			wService.checkItemPrintId = checkItemPrintId;
			wService.unplanned = true;
			
			// The ID is the prefix, then riyousyaID, then kaigosya_id, then 14 timestamp digits.
			// For example, prefix "X" with 12 and 34 gives "X1234" plus the time. It is unique
			// only down to the second, and a repeated ID replaces the earlier entry in
			// serviceDict.
			SimpleDateFormat sdo = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US); // 一意のサービスIDとするために日付時刻を利用
			String serviceID =  unplanned_taskChar + Integer.toString(wService.riyousya_id) +  Integer.toString(kaigosya_id) + sdo.format(new Date());

			AddService(serviceID, wService);
			
			return serviceID;
		}
	

	public void makeSendData(OutputStreamWriter sr) throws IOException {
		makeSendData(sr, false);
	}
		
	public void makeSendData(OutputStreamWriter sr, boolean idouSeikatsuOnly) throws IOException {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Bit 1 of serverSupportFlags decides whether records with status 4 are sent at all, and
        // field 28 writes them as "c".
        boolean sendAdditionalDataForKansai = ((serverSupportFlags & 1) != 0);
		for (Map.Entry<String, ServiceData> info : serviceDict.entrySet()) {
			ServiceData service = info.getValue();
			
			// A record is sent when its status is 2, when its status is 4 and bit 1 is set, or
			// when its status is 0 in idouSeikatsuOnly mode. Every other record is skipped.
			if ((service.status != 2) &&
				(!sendAdditionalDataForKansai || (service.status != 4)) &&
				(!idouSeikatsuOnly || (service.status != 0))
				) continue;
			
			// The service key goes in field 1 for planned services and in field 26 for unplanned
			// ones. The other of the two fields is left empty.
			if (service.unplanned == false) { // 所定に紐づかない非所定サービス
				sr.write(info.getKey());
			}
			sr.write("\t"); // 2
			if (service.r_end_time != null) {
				sr.write(sdf.format(service.r_start_time));
			}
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
			// The list is emptied as it is written, so it can be reused for the next field. Active
			// sintai ids come first, then r_sintai, joined by single spaces.
			while (codes.size() > 0) {
				sr.write(codes.get(0).toString());
				codes.remove(0);
				if (codes.size() > 0) sr.write(" ");
			}
			sr.write("\t"); // 6
			// A null note is replaced with "" on the ServiceData itself, so sending changes the
			// object.
			if (service.sintaiBikou == null) {
				service.sintaiBikou = "";
			}
			// Newlines become a literal backslash-n because each record must stay on one
			// CRLF-terminated line.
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

			// A zero value is written as an empty field, so a real reading of 0 cannot be sent.
			// The same holds for the other vitals below.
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
			List<Integer> healthSelected = new ArrayList<Integer>();
			// Health selections are joined with ";", for example {3,7} gives "3;7". A null or
			// empty array gives an empty field.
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
			// Field 19 is the balance, for example adukari 5000 and kaimono 3200 give 1800. It can
			// be negative.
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
			// kaigosya must be set before sending, because this line dereferences it for every
			// record.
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
			// In idouSeikatsuOnly mode the raw status number is sent. Otherwise status 4 gives
			// "c". Any saved backup value or a changed kinkyuu_kasan gives "e", and anything else
			// gives "d".
			if (idouSeikatsuOnly) {
				sr.write(Integer.toString(service.status));
			} else if (service.status == 4) {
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
			if (service.roomServiceRecord != null) {
				// Only the room record is written when serviceCode is null or kigou is empty.
				// Otherwise the format is record&serviceCode;kigou.
				if ((service.serviceCode == null) || (service.kigou.length() == 0)) {
					sr.write(service.roomServiceRecord);
				} else {
					sr.write(service.roomServiceRecord + "&" + service.serviceCode + ";" +  service.kigou);
				}
			}
			sr.write("\t"); // 42
			// Field 42 carries start;end;kigou;0|1 only when kigou or the urgent flag changed and
			// there is no room record.
			if (((service.kigou_back != null) || (service.kinkyuu_kasan != service.kinkyuu_kasan_back)) && (service.roomServiceRecord == null)) {
				sr.write(((service.start_time != null) ? sdf.format(service.start_time) : "") + ";" + ((service.end_time != null) ? sdf.format(service.end_time) : "") + ";" + service.kigou + ";" + (service.kinkyuu_kasan ? "1" : "0"));
			}
			sr.write("\t"); // 43
			if (service.edited_seq > 0) {
				sr.write(Integer.valueOf(service.edited_seq).toString());
			}
			sr.write("\t"); // 44
			// Bit 1 of the attention flag marks a handover.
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
			    sr.write("f");
			}
			sr.write("\t"); // 49
			if (service.SPO2_2 != 0) {
				sr.write(Integer.valueOf(service.SPO2_2).toString());
			}
			sr.write("\t"); // 50
			String noTagRecord = "";
			// The pair becomes two digits, for example start 1 and end 0 give "10". Values other
			// than 0 or 1 give an empty field.
			if (service.startNoTag == 0 && service.endNoTag == 1) noTagRecord = "01";
			else if (service.startNoTag == 1 && service.endNoTag == 0) noTagRecord = "10"; 
			else if (service.startNoTag == 1 && service.endNoTag == 1) noTagRecord = "11";
			else if (service.startNoTag == 0 && service.endNoTag == 0) noTagRecord = "00";
			sr.write(noTagRecord);
			// Field 51 is always sent empty.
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
			sr.write("\t");
			// Each record ends with a tab and then CRLF.
			sr.write("\r\n");
		}
		// "eof" marks the end of the stream even when no record was sent.
		sr.write("eof");
		sr.write("\r\n");
		sr.flush();
	}
		
	
	public JSONObject makeSendAnpiData(String key) throws IOException {
		
		try {
			
			JSONObject jsonData = new JSONObject();
			
			// A missing key throws NullPointerException, which is caught, so null is returned.
			// Null is also returned on any JSON failure.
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

}
