package muse.util.character;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.math.Quaternion;

/**
 * The animation of a bone. This class essentially consist of a number of rotations, translations and scalings. Each of these items have a number of frames associated with them.
 */
public class BoneAnimation {
    /**
     * Each channel is indexed by frame. A null channel means the bone has none of it; a null entry
     * means that frame was cleared. Channels may differ in length.
     */
    private Quaternion[] rotations; // Quaternion version
    private float[][] scales;
    private float[][] translations;

    /**
     * Instantiate a bone animation.
     *
     * @param scales the scales. Each frame contains three elements for 3D scaling.
     * @param rotations the rotation angles. Each frame contains three angles to be used to compute the corresponding quaternion.
     * @param translations the translations. Each frame contains three elements for 3D translation.
     */
    public BoneAnimation(float scales[][], float rotations[][], float translations[][]) {
        // Construct the quaternion arrays.
        if (rotations != null) {
            // Euler triples become quaternions and null triples stay null. Scales and translations
            // keep the caller's arrays, so later edits here also change them.
            this.rotations = new Quaternion[rotations.length];
            for (int i = 0; i < rotations.length; ++i) {
                if (rotations[i] != null) {
                    this.rotations[i] = new Quaternion();
                    this.rotations[i].setEulerXYZ(rotations[i][0], rotations[i][1], rotations[i][2]);
                }
            }
        }

        this.translations = translations;
        this.scales = scales;
    }

    /**
     * Determine if the bone rotate.
     *
     * @return true if it rotates.
     */
    public boolean isRotation() {
        return this.rotations != null;
    }

    /**
     * Get the rotation (as a quaternion) associated with a given frame.
     *
     * @param frame the frame number.
     * @return the quaternion or null if there are no quaternions or if the frame number is too high.
     */
    public Quaternion getRotation(int frame) {
        // frame must not be negative; only the upper bound is checked.
        if (this.rotations == null) {
            return null;
        }

        if (frame >= this.rotations.length) {
            return null;
        }

        return rotations[frame];
    }

    /**
     * Determine if the bone translates.
     *
     * @return true if it translates.
     */
    public boolean isTranslation() {
        return this.translations != null;
    }

    /**
     * Get the translation associated with a given frame.
     *
     * @param frame the frame number.
     * @return the translation or null if there are no translations or if the frame number is too high.
     */
    public float[] getTranslation(int frame) {
        if (this.translations == null) {
            return null;
        }

        if (frame >= this.translations.length) {
            return null;
        }

        return this.translations[frame];
    }

    /**
     * Determine if the bone is scaled.
     *
     * @return true if it is scaled.
     */
    public boolean isScale() {
        return this.scales != null;
    }

    /**
     * Get the scales associated with a given frame.
     *
     * @param frame the frame number.
     * @return the scales or null if there are no scales or if the frame number is too high.
     */
    public float[] getScales(int frame) {
        if (this.scales == null) {
            return null;
        }

        if (frame >= this.scales.length) {
            return null;
        }

        return this.scales[frame];
    }

    /**
     * Get the max number of frames associated with this object. Note that different channels (for instance rotations and translations) may have different number of frames. This method returns the max.
     *
     * @return the number of frames.
     */
    public int getFrameCount() {
        // Channels may differ in length: 10 rotations, 4 scales and no translations give 10.
        int max = 0;

        if (this.rotations != null) {
            if (this.rotations.length > max) {
                max = this.rotations.length;
            }
        }
        if (this.scales != null) {
            if (this.scales.length > max) {
                max = this.scales.length;
            }
        }
        if (this.translations != null) {
            if (this.translations.length > max) {
                max = this.translations.length;
            }
        }
        return max;
    }

//========================================
// Bone modifications
//========================================
    /**
     * Scale by a ratio. This scaling affects the scale and translation channels.
     */
    void scale(float ratio) {
        if (this.translations != null) {
            for (int i = 0; i < translations.length; ++i) {
                if (translations[i] != null) {
                    translations[i][0] *= ratio;
                    translations[i][1] *= ratio;
                    translations[i][2] *= ratio;
                }
            }
        }
        if (this.scales == null) {
            return;
        }

        for (int i = 0; i < scales.length; ++i) {
            if (scales[i] != null) {
                scales[i][0] *= ratio;
                scales[i][1] *= ratio;
                scales[i][2] *= ratio;
            }
        }
    }

    /**
     * Rotate around the local axes. The rotation affects the rotation channel.
     */
    void rotate(float rx, float ry, float rz) {
        // Compute rotation quaternion
        Quaternion q = new Quaternion();
        q.setEulerXYZ(rx, ry, rz);

        if (this.rotations == null) {
            return;
        }

        for (int i = 0; i < rotations.length; ++i) {
            if (this.rotations[i] != null) {
                // q premultiplies each frame's rotation, the same order Bone.rotate uses for its
                // own rotation.
                this.rotations[i].setProduct(q, this.rotations[i]);
            }
        }
    }

    /**
     * Translate by an amount. The transformation affects the translation channel.
     */
    void translate(float tx, float ty, float tz) {
        if (this.translations == null) {
            return;
        }

        for (int i = 0; i < translations.length; ++i) {
            if (translations[i] != null) {
                translations[i][0] += tx;
                translations[i][1] += ty;
                translations[i][2] += tz;
            }
        }
    }

    /**
     * Clear a frame. This will clear any data stored for that frame.
     */
    void clearFrame(int i) {
        // Entries are set to null, not removed, so getFrameCount is unchanged. An index beyond a
        // channel is ignored for that channel.
        if ((this.rotations != null) && (this.rotations.length > i)) {
            rotations[i] = null;
        }
        if ((this.scales != null) && (this.scales.length > i)) {
            scales[i] = null;
        }
        if ((this.translations != null) && (this.translations.length > i)) {
            translations[i] = null;
        }
    }

    /**
     * Reduce the number of frames for all channels. After execution the object will contain at most newFrameCount frames.
     *
     * @param newFrameCount the new frame count.
     */
    void truncateFrames(int newFrameCount) {
        // Rotations
        int nbFrames = (rotations == null ? 0 : (rotations.length < newFrameCount ? rotations.length : newFrameCount));
        // Each channel keeps at most newFrameCount entries: lengths 10, 4 and none with
        // newFrameCount 6 become 6, 4 and 0. A null channel becomes an empty array, so isRotation
        // and the like then return true. Entries are shared with the old arrays, not copied.
        Quaternion rotationsTmp[] = new Quaternion[nbFrames];
        for (int i = 0; i < nbFrames; ++i) {
            rotationsTmp[i] = rotations[i];
        }
        this.rotations = rotationsTmp;

        // Scales
        nbFrames = (scales == null ? 0 : (scales.length < newFrameCount ? scales.length : newFrameCount));
        float scalesTmp[][] = new float[nbFrames][];
        for (int i = 0; i < nbFrames; ++i) {
            scalesTmp[i] = scales[i];
        }

        this.scales = scalesTmp;
        // Translations
        nbFrames = (translations == null ? 0 : (translations.length < newFrameCount ? translations.length : newFrameCount));
        float translationsTmp[][] = new float[nbFrames][];
        for (int i = 0; i < nbFrames; ++i) {
            translationsTmp[i] = translations[i];
        }
        this.translations = translationsTmp;
    }

//========================================
// I/O
//========================================
    /**
     * Write the object to an outputstream.
     *
     * @param os the output stream.
     * @exception IOException on error.
     */
  public void write(DataOutputStream os) throws IOException {
    // Cleared frames have no record in the stream format, so refuse them before anything is written.
    if (hasClearedFrame(this.scales) || hasClearedFrame(this.rotations) || hasClearedFrame(this.translations)) {
      throw new IOException("Cannot write a bone animation containing cleared frames");
    }
    // Scales
    int s = (this.scales == null ? 0 : this.scales.length);
    // Order is scales, rotations, translations, each after a short count; read() mirrors it. Scale
    // and translation frames write three floats, rotations four. A null channel writes count 0 and
    // reads back as an empty, non-null array.
    if (s > Short.MAX_VALUE) {
      throw new IOException("Frame count: trying to write short " + s + " but size is too big");
    }
    os.writeShort(s);
    for (int j = 0; j < s; ++j) {
      os.writeFloat(this.scales[j][0]);
      os.writeFloat(this.scales[j][1]);
      os.writeFloat(this.scales[j][2]);
    }

    // Rotations
    s = (this.rotations == null ? 0 : this.rotations.length);
    if (s > Short.MAX_VALUE) {
      throw new IOException("Frame count: trying to write short " + s + " but size is too big");
    }
    os.writeShort(s);
    for (int j = 0; j < s; ++j) {
      os.writeFloat(this.rotations[j].x);
      os.writeFloat(this.rotations[j].y);
      os.writeFloat(this.rotations[j].z);
      os.writeFloat(this.rotations[j].w);
    }

    // Translations
    s = (this.translations == null ? 0 : this.translations.length);
    if (s > Short.MAX_VALUE) {
      throw new IOException("Frame count: trying to write short " + s + " but size is too big");
    }
    os.writeShort(s);
    for (int j = 0; j < s; ++j) {
      os.writeFloat(this.translations[j][0]);
      os.writeFloat(this.translations[j][1]);
      os.writeFloat(this.translations[j][2]);
    }

  }

    /**
     * Read the object from an input stream.
     *
     * @param is the input stream.
     * @exception IOException on error.
     */
    public void read(DataInputStream is) throws IOException {
    // First read scale frames
    short nbFrames = is.readShort();
    // Every entry read is a new non-null object, so no frame comes back cleared.
    this.scales = new float[nbFrames][];
    for (int i = 0; i < nbFrames; ++i) {
      this.scales[i] = new float[3];
      this.scales[i][0] = is.readFloat();
      this.scales[i][1] = is.readFloat();
      this.scales[i][2] = is.readFloat();
    }

    // Rotation frames
    nbFrames = is.readShort();
    this.rotations = new Quaternion[nbFrames];
    for (int i = 0; i < nbFrames; ++i) {
      this.rotations[i] = new Quaternion();
      this.rotations[i].x = is.readFloat();
      this.rotations[i].y = is.readFloat();
      this.rotations[i].z = is.readFloat();
      this.rotations[i].w = is.readFloat();
    }

    // Translation frames
    nbFrames = is.readShort();
    this.translations = new float[nbFrames][];
    for (int i = 0; i < nbFrames; ++i) {
      this.translations[i] = new float[3];
      this.translations[i][0] = is.readFloat();
      this.translations[i][1] = is.readFloat();
      this.translations[i][2] = is.readFloat();
    }
  }

  private static boolean hasClearedFrame(Object[] frames) {
    if (frames == null) {
      return false;
    }
    for (int i = 0; i < frames.length; ++i) {
      if (frames[i] == null) {
        return true;
      }
    }
    return false;
  }

}
