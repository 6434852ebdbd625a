package org.lorrano.intelapp.ui;

import javax.swing.JTextField;

/**
 * Text field of the program; font and colours come from the look-and-feel defaults.
 */
public class TTextField extends JTextField {

	public TTextField() {
		super();
	}

	public TTextField(int columns) {
		super(columns);
	}
}
