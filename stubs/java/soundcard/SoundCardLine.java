// Stand-in for a sound card (this machine has none): a source data line of SoundCardMixer. It
// plays nothing: written bytes wait in a buffer of the opened size and are consumed at the
// format's frame rate while the line runs, so write blocks, drain waits and the frame position
// moves as on a real device.
package soundcard;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class SoundCardLine implements SourceDataLine {
    private final SoundCardMixer mixer;
    private final Line.Info info;
    private AudioFormat format;
    private int bufferSize;
    private int frameSize;
    private boolean open, running;
    /** Frames written since opening. */
    private long written;
    /** Frames consumed up to markNanos; while running, more are consumed at the frame rate. */
    private long consumedAtMark, markNanos;
    /** Counts stop, flush and close, which end a blocked write early. */
    private int interruptions;

    SoundCardLine(SoundCardMixer mixer, Line.Info info, AudioFormat format) {
	this.mixer = mixer;
	this.info = info;
	this.format = format;
    }

    public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
	synchronized (this) {
	    if (open)
		return;
	    if (format.getFrameSize() <= 0 || format.getFrameRate() <= 0)
		throw new IllegalArgumentException("Format not supported: " + format);
	    this.format = format;
	    frameSize = format.getFrameSize();
	    // A buffer of whole frames, half a second when not given.
	    int size = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() / 2) * frameSize;
	    this.bufferSize = Math.max(frameSize, size - size % frameSize);
	    written = consumedAtMark = 0;
	    open = true;
	}
	mixer.opened(this);
    }

    public void open(AudioFormat format) throws LineUnavailableException {
	open(format, AudioSystem.NOT_SPECIFIED);
    }

    public void open() throws LineUnavailableException {
	if (format == null)
	    throw new LineUnavailableException("No format given");
	open(format);
    }

    public void close() {
	synchronized (this) {
	    if (!open)
		return;
	    open = running = false;
	    interruptions++;
	    notifyAll();
	}
	mixer.closed(this);
    }

    /** Frames consumed so far: never more than were written. */
    private synchronized long consumed() {
	long frames = consumedAtMark;
	if (running)
	    frames += (long) ((System.nanoTime() - markNanos) / 1e9 * format.getFrameRate());
	return Math.min(frames, written);
    }

    /** Restarts the clock from the frames consumed now. */
    private void mark() {
	consumedAtMark = consumed();
	markNanos = System.nanoTime();
    }

    public synchronized void start() {
	if (open && !running) {
	    mark();
	    running = true;
	    notifyAll();
	}
    }

    public synchronized void stop() {
	if (running) {
	    mark();
	    running = false;
	    interruptions++;
	    notifyAll();
	}
    }

    /** Drops the frames not consumed yet. */
    public synchronized void flush() {
	if (open) {
	    mark();
	    written = consumedAtMark;
	    interruptions++;
	    notifyAll();
	}
    }

    /** Waits until a running line has consumed all written frames. */
    public synchronized void drain() {
	while (open && running && consumed() < written)
	    waitFor(written - consumed());
    }

    /**
     * Blocks until all bytes are buffered, or until the line is stopped, flushed or closed;
     * returns the bytes taken.
     */
    public synchronized int write(byte[] b, int off, int len) {
	if (len % frameSize != 0)
	    throw new IllegalArgumentException("Not a whole number of frames: " + len);
	if (off < 0 || len < 0 || off + len > b.length)
	    throw new ArrayIndexOutOfBoundsException(off + len);
	// After an underrun the clock restarts with the new data.
	if (running && consumed() == written)
	    mark();
	int done = 0, seen = interruptions;
	while (open && done < len && seen == interruptions) {
	    int frames = Math.min((len - done) / frameSize, available() / frameSize);
	    if (frames > 0) {
		written += frames;
		done += frames * frameSize;
	    } else {
		waitFor(1);
	    }
	}
	return done;
    }

    /** Sleeps about as long as the given number of frames takes to play (at least a millisecond). */
    private void waitFor(long frames) {
	long millis = Math.max(1, Math.min(100, (long) (frames * 1000 / format.getFrameRate())));
	try {
	    wait(millis);
	} catch (InterruptedException e) {
	    Thread.currentThread().interrupt();
	}
    }

    public synchronized int available() {
	return open ? bufferSize - (int) (written - consumed()) * frameSize : 0;
    }

    public synchronized boolean isOpen() { return open; }
    public synchronized boolean isRunning() { return running; }
    public synchronized boolean isActive() { return running && consumed() < written; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return bufferSize; }
    public int getFramePosition() { return (int) getLongFramePosition(); }
    public long getLongFramePosition() { return open ? consumed() : 0; }

    public long getMicrosecondPosition() {
	return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
    }

    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

    public Line.Info getLineInfo() { return info; }

    // No gain, mute or rate control: callers go without them.
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) {
	throw new IllegalArgumentException("Unsupported control type: " + control);
    }

    public void addLineListener(LineListener listener) {}
    public void removeLineListener(LineListener listener) {}
}
