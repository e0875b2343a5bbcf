/*
 * Provides a horizontal slider built from a background image and a button widget, with a value
 * derived from where the button sits along the slider. Mouse events reach the slider itself,
 * because the button's own mouse selection is switched off. A press records the pointer; each drag
 * shifts the button by the pointer delta, clamps it inside the slider, and fires ACTION_DRAGGED.
 * Each event may play a sound effect stored per action code.
 */
package muse.util.dmgl;

import muse.renderer.MediaManager;
import muse.util.DebugLog;

public class DmglSlider extends DmglWidget
{
    /**
     * One sound handle per action code (0..4 used); -1 means no sound for that action.
     */
    private int[] soundEffects = { -1, -1, -1, -1, -1, -1 };

    public static final int ACTION_RELEASED = 0;
    public static final int ACTION_PRESSED  = 1;
    public static final int ACTION_EXITED   = 2;
    public static final int ACTION_ENTERED  = 3;
    public static final int ACTION_DRAGGED  = 4;
     
    private DmglImage background2;
    private DmglButton button;
     
    private int sliderType;
     

    private int barY; // the y location of the bar
    private int barWidth;
    private int barHeight;


    private int minX; // the minimum X location of the bar
    private int maxX; // the maximum X location of the bar

    private int dragX; // the x location of the button after the user drags the mouse

    private float value; // fraction of how far along the bar is

    private boolean textured = false;
    private boolean hasBackground = false;
 
    public DmglSlider()
    {
    }
     
    /**
     * Creates neither the background nor the button, so one of setButton, addTexture and
     * setBackground or addBackground must supply them before drawing, resizing or setting a value.
     */
    public DmglSlider( DmglFrame frame, int w, int h, String label, int orientation )
    {
        super( frame );

	this.frame.add(this);

        sliderType = orientation;
        locationX = 0;
        locationY = 0;
        setMouseMotion( true );
        setMouseSelection( true );
        setDraggable( true );
        setSize(w, h);
        setName( label );

    }

    /**
     * Creates both parts but leaves mouse motion, selection and dragging off; setButton turns them
     * on.
     */
    public DmglSlider( DmglFrame frame, String label)
    {
        super( frame );

	this.frame.add(this);

        setName( label );

        background2 = new DmglImage( "Slider Background", frame );
        button = new DmglButton(frame, "Slider Button");
        button .setMouseSelection(false);
     
    }

    /**
     * Disables the button's own mouse selection so presses and drags go to the slider.
     */
    public void setButton (DmglButton nButton){
        button = nButton;
        button.setMouseSelection(false);
        setMouseMotion( true );
        setMouseSelection( true );
        setDraggable( true );
    
    }
     
    //add background image to slider
    public void setBackground (DmglImage nBackground){
        background2 = nBackground;
    }

    public DmglButton getDmglButton() {
        return button;
    }

    public DmglImage getDmglImage() {
        return background2;
    }
    
    public void setForeground(float nR, float nG,
                              float nB, float nA)
    {
        button.setForeground( nR, nG, nB, nA );
        background2.setForeground( nR, nG, nB, nA );
    }
     
    /**
     * The image is sized to the whole slider and blended.
     */
    public void addBackground( String fileName )
    {
        background2 = new DmglImage( frame, fileName );
        background2.setSize( getWidth(), getHeight() );
        background2.setVisible( true );
        background2.setActive( true );
        background2.setBlending( true );
        hasBackground = true;

        setSize( getWidth(), getHeight() );
    }
     
    /**
     * The first call builds a button the size of the whole slider; later calls only add textures
     * to that button.
     */
    public void addTexture( int type, String fileName )
    {
        if ( !textured ){
            button = new DmglButton( frame, getWidth(), getHeight(), "sliderBtn");
            button.addTexture( type, fileName );

            button.setBackground(0f, 0f, 0f, 1f);
            button.setBlending( true );
            button.setVisible( true );
            button.setActive( true );
            button.setMouseSelection( false );
             
            setSize( getWidth(), getHeight());

            calcBarValues();
        }
        else{
            button.addTexture( type, fileName );
        }
        textured = true;
    }

    public void processStates(){
        
    }

    /**
     * Also places the background at the slider's bottom-left corner, so it follows the slider
     * after a resize or value change.
     */
    public void calcBarValues()
    {
        minX = pixelBottomLeftX + button.getWidth();
        maxX = pixelBottomLeftX + pixelWidth - button.getWidth() ;

        background2.setLocation(relativeBottomLeftX, relativeBottomLeftY, BOTTOM_LEFT);
    }

    public void setBarSize( int nWidth, int nHeight )
    {
        barWidth = nWidth;
        barHeight = nHeight;
        button.setSize( barWidth, barHeight );
        // Offset that centres the button vertically; a 40-pixel slider with a 20-pixel button
        // gives 10.
        barY = ( getHeight() - button.getHeight() ) / 2;
    }

    protected void resized()
    {
        // The parts are resized before calcBarValues so it reads the new button width.
        super.resized();
        background2.resized();
        button.resized();
        calcBarValues();
    }

    public float getValue(){
        // Maps the button centre over the travel (slider width minus button width) to 0..1,
        // reading the button's position and not the value field. For example, left 100, width 300,
        // button 20 and centre 250 give (250 - 100 - 10) / 280 = 0.5; results outside are clamped.
        float w = (button.pixelCenterX - pixelBottomLeftX-button.getWidth()/2f) / (pixelWidth - button.getWidth());
        if (w < 0.0f) {
            w=0.0f;
        }
        if (w > 1.0f) {
            w=1.0f;
        }
        return w;
    }
     
    public void setValue( float nValue )
    {
        // Written as a negated range test, so NaN is rejected along with values outside 0..1.
        if ( !(nValue >= 0f && nValue <= 1f) )
        {
            DebugLog.warn ( "Invalid value: " + nValue + " for the following slider " + getName() );
            return;
        }
        value = nValue;
        calcBarValues();
        // Inverse of getValue in relative units: value 0 puts the button flush left and value 1
        // flush right.
        button.setLocation(
                           relativeBottomLeftX + button.relativeWidth /2f + value*( relativeWidth - button.relativeWidth ),
                           relativeCenterY , CENTER);
    }

    public void addSoundEffect(int key, String fileName)
    {
        if (key < soundEffects.length)
            soundEffects[key] =
                frame.mediaManager.loadSoundWithType(fileName, MediaManager.TYPE_PERMANENT,
                                                     true);
    }

    /**
     * The array is shared by reference, so a later addSoundEffect on either widget changes both.
     */
    public void shareSoundEffects(DmglButton other)
    {
        soundEffects = other.soundEffects;
    }

    private void playEffect(int myAction)
    {

        if (myAction < soundEffects.length && soundEffects[myAction] >= 0)
        {
            frame.forwardAction(soundEffects[myAction]);
        }

    }

    public void entered(int x, int y, int which)
    {
        // Entering an inactive slider neither plays a sound nor changes the pointer, while exiting
        // always does both.
        if(isActive()) {
            playEffect(ACTION_ENTERED);

            frame.mouseManager.setPointer(2);

            fireAction(ACTION_ENTERED, this);
        }
    }

    public void exited(int x, int y, int which)
    {
        playEffect(ACTION_EXITED);
        frame.mouseManager.setPointer(0);
        if(isActive())
            fireAction(ACTION_EXITED, this);
    }

    public void pressed(int x, int y, int which)
    {
        // The press position is the baseline that the first drag delta is measured from.
        this.mouseX = x;
        this.mouseY = y;

        playEffect(ACTION_PRESSED);
    }

    public void released(int x, int y, int which)
    {
        fireAction(ACTION_RELEASED, this);
        playEffect(ACTION_RELEASED);
    }
     
    public void dragged(int x, int y, int which)
    {
        // The new centre is the current centre plus the pointer delta since the last event,
        // converted below to a fraction of the canvas width.
        dragX = button.pixelCenterX + ( x - this.mouseX );
        if ( dragX > pixelBottomLeftX || dragX < pixelBottomLeftX + pixelWidth )
        {
            button.setLocation( (float)dragX / frame.window.getCanvasWidth(), button.relativeCenterY, CENTER );
        }
        //correct button loc when it is outside the slider
        if (button.pixelBottomLeftX <= pixelBottomLeftX) {
            button.setLocation( relativeBottomLeftX + button.relativeWidth /2f, relativeCenterY , CENTER);
        } else if (button.pixelBottomLeftX >= pixelBottomLeftX + pixelWidth - button.pixelWidth)
            {
                button.setLocation( relativeBottomLeftX + relativeWidth
                                    - button.relativeWidth /2f, 
                                    relativeCenterY , CENTER);
            }

        // Storing the pointer makes the next delta incremental, not relative to the press.
        this.mouseX = x;
        this.mouseY = y;

        fireAction(ACTION_DRAGGED, this);
        playEffect(ACTION_DRAGGED);
    }

    public void draw()
    {

	// The background is drawn first so the button appears on top.
	background2.draw();
	button.draw();
    }
     
    public void setActive( boolean active )
    {
        super.setActive( active );
        background2.setActive( active );
        button.setActive( active );
    }
     
    public void setVisible( boolean visible )
    {
        super.setVisible( visible );
        background2.setVisible( visible );
        button.setVisible( visible );
    }

}
