package jp.co.syrator.carewing2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one carer's (kaigosya_id) user and safety-check dictionaries and performs the uploads and
 * lookups for that carer. The connection index connIndex is private and only ever 0 here.
 */
public class UserDataBase implements Serializable, Cloneable {

	/**
	 * Inner, not static, so each instance needs an enclosing UserDataBase, and serializing it also
	 * writes that outer object.
	 */
	public class MedicalAddInfo implements Serializable, Cloneable
	{
		private static final long serialVersionUID = 1L;

		public MedicalAddInfo() {}
		
		/**
		 * Shallow copy; code is shared, which is harmless because String is immutable.
		 */
		@Override
		public MedicalAddInfo clone() throws CloneNotSupportedException
		{
			MedicalAddInfo obj = (MedicalAddInfo)super.clone();
			return obj;
		}
		
		/**
		 * Copies all three fields from the argument; a null argument throws NullPointerException.
		 */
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
	 * Builds extraTime followed by one space-separated 1 or 0 per item flag, e.g. extraTime 30
	 * with items {true,false} gives "30 1 0". Empty items gives just "30".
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
	 * One record per entry: "1 code a b c;", where suuryou goes to a when kubunn is 0, to b when
	 * 2, and to c when 1. The column order is 0, 2, 1, not 0, 1, 2. Example: code "A", kubunn 2,
	 * suuryou 3 gives "1 A 0 3 0;". Any other kubunn writes all three as 0. A null mService or an
	 * empty list returns "".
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
		try {
			Map<String, String> data = new HashMap<String, String>();
			Map<String, String> status = new HashMap<String, String>();
			Calendar calendar = Calendar.getInstance();
			// The date uses the device's default time zone, not the server's.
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

							// Optional keys default to "" or 0, so callers always find every key
							// on the unlocked path.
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
	 * Never returns null. Any network or JSON failure yields an empty map, so callers must check
	 * for the "status" key. A response without "status" is reported as -1.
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

					// All three branches store the same pair; the cases only separate 0 and 100
					// for readability.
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
	 * service_id is overwritten even on failure, and a failed lookup leaves anpiKakuninData null
	 * while riyousya_id and riyousya keep their previous values.
	 */
	public boolean setAnpiService(String serviceID) {
		service_id = serviceID;
		anpiKakuninData = anpiKakuninServiceDict.get(serviceID);
		if (anpiKakuninData == null) return false;
		riyousya_id = anpiKakuninData.riyousya_id;
		riyousya = riyousyaDict.get(riyousya_id);
		// Only retried when riyousya_id is nonzero, because for 0 the lookup above already used
		// key 0.
		if ((riyousya == null) && (riyousya_id != 0))
			// 利用者が未定ならデフォルトを検索する
			riyousya = riyousyaDict.get(0);
		return true;
	}
	
	public void AddAnpiService(String anpiService_id, AnpiKakuninData anpi_data) {
		anpiKakuninServiceDict.put(anpiService_id, anpi_data);
	}
	
	/**
	 * The key is the prefix followed by the decimal user ID, e.g. "X" and 42 give "X42". An
	 * existing entry with the same key is replaced.
	 */
	public String MakeAnpiServiceData(int riyousyaID, String sdf_calendar_kaishi_bunn, Map<String, String> anpi_kakunin_kiroku) {
		AnpiKakuninData anpi_data = new AnpiKakuninData(connIndex);
		anpi_data.riyousya_id = riyousyaID;
		anpi_data.riyousya_name = anpi_kakunin_kiroku.get("riyousya_name");
		anpi_data.status = 0;
		anpi_data.unplanned = true;
		anpi_data.anpi_lock = (anpi_kakunin_kiroku.containsKey("anpi_lock"))?Boolean.valueOf(anpi_kakunin_kiroku.get("anpi_lock")):false;
		// Throws NumberFormatException if anpi_stat is present but not an integer. Values from
		// ReceiveToAnpiServer are always integers.
		anpi_data.anpi_stat = (anpi_kakunin_kiroku.containsKey("anpi_stat"))?Integer.valueOf(anpi_kakunin_kiroku.get("anpi_stat")):0;
		anpi_data.anpi_time = anpi_kakunin_kiroku.get("anpi_time");
		anpi_data.anpi_memo = anpi_kakunin_kiroku.get("anpi_memo");
		anpi_data.anpi_date = anpi_kakunin_kiroku.get("anpi_date");
		anpi_data.status_msg = anpi_kakunin_kiroku.get("status_msg");
		// 利用者IDの連結
		String	afterMstr = Integer.toString(riyousyaID);
		String	newServiceID = sdf_calendar_kaishi_bunn + afterMstr;
		// 計画外サービス
		this.AddAnpiService(newServiceID, anpi_data);
		return newServiceID;
	}

	// ----------------------------------
	// サーバーから、端末の時刻とサーバー時刻のずれが許容範囲内であるか否かのフラグを取得する
	public Map<String, String> ReceiveToDiffServerTimeFlg(int kaigosya_id, final int userDataSeq) {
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
	public Boolean	 Pict_Sent_Check = null;
	/**
	 * strings: [0] URL, [1] yotei_id, [2] tokki_no, [3] kaigosya_id, [4] image path, [5] text
	 * containing "date: ", [6] image_no (read only when multiple tokki images are enabled). Too
	 * few elements, or no "date: " in [5], throws ArrayIndexOutOfBoundsException, which is not
	 * caught here.
	 */
	protected String SendPict(String... strings) {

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
			String[] strDate = Pict_jvdate.split("date: ",0);
			Map<String, String> data = new HashMap<String, String>();

				data.put("files_youto",		"tokkijikou");
				data.put("files_type",		"jpg");
				data.put("yotei_id",		strings[1]);
				data.put("tokki_no",		strings[2]);
				data.put("kaigosya_id",		strings[3]);
				data.put("date",strDate[1]);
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
				// Every getString throws on a missing key, so fields after the first missing one
				// keep "NoData" while earlier ones keep their parsed values.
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
				// This check replaces the false set in the catch. If status or file was parsed as
				// "ok" before a later key failed, the upload still counts as sent and may return
				// "NoData" as the yotei_id.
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
		// Reached only after an exception; Pict_Sent_Check is then false.
		return "catchException";
   }
	
	public int kaigosya_id;					// 介護者ID
	public int riyousya_id;					// 利用者ID
	public AnpiKakuninData anpiKakuninData;	// 安否確認データ
	// 施設・利用者情報
	public UserData riyousya;
	// サービス 
	public String service_id;
	// 利用者辞書
	public Map<Integer, UserData> riyousyaDict = new HashMap<>();
	// 安否確認サービス辞書
	public Map<String, AnpiKakuninData> anpiKakuninServiceDict = new HashMap<>();
	private int connIndex = 0;
	
}
