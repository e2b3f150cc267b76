/*
 * Holds one server's identity (guid, name, address, port) together with its status, running app
 * name, title id, standby-mode support, system version and two error codes. Both constructors
 * normalize their input, so string fields start non-null and the port is never negative.
 * Everything except the error codes is read through getters, and all setters are package-private,
 * so only code in this package can change an instance. Copies are shallow field-by-field clones
 * made by copy(), which clone() also uses.
 */
package com.ralverio.companionutil;

import java.io.Serializable;

public class CompanionUtilServerData implements Serializable, Cloneable {

    /**
     * serial version UID.
     */
    private static final long serialVersionUID = 354487873334208100L;

    /**
     * Null guid, name or address become the empty string and a negative port becomes 0; for
     * example, port -1 is stored as 0. Status starts at 0, standby support starts true, and the
     * running app name, title id and system version start null.
     */
    CompanionUtilServerData (String guid, String name, String address, int port) {
        mGuid = guid != null ? guid : "";
        mName = name != null ? name : "";
        mAddress = address != null ? address : "";
        mPort = port >= 0 ? port : 0;
        mStatus = 0;
        mRunningAppName = null;
        mNpTitleId = null;
        mIsSupportStandbyMode = true;
        mSystemVersion = null;
    }

    /**
     * Same normalization as the four-argument constructor, except that the status is stored
     * exactly as given, without any range check.
     */
    CompanionUtilServerData (String guid, String name, String address, int port, int status) {
        mGuid = guid != null ? guid : "";
        mName = name != null ? name : "";
        mAddress = address != null ? address : "";
        mPort = port >= 0 ? port : 0;
        mStatus = status;
        mRunningAppName = null;
        mNpTitleId = null;
        mIsSupportStandbyMode = true;
        mSystemVersion = null;
    }

    public int getError() {
        return mError;
    }

    void setError(int error) {
        this.mError = error;
    }

    void setRunningAppName(String name) {
        mRunningAppName = name;
    }

    void setSupportStandbyMode(boolean supported) {
        mIsSupportStandbyMode = supported;
    }

    String getGuid() {
        return mGuid;
    }

    void setDetailError(int error) {
        this.mDetailError = error;
    }

    void setNpTitleId(String id) {
        mNpTitleId = id;
    }

    public String getName() {
        return mName;
    }

    void setStatus(int status) {
        mStatus = status;
    }

    void setSystemVersion(String version) {
        mSystemVersion = version;
    }

    /**
     * Delegates to copy(), so clone() and copy() return the same kind of shallow copy, or null if
     * cloning fails.
     */
    @Override
    public Object clone() {
        return copy();
    }

    public String getAddress() {
        return mAddress;
    }

    int getPort() {
        return mPort;
    }

    int getStatus() {
        return mStatus;
    }

    public String getRunningAppName() {
        return mRunningAppName;
    }

    public String getNpTitleId() { return mNpTitleId; }

    boolean isSupportStandbyMode() { return mIsSupportStandbyMode; }

    /**
     * Object.clone copies every field; the fields are ints, a boolean and Strings, so the copy
     * shares the String references. CloneNotSupportedException is thrown only for classes that
     * don't implement Cloneable, and this class does, so the null result in the catch branch is a
     * fallback.
     */
    public CompanionUtilServerData copy() {
        CompanionUtilServerData result = null;
        try {
            result = (CompanionUtilServerData)super.clone();
        } catch (CloneNotSupportedException e){
            DebugLog.logError("CompanionUtilServerData.clone() " + e.getClass());
            result = null;
        }

        return result;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Both error codes default to 0 and change only through the package-private setters.
     */
    private int mError = 0;
    private int mDetailError = 0;
    private String mGuid;
    private String mName;
    private String mAddress;
    private int mPort;
    private int mStatus;
    private String mRunningAppName;
    private String mNpTitleId;
    private boolean mIsSupportStandbyMode;
    private String mSystemVersion;
}
