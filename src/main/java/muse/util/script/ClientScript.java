/*
 * Base class for client scripts, adding sound playback by file name to Script's timers and
 * lifecycle, plus empty login, frame, input and audio hooks for subclasses. Each sound file is
 * loaded once through the render settings of the static controller sc and cached with its bind
 * number. Play, pause, stop, mute, volume and close calls translate the name to that number. One
 * music track and one dialog clip are tracked as current, and starting another of the same kind
 * stops the old one first.
 */
package muse.util.script;

import java.util.Hashtable;
import java.util.Vector;

import muse.client.ClientScriptController;
import muse.client.FrameListener;
import muse.client.LoginFinalListener;
import muse.client.MessageCodes;
import muse.jni.dmgl.DmglKeys;
import muse.renderer.MediaManager;
import muse.util.GuiKeyHandler;
import muse.util.InputEvent;
import muse.util.Log;
import muse.util.Pausable;
import muse.util.audio.AudioEvent;
import muse.util.audio.AudioEventListener;

public class ClientScript extends Script
    implements LoginFinalListener,
               AudioEventListener,
               FrameListener,
               Pausable,
               MessageCodes,
               GuiKeyHandler,
               InputEvent,
               DmglKeys {

    /**
     * Shared by every ClientScript instance; set by setScriptController and needed before any
     * sound call.
     */
    public static ClientScriptController sc;
    /**
     * File name to Integer bind number; soundBindNumbers holds the same numbers in load order for
     * bulk stop, close and pause.
     */
    private Hashtable soundBindings;
    private Vector soundBindNumbers;
    private String currentMusic;
    private String currentDialog;

    public ClientScript() {
        soundBindings = new Hashtable();
        soundBindNumbers = new Vector();
        currentMusic = null;
        currentDialog = null;
    }

    public final void setScriptController(ScriptController controller) {
        // A wrong type is only logged; the cast below still requires a ClientScriptController.
        if (!(controller instanceof ClientScriptController)) {
            Log.logWarning("A script controller MUST be of type ClientScriptController.");
        }

        scriptController = controller;
        sc = (ClientScriptController) controller;

    }

    public void logoff() {

    }

    protected int getSoundBindNumber(String soundFile, byte type, AudioEventListener listener) {
        // -7 is returned when the file is not cached and loading gives a value below -1; such
        // values are not cached, so the next call retries the load. Results of -1 or more are
        // cached and reused without reloading.
        int soundBindNumber = -7;

        if (!soundBindings.containsKey(soundFile)) {
            if (listener == null) {
                soundBindNumber = sc.controller.getRenderSettings().loadSoundWithType(soundFile, type, true);
            } else {
                soundBindNumber = sc.controller.getRenderSettings().loadSoundWithListener(soundFile, type, listener);
            }
            if (soundBindNumber >= -1) {
                soundBindings.put(soundFile, new Integer(soundBindNumber));
                soundBindNumbers.add(new Integer(soundBindNumber));
            }
        } else {
            soundBindNumber = ((Integer) soundBindings.get(soundFile)).intValue();
        }

        return soundBindNumber;
    }

    private int getBindNumber(String soundFile) {
        if (soundBindings.containsKey(soundFile)) {
            return ((Integer) soundBindings.get(soundFile)).intValue();
        } else {
            // Names never loaded, or already closed, map to -7, which is passed on to the render
            // settings as is.
            return -7;
        }
    }

    public void playSound(String soundFile, boolean loop, byte type) {
        // Music maps to the music type; dialog and any other type play as ambient sounds.
        byte internalType = MediaManager.TYPE_AMBIENT;

        switch (type) {
            case SCRIPT_SOUND_MUSIC:
                internalType = MediaManager.TYPE_MUSIC;
                if (currentMusic != null) {
                    stopSound(currentMusic);
                }
                // Recorded as current even if loading fails, so the next music request will try to
                // stop it.
                currentMusic = soundFile;
                break;
            case SCRIPT_SOUND_DIALOG:
                if (currentDialog != null) {
                    stopSound(currentDialog);
                }
                currentDialog = soundFile;
                break;
        }

        if (loop) {
            sc.controller.getRenderSettings().playSoundLooped(getSoundBindNumber(soundFile, internalType, null), true);
        } else {
            sc.controller.getRenderSettings().playSound2(getSoundBindNumber(soundFile, internalType, null));
        }
    }

    public void pauseSound(String soundFile, boolean pause) {
        sc.controller.getRenderSettings().pauseSound(getBindNumber(soundFile), pause);
    }

    public void playSound(String soundFile, AudioEventListener listener, boolean loop, byte type) {
        byte internalType = MediaManager.TYPE_AMBIENT;
        switch (type) {
            case SCRIPT_SOUND_MUSIC:
                internalType = MediaManager.TYPE_MUSIC;
                if (currentMusic != null) {
                    stopSound(currentMusic);
                }
                break;
            case SCRIPT_SOUND_DIALOG:
                if (currentDialog != null) {
                    stopSound(currentDialog);
                }
                break;
        }

        // The first call loads and caches the sound; the later calls in this branch return the
        // cached number, so the file is loaded once.
        if (getSoundBindNumber(soundFile, internalType, listener) > -1) {

            if (loop) {
                sc.controller.getRenderSettings().playSoundLooped(getSoundBindNumber(soundFile, internalType, listener), true);
            } else {
                sc.controller.getRenderSettings().playSound2(getSoundBindNumber(soundFile, internalType, listener));
            }

            // Current music or dialog is recorded only after playback starts, unlike the
            // three-argument playSound.
            switch (type) {
                case SCRIPT_SOUND_MUSIC:
                    currentMusic = soundFile;
                    break;
                case SCRIPT_SOUND_DIALOG:
                    currentDialog = soundFile;
                    break;
            }

        } else if (listener != null) {
            // When the bind number is -1 or lower, nothing plays and a given listener receives an
            // AudioEvent for the file at once.
            listener.controllerUpdate(new AudioEvent(soundFile, 1));
        }
    }

    public void stopSound(String soundFile) {
        sc.controller.getRenderSettings().stopSound2(getBindNumber(soundFile));
    }

    public void muteSound(String soundFile, boolean mute) {
        sc.controller.getRenderSettings().muteSound2(getBindNumber(soundFile), mute);
    }

    public void setSoundVolume(String soundFile, float volume) {
        sc.controller.getRenderSettings().setSoundGain(getBindNumber(soundFile), volume);
    }

    public void closeSound(String soundFile) {
        if (soundBindings.containsKey(soundFile)) {
            sc.controller.getRenderSettings().closeSound2(getBindNumber(soundFile));
            // Vector.remove(Object) drops the first equal Integer, keeping both collections in
            // step.
            soundBindNumbers.remove(soundBindings.get(soundFile));
            soundBindings.remove(soundFile);
        }
    }

    public void closeAllSounds() {
        int soundBindNumber;

        for (int i = 0; i < soundBindNumbers.size(); i++) {
            soundBindNumber = ((Integer) soundBindNumbers.elementAt(i)).intValue();
            // Each sound is stopped before it is closed; the cache is emptied afterwards by
            // clearSounds.
            sc.controller.getRenderSettings().stopSound2(soundBindNumber);
            sc.controller.getRenderSettings().closeSound2(soundBindNumber);
        }

        clearSounds();
    }

    public void clearSounds() {
        // Only forgets the cached sounds; nothing is stopped or closed, so later name-based calls
        // treat them as unloaded.
        soundBindings.clear();
        soundBindNumbers.clear();
        currentMusic = null;
        currentDialog = null;
    }

    public void controllerUpdate(AudioEvent audioEvent) {
        // Every event type falls to the default branch and is ignored.
        switch (audioEvent.getType()) {
            default:
                return;
        }
    }

    public void loginFinal() {

    }

    public void nextFrameEnded() {
    }

    public void cancelAllNotifications() {
        super.cancelAllNotifications();
        // Cancels the timers, then forgets cached sounds without stopping them.
        clearSounds();
    }

    public void pause(boolean paused) {
        int soundBindNumber;

        for (int i = 0; i < soundBindNumbers.size(); i++) {
            // Passes the flag to every cached sound, so true pauses and false resumes them all.
            soundBindNumber = ((Integer) soundBindNumbers.elementAt(i)).intValue();
            sc.controller.getRenderSettings().pauseSound(soundBindNumber, paused);
        }
    }

    public boolean guiKey(int inputCode, boolean event) {
        return false;
    }

    public void guiAction(int action, boolean pressed) {
    }

    public void guiMouseMove(int idx, float[] v) {
    }

    public void guiMouseButtons(int buttons, boolean pushed, int x, int y) {
    }

    public boolean doAutoLogin(String accountName, String password)
    {
        return false;
    }
}
