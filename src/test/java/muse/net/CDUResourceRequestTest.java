/*
 * Writes resource-request and import packets into a byte buffer and reads them back as a receiver
 * does: first the packet id byte, then create on a fresh packet for the body. Both tests end by
 * checking that no bytes remain, so the writer and the reader must agree on every field. The
 * import test puts two commands into one stream, one of 200 bytes and one of 300, one below and
 * one above 255.
 */
package muse.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.jupiter.api.Test;

/** A client's archive request, and the server command it types, cross the wire and are read back whole by the server's side. */
class CDUResourceRequestTest {

    @Test
    void archiveRequestRoundTrip() throws Exception {
        CDUResourceRequest sent = new CDUResourceRequest();
        sent.set(2, 4096, "a.zip", CDUResourceRequest.ARCHIVE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sent.write(new DataOutputStream(bytes), CDUPacket.PROTOCOL_VERSION);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // The id byte is read off before create, which then reads only the body that follows it.
        assertEquals(sent.PID, in.readByte());
        CDUResourceRequest read = new CDUResourceRequest();
        read.create(in);
        assertEquals(CDUResourceRequest.ARCHIVE, read.subType);
        assertEquals("a.zip", read.resName);
        assertEquals(2, read.volume);
        assertEquals(4096, read.maxDataSize);
        // The set call takes no cell id, and the packet that is read back reports -1.
        assertEquals(-1, read.getCellID());
        assertEquals(0, in.available());
    }

    @Test
    void longServerCommandsRoundTrip() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int length : new int[] { 200, 300 }) {
            CDUImport sent = new CDUImport();
            sent.set(2, 256, -1, CDUImport.OTHER);
            // ".say " plus length minus 5 x characters gives a command of exactly 200 or 300
            // bytes.
            sent.skinByteCode = ".say ".concat("x".repeat(length - 5)).getBytes();
            sent.write(out, CDUPacket.PROTOCOL_VERSION);
        }

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        for (int length : new int[] { 200, 300 }) {
            // Each packet in the shared stream starts with the IMPORT id, which is read before
            // create as in the first test.
            assertEquals(CDUConstants.IMPORT, in.readByte());
            CDUImport read = new CDUImport();
            read.create(in);
            assertEquals(CDUImport.OTHER, read.subType);
            assertEquals(".say ".concat("x".repeat(length - 5)), new String(read.skinByteCode));
        }
        assertEquals(0, in.available());
    }
}
