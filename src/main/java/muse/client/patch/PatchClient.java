/*
 * Runs a client-side patch session as a byte-valued state machine on its own thread. Setup parses
 * the options, checks the local Codex, and builds a TCP connection, sender and downloader that
 * share one response queue. startPatching2 sets the start state and launches run. Each pass of run
 * handles one step: connect, log on and read the server's Codex data, compare it with the local
 * Codex, download and verify the Executor, then loop its commands through processCommand.
 * Listeners learn outcomes through the fire methods, most of which also clear running and log off.
 */
package muse.client.patch;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipInputStream;

import muse.jni.systeminfo.SystemInfo;
import muse.net.CDUPacket;
import muse.net.CDUPatch;
import muse.util.FileCrc;
import muse.util.Log;
import muse.util.ProcessStatusFile;
import muse.util.VersionTag;
import muse.util.comms.CDUPacketSender;
import muse.util.comms.ExceptionAgent;
import muse.util.comms.PacketWaiter;
import muse.util.comms.TCPConnection;
import muse.util.pool.PacketFactory;

/***********************************************************************
 *
 * PatchClient provides simple, blocking network interaction for
 * client-side patching operations. It handles the communication between
 * the client and server versions of the patcher by transmitting Executor,
 * Command, and DMZ files from the server to the client, performing the
 * supporting network hand-shaking procedures.
 *
 **********************************************************************/

public final class PatchClient implements Runnable, ExceptionAgent
	{
	/**
	 *
	 * Constant flag that specifies that there are no options (default)
	 *
	 *********************************************************************/
		 
	public static final int FLAG_NONE = 0;
		
	// Constant that holds the current working directory
	public static final String workingDir = System.getProperty("user.dir");

	/**
 	 * Thread that contains the PatchClient main loop.
   	 */
   	private Thread thread;

	/**
 	 * The open socket to the patch server.
 	 */
	private Socket socket;

	/**
 	 * Object that encapsulates all network communication
 	 * with the Patch Server.
   	 */
	private CDUPacketSender packetSender;

	/**
	 * Owns the socket streams once connect receives the accepted status; logOff shuts it down
	 * through kill, passing the last response and its result code.
	 */
	private TCPConnection connection;
	
	/**
	 * Decodes incoming packets and hands them to responseQueue, its listener, where
	 * waitForResponse2 reads them.
	 */
	private PatchPacketHandler responseHandler;

	/**
 	 * Application's version tag (ID and build identification).
 	 */
	private VersionTag clientVersion;

	/**
 	 * Network protocol version used by the client.
 	 */
	private byte protocolVersion;

	private String patchTag;

	/**
	 * Resolved form of serverHost set by connect; the socket itself is opened from the host name
	 * string.
	 */
	private InetAddress serverAddress;

	/**
	 * Readable result of the last connect. establishConnection2 requires it to read "Connection
	 * Accepted" as well as the accepted byte, and uses it as the message when no listener is
	 * registered.
	 */
	private String connectionStatus;

	/**
	 * Last packet taken from responseQueue by waitForResponse2; a null value makes logOn give up
	 * on the session.
	 */
	private CDUPacket response;

	/**
	 * Queue result saved together with the response and handed back to the connection when logging
	 * off.
	 */
	private byte responseCode;

	/**
 	 * Name of the patch server.
 	 */
	private String serverHost;

	/**
	 * Defaults to 5566 and is replaced by the value after -port.
	 */
	private int serverPort;

	/**
	 * Numeric key taken from -key and sent in the logon packet; it is 0 when the option is absent
	 * or cannot be parsed.
	 */
	private long key;

	/**
 	 * Name of the next Executor to run.
 	 */
	private String executorName;

	/**
 	 * Executor checksum reported by the patch server.
 	 */
	private long executorChecksum;

	/**
	 * Codex name from the logon reply; logOn refuses the session when this is null.
	 */
	private String codex;

	/**
	 * Codex checksum parsed as hex from the logon reply; a value of 0 is treated as bad both after
	 * parsing and in isCodexUpToDate.
	 */
	private long codexCrc;

	/**
	 * Version text of the server's Codex; isCodexUpToDate skips patching when the client version
	 * is greater.
	 */
	private String codexVersion;

	/**
	 * Set from the queue's notified flag after each response wait and cleared by every logOff;
	 * logOff tears the connection down only if this flag or an open socket shows there is one.
	 */
	private boolean loggedOn;
    
	/**
	 * True only when the Executor download returned 0 and the archive CRC matched
	 * executorChecksum; loadExecutor2 refuses to build an Executor otherwise.
	 */
	private boolean downloadSucceeded;

    /**
 	 * Object that encapsulates the generation of CRC32
 	 * values used to determine if file is identical.
 	 */
	private FileCrc fileCrc;

	/**
 	 * Queue for incoming CDUPatch packets.
 	 */
	private PacketWaiter responseQueue;

	/**
	 * Current step read by run. setState, advanceState and logOff change it, and advanceState
	 * depends on consecutive numbering such as 2 to 3, 3 to 4 and 4 to 5.
	 */
	private byte state;

	private Executor executor;

	/**
	 * Registered PatchListener objects, notified in the order they were added;
	 * establishConnection2 and fireStatusUpdate look only at the first one.
	 */
	private Vector listeners = new Vector();

	/**
	 * Flags shared with the Executor through getCommandState and setCommandState;
	 * getNextExecutorCommand2 keeps them only while bit 0x08 or 0x10 is set.
	 */
	private byte commandState;

	/**
	 * Local Codex, verified once during setup and later compared with the server's checksum.
	 */
	private Codex codexChecker;

	private Downloader downloader;
    
    /**
     * Receives the exceptions passed to onException once registered; until then they are only
     * logged.
     */
    private ExceptionAgent parentExceptionAgent;

    private ProcessStatusFile progressReporter;
    
	/**
	 * Loop condition of run; establishConnection2 clears it on failure, and so do the fire methods
	 * that end a session.
	 */
	private boolean running;
    
	/**
	 * Last value given to fireProgressUpdate, reused by the other onMessage notifications.
	 */
	private float progress = 0;
    
    /**
 	  * Log file identification string for log file organization.
 	 */

	private final String logTag = "patch";

	/**
	 * Executor archive bytes kept from a verified download for loadExecutor2; null after a failed
	 * or mismatched download.
	 */
	private ByteArrayInputStream executorData;
	private String executorOptions;

	/**
	 * 
	 * Class Constructor: PatchClient()
	 * 
   	 * Construct an instance of PatchClient using default parameters.
     *
	 ***********************************************************************/

	public PatchClient(){
        
        // Same as passing no arguments, so every option keeps its default.
        initialize3(null);
	}

	/***********************************************************************
	 *
	 * Class Constructor: PatchClient()
	 *
   	 * Construct an instance of PatchClient using specified parameters.
   	 *
     * @param argv is the array of command line strings specifying
     *        patch server name, etc.
	 ***********************************************************************/

	public PatchClient(String[] argv){
        
        initialize3(argv);
	}

    //*********************************************************************/

	public void reinitialize(String[] argv){
        
        // Builds a new thread, connection, sender and downloader, so a client whose thread has
        // finished can be started again, since Java never restarts a finished Thread. The
        // listeners and the parent exception agent are kept, because only construction sets those
        // fields.
        initialize3(argv);
	}

    //*********************************************************************/
    
	private void initialize3(String[] argv){        

        // The shared packet pool is created with argument 20 only when none exists yet; later
        // clients reuse it.
        if (!PacketFactory.isCreated()){
            
            new PacketFactory(20);
        }

        Log.setShowTimestamp(logTag, true);

        // Process all command line arguments.
        parseCommandLine2(argv);

        // Determine the system directory
        String systemPath = SystemInfo.getSystemDirectory();

        // Backslashes become forward slashes before the path reaches the Codex; a null directory
        // is passed on unchanged.
        if (systemPath != null){
            
            systemPath = systemPath.replace('\\', '/');
        }

        // Attempt to verify Codex.
        codexChecker = new Codex(clientVersion, systemPath);
        
        // Only the outcome is logged here. Whether to patch is decided later from the server's
        // checksum in isCodexUpToDate.
        if (codexChecker.verifyAndRefresh()){
            
            Log.logInfoTagged(logTag, "initialize(): Code matches Codex.");
        }
        else {
            
            Log.logInfoTagged(logTag, "initialize(): Code does NOT match Codex.");
        }
    
        // The same protocol version is given to the TCP connection below and to the packet sender
        // in connect.
        protocolVersion = 21;
        
        // Construct packet-handling objects for later use.
        thread = new Thread(this);
        fileCrc = new FileCrc();
        responseQueue = new PacketWaiter();
        packetSender = new CDUPacketSender(logTag);
        responseHandler = new PatchPacketHandler();
        responseHandler.setListener(responseQueue);

        // Status file used to report the patching progress.
        progressReporter = new ProcessStatusFile(ProcessStatusFile.childLogPath);
        
        // A failure while reading the version only replaces the banner with a warning line.
        try{
            Log.logInfoTagged(logTag, "************************************************");
            Log.logInfoTagged(logTag, "**** Starting Patch Manager Client");
            Log.logInfoTagged(logTag, "**** Version " + clientVersion.getIdentifier() + " [" + clientVersion.getVersionString() + "]");
            Log.logInfoTagged(logTag, "************************************************");
        }
        catch (Exception e){
            
            Log.logInfoTagged(logTag, "Unable to retrieve Patch Manager Client version");
        }
        
        loggedOn = false;
		connection = new TCPConnection((byte) 21, 0,
                         responseQueue, responseHandler, packetSender, logTag);
        downloader = new Downloader(this, connection, responseQueue, packetSender);

        // State 16 has no case in run and would be handled as an error, so startPatching2 must set
        // the start state before it launches the thread.
        setState((byte) 16);        
    }

	/**********************************************************************
     *
     * Method: parseCommandLine()
     *
     * Parse the specified list of command line options and extract all
     * key-value pairs.
     *
     * @param tokens is the array of command line strings.
     *
  	 **********************************************************************/

    private void parseCommandLine2(String[] tokens){

        // Defaults are restored on every call, so a reinitialize with fewer options does not keep
        // earlier values.
        serverHost = "patchserver.example";
        serverPort = 5566;
        key = 0;
        
        String versionId = "Muse";
        String versionNum = "1.9.0";
        int length;
        
        if (tokens == null){
            length = 0;
        }
        else {
            length = tokens.length;
        }
        
        // Flags match exactly and are case-sensitive, and each flag consumes the next token as its
        // value. For -port 6000 -ver 2.0 the loop reads index 0, jumps to 1 for 6000, then reads 2
        // and 3. A flag at the end with no value stops parsing.
        for (int i = 0; i < length; ++i){
            
            // get server name
            if (tokens[i].equals("-ps")){
                
                if (++i >= length) break;
                serverHost = stripQuotes(tokens[i]);
            }
            else if (tokens[i].equals("-port")){
                
                if (++i >= length) break;
                try{
                    
                    serverPort = Integer.valueOf(tokens[i]).intValue();
                }
                catch (Exception e){
                    
                    Log.logWarningTaggedException(logTag, "parseCommandLine(): Exception converting to type int.", e);
                    // A port that cannot be parsed falls back to the default instead of aborting
                    // the parse.
                    serverPort = 5566;
                }
            }
            else if (tokens[i].equals("-key")){
                
                if (++i >= length) break;
                try{
                    
                   key = Long.parseLong(tokens[i]);
                }
                catch (Exception e){
                    
                    Log.logWarningTaggedException(logTag, "parseCommandLine(): Exception converting to type long.", e);
                    key = 0;
                }
            }
            else if (tokens[i].equals("-verID")){
                
                if (++i >= length) break;
                versionId = stripQuotes(tokens[i]);
            }
            else if (tokens[i].equals("-ver")){
                
                if (++i >= length) break;
                versionNum = stripQuotes(tokens[i]);
            }
            else {
                
                // Unknown tokens are logged and skipped, and they do not consume the token after
                // them.
                Log.logInfoTagged(logTag, "parseCommandLine(): [" + tokens[i] + "] unrecognized command.");
            }
        }
        
        // clientVersion is built only after the loop, so -verID and -ver may appear in either
        // order.
        clientVersion = new VersionTag(versionId, versionNum);
    }

   	//***********************************************************************

	private String stripQuotes(String token){

        // Removes one pair of surrounding double quotes, so "my host" written with its quotes
        // becomes my host. A token quoted on one side only is returned as it is.
        if ((token.charAt(0) == '"') && (token.charAt(token.length() - 1) == '"')){
            
            try{
                
                return token.substring(1, token.length() - 1);
            }
            catch (Exception e){
                
                // a lone quote character is returned unchanged
                return token;
            }
        }
        
        return token;
    }

	//***********************************************************************

	public void startPatching2(){
    
        // The status file is written before the alive check, so a repeated call still rewrites it.
        progressReporter.writeStatus(5);
        
        // A running session is left alone; calling start twice on the same Thread would throw.
        if (thread.isAlive()){
            
            Log.logInfoTagged(logTag, "startPatching(): Thread is already alive... Leaving it alone...");
            return;
        }
        else {
                
            // Kick start the thread.
            setState((byte) 2);
            thread.start();
        }

        // If the thread is not alive right after start, one fresh Thread is tried. If that one is
        // not alive either, listeners get the message through fireSuccess, which also clears
        // running and logs off.
        if (!thread.isAlive()){
            
            Log.logInfoTagged(logTag, "startPatching(): Could not start thread. Creating a new one and retrying...");
            
            thread = new Thread(this);
            thread.start();

            if (!thread.isAlive()){
                
                fireSuccess("Could not start thread.", null);
            }
        }
    }

	//***********************************************************************
	
	public void addListener(PatchListener listener){
        
        // Listeners are only ever added; the first one added receives the notifications that go to
        // a single listener.
        listeners.addElement(listener);
    }
	
	//***********************************************************************

	public void onException(Exception exception, ExceptionAgent agent){
    
        // Exceptions go to the parent agent when one is registered; otherwise they are only
        // logged.
        if (parentExceptionAgent != null){
            
            parentExceptionAgent.onException(exception, agent);
        }
        else {
            
            Log.logWarningTaggedException(logTag, "PatchClient:onException()", exception);
        }
    }

	//***********************************************************************

	public void registerParentExceptionAgent(ExceptionAgent agent){
    
        parentExceptionAgent = agent;
    }

	//***********************************************************************

	public byte getState(){
		return state;
	}

	//***********************************************************************

	public void setState(byte state){
        
		this.state = state;
	}

	//***********************************************************************

	private void advanceState() {
        
		// Moves to the next numbered step; callers rely on the numbering, as in start 2 to connect
		// 3 and connect 3 to logon 4.
		state++;
	}

	//***********************************************************************

	private void establishConnection2() {

        byte connectResult = connect(serverHost, serverPort);
        
        // Both the status byte and the status text must show acceptance; connect sets that text
        // only in its 79 case.
        if ((connectResult == 79) &&
            (connectionStatus.compareToIgnoreCase("Connection Accepted") == 0)){
            
            Log.logInfoTagged(logTag, "establishConnection(): Connected...");
            advanceState();
            return;
        }
        else {
        
            String errorMessage = null;
            Object[] args = new Object[1];
            args[0] = "";
            
            try{
                
                // Fetching the first listener throws when none is registered, and the catch then
                // uses connectionStatus as the message instead of a message key.
                PatchListener patchlistener = (PatchListener) listeners.elementAt(0);
                
                // connect returns 1 for an unresolved host, 2 for a socket failure, and the
                // server's own byte otherwise. 3 and 4 are the rejections that connect also names,
                // and any other value gets the unspecified refusal.
                switch (connectResult){
                    case 1:
                        errorMessage = "LOGIN_UNKNOWN_HOST";
                        args[0] = serverHost + " (Patch Server)";
                        break;
                        
                    case 2:
                        errorMessage = "LOGIN_NO_RESPONSE";
                        args[0] = serverHost + " (Patch Server)";
                        break;
                        
                    case 3:
                        errorMessage = "LOGIN_REFUSED";
                        args[0] = "Banned (Patch Server)";
                        break;
                        
                    case 4:
                        errorMessage = "LOGIN_REFUSED";
                        args[0] = "Too many users already logged on (Patch Server";
                        break;
                        
                    default:
                        errorMessage = "LOGIN_REFUSED";
                        args[0] = "No reason specified (Patch Server)";
                        break;
                }
            }
            catch (Exception e){

                errorMessage = connectionStatus;
            }
            finally {
                
                // The finally runs in both cases: the state becomes 22, on which run only idles,
                // and clearing running ends the loop after this pass.
                setState((byte) 22);
                running = false;
                fireStatus(errorMessage, args);
            }
        }        
	}

	/***********************************************************************
	 *
	 * Method: run()
	 *
     * Run the state machine loop used during the patch operation.
     *
	 ****************************************************************/

	public void run(){
    
        Log.logInfoTagged(logTag, "PatchClient: thread started...");
    
        StringBuffer cmd = new StringBuffer();
        // Seven buffers are reused for every command. The Executor fills them, an empty argv[0]
        // marks the end of the list, and argv[1] is passed to onCommand.
        StringBuffer[] argv = new StringBuffer[7];

        for (int i=0; i<argv.length; i++){
            
            argv[i] = new StringBuffer();
        }

        running = true;

        // Continue until either an error occurs or Executor finishes.
        while (running){

            // Each pass handles one state. Its handler changes the state or clears running, and
            // the state is read again on the next pass.
            switch (getState()){
            
                case 2:
                    Log.logInfoTagged(logTag, "PatchClient:run(): START");

                    advanceState();
                    break;

                case 3:
                    Log.logInfoTagged(logTag, "PatchClient:run(): ESTABLISH_CONNECTION");
                    establishConnection2();
                    break;

                case 4:
                    Log.logInfoTagged(logTag, "PatchClient:run(): LOG_ON");
                    logOn();
                    break;

                case 5:
                    Log.logInfoTagged(logTag, "PatchClient:run(): COMPARE_CODEX");

                    // True means either the client is newer than the server's Codex or the
                    // checksums match, and in both cases nothing is downloaded.
                    if (isCodexUpToDate(codexChecker, codexCrc, codexVersion) == true){
                        
                        setState((byte) 20);	// Codex is correct. End patch procedure.
                    }
                    else {
                        
                        setState((byte) 6);	// Codex has changed, request new one.
                    }
                    
                    break;

                case 6:
                    Log.logInfoTagged(logTag, "PatchClient:run(): REQUEST_EXECUTOR");
                    requestExecutor(executorName);
                    break;

                case 7:
                    Log.logInfoTagged(logTag, "PatchClient:run(): LOAD_EXECUTOR");
                    loadExecutor2(executorName);
                    break;

                case 8:
                    Log.logInfoTagged(logTag, "PatchClient:run(): GET_EXECUTOR_COMMAND");
                    getNextExecutorCommand2(argv);
                    break;

                case 9:
                    Log.logInfoTagged(logTag, "PatchClient:run(): PROCESS_COMMAND");

                    // process the current command
                    switch (processCommand(argv, getCommandState())){
                    
                        case 0:   
                            
                            // more commands left, get next one
                            setState((byte) 8);
                            break;

                        case 10:
                            
                            setState((byte) 10);
                            break;

                        case 14:
                            
                            setState((byte) 14);
                            break;
                        case 18:
                            
                            setState((byte) 18);
                            executor.setState((byte)2);
                            break;

                        default:
                            
                            setState((byte) 1);
                            break;
                    }
                    
                    break;

                case 10:
                    // On success downloadFile has already moved to state 9, which returns to
                    // command processing. On failure it has logged off and cleared running.
                    if (downloadFile(executor.getDownloadTarget(), 0) != 0){
                        
                        setState((byte) 1);
                    }
                    
                    break;

				case 11:
                    Log.logInfoTagged(logTag, "PatchClient:run(): LOG_OFF");
                    logOff((byte) 15);
                    break;

                case 12:
					Log.logInfoTagged(logTag, "PatchClient:run(): CLEAN_UP");
                    break;

                case 13:
                    Log.logInfoTagged(logTag, "PatchClient:run(): RECOVER");
                    break;

                case 14:
                    Log.logInfoTagged(logTag, "PatchClient:run(): RESTART");
                    
                    // Logging off first leaves the state at 14, or at 1 when the Executor reports
                    // failure. fireRestart then clears running, so the loop ends here.
                    logOff((byte) 14);
                    fireRestart();
                    break;
                    
                case 15:
                    Log.logInfoTagged(logTag, "PatchClient:run(): DONE");
                    break;

                case 18:
                    Log.logInfoTagged(logTag, "PatchClient:run(): REQUEST_PATCH_PERMISSION");
					// No request is sent in this step; it goes straight back to command
					// processing.
					setState((byte) 9);
                    break;

                case 20:
                    // Reached when the Codex is current: listeners get state 20, then running is
                    // cleared and the session logs off with 15.
                    fireEventAndStop("", (byte) 20);
                    break;

                case 22:
                    // Wherever this client sets 22, it has already cleared running, so the loop
                    // exits without further work.
                    break;

                default:
                    Log.logInfoTagged(logTag, "PatchClient:run(): ERROR");
                    // State 1 and any unknown state land here; fireError2 clears running and logs
                    // off with 1.
                    fireError2("PATCH_ERROR", null);
                    break;
            }
		}

		Log.logInfoTagged(logTag, "PatchClient: Done.");
	}

	//***********************************************************************
	//***********************************************************************

	public byte connect(String serverAddress, int serverPort){
    
        socket = null;

        // The parameter is reassigned, so 0 selects the default only for this call and leaves the
        // serverPort field unchanged.
        if (serverPort == 0){
            
			serverPort = 5566;
        }
    
        try{
        
            // A failure to resolve the host returns the local code 1 before any socket exists.
            this.serverAddress = InetAddress.getByName(serverAddress);
        }
        
        catch (UnknownHostException e){
        
            connectionStatus = "Couldn't resolve " + serverAddress + "'s IP Address.";
            return 1;
        }

        byte status;

        try{
        
            Log.logInfoTagged(logTag, "setPatchServer(): Opening a socket to " + serverAddress + " [" + serverPort + "]...");
            socket = new Socket(serverAddress,  serverPort);
            DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
            
            // Set up the packet sender on the socket's output stream.
            packetSender.set(outputStream, protocolVersion, 0);
            // The sender is attached before the server's first byte is read, and that single byte
            // is the server's verdict on the connection.
            DataInputStream inputStream = new DataInputStream(socket.getInputStream());
            status = inputStream.readByte();

            // Interpret the server's response byte.
            switch (status){
                
                case 79:
                    connectionStatus = "Connection Accepted";
                    // Only an accepted connection hands the socket and streams to the TCP
                    // connection; rejected ones are closed further below.
                    connection.attach(socket, inputStream, outputStream, 0);
                    connection.setProtocolVersion(protocolVersion);
                    break;
        
                case 3:
                    connectionStatus = "Connection Rejected (banned from server)";
                    break;
            
                case 4:
                    connectionStatus = "Connection Rejected (maximum connections reached)";
                    break;

                default:
                    connectionStatus = "Connection Rejected (reason not specified)";
                    break;
            }            
        }
        catch (Exception e){
            
			// Any I/O failure returns the local code 2 after the socket is closed. This includes a
			// refused socket and the stream ending before the status byte.
			connectionStatus = "Couldn't open a connection to : " + serverAddress;

            Log.logWarningTaggedException(logTag, "setPatchServer(): Couldn't open a connection to : " + serverAddress, e);
            closeSocket();
			return 2;
		}

        Log.logInfoTagged(logTag, "setPatchServer(): Got response opening socket: " + connectionStatus + "  " +
			"Server protocolVersion=" + protocolVersion);

        // A rejected connection closes its socket here, so socket is null again by the time the
        // rejection is reported.
        if (status != 79){
            closeSocket();
        }

        return status;
    }

	//**********************************************************************

    private void closeSocket(){

        // Errors on close are ignored, and socket is cleared either way so that later checks see
        // no connection.
        if (socket != null){
            try{
                socket.close();
            }
            catch (Exception e){
            }
            socket = null;
        }
    }

	//**********************************************************************

	private void logOn(){

		// Packet type 14 is taken from the shared pool and filled with the client version and the
		// -key value.
		CDUPatch loginInfo = (CDUPatch)PacketFactory.getPacket((short) 14);
		loginInfo.set(clientVersion, key);
		byte ack = packetSender.sendPacket(loginInfo);

        // An ack of 0 means the sender wrote the packet. The wait below then blocks this thread
        // for up to five minutes.
        if (ack == 0){
            
			// Wait for response from server regarding request to download Executor
			waitForResponse2();
    
            Log.logInfoTagged(logTag, "logOnToPatchServer(): Got response from patch server...");
    
            // If login was successful, then retrieve accompanying Codex and info.
            getExtraLoginAckInfo2();

            // A missing reply has already gone through fireError2 in getExtraLoginAckInfo2, which
            // cleared running and set state 1, so returning here ends the loop.
            if (response == null){
                return;
            }

            advanceState();
            
            // Acceptance alone is not enough: the reply must also carry a Codex name, or the
            // session is refused like a rejected login.
            if (((CDUPatch)response).isAccepted()){
                
            	// Server has a valid Codex to download for comparison.
                if (codex != null){
                    
                	setState((byte) 5);
                    notifyVersionCheck("PATCH_VERSION_CHECK");
                }
                // If server doesn't have an equivalent Codex to compare, then...
                else {
                    
                    Log.logInfoTagged(logTag, "Patch Server returned null Codex!");
                    logOff((byte) 1);
                    
                    fireSuccess("LOGIN_REFUSED", new Object[]{" (patch server)"});
                    // fireSuccess has already logged off with 15, so this replaces that state with
                    // 22 for run's idle case.
                    setState((byte) 22);
                }

			} else {
				
				fireSuccess("LOGIN_REFUSED", new Object[]{" (patch server)"});
	           	setState((byte) 22);
			}
        }
        // If an error occurred during the login process, then...
        else {
            
			logOff((byte) 1);
            
			fireSuccess("LOGIN_REFUSED", new Object[]{" (patch server)"});
           	setState((byte) 22);
        }
    }

	//***********************************************************************

	private boolean isCodexUpToDate(Codex localCodex, long countedCrc, String targetVersion){

		try{
			// The server's version string is paired with the client's own identifier, so only the
			// version numbers differ in the comparison.
			VersionTag serverVersion = new VersionTag(clientVersion.getIdentifier(), targetVersion);
			
			// A major of -1 skips this check and leaves the decision to the checksum test.
			// Otherwise, when isGreaterThan2 holds, no patch is attempted whatever the checksums
			// say.
			if (serverVersion.getMajor() != -1 && clientVersion.isGreaterThan2(serverVersion)){
            
            Log.logInfoTagged(logTag, "Patch Server Codex is older than client version [" + targetVersion + "]");
            Log.logInfoTagged(logTag, "No patch will be attempted since client version is more recent.");
            return true;
        }
		} catch (Exception e){
        
            // A failed comparison is only logged, and the decision then rests on the checksum
            // alone.
            Log.logWarningTaggedException(logTag, "Problem comparing Codex versions.", e);
        }

		// A zero CRC is treated as damaged; otherwise compare
		// it with the local Codex checksum.
		if (countedCrc != 0){
        
            // A server CRC of 0x1a2b3c4d matches only a local Codex checksum with that same value;
            // any other value requests a new Executor.
            if (localCodex.getChecksum() == countedCrc){
            	return true;
            }
        }
            
        return false;
    }

	//***********************************************************************

	private void getExtraLoginAckInfo2(){

		// Verify existence of CDUPatch
		if (response != null){
        
            try{
                
                String acceptMsg = ((CDUPatch)response).getAcceptMsg();
                Log.logInfoTagged(logTag, "getExtraLoginAckInfo(): " + acceptMsg);
                
                // The accept message is comma-separated: Codex version, Codex name, Codex CRC in
                // hex, Executor name and Executor CRC in hex. For
                // 2.0,core.cdx,1a2b3c4d,exec.zip,ff00 the checksums become 0x1a2b3c4d and 0xff00,
                // and any tokens after the fifth are ignored.
                StringTokenizer tokens = new StringTokenizer(acceptMsg, ",");
                
                // StringTokenizer skips empty fields, so 2.0,,abc counts as two tokens and is
                // rejected.
                if (tokens.countTokens() >= 5){
                    
                    codexVersion = tokens.nextToken();
                    codex = tokens.nextToken();
                    codexCrc = Long.parseLong(tokens.nextToken(), 16);
                    executorName = tokens.nextToken();
                    executorChecksum = Long.parseLong(tokens.nextToken(), 16);
                }
                else {
                    
                    fireError2("Server returned bad LoginAckInfo !!!", null);
                    return;
                }
            }
            catch (Exception e){
            
                // The fields are assigned one by one, so a parse failure can leave some values
                // from this reply and the rest from an earlier one.
                fireError2("Type conversion error occurred in getExtraExecutorInfo.\n" + e.getMessage(), null);
            }
        }
        else {
            
            fireError2("CDUPatch is null !!!", null);
        }

        // This check runs on every path, so a missing reply or a bad message while codexCrc is
        // still 0 reports a second error here.
        if (codexCrc == 0){
        
            fireError2("Server returned bad Codex CRC32 !!!", null);
        }
    }

	//***********************************************************************

	public void requestExecutor(String targetExecutor){

		// Request an Executor be sent from the Patch Server; it must have the checksum the server reported at logon.
		if (downloadFile(targetExecutor, 0) == 0 && getExecutorCrc() == executorChecksum){
            
            downloadSucceeded = true;
			fireProgressUpdate("PATCH_IN_PROGRESS", 0);
            // The stream is kept only after the checksum passes, so a mismatched archive never
            // reaches loadExecutor2.
            executorData = downloader.getDownloadedStream();
        }
        else {
            
            downloadSucceeded = false;
			executorData = null;
        }

		// The state is set to load 7 in every case, replacing the 9 set by a successful
		// downloadFile. After a failed download, fireError2 has already cleared running, so the
		// loop ends before loading.
		setState((byte) 7);
	}

    //***********************************************************************

	/**
	 * Returns the CRC32 of the Executor in the downloaded archive, or -1 if the archive can't be read.
	 */
	private long getExecutorCrc(){

		try{

			ZipInputStream zip = new ZipInputStream(downloader.getArchiveStream());
			// Only the first entry is checked; positioning on it makes the zip stream return that
			// entry's uncompressed bytes.
			zip.getNextEntry();
			CheckedInputStream in = new CheckedInputStream(zip, new CRC32());
			// The bytes are drained into a discarding stream only to pass them through CRC32. The
			// result lies between 0 and 0xFFFFFFFF, so the catch's -1 differs from any real
			// checksum.
			in.transferTo(OutputStream.nullOutputStream());
			return in.getChecksum().getValue();
		}
		catch (Exception e){

			return -1;
		}
	}

    //***********************************************************************

	public byte downloadFile(String tag, float progress) {

		byte ack = downloader.download(tag, 0L, progress);

		// A downloader result of 0 moves to command processing 9 and resets progress. Any other
		// result logs off with 1 and reports an error that ends the loop.
		if (ack == 0){
        
            // download succeeded
            setState((byte) 9);
			fireProgressUpdate("", 0);
        }
        else {
            
			logOff((byte) 1);
			fireError2("Could not download file from server.", null);
		}
        
		return ack;
	}

    //***********************************************************************

	public boolean loadExecutor2(String targetExecutor){

        Log.logInfoTagged(logTag, "loadExecutor(): starting to load Executor...");
		boolean success = false;
        
        // Both the verified-download flag and the kept bytes are required before an Executor is
        // built.
        if (downloadSucceeded && (executorData != null)){
            
            // The Executor receives the same downloader and version tag that this client uses.
            executor = new Executor(targetExecutor, executorData, clientVersion, downloader, executorOptions);
            // Give the executor a reference back to this client.
            executor.setPatchClient(this);
        
            // load the Executor
            if (executor.load() == 0){
                // A load result of 0 is the only success; the next pass then fetches the first
                // command.
                success = true;
            	setState((byte) 8);
            }
        }

        else {
        
            fireError2("Invalid Executor. No patching will be performed. (baois = " + executorData + ").", null);
        }

		if (!success){
        
            logOff((byte) 1);
            fireError2("Could not load Executor", null);
        }

		return success;
    }

    //***********************************************************************

    private boolean getNextExecutorCommand2(StringBuffer[] argv) {

        Log.logInfoTagged(logTag, "getNextExecutorCommand(): getting next line from Executor...");

		// Command flags survive only while bit 0x08 or 0x10 is set. A value of 0x09 is kept
		// because 0x09 & 0x18 is 0x08, while 0x03 gives 0 and is reset.
		if((getCommandState() & 0x18) == 0){
            
			setCommandState((byte)0);
        }

	    // A result of 0 means a line was read; an empty argv[0] after that marks the end of the
	    // command list.
	    if (executor.getNextCommand(argv) == 0){
        
            if (argv[0].length() > 0){
            
                setState((byte) 9);
                
                try{
                
                    // Failures in onCommand are swallowed so that they cannot interrupt command
                    // processing.
                    onCommand(argv[1].toString());
                }
                catch (Exception e){                        
                }
            } else {

            	Log.logInfoTagged(logTag, "getNextExecutorCommand(): Reached end of Command list.");
				// Listeners hear that the list has finished before the connection is closed.
				fireEventAndStop("", (byte) 15);
                
                // Now that patching is complete, log off the patch server.
                logOff((byte) 15);
            }
            
            return true;
        }
        
        // Any non-zero result from the Executor ends the session with state 1.
        logOff((byte) 1);
        fireError2("Could not retrieve next Executor command.", null);
        return false;
    }
    
	//***********************************************************************

	private byte processCommand(StringBuffer[] argv, byte state) {
    
		return executor.processCommand(argv, state);
    }

	// ACCESSORS

	public byte getProtocolVersion(){
		return protocolVersion;
	}

    //***********************************************************************

	public void logOff(byte status){

		// Teardown runs only while logged on or while a socket is open, but the state below is
		// updated either way.
		if (loggedOn || (socket != null)){
			try{
            
				// An Executor that reports failure turns any requested status into 1, so run sees
				// state 1 instead of 14 or 15.
				if(executor != null && executor.isSuccessful() == false){
                
                    status = 1;
                }
                
				// The connection is killed with the last response and result code before the
				// sender and socket close. An exception at any step skips the remaining steps and
				// is only logged.
				connection.kill(response, responseCode);
                packetSender.close();
                socket.close();
                socket = null;
                
			} catch (Exception e){
            
				Log.logWarningTaggedException(logTag, "logOffPatchServer(): Exception occurred during log off attempt.", e);
            }
            finally {
            
                Log.logInfoTagged(logTag, "logOffPatchServer(): log off completed.");
			}
		}
        
		loggedOn = false;
		setState(status);
    }
    
    //*********************************************************************

	private boolean waitingForResponse = false;
	
	private synchronized void waitForResponse2()
		{
		// The flag makes an overlapping call log a warning instead of waiting on the queue a
		// second time.
		if (waitingForResponse==false)
			{
			waitingForResponse = true;
			
			// Wait for response from server regarding request to download Executor
			responseQueue.waitFor(5 * 60 * 1000); // 5 minute time out
			response = responseQueue.getPacket();
			
			if (response == null)
				{
				Log.logWarningTaggedException(logTag, "null packet was returned from patch server.", new Throwable());
				}
		
			// The result code is saved for the kill call in logOff.
			responseCode = responseQueue.getResult();
			loggedOn = responseQueue.isNotified();
			
			waitingForResponse = false;
			}
		else
			{
			Log.logWarningTaggedException(logTag, "Second thread trying to waitForResponse() while another already waiting.", new Throwable());
			}
		}
	
	//***********************************************************************
	// CALLBACKS
	//***********************************************************************

	private final void notifyVersionCheck(String message){
    
        // No action taken.
    }

	//***********************************************************************

	private final void fireStatus(String message, Object[] args){
        
        // Listeners receive state 22 here, the same value establishConnection2 sets after a failed
        // connection.
        try{
            for (int i = 0; i < listeners.size(); i++){
                ((PatchListener)listeners.elementAt(i)).onStatus(message, args, (byte) 22);
            }
        }
        
        catch (ArrayIndexOutOfBoundsException e1){                
        }
    }

	//**********************************************************************

    private final void fireProgress(String message){

        try{
            for (int i = 0; i < listeners.size(); i++){
                ((PatchListener)listeners.elementAt(i)).onMessage(message, null, progress);
            }
        }
        
        catch (ArrayIndexOutOfBoundsException e1){                
        }
    }

	//**********************************************************************

	private final void fireEventAndStop(String message, byte state){
    
        // Write the status of the patching operation in the status file.
        progressReporter.writeStatus(1);
        
        // Listeners get the caller's state. The finally then clears running and logs off with 15
        // even if a listener call threw.
        try{
            
            for (int i = 0; i < listeners.size(); i++){
                ((PatchListener)listeners.elementAt(i)).onStatus(message, null, state);
            }
        }
        
        catch (ArrayIndexOutOfBoundsException e1){                
        }
        
        finally {
            
            running = false;
            logOff((byte) 15);
        }
    }

	//**********************************************************************

	private final void fireMessage(boolean isError, String message) {

        try{
			for (int i = 0; i < listeners.size(); i++){
            
				PatchListener listener = (PatchListener)listeners.elementAt(i);
            
				if (isError == true){
                	listener.onStatus(message, null, (byte) 1);
            	}
                // If not marked as an error, then it's a progress report.
                else {	
                	listener.onMessage(message, null, progress);
            	}
        	}
        }  
        catch (ArrayIndexOutOfBoundsException e1){                
        }
	}

	//**********************************************************************

	public final void fireError2(String message, Object[] args){

		// Notifies with state 1, then always stops the loop and logs off with 1, whatever state
		// the caller set before.
		Log.logInfoTagged(logTag, "PatchClient:fireError(): " + message);		
			
            try{
            for (int i = 0; i < listeners.size(); i++){
				((PatchListener)listeners.elementAt(i)).onStatus(message, args, (byte) 1);
            }
        }
                
        catch (ArrayIndexOutOfBoundsException e1){                
        }
        
        finally {
            
            running = false;
            logOff((byte) 1);
        }
    }

	//***********************************************************************

	public final void fireSuccess(String message, Object[] args){
        
        // Listeners get state 22 and the session logs off with 15; logOn sets 22 again afterwards
        // so that run idles.
        try{
            for (int i = 0; i < listeners.size(); i++){
                ((PatchListener)listeners.elementAt(i)).onStatus(message, args, (byte) 22);
            }
        }
        
        catch (ArrayIndexOutOfBoundsException e1){                
        }
        
        finally {
            
            running=false;
            logOff((byte) 15);
        }
    }

	//***********************************************************************

	public final void fireStatusUpdate(String message, byte commandState){
        
        try{

			// Only the first listener hears status updates. With none registered, elementAt throws
			// and the command flags are reset to 0 instead.
			PatchListener listener = (PatchListener)listeners.elementAt(0);  
			listener.onMessage(message, null, progress);
        }        
        
        catch (ArrayIndexOutOfBoundsException e1){                
    		setCommandState((byte) 0);
        }
    }

	//***********************************************************************

	public void setCommandState(byte state){
		commandState = state;
	}

	//***********************************************************************

	public byte getCommandState(){
		return commandState;
	}

	//***********************************************************************

	private final void onCommand(String commandName){

		// No action taken.
	}

    //**********************************************************************

	public final void fireProgressUpdate(String message, float progress){
    
		// Stored first so that later onMessage calls from the other fire methods carry the same
		// value.
		this.progress = progress;

		// A progress of 0 or a null message always sends the PATCH_IN_PROGRESS key, so the call
		// from downloadFile with "" and 0 sends that key and not an empty text.
		if (progress == 0 || message == null){
        
			message = "PATCH_IN_PROGRESS";
        }
        
        try{
            for (int i = 0; i < listeners.size(); i++){
                ((PatchListener)listeners.elementAt(i)).onMessage(message, null, progress);
            }
        }
        
        catch (ArrayIndexOutOfBoundsException e1){                
        }
    }

    //**********************************************************************

	public final void fireRestart(){
    
        // Write the status of the patching operation in the status file.
        progressReporter.writeStatus(4);    
        
        // Listeners get state 14. running is cleared but nothing logs off here, which is why run's
        // restart case calls logOff before this method.
        try{
            for (int i = 0; i < listeners.size(); i++){
                ((PatchListener)listeners.elementAt(i)).onStatus("PATCH_RESTART", null, (byte) 14);
            }
        }
        
        catch (ArrayIndexOutOfBoundsException e1){                
        }
        
        finally {
            
            running=false;
        }
    }
}
