/*
 * Logs the player in from a tokenized connect command, either into a locally run server when
 * Entity.isStandAlone is set or over the network to a world server. The network path fills a
 * pooled connect packet with the player's identity and the parsed key, registers the remote
 * address and port with the server, shows loading and connecting messages, then sends the packet.
 * The local path parses the same arguments plus optional first and last names and calls the
 * server's login directly.
 */
package muse.client;

import java.util.StringTokenizer;

import muse.entity.Entity;
import muse.entity.UIListener;
import muse.entity.UIListenerAdapter;
import muse.net.CDUConnect;
import muse.util.DebugLog;
import muse.util.pool.PacketFactory;

/**
 * Command handler for the connecting to a muse service.
 */
class ConnectCommand implements ClientCallbacks { 

  private MuseClientServer server;
  private UIListener uiListener;
  
  ConnectCommand(MuseClientServer server) {
    // Reads the server field only when a reply arrives, so assigning it after this listener is
    // built still works.
    this.uiListener = new UIListenerAdapter() {
        @Override
        public void replyString(int id, boolean cancel, String reply) {
          ConnectCommand.this.server.checkNetworkReady();
        }
      };    
    this.server = server;
  }

  /**
   * Handle network connect command 
   */
  void handleConnect(StringTokenizer st) {
    if (Entity.isStandAlone) {
      standAloneConnect(st);      
    } else {
      connectToWorld(st);
    }
  }

  /**
   * Handle logging into world server
   */
  private void connectToWorld(StringTokenizer st) {
    try {
      CDUConnect cdu = null;

      int numTokens = st.countTokens();
      // Three tokens are address, port and key; five add two more joined as host:port for
      // ircServer, e.g. "h 5000 7 irc 6667" gives ircServer "irc:6667".
      if (numTokens != 3 && numTokens != 5) {
        DebugLog.warn("Invalid number of connect parameters. " + 
                      st.countTokens());
        return;
      }

      String addr     = st.nextToken();
      int port        = Integer.parseInt(st.nextToken());
      long key        = Long.parseLong(st.nextToken());

      // If the factory returns another packet type, the cast throws and the catch below reports an
      // invalid login.
      cdu = (CDUConnect) 
        PacketFactory.getPacket((short) 15);
      cdu.set(server.getPlayerId(), 
              server.clientPort, 
              -1, 
              server.getPlayerId(), 
              MuseClientServer.brandInfo);
      cdu.player = server.getPlayerMind();
      cdu.key = key;
      cdu.localeEID = 0;
      // Empty by default; replaced only when five tokens were given.
      cdu.ircServer = "";
      cdu.message = "HI";
      cdu.uiLanguage = server.getUiLanguage();

      if (numTokens == 5) {
        cdu.ircServer =  st.nextToken() + ":" + st.nextToken();
      }

        DebugLog.debugPrint("CommandConnect: connecting to : " + 
                          addr + ":" + port);

        String addr2 = server.setRemoteServer(addr, port);
        // A null address is treated as failure: a warning is logged and no packet is sent.
        if (addr2 != null) {
          Object[] objects = new Object[1];
          // set our UDP port which is sent during login
          cdu.clientUDPPort = server.getUdpPortValue();
          ClientUiController gui = server.getClient();
          gui.addListenerWithPriority(null, gui.getGui().getMessage("LOGIN_LOADING_WORLD"), true, 4);
          objects[0] = addr2;
          server.onMessage("LOGIN_CONNECTING", objects, 0.10f);
          server.sendPacket(cdu);
        } else {
          DebugLog.warn("Unable to establish connection to WorldServer");
        }
      
    } catch (Exception ex) {
      // Catches bad port or key numbers as well as send errors.
      DebugLog.warnWithException("Error with connect", ex);
      server.showMessageFlags("COMMAND_LOGIN_INVALID", false, true);
      return;
    }
  }

  /**
   * Log into the StandAlone locale on this machine.
   */
  private void standAloneConnect(StringTokenizer st) {
    DebugLog.debugPrint("CommandConnect[standAloneConnect]: starting...");

    // Here the fourth and fifth tokens are first and last name, each empty when absent.
    if (st.countTokens() != 3 && st.countTokens() != 5) {
      DebugLog.warn("Invalid number of connect parameters. " + 
                      st.countTokens());
      return;
    }

    String addr           = st.nextToken();
    // Unlike the network path, number parse errors here are not caught and reach the caller of
    // handleConnect.
    int port              = Integer.parseInt(st.nextToken());
    long key              = Long.parseLong(st.nextToken()); // key

    String firstName         = st.hasMoreTokens() ? st.nextToken() : "";
    String lastName           = st.hasMoreTokens() ? st.nextToken() : "";

    server.buildServerArgs();

    DebugLog.debugPrint("CommandConnect[standAlonConnect]: logging into server: " + 
                                server.getPlayerMind().getEntityName() + " clientID: " + server.getPlayerId());
    // call to login method here
    server.loginClient(server.getPlayerMind(), server.getPlayerId(), key, firstName, lastName);

    DebugLog.debugPrint("CommandConnect[standAloneConnect]: WorldServer has started");
  }

} // class ConnectCommand
