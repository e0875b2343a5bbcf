package muse.server;

import java.io.File;
import java.io.FileWriter;
import java.util.Hashtable;

import muse.client.irc.IrcClient;
import muse.client.irc.IrcClientEvent;
import muse.client.irc.IrcListener;
import muse.entity.LocaleMind;
import muse.entity.SystemInterface;
import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.PropertiesManager;

/**
 * An IRC Bot that joins the channels of the World Server it is tied to
 * and logs the traffic of those channels.
 *
 */

public class IrcBot implements IrcListener {

	/** Reference to the Server for the world we're connecting to in IRC */
	private MuseServer server;
		/** The object used to read properties*/
	private PropertiesManager propertiesManager = null; 
	private final String worldServerSection="worldServer";
	/** A reference to the interface to query for special info */
	private SystemInterface systemInterface; 
	/** The object used to talk to IRC servers */
	private IrcClient ircClient; 
	/** how often do we attempt to reconnect if connection attempts fail */
	protected static int reconnectDelay=60000;
	/** Are we currently connected??? */ 
	private boolean connected=false;
	/** List of joined channels */
	private Hashtable joinedChannels;
	/** List of Log File Writers for each channel */
	private Hashtable channelLogs;
	/** We expect a reply from the server soon */
	private boolean replyPending; 
	/** Are we to accept and process commands from the channel? */
	private boolean commandsEnabled;
		

	/**
	 * Create the IRC Bot
	 */
	public IrcBot(SystemInterface systemInterface)
	{
		this.systemInterface=systemInterface;
		this.connected=false;
		joinedChannels=new Hashtable();
		channelLogs=new Hashtable();
		replyPending=true; // we expect the server to tell us hello or something 
		commandsEnabled=true;
	}

	/**
	 * Start the IRC Bot. Called once we know the server has started 
	 * procedures to reset the properties etc.
	 */
	public void start(MuseServer server)
	{
		this.server=server;
		propertiesManager=propertiesManager.getPropertiesManager();
		Log.logInfo("IrcBot initialized");
		String user=propertiesManager.getStringProperty(worldServerSection,"IRCBotUser");
		String password=propertiesManager.getStringProperty(worldServerSection,"IRCBotPassword");
		String nick=propertiesManager.getStringProperty(worldServerSection,"IRCBotNick");
		// create the IrcClient and connect
		ircClient=new IrcClient(MuseServer.IrcServerIP,6667,
			nick,
			user,
			password,
			nick+", a Trimorph Server Engine" );
		ircClient.addListener(this);
		replyPending=false;
		ircClient.connectDelayed(reconnectDelay);
	
	}
	
	/**
	 * Some sort of untimely disconnect has happed. Go and try to reconnect.
	 */
	public void ircClientDisconnected(String reason)
	{
		connected=false;
		ircClient.connectDelayed(reconnectDelay);
		replyPending=false;
		commandsEnabled=false;
		joinedChannels.clear();
	}
	
	/**
	 * We're connected. Do stuff here like join the public channel etc.
	 */
	public void ircClientConnected()
	{
		connected=true;
		commandsEnabled=true;
		replyPending=true;

		String identifyString=propertiesManager.getStringProperty(worldServerSection,"IRCBotIdentifyString");
		if (identifyString!=null && identifyString.length()>0)
		{
			// Send raw identify string if needed...
			Log.logInfo("IRC Identification string sent ["+identifyString+"]");
			ircClient.sendRaw(identifyString);
		}
		// join the default channel
		
		LocaleData localeData=server.getLocaleMind().getLocaleData();
		if (localeData.channelName != null && localeData.channelName.trim().length()>0)
		{
			joinChannel(localeData.channelName,localeData.channelTopic);
		}
		// now join all the other channels
		Cell[] cl=server.getLocaleMind().getCellList();
		for (int i=0;i<cl.length;i++)
		{
			String ircChannel = cl[i].ircChannel;
			
			if (ircChannel!=null && ircChannel.length()>0)
			{
				joinChannel(ircChannel,localeData.channelTopic);			
			}
		}
	}
	
	/**
	 * Error connecting to the server. Must disconnect 
	 */
	public void ircClientConnectionFailure(String reason)
	{
		connected=false;
		ircClient.connectDelayed(reconnectDelay);
		replyPending=false;
		commandsEnabled=false;
	}
	
	/**
	 * Unable to join channel
	 */
	public final void ircClientJoinFailure(int errorNumber,String errorMessage)
	{
		//TODO - nothing much we can do....
		Log.logWarning("IRC Channel Join failure errorNumber="+errorNumber+" Message="+errorMessage);
	}
    /**
	 * Called when a channel has been joined
	 */
	public void ircClientJoinedChannel(String channelName,String nick)
	{
	}

	/**
	 * Called when a channel has been left
	 */
	public void ircClientLeftChannel(String channelName, String nick)
	{
	}

	public void ircClientSendFailure(String channel)
	{
		//TODO - nothing much we can do....
		Log.logWarning("IRC Channel Send failure");
	}

	/**
	 * Kicked out of a channel. If we were kicked out, simply re-join.
	 * If someone else was kicked out, write the reason to the log
	 * for that channel and note it if they are in the virtual world.
	 */
	public final void ircKick(IrcClientEvent event)
	{
		if (event.kickedNick.equals(ircClient.getNick()))
		{
			DebugLog.warn(event.kickedNick + " kicked out of "
					+ event.toChannel + " for this reason: "
					+ event.message + " Joining channel again.");
			writeChannelLog(event.toChannel,event.fromNick,
					"Kicked for reason: "+event.message);
			ircClient.joinChannel(event.toChannel);
		}
		else
		{
			writeChannelLog(event.toChannel,event.fromNick,event.kickedNick
				+" kicked for reason: "+event.message);
			LocaleMind locale=server.getLocaleMind();
			if (systemInterface.getEntityByName(locale, event.kickedNick)!=null)
			{
				DebugLog.warn(event.kickedNick + " kicked out of "
					+ event.toChannel + " for this reason: "
					+ event.message + " Kicking the user out of the virtual world.");
			}
		}
	}

	/** Receive message. Log if necessary. Process if command */
	public void ircClientMessage(IrcClientEvent event)
	{
		//Log all normal messages if commands are enabled.
		if (event.type==IrcClientEvent.TYPE_OTHER && commandsEnabled)
		{
			// Is this a private message?
			if (event.scope==IrcClientEvent.SCOPE_PRIVATE)
			{
				writeChannelLog("private",event.fromNick,event.message);
				//TODO: support some commands?
				ircClient.sendMessage(event.fromNick,"Sorry, I do not support any command.");
				ircClient.sendMessage(event.fromNick,"Feel free to visit http://www.virtualworld.example");
			}
			else
			if (event.toChannel!=null)
			{
				writeChannelLog(event.toChannel,event.fromNick,event.message);				
			}
			else
			{
				writeChannelLog("server","server",event.message);
			}
		}
		// If this was a reply and we care about replies...
		if (event.type==IrcClientEvent.TYPE_REPLY && replyPending)
		{
			Log.logInfo("IRC REPLY "+event.rawMessage);
			replyPending=false;
		}
	}

	/** Join the provided channel unless it was already joined */
	private void joinChannel(String channelName,String topic)
	{
		if (!joinedChannels.containsKey(channelName))
		{
			joinedChannels.put(channelName,channelName);
			Log.logInfo("Joining channel: "+channelName);
			ircClient.joinChannel(channelName);
			if (topic!=null && topic.length()>0)
				ircClient.setTopic(channelName,topic);
		}
	}

	private FileWriter getChannelLog(String channelName)
	{
		if (channelLogs==null)
			return null;
		if (channelLogs.containsKey(channelName))
			return (FileWriter) channelLogs.get(channelName);
		else
		{
			try
			{
				FileWriter fw;
				String fileName;
				if (channelName.startsWith("#"))
					fileName="irc_"+channelName.substring(1)+".log";
				else
					fileName="irc_"+channelName+".log";

				File base=new File(".").getCanonicalFile();
				File logFile=new File(base,fileName).getCanonicalFile();
				String basePath=base.getPath();
				if (!basePath.endsWith(File.separator))
					basePath=basePath+File.separator;
				if (!logFile.getPath().startsWith(basePath))
				{
					DebugLog.warn("Ignoring log for channel with invalid name: "+channelName);
					return null;
				}
				fw=new FileWriter(logFile,true);
					
				channelLogs.put(channelName,fw);
				return fw;
			}
			catch (Exception e)
			{
				DebugLog.fixme("exception"+e);
				return null;
			}
		}
	}

	private void writeChannelLog(String channelName,String nick,String message)
	{
		FileWriter log=getChannelLog(channelName);
		if (log!=null)
		{
			try 
			{
				log.write(nick+"\t"+message+"\n");
				log.flush();
			}
			catch (Exception e)
			{
				//muffle...
			}			
		}		
	}
	
	public String toString()
	{
		StringBuffer m = new StringBuffer();
		m.append("IrcBot:\n");
		m.append(super.toString());
		return new String(m);
	}


}
