package muse.game.entity;

import muse.client.panel.PanelManager;
import muse.entity.EntityBody;
import muse.entity.Property;
import muse.util.character.Skin;

/**
 * Card type entity.
 */
public class CardBody extends EntityBody {

	/**
	 * Set this to true if texture property was changed.
	 */
	private boolean coverDirty = false;

	/**
	 * Cover texture currently applied to the skin.
	 */
	private String appliedCover = "misc\\white.jpg";

	/**
	 * Media URL of the card.
	 */
	private String mediaURL = new String();

	/**
	 * Current card cover texture filename.
	 */
	private String cover = "misc\\white.jpg";

	/**
	 * Card offset
	 */
	private float[] offset = new float[3];

	public final void initialize() {

		super.initialize();

		getProperty("texture").setCallback(this);
		getProperty("texture").forceCallback();

		getProperty("mediaURL").setCallback(this);
		getProperty("mediaURL").forceCallback();

		getProperty("offset").setCallback(this);
		getProperty("offset").forceCallback();

	}

	/**
	 * Trigger panel display with self as media.
	 */
	public void requestTrigger(int triggerId, int triggerArg) {
		PanelManager.getInstance().showCardPanel(this);
	}

	/**
	 * Set internal parameters whenever a property is changed.
	 */
	protected void processPropertyChange(Property property,
			String oldValue) {

		String name = property.getName();

		if (name.equals("texture")) {
			cover = property.getString(this);
			coverDirty = true;

		} else if (name.equals("mediaURL")) {
			mediaURL = property.getString(this);
		} else if (name.equals("offset")) {
			// The values are copied into the existing offset array. getOffset hands out that same
			// array, so callers see later updates.
			property.getFloatArray(this, offset);
		}

		super.processPropertyChange(property, oldValue);
	}

	public String getMediaURL() {
		return mediaURL;
	}

	public String getCover() {
		return cover;
	}

	public float[] getOffset() {
		return offset;
	}

	public void skinBound(Skin skin) {
		super.skinBound(skin);
		// A newly bound skin starts from the white material. Resetting appliedCover tells the next
		// swap which texture to replace.
		appliedCover = "misc\\white.jpg";
		coverDirty = true;
	}

	/**
	 * Update cover texture if dirty flag is set.
	 */
	public final void update(long milis) {
		super.update(milis);

		if (coverDirty)
		{
			Skin skin = getSkin();
			// While no skin is bound, the flag is dropped. skinBound sets it again later.
			if (skin != null)
			{
				// If the swap fails, appliedCover keeps the old name. The flag is still cleared,
				// so nothing retries until the cover or skin changes again.
				if (skin.swapMaterialTexture(appliedCover, cover))
				{
					appliedCover = cover;
				}
			}
			coverDirty = false;
		}

	} // update()
}
