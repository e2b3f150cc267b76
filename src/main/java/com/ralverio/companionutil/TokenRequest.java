/*
 * Builds or parses a 12-byte packet of type 16 whose one body value is an int at offset 8.
 * getValue reads that slot whichever constructor made the object.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * int値を1つ持つリクエストメッセージです。
 */
public class TokenRequest extends PacketBase{
    /**
     * コンストラクタです。
     *
     * @param value1
     *            トークン値です。
     */
    TokenRequest(int value1) {
        buffer = ByteBuffer.allocate(12);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(12);
        buffer.putInt(16);
        buffer.putInt(value1);
    }

    /**
     * コンストラクタ<br>
     *
     * @param buf
     *            セットされたByteBuffer
     */
    TokenRequest(ByteBuffer buf) throws CompanionException {
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buffer = buf;
        checkHeader();
        // The caller's buffer is kept after being set to little-endian, so its byte order changes
        // for the caller too.
        checkExactLength(12);
        checkId(16);
    }

    /**
     * getter
     * 当関数はTokenRequestクラス用のメソッドです。
     *
     * @return token
     */
    int getValue() {
        return buffer.getInt(8);
    }
}
