/*
 * Sends a fixed 61-byte LAUNCH text as a UDP datagram to one host over and over. start opens a
 * socket with a one-second receive timeout and starts a thread that sends and then sleeps two
 * seconds, until stop sets the running flag. stop waits for the thread to end and then closes the
 * socket, which the thread also closes on its way out. The no-argument constructor leaves the host
 * and port unset, so start needs an instance built with the two-argument constructor.
 */
package com.ralverio.companionutil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * 指定ホストへ LAUNCH パケットを UDP で定期的に送信するクラスです.<br>
 */
public class ConnectionMonitor {
    private DatagramSocket socket = null;
    private String host;
    private int port;
    private LaunchSendThread sendThread = null;
    /**
     * The field is volatile so the sending thread sees the write made by stop on another thread.
     * The loop runs while it is false, and stop sets it to true to end the loop.
     */
    private volatile boolean running = false;

    /**
     * コンストラクタ.<br>
     */
    public ConnectionMonitor() {
    }

    /**
     * コンストラクタ. ポートは常に 987 を使用する.
     *
     * @param host ホスト
     * @param port ポート
     */
    public ConnectionMonitor(String host, int port) {
        DebugLog.logVerbose("Call Launch constructor");
        this.host = host;
        // The port argument is not used; the discovery port (987) is always the port.
        this.port = ServerDiscoverer.discoveryPort;
    }

    /**
     * ソケットを開き、送信スレッドを起動します.
     */
    public final void start() {
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(1000);
        } catch (SocketException e) {
            // A failed socket creation is only logged. The thread still starts, and its first send
            // on the null socket throws, which the thread's catch ends.
            DebugLog.logDebug("startLaunch Exception[" + e.getClass() + "]");
        }

        sendThread = new LaunchSendThread();
        sendThread.start();

    }

    /**
     * 送信スレッドを停止し、ソケットを閉じます.
     */
    public final void stop() {
        // Setting the flag ends the loop after the current sleep, so the join can block for about
        // two seconds.
        running = true;

        try {
            sendThread.join();
        } catch (InterruptedException e) {
            // nop.
        }

        if (socket != null) {
            socket.close();
        }
    }

    /**
     * LAUNCH パケットを送信するスレッド.
     */
    final class LaunchSendThread extends Thread {
        @Override
        public final void run() {
            try {
                while (!running) {
                    // 2sおき
                    byte[] buffer = {'L', 'A', 'U', 'N', 'C', 'H', ' ', '*', ' ', 'H', 'T', 'T',
                            'P', '/', '1', '.', '1', '\n', 'd', 'e', 'v', 'i', 'c', 'e', '-', 'd',
                            'i', 's', 'c', 'o', 'v', 'e', 'r', 'y', '-', 'p', 'r', 'o', 't', 'o',
                            'c', 'o', 'l', '-', 'v', 'e', 'r', 's', 'i', 'o', 'n', ':', '0', '0',
                            '0', '2', '0', '0', '2', '0', '\n'};
                    InetAddress addr = InetAddress.getByName(host);
                    // The length 61 covers the whole buffer, and the host name is resolved again
                    // on every pass.
                    DatagramPacket dp = new DatagramPacket(buffer, 61, addr, port);
                    socket.send(dp);
                    sleep(2000);
                }
            } catch (Exception ex) {
                DebugLog.logError("LaunchSendThread.run() " + ex.getClass());
            }

            // The socket is closed here and again by stop; DatagramSocket.close has no effect on a
            // socket that is already closed.
            if (socket != null) {
                socket.close();
            }
        }
    }
}
