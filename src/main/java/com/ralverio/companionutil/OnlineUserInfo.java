/*
 * Parses an online-user packet: a 64-byte ID string, an 8-byte account ID, a 4-byte option and a
 * trailing comment, all little-endian after the 8-byte header. The values are copied into fields,
 * and the buffer is then cut down to its header.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * プレイステーションアプリのオンラインユーザ情報を格納するクラスです。
 */
public class OnlineUserInfo extends PacketBase {

    private String onlineId;
    private long accountId;
    private int option;
    private String comment = null;

    /**
     * コンストラクタ<br>
     *
     * @param buffer
     *            セットされたByteBuffer
     */
    public OnlineUserInfo(ByteBuffer buffer) throws CompanionException {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.buffer = buffer;
        super.checkHeader();
        super.checkMinLength(88);
        super.checkMaxLength(2136);
        super.checkId(54);
        // The ID sits at 8 for 64 bytes, the account ID at 72 and the option at 80. Bytes 84 to 87
        // are not read, and the comment starts at 88.
        onlineId = readString(8, 64);
        accountId = this.buffer.getLong(72);
        option = this.buffer.getInt(80);

        // With the 2136-byte maximum the comment is at most 2136-88 = 2048 bytes, and a packet of
        // exactly 88 bytes yields an empty string.
        if (getLength() > 88) {
            comment = readString(88, getLength() - 88);
        } else {
            comment = "";
        }

        // 余分なデータを保持しないようにHeaderだけのBufferに変更
        ByteBuffer reBuffer = ByteBuffer.allocate(8);
        reBuffer.order(ByteOrder.LITTLE_ENDIAN);
        reBuffer.putInt(buffer.getInt(0));
        reBuffer.putInt(buffer.getInt(4));
        this.buffer = reBuffer;
    }

    /**
     * オンラインユーザーIDの取得
     *
     * @return オンラインユーザーID
     */
    public String getOnlineId() {
        return onlineId;
    }

    /**
     * コメントの取得<br>
     *
     * @return コメント
     */
    public String getComment() {
        return comment;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("OnlineId[" + onlineId + "],");
        sb.append("AccountId[" + accountId + "],");
        sb.append("Option[" + option + "],");
        sb.append("Comment[" + comment + "],");
        return sb.toString();
    }
}
