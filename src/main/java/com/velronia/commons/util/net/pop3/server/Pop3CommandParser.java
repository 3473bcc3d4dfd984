package com.velronia.commons.util.net.pop3.server;

import com.velronia.commons.util.TokenHolder;

/**
 * Specific POP3 command parser.
 */

public class Pop3CommandParser {
    
    /**
     * Supported POP3 commands.
     * POP3 command definition starts here.
     */
    
    public static final String USER = "USER";
    public static final String PASS = "PASS";
    public static final String STAT = "STAT";
    public static final String LIST = "LIST";
    public static final String UIDL = "UIDL";
    public static final String DELE = "DELE";
    public static final String NOOP = "NOOP";
    public static final String RSET = "RSET";
    public static final String QUIT = "QUIT";
    public static final String TOP  = "TOP";
    public static final String RETR = "RETR";
    
    /**
     * Data members
     */
    
    private String rawLine;
    private String command;
    private String errorMessage;
    private boolean valid;
    private TokenHolder tokens;
    
    /**
     * Constructor
     */
    
    public Pop3CommandParser(
            final String rawLine
    ) {
        this.rawLine = rawLine;
        this.valid = true;
        this.errorMessage = "";
        // A null or blank line is invalid with an empty error message. command and tokens stay
        // null.
        if (this.rawLine == null || this.rawLine.trim().length() == 0) {
            this.valid = false;
        } else {
            
            // get the command and immediately validate it
            // and its number of parameters
            
            this.tokens = new TokenHolder(this.rawLine, " ");
            // The first token is upper-cased, so commands match regardless of case.
            this.command = this.tokens.getTokenAt(0).toUpperCase();
            if (this.command.equals(TOP)) {
                // The token count includes the command, so 3 tokens means 2 parameters, e.g. "TOP
                // 1 10".
                if (this.tokens.getTokenCount() != 3) {
                    this.valid = false;
                    this.errorMessage = this.command + " requires 2 parameters";
                    return;
                }
            // for DELE, PASS, USER, RETR
            } else if ( this.command.equals(DELE) ||this.command.equals(PASS) || 
                        this.command.equals(USER) || this.command.equals(RETR)   ) {
                // Exactly 2 tokens, e.g. "RETR 3". A value containing a blank splits into more
                // tokens and is rejected.
                if (this.tokens.getTokenCount() != 2) {
                    this.valid = false;
                    this.errorMessage = this.command + " requires 1 parameter";
                    return;
                }
                
            // for 0 parameter commands
            
            } else if (this.command.equals(LIST) ||
                       this.command.equals(NOOP) || 
                       this.command.equals(QUIT) ||
                       this.command.equals(RSET) || 
                       this.command.equals(STAT) ||
                       this.command.equals(UIDL)
            ) {
                // The token count is not checked for this group, so an argument such as "LIST 2"
                // or "UIDL 2" is accepted.
                this.valid = true;
            } else {
                // command stays set for unsupported commands, so it can still be reported.
                this.valid = false;
                this.errorMessage = this.command + " is not supported";
            }
        }
    }
    
    /**
     * isValid - check if the command is valid.
     * 
     * @return
     */
    
    public boolean isValid() {
        return(this.valid);
    }
    
    /**
     * getCommand
     * 
     * @return
     */
    
    public String getCommand() {
        return(this.command);
    }
    
    /**
     * getErrorMessage
     * 
     * @return
     */
    
    public String getErrorMessage() {
        return(this.errorMessage);
    }
    
    /**
     * getParam
     * 
     * Only to be called after verifiying the command.  The caller a priori 
     * knows how many parameters this command will require.
     * 
     * @param paramNumber
     * @return
     */
    
    public String getParam(
            final int paramNumber
    ) {
        // Token 0 is the command, so parameter 1 is the first argument.
        return(this.tokens.getTokenAt(paramNumber));
    }
}
