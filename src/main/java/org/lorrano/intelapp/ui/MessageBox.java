package org.lorrano.intelapp.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import com.sk_jp.res.RES;

/**
 * Modal dialog of the program. Its content pane has a BorderLayout; createWithButton puts a row of
 * buttons at SOUTH. showCenter returns 1 when the first button closed it and 0 for any other
 * button or when the window was closed. A Validator, when set, must accept before the first
 * button closes the dialog.
 */
public class MessageBox extends JDialog {

	public interface Validator {
		boolean isValid(MessageBox w);
	}

	private Validator validator;
	private int result;

	public MessageBox(Window parent) {
		super(parent, DEFAULT_MODALITY_TYPE);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setInsets(new Insets(10, 10, 10, 10));
	}

	public static MessageBox createWithButton(Window parent, String... labels) {
		final MessageBox box = new MessageBox(parent);
		JPanel row = new JPanel(new FlowLayout(FlowLayout.CENTER));
		row.setOpaque(false);
		for (int i = 0; i < labels.length; i++) {
			final boolean first = i == 0;
			JButton button = new TButton(labels[i]);
			button.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					if (first && box.validator != null && !box.validator.isValid(box)) {
						return;
					}
					box.result = first ? 1 : 0;
					box.dispose();
				}
			});
			row.add(button);
			if (first) {
				box.getRootPane().setDefaultButton(button);
			}
		}
		box.add(row, BorderLayout.SOUTH);
		return box;
	}

	public void setValidator(Validator validator) {
		this.validator = validator;
	}

	public void setInsets(Insets insets) {
		((JComponent)getContentPane()).setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
	}

	/**
	 * Packs the dialog, centres it on its parent (or the screen), shows it and waits until it is
	 * closed.
	 *
	 * @return 1 for the first button, 0 for any other button or closing the window
	 */
	public int showCenter() {
		result = 0;
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
		return result;
	}

	public static void alert(Component parent, Object message) {
		MessageBox box = createWithButton(windowOf(parent), RES.get("ok"));
		box.add(messageComponent(message), BorderLayout.CENTER);
		box.showCenter();
	}

	public static boolean confirm(Component parent, Object message) {
		return confirm(parent, message, RES.get("ok"));
	}

	public static boolean confirm(Component parent, Object message, String okLabel) {
		return confirm(parent, message, okLabel, RES.get("cancel"));
	}

	public static boolean confirm(Component parent, Object message, String okLabel, String cancelLabel) {
		MessageBox box = createWithButton(windowOf(parent), okLabel, cancelLabel);
		box.add(messageComponent(message), BorderLayout.CENTER);
		return box.showCenter() == 1;
	}

	private static Window windowOf(Component c) {
		if (c == null || c instanceof Window) {
			return (Window)c;
		}
		return SwingUtilities.getWindowAncestor(c);
	}

	/**
	 * A component is shown as it is; anything else as its text, a label per line.
	 */
	private static Component messageComponent(Object message) {
		if (message instanceof Component) {
			return (Component)message;
		}
		JPanel lines = new JPanel(new GridLayout(0, 1));
		lines.setOpaque(false);
		for (String line : String.valueOf(message).split("\n")) {
			lines.add(new TLabel(line));
		}
		return lines;
	}
}
