/*
 * Base for protocol handlers that take numeric commands and incoming packets and share a callback,
 * a connection and a sibling list.
 */
package com.ralverio.companionutil;

import java.util.ArrayList;

abstract class Process {
  int				state;
  PacketHandler callback;
  SocketManager connection;
  ArrayList<Process>	siblings;
  abstract void onCommand(int code, Object object);
  abstract void onPacket(PacketBase packet);
}
