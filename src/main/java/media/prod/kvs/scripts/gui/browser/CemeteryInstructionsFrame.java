/*
 * Cemetery variant of the instructions frame: it initializes the base frame for "cemetery", then
 * enables buttons 3 and 1 and disables 2 and 0.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.client.ClientScriptController;

public class CemeteryInstructionsFrame extends InstructionsFrame
{

// The interfaces of the class
  
  public CemeteryInstructionsFrame( ClientScriptController host )
  {
    super(host);
  }

  public void initialize()
  {
    super.initialize( "cemetery" );
    setButtonActive( 3, true );
    setButtonActive( 2, false );
    setButtonActive( 0, false );
    setButtonActive( 1, true );
  }
  
}
