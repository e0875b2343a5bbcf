/*
 * Exposes the SDL sound player through the audio package's SoundPlayer interface, adding no
 * behavior.
 */
package muse.util.audio.sdl;

import muse.jni.dmgl.SDLSoundPlayer;

/**
 * The interface name is fully qualified because this class has the same simple name.
 */
public class SoundPlayer extends SDLSoundPlayer implements muse.util.audio.SoundPlayer
{
    public SoundPlayer(String path, byte repeatCount)
    {
        super(path, repeatCount);
    }
}
