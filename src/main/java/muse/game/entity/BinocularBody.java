/*
 * Client-side body of a binocular item. It binds the glass overlay texture, keeps a reference to
 * the entity that holds it, steps through the zoom magnifications, and turns the holder's yaw into
 * a heading and a compass name. initialize hooks and forces the property callbacks, then resolves
 * the holder from parentEID and loads the direction names. The texture itself is bound later, in
 * update, when textureDirty is set. Inventory actions 5 and 6 re-resolve the holder, because
 * getDirection and getCompassDirection read its rotation.
 */
package muse.game.entity;

import muse.entity.Entity;
import muse.entity.EntityBody;
import muse.entity.LocaleBody;
import muse.entity.Property;
import muse.entity.ZoomInterface;
import muse.entity.event.Event;
import muse.entity.event.InventoryEvent;

/**
 * BinocularBody type entity.
 *
 */
public final class BinocularBody extends EntityBody implements ZoomInterface {

	/**
	 * Zoom magnifications.
	 */
	public short[] zooms = { 40, 10 };

	/**
	 * Current zoom values.
	 */
	private int zoomIndex = 0;
	/**
	 * Direction in which cycleZoom is walking the zooms array; it flips at either end.
	 */
	private boolean zoomingIn = true;
	/**
	 * Index of the level that cycleZoom last returned; -1 means unzoomed, so getZoom reports -1.
	 */
	private int lastZoomIndex = -1;
	/**
	 * Reused buffer that the holder's getRotation fills; only element 1, the yaw, is read.
	 */
	private float[] rotation = new float[3];

	/**
	 * Both tables have 16 entries, one for each 22.5-degree sector, indexed by
	 * getCompassDirection.
	 */
	private String[] longDirectionNames;
	private String[] shortDirectionNames;

	/**
	 * Mirrors the long_style property and chooses which name table getCompassDirection uses.
	 */
	private boolean longStyle;

	/**
	 * Stays -1 until update binds a texture, and returns to -1 if binoc_texture is empty.
	 */
	private int bindNumber = -1;

	/**
	 * Target range applied by nowCurrentItem while the local player holds the binoculars.
	 */
	private static final float zoomRange = 300.0f;

	/**
	 * Set by processPropertyChange and cleared by update, so binding happens once per texture
	 * change.
	 */
	private boolean textureDirty = false;

	private Entity parentEntity;

	public void initialize() {
		// forceCallback runs processPropertyChange at once, so textureDirty and longStyle reflect
		// the current values before the first update.
		getProperty("binoc_texture").setCallback(this);
		getProperty("binoc_texture").forceCallback();
		getProperty("long_style").setCallback(this);
		getProperty("long_style").forceCallback();
		updateParentEntity();
		initDirectionNames();
		super.initialize();
	}

	/**
	 * Invoked by Locale just before the entity is removed. Drops the
	 * reference to the parent entity.
	 */
	public void destroyed() {
		parentEntity = null;
		super.destroyed();
	}

	/**
	 * Updates the parent entity to the current parent of binoculars
	 */
	private final void updateParentEntity() {
		// Looks the holder up by the id stored in parentEID.
		parentEntity = localeCore.getEntity(getPropertyInt("parentEID"));
	}

	public void processEntityEvent(Event e) {

		switch (e.type) {
		case Event.INVENTORY: // inventory event
			switch (((InventoryEvent) e).action) {
			// Actions 5 and 6 refresh the cached holder before the event is forwarded; any other
			// inventory action is forwarded unchanged.
			case 5:
				updateParentEntity();
				super.processEntityEvent(e);
				return;
			case 6:
				updateParentEntity();
				super.processEntityEvent(e);
				return;
			}
			super.processEntityEvent(e);
			return;
		default:

			super.processEntityEvent(e);
			break;
		}
	}

	public void update(long milis)
	{
		if (textureDirty)
		{
			String tmp = getPropertyString("binoc_texture");

			// An empty texture name sets bindNumber to -1, meaning no glass texture.
			if (tmp.length() > 0) {
				bindNumber = theLocale.getBoundTexture(tmp,
						33);
			} else {
				bindNumber = -1;
			}
			// Cleared after binding, so later frames skip the lookup until binoc_texture changes
			// again.
			textureDirty = false;
		}
	}

	protected void processPropertyChange(muse.entity.Property property,
			String oldValue) {

		if (property.getName().equals("binoc_texture")) {
			// Only flags the change; update does the texture binding on the next frame.
			textureDirty = true;
		}
		if (property.getName().equals("long_style")) {
			longStyle = property.getBoolean(this);
		}

		super.processPropertyChange(property, oldValue);
	} // processPropertyChange()

	public boolean isVisible() {
		return true;
	}

	/**
	 * Changes current item zoom to the next predefined level.
	 */
	public final short cycleZoom() {

		if (zooms == null) {
			return 0;
		}

		// With zooms {40, 10}, successive calls return 40 (index 0→1), 10 (index 2 hits the end
		// and drops to 0), 40 (index 0→-1), and then -1 (index -1→-2, which resets). The cycle
		// then starts again.
		lastZoomIndex = zoomIndex;

		if (zoomingIn) {
			zoomIndex++;

			// Stepping two back from the length puts the next returned level one below the last,
			// so the top level is not shown twice.
			if (zoomIndex == zooms.length) {
				zoomingIn = false;
				zoomIndex -= 2;
			}

		} else {
			zoomIndex--;

			// -2 is reached only on the call after index 0 was returned; that call resets to the
			// initial state and reports -1, meaning unzoomed.
			if (zoomIndex == -2) {
				zoomingIn = true;
				zoomIndex = 0;
				lastZoomIndex = -1;
				return -1;
			}
		}

		// Returns the level the index pointed at before this step, so zoomIndex always names the
		// next level to show.
		return zooms[lastZoomIndex];

	}

	/**
	 * Retrieves current item zoom.
	 */
	public final short getZoom() {
		if (zooms == null) {
			return 0;
		} else if (lastZoomIndex != -1) {
			return zooms[lastZoomIndex];
		} else {
			return -1;
		}
	}

	/**
	 * Resets the zoom cycle.
	 */
	public void resetZoom() {
		zoomingIn = true;
		zoomIndex = 0;
		lastZoomIndex = -1;
	}

	/**
	 * Gets current direction of view.
	 */
	public final float getDirection() {

		// Throws if the holder could not be resolved or was cleared by destroyed.
		parentEntity.getRotation(rotation);

		// Reverses and shifts the yaw by 180: a yaw of 0 gives 180 and a yaw of 90 gives 90. The
		// result is non-negative as long as the yaw is at most 540.
		return (360 + 180 - rotation[1]) % 360;

	}

	/**
	 * Initializes the long and short compass direction names.
	 */
	private void initDirectionNames() {
		// North owns sectors 0 and 15, so it covers 337.5 to 22.5 degrees. Each other name owns
		// two neighbouring sectors; for example, north-east covers sectors 1 and 2, which is 22.5
		// to 67.5 degrees.
		longDirectionNames = new String[16];
		shortDirectionNames = new String[16];

		longDirectionNames[0] = getString("BINOCULAR_NORTH_L");
		longDirectionNames[1] = getString("BINOCULAR_NORTH_EAST_L");
		longDirectionNames[2] = getString("BINOCULAR_NORTH_EAST_L");
		longDirectionNames[3] = getString("BINOCULAR_EAST_L");
		longDirectionNames[4] = getString("BINOCULAR_EAST_L");
		longDirectionNames[5] = getString("BINOCULAR_SOUTH_EAST_L");
		longDirectionNames[6] = getString("BINOCULAR_SOUTH_EAST_L");
		longDirectionNames[7] = getString("BINOCULAR_SOUTH_L");
		longDirectionNames[8] = getString("BINOCULAR_SOUTH_L");
		longDirectionNames[9] = getString("BINOCULAR_SOUTH_WEST_L");
		longDirectionNames[10] = getString("BINOCULAR_SOUTH_WEST_L");
		longDirectionNames[11] = getString("BINOCULAR_WEST_L");
		longDirectionNames[12] = getString("BINOCULAR_WEST_L");
		longDirectionNames[13] = getString("BINOCULAR_NORTH_WEST_L");
		longDirectionNames[14] = getString("BINOCULAR_NORTH_WEST_L");
		longDirectionNames[15] = getString("BINOCULAR_NORTH_L");

		shortDirectionNames[0] = getString("BINOCULAR_NORTH_S");
		shortDirectionNames[1] = getString("BINOCULAR_NORTH_EAST_S");
		shortDirectionNames[2] = getString("BINOCULAR_NORTH_EAST_S");
		shortDirectionNames[3] = getString("BINOCULAR_EAST_S");
		shortDirectionNames[4] = getString("BINOCULAR_EAST_S");
		shortDirectionNames[5] = getString("BINOCULAR_SOUTH_EAST_S");
		shortDirectionNames[6] = getString("BINOCULAR_SOUTH_EAST_S");
		shortDirectionNames[7] = getString("BINOCULAR_SOUTH_S");
		shortDirectionNames[8] = getString("BINOCULAR_SOUTH_S");
		shortDirectionNames[9] = getString("BINOCULAR_SOUTH_WEST_S");
		shortDirectionNames[10] = getString("BINOCULAR_SOUTH_WEST_S");
		shortDirectionNames[11] = getString("BINOCULAR_WEST_S");
		shortDirectionNames[12] = getString("BINOCULAR_WEST_S");
		shortDirectionNames[13] = getString("BINOCULAR_NORTH_WEST_S");
		shortDirectionNames[14] = getString("BINOCULAR_NORTH_WEST_S");
		shortDirectionNames[15] = getString("BINOCULAR_NORTH_S");
	}

	/**
	 * Gets current direction name of view.
	 */
	public final String getCompassDirection() {

		parentEntity.getRotation(rotation);

		// A yaw of 100 gives a heading of 80; 80 / 22.5 = 3.55, which truncates to sector 3, east.
		// The float cast truncates, so a heading just under 360 still lands in sector 15.
		final short section = (short) (((360 + 180 - rotation[1]) % 360) / 22.5f);

		if (longStyle) {
			return longDirectionNames[section];
		}

		return shortDirectionNames[section];
	}

	/**
	 * Returns the binocular first person view type.
	 */
	public int getFirstPersonViewType() {
		return 3;
	}

	/**
	 * Return the bind number for the Binocular glass overlay texture or -1 if
	 * no glass texture.
	 */
	public final int getBinocularBindNumber() {
		return bindNumber;
	}

	public void nowCurrentItem(boolean add) {
		// Acts only when the holder is the local player. add true widens the target range to
		// zoomRange; add false restores the default range.
		if (getPropertyInt("parentEID") == ((LocaleBody) theLocale).getPlayer()
				.getEntityID()) {
			if (add) {
				((LocaleBody) theLocale).getTarget().setRange(zoomRange);
			} else {
				((LocaleBody) theLocale).getTarget().restoreDefaultRange();
			}
		}
	}
}
