/*
 * Describes one named frame range of a skin: its frame rate, forward and sideways speeds, and eye
 * and camera levels. write and read store these fields in one fixed order after a leading version
 * short; read stops early if the version differs. computeVelocity and computeDuration derive
 * per-second movement and a length in milliseconds, using the sequence's own frame rate or, when
 * that is 0, the rate passed in.
 */
package muse.util.character;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.util.DebugLog;

/**
 * The AnimationSequence class is a series of frames that the animation engine
 * uses to resolve named animations (IDLE1, WLK, etc) to frame ranges and
 * animation speeds.
 *
 */
public class AnimationSequence {
    /**
     * Written first by write; read rejects any stream whose leading short is different.
     */
    private short version = 0x0102;

    /**
     * transient affects only Java object serialization; write and read persist these fields
     * explicitly.
     */
    transient public String name = "NEW";
    transient public String description = "";
    transient public short fromFrame;
    transient public short toFrame;
    transient public float frontSpeed;
    transient public float sideSpeed;
    transient public short eyeLevel;
    transient public short cameraLevel;
    transient public short frameRate;
    /**
     * Not serialized; rebuilt by computeVelocity.
     */
    public short[] velocity;
    public int duration; // the duration, in milliseconds.

    /**
     * Example: frontSpeed 2.5, frameRate 0 and animFps 12 give 30 per second. A nonzero frameRate
     * replaces animFps.
     */
    void computeVelocity( int animFps ) {

        this.velocity = new short[ 2 ];
        if ( this.frameRate == 0 ) {
            this.velocity[ 0 ] = ( short ) ( this.frontSpeed * animFps );
            this.velocity[ 1 ] = ( short ) ( this.sideSpeed * animFps );
        } else {
            this.velocity[ 0 ] = ( short ) ( this.frontSpeed * this.frameRate );
            this.velocity[ 1 ] = ( short ) ( this.sideSpeed * this.frameRate );
        }
    }

    /**
     * Counts the intervals between the first and last frames, not the frames themselves. Example:
     * frames 10–19 at 15 fps give 9 / 15 × 1000 = 600 ms.
     */
    void computeDuration( int fps ) {

        if ( this.toFrame == this.fromFrame ) {
            this.duration = 0;
        }

        int numFrames = this.toFrame - this.fromFrame;
        if ( this.frameRate == 0 ) {
            this.duration = ( int ) ( ( ( float ) numFrames / ( float ) fps ) * 1000 );
        } else {
            this.duration = ( int ) ( ( ( float ) numFrames / ( float ) this.frameRate ) * 1000 );
        }
    }

    public void write( DataOutputStream os ) throws IOException {
        os.writeShort( this.version );
        os.writeUTF( this.name );
        os.writeUTF( this.description );
        os.writeShort( this.fromFrame );
        os.writeShort( this.toFrame );
        os.writeFloat( this.frontSpeed );
        os.writeFloat( this.sideSpeed );
        os.writeShort( this.eyeLevel );
        os.writeShort( this.cameraLevel );
        os.writeShort( this.frameRate );
    }

    /**
     * On a version mismatch, all fields keep their earlier values, and only the version short has
     * been consumed from the stream.
     */
    public void read( DataInputStream is ) throws IOException {
        short ver = is.readShort();
        if ( ver != this.version ) {
            DebugLog.warn( "Unsupported AnimationSequence version " + ver + ". Aborting..." );
            return;
        }
        this.name = is.readUTF();
        this.description = is.readUTF();
        this.fromFrame = is.readShort();
        this.toFrame = is.readShort();
        this.frontSpeed = is.readFloat();
        this.sideSpeed = is.readFloat();
        this.eyeLevel = is.readShort();
        this.cameraLevel = is.readShort();
        this.frameRate = is.readShort();
    }

    public String getName() {
        return this.name;
    }

    public String toString() {
        return "AnimationSequence: " + this.name + " from: " + this.fromFrame + " to: " +
                this.toFrame;
    }
}
