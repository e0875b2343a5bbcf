/*
 * Geometry renderer for one texture and no lightmap: its setup, cleanup and layer hooks change no
 * GL state, and drawing binds just the given texture, ignoring the base texture argument, then
 * issues triangles from the geometry that Shader's static fields describe.
 */
package muse.renderer;

import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.locale.LocaleData;
import muse.util.DebugLog;

/**	Hardware geometry renderer for single textured geometry with no lightmaps
 *
 */
class GR_nol_shader implements GeometryRenderer
{
	private DmglWindow window;
	private LocaleData locale;

	public GR_nol_shader(DmglWindow window, LocaleData locale)
	{
		this.window = window;
		this.locale = locale;

		DebugLog.debugPrint("GR_nol_shader: startup");
	}

	public final void setup()
	{
		if (Shader.vertex != null) {}
		if (Shader.texCoord != null) {}
	}

	public final void useOnlyLayer(int layer, float[] texCoords)
	{
	}
	
	public final void setLayer(int layer) {
	}

	public final void setLayer(int layer, float[] texCoords)
	{
	}

	public final void cleanup()
	{
	}

	public final void drawRegularGeometry(Shader shader, int baseTexture, int texture)
	{
		window.bindTexture(GL.GL_TEXTURE_2D, texture);
		// Shader.setFaceCount and setCellFaceData select the packed faceStart/faceCount range;
		// setFaceInfo selects the char index array faceList.
		if (Shader.usePackedFaceList)
			window.drawPackedIntElements(GL.GL_TRIANGLES, Shader.faceStart, Shader.faceCount);
		else
			window.drawElements(GL.GL_TRIANGLES, Shader.faceCount, GL.GL_UNSIGNED_SHORT, Shader.faceList);
	}

	public final void drawRegularGeometry(Shader shader, int texID)
	{
		drawRegularGeometry(shader, TextureManager.getWhiteTextureId(), texID);
	}
}
