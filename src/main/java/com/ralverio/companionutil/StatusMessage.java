/*
 * Parses a 12-byte type 24 packet and keeps the buffer, reading the status int at offset 8 on each
 * getStatus call.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ステータス取得用メッセージです。
 */
public class StatusMessage extends PacketBase {
	StatusMessage(ByteBuffer buf) throws CompanionException {
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buffer = buf;
		checkHeader();
		checkExactLength(12);
		checkId(24);
	}

	public int getStatus() {
		return this.buffer.getInt(8);
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("status[" + getStatus() + "]");
		return sb.toString();
	}
}
