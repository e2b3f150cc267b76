/*
 * Computes a dp scale factor from the screen's smallest width and keeps it, with the display
 * density values, in a singleton. initialize must run once with a Context before getInstance,
 * which returns null until then; later initialize calls are ignored.
 */
package com.ralverio.companionutil;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DisplayScale {
	private final float density;
	private final float scaledDensity;
	private static float dpScale;	//スクリーン幅毎のdpのスケール

	
	private static DisplayScale instance;
	
	private	static final String TAG = "c";
	
	private DisplayScale(Context context) {

		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

		density = displayMetrics.density;
		scaledDensity =displayMetrics.scaledDensity;
		
		// computeDpScale returns about 10 for a baseline screen, so dividing by 10 gives a factor
		// near 1.0; for example, 10.857 becomes about 1.086.
		dpScale = computeDpScale( context ) / 10.0f;
	}
	

	public static synchronized DisplayScale getInstance() {
		CompanionLog.info( TAG, "### getInstance ####" );
        return instance;
    }
	
	/**
	 * 初回の一回だけ。
	 */
	public static synchronized void initialize(Context context) {
		CompanionLog.info( TAG, "### initialize ####" );
	    if (instance == null) {
	    	CompanionLog.info( TAG, "### initialize new ####" );
	        instance = new DisplayScale(context);
	    }
	}

	public static boolean isLargeScreen( Context aContext ) {
		Configuration config = aContext.getResources().getConfiguration();
		return config.smallestScreenWidthDp >= 600;
	}
	
	/**
	 * dpのスケールを求める
	 */
	public static float computeDpScale( Context aContext ) {
		
		Configuration config = aContext.getResources().getConfiguration();
		int sw      = config.smallestScreenWidthDp;
		float scale = 10.0f;
		
		
		// Worked values: sw 320 gives 10.0 and sw 360 about 10.857. From sw 600 the scale starts
		// at 8.5, and sw 1024 reaches 14.5.
		if (DisplayScale.isLargeScreen( aContext )) {
			//10.0が通常のスケール
			scale -= 1.5f;
			scale += ( (float)( 6.0f * (float)(sw- 600) ) ) / 424.0f;
		}
		else {
			scale += ( (float)( 6.0f * (float)(sw- 320) ) ) / 280.0f; 
		}
		
		return scale;
	}
	
	public float getDpScale() {
		return dpScale;
	}
}
