/*
 * Builds an 8-byte packet holding only the header, size 8 and type 12, in little-endian order.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ヘッダーのみのメッセージです。
 */
public class HeaderOnlyMessage extends PacketBase {
	/**
	 * コンストラクタ <br>
	 */
	HeaderOnlyMessage(){
		buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(8);
		buffer.putInt(12);
	}
}
