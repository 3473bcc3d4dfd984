package com.velronia.commons.gui.table;

import javax.swing.JTable;

/**
 * Base class of the application's tables.
 */
@SuppressWarnings("serial")
public class CustomTable extends JTable {
}
