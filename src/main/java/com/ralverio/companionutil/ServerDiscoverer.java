/*
 * Finds consoles on the local network over UDP. startDiscovery resolves a broadcast address, or
 * uses a given unicast one, opens a single socket and starts two threads: one sends a search
 * datagram about once a second, the other parses text replies into CompanionUtilServerData records
 * keyed by an encrypted host id. Both threads share the servers and pollCounts maps. Each reply
 * resets that host's countdown, each send cycle decrements it, and a host whose count reaches zero
 * is reported as removed. The listener receives discovered, updated and removed callbacks,
 * setState changes the countdown length, and stopDiscovery interrupts and joins both threads.
 */
package com.ralverio.companionutil;

import android.util.Base64;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServerDiscoverer {
  /**
   * UDP port of the console's discovery service (987). Search, wakeup and launch datagrams all go
   * to it; a stand-in console on this machine may listen on another.
   */
  public static int discoveryPort = 987;

  /**
   * Must be set before startDiscovery, because address resolution calls getHost and both threads
   * call its callbacks.
   */
  private ServerListener listener;

  /**
   * One of 0x00, 0x01 or 0x02; it selects the countdown length and, at 0x01, enables the 30-second
   * re-notify rule in the receive thread.
   */
  private int state = 0x00;

  /**
   * Read by both threads without a lock; volatile makes a stop seen by their loops promptly.
   */
  private volatile boolean stopped = false;

  private DatagramSocket socket = null;

  private ReceiveThread receiveThread = null;

  private SendThread sendThread = null;

  private boolean emulator = false;

  /**
   * Substring filter on reply host names; null means every host passes.
   */
  private String hostNameFilter = null;

  /**
   * Destination of every search datagram, which is a single host in unicast mode.
   */
  private InetAddress broadcastAddress = null;

  private List<String> titleIds = null;

  /**
   * Send cycles left before a host is dropped, keyed the same way as servers.
   */
  private final ConcurrentHashMap<String, Integer> pollCounts = new ConcurrentHashMap<String, Integer>();

  private final ConcurrentHashMap<String, CompanionUtilServerData> servers = new ConcurrentHashMap<String, CompanionUtilServerData>();

  /**
   * Set on start and on entering state 0x01; the receive thread measures the 30-second window from
   * it.
   */
  private long lastStartTime = 0;

  /**
   * Consulted only when running on an emulator, where it overrides whatever address was resolved.
   */
  private String broadcastAddressText;

  ServerDiscoverer(boolean isEmulator, String broadcastAddress) {
    emulator = isEmulator;
    broadcastAddressText = broadcastAddress;
    DebugLog.logVerbose("######### isEmulator " + isEmulator);
    DebugLog.logVerbose("######### broadcastAddress " + broadcastAddress);
  }

  /**
   * Counted in send cycles of roughly one second, so a host that stops answering is dropped after
   * about 10 s in states 0x00 and 0x02 and after about 3 minutes in state 0x01.
   */
  private int getPollInterval() {
    switch (state) {
    default:
    case 0x00:
    case 0x02:
      return 10;

    case 0x01:
      return 180;
    }
  }

  /**
   * Precedence runs low to high: the broadcast address from the listener, then any interface that
   * passes the checks below (the last one found wins), then the emulator override. A listener host
   * value of the form "ip,broadcast" splits at the comma into the device address and its broadcast
   * address.
   */
  private boolean resolveBroadcastAddress() {
    DebugLog.logVerbose("---getBroadCastAddress start----------------------");
    Enumeration<NetworkInterface> interfaces = null;
    try {
      String wifiBroadcast = null;
      String wifiIpAddress = listener.getHost();
      if (wifiIpAddress != null && wifiIpAddress.contains(",")) {
        String[] wifiAddressInfos = wifiIpAddress.split(",");
        wifiIpAddress = wifiAddressInfos[0];
        wifiBroadcast = wifiAddressInfos[1];
      }
      DebugLog.logDebug("wifiIpAddress = " + wifiIpAddress + ", wifiBroadcast=" + wifiBroadcast);
      broadcastAddress = null;
      if (wifiBroadcast != null) {
        broadcastAddress = InetAddress.getByName(wifiBroadcast);
      }

      try {
        interfaces = NetworkInterface.getNetworkInterfaces();
      } catch (SocketException e) {
        // Issue 34022: Can not get network interfaces
        if (wifiBroadcast != null) {
          DebugLog.logInfo("Android Issue 34022, use wifiBroadCastAddress");
        } else {
          DebugLog.logError("Android Issue 34022, No wifiBroadCastAddress");
        }
      }
      while (interfaces != null && interfaces.hasMoreElements()) {
        NetworkInterface networkInterface = interfaces.nextElement();
        Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();

        InetAddress broadcast = null;
        List<InterfaceAddress> interfaceAddrList = networkInterface.getInterfaceAddresses();
        // Keeps the last non-null broadcast address among this interface's addresses.
        for (int i = 0; i < interfaceAddrList.size(); i++) {
          if (interfaceAddrList.get(i).getBroadcast() != null) {
            broadcast = interfaceAddrList.get(i).getBroadcast();
          }
        }
        if (broadcast == null) {
          DebugLog.logDebug(networkInterface.getDisplayName() + " Broadcast:null");
          continue;
        }
        InetAddress inetAddress = null;
        while (addresses.hasMoreElements()) {
          inetAddress = addresses.nextElement();
          if (inetAddress instanceof Inet4Address) {
            String addr = inetAddress.getHostAddress();
            DebugLog.logVerbose(networkInterface.getDisplayName() + " Broadcast:" + broadcast.getHostAddress() + " addr:" + addr);
            if (!"127.0.0.1".equals(addr)) {
              // When the listener gave an address, only the interface holding exactly that IPv4
              // address may supply the broadcast address; when it gave none, any non-loopback IPv4
              // interface may.
              if (wifiIpAddress != null && !wifiIpAddress.equals(addr)) {
                continue;
              }
              // found good Inet4Address value
              broadcastAddress = broadcast;
            }
          }
        }
      }
      // on an emulator, use the given broadcast address
      if (emulator) {
        if (null != broadcastAddressText && !broadcastAddressText.equals("")) {
          broadcastAddress = InetAddress.getByName(broadcastAddressText);
        }
      }
      // False only when no source produced an address, which makes startDiscovery fail.
      if (broadcastAddress == null) {
        DebugLog.logError("Can not find BroadCastAddress");
        return false;
      }
    } catch (UnknownHostException e) {
      DebugLog.logError("UnknownHostException : BroadCastAddress getByName");
    }
    DebugLog.logVerbose("---getBroadCastAddress end------------------------");
    return true;
  }

  /**
   * Returns the text after the first occurrence of the pattern up to the line end, or null if the
   * pattern is absent or no line end follows it. For "host-name:Box\r\n" the '\n' cut gives
   * "Box\r" and the '\r' cut then trims it to "Box". The value is not trimmed, so leading spaces
   * remain.
   */
  String extractValue(String srcStr, String pattern) {
    String strRet = null;
    if (srcStr.contains(pattern)) {
      String rest = srcStr.substring(srcStr.indexOf(pattern) + pattern.length());
      if (rest.indexOf('\n') >= 0) {
        strRet = rest.substring(0, rest.indexOf('\n'));
      }
      if (rest.indexOf('\r') >= 0) {
        strRet = rest.substring(0, rest.indexOf('\r'));
      }
    }
    return strRet;
  }

  /**
   * Every tracked host's countdown restarts at the new interval at once, so a change from 180 to
   * 10 takes effect without waiting out the old count. Writing to existing keys while iterating is
   * allowed for ConcurrentHashMap.
   */
  void setState(int newState) {
    state = newState;
    for (Map.Entry<String, Integer> entry : pollCounts.entrySet()) {
      pollCounts.put(entry.getKey(), getPollInterval());
    }
    if (state == 0x01) {
      lastStartTime = System.currentTimeMillis();
    }
  }

  void setListener(ServerListener listener) {
    this.listener = listener;
  }

  /**
   * An empty name is treated like null, which turns the filter off.
   */
  void setHostNameFilter(String hostName) {
    if (hostName == null || hostName.isEmpty()) {
      hostNameFilter = null;
    } else {
      hostNameFilter = hostName;
    }
  }

  synchronized boolean startDiscovery() {
    return startDiscovery(null, null);
  }

  /**
   * Returns false without starting any thread if discovery is already running, the address cannot
   * be resolved, or the socket cannot be opened. Both maps are cleared without removal callbacks,
   * so a restart begins with no known hosts.
   */
  synchronized boolean startDiscovery(String unicastAddress, List<String> titleIds) {
    DebugLog.logDebug("startDiscovery called");

    if (socket != null) {
      DebugLog.logError("startDiscovery called twice");
      return false;
    }

    if (unicastAddress != null) {
      try {
        broadcastAddress = InetAddress.getByName(unicastAddress);
      } catch (UnknownHostException e) {
        DebugLog.logWarning("Can not get UnicastAddress");
        return false;
      }
    } else {
      if (!resolveBroadcastAddress()) {
        DebugLog.logWarning("Can not get BroadCastAddress");
        return false;
      }
    }

    lastStartTime = System.currentTimeMillis();
    pollCounts.clear();
    servers.clear();
    state = 0x00;
    try {
      socket = new DatagramSocket();
      // With a 2 s receive timeout, the receive thread wakes at least that often and can notice
      // the stop flag; setBroadcast is needed to send to a broadcast address.
      socket.setSoTimeout(2000);
      socket.setBroadcast(true);
    } catch (SocketException e) {
      DebugLog.logError("startDiscovery Exception[" + e.getClass() + "]");
      socket = null;
      return false;
    }

    this.titleIds = null;
    if (titleIds != null) {
      // A private copy, so later changes to the caller's list do not affect title matching.
      this.titleIds = new ArrayList<String>(titleIds);
    }

    sendThread = new SendThread();
    receiveThread = new ReceiveThread();

    // Cleared before the threads start; otherwise loops left over from an earlier stop would exit
    // at once.
    stopped = false;
    sendThread.start();
    receiveThread.start();

    return true;
  }

  /**
   * Stop sequence: set the flag, interrupt both threads (which wakes the send thread's sleep),
   * close the socket (which unblocks a pending receive), then join both threads. Nulling the
   * socket makes isRunning false and allows a new start. The flag stays true until the next start,
   * so repeated calls return early.
   */
  synchronized void stopDiscovery() {
    DebugLog.logDebug("stopDiscovery called");
    if (stopped) {
      DebugLog.logDebug("stopDiscovery called twice (but no problem)");
      return;
    }

    stopped = true;

    if (sendThread != null) {
      sendThread.interrupt();
    }
    if (receiveThread != null) {
      receiveThread.interrupt();
    }
    if (socket != null) {
      socket.close();
    }

    try {
      if (sendThread != null) {
        sendThread.join();
      }
      if (receiveThread != null) {
        receiveThread.join();
      }
    } catch (InterruptedException e) {
      ;
    }

    socket = null;
  }

  /**
   * Sends the search to one host instead of broadcasting, and matches no title ids.
   */
  synchronized boolean startUnicastDiscovery(String ipAddr) {
    return this.startDiscovery(ipAddr, null);
  }

  /**
   * Reads the status line after "HTTP/1.1": "200" gives 1, "620" gives 2, otherwise "OK" gives 1,
   * and anything else gives 0. For example, " 620 Server Standby" gives 2.
   */
  int parseStatusCode(String aHttpResponse) {
    final int SERVER_STANDBY = 1;
    final int SERVER_BUSY = 2;
    final int SERVER_ERROR = 0;
    final String extractedStr = extractValue(aHttpResponse, "HTTP/1.1");
    final String tmpStr = extractedStr.trim();
    if (tmpStr.contains("200")) {
      return SERVER_STANDBY;
    } else if (tmpStr.contains("620")) {
      return SERVER_BUSY;
    } else if (tmpStr.contains("OK")) {
      return SERVER_STANDBY;
    } else {
      return SERVER_ERROR;
    }
  }

  /**
   * True from a successful start until stopDiscovery finishes.
   */
  synchronized boolean isRunning() {
    return socket != null;
  }

  final class ReceiveThread extends Thread {
    private ServerDiscoverer owner = ServerDiscoverer.this;

    @Override
    public final void run() {
      // One 1024-byte buffer is reused for every reply, and any part of a datagram beyond it is
      // discarded.
      final byte[] responseBuffer = new byte[1024];
      DatagramPacket packet = new DatagramPacket(responseBuffer, responseBuffer.length);

      while (!owner.stopped) {
        try {
          // receive shrinks the packet length to the last datagram's size; resetting the data
          // restores the full buffer length, so a longer reply that follows a shorter one is not
          // cut short.
          packet.setData(responseBuffer);
          owner.socket.receive(packet);

          // At verbose level 2, dumps the reply bytes as hex, with a log line break after every 8
          // bytes.
          if (CompanionLogger.getInstance().isVerboseEnabled(2)) {
            byte[] b = packet.getData();
            int packetLength = packet.getLength();
            DebugLog.logVerbose("packetLength:" + packetLength);
            for (int i = 0; i < packetLength; i++) {
              System.out.print(String.format(Locale.ENGLISH, "%02x ", b[i]));
              if (i % 8 == (8 - 1))
                DebugLog.logVerbose("");
            }
            DebugLog.logVerbose("");
            DebugLog.logVerbose("----------------------------");
          }

          long currentTime = System.currentTimeMillis();

          String ipAddr = packet.getAddress().getHostAddress();
          String message = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
          DebugLog.logVerbose(message);

          String hostName = owner.extractValue(message, "host-name:");

          String hostId = owner.extractValue(message, "host-id:");

          String runningAppName = owner.extractValue(message, "running-app-name:");

          // The host id is encrypted with AES/CBC/PKCS5Padding using a fixed key and IV, then
          // Base64-encoded. The same host id always yields the same string, which makes it a
          // stable key for both maps. If encryption fails, the plain host id is used as the key.
          final String encryptionKey = "PLACEHOLDER_KEY_";
          final String initializeVector = "PLACEHOLDER_IV__";
          String encryptedHostId = hostId;
          try {
            SecretKeySpec secretKey = new SecretKeySpec(encryptionKey.getBytes("UTF-8"), "AES");
            IvParameterSpec iv = new IvParameterSpec(initializeVector.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
            byte[] encryptedData = cipher.doFinal(hostId.getBytes("UTF-8"));
            encryptedHostId = Base64.encodeToString(encryptedData, Base64.NO_WRAP); // without line breaks
          } catch (Exception e) {
            DebugLog.logError("encrypt error " + e.getClass().getSimpleName() + ":" + e.getMessage());
          }

          // A missing or non-numeric port makes parseInt throw; the catch below then drops the
          // whole reply.
          int port = Integer.parseInt(owner.extractValue(message, "host-request-port:"));
          String runningAppTitleId = owner.extractValue(message, "running-app-titleid:");
          String npTitleId = null;
          // match the running title against the known title IDs by its first 9 characters
          if (owner.titleIds != null && runningAppTitleId != null && runningAppTitleId.length() >= 9) {
            for (int i = 0; i < owner.titleIds.size(); i++) {
              String titleId = owner.titleIds.get(i);
              if (titleId.startsWith(runningAppTitleId.substring(0, 9))) {
                npTitleId = titleId;
                break;
              }
            }
          }
          int status = owner.parseStatusCode(message);
          String systemVersion = owner.extractValue(message, "system-version:");

          // Replies without a host name pass the filter. Filtered hosts never enter the maps, so
          // they get no callbacks and no countdown.
          if ((owner.hostNameFilter != null) && (hostName != null)) {
            if (!hostName.contains(owner.hostNameFilter)) {
              DebugLog.logDebug("ignore:" + hostName);
              continue;
            }
          }

          // For a new host the listener is told first, then its countdown and map entry are
          // stored.
          if (!owner.servers.containsKey(encryptedHostId)) {
            final CompanionUtilServerData server = new CompanionUtilServerData(encryptedHostId, hostName, ipAddr, port, status);
            server.setRunningAppName(runningAppName);
            server.setNpTitleId(npTitleId);
            server.setSystemVersion(systemVersion);
            owner.listener.onServerDiscovered(server);
            owner.pollCounts.put(encryptedHostId, owner.getPollInterval());
            owner.servers.put(encryptedHostId, server);
          } else {
            // already registered
            owner.pollCounts.put(encryptedHostId, owner.getPollInterval());

            CompanionUtilServerData server = owner.servers.get(encryptedHostId);

            String formerRunningAppName = server.getRunningAppName();
            String formerNpTitleId = server.getNpTitleId();
            server.setRunningAppName(runningAppName);
            server.setNpTitleId(npTitleId);
            server.setSystemVersion(systemVersion);

            boolean needNotify = false;

            // A status change always notifies. Otherwise a change in the running app or title id
            // does, and so does a host in status 2 while state is 1 once 30 s have passed since
            // lastStartTime. For example, a reply 31000 ms after the start time satisfies 31000 ≥
            // 30000 and is re-reported, and every later such reply is too.
            if (server.getStatus() != status) {
              server.setStatus(status);
              needNotify = true;
            } else {
              if ((formerRunningAppName != null && runningAppName != null && !formerRunningAppName.equals(runningAppName)) || // running-app changed
              (formerRunningAppName != null && runningAppName == null) || // running-app changed
              (formerRunningAppName == null && runningAppName != null) || // running-app changed
                  (formerNpTitleId != null && npTitleId != null && !formerNpTitleId.equals(npTitleId)) || // running-titleid changed
                  (formerNpTitleId != null && npTitleId == null) || // running-titleid changed
                  (formerNpTitleId == null && npTitleId != null) || // running-titleid changed
                  ((server.getStatus() == 2) && (owner.state == 1) && (currentTime - owner.lastStartTime >= 30 * 1000))) {
                needNotify = true;
              }
            }

            if (needNotify) {
              owner.listener.onServerUpdated(server);
            }
          }
        } catch (Exception e) {
          DebugLog.logDebug("UdpReceiveThread Exception[" + e.getClass() + "]");
        }
      }
      return;
    }

    private ReceiveThread() {
    }
  }

  /**
   * Sends the search datagram once per second and counts down each server; when a count reaches
   * zero the server is reported through onServerRemoved and forgotten.
   */
  final class SendThread extends Thread {

    private ServerDiscoverer owner = ServerDiscoverer.this;

    @Override
    public final void run() {
      try {
        byte[] buf = {
            (byte) 0x53, (byte) 0x52, (byte) 0x43, (byte) 0x48, (byte) 0x20, (byte) 0x2a, (byte) 0x20, (byte) 0x48, (byte) 0x54, (byte) 0x54, (byte) 0x50, (byte) 0x2f, (byte) 0x31, (byte) 0x2e, (byte) 0x31, (byte) 0x0a, (byte) 0x64, (byte) 0x65, (byte) 0x76,
            (byte) 0x69, (byte) 0x63, (byte) 0x65, (byte) 0x2d, (byte) 0x64, (byte) 0x69, (byte) 0x73, (byte) 0x63, (byte) 0x6f, (byte) 0x76, (byte) 0x65, (byte) 0x72, (byte) 0x79, (byte) 0x2d, (byte) 0x70, (byte) 0x72, (byte) 0x6f, (byte) 0x74, (byte) 0x6f,
            (byte) 0x63, (byte) 0x6f, (byte) 0x6c, (byte) 0x2d, (byte) 0x76, (byte) 0x65, (byte) 0x72, (byte) 0x73, (byte) 0x69, (byte) 0x6f, (byte) 0x6e, (byte) 0x3a, (byte) 0x30, (byte) 0x30, (byte) 0x30, (byte) 0x32, (byte) 0x30, (byte) 0x30, (byte) 0x32,
            (byte) 0x30, (byte) 0x0a
        };
        DebugLog.logDebug("UDP Broadcast = " + owner.broadcastAddress.getHostAddress());
        // Built once with the address and port current at start, so changing discoveryPort during
        // a run has effect only on the next start.
        DatagramPacket packet = new DatagramPacket(buf, buf.length, owner.broadcastAddress, discoveryPort);
        while (!owner.stopped) {
          owner.socket.send(packet);
          DebugLog.logDebug("Send Search");

          // An interrupt from stopDiscovery throws here, and the catch below ends the thread.
          Thread.sleep(1000);

          // Expired keys are gathered in the countdown pass and removed in a second pass. Each
          // gets onServerRemoved before both maps drop it. A count of 1 reaches 0 and is removed
          // on this cycle, while a count of 10 becomes 9.
          ArrayList<String> deleteKeys = new ArrayList<String>();
          for (Map.Entry<String, Integer> entry : owner.pollCounts.entrySet()) {
            int pollCout = entry.getValue() - 1;
            if (pollCout <= 0) {
              deleteKeys.add(entry.getKey());
            } else {
              owner.pollCounts.put(entry.getKey(), pollCout);
            }
          }
          for (String key : deleteKeys) {

            owner.listener.onServerRemoved(owner.servers.get(key));
            owner.pollCounts.remove(key);
            owner.servers.remove(key);

            DebugLog.logVerbose("UdpSendThread del[" + key + "]");
          }
        }
      } catch (Exception e) {
        DebugLog.logDebug("UdpSendThread Exception[" + e.getClass() + "]");
      }
    }

    private SendThread() {
    }
  }

}
