/*
 * Declares a rendering context whose calls follow OpenGL: display lists, enable and disable
 * switches, client-side vertex, color and texture-coordinate arrays, texture creation and
 * parameters, immediate-mode vertices and the matrix stack. Data is passed as plain Java arrays.
 */
package muse.texture;

public interface GlContext
{
    public int getIndex();

    /**
     * In OpenGL the result is the first of a_count consecutive list names.
     */
    public int genLists(int a_count);
    /**
     * Commands issued between newList and endList are recorded under a_id, and callList replays
     * them.
     */
    public void newList(int a_id, int a_mode);
    public void endList();
    public void callList(int a_id);
    public void deleteList(int a_id);

    public void enable(int feature);
    public void disable(int feature);

    /**
     * A client array must be enabled before its pointer takes effect in drawArrays, drawElements
     * or arrayElement.
     */
    public void enableClientState(int a_array);
    public void disableClientState(int a_array);
    public void vertexFloatPointer(int size, int stride, int type, float[] buff);
    public void vertexIntPointer(int size, int stride, int type, int[] buff);

    public void colorFloatPointer(int size, int stride, int type, float[] buff);
    public void colorIntPointer(int size, int stride, int type, int[] buff);
    public void texCoordPointer(int size, int stride, int type, float[] buff);
    public void arrayElement(int a_index);
    
    public void drawArrays(int a_type, int a_offset, int a_count);
    /**
     * The overloads take 16-bit char indices or int indices; elment_type must name the matching
     * OpenGL index type.
     */
    public void drawElements(int a_type, int a_count, int elment_type, char[] a_indices);
    public void drawElements(int a_type, int a_count, int elment_type, int[] a_indices);

    public void end();
    //interleaved arrays
    public void interleavedArrayPointer(int a_type, float[] buff);
    public void drawInterleavedElements(int a_type, char[] indices);
    
    //texture commands
    public void bindTexture(int a_mode, int a_id);
    public int genTextures(int a_count);

    //commands for texturing
    public void pixelStore(int key, int value);

    public void texParameter(int a_target, int a_type, float a_param);
    public void texParameter(int a_target, int a_type, int a_param);
    public void texEnv(int a_target, int a_type, float a_param);
    public void texEnv(int a_target, int a_type, int a_param);

    public void texEnv(int a_target, int a_type, int v1, int v2, int v3, int v4);
    public void texEnv(int a_target, int a_type, float v1, float v2, float v3, float v4);

    public void texGen(int a_coord, int a_func, double a_param);
    public void texGen(int a_coord, int a_func, float a_param);
    public void texGen(int a_coord, int a_func, int a_param);
    public void texGen(int a_coord, int a_func, float[] a_param);
    /**
     * Uploads a texture image; the second overload also takes a length for a_data.
     */
    public void texImage(int a_target, int a_level, int a_format, int a_width, int a_height, int a_border, int a_type, byte[] a_data);
    public void texImage(int a_target, int a_level, int a_format, int a_width, int a_height, int a_border, int a_type, int length, byte[] a_data);

    //commands for OpenGL
    public void pushMatrix();
    public void popMatrix();
    public void vertex(float x, float y, float z);
    public void texCoord(float u, float v);
    public void color(float r, float g, float b);
    public void color(float r, float g, float b, float a);
    public void lineWidth(float a_size);
    /**
     * Starts an immediate-mode primitive; vertex, texCoord and color calls follow, and end closes
     * it.
     */
    public void begin(int type);

    public void rotate(float angle, float x, float y, float z);
    public void rotate(double angle, double x, double y, double z);
    public void translate(float x, float y, float z);
    public void translate(double x, double y, double z);
    public void scale(float x, float y, float z);
    public void scale(double x, double y, double z);
    public void loadIdentity();
    /**
     * Fills the array with the state queried by param, 16 floats for a matrix.
     */
    public void get(int param, float[] a_matrix);
    /**
     * Matrices are 16 floats in OpenGL column-major order.
     */
    public void loadMatrix(float[] a_matrix);
    public void multMatrix(float[] a_matrix);
}
