package muse.client;

import java.io.File;

/** A listener for resources that may be present on the local client, or downloaded from a server.
*/

public interface ResourceListener
{
	/**
	 * One callback for a resource available as a local file, one for a cancelled fetch.
	 */
	void resourceReceived( String type, File file, Object data );
	void fetchFileCanceled( String fileName, Object data );
}
