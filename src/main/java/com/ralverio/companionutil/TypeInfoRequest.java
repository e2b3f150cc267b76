/*
 * Builds or parses a 16-byte packet of type 56, with the same type and info slots as
 * TypeInfoMessage at offsets 8 and 12. Unlike TypeInfoMessage, getInfo returns all 32 bits for
 * every type, including 5.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * タイプ・インフォメーションを持つリクエストメッセージです。
 */
public class TypeInfoRequest extends PacketBase {
	/**
	 * コンストラクタ<br>
	 *
	 * @param type
	 *            タイプ
	 * @param info
	 *            情報
	 */
	public TypeInfoRequest(int type, int info) {
		buffer = ByteBuffer.allocate(16);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(16);
		buffer.putInt(56);
		buffer.putInt(type);
		buffer.putInt(info);
	}

	/**
	 * コンストラクタ<br>
	 *
	 * @param buf
	 *            セットされたByteBuffer
	 */
	TypeInfoRequest(ByteBuffer buf) throws CompanionException {
		buf.order(ByteOrder.LITTLE_ENDIAN);
		// The caller's buffer is kept, not copied, so getType and getInfo see any later change to
		// it.
		buffer = buf;
		checkHeader();
		checkExactLength(16);
		checkId(56);
	}

	/**
	 * タイプの取得<br>
	 *
	 * @return タイプ
	 */
	public int getType() {
		return buffer.getInt(8);
	}

	/**
	 * 情報の取得<br>
	 *
	 * @return 情報
	 */
	public int getInfo() {
		return buffer.getInt(12);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("getType[" + getType() + "],");
		sb.append("getInfo[" + getInfo() + "]");
		return sb.toString();
	}
}
