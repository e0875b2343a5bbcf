/*
 * Builds StaticSkinCore objects by hand from materials, per-material face vertex indices and a
 * flat vertex coordinate array. One test binds the core and draws its display list into a proxy
 * GlContext that records the x of each vertex call; the other turns on LOD before any bind, writes
 * the skin and reads it back through SkinCore.readSkin.
 */
package muse.util.character;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import muse.texture.GlContext;

/** A static skin's display list draws each texture's own faces. */
class StaticSkinCoreTest {

    @Test
    void eachTextureDrawsItsOwnTriangle() {
        StaticSkinCore core = new StaticSkinCore();
        Material[] materials = new Material[2];
        for (int i = 0; i < 2; i++) {
            materials[i] = new Material();
            materials[i].name = "m" + i;
            materials[i].setTexture("t" + i + ".jpg");
        }
        core.setMaterials(materials);
        core.setFaceVertices(0, new char[] { 0, 1, 2 }, new float[6], new float[9]);
        core.setFaceVertices(1, new char[] { 3, 4, 5 }, new float[6], new float[9]);
        // Six vertices of three floats each, with x equal to the vertex index, so each recorded x
        // names the vertex drawn.
        core.setVertexCoords(new float[] { 0, 0, 0, 1, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0, 0, 5, 0, 0 });
        core.bind(null, false);

        List<Float> drawn = new ArrayList<>();
        // The proxy answers 1 to every int-returning call and null to the rest, recording only
        // vertex calls.
        GlContext gl = (GlContext) Proxy.newProxyInstance(GlContext.class.getClassLoader(), new Class<?>[] { GlContext.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("vertex")) {
                        drawn.add((Float) args[0]);
                    }
                    return method.getReturnType() == int.class ? 1 : null;
                });
        core.createDisplayList(gl, false);

        // Sorted because the order of the two textures' triangles is not asserted; each x must
        // appear exactly once, so neither triangle is missed or drawn twice.
        drawn.sort(null);
        assertEquals(List.of(0f, 1f, 2f, 3f, 4f, 5f), drawn);
    }

    @Test
    void lodEnabledBeforeBindSavesAndReadsBack() throws Exception {
        StaticSkinCore core = new StaticSkinCore();
        core.setID("s");
        Material material = new Material();
        material.name = "m";
        core.setMaterials(new Material[] { material });
        core.setFaceVertices(0, new char[] { 0, 1, 2 }, new float[6], new float[9]);
        core.setVertexCoords(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });
        core.enableLOD(true);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        core.writeSkin(new DataOutputStream(bytes));
        SkinCore read = SkinCore.readSkin(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        // The read skin is a StaticSkinCore and keeps its vertex coordinates unchanged.
        assertArrayEquals(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 }, ((StaticSkinCore) read).getVertexCoords());
    }
}
