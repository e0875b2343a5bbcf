package muse.entity;

import java.io.File;
import java.io.FileOutputStream;

import muse.net.CDUConstants;
import muse.net.CDUPacket;
import muse.net.CDUResource;
import muse.util.CacheDir;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.DebugLog;

/**
 *	CameraMind is the EM for camera entities. It contains
 * the CDU hooks for receiving postcard (more generically,
 * resource) packets.
 */
public class CameraMind extends EntityMind {
	private TargetFinder targetFinder;
	
	/**
	 * coreInitialize method
	 */	
	public void coreInitialize(Locale locale) {
		super.coreInitialize(locale);
		enableSound();
	}
	
	/**
	 * Creates the target finder.
	 */
	public void initialize() {
		super.initialize();
		// Created in initialize, so requestTrigger must not run before it.
		targetFinder = new TargetFinder((LocaleCore)theLocale);
	}
	
	/**
	 * initPropertyInfo method
	 */
	public void initPropertyInfo() {
		super.initPropertyInfo();

		PropertyInfo pi = null;
		
		try {
			addPropertyInfo(new PropertyInfo("focusInfo", "FI_CAMERA"), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("crosshair", 0, Integer.MAX_VALUE, "interface/crosshairs/cross.png"), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("sendPicture", false), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("soundname", 0, Integer.MAX_VALUE, "camera.wav"), 1, 1, 0);
			addPropertyInfo(new PropertyInfo("textures", 0, Integer.MAX_VALUE, "misc/default_video.jpg"), 1, 1, 0);

			// Change default values of certain properties.
			getPropertyInfo("mass").setDefault("25");
			getPropertyInfo("inventoriable").setDefault(new Boolean(true));
			getPropertyInfo("skin").setDefault("camera");
		}
		catch(InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity " + getEntityName(), e);
		}		
	}
	
/**
 *	This is called when the camera is triggered.
 */
public void requestTrigger(int inputState, int inputType){
	// If the owner cannot be resolved, no event is sent.
	Entity owner = localeCore.getEntity(getPropertyInt("parentEID"));
	if( owner != null ) {
		targetFinder.setPlayer( owner );
		targetFinder.findTarget();
		
		if( targetFinder.isTargetValid() && targetFinder.getTargetEntity() != null ) {
			dispatchPictureTakenEvent(owner, targetFinder.getTargetEntity());
		} else {
			dispatchPictureTakenEvent(owner, null);
		}
	}
}

/**
 *	dispatchPictureTakenEvent( Entity) - Dispatches a WorldEvent with the owner and name of the
 * owner of this camera, and the entity the player is taking a picture of, if specified.
 */
private final void dispatchPictureTakenEvent( Entity owner, Entity target ) {
	// With no target, the event carries ID 0 and a null name.
	String targetName = null;
	int targetID = 0;
	if( target != null ) {
		targetName = target.getEntityName();
		targetID = target.getEntityID();
	}
	
	DebugLog.debugPrint("CameraMind - picture taken of " + targetName );
	
	WorldEvent event = localeCore.getEmptyWorldEvent( WorldEvent.PICTURE_TAKEN, 0 );
	event.producerEID = owner.getEntityID();
	event.paramA = targetID; 
	event.paramG = owner.getEntityName();
	event.paramH = targetName;

	localeCore.disperseWorldEvent( event );
}

/**
 * processCDUPacket(CDUPacket) method.
 * Handles CDUPacket resource packets,
 * letting the Mind care for incoming camera postcards.
 */
public void processCDUPacket(CDUPacket packet) {
	switch(packet.PID) {
		case CDUConstants.RESOURCE:
			// Only PID 9 with subtype 3 is consumed here. Every other packet goes to the
			// superclass.
			switch((short) packet.subType) {
				case 3:
					// A postcard packet came in: save its picture to the cache directory.
					CDUResource cdur = (CDUResource)packet;
					
					// The received picture is saved in the cache directory under a name built from
					// the raw time.
					File pictureFile = CacheDir.getCacheFile( TimeKeeper.getRawTime() + ".jpg" );
					byte [] src = cdur.getResource();
					
					try {
						// This break leaves only the inner switch, so an empty postcard falls
						// through to super.processCDUPacket.
						if( cdur.getResourceLength() == 0 ) {
							// There's no postcard to save...
							break;
						}
						
						FileOutputStream fos = new FileOutputStream( pictureFile );
						try {
							fos.write(src, 0, cdur.getResourceLength());
						} finally {
							fos.close();
						}
					} catch (Exception e) {
						DebugLog.warnWithException("Unable to save resource : " + cdur.resName + " to the filesystem", e);
						return;
					}
					
					// After saving, the packet is not passed on, and the e-mail is only logged,
					// not sent.
					Log.logInfo("Sending postcard " + pictureFile.getPath() + " to " + cdur.resName);
					DebugLog.warn("CameraMind[processCDUPacket]: Sending of email is currently disabled due to gcj support");
					return;
				default:
					break;
			}
			break;
		default:
			break;
	}
	super.processCDUPacket(packet);
}
}
