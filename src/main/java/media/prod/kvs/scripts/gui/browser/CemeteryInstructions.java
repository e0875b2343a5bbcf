/*
 * Client script that creates the cemetery instructions frame on initialize and forwards locale
 * settings to it; setLocale needs initialize to have run first.
 */
package media.prod.kvs.scripts.gui.browser;

import muse.util.script.ClientScript;

public class CemeteryInstructions extends ClientScript
{
  private InstructionsFrame instructionsFrame;

// The interfaces of the script
  
  public void initialize()
  {
    instructionsFrame = new CemeteryInstructionsFrame( sc );
    instructionsFrame.initialize();
  }

  public void setLocale( String type, String textFile )
  {
    instructionsFrame.setLocale( type, textFile );
  }
  
}
