/*
 * Draws regular geometry by binding a base texture on one texture unit and a lightmap on a second,
 * then issuing a packed or plain element draw chosen by static Shader state. setup resets the
 * texture cache that drawRegularGeometry uses to skip base-texture binds that would repeat the
 * last one.
 */
package muse.renderer;

import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.locale.LocaleData;
import muse.util.DebugLog;

class DxGeometryRenderer implements GeometryRenderer {

    private DmglWindow window;

    /**
     * Last texture ID bound on unit 0; -1 matches no texture, so the next draw always binds.
     */
    private int boundTexture = -1;

    private LocaleData locale;

    public DxGeometryRenderer(DmglWindow window, LocaleData locale) {
        this.window = window;
        this.locale = locale;

        DebugLog.printLine("GR_dx: startup");
    }

    // REGULAR

    public final void setup() {
        boundTexture = -1;
    }

    public final void cleanup() {}

    public final void drawRegularGeometry(Shader shader, int textureID, int lightmapID) {

        // texture unit 0 (GL_TEXTURE0_ARB), only rebound when the texture changes
        if (textureID != boundTexture) {
            window.activeTextureARB(GL.GL_TEXTURE0_ARB);
            boundTexture = textureID;
            window.bindTexture(GL.GL_TEXTURE_2D, textureID);
        }

        // lightmap on texture unit 1 (GL_TEXTURE1_ARB)
        window.activeTextureARB(33985);
        window.bindTexture(GL.GL_TEXTURE_2D, lightmapID);

        // Face data comes from Shader's static fields, not from the shader argument.
        if (Shader.usePackedFaceList) {
            window.drawPackedInterleavedElements(Shader.faceStart, Shader.faceCount, Shader.isAlpha);
        }
        else {
            window.drawInterleavedElements(Shader.faceCount, Shader.faceList);
        }
    }

    public final void drawRegularGeometry(Shader shader, int lightmapID) {
        // The white texture means only the lightmap shades these faces.
        drawRegularGeometry(shader, TextureManager.getWhiteTextureId(), lightmapID);
    }

    public final void setLayer(int layer) {

    }

    public final void setLayer(int layer, float[] planeEQ) {
    }

    public final void useOnlyLayer(int layer, float[] planeEQ) {

    }
}
