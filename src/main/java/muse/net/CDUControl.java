/*
 * Carries control messages between client and server, and subType picks each message's payload.
 * The same subType switch appears in getByteSize, write and create, so a subtype's fields and
 * their order must match in all three. write sends the header, then one subParam byte, then that
 * subtype's fields, and create reads them back in the same order. The setters fill the public
 * fields before sending, and setTeleport builds on setReset. Script payloads pass through
 * byteBuffer, which bos writes into and bis reads from; resetBuffer, which setScript calls, resets
 * both streams before a new payload is filled.
 */
package muse.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import muse.entity.LocaleBody;
import muse.entity.PhysicsParams;
import muse.locale.LocaleData;
import muse.util.DebugLog;
import muse.util.serial.BytesOutputStream;

/**
 * CDUControl is used to communicate control events between the client and
 * the server: event mode settings, pings, damage, resets, teleports,
 * client scripts and locale loading.
 */
public class CDUControl extends CDUPacket
{
    // EVENT MODE SETTINGS
    public static final byte C2S_BANDWIDTH = 1;
    /**
     * S2C_BANDWIDTH has no case in write or create, so such a packet carries only the header and
     * subParam. The same is true of every EV_ mode, CLI_PING_*, PORTAL_EVENT and
     * RESET_OUT_OF_LOCALE used as a subType.
     */
    public static final byte S2C_BANDWIDTH = 100;
    public static final byte EV_ALL = 2;
    public static final byte EV_VISIBLE_CELLS = 3;
    public static final byte EV_CURRENT_CELL = 4;
    public static final byte EV_ENTITY_COUNT = 5;
    public static final byte EV_STOP = 6;
    public static final byte EV_QUIET_CONNECT = 7;

    // PING
    public static final byte CTRL_PING_REQUEST = 8;
    public static final byte CTRL_PING_REPLY = 9;

    /**
     * DAMAGE sends all three intVars and entityName.
     */
    public static final byte DAMAGE = 10;
    public static final byte RESPAWN = 12;
    public static final byte RESET = 13;
    // -- subparams for RESPAWN
    public static final byte RESET_OUT_OF_LOCALE = 1;

    public static final byte CLI_PING_REQUEST = 16;
    public static final byte CLI_PING_REPLY = 17;
    public static final byte PHYSICS_PARAM_LIST = 18;
    public static final byte RESET_REQUEST = 19;
    // Teleport to another locale
    public static final byte TELEPORT = 20;
    public static final byte TELEPORT_ACK = 21;
    // Used to activate portals or entities from the Server and server/clients
    public static final byte PORTAL_EVENT = 22;
    // Run a client script
    public static final byte SCRIPT = 23;
    // Retransmits the UDP connection
    public static final byte RETRANSMIT_UDP = 24;

    // Load the player a locale
    public static final byte LOAD_LOCALE = 25;

    public static final byte SERVER_PING = 26;
    public static final byte SERVER_PONG = 27;

    /**
     * Sent for every subtype as a single byte right after the header, so its range is -128..127.
     */
    public byte subParam;
    /**
     * What these hold depends on subType. C2S_BANDWIDTH, RESPAWN, RETRANSMIT_UDP and LOAD_LOCALE
     * use only intVar1. RESET and TELEPORT use intVar1 and intVar2. RESET_REQUEST and TELEPORT_ACK
     * use only intVar2. DAMAGE uses all three.
     */
    public int intVar1, intVar2, intVar3;

    // Ping Variables
    public long pingRequestTime;

    /**
     * Various Params;
     * currently only used for the name of an entity
     */
    public String entityName;
    /**
     * Sent by RESET and TELEPORT. getByteSize reads its length for those subtypes, so it must be
     * non-null there.
     */
    public String cellName;

    // Locale stuff (subType = LOAD_LOCALE)
    public LocaleBody localeBody;
    public LocaleData localeData;

    /**
     * Fixed three-element arrays that the setters copy into, so a caller's arrays are not kept.
     * RESET, TELEPORT and LOAD_LOCALE send all six floats.
     */
    public float[] pos = new float[3];
    public float[] rot = new float[3];
    public boolean isFrozen;
    /**
     * Sent only by TELEPORT, as a long after isFrozen.
     */
    public long flags;

    /**
     * Physics parameters sent to the client, e.g. the updated
     * PhysicsParams when teleporting between locales.
     */
    public Vector physicsParamList;

    /** For running client scripts **/
    public String scriptName;
    public int controlType;


    // LOAD_LOCALE STUFF

    public short nVisibleEntitys = 0;
    /**
     * Only the first nVisibleEntitys entries are sent. create replaces the array with one of
     * exactly that length, so after a read its length equals the count.
     */
    public int visibleEntitys[] = new int[380];

    public short nPlayers = 0;
    /**
     * Sent as nPlayers followed by that many ints. create reallocates this array to exactly
     * nPlayers entries.
     */
    public int playerEIDList[] = new int[100];

    public String startCellName;

    public int startCellID;

    /**
     * Sent and read only for LOAD_LOCALE, between startCellID and the position floats.
     */
    public int cellCount;

    /**
     * Size of the buffer shared by the script data streams.
     */
    private static int bufferSize = 5000;
    /**
     * Backing store for script data: bos writes into it when sending, and create fills it directly
     * from offset 0 when receiving.
     */
    public byte byteBuffer[] = new byte[bufferSize];
    private int scratchInt;

    /**
     * Counts what has been written into byteBuffer, and bos.size() gives the script length that
     * write sends.
     */
    public BytesOutputStream bos = new BytesOutputStream(byteBuffer);
    /**
     * Spans the whole buffer, so reading a received script starts at offset 0. A reset returns it
     * there.
     */
    public ByteArrayInputStream bis = new ByteArrayInputStream(byteBuffer, 0, bufferSize);

    public CDUControl()
    {
        super(CDUConstants.CONTROL);
    }

    public CDUControl(boolean lockCounting)
    {
        super(CDUConstants.CONTROL, lockCounting);
    }

    /**
     * Fills only the header fields. The payload fields for the chosen subType must be set
     * separately before write.
     */
    public void set(int originatingEntity, int receivingEntity, int cellID,
            byte subType)
    {
        this.originatingEntity = originatingEntity;
        this.receivingEntity = receivingEntity;
        this.cellID = cellID;
        this.subType = subType;
    }

    /**
     * Sets the teleport param list for sending on the server
     * @param pos - position
     * @param rot - orientation
     * @param cellName - named of the cell
     */
    public final void setTeleport(float[] pos, float[] rot, String cellName,
                                  PhysicsParams pp, boolean isFrozen,
                                  long flags)
    {
        // subType must be set here, because setReset does not change it.
        subType = TELEPORT;
        this.flags = flags;
        // Position, rotation, cell name and frozen state are shared with RESET, so they are filled
        // the same way.
        setReset(pos, rot, cellName, isFrozen);
        physicsParamList = new Vector(1);
        // A teleport holds exactly one PhysicsParams, and write and getByteSize read only element
        // 0.
        physicsParamList.add(pp);

    }

    /**
     * Sets up a script packet and resets the script data buffer.
     * @param scriptName - name of the script
     * @param controlType - control type of the script
     */
    public final void setScript(String scriptName, int controlType)
    {
        // setScript sets scriptName and controlType, but not the script bytes: the caller writes
        // those into bos after this call returns.
        subType = CDUControl.SCRIPT;

        this.scriptName = scriptName;
        this.controlType = controlType;

        // reset the buffer.  So we can fill it.
        resetBuffer();
    }

    /**
     * Sets the reset param list for sending on the server
     * @param pos - position
     * @param rot - orientation
     * @param cellName - named of the cell
     */
    public final void setReset(float[] pos, float[] rot, String cellName,
                                boolean isFrozen)
    {
        // Copies element by element, so both arrays need at least three entries. subType is left
        // unchanged, which lets setTeleport reuse this method.
        this.pos[0] = pos[0];
        this.pos[1] = pos[1];
        this.pos[2] = pos[2];
        this.rot[0] = rot[0];
        this.rot[1] = rot[1];
        this.rot[2] = rot[2];
        this.cellName = cellName;
        this.isFrozen = isFrozen;
    }

    /**
     * Sets the position and rotation
     * @param pos - position
     * @param rot - orientation
     */
    public final void setPositionRotation(float[] pos, float[] rot)
    {
        // Only pos and rot change; cellName and isFrozen keep their previous values.
        this.pos[0] = pos[0];
        this.pos[1] = pos[1];
        this.pos[2] = pos[2];
        this.rot[0] = rot[0];
        this.rot[1] = rot[1];
        this.rot[2] = rot[2];
    }

    /**
     * Resets the buffer.    Needed to send another buffer of data.
     */
    public void resetBuffer()
    {
        // Both streams share byteBuffer. bis.reset goes back to offset 0, because that is its
        // initial mark.
        bos.reset();
        bis.reset();
    }

    public final int getByteSize()
    {
        // The base of 25 covers the header and subParam. A subtype with no case below returns just
        // 25.
        int byteSize = 25;

        switch (subType)
        {
            case(C2S_BANDWIDTH):
                byteSize += 4;
                break;

            case(CTRL_PING_REQUEST):
            case(CTRL_PING_REPLY):
                byteSize += 8;
                break;

            case(RESPAWN):
                byteSize += 4;
                break;
            case(RESET):
                // intVar1 and intVar2 (8), six floats (24), writeUTF's 2-byte length plus
                // cellName, and the boolean. For the cell "hall" that is 4+4+24+6+1 = 39, so 64 in
                // total.
                byteSize += 4 + 4 + (4 * 6) + (2 + cellName.length()) + 1;
                break;

            case(DAMAGE):
                // Three ints plus the UTF string. 2 + length() equals writeUTF's output only when
                // every character encodes to one byte.
                byteSize += 4 + 4 + 4 + (2 + entityName.length());
                break;

            case(PHYSICS_PARAM_LIST):
                // The 4 is the count int that write puts before the list, and each element then
                // adds its own size.
                byteSize += 4;
                for (int i=0; i < physicsParamList.size(); i++)
                    byteSize += ((PhysicsParams)physicsParamList.
                                 elementAt(i)).getByteSize();
                break;

            case(RESET_REQUEST):
            case(TELEPORT_ACK):
                // An int (intVar2) and a boolean (isFrozen), matching write.
                byteSize += 4 + 1;
                break;

            case(TELEPORT):
                // Same layout as RESET, plus 9 bytes for isFrozen (1) and flags (8), plus the
                // single PhysicsParams.
                byteSize += 4 + 4 + (4 * 6) + (2 + cellName.length()) + 9 +
                            ((PhysicsParams)physicsParamList.
                                 elementAt(0)).getByteSize();
                break;

            case(SCRIPT):
                // UTF name, controlType, and the length int, plus bos.size() bytes of script data.
                byteSize += (2 + scriptName.length()) + 4 + 4 + bos.size();
                break;

            case(RETRANSMIT_UDP):
                byteSize += 4;
                break;

            case(LOAD_LOCALE):
                // For nPlayers 3, nVisibleEntitys 10 and startCellName "hall": 4 + 14 + 42 + 6 + 4
                // + 4 + 24 = 98 bytes, plus the serialized locale.
                byteSize += 4 + (2 + 4 * nPlayers) + (2 + 4 * nVisibleEntitys) +
                            (2 + startCellName.length()) + 4 + 4 + (4 * 6) +
                            localeByteSize();
                break;
            case(SERVER_PING):
            case(SERVER_PONG):
                byteSize += 8;
                break;
        }

        // SERVER_PING and SERVER_PONG are counted as 8 here, and write handles them with the other
        // ping subtypes.
        return byteSize;
    }

    /**
     * Bytes the locale body and the locale data of a LOAD_LOCALE packet take when written.
     */
    private int localeByteSize()
    {
        // Measures the locale by actually serializing localeBody and localeData into a temporary
        // buffer, so it costs a full extra write each time getByteSize runs.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            DataOutputStream dos = new DataOutputStream(out);
            localeBody.writeEntity(dos);
            localeData.write(dos);
        }
        catch (Exception e)
        {
            // only an estimate: count what was written
        }
        // If serialization throws, the bytes written before the failure are returned. An empty
        // result is 0.
        return out.size();
    }

    public final void write(DataOutputStream dos, byte protocolVersion) throws IOException
    {
        super.write(dos, protocolVersion);
        // Written for every subtype, even ones with no payload, so create can always read it back.
        dos.write(subParam);

        switch (subType)
        {
            case(C2S_BANDWIDTH):
                dos.writeInt(intVar1);
                break;

            case(CTRL_PING_REQUEST):
            case(CTRL_PING_REPLY):
            case(SERVER_PING):
            case(SERVER_PONG):
                // Four subtypes share this one long, and create reads it back in the same group.
                dos.writeLong(pingRequestTime);
                break;

            case(RESPAWN):
                dos.writeInt(intVar1);
                break;

            case(DAMAGE):
                dos.writeInt(intVar1);
                dos.writeInt(intVar2);
                dos.writeInt(intVar3);
                dos.writeUTF(entityName);
                break;

            case(PHYSICS_PARAM_LIST):
                // Write the # of params.
                dos.writeInt(physicsParamList.size());

                // The count goes first so create knows how many PhysicsParams to read before
                // building the Vector.
                for (int i=0; i < physicsParamList.size(); i++)
                    ((PhysicsParams)physicsParamList.elementAt(i)).
                    write(dos);
                break;

            case(RESET):
                // After intVar1 and intVar2 come pos, then rot, in x, y, z order. create must read
                // the same order.
                dos.writeInt(intVar1);
                dos.writeInt(intVar2);
                dos.writeFloat(pos[0]);
                dos.writeFloat(pos[1]);
                dos.writeFloat(pos[2]);
                dos.writeFloat(rot[0]);
                dos.writeFloat(rot[1]);
                dos.writeFloat(rot[2]);
                dos.writeUTF(cellName);
                dos.writeBoolean(isFrozen);
                break;
            case(RESET_REQUEST):
            case(TELEPORT_ACK):
                // intVar1 is not sent here, so a receiver reads only intVar2 for these two
                // subtypes.
                dos.writeInt(intVar2);
                dos.writeBoolean(isFrozen);
                break;
            case(TELEPORT):
                dos.writeInt(intVar1);
                dos.writeInt(intVar2);
                dos.writeFloat(pos[0]);
                dos.writeFloat(pos[1]);
                dos.writeFloat(pos[2]);
                dos.writeFloat(rot[0]);
                dos.writeFloat(rot[1]);
                dos.writeFloat(rot[2]);
                dos.writeUTF(cellName);
                dos.writeBoolean(isFrozen);
                // flags goes after isFrozen and before the PhysicsParams, which are written last.
                dos.writeLong(flags);

                // do this last for now - assumption is teleport only has 1
                ((PhysicsParams)physicsParamList.elementAt(0)).write(dos);
                break;
            case(SCRIPT):
                dos.writeUTF(scriptName);
                dos.writeInt(controlType);
                // The length prefix lets create know how many raw bytes to pull into byteBuffer.
                dos.writeInt(bos.size());
                bos.writeTo(dos);
                break;

            case(RETRANSMIT_UDP):
                dos.writeInt(intVar1);
                break;

            // FIXME;  Remove some of this into another data protocol
            case(LOAD_LOCALE):
                // The order is intVar1, the player list, the visible list, the start cell name and
                // ID, cellCount, the six floats, the locale body and the locale data.
                // localeByteSize counts the last two.
                dos.writeInt(intVar1);

                dos.writeShort(nPlayers);
                for (int i = 0; i < nPlayers; i++)
                    dos.writeInt(playerEIDList[i]);

                dos.writeShort(nVisibleEntitys);
                for (int i = 0; i < nVisibleEntitys; i++)
                    dos.writeInt(visibleEntitys[i]);

                // startCellName must be non-null, because writeUTF and getByteSize both read it.
                dos.writeUTF(startCellName);
                dos.writeInt(startCellID);
                dos.writeInt(cellCount);

                dos.writeFloat(pos[0]);
                dos.writeFloat(pos[1]);
                dos.writeFloat(pos[2]);
                dos.writeFloat(rot[0]);
                dos.writeFloat(rot[1]);
                dos.writeFloat(rot[2]);

                // Write the LocaleBody
                localeBody.writeEntity(dos);

                // Write the LocaleData
                localeData.write(dos);
                break;
        }
    }

    public final void create(DataInputStream dis) throws IOException
    {
        super.create(dis);
        // The read byte (0..255) is cast back to a signed byte, reversing dos.write.
        subParam = (byte)dis.read();

        switch (subType)
        {
            case(C2S_BANDWIDTH):
                intVar1 = dis.readInt();
                break;

            case(CTRL_PING_REQUEST):
            case(CTRL_PING_REPLY):
            case(SERVER_PING):
            case(SERVER_PONG):
                pingRequestTime = dis.readLong();
                break;

            case(RESPAWN):
                intVar1 = dis.readInt();
                break;

            case(DAMAGE):
                intVar1 = dis.readInt();
                intVar2 = dis.readInt();
                intVar3 = dis.readInt();
                entityName = dis.readUTF();
                break;

            case(PHYSICS_PARAM_LIST):
                // Read the # of params.
                int len = dis.readInt();

                // Sizes the Vector to the received count so adds do not grow it.
                physicsParamList = new Vector(len);

                for (int i=0; i < len; i++)
                {
                    PhysicsParams pp = new PhysicsParams();

                    pp.read(dis);
                    physicsParamList.add(pp);
                }
                break;

            case(RESET):
                intVar1 = dis.readInt();
                intVar2 = dis.readInt();
                pos[0] = dis.readFloat();
                pos[1] = dis.readFloat();
                pos[2] = dis.readFloat();
                rot[0] = dis.readFloat();
                rot[1] = dis.readFloat();
                rot[2] = dis.readFloat();
                cellName = dis.readUTF();
                isFrozen = dis.readBoolean();
                break;

            case(RESET_REQUEST):
            case(TELEPORT_ACK):
                intVar2 = dis.readInt();
                isFrozen = dis.readBoolean();
                break;

            case(TELEPORT):
                intVar1 = dis.readInt();
                intVar2 = dis.readInt();
                pos[0] = dis.readFloat();
                pos[1] = dis.readFloat();
                pos[2] = dis.readFloat();
                rot[0] = dis.readFloat();
                rot[1] = dis.readFloat();
                rot[2] = dis.readFloat();
                cellName = dis.readUTF();
                isFrozen = dis.readBoolean();
                flags = dis.readLong();

                // A new one-element list each time, matching the single PhysicsParams that write
                // sends.
                physicsParamList = new Vector(1);

                PhysicsParams pp = new PhysicsParams();
                pp.read(dis);
                physicsParamList.add(pp);
                break;

            case(SCRIPT):
                scriptName = dis.readUTF();
                controlType = dis.readInt();

                // A length of 0 leaves byteBuffer untouched, so earlier script bytes stay in it.
                int dataLength = dis.readInt();

                if (dataLength > 0)
                {
                    int read = dataLength;
                    int total = 0;

                    // A single read may return fewer bytes than asked for, so the loop keeps
                    // asking for the remainder. For 300 bytes with a first read of 200, the next
                    // call asks for 100 at offset 200.
                    while (total < dataLength)
                    {
                        total += dis.read(byteBuffer, total, read);
                        read = dataLength - total;
                    }
                }
                break;

            case(RETRANSMIT_UDP):
                intVar1 = dis.readInt();
                break;

            // FIXME;  Remove some of this into another data protocol
            case(LOAD_LOCALE):
                intVar1 = dis.readInt();

                nPlayers = dis.readShort();

                DebugLog.debugPrint("CDUControl[create]: nPlayers = " + nPlayers);

                // Replaces the 100-entry default with an exact-size array, so playerEIDList.length
                // equals nPlayers afterwards.
                playerEIDList = new int[nPlayers];
                for (int i = 0; i < nPlayers; i++)
                    playerEIDList[i] = dis.readInt();

                nVisibleEntitys = dis.readShort();

                DebugLog.debugPrint("CDUControl[create]: nVisibleEntitys = " + nVisibleEntitys);

                // Reallocated to exactly nVisibleEntitys entries, just like the player list.
                visibleEntitys = new int[nVisibleEntitys];
                for (int i = 0; i < nVisibleEntitys; i++)
                    visibleEntitys[i] = dis.readInt();

                startCellName = dis.readUTF();

                DebugLog.debugPrint("CDUControl[create]: cellName = " + startCellName);

                startCellID = dis.readInt();

                DebugLog.debugPrint("CDUControl[create]: cellID = " + startCellID);

                cellCount = dis.readInt();

                pos[0] = dis.readFloat();
                pos[1] = dis.readFloat();
                pos[2] = dis.readFloat();
                rot[0] = dis.readFloat();
                rot[1] = dis.readFloat();
                rot[2] = dis.readFloat();

                // Fresh instances for each read, so a packet object that is reused never mixes an
                // old locale with new data.
                localeData = new LocaleData();
                localeBody = new LocaleBody();

                // A UTF string comes before the body's fields on the wire, and it is skipped here.
                // CDUConnect reads the same position as a class name.
                try
                {
                    // Skip the name of the LocaleBody
                    dis.readUTF();

                    // Read in the locale.
                    localeBody.readEntity(dis);

                    // Read the localeData
                    localeData.read(dis);
                }
                catch (Exception e)
                {
                    // The error is logged and not rethrown, so create returns normally with
                    // whatever localeBody and localeData had read.
                    DebugLog.warnWithException("CDUControl[create]: Unable to load LocaleBody", e);
                }
                break;
        }
    }

    public String toString()
    {
        // Only the intVars and entityName come before the superclass text, so other payload fields
        // do not appear.
        return (new String("CDUControl : intVar1: " + intVar1 + " intVar2: " +
                       intVar2 + " intVar3: " + intVar3 + " entityName: " +
                       entityName + super.toString()));
    }
}
