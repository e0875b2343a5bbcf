package muse.client;

import java.util.StringTokenizer;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.Locale;
import muse.entity.LocaleBody;
import muse.entity.PlayerMind;
import muse.locale.Cell;
import muse.util.DebugLog;

/**
 * <P>This is used to generate a list of entities or players in a cell or in the whole locale. This is a
 * text-based list, not a graphical representation.</P>
 */
class ListCommand
{
  private MuseClientServer server;
  private LocaleBody locale;
  private PlayerMind player;
  private boolean entityMode = false, playerMode = false,
      allCells = false, visibleMode = false, invalid = false;
  private Cell[] cells;

	ListCommand(MuseClientServer server)
	{
		this.server = server;
	}

  /**
   * <P>Executes the commands constituent in a stringtokenizer. This is a list-diplay system, so it
   * iterates over the entities in the cell or cells, and recovers the names, then writes these out
   * in simple-form through the client server.</P>
   *
   * @param st the tokens of the list command
   */
  void execute(StringTokenizer st)
  {
    locale = (LocaleBody) server.getLocale();
    if (locale == null)
    {
      DebugLog.warn("CommandList: No Locale");
        server.log("COMMAND_LIST_INVALID", (Object[]) null);
      return;
    }

    player = server.getPlayerMind();
    // Cells are re-read from the current locale on each run, and setLocale clears them.
    cells = locale.getCellList();
    // The same object serves every list command, so the mode flags are reset each time.
    playerMode = entityMode = visibleMode = allCells = invalid = false;
 
    try  // List modes
    {
      String token = st.nextToken().toLowerCase();
      if(token.startsWith("vis"))
      {
        visibleMode = true;
        // "vis" consumes the next word and sets neither entity nor player mode, so nothing is
        // listed and no error is sent.
        st.nextToken().toLowerCase();
      }
      else if (token.startsWith("ent"))
        entityMode = true;
      else if (token.startsWith("play"))
        playerMode = true;
      else
        invalid = true;

      if(!invalid && st.hasMoreTokens())
      {
        token = st.nextToken().toLowerCase();
        // "in" is optional, so "entities in locale" and "entities locale" act the same. Without a
        // locale word, only the player's current cell is listed.
        if (token.equals("in"))  // just skipping this word rather than using it literally
          token = st.nextToken().toLowerCase();
        if (token.startsWith("loc"))
          allCells = true;
        else
          invalid = true;
      }

      if (!invalid)
      {
        if (entityMode)
          listEntities();
        else if (playerMode)
          listPlayers();
      }
    }
    catch (Exception e)
    {
      DebugLog.warnWithException("CommandList: Error with list command", e);
      invalid = true;
    }

    if (invalid)
      server.log("COMMAND_LIST_INVALID", (Object[]) null);
  }

  private void listEntities()
  {
    if (visibleMode)
    {
      return;    // this is an empty branch.
    }

    // The player's cell ID indexes the cell array directly. An out-of-range ID throws, and execute
    // reports the command invalid.
    if (allCells)
    {
      server.log("LIST_LIST", (Object[]) null);
      for (int i = 0; i < cells.length; i++)
        listCellEntities(cells[i], false);
    }
    else
      listCellEntities(cells[player.getCellID()], false);
  }

  private void listPlayers()
  {
    if (visibleMode)
    {

    }

    if (allCells)
    {
      server.log("LIST_LIST", (Object[]) null);
      for (int i = 0; i < cells.length; i++)
        listCellEntities(cells[i], true);
    }
    else
      listCellEntities(cells[player.getCellID()], true);
  }

  private void listCellEntities(Cell cell, boolean playersOnly)
  {
    Vector entities = cell._getEntityList();
    for (int i = 0; i < entities.size(); i++)
    {
      Entity entity = (Entity) entities.elementAt(i);
      if (playersOnly)
      {
        // With playersOnly set, only entities for which isType(1) holds are written.
        if (entity.isType(1))
          server.logMessage(entity.getEntityName());
      }
      else
        server.logMessage(entity.getEntityName());
    }
  }

  void setLocale(Locale locale)
  {
    this.locale= (LocaleBody) locale;
    cells = null;
  }
}
