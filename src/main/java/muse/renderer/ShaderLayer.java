/*
 * Turns the command lines of one shader layer into a small opcode program and runs it around each
 * draw. parseLayer must come first: it sets the stride and texture-coordinate offset, finds the
 * map line, fills opcodes from tcmod, blendfunc and shader lines, and ends the list with -1 or -2.
 * bindLayer, unbindLayer, setScroll and applyScrollOffset then loop over that list until they
 * reach the terminator. When the owning Shader has hasHardwareShader set, binding instead builds
 * the vertex and pixel programs on first use and binds them. Timing comes from Shader's static
 * currentTime, lastTime and frameID, and texture coordinates are edited in place in the shader's
 * interleaved array.
 */
package muse.renderer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.StringTokenizer;

import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.texture.RenderApi;
import muse.util.DebugLog;
import muse.util.MediaLocation;
import muse.util.PropertiesManager;

/**
 * ShaderLayer represents an individual layer of a Shader. It stores all common
 * shader operations: parsing shader file, translating shader into OpenGL
 * commands, and executing shader.
 */
public class ShaderLayer {

    private boolean useSkin;  // true when the layer was parsed for skinned geometry
    /**
     * Set at the first bind of each frame and cleared once updateScroll has advanced the offsets.
     */
    private boolean needsScrollUpdate = true;
    private int passCount=0;
    /**
     * Accumulated scroll offset in U; together with scrollV it is kept within -1..1 by
     * updateScroll.
     */
    private float scrollU;
    private float scrollV;
    private long lastFrameId;   // Compare to Shader.frameID to see if scroll needs reset
    private long initTime = 0;   // Time (millis) that program is first initialized.
    private static final float TWO_PI = (float)(2.0*Math.PI);
    private static final float WAVE_SCALE = 0.28318548F;
    private static final float WAVE_TABLE_SCALE = 62831.855F;

    public static final int TYPE_NONE = 0;
    public static final int TYPE_LIGHTMAP = 1;
    public static final int TYPE_SCROLL = 2;
    public static final int TYPE_ROTATE = 3;
    public static final int TYPE_BLEND = 4;

    private Shader shader;
    private TextureManager textureManager;
    private DmglWindow window;

    private int stride;   // vertex offset for interleaved array pointers
    private int interleaveOffset;  // offset into interleaved array (for locating texture coordinates)
    /**
     * Together with programFailed, caches the outcome of initializeProgram.
     */
    private boolean programReady = false;
    private boolean programFailed = false;
    private File vertexProgramFile;
    private RenderOps vertexShader;
    private File pixelProgramFile;
    private FrameCallback pixelShader;

    private Class glClass;

    private float [] waveValues;
    /**
     * Four floats shared by the vertex and pixel program objects and passed on to the native bind
     * calls.
     */
    private float [] programParams = new float[4];

    /**
     * Holds at most 29 opcodes followed by a -1 or -2 terminator; every walk over it stops only at
     * a terminator.
     */
    private int [] opcodes = new int [30];  // These values correspond to the static TYPE values above.
    private String mapName;
    private int textureId;
    /**
     * U and V speeds in units per second, used by the TYPE_SCROLL opcode; allocated only when a
     * tcmod scroll line is parsed.
     */
    private float [] scrollSpeed;
    private int [] layerFlags;
    /**
     * -1 means no blendfunc line has been parsed.
     */
    private int blendSrc = -1;
    private int blendDst;

    /**
     * Loads the GL class by name so parseBlendFunc can read its constants reflectively; if it
     * cannot be loaded, the error is logged and the process exits.
     */
    ShaderLayer (Shader shader, DmglWindow window, TextureManager mgr) {
        this.shader = shader;
        this.window = window;
        this.textureManager = mgr;

        try {
            glClass = Class.forName ("muse.jni.dmgl.GL");
        } catch (ClassNotFoundException ex) {
            DebugLog.fatalWithException ("Unable to load the muse.jni.dmgl.GL class.  Exiting...", ex);
            System.exit (-1);
        }
    }

    protected final void onSetup (int index, int count,
                                float u, float v, float nearest, float farthest) {
    }
    protected final void onScroll (float u, float v) {
    }

    /**
    * Sets the scroll values of this layer, or the offset of its vertex program if the
    * shader uses hardware programs.
    */
    public void setScroll (float u, float v) {
        // With hardware programs, the values go to the vertex program as an offset, and nothing
        // happens when there is none.
        if (shader.hasHardwareShader) {
            if (vertexShader != null) {
                vertexShader.setOffset (u, v);
            }
            return;
        }
        // Otherwise u and v replace the scroll speeds of the TYPE_SCROLL entry. The walk needs the
        // terminator written by parseLayer; slots left at 0 match no case and are stepped over.
        for (int n=0;;) {
            switch (opcodes [n++]) {
                case -2:
                case -1:
                    return;
                case TYPE_SCROLL:
                    scrollSpeed [0] = u;
                    scrollSpeed [1] = v;
                    break;
            }
        }
    }
    public final boolean isProgramReady() {return programReady;}
    /**
     * Builds the programs once: programReady short-cuts later calls and programFailed stops
     * retries after a native failure. An exception returns false with neither flag set, so the
     * next bind tries again. initTime is taken from Shader.currentTime and handed to the program
     * objects.
     */
    final boolean initializeProgram() {
        if (programReady) return true;
        if (programFailed) return false;
        initTime = Shader.currentTime;

        try {
            boolean useNormals = PropertiesManager.getBooleanProperty ("client", "enableNormals");

            if (vertexProgramFile != null) {
                String vertProgram = "";
                String source = readProgram (vertexProgramFile);

                // Under supportsApi(1), a skinned layer has every TEXCOORD0 in the source
                // rewritten to TEXCOORD1 before compiling.
                if (RenderApi.supportsApi (1)) {
                    if (useSkin) {
                        vertProgram = replace (source, "TEXCOORD0", "TEXCOORD1");
                    } else {
                        vertProgram = source;
                    }
                } else {
                    vertProgram = source;
                }

                programReady = window.cgInitializeVertexProgram (vertProgram, useNormals);
                if (! programReady) {
                    programFailed = true;
                    return false;
                }
                vertexShader.setTime (initTime);
            }
            if (pixelProgramFile != null) {
                String source = readProgram (pixelProgramFile);

                // When both files are present, the pixel program's result overwrites the vertex
                // one's in programReady. The method returns false if a native call fails or an
                // exception is thrown.
                programReady = window.cgInitializePixelProgram (source, useNormals);
                if (! programReady) {
                    programFailed = true;
                    return false;
                }
                pixelShader.tick (initTime);
            }

            return true;
        } catch (Exception ex) {
            DebugLog.warn ("ShaderLayer[initializeProgram]:  Error initializing: " + ex);
            return false;
        }
    }

    protected final void onFrame() { }

    protected final void onTime (float num){}

    /**
     * Applies the blend function of this layer, if one was given.
     */
    void applyBlend() {
        // Layers with no parsed blendfunc leave the current blend state untouched.
        if (blendSrc != -1) {
            window.blendFunc (blendSrc, blendDst);
        }
    }

    int bindLayer() {
        // Marks the scroll as due once per new frame. updateScroll therefore advances the offsets
        // only on the first bind of a frame, however often the layer is bound.
        if (lastFrameId != Shader.frameID) {
            needsScrollUpdate = true;
            lastFrameId = Shader.frameID;
        }

        // With hardware programs the opcode list is not walked, and the layer's own texture id is
        // returned even for a lightmap layer.
        if (shader.hasHardwareShader) {
            bindPrograms();
            return textureId;
        }

        // Applies scroll and blend opcodes in list order. The terminator picks the result: -1
        // returns textureId, and -2 (a $lightmap layer) returns the shader's lightmap texture.
        for (int n=0;;) {
            switch (opcodes [n++]) {
                case -2:
                    return shader.getLightmapTexID();
                case -1:
                    return textureId;
                case ShaderLayer.TYPE_LIGHTMAP:
                    if (Shader.entityLight == null) {
                        }
                    break;
                case ShaderLayer.TYPE_SCROLL:
                    updateScroll();
                    break;
                case ShaderLayer.TYPE_BLEND:
                    window.blendFunc (blendSrc, blendDst);
                    break;
            }
        }
    }

    /**
     * bindProgram method binds the vertex and pixel shaders for this layer (if they exists and are
     * properly initialized), sets the required parameters, and binds the vertex (and, if present,
     * the pixel) programs.
     */
    private final void bindPrograms() {
        if (! isProgramReady()) {
            // Programs are built lazily on first bind; if that fails, nothing is bound, and a
            // failed native build is not tried again.
            if (! initializeProgram()) return;
        }

        // The same programParams array is handed to the vertex object and then the pixel object
        // before each native bind reads its four values. The pixel bind also takes the layer's
        // texture id.
        if (vertexShader != null) {
            vertexShader.setDuration (Shader.currentTime);
            vertexShader.setColor (programParams);
            window.cgBindVertexProgram (Shader.interleaved, programParams [0], programParams [1],
                                        programParams [2], programParams [3]);
        }
        if (pixelShader != null) {
            pixelShader.seek (Shader.currentTime);
            pixelShader.setPosition (programParams);
            window.cgBindPixelProgram (Shader.interleaved, textureId,
                                          programParams [0], programParams [1],
                                          programParams [2], programParams [3]);
        }
   }
    void unbindLayer() {
        // Hardware layers just unbind the program. Otherwise a TYPE_BLEND entry puts blending back
        // to source alpha and one minus source alpha.
        if (shader.hasHardwareShader) {
            window.cgUnbindProgram();
            return;
        }

        for (int n=0;;) {
            switch (opcodes [n++]) {
                case -2:
                case -1:
                    return;
                case ShaderLayer.TYPE_LIGHTMAP:
                    if (Shader.entityLight == null) {
                        }
                    break;
                case ShaderLayer.TYPE_BLEND:
                    window.blendFunc (GL.GL_SRC_ALPHA,GL.GL_ONE_MINUS_SRC_ALPHA);
                    break;
            }
        }
    }

    /**
     * The "applyScrollOffset" method subtracts the current scroll offset from the U and V
     * coordinates in the interleaved array.
     */
    void applyScrollOffset() {
        for (int n=0;;) {
            switch (opcodes [n++]) {
                case -2:
                case -1:
                    return;
                case ShaderLayer.TYPE_SCROLL:
                    // Uses the same indexing as updateScroll. Within one frame, scrollU and
                    // scrollV are unchanged, so subtracting them takes back what updateScroll
                    // added to the same entries.
                    int inc = stride / 3;
                    if (shader.isSkin() && useSkin && RenderApi.supportsApi (14)) {
                        inc = inc - 2;
                    }
                    int faceCount = shader.faceCount;
                    int startFace = shader.faceStart;
                    int startOfs = startFace * inc;
                    int endOfs = startOfs + (faceCount*inc);
                    float [] verts = shader.interleaved;

                    for (int i=startOfs;i < endOfs;i = i + inc) {
                        // Subtracting offsets in order to get the UV
                        // coordinates to scroll in the correct direction
                        verts [i + interleaveOffset] = verts [i + interleaveOffset] - scrollU;
                        verts [i + interleaveOffset + 1] = verts [i + interleaveOffset + 1] - scrollV;
                    }
            }
        }
    }

    private int updateScroll() {
        // The scroll offset advances only once per frame
        if (needsScrollUpdate) {
            needsScrollUpdate = false;

            // Elapsed seconds come from Shader's static clock; for example, 40 ms at speed 0.5
            // adds 0.02.
            float secs = (float)(Shader.currentTime - Shader.lastTime) / 1000.0f;

            scrollU = scrollU + (secs * scrollSpeed [0]);
            scrollV = scrollV + (secs * scrollSpeed [1]);

            // Past ±1 the whole part is dropped and the value moves one more unit the other way.
            // For example, 1.25 becomes -0.75 and -1.25 becomes 0.75, which keeps the offsets
            // within -1..1.
            if (scrollU > 1) {
                scrollU = scrollU - (int)scrollU - 1;
            } else if (scrollU < -1) {
                scrollU = scrollU - (int)scrollU + 1;
            }
            if (scrollV > 1) {
                scrollV = scrollV - (int)scrollV - 1;
            } else if (scrollV < -1) {
                scrollV = scrollV - (int)scrollV + 1;
            }
        }

        // One entry is stride/3 floats, less 2 for skinned shaders when supportsApi(14) holds. For
        // example, stride 27 gives inc 9; faceStart 2 and faceCount 3 then visit 18, 27 and 36,
        // and with interleaveOffset 7 the U,V pairs at 25/26, 34/35 and 43/44 are shifted.
        int inc = stride / 3;
        if (shader.isSkin() && useSkin && RenderApi.supportsApi (14)) {
            inc = inc - 2;
        }
        int faceCount = shader.faceCount;
        int startFace = shader.faceStart;
        int startOfs = startFace * inc;
        int endOfs = startOfs + (faceCount*inc);
        float [] verts = shader.interleaved;

        for (int i=startOfs;i < endOfs;i = i + inc) {
            verts [i + interleaveOffset] = verts [i + interleaveOffset] + scrollU;
            verts [i + interleaveOffset + 1] = verts [i + interleaveOffset + 1] + scrollV;
        }

        // The whole edited array is handed to the window as the interleaved pointer.
        window.interleavedArrayPointer (verts.length, verts);

        return textureId;
    }

    /**
     * Must run before any bind, unbind or scroll call. The stride and texture-coordinate offset
     * depend only on supportsApi(1), the skinned flag and RenderApi.enabled. For example, a
     * skinned layer with enabled set and no api 1 gets offset 7 and stride 33. Recognised lines
     * are set to null in the caller's array, and any line still non-null at the end is logged as
     * invalid.
     */
    boolean parseLayer (String [] commands, boolean skinned) {
        useSkin = skinned;

        if (RenderApi.supportsApi (1)) {
            interleaveOffset = 0;
            if (RenderApi.enabled) {
                stride = 36;
            } else {
                stride = 18;
            }
        } else if (skinned) {
            if (RenderApi.enabled) {
                interleaveOffset = 7;
                stride = 33;
            } else {
                interleaveOffset = 4;
                stride = 24;
            }
        } else {
            if (RenderApi.enabled) {
                interleaveOffset = 7;
                stride = 27;
            } else {
                interleaveOffset = 4;
                stride = 18;
            }
        }

        boolean defaultShader = false;
        boolean layerpush = true;
        int opIndex = 0;

        for (int n=0;n < commands.length;n++) {
            // Only the first line starting with "map " in any case is taken; a later map line
            // stays and is reported as invalid. "$lightmap" makes the first opcode TYPE_LIGHTMAP,
            // sets textureId to -2, turns lightmaps on and marks the shader lit.
            if (commands [n] != null && commands [n].toLowerCase().startsWith ("map ")) {
                // This is a texture layer, use it.
                mapName = commands [n].substring (4).trim();

                if (mapName.equals ("$lightmap") ) {
                    shader.disableLightmaps = false;
                    textureId = -2;
                    opcodes [opIndex++] = ShaderLayer.TYPE_LIGHTMAP;
                    defaultShader = true;
                    shader.isLit = true;
                } else if (textureManager != null) {
                    // Without a texture manager, textureId stays at its default 0.
                    textureId = textureManager.lookupInt (mapName, 16);
                }
                commands [n] = null;
                break;
            }
        }

        // A layer without a map line is rejected before its other lines are looked at.
        if (mapName == null) {
            DebugLog.warn ("No mapping texture found for shader layer!");
            return false;
        }

        // Each tcmod, blendfunc or shader line takes the next opcode slot even when its parsing
        // writes nothing, leaving that slot 0. The return value is the result of the last tcmod
        // line, or true if there is none.
        for (int n=0;n < commands.length;n++) {
            if (commands [n] == null) continue;
            String command = commands [n].toLowerCase();

            if (command.startsWith ("tcmod ")) {
                layerpush = parseTcMod (command, opIndex++);
                commands [n] = null;
            } else if (command.startsWith ("blendfunc ")) {
                // Matching ignores case, but blendfunc and shader lines are passed on in their
                // original case while tcmod lines are passed lowercased.
                parseBlendFunc (commands [n], opIndex++);
                commands [n] = null;
            } else if (command.startsWith ("shader")) {
                compileHardwareShader (commands [n], opIndex++);
                commands [n] = null;
            }
        }

        // End the opcode list: -1 for a plain texture layer, -2 for a lightmap layer.
        if (defaultShader == false) {
            opcodes [opIndex] = -1;
        } else {
            opcodes [opIndex] = -2;
        }

        for (int n=0;n < commands.length;n++) {
            if (commands [n] != null) {
                DebugLog.warn ("In shader \"" + shader.textureName + "\" invalid line: " + commands [n]);
            }
        }

        return layerpush;
    }
    /**
     * Expects "shader <type> <name>". The source is read from the media dir plus
     * /shaders/vertex/<name>.cg or /shaders/pixel/<name>.cg. The helper class is
     * media.prod.<metaworld>.shaders.vertex.<name> (or .pixel.), made with its no-argument
     * constructor. Too few tokens makes nextToken throw NoSuchElementException, which is not
     * caught here.
     */
    private void compileHardwareShader (String line, int index) {
        if (window == null) {
            return;
        }

        boolean isVertex = false;
        StringTokenizer st = new StringTokenizer (line);
        st.nextToken();  // Toss the word "Shader"
        String type = st.nextToken().toLowerCase();

        if (type.equals ("vertex")) {
            if (! window.areVertexShadersSupported()) {
                DebugLog.debugPrint ("ShaderLayer[compileHardwareShader]: Vertex shaders not supported");
                return;
            }
            isVertex = true;
        } else if (type.equals ("pixel")) {
            if (! window.arePixelShadersSupported()) {
                DebugLog.debugPrint ("ShaderLayer[compileHardwareShader]: pixel shaders not supported");
                return;
            }
            isVertex = false;
        } else if (type.equals ("default")) {
            if (window.areVertexShadersSupported()) {
                return;
            }
            DebugLog.debugPrint ("ShaderLayer[compileHardwareShader]: NO hardware shaders - using default");
            shader.hasHardwareShader = false;
            String subline = "";
            while (st.hasMoreTokens()) {
                subline += st.nextToken() + " ";
            }
            parseTcMod (subline, index);
            return;
        }

        // Any type other than vertex or default takes the pixel branch.
        String progName = st.nextToken();
        String cgPath = MediaLocation.getMediaDir() + "/shaders";

        if (isVertex) {
            cgPath = cgPath + "/vertex/" + progName;
        } else {
            cgPath = cgPath + "/pixel/" + progName;
        }

        DebugLog.debugPrint ("ShaderLayer[compileHardwareShader]: Loading hardware shader: " + cgPath);

        File f = new File (cgPath + ".cg");

        if (! f.exists()) {
            DebugLog.warn ("ShaderLayer[compileHardwareShader]: No such hardware program: " + f);
            return;
        }

        // The file is recorded before its class is loaded, and hasHardwareShader is set only when
        // both steps succeed.
        if (isVertex) {
            vertexProgramFile = f;
        } else {
            pixelProgramFile = f;
        }

        if (isVertex) {
            try {
                vertexShader = (RenderOps)(Class.forName ("media.prod." + PropertiesManager.getStringProperty ("client","metaworld") + ".shaders.vertex." + progName).newInstance());
            } catch (ClassNotFoundException cnfe) {
                DebugLog.debugPrint ("ShaderLayer.compileHardwareShader: will NOT load vertex shader '" + progName + "'. Its class file was not found.");
                return;
            } catch (Exception ex) {
                DebugLog.warnWithException ("ShaderLayer[compileHardwareShader]: Error loading class file for vertex shader: " + progName, ex);
                return;
            }
        } else {
            try {
                pixelShader = (FrameCallback)(Class.forName ("media.prod." + PropertiesManager.getStringProperty ("client","metaworld") + ".shaders.pixel." + progName).newInstance());
            } catch (Exception ex) {
                DebugLog.warnWithException ("ShaderLayer[compileHardwareShader]: Error loading class file for pixel shader: " + progName, ex);
                return;
            }
        }

        shader.hasHardwareShader = true;
    }

    /**
     * Drops the five-character command word: "tcmod scroll 0.5 -0.25" stores speeds 0.5 and -0.25
     * and writes TYPE_SCROLL. Each scroll line makes a new scrollSpeed array, so the last one's
     * speeds are kept. A missing second number or a bad number throws and is not caught here;
     * other modifiers are logged and return false.
     */
    boolean parseTcMod (String cmd, int index) {
        String mod = cmd.substring (5).trim();

        if (mod.startsWith ("scroll ")) {
            opcodes [index] = ShaderLayer.TYPE_SCROLL;
            scrollSpeed = new float [2];
            String speeds = mod.substring (7).trim();
            int n = speeds.indexOf (" ");

            scrollSpeed [0] = Float.parseFloat (speeds.substring (0, n));
            scrollSpeed [1] = Float.parseFloat (speeds.substring (n));
            return true;
        } else {
            DebugLog.warn ("Unknown \"tcMod\" command: " + cmd);
        }

        return false;
    }

    /**
     * Drops "blendfunc " (ten characters), upper-cases the rest and splits at the first space. It
     * removes a leading "GL." or "GL_" from each name, then reads the public static int field of
     * that name from the GL class: "blendfunc one zero" looks up ONE and ZERO. A single token or
     * an unknown name is logged and returns false, leaving the slot 0.
     */
    boolean parseBlendFunc (String cmd, int index) {
        try {
            cmd = cmd.substring (10).trim().toUpperCase();
            int n = cmd.indexOf (" ");
            String src = cmd.substring (0, n).trim();
            String dst = cmd.substring (n).trim();

            if (src.startsWith ("GL.") || src.startsWith ("GL_")) {
                src = src.substring (3);
            }
            if (dst.startsWith ("GL.") || dst.startsWith ("GL_")) {
                dst = dst.substring (3);
            }

            Field field = glClass.getField (src);
            Field dstField = glClass.getField (dst);

            // If either lookup fails, neither value is stored and no TYPE_BLEND opcode is
            // written.
            blendSrc = field.getInt (null);
            blendDst = dstField.getInt (null);
        } catch (Exception ex) {
            DebugLog.warnWithException ("Invalid \"blendfunc\" in layer: " + cmd, ex);
            return false;
        }

        opcodes [index] = ShaderLayer.TYPE_BLEND;
        return true;
    }

    /**
     * Reads a program file whole, each line followed by "\n".
     */
    private static String readProgram (File file) throws IOException {
        // The reader is closed even when reading fails partway.
        BufferedReader reader = new BufferedReader (new FileReader (file));
        StringBuffer sb = new StringBuffer (500);

        try {
            for (String line=reader.readLine();line != null;line = reader.readLine()) {
                sb.append (line);
                sb.append ("\n");
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    /**
     * Replaces the first match on each pass until none is left, so the replacement must not
     * contain the pattern or the loop never ends. For example, "TEXCOORD0 TEXCOORD0" becomes
     * "TEXCOORD1 TEXCOORD1" in two passes.
     */
    private final String replace (String str, String pattern, String replace) {
        String result = new String (str);
        int s = 0;
        int e = 0;
        boolean done = false;

        while (done == false) {
            s = e = 0;
            done = true;

            if ((e = result.indexOf (pattern)) != -1) {
                String copy = new String (result);

                result = result.substring (0, e) + replace;
                result += copy.substring (e+pattern.length());
                done = false;
            }
        }

        return result;
    }

    public String toString() {return "ShaderLayer";}
}
