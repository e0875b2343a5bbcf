/*
 * Draws a lightning strike as white line segments for a fixed time after its launch. On the first
 * frame of an active strike, renderLightning plays the thunder sound once and fills the body's
 * bolt array with endpoint pairs: a trunk along +z, random branches off it and random segments off
 * each branch. Later frames redraw the same pairs. Once the time is up the body is deactivated and
 * its bolt count and sound flag are reset.
 */
package muse.renderer;

import java.util.Random;

import muse.entity.LightningBody;
import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.util.TimeKeeper;

public class LightningRenderer2 {

    // How long a bolt is drawn after its launch
    private static final long thunderDuration = 1000L;
    private DmglWindow window;
    
    private Random random = new Random();
    
    /**
     * Set by renderLightning before drawBolts or the generators read it.
     */
    private LightningBody lightning;

    LightningRenderer2(DmglWindow window) {
        this.window = window;
    }
    
    void renderLightning(LightningBody lightning) {

        if (! lightning.getActive()) {
            return;
        }
        
        this.lightning = lightning;
        
        // Render bolts shortly after launch
        if (TimeKeeper.getGameTime() - lightning.launchTime < thunderDuration) {
            
            // thunderPlayed also gates generation, so the bolt is built once per strike; with
            // launchTime 2000 it is drawn while game time is below 3000.
            if (! lightning.thunderPlayed) { 
                lightning.playThunderSound(); // happens once per strike
                lightning.thunderPlayed = true;
                generateBolt();
            }
            
            // render
            drawBolts();
        } 
        
        // Stop everything;  OK to play this again;
        else {
            // Setting boltIndex to 0 discards the old bolt, so the next strike is generated
            // afresh.
            lightning.setActive(false);
            lightning.thunderPlayed = false;
            lightning.boltIndex = 0;
        }
    }

    void drawBolts() {
        
        // setup render state (GL_TEXTURE_2D off)
        window.disable(GL.GL_TEXTURE_2D);       
        window.color(0.9f, 0.9f, 0.96f);
        window.lineWidth(2f);
        
        // Entries i and i+1 are the two ends of one line; each generator step writes exactly two
        // entries, so boltIndex stays even.
        for (int i = 0; i < lightning.boltIndex; i+=2) {
            window.begin(GL.GL_LINES);
            window.vertex(lightning.bolt[i][0], lightning.bolt[i][1], lightning.bolt[i][2]);
            window.vertex(lightning.bolt[i+1][0], lightning.bolt[i+1][1], lightning.bolt[i+1][2]);
            window.end();
        }
        
        // restore state
        window.enable(GL.GL_TEXTURE_2D);
        // Restores fixed values, not whatever was set before drawBolts.
        window.color(1f, 1f, 1f);
        window.lineWidth(1f);
    }
    
    private void generateBolt() {
        
        float x = 0f; 
        float y = 0f;
        float z = 0f;
        float scale = 0f;
        float dx = 0f;
        float dy = 0f;
        float dz = 0f;
        
        // dz is at least 8, so z grows on every step: for a targetDistance of 40 the trunk takes 3
        // to 5 steps.
        while (z < lightning.targetDistance) {
            dx = randomSigned(5, 0.5f);
            dy = randomSigned(5, 0.5f);
            dz = randomSpread(8, 8f);
            
            // incoming
            lightning.bolt[lightning.boltIndex][0] = x;
            lightning.bolt[lightning.boltIndex][1] = y;
            lightning.bolt[lightning.boltIndex][2] = z;
            lightning.boltIndex++;
            
            // outgoing
            lightning.bolt[lightning.boltIndex][0] = x + dx;
            lightning.bolt[lightning.boltIndex][1] = y + dy;
            lightning.bolt[lightning.boltIndex][2] = z + dz;
            lightning.boltIndex++;
            
            // create branch
            if (random.nextFloat() > 0.9) {
                scale = random.nextFloat() / 2.5f + 0.2f;
                // Branches and segments append to the same bolt array, so it needs a row for every
                // endpoint written in one strike.
                generateBranch(x, y, z, (z + lightning.targetDistance) * scale);
            }
             
            // advance
            x = x + dx;
            y = y + dy;
            z = z + dz;
        }
    }
    
    private void generateBranch(float x, float y, float z, float endZ) {
        
        float scale = 0f;
        float dx = 0f;
        float dy = 0f;
        float dz = 0f;
        
        // carry on from the given position with new direction
        float bx = x;
        float by = y;        
        
        // Sideways steps are wider than the trunk's, and dz lies in [6, 11), so the loop ends.
        while (z < endZ) {
            dx = randomSigned(12, 0.5f);
            dy = randomSigned(6, 0.5f);
            dz = randomSpread(5, 6f);
            
            // incoming
            lightning.bolt[lightning.boltIndex][0] = bx;
            lightning.bolt[lightning.boltIndex][1] = by;
            lightning.bolt[lightning.boltIndex][2] = z;
            lightning.boltIndex++;
            
            // outgoing
            lightning.bolt[lightning.boltIndex][0] = bx + dx;
            lightning.bolt[lightning.boltIndex][1] = by + dy;
            lightning.bolt[lightning.boltIndex][2] = z + dz;
            lightning.boltIndex++;
            
            // create segments
            if (random.nextFloat() > 0.67) {
                
                // About one step in three spawns segments, with scale in [0.1, 0.43).
                scale = random.nextFloat() / 3.0f + 0.1f;
                
                generateSegments(bx, by, z, (z + endZ) * scale);
            }
             
            bx = bx + dx;
            by = by + dy;
            z = z + dz;
        }
    }
    
    private void generateSegments(float x, float y, float z, float endZ) {
        float dx = 0f;
        float dy = 0f;
        float dz = 0f;
        
        // carry on from the given position with new direction
        float bx = x;
        float by = y;        
        
        // dz lies in [3, 6); segments spawn nothing further, so nesting stops at three levels.
        while (z < endZ) {
            dx = randomSigned(18, 0.5f);
            dy = randomSigned(9, 0.5f);
            dz = randomSpread(3, 3f);
            
            // incoming
            lightning.bolt[lightning.boltIndex][0] = bx;
            lightning.bolt[lightning.boltIndex][1] = by;
            lightning.bolt[lightning.boltIndex][2] = z;
            lightning.boltIndex++;
            
            // outgoing
            lightning.bolt[lightning.boltIndex][0] = bx + dx;
            lightning.bolt[lightning.boltIndex][1] = by + dy;
            lightning.bolt[lightning.boltIndex][2] = z + dz;
            lightning.boltIndex++;
             
            bx = bx + dx;
            by = by + dy;
            z = z + dz;
        }
    }
    
    private float randomSpread(float range, float neg) {
        // Uniform in [neg, neg + range); every caller passes a positive neg, so the result is
        // always positive.
        return (random.nextFloat() * range) + neg;
    }

    private float randomSigned(float range, float weight) {
        float result = 0f;

        // Positive with probability about weight, otherwise negative, with magnitude in [0,
        // range); randomSigned(5, 0.5f) lies in (-5, 5).
        if (random.nextFloat() <= weight) {
            result = random.nextFloat() * range;
        } else {
            result = -random.nextFloat() * range;
        }

        return result;
    }
}
