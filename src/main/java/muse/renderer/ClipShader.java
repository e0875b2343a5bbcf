/*
 * Clip-surface shader, flagged CLIP and NOMARKS with elasticity 0.5, that draws its geometry with
 * blending on, a white base and the clip texture in the lightmap slot, and returns without drawing
 * while hidden is true.
 */
package muse.renderer;

import muse.jni.dmgl.GL;

/**	Renders clip geometry blended with the clip texture
 *
 */
public class ClipShader extends Shader {
    
    private int clipTexture;
    private boolean hidden = true;
    
    public ClipShader() {
        setSurfaceParam(CLIP, true);
        setSurfaceParam(NOMARKS, true);
        elasticity = .5f;
    }
    
    void render(int textureID, int lightmapID) {
        if (hidden)
            return;
        
        // Looked up on first draw and cached; a result of 0 makes the lookup run again on the next
        // render.
        if (clipTexture == 0)
            clipTexture = textureManager.lookupInt("misc/clip.png", 48);
        gl.enable(GL.GL_BLEND);
        renderGeometry(TextureManager.getWhiteTextureId(), clipTexture);
        gl.disable(GL.GL_BLEND);
    }
    
    void setHidden(boolean _hidden) {
        hidden = !_hidden;
    }
    
    public String toString() {
        return "ClipShader attached to: " + textureName;
    }
}
