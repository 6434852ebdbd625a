/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.gui.dnd.DragAdapter): written from
 * its callers in this project, only the members they call.
 */
package com.sk_jp.gui.dnd;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DragSource;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

/**
 * Mouse and mouse-motion listener for components that can be dragged: a press followed by a move
 * past the drag threshold is a drag; releasing it tells the listener which component was dropped
 * and where on the screen.
 */
public class DragAdapter extends MouseAdapter {

	public interface Listener {
		void dropped(Component comp, Point screenPoint);
	}

	private final Listener listener;
	private Point pressed;
	private boolean dragging;

	public DragAdapter(Listener listener) {
		this.listener = listener;
	}

	/**
	 * True from the start of a drag until the events of its release have been handled, so an
	 * action fired by that release can tell it apart from a click.
	 */
	public boolean isDragging() {
		return dragging;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		pressed = e.getLocationOnScreen();
		dragging = false;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (pressed == null || dragging) return;
		Point p = e.getLocationOnScreen();
		int threshold = DragSource.getDragThreshold();
		if (Math.abs(p.x - pressed.x) > threshold || Math.abs(p.y - pressed.y) > threshold) {
			dragging = true;
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		pressed = null;
		if (!dragging) return;
		listener.dropped(e.getComponent(), e.getLocationOnScreen());
		// Cleared after the other listeners of this release have run.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				dragging = false;
			}
		});
	}
}
