/*
 * Shows a list of HealthcareData rows in a JTable, with each column reading and writing a bean
 * property path through UtilBean. initializeColumns builds the column list from a sample instance
 * of the data class, rebuilds the table's column model and sets numeric comparators on its sorter.
 * Rows change through add, remove, removeSelectedData and clear, and each fires the matching table
 * event.
 */
package org.lorrano.api.ui;

import com.sk_jp.res.RES;
import com.sk_jp.util.UtilBean;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.api.framework.data.Value;

public class HealthcareTableModel extends AbstractTableModel {
	/**
	 * getData hands out this live list, so changes made to it directly fire no table events.
	 */
	private final List<HealthcareData> list = new ArrayList<HealthcareData>();
	private final List<Column> columnDefs = new ArrayList<Column>();
	
	/**
	 * Holds a property path, header text, preferred width, value type and editable flag; a null
	 * type is shown as String.
	 */
	public static class Column {
		public Column(String propName, String name, int width) {
			this(propName, name, width, null, false);
		}
		public Column(String propName, String name, int width, Class<?> clazz) {
			this(propName, name, width, clazz, false);
		}
		public Column(String propName, String name, int width, Class<?> clazz, boolean editable) {
			super();
			this.propName = propName;
			this.name = name;
			this.width = width;
			this.clazz = clazz;
			this.editable = editable;
		}
		String propName;
		public String getPropName() {
			return propName;
		}
		public void setPropName(String propName) {
			this.propName = propName;
		}
		String name;
		int width;
		Class<?> clazz;
		boolean editable;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getWidth() {
			return width;
		}
		public void setWidth(int width) {
			this.width = width;
		}
		public Class<?> getType() {
			return clazz;
		}
		public void setType(Class<?> type) {
			this.clazz = type;
		}
		public boolean isEditable() {
			return editable;
		}
		public void setEditable(boolean editable) {
			this.editable = editable;
		}
	}
	/**
	 * Columns are ordered as selection checkbox, creation date, one column per Value of a new
	 * instance, then device id and serial. If that instance cannot be built, only the value
	 * columns are missing.
	 */
	public void initializeColumns(JTable table, Class<? extends HealthcareData> clazz) {
		columnDefs.clear();
		columnDefs.add(new Column("userAttributes.selected", RES.get("col.mine"), 36, Boolean.class, true));
		columnDefs.add(new Column("created", RES.get("col.date"), 128, Date.class));
		try {
			for (Value v: clazz.newInstance()) {
				// A value with key k is read through the path "values.k.value".
				columnDefs.add(new Column("values."+v.getKey()+".value",v.getName(), 64, v.getType()));
			}
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		columnDefs.add(new Column("deviceId", RES.get("col.device"), 128));
		columnDefs.add(new Column("deviceSerial", RES.get("col.deviceSerial"), 128));
		
		adjustColumnDefs(columnDefs);
		
		TableColumnModel cm = table.getColumnModel();
    	// Clears the old columns so that repeated calls do not stack up duplicates.
    	while (cm.getColumnCount() > 0) {
    		cm.removeColumn(cm.getColumn(0));
    	}
    	for (int i=0; i<columnDefs.size(); i++) {
			// Model index i ties view column i to columnDefs entry i.
			cm.addColumn(new TableColumn(i, columnDefs.get(i).width));
    	}
		fireTableChanged(null);
		@SuppressWarnings("unchecked")
		TableRowSorter<TableModel> sorter = (TableRowSorter<TableModel>)table.getRowSorter();
        for (int i=0; i<columnDefs.size(); i++) {
        	Column d = columnDefs.get(i);
			cm.getColumn(i).setPreferredWidth(d.width);
			if (d.getType() != null) {
            	// Numeric columns, such as Double or Integer, sort by their number.
            	if (Number.class.isAssignableFrom(d.getType())) {
            		sorter.setComparator(i, NUMBER_COMPARATOR);
            	}
			}
		}
	}
	/**
	 * Orders by double value; for example, Integer 10 against Double 9.5 is positive.
	 */
	static final Comparator<Number> NUMBER_COMPARATOR = new Comparator<Number>() {
		@Override
		public int compare(Number o0, Number o1) {
			if (o0.equals(o1))
				return 0;
			return Double.compare(o0.doubleValue(), o1.doubleValue());
		}};
	/**
	 * Runs after the default list is built and before the column model is, so overrides can add,
	 * drop or reorder entries.
	 */
	protected void adjustColumnDefs(List<Column> columnDefs) {
		// overridable
	}
	public List<HealthcareData>getData() {
		return list;
	}
	public List<HealthcareData>getSelectedData() {
		return getSelectedData(list);
	}
	/**
	 * A row counts as selected when its user-attributes flag is set, which is the flag the first
	 * column edits.
	 */
	public static List<HealthcareData>getSelectedData(List<HealthcareData> list) {
		List<HealthcareData> selected = new ArrayList<HealthcareData>();
		for (HealthcareData d: list) {
			if (d.getUserAttributes().isSelected()) {
				selected.add(d);
			}
		}
		return selected;
	}
	public boolean remove(HealthcareData d) {
		// indexOf uses equals, so only the first equal row is removed.
		int i = list.indexOf(d);
		if (i < 0)
			return false;
		list.remove(i);
		fireTableRowsDeleted(i, i);
		return true;
	}
	public void removeSelectedData() {
		for (int i=0; i<list.size(); i++) {
			HealthcareData d = list.get(i);
			if (d.getUserAttributes().isSelected()) {
				list.remove(i);
				fireTableRowsDeleted(i, i);
				// Stepping back rechecks the row that shifted into slot i. For example, with rows
				// 2 and 3 selected, row 3 moves to 2 and is checked next.
				i--;
			}
		}
	}
	public void clear() {
		list.clear();
		fireTableChanged(null);
	}
	public void add(HealthcareData d) {
		list.add(d);
		fireTableRowsInserted(list.size() - 1, list.size() - 1);
	}
	@Override
	public int getColumnCount() {
		return columnDefs.size();
	}
	@Override
	public boolean isCellEditable(int row, int col) {
		return columnDefs.get(col).editable;
	}
	@Override
	public String getColumnName(int col) {
		return columnDefs.get(col).name;
	}
	@Override
	public Class<?> getColumnClass(int col) {
		Class<?> c = columnDefs.get(col).clazz;
		// The String fallback gives untyped columns a default renderer.
		return c == null ? String.class : c;
	}
	@Override
	public int getRowCount() {
		return list.size();
	}
	@Override
	public Object getValueAt(int row, int col) {
		HealthcareData d = list.get(row);
		Object v = UtilBean.get(d, columnDefs.get(col).propName);
		Class<?> c = columnDefs.get(col).getType();
		if (c == null || v == null)
			return v;
		// Numeric values go through their text into a Double, so Integer 5 shows as 5.0 and sorts
		// with NUMBER_COMPARATOR.
		if (Number.class.isAssignableFrom(c)) {
			return Double.parseDouble(String.valueOf(v));
		}
		return v;
	}
	@Override
	public void setValueAt(Object v, int row, int col) {
		HealthcareData d = list.get(row);
		// No event is fired here. By default only the selection column is editable, so this mostly
		// stores the checkbox state.
		UtilBean.set(d, columnDefs.get(col).propName, v);
	}
}
