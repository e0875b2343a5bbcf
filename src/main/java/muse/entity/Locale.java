package muse.entity;

import muse.client.combat.ProjectileManager;
import muse.client.combat.projectile.Projectile;
import muse.client.ClientInterface;
import muse.entity.event.MotionEvent;
import muse.locale.Collision;
import muse.renderer.MediaManager;
import muse.server.CombatManager;
import muse.server.catalog.EcommerceServer;
import muse.util.MotionListener;
import muse.util.MediaInitializer;
import muse.util.audio.AudioEventListener;
import muse.util.WorldEventListener;
import muse.util.character.Skin;
import muse.util.character.SkinManager;
import muse.util.video.VideoPlayer;

/**
 * Locale interface class to be implemented by all the locale types.
 *
 *
 */
public interface Locale {
	
	public String getEntityName(int entityID);
	
	/**
	 * LevitateMind removes a force by applying its negation later, so successive calls must
	 * combine for a press and release pair to cancel out.
	 */
	public void applyForce(Entity entity, float[] force, byte forceTypes);

	/**
	 * LevitateMind passes {0, rate, 0} and stops a spin by applying the negated rate. Calls must
	 * combine for that to cancel.
	 */
	public void applyRotation(Entity entity, float[] rotationVec);

	public void applyFixedRotation(Entity entity, float[] rotationVec);

	public void applySlerpRotation(Entity entity, float[] rotationVec, int rotationTime);

	public void applyTurn(Entity entity, float angle, int dir);

	public boolean moveForward(Entity entity, boolean localEntity);

	public boolean moveBackward(Entity entity, boolean localEntity);

	/**
	 * Initiates the move of an entity to a new position.
	 *
	 * @param entity entity to be moved
	 * @param position position to which the entity is moved
	 * @param frameCount frame count
	 * @param velocity velocity
	 * @param acceleration acceleration
	 * @param listener motion listener
	 * @param moveControlFlags move control flags
	 */
	public void moveTo(Entity entity, float[] position, int frameCount, int velocity, int acceleration, MotionListener listener, int moveControlFlags);

	/**
	 * Checks if there is a collision between a Ray and a given entity.
	 *
	 * @param returnCollision a pre-allocated Collision
	 * @param entity
	 * @param rayPosition coordinate of ray to cast
	 * @param rayDirection direction to cast
	 * @param targetEntity target entity
	 * @return true if there is a collision; false otherwise
	 */
	public boolean checkEntityRay(Collision returnCollision, Entity entity, float[] rayPosition, float[] rayDirection, Entity targetEntity);

	/**
	 * Adds an entity that may be hit by a chat object.
	 *
	 * @param entity to be added
	 */
	public void addChatListener(Entity entity);

	/**
	 * Removes an entity that may be hit by a chat object.
	 *
	 * @param entity to be removed
	 */
	public void removeChatListener(Entity entity);
	
	// /////////////////
	// Media
	// /////////////////
	/** @return MediaManager instance */
	public MediaManager getMediaManager();

	/**
	 * Creates a sound.
	 * @param filename file to play
	 * @return assigned sound ID
	 */
	public int initSound(String filename);

	/**
	 * Creates a sound.
	 * @param filename file to play
	 * @param samples sample type
	 * @param sound3D three-dimensional sound attenuation on/off
	 * @return assigned sound ID
	 */
	public int initSound(String filename, byte samples, boolean sound3D);

	/**
	 * Creates a sound.
	 * @param filename file to play
	 * @param samples sample type
	 * @param callback
	 * @return assigned sound ID
	 */
	public int initSound(String filename, byte samples, AudioEventListener callback);

	/**
	 * Plays a sound.
	 * @param soundID
	 */
	public void playSound(int soundID);

	/**
	 * Plays a sound.
	 * @param soundID
	 * @param playLoop true for looping play
	 */
	public void playSoundLoop(int soundID, boolean playLoop);
	
	/**
	 * Sets playback mute per sound.
	 * @param soundID - sound to mute
	 * @param mute true to mute
	 */
	public void muteSound(int soundID, boolean mute);

	/**
	 * Stops a sound from playing.
	 * @param soundID
	 */
	public void stopSound(int soundID);
	
	/**
	 * Sets sound pause/un-pause state.
	 * @param soundID id of the sound to pause
	 * @param pause true for pausing
	 */
	public void pauseSound(int soundID, boolean pause);
	
	/**
	 * Sets the volume of the sound.
	 * @param soundID id of the sound
	 * @param value of the volume
	 */
	public void setSoundVolume(int soundID, float value);

	/**
	 * Sets the balance of the sound.
	 * @param soundID id of the sound
	 * @param value balance value
	 */
	public void setSoundBalance(int soundID, float value);

	/**
	 * Calculates current actual loudness of a sound.
	 * @param volume initial loudness
	 * @param surfaceMaterial
	 * @param distance
	 * @return current actual loudness
	 */
	public float adjustSoundLoudness(float volume, String surfaceMaterial, int distance);

	/**
	 * Stops and removes a sound.
	 * @param soundID
	 */
	public void closeSound(int soundID);

	/**
	 * Creates a video player.
	 * @param filename media file name to play
	 * @param textures array of textures that will be fed by the video player
	 * @param callback
	 * @return assigned video ID
	 */
	public int initVideo(String filename, int[] textures, MediaInitializer callback);

	/**
	 * Creates a video player.
	 * @param filename media file name to play
	 * @param uniqueID unique id
	 * @param callback
	 * @return assigned video ID
	 */
	public int initVideo(String filename, String uniqueID, MediaInitializer callback);

	/**
	 * Sets video player state to Play mode
	 * @param videoID
	 */
	public void playVideo(int videoID);
	
	/**
	 * Sets video player state to Play mode
	 * @param videoID id of the video 
	 * @param loop repetition flag
	 */
	public void playVideoLoop(int videoID, boolean loop);

	/**
	 * Sets playback mute per video.
	 * @param videoID - video to mute
	 * @param mute true to mute
	 */
	public void muteVideo(int videoID, boolean mute);
	
	/**
	 * Sets video player state to Stop mode
	 * @param videoID
	 */
	public void stopVideo(int videoID);
	
	/**
	 * Sets video player state to Pause mode
	 * @param videoID
	 */
	public void pauseVideo(int videoID);

	/**
	 * Sets the volume of the video's audio track.
	 * @param videoID id of the video
	 * @param value of the volume
	 */
	public void setVideoVolume(int videoID, float value);

	/**
	 * Sets the balance of the video's audio track.
	 * @param videoID id of the video
	 * @param value balance value
	 */
	public void setVideoBalance(int videoID, float value);
	
	/**
	 * Retrieves the given video player
	 * @param videoID id of the video
	 * @return video player
	 */
	public VideoPlayer getVideoPlayer(int videoID);
	
	/**
	 * Refresh the given texture
	 * @param textureID id of the texture
	 */
	public void refreshTexture(int textureID);

	/**
	 * Stops and removes a video player.
	 * @param videoID
	 */
	public void closeVideo(int videoID);

	/**
	 * Creates a MusicalInstrument object
	 * @return assigned MusicalInstrument ID
	 */
	public int initMusicalInstrument(int instrumentID);

	/**
	 * Plays a musical note.
	 * @param instrumentID
	 * @param note number of the note
	 * @param accent number of the accent
	 * @param duration duration of the note
	 */
	public void playNote(int instrumentID, int note, int accent, int duration);

	/**
	 * Set musical instrument
	 * @param instrumentID object ID
	 * @param instrument instrument
	 */
	public void setInstrument(int instrumentID, int instrument);

	/**
	 * Sets the volume of the musical instrument.
	 * @param instrumentID object ID
	 * @param value of the volume
	 */
	public void setMusicalInstrumentVolume(int instrumentID, float value);

	/**
	 * Sets the balance of the musical instrument.
	 * @param instrumentID object ID
	 * @param value balance value
	 */
	public void setMusicalInstrumentBalance(int instrumentID, float value);

	/**
	 * Sets musical instrument mute state.
	 * @param instrumentID object ID
	 * @param mute true to mute
	 */
	public void muteMusicalInstrument(int instrumentID, boolean mute);

	/**
	 * @return ecommerce manager instance
	 */
	public EcommerceServer getEcommManager();

	/**
	 * Assigns an item to the targeted entity.
	 * @param targetEntity
	 * @param itemID entity ID of the item
	 * @param useType use type
	 */
	public void getInventoryItem(Entity targetEntity, int itemID, int useType);

	/**
	 * Drops an item from the targeted entity.
	 * @param targetEntity
	 * @param itemID entity ID of the item
	 * @param useType use type
	 */
	public void dropInventoryItem(Entity targetEntity, int itemID, int useType);

	/**
	 * Checks if entity is inside the inventory of another entity.
	 * @param parentEntity
	 * @param targetEntity
	 */
	public boolean verifyIfTypeIsInInventory(Entity parentEntity, Entity targetEntity);

	/**
	 * Verifies that an entity has the ability to be picked up
	 * @param targetEntity - entity to check
	 * @param itemID entity ID of the item
	 */
	public boolean isGettable(Entity targetEntity, int itemID);
	
	/**
	 * @return server combat manager.
	 */
	public CombatManager getServerCombatManager();

	/**
	 * @return projectile manager.
	 */
	public ProjectileManager getProjectileManager();
	
	/**
	 * Adds a projectile to the locale's list.
	 * @param proj projectile to add.
	 */
	public void addProjectile(Projectile proj);
	
	/**
	 * Checks if a entity is inside another entity. 
	 * @param entity - entity you want to check if inside containerEntity
	 * @param containerEntity - entity you want to check if entity inside
	 */
	public boolean isEntityInEntity(Entity entity, Entity containerEntity);
	
	/**
	 * Display message text.
	 * @param sourceEntity source of text
	 * @param message text to display
	 */
	public void displayText(Entity sourceEntity, String message);
	
	/**
	 * @return The object id of the player associated with this Locale instance.
	 */
	public int getEntityID();
	
	public int getEntityIDByName(String name);
	
	/**
	 * @return The number of players in-game at this time.
	 */
	public int getPlayerCount();
	
	/**
	 * Binds a texture by the given file name.
	 * 
	 * @param textureFileName String name of the file to load for the texture data.
	 * @return int identifier of the bound texture. 
	 */
	public int bindTexture(String textureFileName);
	
	/**
	 * Looks up a texture that is already bound.<BR><BR>
	 * 
	 * @param textureFileName The file name of the texture object.
	 * @param byteSize The size of the texture in bytes.
	 * 
	 * @return The number of the bound texture.
	 */
	public int getBoundTexture(String textureFileName, int byteSize);
	
	/**
	 * Looks up the height and width of a texture.<BR><BR>
	 * 
	 * @param textureNumber The number of the texture.
	 * @param returnArray array that receives the size of the texture.
	 */
	public void getTextureSize(int textureNumber, int[] returnArray);
	
	/**
	 * @param textureNumber ID number of the texture whose filename 
	 * to retrieve.
	 * 
	 * @return The filename of the texture.
	 */public String getTextureFileName(int textureNumber);

	/**
	 * Register WorldEventListener instance to listen for an event type.
	 * 
	 * @param l an instance of a listener
	 * @param eventType event mask
	 * @param registrationType type of registration
	 */
	public void registerForEvent(WorldEventListener l, int eventType, int registrationType);
	
	/**
	 * Register WorldEventListener instance to listen for an event type.
	 * 
	 * @param l an instance of a listener
	 * @param eventType event mask
	 * @param registrationType type of registration
	 * @param enabled enabled flag
	 */
	public void registerForEvent(WorldEventListener l, int eventType, int registrationType, boolean enabled);
	
	/**
	 * Removes a WorldEventListener from the specified event notification list.
	 * 
	 * @param l an instance of the listener that removes itself from the notification list
	 * @param eventType The event type to unregister.
	 */
	public void unregisterForEvent(WorldEventListener l, int eventType);
	
	/**
	 * Removes a WorldEventListener from all event notification lists.
	 * 
	 * @param l an instance of the listener to remove from the notification lists
	 */
	public void unregisterForAllEvents(WorldEventListener l);
	
	/**
	 * @return True if this implementation is a mind implementation; false otherwise.
	 */
	public boolean isMind();
	
	/**
	 * @param entityName String name of the entity to check for wizard status.
	 * @return True if the entity is a wizard; false otherwise.
	 */
	public boolean isWizard(String entityName);
	
	/**
	 * @param entityName String name of the entity to check for player status.
	 * @return True if the entity is a player; false otherwise.
	 */
	public boolean isPlayer(String entityName);
	
	/**
	 * Calculate a point in the center of a group.
	 * 
	 * @param entityIDs a list of IDs of entities
	 * @return a center point of the entities
	 */
	public int[] getCenterPoint(int[] entityIDs);
	
	/**
	 * Evaluates whether the subject entity fits at a given position.
	 * 
	 * @param entity the subject entity that the method will evaluate for collisions
	 * @param newPos new position of the subject
	 * @param returnNear flag returning the nearest collision layer or the furthest one 
	 *  
	 * @return true if subject fits at the new position
	 */
	public boolean doesEntityFit(Entity entity, float[] newPos, boolean returnNear);

	/**
	 * Update the locale
	 * @param worldTime
	 */
	public void update(long worldTime);
	
	/**
	 * @return locale's timer
	 */
	public long getWorldTime();
	
	/**
	 * Initiates removal of Locale
	 * @param sendServer - flag to inform of locale removal.
	 */
	public void unloadLocale(boolean sendServer);

	/**
	 * Retrieves the IDs of entities visible from the cell identified by the cell id.
	 * 
	 * @param cellID the entity ID of the cell.
	 * @return the entity IDs of entities that are visible from the given cell
	 */
	public int[] getCellVisibilityList(int cellID);

	/**
	 * Retrieves the name of the cell of the given entity.
	 * @return cell's name
	 */
	public String getCellName(Entity cellEntity);
	
	/**
	 * Retrieves the name of a cell.
	 * @param cellentityID - cell ID of which to get the name.
	 * @return cell's name
	 */
	public String getCellName(int cellentityID);
	
	/**
	 * @return The client interface.
	 */
	public ClientInterface getUI();
	
	
	/**
	 * Executes an external program
	 * @param arg0 program
	 * @param arg1 argument
	 * @param arg2 argument
	 * @param args further arguments
	 * @return result of the execution
	 */
	public String execProgram(String arg0, String arg1, String arg2, String[] args, boolean isApp, boolean conn);

	/**
	 * Initiate a skin on the given entity.
	 * @param theEntity
	 * @return true if successful.
	 */
	public boolean initializeSkin(Entity theEntity);
	
	/**
	 * Sets the skin manager.
	 * @param skmgr a skin manager.
	 */
	public void setSkinManager(SkinManager skmgr);

	/**
	 * Let's the locale reference the skin correctly.
	 * */
	public void mouseTransform(Entity modelEntity);
	
	/**
	 * Sets a skin (clothes) on the entity's body.
	 * 
	 * @param targetEntity - entity to which this skin is applied.
	 * @param positionID - The outfit position identifier.
	 * @param skin - A skin object.
	 */
	public void setEntitySkin(Entity targetEntity, int positionID, Skin skin);

	/**
	 * Sets a skin (clothes) on the entity's body.
	 * 
	 * @param targetEntity - entity to which this skin is applied.
	 * @param positionID The outfit position identifier.
	 * @param fileRoot The root name of the skin.
	 */
	public void setEntitySkin(Entity targetEntity, int positionID, String fileRoot);

	/**
	 * Finds the current skin at the specified position.
	 * 
	 * @param targetEntity - entity whose skin is looked up.
	 * @param positionID The outfit position identifier.
	 */
	public Skin getEntitySkin(Entity targetEntity, int positionID);

	/**
	 * Indicate to the entity that it has just collided with another entity
	 * @param me the colliding entity
	 * @param evt the collision event
	 */
	public void entityCollided(Entity me, MotionEvent evt);
	
	/**
	 * Creates a new empty world event.
	 *
	 * @param type event type
	 * @param subType sub-type of the event
	 * @return empty instance of WorldEvent
	 */
	public WorldEvent getEmptyWorldEvent(int type, int subType);
	
	/**
	 * Disperse an event.
	 *
	 * @param wEvent event to dispatch
	 */
	public void disperseWorldEvent(WorldEvent wEvent);
	
	/**
	 * Resets the physics engine state of the given entity.
	 * @param entity
	 */
	public void entityPhysicsEngineReset(Entity entity);
}
