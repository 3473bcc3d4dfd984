package com.velronia.commons.gui.panel;

import javax.swing.JPanel;

/**
 * A status bar panel shown at the bottom of a frame.
 */
@SuppressWarnings("serial")
public class EnhancedStatusBar extends JPanel {
}
