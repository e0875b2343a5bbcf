/*
 * Data holder for one incoming IRC message as filterMessage fills it: sender parts, target
 * channel, scope, type, trailing text and raw line.
 */
package muse.client.irc;

public class IrcClientEvent {
    private static transient String revisionId = "$Id: IrcClientEvent.java,v 1.5 2001/11/28 16:19:24 devuser Exp $";

    public String fromHost, fromUser, fromNick;

    public String toChannel;

    public static int SCOPE_CHANNEL = 1;

    public static int SCOPE_PRIVATE = 2;

    public static int SCOPE_NOTICE = 3;

    public int scope;

    public static int TYPE_OTHER = 1;

    public static int TYPE_REPLY = 2;

    public static int TYPE_ERROR = 3;

    public static int TYPE_KICK = 4;

    public int type;

    public String message;

    public int origin;

    public static int ORIGIN_USER = 1;

    public String kickedNick;
    
    public String rawMessage;

    /**
     * Compares only type, scope and message text, ignoring sender and channel; the message of
     * event must not be null.
     */
    public boolean matches(IrcClientEvent event)
    {
        if(event.type != type) return false;
        if(event.scope != scope) return false;
        if(!event.message.equals(message)) return false;
        return true;
    }

    public String toString() {
        return new String("fromHost=" + fromHost + " fromUser=" + fromUser + " fromNick=" + fromNick + " toChannel="
                + toChannel + " scope=" + scope + " type=" + type + " message=" + message);
    }
}
