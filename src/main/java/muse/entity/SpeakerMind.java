package muse.entity;

import java.util.StringTokenizer;
import java.util.Vector;

import muse.util.DebugLog;

/**
 * Managment of entity audio source status. 
 */
public class SpeakerMind extends EntityMind{


	/** playlist of sound urls */
	private Vector soundUrlList = new Vector();

	/** index pointer into the sound loop */
	private int urlIndex;

	public void coreInitialize(Locale locale){
		// Registering callbacks here lets the mind track playlist and next/previous changes from
		// core initialization onward.
		super.coreInitialize(locale);
		enableSound();
		getProperty("soundURLs").setCallback(this);
		getProperty("next").setCallback(this);
		getProperty("previous").setCallback(this);
	}	

	public void initialize(){
		
		super.initialize();		
		// Builds the playlist from the current "soundURLs" value, because that property's callback
		// is not forced.
		loadSoundUrls();

	}	

	public void initPropertyInfo() {

		super.initPropertyInfo();

		 try {
			addPropertyInfo(
				new PropertyInfo("play",false),
				 1,
				 1,
				 0);
				 			
			addPropertyInfo(
				new PropertyInfo("loop",false),
				 1,
				 1,
			 	 0);

			 addPropertyInfo(
				new PropertyInfo("soundTitles",0,Integer.MAX_VALUE,""),
				 1,
				 1,
				 0);

			 addPropertyInfo(
				new PropertyInfo("soundURLs",0,Integer.MAX_VALUE,""),
				 1,
				 1,
				 0);

			addPropertyInfo(
				new PropertyInfo("focusInfo",""),
				 1,1,0);

			addPropertyInfo(
				new PropertyInfo("media_url",0,Integer.MAX_VALUE,""),
				 1,1,16);

			addPropertyInfo(
				new PropertyInfo("previous",0,Integer.MAX_VALUE,""),
				 1,1,16);

 			addPropertyInfo(
				new PropertyInfo("next",0,Integer.MAX_VALUE,""),
				 1,1,16);

 			addPropertyInfo(
				new PropertyInfo("pause",false),
				 1,1,16);
		} 
		catch (InvalidPropertyValueException e) {
			DebugLog.warnWithException("Invalid property information specified for entity "+getEntityName(),e);
		}
	}	

	public void requestTrigger(int sender, int data){

	   	// A trigger only ever turns playback on, never off.
	   	setProperty("play",true);
	}

	/** Resets the entity state and the current url to the start of the playlist  
	 */
	protected void reset(){
		super.reset();
		// reset internal urlIndex
		if(soundUrlList.size() > 0){
			urlIndex = 0;
			// Publishes the first URL as "media_url", which SpeakerBody turns into a new sound
			// resource.
			setProperty("media_url",(String)soundUrlList.get(urlIndex));
		}
	}

	/** switches the sound resource to "whitenoise" and restarts
	 * the sound if it is playing
	 */
	protected void damaged(){
		// Acts only in condition 0. Writing play=true again makes the body apply playback to the
		// new sound.
		if (getCondition() == 0){
			setProperty("media_url","whitenoise.wav");
			if(getPropertyBool("play")){
				// reset sound status back to current state
				setProperty("play",true);
			}
			super.damaged();
		}
	}
	
	protected void broken(){
		
		// Stops playback when broken from either condition 0 or condition 1.
		if (getCondition() == 0 || getCondition() == 1){
	
			setProperty("play",false);
			super.broken();
		}
	}

	/** updates media_url and soundUrlList based off of the property changes */
	protected void processPropertyChange(Property prop,String value){

		String name = prop.getName();

		if(name.equals("next")){
			skipTrack(1);
		}
		else if(name.equals("previous")){
			skipTrack(-1);
		}
		else if(name.equals("soundURLs")){
			loadSoundUrls();
		}
		super.processPropertyChange(prop,value);
	}

	/** advances the resource url of media_url by step skipped elements
	 * wraps the index pointer around the ends of the playlist
	 * @param step the number of indexes to skip
	 */
	private void skipTrack(int step){
			
		// check for sound urls to play... ;)
		if(soundUrlList.size() > 0){
			
			// Example with three URLs: index 2 plus 1 wraps to 0, and index 0 minus 1 wraps to 2.
			urlIndex += step;
			if(urlIndex == soundUrlList.size()){
				urlIndex = 0;			
			}
			else if(urlIndex < 0){
				urlIndex = soundUrlList.size() - 1;
			}

			// The mind keeps its own urlIndex, separate from SpeakerBody's, and drives the body
			// through "media_url".
			setProperty("media_url",(String)soundUrlList.get(urlIndex));
		}
	}

	/** loads the sound urls from the soundURLs property into the sound url
	 * playlist vector
	 * soundURL parsing
	 */
	private void loadSoundUrls(){

		// Uses the same "|" split and trim as SpeakerBody. An empty property makes next and
		// previous do nothing.
		soundUrlList.clear();

		StringTokenizer soundData = new StringTokenizer(getPropertyString("soundURLs"),"|");

		while (soundData.hasMoreTokens()){
			String aSound = soundData.nextToken().trim();
			soundUrlList.addElement(aSound);
		}
	}
}
