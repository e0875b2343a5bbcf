/*
 * Runs one sound command per invocation, read from the script packet, and remembers which script
 * started each sound. START and LOOP register the requester under the sound key before playing
 * with this object as listener. A type 1 audio event for a registered key sends the sound name and
 * event type back to that script and drops the entry.
 */
package media.prod.kvs.scripts.generic.browser;

import java.util.Hashtable;

import muse.util.Log;
import muse.util.audio.AudioEvent;
import muse.util.audio.AudioEventListener;
import muse.util.script.ClientScript;

/**
 * Client script that starts, stops, pauses and closes sounds on request and
 * notifies the requesting script when a sound stops.
 */
public class ControlSound extends ClientScript implements AudioEventListener {

    /**
     * Used to start a non-looping sound.
     */
    private final int START = 1;
    
    /**
     * Used to stop sound.
     */
    private final int STOP = 2;
    
    /**
     * Used to start a looping sound.
     */
    private final int LOOP = 3;
    
    /**
     * Used to pause sound.
     */
    private final int PAUSE = 4;
    
    /**
     * Used to close sound.
     */
    private final int CLOSE = 5;
    
    /**
     * Used to close all currently played sounds.
     */
    private final int CLOSE_ALL = 6;
    
    
    /**
     * Maps a sound key to the SoundEntry of the script that started it; a key holds one entry, so
     * a repeated START or LOOP on the same key replaces the earlier requester.
     */
    Hashtable soundsByKey = null;

    class SoundEntry {
        public String scriptName;
        public String soundKey;
        
        public SoundEntry(String soundKey, String scriptName) {
            this.soundKey = soundKey;
            this.scriptName = scriptName;
        }
    }

    public void start() {

        // Created lazily because stop sets the table to null.
        if(soundsByKey == null) {
            soundsByKey = new Hashtable(10);
        }
        
        // Every command's packet begins with sound key, script name and command number in this
        // order, even for commands that use neither name.
        String soundKey = sc.readString();
            String scriptName = sc.readString();
            
        int commandNumber = sc.readInt();
        
        switch (commandNumber) {
            case START:
                SoundEntry soundEntry = new SoundEntry(soundKey, scriptName);
                soundsByKey.put(soundKey, soundEntry);
                // The volume float precedes the play byte in the packet, so it is read first, but
                // it is applied only after playSound.
                float volume = sc.readFloat();
                playSound(soundKey, this, false,sc.readByte());
                setSoundVolume(soundKey, volume);
                break;
            case STOP:
                stopSound(soundKey);
                break;
            case LOOP:
                soundEntry = new SoundEntry(soundKey, scriptName);
                soundsByKey.put(soundKey, soundEntry);
                volume = sc.readFloat();
                playSound(soundKey, this, true,sc.readByte());
                setSoundVolume(soundKey, volume);
                break;
            case PAUSE:
                pauseSound(soundKey, sc.readBoolean());
                break;
            case CLOSE:
                closeSound(soundKey);
                Log.logInfo("ControlSound script: closing "+soundKey+":"+1);
                break;
            case CLOSE_ALL:
                Log.logInfo("ControlSound script: closing ALL sounds");
                closeAllSounds();
                break;
        }
       
    }

    //This method is where the callback is received
    public void controllerUpdate(AudioEvent audioevent)
    {
         // Only type 1 events are handled; any other type leaves the entry in place.
         switch(audioevent.getType())
         {
                case 1:
                    
                    if(soundsByKey != null) {
                        SoundEntry soundEntry = (SoundEntry)soundsByKey.get(audioevent.getSoundName());
                        if(soundEntry != null) {
                            // tell the requesting script that its sound has stopped
                            sc.runRemoteScript(soundEntry.scriptName, 7);
                            sc.writeString(audioevent.getSoundName());
                            sc.writeInt(audioevent.getType());
                            sc.dispatchOutputPacket();
                            // Removing the entry after notifying makes each registration report at
                            // most once.
                            soundsByKey.remove(audioevent.getSoundName());
                        }
                    }
                break;
         }
   }

    public void stop() {
        if (soundsByKey != null) {
            soundsByKey.clear();
            soundsByKey = null;
        }
    }
}
