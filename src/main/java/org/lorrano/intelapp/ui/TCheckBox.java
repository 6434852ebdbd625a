package org.lorrano.intelapp.ui;

import javax.swing.JCheckBox;

/**
 * Check box of the program; it lets the panel behind it show through.
 */
public class TCheckBox extends JCheckBox {

	public TCheckBox(String text) {
		super(text);
		setOpaque(false);
	}
}
