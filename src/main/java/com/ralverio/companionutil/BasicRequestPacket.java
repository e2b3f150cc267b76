/*
 * Builds an 8-byte little-endian packet buffer whose header is its own length followed by the
 * fixed type value 26.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BasicRequestPacket extends PacketBase {
	final static int	PACKET_LEN	= 8;
	
	BasicRequestPacket() {
		buffer = ByteBuffer.allocate(PACKET_LEN);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(PACKET_LEN);
		buffer.putInt(26);
	}
}
