package muse.renderer;

import muse.entity.Entity;
import muse.entity.VisibleObject;
import muse.jni.dmgl.GL;
import muse.util.character.BoneSkin;
import muse.util.character.BoneSkinCore;
import muse.util.character.ShapeSkin;
import muse.util.character.ShapeSkinCore;
import muse.util.character.Skin;
import muse.util.character.StaticSkin;
import muse.util.character.StaticSkinCore;
import muse.util.character.Texture;

public class SkinRenderer {

    private muse.jni.dmgl.DmglWindow gl;
    private RenderSettings renderer;
    private ShaderManager shaderManager;

    private static final int TYPE_STATIC = 0;
    private static final int TYPE_SHAPE = 1;
    private static final int TYPE_BONE = 2;

    private boolean alwaysInterpolate = false;
    private boolean interpolate = false;
    private boolean useLod = true;

    private float lodFactor = 1.0f;

    private long lastStamp = 0;

    private long frameStamp = 0;
    int faceCount;

    private float[] ambientLight = new float[4];
    private float[] position = new float[3];
    private float[] rotation = new float[3];

    /**
     * Constructor for the skin renderer.
     *
     * @param renderer The owning scene renderer.
     * @param gl The gl instance used for rendering.
     */
    public SkinRenderer(RenderSettings renderer, muse.jni.dmgl.DmglWindow gl) {
        this.renderer = renderer;
        this.gl = gl;
    }

    /**
     * Set interpolation.
     *
     * @param interpolate True to interpolate frames
     *  (if necessary).
     */
    public void setInterpolation(boolean interpolate) {
        muse.util.DebugLog.debugPrint("Render Skin: interpolation = " +
            interpolate);

        this.interpolate = interpolate;
    }

    void setShaderManager(final ShaderManager manager) {
        shaderManager = manager;
    }

    /**
     * Force all animated objects to always interpolate.
     *
     * @param alwaysInterpolate Value to set.
     */
    public void setAlwaysInterpolate(boolean alwaysInterpolate) {
        muse.util.DebugLog.debugPrint("RenderSkin.alwaysInterpolation: " +
            alwaysInterpolate);

        this.alwaysInterpolate = alwaysInterpolate;
    }

    /**
     * Set LOD usage.
     *
     * @param useLod True to use lod.
     */
    public void setUseLod(boolean useLod) {
        muse.util.DebugLog.debugPrint("Render Skin: LOD = " + useLod);

        this.useLod = useLod;
    }

    /**
     * Set the lod factor.
     *
     * @param f The lod factor.
     */
    public void setLodFactor(float f) {
        muse.util.DebugLog.debugPrint("Render Skin: LOD factor = " + f);

        this.lodFactor = f;
    }

    /**
     * Render an entity.
     *
     * @param e The entity to render.
     */
    void renderEntity(Entity e) {
        Skin skin = e.getSkin();

        if (skin == null)
            return;

        gl.depthFunc(GL.LEQUAL);

        // Set the ambient light.
        e.getAmbientLight(ambientLight);

        try {
            if (skin.isVisible() && skin.isBound()) {
                renderSkinOnObject(e, skin,
                                   alwaysInterpolate ||
                                   (interpolate && (skin.isAlwaysInterpolated() ||
                                    (skin.isDynamicallyInterpolated() &&
                       (renderer.getView().distanceTo(e) <=
                            skin.getDynamicInterpolationDistance())))));
            }
        } catch (Exception ex) {
            muse.util.DebugLog.warnWithException("RenderSkin error: " +
                e.getEntityName() + ":" + e.getClass(), ex);
        }
    }

    /**
     * Render a skin at a given position and rotation.
     *
     * @param skin The skin to draw.
     * @param position The position to draw the skin at.
     * @param rotation The rotation of the skin.
     * @param interpolate True to interpolate frames if possible.
     */
    public void renderSkinWithPose(Skin skin, float[] position,
                                   float[] rotation, boolean interpolate) {
        if (!skin.isBound())
            return;

        switch (skin.getType()) {
            case TYPE_STATIC:
                renderStaticSkin((StaticSkin)skin);
                break;
            case TYPE_SHAPE:
                skin.computeVertices(gl, frameStamp, interpolate,
                    skin.lodEnabled() && useLod);
                this.rotation[0] = 0;
                this.rotation[1] = rotation[1];
                this.rotation[2] = rotation[2];
                this.position[0] = position[0];
                this.position[1] = position[1];
                this.position[2] = position[2];
                skin.computeContactPoints(frameStamp, this.position,
                    this.rotation, interpolate, true);
                renderShapeSkin((ShapeSkin)skin);
                break;
            case TYPE_BONE:
                skin.computeVertices(gl, frameStamp, interpolate,
                    skin.lodEnabled() && useLod);
                this.rotation[0] = 0;
                this.rotation[1] = rotation[1];
                this.rotation[2] = rotation[2];
                this.position[0] = position[0];
                this.position[1] = position[1];
                this.position[2] = position[2];
                skin.computeContactPoints(frameStamp, this.position,
                    this.rotation, interpolate, true);
                renderBoneSkin((BoneSkin)skin);
                break;
        }

        // Clear the global light.
        gl.globalAmbientLight(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Render a single skin.
     *
     * @param entity The entity which uses the skin.
     * @param skin Skin to render.
     * @param interpolate True to interpolate frames if possible.
     */
    void renderSkinOnObject(VisibleObject entity, Skin skin,
                            boolean interpolate) {

        // Nothing to draw if the skin isn't bound.
        if (!skin.isBound())
            return;

        switch (skin.getType()) {
            case TYPE_STATIC:
                renderStaticSkin((StaticSkin)skin);
                break;

            case TYPE_SHAPE:
                skin.computeVertices(gl, frameStamp, interpolate,
                    skin.lodEnabled() && useLod);
                entity.getPosition(position);
                entity.getRotation(rotation);
                rotation[0] = 0.0f;
                skin.computeContactPoints(frameStamp, position, rotation,
                    interpolate, true);
                renderShapeSkin((ShapeSkin)skin);
                break;

            case TYPE_BONE:
                skin.computeVertices(gl, frameStamp, interpolate,
                    skin.lodEnabled() && useLod);
                entity.getPosition(position);
                entity.getRotation(rotation);
                rotation[0] = 0.0f;
                skin.computeContactPoints(frameStamp, position, rotation,
                    interpolate, true);
                renderBoneSkin((BoneSkin)skin);
                break;

            default:
                throw new IllegalStateException("Skin type does not exist");
        }

        // Clear the global light.
        gl.globalAmbientLight(1.0f, 1.0f, 1.0f, 1.0f);
    }

    /**
     * Set the frame stamp and clear face count information.
     *
     * @param frameStamp The current frame stamp from the renderer.
     */
    final void setFrameStamp(long frameStamp) {
        this.frameStamp = frameStamp;

        // Stats display.
        faceCount = 0;
    }

    /**
     * Render a static skin.
     *
     * @param skin The static skin to render.
     */
    public void renderStaticSkin(StaticSkin skin) {
        StaticSkinCore c = (StaticSkinCore)skin.getCore();

        // If we don't have any coordinates -- skip this skin.
        if (c.vertexCoords == null) {
            muse.util.DebugLog.printLine("No vertex coordinates.");
            return;
        }

        // Skip nearly invisible skins, blend translucent ones.
        if (ambientLight[3] != 1.0f) {
            if (ambientLight[3] < 0.05f)
                return;

            gl.enable(GL.BLEND);
        }

        // Setup vertex and texture coordinates.
        Shader.setup();

        // If we're using LOD -- setup vertices.  Else, setup
        // vertices and table textures.
        if (skin.lodEnabled() && useLod)
            Shader.setData(c.interleavedArray, c.glFaceVertexCoords, null,
                           null);
        else
            Shader.setData(c.interleavedArray, c.glFaceVertexCoords,
                           c.glFaceTexCoords, c.glFaceTexCoords);

        Entity e = skin.getParent();
        Shader customShader = null;
        if (e != null && shaderManager != null) {
            customShader = shaderManager.getShaderNoAutoCreate(e.getEntityName());
        }

        // All non-translucent textures.
        for (int i = 0; i < skin.textureOrder[0].length; i++) {
            final Texture tex = skin.getTexture(skin.textureOrder[0][i]);
            Shader shader = tex.shader;
            if (customShader != null) shader = customShader;

            // Setup ambient light.
            if (shader != null) {
                shader.isSkin(true);
                shader.setAmbientLight(ambientLight);

                if (skin.lodEnabled() && useLod) {
                    shader.setFaceInfo(skin.lod.getFaceLists(tex.index),
                        skin.lod.getFaceListSize(tex.index));
                    faceCount += skin.getCurrentFaceCount();
                } else {
                    shader.setFaceInfo(tex.faceVertices, tex.faceVertices.length);
                    faceCount += tex.faceVertices.length / 3;
                }

                shader.render(shader.getLightmapTexID(), tex.bind);
                shader.reset();
            }
        }

        // All translucent textures.
        final int numTrans = skin.textureOrder[1].length;
        if (numTrans > 0) {
            if (skin.useAlphaTest()) {
                beginAlphaTest();
            }

            gl.enable(GL.BLEND);
            for (int i = 0; i < numTrans; i++) {
                final Texture tex = skin.getTexture(skin.textureOrder[1][i]);
                Shader shader = tex.shader;
                if (customShader != null) shader = customShader;
                if (shader == null) continue;

                // Setup ambient light.
                shader.isSkin(true);
                shader.setAmbientLight(ambientLight);

                if (skin.lodEnabled() && useLod) {
                    shader.setFaceInfo(skin.lod.getFaceLists(tex.index),
                        skin.lod.getFaceListSize(tex.index));
                    faceCount += skin.getCurrentFaceCount();
                } else {
                    shader.setFaceInfo(tex.faceVertices, tex.faceVertices.length);
                    faceCount += tex.faceVertices.length / 3;
                }

                shader.render(shader.getLightmapTexID(), tex.bind);
                shader.reset();
            }
            gl.disable(GL.BLEND);

            if (skin.useAlphaTest()) {
                endAlphaTest();
            }
        }

        // Set the alpha back to default.
        if (ambientLight[3] != 1.0f) {
            gl.disable(GL.BLEND);
            gl.color(1.0f, 1.0f, 1.0f, 1.0f);
        }

        Shader.cleanup();
    }

    /**
     * Render a shape skin item.
     *
     * @param skin The shape skin to render.
     */
    private void renderShapeSkin(ShapeSkin skin) {
        ShapeSkinCore c = (ShapeSkinCore)skin.getCore();

        if (skin.faceVertexCoords == null)
            return;

        // Setup the vertex and texture arrays.
        Shader.setup();

        // If we're using LOD -- setup vertices.  Else, setup
        // vertices and table textures.
        if (skin.lodEnabled() && useLod)
            Shader.setData(skin.interleavedArray, skin.glFaceVertexCoords, null,
                           null);
        else
            Shader.setData(skin.interleavedArray, skin.glFaceVertexCoords,
                           c.glFaceTexCoords, c.glFaceTexCoords);

        // Skip nearly invisible skins, blend translucent ones.
        if (ambientLight[3] != 1.0f) {
            if (ambientLight[3] < 0.05f) {
                Shader.cleanup();
                return;
            }

            gl.enable(GL.BLEND);
        }

        Entity e = skin.getParent();
        Shader customShader = null;
        if (e != null && shaderManager != null) {
            customShader = shaderManager.getShaderNoAutoCreate(e.getEntityName());
        }

        // All non-translucent textures.
        for (int i = 0; i < skin.textureOrder[0].length; i++) {
            final Texture tex = skin.getTexture(skin.textureOrder[0][i]);
            Shader shader = tex.shader;
            if (customShader != null) shader = customShader;
            if (shader == null) continue;

            // Setup ambient light.
            shader.isSkin(true);

            shader.setAmbientLight(ambientLight);

            if (skin.lodEnabled() && useLod) {
                shader.setFaceInfo(skin.lod.getFaceLists(tex.index),
                    skin.lod.getFaceListSize(tex.index));
                faceCount += skin.getCurrentFaceCount();
            } else {
                shader.setFaceInfo(tex.faceVertices, tex.faceVertices.length);
                faceCount += tex.faceVertices.length / 3;
            }

            shader.render(shader.getLightmapTexID(), tex.bind);

            shader.reset();
        }

        // All translucent textures.
        final int numTrans = skin.textureOrder[1].length;
        if (numTrans > 0) {
            if (skin.useAlphaTest()) {
                beginAlphaTest();
            }

            gl.enable(GL.BLEND);
            for (int i = 0; i < numTrans; i++) {
                final Texture tex = skin.getTexture(skin.textureOrder[1][i]);
                Shader shader = tex.shader;
                if (customShader != null) shader = customShader;
                if (shader == null) continue;

                // Setup ambient light.
                shader.isSkin(true);
                shader.setAmbientLight(ambientLight);

                if (skin.lodEnabled() && useLod) {
                    shader.setFaceInfo(skin.lod.getFaceLists(tex.index),
                        skin.lod.getFaceListSize(tex.index));
                    faceCount += skin.getCurrentFaceCount();
                } else {
                    shader.setFaceInfo(tex.faceVertices, tex.faceVertices.length);
                    faceCount += tex.faceVertices.length / 3;
                }

                shader.render(shader.getLightmapTexID(), tex.bind);
                shader.reset();
            }

            if (skin.useAlphaTest()) {
                endAlphaTest();
            }

            gl.disable(GL.BLEND);
        }

        // Set ambient back to one and no blending.
        if (ambientLight[3] != 1.0f) {
            gl.disable(GL.BLEND);
            gl.color(1.0f, 1.0f, 1.0f, 1.0f);
        }

        // Cleanup vertex and texcoord arrays.
        Shader.cleanup();
    }

    /**
     * Render a skin that is based on bones.
     *
     * @param skin The skin to be rendered.
     */
    private void renderBoneSkin(BoneSkin skin) {
        BoneSkinCore c = (BoneSkinCore)skin.getCore();

        if (!skin.isVertexArraySet())
            return;

        // Otherwise, setup the vertex and texture arrays.
        Shader.setup();

        // If we're using LOD -- setup vertices.  Else, setup
        // vertices and table textures.
        if (skin.lodEnabled() && useLod)
            Shader.setData(skin.interleavedArray, skin.getGLFaceVertexCoords(),
                           null, null);
        else
            Shader.setData(skin.interleavedArray, skin.getGLFaceVertexCoords(),
                           c.glFaceTexCoords, c.glFaceTexCoords);

        // Skip nearly invisible skins, blend translucent ones.
        if (ambientLight[3] != 1.0f) {
            if (ambientLight[3] < 0.05f) {
                Shader.cleanup();
                return;
            }

            gl.enable(GL.BLEND);
        }

        // All non-translucent textures.
        Entity e = skin.getParent();
        Shader customShader = null;
        if (e != null && shaderManager != null) {
            customShader = shaderManager.getShaderNoAutoCreate(e.getEntityName());
        }

        for (int i = 0; i < skin.textureOrder[0].length; i++) {
            final Texture tex = skin.getTexture(skin.textureOrder[0][i]);
            Shader shader = tex.shader;
            if (customShader != null) shader = customShader;
            if (shader == null) continue;

            // Setup ambient light.
            shader.isSkin(true);

            shader.setAmbientLight(ambientLight);

            if (skin.lodEnabled() && useLod) {
                shader.setFaceInfo(skin.lod.getFaceLists(tex.index),
                    skin.lod.getFaceListSize(tex.index));
                faceCount += skin.getCurrentFaceCount();
            } else {
                shader.setFaceInfo(tex.faceVertices, tex.faceVertices.length);
                faceCount += tex.faceVertices.length / 3;
            }

            shader.render(shader.getLightmapTexID(), tex.bind);

            shader.reset();
        }

        // All translucent textures.
        final int numTrans = skin.textureOrder[1].length;
        if (numTrans > 0) {
            if (skin.useAlphaTest()) {
                beginAlphaTest();
            }

            gl.enable(GL.BLEND);
            for (int i = 0; i < numTrans; i++) {
                final Texture tex = skin.getTexture(skin.textureOrder[1][i]);
                Shader shader = tex.shader;
                if (customShader != null) shader = customShader;
                if (shader == null) continue;

                // Setup ambient light.
                shader.isSkin(true);
                shader.setAmbientLight(ambientLight);

                if (skin.lodEnabled() && useLod) {
                    shader.setFaceInfo(skin.lod.getFaceLists(tex.index),
                        skin.lod.getFaceListSize(tex.index));
                    faceCount += skin.getCurrentFaceCount();
                } else {
                    shader.setFaceInfo(tex.faceVertices, tex.faceVertices.length);
                    faceCount += tex.faceVertices.length / 3;
                }

                shader.render(shader.getLightmapTexID(), tex.bind);
                shader.reset();
            }

            if (skin.useAlphaTest()) {
                endAlphaTest();
            }

            gl.disable(GL.BLEND);
        }

        // Set ambient back to one and no blending.
        if (ambientLight[3] != 1.0f) {
            gl.disable(GL.BLEND);
            gl.color(1.0f, 1.0f, 1.0f, 1.0f);
        }

        // Cleanup vertex and texcoord arrays.
        Shader.cleanup();
    }

    /**
     * Set the ambient light.
     *
     * @param ambient The ambient light.
     */
    public void setAmbientLight(float[] ambient) {
        ambientLight[0] = ambient[0];
        ambientLight[1] = ambient[1];
        ambientLight[2] = ambient[2];
        ambientLight[3] = ambient[3];
    }

    /**
     * Enable alpha testing.
     */
    private void beginAlphaTest() {
        // Draw both sides and discard mostly transparent fragments.
        gl.disable(GL.CULL_FACE);
        gl.enable(GL.ALPHA_TEST);
        gl.alphaFunc(GL.GREATER, .5f);
    }

    /**
     * Disable alpha testing.
     */
    private void endAlphaTest() {
        gl.enable(GL.CULL_FACE);
        gl.disable(GL.ALPHA_TEST);
    }
}
