package muse.server.patch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import muse.util.FileCrc;
import muse.util.Log;
import muse.util.VersionTag;

/**
 * Manages resources of registered Codexes. Resources are stored in a table
 * together with their sizes and CRCs. When a resource provider is given, the
 * resources it finds are kept in an in-memory cache that evicts the least
 * recently accessed entries when it runs out of space.
 */

public final class ResourceManager {

	/**
	 * Initial size of the resource and codex entry tables when no capacity is given.
	 */
	private final int defaultCapacity = 500;

	/**
	 * Table for storing resources. Keys are made of the codex name and the
	 * resource name.
	 */
	private Hashtable resourceTable;

	private Hashtable codexEntries;

	private Vector registeredCodexes;

	/** Codex and executor records, keyed by file name. */
	private Hashtable codexRecords;

	/** Computes the checksums of files. */
	private FileCrc fileChecksums;

	/** Reused CRC calculator. */
	private CRC32 crc;

	/** The working entry - where getResource() puts the requested resource. */
	private CacheEntry currentEntry;

	/** Used for tagging Log utility entries. */
	private String logTag;

	private Object lock = null;

	private long lastCrc;

	private long compressedSize;

	private byte[] buffer;

	private String rootDir;

	private int capacity;

	private boolean cacheEnabled;

	private ResourceCodex provider;

	private ResourceCache cache;

	private long initialMemUsage;

	private long currentMemUsage;

	public ResourceManager(String rootDir, boolean cacheEnabled, ResourceCodex provider,
			int CACHE_SIZE_MEGABYTES, String logTag) {
		// Collecting first makes the free-memory reading a steadier baseline for getMemoryUsed().
		System.gc();
		initialMemUsage = Runtime.getRuntime().freeMemory();
		capacity = defaultCapacity;
		this.cacheEnabled = cacheEnabled;

		this.provider = provider;
		cache = null;
		if (provider != null) {
			// The byte count is computed in int arithmetic, so it is correct only up to 2047
			// megabytes; for example 500 gives 524288000 bytes.
			cache = new ResourceCache(1024 * 1024 * CACHE_SIZE_MEGABYTES);
		}

		this.logTag = logTag;
		Log.logInfoTagged(logTag, "ResourceManager(): Resource table capacity set to " + defaultCapacity
				+ " (default)");
		resourceTable = new Hashtable(capacity);
		this.rootDir = rootDir;
		init();
	}

	public ResourceManager(String rootDir, boolean cacheEnabled, ResourceCodex provider,
			int CACHE_SIZE_MEGABYTES, String logTag, int capacity) {
		System.gc();
		initialMemUsage = Runtime.getRuntime().freeMemory();
		this.capacity = capacity;
		this.cacheEnabled = cacheEnabled;

		this.provider = provider;
		cache = null;
		if (provider != null)
			cache = new ResourceCache(1024 * 1024 * CACHE_SIZE_MEGABYTES);

		this.logTag = logTag;
		Log.logInfoTagged(logTag, "ResourceManager(): Resource table capacity set to " + capacity);
		resourceTable = new Hashtable(capacity);
		this.rootDir = rootDir;
		init();
	}

	private void init() {
		fileChecksums = new FileCrc();
		crc = new CRC32();
		buffer = new byte[4096];
		lock = new Object();

		codexEntries = new Hashtable(capacity);
		codexRecords = new Hashtable(10);
		registeredCodexes = new Vector(10, 5);
	}

	/**
	 * Adds a resource to the resource table and returns the prepared entry. The
	 * entry is NOT placed in the working entry location. Rather, the same entry
	 * that was stored is returned.
	 */
	private CacheEntry addResource(String resourceName, String codexName) {
		// Any exception, including a missing file, is logged and yields null, so the caller treats
		// it as a resource that could not be prepared.
		CacheEntry entry = null;
		if (resourceTable == null)
			return null;
		else {
			String fullPathedName = rootDir + '/' + resourceName;
			try {
				long rawCrc = fileChecksums.computeCrc(fullPathedName);

				File tempFile = new File(fullPathedName);
				long modTime = tempFile.lastModified();
				long rawSize = tempFile.length();

				/*
				 * Compress, get the CRCs, get the new size of the zip'd file, and store it
				 * into the entry.
				 */
				byte[] data = createZippedCopy2(fullPathedName, resourceName);

				if (data == null) {
					Log.logInfoTagged(logTag, "addResourceToTable(): Could not create a compressed/zipped copy of "
							+ fullPathedName);
					return null;
				}

				entry = new CacheEntry(rawSize, rawCrc, compressedSize, lastCrc, modTime, data);

				// Replacing an existing entry is only logged; the new entry wins.
				Object prevObject = resourceTable.put(makeKey(codexName, resourceName), entry);
				if (prevObject != null)
					Log.logInfoTagged(logTag, "addResourceToTable(): Warning: " + fullPathedName
							+ " was already in resource table.");

			} catch (Exception e) {
				Log.logWarningTagged(logTag, "addResourceToTable(): The resource " + fullPathedName
						+ " does not exist! Nothing to add.");
				return null;
			}
		}

		return entry;
	}

	/**
	 * Creates a zipped copy of the specified file and returns its bytes. Sets
	 * the compressed size and the CRC of the copy.
	 */
	private byte[] createZippedCopy2(String originalName, String localName) {
		BufferedInputStream in = null;
		// lastCrc and compressedSize are outputs of this method; callers read them right after the
		// call, which relies on the shared buffer, crc and these fields being used under the lock.
		lastCrc = 0;
		compressedSize = 0;

		ByteArrayOutputStream baos = null;
		byte[] bytes = null;

		try {
			File usedFile = new File(originalName);
			// The cast only sizes the initial output buffer; the stream grows past it when needed.
			int length = (int) usedFile.length();
			baos = new ByteArrayOutputStream(length);
			ZipOutputStream zipOut = new ZipOutputStream(baos);
			ZipEntry entry = new ZipEntry(localName);
			zipOut.putNextEntry(entry);

			in = new BufferedInputStream(new FileInputStream(originalName),
					buffer.length);
			int bytesRead = 0;
			while ((bytesRead = in.read(buffer, 0, buffer.length)) > 0) {
				zipOut.write(buffer, 0, bytesRead);
			}
			zipOut.flush();

			zipOut.finish();
			zipOut.closeEntry();

			// The size is taken after finish(), so it is the length of the complete zip archive,
			// the same as bytes.length.
			compressedSize = baos.size();

			in.close();
			in = null;

			bytes = baos.toByteArray();

			zipOut.close();
			zipOut = null;

			// The CRC covers the zipped bytes, not the original file; addResource stores the CRC
			// of the raw file separately.
			crc.reset();
			crc.update(bytes, 0, bytes.length);
			lastCrc = crc.getValue();
		} catch (Exception e) {
			Log.logWarningTaggedException(logTag, "ResourceManager:createZippedCopy(): Could not create compressed copy of " + originalName, e);
			return null;
		} finally {
			closeQuietly(in);
		}

		return bytes;
	}

	/**
	 * Creates a GZIP compressed copy of the specified file and returns its bytes.
	 * Sets the compressed size and the CRC of the copy.
	 */
	private byte[] createGZIPCopy2(String originalName) {
		BufferedInputStream in = null;
		int bytesRead = 0;
		int totalRead = 0;
		lastCrc = 0;
		compressedSize = 0;

		ByteArrayOutputStream baos = null;
		byte[] bytes = null;

		try {
			long time1 = new Date().getTime();

			File usedFile = new File(originalName);
			int length = (int) usedFile.length();
			baos = new ByteArrayOutputStream(length);
			GZIPOutputStream gzipOut = new GZIPOutputStream(baos, buffer.length);

			in = new BufferedInputStream(new FileInputStream(originalName),
					buffer.length);

			while ((bytesRead = in.read(buffer, 0, buffer.length)) > 0) {
				totalRead += bytesRead;
				gzipOut.write(buffer, 0, bytesRead);
			}
			gzipOut.flush();

			gzipOut.finish();

			compressedSize = baos.size();

			in.close();
			in = null;

			bytes = baos.toByteArray();

			gzipOut.close();
			gzipOut = null;

			crc.reset();
			crc.update(bytes, 0, bytes.length);
			lastCrc = crc.getValue();

			long time2 = (new Date()).getTime();
			long delta = time2 - time1;

			// Logs the elapsed milliseconds, the raw byte count read and the compressed length.
			Log.logInfoTagged(logTag, "ResourceManager.createGZIPCopy: " + originalName + " took " + delta
					+ " msecs to compress. " + totalRead + " " + bytes.length);
		} catch (Exception e) {
			Log.logWarningTaggedException(logTag, "ResourceManager:createGZIPCopy(): Could not create compressed copy of " + originalName, e);
			return null;
		} finally {
			closeQuietly(in);
		}

		return bytes;
	}

	/** Closes the stream or reader, if any, ignoring a failure to close. */
	static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Creates an uncompressed copy of the specified file and returns its bytes.
	 */
	private byte[] createNormalCopy2(String originalName, String localName) {
		BufferedInputStream in = null;

		ByteArrayOutputStream baos = null;
		byte[] bytes = null;

		try {
			baos = new ByteArrayOutputStream();
			BufferedOutputStream debugOut = new BufferedOutputStream(baos);

			in = new BufferedInputStream(new FileInputStream(originalName));
			int bytesRead = 0;
			while ((bytesRead = in.read(buffer, 0, buffer.length)) > 0) {
				debugOut.write(buffer, 0, bytesRead);
			}
			debugOut.flush();

			in.close();
			in = null;

			bytes = baos.toByteArray();

			debugOut.close();
			debugOut = null;
		} catch (Exception e) {
			Log.logWarningTaggedException(logTag, "ResourceManager:createNormalCopy(): Could not create copy of " + originalName, e);
			return null;
		} finally {
			closeQuietly(in);
		}

		return bytes;
	}

	/**
	 * Obtains the resource indicated by its unique name and puts it to where
	 * currentEntry points. If the resource is not in the table, it will be added
	 * to the resource table.
	 * 
	 * Returns null object if a failure occurs.
	 */
	public CacheEntry getResource2(String resourceName, int requestType,
			String codexName) {
		if (resourceTable == null) {
			return null;
		}

		synchronized (lock) {
			/*
			 * Make sure that it's a valid resource. Key is CodexName:resource name.
			 */
			if (!hasResource(resourceName, codexName)) {
				Log.logInfoTagged(logTag, "ResourceManager.getResource(): " + codexName + ":"
						+ resourceName + " is invalid resource.");
				return null;
			}

			// Table entries are built on the first request and kept; later changes to the file on
			// disk are not picked up.
			currentEntry = (CacheEntry) resourceTable.get(makeKey(codexName, resourceName));
			if (currentEntry == null) {
				currentEntry = addResource(resourceName, codexName); // Add to table.
				if (currentEntry == null) {
					Log.logWarningTagged(logTag, "getResource(): Could not prepare [" + resourceName
							+ "]");
					return null;
				}
			}

			if (currentEntry == null) {
				Log.logWarningTagged(logTag, "getResource(): Could not get or prepare [" + resourceName
						+ "]");
				return null;
			}

			return currentEntry;
		}
	}

	/**
	 * Returns null when there is no provider, when the provider does not know the name, or when
	 * the resource cannot be cached.
	 */
	public CacheEntry fetchFromProvider(String resourceName, int transferMode, int apparentUser) {
		synchronized (lock) {
			currentEntry = null;
			if (provider != null) {
				currentEntry = provider.findEntry(resourceName);
				if (currentEntry != null) {
					/*
					 * Now see if it's been cached.
					 */
					if (currentEntry.getCachedData() == null) {
						String fullPath = provider.getFullPath(resourceName);
						String relativePath = provider.getRelativePath(resourceName);
						currentEntry = cache.add(currentEntry, fullPath, relativePath);
						if (currentEntry != null) {
						}
					} else {
						// Re-keys the entry with the current time so it moves to the end of the
						// eviction order.
						cache.touch(currentEntry); // Update its cache priority.
					}
				}
			}
			return currentEntry;
		}
	}

	/**
	 * Requires a provider; with none this throws NullPointerException.
	 */
	public final String getResourcePath(String resourceName) {
		return provider.getRelativePath(resourceName);
	}

	/**
	 * Adds a Codex file to the table of Codexes and adds all the file names. This
	 * method also computes the crc for the file.
	 */
	public boolean registerCodex2(String path) {
		BufferedReader br = null;
		String line = null;
		int nameLength = -1;
		boolean noErrors = true;
		boolean codexRegistered = false;
		int lineCount = 0;
		String resourceName = null;
		String codexName = null;
		String cdxVersion = null;

		File cdxFile = null;
		String cdxName = null;
		String basePath = null;
		long cdxCrc = 0;
		long exrCrc = 0;

		cdxFile = new File(path);
		cdxName = cdxFile.getName();
		basePath = cdxFile.getParent();
		Log.logInfoTagged(logTag, "ResourceManager:registerCodex(): registering " + path + " as " + cdxName + "...");

		synchronized (lock) {
			try {
				// The codex name is the file name up to its first dot, for example "game" for
				// "game.cdx"; a name without a dot is rejected.
				nameLength = cdxName.indexOf('.');
				if (nameLength > -1) {
					/*
					 * Check if it is already registered. If it is, report it and end.
					 */
					if (registeredCodexes.indexOf(cdxName) == -1) {
						/*
						 * Not already registered, so add.
						 */
						codexName = cdxName.substring(0, nameLength);
						// Keys use the full file name as the codex part, so getResource2 must be
						// given that same file name; the stored value is only a presence marker.
						codexEntries.put(makeKey(cdxName, codexName + ".cdx"), lock);
						codexEntries.put(makeKey(cdxName, codexName + ".exr"), lock);
						codexRegistered = true;

						br = new BufferedReader(new FileReader(path));
						line = br.readLine();
						++lineCount;

						// Only the first comment line containing "# <codexName> - " sets the
						// version; without one the codex is not registered.
						String versionToken = "# " + codexName + " - ";
						while (line != null) {
							if (line.startsWith("#")) {
								if (cdxVersion == null) {
									int pos = line.indexOf(versionToken);
									if (pos > -1) {
										cdxVersion = line.substring(pos + versionToken.length());
									}
								}
								line = br.readLine();
								++lineCount;
							} else {
								// The resource name is the text before the first comma; any
								// non-comment line without a comma, including an empty one, marks
								// the file corrupt and stops reading.
								int commaPos = line.indexOf(',');
								if (commaPos > -1) {
									resourceName = line.substring(0, commaPos);
									Object prevObject = codexEntries.put(makeKey(cdxName, resourceName), lock);
									if (prevObject != null)
										Log.logInfoTagged(logTag, "ResourceManager:registerCodex(): Warning: overwrote a resource name in codexEntries [" + resourceName + "].");
									codexRegistered = true;
									line = br.readLine();
									++lineCount;
								} else {
									noErrors = false;
									Log.logWarningTagged(logTag, "ResourceManager:registerCodex(): " + cdxName + " corrupted. Line: " + lineCount);
									line = null;
								}

							}
						}

						br.close();
						br = null;

						if (cdxVersion != null) {
							Log.logInfoTagged(logTag, "Found Codex version: " + cdxVersion);
						} else {
							Log.logWarningTagged(logTag, "Codex version was not determined. " + cdxName
									+ " NOT registered");
							noErrors = false;
						}
					} else {
						Log.logWarningTagged(logTag, "ResourceManager:registerCodex(): supplied Codex " + cdxName + " already registered!");
						Log
								.logWarningTagged(logTag, "ResourceManager:registerCodex(): " + path + " will NOT be re-registered!");
						return false;
					}
				} else {
					Log.logInfoTagged(logTag, "ResourceManager:registerCodex(): supplied invalid Codex name: " + cdxName);
					noErrors = false;
				}
			} catch (FileNotFoundException fnfe) {
				noErrors = false;
				Log.logWarningTagged(logTag, "registerCodex(): FILE NOT FOUND: " + cdxName + "\nEither set " +
						"handlesPatching=false in patch.cfg\nor ensure that codex file used by the Patch Server exists.");
			} catch (Exception e) {
				noErrors = false;
				Log.logWarningTaggedException(logTag, "registerCodex(): could not read/parse " + cdxName + ". Line: " + lineCount, e);
			} finally {
				closeQuietly(br);
				// Runs after every outcome; for an already registered codex codexRegistered is
				// still false, so nothing here changes.
				if (!noErrors && codexRegistered) {
					Iterator it = codexEntries.keySet().iterator();
					while (it.hasNext()) {
						if (((String) it.next()).startsWith(makeKey(cdxName, "")))
							it.remove();
					}
				} else if (codexRegistered) {
					registeredCodexes.add(cdxName);

					/*
					 * Get the CRC of the CDX file.
					 */
					try {
						// A failed CRC computation leaves the value at 0 and registration still
						// succeeds.
						cdxCrc = fileChecksums.computeCrc(path);
					} catch (Exception e) {
					}

					CodexRecord codex1 = new CodexRecord(new VersionTag(cdxName, cdxVersion), cdxCrc);
					codexRecords.put(codexName + ".cdx", codex1);
					Log.logInfoTagged(logTag, "registerCodex(): Registered " + codexName + ".cdx [" +
							cdxVersion + "," + Long.toHexString(cdxCrc) + "]");

					String exrFullPath = null;
					// getParent() is null when the path has no directory part, so the executor is
					// then looked up relative to the working directory.
					if (basePath != null) {
						exrFullPath = basePath + File.separator + codexName + ".exr";
					} else {
						exrFullPath = codexName + ".exr";
					}
					Log.logInfoTagged(logTag, "Registering associated Executor: "
							+ exrFullPath + " as " + codexName + ".exr");

					/*
					 * Also register the executor's CRC. There is no version associated with the
					 * executor.
					 */
					try {
						exrCrc = fileChecksums.computeCrc(exrFullPath);
					} catch (Exception e) {
					}
					CodexRecord codex2 = new CodexRecord(null, exrCrc);
					codexRecords.put(codexName + ".exr", codex2);
					Log.logInfoTagged(logTag, "registerCodex(): Registered " + codexName + ".exr [none,"
							+ Long.toHexString(exrCrc) + "]");
				}
			}

		}

		return noErrors;
	}

	/**
	 * Determines if the desired resource is in the table.
	 */
	private boolean hasResource(String resourceName, String codexName) {
		// Returns true only when registerCodex2 listed this resource, or the codex or executor
		// name, under the given codex file name.
		boolean found = true;
		try {
			found = codexEntries.containsKey(makeKey(codexName, resourceName));
		} catch (Exception e) {
			found = false;
		} finally {
			return found;
		}
	}

	public String getRootDir() {
		return rootDir;
	}

	/**
	 * Makes a key with codex name and the resource name.
	 */
	private String makeKey(String codexName, String resourceName) {
		return codexName + ":" + resourceName;
	}

	/**
	 * Names appear in registration order, separated by commas; an empty string when none are
	 * registered.
	 */
	public final String getCodexNames() {
		StringBuffer sb = new StringBuffer("");
		for (int i = 0; i < registeredCodexes.size(); ++i) {
			sb.append((String) registeredCodexes.elementAt(i));
			if (i < registeredCodexes.size() - 1)
				sb.append(",");
		}
		return sb.toString();
	}

	public final long getMemoryUsed() {
		currentMemUsage = Runtime.getRuntime().freeMemory();
		Log.logInfoTagged(logTag, "currentMemUsage: " + String.valueOf(currentMemUsage) + " initialMemUsage: " + String.valueOf(initialMemUsage));
		return initialMemUsage - currentMemUsage;
	}

	/**
	 * The name includes the extension, for example "game.cdx"; executor records and unknown names
	 * give null.
	 */
	public final String getCodexVersion(String codexName) {
		String codexVersion = null;
		CodexRecord record = (CodexRecord) codexRecords.get(codexName);
		if (record != null) {
			codexVersion = record.getVersion();
		}
		return codexVersion;
	}

	/**
	 * Returns the second value stored in the record, which registerCodex2 fills with the file CRC;
	 * 0 when the name is not registered or the CRC could not be computed.
	 */
	public final long getCodexSize(String codexName) {
		long size = 0;
		CodexRecord record = (CodexRecord) codexRecords.get(codexName);
		if (record != null) {
			size = record.getSize();
		}
		return size;
	}

	/**
	 * The ResourceCache holds the data of provider resources in memory. Entries
	 * are ordered by their last access time, and the oldest entries are purged
	 * when there is not enough space for a new entry.
	 */
	class ResourceCache {

		private int capacity;

		private int currentSize; // In bytes

		/** Keys are instances of AccessTimeKey */
		private TreeMap entriesByTime;

		/**
		 * Extensions of resources that commonly do not compress.
		 */
		private Hashtable noCompressExtensions;

		public ResourceCache(int capacity) {
			this.capacity = capacity;
			currentSize = 0;
			// This instance serves only as the comparator; its own time of 0 is never used as a
			// key.
			entriesByTime = new TreeMap(new AccessTimeKey(ResourceManager.this, 0));

			noCompressExtensions = new Hashtable(15);
			Boolean yes = new Boolean(true);
			noCompressExtensions.put("cdx", yes);
			noCompressExtensions.put("class", yes);
			noCompressExtensions.put("csv", yes);
			noCompressExtensions.put("dma", yes);
			noCompressExtensions.put("dme", yes);
			noCompressExtensions.put("dmg", yes);
			noCompressExtensions.put("dpe", yes);
			noCompressExtensions.put("mov", yes);
			noCompressExtensions.put("rule", yes);
			noCompressExtensions.put("shader", yes);
			noCompressExtensions.put("txt", yes);
			noCompressExtensions.put("wav", yes);
			noCompressExtensions.put("xml", yes);
		}

		/**
		 * Adds a resource to the cache. The resource is read from disk. Returns null
		 * if the resource could not be read or does not fit into the cache.
		 */
		public CacheEntry add(CacheEntry entry, String filePath, String entryNameInsideZip) {
			long fileLength = 0;
			byte[] dataBlock = null; // Actual block read that satisfies this entry.

			fileLength = new File(filePath).length();

			/*
			 * Compression is off. When on, the compressed copy is dropped if it is not
			 * smaller than the original file.
			 */
			boolean compressResource = false;

			if (compressResource) {
				dataBlock = createZippedCopy2(filePath, entryNameInsideZip);
				// compressedSize is the field set by createZippedCopy2 just above, so this
				// comparison must follow that call directly.
				if (dataBlock != null && compressedSize >= fileLength) {
					/* turns out that compressing the file was a bad idea */
					compressResource = false;
					dataBlock = null;
					dataBlock = createNormalCopy2(filePath, entryNameInsideZip);
				}
			} else {
				dataBlock = createNormalCopy2(filePath, entryNameInsideZip);
			}

			if (dataBlock != null) {
				boolean canHold = true;

				/*
				 * Purge older entries that will not fit.
				 */
				if (currentSize + dataBlock.length > capacity) {
					canHold = evictUntilFits(dataBlock.length);
				}

				if (canHold) {
					/*
					 * Get an unique key. Note that we need this because we are using just the last
					 * access time as the sorting key in the TreeMap, and have no guarantees that
					 * two entries might not be added at the same time.
					 */
					long entryCrc = 0;
					try {
						entryCrc = fileChecksums.computeCrc(filePath);
					} catch (Exception e) {
					}

					AccessTimeKey uniqueKey = new AccessTimeKey(ResourceManager.this);
					// Keys compare by millisecond time alone, so a key equal to an existing one
					// would replace that entry in the TreeMap; this loop spins until the clock
					// reaches a millisecond no cached entry uses yet.
					while (entriesByTime.containsKey(uniqueKey)) {
						uniqueKey = new AccessTimeKey(ResourceManager.this);
					}

					if (compressResource) {
						entry.setRealCrc(entryCrc);
						entry.setNormalLength(fileLength);

						entry.setCompressedCrc(lastCrc);
						entry.setCompressedLength(compressedSize);

						entry.setLastAccess(uniqueKey.getTime());

						entry.setCachedData(dataBlock);
					} else {
						/*
						 * The resource is not compressed. In this case, the compressed CRC and
						 * length are zero.
						 */
						entry.setRealCrc(entryCrc);
						entry.setNormalLength(fileLength);

						entry.setCompressedCrc(0);
						entry.setCompressedLength(0); // n/a

						// Access and cache data must always be set.
						entry.setLastAccess(uniqueKey.getTime());
						entry.setCachedData(dataBlock);
					}

					entriesByTime.put(uniqueKey, entry);
					// currentSize counts only cached data bytes, matching what evictUntilFits
					// subtracts for each removed entry.
					currentSize += entry.getCachedData().length;

				} else {
					entry = null; // Can't add it.
				}
			} else {
				entry = null; // Can't add it.
			}

			Log.logInfoTagged(logTag, "ResourceCache.add( " + filePath + " " + entryNameInsideZip + " " + entry);

			return entry;
		}

		/**
		 * Indicates that this entry has been accessed.
		 */
		public void touch(CacheEntry entry) {
			/*
			 * Remove entry from TreeMap and re-insert it with the current time. Keep the
			 * cache data as-is.
			 */
			AccessTimeKey originalKey = new AccessTimeKey(ResourceManager.this, entry.getLastAccess());

			/* remove() is only used so that it also checks if it's there. */
			CacheEntry retrEntry = (CacheEntry) entriesByTime.remove(originalKey);

			// A null result means the entry is not cached, and touch then does nothing.
			if (retrEntry != null) {
				/*
				 * Update this entry's last access time. The table will also be updated with
				 * its new key (the system time).
				 */
				currentSize -= retrEntry.getCachedData().length;

				AccessTimeKey nowKey = new AccessTimeKey(ResourceManager.this);
				while (entriesByTime.containsKey(nowKey)) {
					nowKey = new AccessTimeKey(ResourceManager.this);
				}
				retrEntry.setLastAccess(nowKey.getTime());
				entriesByTime.put(nowKey, retrEntry);

				currentSize += retrEntry.getCachedData().length;
			} // else entry is not in cache.
		}

		/**
		 * Evicts the oldest entries until the given length fits into the cache.
		 * Returns whether there is enough space afterwards.
		 */
		private boolean evictUntilFits(int length) {
			boolean satisfied = true;

			while (entriesByTime.size() > 0 && capacity - currentSize < length) {
				/* Remove the first entry - it is the oldest. */
				Object key = entriesByTime.firstKey();
				CacheEntry retrEntry = (CacheEntry) entriesByTime.remove(key);
				currentSize -= retrEntry.getCachedData().length;
				// Clearing the data marks the entry as evicted; fetchFromProvider sees null cached
				// data on the next request and reads the file into the cache again.
				retrEntry.setCachedData(null);
			}

			/*
			 * Either we have sufficient space, or have removed everything and that chunk is
			 * still not enough to store the additional chunk.
			 */
			if (capacity - currentSize < length) {
				satisfied = false;
			}
			return satisfied;
		}
	}

	/**
	 * Date-time key for TreeMap only.
	 */
	static class AccessTimeKey extends Date implements Comparator {
		
		private final ResourceManager outer;

		public AccessTimeKey(ResourceManager owner) {
			super();
			outer = owner;
		}

		public AccessTimeKey(ResourceManager owner, long time) {
			super(time);
			outer = owner;
		}

		/**
		 * The TreeMap orders keys by this comparator only, ascending by time, so the first key is
		 * always the least recently accessed entry and two keys with the same time count as the
		 * same key.
		 */
		public int compare(Object o1, Object o2) {
			AccessTimeKey adt1 = (AccessTimeKey) o1;
			AccessTimeKey adt2 = (AccessTimeKey) o2;
			return compareTimes(adt1, adt2);
		}

		public int compareTimes(AccessTimeKey adt1, AccessTimeKey adt2) {
			long time1 = adt1.getTime();
			long time2 = adt2.getTime();

			int result = -1;
			if (time1 == time2) {
				result = 0;
			} else if (time1 > time2) {
				result = 1;
			}
			return result;
		}

		public boolean equals(Object o) {
			return equals((AccessTimeKey) o);
		}

		public boolean equals(AccessTimeKey adt) {
			return this.getTime() == adt.getTime();
		}
	}

	/**
	 * Record for Codex and Executor registrations.
	 */
	protected class CodexRecord {

		private VersionTag codex;

		private long size;

		public CodexRecord(VersionTag codex, long size) {
			this.size = size;
			this.codex = codex;
		}

		public String getVersion() {
			String result = null;
			if (codex != null) {
				result = codex.getVersionString();
			}
			return result;
		}

		public long getSize() {
			return size;
		}
	}
}
