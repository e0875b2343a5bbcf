/*
 * Runs text commands from the patch server's admin port against the owning PatchServer and returns
 * one response string per command. execute splits the command into tokens, maps the first token to
 * a numeric id, checks the caller's level and admin flag against the tables filled in by the
 * constructor, then passes the remaining tokens to that command's handler. The status, maintenance
 * and monitor handlers read or change server state through PatchServer; the other handlers return
 * a fixed text. PatchServer also calls status("all") directly to build monitor summaries.
 */
package muse.server.patch;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import muse.util.Log;

class AdminCommands
{

    /**
     * Copied from the caller on every execute call and compared with requiredLevels; it keeps the
     * value of the most recent call.
     */
    private int accessLevel;
    private boolean commandActive;
    /**
     * Overwritten on every execute call with the name passed in.
     */
    private String currentUser;

    // Handle to the parent server object.
    private PatchServer patchServer;

    /**
     * Tag passed to Log when execute catches an unexpected exception.
     */
    private final String logSource = "patchAdminPort";

    /**
     * execute returns this when the command text is empty or a handler throws.
     */
    private final String errorResponse = "WS_ERR";
    private final String okResponse = "WS_OK";
    private final String code22Response = "WS_22";
    private final String code20Response = "WS_20";
    private final String code21Response = "WS_21";

    private String[] recentCommands = new String[20];
    private int errorCount = 0;

    /**
     * Indexed by the command ids below; a caller passes only when its level is less than or equal
     * to the entry, so a lower number means a stricter command. The arrays hold 20 entries, so
     * every id must stay below 20.
     */
    int[] requiredLevels = new int[20];
    /**
     * Checked after the level test; the constructor sets every one of the twelve entries to true,
     * so each command needs the admin flag.
     */
    boolean[] requiresAdmin = new boolean[20];

    /**
     * These ids are returned by lookupCommandId, index both tables and serve as case labels in
     * execute's switch; because they are final fields with constant initializers, Java treats them
     * as constants the switch can use.
     */
    final int cmdMaintenance = 0;
    final int cmdShutdown = 1;
    final int cmdReset = 2;
    final int cmdRefresh = 3;
    final int cmdMaxUsers = 4;
    final int cmdAddWorld = 5;
    final int cmdDeleteWorld = 6;
    final int cmdStatus = 7;
    final int cmdAddCodex = 8;
    final int cmdDeleteCodex = 9;
    final int cmdUnpack = 10;
    final int cmdMonitor = 11;




    /**
     * Constructor for the class.
     * @param newPatchServer the server the commands act on
     */
    AdminCommands(PatchServer newPatchServer)
    {
        patchServer = newPatchServer;

        // Set access rights for the commands
        requiredLevels[cmdMaintenance] = 50;
        requiresAdmin[cmdMaintenance] = true;
        
        // A required level of 0 lets only callers whose level is 0 or lower run shutdown.
        requiredLevels[cmdShutdown] = 0;
        requiresAdmin[cmdShutdown] = true;
        
        requiredLevels[cmdReset] = 100;
        requiresAdmin[cmdReset] = true;
        
        requiredLevels[cmdRefresh] = 80;
        requiresAdmin[cmdRefresh] = true;
        
        requiredLevels[cmdMaxUsers] = 80;
        requiresAdmin[cmdMaxUsers] = true;
        
        requiredLevels[cmdAddWorld] = 100;
        requiresAdmin[cmdAddWorld] = true;
        
        requiredLevels[cmdDeleteWorld] = 80;
        requiresAdmin[cmdDeleteWorld] = true;
        
        // Level 200 is the loosest limit here, so status accepts every caller whose level is up to
        // 200.
        requiredLevels[cmdStatus] = 200;
        requiresAdmin[cmdStatus] = true;
        
        requiredLevels[cmdAddCodex] = 100;
        requiresAdmin[cmdAddCodex] = true;
        
        requiredLevels[cmdDeleteCodex] = 80;
        requiresAdmin[cmdDeleteCodex] = true;
        
        requiredLevels[cmdUnpack] = 20;
        requiresAdmin[cmdUnpack] = true;
        
        requiredLevels[cmdMonitor] = 80;
        requiresAdmin[cmdMonitor] = true;
    }

    /**
     * Synchronized because each call writes the shared currentUser and accessLevel fields before
     * it checks access; concurrent calls would otherwise check against each other's level.
     */
    synchronized String execute(String arg_userName, String arg_command, boolean arg_hasAdmin, int arg_accessLevel)
    {

        currentUser = arg_userName;
        accessLevel = arg_accessLevel;
        
        String responseText = null;
        StringTokenizer commandTokens = new StringTokenizer(arg_command);
        String command;
        // Starting with the error code means a handler that throws leaves WS_ERR as the reply.
        responseText = errorResponse;

        errorCount = 0; // Reset the error count whenever we receive a command.

		try
		{
		
            // An empty or all-whitespace command makes nextToken throw NoSuchElementException,
            // which is caught below and answered with WS_ERR.
            command = commandTokens.nextToken();
        
            if( command.startsWith(".") )
            {
                // Each '.' becomes a space before trimming, so ".status" becomes "status"; a token
                // like ".add.world" becomes "add world", which lookupCommandId then matches by
                // prefix.
                command = command.replace('.', ' ').trim();
            }

            // An unknown name, a level that is too high and a missing admin flag all return the
            // same "500 INVALID COMMAND", so the caller can't tell which test failed.
            int lookup = lookupCommandId(command);
            if (lookup == -1)
            {
                return "500 INVALID COMMAND";
            }
            else
            {
                // Example: a caller at level 80 may run refresh (80) and status (200) but is
                // refused maintenance (50) and shutdown (0).
                if (accessLevel > requiredLevels[lookup])
                {
                    return "500 INVALID COMMAND";
                }
                else
                {
                    if (requiresAdmin[lookup])
                    {
                        if (!arg_hasAdmin)
                        {
                            return "500 INVALID COMMAND";
                        }
                    }
                }
            }
            
            switch (lookup)
            {

                case cmdMaintenance:
                    responseText = maintenance(commandTokens);
                    break;

                case cmdShutdown:
                    responseText = shutdown(commandTokens);
                    break;

                case cmdReset:
                    responseText = reset(commandTokens);
                    break;

                case cmdRefresh:
                    responseText = refresh(commandTokens);
                    break;

                case cmdMaxUsers:
                    responseText = maxUsers(commandTokens);
                    break;

                case cmdAddWorld:
                    responseText = addWorld(commandTokens);
                    break;

                case cmdDeleteWorld:
                    responseText = deleteWorld(commandTokens);
                    break;

                case cmdStatus:
                    responseText = status(commandTokens);
                    break;

                case cmdAddCodex:
                    responseText = addCodex(commandTokens);
                    break;

                case cmdDeleteCodex:
                    responseText = deleteCodex(commandTokens);
                    break;

                case cmdUnpack:
                    responseText = unpack(commandTokens);
                    break;

                case cmdMonitor:
                    responseText = monitor(commandTokens);
                    break;

                default:
                    responseText = "500 INVALID COMMAND";
                    break;
            }
		}
		catch(NoSuchElementException nsee)
		{
			responseText = errorResponse;
		}
		catch(Exception e)
		{
			// Any other exception is logged, and responseText still holds WS_ERR because the
			// throwing handler never assigned it.
			Log.logWarningTaggedException(logSource, "Error with admin command. Handled.", e);
		}

        return (responseText);
    }

    /**
     * Attempts to return patchserver status.
     *
     * @param commandTokens StringTokenizer
     * @return String
     */
    String status(StringTokenizer commandTokens)
    {
        // A missing sub-command is treated the same as "all".
        String command = null;
        try
        {
            command = commandTokens.nextToken();
        }
        catch(NoSuchElementException nsee)
        {
            command = null;
        }

        if (command == null || command.equals("all"))
        {
            // The full report joins fields with ';' in the order version, connection count, max
            // users, comma-separated world names, codex status, maintenance state and thread
            // state, for example
            // "PSRV;<version>;3;128;Default;<codex>;MAINTMODE:OFF;THREADS:ALIVE".
            StringBuffer wholeResponse = new StringBuffer("PSRV;");
            wholeResponse.append(patchServer.getVersion());
            wholeResponse.append(';');
            wholeResponse.append(String.valueOf(patchServer.getConnectionCount()));
            wholeResponse.append(';');
            wholeResponse.append(String.valueOf(patchServer.getMaxUsers()));
            wholeResponse.append(';');
            wholeResponse.append(patchServer.getWorldNameList());
            wholeResponse.append(';');

            wholeResponse.append(patchServer.getCodexStatus());
            wholeResponse.append(';');

            // Pending is tested before the mode flag, so PENDING is reported whenever both would
            // be true.
            if (patchServer.isMaintenancePending() == true)
            {
                wholeResponse.append("MAINTMODE:PENDING");
            }
            else
            {
                if (patchServer.isMaintenanceMode() == true)
                {
                    wholeResponse.append("MAINTMODE:ON");
                }
                else
                {
                    wholeResponse.append("MAINTMODE:OFF");
                }
            }
            wholeResponse.append(';');


            // isReady is true only when the connection broker, the login-server client and the
            // packet sender are all running.
            if (patchServer.isReady() == true)
            {
                wholeResponse.append("THREADS:ALIVE");
            }
            else
            {
                wholeResponse.append("THREADS:DEAD");
            }

            return (wholeResponse.toString());
        }

        // Sub-commands match by prefix and are tested in this order, so "version" and
        // "client_count" both match; "client_c" and "client_m" are the shortest prefixes that tell
        // the two counts apart.
        if (command.startsWith("ver") == true)
            return (patchServer.getVersion());

        if (command.startsWith("client_c") == true)
            return (String.valueOf(patchServer.getConnectionCount()));

        if (command.startsWith("client_m") == true)
            return (String.valueOf(patchServer.getMaxUsers()));

        if (command.startsWith("worlds") == true)
            return (patchServer.getWorldNameList());

        if (command.startsWith("codex") == true)
            return (patchServer.getCodexStatus());

        if (command.startsWith("maint") == true)
        {
            if (patchServer.isMaintenancePending() == true)
            {
                return ("MAINTMODE:PENDING");
            }
            else
            {
                if (patchServer.isMaintenanceMode() == true)
                {
                    return ("MAINTMODE:ON");
                }
                else
                {
                    return ("MAINTMODE:OFF");
                }
            }
        }

        // Look for the health of server threads.
        if (command.startsWith("thread") == true)
        {
            if (patchServer.isReady() == true)
                return ("THREADS:ALIVE");
            else
                return ("THREADS:DEAD");
        }

        // An unmatched sub-command gets this plain text instead of the WS_ERR error code.
        return ("UNKNOWN COMMAND");
    }


    /**
     * Sets maintenance mode.
     * Turns the flag on if the next token is "on", otherwise off.
     *
     * @param commandTokens StringTokenizer
     * @return String
     */
    String maintenance(StringTokenizer commandTokens)
    {
        // hasMoreTokens avoids an exception, so a bare "maint" is valid and turns maintenance off.
        String subCommand = null;
        String resultResponse;

        if (commandTokens.hasMoreTokens())
        {
            subCommand = commandTokens.nextToken();
        }

        // Only the exact, case-sensitive token "on" enables maintenance; "ON", "yes" or no token
        // at all all switch it off.
        if (subCommand == null || subCommand.equals("on") == false)
        {
            // Turn maintenance mode off
            patchServer.setMaintenanceMode2(false);
            resultResponse = "MAINTENANCE MODE: OFF";
        }
        else
        {
            // Turn on Maintenance Mode
            patchServer.setMaintenanceMode2(true);
            resultResponse = "MAINTENANCE MODE: ON";
        }

        return(resultResponse);
    }


    String shutdown(StringTokenizer commandTokens)
    {
        return("SHUTDOWN - NOT IMPLEMENTED YET");
    }
    
    String reset(StringTokenizer commandTokens)
    {
        return("RESET - NOT IMPLEMENTED YET");
    }
    
    String refresh(StringTokenizer commandTokens)
    {
        return("REFRESH - NOT IMPLEMENTED YET");
    }
    
    String maxUsers(StringTokenizer commandTokens)
    {
        return("MAXUSERS - NOT IMPLEMENTED YET");
    }

    String addWorld(StringTokenizer commandTokens)
    {
        return("ADDWORLD - NOT IMPLEMENTED YET");
    }
    
    String deleteWorld(StringTokenizer commandTokens)
    {
        return("DELETEWORLD - NOT IMPLEMENTED YET");
    }
    
    String addCodex(StringTokenizer commandTokens)
    {
        return("ADDCODEX - NOT IMPLEMENTED YET");
    }
    
    String deleteCodex(StringTokenizer commandTokens)
    {
        return("DELETECODEX - NOT IMPLEMENTED YET");
    }
    
    String unpack(StringTokenizer commandTokens)
    {
        return("UNPACK - NOT IMPLEMENTED YET");
    }
    
    String monitor(StringTokenizer commandTokens)
    {
        String subCommand = null;
        String resultResponse;

        if (commandTokens.hasMoreTokens())
        {
            subCommand = commandTokens.nextToken();
        }

        // Follows the same rule as maintenance: only the exact token "on" enables monitoring, and
        // anything else disables it.
        if (subCommand == null || subCommand.equals("on") == false)
        {
            // Turn monitor updates off
            patchServer.setMonitor2(false);
            resultResponse = "MONITOR: OFF";
        }
        else
        {
            // Turn on monitor updates
            patchServer.setMonitor2(true);
            resultResponse = "MONITOR: ON";
        }

        return(resultResponse);
    }
    
    /**
     * Puts a space before every remaining token, so tokens "a" and "b" give " a b" with a leading
     * space, and no tokens give "".
     */
    private String joinTokens(StringTokenizer commandTokens)
    {
    	String result = "";
    	while (commandTokens.hasMoreTokens())
    	{
    		result = result + " " + commandTokens.nextToken();
    	}

    	return(result);
    }
    
    /**
     * Some names match by prefix and others only exactly, and the tests run in this order:
     * "maintenance" and "maintx" both give 0, while "stat" gives -1 because status needs an exact
     * match.
     */
    private int lookupCommandId(String s)
    {
        if (s.startsWith("maint"))
        {
            return cmdMaintenance;
        }

        // shutdown, reset, refresh, maxusers and status must be spelled out in full and are
        // case-sensitive.
        if (s.equals("shutdown"))
        {
            return cmdShutdown;
        }

        if (s.equals("reset"))
        {
            return cmdReset;
        }

        if (s.equals("refresh"))
        {
            return cmdRefresh;
        }

        if (s.equals("maxusers"))
        {
            return cmdMaxUsers;
        }

        if (s.startsWith("addw"))
        {
            return cmdAddWorld;
        }

        if (s.startsWith("deletew"))
        {
            return cmdDeleteWorld;
        }

        if (s.equals("status"))
        {
            return cmdStatus;
        }

        if (s.startsWith("addc"))
        {
            return cmdAddCodex;
        }

        if (s.startsWith("deletec"))
        {
            return cmdDeleteCodex;
        }
        
        // "mon" is tested after "maint", and the two prefixes can't overlap, so the order here
        // does not change the result.
        if (s.startsWith("mon"))
        {
            return cmdMonitor;
        }
        
        if (s.startsWith("unp"))
        {
            return cmdUnpack;
        }

        return -1;
    }



}
