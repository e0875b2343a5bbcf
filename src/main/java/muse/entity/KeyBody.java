package muse.entity;

/**
 * Key Body
 *
 */
public class KeyBody extends EntityBody {

	/**
	 * Forwards the keyTrigger event to the target's mind.
	 * The event is only forwarded if the target is an instance of Lockable
	 * and if the target is not already open.
	 */
	public void requestTrigger(int count, int flags) {
		TargetFinder finder = ((LocaleBody)theLocale).getTarget();
		if (finder.isTargetValid()) {
			if (finder.getTargetEntity() instanceof Lockable) {
				if (!finder.getTargetEntity().getPropertyBool("isOpen")) {
					// The mind is queried only when the target is valid, Lockable and not open.
					// Otherwise the trigger is dropped without notice.
					queryMind(finder.getTargetEntityName());
				}
			}
		}
	}

}
