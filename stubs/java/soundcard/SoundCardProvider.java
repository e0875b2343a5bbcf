// Stand-in for a sound card (this machine has none): a Java Sound mixer provider, registered in
// stubs/resources/META-INF/services, whose one mixer gives source data lines that play nothing.
// JMF's JavaSoundRenderer reaches it through AudioSystem.isLineSupported/getLine.
package soundcard;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SoundCardProvider extends MixerProvider {
    private static final SoundCardMixer MIXER = new SoundCardMixer();

    public Mixer.Info[] getMixerInfo() {
	return new Mixer.Info[] { MIXER.getMixerInfo() };
    }

    /** A null info asks for the default mixer, which is the only one. */
    public Mixer getMixer(Mixer.Info info) {
	if (info == null || info.equals(MIXER.getMixerInfo()))
	    return MIXER;
	throw new IllegalArgumentException("Mixer not supported: " + info);
    }
}
