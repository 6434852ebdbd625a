/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.gui.component.SKLabel): written from
 * its callers in this project, only the members they call.
 */
package com.sk_jp.gui.component;

import javax.swing.JLabel;

/** A label showing one line of text. */
public class SKLabel extends JLabel {

	public SKLabel(String text) {
		super(text);
	}
}
