/*
 * Downloads one image over HttpURLConnection on a Loader background thread and decodes it into a
 * Bitmap. loadInBackground calls fetchBitmap, which returns null when there is no network
 * connection. downloadBitmap returns null on any exception and always closes the stream and
 * connection it opened.
 */
package com.ralverio.mobile2ndscreen.signin.task;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.datatheorem.android.trustkit.TrustKit;
import com.ralverio.mobile2ndscreen.log.DebugLog;
import com.ralverio.mobile2ndscreen.support.DeviceUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class BitmapLoader extends AsyncTaskLoader<Bitmap> {

	private static final String TAG = "c";
	
	private String url;
	
	/**
	 * Held weakly so the loader does not keep the caller's Context alive; once that Context is
	 * collected, fetchBitmap passes null to DeviceUtil.
	 */
	private WeakReference<Context> contextRef;
	
	public BitmapLoader(Context context, String url) {
		super(context);
		this.contextRef = new WeakReference<>(context);
		this.url = url;
	}
	
	@Override
	public Bitmap loadInBackground() {
		return fetchBitmap();
	}
	
	public Bitmap fetchBitmap() {
		
		DebugLog.logDebug(TAG, "called");
		
		if (DeviceUtil.isNetworkConnected(contextRef.get())) {
			return downloadBitmap();
        } else {
        	DebugLog.logWarning(TAG, "Network is not connect");
        	return null;
        }
	}
	
	@Override
	protected void onStopLoading() {
		
		DebugLog.logDebug(TAG, "called");
		super.onStopLoading();
	}
	
	private Bitmap downloadBitmap() {
		
		DebugLog.logDebug(TAG, "called");

		URL imageUrl = null;
		InputStream imageIs = null;
		HttpURLConnection connection = null;
		
		try {
			imageUrl = new URL(url);
			connection = (HttpURLConnection) imageUrl.openConnection();
            connection.setDoInput(true);

            // HTTPS
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) && url.contains("https")) {

                SSLSocketFactory factory = TrustKit.getInstance().getSSLSocketFactory(imageUrl.getHost());
                ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
            }

            connection.connect();

            imageIs = connection.getInputStream();
			
			// decodeStream yields null when the bytes are not a decodable image, so the caller
			// sees that the same way as a failed download.
			return BitmapFactory.decodeStream(imageIs);
			
		} catch (Exception e) {
			DebugLog.logError(TAG, e);
			return null;
		} finally {
			
			// Cleanup runs on success and failure. Its own errors are only logged, so they cannot
			// replace the returned bitmap.
			if (imageIs != null) {
				try {
					imageIs.close();
				} catch (IOException e) {
					DebugLog.logError(TAG, e);
				}
			}
			
			if (connection != null) {
				try {
					connection.disconnect();
				} catch (Exception e) {
					DebugLog.logError(TAG, e);
				}
			}
		}
	}
}
