/*
 * Holds OpenGL enum values as int constants, so callers pass names instead of raw numbers to the
 * native window's state, array and draw calls; the interface declares no methods. Each group of
 * calls reads only its own kind of constant, so equal values in different groups (GL_LINES and
 * GL_ONE are both 1) do not clash.
 */
package muse.jni.dmgl;

/**
 * OpenGL constants (standard enum values) for the drawing calls of DmglWindow and GlContext.
 * ShaderLayer looks the blend factor names up by reflection without the "GL_" prefix, so those
 * (and the few names the renderers use without the prefix) stand here under both spellings.
 */
public interface GL
{
    public static final int GL_ALPHA_TEST = 3008;
    public static final int GL_ALWAYS = 519;
    public static final int GL_AMBIENT = 4608;
    public static final int GL_AMBIENT_AND_DIFFUSE = 5634;
    /**
     * GL_BACK, GL_FRONT and GL_FRONT_AND_BACK pick polygon faces; ParticleRenderer passes GL_FRONT
     * with GL_FILL to polygonMode before drawing quads and skins.
     */
    public static final int GL_BACK = 1029;
    public static final int GL_BLEND = 3042;
    public static final int GL_CCW = 2305;
    public static final int GL_CLAMP = 10496;
    public static final int GL_CLAMP_TO_EDGE = 33071;
    public static final int GL_CLIP_PLANE0 = 12288;
    public static final int GL_COLOR_ARRAY = 32886;
    public static final int GL_COLOR_BUFFER_BIT = 16384;
    public static final int GL_COLOR_INDEXES = 5635;
    public static final int GL_COMPILE = 4864;
    public static final int GL_CONSTANT_ATTENUATION = 4615;
    public static final int GL_CULL_FACE = 2884;
    public static final int GL_CW = 2304;
    public static final int GL_DEPTH_BUFFER_BIT = 256;
    public static final int GL_DEPTH_TEST = 2929;
    public static final int GL_DIFFUSE = 4609;
    public static final int GL_DITHER = 3024;
    public static final int GL_EMISSION = 5632;
    public static final int GL_EQUAL = 514;
    public static final int GL_EXTENSIONS = 7939;
    public static final int GL_FILL = 6914;
    public static final int GL_FLOAT = 5126;
    public static final int GL_FOG_COLOR = 2918;
    public static final int GL_FRONT = 1028;
    public static final int GL_FRONT_AND_BACK = 1032;
    public static final int GL_GREATER = 516;
    public static final int GL_KEEP = 7680;
    public static final int GL_LESS = 513;
    public static final int GL_LIGHT_MODEL_AMBIENT = 2899;
    public static final int GL_LIGHT_MODEL_LOCAL_VIEWER = 2897;
    public static final int GL_LIGHT_MODEL_TWO_SIDE = 2898;
    public static final int GL_LINE = 6913;
    public static final int GL_LINEAR = 9729;
    public static final int GL_LINEAR_ATTENUATION = 4616;
    public static final int GL_LINEAR_MIPMAP_LINEAR = 9987;
    /**
     * ParticleRenderer.drawPrimitives tests its primitive against GL_LINES to draw two vertices
     * per visible particle; for points it passes a literal 0 instead of a named constant.
     */
    public static final int GL_LINES = 1;
    public static final int GL_LINE_STIPPLE = 2852;
    public static final int GL_MODELVIEW = 5888;
    public static final int GL_MODULATE = 8448;
    public static final int GL_NEAREST = 9728;
    public static final int GL_NICEST = 4354;
    /**
     * GL_ONE is a blend factor and shares its value 1 with GL_LINES, so code must never tell the
     * mode of a call from its raw value alone.
     */
    public static final int GL_ONE = 1;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 771;
    public static final int GL_PERSPECTIVE_CORRECTION_HINT = 3152;
    public static final int GL_POLYGON_OFFSET_LINE = 10754;
    public static final int GL_POLYGON_SMOOTH = 2881;
    public static final int GL_POSITION = 4611;
    public static final int GL_PROJECTION = 5889;
    public static final int GL_QUADRATIC_ATTENUATION = 4617;
    /**
     * GL_QUADS draws four vertices per quad, which is why drawQuads passes count * 4 to drawArrays
     * and fills 12 vertex floats, 8 texture floats and 16 colour floats per particle.
     */
    public static final int GL_QUADS = 7;
    public static final int GL_RENDERER = 7937;
    public static final int GL_REPEAT = 10497;
    public static final int GL_REPLACE = 7681;
    public static final int GL_RGB = 6407;
    public static final int GL_RGBA = 6408;
    public static final int GL_SHININESS = 5633;
    public static final int GL_SMOOTH = 7425;
    public static final int GL_SPECULAR = 4610;
    public static final int GL_SPOT_CUTOFF = 4614;
    public static final int GL_SPOT_DIRECTION = 4612;
    public static final int GL_SPOT_EXPONENT = 4613;
    /**
     * ParticleRenderer restores blending to GL_SRC_ALPHA with GL_ONE_MINUS_SRC_ALPHA after every
     * system, so a later system starts from alpha blending.
     */
    public static final int GL_SRC_ALPHA = 770;
    public static final int GL_STENCIL_BUFFER_BIT = 1024;
    public static final int GL_STENCIL_TEST = 2960;
    /**
     * In the standard numbering, texture unit n is GL_TEXTURE0_ARB plus n.
     */
    public static final int GL_TEXTURE0_ARB = 33984;
    public static final int GL_TEXTURE_2D = 3553;
    public static final int GL_TEXTURE_COORD_ARRAY = 32888;
    public static final int GL_TEXTURE_ENV = 8960;
    public static final int GL_TEXTURE_ENV_MODE = 8704;
    public static final int GL_TEXTURE_MAG_FILTER = 10240;
    public static final int GL_TEXTURE_MIN_FILTER = 10241;
    public static final int GL_TEXTURE_WRAP_S = 10242;
    public static final int GL_TEXTURE_WRAP_T = 10243;
    public static final int GL_TRIANGLES = 4;
    public static final int GL_UNPACK_ALIGNMENT = 3317;
    public static final int GL_UNSIGNED_BYTE = 5121;
    public static final int GL_UNSIGNED_SHORT = 5123;
    public static final int GL_UNSIGNED_SHORT_5_6_5 = 33635;
    public static final int GL_VENDOR = 7936;
    public static final int GL_VERSION = 7938;
    public static final int GL_VERTEX_ARRAY = 32884;

    // Names without the prefix.
    public static final int ZERO = 0;
    public static final int ONE = 1;
    /**
     * Reflection finds these fields by their names, so renaming one breaks the lookup with no
     * compile error, and each value must stay equal to its prefixed twin, e.g. SRC_ALPHA 770 and
     * GL_SRC_ALPHA 770.
     */
    public static final int SRC_COLOR = 768;
    public static final int ONE_MINUS_SRC_COLOR = 769;
    public static final int DST_COLOR = 774;
    public static final int ONE_MINUS_DST_COLOR = 775;
    public static final int SRC_ALPHA = 770;
    public static final int ONE_MINUS_SRC_ALPHA = 771;
    public static final int DST_ALPHA = 772;
    public static final int ONE_MINUS_DST_ALPHA = 773;
    public static final int SRC_ALPHA_SATURATE = 776;
    public static final int ALPHA_TEST = 3008;
    public static final int BLEND = 3042;
    public static final int CULL_FACE = 2884;
    public static final int GREATER = 516;
    /**
     * LEQUAL has no prefixed twin; it is a comparison function alongside GL_LESS 513, GL_EQUAL 514
     * and GL_GREATER 516.
     */
    public static final int LEQUAL = 515;
    public static final int LINEAR = 9729;
    public static final int RGB = 6407;
    public static final int TEXTURE_2D = 3553;
    public static final int TEXTURE_MAG_FILTER = 10240;
    public static final int TEXTURE_MIN_FILTER = 10241;
    /**
     * UNSIGNED_BYTE equals GL_UNSIGNED_BYTE, 5121, the pixel component type; any change to one
     * must be made to both.
     */
    public static final int UNSIGNED_BYTE = 5121;
}
