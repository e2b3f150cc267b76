/*
 * Builds or parses a 12-byte packet of type 35 whose only body value is one int at offset 8. Both
 * constructors share that layout, so getId2 reads back what the int constructor writes.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * int値を1つ持つリクエストメッセージです。
 */
public class IdRequest extends PacketBase {
	/**
	 * IdRequestのコンストラクタです。
	 *
	 * @param value1
	 *            intの値です。
	 */
	IdRequest(int value1) {
		buffer = ByteBuffer.allocate(12);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(12);
		buffer.putInt(35);
		buffer.putInt(value1);
	}

	/**
	 * コンストラクタ<br>
	 *
	 * @param buf
	 *            セットされたByteBuffer
	 */
	IdRequest(ByteBuffer buf) throws CompanionException {
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buffer = buf;
		checkHeader();
		checkExactLength(12);
		checkId(35);
	}

	/**
	 * ID2の取得<br>
	 * 当関数はIdRequestクラス用のメソッドです。
	 *
	 * @return ID2
	 */
	int getId2() {
		return buffer.getInt(8);
	}
}
