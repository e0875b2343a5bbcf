/*
 * Value object for an audio notification: one of the four type constants below, plus an optional
 * sound name and an optional message. Listeners receive it through
 * AudioEventListener.controllerUpdate.
 */
package muse.util.audio;

public class AudioEvent {
    //event types
    public static final int END_OF_MEDIA_TYPE       = 1;
    public static final int END_OF_MEDIA_ERROR_TYPE = 2;
    public static final int START_TYPE              = 3;
    public static final int STOP_TYPE               = 4;

    private String soundName;
    private int type;
    private String message;

    public AudioEvent(String name, int type) {
	this.soundName = name;
	this.type = type;
	this.message = null;
    }

    /**
     * Delegates to the (type, message) constructor with a null message, so soundName also stays
     * null.
     */
    public AudioEvent(int type) {
	this (type, null);
    }

    public AudioEvent(int type, String message) {
	this.type = type;
	this.message = message;
    }

    public String getSoundName() {
	return soundName;
    }

    public int getType() {
	return type;
    }

    public String getMessage() {
	return message;
    }

    public String toString() {
	String mediaType = null;
	// Types outside the four constants leave mediaType null, which append prints as "null"; the
	// message is never shown.
	switch(type) {
	case END_OF_MEDIA_TYPE:
	    mediaType = "END_OF_MEDIA";
	    break;
	case END_OF_MEDIA_ERROR_TYPE:
	    mediaType = "END_OF_MEDIA";
	    break;
	case START_TYPE:
	    mediaType = "START";
	    break;
	case STOP_TYPE:
	    mediaType = "STOP";
	    break;
	}
	return new StringBuffer("AudioEvent - sound name: ")
	    .append(soundName)
	    .append(" type: ")
	    .append(mediaType)
	    .toString();
    }
}
