package muse.editor.assembler.model;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.editor.assembler.model2.CompilerSettings;
import muse.editor.assembler.model2.EntityTemplate;
import muse.editor.block.EntryInfo;
import muse.editor.block.LightObject;
import muse.editor.block.LocaleInfo;
import muse.editor.block.SceneNode;
import muse.editor.block.TriGroup;
import muse.editor.block.Triangle;
import muse.editor.block.WaypointInfo;
import muse.editor.ui.SkinManager2;
import muse.entity.Entity;
import muse.entity.PropertyInfo;
import muse.entity.PropertyInfoInformer;
import muse.util.DebugLog;
import muse.util.TextManager;

/**
 * Holds one level: object lists per type, the current selection per type, and the flat face arrays
 * built from the tri groups. The type codes used throughout are 1 volume, 2 portal, 3 light, 5
 * entry info, 6 entity template, 7 entity object, 8 waypoint and 10 tri group, as the switch
 * labels give them.
 */
public class AssemblerContext implements PropertyInfoInformer {
	protected final int CURRENT_VERSION = 6;
	protected int fileVersion = -1;
	
	protected Vector textureNames;
	protected LocaleInfo locale;
	protected Vector entryInfos;
	protected Vector entities;
	protected Vector portals;
	protected Vector volumes;
	protected Vector lights;
	protected Vector triGroups;
	protected Vector templates;
	protected Vector waypoints;
	protected LayoutNode cellTree;
	public boolean texturesChanged;
	private String cellVisText = null;

	private Vector selectedVolumes;
	private Vector selectedPortals;
	private Vector selectedEntryInfos;
	private Vector selectedEntities;
	private Vector selectedTemplates;
	private Vector selectedTriGroups;
	private Vector selectedLights;
	private Vector selectedWaypoints;

	private Vector flipNormalPortals;

	private Vector entityNameList;

	private boolean[] collisionFlags;
	private float[] vertices;
	private float[] normals;
	private int[] centroids;
	private float[] texCoords;
	private float[] colours;
	private int[][] faceIndexGroups;
	private int[] textureIds;
	/**
	 * These are the generateName counters, one slot per object type; reset() does not clear them.
	 */
	private int[] nameCounters = new int[10];

	protected Vector messages = new Vector(10, 5);
	/**
	 * Face totals per texture-name index, so at most 1000 distinct texture names fit.
	 */
	private int[] faceCounts = new int[1000];
	private Vector listeners = new Vector(15);

	/**
	 * These scratch arrays are shared by several methods, so their contents never survive a call.
	 */
	protected float[] edge1 = new float[3];
	private float[] scratch = new float[3];
	private float[] average = new float[3];
	private float[] rayStart 	= new float[3];
	private float[] rayEnd 		= new float[3];
	/**
	 * One skin manager is shared by every instance.
	 */
	private static SkinManager2 skinManager = new SkinManager2();
	
	protected CompilerSettings compilerSettings;
	private StringBuffer buffer;
	
	private ModelChangeEventPool eventPool;
	private Hashtable groupNames;
	private int duplicateCounter;
	
	/** used by getObjectsOfType to return the selected objects of all types */
	public final byte ALL_TYPES = 0x7F;
	
	/**
	 * compilerSettings is built here because reset() never replaces it; reset(false) creates every
	 * list.
	 */
	public AssemblerContext() {
		eventPool = new ModelChangeEventPool(50);
		cellTree = new LayoutNode();
		compilerSettings = new CompilerSettings();
		
		this.entityNameList = new Vector(50,20);
		buffer = new StringBuffer(160);
		
		// empty collections, objects and flags to protect against NPE's
		reset(false);

		// clear all of the name gen counters
		for(int i=0; i<nameCounters.length; i++) {
			nameCounters[i] = 0;
		}
	}
	
	/**
	 * cleans out everything except the compiler settings
	 * @param preserveDropped - (true - save update and use) (false - replace)
	 */
	public final void reset(boolean preserveDropped) {
		// The selection lists are replaced before the preserved objects are moved into them, so
		// earlier selections are dropped. In preserving mode these lists carry the kept objects
		// into buildModel, which matches them by name and then clears them.
		textureNames 			= new Vector(20,10);
		selectedVolumes 		= new Vector(10,5);
		selectedPortals 		= new Vector(10,5);
		selectedEntryInfos 		= new Vector(5,4);
		selectedEntities 		= new Vector(40,5);
		selectedTemplates 		= new Vector(10,5);
		selectedTriGroups 		= new Vector(10,5);
		selectedLights 			= new Vector(50,20);
		selectedWaypoints 		= new Vector(50,20);
		flipNormalPortals 		= new Vector();
		
		// groupNames and duplicateCounter restart here, so tri group names are deduplicated per
		// build.
		groupNames = new Hashtable(100);
		duplicateCounter = 0;
		
		/** the "save" and "update & use" operations expect objects parsed
			from an ESCN file to be preserved when reset() is called */
		if(preserveDropped) {
			// This branch reads portals, entryInfos, entities, waypoints and volumes, so it needs
			// a prior reset(false); the constructor provides one.
			AssemblerObject obj;
			String name;
			EntryInfo eInfo;
			EntityObject ent;
			WaypointInfo wpInfo;
			Volume vol;
			
			// handle portals
			for(int i=0; i<portals.size(); i++) {
				obj = (AssemblerObject) portals.elementAt(i);
				Portal p = (Portal)obj;
				
				// clear all existing cell links
				if(p.isFlipNormal()) {
					// Only the portal names are kept. applyFlipNormals sets the flag again on
					// same-named portals after the next buildModel, and the portals themselves go
					// with the list replacement below.
					this.flipNormalPortals.add(p.getName4());
				}
				obj.onDetached(null);
				obj = null;
			}
			
			// handle entryInfos
			for(int i=0; i<entryInfos.size(); i++) {
				eInfo = (EntryInfo) entryInfos.elementAt(i);
				
				// hold onto the original Cell origin location
				name = eInfo.getCellName();
				
				// clear all existing cell links
				eInfo.onDetached(null);
				
				// restore Cell origin location
				if(!name.equals("UNKNOWN")) {
					eInfo.setCellName(name);
				}	
				
				this.selectedEntryInfos.add(eInfo);	
			}
			
			entryInfos.clear();
			
			// handle entities
			for(int i=0; i<entities.size(); i++) {
				// Entities keep their cell name in aliases[0].
				ent = (EntityObject) entities.elementAt(i);
				
				// hold onto the original Cell origin location
				name = ent.getAliases()[0];
				
				// clear all existing cell links
				ent.onDetached(null);
				
				// restore Cell origin location
				if(!name.equals("UNKNOWN")) {
					ent.setCellName(name);
				}	
				
				this.selectedEntities.add(ent);	
			}
			
			entities.clear();
			
			// handle waypoints
			for(int i=0; i<waypoints.size(); i++) {
				wpInfo = (WaypointInfo) waypoints.elementAt(i);
				
				// hold onto the original Cell origin location
				name = wpInfo.getCellName();
				
				// clear all existing cell links
				wpInfo.onDetached(null);
				
				// restore Cell origin location
				if(!name.equals("UNKNOWN")) {
					wpInfo.setCellName(name);
				}	
				
				this.selectedWaypoints.add(wpInfo);	
			}
			
			waypoints.clear();
			
			// handle volumes
			for(int i=0; i<volumes.size(); i++) {
				// Volumes lose their links and faces but keep their own settings, which
				// restoreVolumeProperties copies by name onto the rebuilt volumes.
				vol = (Volume) volumes.elementAt(i);
				
				// clear all dangling references
				vol.getPortals().clear();
				vol.getEntities().clear();
				vol.getEntryInfos().clear();
				vol.getTriGroups().clear();
				vol.clearFaces();
				vol.invalidateFaces();
				vol.getWaypoints().clear();
				
				this.selectedVolumes.add(vol);	
			}
			
			// empty the pre-calculated lists
			volumes.clear();
		}
		else {
			// The locale, cell tree and visibility text survive only a preserving reset.
			locale 		= null;
			cellTree	= new LayoutNode();
			cellVisText = null;
		}
	
		// create containers for the entity data
		volumes 	= new Vector(10); 
		entryInfos 	= new Vector(10);
		portals 	= new Vector(10);
		lights 		= new Vector(10);
		triGroups 	= new Vector(10);
		// templates is replaced too, so setTemplates must be called again after any reset. Lights
		// and tri groups are never preserved.
		templates 	= new Vector();
		entities 	= new Vector(10);
		waypoints 	= new Vector();

		// clear out any existing model data
		vertices 		= null;
		normals 		= null;
		centroids 		= null;
		texCoords 		= null;
		colours 		= null;
		faceIndexGroups = null;
		textureIds 		= null;
		collisionFlags	= null;
		// faceCounts starts at zero for the next rebuildFaces.
		faceCounts 		= new int[1000];
		
		System.gc();
	}
	
	/**
	 * only returns the list of EntityObject names (no param checks are performed)
	 * @param entityID - not used, supplied to conform to PropertyInfoInformer
	 */		
	public final Vector getEntityNameList(int entityID) {
		this.entityNameList.clear();
		
		// add the any count item (represents a null value)
		entityNameList.add("<none>");
		
		for(int i = 0; i < entities.size() ; i++) {
			EntityObject eo = (EntityObject)entities.elementAt(i);
			entityNameList.add(eo.getName4());
		}
		
		return this.entityNameList;
	}
	
	/**
	 * not supported, always returns null (kept here for uniformity with the
	 * PropertyInfoInformer interface)
	 * @param tableName - not used, supplied to conform to PropertyInfoInformer
	 */		
	public final Vector getSkinIDList(String tableName) {
		return null;
	}
	
	/**
	 * only returns the list of EntityObject entityIDs (no param checks are performed)
	 * @param entityID - not used, supplied to conform to PropertyInfoInformer
	 * @return the entityIDs, or null if one could not be retrieved
	 */		
	public final int[] getEntityIDList(int entityID) {
		// Entry 0 is the id 0 of "<none>", as in getEntityNameList: a parentEID of 0 means no parent.
		// The rest follows entities. One failure discards the whole array and returns null rather
		// than a partial list.
		int[] retVal = new int[entities.size() + 1];
		for(int i = 0; i < entities.size() ; i++) {
			EntityObject eo = (EntityObject)entities.elementAt(i);
			try {
				PropertyInfo pi = eo.getPropertyInfo("entityID", this);
				retVal[i + 1] = pi.getDefaultAsInt();
			}
			catch (Exception e) {
				DebugLog.warnWithException("Model.getEntityIDList: Could not retrieve "+
											 "entityID PropertyInfo from EntityObject "+
											 eo.getName4(),e);
				return null;
			}
		}
		
		return retVal;
	}
	
	public final void refreshAllLists() {
		// Passing null with override clears every type's selection and selected flags without
		// firing any event.
		setSelectedObjects(null, AssemblerObject.TYPE_ENTRY_INFO, this, true);		// entry infos
		setSelectedObjects(null, AssemblerObject.TYPE_ENTITY, this, true);		// entity objects
		setSelectedObjects(null, AssemblerObject.TYPE_ENTITY_TEMPLATE, this, true);		// entity templates
		setSelectedObjects(null, AssemblerObject.TYPE_LIGHT_OBJECT, this, true);		// lights
		setSelectedObjects(null, AssemblerObject.TYPE_PORTAL, this, true);		// portals
		setSelectedObjects(null, AssemblerObject.TYPE_TRI_GROUP, this, true);	// tri groups
		setSelectedObjects(null, AssemblerObject.TYPE_VOLUME, this, true);		// volumes
		setSelectedObjects(null, AssemblerObject.TYPE_WAYPOINT, this, true);		// waypoints
	}
	
	public final void setSelectedObjects(Object[] data, byte objectType, Object source) {
		setSelectedObjects(data, objectType, source, false);
	}
	
	/**
	 * Sets the list of selected objects.
	 * 
	 * @param data the set of selected items. If null or empty then the selection
	 * of this type is cleared
	 * 
	 * @param objectType the Type of objects to be selected
	 * @param source the originator of this event
	 * @param override if true, no model change event is fired
	 */
	public final void setSelectedObjects(Object[] data, byte objectType, Object source, boolean override) {
		// The type's selected flags and selection are cleared before the new list is applied, so a
		// call replaces the selection rather than extending it.
		Vector setList = null,
			selectedList = null;
			
		ModelChangeEvent event = null;
		
		// clear the selected state of everything used to the specified type
		switch(objectType) {
			case AssemblerObject.TYPE_VOLUME: // volumes
				setList = this.volumes;
				selectedList = this.selectedVolumes;
				
				event = createEvent(source, 601, null);
				break;

			case AssemblerObject.TYPE_PORTAL: // portals
				setList = this.portals;
				selectedList = this.selectedPortals;
				
				event = createEvent(source, 600, null);
				break;

			case AssemblerObject.TYPE_ENTRY_INFO: // entry infos
				setList = this.entryInfos;
				selectedList = this.selectedEntryInfos;
				
				event = createEvent(source, 606, null);
				break;
				
			case AssemblerObject.TYPE_ENTITY: // entity objects
				setList = this.entities;
				selectedList = this.selectedEntities;
				
				event = createEvent(source, 604, null);
				break;
				
			// Templates have no model list here, so this method never clears their selected flags.
			case AssemblerObject.TYPE_ENTITY_TEMPLATE: // entity templates
				setList = null;
				selectedList = this.selectedTemplates;
				
				event = createEvent(source, 605, null);
				break;
				
			case AssemblerObject.TYPE_TRI_GROUP: // tri groups
				setList = this.triGroups;
				selectedList = this.selectedTriGroups;
				
				event = createEvent(source, 607, null);
				break;
				
			case AssemblerObject.TYPE_LIGHT_OBJECT: // lights
				setList = this.lights;
				selectedList = this.selectedLights;
				
				event = createEvent(source, 608, null);
				break;
				
			case AssemblerObject.TYPE_WAYPOINT: // waypoints
				setList = this.waypoints;
				selectedList = this.selectedWaypoints;
				
				event = createEvent(source, 609, null);
				break;
		}

		// An unlisted type code is logged and ignored.
		if(selectedList == null) {
			DebugLog.debugPrint("setSelected(): invalid data type supplied - " + objectType);
			return;
		}
		
		// set the selected flag for all items of this type to false
		if(setList != null) {
			for(int i=0; i<setList.size(); i++){
				((AssemblerObject)setList.elementAt(i)).setSelected(false);
			}
		}
		
		// remove the currently selected objects of this type
		selectedList.clear();
		
		// A null or empty array fires event 1004 instead of the type's own event, whatever the
		// type.
		if (data != null) {
			// check to see if the list has been set to empty
			if (data.length == 0) {
				// nothing selected
				event = createEvent(source, 1004, null);
			}
			// a list of one or more selected items of this type has been received
			else {
				for (int i = 0; i < data.length; i++) {

					// Null entries are skipped; every other entry must be an AssemblerObject.
					if (data[i] != null) {
						selectedList.add(data[i]);
						// mark the current field as selected
						((AssemblerObject) data[i]).setSelected(true);
					}
				}
			}
		}
		else {
			// nothing selected
			event = createEvent(source, 1004, null);
		}

		// fire the model change event
		if (!override && event != null) {
			fireModelChanged(event);
		}
	}
	
	public final Object[] getObjectsOfType(byte objectType) {
		Vector useList = null;
		
		// Only the listed codes and ALL_TYPES are handled; any other code leaves useList null.
		switch(objectType) {
			case AssemblerObject.TYPE_VOLUME: // volumes
				useList = this.selectedVolumes;
				break;

			case AssemblerObject.TYPE_PORTAL: // portals
				useList = this.selectedPortals;
				break;

			case AssemblerObject.TYPE_ENTRY_INFO: // entry infos
				useList = this.selectedEntryInfos;
				break;
				
			case AssemblerObject.TYPE_ENTITY: // entity objects
				useList = this.selectedEntities;
				break;
				
			case AssemblerObject.TYPE_ENTITY_TEMPLATE: // entity templates
				useList = this.selectedTemplates;
				break;
				
			case AssemblerObject.TYPE_TRI_GROUP: // tri groups
				useList = this.selectedTriGroups;
				break;
				
			case AssemblerObject.TYPE_LIGHT_OBJECT: // lights
				useList = this.selectedLights;
				break;
				
			case AssemblerObject.TYPE_WAYPOINT: // waypoints
				useList = this.selectedWaypoints;
				break;
				
			case ALL_TYPES:
				useList = collectAllObjects();
				break;
		}

		// toArray copies, so changes to the returned array do not touch the selection.
		return useList.toArray();
	}


	/**
	* Gather the selected objects of all types into one list.
	*/
	private final Vector collectAllObjects() {
		// allocate a reasonably large list for all entity types
		Vector retList = new Vector(50,20);

		// The order is entities, entry infos, portals, tri groups, lights, waypoints, then
		// volumes. Templates are not included.
		for (int i=0; i<this.selectedEntities.size(); i++) {
			retList.add(this.selectedEntities.elementAt(i));
		}
		
		for (int i=0; i<this.selectedEntryInfos.size(); i++) {
			retList.add(this.selectedEntryInfos.elementAt(i));
		}
		
		for (int i=0; i<this.selectedPortals.size(); i++) {
			retList.add(this.selectedPortals.elementAt(i));
		}
		
		for (int i=0; i<this.selectedTriGroups.size(); i++) {
			retList.add(this.selectedTriGroups.elementAt(i));
		}
		
		for (int i=0; i<this.selectedLights.size(); i++) {
			retList.add(this.selectedLights.elementAt(i));
		}

		for (int i=0; i<this.selectedWaypoints.size(); i++) {
			retList.add(this.selectedWaypoints.elementAt(i));
		}

		for (int i=0; i<this.selectedVolumes.size(); i++) {
			retList.add(this.selectedVolumes.elementAt(i));
		}
		
		return retList;
	}

	/**
	* Get a point that will be used to set the focus point for the GL canvas.
	* The focus point is determined in the following sequence:
	* 		(1) check all selected (non Volume) objects
	* 		(2) if no such objects, check all selected volumes
	* 		(3) if no selected volumes... return null
	*
	* @return the average location of all selected items (except Volumes)
	*
	*/
	public final float[] getSelectedPosition() {
		// localise to save going to the heap
		AssemblerObject obj;
		int itemCount = 0;

		// scratch and average are shared fields, so the returned array is overwritten by the next
		// call and must be copied to keep it.
		scratch[0] = 0;
		scratch[1] = 0;
		scratch[2] = 0;

		try {

			// check the entities
			for (int i=0; i<this.selectedEntities.size(); i++) {
				obj = (AssemblerObject) this.selectedEntities.elementAt(i);

				float[] colPoint = ((EntityObject)obj).getCentroid();

				scratch[0] += colPoint[0];
				scratch[1] += colPoint[1];
				scratch[2] += colPoint[2];
				itemCount++;
			}

			// check the entry infos
			for (int i=0; i<this.selectedEntryInfos.size(); i++) {
				obj = (AssemblerObject) this.selectedEntryInfos.elementAt(i);

				float[] colPoint = ((EntryInfo)obj).getCentroid();

				scratch[0] += colPoint[0];
				scratch[1] += colPoint[1];
				scratch[2] += colPoint[2];
				itemCount++;
			}

			// check the portals
			for (int i=0; i<this.selectedPortals.size(); i++) {
				obj = (AssemblerObject) this.selectedPortals.elementAt(i);

				float[] colPoint = ((Portal)obj).getCentroid();

				scratch[0] += colPoint[0];
				scratch[1] += colPoint[1];
				scratch[2] += colPoint[2];
				itemCount++;
			}

			// check the tri groups
			for (int i=0; i<this.selectedTriGroups.size(); i++) {
				obj = (AssemblerObject) this.selectedTriGroups.elementAt(i);

				// a tri group may have no position
				if (((TriGroup)obj).getCentroid() != null) {
					// Tri groups and lights may lack a centroid and are skipped; the other types
					// must have one.
					float[] colPoint = ((TriGroup)obj).getCentroid();

					scratch[0] += colPoint[0];
					scratch[1] += colPoint[1];
					scratch[2] += colPoint[2];
					itemCount++;
				}
			}

			for (int i=0; i<this.selectedLights.size(); i++) {
				obj = (AssemblerObject) this.selectedLights.elementAt(i);

				if (((LightObject)obj).getCentroid() != null) {
					float[] colPoint = ((LightObject)obj).getCentroid();

					scratch[0] += colPoint[0];
					scratch[1] += colPoint[1];
					scratch[2] += colPoint[2];
					itemCount++;
				}
			}

			for (int i=0; i<this.selectedWaypoints.size(); i++) {
				obj = (AssemblerObject) this.selectedWaypoints.get(i);

				float[] colPoint = ((WaypointInfo)obj).getCentroid();

				scratch[0] += colPoint[0];
				scratch[1] += colPoint[1];
				scratch[2] += colPoint[2];
				itemCount++;
			}

			// if they haven't selected anything, check to see if they have selected volumes
			if (itemCount == 0) {
				// Volumes count only when nothing else is selected. Two entities at (0,0,0) and
				// (2,4,6) give (1,2,3) even when volumes are also selected.
				for (int i=0; i<this.selectedVolumes.size(); i++) {
					obj = (AssemblerObject) this.selectedVolumes.elementAt(i);

					float[] colPoint = ((Volume)obj).getCentroid();
					
					scratch[0] += colPoint[0];
					scratch[1] += colPoint[1];
					scratch[2] += colPoint[2];
					itemCount++;
				}
			}

			// if there was nothing selected...
			if (itemCount == 0) {
				return null;
			}

			// compute the average position
			average[0] = scratch[0] / itemCount;
			average[1] = scratch[1] / itemCount;
			average[2] = scratch[2] / itemCount;
		}
		catch(Exception e) {
			// On an exception the previous contents of average are returned, not null.
			DebugLog.warnWithException("getSelectedPosition(): exception occurred",e);
		}

		return average;
	}

	/*
	 * Creates a Portal from the triangles of the given tri group. Groups named
	 * "p_<cell1>_<cell2>" carry the names of the cells the portal links.
	 */
	private final void addPortal(TriGroup group) {
		DebugLog.debugPrint("Model: Adding new portal: " + group.name);
		Vector poly = group.triangles;

		DebugLog.debugPrint("Model: portal is made up of " + poly.size() + " polys");
		float[][] clippingPlanes = new float[poly.size()][9];
		Triangle cp;
		for(int i=0; i<poly.size(); i++) {
			cp = (Triangle) poly.elementAt(i);
			for(int v=0; v<3; v++) {
				// Each triangle is flattened into nine floats, three vertices of x, y, z, the same
				// layout buildArrays uses.
				clippingPlanes[i][v*3] = ((float)cp.vertexIndices[v][0]);
				clippingPlanes[i][v*3 + 1] = ((float)cp.vertexIndices[v][1]);
				clippingPlanes[i][v*3 + 2] = ((float)cp.vertexIndices[v][2]);
			}
		}

		Portal p = new Portal();
		p.setName(group.name);
		p.setTriangles(clippingPlanes);
		portals.addElement(p);
		
		// detach the object from any previous associations
		p.onDetached(null);
		
		// The portal is in no cell at this point; linkPortalsToCells attaches it later from the
		// names parsed here.
		if(group.name.startsWith("p_")) {
			try {
				String n1 = null, n2 = null;
				// "p_hall_kitchen" gives n1 "hall" and n2 "kitchen". StringTokenizer skips empty
				// tokens and later tokens are ignored, so "p_big_hall_x" gives "big" and "hall".
				// Missing names stay null.
				StringTokenizer st = new StringTokenizer(group.name, "_");
				st.nextToken();
				if(st.hasMoreTokens()) {
					n1 = st.nextToken();
				}
				if(st.hasMoreTokens()) {
					n2 = st.nextToken();
				}
				p.setAuxNames(n1, n2);
			}
			catch (Exception e) {
				// ignore names that do not parse
			}
		}
		
		// notify any interested interface components of the new portal
		fireModelChanged(createEvent(this, 15, p));
	}


	public final Portal createPortal(Volume room) {
		// Portals are created unnamed, because generateName has no case for them.
		Portal p = new Portal();
		portals.addElement(p);
		
		// attach to the specified room
		room.addObject(p);
		p.onAttached(room);
		
		// notify any interested interface components of the new portal
		fireModelChanged(createEvent(this, 15, p));
		
		return p;
	}

	public final EntryInfo createEntryInfo(Volume room) {
		// autoname
		EntryInfo ei = new EntryInfo(generateName(AssemblerObject.TYPE_ENTRY_INFO, null));
		entryInfos.add(ei);

		// attach to the specified room
		room.addObject(ei);
		ei.onAttached(room);
		
		// notify any interested interface components of the new entry info
		fireModelChanged(createEvent(this, 30, ei));
		
		return ei;
	}
	
	/**
	* Use for creating new EntityObjects originating in the viewer.
	*
	* @param template the EntityTemplate the new object is based on; its base
	* entity name (or its name) is used to autoname the new object
	*/
	public final EntityObject createEntityObject(Object template) {
		// autoname
		String baseName = ((EntityTemplate)template).getBaseEntityName();
			
		// name the new object based on EntityTemplate name
		if (baseName == null) {
			baseName = ((muse.editor.assembler.model2.EntityTemplate)template).getName4();
		}

		// The base is cut at its first digit: "crate12" gives "crate_0000". template must be an
		// EntityTemplate.
		EntityObject eo = new EntityObject(template, generateName(AssemblerObject.TYPE_ENTITY, baseName));
		// The new object is in no cell and no event is fired; callers attach and notify.
		entities.add(eo);
		
		DebugLog.debugPrint("created new EntityObject: " + eo);
		return eo;
	}



	public final WaypointInfo createWaypoint(Volume room) {
		// autoname the object to be added
		WaypointInfo wi = new WaypointInfo(generateName(AssemblerObject.TYPE_WAYPOINT, room.getName4()));
		waypoints.add(wi);
		
		// attach to the specified room
		room.addObject(wi);
		wi.onAttached(room);
		
		// notify any interested interface components of the new waypoint
		fireModelChanged(createEvent(this, 90, wi));
		
		return wi;
	}
	
	public final Vector getTriGroups(){
		return triGroups;
	}
	
	public final Vector getPortals(){
		return portals;
	}

	/**
	* Gets the Vector of Volumes used to organise world rendering and AI
	*
	* @return the Vector containing references to each and every Volume used by
	* 			this Model
	*/
	public final Vector getVolumes() {
		return volumes;
	}
	
	/**
	 * Creates a new Volume object, sets the default name, notifies all listeners
	 * and returns a reference to the newly instantiated Volume object.
	 * 
	 * @return the newly created Volume object
	 */
	public final Volume createVolume() {
		Volume newVolume = null;
		
		// Before any faces exist, the volume is made without a group count; afterwards it is given
		// faceIndexGroups.length.
		if(faceIndexGroups == null) {
			newVolume = new Volume(this);
			// "newCell" has no digits, so the first generated name is "newCell0000".
			newVolume.setName(generateName(AssemblerObject.TYPE_VOLUME, "newCell"));
		}
		else {
			newVolume = new Volume(this, faceIndexGroups.length, generateName(AssemblerObject.TYPE_VOLUME, "newCell"));
		}
		
		volumes.addElement(newVolume);
		
		// notify any interested interface components of the new volume
		fireModelChanged(createEvent(this, 5, null));
		
		return newVolume;
	}
	
	/** Get the root node of the LayoutNode tree that represents the cell/portal
	 * relationship.
	 * @return the current cell/portal topology
	 */
	public final LayoutNode getCellTree() {
		return this.cellTree;
	}
	
	/**
	* Organise the data contained within this SceneNode structure
	*
	* @param vol used as a pointer to the current location in the topological
	* 		  tree containing the rooms organised by the parsed level data
	*
	* @param node the next node to data should be gathered from, from this node
	* 			  new Volumes will be added to the Model and data will be
	* 			  added to these Volumes as well as the Model object
	*
	* @param bleedDetached if true, tri groups outside of any volume do not
	* 			  get a new Volume of their own
	*/
	private final void addNode(Volume vol, SceneNode node, boolean bleedDetached) {

		if (node == null) {
			return;
		}

		if (node.groups != null) {
			for (int i=0; i < node.groups.length; i++) {
				TriGroup tri = node.groups[i];
				
				// Names are made unique across all tri groups, portals included, until the next
				// reset(). A second "floor" becomes "floor0" and a third becomes "floor1", because
				// duplicateCounter is shared by every name.
				String oldName = tri.getName4();
				
				if(this.groupNames.get(oldName) != null) {
					// append a counter to make the duplicate name unique
					String newName = new StringBuffer(oldName).append(this.duplicateCounter).toString();					
					DebugLog.debugPrint("addTriGroups: duplicate group name [" + oldName
							+ "] changing to " + newName);
							
					this.duplicateCounter++;
					tri.setName(newName);
					this.groupNames.put(newName, tri);
				}
				else {
					this.groupNames.put(oldName, tri);
				}
				
				if (!tri.name.startsWith("portal") && !tri.name.startsWith("p_")) {

					// A non-portal group is listed by name in the current volume. At top level it
					// gets a Volume of its own, named after it, unless bleedDetached is set, and
					// it joins triGroups either way. Groups named "portal..." or "p_..." go to
					// addPortal and are kept out of both.
					if (vol != null) {
						vol.addTriGroupName(tri.name);
					}
					else if(!bleedDetached) {
						Volume newVol = new Volume(this);
						newVol.setName(tri.name);
						volumes.addElement(newVol);
						newVol.addTriGroupName(tri.name);
					}
					
					triGroups.add(tri);
				}
				else {
					addPortal(tri);
				}
			}
		}
		
		// exit the current subtree if, and only if, there are no further children
		if (node.children != null) {
			for (int i=0; i < node.children.length; i++) {

				// Each top-level child node starts a new Volume named after the node. Deeper nodes
				// add into the Volume of their top-level ancestor.
				if (vol == null) {
					Volume newVol = new Volume(this);
					newVol.setName(node.children[i].name);
					volumes.addElement(newVol);
					addNode(newVol, node.children[i], bleedDetached);
				}
				else {
					addNode(vol, node.children[i], bleedDetached);
				}
			}
		}
	}
	
	/**
	* Restores textureNames, faceIndexGroups, textureIds and vertices
	* from model data (made up of tri groups), then builds the normals
	* and centroids of the faces.
	*
	*/
	protected final void rebuildFaces() {
		Triangle face;
		TriGroup tg;
		Vector faceList = new Vector(1000,500);

		// add all of the faces in all of the TriGroups to one working list
		for (int groupID=0; groupID < triGroups.size(); groupID++) {
			tg = (TriGroup) triGroups.elementAt(groupID);

			for (int i=0; i < tg.triangles.size(); i++) {
				face = (Triangle) tg.triangles.elementAt(i);

				// check to see if the list needs to be added to
				if (face.textureName != null) {

					// register texture names not seen yet
					if (!textureNames.contains(face.textureName)) {

						if(face.textureName.trim().length() == 0) {
							DebugLog.warnWithException(new StringBuffer().append(
								"Face ").append(i).append(" in group ").append(tg).append(
								" does not have a texture.  Most likely the associated"+
								" sub-material is missing.").toString(), new Throwable());
							// A name that is blank after trimming is logged and is neither
							// registered nor counted.
							continue;
						}
						else {
							textureNames.add(face.textureName);
						}
					}

					// add the face to the list
					faceList.add(face);

					// increment the faces by type
					faceCounts[textureNames.indexOf(face.textureName)]++;
				}
			}
		}

		// faceCounts now holds the face total per texture index, with at most 1000 distinct names,
		// the size of faceCounts. These totals size each group: counts 3 and 2 give groups of
		// lengths 3 and 2. buildArrays zeroes the counts and reuses them as write cursors.
		int size = textureNames.size();
		textureIds = new int[size];
		faceIndexGroups = new int[size][];

		for (int i=0; i<size; i++) {
			faceIndexGroups[i] = new int[faceCounts[i]];
		}

		// read data out of the local vector into the equivalent arrays held by this object
		buildArrays(faceList, textureNames);

		// compute the face normals and centroids
		buildNormalsAndCentroids(vertices);
	}
	
	/**
	 * Convert the massive lists of polys into indexed face sets that are subsequently using
	 * to build BSPTrees.  Here is an rough outline of the steps involved.<br>
	 * <br>
	 * <ol>
	 *		<li>Register the associations between TriGroups to Volumes.
	 *		<li>Read the polys out of each TriGroup.
	 *		<li>Group the polys by material name - verify the materials exist
	 *		<li>Convert the polys to Indexed Face Sets.
	*   </ol>
	*
	* @param root a node describing the rough spatial associations of all the visible data
	* @param loadedEntities a vector of waypoints read out of the loaded ".escn" file - they are added to the saved waypoints unless one already exists at the same position
	* @param refreshExisting true - model update mode, saved portals and tri groups missing from the model are added back
	* @param bleedDetached if true, tri groups outside of any volume do not
	* get a new Volume of their own
	*/
	public final void buildModel(SceneNode root, Vector loadedEntities, boolean refreshExisting, boolean bleedDetached) {
		Volume vol;
		
		// clear out the existing model
		if(vertices != null) {
			vertices = null;
			System.gc();
		}
		
		// reduce a large TriVolumeNode structure to an indexed faceset
		addNode(null, root, bleedDetached);
		
		// addNode has just filled volumes, triGroups and portals, with the portals' aux cell
		// names; rebuildFaces reads the triGroups it produced.
		rebuildFaces();

		// go back through the Volumes and add in the faces
		for (int i=0; i<volumes.size(); i++) {

			// selectedVolumes holds the volumes kept by reset(true). A same-named one, ignoring
			// case, lends its combat flag, IRC channel and gravity.
			vol = (Volume) volumes.elementAt(i);

			// if this object was loaded with preexisting params, copy them back in
			restoreVolumeProperties(vol, selectedVolumes);

			vol.refreshTriGroups(triGroups);
			vol.computeFaces();
		}

		// put objects back into the cell list
		rebuildCellReferences(this.volumes, this.entryInfos, this.selectedEntryInfos, refreshExisting);
		// Cell links are restored only after every volume is built, since the cells are looked up
		// by name.
		rebuildCellReferences(this.volumes, this.entities, this.selectedEntities, refreshExisting);
		
		// loadedEntities must not be null. Its waypoints are merged into the saved ones first, so
		// both sets get linked below.
		updateWaypointsList(this.selectedWaypoints, loadedEntities);
		rebuildCellReferences(this.volumes, this.waypoints, this.selectedWaypoints, refreshExisting);

		// map the Portals to the local container collection
		selectedVolumes.clear();
		// The saved copies are consumed by now, and clearing also leaves nothing selected after a
		// build.
		selectedPortals.clear();
		selectedEntryInfos.clear();
		selectedEntities.clear();
		selectedTriGroups.clear();
		selectedLights.clear();
		selectedWaypoints.clear();
		
	
		// Portals are linked through the cell names that addPortal parsed. Flip flags come last,
		// from the names recorded by reset(true); flipNormalPortals is only emptied by reset().
		linkPortalsToCells(this.volumes, this.portals);
		applyFlipNormals(this.portals, this.flipNormalPortals);
		texturesChanged = true;
	}
	
	/**
	 * Used to append a second set of waypoints into the primary set.
	 * Waypoints at the same position as an existing one are ignored.
	 * 
	 * @param primary the waypoints to add to
	 * @param secondary the waypoints to append
	 */
	private void updateWaypointsList(Vector primary, Vector secondary) {
		WaypointInfo to = null;
		
		for(int i=0; i<secondary.size(); i++) {
			WaypointInfo wp = (WaypointInfo)secondary.get(i);
			float[] w = wp.getCentroid();
			boolean found = false;
			
			for(int j=0; j < primary.size(); j++) {
				to = (WaypointInfo)primary.get(j);
				float[] p = to.getCentroid();
				
				// Positions are compared for exact float equality, so a waypoint off by any amount
				// is added.
				if(p[0] == w[0] && p[1] == w[1] && p[2] == w[2]) {
					found = true;
					// Pushing j past the end stops the scan while leaving to on the match for the
					// log line.
					j = primary.size()+1;
				}
			}
			
			if(!found) {
				DebugLog.debugPrint("Model.updateWaypointsList: adding new waypoint - " + wp.getName4());
				primary.add(wp);
			}
			else {
				DebugLog.debugPrint("Model.updateWaypointsList: ignoring waypoint - " + wp.getName4()
							+ " (already exists as " + to.getName4() + ")");
			}
		}
	}
	
	/**
	 * Re-establish the cell links of saved objects, based on the cell
	 * names stored in their aliases.
	 *
	 * @param cells the Volumes to link the objects to
	 * @param refList the model objects matched by name against the saved objects
	 * @param fromSaved the list of objects to set up cell associations for
	 * @param refreshExisting true - model update mode, saved portals and tri groups missing from the model are added back
	 */
	private final void rebuildCellReferences(Vector cells, Vector refList, Vector fromSaved, boolean refreshExisting) {
		// objects used in this method
		AssemblerObject saved, match;
		String[] aliases;

		try {
			for(int i=0; i<fromSaved.size(); i++) {
				// re-set these each iteration
				Volume cell1 = null;
				Volume cell2 = null;
				match = null;
	
				// get the object from the saved list and stuff the name somewhere where
				// we won't loose track of it
				saved = (AssemblerObject) fromSaved.elementAt(i);
				// "UNKNOWN" in aliases[0] means the saved object had no cell. aliases[1] is read
				// only for portals, which may join two cells.
				aliases = saved.getAliases();
	
				// look for cell links
				if(!aliases[0].equals("UNKNOWN")) {
					// link the saved data to the current Volume
					cell1 = (Volume)findMatchByName(aliases[0], cells);
	
					// portals may name a second cell
					if(saved.getType() == AssemblerObject.TYPE_PORTAL) {
						if(!aliases[1].equals("UNKNOWN")) {
							cell2 = (Volume)findMatchByName(aliases[1], cells);
						}
					}
				}
	
				// if the object had a name hit, then use it
				match = findMatchByName(saved.getName4(), refList);
	
				// otherwise use the object given original param to this method
				if (match == null) {
					// Name matching is exact and case-sensitive, and a match is the model's own
					// object, which takes over the saved object's cells. Unmatched entry infos,
					// entities and waypoints are always re-added from the saved copy; portals and
					// tri groups only when refreshExisting is true, and are skipped otherwise.
					switch(saved.getType()) {
						case AssemblerObject.TYPE_PORTAL: // portals
							if(refreshExisting) {
								match = saved;
								portals.addElement(match);
							}
							else {
								continue;
							}
							break;
							
						case AssemblerObject.TYPE_ENTRY_INFO: // entry infos
							match = saved;
							entryInfos.addElement(match);
							break;
	
						case AssemblerObject.TYPE_ENTITY: // entity objects
							match = saved;
							entities.addElement(match);
							break;
	
						case AssemblerObject.TYPE_WAYPOINT: // waypoints
							match = saved;
							waypoints.addElement(match);
							break;
	
						case AssemblerObject.TYPE_TRI_GROUP: // tri groups
							if(refreshExisting) {
								match = saved;
								triGroups.add(match);
							}
							else {
								continue;
							}
							break;
	
						default:
							DebugLog.debugPrint("rebuildCellReferences(): unsupported data type: " + saved.getType());
							// Any other type ends the whole pass, leaving the later saved objects
							// unlinked.
							return;
					}
			   }
	
			   // detach the match from all Cells
			   match.onDetached(null);
	
			   // associate the saved cell names with the matched objects
			   if(cell1 != null) {
					// The object was detached from every cell just before, so these links replace
					// its old ones rather than adding to them.
					cell1.addObject(match);
					match.onAttached(cell1);
				}
				
				// portals are allowed to be linked to two cells
				if(cell2 != null) {
					cell2.addObject(match);
					match.onAttached(cell2);
				}
			}

		}
		catch(Exception e) {
			// An exception abandons the remaining saved objects.
			DebugLog.warnWithException("rebuildCellReferences(): unexpected error",e);
		}
	} 
	
	/**
	 * Linear search for an object by name.
	 * 
	 * @param name the name to search for
	 * @param searchList the primary collection to probe for matches
	 * 
	 * @return the match if found, null otherwise
	 */
	private final AssemblerObject findMatchByName(String name, Vector searchList) {
		// Returns the first exact, case-sensitive match. An exception during the scan is logged
		// and gives null.
		AssemblerObject retVal = null;
		AssemblerObject obj;
		
		try {
			for(int j=0; j<searchList.size(); j++) {
				obj = (AssemblerObject) searchList.elementAt(j);
				if(obj.getName4().equals(name)) {
					return obj;
				}
			}
		}
		catch(Exception f) {
			DebugLog.warnWithException("findMatchByName(): " + name + ". Unexpected exception",f);
		}
	
	return retVal;
	}
	
	/**
	 * Cycle through all existing portals and attach them to any cells that match the cell names
	 * stored in the portal's aux names.
	 * 
	 * @param cells the known, existing Volume cells
	 * @param accessTo the set of portals to be linked to the specified cells
	 */
	private final void linkPortalsToCells(Vector cells, Vector accessTo) {
		AssemblerObject other = null;
		Volume cell = null;
		Portal portal = null;
		String auxName = null;
		
		for(int i=0; i<accessTo.size(); i++) {
			try {
				portal = (Portal)accessTo.elementAt(i);

				// the first cell the portal links
				auxName = portal.getAuxName(0);

				// The portal is detached from all cells only when it names a first cell, so a
				// portal without names keeps its links.
				if (auxName != null) {
					portal.onDetached(null);
					other = findMatchByName(auxName, cells);

					if(other != null) {
						DebugLog.debugPrint("Autolinked portal: " + portal.getName4() + " to Cell: " + other.getName4());
						cell = (Volume)other;
						cell.addObject(portal);
						portal.onAttached(other);
					}
				}

				// the second cell the portal links
				auxName = portal.getAuxName(1);

				if (auxName != null) {
					other = findMatchByName(auxName, cells);

					if(other != null) {
						DebugLog.debugPrint("Autolinked portal: " + portal.getName4() + " to Cell: " + other.getName4());
						cell = (Volume)other;
						cell.addObject(portal);
						portal.onAttached(other);
					}
				}

				// Aux names are cleared after one pass, so a second call leaves these portals
				// untouched.
				portal.setAuxNames(null, null);
			}
			catch(Exception e) {
				DebugLog.warnWithException("linkPortalsToCells(): invalid cell reference. " +
							   "Portal: " + portal + " cellRef: " + auxName,e);
			}
		}
	}

	/**
	 * Sets the flip normal flag on each portal whose name is in the given list.
	 *
	 * @param searchList the portals to search
	 * @param applyTo the names of the portals to flip
	 */
	private final void applyFlipNormals(Vector searchList, Vector applyTo) {
		AssemblerObject other = null;
		
		for(int i=0; i<applyTo.size(); i++) {
			other = findMatchByName((String)applyTo.elementAt(i), searchList);

			if(other != null) {
				((Portal)other).setFlipNormal(true);
			}
		}
	}

	/**
	 * For models updates, the selected Volume gets updated using data from
	 * one of the duplicate Volumes if it has the same name as the selected Volume
	 *
	 * @param src the volume to populate
	 * @param sourceList the Vector of volumes to search
	 *
	 */
	private final void restoreVolumeProperties(Volume src, Vector sourceList) {
		Volume vol = null;

		// don't do anything if there is nothing in the list of loaded objects
		if(sourceList.size() == 0) {
			return;
		}

		// check to see if a pre-existing volume had the given name
		for(int i=0; i<sourceList.size(); i++) {
			// Setting i past the end stops at the first match, and every miss resets vol to null,
			// so vol is non-null after the loop only on a match.
			vol = (Volume) sourceList.elementAt(i);

			// use a case-insensitive comparison
			if(src.getName4().equalsIgnoreCase(vol.getName4()))
				i = sourceList.size()+1;
			else
				vol = null;
		}

		// if there was a pre-existing object, then copy the old settings over...
		if(vol != null) {
			DebugLog.debugPrint("Volume " + src.getName4() + " properties restored from original");
			src.setCombatEnabled(vol.isCombatEnabled());
			src.setIrcChannel(vol.getIrcChannel());
			src.setGravity(vol.getGravity());
		}
	}



	public final LocaleInfo getLocale() {
		return this.locale;
	}

	public final void setLocale(LocaleInfo locale) {
		// Only the first non-null locale is kept, and later calls are ignored until reset(false)
		// clears it. read() assigns the field directly.
		if(this.locale == null && locale != null)
			this.locale = locale;
	}
	
	/**
	* Gets the set of entry points of this Model.
	*
	* @return the Vector containing references to every available entry point
	*			inside this Model - locale information is not added by this object
	*/
	public final Vector getEntryInfos() {
		return entryInfos;
	}

	
	public final void setEntryInfos(Vector entries) {
		// The Vector is kept by reference, and null is ignored.
		if(entries != null)
			entryInfos = entries;
	}
	
	/**
	* Gets the set of placed actors of this Model.
	*
	* @return the Vector containing references to every available AI actor
	*			inside this Model - no sorting is applied to the parsed data
	*/
	public final Vector getEntities() {
		return entities;
	}

	/**
	* Wraps each Entity in a new EntityObject and adds it to this Model.
	*/
	public final void addEntities(Vector sources, Vector templates, Object callingObject) {
		// don't do anything if there is nothing to add
		if(sources != null) {
			for(int i=0; i<sources.size(); i++) {
				Entity e = (Entity)sources.elementAt(i);
				EntityObject entObj = new EntityObject(e, templates, callingObject);
				entities.add(entObj);
			}
		}
	}

	/**
	* Adds the given light objects to this Model.
	*/
	public final void addLights(Vector fromClippedAmbient) {
		// fromClippedAmbient must not be null.
		lights.ensureCapacity(fromClippedAmbient.size());
		for(int i=0; i<fromClippedAmbient.size(); i++) {
			lights.addElement(fromClippedAmbient.elementAt(i));
		}
	}
	
	public final Vector getWaypoints() {
		return this.waypoints;
	}

	/**
	* Exposes an indexed face set of interleaved vertex data for each mesh
	*
	* @return an array of all vertex data used in this model - indexed by textureIndex
	*/
	public final float[] getVertices() {
		return this.vertices;
	}
	
	/**
	* Exposes an indexed list of normals for each face contained in the interleaved vertex data
	*
	* @return an array of all normals used in this model
	*/
	public final float[] getNormals() {
		return this.normals;
	}
	
	public final int[] getCentroids() {
		return this.centroids;
	}

	/**
	* Exposes an indexed face set of interleaved texture coordinate data for each mesh
	*
	* @return an array of all texture coordinate data used in this model - indexed by textureIndex
	*/
	public final float[] getTexCoords() {
		return this.texCoords;
	}

	/**
	 * Exposes the vertex colour data for each face contained in the interleaved
	 * vertex data.  Each colour is expressed as a sequence of
	 * three floats.
	 *  
	 * @return an array of vertex colour data used in this model, usage of textureIndex applies
	 */
	public final float[] getColours()
	{
		return this.colours;
	}

	/**
	* Exposes each index set used to reference the vertices used by this model
	*
	* @return a multi-dimensional array of indices describing the vertices that make up each polygon
	*/
	public final int[][] getFaceIndexGroups() {
		return this.faceIndexGroups;
	}

	public final Vector getTextureNames() {
		return textureNames;
	}
	
	
	/**
	* The list of texture ids as well as the lengths of each group of faces
	*
	* @return the indexed list of faces used by the level
	*/
	public final int[] getTextureIds() {
		return textureIds;
	}
	
	/**
	* Each light object - use the received vector
	*/
	public final Vector getLights() {
		return lights;
	}
	
	public final boolean[] getCollisionFlags() {
		return this.collisionFlags;
	}

	//*************************************************************************
	//***************                   ~ Compiler ~                **********
	//*************************************************************************
	/**
	 * Copies the vertices, texture coordinates, vertex colours and collision
	 * flags of the received triangles into flat arrays and groups the face
	 * indices by texture name.
	 *
	 * @param buffer the triangles to convert
	 * @param textureNames the texture names indexing the face groups
	 */
	 private final void buildArrays(Vector buffer, Vector textureNames) {
		
		Triangle face;
		int itemCount = buffer.size();
		// Each face takes nine vertex floats (three vertices of x, y, z), six texture floats
		// (three u, v pairs), nine colour floats and nine collision flags, one per vertex
		// coordinate. Two faces give arrays of 18, 12, 18 and 18.
		float[] cleanVs = new float[itemCount * 9];
		float[] cleanTcs = new float[itemCount * 6];

		// compute RGB variables
		float[] cleanCSs = new float[itemCount * 9];
		this.collisionFlags = new boolean[itemCount * 9];
		
		// reset the counters
		for (int i=0; i < faceCounts.length; i++) {
			faceCounts[i] = 0;
		}

		// un-indexed vertex data
		for (int fi=0; fi < itemCount; fi++) {
			face = (Triangle) buffer.elementAt(fi);

			// read the vertices from the face
			for (int v=0; v < 3; v++) {

				cleanVs[(fi*9) + (v*3)] = (float) face.vertexIndices[v][0];
				cleanVs[(fi*9) + (v*3) + 1] = (float) face.vertexIndices[v][1];
				cleanVs[(fi*9) + (v*3) + 2] = (float) face.vertexIndices[v][2];

				collisionFlags[(fi*9) + (v*3)] = face.collisionEnabled;
				collisionFlags[(fi*9) + (v*3) + 1] = face.collisionEnabled;
				collisionFlags[(fi*9) + (v*3) + 2] = face.collisionEnabled;
			}

			for (int tc=0; tc < 3; tc++) {
				// read the texCoords from the face
				cleanTcs[(fi*6) + (tc*2)] = (float) face.texCoords[tc][0];
				cleanTcs[(fi*6) + (tc*2) + 1] = (float) face.texCoords[tc][1];
			}

			
			for (int c=0; c < 3; c++) {
				// read the vertex colours from the face
				cleanCSs[(fi*9) + (c*3)    ] = face.vertexColours[c][0];
				cleanCSs[(fi*9) + (c*3) + 1] = face.vertexColours[c][1];
				cleanCSs[(fi*9) + (c*3) + 2] = face.vertexColours[c][2];
			}
			
			// add the face to the group of its texture
			int mapi = textureNames.indexOf(face.textureName);
				
			// faceCounts[mapi] is the next free slot in that texture's group, so face indices are
			// stored in buffer order. The face's texture name must be in textureNames, since
			// indexOf gives -1 otherwise.
			faceIndexGroups[mapi][faceCounts[mapi]++] = fi;
		}
		
		// The fields are replaced only after the new arrays are fully filled.
		vertices = cleanVs;
		texCoords = cleanTcs;
		colours = cleanCSs;
	}

	 
	/**
	 * Computes a normal and a centroid for each triangle and stores them in
	 * the local object.
	 * 
	 * @param vertices - the un-indexed set triangle data
	 */
	 private final void buildNormalsAndCentroids(float[] vertices) {
		int ptr = 0;
		float[] normal = new float[3];

		
		// There is one normal of three floats per face, so normals and centroids are a third the
		// length of vertices: 9n vertex floats give 3n.
		normals = new float[vertices.length/3];
		// Both edges start at the face's first vertex. Taking edge1 cross the second edge makes
		// the normal follow the vertex winding; swapping the edges reverses it.
		for (int i=0; i < vertices.length; i+=9) {
			// get two of the edge vectors - pick any vertex arbitrarily
			computeEdge(edge1, vertices, i, i + 3);
			// scratch is shared with getSelectedPosition, and its contents are overwritten here.
			computeEdge(scratch, vertices, i, i + 6);

			// compute the cross product of the edge vectors
			crossProduct(normal, edge1, scratch);

			normals[ptr++] = normal[0];
			normals[ptr++] = normal[1];
			normals[ptr++] = normal[2];
		}
		
		// compute the centroid of each face
		int ptr2 = 0;
		int[] centroid = new int[3];

		centroids = new int[vertices.length/3];
		for (int i=0; i < vertices.length; i+=9) {
			computeCentroid(centroid, vertices, i);
			centroids[ptr2++] = centroid[0];
			centroids[ptr2++] = centroid[1];
			centroids[ptr2++] = centroid[2];
		}
	}

	private final void computeCentroid(int[] centroid, float[] vertices, int index) {
		
		// Centroids are rounded to whole numbers: x values of 0, 1 and 1 average 0.667 and store
		// 1.
		centroid[0] = Math.round((vertices[index] + vertices[index + 3] + vertices[index + 6]) / 3.0f);
		centroid[1] = Math.round((vertices[index + 1] + vertices[index + 4] + vertices[index + 7]) / 3.0f);
		centroid[2] = Math.round((vertices[index + 2] + vertices[index + 5] + vertices[index + 8]) / 3.0f);
	}

	private final void computeEdge(float[] edge, float[] vertices, int start, int end) {
		
		edge[0] = vertices[end]     - vertices[start];
		edge[1] = vertices[end + 1] - vertices[start + 1];
		edge[2] = vertices[end + 2] - vertices[start + 2];
	}

	/**
	 * Given the two edge vectors from an n-sided polygon, this method computes
	 * the cross product of the two vectors, then it normalises the vector so
	 * that it can be used in the correct shading computation.
	 *
	 * @param normal the vector used by the GPU to calculate the correct
	 * shading angles for the triangle and therefore the chunk of mesh that
	 * surrounds it.
	 *
	 * @param edge1 the first edge of the triangle
	 * @param edge2 the second edge of the triangle
	 */
	 private final void crossProduct(float[] normal, float[] edge1, float[] edge2) {

		normal[0] = (edge1[1] * edge2[2]) - (edge1[2] * edge2[1]);
		normal[1] = (edge1[2] * edge2[0]) - (edge1[0] * edge2[2]);
		normal[2] = (edge1[0] * edge2[1]) - (edge1[1] * edge2[0]);

		// normalise the vector
		float length = (float) Math.sqrt((normal[0] * normal[0]) + (normal[1] * normal[1]) + (normal[2] * normal[2]));
		if(Float.isNaN(length)) {
			DebugLog.fatal("BSPTreeNode: got a Nan");		
		}
		
		// A degenerate triangle has length 0, and these divisions then leave NaN components.
		normal[0] /= length;
		normal[1] /= length;
		normal[2] /= length;
	}
	 
	//*************************************************************************
	//***************          ~ View <-> Model Interaction ~       ***********
	//*************************************************************************
	/**
	* Register the facilities that may be interested in changes to
	* the objects contained in the Model
	*
	* @param mcl reference to a listening class
	*/
	public final void addModelChangeListener(ModelChangeListener mcl) {
		listeners.addElement(mcl);
	}
	
	public final void removeModelChangeListener(ModelChangeListener mcl) {
		listeners.remove(mcl);
	}

	
	public final void fireModelChanged(ModelChangeEvent event) {
		// inUse is set once before dispatch, but the size is re-read on each pass, so a listener
		// added during dispatch is also called without being counted.
		event.inUse = listeners.size();
		for(int i=0; i < listeners.size(); i++) {
			((ModelChangeListener)listeners.elementAt(i)).onModelChanged(event);
		}
	}


	//*****************************************************************************
	//*                            ~Utility~
	//*****************************************************************************
	/**
	* Write all model data to the specified writer
	*
	* @param b writeable BufferedWriter for mid-level text data output
	*/
	public final void write(BufferedWriter b) throws IOException {
		// clear out any existing error messages
		messages.clear();
		
		// write version number
		b.write("Version: " + CURRENT_VERSION);
		// This header is what read() parses by dropping its first eight characters.
		b.newLine();
		
		// The locale must be set here. Block order matters to read(), which needs cell_vis after
		// the portals and volumes it refers to.
		locale.writeBlock(b);
		
		compilerSettings.write(b);
		
		// save the triangle mesh
		for(int i=0; i<triGroups.size(); i++)
			((TriGroup)triGroups.elementAt(i)).write(b);
		
		// save the portals
		for(int i=0; i<portals.size(); i++)
			((Portal)portals.elementAt(i)).write(b);
		
		// save the entry infos
		for(int i=0; i<entryInfos.size(); i++) {
			((EntryInfo)entryInfos.elementAt(i)).writeBlock(b);
		}
		
		// save the entities
		for(int i=0; i<entities.size(); i++)
			((EntityObject)entities.elementAt(i)).write(b);
		
		// save the lights
		for(int i=0; i<lights.size(); i++)
			((LightObject)lights.elementAt(i)).write(b);
		
		// save the waypoints
		for(int i=0; i<waypoints.size(); i++)
			((WaypointInfo)waypoints.get(i)).writeBlock(b);
		
		// save the volumes
		for(int i=0; i<volumes.size(); i++) {
			((Volume)volumes.elementAt(i)).save(b);
		}
		
		// save the cell visibility data
		if(cellTree.getChildCount() > 0) {
			// The cell_vis block is written only when the tree holds at least one volume node.
			cellTree.write(b, 0);
		}
		
		// flush the output
		b.flush();
		
		DebugLog.printLine("Model: Done writing model to file");
	}
	
	/** Save the pointer to the templates Vector.
	* @param templates the entity templates used when reading entities
	*/
	public final void setTemplates(Vector templates) {
		this.templates = templates;
	}
	
	/**
	* Read a description of all objects described in the text file and load them
	* into the Model. Warnings about discarded objects are collected in the
	* messages list.
	*
	* @param reader a reader piped onto a specific text file
	*
	* @exception IOException thrown if reading fails
	*/
	public void read(BufferedReader reader) throws IOException {
		// purge old messages
		messages.clear();
		// texturesChanged is set before parsing, so it stays true even if reading throws part way.
		texturesChanged = true;
		float[] pos = new float[3];
		
		// extract the version number
		String vData = reader.readLine();
		// The header written by write() is "Version: " plus the number, so dropping the first
		// eight characters and trimming leaves the number: "Version: 6" gives 6. A header without
		// a number makes parseInt throw.
		fileVersion = Integer.parseInt(vData.substring(8).trim());
		
		// compare the loaded version number against the current file version 
		if (fileVersion < CURRENT_VERSION) {
			DebugLog.debugPrint("Reading an Older .lc2... FileVersion: " + vData.substring(8));
		}
		else {
			DebugLog.debugPrint("FileVersion: " + vData.substring(8));
		}
		
		// read out all of the model objects - use BufferedReader.readLine() to go
		// through the text file one line at a time - check the prefix and hand
		// the data off to the correct parse() method.
		String stuff = reader.readLine();
		if (stuff != null) stuff = stuff.trim();
		
		// Every block must open with a line holding only "{". Any other line ends the parse, and
		// so does the end of the file, which is turned into "" below.
		while (stuff.equals("{")) {
		  // read the descriptor line
		  stuff = reader.readLine().trim().toLowerCase();

		  // treat it differently depending on it's nature
		  if(stuff.equals("blocktype: tri_group")) {
			TriGroup tg = new TriGroup();
			tg.readBlock(reader);
			triGroups.add(tg);
		  }
		  else if(stuff.equals("blocktype: portal")) {
			Portal p = new Portal();
			p.read(reader);
			portals.add(p);
		  }
		  else if(stuff.equals("blocktype: light")){
			LightObject l = new LightObject();
			l.readBlock(reader);
			lights.add(l);
		  }
		  else if(stuff.equals("blocktype: entity")) {
			EntityObject o = new EntityObject();
			o.read(reader, messages, this.templates);

			// keep the entity only if it could be created
			if (o.getEntity() != null) {
				entities.add(o);
			}
			else {
				messages.add(new String("WARNING: Entity '" + o.getName4() + 
							 "' has been discarded because it could not be created"));
				DebugLog.warn("Model: invalid Entity '" + o.getName4() +
							"' has been discarded");
			}
		  }
		  else if(stuff.equals("blocktype: volume")) {
			Volume v = new Volume(this, textureNames.size(), generateName(AssemblerObject.TYPE_VOLUME, "newCell"));
			v.load(reader);

			DebugLog.debugPrint("Model: reading volume: " + v.name);
			volumes.add(v);
		  }
		  else if(stuff.equals("blocktype: locale_info")) {
			this.locale = new LocaleInfo();
			locale.readBlock(reader);
		  }
		  else if(stuff.equals("blocktype: entry_info")) {
			// The edge1 scratch array, a zeroed pos and the name "dummy" are only constructor
			// arguments; readBlock then parses the block itself.
			EntryInfo ei = new EntryInfo(edge1, pos, "dummy");
			ei.readBlock(reader);
			entryInfos.add(ei);
		  }
		  else if(stuff.equals("blocktype: waypoint")) {
			WaypointInfo info = new WaypointInfo(edge1, pos, "dummy");
			info.readBlock(reader);
			waypoints.add(info);
		  }
		  else if(stuff.startsWith("blocktype: cell_vis")) {
			// write() emits the cell_vis block after all portals and volumes, so both lists are
			// complete when a file written by this class reaches it.
			cellTree.read(reader, portals, volumes);
		  }
		  else if(stuff.equals("blocktype: compilation_settings")){
			  compilerSettings.read(reader);
		  }
		  else if(stuff.equals("blocktype: air_burst")) {
			// air_burst blocks are read through to their "}" and dropped, so the loop resumes on
			// the next "{".
			DebugLog.debugPrint("Model.read: skipping over " + stuff);
			// skip to the closing brace of the block
			String line = null;
			do {
				line = reader.readLine();
				if(line != null) line = line.trim();
			}while(line != null
					&& !line.equals("}"));
		  }
		  else {
			// An unknown block is not skipped. The next line read is its first body line, which is
			// not "{", so parsing stops there.
			DebugLog.warn("Model:  Unknown blockType: " + stuff);
		  }
		  // Block readers are expected to leave the reader just past their closing brace, as the
		  // air_burst skip loop does, so this line should be the next block's "{".
		  stuff = reader.readLine();

		  // prepare the brace detection to be run again
		  if(stuff != null) stuff = stuff.trim();
		  else stuff = "";
		}
		
		// validate the entity linkages
		for(int i = 0; i < entities.size(); i++ ) {
			// Parent links are checked only after every entity is read, because a parent may come
			// later in the file than its child. An unknown parentEID is reset to 0.
			validateEntityLinkage((EntityObject) entities.elementAt(i));
		}
		

		// rebuild the triangle data structure
		rebuildFaces();

		// decompose the groups of polygons into bsp trees
		for(int i=0; i<volumes.size(); i++) {
			// The volumes can only compute their faces after rebuildFaces has filled the face
			// arrays from every tri group.
			Volume v = (Volume) volumes.elementAt(i);
			v.refreshTriGroups(triGroups);
			v.computeFaces();
		}
		
		// build the tree showing what cells see what and bounded by which portals
		refreshCellVisibility();
		
		// link waypoints to cells
		linkWaypointsToVolumes();
		
		DebugLog.printLine("Model: Done loading model from file");
	}
	
	public final void refreshCellVisibility() {
		LayoutNode volNode, portNode;
		Portal port;
		Object portMatch;
		Volume vol;
		Volume volMatch;
		
		DebugLog.debugPrint("refreshCellVisibility: volumes=" + volumes.size());
		for(int i=0; i<volumes.size(); i++) {
			vol = (Volume) volumes.elementAt(i);
			
			//cycle through the volume nodes
			Object match = cellTree.findChildByName(vol);
			
			// A volume missing from the tree gets a node with one child per portal it holds, and
			// those portal nodes allow children.
			if(match == null) {
				// new volume that needs to be put into the list
				DebugLog.debugPrint("refreshCellVisibility: adding volume " + vol.getName4());
				
				volNode = new LayoutNode(vol);
				cellTree.addChild(volNode);
				
				// add in the portals
				for(int j=0; j<vol.getPortals().size(); j++) {
					port = (Portal)vol.getPortals().elementAt(j);
					portNode = new LayoutNode(port);
					portNode.setAllowsChildren(true);
					volNode.addChild(portNode);
					DebugLog.debugPrint("refreshCellVisibility: adding portal " + port.getName4()
									+ " in volume " + vol.getName4());
				}
			}
			else {
				// track down the LayoutNode matching the Volume and make sure that
				// the UserObject is the same as the newly loaded Volume
				volNode = (LayoutNode)match;
				volNode.setUserObject(vol);
				
				// run through and verify the portal entries for this volume
				Vector initList = vol.getPortals();
				for(int j=0; j<initList.size(); j++) {
					port = (Portal)vol.getPortals().elementAt(j);
					portMatch = volNode.findChildByName(port);
					
					if(portMatch == null) {
						// add the new portal
						portNode = new LayoutNode(port);
						portNode.setAllowsChildren(true);
						volNode.addChild(portNode);
						DebugLog.debugPrint("refreshCellVisibility: adding portal " + port.getName4()
											+ " into volume " + vol.getName4());
					}
					else {
						// verify the user object
						portNode = (LayoutNode)portMatch;
						portNode.setUserObject(port);
					}
				}
			}
		}

		//now clean up the tree so that Volumes and Portals that no longer exist are
		//removed from the cell visibility list
		for(int p=0; p<cellTree.getChildCount(); p++) {
			// Removing a child shifts the rest down, so after a removal p is set to -1 and the
			// loop increment restarts the scan at 0.
			volNode = (LayoutNode)cellTree.getChild(p);
			vol = volNode.getCell();
			
			// search through all of the volumes for a name match
			volMatch = null;
			// A volume node is kept only while some current volume has the same name.
			for(int i=0; i<volumes.size(); i++) {
				volMatch = (Volume) volumes.elementAt(i);
				if(vol.getName4().equals(volMatch.getName4())) {
					// this is the volume, stop looking...
					i = volumes.size()+1;
				}
				else {
					// keep looking
					volMatch = null;
				}
			}
			
			if(volMatch == null) {
				//if the volMatch is null then we have to remove it from the tree
				//as it is no longer valid
				DebugLog.debugPrint("refreshCellVisibility: volume " + vol.getName4() + " not found - removing");
				volNode.removeAllChildren();
				cellTree.removeChild(volNode);
				
				// restart the scan from the first child
				p = -1;
			}
			else {
				// current Volume was ok, check the portals under it
				for(int i=0; i<volNode.getChildCount(); i++) {
					// cleanCellVisList returns i unchanged, or -1 after removing the node, which
					// the increment turns into a restart at 0.
					i = cleanCellVisList((LayoutNode)volNode.getChild(i), i);
				}
			}
		}
		
		// The text is rebuilt from the pruned tree on every refresh, so getCellVisText reflects
		// the last call.
		cellVisText = buildCellVisText(cellTree, 0);
		DebugLog.debugPrint("***************** CellVisText:\n" + cellVisText + "\n************");
	}
	
	private final int cleanCellVisList(LayoutNode checkNode, int incrementVal) {
		Portal checkPortal = checkNode.getPortal();
		
		Portal portMatch = null;
		// A portal node is kept while any portal in the model has its name, not only the portals
		// of this volume. Its children are then checked recursively in the same way.
		for(int i=0; i<portals.size(); i++) {
			portMatch = (Portal)portals.elementAt(i);
			if(checkPortal.getName4().equals(portMatch.getName4())) {
				// this is the portal, stop looking...
				i = portals.size()+1;
			}
			else {
				// keep looking
				portMatch = null;
			}
		}
		
		if (portMatch == null) {
			// if the portal is not found, then remove it from the tree
			DebugLog.debugPrint("cleanCellVisList: portal " + checkPortal.getName4() + " not found - removing");
			checkNode.removeAllChildren();
			LayoutNode parent = (LayoutNode) checkNode.getParent2(checkNode);
			parent.removeChild(checkNode);

			// make the caller restart its scan from the first child
			incrementVal = -1;
		}
		else {
			// check all of the children
			for(int i=0; i<checkNode.getChildCount(); i++) {
				i = cleanCellVisList((LayoutNode)checkNode.getChild(i), i);
			}
		}

		return incrementVal;
	}

	/**
	 * Cell "A" holding portal "P1" with no children yields "\ncell: A\n{\nP1\n}". A cell with no
	 * child nodes is left out entirely, and deeper levels add their own braces after the node
	 * name.
	 */
	private String buildCellVisText(LayoutNode visTree, int index) {
		String visText = "";
		int size = visTree.getChildCount();
		
		if(index == 0) {
			// top level: list only the cells that have children
			for(int i=0; i<size; i++) {
				LayoutNode node = (LayoutNode)visTree.getChild(i);
				String childText = buildCellVisText(node, index+1);
				
				// if there were no children parsed... don't bother
				if (childText.length() > 0) {
					visText = visText
							 + "\ncell: "
							 + node.toString()
							 + childText;
				}
			}
		}
		else if(size > 0) {
			for(int i=0; i<size; i++) {
				LayoutNode node = (LayoutNode)visTree.getChild(i);

				if(i==0) {
					visText = visText 
							 + "\n"
							 + "{"
							 + "\n"
							 + node.toString()
							 + buildCellVisText(node, index+1);
				}
				else {
					visText = visText
							 + "\n"
							 + node.toString()
							 + buildCellVisText(node, index+1);
				}
			}
			
			// now create a closing brace bound to the next tag
			visText = visText
					 + "\n"
					 + "}";
		}
		
		return visText;
	}
	
	/** Associate all loaded Waypoints.  Assumes that all volumes have been
	 * loaded and are complete.
	 */
	public final void linkWaypointsToVolumes() {
		
		for(int i=0; i<waypoints.size(); i++) {
			WaypointInfo waypoint = (WaypointInfo) waypoints.get(i);
			// The cell ID is the index of the first same-named volume in volumes, so it goes stale
			// if volumes are reordered or removed. A waypoint with no matching volume keeps its
			// prior ID.
			String waypointCell = waypoint.getCellName();
			
			for(int j=0; j<volumes.size(); j++) {
				Volume volume = (Volume)volumes.get(j);
				if(volume.getName4().equals(waypointCell)) {
					waypoint.setCellID(j);
					j = volumes.size();
				}
			}
		}
	}
	
	/**
	* Stop gap method used to allow the viewer to create new objects locally
	*
	* @param objectType the type of object to create
	* @param template the containing Volume, or the EntityTemplate for entity objects
	* @param position the default position 
	* @param rotation the default rotation
	*/
	public final void createNewObject(byte objectType, Object template, float[] position, float[] rotation) {
		AssemblerObject theCell = null;
		Volume[] selectedCells = new Volume[1];
		EntryInfo[] selectedEntryInfos = null;
		EntityObject[] selectedObjects = null;
		WaypointInfo[] selectedWaypoints = null;
		
		try {
			// template is the containing Volume (type 1) for entry infos and waypoints, and the
			// EntityTemplate (type 6) for entity objects. Anything that is not an AssemblerObject
			// lands in the catch below.
			if(template != null)
				theCell = (AssemblerObject)template;
			
			switch(objectType){
				case AssemblerObject.TYPE_PORTAL: // portal
					DebugLog.printLine("Model:createNewObject( PORTAL ) - not supported");
					break;
					
				case AssemblerObject.TYPE_ENTRY_INFO: // entry info
					if(theCell == null || theCell.getType() != AssemblerObject.TYPE_VOLUME) {
						DebugLog.printLine("Model:createNewObject( ENTRY_INFO ) - missing valid Volume container to attach to.");
						break;
					}
					selectedEntryInfos = new EntryInfo[1];
					selectedEntryInfos[0] = createEntryInfo((Volume)template);
					selectedEntryInfos[0].setPosition(position);
					selectedEntryInfos[0].setRotation(rotation);
					
					// refreshAllLists clears every selection first, so afterwards only the cell
					// and the new object are selected. With override true, these selection changes
					// fire no event.
					refreshAllLists();
					
					selectedCells[0] = (Volume)template;
					setSelectedObjects(selectedCells, AssemblerObject.TYPE_VOLUME, this, true);
					setSelectedObjects(selectedEntryInfos, AssemblerObject.TYPE_ENTRY_INFO, this, true);
					break;
					
				case AssemblerObject.TYPE_TRI_GROUP: // tri group
					DebugLog.printLine("Model:createNewObject( TRIGROUP ) - not supported");
					break;
					
				case AssemblerObject.TYPE_ENTITY: // entity object
					selectedObjects = new EntityObject[1];
					if (theCell != null && theCell.getType() == AssemblerObject.TYPE_ENTITY_TEMPLATE) {
						
						selectedObjects[0] = createEntityObject(theCell);
						PropertyInfo vPI = selectedObjects[0].getPropertyInfo("position", this);
						selectedObjects[0].setPropertyVector(vPI, position);
						PropertyInfo rPI = selectedObjects[0].getPropertyInfo("rotation", this);
						selectedObjects[0].setPropertyVector(rPI, rotation);
						
						fireModelChanged(createEvent(this, 40, selectedObjects[0]));
						
						refreshAllLists();
						setSelectedObjects(selectedObjects, AssemblerObject.TYPE_ENTITY, this, true);
					}
					else {
						DebugLog.printLine("Model:createNewObject( ENTITY_OBJECT ) - missing valid Entity Template.");	
					}
					break;
					
				case AssemblerObject.TYPE_WAYPOINT: // waypoint
					if(theCell == null || theCell.getType() != AssemblerObject.TYPE_VOLUME) {
						DebugLog.printLine("Model:createNewObject( WAYPOINT ) - missing valid Volume container to attach to.");
					}
					else {

						selectedWaypoints = new WaypointInfo[1];
						selectedWaypoints[0] = createWaypoint((Volume)template);
						selectedWaypoints[0].setPosition(position);
						selectedWaypoints[0].setRotation(rotation);

						refreshAllLists();
						selectedCells[0] = (Volume)template;
						setSelectedObjects(selectedCells, AssemblerObject.TYPE_VOLUME, this, true);
						setSelectedObjects(selectedWaypoints, AssemblerObject.TYPE_WAYPOINT, this, true);
					}
					break;
					
				case AssemblerObject.TYPE_VOLUME: // volume
					selectedCells[0] = createVolume();
					refreshAllLists();
					setSelectedObjects(selectedCells, AssemblerObject.TYPE_VOLUME, this, true);
					// The new volume gets its node in the cell tree here.
					refreshCellVisibility();
					break;
					
				default:
					DebugLog.printLine("Model:createNewObject( UNSUPPORTED OBJECT TYPE ) - " + objectType);
					break;
			}
		}
		catch(Exception e) {
			DebugLog.printLine("Model:createNewObject( Exception - not a WorldAssemblerData type ) - " + template);
			e.printStackTrace();
		}
	}
	
	/**
	* Creates a new EntityObject from a template and optionally attaches it
	* to the given cell.
	*/
	public final void createNewEntityObject(byte objectType, EntityTemplate template, Volume fromCell, float[] position, float[] rotation) {
		EntityObject[] selectedObjects = null;
		
		if(objectType == AssemblerObject.TYPE_ENTITY) {
			selectedObjects = new EntityObject[1];
			if (template != null) {
				
				selectedObjects[0] = createEntityObject(template);
				PropertyInfo vPI = selectedObjects[0].getPropertyInfo("position", this);
				selectedObjects[0].setPropertyVector(vPI, position);
				PropertyInfo rPI = selectedObjects[0].getPropertyInfo("rotation", this);
				selectedObjects[0].setPropertyVector(rPI, rotation);
				
				// Without fromCell the new object stays in no cell.
				if(fromCell != null) {
					fromCell.addObject(selectedObjects[0]);
					selectedObjects[0].onAttached(fromCell);
					
					Volume[] theCell = new Volume[1];
					theCell[0] = fromCell;
					setSelectedObjects(theCell, AssemblerObject.TYPE_VOLUME, this, true);
				}
				
				fireModelChanged(createEvent(this, 40, selectedObjects[0]));
				setSelectedObjects(selectedObjects, AssemblerObject.TYPE_ENTITY, this, true);
			}
			else {
				DebugLog.printLine("Model:createNewEntityObject() - missing valid Entity Template.");	
			}
		}
		else {
			DebugLog.warn("Model:createNewEntityObject() - Invalid data type supplied: " + objectType);
		}
	}
	
	/**
	* Duplicates an EntityObject and adds the copy to the first cell the
	* copy is attached to.
	*
	* @param duplicateThis the EntityObject to be duplicated in the viewer Arena
	*/
	public final void duplicateEntityObject(Object duplicateThis) {
		EntityObject[] selectedObjects = null;
		
		if(duplicateThis == null) {
			return;
		}
		
		EntityObject eo;
		
		try {
			eo = (EntityObject)duplicateThis;
		}
		catch(Exception e) {
			DebugLog.warnWithException("Model.duplicateEntityObject(): passed invalid object: " + duplicateThis, e);
			return;
		}
		
		selectedObjects = new EntityObject[1];
		selectedObjects[0] = eo.duplicate(generateName(AssemblerObject.TYPE_ENTITY, eo.getName4()));
		
		// The copy must carry at least one attachment, and only its first cell has the copy added
		// to its list.
		if (selectedObjects[0] != null) {
			// add the object to this model
			entities.add(selectedObjects[0]);

			// make sure that the new entity is attached to the parent room
			Volume vol = ((Volume)selectedObjects[0].getAttachments().elementAt(0));
			if (vol != null) {
				vol.addObject(selectedObjects[0]);
			}
				
			DebugLog.debugPrint("duplicated EntityObject: " + eo);
			fireModelChanged(createEvent(this, 40, selectedObjects[0]));
			setSelectedObjects(selectedObjects, AssemblerObject.TYPE_ENTITY, this, true);
		}
	}

	/**
	* Carries out a delete on the object stored in model, this method
	* should be called after user confirmation.
	*
	* @param source the originator of the delete event
	*
	* @param object the object to delete
	*/
	public final void deleteObject(Object source, Object object) {
		AssemblerObject currentObj = null;
		
		Vector objectList = null;
		ModelChangeEvent mce = null;
		
		try {

			currentObj = (AssemblerObject)object;
			byte objectType = currentObj.getType();

			// select the instance of the delete object held by the model
			switch (objectType) {
				case AssemblerObject.TYPE_VOLUME: // volume
					objectList = volumes;
					
					mce = createEvent(source, 65, null);
					break;
					
				case AssemblerObject.TYPE_TRI_GROUP: // tri group
					objectList = triGroups;
					
					mce = createEvent(source, 75, null);
					break;

				case AssemblerObject.TYPE_ENTRY_INFO: // entry info
					objectList = entryInfos;
					
					mce = createEvent(source, 35, null);
					break;

				case AssemblerObject.TYPE_ENTITY: // entity object
					objectList = entities;
					
					mce = createEvent(source, 45, null);
					break;

				case AssemblerObject.TYPE_PORTAL: // portal
					objectList = portals;
					
					mce = createEvent(source, 20, null);
					break;

				case AssemblerObject.TYPE_WAYPOINT: // waypoint
					objectList = waypoints;
					
					mce = createEvent(source, 95, null);
					break;

				default:
					DebugLog.printLine("Model:deleteObject( UNSUPPORTED OBJECT TYPE ) " + objectType);
					return;
			}
			
			// The object is removed from every volume before it leaves the model list, so no cell
			// keeps a reference to it.
			for(int i=0; i < volumes.size(); i++) {
				((Volume)volumes.elementAt(i)).deleteObject(currentObj);
			}

			if(objectList != null) {
				if (objectList.contains(currentObj)) {
					if (objectList.remove(currentObj)) {
						DebugLog.debugPrint("deleteObject(): deleted " + currentObj + " from model.");
					}
					else {
						DebugLog.warn("deleteObject(): delete of " + currentObj + " from model FAILED!");
					}
				}
			}

			// refresh the selection lists and cell visibility, then notify listeners
			refreshAllLists();
			// All selections are cleared and the cell tree is pruned of names no longer present
			// before listeners hear of the deletion. Lights and templates fall to the default case
			// and are not deleted.
			refreshCellVisibility();
			
			if(mce != null) {
				fireModelChanged(mce);
			}
		}
		catch(Exception e) {
			DebugLog.warnWithException("Model:deleteObject() Unexpected Exception occurred", e);
		}
	}
	
	/**
	 * Re-establish the cell links of objects, based on the cell names
	 * stored in their aliases.
	 * 
	 * @param comeFrom the list of objects to set up cell associations for
	 * @param connectTo the set of Volumes to connect the objects to
	 */
	public final void relinkAll(Vector comeFrom, Vector connectTo) {
		for(int i=0; i < comeFrom.size(); i++) {
			relinkToCells((AssemblerObject)comeFrom.elementAt(i), connectTo);
		}
	}

	public final void relinkToCells(AssemblerObject obj, Vector cells) {
		Volume cell;
		String[] aliases = obj.getAliases();
		obj.onDetached(null);
		
		// Only the object's side of the link is set; the cells' own lists are left as they are.
		// The second alias is read only when present.
		for(int i=0; i<cells.size(); i++) {
			cell = (Volume)cells.elementAt(i);
			
			// look for cell links
			if (aliases[0].equals(cell.getName4()) 
				|| (aliases.length > 1 && aliases[1].equals(cell.getName4())) ){
				obj.onAttached(cell);
			}
		}
	}
	
	/**
	 * The levels the visibility tree may be expanded to: a chain of portals can't pass through
	 * more cells than there are.
	 */
	public final Vector getVisibilityLevels() {
		return volumes;
	}

	public final Vector getMessages() {
		return messages;
	}
	
	public final void unlinkFromCell(Object unlinkThis, Object fromCell) {
		if(fromCell == null) {
			return;
		}
		
		try {
			AssemblerObject obj = (AssemblerObject)unlinkThis;
			Volume cell = (Volume)fromCell;
			
			// Both sides of the link are removed. A null cell is ignored earlier.
			obj.onDetached(cell);
			cell.deleteObject(obj);

			// notify interested parties of the change to the linkage
			fireModelChanged(createEvent(this, 1003, obj));
			DebugLog.debugPrint("unlinkFromCell(): " + obj + " (" + obj.getType() + ")" 
								+ " removed from cell: " + cell.getName4());
			
		}
		catch(Exception e) {
			DebugLog.warnWithException("unlinkFromCell(): could not remove " + unlinkThis + " from " + fromCell, e);
		}
	}
	
	/**
	 * Auto-name generator - must be supplied with a unique object type
	 * 
	 * @param objectType - the sub class type of the object to name
	 * @param currentName - the name to derive the new name from; the part before
	 * its first digit is used as the base, if the name starts with a letter.
	 * If null, the type name is used as the base
	 */
	public final String generateName(byte objectType, String currentName) {
		String rString = null;
		String name = currentName;
		String base = currentName;
		String typeName;
		Vector searchList = null;
		int index;
		
		if(name != null) {
			// find the position of the first digit in the supplied name
			int j = name.length()-1;
			int i = name.length();

			// Scanning from the end and overwriting i on every digit leaves i at the first digit.
			// "crate12" gives i = 5 and base "crate_". A name without digits, or one not starting
			// with a letter, is used whole as the base with no underscore added.
			for(; j>=0; j--) {
				if(Character.isDigit(name.charAt(j))) {
					i=j;
				}
			}

			if (i != name.length() && Character.isLetter(name.charAt(0))) {
				base = name.substring(0, i);
				if (!base.endsWith("_")) {
					base = base + "_";
				}
			}
		}
		
		switch(objectType) {
			case AssemblerObject.TYPE_VOLUME: // volume
				typeName = "Cell";
				searchList = this.volumes;
				index = 4;
				break;
				
			case AssemblerObject.TYPE_ENTRY_INFO: // entry info
				typeName = "StartPosition";
				searchList = this.entryInfos;
				index = 3;
				break;
				
			case AssemblerObject.TYPE_ENTITY_TEMPLATE: // entity template
				typeName = "EntityTemplate";
				searchList = this.templates;
				index = 2;
				break;
			
			case AssemblerObject.TYPE_ENTITY: // entity object
				typeName = "Entity";
				searchList = this.entities;
				index = 1;
				break;
				
			case AssemblerObject.TYPE_WAYPOINT: // waypoint
				typeName = "wp";
				searchList = this.waypoints;
				index = 5;
				break;
				
			default:
				// Types without a case here, such as portals and lights, get null instead of a
				// name.
				return null;
		}
		
		if(base == null) {
			base = typeName + "_";
		}
		
		// use this as a key to signal that we are to exit after a successful
		// object name is located
		while(rString == null) {
			// pad the counter to four digits
			if(nameCounters[index] > 999) {
				// Padding keeps at least four digits: 7 gives "0007", 42 gives "0042", 1234 gives
				// "1234". The counter advances on every attempt, taken or not. reset() never
				// touches it, so names keep climbing for the life of this object.
				rString = base + nameCounters[index]++;
			}
			else if(nameCounters[index] > 99) {
				rString = base + "0" + nameCounters[index]++;
			}
			else if(nameCounters[index] > 9) {
				rString = base + "00" + nameCounters[index]++;
			}
			else {
				rString = base + "000" + nameCounters[index]++;
			}
			
			// search the local search list for any duplicate objects
			Enumeration e = searchList.elements();
			// A candidate that equals, case-sensitively, any name already in the type's list is
			// dropped, and the loop tries the next counter value.
			while(e.hasMoreElements() && rString != null) {
				// if the name is taken try again
				if(rString.equals(((AssemblerObject)e.nextElement()).getName4())) {
					rString = null;
				}
			}
		}

		return rString;
	}
	
	
	public final String getCellVisText() {
		return this.cellVisText;
	}
	

	/**
	 * Returns the shared skin manager instance.
	 * 
	 * @return the shared SkinManager2 instance
	 */
	public static final SkinManager2 getSkinManager() {
		return skinManager;
	}
	
	public final CompilerSettings getCompilerSettings() {
		return this.compilerSettings;
	}

	/** The compiler's debug level, the "debugLevel" compiler setting (0 when unset). */
	public final int getDebugLevel() {
		return this.compilerSettings.getInt("debugLevel", 0);
	}
	
	/**
	 * Obtains a ModelChangeEvent from the event pool specifying the origin
	 * and nature of the data changes.
	 * 
	 * @param origin the originating class
	 * @param eventType the nature of the event being fired from the origin
	 * @param data the interface type data being passed along to listeners
	 * 
	 * @return an initialised ModelChangeEvent object
	 */
	public final ModelChangeEvent createEvent(Object origin,int eventType, Object data) {
		return eventPool.acquire(origin, eventType, data);
	}	

	/**
	 * Validate an individual EntityObject's <parentEID> link to determine
	 * if the parent EntityObject is valid or not.
	 * 
	 * @param eo the EntityObject to validate
	 * 
	 * @return true if valid, false otherwise (also resets value to zero)
	 */
	public final boolean validateEntityLinkage(EntityObject eo) {
		int parEID = 0, eID = 0;
		EntityObject eo2;
		boolean retVal = false;
		
		PropertyInfo pi = eo.getPropertyInfo("parentEID", this);
		// A parentEID of 0 means no parent.
		parEID = pi.getDefaultAsInt();
		
		// if the object has no parentEID value then it is valid
		if (parEID == 0) {
			return true;
		}

		for(int i = 0; i < entities.size() ; i++) {
			eo2 = (EntityObject)entities.elementAt(i);
			// Every listed entity must have a created Entity; read() discards those without one.
			eID = eo2.getEntity().getEntityID();

			if (parEID == eID) {
				retVal = true;
			}
		}

		if (!retVal && parEID != 0) {
			DebugLog.debugPrint("validateEntityLinkage: " + eo.getName4() + 
															" contained invalid parentEID: " + 
															parEID + ". Resetting to zero...");
			eo.setProperty(eo.getPropertyInfo("parentEID", this), "0");
		}
		
		return retVal;
	}

		
  public final int validate(String localisablePath) {
    String localisedError, currName;
    String[] aliases;
    EntryInfo info;
    EntityObject ent;
    WaypointInfo wp;
    String[] errParams = new String[1];
    String[] errParams2 = new String[2];
    Hashtable checked = new Hashtable();
    
    // clear out any pre-existing error messages
    this.messages.clear();
    
    // Without a locale, only one message is produced and no other check runs.
    if(this.locale == null) {
      localisedError = TextManager.translate(localisablePath, "LOCALE_NULL");
      this.messages.add(localisedError);
      return this.messages.size();
    }
    
    // simple checks to determine that the .escn file has all the required top level blocks
    if(this.locale.localeName == null || this.locale.localeName.length() == 0) {
      localisedError = TextManager.translate(localisablePath, "LOCALE_NAME_NOT_SET");
      this.messages.add(localisedError);
    }
    
    if(this.locale.localeId==0){
      localisedError = TextManager.translate(localisablePath, "LOCALE_ID_NOT_SET");
      this.messages.add(localisedError);
    }
    
    // localise object references to speed up validation
    Vector tempList = null;

    // check if there are any entry start position values
    tempList = getEntryInfos();
    if(tempList.size() == 0) {
      localisedError = TextManager.translate(localisablePath, "LOCALE_NEEDS_START_POSITION");
      this.messages.add(localisedError);
    }
    else {
      // validate the EntryInfos
      for(int w=0; w<tempList.size(); w++) {
        info = (EntryInfo)tempList.elementAt(w);
        currName = info.getName4();
        aliases = info.getAliases();
        if(aliases[0].equalsIgnoreCase("UNKNOWN")) {
          errParams[0] = currName;
          localisedError = TextManager.format(localisablePath, "ENTRY_INFO_NOT_CONTAINED", errParams);
          this.messages.add(localisedError);
        }
        
        if(checked.containsKey(currName)) {
          errParams[0] = currName;
          localisedError = TextManager.format(localisablePath, "ENTRY_INFO_DUPLICATE_NAME", errParams);
          this.messages.add(localisedError);
        }
        else {
          checked.put(currName, currName);
        }
      }
    }
    
    // checked is emptied per type, so duplicate names are reported only within one type.
    checked.clear();
    // validate the EntityObjects
    tempList = getEntities();
    for(int w=0; w<tempList.size(); w++) {
      ent = (EntityObject)tempList.elementAt(w);
      currName = ent.getName4();
      aliases = ent.getAliases();
      if(aliases[0].equalsIgnoreCase("UNKNOWN")) {
        errParams[0] = currName;
        localisedError = TextManager.format(localisablePath, "ENTITY_OBJECT_NOT_CONTAINED", errParams);
        this.messages.add(localisedError);
      }
      //check for any whitespace in the name
      if(currName.indexOf(" ")>-1) {
        errParams[0] = currName;
        localisedError = TextManager.format(localisablePath, "ENTITY_OBJECT_NAME_CONTAINS_WHITESPACE", errParams);
        this.messages.add(localisedError);
      }
        
      if(checked.containsKey(currName)) {
          errParams[0] = currName;
          localisedError = TextManager.format(localisablePath, "ENTITY_OBJECT_DUPLICATE_NAME", errParams);
          this.messages.add(localisedError);
      }
      else {
          checked.put(currName, currName);
      }
    }

    checked.clear();
    // validate the Waypoints
    tempList = getWaypoints();
    for(int w=0; w<tempList.size(); w++) {
      wp = (WaypointInfo)tempList.get(w);
      currName = wp.getName4();
      aliases = wp.getAliases();
      if(aliases[0].equalsIgnoreCase("UNKNOWN")) {
        errParams[0] = currName;
        localisedError = TextManager.format(localisablePath, "WAYPOINT_NOT_CONTAINED", errParams);
        this.messages.add(localisedError);
      }
        
      if(checked.containsKey(currName)) {
        errParams[0] = currName;
        localisedError = TextManager.format(localisablePath, "WAYPOINT_DUPLICATE_NAME", errParams);
        this.messages.add(localisedError);
      }
      else {
        checked.put(currName, currName);
      }
      
      // check to make sure that there are no waypoints at the exact same position
  	  float[] colPoint = wp.getCentroid();
  	  WaypointInfo proxyWP;

  	  // Each coincident pair is reported from both sides, so two waypoints at one position give
  	  // two messages.
  	  for(int i=0; i<tempList.size(); i++) {
  		if(w == i)
  			continue;
  			
  		proxyWP = (WaypointInfo)tempList.get(i);
  		float[] prox = proxyWP.getCentroid();
  			
  		if (colPoint[0] == prox[0] && colPoint[1] == prox[1] && colPoint[2] == prox[2]) {
  			errParams2[0] = wp.getName4();
  			errParams2[1] = proxyWP.getName4();
  			localisedError = TextManager.format(localisablePath, "WAYPOINT_DUPLICATE_POSITION", errParams2);
  			this.messages.add(localisedError);
    	}
      }
    }
    
    // This check can move objects into the cell of the tri group below them, so validating changes
    // the model.
    validateObjectCellValues(localisablePath);
    
    // check the channel name value of the entire locale
    validateIrcChannels(localisablePath);
        
    if (this.messages.size() > 0) {
      // inform the user if there were any errors in the validation
      fireModelChanged(createEvent(this, 5, null));
    }
    
    // The result is the number of problems found; 0 means none.
    return this.messages.size();
  }


	private final void validateIrcChannels(String localisablePath) {         
		String[] errParams = new String[3];
		// rooms may only have an IRC channel if the locale has one
		if(this.locale.channelName != null && this.locale.channelName.length() > 0) {
			// When the locale has a channel every room may have one. Otherwise each room with a
			// channel is reported.
			return;
		}
		else {
			for(int i=0; i<volumes.size(); i++) {
				Volume vol = (Volume)volumes.elementAt(i);

				if(vol.getIrcChannel() != null && vol.getIrcChannel().length() > 0) {
					errParams[0] = vol.name;
					String localisedError = TextManager.format(localisablePath, "LOCALE_IRC_CHANNEL_NOT_SET", errParams);
					this.messages.add(localisedError);
				}
			}
		}
  	}


	/**
	 * Make sure that each object is being attached to the correct cell.
	 * FYI: "Cell" is a designer term for an organisational unit in the world.
	 * The physical world representation of a cell is a "Volume".
	 * 
	 * @param localisablePath the bundle to pull the formatted messages from
	 */
	private final void validateObjectCellValues(String localisablePath) {
		String[] errParams = new String[3];
		Vector ownerList;
		try {
			// group the entry info objects for processing
			ownerList = getEntryInfos();
			AssemblerObject aObj;
			Vector cellList;
			String[] aliases;
			
			for (int i=0; i < ownerList.size(); i++) {
				aObj = (AssemblerObject)ownerList.elementAt(i);
				cellList = aObj.getAttachments();
				aliases = aObj.getAliases();
				
				// find the tri group below the object
				TriGroup group = findTriGroupByCollision(aObj);
				
				// An object's cell is judged by the nearest tri group below it, comparing the
				// group's aliases[0] with the object's own.
				if(group != null) {
					// get the cell name of the returned group
					String[] triAliases = group.getAliases();
					
					if (!aliases[0].equals(triAliases[0])) {
						errParams[0] = aObj.getName4();
						errParams[1] = aliases[0];
						errParams[2] = triAliases[0];
						String localisedError = TextManager.format(localisablePath, "ENTRY_INFO_IN_WRONG_CELL", errParams);
						this.messages.add(localisedError);
						// move the object from its current cell into the cell of the tri group
						Volume tempCell;
						if(cellList != null && cellList.size()>0) {
							tempCell = (Volume)cellList.get(0);
							tempCell.deleteObject(aObj);
						}
						
						// The tri group must have at least one attachment, and the object is moved
						// into the first.
						cellList = group.getAttachments();
						tempCell = (Volume)cellList.get(0);
						aObj.onDetached(null);
						tempCell.addObject(aObj);
						aObj.onAttached(tempCell);
					}
				}
				else {
					// the object is not within any known cell
					errParams[0] = aObj.getName4();
					errParams[1] = aliases[0];
					// errParams is shared across messages, and null here marks that no tri group
					// lay below the object.
					errParams[2] = null;
					String localisedError = TextManager.format(localisablePath, "ENTRY_INFO_IN_WRONG_CELL", errParams);
					this.messages.add(localisedError);
				}
			}

			// group the entity objects for processing
			ownerList = getEntities();
			for (int i=0; i < ownerList.size(); i++) {
				aObj = (AssemblerObject)ownerList.elementAt(i);
				cellList = aObj.getAttachments();
				aliases = aObj.getAliases();
				
				// find the tri group below the object
				TriGroup group = findTriGroupByCollision(aObj);
				
				if(group != null) {
					// get the cell name of the returned group
					String[] triAliases = group.getAliases();
					
					if (!aliases[0].equals(triAliases[0])) {
						errParams[0] = aObj.getName4();
						errParams[1] = aliases[0];
						errParams[2] = triAliases[0];
						String localisedError = TextManager.format(localisablePath, "ENTITY_OBJECT_IN_WRONG_CELL", errParams);
						this.messages.add(localisedError);
						// move the object from its current cell into the cell of the tri group
						Volume tempCell;
						if(cellList != null && cellList.size()>0) {
							tempCell = (Volume)cellList.get(0);
							tempCell.deleteObject(aObj);
						}
						
						cellList = group.getAttachments();
						tempCell = (Volume)cellList.get(0);
						aObj.onDetached(null);
						tempCell.addObject(aObj);
						aObj.onAttached(tempCell);
					}
				}
				else {
					// the object is not within any known cell
					errParams[0] = aObj.getName4();
					errParams[1] = aliases[0];
					errParams[2] = null;
					String localisedError = TextManager.format(localisablePath, "ENTITY_OBJECT_IN_WRONG_CELL", errParams);
					this.messages.add(localisedError);
				}
			}

			// group the Waypoint objects for processing
			ownerList = getWaypoints();
			for (int i=0; i < ownerList.size(); i++) {
				aObj = (AssemblerObject)ownerList.elementAt(i);
				cellList = aObj.getAttachments();
				aliases = aObj.getAliases();
				
				// find the tri group below the waypoint
				TriGroup group = findTriGroupByCollision(aObj);
				
				if(group != null) {
					// get the cell name of the returned group
					String[] triAliases = group.getAliases();
					
					if (!aliases[0].equals(triAliases[0])) {
						errParams[0] = aObj.getName4();
						errParams[1] = aliases[0];
						errParams[2] = triAliases[0];
						String localisedError = TextManager.format(localisablePath, "WAYPOINT_IN_WRONG_CELL", errParams);
						this.messages.add(localisedError);
						// move the object from its current cell into the cell of the tri group
						Volume tempCell;
						if(cellList != null && cellList.size()>0) {
							tempCell = (Volume)cellList.get(0);
							tempCell.deleteObject(aObj);
						}
						
						cellList = group.getAttachments();
						tempCell = (Volume)cellList.get(0);
						aObj.onDetached(null);
						tempCell.addObject(aObj);
						aObj.onAttached(tempCell);
					}
				}
				else {
					// the object is not within any known cell
					errParams[0] = aObj.getName4();
					errParams[1] = aliases[0];
					errParams[2] = null;
					String localisedError = TextManager.format(localisablePath, "WAYPOINT_IN_WRONG_CELL", errParams);
					this.messages.add(localisedError);
				}
			}
			
		}
		catch(Exception e) {
			// An exception ends all remaining checks of this method.
			DebugLog.warnWithException("Model.validateObjectCellValues(): unexpected error.",e);
		}
	}
	
	/**
	 * Casts a ray straight down from the object's position and returns the
	 * nearest TriGroup it hits.
	 * 
	 * @param ao the object to test
	 * @return the nearest TriGroup below the object, or null if none is hit
	 */
	private final TriGroup findTriGroupByCollision(AssemblerObject ao) {
		TriGroup parentGroup = null;
		
		if(ao == null) {
			return null;
		}

		try {
			float testVal = Float.MAX_VALUE;
			float intersectDist = -1;
			float[] pos = ao.getCentroid();
			rayStart[0] = pos[0];
			rayStart[1] = pos[1];
			rayStart[2] = pos[2];
			// The ray runs straight down the Y axis for 100000 units: an object at (10, 50, 3)
			// tests the segment to (10, -99950, 3). rayStart and rayEnd are shared fields.
			rayEnd[0] = rayStart[0];
			rayEnd[1] = rayStart[1];
			rayEnd[1] -= 100000;
			rayEnd[2] = rayStart[2];
			// need the pointer to the loaded TriGroup object
			Vector groups = getTriGroups();
			for (int i=0; i < groups.size(); i++) {
				TriGroup group = (TriGroup)groups.elementAt(i);
				intersectDist = group.intersectSegment(rayStart, rayEnd);
				// A distance above -1 counts as a hit. The smallest distance wins, and ties keep
				// the earlier group.
				if(intersectDist > -1 && intersectDist < testVal) {
					testVal = intersectDist;
					parentGroup = group;
				}
			}
		}
		catch(Exception e) {
			DebugLog.warnWithException("Model.findTriGroupByCollisionTest: unexpected error.",e);
		}

		return parentGroup;
	}

	/**
	 * Linear search for the EntityID that matches the entity name.
	 * Note: method is unsynchronised.
	 */
	public final int getEntityID(String searchName) {
		Vector entList = getEntities();
		Entity ent;
		EntityObject eObj;
		int retVal = 0;
		
		// 0 is returned for a null name, for no match and for a lookup failure. Only the first
		// same-named entity is used.
		if(entList == null || searchName == null) {
			return retVal;
		}
		
		for(int i=0; i<entList.size(); i++) {
			eObj = (EntityObject)entList.elementAt(i);
			
			if(eObj.getName4().equals(searchName)) {
				try {
					ent = eObj.getEntity();
					retVal = ent.getEntityID();
				}
				catch(Exception e) {
					DebugLog.warnWithException("Model.entityID: could not determine " + 
											   "entityID for entity " + searchName, e);
				}
				
				// exit the for loop
				i = entList.size();
			}
		}
		
		return retVal;
	}
	
	/**
	 * Linear search for the entity Name that matches the entityID
	 */
	public final String getEntityName(int searchID) {
		Vector entList = getEntities();
		Entity ent;
		EntityObject eObj;
		String retVal = null;
		
		// An ID of 0 is treated as no entity and returns null.
		if(entList == null || searchID == 0) {
			return retVal;
		}
		
		for(int i=0; i<entList.size(); i++) {
			eObj = (EntityObject)entList.elementAt(i);
			
			try {
				ent = eObj.getEntity();
				
				if(searchID == ent.getEntityID()) {
					retVal = eObj.getName4();
					i = entList.size();
				}
			}
			catch(Exception e) {
				DebugLog.warnWithException("Model.getEntityName: could not find entity name " + 
										   "for entityID " + searchID, e);
			}
		}
		
		return retVal;
	}
	
	/**
	 * Gets the file version that was stored in the file that was loaded.
	 * @return : the fileVersion read from the loaded lc2 file
	 */
	public final int getFileVersion(){
		// This is -1 until read() has parsed a header.
		return fileVersion;
	}
}
