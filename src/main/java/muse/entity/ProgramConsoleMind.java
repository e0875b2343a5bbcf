/*
 * Declares the console's configurable properties and their defaults: the hotspots and sound
 * settings, plus the title, program, install path, params and launch flags for the demo and exec
 * launches. It also enables sound during core initialization.
 */
package muse.entity;

import muse.util.DebugLog;

public class ProgramConsoleMind extends ProductMind {

    public final void coreInitialize(Locale locale) {
        super.coreInitialize(locale);
        // Sound is enabled here, before the body can add its sound.
        enableSound();
    }

	public void initPropertyInfo(){
		super.initPropertyInfo();
		PropertyInfo info=null;
		try {
			// Text properties get an empty default, which the body treats as a blank title and
			// therefore shows no prompt.
			info=new PropertyInfo("hotspots",0,Integer.MAX_VALUE,"");
			addPropertyInfo(info,1,1,0);
			info=new PropertyInfo("soundname",0,Integer.MAX_VALUE,"");
			addPropertyInfo(info,1,1,0);
            info=new PropertyInfo("exec_title",0,Integer.MAX_VALUE,"");
			addPropertyInfo(info,1,1,0);
            info=new PropertyInfo("exec_installPath",0,Integer.MAX_VALUE,"");
			addPropertyInfo(info,1,1,0);
            info=new PropertyInfo("exec_program",0,Integer.MAX_VALUE,"");
			addPropertyInfo(info,1,1,0);
            info=new PropertyInfo("exec_params",0,Integer.MAX_VALUE,"");
			addPropertyInfo(info,1,1,0);
            // Launched programs are assumed to work in fullscreen unless configured otherwise.
            info=new PropertyInfo("exec_worksWithFullscreen", true);
            addPropertyInfo(info, 1,1,0);
            info=new PropertyInfo("exec_minimizeBefore", false);
            addPropertyInfo(info, 1,1,0);
            info=new PropertyInfo("exec_requiresCD", false);
            addPropertyInfo(info, 1,1,0);
            info=new PropertyInfo("exec_cdPath",0,Integer.MAX_VALUE,"");
			addPropertyInfo(info,1,1,0);
            info=new PropertyInfo("demo_title",0,Integer.MAX_VALUE,"");
			addPropertyInfo(info,1,1,0);
            info=new PropertyInfo("demo_installPath",0,Integer.MAX_VALUE,"");
			addPropertyInfo(info,1,1,0);
            info=new PropertyInfo("demo_program",0,Integer.MAX_VALUE,"");
			addPropertyInfo(info,1,1,0);
            info=new PropertyInfo("demo_params",0,Integer.MAX_VALUE,"");
			addPropertyInfo(info,1,1,0);
            info=new PropertyInfo("demo_worksWithFullscreen", true);
            addPropertyInfo(info, 1,1,0);
            info=new PropertyInfo("demo_minimizeBefore", false);
            addPropertyInfo(info, 1,1,0);
            // Consoles are made immobile by default, overriding the inherited default.
            getPropertyInfo("immobile").setDefault(new Boolean(true));
        }
		catch (InvalidPropertyValueException e) {
			// An invalid definition ends the try block, so the properties after it are never
			// registered.
			DebugLog.warnWithException("Invalid property information specified for entity "+getEntityName(),e);
		}
	}
}
