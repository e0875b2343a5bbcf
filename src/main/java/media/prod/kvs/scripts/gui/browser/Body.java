/*
 * Holds one character body's skin and lets a browser cycle its look by swapping a single digit in
 * texture file names. loadMaterials finds the texture directory from the skin. MaterialGroup then
 * collects the non-default materials, scans that directory for the highest-numbered variant and
 * reads the current digit. next, previous and setIndex rewrite that digit in every collected
 * material's texture. The skin field must be set before loadMaterials or any look change, because
 * the inner class reads it directly.
 */
package media.prod.kvs.scripts.gui.browser;

import java.io.File;

import muse.util.DebugLog;
import muse.util.MediaLocation;
import muse.util.character.Material;
import muse.util.character.Skin;

class Body {

    private static String texturePath = MediaLocation.getMediaDir() + "/texture/";

    // the materials group, holding texture look and feel variations
    private MaterialGroup materialGroup = new MaterialGroup();

    // the ID of the skin for this body
    public String skinID;

    public String sex;

    public String name;

    //  this is the actual skin to use in the model
    public Skin skin;

    public String itemSkinID;

    // this is the actual item skin to use in the model
    public Skin itemSkin;
  
    public void getNextMaterial() {
	materialGroup.next();
    }
  
    public void getPreviousMaterial() {
	materialGroup.previous();
    }
  
    public void setLookNumber( int i ) {
	materialGroup.setIndex( i );
    }

    public int getLookNumber() {
	return materialGroup.getIndex();
    }
  
    public Skin getSkin()
    {
	return skin;
    }
  
    public String getName()
    {
	return skinID;
    }

    public void loadMaterials()
    {
	// Material 0's texture locates the directory, falling back to material 1 when it is null or
	// empty; only the parent directory of the resulting path is kept.
	Material m = skin.getMaterial(0);
	if (m.texture == null || m.texture.length() == 0)
	    m = skin.getMaterial(1);

	String str = texturePath + m.texture;

	File file = new File(str);
	String path = file.getParent();

	// reset must come first, because loadGroup appends to the index list and rescans the directory
	// only when lastTexture differs; clearing lastTexture forces the rescan.
	materialGroup.reset();
	materialGroup.loadGroup("*", path);
    }

    class MaterialGroup {
    
	/**
	 * These are the skin material indices of the grouped materials, filled up to count; the fixed
	 * array holds at most 100 entries.
	 */
	int[] materialIndices;
	int count;
	/**
	 * current is the variant digit in use, from 1 up to max, or -1 when the anchor texture has no
	 * digit there, which makes next, previous and setIndex do nothing.
	 */
	int current;
	int max;
	String lastTexture;

	MaterialGroup() {
	    materialIndices = new int[100];
	    reset(); 
	}
    
	public void reset() {
	    current = 0;
	    max = 0;
	    lastTexture = null;
	    count = 0;
	}

	// prefix: the prefix to group for. "Sleeves", "Trousers", with "*" for wildcard.
	// categoryPath: the directory holding the texture files
	public void loadGroup(String prefix, String categoryPath)
	{
	    boolean hasGroup = false;

	    int i;
	    int anchor = 0;
	    // Material 0 is skipped. Every later material that matches the prefix and is not named
	    // "default..." joins the group, and anchor ends as the last such index.
	    for (i = 1; i < skin.getMaterialCount(); i++)
		{
		    Material m = skin.getMaterial(i);
		    String name = m.name;
		    if ((prefix.equals("*") || name.startsWith(prefix)))
			{
			    if (!name.startsWith("default"))
				{
				    anchor = i;
				    materialIndices[count++] = anchor;
				    hasGroup = true;
				}
			}
		}
	
	    if (!hasGroup) // no such group in this model, so nothing to parse
		return;

	    if ((lastTexture == null) || (!lastTexture.equals(skin.getMaterial(anchor).texture)))
		{
		    lastTexture = skin.getMaterial(anchor).texture;

		    File categoryDir = new File(categoryPath);

		    String baseTextureName = null;
      
		    String[] filenames = null;
      
		    i = 0;
		    max = 0;

		    File baseTextureFile = new File(categoryPath + File.separator + lastTexture);
		    baseTextureName = baseTextureFile.getName().toLowerCase();
		    // prefixName is the lower-cased file name without its variant digit and extension:
		    // "shirt2.tga" has its dot at 6, so substring(0, 5) gives "shirt".
		    String prefixName = baseTextureName.substring(0, baseTextureName.lastIndexOf(".")-1);
		    try {      
			filenames = categoryDir.list();
	
			if (filenames != null) 
			    {
				for (i = 0; i <  filenames.length; i++) 
				    {
					// A file counts as a variant when it starts with prefixName and has exactly
					// five more characters, meaning one digit plus a four-character extension such
					// as "shirt3.tga"; max becomes the highest digit found.
					if (filenames[i].toLowerCase().startsWith(prefixName) && (filenames[i].toLowerCase().length() - 5) == prefixName.length())
					{
					    int index = parseIndex(filenames[i]);
					    if (index > max)
						max = index;
					}
				    }
			    }
		    } catch (Exception e) {
			DebugLog.fatalWithException("Exception while parsing file" + filenames[i], e);
		    }
		}
	
	    // Now parse the current global index XYZ for its group index number
	    current = parseIndex(skin.getMaterial(anchor).texture);

	}	

	/**
	 * Reads the single character before the last dot as a digit, so "shirt2.tga" gives 2 and a
	 * non-digit gives -1. Variant numbers are therefore limited to 0 through 9.
	 */
	private int parseIndex(String value)
	{
	    int index = value.lastIndexOf(".") - 1;
	    try
         	{
		    Integer i = Integer.valueOf(value.substring(index, index+1));
		    return i.intValue();
		}
	    catch (NumberFormatException ex)
		{
		    return -1;
		}	      
	}

	/**
	 * Replaces that same character with newIndex, so ("shirt2.tga", 3) gives "shirt3.tga"; a name
	 * with no digit there comes back unchanged.
	 */
	private String replaceIndex(String value, int newIndex)
	{
	    int index = value.lastIndexOf(".") - 1;
	    if (!Character.isDigit(value.charAt(index)))
		{
		    return value;
		    }
	    String replaced = value.substring(0,index) + newIndex;
	    return (replaced + value.substring(index + 1));
	}

	public void next()
	{
	    if (current != -1) {
		// Stepping wraps around: with max 3, next from 3 goes to 1, and previous from 1 goes to 3.
		current = (current == max) ? 1 : current + 1;
		applyIndex();
	    }
	}

	public void previous()
	{
	    DebugLog.debugPrint("previosu body part... cur=" + current);
	    if (current !=  -1) {
		current = (current == 1) ? max : current - 1;
		applyIndex();
	    }
	}

	// 1 is the first index, 2 the second, etc.
	public void setIndex(int ind)
	{
	    DebugLog.debugPrint("set index to " + ind + " cur=" + current + " this=" + Body.this);
	    // Values outside 1..max are ignored without error.
	    if ((current != -1) && (ind > 0) && (ind <= max))
		{
		    current = ind;
		    applyIndex();
		}
	}

	public int getIndex() { return current; }

	private void applyIndex()
	{
	    DebugLog.debugPrint("replacing index for all group " + current + " body=" + Body.this);
	    for (int i = 0; i < count; i++)
		{
		    skin.setMaterialTexture(materialIndices[i], replaceIndex(skin.getMaterial(materialIndices[i]).texture, current));
		}
	}
    }
}
