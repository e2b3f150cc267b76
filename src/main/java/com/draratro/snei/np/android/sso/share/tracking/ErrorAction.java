/*
 * Action named "error.served" that reports an error code against the current flow state. Its data
 * holds the state's name, the time since the state was created, the code as a decimal string, and
 * an error type joined from the storefront and the code's module in hexadecimal padded to width 8.
 */
package com.draratro.snei.np.android.sso.share.tracking;

import android.content.Context;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.share.model.ErrorCodes;

class ErrorAction extends Action
{
	public ErrorAction(Context context, State state, int errorCode)
	{
		super(context, state, "error.served", buildErrorBundle(context, state, errorCode));
	}

	private static Bundle buildErrorBundle(Context context, State state, int errorCode)
	{
		Bundle buf = new Bundle();
		fillErrorBundle(buf, context, state, errorCode);
		return buf;
	}

	private static void fillErrorBundle(Bundle bundle, Context context, State state, int errorCode)
	{
		bundle.putString("error.state.name", state.getName());
		bundle.putInt("error.state.elapsed_time", TrackingUtils.elapsedTime(state.getCreatedAt()));
		// Example: code 255 is stored as "255", and a negative code keeps its minus sign.
		bundle.putString("error.id", String.valueOf(errorCode));

		final String storefront = state.getStorefront();
		final String module = Integer.toHexString(ErrorCodes.extractModule(errorCode));
		bundle.putString("error.type", TrackingUtils.join(new String[] {
		                                                                storefront,
		                                                                TrackingUtils.pad(module, 8)
		}));
	}
}
