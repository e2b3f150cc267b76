/*
 * Builds an 8-byte header-only packet with size 8 and type 34, in little-endian order.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ヘッダーのみのリクエストメッセージです。
 */
public class HeaderOnlyRequest extends PacketBase {

	/**
	 * HeaderOnlyRequestのコンストラクタです。
	 */
	HeaderOnlyRequest() {
		buffer = ByteBuffer.allocate(8);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(8);
		buffer.putInt(34);
	}
}
