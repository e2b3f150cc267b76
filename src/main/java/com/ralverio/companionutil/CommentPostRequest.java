/*
 * Builds an outgoing comment-post packet: the size and type 58 words, then the id and category
 * ints, then the comment as UTF-8 with no terminator or length prefix.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * プレイステーションアプリのコメント投稿リクエストです。
 */
public class CommentPostRequest extends PacketBase {

    /**
     * CommentPostRequestのコンストラクタです。<br>
     * @param id ID
     * @param category  カテゴリ
     * @param comment   コメント（1024文字を超える部分は切り捨てます）
     */
    public CommentPostRequest(int id, int category, String comment) throws CompanionException {
        // The cap counts UTF-16 chars, not bytes, so the UTF-8 payload can still exceed 1024
        // bytes; a null comment throws NullPointerException here.
        String cut_comment = (comment.length() > 1024) ? comment.substring(0, 1024) : comment;
        byte[] comment_bytes;
        try {
            comment_bytes = cut_comment.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CompanionException("comment is UnsupportedEncoding");
        }
        // Adds 16 for the four ints, so a 3-byte comment gives n = 19, which is written first as
        // the size.
        int n = comment_bytes.length + 16;
        buffer = ByteBuffer.allocate(n);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(n);
        buffer.putInt(58);
        buffer.putInt(id);
        buffer.putInt(category);
        buffer.put(comment_bytes);
    }
}
