/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.gui.AnchorXYLayout): written from
 * its callers in this project, only the members they call.
 */
package com.sk_jp.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

/**
 * Places each child by its Constraints: a position counted from an edge of the container (or its
 * centre), and a size that is given, taken from the child's preferred size (0), or stretched
 * between two margins. Children added without constraints keep the bounds they were given.
 */
public class AnchorXYLayout implements LayoutManager2 {

	/**
	 * Where a child goes. For WEST and NORTH, x and y count from the left and top edges; for EAST
	 * and SOUTH, from the right and bottom edges to the child's right and bottom sides; for CENTER,
	 * a negative value centres the child in the container and any other value is where the
	 * child's centre goes. For WEST_AND_EAST and NORTH_AND_SOUTH, x and y are the left and top
	 * margins and w and h the right and bottom margins. Otherwise a w or h of 0 means the
	 * preferred size.
	 */
	public static class Constraints {

		public enum HAnchor { WEST, EAST, CENTER, WEST_AND_EAST }

		public enum VAnchor { NORTH, SOUTH, CENTER, NORTH_AND_SOUTH }

		final int x, y, w, h;
		final HAnchor hAnchor;
		final VAnchor vAnchor;

		/** At x, y from the top-left corner, w by h. */
		public Constraints(int x, int y, int w, int h) {
			this(x, y, w, h, HAnchor.WEST, VAnchor.NORTH);
		}

		public Constraints(int x, int y, int w, int h, HAnchor hAnchor, VAnchor vAnchor) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.hAnchor = hAnchor;
			this.vAnchor = vAnchor;
		}
	}

	private final Map<Component, Constraints> constraints = new HashMap<Component, Constraints>();

	public void addLayoutComponent(Component comp, Object c) {
		if (c == null) {
			constraints.remove(comp);
		} else if (c instanceof Constraints) {
			constraints.put(comp, (Constraints) c);
		} else {
			throw new IllegalArgumentException("not AnchorXYLayout.Constraints: " + c);
		}
	}

	public void addLayoutComponent(String name, Component comp) {
		constraints.remove(comp);
	}

	public void removeLayoutComponent(Component comp) {
		constraints.remove(comp);
	}

	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			Insets in = parent.getInsets();
			int width = parent.getWidth() - in.left - in.right;
			int height = parent.getHeight() - in.top - in.bottom;
			for (Component comp : parent.getComponents()) {
				Constraints c = constraints.get(comp);
				if (c == null) continue;
				Dimension pref = comp.getPreferredSize();
				int[] hx = place(c.hAnchor == Constraints.HAnchor.WEST_AND_EAST, c.hAnchor == Constraints.HAnchor.EAST,
						c.hAnchor == Constraints.HAnchor.CENTER, c.x, c.w, pref.width, width);
				int[] vy = place(c.vAnchor == Constraints.VAnchor.NORTH_AND_SOUTH, c.vAnchor == Constraints.VAnchor.SOUTH,
						c.vAnchor == Constraints.VAnchor.CENTER, c.y, c.h, pref.height, height);
				comp.setBounds(in.left + hx[0], in.top + vy[0], hx[1], vy[1]);
			}
		}
	}

	/**
	 * One axis: returns {position, size} within a container of the given length.
	 */
	private static int[] place(boolean stretch, boolean fromEnd, boolean center, int pos, int size, int pref, int length) {
		if (stretch) {
			return new int[] { pos, Math.max(0, length - pos - size) };
		}
		int s = size > 0 ? size : pref;
		if (fromEnd) {
			return new int[] { length - pos - s, s };
		}
		if (center) {
			return new int[] { pos < 0 ? (length - s) / 2 : pos - s / 2, s };
		}
		return new int[] { pos, s };
	}

	/**
	 * One axis: the container length that the child needs.
	 */
	private static int need(boolean stretch, boolean center, int pos, int size, int pref) {
		if (stretch) return pos + pref + size;
		int s = size > 0 ? size : pref;
		if (center) return pos < 0 ? s : pos + (s + 1) / 2;
		return pos + s;
	}

	public Dimension preferredLayoutSize(Container parent) {
		synchronized (parent.getTreeLock()) {
			int w = 0, h = 0;
			for (Component comp : parent.getComponents()) {
				Constraints c = constraints.get(comp);
				if (c == null) {
					Rectangle r = comp.getBounds();
					w = Math.max(w, r.x + r.width);
					h = Math.max(h, r.y + r.height);
					continue;
				}
				Dimension pref = comp.getPreferredSize();
				w = Math.max(w, need(c.hAnchor == Constraints.HAnchor.WEST_AND_EAST,
						c.hAnchor == Constraints.HAnchor.CENTER, c.x, c.w, pref.width));
				h = Math.max(h, need(c.vAnchor == Constraints.VAnchor.NORTH_AND_SOUTH,
						c.vAnchor == Constraints.VAnchor.CENTER, c.y, c.h, pref.height));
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
