/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.gui.UtilGUI): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.gui;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class UtilGUI {

	private UtilGUI() {
	}

	/** Centres the window on the screen. */
	public static void toCenter(Window w) {
		w.setLocationRelativeTo(null);
	}

	/** Centres the window over the component (on the screen when it is null or not showing). */
	public static void toCenter(Window w, Component parent) {
		w.setLocationRelativeTo(parent);
	}

	/** The window that holds the component, or null when it is in none. */
	public static Window getParentWindow(Component c) {
		return SwingUtilities.getWindowAncestor(c);
	}

	/**
	 * Makes the component's font one point smaller at a time until the text fits in maxWidth by
	 * maxHeight pixels (or the font is 1 point).
	 */
	public static void adjustFontSize(JComponent c, String text, int maxWidth, int maxHeight) {
		Font font = c.getFont();
		FontMetrics fm = c.getFontMetrics(font);
		while (font.getSize2D() > 1 && (fm.stringWidth(text) > maxWidth || fm.getHeight() > maxHeight)) {
			font = font.deriveFont(font.getSize2D() - 1f);
			fm = c.getFontMetrics(font);
		}
		c.setFont(font);
	}
}
