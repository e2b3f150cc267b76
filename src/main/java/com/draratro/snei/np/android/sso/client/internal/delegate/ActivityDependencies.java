package com.draratro.snei.np.android.sso.client.internal.delegate;

import android.app.Activity;

import com.draratro.snei.np.android.sso.client.internal.util.ClientContext;
import com.draratro.snei.np.android.sso.share.util.Logger;

import java.util.List;
import java.util.Map;

/**
 * Maps each required activity class to the activity resolving it, or to null when none is found.
 */
public abstract class ActivityDependencies {

	private static final String logTag = "c";

	private final Map<Class<? extends Activity>, Class<? extends Activity>> dependencies;

	/**
	 * Constructs with dependency requirements.
	 * <p>
	 * Pass list of activity classes to constructor. Then all the pairs of
	 * requirement and dependent activity can be accessed via
	 * {@link #getDependency(Class)}.
	 *
	 * @param ctx
	 *            resolves the dependent activities.
	 * @param classes
	 *            activity classes to resolve.
	 */
	public ActivityDependencies(
			ClientContext ctx,
			List<Class<? extends Activity>> classes) {
		// Resolution happens once at construction; later lookups read this map only.
		dependencies = ctx.resolveDependencies(classes);
		logDependencies();
	}

	private void logDependencies() {
		for (Map.Entry<Class<? extends Activity>, Class<? extends Activity>> e : dependencies
				.entrySet()) {

			Class<? extends Activity> required = e.getKey();
			Class<? extends Activity> dependent = e.getValue();
			if (dependent == null) {
				Logger.verboseFor(logTag, "[NG] %s --> (not found)",
						new Object[]{required.getSimpleName()});
			} else {
				Logger.verboseFor(logTag, "[OK] %s --> %s",
						new Object[]{required.getSimpleName(), dependent.getSimpleName()});
			}
		}
	}

	/**
	 * Gets dependent activity for given requirement.
	 *
	 * @param required
	 *            an activity class to get dependent activity of.
	 * @return A dependent activity class. This may be null.
	 */
	public Class<? extends Activity> getDependency(Class<? extends Activity> required) {
		// Null either for an unresolved requirement or a class not passed to the constructor.
		return dependencies.get(required);
	}

	/**
	 * Tells if every requirement has its dependent activity.
	 *
	 * @return true if and only if no requirement has null as its dependency.
	 */
	public boolean hasAllDependencies() {
		// One unresolved requirement is enough to make the whole set incomplete.
		if (dependencies.containsValue(null)) {
			Logger.verboseFor(logTag, "Dependent activity is not found.", new Object[0]);
			return false;
		}
		return true;
	}

}
