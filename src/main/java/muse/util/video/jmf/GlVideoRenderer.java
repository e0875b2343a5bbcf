/*
 * Receives decoded video frames from a JMF processing chain and turns them into byte arrays of RGB
 * triples. The media framework negotiates an int-packed RGBFormat through setInputFormat, then
 * pushes each frame into process. While enabled is true, process sizes the buffers on the first
 * frame or after a format change, and keeps the frame's int array. A consumer then calls
 * convertFrame, which unpacks that array bottom line first and clears frameReady. process and
 * convertFrame both synchronize on the renderer, so neither runs while the other is in progress.
 */
package muse.util.video.jmf;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Format;
import javax.media.Renderer;
import javax.media.ResourceUnavailableException;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

import muse.util.DebugLog;
import muse.util.Log;

public class GlVideoRenderer implements Renderer {

    private static final String RENDERER_NAME = "Sample Works openGL Video Renderer";
    private String sourceName;
    protected RGBFormat inputFormat, defaultFormat;
    protected Format[]  supportedFormats;
    protected boolean started = false;
    private byte[] pixelBytes;
    private int[] frameData;
    private int frameWidth, frameHeight;
    private boolean formatReady = false;
    /**
     * Set by process and cleared by convertFrame; being volatile, a thread polling it sees the
     * change without taking the lock.
     */
    volatile boolean frameReady = false;
    
    /**
     * While false, process drops every buffer yet still reports BUFFER_PROCESSED_OK.
     */
    boolean enabled = false;
    
    GlVideoRenderer(String name) {
         
        sourceName = name;
        // The -1 and null fields act as wildcards, so this format accepts any size and packing as
        // long as the data is an int array; the int[] class is looked up once and cached in
        // arrayIntClass.
        defaultFormat = new RGBFormat(null, -1,(arrayIntClass==null ? arrayIntClass=classForName("[I") : arrayIntClass), -1.0f, -1, -1, -1, -1, -1, -1, 0, -1);
        supportedFormats = new VideoFormat[1];
        supportedFormats[0] = defaultFormat;
    }    
    
    public Object[] getControls() {
        return new Control[0];
    }
    
    /**
     * getControls returns an empty array, so this yields null for every type, and an unknown class
     * name is also caught and answered with null.
     */
    public Object getControl(String controlType) {
        
        try {
        
            Class cls = Class.forName(controlType);
            Object cs[] = getControls();
        
            for (int i = 0; i < cs.length; i++) {

                if (cls.isInstance(cs[i]))
                    return cs[i];
            }
            return null;
        } 
        
        catch (Exception e) {
            return null;
        }
    }
    
    public String getName() {
        return RENDERER_NAME;
    }
    
    public void open() throws ResourceUnavailableException {
    }
    
    public void reset() {
    }
    
    public void close() {
    }
    
    public void start() {
        started = true;
    }
    
    public void stop() {
        started = false;
    }
    
    public Format[] getSupportedInputFormats() {
        return supportedFormats;
    }
    
    public Format setInputFormat(Format format) {
        
        // matches lets defaultFormat's wildcard fields accept any value, so only non-RGB formats
        // or those whose data type differs from int[] are rejected.
        if (format == null
            || !(format instanceof RGBFormat) || !format.matches(defaultFormat)) {
            return null;
        }
        
        inputFormat = (RGBFormat) format;
        return format;
    }
    
    private synchronized int configureFormat(Buffer buffer) {
        
        Format currentFormat = buffer.getFormat();
        
        if (currentFormat == null) {
            
            DebugLog.warn("Video error - Buffer format is null for "+sourceName);
            return BUFFER_PROCESSED_FAILED;
        }
        
        if (currentFormat != inputFormat || !buffer.getFormat().equals(inputFormat)) {
            
            if (setInputFormat(currentFormat) == null) {
                
                Log.logWarning("Video error - Unsupported format for "+sourceName);
                return BUFFER_PROCESSED_FAILED;
            }
        }
        
        RGBFormat inFormat = (RGBFormat) buffer.getFormat();
        
        frameWidth = inFormat.getSize().width;
        frameHeight = inFormat.getSize().height;
        
        // Three output bytes per pixel and one packed int per pixel; a 640x480 frame gives 921600
        // bytes.
        pixelBytes = new byte[frameWidth*frameHeight*3];
        frameData = new int[frameWidth*frameHeight];
        
        // The arrays are sized again whenever an enabled buffer brings a different format.
        formatReady = true;
        return BUFFER_PROCESSED_OK;
    }
    
    public synchronized int process(Buffer inBuffer) {
        
        int result = BUFFER_PROCESSED_OK;
        
        if (enabled) {
            
            if (!formatReady || !inputFormat.equals(inBuffer.getFormat())) result=configureFormat(inBuffer);
            if (result != BUFFER_PROCESSED_OK) return result;
            
            // The array returned by getData replaces frameData, so convertFrame reads that array
            // directly.
            frameData = (int[])inBuffer.getData();
            frameReady = true;
            return result;
        }
        
        else
            return result;
    }
    
    /** Converts the current frame to RGB bytes, starting from the last pixel line. **/
    public synchronized byte[] convertFrame() {
        
        // line marks the end index of the current row; for width 4 and height 2 it starts at 8, so
        // pixels 4..7 are written first, then 0..3, flipping the image vertically.
        int line = frameWidth*frameHeight;
        int p = 0;
        
        while(line>0) {
 
            for (int n=line-frameWidth; n<line; n++) {
                
                // Bits 16-23, 8-15 and 0-7 of each int go out as three bytes in that order;
                // 0x00AABBCC yields AA, BB, CC.
                pixelBytes[p++] = (byte)(frameData[n]>>>16);
                pixelBytes[p++] = (byte)(frameData[n]>>>8);
                pixelBytes[p++] = (byte)(frameData[n]>>>0);
            }
            
             line-=frameWidth;
        }
        
        frameReady = false;
        return pixelBytes;
    }
    
    static Class arrayIntClass;
    
    static Class classForName(String className) {
        
        try {
            return Class.forName(className);
        }
        
        catch (ClassNotFoundException e) {
            // Rethrown as an Error so the constructor needs no checked-exception handling.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
