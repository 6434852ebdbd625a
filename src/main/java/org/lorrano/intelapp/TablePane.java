/*
 * Shows one type of healthcare record in a sortable JTable inside a scroll pane. An anonymous
 * HealthcareTableModel trims and sizes the column definitions for that type and rescales two
 * FitnessMonitor columns, while Double and Date cells go through the nested renderers. refresh
 * rebuilds the columns and rows and resets sorting, whereas add only appends rows.
 */
package org.lorrano.intelapp;

import com.sk_jp.util.UtilDate;

import java.awt.Color;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.lorrano.api.framework.data.FitnessMonitor;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.WeighingScale;
import org.lorrano.api.ui.HealthcareTableModel;
import org.lorrano.api.ui.SpringPanel;

public class TablePane extends SpringPanel {
	/**
	 * Sorts by column 1, in descending order.
	 */
	static final List<RowSorter.SortKey> DEFAULT_SORT_KEYS = Collections.singletonList(new RowSorter.SortKey(1, SortOrder.DESCENDING));

	public static class NumberRenderer extends DefaultTableCellRenderer {
		/**
		 * Groups thousands and keeps up to two decimals, so 1234.567 is shown as "1,234.57".
		 */
		DecimalFormat formatter = new DecimalFormat("#,###.##");

		@Override
		public void setValue(Object value) {
			setHorizontalAlignment(SwingConstants.RIGHT);
			setText((value == null) ? "" : formatter.format(value));
		}
	}

	public static class DateRenderer extends DefaultTableCellRenderer {
		DateFormat formatter = new SimpleDateFormat("yy - MM - dd " + " HH:mm");

		@Override
		public void setValue(Object value) {
			// String values are parsed into a Date first, and a null result gives an empty cell.
			if (value instanceof String)
				value = UtilDate.parse((String)value);
			setText((value == null) ? "" : formatter.format((Date)value));
		}
	}

	HealthcareTableModel model	= new HealthcareTableModel() {
		@Override
		protected void adjustColumnDefs(List<Column> columnDefs) {
			// Drops the last two definitions, blanks the first header and sets widths, with 90 for
			// each remaining column when there are more than 7 and 120 otherwise. For
			// WeighingScale the third definition is then removed, after the widths are set, so at
			// least eight must remain for get(7).
			columnDefs.remove(columnDefs.size() - 1);
			columnDefs.remove(columnDefs.size() - 1);
			columnDefs.get(0).setName("");
			columnDefs.get(0).setWidth(25);
			columnDefs.get(1).setWidth(212);
			int c = columnDefs.size();
			for (int i = 2; i < c; i++) {
				columnDefs.get(i).setWidth((c > 7) ? 90 : 120);
			}
			if (WeighingScale.class.isAssignableFrom(type)) {
				columnDefs.remove(2);
				columnDefs.get(7).setWidth(70);
			}
		}

		@Override
		public Object getValueAt(int row, int col) {
			// For FitnessMonitor, columns 3 and 4 are divided by 1000, so 2500.0 is shown as 2.5,
			// and null stays null.
			if (FitnessMonitor.class.isAssignableFrom(type)	&& (col == 3 || col == 4)) {
				Double v = (Double)super.getValueAt(row, col);
				return v == null ? null : (v / 1000.0);
			} else {
				return super.getValueAt(row, col);
			}
		}
	};
	JTable table = new JTable(model); 
	/**
	 * Read by the model overrides, which only run after the constructor has set it.
	 */
	Class<? extends HealthcareData> type;
	float X1 = 0.1f, X2 = 0.5f;


	public TablePane(Class<? extends HealthcareData> type) {
		this.type = type;
		setOpaque(false);
		// refresh depends on this sorter existing when it calls getRowSorter().
		table.setAutoCreateRowSorter(true);
		// Turning off auto-resize keeps the widths set in adjustColumnDefs and lets the table
		// scroll sideways.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setRowHeight(26);
		table.setDefaultRenderer(Double.class, new NumberRenderer());
		table.setDefaultRenderer(Date.class, new DateRenderer());
		table.getTableHeader().setFont(Main.TABLE_FONT);
		table.setFont(Main.TABLE_FONT);
		JScrollPane scrollPane = new JScrollPane(table); 
		scrollPane.getViewport().setBackground(Color.WHITE);
		add(new P[] {
			new P(scrollPane, 0, 0, 1, 1),
		});
	}

	public Class<? extends HealthcareData> getType() {
		return type;
	}

	/**
	 * Replaces the table contents with the given records.
	 * 
	 * @param list
	 */
	public void refresh(List<HealthcareData> list) {
		model.clear();
		// Columns are rebuilt on every call, and a null list leaves the table empty.
		model.initializeColumns(table, type);
		if (list != null) {
			for (HealthcareData record : list) {
				model.add(record);
			}
		}
		table.getRowSorter().setSortKeys(DEFAULT_SORT_KEYS);

	}

	/**
	 * Appends rows without touching the columns or the sort order, and always returns true.
	 */
	public boolean add(List<HealthcareData> list) {
		for (HealthcareData record : list)
			add(record);
		return true;
	}

	private void add(HealthcareData record) {
		model.add(record);
	}

}
