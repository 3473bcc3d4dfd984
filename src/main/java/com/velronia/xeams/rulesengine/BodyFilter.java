package com.velronia.xeams.rulesengine;

/**
 * Content filter for the body
 */
public class BodyFilter extends ContentFilter {
    /**
     * Extra state beyond ContentFilter; copy and equalsOld carry it.
     */
    private boolean preProcessor = false;
    
    public BodyFilter(){ }
    
    public BodyFilter(String value, int weight) {
        super(value, weight);
    }
    
    public BodyFilter(String value, int weight, int operator) {
        super(value, weight, operator);
    }
    
    public Object clone(){
        BodyFilter f = new BodyFilter();
        f.copy(this);
        return f;
    }
    
    public void copy(ContentFilter f){
        // Only a BodyFilter source supplies the flag. Copying from another filter type leaves this
        // flag unchanged.
        if (f instanceof BodyFilter){
            BodyFilter bf = (BodyFilter)f;
            this.preProcessor = bf.isPreProcessor();
        }
        super.copy(f);
    }

    /**
     * Compares the value and the pre-processor flag.
     */
    public boolean equalsOld(Object o) { 
        // super.equals compares only values, so the flag check is added here. equals itself
        // ignores the flag.
        if (o instanceof BodyFilter && super.equals(o)) {
            BodyFilter bf = (BodyFilter)o;
            if (bf.preProcessor == this.preProcessor){
                return true;
            }
            return false;
        } else {
            return false;
        }
    }


    
    /**
     * Returns a unique number that identifies the type of filter
     */
    public int getFilterType() {
        return ContentFilter.FT_BODY;
    }
    
    /**
     * Returns the filter type as a human readable string.
     */
    public String getFilterTypeStr(){
        return "body";
    }
    
    /**
     * Indicates whether the body filter is 
     * a pre-processor.
     * @return TRUE, if it is a pre-processor. FALSE otherwise.
     */
    public boolean isPreProcessor() {
        return preProcessor;
    }
    /**
     * @param post The pre-processor flag to set.
     */
    public void setPreProcessor(boolean post) {
        this.preProcessor = post;
    }

}
