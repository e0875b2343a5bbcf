package muse.client.patch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

import muse.net.CDUResource;
import muse.net.CDUResourceRequest;
import muse.util.FileCrc;
import muse.util.Log;
import muse.util.comms.CDUPacketSender;
import muse.util.comms.PacketWaiter;
import muse.util.comms.TCPConnection;
import muse.util.pool.PacketFactory;

/***********************************************************************
 *
 * Downloader fetches single resources from the patch server for the
 * PatchClient and its actions. A resource is requested volume by volume
 * (CDUResourceRequest, subtype 13) and the server answers each request with
 * one CDUResource chunk of at most 100,000 bytes; the chunk carrying the
 * end-of-file flag is the last one. The collected bytes are the server's
 * zipped copy of the resource. They are checked against the CRC32 the server
 * sends, kept in memory, and written to a temporary file for the actions that
 * open the archive by path.
 *
 **********************************************************************/

public final class Downloader
	{
	/** Result when the local copy already has the requested checksum. */
	public static final byte SKIP_RESOURCE = 10;

	private static final long RESPONSE_TIMEOUT = 5 * 60 * 1000;

	private PatchClient client;

	private TCPConnection connection;

	private PacketWaiter responseQueue;

	private CDUPacketSender packetSender;

	private byte[] archiveBytes;

	private String archivePath;

	private final String logTag = "patch";

	public Downloader(PatchClient client, TCPConnection connection,
			PacketWaiter responseQueue, CDUPacketSender packetSender)
		{
		this.client = client;
		this.connection = connection;
		this.responseQueue = responseQueue;
		this.packetSender = packetSender;
		}

	/**
	 * Downloads the named resource.
	 * @param name resource name as the server's Codex lists it.
	 * @param crc CRC32 of the wanted file; when the local file under the working
	 * directory already has it, nothing is downloaded. 0 always downloads.
	 * @param progress the share of the patch done, reported to the listeners.
	 * @return 0 on success, SKIP_RESOURCE when the local copy is current, 1 on error.
	 */
	public byte download(String name, long crc, float progress)
		{
		if (crc != 0 && isLocalCopyCurrent(name, crc))
			{
			Log.logInfoTagged(logTag, "Downloader: " + name + " is up to date, not downloaded.");
			return SKIP_RESOURCE;
			}

		if (connection == null || !connection.isRunning())
			{
			Log.logWarningTagged(logTag, "Downloader: no connection to the patch server for " + name);
			return 1;
			}

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		long serverCrc = 0;
		boolean finished = false;

		for (int volume = 0; !finished; volume++)
			{
			CDUResourceRequest request = (CDUResourceRequest) PacketFactory.getPacket((short) 5);
			request.set(volume, name);

			responseQueue.setState(responseQueue.STATE_IDLE);

			if (packetSender.sendPacket(request) != 0)
				{
				Log.logWarningTagged(logTag, "Downloader: could not send the request for " + name);
				return 1;
				}

			CDUResource chunk = waitForResource();

			if (chunk == null || !chunk.resExists)
				{
				Log.logWarningTagged(logTag, "Downloader: " + name + " not received"
						+ ((chunk == null) ? "." : (": " + chunk.comment)));
				return 1;
				}

			data.write(chunk.getResource(), 0, chunk.getResourceLength());
			serverCrc = chunk.checksum;
			finished = chunk.eof;
			}

		byte[] bytes = data.toByteArray();

		if (serverCrc != 0)
			{
			CRC32 check = new CRC32();
			check.update(bytes);

			if (check.getValue() != serverCrc)
				{
				Log.logWarningTagged(logTag, "Downloader: " + name + " arrived damaged (CRC "
						+ Long.toHexString(check.getValue()) + ", expected " + Long.toHexString(serverCrc) + ").");
				return 1;
				}
			}

		archiveBytes = bytes;

		try
			{
			File archive = File.createTempFile("patch", ".dmz");
			archive.deleteOnExit();
			FileOutputStream out = new FileOutputStream(archive);
			try
				{
				out.write(bytes);
				}
			finally
				{
				out.close();
				}
			archivePath = archive.getPath();
			}
		catch (Exception e)
			{
			Log.logWarningTaggedException(logTag, "Downloader: could not store " + name, e);
			return 1;
			}

		Log.logInfoTagged(logTag, "Downloader: received " + name + " (" + bytes.length + " bytes).");
		client.fireProgressUpdate("PATCH_IN_PROGRESS", progress);

		return 0;
		}

	/**
	 * Same as download; used by the synchronizer for the resources a Codex lists.
	 */
	public byte requestResource(String name, long crc, float progress)
		{
		return download(name, crc, progress);
		}

	public ByteArrayInputStream getDownloadedStream()
		{
		return getArchiveStream();
		}

	public ByteArrayInputStream getArchiveStream()
		{
		if (archiveBytes == null)
			return null;

		return new ByteArrayInputStream(archiveBytes);
		}

	public byte[] getArchiveBytes()
		{
		return archiveBytes;
		}

	/**
	 * @return the path of the temporary file holding the last download.
	 */
	public String getArchivePath()
		{
		return archivePath;
		}

	//***********************************************************************

	/**
	 * Waits until the packet handler has stored the server's answer.
	 */
	private CDUResource waitForResource()
		{
		long waited = 0;

		while (responseQueue.getState() != responseQueue.STATE_READY && waited < RESPONSE_TIMEOUT)
			{
			responseQueue.waitFor(500);
			waited += 500;
			}

		if (responseQueue.getState() != responseQueue.STATE_READY || !responseQueue.isNotified())
			return null;

		if (!(responseQueue.getPacket() instanceof CDUResource))
			return null;

		return (CDUResource) responseQueue.getPacket();
		}

	private boolean isLocalCopyCurrent(String name, long crc)
		{
		File local = new File(System.getProperty("user.dir"), name);

		if (!local.isFile())
			return false;

		try
			{
			return new FileCrc().computeCrc(local.getPath()) == crc;
			}
		catch (Exception e)
			{
			return false;
			}
		}
	}
