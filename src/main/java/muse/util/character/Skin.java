package muse.util.character;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

import muse.texture.GlContext;
import muse.texture.RenderApi;
import muse.texture.RenderResources;
import muse.entity.Entity;
import muse.locale.BSPFlatTreeNode;
import muse.locale.CollisionDetector;
import muse.util.Log;
import muse.util.DebugLog;
import muse.util.particle.ParticleSystem;

/**
 * Represents the graphical appearance of an entity.
 */
public abstract class Skin {
    /** Version for streaming. */
    private short formatVersion = 0x0101;

    /** Type of skin for static objects. */
    public static final short TYPE_STATIC = 0;
    /** Type of skin for shape objects. */
    public static final short TYPE_SHAPE = 1;
    /** Type of skin for skeleton objects. */
    public static final short TYPE_BONE = 2;
    /** Type of skin for blob objects. */
    public static final short TYPE_BLOB = 3;
    /** Type of skin for fractal objects. */
    public static final short TYPE_FRACTAL = 4;
    /** Type of skin for defining the absence of any skin. */
    public static final short TYPE_NUDE = 4;

    /** The distance between the skin and the Player under which the model will be interpolated at runtime. */
    private static final int DYNAMIC_INTERPOLATION_DISTANCE = 650;

    /** String identifier.  Several skins can share the same id and core. */
    transient String id;

    /** Whether the skin is being drawn or not. */
    boolean visible;

    /** The core geometry data of the skin. */
    SkinCore core;

    /** Materials - if set, are used instead of the core ones.  Each represent a specific sets of faces. */
    transient Material[] materials;

    /** Array of all the textures used by this skin. */
    Texture textures[];

    /** Indexes of Opaque and Alpha-blended textures.  First index: 0=opaque, 1=alpha. */
    public int[][] textureOrder;

    /** Resource library which contains the textures. */
    RenderResources textureLib;

    /** If true, the skin graphic data has been set for drawing<p> False if core has been modified or if linked to a
     *  new textures. */
    boolean bound = false;

    /** Is ready to be drawn.
     * <p>You should avoid drawing the skin if it is not ready.
     */
    boolean ready = false;

    /** A lock used to synchronize the bound flag.*/
    Object boundLock = new Object();

    /** Level of detail engine for the skin. */
    public LOD lod;

    /** Specify if lod should be active or not. */
    protected boolean lodFlag;

    /** Interleaved vertex array for efficient drawing. */
    public float[] interleavedArray;

    /** If not (-1), indicates which material to highlight (for test purposes). */
    int highlightedMaterial = -1;

    /** Specific coordinates of the skin. Can be used for anything (weapon tips, etc.). */
    ContactPoint[] contactPoints;

    /** Collision detection engine. */
    public static CollisionDetector collisionDetector;
	
	/** The parent entity this skin is attached to. */
	private Entity parent;

	/** Constraints pending to be processed. Vector among <ContactLink>s. */
	private Vector pendingLinks;

	/** Used to delete duplicates of ContactLinks. */
	private HashMap pendingLinkMap;

    /**
     * Compares two skins.
     *
     * @param skin the argument skin
     * @return true if the current skin and argument skin are similar in meaning, false otherwise
     */
    public boolean isSimilarTo(Skin skin) {
        if (skin == null) {
            return false;
        }

        // Types are compared before the id so skins of different kinds differ even before a core
        // is set.
        if (getType() != skin.getType()) {	//In case core is not initialized yet.
            return false;
        }

        if (!id.equals(skin.getID())) {
            return false;
        }

        if (getMaterialCount() != skin.getMaterialCount()) {
            return false;
        }

        for (int i = 0; i < getMaterialCount(); i++) {
            if (!materials[i].isSimilarTo(skin.getMaterial(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the instance's skin type.
     * @return the instance's skin type (TYPE_STATIC, TYPE_BONE, TYPE_BLOB or TYPE_FRACTAL)
     */
    public abstract short getType();

    /**
     * Sets the skin id.
     *
     * @param id the skin id
     */
    public void setID(String id) {
        // ready is cleared only when the id actually changes; clearing it also clears bound.
        if (this.id == null) {
            this.id = id;
            setReady(false);
        } else if (!id.equals(this.id)) {
            this.id = id;
            setReady(false);
        }
    }

    /**
     * Returns a skin id.
     *
     * @return the skin id
     */
    public String getID() {
        return id;
    }
	
	/** Sets the parent entity this skin is attached to. */
	public void setParent(Entity parent) {
		this.parent = parent;
	}
	
	/** Returns the parent entity this skin is attached to. */
	public Entity getParent() {
		return parent;
	}

    /**
     * Returns true if the skin have alpha blended textures.
     *
     * @return true if the skin is transparent, false otherwise.
     */
    public boolean isTransparent() {
        // textureOrder[1] holds the alpha-blended texture indexes.
        if ((textureOrder == null) || (textureOrder[1].length <= 0)) {
            return false;
        }
        return true;
    }

    public boolean useAlphaTest() {
        if (!isReady()) {
            return false;
        }

        return core.useAlphaTest;
    }

    public boolean useMirroring() {
        if (!isReady()) {
            return false;
        }

        return core.useMirroring;
    }

    public boolean isAlwaysInterpolated() {
        if (!isReady()) {
            return false;
        }

        return core.isAlwaysInterpolated();
    }

    public boolean isDynamicallyInterpolated() {
        if (!isReady()) {
            return false;
        }

        return core.isDynamicallyInterpolated();
    }

    public int getDynamicInterpolationDistance() {
        return DYNAMIC_INTERPOLATION_DISTANCE;
    }

    /** Returns the visible state flag (false = skin will not be drawn). */
    public boolean isVisible() {
        return visible;
    }

    /** Change the visible state flag (false = skin will not be drawn). */
    public void setVisible(boolean aVisible) {
        visible = aVisible;
    }

    public void enableLOD(boolean b) {
        lodFlag = b;
    }

    public boolean lodEnabled() {
        return lodFlag;
    }

    /**
     * Returns true if this skin is animated.
     *
     * @return true if this skin is animated
     */
    public abstract boolean isAnimated();

    /**
     * Returns the skin animation list.
     *
     * @param animList a vector which will hold the animation list of the skin, if animated
     */
    public abstract void getAnimationList(Vector animList);

    /**
     * Returns the Animation engine used by this skin.
     *
     * @return the Animation engine used by this skin
     */
    public abstract AnimationEngine getAnimationEngine();

    /**
     * Sets the specified AnimationEngine for this skin.
     *
     * @param pAnimEngine the new AnimationEngine to use for this skin
     */
    public abstract void setAnimationEngine(AnimationEngine pAnimEngine);

    /**
     * Returns material texture bind id.
     *
     * @param id the bind id
     * @return the texture bind id
     */
    public int getTextureBind(int id) {
        return textures[id].bind;
    }

    /**
     * Returns the number of specific coordinates of the skin. Can be used for anything (weapon tips, etc.).
     *
     * @return the number of specific coordinates
     */
    public int getContactPointCount() {
        if (!isReady()) {
            return 0;
        }

        if (contactPoints == null) {
            return 0;
        }

        return contactPoints.length;
    }

    /**
     * Returns the specific coordinates of the skin. Can be used for anything (weapon tips, etc.).
     *
     * @param id identify the coordinate you want to get
     * @param coord the coordinate to set
     * @return true if the skin have the given specific coordinates, false otherwise
     */
    public boolean getContactPoint(int id, float[] coord) {
        if (!isReady()) {
            return false;
        }

        // Before setCore() the count is 0, so every index is rejected. coord must hold at least
        // three floats.
        if (id >= getContactPointCount()) {
            return false;
        }

        coord[0] = contactPoints[id].localPos[0];
        coord[1] = contactPoints[id].localPos[1];
        coord[2] = contactPoints[id].localPos[2];
        return true;
    }

    /**
     * Returns a ContactPoint of the skin.
     *
     * @param i the index of the desired point
     * @return the ContactPoint
     */
    public ContactPoint getContactPoint(int i) {
        if (!isReady()) {
            return null;
        }

        if (i >= getContactPointCount()) {
            return null;
        }

        return contactPoints[i];
    }

    /**
     * Returns a ContactPoint of the skin.
     *
     * @param s the name of the point
     * @return the ContactPoint
     */
    public ContactPoint getContactPoint(String s) {
        // Returns null while the skin is not ready, because the count is then 0.
        for (int i = 0; i < getContactPointCount(); i++) {
            if (contactPoints[i].isNamed(s)) {
                return contactPoints[i];
            }
        }

        return null;
    }

	/**
	 * Returns true if some links are waiting for a skin to be ready.
	 *
	 * @return true if there are pending links to linked skins.
	 */
	public boolean hasPendingLinks() {
		if (pendingLinks == null) {
			return false;
		} else {
			return (pendingLinks.size() > 0);
		}
	}


    /**
     * Links the skin with other entities if they were not ready when <code>attachTo()</code> was called.
     * <p>Has no effect unless the skin is ready. If the target skin is not ready, the link remains in <code>
     * pendingLinks</code>.</p>
     *
     */
	public void processPendingLinks() {
		if (!isReady() || pendingLinks == null) {
			return;
		}

		// Iterates from the end because attachTo() may remove the current link from pendingLinks
		// through removePendingLink(); a forward loop would then skip the next entry.
		for (int i = pendingLinks.size() - 1; i >= 0; i--) {
			ContactLink cl = (ContactLink) pendingLinks.elementAt(i);
			if (cl.endEntity == null) {
				attachTo(cl.startEntity, cl.startName, cl.endEntity, cl.endName);
			} else {
				Skin s = cl.endEntity.getSkin();

				// A link whose target has no skin is retried as well; attachTo() re-queues it, so
				// it stays pending until the target skin exists and is ready.
				if (s == null || s.isReady()) {
					attachTo(cl.startEntity, cl.startName, cl.endEntity, cl.endName);
				}
			}
		}
	}

	private void addPendingLink(Entity es, String cs, Entity ee, String ce) {
		if (pendingLinkMap == null) {
			pendingLinkMap = new HashMap();
			pendingLinks = new Vector();
		}

		// Pending links are keyed by the start contact point name, so a second request for the
		// same point replaces the earlier target instead of queuing a duplicate.
		ContactLink cl = (ContactLink) pendingLinkMap.get(cs);

		if (cl != null) {
			cl.startEntity = es;
			cl.endEntity = ee;
			cl.endName = ce;
		} else {
			cl = new ContactLink();
			cl.startEntity = es;
			cl.startName = cs;
			cl.endEntity = ee;
			cl.endName = ce;
			pendingLinks.add(cl);
			pendingLinkMap.put(cs, cl);
		}
	}

	private void removePendingLink(String cs) {
		if (pendingLinkMap == null) {
			return;
		}

		ContactLink cl = (ContactLink) pendingLinkMap.get(cs);
		if (cl != null) {
			// pendingLinks and pendingLinkMap must always be changed together; a link left in only
			// one of them would be processed or replaced inconsistently.
			pendingLinks.remove(cl);
			pendingLinkMap.remove(cs);
		}
	}

	/**
     * Links the skin with another entity if both of them are ready.
     *
     * <p>If the target skin is not ready, the link remains in <code>pendingLinks</code>, waiting to be processed.
     *
     * @param startOwner owner of the link
     * @param contactPointName name of the contact point used to modify the link. If no such contact point is found, the
     *        first contact point is selected.
     * @param targetEntity in conjunction with <code>term</code>, identifies the link's target
     * @param term name of the contact point on the target entity. If no such contact point is found, the first
     *        contact point of the target is selected.
     *
     */
	public void attachTo(Entity startOwner, String contactPointName, Entity targetEntity,
			String term) {
		// Requests made before setCore() are queued and replayed by processPendingLinks() once the
		// skin is ready.
		if (!isReady()) {
			addPendingLink(startOwner, contactPointName, targetEntity, term);
			return;
		}
		// With no contact points the request is dropped outright and is not queued, so it will not
		// be retried later.
		if(getContactPointCount()==0)
			return;

		ContactPoint cp = getContactPoint(contactPointName);
		if (cp == null) {
			cp = getContactPoint(0);
		}

		if (targetEntity == null) {
			// A null target detaches the point and cancels any link still pending for that name.
			cp.attachObject(null, null, null);
			removePendingLink(contactPointName);
		} else {
			Skin s = targetEntity.getSkin();
			// The link can only be resolved once the target's contact points exist, so an absent
			// or unready target skin keeps it pending.
			if (s == null || !s.isReady()) {
				addPendingLink(startOwner, contactPointName, targetEntity, term);
				return;
			}
			if (s.getContactPointCount() == 0) {
				// A target without contact points is attached with a null term point.
				cp.attachObject(startOwner, targetEntity, null);
			} else {
				ContactPoint tp = s.getContactPoint(term);
				if (tp == null) {
					tp = s.getContactPoint(0);
				}
				cp.attachObject(startOwner, targetEntity, tp);
			}
			removePendingLink(contactPointName);
		}
	}

    /**
     * Links the skin with a particle system.
     *
     * <p>Similar to <code>attachTo(Entity, String, Entity, String)</code>; it just has no particular term.
     *
     * @param owner owner of the link
     * @param contactPoint name of the contact point used to modify the link. If no such contact point is found, the
     *        first contact point is selected.
     * @param pSystem the particule system to use
     */
    public void attachTo(Entity owner, String contactPoint, ParticleSystem pSystem) {
        if(getContactPointCount()==0)
            return;

        ContactPoint cp = getContactPoint(contactPoint);
        if (cp == null) {
            cp = getContactPoint(0);
        }

        if (pSystem == null) {	//detach
            cp.attachObject(null, null, null);
        } else {
            cp.attachObject(owner, pSystem, null);
        }
    }

    /**
     * Returns the skin core.
     *
     * @return the skin core
     */
    public SkinCore getCore() {
        return core;
    }

    /**
     * Returns true if the skin is prepared.
     *
     * @return true if the skin is prepared, false otherwise
     */
    public boolean isReady() {
        return ready;
    }

    private void setReady(boolean b) {
        // Any real change of the ready flag clears bound, so the next bind() redoes texture binds
        // and LOD for the new state.
        if (b == ready) {
            return;
        }

        ready = b;
        setBound(false);
    }

    /**
     * Sets the skin core.
     *
     * @param pCore the new skin core associated to this skin
     */
    public void setCore(Object pCore) {
        setReady(false);
        // Must be read before core is replaced: afterwards the reference comparison would be
        // against the new core's materials and always fail, so a skin on shared materials would
        // keep the old core's arrays.
        boolean wasUsingCoreMaterials = isUsingCoreMaterials();

        core = (SkinCore) pCore;
        // The id always follows the core, even when setID() set a different one earlier.
        id = core.getID();

        if(wasUsingCoreMaterials) {
            useCoreMaterials();
            useCoreTextures();
        }

        int pointCount = core.getContactPointCount();
        // When the new core has no contact points the previous contactPoints array is left in
        // place.
        if (pointCount > 0) {
            contactPoints = new ContactPoint[pointCount];		//Points are initialised by ContactPoint
            for (int i = 0; i < pointCount; i++) {
                contactPoints[i] = new ContactPoint(this, core.getContactPoint(i));
            }
        }

        // Set last so isReady() and the accessors guarded by it only report true once core,
        // materials and contact points are consistent.
        setReady(true);
    }

    /**
     * Returns the radius of a sphere enclosing this skin.
     *
     * @return radius of the skin sphere mesh
     */
    public short getSphereRadius() {
        return core.sphereRadius;
    }

    /**
     * Returns the height of the cylinder enclosing this skin.
     *
     * @return height of the skin cylinder mesh
     */
    public short getCylHeight() {
        return core.getCylHeight();
    }

    /**
     * Returns the radius of the cylinder enclosing this skin.
     *
     * @return radius of the skin cylinder mesh
     */
    public short getCylRadius() {
        return core.getCylRadius();
    }

    /**
     * Returns the width of a box enclosing this skin.
     *
     * @return width of the skin box mesh
     */
    public short getBoxWidth() {
        return core.boxWidth;
    }

    /**
     * Returns the height of a box enclosing this skin.
     *
     * @return height of the skin box mesh
     */
    public short getBoxHeight() {
        return core.boxHeight;
    }

    /**
     * Returns the depth of a box enclosing this skin.
     *
     * @return depth of the skin box mesh
     */
    public short getBoxDepth() {
        return core.boxDepth;
    }

    /**
     * Returns the ceiling height of the skin bounding box.
     *
     * @return the ceiling height of the skin bounding box, or 0 if there is no core
     */
    public short getCurrentCeiling() {
        if (core != null) {
            return core.boxHeight;
        } else {
            return 0;
        }
    }

    /**
     * Returns an array of vertex coordinates.
     *
     * @return an array containing all mesh's vertices: { v1_x, v1_y, v1_z, v2_x, v2_y, v2_z, ..., vn_x, vn_y, vn_z }
     */
    public abstract float[] getFaceVertexCoords();
	
	/**
	 * Returns the minimum and maximum coordinates of the coords passed in.
	 *
	 * @param min float array that will hold the minimum x,y,z values
	 * @param max float array that will hold the maximum x,y,z values
	 */
	public abstract void getMinMaxCoords(float min[], float[] max);

    /**
     * Returns the number of faces in this skin.
     *
     * @return the current numbers of faces used by the skin.
     */
    public int getCurrentFaceCount() {
        // The LOD face count is used whenever an LOD exists, even if lodFlag is false.
        if (lod != null) {
            return lod.getCurrentFaceCount();
        } else {
            return core.getFaceCount();
        }
    }

    /**
     * Returns the skin material count.
     *
     * @return the number of material attached to this skin
     */
    public int getMaterialCount() {
        if (materials == null) {
            return 0;
        }
        return materials.length;
    }

    /**
     * Returns a material.
     *
     * @param materialID the material id
     * @return the material whose material id is materialID
     */
    public Material getMaterial(int materialID) {
        if (materials == null) {
            return null;
        }

        if (materialID >= materials.length) {
            return null;
        }

        return materials[materialID];
    }

    /**
     * Check on ALL of the skins materials for the named texture.
     *
     * @param aTextureName the name of the texture
     * @return true if the texture is found, false otherwise.
     */
    public boolean hasMaterialTexture(String aTextureName) {
        for (int i = 0; i < getMaterialCount(); i++) {
            Material m = getMaterial(i);
            if (m != null) {
                if (m.texture != null && m.texture.equals(aTextureName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the skin texture count.
     *
     * @return the number of texture attached to this skin
     */
    public int getTextureCount() {
        if (textures == null) {
            return 0;
        }
        return textures.length;
    }

    /**
     * Returns a texture.
     *
     * @param textureID the texture id
     * @return the texture whose texture id is textureID
     */
    public Texture getTexture(int textureID) {
        if (textures == null) {
            return null;
        }

        return textures[textureID];
    }

    /**
     * Sets the texture name of a material, copying the core materials first if they are in use.
     *
     * @param materialID the material id
     * @param texture texture name
     * @return false if the skin has no materials, true otherwise
     */
    public boolean setMaterialTexture(int materialID, String texture) {
        if (materials == null) {
            return false;
        }

        // The core materials are copied first so the texture change affects only this skin.
        if(isUsingCoreMaterials()) {
            copyCoreMaterials();
        }
        materials[materialID].texture = texture;

        setBound(false);

        return true;
    }

    /**
     * Swaps a material texture by a new one
     *
     * @param oldTextureName the name of the old texture (which is being replaced)
     * @param newTextureName the name of new new texture
     *
     * @return true if the old texture was found
     */
    public boolean swapMaterialTexture(String oldTextureName, String newTextureName) {
        int x, index;
        boolean oldexists = false;

        //check the easy conditions first
        if(getTextureCount()==0)
            return false;

        if(textureLib==null)
            return false;

        if(!isReady())
            return false;

        // Shared core textures are copied before renaming so other skins using this core keep
        // their textures.
        if (textures == core.textures) { //if using the core textures, replace them
            copyCoreTextures();
        }

        //Search for the old texture.
        for (x = 0; x < getTextureCount() && oldexists == false; x++) {
            Texture t = getTexture(x);
            if (t.name.equals(oldTextureName)) {
                oldexists = true;
                //Remap bind id
                t.name = newTextureName.toLowerCase();
                index = textureLib.lookupInt(t.name, 81);
                if (index >= 0) {
                    t.bind = index;
                    t.shader = textureLib.loadShader(t.name);
                } else {
                    DebugLog.warn("SwapMaterialTexture: Texture does not exist or has an unsupported format [" + newTextureName + "] for skin " + getID());
                }
            }
        }

        if (oldexists == false) {
            Log.logWarning("The old texture " + oldTextureName + " does not exist or is not attached to this skin [" + getID() + "].  Texture change aborted. (Maybe the skin is not yet received from the server)");
            return false;
        }

        DebugLog.debugPrint("Done swapping");
        return true;
    }

    /**
     * Returns the look of the skin, taken from the last digit before the extension of the texture names.
     *
     * @return the look digit or "n/a"
     */
    public String getLook() {
        String texture = null;
        String look = "n/a";

        for (int x = 0; x < getTextureCount(); x++) {
            Texture t = getTexture(x);
            texture = t.name;

            // The look is the character just before the last dot, if it is a digit; e.g.
            // "armor3.png" gives "3". When several textures carry a digit, the last one wins.
            if (texture.length() > 0) {
                int lastdot = texture.lastIndexOf('.');
                if (lastdot == -1) {
                    continue;
                }

                String tmp = texture.substring(0, lastdot);	//remove the extension
                String digit = tmp.substring(tmp.length() - 1, tmp.length());
                try {
                    Integer.parseInt(digit);
                    look = digit;
                } catch (NumberFormatException ex) {
                    //not a look digit
                }
            }

        }

        return look;
    }

    /**
     * Set a skin look.
     *
     * <p>Applies the new look to textures that end with the current look
     *
     * @param look the look digit
     */
    public void setLook(String look) {
        String oldLook = getLook();
        if (oldLook.equals("n/a")) {
            return;
        }

        if (oldLook.equals(look)) {
            return;                     //no change
        }

        String texture = null;
        String ext = null;
        String oldTextureName = null;
        String newTextureName = null;

        for (int x = 0; x < getTextureCount(); x++) {
            Texture t = getTexture(x);
            texture = t.name;

            if (texture.length() > 0) {
                int lastdot = texture.lastIndexOf('.');
                if (lastdot == -1) {
                    continue;
                }

                String tmp = texture.substring(0, lastdot);
                ext = texture.substring(lastdot);
                // The look is assumed to be the single character before the extension; e.g.
                // "armor3.png" with look "5" becomes "armor" + "5" + ".png" = "armor5.png".
                String tmp2 = texture.substring(0, lastdot - 1);

                // Only textures ending with the current look are swapped; names without an
                // extension are skipped.
                if (tmp.endsWith(oldLook)) {
                    //Have to match current look number before involking swap.
                    oldTextureName = texture;
                    newTextureName = tmp2 + look + ext;
                    swapMaterialTexture(oldTextureName, newTextureName);
                }

            }

        }
    }

    /**
     * Load all of the textures into the specified resource library.
     *
     * @param gl object we use for drawing
     * @param pLib the resource library which contains the textures
     */
    public void createTextureBinds(GlContext gl, RenderResources pLib) {
        Texture texture;

        if (getTextureCount()>0) {
            try {
                for (int i = 0; i < getTextureCount(); i++) {
                    texture = getTexture(i);

                    if (texture.name == null) {
                        // A texture without a name gets bind id -1.
                        texture.bind = -1;
                    } else {
                        texture.bind = pLib.lookupInt(texture.name.toLowerCase(), 81);
                        texture.shader = pLib.loadShader(texture.name);
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // An out-of-range index stops the loop, so textures after it keep their previous
                // bind ids and shaders.
                DebugLog.warnWithException("Skin error - out of bounds!", e);
                return;
            }
        }
    }

    /**
     * Returns true if the model is well bound.
     *
     * @return true if the skin is ready and its data is bound, false otherwise
     */
    public boolean isBound() {
        if (!isReady()) {
            return false;
        }
        return bound;
    }

    /**
     * Sets the bound flag.
     *
     * @param b the bound flag
     */
    public void setBound(boolean b) {
        synchronized (boundLock) {
            bound = b;
        }
    }

    /**
     * Binds model to the specified texture library.
     *
     * <p>Can NOT do anything if the skin is not ready (call setCore() before).
     *
     * @param gl instance of the graphics API object
     * @param pLib instance of the texture library that contains the textures for the skin
     * @param bForce force re-bind
     */
    public void bind(GlContext gl, RenderResources pLib, boolean bForce) {
        // The library is stored even when the skin is not ready, so swapMaterialTexture() and
        // shaderChanged() can use it later.
        textureLib = pLib;
        if (!isReady()) {
            DebugLog.warn("trying to bind a skin that is not loaded.  Skin=" + getID() + " Call setCore() before.");
            return;
        }

        //Kind of overkill, but lets make sure.
        core.bind(gl, bForce);

        if (bound && !bForce) {
            return;
        }

        synchronized (boundLock) {
            //check to see if they are the same object in memory, if using core materials do nothing
            if(!isUsingCoreMaterials()) {
                //If it is not using the core materials, and are of different length, then
                //fall back to the core materials
                if (core.materials.length!= materials.length) {
                    // Own materials whose count no longer matches the core cannot map onto its
                    // faces, so the skin falls back to the shared core materials.
                    useCoreMaterials();
                }
            }

            //Always remap each texture.  Can have multiple materials that have the same
            //texture name, so not as easy as just swapping a texture bind id a few times.
            if(!isUsingCoreMaterials()) {
                // Own materials get their own texture list built from the core face vertices;
                // shared materials reuse the core textures and order.
                createTextures();
            } else {
                useCoreTextures();
            }
            
            createTextureBinds(gl, pLib);									//Snap them to the texture Bind ID

            // Must be set before initializeLOD(), which returns immediately while bound is false.
            bound = true;

            initializeLOD();												// Interleaving
        }
    }

    /**
     * Will interleave the vertices for maximum performance.
     */
    private void prepareInterleavedArray() {
        if (!lodEnabled() && !isAnimated()) {
            // The core array is shared when neither LOD nor animation rewrites vertices; otherwise
            // each skin gets a private copy so its changes never reach the core or other skins.
            interleavedArray = core.interleavedArray;
        } else {
            interleavedArray = new float[core.interleavedArray.length];
            for (int i = 0; i < core.interleavedArray.length; i++) {
                interleavedArray[i] = core.interleavedArray[i];
            }
            if (lod != null) {
                lod.setInterleavedArray(interleavedArray, RenderApi.checked);
            }
        }
    }

    /**
     * Initializes the Level of Detail engine and interleaves vertices
     *
     * LOD will be initialized, even if it isn't necessarily enabled, but it won't be used
     */
    public void initializeLOD() {
        if (!bound) {
            return;
        }

        float ratio = 1.0f;
        if (core.lodEnabled()) {
            if (lod != null) {
                // The current LOD ratio is kept so rebuilding the LOD (for example on rebind) does
                // not reset the detail level.
                ratio = lod.getRatio();
            }
            lod = new LOD(core.lodCore);
            lodFlag = true;
        }

        // Must follow LOD creation so the new LOD receives the interleaved array.
        prepareInterleavedArray();	//call after creating LOD instance

        if (ratio != 1.0f) {
            // Only reached with a ratio other than 1.0 when an earlier LOD existed and
            // core.lodEnabled() created a new one here.
            lod.setRatio(ratio);
        }
    }

    /**
     * Sets the vertex coordinates for vertex and normals arrays.
     *
     * @param g graphic API instance to process a bone skeleton update
     * @param delta speed of the animation
     * @param hardlimit whether or not the limiter was used
     * @param forceInitializeNormals Set this to TRUE if the normals were never initialized before.
     */
    public abstract void computeVertices(GlContext g, long delta, boolean hardlimit,
            boolean forceInitializeNormals);

    /**
     * Computes the positions of the contact points. Does nothing by default.
     *
     * @param timeElapsed the amount of time elapsed
     * @param orientation the base model's current orientation
     * @param position the base model's current position
     * @param hardlimit whether or not the limiter was used
     * @param forceInitializeNormals whether the normals must be initialized
     */
    public void computeContactPoints(long timeElapsed, float[] orientation, float[] position, 
            boolean hardlimit, boolean forceInitializeNormals) {
    }

    /**
     * Copies the core materials into this skin and marks the skin as changed.
     *
     * @return number of materials
     */
    public int copyCoreMaterials() {
        if (isReady()) {
            // Deep copies, so later edits to these materials never change the core or other skins
            // sharing it. Does nothing while the skin is not ready.
            materials = new Material[core.getMaterialCount()];
            for (int i = 0; i < materials.length; i++) {
                materials[i] = new Material(core.getMaterial(i));
            }
            // The core textures are shared until bind() builds a list for the copied materials;
            // setBound(false) forces that rebuild.
            useCoreTextures();
            setBound(false);
        }
        if (materials == null) {
            return 0;
        }
        return materials.length;
    }

    public int copyCoreTextures() {
        if (isReady()) {
            if(core.textures==null) {
                textures = null;
            } else {
                // Each texture is copied so renaming or rebinding one does not affect the core or
                // other skins.
                textures = new Texture[core.textures.length];
                for (int i = 0; i < textures.length; i++) {
                    textures[i] = new Texture(core.textures[i]);
                }
            }
        }

        if (textures == null) {
            return 0;
        }
        return textures.length;
    }


    /** Sets the materials to the core instances. */
    public void useCoreMaterials() {
        materials = core.materials;
    }

    /**
     * Returns true if the instance uses the materials of the core.
     *
     * <p>If true, any changes to materials will need to call copyCoreMaterials(). <br>A null materials variable is
     * also a valid response.
     *
     * @return boolean
     */
    public boolean isUsingCoreMaterials() {
        // A null materials array counts as using the core materials, so callers treat it as shared
        // data.
        if(materials == null) {
            return true;
        }
        
        if(core == null) {
            return false;
        }

        // Reference identity, not content equality: a copied array with equal materials reports
        // false.
        return (materials == core.materials);
    }

    public void useCoreTextures() {
        textures = core.textures;
        textureOrder = core.textureOrder;
    }


     /**
     * Creates the evaluate-able list of texture/vertices key pairs.
     */
    public void createTextures() {
        if (!isReady()) {
            return;
        }
        textures = Texture.createList(materials,core.faceVertices);
        textureOrder = Texture.orderList(textures);
    }

    /**
     * Returns an instance of Skin initialized with the given type.<p>
     *
     * The instance of Skin can be ONLY TYPE_STATIC, TYPE_SHAPE or TYPE_BONE <br>Performed as a static method, so this statement is:
     * <pre>
     * Skin animatedSkin = Skin.createInstance(Skin.TYPE_BONE);
     * </pre>
     *
     * @param type the type of skin to initialize (TYPE_STATIC, TYPE_SHAPE or TYPE_BONE)
     * @return an instance of the appropriate skin type
     */
    public static Skin createInstance(short type) {
        switch(type) {
        case TYPE_STATIC:
            return new StaticSkin();			// Normal models
        case TYPE_SHAPE:
            return new ShapeSkin();			// Cutted models
        case TYPE_BONE:
            return new BoneSkin();			// Character models
        // Blob and fractal types have no subclass here and end in an exception.
        default:
            DebugLog.warn("ERROR: Please update Skin.createInstance() for type " + type);
            throw new IllegalStateException ("Type does not exist " + type);
        }
    }

    /**
     * Returns a copy of the current instance.
     *
     * @return a new model instance with its own copy of data all ready to draw
     */
    public Skin createClone() {
        Skin s;

        s = createInstance( getType() );

        // Copy references or primitive types
        s.id = id;
        s.visible = visible;
        s.core = core;

        if (materials != null) {
            s.materials = new Material[materials.length];							// Own copy of materials
            for (int i = 0; i < materials.length; i++) {								// as they exist on unique entities
                s.materials[i] = new Material(materials[i]);
            }
        }

        if (textures != null) {
            s.textures = new Texture[textures.length];								// Own copy of texture(s)
            for (int x = 0; x < textures.length; x++){									// as they exist on unique entities
                s.textures[x] = new Texture( textures[x] );
            }
        }

        if (textureOrder != null) {
            s.textureOrder = new int[textureOrder.length][];
            for (int i = 0; i < textureOrder.length; i++) {
                s.textureOrder[i] = new int[textureOrder[i].length];
                // Element-wise copy so the clone's opaque and alpha index lists can change
                // independently.
                for (int j = 0; j < textureOrder[i].length; j++) {
                    s.textureOrder[i][j] = textureOrder[i][j];
                }
            }
        }

        // Flags
        s.textureLib = textureLib;
        s.bound = bound;
        s.ready = ready;

        if (lod != null) {
            s.lod = new LOD(lod);
        }

        if (interleavedArray != null) {
            // Copied even when the source array is the core's shared one, so the clone always owns
            // its vertex data.
            s.interleavedArray = new float[interleavedArray.length];
            for (int i = 0; i < interleavedArray.length; i++) {
                s.interleavedArray[i] = interleavedArray[i];
            }
        }

        if (contactPoints != null) {
            s.contactPoints = new ContactPoint[contactPoints.length];
            for (int i = 0; i < contactPoints.length; i++) {
                s.contactPoints[i] = new ContactPoint(contactPoints[i]);
            }
        }

        return s;
    }

    /**
     * Reloads the shader of every texture from the texture library.
     */
    public void shaderChanged() {
        if (textureLib == null) {
            return;
        }

        for (int i = 0; i < getTextureCount(); i++) {
            Texture t = getTexture(i);

            t.shader = textureLib.loadShader(t.name);
        }
    }

    /**
     * Returns the binary space partitioning tree of the core's skin.
     *
     * @return the binary space partitioning tree
     */
    public BSPFlatTreeNode getBspTree() {
        return core.getBspNode(0);
    }

    /** Builds the binary space partitioning tree of the core. */
    public void generateBsp( boolean saveToDisk ) {
        if (!isReady()) {
            return;
        }

        core.buildFlatTree( saveToDisk );
    }

    /** Turn on editing. */
    public void setEditing(boolean editState) {
        core.editing = editState;
    }

    /**
     * Highlights a material for test or demo. Only works while editing.
     *
     * <p>To reset, use <i>i</i>&lt;0
     *
     * @param i the index of material to highlight
     */
    public void highlightMaterial(int i) {

        // Ignored unless the core is in editing mode; a negative index clears the highlight.
        if(!core.editing) {
            return;
        }

        highlightedMaterial = i;
    }

    /**
     * Change Vertex RGBA of the whole skin.
     * @param r new R value (1.0, 1.0, 1.0, 1.0 to reset to defaults)
     */
    public void setVertexColour(float r, float g, float b, float a) {
        // Three vertices per face; the number of floats per vertex and the slot holding the colour
        // depend on the API and mode. When prepareInterleavedArray() shared the core array, these
        // writes reach every skin using that core.
        for (int i=0; i<core.getFaceCount()*3; i++) {
            if(RenderApi.supportsApi(1)) {
                if(RenderApi.enabled) {
                    interleavedArray[i*12+2] = r;
                    interleavedArray[i*12+3] = g;
                    interleavedArray[i*12+4] = b;
                    interleavedArray[i*12+5] = a;
                } else {
                    // In this layout red sits in the low byte and blue in bits 16 to 23, the
                    // reverse of the other packed branches.
                    interleavedArray[i*6+2] = Float.intBitsToFloat(((int)(a * 0xFF) << 24) | (int)(r * 0xFF) | ((int)(g * 0xFF) << 0x8) | ((int)(b * 0xFF) << 0x10));
                }
            } else {
                if(RenderApi.enabled) {
                    // Packs the colour into one int stored as float bits, alpha in the top byte;
                    // e.g. r=1, g=0.5, b=0, a=1 gives 0xFF, 0xFF, 0x7F (127), 0x00, i.e.
                    // 0xFFFF7F00.
                    interleavedArray[i*9+6] = Float.intBitsToFloat(((int)(a * 0xFF) << 24) | ((int)(r * 0xFF) << 0x10) | ((int)(g * 0xFF) << 0x8) | (int)(b * 0xFF));
                } else {
                    interleavedArray[i*6+3] = Float.intBitsToFloat(((int)(a * 0xFF) << 24) | ((int)(r * 0xFF) << 0x10) | ((int)(g * 0xFF) << 0x8) | (int)(b * 0xFF));
                }
            }
        }
    }

    /**
     *  Saves the skin.
     *  Use <code>readSkin</code> to retrieve the skin.
     *
     *  @param out the output stream to implement
     */
    public void writeSkin(DataOutputStream out) throws IOException {
        // The type comes first so readSkin() can choose the subclass before reading the body.
        out.writeShort(getType());

        writeBody(out);
    }

    /**
     *  Reads a saved skin data, from the given input.
     *  @param in the input stream to read
     */
    public static Skin readSkin(DataInputStream in) throws IOException, ClassNotFoundException {
        int type = in.readShort();

        Skin s = null;

            // Only bone, shape and static skins can be read; any other type, including blob and
            // fractal, throws.
            switch (type) {
        case Skin.TYPE_BONE :
            s = new BoneSkin();
            s.read(in);
            break;
        case Skin.TYPE_SHAPE :
            s = new ShapeSkin();
            s.read(in);
            break;
        case Skin.TYPE_STATIC :
            s = new StaticSkin();
            s.read(in);
            break;
        default :
            DebugLog.warnWithException("Invalid skin type in the data input stream: " + type, new Throwable());
            throw new IllegalStateException ("Type does not exist " + type);
        }

        return s;
    }

    final void writeBody(DataOutputStream aOut) throws IOException {
        // Body layout: version short, id as UTF, material count short, then each material. A count
        // of 0 means the core materials are used.
        aOut.writeShort(formatVersion);

        aOut.writeUTF(id);

        if(isUsingCoreMaterials()) {
            aOut.writeShort(0); //no materials
        } else {
            aOut.writeShort(materials.length);
            for (int i=0;i < materials.length; i++) {
                materials[i].write(aOut);
            }
        }
    }

    void read(DataInputStream aIn) throws IOException {
        short tmp = aIn.readShort();
        // On a version mismatch the stream is left just after the version short and the id and
        // materials are left unchanged.
        if (tmp != formatVersion) {
            Log.logWarning("Unsupported SkinCore version " + tmp + ". Aborting...");
            return;
        }
        id = aIn.readUTF();

        //Materials
        int num = aIn.readShort();
        if(num>0) {
            materials = new Material[num];
        } else {
            // A count of 0 restores the state where the skin uses the core materials once
            // setCore() runs.
            materials = null;
        }
        for(int i=0; i < num; i++) {
            materials[i] = new Material();
            materials[i].read(aIn);
        }
    }

    public abstract void draw( GlContext g );
}
