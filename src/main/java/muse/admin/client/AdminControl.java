/*
 * Starts the admin client: it reads the command-line options, loads or creates a properties file
 * under the user's home directory, then either runs a batch control file or opens the interactive
 * window. Settings flow from that file into the shared properties, through any control-file
 * overrides, and into AdminConnection, which CommandProcessor drives for each command. sendCommand
 * is the status channel AdminConnection reports through, and it prints to standard output until a
 * MainFrame exists. The same properties object is handed to the connection and the window, and
 * shutdown writes it back only when it is flagged as changed.
 */
package muse.admin.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import muse.console.MainFrame;

/**
 * The main class for the Admin Client
 */
public class AdminControl {
	/**
	 * Set only by the -f option; when it is non-null, the constructor runs the batch path and
	 * exits instead of opening the window.
	 */
	private File controlFile;
	private Properties properties;
	private AdminConnection connection;
	private CommandProcessor commandProcessor;
	private MainFrame mainFrame;
	private File configFile;
	private String language;
	private String wizName;
	private String username;
	private String password;
	private String serverName;
	private int serverPort=-1;
	private final int serverCode=26486;
	
	public AdminControl(String args[]) {
		String commands[];
		commands = new String[0];
		// Options are parsed before the configuration is loaded, so a help request or a missing -f
		// file exits before any file is created under the home directory.
		parseArgs(args);
		configFile = new File(System.getProperty("user.home") + 
				File.separator +"Trimorph" + File.separator +"admin"
				+ File.separator + "serverAdmin.cfg");
        System.out.println("Home directory: "+configFile);
		// The configuration is loaded before the control file is read, so SERVER, PORT, USER, PASS
		// and LANG lines there override the saved values.
		loadConfig();
		if(controlFile != null) {
			// The batch path ends the process with its own status, so the connection, processor
			// and window below are built only in interactive mode.
			System.exit(runControlFile());
		}
		connection = new AdminConnection( this, properties );
		// The connection's run body is empty, so starting this thread opens no socket; the login
		// happens later, when a connect command calls connect().
		new Thread(connection).start(); 
		
		commandProcessor = new CommandProcessor( this, connection );
		mainFrame=new MainFrame(properties, commandProcessor);
		new Thread(mainFrame).start();
	}
	
	public void sendCommand(String command) {
		// mainFrame is still null during batch runs and while the constructor is running, so
		// messages sent then go to standard output.
		if (mainFrame == null) {
			System.out.println(command);
		} else {
			mainFrame.printLine(command);
		}
	}

	/**
	 * Batch run: the SERVER, PORT, USER, PASS and LANG lines of the control file
	 * override the settings, every other line is a server command. Connects,
	 * sends the commands in order, prints the replies and returns the exit status.
	 */
	private int runControlFile() {
		// Pairs of control-file keyword and property name: each even index holds a keyword, and
		// the next index holds the property it sets.
		String[] keys = { "SERVER", "worldServerName", "PORT", "worldAdminPort",
				"USER", "username", "PASS", "password", "LANG", "language" };
		Vector commandLines = new Vector();
		try {
			BufferedReader in = new BufferedReader(new FileReader(controlFile));
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0) {
					continue;
				}
				// A keyword counts as a setting only when a value follows a space, so "PORT 5601"
				// sets worldAdminPort to "5601", while a bare "PORT" is sent to the server as a
				// command.
				int space = line.indexOf(' ');
				String word = space < 0 ? line : line.substring(0, space);
				boolean setting = false;
				for (int i = 0; i < keys.length; i += 2) {
					if (space > 0 && word.equals(keys[i])) {
						properties.put(keys[i + 1], line.substring(space + 1).trim());
						setting = true;
					}
				}
				if (!setting) {
					commandLines.addElement(line);
				}
			}
			in.close();
		} catch (IOException ex) {
			System.out.println("Error reading control file: " + ex);
			// Exit statuses are -2 for an unreadable control file, -4 when the login fails, -5
			// when a command gets no reply, and 0 when every command ran.
			return -2;
		}
		connection = new AdminConnection(this, properties);
		commandProcessor = new CommandProcessor(this, connection);
		if (!connection.connect()) {
			return -4;
		}
		for (int i = 0; i < commandLines.size(); i++) {
			String command = (String) commandLines.elementAt(i);
			System.out.println("> " + command);
			// Each line goes through the same processor as typed input, so quit and connect lines
			// are handled locally rather than sent as they are.
			String[] reply = commandProcessor.handleCommand(command);
			// A null reply means sending or reading failed, so the remaining commands are
			// abandoned.
			if (reply == null) {
				return -5;
			}
			for (int j = 0; j < reply.length; j++) {
				System.out.println(reply[j]);
			}
		}
		return 0;
	}
	

	/**
	 * Get and return the value of the script associated with this key and value.
	 * 
	 * Example:  the key may be region and the value may be Hoth.
	 * So, the script for Hoth would be returned.
	 * 
	 * @param key
	 * @param value
	 * @return the script text
	 */
	String getScriptValue(String key, String value) {
		return mainFrame.getScriptText(key, value);
	}
	
	public static final void main(String args[]){
		new AdminControl(args);		
	}		
	
	void shutdown() {
		//make sure all changed settings are saved...
		String changed = properties.getProperty("CHANGED", "false");
		if(changed.equals("true")) {
			// The flag is removed before saving, so it is not written to the file and the next run
			// starts unflagged.
			properties.remove("CHANGED");
			saveProperties(properties);
		}
		System.exit(0);
    }	
    
	private void parseArgs(String[] args) {
		try {
			// The -f branch advances i to read the path; if -f is the last argument, the index
			// goes out of range and the catch below prints help and exits with -1.
			for(int i=0;args.length>i;i++) {
				if(args[i].equals("-f")) {
					i++;
					controlFile= new File(args[i]);
					if ( ! controlFile.exists() ) {
						System.out.println("Error:  '-f' File not found.  Exiting...");
						System.exit( -2 );
					}	
				}	
				else if(args[i].equals("-?") || args[i].startsWith("-h")) {				
					printHelp();
					System.exit(-1);
				}
				else {
					System.out.println("Unknown option : "+args[i]);
					System.out.println("Use: \"-h\" for help information");
                    System.exit(-1);
				}
			}		
		}
		catch (Exception e) {
			System.out.println("\n*** Invalid command line option. ***");
			printHelp();
			System.exit( -1 );         
		}
        
	}
    
	//if the configuration file doesn't exist, create it using the default
	//values.
	private void loadConfig() {
		if ( ! configFile.exists()) {
            // A missing file is replaced by the defaults and written out at once; this branch
            // leaves the individual setting fields unset.
            new File (configFile.getParent()).mkdirs();
            properties = createDefaults();
            saveProperties(properties);
		} else {
			try {
				FileInputStream in = new FileInputStream(configFile);
				properties=new Properties();
				properties.load(in);
				in.close();
			} catch (IOException ex) {
				System.out.println("****");
				System.out.println("**** ERROR: loading Properties");
				System.out.println("**** "+ex);
				// An unreadable file falls back to the defaults in memory, and mergeDefaults then
				// finds nothing to add.
				properties = createDefaults();
			}
            
			//now do a quick merge of defaults in case they have changed since
			//this client was compiled....
			mergeDefaults();
			wizName=properties.getProperty("wizName");
			language=properties.getProperty("language");
			username=properties.getProperty("username");
			password=properties.getProperty("password");
			serverName=properties.getProperty("worldServerName");
			// parseInt throws NumberFormatException for a non-numeric port, and nothing here
			// catches it.
			serverPort=Integer.parseInt(properties.getProperty("worldAdminPort"));
			if(username == null) {
				System.out.println("You must specifiy a username.  ");
				System.out.println("Use '-h' for the help screen. Exiting...");
				System.exit(-3);
			}
			if(password == null) {
				System.out.println("You must specifiy a password.  ");
				System.out.println("Use '-h' for the help screen. Exiting...");
				System.exit(-3);
			}
			if (serverName == null) {
				System.out.println("You must specifiy a server.  ");
				System.out.println("Use '-h' for the help screen. Exiting...");
				System.exit(-3);
			}
		} //end else
	}

	private void saveProperties(Properties properties) {
		try{
			FileOutputStream out=new FileOutputStream( configFile );
			// A save failure is only printed, so callers carry on as if the file had been written.
			properties.store(out, "AutoGenerated");
			out.close();
		}   catch(IOException ex) {
			System.out.println("****");
			System.out.println("**** ERROR: saving Properties");
			System.out.println("**** "+ex);
		}
	}

	private Properties createDefaults() {
		Properties defaults = new Properties();
		defaults.put("worldServerName", "localhost");
		defaults.put("worldAdminPort", "5600");
		defaults.put("username", "your_username");
		defaults.put("password", "your_password");
		defaults.put("language", "en");
		defaults.put("wizName", "your_playerName");
		defaults.put("winWidth","600");
		defaults.put("winHeight","400");		
		defaults.put("winPosX","40");
		defaults.put("winPosY","40");
		return defaults;             
	}		 

	private void mergeDefaults() {
		Properties defaults = createDefaults();
		boolean merged=false;
		// The first pass adds each default key that the loaded file lacks; for example, a missing
		// winWidth gets "600".
		for (Enumeration en = defaults.propertyNames(); en.hasMoreElements(); ) {
			String name = (String) en.nextElement();
			if (properties.getProperty(name) == null) {
				System.out.println("Adding new property to property file: " + name);
				properties.put(name,defaults.getProperty(name));
				merged=true;
			}
		}
		// The second pass drops every key that has no default unless it starts with an underscore,
		// so "foo" is removed while "_foo" is kept.
		for (Enumeration en = properties.propertyNames(); en.hasMoreElements(); ) {
			String name = (String)en.nextElement();
			if(defaults.getProperty(name) == null) {
				//check to see whether or not this property starts
				//with a underscore...
				if(name.startsWith("_")) continue;
				System.out.println("Removing property from property file: " + name);
				properties.remove(name);
				merged=true;
			}            
		}
		// The file is rewritten only when either pass changed something.
		if(merged) saveProperties(properties);
	}
    

	private static void printHelp() {
		System.out.println("Usage: java muse.admin.server.control.Main [options] [-f controlFile]");
		System.out.println("    Options:");
		System.out.println("         -h            Display this help message");
		System.out.println("\nNote: all the above options can also be specified in the 'controlFile'");
		System.out.println("      ie. in the control file, you need the following ( otherwise specify  ");
		System.out.println("          them on the command line ) ");
		System.out.println("              ");
		System.out.println("SERVER <server>  ");
		System.out.println("PORT <port>  ");
		System.out.println("USER <username>  ");
		System.out.println("PASS <password>  ");
		System.out.println("LANG <language>  ");
		System.out.println("<server cmnds>...");
		System.out.println("");
		System.out.println("A command line option will _override_ a setting in the command file.");
		System.out.println("i.e.  If the command file has a 'SERVER kosh' command, but you specify");
		System.out.println("'-s valen' on the command line, 'valen' will be used as the server.");
		System.out.println("");
	}
	
}//end class
