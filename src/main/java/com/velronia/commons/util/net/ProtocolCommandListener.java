package com.velronia.commons.util.net;

import java.util.EventListener;

/**
 * The ProtocolCommandListener interface should be implemented by any class that
 * wishes to receive notification of commands and their replies during a communication
 * session with a server.
***/
public interface ProtocolCommandListener extends EventListener
{
    /**
     * Commands and replies arrive as separate calls; the event's isCommand tells which one it is.
     */
    public void protocolCommandSent(ProtocolCommandEvent event);

    public void protocolReplyReceived(ProtocolCommandEvent event);
}
