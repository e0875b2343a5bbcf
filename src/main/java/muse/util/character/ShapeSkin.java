/*
 * Animates a mesh by per-frame vertex positions and draws it through OpenGL. Each frame's vertex
 * coordinates come from the shared ShapeSkinCore; computeVertices picks the frame to show, either
 * snapping to it or blending linearly from the previous frame, and copies the result into the
 * inherited interleavedArray and into glFaceVertexCoords. draw and drawShadow then render
 * interleavedArray per texture, using the LOD face lists when lodFlag is set. allocateBuffers must
 * have run, through bind or createClone, before an interpolating update, because the blend is
 * written into interpolatedCoords.
 */
package muse.util.character;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

import muse.jni.dmgl.GL;
import muse.locale.BSPFlatTreeNode;
import muse.texture.GlContext;
import muse.texture.RenderApi;
import muse.texture.RenderResources;
import muse.util.DebugLog;

public class ShapeSkin extends AnimatedSkin {
    /**
     * Coordinates currently shown, three floats per core vertex: either a frame array owned by the
     * core, which is read but never written here, or interpolatedCoords while a blend is active.
     */
    public float[] faceVertexCoords;
    /**
     * Holds three floats per triangle-vertex slot, so faceCount * 9 floats in all, rewritten by
     * every updateInterleavedVertices call.
     */
    public float[] glFaceVertexCoords; //the flat ordered OpenGl triangles

    /**
     * Scratch buffer for blended coordinates, sized from the fallback frame, so every frame array
     * is assumed to have that same length.
     */
    private float[] interpolatedCoords;
    /**
     * Frame last written to the output arrays; -1 until the first update, so the first update
     * never counts as the same frame.
     */
    private int lastFrame = -1;
    /**
     * Blend factor of the last interpolation, 0 when the output holds an exact frame; it isn't
     * clamped, so values above 1 extrapolate past the current frame.
     */
    private float blend;
    private long lastUpdateTime;
    // in milisec
    private static final long MIN_FRAME_INTERVAL = 10L;
    /**
     * LOD level at the last face-list update; when the level changes, an otherwise skipped refresh
     * still rewrites the vertices.
     */
    private int lastLodLevel;

    private ShapeSkinCore skinCore;

    /// PUBLIC METHODS /////////////////////////////////////////////
    public Skin createClone() {
        // The clone shares skinCore and the current faceVertexCoords array with this skin, so
        // neither may be modified in place.
        ShapeSkin clone = (ShapeSkin) super.createClone();

        clone.setAnimationEngine(getAnimationEngine());

        clone.skinCore = skinCore;
        clone.faceVertexCoords = faceVertexCoords;

        // Only allocates if the clone's interpolatedCoords is still null and the core has frames.
        clone.allocateBuffers();
        clone.blend = blend;

        clone.setEyeLevelCache (getEyeLevelCache());
        clone.setLevelInterpolationDuration (getLevelInterpolationDuration());
        clone.setPlaying(isPlaying());
        return clone;
    }

    public short getType() {
        return 1;
    }

    public void setCore(Object coreObject) {
        super.setCore(coreObject);
        this.skinCore = (ShapeSkinCore) coreObject;
    }

    public boolean isAnimated() {
        return true;
    }

    public void getAnimationList(Vector animationList) {
        // The list is cleared first, so it comes back empty when no core is attached.
        animationList.clear();

        if (skinCore == null) {
            return;
        }

        int count = skinCore.getAnimationSequenceCount();

        for (int i = 0; i < count; ++i) {
            animationList.add(skinCore.getAnimationSequence(i).name);
        }

        // sort list in alphabetical order
        Collections.sort(animationList);
    }

    public void initializeLOD() {
        super.initializeLOD();
        // Resetting the remembered level keeps a level recorded before reinitialisation from
        // suppressing the next face-list refresh.
        lastLodLevel = -1;
    }

    private void allocateBuffers() {
        // Returns early if buffers already exist, so repeated bind calls keep the same arrays, or
        // if the core has no frames to size them from.
        if ((interpolatedCoords != null)
                || (skinCore == null)
                || (skinCore.vertexCoords == null)
                || (skinCore.getFrameCount() == 0)) {
            return;
        }

        int frame = skinCore.getFallbackFrame();
        interpolatedCoords = new float[skinCore.vertexCoords[frame].length];
        // Three vertices of three floats per face; for example 100 faces give 900 floats.
        glFaceVertexCoords = new float [skinCore.getFaceCount() * 3 * 3];
    }

    public void bind(GlContext gl, RenderResources res, boolean force) {
        super.bind(gl, res, force);
        // Allocation follows the base bind so the core set by setCore is available to size the
        // buffers.
        allocateBuffers();
    }

    public void computeVertices(GlContext gl, long msec, boolean delay, boolean faceList) {
        AnimationEngine animEngine = getAnimationEngine();
        boolean newData = true;

        if (skinCore == null)
        {
            return;
        }

        int currentFrame;
        int previousFrame;

        if (skinCore.getFrameCount() == 0) {
            return;
        }

        // With no engine both frames stay -1 and end up equal, so the test below that reads
        // animEngine.currentFrameTime is short-circuited before it can dereference null.
        if (animEngine == null) {
            currentFrame = -1;
            previousFrame = -1;
        } else {
            currentFrame = animEngine.getCurrentFrame();
            previousFrame = animEngine.getPreviousFrame();
        }

        // Frame resolution order: the engine's frame, then the core's neutral frame, then its
        // fallback frame.
        if (currentFrame == -1) {
            currentFrame = skinCore.getNeutralFrame();
        }

        if (currentFrame == -1) {
            currentFrame = skinCore.getFallbackFrame();
        }

        if (previousFrame == -1) {
            previousFrame = currentFrame;
        }

        // Blending is only considered when the frames differ and the current frame has a start
        // time; otherwise the else branch shows the current frame exactly.
        if ((currentFrame != previousFrame)
                && (animEngine.currentFrameTime != 0)) {
            if (!delay) {
                // Without delay the exact current frame is shown; a set contact flag means the
                // output still holds a blend, so it is replaced even when the frame number is
                // unchanged.
                if ((isContactEnabled())
                        || (lastFrame != currentFrame)) {
                    faceVertexCoords = skinCore.vertexCoords[currentFrame];
                    blend = 0f;

                    updateInterleavedVertices(faceVertexCoords, faceList);
                } else {
                    // same frame: only refresh if the LOD level changed
                    if (faceList && (lod.getLevel() != lastLodLevel)) {
                        updateInterleavedVertices(faceVertexCoords, faceList);
                    } else {
                        newData = false;
                    }
                }

                lastFrame = currentFrame;
                setContactEnabled (false);
                lastUpdateTime = msec;
            } else
            {
                // Throttle: with the same frame and under MIN_FRAME_INTERVAL milliseconds since
                // the last update, no new blend is computed.
                if ((lastFrame == currentFrame)
                        && ((msec - lastUpdateTime) < MIN_FRAME_INTERVAL)) {
                    // too soon for a new interpolation: only refresh if the LOD level changed
                    if (faceList && (lod.getLevel() != lastLodLevel)) {
                        updateInterleavedVertices(faceVertexCoords, faceList);
                    } else {
                        newData = false;
                    }
                } else {
                    // interpolate between the previous and the current frame
                    setContactEnabled (interpolateVertices(currentFrame,
                            previousFrame, msec));

                    // When interpolation fails, the output is reset to the current frame's array
                    // and blend to 0.
                    if (!isContactEnabled()) {
                        faceVertexCoords = skinCore.vertexCoords[currentFrame];
                        blend = 0f;
                    }

                    updateInterleavedVertices(faceVertexCoords, faceList);

                    lastFrame = currentFrame;
                    lastUpdateTime = msec;
                }
            }
        } else {

            faceVertexCoords = skinCore.vertexCoords[currentFrame];

            setContactEnabled (false);
            blend = 0f;

            updateInterleavedVertices(faceVertexCoords, faceList);
            lastFrame = currentFrame;
            lastUpdateTime = msec;
        }

        // lastLodLevel is recorded only when face-list data was actually written, so a skipped
        // update leaves the pending LOD change detectable.
        if (newData) {
            if (faceList) {
                lastLodLevel = lod.getLevel();
            }
        }

    }

    private boolean interpolateVertices(int currentFrame, int previousFrame,
        long msec) {
        float[] cFrame;
        float[] pFrame;

        // Frame duration in whole milliseconds; at 25 fps it is 40, and msec 20 ms after
        // currentFrameTime gives blend 0.5. Above 1000 fps it truncates to 0 and blend is forced
        // to 0.
        long timeInterval = (long) (1000.0f / getCurrentAnimFPS()); 

        if (timeInterval == 0) {
            blend = 0;
        } else {
            blend = (float) (msec - getAnimationEngine().currentFrameTime) / timeInterval;
        }
        if (blend > 1.1f) {
        }

        // Either frame array may be null; both are checked before the loop reads them.
        pFrame = skinCore.vertexCoords[previousFrame];
        cFrame = skinCore.vertexCoords[currentFrame];

        if (pFrame == null) {
            // Fall back if previous frame is null
            faceVertexCoords = skinCore.vertexCoords[currentFrame];
            return false;
        }

        if (cFrame == null) {
            // could not get currentFrame -> fall back to a valid frame
            DebugLog.warn("currentFrame for " + getID() + " is set to " + currentFrame +
                    " and it does not exists. currentSeq=" +
                    getAnimationEngine().currentSequence.toString());
            faceVertexCoords = skinCore.vertexCoords[skinCore.getFallbackFrame()];
            return false;
        }
        // Linear blend per coordinate: with p = 2, c = 6 and blend 0.5 the result is 4.
        for (int i = 0; i < interpolatedCoords.length; i++) {
            interpolatedCoords[i] = pFrame[i] +
                    (blend * (cFrame[i] - pFrame[i]));
        }

        faceVertexCoords = interpolatedCoords;

        return true;
    }

    private float wrapAngle(float value) {
        if (value > 180f) {
            return -(360f - value);
        } else if (value < -180f) {
            return (value + 360f);
        }

        return value;
    }

    /**
     * Writes each face-vertex slot's position into interleavedArray and glFaceVertexCoords.
     * glFaceVertexCoordsMap turns a slot into a vertex number whose xyz starts at offset * 3 in
     * interVCoords. The interleaved stride and position offset depend on RenderApi: checked and
     * enabled use stride 12, offset 9; checked only, stride 6, offset 3; enabled only, stride 9,
     * offset 0; neither, stride 6, offset 0.
     */
    private void updateInterleavedVertices(float[] interVCoords,
        boolean faceList) {
        // With face lists only the slots in the current LOD's lists for each texture are
        // rewritten; slots outside them keep older positions.
        if (faceList) {
            for (int tex = 0; tex < getTextureCount(); tex++) {
                char[] faceOrder = lod.getFaceLists(tex);
                int faceCount = lod.getFaceListSize(tex);

                for (int i = 0; i < faceCount; ++i) {
                    int face = faceOrder[i];
                    int offset = skinCore.glFaceVertexCoordsMap[face];
                    // Example: slot 5 mapped to vertex 2 with checked and enabled writes
                    // interleavedArray[69..71] from interVCoords[6..8].
                    if (RenderApi.checked) {
                        if (RenderApi.enabled) {
                            interleavedArray[(face * 12) + 0 +
                            9] = interVCoords[(offset * 3) + 0];
                            interleavedArray[(face * 12) + 1 +
                            9] = interVCoords[(offset * 3) + 1];
                            interleavedArray[(face * 12) + 2 +
                            9] = interVCoords[(offset * 3) + 2];
                        } else {
                            interleavedArray[(face * 6) + 0 +
                            3] = interVCoords[(offset * 3) + 0];
                            interleavedArray[(face * 6) + 1 +
                            3] = interVCoords[(offset * 3) + 1];
                            interleavedArray[(face * 6) + 2 +
                            3] = interVCoords[(offset * 3) + 2];
                        }

                    } else /* End of Checked Render Enabled */ {
                        if (RenderApi.enabled) {
                            interleavedArray[(face * 9) + 0] =
                                    interVCoords[(offset * 3) + 0];
                            interleavedArray[(face * 9) + 1] =
                                    interVCoords[(offset * 3) + 1];
                            interleavedArray[(face * 9) + 2] =
                                    interVCoords[(offset * 3) + 2];
                        } else {
                            interleavedArray[(face * 6) + 0] =
                                    interVCoords[(offset * 3) + 0];
                            interleavedArray[(face * 6) + 1] =
                                    interVCoords[(offset * 3) + 1];
                            interleavedArray[(face * 6) + 2] =
                                    interVCoords[(offset * 3) + 2];
                        }

                    }
                    
                    glFaceVertexCoords[(face * 3) + 0] = interVCoords[(offset * 3) + 0];
                    glFaceVertexCoords[(face * 3) + 1] = interVCoords[(offset * 3) + 1];
                    glFaceVertexCoords[(face * 3) + 2] = interVCoords[(offset * 3) + 2];
                }
            }
        } else {
            // Without face lists every slot in the map is rewritten.
            for (int iFaceVertex = 0;
                    iFaceVertex < skinCore.glFaceVertexCoordsMap.length;
                    iFaceVertex++) {

                int offset = skinCore.glFaceVertexCoordsMap[iFaceVertex];
                if (RenderApi.checked) {
                    if (RenderApi.enabled) {
                        interleavedArray[(iFaceVertex * 12) + 0 +
                                9] = interVCoords[(offset * 3) + 0];
                        interleavedArray[(iFaceVertex * 12) + 1 +
                                9] = interVCoords[(offset * 3) + 1];
                        interleavedArray[(iFaceVertex * 12) + 2 +
                                9] = interVCoords[(offset * 3) + 2];
                    } else {
                        interleavedArray[(iFaceVertex * 6) + 0 +
                                3] = interVCoords[(offset * 3) + 0];
                        interleavedArray[(iFaceVertex * 6) + 1 +
                                3] = interVCoords[(offset * 3) + 1];
                        interleavedArray[(iFaceVertex * 6) + 2 +
                                3] = interVCoords[(offset * 3) + 2];
                    }
                    
                } else /* End of Checked Render Enabled */ {
                    if (RenderApi.enabled) {
                        interleavedArray[(iFaceVertex * 9) + 0] =
                                interVCoords[(offset * 3) + 0];
                        interleavedArray[(iFaceVertex * 9) + 1] =
                                interVCoords[(offset * 3) + 1];
                        interleavedArray[(iFaceVertex * 9) + 2] =
                                interVCoords[(offset * 3) + 2];
                    } else {
                        interleavedArray[(iFaceVertex * 6) + 0] =
                                interVCoords[(offset * 3) + 0];
                        interleavedArray[(iFaceVertex * 6) + 1] =
                                interVCoords[(offset * 3) + 1];
                        interleavedArray[(iFaceVertex * 6) + 2] =
                                interVCoords[(offset * 3) + 2];
                    }

                }
                
                glFaceVertexCoords[(iFaceVertex * 3) + 0] = interVCoords[(offset * 3) + 0];
                glFaceVertexCoords[(iFaceVertex * 3) + 1] = interVCoords[(offset * 3) + 1];
                glFaceVertexCoords[(iFaceVertex * 3) + 2] = interVCoords[(offset * 3) + 2];
            }
        }
    }

    public float[] getFaceVertexCoords() {
        if (skinCore == null) {
            return null;
        }

        // Builds a new array from the core's fallback frame rather than the animated output,
        // walking faceVertices in order; it assumes those lists hold faceCount * 3 entries in
        // total.
        int faceCount = skinCore.getFaceCount();
        int frameCount = skinCore.getFallbackFrame();
        float[] coords;
        int index = 0;

        coords = new float[faceCount * 3 * 3];

        for (int i = 0; i < skinCore.faceVertices.length; i++) {
            for (int j = 0; j < skinCore.faceVertices[i].length; j++) {
                // For example a face {4, 7, 1} copies the xyz starting at offsets 12, 21 and 3.
                coords[index++] = skinCore.vertexCoords[frameCount][(skinCore.faceVertices[i][j] *
                        3)];
                coords[index++] = skinCore.vertexCoords[frameCount][(skinCore.faceVertices[i][j] *
                        3) + 1];
                coords[index++] = skinCore.vertexCoords[frameCount][(skinCore.faceVertices[i][j] *
                        3) + 2];
            }
        }

        return coords;
    }

    public BSPFlatTreeNode getBspTree() {
        if (getAnimationEngine() == null) {
            // Without an engine the neutral frame's BSP node is used.
            return super.core.getBspNode (skinCore.getNeutralFrame());
        }

        int frame = getAnimationEngine().getCurrentFrame();

        // Falls back to the neutral frame both when no frame is playing and when the current frame
        // has no BSP node of its own.
        if ((frame == -1) || (super.core.getBspNode (frame) == null)) {
            return super.core.getBspNode (skinCore.getNeutralFrame());
        } else {
            return super.core.getBspNode (frame);
        }
    } //getBspTree()

    public void getMinMaxCoords(float[] minCoords, float[] maxCoords) {
        skinCore.getMinMaxCoords(minCoords, maxCoords);
    } //getMinMaxCoords()

    public short getCurrentCeiling() {
        AnimationEngine animEngine = getAnimationEngine();

        // Without a playing frame the ceiling is the core's box height, or 0 when there is no
        // core.
        if ((animEngine == null) || (animEngine.getCurrentFrame() == -1)) {
            if (core == null) {
                return 0;
            } else {
                return core.boxHeight;
            }
        }

        return skinCore.getCurrentCeiling(animEngine.getCurrentFrame());
    }

    public short[] getCurrentVelocity() {
        if (getAnimationEngine() == null) {
            return null;
        }

        // Returns the velocity of the current sequence, or null when there is no engine or no
        // sequence.
        AnimationSequence seq = getAnimationEngine().getCurrentSequence();

        if (seq == null) {
            return null;
        } else {
            return seq.velocity;
        }
    }
    ////////////////////////////////////////////////////////////////
    // GL-SPECIFIC METHODS (draw) //
    ////////////////////////////////////////////////////////////////

    public void draw(GlContext gl) {
        // Nothing is drawn until the skin is bound and computeVertices has set coordinates.
        if (!bound) {
            return;
        }

        if (faceVertexCoords == null) {
            return;
        }

        // The core's transform is pushed before drawing and popped at the end, so it does not leak
        // into the caller's matrix stack.
        if (skinCore.coreTransformMatrix != null) {
            gl.pushMatrix();
            gl.multMatrix(skinCore.coreTransformMatrix);

        }

        // draw opaques
        gl.interleavedArrayPointer(interleavedArray.length, interleavedArray);

        // With a material highlighted, everything is dimmed to grey and only the matching material
        // is drawn in white, with grey restored after it.
        if (highlightedMaterial != -1) {
            gl.color(0.4f, 0.4f, 0.4f, 1.0f);
        }

        for (int order = 0; order < super.textureOrder[0].length; order++) {
            Texture texture = getTexture (textureOrder[0][order]);

            gl.bindTexture(GL.GL_TEXTURE_2D, texture.bind);

            if (highlightedMaterial == texture.materialIndex) {
                gl.color(1.0f, 1.0f, 1.0f, 1.0f);
            }

            // The LOD lists select the reduced face set for each texture; without LOD each
            // texture's full faceVertices list is drawn.
            if (lodFlag) {
                // set up the indirect faces
                gl.drawInterleavedElements(lod.getFaceListSize(texture.index),
                        lod.getFaceLists(texture.index));
            } else {
                gl.drawInterleavedElements(texture.faceVertices.length,
                        texture.faceVertices);
            }

            if (highlightedMaterial == texture.materialIndex) {
                gl.color(0.4f, 0.4f, 0.4f, 1.0f);
            }
        }

        // draw translucents
        gl.enable(GL.GL_BLEND);

        for (int order = 0; order < super.textureOrder[1].length; order++) {
            Texture texture = getTexture (textureOrder[1][order]);

            gl.bindTexture(GL.GL_TEXTURE_2D, texture.bind);

            if (highlightedMaterial == texture.materialIndex) {
                gl.color(1.0f, 1.0f, 1.0f, 1.0f);
            }

            if (lodFlag) {
                gl.drawInterleavedElements(lod.getFaceListSize(texture.index),
                        lod.getFaceLists(texture.index));
            } else {
                gl.drawInterleavedElements(texture.faceVertices.length,
                        texture.faceVertices);
            }

            if (highlightedMaterial == texture.materialIndex) {
                gl.color(0.4f, 0.4f, 0.4f, 1.0f);
            }
        }

        if (skinCore.coreTransformMatrix != null) {
            gl.popMatrix();
        }
    }

    /**
     * Uses the same geometry and order as draw but binds no textures and sets no colour or
     * blending, so only vertex positions reach OpenGL.
     */
    public void drawShadow(GlContext gl) {
        if (!bound) {
            return;
        }

        if (faceVertexCoords == null) {
            return;
        }

        if (skinCore.coreTransformMatrix != null) {
            gl.pushMatrix();
            gl.multMatrix(skinCore.coreTransformMatrix);
        }

        // draw just position of vertices, no color, no texture, no transparency, ....
        gl.interleavedArrayPointer(interleavedArray.length, interleavedArray);

        for (int order = 0; order < super.textureOrder[0].length; order++) {
            Texture texture = getTexture (textureOrder[0][order]);

            if (lodFlag) {
                // set up the indirect faces
                gl.drawInterleavedElements(lod.getFaceListSize(texture.index),
                        lod.getFaceLists(texture.index));
            } else {
                gl.drawInterleavedElements(texture.faceVertices.length,
                        texture.faceVertices);
            }
        }

        for (int order = 0; order < super.textureOrder[1].length; order++) {
            Texture texture = getTexture (textureOrder[1][order]);

            if (lodFlag) {
                gl.drawInterleavedElements(lod.getFaceListSize(texture.index),
                        lod.getFaceLists(texture.index));
            } else {
                gl.drawInterleavedElements(texture.faceVertices.length,
                        texture.faceVertices);
            }
        }

        if (skinCore.coreTransformMatrix != null) {
            gl.popMatrix();
        }
    }

    ////////////////////////////////////////////////////////////////
    // HELPER METHODS (read) //
    ////////////////////////////////////////////////////////////////
    public void read(DataInputStream in) throws IOException {
        // After the base data is read, a new AnimationEngine bound to this skin is attached,
        // replacing any earlier engine.
        super.read (in);
        setAnimationEngine (new AnimationEngine (this));
    }

}
