/*
 * Maps a help topic to a log message key and logs it through the given server. The topics "rend",
 * "loc", "create" and "filter" are matched case-insensitively; no topic logs the general help, and
 * any other topic logs nothing.
 */
package muse.client;

import java.util.StringTokenizer;

/**
 * Shows the help text for the client commands.
 */
class CommandHelp {

  private MuseClientServer server;
  private String               command;

  
  /**
   * Stores the server in a field so the show methods can reach it; only the first remaining token
   * is read.
   */
  void handle(StringTokenizer tokenizer, MuseClientServer server) {
    this.server = server;
    //show help for command if provided
    if (tokenizer.hasMoreTokens()) {
      command = tokenizer.nextToken().toLowerCase();
      if (command.equals("rend")) showRendHelp();
      else if  (command.equals("loc")) showLocHelp();
      else if (command.equals("create")) showCreateHelp();
      else if (command.equals("filter")) showFilterHelp();
    }
    else {
      this.server.log("COMMAND_HELP_HELP",(Object[])null);

    }
  }
  
  private void showRendHelp () {
    server.log("COMMAND_REND_HELP",(Object[])null);
  }
  
  private void showLocHelp () {
    server.log("COMMAND_LOC_HELP",(Object[])null);
  
  }
  
  private void showCreateHelp () {
    server.log("COMMAND_CREATE_HELP",(Object[])null);
  }
  
  private void showFilterHelp () {
    server.log("COMMAND_FILTER_HELP",(Object[])null);
  }
}
