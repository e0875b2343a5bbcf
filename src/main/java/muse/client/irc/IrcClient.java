/*
 * Wraps one IRC connection. The caller sets the identity at construction and calls connect or
 * connectDelayed; a ConnectThread then opens the socket, starts the receive and send threads and
 * queues the PASS/NICK/USER registration. Every outgoing command is queued as a raw line on the
 * send thread. Parsed incoming messages enter through handleMessage, which answers PING, detects
 * registration success or failure and hands the rest to filterMessage to build IrcClientEvents for
 * listeners. The connecting, connected and disconnecting flags are shared between the caller's
 * thread, the connect thread and the failure and loss paths, and a static Throttle spaces delayed
 * attempts.
 */
package muse.client.irc;

import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Vector;

import muse.util.Log;

public class IrcClient {
    /**
     * Static, so one instance is shared by every IrcClient in the process; delayed connects of
     * different nicks are spaced against one another, not just per client.
     */
    private static Throttle throttle = null;

    private Socket socket;

    private String host;

    private int port;

    private String nick;

    private String user;

    private String password;

    private String realName;

    private IrcReceiveThread receiver;

    private IrcSendThread sender;

    private boolean debug = false;

    /**
     * Set by the disconnect calls so that a later onConnectionLost treats the socket error as
     * expected and tells no listener; cleared again by each connect.
     */
    private boolean disconnecting = false;

    private PrintStream log = null;

    private int retryCount = 0;

    /**
     * Both flags are volatile because isConnected and isConnecting read them without a lock while
     * other threads change them; connecting spans from connect until registration succeeds or
     * fails.
     */
    private volatile boolean connecting = false;

    private volatile boolean connected = false;
    protected String language = "en";

    /**
     * Last reason given to onConnectionFailure; it is never cleared, so after a later successful
     * connect it still reports the old failure.
     */
    private String failureReason;

    /**
     * Last reason of an unexpected loss; not updated when the loss followed a disconnect call.
     */
    private String lostReason;

    /**
     * Read only by the constructors, so changing it affects clients created afterwards; use
     * setDebug for existing ones.
     */
    public static boolean debugByDefault = false;

    // List of registered listeners
    private Vector listeners = new Vector();

    private static transient String revisionId = "$Id: IrcClient.java,v 1.19 2001/11/28 16:18:58 devuser Exp $";

    // *------------------------------------------------------------*
    public IrcClient(String host, int port, String nick, String user,
            String password, String realName) {
        // The debug flag is fixed before the threads are built because both threads receive it at
        // creation; their names carry the nick so each client's threads can be told apart.
        debug = debugByDefault;
        if (debug)
            Log.logInfo(logPrefix() + "Debug mode enabled.");
        if (throttle == null)
            throttle = new Throttle();
        this.host = host;
        this.port = port;
        this.nick = nick;
        this.user = user;
        this.password = password;
        this.realName = realName;
        receiver = new IrcReceiveThread(this, debug, "IrcRcv:" + nick);
        sender = new IrcSendThread(this, debug, "IrcSnd:" + nick);
    }

    // *------------------------------------------------------------*
    public IrcClient(int ip, int port, String nick, String user,
            String password, String realName) {
        // Same as the host constructor, except that the address is given as a packed IPv4 int.
        debug = debugByDefault;
        if (debug)
            Log.logInfo(logPrefix() + "Debug mode enabled.");
        if (throttle == null)
            throttle = new Throttle();
        short addr[] = new short[4];
        addr[0] = (short) ((ip & 0xFF000000) >>> 24);
        addr[1] = (short) ((ip & 0x00FF0000) >>> 16);
        addr[2] = (short) ((ip & 0x0000FF00) >> 8);
        addr[3] = (short) ((ip & 0x000000FF) >> 0);
        this.host = new String(addr[0] + "." + addr[1] + "." + addr[2] + "."
                + addr[3]);
        this.port = port;
        this.nick = nick;
        this.user = user;
        this.password = password;
        this.realName = realName;
        receiver = new IrcReceiveThread(this, debug, "IrcRcv:" + nick);
        sender = new IrcSendThread(this, debug, "IrcSnd:" + nick);
    }

    // *------------------------------------------------------------*
    public void setLanguage(String language) {
        this.language = language;
    }

    // *------------------------------------------------------------*
    public String getNick() {
        return nick;
    }

    // *------------------------------------------------------------*
    public void addListener(IrcListener listener) {
        listeners.addElement(listener);
    }

    // *------------------------------------------------------------*
    public boolean isConnected() {
        return connected;
    }

    // *------------------------------------------------------------*
    public boolean isConnecting() {
        return connecting;
    }

    // *------------------------------------------------------------*
    public synchronized boolean connect() {
        // Synchronized with connectDelayed so the check and the setting of connecting happen as
        // one step; a call while a connection is pending or up returns false and starts nothing.
        // The socket is opened on a ConnectThread so the caller does not block on the network.
        if (connecting || connected) {
            Log
                    .logWarning(logPrefix()
                            + "Already connected or in connection in progress.  Not reconnecting.");
            return false;
        }
        Log.logInfo(logPrefix() + "Connecting to IRC network...");
        connecting = true;
        // Clearing this makes a loss on the new connection count as unexpected again.
        disconnecting = false;
        new ConnectThread(this, this).start();
        return true;
    }

    // *------------------------------------------------------------*
    public synchronized boolean connectDelayed(long delay) {
        if (connecting || connected) {
            Log
                    .logInfo(logPrefix()
                            + "Already connected or in connection in progress.  Not reconnecting.");
            return false;
        }
        Log.logInfo(logPrefix() + "Wll be connecting to IRC network in "
                + delay);
        connecting = true;
        disconnecting = false;
        // The wait actually used comes from the shared throttle: delay acts as the minimum spacing
        // between attempts, so an attempt after a long quiet period starts at once, while attempts
        // crowding in are pushed later (see Throttle.nextDelay).
        new ConnectThread(this, this, throttle.nextDelay(delay)).start();
        return true;
    }

    // *------------------------------------------------------------*
    public void disconnect() {
        // Only queues a QUIT; the socket is not closed and the connected flags are left unchanged
        // here, while disconnecting tells a later onConnectionLost to stay silent towards
        // listeners.
        if (!connecting && !connected) {
            Log
                    .logWarning(logPrefix()
                            + "Cannot disconnect: not connected nor connecting.");
            return;
        }
        disconnecting = true;
        Log.logInfo(logPrefix() + "Disconnecting from IRC network.");
        sender.enqueue("QUIT");
    }

    public void disconnectWithMessage(String message) {
        if (!connecting && !connected) {
            Log.logWarning(logPrefix()
                    + "Cannot disconnect: not connected nor connecting.");
            return;
        }
        // Same as disconnect, but the QUIT carries the message as its trailing parameter, e.g.
        // "QUIT :bye".
        disconnecting = true;
        Log.logInfo(logPrefix() + "Disconnecting from IRC network.");
        sender.enqueue("QUIT :" + message);
    }

    // *------------------------------------------------------------*
    private String toChannelName(String name) {
        String channel;
        // Adds '#' when missing: "lobby" becomes "#lobby" and "#lobby" is kept. A name starting
        // with another channel prefix such as '&' still gets '#', and an empty name throws
        // StringIndexOutOfBoundsException.
        if (name.charAt(0) != '#') {
            channel = "#" + name;
        } else {
            channel = name;
        }
        return channel;
    }

    // *------------------------------------------------------------*
    public void joinChannel(String channel) {
        if (debug)
            Log.logInfo(logPrefix() + "Joining channel " + channel);
        sender.enqueue("JOIN " + toChannelName(channel));
    }

    // *------------------------------------------------------------*
    public void partChannel(String channel) {
        if (debug)
            Log.logInfo(logPrefix() + "Leaving channel " + channel);
        sender.enqueue("PART " + toChannelName(channel));
    }

    // *------------------------------------------------------------*
    public void sendMessage(String target, String message) {
        // The target is used unchanged, so it may be a nick or a full channel name, unlike
        // sendChannelMessage, which normalizes through toChannelName.
        sender.enqueue("PRIVMSG " + target + " :" + message);
    }

    // *------------------------------------------------------------*
    public void sendChannelMessage(String channel, String message) {
        sender.enqueue("PRIVMSG " + toChannelName(channel) + " :" + message);
    }

    // *------------------------------------------------------------*
    public void sendRaw(String line) {
        // Queued verbatim; the caller must supply a complete IRC command line.
        sender.enqueue(line);
    }

    // *------------------------------------------------------------*
    public void requestNames(String channel) {
        sender.enqueue("NAMES " + toChannelName(channel));
    }

    // *------------------------------------------------------------*
    public void checkOnline(String nicks) {
        // Passed through unchanged, so several nicks must already be space-separated; the 303
        // reply reaches listeners through the generic message callback.
        sender.enqueue("ISON " + nicks);
    }

    // *------------------------------------------------------------*
    public void whois(String nick) {
        sender.enqueue("WHOIS " + nick);
    }

    // *------------------------------------------------------------*
    public void setTopic(String channel, String topic) {
        // With a trailer, TOPIC sets the topic; requestTopic sends it without one to ask for the
        // current topic.
        sender.enqueue("TOPIC " + toChannelName(channel) + " :" + topic);
    }

    // *------------------------------------------------------------*
    public void requestTopic(String channel) {
        sender.enqueue("TOPIC " + toChannelName(channel));
    }

    // *------------------------------------------------------------*
    public void setLog(PrintStream log) {
        this.log = log;
    }

    // *------------------------------------------------------------*
    public void clearLog() {
        this.log = null;
    }

    // *------------------------------------------------------------*
    protected void logLine(String s) {
        // Writes only while a stream set through setLog is present; clearLog makes this a no-op
        // again.
        if (log != null)
            log.println(s);
    }

    // *------------------------------------------------------------*
    public void setDebug(boolean debug) {
        // Logs only on an actual change, then pushes the new flag to both threads so their logging
        // follows it.
        if (!this.debug && debug)
            Log.logInfo(logPrefix() + "Debug mode enabled");
        if (this.debug && !debug)
            Log.logInfo(logPrefix() + "Debug mode disabled");
        this.debug = debug;
        if (sender != null)
            sender.setDebug(debug);
        if (receiver != null)
            receiver.setDebug(debug);
    }

    // *------------------------------------------------------------*
    public boolean isDebug() {
        return debug;
    }

    // *------------------------------------------------------------*
    public Socket getSocket() {
        return socket;
    }

    // *------------------------------------------------------------*
    public String getHost() {
        return host;
    }
    
    // *------------------------------------------------------------*
    protected void handleMessage(IrcMessage message) {
        // PING is answered at once. 376 (end of MOTD) or 422 (no MOTD) marks registration as
        // complete and is not passed on. 433, 465, 462 and 436 (nick in use, banned, already
        // registered, nick collision) count as connection failures at any time, as does any
        // command starting with "ERR" while not yet connected. Everything else goes to
        // filterMessage.
        if (message.getCommand().equals("PING"))
            respondPing(message);
        else if (!message.getCommand().equals("376")
                && !message.getCommand().equals("422"))
            if (message.getCommand().equals("433"))
                onConnectionFailure("[" + message.getCommand() + "] "
                        + message.getTrailer());
            else if (message.getCommand().equals("465"))
                onConnectionFailure("[" + message.getCommand() + "] "
                        + message.getTrailer());
            else if (message.getCommand().equals("462"))
                onConnectionFailure("[" + message.getCommand() + "] "
                        + message.getTrailer());
            else if (message.getCommand().equals("436"))
                onConnectionFailure("[" + message.getCommand() + "] "
                        + message.getTrailer());
            else if (message.getCommand().startsWith("ERR") && !connected)
                onConnectionFailure("[" + message.getCommand() + "] "
                        + message.getTrailer());
            else
                filterMessage(message);
        else {
            // Both flags change under the client lock so connect and connectDelayed never see the
            // state in between; listeners are notified after the lock is released.
            synchronized (this) {
                connecting = false;
                connected = true;
            }
            Log.logInfo(logPrefix() + "Connection established");
            notifyConnected();
        }
    }

    // *------------------------------------------------------------*
    private void respondPing(IrcMessage message) {
        // Echoes the PING's parameters and then its trailer back: a PING with no parameters and
        // trailer "abc123" gives "PONG abc123", and one with parameter "x" gives "PONG x abc123";
        // the trailer is appended without a leading colon.
        String resp = new String("PONG");
        Vector params = message.getParams();
        if (params != null) {
            for (int i = 0; i < params.size(); i++)
                resp = resp + " " + (String) params.elementAt(i);
        }
        resp = resp + " " + message.getTrailer();

        sender.enqueue(resp);
    }

    // *------------------------------------------------------------*
    protected void onConnectionLost(String errorMsg) {
        // Flags are reset first, so isConnected is already false when listeners run. After a
        // requested disconnect the error is only logged, lostReason keeps its old value and no
        // listener is told. The send thread is paused in both cases.
        connected = false;
        connecting = false;
        if (!disconnecting) {
            lostReason = errorMsg;
            Log.logWarning(logPrefix() + "Connection lost [" + errorMsg + "]");
            notifyDisconnected(errorMsg);
        } else {
            Log.logWarning(logPrefix() + "Socket error ignored: " + errorMsg);
        }
        sender.pause();
        if (debug)
            Log.logWarning(logPrefix() + "Error with socket errorMsg=["
                    + errorMsg + "]");
    }

    // *------------------------------------------------------------*
    private void filterMessage(IrcMessage parsedLine) {
        // Builds one IrcClientEvent from the message and routes it to a listener callback by
        // command.
        String command = parsedLine.getCommand();
        if (debug)
            Log
                    .logInfo(logPrefix() + "Filtering message:\n"
                            + parsedLine);
        IrcClientEvent event = new IrcClientEvent();

        event.fromHost = parsedLine.getHost();
        event.fromUser = parsedLine.getUser();
        event.fromNick = parsedLine.getNick();
        event.rawMessage = parsedLine.toLine();

        Vector params = parsedLine.getParams();
        // The first parameter is the target: a leading '#' makes it a channel event; otherwise a
        // NOTICE gets SCOPE_NOTICE and anything else SCOPE_PRIVATE. With no parameters, scope
        // keeps its default of 0 and toChannel stays null.
        if (params != null && params.size() != 0) {
            String to = (String) parsedLine.getParams().elementAt(0);
            if (to.charAt(0) == '#') { // it's a channel
                event.toChannel = to;
                event.scope = IrcClientEvent.SCOPE_CHANNEL;
            } else {
                event.toChannel = null;
                if (parsedLine.getCommand().equals("NOTICE"))
                    event.scope = IrcClientEvent.SCOPE_NOTICE;
                else
                    event.scope = IrcClientEvent.SCOPE_PRIVATE;
            }
        }

        event.message = parsedLine.getTrailer();

        // Interpretation des types de message
        Integer codeInteger;
        // Numeric commands become replies: "353" parses to 353, which is above 0, so it gets
        // TYPE_REPLY. A word such as "PRIVMSG" fails to parse, falls back to 0 and is then checked
        // for the "RPL_" and "ERR" prefixes, ending as TYPE_OTHER otherwise.
        try {
            codeInteger = new Integer(command);
        } catch (Exception e) {
            codeInteger = new Integer(0);
        }
        if (codeInteger.intValue() > 0) {
            event.type = IrcClientEvent.TYPE_REPLY;
        } else if (command.indexOf("RPL_") == 0) {
            event.type = IrcClientEvent.TYPE_REPLY;
        } else if (command.indexOf("ERR") == 0) {
            event.type = IrcClientEvent.TYPE_ERROR;
        } else
            event.type = IrcClientEvent.TYPE_OTHER;

        // on se debarrasse des CTCP
        try {
            // A trailer starting with the byte 1 marks a CTCP request, and the message is dropped
            // without notifying anyone. A null or empty trailer throws here, the exception is
            // swallowed, and such messages continue to routing.
            char test = event.message.charAt(0);
            if (test == (char) 1)
                return;
        } catch (Exception e) {
        }

        // Chat messages, server errors and the NAMES (353), WHOIS (311), no-such-nick (401) and
        // ISON (303) replies all go through the single ircClientMessage callback, so a listener
        // tells them apart by the raw line.
        if (command.equals("NOTICE") || command.equals("PRIVMSG")// (scope
                                                                    // message)
                || command.equals("ERROR") || command.equals("ERREUR")
                || command.equals("353")// (notifCATION DE NOM)
                || command.equals("311") // whois
                || command.equals("303") // ison
                || command.equals("401")) // whois
        {
            notifyMessage(event);
        } else if (command.equals("JOIN")) {
            // JOIN and PART report the sender's nick and the message's channel, so they fire for
            // other users as well as for this client.
            String channel = parsedLine.getChannelName();
            notifyJoined(parsedLine.getNick(), channel);
        } else if (command.equals("PART")) {
            String channel = parsedLine.getChannelName();
            notifyLeft(parsedLine.getNick(), channel);
        } else if (command.equals("473")) // join failure
        {
            Log.logWarning(logPrefix() + "Join failure 473 ["
                    + event.message + "]");
            // 473 (invite-only) and 474 (banned) are passed on as numeric codes so a listener can
            // react to each differently.
            notifyJoinFailure(473, event.message);
        } else if (command.equals("474")) // join failure banni
        {
            Log.logWarning(logPrefix() + "Join failure 474 ["
                    + event.message + "]");
            notifyJoinFailure(474, event.message);
        } else if (command.equals("KICK")) {
            Log.logWarning(logPrefix() + "Kicked out [" + event.message
                    + "]");
            // A KICK's parameters are the channel and then the kicked nick, so index 1 holds the
            // nick, while fromNick is whoever kicked; origin is set only on this path.
            event.type = IrcClientEvent.TYPE_KICK;
            event.origin = IrcClientEvent.ORIGIN_USER;
            event.kickedNick = (String) parsedLine.getParams().elementAt(1);
            notifyKick(event);
        } else {
            if (debug) {
                // Unhandled commands are only logged, and only in debug mode; raw lines longer
                // than 40 characters are cut to their first 39.
                if (event.rawMessage.length() > 40)
                    Log.logInfo(logPrefix() + "Unknown IRC command: "
                            + command + " ["
                            + event.rawMessage.substring(0, 39) + "]");
                else
                    Log.logInfo(logPrefix() + "Unknown IRC command: "
                            + command + " [" + event.rawMessage + "]");
            }
        }
    }

    // *------------------------------------------------------------*
    private void onConnectionFailure(String reason) {
        // Both flags are cleared first, so a listener may call connect from its failure callback
        // without being refused. The reason is stored, then the send thread is paused and the
        // receive thread stopped before listeners are told.
        connecting = false;
        connected = false;
        Log.logWarning(logPrefix() + "Connection failure [" + reason
                + "] nick=" + nick);
        failureReason = reason;
        sender.pause();
        receiver.stop();
        notifyConnectionFailure(reason);
    }

    // *------------------------------------------------------------*
    // RFC Notify: Listeners
    // *------------------------------------------------------------*
    private void notifyConnectionFailure(String reason) {
        // Each notify method walks the listener Vector by index and calls one callback per
        // listener on the calling thread. Only ArrayIndexOutOfBoundsException is caught, so any
        // other exception from a listener stops the loop and reaches the caller.
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((IrcListener) listeners.elementAt(i))
                        .ircClientConnectionFailure(reason);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    // *------------------------------------------------------------*
    private void notifySendFailure(String line) {
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((IrcListener) listeners.elementAt(i)).ircClientSendFailure(line);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    // *------------------------------------------------------------*
    private void notifyJoinFailure(int type, String message) {
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((IrcListener) listeners.elementAt(i)).ircClientJoinFailure(
                        type, message);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    // *------------------------------------------------------------*
    private void notifyJoined(String nick, String channel) {
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((IrcListener) listeners.elementAt(i)).ircClientJoinedChannel(
                        nick, channel);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    // *------------------------------------------------------------*
    private void notifyLeft(String nick, String channel) {
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((IrcListener) listeners.elementAt(i)).ircClientLeftChannel(
                        nick, channel);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    // *------------------------------------------------------------*
    private void notifyConnected() {
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((IrcListener) listeners.elementAt(i)).ircClientConnected();
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    // *------------------------------------------------------------*
    private void notifyDisconnected(String reason) {
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((IrcListener) listeners.elementAt(i))
                        .ircClientDisconnected(reason);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    // *------------------------------------------------------------*
    private void notifyMessage(IrcClientEvent event) {
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((IrcListener) listeners.elementAt(i)).ircClientMessage(event);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    // *------------------------------------------------------------*
    private void notifyKick(IrcClientEvent event) {
        for (int i = 0; i < listeners.size(); i++) {
            try {
                ((IrcListener) listeners.elementAt(i)).ircKick(event);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
    }

    // *------------------------------------------------------------*
    // RFC tcheck
    // *------------------------------------------------------------*
    public String getFailureReason() {
        return failureReason;
    }

    // *------------------------------------------------------------*
    public String getLostReason() {
        return lostReason;
    }

    // *------------------------------------------------------------*
    // RFC miscellanerous
    // *------------------------------------------------------------*
    public String logPrefix() {
        // Reads the nick on each call, so every log line of one client carries the same prefix.
        return "[IRC:" + nick + "] ";

    }

    // *------------------------------------------------------------*
    // RFC Throttle
    // *------------------------------------------------------------*
    private class Throttle {
        /**
         * Starts at the epoch so that the first nextDelay call returns 0 for any realistic
         * interval.
         */
        private Date lastAttempt = new Date(0);

        Throttle() {
        }

        private Date now;

        /**
         * Returns how long to wait so attempts are at least interval apart. With interval 5000 ms
         * and an old lastAttempt the result is 0 and lastAttempt becomes now; a call 1000 ms later
         * moves lastAttempt to first+5000 and returns 4000; another at the same moment moves it to
         * first+10000 and returns 9000.
         */
        public synchronized long nextDelay(long interval) {
            now = new Date();
            long result;
            if ((now.getTime() - lastAttempt.getTime()) > interval) {
                lastAttempt = now;
                result = 0;
            } else {
                lastAttempt = new Date(lastAttempt.getTime() + interval);
                result = (lastAttempt.getTime() - now.getTime());
            }
            return result;
        }
    }

    // *------------------------------------------------------------*
    // TO Connection thread
    // *------------------------------------------------------------*
    protected static class ConnectThread extends Thread {
        /**
         * Both constructors receive the client twice, once as owner for log prefixes and once as
         * the client to connect; here the two are always the same object.
         */
        IrcClient client;

        long delay;

        // client whose log prefix is used in messages
        private final IrcClient owner;

        ConnectThread(IrcClient owner, IrcClient iclient) {
            this.owner = owner;
            client = iclient;
            delay = 0;
        }

        ConnectThread(IrcClient owner, IrcClient iclient, long idelay) {
            this.owner = owner;
            client = iclient;
            delay = idelay;
        }

        public void run() {
            if (client.debug)
                Log.logInfo(owner.logPrefix() + "Will connect to IRC in " + delay
                        + "ms.");
            // An interrupted or failed sleep is only logged, and connecting then proceeds early.
            if (delay > 0)
                try {
                    sleep(delay);
                } catch (Exception e) {
                    if (client.debug)
                        Log.logWarningException(owner.logPrefix() + "Sleep exception",
                                e);
                }

            // A missing nick is reported as a connection failure before any socket is opened,
            // which also clears the connecting flag.
            if (client.nick == null) {
                client
                        .onConnectionFailure("Nick is not set.  Cannot connect.");
                return;
            }

            try {
                if (client.debug)
                    Log.logInfo(owner.logPrefix() + "Creating socket");
                // Blocks until the TCP connection is made or fails; an unknown host gets its own
                // failure text, and any other exception passes on its message, which may be null.
                client.socket = new Socket(client.host, client.port);

            } catch (UnknownHostException e) {
                if (client.debug)
                    Log.logWarningException(owner.logPrefix() + "Unknown host", e);
                client.onConnectionFailure("Unknown host: "
                        + e.getMessage());
                return;
            } catch (Exception e) {
                if (client.debug)
                    Log.logWarningException(owner.logPrefix()
                            + "Unhandled exception", e);
                client.onConnectionFailure(e.getMessage());
                return;
            }

            if (client.debug)
                Log.logInfo(owner.logPrefix() + "Starting listener thread");
            // The receive thread starts before anything is sent, so the server's first replies to
            // registration have a reader.
            client.receiver.start();

            if (client.debug)
                Log.logInfo(owner.logPrefix() + "Starting sender thread");
            client.sender.start();

            // PASS is optional and is queued before NICK and USER, as IRC registration requires.
            if (client.password != null) {
                if (client.debug)
                    Log.logInfo(owner.logPrefix() + "Sending PASS command");
                client.sender.enqueue("PASS " + client.password);
            }

            if (client.debug)
                Log.logInfo(owner.logPrefix() + "Sending NICK command");
            client.sender.enqueue("NICK " + client.nick);
            if (client.debug)
                Log.logInfo(owner.logPrefix() + "Sending USER command");
            // Forms e.g. "USER bot localhost server.host :Real Name", with the host sent as the
            // server name and realName as the trailer.
            client.sender.enqueue("USER " + client.user + " localhost "
                    + client.host + " :" + client.realName);
        }
    }
}
