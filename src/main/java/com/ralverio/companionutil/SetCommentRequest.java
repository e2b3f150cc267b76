/*
 * Builds a type 50 packet made of the size and type words, an id int, and then the comment as
 * unterminated UTF-8.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * プレイステーションアプリのコメント設定リクエストです。
 */
public class SetCommentRequest extends PacketBase {

    /**
     * SetCommentRequestのコンストラクタです。
     * @param id ID
     * @param comment コメント文字列（60文字を超える部分は切り捨てます）
     */
    SetCommentRequest(int id, String comment) throws CompanionException {
        // The 60 cap counts chars, not bytes; a null comment throws NullPointerException.
        String cut_comment = (comment.length() > 60) ? comment.substring(0, 60) : comment;
        byte[] comment_bytes;
        try {
            comment_bytes = cut_comment.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CompanionException("comment is UnsupportedEncoding");
        }
        // The 12 covers the three ints, so the comment "hi" gives n = 14.
        int n = comment_bytes.length + 12;
        buffer = ByteBuffer.allocate(n);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(n);
        buffer.putInt(50);
        buffer.putInt(id);
        buffer.put(comment_bytes);
    }
}
