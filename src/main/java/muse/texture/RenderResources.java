/*
 * Declares loading of textures and shaders from files, texture upload through a GlContext, and
 * label lookups.
 */
package muse.texture;

import muse.renderer.Shader;

public interface RenderResources
{
    public Texture2 loadTexture(String file);
    public int uploadTexture(GlContext context, Texture2 tex);

    public int lookupInt(String label, int defaultInt);
    public int lookupIndex(String label);

    public Shader loadShader(String file);
}
