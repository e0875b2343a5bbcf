package muse.locale;

import java.util.Vector;

import muse.entity.Entity;
import muse.renderer.Shader;
import muse.util.character.Skin;

/**
 * Ray and box tests against the collidable entities of a cell, for CollisionDetector. Each entity
 * is tested by its collision type: 1 its bounding box, 2 its bounding sphere, 3 an upright
 * cylinder, 4 the exact polygons of its skin's BSP tree. The entity position is the centre of
 * its box. Results go into scratch fields, so one tracer serves one query at a time.
 */
public final class CellTracer {

    /**
     * The 8 corners of the last box tested by checkBoxes, for the debug view.
     */
    public int[][] debugVerts = new int[8][3];

    private float scale = 1.0F;
    private int localeID;

    private int[] box = new int[3];
    private float[] position = new float[3];
    private float[] rotation = new float[3];
    private float[] localStart = new float[3];
    private float[] localEnd = new float[3];
    private float[] localHit = new float[3];
    private float[] localNormal = new float[3];
    private float[] entityHit = new float[3];
    private float[] entityNormal = new float[3];
    private float[] boxMin = new float[3];
    private float[] boxMax = new float[3];
    private Shader entityShader;

    /**
     * Entity bounds are multiplied by this factor (1.6 while movement is probed).
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setLocaleID(int localeID) {
        this.localeID = localeID;
    }

    /**
     * Traces the ray from start to end against the collidable entities of the cell. hit[0] gets
     * the nearest entity whose shape the ray hits, hit[1] the nearest entity whose bounding sphere
     * the ray touches without hitting its shape; hitPoint, hitNormal and hitShader[0] describe the
     * hit of hit[0]. Entities in ignore are skipped. Returns the distance along the ray to hit[0],
     * or -1 when no shape is hit.
     */
    public float traceEntities(Cell cell, Entity[] hit, float[] start, float[] end, float[] hitPoint, float[] hitNormal, Vector ignore, int flags, Shader[] hitShader) {
        hit[0] = null;
        hit[1] = null;
        float nearest = Float.MAX_VALUE;
        float nearestPassed = Float.MAX_VALUE;
        Vector entities = cell.collidableEntities;
        if (entities == null) {
            return -1.0F;
        }

        for (int i = 0; i < entities.size(); i++) {
            Entity entity = (Entity) entities.elementAt(i);
            if (ignore != null && (ignore.contains(entity) || ignore.contains(entity.getBody()))) {
                continue;
            }

            // The bounding sphere first: a ray that misses it misses the entity.
            entity.getPosition(position);
            float touched = traceSphere(start, end[0] - start[0], end[1] - start[1], end[2] - start[2], entity.getSphereRadius() * scale);
            if (touched < 0.0F) {
                continue;
            }

            entityShader = null;
            float distance = traceEntity(entity, start, end);
            if (distance < 0.0F) {
                if (touched < nearestPassed) {
                    nearestPassed = touched;
                    hit[1] = entity;
                }
            } else if (distance < nearest) {
                nearest = distance;
                hit[0] = entity;
                hitPoint[0] = entityHit[0];
                hitPoint[1] = entityHit[1];
                hitPoint[2] = entityHit[2];
                hitNormal[0] = entityNormal[0];
                hitNormal[1] = entityNormal[1];
                hitNormal[2] = entityNormal[2];
                hitShader[0] = entityShader;
            }
        }

        return hit[0] == null ? -1.0F : nearest;
    }

    /**
     * Tests the mover's box, swept from the corners in starts to those in ends, against the cell
     * geometry along each corner's path and, unless wallsOnly, against the boxes of the
     * collidable entities of the cell. The first hit goes into the collision.
     */
    public boolean checkBoxes(Cell cell, Cell[] cells, Collision collision, Entity mover, int[][] starts, int[][] ends, boolean wallsOnly) {
        collision.reset(3);
        for (int i = 0; i < 8; i++) {
            debugVerts[i][0] = ends[i][0];
            debugVerts[i][1] = ends[i][1];
            debugVerts[i][2] = ends[i][2];
        }

        if (cell.opaqueQBT != null) {
            for (int i = 0; i < starts.length; i++) {
                localStart[0] = starts[i][0];
                localStart[1] = starts[i][1];
                localStart[2] = starts[i][2];
                localEnd[0] = ends[i][0];
                localEnd[1] = ends[i][1];
                localEnd[2] = ends[i][2];
                int index = cell.opaqueQBT.checkForCollision(localStart, localEnd, localHit, localNormal);
                if (index >= 0) {
                    collision.collided = true;
                    collision.cell = cell.cellID;
                    copy(localHit, collision.intersection);
                    copy(localNormal, collision.normal);
                    if (cell.cdShaderList != null && index < cell.cdShaderList.length) {
                        collision.textureShader = cell.cdShaderList[index];
                    }
                    return true;
                }
            }
        }

        if (wallsOnly || cell.collidableEntities == null) {
            return false;
        }

        // The swept box is the bounding box of all start and end corners.
        for (int k = 0; k < 3; k++) {
            boxMin[k] = Float.MAX_VALUE;
            boxMax[k] = -Float.MAX_VALUE;
            for (int i = 0; i < starts.length; i++) {
                boxMin[k] = Math.min(boxMin[k], Math.min(starts[i][k], ends[i][k]));
                boxMax[k] = Math.max(boxMax[k], Math.max(starts[i][k], ends[i][k]));
            }
        }

        Entity moverRoot = mover == null ? null : mover.getMind();
        for (int i = 0; i < cell.collidableEntities.size(); i++) {
            Entity entity = (Entity) cell.collidableEntities.elementAt(i);
            if (entity == moverRoot || entity == mover) {
                continue;
            }

            entity.getPosition(position);
            entity.getBoundingBox(box);
            boolean overlaps = true;
            for (int k = 0; k < 3; k++) {
                float half = box[k] * scale / 2.0F;
                if (position[k] + half < boxMin[k] || position[k] - half > boxMax[k]) {
                    overlaps = false;
                }
            }

            if (overlaps) {
                collision.collided = true;
                collision.cell = cell.cellID;
                copy(position, collision.intersection);
                collision.eid = entity.getEntityID();
                collision.entityName = entity.getEntityName();
                collision.entityType = entity.getEntityType();
                collision.hitEntity = entity;
                return true;
            }
        }

        return false;
    }

    /**
     * Distance along the ray to the entity's shape, or -1; the hit goes to entityHit and
     * entityNormal.
     */
    private float traceEntity(Entity entity, float[] start, float[] end) {
        entity.getPosition(position);
        float dx = end[0] - start[0];
        float dy = end[1] - start[1];
        float dz = end[2] - start[2];
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length == 0.0F) {
            return -1.0F;
        }

        float t;
        switch (entity.getCollisionType()) {
            case 1:
                entity.getBoundingBox(box);
                t = traceBox(start, dx, dy, dz, box[0] * scale / 2.0F, box[1] * scale / 2.0F, box[2] * scale / 2.0F);
                break;
            case 2:
                t = traceSphere(start, dx, dy, dz, entity.getRadius() * scale);
                break;
            case 3:
                t = traceCylinder(start, dx, dy, dz, entity.getRadius() * scale, entity.getHalfHeight() * scale);
                break;
            case 4:
                return traceExact(entity, start, end);
            default:
                return -1.0F;
        }

        if (t < 0.0F) {
            return -1.0F;
        }

        entityHit[0] = start[0] + dx * t;
        entityHit[1] = start[1] + dy * t;
        entityHit[2] = start[2] + dz * t;
        return t * length;
    }

    /**
     * Slab test against the box centred on the entity position; the normal is the face entered.
     */
    private float traceBox(float[] start, float dx, float dy, float dz, float hx, float hy, float hz) {
        float[] d = { dx, dy, dz };
        float[] half = { hx, hy, hz };
        float near = 0.0F;
        float far = 1.0F;
        int axis = -1;
        for (int k = 0; k < 3; k++) {
            float min = position[k] - half[k];
            float max = position[k] + half[k];
            if (d[k] == 0.0F) {
                if (start[k] < min || start[k] > max) {
                    return -1.0F;
                }
                continue;
            }

            float t1 = (min - start[k]) / d[k];
            float t2 = (max - start[k]) / d[k];
            if (t1 > t2) {
                float swap = t1;
                t1 = t2;
                t2 = swap;
            }
            if (t1 > near) {
                near = t1;
                axis = k;
            }
            if (t2 < far) {
                far = t2;
            }
            if (near > far) {
                return -1.0F;
            }
        }

        entityNormal[0] = entityNormal[1] = entityNormal[2] = 0.0F;
        if (axis >= 0) {
            entityNormal[axis] = d[axis] > 0.0F ? -1.0F : 1.0F;
        } else {
            // The ray starts inside the box: the normal points back along the ray.
            float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            entityNormal[0] = -dx / length;
            entityNormal[1] = -dy / length;
            entityNormal[2] = -dz / length;
        }
        return near;
    }

    private float traceSphere(float[] start, float dx, float dy, float dz, float radius) {
        float ox = start[0] - position[0];
        float oy = start[1] - position[1];
        float oz = start[2] - position[2];
        float a = dx * dx + dy * dy + dz * dz;
        float b = 2.0F * (ox * dx + oy * dy + oz * dz);
        float c = ox * ox + oy * oy + oz * oz - radius * radius;
        float t = nearestRoot(a, b, c);
        if (t < 0.0F) {
            return -1.0F;
        }

        entityNormal[0] = (ox + dx * t) / radius;
        entityNormal[1] = (oy + dy * t) / radius;
        entityNormal[2] = (oz + dz * t) / radius;
        return t;
    }

    /**
     * Upright cylinder of the given radius, from halfHeight below to halfHeight above the centre.
     */
    private float traceCylinder(float[] start, float dx, float dy, float dz, float radius, float halfHeight) {
        float ox = start[0] - position[0];
        float oy = start[1] - position[1];
        float oz = start[2] - position[2];
        float best = -1.0F;

        // The side wall
        float a = dx * dx + dz * dz;
        if (a > 0.0F) {
            float t = nearestRoot(a, 2.0F * (ox * dx + oz * dz), ox * ox + oz * oz - radius * radius);
            if (t >= 0.0F && Math.abs(oy + dy * t) <= halfHeight) {
                best = t;
                entityNormal[0] = (ox + dx * t) / radius;
                entityNormal[1] = 0.0F;
                entityNormal[2] = (oz + dz * t) / radius;
            }
        }

        // The top and bottom caps
        if (dy != 0.0F) {
            for (int side = -1; side <= 1; side += 2) {
                float t = (side * halfHeight - oy) / dy;
                if (t < 0.0F || t > 1.0F || (best >= 0.0F && t >= best)) {
                    continue;
                }
                float x = ox + dx * t;
                float z = oz + dz * t;
                if (x * x + z * z <= radius * radius) {
                    best = t;
                    entityNormal[0] = 0.0F;
                    entityNormal[1] = side;
                    entityNormal[2] = 0.0F;
                }
            }
        }

        // A start inside the cylinder counts as a hit at the start.
        if (best < 0.0F && ox * ox + oz * oz <= radius * radius && Math.abs(oy) <= halfHeight) {
            best = 0.0F;
            entityNormal[0] = entityNormal[2] = 0.0F;
            entityNormal[1] = 1.0F;
        }
        return best;
    }

    /**
     * Smallest root of a t² + b t + c in [0, 1]; 0 when the ray starts inside; -1 for none.
     */
    private float nearestRoot(float a, float b, float c) {
        if (c <= 0.0F) {
            return 0.0F;
        }
        float discriminant = b * b - 4.0F * a * c;
        if (discriminant < 0.0F || a == 0.0F) {
            return -1.0F;
        }
        float t = (-b - (float) Math.sqrt(discriminant)) / (2.0F * a);
        return (t >= 0.0F && t <= 1.0F) ? t : -1.0F;
    }

    /**
     * Exact test against the skin's polygons: the ray is taken into the entity's model space
     * (drawn as translate, then rotate about y, x and z) and the hit brought back.
     */
    private float traceExact(Entity entity, float[] start, float[] end) {
        BSPFlatTreeNode tree = entity.getBSPTree();
        if (tree == null) {
            return -1.0F;
        }

        entity.getRotation(rotation);
        toModel(start, localStart);
        toModel(end, localEnd);
        int index = tree.checkForCollision(localStart, localEnd, localHit, localNormal);
        if (index == -1) {
            return -1.0F;
        }

        toWorld(localHit, entityHit, true);
        toWorld(localNormal, entityNormal, false);
        Skin skin = entity.getSkin();
        if (skin != null && index >= 0 && index < skin.getTextureCount()) {
            entityShader = skin.getTexture(index).shader;
        }

        float dx = entityHit[0] - start[0];
        float dy = entityHit[1] - start[1];
        float dz = entityHit[2] - start[2];
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private void toModel(float[] world, float[] model) {
        model[0] = world[0] - position[0];
        model[1] = world[1] - position[1];
        model[2] = world[2] - position[2];
        rotate(model, 1, -rotation[1]);
        rotate(model, 0, -rotation[0]);
        rotate(model, 2, -rotation[2]);
    }

    private void toWorld(float[] model, float[] world, boolean point) {
        copy(model, world);
        rotate(world, 2, rotation[2]);
        rotate(world, 0, rotation[0]);
        rotate(world, 1, rotation[1]);
        if (point) {
            world[0] += position[0];
            world[1] += position[1];
            world[2] += position[2];
        }
    }

    /**
     * Rotates v about the axis (0 x, 1 y, 2 z) by the angle in degrees, right-handed.
     */
    private static void rotate(float[] v, int axis, float degrees) {
        if (degrees == 0.0F) {
            return;
        }
        double r = Math.toRadians(degrees);
        float c = (float) Math.cos(r);
        float s = (float) Math.sin(r);
        int i = (axis + 1) % 3;
        int j = (axis + 2) % 3;
        float a = v[i];
        float b = v[j];
        v[i] = a * c - b * s;
        v[j] = a * s + b * c;
    }

    private static void copy(float[] from, float[] to) {
        to[0] = from[0];
        to[1] = from[1];
        to[2] = from[2];
    }
}
