package muse.entity.display;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import muse.util.Log;
import muse.util.MediaLocation;
import muse.util.csv.CsvTextReader;

/**
 * CsvDisplay is a real-time text display whose lines are loaded from a comma
 * separated values file.
 */
public class CsvDisplay implements DisplaySource {

    private Hashtable lines;
    private boolean loaded;
    private InputStream stream;

    /**
     * Set up the real-time display object.
     * 
     * @param csvFile
     *            The URL or the relative (to the media directory) CSV file of
     *            the information to display.
     */
    @Override
    public void load(String csvFile) {
        loaded = false;
        loadCsv(csvFile);
    }

    /**
     * Load in the CSV display data.
     * 
     * @param csvFile
     *            The CSV file with the static data in.
     */
    private void loadCsv(String csvFile) {

        CsvTextReader csvReader;

        // Check that it appears to be a CSV file.
        if (!csvFile.endsWith(".csv")) {
            Log.logWarning("Error - Real-time text display url, " + csvFile + ", does not refer to a .csv file or is an empty string. File was not loaded.");
            return; // return as don't want to over write existing data
        }

        try {
            // check if this is a full url or not
            URL url = new URL(csvFile);

            // read CSV data from URL
            try {
                stream = url.openStream();
            } catch (IOException ioe) {
                Log.logWarning("Error opening InputStream for real-time display data source : " + ioe.toString());
                return;
            }
            csvReader = new CsvTextReader(stream, (byte) 0,
                    "#");

        } catch (MalformedURLException mue) {
            // relative file path - check if it exists
            File file = new File(MediaLocation.getMediaDir()
                    + System.getProperty("file.separator") + csvFile);
            if (!file.exists()) {
                // return with an error
                Log.logWarning("Error - Real-time display url "
                        + MediaLocation.getMediaDir()
                        + System.getProperty("file.separator") + csvFile
                        + " does not exist.");
                return;
            }
            // load CSV file data
            csvReader = new CsvTextReader(file, (byte) 0, "#");
        }

        // parse the Real-Time text CSV file
        csvReader.load();
        String[][] rows = csvReader.getRows();

        lines = new Hashtable(rows.length);
        Log.logInfo("Loading the following Real-Time text display information: "
                + MediaLocation.getMediaDir()
                + System.getProperty("file.separator") + csvFile);
        for (int i = 0; i < rows.length; i++) {
            DisplayLine line = new DisplayLine();
            line.setId(Integer.parseInt(rows[i][0]));
            line.setLabel(rows[i][1]);
            line.setText(rows[i][2]);
            line.setColour(rows[i][3]);
            line.setUrl(rows[i][4]);

            // add the line to the display DisplayLine objects
            lines.put(new Integer(line.getId()), line);
        }

        loaded = true;
    }

    /**
     * Get the real-time information data.
     * 
     * @return The <code>String</code> representation of the displays state.
     */
    @Override
    public String getData() {
        if (loaded) {
            StringBuffer data = new StringBuffer("");
            // add each of the DisplayLines to the data String
            DisplayLine line;
            for (Enumeration e = lines.elements(); e.hasMoreElements();) {
                line = (DisplayLine) e.nextElement();
                data.append(line.getId());
                data.append("|" + line.getLabel());
                data.append("|" + line.getText());
                data.append("|" + line.getColour());
                data.append("|" + line.getUrl());

                // Provided there are more DisplayLines, append a line seperator.
                if (e.hasMoreElements()) {
                    data.append(";");
                }
            }
            return data.toString();
        } else {
            // nothing to give - return null
            return null;
        }
    }

    /**
     * Close and free up the resources the CSV real-time display data source is
     * using.
     */
    @Override
    public void close() {
        if (loaded) {
            loaded = false;
            try {
                if (stream != null)
                    stream.close();
            } catch (IOException ioe) {
                Log.logWarning("Error closing InputStream for real-time display data source : "
                        + ioe.toString());
            }
        }

    }
}
