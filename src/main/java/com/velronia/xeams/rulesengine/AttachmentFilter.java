package com.velronia.xeams.rulesengine;

/**
 * Attachment filter
 */
public class AttachmentFilter extends ContentFilter {
    
    public AttachmentFilter(){ }
    
    public AttachmentFilter(String value, int weight) {
        super(value, weight);
    }
    
    public AttachmentFilter(String value, int weight, int operator) {
        super(value, weight, operator);
    }
    
    public Object clone(){
        // Returns an AttachmentFilter, not a plain ContentFilter. copy fills in the shared fields,
        // so the clone keeps the attachment filter type.
        AttachmentFilter f = new AttachmentFilter();
        f.copy(this);
        return f;
    }
    
    /**
     * Returns a unique number that identifies the type of filter
     */
    public int getFilterType() {
        return ContentFilter.FT_ATTACHMENT;
    }
    
    /**
     * Returns the filter type as a human readable string.
     */
    public String getFilterTypeStr(){
        return "attachment";
    }
    
}
