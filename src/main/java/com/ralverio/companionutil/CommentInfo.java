/*
 * Parses an incoming comment packet of 2440 to 5120 bytes into plain fields, reading each value at
 * a fixed little-endian offset after the 8-byte header. The constructor runs the header, size and
 * type-number checks first. It then copies out the icon URL, user name, comment, post time,
 * comment number, option word and a variable-length speech text. Finally it cuts the buffer down
 * to its header, so the getters return only the copied fields.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * プレイステーションアプリのコメント情報を格納するクラスです。
 */
public class CommentInfo extends PacketBase {

    private int commentNo;
    private int option;
    private String iconUrl = null;
    private String userName = null;
    private String comment = null;
    private long postTime;
    private String speechComment = null;

    /**
     * コンストラクタ<br>
     *
     * @param buffer
     *            セットされたByteBuffer
     */
    public CommentInfo(ByteBuffer buffer) throws CompanionException {
        // Switches the caller's buffer to little-endian in place; every getInt and getLong below
        // depends on this order.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.buffer = buffer;
        super.checkHeader();
        super.checkMinLength(2440);
        super.checkMaxLength(5120);
        // A half comment (CommentInfoResponse) arrives as type 46, a full one as type 44.
        super.checkId(this instanceof CommentInfoResponse ? 46 : 44);
        // The fixed regions run end to end: 8+1024=1032, 1032+552=1584 and 1584+840=2424. An
        // 8-byte time and two 4-byte ints follow, so the fixed part ends at 2440, the minimum
        // length checked above.
        iconUrl = readString(8, 1024);
        userName = readString(1032, 552);
        comment = readString(1584, 840);
        postTime = this.buffer.getLong(2424);
        commentNo = this.buffer.getInt(2432);
        option = this.buffer.getInt(2436);

        // Any bytes past 2440 are the speech text. A packet of exactly 2440 bytes gets an empty
        // string, and one of 2500 bytes reads 60 bytes from offset 2440.
        if (getLength() > 2440) {
            speechComment = readString(2440, getLength() - 2440);
        } else {
            speechComment = "";
        }

        // 余分なデータを保持しないようにHeaderだけのBufferに変更
        ByteBuffer reBuffer = ByteBuffer.allocate(8);
        // From here only the two header ints remain, so an absolute read at offset 8 or later on
        // this.buffer would throw IndexOutOfBoundsException; every body field must be copied
        // before this swap.
        reBuffer.order(ByteOrder.LITTLE_ENDIAN);
        reBuffer.putInt(buffer.getInt(0));
        reBuffer.putInt(buffer.getInt(4));
        this.buffer = reBuffer;
    }

    /**
     * オプション値の最下位ビットが立っているかチェックします。
     *
     * @return 最下位ビットが立っている場合はtrueを、そうでない場合はfalseを返します。
     */
    public boolean isOptionSet() {
        // Tests bit 0 only: option 5 gives true and option 4 gives false.
        return ((getOption() & 0x00000001) == 0x00000001);
    }

    /**
     * オプション値の取得
     *
     * @return オプション値
     */
    public int getOption() {
        return option;
    }

    /**
     * アイコンURLの取得<br>
     *
     * @return アイコンURL
     */
    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * ユーザ名の取得<br>
     *
     * @return ユーザ名
     */
    public String getUserName() {
        return userName;
    }

    /**
     * コメントの取得<br>
     *
     * @return コメント
     */
    public String getComment() {
        return comment;
    }

    /**
     * 投稿時間の取得<br>
     *
     * @return 投稿時間
     */
    public long getPostTime() {
        return postTime;
    }

    /**
     * コメントNOの取得<br>
     *
     * @return コメントNO
     */
    public int getCommentNo() {
        return commentNo;
    }

    /**
     * 読み上げコメントの取得
     *
     * @return 読み上げコメント
     */
    public String getSpeechComment() {
        return speechComment;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("mOption[" + option + "],");
        sb.append("IconUrl[" + iconUrl + "],");
        sb.append("UserName[" + userName + "],");
        sb.append("Comment[" + comment + "],");
        sb.append("PostTime[" + postTime + "],");
        sb.append("CommentNo[" + commentNo + "],");
        sb.append("SpeechComment[" + speechComment + "]");
        return sb.toString();
    }
}
