package muse.client;

import java.util.StringTokenizer;

/** class to handle MUSE command line requests from user.
*/

class ClientCommandRouter extends Object
{

	// instance members
	private  MuseClientServer client = null;

	/** command console version, uses text for all interactions  */
	private ClientUiController context = null;
 
	private boolean unknownCommand = false;;


	/**  constructors  */
	ClientCommandRouter( MuseClientServer client, ClientUiController context )
	{
		this.client = client;
		this.context = context;
	}

	/**
	 * Commands match by prefix, e.g. "stor" or "store" both save the layout. A missing token
	 * counts as unknown; an unmatched word is ignored silently.
	 */
	void handle( StringTokenizer st )
	{
		// Reset on each call so that one bad command does not mark the next.
		unknownCommand = false;
		String command = null;
		try
		{
			command = st.nextToken();

			// reloadResources
			if( command.startsWith("relo") )
				context.hideAllPanels();

			// saveLayout
			else if( command.startsWith("sto"))
				context.saveLayout();

			// refreshUI
			else if( command.startsWith("sta"))
				context.loadLayout();

		} // try
		catch(Exception e)
		{
			unknownCommand = true;
		}


		if(unknownCommand)
		{
			client.log("COMMAND_UNKNOWN", (Object[])null);
		}
	} // handle
} // class ClientCommandRouter
