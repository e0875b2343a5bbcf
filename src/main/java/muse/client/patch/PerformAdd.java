package muse.client.patch;

import java.io.File;
import java.util.Hashtable;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import muse.util.Log;
import muse.util.ZipArchiver;

public class PerformAdd implements PatchAction {
    private Downloader downloader;
    private ZipArchiver backupArchive;
    private ZipArchiver substituteArchive;
    private final String logTag = "patch";
    private Hashtable archives; // This is the archives for DMZ containers only.
    private String winsysRoot;

    public PerformAdd(Downloader downloader, ZipArchiver backupArchive, ZipArchiver substituteArchive, Hashtable archives, String winsysRoot) {
        this.downloader = downloader;
        this.backupArchive = backupArchive;
        this.substituteArchive = substituteArchive;
        this.archives = archives;
        this.winsysRoot = winsysRoot;
    }

    /**
     * performAction() adds the resource to its destination. A resource whose destination is DISK is backed up and
     * then added to the Substitution archive; any other destination names the DMZ archive the resource is compressed
     * into. "resource" refers to the file that is brought from the patch server. "destination" refers to the archive
     * "resource" will be added to, or DISK.
     *
     * @param fileType A single byte representing the type of the file we're patching.  It can be a file (1) or a directory (2).
     * @param argv An array of <code>StringBuffer</code>objects upon which the patching operation will be performed.
     * @return A byte code indicating the result of the operation.  Zero is success, non-zero is failure.
     */
    public byte performAction2(StringBuffer[] argv, byte fileType) {
        byte rv = 0;
        String resource = null;
        String dest = null;
        String backup = null;
        int target;
        Log.logInfoTagged(logTag, "PerformAdd - " + argv[2].toString());
        // States: 2 start, 7 request, 8 validate, 9 apply, 11 substitute, 13 done, 1 error.
        int state = 2;

        while (state != 13 && state != 1) {
            switch (state) {
                case 1:
                    Log.logWarningTagged(logTag, "PerformAdd:performAction(): CMND_ERROR");
                    break;
                case 2:
                    Log.logInfoTagged(logTag, "PerformAdd:performAction(): CMND_START");
                    state = 7;
                    break;
                case 7:
                    Log.logInfoTagged(logTag, "PerformAdd:performAction(): CMND_RESRC_REQ");
                    // We should have 4 arguments. The third is the resource we're trying to add, the fourth is
                    // its destination.
                    if (countArguments(argv) == 4) {
                        // The file needs to be downloaded from the server.
                        if (fileType == 1) {
                            resource = argv[2].toString();
                            dest = argv[3].toString(); // Saving for later...

                            rv = downloader.download(resource, 0L, 0.0F);
                            switch (rv) {
                                case 0:
                                    state = 8;
                                    break;
                                case 10:
                                    rv = 0;
                                    state = 13;
                                    break;
                                default:
                                    // Could not download the resource.
                                    state = 1;
                            } // download
                        } else // if file type
                            state = 8;
                    } // countArgs
                    else {
                        Log.logWarningTagged(logTag, "Wrong number of parameters for ADD/MKDIR command.");
                        for (int i = 0; i < argv.length; i++)
                            Log.logInfoTagged(logTag, i + " : " + argv[i].toString());
                        rv = 5;
                        state = 1;
                    }
                    break;
                case 8:
                    Log.logInfoTagged(logTag, "PerformAdd:performAction(): CMND_VALIDATE_RESRC");
                    // Make sure all of the needed directories are in place.
                    // If the target is a directory, make sure to add a dummy file at the end of the path, so that
                    // we still get the right directory created.
                    switch (fileType) {
                        case 1:
                            // Create the path to this file and ensure that we've got a place to put it.
                            resource = argv[2].toString();
                            if (!ZipArchiver.ensureParentDir(resource, true)) {
                                Log.logWarningTagged(logTag, "PerformAdd:performAction(): Could not create directories for " + resource);
                                rv = 7;
                                state = 1;
                            } else
                                state = 9;
                            break;
                        case 2:
                            // Just add the directory.
                            dest = argv[2].toString() + File.separator + "xyz_qrs";
                            // We can just steal the ensureParentDir and pretend this is a file to accomplish this.
                            if (!ZipArchiver.ensureParentDir(dest, true)) {
                                Log.logWarningTagged(logTag, "PerformAdd:performAction(): Could not create directories for " + resource);
                                rv = 7;
                                state = 1;
                            } else
                                state = 13;
                            break;
                        default:
                            Log.logWarningTagged(logTag, "PerformAdd:performAction(): Illegal file type specified for " + resource);
                            rv = 55;
                            state = 1;
                            break;
                    }
                    break;
                case 9:
                    Log.logInfoTagged(logTag, "PerformAdd:performAction(): CMND_APPLY_RESRC");
                    // fileType should never be directory here
                    if (fileType == 1) {
                        resource = argv[2].toString();
                        try {
                            if (dest == null) {
                                Log.logWarningTagged(logTag, "PerformAdd:performAction(): CMND_APPLY_RESRC - " + resource +
                                        " has NULL destination!");
                                rv = 7;
                                state = 1;
                            } else if (dest.equals("DISK")) { // If the destination is a disk.
                                backup = resource;
                                target = resource.indexOf("winsys");
                                if (target > -1) { // then need to replace the relative address, such as "/winsys", with the absolute address.
                                    backup = winsysRoot + resource.substring(target + "winsys".length() + 1); // + 1 is for the / in /winsys
                                }
                                if (!backupArchive.backupFile(backup)) {
                                    Log.logWarningTagged(logTag, "PerformAdd:performAction(): CMND_APPLY_RESRC - backup" +
                                            " of " + backup + " failed!");
                                    rv = 7;
                                    state = 1;
                                } else
                                    state = 11;
                            } else { // Otherwise the destination names a DMZ archive.
                                ZipArchiver currArchive = (ZipArchiver) archives.get(dest);
                                if (currArchive == null) { // need to set up a new archive hashtable entry.
                                    currArchive = new ZipArchiver(dest + ".dmz", false);
                                    archives.put(dest, currArchive);
                                }
                                ZipInputStream tmpZip = currArchive.openZipFile(downloader.getArchivePath());
                                ZipOutputStream destArchive = currArchive.getOutputArchive();
                                if (currArchive.compressZipEntry(tmpZip, resource, destArchive)) {
                                    rv = 0;
                                    state = 13;
                                } else {
                                    state = 1;
                                    rv = 7;
                                }
                            }
                        } catch (Exception ex) {
                            // If the file is being used by another process, then we need to substitute the file, but we
                            // don't need to add it to one of our archives.
                            if (ex.getMessage() != null && ex.getMessage().indexOf("used by another process") != -1)
                                state = 11;
                            else {
                                Log.logWarningTaggedException(logTag, "PerformAdd:performAction(): Exception occurred while applying resource.", ex);
                                state = 1;
                                rv = 7;
                            }
                        }
                    } else {
                        Log.logWarningTagged(logTag, "PerformAdd:performAction(): Only files may be applied in this case.");
                        rv = 55;
                        state = 1;
                    }
                    break;
                case 11:
                    Log.logInfoTagged(logTag, "PerformAdd:performAction(): CMND_SUBSTITUTE");
                    target = resource.indexOf("winsys");
                    if (target > -1) // Make it an absolute address
                        backup = winsysRoot + resource.substring(target + "winsys".length() + 1); // + 1 is for the / in /winsys
                    else
                        backup = resource;
                    try {
                        if (substituteArchive != null) {
                            ZipInputStream sourceFile = substituteArchive.openZipFile(downloader.getArchivePath());
                            ZipOutputStream subArchive = substituteArchive.getOutputArchive();
                            if (substituteArchive.compressZipEntry(sourceFile, backup, subArchive))
                                state = 13;
                            else {
                                Log.logWarningTagged(logTag, "PerformAdd:performAction(): " + backup +
                                        " could NOT not be added to substitution archive.");
                                state = 1;
                                rv = 7;
                            }
                        } else {
                            Log.logWarningTagged(logTag, "PerformAdd:PerformAction() - CMND_SUBSTITUTE: There is no Substitution archive." + backup + " NOT added.");
                            state = 13;
                        }
                    } catch (Exception ex) {
                        Log.logWarningTaggedException(logTag, "PerformAdd:performAction(): Exception occurred while substituting.", ex);
                        state = 1;
                        rv = 7;
                    }
                    break;
                case 13:
                    Log.logInfoTagged(logTag, "PerformAdd:performAction(): CMND_DONE");
                    break;
            }
        }
        if (rv == 0)
            Log.logInfoTagged(logTag, "PerformAdd:performAction(): " + backup + " has been successfully added.");
        return rv;
    }

    /**
     * A utility function to return the number of arguments in the rmap line.
     *
     * @param args The line we're looking at.
     * @return The number of arguments.
     */
    private int countArguments(StringBuffer[] args) {
        int i = 0;
        for (i = 0; i < args.length; i++)
            if (args[i].length() == 0)
                break;
        return i;
    }
}
