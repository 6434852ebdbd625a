/*
 * A scrollable grid of picture buttons, one per local user, that reports a clicked user to a
 * Listener. refresh rebuilds the buttons from Main.users() and paints each name with a one-pixel
 * shadow. When built with canDrag, the buttons share a DragAdapter. Dropping a button onto another
 * moves it to that slot, renumbers every user's display index in the new order, saves each user
 * and re-sorts Main.INSTANCE.users.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.dnd.DragAdapter;
import com.sk_jp.image.UtilDraw;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import org.lorrano.api.ui.TransparentButton;
import org.lorrano.intelapp.data.LocalUser;

public class UserSelectorPanel
		extends JScrollPane
		implements DragAdapter.Listener {

	public static interface Listener {
		public void selected(LocalUser user);
	}

	Listener listener;
	boolean canDrag;
	DragAdapter dragAdapter = new DragAdapter(this);

	public JPanel getView() {
		return (JPanel) getViewport().getView();
	}

	public UserSelectorPanel(Listener l) {
		this(l, false);
	}

	public UserSelectorPanel(Listener l, boolean canDrag) {
		super(new JPanel());
		listener = l;
		this.canDrag = canDrag;
		getView().setOpaque(false);
		getViewport().setOpaque(false);
		setViewportBorder(null);
		setBorder(null);
	}

	public void refresh() {

		JPanel userButtons = getView();
		userButtons.removeAll();

		int count = Main.users().size();
		// Rows are the ceiling of count / 3: 4 users give (4 + 2) / 3 = 2 rows of 3 columns, while
		// a single user gets one row of one column.
		userButtons.setLayout(new GridLayout((count + 2) / 3, count > 1 ? 3 : 1));
		Font font = new Font("メイリオ", Font.BOLD, 20);
		for (final LocalUser user : Main.users()) {
			final String name = user.getName();
			JButton button = new TransparentButton("　", user.getIcon(130)) {

				protected void paintComponent(Graphics og) {
					super.paintComponent(og);

					Graphics2D g2 = (Graphics2D) og;
					g2.setColor(getForeground());
					g2.setFont(getFont());
					g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);

					int x = getWidth() / 2 - 110;
					// Names sit 50 px below centre on buttons taller than 200 px, otherwise at the
					// fixed y 148 within the 200 px preferred height. The 216 px wide text box
					// starts 110 px left of centre.
					int y = (getHeight() > 200) ? (getHeight() / 2 + 50) : 148;
					int w = 216;
					// Shadow first, then the name in white on top
					UtilDraw.drawStringCenter(g2, name, x + 1, y + 1, w, 40, 20, true);
					g2.setColor(Color.WHITE);
					UtilDraw.drawStringCenter(g2, name, x, y, w, 40, 20, true);
				}
			};

			// The action command carries the user name, which dropped uses to map buttons back to
			// users.
			button.setActionCommand(user.getName());
			button.setFont(font);
			button.setHorizontalTextPosition(SwingConstants.CENTER);
			button.setVerticalTextPosition(SwingConstants.BOTTOM);
			button.setFocusPainted(false);
			button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					// A click is ignored while a drag is in progress, so dragging a button does
					// not also select its user.
					if (dragAdapter.isDragging()) return;

					listener.selected(user);
				}
			});
			button.setPreferredSize(new Dimension(130, 200));
			userButtons.add(button);
			if (canDrag) {
				button.addMouseMotionListener(dragAdapter);
				button.addMouseListener(dragAdapter);
			}
		}
		userButtons.revalidate();
	}

	public void dropped(Component comp, Point dest) {

		// dest is treated as a screen point and shifted into the view's own coordinates before the
		// hit test.
		Point parentPos = getView().getLocationOnScreen();
		dest.translate(-parentPos.x, -parentPos.y);

		Component dropComp = getView().getComponentAt(dest.x,dest.y);
		int index = componentIndexOf(getView(), dropComp);
		// A point outside the view, or on empty space between buttons, yields no child index, so
		// the drop is ignored.
		if (index < 0) return;

		// Adding a component that is already in the view moves it to index and shifts the others
		// along.
		getView().add(comp, index);
		getView().revalidate();

		// Display indexes are renumbered 0, 1, 2 and so on in the new on-screen order, and each
		// user is saved. Buttons whose name matches no user are skipped and take no number.
		int count = 0;
		for (Component c : getView().getComponents()) {
			JButton b = (JButton)c;
			String userName = b.getActionCommand();
			LocalUser user = getUser(userName);
			if (user != null) {
				user.setDisplayIndex(count++);
				Main.INSTANCE.save(user);
			}
		}

		// Re-sorts the shared list by LocalUser's natural ordering after the indexes change.
		Collections.sort(Main.INSTANCE.users);
	}

	/**
	 * A linear search by name that returns the first match, or null when no user has that name.
	 */
	static LocalUser getUser(String userName) {
		for (LocalUser u : Main.INSTANCE.users) {
			if (userName.equals(u.getName())) {
				return u;
			}
		}
		return null;
	}

	/**
	 * Compares by identity and returns -1 for null or for a component that is not a direct child
	 * of c.
	 */
	int componentIndexOf(Container c, Component comp) {
		if (comp == null) return -1;

		Component[] components = c.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] == comp) return i;
		}
		return -1;
	}
}
