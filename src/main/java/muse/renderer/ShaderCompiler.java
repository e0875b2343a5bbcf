/*
 * Reads a shader script one shader at a time: a texture-name line, a '{', surfaceparam lines, then
 * one or more '{ ... }' layer blocks, each handed to a ShaderLayer to parse. compile() opens the
 * file, calls readShader() until it returns null, adds each shader to the caller's Vector and
 * returns the count. Every read goes through readLine(), which skips blank and '//' lines and
 * advances lineNumber; all parsing methods share one reader, so each starts where the last left
 * off.
 */
package muse.renderer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Vector;

import muse.jni.dmgl.DmglWindow;
import muse.util.DebugLog;
import muse.util.Log;

/** Compiles a muse shader script file and generates the shader objects.
 *	compile() reads the script, adds each shader read to the given list
 *	and returns the number of shaders read.
 *
 */
public class ShaderCompiler {
    private TextureManager textureManager;
    private DmglWindow window;
    private boolean validateOnly;		// true if we only want to validate
    
    private int lineNumber = 0;
    private File scriptFile;
    private BufferedReader reader;
    
    /** reference to the lines in a layer */
    private String[] layerLines = new String[20];
    
    
    /** set up the information needed to compile the script */
    public ShaderCompiler(DmglWindow window, TextureManager textureManager) {
        this.window = window;
        this.textureManager = textureManager;
    }
    
    /** compile a script file, returns the number of shaders read */
    public int compile(File scriptFile, Vector shaderList, boolean validate) {
        validateOnly = validate;
        int shaderCount = 0;
        // readLine() increments this on every raw read, skipped lines included; it feeds the error
        // messages.
        lineNumber = 1;
        
        this.scriptFile = scriptFile;
        
        try {
            // A file that cannot be opened logs a fatal error and counts as zero shaders.
            reader = new BufferedReader(new FileReader(scriptFile));
        } catch (Exception e) {
            DebugLog.fatal("Error opening shader script: " + scriptFile);
            return 0;
        }
        
        try {
            Shader shader = readShader();
            
            // A null shader ends the loop, either at end of file or at a malformed shader header.
            while (shader != null) {
                shaderCount++;
                shaderList.addElement(shader);
                shader = readShader();
            }
            
        } catch (Exception e) {
            // Any exception while parsing stops the rest of the file, but shaders already added
            // stay in the list and are counted.
            DebugLog.fatalWithException("Error reading from shader file \"" + scriptFile + "\".  Aborting rest of file!", e);
        }
        
        try {
            reader.close();
        } catch (Exception e) {
            DebugLog.fatal("Unable to close shader file: " + scriptFile);
        }
        
        return shaderCount;
    }	
    
    // returns a complete Shader.  If null is returned, the file is complete
    private Shader readShader() {
        // The first meaningful line is the texture name, kept whole as textureName.
        String line = readLine();
        if (line == null)
            return null;
        CustomShader shader = new CustomShader();
        shader.initialize(line);
        line = readLine();
        // If the file ends right after the name, that shader is dropped.
        if (line == null)
            return null;
        
        int numLayers = 0;
        
        // The name must be followed by a line starting with '{'; otherwise null is returned, which
        // ends compile()'s loop and skips the rest of the file.
        if (line.startsWith("{")) {
            // found a shader, now parse all of the layers and
            // surface relative items here
            
            if (readSurfaceParams(shader)) {
                // readSurfaceParams() returns false at end of file or on a '}', leaving a shader
                // with no layers; true means it has consumed the first layer's '{'.
                boolean moreLayers;
                
                do {
                    // A fresh ShaderLayer per block; readLayer() returns true only when the line
                    // after the block's '}' is another '{'.
                    moreLayers = readLayer(shader, new ShaderLayer(shader, window, textureManager));
                    numLayers++;
                } while (moreLayers);
            }
        } else {
            System.out.println("ShaderCompiler: INVALID script at line " + lineNumber + ":  " + line);
            return null;
        }
        
        return shader;
    }
    
    // returns true if more layers are available.  Shader is added with the layer
    private boolean readLayer(Shader shader, ShaderLayer layer) {
        String line = readLine();
        if (line == null)
            return false;
        
        // Cleared so parseLayer() sees null right after this layer's last line instead of
        // leftovers from a longer earlier layer.
        for (int i = 0; i < layerLines.length; i++)
            layerLines[i] = null;
        
        int count=0;
        while (!line.equals("}")) {
            // layerLines holds 20 entries; a 21st line throws ArrayIndexOutOfBoundsException,
            // which compile() catches, ending the file there.
            layerLines[count] = line;
            count++;
            
            line = readLine();
            // End of file inside a block drops this layer; the shader is still returned with its
            // earlier layers.
            if (line == null) {
                DebugLog.warn("BAD Shader SCRIPT!");
                return false;
            }
        }
        
        for (int i = 0; i < count; i++) {
        }
        
        // On a parse failure the layer is not added, but reading goes on with the next line and the
        // shader is still returned.
        if (!layer.parseLayer(layerLines, validateOnly)) {
            DebugLog.warn("Error with layer!");
        } else
            shader.addLayer(layer);
        
        // determine if more layer available
        line = readLine();
        // The line read here is consumed whatever it is, so after the last layer the shader's
        // closing line is used up here.
        if (line != null && line.equals("{"))
            return true;
        else
            return false;
    }
    
    private boolean readSurfaceParams(Shader shader) {
        // surface params are ONLY surface level parameters. these affect
        // all layers in the shader.
        
        String line = readLine();
        if (line == null)
            return false;
        // Only this first line is trimmed here; later lines arrive trimmed from readLine() and are
        // just lowercased, so keyword matching ignores case.
        line = line.toLowerCase().trim();
        
        // Stops at the first layer's '{'; a '}' first means the shader has no layers. Lines not
        // starting with 'surfaceparam ' are ignored.
        while (!line.startsWith("{")) {
            if (line.startsWith("}"))
                return false;
            
            // 'surfaceparam ' is 13 characters, so param is the rest of the line; keywords match
            // by prefix, e.g. both 'nolightmap' and 'nolightmaps' match 'nolightm'.
            if (line.startsWith("surfaceparam ")) {
                // values are cut from the whole line
                String param = line.substring(13).toLowerCase();
                
                if (param.startsWith("nolightm"))
                    shader.setSurfaceParam(Shader.NOLIGHTMAPS, true);
                else if (param.startsWith("noimpact"))
                    shader.setSurfaceParam(Shader.NOIMPACT, true);
                else if (param.startsWith("nomark"))
                    shader.setSurfaceParam(Shader.NOMARKS, true);
                else if (param.startsWith("oil"))
                    shader.setSurfaceParam(Shader.OIL, true) ;
                else if (param.startsWith("target"))
                    shader.setSurfaceParam(Shader.TARGET, true) ;
                else if (param.startsWith("water"))
                    shader.setSurfaceParam(Shader.WATER, true);
                else if (param.startsWith("surfacetype")) {
                    // The value starts at 13 + 11 + 1 = 25, assuming one space after the keyword;
                    // it is stored lowercased, and a line with no value stores an empty string.
                    shader.setSurfaceParam(Shader.SURFACE_TYPE, line.substring(Math.min(25, line.length())));
                }
                else if (param.startsWith("floorreflection")) {
                    // 13 + 15 + 1 = 29. A line ending before the offset gives an empty value.
                    String value = line.substring(Math.min(29, line.length())); 
                    float result;
                    try {
                        // Float.valueOf accepts surrounding whitespace; an empty or non-numeric
                        // value throws NumberFormatException, which only logs a warning and leaves
                        // the earlier value.
                        result = Float.valueOf(value).floatValue();
                        shader.setSurfaceParam(Shader.FLOOR_REFLECTION, result);
                        DebugLog.debugPrint("Adding floor reflection shader with alpha value of "+shader.getSurfaceParamFloat(Shader.FLOOR_REFLECTION));
                    } catch (NumberFormatException e) {
                        Log.logWarning( "Shader Error for texture "+shader.textureName+" - alpha value for floorReflection surface parameter, "+value+", is not a float value.  Value should be between 0.0 and 1.0f.");
                    }
                }
                else if (param.startsWith("elasticity")){
                    // 13 + 10 + 1 = 24; e.g. 'surfaceparam elasticity 0.3' yields '0.3'.
                    String value = line.substring(Math.min(24, line.length()));
                    float result;
                    try {
                        result = Float.valueOf(value).floatValue();
                        shader.setSurfaceParam(Shader.ELASTICITY, result);
                    } catch (NumberFormatException e) {
                        Log.logWarning("Shader Error for texture "+shader.textureName+" - float value for elasticity surface parameter, "+value+", is not a float value.  Value should be between 0.0 and 1.0f.");
                    }
                }
                else if (param.startsWith("friction")){
                    // 13 + 8 + 1 = 22; e.g. 'surfaceparam friction 0.25' yields '0.25'.
                    String value = line.substring(Math.min(22, line.length()));
                    float result;
                    try {
                        result = Float.valueOf(value).floatValue();
                        shader.setSurfaceParam(Shader.FRICTION, result);
                    }
                    catch (NumberFormatException e) {
                        Log.logWarning("Shader Error for texture "+shader.textureName+" - float value for friction surface parameter, "+value+", is not a float value.  Value should be between 0.0 and 1.0f.");
                    }
                }
                else 
                    Log.logWarning("ShaderCompiler: unknown surfaceparam: " + line);
            }
            
            line = readLine();
            if (line == null)
                return false;
            line = line.toLowerCase();
        }

        return true;
    }
    
    // reads the next line, trimmed and with tabs replaced by spaces;
    // skips comments and empty lines
    private String readLine() {
        try {
            String line = reader.readLine();
            // Counted before the null check, so reaching end of file still advances lineNumber.
            lineNumber++;	
            
            while (line != null) {
                line = line.trim();
                
                // Trimming first lets indented comments and whitespace-only lines be skipped; only
                // whole-line '//' comments are, text after code on a line is kept.
                if (line.length() == 0 || line.startsWith("//")) {
                    line = reader.readLine();
                    lineNumber++;					
                } else
                    return line.replace('\t', ' ');
            }
            
            return null;
        } catch (Exception e) {
            // A read error is logged and reported as end of file, so callers stop parsing.
            DebugLog.fatalWithException("Error reading line " + lineNumber + " in script: " + scriptFile, e);
            return null;
        }
    }
    
    public static final void main(String[] argv) {
        if (argv.length != 1) {
            System.out.println("Invalid use");
            System.exit(-1);
        }
        
        File file = new File(argv[0]);
        Vector shaders = new Vector(10);
        // Runs with no window or texture manager and validate false, so layers are parsed as in a
        // normal load.
        ShaderCompiler compiler = new ShaderCompiler(null, null);
        int status = compiler.compile(file, shaders, false);
        
        // Any shader count above zero is reported valid; a file yielding none, including one that
        // cannot be opened, is reported invalid.
        if (status != 0)
            System.out.println("Shader script \"" + file + "\" is valid!");
        else
            System.out.println("Shader script \"" + file + "\" is NOT valid!");
    }
}
