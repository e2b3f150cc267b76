/*
 * Builds or parses a 16-byte type 7 packet holding a result int at offset 8 and an option int at
 * offset 12. Both constructors produce the same layout, so the getters work on either.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ResultOptionMessage extends PacketBase {

    ResultOptionMessage(int result, int optionflag) {
        buffer = ByteBuffer.allocate(16);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(16);
        buffer.putInt(7);
        buffer.putInt(result);
        buffer.putInt(optionflag);
    }

    ResultOptionMessage(ByteBuffer buf) throws CompanionException {
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buffer = buf;
        checkHeader();
        checkExactLength(16);
        checkId(7);
    }

    int getResult() {
        return buffer.getInt(8);
    }

    int getOption() {
        return buffer.getInt(12);
    }

    // オプションのビット2
    int getOptionFlagA() {
        // Option 12 sets bits 2 and 3, so flag A and flag B are both 1; option 4 gives A = 1 and B
        // = 0.
        return (getOption() & 4) >>> 2;
    }

    // オプションのビット3
    int getOptionFlagB() {
        return (getOption() & 8) >>> 3;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("result[" + getResult() + "],");
        sb.append("option[" + getOption() + "],");
        return sb.toString();
    }

}
