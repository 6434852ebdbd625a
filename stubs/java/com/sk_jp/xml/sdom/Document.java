/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.xml.sdom.Document): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.xml.sdom;

import org.w3c.dom.Element;

/**
 * A small read-only tree over a DOM element.
 */
public class Document {

	private final Node root;

	private Document(Node root) {
		this.root = root;
	}

	/**
	 * @param element the element that becomes the root
	 */
	public static Document parse(Element element) {
		return new Document(new Node(element));
	}

	public Node getRoot() {
		return root;
	}
}
