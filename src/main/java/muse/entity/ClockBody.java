/*
 * Holds a clock entity's body state. It turns property changes into display settings, a clock time
 * and an optional countdown timer, which renderers read through the getters. Timer callbacks are
 * registered in coreInitialize and the rest in initialize. Each change arrives in
 * processPropertyChange, which updates the matching field and then passes the change to the
 * parent. Each update reloads the hand texture when it is marked dirty and advances the countdown,
 * dispersing a TIMER world event when it reaches zero. Clock time is raw world time unless
 * initialTime is set; then it is the parsed offset plus the world time elapsed since it was set or
 * last reset.
 */
package muse.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.util.Color2;
import muse.util.Log;

/**
 * ClockBody
 */
public class ClockBody extends EntityBody {
	
	// Type of clock display
	public static final byte ANALOG = 0;
	public static final byte DIGITAL = 1;

	// Clock variables
	private byte displayMode = ANALOG;
	private int clockHandSize = 10;
	private int chimeDelay = 0;
	private float[] offset = new float[] { 0 , 0 , 0 };
	/**
	 * Starts true so that the first update loads the hand texture.
	 */
	private boolean clockHandTextureDirty = true;
	private int soundBind = -7;
	private int clockHandTextureBind = -1;
	private Color2 fontColor;
	private float fontScale;
	private String fontName;
	
	// Timer variables
	private boolean isTimer = false;
	private boolean timerRunning = false;
	/**
	 * timerValue is the time left on the countdown. timerDuration is the full length, equal to the
	 * duration property times 1000.
	 */
	private long timerValue = 0;
	private long timerDuration = 0;
	private long timerStartTime = 0;

	// Display info
	private byte mode;

	// this is used as a calculation to determine game time
	private long clockStartTime;
	/**
	 * When this is false, getClockTime ignores initialTimeOffset and clockStartTime and returns
	 * raw world time.
	 */
	private boolean hasInitialTime = false;
	private long initialTimeOffset;
	
	
	/**
	 * Constructor
	 */
	public ClockBody() {
	}
	
	/**
	 *	coreInitialize method
	 */
	public void coreInitialize(Locale locale) {	
		super.coreInitialize(locale);

		// Set up the callbacks
		getProperty("startTimer").setCallback(this);
		// Every property registered here and in initialize routes its changes to
		// processPropertyChange. startTimer is the only one that gets no forceCallback.
		getProperty("duration").setCallback(this);
		getProperty("duration").forceCallback();
		getProperty("isTimer").setCallback(this);
		getProperty("isTimer").forceCallback();
	}

	/**
	 * initialize method
	 */
	public final void initialize() {
		super.initialize();

		getProperty("soundname").setCallback(this);
		getProperty("soundname").forceCallback();

		getProperty("display").setCallback(this);
		getProperty("display").forceCallback();

		getProperty("clockHandSize").setCallback(this);
		getProperty("clockHandSize").forceCallback();

		getProperty("chimeDelay").setCallback(this);
		getProperty("chimeDelay").forceCallback();

		getProperty("offset").setCallback(this);
		getProperty("offset").forceCallback();

		getProperty("clockHandTexture").setCallback(this);
		getProperty("clockHandTexture").forceCallback();

		getProperty("fontColor").setCallback(this);
		getProperty("fontColor").forceCallback();

		getProperty("fontScale").setCallback(this);
		getProperty("fontScale").forceCallback();

		getProperty("fontName").setCallback(this);
		getProperty("fontName").forceCallback();

		getProperty("mode").setCallback(this);
		getProperty("mode").forceCallback();

		getProperty("initialTime").setCallback(this);
		getProperty("initialTime").forceCallback();

		// If there is no skin then default to transparent
		if (getSkin() == null) {
			setTransparent(true);
		}
	}
	
	/**
	 *	processEntityEvent
	 */
	public void processEntityEvent(Event event) {
		switch (event.type) {
			case Event.CONTROL:
				switch(((ControlEvent)event).primary) {
					case 2:
						// reset the clock
						clockStartTime = theLocale.getWorldTime();
						super.processEntityEvent(event);
						break;
					default:
						super.processEntityEvent(event);
						break;
				}
				break;
			default:
				super.processEntityEvent(event);
				break;
		}
	}

	/**
	 * update method
	 */
	public void update(long simTime) {
		super.update(simTime);

		// See if the clock hand texture is dirty
		if (clockHandTextureDirty == true) {
			// Load the texture
			this.loadClockHandTexture();

			// Reset the dirty bit
			clockHandTextureDirty = false;
		}
		
		// Runs on every update, but updateTimer changes nothing unless isTimer is set and the
		// timer is running.
		updateTimer(simTime);
	}
	
	/**
	 *	Called when the startTimer property is set. If true, sets 'timerValue'
	 *  to 'timerDuration' and flags clock as running.
	 */
	private void setTimerRunning(boolean value) {
		if (value) {
			// Starting copies the full duration into timerValue and stamps the start with world
			// time. Stopping leaves timerValue as it was, so getTimerValue keeps the last
			// remaining time.
			timerValue = timerDuration;
			timerStartTime = theLocale.getWorldTime();
			timerRunning = true;
		} else {
			timerRunning = false;
		}
	}
	
	/**
	 *	updateTimer
	 */
	void updateTimer(long simTime) {
		if (isTimer == true && timerRunning == true) {
			// Example: a duration of 30 gives 30000. If the timer started at 1000, a simTime of
			// 25000 leaves 6000. At 31000 or later the value clamps to 0, the timer stops and the
			// expiry event fires once, because timerRunning is now false.
			timerValue = timerDuration - (simTime - timerStartTime);
			if(timerValue <= 0) {
				timerRunning = false;
				timerValue = 0;
				fireTimerExpired();
			}
		}
	}

	/**
	 *	fireTimerExpired
	 */
	private final void fireTimerExpired() {
		WorldEvent event = theLocale.getEmptyWorldEvent(WorldEvent.TIMER, 0);
		// If getEmptyWorldEvent returns null, the expiry is not dispersed.
		if( event != null ) {
			event.producerEID = getEntityID();
			event.paramG = getEntityName();
			
			theLocale.disperseWorldEvent( event );
		}
	}

	/**
	 * isTimer method
	 */
	public boolean isTimer() {
		return isTimer;
	}

	/**
	 * getTimerValue method
	 */
	public long getTimerValue() {
		return timerValue;
	}
	
	/**
	 * Returns clock time
	 */
	public long getClockTime() {
		if (hasInitialTime == true) {
			// Example: in UTC, "08:30" parses to 30600000, and 5000 world-time units later this
			// returns 30605000.
			return initialTimeOffset + (theLocale.getWorldTime() - clockStartTime);
		} else {
			return theLocale.getWorldTime();
		}
	}
		
	/** 
	 * Loads the clock hand texture
	 */
	private void loadClockHandTexture() {
		// Grab the clock hands texture
		if(this.getPropertyString("clockHandTexture").length() > 0) {
			// An empty clockHandTexture keeps the previous bind, which starts at -1.
			clockHandTextureBind = theLocale.getBoundTexture(this.getPropertyString("clockHandTexture"), 33);
		}
	}	
	
	/**
	 *	processPropertyChange method
	 */
	protected void processPropertyChange(Property property, String newValue) {
		String propertyName = property.getName();
		
		if (propertyName.equals("startTimer")) {
			setTimerRunning(property.getBoolean(this));
		} else if (propertyName.equals("initialTime")) {
			String time;
			
			time = property.getString(this);
			
			if (time.length() == 0) {
				// With no initial time, getClockTime falls back to raw world time.
				hasInitialTime = false;
			} else {
				// The length picks the format: 5 characters as HH:mm, 8 as HH:mm:ss. The offset is
				// Date.getTime of that time on the epoch day in the default time zone. Any other
				// length, or a parse failure, gives offset 0 but still sets hasInitialTime.
				if(time.length() == 5) {
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
					// Lenient parsing lets out-of-range fields roll over instead of failing. For
					// example, "25:00" becomes 01:00 on the following day.
					sdf.setLenient(true);
					
					try {
						initialTimeOffset = sdf.parse(time).getTime();
					} catch (ParseException e) {
						initialTimeOffset = 0;
						Log.logWarning("The initialTime specified, " + time + ", for the entity, " + getEntityName()
						             + ", is not a valid time. Time should be in the format HH:MM:SS or HH:MM.");
					}
				} else if (time.length() == 8) {
					SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
					sdf.setLenient(true);
					
					try {
						initialTimeOffset = sdf.parse(time).getTime();
					} catch (ParseException e) {
						initialTimeOffset = 0;
						Log.logWarning("The initialTime specified, " + time + ", for the entity, " + getEntityName()
						             + ", is not a valid time. Time should be in the format HH:MM:SS or HH:MM.");
					}
				} else {
					initialTimeOffset = 0;
					Log.logWarning("The initialTime specified, " + time + ", for the entity, " + getEntityName()
							             + ", is not a valid time. Time should be in the format HH:MM:SS or HH:MM.");
				}
				hasInitialTime = true;
				// Restarting the elapsed count here means getClockTime returns exactly the new
				// offset at this moment.
				clockStartTime = theLocale.getWorldTime();
			}
		} else if (propertyName.startsWith("soundname")) {
			// Matched by prefix, as are chimeDelay and clockHandTexture below. The old sound is
			// removed before its replacement is added.
			this.removeSound(soundBind);
			soundBind = this.addSound(property.getString(this).trim());
		} else if (propertyName.equals("display")) {
			String display = property.getString(this).toLowerCase();
			// Compared in lower case. Any other value keeps the previous display mode.
			if (display.equals("analog")) displayMode = ANALOG;
			else if (display.equals("digital")) displayMode = DIGITAL;
		} else if (propertyName.equals("clockHandSize")) {
			clockHandSize = property.getInt(this);
		} else if (propertyName.startsWith("chimeDelay")) {
			String tempString = property.getString(this);
			try {
				chimeDelay = Integer.parseInt(tempString);
			} catch (NumberFormatException e) {
				Log.logWarning("The chime delay, " + tempString + ", for the entity, " + getEntityName()
				             + ", is not a number. The chime delay has not been changed.");
			}
		} else if (propertyName.equals("offset")) {
			// Passes the existing offset array, the same one getOffset returns, to receive the new
			// values.
			property.getFloatArray(this, offset);
		} else if (propertyName.startsWith("clockHandTexture")) {
			clockHandTextureDirty = true;
		} else if (propertyName.equals("fontColor")) {
			float [] temp = new float[3];
			property.getFloatArray(this, temp);
			// Only the first three values are used, and alpha is always 1.
			fontColor = new Color2( temp[0], temp[1], temp[2], 1.0f );
		} else if (propertyName.equals("fontScale")) {
			fontScale = property.getFloat(this);
		} else if (propertyName.equals("fontName")) {
			fontName = property.getString(this);
		} else if (propertyName.equals("duration")) {
			// Changing the duration stops any running countdown and refills the remaining time
			// with the new full length; for example, 45 gives 45000.
			timerRunning = false;
			timerDuration = property.getInt(this) * 1000L;
			timerValue = timerDuration;
		} else if (propertyName.equals("isTimer")) {
			// Toggling timer mode also stops the countdown and refills timerValue from the current
			// duration.
			timerRunning = false;
			timerValue = timerDuration;
			isTimer = property.getBoolean(this);
		} else if (propertyName.equals("mode")) {
			String mode = property.getString(this).toLowerCase();
			// Matched in lower case. An unknown format leaves mode unchanged; it starts at 0, the
			// hh:mm:ss code.
			if (mode.equals("hh:mm:ss")) this.mode = 0;
			else if (mode.equals("hh:mm")) this.mode = 1;
			else if (mode.equals("mm:ss")) this.mode = 2;
			else if (mode.equals("ss")) this.mode = 3;
		}
		// Every change, whether handled above or not, is passed on to the parent.
		super.processPropertyChange(property, newValue);
	}
	
	/**
	 * isVisible method
	 */
	public final boolean isVisible() {
		return true;
	}
	
	/**
	 * getMode method
	 */
	public byte getMode() {
		return mode;
	}
	
	/**
	 * getClockDisplay method
	 */
	public byte getClockDisplay() {
		return displayMode;
	}
	
	/**
	 * getClockHandTexture method
	 */
	public final int getClockHandTexture() {
		return clockHandTextureBind;
	}

	/**
	 * getClockHandSize method
	 */
	public final int getClockHandSize() {
		return clockHandSize;
	}
	
	/**
	 * getChimeDelay method
	 */
	public final int getChimeDelay() {
		return chimeDelay;
	}
	
	/**
	 * getOffset method
	 */
	public final float[] getOffset() {
		return offset;
	}

	/**
	 * getFontColor method
	 */
	public final Color2 getFontColor() {
		return fontColor;
	}

	/**
	 * getFontScale method
	 */
	public final float getFontScale() {
		return fontScale;
	}

	/**
	 * getFontName method
	 */
	public final String getFontName() {
		return fontName;
	}
	
	/**
	 * playChimeSound method
	 */
	public final void playChimeSound() {
		theLocale.playSound(soundBind);
	}
}
