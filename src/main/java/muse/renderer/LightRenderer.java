/*
 * Gathers light entities from a list of dynamic bodies and draws the triangle geometry each one
 * keeps in its rtData. collectLights must run before renderLights, which only walks the lights
 * from the last collection. setLocale must supply a locale first, because updateLight indexes its
 * cell list by each light's cell id; clear drops that locale.
 */
package muse.renderer;

import java.util.Vector;

import muse.entity.Entity;
import muse.entity.LightBody;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.locale.BSPFlatTreeNode;
import muse.locale.Cell;
import muse.locale.LocaleData;

class LightRenderer
{
    private int[] lightIds = new int[10000];
    private LocaleData locale;
    private Cell[] cells;
    /**
     * Holds the lights of the last collection. Starts at 100 entries and grows when full.
     */
    private LightBody[] lights = new LightBody[100];
    private int lightCount;
    private DmglWindow window;
    private float[] lightPos = new float[3];

    LightRenderer(final DmglWindow window)
    {
        this.window = window;
    }

    /**
     * Collects the light bodies from the given dynamic bodies.
     */
    void collectLights(final Vector dynamicBodies)
    {
        lightCount = 0;
        // lightCount is reset but the array is reused, so slots past lightCount may still
        // reference lights from an earlier call.
        for (int i = 0; i < dynamicBodies.size(); i++)
        {
            Entity ent = (Entity) dynamicBodies.elementAt(i);
            if (ent.isType(131072)) // light entity type
            {
                // Doubles the array when full: the 101st light grows it from 100 to 200 slots.
                if (lightCount == lights.length)
                {
                    LightBody[] grown = new LightBody[lights.length * 2];
                    System.arraycopy(lights, 0, grown, 0, lightCount);
                    lights = grown;
                }
                lights[lightCount++] = (LightBody) ent;
            }
        }
    }

    /**
     * Draws the collected lights.
     */
    void renderLights()
    {
        LightBody cur;
        for (int i = 0; i < lightCount; i++)
        {
            cur = lights[i];
            updateLight(cur);
            LightBodyState data = cur.rtData;
            // slot is used as the index count; a light with none is skipped, and texturing is
            // switched off only around its own draw.
            if (data.slot > 0)
            {
                window.disable(GL.GL_TEXTURE_2D);
                window.drawElements(4, data.slot, // GL_TRIANGLES
                    5125, data.ids); // GL_UNSIGNED_INT
                window.enable(GL.GL_TEXTURE_2D);
            }
        }
    }

    /**
     * Looks up the light's cell and copies the light's position into the shared lightPos buffer;
     * it always returns true.
     */
    private boolean updateLight(LightBody body)
    {
        Cell cell = cells[body.getCellID()];
        BSPFlatTreeNode qbt = cell.opaqueQBT;
        body.getPosition(lightPos);
        LightBodyState data = body.rtData;
        final float range = body.getLightRadius();
        return true;
    }

    void setLocale(LocaleData locale)
    {
        this.locale = locale;
        // Caches the locale's cell list so updateLight can index it directly.
        cells = this.locale.cellList;
    }

    void clear()
    {
        locale = null;
        cells = null;
    }
}
