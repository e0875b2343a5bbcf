/*
 * Shows a credits screen that cycles through names read from credits.txt, fading each one in and
 * out on a label. initialize reads the file into creditsText, loads the widgets and wraps the
 * first name label in a CreditLine. On every draw the line checks its timer, pulls the next
 * '|'-separated entry from nextCreditText when a segment ends, and sets the label's alpha from a
 * sine curve. Escape or the back action hides the frame and returns to the setup panel.
 */
package media.prod.kvs.scripts.gui.browser;

import java.io.File;
import java.io.FileInputStream;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.client.ClientScriptController;
import muse.client.panel.WidgetLoader;
import muse.renderer.EffectRenderer;
import muse.util.Color2;
import muse.util.DebugLog;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.TimeKeeper;
import muse.util.dmgl.DmglButton;
import muse.util.dmgl.DmglImage;
import muse.util.dmgl.DmglLabel;
import muse.util.dmgl.DmglText;

public class CreditPanelFrame extends NavigationMenuFrame
{
  private DmglImage imageLeft;
  private DmglImage imageRight;
  private DmglImage imageCenter;
  private DmglImage imageBottom;
  private DmglLabel name1Label, name2Label;
  private DmglText  pageText;
  
  private byte[] creditsBuffer = new byte[1980];
  private FileInputStream creditsStream;
  private String creditsText;
  
  private Vector creditLines = new Vector();
  
  private StringTokenizer creditTokens;
  
  private static muse.util.Color2 baseColor = new muse.util.Color2( 0.9f, 0.9f, 1.0f, 1.0f );
  
  private EffectRenderer renderer = EffectRenderer.getInstance();
	
  private ClientScriptController host;
  
  CreditPanelFrame( ClientScriptController host )
  {
  	super(host);
  	this.host=host;
  }
  
  public void initialize()
  {
    File f = new File( MediaLocation.getMediaDir() + "/scripts/gui/browser/credits.txt" );
    
    try
    {
      creditsStream = new FileInputStream( f );
      
      // A single read fills at most the buffer's 1980 bytes. Unread bytes stay zero, and trim
      // removes them because it strips characters at or below a space.
      creditsStream.read( creditsBuffer );
      
      creditsStream.close();
      
      creditsText = new String( creditsBuffer, "ISO-8859-1" );
      creditsText = creditsText.trim();
    }
    catch ( Exception e )
    {
      Log.logWarning( "CreditPanel: error reading the file '" + f + "'" );
      // After any read failure the text is empty, and nextCreditText then returns an empty string
      // on every call.
      creditsText = "";
    }
  	
    // The frame's widgets are loaded here, before super.initialize and before the getWidget
    // lookups below.
    new WidgetLoader().loadFrame( this, "/scripts/gui/browser/credit.xml" );
    super.initialize();
    setButtonActive( 3, true );
    setButtonActive( 2, false );
    setButtonActive( 0, false );
    setButtonActive( 1, true );
    
    name1Label = (DmglLabel)getWidget( "Name1 Label" );
    name2Label = (DmglLabel)getWidget( "Name2 Label" );
    pageText = (DmglText)getWidget( "Page Text" );
    
    CreditLine wave1 = new CreditLine( name1Label );
    // Only the first name label is animated, and setAlpha just stores the value on the line.
    wave1.setAlpha( 0.5f );
    
    creditLines.add( wave1 );
  }
  
// Helper methods
  
  private String nextCreditText()
  {
    // creditTokens starts out null, so the first call throws and the catch builds the tokenizer.
    // Running out of tokens later also throws, which restarts the list from the top, so the
    // credits loop.
    try
    {
      String next = creditTokens.nextToken();
      
      // skip a leading number token
      try
      {
        // A token that parses as an integer is dropped and the one after it is returned, so
        // "3|Sound" yields "Sound".
        Integer.parseInt( next );
        
        next = creditTokens.nextToken();
      }
      catch ( Exception e )
      {
      }
      
      DebugLog.debugPrint( "get string " + next );
      
      return next;
    }
    catch ( Exception e )
    {
      creditTokens = new StringTokenizer( creditsText, "|" );
      
      if ( !creditTokens.hasMoreTokens() )
      {
        return "";
      }
      
      // The recursion ends because the fresh tokenizer is known to have at least one token at this
      // point.
      return nextCreditText();
    }
  }
  
// The overridden methods of DmglFrame
  
  public void draw( long currentTime )
  {
    // Lines are driven by the system clock rather than the currentTime argument, and super.draw
    // receives the same value.
    long testTime = TimeKeeper.getSystemTime();
    
    for ( int index = 0; index < creditLines.size(); ++index )
    {
      ((CreditLine)creditLines.elementAt( index )).update( testTime );
    }
    
    super.draw( testTime );
  }
  
  public void processKey( int keynum )
  {
    switch ( keynum )
    {
      case 27:
        doBackAction();
        break;
    }
  }
  
  public void processAction( int command, Object reference )
  {
    super.processAction( command, reference );
    
    // For these two commands, reference must be a DmglButton or the cast throws. Command 3 adds a
    // wave tinted with baseColor, and command 2 removes it.
    if ( command == 3 )
    {
      renderer.addWave( (DmglButton)reference, 0.5f, 0.5f, baseColor.red, baseColor.green, baseColor.blue, baseColor.alpha );
    }
    else if ( command == 2 )
    {
      renderer.removeWave( (DmglButton)reference );
    }
  }

  /**
   *
   * Call the setup screen
   */
  protected void doBackAction()
  {
    host.hideFrame(this);
    host.setPrimaryTexture("setup panel");
  }
    
  private class CreditLine
  {
    public static final int STATE_IDLE   = 0;
    public static final int STATE_FADING = 1;
    
    private long startTime;
    private long segmentStart;
    private double drift;
    private DmglLabel label;
    private Color2 color = new Color2( 0.32f, 0.21f, 0.72f, 1.0f );
    private float amplitude = 0.000015f;
    private float period = 6000.0f;
    private float resetInterval = 6000.0f;
    private float timeOffset = 0.0f;  // milliseconds
    private float alpha;
    private int   state;
    private float speed;
    private float weight;

    public CreditLine( DmglLabel label )
    {
      this.label = label;
    }

    public void setTimeOffset( float offset )
    {
      this.timeOffset = offset;
    }
    
    public void setState( int state )
    {
      this.state = state;
    }
    
    public void setAlpha( float alpha )
    {
      this.alpha = alpha;
    }
    
    public void update( long currentTime )
    {
      // timeOffset shifts this line's clock before any timing check is made.
      currentTime += (long)timeOffset;
      
      // A startTime of 0 marks a line that has not started yet. Each segment lasts resetInterval,
      // 6000 ms, after which a new credit string is shown.
      if ( startTime == 0L || currentTime - startTime > resetInterval )
      {
        startTime = currentTime;
        segmentStart = currentTime;
        label.setText( nextCreditText().trim() );
        
        drift = -0.1d;
      }
      
      long elapsedTime = currentTime - startTime;
      long segmentTime = currentTime - segmentStart;
      
      double frequency = computeWave( elapsedTime );
        
      // drift restarts at -0.1 each segment and grows each frame by the wave value times the time
      // spent in the segment.
      drift += frequency * segmentTime;

      // c is the same object as color, so applyWave changes the stored colour's alpha in place.
      Color2 c = color;

      applyWave( c, elapsedTime );
      label.setTextColor( c.red, c.green, c.blue, c.alpha );
    }
    
    private double computeWave( long elapsedTime )
    {
      return amplitude * ( 1.0d - Math.sin( elapsedTime / period * Math.PI ) );
    }
    
    private void applyWave( Color2 c, long elapsedTime )
    {
      // With period 6000, alpha is sin(elapsed/6000·π): 0 at 0 ms, 1 at 3000 ms and back to 0 at
      // 6000 ms, so each name fades in and out over one segment.
      c.alpha = (float)Math.sin( elapsedTime / period * Math.PI );
    }
    
  }
  
}
