/*
 * Draws a HealthcareGraph into an offscreen image that is recreated whenever the component is
 * resized, and paints that image on demand. A graph must be set before the first resize, because
 * refresh dereferences it. A mouse-motion listener registered with the AWT toolkit maps the
 * pointer to data points in the graph's two series. It calls the Listener to show or hide a tip
 * and draws a vertical focus line at the matched point's date.
 */
package org.lorrano.intelapp;

import com.sk_jp.image.UtilImage;
import com.sk_jp.util.Util;

import java.awt.AWTEvent;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorrano.api.framework.data.HealthcareData;
import org.lorrano.intelapp.graph.HealthcareGraph;

@SuppressWarnings("serial")
public class HealthcareGraphCanvas extends JComponent {

	protected static final Log log = LogFactory.getLog(HealthcareGraphCanvas.class);

	private HealthcareGraph graph;
	private Image offscreen;
	private final Listener listener;
	private int focusX;

	public HealthcareGraphCanvas(Listener listener) {

		this.listener = listener;

		// mouse movement is tracked application-wide to show tips over data points
		for (AWTEventListener awtListener : Toolkit.getDefaultToolkit().getAWTEventListeners(AWTEvent.MOUSE_MOTION_EVENT_MASK)) {
			// al is a field initialised before the constructor body runs, so it is non-null here.
			// Registration is skipped if it is already among the toolkit's mouse-motion listeners.
			if (awtListener == al)
				return;
		}
		Toolkit.getDefaultToolkit().addAWTEventListener(al, AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	public HealthcareGraph getGraph() {
		return graph;
	}

	public void setGraph(HealthcareGraph graph) {
		this.graph = graph;
	}

	@Override
	public void reshape(int x, int y, int width, int height) {
		super.reshape(x, y, width, height);
		if (offscreen != null)
			offscreen.flush();
		// The old buffer is flushed and a new one is made at the new size, so the graph is always
		// painted at the component's current dimensions.
		offscreen = UtilImage.createBufferedImage(width, height, true);
		refresh();
	}

	/**
	 * The application-wide listener is added while the canvas is in a window and removed when it
	 * leaves, so a canvas that is no longer shown can be collected.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		Toolkit.getDefaultToolkit().addAWTEventListener(al, AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	@Override
	public void removeNotify() {
		Toolkit.getDefaultToolkit().removeAWTEventListener(al);
		super.removeNotify();
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if (offscreen != null)
			offscreen.flush();
	}

	public void setAgo(long time) {
		graph.setAgo(time);
		refresh();
	}

	public void refresh() {
		// No image exists before the first reshape, so an earlier refresh does nothing.
		if (offscreen == null)
			return;

		UtilImage.clear(offscreen);

		Graphics2D g = UtilImage.getGraphics(offscreen);
		graph.reset();

		graph.setSysMax(0);
		graph.setDiaMax(0);
		graph.setBmiMax(0);
		graph.setBmiMin(0);
		Double weight = Main.INSTANCE.currentUser.getMarkWeight();
		// A user with no mark weight gets 0 passed to the graph.
		graph.setMarkWeight(Util.isEmpty(weight) ? 0 : weight);
		// A paint failure is logged and not rethrown; the image is still disposed and repainted
		// with whatever was drawn.
		try {
			graph.paint(g, 0, 0, getWidth(), getHeight());
		} catch (Exception e) {
			log.warn("", e);
		}
		g.dispose();

		repaint();
	}

	@Override
	protected void paintComponent(Graphics graphics) {

		Graphics2D g = (Graphics2D) graphics;
		// A focusX of 0 means no point is focused, and the mouse handler resets it to 0 whenever
		// the pointer leaves the canvas or misses every point.
		if (focusX > 0) {
			Rectangle gr = graph.getGraphRect();
			g.setColor(Main.BASE_COLOR);
			g.drawLine(focusX, 0, focusX, gr.y + gr.height);
		}

		g.drawImage(offscreen, 0, 0, null);
	}

	@Override
	public void update(Graphics g) {
	}

	public interface Listener {
		void showTip(int graphIndex, int x, int y, HealthcareData data);
		void hideTip();
	}

	final AWTEventListener al = new AWTEventListener() {

		@Override
		public void eventDispatched(AWTEvent ev) {
			// The mask also delivers drag events; only plain moves are handled.
			if (ev.getID() != MouseEvent.MOUSE_MOVED)
				return;
			// getLocationOnScreen throws for a component that is not showing, so events are
			// ignored while the canvas is hidden.
			if (!isShowing())
				return;
			mouseMoved((MouseEvent) ev);
		}

		void mouseMoved(MouseEvent e) {

			// Screen coordinates become canvas-local: with the canvas at (100,200) on screen and
			// the pointer at (150,260), p becomes (50,60).
			Point p = getLocationOnScreen();
			p.x = e.getXOnScreen() - p.x;
			p.y = e.getYOnScreen() - p.y;
			// Repaints a 20-pixel strip centred on the old line to erase it before focusX changes.
			if (focusX > 0)
				repaint(focusX - 10, 0, 20, getHeight());
			if (contains(p) == false) {
				focusX = 0;
				listener.hideTip();
				return;
			}

			// Graph1 is tested before graph0, so where points of both series overlap, the tip
			// reports series 1.
			HealthcareData data = graph.getGraph1().getDataContainsRealPoint(p.x, p.y);
			if (data != null) {
				listener.showTip(1, p.x, p.y, data);
				// The focus line snaps to the x of the data point's date rather than the pointer's
				// x.
				focusX = graph.getXByDate(data.getCreated());
				repaint(focusX - 10, 0, 20, getHeight());
				return;
			}
			data = graph.getGraph0().getDataContainsRealPoint(p.x, p.y);
			if (data != null) {
				listener.showTip(0, p.x, p.y, data);
				focusX = graph.getXByDate(data.getCreated());
				repaint(focusX - 10, 0, 20, getHeight());
				return;
			}
			focusX = 0;
			listener.hideTip();
		}
	};
}
