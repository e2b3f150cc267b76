/*
 * Builds or validates a 12-byte little-endian packet of type 27 whose third int, at offset 8,
 * carries the standby value.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class StandbyPacket extends PacketBase {
    static final int PACKET_LEN = 12;

    StandbyPacket(int standbyValue) {
        buffer = ByteBuffer.allocate(PACKET_LEN);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(PACKET_LEN);
        buffer.putInt(27);
        buffer.putInt(standbyValue);
    }

    /**
     * The received buffer is used as is and its byte order is changed in place; the header, length
     * and id checks can throw CompanionException.
     */
    StandbyPacket(ByteBuffer recv_data) throws CompanionException {
        recv_data.order(ByteOrder.LITTLE_ENDIAN);
        buffer = recv_data;
        checkHeader();
        checkExactLength(PACKET_LEN);
        checkId(27);
    }

    int getStandbyValue() {
        return buffer.getInt(8);
    }
}
