/*
 * Serializable holder for three codes, error, detailError and psnError, each starting at zero. The
 * setters and getPsnError are package-private, so only this package reads psnError directly;
 * toString prints all three.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

public class PsnErrorInfo implements Serializable {

	private int error = 0;
	private int detailError = 0;
	private int psnError = 0;

	public PsnErrorInfo() {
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

	int getPsnError() {
		return psnError;
	}

	void setPsnError(int psnError) {
		this.psnError = psnError;
	}

	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();

		result.append("error[" + getError() + "],");
		result.append("detailError[" + getDetailError() + "],");
		result.append("psnError[" + getPsnError() + "]");
		
		return result.toString();
	}
}
