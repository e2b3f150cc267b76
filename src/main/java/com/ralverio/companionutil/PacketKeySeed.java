/*
 * Packs a 280-byte little-endian key packet from the given buffers: a size word, the number 32, a
 * 256-byte key block and a 16-byte IV block. It throws CompanionException when the key buffer's
 * limit is not exactly 256 or the IV buffer's limit exceeds 16.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PacketKeySeed extends PacketBase {

  PacketKeySeed(ByteBuffer encryptKey, ByteBuffer encryptIv) throws CompanionException {

    this.buffer = ByteBuffer.allocate(SIZE);
    this.buffer.order(ByteOrder.LITTLE_ENDIAN);
    this.buffer.putInt(PacketKeySeed.SIZE);
    this.buffer.putInt(32);
    if(encryptKey.limit() != PacketKeySeed.KEY_SIZE){
        throw new CompanionException("key is wrong size");
    }
    byte[] tmpkey = new byte[KEY_SIZE];
    // Reads from the buffer's current position, which ProcLogin resets to zero with clear() before
    // it passes the buffer in.
    encryptKey.get(tmpkey);
    this.buffer.put(tmpkey);

    if(encryptIv.limit() > PacketKeySeed.IV_SIZE){
      throw new CompanionException("seed is wrong size");
    }
    byte[] tmpKeySeed = new byte[PacketKeySeed.IV_SIZE];
    encryptIv.get(tmpKeySeed);
    this.buffer.put(tmpKeySeed);
  }

  private static final int	KEY_SIZE						= 256;
  private static final int	IV_SIZE							= 16;
  private static final int	SIZE								= 280;
}
