/*
 * Wraps one JOGL GL2 context behind small per-command methods. Each command goes through acquire,
 * one GL call and release: acquire makes the canvas context current on the calling thread when it
 * isn't already, and release drops it again unless the thread is inside display. display marks the
 * thread in the painting ThreadLocal, runs joglPaint and clears the mark, so a whole paint keeps
 * the context current between commands. Array data is copied into direct native-order buffers held
 * in fields. Feedback values come back into the caller's array when renderMode returns to
 * GL_RENDER, and buffers are swapped only through swap().
 */
package jogl;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLContext;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLException;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.gl2.GLUgl2;

import muse.texture.GlContext;

/**
 * OpenGL canvas of the editors, on JOGL's AWT canvas. Subclasses draw in joglPaint, which runs
 * when the canvas is painted, with the context current; they call the OpenGL commands by their
 * short names (enable, vertex, ...) and the GL_ constants declared here. A command called outside
 * joglPaint makes the context current on the calling thread for that call.
 */
public class JoglCanvas extends GLCanvas implements GLEventListener, GlContext
{
    /**
     * GL2 values re-exported so subclasses can write GL_BLEND and the like without naming GL2.
     */
    public static final int GL_ALPHA_TEST = GL2.GL_ALPHA_TEST;
    public static final int GL_ALWAYS = GL2.GL_ALWAYS;
    public static final int GL_BACK = GL2.GL_BACK;
    public static final int GL_BLEND = GL2.GL_BLEND;
    public static final int GL_CCW = GL2.GL_CCW;
    public static final int GL_CLIP_PLANE0 = GL2.GL_CLIP_PLANE0;
    public static final int GL_COLOR_BUFFER_BIT = GL2.GL_COLOR_BUFFER_BIT;
    public static final int GL_COMPILE = GL2.GL_COMPILE;
    public static final int GL_CULL_FACE = GL2.GL_CULL_FACE;
    public static final int GL_CW = GL2.GL_CW;
    public static final int GL_DEPTH_BUFFER_BIT = GL2.GL_DEPTH_BUFFER_BIT;
    public static final int GL_DEPTH_TEST = GL2.GL_DEPTH_TEST;
    public static final int GL_DITHER = GL2.GL_DITHER;
    public static final int GL_EQUAL = GL2.GL_EQUAL;
    public static final int GL_FILL = GL2.GL_FILL;
    public static final int GL_FRONT = GL2.GL_FRONT;
    public static final int GL_FRONT_AND_BACK = GL2.GL_FRONT_AND_BACK;
    public static final int GL_GREATER = GL2.GL_GREATER;
    public static final int GL_KEEP = GL2.GL_KEEP;
    public static final int GL_LESS = GL2.GL_LESS;
    public static final int GL_LINE = GL2.GL_LINE;
    public static final int GL_LINEAR = GL2.GL_LINEAR;
    public static final int GL_LINEAR_MIPMAP_LINEAR = GL2.GL_LINEAR_MIPMAP_LINEAR;
    public static final int GL_LINES = GL2.GL_LINES;
    public static final int GL_LINE_STIPPLE = GL2.GL_LINE_STIPPLE;
    public static final int GL_MODELVIEW = GL2.GL_MODELVIEW;
    public static final int GL_MODULATE = GL2.GL_MODULATE;
    public static final int GL_NEAREST = GL2.GL_NEAREST;
    public static final int GL_NICEST = GL2.GL_NICEST;
    public static final int GL_ONE = GL2.GL_ONE;
    public static final int GL_ONE_MINUS_SRC_ALPHA = GL2.GL_ONE_MINUS_SRC_ALPHA;
    public static final int GL_PERSPECTIVE_CORRECTION_HINT = GL2.GL_PERSPECTIVE_CORRECTION_HINT;
    public static final int GL_POINTS = GL2.GL_POINTS;
    public static final int GL_POLYGON_OFFSET_LINE = GL2.GL_POLYGON_OFFSET_LINE;
    public static final int GL_POLYGON_SMOOTH = GL2.GL_POLYGON_SMOOTH;
    public static final int GL_PROJECTION = GL2.GL_PROJECTION;
    public static final int GL_QUADS = GL2.GL_QUADS;
    public static final int GL_RENDERER = GL2.GL_RENDERER;
    public static final int GL_REPEAT = GL2.GL_REPEAT;
    public static final int GL_REPLACE = GL2.GL_REPLACE;
    public static final int GL_RGB = GL2.GL_RGB;
    public static final int GL_RGBA = GL2.GL_RGBA;
    public static final int GL_SMOOTH = GL2.GL_SMOOTH;
    public static final int GL_SRC_ALPHA = GL2.GL_SRC_ALPHA;
    public static final int GL_STENCIL_BUFFER_BIT = GL2.GL_STENCIL_BUFFER_BIT;
    public static final int GL_STENCIL_TEST = GL2.GL_STENCIL_TEST;
    public static final int GL_TEXTURE_2D = GL2.GL_TEXTURE_2D;
    public static final int GL_TEXTURE_COORD_ARRAY = GL2.GL_TEXTURE_COORD_ARRAY;
    public static final int GL_TEXTURE_ENV = GL2.GL_TEXTURE_ENV;
    public static final int GL_TEXTURE_ENV_MODE = GL2.GL_TEXTURE_ENV_MODE;
    public static final int GL_TEXTURE_MAG_FILTER = GL2.GL_TEXTURE_MAG_FILTER;
    public static final int GL_TEXTURE_MIN_FILTER = GL2.GL_TEXTURE_MIN_FILTER;
    public static final int GL_TEXTURE_WRAP_S = GL2.GL_TEXTURE_WRAP_S;
    public static final int GL_TEXTURE_WRAP_T = GL2.GL_TEXTURE_WRAP_T;
    public static final int GL_TRIANGLES = GL2.GL_TRIANGLES;
    public static final int GL_UNPACK_ALIGNMENT = GL2.GL_UNPACK_ALIGNMENT;
    public static final int GL_UNSIGNED_BYTE = GL2.GL_UNSIGNED_BYTE;
    public static final int GL_VENDOR = GL2.GL_VENDOR;
    public static final int GL_VERSION = GL2.GL_VERSION;
    public static final int GL_VERTEX_ARRAY = GL2.GL_VERTEX_ARRAY;

    /**
     * The glu* calls act on whichever context is current, so ortho2D, perspective and
     * build2DMipmaps call acquire first and discard the GL it returns.
     */
    private final GLU glu = new GLUgl2();

    // Client arrays stay referenced until the draw that reads them.
    private FloatBuffer vertexArray;
    private FloatBuffer colorArray;
    private FloatBuffer texCoordArray;
    private IntBuffer vertexIntArray;
    private IntBuffer colorIntArray;
    /**
     * Raw bytes of six-float vertices, filled by interleavedArrayPointer and read by
     * drawInterleavedElements; interleavedVertexCount is floatCount / 6.
     */
    private ByteBuffer interleaved;
    private int interleavedVertexCount;
    /**
     * Direct buffer that GL writes feedback into; feedbackTarget is the caller's array that
     * renderMode copies the values into.
     */
    private FloatBuffer feedback;
    private float[] feedbackTarget;

    /**
     * Scratch array reused by fogColour so each call doesn't allocate; glFogfv reads it during the
     * call, so the next call can refill it.
     */
    private final float[] vector4 = new float[4];

    public JoglCanvas()
    {
        // The capabilities come from a static method because the super call must be the
        // constructor's first statement.
        super(capabilities());
        // With auto swap off, JOGL doesn't swap after display; the front buffer changes only when
        // a subclass calls swap().
        setAutoSwapBufferMode(false);
        // Registers the canvas as its own listener, so JOGL's display callback reaches joglPaint.
        addGLEventListener(this);
    }

    private static GLCapabilities capabilities()
    {
        // GL2 profile, double-buffered, with a 24-bit depth buffer and an 8-bit stencil buffer for
        // the stencil commands below.
        GLCapabilities caps = new GLCapabilities(GLProfile.get(GLProfile.GL2));
        caps.setDoubleBuffered(true);
        caps.setDepthBits(24);
        caps.setStencilBits(8);
        return caps;
    }

    /**
     * Draws the canvas; called with the context current. Subclasses override it.
     */
    public void joglPaint(Graphics g)
    {
    }

    public void init(GLAutoDrawable drawable)
    {
    }

    public void display(GLAutoDrawable drawable)
    {
        // Marks this thread as painting, so each release inside joglPaint leaves the context
        // current for the next command.
        painting.set(this);
        try
        {
            // joglPaint gets a null Graphics here; subclasses draw only through the GL commands.
            joglPaint(null);
        }
        finally
        {
            // Cleared in finally, so an exception from joglPaint can't leave the mark set; a stale
            // mark would make later calls outside a paint keep the context current.
            painting.remove();
        }
    }

    public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height)
    {
    }

    public void dispose(GLAutoDrawable drawable)
    {
    }

    /**
     * Swaps the front and back buffers; true on success.
     */
    public boolean swap()
    {
        try
        {
            // swapBuffers reports failure as a GLException, which is caught and turned into false.
            swapBuffers();
            return true;
        }
        catch (GLException e)
        {
            return false;
        }
    }

    /**
     * Releases the OpenGL context. Called from inside joglPaint, often right before System.exit:
     * the context is released at once, which frees the window lock the paint holds (the exit's
     * shutdown hooks wait for it), and the canvas is destroyed once the paint has returned.
     */
    public void deleteContext()
    {
        GLContext context = getContext();
        // isCurrent checks only the calling thread, so the release happens only when this thread
        // holds the context, as it does inside joglPaint.
        if (context != null && context.isCurrent())
        {
            context.release();
        }
        EventQueue.invokeLater(new Runnable()
        {
            public void run()
            {
                // Runs on the AWT event queue after the current event, which is the paint that
                // called deleteContext.
                destroy();
            }
        });
    }

    /**
     * Native window handle, which only the DirectX sound system used; none here.
     */
    public int getWindowHandle()
    {
        return 0;
    }

    public int getIndex()
    {
        // Always 0.
        return 0;
    }

    // The GL of this canvas, its context made current when the caller is outside joglPaint.
    private GL2 acquire()
    {
        // The context is null until the canvas has been realized on screen, so a command issued
        // earlier throws the GLException below.
        GLContext context = getContext();
        if (context == null)
        {
            throw new GLException("no OpenGL context: the canvas is not shown");
        }
        // GLContext.getCurrent is per thread; inside joglPaint it already is this context and
        // makeCurrent is skipped.
        if (GLContext.getCurrent() != context)
        {
            // Any other result, including CONTEXT_CURRENT_NEW on the first make-current, counts as
            // success.
            if (context.makeCurrent() == GLContext.CONTEXT_NOT_CURRENT)
            {
                throw new GLException("the OpenGL context can't be made current");
            }
        }
        return context.getGL().getGL2();
    }

    // Releases the context when acquire made it current for the call (not inside joglPaint).
    private void release()
    {
        // Outside joglPaint, for example a call from another thread, the context acquire made
        // current is released here. Inside joglPaint, the painting mark keeps it current until
        // display returns.
        GLContext context = getContext();
        if (context != null && context.isCurrent() && !isPainting())
        {
            context.release();
        }
    }

    private boolean isPainting()
    {
        return painting.get() != null;
    }

    /**
     * Per canvas and per thread; only whether the value is null matters, and display stores this
     * canvas in it.
     */
    private final ThreadLocal<Object> painting = new ThreadLocal<Object>();

    public String getGLString(int name)
    {
        GL2 gl = acquire();
        // try/finally releases the context even when glGetString throws.
        try
        {
            return gl.glGetString(name);
        }
        finally
        {
            release();
        }
    }

    public int getError()
    {
        GL2 gl = acquire();
        // glGetError returns one recorded error and clears it; errors belong to the context, so a
        // call outside joglPaint still sees those left by a paint.
        int error = gl.glGetError();
        release();
        return error;
    }

    public boolean isExtensionSupported(String name)
    {
        GL2 gl = acquire();
        // JOGL checks the name against the extensions of this context.
        boolean supported = gl.isExtensionAvailable(name);
        release();
        return supported;
    }

    //--------------------------------------------------------------------
    // State
    //--------------------------------------------------------------------

    public void enable(int feature)
    {
        // Same pattern as the commands below: acquire makes the context current if needed, the GL
        // call runs, and release undoes it outside joglPaint.
        acquire().glEnable(feature);
        release();
    }

    public void disable(int feature)
    {
        acquire().glDisable(feature);
        release();
    }

    public void hint(int target, int mode)
    {
        acquire().glHint(target, mode);
        release();
    }

    public void clear(int mask)
    {
        acquire().glClear(mask);
        release();
    }

    public void clearColor(float r, float g, float b, float a)
    {
        acquire().glClearColor(r, g, b, a);
        release();
    }

    public void clearDepth(double depth)
    {
        acquire().glClearDepth(depth);
        release();
    }

    public void clearStencil(int s)
    {
        acquire().glClearStencil(s);
        release();
    }

    public void colorMask(boolean r, boolean g, boolean b, boolean a)
    {
        acquire().glColorMask(r, g, b, a);
        release();
    }

    public void depthMask(boolean flag)
    {
        acquire().glDepthMask(flag);
        release();
    }

    public void depthFunc(int func)
    {
        acquire().glDepthFunc(func);
        release();
    }

    public void cullFace(int mode)
    {
        acquire().glCullFace(mode);
        release();
    }

    public void frontFace(int mode)
    {
        acquire().glFrontFace(mode);
        release();
    }

    public void shadeModel(int mode)
    {
        acquire().glShadeModel(mode);
        release();
    }

    public void polygonMode(int face, int mode)
    {
        acquire().glPolygonMode(face, mode);
        release();
    }

    public void polygonOffset(float factor, float units)
    {
        acquire().glPolygonOffset(factor, units);
        release();
    }

    public void lineWidth(float width)
    {
        acquire().glLineWidth(width);
        release();
    }

    public void lineStipple(int factor, short pattern)
    {
        // The pattern is 16 bits. A value above Short.MAX_VALUE must be cast: (short) 0xF0F0 is
        // -3856, and GL still reads bits 1111000011110000.
        acquire().glLineStipple(factor, pattern);
        release();
    }

    public void pointSize(float size)
    {
        acquire().glPointSize(size);
        release();
    }

    public void pointParameterEXT(int name, float value)
    {
        // Uses the core entry point glPointParameterf; the array form below reads params from
        // index 0.
        acquire().glPointParameterf(name, value);
        release();
    }

    public void pointParameterEXT(int name, float[] values)
    {
        acquire().glPointParameterfv(name, values, 0);
        release();
    }

    public void alphaFunc(int func, float ref)
    {
        acquire().glAlphaFunc(func, ref);
        release();
    }

    public void blendFunc(int src, int dst)
    {
        acquire().glBlendFunc(src, dst);
        release();
    }

    public void stencilFunc(int func, int ref, int mask)
    {
        acquire().glStencilFunc(func, ref, mask);
        release();
    }

    public void stencilOp(int fail, int zfail, int zpass)
    {
        acquire().glStencilOp(fail, zfail, zpass);
        release();
    }

    public void clipPlane(int plane, double a, double b, double c, double d)
    {
        // A new four-element array per call holds the plane equation a, b, c, d. GL transforms the
        // plane by the modelview matrix current at this call.
        acquire().glClipPlane(plane, new double[] {a, b, c, d}, 0);
        release();
    }

    public void colorMaterial(int face, int mode)
    {
        acquire().glColorMaterial(face, mode);
        release();
    }

    public void light(int light, int name, float[] params)
    {
        // params is read from index 0 and must hold as many values as the parameter needs, such as
        // four for GL_POSITION.
        acquire().glLightfv(light, name, params, 0);
        release();
    }

    public void lightModel(int name, float[] params)
    {
        acquire().glLightModelfv(name, params, 0);
        release();
    }

    public void fog(int name, float param)
    {
        acquire().glFogf(name, param);
        release();
    }

    public void fog(int name, int param)
    {
        acquire().glFogi(name, param);
        release();
    }

    public void fogColour(float r, float g, float b, float a)
    {
        vector4[0] = r;
        vector4[1] = g;
        vector4[2] = b;
        vector4[3] = a;
        acquire().glFogfv(GL2.GL_FOG_COLOR, vector4, 0);
        release();
    }

    public void viewport(int x, int y, int width, int height)
    {
        acquire().glViewport(x, y, width, height);
        release();
    }

    public void get(int param, float[] values)
    {
        // values must be long enough for the queried state, such as 16 floats for a matrix.
        acquire().glGetFloatv(param, values, 0);
        release();
    }

    //--------------------------------------------------------------------
    // Matrices
    //--------------------------------------------------------------------

    public void matrixMode(int mode)
    {
        acquire().glMatrixMode(mode);
        release();
    }

    public void pushMatrix()
    {
        acquire().glPushMatrix();
        release();
    }

    public void popMatrix()
    {
        acquire().glPopMatrix();
        release();
    }

    public void loadIdentity()
    {
        acquire().glLoadIdentity();
        release();
    }

    public void loadMatrix(float[] matrix)
    {
        // matrix holds 16 floats in OpenGL's column-major order, read from index 0.
        acquire().glLoadMatrixf(matrix, 0);
        release();
    }

    public void multMatrix(float[] matrix)
    {
        acquire().glMultMatrixf(matrix, 0);
        release();
    }

    public void translate(float x, float y, float z)
    {
        acquire().glTranslatef(x, y, z);
        release();
    }

    public void translate(double x, double y, double z)
    {
        acquire().glTranslated(x, y, z);
        release();
    }

    public void rotate(float angle, float x, float y, float z)
    {
        acquire().glRotatef(angle, x, y, z);
        release();
    }

    public void rotate(double angle, double x, double y, double z)
    {
        acquire().glRotated(angle, x, y, z);
        release();
    }

    public void scale(float x, float y, float z)
    {
        acquire().glScalef(x, y, z);
        release();
    }

    public void scale(double x, double y, double z)
    {
        acquire().glScaled(x, y, z);
        release();
    }

    public void ortho(double left, double right, double bottom, double top, double near, double far)
    {
        acquire().glOrtho(left, right, bottom, top, near, far);
        release();
    }

    public void ortho2D(double left, double right, double bottom, double top)
    {
        acquire();
        // gluOrtho2D is glOrtho with near -1 and far 1.
        glu.gluOrtho2D(left, right, bottom, top);
        release();
    }

    public void perspective(double fovy, double aspect, double near, double far)
    {
        acquire();
        // fovy is in degrees and aspect is width over height; an 800 by 600 viewport gives 1.333.
        // near must be above zero.
        glu.gluPerspective(fovy, aspect, near, far);
        release();
    }

    //--------------------------------------------------------------------
    // Immediate mode
    //--------------------------------------------------------------------

    public void begin(int mode)
    {
        acquire().glBegin(mode);
        release();
    }

    public void end()
    {
        acquire().glEnd();
        release();
    }

    public void vertex(float x, float y, float z)
    {
        acquire().glVertex3f(x, y, z);
        release();
    }

    public void vertex(float x, float y)
    {
        acquire().glVertex2f(x, y);
        release();
    }

    public void texCoord(float u, float v)
    {
        acquire().glTexCoord2f(u, v);
        release();
    }

    public void texCoord(double u, double v)
    {
        acquire().glTexCoord2d(u, v);
        release();
    }

    public void color(float r, float g, float b)
    {
        acquire().glColor3f(r, g, b);
        release();
    }

    public void color(float r, float g, float b, float a)
    {
        acquire().glColor4f(r, g, b, a);
        release();
    }

    public void normal(float x, float y, float z)
    {
        acquire().glNormal3f(x, y, z);
        release();
    }

    public void normal(double x, double y, double z)
    {
        acquire().glNormal3d(x, y, z);
        release();
    }

    //--------------------------------------------------------------------
    // Display lists
    //--------------------------------------------------------------------

    public int genLists(int count)
    {
        // Returns the first of count consecutive list names, or 0 on failure; a result of 5 for
        // count 3 means lists 5, 6 and 7.
        int id = acquire().glGenLists(count);
        release();
        return id;
    }

    public void newList(int id, int mode)
    {
        acquire().glNewList(id, mode);
        release();
    }

    public void endList()
    {
        acquire().glEndList();
        release();
    }

    public void callList(int id)
    {
        acquire().glCallList(id);
        release();
    }

    public void deleteList(int id)
    {
        // Deletes a range of one list.
        acquire().glDeleteLists(id, 1);
        release();
    }

    //--------------------------------------------------------------------
    // Arrays; pointer arguments in OpenGL order: size, type, stride, array
    //--------------------------------------------------------------------

    public void enableClientState(int array)
    {
        acquire().glEnableClientState(array);
        release();
    }

    public void disableClientState(int array)
    {
        acquire().glDisableClientState(array);
        release();
    }

    private static FloatBuffer copy(FloatBuffer buffer, float[] values)
    {
        // A buffer whose capacity covers the values is reused, otherwise a direct one of 4 bytes a
        // value is made. With capacity 12, 8 values reuse it; 20 values get a new 80-byte buffer.
        // JOGL's pointer calls need direct, native-order buffers.
        if (buffer == null || buffer.capacity() < values.length)
        {
            buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        }
        // clear, put and flip leave position 0 and limit values.length, so GL reads only the new
        // values even in a larger reused buffer; an empty array gives an empty buffer.
        buffer.clear();
        buffer.put(values).flip();
        return buffer;
    }

    private static IntBuffer copy(IntBuffer buffer, int[] values)
    {
        if (buffer == null || buffer.capacity() < values.length)
        {
            buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        }
        buffer.clear();
        buffer.put(values).flip();
        return buffer;
    }

    public void vertexFloatPointer(int size, int type, int stride, float[] values)
    {
        // type is passed to GL unchanged and has to describe float data here.
        vertexArray = copy(vertexArray, values);
        acquire().glVertexPointer(size, type, stride, vertexArray);
        release();
    }

    public void vertexIntPointer(int size, int type, int stride, int[] values)
    {
        // A field separate from vertexArray, so int and float vertex data don't overwrite each
        // other's buffer.
        vertexIntArray = copy(vertexIntArray, values);
        acquire().glVertexPointer(size, type, stride, vertexIntArray);
        release();
    }

    public void colorFloatPointer(int size, int type, int stride, float[] values)
    {
        colorArray = copy(colorArray, values);
        acquire().glColorPointer(size, type, stride, colorArray);
        release();
    }

    public void colorIntPointer(int size, int type, int stride, int[] values)
    {
        colorIntArray = copy(colorIntArray, values);
        acquire().glColorPointer(size, type, stride, colorIntArray);
        release();
    }

    public void texCoordPointer(int size, int type, int stride, float[] values)
    {
        texCoordArray = copy(texCoordArray, values);
        acquire().glTexCoordPointer(size, type, stride, texCoordArray);
        release();
    }

    public void arrayElement(int index)
    {
        // Reads element index from every enabled client array, so the pointers set above must
        // still be in place.
        acquire().glArrayElement(index);
        release();
    }

    public void drawArrays(int mode, int first, int count)
    {
        acquire().glDrawArrays(mode, first, count);
        release();
    }

    public void drawElements(int mode, int count, int type, char[] indices)
    {
        // The type argument is not used; char is 16-bit unsigned, so each index goes out as
        // GL_UNSIGNED_SHORT. char 40000 becomes short -25536, whose bits GL reads as 40000.
        acquire().glDrawElements(mode, count, GL2.GL_UNSIGNED_SHORT, indexBuffer(indices, count));
        release();
    }

    public void drawElements(int mode, int count, int type, int[] indices)
    {
        // Also ignores type; wraps the first count ints as GL_UNSIGNED_INT, and wrap throws when
        // count exceeds indices.length.
        acquire().glDrawElements(mode, count, GL2.GL_UNSIGNED_INT, IntBuffer.wrap(indices, 0, count));
        release();
    }

    private static java.nio.ShortBuffer indexBuffer(char[] indices, int count)
    {
        // A new heap buffer per draw holding the first count indices; count above indices.length
        // throws, and count 0 gives an empty buffer.
        java.nio.ShortBuffer buffer = java.nio.ShortBuffer.allocate(count);
        for (int i = 0; i < count; i++)
        {
            buffer.put((short) indices[i]);
        }
        buffer.flip();
        return buffer;
    }

    /**
     * Sets the interleaved vertices drawn by drawInterleavedElements: six floats a vertex, either
     * u, v, packed colour, x, y, z (RenderApi.checked) or x, y, z, packed colour, u, v.
     */
    public void interleavedArrayPointer(int floatCount, float[] values)
    {
        // The capacity check is in bytes, 4 a float; floatCount 36 needs 144 bytes and yields six
        // vertices.
        if (interleaved == null || interleaved.capacity() < floatCount * 4)
        {
            interleaved = ByteBuffer.allocateDirect(floatCount * 4).order(ByteOrder.nativeOrder());
        }
        interleaved.clear();
        for (int i = 0; i < floatCount; i++)
        {
            // Raw bits keep the packed colour float's exact bytes, even when they form a NaN
            // pattern that a conversion could change; native order puts the bytes where GL expects
            // them.
            interleaved.putInt(Float.floatToRawIntBits(values[i]));
        }
        interleaved.flip();
        // Integer division: floats beyond a multiple of six are stored but never drawn, so 40
        // floats count as six vertices.
        interleavedVertexCount = floatCount / 6;
    }

    /**
     * Draws triangles from the interleaved vertices by index; no indices draws the vertices in
     * their order.
     */
    public void drawInterleavedElements(int count, char[] indices)
    {
        // One acquire covers the whole sequence. interleavedArrayPointer must have been called
        // first, since interleaved is read without a null check.
        GL2 gl = acquire();
        boolean textureFirst = muse.texture.RenderApi.checked;
        // Byte offsets within a 24-byte vertex: texture first puts u, v at 0, colour at 8 and x,
        // y, z at 12; otherwise x, y, z at 0, colour at 12 and u, v at 16.
        int texOffset = textureFirst ? 0 : 16;
        int colorOffset = textureFirst ? 8 : 12;
        int vertexOffset = textureFirst ? 12 : 0;
        gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
        gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
        // position then slice gives a buffer that starts at the attribute, and stride 24 steps to
        // the next vertex. The colour is read as four unsigned bytes from the packed float.
        gl.glTexCoordPointer(2, GL2.GL_FLOAT, 24, interleaved.position(texOffset).slice());
        gl.glColorPointer(4, GL2.GL_UNSIGNED_BYTE, 24, interleaved.position(colorOffset).slice());
        gl.glVertexPointer(3, GL2.GL_FLOAT, 24, interleaved.position(vertexOffset).slice());
        // Puts the shared buffer back at position 0 after the slices moved it.
        interleaved.position(0);
        if (count == 0)
        {
            // With no indices every stored vertex is drawn in order; six vertices make two
            // triangles.
            gl.glDrawArrays(GL2.GL_TRIANGLES, 0, interleavedVertexCount);
        }
        else
        {
            gl.glDrawElements(GL2.GL_TRIANGLES, count, GL2.GL_UNSIGNED_SHORT, indexBuffer(indices, count));
        }
        // All three arrays are disabled afterwards, including any a subclass had enabled before,
        // so a later drawArrays doesn't read these pointers.
        gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
        gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
        release();
    }

    //--------------------------------------------------------------------
    // Textures
    //--------------------------------------------------------------------

    public int genTextures(int count)
    {
        // Only the first generated name is returned; a count below 1 still generates one name.
        int[] ids = new int[Math.max(count, 1)];
        acquire().glGenTextures(ids.length, ids, 0);
        release();
        return ids[0];
    }

    public void bindTexture(int target, int id)
    {
        acquire().glBindTexture(target, id);
        release();
    }

    public void deleteTexture(int id)
    {
        // GL ignores the name 0.
        acquire().glDeleteTextures(1, new int[] {id}, 0);
        release();
    }

    public void pixelStore(int name, int value)
    {
        // For example, GL_UNPACK_ALIGNMENT 1 for an RGB image 3 pixels wide: each row is 9 bytes,
        // which the default alignment of 4 would pad to 12.
        acquire().glPixelStorei(name, value);
        release();
    }

    public void texParameter(int target, int name, int param)
    {
        acquire().glTexParameteri(target, name, param);
        release();
    }

    public void texParameter(int target, int name, float param)
    {
        acquire().glTexParameterf(target, name, param);
        release();
    }

    public void texEnv(int target, int name, int param)
    {
        acquire().glTexEnvi(target, name, param);
        release();
    }

    public void texEnv(int target, int name, float param)
    {
        acquire().glTexEnvf(target, name, param);
        release();
    }

    public void texEnv(int target, int name, int v1, int v2, int v3, int v4)
    {
        acquire().glTexEnviv(target, name, new int[] {v1, v2, v3, v4}, 0);
        release();
    }

    public void texEnv(int target, int name, float v1, float v2, float v3, float v4)
    {
        acquire().glTexEnvfv(target, name, new float[] {v1, v2, v3, v4}, 0);
        release();
    }

    public void texGen(int coord, int name, double param)
    {
        acquire().glTexGend(coord, name, param);
        release();
    }

    public void texGen(int coord, int name, float param)
    {
        acquire().glTexGenf(coord, name, param);
        release();
    }

    public void texGen(int coord, int name, int param)
    {
        acquire().glTexGeni(coord, name, param);
        release();
    }

    public void texGen(int coord, int name, float[] params)
    {
        acquire().glTexGenfv(coord, name, params, 0);
        release();
    }

    /**
     * Image of one format for the texture and the pixels.
     */
    public void texImage(int target, int level, int format, int width, int height, int border, int type, byte[] data)
    {
        // format serves as both the internal format and the pixel format, for example GL_RGBA for
        // both.
        texImage(target, level, format, width, height, border, format, type, data);
    }

    /**
     * In glTexImage2D order: target, level, internal format, width, height, border, format, type.
     */
    public void texImage(int target, int level, int internalFormat, int width, int height, int border, int format, int type, byte[] data)
    {
        // data must hold the whole level: 64 by 64 RGBA with GL_UNSIGNED_BYTE needs 16384 bytes.
        acquire().glTexImage2D(target, level, internalFormat, width, height, border, format, type, ByteBuffer.wrap(data));
        release();
    }

    public void texSubImage(int target, int level, int x, int y, int width, int height, int format, int type, byte[] data)
    {
        // Replaces the width by height region at x, y of a level that already exists; data is laid
        // out as in texImage.
        acquire().glTexSubImage2D(target, level, x, y, width, height, format, type, ByteBuffer.wrap(data));
        release();
    }

    public void build2DMipmaps(int target, int internalFormat, int width, int height, int format, int type, byte[] data)
    {
        acquire();
        // GLU scales the image when needed and uploads every mipmap level from data.
        glu.gluBuild2DMipmaps(target, internalFormat, width, height, format, type, ByteBuffer.wrap(data));
        release();
    }

    //--------------------------------------------------------------------
    // Feedback
    //--------------------------------------------------------------------

    public void feedbackBuffer(int size, int type, float[] buffer)
    {
        // A new direct buffer of size floats on each call; it must be set before renderMode
        // switches to GL_FEEDBACK, and the caller's array is kept for the copy back.
        feedback = ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        feedbackTarget = buffer;
        acquire().glFeedbackBuffer(size, type, feedback);
        release();
    }

    /**
     * Changes the render mode; returns the number of values the feedback buffer got, copied into
     * the array given to feedbackBuffer, when feedback mode ends.
     */
    public int renderMode(int mode)
    {
        // Leaving feedback mode returns the number of values written, or a negative number when
        // the buffer overflowed.
        int hits = acquire().glRenderMode(mode);
        release();
        // Copies only on the return to GL_RENDER with a positive count, so an overflow copies
        // nothing. The buffer is Java memory, so the copy needs no context.
        if (mode == GL2.GL_RENDER && feedback != null && hits > 0)
        {
            feedback.position(0);
            // At most the array's length is copied: 120 values into a 100-element array copies
            // 100.
            feedback.get(feedbackTarget, 0, Math.min(hits, feedbackTarget.length));
        }
        return hits;
    }

    public void passThrough(float token)
    {
        // Puts a pass-through token followed by this value into the feedback stream, marking a
        // place among the recorded values.
        acquire().glPassThrough(token);
        release();
    }
}
