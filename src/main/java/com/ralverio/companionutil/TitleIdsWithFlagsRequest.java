/*
 * Builds a little-endian message with id 36 that carries a request type, zeroed reserved bytes, a
 * flags word, and title IDs in 16-byte UTF-8 slots. The offsets are: length 0, id 4, request type
 * 8, zeros from 12 to 87, flags at 88, and IDs from 92.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class TitleIdsWithFlagsRequest extends PacketBase{
    	
	TitleIdsWithFlagsRequest( int request_type, int flags, ArrayList<String> titleIds  )  throws CompanionException {  
        // Header 8, request type 4, 12 and 64 zero bytes, flags 4, plus 16 per ID; for example,
        // two IDs give 92 + 32 = 124.
        int length = 8+4+12+64+4+16*titleIds.size();
        
        buffer = ByteBuffer.allocate(length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt( length ); // length 4
        buffer.putInt( 36 ); // msgid 4
        buffer.putInt( request_type );

        // The zero arrays are written explicitly because each put advances the position. Without
        // them, the flags would land at offset 12 instead of 88.
        byte padding1[] = {0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00};
        buffer.put(padding1);
        
        byte padding2[] = {0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00};
        buffer.put(padding2);
        
        buffer.putInt( flags );
        for( String titleId : titleIds ) {
            byte[] outTitleId = new byte[16];
            try {
                byte[] bytes =  titleId.getBytes("UTF-8");
                // Same rule as the plain title list: an ID over 16 UTF-8 bytes throws, and shorter
                // IDs are zero-padded.
                if( bytes.length > outTitleId.length ) {
                    throw new CompanionException("Title ID is wrong");
                }               
                System.arraycopy(bytes, 0, outTitleId, 0, bytes.length);             
            } catch (UnsupportedEncodingException e) {
                throw new CompanionException("Title ID is UnsupportedEncoding");
            }            
            buffer.put(outTitleId);            
        }       
    }    
}
