/*
 * Output stream preloaded with an existing byte array as its written contents.
 */
package muse.util.serial;

import java.io.ByteArrayOutputStream;

public class BytesOutputStream extends ByteArrayOutputStream {

    public BytesOutputStream(byte[] buf) {
        this.buf = buf; count = buf.length;
    }
}
