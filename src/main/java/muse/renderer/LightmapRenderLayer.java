package muse.renderer;

import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.locale.LocaleData;
import muse.util.DebugLog;

/**
 * Draws geometry with lightmap texture coordinates only, all on texture unit 0.
 */
class LightmapRenderLayer implements GeometryRenderer {	
	private DmglWindow window;
	private LocaleData localeData;

	public LightmapRenderLayer(DmglWindow window, LocaleData localeData)
	{
		this.window = window;
		this.localeData = localeData;

		DebugLog.debugPrint("GR_lightmap: startup");
	}

	public final void setup()
	{
		// Reads Shader's static buffers, so these must be filled for the current geometry before
		// drawing.
		window.vertexFloatPointer(3, GL.GL_FLOAT, 0, Shader.vertex);
		window.texCoordPointer(2, GL.GL_FLOAT, 0, Shader.lmTexCoord);
	}

	public final void drawRegularGeometry(Shader shader, int textureId, int atFlags)
	{
		// Enable use of lightmap on render unit 0
		window.texCoordPointer(2, GL.GL_FLOAT, 0, Shader.lmTexCoord);

		// Poly are lighted with this texture
		window.bindTexture(GL.GL_TEXTURE_2D, textureId);

		// Render all the faces in this geo
		if (Shader.usePackedFaceList)
		{
			window.drawPackedIntElements(GL.GL_TRIANGLES, Shader.faceStart, Shader.faceCount);
		} else
		{
			window.drawElements(GL.GL_TRIANGLES, Shader.faceCount, GL.GL_UNSIGNED_SHORT, Shader.faceList);
		}
	}

	public final void drawRegularGeometry(Shader shader, int atFlags)
	{
		// With no texture given, it lights with the white texture, which is -1 until
		// TextureManager.init has run.
		drawRegularGeometry(shader, TextureManager.getWhiteTextureId(), atFlags);
	}

	public final void useOnlyLayer(int stage, float[] mat)
	{
	}

	public final void setLayer(int stage, float[] mat)
	{
		// Every stage selects unit 0 with lightmap coordinates, so diffuse and lightmap stages
		// share one coordinate set.
		switch (stage)
		{
		case 0:
		case 2:
			// use buffered texcoords for the diffuse map
			window.clientActiveTextureARB(GL.GL_TEXTURE0_ARB);
			window.texCoordPointer(2, GL.GL_FLOAT, 0, Shader.lmTexCoord);
			break;

		case 1:
		case 3:
			// use buffered texcoords for the lightmap
			window.clientActiveTextureARB(GL.GL_TEXTURE0_ARB);
			window.texCoordPointer(2, GL.GL_FLOAT, 0, Shader.lmTexCoord);
			break;
		}
	}

	public final void setLayer(int stage)
	{
		switch (stage)
		{
		case 0:
		case 2:
			// use buffered texture coordinates for the diffuse map
			window.clientActiveTextureARB(GL.GL_TEXTURE0_ARB);
			break;

		case 1:
		case 3:
			// use buffered texture coordinates for the lightmap
			window.clientActiveTextureARB(GL.GL_TEXTURE0_ARB);
			break;
		}
	}

	public final void cleanup()
	{
		// shutdown routine (nothing to do)
	}

}
