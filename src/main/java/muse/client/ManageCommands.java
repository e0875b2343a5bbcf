/*
 * Parses each line typed at the local client and dispatches on its first word, lowercased, to one
 * of the command objects built in the constructor, to the state machine from server.getScores(),
 * or to a few inline actions. Words that no branch matches go to the server as raw text. Branches
 * are tried in order and many match by prefix, so an earlier prefix wins over a later one. The
 * class also registers for codeBox81 transitions, which the "login" command pends with its
 * tokenizer. On state 81 it either connects straight to a world server or runs the login command.
 * A missing word anywhere ends in a single error message.
 */
package muse.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import muse.client.protocol.ProtocolCodes;
import muse.entity.Entity;
import muse.entity.LocaleBody;
import muse.entity.PlayerMind;
import muse.net.CDUImport;
import muse.util.DebugLog;
import muse.util.EscapeUtil;
import muse.util.Log;
import muse.util.PropertiesManager;
import muse.util.ShortConstants;
import muse.util.StateListener;
import muse.util.csv.CsvTextReader;
import muse.util.pool.PacketFactory;

/**
 * The class handles command input from the local client.
 *
 */

public class ManageCommands implements ClientCallbacks, StateListener{

  /**
   * tokenizer and command hold the line being processed; processCommand replaces both on every
   * call.
   */
  private StringTokenizer    tokenizer;
  private String             command;
  private MuseClientServer   server;
  private PropertiesManager  properties = null;
  private ClientUiController        session;
  private EscapeUtil         utilities;
  
  //commands as action entities
  private CommandHelp              helpCommand;
  private EntityImporter           importCommand;
  private InventoryCommand         entityCommand;
  private InfoCommands             infoCommand;
  private ListCommand              localeCommand;
  private PropCommand              printCommand;
  private LocaleCommand            locCommand;
  private CommandRender            renderCommand;
  private LoginCommand             loginCommand;
  private ConnectCommand           connectCommand; 
  private PatchCommand             patchCommand;
  private DebugCommand             ircCommand;      
  private ClientCommandRouter      shadowCommand;
  private NavCommandHandler        navCommand;


  /**
   * Wires each command object to the same server and, where needed, the UI session. It then
   * registers this object with the server's state machine for codeBox81, so handleStateTransition
   * runs when a login is pended.
   */
  ManageCommands( MuseClientServer aServer, ClientUiController aSession ) {

    server  = aServer;
    properties =  PropertiesManager.getPropertiesManager();
    session   = aSession;
    utilities = new EscapeUtil();
    
    //instantiate commands
    navCommand = new NavCommandHandler( server );
    // CommandRender takes the NavCommandHandler created just above, so that one must be
    // constructed first.
    renderCommand  = new CommandRender( server, session, navCommand);
    helpCommand    = new CommandHelp();
    importCommand  = new EntityImporter( server );
    entityCommand  = new InventoryCommand( server );
    infoCommand    = new InfoCommands( server, session );
    localeCommand  = new ListCommand( server );
    printCommand   = new PropCommand( server );
    locCommand     = new LocaleCommand( server );
    loginCommand   = new LoginCommand( aServer );
    connectCommand = new ConnectCommand( aServer );
    patchCommand   = new PatchCommand( aServer );
    ircCommand     = new DebugCommand( aServer );
    shadowCommand  = new ClientCommandRouter( server, session );

    //register 
    server.getScores().registerListener( this, ProtocolCodes.codeBox81, ShortConstants.ONE_BOXED );

  } //end - constructor


  /**
   * Clears the locale held by the ListCommand, which is the handler behind the "li" prefix.
   */
  public void unloadLocale() {
    DebugLog.debugPrint("ManageCommand: unloading locale");
    localeCommand.setLocale(null);

  }//end - unloadLocale


  /**
   * Same as processCommand with no extra data.
   */
  public void submitCommand( String aCommand ){

    processCommand( aCommand, null );

  }//end - submitCommand


  /**
   * Trims the line, takes its first whitespace-separated word in lowercase as the command, and
   * leaves the rest in the tokenizer as arguments. For example, "  GET Lamp " becomes "get", and
   * the get branch receives a tokenizer holding "Lamp". Each branch returns after acting, except
   * "imp", which reaches the end of the chain.
   */
  public void processCommand( String aCommand, Object data ){

    //-- Trim the input
    String cmd = aCommand.trim();

    System.out.println("cmd: "+cmd);

    try {

      tokenizer = new StringTokenizer(cmd);

      // On an empty or all-blank line this throws NoSuchElementException, which the catch at the
      // end turns into COMMAND_ERROR_WITH_COMMAND.
      command = tokenizer.nextToken().toLowerCase();

      if (command.equals("quit")) {

        // quit only stops the session's animations here.
        session.stopAnimations();
        return;

      } else if (command.equals("logoff")) {//ask server to logoff

        // logoff pends codeBox113, the same target ServerTCPHandler pends after a connection
        // error.
        ClientMessage clientMessage = new ClientMessage( 1, 0);

        server.getScores().pendTransition( ProtocolCodes.codeBox113, clientMessage );
        return;
        
      } else if (command.startsWith("li")) {

        // Prefix match, so "li", "list" and "lights" all reach ListCommand.
        localeCommand.execute(tokenizer);
        return;

      } else if (command.equals("help")) {

        helpCommand.handle(tokenizer, server);
        return;

      } else if (command.startsWith("pr")) {

        printCommand.execute(tokenizer);
        return;

      } else if (command.startsWith("dr")) {

        // "dr", "get" and "inv" share one InventoryCommand, which gets a fixed key rather than the
        // typed word; for example, "drop" passes "dr".
        entityCommand.handle("dr", tokenizer);
        return;

      } else if (command.startsWith("get")) {

        entityCommand.handle("get", tokenizer);
        return;

      } else if (command.startsWith("inv")) {

        entityCommand.handle("inv", tokenizer); 
        return;
        
      } else if (command.startsWith("loc")) {

        locCommand.execute(tokenizer);
        return;
        
      } else if (command.startsWith("nav")) {

        navCommand.handleCommand(tokenizer);
        return;
      
      } else if (command.equals("reset")) {

        // This check must stay ahead of the "r" prefix branch below, which would otherwise catch
        // "reset".
        server.flush();
        return;

      } else if (command.startsWith("r")) {

        // Catches every remaining word starting with "r", such as "rend".
        renderCommand.handle(tokenizer);
        return;

      } else if (command.equals("login")) {
        
        // The remaining tokenizer becomes the transition value; handleStateTransition casts it
        // back and hands it to LoginCommand.
        server.getScores().pendTransition( ProtocolCodes.codeBox81, tokenizer );
        return;

      } else if (command.startsWith("conn")) {
        
        // Pends codeBox85 only when the state machine is not already in it, then runs the connect
        // command either way.
        if( server.getScores().getCurrentState() != ProtocolCodes.codeBox85 ){
          
          server.getScores().pendTransition( ProtocolCodes.codeBox85, null );
          
        }

        connectCommand.handleConnect(tokenizer);
        return;
        
      } else if (command.equals("patch")) {

        patchCommand.applyPatch(tokenizer);
        return;

      } else if (command.startsWith("shad")) {

        shadowCommand.handle(tokenizer);
        return;

      } else if (command.startsWith("irc")) {

        ircCommand.execute(tokenizer);
        return;

      } else if (command.startsWith("inf")) {

        infoCommand.handle(tokenizer);
        return;

      } else if (command.startsWith("chat")) {
        //-- Send to remote server
        String chat = cmd.length() >= 5 ? cmd.substring(5) : "";
        
        // Sends the trimmed line minus its first five characters, so "chat hello all" sends "hello
        // all"; with no player mind nothing is sent.
        PlayerMind player = this.session.getPlayerMind();

        if(player != null){
          player.sendMessage(
            chat, false
          );
        }
        return;

      } else if (command.equals("cls")) {

        server.clearScreen();
        return;

      } else if (command.startsWith("imp")) {

        // After the import the JVM is asked to collect garbage; this branch has no return and
        // simply reaches the end of the method.
        importCommand.handle(tokenizer);

        System.gc();

      } else if (command.startsWith("ser")) {

        // Rebuilds the text from the remaining tokens, each with a leading space, so "ser who is
        // on" sends " who is on" in the same packet form as sendServerCommand.
        cmd = "";
        
        while (tokenizer.hasMoreTokens()) cmd += " " + tokenizer.nextToken();
        
        CDUImport cdui = (CDUImport) PacketFactory.getPacket((short) 7);
        cdui.set( server.getPlayerId(), server.clientPort, -1, (byte) 13);
        cdui.skinByteCode = cmd.getBytes();
        server.sendPacket(cdui);

        return;

      } else if (command.startsWith("exec")) {

        // This branch must stay ahead of "ex", which would also match "exec". A missing name, a
        // missing file or any exception logs COMMAND_EXEC with the name, which is empty when no
        // name was given.
        File f = null;
        String name = "";
          try {
              name = tokenizer.nextToken();
              DebugLog.debugPrint("ManageCommands: executing command script: "+name);
              f = new File(name);
              if (f.exists()) {
                  BufferedReader br = new BufferedReader(new FileReader(f));
                  server.executeCommands(br);
              } else {
                  DebugLog.debugPrint("ManageCommands: not found: "+f);
                  Object[] args = {name};
                  server.log("COMMAND_EXEC", args);
              }
          } catch (Exception e) {
          	  DebugLog.warnWithException("Error running command script: ", e);
              Object[] args = {name};
              server.log("COMMAND_EXEC", args);
          }
          return;
    
      } else if (command.startsWith("ex")) {

        // Without a name, nextToken throws and the outer catch reports the error.
        String locName = tokenizer.nextToken();
        
        if( locName.startsWith("\"") ) {//eat names with spaces
          // Joins tokens until one ends in a quote, so ex "old oak" pp yields "old oak" once
          // quotes become spaces and the ends are trimmed. Running out of tokens first logs
          // COMMAND_EXAMINE_INVALID.
          while(!locName.endsWith("\"")) {
            if(!tokenizer.hasMoreElements()) {
              DebugLog.debugPrint("Invalid entity name");
              server.log("COMMAND_EXAMINE_INVALID", (Object[])null);
              return;
            }
            locName += " " + tokenizer.nextToken();
          }
          locName = locName.replace('"', ' ').trim();
        }
        
        // server.getLocale() is cast to LocaleBody here and to Entity below, so it must be both.
        Entity entity = ((LocaleBody) server.getLocale()).getEntityByName(locName);        
        
        if( entity != null ) {
          
          // A trailing "pp" prints the physics parameters; any other trailing word prints nothing.
          if(tokenizer.hasMoreTokens()) {
            if(tokenizer.nextToken().equals("pp")) {
              server.logMessage( entity.toStringPhysicsParams());
            }
          } else {
            server.logMessage(entity.toString());
          }
          
        } else {

          // When no contained entity matches, the name is compared with the locale's own entity
          // name before PROP_ENTITY_NOT_FOUND is reported.
          Entity mainEntity = (Entity)server.getLocale();
          
          if(locName.equals(   mainEntity.getEntityName())) {
        	
        	server.logMessage(mainEntity.toString());
        	return;
          }                
        
          Object[] args = {locName};
          server.log("PROP_ENTITY_NOT_FOUND", args);
        }  
        return;

      } else if (command.equals("log")) {

        String filename = tokenizer.nextToken();
        // Needs one filename token; without it the outer catch reports the error.
        server.setLogFile(true, filename);
        return;

      } else if (command.equals("stop")) {

        // stop is accepted and does nothing.
        return;

      } else if (command.equals("start")) {

        session.resetView();
        return;

      } else if (command.startsWith("sysinfo")){

        //-- Send system information to player.
        String toPlayer = tokenizer.nextToken();
        if( toPlayer != null ){
          
          PlayerMind player = session.getPlayerMind();
          
          if( player != null ){
            
            // Sends each line of logs/bootstrap.log to the named player as "/msg <player> <line>",
            // pausing 500 ms after each one, so a 20-line file holds this thread for about 10
            // seconds.
            CsvTextReader csvReader = new CsvTextReader("logs/bootstrap.log", (byte) 0,  "#" );

            csvReader.load();

            String[] rows = csvReader.getLines();

            if(rows != null){

              for(int i = 0; i < rows.length; i++){
                player.sendMessage( "/msg "+toPlayer+" "+rows[i] );
                try{ Thread.sleep( 500L );}catch(Exception e){}
              }//end-for
              
            } else {
              
              // When getLines returns null, the player gets a single not-found message instead.
              player.sendMessage( "/msg "+toPlayer+" system info not found." );

            }

          }//endif
    
        }//endif
          
        return;
      } else if (command.equals("whoami")) {

         Object ord[] = new Object[1];
         // Without a player mind, whoami returns without logging anything.
         if( session.getPlayerMind() == null ) return;
         ord[0] = session.getPlayerMind().getEntityName();
         server.log("CMD_WHOAMI", ord);
        
         return;
      
      } else { //send the command as text to the server

        // Any word no branch matched, such as "look", goes to the server as the whole trimmed
        // line.
        sendServerCommand( cmd );

        return;

      }

    } catch (NoSuchElementException e) {

      // Catches NoSuchElementException from any nextToken call above, for example "log" or
      // "sysinfo" with no argument.
      server.log("COMMAND_ERROR_WITH_COMMAND", (Object[])null);

    } //end-catch


  }//end - submitCommand


  private void sendServerCommand( final String aCommand ){

    // Takes a type-7 packet from PacketFactory and casts it to CDUImport. It fills the packet with
    // the player id, client port, -1 and 13, and carries the text as bytes in the platform default
    // charset.
    CDUImport cdui = (CDUImport) PacketFactory.getPacket((short) 7);
    cdui.set( server.getPlayerId(), server.clientPort, -1, (byte) 13);
    cdui.skinByteCode = aCommand.getBytes();
    server.sendPacket(cdui);

  }//end - sendServerCommand

  
  public String listenerName() {
    
    // Same form as Object.toString: the class name plus the hex hash code, e.g.
    // muse.client.ManageCommands@1b6d3586.
    return this.getClass().getName() + '@' + Integer.toHexString( this.hashCode() );
  
  }
  
  /**
   * Only new state 81 is acted on; every other transition is logged with both state names.
   */
  public void handleStateTransition( final Short aNewState, final Short aOldState, final Object value ) {
    
    switch( aNewState.shortValue() ){

      case 81:

        //-- Standalone or no login server: connect straight to the world server
        if( Entity.isStandAlone ||
                PropertiesManager.getBooleanProperty("client","_skipLoginServer") ){
          // Standalone, or skipping the login server, connects straight to the world server named
          // in the client properties and then pends state 82.
          server.setIrcInfo(
                  PropertiesManager.getStringProperty("client","_worldServerName"),
                  PropertiesManager.getIntProperty("client","_worldServerPort"),
                  PropertiesManager.getIntProperty("client","_worldServerUDPPort"),
                  666L
          );
          server.getScores().pendTransition( ProtocolCodes.codeBox82, null );
          }else {
          // For a host server, the local server arguments are built before the login command runs.
          if( PropertiesManager.getBooleanProperty("client","isHostServer") ){
          //-- Build the local server arguments
          server.buildStandAloneServerArgs();
          }

          // value must be the StringTokenizer the login branch passed to pendTransition; a value
          // of another type throws ClassCastException here.
          StringTokenizer sc = ((StringTokenizer)value);
          loginCommand.execute(sc);}

        //-- NO further processing from this point
        break;
      
      default:
      
        // Reached by any new state other than 81.
        Log.logInfoTagged("browser", "ManageCommands.handleTransitions(): transition occured that handler was unprepared for: oldState="+server.getScores().getStateName(aOldState)+" to newState="+server.getScores().getStateName(aNewState));
    
    
    }//end-switch
    
  }
  
}//end - ManageCommands
