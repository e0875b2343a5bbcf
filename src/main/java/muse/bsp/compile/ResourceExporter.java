/*
 * Writes a semicolon-delimited resource report of cells, textures, entities and entity properties
 * to a log file, ending with texture memory totals. The constructor opens the log and writes the
 * FORMAT header lines. Callers then pass cells, textures and entities one at a time, and
 * writeEntity also reports the entity's skin textures and its DMP_set properties. Each texture is
 * recorded by file name in the alpha or opaque table, and writeMemory sums only the textures
 * recorded before it is called. The single imageSize buffer is refilled by Utility.getImageSize
 * for every texture read.
 */
package muse.bsp.compile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import muse.entity.Entity;
import muse.entity.SystemInterface;
import muse.jni.utility.Utility;
import muse.locale.Cell;
import muse.util.DebugLog;
import muse.util.MediaLocation;
import muse.util.SkinLoader;
import muse.util.character.Skin;

class ResourceExporter
{
	private String skinsPath;               // Path to skins on disk
	private String basePath;                // Base media directory.
	private String textureDir = "texture";  // just sub-dir of basePath
	
	/**
	 * Every data record starts with this tag and the delimiter, so RESOURCE lines can be told
	 * apart from the FORMAT header lines.
	 */
	private static String resourceTag = "RESOURCE";
	private static String delimiter = ";";

	/**
	 * Shared scratch list of setter methods, cleared and refilled by each writeEntity call.
	 */
	private Vector entityMethods;
	
	/**
	 * Keys and values are both the texture file name, so a texture used many times is counted once
	 * in writeMemory.
	 */
	private Hashtable alphaTextures= new Hashtable(); // All alpha textures used
	private Hashtable opaqueTextures = new Hashtable(); // Opaque textures used
	
	private PrintStream log;
	private SystemInterface systemInterface = null;
	private int[] imageSize = new int[2]; // gets filled in with an image width and height

	/**
	 * The filename names the report file. If it can't be opened, output goes to the console and
	 * the header is skipped.
	 */
	ResourceExporter(String filename)
	{
		new Utility();

		entityMethods = new Vector(100);
		basePath = MediaLocation.getMediaDir();

		StringBuffer buf = new StringBuffer(MediaLocation.getMediaDir());
		buf.append(File.separator);
		buf.append("skins");
		buf.append(File.separator);
		skinsPath = buf.toString();


		File f = new File(filename);
		boolean toConsole = false;
		try
		{
			//Create the printStream object. The file is always overwritten (not appended).
			log = new PrintStream(new FileOutputStream(f.getPath(), false));
		}
		catch(Exception e)
		{
			// If the file cannot be opened, records go to the console and the constructor returns
			// early once the system interface is looked up. No FORMAT header lines are
			// written.
			log = System.out;  // Make it point to the standard console instead.
			System.out.println(e+"DEBUG:  Error creating log file.  Output will go to the console");
			toConsole = true;
		}

		try {
			systemInterface = SystemInterface.getInstance();
		} catch (Exception e) {
			DebugLog.fatal("Cannot load system interface");
		}
		if (toConsole)
			return;  // we can't do anything further if we can't put the writer out somewhere useful
		
		// Header lines describing the field order of each record kind; they are only written when
		// the log file opened.
		log.println("FORMAT" + delimiter + "CELL" + delimiter + "Id" + delimiter + "VisibleCells" + delimiter + "CenterPosition" );
		log.println("FORMAT" + delimiter + "CELL_TEXTURE" + delimiter + "Cell" + delimiter + delimiter + "FileName" + delimiter + "Size" + delimiter + "Bytes");
		log.println("FORMAT" + delimiter + "ENTITY_TEXTURE" + delimiter + "Cell" + delimiter + delimiter + "EntityName" + delimiter + delimiter + "FileName" + delimiter + "Size" + delimiter + "Bytes");
		log.println("FORMAT" + delimiter + "ENTITY" + delimiter + "Cell" + delimiter + "Name" + delimiter + "Id" + delimiter + "SkinId" + delimiter + "BoundingBox" + delimiter + "Position" + delimiter + "Rotation" + delimiter + "CoreName");
		log.println("FORMAT" + delimiter + "PROPERTY" + delimiter + "entityName" + delimiter + "propertySetMethod" + delimiter + "value");
		log.println("FORMAT" + delimiter + "MEMORY" + delimiter + "Item" + delimiter + "Device" + delimiter + "NumberOfItems" + delimiter + "TotalBytes");
	}
	
	void writeCell(Cell cell)
	{
		// The blank field between the cell id and the x,y,z centre stands in the VisibleCells
		// column.
		log.println(
			resourceTag + delimiter 
			+ "CELL" + delimiter 
			+ cell.cellID + delimiter
			+ "".trim() + delimiter 
			+ cell.x + "," + cell.y + "," + cell.z);
	}
	
	/**
	 * Logs one texture record with an estimated byte size and records the file in the matching
	 * table. Alpha textures count 4 bytes per pixel and others 3, so an opaque 256x128 texture
	 * gives 32768 pixels and 98304 bytes.
	 */
	void writeTexture(String filename, boolean isAlpha, String cellId) {
		
		// The path is resolved under the media directory, and the width and height land in
		// imageSize[0] and imageSize[1].
		Utility.getImageSize(basePath + File.separator +filename, imageSize);
		
		if(isAlpha) {
			alphaTextures.put(filename, filename);
			log.println(	
				resourceTag + delimiter 
				+ "TEXTURE" + delimiter
				+ cellId + delimiter
				+ filename  + delimiter
				+ imageSize[0] + "x" + imageSize[1] + delimiter
				+ (imageSize[0] * imageSize[1] * 4));
		} else {
			opaqueTextures.put(filename, filename);
			log.println(	
				resourceTag + delimiter 
				+ "TEXTURE" + delimiter
				+ cellId + delimiter
				+ filename  + delimiter
				+ imageSize[0] + "x" + imageSize[1] + delimiter
				+ (imageSize[0] * imageSize[1] * 3));
		}
	} 
	
	/**
	 * Same sizing and recording as writeTexture, but tagged ENTITY_TEXTURE. It is used for
	 * textures reached through an entity's skin.
	 */
	void writeEntityTexture(String filename, boolean isAlpha, String cellId) {
		
		Utility.getImageSize(basePath + File.separator +filename, imageSize);
		
		if(isAlpha) {
			alphaTextures.put(filename, filename);
			log.println(	
				resourceTag + delimiter 
				+ "ENTITY_TEXTURE" + delimiter
				+ cellId + delimiter
				+ filename  + delimiter
				+ imageSize[0] + "x" + imageSize[1] + delimiter
				+ (imageSize[0] * imageSize[1] * 4));
		} else {
			opaqueTextures.put(filename, filename);
			log.println(	
				resourceTag + delimiter 
				+ "ENTITY_TEXTURE" + delimiter
				+ cellId + delimiter
				+ filename  + delimiter
				+ imageSize[0] + "x" + imageSize[1] + delimiter
				+ (imageSize[0] * imageSize[1] * 3));
		}
	}

	/**
	 * Re-reads each recorded texture's size, sums pixel counts per table and logs 32-bit (4 bytes
	 * per pixel) and 16-bit (2 bytes per pixel) totals. For example, a single 64x64 alpha texture
	 * gives 4096 pixels, logged as 16384 and 8192 bytes.
	 */
	void writeMemory() {
		
		int alphaByteCount = 0;
		int totalByteCount = 0;
		
		String alphaTextureName;
		Enumeration alphaTextureNames = alphaTextures.elements();
		while(alphaTextureNames.hasMoreElements()) {
			alphaTextureName = (String)alphaTextureNames.nextElement();
			Utility.getImageSize(basePath + File.separator + alphaTextureName, imageSize);
			alphaByteCount += imageSize[0] * imageSize[1];
		}
		log.println( 
			resourceTag
			+ delimiter + "MEMORY"
			+ delimiter + "TEXTURE_ALPHA"
			+ delimiter + "3DCARD_32BIT" 
			+ delimiter + (alphaTextures.size()) 
			+ delimiter + (alphaByteCount * 4));
		
		log.println( 
			resourceTag
			+ delimiter + "MEMORY"
			+ delimiter + "TEXTURE_ALPHA"
			+ delimiter + "3DCARD_16BIT" 
			+ delimiter + (alphaTextures.size())
			+ delimiter + (alphaByteCount * 2));
		
		// The running total keeps pixel counts, not bytes. The TEXTURE_ALL lines scale it by 4 and
		// 2 just like the per-table lines.
		totalByteCount += alphaByteCount;
		
		int normalByteCount = 0;
		String normalTextureName;
		Enumeration normalTextureNames = opaqueTextures.elements();
		while(normalTextureNames.hasMoreElements()) {
			normalTextureName = (String)normalTextureNames.nextElement();
			Utility.getImageSize(basePath + File.separator + normalTextureName, imageSize);
			normalByteCount += imageSize[0] * imageSize[1];
		}
		totalByteCount += normalByteCount;

		log.println(
			resourceTag
			+ delimiter + "MEMORY"
			+ delimiter + "TEXTURE_NORMAL"
			+ delimiter + "3DCARD_32BIT" 
			+ delimiter + (opaqueTextures.size())
			+ delimiter + (normalByteCount * 4));

		log.println(
			resourceTag
			+ delimiter + "MEMORY"
			+ delimiter + "TEXTURE_NORMAL"
			+ delimiter + "3DCARD_16BIT" 
			+ delimiter + (opaqueTextures.size())
			+ delimiter + (normalByteCount * 2));

		log.println(
			resourceTag
			+ delimiter + "MEMORY"
			+ delimiter + "TEXTURE_ALL"
			+ delimiter + "3DCARD_32BIT" 
			+ delimiter + (alphaTextures.size() + opaqueTextures.size())
			+ delimiter + totalByteCount * 4);
		log.println(
			resourceTag
			+ delimiter + "MEMORY"
			+ delimiter + "TEXTURE_ALL"
			+ delimiter + "3DCARD_16BIT" 
			+ delimiter + (alphaTextures.size() + opaqueTextures.size())
			+ delimiter + totalByteCount * 2);
		
	}
	
	/**
	 * Logs one ENTITY record, then any skin material textures, then one PROPERTY record per
	 * DMP_set method that has a readable DMP_get counterpart.
	 */
	void writeEntity(Entity entity)
	{
		int[] boundingBox = new int[3];
		float[] position = new float[3];
		float[] rotation = new float[3];
		
		entity.getBoundingBox(boundingBox);
		entity.getPosition(position);
		entity.getRotation(rotation);

		// The cell is read through the system interface's "cell" property, and that name is also
		// used as the cell field of the entity's texture records.
		String cellName = systemInterface.getProperty(entity, "cell").getString(entity);
		
		String skinId = "";
		if(entity.getSkin() != null) {
			skinId = entity.getSkin().getID();
		} else {
			skinId = "<NO SKIN>";
		}
		
		log.println(
			resourceTag + delimiter 
			+ "ENTITY" + delimiter
			+ entity.getEntityName() + delimiter
			+ entity.getEntityID() + delimiter
			+ cellName + delimiter
			+ skinId + delimiter
			+ boundingBox[0] + "," + boundingBox[1] + "," + boundingBox[2] + delimiter
			+ (int)position[0] + "," + (int)position[1] + "," + (int)position[2] + delimiter
			+ rotation[0] + "," + rotation[1] + "," + rotation[2] + delimiter
			+ entity.getCoreName() );
			
		// Skin textures are only looked up when the skin has a non-blank ID and
		// SkinLoader.loadSkin returns non-null.
		if ((entity.getSkin() != null) && (entity.getSkin().getID() != null) && (!entity.getSkin().getID().trim().equals("")))
		{
			Skin skin = entity.getSkin();
			if ((skin != null) && (SkinLoader.loadSkin(skin) != null))
			{
				// Write material textures for this entity
				for (int i = 0; i < skin.getMaterialCount(); i++)
				{										
					if (skin.getMaterial(i).texture != null)
					{
						// A texture name ending in "png" is treated as an alpha texture, and every
						// other name as opaque. Paths are built under the texture sub-directory.
						if (skin.getMaterial(i).texture.endsWith("png"))
						{
							writeEntityTexture(textureDir + File.separator + skin.getMaterial(i).texture, true, cellName);
						}
						else
						{
							writeEntityTexture(textureDir + File.separator + skin.getMaterial(i).texture, false, cellName);
						}
					}
				}
			}
		}		

		// The list is cleared first because it is a field, so methods from the previous entity
		// don't carry over.
		entityMethods.removeAllElements();

		// Create a vector that contains all of the entity set commands
		Class cl = entity.getClass();
		Method[] methods = cl.getMethods();
		
		for (int i = 0; i < methods.length; i++)
		{
			String methodName = methods[i].getName();
			// Setters for entity name, skin, owner and permission are skipped; the first two
			// already appear in the ENTITY record.
			if (methodName.startsWith("DMP_set") && (!methodName.equals("DMP_setEntityName")) && (!methodName.equals("DMP_setSkin")) && (!methodName.equals("DMP_setOwnerEID")) && (!methodName.equals("DMP_setPermission")))
			{
				entityMethods.addElement(methods[i]);
			}
		}

		for (int i = 0; i < entityMethods.size(); i++)
		{	
			Method m = (Method)entityMethods.elementAt(i);
			String methodName = m.getName();
			// Removing the 7-character "DMP_set" prefix gives the getter name, for example
			// DMP_setColour becomes DMP_getColour.
			String getName = "DMP_get" + methodName.substring(7);
			Method getM = null;

			try {
				Class[] argTypes = {};
				getM = cl.getMethod(getName, argTypes);
			} catch (Exception e) {
				// If no such getter exists, getM stays null. Calling invoke on it then throws
				// NullPointerException, which reaches the last catch and writes (null).
				System.out.println("getMethod" + e);
			}
			try
			{
				writeProperty(entity, m.getName(), getM.invoke(entity, null));
			}
			catch (InvocationTargetException ite) {
				// A getter that throws NullPointerException is logged as an empty value, and any
				// other wrapped exception writes no line for that property.
				if(ite.getTargetException() instanceof NullPointerException) {
					writeProperty(entity, m.getName(), "");
				}
			}
			catch (Exception e)
			{
				writeProperty(entity, m.getName(), null);
			}
		}
	}
	
	/**
	 * A null value is written as (null) without quotes. Any other value is quoted through
	 * toString, so an empty string shows as "".
	 */
	void writeProperty(Entity entity, String propertyName, Object value) {
		if(value == null) {
			
			log.println(
				resourceTag + delimiter
				+ "PROPERTY" + delimiter
				+ entity.getEntityName() + delimiter
				+ propertyName + delimiter
				+ "(null)");
		} else {
			log.println(
				resourceTag + delimiter
				+ "PROPERTY" + delimiter
				+ entity.getEntityName() + delimiter
				+ propertyName + delimiter
				+ "\"" + value.toString() + "\"");
		}
	}

}
