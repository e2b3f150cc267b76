/*
 * Renders bytes as lowercase hexadecimal text, two characters per byte, with an optional custom
 * 16-character digit table.
 */
package com.draratro.snei.np.android.sso.share.util;

public class Hex {

    private static final char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a',
                                          'b', 'c', 'd', 'e', 'f' };

    public static String toHex(byte[] data) {
        return encode(data, 0, data.length, digits);
    }

    /**
     * Here len is an end index, not a count: bytes from start up to len are encoded, and a len
     * past the array is clamped to its length.
     */
    public static String encode(byte[] data, int start, int len, char[] digitsArray) {
        if(start > len) {
            throw new IllegalArgumentException();
        }
        int dataLength = data.length;
        if(start < 0 || start > dataLength) {
            throw new ArrayIndexOutOfBoundsException();
        }
        if(digitsArray.length != 16) {
            throw new IllegalArgumentException();
        }
        if(len > dataLength) {
            len = dataLength;
        }
        final StringBuilder hexString = new StringBuilder((len - start) * 2);
        for(int i = start; i < len; i++) {
            // Masking with 0xFF makes the byte unsigned; for example, 0x1F is 31, which gives
            // digits[1] then digits[15], or 1f.
            int b = data[i] & 0xFF;
            hexString.append(digitsArray[b >>> 4]).append(digitsArray[b & 0x0f]);
        }
        return hexString.toString();
    }
}
