package muse.entity;

import muse.util.DebugLog;
import muse.util.Log;

	/**
	 * Base mind to control responsible for controlling scores
	 */
	public final class ScoreboardMind extends RealTimeDisplayMind
	{
		/**
		 * The maximum number of scores that are supported by this object
		 */
		public static final int MAX_NUMBER_SCORES = ScoreboardBody.MAX_NUMBER_SCORES;
		
     	/**
     	 * The scores for this object 
     	 */
		int[] scores = new int[MAX_NUMBER_SCORES];
		
       /**
      	* Called after all entities are loaded.
      	*/
		public final void coreInitialize(Locale theLocale)
		{
			super.coreInitialize(theLocale);	
			// This is the flag cascadeUpdate and cascadeReset check before casting the target to
			// ScoreboardMind.
			addEntityType(4194304);
			enableSound();
		}

		/**    
		* Initialize entity property information.
		*/
		public void initPropertyInfo()
		{
			super.initPropertyInfo();

			PropertyInfo prop;

     		try
     		{         
        		// Create base mind specific properties
     			prop = new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "ding.wav");
     			addPropertyInfo(prop, 1, 1,
 					0);
                  			
     			// The zero-filled array of MAX_NUMBER_SCORES entries is the default.
     			prop = new PropertyInfo("scores", scores);
     			addPropertyInfo(prop, 1, 2,
 				16);
			
     			//Put ChildScoreboards for cascading...
     			prop = new PropertyInfo("cascadeScoreboard", (byte) 10, this, "");
     			addPropertyInfo(prop, 1, 1, 0);
			
     			//Don't need entityToControl
     			getPropertyInfo("entityToControl").setNotUsed();
    
                }
     		catch(InvalidPropertyValueException e)
     		{
     			DebugLog.warnWithException("Invalid property information specified " +
     				"for entity " + getEntityName(), e);
     		}
		} 

   /**
	 * Resets the scores, then does the base reset.
	 */
		protected void reset()
		{
			// Scores are cleared, and cascaded, before the inherited reset runs.
			resetScores();
	 		super.reset();	
		}
		
	/**
	 * Adds a value to one score and passes the change on to the cascade scoreboard.
	 */
		public final void updateScore(int scoreIndex, int value)
		{		
			// Reloads from the property first, so the delta is added to the current value.
			// scoreIndex must be 0 to MAX_NUMBER_SCORES - 1 or the indexing throws.
			getProperty("scores").getIntArray(this, scores);
			scores[scoreIndex] += value;
			setProperty(this, (byte) 4, "scores", scores.length, scores, null);  	
			// The same delta is passed up, not the new total, so a parent board sums its children.
			cascadeUpdate(scoreIndex, value);
		}

	/**
	 * If a Cascading Scoreboard, update scores.
	 * 
	 * 
	 * 
	 */
		private final void cascadeUpdate(int scoreIndex, int value)
		{
			//Check for cascading scoreboard, dish it to the parent
			String scoreboardName = getPropertyString("cascadeScoreboard");
			// An empty name means there is no cascade target.
			if (scoreboardName.length() > 0)
			{
				//Check for Entity
				Entity cs = ((LocaleMind) theLocale).getEntityByName(scoreboardName);
				if(cs == null)
				{
					Log.logWarning("The cascade scoreboard entity, " + getPropertyString("cascadeScoreboard")
						+ ", specified in the " + getEntityName() + " scoreboard, does not exist.");
					return;
				}
				
				//Make sure entity is different, else infiniet loop...
				if(!cs.equals(this))
				{ 
     				//Make sure entity is Scoreboard, don't want all entities updating their scores!
     				if(cs.isType(4194304))
     				{
     					((ScoreboardMind) cs).updateScore(scoreIndex, value);
     				}
     				else
     				{
     					Log.logWarning("The cascade scoreboard entity, " + getPropertyString("cascadeScoreboard")
		 						+ ", specified in the " + getEntityName() + " scoreboard, is not a scoreboard type.");
				 		return;
     				}
				}
				else
				{
					Log.logWarning("The cascade scoreboard entity, " + getPropertyString("cascadeScoreboard")
						+ ", specified for " + getEntityName() + ", is the same as this entity. It must " +
								"be a different scoreboard.");
					return;
				}
			}
		}

   /**
	 * Sets all scores to zero and resets the cascade scoreboard.
	 */
		public final void resetScores()
		{
			for(int i = 0; i < scores.length; i++)
			{
				scores[i] = 0;
			}
			setProperty(this, (byte) 4, "scores", scores.length, scores, null);
			// Resetting one board clears every score on its cascade target, not just the part this
			// board added.
			cascadeReset();
		}

   /**
	 * If Cascading scoreboard, then reset those scores.
	 * 
	 * 
	 * 
	 */
		private final void cascadeReset()
		{
			//Check for cascading scoreboard, dish it to the parent
			String scoreboardName = getPropertyString("cascadeScoreboard");
			if (scoreboardName.length() > 0)
			{
				//Check for Entity...
				Entity cs = ((LocaleMind) theLocale).getEntityByName(scoreboardName);
				if(cs == null)
				{
					Log.logWarning("The cascade scoreboard entity, " + getPropertyString("cascadeScoreboard")
						+ ", specified in the " + getEntityName() + " scoreboard, does not exist.");
					return;
				}
				
				//Make sure entity is different, else infiniet loop...
				if(!cs.equals(this))
				{ 
     				//Make sure entity is Scoreboard, don't want all entities updating their scores!
     				if(cs.isType(4194304))
     				{
     					((ScoreboardMind) cs).resetScores();
     				}
     				else
     				{
     					Log.logWarning("The cascade scoreboard entity, " + getPropertyString("cascadeScoreboard")
		 						+ ", specified in the " + getEntityName() + " scoreboard, is not a scoreboard type.");
				 		return; 
     					}
				}
				else
				{
					Log.logWarning("The cascade scoreboard entity, " + getPropertyString("cascadeScoreboard")
						+ ", specified for " + getEntityName() + ", is the same as this entity. It must " +
								"be a different scoreboard.");
					return;
				}
			}
		}
	}
