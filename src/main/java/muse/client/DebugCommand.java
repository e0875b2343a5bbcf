package muse.client;

import java.util.StringTokenizer;

/**
 * MUD console Command Handler for commands that have "debug" as the second
 * token.
 */
class DebugCommand {

  private MuseClientServer server;

  private String command;

  /**
   * Construct an instance of this specialized command handler.
   * 
   * @param server
   *          The MuseClientServer that retains global state.
   */
  DebugCommand(MuseClientServer server) {
    this.server = server;
  }

  /**
   * Use the MuseClientServer to take the appropriate action and relay the
   * information.
   * 
   * @param st
   *          The tokenized command line.
   */
  void execute(StringTokenizer st) {
    try {
      command = st.nextToken();
      if (command.equals("debug")) {
        command = st.nextToken();

        if (command.equals("0")) {
          server.setIrcDebug(false);
        } else {
          server.setIrcDebug(true);
        }

        return;
      }
    } catch (Exception ex) {
      server.log("COMMAND_REND_INVALID", null);
    }
  }
}
