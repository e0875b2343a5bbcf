// Stand-in for a sound card (this machine has none): the mixer of SoundCardProvider. It opens any
// number of silent source data lines (SoundCardLine) in PCM formats; it has no target lines, no
// ports and no controls.
package soundcard;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Hands out a new silent SoundCardLine for each getLine request whose info matches one of the four
 * PCM source formats, giving the line the first format of a requested DataLine.Info as its
 * default. Lines report to this mixer as they open and close, so getSourceLines lists only the
 * open ones. That shared list is guarded by synchronizing on it.
 */
public class SoundCardMixer implements Mixer {
    private static final int NS = AudioSystem.NOT_SPECIFIED;

    private final Mixer.Info info = new Info();
    /** Any rate, size and channel count, signed or unsigned, either byte order. */
    private final Line.Info sourceInfo = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
	    new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, NS, NS, NS, NS, NS, false),
	    new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, NS, NS, NS, NS, NS, true),
	    new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, NS, NS, NS, NS, NS, false),
	    new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, NS, NS, NS, NS, NS, true) }, NS, NS);
    private final List<SoundCardLine> lines = new ArrayList<>();

    private static class Info extends Mixer.Info {
	Info() {
	    super("Silent sound card", "muse stubs", "Plays nothing, at the format's rate", "1.0");
	}
    }

    public Mixer.Info getMixerInfo() { return info; }

    public Line.Info[] getSourceLineInfo() { return new Line.Info[] { sourceInfo }; }

    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }

    public Line.Info[] getSourceLineInfo(Line.Info wanted) {
	return isLineSupported(wanted) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info wanted) { return new Line.Info[0]; }

    public boolean isLineSupported(Line.Info wanted) {
	return wanted.matches(sourceInfo);
    }

    public Line getLine(Line.Info wanted) throws LineUnavailableException {
	if (!isLineSupported(wanted))
	    throw new IllegalArgumentException("Line not supported: " + wanted);
	AudioFormat format = null;
	if (wanted instanceof DataLine.Info && ((DataLine.Info) wanted).getFormats().length > 0)
	    format = ((DataLine.Info) wanted).getFormats()[0];
	return new SoundCardLine(this, sourceInfo, format);
    }

    /** Mixes any number of lines. */
    public int getMaxLines(Line.Info wanted) {
	return isLineSupported(wanted) ? NS : 0;
    }

    /** The open source lines. */
    public Line[] getSourceLines() {
	List<Line> open = new ArrayList<>();
	synchronized (lines) {
	    for (SoundCardLine line : lines)
		if (line.isOpen())
		    open.add(line);
	}
	return open.toArray(new Line[0]);
    }

    public Line[] getTargetLines() { return new Line[0]; }

    void opened(SoundCardLine line) {
	synchronized (lines) {
	    lines.add(line);
	}
    }

    void closed(SoundCardLine line) {
	synchronized (lines) {
	    lines.remove(line);
	}
    }

    public void synchronize(Line[] toSync, boolean maintainSync) {
	throw new IllegalArgumentException("Synchronization not supported");
    }

    public void unsynchronize(Line[] toSync) {
	throw new IllegalArgumentException("Synchronization not supported");
    }

    public boolean isSynchronizationSupported(Line[] toSync, boolean maintainSync) { return false; }

    // The mixer itself is always open: its lines open on their own.
    public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    public void open() {}
    public void close() {}
    public boolean isOpen() { return true; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) {
	throw new IllegalArgumentException("Unsupported control type: " + control);
    }
    public void addLineListener(LineListener listener) {}
    public void removeLineListener(LineListener listener) {}
}
