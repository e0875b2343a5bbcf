package muse.client;

import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LocaleBody;

/**
 * MUD console Command Handler for locale commands.
 *
 */
class LocaleCommand {

  private MuseClientServer server;

  private String command;

  /**
   * Construct an instance of this specialized command handler.
   * @param server The MuseClientServer that retains global state.
   */
  LocaleCommand(MuseClientServer server) {
    this.server = server;
  }
    
  /**
   * Use the MuseClientServer to take the appropriate action and relay the information.
   * @param st The tokenized command line.
   */
  void execute(StringTokenizer st) {

    try {
      command = st.nextToken();

      if(command.startsWith("cell_nam")) { // cell name
        String cellName = server.getLocale().getCellName(server.getPlayerMind());
        server.printLine("You are currently in cell: " + cellName);
        return;
      } else if (command.startsWith("synce")) { // synce
        Vector temp = ((LocaleBody) server.getLocale()).syncEntityList();
        server.printLine("There are " + temp.size() + " Entitys waiting to be synced");
        for(int i =0; i < temp.size(); i++) {
          server.printLine("   " + ((Entity) temp.elementAt(i)).getEntityName());
        }
        return;
      } else if (command.startsWith("createDate")) {
        long createTime = ((LocaleBody) server.getLocale()).getLocaleData().createDate;
        Object[] message = new Object[1];
        message[0] = new Date(createTime);
        server.log("CMD_LOC_CREATETIME", message);
        return;
      } else if (command.startsWith("remote")) { // remote
        // only wizards may use this command
        if (!server.getPlayerMind().isWizard()) return;

        command = st.nextToken();
          
        if (command == null) {
          server.log("COMMAND_PROP_INVALID", null);
          return;
        }
        Entity entity = server.getEntityByName(command);
        if(entity != server.getPlayerMind()) {
          server.getLocale().mouseTransform(entity);
        } else {
          server.log("COMMAND_PROP_INVALID", null);
        }
        return;
      }
      
    } catch (Exception ex) {
      server.log("COMMAND_LOC_INVALID", null);
      return;
    }
  }
} // class LocaleCommand
