package com.velronia.gui.chart.event;

import java.util.EventListener;

/**
 * Listener for changes to a chart title.
 */
public interface TitleChangeListener extends EventListener {

    /**
     * Called when a property of the title has changed.
     *
     * @param event the event
     */
    public void titleChanged(TitleChangeEvent event);
}
