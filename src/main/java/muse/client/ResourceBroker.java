/*
 * Keeps the local media directory in step with a remote resource server and hands finished files
 * to listeners. The constructor reads or generates the local codex index. fetchFile then queues
 * every file that is missing or whose CRC differs from its codex value. Until the server's codex
 * CRC has been matched or the codex has been downloaded, requests wait in a backlog.
 * setServerCoordinates, driven by the login reply, either releases that backlog or fetches the
 * codex first. ResourceQueue is a worker thread that connects, requests chunks of the
 * highest-priority pending resource and appends them to disk, while ConnectionListener threads
 * read the login and resource sockets and pass packets back to it. fileLock serializes getFile and
 * fetchFile, queueLock is held around most uses of the pending lists, and queueMonitor is what the
 * worker waits on and is notified through.
 */
package muse.client;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Vector;

import muse.entity.Entity;
import muse.jni.utility.Utility;
import muse.net.CDULogin;
import muse.net.CDUPacket;
import muse.net.CDUResource;
import muse.net.CDUResourceConnect;
import muse.net.CDUResourceRequest;
import muse.server.patch.ResourceCodex;
import muse.util.DebugLog;
import muse.util.EscapeUtil;
import muse.util.FileCrc;
import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.pool.PacketFactory;
import muse.util.PropertiesManager;
import muse.util.ZipArchiver;

/**
 * There is only one ResourceBroker. It fetches resources from the resource
 * server and saves them to the media directory.
 *
 */
public class ResourceBroker implements ResourceListener {

	/**
	 * Root for every local path built here; taken from MediaLocation and set to "media" when that
	 * returns null.
	 */
	private String mediaDir = null;
	private ResourceCodex resourceCodex = null;
	/**
	 * CRC32 of the server's codex, set by setServerCoordinates or parsed from the hex accept
	 * message in handleConnectResponse; checkCodexCache compares the local codex file against it.
	 */
	private long codexCrc = 0;
	/**
	 * Once true, fetchFile stops backlogging requests and getFile prefers codex paths; reset
	 * clears it again.
	 */
	private boolean codexLoaded = false;
	/**
	 * Set while a connection or codex fetch is under way, so a burst of backlogged fetchFile calls
	 * triggers retryConnect only once.
	 */
	private boolean fetchInProgress = false;

	/**
	 * Stores this object's fetchFile requests until "codexLoaded"==true, then
	 * the backlog is processed.
	 */
	private Vector fetchBacklog;

	/**
	 * These three values are copied into the login packet sent by requestServerCoordinates.
	 */
	private int loginId;
	private String worldName;
	private String uiLanguage;
	private FileCrc fileCrc;
	private ZipArchiver unzipper;

	/**
	 * Static, so it is shared with ResourceQueue, which reads it directly; the constructor and
	 * setServerCoordinates write it through this.
	 */
	private static boolean offlineMode = true;
	/**
	 * Holds the negation of the constructor's noScan argument; the existing codex file is read
	 * only while this field is false.
	 */
	private boolean noScan = true;

	/**
	 * Resource socket and streams are replaced on each connect; the login streams on each login
	 * attempt.
	 */
	private Socket resourceSocket;
	private Socket loginSocket;
	private DataInputStream resourceInput = null;
	private DataOutputStream resourceOutput = null;
	private DataInputStream loginInput = null;
	private DataOutputStream loginOutput = null;
	/**
	 * Serializes packet writes from the worker thread and from callers that reach
	 * requestServerCoordinates through retryConnect.
	 */
	private Object sendLock;
	private Object fileLock;
	private Object queueLock;
	private Object queueMonitor;
	private ResourceQueue resourceQueue = null;
	/**
	 * Milliseconds the worker waits between passes; 0 makes Object.wait block until notified.
	 * increaseRetryDelay grows it and a successful connect resets it to 0.
	 */
	private long retryDelay;
	/**
	 * Shared count of failed connects, incremented by both connectToResourceServer and
	 * setServerCoordinates; reaching maxConnectAttempts switches to offline mode.
	 */
	private int connectAttempts;
	private final int maxConnectAttempts = 2;
	/**
	 * Progress counters: totalPendingBytes starts from codex estimates and is corrected by the
	 * first chunk; downloadedBytes grows per saved chunk.
	 */
	private long totalPendingBytes;
	private long downloadedBytes;
	private byte[] copyBuffer;

	/**
	 * Adaptive rate sent with low and normal priority requests. Doubling stops at 50000 and
	 * halving at 200, so starting from 200 it moves between 200 and 51200.
	 */
	private int bandwidth = 200;

	private ConnectionListener resourceListener = null;
	private ConnectionListener loginListener = null;

	/**
	 * Most recently constructed broker, returned by getInstance.
	 */
	private static ResourceBroker instance = null;

	/**
	 * addResourceRequest accepts only 1 to 3 and 127; anything else is replaced by
	 * PRIORITY_NORMAL.
	 */
	public static final byte PRIORITY_NORMAL = 2;
	public static final byte PRIORITY_HIGH = 3;
	public static final byte PRIORITY_LOW = 1;
	/**
	 * Used only for the codex fetch in checkCodexCache, so the codex outranks every caller request
	 * in downloadNext.
	 */
	private final byte PRIORITY_URGENT = Byte.MAX_VALUE;

	private final String codexFileName = "resource.cdx";

	private ResourceBroker() {
	} // to prevent unless-desired default creation

	/**
	 * Steps run in order: register the instance, settle offline mode from properties, load or
	 * generate the codex, then build the queue. The queue's thread, started unless offline, uses
	 * the locks and codex created above.
	 */
	public ResourceBroker(boolean offlineMode, boolean noScan, int loginId, String worldName,
						  String uiLanguage) {
		// A second instance is fatal unless the client is configured as host server, in which case
		// the newest instance replaces the old one.
		if ( ResourceBroker.instance != null ) {
			PropertiesManager pm = PropertiesManager.getPropertiesManager();
			if ( !pm.getBooleanProperty("client", "isHostServer") ) {
				DebugLog.fatalWithException(
						"ResourceBroker<init>: There may only be one instance of ResourceBroker!",
						new Throwable());
			}
		}

		ResourceBroker.instance = this;
		this.offlineMode = offlineMode;
		this.loginId = loginId;
		this.worldName = worldName;
		this.uiLanguage = uiLanguage;
		this.noScan = !noScan;
		mediaDir = MediaLocation.getMediaDir();

		fileCrc = new FileCrc();
		unzipper = new ZipArchiver();
		unzipper.setLogFile("browser");

		copyBuffer = new byte[4096];
		sendLock = new Object();
		fileLock = new Object();
		queueLock = new Object();
		queueMonitor = new Object();
		fetchBacklog = new Vector();
		retryDelay = 0;
		connectAttempts = 0;

		// With _skipResourceServer the client goes offline. With _skipLoginServer, both the server
		// name and port properties must be set, or it is forced offline with a warning.
		if ( !Entity.isStandAlone && !offlineMode ) {
			PropertiesManager pm = PropertiesManager.getPropertiesManager();
			if ( pm.getBooleanProperty("client", "_skipResourceServer") ) {
				this.offlineMode = true;
			} else {
				pm = PropertiesManager.getPropertiesManager();
				if ( pm.getBooleanProperty("client", "_skipLoginServer") ) {
					pm = PropertiesManager.getPropertiesManager();
					if ( pm.getStringProperty("client", "_resourceServerName", null) == null ) {
						this.offlineMode = true;
					} else if ( pm.getStringProperty("client", "_resourceServerPort", null) == null ) {
						this.offlineMode = true;
					}
					if ( this.offlineMode ) {
						String msg = "\"_resourceServerName\"" + " and \"_resourceServerPort\""
								+ " must also be specified when \"_skipLoginServer\""
								+ " is used.\nForcing client into standalone mode...";
						Log.logWarningTaggedException("browser", msg, new Throwable());
					}
				}
			}
		}

		if ( mediaDir == null ) {
			DebugLog.warn(
					"ResourceBroker<init>: the -Dmedia system property was not specified. Defaulting to 'media'.");
			mediaDir = "media";
		}

		// ================================================
		resourceCodex = new ResourceCodex();
		boolean codexInstalled = false;

		// When the read is skipped or fails, the media directories are scanned by generate and the
		// codex file at the same path is read again.
		if ( !this.noScan ) {
			codexInstalled = resourceCodex
					.readIndex(new File(mediaDir + "/" + codexFileName), false);
		}


		if ( codexInstalled ) {
			DebugLog.debugPrint("ResourceBroker<init>: using existing resource.cdx file");
		} else {
			DebugLog.debugPrint(
					"ResourceBroker<init>: no resource.cdx found OR noScan is false, -scanning media directories...");
			resourceCodex.generate(true, false);
			resourceCodex
					.readIndex(new File(mediaDir + "/" + codexFileName), false);
		}

		// The CRC is only logged; an unreadable file is silently ignored here.
		try {
			long crc = fileCrc.computeCrc(mediaDir + "/" + codexFileName);
			DebugLog.debugPrint("ResourceBroker<init>: Resource Codex CRC32="
					+ Long.toHexString(crc).toUpperCase());
		} catch ( Exception e ) {
		}
		// ================================================

		String resourceName = null;
		int port = 0;
		// The port is read only when a server name is configured. Otherwise the queue gets a null
		// name and port 0, which connectToResourceServer treats as missing coordinates and asks
		// the login server for.
		if ( !offlineMode ) {
			PropertiesManager pm = PropertiesManager.getPropertiesManager();
			resourceName = pm.getStringProperty("client", "_resourceServerName", null);
			if ( resourceName != null ) {
				pm = PropertiesManager.getPropertiesManager();
				port = pm.getIntProperty("client", "_resourceServerPort");
			}
		}

		resourceQueue = new ResourceQueue(this, resourceName, port, 0);
	}

	/**
	 * Null until the first constructor call.
	 */
	public static ResourceBroker getInstance() {
		return ResourceBroker.instance;
	}

	public final static boolean isOfflineMode() {
		return offlineMode;
	}

	public final static void setOfflineMode(boolean offline) {
		ResourceBroker.offlineMode = offline;
	}

	public void resetQueue(boolean stopQueue) {
		if ( resourceQueue != null ) {
			resourceQueue.reset(stopQueue);
		}
	}

	/**
	 * Before the codex is loaded, only files that exist are returned. Afterwards a path known to
	 * the codex is returned without checking existence, and other names fall back to
	 * findLocalFile. A null result is logged with its reason.
	 */
	public File getFile(String resource) {
		File file = null;

		synchronized(fileLock) {
			file = null;
			String reason = "";

			if ( !codexLoaded ) {
				file = findLocalFile(resource);
				if ( file == null ) {
					reason = "File not found on file system.";
				}
			} else {
				String fullpath = resourceCodex.getFullPath(resource);
				if ( fullpath != null ) {
					try {
						file = new File(fullpath);
					} catch ( Exception e ) {
						reason = "Could not determine CRC32";
					}
				} else {
					file = findLocalFile(resource);
					if ( file == null ) {
						reason = "File not found";
					}
				}
			}

			if ( file == null ) {
				DebugLog.debugPrint(
						"ResourceBroker.getFile( " + resource + " ): NULL - " + "Reason: " + reason);
			}
		}

		return file;
	}

	/**
	 * A name containing '/' is taken as relative to mediaDir, so "tex/a.png" becomes
	 * mediaDir/tex/a.png. A bare name is first looked up in the codex, then under mediaDir. Null
	 * is returned unless the file exists.
	 */
	private File findLocalFile(String name) {
		File file = null;
		File file1;

		if ( name.lastIndexOf('/') > -1 ) {
			file1 = new File(mediaDir + "/" + name);
		} else {
			String s = resourceCodex.getFullPath(name);
			if ( s != null ) {
				file1 = new File(s);
			} else {
				file1 = new File(mediaDir + "/" + name);
			}
		}

		if ( file1 != null && file1.exists() ) {
			file = file1;
		}

		return file;
	}

	/**
	 * Returns true when a download was queued or backlogged; the caller then gets resourceReceived
	 * from notifyReceivers or from the backlog replay. Returns false when offline, when the caller
	 * is null, when nothing differs, or when the name is unknown to the codex. processFetchBacklog
	 * relies on false meaning "deliver now".
	 */
	public boolean fetchFile(String name, ResourceListener caller, Object context,
							 byte priority) {
		synchronized(fileLock) {
			boolean fetched = false;
			long resourceCRC = 0;
			boolean file_based = false;

			if ( caller == null ) {
				DebugLog.warnWithException(
						"ResourceBroker.fetchFile: caller can NOT be NULL", new Throwable());
				return false;
			}

			if ( offlineMode ) {
				DebugLog.debugPrint("RB.fetchFile: offline mode - ignoring request for " + name);
				return false;
			}

			File file = new File(mediaDir + "/" + name);

			//
			// check if we need to fetch the resource codex yet
			//
			if ( !codexLoaded && !name.equals(codexFileName) ) {
				FetchRequest fr = new FetchRequest(caller, context, file,
						true);
				fr.resourceName = name;
				fr.priority = priority;
				fetchBacklog.add(fr);

				if ( !fetchInProgress ) {
					fetchInProgress = true;
					resourceQueue.retryConnect();
				}
				return true;
			}

			//
			// find out if requested resource is file-based
			//
			Vector v = resourceCodex.listFiles(name);
			// A name counts as a directory if it is a directory on disk or if the codex lists
			// files under it.
			if ( file.isDirectory() || v.size() > 0 ) {
				file_based = true;
			} else {
				file_based = false;
			}

			if ( file_based ) {
				if ( v.size() > 0 ) {
					String s;
					// One FetchRequest, carrying the directory File, becomes a waiter on every
					// file fetched below. Its caller is therefore told once per finished file,
					// each time with the directory File.
					FetchRequest fr = new FetchRequest(caller, context, file,
							true);

					for ( int i = 0; i < v.size(); i++ ) {
						s = (String)v.elementAt(i);

						// getFile may return null; file.getPath then throws inside the try,
						// leaving the CRC at 0, and the check below requests the file.
						file = getFile(s);
						resourceCRC = 0;

						try {
							resourceCRC = fileCrc.computeCrc(file.getPath());
						} catch ( Exception e ) {
						}

						// A file is requested when it is absent, unreadable (CRC 0) or its CRC
						// differs from the codex's getEntrySize value for that entry.
						if ( file == null || !file.exists()
								|| (resourceCRC == 0)
								|| (resourceCRC != resourceCodex.getEntrySize(s)) ) {
							DebugLog.debugPrint(
									"fetchFile: (dir) requesting [" + s + "]");
							resourceQueue.addResourceRequest(s, fr, priority);
							fetched = true;
						}
					}

				} else {
					DebugLog.debugPrint("fetchFile: could not find (dir) ["
							+ name + "] in resource codex");
					return false;
				}

			} else {
				//
				// request for single file
				//
				resourceCRC = 0;

				try {
					resourceCRC = fileCrc.computeCrc(file.getPath());
				} catch ( Exception e ) {
				}

				// An expected value of 0 means the codex has no usable entry, so the request is
				// dropped. The codex file itself is still checked, and against 0 any readable
				// local copy counts as a mismatch.
				long expectedCRC = 0;
				expectedCRC = resourceCodex.getEntrySize(name);

				if ( expectedCRC != 0 || name.equals(codexFileName) ) {
					if ( file == null || !file.exists()
							|| (resourceCRC == 0)
							|| (resourceCRC != expectedCRC) ) {
						DebugLog.debugPrint("fetchFile: requesting [" + name + "]");
						FetchRequest fr =
								new FetchRequest(caller, context, null, false);
						resourceQueue.addResourceRequest(name, fr, priority);
						fetched = true;
					}
				}
			}

			return fetched;
		}
	}

	/**
	 * Ratio of saved to expected bytes, for example 250 of 1000 gives 0.25, or 1 when nothing is
	 * expected. The counters are zeroed only by reset, so successive batches accumulate.
	 */
	public final float getProgress() {
		float progress = 1f;

		if ( totalPendingBytes > 0 ) {
			progress = (float)(((double)downloadedBytes) / totalPendingBytes);
		}

		return progress;
	}

	public Vector getResourceFiles(String directory) {
		return resourceCodex.listFiles(directory);
	}

	/**
	 * Called from the login listener when the login server replies with coordinates. It pushes
	 * them into the queue and overwrites the static offline flag with the argument. It then either
	 * counts a failed attempt or checks the local codex against the given CRC.
	 */
	public void setServerCoordinates(String ip, int port, long key, long crc32,
									 boolean offlineMode) {
		DebugLog.debugPrint("RB.setServerCoordinates: setting URL=" + ip + "  port="
				+ port + "  CRC32=" +
				Long.toHexString(crc32).toUpperCase());

		if ( resourceQueue != null ) {
			resourceQueue.setServerName(ip);
			resourceQueue.setServerPort(port);
			resourceQueue.setServerCrc(key);
		}

		this.offlineMode = offlineMode;
		codexCrc = crc32;

		// "NONE" or a zero CRC means no server was offered. With maxConnectAttempts 2, the first
		// such reply retries and the second switches offline and resets the queue, returning
		// without waking the worker.
		if ( ip.equals("NONE") || crc32 == 0 ) {
			if ( !this.offlineMode ) {
				connectAttempts++;
				if ( connectAttempts >= maxConnectAttempts ) {
					String msg = "RB.connectToResourceServer:" + "\nCannot connect to a Resource Server!"
							+ "\nSwitching to offline mode...";
					DebugLog.warn(msg);
					this.offlineMode = true;
					resetQueue(false);
					fetchInProgress = false;
					return;
				} else {
					DebugLog.debugPrint(
							"RB.setServerCoordinates: No Resource Server available. Trying again...");
					fetchInProgress = true;
					resourceQueue.retryConnect();
				}
			}
		} else {
			checkCodexCache();
		}

		// Wakes the worker so it acts on the new coordinates at once instead of after retryDelay.
		if ( !this.offlineMode ) {
			resourceQueue.wakeUp();
		}
	}

	/**
	 * When the local codex CRC matches the server's, the codex counts as loaded and the backlog is
	 * replayed. Otherwise the codex is fetched at urgent priority with the broker as listener, and
	 * resourceReceived finishes the job.
	 */
	private final void checkCodexCache() {
		//
		// check against installed resource codex
		// if up-to-date, don't fetch - notify interested parties
		//
		long crc = 0;

		try {
			crc = fileCrc.computeCrc(mediaDir + "/" + codexFileName);
		} catch ( Exception e ) {
		}

		// A CRC of 0 means the local file could not be read, so it never matches.
		if ( crc != 0 && crc == codexCrc ) {
			codexLoaded = true;
			fetchInProgress = false;

			processFetchBacklog();

		} else {
			codexLoaded = false;
			fetchInProgress = true;

			fetchFile(codexFileName, this, null, PRIORITY_URGENT);
		}
	}

	/**
	 * The backlog is copied and cleared first because fetchFile may append to it again while the
	 * codex is still unloaded. Each request that fetchFile does not queue is answered at once with
	 * the File built from its name. Called from checkCodexCache, resourceReceived and
	 * cancelPending.
	 */
	private final void processFetchBacklog() {
		Vector backlog = new Vector(fetchBacklog);
		fetchBacklog.clear();

		for ( int i = 0; i < backlog.size(); i++ ) {
			DebugLog.debugPrint("processFetchFileBacklog: handling index=" + i
					+ " list size=" + backlog.size());

			FetchRequest fr = (FetchRequest)backlog.elementAt(i);

			if ( !fetchFile(fr.resourceName, fr.caller, fr.context, fr.priority) ) {
				fr.caller.resourceReceived(fr.resourceName, fr.file, fr.context);
			}
		}
	}

	/**
	 * Broker's own listener, used only for the codex download. A readable codex sets codexLoaded
	 * and releases the backlog. An unreadable one is regenerated from local media and read from
	 * disk, leaving codexLoaded false so the backlog keeps waiting. A null file, meaning the
	 * server lacked it, only clears fetchInProgress.
	 */
	public void resourceReceived(String resourceName, File resourceFile,
								 Object context) {
		if ( resourceName.equals(codexFileName) ) {
			// -received resource codex file from resource server
			if ( resourceFile != null ) {
				resourceCodex = new ResourceCodex();
				boolean read = resourceCodex.readIndex(resourceFile, false);

				if ( !read ) {
					DebugLog.warn("Problem reading Resource codex: "
							+ resourceFile
							.getPath() + " - It must be corrupt");
					resourceCodex.generate(true, true);
					resourceCodex.readIndex(new File(mediaDir + "/" + codexFileName),
							false);
				} else {
					codexLoaded = true;
					processFetchBacklog();
				}

				resourceQueue.wakeUp();
			}

			fetchInProgress = false;

		} else {
			DebugLog.warn(
					"ResourceBroker received an unexpected resource: " + resourceName);
		}
	}

	/**
	 * Cancellation of the codex download is ignored; fetchInProgress is cleared by cancelPending
	 * itself.
	 */
	public void fetchFileCanceled(String fileName, Object context) {
	} // AVOID: ignore

	/** **************************************************************************************
	 * Resource queue - requests resources from a Resource Server and saves them
	 * to the media directory.
	 *
	 * Closes the resource server connection when no requests are pending.
	 *
	 */
	static class ResourceQueue extends Thread {
		/**
		 * No state uses the value 5.
		 */
		public final byte STATE_STOPPED = 0;
		public final byte STATE_IDLE = 1;
		public final byte STATE_FAILED = 2;
		public final byte STATE_CONNECTING = 3;
		public final byte STATE_DOWNLOADING = 4;
		public final byte STATE_CONNECTED = 6;

		/**
		 * Set at construction and by the setters from setServerCoordinates; serverCrc is sent as
		 * the key in the connect packet.
		 */
		private String serverName;
		private int serverPort;
		private long serverCrc;
		/**
		 * Priority of the last request sent; handleResourcePacket uses it to pick the bandwidth
		 * timing threshold.
		 */
		private byte currentPriority;
		private byte state;
		/**
		 * Both collections hold the same RequestInfo objects: the vector keeps request order for
		 * downloadNext, and the table finds a request by name when packets arrive.
		 */
		private Vector pendingRequests;
		private Hashtable requestsByName;
		private final ResourceBroker broker;

		/**
		 * The thread starts only when not offline, judged by the static flag at construction time.
		 */
		ResourceQueue(ResourceBroker _broker, String ip, int port, long crc) {
			broker = _broker;
			requestsByName = new Hashtable();
			pendingRequests = new Vector();
			setState(STATE_IDLE);

			serverName = ip;
			serverPort = port;
			serverCrc = crc;

			if ( !offlineMode ) {
				start();
			}
		}

		private void setState(byte state) {
			this.state = state;
		}

		void wakeUp() {
			synchronized(broker.queueMonitor) {
				broker.queueMonitor.notify();
			}
		}

		/**
		 * FAILED keeps run from connecting on its own. The login reply later moves the queue on
		 * through setConnectedState and setServerCoordinates. Note that requestServerCoordinates
		 * runs on the calling thread.
		 */
		public void retryConnect() {
			setState(STATE_FAILED);
			requestServerCoordinates();
			wakeUp();
		}

		/**
		 * An invalid priority such as 0 or 5 becomes 2. A second request for a name already
		 * pending joins it as a waiter and can only raise its priority. New non-codex names add
		 * the codex getEntryChecksum value to totalPendingBytes as an estimate.
		 */
		void addResourceRequest(String name, FetchRequest fr, byte priority) {
			synchronized(broker.queueLock) {
				if ( fr == null || fr.caller == null ) {
					DebugLog.warnWithException(
							"ResourceBroker.addResourceRequest: 'caller' cannot be NULL!",
							new Throwable());
					return;
				}

				if ( priority < PRIORITY_LOW
						|| priority != 127 && priority > PRIORITY_HIGH ) {
					DebugLog.warn(
							"RB.addResourceRequest: ignoring invalid priority: " + priority);
					priority = PRIORITY_NORMAL;
				}

				// Lock order here is queueLock then queueMonitor; notify wakes the worker for the
				// new request.
				synchronized(broker.queueMonitor) {
					RequestInfo ri = (RequestInfo)requestsByName.get(name);

					if ( ri == null ) {
						ri = null;

						// put in request queue and map by resource name
						ri = broker.new RequestInfo(name, fr, priority);
						requestsByName.put(name, ri);
						pendingRequests.add(ri);

						if ( !name.equals("resource.cdx") ) {
							broker.totalPendingBytes += broker.resourceCodex
									.getEntryChecksum(name);
						}

					} else {
						ri.addWaiter(fr, priority);
					}

					broker.queueMonitor.notify();
				}
			}
		}

		public void setServerName(String name) {
			serverName = name;
		}

		public void setServerPort(int port) {
			serverPort = port;
		}

		public void setServerCrc(long crc) {
			serverCrc = crc;
		}

		void stopQueue() {
			synchronized(broker.queueMonitor) {
				setState(STATE_STOPPED);
				broker.queueMonitor.notify();
			}
		}

		/**
		 * State machine driven by pending work. With requests pending, IDLE leads to a connect
		 * attempt and CONNECTED to the next chunk request. CONNECTING, DOWNLOADING and FAILED just
		 * wait for a packet handler or setter to notify. With nothing pending the queue goes IDLE
		 * and the resource socket is closed.
		 */
		public void run() {
			int size = 0;
			setName("ResourceBroker.ResourceQueue");
			setState(STATE_IDLE);

			while ( state != STATE_STOPPED ) {
				try {
					synchronized(broker.queueLock) {
						size = pendingRequests.size();
					}

					// process pending resource requests if there are any
					if ( size > 0 ) {
						switch ( state ) {
							case STATE_IDLE:
								setState(STATE_CONNECTING);
								connectToResourceServer();
								break;

							case STATE_CONNECTED:
								// process resource requests
								downloadNext();
								// Skips the wait; requestResource left the state DOWNLOADING, so
								// the next pass waits for handleResourcePacket's notify.
								continue;
						}

					} else {
						setState(STATE_IDLE);
					}

					if ( state == STATE_IDLE || state == STATE_STOPPED ) {
						disconnectResourceServer();
					}

					// With retryDelay 0 this waits until notified; otherwise it also wakes after
					// the delay to try again.
					if ( state != STATE_STOPPED ) {
						synchronized(broker.queueMonitor) {
							broker.queueMonitor.wait(broker.retryDelay);
						}
					}

				} catch ( InterruptedException e ) { // AVOID: ignore
				} catch ( Exception e ) {
					Log.logFatalTaggedException("browser.log",
							"ResourceQueue.run: Unexpected error", e);
				} catch ( Error e ) {
					Log.logFatalExceptionExit("ResourceQueue.run: Unexpected Error", e,
							1);
				}
			}

			DebugLog.debugPrint(getName() + " Thread stopped");
		}

		/**
		 * Contacts the Resource Server for the next resource in the waiting
		 * queue.
		 */
		private void downloadNext() {
			// Picks the first request of the highest priority, since the comparison is strict, and
			// moves it to the tail so equal priorities take turns chunk by chunk. For example,
			// with A(2),B(2),C(3), C is served until done, then A, after which B comes first.
			RequestInfo ri = null;

			if ( state != STATE_CONNECTED ) {
				DebugLog.warn(
						"ResourceBroker.downloadResource: Attempted to download a resource when not yet connected to a server! "
								+ state);
				return;
			}

			// Starts below every valid priority, so any pending request is selected.
			byte p = -127;
			int x = -1;

			synchronized(broker.queueLock) {
				for ( int i = 0; i < pendingRequests.size(); i++ ) {
					RequestInfo r = (RequestInfo)pendingRequests.elementAt(i);
					if ( r.priority > p ) {
						ri = r;
						p = r.priority;
						x = i;
					}
				}

				if ( ri == null ) {
					DebugLog.warn("Could not find a valid RequestInfo in queue!");
					ri = null;
					return;
				}

				ri = (RequestInfo)pendingRequests.remove(x);
				pendingRequests.add(ri);
			}

			requestResource(ri);
		}

		/**
		 * Counts the attempt first. With a limit of 2, a second failure before any successful 'O'
		 * handshake switches offline, and pending callers get fetchFileCanceled.
		 */
		private void connectToResourceServer() {
			broker.connectAttempts++;

			if ( broker.connectAttempts >= broker.maxConnectAttempts ) {
				String msg = "RB.connectToResourceServer:" + " Cannot connect to a Resource Server!"
						+ "\nSwitching to offline mode...";
				DebugLog.warn(msg);
				offlineMode = true;
				cancelPending(true);
				setState(STATE_IDLE);
				return;
			}

			// Missing coordinates are fetched from the login server instead of connecting.
			if ( serverName == null || serverPort == 0 ) {
				DebugLog.warn("RQ.connectToResourceServer:"
						+ " Do not have any Resource Server coordinates." + "\nRequesting from login server...");
				setState(STATE_FAILED);
				requestServerCoordinates();
				return;
			}

			// Resolving the host first lets a name lookup failure go straight to a coordinates
			// request.
			try {
				InetAddress.getByName(serverName);
			} catch ( UnknownHostException e ) {
				DebugLog.warn("RQ.run: Could not resolve Resource Server " + serverName
						+ " IP address");
				setState(STATE_FAILED);
				requestServerCoordinates();
				return;
			}

			try {
				broker.resourceSocket = new Socket(serverName, serverPort);
				broker.resourceOutput = new DataOutputStream(broker.resourceSocket.getOutputStream());
				broker.resourceInput = new DataInputStream(broker.resourceSocket.getInputStream());

				// The first byte from the server decides the outcome: 'O' accepts, and codes 3 and
				// 4 are logged with their own reasons. Every refusal marks the queue FAILED and
				// asks the login server again.
				switch ( broker.resourceInput.readByte() ) {
					case (byte)'O':
						// On success the failure count and backoff reset. The listener thread
						// starts before the connect packet is sent so the reply is read. The state
						// stays CONNECTING until handleConnectResponse decides.
						broker.connectAttempts = 0;
						broker.retryDelay = 0;
						// launch a connection listener thread
						broker.resourceListener =
								new ConnectionListener(broker, broker.resourceInput, this,
										ConnectionListener.TYPE_RESOURCE);

						// send the resource server key to ask if the connection
						// should be accepted
						CDUResourceConnect cxCmd = (CDUResourceConnect)PacketFactory
								.getPacket((short)16);
						cxCmd.set(serverCrc);
						sendPacket(broker.resourceOutput, cxCmd);
						break;

					case 3:
						DebugLog.debugPrint("RQ.run: Resource server Connection Rejected"
								+ " (banned from server)");
						setState(STATE_FAILED);
						requestServerCoordinates();
						break;

					case 4:
						DebugLog.debugPrint("RQ.run: Resource server Connection Rejected"
								+ " (maximum connections reached)");
						setState(STATE_FAILED);
						requestServerCoordinates();
						break;

					default:
						DebugLog.debugPrint("RQ.run: Resource server Connection Rejected"
								+ " (no reason specified)");
						setState(STATE_FAILED);
						requestServerCoordinates();
						break;
				}

			} catch ( Exception e ) {
				DebugLog.debugPrint("ResourceQueue: Couldn't connect to resource server : "
						+ serverName + ":" + serverPort);
				try {
					// If the Socket constructor threw, resourceSocket may be null; the resulting
					// exception is swallowed here.
					broker.resourceSocket.close();
				} catch ( Exception ce ) {
				}
				setState(STATE_FAILED);
				requestServerCoordinates();
			}
		}

		/**
		 * Only the socket is closed; the resource listener then sees end of stream or an error and
		 * marks the queue IDLE.
		 */
		private void disconnectResourceServer() {
			if ( broker.resourceSocket == null ) {
				return;
			}

			try {
				broker.resourceSocket.close();
				broker.resourceSocket = null;
			} catch ( Exception e ) {
				DebugLog.warnWithException("Error closing connection to resource server", e);
			}
		}

		/**
		 * Grows the backoff first, so every failure path that lands here waits longer on the next
		 * pass. The reply to the login packet is handled by the login listener's handleLogin.
		 */
		private void requestServerCoordinates() {
			increaseRetryDelay();

			if ( !offlineMode ) {
				PropertiesManager pm = PropertiesManager.getPropertiesManager();
				if ( pm.getBooleanProperty("client", "_skipLoginServer") ) {
					DebugLog.fatal("ResourceQueue.getServerCoordinates: cannot access any login server when \"_skipLoginServer\" is used!");
					// Logged as fatal and abandoned, but the retry delay has already grown.
					return;
				}

				String serverName = connectToLoginServer();

				if ( serverName != null ) {
					// send login request to ask for Resource Server coordinates
					CDULogin loginCmd = (CDULogin)PacketFactory
							.getPacket((short)13);
					loginCmd.set(broker.loginId, 256, -1, broker.loginId);
					loginCmd.status = 18;
					loginCmd.worldName = broker.worldName;
					loginCmd.message = "";
					loginCmd.uiLanguage = broker.uiLanguage;
					pm = PropertiesManager.getPropertiesManager();
					loginCmd.username = pm.getStringProperty("client", "username");
					pm = PropertiesManager.getPropertiesManager();
					loginCmd.password = EscapeUtil.xorEncode(pm.getStringProperty("client", "password"));
					loginCmd.resourceURL = "";
					loginCmd.resourcePort = 0;
					loginCmd.resourceKey = 0;
					loginCmd.resourceCodexCRC32 = 0;
					sendPacket(broker.loginOutput, loginCmd);

				} else {
					String msg = "RB.getServerCoordinates:" + " Cannot connect to a Login Server!"
							+ "\nSwitching to offline mode...";
					DebugLog.warn(msg);
					// With no login server the client goes offline. cancelPending tells every
					// waiter and replays the backlog, whose fetchFile calls now return false.
					offlineMode = true;
					cancelPending(true);
				}
			} else {
				DebugLog.warn("RB.getServerCoordinates: in offline mode!");
			}
		}

		/**
		 * Tells every waiter of each pending request that it was canceled, then empties the
		 * pending list and replays the fetch backlog. All of this runs with queueLock held,
		 * including the listener callbacks.
		 */
		public final void cancelPending(boolean clearPending) {
			synchronized(broker.queueLock) {
				if ( clearPending ) {
					RequestInfo ri;
					FetchRequest fr;

					// notify waiters that the resource did not arrive
					for ( int i = 0; i < pendingRequests.size(); i++ ) {
						ri = (RequestInfo)pendingRequests.elementAt(i);

						for ( int j = 0; j < ri.waiters.size(); j++ ) {
							fr = (FetchRequest)ri.waiters.elementAt(j);
							fr.caller.fetchFileCanceled(ri.resourceName, fr.context);
						}

						ri.waiters.clear();
					}
				}

				pendingRequests.clear();
				broker.fetchInProgress = false;
				broker.processFetchBacklog();
			}
		}

		/**
		 * Zeroes the attempt count and progress counters and clears codexLoaded, so later fetches
		 * are backlogged until the codex is checked again. A stop ends the run loop; otherwise the
		 * queue returns to IDLE and is woken.
		 */
		public void reset(boolean stopQueue) {
			if ( pendingRequests.size() > 0 ) {
				DebugLog.debugPrint("RB.ResourceQueue.reset:"
						+ " RESET - clearing out " + pendingRequests.size() + " download requests...");
			}

			broker.connectAttempts = 0;
			cancelPending(true);
			broker.downloadedBytes = 0;
			broker.totalPendingBytes = 0;
			broker.codexLoaded = false;

			if ( stopQueue ) {
				stopQueue();
			} else {
				setState(STATE_IDLE);
				wakeUp();
			}
		}

		/**
		 * Exponentially increase the retry delay, up to one minute.
		 */
		private final void increaseRetryDelay() {
			// Sequence from 0: 1000, 2000, 4000, up to 32000, then 64000 capped to 60000.
			long maxDelay = 60000;

			if ( broker.retryDelay == 0 ) {
				broker.retryDelay = 1000;
			} else {
				broker.retryDelay *= 2;
			}

			if ( broker.retryDelay > maxDelay ) {
				broker.retryDelay = maxDelay;
			}
		}

		/**
		 * Open connection to a Login Server
		 */
		private String connectToLoginServer() {
			// Returns the host name on success, which callers test only for null. Name lookup or
			// socket failures return null and leave the queue IDLE.
			PropertiesManager pm = PropertiesManager.getPropertiesManager();
			String ip = pm.getStringProperty("client", "loginServerName");
			pm = PropertiesManager.getPropertiesManager();
			int port = pm.getIntProperty("client", "loginServerPort");

			DebugLog.debugPrint("RQ.connectToLoginServer:"
					+ " attempting to connect to login server " + ip + ":" + port);

			try {
				InetAddress.getByName(ip);
			} catch ( UnknownHostException e ) {
				DebugLog.warn("RQ.connectToLoginServer:"
						+ " Could not resolve Login Server " + ip + " IP address");
				return null;
			}

			Socket socket = null;

			try {
				socket = new Socket(ip, port);
				broker.loginOutput = new DataOutputStream(socket.getOutputStream());
				broker.loginInput = new DataInputStream(socket.getInputStream());
				socket.setSoLinger(false, 0);
				socket.setKeepAlive(false);
				socket.setTcpNoDelay(true);
				// Reads time out after 15 seconds, so a silent login server ends the login
				// listener through an InterruptedIOException.
				socket.setSoTimeout(15000);

				broker.loginListener =
						new ConnectionListener(broker, broker.loginInput, this,
								ConnectionListener.TYPE_LOGIN);

			} catch ( Exception e ) {
				try {
					// socket is still null if the Socket constructor threw; that exception is
					// swallowed.
					socket.close();
				} catch ( Exception ce ) {
				}

				socket = null;
				setState(STATE_IDLE);
			}

			if ( socket != null ) {
				DebugLog.debugPrint(
						"RQ.ConnectToLoginServer: SUCCESS - " + ip);
				return ip;
			}

			return null;
		}

		/**
		 * Low and normal priority requests first pause up to 500 ms on queueMonitor, and any
		 * notify cuts the pause short. High and urgent requests are sent with a fixed 100000
		 * instead of the adaptive rate. bytesReceived is sent as the offset, so each request
		 * continues where the last chunk ended.
		 */
		private void requestResource(RequestInfo ri) {
			if ( ri == null ) {
				return;
			}

			if ( ri.priority < PRIORITY_HIGH ) {
				long delay = 500;
				synchronized(broker.queueMonitor) {
					try {
						broker.queueMonitor.wait(delay);
					} catch ( Exception e ) {
					} // do nothing
				}
			}

			int bandwidth = broker.bandwidth;
			if ( ri.priority >= PRIORITY_HIGH ) {
				bandwidth = 100000;
			}

			// Without a live resource listener no reply could be read, so the queue drops to IDLE
			// and run reconnects.
			if ( broker.resourceListener == null
					|| !broker.resourceListener.isRunning() ) {
				setConnectedState(false);
				return;
			}

			CDUResourceRequest rr = (CDUResourceRequest)PacketFactory
					.getPacket((short)5);
			rr.set(ri.bytesReceived, bandwidth, ri.resourceName, (byte)15);
			rr.timeStamp = Utility.getTime();
			DebugLog.debugPrint("RQ: requesting " + ri.resourceName + " offset="
					+ ri.bytesReceived +
					" bandwidth=" + bandwidth);

			setState(STATE_DOWNLOADING);
			currentPriority = ri.priority;
			sendPacket(broker.resourceOutput, rr);
		}

		/**
		 * If any bytes were received, try to save them. If all bytes were
		 * received, then notify receivers and remove this resource from the
		 * list.
		 *
		 * @param resource
		 *            CDUResource resource passed back from Resource Server.
		 * @param good
		 *            Actually received the resource; otherwise in error state.
		 */
		public void handleResourcePacket(CDUResource resource, boolean good) {
			// Runs on the resource listener thread. A failed read drops the queue to IDLE so run
			// reconnects.
			if ( resource == null || !good ) {
				setConnectedState(false);
				return;
			}

			// Time between now and the packet's timeStamp, used to adapt bandwidth. For a normal
			// request the threshold is 250, so a gap of 100 doubles 400 to 800 and a gap of 300
			// halves it to 200.
			long remainingTime = Utility.getTime() - resource.timeStamp;
			String name = null;
			RequestInfo ri = null;

			name = resource.resName;

			DebugLog.debugPrint(
					"RQ: Got resource packet [" + name + "] accumulated bytes: " +
							(resource.volume + resource.getResourceLength())
							+ " speed: " + remainingTime);

			// if downloading low or normal priority, use a shorter time threshold
			long time = 1000;
			if ( currentPriority == PRIORITY_LOW ||
					currentPriority == PRIORITY_NORMAL ) {
				time = 250;
			}

			if ( remainingTime < time && broker.bandwidth < 50000 ) {
				broker.bandwidth *= 2;
			} else if ( remainingTime > time && broker.bandwidth > 200 ) {
				broker.bandwidth /= 2;
			}

			// The first chunk (volume 0) replaces the codex estimate with the real size. For
			// example, an estimate of 5000 with a 1000-byte chunk and 3000 remaining changes the
			// total by -5000 and then +4000.
			if ( resource.resExists ) {
				if ( resource.volume == 0 ) {
					// update totalPendingBytes value if different
					long checksum = broker.resourceCodex.getEntryChecksum(name);
					long resourceSize = resource.getResourceLength()
							+ resource.bytesRemaining;
					if ( checksum != resourceSize && !name.equals("resource.cdx") ) {
						broker.totalPendingBytes -= checksum;
						broker.totalPendingBytes += resourceSize;
					}
				}
			}

			synchronized(broker.queueLock) {
				ri = (RequestInfo)requestsByName.get(name);

				// A final chunk removes the request; otherwise bytesReceived moves the next
				// request's offset forward. A resource the server lacks is also removed. The
				// result of saveResourceToFile is not checked.
				if ( ri != null ) {
					if ( resource.resExists ) {
						saveResourceToFile(resource);

						if ( resource.eof ) {
							requestsByName.remove(name);
							pendingRequests.remove(ri);
						} else {
							ri.bytesReceived += resource.getResourceLength();
						}

					} else {
						// resource was not available
						requestsByName.remove(name);
						pendingRequests.remove(ri);
					}

				} else {
					DebugLog.warn(
							"ResourceQueue.handleResourceReceived: got a packet for resource that is not in the queue!"
									+ "\nResource received: " + name);
				}
			}

			// notify receivers outside the synchronized block
			if ( ri != null ) {
				if ( resource.resExists ) {
					if ( resource.eof ) {
						notifyReceivers(ri, resource.comment, true);
					}
				} else {
					notifyReceivers(ri, resource.comment, false);
				}
			}

			// Returns to CONNECTED unless the queue went IDLE meanwhile, for example after a send
			// failure, and wakes run to request the next chunk.
			if ( !offlineMode && state != STATE_IDLE ) {
				setState(STATE_CONNECTED);
			}

			synchronized(broker.queueMonitor) {
				broker.queueMonitor.notify();
			}
		}

		/**
		 * Save received resource bytes to the media directory.
		 *
		 * @param resource CDUResource that contains the resource name and bytes received.
		 */
		private boolean saveResourceToFile(CDUResource resource) {
			// The target path comes from the packet's comment and is refused unless its canonical
			// form lies inside mediaDir. Compressed data is written to a ".zip" sibling. Volume 0
			// truncates, so a fresh download overwrites any old file, while later volumes append.
			// On the last chunk of compressed data the zip is extracted to the plain name and
			// deleted.
			boolean saved = true;
			String resourceName = broker.mediaDir + "/" + resource.comment;

			if ( !isInMediaDir(resourceName) ) {
				DebugLog.warn("ResourceQueue.saveResourceToFile:\n"
						+ "Refusing to save " + resourceName + " outside of the media directory");
				return false;
			}

			if ( resource.compressed ) {
				resourceName = resourceName + ".zip";
			}

			try {
				File file = new File(resourceName);
				// The parent is never null because the path always contains mediaDir followed by
				// '/'.
				File dir = file.getParentFile();

				if ( !dir.exists() ) {
					if ( !dir.mkdirs() ) {
						DebugLog.fatalWithException("ResourceQueue.saveResourceToFile:\n"
								+ "Could not create path to " + resourceName,
								new Throwable());
						return false;
					}
				}

				BufferedOutputStream out =
						new BufferedOutputStream(new FileOutputStream(resourceName,
								(resource.volume > 0)));
				try {
					out.write(resource.getResource(), 0, resource.getResourceLength());
					out.flush();
				} finally {
					out.close();
				}
				out = null;
				broker.downloadedBytes += (long)resource.getResourceLength();

			} catch ( IOException e ) {
				saved = false;
				DebugLog.warnWithException("ResourceQueue.saveResourceToFile:\n"
						+ "Could not save " + resourceName + " buffer to disk",
						e);
				Log.logFatalTaggedException("browser", "Error saving "
						+ resourceName + " to disk", e);

			} catch ( Exception ee ) {
				saved = false;
				DebugLog.warnWithException("ResourceQueue.saveResourceToFile:\n"
						+ "Unexpected problem encountered while saving " +
						resourceName + " buffer to disk", ee);
				Log.logFatalTaggedException("browser", "Error saving "
						+ resourceName + " to disk", ee);
			}

			if ( resource.eof && resource.compressed ) {
				try {
					resourceName = broker.mediaDir + "/" + resource.comment;
					broker.unzipper.extractEntry(broker.unzipper.openZipFile(resourceName + ".zip"),
							resourceName);
					// delete the compressed file after it's uncompressed
					File zipFile = new File(resourceName + ".zip");
					zipFile.delete();

				} catch ( IOException e ) {
					saved = false;
					DebugLog.warnWithException("ResourceQueue.saveResourceToFile:\n"
							+ "Could not uncompress " +
							(resourceName + ".zip"), e);
					Log.logFatalTaggedException("browser", "Error saving "
							+ (resourceName + ".zip") + " to disk", e);
				}
			}

			return saved;
		}

		/**
		 * Returns true if the given path lies within the media directory.
		 */
		private boolean isInMediaDir(String path) {
			try {
				String base = new File(broker.mediaDir).getCanonicalPath();
				String target = new File(path).getCanonicalPath();
				if ( !base.endsWith(File.separator) ) {
					base = base + File.separator;
				}
				return target.startsWith(base);
			} catch ( IOException e ) {
				return false;
			}
		}

		/**
		 * Notify entities when a requested resource has been retrieved.
		 */
		private void notifyReceivers(RequestInfo ri, String comment, boolean exists) {
			// Each waiter gets its own File if it has one, as directory and backlog requests do.
			// Otherwise it gets mediaDir plus the server's name, kept only if inside mediaDir.
			// When the resource was missing it gets null.
			Vector waiters = ri.waiters;
			ResourceListener l = null;
			File file = null;

			for ( int i = 0; i < waiters.size(); i++ ) {
				FetchRequest fr = (FetchRequest)waiters.elementAt(i);
				l = fr.caller;

				if ( exists ) {
					file = fr.file;

					if ( file == null ) {
						String path = broker.mediaDir + "/" + comment;
						if ( isInMediaDir(path) ) {
							file = new File(path);
						}
					}
				} else {
					file = null;
				}

				// Every FetchRequest is built with maxRetries 0, so the count is at least 1 here
				// and the listener is always called.
				fr.retryCount++;
				if ( !fr.retryOnFailure || (fr.retryCount >= fr.maxRetries) ) {
					l.resourceReceived(ri.resourceName, file, fr.context);
				}
			}
		}

		/**
		 * An accepted reply carries the codex CRC as hex text; a parse failure is logged and the
		 * queue still becomes CONNECTED. A refusal goes IDLE. A null or failed reply also goes
		 * IDLE, through setConnectedState.
		 */
		public void handleConnectResponse(CDUResourceConnect response, boolean ok) {
			if ( response != null && ok ) {
				if ( response.isAccepted() ) {
					try {
						broker.codexCrc = Long.parseLong(response.getAcceptMsg(),
								16);
					} catch ( Exception e ) {
						DebugLog.warnWithException(
								"handleLogonResponse: error converting ResourceCodex CRC32!\n"
										+ response.getAcceptMsg(), e);
					}
					setState(STATE_CONNECTED);
				} else {
					setState(STATE_IDLE);
				}
				synchronized(broker.queueMonitor) {
					broker.queueMonitor.notify();
				}
				return;
			}
			setConnectedState(false);
		}

		/**
		 * true never overrides STOPPED or DOWNLOADING, so a chunk request already in flight is not
		 * sent twice.
		 */
		public void setConnectedState(boolean connected) {
			if ( connected ) {
				if ( state != STATE_STOPPED && state != STATE_DOWNLOADING ) {
					setState(STATE_CONNECTED);
				}
			} else {
				setState(STATE_IDLE);
			}
		}

		/**
		 * A write failure drops the queue to IDLE, and the next pass of run closes the socket when
		 * nothing is pending or reconnects.
		 */
		private void sendPacket(DataOutputStream output, CDUPacket pkt) {
			synchronized(broker.sendLock) {
				try {
					pkt.write(output, pkt.protocolVersion);
					output.flush();
				} catch ( IOException e ) {
					DebugLog.warnWithException(
							"ResourceBroker.sendPacket: lost connection to server - " +
									output, e);
					setState(STATE_IDLE);
				}
			}
		}
	}

	/** ************************************************************************************
	 * A caller waiting for a requested resource.
	 */
	class FetchRequest {
		/**
		 * The listener notified in notifyReceivers, and cancelPending's target.
		 */
		ResourceListener caller;
		Object context;
		/**
		 * Non-null for backlogged and directory requests; notifyReceivers passes it on instead of
		 * building a path.
		 */
		File file;
		boolean retryOnFailure;
		int maxRetries;
		int retryCount;

		/**
		 * Used only when processFetchBacklog replays the request through fetchFile.
		 */
		String resourceName;
		byte priority;

		FetchRequest(ResourceListener caller, Object context, File file,
					 boolean retryOnFailure) {
			this.caller = caller;
			this.context = context;
			this.file = file;
			this.retryOnFailure = retryOnFailure;
			maxRetries = 0;
			retryCount = 0;
		}
	}

	/** ********************************************************************
	 * Keep track of the requested resource, how much of it has been received,
	 * and the entities waiting for the resource to be received.
	 *
	 * There may be more than one entity waiting for a particular resource.
	 *
	 */
	class RequestInfo {
		/**
		 * bytesReceived is the offset sent with the next chunk request. priority is the highest
		 * priority among the waiters.
		 */
		String resourceName;
		Vector waiters;
		byte priority;
		int bytesReceived;

		RequestInfo(String name, FetchRequest waiter, byte priority) {
			resourceName = name;
			this.priority = priority;
			bytesReceived = 0;

			waiters = new Vector();
			waiters.add(waiter);
		}

		/**
		 * For example, a pending request at 1 joined by a waiter at 3 is served at 3 from then on.
		 */
		void addWaiter(FetchRequest waiter, byte priority) {
			waiters.add(waiter);
			if ( priority > this.priority ) {
				this.priority = priority;
			}
		}
	}// class RequestInfo

	/** *******************************************************************
	 * Listen for incoming packets on a separate thread and send each packet
	 * received to the resourceQueue.
	 *
	 */
	static class ConnectionListener extends Thread {
		/**
		 * Serves one socket. Its thread starts in the constructor, and running becomes true only
		 * once run begins.
		 */
		private DataInputStream inputStream;
		private ResourceQueue queue;
		private boolean running;
		private byte packetType;
		public static final byte TYPE_LOGIN = 1;
		public static final byte TYPE_RESOURCE = 2;
		private byte listenerType;
		private final ResourceBroker broker;

		ConnectionListener(ResourceBroker _broker, DataInputStream in, ResourceQueue q,
						   byte type) {
			broker = _broker;
			queue = null;
			running = false;
			listenerType = type;
			inputStream = in;
			queue = q;
			start();
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * Reads one type byte per packet and dispatches 9, 13 and 16 to their handlers. End of
		 * stream, read as -1, and any unknown type stop the loop. Afterwards a resource listener
		 * marks the queue IDLE so run reconnects, and the stream is closed.
		 */
		public void run() {
			running = true;

			while ( running ) {
				try {
					packetType = (byte)inputStream.read();
					switch ( packetType ) {
						case -1:
							running = false;
							continue;

						case 9:
							handleResource();
							continue;

						case 13:
							handleLogin();
							continue;

						case 16:
							handleConnect();
							continue;

						default:
							DebugLog.warn("Got unexpected packet from resource server: " + packetType
									+ "\nWill disconnect from server");
							running = false;
							continue;
					}

				} catch ( InterruptedIOException e ) {
					running = false;
				} catch ( IOException e ) {
					running = false;
				} catch ( Exception e ) {
					DebugLog.warnWithException("ConnectionListener.run:"
							+ " Connection to resource server has thrown unexpected exception!", e);
					running = false;
				} catch ( Error e ) {
					Log.logFatalTaggedExceptionExit("browser.log",
							"ConnectionListener.run: Unexpected Error", e, 1);
				}
			}

			// mark the queue as disconnected when the resource server connection closes
			try {
				if ( queue != null && listenerType == TYPE_RESOURCE ) {
					queue.setConnectedState(false);
				}

				inputStream.close();
			} catch ( Exception e ) { // AVOID: dont care
			}
		}

		/**
		 * Any parse error stops this listener and reports a failed response, which drops the queue
		 * to IDLE.
		 */
		private void handleConnect() {
			CDUResourceConnect response = (CDUResourceConnect)PacketFactory
					.getPacket((short)16);

			try {
				response.create(inputStream);
				queue.handleConnectResponse(response, true);

			} catch ( Exception e ) {
				DebugLog.warnWithException(
						"Error creating CDUResourceConnect from input stream", e);
				running = false;
				queue.handleConnectResponse(null, false);
			}
		}

		private void handleResource() {
			CDUResource res = (CDUResource)PacketFactory
					.getPacket((short)9);

			try {
				res.create(inputStream);
				queue.handleResourcePacket(res, true);

			} catch ( Exception e ) {
				DebugLog.warnWithException(
						"Error creating CDUResource from input stream", e);
				running = false;
				queue.handleResourcePacket(null, false);
			}
		}

		/**
		 * Status 21 carries resource server coordinates. setConnectedState(true) first moves the
		 * queue out of FAILED; if no resource listener is running yet, requestResource drops it
		 * back to IDLE and the next pass connects. The listener stops after one login reply.
		 */
		private void handleLogin() {
			CDULogin cmd = (CDULogin)PacketFactory
					.getPacket((short)13);

			try {
				cmd.create(inputStream);

				switch ( cmd.status ) {
					case 21:
						queue.setConnectedState(true);
						broker.setServerCoordinates(cmd.resourceURL, cmd.resourcePort,
								cmd.resourceKey, cmd.resourceCodexCRC32, false);
						running = false;
						break;

					default:
						DebugLog.warn("Got unexpected status from login server: "
								+ cmd.status + "\nWill disconnect from server");
						running = false;
						break;
				}

			} catch ( Exception e ) {
				DebugLog.warnWithException("Error creating CDULogin from input stream",
						e);
				running = false;
			}
		}
	}// class ConnectionListener

}// class ResourceBroker
