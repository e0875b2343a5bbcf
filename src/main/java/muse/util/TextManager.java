package muse.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import muse.client.ResourceBroker;
import muse.client.protocol.ProtocolCodes;

/**
 * Provides access to text resources: reading a text file as a
 * complete string, loading paged text, and translating keys
 * through loaded message bundles for internationalization.
 */
public class TextManager implements muse.client.ClientCallbacks, KeyCodes, muse.client.ResourceListener, StateListener {
    
    // instance checked by the public constructor
    private static TextManager instance = null;

    // instance holding the loaded message bundles
    private static TextManager manager = null;
	
	private StateMachine stateService = null;
	
	// name of current world being displayed
	private static String worldName = null;
    	
	// current synchronization thread
	private static TextSyncThread syncThread = null;
    	

	/**
	 * Capacity of pages. loadPages stops with -8 when the page count reaches this value, so at
	 * most 24 page breaks are accepted.
	 */
	private final static int maxPages  = 25;
	// time out in milliseconds 
	private final static int timeoutMillis    = 2500;

	
	// the base path where the text folder exists
	private static String basePath;

    /**
     * Index of the page being filled by loadPages. The number of pages is this value plus one.
     */
    private static int pageCount = 0;
	private static String pages[] = new String[maxPages];    
	
	// debug categories
    private static final String BROWSER_LOG_CATEGORY = "browser";
    private static final String CLIENT_SECTION = "client";  


	// name for the message returned if a key is not found in all resource files
	public final static String MESSAGE_NOT_FOUND_KEY = "MESSAGE_NOT_FOUND";


    public static final String STR_LIST_KEY = "strList";
    public static final String WORLD_ASSEMBLER_KEY = "worldAssembler";
    public static final String SKIN_EDITOR_KEY = "skinEditor";
    public static final String PARTICLE_EDITOR_KEY = "particleEditor";

	// contains a listing of all translatable text
	private static StringBuffer allText = new StringBuffer();

	// bundlesByNamespace maps a namespace to a Hashtable of language -> MessageBundle
	private Hashtable bundlesByNamespace = null;

	/**
	 * Shared scratch buffer for format(). It is only used while holding lock.
	 */
	private StringBuffer formatBuffer;

	// used for synchronizing calls
	private Object lock;

    // current language, used for translations and localized file names
    private static String language = Locale.getDefault().getLanguage();

	/**
	 * Sets the static world name and base path, and registers with the state machine so
	 * handleStateTransition can start the text sync on state 34. Bundles are not kept here but in
	 * the separate instance that loadBundle creates.
	 */
	public TextManager(StateMachine stateService, String worldName) {
	    if (instance != null) {
		DebugLog.fatalWithException("May only have one instance of TextManager!", new Throwable());
	    }
	    basePath = MediaLocation.getMediaDir() + "/";
	    this.worldName = worldName;
	    this.stateService = stateService;
		this.stateService.registerListener(this,ProtocolCodes.codeBox34, ShortConstants.ONE_BOXED);
	}

    // private constructor - nobody else can instantiate, 
    // even if they know about this constructor
    private TextManager() { 
		bundlesByNamespace = new Hashtable();
        basePath = MediaLocation.getMediaDir() + "/"; 
		formatBuffer = new StringBuffer(160);
		lock = new Object();
	}


	/**
	 * Fetch callbacks count toward the sync only while state 34 is current and a sync thread
	 * exists. Otherwise they are ignored.
	 */
	public void resourceReceived(String name, File file, Object attached) {
	    if (stateService.getCurrentState().shortValue() == 34
	      && syncThread != null) {
		syncThread.itemDone();
	    }
	}
    
	/**
	 * A canceled fetch also counts as done, so the sync thread does not wait for a file that will
	 * not arrive.
	 */
	public void fetchFileCanceled(String name, Object attached) {
	    if (stateService.getCurrentState().shortValue() == 34
	      && syncThread != null) {
		DebugLog.debugPrint("TextManager.fetchFileCanceled: " + name);
		syncThread.itemDone();
	    }
	}
    
	public final static void setWorldName(String worldName) { 
		TextManager.worldName = worldName;
    }
    
    /**
     * Reads a file below the media directory, skipping lines that start with '#' and joining the
     * rest with "\n" without a trailing newline. A missing file gives an empty string. A read
     * error is logged and the text read so far is returned.
     */
    public static String readTextFile(String fileName, boolean isLanguageSpecific){
		String absoluteFileName = null;
		String line = null;
		StringBuffer buffer = new StringBuffer("");
		
		// Static readers may run before any constructor has set the base path.
		if (basePath == null) {
		    basePath = MediaLocation.getMediaDir() + "/";
		}
		// Inserts "_" plus the language before the extension, so "help.txt" with "en" becomes
		// "help_en.txt". A name without a dot gets the suffix at the end, so "readme" becomes
		// "readme_en".
		if (isLanguageSpecific) {
		    int extensionIndex = fileName.lastIndexOf('.');
		    
		    if (extensionIndex > -1) {
		  absoluteFileName = basePath + 
		      fileName.substring(0,extensionIndex) + 
		      "_" + language + 
		      fileName.substring(extensionIndex); 
		    }
		    else {
		  absoluteFileName = basePath + 
			  fileName + "_" + language;
		    }
		    
		    // check if the localized file exists
		    if (!(new File(absoluteFileName)).exists()) {
		  // could not find localized file so use the default file
		  DebugLog.warn("File " + absoluteFileName + " not found");
		  // Falls back to the unlocalized name when the localized file is absent.
		  absoluteFileName = basePath + fileName;
		    }
		}
		else {
	    	absoluteFileName = basePath + fileName;
		}
    
		BufferedReader reader = null;
		try {
	    	reader =
		    new BufferedReader(new FileReader(absoluteFileName));
	    
	    	while (reader.ready()) {
				line = reader.readLine();
				if (line == null) {
				    break;
				}
				if (! (line.length()>0 && line.charAt(0) == '#') ) {
		    		if ( buffer.length() != 0 ) {
						buffer.append( "\n" );
		    		}
		    		buffer.append(line);
				}
	    	}
    	}
		catch(FileNotFoundException fnfe) {
	    	DebugLog.warn("File " + absoluteFileName + " not found");
		}
		catch(IOException ioe) {
	    	DebugLog.warnWithException("IOException while processing file " + absoluteFileName, ioe);
		}
		finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) { }
			}
		}
    
		return buffer.toString();
    }

    /**
     * Returns the number of pages in the loaded text file.
     * @return int The number of pages in the loaded text file.
     */
    public static int getPageCount() {
       // pageCount is a zero-based index, so one page break gives pageCount 1 and two pages.
       return (pageCount + 1);
    }
    
    /**
    * Returns the page in the text file given the page number.  Pages start at number 1.
    * @param pageNumber The number of the page to return.
    * @return String The text of the page.
    */
    public static String getPage(int pageNumber) {
		// Page numbers are one-based. 0 or a number above 25 throws
		// ArrayIndexOutOfBoundsException, and unused slots hold "".
		return pages[pageNumber - 1];
    }
    
    /**
    * Loads a paged text file from a URL or from a local file below the media directory.
    * Lines starting with "page break" separate the pages.
    */
    public static int loadPages(String fileName) {
	InputStream ins;
	String line;
	StringBuffer buffer;
	int lineNumber = 0;
		
	pageCount = 0;
		
	if (fileName.length() == 0) {
	    return -4;
	}
		
	if (basePath == null) {
	    basePath = MediaLocation.getMediaDir() + "/";
	}
	
	// Determine if file name includes a URL style prefix.
	if (fileName.indexOf(":/") != -1) {
	    try {
		// Any exception here, including a ClassCastException when the content is not an
		// InputStream, is reported as -5.
		ins = (InputStream) (new URL(fileName)).getContent();
	    } catch (MalformedURLException mue) {
		DebugLog.warnWithException("TextFileLoader Error - invalid URL: " + fileName, mue);
		return -5;  
	    } catch (Exception e) {
		DebugLog.warnWithException("TextFileLoader Error - invalid URL: " + fileName, e);
		return -5;
	    }
	} else {
	    try {
		File f = new File(basePath + fileName);
		if (!f.exists()) {
		    DebugLog.warn("TextFileLoader Error - the following local file is missing: " + fileName);
		    return -1;
		}
		fileName = f.getAbsolutePath();
		ins = new FileInputStream(f);
	    } catch (Exception e) {
		DebugLog.warnWithException("TextFileLoader Error - invalid URL: " + fileName, e);
		return -5;
	    }
	}
	
	// reset the array of pages first
	for (int ii = 0; ii < pages.length; ii++) {
	    // Every slot is cleared so pages from an earlier load cannot remain after a shorter file.
	    pages[ii] = "";
	}
	int contentLineCount = 0;
	pageCount = 0;
	
	buffer = new StringBuffer("");
	
	try {
	    BufferedReader reader = new BufferedReader( new InputStreamReader(ins) );
	    
	    // Polls every 200 ms until data is ready. After 13 polls, 2600 ms exceeds timeoutMillis of
	    // 2500 and -8 is returned. Interrupts are ignored.
	    int waitTime = 0;
	    while (!(ins instanceof FileInputStream) && !reader.ready()) {
	    	try {
	      	    Thread.sleep(200);
		    waitTime += 200;
		    if (waitTime > timeoutMillis) {
		  Log.logWarningTagged(BROWSER_LOG_CATEGORY, "TextFileLoader Error - time-out occured while trying to retrieve content from: " + fileName);
		  return -8;
			}
	    	} catch (Exception exc) { }
	    }
	    
	    // read file data
	    while (true) {
		line = reader.readLine();
		if (line == null) {
		    break;
		}
		if (! (line.length()>0 && line.charAt(0) == '#') ) {
		    
		    // Break markers are matched case-insensitively at the start of a line, e.g. "Page
		    // Break 2". The marker line itself is not kept.
		    if (line.toLowerCase().startsWith("page break")) {
		  // add current content as page and clear the buffer
		  pages[pageCount] = buffer.toString();
		  
		  buffer = new StringBuffer("");
					 contentLineCount = 0;
		  
		  pageCount++;
		  // The 25th break stops loading, and pages stored before it remain readable.
		  if (pageCount == maxPages) {
		      Log.logWarningTagged(BROWSER_LOG_CATEGORY, 
		        "TextFileLoader Error - maximum number of pages exceeded for: " + fileName + 
				" The maximum allowed number of pages is " + maxPages);
		      return -8;
		  }
		    }
		    else {
		  buffer.append(line + "\n");
					 contentLineCount++;
				    }
		    
		}
	    }
	    // force last page
			if (contentLineCount > 0) {  
		// Stored only when content followed the last break. Otherwise the slot keeps "", but
		// getPageCount still counts it; an empty file gives one empty page.
		pages[pageCount] = buffer.toString();
		
	    }
			
	    
	} catch(IOException ioe) {
	    Log.logWarningTaggedException(BROWSER_LOG_CATEGORY,  "TextFileLoader Error - unable to parse content for: " + fileName, ioe);
	    
	    return -8;
	} finally {
	    try {
		ins.close();
	    } catch (IOException e) { }
	}
	
	return -10;
    }

    /**
     * StateListener implementation: handle state changes for controlling
     * the text synchronization.
    */
    public void handleStateTransition(Short enterState, Short exitState, Object enterExitContext) {

        // Entering state 34 starts the text sync. The sync thread finishes through onSyncComplete,
        // which requests codeBox35.
        switch(enterState.shortValue()) {
            case 34:
				// check to see if properties manager has "metaworld"
				// if the value exists and equals "minigolf" then skip getting game strings
				PropertiesManager pm = PropertiesManager.getPropertiesManager();
				String value = pm.getStringProperty(CLIENT_SECTION,"metaworld");
				// With metaworld "minigolf", no files are fetched and the transition is requested
				// at once.
				if(value != null && value.equals("minigolf")) {
					this.onSyncComplete();
				} else {
				   syncThread = new TextSyncThread(this,this);
					syncThread.start();
				}
               	break;
            default:
               	break;
        }
    }


    // StateListener interface implementation
    public String listenerName() {
        return getClass().getName() + '@' + Integer.toHexString(hashCode());
    }


    /**
     * Called from the sync thread or directly from handleStateTransition. Clearing syncThread
     * makes later fetch callbacks be ignored.
     */
    void onSyncComplete() {		
		stateService.pendTransition(ProtocolCodes.codeBox35,null);
		syncThread = null;
	}


	/**
		If the localized language bundle is not loaded, load it.
		* This method should be called to ensure that a given message bundle is initialized.
		* The parameter language is usually the same as the language argument of a call to
		* translate(), format(), or translateInLanguage().
		* 
		* Returns true if successful.
		*/
	public static boolean loadBundle(String namespace, String language, String filename, boolean isLanguageSpecific) {
		MessageBundle bundle = null;
		Hashtable spanLanguages;
		
		if (manager == null) {
			manager = new TextManager();
		}

		synchronized (manager.lock) {
			if (findBundle(namespace,language) != null) {
				return findBundle(namespace,language).load(language, filename);
			}
	
			bundle = manager.createBundle(language, filename);
			
			if (! manager.bundlesByNamespace.containsKey(namespace) ) {
				spanLanguages = new Hashtable();
				manager.bundlesByNamespace.put(namespace, spanLanguages);
			} else {
				spanLanguages = (Hashtable)manager.bundlesByNamespace.get(namespace);
			}
			
			if (bundle.isLoaded()) {
				DebugLog.debugPrint("TextManager.load: Added Core message bundle " + filename + " - Lang: " + language + " - Namespace: " + namespace);
				spanLanguages.put(language, bundle);
				return true;
			} else {
				bundle = null;
				return false;
			}
    	}

	}

    /**
		return true if the given bundle is loaded.
	*/
	 public static boolean isBundleLoaded(String namespace, String language) {
		Hashtable spanLanguages;
		
		if (manager == null) {
			return false;
		}

		synchronized (manager.lock) {
			if (! manager.bundlesByNamespace.containsKey(namespace) ) {
				return false;
			} else {
				spanLanguages = (Hashtable)manager.bundlesByNamespace.get(namespace);
			}
			
			if (! spanLanguages.containsKey(language) ) {
				return false;
			}
			return true;
		}
	 }

	/*
	* findBundle will find a given localized language bundle in the list of loaded bundles.
	* Note: it will return null if the languageBundle has not been loaded (see loadBundle()).
	*/
	private static MessageBundle findBundle(String namespace, String language) {
		Hashtable spanLanguages;
		
		if (! manager.bundlesByNamespace.containsKey(namespace) ) {
			return null;
		} else {
			spanLanguages = (Hashtable)manager.bundlesByNamespace.get(namespace);
		}
		
		if (! spanLanguages.containsKey(language) ) {
			return null;
		}
		return (MessageBundle)spanLanguages.get(language);
	}


	/*
	* createBundle creates and loads a message bundle for the given language and file name.
	*/
	private MessageBundle createBundle(String language, String baseName) {
	
		return new MessageBundle(language, baseName);
	}


	/**
	* Translate a given key whose value text is expected to be in the indicated language.
	* This routine does no parameter substitution or other formatting.
	* If the input value of key is null, null is returned. If the key cannot be found in the 
	* target language bundle, the returned value is text of the key.
	*/
	public static String translateInLanguage(String namespace, String spanLanguage, String key) {
		MessageBundle bundle = null;
		String value = key;
		
		if (key == null)
		  return null;
		
		if (manager != null) {
			synchronized (manager.lock) {
				bundle = findBundle( namespace, spanLanguage );
				if (bundle != null) {
					value = bundle.getString(key);
					if (value.equals(key)) {
						// not found in the requested language, keep the key
						value = key;
					}
				} 
			}
		}
		return value;
	}


	/**
	* Translate a given key whose value text is expected to be in the default language.
	* Calling translate with a key of null returns null.
	* This routine does no parameter substitution or other formatting.
	* If the key cannot be found in the bundle, the returned value is the text of the key.
	*/
	public static String translate(String namespace, String key) {
		return TextManager.translateInLanguage(namespace, language, key);
	}


	/**
	* Get formatted string using the default language.
	* Uses the request string as a format string; each "{...}" is replaced by the next
	* entry of the parameters array.
	* Notes: returns null if the key is null.
	* If a bad key is given, the value of the text is the same as the key.
	* If the format string is bad, the text formatted so far is returned.
	* If the parameters array is not provided, then this routine just returns the unformatted translate text.
	*/
	public static String format(String namespace, String Key, String[] parameters) {
		String resultStr;
		int i = 0;
		int pi = 0;
		boolean inMacro = false;
		
		resultStr = translate(namespace, Key);
		
		if (manager == null || resultStr == null || resultStr.equals(Key) || parameters == null)
		  return resultStr;
		
		synchronized (manager.lock) {
			i = 0;
			try {
				i = 0;
				pi = 0;
				inMacro = false;
				// formatBuffer is shared by all callers, hence the lock and the reset.
				manager.formatBuffer.setLength(0);
				for ( i = 0; i < resultStr.length(); i++) {
					if (resultStr.charAt(i) == '{') {
					  inMacro = true;
					  // Too few parameters throw here. The catch logs it and the finally returns
					  // the text built before this brace.
					  manager.formatBuffer.append( parameters[pi++] );
					} else if (resultStr.charAt(i) == '}') {
					  inMacro = false;
					} else if (! inMacro) {
					  manager.formatBuffer.append(resultStr.charAt(i));
					}
				}
			} catch (Exception e) {
					DebugLog.warnWithException("TextManager.getFormattedMessage(): bad formatted string for " + Key, e);
			}
			finally {
				// A return in finally discards any exception, so the partial text is returned
				// instead of an exception.
				return manager.formatBuffer.toString();
			}
		}

	}

    
	/**
	 * Returns the text of all message bundles loaded so far.
	 */
	public static String getAllText() { 
		return allText.toString();
	}


	/**
	 * Clears the override entries of the bundles found for the given namespace.
	 */
	public static void reloadNamespace(String namespace) {
		MessageBundle bundle;
		
		if (manager != null) {	
			synchronized (manager.lock) {
			    Hashtable spanLanguages = (Hashtable)manager.bundlesByNamespace.get(namespace);
			    Enumeration keys = (spanLanguages != null) ? spanLanguages.keys() : new Hashtable().keys();
				while ( keys.hasMoreElements() ) {
					bundle = findBundle( namespace, (String)keys.nextElement() );
					if ( bundle != null) {
						bundle.clear();
					}
				}
	    	}
		}
    }


	/**
	 * Affects later translations and file names only. Loaded bundles stay stored under their own
	 * language.
	 */
	public static void setLanguage(String aLanguage) {
		language = aLanguage;
	}

	public static String getLanguage() {
		return language;
	}


	/** Holds a single message bundle.
	* By definition, a MessageBundle is a Java properties file.
	* Files loaded after the first one are kept as overrides of the first one. */
	class MessageBundle {

		private boolean loaded;
		private Properties properties;
		private Properties overrideProperties;
		
		/**
		 * loaded starts true and is cleared when the first load fails.
		 */
		public MessageBundle(String language, String basename) {
			loaded = true;
			properties = new Properties();
			overrideProperties = new Properties();
			if (! load(language, basename)) {
				loaded = false;
			}
		}


		/**
		* Inserts "_language" before the extension of the given file name.
		* Note: if the name has no extension, then it just returns the basename.
		*/
		private String formatFilename(String language, String basename) {
			// "msgs.properties" with "de" gives "msgs_de.properties". Unlike readTextFile, a name
			// without a dot is returned unchanged.
			String newName = basename;
			
			try {
				int i = basename.lastIndexOf('.');
				if (i > -1) {
					newName = basename.substring(0,i) + "_" + language + basename.substring(i);
				}
			} catch (Exception ex) {
				Log.logWarningTaggedException(BROWSER_LOG_CATEGORY,  "MessageWrapper.formatFilename: malformed filename - " + basename, ex);
			}
			return newName;
		}


		/**
		* Given a filename with an extended language specification "fileName_language.ext"
		* returns an inputStream from either: a local file or a system resource.
		*/
		private InputStream openStream(String filename) {
		
			// Tries the path with '/' separators as a local file, then as a system class-path
			// resource, then as a resource with '\' separators. Returns null when none is found.
			InputStream is = null;
			String newFilename;
			String attemptFilename;
			ClassLoader loader;
			
			newFilename = filename.replace('\\','/');
			File file = new File(newFilename);
			if (! file.exists()) {
				// try to find it as a system resource, then with a different separator
				loader = this.getClass().getClassLoader();
				is  = ClassLoader.getSystemResourceAsStream(newFilename);
				if (is == null) {
					attemptFilename = filename.replace('/','\\');
					loader = this.getClass().getClassLoader();
					is = ClassLoader.getSystemResourceAsStream(attemptFilename);
				}
			} else {
				
				// open the local file
				try {
					is = new FileInputStream(file);
				} catch (Exception e) {
					Log.logWarningException("MessageWrapper.getStreamFromName: file not found - " + file.getPath(), e);	
				}
				
			}
			return is;
		}
		
		
		/** Returns the load state of the message bundle.
		*/
		public boolean isLoaded() {
			return loaded;
		}
		
		
		/** Loads the message bundle for the given language.<BR>
		* Returns true if the file has been read.
		*/
		public boolean load(String language, String baseName) {
			// The first file with entries fills properties, and every later file goes into
			// overrideProperties, which getString checks first. If the first file has no entries,
			// properties stays empty and the next file becomes the base instead.
			boolean isok = false;
			Properties p;
			String filename = formatFilename(language, baseName);
			
			InputStream is = openStream( filename );
			// A file that cannot be opened leaves loaded unchanged and adds nothing to allText.
			if (is == null) {
				return false;
			}
			
			try {
				if (properties.size() == 0) {
					properties.load(is);
				} else {
					p = new Properties();
					p.load(is);
						
					// Loop through the properties and overwrite each matching key
					Enumeration keys = p.propertyNames();
					while (keys.hasMoreElements()) {
						String key = (String)keys.nextElement();
						String val = p.getProperty(key);
						overrideProperties.put(key, val); 
					}
					p.clear();
					p = null;
				}
				isok = true;
			} catch (Exception ex) {
				Log.logWarningTaggedException(BROWSER_LOG_CATEGORY,  "MessageWrapper.load: error loading message bundle " + filename, ex);
			} finally {
				try {
					is.close();
				} catch (IOException e) { }
			}
			
			if (! isok) {
				loaded = false;
			}

			// append this text file data to All Text
			Enumeration keys = properties.propertyNames();
			// Every call appends all current base and override values, so values from earlier
			// files are appended again.
			Enumeration altKeys = overrideProperties.propertyNames();
			String value;
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				value = properties.getProperty(key);
				allText.append(value);
			}
			while (altKeys.hasMoreElements()) {
				String key = (String)altKeys.nextElement();
				value = overrideProperties.getProperty(key);
				allText.append(value);
			}

			return isok;
		}
		
		
		
		/** Returns the value of a given key as string.
		* Override entries are looked up first. If the value is not found, the return value is
		* the key.
		*/
		public String getString(String key) {
			// Returning the key itself is how translateInLanguage detects a missing entry.
			String value;
			
			value = overrideProperties.getProperty(key);
			if (value == null) {
				value = properties.getProperty(key);
			}
			if (value == null) {
				return key;
			}
			return value;
		}
	
		
		/**
		 * Only overrides are dropped. The base entries from the first file stay.
		 */
		public void clear() {
			overrideProperties.clear();
		}
	}

	/**
	 * Queues the text files for the current world and language, waits until every accepted fetch
	 * has reported back through itemDone, then calls onSyncComplete.
	 */
	class TextSyncThread extends Thread {
		
		private Object syncLock;
		
		private int pendingCount;  // synchronized for set only 

		private muse.client.ResourceListener listener;
		private TextManager owner;

		
		/**
		 * listener receives the fetch callbacks. The TextManager passes itself, so they reach
		 * itemDone through resourceReceived and fetchFileCanceled.
		 */
		public TextSyncThread(muse.client.ResourceListener listener, TextManager owner) {
		    this.pendingCount = 0;
		    this.listener = listener;
		    this.owner = owner;
		}
		

		// fetches the text files, then tells the owner that synchronization is complete
	    public void run() {
			this.setName("TextManager$TextSynchTread");
			DebugLog.debugPrint(getName() + ": started..."); 
			this.syncLock = new Object();
			this.pendingCount = 0;
			synchronizeText();
			owner.onSyncComplete();
			DebugLog.debugPrint(getName() + ": finished..."); 
	    }


		/**
		 * Each notify wakes the wait loop, which then rechecks the count.
		 */
		public final void itemDone() {
			synchronized (syncLock) {
				pendingCount -= 1;
				syncLock.notify();
			}
		}


		/**
		 * Setting the count to 0 releases the wait without further callbacks.
		 */
		public final void cancelPending() {
			synchronized (syncLock) {
				pendingCount = 0;
				syncLock.notify();
				
			}
		}


		private void synchronizeText() {
			int result;
			String filename;
		
			// With no world name or in offline mode nothing is queued, and run still calls
			// onSyncComplete.
			if ( (TextManager.worldName == null) 
				|| ( TextManager.worldName.length() <= 0) 
				|| ResourceBroker.getInstance().isOfflineMode()) {
				DebugLog.debugPrint(getName() + ": Note: Will not synchronize text (since in standalone mode or no world name)."); 
			} else {
			
				// Synchronize on shared text
				result = queueSync("text/client/offWordList.txt");			
				
				// Synchronize on strList_xx.txt for the requested language
				filename = "text/client/"+TextManager.worldName+"/"+"strList_"+TextManager.language+".txt";
				// World "alpha" and language "en" give "text/client/alpha/strList_en.txt".
				result = queueSync(filename);
				
				// Synchronize on the help files for the requested language
				// book 1
				filename = "text/client/help/"+"client1"+"_"+TextManager.language+".txt";
				result = queueSync(filename);
				// book 2
			    filename = "text/client/help/"+"client2"+"_"+TextManager.language+".txt";
				result = queueSync(filename);			
				// book 3 
				filename = "text/client/help/"+"client3"+"_"+TextManager.language+".txt";
				result = queueSync(filename);
			   
				result = queueSync("gui/font_arial.txt");
			    result = queueSync("gui/font_lcd.txt");
				result = queueSync("gui/font_lucida.txt");
			    result = queueSync("gui/font_lucidaglow.txt");	
			    result = queueSync("gui/windowSettings.xml");	
	       	    result = queueSync("gui/gui.xml");	

			}
			
			if (this.pendingCount > 0) {
				DebugLog.debugPrint(getName() + ": Need to synchronize on " + this.pendingCount + " item(s)..."); 
			}
			// The count is rechecked after each wake-up, so spurious wake-ups and interrupts just
			// lead to another wait.
			synchronized (syncLock) {
				// wait for all items to complete or error
				while (this.pendingCount > 0) {
					try {
						syncLock.wait();
					} catch (Exception ex) {  }	
				}
			}
		}
		
		/**
		* Queues up a text resource for fetching.
		*/
		private int queueSync(String fileName) {
		
			// Only fetches the broker accepts are counted. A refused fetch is not waited for.
			if ( ResourceBroker.getInstance().fetchFile(fileName, this.listener,null, ResourceBroker.PRIORITY_HIGH) ) {
				synchronized (syncLock) {
					this.pendingCount++;
				}
			}
			return this.pendingCount;
		}
	}
}
