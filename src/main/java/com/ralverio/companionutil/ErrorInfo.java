/*
 * Serializable holder for a main and a detail error code, both zero until set; the setters are
 * package-private so only this package fills them, and toString prints both.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

public class ErrorInfo implements Serializable {
	
	private int error = 0;
	private int detailError = 0;
	
	public ErrorInfo() {
		super();
	}

	public int getError() {
		return error;
	}

	void setError(int error) {
		this.error = error;
	}

	public int getDetailError() {
		return detailError;
	}

	void setDetailError(int detailError) {
		this.detailError = detailError;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();

		result.append("error[" + getError() + "],");
		result.append("detailError[" + getDetailError() + "]");
		
		return result.toString();
	}

}
