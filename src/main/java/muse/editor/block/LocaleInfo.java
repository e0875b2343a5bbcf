/*
 * Holds a locale's ID and name, its channel name, ban mask, topic, user limit, four channel flags
 * and a meta world name, and moves them to and from a brace-delimited text block. writeBlock
 * prints each field on a "key: value" line, and readBlock parses the same keys in any order until
 * a closing brace. The assembler hooks do little here. Attaching and detaching change nothing,
 * getCentroid returns a zero vector, and getAliases returns an alias array that this class never
 * changes from "UNKNOWN".
 */
package muse.editor.block;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Vector;

import muse.editor.assembler.model.AssemblerObject;
import muse.util.DebugLog;

/**
 * A grouping of locale meta-info
 */
public class LocaleInfo implements Cloneable, AssemblerObject
{

    //---------- Fields ----------
    public int localeId;
    public String localeName;
    public String channelName;
    public String banMask;
    public String channelTopic;
    public int maxIrcUsers;
    public boolean privateChannel;
    public boolean secretChannel;
    public boolean inviteOnlyChannel;
    public boolean quietChannel;
    private String metaWorldName;

    private boolean highlighted = false;
    private boolean marked = false;
    /** The objects this item is attached to */
    private Vector sources = new Vector(2);
    /**
     * Never written by this class, so getAliases always returns the array holding "UNKNOWN".
     */
    private String[] cellNames = new String[] {"UNKNOWN"};


    /**
     * A null string prints as the word null, which readBlock turns back into null. Keys such as
     * localeID and maxIRCUsers differ in case from the field names and must stay in step with
     * readBlock.
     */
    public void writeBlock(BufferedWriter out) throws IOException
    {
        out.write("{");out.newLine();
        out.write("    blockType: LOCALE_INFO");out.newLine();
        out.write("    localeName: "+this.localeName);out.newLine();
        out.write("    localeID: "+this.localeId);out.newLine();
        out.write("    channelName: "+this.channelName);out.newLine();
        out.write("    banMask: "+this.banMask);out.newLine();
        out.write("    channelTopic: "+this.channelTopic);out.newLine();
        out.write("    maxIRCUsers: "+this.maxIrcUsers);out.newLine();
        out.write("    isPrivateChannel: "+this.privateChannel);out.newLine();
        out.write("    isSecretChannel: "+this.secretChannel);out.newLine();
        out.write("    isInviteOnlyChannel: "+this.inviteOnlyChannel);out.newLine();
        out.write("    isQuietChannel: "+this.quietChannel);out.newLine();
        out.write("    metaWorldName: "+this.metaWorldName);out.newLine();
        out.write("}");out.newLine();
    }

    public void readBlock(BufferedReader in) throws IOException
    {
        boolean done = false;
        // The caller must already have consumed the opening brace, since this first line is parsed
        // as a field. Reading continues until a line trims to "}". If the stream ends first,
        // readLine returns null and trim throws.
        String inputLine = in.readLine().trim();
        while (!done)
        {
            if (inputLine.startsWith("localeID:"))
            {
                // A non-numeric value makes parseInt throw out of readBlock, leaving the fields
                // read so far already set.
                this.localeId = Integer.parseInt(inputLine.substring(inputLine.indexOf(": ")+1).trim());
            }
            else if (inputLine.startsWith("localeName:"))
            {
                this.localeName = null;
                // Appending a space lets a bare "localeName:" line still find ": ". Its index is
                // 10, substring(11) is empty, and the name becomes the empty string. The literal
                // value null yields a null name. A line with no ": " at all gives index -1 and
                // also leaves the name null.
                int index_first = (inputLine + " ").indexOf(": ");
                String localeNameLine = inputLine.substring(index_first+1).trim();
                if (!localeNameLine.equals("null") && index_first > -1)
                {
                    this.localeName = localeNameLine;
                }
            }
            else if (inputLine.startsWith("channelName:"))
            {
                this.channelName = null;
                int index_first = (inputLine + " ").indexOf(": ");
                String channelNameLine = inputLine.substring(index_first+1).trim();
                if (!channelNameLine.equals("null") && index_first > -1)
                {
                    this.channelName = channelNameLine;
                }
            }
            else if (inputLine.startsWith("banMask:"))
            {
                this.banMask = null;
                int index_first = (inputLine + " ").indexOf(": ");
                String banMaskLine = inputLine.substring(index_first+1).trim();
                if (!banMaskLine.equals("null") && index_first > -1)
                {
                    this.banMask = banMaskLine;
                }
            }
            else if (inputLine.startsWith("channelTopic:"))
            {
                this.channelTopic = null;
                int index_first = (inputLine + " ").indexOf(": ");
                String topicLine = inputLine.substring(index_first+1).trim();
                if (!topicLine.equals("null") && index_first > -1)
                {
                    this.channelTopic = topicLine;
                }
            }
            else if (inputLine.startsWith("maxIRCUsers:"))
            {
                this.maxIrcUsers = Integer.parseInt(inputLine.substring(inputLine.indexOf(": ")+1).trim());
            }
            else if (inputLine.startsWith("isPrivateChannel:"))
            {
                // Any value that starts with "true" in any case, such as TRUE or trueish, sets the
                // flag. Everything else clears it, including a missing value: with no ": " the
                // whole line is tested and fails.
                this.privateChannel = inputLine.substring(inputLine.indexOf(": ")+1).trim().toLowerCase().startsWith("true")?true:false;
            }
            else if (inputLine.startsWith("isSecretChannel:"))
            {
                this.secretChannel = inputLine.substring(inputLine.indexOf(": ")+1).trim().toLowerCase().startsWith("true")?true:false;
            }
            else if (inputLine.startsWith("isInviteOnlyChannel:"))
            {
                this.inviteOnlyChannel = inputLine.substring(inputLine.indexOf(": ")+1).trim().toLowerCase().startsWith("true")?true:false;
            }
            else if (inputLine.startsWith("isQuietChannel:"))
            {
                this.quietChannel = inputLine.substring(inputLine.indexOf(": ")+1).trim().toLowerCase().startsWith("true")?true:false;
            }
            else if (inputLine.startsWith("metaWorldName:"))
            {
                this.metaWorldName = null;
                int index_first = (inputLine + " ").indexOf(": ");
                String metaWorldNameLine = inputLine.substring(index_first+1).trim();
                if (!metaWorldNameLine.equals("null") && index_first > -1)
                {
                    this.metaWorldName = metaWorldNameLine;
                }
            }
            else
            {
                // A line matching no key, such as a blockType line, is logged and skipped rather
                // than rejected.
                DebugLog.warn("LocaleInfo: unknown line: "+inputLine);
            }

            inputLine = in.readLine().trim();
            if (inputLine.equals("}"))
            {
                done = true;
            }
        }
    }

    public Object clone() throws CloneNotSupportedException
    {
        // Each non-null string field is copied into a new String object. A null field stays null,
        // because super.clone already copied the null reference.
        LocaleInfo copy = (LocaleInfo)super.clone();
        if (localeName != null)
        {
            copy.localeName = new String(localeName);
        }
        copy.localeId = this.localeId;
        if (channelName != null)
        {
            copy.channelName = new String(channelName);
        }
        if (banMask != null)
        {
            copy.banMask = new String(banMask);
        }
        if (channelTopic != null)
        {
            copy.channelTopic = new String(channelTopic);
        }
        copy.maxIrcUsers = this.maxIrcUsers;
        copy.privateChannel = this.privateChannel;
        copy.secretChannel = this.secretChannel;
        copy.inviteOnlyChannel = this.inviteOnlyChannel;
        copy.quietChannel = this.quietChannel;
        if (metaWorldName != null)
        {
            copy.metaWorldName = new String(metaWorldName);
        }
        return copy;
    }

    public byte getType() { return AssemblerObject.TYPE_LOCALE_INFO; }
    public Vector getAttachments() { return sources; }
    /**
     * Attachment is ignored: this class never adds to sources, so getAttachments returns an empty
     * vector unless a caller fills it.
     */
    public void onAttached(AssemblerObject source) {
    }
    public void onDetached(AssemblerObject source) {
    }

    public final void setSelected(boolean selected) {
        this.highlighted = selected;
    }
    public final boolean isSelected() {
        return this.highlighted;
    }

    /**
     * The source argument is unused; only the flag that isHidden2 reads changes.
     */
    public final void setHiddenRecursive(Object source, boolean hidden) {
        this.marked = hidden;
    }
    public final boolean isHidden2() {
        return this.marked;
    }


    public String getName4() { return localeName; }
    public void setLocaleName(String localeName) { this.localeName = localeName; }
    public int getLocaleId() { return localeId; }
    public void setLocaleId(int localeId) { this.localeId = localeId; }

    /**
     * Returns localeName, which is null until it is set or read from a block.
     */
    public String toString() {
        return localeName;
    }
    public String[] getAliases() {
        return cellNames;
    }
    /**
     * A locale carries no position here, so each call returns a new zero vector that the caller
     * may modify.
     */
    public float[] getCentroid()
    {
        return new float[3];
    }
    public String getMetaWorldName() {
        return metaWorldName;
    }
    public void setMetaWorldName(String metaWorldName) {
        this.metaWorldName = metaWorldName;
    }
}
