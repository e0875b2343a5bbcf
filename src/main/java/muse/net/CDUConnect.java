package muse.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import muse.entity.LocaleBody;
import muse.entity.PlayerMind;
import muse.util.DebugLog;
import muse.util.VersionTag;

/**
 * CDUConnect is used to allow a client to tell a server "this client is here:"
 * this client is assigned a ClientID which is used by the server in all further
 * client interaction.    subType is unused
 */
public class CDUConnect extends CDUPacket
{
    public static final byte CLIENT_NO_UDP = 0;

    /**
     * clientID currently serves as a temporary "handle" on the player
     */
    public int clientID;

    /** used to verify if client is from a valid source **/
    public long key;

    public String ircServer;

    public String uiLanguage;

    /** UDP port of the client **/
    public int clientUDPPort = CLIENT_NO_UDP;

    public PlayerMind player;
    public LocaleBody theLocale;

    public String message;

    // If the user is on the wrong patch, specify what patch so the client can
    // connect.
    public VersionTag codeVersion;

    /**
     * Whether the ecommerce connection is enabled.
     */
    public boolean ecommerceEnabled;

    // Locale Data.
    public int localeEID;                                       // Current
    public long localeCRC;                                      // Current

    public int nInvItems;                                       // Initial
    public int invItems[] = new int[200];                       // Initial
    public short invItemCount[] = new short[200];               // Initial

    public int cellIDs[];                                       // Current
    public short nVisibleEntitys = 0;                           // Current
    public int visibleEntitys[] = new int[380];                 // Current

    public short nPlayers = 0;                                  // Current
    public int playerEIDList[] = new int[100];                  // Current

    public CDUConnect()
    {
        super(CDUConstants.CONNECT);
    }

    public CDUConnect(boolean lockCounting)
    {
        super(CDUConstants.CONNECT, lockCounting);
    }

    public void set(int originatingEntity, int receivingEntity, int cellID,
            int clientID, VersionTag codeVersion)
    {
        this.clientID = clientID;
        this.originatingEntity = originatingEntity;
        this.receivingEntity = receivingEntity;
        this.cellID = cellID;
        this.codeVersion = codeVersion;
    }

    public final int getClientID()
    {
        return clientID;
    }

    public final int getClientUDPPort()
    {
        return clientUDPPort;
    }

    public final int getByteSize()
    {
        int byteSize;
        byteSize = 44 + 2 + message.length() + 2 +
                ircServer.length() + 2 + uiLanguage.length();

        // Codeversion
        byteSize += 4;

        // Client ID, locale EID, player stuff, ecommerce, udpPort and key.
        byteSize += (4 + 4 + 8 + 1);

        // Allow for changes after init
        byteSize += 1000;

        // If the want to have the server load their locale.
        if (theLocale != null)
            byteSize += 1000;

        if (localeEID != 0)
            byteSize += 12 + (4 * cellIDs.length) + (2 + nInvItems * 6) + (2 +
                    nVisibleEntitys * 4) + (2 + nPlayers * 4);

        return byteSize;
    }

    public final void write(DataOutputStream dos, byte protocolVersion) throws IOException
    {
        super.write(dos, protocolVersion);
        codeVersion.writeTo(dos, protocolVersion);

        dos.writeUTF(message);
        dos.writeInt(clientID);
        dos.writeInt(localeEID);
        dos.writeInt(clientUDPPort);
        dos.writeUTF(ircServer);
        dos.writeLong(key);
        dos.writeUTF(uiLanguage);
        dos.writeBoolean(ecommerceEnabled);

        player.writeEntity(dos);

        // Should the server load the locale?
        if (theLocale != null)
        {
            dos.writeBoolean(true);
            theLocale.writeEntity(dos);
        }
        else
            dos.writeBoolean(false);

        // Already have it?
        if (localeEID != 0)
        {
            dos.writeLong(localeCRC);

            dos.writeInt(cellIDs.length);
            for (int i=0; i < cellIDs.length; i++)
                dos.writeInt(cellIDs[i]);

            // Write the items in the inventory
            dos.writeShort(nInvItems);
            if (nInvItems != 0)
            {
                for (int i = 0; i < nInvItems; i++)
                {
                    dos.writeInt(invItems[i]);
                    dos.writeShort(invItemCount[i]);
                }
            }

            // Write the visible entitys
            dos.writeShort(nVisibleEntitys);
            for (int i = 0; i < nVisibleEntitys; i++)
                dos.writeInt(visibleEntitys[i]);

            // Write the players
            dos.writeShort(nPlayers);
            for (int i = 0; i < nPlayers; i++)
                dos.writeInt(playerEIDList[i]);
        }
        dos.flush();
    }

    public final void create(DataInputStream dis) throws IOException
    {
        super.create(dis);

        codeVersion = new VersionTag();
        codeVersion.readFrom(dis, protocolVersion);

        this.message = dis.readUTF();
        this.clientID = dis.readInt();
        this.localeEID = dis.readInt();
        this.clientUDPPort = dis.readInt();
        this.ircServer = dis.readUTF();
        this.key = dis.readLong();
        this.uiLanguage = dis.readUTF();
        this.ecommerceEnabled = dis.readBoolean();

        String className = null;
        try
        {
            className = dis.readUTF();
            this.player = (PlayerMind) instantiate(className, PlayerMind.class);
            player.readEntity(dis);

            boolean hasLocale = dis.readBoolean();
            if (hasLocale)
            {
                className = dis.readUTF();
                theLocale = (LocaleBody) instantiate(className, LocaleBody.class);
                theLocale.readEntity(dis);
            }
        }
        catch (ClassNotFoundException e)
        {
            DebugLog.warnWithException("Couldn't find the PlayerMind/LocaleBody class!!! ABORTING", e);
            throw new IOException("CDUConnect: " + className + " not found!" + e);
        }
        catch (Exception e)
        {
            DebugLog.warnWithException("An error occured loading the player/!!! ABORTING", e);
            throw new IOException("CDUConnect: " + className + " error loading. " + e);
        }

        if (localeEID != 0)
        {
            // Read the checksum
            localeCRC = dis.readLong();

            // Read the cellIds
            int ncells = dis.readInt();
            this.cellIDs = new int[ncells];
            for (int i=0; i < cellIDs.length; i++)
                cellIDs[i] = dis.readInt();

            // Read the items in the inventory
            nInvItems = dis.readShort();
            if (nInvItems != 0)
            {

                this.invItems = new int[nInvItems];
                this.invItemCount = new short[nInvItems];
                for (int i = 0; i < nInvItems; i++)
                {
                    invItems[i] = dis.readInt();
                    invItemCount[i]  = dis.readShort();
                }
            }

            // Read the visible entitys
            nVisibleEntitys = dis.readShort();
            for (int i = 0; i < nVisibleEntitys; i++)
                visibleEntitys[i] = dis.readInt();

            // len is number of player eids
            nPlayers = dis.readShort();
            for (int i = 0; i < nPlayers; i++)
                playerEIDList[i] = dis.readInt();
        }
    }

    /**
     * Loads the named class without initializing it, checks that it is a
     * subtype of the expected base type and only then creates an instance.
     */
    private static Object instantiate(String className, Class baseType) throws Exception
    {
        Class cls = Class.forName(className, false, CDUConnect.class.getClassLoader());
        if (!baseType.isAssignableFrom(cls))
            throw new ClassNotFoundException(className + " is not a " + baseType.getName());
        return cls.newInstance();
    }
}
