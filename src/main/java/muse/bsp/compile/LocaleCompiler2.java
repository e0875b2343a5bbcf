/*
 * Command-line entry for locale compilation. main checks the first argument and exits early on a
 * missing argument, a help flag or a wrong extension. The constructor reads the named file into an
 * AssemblerContext, then passes that context and the remaining arguments to LocaleCompiler.
 */
package muse.bsp.compile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import muse.editor.assembler.model.AssemblerContext;
import muse.util.DebugLog;
import muse.util.Log;

/** class LocaleCompiler2 main wrapper for LocaleCompiler. */
public class LocaleCompiler2 {
	public LocaleCompiler2(String[] s) {
		// inform subsystems to put errors and warnings in a log file...
		Log.setEchoToConsole(true);
		// Logging is set up first so that the file checks below are recorded.
		Log.setDefaultStream(LocaleCompiler.logName);
		// The first argument is the locale file; the rest go to the compiler. This needs at least
		// one argument, which main checks. For example, "a.lc2 -x -y" gives other = {"-x","-y"}.
		String[] other = new String[s.length-1];
		System.arraycopy(s,1, other, 0, other.length);
		File file = new File(s[0]);
		// check for legal file
		if (!file.exists()) {
			Log.logWarning("The Locale file \"" + file + "\" does not exist.  Exiting...");
			DebugLog.printLine("The Locale file \"" + file + "\" does not exist.  Exiting...");
			// Exit codes: -2 for a missing file, -1 for a read failure, 1 for bad usage, 0 after
			// help.
			System.exit(-2);
		}
		AssemblerContext ac = new AssemblerContext();
		// read the locale file into the assembler
		try (BufferedReader reader = new BufferedReader(new FileReader(file), 5000)) {
			ac.read(reader);
		} catch (Exception e) {
			Log.logWarningException("Error reading locale file: ",e);
			DebugLog.printLine("Error reading locale file: "+e);
			System.exit(-1);
		}
		// This runs only after a successful read, because each failure path above exits.
		LocaleCompiler lc = new LocaleCompiler(ac,other,s[0]);
		lc.compile(ac);
	}
	public static void main(String[] s) {
		if (s.length < 1) {
			LocaleCompiler.printUsage();
			System.exit(1);
		}
		if ((s[0].equals("/h") | s[0].equals("-h") | s[0].equals("-help")
				| s[0].equals("-?") | s[0].equals("--h") | s[0].equals("--help"))) {
			LocaleCompiler.printUsage();
			System.exit(0);
		}
		if (!s[0].endsWith(".lc2")) {
			DebugLog.printLine("The Locale file specified must end with '.lc2'\nExiting...\n ");
			System.exit(1);
		}
		new LocaleCompiler2(s);
	}
}
