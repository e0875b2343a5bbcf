/*
 * Writes into a 16-float array the matrix dot·I − L·Pᵀ, where L is the four-component light and P
 * the plane, so the entry at index 4·i + j is dot·[i = j] − light[i]·plane[j], with dot = P·L.
 * Read with i as row, it maps a point X to dot·X − L·(P·X), which lies on the plane because
 * P·(dot·X − L·(P·X)) = dot·(P·X) − (P·L)·(P·X) = 0.
 */
package muse.math;

public class PlaneShadowMatrix {
    // Builds a 4x4 matrix that projects geometry onto the plane as seen from the light position.
    public static void shadowMatrix(final float[] lightPosition, final float[] plane, final float[] result) {
        final float planeA = plane[0];
        final float planeB = plane[1];
        final float planeC = plane[2];
        // Only plane[0] to plane[2] are read; the constant term is fixed at 1, so the plane used
        // is a·x + b·y + c·z + 1 = 0.
        final float planeD = 1.0f;
        final float lightX = lightPosition[0];
        final float lightY = lightPosition[1];
        final float lightZ = lightPosition[2];
        final float lightW = lightPosition[3];
        final float planeDotLight = planeA * lightX + planeB * lightY + planeC * lightZ + planeD * lightW;
        result[0] = planeDotLight - planeA * lightX;
        result[1] = -planeB * lightX;
        result[2] = -planeC * lightX;
        result[3] = -planeD * lightX;
        result[4] = -planeA * lightY;
        result[5] = planeDotLight - planeB * lightY;
        result[6] = -planeC * lightY;
        result[7] = -planeD * lightY;
        result[8] = -planeA * lightZ;
        result[9] = -planeB * lightZ;
        result[10] = planeDotLight - planeC * lightZ;
        result[11] = -planeD * lightZ;
        result[12] = -planeA * lightW;
        result[13] = -planeB * lightW;
        result[14] = -planeC * lightW;
        result[15] = planeDotLight - planeD * lightW;
    }
}
