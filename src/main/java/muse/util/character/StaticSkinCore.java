package muse.util.character;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.jni.dmgl.GL;
import muse.locale.BSPFlatTreeNode;
import muse.math.Matrix42;
import muse.texture.GlContext;
import muse.texture.RenderApi;
import muse.util.DebugLog;
import muse.util.Log;

/**
 * Represents a skin for a character.
 */
public class StaticSkinCore extends SkinCore {

    /**
     * Current skin version.  It is written along with the skin data and
     * checked again when the skin is read back.
     */
    private short skinVersion = 0x0102;

    /**
     * An array of 3 float values for the coordinates of each vertex.
     */
    public transient float[] vertexCoords;

    /**
     * Vertex array used by OpenGL.
     */
    public float[] glFaceVertexCoords;

    // Display list id, -2 while no display list has been created
    private int displayList = -2;

    /**
     *  Returns the type of this skin core.
     *
     * @return	    the skin type.
     */
    public short getType() {
        return Skin.TYPE_STATIC;
    }

    /**
     * Creates a default skin that uses this core.
     */

    public Skin createDefaultSkin() {
        Skin skin = new StaticSkin();
        skin.setCore(this);
        return skin;
    }

    /**
     *  Set vertex coordinates for the model.
     *
     * @param vertexCoords
     *        array of length 3*n containing the x, y and z coordinates of the n vertices of the model.
     */
    public void setVertexCoords(float[] vertexCoords) {
        this.vertexCoords = vertexCoords;
        unbind();
    }

    /**
     *  Return the mesh vertex coordinates.
     *
     * @return	    the object as an array of floats of the form x,y,z for each vertex of the model.
     */
    public float[] getVertexCoords() {
        return vertexCoords;
    }

    /**
     *  Get the number of vertices for this skin.
     *
     * @return	    the number of vertices in the mesh.
     */
    public int getNumVertices() {
        return vertexCoords == null ? 0 : vertexCoords.length/3;
    }

    /**
     * Each face is a triangle of 3 vertices with 3 floats each, so 10 faces give 90 floats; this
     * must run before fillGLVertexCoords writes into the array.
     */
    public void generateGLVertexArrays() {
        super.generateGLVertexArrays();
        glFaceVertexCoords = new float[getFaceCount()*3*3];
    }

    public int createDisplayList(GlContext glContext, boolean useShader) {
        Log.logWarning("A call to this function causes memory leaks.  Should be cleaned.");
        // Once a list exists its id is returned unchanged; restore() resets the id to -2 so the
        // next call builds a new one.
        if (displayList != -2) {
            return displayList;
        }

        // An unbound skin gets -2 back and no list id is allocated.
        if (!this.isBound()) {
            DebugLog.warn("Trying to create a display list on a skin that is not bound.");
            return -2;
        }

        DebugLog.printLine("Generating " + this.getMaterialCount() + " display list for : ");

      displayList = glContext.genLists(1);

      glContext.newList(displayList, GL.GL_COMPILE);

      // Opaque textures
      if (useShader) {
          glContext.disable(GL.GL_BLEND);
      }
      for (int i = 0; i < textureOrder[0].length; i++) {
        Texture tex = getTexture(textureOrder[0][i]);

        if (useShader) {
            glContext.bindTexture(GL.GL_TEXTURE_2D, tex.bind);
        }

        int nTriVert = tex.faceVertices.length;

        glContext.begin(GL.GL_TRIANGLES);
        for (int j=0;j<nTriVert;j++) {
            int k = tex.faceVertices[j];
            glContext.texCoord(glFaceTexCoords[k * 2],
                               glFaceTexCoords[k * 2 + 1]);

            glContext.vertex(glFaceVertexCoords[k * 3],
                             glFaceVertexCoords[k * 3 + 1],
                             glFaceVertexCoords[k * 3 + 2]);
        }
        glContext.end();
      }

        // Enable blending for transparent materials
      if (useShader)
          glContext.enable(GL.GL_BLEND);

      // Transparent textures
      for (int i = 0; i < textureOrder[1].length; i++) {
        Texture t = getTexture(textureOrder[1][i]);

        if (useShader)
            glContext.bindTexture(GL.GL_TEXTURE_2D, t.bind);

        int nTriVert = t.faceVertices.length;
        glContext.begin(GL.GL_TRIANGLES);

        for (int j=0;j<nTriVert;j++) {
            int k = t.faceVertices[j];
            glContext.texCoord(glFaceTexCoords[k * 2],
                               glFaceTexCoords[k * 2 + 1]);

            glContext.vertex(glFaceVertexCoords[k * 3],
                             glFaceVertexCoords[k * 3 + 1],
                             glFaceVertexCoords[k * 3 + 2]);
        }

        glContext.end();
      }
      glContext.endList();

      return displayList;
    }

    protected void buildFlatTree(boolean force) {
        if (faceVertices == null) {
            return;
        }
        // The tree is built at most once; a non-null bspNodes skips all work.
        if (bspNodes != null) {
            return;
        }

        boolean loadedBsp = loadBsp();
        int nFaces = this.getFaceCount();
        // Sized for 9 floats per triangle, so getFaceCount() must equal the total number of
        // triangles in faceVertices.
        float[] vertDat = new float[ nFaces*3*3 ];
        short[] faces = new short[nFaces];
        int pos = 0;
        for (int i=0;i<faceVertices.length;i++) {
            for (int j=0;j<faceVertices[i].length;j+=3) {
                // Records for each triangle which face group it came from; with 9 floats per
                // triangle, pos 18 is triangle 2. The group index must fit in a short.
                faces[pos/9] = (short)i;
                // The winding order of each triangle depends on the render api
                if (RenderApi.checked) {
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j]*3 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j]*3 + 1 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j]*3 + 2 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j+1]*3 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j+1]*3 + 1 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j+1]*3 + 2 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j+2]*3 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j+2]*3 + 1 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j+2]*3 + 2 ];
                } else {
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j]*3 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j]*3 + 1 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j]*3 + 2 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j+2]*3 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j+2]*3 + 1 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j+2]*3 + 2 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j+1]*3 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j+1]*3 + 1 ];
                    vertDat[pos++] = vertexCoords[ faceVertices[i][j+1]*3 + 2 ];
                }
            }
        }
        // A tree from loadBsp only receives the fresh vertex list; only a newly built tree is
        // saved.
        if (!loadedBsp)  {
            bspNodes = new BSPFlatTreeNode[1];
            bspNodes[0] = buildBsp(vertDat, faces);
        } else {
            bspNodes[0].setVertexList(vertDat);
        }
        if (!loadedBsp) {
            saveBsp();
        }
    }

    /**
     *  Populate the face coordinate array used for rendering.
     */
    public void fillGLVertexCoords() {
        // Each GL vertex copies one source vertex: if map[i] is 5, floats 15..17 of vertexCoords
        // go to i*3..i*3+2.
        for (int i=0;i<glFaceVertexCoordsMap.length;i++) {
            int index = glFaceVertexCoordsMap[i];

            glFaceVertexCoords[i * 3 + 0] = vertexCoords[index * 3 + 0];
            glFaceVertexCoords[i * 3 + 1] = vertexCoords[index * 3 + 1];
            glFaceVertexCoords[i * 3 + 2] = vertexCoords[index * 3 + 2];
        }   
    }

    /**
     *  Return the face coordinate array used for rendering.
     *
     * @return	    array containing coordinates for each vertex of each face.
     */
    public float[] getGLVertexCoords() {
        return glFaceVertexCoords;
    }

    /**
     * Return the face coordinate array used for rendering given animation
     * frame number.  This method currently does not support animation, so
     * whatever is returned by getGLVertexCoords() is returned by this method.
     *
     * @param frame    The animation frame number.
     *
     * @return	      array containing coordinates for each vertex of each face.
     */
    public float[] getGLVertexCoords(int frame) {
        return getGLVertexCoords();
    }

    /**
     *
     *  Get the bounding box of the mesh.
     *
     * @param min
     *        x,y,z minimal coordinates of the model bounding box.
     * @param max
     *        x,y,z maximal coordinates of the model bounding box.
     */
    public void getMinMaxCoords(float[] min, float[] max) {
        // The core transform is applied to a copy, so vertexCoords itself is never changed here.
        float[] verts = vertexCoords;

        if (hasCoreTransform() && vertexCoords != null) {
            Matrix42 m = new Matrix42();
            getCoreTransform(m);
            verts = new float[vertexCoords.length];
            m.transformFloats(vertexCoords, verts);
        }

        // With no vertices the arrays are left untouched. With an empty array min stays 1.0e6 and
        // max -1.0e6, giving an inverted box; coordinates beyond that range along an axis are not
        // reported.
        if (verts != null) {
            min[0]=1.0e6f;
            min[1]=1.0e6f;
            min[2]=1.0e6f;
            max[0]=-1.0e6f;
            max[1]=-1.0e6f;
            max[2]=-1.0e6f;
            for (int i=0;i<verts.length/3;i++) {
                if (verts[i*3]<min[0]) min[0]=verts[i*3];
                if (verts[i*3+1]<min[1]) min[1]=verts[i*3+1];
                if (verts[i*3+2]<min[2]) min[2]=verts[i*3+2];
                if (verts[i*3]>max[0]) max[0]=verts[i*3];
                if (verts[i*3+1]>max[1]) max[1]=verts[i*3+1];
                if (verts[i*3+2]>max[2]) max[2]=verts[i*3+2];
            }
        }


    }

    /**
     *  Finds, for each axis, the vertex with the smallest and the vertex
     *  with the largest coordinate along that axis.
     *
     * @param min
     *        min[k] receives the x,y,z coordinates of the vertex with the smallest coordinate along axis k.
     * @param max
     *        max[k] receives the x,y,z coordinates of the vertex with the largest coordinate along axis k.
     */
    public void getMinMaxCoords(float[][] min, float[][] max) {
        float[] verts = null;
        if (hasCoreTransform()) {
            Matrix42 m = new Matrix42();
            getCoreTransform(m);
            if (vertexCoords != null) {
                verts = new float[vertexCoords.length];
                m.transformFloats(vertexCoords, verts);
            }
        } else {
            verts = vertexCoords;
        }

        // Only the diagonal entries are reset. The other two coordinates of each row change only
        // when some vertex beats the start value, otherwise they keep what the caller passed in.
        if (verts != null) {
            min[0][0]=1.0e6f;
            min[1][1]=1.0e6f;
            min[2][2]=1.0e6f;
            max[0][0]=-1.0e6f;
            max[1][1]=-1.0e6f;
            max[2][2]=-1.0e6f;
            for (int i=0;i<verts.length/3;i++) {
                if (verts[i*3]<min[0][0]) { min[0][0]=verts[i*3]; min[0][1]=verts[i*3+1]; min[0][2]=verts[i*3+2];}
                if (verts[i*3+1]<min[1][1]) { min[1][0]=verts[i*3]; min[1][1]=verts[i*3+1]; min[1][2]=verts[i*3+2];}
                if (verts[i*3+2]<min[2][2]) { min[2][0]=verts[i*3]; min[2][1]=verts[i*3+1]; min[2][2]=verts[i*3+2];}
                if (verts[i*3]>max[0][0]) { max[0][0]=verts[i*3]; max[0][1]=verts[i*3+1]; max[0][2]=verts[i*3+2];}
                if (verts[i*3+1]>max[1][1]) { max[1][0]=verts[i*3]; max[1][1]=verts[i*3+1]; max[1][2]=verts[i*3+2];}
                if (verts[i*3+2]>max[2][2]) { max[2][0]=verts[i*3]; max[2][1]=verts[i*3+1]; max[2][2]=verts[i*3+2];}
            }
        }
    }

    public void resetContactPoint(ContactPointCore contactPointCore) {
        if (contactPointCore == null)
            return;

      // The untransformed vertices are passed together with the core transform.
      Matrix42 transform = new Matrix42();
      this.getCoreTransform(transform);

      contactPointCore.processVertices(vertexCoords, transform);
    }

    /**
     * Scale the skin.
     *
     * @param scale    a float indicating the scale ratio to be applied.
     */
    public void scale(float scale) {
        // Works in place on every coordinate, so vertexCoords must not be null.
        for (int i=0;i<vertexCoords.length;i++) {
            vertexCoords[i] *= scale;
        }
    }

    /**
     *  Rotate the mesh.
     *
     * @param rx
     *        rotation around X-axis in degrees.
     * @param ry
     *        rotation around Y-axis in degrees.
     * @param rz
     *        rotation around Z-axis in degrees.
     */
    public void rotate(float rx, float ry, float rz) {
        Matrix42 r = new Matrix42();
        // Angles are given in degrees and converted to radians; the same array is source and
        // destination, so the mesh is changed in place.
        r.setRotationZYX( (float)Math.toRadians(rx), (float)Math.toRadians(ry), (float)Math.toRadians(rz));

        r.transformFloats( vertexCoords, vertexCoords );
    }

    /**
     *  Translate mesh.
     *
     * @param x
     *        translation along x.
     * @param y
     *        translation along y.
     * @param z
     *        translation along z.
     */
    public void translate(float x, float y, float z) {
        Matrix42 r = new Matrix42();
        r.translate( x, y, z );
        // Source and destination are the same array, so the mesh is changed in place.
        r.transformFloats( vertexCoords, vertexCoords );
    }

    /**
     *
     * Write Skins data to a stream.
     *
     * @param os       an output stream to write into.
     * @throws IOException if error writing to the stream occurs.
     */
    public void write(DataOutputStream os) throws IOException {
        super.write(os);

        // Layout after the parent data is version, float count, then the floats; read() expects
        // exactly this order.
        os.writeShort(skinVersion);
        // The count is stored as a short and read back unsigned, so it must fit in 16 bits (at
        // most 65535 floats) for read() to restore it.
        os.writeShort(vertexCoords.length);

        for (int i=0;i<vertexCoords.length;i++)
            os.writeFloat(vertexCoords[i]);
    }

    /**
     *
     * Read  Skins data from a stream.
     *
     * @param is       an input stream to read from.
     * @throws IOException if error reading from the stream occurs.
     */
    public void read(DataInputStream is) throws IOException {
        super.read(is);

        short version = is.readShort();
        // On a version mismatch the parent data has already been read, vertexCoords is left as it
        // was, and the vertex data stays unread in the stream.
        if (version!=skinVersion) {
            DebugLog.warn("Unsupported skin version " + version + ". Aborting...");
            return;
        }

        int vertexCoordsLen = is.readUnsignedShort();

        this.vertexCoords = new float[vertexCoordsLen];

        for (int i=0;i<vertexCoords.length;i++) {
          vertexCoords[i] = is.readFloat();
        }

    }

    public void unload() {
        // Both coordinate arrays are released before the parent releases its own data.
        glFaceVertexCoords = null; vertexCoords = null;

        super.unload();
    }

    public void restore() {
        displayList = -2;
    }
}
