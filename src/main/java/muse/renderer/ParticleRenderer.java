package muse.renderer;

import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.util.DebugLog;
import muse.util.character.Skin;
import muse.util.particle.Emitter;
import muse.util.particle.Particle;
import muse.util.particle.ParticlePool;
import muse.util.particle.ParticleSystem;

/**
 * Draws the particle systems of a ParticleManager with the emitter's primitive mode: 0 points,
 * 1 lines, 2 textured quads facing the camera, 3 the system's skin at each particle. The quads
 * are batched into arrays sized by the particles reserved when the systems are opened.
 */
class ParticleRenderer {

    private static final int MODE_POINT = 0;
    private static final int MODE_LINE = 1;
    private static final int MODE_POLYGON = 2;
    private static final int MODE_CHARACTER = 3;

    private ParticleManager manager;
    private DmglWindow window;
    private SkinRenderer skinRenderer;

    /** Particles reserved by the open systems; the quad arrays hold the largest system. */
    private int reservedParticles;
    private float[] quadVertices = new float[0];
    private float[] quadTexCoords = new float[0];
    private float[] quadColors = new float[0];

    private float[] right = new float[3];
    private float[] up = new float[3];
    private float[] zero = new float[3];

    ParticleRenderer(ParticleManager manager, DmglWindow window, SkinRenderer skinRenderer) {
        this.manager = manager;
        this.window = window;
        this.skinRenderer = skinRenderer;
    }

    /**
     * Makes room for a system of count particles, so drawing allocates nothing.
     */
    void reserveParticles(int count) {
        reservedParticles += count;
        if (count * 12 > quadVertices.length) {
            quadVertices = new float[count * 12];
            quadTexCoords = new float[count * 8];
            quadColors = new float[count * 16];
            for (int i = 0; i < count; i++) {
                // Corners run (0,0), (1,0), (1,1), (0,1).
                quadTexCoords[i * 8 + 2] = 1;
                quadTexCoords[i * 8 + 4] = 1;
                quadTexCoords[i * 8 + 5] = 1;
                quadTexCoords[i * 8 + 7] = 1;
            }
        }
    }

    /**
     * The systems are gone: the reservations are dropped, and the arrays too unless only the
     * stage changes.
     */
    void resetForLocale(boolean stageOnly) {
        reservedParticles = 0;
        if (!stageOnly) {
            quadVertices = new float[0];
            quadTexCoords = new float[0];
            quadColors = new float[0];
        }
    }

    /**
     * Draws one system in the current transform. cameraRotation (degrees about x and y) turns
     * the quads toward the viewer; firstPerson marks a system drawn in the view of a held item.
     */
    void render(ParticleSystem system, float[] cameraRotation, boolean firstPerson) {
        if (system == null || !system.isVisible() || system.getParticlePool() == null) {
            return;
        }
        Emitter emitter = system.getEmitter();
        ParticlePool pool = system.getParticlePool();

        window.blendFunc(emitter.getBlendSource(), emitter.getBlendDst());
        window.texEnv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, emitter.getTexMode());
        if (emitter.getAlphaFunc()) {
            window.enable(GL.GL_ALPHA_TEST);
            window.alphaFunc(emitter.getAlphaMode(), emitter.getAlphaRef());
        }

        switch (emitter.getMode()) {
            case MODE_POINT:
                window.pointSize(emitter.getSize());
                drawPrimitives(system, pool, 0);
                break;
            case MODE_LINE:
                window.lineWidth(emitter.getSize());
                drawPrimitives(system, pool, GL.GL_LINES);
                break;
            case MODE_POLYGON:
                drawQuads(system, pool, emitter, cameraRotation);
                break;
            case MODE_CHARACTER:
                drawSkins(system, pool, emitter, cameraRotation);
                break;
            default:
                DebugLog.warn("ParticleRenderer - primitive mode " + emitter.getMode() + " of " + system.getEmitterName() + " is not 0, 1, 2 or 3.");
        }

        if (emitter.getAlphaFunc()) {
            window.disable(GL.GL_ALPHA_TEST);
        }
        // Back to modulate texturing, white and alpha blending.
        window.texEnv(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
        window.color(1.0f, 1.0f, 1.0f, 1.0f);
        window.blendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
        window.lineWidth(1.0f);
    }

    /** Points or lines straight from the pool's packed arrays. */
    private void drawPrimitives(ParticleSystem system, ParticlePool pool, int primitive) {
        window.disable(GL.GL_TEXTURE_2D);
        window.disableClientState(GL.GL_TEXTURE_COORD_ARRAY);
        window.enableClientState(GL.GL_VERTEX_ARRAY);
        window.enableClientState(GL.GL_COLOR_ARRAY);
        window.colorFloatPointer(4, GL.GL_FLOAT, 0, pool.colorArray);
        window.vertexFloatPointer(3, GL.GL_FLOAT, 0, pool.vertexArray);
        window.drawArrays(primitive, 0, system.getVisibleCount() * (primitive == GL.GL_LINES ? 2 : 1));
        window.disableClientState(GL.GL_COLOR_ARRAY);
        window.enableClientState(GL.GL_TEXTURE_COORD_ARRAY);
        window.enable(GL.GL_TEXTURE_2D);
    }

    /** Camera-facing textured quads that grow and fade with the particle's age. */
    private void drawQuads(ParticleSystem system, ParticlePool pool, Emitter emitter, float[] cameraRotation) {
        Particle[] particles = pool.particleArray;
        if (particles.length * 12 > quadVertices.length) {
            reserveParticles(particles.length);
        }

        // The quad's sides: x and y turned back by the camera's rotation.
        setAxis(right, 1, 0, cameraRotation);
        setAxis(up, 0, 1, cameraRotation);

        int count = 0;
        for (int i = 0; i < particles.length; i++) {
            Particle p = particles[i];
            if (!p.visible) {
                continue;
            }
            float size = emitter.getSize() + p.age / 1000f * emitter.getPolygonGrowth();
            if (size <= 0) {
                continue;
            }
            float half = size / 2;
            float alpha = (1F - (float) p.age / p.life) * emitter.getTransparency();
            for (int corner = 0; corner < 4; corner++) {
                float sx = (corner == 1 || corner == 2) ? half : -half;
                float sy = (corner >= 2) ? half : -half;
                int v = count * 12 + corner * 3;
                for (int k = 0; k < 3; k++) {
                    quadVertices[v + k] = p.pos[k] + right[k] * sx + up[k] * sy;
                }
                int c = count * 16 + corner * 4;
                quadColors[c] = 1;
                quadColors[c + 1] = 1;
                quadColors[c + 2] = 1;
                quadColors[c + 3] = alpha;
            }
            count++;
        }
        if (count == 0) {
            return;
        }

        window.polygonMode(GL.GL_FRONT, GL.GL_FILL);
        window.enable(GL.GL_TEXTURE_2D);
        window.depthMask(false);
        window.bindTexture(GL.GL_TEXTURE_2D, system.getBindIndex());
        window.enableClientState(GL.GL_VERTEX_ARRAY);
        window.enableClientState(GL.GL_TEXTURE_COORD_ARRAY);
        window.enableClientState(GL.GL_COLOR_ARRAY);
        window.vertexFloatPointer(3, GL.GL_FLOAT, 0, quadVertices);
        window.texCoordPointer(2, GL.GL_FLOAT, 0, quadTexCoords);
        window.colorFloatPointer(4, GL.GL_FLOAT, 0, quadColors);
        window.drawArrays(GL.GL_QUADS, 0, count * 4);
        window.disableClientState(GL.GL_COLOR_ARRAY);
        window.depthMask(true);
    }

    /** The system's skin at each visible particle, grown and faded with age. */
    private void drawSkins(ParticleSystem system, ParticlePool pool, Emitter emitter, float[] cameraRotation) {
        Skin skin = system.getSkin();
        if (skin == null || !skin.isBound()) {
            return;
        }
        Particle[] particles = pool.particleArray;
        window.polygonMode(GL.GL_FRONT, GL.GL_FILL);
        window.enable(GL.GL_TEXTURE_2D);
        for (int i = 0; i < particles.length; i++) {
            Particle p = particles[i];
            if (!p.visible) {
                continue;
            }
            float scale = 1f + p.age / 1000f * emitter.getPolygonGrowth();
            if (scale <= 0) {
                continue;
            }
            window.pushMatrix();
            window.translate(p.pos[0], p.pos[1], p.pos[2]);
            window.scale(scale, scale, scale);
            skin.setVertexColour(1, 1, 1, (1F - (float) p.age / p.life) * emitter.getTransparency());
            skinRenderer.renderSkinWithPose(skin, zero, zero, true);
            window.popMatrix();
        }
    }

    /**
     * out = Rx(-rotation[0]) Ry(-rotation[1]) (x, y, 0), the billboard turn of ParticleCanvas.
     */
    private static void setAxis(float[] out, float x, float y, float[] rotation) {
        double ry = Math.toRadians(-rotation[1]);
        double rx = Math.toRadians(-rotation[0]);
        // about y
        float x1 = (float) (x * Math.cos(ry));
        float z1 = (float) (-x * Math.sin(ry));
        float y1 = y;
        // about x
        out[0] = x1;
        out[1] = (float) (y1 * Math.cos(rx) - z1 * Math.sin(rx));
        out[2] = (float) (y1 * Math.sin(rx) + z1 * Math.cos(rx));
    }
}
