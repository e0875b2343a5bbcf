package muse.renderer;

import muse.jni.dmgl.DmglWindow;
import muse.jni.dmgl.GL;
import muse.locale.Cell;

/**
 * class Shader This class contains any neccessary data for shading a chunk of
 * geometry. Data for a shader include things like texture names, texture
 * coordinates, and texture layer parameters.
 *
 */
public class Shader implements GL {
    
    /** the boolean value: true = engine can use lightmapping, false = engine can't use lightmapping */
    boolean isLit = true;
    
    /** reference to the graphics library */
    protected static DmglWindow gl;
    
    /** reference to hardware texture manager */
    protected TextureManager textureManager;
    
    /** reference to the lightmap texture */
    int lightmapTexID;
    
    private static int pendingTexture = -1;
    
    /** if false, disable all shader operations */
    protected boolean enable = true;
    
    /** Shader instance with no surface params set */
    private static Shader disabledShader = null;
    
    /** if true, enable alpha blending */
    static boolean isAlpha;
    
    /** reference to the vertex list */
    static float[] vertex;
    
    /** reference to the interleaved vertices - vertex, normal, color, st vertices **/
    static float[] interleaved;
    
    /** reference to the texture coord list */
    static float[] texCoord;
    
    /** reference to the lightmap texture list */
    static float[] lmTexCoord;
    
    /**	alternative to lightmap texture coords */
    static float[] dummyTexCoords;
    
    /** number of face indices to draw */
    static int faceCount;
    
    /** first face index to draw */
    static int faceStart;
    
    /** the global time at this clock tick */
    static long currentTime;
    
    /** the global time at the last clock tick */
    static long lastTime;
    
    /** frame counter, advanced by newFrame() */
    static long frameID = 0;
    
    /** flag if we are going to be passing in a pre-packed polygon list */
    static boolean usePackedFaceList;
    
    /** Index to the vertex list */
    static char[] faceList;
    
    /** the RGBA color for the current polygonList that this shader covers */
    static float[] entityLight;
    
    /** the geometry renderer */
    protected static GeometryRenderer geometryRenderer;
    
    /** Surface Parameter ids */
    public static final int NOMARKS			= 1;
    public static final int NOIMPACT		= 2;
    public static final int NOLIGHTMAPS		= 3;
    public static final int CLIP			= 4;
    public static final int NOMIPMAP		= 5;
    public static final int NOREPEAT		= 6;
    public static final int WATER			= 7;
    public static final int FLOOR_REFLECTION= 8;
    public static final int TARGET			= 9;
    public static final int ELASTICITY		= 10;
    public static final int FRICTION		= 11;
    public static final int OIL			    = 12;
    /**
     * Shares the value 3 with NOLIGHTMAPS. Because it is a short, it selects the short and String
     * overloads of setSurfaceParam and getSurfaceParam instead of the int ones.
     */
    public static final short SURFACE_TYPE  = 3;


    /** Reference to the name of this shader */
    String textureName;
    
    /** The name of the sound that plays when bullets hit the surface
     * where this shader is attached */
    String soundType = "default";
    
    /** Surface Parameters */
    protected boolean noMarks, target,
            noImpact, clip,
            nomipmap, clamp, isWater;
    
    /**
     * Set by NOLIGHTMAPS.
     */
    boolean disableLightmaps = false;
    
    /**
     * Records the mode last applied by setSurfaceParam(CULLING, ...).
     */
    protected boolean cullingEnabled = true;
    protected boolean cullBackFace = true;
    protected boolean polygonModeChanged = false;
    
    protected boolean	oil;
    protected float  	floorAlpha;
    protected float     elasticity=.8f;
    protected float     friction=.8f;
    
    /**
     * Surface Parameters Values
     * Use these values when calling setSurfaceParam()
     */
    protected static final int CULLING=1;
    
    /**
     * Values for the CULLING parameter. CULLING shares 1 with NOMARKS, and passing one of these
     * bytes is what selects the byte overload.
     */
    protected static final byte DISABLE=1;
    protected static final byte NONE=2;
    protected static final byte ENABLE=3;
    protected static final byte BACK=4;
    protected static final byte FRONT=5;
    
    /** the bool return true: object was rendered, false: object was not rendered (ie. clipped)*/
    private boolean rendered = true;
    
    private boolean skin;
    
    /** true = this shader uses a hardware shading language */
    boolean hasHardwareShader;
    
    /** flag to indicate if the vertex pointers were uploaded yet this frame */
    private static boolean interleavedUploaded = false;
    
    /** called from the shader loader to initialize the base state of this shader */
    final void coreInitialize(DmglWindow _gl, TextureManager textureManager) {
        // gl is static, so the last shader initialized sets it for all shaders.
        gl = _gl;
        this.textureManager = textureManager;
        
        // Allocated once and shared. Its 10000 floats, or 5000 two-component coordinates, stand in
        // when no lightmap coordinates are given.
        if (dummyTexCoords == null)
            dummyTexCoords = new float[10000];
    }
    
    /** called from the shader loader to finish initialization after construction */
    public final void initialize(String textureName) {
        this.textureName = textureName;
    }
    
    /** enable or disable this shader */
    public void enable(boolean value) {
        enable = value;
        
        // Created once, on the first disable. A disabled shader's getters delegate to it, so they
        // report defaults: false flags, 0.8 elasticity and friction, and the "default" sound. Its
        // own enable stays true, so delegation stops there.
        if (!enable && disabledShader == null)
            disabledShader = new Shader();
    }
    
    /**
     * Sets the uv scroll speed of each layer within the shader.
     * @param u u scroll speed
     * @param v v scroll speed
     */
    public void setUVScrollSpeed(float u, float v) {
        
    }
    
    /** force this shader to reset itself */
    void reset() {}
    
    /** Sets the time of this tick, keeping the previous one as lastTime. */
    static void setTime(long currentMilliTime) {
        // lastTime must be copied before currentTime is overwritten, or the two would be equal.
        lastTime = currentTime;
        currentTime = currentMilliTime;
    }	
    
    /********************    #BEGIN GEOM-DATA    ***************************/
    
    /**	Set the vertex data for this shader.
     *
     *	@param _interleaved array of interleaved vertex data
     *	@param _vertex array of vertex data
     *	@param _texCoord array of texture coord data
     *	@param _lmTexCoord array of lightmap texture coord data
     */
    static void setData(float[] _interleaved, float[] _vertex, float[] _texCoord, float[] _lmTexCoord) {
        vertex = _vertex;
        texCoord = _texCoord;
        interleaved = _interleaved;
        lmTexCoord = _lmTexCoord;
        // A new array has not been handed to GL yet. getLightmapTexID uploads it on first use.
        interleavedUploaded = false;
        
        // Keeps lmTexCoord non-null while dummyTexCoords exists.
        if (lmTexCoord == null)
            lmTexCoord = dummyTexCoords;
    }
    
    /** Face count for glDraw() */
    void setFaceCount(int faceCount) {
        // faceCount is static, so this sets the count for every shader. Indices are drawn from the
        // packed list starting at 0.
        this.faceCount = faceCount;
        faceStart = 0;
        usePackedFaceList = true;
    }
    
    /** Set data from locale Cell. */
    static void setCellData(Cell locale) {
        vertex = locale.vertex;
        texCoord = locale.texCoord;
        interleaved = locale.interleaved;
        lmTexCoord = locale.lmTexCoord;
        // The array is uploaded right here, so getLightmapTexID skips its own upload. interleaved
        // must be non-null.
        interleavedUploaded = true;

		gl.interleavedArrayPointer(interleaved.length, interleaved);
        
        if (lmTexCoord == null)
            lmTexCoord = dummyTexCoords;
    }
    
    /** Set indexing information for data from locale Cell. */
    void setCellFaceData(Cell locale, int sectionId) {
        // Sections count triangles, and times 3 gives indices. A section of 10 faces starting at
        // face 4 draws 30 indices from index 12.
        faceCount = locale.faceCount[sectionId] * 3;
        faceStart = locale.faceStart[sectionId] * 3;
        usePackedFaceList = true;
    }
    
    
    static void setAlpha(boolean value) {
        isAlpha = value;
    }
    
    /**
     * The unpacked list is drawn as unsigned shorts, so each index must be at most 65535.
     */
    void setFaceInfo(char[] _faceList, int _faceCount) {
        faceCount = _faceCount;
        faceStart = 0;
        faceList = _faceList;
        usePackedFaceList = false;
    }
    /********************    #END GEOM-DATA    ***************************/
    
    /** Inform the shaders that a new frame has begun. */
    static final void newFrame() {
        frameID++;
        
        // Wraps to 0 ten short of Long.MAX_VALUE, so the counter never overflows into negatives.
        if (frameID >= Long.MAX_VALUE - 10)
            frameID = 0;
    }
    
    /** Prepare all the states we need for geometry rendering, should only
    be called once */
    static final void setup() {
        geometryRenderer.setup();
    }
    
    /** Restore back to our default state */
    static final void cleanup() {
        
        // Forces the next frame's first getLightmapTexID to upload its array again.
        interleavedUploaded = false;
        geometryRenderer.cleanup();
        
        // release the ambient light
        entityLight = null;
    }
    
    /** Renders the geometry attached to this shader.
    *
    *	@param texID	the texture id
    *	@param lmTexID	the lightmap texture id
    */
    void render(int texID, int lmTexID) {
        // Clearing here limits an entity light to a single render. renderGeometry leaves it set.
        geometryRenderer.drawRegularGeometry(this, texID, lmTexID);
        
        // release the ambient light
        entityLight = null;
    }
    
    /** Renders the geometry attached to this shader. */
    final void renderGeometry(int texID, int lmTexID) {
        // Unlike render(), this does not clear entityLight.
        geometryRenderer.drawRegularGeometry(this, texID, lmTexID);
    }
    
    /** Renders the geometry with no lightmap. */
    final void renderGeometry(int texID) {
        geometryRenderer.drawRegularGeometry(this, texID);
    }
    
    final void setAmbientLight(float[] rgba) {
        entityLight = rgba;
    }
    
    /** Returns the lightmap texture id bind to the lightmap
    texture unit for this shader */
    final int getLightmapTexID() {
        
        // Without an entity light, color and ambient are white and the shader's own lightmap id is
        // returned. interleaved must be non-null here.
        if (entityLight == null) {
            gl.color(1, 1, 1, 1);
            gl.globalAmbientLight(1, 1, 1, 1);
            if (!interleavedUploaded) {
                gl.interleavedArrayPointer(interleaved.length, interleaved);
                interleavedUploaded = true;
            }
            return lightmapTexID;
        }
        
        // set up the ambient color to the entity color
        if (!disableLightmaps) {
            // With NOLIGHTMAPS the ambient becomes white, and only the entity light's alpha is
            // kept.
            gl.globalAmbientLight(entityLight[0], entityLight[1], entityLight[2], entityLight[3]);
        } else
            gl.globalAmbientLight(1, 1, 1, entityLight[3]);
        
        // upload the interleaved array once
        if (!interleavedUploaded) {
            gl.interleavedArrayPointer(interleaved.length, interleaved);
            interleavedUploaded = true;
        }
        
        // entity lighting uses a white lightmap texture
        return TextureManager.getWhiteTextureId();
    }
    
    /** returns the boolean value of the rendered flag from the Shader instance.
        @return: return the rendered boolean 
     */
    public final boolean isRendered() { return rendered; }
    
    /** Adds a layer to the shader */
    void addLayer(ShaderLayer layer) { }
    
    /** Set a surface parameter */
    public void setSurfaceParam(int surfaceParam, boolean value) {
        // Unknown ids are ignored, and so are the float-valued ones.
        switch (surfaceParam) {
            case Shader.NOMARKS: noMarks = value;
            break;
            case Shader.NOIMPACT: noImpact = value;
            break;
            case Shader.NOLIGHTMAPS: disableLightmaps = value;
            break;
            case Shader.CLIP: clip = value;
            break;
            case Shader.NOMIPMAP: nomipmap = value;
            break;
            case Shader.NOREPEAT: clamp = value;
            break;
            case Shader.WATER: isWater = value;
            break;
            case Shader.TARGET: target = value;
            break;
            case Shader.OIL: oil = value;
            break;
        }
    }	
    
    public void setSurfaceParam(int surfaceParam, byte value) {
        // Each case changes GL state on the shared context at call time, not when this shader
        // draws. NONE and unknown ids leave the state as it is. DISABLE fills both faces. BACK
        // culls back faces and fills front ones, and FRONT does the reverse.
        switch (surfaceParam) {
            case Shader.CULLING:
                
                switch (value){
                    case DISABLE:
                        //disables culling in pipeline and fills both faces
                        gl.disable(GL.GL_CULL_FACE);
                        gl.polygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
                        cullingEnabled = false;
                        cullBackFace = true;
                        polygonModeChanged = true;
                        break;
                    case NONE: break;
                    case ENABLE:
                        gl.enable(GL.GL_CULL_FACE);
                        gl.polygonMode(GL.GL_FRONT, GL.GL_FILL);
                        cullingEnabled = true;
                        cullBackFace = true;
                        polygonModeChanged = false;
                        break;
                    case BACK:
                        gl.enable(GL.GL_CULL_FACE);
                        cullingEnabled = true;
                        gl.cullFace(GL.GL_BACK);
                        gl.polygonMode(GL.GL_FRONT, GL.GL_FILL);
                        cullingEnabled = true;
                        cullBackFace = true;
                        polygonModeChanged = false;
                        break;
                    case FRONT:
                        gl.enable(GL.GL_CULL_FACE);
                        gl.cullFace(GL.GL_FRONT);
                        gl.polygonMode(GL.GL_BACK, GL.GL_FILL);
                        cullingEnabled = true;
                        cullBackFace = false;
                        polygonModeChanged = true;
                        break;
                }
                break;
        }
    }
    
    
    /** Set a surface parameter */
    public void setSurfaceParam(int surfaceParam, float value) {
        switch (surfaceParam) {
            case Shader.FLOOR_REFLECTION: this.floorAlpha = value;
            break;
            case Shader.ELASTICITY: this.elasticity = value;
            break;
            case Shader.FRICTION: this.friction = value;
            break;
        }
    }
    
    public float getSurfaceParamFloat(int surfaceParam) {
        // A disabled shader answers from disabledShader, which enable(false) created.
        if (!enable)
            return disabledShader.getSurfaceParamFloat(surfaceParam);
        
        switch (surfaceParam) {
            case Shader.FLOOR_REFLECTION: return floorAlpha;
            case Shader.ELASTICITY: return elasticity;
            case Shader.FRICTION: return friction;
        }
        // Unknown ids read as 0.
        return 0;
    }
    
    public void setSurfaceParam(short surfaceParam, String value) {
        //if the surface param comes in passing in a String for a value
        switch (surfaceParam) {
            // Only the surface type carries a string value.
            case Shader.SURFACE_TYPE:
                soundType = value;
        }
        
    }
    
    /** Get a surface parameter */
    public final boolean getSurfaceParam(int surfaceParam) {
        if (!enable)
            return disabledShader.getSurfaceParam(surfaceParam);
        
        switch (surfaceParam) {
            case Shader.NOMARKS: return noMarks;
            case Shader.NOIMPACT: return noImpact;
            case Shader.NOLIGHTMAPS: return disableLightmaps;
            case Shader.CLIP: return clip;
            case Shader.NOMIPMAP: return nomipmap;
            case Shader.NOREPEAT: return clamp;
            case Shader.WATER: return isWater;
            case Shader.TARGET: return target;
            case Shader.OIL: return oil;
        }
        // Unknown ids read as false.
        return false;
    }
    
    /** Get a surface parameter */
    public String getSurfaceParam(short surfaceParam) {
        if (!enable)
            return disabledShader.getSurfaceParam(surfaceParam);
        
        switch (surfaceParam) {
            case Shader.SURFACE_TYPE: return soundType;
        }
        // Unknown ids read as null.
        return null;
    }
    
    public final boolean hasHardwareShader() {
        return hasHardwareShader;
    }
    
    public final boolean isLit() {
        return isLit;
    }
    
    public final void isSkin(boolean value) {
        this.skin = value;
    }
    
    public final boolean isSkin() {
        return skin;
    }

    public boolean isCustom() {
		return false;
	}

	public String getTexture() {
        return textureName;
    }

    static void setGeometryRenderer(GeometryRenderer _geometryRenderer) {
        // One renderer is shared by every shader. setup, cleanup and all drawing go through it.
        geometryRenderer = _geometryRenderer;
    }
    
    /** free up any objects that may have been allocated in the class */
    public void unload() {
        // Clears the shared static state for all shaders, not only this one. setGeometryRenderer
        // and coreInitialize must run again before further drawing.
        vertex = null;
        interleaved = null;
        texCoord = null;
        lmTexCoord = null;
        dummyTexCoords = null;
        faceList = null;
        entityLight = null;
        geometryRenderer = null;
    }
}
