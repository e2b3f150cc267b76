/*
 * Routes one group of messages between the caller and the socket. onCommand turns a command ID and
 * its argument into bytes sent on the inherited connection. onPacket hands each received packet of
 * a known ID to the inherited callback. Commands -1 and 0 only change the inherited state field,
 * and neither sending nor forwarding reads that state, so a proc at -1 still passes traffic.
 */
package com.ralverio.companionutil;

// Message proc for PAccs
public class ProcPAccs extends Process {

    @Override
    final void onCommand(int CommandID, Object arg) {
        // For commands 700, 701 and 702 the argument must be the request class cast for that ID,
        // or the cast throws ClassCastException before anything is sent; unknown IDs are ignored.
        switch (CommandID) {
            case -1:
                state = -1;
                DebugLog.logInfo(TAG + " STATE_COMMAND_DISABLE");
                break;
            case 0:
                // Enable only moves a proc from -1 back to 0; from any other state the command
                // leaves state unchanged.
                if (state != -1) {
                    break;
                } else {
                    state = 0;

                    DebugLog.logInfo(TAG + " STATE_COMMAND_ENABLE");
                }
                break;
            case 700: {
                RequestIdMessage mto = (RequestIdMessage) arg;
                connection.send(mto.toBytes());
                DebugLog.logInfo(TAG + " packetPAccsStartRequest send");
                break;
            }
            case 701: {
                TypeInfoRequest mto = (TypeInfoRequest) arg;
                connection.send(mto.toBytes());
                DebugLog.logInfo(TAG + " packetPAccsEvent send");
                break;
            }
            case 702: {
                CommentPostRequest mto = (CommentPostRequest) arg;
                connection.send(mto.toBytes());
                DebugLog.logInfo(TAG + " packetPAccsSendCommentRequest send");
                break;
            }
            default:
                break;
        }
    }

    @Override
    final void onPacket(PacketBase basePacket) {
        // Each ID is paired with one packet class by cast, so a packet carrying that ID must be of
        // that class; other IDs are dropped without logging. TypeInfoRequest serves both as
        // outgoing command 701 and as incoming packet 56.
        switch (basePacket.getId()) {
            case 56: {
                TypeInfoRequest mfrom = (TypeInfoRequest) basePacket;
                DebugLog.logInfo("packetPAccsEvent:" + mfrom);
                callback.handle(mfrom);
                break;
            }
            case 54: {
                OnlineUserInfo mfrom = (OnlineUserInfo) basePacket;
                DebugLog.logInfo("packetPAccsNewComment:" + mfrom);
                callback.handle(mfrom);
                break;
            }
            case 53: {
                RoomNameMessage mfrom = (RoomNameMessage) basePacket;
                DebugLog.logInfo("packetPAccsStartResult:" + mfrom);
                callback.handle(mfrom);
                break;
            }
            case 59: {
                ResultMsgIdMessage mfrom = (ResultMsgIdMessage) basePacket;
                DebugLog.logInfo("packetPAccsSendCommentResult:" + mfrom);
                callback.handle(mfrom);
                break;
            }
            default:
                break;
        }
    }

    private static final String TAG = "dh";
}
