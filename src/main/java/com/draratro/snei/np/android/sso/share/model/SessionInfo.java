package com.draratro.snei.np.android.sso.share.model;

import java.io.Serializable;

/**
 * Information of session consisting of <code>accessToken</code> and <code>refreshToken</code>.
 */
public class SessionInfo implements Serializable {

    /**
     * The client ID.
     */
    public final String clientId;

    /**
     * The access token.
     */
    public String accessToken = null;

    /**
     * The refresh token.
     */
    public String refreshToken = null;

    /**
     * Constructor of this class.
     *
     * @param clientId The client ID.
     */
    public SessionInfo(String clientId) {
        // The tokens stay null until assigned; only the client ID is fixed at construction.
        this.clientId = clientId;
    }
}
