/*
 * Turns triggers on this console into program launches or product-info panels, chosen by the
 * contact point name that the target finder reports. A trigger counts only if more than
 * MINIMUM_DELAY world time has passed since the last accepted one; a demo or exec contact point
 * then plays the sound and opens a yes/no prompt. The UI answers through replyYesNo with the
 * action code given to the prompt, and a yes runs runAction. runAction reads the demo_ or exec_
 * properties and either sets the status line or starts the program through the locale. Property
 * callbacks keep the hotspot map and sound id current, and initialize must run before any trigger
 * because it sets targetFinder.
 */
package muse.entity;

import java.util.Hashtable;
import java.util.StringTokenizer;

import muse.client.panel.PanelManager;
import muse.util.Log;

public class ProgramConsoleBody extends ProductBody implements UIListener {
    /**
     * Compared with a strict greater-than, so a trigger arriving exactly this long after the last
     * accepted one is still ignored.
     */
    public static final long MINIMUM_DELAY = 1500;
    /**
     * Holds the id returned by addSound; each soundname change passes the previous id to
     * removeSound first.
     */
    private int soundId=-7;

	// a map of hotspots for focus information
	private Hashtable hotspots=new Hashtable(4);
    /**
     * Starts at 0, so the first trigger passes once world time exceeds MINIMUM_DELAY.
     */
    private long lastTriggerTime=0;
    private TargetFinder targetFinder;
    /**
     * Launch settings below are reloaded from properties on every runAction call, so they only
     * hold the values of the most recent launch.
     */
    private String promptTitle;
    private String installPath;
    private String programName;
    private String[] programParams;
    private boolean worksWithFullscreen;
    private boolean minimizeBefore;
    private boolean requiresCD;
    private String cdPath;

    /**
     * Action codes passed to the option dialogs and handed back in replyYesNo, which is how
     * runAction knows which prompt was confirmed.
     */
    private static final int NO_ACTION=0;
    private static final int DEMO_ACTION=1;
    private static final int ACTION_TWO=2;
    private static final int ACTION_THREE=3;
    private static final int EXEC_ACTION=4;
    private static final int LAUNCHER_NOT_INSTALLED_ACTION=5;

    public final void initialize(){
        super.initialize();
        getProperty("hotspots").setCallback(this);
        // Forcing the callbacks makes initialize parse the current hotspots and soundname values,
        // not only later changes.
        getProperty("hotspots").forceCallback();
        getProperty("soundname").setCallback(this);
        getProperty("soundname").forceCallback();
        // Requires theLocale to be a LocaleBody, or this cast throws.
        targetFinder=((LocaleBody) theLocale).getTarget();
    }

    public void destroyed() {
        super.destroyed();
        targetFinder=null;
    }

    public void requestTrigger(int what, int who) {
			// Example: last accepted at 1000 and now 2600 gives 1600 > 1500, so the trigger is
			// accepted; at 2500 the gap is exactly 1500 and it is dropped.
			if (theLocale.getWorldTime()-lastTriggerTime>MINIMUM_DELAY) {
                // lastTriggerTime is updated only when a contact point is hit, so a trigger on
                // empty space does not start the cooldown.
                if (targetFinder.getContactPointName()!=null) {
                    lastTriggerTime=theLocale.getWorldTime();
                    handleContactPoint(who, targetFinder.getContactPointName());
                }
            }
    }

    private void handleContactPoint(int who, String name) {
        if (name.equals("c_demo")) {
            // The sound plays even when no prompt follows because demo_title is blank.
            theLocale.playSound(soundId);
            String title=getPropertyString("demo_title");
            if (title!=null && title.trim().length()>0)
                theLocale.getUI().showOptionDialog(this, DEMO_ACTION, "Prompt", "This will launch \""+title+"\".  Do you want to launch it now?");
        }
        else if (name.equals("c_playitnow") || name.equals("c_play_it_now")) {
            theLocale.playSound(soundId);
            String title=getPropertyString("exec_title");
            if (title!=null && title.trim().length()>0)
                theLocale.getUI().showOptionDialog(this, EXEC_ACTION, "Prompt", "This will launch \""+title+"\".  Do you want to launch it now?");
        }
        else if (name.equals("c_addtobasket") ||  name.equals("c_add_to_cart"))
            PanelManager.getInstance().showProductInfo(this);

    }

    /**
     * Runs the action the user confirmed in a yes/no prompt.
     */
    private void runAction(int actionType) {
        // Any code not listed, including NO_ACTION from plain dialogs, does nothing.
        switch (actionType) {
            case DEMO_ACTION:
                promptTitle=getPropertyString("demo_title");
                if (promptTitle!=null && promptTitle.length()>0){
                    programName=getPropertyString("demo_program");
                    // A program named _VIEWER_, in any letter case, sends the params text to the
                    // status line instead of launching a program.
                    if(programName.toUpperCase().equals("_VIEWER_")){
                        String params=getPropertyString("demo_params");
                        minimizeBefore=getPropertyBool("demo_minimizeBefore");
                        theLocale.getUI().setStatusLine(params, minimizeBefore);
                    }
                    else {
                        installPath=getPropertyString("demo_installPath");
                        programParams=splitParams(getPropertyString("demo_params"));
                        worksWithFullscreen=getPropertyBool("demo_worksWithFullscreen");
                        minimizeBefore=getPropertyBool("demo_minimizeBefore");
                        // Demos never pass a CD path. A null result means there is no message for
                        // the user.
                        String info=theLocale.execProgram(null,installPath,programName,programParams, worksWithFullscreen, minimizeBefore);
                        if (info==null) return;
                        else theLocale.getUI().showDialog(this,NO_ACTION,promptTitle,getString(info));
                    }
                }
                break;
            case EXEC_ACTION:
                promptTitle=getPropertyString("exec_title");
                if (promptTitle!=null && promptTitle.length()>0){
                    programName=getPropertyString("exec_program");
                    if(programName.toUpperCase().equals("_VIEWER_")){
                        String params=getPropertyString("exec_params");
                        minimizeBefore=getPropertyBool("exec_minimizeBefore");
                        theLocale.getUI().setStatusLine(params, minimizeBefore);
                    }
                    else {
                        installPath=getPropertyString("exec_installPath");
                        programParams=splitParams(getPropertyString("exec_params"));
                        worksWithFullscreen=getPropertyBool("exec_worksWithFullscreen");
                        minimizeBefore=getPropertyBool("exec_minimizeBefore");
                        requiresCD=getPropertyBool("exec_requiresCD");
                        String info;
                        // Only exec launches can need a CD, and exec_cdPath is read only when
                        // exec_requiresCD is set.
                        if (requiresCD) {
                            cdPath=getPropertyString("exec_cdPath");
                            info=theLocale.execProgram(cdPath, installPath,programName,programParams, worksWithFullscreen, minimizeBefore);
                        }
                        else
                            info=theLocale.execProgram(null,installPath,programName,programParams, worksWithFullscreen, minimizeBefore);
                        // A launcher-not-installed result gets a yes/no prompt; a yes comes back
                        // as LAUNCHER_NOT_INSTALLED_ACTION and opens the product info panel.
                        if (info==null) return;
                        else if (info.equals("LO_LAUNCHER_NOTINSTALLED"))
                            theLocale.getUI().showOptionDialog(this, LAUNCHER_NOT_INSTALLED_ACTION, promptTitle, getString(info));
                        else theLocale.getUI().showDialog(this,NO_ACTION,promptTitle,getString(info));                    }

                }
                break;
            case LAUNCHER_NOT_INSTALLED_ACTION:
                PanelManager.getInstance().showProductInfo(this);

        }
    }

    /**
     * StringTokenizer skips empty fields, so "a|b||c" gives ["a","b","c"], an empty string gives a
     * zero-length array, and null gives null.
     */
    private String[] splitParams(String str) {
        if (str==null) return null;
        StringTokenizer s=new StringTokenizer(str,"|");
        int c=s.countTokens();
        String out[]=new String[c];
        for (int i=0;i<c;i++)
            out[i]=s.nextToken();
        return out;
    }

    // returns the focus info of the hotspot under the current contact point,
	// as defined in the hotspots property
	public String getFocusInfo() {
		String contactName=targetFinder.getContactPointName();
		if (contactName!=null) {
			// Returns null when there is no contact point or it has no entry in the hotspots
			// property.
			if (hotspots.containsKey(contactName)) {
				Hotspot h=(Hotspot) hotspots.get(contactName);
				return h.getFocusInfo() ;
			}
		}
		return null;
	}

    protected void processPropertyChange(Property property, String originalArgs) {
		if (property.getName().equals("hotspots")) {
			parseHotspots();
		}
        else if (property.getName().equals("soundname")) {
            // The old sound is released before the trimmed new name is added.
            removeSound(soundId);
            soundId=addSound(property.getString(this).trim());
        }
        // Every property change, including ones not handled here, still reaches the superclass.
        super.processPropertyChange(property, originalArgs);
    }


	// parses the hotspots property into contact point / focus info pairs
	private final void parseHotspots() {
		String args=getPropertyString("hotspots");
		StringTokenizer st=new StringTokenizer(args,"|");
		// Because empty fields are skipped, "a||b" counts as two tokens. On an odd count only the
		// warning is logged, and the previous hotspot map stays in use.
		if (st.countTokens()%2>0) {
			Log.logWarning("You have the wrong number of arguments in the hotspots property of "+getEntityName()+"\n You should have a multiple of 2 entries.\n e.g. contactpoint1,focusInfo1,contactpoint2,focusInfo2 etc.");
		}
		else {
			// Cleared only after the count check passes. "c_demo|Try it|c_buy|Buy now" gives two
			// entries, each contact point paired with the token after it.
			hotspots.clear();
			while (st.hasMoreTokens()) {
				String contactPoint=st.nextToken();
				Hotspot h=new Hotspot(contactPoint,null,null, st.nextToken());
				hotspots.put(h.getName(),h);
			}
		}
	}

    public void replyString(int actionType, boolean success, String value) {

    }
    public void replyYesNo(int actionType, boolean success) {
        // Only a confirmed yes runs the action; a no or a failed reply is dropped.
        if (success)
            runAction(actionType);
	}
    public void replyOk(int actionType) {

    }

}
