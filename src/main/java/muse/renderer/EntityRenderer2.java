/*
 * Keeps a list of entity snapshots taken by addEntity and draws each skin on every renderEntities
 * call until its expiry time has passed. addEntity copies the entity's ambient light, position and
 * rotation into a RenderEntry, so drawing never reads the entity again. renderEntities picks
 * vertex data by skin type and hands it to renderSkin. renderSkin places the skin with the
 * snapshot transform and renders each texture's faces through that texture's shader.
 */
package muse.renderer;

import java.util.Vector;

import muse.entity.Entity;
import muse.jni.dmgl.DmglWindow;
import muse.util.DebugLog;
import muse.util.TimeKeeper;
import muse.util.character.BoneSkin;
import muse.util.character.BoneSkinCore;
import muse.util.character.ShapeSkin;
import muse.util.character.ShapeSkinCore;
import muse.util.character.Skin;
import muse.util.character.SkinCore;
import muse.util.character.StaticSkinCore;
import muse.util.character.Texture;

/**
 * Keeps drawing the skins of removed entities for a few seconds,
 * using the position, rotation and ambient light they had when added.
 */
class EntityRenderer2 {

    private Renderer3 renderer;

    private DmglWindow window;

    /**
     * Holds RenderEntry objects; adding the same entity twice gives two independent entries, both
     * drawn.
     */
    private Vector activeEntries = new Vector(5); // cache for active items

    class RenderEntry {
        Entity entity;
        Skin skin;
        long expiryTime;
        float[] ambientLight = new float[4];
        float[] position = new float[3];
        float[] rotation = new float[3];
    }

    EntityRenderer2(Renderer3 renderer) {
        this.renderer = renderer;

        window = renderer.getWindow();
    }

    void addEntity(Entity entity) {

        Skin skin = entity.getSkin();

        // Must have skin to continue rendering
        if (skin == null) {
            return;
        }

        // Cancel if the object is to remain invisible
        if (! skin.isVisible()) {
            return;
        }

        RenderEntry entry = new RenderEntry();
        entry.entity = entity;
        // An entry lives 5000 game-time units: one added at 1000 gets expiryTime 6000.
        entry.expiryTime = TimeKeeper.getGameTime() + 5000L;
        entry.skin = skin;

        entity.getAmbientLight(entry.ambientLight);
        entity.getPosition(entry.position);
        entity.getRotation(entry.rotation);

        activeEntries.addElement(entry);
        
        DebugLog.printLine("RenderEntityRemove: dead skin added: " + entity.
                getEntityName());
    }

    void renderEntities(long currentTime) {
        // Walks backwards so remove(i) only shifts entries that were already visited.
        for (int i = activeEntries.size() - 1; i >= 0; i--) {

            RenderEntry renderEntry = (RenderEntry)activeEntries.elementAt(i);
            Skin skin = renderEntry.skin;

            // Types 0, 1 and 2 are cast to static, shape and bone cores. For shape and bone skins
            // the vertex coordinates come from the skin itself, while the interleaved data and
            // texture coordinates come from the shared core.
            switch (skin.getType()) {
                case 0:
                {
                    StaticSkinCore core = (StaticSkinCore)skin.getCore();
                    renderSkin(
                            renderEntry,
                            core,
                            core.interleavedArray,
                            core.glFaceVertexCoords,
                            core.glFaceTexCoords
                            );
                    break;
                } // static skin

                case 1:
                {
                    ShapeSkinCore core = (ShapeSkinCore)skin.getCore();

                    renderSkin(
                            renderEntry,
                            core,
                            core.interleavedArray,
                            ((ShapeSkin)skin).glFaceVertexCoords,
                            core.glFaceTexCoords
                            );
                    break;
                } // shape skin

                case 2:
                {
                    BoneSkinCore core = (BoneSkinCore)skin.getCore();


                    renderSkin(
                            renderEntry,
                            core,
                            core.interleavedArray,
                            ((BoneSkin)skin).getGLFaceVertexCoords(),
                            core.glFaceTexCoords
                            );
                    break;
                } // bone skin

                // An unknown type throws out of the loop, so lower-indexed entries are neither
                // drawn nor expired in this call.
                default:
                    throw new IllegalStateException("Type is not recognized");

            }

            // check age and remove the entry if needed
            if (renderEntry.expiryTime < currentTime) {
                // An entry is drawn before its age is checked. With expiryTime 6000 it is still
                // drawn and kept at currentTime 6000, then drawn once more and removed at 6001.
                activeEntries.remove(i);
            }
        }
    }

    private void renderSkin(
            RenderEntry entry,
            SkinCore core,
            float[] interleavedArray,
            float[] faceVertexCoords,
            float[] glFaceTexCoords
            ) {

        // place the vertices into the world
        window.pushMatrix();
        window.translate(entry.position[0], entry.position[1], entry.position[2]);
        // After translating, rotates about Y, then X, then Z; reordering these changes the final
        // orientation, since rotations don't commute.
        window.rotate(entry.rotation[1], 0, 1, 0);
        window.rotate(entry.rotation[0], 1, 0, 0);
        window.rotate(entry.rotation[2], 0, 0, 1);


        // Set the geoemetry data for endering
        Shader.setData(
                interleavedArray,
                faceVertexCoords,
                glFaceTexCoords,
                glFaceTexCoords
                );

        // put geometry into vertex array
        Shader.setup();

        // Only row 0 of textureOrder is used, and each value in it is a texture index. Every
        // texture's shader gets the snapshot ambient light and a face count equal to its
        // faceVertices length before rendering.
        for (int c = 0; c < entry.skin.textureOrder[0].length; c++) {

            int textureIndex = entry.skin.textureOrder[0][c];

            Texture texture = entry.skin.getTexture(textureIndex);
            Shader shader = texture.shader;

            shader.setAmbientLight(entry.ambientLight);
            shader.setFaceCount(texture.faceVertices.length);

            shader.render(shader.getLightmapTexID(), texture.bind);
        }

        // Pairs with Shader.setup, as popMatrix below pairs with pushMatrix.
        Shader.cleanup();


        // clean up
        window.popMatrix();

    }
}
