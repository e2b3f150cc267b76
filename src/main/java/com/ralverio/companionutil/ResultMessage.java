/*
 * Builds or checks the 12-byte little-endian result message with id 11: length, id, and one int
 * result at offset 8.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ResultMessage extends PacketBase{
	
	/**
	 * Outgoing form, in which the error code fills the only body field.
	 */
	ResultMessage( int errorCode ) {		
		
		buffer = ByteBuffer.allocate(12);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
    	buffer.putInt( 12 ); // length 4
		buffer.putInt( 11 );  // msgid 4	
		buffer.putInt( errorCode );
		
	}

    /**
     * Parses the received buffer in place after setting it to little-endian. The PacketBase checks
     * run with length 12 and id 11.
     */
    ResultMessage(ByteBuffer byteBuffer) throws CompanionException {
    
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);        
        buffer = byteBuffer;
        
        // check:[4]length
        // check:[4]type 
        
        super.checkHeader();
        
        int length = 12;
        super.checkExactLength( length );           
        
        super.checkId( 11 );
        
        // check:完了
    }
    
    // ResultMessageの結果を取得
    int getResult(){
    	int val = buffer.getInt( 8 ); // 4
    	return val;
    }

    @Override
    public String toString() {    	
    	StringBuffer buf = new StringBuffer();
    	buf.append( "result[" + getResult() + "]," );    	    	    	
    	return buf.toString();
    }
}
