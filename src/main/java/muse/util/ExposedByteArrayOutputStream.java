package muse.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Extension of <code>ByteArrayOutputStream</code> exposing the internal byte array buffer.
 */
public class ExposedByteArrayOutputStream extends ByteArrayOutputStream {
	public ExposedByteArrayOutputStream() {
		super(32);
	}

	public ExposedByteArrayOutputStream(int capacity) {
		super(capacity);
	}
	public ByteArrayInputStream toInputStream() {
		return new ByteArrayInputStream(buf, 0, count);
	}
	/**
	 * Returns the internal byte array buffer.
	 */
	public byte[] getBuffer() {
		return buf;
	}
}
