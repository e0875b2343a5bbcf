/*
 * Keeps an animated mesh's vertex positions in step with the animation engine and renders them.
 * Each frame, computeVertices picks a frame's coordinates from the core, or blends the previous
 * and current frames by elapsed time. It then copies them into the shared interleaved array and
 * into glFaceVertexCoords, through the core's face-vertex map. draw then issues the interleaved
 * array in an opaque pass and a blended pass. bind (or createClone) must allocate the blend and
 * face buffers before the first blend, or the loops in interpolateVertices and
 * fillInterleavedArray have no arrays to write.
 */
package muse.util.character;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

import muse.jni.dmgl.GL;
import muse.texture.GlContext;
import muse.texture.RenderResources;
import muse.texture.RenderApi;
import muse.util.DebugLog;

/**
 * Skin animated by per-frame vertex coordinates taken from a BoneSkinCore.
 */
public class BoneSkin extends muse.util.character.AnimatedSkin {

    /**
     * Same object as the base core, cast once in setCore so the bone-specific calls need no cast
     * each time.
     */
    private BoneSkinCore core2;

    private int textureIndex;

    /**
     * Coordinates last pushed to the interleaved array, three floats per vertex. This is either an
     * array from the core or interpolatedVertexCoords.
     */
    private float [] currentVertexCoords;

    /**
     * Position of each GL face-vertex slot, three floats per slot, filled alongside the
     * interleaved array and returned by getGLFaceVertexCoords.
     */
    private float [] glFaceVertexCoords;

    /**
     * Scratch buffer that receives each blended frame. It is overwritten on every blend, so
     * currentVertexCoords may point at it.
     */
    private float [] interpolatedVertexCoords;

    private float [] previousVertexCoords;

    /**
     * The frame whose vertex coordinates were last taken.
     */
    private int currentFrame = -1;

    /**
     * Blend factor between the previous and the current frame.
     */
    private float interpolationFactor;

    /**
     * Time of the last vertex refresh, compared against blendWindow so a blend is not recomputed
     * on every call.
     */
    private long lastFrameTime;

    private static final long blendWindow = 10L; // msecs - only interpolate again if more than this much time has passed

    /**
     * LOD level that the interleaved array was last filled for; a change in lod.getLevel() forces
     * a refill.
     */
    private int lodLevel;

    public Skin createClone()
    {
        // The clone gets the same core and the same currentVertexCoords array reference.
        // allocateBuffers only creates new scratch and face buffers if interpolatedVertexCoords is
        // still null on the clone.
        BoneSkin skin = (BoneSkin)super.createClone();
        skin.setAnimationEngine(getAnimationEngine());
        skin.core2                  = core2;
        skin.currentVertexCoords             = currentVertexCoords;
        skin.allocateBuffers();
        skin.interpolationFactor                = interpolationFactor;
        skin.setEyeLevelCache(getEyeLevelCache());
        skin.setLevelInterpolationDuration(getLevelInterpolationDuration());
        skin.setPlaying(isPlaying());
        return skin;
    }

    public short getType()
    {
        return 2;
    }

    public void setCore(Object core)
    {
        super.setCore(core);
        core2 = (BoneSkinCore)core;
    }

    public boolean isAnimated()
    {
        return true;
    }

    /**
     * Clears the vector first, so with no core the caller gets an empty list rather than stale
     * names; otherwise it fills it with every sequence name sorted.
     */
    public void getAnimationList(Vector result)
    {
        result.clear();
        if ( core2 == null )
            return;
        int i, size = core2.getAnimationSequenceCount();
        for ( i=0; i<size; i++ )
            result.add(core2.getAnimationSequence(i).name);
        Collections.sort(result);
    }

    public void computeVertices(GlContext gl, long curTime, boolean contact, boolean lodUpdated )
    {
        AnimationEngine engine = getAnimationEngine();
        // Without a core or with zero frames there is nothing to show, so the arrays keep their
        // last contents.
        if ( core2 == null || core2.getFrameCount() == 0 )
            return;

        boolean update = false;
        int c=0, p=0; // current and previous frame number

        if ( engine == null )
        {
            c = -1;
            p = -1;
            update = false;
        }
        else
        {
            c = engine.getCurrentFrame();
            p = engine.getPreviousFrame();
        }

        // Frame -1 means no current frame, so frame 0 is shown; a missing previous frame equals
        // the current one, which selects the no-blend branch below.
        if ( c == -1 )
            c = 0;

        if ( p == -1 )
            p = c;

        // Snap branch: with one frame, or before the engine has stamped a frame time, the exact
        // frame is shown and blending is switched off.
        if ( c == p || engine.currentFrameTime == 0 )
        {
            currentVertexCoords  = core2.getVertexCoords( c );
            setContactEnabled(false);
            interpolationFactor     = 0;
            currentFrame            = c;
            lastFrameTime           = curTime;
            update = true;
        }
        else
        if ( !contact )
        {
            if ( isContactEnabled() || currentFrame != c )
            {
                currentVertexCoords  = core2.getVertexCoords( c );
                interpolationFactor     = 0;
                update = true;
            }
            else
            if ( lodUpdated && lod.getLevel() != lodLevel )
                update = true;

            currentFrame         = c;
            setContactEnabled(false);
            lastFrameTime       = curTime;
        }
        else
        {
            // Blend branch: recompute when the frame changed or at least blendWindow (10 ms) has
            // passed. For example, lastFrameTime 1000 and curTime 1008 on the same frame skip the
            // blend; curTime 1010 recomputes it.
            if ( currentFrame != c || (curTime - lastFrameTime ) >= blendWindow )
            {
                // The blend result becomes the contact state, so a failed blend falls back to the
                // plain frame here and to the snap path next time.
                setContactEnabled(interpolateVertices( c, p, curTime ));
                if ( !isContactEnabled() )
                {
                    currentVertexCoords  = core2.getVertexCoords(c);
                    interpolationFactor     = 0;
                }

                currentFrame         = c;
                update               = true;
                lastFrameTime        = curTime;
            }
            else
            if ( lodUpdated && lod.getLevel() != lodLevel )
                update = true;
        }

        // When lodUpdated is true, fillInterleavedArray rewrites only the slots in the current LOD
        // face lists, then records that level.
        if ( update )
        {
            fillInterleavedArray(currentVertexCoords, lodUpdated);
            if ( lodUpdated )
                lodLevel = lod.getLevel();
        }
    }

    private boolean interpolateVertices(int newFrame, int oldFrame, long curTime )
    {
        // Factor is elapsed time since the engine's frame stamp over one frame period. At 25 fps
        // the period is 40 ms, so 10 ms elapsed gives 0.25. Above 1000 fps the period truncates to
        // 0 and the factor is forced to 0.
        float fps = getCurrentAnimFPS();
        long period = (long)(1000.0f / fps);
        if ( period == 0 )
            interpolationFactor = 0;
        else
            interpolationFactor = (float)(curTime - getAnimationEngine().currentFrameTime) / (float)period;

        if ( interpolationFactor > 1.1f )
        {
            // frame took longer than expected; nothing is done about it
        }

        // The existing previousVertexCoords array is passed along with the old frame number, and
        // the returned array becomes the new previousVertexCoords.
        previousVertexCoords    = core2.getVertexCoords(oldFrame, previousVertexCoords);
        float [] previousStuff  = previousVertexCoords;
        float [] nextStuff      = core2.getVertexCoords(newFrame);

        // Either missing frame makes the method return false. currentVertexCoords is then set to a
        // single unblended frame: the new one, or the core's fallback frame when the new one is
        // absent.
        if (previousStuff == null )
        {
            currentVertexCoords = core2.getVertexCoords(newFrame);
            return false;
        }

        if (nextStuff == null )
        {
            DebugLog.warn("currentFrame for " + getID() +
                " is set to " + newFrame + " and it does not exists. currentSeq="+
                getAnimationEngine().currentSequence.toString());
            currentVertexCoords = core2.getVertexCoords(core2.getFallbackFrame());
            return false;
        }


        int i=0;
        // Linear blend per coordinate. With previous 2, next 6 and factor 0.25, the result is 2 +
        // 0.25 × 4 = 3. The length comes from allocateBuffers (vertex count × 3).
        for (i=0; i<interpolatedVertexCoords.length; i++)
        {
            interpolatedVertexCoords[i] = previousStuff[i] +
                interpolationFactor *
                (nextStuff[i] -  previousStuff[i]);
        }

        currentVertexCoords = interpolatedVertexCoords;

        return true;
    }


    /**
     * glFaceVertexCoordsMap gives, for each GL face-vertex slot, a source vertex index whose xyz
     * starts at index*3. The interleaved stride and offset depend on the two RenderApi flags.
     */
    private void fillInterleavedArray(float [] vertexCoordArray, boolean fillLodOnly )
    {
        int i, index;
        if ( !fillLodOnly )
        {
            // With RenderApi.checked, the position sits at the end of each record. When enabled,
            // records are 12 floats with xyz at 9 to 11, so slot 2 writes 33 to 35. Otherwise
            // records are 6 floats with xyz at 3 to 5.
            if ( RenderApi.checked )
            {
                for ( i=0; i<core2.glFaceVertexCoordsMap.length; i++ )
                {
                    index = core2.glFaceVertexCoordsMap[i];
                    if ( RenderApi.enabled )
                    {
                        interleavedArray[i*12+9] =vertexCoordArray[index*3+0];
                        interleavedArray[i*12+10]=vertexCoordArray[index*3+1];
                        interleavedArray[i*12+11]=vertexCoordArray[index*3+2];
                    }
                    else
                    {
                        interleavedArray[i*6+3] = vertexCoordArray[index*3+0];
                        interleavedArray[i*6+4] = vertexCoordArray[index*3+1];
                        interleavedArray[i*6+5] = vertexCoordArray[index*3+2];
                    }

                    glFaceVertexCoords[i*3+0] = vertexCoordArray[index*3+0];
                    glFaceVertexCoords[i*3+1] = vertexCoordArray[index*3+1];
                    glFaceVertexCoords[i*3+2] = vertexCoordArray[index*3+2];

                }
            }
            else
            {
                // Without RenderApi.checked, the position leads the record: 9 floats per record
                // when enabled, 6 otherwise, with xyz at offsets 0 to 2.
                for ( i=0; i<core2.glFaceVertexCoordsMap.length; i++ )
                {
                    index = core2.glFaceVertexCoordsMap[i];
                    if ( RenderApi.enabled )
                    {
                        interleavedArray[i*9+0] = vertexCoordArray[index*3+0];
                        interleavedArray[i*9+1] = vertexCoordArray[index*3+1];
                        interleavedArray[i*9+2] = vertexCoordArray[index*3+2];
                    }
                    else
                    {
                        interleavedArray[i*6+0] = vertexCoordArray[index*3+0];
                        interleavedArray[i*6+1] = vertexCoordArray[index*3+1];
                        interleavedArray[i*6+2] = vertexCoordArray[index*3+2];
                    }

                    glFaceVertexCoords[i*3+0] = vertexCoordArray[index*3+0];
                    glFaceVertexCoords[i*3+1] = vertexCoordArray[index*3+1];
                    glFaceVertexCoords[i*3+2] = vertexCoordArray[index*3+2];

                }
            }
        }
        else
        {
            // LOD-only refill: walks each texture's LOD face list and rewrites just the slots it
            // names, using the same stride rules as the full pass.
            int t, j, mapIndex;
            for ( t=0; t<getTextureCount(); t++ )
            {
                char lod2Array[] = lod.getFaceLists(t);
                int lod2FaceCount = lod.getFaceListSize(t);
                for (j=0; j<lod2FaceCount; j++ )
                {
                    i = lod2Array[j];
                    mapIndex = core2.glFaceVertexCoordsMap[i];
                    if ( RenderApi.checked )
                    {
                        if ( RenderApi.enabled )
                        {
                            interleavedArray[i*12+9] =vertexCoordArray[mapIndex*3+0];
                            interleavedArray[i*12+10]=vertexCoordArray[mapIndex*3+1];
                            interleavedArray[i*12+11]=vertexCoordArray[mapIndex*3+2];
                        }
                        else
                        {
                            interleavedArray[i*6+3] = vertexCoordArray[mapIndex*3+0];
                            interleavedArray[i*6+4] = vertexCoordArray[mapIndex*3+1];
                            interleavedArray[i*6+5] = vertexCoordArray[mapIndex*3+2];
                        }
                    }
                    else
                    {
                        if ( RenderApi.enabled )
                        {
                            interleavedArray[i*9+0] = vertexCoordArray[mapIndex*3+0];
                            interleavedArray[i*9+1] = vertexCoordArray[mapIndex*3+1];
                            interleavedArray[i*9+2] = vertexCoordArray[mapIndex*3+2];
                        }
                        else
                        {
                            interleavedArray[i*6+0] = vertexCoordArray[mapIndex*3+0];
                            interleavedArray[i*6+1] = vertexCoordArray[mapIndex*3+1];
                            interleavedArray[i*6+2] = vertexCoordArray[mapIndex*3+2];
                        }
                    }

                    glFaceVertexCoords[i*3+0] = vertexCoordArray[mapIndex*3+0];
                    glFaceVertexCoords[i*3+1] = vertexCoordArray[mapIndex*3+1];
                    glFaceVertexCoords[i*3+2] = vertexCoordArray[mapIndex*3+2];

                }
            }
        }
    }

    public float[]getFaceVertexCoords()
    {
        if ( core == null )
            return null;
        core.getFaceCount();
        throw new java.lang.UnsupportedOperationException("BoneSkin: getFaceVertexCoords() not implemented");
    }

    public void getMinMaxCoords(float [] min, float [] max)
    {
        core2.getMinMaxCoords(min, max);
    }

    public void draw(GlContext gl)
    {
        // Drawing needs the texture binding done by bind and vertex data in the core. Either gap
        // logs a message and draws nothing.
        if (!bound)
        {
            DebugLog.warn("ERROR - unbound bone skin");
            return;
        }

        if ( core2.getVertexCoords() == null )
        {
            DebugLog.printLine("ERROR - No vertex coordinates.");
            return;
        }

        // The optional core transform is pushed here and popped at the end under the same null
        // check, so the matrix stack stays balanced.
        if ( core2.coreTransformMatrix != null )
        {
            gl.pushMatrix();
            gl.multMatrix( core2.coreTransformMatrix );
        }

        gl.interleavedArrayPointer(interleavedArray.length, interleavedArray);

        // While a material is highlighted, everything else is drawn in 0.4 grey. The highlighted
        // material's texture is drawn in white and the grey is restored after it.
        if ( highlightedMaterial != -1 )
            gl.color( .4f, .4f, .4f, 1 );
        // First pass, textureOrder[0], draws with blending off; the second pass, textureOrder[1],
        // draws with blending on.
        gl.disable( GL.GL_BLEND );

        int i;
        for ( i=0; i<textureOrder[0].length; i++ )
        {
            Texture texture = getTexture(textureOrder[0][i]);
            gl.bindTexture( GL.GL_TEXTURE_2D, texture.bind );
            if ( highlightedMaterial == texture.materialIndex  )
                gl.color( 1, 1, 1, 1 );

            // lodFlag selects the reduced LOD face list for this texture instead of its full
            // faceVertices index list.
            if ( lodFlag )
            {
                gl.drawInterleavedElements(
                    lod.getFaceListSize( texture.index ),
                    lod.getFaceLists( texture.index )
                    );
            }
            else
            {
                gl.drawInterleavedElements(
                    texture.faceVertices.length,
                    texture.faceVertices
                    );
            }
            if ( highlightedMaterial == texture.materialIndex )
                gl.color( .4f, .4f, .4f, 1 );
        }
        // Blending stays enabled after the second pass, since nothing below disables it again.
        gl.enable( GL.GL_BLEND );
        for ( i=0; i<textureOrder[1].length; i++ )
        {
            Texture texture = getTexture(textureOrder[1][i]);
            gl.bindTexture( GL.GL_TEXTURE_2D, texture.bind );
            if ( highlightedMaterial == texture.materialIndex  )
                gl.color( 1, 1, 1, 1 );

            if ( lodFlag )
            {
                gl.drawInterleavedElements(
                    lod.getFaceListSize( texture.index ),
                    lod.getFaceLists( texture.index )
                    );
            }
            else
            {
                gl.drawInterleavedElements(
                    texture.faceVertices.length,
                    texture.faceVertices
                    );
            }
            if ( highlightedMaterial == texture.materialIndex )
                gl.color( .4f, .4f, .4f, 1 );
        }

        if ( core2.coreTransformMatrix != null )
            gl.popMatrix();

    }

    private void allocateBuffers()
    {
        // Allocates only once, and only when the core has vertex data and frames. Sizes are vertex
        // count × 3 for the two blend buffers and face count × 9 for the face buffer, so 100 faces
        // give 900 floats.
        if ( interpolatedVertexCoords == null && core2 != null && core2.getVertexCoords() != null && core2.getFrameCount() != 0 )
        {
            core2.getFallbackFrame();
            interpolatedVertexCoords = new float[ core2.getVertexCount() * 3 ];
            previousVertexCoords     = new float[ core2.getVertexCount() * 3 ];
            glFaceVertexCoords       = new float[ core2.getFaceCount() * 3 * 3 ];
        }
    }

    public void bind(GlContext gl, RenderResources renderResources, boolean downloadImages)
    {
        super.bind(gl, renderResources, downloadImages);
        // Buffers are allocated after the base bind, so a bound skin can blend and fill face
        // coordinates on its first computeVertices call.
        allocateBuffers();
    }

    public void read(DataInputStream input) throws IOException
    {
        super.read(input);
        // Each read installs a fresh AnimationEngine bound to this skin, replacing any earlier
        // one.
        setAnimationEngine(new AnimationEngine(this));
    }

    /**
     * Reports whether the core, not this skin, holds vertex coordinates; this is the same check
     * draw makes before drawing.
     */
    public boolean isVertexArraySet()
    {
        return core2.getVertexCoords() != null;
    }

    public float [] getGLFaceVertexCoords()
    {
        return glFaceVertexCoords;
    }
}
