/*
 * Builds a 28-byte little-endian message: length, a fixed id, one int value and 16 seed bytes.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SeedMessage extends PacketBase{
    SeedMessage( int value, ByteBuffer seedBuffer ) throws CompanionException {
        
        buffer = ByteBuffer.allocate(28);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        buffer.putInt( 28 ); // length 4
        buffer.putInt( 0x6f636370 ); // msgid 4
        buffer.putInt( value );
        
        // A seed buffer whose limit is above 16 is rejected. Otherwise exactly 16 bytes are copied
        // from its current position.
        if (seedBuffer.limit() > 16) {
        	throw new CompanionException("seedBuffer is wrong size");
        }
        
        byte[] seed = new byte[16];
        seedBuffer.get(seed);
        buffer.put( seed );
    }
}
