/*
 * Keeps a registry of named Script objects and drives each one through a lifecycle of not
 * initialized, initialized, started and paused states using controlScript. Scripts are loaded in
 * named sets: loadSet reads a comma-separated list of class names from an XML file and creates
 * each script by reflection. Control packets received from elsewhere are queued by
 * storeScriptControl and applied on the next update, which then lets every loaded script process
 * its events. Outgoing controls are prepared in one shared output packet whose buffer is bound to
 * the shared output stream. initialize must run before loadSet or any START or STOP control,
 * because those read the controller.
 */
package muse.util.script;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.client.ResourceListener;
import muse.net.CDUConstants;
import muse.net.CDUControl;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.PauseController;
import muse.util.PropertiesManager;
import muse.util.XmlLoader;
import muse.util.pool.PacketFactory;
import muse.util.serial.ReflectiveDataInput;
import muse.util.serial.ReflectiveDataOutput;

public class ScriptManager implements ScriptConstants, ResourceListener {
  /**
   * Created on the first getClientInstance call. The public constructor can make other instances,
   * and those do not share this one's maps.
   */
  private static ScriptManager instance;

  /** a map of id, script pairs */
  private HashMap scripts = new HashMap();

  /** a map of id, set pairs where each set in turn is a map where
   * script name is the key and the script is the value */
  private HashMap scriptSets = new HashMap();

  /** keeps track of event scripts */
  private Vector eventScripts = new Vector();

  private String metaworld;
  /**
   * Monitor that awaitLoad waits on and releaseLoad notifies.
   */
  private Object lock;
  /**
   * Only ever decremented here, by releaseLoad, and never below zero.
   */
  private int pendingLoads;
  /**
   * Set by initialize. loadSet uses it to pick the server or client info file, and START and STOP
   * use it to decide whether to touch the PauseController.
   */
  private ScriptController scriptController;
  private String lastSetName;
  private String lastScriptName;

  /**
   * The packet most recently taken from cduList. It stays referenced after the queue is drained.
   */
  protected CDUControl inputCDU;
  /**
   * Replaced on each controlRemoteScript call. oos writes into its buffer until the caller sends
   * it.
   */
  protected CDUControl outputCDU;
  protected ReflectiveDataInput ois = new ReflectiveDataInput();
  protected ReflectiveDataOutput oos = new ReflectiveDataOutput();
  /**
   * FIFO queue of received control packets. storeScriptControl appends to it and
   * processScriptControls drains it from the front.
   */
  protected Vector cduList = new Vector();

  /** singleton instance of the ScriptManager */
  public static ScriptManager getClientInstance() {

    if (instance == null) {
      instance = new ScriptManager();
    }
    return instance;
  }

  public ScriptManager() {
    lock = new Object();
    pendingLoads = 0;
  }

  /**
   * Must precede loadSet and START or STOP controls, since those dereference scriptController.
   */
  public void initialize(String filename, ScriptController scriptController) {
    this.scriptController = scriptController;
    metaworld = PropertiesManager.getStringProperty(filename, "metaworld");
  }

  /** blocks until the pending loads are released */
  private void awaitLoad() {
    // Waits on lock until releaseLoad notifies. An interrupt or any other exception ends the wait
    // silently.
    try {
      synchronized (lock) {
        lock.wait();
      }
    }
    catch (Exception e) {
    }
  }

  /** counts down the pending loads and wakes the waiting thread when none are left */
  private void releaseLoad() {
    // Decrements only when positive, so surplus callbacks leave the count at zero rather than
    // negative.
    if (pendingLoads > 0) {
      pendingLoads--;
    }
    // Once the count is zero, every further callback notifies again, waking at most one waiting
    // thread.
    if (pendingLoads <= 0) {
      pendingLoads = 0;
      synchronized (lock) {
        lock.notify();
      }
    }
  }

  /** invokes the initialization of all registered scripts */
  public void initializeAllScripts() {
    // Walks the whole registry, not a single set. Scripts not in the state the control requires
    // only produce warnings.
    Iterator itr = scripts.keySet().iterator();
    while (itr.hasNext()) {
      controlScript((String) itr.next(), 1);
    }
  }

  /** starts the script called Main */
  public void startMainScript() {
    // The key is the simple class name derived in loadSet, so the class must be named Main.
    if (scripts.containsKey("Main")) {
      controlScript("Main", START);
    }
    else {
      Log.logWarning("ScriptManager: No script called 'Main' was found.");
    }
  }

  /** gets a script with this given name */
    public Script getScript (String scriptName) {
	    
	if(!scripts.containsKey(scriptName)){
	  Log.logWarning("ScriptManager: There is no such script to get: "+scriptName);
	  return null;
	}
	return (Script) scripts.get(scriptName);
    }

  /** starts, initializes, stops ... the script based on the control and scriptName parameter */
  public void controlScript(String scriptName, int control) {
    if (!scripts.containsKey(scriptName)) {
      Log.logWarning("ScriptManager: There is no such script to control: " + scriptName);
      return;
    }

    Script script = ((Script) scripts.get(scriptName));
    // Allowed transitions: INITIALIZE only from NOT_INITIALIZED, START from INITIALIZED or
    // STARTED, PAUSE only from STARTED, RESUME only from PAUSED, and STOP from any state. The
    // CUSTOM controls have no state check.
    switch (control) {
      // initialize
      case INITIALIZE:
        // The state is set before the hook runs, so initialize() already sees INITIALIZED.
        if (script.getState() == NOT_INITIALIZED) {
          script.setState(INITIALIZED);
          script.initialize();
        }
        else {
          Log.logWarning("ScriptManager: You are not allowed to change " + scriptName+ " from state " + script.getStateName(script.getState()) + " to state INITIALIZED."); 
          Log.logWarning("ScriptManager: You can only initialize a script which is in the NOT INITIALIZED state.");
        }
        break;

      // start
      case START:
        // Starting a script that is already started runs start() again and adds it to the
        // PauseController again.
        if (script.getState() == INITIALIZED || script.getState() == STARTED) {
          if (script.getState() != STARTED) {
            script.setState(STARTED);
          }
          script.start();

          // Only client-side scripts become pause listeners.
          if(!scriptController.isServerSide()) {
              PauseController.getInstance().addListener(script);
          }
        }
        else {
          Log.logWarning("ScriptManager: You are not allowed to change " + scriptName+ " from state " + script.getStateName(script.getState()) + " to state STARTED."); 
          Log.logWarning("ScriptManager: You can only start a script which is either in the INITIALIZED or the STARTED state."); 
          return;
        }
        break;

      // pause
      case PAUSE:
        if (script.getState() == STARTED) {
          script.setState(PAUSED);
          script.pause();
          // The pause hook runs before the timers are paused. RESUME does the reverse, resuming
          // the timers before the resume hook.
          script.pauseTimerTasks();
        }
        else {
          Log.logWarning("ScriptManager: You are not allowed to change " + scriptName + " from state " + script.getStateName(script.getState()) + " to state PAUSED.");
          Log.logWarning("ScriptManager: You can only pause a script which is in the STARTED state."); 
          return;
        }
        break;

      // resume
      case RESUME:
        if (script.getState() == PAUSED) {
          script.setState(STARTED);
          script.resumeTimerTasks();
          script.resume();
        }
        else {
          Log.logWarning("ScriptManager: You are not allowed to change " + scriptName + " from state " + script.getStateName(script.getState()) + " to state STARTED.");
          Log.logWarning("ScriptManager: You can only resume a script which is the PAUSED state."); 
          return;
        }
        break;

      // stop
      case STOP:
        // STOP applies from any state, including NOT_INITIALIZED, and the cleanup calls below
        // always run.
        script.setState(NOT_INITIALIZED);
        script.stop();
        script.closeAllSounds();
        script.cancelAllNotifications();

                if(!scriptController.isServerSide()) {
                    PauseController.getInstance().removeListener(script);
                }
        break;

    
        // The custom hooks run whatever the script's state is.
        case CUSTOM:
        script.custom();
        break;
        case CUSTOM2:
        script.custom2();
        break;
        case CUSTOM3:
        script.custom3();
        break;
        case CUSTOM4:
        script.custom4();
	break;
	    
      default:
        Log.logWarning("ScriptManager: Invalid control, " + control + ", specified for: " + scriptName);
        return;
    }
  }

  /** gets the scriptData for this script */
  public ScriptData getScriptData(String scriptName) {
    if (!scripts.containsKey(scriptName)) {
      Log.logWarning("ScriptManager.getScriptData: There is no such script: " + scriptName);
      return null;
    }
    return ((Script) scripts.get(scriptName)).getScriptData();
  }

  /** handle all scripts: events, etc. */
  public void update() {
    // Queued controls are applied first, so this update's event processing already reflects any
    // state changes received since the last update.
    processScriptControls();

    // eventScripts holds each script that loadSet created until unreferenceSet removes it.
    // processEvents is called whatever the script's state.
    for (int i = 0; i < eventScripts.size(); i++) {
      ((Script) eventScripts.elementAt(i)).processEvents();
    }
  }

  public void processScriptControls() {
    while (!cduList.isEmpty()) {
      inputCDU = (CDUControl) cduList.remove(0);
      // The buffer is reset and bound to ois before controlScript runs, so the controlled script
      // can read the packet's payload through getObjectInputStream.
      inputCDU.resetBuffer();
      ois.setIn(inputCDU.bis);
      controlScript(inputCDU.scriptName, inputCDU.controlType);
    }
  }

  /**
   * Only queues the packet. The control takes effect on the next update call.
   */
  public void storeScriptControl(CDUControl cdu) {
    cduList.addElement(cdu);
  }

  //prepares the output CDU with a control command for a remote script
  public void controlRemoteScript(String scriptName, int whatToDo) {
    // Each call takes a packet from the pool and replaces outputCDU. A caller must write the
    // payload through oos and send the packet before the next call.
    outputCDU = (CDUControl) PacketFactory.getPacket(CDUConstants.CONTROL);
    outputCDU.resetBuffer();
    oos.setOut(outputCDU.bos);
    outputCDU.setScript(scriptName, whatToDo);
  }

  public ReflectiveDataInput getObjectInputStream() {
    return ois;
  }

  public ReflectiveDataOutput getObjectOutputStream() {
    return oos;
  }

  public CDUControl getOutputCDU() {
    return outputCDU;
  }

  /**
   * A fetch that completes and one that is canceled both count as a finished load.
   */
  public void resourceReceived(String url, File copyFromCache, Object payload) {
    releaseLoad();
  }

  public void fetchFileCanceled(String url, Object payload) {
    releaseLoad();
  }

  /**
   * Appends to the caller's vector and then sorts the whole vector, including elements it already
   * held. Collections.sort needs those elements to be mutually comparable.
   */
  public void getMissions (Vector missions) {
    Script tmpScript;
    Iterator itr = scripts.values().iterator();
    while (itr.hasNext()) {
      tmpScript = (Script) itr.next();
      if (tmpScript instanceof ClientMission) {
        missions.add(tmpScript);
      }
    }
    Collections.sort(missions);
  }

  /**
   * Names the registry no longer holds, for example after unreferenceSet, are skipped silently.
   */
  public void initializeSet (String setName) {
    HashMap currSet = (HashMap) scriptSets.get(setName);
    if (currSet == null) {
      Log.logWarning("ScriptManager: trying to load a script set that does not exist. Script set name: " + setName);
      return;
    }
    Iterator itr = currSet.keySet().iterator();
    while (itr.hasNext()) {
      String currScriptName = (String) itr.next();
      Script script = (Script) scripts.get(currScriptName);
      if (script == null) {
        continue;
      }
      if (script.getState() == NOT_INITIALIZED) {
        controlScript(currScriptName, INITIALIZE);
      }
      else {
        Log.logWarning("ScriptManager: trying to initialize " + currScriptName + " but already intialized. Script set name: " + setName);
      }
    }
  }

  public void stopSet (String setName) {
    HashMap currSet = (HashMap) scriptSets.get(setName);
    if (currSet == null) {
      Log.logWarning("ScriptManager: trying to stop a script set that does not exist. Script set name: " + setName);
      return;
    }
    // Unlike initializeSet, names missing from the registry are not skipped. controlScript logs a
    // warning for each of them.
    Iterator itr = currSet.keySet().iterator();
    while (itr.hasNext()) {
      String currScriptName = (String) itr.next();
      Script script = (Script) scripts.get(currScriptName);
      controlScript(currScriptName, STOP);
    }
  }

  /**
   * Removes the set's scripts from the registry and the event list but keeps the set entry. The
   * next loadSet of this name replaces that entry.
   */
  public void unreferenceSet (String setName) {
    HashMap currSet = (HashMap) scriptSets.get(setName);
    if (currSet == null) {
      Log.logWarning("ScriptManager: trying to unreference a script set that does not exist. Script set name: " + setName);
      return;
    }
    Iterator itr = currSet.keySet().iterator();
    while (itr.hasNext()) {
      String currScriptName = (String) itr.next();
      Script script = (Script) scripts.get(currScriptName);
      if (script == null) {
        continue;
      }
      if (script.getState() != NOT_INITIALIZED) {
        controlScript(currScriptName, STOP);
      }
      // this will make this old script garbage
      // and the next loadSet(setName) call will really reload it
      eventScripts.remove(script);
      scripts.remove(currScriptName);
      script = null;
    }
  }

  public void loadSet(String setName) {
    HashMap currSet;
    Script currScript;

    String setsDir = MediaLocation.getMediaDir() + "/scripts/" + setName;
    String setsFilename;
    // There are 2 different info files; one for the server side
    // and one for the client side.
    if(scriptController.isServerSide()) {
        setsFilename = setsDir + "/worldScripts.xml";
    }
    else {
        setsFilename = setsDir + "/browserScripts.xml";
    }
    // When the file is missing, no set entry is created, so later set operations on this name log
    // warnings.
    if (!(new File(setsFilename).exists())) {
      Log.logInfo("ScriptManager: no script set file found in: " + setsFilename);
      return;
    }
    Log.logInfo("ScriptManager: adding the set " + setName + " to the pool of scripts. Has filename: " + setsFilename);
    currSet = new HashMap();
    // The set is registered before parsing, so a list that yields no scripts leaves an empty set.
    scriptSets.put(setName, currSet);

    XmlLoader loader = new XmlLoader(); 
    loader.load(setsFilename);
    String scriptNameList = loader.getAttribute2("scripts", "list"); 
    // Example: a list of "a.b.Intro, Main" gives the classes a.b.Intro and Main, registered as
    // Intro and Main.
    StringTokenizer st1 = new StringTokenizer(scriptNameList, ",");
    while (st1.hasMoreTokens()) {
      String scriptClass = st1.nextToken().trim();

         String scriptName;         
      // see if the name of the class was the only thing specified
      if (scriptClass.indexOf('.') == -1) {
        // the class name intself was given without the package infomation
        // so use the entire thing as the name.
        scriptName = scriptClass;
      }
      else {
        // a package + class was given. Strip out the class name.
        StringTokenizer st2 = new StringTokenizer(scriptClass, ".");
        scriptName = "";
        while (st2.hasMoreTokens()) {
          // Keeps the last dot-separated token. StringTokenizer skips empty tokens, so "a.b."
          // yields "b", and the name stays empty only when the string has no tokens at all, as
          // with "..".
          scriptName = st2.nextToken();
        }
        if (scriptName.equals("")) {
          Log.logWarning("ScriptManager: Unable to retreive the class name from " + scriptClass + ". ");
          continue;
        }
      }

      // make sure a script by that scriptClass name hasn't already been loaded
      if (scripts.containsKey(scriptName)) {
        Log.logWarning("ScriptManager: script " + scriptName + " already loaded.");
        continue;
      }

      // create a script by that scriptClass name
      try {
        // The class needs an accessible no-argument constructor and must extend Script. On any
        // failure the class is logged and skipped.
        currScript = (Script) Class.forName(scriptClass).newInstance();
      }
      catch (Exception e) {
        Log.logWarningException("ScriptManager: Unable to create script class " + scriptClass + ". ", e);
        continue;
      }

      // if the script was properly loaded into a Script object, then place it in the map
      scripts.put(scriptName, currScript);
      eventScripts.addElement(currScript);
      currSet.put(scriptName, currScript);
      // The script receives its controller and name only after it has been added to the maps.
      currScript.setScriptController(scriptController);
      currScript.setScriptName(scriptName);
    }
  }
}
