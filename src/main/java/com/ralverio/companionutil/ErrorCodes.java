/*
 * Packs a protocol code or an HTTP status into a 32-bit error value by OR-ing it into a fixed high
 * prefix. Statuses 410 and 503 win over any protocol value, protocol -1 selects the HTTP status,
 * and any other protocol is used if it fits the allowed range. Everything else gives
 * ERROR_INVALID.
 */
package com.ralverio.companionutil;

public class ErrorCodes {

	private static final int MAX_HTTP_STATUS = 599;
	private static final int MIN_HTTP_STATUS = 100;
	static private final int ERROR_FORMAT_PSN = 0x82F00000;
	static private final int ERROR_FORMAT_HTTP = 0x82E10000;
	static private final int ERROR_FORMAT_SERVER = 0x82E00000;
	static private final int ERROR_FORMAT = 0x82000000;
	static private final int ERROR_INVALID = 0x82FFFFFF;

	/**
	 * E.g. (-1, 404) gives 0x82E10194, (0x1234, 200) gives 0x82E01234, (5, 410) gives 0x82E1019A,
	 * and (0x10000, 200) gives ERROR_INVALID.
	 */
	static public int toErrorCode(int protocol, int httpstatus) {

		if (httpstatus == 410 || httpstatus == 503) {
			return ErrorCodes.toSceErrorCode(httpstatus);
		} else if (protocol == -1) {
			return ErrorCodes.selectErrorCode(httpstatus, ERROR_FORMAT_HTTP, ERROR_INVALID);
		} else if ((protocol & 0xFFFF) == protocol) {
			return protocol | ERROR_FORMAT_SERVER;
		} else {
			return ERROR_INVALID;
		}
	}


	static private int selectErrorCode(int httpstatus, int valid, int invalid) {

		if (MIN_HTTP_STATUS <= httpstatus && httpstatus <= MAX_HTTP_STATUS) {
			return valid | httpstatus;
		} else {
			return invalid;
		}
	}


	static public int toPsnErrorCode(int httpstatus) {
		return ErrorCodes.selectErrorCode(httpstatus, ERROR_FORMAT_PSN, ERROR_INVALID);
	}


	static public int toSceErrorCode(int httpstatus) {
		return ErrorCodes.selectErrorCode(httpstatus, ERROR_FORMAT_HTTP, ERROR_INVALID);
	}

	/**
	 * Same precedence, but statuses get the ERROR_FORMAT_PSN prefix and protocols from 0 to
	 * 0x00BFFFFF get ERROR_FORMAT, so 0x10 becomes 0x82000010.
	 */
	static public int toSceErrorCodeWithType(int protocol, int httpstatus) {

		if (httpstatus == 410 || httpstatus == 503) {
			return ErrorCodes.toPsnErrorCode(httpstatus);

		} else if (protocol == -1) {
			return ErrorCodes.selectErrorCode(httpstatus, ERROR_FORMAT_PSN, ERROR_INVALID);

		} else if (((protocol & 0x00FFFFFF) == protocol) && ((0 <= protocol) && (protocol <= 0x00bfffff))) {
			return protocol | ERROR_FORMAT;

		} else {
			return ERROR_INVALID;
		}
    }
}
