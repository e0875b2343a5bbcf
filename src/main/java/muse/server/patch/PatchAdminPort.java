/*
 * Runs a line-based administrative TCP service on a daemon thread. The constructor opens a JDBC
 * connection and prepares the two login queries, and starts the thread only if that works. The
 * thread binds the first free port in a small range, then serves one client at a time: it reads
 * four login lines, checks them against the player and entity tables, and relays each later
 * command line to AdminCommands, answering with "200" or "500" status lines. The current client's
 * writer is kept in a shared field so sendMessage2 can push lines from other threads, and every
 * write goes through one lock. stop() clears the thread field and closes the listening socket,
 * which ends the accept loop.
 */
package muse.server.patch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import muse.util.Log;
import muse.util.PropertiesManager;

class PatchAdminPort implements Runnable
{
  /**
   * Identity of the accept thread. run() keeps looping only while this still refers to the running
   * thread, so setting it to null in stop() ends the loop; volatile so the admin thread sees that
   * change.
   */
  private volatile Thread     thread;
  private AdminCommands       commandHandler;
  private final String        logTag = "patchAdminPort";
  private PatchServer         server;
  private ServerSocket        serverSocket;
  private int                 adminPort;
  /**
   * Copied from the "hasDB" property in the constructor before initDatabase runs; openConnection
   * and checkDatabaseLogin return null when it is false.
   */
  private boolean             hasDatabase;
  private Connection          dbConnection;
  /**
   * Prepared once on dbConnection in initDatabase and reused for every login attempt, with the
   * parameters rebound each time.
   */
  private PreparedStatement   loginQuery, wizardQuery;

  // Admin port login information sent by the connecting client.
  private String              language, wizName;
  /**
   * Username of the session in progress; set after a successful login and reset to null when the
   * client quits, disconnects or a read fails.
   */
  private String              loggedInUser;

  // Various networking variables necessary to synchronize our reading/writing operations
  // from our client connections.
  private BufferedWriter      writer;
  /**
   * Monitor held for every write to a client writer, so a line from sendMessage2 on another thread
   * cannot interleave with a reply from processCommands.
   */
  private Object              lock;
  /**
   * Port actually bound after the retry loop; stays 0 until binding succeeds.
   */
  private int                 boundPort;
  /**
   * Number of consecutive ports run() may try, starting at adminPort; never below 1.
   */
  private int                 portAttempts;


  // Starts the admin port thread if the database connection could be initialized
  public PatchAdminPort(PatchServer server, int adminPort, int attempts, AdminCommands commandHandler)
  {
    this.server = server;
    this.adminPort = adminPort;

    // A zero or negative attempt count still lets the configured port itself be tried once.
    if(attempts > 0)
      this.portAttempts = attempts;
    else
      this.portAttempts = 1;

    this.commandHandler = commandHandler;
    lock = new Object();
    // Must be set before initDatabase, because openConnection checks this field and returns null
    // when it is false.
    hasDatabase = PropertiesManager.getBooleanProperty("patchServer", "hasDB");

    // initDatabase returns false when the property is off or setup fails; then no thread is
    // started and isRunning reports false.
    if(initDatabase() == true)
    {
      thread = new Thread(this);
      // Marked daemon so this listener alone does not keep the JVM running.
      thread.setDaemon(true);
      thread.setName("DaemonPatchServerAdminPort");
      thread.start();
    }

  }


  public void run()
  {
    Socket socket = null;
    BufferedReader reader = null;
    boolean adminPortStarted = false;
    int attemptsLeft = 0;
    int databaseLogin[];

    // Remember the first port so the retries stop after portAttempts ports.
    attemptsLeft = adminPort;

    // Check to see if we were able to establish a connection.
    while(!adminPortStarted)
    {
      try
      {
        // A port of zero or less is never tried and ends the process with status -3.
        if(adminPort > 0)
        {
          serverSocket = new ServerSocket(adminPort);
          Log.logInfoTagged(logTag,"PatchAdminPort.run() -  listening thread started on port number: " + adminPort);
        }
        else
        {
          // can't open on a 0/negative admin port.
          Log.logFatalTaggedAndExit(logTag, "PatchAdminPort.run() - Unable to start daemon socket ( port =" + adminPort + " )! Exiting...");
          System.exit(-3);
        }
      }
      catch(IOException ioe)
      {
        // We will keep trying to connect until we run out of retries.
        if(adminPort < attemptsLeft + (portAttempts - 1))
        {
          // Increase port index.
          adminPort++;
          // Retry on the next port. Example: with adminPort 9000 and portAttempts 3, ports 9000,
          // 9001 and 9002 are tried, and a failure on 9002 falls through to the fatal exit because
          // 9002 is not below 9000 + 2.
          continue;
        }
        Log.logFatalTaggedException(logTag, "PatchAdminPort.run(): Unable to start daemon socket! Exiting...", ioe);
        System.exit(-3);
      }
      catch(Exception e)
      {
        // if we are here, then more than likely we couldn't connect.
        Log.logFatalTaggedException(logTag, "PatchAdminPort.run(): Unable to start daemon socket! Exiting...", e);
        System.exit(-3);
      }

      // Reached only after a successful bind, since every failure path above either continues or
      // exits.
      boundPort = adminPort;
      adminPortStarted = true;
    }

    // Runs until stop() nulls thread. Closing the server socket there makes accept throw, the
    // outer catch logs it, and this test then fails.
    while(thread == Thread.currentThread())
    {
      try
      {
        // Called with false before each accept; skipped when no PatchServer was given.
        if(server != null)
          server.setMonitor2(false);


        // Clears the shared writer so sendMessage2 sends nothing while no client is logged in.
        setWriter(null);
        // Blocks until a client connects. Sessions are served one after another on this thread, so
        // a second client waits in the backlog until the current session ends.
        socket = serverSocket.accept();

        Log.logInfoTagged(logTag,"Got a connection attempt from " + socket);
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        // Login lines must arrive within 10 seconds; a timeout surfaces as InterruptedIOException
        // and the socket is closed.
        socket.setSoTimeout(10000);

        try
        {
          // Read the login lines sent by the client.
          databaseLogin = readLogin(socket, reader);

          // A null result means the client was rejected or broke protocol, and the connection is
          // then closed without any reply line.
          if(databaseLogin != null)
          {
            synchronized(lock)
            {
              writer.write("200 Logged In");
              writer.newLine();
              writer.flush();
            }

            // After login the read timeout is raised to 2,000,000 ms (about 33 minutes), so an
            // idle admin session is not cut off after 10 seconds.
            socket.setSoTimeout(2000000);
            // Published only after the login reply has been flushed, so lines from sendMessage2
            // always follow "200 Logged In".
            setWriter(writer);
            // databaseLogin[0] is the privilege column from the entity table and is passed as the
            // access level; the session is always treated as a designer.
            processCommands(reader, writer, databaseLogin[0], true);
          }

          Log.logWarningTagged(logTag,"Closing admin port connection");
          reader.close();
          writer.close();
          socket.close();
        }
        catch(InterruptedIOException iioe)
        {
          Log.logWarningTagged(logTag, "Timed out on admin port!  IP: " + socket);
          socket.close();
        }
        catch(IOException ioe)
        {
          Log.logWarningTaggedException(logTag, "Error reading from admin socket.  IP: " + socket, ioe);
          socket.close();
        }
      }
      catch(Exception e)
      {
        // Any other failure, including accept throwing after stop() closes the socket, is logged
        // here, and the loop condition then decides whether to continue.
        Log.logWarningTaggedException(logTag, "Error on admin port! ", e);
      }
    }

    try
    {
      // Runs once the loop ends. The server socket may already have been closed by stop(), and
      // closing it again has no further effect.
      setWriter(null);
      serverSocket.close();
    }
    catch(IOException e)
    {
      Log.logWarningTaggedException(logTag,"PatchAdminPort.run() could not close ServerSocket! [" + serverSocket + "]", e);
    }

    Log.logInfoTagged(logTag,"PatchAdminPort.run() exitting...");
  }


  /**
   * Reads exactly four lines in the order LANG, WIZ, USER, PASS, each made of its keyword, a space
   * and a value, then authenticates them. It sets the language and wizName fields as a side
   * effect, and checkDatabaseLogin reads wizName, so those assignments must happen before the
   * database check. Returns [accessLevel, entityId] or null; when a line is missing it also closes
   * the socket.
   */
  private int[] readLogin(Socket socket, BufferedReader reader) throws IOException
  {
 // Language wizname username password on separate lines
    language = reader.readLine();
    // A null line means the client closed its end before sending all four login lines.
    if(language == null)
    {
      Log.logWarningTagged(logTag,"Null language on admin socket!  IP: " + socket);
      socket.close();
      return null;
    }
    wizName = reader.readLine();

    if(wizName == null)
    {
      Log.logWarningTagged(logTag,"Null wizName on admin socket!  IP: " + socket);
      socket.close();
      return null;
    }
    String username = reader.readLine();

    if(username == null)
    {
      Log.logWarningTagged(logTag,"Null usernam on admin socket!  IP: " + socket);
      socket.close();
      return null;
    }
    String password = reader.readLine();

    if(password == null)
    {
      Log.logWarningTagged(logTag,"Null Password on admin socket. Username: " + username + "  IP: " + socket);
      socket.close();
      return null;
    }

    System.out.println(wizName);
    System.out.println(language);
    System.out.println(username);
    System.out.println("********");

    // The keyword checks are case-sensitive, so a line such as "user admin1" fails the protocol.
    if(!wizName.startsWith("WIZ ")
       || !language.startsWith("LANG ") 
       || !username.startsWith("USER ")
       || !password.startsWith("PASS "))
    {
      return null;  // didn't meet protocol
    }

    // Keeps everything after the first space, trimmed: "USER  admin1 " becomes "admin1".
    language = language.substring(language.indexOf(' ') + 1).trim();
    wizName = wizName.substring(wizName.indexOf(' ') + 1).trim();
    username = username.substring(username.indexOf(' ') + 1).trim();
    password = password.substring(password.indexOf(' ') + 1).trim();

    System.out.println(wizName);
    System.out.println(language);
    System.out.println(username);
    System.out.println("********");
    
    // Null here covers a wrong password, an unknown wizard name, a non-wizard entity and any
    // database error alike.
    int[] databaseLogin = checkDatabaseLogin(username, password);

    if(databaseLogin == null)
    {
      Log.logWarningTagged(logTag,"Invalid admin port login attempt: " + username + "  IP: " + socket);
      return null;
    }

    // Recorded for the log lines written by processCommands.
    loggedInUser = username;
    Log.logInfoTagged(logTag,loggedInUser + " logged into the admin port at " + (new java.util.Date()) + " from IP:" + socket);

    return databaseLogin;
  }
  
  
  /**
   * Two-step lookup. The player row matching username, password and wizard name supplies eid, and
   * then the entity row for that eid must have isWizard true. Only then is the result an array of
   * privilege followed by eid; every other outcome, including hasDatabase being false, yields
   * null.
   */
  private int[] checkDatabaseLogin(String user, String pass)
  {
    if(hasDatabase)
    {
      try
      {
        int entityId = 0;

        loginQuery.setString(1, user);
        loginQuery.setString(2, pass);
        loginQuery.setString(3, wizName);

        ResultSet rs = loginQuery.executeQuery();

        // Only the first matching player row is used.
        if(rs.next())
          entityId = rs.getInt(1);
        else
          return null;

        rs.close();
        wizardQuery.setInt(1, entityId);
        rs = wizardQuery.executeQuery();

        if(rs.next())
        {
          // If the entity row exists but isWizard is false, control falls out of the try to the
          // final return null.
          if(rs.getBoolean(1) == true)
          {
            // Database login is ok.
            // Return the accesslevel and entityid from the query.
            int databaseLogin[] = new int[2];
            databaseLogin[0] = rs.getInt(2);
            databaseLogin[1] = entityId;
            return databaseLogin;
          }
        }
        else
        {
          return null;
        }
      }
      catch(Exception e)
      {
        // Any SQL or driver error is reported as a failed login rather than ending the accept
        // loop.
        Log.logWarningTagged(logTag,"Invalid admin port login attempt during database check: " + user);
        return null;
      }
    }

    return null;
  }


  /**
   * Returns true only when the hasDB property is set and both the connection and the two
   * statements were created. The statements read eid from player and isWizard and privilege from
   * entity.
   */
  private boolean initDatabase()
  {
    if(PropertiesManager.getBooleanProperty("patchServer", "hasDB"))
    {
      try
      {
        dbConnection = openConnection();
        loginQuery = dbConnection.prepareStatement("SELECT eid FROM player WHERE username = ? AND password = ? AND name = ?");
        wizardQuery = dbConnection.prepareStatement("SELECT isWizard, privilege FROM entity WHERE eid = ?");
      }
      catch(Exception e)
      {
        // The false return makes the constructor skip starting the thread.
        Log.logFatalTaggedAndExit(logTag, "Unable to initialize database connection for the " + "DaemonAdminPort.  Disabled..");
        return false;
      }

      return true;
    }

    return false;
  }


  /**
   * Open a connection to the SQL Database using JDBC.
   */
  Connection openConnection()
  {
    String driverClass = null;
    String url = null;

    // Returns null when hasDatabase is false. On any failure the process exits with status 1, so
    // an open connection is the only other outcome.
    if(!hasDatabase)
      return null;

    try
    {
      driverClass = PropertiesManager.getStringProperty("patchServer", "dbDriverClass");
      Class.forName(driverClass);

      url = PropertiesManager.getStringProperty("patchServer", "dbConnect").trim();
      if(!url.endsWith(":"))
        url = url + ":";
      url = url + "//" + PropertiesManager.getStringProperty("patchServer", "dbHostname") + "/" + PropertiesManager.getStringProperty("patchServer", "dbDatabase");

      String username = PropertiesManager.getStringProperty("patchServer", "dbUser");
      String password = PropertiesManager
          .getStringProperty("patchServer", "dbPassword");

      Log.logInfoTagged(logTag,"Database connect URL: " + url);

      return DriverManager.getConnection(url, username, password);

    }
    catch(SQLException sqle)
    {
      Log.logWarningTaggedException(logTag, "Can't establish a database connection!", sqle);
      Log.logFatalTaggedAndExit(logTag, "Since this is a server REQUIREMENT, the server will exit...");
      System.exit(1);
    }
    catch(Exception exc)
    {
      // Reached for errors other than SQLException, such as Class.forName not finding
      // dbDriverClass.
      Log.logFatalTaggedException(logTag, "Cannot load the JDBC Driver " + driverClass + ". url=" + url, exc);
      System.exit(1);
    }

    return null;
  }


  /**
   * Reads one command per line until the client quits, disconnects, a read fails or a command is
   * rejected. Every command except quit or exit is lowercased and passed to AdminCommands with the
   * login's language and access level. A null response ends the session after "500 INVALID
   * COMMAND"; otherwise the reply is "200 Command OK" followed by the response on its own line.
   */
  private void processCommands(BufferedReader reader, BufferedWriter writer, int accessLevel, boolean isDesigner) throws IOException
  {
    String command = null;
    String response = null;

    while(true)
    {
      command = null;
      try
      {
        // A read timeout is a SocketTimeoutException, which is not a SocketException, so it lands
        // in the general catch and the client gets the closing message.
        command = reader.readLine();
        Log.logInfoTagged(logTag, "Got command: "+command);
      }
      catch(SocketException se)
      {
        // Client disconnected
        Log.logInfoTagged(logTag,loggedInUser + " closed the admin port connection.");
        loggedInUser = null;
        return;
      }
      catch(Exception e)
      {
        Log.logWarningTaggedException(logTag, "Exception occurred reading command. Closing connection.", e);
        synchronized(lock)
        {
          writer.write("200 CLOSING CONNECTION...");
          writer.flush();
        }

        loggedInUser = null;
        return;
      }

      // readLine returns null at end of stream, meaning the client closed its side cleanly.
      if(command == null)
      {
        Log.logInfoTagged(logTag, loggedInUser + " logged off the admin port at " + (new java.util.Date()));
        loggedInUser = null;
        return;
      }

      // Case-insensitive prefix match: "QUIT", "exit now" and "quitting" all end the session.
      if(command.toLowerCase().startsWith("quit") || command.toLowerCase().startsWith("exit"))
      {
        Log.logInfoTagged(logTag,loggedInUser + " QUIT the admin port at " + (new java.util.Date()));

        synchronized(lock)
        {
          writer.write("200 CLOSING CONNECTION...");
          writer.flush();
        }
        loggedInUser = null;
        return;
      }

      // Because of toLowerCase, AdminCommands receives only lowercase command text; the language
      // is the value from the LANG login line.
      response = commandHandler.execute(language, command.toLowerCase(), isDesigner, accessLevel);
      Log.logInfo("Command response: "+response);
      if(response == null)
      {
        synchronized(lock)
        {
          writer.write("500 INVALID COMMAND");
          writer.newLine();
          writer.flush();
        }

        // A rejected command ends the whole session, not just this command.
        return;
      }
      synchronized(lock)
      {
        writer.write("200 Command OK");
        writer.newLine();
        writer.write(response);
        writer.newLine();
        writer.flush();
      }
    }
  }


  /**
   * Nulling thread makes isRunning false at once and stops run() after its current accept fails.
   * Closing the server socket is what interrupts the blocking accept.
   */
  public void stop()
  {
    Log.logInfoTagged(logTag, "Stopping PatchAdminPort thread...");
    thread = null;
    try
    {
      if(serverSocket != null)
        serverSocket.close();
    }
    catch(IOException e)
    {
      Log.logWarningTaggedException(logTag,"PatchAdminPort.stop() could not close ServerSocket! [" + serverSocket + "]", e);
    }
  }


  /**
   * False if the thread was never started or once stop() has been called, even while the thread is
   * still finishing.
   */
  public boolean isRunning()
  {
    if(thread == null)
      return false;

    return thread.isAlive();
  }


  private void setWriter(BufferedWriter stream)
  {
    writer = stream;
  }


  /**
   * Pushes an unsolicited line prefixed with "200 " to the logged-in client from any thread, and
   * does nothing when no session is active or msg is null. Exceptions from the write are caught
   * here and not passed to the caller.
   */
  public void sendMessage2(String msg)
  {
    String newMsg;
    Log.logInfoTagged(logTag,"sendMessage( " + msg + " )");

    if(writer == null || msg == null)
      return;

    newMsg = "200 " + msg;

    try
    {
      synchronized(lock)
      {
        writer.write(newMsg);
        writer.newLine();
        writer.flush();
      }
    }
    catch(Exception e)
    {
    }
  }


  /**
   * The port run() finally bound, which can be above the configured port when earlier ones were
   * taken; 0 until binding finishes.
   */
  int getBoundPort()
  {
    return this.boundPort;
  }


}
