/*
 * Holds one locale's description (identity, cell array, bounds, IRC channel settings, entry
 * points, ambient and per-light data, and the AI waypoint and nav-sector lists) and moves it to
 * and from a binary stream. write emits the fields in a fixed order and read consumes them in the
 * same order, branching on the stored version number so older streams still load; a change to one
 * must be mirrored in the other. read also rebuilds derived state: float light colours, waypoint
 * links and sector links. getSector searches the loaded sectors for a point, while resetAIData and
 * unload release the AI lists and cells.
 */
package muse.locale;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import muse.util.DebugLog;
import muse.util.Log;

public class LocaleData {

	/**
	 * Written first by write. read rejects a stream only when its version is below 793, so 793
	 * through 804 load through version branches and anything above 805 is also accepted.
	 */
	public static final short localeVersion = 805;
	
	/**
	 * read checks the stored cell count against this before allocating cellList: a count of 51 or
	 * any negative count throws IOException.
	 */
	public static final int MAX_CELL_COUNT = 50;
	
	// start public vars
	public int localeID;
	public String worldName;
	// "overall" world name
	private String metaWorldName;
	
	public long createDate = 0;
	/**
	 * read only sizes this array and leaves every slot null; unload calls unload on each element,
	 * so every slot must hold a Cell before unload runs.
	 */
	public Cell[] cellList;
	/**
	 * write reads indices 0 to 2, so it needs a non-null array of at least three elements.
	 */
	public int[] centerPoint;
	public int width, height, depth;
	public String backgroundSound;
	
	public static boolean saveCells = true;
	
	// IRC Info
	public String channelName;
	public String banMask;
	public String channelTopic;
	public int maxIRCUsers;
	public boolean isPrivateChannel, isSecretChannel, isInviteOnlyChannel, isQuietChannel;
	
	// special locations in locale
	public Vector entryList;
	
	// scene data.
	public float[] ambientLight;

	// lighting info, in world coordinates
	
	public short lightCount;			// total lights in locale, added from all cells
	public boolean hasLights;			// lights on/off for all cells (true = on)
	public boolean hasLightmaps;		// lightmaps on/off for all cells (true = on)
	
	/**
	 * Parallel per-light arrays indexed 0 to lightCount-1. read allocates them only when
	 * lightCount is positive, so with zero lights they keep whatever they held before.
	 */
	public byte[] lightType;
	public int[][] lightPosition;
	public float[] lightIntensity;
	public short[][] lightColour;
	/**
	 * Not stored in the stream; read derives it as colour / 255 * intensity, so a channel of 255
	 * with intensity 0.5 gives 0.5.
	 */
	public float[][] lightColourf;
	public short[] lightNear;
	public short[] lightFar;
	public byte[] lightShadows; // 1 - shadows on, 0 - shadows off
	public String[] lightName;
	/**
	 * Each inner array's length is written as a single byte and read back unsigned, so at most 255
	 * names per light survive a round trip.
	 */
	public String[][] lightExcludedCells;	// by cell name
	
	/**
	 * Null means no AI data: write then emits a count of 0 and getSector returns null.
	 */
	private List waypoints;
	private List sectors;

	// getters/setters
	public int getLocaleID() {
		return localeID;
	}
	
	public String getMetaWorldName() {
		return metaWorldName;
	}
	
	public void setMetaWorldName(String wName) {
		metaWorldName = wName;
	}
	
	/**
	 * Copies the four ambient components into the caller's array, which must hold at least four.
	 * ambientLight is set by read, or by write when it was null.
	 */
	public void getAmbientLight(float[] color)
	{
		color[0] = ambientLight[0];
		color[1] = ambientLight[1];
		color[2] = ambientLight[2];
		color[3] = ambientLight[3];
	}
	
	public String getBackgroundSound() {
		return backgroundSound;
	}
	
	/**
	 * Linear scan that returns the index of the first cell whose name equals cellName exactly. If
	 * nothing matches, it logs a warning with a stack trace and returns -1.
	 */
	public int getCellID(String cellName)
	{
		for (int i=0; i<cellList.length; i++)
		{
			if (cellName.equals(cellList[i].name))
			{
				return i;
			}
		}
		
		DebugLog.warnWithException("LocaleData[gettCellID]: Unable to find cellID for cell named: " + cellName, new Throwable());
		return -1;
	}

	/**
	 * Calls clearLinks on every waypoint and sector, empties both lists and then nulls the fields.
	 * After this, the getters return null, getSector returns null and write emits zero counts.
	 */
	public void resetAIData() {
		
		if (waypoints != null) {
			for (int i = 0; i < waypoints.size(); i++) {
				((Waypoint)waypoints.get(i)).clearLinks();
			}
			waypoints.clear();
		}
		waypoints = null;
		
		if (sectors != null) {
			for (int i = 0; i < sectors.size(); i++) {
				((NavCell)sectors.get(i)).clearLinks();
			}
			sectors.clear();
		}
		sectors = null;

	}
	
	// List is List<Waypoint>
	public List getWaypointList() {
		return waypoints;
	}
	public void setWaypointList(List wl) {
		waypoints = wl;
	}
	// List is List<NavCell>
	public List getSectorList() {
		return sectors;
	}
	public void setSectorList(List sl) {
		sectors = sl;
	}
	
	/**
	 * Returns null when no sectors are loaded. With a startSector, it tests that sector first and
	 * then walks only its first-child chain (forward) or first-parent chain, stopping at a null
	 * link. It does not fall back to a full scan, so a miss returns null. Without a startSector,
	 * it scans every sector in list order.
	 */
	public NavCell getSector(NavCell startSector, float[] pos, boolean isForward, int sectorDepth) {
		
		if (sectors == null) {
			return null;
		} 
		
		NavCell sector = null;
		
		int lookupDepth = sectorDepth;
		// A sectorDepth of 0 means the walk may take up to sectors.size() steps. With sectorDepth
		// 3 and isForward, at most three sectors beyond startSector are tested.
		if (lookupDepth == 0) {
			lookupDepth = sectors.size();
		}
		
		if (startSector != null) {
			
			// quick test on previous 
			if (startSector.containsPoint(pos)) {
				return startSector;
			}
			
			// Search in direction from previous
			if (isForward) {	
				sector = startSector;
				for (int i = 0; i < lookupDepth; i++) {
					sector = sector.getChild(0);
					if (sector == null) {
						break;
					} else if (sector.containsPoint(pos)) {
						return sector;
					}
				}
			} else {
				sector = startSector;
				for (int i = 0; i < lookupDepth; i++) {
					sector = sector.getParent(0);
					if (sector == null) {
						break;
					} else if (sector.containsPoint(pos)) {
						return sector;
					}
				}
			}
			
		} else {
			// Check all sectors
			for (int i = 0; i < sectors.size(); i++) {
				sector = (NavCell)sectors.get(i);
				if (sector.containsPoint(pos)) {
					return sector;
				}
			}
		}
		
		return null;
	}
	
	private static final void printVector(int v[])
	{
		System.out.println("v1: " + v[0] + "  v2: " + v[1] + "  v3: " + v[2]);
	}
	
	/**
	 * Nullable strings are written as a presence boolean followed by the string. metaWorldName is
	 * instead written as an empty string when null, and read turns it back into null. worldName,
	 * entryList and cellList must be non-null.
	 */
	public void write(DataOutputStream out) throws IOException {
		out.writeShort(localeVersion);
		out.writeInt(this.localeID);
		out.writeUTF(worldName);
		if (metaWorldName != null) {
			out.writeUTF(metaWorldName);
		} else {
			out.writeUTF("");
		}
		out.writeLong(this.createDate);
		
		// Only the count is written; read uses it to size cellList.
		out.writeInt(cellList.length);
		System.out.println("LocaleData: cell count = " + cellList.length);
		
		out.writeInt(this.centerPoint[0]);
		out.writeInt(this.centerPoint[1]);
		out.writeInt(this.centerPoint[2]);
		
		// bounds box info
		out.writeInt(width);
		out.writeInt(height);
		out.writeInt(depth);
		
		if (this.backgroundSound == null)
		{
			out.writeBoolean(false);
		}
		else
		{
			out.writeBoolean(true);
			out.writeUTF(this.backgroundSound);
		}
		
		// IRC data.
		if (this.channelName == null)
		{
			out.writeBoolean(false);
		}
		else
		{
			out.writeBoolean(true);
			out.writeUTF(this.channelName);
		}
		
		if (this.banMask == null)
		{
			out.writeBoolean(false);
		}
		else
		{
			out.writeBoolean(true);
			out.writeUTF(this.banMask);
		}
		
		if (this.channelTopic == null)
		{
			out.writeBoolean(false);
		}
		else
		{
			out.writeBoolean(true);
			out.writeUTF(this.channelTopic);
		}
		
		out.writeInt(this.maxIRCUsers);
		out.writeBoolean(this.isPrivateChannel);
		out.writeBoolean(this.isSecretChannel);
		out.writeBoolean(this.isInviteOnlyChannel);
		out.writeBoolean(this.isQuietChannel);
		
		out.writeInt(entryList.size());
		for (int i=0; i<entryList.size(); i++)
		{
			((WorldEntryInfo)entryList.elementAt(i)).write(out);
		}
		
		// lighting data
		if (ambientLight == null)
		{
			// Side effect: a missing ambient light is stored in the field as all ones before it is
			// written.
			ambientLight = new float[4];
			ambientLight[0] = 1f;
			ambientLight[1] = 1f;
			ambientLight[2] = 1f;
			ambientLight[3] = 1f;
		}
		
		out.writeFloat(ambientLight[0]);
		out.writeFloat(ambientLight[1]);
		out.writeFloat(ambientLight[2]);
		out.writeFloat(ambientLight[3]);
		
		// light list
		out.writeShort(lightCount);

		// The two flags and the light records follow only for a positive count, matching the
		// branch in read.
		if (lightCount > 0)
		{
			out.writeBoolean(hasLights);
			out.writeBoolean(hasLightmaps);
			
			for (int i=0; i<lightCount; i++)
			{
				// DataOutputStream.write keeps only the low 8 bits; read reads the value back with
				// in.read() and casts it to byte.
				out.write(lightType[i]);
				
				out.writeInt(lightPosition[i][0]);
				out.writeInt(lightPosition[i][1]);
				out.writeInt(lightPosition[i][2]);
				
				out.writeFloat(lightIntensity[i]);
				
				out.writeShort(lightColour[i][0]);
				out.writeShort(lightColour[i][1]);
				out.writeShort(lightColour[i][2]);
				
				out.writeShort(lightNear[i]);
				out.writeShort(lightFar[i]);
				
				out.write(lightShadows[i]);
				
				out.writeUTF(lightName[i]);
				
				out.write((byte)lightExcludedCells[i].length);
				for (int k=0; k<lightExcludedCells[i].length; k++)
				{
					out.writeUTF(lightExcludedCells[i][k]);
				}
			}
	
		}
		
		// waypoints data
		if (waypoints != null) {
			// Waypoints and sectors are written with the current localeVersion, not the version
			// they were read with.
			out.writeInt(waypoints.size());
			for (int i = 0; i < waypoints.size(); i++) {
				((Waypoint)waypoints.get(i)).write(out, localeVersion);
			}
		}else {
			out.writeInt(0);
		}
		
		// nav sector data
		if (sectors != null) {
			out.writeInt(sectors.size());
			for (int i = 0; i < sectors.size(); i++) {
				((NavCell)sectors.get(i)).writeTo(out, localeVersion);
			}
		} else {
			out.writeInt(0);
		}
	}
	
	/**
	 * A stream that is too old is logged and skipped without an exception, leaving every field as
	 * it was.
	 */
	public void read(DataInputStream in) throws IOException, ClassNotFoundException {
		int waypointCount;
		int sectorCount;
		
		short incomingVersion = in.readShort();
		
		final short lowestCompatibleLocaleVersion = 793;
		
		if ((incomingVersion != localeVersion) && (incomingVersion < lowestCompatibleLocaleVersion))
		{
			DebugLog.fatal("Incompatible locale data versions. The required locale version is " + localeVersion + ", but your file is version " + incomingVersion);
			Log.logWarning("Incompatible locale data versions. The required locale version is " + localeVersion + ", but your file is version " + incomingVersion);
			return;
		}
		
		this.localeID = in.readInt();
		this.worldName = in.readUTF();
		// metaWorldName exists only in streams of version 800 or later; an empty value becomes
		// null.
		if (incomingVersion >= 800) {
			this.metaWorldName = in.readUTF();
			if (metaWorldName.length() == 0) {
				metaWorldName = null;
			}
		}
		this.createDate = in.readLong();
		int passes = in.readInt();
		if (passes < 0 || passes > MAX_CELL_COUNT) {
			throw new IOException("Invalid cell count in locale data: " + passes);
		}
		this.cellList = new Cell[passes];
		this.centerPoint = new int[3];
		centerPoint[0] = in.readInt();
		centerPoint[1] = in.readInt();
		centerPoint[2] = in.readInt();
		
		// bounds box info
		width = in.readInt();
		height = in.readInt();
		depth = in.readInt();
		
		if (in.readBoolean())
			this.backgroundSound = in.readUTF();
		
		// IRC data.
		if (in.readBoolean())
			this.channelName = in.readUTF();
		
		if (in.readBoolean())
			this.banMask = in.readUTF();
		
		if (in.readBoolean())
			this.channelTopic = in.readUTF();
		
		this.maxIRCUsers = in.readInt();
		this.isPrivateChannel = in.readBoolean();
		this.isSecretChannel = in.readBoolean();
		this.isInviteOnlyChannel = in.readBoolean();
		this.isQuietChannel = in.readBoolean();
		
		int numWorldEntryInfo = in.readInt();
		// Replaces any previous entry list rather than appending to it.
		entryList = new Vector();
		
		DebugLog.debugPrint("LocaleData: number of World entries: " + numWorldEntryInfo);
		
		for (int i=0; i<numWorldEntryInfo; i++)
		{
			WorldEntryInfo worldEntry = new WorldEntryInfo();
			worldEntry.read(in);
			entryList.addElement(worldEntry);
		}
		
		// lighting data
		this.ambientLight = new float[4];
		this.ambientLight[0] = in.readFloat();
		this.ambientLight[1] = in.readFloat();
		this.ambientLight[2] = in.readFloat();
		this.ambientLight[3] = in.readFloat();
		
		this.lightCount = in.readShort();
		
		System.out.println("LocaleData: lightCount: " + lightCount);
		
		if (lightCount > 0)
		{
			this.hasLights = in.readBoolean();
			
			// Streams before 802 have no lightmap flag, so lightmaps follow the lights flag.
			if (incomingVersion >= 802) {
				this.hasLightmaps = in.readBoolean();
			} else {
				this.hasLightmaps = this.hasLights;
			}
			
			this.lightType = new byte[lightCount];
			this.lightPosition = new int[lightCount][3];
			this.lightIntensity = new float[lightCount];
			this.lightColour = new short[lightCount][3];
			this.lightColourf = new float[lightCount][3];
			this.lightNear = new short[lightCount];
			this.lightFar = new short[lightCount];
			this.lightShadows = new byte[lightCount];
			this.lightName = new String[lightCount];
			this.lightExcludedCells = new String[lightCount][];
			
			for (int i=0; i<lightCount; i++)
			{
				lightType[i] = (byte)in.read();
				lightPosition[i][0] = in.readInt();
				lightPosition[i][1] = in.readInt();
				lightPosition[i][2] = in.readInt();
				lightIntensity[i] = in.readFloat();
				lightColour[i][0] = in.readShort();
				lightColour[i][1] = in.readShort();
				lightColour[i][2] = in.readShort();
				lightNear[i] = in.readShort();
				lightFar[i] = in.readShort();
				lightShadows[i] = (byte)in.read();
				lightName[i] = in.readUTF();
				// in.read() returns the unsigned byte, 0 to 255, that write stored as the count.
				lightExcludedCells[i] = new String[in.read()];
				for (int k=0; k<lightExcludedCells[i].length; k++)
				{
					lightExcludedCells[i][k] = in.readUTF();
				}

				// Compute a floating point color for the lights, scaled by intensity.
				lightColourf[i][0] = ((float)lightColour[i][0] / 255f) * lightIntensity[i];
				lightColourf[i][1] = ((float)lightColour[i][1] / 255f) * lightIntensity[i];
				lightColourf[i][2] = ((float)lightColour[i][2] / 255f) * lightIntensity[i];

			}
		}
		
		waypointCount = in.readInt();
		// A count of 0 leaves waypoints as it was instead of resetting it.
		if (waypointCount > 0) {
			waypoints = new ArrayList();
			for (int i = 0; i < waypointCount; i++) {
				Waypoint waypoint = new Waypoint();
				waypoint.read(in, incomingVersion);	
				waypoints.add(waypoint);
			}
			// Links are built in a second pass, once every waypoint is in the list, so that
			// buildLinks receives the complete list together with the waypoint's own index.
			for (int i = 0; i < waypointCount; i++) {
				((Waypoint)waypoints.get(i)).buildLinks(waypoints, i);
			}
		}
		// Sector data exists only from version 805 onward; older streams leave sectors untouched.
		if (incomingVersion > 804) {
			sectorCount = in.readInt();
			if (sectorCount > 0) {
				sectors = new ArrayList();
				for (int i = 0; i < sectorCount; i++) {
					NavCell sector = new NavCell(i);
					sector.readFrom(in, incomingVersion);	
					// Bounds are computed from each sector's two offsets before it is added to the
					// list.
					sector.computeBounds(sector.getOffsetA(), sector.getOffsetB());
					sectors.add(sector);
				}
				// As with waypoints, links are resolved only after all sectors are loaded, so that
				// each sector can refer to any other sector by its position in the list.
				for (int i = 0; i < sectorCount; i++) {
					((NavCell)sectors.get(i)).resolveLinks(sectors, i);
				}
			}
		}
	}
	
	
	/**
	 * Needs cellList to be non-null with every slot filled. Afterwards cellList and centerPoint
	 * are null, so write must not be called until they are set again.
	 */
	public void unload() {
		
		DebugLog.debugPrint("LocaleData.unload");
		
		for (int i = 0; i < cellList.length; i++) {
			cellList[i].unload();
		}
		cellList = null;
		centerPoint = null;
		resetAIData();
	}
}
