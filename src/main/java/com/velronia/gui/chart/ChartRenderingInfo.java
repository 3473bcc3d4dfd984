package com.velronia.gui.chart;

/**
 * Information about a chart rendering, kept by a renderer.
 */
public class ChartRenderingInfo {
}
