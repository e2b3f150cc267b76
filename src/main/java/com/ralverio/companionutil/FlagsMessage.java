package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FlagsMessage extends PacketBase{

	FlagsMessage(int flags) {		
		buffer = ByteBuffer.allocate(12);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		
    	buffer.putInt( 12 ); // length 4
		buffer.putInt( 20 );  // msgid 4
		buffer.putInt( flags );
	}

	// bit 0 is set when standby mode control is off, bit 1 when power off control is on
	static int combineFlags(boolean isSTANDBY_MODE_CONTROL,
			boolean isPOWER_OFF_CONTROL) {
		int another_flags = 0;
		another_flags = ((isSTANDBY_MODE_CONTROL) ? another_flags
				: (another_flags | 0x1));
		another_flags = ((isPOWER_OFF_CONTROL) ? (another_flags | 0x2)
				: another_flags);
		return another_flags;
	}
}
