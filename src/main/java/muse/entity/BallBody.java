package muse.entity;

import java.util.StringTokenizer;

import muse.entity.event.Event;
import muse.entity.event.MotionEvent;

public final class BallBody extends EntityBody
{
	/**
	 * Stores the sound bind handle.
	 */
	protected int soundbind = -7;

	private boolean drawLinesFlag = false;
	private float[][] collisionPointData = new float[5][3];

	/**
	 * Initializes calls callbacks.
	 */
	public final void initialize()
	{
		super.initialize();
		getProperty("soundname").setCallback(this);
		// Forcing each callback applies the current property values once at initialization.
		getProperty("soundname").forceCallback();

		// ballColor sets the color of the ball.
		getProperty("ballColor").setCallback(this);
		getProperty("ballColor").forceCallback();
		getProperty("drawLines").setCallback(this);
		getProperty("drawLines").forceCallback();
		getProperty("collisionPoints").setCallback(this);
		getProperty("collisionPoints").forceCallback();
	}

	/**
	 * Handles property callbacks.
	 */
	protected void processPropertyChange(Property property, String newValue)
	{
		String name = property.getName();
		// startsWith matches any property whose name begins with "soundname". The old binding is
		// removed before the new one is added, so only one is held.
		if(name.startsWith("soundname"))
		{
			// the old sound file needs to be removed
			removeSound(soundbind);

			String snd = property.getString(this).trim();

			soundbind = addSound(snd);
		}
		else if(name.equals("ballColor"))
		{
			float[] color = new float[3];
			property.getFloatArray(this,color);
			theLocale.getUI().getRenderer().addWaveFull(this, 0f, 1f, 1f,
					color[0], color[1], color[2], 1f);
		}
		else if(name.equals("drawLines"))
		{
			drawLinesFlag = property.getBoolean(this);
		}
		else if(name.equals("collisionPoints"))
		{
			// Points are given as "|"-separated coordinates, three per point.
			String points = property.getString(this);
			// Every three tokens fill one point: col is the point index and row the coordinate.
			// The array holds 5 points, so values past the fifteenth are ignored. Parsing stops
			// at a non-numeric token.
			// Points not named keep their earlier values.
			int col = 0;
			int row = 0;
			StringTokenizer tok = new StringTokenizer(points, "|");
			while(tok.hasMoreElements() && col < collisionPointData.length)
			{
				String str = tok.nextToken();
				try
				{
					collisionPointData[col][row] = Float.parseFloat(str);
				}
				catch(NumberFormatException e)
				{
					break;
				}
				row++;
				if(row > 2)
				{
					col++;
					row = 0;
				}
			}
		}
		super.processPropertyChange(property, newValue);
	}

    /**
     * Handles motion events.
     */
	public void processEntityEvent(Event event)
	{
		switch(event.type)
		{
			case Event.MOTION:
			{
				MotionEvent motion = (MotionEvent)event;
				if ( !isHidden() )
				{
					//If we moved (and not asleep)!
					if(getPhysicsParams().isMoving &&
						!motion.hasFlag(128) &&
						!motion.hasFlag(64))
					{
						// play a sound, the faster the ball moves, the louder the sound!
						float vol = getSpeed();

						// Speed is clamped to 10 before scaling. A speed of 4 gives volume 0.4,
						// and 25 gives 1.0.
						if ( vol > 10 )		vol = 10;			// Scale down to 0 - 1 range

						vol /= 10;

						adjustSoundVolume(soundbind, vol);
						theLocale.playSound(soundbind);
					}
				}
				break;
			}
		}
		super.processEntityEvent(event);
	}

	public boolean drawLines(){
		return drawLinesFlag;
	}

	public float[] getCollisionPoint(int i){
		return collisionPointData[i];
	}


}
