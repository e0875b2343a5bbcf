/*
 * Extends Shader so that, while the inherited enable flag is set, render draws the face range
 * itself using up to three ShaderLayer textures instead of calling Shader.render. Layers are
 * collected by addLayer, share one scroll speed through setUVScrollSpeed and advance through
 * reset. All of these walk indices 0 to layerCount-1, so the layer array is filled in order from
 * index 0. When enable is false, addLayer ignores layers and render falls back to the inherited
 * path.
 */
package muse.renderer;

import muse.jni.dmgl.GL;
import muse.util.Log;

/**
 * A Shader that renders up to three added layers itself when enabled.
 */
public class CustomShader extends Shader
{
    private ShaderLayer[] layers;
    private int layerCount;
    private static final float TWO_PI = 2.0f * (float) Math.PI;

    CustomShader()
    {
        // Holds up to eight layers, but render only draws counts 0 to 3; with four or more layers
        // render logs a warning and draws no geometry.
        layers = new ShaderLayer[8];
        isLit = false;
    }

    public final boolean isCustom()
    {
        // Reports the enable flag, so a shader counts as custom only while it is enabled.
        return enable;
    }

    /**
     * Advances the scroll offset of every layer.
     */
    void reset()
    {
        if (enable)
        {
            for (int i = 0; i < layerCount; i++)
            {
                layers[i].applyScrollOffset();
            }
        }
    }

    /**
     * Sets the UV scroll speed of every layer.
     */
    public void setUVScrollSpeed(final float u, final float v)
    {
        for (int i = 0; i < layerCount; i++)
        {
            layers[i].setScroll(u, v);
        }
    }

    void render(int lightmapID, int textureID)
    {
        if (!enable)
        {
            super.render(lightmapID, textureID);
            return;
        }
        // With lightmaps disabled, the white texture takes the lightmap's place and the colour is
        // reset to opaque white.
        if (disableLightmaps)
        {
            lightmapID = TextureManager.getWhiteTextureId();
            gl.color(1f, 1f, 1f, 1f);
        }
        // Recorded after the substitution, so lightmapTexID holds the white texture id when
        // lightmaps are off.
        lightmapTexID = lightmapID;
        switch (layerCount)
        {
            case 0:
                renderGeometry(lightmapID, textureID);
                break;
            case 1:
                // A single layer takes the place of textureID: its bind id goes through the normal
                // renderGeometry path.
                renderGeometry(lightmapID, layers[0].bindLayer());
                layers[0].unbindLayer();
                break;
            case 2:
                // Multi-pass drawing: texture coordinates are set for layer 0 only, and the same
                // faces are then drawn once per layer with blending on.
                geometryRenderer.useOnlyLayer(0, texCoord);
                gl.enable(GL.GL_BLEND);
                // GL_REPLACE makes the first pass output layer 0's texels without the vertex
                // colour. The second pass switches to GL_MODULATE, so layer 1's texels are scaled
                // by the current colour and blended over the first pass.
                gl.texEnv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_REPLACE);
                int layer0Bind = layers[0].bindLayer();
                gl.bindTexture(GL.GL_TEXTURE_2D, layer0Bind);
                gl.drawPackedInterleavedElements(faceStart, faceCount, false);
                layers[0].unbindLayer();
                gl.texEnv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
                int layer1Bind = layers[1].bindLayer();
                gl.bindTexture(GL.GL_TEXTURE_2D, layer1Bind);
                gl.drawPackedInterleavedElements(faceStart, faceCount, false);
                layers[1].unbindLayer();
                break;
            case 3:
                geometryRenderer.useOnlyLayer(0, texCoord);
                gl.enable(GL.GL_BLEND);
                gl.texEnv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_REPLACE);
                // Uses the same scheme with three passes: layers 0 and 1 both use GL_REPLACE, and
                // only the last layer is modulated.
                int layer0BindVar = layers[0].bindLayer();
                gl.bindTexture(GL.GL_TEXTURE_2D, layer0BindVar);
                gl.drawPackedInterleavedElements(faceStart, faceCount, false);
                layers[0].unbindLayer();
                int layer1BindVar = layers[1].bindLayer();
                gl.bindTexture(GL.GL_TEXTURE_2D, layer1BindVar);
                gl.drawPackedInterleavedElements(faceStart, faceCount, false);
                layers[1].unbindLayer();
                gl.texEnv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
                int layer2BindVar = layers[2].bindLayer();
                gl.bindTexture(GL.GL_TEXTURE_2D, layer2BindVar);
                gl.drawPackedInterleavedElements(faceStart, faceCount, false);
                layers[2].unbindLayer();
                break;
            default:
                Log.logWarning("The custom shader attached to " + textureName + " has too many layers. The maximum number of layers is 3.");
                break;
        } //end of layer count switch
        // Leaves the blend state matching isAlpha, which overrides the GL_BLEND that the
        // multi-pass cases turned on.
        if (isAlpha)
        {
            gl.enable(GL.GL_BLEND);
        }
        else
        {
            gl.disable(GL.GL_BLEND);
        }
    } //end of render

    /**
     * Adds a layer if this shader is enabled.
     */
    final void addLayer(ShaderLayer layer)
    {
        if (enable)
        {
            // Layers are stored in insertion order, which is the order render draws them in.
            layers[layerCount] = layer;
            layerCount++;
        }
    }

    public String toString()
    {
        return "CustomShader attached to: " + textureName;
    }
} //end of class
