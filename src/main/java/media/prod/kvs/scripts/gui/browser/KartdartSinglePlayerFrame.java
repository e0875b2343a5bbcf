/*
 * Runs the single-player setup menu, where the player picks the opponent count (1 to 7), the frag
 * count (3 to 5) and a track (1 to 3, wrapping round) with plus, minus and arrow buttons.
 * initialize loads the XML layout, looks up every widget by name, hides the scroll overlay images
 * and sets the starting values, so it must run before any other method. processAction sends button
 * events to the setters, which update the labels and deactivate a button at a bound. Each draw
 * call advances a three-second cycle that animates the scroll pair of the focused active button.
 * doOkAction writes the choices into a property namespace and hands the locale to the character
 * panel or the kart selection panel.
 */
package media.prod.kvs.scripts.gui.browser;

import media.prod.kvs.scripts.generic.KvsGameProperties;

import muse.client.ClientScriptController;
import muse.client.panel.PanelManager;
import muse.client.panel.WidgetLoader;
import muse.client.protocol.ProtocolCodes;
import muse.texture.RenderApi;
import muse.util.Color2;
import muse.util.MediaLocation;
import muse.util.Point4;
import muse.util.PropertiesManager;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;
import muse.util.dmgl.DmglWidget;

public class KartdartSinglePlayerFrame extends NavigationMenuFrame implements ProtocolCodes{

    private ClientScriptController clientController;
    private static final int STATE_INITIAL = 0;

    /**
     * Both colours share one RGB value and differ only in alpha (1 against 0.5); the set*Enabled
     * methods apply them to a button and its images to show whether it is active.
     */
    private static final Color2 activeColor = new Color2 ( .32f, .21f, .72f, 1f );
    private static final Color2 inactiveColor = new Color2 ( .32f, .21f, .72f, .5f );
    /**
     * Button ids go to the inherited setButtonActive and select the widget group in scrollButton;
     * scrollButton throws for any other id.
     */
    public static final int BUTTON_OPPONENTS_PLUS = 0;
    public static final int BUTTON_OPPONENTS_MINUS = 1;
    public static final int BUTTON_FRAGS_PLUS = 2;
    public static final int BUTTON_FRAGS_MINUS = 3;
    public static final int BUTTON_TRACK_PLUS = 4;
    public static final int BUTTON_TRACK_MINUS = 5;
    /**
     * setOpponentCount and setFragCount store values without clamping; they only deactivate the
     * button that would move past these bounds.
     */
    private static final int MIN_OPPONENTS = 1;
    private static final int MAX_OPPONENTS = 7;
    private static final int MIN_FRAGS = 3;
    private static final int MAX_FRAGS = 5;
    /**
     * Track numbers wrap: setTrack maps anything above MAX_TRACK to MIN_TRACK and anything below
     * MIN_TRACK to MAX_TRACK.
     */
    private static final int MIN_TRACK = 1;
    private static final int MAX_TRACK = 3;
    private static final int DEFAULT_TRACK_STEP = 1;
    private static final int FRAME_LIMIT = 4;

    /**
     * Set by setTrack and overwritten by setLocale; doOkAction passes both on to the next panel.
     */
    private String localeName;
    private String localeId;

    private int opponentCount = MIN_OPPONENTS;
    private int fragCount = MIN_FRAGS;
    private int trackNumber = MIN_TRACK;

    private DmglButton opponentsPlusButton;
    private DmglImage opponentsPlusImage;
    private DmglButton opponentsMinusButton;
    private DmglImage opponentsMinusImage;
    private DmglLabel opponentsLabel;
    private DmglButton spareButton;
    private DmglButton fragsPlusButton;
    private DmglImage fragsPlusImage;
    private DmglButton fragsMinusButton;
    private DmglImage fragsMinusImage;
    private DmglLabel fragsLabel;
    private DmglButton trackRightButton;
    private DmglButton trackLeftButton;
    private DmglLabel trackNameLabel;
    private DmglLabel titleLabel;
    private DmglLabel opponentsTitleLabel;
    private DmglLabel conditionsLabel;

    /**
     * Each button has a static image, shown while idle, and two scroll images that scrollButton
     * resizes side by side to animate it.
     */
    private DmglImage fragsPlusStatic;
    private DmglImage fragsPlusScroll01;
    private DmglImage fragsPlusScroll02;
    private DmglImage fragsMinusStatic;
    private DmglImage fragsMinusScroll01;
    private DmglImage fragsMinusScroll02;
    private DmglImage opponentsPlusStatic;
    private DmglImage opponentsPlusScroll01;
    private DmglImage opponentsPlusScroll02;
    private DmglImage opponentsMinusStatic;
    private DmglImage opponentsMinusScroll01;
    private DmglImage opponentsMinusScroll02;

    private DmglLabel selectTrackLabel;

    private DmglImage trackRightStatic;
    private DmglImage trackRightScroll01;
    private DmglImage trackRightScroll02;
    private DmglImage trackLeftStatic;
    private DmglImage trackLeftScroll01;
    private DmglImage trackLeftScroll02;

    /**
     * startTime2 holds the sentinel until the first draw call stores that frame's time as the
     * start of the cycle.
     */
    private static final long NO_TIME2 = -1l;
    private static final long CYCLE_MS = 3000l;
    private long startTime2 = NO_TIME2;

    /**
     * Captured once in initialize from opponentsPlusScroll01 and used by scrollButton for every
     * button's scroll pair; in texCoords4, indices 0 and 2 are read as horizontal start and end,
     * and 1 and 3 are passed through unchanged.
     */
    private int scrollWidth;
    private float scrollTexStart;
    private float scrollTexEnd;
    /**
     * A reusable scratch buffer for texture coordinate reads, so drawing allocates no new arrays.
     */
    private float[] texCoords4 = new float[4];
    
    /** Creates a new instance of KartdartSinglePlayerFrame */
    public KartdartSinglePlayerFrame(ClientScriptController clientController) {
        super(clientController);
        // Kept for message lookup (getMessage) and for fetching the CharacterPanel and KartPanel
        // scripts.
        this.clientController = clientController;
    }

    public void initialize(){
        // The layout is loaded before super.initialize and before the getWidget lookups below,
        // which find widgets by their names in this XML.
        new WidgetLoader().loadFrame(this, "/scripts/gui/browser/KartdartSinglePlayer.xml");
        super.initialize();
        opponentsLabel = (DmglLabel) getWidget("opponents_number");
        fragsLabel = (DmglLabel) getWidget("frags_number");
       
        opponentsPlusButton = (DmglButton) getWidget( "opponents_+button" );
        opponentsPlusImage = (DmglImage) getWidget( "opponents_+" );
        opponentsMinusButton = (DmglButton) getWidget( "opponents_-button" );
        opponentsMinusImage = (DmglImage) getWidget( "opponents_-" );
        fragsPlusButton = (DmglButton) getWidget( "frags_+button" );
        fragsPlusImage = (DmglImage) getWidget( "frags_+" );
        fragsMinusButton = (DmglButton) getWidget( "frags_-button" );
        fragsMinusImage = (DmglImage) getWidget( "frags_-" );
        trackRightButton = (DmglButton) getWidget( "track_right_btn" );
        trackLeftButton = (DmglButton) getWidget("track_left_btn");
        trackNameLabel = (DmglLabel) getWidget( "Track name" );
        titleLabel = (DmglLabel) getWidget( "label_title" );
        opponentsTitleLabel = (DmglLabel) getWidget( "label_opponents" );
        conditionsLabel = (DmglLabel) getWidget( "label_conditions" );
        
        fragsPlusStatic = (DmglImage)getWidget("frags_+button_static");
        fragsPlusScroll01 = (DmglImage)getWidget("frags_+button_scroll_01");
        fragsPlusScroll02 = (DmglImage)getWidget("frags_+button_scroll_02");
        fragsMinusStatic = (DmglImage)getWidget("frags_-button_static");
        fragsMinusScroll01 = (DmglImage)getWidget("frags_-button_scroll_01");
        fragsMinusScroll02 = (DmglImage)getWidget("frags_-button_scroll_02");
        opponentsPlusStatic = (DmglImage)getWidget("opponents_+button_static");
        opponentsPlusScroll01 = (DmglImage)getWidget("opponents_+button_scroll_01");
        opponentsPlusScroll02 = (DmglImage)getWidget("opponents_+button_scroll_02");
        opponentsMinusStatic = (DmglImage)getWidget("opponents_-button_static");
        opponentsMinusScroll01 = (DmglImage)getWidget("opponents_-button_scroll_01");
        opponentsMinusScroll02 = (DmglImage)getWidget("opponents_-button_scroll_02");
        
        selectTrackLabel = (DmglLabel)getWidget("Select track");
        trackRightStatic = (DmglImage)getWidget("track_right_btn_static");
        trackRightScroll01 = (DmglImage)getWidget("track_right_btn_scroll_01");
        trackRightScroll02 = (DmglImage)getWidget("track_right_btn_scroll_02");
        trackLeftStatic = (DmglImage)getWidget("track_left_btn_static");
        trackLeftScroll01 = (DmglImage)getWidget("track_left_btn_scroll_01");
        trackLeftScroll02 = (DmglImage)getWidget("track_left_btn_scroll_02");
        
        // Scroll images stay hidden until scrollButton shows them for a focused active button.
        fragsPlusScroll01.setVisible(false);
        fragsMinusScroll01.setVisible(false);
        fragsPlusScroll02.setVisible(false);
        fragsMinusScroll02.setVisible(false);
        opponentsPlusScroll01.setVisible(false);
        opponentsMinusScroll01.setVisible(false);
        opponentsPlusScroll02.setVisible(false);
        opponentsMinusScroll02.setVisible(false);
        trackRightScroll01.setVisible(false);
        trackLeftScroll01.setVisible(false);
        trackRightScroll02.setVisible(false);
        trackLeftScroll02.setVisible(false);
        
        // alignWidget2 changes only widgets whose alignment is 0.
        alignWidget2(fragsPlusScroll01);
        alignWidget2(fragsMinusScroll01);
        alignWidget2(opponentsPlusScroll01);
        alignWidget2(opponentsMinusScroll01);
        alignWidget2(trackRightScroll01);
        alignWidget2(trackLeftScroll01);
        alignWidget2(fragsPlusScroll02);
        alignWidget2(fragsMinusScroll02);
        alignWidget2(opponentsPlusScroll02);
        alignWidget2(opponentsMinusScroll02);
        alignWidget2(trackRightScroll02);
        alignWidget2(trackLeftScroll02);
        
        // The text loaded from the XML is used as a message key and replaced with the localized
        // string.
        titleLabel.setText(clientController.getMessage(titleLabel.getText()));
        opponentsTitleLabel.setText(clientController.getMessage(opponentsTitleLabel.getText()));
        conditionsLabel.setText(clientController.getMessage(conditionsLabel.getText()));
        selectTrackLabel.setText(clientController.getMessage(selectTrackLabel.getText()));
        
        // These calls set the labels and button states; setTrack also sets localeName to
        // "supermarket_01" and localeId to "5" for track 1.
        setOpponentCount(MIN_OPPONENTS);
        setFragCount(MIN_FRAGS);
        setTrack(trackNumber);
        
        // The full width and the texture start and end of one scroll image serve as the reference
        // for every scrollButton call.
        scrollWidth = opponentsPlusScroll01.getScaledWidth();
        opponentsPlusScroll01.getTextureCoordinates(texCoords4);
        scrollTexStart = texCoords4[0];
        scrollTexEnd = texCoords4[2];
    }

    /**
     * Sets the active flags through the inherited setButtonActive each time the frame is shown,
     * then plays the open sound.
     */
    public void displayed() { 
        setButtonActive(BUTTON_FRAGS_MINUS, true);
        setButtonActive(BUTTON_FRAGS_PLUS, false);
        setButtonActive(BUTTON_OPPONENTS_PLUS, true);
        setButtonActive(BUTTON_OPPONENTS_MINUS, true);
        playOpenSound();
    }

    public void processKey(int key){

        // Every key code other than these two is ignored.
        switch ( key ) {
            // enter
            case 13:
                doOkAction();
                break;
            // escape
            case 27:
                doBackAction();
                break;
            default:
                break;
        }
    }

    /**
     * The superclass handles the event first. For a button, code 3 hides its static image so the
     * scroll animation can show, code 2 restores the static image and hides the scroll pair, and
     * code 0 steps the matching value by one.
     */
    public void processAction( int event, Object obj) {
        super.processAction(event, obj);
        if(obj instanceof DmglButton){
            DmglButton button = (DmglButton)obj;
            if(event == 3){
                hideButtonStatic(button);
            }
            else if(event == 2){
                showButtonStatic(button);
            }
            else if(event == 0){
                if(button == opponentsPlusButton){
                    setOpponentCount(opponentCount + 1);
                }
                else if(button == opponentsMinusButton){
                    setOpponentCount(opponentCount - 1);
                }
                else if(button == fragsPlusButton){
                    setFragCount(fragCount + 1);
                }
                else if(button == fragsMinusButton){
                    setFragCount(fragCount - 1);
                }
                else if(button == trackRightButton){
                    // Example: at track 3, setTrack(4) wraps round to track 1.
                    setTrack(trackNumber + 1);
                }
                else if(button == trackLeftButton){
                    setTrack(trackNumber - 1);
                }
            }
        }
    }
    
    protected void doOkAction() {
        // addNamespace supplies default values for the namespace; the two setProperty calls then
        // overwrite the bot count and the limit, so 3 opponents and 4 frags store "3" and "4".
        PropertiesManager.addNamespace("kvs_game_properties", "Trimorph/server/kvs_game.cfg", new String[]{"_gameType", "FRAG", "_numBots", "0", "_gameTypeLimit", "500"});
        PropertiesManager.setProperty("kvs_game_properties", "_numBots", "" + opponentCount);
        PropertiesManager.setProperty("kvs_game_properties", "_gameTypeLimit", "" + fragCount);

        String currentPlayer = PropertiesManager.getStringProperty("client", "currentPlayer");
        // A missing or empty current player, or a missing character or voice pack tag, sends the
        // user to the character panel; otherwise the buttons are deactivated and the kart
        // selection panel opens. The locale goes to that panel's script in both cases.
        if(currentPlayer == null || currentPlayer.equalsIgnoreCase("") || !KvsGameProperties.getInstance().hasCharacterTag() || !KvsGameProperties.getInstance().hasVoicePackTag()){
            PanelManager.getInstance().closePanel(this);
            CharacterPanel characterPanel = (CharacterPanel)clientController.getScript("CharacterPanel");
            characterPanel.setLocale(localeName, localeId, true);
            PanelManager.getInstance().showPanel("character panel");
        }
        else{
            setButtonActive(BUTTON_OPPONENTS_PLUS, false);
            setButtonActive(BUTTON_OPPONENTS_MINUS, false);
            setButtonActive(BUTTON_FRAGS_MINUS, false);
            setButtonActive(BUTTON_FRAGS_PLUS, false);
            KartPanel kartPanel = (KartPanel)clientController.getScript("KartPanel");
            kartPanel.setLocale(localeName, localeId, true, false, null);
            PanelManager.getInstance().closePanel(this);
            PanelManager.getInstance().showPanel("KartSelection");
        }
    }

    /**
     * Maps the locale name to a display index: "wasteball" gives 0, any name starting with
     * "supermarket" gives 1 (so "supermarket_02" does too), "cemetery" gives 2, and anything else
     * gives -1. The index goes to the inherited showLocation. The local trackNumber shadows the
     * field, so the selected track is unchanged while localeName and localeId are replaced.
     */
    public void setLocale(String localeName, String localeId){
        int trackNumber = -1;
        if(localeName.equals("wasteball")){
            trackNumber = 0;
        }
        else if(localeName.startsWith("supermarket")){
            trackNumber = 1;
        }
        else if(localeName.equals("cemetery")){
            trackNumber = 2;
        }
        showLocation(trackNumber);
        this.localeName = localeName;
        this.localeId = localeId;
    }

    protected void doBackAction() {
        // Closes this panel and reopens the "gamestart" panel.
        PanelManager.getInstance().closePanel(this);
        PanelManager.getInstance().showPanel("gamestart");
        playOpenSound();
    }

    /**
     * Only the static image is hidden; the scroll pair becomes visible on the next draw, when
     * scrollButton runs for the focused active button.
     */
    private void hideButtonStatic(DmglButton button){
        if(button == opponentsPlusButton){
            opponentsPlusStatic.setVisible(false);
        }
        else if(button == opponentsMinusButton){
            opponentsMinusStatic.setVisible(false);
        }
        else if(button == fragsPlusButton){
            fragsPlusStatic.setVisible(false);
        }
        else if(button == fragsMinusButton){
            fragsMinusStatic.setVisible(false);
        }
        else if(button == trackRightButton){
            trackRightStatic.setVisible(false);
        }
        else if(button == trackLeftButton){
            trackLeftStatic.setVisible(false);
        }
    }
    
    /**
     * Restores the idle look, with the static image visible and both scroll images hidden.
     */
    private void showButtonStatic(DmglButton button){
        if(button == opponentsPlusButton){
            opponentsPlusStatic.setVisible(true);
            opponentsPlusScroll01.setVisible(false);
            opponentsPlusScroll02.setVisible(false);
        }
        else if(button == opponentsMinusButton){
            opponentsMinusStatic.setVisible(true);
            opponentsMinusScroll01.setVisible(false);
            opponentsMinusScroll02.setVisible(false);
        }
        else if(button == fragsPlusButton){
            fragsPlusStatic.setVisible(true);
            fragsPlusScroll01.setVisible(false);
            fragsPlusScroll02.setVisible(false);
        }
        else if(button == fragsMinusButton){
            fragsMinusStatic.setVisible(true);
            fragsMinusScroll01.setVisible(false);
            fragsMinusScroll02.setVisible(false);
        }
        else if(button == trackRightButton){
            trackRightStatic.setVisible(true);
            trackRightScroll01.setVisible(false);
            trackRightScroll02.setVisible(false);
        }
        else if(button == trackLeftButton){
            trackLeftStatic.setVisible(true);
            trackLeftScroll01.setVisible(false);
            trackLeftScroll02.setVisible(false);
        }
    }
    
    public void draw(long time) {
        // The superclass draws first, and the animation then updates the scroll images for this
        // frame.
        super.draw(time);
        updateAnimation2(time);
    }
    
    private void updateAnimation2(long atime) {
        if (startTime2==NO_TIME2) {
            startTime2 = atime;
        }
        // Normalize the time count down so it is less than one cycle time
        while (atime - startTime2 > CYCLE_MS) {
            startTime2 += CYCLE_MS;
        }        
        float progress = (atime - startTime2) / (float)CYCLE_MS;

        // Only the first focused active button in this order is animated on each frame.
        if(opponentsPlusButton.isFocused() && opponentsPlusButton.isActive()) {
            scrollButton(KartdartSinglePlayerFrame.BUTTON_OPPONENTS_PLUS, progress);
        }
        else if(opponentsMinusButton.isFocused() && opponentsMinusButton.isActive()) {
            scrollButton(KartdartSinglePlayerFrame.BUTTON_OPPONENTS_MINUS, progress);
        }
        else if(fragsPlusButton.isFocused() && fragsPlusButton.isActive()) {
            scrollButton(KartdartSinglePlayerFrame.BUTTON_FRAGS_PLUS, progress);
        }
        else if(fragsMinusButton.isFocused() && fragsMinusButton.isActive()) {
            scrollButton(KartdartSinglePlayerFrame.BUTTON_FRAGS_MINUS, progress);
        }
        else if(trackLeftButton.isFocused() && trackLeftButton.isActive()) {
            scrollButton(KartdartSinglePlayerFrame.BUTTON_TRACK_MINUS, progress);
        }
        else if(trackRightButton.isFocused() && trackRightButton.isActive()) {
            scrollButton(KartdartSinglePlayerFrame.BUTTON_TRACK_PLUS, progress);
        }
    }

    private void scrollButton(int button, float progress) {
        DmglImage scroll01, scroll02;
        switch(button){
            case KartdartSinglePlayerFrame.BUTTON_OPPONENTS_PLUS:
                scroll01 = opponentsPlusScroll01;
                scroll02 = opponentsPlusScroll02;
                break;
            case KartdartSinglePlayerFrame.BUTTON_OPPONENTS_MINUS:
                scroll01 = opponentsMinusScroll01;
                scroll02 = opponentsMinusScroll02;
                break;
            case KartdartSinglePlayerFrame.BUTTON_FRAGS_PLUS:
                scroll01 = fragsPlusScroll01;
                scroll02 = fragsPlusScroll02;
                break;
            case KartdartSinglePlayerFrame.BUTTON_FRAGS_MINUS:
                scroll01 = fragsMinusScroll01;
                scroll02 = fragsMinusScroll02;
                break;
            case KartdartSinglePlayerFrame.BUTTON_TRACK_PLUS:
                scroll01 = trackRightScroll01;
                scroll02 = trackRightScroll02;
                break;
            case KartdartSinglePlayerFrame.BUTTON_TRACK_MINUS:
                scroll01 = trackLeftScroll01;
                scroll02 = trackLeftScroll02;
                break;
            default:
                throw new IllegalStateException("Unknown button");
        }
        // Splits the full width between the two images. Example: with scrollWidth 40 and progress
        // 0.25, scroll01 is 10 wide and scroll02 is 30 wide.
        int maxWidth = scrollWidth;  
        int maxHeight = scroll01.getScaledHeight();
        int newWidth = Math.round(progress * maxWidth);
        int newWidth02 = maxWidth - newWidth;
        
        scroll01.setVisible(true);
        scroll02.setVisible(true);
        scroll01.setForeground(1f, 1f, 1f, 1f);
        scroll01.setBackground(1f, 1f, 1f, 1f);
        scroll02.setForeground(1f, 1f, 1f, 1f);
        scroll02.setBackground(1f, 1f, 1f, 1f);
        // Example: with scrollTexEnd 1, scrollTexStart 0 and progress 0.25, texEnd01 is 0.25 and
        // texEnd02 is 0.75, so scroll01 gets horizontal values 0.75 and 0.25, and scroll02 keeps
        // its start and gets 0.75.
        float texEnd01 = scrollTexEnd * progress;
        float texEnd02 = scrollTexEnd - texEnd01;
        int off = 0;
        // When RenderApi does not support API 1, scroll02 is made one pixel shorter and placed one
        // pixel further left.
        if(!RenderApi.supportsApi(1)){
            off = 1;
        }
        scroll01.setSize(newWidth, maxHeight);
        scroll02.setSize(newWidth02, maxHeight - off);
        
        // scroll02 is placed right after scroll01's current width, at the same y and z, so the
        // pair spans scrollWidth.
        scroll02.setLocation(scroll01.getLocX() + newWidth - off, scroll01.getLocY(), scroll01.getLocZ());
        scroll01.getTextureCoordinates(texCoords4);
        scroll01.setTextureCoordinates(scrollTexStart + texEnd02, texCoords4[1], texEnd01, texCoords4[3]);
        scroll02.getTextureCoordinates(texCoords4);
        scroll02.setTextureCoordinates(texCoords4[0], texCoords4[1], texEnd02, texCoords4[3]);
    }
    
    private void alignWidget2(DmglWidget w) {
        // Widgets that already have a non-zero alignment are left alone; otherwise the alignment
        // becomes 1 and the same location is set again after the change.
        if (w.getAlignment() == 0) {
            w.setAlignment((byte) 1);
            Point4 l = w.getLocation();
            w.setLocation(l.x, l.y, l.z);
        }
    }

    private void playOpenSound(){
        String soundPath = MediaLocation.getMediaDir() + "/sounds/";
        if(soundPath == null){
            return;
        }
        String openingSound =  "common/new_window_opens.wav";
        // Loads the window-open sound on each call, sets its gain to 1 and plays it once, since
        // the looped flag is false.
        int id = PanelManager.getInstance().getClientContext().getRenderSettings().loadSoundWithType( openingSound, (byte) 3, true );
        PanelManager.getInstance().getClientContext().getRenderSettings().setSoundGain(id, 1f);
        PanelManager.getInstance().getClientContext().getRenderSettings().playSoundLooped(id, false);
    }

    /**
     * The label shows the raw value. Example: a count of 7 makes minus active and plus inactive, a
     * count of 1 does the reverse, and 2 to 6 keep both active.
     */
    private void setOpponentCount(int count){
        opponentCount = count;
        opponentsLabel.setText(opponentCount + "");
        if(count <= MIN_OPPONENTS){
            setOpponentsMinusEnabled(false);
            setOpponentsPlusEnabled(true);
        }
        else if(count >= MAX_OPPONENTS){
            setOpponentsMinusEnabled(true);
            setOpponentsPlusEnabled(false);
        }
        else{
            setOpponentsMinusEnabled(true);
            setOpponentsPlusEnabled(true);
        }
    }

    /**
     * The same logic as setOpponentCount over 3 to 5: a count of 3 makes minus inactive, and 5
     * makes plus inactive.
     */
    private void setFragCount(int count){
        fragCount = count;
        fragsLabel.setText(fragCount + "");
        if(count <= MIN_FRAGS){
            setFragsMinusEnabled(false);
            setFragsPlusEnabled(true);
        }
        else if(count >= MAX_FRAGS){
            setFragsMinusEnabled(true);
            setFragsPlusEnabled(false);
        }
        else{
            setFragsMinusEnabled(true);
            setFragsPlusEnabled(true);
        }
    }

    /**
     * Example: num 2 gives the message key "MENU_SINGLEPLAYER_TRACK_02", the locale name
     * "supermarket_02" and the locale id "6", so tracks 1 to 3 map to ids 5 to 7. num 0 wraps to
     * 3.
     */
    private void setTrack(int num){
        if(num > MAX_TRACK){
            trackNumber = MIN_TRACK;
        }
        else if(num < MIN_TRACK){
            trackNumber = MAX_TRACK;
        }
        else{
            trackNumber = num;
        }
        trackNameLabel.setText(this.clientController.getMessage("MENU_SINGLEPLAYER_TRACK_0" + trackNumber));
        localeName = "supermarket_0" + trackNumber;
        localeId = (4 + trackNumber) + "";
    }

    /**
     * Colours the button, its static image and its icon. Disabling also shows the static image and
     * hides the scroll pair, so no partly drawn animation frame is left on a button that
     * updateAnimation2 will no longer animate.
     */
    private void setOpponentsMinusEnabled(boolean enabled){
        Color2 color = enabled ? KartdartSinglePlayerFrame.activeColor : KartdartSinglePlayerFrame.inactiveColor;
        opponentsMinusButton.setActive(enabled);
        opponentsMinusButton.setForeground(color);
        opponentsMinusButton.setBackground(color);
        opponentsMinusStatic.setForeground(color);
        opponentsMinusStatic.setBackground(color);
        opponentsMinusImage.setForeground(color);
        opponentsMinusImage.setBackground(color);
        if(!enabled){
            opponentsMinusStatic.setVisible(true);
            opponentsMinusScroll01.setVisible(false);
            opponentsMinusScroll02.setVisible(false);
        }
    }
    
    private void setOpponentsPlusEnabled(boolean enabled){
        Color2 color = enabled ? KartdartSinglePlayerFrame.activeColor : KartdartSinglePlayerFrame.inactiveColor;
        opponentsPlusButton.setActive(enabled);
        opponentsPlusButton.setForeground(color);
        opponentsPlusButton.setBackground(color);
        opponentsPlusStatic.setForeground(color);
        opponentsPlusStatic.setBackground(color);
        opponentsPlusImage.setForeground(color);
        opponentsPlusImage.setBackground(color);
        if(!enabled){
            opponentsPlusStatic.setVisible(true);
            opponentsPlusScroll01.setVisible(false);
            opponentsPlusScroll02.setVisible(false);
        }
    }

    private void setFragsMinusEnabled(boolean enabled){
        Color2 color = enabled ? KartdartSinglePlayerFrame.activeColor : KartdartSinglePlayerFrame.inactiveColor;
        fragsMinusButton.setActive(enabled);
        fragsMinusButton.setForeground(color);
        fragsMinusButton.setBackground(color);
        fragsMinusStatic.setForeground(color);
        fragsMinusStatic.setBackground(color);
        fragsMinusImage.setForeground(color);
        fragsMinusImage.setBackground(color);
        if(!enabled){
            fragsMinusStatic.setVisible(true);
            fragsMinusScroll01.setVisible(false);
            fragsMinusScroll02.setVisible(false);
        }
    }

    private void setFragsPlusEnabled(boolean enabled){
        Color2 color = enabled ? KartdartSinglePlayerFrame.activeColor : KartdartSinglePlayerFrame.inactiveColor;
        fragsPlusButton.setActive(enabled);
        fragsPlusButton.setForeground(color);
        fragsPlusButton.setBackground(color);
        fragsPlusStatic.setForeground(color);
        fragsPlusStatic.setBackground(color);
        fragsPlusImage.setForeground(color);
        fragsPlusImage.setBackground(color);
        if(!enabled){
            fragsPlusStatic.setVisible(true);
            fragsPlusScroll01.setVisible(false);
            fragsPlusScroll02.setVisible(false);
        }
    }
    
    

}
