package muse.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import muse.util.DebugLog;
import muse.util.MediaLocation;

/**
 * The ClassLoader for the Muse Server.  Engine classes are loaded
 * from class files or from the jar and cached; all other classes
 * are delegated to basic system class loading.
 */
public class ServerClassLoader extends ClassLoader
{
	//---MEMBER VARIABLES---
	private boolean fromJar;
	/**
	 * Keyed by fully qualified class name. Only engine-prefixed classes are put here; classes from
	 * the final system branch are never cached.
	 */
	private Hashtable classCache;
	private String scriptName;

	//---CONSTRUCTOR---
	public ServerClassLoader(boolean fromJar)
	{
		// The no-arg super constructor makes the system class loader the parent.
		super();

		this.fromJar = fromJar;

		// allocate the class cache
		classCache = new Hashtable(100);

		DebugLog.debugPrint("Initializing the ClassLoader...");
	}


	//---FUNCTIONS---

	/**
	 * Returns a vector of all classes loaded by this
	 * <code>ClassLoader</code>.
	 */
	public Vector getLoadedClasses()
	{
		// this is the returned vector
		Vector returnMe = new Vector(100, 25);
		// get an enumeration of the ClassCache
		Enumeration enumeration = classCache.elements();
		
		// copy in all the classes
		while (enumeration.hasMoreElements())
			returnMe.addElement(enumeration.nextElement());

		return returnMe;
	}


	/**
	 * Loads and resolves the named class.
	 */
	public Class loadClass(String name) throws ClassNotFoundException
	{ return loadClass(name, true); }


	/**
	 * Returns the cached class if there is one.  Engine classes are
	 * loaded from their class files or from the jar and cached; any
	 * other class is loaded as a system class.
	 */
	public Class loadClass(String name, boolean andResolve)
		throws ClassNotFoundException
	{

		// see if it is in our class cache
		Class returnMe = (Class)classCache.get(name);
		// A cache hit returns at once and ignores andResolve.
		if (returnMe != null)
			return returnMe;

		// else see if the class is an engine class, if it is then
		// do basic class loading.
		if ((name.startsWith("muse.") || 
					name.startsWith("media.") || 
					name.startsWith("world.") ||
					name.startsWith("common.")) &&
					!name.startsWith("muse.jni.") &&
					!(name.equals("muse.server.ServerClassLoader")))
		{
			// if these are user entities then dont load it as a system class
			if (name.startsWith("user.entity."))
			{
				DebugLog.debugPrint("Got a request to load a *USER* entity : " +
											name);

				byte [] data = loadClassBytesFromDatabase(name);

				if (data == null)
				{
					DebugLog.warn("Unable to find class in database");
					return null;
				}

				returnMe = defineClass(name, data, 0, data.length);

				if (andResolve)
					resolveClass(returnMe);

				// cache the Class
				classCache.put(name, returnMe);

				DebugLog.debugPrint("Returning newly loaded class.");

				return returnMe;
			}
			else if (fromJar == true)
			{
				try {
					// In jar mode an engine class comes from the system loader but is still cached
					// under this loader's name. Any failure is rethrown as ClassNotFoundException.
					returnMe = super.findSystemClass(name);
					
					if (returnMe == null)
					{
						InputStream in = this.getSystemResourceAsStream(
							(name.replace('.', '/')));
						if (in == null)
						{
							DebugLog.warn("Error reading class from jar.");
							throw new ClassNotFoundException("No such class");
						}
					}
				} catch (Exception e) 
				{
					DebugLog.warnWithException("ERROR READING CLASS DATA", e);
					throw new ClassNotFoundException("No such class");
				}
			}
			else
			{

				// attempt to read in the .class file
				File file;

				// Since we are loading a media entity, we know it is in a script
				// directory.
				if (name.startsWith("world.") || name.startsWith("common.")) {
					// world. and common. classes are read from a script folder. For example
					// "world.Foo" with script "demo" becomes
					// <mediaDir>/scripts/demo/world/Foo.class. setScriptName must be called first,
					// or the path contains "null".
					String filepath = MediaLocation.getMediaDir() +
						"/scripts/" +
						scriptName + "/" +
						(name.replace('.','/')) +
						".class";
					file = new File(filepath);
				} else {
					// Other engine classes are read relative to the working directory, for example
					// "muse.util.X" becomes muse/util/X.class.
					file = new File((name.replace('.', '/')) + ".class");
				}

				// make sure it exists
				// A class that is not beside the working directory comes from the class path, as
				// in jar mode (the servers started from the built jar).
				if (!file.exists()) {
					returnMe = super.findSystemClass(name);
					classCache.put(name, returnMe);
					return returnMe;
				}

				byte [] data;

				// if so read it into our data buffer
				try {
					FileInputStream fis = new FileInputStream(file);
					// The buffer is sized from the file length, cast to int.
					data = new byte[(int)file.length()];
					fis.read(data);
					fis.close();
				} catch (Exception e) {
					DebugLog.warnWithException("Error reading class.", e);
					throw new ClassNotFoundException("No such class");
				}

				// A null name lets defineClass take the class name from the bytes themselves.
				returnMe = defineClass(null, data, 0, data.length);
			}

			if (andResolve)
				resolveClass(returnMe);

			// cache the Class
			classCache.put(name, returnMe);

			return returnMe;
		}

		// load it as a system class
		try {
			// Non-engine names, muse.jni.* and this loader class itself land here. On a miss this
			// throws ClassNotFoundException, as the loader contract requires.
			returnMe = super.findSystemClass(name);
		} catch (ClassNotFoundException cnfe) {
			DebugLog.warnWithException("Not a system class: " + name, cnfe);
			throw cnfe;
		}

		return returnMe;
	}


	/**
	 * This is to be used to perform dynamic class reloading.
	 * It drops the class from this ClassLoader's cache and defines
	 * it again in a new ServerClassLoader that shares that cache.
	 */
	public void reloadClass(String name)
	{
		DebugLog.debugPrint("REMOVEING CLASS");

		// get the class out of our cache
		if (classCache.remove(name) == null)
			DebugLog.warn("Trying to remove unknown class!");

		try {
			// A loader cannot define the same name twice, so a new loader sharing this cache reads
			// and defines the class again and caches it here; the other cached classes stay shared.
			ServerClassLoader reloader = new ServerClassLoader(fromJar);
			reloader.scriptName = scriptName;
			reloader.classCache = classCache;
			reloader.loadClass(name);
		} catch (Exception e)
		{
			// Failures are logged and swallowed, so the caller gets no signal.
			DebugLog.warn("ERROR RELOADING CLASS");
		}
	}


	/**
	 * Looks up the class bytes of a user <code>Body</code> or
	 * <code>Mind</code> in the database.  Loading of database classes
	 * is not currently supported, so this always returns null.
	 *
	 * @param name The name of the <code>Body</code> or <code>Mind</code>
	 * to load from the database
	 * @return the class in byte[] form, currently always null
	 */
	private byte[] loadClassBytesFromDatabase(String name)
	{
		int uid = 0;
		Object data = null;

		// is the request for a Body instance?
		if (name.endsWith("Body"))
		{
			// Strips the package and the last four characters, for example "x.FooBody" becomes
			// "Foo". The Mind branch below strips four characters the same way.
			String shortName = name.substring(name.lastIndexOf('.')+1, name.length()-4);


			DebugLog.debugPrint("Loading Body from database: " + shortName);

		}
		// or, is the request for a Mind instance?
		else
		{
			boolean booleanFormat = true;
			String shortName = name.substring(name.lastIndexOf('.')+1, name.length()-4);

			DebugLog.debugPrint("Loading Mind from database: " + shortName);

		}
			
		DebugLog.warnWithException("ServerClassLoader: loading of database classes is not currently supported", 
			new Throwable());
		// Always null on every path.
		return null;
	}

	public String toString()
	{
		return "The Server ClassLoader";
	}

	/**
	 * Allows the setting of a script name for directed loading
	 * @param name the name of the subdirectory within media/scripts
	 * to load classes from.
	 */
	public void setScriptName(String name) {
		scriptName = name;
	}

} // END ServerClassLoader
