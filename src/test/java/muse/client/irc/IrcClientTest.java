/*
 * Checks the chat client's line parser and a full session against a real IRC server process.
 * startServer writes a minimal config for a free loopback port, starts the server and waits until
 * it accepts connections; stop destroys it after each test. In the session case, a raw socket logs
 * on as watcher and joins #test first. IrcClient then logs on and joins, with each step signalled
 * through a latch, and sends a line; the watcher reads until that line arrives from tester.
 */
package muse.client.irc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The chat client (as IrcDebug and the player's chat use it) logs on to an IRC server (ngircd,
 * started here), joins a channel and sends a line that another member of the channel receives.
 */
class IrcClientTest {

    @TempDir
    Path dir;

    private Process server;

    @AfterEach
    void stop() {
        // server is null when the test was skipped before a server started.
        if (server != null)
            server.destroy();
    }

    private int startServer() throws Exception {
        File ngircd = new File("/usr/sbin/ngircd");
        assumeTrue(ngircd.canExecute(), "ngircd is not installed");
        int port;
        // Opens and closes a socket on port 0 to learn a free port for the server.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Path conf = dir.resolve("ngircd.conf");
        // The server password matches the one both clients send; PAM, ident and DNS lookups are
        // off, and MaxConnectionsIP is 0.
        Files.writeString(conf, "[Global]\nName = irc.test.local\nInfo = test\nPorts = " + port
                + "\nListen = 127.0.0.1\nPassword = password\n[Limits]\nMaxConnectionsIP = 0\n"
                + "[Options]\nPAM = no\nIdent = no\nDNS = no\n");
        server = new ProcessBuilder(ngircd.getPath(), "-n", "-f", conf.toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("ngircd.log").toFile()).start();
        // Makes up to 50 connection attempts 100 ms apart, about 5 seconds; the first successful
        // connect returns the port.
        for (int i = 0; i < 50; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (Exception notYet) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("ngircd did not start");
    }

    @Test
    void parsesTheServerLines() {
        IrcMessage notice = new IrcMessage(":irc.test.local NOTICE tester :hello");
        // With a server prefix and no !, the nick is the whole prefix.
        assertEquals("irc.test.local", notice.getNick());
        assertEquals("localhost", new IrcMessage(":watcher!~w@localhost JOIN :#test").getHost());
        assertEquals(List.of("#test", "+o", "w"), new IrcMessage(":irc.test.local MODE #test +o w").getParams());
        IrcMessage quit = new IrcMessage(":watcher!~w@localhost QUIT");
        assertEquals("QUIT", quit.getCommand());
        // toLine rebuilds the prefix and command and ends with a space when there are no
        // parameters.
        assertEquals(":watcher!~w@localhost QUIT ", quit.toLine());
    }

    @Test
    void joinsAChannelAndSendsALine() throws Exception {
        int port = startServer();

        Socket watcher = new Socket("127.0.0.1", port);
        // A 10 second read timeout, so a missing reply fails the test instead of blocking it.
        watcher.setSoTimeout(10000);
        OutputStream out = watcher.getOutputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(watcher.getInputStream(), "UTF-8"));
        out.write("PASS password\r\nNICK watcher\r\nUSER w 0 * :w\r\nJOIN #test\r\n".getBytes("UTF-8"));
        out.flush();
        String line;
        while ((line = in.readLine()) != null && !line.contains(" 366 "))
            ; // the watcher is in the channel once the names list ends

        CountDownLatch connected = new CountDownLatch(1);
        CountDownLatch joined = new CountDownLatch(1);
        // Logs on as tester with the server password; connected and joined count down from the
        // listener's callbacks.
        IrcClient client = new IrcClient("127.0.0.1", port, "tester", "uuser", "password", "me");
        client.addListener(new IrcListener() {
            public void ircClientConnected() { connected.countDown(); }
            public void ircClientDisconnected(String message) { }
            public void ircClientConnectionFailure(String message) { }
            public void ircClientJoinedChannel(String nick, String channel) { joined.countDown(); }
            public void ircClientLeftChannel(String nick, String channel) { }
            public void ircClientJoinFailure(int failureCode, String line) { }
            public void ircClientSendFailure(String line) { }
            public void ircClientMessage(IrcClientEvent event) { }
            public void ircKick(IrcClientEvent event) { }
        });
        client.connect();
        assertTrue(connected.await(10, TimeUnit.SECONDS), "logged on");
        client.joinChannel("#test");
        assertTrue(joined.await(10, TimeUnit.SECONDS), "joined");
        client.sendChannelMessage("#test", "hello there");

        boolean received = false;
        while (!received && (line = in.readLine()) != null) {
            // A PING is answered with PONG and the same argument, so the server keeps the watcher
            // connected while it waits.
            if (line.startsWith("PING"))
                out.write(("PONG" + line.substring(4) + "\r\n").getBytes("UTF-8"));
            // Only a PRIVMSG to #test whose prefix is tester counts as received.
            received = line.contains("PRIVMSG #test :hello there") && line.startsWith(":tester!");
        }
        client.disconnect();
        watcher.close();
        assertTrue(received, "the channel got the line");
    }
}
