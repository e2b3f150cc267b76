/*
 * Parses a 148-byte type 53 packet: a result int at 8, a 128-byte room name from 12 to 140 and an
 * info int at 140. Bytes 144 to 147 are not read.
 */
package com.ralverio.companionutil;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RoomNameMessage extends PacketBase {

    private String roomName;

    public RoomNameMessage(ByteBuffer buffer) throws CompanionException {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        this.buffer = buffer;
        super.checkHeader();
        super.checkExactLength(148);
        super.checkId(53);
        roomName = readString(12, 128);
    }

    public int getResult() {
        return buffer.getInt(8);
    }

    public String getRoomName() {
        return roomName;
    }

    public int getInfo() {
        return buffer.getInt(140);
    }

    public int getInfoType() {
        // Keeps bits 3 to 7 of info, so info 75 gives 9, because 75 >>> 3 is 9.
        return (getInfo() >>> 3) & 0x1F;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("getResult[" + getResult() + "],");
        sb.append("getRoomName[" + roomName + "],");
        sb.append("getInfo[" + getInfo() + "]");
        return sb.toString();
    }

}
