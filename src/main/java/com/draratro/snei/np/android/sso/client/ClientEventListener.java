package com.draratro.snei.np.android.sso.client;

import android.os.Bundle;

/**
 * Receives the events of a {@link SsoClient}.
 */
public interface ClientEventListener {
    /**
     * @param type the event.
     * @param info extras of the event, or null.
     */
    void onClientEvent(ClientEvent.Type type, Bundle info);
}
