/*
 * Runs a boot-request exchange: command 200 or 201 sends a request and sets state 1, and the next
 * result packet (11 or 37) that arrives in that state goes to the callback and returns the state
 * to 0. Failures, meaning a send that reports zero or less, a CompanionException, or the socket
 * closing while the state is 1, reach the callback with code 2051 and also return to 0. Commands 0
 * and -1 enable and disable, and 203 drops a pending wait without notifying anyone.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;

public final class ProcGameBoot extends Process { 
  private static final String	TAG										= "ProcGameBoot";

  @Override
  final void onCommand(int newState, Object object) {
    try {
      switch(newState) {
        case 0:
        if(this.state == -1) {
          this.state = newState;
          DebugLog.logInfo(TAG + " STATE_COMMAND_ENABLE");
        }
        break;
        case -1:
        this.state = newState;
        DebugLog.logInfo(TAG + " STATE_COMMAND_DISABLE");
        break;
        case -2:
        DebugLog.logInfo(TAG + " COMMAND_SOCKET_CLOSE(" + this.state + ")");
        if(this.state == 1) {
          callback.handle(new ResultMessage(2051));
          state = 0;
        }
        break;
        case 200:
        // Here the payload is a raw list that gets wrapped into the request; with 201 the caller
        // builds the request itself.
        ArrayList titleIdsRequest = (ArrayList) object;
        TitleIdsRequest request = new TitleIdsRequest(titleIdsRequest);
        if(connection.send(request.toBytes()) > 0) {
          this.state = 1;
          DebugLog.logInfo(TAG + " packetBootRequest send");
        } else {
          DebugLog.logWarning(TAG + " packetBootRequest send fail");
          callback.handle(new ResultMessage(2051));
          state = 0;
        }
        break;
        case 201:
        TitleIdsWithFlagsRequest bootRequest2 = (TitleIdsWithFlagsRequest) object;
        if(connection.send(bootRequest2.toBytes()) > 0) {
          this.state = 1;
          DebugLog.logInfo(TAG + " packetBootRequest2 send");
        } else {
          DebugLog.logWarning(TAG + " packetBootRequest2 send fail");
          // This failure uses ObstructionMessage, the same type that result packet 37 delivers for
          // this request, while the failures of 200 use ResultMessage, as packet 11 does.
          callback.handle(new ObstructionMessage(2051));
          this.state = 0;
        }
        break;
        case 204:
        RequestPacket dialogRequest = (RequestPacket) object;
        if(connection.send(dialogRequest.toBytes()) > 0) {
          DebugLog.logInfo(TAG + " packetBootDialogControl send");
        } else {
          DebugLog.logWarning(TAG + " packetBootDialogControl send fail");
        }
        break;
        case 203:
        DebugLog.logInfo(TAG + " COMMAND_GAME_BOOT_RESET(" + this.state + ")");
        if(this.state == 1) {
          this.state = 0;
        }
        break;
      }
    } catch(CompanionException e) {
      DebugLog.logWarning(e.getClass() + ":" + e.getMessage());
      // Only the two boot requests report a failure; exceptions from other commands are only
      // logged.
      if(newState == 200) {
        callback.handle(new ResultMessage(2051));
        state = 0;
      } else if(newState == 201) {
        callback.handle(new ObstructionMessage(2051));
        state = 0;
      }
    }
  }

  @Override
  final void onPacket(PacketBase packet) {
    ResultMessage result;
    ObstructionMessage result2;
    switch(packet.getId()){
    case 11:
      // A result that arrives outside state 1, such as after a reset by 203, is logged and
      // dropped.
      if(this.state == 1) {
        result = (ResultMessage) packet;
        DebugLog.logInfo("packetBootResult recv[" + result.getResult() + "]");
        callback.handle(result);
        state = 0;
      } else {
        DebugLog.logWarning("packetBootResult recv, but state illegal[" + this.state + "]");
      }
      break;
    case 37:
      if(this.state == 1) {
        result2 = (ObstructionMessage) packet;
        DebugLog.logInfo("packetBootResult2 recv[" + result2.getResult() + "]");
        callback.handle(result2);
        state = 0;
      } else {
        DebugLog.logWarning("packetBootResult2 recv, but state illegal[" + this.state + "]");
      }
      break;
    }
  }

}
