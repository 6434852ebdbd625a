/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.gui.component.MaxLengthDocument):
 * written from its callers in this project, only the members they call.
 */
package com.sk_jp.gui.component;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/** A plain document that keeps at most a given number of characters: input past it is dropped. */
public class MaxLengthDocument extends PlainDocument {

	private final int maxLength;

	public MaxLengthDocument(int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
		if (str == null) return;
		int room = maxLength - getLength();
		if (room <= 0) return;
		super.insertString(offs, str.length() > room ? str.substring(0, room) : str, a);
	}
}
