/*
 * Base for scripts attached to entities, holding a name, author, type, two timestamps and a bit
 * set of execute permissions and state flags. Subclasses supply the script text and execute.
 * setScript records the edit time and lifts a disable that was caused by a thrown exception. write
 * and read handle the same fields in the same order after a leading version short, so a change to
 * one must be mirrored in the other.
 */
package muse.entity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class EntityScript
{	
	/** Version currently used. */
	private static final short VERSION = 1;

	public static final byte PYTHON = 1;
	public static final byte NATIVE = 2;
	public static final byte DREAM = 3;

	protected String name;
	private String label; // descriptive string

	private byte type = -1;

	/**
	 * Denotes who has permission to execute a script.
	 */
	private int executePerms;
	private int flags; // flags for the script itself
	private int reserved; // reserved for use in future versions
	private String author; // who wrote/created the script

	private long createDate;
	private long modifiedDate;

	private Exception exception;

	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * These are bits in executePerms: ALL grants execution, while DISABLE and EXCEPTION_THROWN
	 * mark state, which getFullInfo shows as ! and e.
	 */
	public static final int ALL = 1;
	public static final int DISABLE = 2;
	public static final int EXCEPTION_THROWN = 4;

	EntityScript(){}

	public EntityScript(String name, String author)
	{
		this.createDate = System.currentTimeMillis();
		this.modifiedDate = this.createDate;
		this.name = name;
		this.author = author;

		// Executable by anyone by default
		executePerms |= ALL;
	}

	abstract boolean execute(LocaleCore loc, Entity self, Entity agent);


	public abstract String getScript();

	public void setScript(String script)
	{
		modifiedDate = System.currentTimeMillis();
		exception = null;
		// Only a disable that came with EXCEPTION_THROWN is lifted. A script with DISABLE alone
		// stays disabled after an edit.
		if (hasExecutePerm(EXCEPTION_THROWN)) {
			executePerms &= ~EXCEPTION_THROWN;
			executePerms &= ~DISABLE;
		}
	}

	final void setType(byte type) {
		this.type = type;
	}

	public final byte getType() {
		return type;
	}

	public final String getName() {
		return name;
	}

	public final long getCreateDate() {
		return createDate;
	}

	public final String getAuthor() {
		return author;
	}

	public final boolean hasExecutePerm(int execPerm)
	{
		// True when any bit of execPerm is set, so passing 6 (DISABLE|EXCEPTION_THROWN) asks
		// whether either one is set.
		return (executePerms & execPerm) > 0;
	}

	final void setExecutePerm(int executePerms)
	{
		this.executePerms = executePerms;
	}

	final void addExecutePerm(int executePerm) {
		executePerms |= executePerm;
	}

	public final int getExecutePerms()
	{
		return executePerms;
	}


	final void setException(Exception e) {
		exception = e;
	}

	public final String getFullInfo() {
		String info = name + " [" + (hasExecutePerm(DISABLE) ? "!" : "") +
			(hasExecutePerm(EXCEPTION_THROWN) ? "e" : "") +"]  ";

		info += author +
			"   " + dateFormat.format(new Date(createDate)) +
			"  " + dateFormat.format(new Date(modifiedDate));

		return info;
	}

	public final String toString() {
		return name;
	}

	void write(DataOutputStream out) throws IOException {
		out.writeShort(VERSION);

		// Writes only the low byte of type. The default -1 goes out as 0xFF, and read turns the
		// 255 returned by in.read() back into -1 through the byte cast.
		out.write(type);
		out.writeUTF(name);
		out.writeInt(executePerms);
		out.writeInt(flags);
		out.writeInt(reserved);
		out.writeUTF(author);
		out.writeLong(createDate);
		out.writeLong(modifiedDate);
	}

	void read(DataInputStream in) throws IOException {
		// The version is read and discarded, so the layout must stay exactly as write produces it.
		in.readShort(); // version

		type = (byte)in.read();
		name = in.readUTF();
		executePerms = in.readInt();
		flags = in.readInt();
		reserved = in.readInt();
		author = in.readUTF();
		createDate = in.readLong();
		modifiedDate = in.readLong();
	}

}
