package muse.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

import muse.util.DebugLog;

/**
* <code>ObjectInputStream</code> that loads <code>muse.game.</code> classes
* through the class loaders registered with the server, creating and
* registering a new loader for a class that has none yet.
 */

public class GameObjectInputStream extends ObjectInputStream {

   /** 
	 * The server from which this object stream was instantiated.
	 */
	private MuseServer server;
	/** 
	 * The name of the class that this instance is in the process of loading.
	 */
	private String className;

   /** @param in   the underlying input stream
    * @param server   the server holding the class loaders
    * @exception   IOException
    * @exception   StreamCorruptedException	*/
   public GameObjectInputStream(InputStream in,MuseServer server)
		throws IOException, StreamCorruptedException 
	{
      super(in);
		this.server = server;
   }

   /**
    * Only muse.game. classes go through loaders kept per class name by the server; everything else
    * uses the default resolution. The first stream to meet a game class creates and registers its
    * loader, and later streams reuse it.
    */
   protected Class resolveClass(ObjectStreamClass desc)
		throws IOException, ClassNotFoundException 
	{
		// Kept in a field, so the last name resolved stays there after the call.
		className = desc.getName();

		if (!className.startsWith("muse.game.")) {
	      return super.resolveClass(desc);
		}
      else {
			ClassLoader loader = server.getClassLoader2(className);
			try {
				if (loader == null) {
					loader = new GameClassLoader();
					server.registerClassLoader(className,loader);
				}
	         return loader.loadClass(className);
         }
         catch (Exception e) {
            // Any failure is logged and rethrown as ClassNotFoundException naming the class, which
            // aborts the read.
            DebugLog.fatalWithException("opps.",e);
            throw new ClassNotFoundException("Couldn't load class="+className);
         }
      }
   }
}
