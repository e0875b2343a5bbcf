/*
 * Parses a brace-structured text scene, read line by line from a DataInput, into MeshObject
 * geometry, LightObject lights and an array of MaterialGroup materials. parseAse sends each
 * top-level keyword to readScene, readMaterials, readGeomObject or readLight. Each of these loops
 * until nextKeyword returns null, which happens on a closing brace, a blank line, a line not
 * starting with '*', or end of input. They take arguments from the tokenizer of the current line
 * through readInt, readFloat, readQuotedString and readToken, and skipBlock discards nested blocks
 * by counting braces. The material list must be read before any geometry object, because
 * readGeomObject looks materials up by index. Meshes lose faces with zero-length edges, get one
 * texture coordinate per face corner and are transformed by material tiling and offset; a mesh
 * that fails this is dropped.
 */
package muse.util.ase;

import java.io.DataInput;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.util.DebugLog;

public class AseReader
    {
    /**
     * Holds only the line most recently read by nextKeyword; every read helper consumes its tokens
     * in order, so a helper called after they run out throws NoSuchElementException.
     */
    private StringTokenizer tokenizer;
    /**
     * Line source given to parseAse; nextKeyword and skipBlock read from it with readLine.
     */
    private DataInput       reader;
    /**
     * Counts every *BITMAP entry met in any submaterial over the whole parse.
     */
    public  int             bitmapCount = 0;
    /**
     * Incremented for each line read and used in log and exception messages.
     */
    private int             lineNumber  = 0;
    /**
     * Filled by readMaterials; readGeomObject indexes it with materialIndex, so an object read
     * before it is set fails checkIndex with IOException.
     */
    public  MaterialGroup[] materials;
    public  Vector          geometry;
    public  Vector          lights; // our lights
    /**
     * Set by each *MATERIAL_REF and kept between objects, so an object with no reference of its
     * own reuses the previous object's value, starting from 0.
     */
    public  int             materialIndex = 0;
    /**
     * Counts readSubMaterial calls for the summary log.
     */
    private int             subMaterialCount = 0;
    private int             objectCount      = 0;
    private int             ticksPerFrame    = 0;
    /**
     * Raw text of the last line read; the block readers test it for '{' to decide whether an
     * unrecognised keyword opens a block that must be skipped.
     */
    private String          currentLine;
    /**
     * Scratch buffer that every isNonDegenerate call overwrites.
     */
    private double[]        vector           = new double[3];
    
    /**
     * Reads the whole input, fills materials, geometry and lights, and returns the geometry
     * vector; lights are reachable only through the public field.
     */
    public Vector parseAse(DataInput in) throws IOException
        {
        reader   = in;
        geometry = new Vector(30);
        lights   = new Vector(30);

        String token = nextKeyword();
        
        while (token != null) 
            {
            if (token.equals("*3DSMAX_ASCIIEXPORT"))
                {
                // The keyword's first argument is read as an int and only logged.
                DebugLog.debugPrint("MAX ASCII EXPORT Version : " + readInt());
                }
            else if (token.equals("*COMMENT"))
                {
                }
            else if (token.equals("*SCENE"))
                {
                readScene();
                }
            else if (token.equals("*MATERIAL_LIST"))
                {
                // The extra read below takes the line after the last material, normally the list's
                // closing brace, so the read at the end of the loop starts on the next top-level
                // keyword.
                readMaterials();

                DebugLog.debugPrint("\nThere are " + materials.length + " main materials");
                DebugLog.debugPrint("There are " + subMaterialCount + " sub materials");
                
                // advance the reader
                token = nextKeyword();
                }
            else if (token.equals("*GEOMOBJECT"))
                {
                // Counts every *GEOMOBJECT, including objects that are rejected, so the summary
                // can compare it with geometry.size().
                objectCount++;
                // A null mesh is one that applyMaterial rejected, and it is left out of geometry.
                MeshObject mesh = readGeomObject();
                if (mesh != null)
                    geometry.addElement(mesh);
            } 
            else if (token.equals("*LIGHTOBJECT"))
                {
                DebugLog.debugPrint("Reading in lightobject");
                LightObject light = readLight();
                if (light != null)
                    lights.addElement(light);
            } 
            else if (token.equals("*CAMERAOBJECT") || token.equals("*HELPEROBJECT"))
                {
                // Camera and helper blocks are discarded whole by brace counting.
                skipBlock();
                }
            else
                {
                }
            
            // A null here comes from a closing brace, a blank line, a non-keyword line or end of
            // input. One more read is tried, so parsing stops only when two reads in a row yield
            // null, as at end of input.
            token = nextKeyword();
            if (token == null)
               {
               try
                  {
                  DebugLog.debugPrint("line: " + lineNumber + "  Extra token read: " );
                  token = nextKeyword();
                  DebugLog.debugPrint(token);
                  }
               catch (Exception e)
                  {
                  // Any exception from the retry ends the loop instead of propagating.
                  token = null;
                  DebugLog.warnWithException("Unknown exception", e);
                  }
               }
            }
            
        DebugLog.debugPrint("\nThere are " + geometry.size() + " Geometry Objects that were imported ");
        DebugLog.debugPrint(  "out of a total of " + objectCount);

        DebugLog.debugPrint("\nThere are " + lights.size() + " Light Objects that were imported ");
        
        DebugLog.debugPrint("End of ASE import reading.");
        return geometry;
        }
    
    // handle the *GEOMOBJECT blocks
    private MeshObject readGeomObject() throws IOException
        {
        // Reads one object block up to its closing brace. The vertex, face, texture and colour
        // sections are read inline, and their list blocks are flagged so that their closing braces
        // do not end the object early.
        MeshObject mesh = new MeshObject();

        // Faces dropped so far; each later face's file index is shifted down by this so the kept
        // faces stay packed at the front of mesh.faces.
        int removedFaces    = 0;
        // Texture faces dropped so far, used to pack mesh.faceMaterials the same way.
        int removedTexFaces = 0;
        // Indexed by the file's face number, it marks faces dropped for a zero-length edge so that
        // the matching *MESH_TFACE entries are dropped too; it stays null until *MESH_NUMFACES.
        boolean[] removed = null;
        
        // Set by *NODE_TM and *MESH, whose contents are read here directly; it absorbs one closing
        // brace so that block's end does not end the object.
        boolean skip    = false;
        // Plays the same role for the vertex, face, texture and colour list blocks; it is checked
        // before skip, so a list's closing brace is absorbed first.
        boolean listRef = false;
        String  token   = nextKeyword();
 
        while (token != null) 
            {
            if      (token.equals("*NODE_NAME"    )) { mesh.name      = readQuotedString(); System.out.print(".");}
            else if (token.equals("*MATERIAL_REF" )) { materialIndex  = readInt(); } 
            else if (token.equals("*NODE_TM"      )) { skip           = true; } 
            else if (token.equals("*MESH"         )) { skip           = true; } 
            else if (token.equals("*MESH_NUMVERTEX")){ mesh.vertexCount       = readCount(); mesh.vertices        = new double[mesh.vertexCount][3];}
            else if (token.equals("*MESH_NUMFACES")) 
                { 
                mesh.faceCount  = readCount(); 
                // Column 3 holds the material ID, written only for faces that are kept.
                mesh.faces      = new int[mesh.faceCount][4];
                removed         = new boolean[mesh.faceCount];
                }
            else if (token.equals("*MESH_VERTEX_LIST")) { listRef = true; }
            else if (token.equals("*MESH_VERTEX")) 
                {
                int index                  = readInt();
                // Throws if *MESH_NUMVERTEX has not yet allocated the array or the index lies
                // outside it.
                checkIndex(index, mesh.vertices);
                mesh.vertices[index][0]    = readFloat();
                mesh.vertices[index][1]    = readFloat();
                mesh.vertices[index][2]    = readFloat();
                }
            else if (token.equals("*MESH_FACE_LIST")) { listRef = true; } 
            else if (token.equals("*MESH_FACE")) 
                {
                // File index minus faces dropped so far; e.g. if face 1 of faces 0..3 was dropped,
                // face 2 is stored at slot 1 and face 3 at slot 2.
                int index = readInt() - removedFaces;
                // The file index is checked against removed, the packed index against mesh.faces.
                checkIndex(index + removedFaces, removed);
                checkIndex(index, mesh.faces);

                // Skips the label before each vertex index; readInt strips colons from the number
                // itself.
                readToken();  
                
                mesh.faces[index][0] = readInt();
                readToken(); 
                mesh.faces[index][1] = readInt();
                readToken(); 
                mesh.faces[index][2] = readInt();

                // All three vertex indices must be valid before the vertices are looked up for the
                // edge tests.
                checkIndex(mesh.faces[index][0], mesh.vertices);
                checkIndex(mesh.faces[index][1], mesh.vertices);
                checkIndex(mesh.faces[index][2], mesh.vertices);

                boolean nonDegenerate01 = true;
                boolean nonDegenerate02 = true;

                // Only edges 0-1 and 0-2 are tested, and the second only when the first passes, so
                // each face logs at most one warning.
                nonDegenerate01 = isNonDegenerate(index, mesh.vertices[mesh.faces[index][0]], mesh.vertices[mesh.faces[index][1]]);
                if (nonDegenerate01)
                   nonDegenerate02 = isNonDegenerate(index, mesh.vertices[mesh.faces[index][0]], mesh.vertices[mesh.faces[index][2]]);

                // The three values that follow, each after a label, are read and discarded, and
                // the last readToken skips one more label.
                readToken();   readInt();
                readToken();   readInt();
                readToken();   readInt();
                readToken(); 

                // an optional number may come next; when it is there,
                // one more token follows it before the material ID
                boolean foundNumber = true;
                // A failed readInt has already consumed its token, so when no number is present
                // the label that would follow it is passed over as well and the material ID comes
                // next.
                try
                   {
                   readInt();
                   }
                catch (Exception e)
                   {
                   foundNumber = false;
                   }

                if (foundNumber)
                    readToken();

                int materialID;
                try
                   {
                   materialID = readInt();    // parse the material ID
                   }
                catch (Exception e)
                   {
                   // When the first token is not an int, the following token is read as the ID; a
                   // second failure leaves readGeomObject with IOException.
                   materialID = readInt();
                   }

                // keep the face only if neither edge is degenerate
                if (nonDegenerate01 && nonDegenerate02)
                   mesh.faces[index][3] = materialID;
                else
                   {
                   // faceCount shrinks but the array keeps its length, so entries past faceCount
                   // are not part of the mesh.
                   mesh.faceCount--;
                   removed[index+removedFaces] = true;  // remove on TCFACES  also
                   removedFaces++;
                   }
                } 
            
            else if (token.equals( "*MESH_NUMTVERTEX")) { mesh.texCoordCount = readCount(); mesh.texCoords      = new double[mesh.texCoordCount][2];}
            else if (token.equals(  "*MESH_TVERTLIST" )) listRef = true;
            else if (token.equals(     "*MESH_TVERT"  )) 
                {
                int index                 = readInt();
                checkIndex(index, mesh.texCoords);
                mesh.texCoords[index][0]  = readFloat();
                mesh.texCoords[index][1]  = readFloat();
                readFloat(); // third coordinate is ignored
                }
            else if (token.equals("*MESH_NUMTVFACES"))
                {
                // faceCountCopy counts texture faces and is lowered below for each one that
                // matches a dropped face.
                mesh.faceCountCopy  = readCount(); mesh.faceMaterials = new int[mesh.faceCountCopy][3];
                }
            else if (token.equals("*MESH_TFACELIST")) listRef = true;
            else if (token.equals(   "*MESH_TFACE" )) 
                {
                // Packed like mesh.faces by subtracting the texture faces dropped so far, and
                // tested against removed by file index, so *MESH_NUMFACES must come before the
                // texture faces.
                int index = readInt() - removedTexFaces;
                checkIndex(index + removedTexFaces, removed);

                if (!removed[index+removedTexFaces])
                    {
                    checkIndex(index, mesh.faceMaterials);
                    mesh.faceMaterials[index][0] = readInt(); 
                    mesh.faceMaterials[index][1] = readInt(); 
                    mesh.faceMaterials[index][2] = readInt();
                    }
                else
                    {
                    mesh.faceCountCopy--;
                    removedTexFaces++;
                    readInt(); readInt(); readInt();
                    }
                }
            
            else if (token.equals("*MESH_NORMALS")){ skipBlock();}
            
            else if (token.equals("*MESH_ANIMATION"))
                {
                DebugLog.debugPrint(" got a mesh_animaiton");
                skipBlock();
                }
                        
            // vertex colours
            else if (token.equals("*MESH_NUMCVERTEX")) { mesh.unknownCount     = readCount(); mesh.colors      = new float[mesh.unknownCount][3];}
            else if (token.equals( "*MESH_CVERTLIST" )) listRef                = true;
            else if (token.equals(     "*MESH_VERTCOL"  )) 
                {
                int index             = readInt();
                checkIndex(index, mesh.colors);
                mesh.colors[index][0] = (float)readFloat(); 
                mesh.colors[index][1] = (float)readFloat(); 
                mesh.colors[index][2] = (float)readFloat();
                }
            else if (token.equals("*MESH_NUMCVFACES")) { mesh.flagGroup     = readCount(); mesh.normals      = new int[mesh.flagGroup][3];}
            else if (token.equals("*MESH_CFACELIST" )) listRef                  = true;
            else if (token.equals(     "*MESH_CFACE"  )) 
                {
                int index             = readInt();
                checkIndex(index, mesh.normals);
                mesh.normals[index][0] = readInt(); 
                mesh.normals[index][1] = readInt(); 
                mesh.normals[index][2] = readInt();
                }
            else
                {
                // An unrecognised keyword whose line opens a block has the whole block skipped;
                // one without a brace is passed over together with its arguments.
                if (currentLine.indexOf("{") != -1)
                    {
                    // unknown block
                    DebugLog.debugPrint("Ignoring unknow block [" + token +"] in object " + mesh.name);
                    skipBlock();
                    }
                }

            // Closing braces of list blocks and of *NODE_TM or *MESH come back as null; each
            // pending flag absorbs one, so only a null with no flag left ends the object.
            token = nextKeyword();
            if (token == null && listRef)
                {
                listRef = false;
                token   = nextKeyword();
                }
                
            if (token == null && skip)
                {
                skip  = false;
                token = nextKeyword();
                }
            }
        
        // Uses the last *MATERIAL_REF seen, possibly from an earlier object; throws if no material
        // list was read or the index is out of range.
        checkIndex(materialIndex, materials);
        mesh.materialGroup = materials[materialIndex];

        // Every texture-face corner must name an existing texture vertex before compactTexVerts
        // copies from it.
        for (int i = 0; i < mesh.faceCountCopy; i++)
            {
            for (int j = 0; j < 3; j++)
                checkIndex(mesh.faceMaterials[i][j], mesh.texCoords);
            }
        
        compactTexVerts(mesh);
        
        // A rejected mesh is reported by returning null rather than by an exception.
        if (!applyMaterial(mesh))
            return null;
        
        return mesh;
        }
    
    /**
     * Replaces the shared texture-vertex list with one entry per texture-face corner, so changing
     * one corner in applyMaterial leaves other faces alone; face i corner j now points to entry
     * i*3+j, e.g. face 2 corner 1 to entry 7.
     */
    private void compactTexVerts(MeshObject mesh)
        {
        boolean[] status  = new boolean[mesh.faceCount*3];
        double[][] array  = new double[mesh.faceCountCopy*3][2];
        
        // give every face corner its own texture coordinate
        for (int i = 0; i < mesh.faceCountCopy; i++)
            {
            for (int j = 0; j < 3; j++)
                {
                array[i*3+j][0] = mesh.texCoords[mesh.faceMaterials[i][j]][0];
                array[i*3+j][1] = mesh.texCoords[mesh.faceMaterials[i][j]][1];
                mesh.faceMaterials[i][j] = i*3+j; // make a compact referencing scheme
                }
            }

        mesh.texCoords    = array;
        // The count becomes three times faceCountCopy, so it is zero when the object has no
        // texture faces.
        mesh.texCoordCount = array.length;
        }
        
    /**
     * Reads the scene block up to its closing brace and keeps only the ticks-per-frame value;
     * other scene keywords and their arguments are passed over.
     */
    private void readScene() throws IOException
        {
        String token = nextKeyword();
        while (token != null)
            {
            if (token.equals("*SCENE_TICKSPERFRAME"))
                {
                ticksPerFrame = readInt();
                }
            token = nextKeyword();
            }
        }
    
    /**
     * Reads the material list. A *MATERIAL_COUNT line must come first and each counted material
     * must start with *MATERIAL, otherwise IOException ends the parse. Each material becomes a
     * MaterialGroup whose list holds SubMaterial entries.
     */
    private void readMaterials() throws IOException
        {
        int numMaterials = 0;

        String token = nextKeyword();
        if (!token.equals("*MATERIAL_COUNT"))
            {
            DebugLog.debugPrint("");
            DebugLog.debugObjectMessage(this, "readMaterials", "Was expecting '*MATERIAL_COUNT'. Got : " + token + " at linenum " + lineNumber);
            throw new IOException("Wrong token");
            }

        // readCount rejects a negative count before the array is sized; a count of 0 gives an
        // empty array and reads no materials.
        materials = new MaterialGroup[readCount()];
        
        for (int i = 0; i < materials.length; i++)
            {
            DebugLog.debugObjectMessage(this, "readMaterials", "CURRENT MATERIAL: " + i);

            token = nextKeyword();
            if (!token.equals("*MATERIAL"))
                {
                DebugLog.debugPrint("");
                DebugLog.debugPrint("Was expecting '*MATERIAL'. Got : " + token + " at linenum " + lineNumber );
                throw new IOException("Wrong token");
                }

            materials[i] = new MaterialGroup();
            numMaterials = readInt();
            
            token = nextKeyword();

            // read the material's keywords; a Standard *MATERIAL_CLASS ends the material
            while (token != null)
               {
               if (token.equals("*MATERIAL_NAME"))
                  {
                  materials[i].name = readQuotedString();
                  System.out.print("|");
                  DebugLog.debugObjectMessage(this, "readMaterials", "Material: " + materials[i].name);
                  }
               
               else if (token.equals("*MATERIAL_CLASS"))
                  {
                  // only a Standard material is read here, other classes are passed over
                  if (readQuotedString().equals("Standard"))
                     {
                     // readSubMaterial reads the rest of this material up to its closing brace, so
                     // the loop must break here; another read would start on the next material's
                     // line and skip that material as an unknown block.
                     SubMaterial subMaterial = readSubMaterial();
                     // The entry takes the material's own name, overwriting any name
                     // readSubMaterial found.
                     subMaterial.name = materials[i].name;
                     materials[i].materials.add(subMaterial);
                     break;
                     }
                  }

               else if (token.equals("*NUMSUBMTLS"))
                  {
                  // Starts the submaterial list empty, so the size logged next is always 0.
                  materials[i].materials.clear();
                  DebugLog.debugObjectMessage(this, "readMaterials", "Number of SubMaterial : " + materials[i].materials.size());
                  }
               else if (token.equals("*SUBMATERIAL"))
                  {
                  System.out.print("-");
                  
                  // append at the end when the index in the file does not follow the list
                  int index = readInt();
                  // Only an index one below the current size is kept, which inserts before the
                  // last entry; any other value appends. E.g. with an empty list, index 0 gives
                  // 0+1 != 0, so the entry is appended at position 0.
                  if (index < 0 || index + 1 != materials[i].materials.size())
                     index = materials[i].materials.size();
    
                  DebugLog.debugObjectMessage(this, "readMaterials", "Reading SubMaterial : " + index);

                  SubMaterial subMaterial = readSubMaterial();
                  materials[i].materials.add(index, subMaterial);
                  }
               else if (currentLine.indexOf("{") != -1)
                  {
                  skipBlock();
                  }

               token = nextKeyword();
               }
            }
        }
    
    // handle the *MAP_XYZ and *SUBMATERIAL sub-blocks
    private SubMaterial readSubMaterial() throws IOException
        {
        // Reads one material or submaterial block up to its closing brace. Nested *SUBMATERIAL
        // blocks are read inline, so their fields overwrite the outer ones, and nestingDepth
        // counts the closing braces they still need.
        int nestingDepth = 0;
        subMaterialCount++;

        SubMaterial subMaterial = new SubMaterial();
        boolean     skip        = false;
        String      token       = nextKeyword();

        while (token != null) 
            {
            if      (token.equals("*MATERIAL_NAME"))  subMaterial.name     = readQuotedString();
            else if (token.equals("*MAP_DIFFUSE")) 
                {
                // Diffuse and ambient map contents are read inline, so their map name, bitmap and
                // UV values fill this entry; when both appear, the later one wins.
                skip = true;
                }
            else if (token.equals("*MAP_AMBIENT")) 
                {
                skip = true;
                }
            else if (token.equals("*MAP_SPECULAR"))
               {
               // Specular, opacity and bump map blocks are discarded whole.
               skipBlock();
               }
            else if (token.equals("*MAP_OPACITY"))
               {
               skipBlock();
               }
            else if (token.equals("*MAP_BUMP"))
               {
               skipBlock();
               }

            
            else if (token.equals("*MAP_NAME"))     subMaterial.mapName      = readQuotedString();
            else if (token.equals("*BITMAP"))       
                {
                // E.g. maps\wood.bmp becomes wood.bmp; a path with only forward slashes is kept
                // whole.
                subMaterial.bitmapPath  = readQuotedString();
                bitmapCount++;
                // keep only the part after the last "\" separator
                if (subMaterial.bitmapPath.indexOf("\\") != -1)
                    subMaterial.bitmapPath = subMaterial.bitmapPath.substring(subMaterial.bitmapPath.lastIndexOf("\\") + 1);
                }
            else if (token.equals("*UVW_U_OFFSET")) subMaterial.uOffset      = readFloat();
            else if (token.equals("*UVW_V_OFFSET")) subMaterial.vOffset      = readFloat();
            else if (token.equals("*UVW_U_TILING")) subMaterial.uTiling      = readFloat();
            else if (token.equals("*UVW_V_TILING")) 
                subMaterial.vTiling      = readFloat();
            else if (token.equals("*SUBMATERIAL")) // follow along the path of nested submaterials
                {
                nestingDepth++;
                }
            else if (currentLine.indexOf("{") != -1)
                {
                skipBlock();
                }
            
            token = nextKeyword();

            // skip is checked before nestingDepth, so a map block's closing brace is absorbed
            // first.
            if (token == null && skip)
                {
                skip  = false;
                token = nextKeyword();
                }
            
            while (token == null && nestingDepth > 0) // closing braces of nested submaterials
                {
                token = nextKeyword();
                nestingDepth--;
                }
            }
        
        return subMaterial;
        }
    
    /**
     * Reads one light block up to its closing brace, reading *NODE_TM and *LIGHT_SETTINGS contents
     * inline with one closing brace absorbed; it always returns the light after printing it.
     */
    private LightObject readLight() throws IOException
        {
        LightObject light  = new LightObject();
        boolean     skip   = false;
        String      token  = nextKeyword();
        
        while (token != null) 
            {
            if (token.equals("*NODE_NAME"))
                {
                light.name = readQuotedString();
                DebugLog.debugPrint("Reading LightObject: " + light.name );
                }
            else if (token.equals("*LIGHT_TYPE"))
                {
                // Only Omni is recognised and sets type 1; any other type leaves type unchanged
                // and is logged.
                String ltype = readToken();
                
                if (ltype.equals("Omni"))
                    light.type = 1;
                else
                    DebugLog.debugPrint( "Unknown light type: " + ltype );
                }
            else if (token.equals("*NODE_TM"))
                {
                skip = true;
                }
            else if (token.equals("*TM_POS"))
                {
                light.position = new double[3];
                light.position[0] = readFloat();
                light.position[1] = readFloat();
                light.position[2] = readFloat();
                }
            else if (token.equals("*LIGHT_SHADOWS"))
                {
                String shadow = readToken();
                // Mapped gives 0 and Off gives 1; any other value leaves shadowFlag unchanged.
                if (shadow.equals("Mapped"))
                    light.shadowFlag = 0;
                else if (shadow.equals("Off"))
                    light.shadowFlag = 1;
                }
            else if (token.equals("*LIGHT_SETTINGS"))
                {
                skip = true;
                }
            else if (token.equals("*LIGHT_COLOR"))
                {
                light.colour = new double[3];
                light.colour[0] = readFloat();
                light.colour[1] = readFloat();
                light.colour[2] = readFloat();
                }
            else if (token.equals("*LIGHT_INTENS"))
                {
                light.intensity = readFloat();
                }
            else if (token.equals("*LIGHT_ATTNSTART"))
                {
                // Attenuation values are truncated toward zero, e.g. 80.7 becomes 80.
                light.nearClip = (int)readFloat();
                }
            else if (token.equals("*LIGHT_ATTNEND"))
                {
                light.farClip = (int)readFloat();
                }
            else if (currentLine.indexOf("{") != -1)
                {
                skipBlock();
                }
            

            token = nextKeyword();
            if (token == null && skip)
                {
                skip  = false;
                token = nextKeyword();
                }
            }
        
        light.printInfo();
        return light;
        }

    /*************************************************************************
     **                                                                     **
     **                 Low level file import routines                      **
     **                                                                     **
     *************************************************************************/

    private final String nextKeyword() throws IOException
        {
        // Reads one line and returns its first token only when it starts with '*'. Null stands for
        // end of input, a blank line, a closing brace or any other line, and every caller treats
        // it as the end of its block.
        currentLine = reader.readLine();
        if (currentLine == null)
            return( null );
        tokenizer   = new StringTokenizer(currentLine);
        lineNumber++;
        
        String token;
        try
           {
           token   = tokenizer.nextToken();
           }
        catch (NoSuchElementException e)
           {
           DebugLog.debugPrint("Error getting next token on line " + lineNumber + ". Could be a blank line?");
           return ( null );
           }
        
        if (token.equals("}") )
            return ( null );
         
        if (! token.startsWith("*"))
            {
            DebugLog.debugObjectMessage(this, "readToken", "Not a valid ase file! : Got a "+ token +" as a ASE token on line : " + lineNumber);
            return ( null );
            }
        return token;
        }
  
    private int readInt() throws IOException
        {
        // All colons in the token become spaces and are trimmed, so 12: parses as 12. A parse
        // failure throws IOException, but the token stays consumed.
        String currentToken = tokenizer.nextToken();
        
        if (currentToken.indexOf(":") != -1)
            currentToken = currentToken.replace(':', ' ').trim();
        
        int  n;
        try
            {
            n = Integer.parseInt(currentToken);
            } 
        catch (Exception e)
            {
            throw new IOException("Not an int!");
            }
        
        return n;
        }

    /**
     * Every array size read from the file goes through here, so a negative count fails with
     * IOException instead of at array creation.
     */
    private int readCount() throws IOException
        {
        int n = readInt();
        if (n < 0)
            throw new IOException("Negative count at line " + lineNumber);
        return n;
        }

    /**
     * A null array counts as length 0, so any index fails, e.g. a vertex line met before its count
     * line.
     */
    private void checkIndex(int index, Object[] array) throws IOException
        {
        checkIndex(index, array == null ? 0 : array.length);
        }

    private void checkIndex(int index, boolean[] array) throws IOException
        {
        checkIndex(index, array == null ? 0 : array.length);
        }

    private void checkIndex(int index, int length) throws IOException
        {
        if (index < 0 || index >= length)
            throw new IOException("Index " + index + " out of range at line " + lineNumber);
        }

    /**
     * Tokens that do not parse but end in INF read as 0.0 and those ending in IND as 1.0; any
     * other unparseable token throws IOException.
     */
    private double readFloat() throws IOException
        {
        String t = tokenizer.nextToken();
        double f;
        
        try
            {
            f = Double.valueOf(t).doubleValue();
            } 
        catch (Exception e)
            {
            if (t.endsWith("INF"))
               f = 0.0;
            else if (t.endsWith("IND"))
               f = 1.0;
            else
               {
               DebugLog.debugObjectMessage(this, "readFloat", "At line : "+ lineNumber + "  Not a float! : " + t);
               throw new IOException("Not an float!");
               }
            }
        
        return f;
        }
    
    /**
     * Drops the first character of the next token, then joins the following tokens with single
     * spaces until one ends in a quote, which is dropped too. E.g. the tokens "Box and 01" give
     * Box 01; runs of spaces inside the name collapse to one.
     */
    private String readQuotedString() throws IOException
        {
        String s = new String();
        String t = tokenizer.nextToken();
        s = t.substring(1, t.length());
        if (s.endsWith("\""))
            return s.substring(0, s.length() - 1);
        
        s += " " + tokenizer.nextToken();
        while (!s.endsWith("\""))
           s += " " + tokenizer.nextToken();
        return s.substring(0, s.length() - 1);
        }
    
    /**
     * Returns the next raw token, used to pass over labels and read word values.
     */
    private String readToken() throws IOException
        {
        return tokenizer.nextToken();
        }
    
    // lets skip '{' to '}' blocks
    private void skipBlock() throws IOException
        {
        // Starts at 1 because the opening brace is on the line already read, and reads raw lines
        // until the braces balance; a line holding both braces adds and removes one, leaving the
        // count unchanged.
        int  count  = 1;

        do
            {
            lineNumber++;
            currentLine = reader.readLine();
            if (currentLine.indexOf("{") != -1)
                count++;
            
            if (currentLine.indexOf("}") != -1)
                count--;
            } while (count != 0);
        }

    /**
     * Multiplies each corner of each kept face by its submaterial's tiling, then adds the offset,
     * e.g. u 0.5 with tiling 2 and offset 0.1 becomes 1.1. The submaterial is chosen by the face's
     * material ID in column 3. Returns false when there are no texture coordinates or on any
     * exception, such as a material ID outside the group's list.
     */
    private boolean applyMaterial(MeshObject mesh)
        {
        // Declared outside the try so that the catch can report the face being processed.
        int index = 0;
        try
            {
            if (mesh.texCoordCount == 0)
                {
                DebugLog.debugPrint("The \"" + mesh.name + "\" object has no materials, so will NOT be imported");
                return false;
                }
            
            for (index = 0; index < mesh.faceCount; index++)
                {
                for (int i = 0; i < 3; i++)
                    {
                    // mesh.faces[index][3] is materialID 
                    mesh.texCoords[mesh.faceMaterials[index][i]][0] *= ((SubMaterial)mesh.materialGroup.materials.get(mesh.faces[index][3])).uTiling;
                    mesh.texCoords[mesh.faceMaterials[index][i]][1] *= ((SubMaterial)mesh.materialGroup.materials.get(mesh.faces[index][3])).vTiling;
                    mesh.texCoords[mesh.faceMaterials[index][i]][0] += ((SubMaterial)mesh.materialGroup.materials.get(mesh.faces[index][3])).uOffset;
                    mesh.texCoords[mesh.faceMaterials[index][i]][1] += ((SubMaterial)mesh.materialGroup.materials.get(mesh.faces[index][3])).vOffset;
                    }
                }
            }
        catch (Exception ex)
            {
            DebugLog.debugPrint("Invalid material ID for object: " + mesh.name);
            DebugLog.debugPrint("Invalid material ID is: " + mesh.faces[index][3]);
            DebugLog.debugPrint("It will NOT be imported!");
            return false;
            }
        return true;
        }
    
    /**
     * Returns false only when both points are exactly equal in all three coordinates; no tolerance
     * is used, so nearly equal points pass.
     */
    final private boolean isNonDegenerate(int index, double[] start, double[] end)
        {
        vector[0] = end[0]-start[0];
        vector[1] = end[1]-start[1];
        vector[2] = end[2]-start[2];
        
        if (vector[0] == 0d && vector[1] == 0d && vector[2] == 0d)
            {
            DebugLog.warn("ImportASE: 0 length vector at line : "+ lineNumber + "  index = " + index + ".  Removing offending tri.");
            return false;
            }
        return true;
        }

    /**
     * Parses the file named by the first argument, opened read-only, and closes it in every case;
     * any exception, including a missing argument, is logged rather than thrown.
     */
    public static void main(String[] s)
        {
        try
           {
           RandomAccessFile f = new RandomAccessFile(s[0], "r");
           try
              {
              AseReader main = new AseReader();
              main.parseAse(f);
              }
           finally
              {
              f.close();
              }
           }
        catch (Exception doh)
           {
           DebugLog.debugTrace("static", "main", doh, "oppss...");
           }
        }
    }
