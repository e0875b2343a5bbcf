package muse.renderer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

import muse.client.ClientCallbacks;
import muse.client.MuseClientServer;
import muse.client.ResourceBroker;
import muse.client.ResourceListener;
import muse.client.protocol.ProtocolCodes;
import muse.entity.RenderSound;
import muse.util.DebugLog;
import muse.util.KeyCodes;
import muse.util.Log;
import muse.util.MediaInitializer;
import muse.util.MediaLocation;
import muse.util.PropertiesManager;
import muse.util.ShortConstants;
import muse.util.StateListener;
import muse.util.StateMachine;
import muse.util.audio.AudioEventListener;
import muse.util.audio.AudioSession;
import muse.util.audio.MidiInstrument;
import muse.util.audio.SessionHandler;
import muse.util.audio.SoundPlayer;
import muse.util.character.Skin;
import muse.util.video.VideoPlayer;
import muse.util.video.VideoSession;
import muse.rules.sound.SoundRule;
import muse.rules.sound.SoundRuleCompiler;

/**
 * This manager acts as a repository for the media objects used by the client presently.  It provides
 * methods used by the client to create and destroy sound and video objects.
 **/
public class MediaManager implements KeyCodes, ResourceListener, ClientCallbacks, StateListener {

	// media types, used to identify what type of object was requested from the server
	private final static Byte VIDEO_MEDIA_TYPE = new Byte((byte)1);
	/**
	 * These three Byte objects are created once and reused as tags. resourceReceived and
	 * fetchFileCanceled tell them apart with ==, so every fetchFile call must pass one of these
	 * fields rather than a new Byte.
	 */
	private final static Byte SOUND_MEDIA_TYPE = new Byte((byte)2);
	private final static Byte RULES_MEDIA_TYPE = new Byte((byte)3);
	
	public MuseClientServer client;
	private Renderer3 host;
	private ResourceBroker resourceFetcher;
	private Hashtable pendingSounds = new Hashtable();
	private Hashtable pendingVideos = new Hashtable();
	
	private StateMachine eventSource = null;
	
	private float musicVolume;
	private float soundFxVolume;
	private boolean soundEnabled = true;
	private boolean videoEnabled = true;
	private boolean musicEnabled = false;
	private String videoSystemName;
	private String soundSystemName;
	private String musicSystemName;
	/**
	 * sessionId is static, so every instance shares it and the last constructor or initialize call
	 * sets it.
	 */
	public static int sessionId;
	public static boolean soundsPreloaded = false;
	public static boolean videosPreloaded = false;
	public static final byte TYPE_DEFAULT = 0;
	public static final byte TYPE_PERMANENT = 1;
	public static final byte TYPE_MUSIC = 2;
	public static final byte TYPE_EFFECT = 3;
	public static final byte TYPE_AMBIENT = 4;
	public static final byte TYPE_ALL = 5;
	public static final int MAX_SOUNDS = 350;
	private final int MAX_VIDEOS = 15;
	private final int MAX_INSTRUMENTS = 10;
	private SoundPlayer[] sounds = new SoundPlayer[MAX_SOUNDS];
	private VideoPlayer[] videos = new VideoPlayer[MAX_VIDEOS];
	private MidiInstrument[] instruments = new MidiInstrument[MAX_INSTRUMENTS];
	private int soundIndex = 0;
	private int videoIndex = 0;
	private int instrumentIndex = 0;
	public static String soundPath;
	public static String videoPath;

	/**
	 * This map holds only permanent sounds, mapping each file name to its slot index.
	 */
	private Hashtable soundIndexByName = new Hashtable();
	private SoundPlayer dingSound = null;
	
	private Constructor soundPlayerConstructor;
	private Constructor videoPlayerConstructor;
	private Constructor musicPlayerConstructor;
	private Constructor videoSessionConstructor;
	private VideoSession videoSession;
	private Constructor audioSessionConstructor;
	private AudioSession audioSession;
	private Constructor musicSessionConstructor;
	private SessionHandler musicSession;

	// compiled sound rules, keyed by skin file name, skin id and entity name
	private Hashtable rulesByFile;
	private Hashtable rulesBySkinId;
	private Hashtable rulesByEntity;
	private PropertiesManager properties = null;
	private boolean suspended = false;
	private boolean videoSessionOpened = false;


	/**
	 * No argument constructor.
	 */
	public MediaManager() {}


	/**
	 * Constructor for standard version of client.
	 * 
	 * @param host		the renderer that is using this media manager
	 * @param client	a reference to the MuseClientServer instance
	 */
	public MediaManager( Renderer3 host, MuseClientServer client ) {
		this.host = host;
		this.client = client;
		properties = PropertiesManager.getPropertiesManager();
		resourceFetcher = ResourceBroker.getInstance();
		eventSource = client.getScores();
		eventSource.registerListener( (StateListener) this, ProtocolCodes.codeBox83, ShortConstants.ONE_BOXED );
	} // end of MediaManager constructor


	/**
	 * Constructor that configures only the named sound system.
	 * 
	 * @param sessionId
	 */
	public MediaManager( int sessionId, String systemName, String logTag ) {

		// flag indicating whether music and sound will be rendered
		this.sessionId = sessionId;
		soundEnabled = true;
		setSoundFxVolume(1.0f);

		String audioClassName = null;
		soundPath = MediaLocation.getMediaDir() + "/sounds/";

		Log.logInfoTagged( logTag, "You are using the " + systemName + " sound system." );
		Log.logInfoTagged( logTag, "Your sound files are located in: " + soundPath );

		// If the sound is enabled, make sure we can find the Audio session manager for the audio API to
		// use and then find a sound player to play sound with.	 If we can't, log warning messages and turn 
		// sound off
		boolean opened = false;
		try {

			// create constructor for the specific ones
			// that support your Audio Package
			audioClassName = "muse.util.audio." + systemName + ".AudioSessionManager";

			// store the constructor objects for later
			Class audioCons = Class.forName( audioClassName );
			audioSessionConstructor = audioCons.getConstructor( null );

			// create a new session and try to open it
			audioSession = createAudioSession();
			opened = audioSession.openSession();
		}
		catch( NoClassDefFoundError e ) {
			Log.logWarningTagged( logTag, "Sound system classes not found exception. " + e.toString() );
			Log.logWarningTagged( logTag, "Try re-installing the " + systemName + " software." );
		}
		catch( Exception e ) {
			Log.logWarningTaggedException( logTag, "Unable to find audio session manager class to use: " + audioClassName, e );
		}

		// If we were not able to open an audio session, turn sound off.
		if ( !opened ) {
			// The field is written directly because this constructor leaves host null, and
			// setSoundEnabled dereferences host.
			soundEnabled = false;
			Log.logWarningTagged( logTag, "Unable to open audio session - sound rendering will be turned off." );
		} // end of if ( !opened )
		else {
			String playerClassName = null;

			// make sure we can find a sound player to use
			try {
				// If the audio session was opened okay, then sound is enabled.
				// The constructor and create functions allow the browser to choose which handler to use
				playerClassName = "muse.util.audio." + systemName + ".SoundPlayer";
				Class cons = Class.forName( playerClassName );
				Class[] param = new Class[2];
				// playerClassName.getClass() is String.class, so the constructor looked up has the
				// signature (String, byte).
				param[0] = playerClassName.getClass();
				param[1] = Byte.TYPE;
				soundPlayerConstructor = cons.getConstructor( param );
			}
			catch( Exception e ) {
				Log.logWarningTaggedException( logTag, "Unable to find sound player class to use: " + playerClassName, e );
				soundEnabled = false;
			}
		} // end of else (when opened was successful)

	} // end of MediaManager constructor with sessionId as a parameter


	/**
	 * Initializes the MediaManager.  In particular it chooses a mediatype (QuickTime or Jmf) and
	 * creates all the session management and player classes. Once this initialization is done,
	 * the MediaManager can be used for playing sounds, videos and music.
	 * 
	 * @param sessionId 	the session the client belongs to.
	 */
	void initialize( int sessionId ) {

		// flag indicating whether music and sound will be rendered
		this.sessionId = sessionId;

		// properties is set only by the two-argument constructor, so initialize requires that
		// constructor to have been used.
		setMusicVolume(properties.getFloatProperty("client", "musicVolume"));

		setSoundFxVolume(properties.getFloatProperty("client", "soundFxVolume"));
		setVideoEnabled(properties.getBooleanProperty("client", "renderVideo"));
		setMusicEnabled(properties.getBooleanProperty("client", "renderMusic"));

		if ( videoEnabled )
		{
			// set the path for the video files
			videoPath = MediaLocation.getMediaDir() + "/video/";

			// choose the video system being used
			videoSystemName = chooseVideoSystem();

			Log.logInfo( "You are using the " + videoSystemName + " video system." );

			// If the video is enabled, make sure we can find the Video session manager for the video API to
			// use and then find a video player to play video with.  If we can't, log warning messages and turn 
			// video off
			boolean opened = openVideoSession( videoSystemName );

			// If we were not able to open a video session, turn video off.
			if ( !opened) {
				setVideoEnabled( false );
				Log.logWarning( "Unable to open video session - video rendering will be turned off." );
			} // end of if ( !opened )
			else {
				String playerClassName = null;
				// make sure we can find a video player to use
				try {
					playerClassName = "muse.util.video." + videoSystemName + ".VideoPlayer";
					Class cons = Class.forName( playerClassName );
					Class[] param = new Class[1];
					param[0] = playerClassName.getClass();
					videoPlayerConstructor = cons.getConstructor( param );

				}

				catch( Exception e )
				{
					Log.logWarningException( "Unable to find video player class to use: " + playerClassName, e );
					setVideoEnabled( false );
				}
			}
		} // end of if ( videoEnabled )

		// SOUND CONFIG
		if ( soundEnabled )
		{

			String audioClassName = null;
			soundPath = MediaLocation.getMediaDir() + "/sounds/";

			soundSystemName = chooseSoundSystem();

			Log.logInfo( "You are using the " + soundSystemName + " sound system." );

			Log.logInfo( "Your sound files are located in: " + soundPath );

			// If the sound is enabled, make sure we can find the Audio session manager for the audio API to
			// use and then find a sound player to play sound with.	 If we can't, log warning messages and turn 
			// sound off
			boolean opened = false;
			try {

				// create constructor for the specific ones
				// that support your Audio Package
				audioClassName = "muse.util.audio." + soundSystemName + ".AudioSessionManager";

				// store the constructor objects for later
				Class audioCons = Class.forName( audioClassName );
				audioSessionConstructor = audioCons.getConstructor( null );

				// create a new session and try to open it
				audioSession = createAudioSession();
				opened = audioSession.openSession();
			}
			catch( NoClassDefFoundError e ) {
				Log.logWarning( "Sound system classes not found exception. " + e.toString() );
				Log.logWarning( "Try re-installing the " + soundSystemName + " software." );
			}
			catch( Exception e ) {
				Log.logWarningException( "Unable to find audio session manager class to use: " + audioClassName, e );
			}

			// If we were not able to open an audio session, turn sound off.
			if ( !opened ) {
				setSoundEnabled( false );
				Log.logWarning( "Unable to open audio session - sound rendering will be turned off." );
			} // end of if ( !opened )
			else {
				String playerClassName = null;

				// make sure we can find a sound player to use
				try {
					// If the audio session was opened okay, then sound is enabled.
					// The constructor and create functions allow the browser to choose which handler to use
					playerClassName = "muse.util.audio." + soundSystemName + ".SoundPlayer";
					Class cons = Class.forName( playerClassName );
					Class[] param = new Class[2];
					param[0] = playerClassName.getClass();
					param[1] = Byte.TYPE;
					soundPlayerConstructor = cons.getConstructor( param );
				}
				catch( Exception e ) {
					Log.logWarningException( "Unable to find sound player class to use: " + playerClassName, e );
					setSoundEnabled( false );
				}
			} // end of else (when opened was successful)	
		} // end of if ( soundEnabled )

		// The ding sound is kept outside the sound array, so closeAllSounds never releases it;
		// closeAllSessions does.
		if ( soundEnabled ) {
			dingSound = createSoundPlayer( "ding.wav", MediaManager.TYPE_EFFECT );
			if ( dingSound != null ) {
				dingSound.openSession();
				dingSound.setSpeakerConfig( getSpeakerConfig() );
			}
		} // end of if ( soundEnabled )

		// init music
		if( musicEnabled && soundEnabled )
		{

			String musicClassName = null;

			musicSystemName = chooseMusicSystem();

			Log.logInfo( "You are using the " + musicSystemName + " music system." );

			// If the sound is enabled, make sure we can find the Music session manager for the music API to
			// use and then find a music player to play music with.	 If we can't, log warning messages and turn 
			// music off for this session
			boolean opened = false;
			try {

				// create constructor for the specific ones
				// that support your Music Package
				musicClassName = "muse.util.audio." + musicSystemName + ".MusicSessionManager";

				// store the constructor objects for later
				Class musicCons = Class.forName( musicClassName );
				musicSessionConstructor = musicCons.getConstructor( null );

				// create a new session and try to open it
				musicSession = createMusicSession();
				opened = musicSession.openSession();
			}
			catch( NoClassDefFoundError e ) {
				Log.logWarning( "Music system classes not found exception. " + e.toString() );
				Log.logWarning( "Try re-installing the " + musicSystemName + " software." );
			}
			catch( Exception e ) {
				Log.logWarningException( "Unable to find music session manager class to use: " + musicClassName, e );
			}

			// If we were not able to open a music session, turn music off.
			if ( !opened ) {
				setMusicEnabled( false );
				Log.logWarning( "Unable to open music session - music rendering will be turned off." );
			} // end of if ( !opened )
			else {
				String playerClassName = null;

				// make sure we can find a music player to use
				try {
					// If the sound session was opened okay, then music is enabled.
					playerClassName = "muse.util.audio." + musicSystemName + ".MusicPlayer";
					Class cons = Class.forName( playerClassName );
					musicPlayerConstructor = cons.getConstructor( null );
					musicEnabled = true;
				}
				catch( Exception e ) {
					Log.logWarningException( "Unable to find music player class to use: " + playerClassName, e );
					musicEnabled = false;
				}
			} // end of else (as long as opened was successful)
		} // end of if ( musicEnabled && soundEnabled ) 

	} // end of initialize()


	/**
	 * This method selects the audio API to use for sound and music.  The override to use a particular
	 * sound system should be placed in the browser.cfg file.
	 * 
	 * @return the name of the audio API to use.  
	 */
	private String chooseSoundSystem() {
		// The checks apply in order. Under NT, with QuickTime video and video rendering on,
		// directx or sdl becomes quicktime. Next, without OpenGL, sdl becomes directx. Finally,
		// any name outside the five known systems falls back to the configured default.
		String bindSoundSystem = properties.getStringProperty("client", "soundSystem").trim().toLowerCase();

		// Matches any os.name containing "NT" in upper case, such as "Windows NT".
		if ( System.getProperty("os.name").toUpperCase().indexOf("NT") != -1 ) {

			if ( chooseVideoSystem().equals("quicktime") ) {
				boolean renderVideo = properties.getBooleanProperty("client", "renderVideo");
				if ( renderVideo && ( bindSoundSystem.equals("directx") || bindSoundSystem.equals("sdl") ) ) {
					bindSoundSystem = "quicktime";
					Log.logWarning( "In the browser.cfg file, you have specified directx or sdl as the sound system and quicktime as the video system. This is not a supported configuration under Windows NT. The sound system has been automatically changed to quicktime." );
				}
			}
		}

		if ( !properties.getStringProperty("client", "useGraphicsAPI").trim().toLowerCase().equals("opengl") ) {
			if ( bindSoundSystem.equals("sdl") ) {
				bindSoundSystem = "directx";
				Log.logWarning( "In the browser.cfg file, you have specified directx as your graphics API and sdl as the sound system. This is not a supported configuration. The sound system has been automatically changed to directx." );
			}
		}

        if ( !bindSoundSystem.equals("quicktime") &&
             !bindSoundSystem.equals("jmf") &&
             !bindSoundSystem.equals("javasound") &&
             !bindSoundSystem.equals("directx") &&
             !bindSoundSystem.equals("sdl") ) {
            bindSoundSystem = properties.getDefaultProperty("client", "soundSystem");
        }
		return bindSoundSystem;
	} // end of chooseSoundSystem()


	/**
	 * This method selects the video re-player API to use.  QuickTime and JMF
	 * are accepted. The override to use a particular video system should 
	 * be placed in the browser.cfg file.
	 * 
	 * @return the name of the video API to use.  
	 */
	private String chooseVideoSystem() {

		String bindVideoSystem = properties.getStringProperty("client", "videoSystem").trim().toLowerCase();

		if ( !bindVideoSystem.equals("quicktime") && !bindVideoSystem.equals("jmf") ) {
			bindVideoSystem = properties.getDefaultProperty("client", "videoSystem");
		}
		
		return bindVideoSystem;
	} // end of chooseVideoSystem()


	/**
	 * This method selects the music API to use.  Currently QuickTime 
	 * is the only choice. The override to use a particular music system should 
	 * be placed in the browser.cfg file.
	 * 
	 * @return the name of the music API to use.  
	 */
	private String chooseMusicSystem() {

		String bindMusicSystem = properties.getStringProperty("client", "musicSystem").trim().toLowerCase();

		if ( !bindMusicSystem.equals("quicktime") ) {
			bindMusicSystem = properties.getDefaultProperty("client", "musicSystem");
		}
		
		return bindMusicSystem;
	} // end of chooseMusicSystem()


	/**
	 * Synchronizes the application's rules directory with the server's rules
	 * directory.  This method fetches sound instructions registered for the
	 * current world and stores them in the local rules directory.
	 * 
	 * @return 		a flag indicating whether synchronization and loading succeeded
	 * 				or was unnecessary
	 */
	private boolean synchronizeRules() {
		// Returns true when rules were loaded now or sound is off. Returns false when a server
		// fetch is pending; resourceReceived or fetchFileCanceled then loads the rules later.
		// Every path eventually pends codeBox85.
		boolean readyToStart = false;

		// only try to synchronize if sound is enabled
		if ( soundEnabled ) {

			// in standalone mode, load the rules directly from disk
			if ( ResourceBroker.isOfflineMode() ) {

				DebugLog.debugPrint( "MediaManager.synchronizeAndLoadRulesDirectory: STANDALONE..." );
				loadRules( MediaLocation.getMediaDir() + "/rules/sound/" + client.getWorldName() + "/" );
				readyToStart = true;

			} else {

				// otherwise, go through the resource manager
				boolean different = resourceFetcher.fetchFile(
					"rules/sound/" + client.getWorldName(), 
					(ResourceListener) this, 
					RULES_MEDIA_TYPE,
					ResourceBroker.PRIORITY_HIGH );
					
				// A false result means the local directory already matches the server, so the
				// rules are loaded immediately instead of waiting for the listener callback.
				if ( !different ) {
					DebugLog.debugPrint( "MediaManager.synchronizeAndLoadRulesDirectory: " + 
								"rules/sound/" + client.getWorldName() + " already synchronized" );
					loadRules( MediaLocation.getMediaDir() + "/rules/sound/" + client.getWorldName() + "/" );
					readyToStart = true;
				} else {
					DebugLog.debugPrint( "MediaManager - synchronizing sound rules with resource server..." );
				}
				}
			}
			else {
				// sound is not enabled, so simulate the preparation of sound rules
				readyToStart = true;
				eventSource.pendTransition( ProtocolCodes.codeBox85, null );
			}
				
			return readyToStart;

		} // end of synchronizeRules()


	/**
		 * Compiles sound instructions found in the specified directory.
		 * 
		 * @param pParseRulesDir	the directory to look through
		 */
	private void loadRules( String pParseRulesDir ) {
		if ( soundEnabled ) {

			DebugLog.debugPrint( "MediaManager.loadRules: " + pParseRulesDir );

			SoundRuleCompiler compiler = new SoundRuleCompiler( pParseRulesDir );
			rulesByFile = new Hashtable();
			rulesBySkinId = new Hashtable();
			rulesByEntity = new Hashtable();
			compiler.compileAll( rulesByFile, rulesBySkinId, rulesByEntity );
		}
		// The transition is pended even when sound is disabled, so the state machine advances
		// whether or not rules were compiled.
		eventSource.pendTransition( ProtocolCodes.codeBox85, null );
		}


	/**
		 * Retrieves the compiled sound instructions for the specified skin,
		 * based on a match between its filename, ID or entity name.
		 * 
		 * @param pSkinFilename		the filename of the currently-used skin
		 * @param pSkin				the currently-used skin
		 * @param pEntityName		the name of the entity that is currently active
		 */
	public SoundRule findSoundRules( String pSkinFilename, Skin pSkin, String pEntityName ) {
			if ( soundEnabled ) {
				if ( pSkin != null ) {
						// The skin name is the text after the last '.' up to, but not including,
						// the final four characters. For "char.robot_001" (length 14, last dot at
						// 4), this gives substring(5, 10) = "robot". The last dot must come before
						// those final four characters, or substring throws.
						String skinName = pSkinFilename.substring(
							pSkinFilename.lastIndexOf( "." ) + 1, pSkinFilename.length() - 4 );
						String skinId = pSkin.getID();

						// The lookups run from most to least specific: entity name, then skin id,
						// then skin file name, and the first match wins. The three tables are only
						// created by loadRules, so rules must have been loaded before this is
						// called with sound enabled.
						if ( rulesByEntity.containsKey( pEntityName ) ) {
							return (SoundRule) rulesByEntity.get( pEntityName );
						} else if ( rulesBySkinId.containsKey( skinId ) ) {
							return (SoundRule) rulesBySkinId.get( skinId );
						} else if ( rulesByFile.containsKey( skinName ) ) {
							return (SoundRule) rulesByFile.get( skinName );
						} else {
							Log.logInfo( "No appropriate sound rules were found for the entity " + 
										 pEntityName + ". No sounds will be loaded for it." );
							return null;
						}
					} else {
						Log.logInfo( "The entity " + pEntityName + 
									 " has no skin. No sound rules were loaded." );
						return null;
					}
			} else return null;
		}


	public void onReady() {}

	/**
	 * Return the suspension state
	 */
	public boolean isSuspended() {
			return suspended;
		}

	/**
	 * Remember the suspension state
	 */
	public void setSuspended(boolean suspended) {
			this.suspended = suspended;
		}

	/**
	 * initializes a sound file for use.  This method is used for sounds that
	 * are bound to objects and are generally short.
	 * 
	 * @param filename  name of the sound file to load.  A null
	 * value should not be passed.
	 * @return an integer that represents the array index associated with this sound.  A negative
	 * value is returned if some error occurred.
	 */
	public int loadSound( String filename ) {
			return loadSoundWithType(filename,TYPE_EFFECT,false);
		}


	/**
	 * initializes a sound file for use.  This method is used for sounds that
	 * are bound to objects and are generally short.
	 * 
	 * @param filename  name of the sound file to load.  A null
	 * value should not be passed.
	 * @param type the initial type this sound will be 
	 * @param preloadSound boolean switch to preload the sound or not
	 * @return an integer that represents the array index associated with this sound.  A negative
	 * value is returned if some error occurred.
	 */
	public synchronized int loadSoundWithType( String filename, byte type, boolean preloadSound ) {
			if( soundEnabled )
			{
				if ( filename.equals( "" ) ) 
					return -4;	
				// Only permanent sounds are shared by file name. Every other type gets a fresh
				// slot on each call, even when the same file is loaded again.
				if ( soundIndexByName.containsKey(filename) && ( type == TYPE_PERMANENT ) ) {
					return ((Integer)soundIndexByName.get(filename)).intValue();
				}

				// The shared soundIndex field is used as the loop counter. These methods are
				// synchronized so that concurrent loaders cannot claim the same empty slot.
				for ( soundIndex = 0; soundIndex < MAX_SOUNDS; soundIndex++ ) {
					if ( sounds[soundIndex] == null )
						break;
				}
				if ( soundIndex < MAX_SOUNDS ) {
					SoundPlayer sound = createSoundPlayer(filename, type);

					// A session error switches sound off for the whole manager and returns -12,
					// without storing the player.
					int error = sound.openSession();
					if ( error != 0 ) {
						Log.logWarning( "Error initializing sound system, possibly because it is already in use by another application - turning sound off." );
						sound = null;
						setSoundEnabled(false);
						return -12;
					}
					if ( type == TYPE_PERMANENT ) {
						soundIndexByName.put(	filename, new Integer( soundIndex ) );
					}
					if ( preloadSound ) {
						int preloadError = sound.openSound();
						// Both -10 and -1 count as a usable player and keep the slot. -1 means the
						// file is not local yet, so the slot is kept and a fetch is queued. Any
						// other code is returned as it is, and the player is not stored in the
						// array.
						if ( preloadError == -10 || preloadError == -1 ) {
							if ( preloadError == -1 ) {
								// sound wasn't found so go get it from the resource server
								if ( !pendingSounds.containsKey( "sounds/" + filename ) ) {
									Log.logInfo( "initSound( preload ): Requesting missing sound file sounds/" + filename + " from server." );
									// Only the first request for a file name is recorded, with its
									// slot. Later slots that load the same missing file are not
									// added, so only that first slot is reopened when the file
									// arrives.
									pendingSounds.put( "sounds/" + filename, new Integer(soundIndex));
									resourceFetcher.fetchFile( "sounds/" + filename, (ResourceListener) this, SOUND_MEDIA_TYPE,
										ResourceBroker.PRIORITY_NORMAL );
								}
							}
							sounds[soundIndex] = sound;
							preloadError = soundIndex;
						}
						else {
							sound.closeSound();
						}
						return preloadError;
					}
					else {
						sounds[soundIndex] = sound;
						return soundIndex;
					}
				}
				else {
					// reached end of sound array, so return an error
					DebugLog.warn( "Unable to initialize sound: " + filename + " because maximum size of sound array has been reached." );
					return -11;
				}
			}
			return -6;
		}


	/**
	 * initializes a sound file for use.  This method is used for sounds that
	 * are bound to objects and are generally short.
	 * 
	 * @param filename  name of the sound file to load.  A null
	 * value should not be passed.
	 * @return an integer that represents the array index associated with this sound.  A negative
	 * value is returned if some error occurred.
	 */
	public synchronized int loadSoundWithListener( String filename, byte soundType, AudioEventListener listener ) {
			if( soundEnabled ) {
				if ( filename.equals( "" ) ) 
					return -4;

				// store the index of the next unallocated entry in the sound array
				for ( soundIndex = 0; soundIndex < MAX_SOUNDS; soundIndex++ )
				{
					if ( sounds[soundIndex] == null )
					break;
				}
				if ( soundIndex < MAX_SOUNDS ) {
					SoundPlayer sound = createSoundPlayer( filename, soundType );

					int error = sound.openSound( listener );
					if ( error == -10 || error == -1 ) {
						if ( error == -1 ) {
							// sound wasn't found so go get it from the resource server
							if ( !pendingSounds.containsKey( "sounds/" + filename ) ) {
								Log.logInfo( "initSound - Requesting missing sound file sounds/" + filename + " from server." );
								pendingSounds.put( "sounds/" + filename, new Integer(soundIndex));
								resourceFetcher.fetchFile( "sounds/" + filename, (ResourceListener) this, SOUND_MEDIA_TYPE,
									ResourceBroker.PRIORITY_NORMAL );
							}
						}
						sounds[soundIndex] = sound;
						error = soundIndex;
					}
					return error;
				}
				else {
					// reached end of sound array, so return an error
					DebugLog.warn( "Unable to initialize sound: " + filename + " because maximum size of sound array has been reached." );
					return -11;
				}
			}
			return -6;
		}


	/**
	 * initializes a video file for use.  This method is used for videos that
	 * are bound to objects.
	 * 
	 * @param filename  name of the video file to load.
	 * @return an integer that represents the array index associated with this video.  A negative
	 * value is returned if some error occurred.
	 */
	public int loadVideoFile( String filename, String texturePath, MediaInitializer listener ) {

		int[] widthAndHeight = new int[2];
		// The host fills the two-element array from the texture under the media texture directory.
		// The player then uses it as the maximum movie size.
		host.getTextureSizeByName( MediaLocation.getMediaDir() + "/texture/" + texturePath, widthAndHeight );

		return loadVideoWithListener( filename, widthAndHeight, listener );
		}


	public int loadVideoWithListener( String textureName, int[] widthAndHeight, MediaInitializer listener  ) {
			if( videoEnabled ) {
				if ( textureName.equals( "" ) ) 
					return -4;
				for ( videoIndex = 0; videoIndex < MAX_VIDEOS; videoIndex++ ) {
					if ( videos[videoIndex] == null )
						break;
				}
				if ( videoIndex < MAX_VIDEOS ) {
					VideoPlayer videoPlayer = createVideoPlayer( textureName );
					videoPlayer.setMaxMovieSize( widthAndHeight );

					int error = videoPlayer.openVideo();
					if ( error == -10 || error == -1 ) {
						if ( error == -1 ) {
							// video wasn't found so go get it from the resource server
							if ( !pendingVideos.containsKey( "video/" + textureName ) ) {
								Log.logInfo( "Requesting missing video file video/" + textureName + " from server." );

								// videoFetched casts the stored value to MediaInitializer and
								// calls initializeMedia on it.
								pendingVideos.put( "video/" + textureName, listener);
								resourceFetcher.fetchFile( "video/" + textureName, (ResourceListener) this, VIDEO_MEDIA_TYPE,
									ResourceBroker.PRIORITY_LOW );
							}
						}
						videos[videoIndex] = videoPlayer;
						error = videoIndex;
					}
					else {
						videoPlayer.closeVideo();
					}
					return error;
				}
				else {
					// reached end of video array, so return an error
					DebugLog.warn( "Unable to initialize video: " + textureName + " because maximum size of video array which is, " + MAX_VIDEOS + ", has been reached." );
					return -11;
				}
			}
			return -6;
		}


	/**
	 * initializes a musical instrument for use.  This method is used for
	 * loading MIDI instruments.
	 * 
	 * @param instrument  number of the instrument you want to use.
	 * @return an integer that represents the array index associated with this instrument.  A negative
	 * value is returned if some error occurred.
	 */
	public synchronized int loadInstrument( int instrument ) {
			if( musicEnabled ) {
				for ( instrumentIndex = 0; instrumentIndex < MAX_INSTRUMENTS; instrumentIndex++ ) {
					if ( instruments[instrumentIndex] == null )
						break;
				}
				if ( instrumentIndex < MAX_INSTRUMENTS ) {
					MidiInstrument midiInstrument = createMusicPlayer();
					int error = midiInstrument.openMusicalInstrument( instrument );
					// Unlike sounds, only -10 counts as success for instruments. Any other code
					// leaves the slot empty and is returned to the caller.
					if( error == -10 ) {
						instruments[instrumentIndex] = midiInstrument;
						error = instrumentIndex;
					}
					return error;
				}
				else {
					// reached end of instrument array, so return an error
					DebugLog.warn( "Unable to initialize musical instrument because maximum size of musical instrument array has been reached." );
					return -11;
				}
			}
			return -6;
		}


	/**
	 * starts playing a musical instrument with the specified
	 * input parameters.
	 * 
	 * @param index array index of the instrument to play.  The index is
	 * returned by the loadInstrument() method.
	 * @param pitch pitch of the note you want to play.
	 * @param velocity velocity (in MIDI terms), of the note to play.
	 * @param duration duration in ticks of the note to play.
	 */
	public void playNote2( int index, int pitch, int velocity, int duration ) {
			if( musicEnabled ) {
				// This guard turns a negative error code from loadInstrument into a no-op. The
				// index must still be below MAX_INSTRUMENTS and refer to a loaded slot.
				if ( index >= 0 ) {
					instruments[index].playNote( pitch, velocity, duration );
				}
			}
		}


	/**
	 * changes the instrument patch on the specified instrument to a number
	 * you specify.
	 * 
	 * @param index array index of the instrument to play.  The index is
	 * returned by the loadInstrument() method.
	 * @param instrument instrument number to play. This value ranges from 1 to 128.
	 */
	public void setInstrument2( int index, int instrument ) {
			if( musicEnabled ) {
				if ( index >= 0 ) {
					// Instrument numbers must be between 1 and 128. Values outside that range are
					// logged and ignored.
					if ( ( instrument < 1 ) || ( instrument > 128 ) )
									Log.logWarning( "MediaManager error - An invalid instrument number was specified: " + instrument + ". Valid values range from 1 to 128." ); 
					else
						instruments[index].setInstrument( instrument );
				}
			}
		}

	/**
	 * changes the level of the instrument you specify.
	 * 
	 * @param index array index of the instrument to play.  The index is
	 * returned by the loadInstrument() method.
	 * @param level instrument level.  This
	 * is a floating value from 0 (silence) to 1 (full amplitude)
	 */
	public void setInstrumentLevel( int index, float level ) {
			if( musicEnabled ) {
				if ( index >= 0 ) {
					// Instrument levels are scaled by the sound fx volume, not the music volume.
					// For example, a level of 0.5 at soundFxVolume 0.8 is applied as 0.4.
					instruments[index].setLevel( level * soundFxVolume );

				}
			}
		}

	/**
	 * changes the balance of the instrument you specify.
	 * 
	 * @param index array index of the instrument to play.  The index is
	 * returned by the loadInstrument() method.
	 * @param balance the audio balance setting.  This
	 * is a floating value from -1 (all the way left speaker) to 1 (all
	 * the way right speaker)
	 */
	public void setInstrumentBalance( int index, float balance ) {
			if( musicEnabled ) {
				if ( index >= 0 ) {
					instruments[index].setBalance( balance );
				}
			}
		}


	/**
	 * turns an instrument on or off based on the mute flag setting.
	 * 
	 * @param index array index of the instrument to play.  The index is
	 * returned by the loadInstrument() method.
	 * @param mute set to true to silence the sound and false to resume playback
	 */
	public void muteInstrument( int index, boolean mute ) {
			if( musicEnabled ) {
				if ( index >= 0 ) {
					instruments[index].muteSound( mute );	
				}
			}
		}

	public final void setAudioConfig( int config ) {
			host.textureManager.reloadTexture( config );	
		}

	/**
	 * starts playing a sound.  This method is used for sound effects.
	 * 
	 * @param currentSoundIndex array index of sound file to play.  the index is
	 * returned by the initSound() method.
	 */
	public void playSound2( int currentSoundIndex ) {
			// When renderSound is off, the sound is muted but still started, so the player keeps
			// its playing state.
			if( properties != null && !properties.getBooleanProperty("client", "renderSound") ) {
				muteSound2( currentSoundIndex, true ); 
			}
			if( soundEnabled )
			{
				// The negative error codes returned by the loaders are safe to pass here, because
				// they end the call before the array is touched. Indices at or above MAX_SOUNDS
				// are not checked and will throw.
				if ( currentSoundIndex < 0 ) return;

				SoundPlayer sound = sounds[currentSoundIndex];
				if ( sound == null )
					return;
				sound.setShouldBePlaying( true );
				// try to play the sound if it is openned
				// if it wasn't able to be openned because it wasn't found
				// -1, we need to fetch the sound
				if ( sound.isLoaded() ) 
					sounds[currentSoundIndex].playSound();
				else
					{
						// An unloaded sound is only opened here, not played. setShouldBePlaying
						// has already recorded that playback was requested.
						int error = sound.openSound();
						if ( error == -1 ) {  // MissingSound
							if ( !pendingSounds.containsKey( "sounds/" + sound.getSoundName() ) ) {
								Log.logInfo( "playSound: Requesting missing sound file sounds/" + sound.getSoundName() + " from server." );

								pendingSounds.put( "sounds/" + sound.getSoundName() , new Integer(currentSoundIndex));
								resourceFetcher.fetchFile( "sounds/" + sound.getSoundName(), (ResourceListener) this, SOUND_MEDIA_TYPE,
									ResourceBroker.PRIORITY_NORMAL );
							}
						}

					}
			}
		}

	/**
	 * plays a video once.
	 * 
	 * @param currentVideoIndex array index of the video to play.
	 */
	public void playVideo( int currentVideoIndex ) {
			if( videoEnabled )
			{
				if ( currentVideoIndex < 0 ) return;
				int error = -2;

				VideoPlayer videoPlayer = videos[currentVideoIndex];
				videoPlayer.setShouldBePlaying( true );
				// try to play the video if it is openned
				// if it wasn't able to be openned because it wasn't found
				// -1, we need to fetch the video
				if (videoPlayer.isLoaded() )
					videoPlayer.playVideo();
				else
					{
						// Any exception from openVideo is treated like a missing file and triggers
						// a server request, as is a missing-file return code from openVideo.
						try {
								error = videoPlayer.openVideo();
							}
						catch (Exception e) {
								DebugLog.warn( "An error occurred while attempting to load " + videoPlayer.getVideoName() + " video.  The error is: " + e.toString() );
								error = -1;				
							}
						if ( error == -1 ) {
							if ( !pendingVideos.containsKey("video/" + videoPlayer.getVideoName())) {
								Log.logInfo( "Requesting missing video file video/" + videoPlayer.getVideoName() + " from server." );

								pendingVideos.put( "video/" + videoPlayer.getVideoName() , new Integer(currentVideoIndex));
								resourceFetcher.fetchFile( "video/" + videoPlayer.getVideoName(), (ResourceListener) this, VIDEO_MEDIA_TYPE,
									ResourceBroker.PRIORITY_LOW );
							}
						}
					}
			}
		}


	/**
	 * starts playing a sound on a loop.
	 * 
	 * @param currentSoundIndex array index of sound file to play.  the index is
	 * returned by the initSound() method.
	 * @param looped whether the sound should repeat or not.  Passing a value of true
	 * loops the sound.  False stops it.
	 */
	public void playSoundLooped( int currentSoundIndex, boolean looped ) {
			if( properties != null && !properties.getBooleanProperty("client", "renderSound") ) {
				muteSound2( currentSoundIndex, true ); 
			}
			if( soundEnabled )
			{
				if ( currentSoundIndex < 0 ) return;

				SoundPlayer sound = sounds[currentSoundIndex];
				if ( sound == null ) return;
				sound.setShouldBePlaying( true );
				sound.setLoop( looped );
				// try to play the sound if it is openned
				// if it wasn't able to be openned because it wasn't found
				// -1, we need to fetch the sound
				if ( sound.isLoaded() ) {
					if ( looped ) sounds[currentSoundIndex].playSoundLoop();
					else sounds[currentSoundIndex].stopSound();
				}
				else {
					int error = sound.openSound();
					if ( error == -1 ) {  // MissingSound
						if ( !pendingSounds.containsKey( "sounds/" + sound.getSoundName() ) ) {
							Log.logInfo( "Requesting missing sound file sounds/" + sound.getSoundName() + " from server." );

							pendingSounds.put( "sounds/" + sound.getSoundName() , new Integer(currentSoundIndex));
							resourceFetcher.fetchFile( "sounds/" + sound.getSoundName(), (ResourceListener) this, SOUND_MEDIA_TYPE,
								ResourceBroker.PRIORITY_NORMAL );
						}
					}
				}
			}
		}
	/**
	 * plays a video on a loop.
	 * 
	 * @param currentVideoIndex array index of the video to play.
	 * @param looped whether the video should repeat or not.  Passing a value of true
	 * loops the video.  False stops it.
	 */
	public void playVideoLooped( int currentVideoIndex, boolean looped ) {
			if( videoEnabled )
			{
				if ( currentVideoIndex < 0 ) return;
				int error = -2;

				VideoPlayer videoPlayer = videos[currentVideoIndex];
				videoPlayer.setShouldBePlaying( true );
				videoPlayer.setLoop( looped );
				// try to play the video if it is openned
				// if it wasn't able to be openned because it wasn't found
				// -1, we need to fetch the video
				if ( videoPlayer.isLoaded()  ) {
					if ( looped ) videoPlayer.playVideoLoop();
					else videoPlayer.stopVideo();
				}
				else
					{
						try {
								error = videoPlayer.openVideo();
							}
						catch (Exception e) {
								DebugLog.warn( "An error occurred while attempting to load " + videoPlayer.getVideoName() + " video.  The error is: " + e.toString() );
								error = -1;				
							}
						if ( error == -1 ) {
							if ( !pendingVideos.containsKey("video/" + videoPlayer.getVideoName())) {
								Log.logInfo( "Requesting missing video file video/" + videoPlayer.getVideoName() + " from server." );

								pendingVideos.put( "video/" + videoPlayer.getVideoName() , new Integer(currentVideoIndex));
								resourceFetcher.fetchFile( "video/" + videoPlayer.getVideoName(), (ResourceListener) this, VIDEO_MEDIA_TYPE,
									ResourceBroker.PRIORITY_LOW );
							}
						}
					}
			}
		}

	/**
	 * this returns the byte[] data associated with the image.
	 * 
	 * @param currentVideoIndex array index of the video.
	 */
	public byte[] getVideoBytes( int currentVideoIndex ) {
			if( videoEnabled && currentVideoIndex >= 0 )
				return videos[currentVideoIndex].getBytes();
			return null;
		}


	/**
	 * toggles a sound off or on.
	 * 
	 * @param currentSoundIndex array index of sound file. the index is
	 * returned by the initSound() method.
	 * @param mute boolean value indicating whether the sound should be muted or not.
	 */
	public void muteSound2( int currentSoundIndex, boolean mute ) {
			if( soundEnabled && currentSoundIndex >= 0 ) {
					if ( sounds[currentSoundIndex] == null ) {
						return;
					}
					sounds[currentSoundIndex].muteSound( mute );
					}
				}


	/**
	 * toggles the sound of a video off or on
	 * 
	 * @param currentIndex array index of video to mute the sound of.
	 * @param mute whether to mute the video or not.
	 */
	public void muteVideo( int currentIndex, boolean mute ) {
			if( videoEnabled && currentIndex >= 0 )
				videos[currentIndex].muteSound( mute );
		}

	/**
	 * closes a sound and it's associated data structures.  Permanent sounds
	 * are left open.
	 * 
	 * @param currentSoundIndex array index of sound file to close. the index is
	 * returned by the initSound() method.
	 */
	public synchronized void closeSound2( int currentSoundIndex ) {
			if( soundEnabled && currentSoundIndex >= 0 ) {
					if ( sounds[currentSoundIndex] == null ) return;
					// Permanent sounds survive closeSound2 and closeAllSounds. Only
					// closeAllSessions closes them.
					if ( ( sounds[currentSoundIndex].getSoundType() == TYPE_PERMANENT ) ) return;
					sounds[currentSoundIndex].closeSound();
					sounds[currentSoundIndex] = null;
				}
			}


	/**
	 * closes a video and it's associated data structures.
	 * 
	 * @param currentVideoIndex array index of video to close. the index is
	 * returned by the initVideo() method.
	 */
	public void closeVideo2( int currentVideoIndex ) {
			if( videoEnabled && currentVideoIndex >= 0 ) {
					VideoPlayer videoPlayer = videos[currentVideoIndex];
					if ( videoPlayer != null )
						videoPlayer.closeVideo();
					videos[currentVideoIndex] = null;
					}
				}


	/**
	 * stops playback of a sound file start with the playSound() method.
	 * 
	 * @param currentSoundIndex array index of sound handle to stop.
	 */
	public void stopSound2( int currentSoundIndex ) {
			if( soundEnabled && currentSoundIndex >= 0 ) {
					SoundPlayer sound = sounds[currentSoundIndex];
					if ( sound != null ) {
						sound.setShouldBePlaying( false );
						sound.setLoop( false );
						sound.stopSound();
						}
					}
			}


	/**
	 * toggles a sound's play/pause state.
	 * 
	 * @param currentIndex array index of sound handle to pause
	 */
	public void pauseSound( int currentIndex, boolean paused ) {
			if( soundEnabled && currentIndex >= 0 ) {
					SoundPlayer sound = sounds[currentIndex];
					if ( sound != null ) {
						sound.setShouldBePlaying( false );
						sound.pauseSound( paused );
						}
					}
			}


	/**
	 * stops playback of a video file.
	 * 
	 * @param currentIndex index of video to stop.
	 */
	public void stopVideo( int currentIndex ) {
			if( videoEnabled && currentIndex >= 0 ) {
					VideoPlayer videoPlayer = videos[currentIndex];
					videoPlayer.setShouldBePlaying( false );
					videoPlayer.setLoop( false );
					videoPlayer.stopVideo();
					}
			}

	/**
	 * pause a video file.
	 * 
	 * @param currentIndex index of video to pause.
	 */
	public void pauseVideo( int currentIndex ) {
			if( videoEnabled && currentIndex >= 0 ) {
					VideoPlayer videoPlayer = videos[currentIndex];
					videoPlayer.setShouldBePlaying( false );
					videoPlayer.pauseVideo();
					}
			}


	/**
	 * sets the general gain of a sound's audio streams (all
	 * channels are effected.)  The level applied is scaled by the
	 * global volume for the sound's type.
	 * 
	 * @param currentIndex sound array index returned by the initSound() method
	 * @param d level of gain desired.
	 */

	public void setSoundGain( int currentIndex, float d ) {
			if( soundEnabled && currentIndex >= 0 ) {
					SoundPlayer sound = sounds[currentIndex];

					if ( sound == null ) return;
					sound.setGain( d );
					// The applied level is gain × the global volume for the sound's type. For
					// example, d = 0.5 with musicVolume 0.6 gives 0.3. Permanent sounds take the
					// gain unscaled. TYPE_DEFAULT sounds store the gain, but no level is set here.
					if ( sound.getSoundType() == TYPE_MUSIC )
						sound.setLevel( d * musicVolume );
					else if ( sound.getSoundType() == TYPE_EFFECT
										|| sound.getSoundType() == TYPE_AMBIENT )
					{
						sound.setLevel( d * soundFxVolume );
					}
					else if ( sound.getSoundType() == TYPE_PERMANENT)
					{
						sound.setLevel( d );
					}
					}
			}


	/**
	 * adjusts the balance of a sound's audio streams (for
	 * sounds with more than one output channel).
	 * 
	 * @param currentIndex soundIndex array index of sound to adjust balance of.
	 * This index is returned by the initSound() method.
	 * @param d level of balance desired.  The range here is -1 (all the way
	 * left speaker) to 1 (all the way, right speaker).
	 */
	public void setSoundBalance( int currentIndex, float d ) {
			if( soundEnabled && currentIndex >= 0 )
				sounds[currentIndex].setBalance( d );
		}


	/**
	 * sets the general gain of a video's audio streams (all
	 * channels are effected.)  The level applied is scaled by the
	 * global sound fx volume.
	 * 
	 * @param currentIndex video array index returned by the initVideo() method
	 * @param d level of gain desired.
	 */

	public void setVideoGain( int currentIndex, float d ) {
			if( videoEnabled && currentIndex >= 0 ) {
					VideoPlayer videoPlayer = videos[currentIndex];
					videoPlayer.setGain( d );
					videoPlayer.setLevel( d * soundFxVolume );
					}
			}


	/**
	 * adjusts the balance of a video's audio streams (for
	 * videos with more than one output channel).
	 * 
	 * @param currentIndex video array index of video to adjust balance of.
	 * This index is returned by the initVideo() method.
	 * @param d level of balance desired.  The range here is -1 (all the way
	 * left speaker) to 1 (all the way, right speaker).
	 */
	public void setVideoBalance( int currentIndex, float d ) {
			if( videoEnabled && currentIndex >= 0 ) {
					VideoPlayer videoPlayer = videos[currentIndex];
					videoPlayer.setBalance( d );
					}
			}


	/**
	 * silences sounds and videos of the given type, or restores their
	 * mute state when silence is false.
	 */
	public void silenceSoundType( boolean silence, byte sType ) {

			if( soundEnabled ) {
					if ( silence ) {
						for ( int index = 0; index < MAX_SOUNDS; ++index ) {

							SoundPlayer sound = sounds[index];

							if ( sound == null ) continue;

							// TYPE_DEFAULT silences every sound, permanent ones included. TYPE_ALL
							// silences everything except permanent sounds. Any other value
							// silences only sounds of exactly that type.
							if ( sType == TYPE_DEFAULT ) 
								sound.silenceSound( true ); // silence all types					
							else if ( sType == TYPE_ALL ) {
								if ( sound.getSoundType() != TYPE_PERMANENT )
									sound.silenceSound( true ); // silence all non permanent sounds
							}
							else {
								if ( sound.getSoundType()  == sType )
									sound.silenceSound( true );
							}
						}
					}
					else {
						for ( int index = 0; index < MAX_SOUNDS; ++index ) {

							SoundPlayer sound = sounds[index];

							if ( sound == null ) continue;

							// When restoring, TYPE_PERMANENT restores only permanent sounds. Any
							// other sType restores every sound to its own shouldBeMuted flag,
							// whatever its type.
							if ( sType == TYPE_PERMANENT ) {
								if ( sound.getSoundType() == sType )
									sound.silenceSound( sound.getShouldBeMuted() );
							}
							else 
								sound.silenceSound( sound.getShouldBeMuted() );
						}
					}
					}

			// Videos ignore sType when silencing: with silence true, every loaded video is
			// silenced.
			if( videoEnabled )
				if ( silence ) {
						for ( int index = 0; index < MAX_VIDEOS; ++index ) {
							VideoPlayer videoPlayer = videos[index];
							if ( videoPlayer == null ) continue;
							videoPlayer.silenceSound( true );
							}
						}
					else {
						for ( int index = 0; index < MAX_VIDEOS; ++index ) {
							VideoPlayer videoPlayer = videos[index];
							if ( videoPlayer == null ) continue;
							if ( sType == TYPE_PERMANENT ) {
								if ( videoPlayer.getSoundType() == sType )
									videoPlayer.silenceSound( videoPlayer.getShouldBeMuted() );
								}
							else
								videoPlayer.silenceSound( videoPlayer.getShouldBeMuted() );
							}
						}
		}


	/**
	 * closes down all sound and video sessions.
	 */
	public void closeAllSessions() {
			// Players are closed before their sessions. The array slots are not cleared here.
			for (int s = 0; s < MAX_VIDEOS; ++s ) {
				if ( videos[s] != null ) {
					videos[s].closeVideo();
				}
			}
			for (int s = 0; s < MAX_SOUNDS; ++s ) {
				if ( sounds[s] != null ) {
					sounds[s].closeSound();
				}
			}

			if ( dingSound != null ) {

				dingSound.closeSound();
				dingSound = null;

			}
			
			// now close the session
			if ( videoEnabled ) 
				videoSession.closeSession();
			// The video session is closed only if its flag is still set; the audio session is
			// closed whenever one was created.
			if ( audioSession != null ) 
				audioSession.closeSession();

	} // end of closeAllSessions()


	/** 
	 * Closes down all videos.
	 *
	 */

	public void closeAllVideos() {
			for ( int s = 0; s < MAX_VIDEOS; ++s ) {
				if ( videos[s] != null ) {
					videos[s].closeVideo();
					videos[s] = null;
				}
			}
			videoIndex = 0;
		}

	/** 
	 * Closes down all sounds that are not permanent.
	 *
	 */

	public synchronized void closeAllSounds() {
			for( int s = 0; s < MAX_SOUNDS; ++s ) {
				SoundPlayer sound = sounds[s];
				if( sound != null ) {		
					if( sound.getSoundType() != MediaManager.TYPE_PERMANENT ) {
						sound.closeSound();
						sounds[s] = null;
					}
				}
			}
			// Resetting the index does not change which slot is used next, because the loaders
			// always rescan from slot 0 for the first empty slot.
			soundIndex = 0;
		}

	/**
	 * Adjust the global sound fx level
	 *
	 * @param soundFxVolume value 0 (lowest) to 1 (highest)
	 */
	public void setSoundFxVolume( float soundFxVolume ) {
			this.soundFxVolume = soundFxVolume;
			if( soundEnabled ) {
					for( int s = 0; s < MAX_SOUNDS; ++s ) {
						SoundPlayer sound = sounds[s];
						if( sound != null ) {
							if( sound.getSoundType() == TYPE_EFFECT || sound.getSoundType() == TYPE_AMBIENT) {
								// Effect and ambient sounds, like the videos below, keep volume × their
								// stored gain, as setSoundGain applies it; for example, 0.8 × 0.5 = 0.4.
								sound.setLevel( this.soundFxVolume * sound.getGain() );
							}
						}
					}
					}
			if( videoEnabled )
			{
				for(int x = 0; x < MAX_VIDEOS; ++x) {
					VideoPlayer videoPlayer = videos[x];
					if(videoPlayer != null) {
						videoPlayer.setLevel(this.soundFxVolume * videoPlayer.getGain());

					}
				}

			}

		}


	/**
	 * Get the global sound fx volume level
	 *
	 */
	public float getSoundFxVolume() {
			return soundFxVolume;
		}

	/**
	 * Adjust the global music volume level
	 *
	 * @param musicVolume value 0 (lowest) to 1 (highest)
	 */
	public void setMusicVolume( float musicVolume ) {
			this.musicVolume = musicVolume;
			if( soundEnabled ) {
					for( int s = 0; s < MAX_SOUNDS; ++s ) {
						SoundPlayer sound = sounds[s];
						if( sound != null ) {
							// Music keeps volume × its stored gain, as setSoundGain applies it.
							// Permanent sounds take the bare music volume here, while setSoundGain
							// applies their gain unscaled.
							if( sound.getSoundType() == TYPE_MUSIC ||
											sound.getSoundType() == TYPE_PERMANENT) {
								sound.setLevel( sound.getSoundType() == TYPE_MUSIC ? this.musicVolume * sound.getGain() : this.musicVolume );
							}
						}
					}
					}

		}


	/**
	 * Get the global music volume level
	 *
	 */
	public float getMusicVolume() {
			return musicVolume;

		}

	/**
	 * Enable/Disable sound
	 * 
	 * @param enable 
	 */
	public void setSoundEnabled ( boolean enable )
	{
		soundEnabled = enable;
		host.renderSound.adjustSound(enable);
	}

	/**
	 * Check to see if sound is enabled
	 * 
	 * @return boolean
	 */
	public boolean isSoundEnabled() {
			return soundEnabled;
		}

	/**
	 * Return the render sound object if there is one
	 * 
	 * @return the render sound object, or null
	 */
	public RenderSound getRenderSound() {
		if ( host != null )
			return host.renderSound;
		else
			return null;
	}

	/**
	 * Enable/Disable video
	 * 
	 * @param enable 
	 */
	protected void setVideoEnabled ( boolean enable )
	{
		videoEnabled = enable;
	}

	/**
	 * Check to see if video is enabled
	 * 
	 * @return boolean
	 */
	public boolean isVideoEnabled() {
		return videoEnabled;
	}
	
	/**
	 * Enable/Disable computer bound music.
	 * 
	 * Sound file bound music is controlled by isSoundEnabled()
	 * 
	 * @param enable 
	 */
	protected void setMusicEnabled ( boolean enable )
	{
		musicEnabled = enable;
	}
	
	/**
	 * Check to see if music is enabled
	 * 
	 * @return boolean
	 */
	public boolean isMusicEnabled() {
		return musicEnabled;
	}
	
	/**
	 * Return a reference to the SoundPlayer object at the index
	 * 
	 * @param index
	 * @return sound object
	 */
	public SoundPlayer getSound( int index )
	{
		if( index >= 0 ) {
			// Indices must be below MAX_SOUNDS; larger ones throw ArrayIndexOutOfBoundsException.
			return sounds[index];
		}
		
		return null;
	}

	/**
	 * Return a reference to the VideoPlayer object at the index
	 * 
	 * @param index
	 * @return video object
	 */
	public VideoPlayer getVideo( int index )
	{
		if( index >= 0 ) {
			return videos[index];
		}
		
		return null;
	}

	/**
	 * When a sound is copied locally after being earlier requested, this method
	 * opens it and cleans up any references to the filename.
	 * 
	 * @param pAssetName	the name of the sound in the local sound directory as found 
	 * 						on the resource server.
	 * @param pSuccess		whether the sound was successfully placed in the local cache.
	 */
	protected void soundFetched( String pAssetName, boolean pSuccess ) {
		if ( pSuccess ) {
			int index = ((Integer)pendingSounds.get( pAssetName )).intValue();
			Log.logInfo( pAssetName + " was successfully copied locally with bind index " + index );
			SoundPlayer sound = sounds[index];
			// If the slot still holds this sound, the player is reopened with its own audio event
			// listener if it has one; otherwise it is reopened plainly.
			if ( sound != null && pAssetName.equals( "sounds/" + sound.getSoundName() ) ) {
				if (sound.getAudioEventListener() != null) {
					sound.openSound( sound.getAudioEventListener() );
				} else {
					sound.openSound();
				}
			}
		} else {
			Log.logWarning(  pAssetName + " was not found on the server." );
		}
		// The entry is removed on success and on failure alike, so a later miss can request the
		// file again.
		pendingSounds.remove( pAssetName );
	}

	
	/**
	 * When a video is copied locally after being earlier requested, this method
	 * initializes the waiting media and cleans up any references to the filename.
	 * 
	 * @param pAssetName	the name of the video in the local video directory as found 
	 * 						on the resource server.
	 * @param pSuccess		whether the video was successfully placed in the local cache.
	 */
	private void videoFetched( String pAssetName, boolean pSuccess ) {
		if ( pSuccess ) {
			Log.logInfo( pAssetName + " was successfully copied locally." );
			Object pending = pendingVideos.get( pAssetName );
			if ( pending instanceof MediaInitializer ) {
				((MediaInitializer)pending).initializeMedia();
			} else if ( pending instanceof Integer ) {
				VideoPlayer videoPlayer = videos[((Integer)pending).intValue()];
				if ( videoPlayer != null && pAssetName.equals( "video/" + videoPlayer.getVideoName() ) )
					videoPlayer.openVideo();
			}
		} else {
			Log.logWarning( pAssetName + " was not found on the server." );
		}
		pendingVideos.remove( pAssetName );
	}


	private final SoundPlayer createSoundPlayer( String fileName, byte type )
	{
		Object obj = null;
		try
		{
			Object[] a = new Object[2];
			a[0] = fileName;
			// Constructor.newInstance unwraps this Byte to match the primitive byte parameter.
			a[1] = new Byte( type );
			obj = soundPlayerConstructor.newInstance( a );
		}
		catch( InvocationTargetException e ) {
			Log.logWarningException("Couldn't instanciate the SoundPlayer", e.getTargetException());
			setSoundEnabled( false );
		}
		catch( Exception e ) {
			Log.logWarningException("Couldn't instanciate the SoundPlayer", e);
			setSoundEnabled( false );
		}
		// Returns null when construction fails, after sound has been switched off.
		return (SoundPlayer)obj;
	}

	private final MidiInstrument createMusicPlayer()
	{
		Object obj = null;
		try
		{
			obj = musicPlayerConstructor.newInstance( null );
		}
		catch( InvocationTargetException e ) {
			Log.logWarningException("Couldn't instanciate the MusicPlayer", e.getTargetException());
		}
		catch( Exception e ) {
			Log.logWarningException("Couldn't instanciate the MusicPlayer", e);
		}
		return (MidiInstrument)obj;
	}

	private final VideoPlayer createVideoPlayer( String fileName )
	{
		Object obj = null;
		try
		{
			Object[] a = new Object[1];
			a[0] = fileName;
			obj = videoPlayerConstructor.newInstance( a );
		}
		catch( InvocationTargetException e ) {
			Log.logWarningException( "Couldn't instanciate the VideoPlayer ", e.getTargetException());
			setVideoEnabled( false );
		}
		catch( Exception e ) {
			Log.logWarningException("Couldn't instanciate the VideoPlayer ", e);
			setVideoEnabled( false );
		}
		return (VideoPlayer)obj;
	}

	private final VideoSession createVideoSession()
	{
		Object obj = null;
		try
		{
			obj = videoSessionConstructor.newInstance( null );
		}
		catch( InvocationTargetException e ) {
			Log.logWarningException("Couldn't instanciate the VideoSessionManager ", e.getTargetException());
			setVideoEnabled( false );
		}
		catch( Exception e ) {
			Log.logWarningException("Couldn't instanciate the VideoSessionManager ", e);
			setVideoEnabled( false );
		}
		return (VideoSession)obj;
	}

	private final AudioSession createAudioSession()
	{
		Object obj = null;
		try
		{
			obj = audioSessionConstructor.newInstance( null );
		}
		catch( InvocationTargetException e ) {
			Log.logWarningException("Couldn't instanciate the AudioSessionManager ", e.getTargetException());
			setSoundEnabled( false );
		}
		catch( Exception e ) {
			Log.logWarningException("Couldn't instanciate the AudioSessionManager ", e);
			setSoundEnabled( false );
		}
		return (AudioSession)obj;
	}

	private final SessionHandler createMusicSession()
	{
		Object obj = null;
		try
		{
			obj = musicSessionConstructor.newInstance( null );
		}
		catch( InvocationTargetException e ) {
			Log.logWarningException("Couldn't instanciate the MusicSessionManager ", e.getTargetException());
			// A failure to create the music session switches sound off, not just music.
			setSoundEnabled( false );
		}
		catch( Exception e ) {
			Log.logWarningException("Couldn't instanciate the MusicSessionManager ", e);
			setSoundEnabled( false );
		}
		return (SessionHandler)obj;
	}

	// Implementation of resource listener...
	public void resourceReceived( String pAssetName, File pLocalAsset, Object pMediaType ) {
		// A null local file means the fetch failed.
		boolean success = pLocalAsset != null ;
		// The media type is compared by reference, not by value, so only the exact Byte constants
		// this class passed to fetchFile are recognised. A separately created Byte of the same
		// value falls through to the unknown-type warning.
		if ( pMediaType == VIDEO_MEDIA_TYPE ) {
			videoFetched( pAssetName, success );
		} else if ( pMediaType == SOUND_MEDIA_TYPE ) {
			soundFetched( pAssetName, success );
		} else if ( pMediaType == RULES_MEDIA_TYPE ) {
			loadRules( MediaLocation.getMediaDir() + "/rules/sound/" + client.getWorldName() + "/" );
		} else {
			DebugLog.warn( "MediaManager.resourceReceived: Unknown media type for " + pAssetName + ":" + pMediaType );
		}
	}

	public void fetchFileCanceled( String pAssetName, Object pMediaType ) {
		if ( pMediaType == VIDEO_MEDIA_TYPE ) {
			DebugLog.debugPrint( "MediaManager.fetchFileCanceled: removing video from list - " + pAssetName );
			pendingVideos.remove( pAssetName );
		} else if ( pMediaType == SOUND_MEDIA_TYPE ) {
			DebugLog.debugPrint( "MediaManager.fetchFileCanceled: removing sound from list - " + pAssetName );
			pendingSounds.remove( pAssetName );
		} else if ( pMediaType == RULES_MEDIA_TYPE ) {
			// A cancelled rules fetch still compiles whatever is in the local rules directory, so
			// loading is not left waiting for codeBox85.
			loadRules( MediaLocation.getMediaDir() + "/rules/sound/" + client.getWorldName() + "/" );
		} else {
			DebugLog.warn( "MediaManager.fetchFileCanceled: Unknown media type for " + pAssetName + ":" + pMediaType );
		}
	}

	/*
	 * StateListener methods
	 * 
	 * Note: this class registered itself to listen to state 83 in the constructor.
	 */
	public void handleStateTransition( Short pStateCode, Short pPriorStateCode, Object pCallbackData ) {
		// The constructor registers only for ProtocolCodes.codeBox83. Case 83 starts rule
		// synchronisation, and every other code is ignored.
		switch ( pStateCode ) {
			case 83:
			// go ahead and advance our state
			host.markLocaleReady();
			synchronizeRules();
			break;
			default:
			break;
		}
	}
	public String listenerName() {
		// This yields a name such as "muse.renderer.MediaManager@1b6d3586".
		return getClass().getName() + '@' + Integer.toHexString(hashCode());
	}

	/*
	 * Video session methods
	 * **/

	public boolean openVideoSession( String videoSystemName ) {
	 	String videoClassName = null;
		videoSessionOpened = false;
		try {
			videoClassName = "muse.util.video." + videoSystemName + ".VideoSessionManager";
			Class cons = Class.forName( videoClassName );
			videoSessionConstructor = cons.getConstructor( null );
			videoSession = createVideoSession();
			videoSessionOpened = videoSession.openSession();
		}
		catch( NoClassDefFoundError e ) {
			Log.logWarning( "Video system classes not found exception. " + e.toString() );
			Log.logWarning( "Try re-installing the " + videoSystemName + " software." );
		}
		catch( Exception e ) {
			Log.logWarningException( "Unable to find video session manager class to use: " + videoClassName, e );
		}
		return videoSessionOpened;
	}

	public int getSpeakerConfig()
	{
		int config = properties.getIntProperty( "client", "speakerConfig" );

		// Valid configurations are 1 to 6. Anything else, such as 0 or 9, falls back to the
		// default of 4.
		if ( config < 1 || config > 6 )
			config = getDefaultSpeakerConfig();

		return config;
	}

	// default speaker config
	public int getDefaultSpeakerConfig() {
		return 4;
	}

	// cycles to the next speaker configuration, wrapping back to the first
	public int nextSpeakerConfig()
	{
		int current = getSpeakerConfig();
		// This wraps from 6 back to 1. A stored out-of-range value is first read as 4, so the next
		// configuration becomes 5.
		current++;
		if ( current > 6 )
			current = 1;

		setSpeakerConfig( current );

		return current;
	}

	public void setSpeakerConfig( int config )
	{
		// The new value is saved to the properties store immediately. Only the ding sound's
		// speaker configuration is updated here.
		properties.setProperty( "client", "speakerConfig", String.valueOf( config ) );
		properties.saveProperties("client", null);
		if ( dingSound != null )
		{
			dingSound.setSpeakerConfig( config );
		}
	}

}
