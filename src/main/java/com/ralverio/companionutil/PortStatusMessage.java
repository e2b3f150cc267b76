/*
 * Parses a 20-byte type 22 packet holding status, port and option ints at offsets 8, 12 and 16.
 * The getters decode bit fields of the option from the kept buffer on each call. getSlot,
 * getExtFlag, getLevel, getSubLevel and getOffset have values only when bit 8 is set. Otherwise
 * they return 0, which cannot be told apart from a real zero without isExtended.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ポートのステータス取得用メッセージです。
 */
public class PortStatusMessage extends PacketBase {
    PortStatusMessage(ByteBuffer buffer) throws CompanionException {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.buffer = buffer;
        super.checkHeader();
        super.checkExactLength(20);
        super.checkId(22);
    }

    public int getStatus() {
        return buffer.getInt(8);
    }

    public int getPort() {
        return buffer.getInt(12);
    }

    public int getOption() {
        return buffer.getInt(16);
    }

    public int getStatusCode() {
        return (getStatus() & 3);
    }

    public int getOptionCode() {
        return (getOption() & 3);
    }

    public int getSlot() {
        if (!isExtended()) {
            return 0;
        }
        // Takes bits 2 to 7: option 0x1F4 has bit 8 set, so it gives (0xF4 & 0xFC) >>> 2 = 61.
        return (getOption() & 0xFC) >>> 2;
    }

    public boolean isExtended() {
        return ((getOption() & 0x100) != 0);
    }

    public int getExtFlag() {
        if (!isExtended()) {
            return 0;
        }
        return (getOption() & 0x200) >>> 9;
    }

    public int getLevel() {
        if (!isExtended()) {
            return 0;
        }
        return (getOption() & 0x400) >>> 10;
    }

    public int getSubLevel() {
        if (!isExtended()) {
            return 0;
        }
        return (getOption() & 0x1800) >>> 11;
    }

    public int getOffset() {
        if (!isExtended()) {
            return 0;
        }
        // 11ビットの符号付き値として扱う
        int offest = (getOption() & 0xFFE000) >>> 13;
        // Bits 13 to 23 are read as an 11-bit two's-complement value. Raw 0x7FF becomes 2047-2048
        // = -1 and raw 0x400 becomes -1024, while 0x3FF stays 1023.
        if (offest >= 0x00000400) {
            offest -= 0x00000800;
        }
        return offest;
    }

    public boolean isLocked() {
        return ((getOption() & 0x1000000) != 0);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("status[" + getStatus() + "],");
        sb.append("port[" + getPort() + "],");
        sb.append("option[" + getOption() + "]");
        return sb.toString();
    }

}
