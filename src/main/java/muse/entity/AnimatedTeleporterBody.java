package muse.entity;

/**
 * Adds a second sound taken from soundname, played once on each doFx change, alongside the looped
 * sound of its parent.
 */
public class AnimatedTeleporterBody extends AnimatedObjectBody {

	private   int soundId2 = -7;

	/**
	 * This is called by the core to initialize this entity. This method is
	 * called by the coreInitialize() method to do sub-type specific
	 * initializations. This method is called from the locale's run thread, no
	 * the event handler's thread. It needs to be synchronized so that it can be
	 * ensured that no other core or gui activity will be posted for this entity
	 * at the time of this call. When the remoteInitialize() method is called,
	 * the primary initializations are complete and the gui layer interfacing
	 * can begin.
	 *
	 */
	public final void initialize() {
		super.initialize();
		getProperty("soundname").setCallback(this);
		getProperty("soundname").forceCallback();
		getProperty("doFx").setCallback(this);
	}


	/** Called to process a property change for this entity. */
	protected void processPropertyChange(Property prop, String postMessage) {

		String name = prop.getName();
		// startsWith also matches longer names that begin with soundname. super then handles an
		// exact soundname again, replacing the looped sound's id as well.
		if(name.startsWith("soundname")) {
			removeSound(soundId2);
			soundId2 = addSound(prop.getString(this).trim());
		}
		else if(name.equals("doFx")) {
			theLocale.playSound(soundId2);
		}
		super.processPropertyChange(prop, postMessage);
	}

}
