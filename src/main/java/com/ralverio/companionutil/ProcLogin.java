/*
 * Drives login and logout as a state machine over the shared connection: 0 idle, 1 waiting for the
 * hello reply, 2 waiting for the login result, 3 logged in, 4 waiting for the logout result, 5
 * logged out. Command 300 sends a seed message, and the reply supplies the server random. The
 * client random is then RSA-OAEP encrypted with the embedded key and sent in a PacketKeySeed, and
 * both randoms become the connection's cipher keys before a register request goes out. A login
 * result enables every other sibling, and command 301 disables them. Most failures reach the
 * callback as code 2051.
 */
package com.ralverio.companionutil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public final class ProcLogin extends Process {
  // X.509 (DER) encoded RSA public key. The console's own key is redacted; this is the stand-in
  // console's key (stubs/console/console_key.pub.der).
  private static final byte[]	RSA_PUBLIC_KEY	= {
      48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3,
      -126, 1, 15, 0, 48, -126, 1, 10, 2, -126, 1, 1, 0, -87, 90, 90, 45, 85, -122, -111,
      76, 65, -58, -118, 94, 24, 7, -64, -22, 40, 49, -77, -64, 16, -98, 40, -40, 5, 53, -99,
      64, 102, 10, 40, -121, -12, -89, -101, -39, 94, -21, -54, -52, 39, 28, 51, -79, -61, 28, 34,
      -120, 10, 69, 104, 127, 21, 115, -69, 104, -111, -16, -74, 34, 69, -49, 101, -56, 35, -48, -41,
      -7, -76, -110, -112, -43, 8, -84, -46, 1, 92, -23, -2, -124, -42, 36, -61, -78, -64, -83, -64,
      69, 78, 40, 1, -33, 46, -72, 117, -101, -109, 23, 78, 93, 111, 107, -71, 3, 15, -10, 69,
      -88, -4, 110, -1, 47, 92, -37, -18, 102, -99, -23, 55, 6, -26, -67, -70, -36, -40, 2, -105,
      57, 20, -31, 50, 33, -128, 127, -55, -56, -3, 30, -115, -91, -69, 125, -38, 77, 57, 31, -72,
      -125, 68, -1, 23, 67, -56, 11, 21, -20, 1, -70, 28, 75, 64, -91, -113, -120, -60, 99, -9,
      -102, 115, -81, 112, 79, -53, -105, -114, 110, 47, 51, -11, -77, 40, 1, 18, 25, -90, 25, 84,
      97, 38, 58, -63, 97, -103, -70, -77, 49, 81, 20, 70, 36, 51, -49, 54, 32, -83, 111, -91,
      54, -34, 94, 83, -121, -6, -4, -35, 59, 89, 63, -78, -23, 91, 49, 25, -94, 118, 115, -94,
      13, 88, 107, 78, -24, 89, 48, 95, -48, 121, -25, 60, -87, 52, -106, 50, 108, 94, 114, 72,
      97, 41, -80, -26, -61, 72, 105, -66, -33, 2, 3, 1, 0, 1
  };

  /**
   * Filled from the hello reply, then reused as the IV block of the key packet and as key material
   * for the connection.
   */
  private final byte[]			serverRandom									= new byte[16];
  /**
   * Generated once per instance, so every login through the same object reuses the same client
   * random.
   */
  private final byte[]			clientRandom										= new byte[16];
  /**
   * Sent in the seed message; command 302 replaces it and needs an Integer payload, or the cast
   * throws.
   */
  private int								version									= 0x00020000;

  ProcLogin() {
    byte[] cryptSeed = new byte[16];
    try {
      // Any exception from the app's random source falls back to SecureRandom filling the 16-byte
      // array.
      cryptSeed = AppRand.randomBytes(16);
    } catch(Exception e) {
      SecureRandom random = new SecureRandom();
      random.nextBytes(cryptSeed);
    }
    System.arraycopy(cryptSeed, 0, this.clientRandom, 0, cryptSeed.length);
  }

  @Override
  final void onCommand(int anInt, Object object) {
    IdRequest result;
    HeaderOnlyRequest idRequest;
    switch(anInt) {
      case 300: // COMMAND_START_LOGIN
      // Starting is ignored unless idle, so a second 300 during the handshake sends nothing.
      if(this.state == 0) {
        try {
          // clear() after put resets the position to 0 with the limit at 16, so the message reads
          // the whole array from the start.
          ByteBuffer buffer = ByteBuffer.allocate(16);
          buffer.put(serverRandom);
          ((Buffer) buffer).clear();
          SeedMessage seedMessage = new SeedMessage(this.version, buffer);
          if(connection.send(seedMessage.toBytes()) > 0) {
            DebugLog.logInfo("packetCHello send");
            state = 1;
          } else {
            callback.handle(new ResultOptionMessage(2051, 0x00));
            state = 0;
          }
        } catch(CompanionException e) {
          DebugLog.logError("ProcLogin COMMAND_START_LOGIN exception");
          callback.handle(new ResultOptionMessage(2051, 0x00));
          state = 0;
        }
      }
      break;
      case 303: // login retry
      if(this.state == 3) {
        DeviceSettings settings = DeviceSettings.getInstance();
        CompanionSessionState sessionState = CompanionSessionState.getInstance();
        // Bit 4 of getPort() chooses the name: 0x10 or 0x30 send the device name, while 0x20 sends
        // the model name.
        String name = (settings.getPort() >>> 4 & 1) > 0 ? sessionState.getDeviceName() : sessionState.getModelName();
        try {
          CompanionRegisterRequest registerRequest = new CompanionRegisterRequest(
              settings.getPort(), name, settings.getHost(), settings.getName(), settings.getModel(), 
              sessionState.getUserId(), sessionState.getAccessToken());
          if(connection.send(registerRequest.toBytes()) > 0) {
            DebugLog.logInfo("packetLoginRequest send (retry)");
            // A failed send leaves the state at 3 and reports nothing.
            this.state = 2;
          }
        } catch(CompanionException e) {
          DebugLog.logWarning(e.getClass() + ":" + e.getMessage());
          callback.handle(new ResultOptionMessage(2051, 0x00));
          state = 0;
        }
      }
      break;
      case 301: // COMMAND_BYE
      if(this.state != 0) {
        DebugLog.logInfo("COMMAND_BYE:" + this.state);
        ConnectRequestMessage byeMessage = new ConnectRequestMessage();
        connection.send(byeMessage.toBytes());
        DebugLog.logInfo("packetBye send");

        // Every other process gets the disable command before this one returns to idle.
        for(Process proc : siblings) {
          if(proc != this) {
            proc.onCommand(-1, null);
          }
        }
        state = 0;
      }
      break;
      case -2: // socket closed
      // A closed socket is reported only during pending waits: the handshake waits get a
      // ResultOptionMessage and the logout wait gets an IdRequest, both with 2051.
      if(this.state == 1 || this.state == 2) {
        callback.handle(new ResultOptionMessage(2051, 0x00));
        state = 0;
      } else if(this.state == 4) {
        callback.handle(new IdRequest(2051));
        state = 0;
      }
      break;
      case 304: // logout
      if(this.state == 3) {
        idRequest = new HeaderOnlyRequest();
        if(connection.send(idRequest.toBytes()) > 0) {
          state = 4;
        }
      } else {
        // Outside state 3, logout is refused at once with IdRequest(2051); in state 3 a failed
        // send leaves the state unchanged and reports nothing.
        result = new IdRequest(2051);
        callback.handle(result);
      }
      break;
      case 302: // COMMAND_SET_VERSION
      this.version = (Integer) object;
      DebugLog.logInfo("ProcLogin COMMAND_SET_VERSION:" + this.version);
      break;
    }
  }

  @Override
  final void onPacket(PacketBase packet) {
    SerializedBufferMessage shello;
    ResultOptionMessage loginResult;
    IdRequest logoutMessage;
    try {
      switch(packet.getId()){
        case 1868784496:
          if(this.state == 1) {
            shello = (SerializedBufferMessage) packet;
            int result = shello.getCode();
            // A nonzero code aborts the login: it is passed to the callback as the result, and the
            // connection is closed on the calling thread.
            if(result == 0) {
              // Copies the next 16 bytes of the reply into serverRandom, replacing any value from
              // an earlier login.
              shello.getBuffer().get(serverRandom);
              ByteBuffer encryptKey = null;
              ByteBuffer encryptIv = null;
              try {
                byte[] rawKey = this.clientRandom;
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec((byte[]) RSA_PUBLIC_KEY);
                PublicKey key = keyFactory.generatePublic(keySpec);
                Cipher crypt = Cipher.getInstance("RSA/ECB/OAEPPadding");
                crypt.init(Cipher.ENCRYPT_MODE, key);
                // Encrypts the 16-byte client random; any failure in key parsing or encryption
                // reports 2051 and returns before anything is sent.
                byte[] enc = crypt.doFinal(rawKey);
                // The buffer is cleared after the put so that it is rewound to position 0 with the
                // limit at the full ciphertext length, which PacketKeySeed requires to be exactly
                // 256.
                encryptKey = ByteBuffer.allocate(enc.length);
                encryptKey.put(enc);
                ((Buffer) encryptKey).clear();
              } catch(Exception e) {
                DebugLog.logError(e.getClass() + ":" + e.getMessage());
                callback.handle(new ResultOptionMessage(2051, 0x00));
                state = 0;
                return;
              }
              encryptIv = ByteBuffer.allocate(16);
              encryptIv.put(this.serverRandom);
              ((Buffer) encryptIv).clear();
              PacketKeySeed keySeedPacket = new PacketKeySeed(encryptKey, encryptIv);
              // Keys and encrypt mode are set only after the key packet's send reports success, so
              // that packet itself goes out before the switch.
              if(connection.send(keySeedPacket.toBytes()) > 0) {
                connection.setEncryptKeys(this.serverRandom, this.clientRandom);
                connection.setDecryptKeys(this.serverRandom, this.clientRandom);
                connection.setEncryptMode(true);

                // Only the first ProcStatus sibling is enabled here, and this happens before the
                // register request is sent.
                for(Process proc : siblings) {
                  if(proc instanceof ProcStatus) {
                    proc.onCommand(0, null);
                    break;
                  }
                }

                DeviceSettings settings = DeviceSettings.getInstance();
                CompanionSessionState sessionState = CompanionSessionState.getInstance();
                String aid = null;
                if((settings.getPort() >>> 4 & 1) > 0) {
                  aid = sessionState.getDeviceName();
                } else {
                  aid = sessionState.getModelName();
                }
                CompanionRegisterRequest registerRequest = new CompanionRegisterRequest(
                    settings.getPort(), aid, settings.getHost(), settings.getName(), settings.getModel(), 
                    sessionState.getUserId(), sessionState.getAccessToken());
                if(connection.send(registerRequest.toBytes()) > 0) {
                  DebugLog.logInfo("packetLoginRequest send");
                  state = 2;
                  return;
                }   
              }
            } else {
              DebugLog.logError("shello error: " + result);
              state = 0;
              callback.handle(new ResultOptionMessage(result, 0));
              connection.close(Thread.currentThread());
              return;
            }

            // Reached when the send of the key packet or of the register request reports zero or
            // less; both end the attempt with 2051.
            callback.handle(new ResultOptionMessage(2051, 0x00));
            state = 0;
          }
          break;
        case 7:
          if(this.state == 2) {
            loginResult = (ResultOptionMessage) packet;
            DebugLog.logInfo("STATE_WAIT_LOGIN_RESULT[" + loginResult.getResult() + "]");
            callback.handle(loginResult);
            // State 3 is entered for every result code, and all other siblings are enabled even
            // when the result is nonzero.
            state = 3;

            for(Process proc : siblings) {
              if(proc != this) {
                proc.onCommand(0, null);
              }
            }

            // App info follows only a zero result, and its send outcome is not acted on, since
            // both paths just break.
            if(loginResult.getResult() == 0) {
              DeviceSettings settings = DeviceSettings.getInstance();
              PacketAppInfo appInfoPacket = new PacketAppInfo(settings.getAppType(), settings.getCredential());
              if(connection.send(appInfoPacket.toBytes()) > 0) {
                break;
              }
              break;
            }
            break;
          }
          break;
        case 35:
          if(this.state == 4) {
            logoutMessage = (IdRequest) packet;
            DebugLog.logInfo("STATE_WAIT_LOGOUT_RESULT[" + logoutMessage.getId2() + "]");
            callback.handle(logoutMessage);
            // From state 5 only command 301 returns to idle, so a new 300 login needs a bye first.
            state = 5;
          }
          break;
      }
    } catch(CompanionException e) {
      // A CompanionException from building a packet is only logged, and the state keeps whatever
      // value it had reached.
      DebugLog.logWarning(e.getClass() + ":" + e.getMessage());
    }
  }
}
