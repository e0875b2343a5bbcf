package muse.util.video;

/**
 * VideoSession is an interface providing the basic functionality required for platform-spedific
 * MUSE VideoPlayer instances to open and close multimedia connections to video streams.
 **/

public interface VideoSession {

    /** Makes a connection to the video stream. **/
    public boolean openSession();

    /** Closes the video stream connection. **/
    public void closeSession();
     
}
