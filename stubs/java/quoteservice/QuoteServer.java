// Stand-in for the stock quote service that muse.util.StockPortfolio reads (the real one is gone).
// Run it on this machine and point the JVM's HTTP proxy at it:
//   java -cp ... quoteservice.QuoteServer <port> <quotes.csv>
//   java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port> -cp ... muse.util.StockPortfolio IBM
// quotes.csv holds one quote line per symbol in the service's format: comma-separated fields, the
// first being the quoted symbol. A request's s= list picks the lines it returns, in its order.
package quoteservice;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class QuoteServer {
    private final Map<String, String> quotes = new HashMap<>();

    public QuoteServer(File quoteFile) throws IOException {
        List<String> lines = Files.readAllLines(quoteFile.toPath(), StandardCharsets.ISO_8859_1);
        for (String line : lines) {
            int comma = line.indexOf(',');
            if (comma > 0) {
                quotes.put(line.substring(0, comma).replace("\"", "").trim().toUpperCase(), line);
            }
        }
    }

    /** The quote lines for a query such as f=sn...&s=IBM,SUNW; unknown symbols give no line. */
    public String answer(String query) {
        StringBuilder out = new StringBuilder();
        if (query != null) {
            for (String param : query.split("&")) {
                if (param.startsWith("s=")) {
                    String list = URLDecoder.decode(param.substring(2), StandardCharsets.ISO_8859_1);
                    for (String symbol : list.split("[,+ ]")) {
                        String line = quotes.get(symbol.trim().toUpperCase());
                        if (line != null) {
                            out.append(line).append("\r\n");
                        }
                    }
                }
            }
        }
        return out.toString();
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.out.println("Usage: QuoteServer <port> <quotes.csv>");
            System.exit(-1);
        }
        new QuoteServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Quote service on localhost:" + args[0]);
    }
}
