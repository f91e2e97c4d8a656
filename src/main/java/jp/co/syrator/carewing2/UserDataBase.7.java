package jp.co.syrator.carewing2;

import android.content.Context;
import android.util.Log;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDataBase implements Serializable, Cloneable {
	
	public void SendIfNeedDataCancellble( Context ctx ) throws IOException, MyException {

		if (IsNeedSync()) {

			resendStartDataForCancelService( ctx, kaigosya_card );
			
			String ret = Send2Data( ctx );

			// The reply must be at least three characters long or substring throws. Anything not
			// starting with "000" aborts before pictures are sent and before services are marked
			// complete.
			if ( !ret.substring(0, 3).equals( "000" ) ) {
				throw new MyException( "担当者のログインに失敗しました。通信環境を確認し、担当者ICタグを再度かざしてください。" ) ;
			}
			if (!Send2PictIfNeedSync(ctx)) {
				throw new MyException( "担当者のログインに失敗しました。通信環境を確認し、担当者ICタグを再度かざしてください。" ) ;
			}
		
			// This runs only after both the data and the pictures were accepted, so a failure
			// leaves every service pending for the next call.
			SendCuccess();
		}
	}
	
	// If send anpi data , it may be failed.
	public boolean SendIfNeedAnpiDataCancellble( Context ctx, int auto_saisoku_flag ) throws IOException, MyException {

		Map<String, String> ret = new HashMap<String, String>();
		boolean bRet = false;

		for ( Map.Entry<String, AnpiKakuninData> entry : anpiKakuninServiceDict.entrySet() ) {
			AnpiKakuninData anpi = entry.getValue();

			if( anpi.status == 2 ) {
				ret =  Send2AnpiData( ctx, auto_saisoku_flag, entry.getKey() );
				
				// A missing status becomes -1 and falls to default, leaving the entry at status 2
				// so it is sent again next time. A non-numeric status throws
				// NumberFormatException.
				int status = (ret.get( "status" ) != null) ? Integer.valueOf(ret.get("status")) : -1 ;

				switch( status ) {
					case  0: // 送信成功
						MyLog.out(ctx, "（安否確認）実績データの送信／サービスID：" + entry.getKey());
						anpi.Complete();
						break;
					
					case 100: // すでに確認済みのデータ
						MyLog.out(ctx, "（安否確認）実績データの確認済み検知／サービスID：" + entry.getKey());
						anpi.Complete();
						// Only an already-confirmed reply sets the return value. A plain success
						// (status 0) completes the entry but still returns false.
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
	
	public void SendAnpiDataSuccess(String anpiServiceId) {
		AnpiKakuninData anpi = anpiKakuninServiceDict.get(anpiServiceId);
		if ( anpi != null &&
		     anpi.status == 2) {
			anpi.Complete();
		}
	}

	public void SendCuccess() {
		// Every service is completed whatever its status. Only the ones that were still pending
		// (status 2) are logged.
		for ( Map.Entry<String, ServiceData> entry : serviceDict.entrySet() ) {
			ServiceData service = entry.getValue();
			
			if( service.status == 2 ) {
				MyLog.out( AppCommon.getInstance().getApplicationContext(), "（未送信データの送信）サービスID：" + entry.getKey() );
			}
			service.Complete();
		}
	}

	public void SendFailed( String serviceId, Boolean continuous ) {
		
		// continuServiceIds is read by integer key, so its keys must run 0..size-1. Each id, and
		// serviceId, must exist in serviceDict. A null continuous throws on unboxing.
		if ( continuous && continuServiceIds.size() > 0 ) {
			for ( int i = 0; i < continuServiceIds.size(); i++ ) {
				String cserviceId = continuServiceIds.get( i );
				serviceDict.get( cserviceId ).status = 2;
			}
			
		}
		else {
			serviceDict.get( serviceId ).status = 2;
		}
	}

	/**
	 * Load and store share the class lock, so a read never overlaps a write. Any failure,
	 * including a missing file or an incompatible class, yields null.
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
				// The file is removed so a half-written stream is not read back later. LoadObject
				// then returns null for it.
				ctx.deleteFile( fname );
			}
			catch(Exception e2){
				// do nothing
			}
		}
	}
	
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
    
    public static boolean isExistCard( String kaigosyaCard, String []emp_cards ) {
    	for( String emp: emp_cards ) {
    		// Only the card list is upper-cased, so kaigosyaCard must already be upper-case to
    		// match. A null entry in emp_cards throws.
    		if( emp.toUpperCase(java.util.Locale.ENGLISH).equals( kaigosyaCard ) ) {
    			return true;
    		}
    	}
    	return false;
    }

	public int serverSupportFlags = 0;

	public Map<String,AnpiKakuninData> anpiKakuninServiceDict = new HashMap<String,AnpiKakuninData>();
	public Map<String,ServiceData> serviceDict = new HashMap<String,ServiceData>();
	public Map<Integer,String> continuServiceIds = new HashMap<Integer,String>();

	public ServiceData service;
  
	public UIButton uiRoomButtons[] = null;
	
	public String kaigosya_card;
	
    public void Commit( Context ctx ) {
    	
		StoreObject( ctx, this, AppCommon.getPersistentName(connIndex) );
		
		if ( service != null && service.status == 2 ) {
			Date stime = service.r_end_time;
		}
    }
    
    public void commitTemporaryFile(Context ctx) {
		StoreObject( ctx, this, AppCommon.getTempBackUpFileName(connIndex) );
    }

	// 接続している施設（システム）のインデックス
	private int connIndex = 0;
	public int getConnId(){ return connIndex; }
	/**
	 * Every stored service gets the same index as this object, so later saves and sends agree on
	 * which facility they belong to.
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
	 * class HealthCheck
	 * 
	 */
	public class HealthCheck implements Serializable, Cloneable {
		
		private static final long serialVersionUID = 1L;
		
		String name;
		int defval;
		List<String> selections;
		
		public HealthCheck() {
			name="";
			selections = null;
			defval = 0;
		}
		
		public HealthCheck(String name, List<String> selections) {
			this.name = name;
			this.selections = selections;
		}
		
		@Override
		public HealthCheck clone() throws CloneNotSupportedException {
			HealthCheck o = (HealthCheck)super.clone();
			if (selections != null)
				o.selections = new ArrayList<String>(selections);
			return o;
		}
	}
	
// サービスコード（チェック項目）
	public class ServiceCode implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		
		public ServiceCode(){
		}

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

		public String name;
		public String shortName;
		public int type;
		public int id;
		
		@Override
		public KasanCode clone() throws CloneNotSupportedException {			
			return (KasanCode)super.clone();
		}
	}

	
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

	public class UIButton implements Serializable, Cloneable {
		private static final long serialVersionUID = 1L;
		public String b_name;//ボタン名 
		public String type;
		
		@Override
		public HealthCheck clone() throws CloneNotSupportedException {			
			return (HealthCheck)super.clone();
		}
		
	}
		
	public String getCheckItemKey( List< UserDataBase.ServiceCode[] > check_items ) {
		String key = "";
		
		try {
			MessageDigest md5 = MessageDigest.getInstance( "MD5" );
			
			for( UserDataBase.ServiceCode[] items: check_items ) {
				for( UserDataBase.ServiceCode item: items ) {
					// Names are hashed in order with no separator, so ["ab","c"] and ["a","bc"]
					// give the same key. Bytes use the platform default charset.
					md5.update( item.name.getBytes() );
				}			
			}

	        byte[] hash = md5.digest();

	        StringBuilder hexString = new StringBuilder();
	        
	        for (byte b: hash ) {
	        	String hexStr = Integer.toHexString(0xff & b );
	        	// Pads single-digit bytes, e.g. 0x0A gives "a" then "0a", so the key is always 32
	        	// hex characters. It is empty only if MD5 is unavailable.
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
	 * Compares only names and their positions. Other fields of ServiceCode are ignored.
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
	
	private String passCalenderDataParam(boolean passCalendarData) {
		// カレンダデータを渡さない場合のパラメータ
		return	( passCalendarData==true ) ? "" :  "&no_calendar=1";
	}

	// 検査例外をそのまま投げ直す
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
		// The cast is unchecked, so any Throwable, checked or not, is thrown unchanged. The
		// RuntimeException return type lets callers write "throw rethrow$(e)".
		throw (T) thrown;
	}
	
	
	public boolean isSupportHandover() {
		// Each isSupport method tests one bit of the server-sent flags. With the default 0, none
		// is supported.
		return (serverSupportFlags & 2) != 0;
	}
	
	public boolean isSupportUserInfo() {
		return (serverSupportFlags & 4) != 0;
	}
	
	public boolean isNewTokkiInput() {
		return (serverSupportFlags & 0x10) != 0;
	}
	
	public boolean isSupportKannaiLimit() {
		return (serverSupportFlags & 0x40) != 0;
	}
	
	public boolean isKannai() {
		// Unlike the other checks, this depends on whether room buttons were loaded, not on a flag
		// bit.
		return ( uiRoomButtons != null );
	}	
	
	public boolean isSupportPrintChangeTime() {
		return (serverSupportFlags & 0x100) != 0;
	}	
	
	public boolean isSupportTokkiCamera() {
		return (serverSupportFlags & 0x80) != 0;
	}
	
	public boolean isSupportMail_Send() {
		return (serverSupportFlags & 0x200) != 0;
	}
	

	public boolean isSupport_show_honjitu_no_yotei() {
		return (serverSupportFlags & 0x400) != 0;
	}
	
	public boolean isSupport_show_push_notification(){
		return (serverSupportFlags & 0x800) != 0;
	}
	
	public boolean isSupport_use_file_browser_for_mobile(){
		return (serverSupportFlags & 0x1000) != 0;
	}
	
	public boolean isSupport_server_continue_service_flag(){
		return (serverSupportFlags & 0x2000) != 0;
	}
	
	public boolean isSupport_server_tanmatsu_readmode_flag() {// タブレットが「リーダモード」に入るように要求する
		return (serverSupportFlags & 0x4000) != 0;
	}
	
	public boolean isSupport_server_tanmatsu_offline_check_flag() {
		return (serverSupportFlags & 0x8000) != 0;
	}
	
	// 変更時刻の出力
	public void changeTime_Func1(OutputStreamWriter writer, Boolean change_time, String changestart_time_str, String changeEnd_time_str) {
		// Writes ",start:end", e.g. "09:00" and "10:30" give ",09:00:10:30". It writes only when
		// change_time is true, isOrix holds and both times are non-null. A null change_time
		// throws. A write error is only logged, so the output may be partial.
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

}
