/*
 * Intercepts the WebView's resource loads and fetches https URLs itself, attaching the account's
 * session id as a bearer token when the host matches the page host. The request-based intercept
 * records the page host from the first main-frame request and hands each URL to the fetch helper.
 * The helper opens a connection with a TrustKit socket factory for that host and wraps a 200 reply
 * as a WebResourceResponse. Returning null lets the WebView load the URL itself.
 */
package com.ralverio.mobile2ndscreen.image;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.datatheorem.android.trustkit.TrustKit;
import com.ralverio.companionutil.AccountManager;
import com.ralverio.mobile2ndscreen.core.analytics.Analytics;
import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Loads https resources itself, sending the account's bearer token
 * with each request to the host of the first page.
 */
public class BearerWebViewClient extends WebViewClient {
    private static final String logTag = "g";

    // The host of the first page that the view loads; only its resources get the token.
    private volatile String pageHost;

    /**
     * Returns null for non-https URLs, non-200 replies, replies with no content type, and other
     * I/O failures. Returns an empty response after a TLS handshake failure.
     */
    private WebResourceResponse fetchResource(String url) {
        DebugLog.logDebug(logTag, "GET: " + url);
        WebResourceResponse resource = null;
        try {
            URL host = new URL(url);
            String protocol = host.getProtocol();
            if (protocol.equals("https")) {
                HttpsURLConnection huc = (HttpsURLConnection) host.openConnection();
                huc.setConnectTimeout(30 * 1000);
                huc.setReadTimeout(30 * 1000);
                huc.setUseCaches(false);

                // Until a main-frame request has set pageHost, this comparison is false, so no
                // Authorization header is sent.
                if (host.getHost().equals(pageHost)) {
                    huc.addRequestProperty("Authorization",
                            "Bearer "
                                    + AccountManager.getInstance().getSessionId());
                }

                // Uses the socket factory TrustKit supplies for this host name, so the handshake
                // follows the pinning configured for that host.
                SSLSocketFactory sslSockFactory =
                        TrustKit.getInstance().getSSLSocketFactory(host.getHost());
                huc.setSSLSocketFactory(sslSockFactory);

                // The first call sends the request; later calls return the stored status without
                // sending it again.
                huc.getResponseCode();
                if (huc.getResponseCode() == 200) {
                    String contentType = huc.getContentType();
                    if (contentType != null) {
                        // For "text/html; charset=UTF-8", part[0] is "text/html" and the charset
                        // prefix is stripped from part[1], leaving "UTF-8". With no ';', encoding
                        // stays null.
                        String[] part = contentType.split(";");
                        String mimeType = part[0];
                        String encoding = (part.length > 1)
                                ? part[1].trim().replaceFirst("(?i)^charset\\s*=\\s*", "") : null;
                        resource = new WebResourceResponse(
                                mimeType,
                                encoding,
                                huc.getInputStream());
                    } else {
                        DebugLog.logErrorText(logTag, "No contentType");
                    }
                } else {
                    DebugLog.logErrorText(logTag, "Status is not ok:"
                            + huc.getResponseCode()
                            + " message:"
                            + huc.getResponseMessage());
                }
            } else {
                // Returning early also skips the "Failed to access" log, since the WebView will
                // load this URL itself.
                return null;
            }
        } catch (SSLHandshakeException e) {
            DebugLog.logError(logTag, e);
            Analytics.INSTANCE.reportSslError(url, e.getMessage());
            // A non-null response with no data keeps the WebView from retrying the load on its
            // own.
            resource = new WebResourceResponse(null, null, null);
        } catch (IOException e) {
            DebugLog.logError(logTag, e);
        }
        if (resource == null) {
            DebugLog.logDebug(logTag, "Failed to access:" + url);
        }
        return resource;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      WebResourceRequest request) {
        WebResourceResponse resource = null;
        // On N and above, this returns null without fetching, so the WebView loads the request
        // itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // pageHost is set only once, from the first main-frame request.
            if (pageHost == null && request.isForMainFrame()) {
                pageHost = request.getUrl().getHost();
            }
            resource = fetchResource(request.getUrl().toString());
        }
        return resource;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      String url) {
        // Fetches the URL but never sets pageHost.
        return fetchResource(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view,
                                            WebResourceRequest request) {
        return super.shouldOverrideUrlLoading(view, request);
    }
}
