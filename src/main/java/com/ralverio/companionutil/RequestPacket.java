/*
 * Builds a 12-byte little-endian packet: length 12, 0x28 in the ID field at offset 4, and the
 * constructor argument at offset 8.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RequestPacket extends PacketBase {

    public RequestPacket(int id) {
        buffer = ByteBuffer.allocate(0xC);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(0xC);
        buffer.putInt(0x28);
        buffer.putInt(id);
    }
}
