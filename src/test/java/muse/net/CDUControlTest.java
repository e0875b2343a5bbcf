package muse.net;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import org.junit.jupiter.api.Test;

import muse.entity.LocaleBody;
import muse.locale.Cell;
import muse.locale.LocaleData;

/** The world server counts the bytes of each control packet it sends by the packet's estimated size. */
class CDUControlTest {

    /** Written bytes less the estimate: the header the estimates leave out, the same for every subtype. */
    private static int unestimated(CDUControl packet) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        packet.write(new DataOutputStream(bytes), CDUPacket.PROTOCOL_VERSION);
        return bytes.size() - packet.getByteSize();
    }

    @Test
    void loadLocaleSizeCountsWhatIsWritten() throws Exception {
        CDUControl respawn = new CDUControl();
        respawn.set(1, 2, -1, CDUControl.RESPAWN);

        CDUControl load = new CDUControl();
        load.set(1, 2, 0, CDUControl.LOAD_LOCALE);
        load.nPlayers = 2;
        load.nVisibleEntitys = 3;
        load.startCellName = "hall";
        load.localeBody = new LocaleBody();
        load.localeBody.setEntityName("world");
        load.localeData = new LocaleData();
        load.localeData.worldName = "world";
        load.localeData.cellList = new Cell[0];
        load.localeData.centerPoint = new int[3];
        load.localeData.entryList = new Vector();

        assertEquals(unestimated(respawn), unestimated(load));
    }
}
