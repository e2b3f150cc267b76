/*
 * Builds or parses a 16-byte type 48 packet holding a type int at offset 8 and an info int at
 * offset 12. The getters read the buffer on each call, and getInfo's result depends on the type it
 * reads first.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * タイプ・インフォメーションを格納するメッセージです。
 */
public class TypeInfoMessage extends PacketBase {

    /**
     * コンストラクタ<br>
     *
     * @param type
     *            タイプ
     * @param info
     *            情報
     */
    public TypeInfoMessage(int type, int info) {
        buffer = ByteBuffer.allocate(16);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(16);
        buffer.putInt(48);
        buffer.putInt(type);
        buffer.putInt(info);
    }

    /**
     * コンストラクタ<br>
     *
     * @param buffer
     *            セットされたByteBuffer
     */
    public TypeInfoMessage(ByteBuffer buffer) throws CompanionException {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.buffer = buffer;
        super.checkHeader();
        super.checkExactLength(16);
        super.checkId(48);
    }

    /**
     * タイプの取得<br>
     *
     * @return タイプ
     */
    public int getType() {
        return this.buffer.getInt(8);
    }

    /**
     * 情報の取得<br>
     * タイプが5の場合は最下位ビットのみを返します。
     *
     * @return 情報
     */
    public int getInfo() {
        // For type 5 only bit 0 survives, so info 6 reads as 0 and info 7 as 1; other types return
        // all 32 bits. toString shows this masked value.
        if (getType() == 5) {
            return (this.buffer.getInt(12) & 1);
        } else {
            return this.buffer.getInt(12);
        }
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("getType[" + getType() + "],");
        sb.append("getInfo[" + getInfo() + "]");
        return sb.toString();
    }

}
