package com.ralverio.companionutil;

import java.io.Serializable;

/**
 *
 * This class represents the results for getting an authorization code
 */
public class AuthResult implements Serializable {

    /**
     * This is constructor for AuthResult class
     */
    AuthResult() {
    }

    /**
     * <p>Gets the error code
     * </p>
     *
     *
     * @return The error code
     */
    public int getError() {
        // 0 is the value until setError is called.
        return error;
    }

    /**
     * <p>Sets the error code
     * </p>
     *
     * @param error The error code
     */
    void setError(int error) {
        this.error = error;
    }

    /**
     * <p>Sets the authorization code
     * </p>
     *
     * @param authCode The authorization code
     */
    void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    /**
     * <p>Gets the detail error
     * </p>
     *
     * @return The detail error
     */
    public int getDetailError() {
        return detailError;
    }

    /**
     * <p>Sets the detail error
     * </p>
     *
     * @param detailError The detail error
     */
    void setDetailError(int detailError) {
        this.detailError = detailError;
    }

    /**
     * <p>Gets the authorization code
     * </p>
     *
     * @return The authorization code
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * <p>Sets the reserved
     * </p>
     *
     * @param reserved The reserved
     */
    void setReserved(int reserved) {
        this.reserved = reserved;
    }

    /**
     * <p>Gets debug string
     * </p>
     *
     * @return The debug string
     */
    @Override
    public String toString() {
        // The reserved field is not included in this string.
        final StringBuffer sb = new StringBuffer();
        sb.append("authCode[" + getAuthCode() + "],");
        sb.append("error[" + getError() + "],");
        sb.append("detailError[" + getDetailError() + "]");
        return sb.toString();
    }

    // results
    private String authCode = null;
    private int error = 0;
    private int detailError = 0;
    private int reserved = 0;
}
