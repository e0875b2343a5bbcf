package muse.entity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import muse.net.CDUConstants;
import muse.net.CDUResource;
import muse.util.CharDelimitedTokens;
import muse.util.CacheDir;
import muse.util.Log;
import muse.util.TimeKeeper;
import muse.util.pool.PacketFactory;
import muse.util.DebugLog;

/**
 *	Body for the Video Camera with Zoom feature, as well as the capability for CDU
 * postcard sending.
 */
public final class CameraBody extends EntityBody implements ZoomInterface, UIListener {
	
	//--------------------------------------------------
	// ZoomInterface vars and methods
	//--------------------------------------------------
	
	public short zooms[] = new short[] { 40, 10 };
	
	/**
	 * zoomStep is the next index to use, and activeZoom is the index in effect, or -1 when not
	 * zoomed.
	 */
	private int zoomStep = 0;
	private boolean zoomingIn = true;
	private int activeZoom = -1;
	
	protected int soundbind = -7;
	private long lastTriggerTime = 0;

	/**
	 * Set by an accepted trigger and cleared by the next update once the picture step has run.
	 */
	private boolean pictureCapturePending;	
	private Vector pictures = new Vector();
	private boolean texturesDirty;
	private int pictureChannel;
	private Picture currentPicture;
	private File pictureFile;
	private CDUResource pictureResource;
	private int crosshairBind;
	private static final float[] flashColor = new float[] { 0f, 0f, 0f, 1f };
	private static final long flashFadeTime = 150;
	private static final long triggerCooldown = 250;
	private Object[] confirmArgs = new Object[1];
    
    private int picturesTaken = 0; 

	/**
	 * Constructor
	 */
	public CameraBody() {
	}
	
	/**
	 * Initialize the body
	 */
	public void initialize() {
		// Set callbacks so we know when the texture, crosshair and sound changes
        getProperty("crosshair").setCallback(this);
        // Forcing the callbacks runs processPropertyChange with the current values, so the sound
        // is bound and textures are marked dirty before the first update. crosshair is not forced,
        // but the textures reload also reloads it.
        getProperty("soundname").setCallback(this);
        getProperty("soundname").forceCallback();
		getProperty("textures").setCallback(this);
		getProperty("textures").forceCallback();
		// Set the callback for the property which specifies that this camera is in the process
		// of sending one of its pictures.
		getProperty("sendPicture").setCallback(this);
    
		super.initialize();
	}

	/**
	 * destroyed method
	 */
	public void destroyed() {		
		super.destroyed();
		pictureResource = null;
	}
	
	/**
	 * Update the camera body
	 */
	public void update(long simTime) {
		// First check to see if our texture has changed
		if (texturesDirty == true) {
			// Load the textures
			this.loadTextures();
			// Then get the crosshair texture bind number
			String tempString = getPropertyString("crosshair");
			// An empty crosshair name keeps the previous bind number.
			if (tempString.length() > 0) {
				this.crosshairBind = theLocale.getBoundTexture(tempString, 33);
			}
			texturesDirty = false;
		}
		// Finish a picture capture started by the last trigger.
		if( pictureCapturePending ) {
			sendOrConfirmPicture();
		}
	}
	
	/**
	 * getCrosshairBindNumber method
	 */
	public final int getCrosshairBindNumber() {
		return crosshairBind;
	}
	
	/**
	 *	This method is overridden so that sound can be properly initialized from level files, etc.
	 */
	protected void processPropertyChange(Property property, String value) {
		// This is the name of the property to process.
		String propname = property.getName();
		
		if (propname.equals("soundname")) {
            // Remove Old sound
			this.removeSound(soundbind);
			String soundname = property.getString(this).trim();
			soundbind = this.addSound(soundname, (byte) 4);
			theLocale.setSoundVolume(soundbind, 1.0f);
		} else if (propname.equals("textures")) {
			// The textures have changed on this camera, set the dirty flag
			texturesDirty = true;
		} else if (propname.equals("crosshair")) {
			// The crosshair has changed, set the dirty flag
			texturesDirty = true;
		}
		super.processPropertyChange(property, value);
	}
	
	/**
	 * cycleZoom method
	 */
	public final short cycleZoom() {
		// Steps through zooms going in, then back out, then off. With { 40, 10 }, successive calls
		// return 40, 10, 40, -1 and then repeat. -1 means no zoom, and 0 is returned when zooms is
		// null.
		if (zooms != null) {
			activeZoom = zoomStep;
			if (zoomingIn) {
				zoomStep++;
				if (zoomStep == zooms.length) {
					zoomingIn = false;
					// Moves to the second-to-last index so the way back does not repeat the last
					// zoom.
					zoomStep -= 2; 	
				}
			} else {
				zoomStep--;
				if (zoomStep == -2) {
					zoomingIn = true;
					zoomStep = 0;
					activeZoom = -1;
					return -1;
				}
			}
			return zooms[activeZoom];
		}
		return 0;
	}
	
	/**
	 * getZoom method
	 */
	public final short getZoom() {
		// -1 means not zoomed, and 0 means there is no zoom table.
		if (zooms != null) {
			if (activeZoom != -1) return zooms[activeZoom];
			else return -1;
		}
		return 0;
	}
	
	/**
	 * resetZoom method
	 */
	public void resetZoom() {
		zoomingIn = true;
		zoomStep = 0;
		activeZoom = -1;
	}
	
	/**
	 * Set the first person view type
	 */
	public int getFirstPersonViewType() {
		return EntityConstants.FPV_CAMERA;
	}
	
	/**
	 * requestTrigger - Manages trigger cool-down
	 */
	public final void requestTrigger(int deviceType, int inputType) {
		// A trigger is accepted only if more than 250 ms of world time have passed since the last
		// accepted one. Rejected triggers do not restart the cool-down.
		if( theLocale.getWorldTime() - lastTriggerTime > triggerCooldown) {
			lastTriggerTime = theLocale.getWorldTime();
			startPictureCapture();
			super.requestTrigger(deviceType, inputType);
		}
	}
	
	/**
	 *	startPictureCapture
	 */
	private final void startPictureCapture() {
		// Hides the HUD and starts the flash now. The screenshot and the message happen in the
		// next update through pictureCapturePending, so the HUD is hidden by then.
		theLocale.playSound( soundbind );
		theLocale.getUI().setHudVisible(false);
		theLocale.getUI().getRenderer().startFlashDefault(flashColor, flashFadeTime, false, true);
		pictureCapturePending = true;
	}
	
	/**
	 *	sendOrConfirmPicture - Prepares the picture for sending, or confirms that it was taken.
	 */
	private final void sendOrConfirmPicture() {
		if( getPropertyBool( "sendPicture" ) ) {
			pictureFile = CacheDir.getCacheFile( TimeKeeper.getRawTime() + ".jpg" );
			theLocale.getUI().playSound(pictureFile.getPath(), 100);

			// Must follow the screenshot, since the packet data is read from the file just
			// written.
			this.loadPictureResource();
			
			theLocale.getUI().showInputDialog(
			this, 0, "Picture sender", "Please enter a valid e-mail address to send the picture to:", "");
			theLocale.getUI().setHudVisible(true);
		} else {
			theLocale.getUI().setHudVisible(true);
			
			if( pictures.size() > 0 ) {
				theLocale.getUI().setPictureSource(this);
				// The message counts channels from 1, so channel 0 appears as 1.
				confirmArgs[0] = new Integer(pictureChannel+1);
				theLocale.getUI().showNotice(getString("PICTURE_CONFIRM"), 3000, confirmArgs );
			}
		}
		pictureCapturePending = false;
    }
	
	/**
	 * getHolder method
	 */
	public Entity getHolder() {
		return ((LocaleCore)theLocale).getEntity(getPropertyInt("parentEID"));
	}
	
	/**
	 * loadPictureResource method
	 */
	private void loadPictureResource() {
		pictureResource = (CDUResource)PacketFactory.getPacket(CDUConstants.RESOURCE);
		// The packet fields are set before the file check, so pictureResource is non-null even
		// when no picture data gets loaded.
		pictureResource.set(getEntityID(), getEntityID(), -1, (byte) 3);
		
		byte [] data;
		try {
			if( pictureFile == null || !pictureFile.exists() ) {
				DebugLog.warn("CameraBody - There is no picture to send.");
				return;
			}

			BufferedInputStream in = new BufferedInputStream( new FileInputStream( pictureFile ) );
			data = new byte[ (int) pictureFile.length() ];
			in.read(data);
			in.close();
		} catch( Exception e ) {
			DebugLog.warnWithException("CameraBody - Error loading picture.", e );
			return;
		}
		pictureResource.setResource(data, data.length);
	}
	
	/**
	 * sendPictureResource
	 */
	private void sendPictureResource( String str ) {
		pictureResource.resName = str;
		localeCore.dispatchCDUPacket(pictureResource);
		pictureFile.delete();
	}
	
	/**
	 * replyString method from UIListener interface. This method is called when a string
	 * is 'close'd in the user interface. The num passed in is the id of the string, and
	 * the str passed in would be the string the user had entered.
	 */
	public void replyString( int num, boolean ok, String str ) {
		// The entered string becomes the resource name of the packet. The reply id is not
		// consulted, and nothing is sent unless ok is set.
		if( ok ) {
			sendPictureResource(str);
		}
	}
	
	/**
	 * replyYesNo method from UIListener interface. Stubbed out.
	 */
	public void replyYesNo(int reply, boolean choice ) {
	}
	
	/**
	 * replyOk method from UIListener interface.
	 */
	public void replyOk(int id) {
	}

	/**
	 *	getTextureBindNumber()
	 */
	public final int getTextureBindNumber() {
		// currentPicture stays null until loadTextures has loaded at least one picture.
		return currentPicture.bindNumber;
	}
	
	/**
	 *	getTextureBindNumber( int ) - Returns the picture bind number of the specified picture.
	 */
	public final int getTextureBindNumber( int pictureNumber ) {
		if( pictureNumber >= 0 && pictureNumber < pictures.size() ){
			return ((Picture)pictures.elementAt( pictureNumber )).bindNumber;
		}
		DebugLog.warn("CameraBody - Invalid picture number, " + pictureNumber + ", specified for: "
			+ this.getEntityName() + "\n. Valid picture numbers range between 0 and " + pictures.size() );
		return -1;
	}

	/**
	 *	getTextureWidth - Returns the width of the current picture.
	 */
	public final int getTextureWidth() {
		return currentPicture.pictureSize[0];
	}

	/**
	 *	getTextureHeight - Returns the height of the current picture.
	 */
	public final int getTextureHeight() {
		return currentPicture.pictureSize[1];
	}
	
	/**
	 *	changeChannel( int ) - This method allows you to change the current picture channel. If you
	 * pass in a positive number, then it will change it upwards by that many pictures. If you pass in
	 * a negative number, then it will move downwards by that many pictures.
	 */
	public void changeChannel( int offset ) {
		if( !getPropertyBool("sendPicture") ) {
			// Wraps only on reaching exactly the picture count or going below zero, so offsets of
			// +1 or -1 are expected. With 3 pictures, 2 + 1 gives 0 and 0 - 1 gives 2. Ignored
			// while sendPicture is set, and pictures must not be empty here.
			pictureChannel += offset;
			// Counts up on every channel change, capped at the number of pictures.
			picturesTaken++;
			if( picturesTaken > this.getMaxNumberOfPictures() ) picturesTaken = this.getMaxNumberOfPictures();
			if( pictureChannel == pictures.size() ) {
				pictureChannel = 0;
			} else if( pictureChannel < 0 ) {
				pictureChannel = pictures.size() - 1;
			}
			currentPicture = (Picture)pictures.elementAt( pictureChannel );
		}
	}
	
	/**
	 *	getMaxNumberOfPictures - Returns the max number of pictures this camera is configured
	 * to hold.
	 */
	public final int getMaxNumberOfPictures() {
		return pictures.size();
	}

	/**
	 *	getNumberOfPicturesTaken - Returns the total number of pictures the player has taken with
	 * this particular camera.
	 */
	public final int getNumberOfPicturesTaken() {
		return picturesTaken;
	}
	
	/**
	 *	loadTextures method
	 */
	private final void loadTextures() {
		// Resets the pictures and the count. If no texture loads, pictureChannel and
		// currentPicture keep their previous values.
		picturesTaken = 0;
		pictures.clear();
		String textures = this.getPropertyString("textures");
		// Names of the textures already loaded, used to detect duplicates.
		Vector loadedNames = new Vector();
		
		// Entries are split on '|', so "a.jpg|b.jpg|a.jpg" loads two pictures and warns about the
		// repeat. Empty entries and textures with a negative bind number are skipped.
		CharDelimitedTokens tokens = new CharDelimitedTokens(textures, '|');
		while( tokens.hasMoreTokens() ){
			// Get the next texture
			String nextTex = tokens.nextToken();
			// Only include the specified texture if it hasn't already been specified
			
			if( !loadedNames.contains(nextTex) ) {
				// Make sure there's some text in this entry
				if( nextTex.length() > 0 ) {
					loadedNames.addElement(nextTex);
					// Create the new picture and set its texture bind number.
					Picture nwPic = new Picture();
					nwPic.bindNumber = theLocale.getBoundTexture(nextTex, 32);
					// Add the new picture to the vector.
					if( nwPic.bindNumber >= 0 ) {
						theLocale.refreshTexture(nwPic.bindNumber);
						theLocale.getTextureSize(nwPic.bindNumber, nwPic.pictureSize);
						pictures.addElement(nwPic);
					}
				}
			} else {
				// Log a warning to the screen that not every texture will be loaded.
				Log.logWarning("CameraBody - You have at least 2 textures which are identical called, "
					+ nextTex + ", in the textures property of " + this.getEntityName()
					+ "\nEach texture entry MUST be unique. Not all textures have been loaded.");
			}
		}
		// If there's any pictures in the camera, set its mode to be the first picture.
		if( pictures.size() > 0 ) {
			pictureChannel = 0;
			currentPicture = (Picture)pictures.elementAt( pictureChannel );
		}
	}
	
	/**
	 * toString method
	 */
	public String toString() {
		return super.toString() + "\nMax # pictures: " + this.getMaxNumberOfPictures()
			+ " Total # pictures taken: " + this.getNumberOfPicturesTaken();
	}
}
