/*
 * Wraps a packet in a ByteBuffer and gives subclasses field readers plus size and ID checks that
 * throw CompanionException. A packet starts with a 4-byte total length at offset 0 and a 4-byte ID
 * at offset 4; checkHeader sets the little-endian order that getLength and getId rely on, since a
 * ByteBuffer starts big-endian.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

abstract class PacketBase {
    ByteBuffer buffer;

    /**
     * Index of the first zero byte, or the array length if there is none: {65, 66, 0, 0} gives 2.
     */
    static int findNullTerminator(byte[] bs) {
        for (int i = 0; i < bs.length; i++) {
            if (bs[i] == 0) {
                return i;
            }
        }

        return bs.length;
    }

    /**
     * Copies maxLength bytes from offset and decodes them as UTF-8 up to the first zero byte,
     * returning null when the first byte is zero. maxLength must be at least 1 and offset +
     * maxLength within the limit; clear() then resets position to 0 and the limit to capacity.
     */
    protected String readString(int offset, int maxLength) throws CompanionException  {
        String result = null;

        byte[] bArray = new byte[maxLength];
        ((Buffer) buffer).position(offset);
        buffer.get(bArray, 0, maxLength);
        if (bArray[0] != 0) {
            try {
                result = new String(bArray, 0, findNullTerminator(bArray), "UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                throw new CompanionException("UnsupportedEncodingException" + ex.getMessage());
            }
        }

        ((Buffer) buffer).clear();
        return result;
    }

    /**
     * A 12-byte buffer passes only if its first little-endian int is 12; anything under 8 bytes
     * fails first.
     */
    void checkHeader() throws CompanionException {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        if (buffer.limit() < 8) {
            throw new CompanionException("Packet is too short: less than 8 byte");
        }
        else if (buffer.limit() != buffer.getInt(0)) {
            throw new CompanionException("Packet length differ to Length value");
        }
    }

    void checkExactLength(int length) throws CompanionException {
        if (buffer.limit() != length) {
            throw new CompanionException("Illegal packet size! correct=" + length + " real=" + buffer.limit());
        }
    }

    int getLength() {
        return buffer.getInt(0);
    }

    void checkMaxLength(int length) throws CompanionException {
        if (buffer.limit() > length) {
            throw new CompanionException("Packet is too long! max=" + length + " real=" + buffer.limit());
        }
    }

    int getId() {
        return buffer.getInt(4);
    }

    void checkMinLength(int length) throws CompanionException {
        if (buffer.limit() < length) {
            throw new CompanionException("Packet is too short! min=" + length + " real=" + buffer.limit());
        }
    }

    void checkId(int id) throws CompanionException {
        if (buffer.getInt(4) != id) {
            throw new CompanionException("Illegal packet ID! correct=" + id + " real=" + buffer.getInt(4));
        }
    }

    /**
     * Returns the backing array itself, not a copy.
     */
    byte[] toBytes() {
        return buffer.array();
    }
}
