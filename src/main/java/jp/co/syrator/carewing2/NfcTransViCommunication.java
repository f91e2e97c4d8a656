/*
 * Exchanges TransVi frames with a device over NfcF. connect must run first: it stores the IDm that
 * getSendCmd copies into every frame and opens the link that each exchange method uses, and close
 * ends the link. Content is wrapped by getTransViPacket, then by getSendCmd, and handed to one of
 * the exchange methods. The two-argument transViComm keeps sending an ACK frame while replies
 * carry content. transViReleaseComm tolerates a missing reply.
 */
package jp.co.syrator.carewing2;

import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * テルモ機器とのNFC通信(TransVi)の共通部分.
 * 機器はUIDの先頭2バイトがメーカーコードの8バイトのID(FeliCaのIDm)を返すので、NfcFで送受信する。
 *
 * 送受信するフレーム(応答も同じ並び)
 * <pre>
 *  0      : フレーム長(この1バイトを含む)
 *  1      : コマンドコード
 *  2 - 9  : IDm(connectで渡されたUID)
 *  10 -   : TransViパケット
 * </pre>
 * TransViパケット
 * <pre>
 *  0      : パケットハンドル
 *  1 - 4  : getTransViPacketに渡された4つの値(コマンドは1,1,1,0、ACKは1,1,0,0)
 *  5      : 上位4ビット パケットシーケンス(0～7)、下位4ビット コンテント長の上位4ビット
 *  6      : コンテント長の下位8ビット
 *  7 -    : コンテント(Tag,Length,Value)
 * </pre>
 * したがって応答のコンテント長はフレームの15-16バイト目の下位12ビット、コンテントは17バイト目から。
 */
class NfcTransViCommunication {
    private static final String TAG = "NfcTransViCommunication";
    // TransViパケットを運ぶフレームのコマンドコード。呼び出し側のコードには現れないため、この実装で決めた値
    private static final int COMMAND_CODE = 0xA0;
    // フレーム長、コマンドコード、IDmの分
    private static final int FRAME_HEADER_LENGTH = 10;
    // パケットハンドル、4つの値、シーケンスとコンテント長の分
    private static final int PACKET_HEADER_LENGTH = 7;

    /**
     * Null until connect and again after close; any transceive call in between those states fails
     * on it.
     */
    private NfcF mNfcF = null;
    private byte[] mIdm = null;

    /**
     * 機器に接続する
     *
     * @param tag 読み取ったタグ
     * @param uid タグのID(IDm)。以後のフレームに入れる
     */
    public void connect(Tag tag, byte[] uid) throws IOException
    {
        // Kept as the caller's array; getSendCmd copies its first 8 bytes, so it must hold at
        // least 8.
        mIdm = uid;
        mNfcF = NfcF.get(tag);
        mNfcF.connect();
    }

    /**
     * 接続を閉じる
     */
    public void close() throws IOException
    {
        if (mNfcF != null) {
            mNfcF.close();
            mNfcF = null;
        }
    }

    /**
     * TransViパケットを作成する
     *
     * @param packetHandle パケットハンドル
     * @param packetSequence パケットシーケンス(0～7)
     * @param content コンテント
     * @return TransViパケット
     */
    protected byte[] getTransViPacket(int packetHandle, int value1, int value2, int value3, int value4,
                                      int packetSequence, byte[] content)
    {
        byte[] packet = new byte[PACKET_HEADER_LENGTH + content.length];
        packet[0] = (byte) packetHandle;
        packet[1] = (byte) value1;
        packet[2] = (byte) value2;
        packet[3] = (byte) value3;
        packet[4] = (byte) value4;
        // Sequence 3 with 291 (0x123) content bytes gives 0x31 here and 0x23 below. The sequence
        // is masked to 4 bits, and lengths over 4095 lose their upper bits.
        packet[5] = (byte) (((packetSequence & 0x0f) << 4) | ((content.length >> 8) & 0x0f));
        packet[6] = (byte) (content.length & 0xff);
        System.arraycopy(content, 0, packet, PACKET_HEADER_LENGTH, content.length);
        return packet;
    }

    /**
     * TransViパケットを機器に送るフレームにくるむ
     *
     * @param packet TransViパケット
     * @return 機器に送信するフレーム
     */
    protected byte[] getSendCmd(byte[] packet)
    {
        byte[] frame = new byte[FRAME_HEADER_LENGTH + packet.length];
        // The length byte counts itself, so a 20-byte packet yields 30. The cast keeps only 8
        // bits, so frames must stay within 255 bytes.
        frame[0] = (byte) frame.length;
        frame[1] = (byte) COMMAND_CODE;
        System.arraycopy(mIdm, 0, frame, 2, 8);
        System.arraycopy(packet, 0, frame, FRAME_HEADER_LENGTH, packet.length);
        return frame;
    }

    /**
     * registerコマンドを送り、応答を返す
     *
     * @param cmd getSendCmdで作成したフレーム
     * @return 応答フレーム
     */
    public byte[] transViRegisterComm(byte[] cmd) throws IOException
    {
        return mNfcF.transceive(cmd);
    }

    /**
     * コマンドを送り、応答にコンテントがある間ACKを送って次の応答を受け取る
     *
     * @param cmd getSendCmdで作成したフレーム
     * @param ackCmd ACKのフレーム
     * @return コンテントのある応答フレームのリスト
     */
    public List<byte[]> transViComm(byte[] cmd, byte[] ackCmd) throws IOException
    {
        List<byte[]> responses = new ArrayList<byte[]>();
        byte[] response = mNfcF.transceive(cmd);
        // A reply with content is kept and answered with the ACK frame. The first reply without
        // content ends the loop and is not added, so an empty list means the first reply had none.
        while (getContentLength(response) > 0) {
            responses.add(response);
            response = mNfcF.transceive(ackCmd);
        }
        return responses;
    }

    /**
     * コマンドを送り、応答を返す
     *
     * @param cmd getSendCmdで作成したフレーム
     * @return 応答フレーム
     */
    public byte[] transViComm(byte[] cmd) throws IOException
    {
        return mNfcF.transceive(cmd);
    }

    /**
     * 切断コマンドを送る。機器は切断で通信を終えることがあるので、応答が無くても失敗にしない
     *
     * @param cmd getSendCmdで作成したフレーム
     */
    public void transViReleaseComm(byte[] cmd)
    {
        // An IOException is only logged at debug level, so the caller cannot tell whether the
        // device answered.
        try {
            mNfcF.transceive(cmd);
        } catch (IOException e) {
            Log.d(TAG, "no response to release");
        }
    }

    /**
     * 応答フレームのコンテント長(15-16バイト目の下位12ビット)。パケットの無い短いフレームは0
     */
    private int getContentLength(byte[] response)
    {
        // Offset 15 is the 10-byte frame header plus byte 5 of the packet. For example, 0x31
        // followed by 0x23 reads as 0x123, which is 291.
        int offset = FRAME_HEADER_LENGTH + 5;
        if (response.length < offset + 2) {
            return 0;
        }
        return ((response[offset] & 0x0f) << 8) + (response[offset + 1] & 0xff);
    }
}
