/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.text.TextFormatter): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.text;

/**
 * Holds a message pattern (MessageFormat syntax) to be formatted later.
 */
public class TextFormatter {

	private String source;

	public void setSource(String source) {
		this.source = source;
	}
}
