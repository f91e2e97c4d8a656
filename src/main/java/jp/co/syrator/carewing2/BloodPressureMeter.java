/*
 * Builds the command frames sent to a blood pressure meter and parses its replies. Every command
 * except the ACK advances a packet sequence that cycles 0 to 7 and is wrapped by getTransViPacket
 * and getSendCmd. parseRegisterRes reads the model name and model number from the register reply.
 * countAndConcatenate joins the packet payloads into one buffer and counts its fixed 11-byte
 * records. parseReadAllDataRes decodes each record into the array prepared by initializer, with
 * times in seconds that decodeMeasureDate writes into the year to second fields.
 */
package jp.co.syrator.carewing2;

import android.util.Log;

import java.util.Calendar;
import java.util.List;

/**
 * 血圧計とのコマンドの作成と応答電文の解析を行います。
 */
class BloodPressureMeter extends NfcTransViCommunication
{
    // ログ出力、タグ名
    private static final String TAG = "BloodPressureMeter";
    // serverから送られてきたTransViPacketを返す時のパケットハンドル
    private int mPacketHandle = 1;
    // serverにコマンド送信するときのパケットシーケンス
    private int   mPacketSequence = -1;
    /**　連結byte配列上のdataのサイズ */
    private final static int DATACYCLE = 11;
    /** 年 */
    private int year = 0;
    /** 月 */
    private int month = 0;
    /** 日 */
    private int day = 0;
    /** 時 */
    private int hour = 0;
    /** 分 */
    private int minute = 0;
    /** 秒 */
    private int second = 0;

    /**
     * 血圧値を格納するデータモデルのインスタンスを生成し、引数の血圧値クラスの要素に設定する。
     * 
     * @param element:血圧値のデータクラスの配列
     */
    public void initializer(BloodPressureMeterData[] element) {
        // Each slot gets a new object so the parser can call setters on every index; anything
        // already in the array is dropped.
        for (int i = 0; i < element.length; i++) {
            element[i] = new BloodPressureMeterData();
        }
    }

    /**
     * サーバー装置に送信するregisterコマンドを作成する
     * 
     * @return サーバー装置に送信するフォーマット済みのコマンドを返す
     */
    public byte[] getRegisterCmd() {
        // 0 <= packet sequence <= 7
        mPacketSequence = (mPacketSequence + 1) % 8;

        // The sequence starts at -1, so the first command sent uses 0, and after 7 it wraps to 0.
        byte[] content = new byte[]{};
        // パケットデータ作成
        byte[] PacketData = getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, content);
        // サーバーにコマンドを送るためにパケットにくるむ
        return getSendCmd(PacketData);
    }

    /**
     * サーバー装置に送信するreadコマンドを作成する
     * 
     * @return サーバー装置に送信するフォーマット済みのコマンドを返す
     */
    public byte[] getReadAllDataCmd() {
        // 0 <= packet sequence <= 7
        mPacketSequence = (mPacketSequence + 1) % 8;

        byte[] content = new byte[]{};
        // パケットデータ作成
        byte[] PacketData = getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, content);
        // サーバーにコマンドを送るためにパケットにくるむ
        return getSendCmd(PacketData);
    }

    /**
     * サーバー装置側にACKを送信するためのコマンドをフォーマット化する
     * 
     * @return サーバー装置に送信するフォーマット済みのコマンドを返す
     */
    public byte[] getAckRequestCmd() {
        // The sequence is not advanced here, so the ACK repeats the sequence of the last command,
        // with 0 in the fourth argument where the other commands pass 1.
        byte[] content = new byte[]{};
        // パケットデータ作成
        byte[] PacketData = getTransViPacket(mPacketHandle, 1, 1, 0, 0, mPacketSequence, content);
        // サーバーにコマンドを送るためにパケットにくるむ
        return getSendCmd(PacketData);
    }

    /**
     * 測定履歴をクリアするコマンドを作成する
     * 
     * @return サーバー装置に送信するフォーマット済みのコマンドを返す
     */
    public byte[] getClearHistoryCmd() {
        // 0 <= packet sequence <= 7
        mPacketSequence = (mPacketSequence + 1) % 8;

        byte[] content = new byte[]{};
        // パケットデータ作成
        byte[] PacketData = getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, content);
        // サーバーにコマンドを送るためにパケットにくるむ
        return getSendCmd(PacketData);
    }

    /**
     * 日付を設定するコマンドを作成する
     * 
     * @return サーバー装置に送信するフォーマット済みのコマンドを返す
     */
    public byte[] getWriteClockCmd() {
        // 0 <= packet sequence <= 7
        mPacketSequence = (mPacketSequence + 1) % 8;

        // WriteClockRequestのコンテント
        byte[] content = {};
        // 　年月日時分秒の値を設定(10進の数字を16進として読む)
        Calendar calendar = Calendar.getInstance();
        // 　年
        content[5] = (byte) Integer.parseInt(String.valueOf(calendar.get(Calendar.YEAR)), 16);
        // 　月
        content[6] = (byte) Integer.parseInt(String.valueOf(calendar.get(Calendar.MONTH) + 1), 16);
        // 　日
        content[7] = (byte) Integer.parseInt(String.valueOf(calendar.get(Calendar.DATE)), 16);
        // 　時
        content[8] = (byte) Integer.parseInt(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), 16);
        // 　分
        content[9] = (byte) Integer.parseInt(String.valueOf(calendar.get(Calendar.MINUTE)), 16);
        // 　秒
        content[10] = (byte) Integer.parseInt(String.valueOf(calendar.get(Calendar.SECOND)), 16);
        // パケットデータ作成
        byte[] PacketData = getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, content);
        // サーバーにコマンドを送るためにパケットにくるむ
        return getSendCmd(PacketData);
    }

    /**
     * 切断をするためのコマンドを作成
     * 
     * @return サーバー装置に送信するフォーマット済みのコマンドを返す
     */
    public byte[] getReleaseCmd() {
        // 0 <= packet sequence <= 7
        mPacketSequence = (mPacketSequence + 1) % 8;

        byte[] content = new byte[]{};
        // パケットデータ作成
        byte[] PacketData = getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, content);
        // サーバーにコマンドを送るためにパケットにくるむ
        return getSendCmd(PacketData);
    }

    /**
     * TransViPacketAppをパースする(getRegisterCmdの応答電文)
     * 
     * @param data 解析結果を格納する血圧値データ
     * @param ResponseData 応答電文
     */
    public void parseRegisterRes(BloodPressureMeterData data, byte[] ResponseData) {
        try {
            // The item count is the byte at index 18, and the items start at index 19.
            int NumberOfItems = ResponseData[18] & 0xFF;
            int offset = 19;
            // Each item has a 2-byte big-endian length, a type byte and Length value bytes; the
            // update adds 3 and the step after the switch adds Length.
            for (int n = 0; n < NumberOfItems; ++n, offset += 3) {
                int Length = ((ResponseData[offset] & 0xFF) << 8) + (ResponseData[offset + 1] & 0xFF);
                // Types other than 4 and 5 are skipped only through the length step.
                switch (ResponseData[offset + 2]) {
                    case 4: // Model項目タイプ
                        StringBuilder sb = new StringBuilder();
                        // Modelの文字コードを一文字ずつ文字列にAppendして行く
                        for (int j = 0; j < Length; j++) {
                            // 0のバイトは読み飛ばす
                            if (ResponseData[offset + 3 + j] != 0) {
                                sb.append(String.format("", ResponseData[offset + 3 + j]));
                            }
                        }
                        // mModelに格納
                        data.setmModel(sb.toString());
                        break;

                    case 5: // ModelNumber
                        StringBuilder sb2 = new StringBuilder();
                        // ModelNumberの文字コードを一文字ずつ文字列にAppendして行く
                        for (int j = 0; j < Length; j++) {
                            // 0のバイトは読み飛ばす
                            if (ResponseData[offset + 3 + j] != 0) {
                                sb2.append(String.format("", ResponseData[offset + 3 + j]));
                            }
                        }
                        // mModelNumberに格納
                        data.setmModelNumber(sb2.toString());
                        break;
                }
                // Skips the item's value bytes so offset lands on the next header.
                offset += Length;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // The error is only logged, so fields set before the failure remain.
            Log.d(TAG, "Error:parseRegisterRes");
        }
    }

    /**
     * TransViPacketAppのデータ部を一つにつなぎ、含まれるデータの個数を返す
     * 
     * @param TransViPacketApp 受信したパケットのリスト
     * @param addReadCmd 連結先のbyte配列
     * @return データの個数
     */
    public int countAndConcatenate(List<byte[]> TransViPacketApp, byte[] addReadCmd) {
        // addReadCmdに書き込んだバイト数
        int OffsetIndex = 0;
        try {
            // TransViPacketAppをaddReadCmdにつなげる
            for (byte[] data : TransViPacketApp) {
                // The payload length is 12 bits, from the low nibble of byte 15 and all of byte
                // 16, and the data is copied from index 17.
                int Length = ((data[15]&0xFF & 0x0F) << 8) + (data[15 + 1]&0xFF);
                System.arraycopy(data, 17, addReadCmd, OffsetIndex, Length);
                OffsetIndex += Length;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Unlike the glucose version this does not return 0, so bytes copied before the
            // failing packet still count.
            Log.d(TAG, "Error:countAndConcatenate");
        }
        // Integer division drops a partial record; for example 25 bytes gives 2 records.
        return OffsetIndex/DATACYCLE;
    }

    /**
     * TransViPacketAppの連結byte配列を解析する(ReadAllDataの応答電文)
     * 
     * @param DataArray 解析結果を格納する血圧値データの配列
     * @param addReadCmd 連結されたbyte配列
     */
    public void parseReadAllDataRes(BloodPressureMeterData[] DataArray, byte[] addReadCmd) {
        try {
            // Record i starts at 5 + i*11: a 2-byte number, a 2-byte systolic value, diastolic,
            // pulse, then a 4-byte big-endian time. For i = 1 the number is at 16 and 17. If the
            // array is longer than the buffer, the exception ends the loop and later elements keep
            // their initial values.
            for (int i = 0; i < DataArray.length; i++) {
                // mDataNum
                DataArray[i].setmDataNum((addReadCmd[5 + i * DATACYCLE] & 0xFF) * 256
                        + (addReadCmd[5 + 1 + i * DATACYCLE] & 0xFF) & 0xFFFF);
                // mSystolicBp
                DataArray[i].setmSystolicBp(((addReadCmd[5 + 2 + i * DATACYCLE] & 0xFF) << 8)
                            + (addReadCmd[5 + 3 + i * DATACYCLE] & 0xFF) & 0xFFFF);
                // mDiastolicBp
                DataArray[i].setmDiastolicBp(addReadCmd[5 + 4 + i * DATACYCLE] & 0xFF);
                // mPulse
                DataArray[i].setmPulse(addReadCmd[5 + 5 + i * DATACYCLE] & 0xFF);
                // mMeasureTime
                int encodeDate = ((addReadCmd[5 + 6 + i * DATACYCLE] & 0xFF) << 24)
                        + ((addReadCmd[5 + 7 + i * DATACYCLE] & 0xFF) << 16)
                        + ((addReadCmd[5 + 8 + i * DATACYCLE] & 0xFF) << 8)
                        + (addReadCmd[5 + 9 + i * DATACYCLE] & 0xFF);
                // 測定時刻をdecodeする
                initializeDate();
                // false is passed because this device's time count is in seconds.
                decodeMeasureDate(encodeDate, false);
                // Calendar months are 0-based, so the decoded 1-based month is lowered by one.
                DataArray[i].setmMeasureTime(year, month - 1, day, hour, minute, second); // 月の時1を引く(0～11に合わせる)
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Log.d(TAG, "Error:parseReadAllDataRes");
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////
    // / 以下年月日関係
    // ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 日付のフィールドを初期化します。すべてのフィールドを0にします。
     */
    private void initializeDate() {
        year = 0;
        month = 0;
        day = 0;
        hour = 0;
        minute = 0;
        second = 0;
    }

    /**
     * 測定日付をデコードします。
     * 
     * @param data 日付情報
     * @param decodeMinute 分単位でエンコードされている場合、true
     */
    private void decodeMeasureDate(final int data, boolean decodeMinute) {
        // Minute counts become seconds, minus 1 to undo the +1 of the encoding, so 1 decodes to
        // 2000-01-01 00:00 with seconds set to 0.
        if (decodeMinute) {
            // 秒単位がない場合、数値を加工する
            int encodeDate = data * 60 - 1;

            // Each year counts as 12 months of 31 days each, 32,140,800 seconds.
            final int year_second = 60 * 60 * 24 * 31 * 12;
            year = encodeDate / year_second;
            encodeDate = encodeDate % year_second;
            year += 2000;
    
            final int month_second = 60 * 60 * 24 * 31;
            month = encodeDate / month_second;
            // 1起点にする
            month += 1;
            encodeDate = encodeDate % month_second;
    
            final int day_second = 60 * 60 * 24;
            day = encodeDate / day_second;
            // 1起点にする
            day += 1;
            encodeDate = encodeDate % day_second;
    
            hour = encodeDate / (60 * 60);
            encodeDate = encodeDate % (60 * 60);
            minute = encodeDate / 60;
            
            second = 0;
        } else {
            // 年を求める
            int encodeDate = data - 1;
            // Removing the +1 first means 1 decodes to 2000-01-01 00:00:00 and 32,140,801 decodes
            // to 2001-01-01 00:00:00.
            final int year_second = 60 * 60 * 24 * 31 * 12;
            year  = encodeDate / year_second;
            encodeDate = encodeDate % year_second;
            year += 2000;

            // 月を求める
            final int month_second = 60 * 60 * 24 * 31;
            // Division gives the 0-based month, which is made 1-based next; the remainder holds
            // the seconds within the month.
            month = encodeDate / month_second;
            // 1起点にする
            month += 1;
            encodeDate = encodeDate % month_second; 

            // 日を求める
            final int day_second = 60 * 60 * 24;
            // A remainder below 86,400 seconds stays on day 1 of the month.
            day = encodeDate / day_second;
            // 1起点にする
            day += 1;
            encodeDate = encodeDate % day_second;

            // 時間を求める
            hour = encodeDate / (60 * 60);
            encodeDate = encodeDate % (60 * 60);

            // 分を求める
            minute = encodeDate / 60;

            // 秒を求める
            second = encodeDate % 60;
        }
    }
}
