/*
 * An IOException that carries an HTTP status code, an optional sub code, detail text, a content
 * URL and an error code that each constructor derives from these codes.
 */
package com.ralverio.companionutil;

import java.io.IOException;

public class CompanionHttpException extends IOException {
	
	private int errorCode = 0; 
	
	private int statusCode = 0;
	private int subCode = 0;
	private String detail;
	private String extra;
	
	public CompanionHttpException(String message, int statusCode, int subCode, String detail, String content_url){
		super(message);
		this.statusCode = statusCode;
		this.subCode = subCode;
		this.detail = detail;
		this.extra = content_url;
		// With a sub code, the error code comes from both codes. The shorter constructors set
		// subCode to -1 and map only the status code through setErrorCode.
		errorCode = ErrorCodes.toSceErrorCodeWithType(subCode, statusCode);
	}

	public CompanionHttpException(String message, int statusCode, String content_url){
		super(message);
		this.statusCode = statusCode;
		this.subCode = -1;
		this.detail = null;
		this.extra = content_url;
		
		setErrorCode(statusCode);
	}

	public CompanionHttpException(String message, int statusCode){
		super(message);
		this.statusCode = statusCode;
		this.subCode = -1;
		this.detail = null;
		this.extra = null;
		
		setErrorCode(statusCode);
	}
	
	private void setErrorCode(int statusCode_){
		errorCode = ErrorCodes.toPsnErrorCode(statusCode_);		
	}
}
