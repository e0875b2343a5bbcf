package muse.client.event;

import java.util.EventObject;

import muse.entity.Entity;

/**
 * ClientEntityEvent
 * 
 * Event about an entity on the client side, given either as the entity itself
 * or as its id.
 */
public class ClientEntityEvent extends EventObject {
	/**
	 * The type constants are not checked; any int is stored.
	 */
	public final static int TYPE_ADDED = 0;

	public final static int TYPE_REMOVED = 1;

	public final static int TYPE_UPDATED = 2;
	
	public final static int TYPE_MOVED = 3;
	
	private Entity entity;

	private int type;
	
	private int value;

	/**
	 * Create a new ClientEntityEvent
	 * @param type the event type
	 * @param entity the entity
	 * @param client the client itself
	 */
	public ClientEntityEvent(int type, Entity entity, Object client) {
		super(client);
		this.type = type;
		this.entity = entity;
	}

	/**
	 * Use this form when only the id is known; getEntity then returns null.
	 */
	public ClientEntityEvent(int type, int value, Object client) {
		super(client);
		this.type = type;
		this.value = value;
	}

	/**
	 * Get the event type
	 * @return the type
	 */
	public int getType() {
		return type;
	}
	
	/**
	 * Get the entity associated with the event
	 * @return the entity
	 */
	public Entity getEntity() {
		return entity;
	}
	
	/**
	 * Prefers the entity's own id; falls back to the stored value, which is 0 when the entity form
	 * was used.
	 */
	public int getEntityID(){
		if (entity != null) {
            return entity.getEntityID();
        } else {
            return value;
        }
	}

	public String toString(){

		String s = new String("ClientEntityEvent:-  type: "+type);

		// The entity name is added only when the event carries an entity.
		if(entity != null)
			s += " EntityName: "+entity.getEntityName();

		return s;

	}

}
