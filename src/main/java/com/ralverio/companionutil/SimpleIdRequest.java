/*
 * Builds a 12-byte packet of type 42 with the caller's id at offset 8.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * IDを1つ持つリクエストメッセージです。
 */
public class SimpleIdRequest extends PacketBase {

	/**
	 * SimpleIdRequestのコンストラクタです。
	 * @param id ID
	 */
	public SimpleIdRequest(int id) {
		int n = 12;

		buffer = ByteBuffer.allocate(n);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(n);
		buffer.putInt(42);
		buffer.putInt(id);
	}
}
