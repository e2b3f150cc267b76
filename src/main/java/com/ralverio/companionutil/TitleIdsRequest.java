/*
 * Builds a little-endian message with id 10 that lists title IDs in fixed 16-byte UTF-8 slots
 * after an 8-byte header.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class TitleIdsRequest extends PacketBase {

    TitleIdsRequest( ArrayList<String> titleIds  )  throws CompanionException {
        
        // Example: three IDs give 8 + 16*3 = 56 bytes, and that total is written as the length; an
        // empty list gives a bare 8-byte header.
        int length = 8 + 16*titleIds.size();
        
        buffer = ByteBuffer.allocate(length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.putInt( length ); // length 4
        buffer.putInt( 10 ); // msgid 10 4

        for( String titleId : titleIds ) {

            byte[] outTitleId = new byte[16];
            try {
                byte[] bytes =  titleId.getBytes("UTF-8");
                // An ID longer than 16 UTF-8 bytes aborts the whole request. Shorter IDs keep the
                // zero padding of their slot.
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
