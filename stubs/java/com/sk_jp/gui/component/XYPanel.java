/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.gui.component.XYPanel): written from
 * its callers in this project, only the members they call.
 */
package com.sk_jp.gui.component;

import com.sk_jp.gui.AnchorXYLayout;
import com.sk_jp.gui.AnchorXYLayout.Constraints;
import com.sk_jp.gui.AnchorXYLayout.Constraints.HAnchor;
import com.sk_jp.gui.AnchorXYLayout.Constraints.VAnchor;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * A see-through panel laid out by AnchorXYLayout. Children added with a P are placed by its
 * constraints; children added with a plain add(c) keep the bounds they were given.
 */
public class XYPanel extends JPanel {

	/**
	 * A child and where it goes. A width or height of 0 means the child's preferred size.
	 */
	public static class P {

		private final Component component;
		private final Constraints constraints;

		/** At x, y from the top-left corner, at its preferred size. */
		public P(Component c, int x, int y) {
			this(c, x, y, 0, 0);
		}

		/** At x, y from the top-left corner, w by h. */
		public P(Component c, int x, int y, int w, int h) {
			this(c, x, y, HAnchor.WEST, VAnchor.NORTH, w, h);
		}

		/** At x, y counted as the anchors say, at its preferred size. */
		public P(Component c, int x, int y, HAnchor hAnchor, VAnchor vAnchor) {
			this(c, x, y, hAnchor, vAnchor, 0, 0);
		}

		/** At x, y counted as the anchors say, w by h. */
		public P(Component c, int x, int y, HAnchor hAnchor, VAnchor vAnchor, int w, int h) {
			component = c;
			constraints = new Constraints(x, y, w, h, hAnchor, vAnchor);
		}

		/**
		 * Stretched from left pixels off the left edge to right pixels off the right edge; y counted
		 * as vAnchor says; h high.
		 */
		public P(Component c, int left, int y, int right, VAnchor vAnchor, int h) {
			this(c, left, y, HAnchor.WEST_AND_EAST, vAnchor, right, h);
		}

		/**
		 * With margins true: stretched both ways, left, top, right and bottom pixels off the edges.
		 * With margins false: at left, top from the top-left corner, right by bottom in size.
		 */
		public P(Component c, int left, int top, int right, int bottom, boolean margins) {
			this(c, left, top, margins ? HAnchor.WEST_AND_EAST : HAnchor.WEST,
					margins ? VAnchor.NORTH_AND_SOUTH : VAnchor.NORTH, right, bottom);
		}
	}

	public XYPanel() {
		super(new AnchorXYLayout());
		setOpaque(false);
	}

	public void add(P... ps) {
		for (P p : ps) {
			add(p.component, p.constraints);
		}
	}
}
