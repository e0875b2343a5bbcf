/*
 * Turns a map entity's properties into a scaled 2D map of the locale. initialize registers
 * callbacks, so processPropertyChange rereads the offset, scale, name-tag flag, textures and cell
 * list whenever they change. Texture changes only set a dirty flag, and the next update rebinds
 * both textures through the locale. A non-empty cell list limits the map to the bounding box of
 * the named cells; an empty one uses the locale's whole bounding box. Either path fills the shared
 * center, half-extent and map-size fields that the getMapPosition methods read to turn world
 * coordinates into map coordinates.
 */
package muse.entity;

import java.util.StringTokenizer;
import java.util.Vector;

import muse.locale.Cell;
import muse.util.CharDelimitedTokens;
import muse.util.EntityTable;
import muse.util.Log;

/**
 *
 * This class implements the entity body for map entities.
 *
 */
public class MapBody extends EntityBody {

    /**
     * X and Y offsets, changed only by parseOffset and copied out by getOffsets.
     */
    private int[] offsets = {0, 0};
    private float scale = 1.0f;
    private boolean textureDirty = false;
    /**
     * Both bind numbers stay -2 until the first update after a texture change binds them.
     */
    private int mapBindNumber = -2;
    private int characterIconBindNumber = -2;
    /**
     * Ids of the listed cells that matched by name; stays empty until a non-empty cell list is
     * applied.
     */
    private int[] cellIds = new int[0];
    private int cellCount;
    /**
     * True while the cell list is empty, which makes isInMapCell accept every cell.
     */
    private boolean showAllCells = true;
    private boolean nameTags;
    /**
     * Length of the longer map side; the shorter side is scaled down to keep the region's aspect
     * ratio.
     */
    private static final int MAP_SIZE = 200;
    private float halfExtentX;
    private float halfExtentZ;
    private int mapWidth;
    private int mapHeight;
    private int centerX;
    private int centerZ;
    /**
     * The bounds start at opposite extremes, so the edges of the first matched cell replace them
     * through Math.min and Math.max.
     */
    private int minX = Integer.MAX_VALUE;
    private int maxX = Integer.MIN_VALUE;
    private int minZ = Integer.MAX_VALUE;
    private int maxZ = Integer.MIN_VALUE;

    /**
     * This method initializes this map entity body.
     */
    public void initialize() {
        super.initialize();
        getProperty("offset").setCallback(this);
        // forceCallback runs processPropertyChange now with the current value, so the fields hold
        // the configured values before the first update; characterIcon gets no forced call, so its
        // texture is bound only together with a non-empty mapTexture or after it changes.
        getProperty("offset").forceCallback();
        getProperty("scale").setCallback(this);
        getProperty("scale").forceCallback();
        getProperty("mapTexture").setCallback(this);
        getProperty("mapTexture").forceCallback();
        getProperty("characterIcon").setCallback(this);
        getProperty("cellList").setCallback(this);
        getProperty("cellList").forceCallback();
        getProperty("hasNameTags").setCallback(this);
        getProperty("hasNameTags").forceCallback();
    }

    protected void processPropertyChange(Property property, String value) {
        String pName = property.getName();
        if (pName.equals("offset")) {
            parseOffset();
        } else if (pName.equals("hasNameTags")) {
            nameTags = property.getBoolean(this);
        } else if (pName.equals("scale")) {
            scale = property.getFloat(this);
        } else if (pName.equals("mapTexture")) {
            // An empty texture name leaves the flag as it is, while a characterIcon change below
            // marks the textures dirty even when the name is empty.
            if (property.getString(this).length() > 0) {
                textureDirty = true;
            }
        } else if (pName.equals("characterIcon")) {
            textureDirty = true;
        } else if (pName.equals("cellList")) {
            if (property.getString(this).length() > 0) {
                showAllCells = false;
                applyCellList(property.getString(this));
            } else {
                applyDefaultBounds();
                showAllCells = true;
            }
        }
        // The superclass runs after the local fields are updated.
        super.processPropertyChange(property, value);
    }

    public void update(long worldTime) {
        super.update(worldTime);

        if (textureDirty) {
            // Both textures are rebound together, whichever one changed, and their names are
            // trimmed first.
            mapBindNumber =
                theLocale.getBoundTexture(getPropertyString("mapTexture").trim(),
                                          33);
            characterIconBindNumber =
                theLocale.getBoundTexture(getPropertyString("characterIcon").trim(),
                                          33);
            textureDirty = false;
        }
    }

    private final void applyCellList(String cellString) {
        parseCellList(cellString);
        if (cellCount == 0) {
            // No listed name matched a cell, so the map is sized to the whole locale.
            applyDefaultBounds();
            return;
        }

        // The integer division happens before the float is stored, so odd spans lose the half:
        // minX 0 and maxX 101 give a half extent of 50, not 50.5.
        halfExtentX = (maxX - minX) / 2;
        halfExtentZ = (maxZ - minZ) / 2;

        // Example: half extents of X 50 and Z 100 give mapWidth (int)(200 * 50 / 100) = 100 and
        // mapHeight 200.
        if (halfExtentZ == halfExtentX) {
            mapWidth = MAP_SIZE;
            mapHeight = MAP_SIZE;
        } else if (halfExtentZ > halfExtentX) {
            mapWidth = (int) (MAP_SIZE * halfExtentX / halfExtentZ);
            mapHeight = MAP_SIZE;
        } else if (halfExtentX > halfExtentZ) {
            mapWidth = MAP_SIZE;
            mapHeight = (int) (MAP_SIZE * halfExtentZ / halfExtentX);
        }

        // The center is the box midpoint, for example minX 0 plus 50 gives centerX 50.
        centerX = (int) (minX + halfExtentX);
        centerZ = (int) (minZ + halfExtentZ);
    }

    private final void parseCellList(String cellString) {
        Cell[] cells = ((LocaleCore) theLocale).getCellList();
        CharDelimitedTokens cdt = new CharDelimitedTokens(cellString, '|');
        Vector cellVector = new Vector(cells.length);
        int cellId = -1;

        // The reset is needed because findCellId widens these bounds on each match; without it,
        // the cells of an earlier list would stay inside the box.
        minX = Integer.MAX_VALUE;
        maxX = Integer.MIN_VALUE;
        minZ = Integer.MAX_VALUE;
        maxZ = Integer.MIN_VALUE;

        while (cdt.hasMoreTokens()) {
            String curCellName = cdt.nextToken().trim();
            cellId = findCellId(cells, curCellName);
            // Ids are boxed so that Vector.contains can compare them. Unknown names and repeated
            // names are both logged and dropped, though a repeated name has already widened the
            // bounds by the same cell, which changes nothing.
            if ((cellId != -1) &&
                !cellVector.contains(new Integer(cellId))) {
                cellVector.addElement(new Integer(cellId));
            } else {
                Log.logWarning("The cell name " + curCellName +
                               " specified in the cellList property of " + getEntityName() +
                               " is invalid or a duplicate. It has been discarded.");
            }
        }

        // The ids are copied into a plain int array, which isInMapCell scans.
        cellIds = new int[cellVector.size()];
        for (int i = 0; i < cellVector.size(); i++) {
            cellIds[i] = ((Integer) cellVector.elementAt(i)).intValue();
        }

        cellCount = cellIds.length;
    }

    /**
     * Returns the id of the first cell whose name matches exactly, or -1 if none does, and widens
     * the bounds by that cell's xl/xr and zb/zf edges.
     */
    private final int findCellId(Cell[] cellList, String cellName) {
        for (int i = 0; i < cellList.length; i++) {
            if (cellList[i].name.equals(cellName)) {
                minX = Math.min(minX, cellList[i].xl);
                maxX = Math.max(maxX, cellList[i].xr);
                minZ = Math.min(minZ, cellList[i].zb);
                maxZ = Math.max(maxZ, cellList[i].zf);
                return cellList[i].cellID;
            }
        }
        return -1;
    }

    private final void applyDefaultBounds() {
        // Indexes 0 and 2 hold X and Z; index 1 is filled but not read here.
        int[] buffer = new int[3];
        LocaleBody lb = (LocaleBody) theLocale;

        lb.getBoundingBox(buffer);

        // Uses the same integer halving and aspect rule as applyCellList, but the center comes
        // from the locale rather than from the box midpoint.
        halfExtentX = buffer[0] / 2;
        halfExtentZ = buffer[2] / 2;

        if (halfExtentZ == halfExtentX) {
            mapWidth = MAP_SIZE;
            mapHeight = MAP_SIZE;
        } else if (halfExtentZ > halfExtentX) {
            mapWidth = (int) (MAP_SIZE * halfExtentX / halfExtentZ);
            mapHeight = MAP_SIZE;
        } else if (halfExtentX > halfExtentZ) {
            mapWidth = MAP_SIZE;
            mapHeight = (int) (MAP_SIZE * halfExtentZ / halfExtentX);
        }

        lb.getCenterPoint(buffer);

        centerX = buffer[0];
        centerZ = buffer[2];
    }

    /**
     * The offset from the center is divided by the float half extent, then scaled by mapWidth and
     * the factor; with centerX 50, halfExtentX 50, mapWidth 100 and factor 1, xPos 75 maps to 50.
     * The parameter minX shadows the field of the same name.
     */
    public int getMapPositionX(int xPos, float minX) {
        return (int) (((xPos - centerX) / halfExtentX) * mapWidth * minX);
    }

    /**
     * Works like getMapPositionX, but with centerZ, halfExtentZ and mapHeight.
     */
    public int getMapPositionZ(int yPos, float minZ) {
        // need to negate the return value to account for the reversal in the y axis
        return -(int) (((yPos - centerZ) / halfExtentZ) * mapHeight * minZ);
    }

    /**
     * The stored width times the scale property; for example, width 100 at scale 1.5 gives 150.
     */
    public int getMapWidth() {
        return (int) (mapWidth * getScale());
    }

    public int getMapHeight() {
        return (int) (mapHeight * getScale());
    }

    public boolean hasNameTags() {
        return nameTags;
    }

    /**
     * With a cell list in force, this is a linear scan of the matched ids.
     */
    public final boolean isInMapCell(int cellId) {
        if (showAllCells) {
            return true;
        } else {
            for (int i = 0; i < cellIds.length; i++) {
                if (cellIds[i] == cellId) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The caller supplies a buffer of length at least 2, which is returned filled.
     */
    public final int[] getOffsets(int[] buffer) {
        buffer[0] = offsets[0];
        buffer[1] = offsets[1];
        return buffer;
    }

    public final float getScale() {
        return scale;
    }

    public final int getMapBindNumber() {
        return mapBindNumber;
    }

    public final int getCharacterIconBindNumber() {
        return characterIconBindNumber;
    }

    /**
     * @return The entity type table for this entity.
     */
    public EntityTable.EntityEnumerator getEntityTable() {
        return ((LocaleBody) theLocale).getEntityTable();
    }

    /**
     * Requires exactly two "|"-separated tokens, each parsed on its own: "10|x" sets offsets[0] to
     * 10, logs a warning and keeps offsets[1]. A wrong token count changes neither value.
     */
    private final void parseOffset() {
        String offString = getPropertyString("offset");
        StringTokenizer st = new StringTokenizer(offString, "|");
        if (st.countTokens() == 2) {
            for (int i = 0; i < 2; i++) {
                try {
                    offsets[i] = Integer.parseInt(st.nextToken().trim());
                } catch (NumberFormatException nfe) {
                    Log.logWarning("One of the offset values specified in, " +
                                   getProperty("offset") + ", for the entity, " +
                                   getEntityName() +
                                   ", is not an Integer. The offset " +
                                   "value with the invalid number has not been changed.");
                }
            }
        } else {
            Log.logWarning("You have the wrong number of arguments in the offset property of " +
                           getEntityName()+
                           "\n You should have exactly 2 arguments (x|y offsets).");
        }
    }

    public int getFirstPersonViewType () {
	return 6;
    }

}
