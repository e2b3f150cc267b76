/*
 * Builds the fixed 8-byte little-endian header-only message: length 8, message id 4, and no body.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ConnectRequestMessage extends PacketBase{
    ConnectRequestMessage( ) {       
        
        buffer = ByteBuffer.allocate(8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        buffer.putInt( 8 ); // length 4
        buffer.putInt( 4 ); // msgid 4
    }    
}
