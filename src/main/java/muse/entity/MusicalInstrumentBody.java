/*
 * Plays an instrument attached to an entity. Contact point names on the model map to note numbers
 * and instrument numbers parsed from the notes and instruments properties. When triggered, the
 * contact point reported by the target finder plays its note or selects its instrument. With
 * global set this goes through the note and instrument properties; otherwise it goes straight to
 * the locale. The locale instrument is created on the first positive instrument value and reused
 * after that, and focus text tells what a trigger would do.
 */
package muse.entity;

import java.util.Hashtable;
import java.util.StringTokenizer;

import muse.renderer.MediaManager;
import muse.util.Log;

public class MusicalInstrumentBody extends EntityBody {
	/**
	 * -7 marks that no locale instrument has been created yet.
	 */
	private int instrumentBind = -7;
	private TargetFinder targetFinder;
	private MediaManager mediaManager;
	
	private int noteDuration;
	private int noteVelocity;
	private boolean global;
	
	private Hashtable noteMap = new Hashtable();
	private Hashtable instrumentMap = new Hashtable();
	
	private String playNoteText;
	private String selectInstrumentText;
	
	public void initialize() {
		super.initialize();
		
		// Every property but note is forced once after registering, so setup fills the fields and
		// maps without playing a note.
		getProperty("instrument").setCallback(this);
		getProperty("instrument").forceCallback();
		
		getProperty("noteDuration").setCallback(this);
		getProperty("noteDuration").forceCallback();
		
		getProperty("noteVelocity").setCallback(this);
		getProperty("noteVelocity").forceCallback();
		
		getProperty("global").setCallback(this);
		getProperty("global").forceCallback();
		
		getProperty("notes").setCallback(this);
		getProperty("notes").forceCallback();

		getProperty("note").setCallback(this);
		
		getProperty("instruments").setCallback(this);
		getProperty("instruments").forceCallback();
		
		// getFocusInfo and requestTrigger use these two references, and destroyed clears them.
		targetFinder = ((LocaleBody)theLocale).getTarget();
		mediaManager = theLocale.getMediaManager();
		
		playNoteText = getString("FI_PLAY_NOTE");
		selectInstrumentText = getString("FI_SELECT_INSTRUMENT");
	}

	public void destroyed() {
		super.destroyed();
		targetFinder = null;
		mediaManager = null;
	}

	protected void processPropertyChange(Property property, String propertyName) {
		final String lowercasePropertyName = property.getName();
		if (lowercasePropertyName.equals("note")) {
			// A note change plays at once with the current velocity and duration; requestTrigger
			// sets this property when global is on.
			theLocale.playNote(instrumentBind, property.getInt(this), noteVelocity, noteDuration);
		} else if (lowercasePropertyName.equals("instrument")) {
			// Values of zero or less are ignored; the first positive value creates the instrument
			// and later ones switch it.
			if (property.getInt(this) > 0) {
				if (instrumentBind == -7)
					instrumentBind = theLocale.initMusicalInstrument(property.getInt(this));
				else
					theLocale.setInstrument(instrumentBind, property.getInt(this));
			}
		} else if (lowercasePropertyName.equals("noteVelocity")) {
			noteVelocity = property.getInt(this);
		} else if (lowercasePropertyName.equals("noteDuration")) {
			noteDuration = property.getInt(this);
		} else if (lowercasePropertyName.equals("global")) {
			global = property.getBoolean(this);
		} else if (lowercasePropertyName.equals("notes")) {
			parseNotes();
		} else if (lowercasePropertyName.equals("instruments")) {
			parseInstruments();
		}
		super.processPropertyChange(property, propertyName);
	}
	
	public String getFocusInfo() {
		// Gives null when music is off, when no contact point is reported, or when the name is in
		// neither map; a name in both maps counts as a note.
		if (mediaManager.isMusicEnabled()) {
			String contactPoint = targetFinder.getContactPointName();
			if (contactPoint != null) {
				if (noteMap.containsKey(contactPoint)) {
					return playNoteText;
				} else if (instrumentMap.containsKey(contactPoint)) {
					return selectInstrumentText;
				}
			}
			return null;
		} else return null;
	}
	
 	public final void setSoundVolume(float finalVolume)	{
 		// The locale gets the given volume scaled by this entity's own sound volume, e.g. 0.5 and
 		// 0.8 give 0.4.
 		theLocale.setMusicalInstrumentVolume(instrumentBind, finalVolume * getSoundVolume());
 	}

 	public final void setSoundBalance(float balance)	{
 		theLocale.setMusicalInstrumentBalance(instrumentBind, balance);
 	}

 	public final void setSoundMute(boolean mute) {
 		super.setSoundMute(mute);
 		theLocale.muteMusicalInstrument(instrumentBind, mute);
 	}

 	public void requestTrigger(int dx, int dy) {
		String contactPoint = targetFinder.getContactPointName();
		if (contactPoint != null) {
			if (noteMap.containsKey(contactPoint)) {
				// Example: with notes "c_a|60", a trigger on c_a sets the note property to 60 when
				// global, so its callback plays it; otherwise it plays 60 directly.
				int note = ((Integer)noteMap.get(contactPoint)).intValue();
 				if (global)
 			 		setProperty("note", note);
 			 	else
 			 		theLocale.playNote(instrumentBind, note, noteVelocity, noteDuration);
 			} else if (instrumentMap.containsKey(contactPoint)) {
 				int instrument = ((Integer)instrumentMap.get(contactPoint)).intValue();
 				// Compares with the instrument property, which the non-global path does not
 				// update, so a repeat selection there is sent again.
 				if (getPropertyInt("instrument") != instrument) {
 					if (global)
 						setProperty("instrument", instrument);
 					else theLocale.setInstrument(instrumentBind, instrument);
 				}
			}
		}
 	}

	/**
	 * Tokens alternate contact point and number, split on '|'; an odd count logs a warning and
	 * leaves the map empty. Example: "c_a|60|c_b|200" maps c_a to 60 and skips c_b with a warning;
	 * a repeated name keeps its last value.
	 */
	private final void parseNotes() {
		noteMap.clear();
		String notesProperty = getPropertyString("notes");
		StringTokenizer tokenizer = new StringTokenizer(notesProperty, "|");
		if (tokenizer.countTokens() % 2 > 0) {
			Log.logWarning("You have the wrong number of arguments in the notes property of " + getEntityName() + "\nYou should have a multiple of 2 entries. e.g. c_note1|60|c_note2|62| etc.");
			return;
		}
		while (tokenizer.hasMoreTokens()) {
			String contactPoint = tokenizer.nextToken();
			try {
				int number = Integer.parseInt(tokenizer.nextToken());
				if (number < 0 || number > 127) {
					Log.logWarning("One of the note values in the notes property of " + getEntityName() + " is outside the valid range of 0 to 127.\nNot all notes have been processed.");
				} else {
					noteMap.put(contactPoint, new Integer(number));
				}
			} catch (NumberFormatException e) {
				Log.logWarning("One of the note values in the notes property of " + getEntityName() + " is not an Integer.\nNot all notes have been processed.");
			}
		}
	}
	
	private final void parseInstruments()	{
		instrumentMap.clear();
		String instrumentsProperty = getPropertyString("instruments");
		StringTokenizer tokenizer = new StringTokenizer(instrumentsProperty, "|");
		if (tokenizer.countTokens() % 2 > 0)	{
			Log.logWarning("You have the wrong number of arguments in the instruments property of " + getEntityName() + "\nYou should have a multiple of 2 entries. e.g. c_instrument1|1|c_instrument2|34| etc.");
			return;
		}
		while (tokenizer.hasMoreTokens())	{
			String contactPoint = tokenizer.nextToken();
			try	{
				int number = Integer.parseInt(tokenizer.nextToken());
				// Instrument numbers run from 1 to 128, one above the note range.
				if (number < 1 || number > 128) {
					Log.logWarning("One of the instrument values in the instruments property of " + getEntityName() + " is outside the valid range of 1 to 128.\nNot all instruments have been processed.");
				} else {
					instrumentMap.put(contactPoint, new Integer(number));
				}
			} catch (NumberFormatException e) {
				Log.logWarning("One of the instrument values in the instruments property of " + getEntityName() + " is not an Integer.\nNot all instruments have been processed.");
			}
		}
	}

	public String toString() {
		return super.toString() +  
			"\nMusical Instrument Bind Number: " + instrumentBind;
	}

}
