/*
 * Draws a sky dome around the view and a moon quad on it, using per-level textures found under the
 * media directory or, when the fractal flag is set, a small texture built from fractal noise.
 * loadEnvironment must run before render, because it sets the texture names and IDs that render
 * tests; if no sky texture is found, skyTexID stays -1 and render draws nothing. Each render call
 * that draws also advances a horizontal texture offset at most once per loopAppearenceTime of
 * render time, so the sky scrolls and wraps back to zero after passing 1.0.
 */
package muse.renderer;

import java.io.File;

import muse.jni.dmgl.GL;

class SkyRenderer {

    private Renderer3 renderer;
    private muse.jni.dmgl.DmglWindow gl;

    private boolean fractal = false;
    private muse.renderer.FractalGenerator fg;
    /**
     * -1 means no texture; render and drawMoon draw only when the ID is zero or more.
     */
    private int skyTexID = -1;
    private int moonTexID = -1;
    private final int tileWidthHeight = 325;
    private final int tileSize = 32;
    private byte[] pix;
    private final long time = 10;
    private final float scale = 1.0f;
    private final float detailThreshold1 = 0.2f;
    private final float detailThreshold2 = 0.7f;
    private String skyTextureName = "";
    private String moonTextureName = "";

    private final float texScale = 1.0f;
    /**
     * Close to cos 45°, so the diagonal rim vertices get texture coordinates of length 1, like the
     * axis vertices that use scale.
     */
    private final float scale2 = .707f;

    /**
     * Height of every rim vertex of the dome; after render's upward translate of 1400 the rim sits
     * at 1400 - 1700 = -300 while the apex is at 1404.
     */
    private final float inverseScale = -1700.0f;

    private long frameLoopStamp;
    /**
     * Minimum gap, in the units of renderer.getRenderTime(), between two steps of skyBoxOffset.
     */
    private final long loopAppearenceTime = 100;
    private float skyBoxOffset = 0.0f;

    SkyRenderer(Renderer3 renderer) {
        this.renderer = renderer;
        gl = renderer.getWindow();
    }

    /**
     * Load the environment textures.
     * @param level The level to load the environment for.
     */
    void loadEnvironment(final String level) {
        File f;

        final String skyDir =
            muse.util.MediaLocation.getMediaDir() + "/texture/environment/" + level;
        f = new File(skyDir);
        // When the directory is missing, the names keep their earlier values, so an earlier
        // level's textures can stay in use.
        if (f.exists()) { // Then the environment exists.
            if (new File(skyDir + "/__sky.jpg").exists())
                skyTextureName = "texture/environment/" + level + "/__sky.jpg";

            if (new File(skyDir + "/__moon.png").exists())
                moonTextureName = "texture/environment/" + level + "/__moon.png";
        }

        if (fractal) {
            // The generated texture is built once; later calls with pix already set reuse the
            // existing skyTexID.
            if (pix == null) {
                fg = new FractalGenerator();
                // One more row and column of samples than texels: (32 + 1) * (32 + 1) = 1089
                // values for a 32 by 32 texture.
                final int len = (tileSize + 1) * (tileSize + 1);
                float[] fractalPoints = new float[len];
                generateNoiseTexture(fg.fillFractal(len, tileSize, time, scale, detailThreshold2));

                // unpack alignment
                gl.pixelStore(GL.GL_UNPACK_ALIGNMENT, 1);
                skyTexID = gl.genTextures(1);
                gl.bindTexture(GL.TEXTURE_2D, skyTexID);
                gl.texParameter(GL.TEXTURE_2D,
                             GL.TEXTURE_MIN_FILTER, GL.LINEAR);
                gl.texParameter(GL.TEXTURE_2D,
                             GL.TEXTURE_MAG_FILTER, GL.LINEAR);
                // Uploads 32 by 32 RGB texels, three bytes each, packed with the byte alignment
                // set just above.
                gl.texImage(GL.TEXTURE_2D, 0, GL.RGB, tileSize, tileSize,
                    0, GL.RGB, GL.UNSIGNED_BYTE, pix);
            }
        }

        // loadTextures skips the sky lookup in fractal mode, so the generated texture ID is not
        // replaced.
        loadTextures();
    }

    /**
     * Load the sky textures.
     */
    private void loadTextures() {
        if (!fractal && skyTextureName.length() > 0) {
            skyTexID = renderer.getTextureManager().lookupInt(skyTextureName, 16);
        }

        if (moonTextureName.length() > 0) {
            moonTexID = renderer.getTextureManager().lookupInt(moonTextureName, 16);
        }
    }

    /**
     * Draws a 325 by 325 square in the plane z, with its lower-left corner at (x, y), as two
     * triangles with blending on; u runs from 0 to -1 across it.
     */
    private void drawMoon(int x, int y, int z) {
        if (moonTexID >= 0) {
            gl.enable(GL.BLEND);
            gl.bindTexture(GL.TEXTURE_2D, moonTexID);

            // triangles
            gl.begin(GL.GL_TRIANGLES);
            gl.texCoord(0, 0);
            gl.vertex(x, y, z);
            gl.texCoord(-1, 0);
            gl.vertex(x + tileWidthHeight, y, z);

            gl.texCoord(-1, 1);
            gl.vertex(x + tileWidthHeight, y + tileWidthHeight, z);
            gl.texCoord(-1, 1);
            gl.vertex(x + tileWidthHeight, y + tileWidthHeight, z);
            gl.texCoord(0, 1);
            gl.vertex(x, y + tileWidthHeight, z);
            gl.texCoord(0, 0);
            gl.vertex(x, y, z);

            gl.end();

            gl.disable(GL.BLEND);
        }
    }

    /**
     * Render the sky box.
     */
    void render() {
        if (skyTexID >= 0) {
            // The sky writes no depth, so geometry drawn later is not hidden behind it.
            gl.depthMask(false);
            gl.pushMatrix();
            gl.translate(0.0f, 1400f, 0.0f);
            gl.bindTexture(GL.TEXTURE_2D, skyTexID);
            // triangles
            gl.begin(GL.GL_TRIANGLES);
            // Eight triangles fan out from the apex (0, 4, 0) to rim points every 45 degrees; the
            // apex maps to (skyBoxOffset, 0) and each rim point one unit away from it in texture
            // space.
            gl.texCoord(skyBoxOffset + 0.0f, 0.0f);
            gl.vertex(0.0f, 4.0f, 0.0f);
            gl.texCoord(-scale2 + skyBoxOffset, -scale2);
            gl.vertex(-2000.0f, inverseScale, 2000.0f);
            gl.texCoord(-scale + skyBoxOffset, 0.0f);
            gl.vertex(-3000.0f, inverseScale, 0.0f);
            gl.texCoord(skyBoxOffset + 0.0f, 0.0f);
            gl.vertex(0.0f, 4.0f, 0.0f);
            gl.texCoord(-scale + skyBoxOffset, 0.0f);
            gl.vertex(-3000.0f, inverseScale, 0.0f);
            gl.texCoord(-scale2 + skyBoxOffset, scale2);
            gl.vertex(-2000.0f, inverseScale, -2000.0f);
            gl.texCoord(skyBoxOffset + 0.0f, 0.0f);
            gl.vertex(0.0f, 4.0f, 0.0f);
            gl.texCoord(-scale2 + skyBoxOffset, scale2);
            gl.vertex(-2000.0f, inverseScale, -2000.0f);
            gl.texCoord(0.0f + skyBoxOffset, scale);
            gl.vertex(0.0f, inverseScale, -3000.0f);
            gl.texCoord(skyBoxOffset + 0.0f, 0.0f);
            gl.vertex(0.0f, 4.0f, 0.0f);
            gl.texCoord(0.0f + skyBoxOffset, scale);
            gl.vertex(0.0f, inverseScale, -3000.0f);
            gl.texCoord(scale2 + skyBoxOffset, scale2);
            gl.vertex(2000.0f, inverseScale, -2000.0f);
            gl.texCoord(skyBoxOffset + 0.0f, 0.0f);
            gl.vertex(0.0f, 4.0f, 0.0f);
            gl.texCoord(scale2 + skyBoxOffset, scale2);
            gl.vertex(2000.0f, inverseScale, -2000.0f);
            gl.texCoord(scale + skyBoxOffset, 0.0f);
            gl.vertex(3000.0f, inverseScale, 0.0f);
            gl.texCoord(skyBoxOffset + 0.0f, 0.0f);
            gl.vertex(0.0f, 4.0f, 0.0f);
            gl.texCoord(scale + skyBoxOffset, 0.0f);
            gl.vertex(3000.0f, inverseScale, 0.0f);
            gl.texCoord(scale2 + skyBoxOffset, -scale2);
            gl.vertex(2000.0f, inverseScale, 2000.0f);
            gl.texCoord(skyBoxOffset + 0.0f, 0.0f);
            gl.vertex(0.0f, 4.0f, 0.0f);
            gl.texCoord(scale2 + skyBoxOffset, -scale2);
            gl.vertex(2000.0f, inverseScale, 2000.0f);
            gl.texCoord(0.0f + skyBoxOffset, -scale);
            gl.vertex(0.0f, inverseScale, 3000.0f);
            gl.texCoord(skyBoxOffset + 0.0f, 0.0f);
            gl.vertex(0.0f, 4.0f, 0.0f);
            gl.texCoord(0.0f + skyBoxOffset, -scale);
            gl.vertex(0.0f, inverseScale, 3000.0f);
            gl.texCoord(-scale2 + skyBoxOffset, -scale2);
            gl.vertex(-2000.0f, inverseScale, 2000.0f);
            gl.end();

            // Drawn before popMatrix so the moon shares the 1400 lift: it spans x 0 to 325 and y
            // 1450 to 1775 at z -3000.
            drawMoon(0, 50, -3000);

            gl.popMatrix();
            gl.depthMask(true);

            // With frameLoopStamp 0 and render time 150, 150 > 100, so the offset grows by 0.002;
            // about 500 such steps pass before it exceeds 1.0 and is reset to 0.
            if ((renderer.getRenderTime() - frameLoopStamp) > loopAppearenceTime) {
                frameLoopStamp = renderer.getRenderTime();
                skyBoxOffset += 0.002;
                if (skyBoxOffset > 1.0f) {
                    skyBoxOffset = 0.0f;
                }
            }
        }
    }

    /**
     * Obtain the noise texture and generate a sky noise texture.
     * @param fractalPoints noise texture.
     */
    private void generateNoiseTexture(float[] fractalPoints) {
        int x, y, p = 0;
        float avg = 0.0f;
        float a;
        int i;

        pix = new byte[tileSize * tileSize * 3];

        avg = 0.0f;

        for (i = 0; i < ((tileSize + 1) * (tileSize + 1)); i++) {
            avg += fractalPoints[i];
        }
        // The mean covers all 1089 samples, including the extra row and column that the texel loop
        // below never reads.
        avg /= (float) ((tileSize + 1) * (tileSize + 1));

        for (x = 0; x < tileSize; x++) {
            for (y = 0; y < tileSize; y++) {
                // Samples are read with a row stride of 33; each deviation from the mean is
                // clamped to ±0.2, shifted to 0..0.4 and scaled by 1.25 to 0..0.5.
                if (fractalPoints[((tileSize + 1) * x + y)] < (avg - detailThreshold1))
                    a = -detailThreshold1;
                else if (fractalPoints[((tileSize + 1) * x + y)] >
                         (avg + detailThreshold1))
                    a = detailThreshold1;
                else
                    a = fractalPoints[((tileSize + 1) * x + y)] - avg;

                a = a + detailThreshold1;
                a *= 1.25f;

                // Red and green therefore range from 0.4 * 255 = 102 to 0.9 * 255 = 229; a sample
                // equal to the mean gives a = 0.25 and (0.65 * 255) = 165, and blue is always 229.
                pix[p] = (byte) (int) ((0.4 + a) * 255.0);
                pix[p + 1] = (byte) (int) ((0.4 + a) * 255.0);
                pix[p + 2] = (byte) 229;

                p += 3;
            }
        }
    }
}
