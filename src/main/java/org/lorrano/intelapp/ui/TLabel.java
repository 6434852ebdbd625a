package org.lorrano.intelapp.ui;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * Label of the program; font and colours come from the look-and-feel defaults.
 */
public class TLabel extends JLabel {

	public TLabel() {
		super();
	}

	public TLabel(String text) {
		super(text);
	}

	public TLabel(String text, Icon icon, int horizontalAlignment, int verticalAlignment) {
		super(text, icon, horizontalAlignment);
		setVerticalAlignment(verticalAlignment);
	}
}
