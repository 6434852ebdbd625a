/*
 * Main application frame: an undecorated window with a transparent background, its own minimise,
 * full-screen and close buttons, and a top strip for dragging. The window holds one sheet at a
 * time; changePanel swaps sheets only when the old one agrees to close. toFullScreen and toWindow
 * switch modes, with origRect recording the windowed bounds. Main.INSTANCE.isFullScreen holds the
 * mode, so a newly opened sheet starts in the same mode.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.AnchorXYLayout;
import com.sk_jp.gui.UtilGUI;
import com.sk_jp.gui.component.XYPanel;
import com.sk_jp.res.RES;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.lorrano.api.ui.BasePanel;
import org.lorrano.api.ui.TransparentButton;

public class MainWindow extends JFrame {

	final protected static Log log = LogFactory.getLog(MainWindow.class);

	AppSheet current;
	/**
	 * Holds the three title buttons, the drag strip and, added last, the current sheet.
	 */
	XYPanel panel = new XYPanel();
	/**
	 * Invisible strip across the top 101 pixels that acts as the title bar for moving the window.
	 */
	JPanel handleArea = new JPanel();
	JButton minButton = new TransparentButton(
		RES.getIcon("close_icon/min_normal.png"),
		RES.getIcon("close_icon/min_pressed.png"),
		RES.getIcon("close_icon/min_hover.png")
	);
	JButton maxButton = new TransparentButton(
		RES.getIcon("close_icon/max_normal.png"),
		RES.getIcon("close_icon/max_pressed.png"),
		RES.getIcon("close_icon/max_hover.png")
	);
	JButton closeButton = new TransparentButton(
		RES.getIcon("close_icon/close_normal.png"),
		RES.getIcon("close_icon/close_pressed.png"),
		RES.getIcon("close_icon/close_hover.png")
	);
	/**
	 * Windowed bounds saved on entering full screen; null means the window is in window mode.
	 */
	Rectangle origRect;

	MainWindow() throws Exception {
		setUndecorated(true);
		setBackground(new Color(0, true));
		handleArea.setOpaque(false);
		handleArea.setPreferredSize(new Dimension(1010, 101));
		handleArea.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		MouseAdapter l = new MouseAdapter() {
			private MouseEvent start;
			private Window window;
			public void mousePressed(MouseEvent me) {
				// A drag is only started while in window mode (origRect null), so the window
				// cannot be moved in full screen; a press there ends an earlier drag.
				if (origRect == null) {
					start = me;
				} else {
					start = null;
				}
			}
			public void mouseDragged(MouseEvent me) {
				if (start == null) return;
				if (window == null) {
					// The window is looked up once, on the first drag, and reused for all later
					// drags.
					window = SwingUtilities.windowForComponent(me.getComponent());
				}
				Point eventLocationOnScreen = me.getLocationOnScreen();
				// Keeps the pressed point under the cursor: after a press at (30, 10) in the
				// strip, a drag to screen point (500, 200) moves the window to (470, 190).
				window.setLocation(eventLocationOnScreen.x - start.getX(), eventLocationOnScreen.y - start.getY());
			}
		};
		handleArea.addMouseListener(l);
		handleArea.addMouseMotionListener(l);
		closeButton.addActionListener(Main.INSTANCE.A_EXIT);
		minButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setState(Frame.ICONIFIED);
				}
			}
		);
		maxButton.setToolTipText(RES.get("tip.fullscreen"));
		maxButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Toggles on origRect rather than on the Main flag, and swaps the button icons
					// to restore or maximise to match the new mode.
					if (origRect == null) {
						toFullScreen();
						maxButton.setIcon(RES.getIcon("close_icon/restore_normal.png"));
						maxButton.setPressedIcon(RES.getIcon("close_icon/restore_pressed.png"));
						maxButton.setRolloverIcon(RES.getIcon("close_icon/restore_hover.png"));
						maxButton.setRolloverSelectedIcon(RES.getIcon("close_icon/restore_hover.png"));
						// The default cursor signals that the window can't be dragged in full
						// screen.
						handleArea.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
					} else {
						toWindow();
						maxButton.setIcon(RES.getIcon("close_icon/max_normal.png"));
						maxButton.setPressedIcon(RES.getIcon("close_icon/max_pressed.png"));
						maxButton.setRolloverIcon(RES.getIcon("close_icon/max_hover.png"));
						maxButton.setRolloverSelectedIcon(RES.getIcon("close_icon/max_hover.png"));
						handleArea.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					}
				}
			}
		);

		setTitle(RES.get("title"));
		setIconImage(RES.getImage("icon_48.png", true));
		// The buttons are anchored to the east edge 69, 40 and 11 pixels in, so they stay at the
		// top right whatever the frame width.
		panel.add(new XYPanel.P[] {
			new XYPanel.P(minButton, 69, 11, AnchorXYLayout.Constraints.HAnchor.EAST, AnchorXYLayout.Constraints.VAnchor.NORTH),
			new XYPanel.P(maxButton, 40, 11, AnchorXYLayout.Constraints.HAnchor.EAST, AnchorXYLayout.Constraints.VAnchor.NORTH),
			new XYPanel.P(closeButton, 11, 11, AnchorXYLayout.Constraints.HAnchor.EAST, AnchorXYLayout.Constraints.VAnchor.NORTH),
			new XYPanel.P(handleArea, 0, 0, 0, AnchorXYLayout.Constraints.VAnchor.NORTH, 0)
		});
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);

		setSize(1010, 691);
		setResizable(false);
		UtilGUI.toCenter(this);
		// Centres horizontally but puts the top edge 24 pixels from the top of the screen.
		setLocation(getX(), 24);
	}

	void changePanel(AppSheet sheet) {
		if (current != null) {
			// If the current sheet refuses to close, the switch is abandoned and the new sheet is
			// not shown.
			if (!current.closed()) return;
			panel.remove((JComponent)current);
		}
		JComponent c = (JComponent)sheet;
		// The sheet is sized to the frame before it gets the mode, so toFullScreen or toWindow
		// works from the frame's current size.
		c.setSize(getSize());
		current = sheet;
		if (Main.INSTANCE.isFullScreen) {
			sheet.toFullScreen();
		} else {
			sheet.toWindow();
		}
		// Index -1 appends, so the sheet becomes the last child; toFullScreen and toWindow rely on
		// that to find it.
		panel.add(c, -1);
		panel.revalidate();
		panel.repaint();
		// opened is called only after the sheet is in the panel and laid out, so it can refresh
		// its own contents.
		current.opened();
	}

	void refresh() {
		// Requires a sheet to have been shown by changePanel first.
		current.refresh();
	}

	public void open() {
		// Restores an iconified window before showing it and bringing it to the front.
		if (getState() == Frame.ICONIFIED) setState(Frame.NORMAL);
		setVisible(true);
		toFront();
	}

	public void toFullScreen() {
		// The bounds must be saved before the window is moved and resized, so toWindow can put it
		// back.
		origRect = getBounds();
		setLocation(0, 0);
		setSize(Toolkit.getDefaultToolkit().getScreenSize());
		// Assumes the last child is the current sheet and a BasePanel, so a sheet must already
		// have been added by changePanel.
		BasePanel sheet = (BasePanel)panel.getComponent(panel.getComponentCount() - 1);	// current
		sheet.setSize(getSize());
		Main.INSTANCE.isFullScreen = true;
	}

	public void toWindow() {
		// Must run before origRect is cleared; clearing it also lets the drag handler start drags
		// again.
		setBounds(origRect);
		origRect = null;
		handleArea.setVisible(true);
		BasePanel sheet = (BasePanel)panel.getComponent(panel.getComponentCount() - 1);	// current
		sheet.setSize(getSize());
		Main.INSTANCE.isFullScreen = false;
	}

}
