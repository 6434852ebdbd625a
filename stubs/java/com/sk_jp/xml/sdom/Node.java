/*
 * Stand-in for the outside library com.sk_jp (class com.sk_jp.xml.sdom.Node): written from its
 * callers in this project, only the members they call.
 */
package com.sk_jp.xml.sdom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * An element of a {@link Document}, read only.
 */
public class Node {

	private final Element element;

	Node(Element element) {
		this.element = element;
	}

	/**
	 * @return the first child element of that name, or null.
	 */
	public Node getChild(String name) {
		for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				return new Node((Element) n);
			}
		}
		return null;
	}

	/**
	 * @return the text of the first child element of that name (without surrounding white space),
	 *         or null when there is none.
	 */
	public String getChildValue(String name) {
		Node child = getChild(name);
		return (child == null) ? null : child.element.getTextContent().trim();
	}

	/**
	 * @return the child elements of that name, in document order.
	 */
	public List<Node> getChildren(String name) {
		List<Node> list = new ArrayList<Node>();
		for (Node child : getChildren()) {
			if (name.equals(child.element.getNodeName())) {
				list.add(child);
			}
		}
		return list;
	}

	/**
	 * @return all child elements, in document order.
	 */
	public List<Node> getChildren() {
		List<Node> list = new ArrayList<Node>();
		for (org.w3c.dom.Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				list.add(new Node((Element) n));
			}
		}
		return list;
	}

	/**
	 * @return the attribute's value, or null when the element has no such attribute.
	 */
	public String getAttribute(String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}
}
