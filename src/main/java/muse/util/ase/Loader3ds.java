/*
 * Reads a little-endian, chunk-based binary model stream into meshes, lights and materials. parse
 * reads one outer header, then loops over six-byte chunk headers (a 16-bit ID and a 32-bit
 * length), sending named objects to readMesh, lights to readLight and materials to readMaterial,
 * and skipping or logging other known IDs. Each sub-reader marks the stream before every header
 * and, on an ID it does not handle, resets so parse reads that header again; the stream must
 * therefore support mark and reset, as the BufferedInputStream in main does. Materials collect in
 * objects in file order, and their positions there are the indices that faces store.
 */
package muse.util.ase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import muse.util.DebugLog;

/**
 * Loader for .3ds model files.
 */
public class Loader3ds {
  /**
   * Assigned by parse and used by every read helper, so no helper may run before parse sets it.
   */
  private InputStream input = null;
  /**
   * Chunk IDs are compared with the 16-bit values readUShort returns; the trailing comment repeats
   * each value in decimal.
   */
  private static final int CHUNK_0010 = 0x0010; //  16
  private static final int CHUNK_0011 = 0x0011; //  17
  private static final int CHUNK_0012 = 0x0012; //  18


  private static final int CHUNK_0002 = 0x0002; //  2
  private static final int CHUNK_0100 = 0x0100; // 256

  private static final int CHUNK_1100 = 0x1100; // bitmap
  private static final int CHUNK_1300 = 0x1300; // 4864
  private static final int CHUNK_1400 = 0x1400; // 5120
  private static final int CHUNK_1420 = 0x1420; // 5152
  private static final int CHUNK_1450 = 0x1450; // 5200
  private static final int CHUNK_1460 = 0x1460; // 5216

  private static final int CHUNK_1500 = 0x1500; // 5376

  private static final int CHUNK_2200 = 0x2200; // 8704

  private static final int CHUNK_2300 = 0x2300; // 8960
  private static final int CHUNK_2302 = 0x2302; // 8962


  private static final int CHUNK_3000 = 0x3000; // 12288

  private static final int CHUNK_4111 = 0x4111; // 16657
  private static final int CHUNK_4165 = 0x4165; // 16741
  private static final int CHUNK_4600 = 0x4600; // 17920
  private static final int CHUNK_4625 = 0x4625; // 17957
  private static final int CHUNK_465A = 0x465A; // 18010
  private static final int CHUNK_4659 = 0x4659; // 18009
  private static final int CHUNK_465B = 0x465B; // 18011

  private static final int CHUNK_3D3E = 0x3D3E; // 15678
  private static final int CHUNK_3D3D = 0x3D3D; // 15677

  private static final int CHUNK_A000 = 0xA000; // 40960

  private static final int CHUNK_A010 = 0xA010; // 40976
  private static final int CHUNK_A020 = 0xA020; // 40992


  private static final int CHUNK_A030 = 0xA030; // 41008
  private static final int CHUNK_A040 = 0xA040; // 41024
  private static final int CHUNK_A041 = 0xA041; // 41025
  private static final int CHUNK_A050 = 0xA050; // 41040



  private static final int CHUNK_A052 = 0xA052; // 41042
  private static final int CHUNK_A053 = 0xA053; // 41043
  private static final int CHUNK_A081 = 0xA081; // 41089
  private static final int CHUNK_A084 = 0xA084; // 41092

  private static final int CHUNK_A087 = 0xA087; // 41095
  private static final int CHUNK_A08A = 0xA08A; // 41098
  private static final int CHUNK_A08C = 0xA08C; // 41100


  private static final int CHUNK_A100 = 0xA100; // 41216
  private static final int CHUNK_A200 = 0xA200; // 41472


  private static final int CHUNK_A353 = 0xA353; // 41811
  private static final int CHUNK_A33A = 0xA33A; // 41786

  private static final int CHUNK_AFFF = 0xAFFF; // 45055
  private static final int CHUNK_7001 = 0x7001; // 28673

  private static final int CHUNK_2100 = 0x2100; // 8448
  private static final int CHUNK_1200 = 0x1200; // 4608
  private static final int CHUNK_1201 = 0x1201; // 4609

  private static final int CHUNK_4000 = 0x4000; // 16384
  private static final int CHUNK_4100 = 0x4100; // 16640
  private static final int CHUNK_4110 = 0x4110; // 16656
  private static final int CHUNK_4130 = 0x4130; // 16688
  private static final int CHUNK_4140 = 0x4140; // 16704
  private static final int CHUNK_4150 = 0x4150; // 16720
  private static final int CHUNK_4160 = 0x4160; // 16736
  private static final int CHUNK_4120 = 0x4120; // 16672

  private static final int CHUNK_4700 = 0x4700; // 18176
  private static final int CHUNK_B000 = 0xB000; // 45056
  /**
   * readUShort yields -1 when both of its reads hit end of stream, since (-1 << 8) | -1 is -1, so
   * this value marks the stream's end.
   */
  private static final int CHUNK_NEG1 = -1; // end of stream
  private static final int CHUNK_0030 = 0x0030; // 48
  private static final int CHUNK_A300 = 0xA300; // 41728
  private static final int CHUNK_A351 = 0xA351; // 41809
  private static final int CHUNK_A354 = 0xA354; // 41812
  private static final int CHUNK_A358 = 0xA358; // 41816

  private static final int CHUNK_A356 = 0xA356; // 41814
  private static final int CHUNK_A35A = 0xA35A; // 41818
  private static final int CHUNK_ZERO = 0x0000;

  private static final int CHUNK_ONE = 0x0001;
  private static final int CHUNK_TWO = 0x0002;

  // buffer for string
  private static byte[] stringBuffer = new byte[ 100 ];

  /**
   * The materials read so far.
   */
  private Vector objects;

  /**
   * the group of materials assigned to the meshes
   */
  public MaterialGroup materialGroup;

  /**
   * the vector of meshes in the file
   */
  public Vector meshes;

  /**
   * vector of lights in the file
   */
  public Vector lights;

  /**
   * Incremented once per texture-name chunk in readMaterial and never reset by parse, so it counts
   * textures across every file this instance parses.
   */
  public int textureCount = 0;

  /**
   * parse empties objects and materialGroup each call, while lights and textureCount carry over
   * between calls.
   */
  public Loader3ds() {
    // Only objects and lights are created here; meshes and materialGroup stay null until parse
    // runs, and lights is never emptied afterwards, so lights from every parse on this instance
    // accumulate.
    this.objects = new Vector( 40 );
    this.lights = new Vector( 40 );
  }

  /**
   * Load .3ds file.
   *
   * @param input input stream from which to read data
   * @return the meshes in this file
   * @throws IOException any kind of stream errors
   */
  public Vector parse( InputStream input )
      throws IOException {
    // Stored before any helper runs, since every helper reads from this field rather than from a
    // parameter.
    this.input = input;
    int count = 0;
    long bytesRemaining = 0;
    long chunkLength = 0;
    long totalLength = 0;
    int ID;

    // A new vector per call, so one returned by an earlier call is not appended to later; objects
    // is emptied instead, so material indices restart at 0 for each file.
    meshes = new Vector( 3 );
    objects.removeAllElements();
    // Cleared so that readMesh builds a new group from this file's materials at the first
    // material-group chunk.
    this.materialGroup = null;

    long stack = 0;

    // The outer header's ID is read and discarded; only its length is used, as the bound of the
    // loop below.
    ID = readUShort();
    totalLength = readInt();

    // main load loop
    while ( count < totalLength ) {
      bytesRemaining = 0;
      ID = readUShort();
      chunkLength = readInt();
      // count grows by six per chunk header only; bytes taken by chunk bodies and by the helpers
      // are not added, so after ten chunks count is 60 whatever their sizes.
      count += 6;
      switch ( ID ) {
        // End of stream, as described at CHUNK_NEG1.
        case CHUNK_NEG1:
          return meshes;
        // Container chunk: only its header is consumed, so its children arrive as the next
        // iterations of this loop.
        case CHUNK_3D3D:
          break;
        case CHUNK_4000: // Named Object
        {
          // The object's name comes first in its body; readMesh then consumes sub-chunks until one
          // it does not handle, which it leaves for this loop.
          String name = readString();

          DebugLog.debugPrint( "Named Object: " + name );

          MeshObject obj = readMesh();

          // An object without a vertex chunk keeps vertexCount 0 and is dropped, its sub-chunks
          // already consumed.
          if ( obj.vertexCount != 0 ) {
            // add the mesh to this file
            obj.name = name;
            meshes.addElement( obj );
          }

          break;
        }
        // readLight reads the light's position and its sub-chunks, rewinding to the first header
        // it does not handle.
        case CHUNK_4600: // Light
        {
          LightObject light = readLight();

          if ( light != null ) {
            lights.addElement( light );
          }
          break;
        }

        // readMaterial appends the finished material to objects; nothing is returned here.
        case CHUNK_AFFF: // Material load
        {
          readMaterial();
          break;
        }

        // Both of these bodies are four bytes, read with readInt and discarded.
        case CHUNK_0002:
          readInt();
          break;

        case CHUNK_3D3E:
          readInt();
          break;

        // Skipped chunks: bytesRemaining is the declared length minus the six header bytes,
        // drained after the switch, so a chunk of length 20 skips 14 bytes.
        case CHUNK_B000:
        case CHUNK_3000:
        case CHUNK_1200:
        case CHUNK_1201:
          bytesRemaining = chunkLength - 6;
          break;

        case CHUNK_2100:
        case CHUNK_2200:
        case CHUNK_2300:
        case CHUNK_2302:
          bytesRemaining = chunkLength - 6;
          break;

        // These decimal cases equal CHUNK_1400, CHUNK_1420, CHUNK_1450, CHUNK_1460 and CHUNK_1500;
        // each body is read at a fixed size, a float of four bytes or a ushort of two, and only
        // logged or dropped.
        case 5120:
          DebugLog.debugPrint( "\n****\nSHADOW 1: " + readFloat() + "\n******" );
          break;

        case 5152:
          DebugLog.debugPrint( "\n****\nSHADOW: " + readUShort() + "\n******" );
          break;

        case 5200:
          DebugLog.debugPrint( "\n****\nSHADOW 3: " + readFloat() + "\n******" );
          break;

        case 5216:
          readFloat();
          break;

        case CHUNK_1300:
          bytesRemaining = chunkLength - 6;
          break;

        // Three floats, twelve bytes in all, are consumed and dropped.
        case 5376:
          readFloat();
          readFloat();
          readFloat();
          break;

        case CHUNK_4700:
          bytesRemaining = chunkLength - 6;
          break;

        case CHUNK_7001:
          bytesRemaining = chunkLength - 6;
          break;

        // The bitmap name is read up to its zero terminator and logged.
        case CHUNK_1100: // bitmap
          DebugLog.debugObjectMessage( this, "parseFile", "BIT_MAP: " + readString() );
          break;

        // One float is read and logged.
        case CHUNK_0100:

          // master scale
          DebugLog.debugObjectMessage( this, "pFile", "MasterScale: " + readFloat() );

          break;

        // Any ID not listed ends parsing at once, returning the meshes read so far and leaving the
        // rest of the stream unread.
        default:
          DebugLog.debugObjectMessage( this, "parseFile", "Unknown Code: " + Integer.toHexString(
              ID ) );

          DebugLog.debugObjectMessage( this, "parseFile", "ChunkLen: " + chunkLength );

          // unknown block, stop parsing
          int pos = (int) totalLength;
          return meshes;
      }
      // Skips the body with single-byte reads; the loop runs bytesRemaining times whatever each
      // read returns.
      for ( int i = 0; i < bytesRemaining; i++ ) {
        this.input.read();
      }
    }

    // Reached when count, which grows only by header bytes, reaches the outer length.
    return meshes;
  } // parse

  /**
   * Read the mesh of a named object.
   */
  private MeshObject readMesh()
      throws IOException {
    // Counts start at 0 and arrays at null until the matching sub-chunk fills them.
    MeshObject obj = new MeshObject();
    int ID; // The current chunk ID
    long bytesRemaining;

    // set the mark
    while ( true ) {
      // Marks before each header so the default case can rewind its six bytes; the limit of 10000
      // is far above the six bytes read before a reset.
      input.mark( 10000 );
      ID = readUShort();
      long chunkLength = readInt();
      bytesRemaining = 0;

      switch ( ID ) {
        // Container: its children follow directly, so only the header is read.
        case CHUNK_4100: // Mesh Object
          break;
        case CHUNK_4110: // Vertexes list
          // A ushort count, then three floats per vertex: eight vertices take 2 + 8 × 12 = 98
          // bytes.
          obj.vertexCount = readUShort();
          obj.vertices = new double[ obj.vertexCount ][ 3 ];
          DebugLog.debugObjectMessage( this, "createObject", "Number of Vertices: " +
                                       obj.vertexCount );

          for ( int cur_vert = 0; cur_vert < obj.vertexCount; cur_vert++ ) {
            obj.vertices[ cur_vert ][ 0 ] = readFloat();
            obj.vertices[ cur_vert ][ 1 ] = readFloat();
            obj.vertices[ cur_vert ][ 2 ] = readFloat();
          }
          break;

        case CHUNK_4111:
          bytesRemaining = chunkLength - 6;
          break;

        // A ushort count, then four ushorts per face: three vertex indices and a flag. Column 3 of
        // faces, the material index, stays 0 until a material-group chunk sets it.
        case CHUNK_4120: // Faces list
          obj.faceCount = readUShort();
          obj.faces = new int[ obj.faceCount ][ 4 ];
          obj.faceCountCopy = obj.faceCount;
          obj.faceMaterials = new int[ obj.faceCount ][ 3 ];

          for ( int cur_vert = 0; cur_vert < obj.faceCount; cur_vert++ ) {
            obj.faces[ cur_vert ][ 0 ] = readUShort();
            obj.faces[ cur_vert ][ 1 ] = readUShort();
            obj.faces[ cur_vert ][ 2 ] = readUShort();

            // faceMaterials holds a separate copy of the three indices, without the material
            // column.
            obj.faceMaterials[ cur_vert ][ 0 ] = obj.faces[ cur_vert ][ 0 ];
            obj.faceMaterials[ cur_vert ][ 1 ] = obj.faces[ cur_vert ][ 1 ];
            obj.faceMaterials[ cur_vert ][ 2 ] = obj.faces[ cur_vert ][ 2 ];

            // discard the "triangle flag
            readUShort();
          }
          break;

        case CHUNK_4150: // smoothing list
          bytesRemaining = chunkLength - 6;
          break;

        case CHUNK_4160:
        case CHUNK_4165:
          bytesRemaining = chunkLength - 6;
          break;

        // Body: a zero-terminated material name, a ushort count, then that many ushort face
        // indices.
        case CHUNK_4130: // MaterialGroup.
        {

          String matName = readString();

          DebugLog.debugObjectMessage( this, "createObject", "MaterialGroup: " + matName.trim() );

          // make ArrayList, put materials in it
          if ( this.materialGroup == null ) {
            // Built only once per parse from the materials read so far; materials read later are
            // not added to the group, though the name search below still finds them in objects.
            this.materialGroup = new MaterialGroup();
            for ( int i = 0; i < this.objects.size(); i++ ) {
              this.materialGroup.materials.add( (SubMaterial) this.objects.elementAt( i ) );
            }
            this.materialGroup.count = this.materialGroup.materials.size();
          }

          // search for the named material
          SubMaterial mat = null;
          for ( int i = 0; i < this.objects.size(); i++ ) {
            mat = (SubMaterial) this.objects.elementAt( i );

            // readString returns a 100-character string padded with NUL characters, so names match
            // here because both sides came from readString with the same padding; the trim above
            // applies to the log only.
            if ( mat.name.equals( matName ) ) {
              break;
            }
            else { // reset pointer
              mat = null;
            }
          }

          if ( mat == null ) {
            DebugLog.debugObjectMessage( this, "createObject", "Couldn't find the material!" );
          }

          // Every face index is read to keep the stream aligned, but applied only when a material
          // matched, a face chunk came earlier, and the index is within faces.
          int numOfFaces = readUShort();

          for ( int cur_vert = 0; cur_vert < numOfFaces; cur_vert++ ) {
            int face = readUShort();
            if ( mat != null && obj.faces != null && face >= 0 && face < obj.faces.length ) {
              obj.faces[ face ][ 3 ] = mat.index;
            }
          }

          break;
        }

        // A ushort count, then two floats per coordinate, eight bytes each.
        case CHUNK_4140:
          obj.texCoordCount = readUShort();
          obj.texCoords = new double[ obj.texCoordCount ][ 2 ];
          for ( int cur_vert = 0; cur_vert < obj.texCoordCount; cur_vert++ ) {
            obj.texCoords[ cur_vert ][ 0 ] = readFloat();
            obj.texCoords[ cur_vert ][ 1 ] = readFloat();
          }
          DebugLog.debugObjectMessage( this, "createObject", "Number of texCoords: " +
                                       obj.texCoordCount );
          break;

        default:
          // Rewinds to the mark so parse reads this header next; the mesh takes the current group,
          // which is null if no material-group chunk has appeared in this parse.
          input.reset();

          obj.materialGroup = this.materialGroup;

          updateTexCoords( obj );

          return obj;
      }
      // Skips unread chunk bodies one byte at a time.
      for ( int i = 0; i < bytesRemaining; i++ ) {
        input.read();
      }
    } // while (true)
  } // readMesh

  /**
   * Read a light source.
   */
  private LightObject readLight()
      throws IOException {
    LightObject light = new LightObject();
    // The body opens with three position floats right after the header parse consumed; sub-chunks
    // follow.
    light.position = new double[ 3 ];

    int ID; // The current chunk ID
    long bytesRemaining; // the size of current chunk
    long chunkLength = 0; // The length of the chunk being read

    // read the lights position
    light.position[ 0 ] = readFloat();
    light.position[ 1 ] = readFloat();
    light.position[ 2 ] = readFloat();

    // read the lights values
    while ( true ) {
      // Marks each header so the default case can rewind it for parse.
      input.mark( 10000 );
      ID = readUShort();
      chunkLength = readInt();
      bytesRemaining = 0;

      switch ( ID ) {
        // These decimals equal CHUNK_4659, CHUNK_465A, CHUNK_465B, CHUNK_4625 and CHUNK_0010. Clip
        // floats are truncated toward zero, so 83.9 becomes 83; a light without these chunks keeps
        // the constructor's defaults.
        case 18009: // LOut Range
          light.nearClip = (int) readFloat();
          break;

        case 18010: // HOut Range
          light.farClip = (int) readFloat();
          break;

        case 18011: // Multiplier
          light.intensity = readFloat();
          break;

        // Header only; its children are read as the next iterations.
        case 17957:
          break;

        case 16:
          light.colour = new double[ 3 ];
          light.colour[ 0 ] = readFloat(); // R
          light.colour[ 1 ] = readFloat(); // G
          light.colour[ 2 ] = readFloat(); // B
          break;

        default:
          // Rewinds so parse reads this unhandled header next.
          input.reset();
          DebugLog.debugPrint( "Light read" );
          return light;
      }
      for ( int i = 0; i < bytesRemaining; i++ ) {
        input.read();
      }
    } // while (true)
  } // readLight

  /**
   * Read a material.
   */
  private void readMaterial()
      throws IOException {
    SubMaterial mat = new SubMaterial();
    // The index is the material's future slot in objects: the first material of a parse gets 0,
    // the next 1, matching the addElement at the end.
    mat.index = this.objects.size();

    long bytesRemaining;
    int identifier; // This will hold the chunk identifier

    while ( true ) {
      input.mark( 10000 );
      identifier = readUShort();
      long chunkLength = readInt();
      bytesRemaining = 0;

      switch ( identifier ) {
        // Both bodies are read as three raw bytes and dropped; the declared length is not used.
        case CHUNK_0011:
          input.read();
          input.read();
          input.read();
          break;

        case CHUNK_0012:
          input.read();
          input.read();
          input.read();
          break;

        // The name is stored with the NUL padding readString leaves.
        case CHUNK_A000: // This holds the materials name
          mat.name = readString();
          break;

        // Header-only containers; their children are read by later iterations.
        case CHUNK_A200:
          break;

        case CHUNK_A010: // ambient color
          break;

        case CHUNK_A020:
          bytesRemaining = chunkLength - 6;
          break;

        case CHUNK_A030:
          bytesRemaining = chunkLength - 6;
          break;

        case CHUNK_0030: // read the percent
          bytesRemaining = chunkLength - 6;
          break;

        case CHUNK_A040:
          bytesRemaining = chunkLength - 6;
          break;

        case CHUNK_A041:
          bytesRemaining = chunkLength - 6;
          break;

        case CHUNK_A052:
          bytesRemaining = chunkLength - 6;
          break;

        case CHUNK_A053:
          bytesRemaining = chunkLength - 6;
          break;

        case CHUNK_A300: {
          String texName = readString();

          // Lowercased, with backslashes turned into slashes; if a slash remains, only the part
          // from the last slash on is kept, slash included, so Maps\Wood.BMP becomes /wood.bmp.
          // The NUL padding from readString stays at the end.
          texName = texName.toLowerCase().replace( '\\', '/' );

          if ( texName.indexOf( "/" ) != -1 ) {
            mat.bitmapPath = texName.substring(
                texName.lastIndexOf( "/" ), texName.length() );
          }
          else {
            mat.bitmapPath = texName;
          }

          // Counted for every texture-name chunk, whether or not the material is later used by a
          // mesh.
          this.textureCount++;

          DebugLog.debugPrint( mat.bitmapPath );
          break;
        }

        case CHUNK_A084:
          bytesRemaining = chunkLength - 6;
          break;

        // A single float is read and dropped.
        case CHUNK_A087:
          readFloat();
          break;

        case CHUNK_A081:
          break;

        // A single ushort is read and dropped.
        case CHUNK_A100:
          readUShort();
          break;

        case CHUNK_A351:
          bytesRemaining = chunkLength - 6;
          break;

        case CHUNK_A08C:
          break;

        case CHUNK_A08A:
          break;

        case CHUNK_A050:
          bytesRemaining = chunkLength - 6;
          break;

        case CHUNK_A353:
          readFloat();
          break;

        case CHUNK_A33A:
          bytesRemaining = chunkLength - 6;
          break;

        // Tiling and offset floats are stored on the material as read.
        case CHUNK_A354:
          mat.uTiling = readFloat();
          break;

        case CHUNK_A356:
          mat.vTiling = readFloat();
          break;

        case CHUNK_A358:
          mat.uOffset = readFloat();
          break;

        case CHUNK_A35A:
          mat.vOffset = readFloat();
          break;

        default:
          // A material is recorded only when a header it does not handle follows; at end of stream
          // readUShort gives -1, which also lands here.
          input.reset();
          objects.addElement( mat );
          return;
      }
      for ( int i = 0; i < bytesRemaining; i++ ) {
        input.read();
      }
    } // while
  } // readMaterial

  /**
   * Update the tex coords with the material group codes
   *
   * @param obj   object containing TexCoords and MaterialGroup
   */
  private void updateTexCoords( MeshObject obj ) {

    DebugLog.debugObjectMessage( this, "updateTexCoords", "**** NumOfTexVertices: " +
                                 obj.texCoordCount );

    // Returns before touching faces when the mesh had no texture-coordinate chunk.
    if ( obj.texCoordCount == 0 ) {
      return;
    }
    for ( int i = 0; i < obj.faces.length; i++ ) {
      for ( int j = 0; j < 3; j++ ) {

      }

    }
  } // updateTexCoords

  /**
   * Read a string STOP when find the first'0'.
   */
  private final String readString()
      throws IOException {
    // Reads bytes until a 0 or end of stream; the test c > 0 stops on both 0 and -1.
    int i = 0;

    // Zeroing removes bytes of the previous, possibly longer, string from the shared static
    // buffer.
    for ( int k = 0; k < stringBuffer.length; k++ ) {
      stringBuffer[ k ] = 0;
    }

    int c = input.read();

    while ( c > 0 ) {
      // Keeps at most 98 bytes so indices i and i + 1 fit the two terminators; longer names are
      // still read to their end but truncated.
      if ( i < stringBuffer.length - 2 ) {
        stringBuffer[ i ] = (byte) c;
        i++;
      }
      c = input.read();
    }

    stringBuffer[ i ] = 0;
    stringBuffer[ i + 1 ] = 0; // EOS

    // The String covers all 100 buffer bytes, so it carries trailing NUL characters; bytes decode
    // with the platform default charset.
    return new String( stringBuffer );
  } // readString

  /**
   * read a 16 bits value from the InputStream.
   */
  private final int readUShort()
      throws IOException {
    // Little-endian: bytes 0x34 then 0x12 give 0x1234.
    int result1 = input.read(); // contains the least significant byte
    int result2 = input.read(); // contains the most significant byte
    return ( result2 << 8 ) | result1;
  } // readUShort

  /**
   * read a value of 32 bits from the InputStream.
   */
  private final long readInt()
      throws IOException {
    // Little-endian over four bytes: 0x10, 0, 0, 0 gives 16.
    int result1 = input.read(); // byte #1
    int result2 = input.read(); // byte #2
    int result3 = input.read(); // byte #3
    int result4 = input.read(); // byte #4

    // Shifts and OR run in int and are then widened, so a high byte of 0x80 or more gives a
    // negative long rather than an unsigned value.
    result4 = result4 << 24;
    result3 = result3 << 16;
    result2 = result2 << 8;

    // bytes are already in the right order in these four variables
    return result4 | result3 | result2 | result1;
  } // readInt

  /**
   * Read a floating point value.
   */
  private final float readFloat()
      throws IOException {
    // The cast restores the exact 32 bits, which are reinterpreted as an IEEE float: 0x3F800000
    // gives 1.0.
    return Float.intBitsToFloat( (int) readInt() );
  } // readFloat

  /**
   * Parses the file named by the first argument and discards the result; any exception, including
   * a missing argument, is passed to DebugLog.
   */
  public static void main( String args[] ) {
    try {
      File fd = new File( args[ 0 ] );
      Loader3ds r = new Loader3ds();
      FileInputStream in = new FileInputStream( fd );
      try {
        // BufferedInputStream supplies the mark and reset support the readers need.
        r.parse( new BufferedInputStream( in ) );
      }
      finally {
        // The file stream is closed even when parsing throws.
        in.close();
      }
    }
    catch ( Exception ex ) {
      DebugLog.debugTrace( "static", "main", ex, "oppss..." );
    }

  } // main

} // Loader3ds
