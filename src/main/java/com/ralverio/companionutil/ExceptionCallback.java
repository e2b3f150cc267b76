/*
 * Single-method listener that receives an Exception object through onException.
 */
package com.ralverio.companionutil;

/**
 * 例外通知用コールバック
 */
public interface ExceptionCallback {
	public void onException( Exception exception );
}
