package com.velronia.xeams.util;

/**
 * Holder for one attachment. File name and content type read as "" rather than null, but bytes and
 * content ID can be null.
 */
public class EmailAttachment {
    private byte[] bytes;
    private String contentType;
    private String fileName;
    private String contentID;

    public static void main(String[] args) {
        new EmailAttachment();
    }


    /**
     *  Gets the bytes attribute of the EmailAttachment object
     *
     * @return The bytes value
     */
    public byte[] getBytes() {
        return bytes;
    }


    /**
     *  Gets the contentType attribute of the EmailAttachment object
     *
     * @return The contentType value
     */
    public String getContentType() {
        if(contentType==null) {
            return "";
        }

        // Whitespace is trimmed on read. The stored value keeps whatever was set.
        return contentType.trim();
    }


    /**
     *  Gets the fileName attribute of the EmailAttachment object
     *
     * @return The fileName value
     */
    public String getFileName() {
        if(fileName==null) {
            return "";
        }

        return fileName;
    }




    /**
     *  Sets the bytes attribute of the EmailAttachment object
     *
     * @param  bytes  The new bytes value
     */
    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }


    /**
     *  Sets the contentType attribute of the EmailAttachment object
     *
     * @param contentType  The new contentType value
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }


    /**
     *  Sets the fileName attribute of the EmailAttachment object
     *
     * @param  fileName  The new fileName value
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


    public String toString() {
        // Never null; an attachment without a file name prints as "".
        return getFileName();
    }


	public String getContentID() {
		return contentID;
	}


	public void setContentID(String contentID) {
		this.contentID = contentID;
	}
}
