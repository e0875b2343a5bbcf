package muse.server;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.EntityScript;
import muse.entity.Locale;
import muse.entity.LocaleMind;
import muse.entity.PlayerBody;
import muse.entity.SystemInterface;
import muse.entity.event.LabelEvent;
import muse.net.CDUConstants;
import muse.net.CDUPropertyChange;
import muse.util.DebugLog;
import muse.util.EntityTable;
import muse.util.Log;
import muse.util.pool.EntityEventFactory;
import muse.util.pool.PacketFactory;

class AdminCommands
        implements LocaleListener
{
    private MuseServer server;
    private SystemInterface systemInterface;
    private CoreCommands coreCommands;
    private EntityStore entityStore;
    private LocaleMind locale;
    private int accessLevel;
    private String currentRequest;

    // Mu*se commands
    private UserEntityDeleter localeCommands;
    private EntityTransfer entityCommands;
    private EntityRegistrar serverCommands;
    
    // Back up stuff for faster processing and for translation
    private final String errorKey = "WS_ERR",
                         okKey = "WS_OK",
                         ws1Key = "WS_1",
                         ws6Key = "WS_6",
                         ws5Key = "WS_5",
                         ws22Key = "WS_22",
                         ws2Key = "WS_2",
                         ws20Key = "WS_20",
                         ws21Key = "WS_21",
                         ws13Key = "WS_13",
                         ws15Key = "WS_15",
                         ws23Key = "WS_23",
                         ws26Key = "WS_26";

    // pendingNames is used so if the command fails due to invalid name, the
    // server can use it in the "invalid command format English string"
    private String[] pendingNames = new String[20];
    // Lookup failed is used 1) to set the pending name buffer, 2) to send
    // back an appropriate error message
    private int lookupFailed = 0;

    // Command indexes
    private static final int CMD_HELP = 0;
    private static final int CMD_STATUS = 1;
    private static final int CMD_BAN = 2;
    private static final int CMD_KICK = 3;
    private static final int CMD_SHUTDOWN = 4;
    private static final int CMD_CREATE = 5;
    private static final int CMD_EXAMINE = 6;
    private static final int CMD_PROPERTY = 7;
    private static final int CMD_CHECKPOINT = 8;
    private static final int CMD_PERMISSION = 9;
    private static final int CMD_DELETE = 10;
    private static final int CMD_RELOAD_DB = 11;
    private static final int CMD_LOAD = 12;
    private static final int CMD_UNLOAD = 13;
    private static final int CMD_RESET = 14;
    private static final int CMD_LIST = 15;
    private static final int CMD_SCRIPT = 16;
    private static final int CMD_MOVE = 17;
    private static final int CMD_INFORMATION = 18;
    private static final int CMD_TELEPORT = 19;
    private static final int CMD_NETSTAT = 20;
    private static final int CMD_CPU = 21;
    private static final int CMD_RELOAD_INV_RULES = 22;
    private static final int CMD_SETWIZARD = 23;
    private static final int CMD_GOTO = 24;
    private static final int CMD_COUNT = 25;
    
    // The name of every command. The part before the bar is the
    // minimum you need to type, the part after it is optional.
    String[] commandNames = new String[CMD_COUNT];

    // The access level needed for each command.
    // If your access level is equal or below the given level
    // then you get the permission to use the command.
    int[] commandLevels = new int[CMD_COUNT];

    // Commands that only wizards can use will have true
    // in this array at their index position.
    // if its false then its commands everyone can use.
    boolean[] adminOnly = new boolean[CMD_COUNT];
    
    

    // The display equivalant of the command names.
    // this strips off characters from the command names that
    // indicate the minimum matching siquence
    private String[] displayNames = new String[CMD_COUNT];
    // This array is used to find commands. I keeps a copy of 
    // the minimum matching sequence
    private String[] matchNames = new String[CMD_COUNT];

    // Storage for network statistics
    private int[] sentPackets = new int[17],
                  receivedPackets = new int[17];
    private long[] sentBytes = new long[17],
                   receivedBytes = new long[17];

    private char[] padding = { ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
                               ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ',
                               ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };


    // Create and initialize 
    AdminCommands(MuseServer server, SystemInterface systemInterface,
                  CoreCommands coreCommands)
    {
        this.server = server;
        this.coreCommands = coreCommands;
        this.entityStore = server.entityIO;
        this.systemInterface = systemInterface;
        server.addLocaleChangedListener(this);

	int index;

        // HELP command
        index = CMD_HELP;
        commandNames[index] = "HEL|P";
        commandLevels[index] = 200;
        adminOnly[index] = false;

        // SHUTDOWN command
        index = CMD_SHUTDOWN;
        commandNames[index] = "SHUTD|OWN";
        commandLevels[index] = 0;
        adminOnly[index] = true;

        // STATUS command
        index = CMD_STATUS;
        commandNames[index] = "STAT|US";
        commandLevels[index] = 100;
        adminOnly[index] = false;

        // BAN command
        index = CMD_BAN;
        commandNames[index] = "BAN";
        commandLevels[index] = 110;
        adminOnly[index] = false;

        // KICK command
        index = CMD_KICK;
        commandNames[index] = "KICK";
        commandLevels[index] = 120;
        adminOnly[index] = false;

        // CREATE comand
        index = CMD_CREATE; 
        commandNames[index] = "CRE|ATE";
        commandLevels[index] = 80;
        adminOnly[index] = false;

        // EXAMINE command
        index = CMD_EXAMINE;
        commandNames[index] = "EX|AMINE";
        commandLevels[index] = 100;
        adminOnly[index] = false;

        // PROPERTY command
        index = CMD_PROPERTY;
        commandNames[index] = "PROP|ERTY";
        commandLevels[index] = 80;
        adminOnly[index] = true;

        // CHECKPOINT command
        index =  CMD_CHECKPOINT;
        commandNames[index] = "CHECKPOINT";
        commandLevels[index] = 100;
        adminOnly[index] = true;

        // PERMISSION command
        index = CMD_PERMISSION;
        commandNames[index] = "PERM|ISSON";
        commandLevels[index] = 50;
        adminOnly[index] = true;

        // DELETE entity command
        index = CMD_DELETE;
        commandNames[index] = "DEL|ETE";
        commandLevels[index] = 50;
        adminOnly[index] = false;

        // RELOAD database for Entity command
        index = CMD_RELOAD_DB;
        commandNames[index] = "RELOAD_DB";
        commandLevels[index] = 50;
        adminOnly[index] = true;

        // LOAD server entity command
        index = CMD_LOAD;
        commandNames[index] = "LOAD";
        commandLevels[index] = 200;
        adminOnly[index] = false;

        // UNLOAD server entity command
        index = CMD_UNLOAD;
        commandNames[index] = "UNLOAD";
        commandLevels[index] = 200;
        adminOnly[index] = false;

        // RESET server entity command
        index = CMD_RESET;
        commandNames[index] = "RESET";
        commandLevels[index] = 100;
        adminOnly[index] = true;

        // LIST server entitys command
        index = CMD_LIST;
        commandNames[index] = "LIS|T";
        commandLevels[index] = 100;
        adminOnly[index] = false;

        // SCRIPT command
        index = CMD_SCRIPT;
        commandNames[index] = "SCR|IPT";
        commandLevels[index] = 100;
        adminOnly[index] = false;

        // MOVE command
        index = CMD_MOVE;
        commandNames[index] = "MOV|E";
        commandLevels[index] = 50;
        adminOnly[index] = false;

        // INFORMATION command
        index = CMD_INFORMATION;
        commandNames[index] = "INF|ORMATION";
        commandLevels[index] = 0;
        adminOnly[index] = true;

        // TELEPORT command
        index = CMD_TELEPORT;
        commandNames[index] = "TEL|EPORT";
        commandLevels[index] = 50;
        adminOnly[index] = false;

        // Network statistics command
        index = CMD_NETSTAT;
        commandNames[index] = "NETS|TAT";
        commandLevels[index] = 100;
        adminOnly[index] = true;

        // cpu performance statistics
        index = CMD_CPU;
        commandNames[index] = "CPU";
        commandLevels[index] = 100;
        adminOnly[index] = true;

        // RELOAD_INV_RULES command
        index = CMD_RELOAD_INV_RULES;
        commandNames[index] = "RELOAD_INV_RULES";
        commandLevels[index] = 50;
        adminOnly[index] = true;

        // SetWizard command
        index = CMD_SETWIZARD;
        commandNames[index] = "SETWIZ|ARD";
        commandLevels[index] = 0;
        adminOnly[index] = false;

        // GOTO command
        index = CMD_GOTO;
        commandNames[index] = "GOTO";
        commandLevels[index] = 0;
        adminOnly[index] = true;

        for(int i=0; i < CMD_COUNT; i++) {
            displayNames[i] = removeBar(commandNames[i]);
            matchNames[i] = beforeBar(commandNames[i]);
        }
    }

    // Locale was set
    public void setLocale2(Locale locale) {
        this.locale = (LocaleMind) locale;
        this.localeCommands = new UserEntityDeleter(server, coreCommands,
                                                    this.locale);
        this.entityCommands = new EntityTransfer(server, coreCommands,
                                                 this.locale.getEntityID());
    }


    /** Run an incoming admin command.
     *
     * Do the stuff that the request wants, and return the response String.
     */
    synchronized String runCommand(String trid, String request,
				   Entity requestor, int eid)
	
    {
        currentRequest = trid;
        Log.logInfoTagged("wsEntityCommands", requestor.getEntityName()
                          + ": " + request);

        accessLevel = entityStore.getPrivilegeLevel(requestor.getEntityID());
        StringTokenizer tokens = new StringTokenizer(request);
        String response = errorKey;
        lookupFailed = 0;

        try {
            // Get the request word for this command. 
            String commandToken = tokens.nextToken();

            // strip the leading dot(s) from the command word
            if (commandToken.startsWith("."))
                commandToken = commandToken.replace('.', ' ').trim();

            // figure out command, which is stored in the commandIndex int
            int commandIndex = findCommand(commandToken);

            if (commandIndex == -1) {
                response = server.formatSingleMessage(trid, commandToken, ws22Key);
                return response;
            }

            // Check your access level (the access level of the one who
            // sent the command, or the object it represents)
            if (accessLevel > commandLevels[commandIndex])  {
		response = server.formatMessageOrNull(trid, ws20Key);
		return response;
	    }
            
            // Check if it is a wizard command, ie. admininstrative.
            // If it is, then check is the sender is a wizard too.
            if (adminOnly[commandIndex] && !systemInterface.isWizard(requestor)) {
                // log here because this could be a hacker trying to run wizard commands
                Log.logInfoTagged("clientAccess", "Client.run: " + eid +
                                  ": HackAttempt: Server Admin command requested by "
                                  + "non wizard.");
                response = server.formatMessageOrNull(trid, ws21Key);
                return response;
            }

            // Run the command
            switch (commandIndex) {
                // HELP
                case CMD_HELP:
                    response = help(tokens, requestor);
                    break;

                // STATUS
                case CMD_STATUS:
                    response = serverInfo(tokens);
                    break;

                // BAN
                case CMD_BAN:
                    response = ban(tokens, requestor);
                    break;

                // KICK
                case CMD_KICK:
                    response = kick(tokens);
                    break;

                // SHUTDOWN
                case CMD_SHUTDOWN:
                    response = shutdown(tokens);
                    break;

                // CREATE
                case CMD_CREATE:
                    response = createEntity(tokens, requestor);
                    break;

                // EXAMINE
                case CMD_EXAMINE:
                    response = entityInfo(tokens);
                    break;

                // PROPERTY
                case CMD_PROPERTY:
                    response = entityProperty(tokens, requestor);
                    break;

                // CHECKPOINT
                case CMD_CHECKPOINT:
                    response = checkpoint(tokens);
                    break;

                // PERMISSION
                case CMD_PERMISSION:
                    response = checkEntityRole(tokens);
                    break;

                // DELETE
                case CMD_DELETE:
                    response = deleteEntity(tokens, requestor);
                    break;

                // RELOAD_DB
                case CMD_RELOAD_DB:  {
                    String eName = tokens.nextToken();
                    String report = server.reload_db(eName);

                    // send back the full e-comm database tag
                    String tag = server.getEcommDatabaseName(eName);
                    String retMsg = server.formatSingleMessage(trid, tag, report);
                    response = retMsg;
                    break;
                }

                // LOAD
                case CMD_LOAD:
                    response = loadEntity(tokens, requestor);
                    break;

                // UNLOAD
                case CMD_UNLOAD:
                    response = unloadEntity(tokens, requestor);
                    break;

                // RESET
                case CMD_RESET:
                    response = revive(tokens, requestor);
                    break;

                // LIST
                case CMD_LIST:
                    response = listEntities(tokens, requestor);
                    break;

                // SCRIPT
                case CMD_SCRIPT:
                    response = scriptCommand(tokens, request, requestor);
                    break;

                // MOVE
                case CMD_MOVE:
                    response = teleport(tokens, requestor, false);
                    break;

                // INFORMATION
                case CMD_INFORMATION:
                    response = dumpClassList(tokens, requestor);
                    break;

                // TELEPORT
                case CMD_TELEPORT:
                    response = teleport(tokens, requestor, true);
                    break;

                // Network Stats
                case CMD_NETSTAT:
                    response = networkStats(tokens, requestor);
                    break;

                // CPU Stats
                case CMD_CPU:
                    response = performanceStats(tokens, requestor);
                    break;

                // Reload inventory rules
                case CMD_RELOAD_INV_RULES:
                    locale.loadInventoryRules();
                    response = server.formatSingleMessage(trid, "", okKey);
                    break;

                // SetWizard
                case CMD_SETWIZARD:
                    setWizard(tokens, requestor);
                    response = server.formatSingleMessage(trid, "", okKey);
                    break;

                // GOTO
                case CMD_GOTO:
                    response = teleportSelf(tokens, requestor);
                    break;

                default:
                    response = server.formatSingleMessage(trid, commandToken, ws22Key);
                    break;
            }
        }
        catch (NoSuchElementException e) {
            // Do nothing. This is the result if a user passes in
            // too few arguments for a method. In each method, assume all
            // arguments are filled, and when NoSuchElementException is
            // thrown, the current response is returned
        }
	catch (Exception e) {
	    DebugLog.warnWithException("Error with admin command. Handled.", e);
        }

        // The S_ codes and the error key are joined to the string bundles (S_4 is WS_4), with the
        // name that was not found where there is one; text after the code's line is kept.
        if (response != null && (response.equals(errorKey) || response.matches("(?s)S_(OK|ERR|\\d+)(\n.*)?"))) {
            int end = response.indexOf('\n');
            String key = (end == -1) ? response : response.substring(0, end);
            String text = response.substring(key.length());
            if (key.startsWith("S_"))
                key = "W" + key;
            if (lookupFailed == 1)
                response = server.formatSingleMessage(trid, pendingNames[0], key) + text;
            else
                response = server.formatMessageOrNull(trid, key) + text;
        }
        return response;
    }

    
    //*** Individual command methods make assumptions on the params
    //*** Thus these are directly tied to calling commands.
    //*** IF THE CALLING COMMAND DOES NOT PASS VALID DATA *** EXCEPTIONS
    //*** WILL BE THROWN ***

    /** Run the given Entity command */
    String loadEntity(StringTokenizer tokens, Entity requestor) {
        return entityCommands.loadEntity(currentRequest, tokens.nextToken(),
                                         requestor, locale);
    }

    /** Unload the named Entity */
    String unloadEntity(StringTokenizer tokens, Entity requestor) {
        String entityName = tokens.nextToken();
        return entityCommands.unloadEntity(currentRequest, entityName,
                                           requestor, locale);
    }

    /** Create an Entity for the user given an Entity class name and Entity
     * name.
     */
    String createEntity(StringTokenizer tokens, Entity requestor) {
        String entClass = tokens.nextToken();
        String createeName = tokens.nextToken();

        if (requestor == null)  {
            return server.formatMessageOrNull(currentRequest, ws13Key);
        }

        if (!entityStore.isNameUnique(createeName))  {
            return server.formatSingleMessage(currentRequest, createeName, ws15Key);
        }

        if (!coreCommands.createEntity(createeName, entClass, requestor, null, null)) {
            // couldn't create it, send a message
            Object[] args = new Object[2];
            args[0] = createeName;
            args[1] = entClass;
            return server.formatMessage(currentRequest, args, ws26Key);
        }

        // everything looks fine, send a happy message
        return server.formatSingleMessage(currentRequest, createeName, okKey);
    }

    /** Run the DELETE command for the named Entity. */
    String deleteEntity(StringTokenizer tokens, Entity requestor) {
        String entityName = nextName(tokens);
        return localeCommands.deleteOwnedEntity(currentRequest, entityName,
                                                requestor);
    }

    /** Print a list of the classes in the server */
    String dumpClassList(StringTokenizer tokens, Entity requestor) {
        String option = tokens.nextToken();

        if (option.startsWith("cla")) {
            // get current class loader
            ClassLoader current = this.getClass().getClassLoader();
            if (current == null)
                return server.formatMessageOrNull(currentRequest, "EC_INFO_INV_CL");
            if (!(current instanceof ServerClassLoader)) {
                DebugLog.warnWithException("Incorrect server class loader is runing!",
                                           new Throwable());
                return server.formatMessageOrNull(currentRequest, "EC_INFO_INV_CL");
            }

            // get the list of classes
            Vector cl = ((ServerClassLoader) current).getLoadedClasses();

            // write them to a file
            try {
                File file = new File("serverClassList.txt");
                BufferedWriter out = new BufferedWriter(new FileWriter(file));
                
                for (int i = 0; i < cl.size(); i++) {
                    Class clz = (Class) cl.elementAt(i);
                    out.write(clz.getName());
                    out.newLine();
                }
                out.flush();
                out.close();
            } catch (Exception e) {
                DebugLog.warnWithException("Error writing class list to filesystem", e);
                return server.formatMessageOrNull(currentRequest, "EC_INFO_INV_CL");
            }
        }
        
        return server.formatMessageOrNull(currentRequest, okKey);
    }

    
    
    /** Teleport an entity.
     * @param tokens List of tokens to parse
     * @param tpPosition Adds the teleport flag to the move flags
     */
    String teleport(StringTokenizer tokens, Entity requestor,
                    boolean tpPosition)
    {
        // first param is always the mobile
        String eName = tokens.nextToken();
        Entity tpmEntity = systemInterface.getEntityByName(locale, eName);
        if (tpmEntity == null)
            return server.formatSingleMessage(currentRequest, eName, "WS_4");
	
        // check if we have a teleporter Entity
        String eName2 = tokens.nextToken();

        // get the optional "to" part out if there is one
        if (eName2.equals("to"))
            eName2 = tokens.nextToken();
	
        // check for a teleporter Entity.
        int tokenCount = tokens.countTokens();

        // error check
        if (! (tokenCount== 0 || tokenCount == 3))
            return server.formatSingleMessage(currentRequest, "move", ws22Key);

        // The postion and rotation
        float[] pos = new float[3];
        float[] rot = new float[3];
        // cell of destination
        String destCell = null;

        if (tokenCount== 0) {
            // a teleporter was given as the last argument
            Entity teleporter = systemInterface.getEntityByName(locale, eName2);
            if (teleporter == null)
                return server.formatSingleMessage(currentRequest, eName2, "WS_4");
            
            teleporter.getPosition(pos);
            teleporter.getRotation(rot);
            // get the cell that the teleporter is in
            destCell = locale.getCellName(teleporter);
        } else {
            // the location was given in the command
            pos[0] = Integer.parseInt(eName2);
            pos[1] = Integer.parseInt(tokens.nextToken());
            pos[2] = Integer.parseInt(tokens.nextToken());

            tpmEntity.getRotation(rot); // TBD: maybe pick a better rot value
            destCell = tokens.nextToken();
        }


        // flags
        long flags = 4L | (tpPosition ? 2L : 0L);
        // send the entity to the destination
        locale._teleportEntity(tpmEntity, pos, rot, destCell, flags);

        return server.formatMessageOrNull(currentRequest, okKey);
    }

    /** Teleport the entity to a location/teleporter.
     */
    String teleportSelf(StringTokenizer tokens, Entity requestor)
    {
        String eName2 = tokens.nextToken();
        
        // check if we have a location that we can go to
        locale._teleportEntity(requestor, eName2, 0);

        return server.formatMessageOrNull(currentRequest, okKey);
    }

    /** Ban an Entity from the locale for the given amount of time 
     * @return 500/200 status string
     */
    String ban(StringTokenizer tokens, Entity requestor) {
        String name = nextName(tokens);
        if (name == null)
            return "500 Invalid Entity";

        int minutes;
        minutes = Integer.parseInt(tokens.nextToken());
        // validate the user
        Entity ent;
        // get the Entity
        ent = systemInterface.getEntityByName(locale, name);
        
        // check if the Entity exists
        if (ent == null)
            return "500 Entity not found in locale";

        long now = new Date().getTime();
        entityStore.setUnbanDate(ent, now + (minutes * 1000L * 60));
        if (ent.isType(1))
            kickEntity("You have been banned for " + minutes + " minutes", ent);
        else
            coreCommands.unloadEntity(ent.getEntityName(), true);

        return "200 Entity banned";
    }

    /** Kick an Entity from the locale 
     * @return status code
     */
    String kick(StringTokenizer tokens) {
        DebugLog.debugPrint("Sending kick command");
        if (! tokens.hasMoreTokens())  {
            return "S_ERR";
        }

        String name = nextName(tokens);
        if (name == null) {
            return "S_4";
        }

        Entity ent = systemInterface.getEntityByName(locale, name);
        if (ent == null)  {
            pendingNames[0] = name;// for failure notification
            lookupFailed = 1;
            return "S_4";
        }

        if (!ent.isType(1))  {
            lookupFailed = 1;
            pendingNames[0] = name;// for failure notification
            return "S_1";
        }

        return kickEntity(joinTokens(tokens), ent);
    }

    /** Kick a player entity with the given message to the client */
    private String kickEntity(String message, Entity entity) {
        System.out.println("AdminCmd: client list size: " + systemInterface.getClientList(locale).size());
        System.out.println("AdminCmd: player client eid: " + ((PlayerBody) entity).getClientEID());
        ClientConnection client = (ClientConnection) systemInterface.getClientList(locale).getEntity( ((PlayerBody) entity).getClientEID());
        if (client == null) {
            DebugLog.warn("Couldn't find a CLient that controls Player : " + entity.getEntityName());
            return server.formatSingleMessage(currentRequest, entity.getEntityName(), ws2Key);
        }

        String clang = client.getPropertyString("language");
        client.sendChatMessage(server.formatSingleMessage(clang, message, ws6Key));
        locale.deleteClient(client);
        client.terminate(530);
        return server.formatMessageOrNull(clang, ws5Key);
    }

    /** Provide information about an Entity, or about the locale if the
     * name is the locale's. With "pp" argument, print the physics params.
     */
    String entityInfo(StringTokenizer tokens) {
        String name = nextName(tokens);
        if (name == null) 
            return "S_4";

        Entity ent = systemInterface.getEntityByName(locale, name);
        if (ent == null) {
            // If its for the locale return its informtion
            if (locale.getEntityName().equals(name))
                return "S_OK\n" + locale.toString();

            pendingNames[0] = name;
            lookupFailed = 1;
            return "S_4";
        }

        if (tokens.hasMoreElements() && tokens.nextToken().equals("pp"))
            return "S_OK\n" + ent.toStringPhysicsParams();
        else
            return "S_OK\n" + ent.toString();
    }

    /** List, set or change the type of an Entity's properties */
    String entityProperty(StringTokenizer tokens, Entity requestor) {
        try {
            String name = nextName(tokens);
            if (name == null)
                return "500 Invalid Entity";

            Entity ent = systemInterface.getEntityByName(locale, name);
            if (ent == null)
                return "500 No such Entity: " + name;

            String option = tokens.nextToken();

            if (option.startsWith("li")) {
                String[][] props = ent._getPropertyNames(requestor);
                StringBuffer sb = new StringBuffer("200 Command OK");
                for (int i = 0; i < props.length; i++) {
                    sb.append("\n   ");
                    sb.append(props[i][0]);
                    sb.append(" : ");
                    sb.append(props[i][1]);
                }
                return sb.toString();
            }

            if (option.equals("set")) {
                if (tokens.countTokens() != 2)
                    return "500 Invalid Command Parameters";
                systemInterface.getProperty(ent, tokens.nextToken()).setValue(locale, tokens.nextToken());
                return "200 Property changed";
            }

            if (option.equals("addType")) {
                if (entityTypeFlag(tokens.nextToken().toUpperCase()) < 0)
                    return "ERROR";
                if (ent.isBody()) {
                    CDUPropertyChange change = (CDUPropertyChange) PacketFactory.getPacket(CDUConstants.PROPERTY_CHANGE);
                }
                return "OK";
            }

            if (!option.equals("clearType"))
                return "500 Invalid command";

            if (entityTypeFlag(tokens.nextToken().toUpperCase()) < 0)
                return "ERROR";
            if (ent.isBody()) {
                CDUPropertyChange change = (CDUPropertyChange) PacketFactory.getPacket(CDUConstants.PROPERTY_CHANGE);
            }
            return "OK";
        } catch (Exception e) {
            return "500 invalid Command";
        }
    }

    /** Lists all entities in the server with optional filter if given
     */
    String listEntities(StringTokenizer tokens, Entity requestor) {
        Entity tempEntity = null;
        
        // get list of entitys from the server
        Vector vec = new Vector(20, 10);
        locale.getEntitys(vec);

        String header = "["
                        + "  EntityID       EntityName              EntityClass            " + "]\n";

        StringBuffer sb = new StringBuffer(header);

        if (tokens.countTokens() == 0) {
            for (int i = 0; i < vec.size(); i++) {
                appendEntityRow((Entity) vec.elementAt(i), sb);
            }
            return sb.toString();
        }

        // get the optional command
        String comm = tokens.nextToken();

        if (comm.equals("all")) {
            String nameFilter = tokens.nextToken();
            for (int i = 0; i < vec.size(); i++) {
                tempEntity = (Entity) vec.elementAt(i);
                if (tempEntity.getClass().getName().indexOf(nameFilter) != -1) {
                    appendEntityRow(tempEntity, sb);
                }
            }
            return sb.toString();
        }

        // list body entity
        if (comm.equals("type")) {
            String typeVal = tokens.nextToken().toUpperCase();
            int typeFilter = entityTypeFlag(typeVal);
            if (typeFilter == -1) {
                sb.append("    Invalid EntityType: " + typeVal);
                return sb.toString();
            }
            
            for (int i = 0; i < vec.size(); i++) {
                tempEntity = (Entity) vec.elementAt(i);
                if (tempEntity.isType(typeFilter))  {
                    appendEntityRow(tempEntity, sb);
                }
            }
            return sb.toString();
        }

        sb.append("\t NONE");
        return sb.toString();
    }

    /** Adds a row to the stringbuffer for formating the Entity we create output for */
    private void appendEntityRow(Entity entity, StringBuffer sb) {
        int spacer = 24 - entity.getEntityName().length();
        if (spacer < 0) spacer = 0;

        sb.append("  ");
        sb.append(entity.getEntityID());
        sb.append("\t");
        sb.append(entity.getEntityName());
        
        char[] padding = new char[spacer];
        for (int i = 0; i < padding.length; i++)
            padding[i] = ' ';
        sb.append(padding);
        
        sb.append(entity.getClass().getName());
        sb.append("\n");
    }
    
    
    // lists, adds, gets, sets, enables or disables the scripts of an Entity
    String scriptCommand(StringTokenizer tokens, String entireText, Entity requestor) {
        
        // get the Entity
        String eName = nextName(tokens);
        Entity ent = systemInterface.getEntityByName(locale, eName);
        if (ent == null)
            return server.formatSingleMessage(currentRequest, eName, "WS_4");
 
        // get operation
        String opName = tokens.nextToken().toLowerCase();
        
        if (opName.equals("list")) {
            // list all scripts for this Entity
            StringBuffer sb = new StringBuffer("  Available scripts for \""
                           			        + eName + "\":\n ");

            Hashtable scripts = systemInterface.getScripts(ent);
            if (scripts == null) {
                sb.append("\tEntity has no scripts\n");
                return sb.toString();
            }
            
            // get each script and write it's name to the buffer
            Enumeration en = scripts.elements();
            while (en.hasMoreElements()) {
                EntityScript es = (EntityScript) en.nextElement();
                sb.append(es.getFullInfo());
                sb.append('\n');
            }
            return sb.toString();
            
        } else if (opName.equals("add")) {
            // type of this script
    		String scriptType = tokens.nextToken().toLowerCase();    

            if (scriptType.startsWith("d")) {
                // name of this script
        		String name = tokens.nextToken();     
                systemInterface.addScript(ent, (byte) 3, name);

            } else if (scriptType.startsWith("p")) {
                // name of this script
        		String name = tokens.nextToken();     
                systemInterface.addScript(ent, (byte) 1, name);
                
            // error
            } else {
                return server.formatSingleMessage(currentRequest, entireText, "WS_22");
            }
            return server.formatMessageOrNull(currentRequest, okKey);
        } else if (opName.equals("del")) {

            return "NOT CURRENTLY SUPPORTED";
            
        } else if (opName.equals("get")) {
            
            // name of this script
            String scriptName = tokens.nextToken();            
            EntityScript es = systemInterface.getScript(ent, scriptName);
            if (es == null)
                return "INVALID SCRIPT";

             StringBuffer sb = new StringBuffer("-*-*->> " + scriptName + 
                                                " " + eName + " <<\n");
            sb.append(es.getScript());
            return sb.toString();
            
        } else if (opName.equals("set")) {
            // name of this script (you can set theh script you want)
    		String scriptName = tokens.nextToken();   
            
            // the actually script is everything after the name, grab it
            // from the raw request
            int consumed = new StringTokenizer(entireText).countTokens() - tokens.countTokens();
            String body = entireText.substring(tokenEnd(entireText, consumed)).trim();
            System.out.println("EntityCommands:  received script: \n" + body);
            
            EntityScript es = systemInterface.getScript(ent, scriptName);
            if (es == null)
                return server.formatSingleMessage(currentRequest, scriptName, "EC_ERR_NO_SCRIPT");
            es.setScript(body);
            return server.formatMessageOrNull(currentRequest, okKey);
    
        } else if (opName.startsWith("dis")) {
            // name of this script
    		String scriptName = tokens.nextToken();     
            EntityScript es = systemInterface.getScript(ent, scriptName);
            if (es == null)
                return server.formatSingleMessage(currentRequest, scriptName, "EC_ERR_SCRIPT");
            systemInterface.setScriptPermission(es,
                                     				es.getExecutePerms() | 2);
            return server.formatMessageOrNull(currentRequest, okKey);
        } else if (opName.startsWith("ena")) {
        // name of this script
    		String scriptName = tokens.nextToken();     
            EntityScript es = systemInterface.getScript(ent, scriptName);
            if (es == null)
                return server.formatSingleMessage(currentRequest, scriptName, "EC_ERR_SCRIPT");
            int flags = es.getExecutePerms();
            // unset the disable bit
            flags &= ~2;
            systemInterface.setScriptPermission(es, flags);
            return server.formatMessageOrNull(currentRequest, okKey);
        } else
            return server.formatMessageOrNull(currentRequest, errorKey);
    }


    /** Revive an Entity */
    String revive(StringTokenizer tokens, Entity requestor) {
        String name = nextName(tokens);
        if (name == null) {
            return server.formatSingleMessage(currentRequest, "Unknown", "WS_4");
        }
            
        Entity ent = systemInterface.getEntityByName(locale, name);
        
        // check if the Entity exists
        if (ent == null)
            return server.formatSingleMessage(currentRequest, name, "WS_4");
        
        boolean isAvatar = false;
        if (ent.isType(1))
            isAvatar = true;
        
        // send the event
        if (systemInterface.entityResurrectRequest(locale, ent, null, isAvatar))
            return server.formatMessageOrNull(currentRequest, okKey);
        else
            return server.formatSingleMessage(currentRequest, name, "WS_28");
    }


    /** Checks the role of the named Entity.
     * Subcommands isWizard, priv, parent and 'own' are recognized.
     */
    String checkEntityRole(StringTokenizer tokens) {
        String name = nextName(tokens);
        if (name == null) return "S_4";

        String subcommand = tokens.nextToken().toLowerCase();
        Entity target = systemInterface.getEntityByName(locale, name);
        if (target == null) {
            pendingNames[0] = name;// for failure notification
            lookupFailed = 1;
            return "S_4";
        }
        
        boolean queryResult = false;    // value of query
        
        if (subcommand.startsWith("iswiz")) {
            String opt = tokens.nextToken();
            if (opt.startsWith("t")) {
                // the wizard role is not changed by this command
            }
            return "S_OK";
        } else if (subcommand.startsWith("priv")) {
            int requestedPriv = -1;
            try {
                requestedPriv = Integer.parseInt(tokens.nextToken());
            } catch (Exception e) {
                return "500 Invalid Parameter";
            }
            
            // you can't set a priv grearter then you can have
            if (requestedPriv < accessLevel)
                return "500 Requestor can not set privledge higher then itself";
            
            entityStore.setPrivilegeLevel(target.getEntityID(), (short)requestedPriv);
            return "S_OK";
        }
        else if (subcommand.startsWith("par")) {
            String param = nextName(tokens);
            if (param == null) return "S_4";

            // see if this is a number (ie. an EntityID)
            int pID = -1;
            try { pID = Integer.parseInt(param); }
            catch (Exception e) { };
            // if it wasn't a number, look up the name
            if (pID == -1 && systemInterface.getEntityByName(locale, param) == null) {
                pendingNames[0] = param;
                lookupFailed = 1;
                return "S_4";
            }
        }
        else if (subcommand.startsWith("own")) {
            String owner = nextName(tokens);
            if (owner == null) return "S_4";
            
            // see if this is a number (ie. an EntityID)
            int obID = -1;
            try { obID = Integer.parseInt(owner); }
            catch (Exception e) { };
            // if it wasn't a number, look up the name
            if (obID == -1) {
                Entity obEntity = systemInterface.getEntityByName(locale, owner);
                if (obEntity == null) {
                    pendingNames[0] = owner;
                    lookupFailed = 1;
                    return "S_4";
                }
            }
        }
        
            
        // handle query results (isWizard, parent, owner)
        if (queryResult) return "S_OK";
        else return "S_17";
    }
        
    /** Pass the checkpoint request to the core commands */
    String checkpoint(StringTokenizer tokens) {
        if (coreCommands.unloadEntities(tokens)) {
            return server.formatMessageOrNull(currentRequest, okKey);    
        }
        
        return server.formatMessageOrNull(currentRequest, errorKey);
    }


    String networkStats(StringTokenizer tokens, Entity requestor) {
        // settings
        boolean shBytes = true;
        boolean shPackets = true;
        boolean shTCounts = false;
        
        String command = tokens.nextToken().toLowerCase();

        if (command.equals("bw")) {
            shPackets = false;
            command = tokens.nextToken().toLowerCase();
        } else if (command.equals("pc")) {
            shBytes = false;
            command = tokens.nextToken().toLowerCase();
        } else if (command.equals("pt")) {
            shBytes = false;
            shPackets = false;
            shTCounts = true;
            command = tokens.nextToken().toLowerCase();
        }

        if (command.startsWith("cli")) {
            command = tokens.nextToken();
            if (command.startsWith("#")) {
                // not yet implemented
                command = tokens.nextToken();
            } else {
                command = command.toLowerCase();
            }
            
            EntityTable cList;

            if (command.startsWith("tot")) {
                // total bandwidth 
                cList = systemInterface.getClientList(locale);
                
                ClientConnection client = null;
                long snapshotBytes = 0;
                long totalBytes = 0;
                int snapshotPackets = 0;
                int receivedPacketCount = 0;
                
                // reset counters
                for (int i = 0; i < 17; i++) { 
                    sentPackets[i] = 0;
                    sentBytes[i] = 0;
                    receivedPackets[i] = 0;
                    receivedBytes[i] = 0;
                }

                EntityTable.EntityEnumerator cEnum = cList.getEnumerator();
                
                while (cEnum.hasMoreElements()) {
                    client = (ClientConnection)cEnum.nextEntity();
                    for (int i = 0; i < 17; i++) { 
                        snapshotBytes += client.byteSnapshot[i];
                        totalBytes += client.byteTotals[i];
                        snapshotPackets += client.countSnapshot[i];
                        sentPackets[i] += client.countSnapshot[i];
                        sentBytes[i] += client.byteSnapshot[i];
                        receivedPacketCount += client.packetCounts[i];
                        receivedPackets[i] += client.packetCounts[i];
                        receivedBytes[i] += client.byteTotals[i];
                    }
                }
                
                StringBuffer sb =
                    new StringBuffer("Network Bandwidth: Client Totals");
                if (shBytes) {                    
                    sb.append("\n  sent bytes       :  ");
                    sb.append(snapshotBytes);
                    sb.append("\n  received bytes   :  ");
                    sb.append(totalBytes);
                }
                if (shPackets) {                    
                    sb.append("\n  sent packets     :  ");
                    sb.append(snapshotPackets);
                    sb.append("\n  received packets :  ");
                    sb.append(receivedPacketCount);
                }
                if (shTCounts) {
                    // packet types below 3 are not listed
                    for (int i = 3; i < 17; i++)  {
                        String name = packetTypeName(i);
                        sb.append("\n");                    
                        sb.append(name);
                        sb.append(padding, 0, 20 - name.length());
                        sb.append("  sent: ");
                        sb.append(sentPackets[i]);
                        sb.append(" [");
                        sb.append(sentBytes[i]);
                        sb.append("]  received: ");
                        sb.append(receivedPackets[i]);
                        sb.append(" [");
                        sb.append(receivedBytes[i]);
                        sb.append("]");
                    }
                }
                                
                return sb.toString();
            } else if (command.startsWith("all")) {
                // each clients bandwidth
                cList = systemInterface.getClientList(locale);

                ClientConnection client = null;
                long snapshotBytes = 0;
                long totalBytes = 0;
                int snapshotPackets = 0;
                int receivedPackets = 0;
                
                StringBuffer sb =
                    new StringBuffer("Network Bandwidth: Individual Client Totals");   

                EntityTable.EntityEnumerator cEnum = cList.getEnumerator();

                while (cEnum.hasMoreElements()) {
                    client = (ClientConnection)cEnum.nextEntity();
                    
                    sb.append("\n  Client: ");
                    sb.append(client.toString());

                    for (int i = 3; i < 17; i++) { 
                        snapshotBytes += client.byteSnapshot[i];
                        totalBytes += client.byteTotals[i];
                        snapshotPackets += client.countSnapshot[i];
                        receivedPackets += client.packetCounts[i];
                        
                        if (shTCounts) {
                            String name = packetTypeName(i);
                            sb.append("\n");                    
                            sb.append(name);
                            sb.append(padding, 0, 20 - name.length());
                            sb.append("  sent: ");
                            sb.append(client.countSnapshot[i]);
                            sb.append(" [");
                            sb.append(client.byteSnapshot[i]);
                            sb.append("]  received: ");
                            sb.append(client.packetCounts[i]);
                            sb.append(" [");
                            sb.append(client.byteTotals[i]);
                            sb.append("]");
                        }
                    }
                    if (shBytes) {                    
                        sb.append("\n    sent bytes       :  ");
                        sb.append(snapshotBytes);
                        sb.append("   ");
                        sb.append(snapshotBytes * 1000f / (System.currentTimeMillis() - client.lastPacketTime));
                        sb.append(" bytes/sec");
                        sb.append("\n    received bytes   :  ");
                        sb.append(totalBytes);
                        sb.append("   ");
                        sb.append(totalBytes * 1000f / (System.currentTimeMillis() - client.lastPacketTime));
                        sb.append(" bytes/sec");
                    }
                    if (shPackets) {                    
                        sb.append("\n    sent packets     :  ");
                        sb.append(snapshotPackets);
                        sb.append("\n    received packets :  ");
                        sb.append(receivedPackets);
                    }
                    snapshotBytes = 0;
                    totalBytes = 0;
                    snapshotPackets = 0;
                    receivedPackets = 0;
                }

                return sb.toString();
            } else if (command.startsWith("res")) {
                // reset counters
                cList = systemInterface.getClientList(locale);
                
                ClientConnection client = null;

                EntityTable.EntityEnumerator cEnum = cList.getEnumerator();

                while (cEnum.hasMoreElements()) {
                    client = (ClientConnection)cEnum.nextEntity();
                    for (int i = 0; i < 17; i++) {
                        client.byteSnapshot[i] = 0;
                        client.byteTotals[i] = 0;
                        client.countSnapshot[i] = 0;
                        client.packetCounts[i] = 0;
                    }
                    client.lastPacketTime = System.currentTimeMillis();
                }
                return server.formatMessageOrNull(currentRequest, okKey);
            }
        }

        if (command.startsWith("locale_id")) {
            return String.valueOf(locale.getEntityID());
        }

        if (command.startsWith("client_count")) {
            return String.valueOf(systemInterface.getClientList(locale).size());
        }

        if (command.startsWith("client_max")) {
            return String.valueOf(server.maxPlayers);
        }

        if (command.startsWith("last_connect_time")
                && !command.startsWith("last_connect_time_str")) {
            return String.valueOf(server.lastUpdate.getTime());
        }

        if (command.startsWith("last_connect_time_str")) {
            return server.lastUpdate.toString();
        }

        if (command.startsWith("threads_alive")) {
            return String.valueOf(threadsAlive());
        }


        return "UNKOWN COMMAND";
    }

    String performanceStats(StringTokenizer tokens, Entity requestor) {
        String arg = null;

        if (tokens.hasMoreTokens()) {
            arg = tokens.nextToken();
        }

        float idle = (float) server.localeSync.totalElapsed / server.localeSync.elapsed * 100;
        float fps = (float) server.localeSync.tickCount / server.localeSync.elapsed * 1000;
        
        String msg = "Idle(%)=" + idle + " fps=" + fps +
            " uptime(sec)=" + server.localeSync.elapsed/1000;

        if (arg != null && arg.equalsIgnoreCase("reset")) {
            server.localeSync.reset();
        }
            
        return msg;
    }

    private boolean threadsAlive() {
        if (server.localeThread.isAlive() &&
            server.localeSync.timerThread.isAlive() &&
            server.tcpThread.isAlive() &&
            server.cduHandlerThread.isAlive() &&
            server.cduDispatchThread.isAlive()) {
                return true;
        }
        return false;
    }

    /** Ask the server to shutdown. */
    String shutdown(StringTokenizer tokens) {
        boolean savePlayers = true;
        long vetoTime = 10000;  // 10s veto
        int delay = -1;

        // check arguments
        while (tokens.hasMoreTokens()) {
            String arg = tokens.nextToken();

            if (arg.startsWith("-nochec")) {
                savePlayers = false;
                continue;
            }

            try {
                delay = Integer.parseInt(arg);
                if (delay > 0 && delay < 1000)
                    vetoTime = delay * 1000;
            }
            catch (Exception e) {
                DebugLog.warn("Invalid shutdown option: " + arg);
            }
        }

        // send message to all users and start process
        LabelEvent ie = (LabelEvent) EntityEventFactory.
                                getEvent((short) 3);
        ie.set("The server is shutting down in " +
                (vetoTime / 1000) + " seconds", server.getEntityID());

        EntityTable.EntityEnumerator cl = systemInterface.getClientList(locale).getEnumerator();
        ClientConnection client;
        while (cl.hasMoreElements()) {
            client = (ClientConnection) cl.nextEntity();
            client.sendChatEvent(ie);
        }

        if (savePlayers)
            checkpoint(null);

        MuseServer.theNLP.shutdown();
        if (server.isEcommerceEnabled())
            server.getEcommManager().shutdown();

        // wait
        try { Thread.sleep(vetoTime); } catch (Exception e) { }

        // TBD: more orderly shutdown...
        System.exit(0);
        return "no way";
    }

    /** Change a Entitys permissions */
    private void setWizard(StringTokenizer tokens, Entity requestor) {
        Entity setEntity = requestor;
        boolean setWizard = true;
        
        if (tokens.hasMoreElements()) {
            int id = Integer.parseInt(tokens.nextToken()); 
            setEntity = systemInterface.getEntity(locale, id);
            
            if (tokens.hasMoreElements()) {
                String setit = tokens.nextToken().toLowerCase();
                if (setit.startsWith("t")) {
                    Log.logInfo("Entity " + setEntity.getEntityName() +
                                " is now wizard");
                    setWizard = true;
                } else {
                    Log.logInfo("Entity " + setEntity.getEntityName() +
                                " is no longer wizard");
                    setWizard = false;
                }

                systemInterface.setProperty(locale, setEntity, "wiz",
                                            setWizard);
            }
        }
    }

    /****************************************************
     ***         Misc helper methods
     ***************************************************/
    // Index just past the first count whitespace separated tokens of text
    private int tokenEnd(String text, int count) {
        int pos = 0;
        for (int i = 0; i < count; i++) {
            while (pos < text.length() && " \t\n\r\f".indexOf(text.charAt(pos)) != -1) pos++;
            while (pos < text.length() && " \t\n\r\f".indexOf(text.charAt(pos)) == -1) pos++;
        }
        return pos;
    }

    private String joinTokens(StringTokenizer tokens) {
        String msg = "";
        while (tokens.hasMoreTokens()) {
            msg += " " + tokens.nextToken();
        }
        return msg;
    }

    // Take the next token and if it starts with quotes, connect
    // it to the next tokens till it ends with quotes.
    private String nextName(StringTokenizer tokens) {
        try {
            String name = tokens.nextToken().trim();
            if (name.startsWith("\"")) {
                while (!name.endsWith("\"")) {
                    if (!tokens.hasMoreElements())
                        return null;
                    name += " " + tokens.nextToken();
                }
                name = name.replace('\"',' ').trim();
            }
            return name;
        } catch (Exception e) {
            return null;
        }
    }

    private String removeBar(String command)
    {
        int pos = command.indexOf("|");
        if (pos == -1) return command;
        return command.substring(0, pos) +
               command.substring(pos + 1);
    }

    private String beforeBar(String command)
    {
        int pos = command.indexOf("|");
        if (pos == -1) return command;
        return command.substring(0, pos);
    }

    private int findCommand(String input)
    {
        String in = input.trim().toUpperCase();
        for (int i = 0; i < CMD_COUNT; i++) {
            if (in.startsWith(matchNames[i]))
                return i;
        }
        return -1;
    }

    /** Return the entity type flag that represents the given name.
     *@param typeName:  The name of the type. ie. PLAYER, NPC, NO_NICKNAME.
     *@return -1 if the given name doesn't map to an entity type, else the
     *  flag value
     */
    private int entityTypeFlag(String typeName) {
        // check for a basic type
        if (typeName.equals("NPC"))
            return 4;
        if (typeName.equals("PLAYER"))
            return 1;
        if (typeName.equals("TELEPORTER"))
            return 64;
        if (typeName.equals("BILLBOARD"))
            return 128;
        if (typeName.equals("WEAPON"))
            return 256;
        if (typeName.equals("SHIELD"))
            return 1024;
        if (typeName.equals("SOUND_SOURCE"))
            return 2048;
        if (typeName.equals("BASKET"))
            return 8192;
        if (typeName.equals("CLOCK"))
            return 16384;
        if (typeName.equals("VIDEO_SOURCE"))
            return 32768;
        if (typeName.equals("LIGHTNING"))
            return 65536;
        if (typeName.equals("LIGHT"))
            return 131072;
        if (typeName.equals("TEXT_DISPLAY"))
            return 262144;
        if (typeName.equals("PACKAGE"))
            return 524288;
        if (typeName.equals("SPELL"))
            return 512;

        if (typeName.equals("NO_NICKNAME"))
            return 2097152;

        // invalid
        return -1;
    }

    /** The help command. If there is no parameters, print
     * the usage line:
     *
     * "Commands: %1"
     * 
     * where %1 is piped
     *
     * .help command prints the help for the help command
     */
    String help(StringTokenizer tokens, Entity requestor) {
        String result = null;

        if (!tokens.hasMoreTokens()) {
            result = server.formatMessageOrNull(currentRequest, "EC_HELP");
            for (int i = 0; i < CMD_COUNT; i++) {
                if (systemInterface.isWizard(requestor)) {
                    if (adminOnly[i]) {
                        if (commandLevels[i] >= accessLevel)
                            result += " " + displayNames[i];
                    } else {
                        result += " " + displayNames[i];
                    }
                } else {
                    if (adminOnly[i] == false) {
                        if (commandLevels[i] >= accessLevel)
                            result += " " + displayNames[i];
                    }
                }
            }
            return result;
        }
        
        String command = tokens.nextToken();

        result = server.formatSingleMessage(currentRequest, command, "EC_HELP_NO_SUCH_CMD");
        int index = findCommand(command);

        // if command is unknown
        if (index == -1)
             return result;
       
        if (systemInterface.isWizard(requestor)) {
            if (adminOnly[index]) {
                if (commandLevels[index] >= accessLevel)
                    result = server.formatMessageOrNull(currentRequest, "EC_HELP_"+displayNames[index]);
            } else {
                result = server.formatMessageOrNull(currentRequest, "EC_HELP_"+displayNames[index]);
            }
        } else {
            if (adminOnly[index] == false) {
                if (commandLevels[index] >= accessLevel)
                    result = server.formatMessageOrNull(currentRequest, "EC_HELP_"+displayNames[index]);
            }
        }

        // no help text was found for the command
        if (result == null) {
            result = server.formatSingleMessage(currentRequest, command, "EC_HELP_NO_HELP_FOR_CMD");
        }

        return result;
    }


    /** Return the server/Locale status and settings.
     * 
     * <pre>
     *   status VERSION
     *   status LOCALE_ID
     *   status CLIENT_COUNT
     *   status CLIENT_MAX
     *   status LAST_CONNECT_TIME
     *   status LAST_CONNECT_TIME_STR
     *   status THREADS_ALIVE
     *   status ALL
     * </pre>
     *
     */
    String serverInfo(StringTokenizer tokens) {
        String cmdOpt = tokens.nextToken();

        if (cmdOpt.equals("ALL")) {
            StringBuffer sb = new StringBuffer("WSRV;");
            sb.append("0.2.7");
            sb.append(';');
            sb.append(locale.getEntityID());
            sb.append(';');
            sb.append(threadsAlive());
            sb.append(';');
            sb.append(systemInterface.getClientList(locale).size());
            sb.append(';');
            sb.append(server.maxPlayers);
            sb.append(';');
            sb.append(server.lastUpdate.getTime());
            sb.append(';');
            sb.append(server.lastUpdate.toString());

            return sb.toString();
        }

        if (cmdOpt.startsWith("VERSION")) {
            return "0.2.7";
        }

        if (cmdOpt.startsWith("LOCALE_ID")) {
            return String.valueOf(locale.getEntityID());
        }

        if (cmdOpt.startsWith("CLIENT_COUNT")) {
            return String.valueOf(systemInterface.getClientList(locale).size());
        }

        if (cmdOpt.startsWith("CLIENT_MAX")) {
            return String.valueOf(server.maxPlayers);
        }

        if (cmdOpt.startsWith("LAST_CONNECT_TIME")
                && !cmdOpt.startsWith("LAST_CONNECT_TIME_STR")) {
            return String.valueOf(server.lastUpdate.getTime());
        }

        if (cmdOpt.startsWith("LAST_CONNECT_TIME_STR")) {
            return server.lastUpdate.toString();
        }

        if (cmdOpt.startsWith("THREADS_ALIVE")) {
            return String.valueOf(threadsAlive());
        }
        

        // all else fails return error
        return "UNKOWN COMMAND";
    }

    /************************************************
     ***       Methods used for name translation
     ***********************************************/
    private final String packetTypeName(int type)
    {
        String name = "UNKNOWN";
        switch(type) {
            case 4: 
                name = "CDUBrainEntity";
                break;
            case 10:
                name = "CDUControl";
                break;
            case 15:
                name = "CDUConnect";
                break;
            case 3:
                name = "CDUEntity";
                break;
            case 6:
                name = "CDUInterEntity";
                break;
            case 13:
                name = "CDULogin";
                break;
            case 14:
                name = "CDUPatch";
                break;
            case 8:
                name = "CDUPropertyChange";
                break;
            case 9:
                name = "CDUResource";
                break;
            case 16:
                name = "CDUResourceConnect";
                break;
            case 5:
                name = "CDUResourceRequest";
                break;
            case 12:
                name = "CDUServerControl";
                break;
            case 11:
                name = "CDUInventory";
                break;
            case 7:
                name = "CDUImport";
                break;

        }
        return name;
    }
}
