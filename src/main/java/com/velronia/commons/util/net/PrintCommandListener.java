/*
 * Echoes every sent command and every received reply to one PrintWriter. It uses print rather than
 * println, so any line break must already be in the message text.
 */
package com.velronia.commons.util.net;

import java.io.PrintWriter;

public class PrintCommandListener implements ProtocolCommandListener
{
    private PrintWriter __writer;

    public PrintCommandListener(PrintWriter writer)
    {
        __writer = writer;
    }

    @Override
    public void protocolCommandSent(ProtocolCommandEvent event) 
    {
        __writer.print(event.getMessage());
        // Flushing after each message makes the text appear as soon as it is sent or received.
        __writer.flush();
    }

    @Override
    public void protocolReplyReceived(ProtocolCommandEvent event)
    {
        __writer.print(event.getMessage());
        __writer.flush();
    }
}
