package muse.server.ai;

import java.util.ArrayList;
import java.util.List;

import muse.entity.Entity;
import muse.entity.LocaleCore;
import muse.entity.WorldEvent;
import muse.locale.Collision;
import muse.math.Vector3;
import muse.server.a.behavior.Behavior;
import muse.util.WorldEventListener;

/**
 * Base class for sensor sub-Behaviours that are updated each tick and may send WorldEvents.
 */
public abstract class AbstractSensor implements WorldEventListener {
	protected LocaleCore locale;
	/** The sub-Behaviour's parent. */
	protected Behavior behaviour;
	/** The <code>Entity</code> that this sub-Behaviour is associated with. */
	protected Entity entity;
	private boolean enabled = true;
	/** States of the parent Behaviour that pass the filter; <code>null</code> means all states. */
	protected int[] entityIDs;
	protected float radius;
	protected float range;
	protected float threshold;
	protected long intervalMs = 200L;
	protected long lastTickTime;
	/** Names of Entities that are looked up on attach. */
	protected List entityNames;
	/** The Entities found for <code>entityNames</code>. */
	protected List entities;
	/** A repository for storing computed arrays of 3 places of floating point variables. */
	protected float[] tmpPos = new float[3];
	/** A repository for storing computed arrays of 3 places of floating point variables. */
	protected float[] tmpPos2 = new float[3];
	/** A repository for storing computed arrays of 3 places of floating point variables. */
	protected float[] tmpDir = new float[3];
	protected Vector3 matrix = new Vector3();
	protected Vector3 matrix2 = new Vector3();
	protected Collision tmpTransform = new Collision();
	protected List pending;

	/**
	 * @param entity, the <code>Entity</code> that this sub-Behaviour is associated with.
	 * @param locale, the current game world level.
	 * @param entityIDs, the parent states to react in, can be <code>null</code>
	 * @param entityNames, subclasses can use these for lookups
	 */
	public void attach(Entity entity, LocaleCore locale, int[] entityIDs, List entityNames) {
		// entityIDs may be null, and then every parent state passes matchesEntityFilter.
		this.entity = entity;
		this.locale = locale;
		this.entityIDs = entityIDs;
		this.entityNames = entityNames;
		// Resolve the named Entities
		if (this.entityNames != null) {
			this.entities = new ArrayList();
			// Names are resolved once, at attach. Every name adds one entry, so entities stays
			// index-aligned with entityNames.
			for (int i = 0; i < this.entityNames.size(); i++) {
				String entityName = (String) this.entityNames.get(i);
				Entity namedEntity = this.locale.getEntityByName(entityName);
				this.entities.add(namedEntity);
			}
		}
	}

	public void detach(boolean unloading) {
		setEnabled(true);
		entity = null;
		entityIDs = null;
		if (entityNames != null) {
			// This clears the very list passed to attach, so the caller's list is emptied too.
			entityNames.clear();
		}
		entityNames = null;
		if (entities != null) {
			entities.clear();
		}
		entities = null;
		// This must run before locale is cleared; a second detach throws NullPointerException
		// here.
		locale.unregisterForAllEvents(this);
		locale = null;
		behaviour = null;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isEnabled() {
		return (enabled);
	}

	public void handleWorldEvent(WorldEvent event) {}

	public int getListenerEID() {
		return (0);
	}

	public void getWorldEventListenerPosition(float[] pos) {
	}

	public abstract String getName();

	/** True if no filter is set or the parent Behaviour's state is listed in <code>entityIDs</code>. */
	protected boolean matchesEntityFilter() {
		boolean flag = false;
		if (entityIDs != null) {
			for (int i = 0; (i < entityIDs.length) && !flag; i++) {
				// behaviour must be set when entityIDs is non-null, or this throws
				// NullPointerException.
				if (behaviour.getState() == entityIDs[i]) {
					flag = true;
				}
			}
		}
		else {
			flag = true;
		}
		return (flag);
	}

	public abstract void update(long gameTime);

	/**
	 * Sends a WorldEvent of type 27 from our Entity.
	 */
	protected void sendWorldEvent(int eventType, boolean visionStatus, int range, String targetName) {
		// Event format: paramA is 1 or 0 for visionStatus, paramB the range, paramG our name,
		// paramH the target name.
		WorldEvent event = locale.getEmptyWorldEvent(27, eventType);
		event.producerEID = entity.getEntityID();
		if (visionStatus) {
			event.paramA = 1;
		}
		else {
			event.paramA = 0;
		}
		event.paramB = range;
		event.paramG = entity.getEntityName();
		event.paramH = targetName;
		locale.disperseWorldEvent(event);
	}

} // end AbstractSensor
