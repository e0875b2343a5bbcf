package muse.client;

import java.util.Arrays;
import java.util.Comparator;
import java.util.StringTokenizer;

import muse.entity.Entity;
import muse.entity.PlayerMind;
import muse.entity.Property;
import muse.util.DebugLog;

/**
 * <P>This class is used to understand and execute the /property command, reporting the results as
 * text messages through the client server class.</P>
 */
class PropCommand
{
  private MuseClientServer server;
  private String propName;
  private Entity target;   // Either an avatar, or an object
  private boolean isSelf;  // True if the target is the player's own avatar

	PropCommand(MuseClientServer server)
	{
		this.server = server;
	}

  /**
   * <p/>
   * Process a /property command.
   *
   * @param st the tokens of the command to process.
   */
  void execute(StringTokenizer st)
  {
    // A target and a subcommand are required, and the command only runs in debug mode or for a
    // wizard.
    if ((st.countTokens() >= 2) && (MuseClientServer.isDebugMode() || server.getPlayerMind().isWizard()))
    {
      try
      {
        propName = parseToken(st);

        if (propName == null)
        {
          sendMessage("COMMAND_PROP_INVALID");
          return;
        }

        isSelf = false;
        // "self" targets the player's avatar without a lookup by name.
        if (propName.equals("self"))
        {
          isSelf = true;
          target = server.getPlayerMind();
        }
        else
        {
          target = server.getEntityByName(propName);
          if (target == server.getPlayerMind()) // If the avatar is targeted it will be named
            isSelf = true;
        }
        if (target == null)
        {
          sendMessageWithArgs("PROP_ENTITY_NOT_FOUND", new Object[]{propName});
          return;  // Invalid
        }

        propName = st.nextToken().toLowerCase();

        // "set" must match exactly, while "li" and "sh" match by prefix. Any other word does
        // nothing and sends no message.
        if (propName.equals("set"))
          setProperty(st);
        else if (propName.startsWith("li"))
          listProperties(st);
        else if (propName.startsWith("sh"))
          showCurrentCell(st);
      }
      catch (Exception e)
      {
        // Any exception, such as running out of tokens, is reported here as an invalid command.
        sendMessage("COMMAND_PROP_INVALID");
        DebugLog.warnWithException("Commadn aborted", e);
      }
    }
    else
    {
      sendMessage("COMMAND_PROP_INVALID");
    }
	}

  /**
   * Sorting uses only element 0 of each pair, the property name, ignoring case.
   */
  PropertyNameComparator comparator = new PropertyNameComparator();

  /**
   * This inner class supports the alphabetizing of the property names in any listing of them.
   */
  class PropertyNameComparator implements Comparator
  {
    public int compare(Object o1, Object o2)
    {
      String[] nameGroup1 = (String[]) o1,
               nameGroup2 = (String[]) o2;

      return String.CASE_INSENSITIVE_ORDER.compare(nameGroup1[0], nameGroup2[0]);
    }

    public boolean equals(Object obj)
    {
      return obj == this;
    }
  };

  /**
   * Set a property to a given value.
   *
   * @param st the StringTokenizer holding the remained tokens.
   */
  private void setProperty(StringTokenizer st)
  {
    if (st.countTokens() < 2)
    {
      sendMessage("COMMAND_PROP_INVALID");
      return;
    }

    String key = st.nextToken();
    String value;
    int count = 1;

    propName = parseToken(st);
    if (propName == null)
    {
      sendMessage("COMMAND_PROP_INVALID");
      return;
    }

    value = propName;

    boolean more = st.hasMoreTokens();
    propName = parseToken(st);
    // Extra value tokens are joined with "|", and a quoted value counts once. For example, values
    // 1 2 3 4 give "1|2|3|4" with count 4.
    while (propName != null)  // if more than one token follows, create the full value string separated by the bar char
    {
      value += "|" + propName;
      more = st.hasMoreTokens();
      propName = parseToken(st);
      ++count;
    }

    if (more)  // a remaining token could not be parsed, and parseToken has already reported it
      return;

    if (value == null || key == null)
    {
      sendMessage("COMMAND_PROP_INVALID");
      return;
    }

    // A position needs exactly four value tokens, and any other count is refused before reaching
    // the player mind.
    if(key.equals("position") && count != 4)
    {
      sendMessage("PROP_POS_ERROR");
      return;
    }

    server.getPlayerMind()._setProperty(target, key, value);
  }

  /**
   * Sends back the list of Properties.
   *
   * @param st the StringTokenizer holding the remained tokens.
   */
  private void listProperties(StringTokenizer st)
  {
    PlayerMind player = server.getPlayerMind();
    String[][] propertyValues = target._getPropertyNames(player);
    String mode = null;

    Arrays.sort(propertyValues, comparator);

    if(!st.hasMoreTokens())
    {
      sendMessage("PROP_LIST_NON_CORE");
      for (int i = 0; i < propertyValues.length; i ++)
      {
        Object[] keys = {propertyValues[i][0], propertyValues[i][1]};
        Property prop = server.getSystemInterface().getProperty(target, propertyValues[i][0]);
        // The default list shows properties with neither flag 4 nor flag 64.
        if(!prop.hasFlag(4)&&!prop.hasFlag(64))
          sendMessageWithArgs("PROP_PROPERTY", keys);
      }
    }
    else
    {
      mode = st.nextToken().trim().toLowerCase();
      if(mode.equals("core"))
      {
        sendMessage("PROP_LIST_CORE");

        for (int i = 0; i < propertyValues.length; i ++)
        {
          Object[] keys = {propertyValues[i][0], propertyValues[i][1]};
          Property prop = server.getSystemInterface().getProperty(target, propertyValues[i][0]);

          // "core" lists properties with flag 4 and without flag 64.
          if(prop.hasFlag(4)&&!prop.hasFlag(64))
            sendMessageWithArgs("PROP_PROPERTY", keys);
        }
      }
      else if(mode.equals("all"))
      {
        sendMessage("PROP_LIST_ALL");

        for (int i = 0; i < propertyValues.length; i ++)
        {
          Object[] keys = {propertyValues[i][0], propertyValues[i][1]};
          // "all" lists everything except flag 64, so a property with flag 64 never appears. A
          // mode word other than these sends nothing, not even a header.
          if(!server.getSystemInterface().getProperty(target, propertyValues[i][0]).hasFlag(64))
            sendMessageWithArgs("PROP_PROPERTY", keys);
        }
      }
    }
  }

  /**
   * Show the target's current cell.
   *
   * @param st the StringTokenizer holding the remained tokens.
   */
  private void showCurrentCell(StringTokenizer st)
  {
    Object[] args = {null};

    // This expects "cur..." then "cel...". A missing token throws and is reported by execute.
    propName = st.nextToken().toLowerCase();
    if (propName.startsWith("cur"))
    {
      propName = st.nextToken().toLowerCase();
      if (propName.startsWith("cel"))
      {
        if (isSelf)
           sendMessage("PROP_ME_IN_CELL");
        else
        {
          Object[] args1 = {target.getEntityName()};
          sendMessageWithArgs("PROP_IN_CELL", args1);
        }

        String list = new String();
        // A cell ID of -1 leaves the list empty, so it is shown as " NONE".
        if (target.getCellID() != -1)
          list += "  " + target.getCellID();

        if (list.length() == 0)
           list = " NONE";

        args[0] = list;
        sendMessageWithArgs("PROP_CELL_LIST", args);
      }
    }
  }

  /**
   * Send a message through the client server.
   *
   * @param message The message to send.
   */
  private void sendMessage(String message)
  {
    server.log(message, (Object[]) null);
  }

  /**
   * Send a message through the client server with arguments to replace certain values in the text.
   *
   * @param message The message to send.
   * @param args the arguments to substitute.
   */
  private void sendMessageWithArgs(String message, Object[] args)
  {
    server.log(message, args);
  }

  /**
   * Get the next token from the string tokenzier, taking into account that the token
   * may be inside quotes "like this".
   * <p/>
   * This method consumes all tokens up to the closing quote.
   *
   * @param st the StringTokenizer containing tokens.
   * @return null if no more tokens can be found.
   */
  private final String parseToken(StringTokenizer st)
  {
    if (st.countTokens() == 0)
      return null;

    String token = null;
    String newname = "";
    try
    {
      newname = st.nextToken();
      if (newname.startsWith("\""))  // name-concatenation is switched on
      {
        // A quoted name spanning several tokens is rejoined with single spaces, so runs of spaces
        // inside quotes collapse to one.
        while (!newname.endsWith("\""))  // there is more to come before the quote is encountered
        {
          if (st.hasMoreElements())
            newname = newname + " " + st.nextToken();
          else
          {
            DebugLog.debugPrint("Invalid entity name");
            sendMessage("COMMAND_PROP_INVALID");
            return null;
          }
        }

        // Every quote character becomes a space before trimming. A lone quote token both starts
        // and ends with a quote, so it yields an empty string.
        token = newname.replace('\"', ' ').trim();
      }
      else
        token = newname;
    }
    catch (Exception e)
    {
      DebugLog.warnWithException("Invalid token", new Throwable());
    }

    return token;
  }
}
