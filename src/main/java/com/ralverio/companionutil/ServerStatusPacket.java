/*
 * Validates a received 12-byte little-endian packet of type 18 and reads a flags word at offset 8
 * through three bit-field tests.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ServerStatusPacket extends PacketBase {
	
	final static int	PACKET_LEN	= 0xC;
	
	ServerStatusPacket(ByteBuffer recv_data)
			throws CompanionException {
		recv_data.order(ByteOrder.LITTLE_ENDIAN);
		buffer = recv_data;
		checkHeader();
		checkExactLength(PACKET_LEN);
		checkId(18);
	}
	
	int getFlags() {
		return buffer.getInt(8);
	}
	
	/**
	 * Bits 0-1 must equal 2, bit 2 must be set, bits 3-4 must equal 2; e.g. flags 0x16 passes all
	 * three.
	 */
	boolean isStatusReady() {
		return ((getFlags() & 0x03) == 0x02);
	}
	boolean isStatusFlagSet() {
		return ( (getFlags() & 0x04) >>> 2 ) == 0x01;
	}
	boolean isStatusModeSet() {
		return ( (getFlags() & 0x18) >>> 3 ) == 0x02;
	}
}
