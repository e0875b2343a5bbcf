package muse.editor.terrain;

import java.io.Serializable;
import java.util.Vector;

/**
 * Serializable settings for one terrain locale. The editor reference is transient, so settings read
 * from a file get it again through setEditor; removeSelectedEntry needs it whenever it releases a
 * texture.
 */
public class TerrainSettings implements Serializable
{
    // Identity and metadata
    private String localeName = "Test Terrain Locale"; // Default name for the terrain locale
    private float[] heights;
    private int resolution;
    private int detailLevel;
    private String label = "";
    private String description = "";
    private boolean dirty;
    private boolean enabled;
    private boolean visible;
    private String presetName = "None";
    // Scale parameters
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private float scaleZ = 1.0f;
    // Sampling and roughness settings
    private int sampleCount = 1000;
    private float roughness = 0.65f;
    private int lodLevel = 1;
    // Brush settings
    private int brushSize = 4;
    private long randomSeed = 0;
    private float falloff = 0.7f;
    // Additional terrain generation parameters
    private int maxLayers = 5;
    private float heightScale = 1.0f;
    // Terrain modification flags
    private float offset = 0.0f;
    private boolean smooth = true;
    private boolean wrap = true;
    /**
     * 1 equals MODE_RIDGED. setMode accepts any int without checking it against the MODE_
     * constants.
     */
    private int mode = 1;
    // System flags
    boolean busy = false;
    boolean active = true;
    // Grid and texture-related data  
    private final int capacity = 200;         // Maximum number of grid entries
    /**
     * Column 5 holds a texture id stored as a float; removeSelectedEntry casts it back to int.
     */
    float[][] grid = new float[capacity][6];    // Five values per entry plus a texture id in column 5
    private String[] names = new String[capacity];  // Names of the grid entries
    /**
     * Holds a name followed by one associated element, in pairs. removeSelectedEntry drops both
     * items of a pair together.
     */
    private Vector points = new Vector();
    /**
     * Rows 0..count-1 are live. Rows at or past count may still hold stale copies left by
     * removals.
     */
    private int count = 0;           // Current number of grid entries
    /**
     * setGridEntry and removeSelectedEntry index grid with this, so it must be -1 or a live row.
     */
    private int selected = -1;       // Currently selected grid entry, -1 when none
    private int cursor;
    private int columnIndex;
    // Range and color arrays
    public int [] ranges = new int[4];
    public int [] colors = new int[4];
    // Additional vector storage
    protected int [] intVector = { 0, 0, 0 };
    protected float [] floatVector = { 0.0f, 0.0f, 0.0f };
    // Terrain generation modes
    public static final int MODE_FLAT = 0;
    public static final int MODE_RIDGED = 1;
    public static final int MODE_VALLEY = 2;
    // Additional terrain configuration
    private float maxHeight = 2.0f;
    private float spacing = 7.0f;
    private float[] colorRamp = { 0.84f, 0.87f, 1.0f, 1.0f };
    private boolean flipped = false;
    /**
     * Changing this makes previously serialized settings unreadable.
     */
    private static final long serialVersionUID = -7855746299146262158L; // Serialization version ID
    // Reference to the terrain editor
    private transient TerrainEditor editor;
    
    /**
     * Default constructor for TerrainSettings
     * Initializes the range and color arrays
     */
    public TerrainSettings()
    {
        // The field initializers already made these 4-element arrays; these are fresh zeroed ones.
        // The editor stays null with this constructor.
        this.ranges = new int[4]; // Initialize range vector
        this.colors = new int[4]; // Initialize color vector        
    }
    
    /**
     * Parameterized constructor
     * @param editor Reference to the terrain editor
     */
    public TerrainSettings( TerrainEditor editor )
    {
        // editor is not serialized, so a deserialized instance needs it assigned again before
        // removing entries.
        this.editor = editor;
    }

    /**
     * Sets the terrain editor again on settings read from a file.
     * @param editor Reference to the terrain editor
     */
    public void setEditor( TerrainEditor editor )
    {
        this.editor = editor;
    }

    /**
     * Get the locale name of the terrain
     * @return Name of the terrain locale
     */
    public String getLocaleName() 
    { 
        return this.localeName; 
    }

    /**
     * Set the locale name of the terrain
     * @param localeName Name to set for the terrain locale
     */
    public void setLocaleName( String localeName ) 
    { 
        // Copies the argument. A null argument throws NullPointerException.
        this.localeName = new String( localeName ); 
    }
    
    /**
     * Get the heightmap data for the terrain
     * @return Array of height values
     */
    public float[] getHeights() 
    { 
        // Returns the stored array itself, so writes by the caller change these settings.
        return this.heights; 
    }

    /**
     * Set the heightmap data for the terrain
     * @param heights Array of height values to set
     */
    public void setHeights( float[] heights ) 
    { 
        // Keeps the caller's array reference, not a copy.
        this.heights = heights; 
    }
    
    /**
     * Get the resolution of the terrain
     * @return Terrain resolution
     */
    public int getResolution() 
    { 
        return this.resolution; 
    }

    /**
     * Set the resolution of the terrain
     * @param resolution Terrain resolution to set
     */
    public void setResolution( int resolution ) 
    { 
        this.resolution = resolution; 
    }
    
    /**
     * Get the current cursor position in the terrain
     * @return Cursor position
     */
    public int getCursor() 
    { 
        return this.cursor; 
    }

    /**
     * Set the cursor position in the terrain
     * @param value Cursor position to set
     */
    public void setCursor( int value ) 
    { 
        this.cursor = value;
    }

    /**
     * Get the column index for terrain selection
     * @return Column index
     */
    public int getColumnIndex() 
    { 
        return this.columnIndex; 
    }

    /**
     * Set the column index for terrain selection
     * @param value Column index to set
     */
    public void setColumnIndex( int value ) 
    { 
        this.columnIndex = value; 
    }

    /**
     * Get the detail level of the terrain
     * @return Detail level
     */
    public int getDetailLevel()
    {
        return this.detailLevel;
    }

    /**
     * Set the detail level of the terrain
     * @param detailLevel Detail level to set
     */
    public void setDetailLevel( int detailLevel )
    {
        this.detailLevel = detailLevel;
    }
    
    /**
     * Set the label for terrain settings
     * @param label Label to set
     */
    public void setLabel( String label )
    {
        this.label = label;
    }

    /**
     * Get the current label of terrain settings
     * @return Terrain settings label
     */
    public String getLabel()
    {
        return this.label;
    }

    /**
     * Set the description for terrain settings
     * @param description Description to set
     */
    public void setDescription( String description )
    {
        this.description = description;
    }

    /**
     * Get the current description of terrain settings
     * @return Terrain settings description
     */
    public String getDescription()
    {
        return this.description;
    }

    /**
     * Set the dirty flag for terrain settings
     * @param dirty Dirty state to set
     */
    public void setDirty( boolean dirty )
    {
        this.dirty = dirty;
    }

    /**
     * Check if terrain settings are dirty
     * @return Whether settings are dirty
     */
    public boolean isDirty()
    {
        return this.dirty;
    }

    /**
     * Set the enabled flag for terrain settings
     * @param enabled Enabled state to set
     */
    public void setEnabled( boolean enabled )
    {
        this.enabled = enabled;
    }

    /**
     * Check if terrain settings are enabled
     * @return Whether settings are enabled
     */
    public boolean isEnabled()
    {
        return this.enabled;
    }

    /**
     * Set the visible flag for terrain settings
     * @param visible Visible state to set
     */
    public void setVisible( boolean visible )
    {
        this.visible = visible;
    }

    /**
     * Check if terrain settings are visible
     * @return Whether settings are visible
     */
    public boolean isVisible()
    {
        return this.visible;
    }

    /**
     * Get the preset name for terrain settings
     * @return Preset name
     */
    public String getPresetName()
    {
        return this.presetName;
    }

    /**
     * Set the preset name for terrain settings
     * @param presetName Preset name to set
     */
    public void setPresetName( String presetName ) 
    { 
        this.presetName = presetName; 
    }
    
    /**
     * Scale parameters for terrain dimensions
     */
    public float getScaleX() 
    { 
        return scaleX; 
    }
    public void setScaleX( float scaleX ) 
    { 
        this.scaleX = scaleX; 
    }

    public float getScaleY() 
    { 
        return scaleY; 
    }
    public void setScaleY( float scaleY ) 
    { 
        this.scaleY = scaleY; 
    }

    public float getScaleZ() 
    { 
        return scaleZ; 
    }
    public void setScaleZ( float scaleZ ) 
    { 
        this.scaleZ = scaleZ; 
    }
    
    /**
     * Sampling and roughness settings
     */
    public int getSampleCount() 
    { 
        return sampleCount; 
    }
    public void setSampleCount( int sampleCount ) 
    { 
        this.sampleCount = sampleCount; 
    }

    public float getRoughness() 
    { 
        return roughness; 
    }
    public void setRoughness( float roughness ) 
    { 
        this.roughness = roughness; 
    }

    public int getLodLevel() 
    { 
        return lodLevel; 
    }
    public void setLodLevel( int lodLevel ) 
    { 
        this.lodLevel = lodLevel; 
    }
    
    /**
     * Brush settings
     */
    public int getBrushSize() 
    { 
        return brushSize; 
    }
    public void setBrushSize( int brushSize ) 
    { 
        this.brushSize = brushSize; 
    }

    public long getRandomSeed() 
    { 
        return randomSeed; 
    }
    public void setRandomSeed( long randomSeed ) 
    { 
        this.randomSeed = randomSeed; 
    }

    public float getFalloff() 
    { 
        return falloff; 
    }
    public void setFalloff( float falloff ) 
    { 
        this.falloff = falloff; 
    }
    
    /**
     * Additional terrain generation parameters
     */
    public int getMaxLayers() 
    { 
        return maxLayers; 
    }
    public void setMaxLayers( int maxLayers ) 
    { 
        this.maxLayers = maxLayers; 
    }

    public float getHeightScale() 
    { 
        return heightScale; 
    }
    public void setHeightScale( float heightScale ) 
    { 
        this.heightScale = heightScale; 
    }
    
    /**
     * Maximum terrain height
     */
    public float getMaxHeight() 
    { 
        return maxHeight; 
    }
    public void setMaxHeight( float maxHeight )
    { 
        this.maxHeight = maxHeight; 
    }

    /**
     * Terrain height offset
     */
    public float getOffset() 
    { 
        return offset; 
    }
    public void setOffset( float offset ) 
    { 
        this.offset = offset; 
    }
    
    /**
     * Smoothing and wrapping flags
     */
    public boolean isSmooth() 
    { 
        return smooth; 
    }
    public void setSmooth( boolean smooth ) 
    { 
        this.smooth = smooth; 
    }

    public boolean isWrap() 
    { 
        return wrap; 
    }
    public void setWrap( boolean wrap ) 
    { 
        this.wrap = wrap; 
    }
    
    /**
     * Terrain generation mode
     */
    public int getMode() 
    { 
        return mode; 
    }
    public void setMode( int mode ) 
    { 
        this.mode = mode; 
    }
    
    /**
     * Busy and active flags
     */
    public void setBusy( boolean busy )
    {
        this.busy = busy;
    }
    public boolean isBusy() 
    { 
        return this.busy; 
    }

    public void setActive( boolean active )
    {
        this.active = active;
    }
    public boolean isActive() 
    { 
        return this.active; 
    }
    
    /**
     * Spacing and rendering parameters
     */
    public float getSpacingValue() 
    { 
        return spacing; 
    }
    public void setSpacingValue( float spacing ) 
    { 
        this.spacing = spacing; 
    }

    /**
     * Returns the live four-value array, not a copy.
     */
    public float[] getColorRamp() 
    { 
        return colorRamp; 
    }
    public void setColorRamp( float[] colorRamp ) 
    { 
        this.colorRamp = colorRamp; 
    }

    public boolean isFlipped() 
    { 
        return flipped; 
    }
    public void setFlipped( boolean flipped )
    { 
        this.flipped = flipped; 
    }
    
    /**
     * Grid and texture management
     */
    public float[][] getGrid() 
    { 
        // Returns the live array. removeSelectedEntry and setGridEntry write into whatever array
        // is set here.
        return grid; 
    }
    public void setGrid( float[][] grid ) 
    { 
        this.grid = grid; 
    }

    public Vector getPointsList() 
    { 
        return points; 
    }
    public void setPointsList( Vector points ) 
    { 
        this.points = points; 
    }

    public String[] getNames() 
    { 
        return names; 
    }
    public void setNames( String[] names ) 
    { 
        this.names = names; 
    }

    public int getCount() 
    { 
        return count; 
    }
    public void setCount( int count ) 
    { 
        this.count = count; 
    }

    public int getSelected() 
    { 
        return selected; 
    }
    public void setSelected( int selected )
    { 
        this.selected = selected; 
    }
    
    /**
     * Set the first five values of the selected grid entry
     * @param val0 Value for column 0
     * @param val1 Value for column 1
     * @param val2 Value for column 2
     * @param val3 Value for column 3
     * @param val4 Value for column 4
     */
    public void setGridEntry( float val0, float val1, float val2, 
                              float val3, float val4 )
    {
        // selected must be a valid row; -1 throws ArrayIndexOutOfBoundsException. Column 5, the
        // texture id, is left as it was.
        this.grid[ this.selected ][ 0 ] = val0;
        this.grid[ this.selected ][ 1 ] = val1;
        this.grid[ this.selected ][ 2 ] = val2;
        this.grid[ this.selected ][ 3 ] = val3;
        this.grid[ this.selected ][ 4 ] = val4;
    }

    /**
     * Remove the currently selected grid entry from terrain settings
     * Handles cleanup of names, points, and texture references
     */
    public void removeSelectedEntry()
    {
        // Only proceed if an entry is actually selected
        if ( this.selected != -1 )
        {
            // Several entries may share a name. The points pair and the texture are released only
            // when the last entry with that name goes.
            int matches = 0;
            // Get the name of the currently selected terrain entry
            String name = this.names[ this.selected ];
            
            // Count how many times this name appears in the names list
            for ( int i = 0; i < this.count; i++ )
            {
                // names[selected] must be non-null, or equals throws NullPointerException.
                if ( name.equals( this.names[ i ] ) )
                {
                    matches++;
                }
            }
            
            // If the name appears only once, it's a unique entry
            if ( matches == 1 )
            {
                // Find and remove the name from points
                int nameIndex = this.points.indexOf( name );
                // indexOf gives -1 when the name is absent, and removeElementAt(-1) throws.
                // Removing at the same index twice takes the name and then its follower, because
                // later elements shift left. For [a, x, b, y], removing b gives [a, x]. The
                // texture id is read from the selected row before the shift below overwrites it.
                this.points.removeElementAt( nameIndex );
                
                // Remove the element that followed the name
                this.points.removeElementAt( nameIndex );
                
                // Release the texture referenced by the entry
                this.editor.terrainCanvas.scheduleTextureDelete(
                    (int) this.grid[ this.selected ][ 5 ]
                );
            }
            
            // Reduce the total count of terrain entries
            this.count--;
            
            // Shift all grid entries after the selected one to fill the gap
            for ( int i = this.selected; i < this.count; i++ )
            {
                // Copy name
                this.names[ i ] = this.names[ i + 1 ];
                
                // Copy grid entry values for each property
                this.grid[ i ][ 0 ] = this.grid[ i + 1 ][ 0 ];
                // count was reduced first, so i + 1 never passes the old last row. For count 5 and
                // selected 1: count becomes 4, rows 2..4 move to 1..3, and row 4 keeps a stale
                // copy.
                this.grid[ i ][ 1 ] = this.grid[ i + 1 ][ 1 ];
                this.grid[ i ][ 2 ] = this.grid[ i + 1 ][ 2 ];
                this.grid[ i ][ 3 ] = this.grid[ i + 1 ][ 3 ];
                this.grid[ i ][ 4 ] = this.grid[ i + 1 ][ 4 ];
                // The texture id moves with its row, so each id stays with its entry.
                this.grid[ i ][ 5 ] = this.grid[ i + 1 ][ 5 ];
            }
            
            // Reset selected index
            this.selected = -1;
        }
    }
    
    /**
     * Get the integer vector
     * @return int array of integer vector values
     */
    public final int[] getIntVector()
    {
        // Returns the live array. setIntVector writes in place, so earlier returned references see
        // the new values.
        return (this.intVector);
    }

    /**
     * Get the float array
     * @return float array of floating-point values
     */
    public final float[] getFloatArray()
    {
        // Returns the live array. setFloatVector writes into it in place.
        return (this.floatVector);
    }

    /**
     * Set the integer vector
     * @param intX First integer value
     * @param intY Second integer value
     * @param intZ Third integer value
     */
    public void setIntVector(int intX, int intY, int intZ)
    {
        this.intVector[ 0 ] = intX;
        this.intVector[ 1 ] = intY;
        this.intVector[ 2 ] = intZ;
    }

    /**
     * Set the float vector
     * @param h First float value
     * @param v Second float value
     * @param s Third float value
     */
    public void setFloatVector(float h, float v, float s)
    {
        this.floatVector[ 0 ] = h;
        this.floatVector[ 1 ] = v;
        this.floatVector[ 2 ] = s;
    }
}
