/*
 * Runs the on-screen keyboard exchange: command 400 sends a start request and sets state 1, and
 * start result 13 moves to state 2. In state 2, commands 401 and 402 send text and control
 * messages, and incoming packets 14 and 16 go to the callback. Command 402 ends the session by
 * returning to 0, and 0 and -1 enable and disable.
 */
package com.ralverio.companionutil;

public final class ProcOsk extends Process {

  @Override
  final void onCommand(int command, Object object) {
    HeaderOnlyMessage oskStartRequest;
    TextEditMessage oskChangeStrings;
    TokenRequest oskChangeOption;
    switch(command) {
    case 0:
      if(state == -1) {
        state = 0;
        DebugLog.logInfo(TAG + " STATE_COMMAND_ENABLE");
      }
      break;
    case -1:
      state = -1;
      DebugLog.logInfo(TAG + " STATE_COMMAND_DISABLE");
      break;
    case 400:
      // Starting does not check the state, so a 400 sent while disabled or mid-session resets the
      // state to waiting.
      oskStartRequest = new HeaderOnlyMessage();
      connection.send(oskStartRequest.toBytes());
      DebugLog.logInfo(TAG + " packetOSKStartRequest send");
      state = 1;
      break;
    case 401:
      if(state == 2) {
        oskChangeStrings = (TextEditMessage) object; 
        DebugLog.logInfo("COMMAND_CHANGE_STRING " + oskChangeStrings);
        connection.send(oskChangeStrings.toBytes());
      }
      break;
    case 402:
      if(state == 2) {
        oskChangeOption = (TokenRequest) object;
        connection.send(oskChangeOption.toBytes());
        DebugLog.logInfo(TAG + " packetOSKControl send");
        // After this send, later 14 and 16 packets are logged as illegal until a new 400 and start
        // result.
        state = 0;
      }
      break;
    }
  }

  @Override
  final void onPacket(PacketBase packet) {
    TextInputResponse startResult;
    TextEditMessage oskChangeStrings;
    TokenRequest oskControl;
    switch(packet.getId()){
    case 13:
      if(state == 1) {
        startResult = (TextInputResponse) packet;
        DebugLog.logInfo("packetOSKStartResult" + startResult);
        // The state changes before the callback, so a handler that answers with 401 or 402 from
        // inside it already finds state 2.
        state = 2;
        callback.handle(startResult);
      } else {
        DebugLog.logWarning("packetOSKStartResult recv, but state illegal[" + state + "]");
      }
      break;
    case 14:
      if(state == 2) {
        oskChangeStrings = (TextEditMessage) packet;
        DebugLog.logInfo("packetOSKChangeStrings" + oskChangeStrings);
        callback.handle(oskChangeStrings);
      } else {
        DebugLog.logWarning("packetOSKChangeStrings recv, but state illegal[" + state + "]");
      }
      break;
    case 16:
      if(state == 2) {
        oskControl = (TokenRequest) packet;
        DebugLog.logInfo("packetOSKControl recv option [" + oskControl.getValue() + "]");
        callback.handle(oskControl);
      } else {
        DebugLog.logWarning("packetOSKControl recv, but state illegal[" + state + "]");
      }
      break;
    }
  }

  private static final String			TAG											= "ProcOsk";

}
