/*
 * Launches the client. It prints a warning to standard output when the Java version does not match
 * what it expects for the OS, but always goes on. It loads logging settings from
 * ~/muse/client/browser.cfg, forces user.dir to end with a separator and, for a bundled mac build,
 * points libraryFolder and media into the first .app folder. If JarCheck loads, it records a
 * non-jar run and puts "-nojar" in front of the arguments. Finally it builds MuseClientServer
 * through its String[] constructor by reflection, logging any failure as fatal.
 */
package muse.client;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

/** The class file for launching the Muse browser.
* Checks the version of Java and instantiates the browser client.
*                                                                    
* @see     muse.client.MuseClientServer
*/

public class Main
{
	/**
	 * Stays true unless JarCheck can be instantiated in launch.
	 */
	public static boolean jarMode = true;

	public static void main( String[] args )
	{
		launch(args);		
	}

    protected static void launch(String[] args )
    {
        // Lowercased so the "linux", "win" and "mac" prefix tests match.
        String os = System.getProperty("os.name").toLowerCase();
        String version = System.getProperty("java.version");

        muse.util.Log.setFatalDialog( true );
		muse.util.DebugLog.setErrorReporting( true );
        if( os.startsWith("linux") )
        {
            if( !version.startsWith("1.3.1") )
            {
                String comment = "You are NOT running a correct version of Java. \nYou are running version : "+version;
                comment += "\nYou must be running version : 1.3.1_01";
                System.out.println(comment);
            }
        }
        else if( os.startsWith("win") )
        {
            if( !version.startsWith("1.3.1_0") )
            {
                String comment = "You are NOT running a correct version of Java. \nYou are running version : "+version;
                comment += "\nYou must be running version : 1.3.1_01";
                System.out.println(comment);
            }
        }
        else if( os.startsWith("mac") )
        {
            // On mac, a 1.3.1 or 1.4. prefix is accepted; the non-short-circuit | gives the same
            // result as ||.
            if( !(version.startsWith("1.3.1") | version.startsWith("1.4.")) )
            {
                String comment = "You are NOT running a correct version of Java. \nYou are running version : "+version;
                comment += "\nYou must be running version : 1.3.1_01";
                System.out.println(comment);
            }
        }

		// E.g. home "/home/u" gives "/home/u/muse", with the config at
		// "/home/u/muse/client/browser.cfg".
		String userHome = new String(System.getProperty("user.home")+File.separator+"muse");
        muse.util.Log.configure( userHome+"/client/browser.cfg", "browser" );
		muse.util.DebugLog.loadConfig( userHome+"/client/browser.cfg" );

		Properties props = System.getProperties();
		
		// Fix to make sure user.dir always ends with \ or /
		String userDir = System.getProperty("user.dir");
		// E.g. "C:\muse" becomes "C:\muse\", so later concatenations such as userDir + app form
		// valid paths.
		if( !(userDir.endsWith("/") | userDir.endsWith("\\")) ) userDir = userDir + File.separator;
		props.put( "user.dir",userDir );
		
		muse.util.DebugLog.debugPrint("User Home Directory: "+System.getProperty("user.home"));
		muse.util.DebugLog.debugPrint("User Current Directory: "+System.getProperty("user.dir"));

		// if mac and bundled, point libraryFolder and media into the .app bundle
		if( os.startsWith("mac") ){
			String bundle = System.getProperty("bundle");
			if( bundle != null && bundle.equals("osx10.1") ){
				File userDirFile = new File( userDir );
				String app=null;
				// Exits with -1 if user.dir is not a directory, and below if no entry ends in
				// ".app"; the first such entry in list order is used.
				if( !userDirFile.isDirectory() ){
					System.out.println("Current directory is not a folder ["+ userDir +"] Please set user.dir appropriatly");
					System.exit(-1);
				}
				String files[] = userDirFile.list();
				for( int i = 0; i < files.length && app==null; ++i ){
					if( files[i].endsWith(".app") ) app=files[i];
				}
				if( app == null ){
					System.out.println("Cannot bundle directory in ["+userDir+"] Make sure a .app folder exists");
					System.exit( -1 );
				}
				// E.g. userDir "/Apps/" and "Muse.app" give
				// "/Apps/Muse.app/Contents/Resources/Java/lib".
				props.put("libraryFolder", userDir + app +"/Contents/Resources/Java/lib");
				props.put("media", userDir + app +"/Contents/Resources/Java/media/prod");
				System.out.println("libraryFolder="+System.getProperty("libraryFolder"));
				System.out.println("media="+System.getProperty("media"));
			}
		}

        // JarCheck can only be loaded when the browser is not running from a jar file
        try
        {
            // If the class cannot be loaded, the NoClassDefFoundError is swallowed and jarMode
            // stays true.
            JarCheck check = new JarCheck();
            jarMode = false;
			muse.util.DebugLog.debugPrint( "Main: Not running with a jar file!");

			// Shifts the arguments up by one, so ["-x"] becomes ["-nojar", "-x"].
			String args2[] = new String[args.length+1];
			args2[0] = "-nojar";
			for( int i = 1; i < args2.length; i++ ){
				args2[i] = args[i-1];
			}
			args = args2;
        }
        catch( NoClassDefFoundError err )
        {
        }

		Class client = null;
		try{
			client = Class.forName( "muse.client.MuseClientServer" );
		}
		catch( Exception e ){			
			muse.util.DebugLog.fatalWithException( "Unable to find main client class!  Exiting...", e );
			// Exits with status 2 when the client class cannot be found.
			System.exit( 2 );
		}
				
		Class[] parameters = new Class[1];
		parameters[0] = args.getClass();

		try{
			Constructor cons = client.getConstructor( parameters );

			// The array is wrapped in an Object[] so reflection passes it as the single String[]
			// argument instead of spreading its elements.
			Object[] parmArray = {(Object)args};
		
			Object clientObj = cons.newInstance( parmArray );
		}
		catch( InvocationTargetException e ){
			// Unwraps the exception thrown inside the constructor, so the real cause is logged;
			// launch then returns without exiting.
			muse.util.DebugLog.fatalWithException("Couldn't instantiate the client 1", e.getTargetException() );
		}
		catch( Exception e ){
			muse.util.DebugLog.fatalWithException("Couldn't instantiate the client 2",e );
		}
		catch( Error e ){
			// Errors such as linkage failures are caught too, so they are logged rather than
			// thrown.
			muse.util.DebugLog.fatalWithException("ERROR: Couldn't instantiate the client",e );
		}
	}


}
