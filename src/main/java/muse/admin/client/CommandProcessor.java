package muse.admin.client;

import java.util.StringTokenizer;

public class CommandProcessor {

	private AdminControl control;	
	private AdminConnection connection;
	
	CommandProcessor(AdminControl aControl, AdminConnection aConnection ) {
		control = aControl;
		connection = aConnection;
	}
	
	/**
	 * Returns the result of the command.  handleCommand blocks until
	 * a response is received from the server.
	 * 
	 */
	public String[] handleCommand(String command) {
        //tokenise the command...
        StringTokenizer parser = new StringTokenizer(command);
        String firstToken = parser.hasMoreTokens() ? parser.nextToken().toLowerCase() : "";

        //handle command...
        if (firstToken.equals("quit")) {
            control.shutdown();
        }
        
        if(firstToken.equals("connect")) {
        	boolean b = connection.connect();
        	String reply[] = new String[1];
        	if(!b) { reply[0]="CONNECT: Unable to connect"; return reply;}
			reply[0]="CONNECTED: Connected";
			return reply;
        }
        
        if(firstToken.startsWith("scr")) {  // Short name for script command
        	String scriptName = parser.hasMoreTokens() ? parser.nextToken() : "";
        	String lastToken = parser.hasMoreTokens() ? parser.nextToken() : "";  // hopefully a "set"
        	
        	if(lastToken.equals("set") && parser.hasMoreTokens()) {
        		String targetWorld = parser.nextToken();
        		String scriptText = control.getScriptValue(scriptName, targetWorld);
        		// Now we have to stuff the text back into the command before
        		// we send it off to the server.  
        		String fullScript = command + " " + scriptText;
        		fullScript += "\n<<-*-*-";  // Now add the magic EOF ends...
System.out.println("CP: Sending to script to server: \n"+fullScript);		        		
        		return connection.sendCommand(fullScript);
        	}
        	
        }
    	return connection.sendCommand(command);
	}
	
	
}
