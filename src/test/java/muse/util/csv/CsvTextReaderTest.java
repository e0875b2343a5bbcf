/*
 * Feeds CSV text with a comment line, empty cells, quoted commas, doubled quotes and a lone quote
 * to CsvTextReader and compares the rows it returns.
 */
package muse.util.csv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;

/** CSV data files are read into rows of cells. */
class CsvTextReaderTest {

    @Test
    void csvRowsKeepEmptyAndQuotedCells() {
        // The line starting with # is skipped, so four lines give three rows; the quoted cell
        // "b,""c" keeps its comma and turns the doubled quote into one.
        String text = "# comment line\n,,first,1000\naaa,\"b,\"\"c\",d\nplain\n";
        CsvTextReader reader = new CsvTextReader(new ByteArrayInputStream(text.getBytes()), CsvTextReader.TYPE_CSV, "#");
        assertTrue(reader.load());
        String[][] rows = reader.getRows();
        assertEquals(3, rows.length);
        assertArrayEquals(new String[] { "", "", "first", "1000" }, rows[0]);
        assertArrayEquals(new String[] { "aaa", "b,\"c", "d" }, rows[1]);
        assertArrayEquals(new String[] { "plain" }, rows[2]);
    }

    @Test
    void escapedQuotesEachKeepOneQuoteAndALoneQuoteIsACell() {
        // Inside x""""y each doubled pair becomes one quote, giving x""y; a quote alone before the
        // line end becomes a cell holding that quote.
        String text = "a,\"x\"\"\"\"y\",z\nb,\"\n";
        CsvTextReader reader = new CsvTextReader(new ByteArrayInputStream(text.getBytes()), CsvTextReader.TYPE_CSV, "#");
        assertTrue(reader.load());
        String[][] rows = reader.getRows();
        assertArrayEquals(new String[] { "a", "x\"\"y", "z" }, rows[0]);
        assertArrayEquals(new String[] { "b", "\"" }, rows[1]);
    }
}
