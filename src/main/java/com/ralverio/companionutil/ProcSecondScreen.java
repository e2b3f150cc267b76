/*
 * Only receives: packets with ID 22 are cast to PortStatusMessage and passed to the inherited
 * callback, and no command sends anything. Command -1 sets the inherited state to -1, and command
 * 0 moves it from -1 back to 0 and from no other value.
 */
package com.ralverio.companionutil;

// Message proc for Second Screen
public final class ProcSecondScreen extends Process {

    @Override
    final void onCommand(int CommandID, Object arg) {
        switch (CommandID) {
            case -1:
                state = -1;

                DebugLog.logInfo("ProcSecondScreen STATE_COMMAND_DISABLE");
                break;
            case 0:
                if (state != -1) {
                    break;
                }
                state = 0;

                DebugLog.logInfo("ProcSecondScreen STATE_COMMAND_ENABLE");
                break;
            default:
                break;
        }
    }

    @Override
    final void onPacket(PacketBase basePacket) {
        if (basePacket.getId() == 22) {
            PortStatusMessage mfrom = (PortStatusMessage) basePacket;
            DebugLog.logInfo("packetHttpdStatus recv[" + mfrom + "]");
            callback.handle(mfrom);
        }
    }
}
