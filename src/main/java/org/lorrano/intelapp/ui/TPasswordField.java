package org.lorrano.intelapp.ui;

import javax.swing.JPasswordField;

/**
 * Password field of the program; font and colours come from the look-and-feel defaults.
 */
public class TPasswordField extends JPasswordField {

	public TPasswordField() {
		super();
	}

	public TPasswordField(int columns) {
		super(columns);
	}
}
