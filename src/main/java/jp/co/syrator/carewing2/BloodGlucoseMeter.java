/*
 * Builds the command frames sent to a blood glucose meter and parses its replies. Every command
 * except the ACK advances a shared packet sequence that cycles 0 to 7, then wraps its content with
 * getTransViPacket and getSendCmd. parseRegisterRes reads the item list of the register reply into
 * one data object. countAndConcatenate joins the payloads of the received packets into one buffer
 * and counts the records in it. parseReadAllDataRes then walks that buffer and fills the array
 * prepared by initializer. Dates are counts from 2000 that give every month 31 days;
 * decodeMeasureDate leaves its result in the year to second fields, which the caller reads right
 * after the call.
 */
package jp.co.syrator.carewing2;

import android.util.Log;

import java.util.Calendar;
import java.util.List;

/**
 * 血糖計とのコマンドの作成と応答電文の解析を行います。
 */
class BloodGlucoseMeter extends NfcTransViCommunication
{
    // ログ出力、タグ名
    private static final String TAG = "BloodGlucoseMeter";
    // serverから送られてきたTransViPacketを返す時のパケットハンドル
    private int mPacketHandle = 1;
    // serverにコマンド送信するときのパケットシーケンス
    private int mPacketSequence = -1;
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
     * 血糖値を格納するデータモデルのインスタンスを生成し、引数の血糖値クラスの要素に設定する。
     * 
     * @param element:血糖値のデータクラスの配列
     */
    public void initializer(BloodGlucoseMeterData[] element)
    {
        // Every slot is replaced with a new object, so parseReadAllDataRes can call setters on any
        // index without a null check; anything already in the array is dropped.
        for (int i = 0; i < element.length; i++) {
            element[i] = new BloodGlucoseMeterData();
        }
    }

    /**
     * サーバー装置に送信するregisterコマンドを作成する
     * 
     * @return サーバー装置に送信するフォーマット済みのコマンドを返す
     */
    public byte[] getRegisterCmd()
    {
        // 0 <= packet sequence <= 7
        mPacketSequence = (mPacketSequence + 1) % 8;

        // The sequence has just been advanced; it starts at -1, so the first command gets 0, then
        // 1 to 7, then wraps back to 0.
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
    public byte[] getReadAllDataCmd()
    {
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
    public byte[] getAckRequestCmd()
    {
        // The ACK does not advance mPacketSequence, so it repeats the sequence of the last command
        // built, and it passes 0 in the fourth argument where the other commands pass 1.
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
    public byte[] getClearHistoryCmd()
    {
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
    public byte[] getWriteClockCmd()
    {
        // 0 <= packet sequence <= 7
        mPacketSequence = (mPacketSequence + 1) % 8;

        // WriteClockRequestのコンテント
        byte[] content = {};
        // 　年月日時分秒の値を設定
        Calendar calendar = Calendar.getInstance();
        // encodeMeasureDate expects a 1-based month, hence the +1 on Calendar.MONTH, which is
        // 0-based; for example 2000-01-01 00:00:00 encodes to 1.
        int encodeDate = encodeMeasureDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
        // エンコードした日時を上位バイトから設定
        content[5] = (byte) (encodeDate >> 24 & 0xFF);
        content[6] = (byte) (encodeDate >> 16 & 0xFF);
        content[7] = (byte) (encodeDate >> 8 & 0xFF);
        content[8] = (byte) (encodeDate & 0xFF);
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
    public byte[] getReleaseCmd()
    {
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
     * @param data 解析結果を格納する血糖値データ
     * @param ResponseData 応答電文
     */
    public void parseRegisterRes(BloodGlucoseMeterData data, byte[] ResponseData)
    {
        // An out-of-range index anywhere in the reply is caught below and only logged, so data
        // keeps whatever fields were set before the failure.
        try {
            // The item count is the byte at index 18, and the first item header starts at index
            // 19.
            int NumberOfItems = ResponseData[18] & 0xFF;
            int offset = 19;
            // Each item is a 3-byte header (a 2-byte big-endian length, then a type byte) followed
            // by Length value bytes; the loop update adds 3 and the step after the switch adds
            // Length, so an item at 19 with length 4 puts the next header at 26.
            for (int n = 0; n < NumberOfItems; ++n, offset += 3) {
                int Length = ((ResponseData[offset] & 0xFF) << 8) + (ResponseData[offset + 1] & 0xFF);
                // Types other than 5, 8 and 38 match no case and are skipped only through the
                // length step after the switch.
                switch (ResponseData[offset + 2]) {
                    case 5: // ModelNumber
                        // Value bytes begin 3 past the header start, just after the type byte.
                        StringBuilder sb = new StringBuilder();
                        // ModelNumberの文字コードを一文字ずつ文字列にAppendして行く
                        for (int j = 0; j < Length; j++) {
                            // 0のバイトは読み飛ばす
                            if (ResponseData[offset + 3 + j] != 0) {
                                sb.append(String.format("", ResponseData[offset + 3 + j]));
                            }
                        }
                        // mModelNumberに格納
                        data.setmModelNumber(sb.toString());
                        break;

                    case 8: // SoftWareVersion
                        StringBuilder sb2 = new StringBuilder();
                        // SoftWareversionの文字コードを一文字ずつ文字列にAppendして行く
                        for (int j = 0; j < Length; j++) {
                            sb2.append(String.format("", ResponseData[offset + 3 + j]));

                        }
                        // mSoftWareVersionに格納
                        data.setmSoftWareVersion(sb2.toString());
                        break;

                    // Six value bytes follow in this order: year counted from 2000, 1-based month,
                    // day, hour, minute and second; the month is lowered by one for Calendar.
                    case 38: // 測定時刻項目タイプ

                        // This loop runs once, with j = 0, so each later byte is reached by the
                        // added constant rather than by j.
                        for (int j = 0; j < 1; j++) {
                            // 年を文字列に変換
                            data.setmMeasureTime(Integer.parseInt(String.format("", ResponseData[offset + 3 + j]))
                                    + 2000, Integer.parseInt(String.format("",
                                    ResponseData[offset + 3 + j + 1])) - 1, // 月の時だけ-1する(0～11月にする)
                                    Integer.parseInt(String.format("", ResponseData[offset + 3 + j + 2])),
                                    Integer.parseInt(String.format("", ResponseData[offset + 3 + j + 3])),
                                    Integer.parseInt(String.format("", ResponseData[offset + 3 + j + 4])),
                                    Integer.parseInt(String.format("", ResponseData[offset + 3 + j + 5])));
                        }
                }
                // Skips the value bytes; together with the += 3 in the loop update this moves
                // offset to the next header.
                offset += Length;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // The error is only logged and not rethrown, so the caller cannot tell a partial parse
            // from a complete one.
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
    public int countAndConcatenate(List<byte[]> TransViPacketApp, byte[] addReadCmd)
    {

        // Holds the write position in addReadCmd, which is also the running total of bytes copied.
        int NumberOfDataIndex = 0;
        // 次のデータまでのバイト数
        int addContentOffset = 0;
        // 設定する現在のDataの個数
        int CurrentDataNumberIndex = 0;
        // 走査中の位置
        int addCommand = 7;
        // Each packet's payload length is 12 bits, taken from the low nibble of byte 15 and all of
        // byte 16, and the payload starts at index 17; for example 0x01, 0x2C gives 300 bytes.
        try {
            // TransViPacketAppをaddReadCmdにつなげる
            for (byte[] data : TransViPacketApp) {
                int Length = ((data[15] & 0xFF & 0x0F) << 8) + (data[15 + 1] & 0xFF);
                // addReadCmd must hold the sum of all payload lengths; if a copy goes out of
                // range, the method logs the error and returns 0.
                System.arraycopy(data, 17, addReadCmd, NumberOfDataIndex, Length);
                NumberOfDataIndex += Length;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            Log.d(TAG, "Error:countAndConcatenate");
            return 0;
        }
        // The scan starts at index 7, after the header bytes of the joined buffer. The loop test
        // compares the last step size with the buffer length, not the scan position, so the scan
        // really ends at a lead byte with none of the four bits set, or when the index runs past
        // the end; that exception is caught and the count so far is kept.
        try {
            // addReadCmdに一つに連結されたByte配列を検索し、最新のDataの個数を算出する
            while (addContentOffset < addReadCmd.length) {
                // The highest set bit of the lead byte, checked from bit 7 down to bit 4, gives
                // the record length in bytes: 5, 3, 4 or 1.
                if (((addReadCmd[addCommand] & 0xFF) & 0x80) >> 7 == 1) {
                    addContentOffset = 5;
                }
                else if (((addReadCmd[addCommand] & 0xFF) & 0x40) >> 6 == 1) {
                    addContentOffset = 3;
                }
                else if (((addReadCmd[addCommand] & 0xFF) & 0x20) >> 5 == 1) {
                    addContentOffset = 4;
                }
                else if (((addReadCmd[addCommand] & 0xFF) & 0x10) >> 4 == 1) {
                    // 個数に数えない
                    CurrentDataNumberIndex--;
                    // A 1-byte marker is first decremented here and then incremented at the end of
                    // the loop, so it adds nothing to the count.
                    addContentOffset = 1;
                }
                else {
                    // Reaching a lead byte with no flag bit set counts as the end of the data.
                    break;
                }
                // offsetを進める
                addCommand += addContentOffset;
                CurrentDataNumberIndex++;
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Records counted before the exception are still returned.
            Log.d(TAG, "Error:countAndConcatenate");
        }
        // 一連のByte文字列に設定したDataの個数を返す
        return CurrentDataNumberIndex;
    }

    /**
     * TransViPacketAppの連結byte配列を解析する(ReadAllDataの応答電文)
     * 
     * @param DataArray 解析結果を格納する血糖値データの配列
     * @param addReadCmd 連結されたbyte配列
     */
    public void parseReadAllDataRes(BloodGlucoseMeterData[] DataArray, byte[] addReadCmd)
    {
        // An empty array or buffer skips parsing, and the array is left untouched.
        try {
            // 配列の取得個数が異常の場合、採取された個数に関係なく終了
            if ((DataArray.length > 0) && (addReadCmd.length > 0)) {
                int totalDataNumber = 0;
                // NumberOfDataIndexは現在設定しようとしているDataの値を示す
                int NumberOfDataIndex = 0;

                // Data解析のコンテントの個数を設定
                totalDataNumber = ((addReadCmd[5] & 0xFF) * 256)
                        + (addReadCmd[5 + 1] & 0xFF);

                // Bytes 5 and 6 hold a big-endian total that is handed out counting down; for
                // example 0x00, 0x03 numbers the records 3, 2, 1.
                totalDataNumber &= 0xFFFF;

                // ITEM_TYPE_ONE_BYTE、ITEM_TYPE_TWO_BYTE、ITEM_TYPE_THREE_BYTE、
                // ITEM_TYPE_FOUR_BYTEに対して使われるBit値にFlag値にして宣言
                final int CALC_MODE_NONE = 0; // 0の場合走査中止
                final int CALC_MODE_ONE_BYTE = 1; // 1の場合ITEM_TYPE_ONE_BYTEを解析
                final int CALC_MODE_TWO_BYTE = 2; // 2の場合ITEM_TYPE_TWO_BYTEを解析
                final int CALC_MODE_THREE_BYTE = 3; // 3の場合ITEM_TYPE_THREE_BYTEを解析
                final int CALC_MODE_FOUR_BYTE = 4; // 4の場合ITEM_TYPE_FOUR_BYTEを解析
                // 次のデータまでのバイト数
                int ReadAllDataOffset = 0;
                // 走査中の位置
                int Offset = 7;
                // 測定された時刻の値を整数クラスとして
                int encodeDate = 0;

                // As in countAndConcatenate, the loop test uses the step size, so parsing ends
                // through the return on an unflagged lead byte or through the caught exception.
                while (ReadAllDataOffset < addReadCmd.length) {
                    // コンテントタイプをどのモードで行うか選択するのためのモードを設定する変数、計算を開始する
                    int mode = CALC_MODE_NONE;
                    // 先頭バイトのフラグでモードと次のデータまでのバイト数を決める
                    if (((addReadCmd[Offset] & 0xFF) & 0x80) >> 7 == 1) {
                        // A 5-byte record holds an absolute time; later 3- and 4-byte records
                        // store differences that are subtracted from it.
                        mode = CALC_MODE_ONE_BYTE;
                        ReadAllDataOffset = 5;
                    }
                    else if (((addReadCmd[Offset] & 0xFF) & 0x40) >> 6 == 1) {
                        mode = CALC_MODE_TWO_BYTE;
                        ReadAllDataOffset = 3;
                    }
                    else if (((addReadCmd[Offset] & 0xFF) & 0x20) >> 5 == 1) {
                        mode = CALC_MODE_THREE_BYTE;
                        ReadAllDataOffset = 4;
                    }
                    else if (((addReadCmd[Offset] & 0xFF) & 0x10) >> 4 == 1) {
                        mode = CALC_MODE_FOUR_BYTE;
                        ReadAllDataOffset = 1;
                    }
                    else {
                        // どのフラグにも引っ掛らないため、走査を停止する
                        return;
                    }
                    if (mode == CALC_MODE_ONE_BYTE) {
                        // mGlucoValueの値を計算
                        int GlucoValueMask = 0x7F;
                        int GlucoValueLowMask = 0xE0;
                        // The value is the low 7 bits of the lead byte followed by the top 3 bits
                        // of the next byte, giving 10 bits; for example 0x8F, 0xA0 gives 0xFA0 >>
                        // 5 = 125.
                        int GlucoValue = (((addReadCmd[Offset] & 0xFF) & GlucoValueMask) << 8) + (addReadCmd[Offset + 1] & 0xFF & GlucoValueLowMask);
                        DataArray[NumberOfDataIndex].setmGlucoValue(GlucoValue >> 5);
                        // encodeDateの値を計算
                        int encodeDateLowMask = 0x1F;
                        // The time field is 26 bits: the low 5 bits of byte 1, all of bytes 2 and
                        // 3, and the top 5 bits of byte 4.
                        encodeDate = ((addReadCmd[Offset + 1] & 0xFF & encodeDateLowMask) << 24) + ((addReadCmd[Offset + 2] & 0xFF & 0xFF) << 16)
                                + ((addReadCmd[Offset + 3] & 0xFF & 0xFF) << 8) + (addReadCmd[Offset + 4] & 0xFF & 0xF8);
                        encodeDate >>= 3;
                        // 測定時刻をdecodeする
                        initializeDate();
                        // true is passed because this count is in minutes, not seconds.
                        decodeMeasureDate(encodeDate, true);
                        // The decoded 1-based month is lowered by one because Calendar months are
                        // 0-based.
                        DataArray[NumberOfDataIndex].setmMeasureTime(year, month - 1, day, hour, minute, second); // 月の時1を引く
                                                                                                                  // (0～11に合わせる)
                    }
                    if (mode == CALC_MODE_TWO_BYTE) {
                        // mGlucoValueの値を計算
                        int GlucoValueMask = 0x3F;
                        int GlucoValueLowMask = 0xF0;
                        // The 10-bit value is the low 6 bits of the lead byte plus the top 4 bits
                        // of the next byte, shifted down by 4.
                        int GlucoValue = ((addReadCmd[Offset] & 0xFF & GlucoValueMask) << 8) + (addReadCmd[Offset + 1] & 0xFF & GlucoValueLowMask);
                        DataArray[NumberOfDataIndex].setmGlucoValue(GlucoValue >> 4);
                        // 直前の測定時刻からの差分を計算
                        int encodeDateLowMask = 0xF;
                        // The 9-bit difference in minutes is the low nibble of byte 1 plus the top
                        // 5 bits of byte 2, shifted down by 3.
                        int encodeDelta = ((addReadCmd[Offset + 1] & 0xFF & encodeDateLowMask) << 8) + (addReadCmd[Offset + 2] & 0xFF & 0xF8);
                        encodeDelta >>= 3;
                        // Subtracting steps back from the previous record's time, so records run
                        // from newest to oldest; until a 5-byte record has been read, the base is
                        // still 0.
                        encodeDate -= encodeDelta;
                        // 測定時刻をdecodeする
                        initializeDate();
                        decodeMeasureDate(encodeDate, true);
                        DataArray[NumberOfDataIndex].setmMeasureTime(year, month - 1, day, hour, minute, second); // 月の時1を引く
                                                                                                                  // (0～11に合わせる)

                    }
                    if (mode == CALC_MODE_THREE_BYTE) {
                        // mGlucoValueの値を計算
                        int GlucoValueMask = 0x1F;
                        int GlucoValueLowMask = 0xF8;
                        // Here the 10-bit value is the low 5 bits of the lead byte plus the top 5
                        // bits of the next byte, shifted down by 3.
                        int GlucoValue = ((addReadCmd[Offset] & 0xFF & GlucoValueMask) << 8) + (addReadCmd[Offset + 1] & 0xFF & GlucoValueLowMask);
                        DataArray[NumberOfDataIndex].setmGlucoValue(GlucoValue >> 3);
                        // 直前の測定時刻からの差分を計算
                        int encodeDateLowMask = 0x07;
                        // The 16-bit difference in minutes spans the low 3 bits of byte 1, all of
                        // byte 2 and the top 5 bits of byte 3.
                        int encodeDelta = ((addReadCmd[Offset + 1] & 0xFF & encodeDateLowMask) << 16)
                                + ((addReadCmd[Offset + 2] & 0xFF & 0xFF) << 8) + (addReadCmd[Offset + 3] & 0xFF & 0xF8);
                        encodeDelta >>= 3;
                        encodeDate -= encodeDelta;
                        // 測定時刻をdecodeする
                        initializeDate();
                        decodeMeasureDate(encodeDate, true);
                        DataArray[NumberOfDataIndex].setmMeasureTime(year, month - 1, day, hour, minute, second); // 月の時1を引く
                                                                                                                  // (0～11に合わせる)

                    }
                    // A marker moves the index back and raises the total, so the next statements
                    // write the previous element's own number again and then restore both
                    // counters; the marker uses up neither a slot nor a number. A marker as the
                    // very first record makes the index -1, which ends in the exception handler.
                    if (mode == CALC_MODE_FOUR_BYTE) {
                        // 有効なデータではないため、直前のデータに戻す
                        totalDataNumber++;
                        NumberOfDataIndex--;
                    }
                    // Each record gets the current total, which then drops by one for the next
                    // record.
                    DataArray[NumberOfDataIndex].setmDataNum(totalDataNumber);
                    totalDataNumber--;
                    // NumberOfDataIndexを一増やす
                    NumberOfDataIndex++;
                    // 次のデータの位置に進める
                    Offset += ReadAllDataOffset;
                }
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            // Elements filled before the failure keep their values; the rest keep their initial
            // contents.
            Log.d(TAG, "Error:parseReadAllDataRes");
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////
    // / 以下年月日関係
    // ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * 日付のフィールドを初期化します。すべてのフィールドを0にします。
     */
    private void initializeDate()
    {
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
    private void decodeMeasureDate(final int data, boolean decodeMinute)
    {
        // Minute counts are turned into the same seconds form as the other branch: multiplying by
        // 60 and subtracting 1 undoes the +1 of the encoding, so data 1 decodes to 2000-01-01
        // 00:00.
        if (decodeMinute) {
            // 秒単位がない場合、数値を加工する
            int encodeDate = data * 60 - 1;

            // A year is treated as 12 months of 31 days each, 32,140,800 seconds, so every month
            // has 31 days and the value is not a true elapsed time.
            final int year_second = 60 * 60 * 24 * 31 * 12;
            year = encodeDate / year_second;
            encodeDate = encodeDate % year_second;
            year += 2000;
    
            final int month_second = 60 * 60 * 24 * 31;
            // Division gives the 0-based month and the remainder carries the seconds into the
            // month.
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
            
            // Minute counts have no seconds part, so seconds are always 0.
            second = 0;
        } else {
            // 年を求める
            int encodeDate = data - 1;
            // Seconds branch: data 32,140,801 becomes 32,140,800 after the -1, which is exactly
            // one year, giving 2001-01-01 00:00:00.
            final int year_second = 60 * 60 * 24 * 31 * 12;
            year  = encodeDate / year_second;
            encodeDate = encodeDate % year_second;
            year += 2000;

            // 月を求める
            final int month_second = 60 * 60 * 24 * 31;
            month = encodeDate / month_second;
            // 1起点にする
            month += 1;
            encodeDate = encodeDate % month_second; 

            // 日を求める
            final int day_second = 60 * 60 * 24;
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

    // 日付のエンコード
    // 年、月、日、時、分、秒の値からエンコードされた値を返す
    private int encodeMeasureDate(int year, int month, int day, int hour, int minute, int second)
    {
        // This is the inverse of the seconds branch of decodeMeasureDate, built from the same
        // 31-day months; with 32,140,800 per year, results stay within int only up to year 2066.
        int encodeDate = 0;
        // 年の値
        encodeDate = (year - 2000) * (60 * 60 * 24 * 31 * 12); // 年の要素
        // 月の値
        encodeDate += (month - 1) * (60 * 60 * 24 * 31);
        // 日の値
        encodeDate += (day - 1) * (60 * 60 * 24); // 日の要素
        // 時の値
        encodeDate += hour * (60 * 60); // 時の要素
        // 分の値
        encodeDate += minute * 60; // 分の要素
        // すべてを足したものが一連の数値
        encodeDate = encodeDate + second + 1;
        // The result is 1-based: the first second of 2000 encodes to 1, not 0.
        return encodeDate;
    }
}
