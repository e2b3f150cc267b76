/*
 * Action named "state.end" that carries the flow state's name, the time since that state was
 * created and the result label; the flow sends it when a result is handled.
 */
package com.draratro.snei.np.android.sso.share.tracking;

import android.content.Context;
import android.os.Bundle;

class FinishAction extends Action {
	public FinishAction(Context context, State state, AppConstants.ResultCode res) {
		super(context, state, "state.end", buildEndBundle(context, state, res));
	}

	private static Bundle buildEndBundle(Context context, State state, AppConstants.ResultCode res) {
		Bundle buf = new Bundle();
		fillEndBundle(buf, context, state, res);
		return buf;
	}

	private static void fillEndBundle(Bundle bundle, Context context, State state, AppConstants.ResultCode res) {
		bundle.putString("state.name", state.getName());
		bundle.putInt("state.elapsed_time", TrackingUtils.elapsedTime(state.getCreatedAt()));
		// The label comes from ResultCode; for example, CANCEL reports "CANCEL".
		bundle.putString("state.result", res.getLabel());
	}
}
