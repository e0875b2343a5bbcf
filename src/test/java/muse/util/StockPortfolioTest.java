/*
 * Serves a one-line quotes CSV from QuoteServer on a free local port and sets http.proxyHost and
 * http.proxyPort so that StockPortfolio's HTTP requests go to it. The test checks the parsed
 * columns for a listed symbol and a null column for a symbol that is not in the file.
 */
package muse.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import quoteservice.QuoteServer;

/** The stock ticker fetches its quotes over HTTP, here from the stand-in service through a proxy setting. */
class StockPortfolioTest {

    @TempDir
    Path dir;

    @Test
    void refreshParsesTheQuotesOfKnownSymbols() throws Exception {
        Path quotes = dir.resolve("quotes.csv");
        Files.writeString(quotes,
                "\"IBM\",\"INTL BUSINESS MAC\",84.50,\"6/13/2003\",\"4:01pm\",+0.35,\"+0.42%\",5460800,6171636,84.49,84.52,84.15,84.20,\"83.91 - 84.99\",\"54.01 - 90.40\",3.49,24.16,0.60,0.62,\"6/10\",0.71\n");
        // Port 0 lets the system pick a free port; the next lines read it back.
        HttpServer server = new QuoteServer(quotes.toFile()).start(0);
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            StockPortfolio portfolio = new StockPortfolio();
            // Symbols are separated by " | ".
            portfolio.addSymbols("IBM | NONE");
            CsvRecord ibm = portfolio.getQuote("IBM");
            assertEquals("INTL BUSINESS MAC", ibm.column1);
            assertEquals("84.50", ibm.column2);
            assertEquals("+0.42%", ibm.column6);
            // NONE is not in the file, so its record has no price.
            assertNull(portfolio.getQuote("NONE").column2);
        } finally {
            // Proxy properties apply to the whole JVM, so they are cleared for later tests.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }
}
