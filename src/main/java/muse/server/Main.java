/*
 * Starts the server through a custom class loader. It warns if the Java version differs from the
 * expected one and detects whether it runs from a jar. It then builds a ServerClassLoader for that
 * case and reflectively finds and calls the five-argument MuseServer constructor. Loading the
 * server and its parameter types through that one loader lets the constructor lookup match.
 */
package muse.server;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import muse.util.DebugLog;

/**
 *  Custom classloader loads the MuseServer class.
 */
public class Main {

    /**
     * Public and static, so the loader built in main stays reachable for the life of the process.
     */
    public static ServerClassLoader loader;

    public static void main(String[] args) throws Exception
    {

        // the marker class is only found when not running from a jar,
        // so that we can tell if we are running from
        // a jar or not

        Thread.currentThread().setName("MAIN");
        String os = System.getProperty("os.name").toLowerCase();
        String jv = System.getProperty("java.version");
        // On Linux any 1.3.1 release passes; elsewhere only 1.3.1_01 does, and a mismatch only
        // prints a warning while startup continues.
        if (os.startsWith("linux")) {
            if (!jv.startsWith("1.3.1")) {
                String s = "You are NOT running a correct version of Java. \nYou are running version : " +
                    jv + "\n" + "You must be running version : 1.3.1_01";
                System.out.println(s);
            }
        } else if (!jv.equals("1.3.1_01")) {
            String s = "You are NOT running a correct version of Java. \nYou are running version : " +
                jv + "\n" + "You must be running version : 1.3.1_01";
            System.out.println(s);
        }
        boolean from_jar = false;
        try {
            // Constructing the marker throws NoClassDefFoundError when its class cannot be found,
            // which sets from_jar; the instance itself is not used.
            EmptyServerMarker test = new EmptyServerMarker();
            DebugLog.debugPrint("Main: Not running with a jar file");
        } catch (NoClassDefFoundError ncdfe) {
            DebugLog.debugPrint("Main: server IS running with a jar file");
            from_jar = true;
        }
        loader = new ServerClassLoader(from_jar);

        Class serverClass = loader.loadClass("muse.server.MuseServer");
        Constructor[] consts = serverClass.getConstructors();
        for (int i = 0; i < consts.length; i++) {
            System.out.println("Main: const = " + consts[i].toString());
        }
        // The order must match the constructor exactly: int, String[], SkinManager, Renderer3,
        // MuseClientServer.
        Class[] argTypes = new Class[5];
        argTypes[0] = Integer.TYPE;
        argTypes[1] = args.getClass();

	// Parameter types come from the same loader because getConstructor compares Class objects, and
	// the same class from another loader would be a different Class, making the lookup throw
	// NoSuchMethodException.
	argTypes[2] = loader.loadClass("muse.util.character.SkinManager");
        argTypes[3] = loader.loadClass("muse.renderer.Renderer3");
        argTypes[4] = loader.loadClass("muse.client.MuseClientServer");

        try {
            Constructor cons =
                    serverClass.getConstructor(argTypes);
            Object[] oargs = new Object[5];
            // The int parameter is boxed as an Integer for reflection; the three object parameters
            // are passed as null.
            oargs[0] = new Integer(256);
            oargs[1] = args;
	    oargs[2] = null;
            oargs[3] = null;
            oargs[4] = null;
            cons.newInstance(oargs);
        } catch (InvocationTargetException ite) {
            ite.printStackTrace();
            ite.getTargetException().printStackTrace();
            DebugLog.fatalWithException("Couldn't instanciate the server: ",
                                           ite.getTargetException());
        } catch (Exception e) {
            DebugLog.fatalWithException("Couldn't instanciate the server", e);
        }

    }


}
