package muse.client.irc;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.util.DebugLog;

/**
 * IrcDebug
 *
 * It is a wrapper to the IrcClient
 * and can be instantiated as a stand alone app
 * to test the irc client.
 */

public class IrcDebug extends IrcClient implements IrcListener {
    private boolean running=true;
    private boolean connected2=false;
    private String currentChannel=null;
    private boolean joining=false;
    private boolean reconnecting=false;
    private Vector pendingMessages=new Vector(10,5);


  /** Creates a debug irc client.
   */
  public IrcDebug(String host,int port,String nick,boolean debug) {
      // Only host, port and nick come from the caller; the other constructor arguments are fixed.
      super(host,port,nick,"uuser","password","me");
      // Registered before connect so the connection callbacks reach this object.
      addListener(this); 
      setDebug(debug);
      connect();
      // Blocks the constructing thread on console input until /quit calls System.exit, so the
      // constructor never returns normally.
      readConsole();
  }

  private void readConsole() {
   InputStreamReader console = new InputStreamReader(System.in);
   BufferedReader cin = new BufferedReader(console);
   String line=new String();

    try {
      while (running) {
        // At end of console input readLine returns null and reading ends.
        line=cin.readLine();
        if (line==null) break;
        try {
         if (line.startsWith("/")) {
           handleCommand(line);
         } else {
          // Empty lines are not sent. Other text goes to the current channel, prefixed with our
          // own nick.
          if (!line.equals(""))
            sendChannelMessage(currentChannel,getNick() + "-> "  + line);
         }
        } catch (Exception e) {
          DebugLog.printLine("***** Command error : "+ line +" : "+ e);
        }
       }
    }catch (Exception e) {
      DebugLog.printLine("***** Console error : "+ e);
    }
  }

  private void handleCommand(String line) {
    // Commands are matched by prefix only, so "/quitnow" also quits. Text after the command word
    // is ignored unless a branch parses it.
    if (line.startsWith("/quit")) {
       if (currentChannel!=null) {
        partChannel(currentChannel);
       }
      disconnect();
      DebugLog.printLine("\n\nLeaving chat... cya");
      // Parts the channel and disconnects before exiting, so the server sees an orderly leave.
      System.exit(0);
    } else
    if (line.startsWith("/connect")) {
      connect();
    } else
    if (line.startsWith("/disconnect")) {
      disconnect();
    } else
     if (line.startsWith("/join")) {
       // if in a channel leave it
       if (currentChannel!=null) partChannel(currentChannel);
      // The current channel has already been left, even if this check fails. The name starts at
      // index 6, after "/join ". For example, "/join #a" joins "#a". A line that is only "/join"
      // plus spaces is rejected.
      if (line.trim().length()>=7) {
        currentChannel=line.substring(6,line.length());
        joinChannel(currentChannel);
      } else {
        DebugLog.printLine("***** Command error : "+ line +" :  missing channel");
        return;
      }
    } else
     if (line.startsWith("/leave")) {
       if (currentChannel!=null) partChannel(currentChannel);
       currentChannel=null;
    } else
    if (line.startsWith("/whois")) {
      // The nick starts at index 7, after "/whois ".
      if (line.trim().length()>=8) {
        whois(line.substring(7,line.length()));
      } else {
         DebugLog.printLine("***** Command error : "+ line +" :  missing nick");
      }
    } else
    if (line.startsWith("/names")) {
      // Without an argument, names are requested for currentChannel, which is null before any
      // join.
      if (line.trim().length()>=8) {
        requestNames(line.substring(7,line.length()));
      } else {
        requestNames(currentChannel);
      }
    } else
    if (line.startsWith("/debug")) {
      setDebug(!isDebug());
    } else
    if (line.startsWith("/msg")) {
      StringTokenizer st=new StringTokenizer(line);
      if (st.countTokens()>=3) {
        String c=st.nextToken();
        String d=st.nextToken();
        // The message is everything after the first occurrence of the target following the
        // command word. For example, "/msg
        // bob hi there" gives d="bob", i=5 and the message "hi there".
        int i=line.indexOf(d,c.length());

        if (i>0) {
          sendMessage(d,line.substring(i+d.length()).trim());
        } else {
         DebugLog.printLine("***** Command error : "+ line +" :  bad nick or message");
         return;
        }
      } else {
        DebugLog.printLine("***** Command error : "+ line +" :  bad nick or message");
      }
    } else
    if (line.startsWith("/raw")) {
      StringTokenizer st=new StringTokenizer(line);
      if (st.countTokens()>=2) {
         // Removes the "/raw" word and sends the rest of the line verbatim.
         line=line.substring(4).trim();
         sendRaw(line);
      } else {
        DebugLog.printLine("***** Command error : "+ line +" :  bad nick or message");
      }
    } else
       DebugLog.printLine("***** Unknown command : "+ line);
  }

   public void ircClientConnectionFailure(String message) {
     DebugLog.printLine("Connection failure [" + message + "]");
     DebugLog.printLine("Type " +  "/connect" + " to reconnect.");
   }

   /**
    * Called by the client to notify that a join attempt has failed (because of
    * a bad password, invite only channel, etc.)
    */
  public void ircClientJoinFailure(int failureCode, String line) {
    DebugLog.printLine("Join failure "+failureCode+" [" + line + "]");
  }
   /**
    * Called by the client to notify that you have successfully joined a channel.
    * You should probably open the channel chat window on your screen, for instance.
    */
  public void ircClientJoinedChannel(String nick, String channel) {
    DebugLog.printLine(nick + " joined channel " + channel);
  }
   /**
    * Called by the client to notify that you have left a channel.
    */
  public void ircClientLeftChannel(String nick, String channel) {
    DebugLog.printLine(nick + " left channel " + channel);
  }

   /**
   * Called by the client to notify that it failed to send a message. This is
   * probably caused by an aborted connection. There is typically no point
   * in trying to resend the same message again.
   */
  public void ircClientSendFailure(String line) {
    DebugLog.printLine( "Send failure [" + line + "]");
  }


     /**
    * Called by the client to notify a successful connection attempt.
    * This method should set up this client's user name/access level/personality.
    */
  public void ircClientConnected() {
    DebugLog.printLine("Connected to server " + getHost());
    connected2=true;
  }

   /**
    * Called by the client to notify a disconnection.*
    * However note that this will not be called if the socket is
    * closed by the remote party.
    */
    public void ircClientDisconnected(String message) {
       DebugLog.printLine("Disconnected [" + message + "].");
       connected2=false;
    }

    /**
     * Called by the client when somebody kicks somebody else out from a channel
     * specified in the event.
     */
    public void ircKick(IrcClientEvent event) {
       DebugLog.printLine("Nick " + event.kickedNick + " has been kicked out of " + event.toChannel + " reason is: " + event.message);
    }

   /**
   * Called by the client for every re-broadcasted message sent by the
   * chat server (messages that the client sends are not echoed back).
   * This method is only called if you are in the channel.
   */
  public void ircClientMessage(IrcClientEvent event) {
     DebugLog.printLine(event.message);
  }

  /**
   * Usage: 3 args for server, port and nick, or 4 args with a leading switch. Only "-d" is
   * accepted as a switch.
   */
  public static void main(String[] args) {
    if ((args.length<3) || (args.length>4)) {
      DebugLog.printLine("Usage java muse.client.irc.IrcDebug [switch] <server> <port> <nick>");
      DebugLog.printLine("Switches :");
      DebugLog.printLine("      -d : enable debug mode");
      System.exit(0);

    }

    if (!(args[0].startsWith("-"))) {
        int port=0;
         try {
          port=Integer.parseInt(args[1]);
        } catch(NumberFormatException f) {
          DebugLog.printLine("Port is not a number...\nDon't you know what a port number is???");
          System.exit(0);
      }

       new IrcDebug(args[0],port,args[2],false);
    } else {
        int port=0;
        try {
        port=Integer.parseInt(args[2]);
      } catch(NumberFormatException f) {
        DebugLog.printLine("Port is not a number...\nDon't you know what a port number is???");
        System.exit(0);
      }

      if (args[0].equals("-d") && args.length==4) {
        DebugLog.setLogFile(new File("ircdebug.log"),true);
        DebugLog.printLine("Debug messages will be loggedin logs/defaultLog.log");
       new IrcDebug(args[1],port,args[3],true);
      } else {
       DebugLog.printLine("Usage java muse.client.irc.IrcDebug [switch] <server> <port> <nick>");
       DebugLog.printLine("Switches :");
       DebugLog.printLine("      -d : enable debug mode");
       System.exit(0);
      }
    }
  }

}
