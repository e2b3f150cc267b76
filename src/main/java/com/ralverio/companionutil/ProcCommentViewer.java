/*
 * Relays comment-viewer traffic: commands 100, 101 and 102 take a prebuilt message as payload and
 * send its bytes, and incoming packets 43, 44, 46 and 48 are cast and handed to the shared
 * callback. Commands 0 and -1 only switch the state between enabled (0) and disabled (-1); neither
 * the sends nor the packet handling check that state.
 */
package com.ralverio.companionutil;

public class ProcCommentViewer extends Process {

  @Override
  final void onCommand(int command, Object object) {
    switch(command) {
    case 0:
      // Enabling acts only from the disabled state, so a repeated 0 leaves any other state value
      // as it is.
      if(state == -1) {
        state = 0;
        DebugLog.logInfo(TAG + " STATE_COMMAND_ENABLE");
      }
      break;
    case -1:
      state = -1;
      DebugLog.logInfo(TAG + " STATE_COMMAND_DISABLE");
      break;
    case 100:
      // The payload must be the matching message type, or the cast throws ClassCastException; the
      // send result is ignored.
      SimpleIdRequest request = (SimpleIdRequest) object;
      connection.send(request.toBytes());
      DebugLog.logInfo(TAG + " packetCommentViewerStartRequest send");
      break;
    case 101:
      TypeInfoMessage event = (TypeInfoMessage) object;
      connection.send(event.toBytes());
      DebugLog.logInfo(TAG + " packetCommentViewerEvent send");
      break;
    case 102:
      SetCommentRequest send = (SetCommentRequest) object;
      connection.send(send.toBytes());
      DebugLog.logInfo(TAG + " packetCommentViewerSendComment send");
      break;
    }
  }

  @Override
  final void onPacket(PacketBase packet) {
    CommentInfoResponse commentInfoResponse;
    CommentInfo commentViewerNewComment;
    TypeInfoMessage eventMessage;
    ResultInfoMessage result;
    
    switch(packet.getId()){
    case 44:
      commentViewerNewComment = (CommentInfo) packet;
      DebugLog.logInfo("packetCommentViewerNewComment:" + commentViewerNewComment);
      this.callback.handle(commentViewerNewComment);
      break;
    case 43:
      result = (ResultInfoMessage) packet;
      DebugLog.logInfo("packetCommentViewerStartResult:" + result);
      this.callback.handle(result);
      break;
    case 48:
      eventMessage = (TypeInfoMessage) packet;
      DebugLog.logInfo("packetCommentViewerEvent:" + eventMessage);
      this.callback.handle(eventMessage);
      break;
    case 46:
      commentInfoResponse = (CommentInfoResponse) packet;
      DebugLog.logInfo("packetCommentViewerNewCommentHalf:" + commentInfoResponse);
      this.callback.handle(commentInfoResponse);
      break;
    }
  }

  private static final String		TAG										= "dd";
}
