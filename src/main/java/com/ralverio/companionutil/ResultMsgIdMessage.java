/*
 * Parses a 16-byte type 59 packet and keeps the caller's buffer, so getResult and getMsgId read
 * offsets 8 and 12 from it on every call.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ResultMsgIdMessage extends PacketBase {

    public ResultMsgIdMessage(ByteBuffer buffer) throws CompanionException {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.buffer = buffer;
        super.checkHeader();
        super.checkExactLength(16);
        super.checkId(59);
    }

    public int getResult() {
        return buffer.getInt(8);
    }

    public int getMsgId() {
        return buffer.getInt(12);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("getResult[" + getResult() + "],");
        sb.append("getMsgId[" + getMsgId() + "],");
        return sb.toString();
    }
}
