/*
 * Vector-math helpers and an accumulator for per-cell light samples. The distance, direction, step
 * and normal routines reuse preallocated scratch arrays held as fields (delta, distanceSq,
 * lightVec, edgeA, edgeB) instead of allocating on each call. Because of this, one instance must
 * not run these routines concurrently. addLight sums RGB contributions into lightGrid and caps
 * each channel at 255. setLocaleData binds the locale and its cell array.
 */
package muse.renderer;

import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.util.DebugLog;

class LightMapper {
    private LocaleData localeData;
    private Cell[] cells;
    /**
     * Indexed as [cell][sx][sy][channel], where channels 0, 1 and 2 are red, green and blue as
     * added by addLight.
     */
    private short[][][][] lightGrid;
    private byte[] flags;
    private int sampleCount;
    private int pendingCount;
    private int polyLimit = 84;
    private int sampleSteps = 2;
    private boolean enabled;
    private double[] position = new double[3];
    private double[] direction = new double[3];
    private double[] toLight = new double[3];
    private double[] offset = new double[3];
    private double[] tangent = new double[3];
    private double[] bitangent = new double[3];
    private double[] reflection = new double[3];
    private double[] lightDir = new double[3];
    private int[] intPosition = new int[3];
    /**
     * Held as long so that the squared int differences are multiplied in 64 bits. A difference of
     * 50000 squares to 2.5e9, which would overflow int.
     */
    private long[] distanceSq = new long[3];
    private double[] delta = new double[3];
    private float[] lightVec = new float[3];
    private float[] edgeA = new float[3];
    private float[] edgeB = new float[3];

    void setLocaleData(LocaleData localeData){
        this.localeData = localeData;
        this.cells = localeData.cellList;
    }

    void printLightStats(LightBodyState lb){
        int cellCount = 0;

        // polyLimit takes the current sampleCount before the count line is printed.
        polyLimit = sampleCount;
        System.out.println("\n*** "+cellCount+" regular polys affected by lights");
    }

    /**
     * Writes the unit vector pointing from refPoint toward light. For example, refPoint (0,0,0)
     * and light (3,0,4) give distance 5 and direction (0.6,0,0.8). If the two points coincide, the
     * float 0/0 makes every component NaN.
     */
    private void computeLightDirection(int[] refPoint, double[] light, float [] light_dir) {

        lightVec[0] = (float)light[0] - refPoint[0];
        lightVec[1] = (float)light[1] - refPoint[1];
        lightVec[2] = (float)light[2] - refPoint[2];
        float distance = (float)Math.sqrt(lightVec[0]*lightVec[0] + lightVec[1]*lightVec[1] + lightVec[2]*lightVec[2]);      
        light_dir[0] = lightVec[0] / distance;
        light_dir[1] = lightVec[1] / distance;
        light_dir[2] = lightVec[2] / distance;
    }
        
    /**
     * Gives the increment that moves from origin to destination in stepNum equal steps. For
     * example, 0 to 10 with stepNum 2 gives 5. A stepNum of 0 yields infinite or NaN components,
     * because the division is in double.
     */
    private void computeStep(double[] origin, double[] destination, double[] diffVal, int stepNum) {
        diffVal[0] = destination[0] - origin[0];
        diffVal[1] = destination[1] - origin[1];
        diffVal[2] = destination[2] - origin[2];
        diffVal[0] /= stepNum;
        diffVal[1] /= stepNum;
        diffVal[2] /= stepNum;
    }

    private float intDistance(int[] point1, int[] point2) {
        distanceSq[0] = point2[0] - point1[0];
        distanceSq[1] = point2[1] - point1[1];
        distanceSq[2] = point2[2] - point1[2];
        return (float)Math.sqrt(distanceSq[0]*distanceSq[0] + distanceSq[1]*distanceSq[1] + distanceSq[2]*distanceSq[2]);
    }
    
    /**
     * This helper and the next two overwrite the shared delta scratch array. Only the returned
     * scalar should be relied on.
     */
    private float mixedDistance(double[] point1, int[] point2) {
        delta[0] = point2[0] - point1[0];
        delta[1] = point2[1] - point1[1];
        delta[2] = point2[2] - point1[2];
        return (float)Math.sqrt(delta[0]*delta[0] + delta[1]*delta[1] + delta[2]*delta[2]);
    }  
    
    private float floatDistance(float[] point1, float[] point2) {
        delta[0] = point2[0] - point1[0];
        delta[1] = point2[1] - point1[1];
        delta[2] = point2[2] - point1[2];
        return (float)Math.sqrt(delta[0]*delta[0] + delta[1]*delta[1] + delta[2]*delta[2]);
    }
    
    private double vectorDistance(double[] point1, double[] point2) {
        delta[0] = point2[0] - point1[0];
        delta[1] = point2[1] - point1[1];
        delta[2] = point2[2] - point1[2];
        return Math.sqrt(delta[0]*delta[0] + delta[1]*delta[1] + delta[2]*delta[2]);
    }
    
    /**
     * Casts point2 to int, which truncates toward zero (2.9 becomes 2), before subtracting. It
     * returns the squared length without a square root, which suits distance comparisons.
     */
    private long squaredDistance(int[] point1, double[] point2) {
        distanceSq[0] = (int)point2[0] - point1[0];
        distanceSq[1] = (int)point2[1] - point1[1];
        distanceSq[2] = (int)point2[2] - point1[2];
        return distanceSq[0]*distanceSq[0] + distanceSq[1]*distanceSq[1] + distanceSq[2]*distanceSq[2];
    }
    
    private double squaredDistanceFloat(float[] point1, float[] point2) {
        delta[0] = point2[0] - point1[0];
        delta[1] = point2[1] - point1[1];
        delta[2] = point2[2] - point1[2];
        return delta[0]*delta[0] + delta[1]*delta[1] + delta[2]*delta[2];
    }

    /**
     * Samples with sy at or beyond falloff are ignored. A negative colour component prints the
     * indices and ends the process through System.exit(1).
     */
    private final void addLight(int cellIndex, int sx, int sy, int falloff, int r, int g, int b) {
        if (sy >= falloff) {
            return;
        }
        if (r < 0 || g < 0 || b < 0) {
            System.out.println(cellIndex + ":" + sx + ":" + sy + ":" + falloff);
            System.exit(1);
        }
        lightGrid[cellIndex][sx][sy][0] += (short) r;
        lightGrid[cellIndex][sx][sy][1] += (short) g;
        lightGrid[cellIndex][sx][sy][2] += (short) b;
        // Each channel is capped after the addition, so 200 plus 100 stores 255.
        if (lightGrid[cellIndex][sx][sy][0] > 255) {
            lightGrid[cellIndex][sx][sy][0] = 255;
        }
        if (lightGrid[cellIndex][sx][sy][1] > 255) {
            lightGrid[cellIndex][sx][sy][1] = 255;
        }
        if (lightGrid[cellIndex][sx][sy][2] > 255) {
            lightGrid[cellIndex][sx][sy][2] = 255;
        }
    }
    /**
     * Computes the unit normal as (v2-v1) × (v3-v1), so its sign follows the vertex winding. For
     * example, (0,0,0), (1,0,0), (0,1,0) gives (0,0,1). Collinear vertices leave a zero vector,
     * and the case is logged.
     */
    private void computeNormal(float[] v1, float[] v2, float[] v3,
			float[] normal) {
		edgeA[0] = v2[0] - v1[0]; edgeA[1] = v2[1] - v1[1]; edgeA[2] = v2[2] - v1[2];
		edgeB[0] = v3[0] - v1[0]; edgeB[1] = v3[1] - v1[1]; edgeB[2] = v3[2] - v1[2];
		normal[0] = edgeA[1] * edgeB[2] - edgeA[2] * edgeB[1];
		normal[1] = edgeA[2] * edgeB[0] - edgeA[0] * edgeB[2];
		normal[2] = edgeA[0] * edgeB[1] - edgeA[1] * edgeB[0];
		
		// Normalize
		float norm = (float)Math.sqrt(normal[0]*normal[0] + normal[1]*normal[1] + normal[2]*normal[2]);
		if (norm != 0) {
			normal[0] /= norm; normal[1] /= norm; normal[2] /= norm;
		} else {
			DebugLog.debugPrint("Got a zero cross product...");
		}
	}
    /**
     * A cell counts as an edge on the first or last index of either axis. For a 4x4 texture, (0,2)
     * and (3,1) are edges and (1,2) is not. The y bound uses dataTexture[x].length, so rows may
     * differ in length.
     */
    private boolean isEdgeCell(int x, int y, short[][][] dataTexture) {
        if (x == 0 || y == 0 || x == dataTexture.length - 1 || y == dataTexture[x].length - 1) {
            return true;
        }
        return false;
    }

    private static final void printIntVector(int vector[]) {
        System.out.println(" X: " + vector[0] + "  Y: " + vector[1]
                + "  Z: " + vector[2]);
    }

    private static final void printFloatVector(float vector[]) {
        System.out.println(" X: " + vector[0] + "  Y: " + vector[1]
                + "  Z: " + vector[2]);
    }

    /**
     * u holds interleaved U,V pairs starting at offset. The loop prints count pairs, reading
     * 2*count floats.
     */
    private static final void printUVs(float u[], int offset, int count) {
        for (int i = 0; i < count * 2; i += 2) {
            System.out.println(" U: " + u[offset + i] + "  V: "
                    + u[offset + i + 1]);
        }
    }
}
