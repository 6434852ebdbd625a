/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.gui.PropertySheetLayout): written
 * from its callers in this project, only the members they call.
 */
package com.sk_jp.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lays children out as a property sheet: rows of a name and a value, in the order they were
 * added, two to a row. A child added with the constraint "r" goes to the right of the current
 * row's value, as a third column (a unit, say). Each column is as wide as its widest child and
 * each row as high as its highest child; every child fills its cell.
 */
public class PropertySheetLayout implements LayoutManager2 {

	private final int hgap;
	private final int vgap;
	private final Set<Component> right = new HashSet<Component>();

	/** hgap pixels between the columns, vgap pixels between the rows. */
	public PropertySheetLayout(int hgap, int vgap) {
		this.hgap = hgap;
		this.vgap = vgap;
	}

	public void addLayoutComponent(Component comp, Object constraints) {
		if ("r".equals(constraints)) {
			right.add(comp);
		} else {
			right.remove(comp);
		}
	}

	public void addLayoutComponent(String name, Component comp) {
		addLayoutComponent(comp, name);
	}

	public void removeLayoutComponent(Component comp) {
		right.remove(comp);
	}

	/** The children by row, three cells a row (a cell may be null). */
	private List<Component[]> rows(Container parent) {
		List<Component[]> rows = new ArrayList<Component[]>();
		Component[] row = null;
		int column = 2;
		for (Component c : parent.getComponents()) {
			if (right.contains(c)) {
				if (row == null) rows.add(row = new Component[3]);
				row[2] = c;
				column = 2;
			} else {
				if (column >= 2) {
					rows.add(row = new Component[3]);
					column = 0;
				}
				row[column++] = c;
			}
		}
		return rows;
	}

	private static int[] columnWidths(List<Component[]> rows) {
		int[] widths = new int[3];
		for (Component[] row : rows) {
			for (int i = 0; i < 3; i++) {
				if (row[i] != null) widths[i] = Math.max(widths[i], row[i].getPreferredSize().width);
			}
		}
		return widths;
	}

	private static int rowHeight(Component[] row) {
		int h = 0;
		for (Component c : row) {
			if (c != null) h = Math.max(h, c.getPreferredSize().height);
		}
		return h;
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			List<Component[]> rows = rows(parent);
			int[] widths = columnWidths(rows);
			int y = in.top;
			for (Component[] row : rows) {
				int h = rowHeight(row);
				int x = in.left;
				for (int i = 0; i < 3; i++) {
					if (row[i] != null) row[i].setBounds(x, y, widths[i], h);
					x += widths[i] + hgap;
				}
				y += h + vgap;
			}
		}
	}

	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			List<Component[]> rows = rows(parent);
			int[] widths = columnWidths(rows);
			int w = 0;
			for (int i = 0; i < 3; i++) {
				if (widths[i] > 0) w += (w > 0 ? hgap : 0) + widths[i];
			}
			int h = 0;
			for (Component[] row : rows) {
				h += (h > 0 ? vgap : 0) + rowHeight(row);
			}
			Insets in = parent.getInsets();
			return new Dimension(w + in.left + in.right, h + in.top + in.bottom);
		}
	}

	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}
}
