/*
 * Opens a media locator in a JMF Processor and plays its first video track in a window, drawing
 * frames through an OpenGLRenderer into a FloorPreview panel. openMedia moves the Processor
 * through configure and prefetch. At each step it blocks in waitForState until controllerUpdate,
 * called on the JMF event thread, reports progress or failure through the ready flag guarded by
 * stateLock. Between those steps it installs the renderer on the video track, and after start a
 * RefreshTimer refreshes the panel at a fixed interval. When the media ends, the Processor is
 * closed and the JVM exits.
 */
package muse.editor.playback;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Format;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.PlugInManager;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.ResourceUnavailableException;
import javax.media.UnsupportedPlugInException;
import javax.media.control.TrackControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.swing.JFrame;

import muse.util.DebugLog;

public class VideoViewer extends JFrame implements ControllerListener {

    private Processor p;
    private Object stateLock = new Object();
    /**
     * Starts true, so waitForState returns as soon as the state is reached; once a
     * ResourceUnavailableEvent clears it, every later wait returns false at once.
     */
    private boolean ready = true;
    private OpenGLRenderer renderer;
    private FloorPreview videoPanel;
    private Thread viewerThread;
    private String fileSeparator = System.getProperty("file.separator");
    private RefreshTimer refreshTimer;
    
	public VideoViewer(MediaLocator mediaLocator) {

        Dimension d = Toolkit.getDefaultToolkit().getScreenSize();

        int ysize = d.height;
        int xsize = d.width;

        getContentPane().setLayout(new BorderLayout());
       
        // The window takes two-thirds of the screen and sits one-sixth in from the top-left, which
        // centers it: a 1920x1080 screen gives 1280x720 at (320, 180).
        setSize( (int) ( xsize/1.5f ), (int) ( ysize/1.5f ) );        
        setLocation( (int) ( xsize /6f ), (int) ( ysize/6F ));

        setTitle("Trimorph Video Viewer");

        // add a panel for video display
        videoPanel = new FloorPreview(this);

        getContentPane().add( videoPanel, BorderLayout.CENTER );
       
        toFront();
        setVisible(true);        

        // create a custom frame renderer
        renderer = new OpenGLRenderer( videoPanel );        
        
        // The result of openMedia is not checked here; when it fails, the window stays shown with
        // no video.
        openMedia( mediaLocator );
        
    }


   

    public boolean openMedia( MediaLocator mediaLocator ){
    
        	try {
	            p = Manager.createProcessor(mediaLocator);
	        } catch (Exception e) {
                System.err.println
                ("Failed to create a processor from the given url: " + e);
                return false;
            }
	
	        p.addControllerListener(this);
	        // Put the Processor into configured state.
	        p.configure();
	        // Each failure path below removes this listener and closes the Processor before
	        // returning false.
	        if (!waitForState(p.Configured)) {
	            System.err.println("Failed to configure the processor.");
	            p.removeControllerListener(this);
	            p.close();
	            return false;
	        }
	
	        // So I can use it as a player.
	        p.setContentDescriptor(null);
	
	        // Obtain the track controls.
	        TrackControl tc[] = p.getTrackControls();
	
	        if (tc == null) {
	            System.err.println("Failed to obtain track controls from the processor.");
	            p.removeControllerListener(this);
	            p.close();
	            return false;
	        }
	
	        // Search for the video track.
	        TrackControl videoTrack = null;
	
	        // Only the first track with a VideoFormat is used; any other tracks are left as they
	        // are.
	        for (int i = 0; i < tc.length; i++) {
	            if (tc[i].getFormat() instanceof VideoFormat) {
	                videoTrack = tc[i];
	                break;
	            	}
	        	}
	
	        if (videoTrack == null) {
	            System.err.println("The input media does not contain a video track.");
	            p.removeControllerListener(this);
	            p.close();
	            return false;
	        }
	        
	        	// Setting the format here fills the renderer's frameWidth and frameHeight; if the
	        	// format does not match, setInputFormat returns null and that result is not
	        	// checked.
	        	System.err.println("Video format: " + videoTrack.getFormat());
	        	// Tell the renderer about the track's format.
	        	renderer.setInputFormat( videoTrack.getFormat() );	
	        	               
	        // add our plug into the plug-in manager for use
	        Format[] inputFormats = renderer.getSupportedInputFormats(); 
	        Format[] outputFormats = new Format[1]; 
	        outputFormats[0] = new RGBFormat();
	        
	        
	        // Registers the renderer's supported input formats and a generic RGB output with the
	        // plug-in registry under the given name; commit writes the registry, and a failure
	        // there is only logged.
	        PlugInManager.addPlugIn(
	     		   "Regis-Renderer",
	     		   inputFormats,
	     		   outputFormats,
	     		   PlugInManager.RENDERER);
	        try{
	        PlugInManager.commit();
	        }catch (Exception e) {
                DebugLog.printLine( "Unable to commit video plug-in.");                
	        }       
	        
	        	        
	        
	        try{
	        	// If the track refuses renderer plug-ins, a message is printed and setup goes on.
	        	videoTrack.setRenderer(renderer);
	        } catch (UnsupportedPlugInException e) {
                System.err.println("The process does not support renderer plug-ins.");
	        }
	        
	        
	        // Prefetch the processor.
	        p.prefetch();
	        // Blocks until a PrefetchCompleteEvent or a ResourceUnavailableEvent wakes the waiter
	        // through controllerUpdate.
	        if (!waitForState(Processor.Prefetched)) {
                System.err.println("Failed to realize the processor.");
                p.removeControllerListener(this);
                p.close();
                return false;
	        }
	
	        // Display the control component if there's one.
	        
	        Component cp;
	
	        // The panel goes below the video only if the Processor offers one.
	        if ((cp = p.getControlPanelComponent()) != null) {
	            try {
	                getContentPane().add(cp, BorderLayout.SOUTH);
	            } catch (NoSuchMethodError e) {
	                // JMF's control panel asks for the AWT peer, which Java 9 and later no longer
	                // give out: the video plays without the panel.
	                getContentPane().remove(cp);
	            }
	        }
	            
	        // Start the processor.                
	        try{
	        	// open only clears the renderer's buffer reference; its
	        	// ResourceUnavailableException is ignored.
	        	renderer.open();    
	        }catch (javax.media.ResourceUnavailableException e) {
	        }
	        
	        
	        // Starts playback; the renderer's start only sets its running flag, which its process
	        // method does not read.
	        p.start();     
	        renderer.start();
	        
	        setVisible(true);
	        
	        // Periodically refresh the video panel
			refreshTimer = new RefreshTimer( videoPanel );
			// The timer thread is not stopped here; it lasts until the JVM exits, for example at
			// end of media.
			refreshTimer.start();
	        
        
	      return true;
    
    }


    public void addNotify() {
        super.addNotify();
    }

    /*
     * Block until the processor has transitioned to the given state.
     * Return false if the transition failed.
     */
    boolean waitForState(int state) {
        // Waits on stateLock until the Processor reports the target state or ready turns false.
        // The check runs in a loop because notifyAll wakes every waiter on any completion event.
        // Any exception, including an interrupt, ends the wait without a message, and the current
        // ready value is returned.
        synchronized (stateLock) {
            try {
                while (p.getState() != state && ready)
                    stateLock.wait();
            } catch (Exception e) {}
        }
        return ready;
    }

    /**
     * Controller Listener.
     */
    public void controllerUpdate(ControllerEvent evt) {
    		
        // Any of the three completion events wakes waiters with ready set; the waiter rechecks the
        // Processor state itself, so the event type need not match the awaited state.
        if (evt instanceof ConfigureCompleteEvent ||
            evt instanceof RealizeCompleteEvent ||
            evt instanceof PrefetchCompleteEvent) {
            synchronized (stateLock) {
                ready = true;
                stateLock.notifyAll();
            }
            
        } else if (evt instanceof ResourceUnavailableEvent) {
            synchronized (stateLock) {
                ready = false;
                stateLock.notifyAll();
            }
        } else if (evt instanceof EndOfMediaEvent) {
            // End of media shuts down the whole application, not only this window.
            p.close();
            System.exit(0);
        }
    }



    public static void main(String args[]) {

        
        // With no argument, or with one that has no colon, the program exits at once with status 0
        // and prints nothing.
        if (args.length == 0) {
           System.exit(0);
        }

        String url = args[0];

        if (url.indexOf(":") < 0) {
            System.exit(0);
        }

        MediaLocator ml;
        ml = new MediaLocator(url);
        if (ml == null) {
            System.err.println("Cannot build media locator from: " + url);
            System.exit(0);
        }

        // The constructor shows the window and starts playback itself, so no reference to the
        // viewer is kept.
        new VideoViewer( ml );
    }

    
}
