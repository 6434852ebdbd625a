package org.lorrano.intelapp.ui;

import javax.swing.JComboBox;

/**
 * Combo box of the program; font and colours come from the look-and-feel defaults.
 */
public class TComboBox<E> extends JComboBox<E> {

	public TComboBox(E[] items) {
		super(items);
	}
}
