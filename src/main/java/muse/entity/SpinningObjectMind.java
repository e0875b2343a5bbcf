package muse.entity;

import muse.util.DebugLog;

/**
 * Mind for a spinning object. It declares the properties SpinningObjectBody reads and drives the
 * body's update.
 */
public class SpinningObjectMind extends EntityMind {
	
	/**
	 * Custom initialization code, which enables sound for the spinning
	 * object.
	 * 
	 * @param _locale
	 *                   The locale that owns the object.
	 */
	public void coreInitialize(Locale _locale) {
		super.coreInitialize(_locale);
		enableSound();
	}
	
	/**
	 * This method defines the custom PropertyInfo objects for instances of
	 * this class.
	 */
	public void initPropertyInfo() {
		super.initPropertyInfo();
	
		PropertyInfo tempProp = null;
		try {

			tempProp = new PropertyInfo("active", true);
			addPropertyInfo(tempProp, 1, 1, 0);
			// Seconds for one full turn, from 0 to Float.MAX_VALUE, default 1.
			tempProp = new PropertyInfo("duration", 0.0f,
					Float.MAX_VALUE, 1f);
			addPropertyInfo(tempProp, 1, 1, 0);
	
			// Limited to X, Y and Z, the only values SpinningObjectBody maps to an axis.
			tempProp = new PropertyInfo("rotationAxis", new String[] {
					"X", "Y", "Z" }, "Z");
			addPropertyInfo(tempProp, 1, 1, 0);
			tempProp = new PropertyInfo("direction", new String[] {
					"CW", "CCW" }, "CCW");
			addPropertyInfo(tempProp, 1, 1, 0);
			 tempProp = new PropertyInfo("soundname", "fire.wav");
			 addPropertyInfo(tempProp, 1, 1, 0);
		} catch (InvalidPropertyValueException ivpve) {
			DebugLog.warnWithException(
					"Invalid property information specified for entity "
							+ this.getEntityName(), ivpve);
	        }
	    }
		
	 /**
     * Overrides the <code>update</code>  method of
     * <code>EntityMind</code>.  This class ensures that its body is
     * updated along with the mind.
     * 
     * @param wt
     *            World time.
     */
    public void update(long wt) {
        super.update(wt);
        EntityBody bb = this.getBody();
       // The body's rotation only advances in its own update, so it is called on every mind update
       // with the same world time.
       bb.update(wt);
       
    }

}
