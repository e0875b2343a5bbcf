// Stand-in for the game's score web site (the real one is gone). KvsScorePost posts a player
// registration or a game's scores as a form (its executeEncoding sends the request unencoded); this
// site checks the form and answers as the game expects: 201 Created when taken in, 401 for a player
// name that is already registered, 400 for a post it cannot read.
//   java -cp ... kvsscoresite.ScoreSite <port>      (the port of URL= in the game's url.txt)
package kvsscoresite;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ScoreSite {
    private final Set<String> players = new HashSet<>();
    private final PrintStream log;

    public ScoreSite(PrintStream log) {
        this.log = log;
    }

    /** Decodes one post and returns the HTTP status the site answers with. */
    public synchronized int handle(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.trim().split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        if (!"1.0".equals(form.get("version"))) {
            return 400;
        }
        if ("REGISTER".equals(form.get("action"))) {
            String id = form.get("playerId");
            if (id == null || id.length() == 0) {
                return 400;
            }
            if (!players.add(id)) {
                return 401;
            }
            log.println("score site: registered " + id);
            return 201;
        }
        if ("KvS".equals(form.get("content")) && form.get("action") != null && form.get("player1") != null) {
            for (int i = 1; form.containsKey("player" + i); i++) {
                String[] entry = form.get("player" + i).split(",");
                if (entry.length != 3) {
                    return 400;
                }
                try {
                    Integer.parseInt(entry[1]);
                    Long.parseLong(entry[2]);
                } catch (NumberFormatException e) {
                    return 400;
                }
                log.println("score site: " + form.get("action") + " " + entry[0] + " score " + entry[1] + " time " + entry[2]);
            }
            return 201;
        }
        return 400;
    }

    public HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", (HttpExchange exchange) -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                try (InputStream in = exchange.getRequestBody()) {
                    status = handle(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1));
                }
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        new ScoreSite(System.out).start(Integer.parseInt(args[0]));
        System.out.println("score site listening on port " + args[0]);
    }
}
