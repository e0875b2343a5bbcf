package muse.server;

import muse.entity.LocaleMind;
import muse.util.DebugLog;
import muse.util.TimeKeeper;

/**
 * Creates a timer used to keep time by the world server.
 *
 *
 */
public class CentralTimer extends Thread {
	/** This boolean determines if the timer will be running or not */
	private volatile boolean stopped = false;
	/** This is how much time is between ticks for our major timer */
	private long waitInterval = 100;
	private LocaleMind localeTarget;
	Thread timerThread;
	
	private long lastTime = TimeKeeper.getGameTime();
	public long tickCount = 0;
	public long elapsed = 0;
	public long totalElapsed = 0;

	public CentralTimer() {
		super();
		// Runs on a separate Thread wrapping this object; the CentralTimer thread itself is never
		// started here.
		timerThread = new Thread(this);
		timerThread.start();
	}

	/**
	 * Synchronized so that wait can release the monitor between ticks.
	 */
	public synchronized void run() {
		long timeBeforeTick=0;
		
		Thread.currentThread().setName("CentralTimer");
		while (!stopped) {	
			try {
				if (waitInterval > 0) {
					try {
						wait(waitInterval);
						// Adds the planned interval, not the measured time.
						this.totalElapsed += waitInterval;
					} catch (InterruptedException ex) {
						DebugLog.warnWithException("CentralTimer - run() - SHOULD NEVER SEE THIS: Timer thread was interrupted! ", ex);
					}
				}
				
				TimeKeeper.refresh();	
				timeBeforeTick = TimeKeeper.getGameTime();
				// time since the last reset
				elapsed = timeBeforeTick - lastTime;
				if (localeTarget != null) {					
					localeTarget.update(timeBeforeTick);
				}
				
				tickCount++;
				// The next wait is 50 ms minus the tick's duration, e.g. a 20 ms update leaves 30
				// ms; 50 ms or more gives no wait. The initial 100 applies to the first pass only.
				waitInterval = 50 - (TimeKeeper.getGameTime() - timeBeforeTick);
			} catch (Exception ex) {
				DebugLog.warnWithException("CentralTimer - run() - Exception occured:", ex);
			}			

		}
	}


	void stopTimer() {
		// Takes effect at the next loop check, up to one wait interval later.
		stopped = true;
	}

	public void reset() {
		totalElapsed=0;
		elapsed=0;
		tickCount=0;
		lastTime=TimeKeeper.getGameTime();	
	}
	
	public void setLocaleTarget(LocaleMind target) {
		this.localeTarget = target;
	}
}
