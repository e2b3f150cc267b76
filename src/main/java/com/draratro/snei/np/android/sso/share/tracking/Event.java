/*
 * Base for tracking events: it records its creation time and lets send deliver it to a listener at
 * most once, with subclasses supplying dispatch.
 */
package com.draratro.snei.np.android.sso.share.tracking;

import com.draratro.snei.np.android.sso.share.util.Logger;

abstract class Event {

    private final long createdAt = System.currentTimeMillis();
    private boolean sent = false;

    public Event() {}

    protected abstract void dispatch(EventListener callback);

    public long getCreatedAt() {
        return this.createdAt;
    }

    void send(EventListener callback) {
        if (this.sent) {
            Logger.infoFormat("AA(core)", "Already sent. %s", this);
            return;
        }
        
        dispatch(callback);
        // The flag is set only after dispatch returns, so an event whose dispatch throws can be
        // sent again.
        this.sent = true;
    }
}
