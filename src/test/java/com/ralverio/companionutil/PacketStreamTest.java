/*
 * Checks the AES/CBC streams and the size checks that packet parsers make. OutputCipher pads each
 * packet to a multiple of 16 and keeps the cipher chaining from one write to the next. DebugLog
 * reads one packet per read, returns its declared length and refuses lengths that are too small or
 * that do not fit the caller's buffer. The parser tests build packets with a chosen real size,
 * type and declared length, so that each check can be tripped on its own.
 */
package com.ralverio.companionutil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** The cipher streams (OutputCipher writes, DebugLog reads) and the packets' size checks. */
public class PacketStreamTest {
    /**
     * Sixteen bytes each, so the key is AES-128 and the IV is one block.
     */
    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private static final byte[] IV = "fedcba9876543210".getBytes();

    /**
     * Builds a zero-filled packet of length bytes that starts with a little-endian header: the
     * declared length, then the type. The declared length may differ from the real one so that the
     * checks can be tested.
     */
    private static byte[] packet(int length, int type, int declared) {
        return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).putInt(declared).putInt(type).array();
    }

    private static DebugLog reader(byte[] stream, boolean encrypted) throws Exception {
        DebugLog in = new DebugLog(new ByteArrayInputStream(stream));
        in.setKeys(IV, KEY);
        in.setEncryptMode(encrypted);
        return in;
    }

    @Test
    public void encryptedPacketsArePaddedAndChainAcrossPackets() throws Exception {
        byte[] a = packet(20, 22, 20);
        a[19] = 7;
        byte[] b = packet(12, 18, 12);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OutputCipher out = new OutputCipher(wire);
        out.setKeys(IV, KEY);
        out.setEncryptMode(true);
        // 20 bytes pad up to 32, and 12 bytes pad up to 16.
        assertEquals(32, out.write(a));
        assertEquals(16, out.write(b));

        Cipher one = Cipher.getInstance("AES/CBC/NoPadding");
        one.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        // 48 = 32 + 16. The padded gap stays zero, so encrypting this buffer as one CBC run must
        // match the wire, which shows that the second packet chains on from the first rather than
        // restarting at the IV.
        byte[] whole = new byte[48];
        System.arraycopy(a, 0, whole, 0, 20);
        System.arraycopy(b, 0, whole, 32, 12);
        assertArrayEquals(one.doFinal(whole), wire.toByteArray());

        DebugLog in = reader(wire.toByteArray(), true);
        byte[] buffer = new byte[5 * 1024];
        // The read returns the declared 20 bytes and drops the 12 padding bytes.
        assertEquals(20, in.read(buffer));
        assertArrayEquals(a, Arrays.copyOf(buffer, 20));
        assertEquals(12, in.read(buffer));
        assertArrayEquals(b, Arrays.copyOf(buffer, 12));
    }

    @Test
    public void lengthsThatDoNotFitTheBufferAreRefused() throws Exception {
        byte[] buffer = new byte[40];
        assertEquals(36, reader(packet(36, 1, 36), false).read(buffer));
        // A declared 3 is shorter than the 8-byte header, and a declared 41 is larger than the
        // 40-byte buffer.
        for (byte[] plain : new byte[][] {packet(8, 1, 3), packet(44, 1, 41)}) {
            try {
                reader(plain, false).read(buffer);
                fail("length " + ByteBuffer.wrap(plain).order(ByteOrder.LITTLE_ENDIAN).getInt(0));
            } catch (IOException expected) {
            }
        }
        // 40 bytes fit the buffer, but their 48 padded bytes do not.
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        OutputCipher out = new OutputCipher(wire);
        out.setKeys(IV, KEY);
        out.setEncryptMode(true);
        out.write(packet(40, 1, 40));
        try {
            reader(wire.toByteArray(), true).read(buffer);
            fail("padded length");
        } catch (IOException expected) {
        }
    }

    @Test
    public void parsersCheckLengthFieldSizeAndType() throws Exception {
        // Type 7 must be exactly 16 bytes, and types 44 and 46 must be exactly 2440 bytes.
        new ResultOptionMessage(ByteBuffer.wrap(packet(16, 7, 16)));
        new CommentInfo(ByteBuffer.wrap(packet(2440, 44, 2440)));
        new CommentInfoResponse(ByteBuffer.wrap(packet(2440, 46, 2440)));
        byte[][] bad = {
            packet(20, 7, 20), // login result is 16 bytes
            packet(16, 7, 12), // length field differs
            ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt(6).array(), // shorter than a header
            packet(16, 11, 16), // another type
        };
        for (byte[] p : bad) {
            try {
                new ResultOptionMessage(ByteBuffer.wrap(p));
                fail();
            } catch (CompanionException expected) {
            }
        }
        try {
            // Type 46 is refused by CommentInfo even though its size matches.
            new CommentInfo(ByteBuffer.wrap(packet(2440, 46, 2440)));
            fail("a half comment is not a comment");
        } catch (CompanionException expected) {
        }
    }
}
