package muse.locale;

import muse.entity.Entity;
import muse.renderer.Shader;
import muse.util.DebugLog;

/**
 * Finds floor distances and floor shaders below positions by casting rays
 * downwards in a cell.
 */
public class FloorFollower{

	private CollisionDetector sweeper;
	/**
	 * Returned when no floor is found; findFloorHeight also starts from this value, so any real
	 * hit is smaller.
	 */
	public static final int NO_HIT = 10000;
	private Cell[] cells;
    private LocaleData data;
    /**
     * Lower bound that checkInEntity2() clamps its result to.
     */
    public static final int MIN_FLOOR_OFFSET = -20;
    
    /**
     * Scratch vectors are fields so queries do not allocate; each call overwrites them.
     */
    private float[] eyePos = new float[3];
    private float[] footPos = new float[3];
    private float[] entityPos = new float[3];
    private float[] endPos = new float[3];
    private float[] startPos = new float[3];
    private float[] hitPos = new float[3];
    private float[] hitPoint = new float[3];
    private float[] tempPos = new float[3];
    private float[] tempPos2 = new float[3];
    private Collision floorResult = new Collision();
    
    private int diffX;
    private int diffY;
    private int diffZ;
    
    private float dx;
    private float dy;
    private float dz;
    
    /**
    * Instantiate all the required classes and references for
    * collision detection.
    */
    public FloorFollower(LocaleData data) {
        this.data = data;
        this.cells = data.cellList;

        sweeper = new CollisionDetector();
        sweeper.setLocale(data);
    }
    
    /**
     * Find the distance from the entity down to the floor in its cell, using a
     * ray at the given position and four rays offset around it.
     *
     * @param c
     * @param e
     * @param pos
     * @return The height value found.
     */
    public final int findFloorHeight(Collision c, Entity e, float[] pos) {
        int cellID = e.getCellID();
        int result = 0;
        // Every ray in findFloorHeight ends 800 units below pos.
        int ray_height = 800;

        // Integer division: a radius of 25 gives probe offsets of 12.
        int side = e.getRadius() / 2;
        int stepHeight = e.getStepHeight();

        // A negative cell gives 0, not NO_HIT.
        if (cellID < 0) {
            return 0;
        }
        
        // The first ray starts just above the entity's eye level; this height
        // is taken off the first distance found.
        int structuralHeight = e.getEyeLevel(false) + 2;

        // Pick an initial position and compute the ray end from their difference before
        // casting the first ray.
        eyePos[0] = pos[0];
        eyePos[1] = pos[1] + structuralHeight;
        eyePos[2] = pos[2];

        footPos[0] = pos[0];
        footPos[1] = pos[1] - ray_height;
        footPos[2] = pos[2];

        result = NO_HIT;
        // The caller's c is passed to every cast, so after return its contents need not come from
        // the ray whose distance is returned.
        Collision worldResult = c;

        if (sweeper.castRayInCell(worldResult, cellID, eyePos, footPos, e)) {
            worldResult.getIntersection(hitPoint);
            // Measured from eyePos, so the raise above pos is taken off. With structuralHeight 52,
            // a hit 60 below pos and half height 20: 112 - 20 - 52 = 40.
            int distance = distance(eyePos, hitPoint) - e.getHalfHeight() - structuralHeight;

            // If it's a good result already, then finish here.
            if (distance < stepHeight) {
                return distance;
            } 
       
            // The first hit is kept without comparison because result still holds NO_HIT.
            result = distance;
        }

        // Check at the front of our sensing zone.
        footPos[2] += side;
        eyePos[2] += side;

        if (sweeper.castRayInCell(worldResult, cellID, eyePos, footPos, e)) {
            worldResult.getIntersection(hitPoint);
            // Later rays are measured from pos itself, so only the half height is subtracted.
            int distance = distance(pos, hitPoint) - e.getHalfHeight();

            // If it's a good result already, then finish here.
            if (distance < result) {
                result = distance;
                if (result < stepHeight) {
                    return result;
                }
            }
        }

        // Check at the back of our sensing zone.
        footPos[2] -= 2 * side;
        eyePos[2] -= 2 * side;

        if (sweeper.castRayInCell(worldResult, cellID, eyePos, footPos, e)) {
            worldResult.getIntersection(hitPoint);
            int distance = distance(pos, hitPoint) - e.getHalfHeight();

            // If it's a good result already, then finish here.
            if (distance < result) {
                result = distance;
                if (result < stepHeight) {
                    return result;
                }
            }
        }
        
        // Check at the right side of our sensing zone.
        footPos[0] += side;
        // Adding side to z returns it to pos[2], so this ray sits at x + side on the centre line;
        // the four probes are front, back, right and left at distance side.
        footPos[2] += side;
        eyePos[0] += side;
        eyePos[2] += side;

        if (sweeper.castRayInCell(worldResult, cellID, eyePos, footPos, e)) {
            worldResult.getIntersection(hitPoint);
            int distance = distance(pos, hitPoint) - e.getHalfHeight();

            // If it's a good result already, then finish here.
            if (distance < result) {
                result = distance;
                if (result < stepHeight) {
                    return result;
                }
            }
        }

        // Check at the left side of our sensing zone.
        footPos[0] -= 2 * side;
        eyePos[0] -= 2 * side;

        if (sweeper.castRayInCell(worldResult, cellID, eyePos, footPos, e)) {
            worldResult.getIntersection(hitPoint);
            int distance = distance(pos, hitPoint) - e.getHalfHeight();

            // If it's a good result already, then finish here.
            if (distance < result) {
                result = distance;
                if (result < stepHeight) {
                    return result;
                }
            }
        }

        return result;
    }

    //************************************************************************
    // Deprecated. Casts one ray down through the BSP tree of inEntity, starting
    // 100 units above e, and returns 100 minus the distance to the hit, clamped
    // to MIN_FLOOR_OFFSET, or NO_HIT if nothing is hit.
    //************************************************************************
    public final int checkInEntity2(Entity e, Entity inEntity) {
        DebugLog.warnWithException("FloorFollower - depreciated method checkInEntity(). Do not use", new Throwable());
        int result = NO_HIT;

        if ((e != null) && (inEntity != null)) {
            e.getPosition(startPos);
            inEntity.getPosition(entityPos);

            // Raise the start point 100 units above the entity.
            startPos[1] += 100;

            // Make everything relative to the containing entity.
            startPos[0] -= entityPos[0];
            startPos[1] -= entityPos[1];
            startPos[2] -= entityPos[2];

            // The end pos is 200 units below the start pos.
            endPos[0] = startPos[0];
            endPos[1] = startPos[1] - 200;
            endPos[2] = startPos[2];

            int structuralHeight = e.getCellID();
            int ray_height = 100;

            // A negative cell ID returns 0, matching findFloorHeight().
            if (structuralHeight < 0) {
                return 0;
            }

            int distance = 0;
            BSPFlatTreeNode zone = inEntity.getBSPTree();

            if (zone != null) {
                // A return of -1 means the ray hit nothing, and NO_HIT is kept.
                if (zone.checkForCollision(startPos, endPos, hitPos) != -1) {
                    // A hit 130 below the start gives 100 - 130 = -30, which is clamped to -20.
                    distance = ray_height - distance(startPos, hitPos);
                    if (distance < MIN_FLOOR_OFFSET) {
                        distance = MIN_FLOOR_OFFSET;
                    }
                    result = distance;
                }
            }
        }

        return result;
    }

    /**
     * Returns the distance from the given position down to the floor below it.
     * If nothing is found within the given height below then NO_HIT is returned.
     *
     * @param cellID The cell the entity is currently in.
     * @param pos The position given in locale coordinates.
     * @param rayHeight Distance downwards from the position that we will search.
     * @param useOpaque True to test only the cell's opaque tree.
     * @return The distance down from this position to the floor, or NO_HIT if not found below the given height.
     */
    public final int getFloorHeight(int cellID, float[] pos, int rayHeight, boolean useOpaque) {

        int result = NO_HIT;
        int distance = 0;

        // A negative cell gives NO_HIT here, unlike findFloorHeight(), which gives 0.
        if (cellID >= 0) {

            endPos[0] = pos[0];
            endPos[1] = pos[1] - rayHeight;
            endPos[2] = pos[2];

            if (useOpaque) {
                // cellID must be below cells.length, and after reset() cells is null until
                // setData() is called.
                BSPFlatTreeNode tree = cells[cellID].opaqueQBT;

                if (tree != null) {
                    if (tree.checkForCollision(pos, endPos, hitPos) != -1) {
                        // endPos lies straight below pos, so this straight-line distance is the
                        // vertical drop.
                        distance = distance(pos, hitPos);
                        result = distance;
                    }
                }
            } else {
                Collision floorFound = floorResult;

                // No entity is passed, so the cast is made without an entity.
                if (sweeper.castRayInCell(floorFound, cellID, pos, endPos, null)) {
                    floorFound.getIntersection(hitPos);
                    distance = distance(pos, hitPos);
                    result = distance;
                }
            }
        }

        return result;
    }

    /**
     * Get the name of the SurfaceParam for the floor under us at this point.
     *
     * @param cellID The cell the entity is currently in..
     * @param pos The position to check from.
     * @param rayHeight The range to check downwards.
     * @return The surface param name, or "NO_FLOOR" if no floor is found.
     */
    public final String getFloorSurfaceParam(int cellID, float[] pos, int rayHeight) {
        // Also returned when cellID is negative.
        String surfaceParam = "NO_FLOOR";
        Shader shader = getFloorShader(cellID, pos, rayHeight);

        if (shader != null) {
            surfaceParam = shader.getSurfaceParam((short) 3);
        }

        return surfaceParam;
    }

    /**
     * Returns null for a negative cell or when nothing is hit within rayHeight.
     */
    public Shader getFloorShader(int cellID, float[] pos, int rayHeight) {

        Shader shader = null;

        if (cellID >= 0) {           
            endPos[0] = pos[0];
            endPos[1] = pos[1] - rayHeight;
            endPos[2] = pos[2];
            Collision floorFound = floorResult;

            if (sweeper.castRayInCell(floorFound, cellID, pos, endPos, null)) {
                shader = floorFound.getShader();
            }
        }

        return shader;
    }

    //**********************************************************************
    // Calculate the distance between the two position vectors and return the result.
    //**********************************************************************
    private final int distance(int[] v1, int[] v2) {
        diffX = (v2[0] - v1[0]);
        diffY = (v2[1] - v1[1]);
        diffZ = (v2[2] - v1[2]);

        // Math.round rounds half up: (0,0,0) to (3,4,0) gives 5, and to (1,1,0) gives 1. An axis
        // difference above 46340 overflows int when squared.
        return (int) Math.round(Math.sqrt((diffX * diffX) + (diffY * diffY) + (diffZ * diffZ)));
    }

    //**********************************************************************
    // Calculate the distance between the two position vectors and return the result.
    //**********************************************************************
    private final int distance(int[] v1, float[] v2) {
        dx = (v2[0] - v1[0]);
        dy = (v2[1] - v1[1]);
        dz = (v2[2] - v1[2]);

        return (int) Math.round(Math.sqrt((dx * dx) + (dy * dy) + (dz * dz)));
    }

    //**********************************************************************
    // Calculate the distance between the two position vectors and return the result.
    //**********************************************************************
    private final int distance(float[] v1, float[] v2) {
        dx = (v2[0] - v1[0]);
        dy = (v2[1] - v1[1]);
        dz = (v2[2] - v1[2]);

        return (int) Math.round(Math.sqrt((dx * dx) + (dy * dy) + (dz * dz)));
    }

    /**
     * Debug method to print a set of vector elements to the console.
     */
    private final void printVector(String name, int[] v) {
        System.out.println("Vector : " + name);
        System.out.println("0: " + v[0] + "  1: " + v[1] + "  2: " + v[2]);
    }

    public void setData(LocaleData data) {
        this.data = data;
        this.cells = data.cellList;
    }
    
    /**
     * Queries with a non-negative cell need setData() again after this.
     */
    public void reset() {
        data = null;
        cells = null;
    }    
}
