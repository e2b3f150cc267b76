/*
 * Builds a 16-byte packet of type 28 that carries the two caller ints at offsets 8 and 12.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PairRequest extends PacketBase {

    public PairRequest(int value_1, int value_2) {
        int n = 16;

        buffer = ByteBuffer.allocate(n);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putInt(n);
        buffer.putInt(28);
        buffer.putInt(value_1);
        buffer.putInt(value_2);
    }
}
