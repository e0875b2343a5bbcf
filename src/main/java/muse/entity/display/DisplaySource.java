package muse.entity.display;

/**
 * The <code>DisplaySource</code> interface provides methods for creating
 * real-time information objects.
 */
public interface DisplaySource {

	/**
	 * Initialise a real-time information object.
	 * 
	 * @param infoSource
	 *            The <code>String</code> source of the information to display.
	 */
	public void load(String infoSource);

	/**
	 * Get the state the real-time information object is in.
	 * 
	 * @return The <code>String</code> representation of the information
	 *         state, or <code>null</code> if there is none.
	 */
	public String getData();

	/**
	 * Tidy up the display data source. Free up any resources that it is holding
	 * onto.
	 */
	public void close();
}
