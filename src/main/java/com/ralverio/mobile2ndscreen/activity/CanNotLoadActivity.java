/*
 * Shown when the app cannot start. It records an analytics state once. Its retry button reopens
 * the home screen chosen by ActivityRouter, passes on this screen's launch extras, and closes this
 * screen without animation. Pressing back sends the whole task to the background instead of
 * closing this screen.
 */
package com.ralverio.mobile2ndscreen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.WebViewActivity;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.support.ActivityRouter;
import com.ralverio.mobile2ndscreen.log.DebugLog;

public class CanNotLoadActivity extends WebViewActivity
{
	private final static String TAG2 = "CanNotLoadActivity";

    /**
     * REORDER_TO_FRONT brings an existing home instance forward rather than stacking a new one.
     * Extras are copied only when the launching intent had any.
     */
    private void startNextActivity()
    {
        Bundle bundle = getIntent() != null ? getIntent().getExtras() : null;

        Intent intent = new Intent(this, ActivityRouter.getHomeClass(this));
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if (bundle != null)
        {
            intent.putExtras(bundle);
        }

        startActivity(intent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        // Only the back key-down is intercepted and consumed, so it never reaches the default
        // handling. All other events go to the superclass.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            moveTaskToBack(true);
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Retry button handler.
     *
     * @param view Event origin view.
     */
    public void onButtonRetryClick(View view)
    {
        DebugLog.logDebug(TAG2, "called");

        // The home screen is started before finish(), and zero animations are passed to
        // overridePendingTransition, so the swap shows no transition.
        startNextActivity();
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        DebugLog.logDebug(TAG2, "called");

        // If this is not a restart: Evoke an Analytics event.
        if (savedInstanceState == null)
        {
            Analytics.INSTANCE.trackState(Analytics.AnalyticsEvent.CANNOT_START);
        }

        setContentView(R.layout.layout_activity_can_not_load);
	}

    @Override
    protected void onDestroy()
    {
        DebugLog.logDebug(TAG2, "called");

        super.onDestroy();
    }
}
