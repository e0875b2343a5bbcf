/*
 * An entity mind that reads script text from "test.ds" in the working directory and registers it
 * under the name "update" with code 3. This happens once in initialize and again whenever the
 * readScript property changes. World events are only logged, with a check for type 4.
 */
package muse.game.entity;

import java.io.BufferedReader;
import java.io.FileReader;

import muse.entity.EntityMind;
import muse.entity.InvalidPropertyValueException;
import muse.entity.Locale;
import muse.entity.Property;
import muse.entity.PropertyInfo;
import muse.entity.WorldEvent;
import muse.util.DebugLog;

public class AK_TestMind extends EntityMind
{


public AK_TestMind()
{
}




  /** Adds properties. */
  public final void initPropertyInfo()
  {
    // Superclass properties are added first.
    super.initPropertyInfo();

    try
    {
      // A failure here is logged with the entity name and not rethrown, so initialization goes on
      // without the property.
      addPropertyInfo( new PropertyInfo("readScript",  false ),  1,      1,     0);
    }
    catch ( InvalidPropertyValueException ipve )
    { DebugLog.warnWithException("INVALID PROP INFO for Entity = " +
                                 getEntityName(),
                                 ipve ); }
  }


  public void coreInitialize(Locale locale)
  {
     super.coreInitialize(locale);
  }

  public void initialize()
  {
    System.out.println("Initializing AK_TestMind...");
    // The script is added before super.initialize runs.
    addScript((byte) 3, "update", loadScript());
    super.initialize();
  }

  public void handleWorldEvent(WorldEvent event)
  { DebugLog.printLine("AK_Test: we got a WorldEvent.  Should be a NEW_PLAYER..");

    // Only type 4 produces the positive log line; every other type takes the else branch.
    if (event.getType() == 4)
      DebugLog.printLine("   IT IS!!! :)");
    else
      DebugLog.printLine("   FUCK - IT'S NOT!!! :(");
  }

  protected void processPropertyChange(Property p, String value)
  {
    System.out.println("AK_TestMind: "+ " " + p.getName());
    // Reloads the file on any change to readScript, whatever the new value is, then passes the
    // change to the superclass.
    if( p.getName().equals("readScript") )
    {
      System.out.println("AK_TestMind: reading script");
      addScript( (byte) 3, "update", loadScript() );
    }

    super.processPropertyChange(p, value);
  }

  /**
   * Returns the file's lines, each ending in "\n". If the file is missing the result is "", and if
   * reading fails partway the lines read so far are returned; both cases are logged.
   */
  private String loadScript()
  {
    String text = "";
    BufferedReader br = null;

    try
    {
      br = new BufferedReader(new FileReader("test.ds"));

      String line = br.readLine();

      while(line != null)
           {
        text += line + "\n";
            line = br.readLine();
          }
        }
      catch(Exception e)
    {
        DebugLog.warnWithException("AK_TestMind: error reading in script: ", e);
    }
    finally
    {
      // br stays null when opening fails, so the check is needed; close errors are swallowed.
      if (br != null)
        try { br.close(); } catch (Exception e) {}
    }
    return text;
  }
}
