/*
 * Reads an ASE scene text file line by line and turns its materials, grouped meshes, lights and
 * navpoint helpers into a SceneNode tree of TriGroups, plus separate light and waypoint lists.
 * write drives the parse. readToken pulls one line and returns its leading '*' keyword, or null
 * for a closing brace or any line without one. The block readers loop until that null, absorbing
 * extra nulls for nested blocks they have entered, while readInt, readFloat, readString and
 * nextToken take the rest of the current line from the shared tokenizer. Materials must be read
 * before any geometry object, because readMesh looks them up by the current material reference and
 * applyMaterials applies their UV tiling and offset. Once the file is read, convertGroup rebuilds
 * the hierarchy from rootGroup, and getNode returns it.
 */
package muse.editor.ase.reader;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.editor.block.LightObject;
import muse.editor.block.LocaleInfo;
import muse.editor.block.SceneNode;
import muse.editor.block.SceneObject;
import muse.editor.block.TriGroup;
import muse.editor.block.Triangle;
import muse.editor.block.WaypointInfo;
import muse.math.Matrix42;
import muse.math.Vector3;
import muse.util.DebugLog;
import muse.util.Log;

public class AseImporter implements SceneObject 
{
  /**
   * Returned by getBounds; it is created with the importer and never reassigned in this class.
   */
  private LocaleInfo options = new LocaleInfo();
  private File file;
  private DataInput input;
  
  /**
   * Tokenizer over the line last read by readToken. readInt, readFloat, readString and nextToken
   * take the remaining fields of that line from it, so they must run before the next readToken.
   */
  private StringTokenizer tokenizer;
  public  int             bitmapCount = 0;
  private String          line;
  /**
   * Incremented for every line read by readToken and skipBlock; used in log messages and as the
   * message of the exceptions thrown on parse errors.
   */
  private int             lineNumber  = 1;
  /**
   * Top-level materials in file order, filled by readMaterials. readMesh indexes it with
   * materialRef, so it must be set before any geometry object is parsed.
   */
  public TextureGroup[]   materials;
  public Vector           geometries;
  private SceneNode       result;
  /**
   * Root of the group tree: top-level groups and geometry objects are attached to it, and
   * convertGroup later turns it into the SceneNode result.
   */
  public AseGroup         rootGroup;
  public Vector           lights;
  /**
   * Material index from the last *MATERIAL_REF. It is kept across objects, so an object without
   * that keyword uses the previous object's material.
   */
  public int              materialRef = 0;
  private int             subMaterialCount = 0;
  private int             geomCount = 0;
  private String          currentLine;//last line read, checked for unknown blocks
  private Vector          waypoints = new Vector();
  /**
   * Running suffix for waypoint names, shared across all groups and not reset per group;
   * setMaterialIndex and getTypeCode set and read it.
   */
  private int             waypointIndex = 0;
  private int             waypointCount = 0;
  /**
   * Passed unchanged as the second argument of every WaypointInfo; nothing in this class writes to
   * it.
   */
  private float[]         position = {0f,0f,0f};
  
  // Scratch buffers reused for every face.
  int[][]   vertexIndices = new int[3][3];
  float[][] uvs = new float[3][3];
  Vector3   transform = new Vector3 ();

  /**
   * Only records the path; the file is opened by write.
   */
  public AseImporter(String filename) 
  {
    file = new File(filename);
  }

  /**
   * Parses the whole file and builds result. Each top-level keyword line dispatches to a block
   * reader, which returns after the closing brace of its block.
   */
  public void write ()
    throws IOException
  {
    String token        = null;
    AseGroup      group        = null;
    BrushData      geom         = null;
    LightObject   light        = null;

    try 
    {
      // input is also read by readToken and skipBlock, so it has to be open before any helper
      // runs.
      input = new DataInputStream(new FileInputStream(file));

      /*
       * List of geometry objects, and lights. These get collected by all
       * group objects encountered so that when the hierarchy is re-created, 
       * nodes will be able to reference these object lists.
       */
      geometries = new Vector(30);
      lights     = new Vector(30);
      rootGroup  = new AseGroup("ROOT");
  
      token = readToken ();
      while (token != null)
      {
        if (token.equals ("*3DSMAX_ASCIIEXPORT"))
        {
          // The version number follows the keyword on the same line, so readInt takes it from the
          // tokenizer set up by readToken.
          DebugLog.debugPrint ("MAX ASCII EXPORT Version : " + readInt ());
        }
        else if (token.equals ("*COMMENT"))
        {
          // Ignore this block.
        }
        else if (token.equals ("*CAMERAOBJECT"))
        {
          // Camera and scene blocks are not imported; skipBlock consumes lines up to the matching
          // closing brace.
          skipBlock ();
        }
        else if (token.equals ("*SCENE")) 
        {
          skipBlock();
        }
        else if (token.equals ("*MATERIAL_LIST"))
        {
          readMaterials ();
          DebugLog.debugPrint ("\nThere are " + materials.length + " main materials");
          DebugLog.debugPrint ("There are " + subMaterialCount + " sub materials");
          // readMaterials returns after the closing brace of the last material, so this extra read
          // consumes the closing brace of the material list itself before the normal read below.
          token = readToken ();
        }
        
        else if (token.equals ("*GROUP"))
        {
          // Groups nested inside this group are attached by readGroup itself; only the outermost
          // group is attached to rootGroup here.
          group = readGroup ();
          
          if (group != null)
          {
            rootGroup.addChild (group);
            DebugLog.debugPrint ("\nAdding group " + group.name + " to group " + rootGroup.name);
          }
        }
        
        else if (token.equals ("*GEOMOBJECT"))
        {
          // A top-level geometry object, not necessarily part of a group.
          geomCount++;
          
          // readMesh returns null when the object has no texture faces or has a material ID
          // outside its material. Such objects are counted in geomCount but not kept.
          geom = readMesh ();
          if (geom != null)
          {
            geometries.addElement (geom);
            rootGroup.addBrush (geom);
          }
        }
        
        else if (token.equals ("*LIGHTOBJECT"))
        {
          light = readLight ();
          if (light != null)
          {
            // Lights are collected only in this list and take no part in the SceneNode tree.
            lights.addElement (light);
          }
        }
        // Get the next token. If we get an error, print it, and ignore it.
        token = readToken ();
        // A null token means a closing brace, a blank line, a non-keyword line or end of file. The
        // loop ends only when two reads in a row give null; at end of file the second read also
        // returns null.
        if (token == null)
        {
          try
          {
            token = readToken ();
          }
          catch (Exception ex)
          {
            // An exception from this second read ends the loop instead of aborting the import.
            token = null;
            DebugLog.warnWithException ("Token error at line " + lineNumber, ex);
          }
        }
      }
      ((DataInputStream)input).close ();
    }
    
    // Close the file and re-throw with the line number where reading failed.
    catch (IOException ex)
    {
      DebugLog.warnWithException ("Error reading line " + lineNumber, ex);
      ((DataInputStream)input).close ();
      // The new exception carries only the line number as its message, so callers see where
      // parsing stopped but not the original cause.
      throw new IOException (Integer.toString (lineNumber));
    }

    catch (ArrayIndexOutOfBoundsException ex)
    {
      DebugLog.warnWithException ("Error SUBMATERIAL not supported within another SUBMATERIAL at line: " + lineNumber, ex);
      ((DataInputStream)input).close ();
      // Any array index error during parsing lands here, including a vertex or face number beyond
      // its declared count. The message blames a nested sub-material, and the rethrown exception
      // carries only the line number.
      throw new ArrayIndexOutOfBoundsException (Integer.toString (lineNumber));
    }
    
    // Re-create SceneNode hierarchy from the groups we have imported.
    result = convertGroup (rootGroup);

    // Report on what we found when importing the ASE file.
    DebugLog.debugPrint ("\nImported " + geometries.size () + " (out of a possible " + geomCount + ") Geometry Objects.");
    DebugLog.debugPrint ("\nImported " + lights.size     () + " Light Objects.");
    DebugLog.debugPrint ("\nImported " + waypoints.size  () + " of " + waypointCount + " possible Waypoints.");
    DebugLog.debugPrint ("\nEnd of ASE import reading.");
  }

  /**
   * Recursively converts a group and its subgroups into a SceneNode tree.
   */
  private SceneNode convertGroup(AseGroup group) 
  {
    SceneNode  node;
    int           numChildren = 0;
    int           count = 0;

    // Each brush becomes one TriGroup in node.groups and each child AseGroup becomes a SceneNode
    // in node.children, both in list order. A group with a null list leaves the matching node
    // array unassigned here.
    node = new SceneNode (group.name);
    
    if (group.brushes != null)
    {
      count = group.brushes.size ();
      node.groups = new TriGroup[count];
      for (int t = 0; t < count; t++)
      {
        node.groups[t] = convertMesh ((BrushData)group.brushes.elementAt (t));
        DebugLog.debugPrint ("Trigroup " + node.groups[t].name + " added to group " + node.name);
      }
    }

    if (group.children != null)
    {
      numChildren = group.children.size ();
      node.children = new SceneNode[numChildren];
      for (int t = 0; t < numChildren; t++)
      {
        node.children[t] = convertGroup((AseGroup)group.children.elementAt (t));
      }
    }
    DebugLog.debugPrint ("Level " + group.name + " has " + count + " trigroups and " + numChildren + " subgroups");
  
    return node;
  }

  /**
   * Copy data to an in-memory block.
   */
  private TriGroup convertMesh(BrushData geom) 
  {
    TriGroup tobj;

    // Builds one Triangle per face (yOffset holds the *MESH_NUMFACES count). It reads positions
    // through indices and, when present, texture coordinates through faces and vertex colours
    // through edges.
    tobj = new TriGroup();
    tobj.name       = sanitize (geom.textureName);
    Triangle tri;	
    for (int face = 0 ; face < geom.yOffset ; face++)
    {
    	tri = new Triangle();
    	// each triangle takes its group's collision flag, as TriGroup.read gives it
    	tri.collisionEnabled = tobj.isCollisionEnabled();
    	// Coordinates are rounded to the nearest integer before rotation, e.g. 12.6 becomes 13 and
    	// -0.5 becomes 0.
    	vertexIndices [0][0] = (int) java.lang.Math.round(geom.vertices [geom.indices[face][0]][0]);
    	vertexIndices [0][1] = (int) java.lang.Math.round(geom.vertices [geom.indices[face][0]][1]);
    	vertexIndices [0][2] = (int) java.lang.Math.round(geom.vertices [geom.indices[face][0]][2]);
    	
    	vertexIndices [1][0] = (int) java.lang.Math.round(geom.vertices [geom.indices[face][1]][0]);
    	vertexIndices [1][1] = (int) java.lang.Math.round(geom.vertices [geom.indices[face][1]][1]);
    	vertexIndices [1][2] = (int) java.lang.Math.round(geom.vertices [geom.indices[face][1]][2]);
    	
    	vertexIndices [2][0] = (int) java.lang.Math.round(geom.vertices [geom.indices[face][2]][0]);
    	vertexIndices [2][1] = (int) java.lang.Math.round(geom.vertices [geom.indices[face][2]][1]);
    	vertexIndices [2][2] = (int) java.lang.Math.round(geom.vertices [geom.indices[face][2]][2]);
    	
    	// Each corner is loaded into the shared Vector3, rotated with rotateX(-90f) and written
    	// back as ints into the same row, so the rotated values replace the rounded ones before
    	// setVertexIndices.
    	transform.set (vertexIndices [0]);
      transform.rotateX (-90f);
      transform.toInts (vertexIndices [0]);
      transform.set (vertexIndices [1]);
      transform.rotateX (-90f);
      transform.toInts (vertexIndices [1]);
      transform.set (vertexIndices [2]);
      transform.rotateX (-90f);
      transform.toInts (vertexIndices [2]);
    	
    	tri.setVertexIndices (vertexIndices);
    	
    	// Set the texture coords if geom.rotation != 0
    	if (geom.rotation != 0)
    	{	
    		// rotation holds the texture vertex count left by readMesh and reindexFaces. Only the
    		// U and V columns of the shared uvs buffer are filled here.
    		uvs [0][0] = (float)geom.normals[geom.faces[face][0]][0];
    		uvs [0][1] = (float)geom.normals[geom.faces[face][0]][1];
    		uvs [1][0] = (float)geom.normals[geom.faces[face][1]][0];
    		uvs [1][1] = (float)geom.normals[geom.faces[face][1]][1];
    		uvs [2][0] = (float)geom.normals[geom.faces[face][2]][0];
    		uvs [2][1] = (float)geom.normals[geom.faces[face][2]][1];
    		tri.setTexCoords (uvs);
    	}

    	// Set the vertex colours if geom.flags != 0
    	if (geom.flags != 0)
    	{
    		// flags holds the *MESH_NUMCVERTEX count. The same uvs buffer is reused for the three
    		// colour components of each corner, overwriting the coordinates just passed to
    		// setTexCoords.
    		uvs [0][0] = geom.planes[geom.edges[face][0]][0];
    		uvs [0][1] = geom.planes[geom.edges[face][0]][1];
    		uvs [0][2] = geom.planes[geom.edges[face][0]][2];
    		uvs [1][0] = geom.planes[geom.edges[face][1]][0];
    		uvs [1][1] = geom.planes[geom.edges[face][1]][1];
    		uvs [1][2] = geom.planes[geom.edges[face][1]][2];
    		uvs [2][0] = geom.planes[geom.edges[face][2]][0];
    		uvs [2][1] = geom.planes[geom.edges[face][2]][1];
    		uvs [2][2] = geom.planes[geom.edges[face][2]][2];
    		tri.setVertexColours (uvs);
    	}

    	// All vertices of a triangle have the same texture.
      tri.textureName = geom.textureSet.textures [geom.indices[face][3]].material;
        
      // The fourth column of indices is the face's material ID, which picks the sub-material of
      // the object's material; when that sub-material's bitmap name is null, the placeholder below
      // is used.
      if (tri.textureName == null)
      {
        Log.logWarningTagged ("assembler", "ASE - importFile(): Material has no bitmap name! GeomObject: " + geom.textureName + 
        		" Material: " + geom.textureSet.name + " subMaterial: " + geom.textureSet.textures[geom.indices[face][3]].name);
        tri.textureName = "noicon.jpg";
      }
        
      // A name that is empty or only spaces is kept, but it is logged with a stack trace so the
      // face can be traced.
      if (tri.textureName.trim ().length () == 0)
      {
        DebugLog.warnWithException ("Face " + face + " of object [" + geom.textureName + "] does not have a texture.  Most likely, there is a problem with materials/sub-materials.", new Throwable ());
      }

			// Add the triangle we've just constructed to the vector of triangles.
			tobj.triangles.add (tri);
			
    }
    
    return tobj;
  }

  /**
   * Returns the result of the graph conversion/import process.
   */
  public SceneNode getNode ()
  {
    // Null until write has finished without an exception.
    return result;
  }

  public String getName()
  {
    return "ASE Import";
  }

  public Vector getLights ()
  {
    return null;
  }

  public Vector getTriGroups ()
  {
    return lights;
  }

  public LocaleInfo getBounds()
  {
    return options;
  }

  public Vector getMaterials()
  {
    return null;
  }

  public Vector getPolygons ()
  {
    // The WaypointInfo entries built by readGroup from navpoint helpers.
    return waypoints;
  }
  
  /**
   * Reads one *GROUP block, named by the quoted string on the keyword line, and recurses for
   * nested groups. It returns at the group's closing brace, because every nested block is fully
   * consumed by its own reader or by skipBlock.
   */
  private AseGroup readGroup() throws IOException
  {
    AseGroup      group = null;
    AseGroup      child =  null;
    String        token;
    BrushData      geom;

    group = new AseGroup (sanitize (readString ()));

    DebugLog.debugPrint ("Importing group " + group.name);

    token = readToken ();
    while (token != null)
    {
      if (token.equals ("*GROUP"))
      {
        child = readGroup ();
        if (child != null)
        {
          group.addChild (child);
          DebugLog.debugPrint ("\nAdding group " + child.name + " to group " + group.name);
        }
      }
      
      else if (token.equals ("*GEOMOBJECT"))
      {
        geomCount++;
        geom = readMesh ();
        if (geom != null)
        {
          geometries.addElement (geom);
          group.addBrush (geom);
        }
      }
      
      else if (token.equals ("*HELPEROBJECT"))
      {
        // readWaypoint returns null for helpers that are not navpoints; these are dropped without
        // using up a name index.
        Coords way = readWaypoint ();
        if (way != null)
        {
          waypointIndex++;
          waypointCount++;
          // Names come from the enclosing group plus the running index, e.g. the third waypoint
          // overall, found inside group Hall, becomes Hall_0003 even if the first two were in
          // other groups.
          WaypointInfo p = new WaypointInfo (way.positions, position, waypointName (group.name, waypointIndex));
          p.setCellName (group.name);
          waypoints.add (p);
          DebugLog.debugPrint ("Found waypoint: " + way.name + " renaming to : "+ p.getName4 () + " pos: " + way.positions [0] + ", " + way.positions [1] + ", " +  way.positions [2] + " group: " + group.name);
        }
      }
      else
      {
        // Any other keyword, such as the group's transform block, is treated as opening a brace
        // block and skipped to its matching brace.
        skipBlock ();
      }
      token = readToken ();
    }
    return group;
  }
  
  /**
   * Appends the index to the base name, padded with zeros to four digits
   * (e.g. name_0007).
   */
  private String waypointName (String baseName, int index)
  {
    // Examples: 5 gives _0005, 42 gives _0042, 999 gives _0999, and 12345 gives _12345 with
    // nothing cut off.
    if (index > 999)
    {
      return baseName + "_" + index;
    }
    if (index > 99)
    {
      return baseName + "_0" + index;
    }
    if (index > 9)
    {
      return baseName + "_00" + index;
    }
    return baseName + "_000" + index;
  }

  /**
   * Reads a geometry object ("*GEOMOBJECT" keyword): its vertices, faces,
   * texture vertices and faces, and vertex colours. Returns null if the
   * object cannot be imported.
   */
  private BrushData readMesh() throws IOException 
  {
    String			token;
    boolean			inBlock;
    boolean			inList;
    BrushData		geom;
    int				  vertex;
    int				  normal;
    int				  face;
    int				  tface;
    int				  plane;
    int				  edge;

    // Counts and arrays are kept in BrushData fields: xOffset and vertices for positions, yOffset
    // and indices for faces, rotation and normals for texture vertices, layer and faces for
    // texture faces, flags and planes for vertex colours, and mode and edges for colour faces.
    geom = new BrushData();
    
    // inBlock and inList let the loop step past the closing brace of a transform or mesh block and
    // of a list. The object's own closing brace, met with both flags cleared, ends the loop.
    inBlock = false;
    inList  = false;
    
    token = readToken ();
    
    while (token != null)
    {
      if (token.equals ("*NODE_NAME"))
      {
        geom.textureName = sanitize (readString ());
        System.out.print (".");
      }
      
      else if (token.equals ("*MATERIAL_REF"))
      {
        // Stored in the shared field, not in geom; it is read after the loop to pick the object's
        // material.
        materialRef = readInt ();
      }
      
      else if (token.equals ("*NODE_TM"))
      {
        inBlock = true;
      }
      
      else if (token.equals ("*MESH"))
      {
        inBlock = true;
      }
      
      else if (token.equals ("*MESH_NUMVERTEX"))
      {
        geom.xOffset = readInt ();
        // Arrays are sized from the declared counts, so each count keyword must come before its
        // list, and an entry number at or beyond the count throws ArrayIndexOutOfBoundsException.
        geom.vertices = new double[geom.xOffset][3];
      }
      
      else if (token.equals ("*MESH_NUMFACES"))
      {
        geom.yOffset = readInt ();
        geom.indices = new int[geom.yOffset][4];
      }
      
      else if (token.equals ("*MESH_VERTEX_LIST"))
      {
        inList = true;
      }

      else if (token.equals ("*MESH_VERTEX"))
      {
        vertex = readInt ();
        geom.vertices[vertex][0] = readFloat ();
        geom.vertices[vertex][1] = readFloat ();
        geom.vertices[vertex][2] = readFloat ();
      }

      else if (token.equals ("*MESH_FACE_LIST"))
      {
        inList = true;
      }

      else if (token.equals ("*MESH_FACE"))
      {
        // A face line reads like *MESH_FACE 0: A: 0 B: 1 C: 2 AB: 1 BC: 1 CA: 0 *MESH_SMOOTHING 1
        // *MESH_MTLID 0. readInt drops the trailing colon of each number, and nextToken discards
        // each label.
        face = readInt();
        nextToken(); //skip A label
        geom.indices[face][0] = readInt();
        nextToken();//skip B label
        geom.indices[face][1] = readInt ();
        nextToken();//skip C label
        geom.indices[face][2] = readInt ();
        nextToken();//skip AB
        readInt();//ab
        nextToken();//skip BC
        readInt();//bc
        nextToken();//skip CA
        readInt();//ca
        // Skips the keyword after the CA value, normally the smoothing keyword.
        nextToken();
        // Optional value; if present, skip the label after it.
			  boolean isAB = false;
			  try
			  {
				  // If the smoothing value parses, the next token is the material keyword and is
				  // skipped. If it does not, the failing token has already been consumed, so the
				  // material ID follows directly.
				  readInt();
     	  }
			  catch (Exception e)
			  {
				  isAB = true;
			  }
			  if (!isAB) nextToken();
			  
			  int matID;
			  try
			  {
				  // If this read hits a keyword or a non-integer, that token is consumed and the
				  // retry in the catch reads the next one. For example, a smoothing list 1,2
				  // leaves *MESH_MTLID here; the read fails on it and the retry gets the ID.
				  matID = readInt ();
			  }
			  catch (Exception e)
			  {
				  matID = readInt ();
			  }
			  
			  // convertMesh and applyMaterials use this material ID to pick a sub-material.
			  geom.indices[face][3] = matID;
      }

      else if (token.equals ("*MESH_NUMTVERTEX"))
      {
        geom.rotation = readInt ();//numTexVertex
        geom.normals = new double[geom.rotation][2];
      }

      else if (token.equals ("*MESH_TVERTLIST"))
      {
        inList = true;
      }

      else if (token.equals ("*MESH_TVERT"))
      {
        // The third (W) coordinate is read and discarded.
        normal = readInt ();
        geom.normals[normal][0] = readFloat ();//U value
        geom.normals[normal][1] = readFloat (); //V value
        readFloat ();
      }

      else if (token.equals ("*MESH_NUMTVFACES"))
      {
        geom.layer = readInt ();
        geom.faces = new int[geom.layer][3];
      }

      else if (token.equals ("*MESH_TFACELIST"))
      {
        inList = true;
      }

      else if (token.equals ("*MESH_TFACE"))
      {
        tface = readInt ();
        geom.faces[tface][0] = readInt ();//a value of the face
        geom.faces[tface][1] = readInt ();//b
        geom.faces[tface][2] = readInt ();//c
      }

      else if (token.equals ("*MESH_NORMALS"))
      {
        skipBlock ();
      }
      else if (token.equals ("*MESH_ANIMATION"))
      {
        DebugLog.debugPrint (" got a mesh_animaiton");
        skipBlock ();
      }
      else if (token.equals ("*MESH_NUMCVERTEX"))
      {
      	geom.flags = readInt ();
        geom.planes = new float[geom.flags][3];
      }
      
      else if (token.equals ("*MESH_CVERTLIST"))
      {
 	      inList = true;
      }
      
      else if (token.equals ("*MESH_VERTCOL"))
      {
      	plane = readInt ();
      	geom.planes[plane][0] = (float)readFloat ();
      	geom.planes[plane][1] = (float)readFloat ();
      	geom.planes[plane][2] = (float)readFloat ();
      }

      else if (token.equals ("*MESH_NUMCVFACES"))
      {
        geom.mode = readInt();
        geom.edges = new int[geom.mode][3];
      }
      
      else if (token.equals ("*MESH_CFACELIST"))
      {
        inList = true;
      }

      else if (token.equals ("*MESH_CFACE"))
      {
      	edge = readInt ();
      	geom.edges[edge][0] = readInt ();
      	geom.edges[edge][1] = readInt ();
      	geom.edges[edge][2] = readInt ();
      }

      else if (currentLine.indexOf ("{") != -1)
      {
        DebugLog.debugPrint ("Ignoring unknow block [" + token + "] in object " + geom.textureName);
        skipBlock ();
      }

      token = readToken();
      // Both checks can fire in one pass, so a list and its enclosing block that close on
      // consecutive lines are absorbed together.
      if ((token == null) && inList)
      {
        inList = false;
        token = readToken();
      }
      if ((token == null) && inBlock)
      {
        inBlock = false;
        token = readToken();
      }
    }
    
    // This is the index of the material used by a 3D Object.
    geom.textureSet = materials[materialRef];
    
    // Must run before applyMaterials, so that applying tiling and offset face by face changes each
    // texture coordinate once rather than once per face sharing it.
    reindexFaces (geom);
    
    if (!applyMaterials (geom))
    {
      // Objects without texture faces, or with a material ID outside the sub-material list, are
      // dropped here.
      return null;
    }

    return geom;
  }

  /**
   * Gives every texture face its own three texture vertices, so texture
   * coordinates are no longer shared between faces.
   */
  private void reindexFaces (BrushData geom) 
  {
    int faceCount = geom.yOffset * 3;
    boolean[] vertUsed = new boolean[faceCount];
    // One new entry per corner of each texture face: face i's corners go to slots 3i, 3i+1 and
    // 3i+2. For example, face 2 with texture vertices (5, 7, 5) gets slots 6, 7 and 8, holding
    // copies of vertices 5, 7 and 5.
    double[][] uvs = new double[geom.layer * 3][2];
    
    for (int i = 0; i < geom.layer; i++) 
    {
      for (int j = 0; j < 3; j++) 
      {
        uvs[(i * 3) + j][0] = geom.normals[geom.faces[i][j]][0];
        uvs[(i * 3) + j][1] = geom.normals[geom.faces[i][j]][1];
        
        geom.faces[i][j] = (i * 3) + j;
      }
    }
    
    geom.normals  = uvs;
    // The count is updated to match, so an object with no texture faces ends with a count of zero
    // and is rejected by applyMaterials.
    geom.rotation = uvs.length;
  }

  /**
   * Reads the *MATERIAL_LIST block into materials. The count line sizes the array; then each
   * *MATERIAL is read in file order, either as a single Standard material or as a list of
   * sub-materials, until its closing brace.
   */
  private void readMaterials() throws IOException
  {
    String token;
    int index;

    token = readToken ();
    
    if (!token.equals ("*MATERIAL_COUNT"))
    {
      DebugLog.debugPrint ("");
      DebugLog.debugObjectMessage (this,"readMaterials","Was expecting '*MATERIAL_COUNT'. Got : " + token + " at linenum " + "" + lineNumber);
      throw new IOException ("Wrong token");
    }
    materials = new TextureGroup[readInt ()];
    
    for (int m = 0; m < materials.length; m++)
    {
      DebugLog.debugObjectMessage (this, "readMaterials", "CURRENT MATERIAL: " + m);
      // Skip lines without a token until the next material tag.
      do
      {
        // readToken returns null for blank lines and braces, so these are passed over until the
        // next keyword line.
        token = readToken();
      }
      while (token == null);

      if (!token.equals ("*MATERIAL"))
      {
        DebugLog.debugPrint ("");
        DebugLog.debugPrint ("Was expecting '*MATERIAL'. Got : " + token + " at linenum " + lineNumber);
        throw new IOException ("Wrong token");
      }
      
      materials [m] = new TextureGroup ();
      // Discards the material number on the *MATERIAL line; entries are stored by their position
      // in the file instead.
      readInt ();

      for (token = readToken(); token != null; token = readToken()) 
      {
        if (token.equals ("*MATERIAL_NAME"))
        {
          materials [m].name = sanitize (readString ());
          System.out.print ("|");
          DebugLog.debugObjectMessage (this, "readMaterials", "Material: " + materials [m].name);
        }
        
        else if (token.equals ("*MATERIAL_CLASS"))
        {
          token = readString ();
          if (token.equals ("Standard"))
          {
            // A Standard material keeps its own data as one sub-material. readSubMaterial reads up
            // to the material's closing brace, which is why the loop breaks here instead of
            // reading further.
            materials [m].textures = new TexProps[1];
            materials [m].textures[0] = readSubMaterial ();
            // The sub-material takes the material's name, so *MATERIAL_NAME must come before
            // *MATERIAL_CLASS.
            materials [m].textures[0].name = sanitize (materials [m].name);
            break;
          }
        }
        
        else if (token.equals ("*NUMSUBMTLS"))
        {
          materials[m].textures = new TexProps[readInt ()];
          DebugLog.debugObjectMessage (this, "readMaterials", "Number of SubMaterial : " + materials[m].textures.length);
        }
        
        else if (token.equals ("*SUBMATERIAL"))
        {
          index = readInt ();
          DebugLog.debugObjectMessage (this, "readMaterials", "Reading SubMaterial : " + index);
          // The index comes from the file, so sub-materials may appear in any order. An index at
          // or beyond the *NUMSUBMTLS count throws ArrayIndexOutOfBoundsException.
          materials[m].textures[index] = readSubMaterial ();
        }
      }
    }
  } 

  /**
   * Reads one sub-material up to its closing brace, keeping the name, bitmap file name, map name
   * and UV offset and tiling. The keywords of nested *SUBMATERIAL blocks are read by this same
   * loop, which only counts their braces so it can pass over them.
   */
  private TexProps readSubMaterial () throws IOException
	{
    TexProps ss = new TexProps();
	  boolean		inBlock = false;
	  boolean		inList = false;
	  String			token;
    int           subMaterialLoop = 0;
    
    subMaterialCount++;

	  token = readToken ();
	  while (token != null)
	  {
		  if (token.equals ("*MATERIAL_NAME"))
		  {
		    ss.name = sanitize (readString ());
		  }
 		  
		  else if ((token.equals ("*MAP_DIFFUSE")) || 
                 (token.equals ("*MAP_AMBIENT")))
		  {
		    // The diffuse and ambient map blocks are entered rather than skipped, so their bitmap
		    // and UV keywords are read; inBlock absorbs their closing brace.
		    inBlock = true;
		  } 
		  
		  else if (token.equals ("*MAP_SPECULAR"))
		  {
		    skipBlock ();
		  }
		  
		  else if (token.equals ("*MAP_OPACITY"))
		  {
		    skipBlock ();
		  }
		  
		  else if (token.equals ("*MAP_BUMP"))
		  {
		    skipBlock ();
		  }
		  
		  else if (token.equals ("*MAP_NAME"))
		  {
		    ss.path = sanitize (readString ());
  		}
		  
		  else if (token.equals ("*BITMAP"))
		  {
		    ss.material = readString ();
		    bitmapCount++;
		    
  		  // Here we strip off the full path and just get the actual texture name.
		    if (ss.material.indexOf ("\\") != -1)
		    {
				  // Keeps only the file name after the last backslash, e.g. C:\maps\wall.jpg
				  // becomes wall.jpg.
				  ss.material = ss.material.substring (ss.material.lastIndexOf ("\\")+1);
		    }
		  }
		  
		  else if (token.equals ("*UVW_U_OFFSET")) 
		  {
		    // The U and V offsets go into scaleX and scaleY, and the tilings into shiftX and
		    // shiftY; applyMaterials multiplies by the tiling and then adds the offset.
		    ss.scaleX = readFloat ();
		  }
		  
		  else if (token.equals ("*UVW_V_OFFSET"))
		  {
		    ss.scaleY = readFloat ();
		  }
		  
		  else if (token.equals ("*UVW_U_TILING"))
		  {
		    ss.shiftX  = readFloat ();
		  }
		  
		  else if (token.equals ("*UVW_V_TILING"))
		  {
		    ss.shiftY  = readFloat ();
		  }
      
      else if (token.equals("*SUBMATERIAL")) 
      {
        subMaterialLoop++;
      }

      token = readToken ();
      
      if ((token == null) && inBlock)
      {
	      inBlock = false;
	      token = readToken ();
      }
      
      else if (inList)
      {
	      inList = false;
	      token = readToken ();
      }
      
      // Rollout from a potential submaterial loop.
      while ((token == null) && (subMaterialLoop > 0))
      {
        subMaterialLoop--;
        token = readToken ();
      }
      
	  }
	  return  ss;
  }
  
  /**
   * Reads a *LIGHTOBJECT block into a LightObject, then rotates its position about X by -PI/2 with
   * a Matrix42.
   */
  private LightObject readLight() throws IOException
  {
    LightObject	light = new LightObject ();
    boolean			inBlock = false;
	  String 			token;

	  String      buf = "";

	  token = readToken();
	  
	  for (;;)
	  {
		  if (token == null) break;
		  
		  if (token.equals ("*NODE_NAME"))
		  {
		    light.name = sanitize (readString ());
        DebugLog.debugPrint ("Reading LightObject: " + light.name);
		  }
		  
		  else if (token.equals ("*LIGHT_TYPE"))
		  {
			  // The type word is not quoted, so nextToken reads it raw. Only Omni sets a type (1);
			  // other types leave the default and are logged.
			  buf = nextToken ();
			  if (buf.equals ("Omni"))
			  {
		  		light.type = 1;
			  }
			  else 
			  {
			    DebugLog.debugPrint ("Unknown light type: " + buf);
			  }
		  }
			  
			  else if (token.equals ("*NODE_TM"))
			  {
			    // NODE_TM, the exclude list and the settings block each set inBlock so their
			    // closing brace is absorbed; the light's own closing brace then ends the loop.
			    inBlock = true;
			  }
			  
			  else if (token.equals ("*TM_POS"))
			  {
			    light.position = new double [3];
			    light.position [0] = readFloat();
			    light.position [1] = readFloat();
			    light.position [2] = readFloat();
			  }
 			  
			  else if (token.equals ("*LIGHT_SHADOWS"))
			  {
			    buf = nextToken();
			    if (buf.equals ("Mapped"))
			    {
			      // Mapped gives 0 and Off gives 1; any other value leaves shadows unchanged.
			      light.shadows = 0;
			    }
			    else if (buf.equals ("Off"))
			    {
			      light.shadows = 1;
			    }
			  }
			  
			  else if (token.equals ("*LIGHT_EXCLUDED"))
			  {
			    light.addExcludedCell (sanitize (readString ()));
			  }
 			  
			  else if (token.equals ("*LIGHT_EXCLUDELIST"))
			  {
			    inBlock = true;
			  }
			  
			  else if (token.equals ("*LIGHT_SETTINGS"))
			  {
			    inBlock = true;
			  }
			  
			  else if (token.equals ("*LIGHT_COLOR"))
			  {
			    light.colour = new double[3];
			    light.colour[0] = readFloat();
			    light.colour[1] = readFloat();
			    light.colour[2] = readFloat();
			  }
 		  
			  else if (token.equals ("*LIGHT_INTENS"))
			  {
			    light.intensity  = readFloat();
			  }
			  
			  else if (token.equals ("*LIGHT_ATTNSTART"))
			  {
			    // Attenuation distances are rounded to whole units, e.g. 80.4 becomes 80.
			    light.near = (int)Math.round(readFloat());
			  }
			  
			  else if (token.equals ("*LIGHT_ATTNEND"))
			  {
			    light.far = (int)Math.round(readFloat());
			  }
			  

		  token = readToken();
		  if ((token == null) && inBlock) 
		  {
		    inBlock = false;
		    token = readToken ();
		  }
	  }
    
    // Uses the position read from *TM_POS; it is copied into floats, rotated and written back into
    // the same array.
    Matrix42 newLightTransform = new Matrix42 ();
    float[] transformedPos = new float [3];
    float[] lightPos = new float [3];
    lightPos [0] = (float)light.position [0];
    lightPos [1] = (float)light.position [1];
    lightPos [2] = (float)light.position [2];
    newLightTransform.setRotationXYZ ((float) -Math.PI / 2.0f, 0f, 0f);
    newLightTransform.transformFloats(lightPos, transformedPos);
    light.position [0] = transformedPos [0];
    light.position [1] = transformedPos [1];
    light.position [2] = transformedPos [2];
	  	  
	  return light;
  }
  
  /**
   * Reads a *HELPEROBJECT block and returns a Coords whose position from *TM_POS has been rotated
   * and raised, or null after consuming the whole block.
   */
  private Coords readWaypoint () throws IOException
  {
    Coords    way = null;
    boolean   inBlock = false;
    String    token;
    
    // Called for a "*HELPEROBJECT"; only nodes whose name contains
    // "navpoint_" become waypoints.
    token = readToken ();
    
    while (token != null)
    {
	  	// The transform block repeats *NODE_NAME, so the name is taken only outside it.
	  	if (!inBlock && token.equals ("*NODE_NAME"))
	  	{
	  		String name = sanitize (readString ());
	  		if (name.indexOf ("navpoint_") > -1)	  		
	  		{
		  		way = new Coords ();
		  		way.name = name;
	  		}
	  	}
	  	
	  	else if (token.equals ("*NODE_TM"))
	  	{
	  		inBlock = true;
	  	}
	  	
	  	else if (token.equals ("*TM_POS")) 
	  	{
	  		// Positions are read only once the node is known to be a waypoint, so *NODE_NAME must
	  		// come before *TM_POS.
	  		if (way != null)
	  		{
		  		way.positions = new float[3];
		  		way.positions[0] = (float)readFloat();
			  	way.positions[1] = (float)readFloat();
		  		way.positions[2] = (float)readFloat();
	  		}
	  	}
	  	
	  	token = readToken ();
	  	if ((token == null) && inBlock)
	  	{
	      inBlock = false;
	      token = readToken ();
	  	}
  	}
  	
  	if (way != null)
  	{
      // A navpoint without *TM_POS is returned with null positions and no transform.
      if (way.positions != null)
      {
        Matrix42 newLightTransform = new Matrix42 ();
        float[] transformedPos = new float [3];
        float[] airPos = new float [3];
        airPos [0] = way.positions [0];
        airPos [1] = way.positions [1];
        airPos [2] = way.positions [2];
        newLightTransform.setRotationXYZ ((float) -Math.PI / 2.0f, 0f, 0f);
        newLightTransform.transformFloats(airPos, transformedPos);
        way.positions [0] = transformedPos [0];
        way.positions [1] = transformedPos [1];
        way.positions [2] = transformedPos [2];
        // After the rotation, Y is raised by one unit, e.g. a rotated Y of 4.0 is stored as 5.0.
        way.positions [1] = way.positions [1] + 1f;
      }
  	}
    
    return way;
  }
  
  /**
   * Returns a token, or null on end of file, end of block, a blank line or
   * a line that does not start with a token.
   */
  private final String readToken() throws IOException 
  {
    String token;

    // Every call consumes exactly one line and replaces tokenizer, so any values the caller did
    // not read from the previous line are lost.
    line  = input.readLine ();
    currentLine = line;
    lineNumber++;
    
    if (line == null)
    {
      return null;
    }

    // Initialize the tokenizer for the current line.
    tokenizer = new StringTokenizer(line);
    
    try 
    {
      token = tokenizer.nextToken();
    }
    
    // Ignore a blank line.
    catch (NoSuchElementException ex)
    {
      DebugLog.debugPrint ("Error getting next token on line " + lineNumber + ". Could be a blank line?");
      return null;
    }
    
    // A closing brace is reported as null, which the block readers take as the end of the block
    // they are in.
    if (token.equals ("}"))
    {
      token = null;
    }

    else if ( ! token.startsWith("*"))
    {
      // A value where a token was expected; report it and treat it like the end of a block.
      DebugLog.debugObjectMessage (this,"readToken","Not a valid ase file! : Got a " + token + " as a ASE token on line : " + lineNumber);
      token = null;
    }

    return token;
  }
  
  /**
   * Reads an integer from the current line.
   */
  private int readInt () throws IOException 
  {
    // If the line has no more tokens, the tokenizer's NoSuchElementException is thrown here,
    // outside the try, and is not turned into an IOException.
    String buf = tokenizer.nextToken ();

    // Numbers may be followed by a ':', so strip it.
    buf = buf.replace (':', ' ');
    buf = buf.trim ();
    
    int value;

    // On a parse error, raise an exception with the current line number.
    try
    {
	    String number = buf;
	    // Everything from the first '#' on is dropped, e.g. 12#3 parses as 12.
	    int secondNumberIndex = buf.indexOf ('#');
	    
	    if (secondNumberIndex > -1)
	    {
		    number = buf.substring (0, secondNumberIndex);
		    DebugLog.debugPrint ("readInt: found number " + buf + " at line: " + lineNumber + ", converting to " + number);
	    }
	    
	    value = Integer.valueOf (number).intValue ();
    }
    catch (Exception ex)
    {
    	// Only the line number survives as the message; readMesh's face parsing catches this to
    	// retry on the next token.
    	throw new IOException (Integer.toString (lineNumber));
    }
    return value;
  }
  
  /**
   * Works like readInt but parses a double and does not strip a trailing colon, so a value like
   * 1.5: fails.
   */
  private double readFloat() throws IOException 
  {
    String  buf = tokenizer.nextToken();
    double value   = 0;
    
    // On a parse error, raise an exception with the current line number.
    try
    {
      String number = buf;
      int secondNumberIndex = buf.indexOf ('#');
      
      if (secondNumberIndex > -1)
      {
        number = buf.substring (0, secondNumberIndex);
        DebugLog.debugPrint ("readFloat: found number " + buf + " at line: " + lineNumber + ", converting to " + number);
      }
      
      value = Double.valueOf (number).doubleValue();
    }
    catch (Exception ex)
    {
      throw new IOException (Integer.toString (lineNumber));
    }
    
    return value;
  }

  /**
   * Read a string which is enclosed in double quotes. The string may
   * contain whitespace and so span several tokens.
   */
  private String readString() throws IOException 
  {
    String lastTokenFound = new String ();
    
    String tokenFound = tokenizer.nextToken ();

		// The first character, normally the opening quote, is dropped without being checked.
		tokenFound = tokenFound.substring (1, tokenFound.length ());

		if (tokenFound.endsWith ("\""))
		{
			// A one-word string ends here, e.g. "Box01" yields Box01.
			return tokenFound.substring (0, tokenFound.length () - 1);
		}
		else 
		{
	    // Following tokens are joined with single spaces until one ends with a quote, so a name
	    // with two inner spaces comes back with one. A missing closing quote on the line throws
	    // NoSuchElementException.
	    StringBuffer limit_SB = new StringBuffer(tokenFound).append (" ").append (tokenizer.nextToken ());
	    tokenFound = limit_SB.toString ();
			
			while (!tokenFound.endsWith ("\""))
			{
		    StringBuffer tokenFound_SB = new StringBuffer(tokenFound).append (" ").append (tokenizer.nextToken ());
		    tokenFound = tokenFound_SB.toString ();
			}
		}
		
		lastTokenFound = tokenFound.substring (0, tokenFound.length() - 1);
		
		return lastTokenFound;
  }

  /**
   * Returns the next token (without reading a line.)
   */
  private String nextToken() throws IOException
  {
    return tokenizer.nextToken();
  }

  /**
   * Skip an entire {} structure.
   */
  private void skipBlock() throws IOException 
  {
    // Starts at depth 1 because the caller's current line opened the block. Each later line only
    // checks whether a brace is present, so it changes depth by at most one, and a line holding
    // both braces leaves depth unchanged.
    int depth = 1;

    while (true) 
    {
      line = input.readLine ();
      currentLine = line;
      lineNumber++;
      
      if (line.indexOf ("{") != -1) 
      {
        depth++;
      }
      if (line.indexOf ("}") != -1) 
      {
        depth--;
      }

      if (depth == 0) 
      {
        break;
      }
    }
  }

  /**
   * Applies each face's sub-material tiling and offset to its texture
   * coordinates. Returns false if the object cannot be imported.
   */
  private boolean applyMaterials(BrushData face) 
  {
    // Used to help us in our exception handling.
    int v = 0;

    try 
    {
      // rotation is the texture vertex count left by reindexFaces; zero means the object has no
      // texture faces.
      if (face.rotation == 0)
      {
        DebugLog.debugPrint ("The \"" + face.textureName + "\" object has no materials, so will NOT be imported");
        return false;
      }
      
      // Walks every mesh face through its texture face, so the texture faces must cover all mesh
      // faces; a missing row or a material ID beyond the sub-material list throws and is caught
      // below. Each coordinate becomes value times tiling plus offset, e.g. u 0.5 with tiling 2
      // and offset 0.1 gives 1.1.
      for (v = 0; v < face.indices.length; v++)
      {
        for (int g = 0; g < 3; g++)
        {
          face.normals [face.faces[v][g]][0] *= face.textureSet.textures [face.indices[v][3]].shiftX;
          face.normals [face.faces[v][g]][1] *= face.textureSet.textures [face.indices[v][3]].shiftY;
          
          face.normals [face.faces[v][g]][0] += face.textureSet.textures [face.indices[v][3]].scaleX;
          face.normals [face.faces[v][g]][1] += face.textureSet.textures [face.indices[v][3]].scaleY;
        }
      }
    }
    
    catch (Exception ex)
    {
      Log.logWarningException ("Invalid material ID for object: " + face.textureName, ex);
      // v still holds the face that failed, so its material ID can be reported.
      DebugLog.debugPrint ("Invalid material ID is: " + face.indices[v][3]);
      DebugLog.debugPrint ("It will NOT be imported! - this might be caused by a 3ds max bug that causes the texture not to be mapped correctly.");
      return false;
    }

    return true;
  }

  /**
   * Imports the file named by the first argument; any exception, including one from a missing
   * argument, is only logged.
   */
  public static void main(String args[]) 
  {
    AseImporter importer = null;
    try 
    {
      importer = new AseImporter(args[0]);
      importer.write();
    }
    catch (Exception ex)
    {
      DebugLog.debugTrace ("static", "main", ex, "oppss...");
    }
  }

  /**
   * Replaces each space with an underscore, e.g. My Box becomes My_Box, and logs when anything
   * changed; a null token throws NullPointerException.
   */
  private String sanitize (String token)
  {
    String newToken = token.replace (' ', '_');
    if (!newToken.equals (token))
      Log.logInfoTagged ("worldAssembler", "ASEImport: converted blank(s) to '_' in object " + token + " at line: " + lineNumber);
      
    return newToken;
  }

  /**
   * Sets the running waypoint counter, so the next waypoint found takes index plus one, e.g. 5
   * makes it _0006.
   */
  public void setMaterialIndex (int index)
  {
    waypointIndex = index;
  }

  /**
   * Returns the running waypoint counter, which after write equals its starting value plus the
   * number of waypoints found.
   */
  public int getTypeCode ()
  {
    return waypointIndex;
  }
}
