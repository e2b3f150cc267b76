package com.draratro.snei.np.android.sso.share.protocol.client;

/**
 * The signed-in account read from the id token: its name and its digest (the account id).
 */
public class SignInResult {
    public final String accountName;
    /**
     * The hex SHA-256 of accountName, so the same subject always gives the same id.
     */
    public final String accountId;

    public SignInResult(String accountName, String accountId) {
        this.accountName = accountName;
        this.accountId = accountId;
    }
}
