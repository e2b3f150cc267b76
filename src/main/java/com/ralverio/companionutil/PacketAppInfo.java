/*
 * Builds a fixed 168-byte little-endian packet: a size word, the number 38, a 128-byte field
 * holding the first string and a 32-byte field holding the second, each UTF-8 encoded and
 * zero-padded. Strings too long for their field are cut to one byte less than the field before
 * copying.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;

public class PacketAppInfo extends PacketBase {
  private static final String	TAG	= "cz";

  PacketAppInfo(String packageName, String appType) throws CompanionException {
    byte[] bytes;
    // The layout is 4 + 4 + 128 + 32 = 168 bytes, so the four puts below fill the buffer exactly;
    // a 10-byte name, for example, takes the first 10 bytes of its field and the other 118 stay
    // zero.
    buffer = ByteBuffer.allocate(SIZE);
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    buffer.putInt(SIZE);
    buffer.putInt(38);

    byte[] bufferName = new byte[128];

    try {
      bytes = packageName.getBytes("UTF-8");
      if (bytes.length > bufferName.length) {
        // バッファに収まるよう切り詰める
        // ここでは文字数はバイト数と考える
        try {
          packageName = OutputCipher.truncateToByteLength(packageName, bufferName.length - 1, "UTF-8");
          bytes = packageName.getBytes("UTF-8");
        } catch (UnsupportedCharsetException e) {
          DebugLog.logError(TAG + "(packageName) " + e.getClass());
        } catch (CharacterCodingException e) {
          DebugLog.logError(TAG + "(packageName) " + e.getClass());
        }
      }
      // New byte arrays start zeroed, so the bytes past the copied string serve as padding.
      System.arraycopy(bytes, 0, bufferName, 0, bytes.length);
    } catch (UnsupportedEncodingException e) {
      throw new CompanionException("companionName is UnsupportedEncoding");
    }
    buffer.put(bufferName);

    byte[] bufferType = new byte[32];
    try {
      bytes = appType.getBytes("UTF-8");
      if (bytes.length >= bufferType.length) {
        // バッファに収まるよう切り詰める
        // ここでは文字数はバイト数と考える
        try {
          appType = OutputCipher.truncateToByteLength(appType, bufferType.length - 1, "UTF-8");
          bytes = appType.getBytes("UTF-8");
        } catch (UnsupportedCharsetException e) {
          DebugLog.logError(TAG + "(appVersion) " + e.getClass());
        } catch (CharacterCodingException e) {
          DebugLog.logError(TAG + "(appVersion) " + e.getClass());
        }
      }
      System.arraycopy(bytes, 0, bufferType, 0, bytes.length);
    } catch (UnsupportedEncodingException e) {
        DebugLog.logError(TAG + "(appVersion) " + e.getClass());
      throw new CompanionException("appVersion is UnsupportedEncoding");
    }
    buffer.put(bufferType);
  }

  private static final int	SIZE	= 168;

}
