package org.lorrano.intelapp;

import com.sk_jp.gui.AnchorXYLayout;
import com.sk_jp.gui.component.XYPanel;
import com.sk_jp.res.RES;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.lorrano.api.ui.BasePanel;
import org.lorrano.intelapp.data.LocalUser;
import org.lorrano.intelapp.ui.TButton;
import org.lorrano.intelapp.ui.TLabel;

/**
 * Start menu sheet that lists local users, lets the user register a new one or exit, and opens a
 * user's main panel on selection. Each time it is opened, refresh shows or hides the register
 * buttons and the announcement line by whether any users exist.
 */
public class MenuPanel extends BasePanel implements AppSheet, UserSelectorPanel.Listener {

	/**
	 * Reports picks back to this panel through selected.
	 */
	UserSelectorPanel userButtons = new UserSelectorPanel(this, true);

	JLabel announce = new TLabel();
	/**
	 * Register button at the top right, shown only when users exist.
	 */
	JButton registerButton = new TButton(RES.get("label.user.register"), RES.getIcon("icon/plus_normal.png"));
	/**
	 * Large centred register button, shown only when there are no users, in place of the empty
	 * user list.
	 */
	JButton registerButton2 = new TButton(RES.get("label.user.register"), RES.getIcon("icon/plus_normal.png"));
	JButton exitButton = new TButton(RES.get("label.exit"), RES.getIcon("icon/power_normal.png"));

	public MenuPanel() {
		exitButton.setPressedIcon(RES.getIcon("icon/power_pressed.png"));
		registerButton.setPressedIcon(RES.getIcon("icon/plus_pressed.png"));
		exitButton.setIconTextGap(12);
		registerButton.setIconTextGap(12);
		announce.setForeground(Color.WHITE);
		announce.setHorizontalAlignment(SwingConstants.CENTER);
		announce.setHorizontalTextPosition(SwingConstants.RIGHT);
		registerButton.setToolTipText(RES.get("tip.register"));
		registerButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Both register buttons open the register panel with null.
					Main.INSTANCE.openRegisterPanel(null);
				}
			}
		);
		registerButton2.setToolTipText(RES.get("tip.register"));
		registerButton2.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Main.INSTANCE.openRegisterPanel(null);
				}
			}
		);
		exitButton.setToolTipText(RES.get("tip.exit"));
		exitButton.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					Main.INSTANCE.exit();
				}
			}
		);
		add(new XYPanel.P[] {
			new XYPanel.P(announce, -1, 110, AnchorXYLayout.Constraints.HAnchor.CENTER, AnchorXYLayout.Constraints.VAnchor.NORTH, 700, 74),
			new XYPanel.P(registerButton2, -1, -1, AnchorXYLayout.Constraints.HAnchor.CENTER, AnchorXYLayout.Constraints.VAnchor.CENTER, 196, 61),
			new XYPanel.P(userButtons, 60, 180, 60, 100, true),
			new XYPanel.P(registerButton, 24, 110, AnchorXYLayout.Constraints.HAnchor.EAST, AnchorXYLayout.Constraints.VAnchor.NORTH, 196, 61),
			new XYPanel.P(exitButton, -1, 30, AnchorXYLayout.Constraints.HAnchor.CENTER, AnchorXYLayout.Constraints.VAnchor.SOUTH, 196, 59)
		});
	}

	public void refresh() {
		// The two register buttons are shown in turn, so exactly one of them is visible at any
		// time.
		registerButton.setVisible(Main.INSTANCE.users.size() > 0);
		registerButton2.setVisible(Main.INSTANCE.users.size() == 0);
		if (Main.INSTANCE.users.size() == 0) {
			announce.setVisible(false);
		} else {
			announce.setVisible(true);
			// Clears any icon so the announcement shows text only.
			announce.setIcon(null);
			announce.setText(RES.get("label.menu.announce"));
		}
		// The user list is refreshed before revalidate so the layout reflects the current users.
		userButtons.refresh();
		revalidate();
	}

	public void opened() {
		refresh();
	}

	public boolean closed() {
		// Always agrees to close, so MainWindow.changePanel can always switch away from the menu.
		return true;
	}

	public void selected(LocalUser user) {
		// Called by the user selector when a user is picked.
		Main.INSTANCE.openUserMainPanel(user);
	}
}
