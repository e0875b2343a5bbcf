/*
 * Implements a JMF Renderer that takes decoded video frames as int[] RGB pixels and passes them to
 * a FloorPreview as packed three-byte RGB, with the rows in bottom-up order. setInputFormat
 * accepts only formats that match the single supported RGBFormat. The first process call reads the
 * buffer's format, sizes the byte array once and sets formatReady; each later frame goes straight
 * to convertFrame. process and configureFormat are synchronized on the renderer, so format setup
 * and frame conversion do not interleave.
 */
package muse.editor.playback;

import java.awt.Dimension;

import javax.media.Buffer;
import javax.media.Control;
import javax.media.Format;
import javax.media.Renderer;
import javax.media.ResourceUnavailableException;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;

import muse.util.DebugLog;

/**
 * JMF renderer that hands decoded video frames as RGB bytes to a frame sink.
 */ 
public class OpenGLRenderer implements Renderer {

	private static final String RENDERER_NAME = "openGL Video Renderer";
    protected RGBFormat inputFormat;
    protected RGBFormat supportedFormat;
    /**
     * Holds the one entry built in the constructor; getSupportedInputFormats returns this array
     * reference.
     */
    protected Format supportedFormats[];
    protected Buffer buffer = null;
    protected int frameWidth = 0;
    protected int frameHeight = 0;
    protected boolean running = false;
    private FloorPreview frameSink;
    /**
     * Packed RGB output, three bytes per pixel; allocated in configureFormat and refilled by every
     * convertFrame call.
     */
    private byte[] rgbBytes = null;
    private int pixelCount;
    private int videoWidth;
    private int videoHeight;
    /**
     * Set once the first buffer passes configureFormat; process then skips configuration, so later
     * frames reuse that first frame's size and byte array.
     */
    private boolean formatReady = false;

    /**
     * Standard constructor.
     */
    public OpenGLRenderer(FloorPreview frameSink) {
        int blueMask = 0xff;
        int greenMask = 0xff00;
        int redMask = 0xff0000;
        // Matches only int[] RGB data that is not flipped; each NOT_SPECIFIED field acts as a
        // wildcard when Format.matches compares against it.
        supportedFormat = new RGBFormat(null, Format.NOT_SPECIFIED, int[].class, 
Format.NOT_SPECIFIED, 
Format.NOT_SPECIFIED, 
Format.NOT_SPECIFIED, 
Format.NOT_SPECIFIED, 
Format.NOT_SPECIFIED, 
Format.NOT_SPECIFIED, 
Format.NOT_SPECIFIED, 
Format.FALSE, 
Format.NOT_SPECIFIED);
        supportedFormats  = new VideoFormat[1];
        supportedFormats[0] = supportedFormat;
        this.frameSink = frameSink;
    }

    /**
     * No controls.
     */
    public Object [] getControls() {
        return new Control [0];
    }

    /**
     * Returns the control of the given type, if any.
     */
    public Object getControl(String type) {

	try {
	    // Class.forName throws for an unknown name, and the catch turns that into null; the array
	    // from getControls is empty, so the loop finds nothing and every type yields null.
	    Class cls = Class.forName(type);
	    Object cs[] = getControls();
	    for (int i = 0; i < cs.length; i++) {
		if (cls.isInstance(cs[i]))
		return cs[i];
	    }
	    return null;

	} catch (Exception e) {	// no such controller
	    return null;
	}
    }

    public String getName() {
	return RENDERER_NAME;
    }

    /**
     * Open this renderer.
     */
    public void open() throws ResourceUnavailableException {
	buffer = null;
    }

    
    public void reset() {
	
    }

    /**
     * Close this renderer.  Does nothing.
     */
    public void close() {
	
    }

    /**
     * Start this renderer.
     */
    public void start() {
	
	running = true;
    }

    /**
     * Stop this renderer.
     */
    public void stop() {

	running = false;
    }

    public Format [] getSupportedInputFormats() {
	return supportedFormats;
    }

    public Format setInputFormat(Format format) {
	// Returning null tells the caller the format is refused; inputFormat and the frame sizes keep
	// their old values.
	if (null == format ||
	    !(format instanceof RGBFormat) ||
	    !(format.matches(supportedFormat)))
	    return null;

	inputFormat = (RGBFormat) format;

	// Set the output size.
	Dimension size = inputFormat.getSize();
	// frameWidth and frameHeight feed only getWidth and getHeight; pixel conversion uses the sizes
	// read in configureFormat.
	frameWidth = size.width;
	frameHeight = size.height;

	return format;
    }

    
    private synchronized int configureFormat(Buffer buf) {
	
        Format format = buf.getFormat();

        if (null == format) {
        	
        	DebugLog.printLine("Buffer format is null.");                                    	
            return BUFFER_PROCESSED_FAILED;
        }

        // Compares by reference first and then with equals, so only a different format goes
        // through setInputFormat again.
        if (format != inputFormat) {
            if (!buf.getFormat().equals(inputFormat)) {
                if (setInputFormat(format) == null) {
                    
                	DebugLog.printLine("Unsupported format.");
                    return BUFFER_PROCESSED_FAILED;
                }
            }
        }

        // convertFrame casts the data to int[], so any other array type is refused here.
        if (!(buf.getData() instanceof int[])) {
            
            // Input isn't in a int[] array.
        	DebugLog.printLine("Buffer data is not in a int[] array."); 
            return BUFFER_PROCESSED_FAILED;
        }

        // Setup input variables
        RGBFormat videoFormat =  (RGBFormat) buf.getFormat();
        
        String vFormatString = videoFormat.toString();
        DebugLog.printLine( "Video format: "  + vFormatString  ); 
        
        videoWidth = videoFormat.getSize().width;
        videoHeight = videoFormat.getSize().height;
        // For a 640x480 frame this gives 307200 pixels and a 921600-byte output array.
        pixelCount = videoWidth * videoHeight;
        
        rgbBytes = new byte[pixelCount * 3]; 
        formatReady = true;
        
        return 0;
    }


    /**
     * Process a single frame using the input buffer.
     */
    public synchronized int process(Buffer buffer) {

    	// A failed configuration leaves formatReady false, so the next buffer tries again.
    	if (!formatReady) {
    		if (configureFormat(buffer) != 0) {
    			return BUFFER_PROCESSED_FAILED;
    		}
    	}
    	
        convertFrame(buffer);
        
        return BUFFER_PROCESSED_OK;
    }

   

    int getWidth(){
    	return frameWidth;
    }
    
    int getHeight(){
    	return frameHeight;
    }
   
    /**
     * Convert ARGB ints to packed RGB bytes, taking the rows from the bottom up,
     * and hand them to the frame sink.
     */
    private void convertFrame(Buffer src) {

        int[] srcData = (int[]) src.getData();
        
        // Convert argb data to rgbBytes                
        int s = Math.min(srcData.length, pixelCount);
        int offset = 0;
        // Walks source rows from the last one up, clamped to pixelCount: with width 4 and 8
        // pixels, the first pass copies pixels 4 to 7 into bytes 0 to 11, and the second copies
        // pixels 0 to 3 into bytes 12 to 23.
        while (s > 0) {
            int end = s;
            s -= videoWidth;
            for (int i = end - videoWidth; i < end; i++) {
                // The unsigned shift and the byte cast keep only bits 16-23, 8-15 and 0-7, so the
                // top byte is dropped: 0x00112233 becomes 0x11, 0x22, 0x33.
                rgbBytes[offset++] = (byte) (srcData[i] >>> 16);   // Red                
                rgbBytes[offset++] = (byte) (srcData[i] >>> 8);    // Green
                rgbBytes[offset++] = (byte) (srcData[i] >>> 0);    // Blue
            }
        }
        
        // The same array instance is passed on every frame and is overwritten by the next call.
        frameSink.setTextureData( rgbBytes, videoWidth, videoHeight );
    }
}
