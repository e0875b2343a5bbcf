package muse.jni.utility;

import java.io.File;

import muse.util.DebugLog;
import muse.util.Log;

/**
This class wraps the Java Native Interface C code for miscellaneous utility functions.
*/
public final class Utility
{
	/**
	 * Shared by all instances; until a Utility is constructed, nativeEnabled is false, so
	 * getTime() falls back to currentTimeMillis.
	 */
	private static boolean initialized = false;
	private static boolean nativeEnabled;
	private static boolean libraryLoaded;

    /**
     * Ask the OS for the timer resolution.
     */
    public static native long natGetTimerResolution();

    /**
     * Ask the OS for the current time.
     */
    public static native long natGetTime();

	/**
		Constructor for utility.
	*/
	public Utility()
	{
		// The static getTime, getImageSize and saveImage depend on flags set here, so one instance
		// has to be built before they are used.
		if (! Utility.initialized)
		{
			// check to see if this is running under gcj
			String vm = System.getProperty("java.vm.name");
			if (vm.indexOf("gcj") != -1)
			{
				DebugLog.debugPrint("Utility: running under gcj...");
				Utility.initialized = true;
				Utility.nativeEnabled = true;
				Utility.libraryLoaded = false;
			}
			else
			{
				this.loadNativeLibrary();
			}
		}
	}

    /**
     * Ask the OS for the current time; falls back to milliseconds when native timing is disabled.
     */
    public static final long getTime()
    {
        // Divide time differences by getTimerResolution(); in the fallback the resolution is 1, so
        // the difference is already in milliseconds.
        if (Utility.nativeEnabled)
            return Utility.natGetTime();
        else
            return System.currentTimeMillis();
    }

    /**
     * Ask the OS for the timer resolution; 1 when native timing is disabled.
     */
    public static final long getTimerResolution()
    {
        if (Utility.nativeEnabled)
            return Utility.natGetTimerResolution();
        else
            return 1;
    }

	private static native void saveImageJPG(int imgX, int imgY, String filename, int[] buffer);
	private static native void saveImagePNG(int imgX, int imgY, String filename, int[] buffer);
	private static native boolean getImageSizeJPG(String jpgFileName, int[] imgSize);
	private static native boolean getImageSizePNG(String pngFileName, int[] imgSize);

	private void loadNativeLibrary()
	{
		// Setup variables based upon current operating system
		String soFile = null;
		String soCDFile = null;
		String curDir = null;

		System.getProperties();

		// Get base directory for absolute path.
		String userDir = System.getProperty("user.dir");
		if ((userDir.endsWith("/")) | (userDir.endsWith("\\")))
		{
			curDir = userDir;

		}
		else
		{
			curDir = userDir + File.separator;
		}

		this.libraryLoaded = true;

		// Manage Operating System specifics
		String osName = System.getProperty("os.name").toLowerCase();

		if (osName.startsWith("wind"))
		{
			// Only Windows uses native timing; Linux and Mac load the library just for the image
			// routines.
			this.nativeEnabled = true;
			// Build the soLib string for Windows
			soFile = new String(curDir + "muse/jni/utility/utility.dll");
			soCDFile = new String(curDir + "lib/utility.dll");
		}
		else if (osName.startsWith("lin"))
		{
			this.nativeEnabled = false;
			// Build the soLib string for Linux
			soFile = new String(curDir + "muse/jni/utility/libutility.so");
			soCDFile = new String(curDir + "lib/libutility.so");
		}
		else if (osName.startsWith("mac"))
		{
			this.nativeEnabled = false;
			soFile =new String(curDir + "muse/jni/utility/libutility_macosx.so");
			String libDir = System.getProperty("libraryFolder");
			soCDFile =new String(libDir + "/libutility_macosx.so");
		}
		else
		{
			DebugLog.fatalWithException("Utility[loadLib]: UNKNOWN OS = " + osName, new Throwable());
		}

		try
		{
			File cdFile = new File(soCDFile);

			if (cdFile.exists())
			{
				System.load(soCDFile);
			}
			else
			{
				System.load(soFile);
			}
		}
		catch (UnsatisfiedLinkError ule)
		{
			Log.logWarning("Unable to load the Utility native library.  Disabling Image routines");
			this.libraryLoaded = false;
			this.nativeEnabled = false;

		}
		// Marked initialized even when the load failed, so the load is not retried.
		Utility.initialized = true;
	}

	/**
		Screenshots to out put image.
	*/
	public static final void saveImage(int imgX, int imgY, String filename, int[] buffer)
	{
		// Gated on libraryLoaded rather than nativeEnabled, so image export works on Linux and Mac
		// but not under gcj. Extension matching is case-sensitive, so ".JPG" falls to the
		// unsupported branch.
		if (Utility.libraryLoaded)
		{
			if (filename.endsWith(".jpg"))
			{
				Utility.saveImageJPG(imgX, imgY, filename, buffer);
			}
			else if (filename.endsWith(".png"))
			{
				Utility.saveImagePNG(imgX, imgY, filename, buffer);
			}
			else
			{

				DebugLog.warn("Utility[saveImage]: Image export type not supported: " + filename);
			}
		}
		else
		{
			DebugLog.warnWithException("Utility[saveImage]: not supported since there is no native library loaded for Utility.java", new Throwable());
		}
	}

	/**
		Gets the width and height of the jpg or png file and saves them into imgSize.
	*/
	public final static boolean getImageSize(String imgName, int[] imgSize)
	{
		// Returns false when the extension is unsupported or no library is loaded; on those paths
		// imgSize is not written here.
		if (Utility.libraryLoaded)
		{
			// Check for the JPEG file
			if (imgName.endsWith(".jpg"))
			{
				return Utility.getImageSizeJPG(imgName, imgSize);
			}
			else if (imgName.endsWith(".png"))
			{
				return Utility.getImageSizePNG(imgName, imgSize);
			}
			else
			{
				DebugLog.warn("Utility[getImageSize]: Unsupported texture format - incorrect texture is: " + imgName);
			}
		}
		else
		{
			DebugLog.warnWithException("Utility[getImageSize]: not supported since there is no native library loaded for Utility.java", new Throwable());
		}

		return false;

	}

	/**
		main.  a test function.
	*/
	public static final void main(String argv[])
	{
		System.out.print("Utility:  starting...");

		// Constructing an instance triggers the library load.
		new Utility();

		System.out.print("Utility: done.");
	}


};
