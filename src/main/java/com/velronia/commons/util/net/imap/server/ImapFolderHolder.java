/*
 * Pairs a folder name with a bit set of IMAP LIST attributes and renders that set as the attribute
 * text for a LIST reply.
 */
package com.velronia.commons.util.net.imap.server;

public class ImapFolderHolder {

    private String folderName;
    private int folderOption;

    /**
     * Bit values that can be ORed together, so NO_SELECT | MARKED = 0x06.
     */
    public static final int NONE = 0x00;
    public static final int NO_INFERIORS = 0x01;
    public static final int NO_SELECT = 0x02;
    public static final int MARKED = 0x04;
    public static final int UNMARKED = 0x08;

    public ImapFolderHolder(String folderName, int folderOption) {
        this.folderName = folderName;
        this.folderOption = folderOption;
    }

    public String getFolderName() {
        return folderName;
    }

    public int getFolderOption() {
        return folderOption;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setFolderOption(int folderOption) {
        this.folderOption = folderOption;
    }

    @Override
    public String toString() {
        // NONE gives an empty string, and so does any value with none of the four bits set.
        if (folderOption == NONE) {
            return "";
        }

        StringBuffer buffer = new StringBuffer(32);

        // Attributes come out in a fixed order, each with a backslash prefix and separated by
        // spaces, so 0x06 yields \Noselect \Marked.
        if ((folderOption & NO_INFERIORS) == NO_INFERIORS) {
            buffer.append("\\Noinferiors");
        }

        if ((folderOption & NO_SELECT) == NO_SELECT) {
            if (buffer.length() > 0) {
                buffer.append(" ");
            }
            buffer.append("\\Noselect");
        }

        if ((folderOption & MARKED) == MARKED) {
            if (buffer.length() > 0) {
                buffer.append(" ");
            }
            buffer.append("\\Marked");
        }

        if ((folderOption & UNMARKED) == UNMARKED) {
            if (buffer.length() > 0) {
                buffer.append(" ");
            }
            buffer.append("\\Unmarked");
        }

        return buffer.toString();
    }

}
