/*
 * Parses a 20-byte type 43 packet with a result int at offset 8 and an info int at offset 12; no
 * getter reads bytes 16 to 19.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ResultInfoMessage extends PacketBase {
    public ResultInfoMessage(ByteBuffer buffer) throws CompanionException {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.buffer = buffer;
        super.checkHeader();
        super.checkExactLength(20);
        super.checkId(43);
    }

    public int getResult() {
        return buffer.getInt(8);
    }

    public int getInfo() {
        return buffer.getInt(12);
    }

    public int getStatus() {
        // Status is bits 0 to 2 and the detail is bits 3 to 7, so info 75 gives status 3 and
        // detail 9.
        int info = getInfo();
        return (info & 7);
    }

    public int getStatusDetail() {
        int info = getInfo();
        return (info >>> 3) & 0x1F;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("getResult[" + getResult() + "],");
        sb.append("getInfo[" + getInfo() + "]");

        return sb.toString();
    }
}
