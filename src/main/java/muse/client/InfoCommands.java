/*
 * Handles informational subcommands taken from a tokenizer. "time" prints the game clock as a
 * date, "createDate" logs when the locale was created, and "tri_" subcommands log counts from
 * context.getSelectionIndex with index 0, 1 or 2, or their sum. Any exception, including a missing
 * token, logs COMMAND_UNKNOWN_COMMAND; other unmatched words log nothing.
 */
package muse.client;

import java.util.Date;
import java.util.StringTokenizer;

import muse.entity.LocaleBody;

/** An object to implement the various informational commands.
 */

 class InfoCommands
{
	private  MuseClientServer client = null;

	/** command console version, uses text for all interactions  */
	private ClientUiController context = null;

	private String subcommand = null;


	InfoCommands( MuseClientServer client, ClientUiController context )
	{
		this.client = client;
		this.context = context;
	}

	void handle( StringTokenizer st )
	{
		try
		{
			// Throws NoSuchElementException when no token is left, which the catch below reports
			// as an unknown command.
			subcommand = st.nextToken();

			// system time
			if( subcommand.equals("time") )
				client.printLine(new java.util.Date(muse.util.TimeKeeper.getGameTime()).toString());

			// world creation date
			else if( subcommand.startsWith("createDate") )
			{
				// Assumes the client's locale is a LocaleBody.
				long date = ((LocaleBody)client.getLocale()).getLocaleData().createDate;
				client.log("CMD_INFO_CREATEDATE",new Object[] { new Date(date) });
			}

			// total renderable geometry count
			else if( subcommand.startsWith("tri_") )
			{
				int retVal = 0;
				// Prefix matching, so "tri_geometry" also matches.
				if( subcommand.startsWith("tri_geo") )
				{
					retVal = context.getSelectionIndex(0);
					client.log("CMD_INFO_TRI_GEOM",new Object[] { new Integer(retVal) });
				}
				else if( subcommand.startsWith("tri_ski") )
				{
					retVal = context.getSelectionIndex(1);
					client.log("CMD_INFO_TRI_SKIN",new Object[] { new Integer(retVal) });
				}
				else if( subcommand.startsWith("tri_alp") )
				{
					retVal = context.getSelectionIndex(2);
					client.log("CMD_INFO_TRI_ALPHA",new Object[] { new Integer(retVal) });
				}
				else if( subcommand.startsWith("tri_tot") )
				{
					// Sum of the three counts, e.g. 10 + 4 + 2 gives 16.
					retVal += context.getSelectionIndex(0);
					retVal += context.getSelectionIndex(1);
					retVal += context.getSelectionIndex(2);
					client.log("CMD_INFO_TRI_TOTAL",new Object[] { new Integer(retVal) });
				}
				else
				{
					client.log("COMMAND_UNKNOWN_COMMAND", (Object[])null);	
				}
			}
		}
		catch( Exception ex )
		{
			client.log("COMMAND_UNKNOWN_COMMAND", (Object[])null);
		}
	}

}
