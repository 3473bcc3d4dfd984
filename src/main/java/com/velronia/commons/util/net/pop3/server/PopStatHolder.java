package com.velronia.commons.util.net.pop3.server;

/**
 * Number of messages and their total size, as reported by the POP3 STAT command.
 */
public class PopStatHolder {

    private int totalMessages;
    private int totalMessageSize;

    public int getTotalMessages() {
        return(this.totalMessages);
    }

    public void setTotalMessages(final int totalMessages) {
        this.totalMessages = totalMessages;
    }

    public int getTotalMessageSize() {
        return(this.totalMessageSize);
    }

    public void setTotalMessageSize(final int totalMessageSize) {
        this.totalMessageSize = totalMessageSize;
    }
}
