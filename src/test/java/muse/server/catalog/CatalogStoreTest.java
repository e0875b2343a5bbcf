/*
 * Checks the product catalog in both of its stores: a CSV store reading files from a temporary
 * media folder, and a database store reading the PostgreSQL products table. setUp points user.home
 * and the media system property at a JUnit temporary folder, writes the two CSV files there,
 * reconfigures MediaLocation and registers the settings namespace that both stores are built from.
 * tearDown puts home and media back afterwards. The SQL test needs a reachable local musedb
 * database whose products table has eleven columns, and it removes its own row when it finishes.
 */
package muse.server.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import muse.util.MediaLocation;
import muse.util.PropertiesManager;

/** The catalog in its two modes: the CSV files under the media folder and the SQL tables. */
class CatalogStoreTest {
    @TempDir
    Path home;
    /**
     * Saved before setUp changes these process-wide values, so that tearDown can restore them for
     * other test classes.
     */
    String oldHome, previousMedia;

    @BeforeEach
    void setUp() throws Exception {
        oldHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        // The folder name is the same value given as csvDirectory in the namespace below.
        Path commerce = Files.createDirectories(home.resolve("media/commerce"));
        Files.write(commerce.resolve("products.csv"), ("# code,name,category,image,price,weight,desc,brand,sku,color,size\n"
                + "H1,Red Hat,Hats,hat.png,9.5,0.2,A woollen hat,Acme,S1,red,M\n"
                + "B2,Blue Boot,Shoes,boot.png,30,1.5,Rain boot,Acme,S2,blue,42\n").getBytes());
        // The ghost row names product ZZ, which products.csv does not hold; csvStore relies on
        // that row being dropped.
        Files.write(commerce.resolve("entity-product.csv"), ("hat1,H1,shelf,0\nboot1,B2,shelf,1\nghost,ZZ,shelf,2\n").getBytes());
        previousMedia = MediaLocation.getMediaDir();
        System.setProperty("media", home.resolve("media").toString());
        // Called only after the media property is set; tearDown hands the saved folder back
        // through the same method.
        MediaLocation.configure(null);
        // Settings alternate key and value. The database keys describe the same local database
        // that sqlStore opens directly.
        PropertiesManager.addNamespace("ecommServerTest", "ecommerce-test.cfg", new String[] {
            "csvDirectory", "commerce", "dbDriverClass", "org.postgresql.Driver", "dbConnect", "jdbc:postgresql",
            "dbHostname", "localhost", "dbUser", "postgres", "dbPassword", "postgres", "dbDatabase", "musedb" });
    }

    @AfterEach
    void tearDown() {
        System.setProperty("user.home", oldHome);
        System.clearProperty("media");
        MediaLocation.configure(previousMedia);
    }

    @Test
    void csvStore() {
        CsvProductStore store = new CsvProductStore("ecommServerTest");
        // The short form joins name, category, price and weight with bars, taken from the H1 row:
        // Red Hat, Hats, 9.5, 0.2.
        assertEquals("Red Hat|Hats|9.5|0.2", store.findProduct("H1").toShortString("en"));
        // Only the hat's description holds the letters wool, in woollen, so one product matches
        // even though the search term is upper case.
        assertEquals(1, store.getBasketOperations("WOOL").size());
        assertEquals("Red Hat", ((EntityProduct) store.getEntityProductMap().get("hat1")).getProductName());
        // the row whose product is unknown is left out of the container
        assertEquals(2, store.getContainerProducts("shelf").size());
        // readFile returns a code string, not the file contents: an existing file and a missing
        // one give different codes.
        assertEquals("WS_111", store.readFile("entity-product.csv"));
        assertEquals("WS_119", store.readFile("none.csv"));
    }

    @Test
    void sqlStore() throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://localhost/musedb", "postgres", "postgres");
             PreparedStatement delete = db.prepareStatement("DELETE FROM products WHERE productcode = ?");
             PreparedStatement insert = db.prepareStatement("INSERT INTO products VALUES (?,?,?,?,?,?,?,?,?,?,?)")) {
            // Deleting T1 first clears a row left by an earlier run that stopped part way, so the
            // insert cannot clash.
            delete.setString(1, "T1");
            delete.executeUpdate();
            // Eleven values in the same column order as the CSV header. Price and weight are
            // floats and come back as 12.5 and 2.0 in the short string.
            Object[] row = { "T1", "Test Lamp", "Home", "lamp.png", 12.5f, 2f, "Zebrawood desk lamp", "Acme", "S9", "white", "S" };
            for (int i = 0; i < row.length; i++) {
                insert.setObject(i + 1, row[i]);
            }
            insert.executeUpdate();
            try {
                EcommerceDatabase store = new EcommerceDatabase("ecommServerTest");
                assertEquals("Test Lamp|Home|12.5|2.0", store.findProduct("T1").toShortString("en"));
                assertTrue(store.hasProduct("T1"));
                assertFalse(store.hasProduct("T0"));
                assertNull(store.findProduct("T0"));
                // The search term is taken from this row's description, so the description is
                // among the searched fields.
                assertTrue(store.getBasketOperations("Zebrawood").contains("T1"));
                store.close();
            } finally {
                // Runs even when an assertion fails; the statement still holds T1 as its parameter
                // from the first delete.
                delete.executeUpdate();
            }
        }
    }
}
