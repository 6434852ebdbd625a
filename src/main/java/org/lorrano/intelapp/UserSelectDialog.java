/*
 * A modal window that asks the user to pick a local user from a UserSelectorPanel, with a message
 * above and a register button below, inside a nine-image stretchable frame. A pick is forwarded to
 * the caller's listener and the window is disposed. Escape disposes it without a pick, and the
 * register button hides it and hands the same listener to the registration panel.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.ImageWindow;
import com.sk_jp.gui.UtilGUI;
import com.sk_jp.gui.component.SKLabel;
import com.sk_jp.gui.component.StretchableImagePainter;
import com.sk_jp.res.RES;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.lorrano.intelapp.data.LocalUser;
import org.lorrano.intelapp.ui.TButton;

public class UserSelectDialog extends ImageWindow implements UserSelectorPanel.Listener {

	JPanel basePanel = new JPanel();
	SKLabel message;
	UserSelectorPanel panel = new UserSelectorPanel(this);
	JButton registerButton = new TButton(RES.get("label.user.register"), RES.getIcon("icon/plus_normal.png"));

	/**
	 * The caller's listener. The dialog itself listens to the selector panel and forwards picks to
	 * this one.
	 */
	UserSelectorPanel.Listener listener;

	public UserSelectDialog(Window parent, String msg, UserSelectorPanel.Listener l) {
		super(
				parent,
				Dialog.ModalityType.APPLICATION_MODAL,
				new StretchableImagePainter(
						RES.getImage("box/frame_nw.png", true),
						RES.getImage("box/frame_nc.png", true),
						RES.getImage("box/frame_ne.png", true),
						RES.getImage("box/frame_cw.png", true),
						RES.getImage("box/frame_cc.png", true),
						RES.getImage("box/frame_ce.png", true),
						RES.getImage("box/frame_sw.png", true),
						RES.getImage("box/frame_sc.png", true),
						RES.getImage("box/frame_se.png", true))
		);

		setFont(Main.BASE_FONT);
		// NO_EXCLUDE leaves this window open to blocking by other modal dialogs.
		setModalExclusionType(Dialog.ModalExclusionType.NO_EXCLUDE);

		listener = l;

		setResizable(false);

		// ESC
		InputMap imap = getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		// Escape is bound on the root pane for any focused descendant and disposes the window
		// without calling the listener.
		imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close-it");
		getRootPane().getActionMap().put("close-it", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		message = new SKLabel(msg);

		registerButton.setPressedIcon(RES.getIcon("icon/plus_pressed.png"));
		registerButton.setIconTextGap(12);
		registerButton.setToolTipText(RES.get("tip.register"));

		registerButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The window is hidden rather than disposed, and registration receives the
				// caller's listener rather than this dialog.
				setVisible(false);
				Main.INSTANCE.openRegisterPanel(listener);
			}
		});

		message.setForeground(Color.WHITE);
		basePanel.setBackground(Main.BASE_BACKGROUND_COLOR);
		basePanel.setLayout(new BorderLayout());
		basePanel.add(message, BorderLayout.NORTH);
		basePanel.add(panel, BorderLayout.CENTER);
		JPanel p = new JPanel();
		p.add(registerButton);
		basePanel.add(p , BorderLayout.SOUTH);

		getContentPane().add(basePanel);
		// Fills the selector with the current users before the window is packed.
		panel.refresh();
	}

	public void showCenter() {
		// pack sizes the window to its contents before it is centred and shown.
		pack();
		UtilGUI.toCenter(this);
		setVisible(true);
	}

	public void selected(LocalUser user) {
		// The listener is told first, then the window is disposed.
		listener.selected(user);
		dispose();
	}
}
