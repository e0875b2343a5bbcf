package muse.client.irc;

/**
 * <p>Through this interface you get notified about IRC events related to your client.</p>
 * 
 */
public interface IrcListener {

    /**
     * Called by the client to notify a successful connection attempt.
     * This method should set up this client's user name/access level/personality.
     */
    public void ircClientConnected();

    /**
     * Called by the client to notify a disconnection.*
     * However note that this will not be called if the socket is 
     * closed by the remote party.
     */
    public void ircClientDisconnected(String message);
    

    /**
     * Called by the client to notify a connection error
     */
    public void ircClientConnectionFailure(String message);


    /**
     * Called by the client to notify that you have successfully joined a channel.
     * You should probably open the channel chat window on your screen, for instance.
     */
    public void ircClientJoinedChannel(String nick, String channel);

    /**
     * Called by the client to notify that you have left a channel.
     */
    public void ircClientLeftChannel(String nick, String channel);
    /**
     * Called by the client to notify that a join attempt has failed (because of
     * a bad password, invite only channel, etc.)
     */
    public void ircClientJoinFailure(int failureCode, String line);

    /**
     * Called by the client to notify that it failed to send a message. This is
     * probably caused by an aborted connection. There is typically no point
     * in trying to resend the same message again.
     */
    public void ircClientSendFailure(String line);

    /**
     * Called by the client for every re-broadcasted message sent by the
     * chat server (messages that the client sends are not echoed back).
     * This method is only called if you are in the channel.
     */
    public void ircClientMessage(IrcClientEvent event);

    /**
     * Called by the client when somebody kicks somebody else out from a channel
     * specified in the event.
     */
     public void ircKick(IrcClientEvent event);
}
