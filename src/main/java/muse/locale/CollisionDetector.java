/*
 * Answers movement and ray queries against the current locale's cells and records the outcome in a
 * Collision passed in by the caller. Every ray query goes through castRayCore. It tests a segment
 * against a cell's opaque tree and follows portal results into neighbouring cells. It then checks
 * the alpha trees and the entities of the cells it visited, keeping the nearest hit.
 * canMoveTracking builds five probe segments around a moving entity, casts them through the same
 * path and returns true once one is blocked. setLocale must come before any query, and the scratch
 * arrays are instance fields that every call reuses.
 */
package muse.locale;

import java.util.Vector;

import muse.client.combat.projectile.Projectile;
import muse.entity.Entity;
import muse.renderer.Shader;
import muse.util.DebugLog;

public final class CollisionDetector {
    private Cell[] cells;
    private LocaleData locale;
    private boolean moving;
    /**
     * Bits of the flags argument to castRayCore. VISIBLE widens the entity search to each path
     * cell's visCellList, TRANSPARENT lets rays pass CLIP surfaces and OPAQUE lets them pass
     * NOIMPACT surfaces. castProjectile passes 6, which is the last two together. The flags are
     * also handed on to the tracer's entity trace.
     */
    public static final int FLAG_VISIBLE = 1;
    public static final int FLAG_TRANSPARENT = 2;
    public static final int FLAG_OPAQUE = 4;
    /**
     * Shared entity tracer; canMoveTracking sets its scale to 1.6 for the probes and back to 1.0
     * before returning.
     */
    private CellTracer tracer = new CellTracer();
    /**
     * Working copy of the mover's direction; canMoveTracking rescales this copy, so the caller's
     * direction array is only read.
     */
    private float[] velocity = new float[3];
    private float[] position = new float[3];
    private int[] boundingBox = new int[3];
    /**
     * Current best hit point and normal in castRayCore. The tmp and alpha pairs receive candidate
     * hits from the entity and alpha passes and are copied in only when nearer.
     */
    private float[] hitPoint = new float[3];
    private float[] hitNormal = new float[3];
    private float[] tmpHitPoint = new float[3];
    private float[] tmpHitNormal = new float[3];
    private float[] alphaHitPoint = new float[3];
    private float[] alphaHitNormal = new float[3];
    private int[] scratchInts = new int[3];
    /**
     * Filled by the tracer's entity trace. Slot 0 is the entity that was hit; slot 1 is stored as
     * the collision's lastEntity whenever it is non-null.
     */
    private Entity[] hitEntities = new Entity[2];
    /**
     * Fixed axes for crossNormalized: up crossed with a direction gives a horizontal
     * perpendicular, e.g. direction (1,0,0) yields (0,0,-1).
     */
    private final float[] up = new float[] { 0.0F, 1.0F, 0.0F };
    private final float[] forward = new float[] { 0.0F, 0.0F, 1.0F };
    private float[] rightVector = new float[3];
    private float[] exitPoint = new float[3];
    private float[] rayStart = new float[3];
    /**
     * One-element holder through which the tracer hands back the shader of an entity hit.
     */
    private Shader[] hitShader = new Shader[1];
    /**
     * Cells crossed by the current ray, start cell first. With 50 slots, a ray that crosses a 50th
     * portal overflows the array and castRayCore gives up.
     */
    private int[] cellPath = new int[50];
    /**
     * Probe segments for canMoveTracking, indexed [ray][0 = start, 1 = end][x, y, z]. Entities
     * with a mind that are of type 1 write to mindCollisionBoxes and all others to collisionBoxes;
     * activeBoxes points at whichever array the last call filled.
     */
    public float[][][] collisionBoxes = new float[5][2][3];
    public float[][][] mindCollisionBoxes = new float[5][2][3];
    public float[][][] activeBoxes;
    /**
     * Scratch fields written by the distance helpers.
     */
    private int diffX;
    private int diffY;
    private int diffZ;
    private float deltaX;
    private float deltaY;
    private float deltaZ;
    /**
     * Ignore lists for entity traces: each single-entity cast clears and refills tracedEntities,
     * and canMove clears defaultEntities.
     */
    private Vector tracedEntities = new Vector(2);
    private Vector defaultEntities = new Vector(2);

    /**
     * Starts from a cleared default list, to which canMoveTracking then adds the mover itself.
     */
    public boolean canMove(Collision collision, Entity entity, float size, float[] origin, float[] position, float[] direction) {
        this.defaultEntities.clear();
        return this.canMoveTracking(collision, entity, size, origin, position, direction, this.defaultEntities);
    }

    /**
     * Returns true when a probe segment is blocked and false when all are clear. It also returns
     * false, without casting, for an entity with a negative cell ID or no skin, a purely vertical
     * direction, or a zero direction. The casts short-circuit, so after a true result the
     * collision holds the first blocked probe. A null entities list falls back to defaultEntities.
     */
    public boolean canMoveTracking(Collision collision, Entity entity, float size, float[] origin, float[] position, float[] direction, Vector entities) {
        if (entity.getCellID() >= 0 && entity.getSkin() != null) {
            this.position[0] = position[0];
            this.position[1] = position[1];
            this.position[2] = position[2];
            this.velocity[0] = direction[0];
            this.velocity[1] = direction[1];
            this.velocity[2] = direction[2];

            // Five probe rays: 0 and 4 at eye level to either side, 3 at step height, 1 and 2 crossing diagonally
            if (entity.getCollisionType() == 3) {
                // Horizontal speed is raised to at least size while keeping its heading. Velocity
                // (3,0,4) with size 10 gives scale 0.5 and velocity (6,0,8). At or above size, the
                // whole vector, vertical part included, is kept.
                float horizontal = (float)Math.sqrt(this.velocity[0] * this.velocity[0] + this.velocity[2] * this.velocity[2]);
                this.moving = true;
                if (horizontal > 0.0F) {
                    if (horizontal < size) {
                        float scale = horizontal / size;
                        this.velocity[0] /= scale;
                        this.velocity[1] = 0.0F;
                        this.velocity[2] /= scale;
                    }
                } else {
                    // No horizontal motion: a vertical-only direction returns false at once. A
                    // zero direction continues with moving cleared, but then fails the
                    // right-vector step below.
                    float total = (float)Math.sqrt(this.velocity[0] * this.velocity[0] + this.velocity[1] * this.velocity[1] + this.velocity[2] * this.velocity[2]);
                    this.moving = false;
                    if (total > 0.0F) {
                        return false;
                    }
                }

                // The right vector is perpendicular to the caller's direction in the horizontal
                // plane and normalized. When neither axis gives a non-zero cross product, the
                // method returns false.
                if (!this.crossNormalized(this.up, direction, this.rightVector) && !this.crossNormalized(this.forward, direction, this.rightVector)) {
                    return false;
                }

                int eyeLevel = entity.getEyeLevel();
                int halfHeight = entity.getHalfHeight();
                int stepHeight = entity.getStepHeight();
                if (entity.hasMind() && entity.isType(1)) {
                    this.activeBoxes = this.mindCollisionBoxes;
                } else {
                    this.activeBoxes = this.collisionBoxes;
                }

                // Rays 0 and 4 run from the eye point to the far end of the move, offset half of
                // size to the right and to the left.
                this.activeBoxes[0][0][0] = this.position[0];
                this.activeBoxes[0][0][1] = this.position[1] + eyeLevel;
                this.activeBoxes[0][0][2] = this.position[2];
                this.activeBoxes[0][1][0] = this.position[0] + this.velocity[0] + this.rightVector[0] * size / 2.0F;
                this.activeBoxes[0][1][1] = this.position[1] + eyeLevel + this.velocity[1];
                this.activeBoxes[0][1][2] = this.position[2] + this.velocity[2] + this.rightVector[2] * size / 2.0F;
                this.activeBoxes[4][0][0] = this.position[0];
                this.activeBoxes[4][0][1] = this.position[1] + eyeLevel;
                this.activeBoxes[4][0][2] = this.position[2];
                this.activeBoxes[4][1][0] = this.position[0] + this.velocity[0] - this.rightVector[0] * size / 2.0F;
                this.activeBoxes[4][1][1] = this.position[1] + eyeLevel + this.velocity[1];
                this.activeBoxes[4][1][2] = this.position[2] + this.velocity[2] - this.rightVector[2] * size / 2.0F;
                // Ray 3 spans the move backward and forward at height position y - halfHeight +
                // stepHeight.
                this.activeBoxes[3][0][0] = this.position[0] - this.velocity[0];
                this.activeBoxes[3][0][1] = this.position[1] - halfHeight + stepHeight;
                this.activeBoxes[3][0][2] = this.position[2] - this.velocity[2];
                this.activeBoxes[3][1][0] = this.position[0] + this.velocity[0];
                this.activeBoxes[3][1][1] = this.position[1] - halfHeight + stepHeight;
                this.activeBoxes[3][1][2] = this.position[2] + this.velocity[2];
                // Rays 1 and 2 start size to one side at eye level and end size to the other side
                // at step height, moved 0.8 of the velocity forward, so the two cross each other.
                this.activeBoxes[1][0][0] = this.position[0] + size * this.rightVector[0];
                this.activeBoxes[1][0][1] = this.position[1] + eyeLevel;
                this.activeBoxes[1][0][2] = this.position[2] + size * this.rightVector[2];
                this.activeBoxes[1][1][0] = this.position[0] - size * this.rightVector[0] + this.velocity[0] * 0.8F;
                this.activeBoxes[1][1][1] = this.position[1] - halfHeight + stepHeight + this.velocity[1];
                this.activeBoxes[1][1][2] = this.position[2] - size * this.rightVector[2] + this.velocity[2] * 0.8F;
                this.activeBoxes[2][0][0] = this.position[0] - size * this.rightVector[0];
                this.activeBoxes[2][0][1] = this.position[1] + eyeLevel;
                this.activeBoxes[2][0][2] = this.position[2] - size * this.rightVector[2];
                this.activeBoxes[2][1][0] = this.position[0] + size * this.rightVector[0] + this.velocity[0] * 0.8F;
                this.activeBoxes[2][1][1] = this.position[1] - halfHeight + stepHeight + this.velocity[1];
                this.activeBoxes[2][1][2] = this.position[2] + size * this.rightVector[2] + this.velocity[2] * 0.8F;
            } else {
                // Other collision types scale horizontal motion to unit length and drop the
                // vertical part, so (3,0,4) becomes (0.6,0,0.8). Probe offsets then come from the
                // bounding box instead of size.
                float horizontal = (float)Math.sqrt(this.velocity[0] * this.velocity[0] + this.velocity[2] * this.velocity[2]);
                this.moving = true;
                if (horizontal > 0.0F) {
                    this.velocity[0] /= horizontal;
                    this.velocity[1] = 0.0F;
                    this.velocity[2] /= horizontal;
                } else {
                    float total = (float)Math.sqrt(this.velocity[0] * this.velocity[0] + this.velocity[1] * this.velocity[1] + this.velocity[2] * this.velocity[2]);
                    this.moving = false;
                    if (total > 0.0F) {
                        return false;
                    }
                }

                if (entity.hasMind() && entity.isType(1)) {
                    this.activeBoxes = this.mindCollisionBoxes;
                } else {
                    this.activeBoxes = this.collisionBoxes;
                }

                if (!this.crossNormalized(this.up, direction, this.rightVector) && !this.crossNormalized(this.forward, direction, this.rightVector)) {
                    return false;
                }

                // boundingBox[0] scales offsets along the right vector and boundingBox[2] scales
                // offsets along the movement direction, each halved. Take box (20,_,10), velocity
                // (1,0,0) and right (0,0,-1): ray 0 ends at x + (10/2)*0.8 = x + 4 and z -
                // (20/2)*0.8 = z - 8.
                entity.getBoundingBox(this.boundingBox);
                int eyeLevel = entity.getEyeLevel();
                int halfHeight = entity.getHalfHeight();
                int stepHeight = entity.getStepHeight();
                this.activeBoxes[0][0][0] = this.position[0];
                this.activeBoxes[0][0][1] = this.position[1] + eyeLevel;
                this.activeBoxes[0][0][2] = this.position[2];
                this.activeBoxes[0][1][0] = this.position[0] + (this.rightVector[0] * this.boundingBox[0] / 2.0F + this.velocity[0] * this.boundingBox[2] / 2.0F) * 0.8F;
                this.activeBoxes[0][1][1] = this.position[1] + eyeLevel + this.velocity[1];
                this.activeBoxes[0][1][2] = this.position[2] + (this.velocity[2] * this.boundingBox[2] / 2.0F + this.rightVector[2] * this.boundingBox[0] / 2.0F) * 0.8F;
                this.activeBoxes[4][0][0] = this.position[0];
                this.activeBoxes[4][0][1] = this.position[1] + eyeLevel;
                this.activeBoxes[4][0][2] = this.position[2];
                this.activeBoxes[4][1][0] = this.position[0] - this.rightVector[0] * this.boundingBox[0] / 2.0F * 0.8F + this.velocity[0] * this.boundingBox[2] / 2.0F * 0.8F;
                this.activeBoxes[4][1][1] = this.position[1] + eyeLevel + this.velocity[1];
                this.activeBoxes[4][1][2] = this.position[2] + this.velocity[2] * this.boundingBox[2] / 2.0F * 0.8F - this.rightVector[2] * this.boundingBox[0] / 2.0F * 0.8F;
                this.activeBoxes[3][0][0] = this.position[0] - this.velocity[0];
                this.activeBoxes[3][0][1] = this.position[1] - halfHeight + stepHeight;
                this.activeBoxes[3][0][2] = this.position[2] - this.velocity[2];
                this.activeBoxes[3][1][0] = this.position[0] + this.velocity[0];
                this.activeBoxes[3][1][1] = this.position[1] - halfHeight + stepHeight;
                this.activeBoxes[3][1][2] = this.position[2] + this.velocity[2];
                this.activeBoxes[1][0][0] = this.position[0] + this.boundingBox[0] / 2.0F * this.rightVector[0] * 0.8F;
                this.activeBoxes[1][0][1] = this.position[1] + eyeLevel;
                this.activeBoxes[1][0][2] = this.position[2] + this.boundingBox[0] / 2.0F * this.rightVector[2] * 0.8F;
                this.activeBoxes[1][1][0] = this.position[0] - this.boundingBox[0] / 2.0F * this.rightVector[0] + this.boundingBox[2] / 2.0F * this.velocity[0];
                this.activeBoxes[1][1][1] = this.position[1] - halfHeight + stepHeight + this.velocity[1];
                this.activeBoxes[1][1][2] = this.position[2] - this.boundingBox[0] / 2.0F * this.rightVector[2] + this.boundingBox[2] / 2.0F * this.velocity[2];
                this.activeBoxes[2][0][0] = this.position[0] - this.boundingBox[0] / 2.0F * this.rightVector[0] * 0.8F;
                this.activeBoxes[2][0][1] = this.position[1] + eyeLevel;
                this.activeBoxes[2][0][2] = this.position[2] - this.boundingBox[0] / 2.0F * this.rightVector[2] * 0.8F;
                this.activeBoxes[2][1][0] = this.position[0] + this.boundingBox[0] / 2.0F * this.rightVector[0] + this.velocity[0] * this.boundingBox[2] / 2.0F;
                this.activeBoxes[2][1][1] = this.position[1] - halfHeight + stepHeight + this.velocity[1];
                this.activeBoxes[2][1][2] = this.position[2] + this.velocity[2] * this.boundingBox[2] / 2.0F + this.boundingBox[0] / 2.0F * this.rightVector[2];
            }

            boolean crossesCell = false;
            int cellID = entity.getCellID();
            Cell cell = this.cells[cellID];
            if (entities == null) {
                entities = this.defaultEntities;
            }

            // The mover is put on the ignore list only once, so repeated calls with the same list
            // add no duplicates.
            if (!entities.contains(entity)) {
                entities.add(entity);
            }

            // Scale 1.6 applies to every probe below, and each return from here on sets it back to
            // 1.0.
            this.tracer.setScale(1.6F);
            boolean stepBlocked = this.castRayInCellList(collision, cellID, this.activeBoxes[3][0], this.activeBoxes[3][1], entities);
            // Read right after the step ray, because every later cast resets and refills the same
            // collision. A value of -1 or the mover's own cell means there is no neighbouring cell
            // to probe.
            int hitCellID = collision.getCell();
            if (hitCellID != -1 && hitCellID != entity.getCellID()) {
                crossesCell = true;
            }

            // After the step ray, the remaining rays are cast in the order 0, 4, 1, 2 and stop at
            // the first blocked one, which falls through to return true.
            if (this.moving && !stepBlocked && this.moving && !this.castRayInCellList(collision, cellID, this.activeBoxes[0][0], this.activeBoxes[0][1], entities) && this.moving
                    && !this.castRayInCellList(collision, cellID, this.activeBoxes[4][0], this.activeBoxes[4][1], entities) && !this.castRayInCellList(collision, cellID, this.activeBoxes[1][0], this.activeBoxes[1][1], entities)
                    && !this.castRayInCellList(collision, cellID, this.activeBoxes[2][0], this.activeBoxes[2][1], entities)) {
                // All probes are clear and no neighbouring cell was reached, so the move is free.
                if (!crossesCell) {
                    this.tracer.setScale(1.0F);
                    return false;
                }

                // The step ray reached a neighbouring cell, so probe from there as well
                if (this.moving && !this.castRayInCellList(collision, hitCellID, this.activeBoxes[3][0], this.activeBoxes[3][1], entities) && this.moving && !this.castRayInCellList(collision, hitCellID, this.activeBoxes[0][0], this.activeBoxes[0][1], entities)
                        && this.moving && !this.castRayInCellList(collision, hitCellID, this.activeBoxes[4][0], this.activeBoxes[4][1], entities)
                        && !this.castRayInCellList(collision, hitCellID, this.activeBoxes[1][0], this.activeBoxes[1][1], entities) && !this.castRayInCellList(collision, hitCellID, this.activeBoxes[2][0], this.activeBoxes[2][1], entities)) {
                    this.tracer.setScale(1.0F);
                    return false;
                }
            }

            // Reached only when some probe was blocked.
            this.tracer.setScale(1.0F);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Delegates the box test to the tracer, starting from the entity's current cell and passing
     * the whole cell list.
     */
    public boolean traceBoxes(Collision collision, Entity entity, int[][] starts, int[][] ends, boolean flag) {
        return this.tracer.checkBoxes(this.cells[entity.getCellID()], this.cells, collision, entity, starts, ends, flag);
    }

    /**
     * Casts with collision type 4 and flags 6, so CLIP and NOIMPACT surfaces let the projectile
     * pass. A negative cell ID only logs a warning, and castRayCore then returns false.
     */
    public final boolean castProjectile(Collision collision, Projectile projectile, float[] start, float[] end, Entity ignored) {
        collision.reset(4);
        if (projectile.cellID < 0) {
            DebugLog.warnWithException("Projectile cellID is NOT valid: " + projectile.cellID + "  Send the stack trace to MORGAN ", new Throwable());
        }

        this.tracedEntities.clear();
        if (ignored != null) {
            this.tracedEntities.add(ignored);
        }

        boolean hit = this.castRayCore(collision, projectile.cellID, start, end, this.tracedEntities, 6);
        // castRayCore also writes collision.cell while crossing portals, so a ray that hits
        // nothing can still move the projectile into the last cell it entered. The combat flag is
        // refreshed only when the cell changes.
        if (collision.cell != -1) {
            if (projectile.cellID != collision.cell) {
                projectile.isInCombatCell = this.cells[collision.cell].isCombatEnabled();
            }

            projectile.cellID = collision.cell;
        }

        return hit;
    }

    /**
     * Starts in the entity's cell with caller flags; the entity itself is left off the ignore list
     * unless it is also passed as ignored.
     */
    public final boolean castRayFromEntityFlags(Collision collision, Entity entity, float[] start, float[] end, Entity ignored, int flags) {
        collision.reset(2);
        this.tracedEntities.clear();
        if (ignored != null) {
            this.tracedEntities.add(ignored);
        }

        return this.castRayCore(collision, entity.getCellID(), start, end, this.tracedEntities, flags);
    }

    /**
     * Uses the caller's ignore list as it is, without clearing it.
     */
    public final boolean castRayFromEntityList(Collision collision, Entity entity, float[] start, float[] end, Vector ignoreList, int flags) {
        collision.reset(2);
        return this.castRayCore(collision, entity.getCellID(), start, end, ignoreList, flags);
    }

    /**
     * Collision type 2 and no flags; the ignored entity, if any, replaces the contents of the
     * shared tracedEntities.
     */
    public final boolean castRayFromEntity(Collision collision, Entity entity, float[] start, float[] end, Entity ignored) {
        collision.reset(2);
        this.tracedEntities.clear();
        if (ignored != null) {
            this.tracedEntities.add(ignored);
        }

        return this.castRayCore(collision, entity.getCellID(), start, end, this.tracedEntities, 0);
    }

    /**
     * Type 1 casts start in an explicit cell ID rather than an entity's cell.
     */
    public final boolean castRayInCell(Collision collision, int cellID, float[] start, float[] end, Entity ignored) {
        collision.reset(1);
        this.tracedEntities.clear();
        if (ignored != null) {
            this.tracedEntities.add(ignored);
        }

        return this.castRayCore(collision, cellID, start, end, this.tracedEntities, 0);
    }

    /**
     * canMoveTracking uses this variant, so the mover's ignore list passes straight through.
     */
    public final boolean castRayInCellList(Collision collision, int cellID, float[] start, float[] end, Vector ignoreList) {
        collision.reset(1);
        return this.castRayCore(collision, cellID, start, end, ignoreList, 0);
    }

    public final boolean castRayInCellFlags(Collision collision, int cellID, float[] start, float[] end, Entity ignored, int flags) {
        collision.reset(1);
        this.tracedEntities.clear();
        if (ignored != null) {
            this.tracedEntities.add(ignored);
        }

        return this.castRayCore(collision, cellID, start, end, this.tracedEntities, flags);
    }

    /**
     * Casts a ray through the opaque geometry (following portals), then the alpha geometry
     * and finally the entities of the visited cells, keeping the nearest hit in the collision.
     */
    private final synchronized boolean castRayCore(Collision collision, int cellID, float[] start, float[] end, Vector ignoreList, int flags) {
        boolean visibleFlag = (flags & FLAG_VISIBLE) > 0;
        boolean transparentFlag = (flags & FLAG_TRANSPARENT) > 0;
        boolean opaqueFlag = (flags & FLAG_OPAQUE) > 0;
        // A negative cell ID returns false before the collision is touched.
        if (cellID < 0) {
            return false;
        } else {
            Cell startCell = this.cells[cellID];
            Cell hitCell = startCell;
            Shader shader = null;
            // distance stays at Float.MAX_VALUE until an opaque hit is measured, so with no opaque
            // hit the first alpha hit wins.
            float distance = Float.MAX_VALUE;
            int hitIndex = -1;
            int pathLength = 1;
            this.cellPath[0] = cellID;
            // rayStart is the start point of the opaque test and moves past skipped surfaces. The
            // alpha and entity passes always use the original start.
            this.rayStart[0] = start[0];
            this.rayStart[1] = start[1];
            this.rayStart[2] = start[2];
            // Without an opaque tree in the start cell the portal walk is skipped, and only that
            // cell's alpha tree and entities are tested.
            if (startCell.opaqueQBT != null) {
                boolean done;
                do {
                    done = true;
                    // The result is a surface index, -1 for no hit, or a portal code below -1.
                    hitIndex = hitCell.opaqueQBT.checkForCollision(this.rayStart, end, this.hitPoint, this.hitNormal);

                    // Results below -1 refer to a portal into the next cell
                    while (hitIndex < -1) {
                        // A portal code maps to a link slot by |code + 100|: -100 gives slot 0 and
                        // -102 gives slot 2. The whole ray is then retested in the next cell from
                        // the original start, and collision.cell follows each cell entered.
                        int nextCellID = hitCell.portalLink[Math.abs(hitIndex + 100)];
                        hitCell = this.cells[nextCellID];
                        this.rayStart[0] = start[0];
                        this.rayStart[1] = start[1];
                        this.rayStart[2] = start[2];
                        hitIndex = hitCell.opaqueQBT.checkForCollision(this.rayStart, end, this.hitPoint, this.hitNormal);
                        collision.cell = nextCellID;

                        // Overflowing the 50-slot path counts as a portal loop: the path is logged
                        // by cell name and ID, and the cast returns false.
                        try {
                            this.cellPath[pathLength++] = nextCellID;
                        } catch (Exception e) {
                            String path = "";

                            for (int index = 0; index < this.cellPath.length; ++index) {
                                path = path + " " + this.cells[this.cellPath[index]].name + "[" + this.cellPath[index] + "]";
                            }

                            DebugLog.debugPrint(path);
                            DebugLog.warnWithException("CollisionDetection[_checkRay}:  cellRayCount: dman - infinite cell visibility loop - aborting: " + hitCell.name + ":" + nextCellID, e);
                            return false;
                        }
                    }

                    if (hitIndex >= 0) {
                        // Surface checks run only when a pass-through flag is set or the collision
                        // is a projectile cast (type 4).
                        if (opaqueFlag || transparentFlag || collision.type == 4) {
                            Shader surface = hitCell.cdShaderList[hitIndex];
                            if (surface.getSurfaceParam(Shader.CLIP) && transparentFlag || surface.getSurfaceParam(Shader.NOIMPACT) && opaqueFlag) {
                                // The exit point is the hit point minus the surface normal.
                                this.exitPoint[0] = this.hitPoint[0] - this.hitNormal[0];
                                this.exitPoint[1] = this.hitPoint[1] - this.hitNormal[1];
                                this.exitPoint[2] = this.hitPoint[2] - this.hitNormal[2];
                                // Continue past the surface only while the ray still has length left
                                if ((this.rayStart[0] - end[0]) * (this.exitPoint[0] - end[0]) + (this.rayStart[1] - end[1]) * (this.exitPoint[1] - end[1])
                                        + (this.rayStart[2] - end[2]) * (this.exitPoint[2] - end[2]) > 0.0F) {
                                    // Example: start (0,0,0) and end (10,0,0). An exit at (4,0,0)
                                    // gives (-10)(-6) = 60 > 0, so the loop retests from there. An
                                    // exit at (11,0,0) gives -10, so the ray ends with no surface
                                    // hit.
                                    this.rayStart[0] = this.exitPoint[0];
                                    this.rayStart[1] = this.exitPoint[1];
                                    this.rayStart[2] = this.exitPoint[2];
                                    hitIndex = -1;
                                    done = false;
                                } else {
                                    hitIndex = -1;
                                    done = true;
                                }
                            }

                            // shader is cleared here and set again just below if the surface still
                            // counts as a hit.
                            shader = null;
                        }

                        if (hitIndex >= 0) {
                            shader = hitCell.cdShaderList[hitIndex];
                            // flagged marks a geometry hit; an entity hit clears it again.
                            collision.flagged = true;
                        }
                    }
                } while (!done);
            }

            // Alpha pass: each visited cell's alpha tree is tested over the full segment. The
            // first hit closer than the current best replaces it and ends the pass, so cells later
            // in the path are skipped.
            for (int pathIndex = 0; pathIndex < pathLength; ++pathIndex) {
                Cell pathCell = this.cells[this.cellPath[pathIndex]];
                if (pathCell.alphaBSPRoot != null) {
                    int alphaIndex = pathCell.alphaBSPRoot.checkForCollision(start, end, this.alphaHitPoint, this.alphaHitNormal);
                    if (alphaIndex != -1) {
                        // flagged is set for any alpha hit, even one behind the current best.
                        collision.flagged = true;
                        // Alpha surface indices are offset by the cell's textureCount within
                        // shaderList.
                        Shader alphaShader = pathCell.shaderList[alphaIndex + pathCell.textureCount];
                        if (hitIndex != -1) {
                            distance = this.distanceBetweenPoints(start, this.hitPoint);
                        }

                        float alphaDistance = this.distanceBetweenPoints(start, this.alphaHitPoint);
                        if (distance > alphaDistance) {
                            hitCell = pathCell;
                            hitIndex = alphaIndex;
                            shader = alphaShader;
                            distance = alphaDistance;
                            this.hitPoint[0] = this.alphaHitPoint[0];
                            this.hitPoint[1] = this.alphaHitPoint[1];
                            this.hitPoint[2] = this.alphaHitPoint[2];
                            this.hitNormal[0] = this.alphaHitNormal[0];
                            this.hitNormal[1] = this.alphaHitNormal[1];
                            this.hitNormal[2] = this.alphaHitNormal[2];
                            break;
                        }
                    }
                }
            }

            // Entity pass: for each visited cell, and with FLAG_VISIBLE also each cell in its
            // visCellList, the tracer's nearest entity is compared with the best hit so far.
            for (int pathIndex = 0; pathIndex < pathLength; ++pathIndex) {
                Cell baseCell = this.cells[this.cellPath[pathIndex]];
                Cell pathCell = baseCell;
                int cellCount = 1;
                if (visibleFlag) {
                    cellCount = pathCell.visCellList.length;
                }

                for (int visIndex = 0; visIndex < cellCount; ++visIndex) {
                    // Position 0 of visCellList is never read, and the base cell is traced in its
                    // place. Entries of -1 are skipped.
                    if (visIndex > 0 && visIndex < baseCell.visCellList.length) {
                        int visCellID = baseCell.visCellList[visIndex];
                        if (visCellID == -1) {
                            continue;
                        }

                        pathCell = this.cells[visCellID];
                    }

                    this.hitShader[0] = null;
                    float entityDistance = this.tracer.traceEntities(pathCell, this.hitEntities, start, end, this.tmpHitPoint, this.tmpHitNormal, ignoreList, flags, this.hitShader);
                    // A result of -1 means no entity was hit in this cell.
                    if (entityDistance != -1.0F) {
                        boolean nearer = true;
                        if (hitIndex != -1) {
                            float hitDistance = this.distanceBetweenPoints(start, this.hitPoint);
                            // Ties go to the entity, because only a strictly greater distance
                            // rejects it.
                            if (entityDistance > hitDistance) {
                                nearer = false;
                            }
                        }

                        // lastEntity is updated whenever the tracer fills slot 1, whether or not
                        // this entity wins.
                        if (this.hitEntities[1] != null) {
                            collision.lastEntity = this.hitEntities[1];
                        }

                        if (nearer) {
                            hitCell = pathCell;
                            // Here 1 only marks that something was hit; it is not a shader index.
                            hitIndex = 1;
                            // A shader named after the entity is used before the one for its skin
                            // ID. Both need the cell's shaderManager and a skin.
                            if (hitCell.shaderManager != null && this.hitEntities[0].getSkin() != null) {
                                Shader namedShader = hitCell.shaderManager.getShaderNoAutoCreate(this.hitEntities[0].getEntityName());
                                if (namedShader != null) {
                                    collision.skinShader = namedShader;
                                } else {
                                    collision.skinShader = hitCell.shaderManager.getShader(this.hitEntities[0].getSkin().getID());
                                }

                                shader = this.hitShader[0];
                            }

                            distance = entityDistance;
                            this.hitPoint[0] = this.tmpHitPoint[0];
                            this.hitPoint[1] = this.tmpHitPoint[1];
                            this.hitPoint[2] = this.tmpHitPoint[2];
                            this.hitNormal[0] = this.tmpHitNormal[0];
                            this.hitNormal[1] = this.tmpHitNormal[1];
                            this.hitNormal[2] = this.tmpHitNormal[2];
                            // Entity details are copied only for the current winner, and a later
                            // nearer entity overwrites them.
                            collision.eid = this.hitEntities[0].getEntityID();
                            collision.entityName = this.hitEntities[0].getEntityName();
                            collision.entityType = this.hitEntities[0].getEntityType();
                            collision.hitEntity = this.hitEntities[0];
                            collision.flagged = false;
                        }
                    } else if (this.hitEntities[1] != null) {
                        collision.lastEntity = this.hitEntities[1];
                    }
                }
            }

            // On a miss, intersection, normal and shader are left as they were. Only cell (from
            // portal crossings) and lastEntity may have changed.
            if (hitIndex == -1) {
                return false;
            } else {
                collision.intersection[0] = this.hitPoint[0];
                collision.intersection[1] = this.hitPoint[1];
                collision.intersection[2] = this.hitPoint[2];
                collision.normal[0] = this.hitNormal[0];
                collision.normal[1] = this.hitNormal[1];
                collision.normal[2] = this.hitNormal[2];
                // Cell of the winning hit, which can differ from the last portal cell that the
                // walk wrote.
                collision.cell = hitCell.cellID;
                collision.collided = true;
                collision.textureShader = shader;
                return true;
            }
        }
    }

    /**
     * Writes the cross product a × b, normalized, into result. Returns false, leaving zeros, when
     * a and b are parallel or either is zero.
     */
    private final boolean crossNormalized(float[] a, float[] b, float[] result) {
        result[0] = a[1] * b[2] - a[2] * b[1];
        result[1] = a[2] * b[0] - a[0] * b[2];
        result[2] = a[0] * b[1] - a[1] * b[0];
        float length = (float)Math.sqrt(result[0] * result[0] + result[1] * result[1] + result[2] * result[2]);
        if (length != 0.0F) {
            result[0] /= length;
            result[1] /= length;
            result[2] /= length;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Distance between integer coordinates, e.g. (0,0,0) to (3,4,0) gives 5.0; it writes the diff
     * fields as scratch.
     */
    private final float distanceBetweenCells(int[] from, int[] to) {
        this.diffX = to[0] - from[0];
        this.diffY = to[1] - from[1];
        this.diffZ = to[2] - from[2];
        return (float)Math.sqrt(this.diffX * this.diffX + this.diffY * this.diffY + this.diffZ * this.diffZ);
    }

    /**
     * Integer start and float end; it shares the delta scratch fields with distanceBetweenPoints.
     */
    private final float distanceToPoint(int[] from, float[] to) {
        this.deltaX = to[0] - from[0];
        this.deltaY = to[1] - from[1];
        this.deltaZ = to[2] - from[2];
        return (float)Math.sqrt(this.deltaX * this.deltaX + this.deltaY * this.deltaY + this.deltaZ * this.deltaZ);
    }

    /**
     * Distance used to rank opaque, alpha and entity hits; it overwrites the shared delta fields.
     */
    private final float distanceBetweenPoints(float[] from, float[] to) {
        this.deltaX = to[0] - from[0];
        this.deltaY = to[1] - from[1];
        this.deltaZ = to[2] - from[2];
        return (float)Math.sqrt(this.deltaX * this.deltaX + this.deltaY * this.deltaY + this.deltaZ * this.deltaZ);
    }

    /**
     * Must come before any cast or probe, because cell IDs and portal links index the cells array;
     * the tracer also receives the locale ID.
     */
    public void setLocale(LocaleData locale) {
        this.locale = locale;
        this.cells = locale.cellList;
        this.tracer.setLocaleID(locale.localeID);
    }

    /**
     * Drops the locale and clears the hit shader slot; casts need another setLocale before use.
     */
    public void unload() {
        this.hitShader[0] = null;
        this.locale = null;
        this.cells = null;
    }

    public CellTracer getTracer() {
        return this.tracer;
    }
}
