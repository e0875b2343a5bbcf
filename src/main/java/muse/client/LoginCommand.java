/*
 * Builds and sends a login CDU for the selected player when the login command comes with no
 * arguments. It refuses, each time with a message key, when the server's scores already report
 * state codeBox96, when no player mind is selected, or when that player's name is MonNom. The CDU
 * carries the player ID, client port, world name and address, UI language, and the username and
 * XOR-encoded password from the client properties. It is sent only if setRemoteServer(null, 0)
 * returns non-null; any exception is logged and reported as COMMAND_LOGIN_INVALID.
 */
package muse.client;

import java.util.StringTokenizer;

import muse.client.protocol.ProtocolCodes;
import muse.net.CDULogin;
import muse.util.DebugLog;
import muse.util.EscapeUtil;
import muse.util.PropertiesManager;
import muse.util.pool.PacketFactory;

/**
 * LoginCommand sends a server login CDU.
 */
class LoginCommand implements ClientCallbacks {
    private MuseClientServer server;
    private String          name;
    private muse.util.EscapeUtil encoder;

    LoginCommand(MuseClientServer server_) {
        server = server_;
        encoder = new EscapeUtil();
    }

    void execute(StringTokenizer tokenizer) {
        // If already logged in, send in-game message
        if (server.getScores().isInState(ProtocolCodes.codeBox96)) {
            server.logKeyWithLevel( "LOGIN_ALREADY_IN", 5000 );
            return;
        }
        try {
            // Arguments are not accepted: any token after the command only logs a fatal message
            // and sends nothing.
            if (tokenizer == null || !tokenizer.hasMoreTokens()) {
                if (server.getPlayerMind() == null) {
                    DebugLog.warn("NO PLAYER SELECTED");
                    server.showMessageFlags ( "LOGIN_NO_PLAYER", false, true);
                    return;
                }
                if (server.getPlayerMind().getEntityName().equals("MonNom")) {
                    server.showMessageFlags( "LOGIN_NO_USERNAME", false, true );
                    return;
                }
                // packet type 13 is the login CDU
                CDULogin loginCDU = (CDULogin) PacketFactory.getPacket(
                        (short) 13);
                loginCDU.set(server.getPlayerId(), server.clientPort, -1,
                             server.getPlayerId());
                loginCDU.status = 1;
                loginCDU.worldName = server.getWorldName();
                loginCDU.worldServerIP = server.getWorldIp();
                loginCDU.message = new String("Let me in!");
                loginCDU.uiLanguage = server.getUiLanguage();

                loginCDU.username = PropertiesManager.getPropertiesManager().
                                    getStringProperty("client",
                        "username");

                // Only the password goes through xorEncode; the username is sent as read.
                loginCDU.password = encoder.xorEncode(
                                     PropertiesManager.getPropertiesManager().
                                     getStringProperty("client",
                        "password"));

                if (server.setRemoteServer(null, 0) != null) {
                    server.sendPacket(loginCDU);
                }
                else {
                    DebugLog.warn("CommandLogin[]: Unable to send login packet");
                }
            }
            else {
                DebugLog.fatal("Invalid use of .login command");
            }
        }
        catch (Exception er) {
            DebugLog.warnWithException( "Error", er);
            server.log( "COMMAND_LOGIN_INVALID", (Object[]) null);
        }
    }
}
