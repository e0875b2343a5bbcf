/*
 * Two-unit renderer: unit 0 (GL_TEXTURE0_ARB) holds the base texture and unit 1 (33985) the
 * lightmap. setup() switches unit 1's coordinate array and texturing on and cleanup() switches
 * them off; in between, setLayer and useOnlyLayer pick which unit later texture calls affect. Each
 * draw rebinds the base on unit 0 only when it changed, binds the lightmap on unit 1, then draws
 * the triangles described by Shader's static fields.
 */
package muse.renderer;

import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.locale.LocaleData;
import muse.util.DebugLog;

/**	Hardware geometry renderer for multi-texture (diffuse + lightmap) surfaces
 *	GL value used: 33985 = GL_TEXTURE1_ARB
 *
 */
class GR_shader implements GeometryRenderer {
    private DmglWindow window;
    private LocaleData locale;
    /**
     * Texture last bound on unit 0; -1 matches no id, so setup() resetting it forces the next draw
     * to bind.
     */
    private int boundTexture = -1;
    
    public GR_shader(DmglWindow window, LocaleData locale) {
        this.window = window;
        this.locale = locale;
        
        // Unit 0's coordinate array is switched on once here; cleanup() then leaves unit 1 off and
        // both active-unit selectors on unit 0.
        window.clientActiveTextureARB(GL.GL_TEXTURE0_ARB);
        window.enableClientState(GL.GL_TEXTURE_COORD_ARRAY);
        cleanup();
        
        DebugLog.printLine("GR_shader: startup");
    }
    
    // set all the states that we need ===========================================
    public final void setup() {
        window.clientActiveTextureARB(33985);
        window.enableClientState(GL.GL_TEXTURE_COORD_ARRAY);
        window.activeTextureARB(33985);
        window.enable(GL.GL_TEXTURE_2D);
        // Leaves the server-side active unit on 0 while the client-side selector stays on unit 1.
        window.activeTextureARB(GL.GL_TEXTURE0_ARB);
        boundTexture = -1;
    }
    

    // select and enable a specific texture
    public final void setLayer(int layerNum) {
        
        // Layers 0 and 2 share unit 0, layers 1 and 3 share unit 1; any other number changes
        // nothing.
        switch (layerNum) {
            case 2:
            case 0:
                window.clientActiveTextureARB(GL.GL_TEXTURE0_ARB);
                window.activeTextureARB(GL.GL_TEXTURE0_ARB);
                break;
            case 3:
            case 1:
                window.clientActiveTextureARB(33985);
                window.activeTextureARB(33985);
                break;
        }
    }
    
    // enable layer and point texCoord to texCoords
    public final void setLayer(int layer, float[] texCoords) {
        
        switch (layer) {
            case 2:
            case 0:
                window.clientActiveTextureARB(GL.GL_TEXTURE0_ARB);
                window.enableClientState(GL.GL_TEXTURE_COORD_ARRAY);
                window.activeTextureARB(GL.GL_TEXTURE0_ARB);
                // Two floats per vertex, tightly packed (stride 0).
                window.texCoordPointer(2, GL.GL_FLOAT, 0, texCoords);
                window.enable(GL.GL_TEXTURE_2D);
                break;
            case 3:
            case 1:
                window.clientActiveTextureARB(33985);
                window.enableClientState(GL.GL_TEXTURE_COORD_ARRAY);
                window.activeTextureARB(33985);
                window.texCoordPointer(2, GL.GL_FLOAT, 0, texCoords);
                window.enable(GL.GL_TEXTURE_2D);
                break;
        }
    }
    
    // turn off all other layers and only utilize this one layer
    public final void useOnlyLayer(int layer, float[] texCoords) {
        // For layers 0/2, unit 1 is switched off and unit 0 on; for layers 1/3 only the selection
        // and coordinate pointer change, so unit 0 stays as it was.
        switch (layer) {
            case 2:
            case 0:
                window.clientActiveTextureARB(33985);
                window.disableClientState(GL.GL_TEXTURE_COORD_ARRAY);
                window.activeTextureARB(33985);
                window.disable(GL.GL_TEXTURE_2D);
                window.clientActiveTextureARB(GL.GL_TEXTURE0_ARB);
                window.activeTextureARB(GL.GL_TEXTURE0_ARB);
                window.enable(GL.GL_TEXTURE_2D);
                window.texCoordPointer(2, GL.GL_FLOAT, 0, texCoords);
                break;
            case 3:
            case 1:
                window.clientActiveTextureARB(33985);
                window.activeTextureARB(33985);
                window.texCoordPointer(2, GL.GL_FLOAT, 0, texCoords);
                break;
        }
    }
    
    // draw vertexList using remaining layers.
    public final void drawRegularGeometry(Shader shader, int baseTexture, int lightmapTexture) {
        
        // Unit 0 takes lmTexCoord as its coordinates; when it is null the pointer set earlier is
        // kept.
        if (Shader.lmTexCoord != null) {
            window.clientActiveTextureARB(GL.GL_TEXTURE0_ARB);
            window.texCoordPointer(2, GL.GL_FLOAT, 0, Shader.lmTexCoord);
        }
        
        window.clientActiveTextureARB(33985);
        window.activeTextureARB(33985);
        
        // Example: two draws with base 7 bind 7 on unit 0 once, while the lightmap is bound on
        // unit 1 on both; the active unit is stepped back to 1 before that bind.
        if (baseTexture != boundTexture) {
            window.activeTextureARB(GL.GL_TEXTURE0_ARB);
            boundTexture = baseTexture;
            window.bindTexture(GL.GL_TEXTURE_2D, baseTexture);
            window.activeTextureARB(33985);
        }
        
        window.bindTexture(GL.GL_TEXTURE_2D, lightmapTexture);
        
        if (Shader.usePackedFaceList)
            window.drawPackedIntElements(GL.GL_TRIANGLES, Shader.faceStart, Shader.faceCount);
        else
            window.drawElements(GL.GL_TRIANGLES, Shader.faceCount, GL.GL_UNSIGNED_SHORT, Shader.faceList);
    }
    
    // draw vertexList using remaining layers, with a white second texture
    public final void drawRegularGeometry(Shader shader, int texID) {
        // The single texture goes to unit 0 as the base, with the white texture in the lightmap
        // slot.
        drawRegularGeometry(shader, texID, TextureManager.getWhiteTextureId());
    }
    
    // restore all the states to how they need to be ============================
    public final void cleanup() {
        // Undoes setup(), ending with both selectors on unit 0, the state setup() expects to start
        // from.
        window.clientActiveTextureARB(33985);
        window.disableClientState(GL.GL_TEXTURE_COORD_ARRAY);
        window.activeTextureARB(33985);
        window.disable(GL.GL_TEXTURE_2D);
        window.activeTextureARB(GL.GL_TEXTURE0_ARB);
        window.clientActiveTextureARB(GL.GL_TEXTURE0_ARB);
    }
}
