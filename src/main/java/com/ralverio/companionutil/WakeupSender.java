/*
 * Sends a text wake-up message over UDP to one address and port from a background thread. The
 * constructor builds the payload once from the credential and DeviceSettings. start opens a socket
 * with a 1-second timeout and launches the thread. stop sets the volatile stopped flag, waits for
 * the thread and closes the socket. The thread sends at most 15 packets, 2 seconds apart, then
 * only sleeps until stopped.
 */
package com.ralverio.companionutil;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class WakeupSender {
    /**
     * Volatile, so the sending thread sees stop's write at its next loop check.
     */
    private volatile boolean stopped = false;
    /**
     * Per instance, so each sender keeps the payload built from its own credential.
     */
    private byte[] packetBytes;
    private DatagramSocket socket = null;
    private WakeupThread sendThread = null;
    
	private String address;
    private int port;

	final class WakeupThread extends Thread {
        @Override
        public final void run() {
            // Caps sends at 15 per thread, about 30 seconds of traffic; later passes only sleep.
            int count = 15;
            try {
                while (!stopped) {
                    if (count > 0) {
                        count--;
                        // The address is resolved again on every send.
                        InetAddress addr_ponta = InetAddress.getByName(address);
                        DatagramPacket dgram = new DatagramPacket(packetBytes, packetBytes.length, addr_ponta, port);
                        DebugLog.logDebug("Send Wakeup");
                        socket.send(dgram);
                    }
                    sleep(2000);
                }
            } catch (Exception e) {
                // Any exception, including a failed lookup or send, ends the loop; this thread
                // then closes the socket itself.
                DebugLog.logDebug("WakeupSendThread.run() " + e.getClass());
            }
            if (socket != null) {
                socket.close();
            }
        }
    };
    
    public WakeupSender(String address_, int port_, String cred) {
    	this.address=address_;
    	this.port=port_;
        String model = "a";
        // Only the low four bits of the stored device port decide this value: port 16 (0x10) gives
        // "c", and port 17 gives "g".
        String app_type = ( ((DeviceSettings.getInstance().getPort() & 0x0f) == 0) ? "c" : "g");
        String responseString = 
        		  "WAKEUP * HTTP/1.1\n"
        		+ "client-type:" + "a" + "\n"
                + "auth-type:" + "C" + "\n"
                + "model:" + model + "\n"
                + "app-type:" + app_type + "\n"
                + "user-credential:" + cred + "\n"
                + "device-discovery-protocol-version:" + "00020020" + "\n";
        
        try {
            // Falls back to an empty payload if UTF-8 is reported as unsupported.
            packetBytes = responseString.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            DebugLog.logError("responseString is UnsupportedEncoding");
            packetBytes = new byte[0];
        }
    }


    synchronized void start() {
        DebugLog.logDebug("startWakeup");
        try {
            this.socket = new DatagramSocket();
            this.socket.setSoTimeout(1000);    // タイムアウト 1秒
        } catch (SocketException e) {
            DebugLog.logError("CompanionUtilWakeup.startWakeup() " + e.getClass());
        }
        this.stopped = false;
        this.sendThread = new WakeupThread();
        this.sendThread.start();
    }
    
    synchronized void stop() {
        DebugLog.logDebug("stopWakeup called");
        if ( this.stopped == true ) {
            DebugLog.logDebug("stopWakeup called twice (but no problem)");
            return;
        }
        this.stopped = true;
        try {
            // join may wait through the thread's current 2-second sleep. An interrupt is
            // swallowed, and the socket is still closed.
            this.sendThread.join();
        } catch (InterruptedException e) {
        }
        if (this.socket != null) {
            this.socket.close();
        }
        this.socket = null;
    }    
}
