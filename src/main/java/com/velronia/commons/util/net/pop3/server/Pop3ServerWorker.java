package com.velronia.commons.util.net.pop3.server;

import com.velronia.commons.util.net.dotstuff.DotStuffWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Serves one POP3 connection (RFC 1939) on its own thread: USER and PASS in the authorization state,
 * STAT, LIST, UIDL, RETR, TOP, DELE, NOOP and RSET once logged in, and QUIT, which removes the
 * messages marked by DELE. The mailbox itself is reached through the Pop3ServerConsumer, which is
 * closed when the connection ends.
 * 
 * Lines are read and written as ISO-8859-1 so message bytes pass through unchanged.
 */
public class Pop3ServerWorker implements Runnable {
    
    private static final String CRLF = "\r\n";
    
    /**
     * Idle time after which the connection is dropped. RFC 1939 asks for at least 10 minutes.
     */
    
    private static final int IDLE_TIMEOUT = 600000;
    
    private Socket socket;
    private Pop3ServerConsumer consumer;
    private Writer out;
    
    /**
     * Login name from USER, waiting for PASS.
     */
    
    private String userName;
    private boolean authenticated;
    
    /**
     * Number of messages at the last STAT, or at login.
     */
    
    private int messageCount;
    
    /**
     * Message numbers marked by DELE, as Integer, and their total size.
     */
    
    private Set deleted = new TreeSet();
    private int deletedSize;
    
    public Pop3ServerWorker(
            final Socket socket,
            final Pop3ServerConsumer consumer
    ) {
        this.socket = socket;
        this.consumer = consumer;
    }
    
    /**
     * Serves the connection on a new thread.
     */
    
    public void startWorking() {
        new Thread(this).start();
    }
    
    public void run() {
        try {
            this.socket.setSoTimeout(IDLE_TIMEOUT);
            BufferedReader in = new BufferedReader(new InputStreamReader(this.socket.getInputStream(), "ISO-8859-1"));
            this.out = new BufferedWriter(new OutputStreamWriter(this.socket.getOutputStream(), "ISO-8859-1"));
            this.reply("+OK POP3 server ready");
            String line;
            while ((line = in.readLine()) != null) {
                // The password is kept out of the command log.
                Pop3CommandLogger.getInstance().fromClient(
                    line.toUpperCase().startsWith(Pop3CommandParser.PASS) ? Pop3CommandParser.PASS + " ****" : line
                );
                if (!this.process(new Pop3CommandParser(line))) {
                    break;
                }
            }
        } catch (IOException e) {
            this.consumer.displayError(e.getMessage());
        } finally {
            this.consumer.close();
            try {
                this.socket.close();
            } catch (IOException e) {
                this.consumer.displayError(e.getMessage());
            }
        }
    }
    
    /**
     * Answers one command.
     * 
     * @return false once the session is over
     */
    
    private boolean process(
            final Pop3CommandParser parser
    ) throws IOException {
        if (!parser.isValid()) {
            this.reply("-ERR " + (parser.getErrorMessage().length() > 0 ? parser.getErrorMessage() : "Empty command"));
            return(true);
        }
        String command = parser.getCommand();
        if (command.equals(Pop3CommandParser.QUIT)) {
            // Only a QUIT after login enters the update state; a dropped connection deletes nothing.
            if (this.authenticated && this.deleted.size() > 0) {
                this.consumer.deleteMessages(new ArrayList(this.deleted));
            }
            this.reply("+OK Bye");
            return(false);
        }
        if (this.authenticated) {
            this.transact(command, parser);
        } else {
            this.authorize(command, parser);
        }
        return(true);
    }
    
    /**
     * Authorization state: USER and PASS.
     */
    
    private void authorize(
            final String command,
            final Pop3CommandParser parser
    ) throws IOException {
        if (command.equals(Pop3CommandParser.USER)) {
            this.userName = parser.getParam(1);
            this.reply("+OK Send your password");
        } else if (command.equals(Pop3CommandParser.PASS)) {
            if (this.userName == null) {
                this.reply("-ERR Send USER first");
                return;
            }
            int status = this.consumer.authenticate(
                this.userName,
                parser.getParam(1),
                this.socket.getInetAddress().getHostAddress()
            );
            if (status == Pop3ServerConsumer.AUTH_RESPONSE_OK) {
                this.authenticated = true;
                // Takes the snapshot of the mailbox that message numbers refer to.
                this.messageCount = this.consumer.getStatistics().getTotalMessages();
                this.reply("+OK Logged in, " + this.messageCount + " messages");
            } else {
                this.userName = null;
                if (status == Pop3ServerConsumer.AUTH_RESPONSE_UNABLE_TO_LOCK) {
                    this.reply("-ERR Unable to lock the maildrop");
                } else {
                    this.reply("-ERR Invalid login or password");
                }
            }
        } else {
            this.reply("-ERR Log in first");
        }
    }
    
    /**
     * Transaction state.
     */
    
    private void transact(
            final String command,
            final Pop3CommandParser parser
    ) throws IOException {
        String param = parser.getParam(1);
        if (command.equals(Pop3CommandParser.STAT)) {
            PopStatHolder stat = this.consumer.getStatistics();
            this.messageCount = stat.getTotalMessages();
            this.reply(
                "+OK " + (this.messageCount - this.deleted.size()) + " " + (stat.getTotalMessageSize() - this.deletedSize)
            );
        } else if (command.equals(Pop3CommandParser.LIST) || command.equals(Pop3CommandParser.UIDL)) {
            this.list(param, command.equals(Pop3CommandParser.UIDL));
        } else if (command.equals(Pop3CommandParser.RETR)) {
            int number = this.toMessageNumber(param);
            if (number > 0) {
                this.sendMessage(number, -1);
            }
        } else if (command.equals(Pop3CommandParser.TOP)) {
            int number = this.toMessageNumber(param);
            if (number > 0) {
                int lines;
                try {
                    lines = Integer.parseInt(parser.getParam(2));
                } catch (NumberFormatException e) {
                    lines = -1;
                }
                if (lines < 0) {
                    this.reply("-ERR Invalid number of lines");
                } else {
                    this.sendMessage(number, lines);
                }
            }
        } else if (command.equals(Pop3CommandParser.DELE)) {
            int number = this.toMessageNumber(param);
            if (number > 0) {
                this.deleted.add(Integer.valueOf(number));
                List sizes = this.consumer.getMessageList(number);
                if (sizes.size() > 0) {
                    this.deletedSize += ((Integer) sizes.get(0)).intValue();
                }
                this.reply("+OK Message " + number + " deleted");
            }
        } else if (command.equals(Pop3CommandParser.NOOP)) {
            this.reply("+OK");
        } else if (command.equals(Pop3CommandParser.RSET)) {
            this.deleted.clear();
            this.deletedSize = 0;
            this.reply("+OK");
        } else {
            this.reply("-ERR Already logged in");
        }
    }
    
    /**
     * Answers LIST or UIDL. Without a parameter every message not marked deleted is listed,
     * otherwise the one message asked for.
     */
    
    private void list(
            final String param,
            final boolean uidl
    ) throws IOException {
        if (param.length() == 0) {
            // Sizes or unique ids of all messages, in message number order.
            List values = uidl ? this.consumer.getMessageUID(0) : this.consumer.getMessageList(-1);
            this.reply(uidl ? "+OK" : "+OK " + (this.messageCount - this.deleted.size()) + " messages");
            for (int i = 0; i < values.size(); i++) {
                if (!this.deleted.contains(Integer.valueOf(i + 1))) {
                    this.out.write((i + 1) + " " + values.get(i) + CRLF);
                }
            }
            this.out.write("." + CRLF);
            this.out.flush();
            return;
        }
        int number = this.toMessageNumber(param);
        if (number > 0) {
            List one = uidl ? this.consumer.getMessageUID(number) : this.consumer.getMessageList(number);
            if (one.size() == 0) {
                this.reply("-ERR No such message");
            } else {
                this.reply("+OK " + number + " " + one.get(0));
            }
        }
    }
    
    /**
     * Sends a message dot-stuffed and ended by a line with a single dot.
     * 
     * @param bodyLines number of body lines to send after the header (TOP), or -1 for all (RETR)
     */
    
    private void sendMessage(
            final int number,
            final int bodyLines
    ) throws IOException {
        File file = this.consumer.getMessage(number);
        if (file == null) {
            this.reply("-ERR Message " + number + " is not available");
            return;
        }
        String status = bodyLines < 0 ? "+OK " + file.length() + " octets" : "+OK";
        Pop3CommandLogger.getInstance().toClient(status);
        DotStuffWriter writer = new DotStuffWriter(this.out);
        writer.write(status + CRLF);
        Reader reader = new InputStreamReader(new FileInputStream(file), "ISO-8859-1");
        try {
            if (bodyLines < 0) {
                char[] buffer = new char[8192];
                int read;
                while ((read = reader.read(buffer)) > 0) {
                    writer.write(buffer, 0, read);
                }
            } else {
                BufferedReader lines = new BufferedReader(reader);
                boolean inBody = false;
                int left = bodyLines;
                String line;
                // The header and the blank line after it always go; then bodyLines lines of the body.
                while ((line = lines.readLine()) != null && (!inBody || left-- > 0)) {
                    writer.write(line + CRLF);
                    if (line.length() == 0) {
                        inBody = true;
                    }
                }
            }
        } finally {
            reader.close();
        }
        writer.close();
    }
    
    /**
     * Parses a message number. Replies with an error and returns -1 if it is out of range or marked
     * deleted.
     */
    
    private int toMessageNumber(
            final String param
    ) throws IOException {
        int number;
        try {
            number = Integer.parseInt(param);
        } catch (NumberFormatException e) {
            number = 0;
        }
        if (number < 1 || number > this.messageCount) {
            this.reply("-ERR No such message");
            return(-1);
        }
        if (this.deleted.contains(Integer.valueOf(number))) {
            this.reply("-ERR Message " + number + " already deleted");
            return(-1);
        }
        return(number);
    }
    
    private void reply(
            final String line
    ) throws IOException {
        Pop3CommandLogger.getInstance().toClient(line);
        this.out.write(line + CRLF);
        this.out.flush();
    }
}
