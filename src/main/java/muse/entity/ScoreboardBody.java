package muse.entity;

/**
 * Base body to display score information 
 */
public final class ScoreboardBody extends RealTimeDisplayBody
{
		
	/**
	 * The maximum number of scores that are supported by this object.
	 */
	public static final int MAX_NUMBER_SCORES = 10;
	
	/**
	 * The scores for this object 
	 */
	private int[] scoreValues = new int[MAX_NUMBER_SCORES];
	
	/**
	 * The sound index
	 */
	private int soundIndex = -7;
	
   /**
	 * Initialize new Scoreboard
	 */
	public void initialize()
	{
		super.initialize();

//		 Start property callbacks
		getProperty("scores").setCallback(this);
		getProperty("scores").forceCallback();
        
        Property prop;
		
		//Sound Stuff
		prop = getProperty("soundname");
		prop.setCallback(this);
		prop.forceCallback();
	}


	/**
	 * Handle property changes
	 */
	protected void processPropertyChange(Property propChanging, String valString)
	{
		String name = propChanging.getName();

		if (name.equals("scores"))
		{
			// Fills the fixed array of MAX_NUMBER_SCORES entries. Every change, including the
			// forced one at startup, plays the sound.
			propChanging.getIntArray(this, scoreValues);
			//play sound of scoreboard was changed
			theLocale.playSound(soundIndex);
		}
		else if (name.startsWith("soundname"))
		{
			// The old sound is released before the new one is added.
			removeSound(soundIndex);
			soundIndex = addSound(propChanging.getString(this).trim());
		}     


		super.processPropertyChange(propChanging, valString);
	}
	
	/**
	 * Triggers are ignored by the scoreboard body.
	 */
	public void requestTrigger(int sourceID, int targetID)
	{
	}
	
	/**
	 * Access called by the mind object for updating.
	 */
	public int[] getScores()
	{
		// Returns the live array, so changes made by the caller alter this body's scores.
		return scoreValues;
	}
}
