package com.velronia.commons.util.net.imap.server;

import com.velronia.commons.util.TGlob;
import com.velronia.commons.util.logging.LoggingFW;
import org.apache.log4j.Level;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ImapMessageHolder {

    private long messageIndex;
    private ImapFileReader messageFileReader = null;
    /**
     * File path, or the description passed to the reader. It is converted with new String, i.e.
     * with the platform default charset.
     */
    private byte[] messageFileName;
    private boolean cleanupRequested = false;
    private long uid;

    public ImapMessageHolder() {

    }

    /**
     * Deletes the file only after setCleanup was called. Calling this again once the file is gone
     * does nothing.
     */
    public void cleanup() {

        if (cleanupRequested)
        {
            File file = new File(new String(messageFileName));
            if (file.exists())
            {
                file.delete();
            }
        }
    }

    private List flags;

    public List getFlag() {
        return flags;
    }

    /**
     * Each flag gets a leading backslash, and the trailing space is trimmed. For example,
     * ["Seen","Deleted"] gives "\Seen \Deleted", and an empty list gives "".
     */
    public String getFlagString() {
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < flags.size(); i++) {
            buffer.append("\\").append((String) flags.get(i)).append(" ");
        }
        return buffer.toString().trim();
    }


    /**
     * Returns the message bytes, read through the messageFileReader if one
     * is set, otherwise from the file named by the message file name
     */
    public byte[] getMessage() {

        // Any failure is logged and null is returned, including a reader that itself returns null.
        // Callers must expect null.
        try {
            // A reader, when set, takes priority over reading the file from disk.
            if ( messageFileReader != null )
            {
                LoggingFW.log(Level.DEBUG_INT, this, "Will read message from messageFileReader");
                byte[] toReturn = messageFileReader.readMessageFile(new String(messageFileName));

                LoggingFW.log(Level.DEBUG_INT, this, "Total byte count: " + toReturn.length);

                return toReturn;
            }
            else
            {
                String messageFileNameString = new String( messageFileName );
                LoggingFW.log(Level.DEBUG_INT, this, "Will read message disk. Message file name: " + messageFileNameString);
                return TGlob.readFileToBytes( messageFileNameString  );
            }
        } catch (IOException e) {
            LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
            return null;
        } catch (Exception e) {
            LoggingFW.log(Level.ERROR_INT, this, e.getMessage(), e);
            return null;
        }

    }

    public long getMessageIndex() {
        return messageIndex;
    }

    public long getUid() {
        return uid;
    }

    /**
     * Indicates that when calling the cleanup method the message
     * file should be deleted from disk
     */
    public void setCleanup() {
        this.cleanupRequested = true;
    }

    public void setFlag(List flags) {
        this.flags = flags;
    }

    public void setMessageFileName(byte[] messageFileName) {
        this.messageFileName = messageFileName;
    }


    /**
     * If the messages are stored on something other than the
     * disk then they are read with the assistance
     * of this interface; the messageFileName set
     * in setMessageFileName(byte[] messageFileName) above
     * will be the messageFileDescription to pass to ImapFileReader's
     * readMessageFile method
     */
    public void setMessageFileReader(ImapFileReader messageFileReader) {
        this.messageFileReader = messageFileReader;
    }

    public void setMessageIndex(long messageIndex) {
        this.messageIndex = messageIndex;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

}
