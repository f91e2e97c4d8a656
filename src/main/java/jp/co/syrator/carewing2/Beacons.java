/*
 * Keeps scanned beacons in nested hash maps keyed by UUID, then major, then minor, so each triple
 * holds exactly one beacon. Beacon parses the fields from raw scan bytes, and BeaconUUID gives
 * byte arrays content-based equality so they can serve as map keys. add creates missing map
 * levels, exist and findBeacon look a triple up, and getArray flattens the maps into a list. All
 * classes are Serializable.
 */
package jp.co.syrator.carewing2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Beaconデバイスのリストを管理するクラス。 (UUIDとメジャー、マイナーの値で追加と取得が可能。) */
public class Beacons implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/** Beacon管理用のMap */
	HashMap<BeaconUUID, HashMap<Integer, HashMap<Integer, Beacon>>> uuidMap;

	public Beacons(){
		uuidMap = new HashMap<Beacons.BeaconUUID, HashMap<Integer,HashMap<Integer, Beacon>>>();
	}
	
	/** Beaconの情報をHashMapに格納する。
	 * @param data   Beaconのスキャンデータ
	 * @param rssi   Beaconの信号強度
	 */
	 public void add(byte[] data, int rssi){
		this.add( new Beacon(data, rssi) );
	 }
	 
	/** Beaconの情報をHashMapに格納する。 
	 * @param beacon  格納するBeacon
	 */
	 public void add(Beacon beacon ){
		
		// Missing UUID or major levels are created; adding the same triple again replaces the
		// earlier beacon and its rssi.
		HashMap<Integer, HashMap<Integer, Beacon>> tempMajor = uuidMap.get(beacon.uuid);
		if(tempMajor != null){
			HashMap<Integer, Beacon> tempMinor = uuidMap.get(beacon.uuid).get(beacon.major);
			if(tempMinor != null){
				uuidMap.get(beacon.uuid).get(beacon.major).put(beacon.minor, beacon);
			}else{
				HashMap<Integer, Beacon> map = new HashMap<Integer, Beacon>();
				map.put(beacon.minor , beacon);
				uuidMap.get(beacon.uuid).put(beacon.major, map);
			}
		}else{
			HashMap<Integer, HashMap<Integer, Beacon>> majorTemp = new HashMap<Integer, HashMap<Integer, Beacon>>();
			HashMap<Integer, Beacon> beaconMap = new HashMap<Integer, Beacon>();
			beaconMap.put(beacon.minor , beacon);
			majorTemp.put(beacon.major, beaconMap);
			uuidMap.put(beacon.uuid, majorTemp);
		}
	 }

	/** 指定したBeaconがリストに存在するかを確認するメソッド 
	 * @param s   確認するBeacon
	 * @return true:存在する false:存在しない。
	 */
	public boolean exist( Beacon s){
		// True only when all three levels are present for the beacon's UUID, major and minor.
		if(uuidMap.get(s.uuid)==null){
			return false;
		}else if(uuidMap.get(s.uuid).get(s.major)==null){
			return false;
		}else if(uuidMap.get(s.uuid).get(s.major).get(s.minor)==null){
			return false;
		}
		return true;
	}

	/** 指定したBeaconをリストから見つけるメソッド 
	 * @param uuid   Beacon端末のUUID 
	 * @param major  Beacon端末のMajor値 
	 * @param minor  Beacon端末のMinor値 
	 * @return Beaconオブジェクト
	 */
	public Beacon findBeacon(byte[] uuid, int major, int minor){
		// MapのキーはBeaconUUIDなので変換して検索する
		BeaconUUID key = (uuid != null && uuid.length >= 16) ? new BeaconUUID(uuid) : null;
		// A null or short uuid gives a null key; add never stores one, so the result is null. A
		// longer array is matched on its first 16 bytes.
		if(uuidMap.get(key)!=null){
			if(uuidMap.get(key).get(major)!=null){
				if(uuidMap.get(key).get(major).get(minor)!=null){
					return uuidMap.get(key).get(major).get(minor);
				}
			}
		}
		// 該当要素なし 
		return null;
	}
	 
	 /** 登録済みの全Beaconを配列で取得 (引数のuuidは使用しない) */
	 public ArrayList<Beacon> getArray(byte[] uuid){
		 // Builds a new list on each call; its order follows HashMap iteration and is not fixed.
		 ArrayList<Beacon> ret = new ArrayList<Beacon>();
			for( Map.Entry<BeaconUUID, HashMap<Integer, HashMap<Integer, Beacon>>> uuidEntry: uuidMap.entrySet() ){
				for (Map.Entry<Integer, HashMap<Integer, Beacon>> majorEntry: uuidEntry.getValue().entrySet()  ){
					for (Map.Entry<Integer, Beacon> beacon: majorEntry.getValue().entrySet()  ){
						ret.add(beacon.getValue());
					}
				}
			}
		 return ret;
	 }
	// ネストクラスの定義ここから ***********************************************************************************************************
	
	static class BeaconUUID implements Serializable {

		private static final long serialVersionUID = 1L;
		
		/** Beaconの UUIDの変数 */
		byte[] uuid ;
		/** コンストラクタ　*/
		public BeaconUUID(byte[] data){
			// Copies only the first 16 bytes, so later changes to the caller's array do not change
			// the key; shorter data throws ArrayIndexOutOfBoundsException.
			uuid = new byte[16];
			System.arraycopy( data, 0, uuid, 0, uuid.length );
		}
		
		@Override
	    public int hashCode() {
			// Hashing by content means two instances with equal bytes find the same map entry.
			return Arrays.hashCode(uuid);
	    }
		
		@Override
	    public boolean equals(Object object) {
	        if (!(object instanceof BeaconUUID)) {
	            return false;
	        }
	        return Arrays.equals(uuid, ((BeaconUUID) object).uuid);
	    }
		
	}
	
	static class Beacon implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		/** コンセント型の端末Beaconの UUIDの変数 */
		BeaconUUID uuid ;
		/** コンセント型の端末Beaconの major値の変数 */
		int major;
		/** コンセント型の端末Beaconの minor値の変数 */
		int minor;
		/** コンセント型の端末Beaconの base値の変数 */
		int base;
		/** 信号の強度の変数 */
		int rssi;
	
		/** コンストラクタ　*/
		public Beacon(byte[] data, int major, int minor, int base, int rssi){
			uuid = new BeaconUUID(data);
			this.major = major;
			this.minor = minor;
			this.base = base;
			this.rssi = rssi;
		}
	
		/** スキャンデータからのコンストラクタ (UUIDは9バイト目から16バイト、以降major・minor・base) */
		public Beacon(byte[] data, int rssi){
			// data must hold at least 30 bytes, since base is read at index 0x1D (29); the UUID
			// comes from indexes 9 to 24.
			byte[] tempUuid = new byte[16];
			for(int i= 0; i < tempUuid.length; i++){
				tempUuid[i] = data[i+9];
			}
			
			uuid = new BeaconUUID(tempUuid);
			// High byte first, as unsigned bytes. For example, 0x01 and 0x02 give 258.
			major = (data[0x19] & 0xFF) * 0x100 +  (data[0x1A] & 0xFF);
			minor = (data[0x1B] & 0xFF) * 0x100 +  (data[0x1C] & 0xFF);
			// base keeps the byte's sign, so 0xC5 gives -59, not 197, unlike major and minor.
			base = data[0x1D];
			this.rssi = rssi;
		}
		
	}
}
