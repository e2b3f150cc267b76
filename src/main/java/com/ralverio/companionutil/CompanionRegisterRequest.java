/*
 * Builds the fixed 384-byte registration packet with type 30, writing each string as UTF-8 into a
 * zero-padded slot of fixed width. Pass code, account ID and PIN code throw CompanionException
 * when their UTF-8 form is longer than the slot. Companion name, OS version and model name are
 * instead replaced by the OutputCipher.truncateToByteLength result. The slots are written with
 * relative puts, so the byte layout is exactly the order of the calls.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * ユーザー登録リクエストです。
 */
public class CompanionRegisterRequest extends PacketBase {
	/**
	 * ロガー用タグ
	 */
	private static final String logTag = "ap";

	/**
	 * コンストラクタ
	 *
	 * @param user_id
	 *            ユーザーID
	 * @param account_id_str
	 *            アカウントID
	 * @param companion_name
	 *            コンパニオン名称
	 * @param os_version
	 *            OSバージョン
	 * @param model_name
	 *            モデル名
	 * @param pass_code
	 *            パスコード
	 * @param pin_code
	 *            PINコード
	 */
	CompanionRegisterRequest(int user_id, String account_id_str, String companion_name, String os_version, String model_name, String pass_code, String pin_code) throws CompanionException {

		// 8 header + 4 pass code + 4 user ID + 64 account ID + 256 name + 16 OS + 16 model + 16
		// PIN = 384, so every field must keep its width for the total to hold.
		int n = 384;

		buffer = ByteBuffer.allocate(n);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(n);
		buffer.putInt(30);

		/* パスコード */
		byte[] pass_code_bytes = new byte[4];
        // The new byte[4] starts zeroed, so a 2-byte pass code leaves two trailing zero bytes, and
        // a 5-byte one is rejected rather than cut.
        try {
            byte[] pass_code_str = pass_code.getBytes("UTF-8");
            if (4 < pass_code_str.length) {
                throw new CompanionException("pass code is wrong");
            }
            System.arraycopy(pass_code_str, 0, pass_code_bytes, 0, pass_code_str.length);
        } catch (UnsupportedEncodingException e) {
            throw new CompanionException("pass code is UnsupportedEncoding");
        }
		buffer.put(pass_code_bytes);

		/* ユーザーID */
		buffer.putInt(user_id);

		/* アカウントID */
		byte[] account_id = new byte[64];
        // Follows the pass code rule with a 64-byte slot: longer input throws and shorter input is
        // zero-padded.
        try {
            byte[] account_id_bytes = account_id_str.getBytes("UTF-8");
            if (64 < account_id_bytes.length) {
                throw new CompanionException("account ID is wrong");
            }
            System.arraycopy(account_id_bytes, 0, account_id, 0, account_id_bytes.length);
        } catch (UnsupportedEncodingException e) {
            throw new CompanionException("account ID is UnsupportedEncoding");
        }
		buffer.put(account_id);

		/* コンパニオン名 */
		byte[] temp_byte1 = new byte[256];
		try {
			byte[] companion = companion_name.getBytes("UTF-8");
			// Over 256 bytes, the name is rebuilt from truncateToByteLength. If that call throws
			// UnsupportedCharsetException or CharacterCodingException, the error is only logged
			// through DebugLog with the exception class, and no CompanionException is raised.
			if(256 < companion.length) {
				try {
					companion = OutputCipher.truncateToByteLength(companion_name, 256, "UTF-8").getBytes("UTF-8");
				} catch (UnsupportedCharsetException e) {
					DebugLog.logError(logTag + "(companionName) " + e.getClass());
				} catch (CharacterCodingException e) {
					DebugLog.logError(logTag + "(companionName) " + e.getClass());
				}
			}
			System.arraycopy(companion, 0, temp_byte1, 0, companion.length);
		} catch (UnsupportedEncodingException e) {
			throw new CompanionException("companionName is UnsupportedEncoding");
		}
		buffer.put(temp_byte1);

		/* OSバージョン */
		byte[] temp_byte2 = new byte[16];
		try {
			byte[] os = os_version.getBytes("UTF-8");
			// Uses the same handling as the companion name, with a 16-byte limit.
			if(16 < os.length) {
				try {
					os = OutputCipher.truncateToByteLength(os_version, 16, "UTF-8").getBytes("UTF-8");
				} catch (UnsupportedCharsetException e) {
					DebugLog.logError(logTag + "(osVersionByte) " + e.getClass());
				} catch (CharacterCodingException e) {
					DebugLog.logError(logTag + "(osVersionByte) " + e.getClass());
				}
			}
			System.arraycopy(os, 0, temp_byte2, 0, os.length);
		} catch (UnsupportedEncodingException e) {
			throw new CompanionException("osVersionByte is UnsupportedEncoding");
		}
		buffer.put(temp_byte2);

		/* モデル名 */
		byte[] temp_byte3 = new byte[16];
		try {
			byte[] model = model_name.getBytes("UTF-8");
			// The model name follows the OS version rule: a 16-byte slot, truncated rather than
			// rejected.
			if(16 < model.length) {
				try {
					model = OutputCipher.truncateToByteLength(model_name, 16, "UTF-8").getBytes("UTF-8");
				} catch (UnsupportedCharsetException e) {
					DebugLog.logError(logTag + "(model name) " + e.getClass());
				} catch (CharacterCodingException e) {
					DebugLog.logError(logTag + "(model name) " + e.getClass());
				}
			}
			System.arraycopy(model, 0, temp_byte3, 0, model.length);
		} catch (UnsupportedEncodingException e) {
			throw new CompanionException("model name is UnsupportedEncoding");
		}
		buffer.put(temp_byte3);

		/* PINコード */
		byte[] pin_code_bytes = new byte[16];
        try {
            byte[] pin_code_str = pin_code.getBytes("UTF-8");
            // Like the pass code, the PIN code is rejected when it is over 16 bytes instead of
            // being truncated.
            if (16 < pin_code_str.length) {
                throw new CompanionException("pinCode is wrong");
            }
            System.arraycopy(pin_code_str, 0, pin_code_bytes, 0, pin_code_str.length);
        } catch (UnsupportedEncodingException e) {
            throw new CompanionException("model name is UnsupportedEncoding");
        }
		buffer.put(pin_code_bytes);
	}
}
