package com.ralverio.companionutil;

public class ErrorCodeConverter {

	/**
	 * Codes that have any of the top four bits set pass through unchanged.
	 */
	static int convertErrorCode(int error) {
		if ((error & 0xF0000000) == 0) {
			/*
			 * 0x80F8XXXX
			 * Clear upper 4bit and add facility id/error type (0x80F8)
			 */
			error = (error & 0x0FFFFFFF) | 0x80F80000;
		}
		return error;
	}
}
