/*
 * Imports an entity from local class files and sends it to the server. handle expects a category
 * and a name: only categories starting with "e" act, reading user/entity/<name>Mind.class and
 * <name>Body.class into byte arrays. The mind class user.entity.<name>Mind must then load and
 * instantiate. Only after that is a CDUEntity packet filled with the player ID, client port, name
 * and both byte arrays, and sent. Each failure logs a message key and stops the import.
 */
package muse.client;

import java.io.File;
import java.io.FileInputStream;
import java.util.StringTokenizer;

import muse.entity.Entity;
import muse.net.CDUEntity;
import muse.util.DebugLog;
import muse.util.pool.PacketFactory;

/** The code to be invoked to import an entity and send it to the server.
 */


class EntityImporter
{
 
	private  MuseClientServer client = null;

	/* what the client's entity-file directory is relative to the user directory */
	private String entityDir = "user"+File.separator+"entity"+File.separator;
	/**
	 * Skins are read from user/skins/<name>.dma by readSkin.
	 */
	private String skinDir = "user"+File.separator+"skins"+File.separator;

	/**
	 * These fields carry data from the file reads to the packet and are overwritten by each
	 * import.
	 */
	private String entityName;
	private byte[] mindBytes;
	private byte[] bodyBytes;
	private byte[] skinBytes;


	EntityImporter( MuseClientServer client )
	{
		this.client = client;
	}
	
		void handle( StringTokenizer st )
	{
		String category;
		// At least two tokens are needed, a category and a name, e.g. "entity Guard".
		if( st.countTokens() < 2 )
		{
			client.log("COMMAND_IMPORT_INVALID", (Object[])null);
			return;
		}
		try
		{
			category = st.nextToken();
			// Any category beginning with 'e' matches, so "e" and "entity" both work; other
			// categories do nothing and log nothing.
			if( category.startsWith("e") )
			{
				entityName = st.nextToken();

				//read in the mind and body
				if(!readMind(entityName) ||  !readBody(entityName)  )
					return;

				try
				{
					// The instance is created only to prove the class loads and instantiates; it
					// is not used afterwards.
					Entity mind = (Entity)Class.forName("user.entity."+entityName+"Mind").newInstance();
				}
				catch( Exception e )
				{
					client.log("IMPORT_CANNOT_INSTANCIATE",(Object[]) null);
					DebugLog.warnWithException("Couldn't instantiate entity : "+entityName, e );
					return;
				}
				// The factory's type-3 packet is cast to CDUEntity.
				CDUEntity entityPacket = (CDUEntity)PacketFactory.getPacket( (short)3 );
				entityPacket.set( client.playerEID, client.clientPort,
					   -1, (byte)7, entityName, mindBytes , bodyBytes  );
				client.sendPacket( entityPacket );

			} // import entity
		}
		catch (Exception e )
		{
			client.log("IMPORT_EXECUTION_ERROR",(Object[])null);
			DebugLog.debugTrace(this, "doCommand", e, "Error is: ");
		}
	}
 	private boolean readMind( String entityName )
	{
		File file = null;
		file =	new File(entityDir + entityName+"Mind.class");
		if( !file.exists() )
		{
			client.log("IMPORT_NO_MIND",(Object[])null);
			return false;
		}
		// The buffer is sized from the file length cast to int, and the single read below must
		// fill it completely or the import fails.
		mindBytes = new byte[(int)file.length()];
		try( FileInputStream in = new FileInputStream(file) )
		{
			if( in.read( mindBytes ) != mindBytes.length )
			{
				client.log("IMPORT_ERROR_READING_MIND", (Object[])null);
				return false; // not all bytes were read, Oops!
			}
		}
		catch( Exception ex )
		{
			// Read exceptions are traced to the debug log without a user-facing message key.
			DebugLog.debugTrace(this, "doCommand", ex, "Error reading Entity.");
			return false;

		}
		DebugLog.debugObjectMessage(this, "doCommand",	"Read in mind. Byte count: "+mindBytes.length );
		return true;
	} // readMind


	private boolean readBody( String entityName )
	{
		File file = null;
		file =	new File(entityDir + entityName+"Body.class");
		if( !file.exists() )
		{
			client.log("IMPORT_NO_BODY",(Object[])null);
			return false;
		}
		bodyBytes = new byte[(int)file.length()];
		try( FileInputStream in = new FileInputStream(file) )
		{
			if( in.read( bodyBytes ) != bodyBytes.length )
			{
				client.log("IMPORT_ERROR_READING_BODY", (Object[])null);
				return false; // not all bytes were read, Oops!
			}
		}
		catch( Exception ex )
		{
			DebugLog.debugTrace(this, "doCommand", ex, "Error reading Entity.");
			return false;
		}
		DebugLog.debugObjectMessage(this, "doCommand",	"Read in body. Byte count: "+bodyBytes.length );
		return true;
	} // readBody


	private boolean readSkin( String skinName )
	{
		File file = null;
		file =	new File(skinDir + skinName+".dma");
		if( !file.exists() )
		{
			client.log("IMPORT_NO_SKIN",(Object[])null);
			return false;
		}
		// Same pattern as readMind, for the skin file.
		skinBytes = new byte[(int)file.length()];
		try
		{
			FileInputStream in = new FileInputStream(file);
			if( in.read( skinBytes) != skinBytes.length )
			{
				client.log("IMPORT_ERROR_READING_SKIN", (Object[])null);
				return false; // not all bytes were read, Oops!
			}
		}
		catch( Exception ex )
		{
			DebugLog.debugTrace(this, "doCommand", ex, "Error reading Entity.");
			return false;
		}
		DebugLog.debugObjectMessage(this, "doCommand",	"Read in skin. Byte count: "+skinBytes.length );
		return true;
	} // readSkin


}
