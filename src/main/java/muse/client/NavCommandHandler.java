/*
 * Keeps an editable list of navigation waypoints for the current locale and drives it from typed
 * subcommands, reading and writing a comma-separated .nav file under the locale's media directory.
 * handleCommand takes the subcommand from the tokenizer and routes it to one branch per
 * subcommand. init must succeed first, because every branch that reads or changes waypoints checks
 * the initialised flag. Edits go to the wayPoints Vector, while savedPoints and serverPoints hold
 * snapshots taken at load time (and, for savedPoints, at each save) so the three sets can be
 * listed or compared side by side. The group subcommand hands each parenthesised condition to
 * filterByInterval, and getGrid serves cached position rows for the latest or saved set,
 * rebuilding them only after the matching stale flag was raised.
 */
package muse.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;
import muse.util.MediaLocation;

/**
 * As a TerrainSource this class answers getGrid with waypoint positions. All of its state lives in
 * the instance fields below, so every subcommand sees the effects of the ones before it, and the
 * grid caches stay valid only as long as the stale flags are raised by each change they depend on.
 */
final class NavCommandHandler implements TerrainSource
{
    // Mode static values
    final private byte MODE_NONE = 0;
    final private byte MODE_INIT = 1;
    final private byte MODE_ADD = 2;
    final private byte MODE_DELETE = 3;
    final private byte MODE_PROPERTY = 4;
    final private byte MODE_GET = 5;
    final private byte MODE_MOVE = 6;
    final private byte MODE_LIST = 7;
    final private byte MODE_SAVE = 8;
    
    // Flag static value
    final private String FLAG_SEPARATOR = "^|^";
    
    // Back reference to the client
    private MuseClientServer client;
    
    // Nav command handler status
    private boolean initialised = false;
    /**
     * Raised by each edit that changes wayPoints or a waypoint property, and lowered only by a
     * successful init or save; save writes nothing while it is false.
     */
    private boolean modified = false;
    
    // Nav data containers
    private String[] navHeader;
    /**
     * Snapshot of the waypoints as they stood after the last load or save, used by 'getxyz saved',
     * 'list saved', 'group saved' and getGrid kind 10. It stays null when init found no file and
     * until the first save, and save uses that null to decide whether an existing file must first
     * be renamed to a backup.
     */
    private PropertySet[] savedPoints;
    /**
     * Snapshot taken only at load time and never refreshed by save, so after a save it can differ
     * from savedPoints; it is null when no file was loaded.
     */
    private PropertySet[] serverPoints;
    /**
     * Working list of PropertySet waypoints that all editing commands change. A waypoint's
     * position in this Vector is the index users type in commands and the number stored in other
     * waypoints' forced and removed lists, so removing an element means renumbering those lists.
     */
    private Vector wayPoints;
    /**
     * Cached getGrid rows for savedPoints, one row per waypoint holding x, y, z and the cell id;
     * rebuilt only when savedPositionsStale is set.
     */
    private float[][] savedPositions;
    /**
     * Cached getGrid rows for wayPoints in the same four-column layout; the array is handed out as
     * is, so callers see the same instance until the next rebuild.
     */
    private float[][] latestPositions;
    /**
     * Set by init and save, the only places that replace savedPoints, and cleared once getGrid has
     * rebuilt savedPositions.
     */
    private boolean savedPositionsStale = true;
    /**
     * Set whenever a waypoint is added, deleted or moved, or init reloads the list; property edits
     * leave it alone because getGrid reads only position and cell name.
     */
    private boolean latestPositionsStale = true;
    
    // Nav file description
    private String navDirectory;
    
    /** Constructor
     *
     * @param mcs Reference to the client back
     */
    NavCommandHandler(MuseClientServer mcs)
    {
        // The client supplies logging, the locale's entity ID and cell names, the player's
        // position and cell IDs; nothing is read from the nav file until an init command arrives.
        client = mcs;
    }
    
    /** Nav command handler
     *
     * @param tokens Tokens in the command string
     */
    final void handleCommand(StringTokenizer tokens)
    {
        // One try block wraps the whole dispatch. Any branch that runs out of tokens lands in the
        // NoSuchElementException handler at the end, and any other exception lands in the generic
        // handler, so a malformed command only logs a message. Branches return early after logging
        // a specific error; otherwise control falls through to the final return.
        try
            {
                // Declared outside the init branch's try and set to null so the RuntimeException
                // handler there can tell whether a reader was opened before closing it.
                BufferedReader navFileReader = null;
                String navFileName;
                StringTokenizer wpTokens;
                StringTokenizer propTokens;
                PropertySet wpSet;
                Vector valSet;
                String param;
                String val;
                int[] intVal;
                float[] position;
                int index;
                int min;
                int[] coords;
                PropertySet selectedPoints[];
                Vector selectedPointsV;
                
                // Tokenise the rest of the command
                int numTokens = tokens.countTokens();
                // The subcommand is lower-cased, so 'INIT' and 'init' match alike, but later
                // keywords such as 'here', 'latest', 'saved' and 'server' are compared
                // case-sensitively. An empty command throws NoSuchElementException here, which the
                // handler at the end reports.
                param = tokens.nextToken().toLowerCase();
                // numTokens now counts only the arguments after the subcommand. For 'addwp 10 20
                // 30', countTokens gives 4 and numTokens becomes 3, which is the value each branch
                // tests to pick its form.
                numTokens--;
                
                // ------------------ INIT PARSING ------------------ //
                if (param.equals("init"))
                    {
                        /*** Prepare to read the data file
                         ****/
                        navDirectory = MediaLocation.getMediaDir() + File.separator + "locales" + File.separator + (client.getLocale().getEntityID() + File.separator);
                        // navDirectory is fixed before any file is opened because save later
                        // writes into the same directory; the path is the media directory, then
                        // 'locales', then the locale's entity ID.
                        try
                            {
                                // Create the vectors
                                wayPoints = new Vector(1000, 500);
                                // Previous data is dropped before reading so that a load does not
                                // mix old headers or snapshots with the new wayPoints; after a
                                // missing-file init these stay null.
                                navHeader = null;
                                savedPoints = null;
                                serverPoints = null;
                                
                                // Open the nav file, use the default name
                                if (numTokens == 0)
                                    {
                                        // With no argument, the file is named after the locale's
                                        // entity ID inside its own directory, so for entity ID E
                                        // the path ends in locales/E/E.nav. A missing file here
                                        // raises FileNotFoundException, which is caught below and
                                        // still initialises the handler with an empty list.
                                        navFileName = navDirectory + client.getLocale().getEntityID() + ".nav";
                                        navFileReader = new BufferedReader(new FileReader(navFileName));
                                        client.logTwoStrings("navCmnd", "NAV file found, loading content.  Navigation admin system initialised.");
                                    }
                                // User has specified another file name
                                else if (numTokens == 1)
                                    {
                                        navFileName = tokens.nextToken();
                                        // The extension is appended only when it is absent, so
                                        // 'town' and 'town.nav' open the same file. The name is
                                        // resolved inside navDirectory, not against the working
                                        // directory.
                                        if (!navFileName.endsWith(".nav"))
                                            navFileName += ".nav";
                                        try
                                            {
                                                navFileReader = new BufferedReader(new FileReader(navDirectory + navFileName));
                                                client.logTwoStrings("navCmnd", "Specified NAV file found, loading content.  Navigation admin system initialised.");
                                            }
                                        // Typo in file name
                                        catch (FileNotFoundException fnfe)
                                            {
                                                client.logTwoStrings("navCmnd", "Specified NAV file doesn't exist!  Navigation admin system NOT initialised.");
                                                // A wrong explicit name is treated as an error
                                                // rather than as a new file: initialised is cleared,
                                                // so every later waypoint command refuses to run
                                                // until an init succeeds.
                                                initialised = false;
                                                return;
                                            }
                                    }
                                // Error detected, return
                                else
                                    {
                                        // Two or more arguments are rejected without any change to
                                        // the flags, although wayPoints and the snapshots were
                                        // already reset above.
                                        client.logTwoStrings("navCmnd", "Error while trying to initialise the navigation admin system!  Data section is invalid.");
                                        return;
                                    }
                                
                                // Nav file exists, get the roots
                                navHeader = new String[2];
                                // The file format
                                navHeader[0] = navFileReader.readLine();
                                // The last modifications
                                navHeader[1] = navFileReader.readLine();
                                // The first two lines are taken as the header without any check on
                                // their content; from here on, every line is either a '#' comment
                                // or one waypoint. On a file shorter than three lines, readLine
                                // returns null, the loop is skipped, and the empty-file check
                                // below stops the init.
                                val = navFileReader.readLine();
                                // Reads until end of file. Comment lines anywhere after the header
                                // are skipped and take no index.
                                while (val != null)
                                    {
                                        // Skip comment lines
                                        if (!val.startsWith("#"))
                                            {
                                                // Coordinates are parsed with Float.parseFloat. A
                                                // non-numeric coordinate, or a line with fewer than
                                                // four fields, throws an exception that closes the
                                                // reader and reaches the generic handler at the end,
                                                // so init stops without setting initialised.
                                                wpTokens = new StringTokenizer(val, ",");
                                                
                                                // Get x, y, z, and cell name
                                                wpSet = new PropertySet(Float.parseFloat(wpTokens.nextToken()), Float.parseFloat(wpTokens.nextToken()),
                                                        Float.parseFloat(wpTokens.nextToken()), wpTokens.nextToken());
                                                
                                                // See if there is anything left in the stringTokenizer
                                                while (wpTokens.hasMoreTokens())
                                                    {
                                                        // Create a new stringTokenizer with the next set
                                                        propTokens = new StringTokenizer(wpTokens.nextToken(), " ");
                                                        
                                                        // Get the parameter
                                                        param = new String(propTokens.nextToken());
                                                        // Collects the space-separated values after the
                                                        // property name, so for the field 'Forced 3 7' param
                                                        // is 'Forced' and valSet holds '3' and '7'. Property
                                                        // names other than forced, removed, rotate, area and
                                                        // flag are read but not stored.
                                                        valSet = new Vector(10, 5);
                                                        
                                                        // Get the value set
                                                        while (propTokens.hasMoreTokens())
                                                            valSet.addElement(propTokens.nextToken());
                                                        
                                                        // Populate wayPoints according to the current set
                                                        if (param.equalsIgnoreCase("forced") || param.equalsIgnoreCase("removed") || param.equalsIgnoreCase("rotate"))
                                                            {
                                                                // Forced, removed and rotate values are stored as
                                                                // int arrays under the name as written in the file.
                                                                // A non-integer value throws NumberFormatException,
                                                                // which takes the same path as a bad coordinate.
                                                                intVal = new int[valSet.size()];
                                                                for (int i = 0; i < intVal.length; i++)
                                                                    intVal[i] = Integer.parseInt((String)valSet.elementAt(i));
                                                                wpSet.putProperty(param, intVal);
                                                            }
                                                        else if (param.equalsIgnoreCase("area"))
                                                            {
                                                                // Only the first word of an area field is kept, so
                                                                // 'Area north hall' stores 'north'. An area field
                                                                // with no value throws
                                                                // ArrayIndexOutOfBoundsException and aborts the init
                                                                // like any other malformed line.
                                                                wpSet.putProperty(param, (String)valSet.elementAt(0));
                                                            }
                                                        else if (param.equalsIgnoreCase("flag"))
                                                            {
                                                                // Flag words are rejoined with single spaces and the
                                                                // trailing space is trimmed, so a flag field with
                                                                // words 'open' and 'door' yields 'open door'. A
                                                                // two-value flag written with the '^|^' separator
                                                                // contains neither comma nor space and therefore
                                                                // comes back unchanged.
                                                                val = new String();
                                                                for (int i = 0; i < valSet.size(); i++)
                                                                    val += (String)valSet.elementAt(i) + " ";
                                                                wpSet.putProperty(param, val.trim());
                                                            }
                                                    }
                                                // Lines are appended in file order, so a waypoint's
                                                // index equals its position among the non-comment
                                                // data lines, matching the indices that save wrote
                                                // into forced and removed lists.
                                                wayPoints.addElement(wpSet);
                                            }
                                        val = navFileReader.readLine();
                                    }
                                // Close the reader
                                navFileReader.close();
                                
                                // An empty nav file can't be used
                                if (wayPoints.size() == 0)
                                    {
                                        // A file with a header but no data lines is refused; the
                                        // return skips the flag updates at the end of the branch.
                                        client.logTwoStrings("navCmnd", "ERROR loading nav file!  Navigation file does not contain any data.");
                                        client.logTwoStrings("navCmnd", "Navigation admin system not initialised.");
                                        return;
                                    }
                                // Both snapshot arrays are sized to the loaded list and filled
                                // with what copy() returns, instead of sharing the elements held
                                // in wayPoints.
                                savedPoints = new PropertySet[wayPoints.size()];
                                serverPoints = new PropertySet[wayPoints.size()];
                                for (int i = 0; i < savedPoints.length; i++)
                                    {
                                        // Don't use references since they'll all point to the same place
                                        savedPoints[i] = ((PropertySet)(wayPoints.elementAt(i))).copy();
                                        serverPoints[i] = ((PropertySet)(wayPoints.elementAt(i))).copy();
                                    }
                            }
                        // No nav file was found, initialise anyway
                        catch (FileNotFoundException fnfe)
                            {
                                // Only the default-name open can reach this handler, since the
                                // explicit-name path catches its own FileNotFoundException.
                                // Execution continues past the catch, so the handler is
                                // initialised with an empty list and a null header and snapshots,
                                // and the first save creates the file.
                                client.logTwoStrings("navCmnd", "NAV file doesn't exist!  Will create a new one when modifications are saved.");
                            }
                        // There was a problem reading the file
                        catch (IOException ioe)
                            {
                                // A read failure after the file was opened ends the init with an
                                // error and leaves initialised as it was.
                                client.logTwoStrings("navCmnd", "ERROR loading nav file!  Please make sure that the navigation file is not corrupted.");
                                client.logTwoStrings("navCmnd", "Navigation admin system not initialised.");
                                return;
                            }
                        // A malformed line: close the reader, then let the generic handler report it
                        catch (RuntimeException re)
                            {
                                // The reader is closed before rethrowing so that a malformed line
                                // does not keep the file open. The rethrown exception is reported
                                // by one of the handlers at the end of handleCommand: a line with
                                // too few fields raises NoSuchElementException, and a bad number
                                // reaches the generic handler.
                                if (navFileReader != null)
                                    navFileReader.close();
                                throw re;
                            }
                        
                        // Reached after a full load or a missing default file. The freshly loaded
                        // data counts as unmodified, and both grid caches are marked for
                        // rebuilding because wayPoints and savedPoints were replaced.
                        modified = false;
                        savedPositionsStale = true;
                        latestPositionsStale = true;
                        initialised = true;
                        return;
                    }
                
                // ---------------- WP ADD PARSING ---------------- //
                else if (param.equals("addwp"))
                    {
                        // Check to see if nav handler has been initialised
                        if (initialised)
                            {
                                // We have one parameter
                                if (numTokens == 1)
                                    {
                                        // Get the value
                                        val = tokens.nextToken();
                                        
                                        // If WP should be added where the user currently is
                                        if (val.equals("here"))
                                            {
                                                // getLowestPosition receives a new three-element
                                                // array, and its return value replaces position. The
                                                // cell name is taken from the player's current cell,
                                                // as it is in the coordinate form too.
                                                position = new float[3];
                                                position = client.getPlayerMind().getLowestPosition(position);
                                                
                                                // Create a new wpSet with current user's location
                                                wayPoints.addElement(new PropertySet(position[0], position[1], position[2], client.getLocale().getCellName(client.getPlayerMind())));
                                                
                                                // Say what's going on
                                                client.logTwoStrings("navCmnd", "WayPoint added at (" + position[0] + "," + position[1] + "," +
                                                        position[2] + ":" + client.getLocale().getCellName(client.getPlayerMind()) + ")");
                                                
                                                // The new waypoint's index is the previous size of
                                                // wayPoints. The snapshots are not touched, so 'list
                                                // saved' does not show it until a save.
                                                modified = true;
                                                latestPositionsStale = true;
                                            }
                                        // Invalid WP location
                                        else
                                            client.logTwoStrings("navCmnd", "Invalid wayPoint location!");
                                    }
                                // We have 3 parameters
                                else if (numTokens == 3)
                                    {
                                        // Add a WayPoint according to the coordinates specified
                                        coords = new int[3];
                                        // Only integer coordinates are accepted here, so 'addwp
                                        // 1.5 2 3' is refused, while init reads floats from the
                                        // file. The cell name still comes from where the player
                                        // stands, not from the given coordinates.
                                        try
                                            {
                                                for (int i = 0; i < coords.length; i++)
                                                    coords[i] = Integer.parseInt(tokens.nextToken());
                                            }
                                        catch (NumberFormatException e)
                                            {
                                                client.logTwoStrings("navCmnd", "Invalid coordinates when adding a WayPoint!");
                                                return;
                                            }
                                        
                                        // Create a new wpSet according to specified user's location
                                        wayPoints.addElement(new PropertySet(coords[0], coords[1], coords[2], client.getLocale().getCellName(client.getPlayerMind())));
                                        
                                        // Say what's going on
                                        client.logTwoStrings("navCmnd", "WayPoint added at (" + coords[0] + "," + coords[1] + "," + coords[2] +
                                                ":" + client.getLocale().getCellName(client.getPlayerMind())+ ")");
                                        
                                        // Adding changes the number of rows getGrid must return,
                                        // so the latest cache is marked stale.
                                        modified = true;
                                        latestPositionsStale = true;
                                    }
                                // Looks like someone didn't read the manual!
                                else
                                    client.logTwoStrings("navCmnd", "Error while trying to add a new wayPoint!  Data section is invalid. Use '.nav addwp here' or '.nav addwp x y z'");
                            }
                        // Nav admin hasn't been initialised
                        else
                            client.logTwoStrings("navCmnd", "Error while trying to add a new wayPoint!  Please use '.nav init' first.");
                    }
                
                //-------------------- WP DEL PROCEDURE -------------------- //
                else if (param.equals("delwp"))
                    {
                        // delwp removes one waypoint by index, then renumbers every forced and
                        // removed reference so that the remaining lists still point at the same
                        // waypoints after the shift.
                        if (initialised)
                            {
                                // We have the wayPoint index, and not much more
                                if (numTokens == 1)
                                    {
                                        // Get the value
                                        try
                                            {
                                                val = tokens.nextToken();
                                                // A non-numeric index returns right away; an index
                                                // outside 0 to size-1 is refused below, so for a
                                                // list of five only 0 to 4 are accepted.
                                                index = Integer.parseInt(val);
                                            }
                                        catch (NumberFormatException e)
                                            {
                                                client.logTwoStrings("navCmnd", "Invalid index when removing a WayPoint! Index is not a number.");
                                                return;
                                            }
                                        
                                        // Check value range and delete
                                        if (index >= 0 && index < wayPoints.size())
                                            {
                                                // Remove the wayPoint from the Vector
                                                wayPoints.removeElementAt(index);
                                                
                                                // Go through all the wayPoints, and manage offsets of removed wayPoints
                                                for (int i = 0; i < wayPoints.size(); i++)
                                                    {
                                                        // The loop covers only the waypoints that remain, so
                                                        // the deleted waypoint's own lists disappear with it
                                                        // and only references held by the others are
                                                        // updated.
                                                        wpSet = (PropertySet)wayPoints.elementAt(i);
                                                        // Only forced and removed hold waypoint indices;
                                                        // rotate holds three numbers and is not renumbered.
                                                        intVal = (int[])wpSet.getProperty("forced");
                                                        
                                                        // Manage forced effects
                                                        if (intVal != null)
                                                            {
                                                                boolean atIndex = false;
                                                                int atIndexI = -1;
                                                                
                                                                // See if the deleted index is already in the forced effect array
                                                                for (int j = 0; j < intVal.length; j++)
                                                                    {
                                                                        // References to the deleted index are marked for
                                                                        // removal, while any larger reference drops by one
                                                                        // in place. Deleting index 2 from a forced list [1,
                                                                        // 2, 5] marks slot 1 and turns 5 into 4, so the list
                                                                        // ends as [1, 4].
                                                                        if (intVal[j] == index)
                                                                            {
                                                                                atIndex = true;
                                                                                atIndexI = j;
                                                                            }
                                                                        else if (intVal[j] > index)
                                                                            intVal[j]--;
                                                                    }
                                                                
                                                                if (atIndex)
                                                                    {
                                                                        // Builds the list without the marked slot. Only the
                                                                        // last matching slot is recorded, so one entry is
                                                                        // dropped per list; addprop refuses to store the
                                                                        // same destination twice.
                                                                        int[] newIntVal = new int[intVal.length - 1];
                                                                        int newIntValI = 0;
                                                                        for (int j = 0; j < intVal.length; j++)
                                                                            {
                                                                                if (j != atIndexI)
                                                                                    {
                                                                                        newIntVal[newIntValI] = intVal[j];
                                                                                        newIntValI++;
                                                                                    }
                                                                            }
                                                                        intVal = newIntVal;
                                                                    }
                                                                
                                                                // A list emptied by the removal is deleted as a
                                                                // property rather than kept as a zero-length array,
                                                                // so list and save show no forced field for that
                                                                // waypoint.
                                                                if (intVal.length > 0)
                                                                    wpSet.putProperty("forced", intVal);
                                                                else
                                                                    wpSet.removeProperty("forced");
                                                            }
                                                        
                                                        // The removed list goes through the same steps as
                                                        // forced: mark matches, decrement larger indices,
                                                        // drop the marked slot, and delete the property when
                                                        // it ends up empty.
                                                        intVal = (int[])wpSet.getProperty("removed");
                                                        
                                                        // Manage removed effects
                                                        if (intVal != null)
                                                            {
                                                                boolean atIndex = false;
                                                                int atIndexI = -1;
                                                                
                                                                // See if the deleted index is already in the removed effect array
                                                                for (int j = 0; j < intVal.length; j++)
                                                                    {
                                                                        if (intVal[j] == index)
                                                                            {
                                                                                atIndex = true;
                                                                                atIndexI = j;
                                                                            }
                                                                        else if (intVal[j] > index)
                                                                            intVal[j]--;
                                                                    }
                                                                
                                                                if (atIndex)
                                                                    {
                                                                        int[] newIntVal = new int[intVal.length - 1];
                                                                        int newIntValI = 0;
                                                                        for (int j = 0; j < intVal.length; j++)
                                                                            {
                                                                                if (j != atIndexI)
                                                                                    {
                                                                                        newIntVal[newIntValI] = intVal[j];
                                                                                        newIntValI++;
                                                                                    }
                                                                            }
                                                                        intVal = newIntVal;
                                                                    }
                                                                
                                                                if (intVal.length > 0)
                                                                    wpSet.putProperty("removed", intVal);
                                                                else
                                                                    wpSet.removeProperty("removed");
                                                            }
                                                    }
                                                // The message names the index the deleted waypoint
                                                // had. Every waypoint after it now sits one index
                                                // lower, so the indices for further commands must be
                                                // read again with list.
                                                client.logTwoStrings("navCmnd", "WayPoint that was at index #" +
                                                        String.valueOf(index) + " is deleted.");
                                                
                                                // The snapshots keep the old numbering, so after a
                                                // delete the same index can name different waypoints
                                                // in the latest and saved sets.
                                                modified = true;
                                                latestPositionsStale = true;
                                            }
                                        // Invalid index
                                        else
                                            client.logTwoStrings("navCmnd", "Invalid index when removing a WayPoint! Index is out of range.");
                                    }
                                // Wrong number of parameters, return
                                else
                                    client.logTwoStrings("navCmnd", "Error while trying to remove a wayPoint!  Data section is invalid.");
                            }
                        // Nav admin hasn't been initialised
                        else
                            client.logTwoStrings("navCmnd", "Error while trying to remove a wayPoint!  Please use '.nav init' first.");
                    }
                
                // ------------- WP PROP ADD PROCEDURE ------------ //
                else if (param.equals("addprop"))
                    {
                        // addprop picks its form by argument count: three arguments for forced,
                        // removed, area and a single flag; four for a two-value flag; five for
                        // rotate. Each form reads the property name and the source index first.
                        if (initialised)
                            {
                                // Expecting 3 tokens
                                if (numTokens == 3)
                                    {
                                        // The property name keeps its case here and is compared
                                        // with equalsIgnoreCase, so 'Forced' and 'forced' pick the
                                        // same branch.
                                        param = tokens.nextToken();
                                        
                                        try
                                            {
                                                val = tokens.nextToken();
                                                // Source waypoint index; it is range-checked inside
                                                // each property branch, after the name has been
                                                // matched.
                                                index = Integer.parseInt(val);
                                            }
                                        catch (NumberFormatException e)
                                            {
                                                client.logTwoStrings("navCmnd", "Invalid index when trying to add a property to a wayPoint!  Value is not an integer.");
                                                return;
                                            }
                                        
                                        // Forced effect property
                                        if (param.equalsIgnoreCase("forced"))
                                            {
                                                // Check validity of index
                                                if (index >= 0 && index < wayPoints.size())
                                                    {
                                                        try
                                                            {
                                                                val = tokens.nextToken();
                                                                // Destination index for forced: for 'addprop forced
                                                                // 4 7', waypoint 4 gets 7 added to its forced list.
                                                                min = Integer.parseInt(val);
                                                            }
                                                        catch (NumberFormatException e)
                                                            {
                                                                client.logTwoStrings("navCmnd", "Invalid destination index while trying to add a wayPoint property!  Value is not an integer.");
                                                                return;
                                                            }
                                                        // The destination must exist and differ from the
                                                        // source, so a waypoint cannot list itself and
                                                        // 'addprop forced 4 4' is refused.
                                                        if (min >= 0 && min < wayPoints.size() && index != min)
                                                            {
                                                                // See if wayPoint propery already contains the specified index
                                                                wpSet = (PropertySet)wayPoints.elementAt(index);
                                                                
                                                                // A linear scan of the current list ensures the same
                                                                // destination is never appended twice.
                                                                boolean alreadyThere = false;
                                                                intVal = (int[])wpSet.getProperty("forced");
                                                                if (intVal != null)
                                                                    {
                                                                        for (int j = 0; j < intVal.length; j++)
                                                                            {
                                                                                if (intVal[j] == min)
                                                                                    alreadyThere = true;
                                                                            }
                                                                    }
                                                                
                                                                // This index is already there
                                                                if (alreadyThere)
                                                                    client.logTwoStrings("navCmnd", "Forced visibility property on wayPoint #" + index + " is already set to point to wayPoint #" + min + "!  Properties not modified.");
                                                                else
                                                                    {
                                                                        // Get current property, keep it if it exists
                                                                        if (intVal != null)
                                                                            {
                                                                                // Grows the list by one by copying into a new array,
                                                                                // so [3] becomes [3, 7] when 7 is added.
                                                                                int valI = intVal.length;
                                                                                int[] newIntVal = new int[valI + 1];
                                                                                System.arraycopy(intVal, 0, newIntVal, 0, valI);
                                                                                intVal = newIntVal;
                                                                                intVal[valI] = min;
                                                                            }
                                                                        // Create new property
                                                                        else
                                                                            {
                                                                                intVal = new int[1];
                                                                                intVal[0] = min;
                                                                            }
                                                                        
                                                                        // The grown array is stored back under the
                                                                        // lower-case name 'forced', which is the name that
                                                                        // list, save and delwp read.
                                                                        wpSet.putProperty("forced", intVal);
                                                                        // Puts the same object back into its slot; the
                                                                        // property change was already made on it.
                                                                        wayPoints.set(index, wpSet);
                                                                        
                                                                        // Property edits leave latestPositionsStale alone
                                                                        // because getGrid rows hold only position and cell
                                                                        // id.
                                                                        modified = true;
                                                                        client.logTwoStrings("navCmnd", "Forced visibility property added from wayPoint#" + index + " to wayPoint #" + min);
                                                                    }
                                                            }
                                                        // Invalid destination index
                                                        else
                                                            client.logTwoStrings("navCmnd", "Invalid destination index while trying to add a wayPoint property! Index is out of range.");
                                                    }
                                                // Invalid source index
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to add a wayPoint property! Index is out of range.");
                                            }
                                        // Removed effect property
                                        else if (param.equalsIgnoreCase("removed"))
                                            {
                                                // Check validity of index
                                                if (index >= 0 && index < wayPoints.size())
                                                    {
                                                        // The same steps as the forced branch, applied to
                                                        // the removed list, with the destination read from
                                                        // the third argument.
                                                        try
                                                            {
                                                                val = tokens.nextToken();
                                                                min = Integer.parseInt(val);
                                                            }
                                                        catch (NumberFormatException e)
                                                            {
                                                                client.logTwoStrings("navCmnd", "Invalid destination index while trying to remove a wayPoint property!  Value is not an integer.");
                                                                return;
                                                            }
                                                        // The range and self-reference rules match those for
                                                        // forced.
                                                        if (min >= 0 && min < wayPoints.size() && index != min)
                                                            {
                                                                // See if wayPoint propery already contains the specified index
                                                                wpSet = (PropertySet)wayPoints.elementAt(index);
                                                                
                                                                boolean alreadyThere = false;
                                                                intVal = (int[])wpSet.getProperty("removed");
                                                                if (intVal != null)
                                                                    {
                                                                        for (int j = 0; j < intVal.length; j++)
                                                                            {
                                                                                if (intVal[j] == min)
                                                                                    alreadyThere = true;
                                                                            }
                                                                    }
                                                                
                                                                // This index is already there
                                                                if (alreadyThere)
                                                                    client.logTwoStrings("navCmnd", "Removed visibility property on wayPoint #" + index + " already removes visibility to wayPoint #" + min + "!  Properties not modified.");
                                                                else
                                                                    {
                                                                        // Get current property, keep it if it exists
                                                                        if (intVal != null)
                                                                            {
                                                                                int valI = intVal.length;
                                                                                int[] newIntVal = new int[valI + 1];
                                                                                System.arraycopy(intVal, 0, newIntVal, 0, valI);
                                                                                intVal = newIntVal;
                                                                                intVal[valI] = min;
                                                                            }
                                                                        // Create new property
                                                                        else
                                                                            {
                                                                                intVal = new int[1];
                                                                                intVal[0] = min;
                                                                            }
                                                                        
                                                                        // Stored under 'removed', the name that delwp
                                                                        // renumbers and that list and save print.
                                                                        wpSet.putProperty("removed", intVal);
                                                                        wayPoints.set(index, wpSet);
                                                                        
                                                                        modified = true;
                                                                        client.logTwoStrings("navCmnd", "Removed visibility property added to wayPoint #" + index);
                                                                    }
                                                            }
                                                        // Invalid destination index
                                                        else
                                                            client.logTwoStrings("navCmnd", "Invalid destination index while trying to add a wayPoint property! Index is out of range.");
                                                    }
                                                // Invalid source index
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to add a wayPoint property! Index is out of range.");
                                            }
                                        // Area property
                                        else if (param.equalsIgnoreCase("area"))
                                            {
                                                // Check validity of index
                                                if (index >= 0 && index < wayPoints.size())
                                                    {
                                                        // problem gathers both a missing token and an empty
                                                        // value, so one message covers both.
                                                        boolean problem = false;
                                                        val = null;
                                                        try
                                                            {
                                                                val = tokens.nextToken().trim();
                                                                if (val == null || val.equals(""))
                                                                    problem = true;
                                                            }
                                                        catch (NoSuchElementException e)
                                                            {
                                                                problem = true;
                                                            }
                                                        
                                                        // No area was found
                                                        if (problem)
                                                            client.logTwoStrings("navCmnd", "Invalid area name!  Property not modified.");
                                                        else
                                                            {
                                                                // 'Default' maps to the reserved no-area value
                                                                if (val.equalsIgnoreCase("Default"))
                                                                    val = "~NO_AREA_SPECIFIED";
                                                                
                                                                // Add the area property to the wayPoint
                                                                wpSet = (PropertySet)wayPoints.elementAt(index);
                                                                // The area is written under 'Area'. 'Default', in
                                                                // any case, is first turned into
                                                                // '~NO_AREA_SPECIFIED', the same value that delprop
                                                                // area stores.
                                                                wpSet.putProperty("Area", val);
                                                                
                                                                modified = true;
                                                                client.logTwoStrings("navCmnd", "Area property added to wayPoint #" + index);
                                                            }
                                                    }
                                                // Invalid index
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to add a wayPoint property! Index is out of range.");
                                            }
                                        
                                        // Flag property
                                        else if (param.equalsIgnoreCase("flag"))
                                            {
                                                // Check validity of index
                                                if (index >= 0 && index < wayPoints.size())
                                                    {
                                                        // Same checks as the area branch; the single word
                                                        // becomes the whole flag value.
                                                        boolean problem = false;
                                                        val = null;
                                                        try
                                                            {
                                                                val = tokens.nextToken().trim();
                                                                if (val == null || val.equals(""))
                                                                    problem = true;
                                                            }
                                                        catch (NoSuchElementException e)
                                                            {
                                                                problem = true;
                                                            }
                                                        
                                                        // No flag was found
                                                        if (problem)
                                                            client.logTwoStrings("navCmnd", "Invalid flag name!  Property not modified.");
                                                        else
                                                            {
                                                                // Add the flag property to the wayPoint
                                                                wpSet = (PropertySet)wayPoints.elementAt(index);
                                                                // A single-value flag is stored under 'Flag' without
                                                                // the '^|^' separator, which is how it differs from
                                                                // the four-argument form.
                                                                wpSet.putProperty("Flag", val);
                                                                
                                                                modified = true;
                                                                client.logTwoStrings("navCmnd", "Flag property added to wayPoint #" + index);
                                                            }
                                                    }
                                                // Invalid index
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to add a wayPoint property! Index is out of range.");
                                            }
                                        
                                        // Property command is unknown
                                        else
                                            client.logTwoStrings("navCmnd", "Unknown property in addprop!  Properties not modified.");
                                    }
                                // AddProp : Flag property with 2 value flags
                                else if (numTokens == 4)
                                    {
                                        // Four arguments are valid only for a two-value flag, as
                                        // in 'addprop flag 4 open door'; any other property name
                                        // is refused below.
                                        param = tokens.nextToken();
                                        
                                        // Get the index
                                        try
                                            {
                                                val = tokens.nextToken();
                                                index = Integer.parseInt(val);
                                            }
                                        catch (NumberFormatException e)
                                            {
                                                client.logTwoStrings("navCmnd", "Invalid index when trying to add a property to a wayPoint!  Value is not an integer.");
                                                return;
                                            }
                                        
                                        // Flag property
                                        if (param.equalsIgnoreCase("flag"))
                                            {
                                                // Check the index
                                                if (index >= 0 && index < wayPoints.size())
                                                    {
                                                        boolean problem = false;
                                                        val = null;
                                                        try
                                                            {
                                                                // Get the 2 values flag
                                                                val = tokens.nextToken().trim();
                                                                // The two words are joined with FLAG_SEPARATOR, so
                                                                // 'open' and 'door' become 'open^|^door'; delprop
                                                                // flag builds the same string to remove it.
                                                                val += FLAG_SEPARATOR + tokens.nextToken().trim();
                                                                
                                                                if (val == null || val.equals(""))
                                                                    problem = true;
                                                            }
                                                        catch (NoSuchElementException e)
                                                            {
                                                                problem = true;
                                                            }
                                                        
                                                        // No flag was found
                                                        if (problem)
                                                            client.logTwoStrings("navCmnd", "Invalid flag name!  Property not modified.");
                                                        else
                                                            {
                                                                // Add the flag property to the wayPoint
                                                                wpSet = (PropertySet)wayPoints.elementAt(index);
                                                                wpSet.putProperty("Flag", val);
                                                                
                                                                modified = true;
                                                                client.logTwoStrings("navCmnd", "Flag property added to wayPoint #" + index);
                                                            }
                                                    }
                                                // Invalid index
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to add a wayPoint property! Index is out of range.");
                                            }
                                        // Property command is unknown
                                        else
                                            client.logTwoStrings("navCmnd", "Unknown property in addprop!  Properties not modified.");
                                    }
                                // AddProp : Rotate property
                                else if (numTokens == 5)
                                    {
                                        // Five arguments are valid only for rotate, as in 'addprop
                                        // rotate 4 0 90 0'.
                                        param = tokens.nextToken();
                                        
                                        // Get the index
                                        try
                                            {
                                                val = tokens.nextToken();
                                                index = Integer.parseInt(val);
                                            }
                                        catch (NumberFormatException e)
                                            {
                                                client.logTwoStrings("navCmnd", "Invalid index when trying to add a property to a wayPoint!  Value is not an integer.");
                                                return;
                                            }
                                        
                                        // Rotate property
                                        if (param.equalsIgnoreCase("rotate"))
                                            {
                                                // Check the index
                                                if (index >= 0 && index < wayPoints.size())
                                                    {
                                                        // The rotation is three integers taken in order. The
                                                        // whole command is refused if any of them is missing
                                                        // or not an integer, so a partial rotation is never
                                                        // stored.
                                                        intVal = new int[3];
                                                        try
                                                            {
                                                                // Get the coordinates
                                                                intVal[0] = Integer.parseInt(tokens.nextToken().trim());
                                                                intVal[1] = Integer.parseInt(tokens.nextToken().trim());
                                                                intVal[2] = Integer.parseInt(tokens.nextToken().trim());
                                                            }
                                                        catch (NoSuchElementException e)
                                                            {
                                                                client.logTwoStrings("navCmnd", "Invalid rotation coordinates!  Some coordinates are missing.");
                                                                return;
                                                            }
                                                        catch (NumberFormatException e)
                                                            {
                                                                client.logTwoStrings("navCmnd", "Invalid rotation coordinates!  Coordinates must all be integers.");
                                                                return;
                                                            }
                                                        
                                                        // Add the rotate property to the wayPoint
                                                        wpSet = (PropertySet)wayPoints.elementAt(index);
                                                        // Stored under 'Rotate' as an int array of three,
                                                        // the same shape init builds from a rotate field in
                                                        // the file.
                                                        wpSet.putProperty("Rotate", intVal);
                                                        
                                                        modified = true;
                                                        client.logTwoStrings("navCmnd", "Rotate property added to wayPoint #" + index);
                                                    }
                                                // Invalid index
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to add a wayPoint property! Index is out of range.");
                                            }
                                        // Property command is unknown
                                        else
                                            client.logTwoStrings("navCmnd", "Unknown property in addprop!  Properties not modified.");
                                    }
                                else
                                    client.logTwoStrings("navCmnd", "Error while trying to read the new properties parameters!  Data section is invalid.");
                            }
                        // Nav admin hasn't been initialised
                        else
                            client.logTwoStrings("navCmnd", "Error while trying to add a wayPoint property!  Please use '.nav init' first.");
                    }
                
                // ---------------- WP DELPROP PARSING ---------------- //
                else if (param.equals("delprop"))
                    {
                        // delprop reads the property name and source index before checking the
                        // argument count. 'delprop forced' with nothing after the name therefore
                        // runs out of tokens and is reported by the NoSuchElementException
                        // handler.
                        if (initialised)
                            {
                                // Get the parameter
                                param = tokens.nextToken();
                                
                                // Get the index
                                try
                                    {
                                        val = tokens.nextToken();
                                        index = Integer.parseInt(val);
                                    }
                                catch (NumberFormatException e)
                                    {
                                        client.logTwoStrings("navCmnd", "Invalid index when trying to delete a property to a wayPoint!  Value is not an integer.");
                                        return;
                                    }
                                
                                // Delete property with one parameter
                                if (numTokens == 3)
                                    {
                                        // Forced effect property
                                        if (param.equalsIgnoreCase("forced"))
                                            {
                                                if (index >= 0 && index < wayPoints.size())
                                                    {
                                                        try
                                                            {
                                                                val = tokens.nextToken();
                                                                min = Integer.parseInt(val);
                                                            }
                                                        catch (NumberFormatException e)
                                                            {
                                                                client.logTwoStrings("navCmnd", "Invalid destination index while trying to delete a wayPoint property!  Value is not an integer.");
                                                                return;
                                                            }
                                                        
                                                        // For forced, the third argument names the
                                                        // destination to drop, with the same range and
                                                        // self-reference checks as addprop.
                                                        if (min >= 0 && min < wayPoints.size() && index != min)
                                                            {
                                                                // Get the wayPoint and look in its property list
                                                                wpSet = (PropertySet)wayPoints.elementAt(index);
                                                                // atIndex keeps the slot of the last match, so for
                                                                // the list [3, 7] and destination 7 it ends at 1.
                                                                boolean alreadyThere = false;
                                                                int atIndex = -1;
                                                                intVal = (int[])wpSet.getProperty("forced");
                                                                if (intVal != null)
                                                                    {
                                                                        for (int j = 0; j < intVal.length; j++)
                                                                            {
                                                                                if (intVal[j] == min)
                                                                                    {
                                                                                        alreadyThere = true;
                                                                                        atIndex = j;
                                                                                    }
                                                                            }
                                                                    }
                                                                
                                                                if (alreadyThere)
                                                                    {
                                                                        // Create the new property
                                                                        int valI = 0;
                                                                        // Copies every slot except atIndex, so [3, 7]
                                                                        // without slot 1 becomes [3].
                                                                        int[] newIntVal = new int[intVal.length - 1];
                                                                        for (int j = 0; j < intVal.length; j++)
                                                                            {
                                                                                if (j != atIndex)
                                                                                    {
                                                                                        newIntVal[valI] = intVal[j];
                                                                                        valI++;
                                                                                    }
                                                                            }
                                                                        
                                                                        // The shorter array is stored even when it has no
                                                                        // elements, unlike delwp, which deletes an emptied
                                                                        // list. An empty forced list is then saved as a bare
                                                                        // 'Forced' field, which init reads back as an empty
                                                                        // array.
                                                                        wpSet.putProperty("forced", newIntVal);
                                                                        wayPoints.set(index, wpSet);
                                                                        modified = true;
                                                                        client.logTwoStrings("navCmnd", "Forced visibility property deleted from wayPoint #" + index);
                                                                    }
                                                                else
                                                                    client.logTwoStrings("navCmnd", "Specified forced index not found in wayPoint's property list!  Properties not modified.");
                                                            }
                                                        else
                                                            client.logTwoStrings("navCmnd", "Invalid destination index while trying to add a wayPoint property! Index is out of range.");
                                                    }
                                                // Invalid index
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to add a wayPoint property! Index is out of range.");
                                            }
                                        // Removed effect property
                                        else if (param.equalsIgnoreCase("removed"))
                                            {
                                                // The removed branch of delprop follows the same
                                                // steps as forced.
                                                if (index >= 0 && index < wayPoints.size())
                                                    {
                                                        try
                                                            {
                                                                val = tokens.nextToken();
                                                                min = Integer.parseInt(val);
                                                            }
                                                        catch (NumberFormatException e)
                                                            {
                                                                client.logTwoStrings("navCmnd", "Invalid destination index while trying to delete a wayPoint property!  Value is not an integer.");
                                                                return;
                                                            }
                                                        
                                                        if (min >= 0 && min < wayPoints.size() && index != min)
                                                            {
                                                                // Get the wayPoint and look in its property list
                                                                wpSet = (PropertySet)wayPoints.elementAt(index);
                                                                boolean alreadyThere = false;
                                                                int atIndex = -1;
                                                                intVal = (int[])wpSet.getProperty("removed");
                                                                if (intVal != null)
                                                                    {
                                                                        for (int j = 0; j < intVal.length; j++)
                                                                            {
                                                                                if (intVal[j] == min)
                                                                                    {
                                                                                        alreadyThere = true;
                                                                                        atIndex = j;
                                                                                    }
                                                                            }
                                                                    }
                                                                
                                                                if (alreadyThere)
                                                                    {
                                                                        // Create the new property
                                                                        int valI = 0;
                                                                        int[] newIntVal = new int[intVal.length - 1];
                                                                        for (int j = 0; j < intVal.length; j++)
                                                                            {
                                                                                if (j != atIndex)
                                                                                    {
                                                                                        newIntVal[valI] = intVal[j];
                                                                                        valI++;
                                                                                    }
                                                                            }
                                                                        
                                                                        // Same empty-array behaviour as for forced.
                                                                        wpSet.putProperty("removed", newIntVal);
                                                                        wayPoints.set(index, wpSet);
                                                                        modified = true;
                                                                        client.logTwoStrings("navCmnd", "Removed visibility property deleted from wayPoint #" + index);
                                                                    }
                                                                else
                                                                    client.logTwoStrings("navCmnd", "Specified removed index not found in wayPoint's property list!  Properties not modified.");
                                                            }
                                                        else
                                                            client.logTwoStrings("navCmnd", "Invalid destination index while trying to deleted a wayPoint property! Index is out of range.");
                                                    }
                                                // Invalid source index
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to deleted a wayPoint property! Index is out of range.");
                                            }
                                        // Area property
                                        else if (param.equalsIgnoreCase("area"))
                                            {
                                                // Deleting an area stores '~NO_AREA_SPECIFIED'
                                                // instead of removing the property, so list and save
                                                // still show an area field for this waypoint.
                                                if (index >= 0 && index < wayPoints.size())
                                                    {
                                                        ((PropertySet)wayPoints.elementAt(index)).putProperty("Area", "~NO_AREA_SPECIFIED");
                                                        modified = true;
                                                        client.logTwoStrings("navCmnd", "Area property deleted from wayPoint #" + index);
                                                    }
                                                // Invalid index
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to deleted a wayPoint property! Index is out of range.");
                                            }
                                        // Rotate property
                                        else if (param.equalsIgnoreCase("rotate"))
                                            {
                                                // Rotate is removed outright; there is no
                                                // placeholder value for it.
                                                if (index >= 0 && index < wayPoints.size())
                                                    {
                                                        ((PropertySet)wayPoints.elementAt(index)).removeProperty("Rotate");
                                                        modified = true;
                                                        client.logTwoStrings("navCmnd", "Rotate property deleted from wayPoint #" + index);
                                                    }
                                                // Invalid index
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to deleted a wayPoint property! Index is out of range.");
                                            }
                                        // Flag property
                                        else if (param.equalsIgnoreCase("flag"))
                                            {
                                                if (index >= 0 && index < wayPoints.size())
                                                    {
                                                        wpSet = (PropertySet)wayPoints.elementAt(index);
                                                        // The third argument is passed to removeFlag as the
                                                        // flag to drop; a single-word flag is matched as
                                                        // given, without a separator.
                                                        wpSet.removeFlag(tokens.nextToken());
                                                        modified = true;
                                                        client.logTwoStrings("navCmnd", "Flag property deleted from wayPoint #" + index);
                                                    }
                                                // Invalid index
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to delete a wayPoint property! Index is out of range.");
                                            }
                                        // Unknown property
                                        else
                                            client.logTwoStrings("navCmnd", "Unknown property in delprop!  Properties not modified.");
                                    }
                                // Delete property command with 2 parameters
                                else if (numTokens == 4)
                                    {
                                        // Flag property
                                        if (param.equalsIgnoreCase("flag"))
                                            {
                                                if (index >= 0 && index < wayPoints.size())
                                                    {
                                                        wpSet = (PropertySet)wayPoints.elementAt(index);
                                                        // The two words are joined with FLAG_SEPARATOR
                                                        // exactly as addprop stores a two-value flag, so
                                                        // 'delprop flag 4 open door' targets 'open^|^door'.
                                                        wpSet.removeFlag(tokens.nextToken().trim() + FLAG_SEPARATOR + tokens.nextToken().trim());
                                                        modified = true;
                                                        client.logTwoStrings("navCmnd", "Flag property deleted from wayPoint #" + index);
                                                    }
                                                // Invalid index
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to delete a wayPoint property! Index is out of range.");
                                            }
                                        // Unknown property
                                        else
                                            client.logTwoStrings("navCmnd", "Unknown property in delprop!  Properties not modified.");
                                    }
                                else
                                    client.logTwoStrings("navCmnd", "Error while trying to delete a property!  Data section is invalid.");
                            }
                        // Nav admin hasn't been initialised
                        else
                            client.logTwoStrings("navCmnd", "Error while trying to delete a wayPoint property!  Please use '.nav init' first.");
                    }
                
                // ----------------- WP GETXYZ PARSING ---------------- //
                else if (param.equals("getxyz"))
                    {
                        // getxyz takes an index and a set name, as in 'getxyz 3 saved', and prints
                        // that waypoint's coordinates and cell name from the chosen set.
                        if (initialised)
                            {
                                if (numTokens == 2)
                                    {
                                        try
                                            {
                                                val = tokens.nextToken();
                                                index = Integer.parseInt(val);
                                            }
                                        catch (NumberFormatException e)
                                            {
                                                client.logTwoStrings("navCmnd", "Invalid index when trying to get the wayPoint's coordinates!");
                                                return;
                                            }
                                        
                                        // Get 'latest' set
                                        param = tokens.nextToken();
                                        // 'latest' reads from wayPoints, so it reflects every edit
                                        // made since init.
                                        if (param.equals("latest"))
                                            {
                                                // Check validity of index
                                                if (index >= 0 && index < wayPoints.size())
                                                    {
                                                        wpSet = (PropertySet)wayPoints.elementAt(index);
                                                        position = wpSet.getPosition();
                                                        client.logTwoStrings("navCmnd", "latest : WayPoint at index #" + index + " has coordinates (" + position[0] + ", " + position[1] + ", " + position[2] + ": " + wpSet.getName() + ")");
                                                    }
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to access a wayPoint's coordinates! Index is out of range.");
                                            }
                                        // Get 'saved' set
                                        else if (param.equals("saved"))
                                            {
                                                // Check validity of index
                                                if (index >= 0 && index < savedPoints.length)
                                                    {
                                                        // 'saved' is bounded by the snapshot's own length,
                                                        // which can differ from the size of wayPoints after
                                                        // adds or deletes.
                                                        position = savedPoints[index].getPosition();
                                                        client.logTwoStrings("navCmnd", "saved : WayPoint at index #" + index + " has coordinates (" + position[0] + ", " + position[1] + ", " + position[2] + ": " + savedPoints[index].getName() + ")");
                                                    }
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to access a wayPoint's coordinates! Index is out of range.");
                                            }
                                        // Get 'server' set
                                        else if (param.equals("server"))
                                            {
                                                // Check validity of index
                                                if (index >= 0 && index < serverPoints.length)
                                                    {
                                                        // 'server' reads the load-time snapshot, which save
                                                        // does not refresh.
                                                        position = serverPoints[index].getPosition();
                                                        client.logTwoStrings("navCmnd", "server : WayPoint at index #" + index + " has coordinates (" + position[0] + ", " + position[1] + ", " + position[2] + ": " + serverPoints[index].getName() + ")");
                                                    }
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid index while trying to access a wayPoint's coordinates! Index is out of range.");
                                            }
                                    }
                                else
                                    client.logTwoStrings("navCmnd", "Error while trying to access a wayPoint's coordinates!  Data section is invalid.");
                            }
                        // Nav admin hasn't been initialised
                        else
                            client.logTwoStrings("navCmnd", "Error while trying to access a wayPoint's coordinates!  Please use '.nav init' first.");
                    }
                
                //----------------- WP MOVE PROCEDURE ------------------ //
                else if (param.equals("move"))
                    {
                        // move replaces a waypoint's position and cell name in place: 'move 3
                        // here' uses the player's lowest position, and 'move 3 10 20 30' uses
                        // integer coordinates. The waypoint's properties stay attached to it.
                        if (initialised)
                            {
                                if (numTokens == 2)
                                    {
                                        try
                                            {
                                                val = tokens.nextToken();
                                                index = Integer.parseInt(val);
                                            }
                                        catch (NumberFormatException e)
                                            {
                                                client.logTwoStrings("navCmnd", "Invalid coordinates when trying to get the wayPoint's index!");
                                                return;
                                            }
                                        
                                        // Move at current location
                                        if (index >= 0 && index < wayPoints.size())
                                            {
                                                // The second argument is accepted only as 'here';
                                                // anything else is refused with no change.
                                                val = tokens.nextToken();
                                                
                                                // Insert current location
                                                if (val.equals("here"))
                                                    {
                                                        // Get current location
                                                        position = new float[3];
                                                        // Same position source as 'addwp here'.
                                                        position = client.getPlayerMind().getLowestPosition(position);
                                                        
                                                        // Get the old wayPoint and replace its location
                                                        wpSet = (PropertySet)wayPoints.elementAt(index);
                                                        // The old position and name are fetched before
                                                        // setPositionAndName is called, for use in the log
                                                        // line.
                                                        float[] oldPosition = wpSet.getPosition();
                                                        String oldName = wpSet.getName();
                                                        // The cell name always comes from the player's
                                                        // current cell.
                                                        wpSet.setPositionAndName(position[0], position[1], position[2], client.getLocale().getCellName(client.getPlayerMind()));
                                                        // Stores the same object back; setPositionAndName
                                                        // already made the edit on it.
                                                        wayPoints.set(index, wpSet);
                                                        client.logTwoStrings("navCmnd", "Move completed for wayPoint #" + index + ". Changed '" + oldPosition[0] + "," + oldPosition[1] + "," + oldPosition[2] + ":" + oldName + "' for '" + position[0] + "," + position[1] + "," + position[2] + ":" + client.getLocale().getCellName(client.getPlayerMind()) + "'.");
                                                        modified = true;
                                                        // The position changed, so the latest grid must be
                                                        // rebuilt. The index numbering is unchanged, so no
                                                        // forced or removed list needs renumbering.
                                                        latestPositionsStale = true;
                                                    }
                                                // Invalid location
                                                else
                                                    client.logTwoStrings("navCmnd", "Invalid wayPoint location!");
                                            }
                                        // Invalid index
                                        else
                                            client.logTwoStrings("navCmnd", "Invalid index while trying to move a wayPoint's coordinates! Index is out of range.");
                                    }
                                // Move at specified coordinates
                                else if (numTokens == 4)
                                    {
                                        // The index and coordinates share one try, so a
                                        // non-numeric value in any of the four arguments aborts
                                        // the move before anything is changed.
                                        coords = new int[3];
                                        try
                                            {
                                                // Get the index
                                                val = tokens.nextToken();
                                                index = Integer.parseInt(val);
                                                
                                                // Get the coordinates
                                                for (int i = 0; i < coords.length; i++)
                                                    coords[i] = Integer.parseInt(tokens.nextToken());
                                            }
                                        catch (NumberFormatException e)
                                            {
                                                client.logTwoStrings("navCmnd", "Invalid coordinates when trying to get the wayPoint's index!");
                                                return;
                                            }
                                        
                                        // Move
                                        if (index >= 0 && index < wayPoints.size())
                                            {
                                                wpSet = (PropertySet)wayPoints.elementAt(index);
                                                float[] oldPosition = wpSet.getPosition();
                                                // The name is set from the player's current cell,
                                                // even when the given coordinates lie elsewhere.
                                                wpSet.setPositionAndName(coords[0], coords[1], coords[2], client.getLocale().getCellName(client.getPlayerMind()));
                                                wayPoints.set(index, wpSet);
                                                client.logTwoStrings("navCmnd", "Move completed for wayPoint #" + index + ". Changed '" + oldPosition[0] + "," + oldPosition[1] + "," + oldPosition[2] + ":" + wpSet.getName() + "' for '" + coords[0] + "," + coords[1] + "," + coords[2] + ":" + client.getLocale().getCellName(client.getPlayerMind()) + "'.");
                                                modified = true;
                                                latestPositionsStale = true;
                                            }
                                        // Invalid index
                                        else
                                            client.logTwoStrings("navCmnd", "Invalid index while trying to move a wayPoint's coordinates! Index is out of range.");
                                    }
                                else
                                    client.logTwoStrings("navCmnd", "Error while trying to move a wayPoint!  Data section is invalid.");
                            }
                        // Nav admin hasn't been initialised
                        else
                            client.logTwoStrings("navCmnd", "Error while trying to move a wayPoint!  Please use '.nav init' first.");
                    }
                
                // ------------- WP LIST PROCEDURE ------------- //
                else if (param.equals("list"))
                    {
                        // list prints every waypoint of one set as 'index : (x,y,z:cell)',
                        // followed by any area, forced, removed, rotate and flag parts, for
                        // example '0 : (1.0,2.0,3.0:hall) | Area north | Forced 3 7'.
                        if (initialised)
                            {
                                // A bare 'list' has no set name and runs out of tokens here.
                                val = tokens.nextToken();
                                if (val.equals("latest"))
                                    {
                                        if (wayPoints.size() > 0)
                                            {
                                                client.logTwoStrings("navCmnd", "latest");
                                                // Write wayPoints to the output
                                                for (int i = 0; i < wayPoints.size(); i++)
                                                    {
                                                        wpSet = (PropertySet)wayPoints.elementAt(i);
                                                        position = wpSet.getPosition();
                                                        // Property parts are appended only when present, in
                                                        // the fixed order area, forced, removed, rotate,
                                                        // flag.
                                                        val = "(" + position[0] + "," + position[1] + "," +
                                                                position[2] + ":" + wpSet.getName() + ")";
                                                        
                                                        // Get the area property
                                                        String area = (String)wpSet.getProperty("area");
                                                        if (area != null)
                                                            val += " | Area " + area;
                                                        
                                                        // Get the forced effects
                                                        intVal = (int[])wpSet.getProperty("forced");
                                                        if (intVal != null)
                                                            {
                                                                val += " | Forced";
                                                                for (int j = 0; j < intVal.length; j++)
                                                                    val += " " + intVal[j];
                                                            }
                                                        
                                                        // Get the removed effects
                                                        intVal = (int[])wpSet.getProperty("removed");
                                                        if (intVal != null)
                                                            {
                                                                val += " | Removed";
                                                                for (int j = 0; j < intVal.length; j++)
                                                                    val += " " + intVal[j];
                                                            }
                                                        
                                                        // Get the rotate effect
                                                        intVal = (int[])wpSet.getProperty("rotate");
                                                        if (intVal != null)
                                                            {
                                                                val += " | Rotate";
                                                                for (int j = 0; j < intVal.length; j++)
                                                                    val += " " + intVal[j];
                                                            }
                                                        
                                                        // Get the flag property
                                                        String flag = (String)wpSet.getProperty("flag");
                                                        if (flag != null)
                                                            val += " | Flag " + flag;
                                                        
                                                        // The printed number is the position in wayPoints,
                                                        // which is the index every other command expects.
                                                        client.logTwoStrings("navCmnd", i + " : " + val);
                                                    }
                                            }
                                        else
                                            client.logTwoStrings("navCmnd", "List command : Nothing to display!");
                                    }
                                // List 'saved' set
                                else if (val.equals("saved"))
                                    {
                                        // savedPoints is null when init found no file and nothing
                                        // has been saved yet; that case is reported as empty.
                                        if (savedPoints != null && savedPoints.length > 0)
                                            {
                                                client.logTwoStrings("navCmnd", "saved");
                                                // Write savedPoints to the output
                                                for (int i = 0; i < savedPoints.length; i++)
                                                    {
                                                        position = savedPoints[i].getPosition();
                                                        val = "(" + position[0] + "," + position[1] + "," +
                                                                position[2] + ":" + savedPoints[i].getName() + ")";
                                                        
                                                        // Get the area property
                                                        String area = (String)savedPoints[i].getProperty("area");
                                                        if (area != null)
                                                            val += " | Area " + area;
                                                        
                                                        // Get the forced effects
                                                        intVal = (int[])savedPoints[i].getProperty("forced");
                                                        if (intVal != null)
                                                            {
                                                                val += " | Forced";
                                                                for (int j = 0; j < intVal.length; j++)
                                                                    val += " " + intVal[j];
                                                            }
                                                        
                                                        // Get the removed effects
                                                        intVal = (int[])savedPoints[i].getProperty("removed");
                                                        if (intVal != null)
                                                            {
                                                                val += " | Removed";
                                                                for (int j = 0; j < intVal.length; j++)
                                                                    val += " " + intVal[j];
                                                            }
                                                        
                                                        // Get the rotate effect
                                                        intVal = (int[])savedPoints[i].getProperty("rotate");
                                                        if (intVal != null)
                                                            {
                                                                val += " | Rotate";
                                                                for (int j = 0; j < intVal.length; j++)
                                                                    val += " " + intVal[j];
                                                            }
                                                        
                                                        // Get the flag property
                                                        String flag = (String)savedPoints[i].getProperty("flag");
                                                        if (flag != null)
                                                            val += " | Flag " + flag;
                                                        
                                                        client.logTwoStrings("navCmnd", i + " : " + val);
                                                    }
                                            }
                                        else
                                            client.logTwoStrings("navCmnd", "List command : Nothing to display!");
                                    }
                                // List 'server' set
                                else if (val.equals("server"))
                                    {
                                        // serverPoints stays null when no file was loaded, even
                                        // after saves, and is then reported as empty.
                                        if (serverPoints != null && serverPoints.length > 0)
                                            {
                                                client.logTwoStrings("navCmnd", "server");
                                                // Write serverPoints to the output
                                                for (int i = 0; i < serverPoints.length; i++)
                                                    {
                                                        position = serverPoints[i].getPosition();
                                                        val = "(" + position[0] + "," + position[1] + "," +
                                                                position[2] + ":" + serverPoints[i].getName() + ")";
                                                        
                                                        // Get the area property
                                                        String area = (String)serverPoints[i].getProperty("area");
                                                        if (area != null)
                                                            val += " | Area " + area;
                                                        
                                                        // Get the forced effects
                                                        intVal = (int[])serverPoints[i].getProperty("forced");
                                                        if (intVal != null)
                                                            {
                                                                val += " | Forced";
                                                                for (int j = 0; j < intVal.length; j++)
                                                                    val += " " + intVal[j];
                                                            }
                                                        
                                                        // Get the removed effects
                                                        intVal = (int[])serverPoints[i].getProperty("removed");
                                                        if (intVal != null)
                                                            {
                                                                val += " | Removed";
                                                                for (int j = 0; j < intVal.length; j++)
                                                                    val += " " + intVal[j];
                                                            }
                                                        
                                                        // Get the rotate effect
                                                        intVal = (int[])serverPoints[i].getProperty("rotate");
                                                        if (intVal != null)
                                                            {
                                                                val += " | Rotate";
                                                                for (int j = 0; j < intVal.length; j++)
                                                                    val += " " + intVal[j];
                                                            }
                                                        
                                                        // Get the flag property
                                                        String flag = (String)serverPoints[i].getProperty("flag");
                                                        if (flag != null)
                                                            val += " | Flag " + flag;
                                                        
                                                        client.logTwoStrings("navCmnd", i + " : " + val);
                                                    }
                                            }
                                        else
                                            client.logTwoStrings("navCmnd", "List command : Nothing to display!");
                                    }
                                else
                                    client.logTwoStrings("navCmnd", "Error while trying to list wayPoint information!  Data section is invalid.");
                            }
                        // Nav admin hasn't been initialised
                        else
                            client.logTwoStrings("navCmnd", "Error while trying to list wayPoint information!  Please use '.nav init' first.");
                    }
                
                //-------------------- WP SAVE PROCEDURE ----------------- //
                else if (param.equals("save"))
                    {
                        // save writes wayPoints to the default file name in navDirectory and
                        // refreshes savedPoints. When a file was loaded or saved before, the
                        // existing default file is first renamed to a numbered backup.
                        if (initialised)
                            {
                                // Nothing is written when no edit has happened since the last init
                                // or save.
                                if (modified)
                                    {
                                        // Backup numbers start at 0 and rise until a free name is
                                        // found. A non-null savedPoints marks that a file exists
                                        // to back up.
                                        int version = 0;
                                        File navFile;
                                        File backupFile;
                                        /*** Make a back up of the original file if any
                                         ****/
                                        if (savedPoints != null)
                                            {
                                                // Create a reference to the original nav file
                                                navFile = new File(navDirectory + client.getLocale().getEntityID() + ".nav");
                                                
                                                // Create a reference to the place to put the new backup file
                                                backupFile = new File(navDirectory + client.getLocale().getEntityID() + "_" + version + ".nav");
                                                
                                                // Create a new filename for the backup file
                                                while (backupFile.exists())
                                                    {
                                                        // If E_0.nav and E_1.nav already exist, version ends
                                                        // at 2 and the current file is renamed to E_2.nav. A
                                                        // lower number freed by deleting an old backup is
                                                        // taken first.
                                                        version++;
                                                        backupFile = new File(navDirectory + client.getLocale().getEntityID() + "_" + version + ".nav");
                                                    }
                                                
                                                // Rename the original file
                                                navFile.renameTo(new File(navDirectory + client.getLocale().getEntityID() + "_" + version + ".nav"));
                                            }
                                        
                                        // The output is always the default file name, even when
                                        // init loaded a file given by name, and the false argument
                                        // overwrites any file still there. Opening the writer can
                                        // throw IOException, which the generic handler reports;
                                        // modified then stays true.
                                        PrintWriter outputWriter = new PrintWriter(new FileWriter(navDirectory + client.getLocale().getEntityID() + ".nav", false));
                                        Date date = new Date();
                                        
                                        // If there's no header write one
                                        if (navHeader == null)
                                            {
                                                // A new file gets two '#' header lines, the two
                                                // lines init later reads as the header. navHeader is
                                                // not set here, so each later save writes a fresh
                                                // 'Created by' header until an init reads the file
                                                // back.
                                                outputWriter.println("#WayPoint definition file.  Please DON'T modify by hand.  Use the commands in the client!");
                                                outputWriter.println("#Created by " + client.getPlayerMind().getEntityName() + " on " + date);
                                            }
                                        else
                                            {
                                                // The two stored header lines are written back
                                                // unchanged, followed by a new '#Last modified'
                                                // line. init skips that line as a comment, so each
                                                // save replaces the previous modification note
                                                // instead of adding to it.
                                                for (int i = 0; i < navHeader.length; i++)
                                                    outputWriter.println(navHeader[i]);
                                                outputWriter.println("#Last modified by " + client.getPlayerMind().getEntityName() + " on " + date);
                                            }
                                        
                                        // Write wayPoints to the output
                                        for (int i = 0; i < wayPoints.size(); i++)
                                            {
                                                // Write a comment between waypoints for readability
                                                outputWriter.println("#WayPoint index #" + i);
                                                // Each waypoint is preceded by a '#WayPoint index
                                                // #i' comment, which init skips, so it does not
                                                // shift the indices on reload.
                                                wpSet = (PropertySet)wayPoints.elementAt(i);
                                                position = wpSet.getPosition();
                                                // A written line looks like '1.0,2.0,3.0,hall,Area
                                                // north,Forced 3 7,Rotate 0 90 0', the comma and
                                                // space layout that init parses. Each field appears
                                                // only when its property exists.
                                                val = String.valueOf(position[0]) + "," + position[1] + "," +
                                                        position[2] + "," + wpSet.getName();
                                                
                                                // Get the area property
                                                String area = (String)wpSet.getProperty("area");
                                                if (area != null)
                                                    val += ",Area " + area;
                                                
                                                // Get the forced effects
                                                intVal = (int[])wpSet.getProperty("forced");
                                                if (intVal != null)
                                                    {
                                                        val += ",Forced";
                                                        for (int j = 0; j < intVal.length; j++)
                                                            val += " " + intVal[j];
                                                    }
                                                
                                                // Get the removed effects
                                                intVal = (int[])wpSet.getProperty("removed");
                                                if (intVal != null)
                                                    {
                                                        val += ",Removed";
                                                        for (int j = 0; j < intVal.length; j++)
                                                            val += " " + intVal[j];
                                                    }
                                                
                                                // Get the rotate effect
                                                intVal = (int[])wpSet.getProperty("rotate");
                                                if (intVal != null)
                                                    {
                                                        val += ",Rotate";
                                                        for (int j = 0; j < intVal.length; j++)
                                                            val += " " + intVal[j];
                                                    }
                                                
                                                // Get the flag property
                                                String flag = (String)wpSet.getProperty("flag");
                                                if (flag != null)
                                                    val += ",Flag " + flag;
                                                
                                                outputWriter.println(val);
                                            }
                                        // Closing flushes the buffered lines to the file before
                                        // the state below is updated.
                                        outputWriter.close();
                                        
                                        if (savedPoints != null)
                                            client.logTwoStrings("navCmnd", "New navigation file was written to disk.  Previous navigation file renamed to " + client.getLocale().getEntityID() + "_" + version + ".nav");
                                        else
                                            client.logTwoStrings("navCmnd", "New navigation file was written to disk.");
                                        // Once written, the file matches wayPoints, so modified
                                        // drops and the saved grid cache must be rebuilt from the
                                        // new snapshot.
                                        modified = false;
                                        savedPositionsStale = true;
                                        
                                        // Reserve the original points
                                        savedPoints = new PropertySet[wayPoints.size()];
                                        // savedPoints is rebuilt from copies of the current list,
                                        // while serverPoints is left as loaded. A later save now
                                        // finds savedPoints non-null and makes a backup.
                                        for (int i = 0; i < savedPoints.length; i++)
                                            savedPoints[i] = ((PropertySet)wayPoints.elementAt(i)).copy();
                                    }
                                else
                                    client.logTwoStrings("navCmnd", "No modifications made to original navigation file.  Original is still the current navigation file.");
                            }
                        // Nav admin hasn't been initialised
                        else
                            client.logTwoStrings("navCmnd", "Error while trying to save wayPoint information!  Please use '.nav init' first.");
                    }
                else if (param.equals("sort"))
                    {
                        // sort is accepted as a subcommand but only logs a message; wayPoints
                        // keeps its current order.
                        client.logTwoStrings("navCmnd", "Sort is not implemented yet!");
                        return;
                    }
                
                // --------------------- ADVANCED COMMANDS --------------- //
                // ------------------ WP GROUP PROCEDURE --------------- //
                else if (param.equals("group"))
                    {
                        // group filters one set with a condition expression such as 'group latest
                        // (x>10) and (y<=5)' and prints the waypoints that pass, each tagged with
                        // its index in that set.
                        if (initialised)
                            {
                                // At least a set name and one expression token are needed.
                                if (numTokens >= 2)
                                    {
                                        // Get the list to work on
                                        val = tokens.nextToken();
                                        
                                        // Set default status name of the set
                                        String setName = "Group " + val;
                                        
                                        // Latest set
                                        if (val.equals("latest"))
                                            {
                                                // For latest, the array holds the wayPoints elements
                                                // themselves, not copies.
                                                selectedPoints = new PropertySet[wayPoints.size()];
                                                for (int i = 0; i < selectedPoints.length; i++)
                                                    {
                                                        // setKind records each waypoint's index in its set,
                                                        // and the printed results read it back with getKind.
                                                        // For latest, this is written onto the working
                                                        // waypoints.
                                                        selectedPoints[i] = (PropertySet)wayPoints.elementAt(i);
                                                        // Remember the index of the wayPoint in its list
                                                        selectedPoints[i].setKind(i);
                                                    }
                                            }
                                        // Saved set
                                        else if (val.equals("saved"))
                                            {
                                                // For saved and server, the snapshot objects are
                                                // used, and setKind is written onto them.
                                                selectedPoints = new PropertySet[savedPoints.length];
                                                for (int i = 0; i < selectedPoints.length; i++)
                                                    {
                                                        selectedPoints[i] = savedPoints[i];
                                                        // Remember the index of the wayPoint in its list
                                                        selectedPoints[i].setKind(i);
                                                    }
                                            }
                                        // Server set
                                        else if (val.equals("server"))
                                            {
                                                selectedPoints = new PropertySet[serverPoints.length];
                                                for (int i = 0; i < selectedPoints.length; i++)
                                                    {
                                                        selectedPoints[i] = serverPoints[i];
                                                        // Remember the index of the wayPoint in its list
                                                        selectedPoints[i].setKind(i);
                                                    }
                                            }
                                        // Wrong set
                                        else
                                            {
                                                client.logTwoStrings("navCmnd", "Error while trying to group wayPoint information!  List name in the data section is invalid.");
                                                return;
                                            }
                                        
                                        // Put all expression's tokens in the same set
                                        val = tokens.nextToken();
                                        val = new String(val);
                                        // The remaining tokens are concatenated with nothing
                                        // between them, so the tokens '(x', '>', '10)', 'and',
                                        // '(y<=5)' become '(x>10)and(y<=5)'.
                                        while (tokens.hasMoreTokens())
                                            val = val + tokens.nextToken();
                                        // Lower-casing lets 'AND', 'Or' and 'X' be written in any
                                        // case; filterByInterval compares coordinate names with
                                        // equalsIgnoreCase.
                                        val = val.trim().toLowerCase();
                                        
                                        // Remove spaces from the parsed expression groups for easier parsing
                                        while (val.indexOf(" ") != -1)
                                            val = val.substring(0, val.indexOf(" ")) + val.substring(val.indexOf(" ") + 1, val.length());
                                        
                                        // Normalise expression so that they are separated by a single blank space, and remove groups
                                        String theExpression = new String();
                                        // Splits the compact text into space-separated pieces, so
                                        // '(x>10)and(y<=5)' becomes ' (x>10) AND (y<=5)'. Each
                                        // pass removes one leading 'and', 'or' or parenthesised
                                        // group. The loop runs while a ')' remains, so text after
                                        // the last ')' is dropped, and a group ends at its first
                                        // ')', which allows no nesting.
                                        while (val.indexOf(")") != -1)
                                            {
                                                // Try to find an AND expression
                                                if (val.startsWith("and"))
                                                    {
                                                        // Add the logical character and get rid of the parsed chunk
                                                        theExpression += " AND";
                                                        val = val.substring("and".length(), val.length());
                                                    }
                                                // Get rid of OR
                                                else if (val.startsWith("or"))
                                                    {
                                                        theExpression += " OR";
                                                        val = val.substring("or".length(), val.length());
                                                    }
                                                // Check for group
                                                else if (val.startsWith("("))
                                                    {
                                                        // The group keeps its parentheses so the evaluation
                                                        // loop can tell conditions from operators by the
                                                        // leading '('.
                                                        theExpression += " " + val.substring(0, val.indexOf(")") + 1);
                                                        val = val.substring(val.indexOf(")") + 1, val.length());
                                                    }
                                                // Unknown command
                                                else
                                                    {
                                                        // Any other leading text, such as a condition
                                                        // without parentheses, stops the command before
                                                        // anything is evaluated.
                                                        client.logTwoStrings("navCmnd", "Interval parsing error!  Please use proper formatting.");
                                                        return;
                                                    }
                                            }
                                        // Clean expression
                                        theExpression = theExpression.trim();
                                        
                                        // Complex interval expression
                                        StringTokenizer exprTokens = new StringTokenizer(theExpression, " ");
                                        // Collects the waypoints that pass the conditions
                                        // evaluated so far.
                                        selectedPointsV = new Vector(30, 15);
                                        // true means the next condition narrows the set; false
                                        // means it adds to the matches already collected.
                                        boolean andVector = true;
                                        // Conditions are evaluated left to right without
                                        // precedence. After an AND, selectedPoints is replaced by
                                        // the matches so far and the collector is emptied, so the
                                        // next condition filters only those; after an OR, the next
                                        // condition adds its matches from the same source. For x
                                        // values 5, 15 and 25, '(x>10) and (x<20)' keeps 15, while
                                        // '(x<10) or (x>20)' gives 5 and 25. Two-character
                                        // operators are searched before '<', '>' and '=', so
                                        // 'x<=5' is not split at '<'.
                                        while (exprTokens.hasMoreTokens())
                                            {
                                                // Grab a command
                                                val = exprTokens.nextToken();
                                                
                                                // Add to selectedPoints if it's a range
                                                if (val.startsWith("("))
                                                    {
                                                        // Get the command
                                                        val = val.substring(1, val.length() - 1);
                                                        
                                                        // <= case
                                                        if (val.indexOf("<=") != -1)
                                                            selectedPointsV = filterByInterval(val.substring(0, val.indexOf("<=")) + " " +
                                                                    val.substring(val.indexOf("<="), val.indexOf("<=") + 2) + " " +
                                                                    val.substring(val.indexOf("<=") + 2, val.length()), selectedPointsV, selectedPoints);
                                                        
                                                        // >= case
                                                        else if (val.indexOf(">=") != -1)
                                                            selectedPointsV = filterByInterval(val.substring(0, val.indexOf(">=")) + " " +
                                                                    val.substring(val.indexOf(">="), val.indexOf(">=") + 2) + " " +
                                                                    val.substring(val.indexOf(">=") + 2, val.length()), selectedPointsV, selectedPoints);
                                                        
                                                        // < case
                                                        else if (val.indexOf("<") != -1)
                                                            selectedPointsV = filterByInterval(val.substring(0, val.indexOf("<")) + " " +
                                                                    val.substring(val.indexOf("<"), val.indexOf("<") + 1) + " " +
                                                                    val.substring(val.indexOf("<") + 1, val.length()), selectedPointsV, selectedPoints);
                                                        
                                                        // > case
                                                        else if (val.indexOf(">") != -1)
                                                            selectedPointsV = filterByInterval(val.substring(0, val.indexOf(">")) + " " +
                                                                    val.substring(val.indexOf(">"), val.indexOf(">") + 1) + " " +
                                                                    val.substring(val.indexOf(">") + 1, val.length()), selectedPointsV, selectedPoints);
                                                        
                                                        // == case
                                                        else if (val.indexOf("==") != -1)
                                                            selectedPointsV = filterByInterval(val.substring(0, val.indexOf("==")) + " " +
                                                                    val.substring(val.indexOf("=="), val.indexOf("==") + 2) + " " +
                                                                    val.substring(val.indexOf("==") + 2, val.length()), selectedPointsV, selectedPoints);
                                                        
                                                        // = case
                                                        else if (val.indexOf("=") != -1)
                                                            selectedPointsV = filterByInterval(val.substring(0, val.indexOf("=")) + " " +
                                                                    val.substring(val.indexOf("="), val.indexOf("=") + 1) + " " +
                                                                    val.substring(val.indexOf("=") + 1, val.length()), selectedPointsV, selectedPoints);
                                                        
                                                        // Numerical range case
                                                        else
                                                            {
                                                                // A condition with no operator is read as a distance
                                                                // from the player, and its matches are added to the
                                                                // collector like those of any other condition.
                                                                try
                                                                    {
                                                                        // Convert val to a number
                                                                        min = Integer.parseInt(val);
                                                                    }
                                                                catch (NumberFormatException e)
                                                                    {
                                                                        client.logTwoStrings("navCmnd", "Command (" + val + ") is not a valid grouping interval!  Please review documentation.");
                                                                        return;
                                                                    }
                                                                // The number is scaled by FEET_COUNT, so '(3)'
                                                                // becomes a limit of 300 units, and '(0)' keeps only
                                                                // waypoints at the player's exact position.
                                                                final int FEET_COUNT = 100;
                                                                
                                                                // Get set of points that corresponds to the interval and add to list
                                                                min *= FEET_COUNT;
                                                                position = new float[3];
                                                                // Distance is measured from getPosition, while addwp
                                                                // and move take their position from
                                                                // getLowestPosition.
                                                                position = client.getPlayerMind().getPosition(position);
                                                                for (int i = 0; i < selectedPoints.length; i++)
                                                                    {
                                                                        float[] comparePosition = selectedPoints[i].getPosition();
                                                                        // Straight-line distance in three dimensions; a
                                                                        // waypoint exactly at the limit is included because
                                                                        // of '<='.
                                                                        if (Math.sqrt(Math.pow(Math.abs(comparePosition[0] - position[0]), 2) +
                                                                                Math.pow(Math.abs(comparePosition[1] - position[1]), 2) +
                                                                                Math.pow(Math.abs(comparePosition[2] - position[2]), 2)) <= min)
                                                                            selectedPointsV.addElement(selectedPoints[i]);
                                                                    }
                                                            }
                                                    }
                                                // Logical operator case
                                                else
                                                    {
                                                        // See which vector should be used
                                                        if (val.equals("AND"))
                                                            {
                                                                // Move the contents of selectedPointsV to selectedPoints
                                                                selectedPoints = new PropertySet[selectedPointsV.size()];
                                                                // The collected matches become the source for the
                                                                // next condition.
                                                                for (int i = 0; i < selectedPoints.length; i++)
                                                                    selectedPoints[i] = (PropertySet)selectedPointsV.elementAt(i);
                                                                
                                                                // Turn the 'and' flag on
                                                                andVector = true;
                                                            }
                                                        else if (val.equals("OR"))
                                                            {
                                                                // Turn the 'and' flag off
                                                                andVector = false;
                                                            }
                                                        else
                                                            {
                                                                client.logTwoStrings("navCmnd", "Logical (" + val + ") operator is not currently implemented.");
                                                                return;
                                                            }
                                                        
                                                        // Clear the vector if its AND mode
                                                        if (andVector)
                                                            selectedPointsV.clear();
                                                    }
                                            }
                                        
                                        // Create the final vector
                                        selectedPoints = new PropertySet[selectedPointsV.size()];
                                        // The collector's contents at the end are the result. In
                                        // an OR chain, a waypoint that passes two conditions
                                        // appears twice.
                                        for (int i = 0; i < selectedPoints.length; i++)
                                            selectedPoints[i] = (PropertySet)selectedPointsV.elementAt(i);
                                        
                                        // Write the results
                                        client.logTwoStrings("navCmnd", setName + " : " + theExpression);
                                        // Each line starts with the index stored by setKind, so
                                        // every result refers to its position in the chosen set;
                                        // the property parts follow the same order as list.
                                        for (int i = 0; i < selectedPoints.length; i++)
                                            {
                                                wpSet = selectedPoints[i];
                                                position = wpSet.getPosition();
                                                val = wpSet.getKind() + " : (" + position[0] + "," + position[1] + "," +
                                                        position[2] + ":" + wpSet.getName() + ")";
                                                
                                                // Get the area property
                                                String area = (String)wpSet.getProperty("area");
                                                if (area != null)
                                                    val += " | Area " + area;
                                                
                                                // Get the forced effects
                                                intVal = (int[])wpSet.getProperty("forced");
                                                if (intVal != null)
                                                    {
                                                        val += " | Forced";
                                                        for (int j = 0; j < intVal.length; j++)
                                                            val += " " + intVal[j];
                                                    }
                                                
                                                // Get the removed effects
                                                intVal = (int[])wpSet.getProperty("removed");
                                                if (intVal != null)
                                                    {
                                                        val += " | Removed";
                                                        for (int j = 0; j < intVal.length; j++)
                                                            val += " " + intVal[j];
                                                    }
                                                
                                                // Get the rotate effect
                                                intVal = (int[])wpSet.getProperty("rotate");
                                                if (intVal != null)
                                                    {
                                                        val += " | Rotate";
                                                        for (int j = 0; j < intVal.length; j++)
                                                            val += " " + intVal[j];
                                                    }
                                                
                                                // Get the flag property
                                                String flag = (String)wpSet.getProperty("flag");
                                                if (flag != null)
                                                    val += " | Flag " + flag;
                                                
                                                client.logTwoStrings("navCmnd", val);
                                            }
                                    }
                                else
                                    client.logTwoStrings("navCmnd", "Error while trying to group wayPoint information!  Data section is invalid.");
                            }
                        // Nav admin hasn't been initialised
                        else
                            client.logTwoStrings("navCmnd", "Error while trying to group data!  Please use '.nav init' first.");
                    }
                else if (param.equals("build"))
                    {
                        // build is accepted but only logs a message; nothing is changed.
                        client.logTwoStrings("navCmnd", "Build is not implemented yet!");
                        return;
                    }
                else
                    {
                        // Unknown subcommands are reported without touching any state.
                        client.logTwoStrings("navCmnd", "The specified navigation command is invalid.");
                        return;
                    }
            }
        catch (NoSuchElementException nsee)
            {
                // Covers every branch that asks for more arguments than were typed, for instance
                // 'list' without a set name or 'delprop forced' without an index, and a nav file
                // line with too few fields rethrown from init.
                client.logTwoStrings("navCmnd", "Navigation command used without an option!  Please review documentation.");
            }
        catch (Exception e)
            {
                // Any other exception lands here, including a bad number or a valueless area in
                // the nav file rethrown after the reader was closed. The stack trace is printed,
                // and no further state is changed.
                client.logTwoStrings("navCmnd", "Unidentified exception caught while processing command!  Please review documentation.");
                e.printStackTrace();
            }
        return;
    }
    
    /** Filter by interval
     *
     * @param filterExpression The expression to parse
     * @param fromVector The vector to which the matching wayPoints are added
     * @param fromSet The wayPoints to search
     * @return A vector containing the results of the search
     */
    private final Vector filterByInterval(String filterExpression, Vector fromVector, PropertySet fromSet[])
    {
        // filterByInterval takes 'name operator value' separated by single spaces, for instance 'x
        // > 10', and appends every element of fromSet whose named value passes to fromVector,
        // which it also returns. On any error it empties fromVector and returns it, so the caller
        // loses the matches collected so far while evaluation goes on with the next condition.
        StringTokenizer st = new StringTokenizer(filterExpression, " ");
        // Exactly three tokens are required. '(>10)' reaches here as ' > 10', which is only two
        // tokens, and is refused.
        if (st.countTokens() == 3)
            {
                try
                    {
                        byte condition = 0;
                        
                        // Get the parameter name
                        String param = st.nextToken().trim();
                        
                        // Get the parameter
                        byte paramValue = 0;
                        // The names map to slots of getPositionAndKind: IDX reads slot 0, and X, Y
                        // and Z read slots 1 to 3.
                        if (param.equalsIgnoreCase("X"))
                            paramValue = 1;
                        else if (param.equalsIgnoreCase("Y"))
                            paramValue = 2;
                        else if (param.equalsIgnoreCase("Z"))
                            paramValue = 3;
                        else if (param.equalsIgnoreCase("IDX"))
                            paramValue = 0;
                        else
                            {
                                client.logTwoStrings("navCmnd", "Command (" + filterExpression + ") is invalid! Interval parameter is not defined.");
                                // Clearing the caller's vector makes an invalid condition drop all
                                // earlier matches instead of leaving a partial result.
                                fromVector.clear();
                                return fromVector;
                            }
                        
                        // Get the comparison operator
                        String compare = st.nextToken().trim();
                        // Local codes for the operators; '==' and '=' both map to VALUE_E and so
                        // behave the same.
                        final byte VALUE_GE = 4;
                        final byte VALUE_LE = 5;
                        final byte VALUE_GT = 6;
                        final byte VALUE_LT = 7;
                        final byte VALUE_E = 8;
                        if (compare.equals(">="))
                            condition = VALUE_GE;
                        else if (compare.equals("<="))
                            condition = VALUE_LE;
                        else if (compare.equals(">"))
                            condition = VALUE_GT;
                        else if (compare.equals("<"))
                            condition = VALUE_LT;
                        else if (compare.equals("=="))
                            condition = VALUE_E;
                        else if (compare.equals("="))
                            condition = VALUE_E;
                        else
                            {
                                client.logTwoStrings("navCmnd", "Command (" + filterExpression + ") is invalid! Interval operator is not defined.");
                                fromVector.clear();
                                return fromVector;
                            }
                        
                        // Get the values
                        int from = Integer.parseInt(st.nextToken().trim());
                        
                        // The comparison value must be an integer, so 'x > 1.5' fails with
                        // NumberFormatException. With a stored x of 10, '(x>=10)' keeps the
                        // waypoint and '(x>10)' does not.
                        switch (condition)
                            {
                            // >= case
                            case VALUE_GE:
                                // Each case scans fromSet once and appends matches in order, so
                                // the result keeps the order of the source set after anything
                                // already in fromVector.
                                for (int c = 0; c < fromSet.length; c++)
                                    if (fromSet[c].getPositionAndKind()[(int)paramValue] >= from)
                                        fromVector.addElement(fromSet[c]);
                                break;
                            // <= case
                            case VALUE_LE:
                                for (int c = 0; c < fromSet.length; c++)
                                    if (fromSet[c].getPositionAndKind()[(int)paramValue] <= from)
                                        fromVector.addElement(fromSet[c]);
                                break;
                            // > case
                            case VALUE_GT:
                                for (int c = 0; c < fromSet.length; c++)
                                    if (fromSet[c].getPositionAndKind()[(int)paramValue] > from)
                                        fromVector.addElement(fromSet[c]);
                                break;
                            // < case
                            case VALUE_LT:
                                for (int c = 0; c < fromSet.length; c++)
                                    if (fromSet[c].getPositionAndKind()[(int)paramValue] < from)
                                        fromVector.addElement(fromSet[c]);
                                break;
                            // == and = case
                            case VALUE_E:
                                for (int c = 0; c < fromSet.length; c++)
                                    if (fromSet[c].getPositionAndKind()[(int)paramValue] == from)
                                        fromVector.addElement(fromSet[c]);
                                break;
                            }
                    }
                // Parameter is missing!
                catch (NoSuchElementException nsee)
                    {
                        // Like every error path, clears fromVector before returning it.
                        client.logTwoStrings("navCmnd", "Command (" + filterExpression + ") is invalid! Some interval parameters are missing.");
                        fromVector.clear();
                        return fromVector;
                    }
                // Range value is not a number!
                catch (NumberFormatException nfe)
                    {
                        // A non-integer comparison value ends here, and the matches from earlier
                        // conditions are lost with the cleared vector.
                        client.logTwoStrings("navCmnd", "Command (" + filterExpression + ") is invalid! Interval range is not a number.");
                        fromVector.clear();
                        return fromVector;
                    }
                // Interval is trying to access wayPoints that do not exist
                catch (ArrayIndexOutOfBoundsException aioobe)
                    {
                        // Raised if getPositionAndKind yields fewer slots than the requested index
                        // needs.
                        client.logTwoStrings("navCmnd", "Command (" + filterExpression + ") is invalid! Interval is trying to access wayPoints that do not exist.");
                        fromVector.clear();
                        return fromVector;
                    }
            }
        else
            {
                // A wrong token count ends here, such as a condition with the name missing before
                // the operator.
                client.logTwoStrings("navCmnd", "Command (" + filterExpression + ") is invalid! Please review documentation.");
                fromVector.clear();
                return fromVector;
            }
        // On success, fromVector holds the earlier matches plus the new ones.
        return fromVector;
    }
    
    /** Get the grid indicated by the 'kind' paramater
     * 
     * @param kind The byte containing the kind of grid to return
     * (9 for the latest wayPoints, 10 for the saved wayPoints)
     */
    public float[][] getGrid(byte kind) 
    {
        // getGrid serves the TerrainSource view: kind 9 returns rows for wayPoints and kind 10
        // rows for savedPoints, each row being x, y, z and the cell id as a float. Any other kind,
        // or a call before init, logs a message and returns null.
        if (initialised)
            {
                // See if it's the wayPoints to render
                if (kind == 9)
                    {
                        if (latestPositionsStale)
                            {
                                // Rebuilt only after an add, delete, move or init; repeated calls
                                // in between return the same array.
                                latestPositions = new float[wayPoints.size()][4];
                                for (int i = 0; i < latestPositions.length; i++)
                                    {
                                        float[] positionAndKind = ((PropertySet)wayPoints.elementAt(i)).getPosition();
                                        latestPositions[i][0] = positionAndKind[0];
                                        latestPositions[i][1] = positionAndKind[1];
                                        latestPositions[i][2] = positionAndKind[2];
                                        // The client turns the cell name into an id, which is
                                        // stored as a float in the fourth column.
                                        latestPositions[i][3] = (float)client.getCellId(((PropertySet)wayPoints.elementAt(i)).getName());
                                    }
                                // Cleared only after every row has been filled.
                                latestPositionsStale = false;
                            }
                        return latestPositions;
                    }
                // See if it's the saved data
                else if (kind == 10)
                    {
                        if (savedPositionsStale)
                            {
                                // With no saved snapshot, the result is a zero-row array rather
                                // than null.
                                savedPositions = new float[savedPoints == null ? 0 : savedPoints.length][4];
                                for (int i = 0; i < savedPositions.length; i++)
                                    {
                                        float[] positionAndKind = savedPoints[i].getPosition();
                                        savedPositions[i][0] = positionAndKind[0];
                                        savedPositions[i][1] = positionAndKind[1];
                                        savedPositions[i][2] = positionAndKind[2];
                                        savedPositions[i][3] = (float)client.getCellId(savedPoints[i].getName());
                                    }
                                savedPositionsStale = false;
                            }
                        return savedPositions;
                    }
                // Unknown terrain type
                else
                    client.logTwoStrings("navCmnd", "Error while trying to display modified wayPoints!  Nothing known about parameter type.");
            }
        // Error, nothing to return
        else
            client.logTwoStrings("navCmnd", "Error while trying to display modified wayPoints!  Please use '.nav init' first.");
        // Null is returned only on the error paths above.
        return null;
    }
}
