/*
 * Handles the remote-control messages. Command 500 sends the bytes of a PairRequest argument on
 * the inherited connection, and a received packet with ID 24 is cast to StatusMessage and passed
 * to the inherited callback. Commands -1 and 0 move the inherited state between -1 and 0, but
 * neither the send nor the forward checks that state.
 */
package com.ralverio.companionutil;

// Message proc for Remote Control
public final class ProcRemoteControl extends Process {

    @Override
    final void onCommand(int CommandID, Object arg) {
        switch (CommandID) {
            case -1:
                state = -1;

                DebugLog.logInfo("ProcRemoteControl STATE_COMMAND_DISABLE");
                break;
            case 0:
                if (state != -1) {
                    break;
                } else {
                    state = 0;

                    DebugLog.logInfo("ProcRemoteControl STATE_COMMAND_ENABLE");
                }
                break;
            case 500: {
                PairRequest mto = (PairRequest) arg;
                connection.send(mto.toBytes());
                DebugLog.logInfo("ProcRemoteControl packetRemoteControlStatus send");
                break;
            }
            default:
                break;
        }
    }

    @Override
    final void onPacket(PacketBase basePacket) {
        // Any packet ID other than 24 is ignored.
        if (basePacket.getId() == 24) {
            StatusMessage mfrom = (StatusMessage) basePacket;
            DebugLog.logInfo("packetScreenStatus recv[" + mfrom + "]");
            callback.handle(mfrom);
        }
    }
}
