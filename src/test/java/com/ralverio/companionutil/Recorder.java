/*
 * Records, in arrival order, every packet the session hands on and every discovery event, so that
 * tests can wait for them in order. It stands in as the PacketHandler and as the ServerListener.
 * Discovery callbacks are wrapped in Found, Changed and Gone, each holding what copy() returns. A
 * session reset is stored as the string "closed", which closed() waits for.
 */
package com.ralverio.companionutil;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Test helper: the session's PacketHandler, keeping what the session hands on, in order. */
class Recorder implements PacketHandler, ServerListener {
    /**
     * Unbounded and thread-safe: the session and discovery threads add to it, and the test thread
     * takes from it.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
    /**
     * Returned by getHost; the discovery test sets it to the own address and the broadcast
     * address, separated by a comma.
     */
    String host;

    /**
     * Waits for the next event of this type, skipping others, or fails. It counts events, not
     * time, since this package may run on Robolectric's clock.
     */
    <T> T await(Class<T> type) throws InterruptedException {
        return await(type, 5);
    }

    <T> T await(Class<T> type, int seconds) throws InterruptedException {
        // Skips at most 500 events, each poll waiting up to the given seconds. A null poll means a
        // timeout and ends the loop. Skipped events are lost: with [Changed, Found] queued,
        // await(Found.class) returns the Found, and the Changed is gone for good.
        for (int skipped = 0; skipped < 500; skipped++) {
            Object e = events.poll(seconds, TimeUnit.SECONDS);
            if (type.isInstance(e)) {
                return type.cast(e);
            }
            if (e == null) {
                break;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Drops pending events, so the next await sees only those that arrive later.
     */
    void clear() {
        events.clear();
    }

    private void add(Object o) {
        events.add(o);
    }

    public void handle(IdRequest m) { add(m); }
    public void handle(TokenRequest m) { add(m); }
    public void handle(TextInputResponse m) { add(m); }
    public void handle(TypeInfoRequest m) { add(m); }
    public void handle(TypeInfoMessage m) { add(m); }
    public void handle(TextEditMessage m) { add(m); }
    public void handle(ObstructionMessage m) { add(m); }
    public void handle(CommentInfo m) { add(m); }
    public void handle(CommentInfoResponse m) { add(m); }
    public void handle(ResultMessage m) { add(m); }
    public void handle(ResultMsgIdMessage m) { add(m); }
    public void handle(ResultOptionMessage m) { add(m); }
    public void handle(ResultInfoMessage m) { add(m); }
    public void handle(OnlineUserInfo m) { add(m); }
    public void handle(PortStatusMessage m) { add(m); }
    public void handle(RoomNameMessage m) { add(m); }
    public void handle(ServerStatusPacket m) { add(m); }
    public void handle(StandbyPacket m) { add(m); }
    public void handle(StatusMessage m) { add(m); }
    /**
     * A reset is recorded as a plain string so that closed() can find it among the packet events.
     */
    public void reset() { add("closed"); }
    public EncryptSettings getListener() { return null; }

    /** Discovery events: found, changed, gone. */
    static final class Found { final CompanionUtilServerData s; Found(CompanionUtilServerData s) { this.s = s; } }
    static final class Changed { final CompanionUtilServerData s; Changed(CompanionUtilServerData s) { this.s = s; } }
    static final class Gone { final CompanionUtilServerData s; Gone(CompanionUtilServerData s) { this.s = s; } }

    public void onServerDiscovered(CompanionUtilServerData s) { add(new Found(s.copy())); }
    public void onServerUpdated(CompanionUtilServerData s) { add(new Changed(s.copy())); }
    public void onServerRemoved(CompanionUtilServerData s) { add(new Gone(s.copy())); }
    public String getHost() { return host; }

    /**
     * Takes the next String event, skipping packets, and fails if none comes within 5 seconds.
     */
    boolean closed() throws InterruptedException {
        return "closed".equals(await(String.class));
    }
}
