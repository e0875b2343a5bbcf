/*
 * Shows a card's cover as a full-panel button and, when the card has a media URL, loads its video
 * and streams frames onto the TV screen image's texture. setCard must be called and
 * createComponents must have run before showCard, which starts the media. Each repaint draws the
 * frame and, while state is STATE_VIDEO, advances the load-progress text and then uploads new
 * video frames. Key code 27 or a click on the cover stops and closes the video, then hands control
 * back to the 3D world through the panel manager.
 */
package muse.client.panel;

import muse.entity.Entity;
import muse.game.entity.CardBody;
import muse.jni.dmgl.DmglKeys;
import muse.renderer.Renderer3;
import muse.util.KeyCodes;
import muse.util.Log;
import muse.util.MediaInitializer;
import muse.util.TimeKeeper;
import muse.util.TextManager;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglText;
import muse.util.video.VideoPlayer;

class CardPanel extends DmglFrame
  implements DmglKeys,
             KeyCodes,
             MediaInitializer{

  private Renderer3 renderer;
  private PanelManager navigator;
  private CardBody card;

  private static final byte STATE_IDLE= 0;
  private static final byte STATE_VIDEO= 2;

  private byte state = STATE_IDLE;

  private boolean initialized = false;

  /**
   * -7 is the value this panel uses for no open video; stopVideo puts it back after closing the
   * handle.
   */
  private int videoHandle= -7;
  private int textureIndex = -1;
  private boolean videoReady = false;
  private VideoPlayer video= null;
  private boolean videoActive = false;

  private int movieWidth= 0;
  private int movieHeight= 0;
  private int offsetX= 0;
  private int offsetY= 0;
  /**
   * Size passed to loadVideoWithListener when the card's video is requested.
   */
  private int VIDEO_SIZE[] = { 160, 120 };

  private DmglImage tvScreenImage;

  private DmglButton coverButton;
  private DmglText statusText;
  private int canvasWidth,canvasHeight;
  private String mediaStatusLabel;

  private static final String PANEL_NAME = "Card Panel";



  CardPanel(Renderer3 renderer){
    super(renderer, renderer.getFontRenderer(), renderer.mediaManager);
    this.renderer = renderer;
    navigator = PanelManager.getInstance();
    mediaStatusLabel = TextManager.translate("strList","MEDIA_LOAD_STATUS");
  }

  public void createComponents(WidgetLoader loader){
    //initialize the frame
    super.initialize();

    //construct the various child widget components
    coverButton = new DmglButton(this, "Card Panel Button");
    tvScreenImage = new DmglImage("Card Panel TV Screen Image", this);
    statusText = new DmglText(this, "Card Panel Media Status");

    //load the widget components
    try{
      loader.loadButton(coverButton);

      loader.loadImage(tvScreenImage);
      loader.loadText(statusText);
    }catch(Exception e){
      Log.logFatalException("CardPanel: Error with the XML loading.", e);
    }

    //set the event handlers
    coverButton.setActionHandler(this);

    // Texture slot 0 of the TV screen image is the target that updateVideoFrame writes video
    // frames into.
    textureIndex = tvScreenImage.getTextureIndex(0);

    statusText.setWindowSize(
        statusText.getViewWidth(),
        statusText.getViewHeight());

    // Set before resized is called, so its guard lets the canvas size be stored.
    initialized = true;
    resized();
  }

  public String getName(){
    return PANEL_NAME;
  }

  public void reset(){
   //nothing to reset
  }

  /**
   * Stores the canvas size
   */
  public void resized(){
    // Until createComponents has run, calls are ignored and both canvas sizes stay 0.
    if( !initialized )return;

    canvasWidth = renderer.getWindow().getCanvasWidth();
    canvasHeight = renderer.getWindow().getCanvasHeight();
  }

  /**
   * Handle keystrokes
   */
  public void processKey( int keyCode ){
    switch( keyCode ){
      case 27: close(); break;
      default: dispatchKeyboard(keyCode);
    }
  }

  /**
   * Closes the panel when the cover is clicked
   */
  public void processAction( int actionId, Object source ){
    if( source instanceof DmglButton ){
      DmglButton src= (DmglButton) source;

      // Only action id 0 from the cover closes the panel; other ids and other sources are ignored.
      if( src == coverButton && actionId==0 ){ 
        close();
      }
    }
  }

  /**
   * Repaint
   */
  public void repaint(){
    draw( TimeKeeper.getRawTime() );
    
    //update state
    switch( state ){
      // Status runs before the frame upload, so the repaint where loading reaches 100% already
      // tries to upload a frame.
      case STATE_VIDEO:
        updateStatus(); //This controls status text (Loading..., Error messages)
        updateVideoFrame(); //This controls the video
        break;
      case STATE_IDLE:
        break;
    }
  }

  /**
   * Called externally to show the card's cover and start its media
   */
  void showCard(){
    // The card's cover replaces texture slot 0 of the button.
    coverButton.addTexture(0,card.getCover());
    coverButton.setVisible(true);
    startMedia();
  }

  /**
   * Starts the video playback
   */
  private void startMedia(){

    String mediaURL = card.getMediaURL();
    // An empty media URL leaves the panel idle, showing only the cover.
    if( mediaURL.length() > 0){
      float[] offset = card.getOffset();
      // Card offsets are percentages added to the centre: an offset of {10, -20} places the screen
      // at (0.6, 0.3).
      tvScreenImage.setLocation(0.5f + offset[0]/100f, 0.5f + offset[1]/100f, (byte) 0);
      videoHandle = renderer.mediaManager.loadVideoWithListener(mediaURL, VIDEO_SIZE, this);
      // A -6 handle (playback not enabled) activates the status to explain it; other negative
      // handles activate nothing.
      if( videoHandle >= 0 ){
        renderer.mediaManager.muteVideo(videoHandle, false);
        renderer.mediaManager.setVideoGain(videoHandle, 1.0f);
        video = renderer.mediaManager.getVideo( videoHandle );
        video.setVideoVisible(true);   
        movieWidth = video.getMovieWidth();
        movieHeight = video.getMovieHeight();   
        // Centres the movie inside a 256-wide square: a 160x120 movie gives offsets 48 and 68.
        offsetX = (256-movieWidth)/2;
        offsetY = (256-movieHeight)/2;         
        setVideoActive( true );
      } else if( videoHandle == -6 ){
        setVideoActive( true );
      }
    }
  }

  /**
   * video controls
   */
  private void setVideoActive( boolean active ){
    if(active){
      state = STATE_VIDEO;
      statusText.setVisible(true);    
      videoActive = true;
    }else{
      state = STATE_IDLE;
      renderer.mediaManager.stopVideo(videoHandle);
      tvScreenImage.setVisible(false);
      statusText.setVisible(false);  
      videoActive = false;
    }
  }

  /**
   * After the video is open, this updates the status label
   */
  private void updateStatus(){
    // videoActive is cleared once a final message or 100% is reached, so later repaints stop
    // rewriting the status text even though state stays STATE_VIDEO.
    if( videoActive ){  
      statusText.setVisible(true);
      //check that video playback has been allowed
      if( videoHandle == -6 ){
        String msg = TextManager.translate("strList","VIDEO_PLAYBACK_NOT_ENABLED");
        videoActive = false;
        statusText.setText( msg );
      }
      else if( videoHandle >= 0 && video.getMediaLoadProgress() != -7 ){
        int percentAvailable = video.getMediaLoadProgress();
        statusText.setText( mediaStatusLabel + Integer.toString(percentAvailable) +"%" );
        if( percentAvailable== 100 ){
          videoActive = false;
          statusText.setVisible( false );
          onVideoReady();
        }
      } else {
        String msg = TextManager.translate("strList","NO_MEDIA_AVAILABLE");
        videoActive = false;
        statusText.setText( msg );
      }
    }
  }
  /**
   * Make the video playable
   */
  private void onVideoReady(){
    // Starts playback once, not looped.
    renderer.mediaManager.playVideo( videoHandle);
    tvScreenImage.setVisible(true);
    videoReady = true;
  }

  /**
   * close the card panel
   */
  private void close(){
    // Playback is stopped and the widgets hidden first, then closeVideo2 frees the handle and
    // resets it to -7, so a later showCard starts from a fresh load.
    setVideoActive( false );
    coverButton.setVisible(false);
    stopVideo();
    navigator.closePanel(this);
    navigator.returnTo3DWorld();
  }

  /**
   * stop and close video
   */
  private void stopVideo(){
    renderer.mediaManager.closeVideo2(videoHandle);
    videoReady = false;
    videoHandle = -7;
    renderer.mediaManager.setAudioConfig(textureIndex);
  }

  /**
   * Update 3D texture with video data.
   */
  private void updateVideoFrame(){
    // Uploads only after playback has started and the player reports a new frame, writing a
    // movieWidth by movieHeight block at the centring offsets into textureIndex.
    if( videoReady )
      if( video.isLoaded() && video.newFrameArrived() ){
        renderer.getWindow().bindTexture( 3553, textureIndex );
        renderer.getWindow().texSubImage(
            3553, 0, offsetX, offsetY, 
            movieWidth, movieHeight, 
            6407, 5121,
            renderer.mediaManager.getVideoBytes(videoHandle));
      }
  }

  /**
   * Set the Card info
   */
  final void setCard(Entity c){
    card = (CardBody)c;
  }
  
  /**
   * Called when initialized already has been called, but the media initializer
   * needs to be called.
   */
  public void initializeMedia(){
    // Restarts media only if the panel was in video mode; an idle panel does nothing.
    if(state == STATE_VIDEO){
      startMedia();
    }
  }

}
