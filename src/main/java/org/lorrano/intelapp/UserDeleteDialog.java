/*
 * Shows a modal dialog that lists users through UserSelectorPanel and asks Main to delete
 * whichever user is picked, closing only if the deletion succeeds. A background image is painted
 * beneath the transparent content panel.
 */
package org.lorrano.intelapp;

import com.sk_jp.gui.UtilGUI;
import com.sk_jp.gui.component.SKLabel;
import com.sk_jp.res.RES;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JPanel;

import org.lorrano.intelapp.data.LocalUser;

public class UserDeleteDialog extends JDialog implements UserSelectorPanel.Listener {

	@SuppressWarnings("serial")
	JPanel basePanel = new JPanel() {
		Image background = RES.getImage("back.png", true);
		{
			setOpaque(false);
		}
		@Override
		protected void paintComponent(Graphics g) {
			// The image is drawn before super, so the label and selector paint on top; because the
			// panel is not opaque, super does not cover the image.
			g.drawImage(background, 0, 0, null);
			super.paintComponent(g);
		}
	};
	SKLabel message = new SKLabel(RES.get("userDelete.label"));
	UserSelectorPanel panel = new UserSelectorPanel(this);

	public UserDeleteDialog(Window parent) {
		super(parent, RES.get("title.userDelete"), Dialog.ModalityType.APPLICATION_MODAL);
		setResizable(false);
		basePanel.setLayout(new BorderLayout());
		basePanel.add(message, BorderLayout.NORTH);
		basePanel.add(panel);
		getContentPane().add(basePanel);
		validate();
		setSize(400, 300);
		UtilGUI.toCenter(this);
		// Fills the selector with users once the dialog is built.
		panel.refresh();
	}

	@Override
	public void selected(LocalUser user) {
		// If deletion fails, the dialog stays open so another choice can be made.
		if (Main.INSTANCE.delete(user))
			dispose();
	}
}
