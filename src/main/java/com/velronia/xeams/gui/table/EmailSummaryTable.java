/*
 * A CustomTable subclass that adds no behavior of its own.
 */
package com.velronia.xeams.gui.table;

import com.velronia.commons.gui.table.CustomTable;

@SuppressWarnings("serial")
public class EmailSummaryTable extends CustomTable {
}
