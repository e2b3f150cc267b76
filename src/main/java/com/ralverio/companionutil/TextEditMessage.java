/*
 * Carries a text edit as five ints at offsets 8 to 24, followed by the changed text as UTF-16LE
 * from offset 28. The int constructor builds the packet for sending, and the ByteBuffer
 * constructor parses a received one, decoding the text into a field. The int getters read the
 * buffer in both cases. The text field is set only by the parsing constructor, so a built message
 * returns null from getChangeString.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * テキスト編集中のメッセージです。
 */
public class TextEditMessage extends PacketBase {

	private String text = null;

	/**
	 * TextEditMessageのコンストラクタです。
	 *
	 * @param preEdIdx
	 *            編集前文字列中のインデックス（UTF-16単位）
	 * @param preEdLen
	 *            編集前文字列中の編集範囲の長さ（UTF-16単位）
	 * @param caretIdx
	 *            編集後文字列中のキャレットインデックス（UTF-16単位）
	 * @param edIdx
	 *            編集後文字列中の編集範囲のインデックス（UTF-16単位）
	 * @param edLenChg
	 *            編集範囲の長さの差分（UTF-16単位）
	 * @param changeString
	 *            編集範囲内文字列
	 */
	TextEditMessage(int preEdIdx, int preEdLen, int caretIdx, int edIdx, int edLenChg, String changeString) {
		byte[] bytes;
		// UTF-16LE is a charset every Java platform must support, so the empty catch is not
		// expected to run.
		try {
			bytes = changeString.getBytes("UTF-16LE");
			// 28 is the 8-byte header plus five ints. UTF-16LE writes 2 bytes per char with no
			// byte-order mark, so "ab" gives 4 bytes and n = 32.
			int n = bytes.length + 28;
			buffer = ByteBuffer.allocate(n);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.putInt(n);
			buffer.putInt(14);
			buffer.putInt(preEdIdx);
			buffer.putInt(preEdLen);
			buffer.putInt(caretIdx);
			buffer.putInt(edIdx);
			buffer.putInt(edLenChg);
			buffer.put(bytes);
		} catch (UnsupportedEncodingException ignored) {
		}
	}

	/**
	 * コンストラクタ
	 *
	 * @param buf
	 *            セットされたByteBuffer
	 */
	TextEditMessage(ByteBuffer buf) throws CompanionException {
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buffer = buf;
		checkHeader();
		checkMinLength(28);
		checkId(14);
		// 型変換
		byte[] bytes = new byte[getLength() - 28];
		((Buffer) buffer).position(28);
		// Copies getLength()-28 bytes from position 28, so a 28-byte packet yields an empty
		// string. The clear that follows rewinds the buffer, and the absolute-offset getters do
		// not depend on its position.
		buffer.get(bytes, 0, bytes.length);
		((Buffer) buffer).clear();
		try {
			text = new String(bytes, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			throw new CompanionException("UnsupportedEncodingException" + e.getMessage());
		}
	}

	/**
	 * 編集前文字列中のインデックス（UTF-16単位）を取得します。
	 *
	 * @return 編集前文字列中のインデックス（UTF-16単位）を返します。
	 */
	int getPreEdIdx() {
		return this.buffer.getInt(8);
	}

	/**
	 * 編集前文字列中の編集範囲の長さ（UTF-16単位）を取得します。
	 *
	 * @return 編集前文字列中の編集範囲の長さ（UTF-16単位）を返します。
	 */
	int getPreEdLen() {
		return this.buffer.getInt(12);
	}

	/**
	 * 編集後文字列中のキャレットインデックス（UTF-16単位）を取得します。
	 *
	 * @return 編集後文字列中のキャレットインデックス（UTF-16単位）を返します。
	 */
	int getCaretIdx() {
		return this.buffer.getInt(16);
	}

	/**
	 * 編集後文字列中の編集範囲のインデックス（UTF-16単位）を取得します。
	 *
	 * @return 編集後文字列中の編集範囲のインデックス（UTF-16単位）を返します。
	 */
	int getEdIdx() {
		return this.buffer.getInt(20);
	}

	/**
	 * 編集範囲の長さの差分（UTF-16単位）を取得します。
	 *
	 * @return 編集範囲の長さの差分（UTF-16単位）を返します。
	 */
	int getEdLenChg() {
		return this.buffer.getInt(24);
	}

	/**
	 * 編集範囲内文字列を取得します。
	 *
	 * @return 編集範囲内文字列を返します。
	 */
	String getChangeString() {
		return this.text;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("preEdIdx[" + getPreEdIdx() + "],");
		sb.append("preEdLen[" + getPreEdLen() + "],");
		sb.append("caretIdx[" + getCaretIdx() + "],");
		sb.append("edIdx[" + getEdIdx() + "],");
		sb.append("edLenChg[" + getEdLenChg() + "],");
		sb.append("changeString[" + getChangeString() + "]");

		return sb.toString();
	}
}
