package muse.jni.systeminfo;

import java.io.File;

import muse.util.DebugLog;

/**
* This class provides various system information. 
* <br><br>
* SystemInfo.java requires a JNI implemented DLL.
*/

public class SystemInfo {
	/**
	 * Lazily created singleton. Every static getter except getOSName creates it on first use, and
	 * that loads the native library and caches drive, CD-ROM and graphics mode data.
	 */
	private static SystemInfo  instance= null;
	/**
	 * These three arrays are read once in the constructor. Their getters return the same cached
	 * arrays to every caller, so later hardware changes are not seen.
	 */
	private static int[][]     graphicsModes= null;
	private static String[]    harddrives = null;
	private static String[]    cdRomNames = null;

	/**
	* Returns the windows directory.
	*/
	private final native String natGetWindowsDirectory();
	
	/**
	* Returns the system directory.
	*/
	private final native String natGetSystemDirectory();

	/** 
	* Returns the available space on a drive.
	* @param drive name of the drive.  
	*/
	private final native float GetAvailableDriveSpace(String drive);

	/** 
	* Returns the total space on a drive.
	* @param drive name of the drive.  
	*/
	private final native float GetTotalDriveSpace(String drive);

	/**
	* Loads the C++ GetHarddrives method
	*/
	private final native String[] GetHarddrives();
	
	/**
	* Loads the C++ GetOSVersion method
	*/
	private final native String GetOSVersion();
	
	/**
	* Loads the C++ GetPhysicalMemory method
	*/
	private final native int GetPhysicalMemory();

	/**
	* Loads the C++ GetVertexShaderVersionMajor method
	*/
	private final native int GetVertexShaderVersionMajor();
	
	/**
	* Loads the C++ GetVertexShaderVersionMinor method
	*/
	private final native int GetVertexShaderVersionMinor();
	
	/**
	* Loads the C++ GetPixelShaderVersionMajor method
	*/
	private final native int GetPixelShaderVersionMajor();
	
	/**
	* Loads the C++ GetPixelShaderVersionMinor method
	*/
	private final native int GetPixelShaderVersionMinor();

	/**
	* Loads the C++ GetMaxVertexShaderInstructions method
	*/
	private final native int GetMaxVertexShaderInstructions();
	
	/**
	* Loads the C++ GetMaxPixelShaderInstructions method
	*/
	private final native int GetMaxPixelShaderInstructions();

	/**
	* Loads the C++ GetAvailablePageFileSize method
	*/
	private final native int GetAvailablePageFileSize();

	/**
	* Loads the C++ GetSupportedGraphicsModes method
	*/
	private final native int[][] GetSupportedGraphicsModes();
	
	/**
	* Loads the C++ TotalVideoCardMemory method
	*/
	private final native int TotalVideoCardMemory();

	/**
	* Loads the C++ Has3DHardwareAcceleration
	*/
	private final native boolean Has3DHardwareAcceleration();
	
	/**
	* Loads the C++ DirectXInstalled
	*/
	private final native boolean DirectXInstalled();

	/**
	* Loads the C++ ValueKey method
	*/
	private final native String ValueKey(String key, String valueKey);
	
	/**
	* Loads the C++ CdRomNames method
	*/
	private final native String[] CdRomNames();
	
	/**
	* Loads the C++ HasMMX method
	*/
	private final native boolean HasMMX();
	
	/**
	* Loads the C++ ExistsKey method
	*/
	private final native boolean ExistsKey(String key);
	
	/**
	* Loads the C++ GetCpuModel method
	*/
	private final native int natGetCpuModel();
	
	/**
	* Loads the C++ GetCpuStepping method
	*/
	private final native int natGetCpuStepping();
	
	/**
	* Loads the C++ CpuVendor method
	*/
	private final native String GetCpuVendor();
	
	/**
	* Loads the C++ GetCpuFamily method
	*/
	private final native int natGetCpuFamily();

	/**
	* Loads the C++ GetCpuSpeed method
	*/
	private final native int  GetCpuSpeed();

	/**
	* Loads the C++ GetCpuName method
	*/
	private final native String GetCpuName();

	/**
	* Loads the C++ Initialize method
	*/
	private final native void initializeInfo();
	
	/**
	* Creates a new SystemInfo.
	*/
	private SystemInfo() {
		// Getters test instance after calling the constructor, so it is assigned before loading. A
		// second construction returns here without loading anything.
		if (instance != null)
			return;

		instance = this;

		// When the VM name contains gcj, no library is loaded, but the native calls below still
		// run.
		if(System.getProperty("java.vm.name").indexOf("gcj") != -1) {
			DebugLog.debugPrint("SystemInfo: running under gcj...");
		}
		else {
			String loadString = null;

			try {
				String osName = System.getProperty("os.name").toLowerCase();
				// The library is chosen by os.name prefix (win, lin, mac). Paths are built from
				// user.dir, and on mac from the libraryFolder property first.
				if(osName.startsWith("win")) {
					// If /lib/SystemInfo.dll exists, use it. Otherwise, use /muse/jni/....
					loadString = System.getProperty("user.dir") + "/lib/SystemInfo.dll";
					// A packaged copy under lib takes precedence. The source-tree path used
					// otherwise is not checked for existence.
					if(new File(loadString).exists())
						DebugLog.debugPrint("SystemInfo: Loading Package library: " + loadString);
					else {
						loadString = System.getProperty("user.dir") + "/muse/jni/systeminfo/win32/SystemInfo.dll";
						DebugLog.debugPrint("SystemInfo: Loading DVL library: " + loadString);
					}
				}
				else if(osName.startsWith("lin")) {
					loadString = System.getProperty("user.dir") + "/muse/jni/systeminfo/x11/libSysInfo.so";
				}
				else if(osName.startsWith("mac")) {
					// Try the library folder first, then the local folders
					loadString = System.getProperty("libraryFolder") + "/libSysInfo_macosx.so";
					// Mac tries three locations in order. The last one is used without an
					// existence check.
					if(!new File(loadString).exists()) {
						loadString = System.getProperty("user.dir") + "/macosx/libSysInfo_macosx.so";
						if(!new File(loadString).exists()) {
							loadString = System.getProperty("user.dir") + "/muse/jni/systeminfo/macosx/libSysInfo_macosx.so";
						}
					}
				}
				else {
					// For any other OS, loadString is still null when System.load runs, and the
					// catch blocks report it.
					DebugLog.fatal("SystemInfo: attempting to load a Win32 library on non-Win32 OS.");
				}
				
				// System.load takes a full file path rather than a library name, which is why each
				// branch builds one.
				System.load(loadString);
				DebugLog.debugPrint("SystemInfo: Loaded DLL: " + loadString);
			}
			catch(Error e) {
				// Error is not a subclass of Exception, so link failures such as
				// UnsatisfiedLinkError need their own catch.
				DebugLog.fatalWithException("Could not load the DLL " + loadString, e);
			}
			catch(Exception e) {
				DebugLog.fatalWithException("Could not load the DLL " + loadString, e);
			}
		}

		// Called once per construction, before the cached arrays are read.
		initializeInfo();
		
		graphicsModes= GetSupportedGraphicsModes();		
		harddrives = GetHarddrives();
		cdRomNames = CdRomNames();
	}

	/**
	* Main method used to test object.
	*/
	static public void main(String[] args) {

		try {
			// A mac run prints a reduced set of fields and skips the drive and CD-ROM listing.
			if(!getOSName().toLowerCase().startsWith("mac")) {
				DebugLog.printLine("CPU Vendor               : " + getCpuVendor());
				DebugLog.printLine("CPU Name                 : " + getCpuName());
				DebugLog.printLine("CPU Family               : " + getCpuFamily());
				DebugLog.printLine("CPU Model                : " + getCpuModel());
				DebugLog.printLine("CPU Stepping             : " + getCpuStepping());
				DebugLog.printLine("MMX Extensions           : " + hasMMX());
				DebugLog.printLine("CPU Speed                : " + getCpuSpeed() + " MHz");
				DebugLog.printLine("DirectX Installed        : " + directXInstalled());
				DebugLog.printLine("DirectX Version          : " + directXVersionString());
				DebugLog.printLine("DirectX Version (Major)  : " + directXVersionMajor());
				DebugLog.printLine("has3DHardwareAcceration  : " + has3DHardwareAcceleration());
				DebugLog.printLine("Video Memory             : " + totalVideoCardMemory() + " MB");
				DebugLog.printLine("OS Name                  : " + getOSName());
				DebugLog.printLine("OS Version               : " + getOSVersion());
				DebugLog.printLine("Physical Memory          : " + getPhysicalMemory() + " MB");
				DebugLog.printLine("Page File Size           : " + getAvailablePageFileSize() + " MB");
				DebugLog.printLine("Windows Directory        : " + getWindowsDirectory());
				DebugLog.printLine("System Directory         : " + getSystemDirectory());
				DebugLog.printLine("Vertex Shader Version    : " + getVertexShaderVersionMajor() + "." + getVertexShaderVersionMinor());
				DebugLog.printLine("Pixel Shader Version     : " + getPixelShaderVersionMajor() + "." + getPixelShaderVersionMinor());
			}
			else {
				DebugLog.printLine("CPU Vendor               : " + getCpuVendor());
				DebugLog.printLine("CPU Name                 : " + getCpuName());
				DebugLog.printLine("CPU Speed                : " + getCpuSpeed() + " MHz");
				DebugLog.printLine("has3DHardwareAcceration  : " + has3DHardwareAcceleration());
				DebugLog.printLine("Video Memory             : " + totalVideoCardMemory() + " MB");
				DebugLog.printLine("OS Name                  : " + getOSName());
				DebugLog.printLine("OS Version               : " + getOSVersion());
				DebugLog.printLine("Physical Memory          : " + getPhysicalMemory() + " MB");
			}
			
			if(!getOSName().toLowerCase().startsWith("mac")) {
				DebugLog.printLine("\nDrive Info");
				String[] hd= getHarddrives();
								
				if (hd != null) {
					for (int i= 0; i < hd.length; i++)
						DebugLog.printLine("Fixed Drive: " + hd[i] + 
									" Total Space: " + getTotalDriveSpace(hd[i]) + " MB" +
									"  Free Space: " + getAvailableDriveSpace(hd[i]) + " MB");
				}
				else
					DebugLog.printLine("Harddrives : null");
					
				String[] cd= cdRomNames();
				
				if (cd != null) {
					for (int i= 0; i < cd.length; i++) 
						DebugLog.printLine("CDROM Drive: " + cd[i]);
				}
				else
					DebugLog.printLine("No CDROM drives present");
			}
					
			int[][] modes= getSupportedGraphicsModes();
			
			if (modes != null) {
				DebugLog.printLine("\nSupported Graphics Modes:");
				
				for (int i= 0; i < modes.length; i++) {
					// Each row is read as width, height, color bits and refresh rate, so it must
					// have at least four entries.
					DebugLog.printLine(modes[i][0] + " x " + modes[i][1] + 
									   "   Color: " + modes[i][2] + " bits" +
									   "   Refresh: " + modes[i][3]);
				}
			}
			else
				DebugLog.printLine("\nSupported Graphics Modes : null");
				
			}
			
		catch (RuntimeException e) {
			DebugLog.printLine("RuntimeException: " + e.getMessage());
		}
		
		catch (Exception e) {
			DebugLog.printLine("Exception: " + e.getMessage());
		}
	}

	/**
	* Returns the speed of the CPU in Mhz.
	*/
	static public final int getCpuSpeed() {
		// Example of the non-mac scaling: a native value of 2993 gives 2993 * 1.01 = 3022.93,
		// which the int cast truncates to 3022.
		if (instance == null) 
			new SystemInfo();

		// Outside mac the reported speed is scaled by 1.01.
		if(!System.getProperty("os.name").toLowerCase().startsWith("mac"))
			return (int)(instance.GetCpuSpeed() * 1.01f);
		else
			return instance.GetCpuSpeed();

	}

	/**
	* Returns the make of the CPU
	*/
	static public final String getCpuName() {
		if (instance == null) 
			new SystemInfo();

		return instance.GetCpuName();
	}

	/**
	* Returns the vendor of the CPU
	*/
	static public final String getCpuVendor() {
		if (instance == null) 
			new SystemInfo();

		return instance.GetCpuVendor();
	}

	/**
	* Returns the major vertex shader version number.
	*/
	static public final int getVertexShaderVersionMajor() {
		if (instance == null)
			new SystemInfo();

		return instance.GetVertexShaderVersionMajor();
	}
	
	/**
	* Returns the minor vertex shader version number.
	*/
	static public final int getVertexShaderVersionMinor() {
		if (instance == null)
			new SystemInfo();

		return instance.GetVertexShaderVersionMinor();
	}
	
	/**
	* Returns the major pixel shader version number.
	*/
	static public final int getPixelShaderVersionMajor() {
		if (instance == null)
			new SystemInfo();

		return instance.GetPixelShaderVersionMajor();
	}
	
	/**
	* Returns the minor pixel shader version number.
	*/
	static public final int getPixelShaderVersionMinor() {
		if (instance == null)
			new SystemInfo();

		return instance.GetPixelShaderVersionMinor();
	}

	/**
	* Returns the cpu family.
	*/
	static public final int getCpuFamily() {
		if (instance == null) 
			new SystemInfo();

		return instance.natGetCpuFamily();
	}

	/**
	* Returns the cpu model.
	*/
	static public final int getCpuModel() {
		if (instance == null) 
			new SystemInfo();

		return instance.natGetCpuModel();
	}

	/**
	* Returns the cpu stepping.
	*/
	static public final int getCpuStepping() {
		if (instance == null) 
			new SystemInfo();
		return instance.natGetCpuStepping();
	}

	/**
	* Checks if the CPU supports MMX extensions
	*/
	static public final boolean hasMMX() {
		if (instance == null) 
			new SystemInfo();

		return instance.HasMMX();
	}

	/**
	* Checks if given key exists in the registry.
	* @param key the name of key to check. 
	*/
	static public final boolean existsKey(String key) {
		if (instance == null) 
			new SystemInfo();

		return instance.ExistsKey(key);
	}

	/**
	* Returns the string value for given key.
	* @param key the key in the registry   
	*/
	static public final String valueKey(String key, String valueKey) {
		if (instance == null) 
			new SystemInfo();

		return instance.ValueKey(key, valueKey);
	}
	
	/**
	* Returns a string array containing the CdRom names.
	*/
	static public final String[] cdRomNames() {
		if (instance == null) 
			new SystemInfo();

		// Returns the array cached at construction, not a fresh native query.
		return cdRomNames;
	}

	/**
	* Returns true if a 3D hardware accelerator is present.
	*/
	static public final boolean has3DHardwareAcceleration() {
		if (instance == null) 
			new SystemInfo();
		
		return instance.Has3DHardwareAcceleration();
	}

	/**
	* Returns true if DirectX is installed.
	*/
	static public final boolean directXInstalled() {
		if (instance == null) 
			new SystemInfo();
		
		return instance.DirectXInstalled();
	}

	/**
	* Returns the directX version string.
	*/
	static public final String directXVersionString() {
		if(instance == null) 
			new SystemInfo();
		
		// Returns null without reading the registry when DirectX is not reported as installed;
		// directXVersionMajor treats null as 0.
		if(instance.DirectXInstalled() == false)
			return null;

		String sVersion = instance.ValueKey("HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/DirectX",
											  "Version");
	
		// Falls back to InstalledVersion when Version is absent. The result can still be null.
		if(sVersion == null) {
			sVersion = instance.ValueKey("HKEY_LOCAL_MACHINE/SOFTWARE/Microsoft/DirectX",
										   "InstalledVersion");
		}

		return sVersion;										   
	}
	
	/**
	* Returns the highest major DirectX version
	*/
	static public final int directXVersionMajor() {
		if (instance == null) 
			new SystemInfo();
		
		int iMajorVersion= 0;
		// Example: "4.09.00.0904" has its first dot at index 1 and the next at 4, so "09" parses
		// to 9. A leading '3' gives 3, and any other leading character gives 0.
		String dxStr = directXVersionString();
		
		// return 0 for major version if no Dx installed
		if(dxStr==null)
			iMajorVersion = 0;
		else if(dxStr.charAt(0) == '3')		   
			iMajorVersion = 3;
		else if(dxStr.charAt(0) == '4') {	
			// parse dx version 4.07.00.0701 -> 7
			int idx= dxStr.indexOf('.');
	
			if(idx > -1) {
				try {
					// With no second dot, indexOf returns -1 and substring throws. The catch turns
					// that, or a non-numeric part, into 0.
					iMajorVersion = Integer.parseInt(dxStr.substring(idx+1, dxStr.indexOf('.', idx+1)));
				} catch (Exception e) {
					DebugLog.debugPrint("SystemInfo.directXVersionMajor: dxStr= "+dxStr+": Format exception");
					iMajorVersion = 0;
				}
			}
		}
		
		return iMajorVersion;
	}

	/**
	* Returns the current supported graphics modes 2D array {{width, height, colorbits, refreshrate}{...}}
	*/
	static public final int[][] getSupportedGraphicsModes() {
		if (instance == null) 
			new SystemInfo();

		// Cached at construction; rows are {width, height, colorbits, refreshrate}.
		return graphicsModes;
	}

	/**
	* Returns the total video card memory in megs
	*/
	static public final int totalVideoCardMemory() {
		if (instance == null)
			new SystemInfo();

		return instance.TotalVideoCardMemory();
	}

	/**
	* Returns the OS name.
	*/
	static public final String getOSName() {
		// Reads only the system property and never creates the instance or loads the library.
		return System.getProperty("os.name");
	}

	/**
	* Returns the OS version.
	*/
	static public final String getOSVersion() {
		// On mac the version comes from os.version, and the native library is not loaded for this
		// call.
		if(getOSName().toLowerCase().startsWith("mac")) {
			return System.getProperty("os.version");
		}

		if (instance == null)
			new SystemInfo();

		return instance.GetOSVersion();
	}

	/**
	* Returns the physical memory.
	*/
	static public final int getPhysicalMemory() {
		if (instance == null)
			new SystemInfo();
			
		return instance.GetPhysicalMemory();
	}
	
	/**
	* Returns the amount of available page file space.
	*/
	static public final int getAvailablePageFileSize() {
		if (instance == null)
			new SystemInfo();
			
		return instance.GetAvailablePageFileSize();
	}

	/**
	* Returns an array of the available harddrives.
	*/
	static public final String[] getHarddrives() {
		if (instance == null)
			new SystemInfo();
		
		// Cached at construction, not re-queried.
		return harddrives;
	}

	/**
	 * drive is expected to be a name from getHarddrives; main prints the result as MB.
	 */
	static public final float getTotalDriveSpace(String drive) {
		if (instance == null)
			new SystemInfo();

		return instance.GetTotalDriveSpace(drive);
	}

	static public final float getAvailableDriveSpace(String drive) {
		if (instance == null)
			new SystemInfo();

		return instance.GetAvailableDriveSpace(drive);
	}
	
	/** 
	* Returns the system directory.
	*/
	static public final String getSystemDirectory() {
		if (instance == null)
			new SystemInfo();

		return instance.natGetSystemDirectory();
	}
	
	/**
	* Returns the windows directory.
	*/
	static public final String getWindowsDirectory() {
		if (instance == null)
			new SystemInfo();
		
		return instance.natGetWindowsDirectory();	
	}
	
	/**
	* Returns the maximum number of vertex shader instructions.
	*/
	static public final int getMaxVertexShaderInstructions() {
		if (instance == null)
			new SystemInfo();

		return instance.GetMaxVertexShaderInstructions();
	}

	/**
	* Returns the maximum number of pixel shader instructions.
	*/
	static public final int getMaxPixelShaderInstructions() {
		if (instance == null)
			new SystemInfo();

		return instance.GetMaxPixelShaderInstructions();
	}	
}
