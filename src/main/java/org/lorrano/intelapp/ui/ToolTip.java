package org.lorrano.intelapp.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * A small undecorated window, owned by the owner's window, that shows lines of text (split on
 * "\n") starting offsetLeft pixels from its left edge. It never takes the focus.
 */
public class ToolTip {

	private static final int PAD = 6;

	private final JWindow window;
	private final JComponent pane;
	private String[] lines = new String[0];
	private int offsetLeft;

	public ToolTip(Component owner) {
		window = new JWindow(owner instanceof Window ? (Window)owner : SwingUtilities.getWindowAncestor(owner));
		window.setFocusableWindowState(false);
		pane = new JComponent() {
			@Override
			protected void paintComponent(Graphics g) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
				g.setColor(getForeground());
				g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
				g.setFont(getFont());
				FontMetrics fm = g.getFontMetrics();
				for (int i = 0; i < lines.length; i++) {
					g.drawString(lines[i], offsetLeft, PAD + fm.getAscent() + i * fm.getHeight());
				}
			}
		};
		pane.setFont(UIManager.getFont("ToolTip.font"));
		pane.setForeground(UIManager.getColor("ToolTip.foreground"));
		pane.setBackground(Color.WHITE);
		window.setContentPane(pane);
	}

	/**
	 * Sets the text and sizes the window to it: offsetLeft before the widest line, PAD after it
	 * and PAD above and below the lines.
	 */
	public void setText(String text, int offsetLeft) {
		this.lines = text.split("\n");
		this.offsetLeft = offsetLeft;
		FontMetrics fm = pane.getFontMetrics(pane.getFont());
		int width = 0;
		for (String line : lines) {
			width = Math.max(width, fm.stringWidth(line));
		}
		window.setSize(offsetLeft + width + PAD, lines.length * fm.getHeight() + 2 * PAD);
		pane.repaint();
	}

	/**
	 * Shows the window with its top left corner at the given screen point.
	 */
	public void show(Point screenPoint) {
		window.setLocation(screenPoint);
		window.setVisible(true);
	}

	public void hide() {
		window.setVisible(false);
	}

	public int getWidth() {
		return window.getWidth();
	}

	public int getHeight() {
		return window.getHeight();
	}

	public void setFont(Font font) {
		pane.setFont(font);
	}

	public void setForeground(Color color) {
		pane.setForeground(color);
	}
}
