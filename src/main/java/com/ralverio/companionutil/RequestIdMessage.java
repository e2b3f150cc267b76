/*
 * Builds a 12-byte packet of type 52 that carries one caller int at offset 8, after the size and
 * type words.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * IDを1つ持つリクエストメッセージです。
 */
public class RequestIdMessage extends PacketBase {

    /**
     * コンストラクタです。
     * @param value_1 ID
     */
    public RequestIdMessage(int value_1) {
        int n = 12;

        buffer = ByteBuffer.allocate(n);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(n);
        buffer.putInt(52);
        buffer.putInt(value_1);
    }
}
