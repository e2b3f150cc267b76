/*
 * Writes packets to an OutputStream, either as given or, once setKeys and setEncryptMode(true)
 * have run, zero-padded to a multiple of 16 bytes and encrypted with AES-CBC without padding. The
 * cipher's chaining state carries from one write to the next, so writes must reach the stream in
 * the order they are made. A static helper shortens a string so that its encoded form fits a byte
 * limit.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号化出力ストリーム.
 */
public class OutputCipher {

    private OutputStream outputStream = null;
    private Cipher cipher;
    private boolean encryptMode = false;
    private SecretKeySpec skeySpec;
    private IvParameterSpec ivSpec;

    private OutputCipher() {
    }

    /**
     * コンストラクタ.
     *
     * @param out 出力ストリーム
     */
    OutputCipher(OutputStream out) {
        outputStream = out;
    }

    /**
     * 文字列をエンコード後のバイト数が指定サイズに収まるよう切り詰める.
     *
     * @param s
     *            文字列
     * @param n
     *            指定バイト数
     * @param charsetName
     *            文字エンコード
     * @return 切り詰めた文字列
     */
    protected static String truncateToByteLength(String s, int n, String charsetName) throws CharacterCodingException {
        CharsetEncoder encoder = Charset.forName(charsetName).newEncoder();

        // 最大バイト長でもn以下であればそのまま返す
        if (n >= (s.length() * encoder.maxBytesPerChar())) {
            return s;
        }

        // 先頭n文字までを取り出し、その最大バイト長がn以下であればそのまま返す
        CharBuffer input = CharBuffer.wrap(new char[Math.min(s.length(), n)]);
        s.getChars(0, Math.min(s.length(), input.length()), input.array(), 0);
        if (n >= (encoder.maxBytesPerChar() * input.limit())) {
            return input.toString();
        }

        ByteBuffer out = ByteBuffer.allocate(n);
        encoder.reset();
        CoderResult result;

        // Encoding into the n-byte buffer stops when the buffer is full, leaving input's position
        // after the last character that fit. flip then limits the returned text to those
        // characters.
        result = input.hasRemaining() ? encoder.encode(input, out, true) : CoderResult.UNDERFLOW;
        if (result.isUnderflow()) {
            encoder.flush(out);
        }

        input.flip();
        return input.toString();
    }

    /**
     * 指定したバイトバッファーを書き込みます. 暗号化モードなら16バイト単位に揃えて暗号化します。
     *
     * @param buffer
     *            出力バッファー
     * @return The number of bytes written
     * @exception IOException
     *                指定されたバイトバッファの書き込み中にエラーが発生しました。
     *
     */
    final int write(byte[] buffer) throws IOException, PacketException {
        int packetLength;
        byte[] data;

        if (encryptMode) {
            int nLen;
            byte[] tmp = null;
            // The length is rounded up to a multiple of 16: 20 bytes give (19/16+1) << 4 = 32, and
            // copyOf fills the extra 12 with zeros. An empty buffer becomes one 16-byte block. The
            // returned count is this padded size.
            nLen = ((buffer.length - 1) / 16 + 1) << 4;
            tmp = Arrays.copyOf(buffer, nLen);
            // update rather than doFinal is used, so the CBC chain continues into the next write.
            data = cipher.update(tmp);
            packetLength = nLen;
        } else {
            data = buffer;
            packetLength = buffer.length;
        }
        outputStream.write(data);
        return packetLength;
    }

    /**
     * 暗号化プロセスモードを設定にする.
     *
     * @param enableEncrypt 暗号化プロセスを行っているならtrueを設定
     */
    final void setEncryptMode(boolean enableEncrypt) {
        DebugLog.logVerbose("CipherDataOutputStream : setEncryptMode[" + enableEncrypt + "]");
        // Only the flag changes here. setKeys must run before true is set, because write uses the
        // cipher without checking it.
        encryptMode = enableEncrypt;
    }

    /**
     * 暗号化プロセスの初期化.
     *
     * @param iv 初期ベクター
     * @param key 共通鍵
     * @exception PacketException
     *                パケットの例外
     */
    final void setKeys(byte[] iv, byte[] key) throws PacketException {
        // These are the same checks as the reader's setKeys, but the cipher is set up for
        // encryption and the key and IV specs are kept in fields.
        if (key.length != 16) {
            throw new PacketException("illegal Key length");
        }
        skeySpec = new SecretKeySpec(key, "AES");

        if (iv.length != 16) {
            throw new PacketException("illegal iv length");
        }
        ivSpec = new IvParameterSpec(iv);

        try {
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException ex) {
            throw new PacketException("NoSuchAlgorithmException");
        } catch (NoSuchPaddingException pex) {
            throw new PacketException("NoSuchPaddingException");
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
        } catch (InvalidKeyException kex) {
            throw new PacketException("InvalidKeyException");
        } catch (InvalidAlgorithmParameterException iaex) {
            throw new PacketException("InvalidAlgorithmParameterException");
        }
    }
}
