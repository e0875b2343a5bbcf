/*
 * Serves paged text from an in-process HttpServer that pauses in the middle of the body, and
 * checks that TextManager.loadPages reads the whole response and splits it at the "page break"
 * line.
 */
package muse.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** Paged help text is read from a local file or a URL; "page break" lines split it into pages. */
class TextManagerTest {

    @Test
    void pagesFromAUrlArriveWhole() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/book.txt", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            // Length 0 sends a chunked body with no known length, so the reader cannot tell the
            // size up front.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("one\npage break\n".getBytes("UTF-8"));
                out.flush();
                // The pause makes page two arrive later; a reader that stopped at the first
                // available data would lose "two".
                Thread.sleep(500);
                out.write("two\n".getBytes("UTF-8"));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        try {
            assertEquals(-10, TextManager.loadPages("http://localhost:" + server.getAddress().getPort() + "/book.txt"));
            assertEquals(2, TextManager.getPageCount());
            // Pages are numbered from 1, keep their line ends, and leave out the "page break"
            // line.
            assertEquals("one\n", TextManager.getPage(1));
            assertEquals("two\n", TextManager.getPage(2));
        } finally {
            server.stop(0);
        }
    }
}
