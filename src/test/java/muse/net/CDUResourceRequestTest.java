package muse.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.jupiter.api.Test;

/** A client's archive request crosses the wire and is read back whole by the server's side. */
class CDUResourceRequestTest {

    @Test
    void archiveRequestRoundTrip() throws Exception {
        CDUResourceRequest sent = new CDUResourceRequest();
        sent.set(2, 4096, "a.zip", CDUResourceRequest.ARCHIVE);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        sent.write(new DataOutputStream(bytes), CDUPacket.PROTOCOL_VERSION);

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(sent.PID, in.readByte());
        CDUResourceRequest read = new CDUResourceRequest();
        read.create(in);
        assertEquals(CDUResourceRequest.ARCHIVE, read.subType);
        assertEquals("a.zip", read.resName);
        assertEquals(2, read.volume);
        assertEquals(4096, read.maxDataSize);
        assertEquals(-1, read.getCellID());
        assertEquals(0, in.available());
    }
}
