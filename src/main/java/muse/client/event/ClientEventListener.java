package muse.client.event;

import java.util.EventObject;

/**
 * ClientEventListener
 *
 * The listener interface for receiving events 
 */
public interface ClientEventListener {

	/**
	 * Called for different types of events
	 * @param event the event
	 */
	public void handleEvent(EventObject event);
	
}
