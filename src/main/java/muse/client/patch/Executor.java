package muse.client.patch;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import muse.jni.systeminfo.SystemInfo;
import muse.util.Log;
import muse.util.VersionTag;
import muse.util.ZipArchiver;

/***********************************************************************
 *
 * Executor runs the command list of a patch. The list is the Executor
 * file (<codex>.exr) that the patch server sends zipped like any other
 * resource. It is plain text, one command per line; blank lines and lines
 * starting with '#' are skipped. Words are separated by blanks:
 *
 *   SYNCH                                  bring the files listed in the server Codex up to date
 *   ADD <file> <archive|DISK>              download one file into a DMZ archive or onto disk
 *   MKDIR <dir> DISK                       create a directory
 *   DELETE <dir|/> <prefix> <contains> <suffix> [-R|-RMDIR]   delete matching files ('*' matches all)
 *   CLEAN                                  delete the substitution archive
 *   SUBST                                  expand the substitution archive onto disk
 *   RESTART                                restart the client (asks the user's permission first)
 *
 * For each command, argv[0] holds the line number, argv[1] the command and
 * argv[2..] its words; argv[0] is empty once the list is done.
 *
 **********************************************************************/

public final class Executor
	{
	/** Result that makes the PatchClient ask for permission before going on. */
	private static final byte ASK_PERMISSION = 18;

	/** Flag set by setState(2): the user allowed a restart. */
	private static final byte RESTART_ALLOWED = 0x02;

	private String name;

	private ByteArrayInputStream data;

	private VersionTag clientVersion;

	private Downloader downloader;

	private String options;

	private PatchClient patchClient;

	private Vector commands = new Vector();

	private int nextCommand = 0;

	private byte flags = 0;

	private boolean successful = true;

	private String downloadTarget;

	private ZipArchiver backupArchive;

	private ZipArchiver substitutionArchive;

	private Hashtable archives = new Hashtable();

	private String winsysDirectory;

	private final String logTag = "patch";

	public Executor(String name, ByteArrayInputStream data, VersionTag clientVersion,
			Downloader downloader, String options)
		{
		this.name = name;
		this.data = data;
		this.clientVersion = clientVersion;
		this.downloader = downloader;
		this.options = options;
		}

	public void setPatchClient(PatchClient patchClient)
		{
		this.patchClient = patchClient;
		}

	/**
	 * Reads the command list from the downloaded Executor.
	 * @return 0 on success, 1 if the Executor could not be read.
	 */
	public byte load()
		{
		try
			{
			ZipInputStream zip = new ZipInputStream(data);
			ZipEntry entry = zip.getNextEntry();

			if (entry == null)
				{
				Log.logWarningTagged(logTag, "Executor: " + name + " holds no command list.");
				return 1;
				}

			BufferedReader reader = new BufferedReader(new InputStreamReader(zip, "UTF-8"));
			String line;

			while ((line = reader.readLine()) != null)
				{
				line = line.trim();

				if (line.length() > 0 && !line.startsWith("#"))
					commands.addElement(line);
				}

			reader.close();
			}
		catch (Exception e)
			{
			Log.logWarningTaggedException(logTag, "Executor: could not read " + name, e);
			return 1;
			}

		Log.logInfoTagged(logTag, "Executor: " + name + " loaded, " + commands.size() + " commands"
				+ ((options == null) ? "." : (", options " + options)));
		return 0;
		}

	/**
	 * Fills argv with the next command; argv[0] stays empty when there is none left.
	 * @return 0 on success, 1 on a command with too many words.
	 */
	public byte getNextCommand(StringBuffer[] argv)
		{
		for (int i = 0; i < argv.length; i++)
			argv[i].setLength(0);

		if (nextCommand >= commands.size())
			{
			closeArchives();
			return 0;
			}

		String line = (String) commands.elementAt(nextCommand++);
		StringTokenizer words = new StringTokenizer(line);

		if (words.countTokens() > argv.length - 1)
			{
			Log.logWarningTagged(logTag, "Executor: too many words in line " + nextCommand + ": " + line);
			successful = false;
			return 1;
			}

		argv[0].append(nextCommand);

		for (int i = 1; words.hasMoreTokens(); i++)
			argv[i].append(words.nextToken());

		return 0;
		}

	/**
	 * Carries out the command in argv.
	 * @return 0 to go on with the next command, 14 to restart, 18 to ask the user's
	 * permission for a restart, any other value for an error.
	 */
	public byte processCommand(StringBuffer[] argv, byte state)
		{
		String command = argv[1].toString().toUpperCase();
		byte result;

		downloadTarget = argv[2].toString();

		if (patchClient != null)
			patchClient.fireStatusUpdate("PATCH_IN_PROGRESS", state);

		try
			{
			if (command.equals("SYNCH"))
				{
				result = new PatchSynchronizer(downloader, getBackupArchive(), getSubstitutionArchive(),
						new Codex(clientVersion, getWinsysDirectory()), archives, getWinsysDirectory())
						.performAction2(argv, state);
				}
			else if (command.equals("ADD"))
				{
				result = new PerformAdd(downloader, getBackupArchive(), getSubstitutionArchive(), archives,
						getWinsysDirectory()).performAction2(argv, (byte) 1);
				}
			else if (command.equals("MKDIR"))
				{
				// a directory is only created, so it needs neither archives nor the winsys root
				result = new PerformAdd(downloader, null, null, archives, null).performAction2(argv, (byte) 2);
				}
			else if (command.equals("DELETE"))
				{
				result = new PerformDelete(getBackupArchive()).performAction2(argv, state);
				}
			else if (command.equals("CLEAN"))
				{
				result = new CleanAction(System.getProperty("user.dir"), false).performAction2(argv, state);
				}
			else if (command.equals("SUBST"))
				{
				// The substitution archive must be complete before it is expanded.
				closeArchives();
				result = new SubstitutionAction(System.getProperty("user.dir") + File.separator
						+ PatchAction.SUBSTITUTION_ARCHIVE_NAME).performAction2(argv, state);
				}
			else if (command.equals("RESTART"))
				{
				if ((flags & RESTART_ALLOWED) == 0)
					return ASK_PERMISSION;

				closeArchives();
				result = new PerformRestart(flags).performAction2(argv, state);
				}
			else
				{
				Log.logWarningTagged(logTag, "Executor: unknown command " + command + " in line " + argv[0]);
				result = 1;
				}
			}
		catch (Exception e)
			{
			Log.logWarningTaggedException(logTag, "Executor: " + command + " failed.", e);
			result = 1;
			}

		if (result != 0 && result != PatchAction.CODE_RESTART)
			successful = false;

		return result;
		}

	public String getDownloadTarget()
		{
		return downloadTarget;
		}

	public boolean isSuccessful()
		{
		return successful;
		}

	/**
	 * Sets the permission flags; 2 allows a restart.
	 */
	public void setState(byte state)
		{
		flags = state;
		}

	//***********************************************************************

	private ZipArchiver getBackupArchive() throws Exception
		{
		if (backupArchive == null)
			backupArchive = new ZipArchiver(null, false, System.getProperty("user.dir") + File.separator
					+ PatchAction.ROLLBACK_ARCHIVE_NAME, true);

		return backupArchive;
		}

	private ZipArchiver getSubstitutionArchive() throws Exception
		{
		if (substitutionArchive == null)
			substitutionArchive = new ZipArchiver(System.getProperty("user.dir") + File.separator
					+ PatchAction.SUBSTITUTION_ARCHIVE_NAME, true);

		return substitutionArchive;
		}

	private String getWinsysDirectory()
		{
		if (winsysDirectory == null)
			{
			winsysDirectory = SystemInfo.getSystemDirectory();

			if (winsysDirectory == null)
				winsysDirectory = System.getProperty("user.dir");

			winsysDirectory = winsysDirectory.replace('\\', '/');

			if (!winsysDirectory.endsWith("/"))
				winsysDirectory += "/";
			}

		return winsysDirectory;
		}

	/**
	 * Finishes the archives written so far, so their files are complete on disk.
	 */
	private void closeArchives()
		{
		if (backupArchive != null)
			backupArchive.closeArchives();

		if (substitutionArchive != null)
			substitutionArchive.closeArchives();

		for (Enumeration e = archives.elements(); e.hasMoreElements();)
			((ZipArchiver) e.nextElement()).closeArchives();

		backupArchive = null;
		substitutionArchive = null;
		archives.clear();
		}
	}
