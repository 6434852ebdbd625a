/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.gui.component.SKMultiLabel): written
 * from its callers in this project, only the members they call.
 */
package com.sk_jp.gui.component;

import javax.swing.JLabel;

/** A label showing text of several lines, broken where the text has line feeds. */
public class SKMultiLabel extends JLabel {

	public SKMultiLabel(String text) {
		super(toHtml(text));
	}

	private static String toHtml(String text) {
		StringBuilder sb = new StringBuilder("<html>");
		for (char ch : text.toCharArray()) {
			switch (ch) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '\n': sb.append("<br>"); break;
			default: sb.append(ch);
			}
		}
		return sb.toString();
	}
}
