/*
 * Holds one protocol exchange. It is either a command the client sent, with its name and message,
 * or a reply the server returned, with its code and message. Which constructor is used fixes the
 * kind, and isReply is simply the opposite of isCommand.
 */
package com.velronia.commons.util.net;

import java.util.EventObject;

public class ProtocolCommandEvent extends EventObject
{
    private int     __replyCode;
    private boolean __isCommand;
    private String  __message, __command;

    public ProtocolCommandEvent(Object source, String command, String message)
    {
        super(source);
        // Command events carry no reply code, so getReplyCode returns 0 for them.
        __replyCode = 0;
        __message = message;
        __isCommand = true;
        __command = command;
    }

    public ProtocolCommandEvent(Object source, int replyCode, String message)
    {
        super(source);
        __replyCode = replyCode;
        __message = message;
        __isCommand = false;
        // Reply events carry no command, so getCommand returns null for them.
        __command = null;
    }

    public String getCommand()
    {
        return __command;
    }

    public int getReplyCode()
    {
        return __replyCode;
    }


    public boolean isCommand()
    {
        return __isCommand;
    }

    public boolean isReply()
    {
        return (isCommand() ? false : true);
    }

    public String getMessage()
    {
        return __message;
    }
}
