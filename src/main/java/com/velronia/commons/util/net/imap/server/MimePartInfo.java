/*
 * A mutable holder in which each of the five fields has its own setter and getter, and the fields
 * are independent: setting one never changes another, so isMultipart and getContentType can
 * disagree if callers set them that way.
 */
package com.velronia.commons.util.net.imap.server;

/**
 * Holds what is known about one MIME part. Nothing is validated: strings stay null and flags stay
 * false until set.
 */
final class MimePartInfo {
    private boolean multipart;
    private String contentType;
    private boolean attachment;
    /**
     * Stored and returned exactly as passed, with no case change or trimming, so callers comparing
     * it must handle case themselves.
     */
    private String encoding;
    private String charset;
	
    /**
     * Leaves every field at its default until the setters run.
     */
    public MimePartInfo() {
    }
	
    public final void setMultipart(
            final boolean isMultipart
    ) {
        multipart = isMultipart;
    }
	
    public final boolean isMultipart() {
        return multipart;
    }
	
    public final void setContentType(
            final String ct
    ) {
        contentType = ct;
    }
	
    public final void setAttachment(
            final boolean isAttachment
    ) {
        attachment = isAttachment;
    }
	
    public final void setEncoding(
            final String encoding
    ) {
        this.encoding = encoding;
    }
	
    public final void setCharset(
            final String charset
    ) {
        this.charset = charset;
    }
	
    public final String getContentType() {
        return contentType;
    }
	
    public final boolean isAttachment() {
        return attachment;
    }
	    
    public final String getEncoding() {
        return encoding;
    }
	    
    public final String getCharset() {
        return charset;
    }
}
