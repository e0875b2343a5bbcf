package muse.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
    Assorted functions that manipulate file names, or portions
    thereof.
*/
public class FileNames
{

// Public methods ---------------------------------------------------------

    /**
        Remove the file extension of the given file name. <CODE>stripExtension</CODE>
        is built on the premise that the first "." in the given file name precedes
        the extension.
        
        @param fileName The file name.
        @return The file name with the extension removed.
    */
    public static String stripExtension(final String fileName)
    {
        // Uses the first dot, so "data.tar.gz" gives "data" and ".profile" gives "".
        int extindex = fileName.indexOf(".");

        if (extindex == -1) {
            return fileName;
        }

        // return fileName with indicated extension removed
        return fileName.substring(0, extindex);
    }

    /**
        Remove the given prefix from the given filename.

        @param fileName The file name to remove the prefix from.
        @param prefix The prefix to remove.
        @return The file name with the given prefix removed.
    */
    public static String removePrefix(final String fileName, final String prefix)
    {
        String shortName=fileName;
        // The prefix may occur anywhere, and everything up to the end of its first occurrence is
        // dropped. "a/b/c.txt" with prefix "b/" gives "c.txt". An empty prefix leaves the name
        // unchanged.
        int dex=shortName.indexOf(prefix);

        if (dex!=-1) {
            shortName=shortName.substring(dex+prefix.length());
        }

        return shortName;
    }

    public static String normalizeSlashes(String filename) {
        return filename.replace('\\','/');
    }


/**
    Get the <I>base part</I> of the given (possibly relative) filename.
    This is everything after the last slash.
*/
    public static String getBaseName(String filename)
    {
        //* Convert all backslashes with forward slashes
        
        String baseFileName = filename.replace('\\', '/');
        // "dir\sub/file.txt" gives "file.txt"; a name ending in a slash gives "".
        if (baseFileName.indexOf("/") != -1) {
            int loc = baseFileName.lastIndexOf("/");
            baseFileName = baseFileName.substring(loc+1);
        }

     return baseFileName;
   }

/**
    Get the next file name in a sequence of numbered files.
    This method locates all files in the given directory that
    begin with the given prefix and end with the given suffix. It strips
    the prefix and the extension (via stripExtension()), and finds the highest
    number among the rest.  It then creates the next
    filename in the sequence, following the "prefix number" version
    of the highest file name.  The number will be 0-padded to a
    length of 4.  (Thus if the highest file name is "prefix0001",
    the method will return "prefix0002").
    
    @return A filename constructed using the prefix
            and suffix specified.
*/
    public static File nextNumberedFile(File directory, String prefix, String suffix) {
        // Starting at -1 makes the first file of an empty sequence number 0000.
        int highest = -1;

        // Files are listed from the given directory (the working directory if null), and the
        // returned File is placed in it.
        File dirFile = (directory == null ? new File("") : directory).getAbsoluteFile();
        File[] files = dirFile.listFiles();

        for (int i=0; i<files.length; i++) {
            String fn = files[i].getName();

            if (fn.startsWith(prefix) && fn.endsWith(suffix)) {
                // With prefix "run" and suffix ".log", "run0012.log" leaves "0012", read as 12.
                // Names whose middle part is not an integer are skipped by the catch.
                fn = stripExtension(fn.substring(prefix.length()));
                try {
                    int ival = Integer.valueOf(fn).intValue();
                    if (ival > highest) highest = ival;
                } catch (NumberFormatException e) {
                }
            }
        }
        String num = String.valueOf(highest + 1);
        // Pads to at least four digits; 10000 stays five digits rather than being cut.
        while (num.length() < 4)
            num = "0" + num;
        return new File(dirFile, prefix + num + suffix);
    }

    
    
    /**
        Try to open the given file name. First, the file name is considered a
        local file. If no such file exists, the file name is considered a resource
        name, which may
        be located inside of a jar archive. This method attempts to load the
        given resource with the class loader of FileNames.
        
        @param filename The file to open
    */
    
    /**
    Initialized on first use of openStream.    */
    static Class fileUtilClass;  //* Only used by this class

    public static InputStream openStream(String filename) {
        // Resource names use '/' as separator, so backslashes are converted before either lookup.
        filename = normalizeSlashes(filename);

        InputStream in = null;
        try {
            File file = new File(filename);

            // A local file wins over a resource of the same name.
            if (file.exists()) {
                in = new FileInputStream(file);
            } else  {
                // Resolved once by name; resources come through this class's class loader.
                if (fileUtilClass == null) {
                    fileUtilClass= classForName("muse.util.FileNames");
                }
                in = fileUtilClass.getClassLoader().getResourceAsStream(filename);
            }
        } catch (IOException e) {
            Log.logWarningException("File "+filename+" could not be loaded",e);
        }

        // Also covers a resource the class loader cannot find, for which getResourceAsStream
        // returns null. Callers must check for null.
        if (in == null) {
            Log.logWarning("File " + filename + " was not found");
        }

        return in;
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }    



}
