package muse.server;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import muse.util.DebugLog;

/**
*
* Class loader that reads <code>muse.game.</code> classes from their class
* files relative to the working directory (or, when there is none, by the loader
* of this class); all other classes are loaded
* by the loader of this class.
*
*/
public class GameClassLoader extends ClassLoader {
	/** All currently "loaded" classes */
	private Hashtable classCache;
	/**
	 * The loader that loaded GameClassLoader itself; used for every class outside muse.game.
	 */
	private ClassLoader parentLoader = getClass().getClassLoader();

	/** Create a GameClassLoader.
	*/
	public GameClassLoader() {
		super();
		classCache = new Hashtable(10);
	}

	/** 
	 * Same as loadClass(name,true)
	 *
	 * @param	name  string representation of a class
	 */
	public Class loadClass (String name) throws ClassNotFoundException {
		return loadClass(name, true);
	}

	/** 
	 * Gets the class from a file,
	 * formats it, then returns the class.
	 *
	 * @param	name		name of the class to be loaded
	 * @param	isUnique		whether to resolve the loaded class
	 */
	public Class loadClass (String name, boolean isUnique)
	throws ClassNotFoundException 
	{
		File file = null;
		byte[] data = null;
		Class c = null;

		c = (Class)classCache.get(name);
		if (c != null) {
			return c;
		}

		// Classes outside muse.game. are delegated and cached; game classes are read from disk
		// below.
		if (!name.startsWith("muse.game.")) {
			c = parentLoader.loadClass(name);
			classCache.put(name,c);

			return c;
		}
 
		try {
			// e.g. muse.game.Ball is read from muse/game/Ball.class, relative to the working
			// directory.
			file = new File(name.replace('.','/') + ".class");
				
			// Not beside the working directory (started from the built jar): the parent loads it.
			if (!file.exists()) {
				c = parentLoader.loadClass(name);
				classCache.put(name,c);
				return c;
			}
			FileInputStream fi = new FileInputStream(file);
			data = new byte[(int)file.length()];
			fi.read(data);
			fi.close();

		} catch (Exception ex) {
			DebugLog.fatalWithException("Error reading class : "+file.getPath(),ex);
			throw new ClassNotFoundException("Error reading class="+file.getPath());
		}

		// A null name lets defineClass take the class name from the bytes.
		c = defineClass(null,data,0,data.length);
		classCache.put(name,c);

		// isUnique acts as the resolve flag.
		if (isUnique) {
			resolveClass(c);
		}

		return c;


	}	

	/**
	* @return	a string representation of this class loader.
	*/
	public String toString() {
		return "EntityClassLoader -> " + parentLoader + " -> " +
						parentLoader.getClass().getClassLoader();
	}

}
