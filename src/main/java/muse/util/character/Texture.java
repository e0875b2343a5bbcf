package muse.util.character;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import muse.renderer.Shader;

/**
 * Represents the information relative to a texture.
 */
public class Texture {
    /**
     * Texture name.
     */
    public transient String name;

    /**
     * Index of this texture in the list it was created in.
     */
    public int index;

    /**
     * Whether the texture is transparent.
     */
    public transient boolean transparent;

    /**
     * Bind id of the texture.
     */
    public int bind;

    /**
     * Texture shader.
     */
    public Shader shader;

    /**
     * Number of triangles forming the skin using this texture.
     */
    public int numFaces;

    /**
     * List of vertex indices for this texture.
     */
    public char[] faceVertices;


    /**
     * Number of faces already filled in the vertex list.
     */
    protected int vertexOffset;

    /**
     * Index of the material this texture is from.
     */
    protected int materialIndex;

    /**
     * Not copied by the copy constructor, nor are index, vertexOffset and materialIndex.
     */
    protected boolean dirty;

    public Texture() {
    }

    public Texture(Texture tex) {
        name = tex.name;
        transparent = tex.transparent;
        bind = tex.bind;
        shader = tex.shader;
        numFaces = tex.numFaces;
        // The face vertex array and the shader are shared with the source texture, not duplicated.
        faceVertices = tex.faceVertices;
    }

    /**
     * Create a list from a material array and a vertex array
     *
     * @param materials the array of materials
     * @param vertices the 2D array containing the list of vertices indices for each material
     * @return an array of textures representing the same information as the vertices and materials array
     */
    public static Texture[] createList(Material[] materials, char[][] vertices) {

        // Materials sharing a texture name end up in one record, so their faces are merged.
        Hashtable textureTable = new Hashtable();

        // A null material array gives null, not an empty list.
        if (materials==null) return null;

        // Count the faces of each distinct texture
        for (int i=0;i<materials.length;i++) {
            Material material = materials[i];

            if (material.texture != null) {
                if (!textureTable.containsKey(material.texture)) {
                    Texture record = new Texture();

                    record.name = material.texture;
                    record.transparent = material.transparent;
                    record.numFaces = vertices[i].length/3;
                    textureTable.put(material.texture, record);
                } else {
                    Texture record = (Texture)textureTable.get(material.texture);

                    record.numFaces+=vertices[i].length / 3;
                }
            }
        }

        // Indices run across all textured materials in material order; materials without a texture
        // use none. Being a char, the running index wraps past 65535.
        char index = 0;

        for (int i=0;i<materials.length;i++) {
            Material material = materials[i];

            if (material.texture != null) {
                Texture record = (Texture)textureTable.get(material.texture);

                material.textureInfo = record;

                if (record.faceVertices == null) {
                    // Two materials with 6 and 3 indices on the same texture give numFaces 3 and 9
                    // entries: the first fills slots 0..5, the second slots 6..8.
                    record.faceVertices = new char[record.numFaces * 3];
                    record.vertexOffset = 0;
                }
                for (int k=0;k<vertices[i].length;k++) {
                    record.faceVertices[record.vertexOffset * 3 + k] = index++;
                }

                // vertexOffset counts triangles, which is why it is multiplied by 3 above.
                record.vertexOffset += vertices[i].length / 3;
            }
        }

        Texture textures[] = new Texture[textureTable.size()];

        // Hashtable enumeration order is unspecified, so a texture's index need not follow
        // material order.
        Enumeration enums = textureTable.elements();

        int i=0;

        while (enums.hasMoreElements()) {
            Texture info = (Texture)enums.nextElement();

            textures[i] = info;
            info.index = i;
            i++;
        }

        return textures;
    }
    /**
     * Create a list from a material array and a vertex array for editing purposes
     *
     * @param materials the array of materials
     * @param vertices the 2D array containing the list of vertices indices for each material
     * @return an array of textures representing the same information as the vertices and materials array
     */
    public static Texture[] createEditingList(Material[] materials, char[][] vertices) {

        // Unlike createList, each textured material gets its own record even when names repeat,
        // and the list keeps material order.
        Vector textureTable = new Vector();

        if (materials==null) return null;

        char index = 0;

        for (int i=0;i<materials.length;i++) {
            Material material = materials[i];

            if (material.texture != null) {
                Texture record = new Texture();

                record.name = material.texture;
                record.materialIndex = i;
                record.transparent = material.transparent;
                record.numFaces = vertices[i].length/3;
                material.textureInfo = record;
                textureTable.add(record);

                record.faceVertices = new char[record.numFaces * 3];
                for (int k=0;k<vertices[i].length;k++) {
                    record.faceVertices[k] = index++;
                }

            }
        }

        Texture textures[] = new Texture[textureTable.size()];

        Enumeration enums = textureTable.elements();

        int i=0;

        while (enums.hasMoreElements()) {
            Texture info = (Texture)enums.nextElement();

            textures[i] = info;
            info.index = i;
            i++;
        }

        return textures;
    }

    /**
     * Split a list of textures into opaque and transparent ones so that
     * transparent textures can be drawn last
     *
     * @param tex the list of textures to sort
     * @return the indices of the opaque textures followed by those of the transparent ones
     */
    public static int[][] orderList(Texture tex[]) {
        if (tex==null) return null;

        int[][] order = new int[2][];

        int[] count = new int[2];
        int[] offset = new int[2];

        // Scanning from the end lists indices in descending order within each group; flags
        // [opaque, transparent, opaque] give order[0] = {2, 0} and order[1] = {1}.
        for (int i=tex.length-1;i>=0;i--) {
            if (tex[i].transparent) count[1]++; else count[0]++;
        }

        order[0] = new int[count[0]];
        order[1] = new int[count[1]];

        for (int i=tex.length-1;i>=0;i--) {
            if (tex[i].transparent) order[1][offset[1]++] = i; else order[0][offset[0]++] = i;
        }

        return order;
    }

    /**
     *
     * Releases the face vertices and the shader of a texture
     *
     */
    void unload() {
        faceVertices = null;
        // The shader is unloaded before its reference is dropped.
        if (shader != null)
            shader.unload();
        shader = null;
    }

}
