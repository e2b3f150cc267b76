/*
 * Decides, for each URL a WebView is about to load, whether the load is handled here or left to
 * the subclass. URLs matching the end URI, the sneiprls scheme or a listed https host count as
 * inbound, and everything else goes to handleOutbound. An inbound end URI triggers onEndPage. A
 * sneiprls URL is dispatched by its authority to the open-external, error or close callbacks. A
 * listed host is let through to load normally.
 */
package com.draratro.snei.np.android.sso.share.web;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.draratro.snei.np.android.sso.share.model.ErrorCodes;
import com.draratro.snei.np.android.sso.share.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The helper class for interacting with the URL processing code.
 * 
 */
public abstract class UrlHandler {

    private static final String TAG = "a";

    private final Uri startUri;
    /**
     * May be null, which turns off end-URI matching.
     */
    private final Uri endUri;

    public UrlHandler(Uri startUri, Uri endUri) {
        this.startUri = startUri;
        this.endUri = endUri;
    }

    protected abstract void onOpenUrl(WebView webView, Uri uri);

    protected abstract void onResult(WebView webView, Uri uri, int errorCode);

    protected abstract void onEndPage(WebView webView, Uri uri);

    protected abstract boolean handleOutbound(WebView webView, Uri uri);

    private boolean isEndUri(Uri uri) {
        return this.endUri != null && uri.getScheme().equalsIgnoreCase(endUri.getScheme()) && uri.getAuthority().equals(endUri.getAuthority())
                && TextUtils.isEmpty(endUri.getPath()) && uri.getPath().matches("/?");
    }

    private boolean isCustomScheme(Uri uri) {
        if(!customSchemeMatcher.matches(uri)) {
            return false;
        }
        return true;
    }

    /**
     * Check if the specified URI should be intercepted.
     * 
     * @param uri the URI to check.
     * @return true if the URI should be intercepted.
     */
    protected boolean shouldIntercept(Uri uri) {
        // Checked in this order; any one match makes the URL inbound.
        if(isEndUri(uri)) {
            return true;
        }
        if(isCustomScheme(uri)) {
            return true;
        }
        if(trustedHostMatcher.matches(uri)) {
            return true;
        }
        return false;
    }

    /**
     * Handles the URL for a web view. Specifies whether the given url was handled. Returning true cancels the current load or returns false to proceed.
     * 
     * @param view the WebView performing the load
     * @param urlString the URL being loaded
     * @return true if the given URL should be overriden
     */
    public boolean shouldOverride(WebView view, String urlString) {
        boolean handled = false;

        // A do-while(false) serves as a breakable block, so a null view or an empty URL falls
        // through to return false and the load proceeds.
        do {
            if(view == null) {
                Logger.verboseFormat(TAG, "WebView is null.");
                break;
            }

            if(TextUtils.isEmpty(urlString)) {
                Logger.verboseFormat(TAG, "url is null or empty.");
                break;
            }

            final Uri uri = Uri.parse(urlString);
            if(!shouldIntercept(uri)) {
                handled = handleOutbound(view, uri);
                Logger.infoFormat(TAG, "handled=%b, outboundUri=%s", handled, uri);
            } else {
                handled = handleInbound(view, uri);
                Logger.infoFormat(TAG, "handled=%b, inboundUri=%s", handled, uri);
            }
        } while(false);
        return handled;
    }

    /**
     * Check if the specified URL should be intercepted. This method provides the same logic as {@link #shouldOverride(WebView, String)} but just returns the judgement whether a
     * specified URL should be intercepted or not.
     * 
     * @param urlString the URL to be checked.
     * @return true if the specified URL should be intercepted.
     */
    public boolean shouldInterceptUrl(String urlString) {
        // Unlike shouldOverride, this needs no WebView and calls no subclass callbacks.
        boolean result = false;

        do {
            if(TextUtils.isEmpty(urlString)) {
                Logger.verboseFormat(TAG, "url is null or empty.");
                break;
            }

            final Uri uri = Uri.parse(urlString);
            if(shouldIntercept(uri)) {
                result = true;
            }
        } while(false);
        return result;
    }

    /**
     * A URL that is inbound only because of its listed host reaches neither branch and returns
     * false, so the WebView loads it itself.
     */
    protected boolean handleInbound(WebView view, Uri uri) {
        if(isEndUri(uri)) {
            onEndPage(view, uri);
            return true;
        }
        if(isCustomScheme(uri)) {
            // The action's result is not used: any sneiprls URL, even one with an unknown action,
            // returns true and cancels the load.
            handleAction(view, uri);
            return true;
        }
        return false;
    }

    private boolean handleAction(WebView webView, Uri uri) {
        final String action = uri.getAuthority();
        if(TextUtils.isEmpty(action)) {
            return false;
        }
        if(action.equals("openexternalurl")) {
            return handleOpenExternal(webView, uri);
        }
        if(action.equals("error")) {
            return handleError(webView, uri);
        }
        if(action.equals("close")) {
            return handleClose(webView, uri);
        }
        return false;
    }

    private boolean handleOpenExternal(WebView view, Uri uri) {
        final String url = uri.getQueryParameter("url");
        if(TextUtils.isEmpty(url)) {
            return false;
        }
        onOpenUrl(view, Uri.parse(url));
        return true;
    }

    private boolean handleError(WebView view, Uri uri) {
        final String code = uri.getQueryParameter("code");
        if(TextUtils.isEmpty(code)) {
            return false;
        }
        int codeVal = -1;
        try {
            // A non-numeric code returns false without calling onResult.
            codeVal = Integer.parseInt(code);
        } catch(NumberFormatException e) {
            return false;
        }
        // The page's code is merged with a fixed base by ErrorCodes.combine before it reaches
        // onResult.
        onResult(view, uri, ErrorCodes.combine(-2146238464, codeVal));
        return true;
    }

    private boolean handleClose(WebView view, Uri uri) {
        // Close reports a fixed result code and reads no query parameters.
        onResult(view, uri, -1895825153);
        return true;
    }

    private interface UrlMatcher {

        boolean matches(Uri uri);
    }

    /**
     * Accepts only https URIs whose authority fully matches one pattern. The ([^/?#.]+\.)* group
     * allows zero or more extra labels in the middle, so auth.api.region-one.example and
     * auth.api.a.b.region-one.example both match. An authority carrying a port such as :443 does
     * not match, since the patterns are anchored with ^ and $.
     */
    private static UrlMatcher trustedHostMatcher = new UrlMatcher() {

        private final List<Pattern> patterns = new ArrayList<Pattern>();

        {
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*region-one\\.example$"));
            patterns.add(Pattern.compile("^ca\\.([^/?#.]+\\.)*members\\.example$"));
            patterns.add(Pattern.compile("^my\\.([^/?#.]+\\.)*members\\.example$"));
            patterns.add(Pattern.compile("^link\\.([^/?#.]+\\.)*members\\.example$"));

            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*network-one\\.example$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*console\\.example$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*console-net\\.example$"));

            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*network-one\\.example$"));
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*console\\.example$"));
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*console-net\\.example$"));

            patterns.add(Pattern.compile("^cert\\.vno\\.co\\.kr$"));
        }

        public boolean matches(Uri uri) {
            if(uri == null) {
                return false;
            }
            if(!"https".equals(uri.getScheme())) {
                return false;
            }
            String authority = uri.getAuthority();
            if(TextUtils.isEmpty(authority)) {
                return false;
            }
            for(Pattern ptn : patterns) {
                if(ptn.matcher(authority).matches()) {
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Compares the scheme to sneiprls exactly, so unlike isEndUri, an upper-case scheme does not
     * match.
     */
    private static UrlMatcher customSchemeMatcher = new UrlMatcher() {

        public boolean matches(Uri uri) {
            if(uri == null) {
                return false;
            }
            if(!"sneiprls".equals(uri.getScheme())) {
                return false;
            }
            return true;
        }
    };
}
