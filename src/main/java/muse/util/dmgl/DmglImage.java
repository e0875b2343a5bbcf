/*
 * Draws a widget as one textured quad covering its location and scaled size, using texture slot 0
 * while active and slot 1 while inactive. texCoords holds the four quad corners in the order (x,
 * y), (x+w, y), (x+w, y+h), (x, y+h) and can map a sub-rectangle of the texture. Before drawing,
 * the widget applies blending, a pulsing tint or a fixed foreground colour, and advances sliding;
 * afterwards it resets the colour to white.
 */
package muse.util.dmgl;

import muse.jni.dmgl.GL;

public class DmglImage extends DmglWidget {
	/**
	 * Sets only full-texture coordinates; no frame, textures or size are assigned.
	 */
	public DmglImage() {
		texCoords[0][0] = 0.0F;
		texCoords[0][1] = 0.0F;

		texCoords[1][0] = 1.0F;
		texCoords[1][1] = 0.0F;

		texCoords[2][0] = 1.0F;
		texCoords[2][1] = 1.0F;

		texCoords[3][0] = 0.0F;
		texCoords[3][1] = 1.0F;
	}

	public DmglImage(DmglFrame frame, String textureName) {
		super(frame, IMAGE);

		this.frame.add(this);

		addTexture(0, textureName);

		setSize(128, 64);

		texCoords[0][0] = 0.0F;
		texCoords[0][1] = 0.0F;

		texCoords[1][0] = 1.0F;
		texCoords[1][1] = 0.0F;

		texCoords[2][0] = 1.0F;
		texCoords[2][1] = 1.0F;

		texCoords[3][0] = 0.0F;
		texCoords[3][1] = 1.0F;
	}

	/**
	 * Loads the active texture into slot 0 and the inactive one into slot 1, matching ACTIVE_IMAGE
	 * and INACTIVE_IMAGE.
	 */
	public DmglImage(DmglFrame frame, String active, String inactive) {
		super(frame);

		addTexture(0, active);
		addTexture(1, inactive);

		activeTexture = active;

		this.frame.add(this);

		setSize(128, 64);

		texCoords[0][0] = 0.0F;
		texCoords[0][1] = 0.0F;

		texCoords[1][0] = 1.0F;
		texCoords[1][1] = 0.0F;

		texCoords[2][0] = 1.0F;
		texCoords[2][1] = 1.0F;

		texCoords[3][0] = 0.0F;
		texCoords[3][1] = 1.0F;
	}

	/**
	 * x0, y0, w and h select a texture sub-rectangle; e.g. 0.5, 0, 0.5, 1 maps the right half.
	 */
	public DmglImage(DmglFrame frame, String texName, float x0, float y0,
			float w, float h) {
		super(frame, IMAGE);

		this.frame.add(this);

		addTexture(0, texName);

		setSize(128, 64);

		texCoords[0][0] = x0;
		texCoords[0][1] = y0;

		texCoords[1][0] = (x0 + w);
		texCoords[1][1] = y0;

		texCoords[2][0] = (x0 + w);
		texCoords[2][1] = (y0 + h);

		texCoords[3][0] = x0;
		texCoords[3][1] = (y0 + h);
	}

	/**
	 * Uses the texture name only as the widget name and adds no texture, so draw uses the white
	 * texture whenever getTextureIndex gives -1.
	 */
	public DmglImage(String texName, DmglFrame frame) {
		super(frame, IMAGE);

		this.frame.add(this);

		setName(texName);

		texCoords[0][0] = 0.0F;
		texCoords[0][1] = 0.0F;

		texCoords[1][0] = 1.0F;
		texCoords[1][1] = 0.0F;

		texCoords[2][0] = 1.0F;
		texCoords[2][1] = 1.0F;

		texCoords[3][0] = 0.0F;
		texCoords[3][1] = 1.0F;
	}

	public void setTextureCoordinates(float x, float y, float w, float h) {
		texCoords[0][0] = x;
		texCoords[0][1] = y;

		texCoords[1][0] = (x + w);
		texCoords[1][1] = y;

		texCoords[2][0] = (x + w);
		texCoords[2][1] = (y + h);

		texCoords[3][0] = x;
		texCoords[3][1] = (y + h);
	}

	/**
	 * Writes x, y, width and height into coords, which needs at least four entries. Width and
	 * height are recovered as corner differences, so coordinates stored as (0.25, 0, 0.5, 1) come
	 * back unchanged.
	 */
	public void getTextureCoordinates(float[] coords) {
		coords[0] = texCoords[0][0];
		coords[1] = texCoords[0][1];
		coords[2] = (texCoords[1][0] - texCoords[0][0]);
		coords[3] = (texCoords[2][1] - texCoords[0][1]);
	}

	/**
	 * Replaces only slot 0, so the inactive texture stays the same.
	 */
	public void changeActiveTexture(String name) {
		addTexture(0, name);
		activeTexture = name;
	}

	public String getActiveTexture() {
		return activeTexture;
	}

	public void processStates() {
	}

	protected void resized() {
	}

	public int getActiveBindNumber() {
		return textures[0];
	}

	public void draw() {
		if (!isVisible()) {
			return;
		}

		int inactive;

		// Slot 0 when active, slot 1 when inactive.
		inactive = isActive() ? 0 : 1;

		textureIndex = getTextureIndex(inactive);

		if (textureIndex == -1) {
			textureIndex = frame.whiteBind;
		}

		if (blending)
			frame.window.enable(GL.GL_BLEND);
		else {
			frame.window.disable(GL.GL_BLEND);
		}

		// Blends from white toward the pulse colour by k; e.g. k 0.5 with pulseRed 0 gives red
		// 0.5, and k 0 leaves white. Pulsing takes precedence over a set foreground colour.
		if (pulsating) {
			float k = wave.getValue();

			frame.window.color(1.0F + k
					* (pulseRed - 1.0F), 1.0F + k * (pulseGreen - 1.0F), 1.0F
					+ k * (pulseBlue - 1.0F), 1.0F + k
					* (pulseAlpha - 1.0F));
		} else if (foregroundSet) {
			frame.window.color(foreground.red,
					foreground.green, foreground.blue,
					foreground.alpha);
		}

		if (sliding) {
			updateSliding();
		}

		frame.window
				.bindTexture(GL.GL_TEXTURE_2D, textureIndex);

		// Two triangles, corners 0-1-2 and 2-3-0, make up the quad.
		frame.window.begin(GL.GL_TRIANGLES);

		frame.window.texCoord(texCoords[0][0],
				texCoords[0][1]);
		frame.window.vertex((float) locationX, (float) locationY, 0.0D);

		frame.window.texCoord(texCoords[1][0],
				texCoords[1][1]);
		frame.window.vertex(
				(float) locationX + scaledWidth, (float) locationY, 0.0D);

		frame.window.texCoord(texCoords[2][0],
				texCoords[2][1]);
		frame.window.vertex((float) locationX
				+ scaledWidth, (float) locationY + scaledHeight, 0.0D);

		frame.window.texCoord(texCoords[2][0],
				texCoords[2][1]);
		frame.window.vertex((float) locationX
				+ scaledWidth, (float) locationY + scaledHeight, 0.0D);

		frame.window.texCoord(texCoords[3][0],
				texCoords[3][1]);
		frame.window.vertex((float) locationX,
				(float) locationY + scaledHeight, 0.0D);

		frame.window.texCoord(texCoords[0][0],
				texCoords[0][1]);
		frame.window.vertex((float) locationX, (float) locationY, 0.0D);

		frame.window.end();

		// Resets the colour so the tint does not carry over to later draws.
		frame.window.color(1.0F, 1.0F, 1.0F, 1.0F);
	}

	private int textureIndex;

	private String activeTexture = "";

	private float[][] texCoords = new float[4][2];

	public static final int ACTIVE_IMAGE = 0;

	public static final int INACTIVE_IMAGE = 1;
}
