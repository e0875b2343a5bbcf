/*
 * Records the outcome of one collision query: whether anything was hit, the hit point and surface
 * normal, the shaders and cell found there, and details of any entity struck. Package code fills
 * the fields directly after reset(type), and callers read them through getters. The hit point and
 * normal are copied into caller arrays, while the ray origin and direction are public arrays.
 */
package muse.locale;

import muse.entity.Entity;
import muse.renderer.Shader;

public final class Collision {

    /**
     * The three flags are distinct powers of two, so they can be combined with bitwise OR into one
     * int.
     */
    public final static int FLAG_1 = 1;

    public final static int FLAG_2 = 2;

    public final static int FLAG_4 = 4;
    boolean collided;
    int type;
    float[] intersection = new float[3];
    float[] normal = new float[3];

    Shader textureShader,
        skinShader;

    int cell;
    boolean flagged;

    String entityName;
    int eid,
        entityType;
    Entity hitEntity,
        lastEntity;

    public float[] rayOrigin = new float[3];
    public float[] rayDirection = new float[3];

    /**
     * Returns each hit field to its empty state (cell -1, ids 0, references null) so one instance
     * can be reused across queries. intersection, normal, rayOrigin and rayDirection are not
     * touched and keep the previous query's values.
     */
    final void reset(int type) {
        this.type = type;
        textureShader = null;
        skinShader = null;
        entityName = null;
        eid = 0;
        entityType = 0;
        collided = false;
        cell = -1;
        flagged = false;
        hitEntity = null;
        lastEntity = null;
    }

    public final boolean isCollided() {
        return collided;
    }

    /**
     * The texture shader wins when both are set, so the result is null only when both are null.
     */
    public final Shader getShader() {
        if (textureShader != null) {
            return textureShader;
        }

        else {
            return skinShader;
        }
    }

    public final Shader getTextureShader() {
        return textureShader;
    }

    public final Shader getSkinShader() {
        return skinShader;
    }

    public final String getEntityName() {
        return entityName;
    }

    public final int getEid() {
        return eid;
    }

    public final int getEntityType() {
        return entityType;
    }

    public final Entity getHitEntity() {
        return hitEntity;
    }

    public final int getCell() {
        return cell;
    }

    public final boolean hasEntityName() {
        if (entityName != null) {
            return true;
        }

        return false;
    }

    public final Entity getLastEntity() {
        return lastEntity;
    }

    public final boolean isFlagged() {
        return flagged;
    }

    /**
     * Copies the three coordinates into outIp, which must hold at least three elements, and
     * returns it so the call can be nested; getNormal works the same way.
     */
    public final float[] getIntersection(float[] outIp) {
        outIp[0] = intersection[0];
        outIp[1] = intersection[1];
        outIp[2] = intersection[2];

        return outIp;
    }

    public final float[] getNormal(float[] outNormal) {
        outNormal[0] = normal[0];
        outNormal[1] = normal[1];
        outNormal[2] = normal[2];

        return outNormal;
    }

    /**
     * Shader and entity sections are appended only when set, and EID and Type print only beside a
     * non-null entity name.
     */
    public String toString() {
        String text = "collided: " + collided + " type: " + type + " ip: " + intersection[0] +
            "," + intersection[1] + "," + intersection[2] + " normal: " + normal[0] + "," +
            normal[1] + "," + normal[2] + " cell: " + cell;

        if (textureShader != null) {
            text += (" textureShader: " + textureShader.getTexture());
        }

        if (skinShader != null) {
            text += (" skinShader: " + skinShader.getTexture());
        }

        if (entityName != null) {
            text += (" entity: " + entityName);
            text += (" EID: " + eid);
            text += (" Type: " + entityType);
        }

        return text;
    }
}
