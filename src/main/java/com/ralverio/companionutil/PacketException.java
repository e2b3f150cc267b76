package com.ralverio.companionutil;

// Exception raised by packet stream operations
public class PacketException extends Exception {
    /**
     * Carries only a message and no cause.
     */
    PacketException(String msg) {
        super(msg);
    }
}
