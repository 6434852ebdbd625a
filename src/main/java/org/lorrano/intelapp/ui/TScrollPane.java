package org.lorrano.intelapp.ui;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * Scroll pane of the program; where its view does not paint, the panel behind shows through.
 */
public class TScrollPane extends JScrollPane {

	public TScrollPane(Component view) {
		super(view);
		setOpaque(false);
		getViewport().setOpaque(false);
	}
}
