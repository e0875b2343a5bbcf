package muse.util;

import java.io.ByteArrayInputStream;

public class ResettableByteStream extends ByteArrayInputStream {
    public ResettableByteStream() {
        super(new byte[10]);
    }

    public ResettableByteStream(byte[] buf) {
        super(buf);
    }

    /** Just like the reset() method, but allows you to set a new buffer */
    public void setBuffer(byte[] buf, int bufLength) {
        this.buf = buf;
        this.pos = 0;
        this.count = bufLength;
    }

}
