/*
 * Builds the byte commands for a thermometer session and decodes its replies into ThermometerData
 * objects, using getTransViPacket and getSendCmd from the parent class to wrap each packet. Each
 * sequenced command advances a shared 0–7 sequence counter, and the acknowledgement request reuses
 * the current value. Replies are read in stages. parseRegisterRes pulls model strings out of a
 * registration reply. countAndConcatenate joins the payloads of several reply packets and returns
 * how many 13-byte records they hold, and parseReadAllDataRes turns those records into readings.
 * Measurement dates pass through the year-to-second fields, which decodeMeasureDate fills and
 * parseReadAllDataRes reads straight away.
 */
package jp.co.syrator.carewing2;

import android.util.Log;

import java.util.Calendar;
import java.util.List;

class Thermometer extends NfcTransViCommunication {
    private static final String TAG = "Thermometer";     // ログ出力用のタグ
    /**
     * Passed unchanged as the handle argument of every packet built here.
     */
    private int mPacketHandle = 0x1;                     // パケットハンドル
    /**
     * Starts at -1 so the first sequenced command carries 0; the modulo keeps it cycling from 0 to
     * 7.
     */
    private int mPacketSequence = -1;                    // パケットシーケンス
    /**
     * Size in bytes of one record in the joined read-all payload; parseReadAllDataRes steps by it
     * and countAndConcatenate divides by it.
     */
    private static final int DATACYCLE = 13;
    /**
     * Scratch date fields shared by decodeMeasureDate, which writes them, and parseReadAllDataRes,
     * which copies them into each reading; initializeDate sets them to zero.
     */
    private int year = 0;
    private int month = 0;
    private int day = 0;
    private int hour = 0;
    private int minute = 0;
    private int second = 0;

    /**
     * Fills every slot with a fresh ThermometerData. parseReadAllDataRes calls setters on each
     * element with no null check, so this must run on the array first.
     */
    public void initializer(ThermometerData[] dataArray) {
        for (int i = 0; i < dataArray.length; i += 1) {
            dataArray[i] = new ThermometerData();
        }
    }

    public byte[] getRegisterCmd() {
        // Advances before building, so a command built after one that carried 7 carries 0.
        mPacketSequence = (mPacketSequence + 1) % 8;
        byte[] data = {};                                            // Tag,Length,Value
        byte[] rcv = getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, data);
        return getSendCmd(rcv);
    }

    public byte[] getReadAllDataCmd() {
        mPacketSequence = (mPacketSequence + 1) % 8;
        byte[] data = {};                                           // Tag,Length,Value
        byte[] rcv = getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, data);
        return getSendCmd(rcv);
    }

    /**
     * Leaves the sequence counter alone, so it carries the same number as the last sequenced
     * command, and passes 0 where the other commands pass 1 as the fourth argument.
     */
    public byte[] getAckRequestCmd() {
        byte[] data = {};                                           // Tag,Length,Value
        byte[] rcv = getTransViPacket(mPacketHandle, 1, 1, 0, 0, mPacketSequence, data);
        return getSendCmd(rcv);
    }

    public byte[] getClearHistoryCmd() {
        mPacketSequence = (mPacketSequence + 1) % 8;
        byte[] data = {};                                           // Tag,Length,Value
        byte[] rcv = getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, data);
        return getSendCmd(rcv);
    }

    /**
     * Advances the sequence counter like the other sequenced commands and takes the current local
     * time from Calendar for the payload.
     */
    public byte[] getWriteClockCmd() {
        mPacketSequence = (mPacketSequence + 1) % 8;
        byte[] data = {};                                           // Tag,Length,Value
        Calendar calendar = Calendar.getInstance();
        // TODO byte型に変換するときにオーバーフローしそう
        data[ 0 + 5 ] = (byte) Integer.parseInt(String.valueOf(calendar.get(Calendar.YEAR)), 16);
        data[ 1 + 5 ] = (byte) Integer.parseInt(String.valueOf(calendar.get(Calendar.MONTH) + 1), 16);
        data[ 2 + 5 ] = (byte) Integer.parseInt(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)), 16);
        data[ 3 + 5 ] = (byte) Integer.parseInt(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)), 16);
        data[ 4 + 5 ] = (byte) Integer.parseInt(String.valueOf(calendar.get(Calendar.MINUTE)), 16);
        data[ 5 + 5 ] = (byte) Integer.parseInt(String.valueOf(calendar.get(Calendar.SECOND)), 16);
        byte[] rcv = getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, data);
        return getSendCmd(rcv);
    }

    /**
     * Same packet shape as the register, read-all and clear-history commands; between calls only
     * the advanced sequence number changes.
     */
    public byte[] getReleaseCmd() {
        mPacketSequence = (mPacketSequence + 1) % 8;
        byte[] data = {};                                           // Tag,Length,Value
        byte[] rcv = getTransViPacket(mPacketHandle, 1, 1, 1, 0, mPacketSequence, data);
        return getSendCmd(rcv);
    }

    /**
     * Reply layout read here: byte 18 holds the entry count, and entries start at byte 19. Each
     * entry is a 2-byte big-endian value size, a 1-byte tag and then the value bytes.
     */
    public void parseRegisterRes(ThermometerData data, byte[] receiver) {
        try {
            int clientInfoNum = receiver[18] & 0x00ff;
            int offset = 19;
            for (int i = 0; i <= clientInfoNum - 1; i += 1) {
                int valueSize = ((receiver[offset] & 0x00ff) << 8) + (receiver[offset + 1]  & 0x00ff);
                StringBuilder buffer = new StringBuilder();
                // Tag 0x04 fills the model and tag 0x05 the model number; any other tag is skipped
                // but still advances the offset.
                switch (receiver[offset + 2]) {
                    case 0x04:
                        for (int j = 0; j <= valueSize - 1; j += 1) {
                            byte tmp = receiver[offset + 3 + j];
                            // Zero bytes inside the value are dropped and not appended.
                            if (tmp != 0x00) {
                                buffer.append(String.format("", tmp));
                            }
                        }
                        data.setmModel(buffer.toString());                                  // 型名
                        break;
                    case 0x05:
                        for (int j = 0; j <= valueSize - 1; j += 1) {
                            byte tmp = receiver[offset + 3 + j];
                            if (tmp != 0x00) {
                                buffer.append(String.format("", tmp));
                            }
                        }
                        data.setmModelNumber(buffer.toString());                    // 型番
                        break;
                    default:
                        break;
                }
                // Skips the 3 header bytes plus the value, so a size of 0x0005 at offset 19 puts
                // the next entry at 27.
                offset += valueSize + 3;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // A reply shorter than its entries claim stops parsing here, and setters already
            // called keep their values.
            Log.d(TAG, "Error:parseRegisterRes");
        }
    }

    /**
     * The return value counts only whole records, so a trailing partial record is not counted;
     * data must be large enough to hold every payload.
     */
    public int countAndConcatenate(List<byte[]> receiver, byte[] data) {
        int dataLength = 0;
        int offset = 0;
        try {
            for (byte[] rcv : receiver) {
                // Payload length is 12 bits: the low nibble of byte 15 is the high part and byte
                // 16 the low part. For example, 0x01 and 0x04 give 260 bytes, which is 20 records.
                dataLength = ((rcv[15] & 0x00ff) & 0x000f) << 8;
                dataLength += rcv[16] & 0x00ff;
                // Each payload starts at byte 17 of its packet, and the payloads are packed back
                // to back in data.
                System.arraycopy(rcv, 17, data, offset, dataLength);
                offset += dataLength;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // On a short packet or short data, offset still counts the packets copied before the
            // failure, and that count sets the returned number.
            Log.d(TAG, "Error:countAndConcatenate");
        }
        return (offset / DATACYCLE);
    }

    /**
     * Reads one 13-byte record per array element; bytes 0 to 4 of a record are not read. If
     * sourceData runs out, the remaining elements keep their earlier values.
     */
    public void parseReadAllDataRes(ThermometerData[] dataArray, byte[] sourceData) {
        int offset = 0;
        try {
            for (int i = 0; i <= dataArray.length - 1; i += 1) {
                // Data number and body temperature are each 16-bit big-endian values, taken from
                // bytes 5–6 and 7–8 of the record.
                dataArray[i].setmDataNum((((sourceData[offset + 5]) & 0x00ff) * (0x100)
                        + (sourceData[offset + 6] & 0x00ff)) & 0x00ffff);
                dataArray[i].setmBodyTemp(((((sourceData[offset + 7]) & 0x00ff) << 8)
                        + (sourceData[offset + 8] & 0x00ff)) & 0x00ffff);

                // Bytes 9 to 12 form a 32-bit big-endian count of seconds, which is decoded below.
                int measureDate = ((((sourceData[offset + 9]) & 0x00ff) << 24)
                        + (((sourceData[offset + 10]) & 0x00ff) << 16)
                        + (((sourceData[offset + 11]) & 0x00ff) << 8)
                        + (sourceData[offset + 12] & 0x00ff));
                initializeDate();                                                                       // 日時は毎回初期化
                decodeMeasureDate(measureDate, false);
                // Calendar months start at 0, so the decoded month, which starts at 1, is lowered
                // by one.
                dataArray[i].setmMeasureTime(year, month - 1, day, hour, minute, second);
                offset += DATACYCLE;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.d(TAG, "Error:parseReadAllDataRes");
        }
    }

    private void initializeDate() {
        year = 0;
        month = 0;
        day = 0;
        hour = 0;
        minute = 0;
        second = 0;
    }

    /**
     * Splits a count into date parts on a fixed calendar of 31-day months and 12-month years
     * starting in 2000. When mode is true the count is in minutes and the seconds are always 0;
     * otherwise the count is in seconds.
     */
    private void decodeMeasureDate(int target, boolean mode) {
        if (mode == true) {
            target *= 60;
            // Turns minutes into seconds before the shared split, so a count of 1 becomes 59
            // seconds, which gives 1 January 2000 at 00:00.
            target -= 1;

            year = (target / 32140800) + 2000;  // 12 か月 × 31 日
            target = target % 32140800;
            month = (target / 2678400) + 1;     // 31 日
            target = target % 2678400;
            day = (target / 86400) + 1;         // 24 時間
            target = target % 86400;
            hour = target / 3600;               // 60 分
            target = target % 3600;
            minute = target / 60;               // 60 秒
            second = 0;
        } else {
            // The count starts at 1. A count of 86401 becomes 86400, which gives year 2000, month
            // 1, day 2 at 00:00:00, and a count of 1 gives the very start of 1 January 2000.
            target -= 1;

            year = (target / 32140800) + 2000;
            target = target % 32140800;
            month = (target / 2678400) + 1;
            target = target % 2678400;
            day = (target / 86400) + 1;
            target = target % 86400;
            hour = target / 3600;
            target = target % 3600;
            minute = target / 60;
            target = target % 60;
            second = target;
        }
    }
}
