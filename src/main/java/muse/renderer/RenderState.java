package muse.renderer;

import muse.entity.Entity;
import muse.entity.EntityConstants;
import muse.entity.VisibleObject;
import muse.jni.dmgl.DmglWindow;
import muse.math.Vector3;

/**
 * Position, rotation and transform of a view or entity as seen by the renderer.
 * Changes to position or rotation set a dirty flag so the transform is only
 * updated when needed.
 */
public final class RenderState implements EntityConstants {

    private String viewType;

    /** 
     *  Entity this state represents. 
     */
    private Entity entity;

    /** construction variables */
    private float[] position = new float[3];
    private float[] rotation = new float[3];

    /** direction this state faces, built from the rotation */
    private Vector3 orientation = new Vector3();

    /** transform */
    private Frustum transform;

    /**
     *  Set to true to establish the cell from the associated Entity.
     *  Otherwise, use the pinned cellID.
     */
    private boolean useEntityCell = true;

    /** the ID of the Cell which this Entity is contained withim */
    private int cellId = -1;

    /** layer this state is drawn in */
    private short renderLayer = Renderer3.DEFAULT_RENDER_LAYER;

    /** whether or not this state is being drawn */
    private boolean visible = true;

    /** allows us to cache */
    private boolean dirty = true;

    /** Determines whether or not this object is noted as a camera/viewpoint */
    private boolean cameraView = false;

    /** scratch for computation - not thread shared */
    private float[] scratchPosition = new float[3];
    private Vector3 scratchDirection = new Vector3();
    private float[] scratchVector = new float[3];

    /**
     * viewType must not be null; only "VIEW_FP" and "VIEW_ISOMETRIC" make this a camera view.
     */
    public RenderState(DmglWindow window, String viewType, Entity entity) {
        transform = new Frustum(window);

        this.viewType = viewType;
        this.entity = entity;

        if (viewType.equals("VIEW_FP") || viewType.equals("VIEW_ISOMETRIC")) {
            cameraView = true;
        }
    }

    // --------------------------------------------------------------------
    // ASSOCIATED ENTITY PROPERTIES
    // --------------------------------------------------------------------

    public final String getViewType() {
        return viewType;
    }

    public boolean isCameraView() {
        return cameraView;
    }

    /**
     * Distance between this and the VisibleObject
     */
    public float distanceTo(VisibleObject vo) {
        float[] pos1 = position;


        // Camera views use the object's own distance to the player and ignore this state's
        // position.
        if (cameraView) {
            return vo.getDistanceToPlayer();
        }

        vo.getPosition(scratchPosition);
        float[] pos2 = scratchPosition;

        // Straight-line distance, e.g. from (0,0,0) to (3,4,0) gives 5.
        float result = (float)Math.sqrt(
                (((pos1[0] - pos2[0]) * (pos1[0] - pos2[0])) +
                ((pos1[1] - pos2[1]) * (pos1[1] - pos2[1])) +
                ((pos1[2] - pos2[2]) * (pos1[2] - pos2[2]))));

        return result;
    }

    /**
     * Difference between the second rotation component of this state and
     * that of the direction towards the given object.
     */    
    public final float heightAbove(VisibleObject vo) {
        float[] pos1 = position;

        vo.getPosition(scratchPosition);
        float[] pos2 = scratchPosition;

        scratchDirection.setBetween(pos1, pos2);
        scratchDirection.toAngles(scratchVector);

        return rotation[1] - scratchVector[1];
    }

    /** 
     * The cell of the associated Entity, or the pinned cell ID when the
     * Entity is not used to define the cell.
     */
    public final int getCellID() {       
        // With no entity this returns -1, the same value as an unpinned cellId.
        if (useEntityCell) {
            if (entity != null) {
                return entity.getCellID();
            }
            
            return -1;
        }

        return cellId;
    }

    /**
     * Pins the cell ID used when the Entity does not define the cell
     */
    final void setCellId(int cellId) {
        this.cellId = cellId;
    }

    /**
     * Indicates whether or not for this viewpoint, we are using the 
     * associated entity to define the Cell we draw with, or an explcitic
     * cell ID
     */
    final void setUseEntityCell(boolean useEntityCell) {
        this.useEntityCell = useEntityCell;
    }

    public final short getRenderLayer() {
        return renderLayer;
    }

    public final void setRenderLayer(short layer) {
        this.renderLayer = layer;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Copies into the caller's array and returns it; the internal array is not handed out.
     */
    public final float[] getPosition(float[] storage) {
        storage[0] = position[0];
        storage[1] = position[1];
        storage[2] = position[2];
        return storage;
    }

    /**
     * Any change to the position flags the RenderState as dirty
     */
    public final void setPosition(float[] pos) {

        // Only a real change marks the state dirty, so repeating the same position keeps a clean
        // state clean. A NaN component always compares unequal and marks it dirty on every call.
        if (pos[0] != position[0] ||
                pos[1] != position[1] ||
                pos[2] != position[2]) {
            dirty = true;
        }

        position[0] = pos[0];
        position[1] = pos[1];
        position[2] = pos[2];
    }

    public final float[] getRotation(float[] storage) {
        storage[0] = rotation[0];
        storage[1] = rotation[1];
        storage[2] = rotation[2];
        return storage;
    }

    /**
     * Any change to the rotation component flags the RenderState as dirty
     */
    public final void setRotation(float[] rot) {

        if (rot[0] != rotation[0] ||
                rot[1] != rotation[1] ||
                rot[2] != rotation[2]) {
            dirty = true;
        }

        rotation[0] = rot[0];
        rotation[1] = rot[1];
        rotation[2] = rot[2];

        // Rebuilt from (0,0,1) on every call, so turns never accumulate.
        orientation.set(0, 0, 1);
        orientation.rotateByAngles(rotation[0], rotation[1], rotation[2]);
    }

    /**
     * Returns the live vector, so a caller's changes alter this state until the next setRotation.
     */
    public final Vector3 getOrientation() {
        return orientation;
    }

    /**
     * Updates the transform when forced or when the state is dirty
     */
    final void updateTransform(boolean force) {

        // force updates even a clean state; both paths clear dirty.
        if (force) {
            transform.update();
            dirty = false;
        } else if (dirty) {
            transform.update();
            dirty = false;
        }
    }

    final boolean isDirty() {
        return dirty;
    }

    /**
     *  Forces the next transform update
     */
    final void markDirty() {
        // For changes that the position and rotation checks do not catch.
        dirty = true;
    }

    final Frustum getTransform() {
        return transform;
    }

    public final Entity getEntity() {
        return entity;
    }

    final void setEntity(Entity entity) {
        this.entity = entity;
    }

    // --------------------------------------------------------------------
    // RENDERER INTERFACE FACTORY
    // --------------------------------------------------------------------

    /**
     * Returns the model view matrix of the transform.
     */
    public float[] getModelMatrix() {
        return getTransform().getModelView();
    }

    /*
     * Returns the projection matrix of the transform
     */
    public float[] getNormalMatrix() {
        return getTransform().getProjection();
    }
}
