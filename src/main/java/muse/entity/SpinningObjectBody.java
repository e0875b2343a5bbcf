/*
 * Spins the entity about one axis at a steady rate while its "active" property is true, with an
 * optional looping sound. initialize registers callbacks for the duration, axis, sound, active and
 * direction properties and forces each once, so processPropertyChange fills the fields before
 * update runs. It then records the starting rotation and start time. update derives the angle from
 * the raw time elapsed since that start.
 */
package muse.entity;

import muse.util.TimeKeeper;

public class SpinningObjectBody extends EntityBody {

	private float[] baseRotation = new float[3];
	private float[] currentRotation = new float[3];
	private boolean isSpinning = false;
	private float durationSeconds;
	private long startTime;
	private int rotationAxisIndex;
	private float directionSign;
	/**
	 * -7 marks that no loop sound is registered.
	 */
	private int loopSoundId = -7;

	public void initialize() {

		super.initialize();
		getProperty("duration").setCallback(this);
		getProperty("duration").forceCallback();
		getProperty("rotationAxis").setCallback(this);
		getProperty("rotationAxis").forceCallback();
		getProperty("soundname").setCallback(this);
		getProperty("soundname").forceCallback();
		getProperty("active").setCallback(this);
		getProperty("active").forceCallback();
		getProperty("direction").setCallback(this);
		getProperty("direction").forceCallback();
		getRotation(baseRotation);
		startTime = TimeKeeper.getRawTime();

	}

	public void update(long wt) {
		super.update(wt);
		// A zero duration is skipped because the fraction would divide by zero.
		if (isSpinning && durationSeconds != 0) {
			long deltaT = TimeKeeper.getRawTime() - startTime;

			// fraction of a full turn completed since start
			float rotFrac = deltaT / (1000 * durationSeconds);
			currentRotation[0] = baseRotation[0];
			currentRotation[1] = baseRotation[1];
			currentRotation[2] = baseRotation[2];
			// The angle replaces the base value on the chosen axis. With duration 4 and 1000 ms
			// elapsed, rotFrac is 0.25, giving 90 degrees, or -90 for CW.
			currentRotation[rotationAxisIndex] = (360.0f) * rotFrac
					* directionSign;
			this.setRotation(currentRotation);
		}
	}

	protected void processPropertyChange(Property p, String newValue) {
		String name = p.getName();
		if (name.equals("active")) {
			isSpinning = p.getBoolean(this);
			theLocale.playSoundLoop(loopSoundId, isSpinning);
		} else if (name.startsWith("soundname")) {
			removeSound(loopSoundId);
			// Reset first so that a blank name leaves no sound registered.
			loopSoundId = -7;

			String value = p.getString(this).trim();
			if (value.length() > 0) {
				loopSoundId = addSound(value);
				theLocale.playSoundLoop(loopSoundId, isSpinning);
			}
		} else if (name.equals("duration")) {
			durationSeconds = p.getFloat(this);
		} else if (name.equals("direction")) {

			// Any value other than CW, including CCW, spins with a positive sign.
			if (p.getString(this).toUpperCase().equals("CW")) {
				directionSign = -1.0f;
			} else {
				directionSign = 1.0f;
			}
		} else if (name.equals("rotationAxis")) {
			String axis = p.getString(this).toUpperCase();
			if (axis.equals("Z")) {
				rotationAxisIndex = 2;
			} else if (axis.equals("Y")) {
				rotationAxisIndex = 1;
			} else if (axis.equals("X")) {
				// An unrecognised axis keeps the previous index.
				rotationAxisIndex = 0;
			}
		}

		super.processPropertyChange(p, newValue);
	}

}
