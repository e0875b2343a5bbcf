package media.prod.kvs.scripts.wasteball.browser;

import media.prod.kvs.entity.UnderwearWeaponBody;

import muse.client.panel.WidgetLoader;
import muse.util.Log;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;

/**
 * This manager takes care of animating the throwing meter 
 * 
 */
public class ThrowingMeterManager
{
	/**
	 * The meter fills over one half period and empties over the next, so a full cycle takes 2000
	 * ms.
	 */
	private static final long HALF_PERIOD_MS = 1000;
	
	private ThrowState throwState = new ThrowState();

	
	private DmglImage backgroundImage = null;
	private DmglImage meterImage = null;

	private float[] textureCoords = new float[4];

	private int scaledWidth, scaledHeight;

	ThrowingMeterManager(DmglFrame mainFrame, WidgetLoader wl)
	{
		// Load in the meter and its background
        backgroundImage = new DmglImage("throwingMeterBackground", mainFrame);
        meterImage = new DmglImage("image_02", mainFrame);

        try
        {
	        wl.loadImage(backgroundImage);
	        wl.loadImage(meterImage);
        }
        catch (Exception e)
        {
        	Log.logFatalException("Error loading widget", e);
        }
		
        meterImage.getTextureCoordinates(textureCoords);        
        scaledWidth = meterImage.getScaledWidth();
        scaledHeight = meterImage.getScaledHeight();
	}
	
    /**
     *  Set the visibility of the meter, and it's background
     *
     */
    void setMeterVisible(boolean visible)
    {
        meterImage.setVisible(visible);
		backgroundImage.setVisible(visible);
    }

    /** Initializes thrown ammo display
     * @param currentTime The time the throw started
     */
    void beginThrow(long currentTime, UnderwearWeaponBody ammo)
    {
        // Resetting the start time makes the meter begin at empty when the throw starts.
        throwState.setStartTime( currentTime );
        throwState.setBody(ammo);
    }

    /** Show the amount of ammo ready to throw
     *  The meter will fill from empty to full in the period and
     *  then go back to empty again.
     */
	public void updateMeter(long currentTime)
	{
		float progress = 0;
		long phase = 0;
		
		if( throwState.hasAmmo() == false)
		{
			phase = 0;
		}
		else
		{
			// Example: 1300 ms after the start, the phase is 1300, which falls in the emptying
			// half, giving (1000 - 300) / 1000 = 0.7. Without ammo the phase stays 0, and the
			// meter shows empty.
			phase = (currentTime - throwState.getStartTime()) % (2 * HALF_PERIOD_MS);
		}
		float nProgress = 0;
		if( (phase / HALF_PERIOD_MS) == 0 )
		{
			nProgress = (( phase % HALF_PERIOD_MS ) );			
		}
		else
		{
			nProgress = ( HALF_PERIOD_MS - (phase % HALF_PERIOD_MS) );
		}
		
		// Normalized from zero to one
		progress = ((float)nProgress) / ((float)HALF_PERIOD_MS);

		// The projectile speed follows the meter
		UnderwearWeaponBody body = throwState.getBody();
		if(body != null)
		{
			// At a progress of 0.7 the speed is 19.
			body.setProjectileSpeed(5 + (20 * progress));	// speed = 5 up to 25
		}
		

		// These clamps bound only the drawn meter; the speed above is set from the unclamped
		// value.
		if (progress < 0 )
		{
			progress = 0;
		}
		if (progress > 1)
		{
			progress = 1;
		}
		//set the texture coords to show the correct part of the meter progress
        float textureWidth = progress * textureCoords[2];
        
        meterImage.setTextureCoordinates(textureCoords[0],
                								  textureCoords[1],
                								  textureWidth,
                								  textureCoords[3]);
        
        // Scale image to fit in the background frame
		int w = (int)(progress * (float)scaledWidth);

		meterImage.setSize(w, scaledHeight);
	}

	void endThrow()
	{
		// With no body, hasAmmo is false, so the next update shows an empty meter and sets no
		// speed.
		throwState.setBody(null);        		
	}
	
	boolean isThrowReady()
	{
		return (throwState.hasAmmo());
	}
	
	/**
	 * Holds the body being thrown and the time the throw began. Ammo counts only when a body is
	 * set and its current ammo is above zero.
	 */
	private static class ThrowState
	{
		private UnderwearWeaponBody body = null;
		private long startTime = 0;

		boolean hasAmmo()
		{
			return (body != null && body.getCurrentAmmo() > 0);			
		}
		
		void setBody(UnderwearWeaponBody body)
		{
			this.body = body;
		}
		
		UnderwearWeaponBody getBody()
		{
			return (body);
		}
		
		void setStartTime(long startTime)
		{
			this.startTime = startTime;
		}
		
		long getStartTime()
		{
			return (startTime);
		}
	}
}
