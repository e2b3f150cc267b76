/*
 * Parses a type 13 reply of at least 20 bytes: result, type and max ints at offsets 8, 12 and 16,
 * then UTF-16LE text from offset 20, decoded once into a field. The bit getters split the type int
 * into kind, mode and three flags, re-reading it from the kept buffer each time.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * テキスト入力開始リクエストに対する通知です。
 */
public class TextInputResponse extends PacketBase {

	private String text = null;

	/**
	 * コンストラクタ
	 *
	 * @param buf
	 *            セットされたByteBuffer
	 */
	TextInputResponse(ByteBuffer buf) throws CompanionException {
		buf.order(ByteOrder.LITTLE_ENDIAN);
		buffer = buf;
		checkHeader();
		checkMinLength(20);
		checkId(13);
		// 型変換
		byte[] byte_array = new byte[getLength() - 20];
		((Buffer) buffer).position(20);
		// Reads getLength()-20 bytes, so a 20-byte packet gives an empty initial text.
		buffer.get(byte_array, 0, byte_array.length);
		((Buffer) buffer).clear();
		try {
			text = new String(byte_array, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			throw new CompanionException("UnsupportedEncodingException" + e.getMessage());
		}
	}

	/**
	 * 処理結果を取得します。
	 *
	 * @return 処理結果をintで返します。
	 */
	int getResult() {
		return this.buffer.getInt(8);
	}

	/**
	 * 種別フラグを取得します。
	 *
	 * @return 種別フラグをintで返します。
	 */
	int getType() {
		return this.buffer.getInt(12);
	}

	/**
	 * セットした許可されている最大文字数を取得します。
	 *
	 * @return 許可されている最大文字数をintで返します。
	 */
	int getMax() {
		return this.buffer.getInt(16);
	}

	/**
	 * 初期セットされていた文字列を取得します。
	 *
	 * @return 初期セットされていた文字列を返します。
	 */
	String getInitialText() {
		return this.text;
	}

	/**
	 * 動作種別を取得します。
	 *
	 * @return typeのビット4～7の値をintで返します。
	 */
	int getKind() {
		// Type 0x5C gives kind 5, and isMultiLine and isReadOnly are also true because bits 2 and
		// 3 are set.
		return (this.getType() & 0xF0) >>> 4;
	}

	/**
	 * 入力モードを取得します。
	 *
	 * @return typeのビット0～1を下位2ビット、ビット8～9を上位2ビットとした値をintで返します。
	 */
	int getMode() {
		// Joins two separate bit pairs: type 0x301 gives 1 from bits 0-1, plus 0x300 >>> 6 = 12,
		// so the mode is 13.
		return (this.getType() & 0x3) | ((this.getType() & 0x300) >>> 6);
	}

	/**
	 * 読み上げ限定モードかどうかを取得します。
	 *
	 * @return typeのビット3が立っている場合はtrueを、そうでない場合はfalseを返します。
	 */
	boolean isReadOnly() {
		return (this.getType() & 0x8) != 0;
	}

	/**
	 * 複数行モードかどうかを取得します。
	 *
	 * @return typeのビット2が立っている場合はtrueを、そうでない場合はfalseを返します。
	 */
	boolean isMultiLine() {
		return (this.getType() & 0x4) != 0;
	}

	/**
	 * 数字限定モードかどうかを取得します。
	 *
	 * @return typeのビット10が立っている場合はtrueを、そうでない場合はfalseを返します。
	 */
	boolean isNumeric() {
		return (this.getType() & 0x400) != 0;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("result[" + getResult() + "],");
		sb.append("type[" + getType() + "],");
		sb.append("max[" + getMax() + "],");
		sb.append("initialStr[" + getInitialText() + "]");

		return sb.toString();
	}
}
