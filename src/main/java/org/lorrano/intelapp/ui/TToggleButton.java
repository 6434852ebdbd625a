package org.lorrano.intelapp.ui;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A TButton that stays down when clicked: it has a toggle model, so callers keep it in JButton
 * fields and still put it in a ButtonGroup.
 */
public class TToggleButton extends TButton {

	public TToggleButton(String text) {
		this(text, null);
	}

	public TToggleButton(String text, Icon icon) {
		this(text, icon, null);
	}

	public TToggleButton(String text, Icon icon, String style) {
		super(text, icon, style);
		setModel(new JToggleButton.ToggleButtonModel());
	}
}
