package com.ralverio.companionutil;

public class ProcCommentViewer extends Process {

  @Override
  final void onCommand(int command, Object object) {
    // State -1 means disabled; the enable command only lifts that state and never resets an active
    // one.
    switch(command) {
    case 0:
      if(state == -1) {
        state = 0;
        AppLogger.info(TAG + " STATE_COMMAND_ENABLE");
      }
      break;
    case -1:
      state = -1;
      AppLogger.info(TAG + " STATE_COMMAND_DISABLE");
      break;
    // The start, event and comment sends run in any state, including disabled, and ignore the send
    // result.
    case 100:
      PacketCommentViewerStartRequest request = (PacketCommentViewerStartRequest) object;
      connection.send(request.toBytes());
      AppLogger.info(TAG + " packetCommentViewerStartRequest send");
      break;
    case 101:
      PacketCommentViewerEvent event = (PacketCommentViewerEvent) object;
      connection.send(event.toBytes());
      AppLogger.info(TAG + " packetCommentViewerEvent send");
      break;
    case 102:
      PacketCommentViewerSendComment send = (PacketCommentViewerSendComment) object;
      connection.send(send.toBytes());
      AppLogger.info(TAG + " packetCommentViewerSendComment send");
      break;
    }
  }

  @Override
  final void onPacket(PacketBase packet) {
    CommentInfoResponse commentInfoResponse;
    PacketCommentViewerNewComment commentViewerNewComment;
    PacketCommentViewerEvent eventMessage;
    ResultInfoMessage result;
    
    // Packets with other ids are silently ignored by this processor.
    switch(packet.getId()){
    case 44:
      commentViewerNewComment = (PacketCommentViewerNewComment) packet;
      AppLogger.info("packetCommentViewerNewComment:" + commentViewerNewComment);
      this.callback.handle(commentViewerNewComment);
      break;
    case 43:
      result = (ResultInfoMessage) packet;
      AppLogger.info("packetCommentViewerStartResult:" + result);
      this.callback.handle(result);
      break;
    case 48:
      eventMessage = (PacketCommentViewerEvent) packet;
      AppLogger.info("packetCommentViewerEvent:" + eventMessage);
      this.callback.handle(eventMessage);
      break;
    case 46:
      commentInfoResponse = (CommentInfoResponse) packet;
      AppLogger.info("packetCommentViewerNewCommentHalf:" + commentInfoResponse);
      this.callback.handle(commentInfoResponse);
      break;
    }
  }

  private static final String		TAG										= "dd";
}
