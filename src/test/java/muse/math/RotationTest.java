/*
 * Checks rotation conventions against a reference that turns a Vector3 about one axis at a time.
 * rotateByAngles must match x, then y, then z, while StaticSkinCore.rotate must match z, then y,
 * then x with the angles in reverse. Matrix42.getEulerAngles must recover a yaw of 30 degrees near
 * and at a pitch of plus or minus ninety.
 */
package muse.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

import muse.util.character.StaticSkinCore;

/** Entities turn by Euler angles in x, y, z order; skins are rotated in z, y, x order. */
class RotationTest {

    /**
     * Applies the rotation for letter i with angle i, in the order the letters give; any letter
     * other than x or y rotates about z.
     */
    private static float[] turned(float[] start, String axes, float... angles) {
        Vector3 v = new Vector3();
        v.set(start);
        for (int i = 0; i < axes.length(); i++) {
            switch (axes.charAt(i)) {
                case 'x': v.rotateX(angles[i]); break;
                case 'y': v.rotateY(angles[i]); break;
                default: v.rotateZ(angles[i]); break;
            }
        }
        float[] out = new float[3];
        v.toFloats(out);
        return out;
    }

    @Test
    void eulerAnglesTurnAboutEachAxisInOrder() {
        float[] start = { 1f, 2f, 3f };
        Vector3 v = new Vector3();
        v.set(start);
        v.rotateByAngles(30f, 45f, 60f);
        float[] byAngles = new float[3];
        v.toFloats(byAngles);
        assertArrayEquals(turned(start, "xyz", 30f, 45f, 60f), byAngles, 1e-4f);

        StaticSkinCore skin = new StaticSkinCore();
        skin.setVertexCoords(new float[] { 1f, 2f, 3f });
        skin.rotate(30f, 45f, 60f);
        assertArrayEquals(turned(start, "zyx", 60f, 45f, 30f), skin.getVertexCoords(), 1e-4f);
    }

    @Test
    void eulerAnglesReadBackTheYawAtAPitchOfNinetyDegrees() {
        for (float pitch : new float[] { 89f, 90f, -90f }) {
            Matrix42 m = new Matrix42();
            m.setIdentity();
            m.rotate(30f, 0, 1, 0);
            m.rotate(pitch, 1, 0, 0);
            float[] angs = new float[3];
            m.getEulerAngles(angs);
            // The result is indexed x, y, z: the pitch about x, the 30 degrees about y and nothing
            // about z, and at plus or minus 90 the yaw must still come out as 30.
            assertArrayEquals(new float[] { pitch, 30f, 0f }, angs, 1e-3f);
        }
    }
}
