/*
 * Parses a 36-byte packet, exposing an int at offset 12 and a 16-byte copy of offsets 20 to 35.
 */
package com.ralverio.companionutil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SerializedBufferMessage extends PacketBase {
    SerializedBufferMessage(ByteBuffer buf) throws CompanionException {
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buffer = buf;
        super.checkHeader();
        super.checkExactLength(36);
        super.checkId(1868784496);
    }

    int getCode() {
        return buffer.getInt(12);
    }

    // オフセット20以降の16バイトを新しいバッファに複製する
    ByteBuffer getBuffer() {
        ByteBuffer buf = ByteBuffer.allocate(16);
        ((Buffer) buffer).position(20);
        // With the limit at 36, exactly 16 bytes remain from position 20. Both clears rewind the
        // buffers, so the copy reads from its start and the call can repeat.
        buf.put(buffer);
        ((Buffer) buf).clear();
        ((Buffer) buffer).clear();
        return buf;
    }
}
