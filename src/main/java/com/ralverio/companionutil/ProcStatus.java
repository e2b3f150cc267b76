/*
 * Keeps a heartbeat with the server. Command 10 sends the client flags built from
 * ConnectionSettings and FlagStore. A received packet with ID 18 is forwarded to the callback and
 * stamps lastStatusTime. When a later command 10 finds more than 60 seconds since that stamp, it
 * closes the connection.
 */
package com.ralverio.companionutil;

// Message proc for Status
public final class ProcStatus extends Process {

    @Override
    final void onCommand(int CommandID, Object arg) {
        switch (CommandID) {
            case -1:
                state = -1;

                DebugLog.logInfo("ProcStatus STATE_COMMAND_DISABLE");
                break;
            case 0:
                if (state != -1) {
                    break;
                } else {
                    state = 0;

                    DebugLog.logInfo("ProcStatus STATE_COMMAND_ENABLE");
                }
                break;
            case 10: {
                // Heartbeats go out only in state 0, so a proc at -1 neither sends nor checks the
                // timeout.
                if (state != 0) {
                    break;
                }

                DebugLog.logInfo("ProcStatus PacketClientStatus send");

                ConnectionSettings conf = ConnectionSettings.getInstance();
                int flags = FlagsMessage.combineFlags(conf.getEnabled(), FlagStore.getInstance().isVerbose());
                FlagsMessage mto = new FlagsMessage(flags);
                connection.send(mto.toBytes());

                // Zero means no stamp yet. Unless a status packet has already stamped the time,
                // the first send starts the clock instead of measuring against it.
                if (lastStatusTime == 0) {
                    lastStatusTime = System.currentTimeMillis();
                    break;
                }

                long t2 = System.currentTimeMillis();
                // Example: a stamp at 1000 ms and a send at 62001 ms give 61001, which is over
                // 60000, so the socket is closed. The flags have already been sent by then. The
                // current thread is passed so that close does not interrupt or join the caller.
                if ((t2 - lastStatusTime) > 60000L) {
                    SocketManager mgr = connection;
                    DebugLog.logInfo("Server Status Timeout");
                    mgr.close(Thread.currentThread());
                    break;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    final void onPacket(PacketBase basePacket) {
        if (basePacket.getId() != 18) {
            return;
        }
        ServerStatusPacket mfrom = (ServerStatusPacket) basePacket;

        lastStatusTime = System.currentTimeMillis();
        DebugLog.logInfo("procCommand recv, ID_SERVER_STATUS:" + mfrom.getFlags() + ":" + lastStatusTime);
        callback.handle(mfrom);
    }

    private long lastStatusTime = 0;
}
