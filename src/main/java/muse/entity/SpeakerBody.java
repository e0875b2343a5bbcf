package muse.entity;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import muse.entity.event.ControlEvent;
import muse.entity.event.Event;
import muse.entity.event.MessageEvent;

/**
 * SpeakerBody plays the audio of a speaker entity, a single sound or a
 * playlist of sound urls with titles.
 */
public class SpeakerBody extends EntityBody {

	/** whether the sound should be playing */
	private boolean playing;
	/** whether the music should be looping */
	private boolean looping;

	/** index pointer to the current sound */
	private int soundBind = -7;
	/** url of the sound file */
	private String currentUrl = new String();
	
	/** titles of the sound channels */
	Vector soundTitles = new Vector();
	/** urls of the sound channels */
	Vector soundURLs = new Vector();
	/** the currently selected sound channel */
	String currentChannel = new String("");
	/** index of the current url in the playlist */
	private int urlIndex;


	public void initialize(){
		// Order of the forced callbacks: "loop" clears playing and stops, "play" then sets
		// playing, and "soundURLs" binds the first URL and applies that state.
		super.initialize();

		getProperty("loop").setCallback(this);
		getProperty("loop").forceCallback();
		getProperty("play").setCallback(this);
		getProperty("play").forceCallback();		
		getProperty("pause").setCallback(this);
		
		// "media_url" below is registered but not forced, so it only takes effect when the mind
		// changes it.
		getProperty("soundURLs").setCallback(this);
		getProperty("soundURLs").forceCallback();		
		getProperty("soundTitles").setCallback(this);
		getProperty("soundTitles").forceCallback();		

		// reset value for mediaURL forcing speaker sound to be reset 
		getProperty("media_url").setCallback(this);

	}

	protected void processPropertyChange(Property prop, String propValue){
		String name = prop.getName();
		if(name.equals("media_url")){
			// Drops the old sound resource before binding the new URL. refreshPlayback then
			// applies the current play flag to the new sound.
			currentUrl = prop.getString(this).trim();
			removeSound(soundBind);
			soundBind = -7;
			soundBind = addSound(currentUrl);
			refreshPlayback();
		}
		else if(name.equals("play")){
			playing = prop.getBoolean(this);
			refreshPlayback();
		}
		else if(name.equals("pause")){
			// Pausing goes straight to the locale and leaves the playing flag unchanged.
			theLocale.pauseSound(soundBind,prop.getBoolean(this));
		}
		else if(name.equals("loop")){
			// Any change to "loop" also stops playback and clears playing. A later "play" write is
			// needed to start again.
			looping = prop.getBoolean(this);
		

			// reset ... stops the playback
			playing = false;
			stopSoundPlayback();
		}
		else if(name.equals("next")){
			skipSound(1);
		}
		else if(name.equals("previous")){
			skipSound(-1);
		}
		// load sounds playlist
		else if(name.equals("soundURLs")){
			loadSoundUrls();
		}
		// load up sounds titles resources
		else if(name.equals("soundTitles")){
			loadSoundTitles();
		}
		super.processPropertyChange(prop,propValue);

	}

	public void processEntityEvent(Event event){

		switch(event.type){
			case Event.CONTROL:{
				switch(((ControlEvent)event).primary){
					// While playing, each control event with primary 2 plays the current sound
					// again.
					case 2 :{

						if(playing){
							// run the sound loop if it is activated
							playCurrentSound();
						}
						super.processEntityEvent(event);
						return;
					}
					default:{
						super.processEntityEvent(event);
						return;
					}
				}
			}
			case Event.MESSAGE:{
				MessageEvent msg = (MessageEvent)event;
				// Sets the property named in the message to secondText and runs the change handler
				// directly. The event then still reaches super below.
				Property p = getProperty(msg.text);
				p.setValue(this,msg.secondText);
				processPropertyChange(p,getEntityName());
				break;
			}
			default:{
				break;
			}
		}

		super.processEntityEvent(event);

	}

	protected void reset(){
		// Only rewinds the index. The sound that is bound now stays as it is.
		if(soundURLs.size() > 0){
			urlIndex = 0;
		}
		super.reset();
	}

	/** loads the sound urls from the soundURLs property into the
	 * sound url list
	 * soundURL parsing
	 */
	private void loadSoundUrls(){

		soundURLs.clear();
		// Entries are split on "|" and trimmed. StringTokenizer skips empty tokens, so "a||b"
		// gives two entries. An empty property leaves the bound sound unchanged.
		StringTokenizer soundData = new StringTokenizer(getPropertyString("soundURLs"),"|");

		while (soundData.hasMoreTokens()){
			String aSound = soundData.nextToken().trim();
			soundURLs.addElement(aSound);
		}

		if(soundURLs.size() > 0){
			// get first pointer
			currentUrl = (String)soundURLs.firstElement();
			// reset sound
			removeSound(soundBind);
			soundBind = -7;
			soundBind = addSound(currentUrl);
			refreshPlayback();
		}
	}

	/** starts the speaker if it is playing, else stops the speaker playback
	 */
	private void refreshPlayback(){
		// refresh playback status
		if(playing){
			playCurrentSound();
		}
		else{
			stopSoundPlayback();
		}
	}

	/** loads the sound titles from the soundTitles property into the
	 * sound title list
	 * soundTitle parsing
	 */
	private void loadSoundTitles(){

		soundTitles.clear();
		// Titles must be in the same order as "soundURLs", because controlSound pairs them by
		// index.
		StringTokenizer soundData = new StringTokenizer(getPropertyString("soundTitles"),"|");

		while (soundData.hasMoreTokens()){
			String aSound = soundData.nextToken().trim();
			soundTitles.addElement(aSound);
		}
	}

	/** returns false if there is only one sound channel loaded */
	public boolean isMultiChannel(){
		// True only for two or more URLs.
		if(soundURLs.size() > 1) return true;
		else return false;
	}
	
	/** Returns the enumeration of all the sound channel titles */
	public Enumeration getSoundChannels(){
		return soundTitles.elements();
	}
	
	
	/** Sets the current channel and the current sound,
	 * stops the playback if the channel is already selected
	 * @param newChannel the new sound channel
	 */
	public void controlSound(String newChannel){

		if(!newChannel.equals(currentChannel)){ 
			currentChannel = newChannel;

			// Looks up the URL at the title's position, so this relies on titles and URLs lining
			// up.
			int index = (soundTitles.indexOf(newChannel));
			String url = (String)soundURLs.get(index);
			
			if(!url.equals(currentUrl)){
				currentUrl = url;
			
				// stop and reset previous sound and create new sound resource
				removeSound(soundBind);
				soundBind = -7;
				soundBind = addSound(currentUrl);
				// Only sets the flag. The sound actually starts on the next control event with
				// primary 2.
				playing = true;
			}			
		}	
		else{
			// Choosing the already selected channel stops the sound, but leaves both
			// currentChannel and the playing flag unchanged.
			String url = "";
			stopSoundPlayback();
		}
	}

	/** advances the current sound url in the sound loop by <b>step<b> number of steps
	 * resets sound to start at 0 index if at then end of the sound loop
	 * @param step the number of indexes to skip
	  */
	private void skipSound(int step){
		
		// check for sound urls to play... ;)
		if(soundURLs.size() > 0){
						
			// The wrap handles steps of one. Example with three URLs: index 2 plus 1 gives 3,
			// which wraps to 0. Index 0 minus 1 gives -1, which wraps to 2.
			urlIndex += step;
			if(urlIndex == soundURLs.size()){
				urlIndex = 0;			
			}
			else if(urlIndex < 0){
				urlIndex = soundURLs.size() - 1;
			}

			// set current url and reset it
			currentUrl = (String)soundURLs.get(urlIndex);
			
			// Unlike the media_url path, this rebinds without calling refreshPlayback.
			removeSound(soundBind);
			soundBind = -7;

			soundBind = addSound(currentUrl);
		}	
	}

	/** starts to play the current sound, looping it 
	 * if the looping flag has been set
	 */
	private void playCurrentSound(){
		if(looping){
			theLocale.playSoundLoop(soundBind,true);
		 }				
		 else{

			theLocale.playSound(soundBind);
		 }			
	}
	/** stops the playback of the current sound,
	 * does not terminate the sound resource 
	 */
	private void stopSoundPlayback(){
		
		theLocale.stopSound(soundBind);
	}
}
