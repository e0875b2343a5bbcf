package muse.client;

//===============================================================
/**
 *	Callbacks for the list of worlds and for ping replies.
 *
 */
public interface WorldListener
{
	/**
	 *	Called when the list of worlds is available.
	 */
	public void listOfWorldsNowAvailable( String fileURL );
	
	/**
	 *	Called when a ping reply is received.
	 */
	public void pingReplyReceived( String key, int ping );
}//================================================================
