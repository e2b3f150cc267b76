/*
 * Declares one handle overload per incoming message or packet type, so a caller holding a concrete
 * type reaches the matching method through compile-time overload resolution. Implementations also
 * expose reset and an EncryptSettings object through getListener.
 */
package com.ralverio.companionutil;

public interface PacketHandler {
    void handle(IdRequest message);

    void handle(TokenRequest message);

    void handle(TextInputResponse message);

    void handle(TypeInfoRequest message);

    void handle(TypeInfoMessage message);

    void handle(TextEditMessage message);

    void handle(ObstructionMessage message);

    void handle(CommentInfo message);

    void handle(CommentInfoResponse commentInfoResponse);

    void handle(ResultMessage message);

    void handle(ResultMsgIdMessage message);

    void handle(ResultOptionMessage message);

    void handle(ResultInfoMessage message);

    void handle(OnlineUserInfo message);

    void handle(PortStatusMessage message);

    void handle(RoomNameMessage message);

    void handle(ServerStatusPacket packet);

    void handle(StandbyPacket packet);

    void handle(StatusMessage message);

    void reset();

    EncryptSettings getListener();
}
