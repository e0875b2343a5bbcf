/*
 * Covers file checksums, a case-insensitive name lookup over a directory tree, name filters,
 * numbered file names, opening streams from disk or the class path, VersionTag comparison and
 * serialization, and ZipArchiver archives. Each test uses its own files under the temp directory.
 */
package muse.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The file checksums and look-ups the patcher and skin tools use, and client version checks. */
class FileToolsTest {

    @TempDir
    Path dir;

    @Test
    void fileCrcIsTheCrc32OfTheWholeFile() throws Exception {
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) {
            // i times 31 cast to a byte gives a varied, repeatable pattern.
            data[i] = (byte) (i * 31);
        }
        Path f = dir.resolve("data.bin");
        Files.write(f, data);
        CRC32 expected = new CRC32();
        expected.update(data);
        // computeCrc must equal java.util.zip.CRC32 over all 5000 bytes.
        assertEquals(expected.getValue(), new FileCrc().computeCrc(f.toString()));
    }

    @Test
    void fileLookupFindsSkinsByNameInAnyCase() throws Exception {
        Files.createDirectories(dir.resolve("skins/zombie"));
        Files.writeString(dir.resolve("skins/zombie/Walker.dma"), "x");
        Files.writeString(dir.resolve("skins/zombie/walker.txt"), "x");
        FileLookup lookup = new FileLookup();
        FileNameFilter filter = new FileNameFilter();
        filter.addSuffix(".dma");
        // Only names that pass the .dma filter are indexed.
        lookup.addTree(dir.toString(), filter);
        // The lookup matches Walker.dma in any case and returns that file's directory joined with
        // the name as requested. With "x/WALKER.DMA" the requested string is also appended
        // unchanged.
        assertEquals(dir.resolve("skins/zombie") + "/walker.dma", lookup.find("walker.dma"));
        assertEquals(dir.resolve("skins/zombie") + "/x/WALKER.DMA", lookup.find("x/WALKER.DMA"));
        // walker.txt was excluded by the suffix filter, so it is not found.
        assertNull(lookup.find("walker.txt"));
    }

    @Test
    void nameFilterMatchesThePatternsAsGivenWhenCaseSensitive() {
        FileNameFilter filter = new FileNameFilter();
        filter.addSuffix(".dma");
        filter.addPrefix("Walker");
        filter.setCaseSensitive(true);
        assertTrue(filter.acceptName("Walker.dma"));
        // With case sensitivity on, ".DMA" does not match the ".dma" suffix.
        assertFalse(filter.acceptName("Walker.DMA"));
        filter.setCaseSensitive(false);
        assertTrue(filter.acceptName("WALKER.Dma"));
    }

    @Test
    void nextNumberedFileCountsOnInTheGivenDirectory() throws Exception {
        Files.writeString(dir.resolve("snapshot0003.bmp"), "x");
        // With snapshot0003.bmp present, the next name is number 0004, padded to four digits.
        assertEquals(dir.resolve("snapshot0004.bmp").toFile(), FileNames.nextNumberedFile(dir.toFile(), "snapshot", ".bmp"));
    }

    @Test
    void openStreamReadsLocalFilesThenClassPathResources() throws Exception {
        Path local = dir.resolve("local.txt");
        Files.writeString(local, "on disk");
        try (java.io.InputStream in = FileNames.openStream(local.toString())) {
            assertEquals("on disk", new String(in.readAllBytes()));
        }
        // Not a file on disk, so the name is found as a class path resource, written here with
        // backslash separators.
        try (java.io.InputStream in = FileNames.openStream("muse\\util\\profiler\\profile.csv")) {
            assertTrue(new String(in.readAllBytes()).startsWith("name,number,3D card"));
        }
        // A missing file that is not a resource either gives null.
        assertNull(FileNames.openStream(dir.resolve("none.txt").toString()));
    }

    @Test
    void versionTagsCompareFieldByFieldAndSurviveTheWire() throws Exception {
        VersionTag v = new VersionTag("client", "1.9.10");
        // Fields compare as numbers, so 9 is less than 10 and 1.9.10 is less than 1.10.1, although
        // it is greater in string order.
        assertTrue(v.isLessThan2(new VersionTag("client", "1.10.1")));
        assertTrue(v.isGreaterThan2(new VersionTag("client", "1.9.9")));
        assertTrue(v.isEqual2(new VersionTag("client", "1.9.10")));
        // A field of 128 makes the comparison throw.
        assertThrows(Exception.class, () -> v.isGreaterThan2(new VersionTag("client", "1.9.128")));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Writing and reading both use version byte 1.
        v.writeTo(new DataOutputStream(bytes), (byte) 1);
        VersionTag read = new VersionTag().readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), (byte) 1);
        assertEquals("client", read.getIdentifier());
        assertTrue(v.isEqual2(read));
    }

    @Test
    void rollbackArchiveOpenedAgainKeepsItsEarlierEntries() throws Exception {
        Path zip = dir.resolve("rollback.zip");
        Path a = dir.resolve("a.txt");
        Path b = dir.resolve("b.txt");
        Files.writeString(a, "first");
        Files.writeString(b, "second");
        // Two separate archiver runs on the same zip path; the archive must end with both entries.
        ZipArchiver run1 = new ZipArchiver(null, false, zip.toString(), true);
        assertTrue(run1.backupFile(a.toString()));
        run1.closeArchives();
        ZipArchiver run2 = new ZipArchiver(null, false, zip.toString(), true);
        assertTrue(run2.backupFile(b.toString()));
        run2.closeArchives();
        try (ZipFile archive = new ZipFile(zip.toFile())) {
            assertEquals(2, archive.size());
            // Entries are named by the full path given to backupFile.
            assertEquals("first", new String(archive.getInputStream(archive.getEntry(a.toString())).readAllBytes()));
            assertEquals("second", new String(archive.getInputStream(archive.getEntry(b.toString())).readAllBytes()));
        }
    }

    @Test
    void compressStreamWritesAnArchiveAZipFileCanOpen() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The archive goes to an in-memory stream; once saved to disk, ZipFile must open it and
        // find a.txt.
        assertTrue(new ZipArchiver().compressStream(new ByteArrayInputStream("data".getBytes()), "a.txt", out));
        Path zip = Files.write(dir.resolve("one.zip"), out.toByteArray());
        try (ZipFile archive = new ZipFile(zip.toFile())) {
            assertEquals("data", new String(archive.getInputStream(archive.getEntry("a.txt")).readAllBytes()));
        }
    }
}
