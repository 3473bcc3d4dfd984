package com.velronia.gui.chart.event;

import com.velronia.gui.chart.AbstractTitle;

import java.util.EventObject;

/**
 * Tells the listeners that a property of a chart title has changed. The source is the title.
 */
@SuppressWarnings("serial")
public class TitleChangeEvent extends EventObject {

    public TitleChangeEvent(AbstractTitle title) {
        super(title);
    }
}
