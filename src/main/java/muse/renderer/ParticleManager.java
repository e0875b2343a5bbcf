package muse.renderer;

import java.io.File;
import java.util.Vector;

import muse.client.ResourceBroker;
import muse.client.ResourceListener;
import muse.entity.LocaleBody;
import muse.entity.PlayerMind;
import muse.entity.RenderSound;
import muse.jni.dmgl.DmglWindow;
import muse.jni.utility.Utility;
import muse.util.Clock;
import muse.util.DebugLog;
import muse.util.KeyCodes;
import muse.util.Log;
import muse.util.PropertiesManager;
import muse.util.ScheduledTask;
import muse.util.TimeKeeper;
import muse.util.character.AnimationEngine;
import muse.util.character.Skin;
import muse.util.character.SkinManager;
import muse.util.character.SkinManagerListener;
import muse.util.character.Skinable;
import muse.util.particle.Emitter;
import muse.util.particle.EmitterIO;
import muse.util.particle.ParticleSystem;

/********************************************************************************************************************
 * ParticleManager   
 * this class is used to manage particle systems.
 *
 ********************************************************************************************************************/
public class ParticleManager implements KeyCodes, SkinManagerListener, ResourceListener
{
	//-------------------- 
	private ResourceBroker fileRequester;
	private MediaManager soundController;
	private RenderSound renderSound;

	private SkinManager skinManager;

	private LocaleBody locale;
	private EmitterIO emitterIO=new EmitterIO();
	private Clock scheduler=TimeKeeper.getRenderingWorldTimer();

	private PlayerMind playerMind;
	/** local copy of player position to avoid garbage collection */
	private float []playerPosition = new float[3];

	private ParticleRenderer particleRenderer;

	private int pendingCount;

	// scratchpad used when determining distance to particle systems
	private float []particlePosition = new float[3];

	/**
	 * Systems using percentage of particles.  Multiplied by system nbrParticles.
	 * 0 - nothing displayed, 1 - full amount of particles.
	 */
	private float particleDensity;

	/** maintains list of particle emitter files that were requested from the server */
	private Vector requestedEmitters=new Vector();
	/** maintains list of particle systems that are waiting to be loaded after being requested from the server */
	private Vector missingEmitterSystems=new Vector();

	/**
	 * Bind indexes returned by openSystem are slots in systems, from 0 to 299.
	 */
	private final int MAX_SYSTEMS=300;

	/**
	 * The particle systems, indexed by their bind index.
	 */
	private ParticleSystem []systems=new ParticleSystem[MAX_SYSTEMS];

	/** the next free index into the particle system array for adding particle systems */
	private int nextFreeIndex=0;

	/** maintain the location of all the active particle systems. */
	private Vector activeSystems=new Vector();

	/** list of particle systems that are now waiting for their sprite textures to be bound. */
	private Vector animatedSystems=new Vector();

	/** All of the cell indexes visible from the current cell */
	private int[] visibleCells;
	private PropertiesManager properties=null;

	// -----------------------------------

	/**
	 * Creates a particle manager using the given sound controller and sound renderer.
	 */
	public ParticleManager(MediaManager controller,RenderSound renderSound)
	{
		this.soundController=controller;
		this.renderSound=renderSound;
		properties=PropertiesManager.getPropertiesManager();
		fileRequester=ResourceBroker.getInstance();
	}

	public void initialize(SkinManager skinManager,DmglWindow window,SkinRenderer skinRenderer)
	{
		this.skinManager=skinManager;
		setParticleDensity(properties.getFloatProperty("client","particleDensity"));
		Log.logInfo("ParticleManager - Particle density value in browser.cfg is set to: "+particleDensity);
		particleRenderer=new ParticleRenderer(this,window,skinRenderer);
	}
	
	ParticleRenderer getParticleRenderer()
	{
		return particleRenderer;
	}

	/**
	 * Sets the particle density desired.  This number should range from 0 to 1 where 0 represents and empty particle system
	 * and 1 represents a system that has the particle number as defined in the editor.
	 * @param value the density to set as a float.
	 */
	public void setParticleDensity(float value)
	{
		particleDensity=value;

		for(int i=0;i<systems.length;i++)
		{
			ParticleSystem system=systems[i];
			// Skips empty slots, unloaded systems and emitters with at most one particle. The rest
			// get arrays sized as particle count times density, so 200 particles at 0.5 gives 100.
			if(system==null || !system.isLoaded() || system.getEmitter().getNbrParticles()<=1)
				continue;
			// update to proper particle size
			system.getParticlePool().createParticleArrays((int)(system.getEmitter().getNbrParticles()*value));
		}
		
		// A density of 0 mutes the sound of every active system.
		updateSoundMuting();
	}

	void bindResources(TextureManager textureManager)
	{
		// if sprite system, then bind
		if(particleDensity>0)
		{
			for(int i=0;i<animatedSystems.size();i++)
			{
				ParticleSystem system=(ParticleSystem)animatedSystems.elementAt(i);
				system.setBindIndex(textureManager.lookupInt(
					system.getEmitter().getResourceName(),
					33));
			}
			// The list is cleared only inside the density check. With density 0 it is kept, and
			// those systems bind once density is raised.
			animatedSystems.clear();
		}
	}

	private void updateSoundMuting()
	{
		// iterate active particle system list
		for(int i=0;i<activeSystems.size();i++)
		{
			// Each system is muted when out of view or when density is 0 or below.
			ParticleSystem system=(ParticleSystem)activeSystems.elementAt(i);
			// mute sound based on visibility and particle density
			soundController.muteSound2(system.getSoundBindIndex(),!system.isVisible() || (particleDensity>0?false:true));
		}
	}

	/**
	 * Returns the desired particle density value.
	 * This number ranges from 0 to 1 where 0 represents and empty particle system
	 * and 1 represents a system that has the particle number as defined in the editor.
	 * @return the density as a float.
	 */
	public float getParticleDensity()
	{
		return particleDensity;
	}

	final void setLocale(LocaleBody level)
	{
		locale=level;
	}

	public void unloadLocale(boolean stageOnly)
	{
		DebugLog.debugPrint("ParticleManager: unloadLocale: "+stageOnly);
		
		locale=null;

		requestedEmitters.clear();
		missingEmitterSystems.clear();
		
		int sizeOf=systems.length;
		for(int i=0;i<sizeOf;i++)
		{
			systems[i]=null;
		}
		
		activeSystems.clear();

		particleRenderer.resetForLocale(stageOnly);
	}


	/**
	 * Returns a reference to the activeSystems container field.
	 *
	 * @return a reference to activeSystems container field
	 */
	final Vector getActiveSystems()
	{
		return activeSystems;
	}



	/**
	 * Calls update method on all active particle systems.
	 */
	final void updateParticles2()
	{
		// cycle through active particle systems
		ParticleSystem system=null;
		int i, sizeOf=activeSystems.size();
		for(i=0;i<sizeOf;i++)
		{
			((ParticleSystem)activeSystems.elementAt(i)).getParticlePool().updateParticles();
		}
	}


	
	/** Updates the visibility of the active particle systems from the player's current cell. Sets the <code>visible</code>
	 * field in ParticleSystems. */
	public void refreshVisibility()
	{
		// Needs setLocale and setPlayerMind first. Only systems whose visibility changed get their
		// volume and muting updated, with volume set before the unmute.
		visibleCells=locale.getCellVisibilityList(playerMind.getCellID());
		
		for(int i=0,sizeOf=activeSystems.size();i<sizeOf;i++)
		{
			ParticleSystem system=((ParticleSystem)activeSystems.elementAt(i));
			
			boolean visible=isCellVisible(system.getCellID());
			
			if(system.isVisible()!=visible)
			{
				system.setVisibility(visible);
				if(system.isVisible())
					renderSound.adjustSoundVolume(system);
				soundController.muteSound2(system.getSoundBindIndex(),!system.isVisible() || (particleDensity>0?false:true));
			}
		}
	}
	
	/**
	 * Unlike refreshVisibility, this only sets the visible flag and leaves sounds untouched.
	 */
	public void setVisibleCell(int cell)
	{
		visibleCells=locale.getCellVisibilityList(cell);
		
		for(int i=0,sizeOf=activeSystems.size();i<sizeOf;i++)
		{
			ParticleSystem system=((ParticleSystem)activeSystems.elementAt(i));
			
			boolean visible=isCellVisible(system.getCellID());
			
			if(system.isVisible()!=visible)
			{
				system.setVisibility(visible);
			}
		}	
	}

	/**
	 * Needs visibleCells from refreshVisibility or setVisibleCell. playSystem, playSystemAfter and
	 * onEmitterReceived rely on it too.
	 */
	private boolean isCellVisible(int cell)
	{
		for(int i=0,lenOfCells=visibleCells.length;i<lenOfCells;i++)
		{
			if(cell!=visibleCells[i])
				continue;

			return true;
		}

		return false;
	}

	/**
	 * Creates a particle system for the specified emitter file and stores it in the first free slot.
	 * If the emitter file is missing locally it is requested from the server.
	 *
	 * @param emitterName the emitter file name, ".dpe" is appended if missing.
	 *
	 * @return the bind index of the new particle system, or a negative error code.
	 */
	public int openSystem(String emitterName)
	{
		// Return codes: -4 for an empty name, -8 for a null name or an open error, -15 for an
		// incompatible version and -11 when no slot is free. Otherwise the slot index is returned.
		if(emitterName!=null)
		{
			if(emitterName.equals(""))
				return -4;

			if(!emitterName.endsWith(".dpe"))
				emitterName=emitterName+".dpe";

			// find the next free slot
			nextFreeIndex=0;
			// Scanning from 0 every time reuses slots freed by closeSystem.
			while(nextFreeIndex<MAX_SYSTEMS && systems[nextFreeIndex]!=null)
				nextFreeIndex++;

			if(nextFreeIndex<MAX_SYSTEMS)
			{
				ParticleSystem system=new ParticleSystem(emitterName,this);
				int outcome=system.openParticleSystem(emitterIO,locale);

				// -15: incompatible version
				if(outcome==-15)
				{
					Log.logWarning("Incompatible version loading "+emitterName+". The emitter cannot be loaded.");
					return outcome;
				}
				// -8: error opening the emitter
				if(outcome==-8)
				{
					Log.logWarning("Error opening "+emitterName+". The emitter cannot be loaded.");
					return outcome;
				}
				// -10: opened, -1: emitter file missing locally
				if(outcome==-10 || outcome==-1)
				{
					// A system whose emitter is missing still takes a slot and gets an index, so
					// it can be played before the file arrives. Request keys carry the "emitter/"
					// prefix to match the names handed back by resourceReceived and
					// fetchFileCanceled, and several systems may wait on one request.
					if(outcome==-1)
					{
						// request the emitter file from the server only once
						if(!requestedEmitters.contains("emitter/"+emitterName))
						{
							Log.logInfo("Requesting missing emitter file "+emitterName+" from server.");
							requestedEmitters.addElement("emitter/"+emitterName);
							fileRequester.fetchFile("emitter/"+emitterName,this,null,ResourceBroker.PRIORITY_NORMAL);
						}
						missingEmitterSystems.addElement(system);
					}
					if(outcome==-10)
					{
						Emitter emitter=system.getEmitter();
						String resName=emitter.getResourceName();
						// mode 2 binds a sprite texture later, mode 3 loads a skin
						if(emitter.getMode()==2 && !resName.equals(""))
							animatedSystems.addElement(system);
						else if(emitter.getMode()==3 && !resName.equals(""))
							initSkin(system,resName);

						system.setSoundBindIndex(soundController.loadSound(emitter.getSoundFile()));
					}
					systems[nextFreeIndex]=system;
					outcome=nextFreeIndex;
					// Reserves the emitter's full particle count, whatever the density.
					particleRenderer.reserveParticles(system.getEmitter().getNbrParticles());
				}
				// For any other outcome the system is not stored; the code itself becomes its bind
				// index and is returned.
				system.setParticleSystemBindIndex(outcome);
				return outcome;
			}

			// no free slot left, close all auto-close systems
			Object obj=null;
			int closedCount=0;
			for(int i=0;i<systems.length;i++)
			{
				ParticleSystem system=systems[i];
				if(system!=null && system.isAutoClose())
				{
					closeSystem(system.getParticleSystemBindIndex());
					closedCount++;
				}
			}
			DebugLog.debugPrint("Unable to initialize particle system: "+emitterName+" because the maximum size of the particle system array has been reached. Closed the following number of auto-close particle systems: "+closedCount);
			return -11;
		}
		DebugLog.warn("Unable to initialize particle system because the emitter file name specified is null.");
		return -8;
	}

	/** Sets the position and cell of the particle system at the given index. */
	public final void setPosition2(int index,float []position, int cell)
	{
		// Callers must pass an index that holds a system; only negative indexes are ignored.
		if(index>=0)
			systems[index].setPosition(position, cell);
	}

	/** Sets the rotation of the particle system at the given index. */
	public final void setRotation2(int index,float []rotation)
	{
		if(index>=0)
			systems[index].setRotation(rotation);
	}
	
	/** Closes the particle system at the given index. */
	public synchronized void closeSystem(int psIndex)
	{
		if(psIndex<0)
			return;

		ParticleSystem system=systems[psIndex];
		// An empty slot is ignored. Otherwise the system is reset before it leaves the lists and
		// its slot is cleared.
		if(system==null)
			return;

		// reset the particle system
		system.reset();

		// remove particle system from active vector
		if(activeSystems.contains(system))
		{
			activeSystems.removeElement(system);
		}

		// remove reference to missing Emitter system before clearing ParticleSystem.
		if(missingEmitterSystems.contains(system))
		{
			missingEmitterSystems.removeElement(system);
		}
		
		if(animatedSystems.contains(system))
		{
			animatedSystems.removeElement(system);
		}
		
		soundController.closeSound2(system.getSoundBindIndex());
		
		systems[psIndex]=null;
	}
	
	/** resets all state */
	public void reset()
	{
		Object obj=null;
		
		for(int i=0;i<systems.length;i++)
		{
			if((systems[i])!=null)
			{
				systems[i].reset();
			}
			systems[i]=null;
		}
		
		activeSystems.clear();
		animatedSystems.clear();
		nextFreeIndex=0;
		requestedEmitters.clear();
		missingEmitterSystems.clear();
	}

	/** Starts playing the particle system at the given index. */
	public void playSystem(int index)
	{
		if(index>=0)
		{
			// The system is marked as should-be-playing even when not loaded, so onEmitterReceived
			// can start it once its emitter arrives.
			ParticleSystem system=systems[index];

			// remove particle system from active vector in case start is called again for an already active system
			if(activeSystems.contains(system))
			{
				// Replaying an active system stops its sound and removes it first, so it is never
				// listed twice.
				activeSystems.removeElement(system);
				soundController.stopSound2(system.getSoundBindIndex());
			}

			// mark as being played
			system.setShouldBePlaying(true);
		
			// set visibility, play sounds.  if the particle system is not loaded don't process
			if(system.isLoaded())
			{
				system.setVisibility(isCellVisible(system.getCellID()));
				soundController.muteSound2(system.getSoundBindIndex(),!system.isVisible() || (particleDensity>0?false:true));

				// if visible, update sound volume before playing.
				if(system.isVisible())
				{
					// Distance is set before adjustSoundVolume is called, and volume before
					// playback starts.
					updateDistance(system);
					renderSound.adjustSoundVolume(system);
				}
				
				// A burst plays its sound once and rewinds its particles; other systems loop.
				if(system.isParticleBurst())
				{
					soundController.playSound2(system.getSoundBindIndex());
					// reset to start position
					system.getParticlePool().resetParticles();
				}
				else
				{
					// play looped
					soundController.playSoundLooped(system.getSoundBindIndex(),true);
				}

				// set last time
				system.setLastTime(Utility.getTime());

				// add to active systems
				activeSystems.addElement(system);
			}
		}
	}

	/** Starts playing the particle system at the given index and schedules it to stop at the given time. */
	public void playSystemAfter(int index,long playTime)
	{
		if(index>=0)
		{
			// The stop is scheduled even if the system is not loaded yet. Systems started here
			// always loop, bursts included.
			ParticleSystem system=systems[index];

			// remove particle system from active vector in case start is called again for an already active system
			if(activeSystems.contains(system))
			{
				activeSystems.removeElement(system);
				soundController.stopSound2(system.getSoundBindIndex());
			}

			// set flag so playSound can be called next time its loaded
			system.setShouldBePlaying(true);
		
			// schedule the stop
			new StopTask(index).scheduleAt(scheduler,playTime);
		
			// set visibility, play sounds.  if the particle system is not loaded don't process
			if(system.isLoaded())
			{			
				system.setVisibility(isCellVisible(system.getCellID()));
				
				// if visible, update sound volume before playing.
				if(system.isVisible())
				{
					updateDistance(system);
					renderSound.adjustSoundVolume(system);}

				soundController.muteSound2(system.getSoundBindIndex(),!system.isVisible() || (particleDensity>0?false:true));
				
				// play looped
				soundController.playSoundLooped(system.getSoundBindIndex(),true);

				// set last time
				system.setLastTime(Utility.getTime());

				// add to active systems
				activeSystems.addElement(system);
			}
		}
	}

	/** Stops the particle system at the given index. */
	public void stopSystem(int index)
	{
		if(index>=0)
		{
			ParticleSystem system=systems[index];
			
			// determin if should be playing
			if(system!=null && system.getShouldBePlaying())
			{
				// Only loaded systems were added to activeSystems, so only they need removing and
				// stopping.
				if(system.isLoaded())
				{	
					// remove particle system from active vector
					activeSystems.removeElement(system);
					soundController.stopSound2(system.getSoundBindIndex());
				}
                
				// remove flag
				system.setShouldBePlaying(false);
			}
		}
	}

	private void onEmitterReceived(String emittername,boolean received)
	{
		ParticleSystem system=null;

		if(received)
		{
			Log.logInfo(emittername+" emitter file was successfully received from server and copied locally.");

			// check to determin if there is a particle system that requested emitter was loaded for
			for(int i=0;i<missingEmitterSystems.size();system=null,i++)
			{
				// Every waiting system with this emitter is opened, so one download serves all of
				// them.
				system=(ParticleSystem)missingEmitterSystems.elementAt(i);
				
				if(("emitter/"+system.getEmitterName()).equals(emittername))
				{
					// open the particle system
					int outcome=system.openParticleSystem(emitterIO,locale);
					
					String resName=null;
					Emitter emitter=null;

					// -10: opened
					if(outcome==-10)
					{
						emitter=system.getEmitter();
		
							system.setSoundRange(emitter.getSoundRange());
							system.setSoundType(emitter.getSoundType());
	
							resName=emitter.getResourceName();
							// mode 2 binds a sprite texture later, mode 3 loads a skin
							if(emitter.getMode()==2)
							{
								if(!resName.equals(""))
									animatedSystems.addElement(system);
							}
							else if(emitter.getMode()==3)
							{
								if(!resName.equals(""))
									initSkin(system,resName);
							}
	
							// associate particle system with sound file
							
							DebugLog.debugPrint("\tParticleManager - emitter sound is: "+emitter.getSoundFile());
							
							system.setSoundBindIndex(soundController.loadSound(emitter.getSoundFile()));
							
							// if particle system was already asked to play, start it now.
							if(system.getShouldBePlaying())
							{
								system.setVisibility(isCellVisible(system.getCellID()));
  
								// if the particle system is visible, then regardless of when the emitter sound loads adjust the distance first.
								if(system.isVisible())
								{
									updateDistance(system);
									renderSound.adjustSoundVolume(system);																		
								}
								
								soundController.muteSound2(system.getSoundBindIndex(),!system.isVisible() || (particleDensity>0?false:true));
							
								// A system with a particle body is handed to it through
								// emitterNowAvailable instead of being started here.
								if(system.getParticleBody()!=null)
								{
									system.getParticleBody().emitterNowAvailable();
								}
								else
								{
									system.setShouldBePlaying(true);
								
									if(system.isParticleBurst())
									{
										soundController.playSound2(system.getSoundBindIndex());
										// reset to start position
										system.getParticlePool().resetParticles();
									}
									else
									{
										// play looped
										soundController.playSoundLooped(system.getSoundBindIndex(),true);
									}
									system.setLastTime(Utility.getTime());
									
	
									// add to active systems
									activeSystems.addElement(system);
								}
							}
					}
					// -15: incompatible version
					else if(outcome==-15)
					{
						Log.logWarning("Incompatible version loading "+emittername+". The emitter cannot be loaded.");
					}
					// -8: error opening the emitter
					else if(outcome==-8)
					{
						Log.logWarning("Error opening "+emittername+". The emitter cannot be loaded.");
					}
				}
			}
		}
		else
		{
			Log.logWarning(emittername+" emitter file was not found on the server.");
		}

		// The entry is removed whether or not the file arrived, so a later openSystem can request
		// it again.
		requestedEmitters.removeElement(emittername);
	}

	/**
	 * Call to initialize the skin using the skin manager. This will mark the skin stored with
	 * <code>particleSystem</code> to be initialized later.
	 *
	 * @param particleSystem the <code>ParticleSystem</code> to associate with the new skin.
	 * @param modelName the name of the skin file to use when initializing the skin.
	 *
	 * @see muse.util.character.SkinManager#initializeSkin
	 */
	private void initSkin(ParticleSystem particleSystem,String modelName)
	{
		skinManager.initializeSkin(this,particleSystem,modelName,null,true);
	}
	
	/**
	 * This is called when a requested skin is finished being initialized. An animated skin
	 * gets an animation engine.
	 *
	 * @param skin the particle system skin which will be animated using <code>AnimationEngine</code>.
	 * @param source the <code>ParticleSystem</code> to associate with the new skin.
	 *
	 *
	 * @see muse.util.character.SkinManager#initializeSkin
	 */
	public void skinInitialized(Skin skin,Skinable source)
	{
		ParticleSystem particleSystem=(ParticleSystem)source;
		
		if(skin.isAnimated())
		{
			// create animation engine, associates animation with skin
			AnimationEngine animationEngine=new AnimationEngine();
			animationEngine.setSkin(skin);
			skin.setAnimationEngine(animationEngine);

			// set the emitter's animation as the current sequence
			animationEngine.setCurrentSequence(particleSystem.getEmitter().getAnimation(),false,TimeKeeper.getGameTime());
		}
	}

	/**
	 * Returns the particle system entity located at the specified index.
	 *
	 * @param index location in array of the particle system entity to obtain
	 *
	 * @return the particle system at the index specified
	 */
	public ParticleSystem getSystem(int index)
	{
		if(index<0)
			return null;

		// An index of 300 or more throws ArrayIndexOutOfBoundsException.
		return systems[index];
	}

	//--------------------------------------------------
	//ACCESS CALLS
	//--------------------------------------------------

	/** Returns the number of active particle systems */
	public int getActiveCount()
	{
		return activeSystems.size();
	}

	/** Returns the number of loaded particle systems */
	public int getLoadedCount()
	{
		int count=0;
		// Counts occupied slots, including systems still waiting for their emitter file.
		for(int i=0;i<systems.length;i++)
			if(systems[i]!=null)
				count++;

		return count;
	}

	void setPlayerMind(PlayerMind mind)
	{
		playerMind=mind;
	}
	
	private final void updateDistance(ParticleSystem system)
	{
		// Fills the preallocated arrays so no garbage is created. The result is the straight-line
		// distance: from (0,0,0) to (3,4,0) it is 5.
		playerMind.getPosition(playerPosition);
		system.getPosition(particlePosition);

		// determine distance to particle system
		system.setDistanceToPlayer((float)Math.sqrt(
			((playerPosition[0]-particlePosition[0])*(playerPosition[0]-particlePosition[0]))+
			((playerPosition[1]-particlePosition[1])*(playerPosition[1]-particlePosition[1]))+
			((playerPosition[2]-particlePosition[2])*(playerPosition[2]-particlePosition[2]))));
	}

	/**
	 * A one-shot task that stops the system in a slot at the scheduled time and then cancels
	 * itself.
	 */
	class StopTask extends ScheduledTask
	{
		private Clock timer;
		private int systemIndex;
		private ParticleSystem target;

		StopTask(int index)
		{
			systemIndex=index;
			target=systems[index];
		}
		
		void scheduleAt(Clock timer,long systemTime)
		{
			this.timer=timer;
			timer.schedule(this,systemTime);
			DebugLog.debugPrint("\tParticleManager - Scheduling for "+systemTime+" for "+systemIndex);
		}

		public void run()
		{
			if(systems[systemIndex]==target)
				stopSystem(systemIndex);
			DebugLog.debugPrint("\tParticleManager - task cancelled for "+systemIndex);
			cancel();
		}
	}
	
	//--------------------
	///ResourceListener interface
	
	public void resourceReceived(String filename,File file,Object passthru)
	{
		// A null file means the server did not have the emitter.
		if(file!=null)
			onEmitterReceived(filename,true);
		else
			onEmitterReceived(filename,false);
	}
	
	public void fetchFileCanceled(String filename,Object passthru)
	{
		DebugLog.debugPrint("ParticleManager.fetchFileCanceled: removing "+filename+" from list.");
		// Waiting systems stay in missingEmitterSystems. Only the request record is dropped, so
		// the file may be fetched again.
		requestedEmitters.removeElement(filename);
	}
}
