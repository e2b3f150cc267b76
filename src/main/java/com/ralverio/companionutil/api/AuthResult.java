package com.ralverio.companionutil.api;

import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.os.Bundle;

import com.ralverio.companionutil.CompanionLog;

import java.io.IOException;
import java.util.Date;

/**
 * Result of one AccountManager request, filled in by parse. Before parse, or after a cancel, every
 * field keeps its default.
 */
public class AuthResult {
	
    private static final String TAG = "f";
    
    private static final String RESULT_STRING = "booleanResult";
    private static final String ERROR_CODE = "errorCode";
    private static final String ERROR_MESSAGE = "errorMessage";

    private static final String ACCESS_TOKEN = "authtoken";
    private static final String AUTH_INFO = "authAccount";
    private static final String AUTH_ACCOUNT_TYPE = "accountType";
    
    private static final String WEB_PAGE_INTENT = "intent";

    // Error details
    private int mErrorCode = 0;
    private String mErrorMessage = "";
    private boolean mBooleanResult = false;
    private boolean mHasIntent = false;

    private int mReasonCode = 0;
    private int mVersaErrorHttpStatusCode = 0;
    private int mVersaErrorCode = 0;
    private String mVersaError = "";
    private String mVersaErrorDescription = "";

    // Special error details
    private boolean mIsCanceled = false;

    // Response data.
    private String mAccessToken = "";
    private String mIdToken = null;
    private String mExpirationDate = "";
    private String mDigest = "";

    private String mAuthToken = null;
    private String mAuthAccount = null;
    private String mAuthAccountType = null;
    
    /**
     * Converts an epoch-millisecond time into whole seconds from now: a time 90,500 ms ahead gives
     * "90". A time already past gives "3599", and so does 0, which is what an absent key yields.
     */
    private String secondsUntil(long time) {
    	Date now = new Date();
    	long span = time - now.getTime();
    	String result = Long.toString((span >= 0) ? (span / 1000L) : 3599);
    	return result;
	}
    
    /**
     * Get integer value from result bundle
     * @param bundle bundle data to get value.
     * @param key search key.
     * @param defaultNum default value.
     * @return integer value
     */
    private int getResultIntValue(Bundle bundle, String key, int defaultNum) {
    	int result = defaultNum;
		if (bundle.containsKey(key)) {
			result = bundle.getInt(key, defaultNum);
		}
		return result;
    }
    
    /**
     * Get boolean value from result bundle
     * @param bundle bundle data to get value.
     * @param key search key.
     * @param defaultVal default value.
     * @return boolean value
     */
    private boolean getResultBooleanValue(Bundle bundle, String key, boolean defaultVal) {
    	boolean result = defaultVal;
		if (bundle.containsKey(key)) {
			result = bundle.getBoolean(key, defaultVal);
		}
		return result;
    }
    
    /**
     * Get long value from result bundle
     * @param bundle bundle data to get value.
     * @param key search key.
     * @param defaultVal default value.
     * @return long value
     */
    private long getResultLongValue(Bundle bundle, String key, long defaultVal) {
    	long result = defaultVal;
		if (bundle.containsKey(key)) {
			result = bundle.getLong(key, defaultVal);
		}
		return result;
    }
    
    /**
     * Get String value from result bundle
     * @param bundle bundle data to get value.
     * @param key search key.
     * @param defaultStr default value.
     * @return String value
     */
    private String getResultStringValue(Bundle bundle, String key, String defaultStr) {
    	// Bundle.getString also returns defaultStr when the key maps to null, so null comes back
    	// only when it is the default.
    	String resultStr = defaultStr;
		if (bundle.containsKey(key)) {
			resultStr = bundle.getString(key, defaultStr);
		}
		return resultStr;
    }
    
    /**
     * Cancellation is recorded in mIsCanceled, not thrown. AuthenticatorException and IOException
     * from getResult pass through to the caller.
     */
    public void parse(AccountManagerFuture<Bundle> result) throws AuthenticatorException, IOException {
		if (result == null) {
			throw new IOException("future is null");
		}
		
		if (result.isCancelled()) {
			mIsCanceled = true;
			return;
		}

		Bundle bundle = null;
		try {
			bundle = result.getResult();
		} catch (OperationCanceledException e) {
			mIsCanceled = true;
			return;
		}
		
		if (bundle == null) {
			throw new IOException("bundle is null");
		}
		
		// only the keys are logged, the bundle carries tokens
		CompanionLog.debug(TAG, "input: " + bundle.keySet());

		// Pre-check is using intent data or not.
		if (bundle.containsKey(WEB_PAGE_INTENT)) {
			mHasIntent = true;
		}
		mBooleanResult = getResultBooleanValue(bundle, RESULT_STRING, false);
		mErrorCode = getResultIntValue(bundle, ERROR_CODE, 0);
		mErrorMessage = getResultStringValue(bundle, ERROR_MESSAGE, "");

		mReasonCode = getResultIntValue(bundle, "9qz", 0);
		mVersaErrorHttpStatusCode = getResultIntValue(bundle, "ndb", 0);
		// -1 marks an absent server error code, while the other codes default to 0.
		mVersaErrorCode = getResultIntValue(bundle, "Lqz", -1);
		// "Lqz" holds the server's error code as an int; mVersaError keeps its text for the log
		mVersaError = bundle.containsKey("Lqz") ? Integer.toString(mVersaErrorCode) : "";
		mVersaErrorDescription = getResultStringValue(bundle, "pob", "");

		// Token and account fields are read only on success. On failure the access token stays ""
		// and the other tokens stay null.
		if (mBooleanResult) {
			mAccessToken = getResultStringValue(bundle, ACCESS_TOKEN, null);
			mIdToken = getResultStringValue(bundle, "V4e", null);
			mExpirationDate = secondsUntil(getResultLongValue(bundle, "SRQ", 0));

			// Reads the same key as mAccessToken, so getAuthToken and getAccessToken return the
			// same value.
			mAuthToken = getResultStringValue(bundle, ACCESS_TOKEN, null);
			mAuthAccount = getResultStringValue(bundle, AUTH_INFO, null);
			mAuthAccountType = getResultStringValue(bundle, AUTH_ACCOUNT_TYPE, null);
			mDigest = getResultStringValue(bundle, "pl1", "");
		}

		CompanionLog.debug(TAG, "output:" + this.toString());
    }
    
    //////////////////////////////////////////////////////////////////////////

    /**
     * Get web page intent or not.
     * @return Have intent or not.
     */
    public boolean hasIntent() {
    	return mHasIntent;
    }
    
    /**
     * Get reason code.
     * @return reason code.
     */
    public int getReasonCode() {
    	return mReasonCode;
    }
    
    /**
     * Get versa error code.
     * @return versa error code.
     */
    public int getVersaErrorCode() {
    	return mVersaErrorCode;
    }
    
    /**
     * Get versa error http status code.
     * @return versa error http status code.
     */
    public int getHttpStatusCode() {
    	return mVersaErrorHttpStatusCode;
    }
    
    /**
     * Retry or not.
     * @return should retry or not.
     */
    public boolean isRetryable() {
    	// Retryable means neither success nor cancellation. isRecoverable and isSpecificReason
    	// depend on this, so both are false in either case.
    	return (mBooleanResult == false) && (isCanceled() == false);
    }

    /**
     * Check operation is canceled or not
     * @return operation canceled or not.
     */
    public boolean isCanceled() {
        // Besides a cancelled future, any of three codes from the bundle also counts as
        // cancellation.
        boolean result = mIsCanceled;
        if (mReasonCode == -2146500607) {
            result = true;
        }
        else if (mErrorCode == 4) {
            result = true;
        }
        else if (mVersaErrorCode == 4170) {
            result = true;
        }
    	return result;
    }

    /**
     * Whether the request was rejected with http status code 400 and no error code.
     * @return Invalid request or not.
     */
    public boolean isInvalidRequest() {
    	boolean result = false;
        // Checks the errorCode key, not the server error code.
        if (mVersaErrorHttpStatusCode == 400 && mErrorCode == 0) {
            result = true;
        }
    	return result;
    }

    /**
     * Check service available or not
     * @return service is unavailable or not.
     */
    public boolean isServiceUnavailable() {
    	boolean result = false;
        if (mVersaErrorHttpStatusCode == 503) {
            result = true;
        }
    	return result;
    }

    /**
     * Error is recoverable or not
     * @return recoverable or not.
     */
    public boolean isRecoverable() {
    	boolean result = false;
    	// Only the listed server codes under status 400, and 4167 under 401, count as recoverable.
    	if (isRetryable()) {
	    	if (mVersaErrorHttpStatusCode == 400) {
	    		// http status code 400
		    	switch (mVersaErrorCode) {
		    		case 20:
		    		case 100:
					case 103:
					case 4159:
					case 4162:
					case 4165:
					case 4176:
					case 27:
					case 28:
					case 29:
		    			result = true;
		            	break;
		    	}
	    	} else if (mVersaErrorHttpStatusCode == 401 && mVersaErrorCode == 4167) {
	    		result = true;
	    	}
    	}
    	return result;
    }

    /**
     * When some specific error occurred or not
     * @return specific error will occur or not.
     */
    public boolean isSpecificReason() {
    	boolean result = false;
		if (isRetryable() && mReasonCode == -2146369535) {
			result = true;
		}
    	return result;
    }

    /**
     * Get access token.
     * @return access token.
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Get id token.
     * @return id token.
     */
    public String getIdToken() {
        return mIdToken;
    }

    /**
     * Get authorization token.
     * @return authorization token.
     */
    public String getAuthToken() {
        return mAuthToken;
    }

    /**
     * Get the seconds until the token expires.
     * @return token expiration in seconds
     */
    public String getExpirationDate() {
        // Despite the name, this is the seconds count from secondsUntil as a string. It is ""
        // until a successful parse.
        return mExpirationDate;
    }

    /**
     * Get digest string.
     * @return digest string.
     */
    public String getDigest() {
        return mDigest;
    }
    ////////////////////////////////////////////////////////////////////////

    /**
     * {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    public String toString() {
    	// Tokens are masked so this string can go to the debug log; every other field appears in
    	// full.
    	return new StringBuffer()
        .append("mErrorCode[" + mErrorCode + "],")
        .append("mErrorMessage[" + mErrorMessage + "],")
        .append("mBooleanResult[" + mBooleanResult + "],")
        .append("mHasIntent[" + mHasIntent + "],")
        .append("mReasonCode[" + mReasonCode + "],")
        .append("mVersaErrorHttpStatusCode[" + mVersaErrorHttpStatusCode + "],")
        .append("mVersaErrorCode[" + mVersaErrorCode + "],")
        .append("mVersaError[" + mVersaError + "],")
        .append("mVersaErrorDescription[" + mVersaErrorDescription + "]")
        .append("mIsCanceled[" + mIsCanceled + "]")
        .append("mAccessToken[" + (mAccessToken == null ? null : "***") + "]")
        .append("mIdToken[" + (mIdToken == null ? null : "***") + "]")
        .append("mAuthToken[" + (mAuthToken == null ? null : "***") + "]")
        .append("mAuthAccount[" + mAuthAccount + "]")
        .append("mAuthAccountType[" + mAuthAccountType + "]")
        .append("mExpirationDate[" + mExpirationDate + "]")
        .append("mDigest[" + mDigest + "]")
        .toString();
    }
}
