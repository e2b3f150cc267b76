/*
 * Action named "state.start" that carries the flow state's name and the time since that state was
 * created, with the storefront added by Action.
 */
package com.draratro.snei.np.android.sso.share.tracking;

import android.content.Context;
import android.os.Bundle;

class StartAction extends Action
{
	public StartAction(Context context, State state)
	{
		super(context, state, "state.start", buildStartBundle(context, state));
	}

	private static Bundle buildStartBundle(Context context, State state)
	{
		Bundle buf = new Bundle();
		fillStartBundle(buf, context, state);
		return buf;
	}

	private static void fillStartBundle(Bundle bundle, Context context, State state)
	{
		bundle.putString("state.name", state.getName());

		bundle.putInt("state.elapsed_time", TrackingUtils.elapsedTime(state.getCreatedAt()));
	}
}
