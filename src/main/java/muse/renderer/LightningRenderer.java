/*
 * strike arms a short countdown. update, called once per frame, then draws a freshly randomised
 * bolt while the countdown runs, from a point high above the origin down to height zero, and plays
 * the thunder sound on the first frame. A bolt occasionally forks into a thinner branch, and a
 * branch into sparks. Each level is a chain of line segments walking downward with random sideways
 * offsets until it passes its stop height.
 */
package muse.renderer;

import java.util.Random;

import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;

/**
 * Draws lightning bolts and plays the thunder sound.
 */
class LightningRenderer
{
    private DmglWindow window;
    private MediaManager sound;
    private Random random = new Random();
    private boolean active;
    /**
     * The timer starts at duration and update draws until it drops below zero, so a strike lasts
     * duration+1 frames: 4 with the default of 3.
     */
    private int duration = 3;
    private int timer;
    private int soundId = -2;

    LightningRenderer(final DmglWindow win, final MediaManager sm)
    {
        window = win;
        sound = sm;
        // Loaded once here; update replays it by this id.
        soundId = sound.loadSoundWithType("thunder.wav", MediaManager.TYPE_EFFECT, false);
    }

    /**
     * Draws the active bolt and counts down its remaining frames.
     */
    void update()
    {
        if (active)
        {
            window.disable(GL.GL_TEXTURE_2D);
            // Thunder plays only on the first frame of a strike, while the timer still equals
            // duration.
            if (timer == duration)
            {
                sound.playSound2(soundId);
            }
            // Starts at (0, 2000, 0), stops at height 0 and uses a near-white colour.
            drawBolt(
                0.0f, 2000.0f, 0.0f, 0.0f,
                1f, 1f, 0.97f);
            timer--;
            if (timer < 0)
            {
                active = false;
            }
        }
    }

    /**
     * Starts a strike unless one is already active.
     */
    void strike()
    {
        // A strike during an active one is ignored, so it restarts neither the timer nor the
        // sound.
        if (active == false)
        {
            active = true;
            timer = duration;
        }
    }

    private void drawBolt(
        final float poinAX,
        final float poinAY,
        final float poinAZ,
        float poinATime,
        final float red,
        final float green,
        final float blue)
    {
        float poinBX = poinAX;
        float poinBY = poinAY;
        float poinBZ = poinAZ;
        float poinBTime = poinATime;
        float h = 0.0f;
        float x = 0.0f;
        float y = 0.0f;
        window.color(red, green, blue);
        window.lineWidth(2.0f);
        // Each segment drops 8 to 16 units (randomRange(8, 8)) and shifts up to 5 units either way
        // in x and z, so a 2000-high bolt takes roughly 125 to 250 segments.
        while (poinBY > poinBTime)
        {
            h = randomSigned(5, 0.5f);
            y = randomRange(8, 8);
            x = randomSigned(5, 0.5f);
            // Each segment gets its own begin/end pair, so a branch can be drawn between segments
            // without nesting begin calls.
            window.begin(GL.GL_LINES);
            window.vertex(poinBX, poinBY, poinBZ);
            window.vertex(poinBX + h, poinBY - y, poinBZ + x);
            window.end();
            // About 2% of segments fork. The branch ends at a height 0.2 to 0.6 times the current
            // height; from y 1000 with factor 0.4, it stops at 400.
            if (random.nextFloat() > 0.98)
            {
                //branch
                float stop = (poinBY - poinBTime) *
                    (((random.nextFloat() / 2.5f) + 0.2f));
                drawBranch(poinBX, poinBY, poinBZ, stop,
                    red, green, blue);
                // The branch leaves the line width at 1, so it is restored for the main bolt.
                window.lineWidth(2.0f);
            }
            poinBX = poinBX + h;
            poinBY = poinBY - y;
            poinBZ = poinBZ + x;
        }
    }

    private void drawBranch(
        final float poinAX,
        final float poinAY,
        final float poinAZ,
        float poinATime,
        final float red,
        final float green,
        final float blue)
    {
        float poinBX = poinAX;
        float poinBY = poinAY;
        float poinBZ = poinAZ;
        float poinBTime = poinATime;
        float h = 0.0f;
        float x = 0.0f;
        float y = 0.0f;
        window.color(red, green, blue);
        window.lineWidth(1.0f);
        float stop = 0.0f;
        while (poinBY > poinBTime)
        {
            // Branches wander further sideways (up to 12 in x and 6 in z) and drop 6 to 11 units
            // per segment.
            h = randomSigned(12, 0.5f);
            y = randomRange(5, 6);
            x = randomSigned(6, 0.5f);
            window.begin(GL.GL_LINES);
            window.vertex(poinBX, poinBY, poinBZ);
            window.vertex(poinBX + h, poinBY - y, poinBZ + x);
            window.end();
            // About 3% of branch segments spawn a spark ending at 0.1 to about 0.43 times the
            // current height.
            if (random.nextFloat() > 0.97)
            {
                //more spark!
                stop = (poinBY - poinBTime) *
                    (((random.nextFloat() / 3.0f) + 0.1f));
                drawSpark(poinBX, poinBY, poinBZ, stop,
                    red, green, blue);
            }
            poinBX = poinBX + h;
            poinBY = poinBY - y;
            poinBZ = poinBZ + x;
        }
    }

    private void drawSpark(
        final float poinAX,
        final float poinAY,
        final float poinAZ,
        float poinATime,
        final float red,
        final float green,
        final float blue)
    {
        float poinBX = poinAX;
        float poinBY = poinAY;
        float poinBZ = poinAZ;
        float poinBTime = poinATime;
        float h = 0.0f;
        float x = 0.0f;
        float y = 0.0f;
        window.color(red, green, blue);
        window.lineWidth(1.0f);
        // Sparks spawn nothing further, so the whole chain goes into a single GL_LINES batch.
        window.begin(GL.GL_LINES);
        while (poinBY > poinBTime)
        {
            h = randomSigned(18, 0.5f);
            // Sparks drop 3 to 6 units per segment, with offsets up to 18 in x and 9 in z.
            y = randomRange(3, 3);
            x = randomSigned(9, 0.5f);
            window.vertex(poinBX, poinBY, poinBZ);
            window.vertex(poinBX + h, poinBY - y, poinBZ + x);
            poinBX = poinBX + h;
            poinBY = poinBY - y;
            poinBZ = poinBZ + x;
        }
        window.end();
    }

    /**
     * The result lies in [begin, begin+end); randomRange(5, 6), for example, gives a value in [6,
     * 11).
     */
    private float randomRange(float end, float begin)
    {
        return (random.nextFloat() * end) + begin;
    }

    /**
     * The magnitude is in [0, range). It is positive with probability positiveChance.
     */
    private float randomSigned(float range, float positiveChance)
    {
        float randX = 0.0f;
        if (random.nextFloat() <= positiveChance)
        {
            randX = random.nextFloat() * range;
        }
        else
        {
            randX = -random.nextFloat() * range;
        }
        return randX;
    }
}
