/*
 * Renames files to lower case with spaces turned into underscores, optionally recursing into
 * subdirectories. The constructor sets every option flag first and only then hands each non-option
 * argument to processDirectory. processDirectory lists the directory and passes the entries to
 * scanDirectory. scanDirectory skips CVS entries and calls fixName on every other file and
 * directory. fixName returns the name the entry has after any rename, so recursion follows a
 * renamed directory under its new name.
 */
package muse.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;

/**
 * This class is used to convert filenames to lower case; spaces are replaced
 * by underscores.
 */
public class LowerCaseRenamer
{
    boolean recurse = false;
    boolean listOnly = false;
    boolean verbose= false;
    boolean interactive = false;
    BufferedReader input;

    /**
     * Flags are read in a first pass and directories processed in a second, so an option given
     * after a directory still applies to it. No arguments, -h, or any unknown option prints usage
     * and exits.
     */
    LowerCaseRenamer(String[] args)
    {
        input = new BufferedReader(new InputStreamReader(System.in));
        if (args.length==0)
            printUsage();
        for (int i = 0; i < args.length; i++)
        {
            if (args[i].startsWith("-"))
            {
                if (args[i].equals("-l"))
                    listOnly=true;
                else if (args[i].equals("-r"))
                    recurse=true;
                else if (args[i].equals("-v"))
                    verbose=true;
                else if (args[i].equals("-f"))
                    interactive=true;
                else if (args[i].equals("-v"))
                    verbose=true;
                else if (args[i].equals("-h"))
                    printUsage();
                else
                    printUsage();
            }
        }
        for (int i = 0; i < args.length; i++)
        {
            if (!args[i].startsWith("-"))
            {
               processDirectory(args[i]);
            }
        }
    }

    public static void main(String[] args)
    {
        new LowerCaseRenamer(args);
    }

    private void printUsage()
    {
        System.out.println("Usage: ToLower [options] <directory> ...");
        System.out.println("Changes file names to lowercase.");
        System.out.println("");
        System.out.println(" -l only list the file that are affected (does not rename the files)");
        System.out.println(" -r recurse into sub-directories");
        System.out.println(" -f not interactive");
        System.out.println(" -v explain what is being done");
        System.out.println(" -h display this help and exit");
        System.out.println("Note: CVS directories are ignored");
        // Exits with status 1 even when help was requested, so nothing after this call runs.
        System.exit(1);
    }

    private void processDirectory(String dir)
    {
        String path = dir;
        File f = new File(path);
        if (verbose)
            System.out.println("Scanning directory "+path);
        // f.list() returns null when the path is not a readable directory; scanDirectory then does
        // nothing.
        scanDirectory(path, f.list());
    }

    private boolean isCvsDirectory(String path, String name)
    {
        // Lower-casing first means "CVS", "cvs" and "Cvs" are all skipped, and scanDirectory
        // applies this to plain files as well as directories.
        if (name.toLowerCase().equals("cvs"))
        {
            if (verbose)
                System.out.println("SKIP "+path+File.separator+name);
            return true;
        }
        return false;
    }

    public void scanDirectory(String path, String[] entries)
    {
        if (entries != null)
        {
            for (int i = 0; i < entries.length; i++)
            {
                File f = new File(path + File.separator +entries[i]);
                if (f.isDirectory())
                {
                    if(!isCvsDirectory(path,f.getName()))
                    {
                        // recurse under the name the directory has after fixName
                        String name = fixName(path,f);
                        if (recurse)
                        {
                            // The user is asked only when neither -l nor -f is set; in list mode
                            // nothing was renamed, so the old name still exists. At end of input
                            // readLine gives null, the resulting exception is caught in confirm,
                            // and recursion is declined.
                            if (listOnly||interactive||confirm("Recurse into "+path+File.separator+name))
                            {
                                processDirectory(path+File.separator+name);
                            }
                        }
                    }
                }
                else // not a directory
                {
                    if(!isCvsDirectory(path,f.getName()))
                        fixName(path,f);
                }
            }
        }
    }
    /**
     * Returns the new name only when the rename really happened, otherwise the current name.
     * Example: "My Dir" becomes "my_dir"; if "my_dir" already exists in the same directory, the
     * rename is skipped and "My Dir" is returned.
     */
    private String fixName(String path,File f)
    {
        boolean notGoodName = false;
        boolean contiansSpaces = false;
        if (!f.getName().equals(f.getName().toLowerCase()))
            notGoodName = true;
        if (f.getName().indexOf(' ')!=-1)
            contiansSpaces = true;
        if (notGoodName||contiansSpaces)
        {
            if (verbose||listOnly)
                System.out.println("FIX  "+ path+File.separator+f.getName());
            if (!listOnly)
            {
                File newfile = new File(
                    path+File.separator+
                    f.getName().toLowerCase().replace(' ','_'));
                // Printed whenever a rename is attempted, even without -v and even if the rename
                // is then skipped or fails.
                System.out.println("Renaming "+path+File.separator+f.getName());
                if (!nameTaken(path, newfile.getName()) && f.renameTo(newfile))
                    return newfile.getName();
            }
        }
        else
        {
            if (verbose)
                System.out.println("OK   "+ path+File.separator+f.getName());
        }
        return f.getName();
    }

    private boolean nameTaken(String path, String name)
    {
        String[] names = new File(path).list();
        // Exact, case-sensitive match against the current listing; an unreadable directory gives
        // null and counts as free.
        return names != null && Arrays.asList(names).contains(name);
    }


    private boolean confirm(String msg)
    {
        try
        {
            System.out.print(msg+" (y/n) ");
            String answer = input.readLine();
            // Only answers starting with "y" or "Y" count as yes; any other answer or a read
            // failure gives false.
            if (answer.toLowerCase().startsWith("y"))
                return true;
        }
        catch (Exception _x)
        {
            return false;
        }
        return false;
    }
}
