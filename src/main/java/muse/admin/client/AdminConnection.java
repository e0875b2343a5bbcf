package muse.admin.client;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

public class AdminConnection implements Runnable {

	private AdminControl owner;
	private Properties settings;
	private boolean loggedIn;
	
	private Socket socket;
	private BufferedReader socketIn;
	private BufferedWriter socketOut;
	
	AdminConnection( AdminControl aowner, Properties aSettings) { 
		owner = aowner;
		settings = aSettings;
	}
	
	/**
	 * The thread does nothing.
	 */
	public void run() {	
		
	}

	public boolean connect() {
		String sname = settings.getProperty("worldServerName");
		int sport = Integer.parseInt( settings.getProperty("worldAdminPort"));
		
		try	{
			socket = new Socket(sname, sport);
		}
		catch ( UnknownHostException exc ) {
			owner.sendCommand("CONNECT: Unknown server: "+sname);
			return false;
		}
		catch ( Exception exc ) {	
			owner.sendCommand("CONNECT: Error connection to server: "+exc);
			return false;
		}
		// Connect up the IO streams
		String response;
		try {				
			socketIn = new BufferedReader(new InputStreamReader( socket.getInputStream() ) );
			socketOut = new BufferedWriter(new OutputStreamWriter( socket.getOutputStream() ) );										 

			//Send the login settings to the server.
			socketOut.write( "USER "+ settings.getProperty("username") +"|" );
			socketOut.write( "PASS "+ settings.getProperty("password") +"|" );
			socketOut.write( "WIZ "+ settings.getProperty("wizName") +"|" );
			socketOut.write( "LANG "+ settings.getProperty("language") +"|" );
			//newLine()   emits a portable line terminator...
			socketOut.newLine();
			socketOut.flush();
			System.out.println("AdminConnect: waiting for response..");

			response = socketIn.readLine();
			System.out.println("AdminConnect: received reply: "+response);
			
			//This is the expected response we will receive:
			if(response.equals("ACCEPTED")) {
				loggedIn = true;
				return true;
			}	
		}
		catch ( Exception e ) {
			System.out.println("Error logging in: " + e);
			owner.sendCommand("CONNECT: Unable to login: "+e.getMessage());
			closeSocket();
			return false;
		} 	
		owner.sendCommand("CONNECT: login rejected: "+response);
		closeSocket();
		return false;
	}

	/**
	 * Send a command and wait for a response until a terminator
	 * has been received.
	 * @param command the command to send
	 * @return the response lines, or null on error
	 */
	public String[] sendCommand(String command) {
		String retval[] = new String[0];
		if(socketOut == null) {
			String[] reply = new String[1];
			reply[0] = "AdminConnect:  NOT CONNECTED";
			return reply;
		}
		try {
            socketOut.write(command);
            socketOut.newLine();
            socketOut.flush();
            
            String line = socketIn.readLine();
			// the server closes the connection after some commands (SHUTDOWN)
			while( line != null && ! line.equals("<<-*-*-") ) {
				String temp[] = new String[retval.length+1];
				System.arraycopy(retval, 0, temp, 0, retval.length);
				temp[retval.length]=line;
				retval = temp;
				line = socketIn.readLine();
			}            
		}
        catch(Exception e) { 
        	System.out.println("Error sending command: " + e); 
        	return null;
        }
		return retval;
	}
	
	private void closeSocket() {
		try { socket.close(); } catch ( Exception e ) { }
		socket = null;
		socketIn = null;
		socketOut = null;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

}
