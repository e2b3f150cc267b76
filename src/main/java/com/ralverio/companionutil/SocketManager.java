/*
 * Owns one TCP connection and the reader and writer wrapped around it. connect opens the socket
 * with retries and builds inputReader and outputWriter, so the key setters, setEncryptMode, send
 * and receive all depend on a successful connect first. close tears down in a fixed order:
 * interrupt the worker threads, close the socket, join those threads, send command -2 to each
 * Process in processors, then reset the listener. socketState, threads, processors and
 * connectionListener are supplied from outside, and close and shutdownOutput read them.
 */
package com.ralverio.companionutil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

// Socket impl class
public final class SocketManager {
    /**
     * The monitor is started against the host on the discovery port (987) and is stopped once
     * connect finishes, whether it succeeds or not.
     */
    SocketManager(String host, int port) {
        this.host = host;
        this.port = port;
        this.encryptKey = null;
        this.encryptIv = null;
        this.decryptKey = null;
        this.decryptIv = null;
        // This records that connect has been tried, not that it succeeded.
        this.connected = false;

        monitor = new ConnectionMonitor(host, ServerDiscoverer.discoveryPort);
        monitor.start();
    }

    final void setConnectionListener(PacketHandler listener) {
        this.connectionListener = listener;
    }

    final void setSocketState(SocketState l) {
        this.socketState = l;
    }

    final void setEncryptSettings(EncryptSettings settings) {
        encryptSettings = settings;
    }

    // サーバーソケットを閉じる
    final void close(Thread arg_thread) {
        // The stack trace is only written to the debug log to show which code asked for the close;
        // it does not change what happens.
        Throwable th = new Throwable();
        for (StackTraceElement e : th.getStackTrace()) {
            DebugLog.logDebug("  " + e.getClassName() + "#" + e.getMethodName() + "(" + e.getLineNumber() + ")");
        }

        if (this.socketState == null) {
            DebugLog.logDebug("SocketManager not ready");
            return;
        }

        // beginClose decides whether this call may go on; when it returns false, nothing is torn
        // down.
        if (this.socketState.beginClose() == false) {
            return;
        }

        DebugLog.logInfo("SocketManager close start.");

        if (this.socket == null) {
            DebugLog.logDebug("SocketManager close already called");
            return;
        }

        // The calling thread is skipped here and in the joins below, because a thread that joins
        // itself waits forever. ProcStatus passes Thread.currentThread() when it closes from its
        // own command handling.
        for (Thread i : threads) {
            if (i != arg_thread) {
                DebugLog.logDebug("thread.interrupt():" + i.getName());
                i.interrupt();
            }
        }

        // Closing the socket unblocks threads stuck in a blocking socket read, which an interrupt
        // alone does not do, so the joins below can return.
        try {
            if (this.socket != null) {
                this.socket.close();
                DebugLog.logInfo("socket close");
            }
        } catch (java.io.IOException e) {
            DebugLog.logError(e.getClass() + ":" + e.getMessage());
        }

        for (Thread i : threads) {
            if (i != arg_thread) {
                try {
                    DebugLog.logDebug("thread.join():" + i.getName());
                    i.join();
                } catch (java.lang.InterruptedException e) {
                    DebugLog.logError("stopSession InterruptedException = " + e.getMessage());
                }
            }
        }

        // Processes get -2 only after the worker threads have stopped; ProcStandby uses it to
        // report a waiting request as failed.
        for (Process p : processors) {
            p.onCommand(-2, null);
        }

        // connectionListener must have been set by now.
        this.connectionListener.reset();

        DebugLog.logInfo("SocketManager close end.");
    }

    final void setThreads(ArrayList<Thread> arg) {
        this.threads = arg;
    }

    // 暗号化モードに設定（引数に関わらず、強制オフでなければ常に有効にする）
    final void setEncryptMode(boolean encryptMode) {
        DebugLog.logInfo("SocketManager setEncryptMode[true]");

        // Encryption is forced off only when settings exist, are disabled and are not locked; in
        // every other case it is switched on, whatever the argument.
        if (encryptSettings != null && !encryptSettings.isEncryptEnabled() && !encryptSettings.isEncryptLocked()) {
            encryptMode = false;
            this.inputReader.setEncryptMode(encryptMode);
            this.outputWriter.setEncryptMode(encryptMode);
            DebugLog.logWarning("EncryptMode Force off");
            return;
        }
        this.inputReader.setEncryptMode(true);
        this.outputWriter.setEncryptMode(true);
    }

    // 暗号キー・IVを設定
    final void setEncryptKeys(byte[] keys, byte[] iv) {
        // The keys stay in the fields even when the writer rejects them, because a PacketException
        // is only logged. This needs a successful connect first, since outputWriter is created
        // there and is null before.
        this.encryptKey = keys;
        this.encryptIv = iv;

        try {
            this.outputWriter.setKeys(this.encryptKey, this.encryptIv);
        } catch (PacketException e) {
            DebugLog.logError(e.getClass() + ":" + e.getMessage());
        }
    }

    // サーバーソケットを開いて接続
    final boolean connect() {
        // The whole connect runs under the object lock, so a second caller waits for the first
        // attempt to finish and then takes the already-called branch.
        synchronized (this) {
            if (connected) {
                // A later call never retries. It returns true if an earlier attempt left a socket
                // in place, and false if that attempt failed and cleared it.
                if (socket == null) {
                    DebugLog.logDebug("SocketManager connect already called result = false");
                    return false;
                } else {
                    DebugLog.logDebug("SocketManager connect already called result = true");
                    return true;
                }
            }
            connected = true;
            DebugLog.logInfo("SocketManager connect start");

            int cnt = 0;

            // 25秒以内、または、5回以内のいずれかを越えたら失敗とする
            long connectStartTime = System.currentTimeMillis();
            long connectEndTime = connectStartTime;

            boolean isSuccess = false;
            // cnt is raised before the test, so attempts 1 to 5 run and the sixth test ends the
            // loop. Time is measured up to the end of the last failure, before the pause, so a
            // fifth attempt may start near 24 s and run past 25 s. Example: if every connect times
            // out at 5 s, failures end at 5, 11, 17, 23 and 29 s.
            for (; ; ) {
                // 25秒を超えた or 5回を超えたら終了
                if (((connectEndTime - connectStartTime) >= 25000L)
                        || ++cnt > 5) {
                    break;
                }

                // 2回目以降の接続の場合は、一秒まつ
                try {
                    // connectEndTime changes only after a failed attempt, so the first pass skips
                    // the pause.
                    if (connectStartTime != connectEndTime) {
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e) {
                    DebugLog.logInfo("SOCKET_CONNECT_RETRY SLEEP Interrupted)");
                    // An interrupt during the pause ends connecting as a failure.
                    break;
                }

                // Each attempt uses a new Socket, because a failed one is closed below and cannot
                // connect again.
                socket = new Socket();
                String reason = "can not connect socket (IOException)";
                try {
                    InetSocketAddress socketAddress = new InetSocketAddress(this.host, this.port);

                    // Each attempt waits at most 5000 ms. SocketTimeoutException is caught before
                    // the IOException it extends, so that case logs "connect timeout".
                    socket.connect(socketAddress, 5000);

                    DebugLog.logInfo("socket.connect done");

                    // 入出力ストリームを作成

                    this.inputReader = new DebugLog(this.socket.getInputStream());
                    // The reader and writer are created only here, and stay null if no attempt
                    // succeeds.
                    this.outputWriter = new OutputCipher(this.socket.getOutputStream());
                    isSuccess = true;
                    break;
                } catch (java.net.SocketTimeoutException e) {
                    reason = "connect timeout";
                } catch (java.io.IOException e) {
                }

                DebugLog.logError(reason);

                try {
                    this.socket.close();
                } catch (java.io.IOException e) {
                    DebugLog.logError("socket.close (IOException)");
                }
                connectEndTime = System.currentTimeMillis();
            }

            if (!isSuccess) {
                // Clearing the socket on failure is what makes later connect calls return false
                // and isAlive report false.
                socket = null;
            }

            monitor.stop();

            return isSuccess;
        }
    }

    // socket から読み込むメソッド
    final int receive(byte[] buffer) {
        // receive and send never throw: every exception is logged and becomes -1, so callers must
        // treat a negative count as failure.
        try {
            return this.inputReader.read(buffer);
        } catch (PacketException e) {
            DebugLog.logError(e.getClass() + ":" + e.getMessage());
        } catch (IOException e) {
            DebugLog.logError(e.getClass() + ":" + e.getMessage());
        } catch (Exception e) {
            DebugLog.logError(e.getClass() + ":" + e.getMessage());
        }
        return -1;
    }

    // socket へ send するメソッド
    final int send(byte[] arg) {
        try {
            return this.outputWriter.write(arg);
        } catch (IOException e) {
            DebugLog.logError(e.getClass() + ":" + e.getMessage());
        } catch (PacketException e) {
            DebugLog.logError(e.getClass() + ":" + e.getMessage());
        } catch (Exception e) {
            DebugLog.logError(e.getClass() + ":" + e.getMessage());
        }
        return -1;
    }

    // 復号キー・IVを設定
    final void setDecryptKeys(byte[] keys, byte[] iv) {
        this.decryptKey = keys;
        this.decryptIv = iv;
        try {
            // Like setEncryptKeys, this needs inputReader from a successful connect; a rejected
            // key is logged and still kept in the fields.
            this.inputReader.setKeys(this.decryptKey, this.decryptIv);
        } catch (PacketException e) {
            DebugLog.logError(e.getClass() + ":" + e.getMessage());
        }
    }

    // socket のステータス確認
    final boolean isAlive() {
        DebugLog.logDebug("SocketManager isAlive");
        String reason = "isSocketAlive not connected";
        // true needs all three: a socket, not closed, and connected. A socket that was never
        // connected falls through with the default reason.
        if (this.socket == null) {
            reason = "isSocketAlive socket null";
        } else if (this.socket.isClosed()) {
            reason = "isSocketAlive socket closed";
        } else if (this.socket.isConnected()) {
            DebugLog.logDebug("isSocketAlive connected");
            return true;
        }
        DebugLog.logDebug(reason);
        return false;
    }

    // socketを切断
    final void shutdownOutput() {
        Throwable th = new Throwable();
        for (StackTraceElement e : th.getStackTrace()) {
            DebugLog.logDebug("  " + e.getClassName() + "#" + e.getMethodName() + "(" + e.getLineNumber() + ")");
        }

        if (this.socketState == null) {
            DebugLog.logDebug("SocketManager not ready");
            return;
        }

        // Unlike close, this only shuts the sending side, so the socket can still be read. It does
        // nothing if socketState is missing or reports closed, or if output is already shut down.
        if (this.socketState.isClosed()) {
            DebugLog.logDebug("SocketManager already close");
            return;
        }

        try {
            if (this.socket != null && !this.socket.isOutputShutdown()) {
                this.socket.shutdownOutput();
                DebugLog.logInfo("socket shutdownOutput");
            }
        } catch (java.io.IOException e) {
            DebugLog.logError(e.getClass() + ":" + e.getMessage());
        }
    }

    private PacketHandler connectionListener;
    private EncryptSettings encryptSettings;

    private String host;
    private int port;
    /**
     * Set on the first connect and never cleared, so the retry loop runs at most once per
     * instance.
     */
    private boolean connected;
    private ConnectionMonitor monitor;
    private Socket socket = null;
    private byte[] encryptKey;
    private byte[] encryptIv;
    private byte[] decryptKey;
    private byte[] decryptIv;
    /**
     * Threads that close interrupts and joins; the list is set through setThreads and must be set
     * before close runs.
     */
    private ArrayList<Thread> threads = null;
    private SocketState socketState;

    /**
     * Created in connect around the socket input stream; receive reads through it, and
     * setDecryptKeys and setEncryptMode configure it.
     */
    private DebugLog inputReader = null;
    private OutputCipher outputWriter = null;

    /**
     * Assigned from outside, with no setter; close sends command -2 to each entry, so the list
     * must be non-null by then.
     */
    ArrayList<Process> processors;
}
