/*
 * Holds a light body plus default diffuse and ambient colours for a window; setLight stores the
 * body and turns off the window's first fixed-function light.
 */
package muse.renderer;

import muse.entity.LightBody;
import muse.jni.dmgl.DmglWindow;

public class LightSource
{

    private float[] diffuse = { 1.0f, 1.0f, 1.0f, 1.0f };
    private float[] ambient = { 0.8f, 0.8f, 0.8f, 1.0f };
    private float[] position = new float[3];
    private float[] tmpColor = new float[4];
    private DmglWindow window;
    private LightBody light;
    private float[] direction = new float[3];

    public LightSource(final DmglWindow window)
    {
        this.window = window;
    }

    public final void setLight(final LightBody light)
    {
        this.light = light;
        window.disable(16384); // GL_LIGHT0
    }
}
