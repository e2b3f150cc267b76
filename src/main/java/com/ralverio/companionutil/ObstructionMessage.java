/*
 * Builds or parses a fixed 280-byte little-endian message with id 37. One constructor creates an
 * outgoing message that holds only an error code. The other checks a received buffer and decodes
 * its text fields into strings once, while the int fields are read from the buffer on each getter
 * call. The layout read here is: result at 8, type at 12, dialog id at 16, a 12-byte short title
 * at 20, 128 text bytes at 32, 116 more at 160, and an option at 276.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ObstructionMessage extends PacketBase {

	/**
	 * The body stays zero apart from the error code at offset 8, because allocate zero-fills the
	 * buffer.
	 */
	ObstructionMessage( int errorCode ) {
		buffer = ByteBuffer.allocate(280);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt( 280 ); // length 4
		buffer.putInt( 37 );  // msgid 4
		buffer.putInt( errorCode ); // result 4
	}

    /**
     * Takes over the received buffer and sets it to little-endian before any read. The PacketBase
     * header, length and id checks run with 280 and 37 before any field is decoded.
     */
    ObstructionMessage(ByteBuffer byteBuffer) throws CompanionException {
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);        
        buffer = byteBuffer;
        super.checkHeader();
        int length = 280;
        super.checkExactLength( length );                   
        super.checkId(37);
        
        // Each field is read by setting the position, doing a bulk get, then calling clear to
        // reset the position and limit, so each read starts from a known state.
        byte[] titleName = new byte[128];
        ((Buffer) buffer).position( 32 );
        buffer.get( titleName, 0, 128);
        ((Buffer) buffer).clear();
        // A leading zero byte means the field is absent and it stays null; otherwise it is decoded
        // up to its first zero byte.
        if (titleName[0] != 0) {
            try {
            	this.titleName = new String(titleName, 0, findNullTerminator(titleName), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CompanionException("UnsupportedEncodingException" + e.getMessage());
            }        	
        }

        // the second title name continues from offset 160 and wraps into the 12 bytes at offset 20
        byte[] titleName2 = new byte[128];
        ((Buffer) buffer).position( 160 );
        buffer.get( titleName2, 0, 116);
        ((Buffer) buffer).clear();
        ((Buffer) buffer).position( 20 );
        // Bytes 116 to 127 of titleName2 come from offset 20, which are the same bytes decoded
        // below as shortTitleName.
        buffer.get( titleName2, 116, 12);
        ((Buffer) buffer).clear();
        if (titleName2[0] != 0) {
            try {
            	this.titleName2 = new String(titleName2, 0, findNullTerminator(titleName2), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CompanionException("UnsupportedEncodingException" + e.getMessage());
            }        	
        }

        byte[] shortTitleName = new byte[12];
        ((Buffer) buffer).position( 20 );
        buffer.get( shortTitleName, 0, 12);
        ((Buffer) buffer).clear();
        if (shortTitleName[0] != 0) {
            try {
            	this.shortTitleName = new String(shortTitleName, 0, findNullTerminator(shortTitleName), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CompanionException("UnsupportedEncodingException" + e.getMessage());
            }        	
        }
        
        // Reads the same 128 bytes at offset 32 as titleName, so both strings are decoded from
        // identical input.
        byte[] dialogText = new byte[128];
        ((Buffer) buffer).position( 32 );
        buffer.get( dialogText, 0, 128);
        ((Buffer) buffer).clear();
        if (dialogText[0] != 0) {
            try {
            	this.dialogText = new String(dialogText, 0, findNullTerminator(dialogText), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new CompanionException("UnsupportedEncodingException" + e.getMessage());
            }        	
        }
    }
    /**
     * Each text field stays null when its first byte is zero.
     */
    private String titleName = null;
    private String titleName2 = null;
    private String shortTitleName = null;
    private String dialogText = null;
    
    /**
     * The int getters use absolute offsets, so they leave the buffer position alone and work after
     * either constructor. On an outgoing message, only the result can be non-zero.
     */
    int getResult(){
    	int val = buffer.getInt( 8 ); // 4
    	return val;
    }
    int getType(){
    	int val = buffer.getInt( 12 ); // 4
    	return val;
    }
    int getDialogId(){
    	int val = buffer.getInt( 16 ); // 4
    	return val;
    }
    String getTitleName() {
    	return titleName;
    }
    String getTitleName2() {
    	return titleName2;
    }
    String getShortTitleName() {
    	// Only the short title is trimmed of surrounding spaces.
    	return shortTitleName == null ? shortTitleName : shortTitleName.trim();
    }
    String getDialogText() {
    	return dialogText;
    }
    int getOption(){
    	int val = buffer.getInt( 276 ); // 4
    	return val;
    }
    
    @Override
    public String toString() {
    	// Absent titles print as "null". The short title and the dialog text are not included.
    	StringBuffer buf = new StringBuffer();
    	buf.append("result[" + getResult() + "]," );
    	buf.append("obstruction_type[" + getType() + "]," );
    	buf.append("obstruction_DialogId[" + getDialogId() + "]," );
    	buf.append("obstruction_TitleName[" + getTitleName() + "]," );
    	buf.append("obstruction_TitleName2[" + getTitleName2() + "]," );
    	buf.append("option[" + getOption() + "]" );
    	return buf.toString();
    }
}
