package muse.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.ProgressMonitor;

/**
* A BufferedReader that counts the characters read and reports the progress
* to the registered ProgressMonitors.  Reading more characters than the
* expected total does not push a monitor past its maximum.
*
*/
public class ProgressReader extends BufferedReader {

    private long charsRead = 0;
    private long total = 1;
    private long scale = 1;
    private Hashtable monitors;

    public ProgressReader(Reader r) {
        super(r);
        monitors = new Hashtable(4);
    }

    public ProgressReader(Reader r, int sz) {
        super(r, sz);
        monitors = new Hashtable(4);
    }

    /**
     * Reads a single character.
     * @return The character read, as an integer in the range 0 to 65535
     * (<tt>0x00-0xffff</tt>), or -1 if the end of the stream has been reached
     * @exception IOException If an I/O error occurs
     */
    public int read() throws IOException {
        int c = super.read();
        if (c > -1) {
            charsRead += 1;

            this.notifyMonitors();
        }

        return c;
    }

    /**
     * Reads characters into a portion of an array.
     * @param cbuf Destination buffer
     * @param off Offset at which to start storing characters
     * @param len Maximum number of characters to read
     * @return The number of characters read, or -1 if the end of the
     *         stream has been reached
     * @exception IOException If an I/O error occurs
     */
    public int read(char cbuf[], int off, int len) throws IOException {
        int stat = super.read(cbuf, off, len);
        if (stat > -1) {
            charsRead += stat;
            this.notifyMonitors();
        }
        return stat;
    }

    /**
     * Reads a line of text.  A line is considered to be terminated by any one
     * of a line feed ('\n'), a carriage return ('\r'), or a carriage return
     * followed immediately by a linefeed.
     *
     * @return     A String containing the contents of the line, not including
     *             any line-termination characters, or null if the end of the
     *             stream has been reached
     *
     * @exception  IOException  If an I/O error occurs
     */
    public String readLine() throws IOException {
        String stat = super.readLine();
        if (stat != null) {
            charsRead += stat.length();
            // Account for the line termination characters:
            charsRead += 2;

            this.notifyMonitors();
        }
        return stat;
    }

    public void setTotal(long totalChars) {
        total = totalChars;
    }

    public long getCharsRead() {
        return charsRead;
    }

    public void addMonitor(ProgressMonitor monitor) {
        monitors.put(monitor, monitor);
    }

    public ProgressMonitor removeMonitor(ProgressMonitor monitor) {
        return (ProgressMonitor) this.monitors.remove(monitor);
    }

    public void notifyMonitors() {
        Enumeration elements = monitors.elements();
        while (elements.hasMoreElements()) {
            ProgressMonitor mon = (ProgressMonitor) elements.nextElement();
            float frac = (float) charsRead/total;
            int progress = (int)(frac * mon.getMaximum());
            if (progress > mon.getMaximum())
                progress = mon.getMaximum();
            mon.setNote("Read " + charsRead + "" + total);
            mon.setProgress(progress);
        }
    }
}
