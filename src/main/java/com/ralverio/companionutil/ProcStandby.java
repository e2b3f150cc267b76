/*
 * Tracks one standby request at a time, using the inherited state value 1 to mean a request is
 * waiting. Command 600 sends the request, sets state 1 and may start a timer. The first of these
 * to see state 1 reports to the callback and drops state to 0: a result packet with ID 27, the
 * timer expiring, or a socket close (command -2). Later arrivals then find 0 and stay silent.
 * Command 601 clears the wait and the timer without reporting.
 */
package com.ralverio.companionutil;

import java.util.Timer;
import java.util.TimerTask;

// Message proc for Standby
public final class ProcStandby extends Process {

    /**
     * The callback gets code 2050 from the timer path and code 2051 from a failed send or a socket
     * close, while a real result is forwarded as received.
     */
    @Override
    final void onCommand(int CommandID, Object arg) {
        switch (CommandID) {
            case -1:
                // Cancelling before disabling stops the timer thread, so no expiry runs after the
                // proc is turned off.
                cancelTimer();

                state = -1;

                DebugLog.logInfo("ProcStandby STATE_COMMAND_DISABLE");
                break;
            case 0:
                if (state != -1) {
                    break;
                }
                state = 0;

                DebugLog.logInfo("ProcStandby STATE_COMMAND_ENABLE");
                break;
            case 600: {
                BasicRequestPacket mto = new BasicRequestPacket();
                // Only a byte count above zero counts as sent; SocketManager.send turns any
                // exception into -1, which lands in the failure branch.
                if (connection.send(mto.toBytes()) > 0) {
                    DebugLog.logInfo("ProcStandby packetStandbyRequest send");
                    state = 1;
                    // The argument must be a Long holding the wait in milliseconds, as
                    // Timer.schedule takes it. Zero or less starts no timer, so the request stays
                    // open until a result, a close or a reset. Example: 5000 reports 2050 five
                    // seconds later unless a result packet arrives first.
                    long expires = (Long) arg;
                    try {
                        // Any earlier timer is cancelled first, so a repeated request is not cut
                        // short by the previous request's expiry.
                        cancelTimer();
                        if (expires > 0) {
                            timer = new Timer();
                            // a TimerTask can only be scheduled once, so each request gets a new one
                            timer.schedule(createTimerTask(), expires);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    DebugLog.logWarning("ProcStandby packetStandbyRequest send fail");
                    callback.handle(new StandbyPacket(2051));
                    state = 0;
                }
                break;
            }
            case -2: {
                DebugLog.logInfo("ProcStandby COMMAND_SOCKET_CLOSE(" + state + ")");
                cancelTimer();
                // On socket close only a request still waiting is reported as failed; an idle or
                // disabled proc reports nothing.
                if (state == 1) {
                    callback.handle(new StandbyPacket(2051));
                    state = 0;
                }
                break;
            }
            case 601: {
                DebugLog.logInfo("ProcStandby COMMAND_STANDBY_RESET(" + state + ")");
                cancelTimer();
                if (state == 1) {
                    state = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    final void onPacket(PacketBase basePacket) {
        if (basePacket.getId() != 27) {
            return;
        }
        cancelTimer();
        // A result that arrives when nothing is waiting is logged and dropped, for example after
        // the timer has already reported 2050.
        if (state == 1) {
            StandbyPacket mfrom = (StandbyPacket) basePacket;
            DebugLog.logInfo("packetStandbyResult recv[" + mfrom.getStandbyValue() + "]");
            callback.handle(mfrom);
            state = 0;
        } else {
            DebugLog.logWarning("packetStandbyResult recv, but state illegal[" + state + "]");
        }
    }

    /**
     * Timer.cancel ends the timer thread and discards scheduled tasks; the field is cleared even
     * if cancel throws, so every later call starts from null.
     */
    private void cancelTimer() {
        try {
            if (timer != null) {
                timer.cancel();
            }
        } catch (Exception e) {
        }
        timer = null;
    }

    private TimerTask createTimerTask() {
        return new TimerTask() {
            @Override
            public final void run() {
                DebugLog.logWarning("packetStandbyResult standbyTimer is up.[" + ProcStandby.this.state + "]");
                cancelTimer();
                // This runs on the timer's own thread and reports only if no result, close or
                // reset has already moved state off 1.
                if (ProcStandby.this.state == 1) {
                    ProcStandby.this.state = 0;
                    callback.handle(new StandbyPacket(2050));
                }
            }
        };
    }

    /**
     * Non-null only while a request with a positive wait is pending. Each request gets a fresh
     * Timer because a cancelled Timer cannot schedule again.
     */
    private Timer timer;
}
