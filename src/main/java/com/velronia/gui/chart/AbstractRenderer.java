package com.velronia.gui.chart;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * <P>
 * Descrption : A minimal base class for renderers. Provides the property support and the rendering info
 * </P>
 */
public class AbstractRenderer {
    /**
     * Events fired through it report this renderer as their source.
     */
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private ChartRenderingInfo info = null;
    
	/**
	 * @return Returns the info.
	 */
	public ChartRenderingInfo getInfo() {
		return info;
	}
	/**
	 * @param info The info to set.
	 */
	public void setInfo(ChartRenderingInfo info) {
		// Changing info fires no property change.
		this.info = info;
	}

    /**
     * Add a property listener
     */
    public void addPropertyChangeListener(PropertyChangeListener listener){
        changeSupport.addPropertyChangeListener(listener);
    }
    /**
     * Remove a property listener
     */
    public void removePropertyChangeListener(PropertyChangeListener listener){
        changeSupport.removePropertyChangeListener(listener);
    }
    /**
     * Notify the listeners of a property change
     */
    protected void firePropertyChanged(String propertyName, Object oldValue, Object newValue){
        // No event is fired when the old and new values are equal and non-null.
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
}
