/*
 * Displays one product's details from a pipe-delimited data string, lays out the action buttons in
 * rows, and plays the product's audio or video inside the same frame. setProduct must precede
 * refreshProductInfo, and setupLayout builds the widgets only once. A state value (idle, audio,
 * video) decides what each repaint does: audio and video states poll load progress into the status
 * text and start looped playback at 100%, and video state also copies new frames into the TV
 * screen texture. Buttons add the item to the basket, toggle audio or video, show the web URL in
 * the player panel's status line, or close; closing releases both handles and returns to the 3D
 * world.
 */
package muse.client.panel;

import java.text.NumberFormat;

import muse.client.MuseClientServer;
import muse.client.ClientUiController;
import muse.entity.Entity;
import muse.entity.Purchasable;
import muse.jni.dmgl.DmglKeys;
import muse.renderer.Renderer3;
import muse.util.CharDelimitedTokens;
import muse.util.MediaInitializer;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.TextManager;
import muse.util.KeyCodes;
import muse.util.audio.SoundPlayer;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglFrame;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglText;
import muse.util.video.VideoPlayer;

/**
 * A frame that displays detailed information about a product.
 *
 */

class ProductInfoFrame extends DmglFrame
  implements DmglKeys, KeyCodes,MediaInitializer{

  private Renderer3 renderer;
  private PanelManager navigator;
  private MuseClientServer client;
  private ClientUiController session;
  private Entity product;

  private BasketAccess cart;

  private static final byte STATE_IDLE = 0;
  private static final byte STATE_AUDIO = 1;
  private static final byte STATE_VIDEO = 2;

  private boolean initialized = false;
  private boolean audioActive = false;
  /**
   * -7 means no handle is open; the audio button loads a sound only when audioHandle is -7, and
   * stopAudio and stopVideo put their handles back to it.
   */
  private int audioHandle = -7;
  private int videoHandle = -7;
  private int videoTextureIndex = -1;
  private boolean videoReady = false;
  private boolean videoActive = false;
  private VideoPlayer video = null;
  private SoundPlayer audio = null;
  private byte state = STATE_IDLE;

  /**
   * True while a load is being tracked; once the status updaters clear it they stop rewriting the
   * text, even though state stays AUDIO or VIDEO.
   */
  private boolean mediaPending = false;

  private int movieWidth = 0;
  private int movieHeight= 0;
  private int offsetX= 0;
  private int offsetY= 0;

  //child components
  private DmglImage topLeftImage, topRightImage;
  private DmglImage bottomLeftImage, bottomRightImage;
  private DmglImage tvScreenImage, tvFrameImage;

  private DmglButton audioButton, videoButton;
  private DmglButton webButton, returnButton;
  private DmglButton addButton;
  /**
   * Texture indices read from the add button's slots 1 and 0 in createComponents, used to show
   * whether the product is already in the basket.
   */
  private int inCartTexture, addTexture;
  private DmglText detailText, nameText, descriptionText, statusText;

  //text info
  private String videoUrl, audioUrl, webUrl;
  /**
   * Number of button rows already placed by refreshProductInfo; each visible button pushes the
   * next one down one row.
   */
  private int rowIndex = 0;
  private String mediaStatusLabel, retailPriceLabel, yourPriceLabel;

  /**
   * Constructor
   */
  ProductInfoFrame(Renderer3 renderer,
                   ClientUiController session,
                   BasketAccess cart,
                   PanelManager panelManager,
                   MuseClientServer client){
    super(renderer, renderer.getFontRenderer(), renderer.mediaManager);

    this.renderer = renderer;
    this.cart = cart;
    navigator = PanelManager.getInstance();
    this.session = session;
    this.client = client;

    mediaStatusLabel = TextManager.translate("strList","MEDIA_LOAD_STATUS");
    retailPriceLabel = TextManager.translate("strList","RETAIL_PRICE");
    yourPriceLabel = TextManager.translate("strList","YOUR_PRICE");
  }

  /**
   * Configure the DmglFrame and load the XML
   */
  public void setupLayout(WidgetLoader loader){
    //initialize the frame
    super.initialize();

    // super.initialize runs on every call, but widgets are built and loaded only the first time;
    // initialized is set here, not in createComponents, so that method's own guard only takes
    // effect after the first setupLayout.
    if( !initialized ) createComponents(loader);

    initialized= true;
    resized();
  }

  public void createComponents(WidgetLoader loader){
    if(initialized)return;

    //construct the various child widget components
    topLeftImage = new DmglImage("Product Information Top Left Image", this);
    topRightImage = new DmglImage("Product Information Top Right Image", this);
    bottomLeftImage = new DmglImage("Product Information Bottom Left Image", this);
    bottomRightImage = new DmglImage("Product Information Bottom Right Image", this);
    tvScreenImage = new DmglImage("Product Information TV Screen Image", this);
    tvFrameImage = new DmglImage("Product Information TV Frame Image", this);

    detailText = new DmglText(this, "Product Information Detailed information");
    nameText = new DmglText(this, "Product Information Product Name");
    descriptionText = new DmglText(this, "Product Information Short Description");

    audioButton = new DmglButton(this, "Product Information Audio Button");
    videoButton = new DmglButton(this, "Product Information Video Button");
    webButton = new DmglButton(this, "Product Information Web Button");
    addButton = new DmglButton(this, "Product Information Add Button");
    returnButton = new DmglButton(this, "Product Information Return Button");
    statusText = new DmglText(this, "Product Information Status Button");

    try{
      //load the widget components
      loader.loadImage(topLeftImage);
      loader.loadImage(topRightImage);
      loader.loadImage(bottomLeftImage);
      loader.loadImage(bottomRightImage);
      loader.loadImage(tvScreenImage);
      loader.loadImage(tvFrameImage);

      loader.loadText(detailText);
      loader.loadText(nameText);
      loader.loadText(descriptionText);

      loader.loadButton(audioButton);
      loader.loadButton(videoButton);
      loader.loadButton(webButton);
      loader.loadButton(addButton);
      loader.loadButton(returnButton);

      loader.loadText(statusText);
    }catch(Exception e){
      Log.logFatalAndExit("XML error:"+e);
    }

    //tv screen texture that receives the video frames
    videoTextureIndex = tvScreenImage.getTextureIndex(0);

    //set the event handlers
    audioButton.setActionHandler(this);
    videoButton.setActionHandler(this);
    webButton.setActionHandler(this);
    addButton.setActionHandler(this);
    // Slot 1 holds the in-basket look and slot 0 the normal add look; refreshProductInfo chooses
    // between them.
    inCartTexture = addButton.getTextureIndex(1);
    addTexture = addButton.getTextureIndex(0);
    returnButton.setActionHandler(this);

    statusText.setWindowSize(
        statusText.getViewWidth(),
        statusText.getViewHeight());
  }

  /**
   * This will reposition the status text.
   */
  public void resized(){
    if( !initialized )return;
    // The status text lines up with the product name horizontally, and its vertical offset from
    // the bottom-left image scales with canvas width: an 800-wide canvas gives 0.05 * 800 = 40.
    statusText.setLocation( nameText.getLocX(),
                            bottomLeftImage.getLocY()+ renderer.getWindow().getCanvasWidth()*0.05f );
  }

  public void processKey( int keyCode ){
    switch( keyCode ){
      case 27: closeDetails(); break;
      default: dispatchKeyboard(keyCode);
    }
  }

  /**
   * Reformat and reset the display of the product info.
   */
  protected void refreshProductInfo(){
    // product must be set and be a Purchasable; the string is read as eight '|'-separated fields
    // in order: name, short description, detail text, retail price, your price, video URL, audio
    // URL, web URL.
    String theText = ((Purchasable)product).getProductData();

    detailText.clear();
    nameText.clear();
    descriptionText.clear();
    rowIndex = 0;

    CharDelimitedTokens cdt = new CharDelimitedTokens(theText,'|');

    nameText.setText(cdt.nextToken());
    descriptionText.setText(cdt.nextToken());

    String detailText1_1 = cdt.nextToken();
    String detailText1_2 = cdt.nextToken();
    String detailText1_3 = cdt.nextToken();

    videoUrl=cdt.nextToken();
    audioUrl= cdt.nextToken();
    webUrl= cdt.nextToken();

    // Prices are parsed as floats and formatted with the default locale's currency format; when
    // both price fields are the same string only the retail price is shown, otherwise both lines
    // appear.
    if(detailText1_2.equals(detailText1_3)){
      String mesg = detailText1_1+"\n\n"+retailPriceLabel+
        NumberFormat.getCurrencyInstance().format(Float.parseFloat(detailText1_2));
      detailText.setText(mesg);
    }
    else{
      String mesg = detailText1_1+"\n\n"+retailPriceLabel+
        NumberFormat.getCurrencyInstance().format(Float.parseFloat(detailText1_2))+"\n"+
        yourPriceLabel+
        NumberFormat.getCurrencyInstance().format(Float.parseFloat(detailText1_3));
      detailText.setText(mesg);
    }

    //show or hide the 'add item to cart' button
    if(((Purchasable)product).isPurchasable()){
      String productCode = ((Purchasable)product).getProductCode();
      // A quantity above zero for the product code shows the in-basket texture.
      if(cart.getQuantity(productCode) > 0){
        addButton.setTexture(0, inCartTexture);
      }else{
        addButton.setTexture(0, addTexture);
      }
      addButton.setLocation(0.13f, 0.495f - rowIndex*0.079f, (byte) 1);
      rowIndex++;
      addButton.setVisible(true);
    }else{
      addButton.setVisible(false);
    }

    // An empty URL hides its button and leaves the row free for the next one.
    if(audioUrl.equals(""))
      audioButton.setVisible( false );
    else{
      //display the audio button and increase the row index
      audioButton.setLocation(0.13f, 0.495f - rowIndex*0.079f, (byte) 1);
      rowIndex++;
      audioButton.setVisible( true );
    }

    if(videoUrl.equals(""))
      videoButton.setVisible( false );
    else{
      //display the video button and increase the row index
      videoButton.setLocation(.13f, 0.495f - rowIndex*0.079f, (byte) 1);
      rowIndex++;
      videoButton.setVisible( true );
    }

    if(webUrl.equals(""))
      webButton.setVisible( false );
    else{
      //display the web button and increase the row index
      webButton.setLocation(0.13f, 0.495f - rowIndex*0.079f, (byte) 1);
      rowIndex++;
      webButton.setVisible( true );
    }

    //place the return button in the next row
    returnButton.setLocation(0.13f,  0.495f - rowIndex*0.079f, (byte) 1);
  }


  /**
   * Repaint
   */
  public void repaint(){
    draw( TimeKeeper.getRawTime() );

    //update state
    switch( state ){
      // Audio state only polls load progress; video state also pushes frames, after the status
      // check so the frame upload sees videoReady set on the same repaint.
      case STATE_AUDIO:
        updateAudioStatus();
        break;
      case STATE_VIDEO:
        updateVideoStatus();
        updateVideoFrame();
        break;
      case STATE_IDLE:
        break;
    }
  }

  /**
   * Handles the panel's button actions.
   */
  public void processAction( int actionId, Object source ){
    if( source instanceof DmglButton ){
      DmglButton src= (DmglButton) source;

      // Separate from the else-if chain below: adding to the basket swaps the button to its slot-1
      // texture straight away, without waiting for refreshProductInfo.
      if( src == addButton && actionId==0 ){
        cart.addToBasket(product);
        addButton.setTexture(0, addButton.getTextureIndex(1));
      }
      if( src == returnButton && actionId==0 ){
        closeDetails();
      }
      else if( src == videoButton && actionId==0 ){
        // Turning video off only stops it. The handle stays open until video is turned on again
        // or closeDetails runs.
        if(videoActive){
          setVideoActive( false );
        }else{
          setAudioActive( false );
          stopVideo();
          startVideo();
        }
      }
      else if( src == webButton && actionId==0 ){
        // Both media are stopped before the URL query; the URL is shown only when it is non-empty.
        setVideoActive( false );
        setAudioActive( false );
        queryProduct2("url");
        if(!webUrl.equals("")){
          session.getPlayerPanel().setStatusLine(webUrl,false);
        }
      }
      else if( src == audioButton && actionId==0 ){
        // Starting or stopping audio always stops video first, so only one media type plays at a
        // time.
        setVideoActive( false );
        if( audioActive ){
          setAudioActive( false );
        }else{
          // The sound is loaded on first use and kept; later presses reuse the open handle until
          // closeDetails releases it through stopAudio.
          if(audioHandle == -7){
            queryProduct2("audio");
            audioHandle = renderer.mediaManager.loadSoundWithType(
                audioUrl, (byte) 3, true );
            renderer.mediaManager.setSoundGain(audioHandle, 1.0f);
            renderer.mediaManager.muteSound2(audioHandle, false);
            audio = renderer.mediaManager.getSound(audioHandle);
          }
          setAudioActive( true );
        }
      }
    }
  }

  /**
   * Close the details panel
   */
  private void closeDetails(){
    // Both handles are closed and the status and state reset before the text widgets hidden by
    // video mode are restored, so the next product opens in text view.
    stopVideo();
    stopAudio();
    statusText.setVisible(false);
    mediaPending = false;
    state = STATE_IDLE;

    detailText.setVisible(true);
    descriptionText.setVisible(true);

    navigator.closePanel(this);
    navigator.returnTo3DWorld();
  }

  /**
   * video controls
   */
  private void setVideoActive( boolean active ){
    // Video mode hides the detail and description text so the TV frame and screen take their
    // place; mediaPending starts the progress polling in updateVideoStatus.
    if(active){
      detailText.setVisible(false);
      descriptionText.setVisible(false);
      state = STATE_VIDEO;
      tvFrameImage.setVisible(true);
      tvScreenImage.setVisible(true);
      statusText.setVisible(true);
      mediaPending = true;
      videoActive = true;
    }else{
      state = STATE_IDLE;
      // Stops playback without closing the handle.
      renderer.mediaManager.stopVideo(videoHandle);
      tvScreenImage.setVisible(false);
      tvFrameImage.setVisible(false);
      statusText.setVisible(false);
      mediaPending = false;
      videoActive = false;

      descriptionText.setVisible(true);
      detailText.setVisible(true);
    }
  }

  /**
   * stop and close video
   */
  private void stopVideo(){
    renderer.mediaManager.closeVideo2(videoHandle);
    videoReady = false;
    videoActive = false;
    videoHandle = -7;
    tvScreenImage.setVisible(false);
    tvFrameImage.setVisible(false);
    renderer.mediaManager.setAudioConfig(videoTextureIndex);
  }

  /**
   * audio controls
   */
  private void setAudioActive( boolean active ){
    if(active){
      state = STATE_AUDIO;
      statusText.setVisible(true);
      mediaPending = true;
      audioActive = true;
    }else{
      state = STATE_IDLE;
      renderer.mediaManager.stopSound2(audioHandle);
      statusText.setVisible(false);
      mediaPending = false;
      audioActive = false;
    }
  }

  /**
   * stop and close audio
   */
  private void stopAudio(){
    renderer.mediaManager.closeSound2(audioHandle);
    audioActive = false;
    audioHandle = -7;
  }

  /**
   * Starts the video playback
   */
  private void startVideo(){
    // Video is requested at 160 by 120.
    int[] videoSize = { 160, 120 };

    videoHandle = renderer.mediaManager.loadVideoWithListener( videoUrl, videoSize, this );
    // A negative handle skips player setup but still enters video mode, so updateVideoStatus shows
    // the not-enabled message for -6 or the no-media message otherwise.
    if( videoHandle >= 0 ){
      queryProduct2("video");
      renderer.mediaManager.muteVideo(videoHandle, false);
      renderer.mediaManager.setVideoGain(videoHandle, 1.0f);
      video = renderer.mediaManager.getVideo( videoHandle );
      video.setVideoVisible(true);
      movieWidth = video.getMovieWidth();
      movieHeight = video.getMovieHeight();
      // Centres the movie in a 256-wide square; a 160x120 movie gives offsets 48 and 68.
      offsetX = (256-movieWidth)/2;
      offsetY = (256-movieHeight)/2;
    }
    setVideoActive( true );
  }

  /**
   * After the video is open, this updates the status label
   */
  private void updateVideoStatus(){
    if( mediaPending ){
      //check that video playback has been allowed
      if( videoHandle == -6 ){
        String msg = TextManager.translate("strList","VIDEO_PLAYBACK_NOT_ENABLED");
        mediaPending = false;
        statusText.setText( msg );
      }
      else if( videoHandle >= 0 && video.getMediaLoadProgress() != -7 ){
        int percentAvailable= video.getMediaLoadProgress();
        statusText.setText( mediaStatusLabel + Integer.toString(percentAvailable) +"%" );
        if( percentAvailable== 100 ){
          renderer.mediaManager.playVideoLooped( videoHandle, true);
          videoReady = true;
          mediaPending = false;
          statusText.setVisible( false );
        }
      } else {
        String msg = TextManager.translate("strList","NO_MEDIA_AVAILABLE");
        mediaPending = false;
        statusText.setText( msg );
      }
    }
  }

  private void updateAudioStatus(){
    if( mediaPending ){
      //check that sound playback has been allowed
      if( audioHandle == -6 ){
        String msg = TextManager.translate("strList","SOUND_PLAYBACK_NOT_ENABLED");
        mediaPending = false;
        statusText.setText( msg );
      }
      else if( audioHandle >= 0 && audio.getMediaLoadProgress() != -7) {
        int percentAvailable= audio.getMediaLoadProgress();
        statusText.setText( mediaStatusLabel + Integer.toString(percentAvailable) +"%" );
        if( percentAvailable == 100 ){
          renderer.mediaManager.playSoundLooped( audioHandle, true);
          mediaPending = false;
          statusText.setVisible( false );
        }
      } else {
        String msg = TextManager.translate("strList","NO_MEDIA_AVAILABLE");
        mediaPending = false;
        statusText.setText( msg );
      }
    }
  }

  /**
   * Update 3D texture with video data.
   */
  private void updateVideoFrame(){
    // Copies a frame only after playback has started and a new frame has arrived, writing a
    // movieWidth by movieHeight block at the centring offsets into the TV screen texture.
    if( videoReady )
      if( video.isLoaded() && video.newFrameArrived() ){
        renderer.getWindow().bindTexture( 3553, videoTextureIndex );
        renderer.getWindow().texSubImage(
            3553, 0, offsetX, offsetY,
            movieWidth, movieHeight,
            6407, 5121,
            renderer.mediaManager.getVideoBytes( videoHandle ) );
      }
  }

  /**
   * Sends a query to the product.
   */
  private void queryProduct2(String query){
    ((Purchasable)product).queryProduct(query);
  }


  /**
   * Set the product information
   */
  final void setProduct(Entity e){
    // Only stores the entity; refreshProductInfo must be called afterwards to update the widgets,
    // and it casts the entity to Purchasable.
    product = e;
  }

  /**
   * Called when initialized already has been called, but the media initializer
   * needs to be called.
   */
  public void initializeMedia(){
    // Only a frame that was in video mode reloads its video; idle and audio states do nothing
    // here.
    if(state == STATE_VIDEO){
      startVideo();
    }
  }
}
