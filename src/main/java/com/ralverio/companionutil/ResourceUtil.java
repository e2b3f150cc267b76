/*
 * Looks up a resource id by name and type inside the app's own package through
 * Resources.getIdentifier.
 */
package com.ralverio.companionutil;

import android.content.Context;

public class ResourceUtil {

	private static final String TAG = "bl";

	/*******************************************************************************************************************
	 * ＜使い方＞
	 * 1P. getResourceId(this, "id", "<出力項目レイアウトのリソースのID>");
	 * 2P. getResourceId(this, "layout", "<リストビューに使用するレイアウトのリソースのID>");
	 * 3P. getResourceId(this, "string", ”<文字列のリソースのID>");
	 */
	public static int getResourceId(Context context, String idType, String target) {
		// getIdentifier returns 0 when nothing matches; that 0 is logged and still returned to the
		// caller.
		int get_id = context.getResources().getIdentifier(target, idType, context.getPackageName());
		if (get_id == 0) {
			CompanionLog.error(TAG, "Error getId() " + target + " is not found!!");
		}
		return get_id;
	}
}
