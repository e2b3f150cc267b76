/*
 * Provides static logging helpers, each passing a fixed level from 2 to 6 to CompanionLogger, and
 * per instance a packet reader over an InputStream. read takes a little-endian length from the
 * first four bytes and fills the caller's buffer with the whole packet. In plain mode it reads the
 * bytes directly. After setKeys and setEncryptMode(true) it decrypts AES-CBC in 16-byte blocks,
 * taking the length from the first decrypted block. The cipher keeps its chaining state between
 * calls, so packets must be read in stream order through one instance.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * コンパニオンライブラリ用のログ出力と、暗号化に対応したパケット読み込み.
 */
public class DebugLog {

    /**
     * 冗長なログを出力します.<br>
     *
     * @param text
     *            ログメッセージ
     */
    public static void logVerbose(String text) {
        CompanionLogger.getInstance().log(2, text);
    }

    /**
     * デバッグ用のログを出力します.<br>
     *
     * @param text
     *            ログメッセージ
     */
    public static void logDebug(String text) {
        CompanionLogger.getInstance().log(3, text);
    }

    public DebugLog() {
    }

    /**
    * 情報を示すログを出力します.<br>
    *
    * @param text
    *            ログメッセージ
    */
    public static void logInfo(String text) {
        CompanionLogger.getInstance().log(4, text);
    }

    /**
     * 警告を示すログを出力します.<br>
     *
     * @param text
     *            ログメッセージ
     */
    public static void logWarning(String text) {
        CompanionLogger.getInstance().log(5, text);
    }

    /**
     *エラーを示すログを出力します.<br>
     *
     * @param text
     *            ログメッセージ
     */
    public static void logError(String text) {
        CompanionLogger.getInstance().log(6, text);
    }

    private InputStream inputStream = null;
    private boolean encryptMode = false;
    private Cipher cipher;

    /**
     * コンストラクタ.<br>
     *
     * @param in 入力ストリーム
     */
    DebugLog(InputStream in) {
        inputStream = in;
    }

    /**
     * 指定した長さになるまでストリームから読み込み、バッファーの offset 以降へ格納します.
     *
     * @param buffer ストリームを出力先のバッファー
     * @param length 読み込むバイト数
     * @param offset 格納を開始する位置
     *
     * @exception IOException
     *                ストリームの終端に達した、または読み込み中にI/Oエラーが発生しました。
     *
     */
    private void readFully(byte[] buffer, int length, int offset) throws IOException {
        // A single stream read may return fewer bytes than asked, so this loops until length bytes
        // are stored. For example, length 12 with reads of 5 and then 7 fills offset to offset+11.
        // End of stream before that throws.
        int leftSize = length;
        int outputOffset = offset;

        while (leftSize > 0) {
            logDebug("LeftSize=" + leftSize);
            // Each pass allocates a fresh array sized to the remaining count and copies what was
            // read into place.
            byte[] mBuffer = new byte[leftSize];
            int readSize = inputStream.read(mBuffer);
            if (readSize < 0) {
                throw new IOException("read < 0");
            }

            System.arraycopy(mBuffer, 0, buffer, outputOffset, readSize);
            outputOffset += readSize;
            leftSize -= readSize;
        }
    }

    /**
     * 指定したバイトバッファーに1パケットを読み込みます. 暗号化モードなら復号して格納します。
     *
     * @param buffer ストリームを出力先のバッファー
     *
     * @return パケットの大きさ
     *
     * @exception IOException
     *                読み込み中にI/Oエラーが発生しました。
     */
    final int read(byte[] buffer) throws IOException, PacketException {
        DebugLog.logVerbose("CipherDataInputStream : read");
        int packetLength;
        // The first four bytes are read before the mode is checked. In encrypted mode they are
        // ciphertext, so they are copied aside and completed to a 16-byte block before the length
        // can be known.
        readFully(buffer, 4, 0);
        if (encryptMode) {
            // 先頭をよみだす
            byte[] encBuffer = new byte[16];
            System.arraycopy(buffer, 0, encBuffer, 0, 4);

            // パケットサイズ読み取りのため先頭16バイト単位を読み込む（1回目）
            readFully(encBuffer, 12, 4);

            // 復号

            byte[] targetBuf = Arrays.copyOf(encBuffer, 16);
            byte[] decodedByte = cipher.update(targetBuf);

            DebugLog.logDebug("");
            // The hex dump runs only when isVerboseEnabled is true, and it prints the bytes with
            // System.out directly, eight per line.
            if (CompanionLogger.getInstance().isVerboseEnabled(2)) {
                DebugLog.logVerbose("--------------START--------------");
                for (int i = 0; i < decodedByte.length; i++) {
                    System.out.print(String.format(Locale.ENGLISH, "%02x ", decodedByte[i]));
                    if ((i % 8) == 7) {
                        DebugLog.logVerbose("");
                    }
                }
                DebugLog.logVerbose("");
                DebugLog.logVerbose("--------------" + "decodedByte" + "--------------");
            }

            // 復号したデータをコピー
            System.arraycopy(decodedByte, 0, buffer, 0, 16);

            ByteBuffer bb = ByteBuffer.wrap(buffer, 0, 4);
            bb.order(ByteOrder.LITTLE_ENDIAN);

            // The length is the little-endian int in the first four decrypted bytes and counts the
            // whole packet, those four bytes included.
            packetLength = bb.getInt(0);
            DebugLog.logDebug("packetLength=" + packetLength);
            checkPacketLength(packetLength, buffer.length);
            // Decryption works in whole blocks, so the length rounded up to 16 must also fit the
            // buffer; for example, length 20 needs (19/16+1)*16 = 32. The loop then reads
            // (packetLength-1)/16 more blocks, which is one block stored at offset 16 for length
            // 20 and none for length 16.
            if ((((long) (packetLength - 1) / 16) + 1) * 16 > buffer.length) {
                throw new IOException("illegal packet length");
            }

            // (パケットサイズ-1)を16で割った値（切り捨て）の回数読み込む
            for (int i = 0; i < (packetLength - 1) / 16; i++) {
                // 16バイト単位を読み込む（2回目以降）
                readFully(encBuffer, 16, 0);

                // 復号
                byte[] resultByete = cipher.update(Arrays.copyOf(encBuffer, 16));
                // 復号したデータをコピー （本来の先頭から開始）
                System.arraycopy(resultByete, 0, buffer, (i + 1) * 16, 16);
            }
        } else {
            //長さ情報をByteBuffer上で4バイト取り出す
            ByteBuffer bb = ByteBuffer.wrap(buffer, 0, 4);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            packetLength = bb.getInt(0);
            DebugLog.logDebug("packetLength=" + packetLength);
            checkPacketLength(packetLength, buffer.length);
            // Plain mode reads exactly the packetLength - 4 bytes that follow the header, so
            // length 4 reads nothing more.
            readFully(buffer, packetLength - 4, 4);
        }
        return packetLength;
    }

    /**
     * パケットの大きさが長さ情報を含み、かつバッファーに収まるかを確認します.
     *
     * @param packetLength パケットの大きさ
     * @param bufferLength バッファーの大きさ
     * @exception IOException
     *                パケットの大きさが不正です。
     */
    private static void checkPacketLength(int packetLength, int bufferLength) throws IOException {
        // The length must cover at least its own 4-byte field and must not exceed the caller's
        // buffer; any negative value fails the first test.
        if (packetLength < 4 || packetLength > bufferLength) {
            throw new IOException("illegal packet length");
        }
    }

    /**
     * 暗号化プロセスモードを設定にする.
     *
     * @param enableEncrypt 暗号化プロセスを行っているならtrueを設定
     */
    final void setEncryptMode(boolean enableEncrypt) {
        DebugLog.logVerbose("CipherDataInputStream : setEncryptMode[" + enableEncrypt + "]");
        // Only switches the flag. setKeys must have run before true is set, because read
        // uses the cipher without a check.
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
        SecretKeySpec skeySpec;
        IvParameterSpec ivSpec;
        // Only 16-byte keys (AES-128) and 16-byte IVs are accepted. Each failure in cipher lookup
        // or init is rethrown as a PacketException named after the JCE exception.
        if (key.length != 16) {
            throw new PacketException("illegal Key length");
        }
        skeySpec = new SecretKeySpec(key, "AES");

        if (iv.length != 16) {
            throw new PacketException("illegal iv length");
        }
        ivSpec = new IvParameterSpec(iv);

        try {
            // NoPadding requires every update to be whole 16-byte blocks. read guarantees
            // this by reading in 16-byte units.
            cipher = Cipher.getInstance("AES/CBC/NoPadding");
        } catch (NoSuchAlgorithmException ex) {
            throw new PacketException("NoSuchAlgorithmException");
        } catch (NoSuchPaddingException pex) {
            throw new PacketException("NoSuchPaddingException");
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
        } catch (InvalidKeyException kex) {
            throw new PacketException("InvalidKeyException");
        } catch (InvalidAlgorithmParameterException iaex) {
            throw new PacketException("InvalidAlgorithmParameterException");
        }
    }
}
