/*
 * Declares the render mode constants plus the view, capability and brightness calls;
 * CanvasRenderer implements them with fixed answers.
 */
package muse.renderer;

public interface RenderSettings {
    public final static int MODE_NONE = 1;
    public final static int MODE_OPENGL = 2;
    public final static int MODE_DIRECTX = 3;

    public RenderState getView();
    public boolean  supportsShaders();
    public int      getRenderMode();
    public boolean  isFullscreen();
    public boolean  isDebug();
    public void     setBrightness (float brightness);
}
