package muse.util.localeio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import muse.locale.Cell;
import muse.locale.LocaleData;
import muse.util.DebugLog;
import muse.util.MediaLocation;

/**
 * LocaleCellIO puts locale and cell geometry files on the disk.
 */

public class LocaleCellIO
{
    /**
     * Take a fully-formed LocaleData object and save it to disk.
     *
     * @param locale the LocaleData object to save.
     * @param writeCellGeometry Will write all the cell geometry if this flag
     *                is true.
     * @throws IOException if there's any problems writing the file.
     */

    public void saveLocale(LocaleData locale, boolean writeCellGeometry)
            throws IOException
    {
        int localeID = locale.localeID;

        File localeid_dmg = new File(MediaLocation.getMediaDir() 
            + "/locales/" + localeID);
        // Creates locales/<id> so the streams below can open their files. The result is ignored,
        // so a failure surfaces as an IOException when the stream is opened.
        localeid_dmg.mkdirs();

        // this is the locale data.
        FileOutputStream localeStream =
            new FileOutputStream(MediaLocation.getMediaDir() 
                + "/locales/" + localeID + "/" + localeID + ".dmg");
        DataOutputStream localeOut = new DataOutputStream(
                new GZIPOutputStream(new BufferedOutputStream(localeStream)));
        locale.write(localeOut);
        // Closing the outer stream writes the GZIP trailer and flushes the buffer. Without it the
        // file on disk is truncated.
        localeOut.close();
        localeStream.close();

        // if called for, this is the cell data
        if (writeCellGeometry)
        {
            Cell[] cellList = locale.cellList;

            String prefix = MediaLocation.getMediaDir() + "/locales/" 
                + localeID + "/c";

            // Cell files are named by array position, so cell 3 of locale 12 goes to
            // <media>/locales/12/c3.dmg. loadCells reads them back by the same index, so cellList
            // order must match between save and load.
            for (int i = 0; i < cellList.length; i++)
            {
                File fil = new File(prefix + i + ".dmg");
                FileOutputStream fos = new FileOutputStream(fil);
                DataOutputStream dos = new DataOutputStream(
                        new GZIPOutputStream(new BufferedOutputStream(fos,
                                1000)));
                cellList[i].write(dos);
                dos.close();
                fos.close();
            }
        }
    }

    /**
     * Load up locale geometry data from the disk.  The cell data can
     * be loaded, too.
     *
     * @param localeID the ID of the locale to load from the disk.
     * @param loadCellData should the geometry save files for the cells
     *                be loaded?
     * @return the loaded LocaleData, or null if it couldn't be loaded.
     * @throws IOException if a file can't be read.
     */

    public LocaleData loadLocale(int localeID, boolean loadCellData)
        throws IOException
    {
        String dataFile =  MediaLocation.getMediaDir() + "/locales/"
            + localeID + "/" + localeID + ".dmg";

        File file = new File(dataFile);
        // A missing locale file is not an error. It logs a warning with a stack trace, prepares
        // the directory for a later save and returns null.
        if (!file.exists() )
        {
            DebugLog.warnWithException("Locale Geometry info \"" + dataFile
                + "\" not found.", new Throwable());
            // Create the directory so we'll be ready to save into it later
            File localeid_dmg = new File(MediaLocation.getMediaDir() 
                + "/locales/" + localeID + "/");
            localeid_dmg.mkdirs();
            return null;
        }

        // The GZIPInputStream constructor reads the header, so a non-gzip or damaged file throws
        // IOException here. That propagates instead of returning null.
        FileInputStream fis =
            new FileInputStream(file);

        DataInputStream dis = new DataInputStream(
            new BufferedInputStream(new GZIPInputStream(fis, 1000) ) ) ;

        LocaleData ld = new LocaleData();
        // Any failure while reading the body is logged and turned into a null result.
        try
        {
            ld.read(dis);
        }
        catch (Exception e)
        {
            DebugLog.warnWithException("Unable to load localedata.  ", e);
            dis.close();
            return null;
        }

        dis.close();
        fis.close();

        // Cells are read into the array held by ld, replacing its entries in place.
        if (loadCellData)
        {
            Cell[] cellList = ld.cellList;
            loadCells(ld, cellList);
        }

        return ld;
    }

    /**
     * Does nothing.
     **/
    public void preallocateCells(int localeID, muse.locale.Cell[] cellList, 
            int cellID)
    {
    }


    /**
     * Load up the geometry save file for a single cell.
     *
     * @param localeData the LocaleData that has the cell we care about.
     * @param index the index within the locale of the cell we want.
     * @return a Cell that's been loaded up from disk.
     * @throws IOException if the file can't be read.
     */

    public Cell loadCell(LocaleData localeData, int index)
        throws IOException
    {
        // Reads c<index>.dmg. A missing file throws FileNotFoundException, which is an
        // IOException.
        File file = new File(MediaLocation.getMediaDir() 
            + "/locales/" + localeData.localeID + "/c" 
            + index + ".dmg");
        FileInputStream fis = new FileInputStream(file);
        GZIPInputStream zip = new GZIPInputStream(fis);

        DataInputStream dis = new DataInputStream(
                new BufferedInputStream(zip, 5000));

        Cell cell = new Cell();
        cell.read(dis);
        dis.close();
        fis.close();
        return cell;
    }

    /**
     * Load up the geometry save files for all cells of a locale.
     *
     * @param localeData the LocaleData whose cells are loaded.
     * @param cellList the array that receives the loaded cells.
     * @throws IOException if a file can't be read.
     */

    private void loadCells(LocaleData localeData, Cell[] cellList)
            throws IOException
    {
        String prefix = MediaLocation.getMediaDir() + "/locales/"
                + localeData.localeID + "/c";

        System.out.println("LocaleCellIO: cellList count: "
                + cellList.length);
        // A missing or unreadable cell file aborts with an IOException, and the entries already
        // replaced stay replaced.
        for (int i = 0; i < cellList.length; i++)
        {
            File file = new File(prefix + i + ".dmg");

            FileInputStream fis = new FileInputStream(file);
            GZIPInputStream zip = new GZIPInputStream(fis);

            DataInputStream dis = new DataInputStream(
                    new BufferedInputStream(zip, 5000));

            cellList[i] = new Cell();
            cellList[i].read(dis);
            dis.close();
            fis.close();
        }
    }
}
