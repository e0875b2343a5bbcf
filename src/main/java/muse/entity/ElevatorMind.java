/*
 * Drives an elevator entity between a minimum and a maximum height and carries whatever riders are
 * inside it. Property callbacks cache maxHeight, minHeight, speed and bottom, and coreInitialize
 * then places the body at one end. While moving is set, each update shifts every rider by speed
 * units toward the current end. Riders the locale no longer finds inside this entity are dropped.
 * On reaching the end the elevator snaps to it and stops. The position array is shared scratch for
 * the elevator and its riders.
 */
package muse.entity;

import java.util.Vector;

import muse.util.DebugLog;

/**
 * ElevatorMind.java
 *
 * Simple elevator
 */

public final class ElevatorMind extends EntityMind {

	private int maxHeight;
	private int minHeight;
	private int speed; 

	private boolean bottom; // spawn near bottom or top
	private transient Vector riders;

	private boolean moving = false;
	private boolean goingUp = true; 

	private LocaleCore localeCore;

	private float position[] = new float[3];
	private int velocity[] = new int[3];
	private int scratchOffsets[] = new int[3];

	public final void coreInitialize(Locale loc) {
		super.coreInitialize(loc);
		enableSound();
		localeCore = (LocaleCore) loc;
		riders = new Vector(5);

		// Keeps x and z and replaces only y. With the defaults, bottom true starts the elevator at
		// 47 and false starts it at 500.
		getPosition(position);
		if (bottom) {
			position[1] = minHeight;
		} else {
			position[1] = maxHeight;
		}
		setPosition(position);
	}

	public final void initialize() {
		super.initialize();
    	// Each forceCallback pushes the current value through processPropertyChange at once, so
    	// the cached fields are set before the first update. bottom is forced too, so
    	// coreInitialize sees its value.
    	getProperty("maxHeight").setCallback(this);
    	getProperty("maxHeight").forceCallback();
    	getProperty("minHeight").setCallback(this);
    	getProperty("minHeight").forceCallback();
    	getProperty("speed").setCallback(this);
    	getProperty("speed").forceCallback();
    	getProperty("bottom").setCallback(this);
    	getProperty("bottom").forceCallback();
	}

    public void destroyed() {
    	super.destroyed();
		riders.clear();

		localeCore = null;
    }

    public void initPropertyInfo() {
    	super.initPropertyInfo();

		try {
			// Defaults are a top of 500, a bottom of 47 and 5 units per update. An invalid
			// PropertyInfo is logged rather than thrown, so any entries after the failing one in
			// this block are skipped.
			addPropertyInfo(new PropertyInfo("maxHeight", 0, Integer.MAX_VALUE, 500), 
							1, 1, 
							0);
			addPropertyInfo(new PropertyInfo("minHeight", 0, Integer.MAX_VALUE, 47), 
							1, 1, 
							0);
			addPropertyInfo(new PropertyInfo("speed", 0, Integer.MAX_VALUE, 5), 
							1, 1, 
							0);
			addPropertyInfo(new PropertyInfo("soundname", 0, Integer.MAX_VALUE, 
							"elevator_loop2.wav"), 
							1, 1, 
							0);
			addPropertyInfo(new PropertyInfo("bottom", true), 
							1, 1, 
							0);

    		getPropertyInfo("collisionType").setDefault(new Integer(4));
		} catch (InvalidPropertyValueException exc) {
			DebugLog.warnWithException("Invalid property information specified for entity " + 
									   getEntityName(), exc);
		}
	}

    public void update(long dt) {
		if (moving) {
			getPosition(position);
			if (goingUp) {
				if (position[1] < maxHeight) {
					moveElevator(1, speed);
				} else {
					// At or past the end, y is clamped to it. Riders then get a zero-distance pass
					// that only prunes those who left, and moving is cleared.
					position[1] = maxHeight;
					setPosition(position);
					moveRiders(0,0);
					moving = false;
					
					DebugLog.debugPrint("At top!");
				}
			} else {
				if (position[1] > minHeight) {
					moveElevator(-1, speed);
				} else {
					position[1] = minHeight;
					setPosition(position);
					moveRiders(0,0);
					moving = false;
				}
			}
			
		}
    }
    
    private void moveElevator(int direction, int speed) {
    	// direction only picks the sign: speed 5 gives +5 going up and -5 going down, and that
    	// amount is added to each rider's y.
    	if (direction == 1) velocity[1] = speed * 1;
    	else velocity[1] = -speed * 1;
		moveRiders(direction, velocity[1]);   
    }

	private void moveRiders(int direction, int velocity) {
		// Walks backwards so that removeElementAt(i) never shifts an unvisited rider into slot i.
		for (int i=riders.size()-1; i>=0; i--) {
			Entity entity = (Entity) riders.elementAt(i);
			if (!theLocale.isEntityInEntity(this, entity)) {
				riders.removeElementAt(i);	
			} else {
				// Reuses the position array, overwriting the elevator coordinates read in update;
				// update reads them again on its next call.
				entity.getPosition(position); 
				position[1] += velocity;
				entity.setPosition(position);
			}
		}
	}

    protected void processPropertyChange(Property prop, String oldValue) {
		String name = prop.getName();

		// Caches each watched value in its field before passing the change on to the base class.
		if (name.equals("maxHeight")) {
			maxHeight = prop.getInt(this);
		} else if (name.equals("minHeight")) {
			minHeight = prop.getInt(this);
		} else if (name.equals("speed")) {
			speed = prop.getInt(this);
		} else if (name.equals("bottom")) {
			bottom = prop.getBoolean(this);
		}
		super.processPropertyChange(prop, oldValue);
    }

}
